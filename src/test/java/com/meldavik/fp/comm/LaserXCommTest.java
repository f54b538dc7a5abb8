/*
 * Checks LaserXComm's mapping of reader answers to statuses directly, with no func or client
 * layer. The comm runs against a LaserXReader reached through a BluetoothLink socket's streams.
 * Each test gets a new comm on those streams, and tearDown stops the reader.
 */
package com.meldavik.fp.comm;

import android.bluetooth.BluetoothSocket;

import com.meldavik.fp.stub.BluetoothLink;
import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.stub.LaserXReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.FilterInputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;

/** LaserXComm's rules, on a LaserX reader stand-in behind a socket's streams. */
@RunWith(RobolectricTestRunner.class)
public class LaserXCommTest {

    private final LaserXReader reader = new LaserXReader("LX0003", false);
    private BluetoothSocket socket;
    private LaserXComm comm;

    @Before
    public void setUp() throws Exception {
        socket = new BluetoothLink("00:11:22:33:44:66", reader).socket();
        comm = new LaserXComm(socket.getInputStream(), socket.getOutputStream());
    }

    @After
    public void tearDown() {
        reader.stop();
    }

    private static byte[] touch(long finger, long seed) {
        return Fingers.touch(Fingers.print(finger, LaserXReader.W, LaserXReader.H), seed, 6);
    }

    @Test
    public void baudCodeOutside0To7IsRefusedBeforeTheReader() {
        // Both codes get -3 and the reader's baud stays at 5, which shows no command went out.
        assertEquals(-3, comm.tcBaudChange(8).getStatus());
        assertEquals(-3, comm.tcBaudChange(-1).getStatus());
        assertEquals(5, reader.baud());
    }

    /** Ack 6 (no finger) is -5: detect reports it, image and feature retry until their timeout. */
    @Test
    public void liftedFingerIsMinus5AndCaptureRetriesUntilTimeout() {
        assertEquals(-5, comm.tcIsPressed());
        assertEquals(-13, comm.tcGetImg(300).getStatus());
        assertEquals(-13, comm.tcGetFeature(300).getStatus());
        // Once a press is queued, the same detect call returns 0.
        reader.press(touch(41, 1));
        assertEquals(0, comm.tcIsPressed());
    }

    /** Ack 7 (presses that do not merge) is -6 and ends the register without retrying. */
    @Test
    public void registerOfDisagreeingPressesIsMinus6() {
        // Presses of fingers 42, 43 and 42 disagree.
        reader.press(touch(42, 1), touch(43, 1), touch(42, 2));
        assertEquals(-6, comm.tcRegisterInDev(5000).getStatus());
    }

    /** A capture length that came through garbled (16 MB here) is refused with -2, not read for. */
    @Test
    public void garbledCaptureLengthIsMinus2() throws IOException {
        comm = new LaserXComm(new FilterInputStream(socket.getInputStream()) {
            // pos counts bytes across all reads, so the flip lands on stream offset 4 however the
            // reads are split.
            private int pos;

            @Override
            public int read(byte[] b, int off, int len) throws IOException {
                int n = super.read(b, off, len);
                for (int i = 0; i < n; i++) {
                    if (pos++ == 4) {
                        // XOR with 1 flips the lowest bit of that one byte only.
                        b[off + i] ^= 1;
                    }
                }
                return n;
            }
        }, socket.getOutputStream());
        reader.press(touch(44, 1));
        assertEquals(-2, comm.lxCmdCapture(0));
    }
}
