/*
 * Stand-in for an LXB fingerprint reader on a Bluetooth serial link, as BluetoothComm speaks to
 * it. The host sends 7E 62 + command + 4-byte big-endian length + data + XOR of the bytes after
 * 7E; the reader answers 7E 62 + command + ack + length + data + XOR (ack 0 for done, 1 for a
 * refused request, 2 for a frame whose XOR fails). Commands: connection check (0), device info
 * (1), serial number (7), sub-device (0x0F, one byte: which sub-device to select), image block
 * (0x22: offset and length into the 192x192 frame, answered with three bytes the host skips, zero
 * here, then the pixels).
 * The frame is the finger the test places, blank when it is lifted.
 */
package com.meldavik.fp.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class LxbReader extends StreamReader {

    public static final int SIZE = 192;

    private final String info;
    private final String sn;
    private final int subDevices;
    private int subDevice;
    private volatile byte[] finger;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    public LxbReader(String info, String sn, int subDevices) {
        this.info = info;
        this.sn = sn;
        this.subDevices = subDevices;
    }

    /** A finger (SIZE x SIZE grey pixels) on the reader. */
    public void place(byte[] image) {
        finger = image;
    }

    public void lift() {
        finger = null;
    }

    @Override
    protected void onBytes(byte[] data) {
        buf.write(data, 0, data.length);
        byte[] b = buf.toByteArray();
        int i = 0;
        while (true) {
            while (i < b.length && b[i] != 0x7E) {
                i++;
            }
            if (b.length - i < 8) {
                break;
            }
            int len = be32(b, i + 3);
            if (b.length - i < 8 + len) {
                break;
            }
            int cmd = b[i + 2] & 0xff;
            if (xor(b, i + 1, 6 + len) != b[i + 7 + len]) {
                answer(cmd, 2, new byte[0]);
            } else {
                handle(cmd, Arrays.copyOfRange(b, i + 7, i + 7 + len));
            }
            i += 8 + len;
        }
        buf.reset();
        buf.write(b, i, b.length - i);
    }

    private void handle(int cmd, byte[] data) {
        switch (cmd) {
            case 0x00:
                answer(cmd, 0, new byte[0]);
                break;
            case 0x01:
                answer(cmd, 0, info.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x07:
                answer(cmd, 0, sn.getBytes(StandardCharsets.US_ASCII));
                break;
            case 0x0F:
                if (data.length != 1 || (data[0] & 0xff) >= subDevices) {
                    answer(cmd, 1, new byte[0]);
                } else {
                    subDevice = data[0] & 0xff;
                    answer(cmd, 0, new byte[]{(byte) subDevice});
                }
                break;
            case 0x22:
                int off = data.length == 8 ? be32(data, 0) : -1;
                int len = data.length == 8 ? be32(data, 4) : -1;
                if (off < 0 || len < 0 || off + len > SIZE * SIZE) {
                    answer(cmd, 1, new byte[0]);
                    break;
                }
                byte[] img = finger;
                if (img == null) {
                    img = Fingers.blank(SIZE, SIZE);
                }
                byte[] out = new byte[3 + len];
                System.arraycopy(img, off, out, 3, len);
                answer(cmd, 0, out);
                break;
            default:
                answer(cmd, 1, new byte[0]);
                break;
        }
    }

    private void answer(int cmd, int ack, byte[] data) {
        byte[] f = new byte[9 + data.length];
        f[0] = 0x7E;
        f[1] = 0x62;
        f[2] = (byte) cmd;
        f[3] = (byte) ack;
        for (int i = 0; i < 4; i++) {
            f[4 + i] = (byte) (data.length >> (24 - 8 * i));
        }
        System.arraycopy(data, 0, f, 8, data.length);
        f[f.length - 1] = xor(f, 1, f.length - 2);
        send(f);
    }

    private static int be32(byte[] b, int at) {
        return (b[at] & 0xff) << 24 | (b[at + 1] & 0xff) << 16 | (b[at + 2] & 0xff) << 8 | (b[at + 3] & 0xff);
    }

    private static byte xor(byte[] b, int from, int n) {
        byte x = 0;
        for (int i = from; i < from + n; i++) {
            x ^= b[i];
        }
        return x;
    }
}
