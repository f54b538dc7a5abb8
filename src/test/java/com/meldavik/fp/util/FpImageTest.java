package com.meldavik.fp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.meldavik.fp.stub.Fingers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpImageTest {

    private static ByteBuffer header(byte[] bmp) {
        return ByteBuffer.wrap(bmp).order(ByteOrder.LITTLE_ENDIAN);
    }

    @Test
    public void rawToGreyBmpAndBack() {
        byte[] raw = Fingers.print(1, 150, 202);
        FpImage image = new FpImage();
        assertEquals(0, image.saveRawAsBmpBuf(raw, 150, 202, 500));
        byte[] bmp = image.getBmpImgBuf();
        // 150 x 202 is kept as 148 x 200.
        assertEquals(1078 + 148 * 200, image.getOpBmpImgLen());
        assertEquals(bmp.length, image.getOpBmpImgLen());
        ByteBuffer h = header(bmp);
        assertEquals("BM", new String(bmp, 0, 2));
        assertEquals(bmp.length, h.getInt(2));
        assertEquals(1078, h.getInt(10));
        assertEquals(148, h.getInt(18));
        assertEquals(200, h.getInt(22));
        assertEquals(8, h.getShort(28));
        assertEquals(19685, h.getInt(38));
        assertEquals(0x00C8C8C8, h.getInt(54 + 200 * 4));

        byte[] back = new byte[148 * 200];
        assertEquals(0, FpImage.bmpToRaw(bmp, 148, 200, back));
        // The two top rows and the two rightmost columns are dropped.
        for (int y = 0; y < 200; y++) {
            assertArrayEquals(Arrays.copyOfRange(raw, (y + 2) * 150, (y + 2) * 150 + 148),
                    Arrays.copyOfRange(back, y * 148, y * 148 + 148));
        }
        // Raw pixels without the header are not such a BMP.
        assertEquals(-3, FpImage.bmpToRaw(Arrays.copyOf(raw, 148 * 200), 148, 200, back));
    }

    @Test
    public void deepenBmpCutsRidgesToBlackAndSmooths() {
        byte[] raw = new byte[64 * 64];
        Arrays.fill(raw, 0, 32 * 64, (byte) 200);
        Arrays.fill(raw, 32 * 64, raw.length, (byte) 100);
        FpImage image = new FpImage();
        image.saveRawAsBmpBuf(raw, 64, 64, 363);

        byte[] deep = FpImage.deepenBMP(image.getBmpImgBuf());
        assertEquals(1078 + 64 * 64, deep.length);
        assertEquals(19685, header(deep).getInt(38));
        byte[] out = new byte[64 * 64];
        FpImage.bmpToRaw(deep, 64, 64, out);
        // Light grey v becomes 2v - 255, grey of 130 or less becomes 0.
        assertEquals(145, out[10 * 64 + 10] & 0xff);
        assertEquals(0, out[50 * 64 + 10] & 0xff);
        // Next to the black rows, the kernel's lower 10/128 falls on 0.
        assertEquals(145 * 118 >> 7, out[31 * 64 + 10] & 0xff);
        assertNull(FpImage.deepenBMP(new byte[100]));
    }

    @Test
    public void smoothingOperatorsOneAndTwoOverLightAndDarkPixels() {
        // A light row between two darker ones; only the centre pixel is inside the border.
        byte[] one = {100, 100, 100, (byte) 200, (byte) 200, (byte) 200, 100, 100, 100};
        byte[] two = one.clone();
        FpImage.SmoothSimImage(one, 3, 3, 1);
        FpImage.SmoothSimImage(two, 3, 3, 2);
        assertEquals((4 * 100 + 8 * 200 + 4 * 100) / 16, one[4] & 0xff);
        assertEquals((6 * 100 + 20 * 200 + 6 * 100) / 32, two[4] & 0xff);
    }

    @Test
    public void fpcFrameInto500DpiFrame() {
        // A ramp from 20 to 195 that crosses 127/128 along both axes.
        byte[] fpc = new byte[FpImage.FPC_WIDE * FpImage.FPC_HIGH];
        for (int y = 0; y < FpImage.FPC_HIGH; y++) {
            for (int x = 0; x < FpImage.FPC_WIDE; x++) {
                fpc[y * FpImage.FPC_WIDE + x] = (byte) Math.round(20 + 0.5 * (x + y));
            }
        }
        byte[] ga = new byte[FpImage.GAI_WIDE * FpImage.GAI_HIGH];
        FpImage.doFpc2Ga(fpc, ga);
        for (int y = 0; y < FpImage.GAI_HIGH; y++) {
            for (int x = 0; x < FpImage.GAI_WIDE; x++) {
                int i = x - 24;
                int j = y - 42;
                int v = ga[y * FpImage.GAI_WIDE + x] & 0xff;
                if (i < 0 || i >= 208 || j < 0 || j >= 275) {
                    assertEquals(255, v);
                } else {
                    // Destination pixel (i, j) sits at source (i, j) * 363 / 500; up to half a grey
                    // level each from the ramp's and the result's rounding.
                    assertEquals(x + "," + y, 20 + 0.5 * (i + j) * 363 / 500, v, 1.01);
                }
            }
        }
    }

    @Test
    public void brightnessAndContrastTable() {
        byte[] pixels = {0, 10, 64, (byte) 200};
        FpImage.changeBrightContrast(pixels, FpImage.getReBrightContrastTbl(192, 128));
        assertArrayEquals(new byte[]{(byte) 128, (byte) 138, (byte) 192, (byte) 255}, pixels);

        pixels = new byte[]{0, 100, (byte) 128, (byte) 160};
        FpImage.changeBrightContrast(pixels, FpImage.getReBrightContrastTbl(128, 256));
        assertArrayEquals(new byte[]{0, 0, (byte) 128, (byte) 255}, pixels);
    }
}
