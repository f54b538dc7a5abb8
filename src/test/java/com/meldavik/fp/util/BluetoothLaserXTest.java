/*
 * Drives BluetoothUtil through Robolectric's Bluetooth shadows to a LaserXReader reached over a
 * BluetoothLink socket, and checks the TcFingerClient it hands to the connect listener. Connecting
 * runs on BluetoothUtil's single executor and is reported through the listener once the main
 * looper runs, so every connect or disconnect is followed by settle before asserting. The listener
 * appends to connected and failed, which the tests count; tearDown disconnects, stops the reader
 * and restores the static feature type.
 */
package com.meldavik.fp.util;

import com.meldavik.fp.Singletons;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Looper;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.stub.BluetoothLink;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.LaserXReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** BluetoothUtil (LASERX) -> TcFingerClient on a LaserX reader stand-in behind a Bluetooth socket. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothLaserXTest {

    private static final String ADDRESS = "00:11:22:33:44:55";
    private final LaserXReader reader = new LaserXReader("LXBT0001", false);
    private final List<TcFingerClient> connected = new ArrayList<>();
    private final List<Integer> failed = new ArrayList<>();
    /**
     * Read when the test object is built, before setUp changes it, so tearDown can put it back.
     */
    private final int featureType = FpConfig.getFeatureType();
    private BluetoothUtil bt;

    @Before
    public void setUp() throws Exception {
        // Resets BluetoothUtil's mInstance before getInstance, so each test works with its own
        // instance, protocol and listener rather than one left by an earlier test.
        Singletons.reset(BluetoothUtil.class, "mInstance");
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_BASE64);
        bt = BluetoothUtil.getInstance(RuntimeEnvironment.getApplication());
        bt.setProtocol(BluetoothUtil.Protocol.LASERX);
        bt.setOnConnectListener(new OnConnectListener() {
            @Override
            public void onConnected(TcFingerClient client) {
                connected.add(client);
            }

            @Override
            public void onConnectFailed(int errCode, String msg) {
                failed.add(errCode);
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        bt.disconnectDevice();
        settle();
        reader.stop();
        FpConfig.setFeatureType(featureType);
    }

    /** Waits for BluetoothUtil's single worker, then delivers its callbacks. */
    private static void settle() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Queued behind all earlier work on the same single worker, so when it counts down every
        // pending connect or disconnect has run; idling the main looper then delivers the
        // callbacks they posted.
        ExecutorUtil.execSingle(done::countDown);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aRetryAfterAFailedConnectUsesANewSocket() throws Exception {
        BluetoothSocket outOfRange = new BluetoothLink(ADDRESS, reader).socket();
        // Robolectric's socket fails a connect, with this exception, only once it is closed.
        shadowOf(outOfRange).setConnectException(new IOException("out of range"));
        outOfRange.close();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        bt.setDevice(ShadowBluetoothDevice.newInstance(ADDRESS));
        bt.setSocket(outOfRange);
        // The closed socket fails, giving one onConnectFailed; the second connect must not reuse
        // it, so it succeeds and yields one client.
        bt.connectDevice();
        settle();
        bt.connectDevice();
        settle();
        assertEquals(1, failed.size());
        assertEquals(1, connected.size());
    }

    @Test
    public void connectReadMatchDisconnectAndConnectAgain() throws Exception {
        bt.setSocket(new BluetoothLink(ADDRESS, reader).socket());
        bt.connectDevice();
        settle();
        assertEquals(1, connected.size());
        // A connect while already connected adds no client and reports -1 through onConnectFailed.
        bt.connectDevice();
        settle();
        assertEquals(1, connected.size());
        assertEquals(Integer.valueOf(-1), failed.get(0));

        TcFingerClient client = connected.get(0);
        FingerResult info = client.tcGetDevFWInfo();
        assertEquals(0, info.getStatus());
        assertEquals("V=1.2 W=152 H=200", info.getResult());
        // Two touches of one print are read with the Base64 feature type set in setUp, and their
        // templates must still match at 60 or above.
        byte[] print = Fingers.print(21, LaserXReader.W, LaserXReader.H);
        reader.press(Fingers.touch(print, 1, 6));
        byte[] f1 = client.tcGetFeature(5000).getTemplate();
        reader.press(Fingers.touch(print, 2, 6));
        byte[] f2 = client.tcGetFeature(5000).getTemplate();
        FingerResult match = client.tcMatch(f1, f2);
        assertEquals(0, match.getStatus());
        assertTrue(match.getScore() >= 60);

        bt.disconnectDevice();
        settle();
        assertTrue(!bt.isConnected());
        reader.stop();
        ShadowBluetoothDevice.reset(); // Robolectric hands out one socket until reset
        // A fresh socket for the same reader is handed over before the second connect.
        bt.setSocket(new BluetoothLink(ADDRESS, reader).socket());
        bt.connectDevice();
        settle();
        assertEquals(2, connected.size());
        // The second client reads its serial through the new link.
        assertEquals("LXBT0001", connected.get(1).tcGetDevSn().getResult());
    }
}
