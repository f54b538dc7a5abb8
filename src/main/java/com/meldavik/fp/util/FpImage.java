/*
 * Converts, enhances and resamples 8-bit grayscale fingerprint images held as byte arrays.
 * deepenBMP shows the main path: bmpToRaw unpacks a BMP into top-down raw rows, fprEnhanceWg runs
 * grayThresh and then SmoothSimImage in place, and saveRawAsBmpBuf repacks the result with
 * little-endian headers built by the short/int to byte helpers. getReBrightContrastTbl and
 * changeBrightContrast adjust tone through a 256-entry lookup table, and doFpc2Ga bilinearly
 * resamples into a fixed 256x360 canvas. The WSQ-named methods hand data to TCFP; their
 * one-argument overloads read the static sImageAttr, so setImageAttr must be called first, and
 * each instance keeps only the BMP from its latest saveRawAsBmpBuf call.
 */
package com.meldavik.fp.util;

import cn.meldavik.fingerprint.TCFP;

import java.util.Arrays;

public class FpImage {
    public static final int FPC_WIDE = 152;
    public static final int FPC_HIGH = 200;
    private static final int FPC_DPI = 363;

    /**
     * Fixed-point scale for bilinear interpolation. Each of the two interpolation steps shifts by
     * 10 bits, so the combined result carries 20 fractional bits (BIL_DIV). BIL_HLF, 1<<19, is
     * added before the final shift so the result rounds to nearest instead of truncating.
     */
    private static final int BIL_MUL = 10;
    private static final int BIL_DIV = 20;
    private static final int BIL_HLF = (1 << (BIL_DIV - 1));

    private static final int ADD_WIDE = 208;
    private static final int ADD_HIGH = 275;
    private static final int ADD_DPI = 500;

    public static final int GAI_WIDE = 256;
    public static final int GAI_HIGH = 360;
    public static final int GAI_DPI = 500;
    public static final int GAI_DPIX = 508;

    /**
     * Centering offsets of the resampled block inside the canvas: (256-208)/2 = 24 columns and
     * (360-275)/2 = 42 rows, with the odd height remainder rounded down.
     */
    private static final int ADD_OFS_X = ((GAI_WIDE - ADD_WIDE) / 2);
    private static final int ADD_OFS_Y = ((GAI_HIGH - ADD_HIGH) / 2);

