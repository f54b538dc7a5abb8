/*
 * Stand-in for a LaserX fingerprint reader (and its LaserXAES variant) on a serial port or a
 * Bluetooth socket, as LaserXComm and LaserXAESComm speak to it. Frames: 7E, format, command,
 * 4-byte big-endian length, data, XOR check of format..data; replies carry an ack byte after the
 * command. Images are the frames the test presses on it (blank when the finger is lifted);
 * features and templates are computed from them with the native stand-in's algorithm; info,
 * serial number, baud, parameters and the session key are state it holds.
 */
package com.meldavik.fp.stub;

import cn.meldavik.algo.finer;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LaserXReader extends StreamReader {

    public static final int W = 152, H = 200;
    private static final int OK = 0, FAIL = 1, NO_FINGER = 6, MERGE_FAIL = 7, UNSUPPORTED = 0x0C;

    private final boolean aes;
    private final String sn;
    private final finer algo = new finer();
    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
    private final int[] params = new int[256];
    private final int[] subDev = new int[256];
    private int baud = 5;
    private String key;

    /** A reader with serial number sn; aes makes it the LaserXAES variant. */
    public LaserXReader(String sn, boolean aes) {
        this.sn = sn;
        this.aes = aes;
        frames.add(Fingers.blank(W, H));
    }

    /** Puts a finger on: the sensor reads these frames in turn, the last one while it stays. */
    public synchronized void press(byte[]... images) {
        frames.clear();
        frames.addAll(Arrays.asList(images));
    }

    public void lift() {
        press(Fingers.blank(W, H));
    }

    public synchronized int baud() {
        return baud;
    }

    private synchronized byte[] sense() {
        return frames.size() > 1 ? frames.poll() : frames.peek();
    }

    private static boolean fingerOn(byte[] img) {
        for (byte b : img) {
            if ((b & 0xff) < 128) {
                return true;
            }
        }
        return false;
    }

    private byte[] feature(byte[] img) {
        byte[] f = new byte[512];
        return Arrays.copyOf(f, algo.TcViewImMut(f, img, W, H, 1, 500, 0, 0L));
    }

    @Override
    protected void onBytes(byte[] data) {
        in.write(data, 0, data.length);
        byte[] b = in.toByteArray();
        int start = 0;
        while (true) {
            while (start < b.length && b[start] != 0x7E) {
                start++;
            }
            if (b.length - start < 8) {
                break;
            }
            int len = (b[start + 3] & 0xff) << 24 | (b[start + 4] & 0xff) << 16 | (b[start + 5] & 0xff) << 8 | (b[start + 6] & 0xff);
            if (b.length - start < 8 + len) {
                break;
            }
            if (xor(b, start + 1, start + 7 + len) == b[start + 7 + len]) {
                command(b[start + 2] & 0xff, Arrays.copyOfRange(b, start + 7, start + 7 + len));
            }
            start += 8 + len;
        }
        in.reset();
        in.write(b, start, b.length - start);
    }

    private static byte xor(byte[] b, int from, int to) {
        int x = 0;
        for (int i = from; i < to; i++) {
            x ^= b[i];
        }
        return (byte) x;
    }

    private void command(int cmd, byte[] d) {
        switch (cmd) {
            case 0x61: // device info: version, width / 2, height / 2
                reply(cmd, OK, new byte[]{1, 2, W / 2, H / 2});
                break;
            case 0x68: // device link (LaserXAES reads its info here)
                reply(cmd, OK, new byte[]{0, 0, 1, 2, 0, 0, W / 2, H / 2});
                break;
            case 0x62:
                synchronized (this) {
                    baud = d[0];
                }
                reply(cmd, OK, new byte[0]);
                break;
            case 0x67: // read (0) or write (1) a parameter; parameter 0 read is the serial number
                if (d[0] == 0 && d[1] == 0) {
                    reply(cmd, OK, sn.getBytes());
                } else if (d[0] == 1 && d.length > 4) {
                    params[d[1] & 0xff] = d[4] & 0xff;
                    reply(cmd, OK, new byte[0]);
                } else {
                    reply(cmd, UNSUPPORTED, new byte[0]);
                }
                break;
            case 0x74: // backlight / buzzer
                subDev[d[0] & 0xff] = d[1] & 0xff;
                reply(cmd, OK, new byte[0]);
                break;
            case 0x80:
                capture(cmd, d[0] == 5);
                break;
            case 0x64:
                verify(cmd);
                break;
            case 0x63:
                register(cmd);
                break;
            case 0xA0:
                if (!aes) {
                    reply(cmd, UNSUPPORTED, new byte[0]);
                    break;
                }
                key = new String(d);
                reply(cmd, OK, new byte[0]);
                break;
            default:
                reply(cmd, UNSUPPORTED, new byte[0]);
        }
    }

    /** Capture: a 28-byte header (width at 6, height at 8, size at 20) and the pixels; detect only acks. */
    private void capture(int cmd, boolean detect) {
        byte[] img = sense();
        if (!fingerOn(img)) {
            reply(cmd, NO_FINGER, new byte[0]);
        } else if (detect) {
            reply(cmd, OK, new byte[0]);
        } else {
            byte[] data = new byte[28 + img.length];
            le(data, 6, W, 2);
            le(data, 8, H, 2);
            le(data, 20, img.length, 4);
            System.arraycopy(img, 0, data, 28, img.length);
            reply(cmd, OK, data);
        }
    }

    /** Feature: 2-byte length and the feature (LaserXAES: Base64 text, AES under the session key). */
    private void verify(int cmd) {
        byte[] img = sense();
        if (!fingerOn(img)) {
            reply(cmd, NO_FINGER, new byte[0]);
            return;
        }
        byte[] f = feature(img);
        if (aes) {
            if (key == null) {
                reply(cmd, FAIL, new byte[0]);
                return;
            }
            try {
                Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
                c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(), "AES"));
                f = c.doFinal(Base64.getEncoder().encode(f));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        byte[] data = new byte[2 + f.length];
        data[0] = (byte) (f.length >> 8);
        data[1] = (byte) f.length;
        System.arraycopy(f, 0, data, 2, f.length);
        reply(cmd, OK, data);
    }

    /** Register: three presses merged into a template, or a merge failure when they disagree. */
    private void register(int cmd) {
        byte[] slots = new byte[3 * 512];
        for (int i = 0; i < 3; i++) {
            byte[] img = sense();
            if (!fingerOn(img)) {
                reply(cmd, NO_FINGER, new byte[0]);
                return;
            }
            byte[] f = feature(img);
            System.arraycopy(f, 0, slots, i * 512, f.length);
        }
        byte[] tpl = new byte[512];
        int[] len = new int[1];
        if (algo.UznSynMinut(slots, 3, 512, tpl, len, new int[1], 9, 0L) < 40) {
            reply(cmd, MERGE_FAIL, new byte[0]);
            return;
        }
        reply(cmd, OK, Arrays.copyOf(tpl, len[0]));
    }

    private static void le(byte[] b, int at, int v, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (v >> (8 * i));
        }
    }

    private void reply(int cmd, int ack, byte[] data) {
        byte[] f = new byte[9 + data.length];
        f[0] = 0x7E;
        f[1] = 0x42;
        f[2] = (byte) cmd;
        f[3] = (byte) ack;
        for (int i = 0; i < 4; i++) {
            f[4 + i] = (byte) (data.length >> (24 - 8 * i));
        }
        System.arraycopy(data, 0, f, 8, data.length);
        f[8 + data.length] = xor(f, 1, 8 + data.length);
        send(f);
    }
}
