/*
 * Stand-in for a fingerprint reader that speaks the Two protocol (TwoSerialComm over a serial port
 * or Bluetooth: stream(); TwoUsbComm over USB: usb()). It enrolls, verifies and keeps templates
 * itself. Frames: FF, id, 4 zero bytes, code, status, 2-byte length, data, CRC-8 (Dallas/Maxim),
 * FE; bytes >= FD go out as FD, byte - FD. Replies echo the command's frame id. Commands: 00 idle
 * (stops a running enroll or verify; never answered), 1D serial number, 01 baud code,
 * 02 security level, 0C enroll image count, 08 delete (id 0: all), 04 enroll, 17 read template, 05 verify,
 * 06 set template (its id field carries the id in its upper three bytes). Enroll and verify
 * send their progress (status 5/6 start, 10 image taken, 8 press again), the image as a 38 frame
 * (width, height) and 39 frames (row, width, pixels) when asked, and the end status (verify:
 * id and score). Over USB each transfer comes with the 31-byte "USBC" block and is answered by
 * a 13-byte "USBS" status; an IN data phase carries the frames queued so far, up to the asked
 * length. Images come from press() (a finger, one capture each) or are blank (lifted).
 * A template is the 19 x 25 grid of 8 x 8 block means of a 152 x 200 image; the score (0..255)
 * falls by 16 per grey level of mean difference between two grids and passes at
 * 100 + 30 * level.
 */
