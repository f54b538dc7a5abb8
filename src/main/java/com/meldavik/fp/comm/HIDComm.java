/*
 * Drives a USB fingerprint reader over a pair of bulk endpoints: each command is a PACKET_SIZE
 * packet whose third byte is the opcode, and each reply lands in the shared bRecvBuf or, for
 * images, in bImg. A capture first requests the header to learn image size, width, height and DPI,
 * then streams the raw image in chunks, may convert it, and gates it on a TCFP quality score.
 * devGetImg, tcGetFeature and tcEnroll loop on that capture until a finger passes, the call is
 * cancelled or time runs out, then build BMP bytes and templates into FingerResult objects. Image,
 * header, dimensions, receive length and quality score live in instance fields, so each call
 * overwrites what the previous one left, and setPacketSize must run before the first image read
 * because it allocates bPacketBuf.
 */
package com.meldavik.fp.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.Logs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * HID 指纹设备通信类
 */
public class HIDComm extends IComm {

    private static final String TAG = HIDComm.class.getSimpleName();
    private UsbDeviceConnection     mConn;
    private UsbEndpoint             mInEndpoint;
    private UsbEndpoint             mOutEndpoint;

    /**
     * Largest chunk requested per bulk read while streaming an image; the tail of the image is
     * read in a smaller, packet-aligned size.
     */
    private static final int        MAX_USBFS_BUFFER_SIZE = 16*1024;

    /**
     * Static, so setPacketSize changes it for every instance; it sizes command packets, the
     * reply-packet read and the alignment of the last image chunk.
     */
    private static int              PACKET_SIZE = 64; // 包长

    /**
     * Defaults only; spCmdDevFpHDR overwrites size, width, height and DPI with the values the
     * device reports.
     */
    private int                     mImgSize = 30400;
    private int                     mWidth = 152;
    private int                     mHeight = 200;
    private int                     mDPI = 363;

    private byte[]                  bSendBuf = null;
    private int                     nSendDatLen = 0;
    /**
     * Shared reply buffer: recvCmd reads into it and getDevInfo and getDevSn parse it from offset
     * 12.
     */
    private byte[]                  bRecvBuf = null;
    /**
     * Used two ways: callers set it to the byte count to request before recvCmd, and recvCmd
     * replaces it with the count actually received; after an image read it holds the total image
     * bytes.
     */
    private int                     nRecvDatLen = 0;
    /**
     * Allocated only by setPacketSize; readReplyPacket reads into it.
     */
    private byte[]                  bPacketBuf;
    /**
     * Raw image of the last capture, allocated on the first image read and replaced by the
     * converted array when the GA conversion runs.
     */
    private byte[]                  bImg;
    /**
     * The 28 bytes at offset 20 of the header reply; getFeature prepends them to the image in
     * view-feature mode.
     */
    private byte[]                  bImgHead;
    private int                     nTimeoutDoFeature = 3*6000; // 18s
    /**
     * Default timeout in milliseconds for read(byte[], int, int).
     */
    private int                     nTimeoutDoComm = 5000;      // 5s
    private int                     nTimeoutDoTemplt = 4*8000;  // 32s

    private int                     mWriteTimeout = 4000;       // 4s

    /**
     * Checked by tcGetImg, tcGetFeature and tcEnroll, which return status -19 while it is false;
     * here only setInitOk changes it.
     */
    private boolean                 isInitOk = false;
    private MsgCallback             mCallback;

    /**
     * Quality score of the most recent capture, copied into each FingerResult built by getFeature.
     */
    private int mQtyScore;

    /**
     * Also reallocates bPacketBuf to the new length, so the image path has a buffer for its reply
     * packet.
     */
    public void setPacketSize(int pLen) {
        PACKET_SIZE = pLen;
        bPacketBuf = new byte[PACKET_SIZE];
    }

    public int getRecvDatLen() {
        return nRecvDatLen;
    }

    /**
     * Returns the live buffer, so its contents change with the next command.
     */
    public byte[] getbRecvBuf() {
        return bRecvBuf;
    }

    public boolean isInitOk() {
        return isInitOk;
    }

    public void setInitOk(boolean isInitOk) {
        this.isInitOk = isInitOk;
    }

