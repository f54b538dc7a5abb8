/*
 * Runs the USB reader jobs end to end against an in-process IdcReader. Each test plugs a new
 * reader in as a USB device and opens one connection to it. A HidIDCComm on that connection's IN
 * and OUT endpoints is wrapped in a HidIDCFuncImpl, with a TcFingerClient in HID mode on top.
 * Tests act on the reader directly by placing or lifting an image, then assert on the statuses,
 * templates and images that come back up the chain. Some tests call func directly to reach
 * overloads that take a key id or a match threshold the client does not pass.
 */
package com.meldavik.fp.comm;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Base64;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.func.HidIDCFuncImpl;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.IdcReader;
import com.meldavik.fp.stub.IdcUsbReader;
import com.meldavik.fp.stub.ShadowReaderConnection;
import com.meldavik.fp.stub.UsbDevices;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpImage;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The IDC jobs over USB: TcFingerClient -> HidIDCFuncImpl -> HidIDCComm, built as a caller builds them. */
@RunWith(RobolectricTestRunner.class)
public class HidIDCCommTest {

    /**
     * Sizes come from IdcReader, so generated images match its frame and W*H is the raw image
     * length asserted below.
     */
    private static final int W = IdcReader.WIDTH, H = IdcReader.HEIGHT;
    /**
     * Both keys are 16 bytes. WORK_KEY is sent enciphered under MAIN_KEY by IdcReader.crypt, and
     * the same call with WORK_KEY deciphers templates the reader returns under key 3.
     */
    private static final byte[] MAIN_KEY = "0123456789ABCDEF".getBytes();
    private static final byte[] WORK_KEY = "work-key-16bytes".getBytes();

