/*
 * Stand-in for an ICBC fingerprint reader on USB (vendor 29535, product 4875), speaking
 * HidICBCComm's protocol: request 00 3F, 2-byte length, 01, command, data, 2-byte sum; reply
 * 00 01, 2-byte length, 01, status, payload (first packet 64 bytes, 320 for the info, the rest in
 * packets of up to 16384). It holds its info, ID and keys; it captures the image placed on it
 * (blank when the finger is lifted) and computes quality, features and templates from the
 * captures. Images and features go out as Base64 text followed by a 12-character MAC and, for the
 * SM2 commands, two 180-character SM4 key blocks: MACs and key blocks are digests of its own over
 * its keys and the data, which the library only passes through. Its statuses are its own. A
 * test can pull it mid-transfer (pullAfter).
 */
package com.meldavik.fp.stub;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IcbcReader extends UsbReader {

    public static final int VENDOR = 29535;
    public static final int PRODUCT = 4875;
    public static final int W = 152;
    public static final int H = 200;
    /** Pixels start here in the image file it sends; the header before them is its own. */
    private static final int HEAD = 46;
    private static final int GRID = 16;

    public static final int NO_KEY = 0x31;
    public static final int LOW_QUALITY = 0x32;
    public static final int NO_IMAGE = 0x33;
    public static final int NO_TEMPLATE = 0x34;
    public static final int BAD_REQUEST = 0x35;

    private final String info;
    private final String sn;
    /** Key records: 30-byte name and 20-byte version, then the key. */
    private byte[] dfk;
    private byte[] dmk;
    private byte[] sm2;
    private final Map<Integer, byte[]> workKeys = new HashMap<>();
    private volatile byte[] glass = Fingers.blank(W, H);
    private byte[] captured;
    private final List<byte[]> features = new ArrayList<>();
    private int beeps;
    private int session;
    private int left = Integer.MAX_VALUE;

    public IcbcReader(String info, String sn) {
        this.info = info;
        this.sn = sn;
    }

    /** A finger (a W x H grey image) on the glass. */
    public void place(byte[] image) {
        glass = image.clone();
    }

    public void lift() {
        glass = Fingers.blank(W, H);
    }

    /** Only n more packets go out, then none: the reader pulled mid-transfer. */
    public synchronized void pullAfter(int packets) {
        left = packets;
    }

    @Override
    protected synchronized void reply(byte[] packet) {
        if (left > 0) {
            left--;
            super.reply(packet);
        }
    }

    /** Beeps sounded so far. */
    public synchronized int beeps() {
        return beeps;
    }

    @Override
    protected synchronized void onOut(byte[] f) {
        clearReplies();
        int n = f.length;
        if (n < 8 || f[0] != 0 || f[1] != 0x3F || f[4] != 1 || u16(f, 2) != n - 6
                || u16(f, n - 2) != (sum(f, n - 2) & 0xffff)) {
            return; // not a frame of its protocol: no answer
        }
        int cmd = f[5] & 0xff;
        byte[] d = Arrays.copyOfRange(f, 6, n - 2);
        switch (cmd) {
            case 0x01: // init
                answer(0, new byte[0], 64);
                break;
            case 0x03:
                answer(0, info.getBytes(StandardCharsets.UTF_8), 320);
                break;
            case 0x04:
                answer(0, sn.getBytes(StandardCharsets.UTF_8), 64);
                break;
            case 0xF1: { // DFK: name, version, key
                byte[] k = store(d, 0, 0, true);
                dfk = k != null ? k : dfk;
                break;
            }
            case 0x05: { // DMK: name, version, key, MAC (not checked); needs the DFK
                byte[] k = store(d, 0, 12, dfk != null);
                dmk = k != null ? k : dmk;
                break;
            }
            case 0x06: { // work key: index, name, version, key, MAC (not checked); needs the DMK
                byte[] k = store(d, 1, 12, dmk != null);
                if (k != null) {
                    workKeys.put(d[0] & 0xff, k);
                }
                break;
            }
            case 0x09: { // SM2 key: algorithm, name, version, key
                byte[] k = store(d, 1, 0, true);
                sm2 = k != null ? k : sm2;
                break;
            }
            case 0x07: { // key info of work key d[0]
                byte[] k = d.length == 1 ? workKeys.get(d[0] & 0xff) : null;
                if (k == null) {
                    answer(NO_KEY, new byte[0], 64);
                } else {
                    answer(0, Arrays.copyOf(k, 50), 64);
                }
                break;
            }
            case 0x23: // beep and LED: mode, 4-byte time, 4-byte count
                if (d.length != 9) {
                    answer(BAD_REQUEST, new byte[0], 64);
                } else {
                    beeps += (int) u32(d, 5);
                    answer(0, new byte[0], 64);
                }
                break;
            case 0x15: // finger pressed: cover threshold
                answer(0, new byte[]{(byte) (d.length == 1 && cover(glass) >= (d[0] & 0xff) ? 1 : 0)}, 64);
                break;
            case 0x10: // capture and send the image
            case 0x17: // the same with SM4 key blocks
                if (cmd == 0x17 && sm2 == null) {
                    answer(NO_KEY, new byte[0], 64);
                    break;
                }
                captured = glass;
                sendImage(d, cmd == 0x17);
                break;
            case 0x14: // send the last capture again
                if (captured == null) {
                    answer(NO_IMAGE, new byte[0], 64);
                } else {
                    sendImage(d, false);
                }
                break;
            case 0x13: // feature: quality threshold, work key index, random
            case 0x19:
                feature(d, cmd == 0x19);
                break;
            case 0x12: // template from the last d[0] features: count, random
            case 0x1A:
                template(d, cmd == 0x1A);
                break;
            default:
                answer(BAD_REQUEST, new byte[0], 64);
        }
    }

    /** Answers a key download; returns the record (name, version, key) kept, or null. */
    private byte[] store(byte[] d, int lead, int macLen, boolean allowed) {
        if (d.length < lead + 50 + 1 + macLen) {
            answer(BAD_REQUEST, new byte[0], 64);
            return null;
        }
        if (!allowed) {
            answer(NO_KEY, new byte[0], 64);
            return null;
        }
        answer(0, new byte[0], 64);
        return Arrays.copyOfRange(d, lead, d.length - macLen);
    }

    private void sendImage(byte[] random, boolean withKeys) {
        byte[] file = new byte[HEAD + W * H];
        file[0] = 'I';
        file[1] = 'M';
        file[2] = 'G';
        file[4] = (byte) (W >> 8);
        file[5] = (byte) W;
        file[6] = (byte) (H >> 8);
        file[7] = (byte) H;
        System.arraycopy(captured, 0, file, HEAD, W * H);
        send(Base64.getEncoder().encode(file), key(dmk), random, withKeys);
    }

    private void feature(byte[] d, boolean withKeys) {
        byte[] wk = d.length >= 2 ? workKeys.get(d[1] & 0xff) : null;
        if (wk == null || (withKeys && sm2 == null)) {
            answer(NO_KEY, new byte[0], 64);
            return;
        }
        captured = glass;
        if (cover(captured) < (d[0] & 0xff)) {
            answer(LOW_QUALITY, new byte[0], 64);
            return;
        }
        byte[] fea = digest(captured);
        features.add(fea);
        send(Base64.getEncoder().encode(fea), key(wk), Arrays.copyOfRange(d, 2, d.length), withKeys);
    }

    private void template(byte[] d, boolean withKeys) {
        int num = d.length >= 1 ? d[0] & 0xff : 0;
        if (withKeys && sm2 == null) {
            answer(NO_KEY, new byte[0], 64);
            return;
        }
        if (num == 0 || features.size() < num) {
            answer(NO_TEMPLATE, new byte[0], 64);
            return;
        }
        List<byte[]> use = features.subList(features.size() - num, features.size());
        byte[] tpl = new byte[GRID * GRID];
        for (int i = 0; i < tpl.length; i++) {
            int s = 0;
            for (byte[] fea : use) {
                // features of one finger agree block by block; others do not make a template
                if (Math.abs((fea[i] & 0xff) - (use.get(0)[i] & 0xff)) > 16) {
                    features.clear();
                    answer(NO_TEMPLATE, new byte[0], 64);
                    return;
                }
                s += fea[i] & 0xff;
            }
            tpl[i] = (byte) (s / num);
        }
        features.clear();
        send(Base64.getEncoder().encode(tpl), key(dmk), Arrays.copyOfRange(d, 1, d.length), withKeys);
    }

    /** Payload: text, MAC over key, random and text, then the two SM4 key blocks if asked. */
    private void send(byte[] text, byte[] key, byte[] random, boolean withKeys) {
        String mac = hex(sha(key, random, text)).substring(0, 12);
        StringBuilder tail = new StringBuilder(mac);
        if (withKeys) {
            session++;
            byte[] s = {(byte) (session >> 8), (byte) session};
            tail.append(block(sm2, random, s, "data")).append(block(sm2, random, s, "mac"));
        }
        byte[] t = tail.toString().getBytes(StandardCharsets.US_ASCII);
        byte[] payload = Arrays.copyOf(text, text.length + t.length);
        System.arraycopy(t, 0, payload, text.length, t.length);
        answer(0, payload, 64);
    }

    private static String block(byte[] sm2, byte[] random, byte[] session, String label) {
        StringBuilder b = new StringBuilder();
        for (byte i = 0; b.length() < 180; i++) {
            b.append(hex(sha(sm2, random, session, label.getBytes(StandardCharsets.US_ASCII), new byte[]{i})));
        }
        return b.substring(0, 180);
    }

    /** Queues the reply: the first packet up to first bytes, the rest in packets of 16384. */
    private void answer(int status, byte[] payload, int first) {
        byte[] m = new byte[6 + payload.length];
        m[1] = 1;
        m[2] = (byte) ((payload.length + 2) >> 8);
        m[3] = (byte) (payload.length + 2);
        m[4] = 1;
        m[5] = (byte) status;
        System.arraycopy(payload, 0, m, 6, payload.length);
        int at = Math.min(first, m.length);
        reply(Arrays.copyOf(m, at));
        while (at < m.length) {
            int next = Math.min(at + 16384, m.length);
            reply(Arrays.copyOfRange(m, at, next));
            at = next;
        }
    }

    /** Share of the glass, in percent, that is darker than the bare glass. */
    private static int cover(byte[] img) {
        int dark = 0;
        for (byte b : img) {
            if ((b & 0xff) < 224) {
                dark++;
            }
        }
        return dark * 100 / img.length;
    }

    /** The feature: the mean grey of each of 16 x 16 blocks of the image. */
    private static byte[] digest(byte[] img) {
        byte[] fea = new byte[GRID * GRID];
        for (int by = 0; by < GRID; by++) {
            for (int bx = 0; bx < GRID; bx++) {
                int s = 0;
                int c = 0;
                for (int y = by * H / GRID; y < (by + 1) * H / GRID; y++) {
                    for (int x = bx * W / GRID; x < (bx + 1) * W / GRID; x++) {
                        s += img[y * W + x] & 0xff;
                        c++;
                    }
                }
                fea[by * GRID + bx] = (byte) (s / c);
            }
        }
        return fea;
    }

    private static byte[] key(byte[] record) {
        return record == null ? new byte[0] : Arrays.copyOfRange(record, 50, record.length);
    }

    private static byte[] sha(byte[]... parts) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            for (byte[] p : parts) {
                md.update(p);
            }
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    private static int sum(byte[] b, int n) {
        int s = 0;
        for (int i = 0; i < n; i++) {
            s += b[i] & 0xff;
        }
        return s;
    }

    private static int u16(byte[] b, int at) {
        return (b[at] & 0xff) << 8 | (b[at + 1] & 0xff);
    }

    private static long u32(byte[] b, int at) {
        return (long) u16(b, at) << 16 | u16(b, at + 2);
    }
}
