/*
 * Stand-in for fingers on a reader: the 8-bit grey images that tests and the example place on the
 * reader stand-ins. A print has ridges whose darkness and direction vary by region, from a seed;
 * a touch is the same print with light noise; a lifted finger leaves a blank (white) frame.
 */
package com.meldavik.fp.stub;

import java.util.Arrays;
import java.util.Random;

public class Fingers {

    private static final int CELLS = 6;

    /** The print of finger seed, w x h pixels. */
    public static byte[] print(long seed, int w, int h) {
        Random random = new Random(seed);
        double[] dark = new double[(CELLS + 1) * (CELLS + 1)];
        double[] angle = new double[dark.length];
        for (int i = 0; i < dark.length; i++) {
            dark[i] = 0.3 + 0.7 * random.nextDouble();
            angle[i] = Math.PI * random.nextDouble();
        }
        byte[] img = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                double cx = (double) x * CELLS / w;
                double cy = (double) y * CELLS / h;
                int i = (int) cy * (CELLS + 1) + (int) cx;
                double fx = cx - (int) cx;
                double fy = cy - (int) cy;
                double d = lerp(lerp(dark[i], dark[i + 1], fx), lerp(dark[i + CELLS + 1], dark[i + CELLS + 2], fx), fy);
                double a = angle[i];
                double ridge = 0.5 + 0.5 * Math.sin(2 * Math.PI * (x * Math.cos(a) + y * Math.sin(a)) / 7.0);
                img[y * w + x] = (byte) (255 - (int) (235 * d * ridge));
            }
        }
        return img;
    }

    /** The same print touched again: each pixel moved by up to +-amount, from seed. */
    public static byte[] touch(byte[] print, long seed, int amount) {
        Random random = new Random(seed);
        byte[] img = new byte[print.length];
        for (int i = 0; i < print.length; i++) {
            int v = (print[i] & 0xff) + random.nextInt(2 * amount + 1) - amount;
            img[i] = (byte) Math.max(0, Math.min(255, v));
        }
        return img;
    }

    /** The frame of a reader with no finger on it. */
    public static byte[] blank(int w, int h) {
        byte[] img = new byte[w * h];
        Arrays.fill(img, (byte) 0xff);
        return img;
    }

    private static double lerp(double a, double b, double f) {
        return a + (b - a) * f;
    }
}
