package com.meldavik.fp.comm;

import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;

import com.meldavik.fp.stub.BluetoothLink;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.LxbReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterInputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommTest {

    private static final int N = LxbReader.SIZE;

    private LxbReader reader;
    private BluetoothSocket socket;
    private BluetoothComm comm;

    @Before
    public void setUp() throws IOException {
        reader = new LxbReader("LXB 3.1", "LXB0007", 2);
        socket = new BluetoothLink("00:11:22:33:44:55", reader).socket();
        comm = new BluetoothComm(socket.getInputStream(), socket.getOutputStream());
    }

    @After
    public void tearDown() {
        reader.stop();
    }

    @Test
    public void fingerprintImage() {
        byte[] finger = Fingers.print(31, N, N);
        reader.place(finger);
        Bitmap bmp = comm.getFingerpintImg();
        assertEquals(N, bmp.getWidth());
        assertEquals(N, bmp.getHeight());
        int[] px = new int[N * N];
        bmp.getPixels(px, 0, N, 0, 0, N, N);
        for (int i = 0; i < px.length; i++) {
            assertEquals("pixel " + i, finger[i] & 0xff, px[i] & 0xff);
        }
    }

    @Test
    public void infoSerialAndSubDevice() {
        assertEquals(0, comm.lxbCmdDevInfo());
        assertEquals(0, comm.lxbCmdDevSn());
        assertEquals(0, comm.lxbCmdSubDev(1, 0));
    }

    @Test
    public void refusedRequestGivesTheMappedAck() {
        assertEquals(-1, comm.lxbCmdSubDev(5, 0));
    }

    @Test
    public void replyFailingItsXorGivesMinus2() throws IOException {
        comm = new BluetoothComm(new FilterInputStream(socket.getInputStream()) {
            private int pos;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                for (int i = 0; i < n; i++) {
                    if (pos++ == 9) {
                        b[off + i] ^= 1;
                    }
                }
                return n;
            }
        }, socket.getOutputStream());
        assertEquals(-2, comm.lxbCmdDevInfo());
    }
}
