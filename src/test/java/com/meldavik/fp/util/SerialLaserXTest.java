package com.meldavik.fp.util;

import com.meldavik.fp.Singletons;
import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.LaserXReader;
import com.meldavik.fp.stub.SerialLink;

import org.junit.After;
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

/** SerialPortUtil (LASERX, LASERXAES) -> TcFingerClient on a LaserX reader stand-in over a pty. */
@RunWith(RobolectricTestRunner.class)
public class SerialLaserXTest {

    private static final int W = LaserXReader.W, H = LaserXReader.H;
    private final int featureType = FpConfig.getFeatureType();
    private SerialPortUtil util;
    private SerialLink link;
    private LaserXReader reader;

    @Before
    public void setUp() throws Exception {
        Singletons.reset(SerialPortUtil.class, "mInstance");
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_BASE64);
        util = SerialPortUtil.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        util.closeDevice();
        if (link != null) {
            link.close();
        }
        FpConfig.setFeatureType(featureType);
    }

    private TcFingerClient open(boolean aes) throws Exception {
        reader = new LaserXReader("LX0002", aes);
        link = new SerialLink(reader);
        util.setProtocol(aes ? SerialPortUtil.Protocol.LASERXAES : SerialPortUtil.Protocol.LASERX);
        return util.openDevice(link.path(), 115200);
    }

    private static byte[] touch(long finger, long seed) {
        return Fingers.touch(Fingers.print(finger, W, H), seed, 6);
    }

    /** Presses img and checks that the client's image (a BMP) carries its pixels. */
    private void assertImage(TcFingerClient client, byte[] img) {
        reader.press(img);
        FingerResult image = client.tcGetImage(5000);
        assertEquals(0, image.getStatus());
        byte[] raw = new byte[W * H];
        assertEquals(0, FpImage.bmpToRaw(image.getImgBytes(), W, H, raw));
        assertArrayEquals(img, raw);
    }

    private byte[] feature(TcFingerClient client, byte[] img) {
        reader.press(img);
        FingerResult r = client.tcGetFeature(5000);
        assertTrue(r.getStatus() > 0); // the length read from the reader
        return r.getTemplate();
    }

    private byte[] template(TcFingerClient client, long finger) {
        reader.press(touch(finger, 11), touch(finger, 12), touch(finger, 13));
        FingerResult r = client.tcGetTemplate(10000);
        assertEquals(0, r.getStatus());
        return r.getTemplate();
    }

    @Test
    public void laserX() throws Exception {
        TcFingerClient client = open(false);
        assertEquals("V=1.2 W=152 H=200", client.tcGetDevFWInfo().getResult());
        assertEquals("LX0002", client.tcGetDevSn().getResult());
        assertEquals(0, client.tcSetBaudRate(3).getStatus());
        assertEquals(3, reader.baud());
        assertEquals(-3, client.tcSetBaudRate(8).getStatus());
        assertImage(client, touch(31, 1));

        byte[] f1 = feature(client, touch(31, 2));
        byte[] f2 = feature(client, touch(31, 3));
        byte[] other = feature(client, touch(32, 1));
        byte[] tpl = template(client, 31);
        assertEquals(0, client.tcDetectFinger());
        assertEquals(0, client.tcMatch(f1, f2).getStatus());
        assertEquals(0, client.tcMatch(f1, tpl).getStatus());
        FingerResult miss = client.tcMatch(f1, other);
        assertEquals(-1, miss.getStatus());
        assertTrue(miss.getScore() < 60);

        util.closeDevice();
        assertEquals(-15, client.tcGetDevSn().getStatus());
    }

    @Test
    public void openDeviceTellsTheListener() throws Exception {
        final List<Object> heard = new ArrayList<>();
        util.setOnConnectListener(new OnConnectListener() {
            @Override
            public void onConnected(TcFingerClient client) {
                heard.add(client);
            }

            @Override
            public void onConnectFailed(int errCode, String msg) {
                heard.add(errCode);
            }
        });
        util.openDevice("/dev/no-such-serial-port", 115200);
        TcFingerClient client = open(false);
        assertEquals(Arrays.asList(-1, client), heard);
    }

    @Test
    public void laserXAES() throws Exception {
        TcFingerClient client = open(true);
        assertEquals("1.2 W=152 H=200", client.tcGetDevFWInfo().getResult());
        assertImage(client, touch(33, 1));
        byte[] feature = feature(client, touch(33, 2));
        byte[] tpl = template(client, 33);
        assertEquals(512, tpl.length);
        FingerResult match = client.tcMatch(feature, tpl);
        assertEquals(0, match.getStatus());
        assertTrue(match.getScore() >= 60);
    }

    @Test
    public void serialNumberAndBaudRateWhileACaptureRunsAreMinus14() throws Exception {
        for (boolean aes : new boolean[]{false, true}) {
            TcFingerClient client = open(aes);
            Thread capture = new Thread(() -> client.tcGetFeature(5000));
            capture.start();
            for (int i = 0; i < 300 && !client.isBusy(); i++) {
                Thread.sleep(10);
            }
            assertEquals(-14, client.tcGetDevSn().getStatus());
            assertEquals(-14, client.tcSetBaudRate(3).getStatus());
            client.tcCancel();
            capture.join(5000);
            util.closeDevice();
            link.close();
            link = null;
        }
    }
}