    /**
     * For output row j, doFpc2Ga reads ADD_y[j] as the start offset of the upper source row in the
     * flat source buffer; the lower row starts FPC_WIDE bytes later.
     */
    static final int[] ADD_y = {
            0, 0, FPC_WIDE, 304, 304, 456, 608, 760, 760, 912, 1064, 1064, 1216, 1368, 1520, 1520,
            1672, 1824, 1976, 1976, 2128, 2280, 2280, 2432, 2584, 2736, 2736, 2888, 3040, 3192,
            3192, 3344, 3496, 3496, 3648, 3800, 3952, 3952, 4104, 4256, 4408, 4408, 4560, 4712,
            4712, 4864, 5016, 5168, 5168, 5320, 5472, 5624, 5624, 5776, 5928, 5928, 6080, 6232,
            6384, 6384, 6536, 6688, 6840, 6840, 6992, 7144, 7144, 7296, 7448, 7600, 7600, 7752,
            7904, 7904, 8056, 8208, 8360, 8360, 8512, 8664, 8816, 8816, 8968, 9120, 9120, 9272,
            9424, 9576, 9576, 9728, 9880, 10032, 10032, 10184, 10336, 10336, 10488, 10640, 10792,
            10792, 10944, 11096, 11248, 11248, 11400, 11552, 11552, 11704, 11856, 12008, 12008,
            12160, 12312, 12464, 12464, 12616, 12768, 12768, 12920, 13072, 13224, 13224, 13376,
            13528, 13680, 13680, 13832, 13984, 13984, 14136, 14288, 14440, 14440, 14592, 14744,
            14896, 14896, 15048, 15200, 15200, 15352, 15504, 15656, 15656, 15808, 15960, 15960,
            16112, 16264, 16416, 16416, 16568, 16720, 16872, 16872, 17024, 17176, 17176, 17328,
            17480, 17632, 17632, 17784, 17936, 18088, 18088, 18240, 18392, 18392, 18544, 18696,
            18848, 18848, 19000, 19152, 19304, 19304, 19456, 19608, 19608, 19760, 19912, 20064,
            20064, 20216, 20368, 20520, 20520, 20672, 20824, 20824, 20976, 21128, 21280, 21280,
            21432, 21584, 21736, 21736, 21888, 22040, 22040, 22192, 22344, 22496, 22496, 22648,
            22800, 22952, 22952, 23104, 23256, 23256, 23408, 23560, 23712, 23712, 23864, 24016,
            24016, 24168, 24320, 24472, 24472, 24624, 24776, 24928, 24928, 25080, 25232, 25232,
            25384, 25536, 25688, 25688, 25840, 25992, 26144, 26144, 26296, 26448, 26448, 26600,
            26752, 26904, 26904, 27056, 27208, 27360, 27360, 27512, 27664, 27664, 27816, 27968,
            28120, 28120, 28272, 28424, 28576, 28576, 28728, 28880, 28880, 29032, 29184, 29336,
            29336, 29488, 29640, 29792, 29792, 29944, 30096, 30096};
    /**
     * Interpolation weights in units of 1/1024, shared by both axes: doFpc2Ga uses entry i as the
     * horizontal weight for output column i and entry j as the vertical weight for output row j.
     */
    static final int[] ADD_dd = {
            0, 743, 462, 182, 925, 645, 364, 83, 827, 546, 266, 1009, 729, 448, 167, 911, 630, 350,
            69, 813, 532, 251, 995, 714, 434, 153, 897, 616, 335, 55, 798, 518, 237, 980, 700, 419,
            139, 882, 602, 321, 40, 784, 503, 223, 966, 686, 405, 124, 868, 587, 307, 26, 770, 489,
            208, 952, 671, 391, 110, 854, 573, 292, 12, 755, 475, 194, 937, 657, 376, 96, 839, 559,
            278, 1021, 741, 460, 180, 923, 643, 362, 81, 825, 544, 264, 1007, 727, 446, 165, 909,
            628, 348, 67, 811, 530, 249, 993, 712, 432, 151, 894, 614, 333, 53, 796, 516, 235, 978,
            698, 417, 137, 880, 600, 319, 38, 782, 501, 221, 964, 684, 403, 122, 866, 585, 305, 24,
            768, 487, 206, 950, 669, 389, 108, 851, 571, 290, 10, 753, 473, 192, 935, 655, 374, 94,
            837, 557, 276, 1019, 739, 458, 178, 921, 641, 360, 79, 823, 542, 262, 1005, 724, 444,
            163, 907, 626, 346, 65, 808, 528, 247, 991, 710, 430, 149, 892, 612, 331, 51, 794, 514,
            233, 976, 696, 415, 135, 878, 598, 317, 36, 780, 499, 219, 962, 681, 401, 120, 864, 583,
            303, 22, 765, 485, 204, 948, 667, 387, 106, 849, 569, 288, 8, 751, 471, 190, 933, 653,
            372, 92, 835, 555, 274, 1017, 737, 456, 176, 919, 638, 358, 77, 821, 540, 260, 1003,
            722, 442, 161, 905, 624, 344, 63, 806, 526, 245, 989, 708, 428, 147, 890, 610, 329, 49,
            792, 512, 231, 974, 694, 413, 133, 876, 595, 315, 34, 778, 497, 217, 960, 679, 399, 118,
            862, 581, 301, 20, 763, 483, 202, 946};
    /**
     * Source column of the left interpolation neighbour for each output column; the right
     * neighbour is the next byte in the same row.
     */
    static final int[] ADD_x = {
            0, 0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 7, 8, 9, 10, 10, 11, 12, 13, 13, 14, 15, 15, 16, 17,
            18, 18, 19, 20, 21, 21, 22, 23, 23, 24, 25, 26, 26, 27, 28, 29, 29, 30, 31, 31, 32, 33,
            34, 34, 35, 36, 37, 37, 38, 39, 39, 40, 41, 42, 42, 43, 44, 45, 45, 46, 47, 47, 48, 49,
            50, 50, 51, 52, 52, 53, 54, 55, 55, 56, 57, 58, 58, 59, 60, 60, 61, 62, 63, 63, 64, 65,
            66, 66, 67, 68, 68, 69, 70, 71, 71, 72, 73, 74, 74, 75, 76, 76, 77, 78, 79, 79, 80, 81,
            82, 82, 83, 84, 84, 85, 86, 87, 87, 88, 89, 90, 90, 91, 92, 92, 93, 94, 95, 95, 96, 97,
            98, 98, 99, 100, 100, 101, 102, 103, 103, 104, 105, 105, 106, 107, 108, 108, 109, 110,
            111, 111, 112, 113, 113, 114, 115, 116, 116, 117, 118, 119, 119, 120, 121, 121, 122,
            123, 124, 124, 125, 126, 127, 127, 128, 129, 129, 130, 131, 132, 132, 133, 134, 135,
            135, 136, 137, 137, 138, 139, 140, 140, 141, 142, 143, 143, 144, 145, 145, 146, 147,
            148, 148, 149, 150};
    static final int DFT_BRCT = 128;
    private final static String TAG = FpImage.class.getSimpleName();
    public static int sImgWidth;
    public static int sImgHeight;
    /**
     * Image attributes passed to TCFP by the one-argument raw2WSQ and wsq2RAW. The field stays
     * null until setImageAttr is called, and until then those overloads return null.
     */
    private static int[] sImageAttr;
    /**
     * Complete BMP file bytes produced by the most recent saveRawAsBmpBuf call on this instance.
     */
    public byte[] mBmpImgBuf;
    /**
     * saveRawAsBmpBuf sets this to the BMP file size; before any such call it holds 1.
     */
    public long mOpBmpImgLen = 1; /* bitmap 格式图像长度 */

