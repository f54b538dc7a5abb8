/*
 * Static helpers for packing integers into little- and big-endian bytes and back, XOR checksums, a
 * 0x30-nibble encoding, Base64, hex strings, tinting fingerprint bitmaps and a placement and
 * brightness check on greyscale images. CuiMinCheckImage is the one helper that chains others: it
 * runs SsBaryCentre to find the dark-weighted centre and the window average of an image, then
 * compares them with FpConfig offsets and limits to return an FpConst code. No helper keeps state
 * between calls.
 */
package com.meldavik.fp.util;

import android.graphics.Bitmap;
import android.util.Base64;

public class FpCoder {
    private static final String TAG = FpCoder.class.getSimpleName();

    /**
     * Big-endian, most significant byte first: 0x12345678 gives 12 34 56 78, the same bytes as
     * intTo4ByteBig.
     */
    public static byte[] Int2Byte(int nVal) {
        final byte[] targets = new byte[4];
        targets[3] = (byte) (nVal & 0xff);
        targets[2] = (byte) (nVal >> 8 & 0xff);
        targets[1] = (byte) (nVal >> 16 & 0xff);
        targets[0] = (byte) (nVal >>> 24 & 0xff);

        return targets;
    }

    /**
     * Little-endian: 0x12345678 gives 78 56 34 12.
     */
    public static byte[] intTo4Byte(int n){
        byte[] bytes = new byte[4];
        bytes[3] = (byte) (n >> 24 & 0xFF);
        bytes[2] = (byte) (n >> 16 & 0xFF);
        bytes[1] = (byte) (n >> 8 & 0xFF);
        bytes[0] = (byte) (n >> 0 & 0xFF);
        return bytes;
    }

    /**
     * Little-endian low 16 bits; higher bits are dropped, so 0x10203 gives 03 02.
     */
    public static byte[] intTo2Byte(int n){
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (n >> 0 & 0xFF);
        bytes[1] = (byte) (n >> 8 & 0xFF);
        return bytes;
    }

    /**
     * Big-endian low 16 bits: 0x1234 gives 12 34.
     */
    public static byte[] intTo2ByteBig(int n){
        byte[] bytes = new byte[2];
        bytes[1] = (byte) (n >> 0 & 0xFF);
        bytes[0] = (byte) (n >> 8 & 0xFF);
        return bytes;
    }

    public static byte[] intTo4ByteBig(int n){
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (n >> 24 & 0xFF);
        bytes[1] = (byte) (n >> 16 & 0xFF);
        bytes[2] = (byte) (n >> 8 & 0xFF);
        bytes[3] = (byte) (n >> 0 & 0xFF);
        return bytes;
    }

    /**
     * Reads a 16-bit big-endian value from bytes 9 (high) and 10 (low), so the array needs at
     * least 11 bytes; 0x01 and 0x2C give 300.
     */
    public static int Byte2Int(byte[] res) {
        return (res[10] & 0xFF) | ((res[9] << 8) & 0xFF00);
    }

    /**
     * The masks stop sign extension of negative bytes: {0xFF, 0x00} gives 255, and the result is
     * always 0 to 65535.
     */
    public static int twoByteToInt(byte[] bytes){
        return ((bytes[1] << 8) & 0xff00) + (bytes[0] & 0xff);
    }

    public static int twoByteToIntBig(byte[] bytes){
        return ((bytes[0] << 8) & 0xff00) + (bytes[1] & 0xff);
    }

    /**
     * The masked parts never overlap, so the additions act as OR; byte 3 of 0x80 or more gives a
     * negative int, e.g. {0,0,0,0x80} gives Integer.MIN_VALUE.
     */
    public static int fourByteToInt(byte[] bytes){
        return ((bytes[3] << 24) & 0xff000000) + ((bytes[2] << 16) & 0xff0000) + ((bytes[1] << 8) & 0xff00) + (bytes[0] & 0xff);
    }

    public static int fourByteToIntBig(byte[] bytes){
        return ((bytes[0] << 24) & 0xff000000) + ((bytes[1] << 16) & 0xff0000) + ((bytes[2] << 8) & 0xff00) + (bytes[3] & 0xff);
    }