package com.meldavik.fp.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TwoReader {

    public static final int W = 152, H = 200;
    private static final int CELL = 8, GW = W / CELL, GH = H / CELL;

    private final byte[] sn;
    private final LinkedBlockingQueue<byte[]> touches = new LinkedBlockingQueue<>();
    private final Map<Long, byte[]> templates = new ConcurrentHashMap<>();
    private final ByteArrayOutputStream inFrame = new ByteArrayOutputStream();
    private boolean inside;
    private long nextId = 1;
    private volatile int level = 0, enrollCount = 3, baud = 5;
    private volatile int gen;
    private volatile Thread job;
    private Transport transport;

    private interface Transport {
        /** Sends a frame; gen is the job's (dropped once idle came) or -1 for a reply. */
        void out(byte[] frame, int gen);

        void drop();
    }

    public TwoReader(String sn) {
        this.sn = Arrays.copyOf(sn.getBytes(StandardCharsets.US_ASCII), 20);
    }

    /** Fingers pressed on the sensor, one per capture, in order. */
    public void press(byte[]... images) {
        touches.addAll(Arrays.asList(images));
    }

    public int level() {
        return level;
    }

    public int baud() {
        return baud;
    }

    public int enrollCount() {
        return enrollCount;
    }

    public byte[] template(long id) {
        return templates.get(id);
    }

    /** Keeps the finger in image as if enrolled earlier; returns its id. */
    public synchronized long store(byte[] image) {
        templates.put(nextId, templateOf(image));
        return nextId++;
    }

    /** True while an enroll or verify runs. */
    public boolean busy() {
        Thread t = job;
        return t != null && t.isAlive();
    }

    /** The template the reader computes from one image. */
    public static byte[] templateOf(byte[] img) {
        byte[] t = new byte[512];
        for (int gy = 0; gy < GH; gy++) {
            for (int gx = 0; gx < GW; gx++) {
                int sum = 0;
                for (int y = 0; y < CELL; y++) {
                    for (int x = 0; x < CELL; x++) {
                        sum += img[(gy * CELL + y) * W + gx * CELL + x] & 0xff;
                    }
                }
                t[gy * GW + gx] = (byte) (sum / (CELL * CELL));
            }
        }
        return t;
    }

    static int score(byte[] a, byte[] b) {
        double d = 0;
        for (int i = 0; i < GW * GH; i++) {
            d += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
        }
        return Math.max(0, 255 - (int) (16 * d / (GW * GH)));
    }

    private boolean passes(int score) {
        return score >= 100 + 30 * level;
    }

    // ---- frames from the host

    private void feed(byte[] data) {
        for (byte b : data) {
            if (b == (byte) 0xFF) {
                inside = true;
                inFrame.reset();
            } else if (inside && b == (byte) 0xFE) {
                inside = false;
                byte[] raw = inFrame.toByteArray();
                ByteArrayOutputStream f = new ByteArrayOutputStream();
                for (int i = 0; i < raw.length; i++) {
                    f.write(raw[i] == (byte) 0xFD && i + 1 < raw.length ? 0xFD + raw[++i] : raw[i]);
                }
                frame(f.toByteArray());
            } else if (inside) {
                inFrame.write(b);
            }
        }
    }

    private void frame(byte[] f) {
        int n = f.length;
        if (n < 10 || crc(f, n - 1) != (f[n - 1] & 0xff)
                || ((f[7] & 0xff) << 8 | (f[8] & 0xff)) != n - 10) {
            return;
        }
        command(f[0], f[5] & 0xff, Arrays.copyOfRange(f, 9, n - 1));
    }

    private synchronized void command(byte id, int cmd, final byte[] d) {
        switch (cmd) {
            case 0x00:
                stopJob();
                break;
            case 0x1D:
                reply(id, 0x41, 0, sn);
                break;
            case 0x01:
                if (d[3] < 0 || d[3] > 5) {
                    reply(id, 0x27, 2);
                } else {
                    baud = d[3];
                    reply(id, 0x27, 0);
                }
                break;
            case 0x02:
                if (d[3] < 0 || d[3] > 4) {
                    reply(id, 0x2C, 2);
                } else {
                    level = d[3];
                    reply(id, 0x2C, 0);
                }
                break;
            case 0x0C:
                if (d[3] < 1 || d[3] > 10) {
                    reply(id, 0x40, 2);
                } else {
                    enrollCount = d[3];
                    reply(id, 0x40, 0);
                }
                break;
            case 0x08:
                if (int4(d, 0) == 0) {
                    templates.clear();
                } else {
                    templates.remove(int4(d, 0));
                }
                reply(id, 0x2D, 0);
                break;
            case 0x17: {
                byte[] t = templates.get(int4(d, 0));
                if (t == null) {
                    reply(id, 0x2A, 9);
                } else {
                    byte[] r = new byte[4 + 2 + 514];
                    System.arraycopy(d, 0, r, 0, 4);
                    r[4] = 0x02;
                    r[5] = 0x02;
                    r[6] = 0x01;
                    r[7] = sum(t);
                    System.arraycopy(t, 0, r, 8, 512);
                    reply(id, 0x2A, 0, r);
                }
                break;
            }
            case 0x06:
                if (d.length == 520 && (d[4] & 0xff) << 8 == 0x200 && d[5] == 2 && d[6] == 1
                        && d[7] == sum(Arrays.copyOfRange(d, 8, 520))) {
                    templates.put(int4(d, 0) >>> 8, Arrays.copyOfRange(d, 8, 520));
                    reply(id, 0x29, 0);
                } else {
                    reply(id, 0x29, 2);
                }
                break;
            case 0x04:
                startJob(id, new Job() {
                    @Override
                    public void run(byte id, int g) throws Stop {
                        enroll(id, g, d[4] == (byte) 0xAA);
                    }
                });
                break;
            case 0x05:
                final byte[] t = templates.get(int4(d, 0));
                if (t == null) {
                    reply(id, 0x2E, 9);
                    break;
                }
                startJob(id, new Job() {
                    @Override
                    public void run(byte id, int g) throws Stop {
                        verify(id, g, t, Arrays.copyOf(d, 4), d[4] == (byte) 0xAA);
                    }
                });
                break;
            default:
                break;
        }
    }

    // ---- enroll and verify

    private static class Stop extends Exception {
    }

    private interface Job {
        void run(byte id, int gen) throws Stop;
    }

    private void startJob(final byte id, final Job body) {
        stopJob();
        final int g = gen;
        job = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    body.run(id, g);
                } catch (Stop e) {
                    // idle came
                }
            }
        }, "TwoReader job");
        job.setDaemon(true);
        job.start();
    }

    private synchronized void stopJob() {
        gen++;
        transport.drop();
    }

    private void enroll(byte id, int g, boolean download) throws Stop {
        send(g, id, 0x2F, 5);
        byte[] first = null;
        for (int i = 0; i < enrollCount; i++) {
            byte[] img = capture(g);
            send(g, id, 0x2F, 10);
            if (download) {
                image(g, id, img);
            }
            byte[] t = templateOf(img);
            if (first == null) {
                first = t;
            } else if (!passes(score(first, t))) {
                send(g, id, 0x2F, 1);
                return;
            }
            if (i < enrollCount - 1) {
                send(g, id, 0x2F, 8);
            }
        }
        long fid;
        synchronized (this) {
            fid = nextId++;
            templates.put(fid, first);
        }
        send(g, id, 0x2F, 0, be4(fid));
    }

    private void verify(byte id, int g, byte[] t, byte[] fid, boolean download) throws Stop {
        send(g, id, 0x2E, 6);
        byte[] img = capture(g);
        send(g, id, 0x2E, 10);
        if (download) {
            image(g, id, img);
        }
        int s = score(t, templateOf(img));
        if (passes(s)) {
            byte[] r = Arrays.copyOf(fid, 5);
            r[4] = (byte) s;
            send(g, id, 0x2E, 0, r);
        } else {
            send(g, id, 0x2E, 1);
        }
    }

    private byte[] capture(int g) throws Stop {
        while (true) {
            check(g);
            byte[] img;
            try {
                img = touches.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                throw new Stop();
            }
            if (img != null && present(img)) {
                return img;
            }
        }
    }

    private static boolean present(byte[] img) {
        int dark = 0;
        for (byte p : img) {
            if ((p & 0xff) < 0xC0) {
                dark++;
            }
        }
        return dark > img.length / 10;
    }

    private void image(int g, byte id, byte[] img) throws Stop {
        send(g, id, 0x38, 0, new byte[]{0, (byte) W, 0, (byte) H});
        for (int r = 0; r < H; r++) {
            byte[] row = new byte[4 + W];
            row[0] = (byte) (r >> 8);
            row[1] = (byte) r;
            row[3] = (byte) W;
            System.arraycopy(img, r * W, row, 4, W);
            send(g, id, 0x39, 0, row);
        }
    }

    private synchronized void check(int g) throws Stop {
        if (g != gen) {
            throw new Stop();
        }
    }

    private void send(int g, byte id, int code, int status, byte... data) throws Stop {
        check(g);
        transport.out(build(id, code, status, data), g);
    }

    private void reply(byte id, int code, int status, byte... data) {
        transport.out(build(id, code, status, data), -1);
    }

    // ---- wire helpers

    private static byte[] build(byte id, int code, int status, byte[] data) {
        byte[] f = new byte[10 + data.length];
        f[0] = id;
        f[5] = (byte) code;
        f[6] = (byte) status;
        f[7] = (byte) (data.length >> 8);
        f[8] = (byte) data.length;
        System.arraycopy(data, 0, f, 9, data.length);
        f[f.length - 1] = (byte) crc(f, f.length - 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xFF);
        for (byte b : f) {
            if ((b & 0xff) >= 0xFD) {
                out.write(0xFD);
                out.write((b & 0xff) - 0xFD);
            } else {
                out.write(b);
            }
        }
        out.write(0xFE);
        return out.toByteArray();
    }

    static int crc(byte[] b, int n) {
        int c = 0;
        for (int i = 0; i < n; i++) {
            c ^= b[i] & 0xff;
            for (int j = 0; j < 8; j++) {
                c = (c & 1) != 0 ? (c >>> 1) ^ 0x8C : c >>> 1;
            }
        }
        return c;
    }

    private static byte sum(byte[] t) {
        int s = 0;
        for (byte b : t) {
            s += b & 0xff;
        }
        return (byte) s;
    }

    private static long int4(byte[] d, int o) {
        return (d[o] & 0xffL) << 24 | (d[o + 1] & 0xff) << 16 | (d[o + 2] & 0xff) << 8 | (d[o + 3] & 0xff);
    }

    private static byte[] be4(long v) {
        return new byte[]{(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    // ---- transports

    /** The reader on a serial port or a Bluetooth socket. */
    public StreamReader stream() {
        Stream s = new Stream();
        transport = s;
        return s;
    }

    /** The reader behind a USB device (UsbDevices.device). */
    public UsbReader usb() {
        Usb u = new Usb();
        transport = u;
        return u;
    }

    private class Stream extends StreamReader implements Transport {
        @Override
        protected void onBytes(byte[] data) {
            feed(data);
        }

        @Override
        public synchronized void out(byte[] frame, int g) {
            if (g < 0 || g == gen) {
                send(frame);
            }
        }

        @Override
        public void drop() {
        }
    }

    private class Usb extends UsbReader implements Transport {
        private final ArrayDeque<byte[]> frames = new ArrayDeque<>();
        private byte[] tag = new byte[4];
        private boolean dataOut;

        @Override
        protected void onOut(byte[] data) {
            if (!dataOut && data.length == 31 && data[0] == 'U' && data[1] == 'S' && data[2] == 'B'
                    && data[3] == 'C') {
                tag = Arrays.copyOfRange(data, 4, 8);
                if ((data[12] & 0x80) != 0) {
                    reply(take(Integer.reverseBytes((int) int4(data, 8))));
                    reply(status());
                } else {
                    dataOut = true;
                }
                return;
            }
            dataOut = false;
            feed(data);
            reply(status());
        }

        private byte[] status() {
            byte[] s = new byte[13];
            s[0] = 'U';
            s[1] = 'S';
            s[2] = 'B';
            s[3] = 'S';
            System.arraycopy(tag, 0, s, 4, 4);
            return s;
        }

        private synchronized byte[] take(int len) {
            if (frames.isEmpty() && busy()) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            while (!frames.isEmpty() && out.size() < len) {
                byte[] f = frames.poll();
                int n = Math.min(f.length, len - out.size());
                out.write(f, 0, n);
                if (n < f.length) {
                    frames.addFirst(Arrays.copyOfRange(f, n, f.length));
                }
            }
            return out.toByteArray();
        }

        @Override
        public synchronized void out(byte[] frame, int g) {
            if (g >= 0 && g != gen) {
                return;
            }
            frames.add(frame);
            notifyAll();
        }

        @Override
        public synchronized void drop() {
            frames.clear();
        }
    }
}
