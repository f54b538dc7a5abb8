/*
 * Stand-in for an IDC fingerprint reader: the protocol core that SerialIDCComm (through
 * IdcSerialReader) and HidIDCComm speak to, whatever carries the bytes. answer() takes one whole
 * request frame "00 3F" + 4-byte big-endian length (2 + data) + "02" + command + data + 2-byte sum
 * and gives back one whole reply frame "00 01" + length (2 + payload) + "02" + status + payload +
 * sum. Status 0 is success, 1 a refused request (bad frame or sum, unknown command, missing key,
 * id or template), 0x67 a feature asked for under a work key the reader does not hold.
 *
 * The finger: place() holds one on the reader until lift(); touch() queues touches, each seen by
 * one capture after which the finger is up for the next capture (a user pressing, then lifting
 * at the beep). A capture with no finger is a blank frame. Quality, features and match scores are
 * computed from the images by the native stand-in (TcViewDetct, TcViewImMut, TcViewMatch / 1.27).
 * State: info, serial number, baud rate, main and work keys, stored templates, firmware.
 * Keys and data are enciphered by crypt(): XOR with the key repeated, the same both ways.
 *
 * Commands (payloads big-endian):
 *   03 info: id (2), type (2), vendor (20), device (64), firmware (32), NUL-padded
 *   04 serial number
 *   10 capture, reply the image (WIDTH x HEIGHT)
 *   13 [01] capture, reply quality (1) + feature (512, zero-padded)
 *   50 [01, key] the same with the feature enciphered under work key `key`
 *   14 reply the image of the last capture (a capture of its own when there was none)
 *   15 reply [1] when a finger is down, else [0] (no capture)
 *   23 [id, time (4), count (4)] beep; 44 [voice script] voice: no state
 *   46 len (4) + feature, len (4) + feature: reply score (2), 0..100
 *   48 key (1) + len (4) + feature, twice: the same, each deciphered first unless key is 0xFF
 *   40 [id, algorithm, len (2), key] main key
 *   42 [id, main id, len (2), key under the main key] work key
 *   25 [algorithm, id] reply [1] when a main key of that algorithm, or a work key under one,
 *      holds that id, else [0]
 *   52 / 53 [key, len (4), data] reply the data enciphered / deciphered under work key `key`
 *   30 [offset (4), len (4), data] firmware block; 31 [total (4), sha1 (20)] install it when its
 *      SHA-1 agrees
 *   22 id (4) + len (4) + feature: store the template under id
 *   18 len (4) + feature: reply the id (4) of the best stored template scoring 60 or more, else -1
 *   19 id (4): delete; 20: reply count (4) + ids (4 each); 24 baud rate (4)
 */
package com.meldavik.fp.stub;

