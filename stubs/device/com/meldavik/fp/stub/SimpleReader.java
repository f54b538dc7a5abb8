/*
 * Stand-in for the USB fingerprint reader (vendor 0x735F, product 0x1303) that SimpleComm drives:
 * 31-byte "USBC" command blocks, then a data phase (IN: one packet of the length the block asks
 * for; OUT: the next transfer), then a 13-byte "USBS" status. It holds its device info, its flash
 * (whose text is the reader's id) and its TLV block (SN tag 0x04, licence tag 0x0B; the SN command
 * answers the SN entry), and serves the finger the test puts on it, or a blank frame once lifted.
 * The boot command's status comes only once the reader has restarted, BOOT_MS later.
 */
package com.meldavik.fp.stub;

import android.hardware.usb.UsbDevice;

import java.util.Arrays;

public class SimpleReader extends UsbReader {

    public static final int VENDOR = 0x735F;
    public static final int PRODUCT = 0x1303;
    public static final int WIDTH = 256;
    public static final int HEIGHT = 360;
    public static final int DPI = 500;
    public static final int BOOT_MS = 1500;

    /** Vendor (4), sensor model (8), image type (6), firmware. */
    private final byte[] info = "MDVKFS1303-1GREY8B1.0.3".getBytes();
    private final byte[] flash = new byte[1024];
    /** TLV entries (tag, 2-byte big-endian length, value), without the block's length header. */
    private byte[] tlv;
    private byte[] finger;
    private int fingerWidth = WIDTH;
    private int fingerHeight = HEIGHT;
    /** Until when the reader restarts after a boot command, sending nothing. */
    private volatile long restartedAt;
    /** The frame whose header was last asked for; its chunks follow. */
    private byte[] frame;
    /** Command whose OUT data phase comes next, or -1. */
    private int dataCmd = -1;
    private byte[] tag = new byte[4];

    /** A reader whose flash holds id, with SN sn and a zero licence (48 bytes) in its TLV. */
    public SimpleReader(String id, String sn) {
        System.arraycopy(id.getBytes(), 0, flash, 0, id.length());
        byte[] s = sn.getBytes();
        tlv = new byte[3 + s.length + 3 + 48];
        tlv[0] = 0x04;
        tlv[2] = (byte) s.length;
        System.arraycopy(s, 0, tlv, 3, s.length);
        tlv[3 + s.length] = 0x0B;
        tlv[5 + s.length] = 48;
    }

    /** Builds the device numbered n with this reader behind it and plugs it in. */
    public UsbDevice plugIn(int n) {
        return UsbDevices.plugIn(UsbDevices.device(n, VENDOR, PRODUCT, this));
    }

    /** Puts a finger (WIDTH x HEIGHT grey image) on the reader. */
    public void put(byte[] image) {
        put(image, WIDTH, HEIGHT);
    }

    /** Puts a finger image of width x height on the reader. */
    public synchronized void put(byte[] image, int width, int height) {
        finger = image;
        fingerWidth = width;
        fingerHeight = height;
    }

    public synchronized void lift() {
        finger = null;
    }

    /** The licence entry of the TLV. */
    public synchronized byte[] licence() {
        return value(0x0B);
    }

    @Override
    protected synchronized void onOut(byte[] data) {
        if (dataCmd >= 0) {
            if (dataCmd == 0x06) {
                System.arraycopy(data, 0, flash, 0, Math.min(data.length, flash.length));
            } else if (dataCmd == 0x0C) {
                tlv = Arrays.copyOfRange(data, 2, 2 + ((data[0] & 0xff) << 8 | data[1] & 0xff));
            }
            dataCmd = -1;
            status();
            return;
        }
        if (data.length != 31 || data[0] != 'U' || data[1] != 'S' || data[2] != 'B' || data[3] != 'C') {
            return;
        }
        tag = Arrays.copyOfRange(data, 4, 8);
        int len = (data[8] & 0xff) | (data[9] & 0xff) << 8 | (data[10] & 0xff) << 16 | (data[11] & 0xff) << 24;
        int cmd = data[16] & 0xff;
        if ((data[12] & 0x80) == 0 && len > 0) {
            dataCmd = cmd;
            return;
        }
        switch (cmd) {
            case 0x00: // device info
                reply(Arrays.copyOf(info, len));
                break;
            case 0x02: // serial number
                reply(Arrays.copyOf(value(0x04), len));
                break;
            case 0x05: // read flash
                reply(Arrays.copyOf(flash, len));
                break;
            case 0x09: // image header: width, height, dpi, size of the frame now on the sensor
                int w = finger != null ? fingerWidth : WIDTH;
                int h = finger != null ? fingerHeight : HEIGHT;
                frame = finger != null ? finger : Fingers.blank(WIDTH, HEIGHT);
                byte[] hdr = new byte[len];
                hdr[6] = (byte) w;
                hdr[7] = (byte) (w >> 8);
                hdr[8] = (byte) h;
                hdr[9] = (byte) (h >> 8);
                hdr[10] = (byte) DPI;
                hdr[11] = (byte) (DPI >> 8);
                for (int i = 0; i < 4; i++) {
                    hdr[20 + i] = (byte) (frame.length >> 8 * i);
                }
                reply(hdr);
                break;
            case 0x04: // image chunk at the big-endian offset in bytes 21..24
                int off = (data[21] & 0xff) << 24 | (data[22] & 0xff) << 16 | (data[23] & 0xff) << 8 | data[24] & 0xff;
                reply(Arrays.copyOfRange(frame, off, off + len));
                break;
            case 0x0B: // read TLV: 2-byte big-endian length, then the entries
                byte[] block = new byte[len];
                block[0] = (byte) (tlv.length >> 8);
                block[1] = (byte) tlv.length;
                System.arraycopy(tlv, 0, block, 2, tlv.length);
                reply(block);
                break;
            case 0x07: // boot: restarts, then the status
                restartedAt = System.currentTimeMillis() + BOOT_MS;
                break;
            default: // 0x08 hint light: status only
                break;
        }
        status();
    }

    @Override
    int in(byte[] buf, int offset, int len, int timeout) {
        long wait = restartedAt - System.currentTimeMillis();
        if (wait > 0) {
            try {
                Thread.sleep(Math.min(wait, timeout));
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (System.currentTimeMillis() < restartedAt) {
                return -1;
            }
        }
        return super.in(buf, offset, len, timeout);
    }

    private void status() {
        byte[] csw = {'U', 'S', 'B', 'S', 0, 0, 0, 0, 0, 0, 0, 0, 0};
        System.arraycopy(tag, 0, csw, 4, 4);
        reply(csw);
    }

    private byte[] value(int want) {
        for (int pos = 0; pos + 3 <= tlv.length; ) {
            int n = (tlv[pos + 1] & 0xff) << 8 | tlv[pos + 2] & 0xff;
            if (tlv[pos] == want) {
                return Arrays.copyOfRange(tlv, pos + 3, pos + 3 + n);
            }
            pos += 3 + n;
        }
        return new byte[0];
    }
}
