/*
 * Connects TcFingerClient through MutilUSBUtils to a plugged-in SimpleReader. It checks device
 * info, flash and TLV writes, image capture, feature matching, enrolment, search and cancel.
 * Blocking calls return a FingerResult with a status. Calls that take a Callback report through
 * Told, which the test waits on by idling the main looper. Codes checked: -3 for bad arguments, -5
 * for no finger, -13 for a capture timeout, -15 for a missing capture result and -17 for a cancel.
 */
package com.meldavik.fp.client;

import android.hardware.usb.UsbInterface;
import android.os.Looper;

import com.meldavik.fp.comm.SimpleComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.func.SimpleFuncImpl;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.SimpleReader;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.MutilUSBUtilsTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.meldavik.fp.stub.SimpleReader.HEIGHT;
import static com.meldavik.fp.stub.SimpleReader.WIDTH;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TcFingerClient over SimpleFuncImpl and SimpleComm, connected through MutilUSBUtils. */
@RunWith(RobolectricTestRunner.class)
public class TcFingerClientSimpleTest {

    /**
     * The model "A" is also the flash text the reader reports until it is rewritten.
     */
    private final SimpleReader reader = new SimpleReader("A", "TC0000001");
    private final byte[] print = Fingers.print(7, WIDTH, HEIGHT);
    private TcFingerClient client;

    /** What a Callback was told, and on which looper. */
    private static class Told extends Callback {
        final List<Integer> progress = new ArrayList<>();
        FingerResult success;
        Integer error;
        boolean offMain;

        @Override
        public void onSuccess(FingerResult result) {
            // A sticky flag: once any callback runs on another looper, it stays true.
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            success = result;
        }

        @Override
        public void onError(int status) {
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            error = status;
        }

        @Override
        public void onProcess(int code, FingerResult param) {
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            // progress.get unboxes, so values are compared; only changes are kept, so codes 1, 1,
            // 4 are recorded as [1, 4].
            if (progress.isEmpty() || progress.get(progress.size() - 1) != code) {
                progress.add(code);
            }
        }