import cn.meldavik.algo.finer;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class IdcReader {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 360;
    public static final int FEATURE = 512;
    public static final int OK = 0;
    public static final int REFUSED = 1;
    public static final int NO_KEY = 0x67;

    private static final int DPI = 500;
    private static final int NO_ID = 0xFF;

    private final finer algo = new finer();
    private final byte[] info = new byte[120];
    private final String sn;
    private int baudrate = 115200;
    private final Map<Integer, byte[]> mainKeys = new HashMap<>();
    private final Map<Integer, Integer> mainAlgorithms = new HashMap<>();
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private final Map<Integer, Integer> workAlgorithms = new HashMap<>();
    private final TreeMap<Integer, byte[]> templates = new TreeMap<>();
    private final ByteArrayOutputStream update = new ByteArrayOutputStream();
    private byte[] firmware = new byte[0];

    private byte[] held;
    private final ArrayDeque<byte[]> touches = new ArrayDeque<>();
    private boolean lifting;
    private byte[] lastImage;

    public IdcReader(String id, String type, String vendor, String device, String firmwareVersion, String sn) {
        put(id, 0, 2);
        put(type, 2, 2);
        put(vendor, 4, 20);
        put(device, 24, 64);
        put(firmwareVersion, 88, 32);
        this.sn = sn;
    }

    private void put(String s, int at, int n) {
        byte[] b = s.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, info, at, Math.min(n, b.length));
    }

    /** A finger (WIDTH x HEIGHT grey pixels) held on the reader until lift(). */
    public synchronized void place(byte[] image) {
        held = image;
    }

    /** Lifts the finger and drops the touches still queued. */
    public synchronized void lift() {
        held = null;
        touches.clear();
        lifting = false;
    }

    /** Touches, each seen by one capture and followed by a capture with the finger up. */
    public synchronized void touch(byte[]... images) {
        touches.addAll(Arrays.asList(images));
    }

    public synchronized int baudrate() {
        return baudrate;
    }

    public synchronized byte[] firmware() {
        return firmware;
    }

    /** The reader's cipher: XOR with key repeated; enciphers and deciphers alike. */
    public static byte[] crypt(byte[] key, byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /**
     * Length of the request frame at the start of buf (n bytes valid): 0 while its header is
     * incomplete, -1 when buf does not start a frame.
     */
    public static int requestLength(byte[] buf, int n) {
        if (n >= 1 && buf[0] != 0x00 || n >= 2 && buf[1] != 0x3F) {
            return -1;
        }
        if (n < 6) {
            return 0;
        }
        long len = be(buf, 2, 4);
        return len < 2 || len > (1 << 24) ? -1 : (int) (6 + len + 2);
    }

    /** Answers one whole request frame with one whole reply frame. */
    public synchronized byte[] answer(byte[] req) {
        int n = req.length;
        if (requestLength(req, n) != n || req[6] != 0x02 || sum(req, n - 2) != be(req, n - 2, 2)) {
            return reply(REFUSED);
        }
        byte[] d = Arrays.copyOfRange(req, 8, n - 2);
        try {
            return command(req[7] & 0xff, d);
        } catch (IndexOutOfBoundsException | NegativeArraySizeException | IllegalArgumentException e) {
            return reply(REFUSED);
        }
    }

    private byte[] command(int cmd, byte[] d) {
        switch (cmd) {
            case 0x03:
                return reply(OK, info);
            case 0x04:
                return reply(OK, sn.getBytes(StandardCharsets.US_ASCII));
            case 0x10:
                return reply(OK, capture());
            case 0x13:
                return reply(OK, feature(capture()));
            case 0x50: {
                byte[] key = workKeys.get(d[1] & 0xff);
                if (key == null) {
                    return reply(NO_KEY);
                }
                byte[] f = feature(capture());
                System.arraycopy(crypt(key, Arrays.copyOfRange(f, 1, f.length)), 0, f, 1, FEATURE);
                return reply(OK, f);
            }
            case 0x14:
                return reply(OK, lastImage != null ? lastImage : capture());
            case 0x15:
                return reply(OK, new byte[]{(byte) (quality(finger()) >= 40 ? 1 : 0)});
            case 0x23:
            case 0x44:
                return reply(OK);
            case 0x46: {
                int l1 = (int) be(d, 0, 4);
                return score(slice(d, 4, l1), slice(d, 8 + l1, (int) be(d, 4 + l1, 4)));
            }
            case 0x48: {
                int l1 = (int) be(d, 1, 4);
                byte[] f1 = open(d[0] & 0xff, slice(d, 5, l1));
                byte[] f2 = open(d[5 + l1] & 0xff, slice(d, 10 + l1, (int) be(d, 6 + l1, 4)));
                return f1 == null || f2 == null ? reply(REFUSED, new byte[2]) : score(f1, f2);
            }
            case 0x40:
                mainKeys.put(d[0] & 0xff, slice(d, 4, (int) be(d, 2, 2)));
                mainAlgorithms.put(d[0] & 0xff, d[1] & 0xff);
                return reply(OK);
            case 0x42: {
                byte[] main = mainKeys.get(d[1] & 0xff);
                if (main == null) {
                    return reply(REFUSED);
                }
                workKeys.put(d[0] & 0xff, crypt(main, slice(d, 4, (int) be(d, 2, 2))));
                workAlgorithms.put(d[0] & 0xff, mainAlgorithms.get(d[1] & 0xff));
                return reply(OK);
            }
            case 0x25: {
                Integer alg = d[0] & 0xff;
                int id = d[1] & 0xff;
                boolean known = alg.equals(mainAlgorithms.get(id)) || alg.equals(workAlgorithms.get(id));
                return reply(OK, new byte[]{(byte) (known ? 1 : 0)});
            }
            case 0x52:
            case 0x53: {
                byte[] key = workKeys.get(d[0] & 0xff);
                return key == null ? reply(REFUSED) : reply(OK, crypt(key, slice(d, 5, (int) be(d, 1, 4))));
            }
            case 0x30: {
                int off = (int) be(d, 0, 4);
                if (off == 0) {
                    update.reset();
                }
                if (off != update.size()) {
                    return reply(REFUSED);
                }
                update.write(d, 8, (int) be(d, 4, 4));
                return reply(OK);
            }
            case 0x31: {
                byte[] image = update.toByteArray();
                update.reset();
                if (image.length != be(d, 0, 4) || !Arrays.equals(sha1(image), slice(d, 4, 20))) {
                    return reply(REFUSED);
                }
                firmware = image;
                return reply(OK);
            }
            case 0x22:
                templates.put((int) be(d, 0, 4), slice(d, 8, (int) be(d, 4, 4)));
                return reply(OK);
            case 0x18: {
                byte[] f = slice(d, 4, (int) be(d, 0, 4));
                int best = -1;
                int bestScore = 59;
                for (Map.Entry<Integer, byte[]> t : templates.entrySet()) {
                    int s = match(f, t.getValue());
                    if (s > bestScore) {
                        best = t.getKey();
                        bestScore = s;
                    }
                }
                return reply(OK, int4(best));
            }
            case 0x19:
                return reply(templates.remove((int) be(d, 0, 4)) != null ? OK : REFUSED);
            case 0x20: {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                out.write(int4(templates.size()), 0, 4);
                for (int id : templates.keySet()) {
                    out.write(int4(id), 0, 4);
                }
                return reply(OK, out.toByteArray());
            }
            case 0x24: {
                int baud = (int) be(d, 0, 4);
                if (baud <= 0) {
                    return reply(REFUSED);
                }
                baudrate = baud;
                return reply(OK);
            }
            default:
                return reply(REFUSED);
        }
    }

    private byte[] finger() {
        if (lifting) {
            return Fingers.blank(WIDTH, HEIGHT);
        }
        byte[] img = touches.isEmpty() ? held : touches.peek();
        return img != null ? img : Fingers.blank(WIDTH, HEIGHT);
    }

    private byte[] capture() {
        byte[] img = finger();
        if (lifting) {
            lifting = false;
        } else if (!touches.isEmpty()) {
            touches.poll();
            lifting = true;
        }
        lastImage = img;
        return img;
    }

    private int quality(byte[] img) {
        return algo.TcViewDetct(2L, img, WIDTH, HEIGHT, 1, DPI, 0, 0L);
    }

    /** Quality (1) and the feature (FEATURE bytes, zero-padded). */
    private byte[] feature(byte[] img) {
        byte[] f = new byte[1 + FEATURE];
        byte[] fea = new byte[FEATURE];
        algo.TcViewImMut(fea, img, WIDTH, HEIGHT, 1, DPI, 0, 0L);
        f[0] = (byte) quality(img);
        System.arraycopy(fea, 0, f, 1, FEATURE);
        return f;
    }

    private int match(byte[] f1, byte[] f2) {
        return (int) (algo.TcViewMatch(f1, f2, 0, 0L) / 1.27f);
    }

    private byte[] score(byte[] f1, byte[] f2) {
        int s = match(f1, f2);
        return reply(OK, new byte[]{(byte) (s >> 8), (byte) s});
    }

    /** The feature deciphered under work key id (NO_ID: as it is), null without that key. */
    private byte[] open(int id, byte[] f) {
        if (id == NO_ID) {
            return f;
        }
        byte[] key = workKeys.get(id);
        return key == null ? null : crypt(key, f);
    }

    private static byte[] slice(byte[] d, int at, int n) {
        if (n < 0 || at + n > d.length) {
            throw new IllegalArgumentException("short request");
        }
        return Arrays.copyOfRange(d, at, at + n);
    }

    private static long be(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = v << 8 | (b[at + i] & 0xff);
        }
        return v;
    }

    private static byte[] int4(int v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static int sum(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) {
            s += b[i] & 0xff;
        }
        return s & 0xffff;
    }

    private static byte[] sha1(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] reply(int status) {
        return reply(status, new byte[0]);
    }

    private static byte[] reply(int status, byte[] payload) {
        byte[] f = new byte[8 + payload.length + 2];
        f[1] = 0x01;
        System.arraycopy(int4(2 + payload.length), 0, f, 2, 4);
        f[6] = 0x02;
        f[7] = (byte) status;
        System.arraycopy(payload, 0, f, 8, payload.length);
        int s = sum(f, f.length - 2);
        f[f.length - 2] = (byte) (s >> 8);
        f[f.length - 1] = (byte) s;
        return f;
    }
}
