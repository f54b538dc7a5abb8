/*
 * Connects ICBCFingerClient to an IcbcReader plugged in through UsbDevices. It then checks device
 * info, key loading, plain and SM2 captures, features, template composition and failure codes.
 * Every test gets a fresh ICBCUSBUtil singleton and reader, so key state never carries over.
 * Refusals come back as the negated IcbcReader code, while a reader that stops answering gives -4.
 */
package com.meldavik.fp.client;

import com.meldavik.fp.Singletons;
import android.hardware.usb.UsbDevice;

import cn.meldavik.fingerprint.FPConfig;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.IcbcReader;
import com.meldavik.fp.stub.ShadowReaderConnection;
import com.meldavik.fp.stub.UsbDevices;
import com.meldavik.fp.util.ICBCUSBUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ICBCFingerClientTest {

    /**
     * Passed as the random argument of every capture call.
     */
    private static final String RANDOM = "20240811";
    /**
     * Seed 8 at the reader's own size, so getRawBytes can be compared with it byte for byte.
     */
    private final byte[] finger = Fingers.print(8, IcbcReader.W, IcbcReader.H);
    private IcbcReader reader;
    private ICBCFingerClient client;

    @Before
    public void connect() throws Exception {
        // Without clearing sInstance, getInstance would return the util bound to an earlier test's
        // reader.
        Singletons.reset(ICBCUSBUtil.class, "sInstance");
        reader = new IcbcReader("FP reader 2.1", "SN0008");
        UsbDevices.plugIn(UsbDevices.device(8, IcbcReader.VENDOR, IcbcReader.PRODUCT, reader));
        ICBCUSBUtil util = ICBCUSBUtil.getInstance(RuntimeEnvironment.getApplication());
        // The tests use client straight after connectDevice, so they rely on onConnected having
        // run before it returns.
        util.setConnectListener(new ICBCUSBUtil.OnConnectListener() {
            @Override public void onConnected(ICBCFingerClient c) { client = c; }
            @Override public void onConnectFailed(int code, String msg) { }
            @Override public void onAttach(UsbDevice d) { }
            @Override public void onDettach(UsbDevice d) { }
            @Override public void onDisconnected() { }
        });
        util.connectDevice();
    }

    private static byte[] b(String s) {
        return s.getBytes();
    }

    /** DFK, DMK, work key 1 and SM2 key 2, as a bank's host would load them. */
    private void loadKeys() {
        // DFK goes first: keyDownloadRefusedByTheReaderIsNegative shows the reader refuses the DMK
        // and work keys without it.
        assertEquals(0, client.setDFK(b("DFK"), b("v1"), new byte[16]));
        assertEquals(0, client.setDMK(b("DMK"), b("v2"), new byte[16], b("MAC-OF-DMK..")));
        assertEquals(0, client.setWorkKey(1, b("WK1"), b("v3"), new byte[16], b("MAC-OF-WK1..")));
        // SM2 key 2 is 64 bytes, while the symmetric keys above are 16.
        assertEquals(0, client.setSM2Key(2, b("SM2"), b("v4"), new byte[64]));
    }

    private static void assertSm2Blocks(FingerResult r) {
        // SM2 results carry a 12-byte MAC, and the data key and MAC key as 180-byte blocks each.
        assertEquals(12, r.getMacBytes().length);
        assertEquals(180, r.getSM4DataKey().length);
        assertEquals(180, r.getSM4MACKey().length);
    }

    @Test
    public void init() {
        assertEquals(0, client.init());
    }

    @Test
    public void devInfo() {
        FingerResult info = client.getDevInfo();
        assertEquals(0, info.getStatus());
        // trim drops the padding around the reader's text.
        assertEquals("FP reader 2.1", info.getResult().trim());
    }

    @Test
    public void devId() {
        FingerResult id = client.getDevID();
        assertEquals(0, id.getStatus());
        assertEquals("SN0008", id.getResult().trim());
    }

    @Test
    public void beepAndLed() {
        assertTrue(client.beepAndLed() >= 0);
        // The reader counts beeps, so exactly one command reached it.
        assertEquals(1, reader.beeps());
    }

    @Test
    public void keyDownloadsShowInKeyInfo() {
        loadKeys();
        FingerResult info = client.getDevKeyInfo(1);
        assertEquals(0, info.getStatus());
        // Key info joins the work key's name and version with a space; NUL padding is removed
        // before comparing.
        assertEquals("WK1 v3", info.getResult().replace("\0", ""));
    }

    @Test
    public void keysStayOutOfTheLog() {
        // A key of 0x5A bytes would show as "5A 5A 5A 5A" in a hex dump in Logs.HexOut's style, so
        // no log line may contain that run.
        byte[] key = new byte[16];
        Arrays.fill(key, (byte) 0x5A);
        assertEquals(0, client.setDFK(b("DFK"), b("v1"), key));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("5A 5A 5A 5A"));
        }
    }

    @Test
    public void keyDownloadRefusedByTheReaderIsNegative() {
        // no DFK yet: the reader refuses the DMK, then the work key; nothing is loaded
        assertEquals(-IcbcReader.NO_KEY, client.setDMK(b("DMK"), b("v2"), new byte[16], b("MAC-OF-DMK..")));
        assertEquals(-IcbcReader.NO_KEY, client.setWorkKey(1, b("WK1"), b("v3"), new byte[16], b("MAC-OF-WK1..")));
        // Key info for a key that never loaded fails with the same negated code.
        assertEquals(-IcbcReader.NO_KEY, client.getDevKeyInfo(1).getStatus());
        // a missing argument is refused before anything is sent
        assertEquals(-1, client.setDFK(b("DFK"), null, new byte[16]));
    }

    @Test
    public void getImg() {
        reader.place(finger);
        // getImg with only the random string is the plain capture, which carries no SM4 key
        // blocks.
        FingerResult r = client.getImg(RANDOM);
        assertEquals(0, r.getStatus());
        assertArrayEquals(finger, r.getRawBytes());
        // 1078 covers the BMP file header (14), info header (40) and 256-entry palette (1024) in
        // front of one byte per pixel.
        assertEquals(1078 + finger.length, r.getImgBytes().length);
        assertNull(r.getSM4DataKey());
    }

    @Test
    public void getImgSm2() {
        loadKeys();
        reader.place(finger);
        FingerResult r = client.getImg(RANDOM, 1);
        assertEquals(0, r.getStatus());
        assertSm2Blocks(r);
        assertTrue(r.getCryImageBytes().length > 0);
        // The SM2 capture still hands back the clear raw image beside the encrypted one.
        assertArrayEquals(finger, r.getRawBytes());
    }

    @Test
    public void getImgSm2WithoutSm2KeyIsRefused() {
        reader.place(finger);
        // Without loadKeys no SM2 key exists, so the SM2 capture is refused and returns no image.
        FingerResult r = client.getImg(RANDOM, 1);
        assertEquals(-IcbcReader.NO_KEY, r.getStatus());
        assertNull(r.getRawBytes());
    }

    @Test
    public void getFeature() {
        loadKeys();
        reader.place(finger);
        FingerResult r = client.getFeature(RANDOM, 1);
        assertEquals(0, r.getStatus());
        // Features come back as 344-byte templates with a 12-byte MAC.
        assertEquals(344, r.getTemplate().length);
        assertEquals(12, r.getMacBytes().length);
        assertArrayEquals(finger, r.getRawBytes());
    }

    @Test
    public void getFeatureSm2() {
        loadKeys();
        reader.place(finger);
        FingerResult r = client.getFeature(RANDOM, 1, 1);
        assertEquals(0, r.getStatus());
        assertEquals(344, r.getTemplate().length);
        assertSm2Blocks(r);
        assertArrayEquals(finger, r.getRawBytes());
    }

    @Test
    public void getFeatureFailsWithNoFingerOrNoWorkKey() {
        loadKeys();
        // No finger is placed, so the reader reports LOW_QUALITY and no template is set.
        FingerResult lifted = client.getFeature(RANDOM, 1);
        assertEquals(-IcbcReader.LOW_QUALITY, lifted.getStatus());
        assertNull(lifted.getTemplate());
        reader.place(finger);
        // Work key 7 was never loaded, so the request is refused even with a finger down.
        assertEquals(-IcbcReader.NO_KEY, client.getFeature(RANDOM, 7).getStatus());
    }

    /** One feature from a touch of each finger seed. */
    private void touches(long... seeds) {
        for (int i = 0; i < seeds.length; i++) {
            // Noise seed i makes each touch differ slightly, while a repeated print seed stays the
            // same finger.
            reader.place(Fingers.touch(Fingers.print(seeds[i], IcbcReader.W, IcbcReader.H), i, 6));
            assertEquals(0, client.getFeature(RANDOM, 1).getStatus());
        }
    }

    @Test
    public void composeTemplate() {
        loadKeys();
        // composeTemplate works from the features taken by the getFeature calls before it.
        touches(8, 8, 8);
        FingerResult r = client.composeTemplate(RANDOM);
        assertEquals(0, r.getStatus());
        assertEquals(344, r.getTemplate().length);
        assertEquals(12, r.getMacBytes().length);
    }

    @Test
    public void composeTemplateSm2() {
        loadKeys();
        touches(8, 8, 8);
        FingerResult r = client.composeTemplate(RANDOM, 1);
        assertEquals(0, r.getStatus());
        assertEquals(344, r.getTemplate().length);
        assertSm2Blocks(r);
    }

    @Test
    public void composeTemplateNeedsThreeFeaturesOfOneFinger() {
        loadKeys();
        // Both with nothing captured yet and with three different fingers, composition fails with
        // NO_TEMPLATE.
        assertEquals(-IcbcReader.NO_TEMPLATE, client.composeTemplate(RANDOM).getStatus());
        touches(1, 2, 3);
        assertEquals(-IcbcReader.NO_TEMPLATE, client.composeTemplate(RANDOM).getStatus());
    }

    @Test
    public void getImgQuality() {
        FPConfig.setFeatureType(FPConfig.FEATURE_TYPE_NEWBASE64);
        reader.place(finger);
        // A placed finger scores at least 40, and a lifted one below 40.
        assertTrue(client.getImgQuality(client.getImg(RANDOM).getRawBytes()) >= 40);
        reader.lift();
        assertTrue(client.getImgQuality(client.getImg(RANDOM).getRawBytes()) < 40);
    }

    @Test
    public void isFingerPressed() {
        reader.place(finger);
        // 1 means a finger is down and 0 that none is.
        assertEquals(1, client.isFingerPressed(30));
        reader.lift();
        assertEquals(0, client.isFingerPressed(30));
    }

    @Test
    public void silentReaderGivesMinus4() {
        reader.place(finger);
        assertEquals(1, client.isFingerPressed(30));
        // the reader takes requests and answers none: the last good reply must not answer for it
        reader.pullAfter(0);
        // Every call, key downloads included, must report -4 rather than reuse an earlier reply.
        assertEquals(-4, client.isFingerPressed(30));
        assertEquals(-4, client.setDFK(b("DFK"), b("v1"), new byte[16]));
        assertEquals(-4, client.setDMK(b("DMK"), b("v2"), new byte[16], b("MAC-OF-DMK..")));
        assertEquals(-4, client.setWorkKey(1, b("WK1"), b("v3"), new byte[16], b("MAC-OF-WK1..")));
        assertEquals(-4, client.setSM2Key(2, b("SM2"), b("v4"), new byte[64]));
        // After the reader is detached, the client must also report itself as disconnected.
        ShadowReaderConnection.detachAll();
        assertEquals(-4, client.getDevInfo().getStatus());
        assertFalse(client.isConnected());
    }

    /** The call's result, or null when it has not returned within five seconds. */
    private static FingerResult within5s(Supplier<FingerResult> call) throws InterruptedException {
        AtomicReference<FingerResult> result = new AtomicReference<>();
        Thread t = new Thread(() -> result.set(call.get()));
        // A daemon thread cannot keep the test JVM alive if the call never returns.
        t.setDaemon(true);
        t.start();
        // join gives up after 5000 ms; the result then stays null, so assertNotNull fails instead
        // of the run hanging.
        t.join(5000);
        return result.get();
    }

    @Test
    public void readerCutMidImageFailsTheCapture() throws InterruptedException {
        loadKeys();
        reader.place(finger);
        // The reader is cut partway through the image transfer, and the capture must end with a
        // negative status.
        reader.pullAfter(1);
        FingerResult plain = within5s(() -> client.getImg(RANDOM));
        assertNotNull(plain);
        assertTrue(plain.getStatus() < 0);
        // The cut is set again before the SM2 capture, which must fail the same way.
        reader.pullAfter(1);
        FingerResult sm2 = within5s(() -> client.getImg(RANDOM, 1));
        assertNotNull(sm2);
        assertTrue(sm2.getStatus() < 0);
    }
}
