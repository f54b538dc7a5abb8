/*
 * Stand-in for an IDC fingerprint reader on USB behind bulk-only blocks, as SimpleIDCComm speaks
 * to it. A 31-byte "USBC" block (transfer length at 8, little-endian; IN when byte 12 has 0x80)
 * comes before each transfer. The command "00 3F 00 00 00 02 02 cmd" comes in an OUT transfer and
 * gets a 13-byte "USBS" status; its reply "00 01" + 4-byte big-endian length + "02" + status +
 * payload is then read out by IN blocks, each answered with up to its length and a status.
 * Commands: init (1), info (3), serial number (4), image (0x10, 256x360: the finger the test
 * places, blank when it is lifted).
 */
package com.meldavik.fp.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class SimpleIdcReader extends UsbReader {

    public static final int WIDTH = 256;
    public static final int HEIGHT = 360;

    private final String info;
    private final String sn;
    private volatile byte[] finger;
    private byte[] tag = new byte[4];
    private byte[] pending = new byte[0];
    private int pos;

    public SimpleIdcReader(String info, String sn) {
        this.info = info;
        this.sn = sn;
    }

    /** A finger (WIDTH x HEIGHT grey pixels) on the reader. */
    public void place(byte[] image) {
        finger = image;
    }

    public void lift() {
        finger = null;
    }

    @Override
    protected void onOut(byte[] data) {
        if (data.length == 31 && new String(data, 0, 4, StandardCharsets.US_ASCII).equals("USBC")) {
            tag = Arrays.copyOfRange(data, 4, 8);
            if ((data[12] & 0x80) != 0) {
                int len = (data[8] & 0xff) | (data[9] & 0xff) << 8 | (data[10] & 0xff) << 16
                        | (data[11] & 0xff) << 24;
                int n = Math.min(len, pending.length - pos);
                if (n > 0) {
                    reply(Arrays.copyOfRange(pending, pos, pos + n));
                    pos += n;
                }
                reply(status(len - Math.max(n, 0), n > 0 ? 0 : 1));
            }
            return;
        }
        if (data.length >= 8 && data[0] == 0 && data[1] == 0x3F) {
            pending = answer(data[7] & 0xff);
            pos = 0;
            reply(status(0, 0));
        }
    }

    private byte[] answer(int cmd) {
        switch (cmd) {
            case 0x01:
                return frame(0, new byte[0]);
            case 0x03:
                return frame(0, info.getBytes(StandardCharsets.US_ASCII));
            case 0x04:
                return frame(0, sn.getBytes(StandardCharsets.US_ASCII));
            case 0x10:
                byte[] img = finger;
                return frame(0, img != null ? img : Fingers.blank(WIDTH, HEIGHT));
            default:
                return frame(1, new byte[0]);
        }
    }

    private static byte[] frame(int status, byte[] payload) {
        byte[] f = new byte[8 + payload.length];
        f[1] = 0x01;
        for (int i = 0; i < 4; i++) {
            f[2 + i] = (byte) (payload.length >> (24 - 8 * i));
        }
        f[6] = 0x02;
        f[7] = (byte) status;
        System.arraycopy(payload, 0, f, 8, payload.length);
        return f;
    }

    private byte[] status(int residue, int status) {
        byte[] s = new byte[13];
        System.arraycopy("USBS".getBytes(StandardCharsets.US_ASCII), 0, s, 0, 4);
        System.arraycopy(tag, 0, s, 4, 4);
        for (int i = 0; i < 4; i++) {
            s[8 + i] = (byte) (residue >> (8 * i));
        }
        s[12] = (byte) status;
        return s;
    }
}