    /**
     * Reads go to inEndpoint and writes to outEndpoint; bPacketBuf stays null here until
     * setPacketSize is called.
     */
    public HIDComm(UsbDeviceConnection conn, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        mConn = conn;
        mInEndpoint = inEndpoint;
        mOutEndpoint = outEndpoint;

        bSendBuf = new byte[1 * 1024];
        bRecvBuf = new byte[1 * 1024];
    }

    @Override
    public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
        return read(pbReadOutBuf, nStartPos, nWantReadLen, nTimeoutDoComm);
    }

    /**
     * bulkTransfer returns the number of bytes transferred or a negative value on failure or
     * timeout; the transfer always fills from index 0, so nStartPos has no effect.
     */
    private int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen, int timeout) {
        return mConn.bulkTransfer(mInEndpoint, pbReadOutBuf, nWantReadLen, timeout);
    }

    @Override
    public int write(byte[] senddata) {
        return mConn.bulkTransfer(mOutEndpoint, senddata, senddata.length, mWriteTimeout);
    }

    @Override
    public boolean isCancel() {
        return nCancelFlag == 1;
    }

    /**
     * The waiting loops reset the flag to 0 when they act on it, so one call ends one running
     * operation.
     */
    public void setCancel() {
        nCancelFlag = 1;
    }

    /**
     * Builds a fresh packet of PACKET_SIZE bytes from getSendBytes, puts the opcode in byte 2 and
     * writes it; the result is the bulkTransfer byte count, negative on failure. The local buffer
     * shadows the bSendBuf field.
     */
    private int doCommand(int command) {
        int nRet = 0;

        byte[] bSendBuf = getSendBytes();
        bSendBuf[2] = (byte) command;

        nRet = write(bSendBuf);

        HexOut(TAG, bSendBuf, 0, 64);
        Logs.i(TAG, "nRet:"+nRet);
        return nRet;
    }

    public int recvCmd() {
        int nRet = 0;
        // Requests nRecvDatLen bytes, so callers must set it first; every caller shown sets it to
        // PACKET_SIZE.
        nRet = read(bRecvBuf, 0, nRecvDatLen);
        Logs.i(TAG, "read1 ret:" + nRet);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        // Only a successful read overwrites the length; on failure the earlier request length is
        // kept.
        nRecvDatLen = nRet;
        HexOut(TAG, bRecvBuf, 0, 64);
        return nRet;
    }

    /**
     * Reads one packet of the reply to the image command and discards it; the buffer is zeroed
     * after logging so nothing carries into the next reply.
     */
    private int readReplyPacket() {
        int nRet = 0;
        nRet = read(bPacketBuf, 0, PACKET_SIZE);

        if (nRet < 0) {
            Logs.e(TAG, "bPacketBuf ret:" + nRet);
            return FpConst.TCY_NLNK;
        }

        HexOut(TAG, bPacketBuf, 0, 64);
        Arrays.fill(bPacketBuf, (byte) 0);
        return nRet;
    }

    /**
     * Sends the version opcode and parses the image geometry from a fixed reply layout: width,
     * height and DPI as two-byte values at 26, 28 and 30, image size as four bytes at 40. The
     * header copy spans bytes 20 to 47, so it also contains those fields.
     */
    private int spCmdDevFpHDR() {
        int nRet = 0;
        nRecvDatLen = PACKET_SIZE;

        nRet = doCommand(FpConst.HID_VRSN);

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        nRet = recvCmd();
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        bImgHead = new byte[28];
        byte[] bImgSize = new byte[4];
        byte[] bWidth = new byte[2];
        byte[] bHeight = new byte[2];
        byte[] bDPI = new byte[2];
        System.arraycopy(bRecvBuf, 20, bImgHead, 0, 28);
        System.arraycopy(bRecvBuf, 26, bWidth, 0, 2);
        System.arraycopy(bRecvBuf, 28, bHeight, 0, 2);
        System.arraycopy(bRecvBuf, 30, bDPI, 0, 2);
        System.arraycopy(bRecvBuf, 40, bImgSize, 0, 4);
        mImgSize = FpCoder.fourByteToInt(bImgSize);
        mWidth = FpCoder.twoByteToInt(bWidth);
        mHeight = FpCoder.twoByteToInt(bHeight);
        mDPI = FpCoder.twoByteToInt(bDPI);

        Logs.i(TAG, "size:" + mImgSize + " DPI:" + mDPI + " width:" + mWidth + " height:" + mHeight);

        // A size outside 0 to 100000 or a negative dimension gives -2, which callers treat as a
        // lost link; otherwise the reply byte count is returned.
        if (mImgSize < 0 || mImgSize > 100000 || mWidth < 0 || mHeight < 0) {
            nRet = -2;
        }

        return nRet;
    }

    /**
     * A reply that parses to plausible geometry counts as connected; as a side effect the stored
     * size and dimensions are refreshed.
     */
    public boolean isConnected() {
        return spCmdDevFpHDR() >= 0;
    }

    /**
     * Full capture: refresh the header, send the read-image opcode, consume the reply packet,
     * stream the image, then score it. Returns the last read byte count on success, TCY_NOFP when
     * the quality gate fails and TCY_NLNK on a transfer or header failure.
     */
    private int spCmdDevImg() {
        int nRet = 0;
        nRet = spCmdDevFpHDR();

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        // Allocated with the first size seen; later calls reuse the array.
        if (bImg == null) {
            bImg = new byte[mImgSize];
        }
        nRecvDatLen = mImgSize;

        long strart = System.currentTimeMillis();
        int totalImgLen = 0;
        nRet = doCommand(FpConst.HID_RIMG);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        nRet = readReplyPacket();
        Logs.i(TAG, "readReplyPacket1 nRet:" + nRet);
        // A zero-length first read is followed by one more read before the image stream starts.
        if (nRet == 0) {
            nRet = readReplyPacket();
            Logs.i(TAG, "readReplyPacket2 nRet:" + nRet);
        }

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        int readCount = 0;
        int lastPacketCount = PACKET_SIZE;
        int readBufSize = MAX_USBFS_BUFFER_SIZE;

        byte[] bTmpImg = new byte[MAX_USBFS_BUFFER_SIZE];
        // The loop ends when the image is complete or a read returns 0 or a negative value, such
        // as on timeout.
        while ((nRet = read(bTmpImg, 0, readBufSize)) > 0) {

            // Clamps the copy to what still fits in mImgSize so bImg is not overrun, while
            // totalImgLen below still counts the full read.
            int dataLen = totalImgLen + nRet > mImgSize
                            ? mImgSize - totalImgLen : nRet;

            Logs.d(TAG, "remain:" + dataLen +", index:" + readCount);

            System.arraycopy(bTmpImg, 0, bImg, totalImgLen, dataLen);

            totalImgLen += nRet;
            readCount++;
            // Example with mImgSize 30400 and PACKET_SIZE 512: after a first read of 16384, 14016
            // bytes remain, ceil(14016/512) is 28, so the next request is 14336; with PACKET_SIZE
            // 64 it is exactly 219*64 = 14016.
            if (mImgSize - totalImgLen < MAX_USBFS_BUFFER_SIZE) {
                // 剩余数据按包长向上取整读取
                int count = (int) Math.ceil((float)(mImgSize - totalImgLen)
                                / lastPacketCount);
                readBufSize = count * lastPacketCount;

                nRecvDatLen = mImgSize - totalImgLen;
            }

            if (totalImgLen >= mImgSize) {
                break;
            }
        }

        // Drains bytes left in the endpoint with short reads, except when packets are 512 bytes.
        if (PACKET_SIZE != 512) clear();
        Logs.i(TAG, "nRet:"+nRet);
        // nRet is the last read count: positive after the break, 0 or negative if the stream
        // stopped early; only the negative case is reported here.
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        // When the sensor reports the FPC geometry and GA features are configured, the image is
        // converted to the GA size and the stored width, height and DPI follow it, so later code
        // sees the converted image.
        if(mWidth == FpImage.FPC_WIDE && mHeight == FpImage.FPC_HIGH && FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_GA) {
            byte[] rawData = new byte[FpImage.GAI_WIDE * FpImage.GAI_HIGH];
            FpImage.doFpc2Ga(bImg, rawData);
            bImg = rawData;
            mWidth = FpImage.GAI_WIDE;
            mHeight = FpImage.GAI_HIGH;
            mDPI = FpImage.GAI_DPI;
        }

        Logs.e(TAG, "获取图像总Time:" + (System.currentTimeMillis() - strart) + "ms");
        nRecvDatLen = totalImgLen;

        int [] attr = new int[3];
        attr[0] = mWidth;
        attr[1] = mHeight;
        attr[2] = mDPI;
        FpImage.setImageAttr(attr);
        // attr holds width, height and DPI in that order, the same layout getFeature passes to
        // extraction.
        int score = TCFP.getInstance().TCFP_GetQualityScore(bImg, bImg.length, attr);
        Logs.i(TAG, "ImageSize:" + bImg.length + " score:" + score);

        mQtyScore = score;

        // View, GA and TCSY modes require the score to reach the configured threshold;
        // international mode rejects scores of 4 and above; any other configuration rejects every
        // image.
        if (FpConfig.isViewFeature() || FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_GA || FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_TCSY) {
            if (score < FpConfig.getQualityScore()) {
                return FpConst.TCY_NOFP;
            }
        } else if (FpConfig.isInternationalFeature()) {
            if (score >= 4) {
                return FpConst.TCY_NOFP;
            }
        } else {
            return FpConst.TCY_NOFP;
        }

        return nRet;
    }

    /**
     * Sends the presence opcode and reads bytes 12, 13 and 14 of the reply as unsigned values; a
     * successful read with byte 14 below 124 is reported as no finger, otherwise the receive
     * result is returned as is.
     */
    private int spCmdPres() {
        int nRet = 0;
        nRecvDatLen = PACKET_SIZE;

        nRet = doCommand(FpConst.HID_PRES);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        nRet = recvCmd();
        HexOut(TAG, bRecvBuf, 0, 64);
        Logs.i(TAG, "nRet:" + nRet + " bRecvBuf[13]==0 "+ (bRecvBuf[13] < 10) +" bRecvBuf[13]="+bRecvBuf[13]);

        int nVar = bRecvBuf[12] & 0xFF;
        int nPresent = bRecvBuf[13] & 0xFF;
        int nGraylevel = bRecvBuf[14] & 0xFF;

        Logs.d(TAG, "方差：" + nVar + " 面积率：" + nPresent + " 平均灰度：" + nGraylevel);
        if (nRet >= 0) {
            if (nGraylevel < 124) {
                return FpConst.TCY_NOFP;
            }
        }

        return nRet;
    }

    /**
     * @return -15:非法响应, other:正常
     */
    private int spCmdHint(int nAdj) {

        // nAdj does not affect the command; the reply byte count or TCY_NLNK is returned.
        Logs.i(TAG, "spCmdHint..." );
        int nRet = 0;
        nRecvDatLen = PACKET_SIZE;

        nRet = doCommand(FpConst.HID_CTRL);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        nRet = recvCmd();
        return nRet;
    }

    /**
     * Same opcode as the header request, but the reply is left unparsed in bRecvBuf for
     * getDevInfo.
     */
    private int spCmdDevInfo() {
        int nRet = 0;
        nRecvDatLen = PACKET_SIZE;

        nRet = doCommand(FpConst.HID_VRSN);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        nRet = recvCmd();
        return nRet;
    }

    private int spCmdDevSn() {
        int nRet = 0;
        nRecvDatLen = PACKET_SIZE;

        nRet = doCommand(FpConst.HID_RDSN);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        nRet = recvCmd();
        return nRet;
    }

    /**
     * One read with a 200 ms timeout into a throwaway buffer; returns the count or a negative
     * value.
     */
    private int readClear() {
        byte bytes[] = new byte[PACKET_SIZE];

        return read(bytes, 0, PACKET_SIZE, 200);
    }

    /**
     * Keeps reading single packets with a 30 ms timeout until a read returns 0 or less, so it ends
     * only once the endpoint stops returning data.
     */
    public void clear() {
        int ret;
        do {
            long startT = System.currentTimeMillis();
            ret = read(new byte[PACKET_SIZE], 0, PACKET_SIZE, 30);
            long endT = System.currentTimeMillis();
            Logs.i(TAG, "clear:" + ret + " 耗时：" + (endT - startT) + "ms");
        } while (ret > 0);
    }

    /**
     * Byte 0 is 0x21 and byte 1 is 0; the rest stays zero until doCommand sets the opcode.
     */
    private byte[] getSendBytes() {
        byte[] bSendBuf = new byte[PACKET_SIZE];
        bSendBuf[0] = 0x21;
        bSendBuf[1] = 0;
        return bSendBuf;
    }

    private void HexOut(String tag, byte[] bOut, int nOffSet, int length) {
        Logs.HexOut(tag, bOut, nOffSet, length);
    }

    /**
     * Sends the control opcode and ignores the reply; it always returns null.
     */
    public FingerResult tcHint() {
        spCmdHint(0);
        return null;
    }

    /**
     * 获取设备信息
     */
    public FingerResult getDevInfo() {

        Logs.i(TAG, "getDevInfo..." );
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        StringBuffer sbR = new StringBuffer();

        nRet = spCmdDevInfo();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }

        // Copies nRecvDatLen bytes starting at offset 12 of the reply; with a 64-byte reply this
        // stays inside the 1 KB bRecvBuf.
        byte bResult[] = new byte[nRecvDatLen];
        System.arraycopy(bRecvBuf, 12, bResult, 0, nRecvDatLen);

        // Bytes are appended as decimal numbers with no separator, so bytes 1, 2, 0, 3 give
        // "v1203-".
        sbR.append("v" + bResult[0] + bResult[1] + bResult[2] + bResult[3] + "-");
        String date = bResult[4] + ""
            + intFormateTwoStr(bResult[5]) + "" + intFormateTwoStr(bResult[6]) + ""
            + intFormateTwoStr(bResult[7]);
        sbR.append(date + "-");

        byte[] bType = new byte[2];
        System.arraycopy(bResult, 8, bType, 0, bType.length);
        // Bytes 8 to 11 are decoded as text with the platform default charset, bytes 12 to 17 as
        // two-byte integers through FpCoder.
        sbR.append(new String(bType) + "-");

        byte[] bVID = new byte[2];
        System.arraycopy(bResult, 10, bVID, 0, bVID.length);
        sbR.append(new String(bVID) + "-");

        byte[] bSensorType = new byte[2];
        System.arraycopy(bResult, 12, bSensorType, 0, bSensorType.length);
        sbR.append(FpCoder.twoByteToInt(bSensorType) + "-");

        byte[] bW = new byte[2];
        System.arraycopy(bResult, 14, bW, 0, bW.length);
        sbR.append("w"+FpCoder.twoByteToInt(bW) + ".");

        byte[] bH = new byte[2];
        System.arraycopy(bResult, 16, bH, 0, bH.length);
        sbR.append("h" + FpCoder.twoByteToInt(bH));

        result.setStatus(nRet);
        result.setResult(sbR.toString());
        return result;
    }

    /**
     * Pads values below 10 with a leading zero: 7 becomes "07", 12 stays "12".
     */
    private String intFormateTwoStr(int d) {
        return d < 10 ? "0" + d : d + "";
    }

    /**
     * 获取机器编号 SN
     */
    public FingerResult getDevSn() {

        Logs.i(TAG, "getDevSn..." );
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        String sSn = "";

        nRet = spCmdDevSn();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        // The array has nRecvDatLen slots but only nRecvDatLen-12 are filled, so the tail stays
        // zero; trim removes those zero chars along with surrounding spaces, since it strips every
        // char up to U+0020 at both ends.
        byte bSn[] = new byte[nRecvDatLen];
        System.arraycopy( bRecvBuf, 12, bSn, 0, nRecvDatLen-12 );
        sSn = new String(bSn);

        result.setStatus(nRet);
        result.setResult(sSn.trim());
        return result;
    }

    /**
     * Waits for a finger: isFuncTimeout(timeout) is called once before the loop polls
     * isFuncTimeout(), and a set cancel flag is cleared and reported. A TCY_NOFP capture is
     * retried; any other negative result returns TCY_NLNK after calling isFuncTimeout(timeout)
     * again.
     */
    public int devGetImg(int timeout) {
        Logs.d(TAG, "devGetImg Enter." );
        isFuncTimeout(timeout);

        boolean isTimeout = false;
        int nRet = 0;

        while (!(isTimeout = isFuncTimeout())) {    // 主等待循环

            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                return FpConst.TCY_CNCL;
            }

            if (isFuncTimeout()) {
                return FpConst.TCY_TMOT;
            }

            nRet = spCmdDevImg();
            if (nRet < 0) {
                if (nRet == FpConst.TCY_NOFP)
                    continue;
                else
                {
                    isFuncTimeout(timeout);
                    return FpConst.TCY_NLNK;
                }
            }

            Logs.i(TAG, "devGetImg:" + nRet);
            break;
        }

        // isTimeout is true only when the loop condition ended the wait, not after a successful
        // break.
        if (isTimeout) {
            return FpConst.TCY_TMOT;
        }
        isFuncTimeout(0);
        return nRet;
    }

    /**
     * Reports presence by doing a full capture, so a non-negative result also leaves a new image
     * and quality score in the fields.
     */
    public int tcIsPressed() {
        return spCmdDevImg();
    }

    public FingerResult tcGetImg(int timeout) {
        Logs.d(TAG, "tcGetImg Enter.");
        FingerResult dto = new FingerResult();
        if (!isInitOk) {
            return dto.setStatus(-19);
        }

        int nRet = 0;
        nRet = devGetImg(timeout);
        if (nRet < 0) {
            return dto.setStatus(nRet);
        }
        Logs.i(TAG, "tcGetImg:" + nRet);
        FpImage tcImage = new FpImage();
        tcImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);

        // The raw image is cloned into the result, so later captures that reuse bImg do not change
        // it.
        dto.setRawBytes(bImg.clone());
        dto.setImgBytes(tcImage.getBmpImgBuf());
        dto.setStatus(nRet);

        return dto;
    }

    /**
     * 提取特征
     * @param timeout millisecond
     */
    public FingerResult tcGetFeature(int timeout){
        // Loops capture then extraction until a template is produced: TCY_NOFP captures and failed
        // extractions both retry, other capture errors return TCY_NLNK, and the control hint is
        // sent before a template is returned.
        Logs.d(TAG, "tcGetFeature Enter." );
        FingerResult fp = new FingerResult();

        // Called before the init check, so it runs even when -19 is returned.
        isFuncTimeout(timeout);
        if (!isInitOk) {
            return fp.setStatus(-19);
        }

        int [] attr = new int[3];
        attr[0] = mWidth;
        attr[1] = mHeight;
        attr[2] = mDPI;

        int nRet = 0;
        while (!isFuncTimeout()) {
            if (isCancel()) {
                nCancelFlag = 0;
                return new FingerResult(FpConst.TCY_CNCL);
            }

            nRet = spCmdDevImg();

            if (nRet == FpConst.TCY_NOFP) continue;
            if (nRet < 0) return new FingerResult(FpConst.TCY_NLNK);
            fp = getFeature();
            if (fp.getStatus() >= 0) {
                spCmdHint(0);
                return fp;
            }
        }

        return new FingerResult(FpConst.TCY_TMOT);
    }

    /**
     * 录入流程 （超时时间由 timeout 指定）
     * @param timeout 超时时间
     * @return status >= 0 表示成功
     */
    public FingerResult tcEnroll (int timeout, MsgCallback callback) {
        // The callback is kept in a field and receives sendMsg events: -11 while the previous read
        // did not report TCY_NOFP, 1 when a new capture is awaited, a non-zero value from
        // CuiMinCheckImage, and 4 with each accepted capture.
        mCallback = callback;
        long stTime = System.currentTimeMillis();
        FingerResult tcTemp = null;
        FingerResult ft1 = null;
        FingerResult ft2 = null;
        FingerResult ft3 = null;
        int nRet;
        int nQty = 0;
        int nTimes = 0;

        if (!isInitOk) {
            return new FingerResult().setStatus(-19);
        }

        nRet = FpConst.TCY_NOFP;
        // The deadline is wall-clock time since entry, independent of isFuncTimeout.
        while (System.currentTimeMillis() - stTime <= timeout) {

            if (isCancel()) {
                nCancelFlag = 0;
                return new FingerResult(FpConst.TCY_CNCL);
            }

            // After an accepted capture nRet holds the follow-up read; until a read returns
            // TCY_NOFP the loop keeps sending -11 and reading again, so a finger left in place is
            // not captured a second time.
            if (nRet != FpConst.TCY_NOFP &&
                nQty == 0) {
                sendMsg(-11, null);

                nRet = spCmdDevImg();
                continue;
            }

            // Prompt 1 is sent only when no check value is pending.
            if (nQty == 0) {
                sendMsg(1, null);
            }
            nRet = spCmdDevImg();

            // A failed capture resets nQty, so the next pass prompts again with 1.
            if (nRet == FpConst.TCY_NOFP) {
                nQty = 0;
                continue;
            }

            if (nRet < 0) {
                return new FingerResult(FpConst.TCY_NLNK);
            }

            // A non-zero check value is forwarded and the loop retries with nRet still
            // non-negative; the -11 branch stays skipped because nQty is non-zero.
            if (FpConfig.isCheckFingerQty()) {
                nQty = FpCoder.CuiMinCheckImage(bImg, mWidth, mHeight, mDPI);
                if (nQty != 0) {
                    sendMsg(nQty, null);
                    continue;
                }
            }

            tcTemp = getFeature();
            if (tcTemp.getStatus() >= 0) {
                spCmdHint(0);
                // Captures fill ft1, ft2 and ft3 in order; nTimes counts accepted captures.
                if (nTimes == 0) {
                    ft1 = tcTemp;
                } else if (nTimes == 1) {
                    ft2 = tcTemp;
                } else if (nTimes == 2) {
                    ft3 = tcTemp;
                }
                nTimes++;

                sendMsg(4, tcTemp);

                nRet = spCmdDevImg();//避免还没有拿开,直接连录三次
                // After the third capture, GA mode returns the best of the three through
                // getFeatureTempletExtract; other modes merge the three templates with TCFP into a
                // 512-byte buffer.
                if (nTimes > 2) {
                    if(FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_GA) {
                        return getFeatureTempletExtract(ft1, ft2, ft3);
                    }
                    byte[] bTemplate = new byte[512];
                    byte[] bFt1 = ft1.getTemplate();
                    byte[] bFt2 = ft2.getTemplate();
                    byte[] bFt3 = ft3.getTemplate();
                    int nFeatureSize = TCFP.getInstance().TCFP_FeatureTemplateExtract(bFt1, bFt2, bFt3, bTemplate);
                    Logs.i(TAG, "合成模板：" + nFeatureSize);
                    // A negative size becomes TCY_NSAM; otherwise the merged template is cut to
                    // its size and set on tcTemp, the third capture's result, which keeps that
                    // capture's image.
                    if (nFeatureSize < 0) {
                        return new FingerResult(FpConst.TCY_NSAM);
                    } else {
                        byte[] featureBytes = new byte[nFeatureSize];
                        System.arraycopy(bTemplate, 0, featureBytes, 0, featureBytes.length);
                        tcTemp.setTemplate(featureBytes);

                        return tcTemp;
                    }
                }
                continue;
            } else if (tcTemp.getStatus() == FpConst.TCY_CNCL) {
                return new FingerResult(FpConst.TCY_CNCL);
            } else if(tcTemp.getStatus() == FpConst.TCY_NLNK) {
                Logs.e(TAG, "nRet:" + tcTemp.getStatus());
                return new FingerResult(FpConst.TCY_NLNK);
            } else if(tcTemp.getStatus() == FpConst.TCY_TMOT
                      || tcTemp.getStatus() == FpConst.TCY_NOFP) {
                nRet = FpConst.TCY_NOFP;
                continue;
            }

            return new FingerResult(tcTemp.getStatus());
        }

        return new FingerResult(FpConst.TCY_TMOT);
    }

    private void sendMsg(int type, FingerResult fingerResult) {
        if(mCallback != null) mCallback.call(type, fingerResult);
    }

    /**
     * Extracts a template from the current bImg, so spCmdDevImg must have run first; status stays
     * 0 on success and becomes TCY_NOFP when extraction returns a negative size.
     */
    private FingerResult getFeature(){
        Logs.d(TAG, "getFeature...");
        FingerResult fp = new FingerResult();
        int nRet = 0;
        fp.setStatus(nRet);

        int [] attr = new int[3];
        attr[0] = mWidth;
        attr[1] = mHeight;
        attr[2] = mDPI;

        byte bFeature[] = new byte[512];
        // View mode prepends the 28-byte header to the image before extraction; TCSY without view
        // mode skips extraction, leaving nRet at 0 and an empty template.
        if (FpConfig.isViewFeature()) {
            byte[] bImgAll = new byte[28 + bImg.length];
            System.arraycopy(bImgHead, 0, bImgAll, 0, bImgHead.length);
            System.arraycopy(bImg, 0, bImgAll, bImgHead.length, bImg.length);
            nRet = TCFP.getInstance().TCFP_FeatureExtract(bFeature, bImgAll, bImgAll.length, attr);
        }
        else if (FpConfig.getFeatureType() != FpConfig.FEATURE_TYPE_TCSY)
        {
            nRet = TCFP.getInstance().TCFP_FeatureExtract(bFeature, bImg, bImg.length, attr);
        }

        Logs.i(TAG, "feature length:" + nRet);
        if (nRet < 0) {
            Logs.i(TAG, "TCFP_FeatureExtract = " + nRet);
            return fp.setStatus(FpConst.TCY_NOFP);
        }
        byte template[] = new byte[nRet];
        System.arraycopy(bFeature, 0, template, 0, template.length);
        fp.setTemplate(template);

        FpImage img = new FpImage();
        fp.setRawBytes(bImg.clone());
        img.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
        fp.setImgBytes(img.getBmpImgBuf());
        return fp.setQtyScore(mQtyScore);
    }

    /**
     * 特征合成比对
     */
    public FingerResult getFeatureTempletExtract(FingerResult f1,FingerResult f2,FingerResult f3) {
        // Each pair of the three templates must match at or above the configured score, else
        // TCY_NSAM. Each result's score is the sum of its two pair matches: with s1=80, s2=70 and
        // s3=90, f1 gets 150, f2 170 and f3 160.
        Logs.i(TAG, "getMatchScore = " + FpConfig.getMatchScore());
        byte[] tempData1 = f1.getTemplate();
        byte[] tempData2 = f2.getTemplate();
        byte[] tempData3 = f3.getTemplate();

        int s1 = TCFP.getInstance().TCFP_FeatureMatch(tempData1, tempData1.length, tempData2, tempData2.length);
        if (s1 < FpConfig.getMatchScore()) {
            Logs.e(TAG, "score1 = " + s1);
            return new FingerResult(FpConst.TCY_NSAM);
        }

        int s2 = TCFP.getInstance().TCFP_FeatureMatch(tempData1, tempData1.length, tempData3, tempData3.length);
        if (s2 < FpConfig.getMatchScore()) {
            Logs.e(TAG, "score2 = " + s2);
            return new FingerResult(FpConst.TCY_NSAM);
        }

        int s3 = TCFP.getInstance().TCFP_FeatureMatch(tempData2, tempData2.length, tempData3, tempData3.length);
        if (s3 < FpConfig.getMatchScore()) {
            Logs.e(TAG, "score3 = " + s3);
            return new FingerResult(FpConst.TCY_NSAM);
        }

        f1.setScore(s1 + s2);
        f2.setScore(s1 + s3);
        f3.setScore(s2 + s3);


        List<FingerResult> fingerResults = new ArrayList<>();
        fingerResults.add(f1);
        fingerResults.add(f2);
        fingerResults.add(f3);
        // Sorts by quality score, highest first; Collections.sort is stable, so ties keep the f1,
        // f2, f3 order, and the first entry is returned with its own template.
        Collections.sort(fingerResults, new Comparator<FingerResult>() {
            @Override
            public int compare(FingerResult o1, FingerResult o2) {
                return o2.getQtyScore()-o1.getQtyScore();
            }
        });

        for (FingerResult fingerResult:fingerResults) {
            Logs.i(TAG, "score = " + fingerResult.getScore() + ", qtyScore = " + fingerResult.getQtyScore());
        }

        return fingerResults.get(0);
    }
}
