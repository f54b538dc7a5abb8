/*
 * Stand-in for a HID fingerprint reader on USB, as HIDComm speaks to it: the host sends 64-byte
 * packets "21 00 cmd". Command 0 answers one packet with the device info from byte 12, which
 * holds the 28-byte image header at 20 (width, height, DPI at 26, 28, 30, image size at 40, all
 * little-endian); 1 answers a packet and then the image in 16 KB transfers; 3 (hint) answers a
 * packet; 5 answers the serial number from byte 12. The image is the finger the test places, or
 * blank when it is lifted.
 */
package com.meldavik.fp.stub;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class HidReader extends UsbReader {

    public static final int WIDTH = 152;
    public static final int HEIGHT = 200;
    public static final int DPI = 363;

    private static final int PACKET = 64;
    private static final int CHUNK = 16384;

    private final byte[] version = {1, 0, 2, 3};
    private final byte[] date = {20, 24, 5, 17};
    private final String sn;
    private volatile byte[] finger;

    public HidReader(String sn) {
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
        if (data.length < 3 || data[0] != 0x21 || data[1] != 0) {
            return;
        }
        byte[] p = Arrays.copyOf(Arrays.copyOf(data, 3), PACKET);
        switch (data[2]) {
            case 0:
                System.arraycopy(version, 0, p, 12, 4);
                System.arraycopy(date, 0, p, 16, 4);
                System.arraycopy("HDMK".getBytes(StandardCharsets.US_ASCII), 0, p, 20, 4);
                le(p, 24, 3, 2);
                le(p, 26, WIDTH, 2);
                le(p, 28, HEIGHT, 2);
                le(p, 30, DPI, 2);
                le(p, 40, WIDTH * HEIGHT, 4);
                reply(p);
                break;
            case 1:
                byte[] img = finger;
                if (img == null) {
                    img = Fingers.blank(WIDTH, HEIGHT);
                }
                reply(p);
                for (int off = 0; off < img.length; off += CHUNK) {
                    reply(Arrays.copyOfRange(img, off, Math.min(img.length, off + CHUNK)));
                }
                break;
            case 3:
                reply(p);
                break;
            case 5:
                byte[] s = sn.getBytes(StandardCharsets.US_ASCII);
                System.arraycopy(s, 0, p, 12, s.length);
                reply(p);
                break;
            default:
                break;
        }
    }

    private static void le(byte[] p, int at, int value, int n) {
        for (int i = 0; i < n; i++) {
            p[at + i] = (byte) (value >> (8 * i));
        }
    }
}