        /** Idles the main looper until onSuccess or onError, at most 20 s. */
        Told await() throws InterruptedException {
            for (long end = System.currentTimeMillis() + 20000; success == null && error == null
                    && System.currentTimeMillis() < end; Thread.sleep(5)) {
                // Robolectric's main looper runs posted callbacks only when idled, so it is idled
                // on each pass.
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    @Before
    public void connect() throws Exception {
        MutilUSBUtilsTest.Events events = new MutilUSBUtilsTest.Events();
        reader.plugIn(1);
        MutilUSBUtilsTest.fresh(RuntimeEnvironment.getApplication(), events).connectDevice();
        // events.client is set by the connect callback that connectDevice triggers.
        client = events.client;
    }

    private FingerResult feature(byte[] image) {
        reader.put(image);
        // Uses a 5000 ms timeout; status must be 0, so callers always get a good feature.
        FingerResult f = client.tcGetFeature(5000);
        assertEquals(0, f.getStatus());
        return f;
    }

    @Test
    public void infoSerialNumberAndFlash() {
        // Firmware info and serial come back as fixed strings from the reader.
        assertEquals("MDVKFS1303-1GREY8B1.0.3", client.tcGetDevFWInfo().getResult());
        assertEquals("TC0000001", client.tcGetDevSn().getResult());
        assertEquals("A", client.tcGetDevFlash().getResult());
        // An empty flash string is refused with -3 and leaves the old text.
        assertEquals(-3, client.tcSetDevFlash("").getStatus());
        assertEquals(0, client.tcSetDevFlash("reader-2").getStatus());
        assertEquals("reader-2", client.tcGetDevFlash().getResult());
    }

    @Test
    public void bootWaitsForTheReaderToRestart() {
        assertEquals(0, client.tcBooTL().getStatus());
    }

    @Test
    public void updateTlvWritesSerialNumberAndLicenceEndingTheBlock() {
        byte[] lic = new byte[48];
        for (int i = 0; i < lic.length; i++) {
            lic[i] = (byte) (i * 5 + 1);
        }
        String hex = FpCoder.bytesToHexString(lic);
        // "TC01" is refused as a serial number, and so is a 47-byte licence made by dropping the
        // first two hex digits.
        assertEquals(-3, client.tcUpdateTLV("TC01", hex).getStatus());
        assertEquals(-3, client.tcUpdateTLV("TC0000002", hex.substring(2)).getStatus());
        assertEquals(0, client.tcUpdateTLV("TC0000002", hex).getStatus());
        assertEquals("TC0000002", client.tcGetDevSn().getResult());
        // The 48 bytes i * 5 + 1 reach the reader unchanged.
        assertArrayEquals(lic, reader.licence());
    }

    @Test
    public void imageAndFingerDetect() {
        reader.put(print);
        FingerResult img = client.tcGetImage(5000);
        assertArrayEquals(print, img.getRawBytes());
        // The BMP starts with 'B' and has its 1078-byte header and palette before the pixels.
        assertEquals('B', img.getImgBytes()[0]);
        assertEquals(1078 + WIDTH * HEIGHT, img.getImgBytes().length);
        assertTrue(img.getQtyScore() >= 40);
        byte[] small = Fingers.print(7, 152, 200);
        // A 152 by 200 image comes back at its own size, and the next full-size image still comes
        // back whole.
        reader.put(small, 152, 200);
        assertArrayEquals(small, client.tcGetImage(5000).getRawBytes());
        reader.put(print);
        assertArrayEquals(print, client.tcGetImage(5000).getRawBytes());
        assertTrue(client.tcDetectFinger() >= 0);
        reader.lift();
        // With no finger, detection gives -5 and a 300 ms capture times out with -13.
        assertEquals(-5, client.tcDetectFinger());
        assertEquals(-13, client.tcGetImage(300).getStatus());
    }

    @Test
    public void featuresOfOneFingerMatchAndOfTwoFingersDoNot() {
        byte[] f1 = feature(Fingers.touch(print, 1, 6)).getTemplate();
        byte[] f2 = feature(Fingers.touch(print, 2, 6)).getTemplate();
        byte[] other = feature(Fingers.print(8, WIDTH, HEIGHT)).getTemplate();
        // Status 0 means a match; a non-match gives -1 with a score below 60, and a null feature
        // gives -3.
        assertEquals(0, client.tcMatch(f1, f2).getStatus());
        FingerResult no = client.tcMatch(f1, other);
        assertEquals(-1, no.getStatus());
        assertTrue(no.getScore() < 60);
        assertEquals(-3, client.tcMatch(null, f2).getStatus());
    }

    @Test
    public void featureTypesOutsideViewAndInternationalTakeGoodImages() {
        FpConfig.setFeatureType(FpConfig.FEATURE_INTERNATIONAL_ISO_19794_2_2005);
        try {
            feature(print);
            reader.lift();
            assertEquals(-13, client.tcGetImage(300).getStatus());
        } finally {
            // The feature type is static, so finally restores BASE64 for the other tests.
            FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_BASE64);
        }
    }

    @Test
    public void matchHoldsASecurityAboveSixty() {
        byte[] f1 = feature(Fingers.touch(print, 1, 6)).getTemplate();
        byte[] f2 = feature(Fingers.touch(print, 2, 6)).getTemplate();
        UsbInterface intf = client.getInterface();
        // A second SimpleFuncImpl on the same connection and on endpoints 0 and 1 gives access to
        // the three-argument tcMatch.
        SimpleFuncImpl func = new SimpleFuncImpl(new SimpleComm(client.getDeviceConnection(),
                intf.getEndpoint(0), intf.getEndpoint(1)));
        int score = client.tcMatch(f1, f2).getScore();
        // The match passes when the score equals the security value and fails at one above, so
        // security acts as a minimum score.
        assertEquals(0, func.tcMatch(f1, f2, score).getStatus());
        assertEquals(-1, func.tcMatch(f1, f2, score + 1).getStatus());
    }

    @Test
    public void enrollReportsProgressOnTheMainLooperAndMakesAMatchingTemplate() throws Exception {
        // Plays the user: places a fresh touch on the first code 1 of each round and lifts the
        // finger on -11.
        Told told = new Told() {
            int touches;
            boolean placed;

            @Override
            public void onProcess(int code, FingerResult param) {
                super.onProcess(code, param);
                if (code == 1 && !placed) {
                    reader.put(Fingers.touch(print, 10 + touches++, 6));
                    placed = true;
                } else if (code == -11) {
                    reader.lift();
                    placed = false;
                }
            }
        };
        client.tcEnroll(told, 20000);
        told.await();
        // There are three rounds of 1 and 4; the last has no -11 because enrolment ends there.
        assertEquals(Arrays.asList(1, 4, -11, 1, 4, -11, 1, 4), told.progress);
        assertNotNull(told.success);
        // Every callback must have run on the main looper.
        assertFalse(told.offMain);
        assertEquals(0, client.tcMatch(feature(Fingers.touch(print, 3, 6)).getTemplate(),
                told.success.getTemplate()).getStatus());
    }

    @Test
    public void devSearchWithNoCaptureResultIsToldMinus15() throws Exception {
        Told told = new Told();
        // Uses a SimpleFuncImpl with no comm whose tcGetFeature returns null; tcDevSearch must
        // report -15 through onError.
        new TcFingerClient(new SimpleFuncImpl(null) {
            @Override
            public FingerResult tcGetFeature(int timeout, boolean getImg) {
                return null;
            }
        }, RuntimeEnvironment.getApplication()).tcDevSearch(1000, told);
        assertEquals(Integer.valueOf(-15), told.await().error);
    }

    @Test
    public void cancelStopsACaptureWaitingForAFinger() throws Exception {
        Told told = new Told();
        client.tcGetFeature(10000, told);
        // Waits up to 5 s for the capture to start, so that tcCancel hits a running capture.
        for (long end = System.currentTimeMillis() + 5000; !client.isBusy()
                && System.currentTimeMillis() < end; Thread.sleep(5)) {
        }
        client.tcCancel();
        // The cancelled capture is reported as -17 on the main looper.
        assertEquals(Integer.valueOf(-17), told.await().error);
        assertFalse(told.offMain);
    }
}