    /**
     * XORs nDatLen bytes starting at nStartPos into a value from 0 to 255; zero length gives 0,
     * and 0x01, 0x02, 0x04 give 0x07.
     */
    public static int XorChk(byte[] bufData, int nStartPos, int nDatLen) {
        int nChkVal = 0x0000;

        for (int i = 0; i < nDatLen; i++) {
            nChkVal ^= ((bufData[nStartPos + i]) & 0xFF);
        }

        byte[] bChks = new byte[2];
        bChks[0] = (byte) (nChkVal & 0xFF);

        return nChkVal;
    }

    /**
     * Each byte becomes two, high nibble then low, each ORed with 0x30, so 0xA5 becomes 0x3A 0x35
     * and the output is twice nDatLen. The mask after the shift removes the sign bits a negative
     * byte brings in.
     */
    public static byte[] EncodeX30(byte[] bufData, int nStartPos, int nDatLen){
        byte[] bRet = new byte[nDatLen*2];

        for (int i=0; i<nDatLen; i++) {
            bRet[2*i]   = (byte)(0x30|(((bufData[nStartPos+i])>>>4)&0x0F));
            bRet[2*i+1] = (byte)(0x30|((bufData[nStartPos+i])&0x0F));
        }

        return bRet;
    }

    /**
     * Inverse of EncodeX30, using only the low nibble of each input byte: 0x3A 0x35 gives 0xA5.
     * With an odd nDatLen the last byte is ignored.
     */
    public static byte[] DecodeX30(byte[] bufData, int nStartPos, int nDatLen){
        byte[] bRet = new byte[nDatLen/2];

        for (int i=0; i<(nDatLen/2); i++)
            bRet[i] = (byte)((((((bufData[nStartPos+2*i]))&0x0F) << 4)|((bufData[nStartPos+2*i+1])&0x0F)));

        return bRet;
    }

    /**
     * Encodes the first nArrayLen bytes with NO_WRAP, so the output has no line breaks.
     */
    public static byte[] EncodeB64(byte[] bArray, int nArrayLen){
        return Base64.encode(bArray, 0, nArrayLen, Base64.NO_WRAP);
    }

    /**
     * The whole string is decoded with NO_WRAP.
     */
    public static byte[] DecodeB64(String szB64Val, int nArrayLen){
        return Base64.decode(szB64Val, Base64.NO_WRAP);
    }

    public static String byte2String(byte nByte) {
        byte[] bTemp = new byte[1];
        bTemp[0] = nByte;
        return byte2String(bTemp, 0, 1);
    }

    /**
     * Two lowercase hex digits per byte with no separator: {0x0A, (byte)0xFF} gives "0aff". Adding
     * 0x100 turns a negative byte into 128 to 255 first, and an empty range gives "".
     */
    public static String byte2String(byte[] bBuf, int nStartPos, int nDatLen) {
        String szTemp = "";
        for (int i = nStartPos; i < nStartPos + nDatLen; i++) {
            String szOne;
            if (bBuf[i] < 0)
                szOne = Integer.toHexString((0x100 + bBuf[i]));
            else
                szOne = Integer.toHexString(bBuf[i]);
            if (szOne.length() == 1)
                szOne = "0" + szOne;

            szTemp = szTemp + szOne + "";
        }

        return szTemp;
    }

    //bytes转换成16进制字符串
    public static String bytesToHexString(byte[] src) {
        StringBuilder stringBuilder = new StringBuilder("");
        // Unlike byte2String, a null or empty array gives null, not "".
        if (src == null || src.length <= 0) {
            return null;
        }
        for (int i = 0; i < src.length; i++) {
            int v = src[i] & 0xFF;
            String hv = Integer.toHexString(v);
            if (hv.length() < 2) {
                stringBuilder.append(0);
            }
            stringBuilder.append(hv);
        }
        return stringBuilder.toString();
    }

