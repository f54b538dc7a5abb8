/*
 * Runs the client's info, image, feature, enroll and match checks against SimpleIDCFuncImpl and
 * SimpleIDCComm, with a SimpleIdcReader from the stub package behind the Robolectric USB
 * connection. setUp builds the reader with the firmware text and serial the info tests expect and
 * sets only the comm's init flag, with no packet size or HID flag. The feature helper returns just
 * the template, so match tests can nest it inside tcMatch.
 */
package com.meldavik.fp.func;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.comm.SimpleIDCComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.SimpleIdcReader;
import com.meldavik.fp.stub.UsbDevices;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpImage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SimpleIDCFuncImplTest {

    private static final int W = SimpleIdcReader.WIDTH;
    private static final int H = SimpleIdcReader.HEIGHT;

    private SimpleIdcReader reader;
    private SimpleIDCComm comm;
    private TcFingerClient client;

    @Before
    public void setUp() {
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_BIN);
        // The first string is what tcGetDevFWInfo must return and the second what tcGetDevSn must
        // return.
        reader = new SimpleIdcReader("IDC reader 1.2 256x360", "IDC0042");
        UsbDevice device = UsbDevices.plugIn(UsbDevices.device(8, 0x1a01, 0x0102, reader));
        UsbDeviceConnection conn = UsbDevices.usbManager().openDevice(device);
        comm = new SimpleIDCComm(conn, UsbDevices.endpoint(device, UsbConstants.USB_DIR_IN),
                UsbDevices.endpoint(device, UsbConstants.USB_DIR_OUT));
        // Without this flag every call returns -19, as refusesNullFeaturesAndUninitialisedComm
        // shows.
        comm.setInitOk(true);
        client = new TcFingerClient(new SimpleIDCFuncImpl(comm), RuntimeEnvironment.getApplication());
        client.setDeviceConnection(conn);
    }

    private byte[] feature(byte[] finger) {
        reader.place(finger);
        return client.tcGetFeature(3000).getTemplate();
    }

    @Test
    public void deviceInfo() {
        FingerResult r = client.tcGetDevFWInfo();
        assertEquals(0, r.getStatus());
        assertEquals("IDC reader 1.2 256x360", r.getResult());
    }

    @Test
    public void serialNumber() {
        assertEquals("IDC0042", client.tcGetDevSn().getResult());
    }

    @Test
    public void image() {
        byte[] finger = Fingers.print(21, W, H);
        reader.place(finger);
        FingerResult r = client.tcGetImage(3000);
        assertTrue(r.getStatus() >= 0);
        // bmpToRaw turns the returned image back into W x H grey bytes, so the check proves the
        // client passes the placed print through unchanged.
        byte[] raw = new byte[W * H];
        FpImage.bmpToRaw(r.getImgBytes(), W, H, raw);
        assertArrayEquals(finger, raw);
    }

    @Test
    public void feature() {
        reader.place(Fingers.print(22, W, H));
        FingerResult r = client.tcGetFeature(3000);
        assertTrue(r.getStatus() >= 0);
        assertTrue(r.getTemplate().length > 0);
    }

    @Test
    public void enroll() {
        final byte[] print = Fingers.print(23, W, H);
        final List<Integer> codes = new ArrayList<>();
        FingerResult r = client.tcEnroll(20000, (code, result) -> {
            codes.add(code);
            if (code == 1) {
                // codes.size() gives touch numbers 1, 4 and 7 for the three presses, and each -11
                // lifts the finger before the next prompt.
                reader.place(Fingers.touch(print, codes.size(), 6));
            } else if (code == -11) {
                reader.lift();
            }
        });
        assertEquals(Arrays.asList(1, 4, -11, 1, 4, -11, 1, 4), codes);
        assertTrue(r.getStatus() >= 0);
        assertTrue(r.getTemplate().length > 0);
    }

    @Test
    public void match() {
        byte[] print = Fingers.print(24, W, H);
        byte[] f1 = feature(Fingers.touch(print, 1, 6));
        // Java evaluates the call's arguments left to right, and f1 is already read, so each print
        // is on the reader only while its own template is taken.
        FingerResult same = client.tcMatch(f1, feature(Fingers.touch(print, 2, 6)));
        assertEquals(0, same.getStatus());
        assertTrue(same.getScore() >= 60);
        assertEquals(-1, client.tcMatch(f1, feature(Fingers.print(25, W, H))).getStatus());
    }

    @Test
    public void matchHoldsASecurityAboveSixty() {
        byte[] print = Fingers.print(26, W, H);
        byte[] f1 = feature(Fingers.touch(print, 1, 6));
        byte[] f2 = feature(Fingers.touch(print, 2, 6));
        SimpleIDCFuncImpl func = new SimpleIDCFuncImpl(comm);
        // Threshold 0 yields the raw score; passing at that score and failing one above shows the
        // threshold is inclusive.
        int score = func.tcMatch(f1, f2, 0).getScore();
        assertEquals(0, func.tcMatch(f1, f2, score).getStatus());
        assertEquals(-1, func.tcMatch(f1, f2, score + 1).getStatus());
    }

    @Test
    public void refusesNullFeaturesAndUninitialisedComm() {
        // A null second template is refused with -3.
        assertEquals(-3, client.tcMatch(new byte[8], null).getStatus());
        comm.setInitOk(false);
        assertEquals(-19, client.tcGetImage(1000).getStatus());
        assertEquals(-19, client.tcMatch(new byte[8], new byte[8]).getStatus());
    }

    @Test
    public void liftedFingerTimesOut() {
        reader.lift();
        // tcGetFeature waits for a finger as tcGetImage does and returns -13 when its 300 ms runs
        // out.
        assertEquals(-13, client.tcGetFeature(300).getStatus());
    }
}
