/*
 * Checks FpCoder's byte helpers against hand-worked values: hex text, Base64 and a nibble-per-byte
 * X30 coding, integer packing in both byte orders, an XOR checksum, image placement and grey
 * checks, and bitmap transparency. The image test uses the frame helper to paste a 120 x 160 print
 * into a blank 256 x 360 frame and moves it to trip each limit in turn.
 */
package com.meldavik.fp.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldavik.fp.stub.Fingers;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpCoderTest {

    @Test
    public void hexStringsAndBytes() {
        byte[] bytes = {0x0a, (byte) 0xff, 0x00, (byte) 0x80};
        assertEquals("0aff0080", FpCoder.bytesToHexString(bytes));
        // Offset 1 with length 2 picks 0xff and 0x00; uppercase hex decodes to the same bytes.
        assertEquals("ff00", FpCoder.byte2String(bytes, 1, 2));
        assertArrayEquals(bytes, FpCoder.hexStringToBytes("0AFF0080"));
    }

    @Test
    public void base64AndX30RoundTrips() {
        byte[] feature = Fingers.print(2, 32, 16);
        byte[] b64 = FpCoder.EncodeB64(feature, feature.length);
        assertArrayEquals(feature,
                FpCoder.DecodeB64(new String(b64, StandardCharsets.US_ASCII), feature.length));
        // The length argument limits input to the first three bytes, "Man", whose Base64 is TWFu.
        assertEquals("TWFu", new String(FpCoder.EncodeB64("Many".getBytes(), 3), StandardCharsets.US_ASCII));

        byte[] x30 = FpCoder.EncodeX30(feature, 0, feature.length);
        assertArrayEquals(feature, FpCoder.DecodeX30(x30, 0, x30.length));
        // Each nibble becomes 0x30 plus its value, high nibble first: 0xA5 gives 0x30 + 10 and
        // 0x30 + 5.
        assertArrayEquals(new byte[]{0x3A, 0x35}, FpCoder.EncodeX30(new byte[]{(byte) 0xA5}, 0, 1));
    }

    @Test
    public void integersAndBytesInBothOrders() {
        int n = 0x89ABCDEF;
        byte[] big = {(byte) 0x89, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF};
        byte[] little = {(byte) 0xEF, (byte) 0xCD, (byte) 0xAB, (byte) 0x89};
        assertArrayEquals(big, FpCoder.Int2Byte(n));
        assertArrayEquals(big, FpCoder.intTo4ByteBig(n));
        assertArrayEquals(little, FpCoder.intTo4Byte(n));
        assertEquals(n, FpCoder.fourByteToIntBig(big));
        assertEquals(n, FpCoder.fourByteToInt(little));
        // The two-byte forms keep the low 16 bits, 0xCDEF, in the same order as their four-byte
        // counterparts.
        assertArrayEquals(Arrays.copyOfRange(big, 2, 4), FpCoder.intTo2ByteBig(n));
        assertArrayEquals(Arrays.copyOf(little, 2), FpCoder.intTo2Byte(n));
        assertEquals(0xCDEF, FpCoder.twoByteToIntBig(Arrays.copyOfRange(big, 2, 4)));
        assertEquals(0xCDEF, FpCoder.twoByteToInt(Arrays.copyOf(little, 2)));
        // A frame's length field sits in bytes 9 and 10, high byte first.
        byte[] frame = new byte[11];
        frame[9] = (byte) 0xCD;
        frame[10] = (byte) 0xEF;
        assertEquals(0xCDEF, FpCoder.Byte2Int(frame));
    }

    @Test
    public void xorCheckOfARange() {
        byte[] frame = {0x55, 0x01, 0x02, (byte) 0x84, 0x66};
        // 0x01 ^ 0x02 ^ 0x84 = 0x87; the 0x55 and 0x66 at either end stay out of the range.
        assertEquals(0x87, FpCoder.XorChk(frame, 1, 3));
    }

    /** A 256 x 360 frame, white but for print pasted with its top-left corner at (left, top). */
    private static byte[] frame(byte[] print, int left, int top) {
        byte[] frame = Fingers.blank(256, 360);
        for (int y = 0; y < 160; y++) {
            // Rows are 120 bytes in the print and 256 in the frame, so row y lands at (top + y) *
            // 256 + left.
            System.arraycopy(print, y * 120, frame, (top + y) * 256 + left, 120);
        }
        return frame;
    }

    @Test
    public void checkImageAgainstCentreAndGreyLimits() {
        FpConfig.setDx(30);
        FpConfig.setDy(40);
        FpConfig.setDry(200);
        FpConfig.setWet(100);
        byte[] print = Fingers.print(4, 120, 160);
        byte[] dry = new byte[print.length];
        byte[] wet = new byte[print.length];
        for (int i = 0; i < print.length; i++) {
            dry[i] = (byte) (255 - (255 - (print[i] & 0xff)) / 4);
            wet[i] = (byte) ((print[i] & 0xff) / 3);
        }
        // At (68, 100) the print's centre is (128, 180), the frame's centre. Moving it 68 columns
        // left or right, or 100 rows up or down, goes past the 30 and 40 limits and gives -201 to
        // -204 in that order.
        assertEquals(0, FpCoder.CuiMinCheckImage(frame(print, 68, 100), 256, 360, 500));
        assertEquals(-201, FpCoder.CuiMinCheckImage(frame(print, 0, 100), 256, 360, 500));
        assertEquals(-202, FpCoder.CuiMinCheckImage(frame(print, 136, 100), 256, 360, 500));
        assertEquals(-203, FpCoder.CuiMinCheckImage(frame(print, 68, 0), 256, 360, 500));
        assertEquals(-204, FpCoder.CuiMinCheckImage(frame(print, 68, 200), 256, 360, 500));
        // Every pixel of wet is at most 85 and every pixel of dry at least 192, which with the wet
        // and dry limits set above give -205 and -206.
        assertEquals(-205, FpCoder.CuiMinCheckImage(frame(wet, 68, 100), 256, 360, 500));
        assertEquals(-206, FpCoder.CuiMinCheckImage(frame(dry, 68, 100), 256, 360, 500));
    }

    @Test
    public void transparentBitmaps() {
        Bitmap finger = Bitmap.createBitmap(new int[]{0xFF202020, 0xFF101010, 0xFFF0F0F0}, 3, 1,
                Bitmap.Config.ARGB_8888);
        // Print pixels keep the colour with blue taken off the alpha; paper goes transparent.
        Bitmap black = FpCoder.getTransparentBitmap(finger, 0xFF000000);
        // Alpha is 0xFF minus the blue 0x20, giving 0xDF; the red version does the same with 0x10
        // for 0xEF.
        assertEquals(0xDF000000, black.getPixel(0, 0));
        assertEquals(0, Color.alpha(black.getPixel(2, 0)));
        Bitmap red = FpCoder.getRedTransparentBitmap(finger);
        assertEquals(0xEFFF0000, red.getPixel(1, 0));
        assertEquals(0, Color.alpha(red.getPixel(2, 0)));
    }
}