    /**
     * 16进制字符串转换成bytes
     * @param str 16进制模版字符串
     * @return byte
     */
    public static byte[] hexStringToBytes(String str) {
        // Null or blank input gives an empty array. An odd length ignores the last character, and
        // a non-hex pair throws NumberFormatException; "ff" parses to 255 and is stored as -1.
        if(str == null || str.trim().equals("")) {
            return new byte[0];
        }

        byte[] bytes = new byte[str.length() / 2];
        for(int i = 0; i < str.length() / 2; i++) {
            String subStr = str.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }

        return bytes;
    }

    /**
     * 將圖片設置成透明圖片
     * @param bmFinger bitmap
     * @param color 颜色
     * @return bitmap
     */
    public static Bitmap getTransparentBitmap(Bitmap bmFinger,int color) {

        // Works on an ARGB_8888 copy, so the input bitmap is left unchanged.
        Bitmap sourceImg = bmFinger.copy(Bitmap.Config.ARGB_8888, true);

        int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];

        sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());// 获得图片的ARGB值

        int blueThreshold = 0xEE;
        int greenThreshold = 0xEE00;

        for (int i = 0; i < argb.length; i++) {

            // A pixel is kept only if both its blue and green bytes are at most 0xEE; near-white
            // pixels fall to the else branch.
            if ((((argb[i] & 0xff) <= blueThreshold ) && ((argb[i] & 0xff00) <= greenThreshold))) {// 取出要处理区域像素值的范围

                // Shifting left 24 moves the blue byte into the alpha position, which is then
                // subtracted from color. With color 0xFF0000FF and blue 0x20, the result is
                // 0xDF0000FF, so darker pixels stay more opaque.
                argb[i] = color - (argb[i] << 24);

            } else {

                // Alpha becomes 0, so these pixels are fully transparent; only the red byte is
                // carried over.
                argb[i] = 0x00000000 | (argb[i] & 0x00ff0000);

            }

        }

        sourceImg = Bitmap.createBitmap(argb, sourceImg.getWidth(), sourceImg.getHeight(), Bitmap.Config.ARGB_8888);
        return sourceImg;
    }

    public static Bitmap getRedTransparentBitmap(Bitmap bmFinger) {

        Bitmap sourceImg = bmFinger.copy(Bitmap.Config.ARGB_8888, true);

        int[] argb = new int[sourceImg.getWidth() * sourceImg.getHeight()];

        sourceImg.getPixels(argb, 0, sourceImg.getWidth(), 0, 0, sourceImg.getWidth(), sourceImg.getHeight());// 获得图片的ARGB值

        int blueThreshold = 0xEE;
        int greenThreshold = 0xEE00;

        for (int i = 0; i < argb.length; i++) {

            if ((((argb[i] & 0xff) <= blueThreshold ) && ((argb[i] & 0xff00) <= greenThreshold))) {// 取出要处理区域像素值的范围

                // Same as getTransparentBitmap with the color fixed at 0xFFFF0000; blue 0x20 gives
                // 0xDFFF0000.
                argb[i] = 0xFFFF0000 - (argb[i] << 24);

            } else {

                argb[i] = 0x00000000 | (argb[i] & 0x00ff0000);

            }

        }

        sourceImg = Bitmap.createBitmap(argb, sourceImg.getWidth(), sourceImg.getHeight(), Bitmap.Config.ARGB_8888);
        return sourceImg;
    }

    /**
     * 获取图像的中心位置
     * @param hGry 指纹图像
     * @param nWd 图像宽度
     * @param nHi 图像高度
     * @param nDpi 图像分辨率（500）
     * @param pCx 用户保存当前图像中心X坐标（输出）
     * @param pCy 用户保存当前图像中心Y坐标（输出）
     * @param pAve 用户保存当前图像平均灰度（输出）
     */
    public static void SsBaryCentre(byte[] hGry, int nWd, int nHi, int nDpi, int[] pCx, int[] pCy, int[] pAve) {

        // Working copy of the image; hGry itself is only read.
        final byte[] pGry = new byte[hGry.length];
        System.arraycopy(hGry, 0, pGry, 0, hGry.length);

        int i, j, nCx, nCy, nGry, nWnd, nRad;
        double dSum, dGx, dGy;

        dSum = 0.0;
        dGx = 0.0;
        dGy = 0.0;

        // The window radius is 30 pixels at 500 dpi and scales linearly: at 1000 dpi it is 60,
        // giving a 121 by 121 window.
        nRad = 30 * nDpi / 500;
        nWnd = 2 * nRad + 1;

        /* 计算重心*/
        if (pGry == null || nWd < 1 || nHi < 1)
            return;

        int pos = 0;
        for (j = 0; j < nHi; j++) {
            for (i = 0; i < nWd; i++) {
                // Grey is inverted so dark pixels weigh most: 0 weighs 255 and 255 weighs 0.
                // Pixels are read row-major, nWd by nHi.
                nGry = 255 - (pGry[pos++] & 0xFF);
                dSum += nGry;
                dGx += nGry * i;
                dGy += nGry * j;
            }
        }
        // An all-white image has zero total weight, so the geometric centre is used instead.
        if (dSum != 0) {
            nCx = (int) (dGx / dSum);
            nCy = (int) (dGy / dSum);
        } else {
            nCx = nWd / 2;
            nCy = nHi / 2;
        }
        Logs.d(TAG,"nCx: " + nCx);
        Logs.d(TAG,"nCy: " + nCy);

        // The output centre is written before the clamping below, so callers see the true centre.
        if (pCx != null)
            pCx[0] = nCx;
        if (pCy != null)
            pCy[0] = nCy;

        if (pAve == null)
            return;

        // 计算当前重心处的平均灰度
        if (nCx < nRad)
            nCx = nRad;
        // Clamps the centre so the whole window fits: with nWd 256 and nRad 30, x 10 becomes 30
        // and x 240 becomes 225.
        if (nCx >= nWd - nRad)
            nCx = nWd - nRad - 1;
        if (nCy < nRad)
            nCy = nRad;
        if (nCy >= nHi - nRad)
            nCy = nHi - nRad - 1;
        // Moves from the window centre to its top-left corner.
        nCx -= nRad;
        nCy -= nRad;


        // Copies the image from the window's top-left offset to the start of pGry, so the window
        // begins at position 0 while the row stride stays nWd.
        System.arraycopy(hGry, nCy * nWd + nCx, pGry, 0, pGry.length - nCy * nWd - nCx);

        nGry = 0;
        pos = 0;
        for (j = 0; j < nWnd; j++) {
            for (i = 0; i < nWnd; i++) {
                nGry += pGry[pos++] & 0xFF;
            }
            // 跳到窗口下一行的起点
            pos += nWd - nWnd;
        }
        // Integer mean over the window, e.g. 61 by 61 = 3721 pixels at 500 dpi.
        pAve[0] = nGry / (nWnd * nWnd);
    }


    /**
     * Checks run in a fixed order: left, right, up, down, then wet and dry, and the first failure
     * is returned. With nWd 256 and getDx 40, x must lie in 88 to 168. An average grey below
     * getWet gives TCY_TOO_WET, and one above getDry gives TCY_TOO_DRY.
     */
    public static int CuiMinCheckImage(byte[] hGry, int nWd, int nHi, int nDpi) {
        int nCx[] = {0};
        int nCy[] = {0};
        int nAve[] = {0};

        SsBaryCentre(hGry, nWd, nHi, nDpi, nCx, nCy, nAve);
        Logs.i(TAG, "nCx: " + nCx[0]);
        if (nCx[0] < (nWd / 2 - FpConfig.getDx())) {
            return FpConst.TCY_TOO_LEFT;
        }

        if (nCx[0] > (nWd / 2 + FpConfig.getDx())) {
            return FpConst.TCY_TOO_RIGHT;
        }

        if (nCy[0] < (nHi / 2 - FpConfig.getDy())) {
            return FpConst.TCY_TOO_UP;
        }

        if (nCy[0] > (nHi / 2 + FpConfig.getDy())) {
            return FpConst.TCY_TOO_DOWN;
        }

        Logs.i(TAG, "mAve: " + nAve[0]);

        if (nAve[0] < FpConfig.getWet()) {
            return FpConst.TCY_TOO_WET;
        }
        if (nAve[0] > FpConfig.getDry()) {
            return FpConst.TCY_TOO_DRY;
        }
        return FpConst.TCY_SUCC;
    }
}