    /**
     * Gives each test a new directory for the firmware file, removed afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private IdcReader reader;
    private HidIDCFuncImpl func;
    private TcFingerClient client;

    /**
     * Order matters: the feature type is set before the client exists, and the device is plugged
     * in before openDevice can find it. The comm, the func and the client all share the one
     * connection opened here.
     */
    @Before
    public void open() {
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_BIN);
        reader = new IdcReader("ID", "02", "VENDOR", "USB-READER", "FW2.0", "SN987654321CD");
        // plugIn registers the device with the USB manager, which is why openDevice on the next
        // line returns a connection to it.
        UsbDevice device = UsbDevices.plugIn(UsbDevices.device(5, 0x2109, 0x7638, new IdcUsbReader(reader)));
        UsbDeviceConnection conn = UsbDevices.usbManager().openDevice(device);
        func = new HidIDCFuncImpl(new HidIDCComm(conn, UsbDevices.endpoint(device, UsbConstants.USB_DIR_IN),
                UsbDevices.endpoint(device, UsbConstants.USB_DIR_OUT)));
        client = new TcFingerClient(func, RuntimeEnvironment.getApplication());
        client.setHid(true);
        client.setDeviceConnection(conn);
    }

    /**
     * The same seed gives the same print and touch varies the press, so finger(5, 1) and finger(5,
     * 2) are two touches of one finger while finger(6, 1) is a different finger.
     */
    private static byte[] finger(long seed, long touch) {
        return Fingers.touch(Fingers.print(seed, W, H), touch, 6);
    }

    /**
     * The image is placed only for the length of the call, so the next capture starts with the
     * finger lifted. Any positive status counts as success, and a failure puts the status in the
     * assertion message.
     */
    private byte[] feature(byte[] img) {
        reader.place(img);
        FingerResult r = client.tcGetFeature(3000);
        reader.lift();
        assertTrue("status " + r.getStatus(), r.getStatus() > 0);
        return r.getTemplate();
    }

    /**
     * The work key must be loaded second: it is sent enciphered under MAIN_KEY and loaded under
     * main-key id 21, the id the first call stored. Element 0 of each returned array is the
     * status, "0" on success.
     */
    private void loadKeys() {
        assertEquals("0", client.loadMainKey(1, 21, FpCoder.bytesToHexString(MAIN_KEY))[0]);
        assertEquals("0", client.loadWorkKey(21, 3, FpCoder.bytesToHexString(IdcReader.crypt(MAIN_KEY, WORK_KEY)))[0]);
    }

    @Test
    public void deviceInfoAndSerialNumber() {
        // The info is the reader's constructor fields joined with dashes, without the serial. NULs
        // are stripped because the result can be padded.
        FingerResult info = client.tcGetDevFWInfo();
        assertEquals(0, info.getStatus());
        assertEquals("ID-02-VENDOR-USB-READER-FW2.0", info.getResult().replace("\0", ""));
        // Worked example: the reader was built with "SN987654321CD", and tcGetDevSn returns it
        // without its last two characters.
        assertEquals("SN987654321", client.tcGetDevSn().getResult());
    }

    @Test
    public void detectFinger() {
        reader.place(finger(1, 1));
        assertEquals(1, client.tcDetectFinger());
        reader.lift();
        // With the finger lifted, detect returns -5 instead of 1.
        assertEquals(-5, client.tcDetectFinger());
    }

    @Test
    public void imageOfAFingerAndTimeOutOnBlankFrames() {
        byte[] img = finger(2, 1);
        reader.place(img);
        FingerResult r = client.tcGetImage(3000);
        assertTrue(r.getStatus() > 0);
        assertArrayEquals(img, r.getRawBytes());
        // 1078 bytes come before the W*H pixels: a 14-byte file header, a 40-byte info header and
        // a 256-entry, 4-byte palette of an 8-bit BMP.
        assertEquals(1078 + W * H, r.getImgBytes().length);
        // blank frames fail TCFP's quality check until the time-out
        reader.lift();
        // A 300 ms time-out keeps this wait short.
        assertEquals(-13, client.tcGetImage(300).getStatus());
    }

    @Test
    public void featureWithImageAndCompressedImage() {
        byte[] img = finger(3, 1);
        reader.place(img);
        FingerResult r = client.tcGetFeature(3000);
        assertTrue(r.getStatus() > 0);
        // 512 bytes is the template length under FEATURE_TYPE_BIN, which open() set.
        assertEquals(512, r.getTemplate().length);
        assertTrue(r.getScore() >= 40);
        assertArrayEquals(img, r.getRawBytes());
        // lossy, as WSQ is: it keeps the grey level of the image
        byte[] raw = FpImage.wsq2RAW(r.getCompressRawBytes(), new int[]{W, H, 500});
        // The sum is signed, so errors of opposite sign cancel. The check is on overall
        // brightness, not on detail.
        long diff = 0;
        for (int i = 0; i < img.length; i++) {
            diff += (img[i] & 0xff) - (raw[i] & 0xff);
        }
        assertTrue("mean difference " + diff / img.length, Math.abs(diff / img.length) < 3);
    }

    @Test
    public void featureUnderAWorkKeyAndMinus3WithoutIt() {
        // Keys must be in place before a template can be asked for under work key 3.
        loadKeys();
        byte[] img = finger(4, 1);
        // The plain template is captured first, then the same image again under key 3. Deciphering
        // the second must give back the first, so one image must yield the same template both
        // times.
        byte[] plain = feature(img);
        reader.place(img);
        FingerResult r = func.tcGetFeature(3000, 3);
        assertTrue(r.getStatus() > 0);
        assertArrayEquals(plain, IdcReader.crypt(WORK_KEY, r.getTemplate()));
        assertArrayEquals(img, r.getRawBytes());
        // The image is still placed, so -3 comes from work key 4, which was never loaded.
        assertEquals(-3, func.tcGetFeature(3000, 4).getStatus());
    }

    @Test
    public void matchOnTheReader() {
        byte[] a1 = feature(finger(5, 1));
        byte[] a2 = feature(finger(5, 2));
        byte[] b = feature(finger(6, 1));
        FingerResult same = client.tcMatch(a1, a2);
        assertEquals(0, same.getStatus());
        assertTrue(same.getScore() >= 60);
        // A different finger fails with -1, and a null second template gives -3.
        assertEquals(-1, client.tcMatch(a1, b).getStatus());
        assertEquals(-3, client.tcMatch(a1, null).getStatus());
        // 48: features under work keys are deciphered by the reader first; -1 means none
        loadKeys();
        // In the four-argument overload, each template carries its own key id; here the first is
        // under key 3 and the second is plain (-1).
        assertEquals(0, func.tcMatch(IdcReader.crypt(WORK_KEY, a1), 3, a2, -1).getStatus());
        assertEquals(-1, func.tcMatch(IdcReader.crypt(WORK_KEY, a1), 3, b, -1).getStatus());
    }

    @Test
    public void matchKeepsASecurityAboveSixtyAndTheDeviceStatus() {
        byte[] a1 = feature(finger(14, 1));
        byte[] a2 = feature(finger(14, 2));
        // The client's own score for this pair becomes the threshold: a threshold equal to the
        // score passes and score + 1 fails, so the comparison includes the threshold itself.
        int score = client.tcMatch(a1, a2).getScore();
        assertEquals(0, func.tcMatch(a1, a2, score).getStatus());
        assertEquals(-1, func.tcMatch(a1, a2, score + 1).getStatus());
        // After detachAll, both match overloads report -15.
        ShadowReaderConnection.detachAll();
        assertEquals(-15, func.tcMatch(a1, a2, 0).getStatus());
        assertEquals(-15, func.tcMatch(a1, -1, a2, -1).getStatus());
    }

    @Test
    public void matchWhileACaptureRunsIsRefusedAndLeavesItBusy() throws Exception {
        // Templates are taken before the capture starts, because matching during a capture is
        // refused.
        byte[] a1 = feature(finger(15, 1));
        byte[] a2 = feature(finger(15, 2));
        // No finger is placed, so this 5 s capture keeps waiting until it is cancelled.
        Thread capture = new Thread(() -> client.tcGetFeature(5000));
        capture.start();
        // Polls for at most 300 × 10 ms = 3 s. The following asserts need the capture to be
        // running already.
        for (int i = 0; i < 300 && !func.isBusy(); i++) {
            Thread.sleep(10);
        }
        assertEquals(-14, func.tcMatch(a1, a2, 0).getStatus());
        assertEquals(-14, func.tcMatch(a1, -1, a2, -1).getStatus());
        // Refusing the matches with -14 does not clear the busy state of the capture.
        assertTrue(func.isBusy());
        client.tcCancel();
        // The join is bounded, so a capture that ignores cancel cannot hang the test.
        capture.join(5000);
    }

    /** Enrolls like a user following the prompts: the next touch on 1, lifting on -11. */
    private FingerResult enroll(final List<Integer> codes, final byte[]... touches) {
        // A one-element array lets the anonymous callback advance the index. Math.min reuses the
        // last touch for extra prompts; for example, a fourth prompt with three touches places
        // touches[2].
        final int[] next = {0};
        return client.tcEnroll(10000, new MsgCallback() {
            @Override
            public void call(int code, FingerResult fingerResult) {
                codes.add(code);
                if (code == 1) {
                    reader.place(touches[Math.min(next[0]++, touches.length - 1)]);
                } else if (code == -11) {
                    reader.lift();
                }
            }
        });
    }

    @Test
    public void enrollWithProgress() {
        List<Integer> codes = new ArrayList<>();
        FingerResult r = enroll(codes, finger(7, 1), finger(7, 2), finger(7, 3));
        assertEquals(0, r.getStatus());
        // Each of the three rounds is 1, 4, -11 with the place and lift done in the callback,
        // except the last round, which ends without -11.
        assertEquals(Arrays.asList(1, 4, -11, 1, 4, -11, 1, 4), codes);
        assertEquals(512, r.getTemplate().length);
        assertEquals(W * H, r.getRawBytes().length);
        // Touches of fingers 8, 9 and 8 do not agree, and the enrollment ends with -6.
        assertEquals(-6, enroll(new ArrayList<Integer>(), finger(8, 1), finger(9, 1), finger(8, 2)).getStatus());
    }

    @Test
    public void voice() {
        assertEquals(0, func.tcPlayVoice(11, 1).getStatus());
        // voice() returns the last script the reader received; for index 11 it is 9 bytes long
        // with byte 3 equal to 28.
        byte[] script = reader.voice();
        assertEquals(9, script.length);
        assertEquals(28, script[3]);
        // indexes outside 11..20 are not sent
        assertEquals(-15, func.tcPlayVoice(5, 1).getStatus());
        // Reference equality shows the stored script was not replaced, so nothing reached the
        // reader for index 5.
        assertTrue(script == reader.voice());
    }

    @Test
    public void keysLoadedAndMissing() {
        loadKeys();
        assertEquals("0", client.isKeyExist(0, 1, 3)[0]);
        // An absent work key gives "-4", not "-3".
        assertEquals("-4", client.isKeyExist(0, 1, 4)[0]);
        // Main-key id 20 is refused with "-3" while 21 is accepted.
        assertEquals("-3", client.loadMainKey(1, 20, FpCoder.bytesToHexString(MAIN_KEY))[0]);
    }

    @Test
    public void calculateDataRoundTrip() {
        loadKeys();
        String in = "00112233445566778899aabbccddeeff";
        // Mode 0 enciphers and mode 1 deciphers under work key 3, and the round trip gives back
        // the 32 hex characters.
        String[] enc = client.calculateData(in, 0, 3);
        assertEquals("0", enc[0]);
        assertNotEquals(in, enc[1]);
        String[] dec = client.calculateData(enc[1], 1, 3);
        assertEquals("0", dec[0]);
        assertEquals(in, dec[1]);
        assertEquals("-3", client.calculateData(in, 0, 4)[0]);
        // in60 is 3 × 32 + 24 = 120 hex characters, or 60 bytes. Deciphering gives it back with
        // "00000000" appended, which is 64 bytes, so the input was padded with four zero bytes.
        String in60 = in + in + in + in.substring(0, 24);
        String[] enc60 = client.calculateData(in60, 0, 3);
        assertEquals("0", enc60[0]);
        assertEquals(in60 + "00000000", client.calculateData(enc60[1], 1, 3)[1]);
        // The reader still answers a plain command after the long exchanges.
        assertEquals("SN987654321", client.tcGetDevSn().getResult());
    }

    @Test
    public void registerFingerUnderAWorkKey() {
        loadKeys();
        // The three touches are queued on the reader and used up by the register job.
        reader.touch(finger(10, 1), finger(10, 2), finger(10, 3));
        String[] r = client.registerFinger(true, 3, "10");
        assertEquals("0", r[0]);
        byte[] tpl = IdcReader.crypt(WORK_KEY, Base64.decode(r[1], Base64.DEFAULT));
        assertEquals(W * H, Base64.decode(r[2], Base64.DEFAULT).length);
        // r[1] is the template under key 3 and r[2] is the raw image, both in Base64. r[3] is
        // empty here.
        assertEquals("", r[3]);
        // The deciphered template must match a fourth touch captured as a plain feature.
        assertEquals(0, client.tcMatch(tpl, feature(finger(10, 4))).getStatus());
    }

    @Test
    public void readFinger() {
        byte[] img = finger(11, 1);
        reader.place(img);
        String[] r = client.readFinger(false, 0, "3");
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(r[0], r[1]));
        // r[2] is the same template that a plain capture of this image gives, and r[3] is the raw
        // image itself.
        assertArrayEquals(feature(img), Base64.decode(r[2], Base64.DEFAULT));
        assertArrayEquals(img, Base64.decode(r[3], Base64.DEFAULT));
    }

    @Test
    public void readFingerAndMatch() {
        // NO_WRAP keeps the template string free of line breaks.
        String template = Base64.encodeToString(feature(finger(12, 1)), Base64.NO_WRAP);
        reader.place(finger(12, 2));
        String[] same = client.readFingerAndMatch(template, "3");
        assertEquals("0", same[0]);
        assertTrue(Integer.parseInt(same[1]) >= 60);
        // Elements 2 and 3 of the result are empty on a match.
        assertEquals(Arrays.asList("", ""), Arrays.asList(same[2], same[3]));
        reader.place(finger(13, 1));
        // A different finger scores below 60.
        assertTrue(Integer.parseInt(client.readFingerAndMatch(template, "3")[1]) < 60);
    }

    @Test
    public void firmwareUpdate() throws Exception {
        byte[] data = new byte[25000];
        // A fixed seed makes the 25000 bytes the same on every run.
        new Random(1).nextBytes(data);
        File file = tmp.newFile("fw.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        Object[] result = new Object[1];
        // tcUpdate reports through the Callback on the main looper, so Results.await must run that
        // looper.
        client.tcUpdate(file, Results.into(result));
        Results.await(result);
        assertEquals(0, ((FingerResult) result[0]).getStatus());
        assertArrayEquals(data, reader.firmware());
    }

    @Test
    public void firmwareUpdateMissingFileOrWrongHashGivesMinus3() throws Exception {
        Object[] result = new Object[1];
        client.tcUpdate(new File(tmp.getRoot(), "missing.bin"), Results.into(result));
        Results.await(result);
        // onError stores the bare status, so result[0] is an Integer here rather than a
        // FingerResult.
        assertEquals(-3, result[0]);
        // The 20-byte hash does not match the data, and the update is refused with the reader's
        // firmware still empty.
        assertEquals(-3, func.tcUpdate(new byte[100], new byte[20]).getStatus());
        assertEquals(0, reader.firmware().length);
    }
}