    /**
     * Stores the caller's array reference, not a copy, so later changes to that array affect
     * subsequent conversions.
     */
    public static void setImageAttr(int[] imageAttr) {
        sImageAttr = imageAttr;
    }

    /**
     * 短数据转 byte[2] 数组
     *
     * @param res
     * @return byte[2]
     */
    public static byte[] short2byte(short res) {
        // Little-endian order, low byte first, which is the order the BMP header fields need.
        byte[] targets = new byte[2];
        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
        return targets;
    }

    /**
     * 数据转 byte[4] 数组
     *
     * @param res
     * @return byte[4]
     */
    public static byte[] int2byte(int res) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res >> 8) & 0xff);// 次低位
        targets[2] = (byte) ((res >> 16) & 0xff);// 次高位
        // The cast keeps only the low 8 bits, so this yields the top byte for negative values too.
        targets[3] = (byte) (res >>> 24);// 最高位,无符号右移。
        return targets;
    }

    /**
     * 长整型转 byte[8] 数组
     *
     * @param res
     * @return byte[8]
     */
    public static byte[] long2byte(long res) {
        // Eight bytes in little-endian order, low byte first.
        byte[] targets = new byte[8];
        targets[0] = (byte) (res & 0xff);
        targets[1] = (byte) ((res >> 8) & 0xff);
        targets[2] = (byte) ((res >> 16) & 0xff);
        targets[3] = (byte) ((res >> 24) & 0xff);
        targets[4] = (byte) ((res >> 32) & 0xff);
        targets[5] = (byte) ((res >> 40) & 0xff);
        targets[6] = (byte) ((res >> 48) & 0xff);
        targets[7] = (byte) (res >>> 56);
        return targets;
    }

    /**
     * Inverse of int2byte: reads bytes[0..3] as a little-endian int. Each byte is masked to 0..255
     * before shifting so negative bytes don't sign-extend; e.g. {0x98,0,0,0} gives 152. At least
     * four bytes are needed, and any extra bytes are ignored.
     */
    public static int byteArrayToInt(byte[] bytes) {
        int value = 0;
        // 由高位到低位
        for (int i = 3; i >= 0; i--) {
            int shift = i * 8;
            value += (bytes[i] & 0xFF) << shift;// 往高位游
        }
        return value;
    }

    /**
     * Applies one of three 3x3 weighted-average kernels in place, chosen by operatorNum; any other
     * value leaves the image unchanged. Sums are read from a snapshot copy, so already-smoothed
     * pixels never feed their neighbours, and the one-pixel border is never written. hPic must
     * hold at least nWd*nHi bytes.
     */
    static void SmoothSimImage(byte[] hPic, int nWd, int nHi, int operatorNum) {
        int i, j;
        int nSz = nWd * nHi;
        byte[] hTmp = new byte[nSz];

        System.arraycopy(hPic, 0, hTmp, 0, nSz);
        // Both indexes start at row 1, column 1, the first interior pixel.
        int srcIndex = (nWd + 1);
        int dstIndex = (nWd + 1);
        switch (operatorNum) {
            case 1:
                for (j = 1; j < nHi - 1; j++) {
                    for (i = 1; i < nWd - 1; i++) {
                        // Weights 1-2-1 / 2-4-2 / 1-2-1 total 16, so a uniform area of 100 sums to
                        // 1600 and stays 100.
                        int nSum = (hTmp[srcIndex - nWd - 1] & 0xff)
                                + 2 * (hTmp[srcIndex - nWd] & 0xff)
                                + (hTmp[srcIndex - nWd + 1] & 0xff);

                        nSum += 2 * (hTmp[srcIndex - 1] & 0xff)
                                + 4 * (hTmp[srcIndex] & 0xff)
                                + 2 * (hTmp[srcIndex + 1] & 0xff);

                        nSum += (hTmp[srcIndex + nWd - 1] & 0xff)
                                + 2 * (hTmp[srcIndex + nWd] & 0xff)
                                + (hTmp[srcIndex + nWd + 1] & 0xff);
                        hPic[dstIndex] = (byte) (nSum / 16 & 0xff);
                        srcIndex++;
                        dstIndex++;
                    }
                    // Skips the last column of this row and the first column of the next, landing
                    // on the next interior pixel.
                    srcIndex += 2;
                    dstIndex += 2;
                }
                break;
            case 2:
                for (j = 1; j < nHi - 1; j++) {
                    for (i = 1; i < nWd - 1; i++) {
                        // Weights 1-4-1 / 4-12-4 / 1-4-1 total 32, which gives the centre a larger
                        // share than case 1 does.
                        int nSum = (hTmp[srcIndex - nWd - 1] & 0xff)
                                + 4 * (hTmp[srcIndex - nWd] & 0xff)
                                + (hTmp[srcIndex - nWd + 1] & 0xff);

                        nSum += 4 * (hTmp[srcIndex - 1] & 0xff)
                                + 12 * (hTmp[srcIndex] & 0xff)
                                + 4 * (hTmp[srcIndex + 1] & 0xff);

                        nSum += (hTmp[srcIndex + nWd - 1] & 0xff)
                                + 4 * (hTmp[srcIndex + nWd] & 0xff)
                                + (hTmp[srcIndex + nWd + 1] & 0xff);
                        hPic[dstIndex] = (byte) (nSum / 32 & 0xff);
                        srcIndex++;
                        dstIndex++;
                    }
                    srcIndex += 2;
                    dstIndex += 2;
                }
                break;
            case 3:
                int dx = 100;
                for (j = 1; j < nHi - 1; j++) {
                    for (i = 1; i < nWd - 1; i++) {
                        // 3x3 kernel weights sum to 128, normalized by >> 7
                        int nSum = ((hTmp[srcIndex - nWd - 1]&0xff));
                        nSum += 8 * (hTmp[srcIndex - nWd] & 0xff) + (hTmp[srcIndex - nWd + 1] & 0xff);
                        nSum += 8 * (hTmp[srcIndex - 1] & 0xff) + 92 * (hTmp[srcIndex] & 0xff) + 8 * (hTmp[srcIndex + 1] & 0xff);
                        nSum += (hTmp[srcIndex + nWd - 1] & 0xff) + 8 * (hTmp[srcIndex + nWd] & 0xff) + (hTmp[srcIndex + nWd + 1] & 0xff);
                        // The largest possible sum is 255*128 = 32640, which shifts to 255, so the
                        // byte cast never wraps.
                        hPic[dstIndex] = (byte) (nSum >> 7);
                        srcIndex++;
                        dstIndex++;
                    }
                    srcIndex += 2;
                    dstIndex += 2;
                }
                break;
        }
    }

    /**
     * Contrast stretch with a cut-off, applied in place. For an unsigned pixel u, data =
     * 2*(255-u): pixels above 130 map to 2u-255 and all others become 0. For example, u=200 gives
     * data 110 and output 145, while u=130 gives data 250 and output 0.
     */
    static void grayThresh(byte[] imageBuf, int nWidth, int nHeight, int operatorNum) {
        int i;
        int nSz = nWidth * nHeight;
        byte[] hTmp = new byte[nSz];

        System.arraycopy(imageBuf, 0, hTmp, 0, nSz);
        int srcIndex = 0;
        int dstIndex = 0;
        for (i = 0; i < nSz; i++) {
            int tmpSrc = hTmp[srcIndex];
            // Subtracting the signed byte and masking with 0xff matches 255 minus the unsigned
            // value, because the two differ by exactly 256.
            int data = ((255-tmpSrc) & 0xff) * 2;
            if (data < 250 && data >= 0) {
                imageBuf[dstIndex] = (byte) ((255 - data) & 0xff);
            } else
                imageBuf[dstIndex] = (byte) 0;
            srcIndex++;dstIndex++;
        }
    }

    /**
     * Enhances a raw grayscale image in place by thresholding first and then smoothing with the
     * 128-weight kernel, so the smoothing works on the stretched values. Returns 1 when it runs
     * and -1 for a null image; the dimensions are not checked here.
     */
    static public int fprEnhanceWg(byte[] pImage, int nWd, int nHi) {
        int minv, maxv, aveVal, grayVal, r;
        minv = 0;
        maxv= 255;
        aveVal = 0;
        grayVal = 0;
        r = 150/25;
        if (pImage != null)  //属性有效性的判断
        {
            grayThresh(pImage, nWd, nHi, 255);
            SmoothSimImage(pImage, nWd, nHi, 3);
            return (1);
        }
        return (-1);
    }
    /**
     * Reads width and height from the little-endian header fields at offsets 18 and 22 and checks
     * the buffer holds the header plus width*height pixels. It then unpacks to top-down raw,
     * enhances, and rebuilds an 8-bit BMP at 500 dpi, returning null for null or short input.
     * Because saveRawAsBmpBuf rounds dimensions down to multiples of 4, the output can be smaller
     * than the input.
     */
    public static byte[] deepenBMP(byte[] imageBuf) {
        if (imageBuf == null)
            return null;
        if (imageBuf.length < 1078)
            return null;
        byte[] widthB = new byte[4];
        byte[] heightB = new byte[4];
        byte[] dpiB = new byte[4];
        System.arraycopy(imageBuf, 18, widthB, 0, widthB.length);
        System.arraycopy(imageBuf, 22, heightB, 0, heightB.length);
        int width = byteArrayToInt(widthB);
        int height = byteArrayToInt(heightB);
        // 1078 = 14-byte file header + 40-byte info header + 256*4-byte palette; pixel rows are
        // taken as exactly width bytes with no padding.
        int size = width * height + 1078;
        Logs.i(TAG, "bmp width = " + width + ", height = " + height);
        if (imageBuf.length < size) {
            return null;
        }

        byte[] tempRaw = new byte[width * height];
        bmpToRaw(imageBuf, width, height, tempRaw);
        FpImage.fprEnhanceWg(tempRaw, width, height);
        FpImage fpImage = new FpImage();
        fpImage.saveRawAsBmpBuf(tempRaw, width, height, 500);
        return fpImage.getBmpImgBuf();
    }
    public byte[] getBmpImgBuf() {
        return mBmpImgBuf;
    }

    public void setBmpImgBuf(byte[] bmpImgBuf) {
        mBmpImgBuf = bmpImgBuf;
    }

    public long getOpBmpImgLen() {
        return mOpBmpImgLen;
    }

    public void setOpBmpImgLen(long opBmpImgLen) {
        mOpBmpImgLen = opBmpImgLen;
    }

    /**
     * Builds an 8-bit grayscale BMP from a top-down raw image, stores it in mBmpImgBuf and
     * mOpBmpImgLen, and always returns 0. pRawImgBuf must hold at least iWidth*iHeight bytes.
     */
    public int saveRawAsBmpBuf(byte[] pRawImgBuf,
                                      int iWidth, int iHeight, int dpi) {
        int dwWide, dwHigh;
        Logs.v("SaveRawAsBmp--\n");

        // Sized from the raw length, which is at least bfSize; only the first bfSize bytes are
        // copied out at the end.
        byte[] pBmpImgBuf = new byte[14 + 40 + 1024 + pRawImgBuf.length];

        BITMAPFILEHEADER fileHdr = new BITMAPFILEHEADER();
        BITMAPINFOHEADER infoHdr = new BITMAPINFOHEADER();

        // Cropping to multiples of 4 makes each 8-bit row a multiple of 4 bytes, so rows need no
        // padding; e.g. 258x202 becomes 256x200.
        dwWide = iWidth - iWidth % 4;
        dwHigh = iHeight - iHeight % 4;
        int dwSize = dwWide * dwHigh;
        Logs.i(TAG, "dwWide:" + dwWide + " dwHigh:" + dwHigh + " dwSize:" + dwSize);
        fileHdr.bfType = 19778; // 'B'+('M'<<8);
        fileHdr.bfOffBits = 1078; // 14+40+4*256;
        fileHdr.bfSize = fileHdr.bfOffBits + dwSize;
        fileHdr.bfReserved2 = 0;
        fileHdr.bfReserved1 = 0;

        infoHdr.biSize = 40;
        infoHdr.biWidth = dwWide;
        infoHdr.biHeight = dwHigh;
        infoHdr.biPlanes = 1;
        infoHdr.biBitCount = 8;
        infoHdr.biCompression = 0; // BI_RGB;
        infoHdr.biSizeImage = dwSize;
        infoHdr.biClrUsed = 0;
        infoHdr.biClrImportant = 0;

		/* 1inch = 25.4mm */
        infoHdr.biXPelsPerMeter = (long) ((dpi * 1000) / 25.4);
        infoHdr.biYPelsPerMeter = (long) ((dpi * 1000) / 25.4);

        System.arraycopy(short2byte(fileHdr.bfType), 0, pBmpImgBuf, 0, 2);
        System.arraycopy(int2byte(fileHdr.bfSize), 0, pBmpImgBuf, 2, 4);
        System.arraycopy(short2byte(fileHdr.bfReserved1), 0, pBmpImgBuf, 6, 2);
        System.arraycopy(short2byte(fileHdr.bfReserved2), 0, pBmpImgBuf, 8, 2);
        System.arraycopy(int2byte(fileHdr.bfOffBits), 0, pBmpImgBuf, 10, 4);

        System.arraycopy(int2byte(infoHdr.biSize), 0, pBmpImgBuf, 14, 4);
        System.arraycopy(int2byte(infoHdr.biWidth), 0, pBmpImgBuf, 18, 4);
        System.arraycopy(int2byte(infoHdr.biHeight), 0, pBmpImgBuf, 22, 4);
        System.arraycopy(short2byte(infoHdr.biPlanes), 0, pBmpImgBuf, 26, 2);
        System.arraycopy(short2byte(infoHdr.biBitCount), 0, pBmpImgBuf, 28, 2);
        System.arraycopy(int2byte(infoHdr.biCompression), 0, pBmpImgBuf, 30, 4);
        System.arraycopy(int2byte(infoHdr.biSizeImage), 0, pBmpImgBuf, 34, 4);
        Logs.v("SaveRawAsBmp--1.1\n");
        System.arraycopy(int2byte((int) infoHdr.biXPelsPerMeter), 0, pBmpImgBuf, 38, 4);
        System.arraycopy(int2byte((int) infoHdr.biYPelsPerMeter), 0, pBmpImgBuf, 42, 4);
        System.arraycopy(int2byte(infoHdr.biClrUsed), 0, pBmpImgBuf, 46, 4);
        System.arraycopy(int2byte(infoHdr.biClrImportant), 0, pBmpImgBuf, 50, 4);
        Logs.v("SaveRawAsBmp--2\n");
        int i, j;
        // Grayscale palette: entry i has blue, green and red all equal to i and the reserved byte
        // 0, so each pixel value reads as its own intensity.
        for (i = 0; i < 256; i++) {
            pBmpImgBuf[54 + i * 4] = (byte) i;
            pBmpImgBuf[54 + i * 4 + 1] = (byte) i;
            pBmpImgBuf[54 + i * 4 + 2] = (byte) i;
            pBmpImgBuf[54 + i * 4 + 3] = (byte) 0;
        }
        // BMP rows are stored bottom-up
        for (j = 0; j < dwHigh; j++) {
            // BMP row j takes raw row iHeight-1-j, and only its left dwWide bytes. When the height
            // was cropped, the top raw rows are the ones dropped; e.g. for iHeight 202, rows 0 and
            // 1 are dropped.
            System.arraycopy(pRawImgBuf, iWidth
                    * iHeight - iWidth * (j + 1), pBmpImgBuf, 1078 + dwWide * j, dwWide);
        }
        // bfSize already counts the 1078 header bytes plus dwWide*dwHigh pixels, so this trims the
        // working buffer to the exact file length.
        mOpBmpImgLen = fileHdr.bfSize;
        Logs.v("opBmpImgLen = " + mOpBmpImgLen);
        mBmpImgBuf = new byte[(int) mOpBmpImgLen];
        System.arraycopy(pBmpImgBuf, 0, mBmpImgBuf, 0, (int) mOpBmpImgLen);
        return 0;

    }

    /**
     * Uses the shared sImageAttr, so it returns null until setImageAttr has supplied it.
     */
    public static byte[] raw2WSQ(byte[] rawData) {
        return raw2WSQ(rawData, sImageAttr);
    }

    /**
     * Has the same dependency on setImageAttr as the one-argument raw2WSQ.
     */
    public static byte[] wsq2RAW(byte[] wsqData) {
        return wsq2RAW(wsqData, sImageAttr);
    }


    /**
     * Copies the pixel block after the 1078-byte header and reverses the row order, turning
     * bottom-up BMP rows into top-down raw rows; for height 3, BMP row 0 becomes raw row 2. Rows
     * are taken as exactly width bytes with no padding. Returns -3 for a null or too-small buffer,
     * else 0.
     */
    public static int bmpToRaw(byte[] bmpImgBuf, int width, int height,
                               byte[] rawImgBuf) {
        if (bmpImgBuf == null)
            return -3;
        if (bmpImgBuf.length < 1078 + width * height)
            return -3;
        if (rawImgBuf == null || rawImgBuf.length < width * height)
            return -3;
        byte[] rawTemp = new byte[width * height];
        System.arraycopy(bmpImgBuf, 1078, rawTemp, 0, rawTemp.length);
        int i;
        for (i = 0; i < height; i++) {
            System.arraycopy(rawTemp, i * width, rawImgBuf, width * (height - i - 1), width);
        }
        return 0;
    }


    /**
     * Compresses through TCFP into a fixed 20480-byte buffer. A negative return code is logged and
     * yields null; otherwise the whole buffer is returned, not a slice of any particular length.
     */
    public static byte[] raw2WSQ(byte[] rawData, int[] imageAttr) {
        if (rawData == null)
            return null;
        if (imageAttr == null)
            return null;
        byte[] temp = new byte[20480];
        byte[] error = new byte[256];
        int code = TCFP.getInstance().TCFP_Compress(rawData, rawData.length, imageAttr, temp,
                (byte) 1, 5, error);
        if (code < 0) {
            Logs.e("FpImage", "wsqSize error:" + code);
            return null;
        }
        return temp;
    }

    /**
     * Decompresses through TCFP into a fixed 92160-byte buffer, which equals GAI_WIDE*GAI_HIGH. A
     * negative return code is logged and yields null; otherwise the full buffer is returned.
     */
    public static byte[] wsq2RAW(byte[] wsqData, int[] imageAttr) {
        if (wsqData == null)
            return null;
        if (imageAttr == null)
            return null;
        byte[] temp = new byte[92160];
        byte[] error = new byte[256];
        int code = TCFP.getInstance().TCFP_Decompress(wsqData, wsqData.length, temp, imageAttr,
                error);
        if (code < 0) {
            Logs.e("FpImage", "rawSize error:" + code);
            return null;
        }
        return temp;
    }

    /**
     * Builds the lookup table used by changeBrightContrast. With c=(iContrast-128)/128, the slope
     * s is the tangent of 45+44c degrees, so iContrast 0 gives 1 degree and 128 gives 45.
     * Brightness t shifts the line, and 128/128 gives slope 1 and offset 0, which is an identity
     * table.
     */
    public static byte[] getReBrightContrastTbl(int iBright, int iContrast) {
        int i, k;
        double s, t;
        byte[] byTbl = new byte[256];
        s = (iContrast - 128) * 1.0 / 128.0;
        s = Math.tan((45 + 44 * s) / 180 * 3.1415926);
        t = (iBright - 128) * 1.0 / 128.0;
        for (i = 0; i < 256; i++) {
            // Line of slope s through the point (128*(1-t), 128*(1+t)), clamped to 0..255. For
            // example, iContrast 192 and iBright 128 give s of about 2.356, so 160 maps to 203
            // while 128 stays 128.
            k = (int) ((i - 128.0 * (1 - t)) * s + 128.0 * (1 + t));
            byTbl[i] = (byte) (k < 0 ? 0 : (k > 255 ? 255 : k));
        }
        return byTbl;
    }

    /**
     * Remaps every pixel in place through the table. Masking with 255 turns the signed byte into
     * an index from 0 to 255, so the table needs 256 entries.
     */
    public static void changeBrightContrast(byte[] pFpr, byte[] byTbl) {
        int i;
        for (i = 0; i < pFpr.length; i++) {
            pFpr[i] = byTbl[pFpr[i] & 255];
        }
    }


    /**
     * Resamples the source into a 208x275 block centred in the destination canvas, using
     * fixed-point bilinear interpolation driven by the ADD_ tables; everything outside the block
     * stays 0xff. The destination must hold at least GAI_WIDE*GAI_HIGH bytes, and the source must
     * cover each looked-up position plus one row and one column.
     */
    public static void doFpc2Ga(byte[] hFpc, byte[] hGai) {
        byte[] pSrc = hFpc;
        byte[] pDst = hGai;
        int offset = 0;
        Arrays.fill(pDst, (byte) 0xff);
        // The first output pixel sits at row 42, column 24, so the offset is 256*42+24 = 10776.
        offset = GAI_WIDE * ADD_OFS_Y + ADD_OFS_X;
        int i, j;
        for (j = 0; j < ADD_HIGH; j++) {
            int p, q, r, dx, dy;
            int row, nxt, cur;
            dy = ADD_dd[j];
            cur = 0;
            row = ADD_y[j];
            nxt = row + FPC_WIDE;
            for (i = 0; i < ADD_WIDE; i++) {
                int i0;
                i0 = ADD_x[i];
                dx = ADD_dd[i];
                // bilinear interpolation in fixed point
                r = pSrc[row + i0] & 0xff;
                // Horizontal step: the left value scaled by 1024 plus the weight times the
                // difference. For example, left 100, right 200 and weight 512 give 153600, which
                // is 150 in 10-bit fixed point.
                p = (r << BIL_MUL) + dx * ((pSrc[row + i0 + 1] & 0xff) - r);
                r = pSrc[nxt + i0] & 0xff;
                q = (r << BIL_MUL) + dx * ((pSrc[nxt + i0 + 1] & 0xff) - r);
                // The vertical step between the two row results adds another 10 bits, so r has 20
                // fractional bits. Adding BIL_HLF and shifting by 20 rounds it; e.g. p = q =
                // 150<<10 gives exactly 150.
                r = (p << BIL_MUL) + dy * (q - p);
                pDst[offset + cur] = (byte) ((r + BIL_HLF) >> BIL_DIV);
                cur++;
            }
            // cur restarts at 0 on each row, while offset moves down one canvas row of 256, so
            // every row of the block begins at column 24.
            offset += GAI_WIDE;
        }
    }

    /**
     * Holders for the BMP header fields. saveRawAsBmpBuf writes each field by hand at a fixed
     * offset, so the field order and Java sizes here don't shape the file layout.
     */
    class BITMAPFILEHEADER {
        short bfType;
        int bfSize;
        short bfReserved1;
        short bfReserved2;
        int bfOffBits;
    }

    /**
     * The pixels-per-metre fields are long but are written to the file as 4-byte ints.
     */
    class BITMAPINFOHEADER {
        int biSize;
        int biWidth;
        int biHeight;
        short biPlanes;
        short biBitCount;
        int biCompression;
        int biSizeImage;
        long biXPelsPerMeter;
        long biYPelsPerMeter;
        int biClrUsed;
        int biClrImportant;
    }

    class RGBQUAD {
        byte rgbBlue;
        byte rgbGreen;
        byte rgbRed;
        byte rgbReserved;
    }

}
