/*
 * Runs BluetoothComm over a BluetoothLink socket to an LxbReader. It checks the image download,
 * the info commands, the connection check's frame checksum, and the error codes for a refused
 * request and a corrupted reply.
 */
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

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BluetoothCommTest {

    /**
     * Images are N by N bytes, one grey value per pixel.
     */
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
        // Stops the reader after each test.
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
            // Only the low byte, the blue channel, is compared; it must equal the grey value the
            // reader sent.
            assertEquals("pixel " + i, finger[i] & 0xff, px[i] & 0xff);
        }
    }

    @Test
    public void infoSerialAndSubDevice() {
        assertEquals(0, comm.lxbCmdDevInfo());
        assertEquals(0, comm.lxbCmdDevSn());
        assertEquals(0, comm.lxbCmdSubDev(1, 0));
    }

    /** The connection check sends a frame whose XOR holds and reports a reader that answers. */
    @Test
    public void connectionCheck() throws IOException {
        final ByteArrayOutputStream sent = new ByteArrayOutputStream();
        // Records every byte written while still passing it on to the socket.
        comm = new BluetoothComm(socket.getInputStream(), new FilterOutputStream(socket.getOutputStream()) {
            @Override
            public void write(int b) throws IOException {
                sent.write(b);
                super.write(b);
            }
        });
        assertTrue(comm.isConnected());
        byte[] f = sent.toByteArray();
        byte x = 0;
        // The checksum is the XOR of all bytes between the first and the last, and the last byte
        // must equal it.
        for (int i = 1; i < f.length - 1; i++) {
            x ^= f[i];
        }
        assertEquals(x, f[f.length - 1]);
    }

    @Test
    public void refusedRequestGivesTheMappedAck() {
        // Sub device 5 is refused, and the reader's refusal maps to -1.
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
                    // pos counts bytes across reads, so exactly the tenth byte of the reply stream
                    // gets its low bit flipped.
                    if (pos++ == 9) {
                        b[off + i] ^= 1;
                    }
                }
                return n;
            }
        }, socket.getOutputStream());
        // The flipped bit breaks the reply's XOR, so the command fails with -2.
        assertEquals(-2, comm.lxbCmdDevInfo());
    }
}
