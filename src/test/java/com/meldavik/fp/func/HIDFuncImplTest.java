/*
 * Exercises TcFingerClient on top of HIDFuncImpl and HIDComm, talking through Robolectric's USB
 * manager to a HidReader from the stub package. setUp sets FpConfig's static feature type and
 * finger-quality switch, plugs the reader in, opens it and builds the comm with a 64-byte packet
 * size and its init flag set, then wraps it in the client. Each test sets the reader's finger
 * state first and then checks the status codes and data the client call returns.
 */
package com.meldavik.fp.func;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.comm.HIDComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.HidReader;
import com.meldavik.fp.stub.UsbDevices;
import com.meldavik.fp.util.FpConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HIDFuncImplTest {

    private static final int W = HidReader.WIDTH;
    private static final int H = HidReader.HEIGHT;

    private HidReader reader;
    private HIDComm comm;
    private TcFingerClient client;

    @Before
    public void setUp() {
        // FpConfig is static, so setting both values before every test keeps results independent
        // of the order tests run in.
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_BIN);
        FpConfig.setCheckFingerQty(false);
        reader = new HidReader("HID20240517");
        UsbDevice device = UsbDevices.plugIn(UsbDevices.device(7, 0x1a01, 0x0101, reader));
        UsbDeviceConnection conn = UsbDevices.usbManager().openDevice(device);
        comm = new HIDComm(conn, UsbDevices.endpoint(device, UsbConstants.USB_DIR_IN),
                UsbDevices.endpoint(device, UsbConstants.USB_DIR_OUT));
        comm.setPacketSize(64);
        comm.setInitOk(true);
        client = new TcFingerClient(new HIDFuncImpl(comm), RuntimeEnvironment.getApplication());
        client.setHid(true);
        client.setDeviceConnection(conn);
    }

    /**
     * Places the finger and reads one template with a 3 s limit; the match tests call it once per
     * touch.
     */
    private FingerResult feature(byte[] finger) {
        reader.place(finger);
        return client.tcGetFeature(3000);
    }

    @Test
    public void deviceInfo() {
        FingerResult r = client.tcGetDevFWInfo();
        assertTrue(r.getStatus() >= 0);
        assertEquals("v1023-20240517-HD-MK-3-w152.h200", r.getResult());
    }

    @Test
    public void serialNumber() {
        assertEquals("HID20240517", client.tcGetDevSn().getResult());
    }

    @Test
    public void image() {
        byte[] finger = Fingers.print(1, W, H);
        reader.place(finger);
        FingerResult r = client.tcGetImage(3000);
        assertTrue(r.getStatus() >= 0);
        assertArrayEquals(finger, r.getRawBytes());
        // 1078 is an 8-bit BMP's 14- and 40-byte headers plus its 1024-byte colour table, so the
        // image is that header followed by the W x H pixels.
        assertEquals(1078 + W * H, r.getImgBytes().length);
    }

    @Test
    public void fingerDetect() {
        reader.place(Fingers.print(2, W, H));
        assertTrue(client.tcDetectFinger() >= 0);
        reader.lift();
        assertEquals(-5, client.tcDetectFinger());
    }

    @Test
    public void feature() {
        FingerResult r = feature(Fingers.print(3, W, H));
        assertTrue(r.getStatus() >= 0);
        assertTrue(r.getTemplate().length > 0);
        assertTrue(r.getQtyScore() >= FpConfig.getQualityScore());
    }

    @Test
    public void enroll() {
        final byte[] print = Fingers.print(4, W, H);
        final List<Integer> codes = new ArrayList<>();
        // The callback drives the reader: code 1 places the next touch, -11 lifts it, and 4 needs
        // no action. codes.size() right after adding gives touch numbers 1, 4 and 7, so the three
        // presses differ, and the last round ends without a lift.
        FingerResult r = client.tcEnroll(20000, (code, result) -> {
            codes.add(code);
            if (code == 1) {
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
        byte[] print = Fingers.print(5, W, H);
        byte[] f1 = feature(Fingers.touch(print, 1, 6)).getTemplate();
        byte[] f2 = feature(Fingers.touch(print, 2, 6)).getTemplate();
        byte[] other = feature(Fingers.print(6, W, H)).getTemplate();
        FingerResult same = client.tcMatch(f1, f2);
        assertEquals(0, same.getStatus());
        assertTrue(same.getScore() >= 60);
        assertEquals(-1, client.tcMatch(f1, other).getStatus());
    }

    @Test
    public void matchHoldsASecurityAboveSixty() {
        byte[] print = Fingers.print(7, W, H);
        byte[] f1 = feature(Fingers.touch(print, 1, 6)).getTemplate();
        byte[] f2 = feature(Fingers.touch(print, 2, 6)).getTemplate();
        // Calling HIDFuncImpl directly exposes the threshold argument: with 0 it reports the raw
        // score, and the two checks show the comparison is inclusive, passing at exactly that
        // score and failing one above.
        HIDFuncImpl func = new HIDFuncImpl(comm);
        int score = func.tcMatch(f1, f2, 0).getScore();
        assertEquals(0, func.tcMatch(f1, f2, score).getStatus());
        assertEquals(-1, func.tcMatch(f1, f2, score + 1).getStatus());
    }

    @Test
    public void enrollOfDifferentFingersFails() {
        // The one-element array lets the lambda change the print number; each lift moves to print
        // 11, 12 and so on, so no two presses match and enrollment ends with -6.
        final int[] n = {10};
        FingerResult r = client.tcEnroll(20000, (code, result) -> {
            if (code == 1) {
                reader.place(Fingers.print(n[0], W, H));
            } else if (code == -11) {
                reader.lift();
                n[0]++;
            }
        });
        assertEquals(-6, r.getStatus());
    }

    @Test
    public void refusesNullFeaturesAndUninitialisedComm() {
        assertEquals(-3, client.tcMatch(null, new byte[8]).getStatus());
        comm.setInitOk(false);
        assertEquals(-19, client.tcGetImage(1000).getStatus());
        assertEquals(-19, client.tcMatch(new byte[8], new byte[8]).getStatus());
    }

    @Test
    public void liftedFingerTimesOut() {
        reader.lift();
        // With no finger, the 300 ms limit runs out and the capture returns -13.
        assertEquals(-13, client.tcGetImage(300).getStatus());
    }

    @Test
    public void busyReaderRefusesAndCancelEndsTheWait() throws InterruptedException {
        reader.lift();
        final AtomicReference<FingerResult> result = new AtomicReference<>();
        Thread capture = new Thread(() -> result.set(client.tcGetImage(10000)));
        capture.start();
        // Polls up to 300 times at 10 ms, about 3 s, until the capture thread has made the client
        // busy, so tcGetDevSn is not called too early.
        for (int i = 0; i < 300 && !client.isBusy(); i++) {
            Thread.sleep(10);
        }
        assertEquals(-14, client.tcGetDevSn().getStatus());
        // tcCancel ends the 10 s wait early and the capture returns -17; join's 5 s bound keeps a
        // hung thread from stalling the run.
        client.tcCancel();
        capture.join(5000);
        assertEquals(-17, result.get().getStatus());
    }
}
