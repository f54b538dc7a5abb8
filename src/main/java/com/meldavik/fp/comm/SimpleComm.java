/*
 * Drives a fingerprint device over USB bulk transfers and builds image capture, template
 * enrollment and device-data commands on top of them. Each command goes out as a 31-byte block,
 * taken from getSendBytes or filled in place, with its command id and parameters at fixed offsets.
 * Replies are mostly read back in two steps: a data read into bRecvBuf, then a 64-byte status
 * read. The fields nRecvDatLen, bRecvBuf, bImg, bImgHead and the image attributes carry state
 * between calls, so an image header must be read before its chunks. Captured images go to TCFP for
 * quality scores and feature templates. setCancel raises nCancelFlag, and whichever capture loop
 * sees it clears it.
 */
package com.meldavik.fp.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.text.TextUtils;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.Logs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 类介绍：指纹模块底层通信类，用于跟设备底层USB通讯
 */
public class SimpleComm extends IComm {
    private static final String TAG = SimpleComm.class.getSimpleName();

    // USB FS端点单次传输大小限制为16KB
    private static final int MAX_USBFS_BUFFER_SIZE = 16*1024;
    /**
     * OR'd into byte 12 of a command block. IN marks a command the device answers with data, OUT a
     * command that only sends. The "| 0" leaves the remaining bits of that byte zero.
     */
    private static final int DIRECTION_IN = 0x80;
    private static final int DIRECTION_OUT = 0x00;
    private static final int IMAGE_SMALL = 0;
    private static final int IMAGE_BIG = 1;
    /**
     * Size of the buffer used to read the device TLV. Together with HDR_LEN it caps the TLV
     * payload at 4096 - 2 = 4094 bytes.
     */
    int DEV_FLS_MAX_SIZE = 4096;    //设备存储区内存大小
    int HDR_LEN = 2;    //TLV长度头
    /**
     * The connection and both endpoints come from the caller, and every transfer in this class
     * goes through them.
     */
    private UsbDeviceConnection mConn;
    private UsbEndpoint mInEndpoint;
    private UsbEndpoint mOutEndpoint;
    private byte[] bSendBuf = null;//发送给设备的数据缓冲
    private int nSendDatLen = 0;//发送给设备的数据长度

    /**
     * One 1024-byte reply buffer shared by all commands. Each recvCmd, doCommand or readClear
     * overwrites it, so read a reply before issuing the next command.
     */
    private byte[] bRecvBuf = null;//接收设备的数据缓冲
    /**
     * Has two roles. Before doCommandIn it is the reply length to request. After recvCmd it is the
     * byte count the data read actually returned, and the tc* getters copy that many bytes.
     */
    private int nRecvDatLen = 0;//接收设备的数据长度

    /**
     * Set by spCmdDevFpHDR from the image header, and replaced with the GAI values when an image
     * is converted. Feature extraction and BMP creation read them afterwards.
     */
    private int mImgSize;
    private int mWidth;
    private int mHeight;
    private int mDPI;
    /**
     * Quality score of the most recent capture, copied into every FingerResult built from that
     * image.
     */
    private int mQtyScore;

    /**
     * Raw pixels of the last capture. bImgHead keeps the 28-byte header that getFeature prepends
     * when view feature is on.
     */
    private byte[] bImg;
    private byte[] bImgHead;

    private int nTimeoutDoFeature = 18000;
    /**
     * Default timeout in milliseconds for read(buf, start, len) and doCommand(id).
     */
    private int nTimeoutDoComm = 1000;
    private int nTimeoutDoTemplt = 32000;
    // 写命令超时
    private int mWriteTimeout = 1000;

    /**
     * Set through setInitOk. While it is false, tcGetImg, tcGetFeature and tcEnroll return status
     * -19 without touching the device.
     */
    private boolean isInitOk = false;

    /**
     * Decides where the four-argument doCommandIn places the chunk offset, so set it before any
     * image upload.
     */
    private int mPid;
    /**
     * Replaced on each tcEnroll call. sendMsg does nothing while it is null.
     */
    private MsgCallback mCallback;
    /**
     * Only stores the connection objects and allocates the two 1024-byte buffers; no transfer
     * happens here.
     */
    public SimpleComm(UsbDeviceConnection conn, UsbEndpoint usbInEndpoint, UsbEndpoint usbOutEndpoint) {

        this.mConn = conn;
        this.mInEndpoint = usbInEndpoint;
        this.mOutEndpoint = usbOutEndpoint;
        this.bSendBuf = new byte[1024];
        this.bRecvBuf = new byte[1024];
    }
    public void setPid(int pid) {
        mPid = pid;
    }

    public void setInitOk(boolean initOk) {
        isInitOk = initOk;
    }

    public int getRecvDatLen() {
        return nRecvDatLen;
    }

    /**
     * Returns the live shared buffer rather than a copy, so its contents change with the next
     * command.
     */
    public byte[] getbRecvBuf() {
        return bRecvBuf;
    }

    @Override
    public int read(final byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
        return read(pbReadOutBuf, nStartPos, nWantReadLen, nTimeoutDoComm);
    }
    /**
     * Returns the bulkTransfer result: bytes received, or a negative value on error or timeout.
     * The transfer fills buf from index 0.
     */
    public int read(final byte[] buf, int nStartPos, int nWantReadLen, int timeout) {

        return mConn.bulkTransfer(mInEndpoint, buf, nWantReadLen , timeout);
    }

    @Override
    public int write(byte[] data) {
        // Sends the whole array in one bulk transfer with mWriteTimeout and returns the byte count
        // or a negative error.
        return mConn.bulkTransfer(mOutEndpoint, data , data.length, mWriteTimeout);
    }

    @Override
    public boolean isCancel() {
        return nCancelFlag == 1 ? true : false;
    }

    /**
     * Discards stale device data with a short 50 ms read into a throwaway 64-byte buffer. The
     * result is only logged.
     */
    public void clear() {
        byte[] bTempImg = new byte[64];
        long begin = System.currentTimeMillis();
        // 读之前先清空数据
        int ret = read(bTempImg, 0, bTempImg.length, 50);
        long end = System.currentTimeMillis();
        Logs.i(TAG,"clear:" + ret + " 耗时：" + (end - begin) + "ms");
    }
    /**
     * 中断指令
     */
    public void setCancel() {
        // Only sets the flag. The capture loops in devGetImg, tcGetFeature and tcEnroll check it
        // at the top of each pass and reset it to 0, so a transfer already running is not
        // interrupted.
        nCancelFlag = 1;
    }

    /**
     *  执行通用指令
     */
    public int doCommand(int nCmdId) {
        // Sends the command with parameter 0 and waits nTimeoutDoComm for the status.
        return doCommand(nCmdId, nTimeoutDoComm);
    }

    public int doCommand(int nCmdId, int timeout) {
        return doCommand(nCmdId, 0, timeout);
    }

    /**
     * Uses byte 12 for direction, byte 16 for the command and byte 17 for the parameter. Bytes
     * 8–11 stay zero here, while doCommandIn writes the expected reply length there.
     */
    public int doCommand(int nCmdId, int nVal, int timeout) {
        int nRet = 0;
        byte[] bytes = getSendBytes();
        Logs.i(TAG, "doCommand Start ");

        // BaseAdd = 0
        bytes[12] = (byte) (DIRECTION_OUT | 0);
        // Cmd
        bytes[16] = (byte) nCmdId;
        // Param1
        bytes[17] = (byte)nVal;
        Logs.i(TAG, "doCommand End nRet = " + nRet);
        // Sends the block and reads a 64-byte status into bRecvBuf within timeout; the result is
        // that read's count or a negative error. Only the low 8 bits of nVal reach the device.
        nRet = write(bytes);
        nRet = read(bRecvBuf, 0, 64, timeout);
        return nRet;
    }
    /**
     * 执行获取指令
     *
     * @param nCmdId 指令ID
     */
    public int doCommandIn(int nCmdId) {
        // Sends only. Bytes 8–11 take the current nRecvDatLen, so the caller must set it first;
        // recvCmd then reads the reply. Returns the write count or a negative error.
        int nRet = 0;
        byte[] bytes = getSendBytes();
        byte[] inSize = FpCoder.intTo4Byte(nRecvDatLen);
        System.arraycopy(inSize, 0, bytes, 8, 4);
        // BaseAdd = 0
        bytes[12] = (byte) (DIRECTION_IN | 0);
        // Cmd
        bytes[16] = (byte) nCmdId;
        nRet = write(bytes);
        HexOut(TAG, bytes, 0, bytes.length);
        Logs.i(TAG, "nRet:" + nRet);
        return nRet;
    }

    /**
     * 执行获取指令
     *
     * @param nCmdId 指令ID
     */
    public int doCommandIn(int nCmdId, int val) {
        int nRet = 0;
        byte[] bytes = getSendBytes();
        byte[] inSize = FpCoder.intTo4Byte(nRecvDatLen);
        System.arraycopy(inSize, 0, bytes, 8, 4);
        // BaseAdd = 0
        bytes[12] = (byte) (DIRECTION_IN | 0);
        // Cmd
        bytes[16] = (byte) nCmdId;
        // Param1
        bytes[17] = (byte)val;
        nRet = write(bytes);
        Logs.i(TAG, "nRet:" + nRet);
        return nRet;
    }

    /**
     * 执行获取指令
     *
     * @param nCmdId 指令ID
     */
    public int doCommandIn(int nCmdId, int param, int base, int param2) {
        int nRet = 0;
        byte[] bytes = getSendBytes();
        byte[] inSize = FpCoder.intTo4Byte(nRecvDatLen);
        System.arraycopy(inSize, 0, bytes, 8, 4);
        // BaseAdd = 0
        bytes[12] = (byte) (DIRECTION_IN | 0);
        // Cmd
        bytes[16] = (byte) nCmdId;
        // Param1
        bytes[17] = (byte)param;
        bytes[18] = (byte)param2;

        byte[] offsetSize = FpCoder.intTo4ByteBig(base);
        // 该pid的设备偏移量写在Param1位置
        if ((mPid == 0x1301)) {
            System.arraycopy(offsetSize, 0, bytes, 17, 4);
        } else {
            System.arraycopy(offsetSize, 0, bytes, 21, 4);
        }
        nRet = write(bytes);
        Logs.i(TAG, "nRet:" + nRet + " pid:" + mPid);
        HexOut(TAG, bytes, 0, bytes.length);
        return nRet;
    }

    //执行接收指令
    public int recvCmd() {
        int nRet = 0;

        nRet = read(bRecvBuf, 0, nRecvDatLen);
        Logs.i(TAG, "read1 ret:" + nRet);
        if(nRet < 0) return FpConst.TCY_NLNK;

        //接收要得到的数据长度
        nRecvDatLen = nRet;
        //接收设备的状态字
        byte[] flag = new byte[64];
        nRet = read(flag, 0, flag.length);
        Logs.i(TAG, "read2 ret:" + nRet);
        return nRet;
    }

    /**
     * Sends CMD_HINTS with the colour as parameter and waits mWriteTimeout for the status. The
     * capture paths call it with 0 after each accepted image.
     */
    private int spCmdHint(int nColor) {
        return doCommand(FpConst.CMD_HINTS, nColor, mWriteTimeout);
    }

    /**
     * 获取设备信息
     */
    private int spCmdDevInfo() {
        // Asks for a 64-byte reply to command 0. A failed send maps to TCY_NLNK; otherwise the
        // result is recvCmd's.
        int nRet = 0;
        nRecvDatLen = 64;
        nRet = doCommandIn(0);
        if (nRet < 0) {
            nRet = FpConst.TCY_NLNK;
        }else{
            nRet = recvCmd();
        }
        return nRet;
    }

    private int spCmdReadFlash() {
        // Requests 1024 bytes, the full size of bRecvBuf. Success is normalised to 0, and the
        // caller takes the length from nRecvDatLen.
        int nRet = 0;
        nRecvDatLen = 1024;
        nRet = doCommandIn(FpConst.CMD_RDFLS);
        if (nRet < 0) {
            nRet = FpConst.TCY_NLNK;
        }else{
            nRet = recvCmd();
            nRet = nRet < 0 ? nRet : 0;
        }
        return nRet;
    }

    private int spCmdWriteFlash(final byte[] data) {
        return 0;
    }

    private int spCmdDevReset() {
        return doCommand(FpConst.CMD_RESET);
    }

    private int spCmdDevSn() {
        //命令发送标识
        int nRet = 0;
        // Same request-then-recvCmd pattern as spCmdDevInfo, using CMD_GETSN.
        nRecvDatLen = 64;
        nRet = doCommandIn(FpConst.CMD_GETSN);
        if (nRet < 0) {    //命令发送失败
            nRet = FpConst.TCY_NLNK;
        }else {
            nRet = recvCmd();    //命令发送成功
        }
        return nRet;
    }

    private int spCmdDevSetTLV() {
        int nRet = 0;
        nRecvDatLen = 64;
        nRet = doCommand(12);
        if (nRet < 0) {    //命令发送失败
            nRet = -15;
        } else {    //命令发送成功,需要接收回执
            nRet = recvCmd();
        }
        return nRet;
    }

    private int spCmdBooTL(){
        // Parameter 1, with a 10-second wait for the status reply.
        return doCommand(FpConst.CMD_BOOTL, 0x01, 10*1000);

    }

    /**
     * 获取指纹图像属性
     * 图像头下标位置
     *  0x06     2    图像宽
     *  0x08     2    图像高
     *  0x0a     2    图像分辨率dpi
     *  0x14     4    图像大小
     */
    private int spCmdDevFpHDR() {
        int nRet = 0;
        nRecvDatLen = 64;
        // The configured image type selects the header, and spCmdDevImg sends the same value with
        // every chunk request.
        nRet = doCommandIn(FpConst.CMD_FPHDR, FpConfig.getImageType());
        if (nRet < 0) {
            nRet = FpConst.TCY_NLNK;
        }else {
            //读取并解析图像头
            nRet = recvCmd();    //回执
            if (nRet < 0) {
                return FpConst.TCY_NLNK;
            }
            HexOut(TAG, bRecvBuf, 0, 28);

            // The first 28 bytes are kept whole as bImgHead. The width, height, dpi and size
            // fields are decoded from their offsets with FpCoder.
            byte[] hdr = new byte[28];
            byte[] sizeBuf = new byte[4];
            byte[] widBuf = new byte[2];
            byte[] hegBuf = new byte[2];
            byte[] dpiBuf = new byte[2];
            System.arraycopy(bRecvBuf, 0, hdr, 0, hdr.length);
            System.arraycopy(bRecvBuf, 6, widBuf, 0, widBuf.length);
            System.arraycopy(bRecvBuf, 8, hegBuf, 0, hegBuf.length);
            System.arraycopy(bRecvBuf, 10, dpiBuf, 0, dpiBuf.length);
            System.arraycopy(bRecvBuf, 20, sizeBuf, 0, sizeBuf.length);

            bImgHead = hdr;
            // 图像大小
            mImgSize = FpCoder.fourByteToInt(sizeBuf);
            // 图像宽度
            mWidth = FpCoder.twoByteToInt(widBuf);

            // 图像高
            mHeight = FpCoder.twoByteToInt(hegBuf);
            // 分辨率
            mDPI = FpCoder.twoByteToInt(dpiBuf);
            Logs.i(TAG, "size:" + mImgSize + " width:"
                    + mWidth + " height:" + mHeight + " dpi:" + mDPI);
            // The fields are stored before this check. A size outside 0..100000, or a negative
            // dimension, gives -2, and spCmdDevImg then returns before any chunk is read. Example:
            // a header size of 120000 yields -2.
            if(mImgSize < 0 || mImgSize > 100000 || mWidth < 0 || mHeight < 0){
                nRet = -2;
            }
        }
        return nRet;
    }

    private int spCmdDevImg() {   //上传图像
        // Reads the header, then fetches the image in chunks of at most 16 KB. It may convert the
        // image, then scores it with TCFP and returns TCY_NOFP when the score fails the configured
        // rule.
        long startTime = System.currentTimeMillis();
        int nRet = spCmdDevFpHDR();
        if (nRet < 0) {
            Logs.e(TAG, "spCmdDevFpHDR error: " + nRet);
            return nRet;
        }
        Logs.e(TAG, "获取图像属性Time:" + (System.currentTimeMillis() - startTime) + "ms");

        // Each capture gets a new bImg of the size its header gives, so results already handed
        // out keep their own images.
        bImg = new byte[mImgSize];
        // The first chunk request advertises a full 16 KB.
        nRecvDatLen = MAX_USBFS_BUFFER_SIZE;
        //已接收的图像大小
        int nImgCurSize = 0;
        //上传命令偏移量
        int base = 0;
        int times = 0;
        //本次要读取的大小
        int nTrunkSize = MAX_USBFS_BUFFER_SIZE;
        byte[] bTempImg = new byte[MAX_USBFS_BUFFER_SIZE];
        //分批次接收指纹图像
        while ((nRet = doCommandIn(FpConst.CMD_RDIMG, FpConfig.getImageType(), base, times)) > 0) {
            Logs.e(TAG, "发送获取图像指令Time：" + (System.currentTimeMillis() - startTime) + "ms");
            nRet = read(bTempImg, 0, nTrunkSize);
            Logs.e(TAG, "读取图像Time：" + (System.currentTimeMillis() - startTime) + "ms");
            if (nRet < 0) {
                break;
            }
            base += nRet;
            // 超出图像大小时剩多少拷贝多少
            int remain = nImgCurSize + nRet > mImgSize ? mImgSize - nImgCurSize : nRet;
            times++;
            Logs.d(TAG, "remain:" + remain + " offset:" + base + " index:" + times);
            System.arraycopy(bTempImg, 0, bImg, nImgCurSize, remain);
            nImgCurSize += nRet;
            //接收请求回执
            nRet = read(new byte[64], 0, 64);
            Logs.e(TAG, "读取USB尾Time：" + (System.currentTimeMillis() - startTime));
            if (mImgSize - nImgCurSize < MAX_USBFS_BUFFER_SIZE) {
                nTrunkSize = mImgSize - nImgCurSize;
                nRecvDatLen = mImgSize - nImgCurSize;
            }
            if (nImgCurSize >= mImgSize) {
                break;
            }
        }

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        // Only an image with the FPC dimensions and the GA feature type is converted.
        // FpImage.doFpc2Ga writes into a new 92160-byte buffer, and the attributes are switched to
        // the GAI constants so later code sees the converted image.
        if (mWidth == FpImage.FPC_WIDE && mHeight == FpImage.FPC_HIGH && FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_GA) {
            byte[] gaRaw = new byte[92160];
            FpImage.doFpc2Ga(bImg, gaRaw);
            bImg = gaRaw;
            mWidth = FpImage.GAI_WIDE;
            mHeight = FpImage.GAI_HIGH;
            mDPI = FpImage.GAI_DPI;
        }
        Logs.e(TAG, "获取图像总Time:" + (System.currentTimeMillis() - startTime) + "ms");
        // Total bytes received, which can exceed mImgSize when the last chunk ran over.
        nRecvDatLen = nImgCurSize;

        //检查图像的质量
        int[] nImageAttr = new int[3];
        // The same attribute array goes to FpImage.setImageAttr and to the quality scorer.
        nImageAttr[0] = mWidth;
        nImageAttr[1] = mHeight;
        nImageAttr[2] = mDPI;
        FpImage.setImageAttr(nImageAttr);
        //计算图像质量
        int nScore = TCFP.getInstance().TCFP_GetQualityScore(bImg, bImg.length, nImageAttr);
        Logs.i(TAG, "ImageSize:" + bImg.length + " score:" + nScore);
        mQtyScore = nScore;
        // -5 makes callers capture again instead of failing. With view feature off and feature
        // types other than 5 and 16, the international setting accepts only scores below 4. In
        // every other case the score must reach FpConfig.getQualityScore().
        if (!FpConfig.isViewFeature() && FpConfig.getFeatureType() != FpConfig.FEATURE_TYPE_GA
                && FpConfig.getFeatureType() != FpConfig.FEATURE_TYPE_TCSY) {
            if (FpConfig.isInternationalFeature()) {
                if (nScore >= 4) {
                    nRet = FpConst.TCY_NOFP;
                }
            } else if (nScore < FpConfig.getQualityScore()) {
                nRet = FpConst.TCY_NOFP;
            }
        } else if (nScore < FpConfig.getQualityScore()) {
            nRet = FpConst.TCY_NOFP;
        }
        return nRet;
    }

    /**
     * Captures repeatedly while the no-argument isFuncTimeout() reports false. TCY_NOFP retries,
     * cancellation returns TCY_CNCL and clears the flag, and any other negative result becomes
     * TCY_NLNK.
     */
    private int devGetImg(int nTimeout) {
        Logs.d(TAG, "devGetImg Enter.");
        isFuncTimeout(nTimeout);
        boolean bTimeout = false;
        int nRet = 0;
        while (!(bTimeout = isFuncTimeout())) {
            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                return FpConst.TCY_CNCL;
            }
            if (isFuncTimeout()) {
                return FpConst.TCY_TMOT;
            }
            nRet = spCmdDevImg();
            if (nRet < 0) {
                //按压质量不对,继续按手指
                if (nRet == FpConst.TCY_NOFP) {
                    continue;
                }
                isFuncTimeout(nTimeout);
                return FpConst.TCY_NLNK;
            }
            Logs.i(TAG, "devGetImg:" + nRet);
            break;
        }
        // Only true when the loop condition ended the loop, for example after a run of TCY_NOFP
        // retries.
        if (bTimeout) {
            return FpConst.TCY_TMOT;
        }
        return nRet;
    }

    private int readClear() {
        // Drains one more 64-byte reply into bRecvBuf. Callers ignore its result.
        return read(bRecvBuf, 0, 64);
    }

    /**
     * 发送命令指令的默认设置
     */
    private byte[] getSendBytes() {
        // A new array on each call, so parameters patched for one command never carry into the
        // next. Only bytes 0–7 and 14–15 are preset; the rest start at zero.
        byte[] bytes = {0x55, 0x53, 0x42, 0x43,
                0x30, 0x38, (byte)0x8D, (byte)0x8D,
                0,0,0,0,
                0,0,0x0A,(byte)0xFF,
                0,0,0,0,
                0,0,0,0,
                0,0,0,0,
                0,0,0};
        return bytes;
    }

    private void HexOut(String tag, final byte[] bOut, int nOffSet, int nLen) {
        Logs.HexOut(tag,bOut,nOffSet,nLen);
    }

    /**
     * Sends CMD_HINTS with parameter 0 and discards the transfer result.
     */
    public FingerResult tcHint() {
        spCmdHint(0);
        return null;
    }


    /**
     * 获取设备信息
     */
    public FingerResult getDevInfo() {
        // On success the status is recvCmd's status-read count. The result text is the whole
        // reply, decoded with the platform charset and with NUL characters removed.
        Logs.i(TAG, "getDevInfo...");
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        StringBuffer info = new StringBuffer();
        nRet = spCmdDevInfo();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }else{
            // Copies exactly as many bytes as the data read returned. The vendor, sensor and
            // image-type fields are then taken from fixed widths of 4, 8 and 6 bytes.
            byte[] bInfo = new byte[nRecvDatLen];
            System.arraycopy(bRecvBuf, 0, bInfo, 0, nRecvDatLen);
            int index = 0;
            byte[] vendorBytes = new byte[4];
            System.arraycopy(bInfo, index, vendorBytes, 0, vendorBytes.length);
            info.append(new String(vendorBytes)+"-");
            index += vendorBytes.length;
            // 指纹模块型号
            byte[] sensorBytes = new byte[8];
            System.arraycopy(bInfo, index, sensorBytes, 0, sensorBytes.length);
            info.append(new String(sensorBytes)+"-");
            index += sensorBytes.length;
            // 图像类型
            byte[] imgTypeBytes = new byte[6];
            System.arraycopy(bInfo, index, imgTypeBytes, 0, imgTypeBytes.length);
            info.append(new String(imgTypeBytes));
            result.setStatus(nRet);
            result.setResult(new String(bInfo).replace("\0", ""));
        }
        return result;
    }
    /**
     * 获取设备SN
     */
    public FingerResult tcGetDevSn() {
        // The serial number is the first 32 bytes of the reply with NULs stripped. The status is
        // recvCmd's status-read count.
        Logs.i(TAG, "tcGetDevSn...");
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        String sSn = "";
        nRet = spCmdDevSn();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }else{
            byte[] bSn = new byte[nRecvDatLen];
            HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
            System.arraycopy(bRecvBuf, 0, bSn, 0, nRecvDatLen);
            byte[] snBytes = new byte[32];
            System.arraycopy(bSn, 0, snBytes, 0, snBytes.length);
            sSn = new String(snBytes).replace("\0", "");
            result.setStatus(nRet);
            result.setResult(sSn);
        }
        return result;
    }
    /**
     * Reads the 1024-byte flash area and returns it as text with NULs stripped. The status is 0 on
     * success.
     */
    public FingerResult tcGetDevFlash() {
        Logs.i(TAG, "tcGetDevFlash...");
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        nRet = spCmdReadFlash();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }else{
            byte[] bFls = new byte[nRecvDatLen];
            HexOut(TAG, bRecvBuf, 0, 16);
            System.arraycopy(bRecvBuf, 0, bFls, 0, nRecvDatLen);
            String flsStr = new String(bFls).replace("\0", "");
            result.setStatus(nRet);
            result.setResult(flsStr);
        }
        return result;
    }
    /**
     * 设置设备flash
     */
    public FingerResult tcSetDevFlash(String data) {
        Logs.i(TAG, "tcSetDevFlash");
        FingerResult result = new FingerResult(0);
        if (TextUtils.isEmpty(data)) {
            result.setStatus(FpConst.TCY_PARA);
            return result;
        }
        //一次写入的数据大小
        int nWriteLength = 1024;
        // Data is always sent as a full 1024-byte block, zero-padded. Text longer than 1024 bytes
        // in the default charset is refused with -3.
        if (data.getBytes().length > nWriteLength) {
            result.setStatus(FpConst.TCY_PARA);
            return result;
        }
        byte[] bData = new byte[nWriteLength];
        System.arraycopy(data.getBytes(), 0, bData, 0, data.getBytes().length);
        int nRet = 0;
        // Builds its own block instead of using getSendBytes. The 2-byte data length from
        // FpCoder.intTo2Byte goes at offsets 8 and 19, and for this data that is always 1024.
        byte[] sendCmdBuf = new byte[31];
        sendCmdBuf[0] = (byte) 0x55;
        sendCmdBuf[1] = (byte) 0x53;
        sendCmdBuf[2] = (byte) 0x42;
        sendCmdBuf[3] = (byte) 0x43;
        sendCmdBuf[4] = (byte) 0x90;
        sendCmdBuf[5] = (byte) 0xBA;
        sendCmdBuf[6] = (byte) 0x79;
        sendCmdBuf[7] = (byte) 0x79;
        sendCmdBuf[12] = (byte) (DIRECTION_OUT | 0);
        sendCmdBuf[14] = (byte) 0x10;
        sendCmdBuf[15] = (byte) 0xFF;
        sendCmdBuf[16] = (byte) FpConst.CMD_WRFLS;
        sendCmdBuf[17] = 0x00;
        sendCmdBuf[18] = 0x00;
        byte[] bLen = FpCoder.intTo2Byte(bData.length);
        System.arraycopy(bLen, 0, sendCmdBuf, 8, bLen.length);
        System.arraycopy(bLen, 0, sendCmdBuf, 19, bLen.length);
        HexOut(TAG, sendCmdBuf,0, sendCmdBuf.length);
        // 下发写入指令
        nRet = write(sendCmdBuf);
        if (nRet < 0) {
            Logs.e(TAG, "write cmd ret: " + nRet);
            return new FingerResult().setStatus(FpConst.TCY_NLNK);
        }
        // 写入具体数据
        nRet = write(bData);
        HexOut(TAG, bData,0, 16);
        if(nRet < 0){
            Logs.e(TAG, "write data ret: " + nRet);
            return new FingerResult().setStatus(FpConst.TCY_NLNK);
        }
        nRet = read(bRecvBuf, 0, 64);
        if(nRet < 0){
            Logs.e(TAG, "ret:" + nRet);
            return new FingerResult().setStatus(FpConst.TCY_NLNK);
        }
        // The readClear result is ignored, so status 0 is returned once the status read succeeded.
        readClear();
        return result;
    }

    /**
     * 设置TLV
     */
    public FingerResult tcSetDevTLV(String sn, String lic) {
        // Reads the device TLV through updateTLV with the serial and license patched in, then
        // writes it back with command 0x0C. The license arrives as a hex string decoded by
        // FpCoder.hexStringToBytes. A null TLV gives -3 and any transfer failure gives -15.
        Logs.i(TAG, "tcSetDevLic...");
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        byte[] tlv = null;

        tlv = updateTLV(sn.getBytes(), FpCoder.hexStringToBytes(lic));
        if(tlv == null){
            result.setStatus(-3);
            return result;
        }

        byte[] sendCmdBuf = new byte[31];
        sendCmdBuf[0] = (byte) 0x55;
        sendCmdBuf[1] = (byte) 0x53;
        sendCmdBuf[2] = (byte) 0x42;
        sendCmdBuf[3] = (byte) 0x43;
        sendCmdBuf[4] = (byte) 0x90;
        sendCmdBuf[5] = (byte) 0xBA;
        sendCmdBuf[6] = (byte) 0x79;
        sendCmdBuf[7] = (byte) 0x79;
        sendCmdBuf[12] = (byte) (DIRECTION_OUT | 0);

        sendCmdBuf[14] = (byte) 0x10;
        sendCmdBuf[15] = (byte) 0xFF;
        sendCmdBuf[16] = (byte) 0x0C;  //命令
        sendCmdBuf[17] = 0x00;
        sendCmdBuf[18] = 0x00;
        //要发送的数据长度
        byte[] intTo2Byte = FpCoder.intTo2Byte(tlv.length);
        System.arraycopy(intTo2Byte, 0, sendCmdBuf, 8, intTo2Byte.length);
        //设置包数据长度
        System.arraycopy(intTo2Byte, 0, sendCmdBuf, 19, intTo2Byte.length);
        HexOut(TAG, sendCmdBuf,0, sendCmdBuf.length);
        nRet = write(sendCmdBuf);
        if (nRet < 0) {
            Logs.e(TAG, "ret:" + nRet);
            return new FingerResult().setStatus(-15);
        }
        nRet = write(tlv);
        HexOut(TAG, tlv,0, tlv.length);
        if (nRet < 0) {
            Logs.e(TAG, "ret:" + nRet);
            return new FingerResult().setStatus(-15);
        }
        nRet = read(bRecvBuf, 0, 64);
        if (nRet < 0) {
            Logs.e(TAG, "ret:" + nRet);
            return new FingerResult().setStatus(-15);
        }
        readClear();
        return result;
    }

    /**
     * 读取设备TLV，并替换其中的SN和授权码
     * @param sn
     * @param flsnos
     * @return 带长度头的新TLV，失败返回null
     */
    private byte[] updateTLV(byte[] sn, byte[] flsnos) {
        // Requires a serial of at least 7 bytes and a license of at least 48. It reads up to 4096
        // bytes. The first two are a length taken by FpCoder.twoByteToIntBig and capped at 4094,
        // and the entries after them are a 1-byte tag, a 2-byte length and the value.
        if(sn == null || flsnos ==null) {
            return null;
        }
        Logs.i(TAG, "sn.len:" + sn.length);
        Logs.i(TAG, "lic.len:" + flsnos.length);
        //设备SN至少7字节，lic码至少48字节
        if(sn.length < 7 || flsnos.length < 48){
            return null;
        }
        //读取TLV
        byte[] sendCmdBuf = new byte[31];
        byte[] reciveDataBuf = new byte[DEV_FLS_MAX_SIZE];
        //USB commd
        sendCmdBuf[0] = (byte) 0x55;
        sendCmdBuf[1] = (byte) 0x53;
        sendCmdBuf[2] = (byte) 0x42;
        sendCmdBuf[3] = (byte) 0x43;
        //Tag
        sendCmdBuf[4] = (byte) 0x80;
        sendCmdBuf[5] = (byte) 0xA1;
        sendCmdBuf[6] = (byte) 0x62;
        sendCmdBuf[7] = (byte) 0xCF;
        //数据长度 4096
        sendCmdBuf[9] = (byte) 0x10;
        //
        sendCmdBuf[12] = (byte) (DIRECTION_IN | 0);
        //
        sendCmdBuf[14] = (byte) 0x10;
        sendCmdBuf[15] = (byte) 0xFF;
        //命令
        sendCmdBuf[16] = (byte) 0x0B;
        //
        sendCmdBuf[20] = (byte) 0x10;
        int nRet = write(sendCmdBuf);
        if(nRet < 0){
            return null;
        }

        nRet = read(reciveDataBuf, 0, 4096);
        if(nRet < 0){
            return null;
        }
        byte[] intTlvLenBytes = new byte[2];
        System.arraycopy(reciveDataBuf, 0, intTlvLenBytes, 0, 2);
        int tlv_len = FpCoder.twoByteToIntBig(intTlvLenBytes);
        Logs.i(TAG, "tlv_len:" + tlv_len);
        if ((tlv_len < 0) || (tlv_len > DEV_FLS_MAX_SIZE - HDR_LEN)) {
            return null;
        }

        byte[] tlv = new byte[tlv_len];
        System.arraycopy(reciveDataBuf, 2, tlv, 0, tlv_len);

        HexOut(TAG, reciveDataBuf, 0, 8);

        int tagPos = 0;
        while(tagPos <= tlv.length -1){
            // Stops once fewer than three bytes remain for an entry header.
            if (tagPos + 2 >= tlv.length) {
                break;
            }
            byte tag = (byte) ((tlv[tagPos]) & 0xff);
            // Masking turns the two signed bytes into 0..65535. Example: 0x01, 0x80 gives 256 +
            // 128 = 384.
            int nLen = (int) (((tlv[tagPos+1] << 8) & 0xff00) | (tlv[tagPos+2] & 0xFF));
            Logs.i(TAG, "tagPos:" + tagPos);
            Logs.i(TAG, "tag:" + tag);
            Logs.i(TAG, "len:" + nLen);

            // 找到DEV_TAG_SN则替换
            byte tagSer = 0x04;
            byte tagLic = 0x0B;
            // Example: an entry 04 00 07 receives the first 7 serial bytes at positions tagPos+3
            // to tagPos+9, and the next tag is read at tagPos+10.
            if(tag == tagSer){
                // A value that would run past the end stops the walk, and the TLV is returned with
                // that entry unchanged.
                if(tagPos + 3 + nLen > tlv.length){
                    break;
                }
                // A value longer than the supplied data yields null, so tcSetDevTLV sends nothing.
                if (nLen > sn.length) {
                    return null;
                }

                // 找到标签后，在标签处更新数据
                System.arraycopy(sn, 0, tlv, tagPos + 3, nLen);
            }
            // 找到DEV_TAG_LSNO则替换
            if(tag == tagLic){
                if(tagPos + 3 + nLen > tlv.length){
                    break;
                }
                if (nLen > flsnos.length) {
                    return null;
                }

                // 找到标签后，在标签处更新数据
                System.arraycopy(flsnos, 0, tlv, tagPos + 3, nLen);
                // The walk ends at the first license entry, so later entries are never examined.
                break;
            }

            // 跳到下一个标签
            tagPos += 3 + nLen;
        }

        // The patched bytes go back behind the original two header bytes, so the returned array
        // keeps the device's length prefix.
        System.arraycopy(tlv, 0, reciveDataBuf, 2, tlv_len);
        byte[] reTlv = new byte[tlv_len + 2];
        System.arraycopy(reciveDataBuf, 0, reTlv, 0, reTlv.length);
        return reTlv;

    }

    /**
     * Tag values for parseTLV in tcGetDevTLV. updateTLV uses local variables with the same values.
     */
    private static final byte DEV_TAG_SN = (byte)0x04;  //抽取SN用的TAG
    private static final byte DEV_TAG_LSNO = (byte)0x0B;    //抽取授权码的TAG

    /**
     * 获取设备SN和lic码
     *
     */
    public FingerResult tcGetDevTLV() {
        // Reads up to 4096 bytes, then a 13-byte status. The parse skips the 2-byte prefix and
        // always covers 4094 bytes, whatever that prefix says. The returned status is the count
        // from the 13-byte read.
        Logs.i(TAG, "tcGetDevLic...");
        FingerResult result = new FingerResult(0);
        int nRet = 0;

        byte[] sendCmdBuf = new byte[31];
        byte[] reciveDataBuf = new byte[DEV_FLS_MAX_SIZE];
        //USB commd
        sendCmdBuf[0] = (byte) 0x55;
        sendCmdBuf[1] = (byte) 0x53;
        sendCmdBuf[2] = (byte) 0x42;
        sendCmdBuf[3] = (byte) 0x43;
        //Tag
        sendCmdBuf[4] = (byte) 0x80;
        sendCmdBuf[5] = (byte) 0xA1;
        sendCmdBuf[6] = (byte) 0x62;
        sendCmdBuf[7] = (byte) 0xCF;
        //数据长度 4096
        sendCmdBuf[9] = (byte) 0x10;
        //
        sendCmdBuf[12] = (byte) (DIRECTION_IN | 0);
        //
        sendCmdBuf[14] = (byte) 0x10;
        sendCmdBuf[15] = (byte) 0xFF;
        //命令
        sendCmdBuf[16] = (byte) 0x0B;
        //
        sendCmdBuf[20] = (byte) 0x10;
        nRet = write(sendCmdBuf);
        if(nRet < 0){
            return new FingerResult().setStatus(-15);
        }

        nRet = read(reciveDataBuf, 0, 4096);
        if(nRet < 0){
            return new FingerResult().setStatus(-15);
        }
        nRet = read(new byte[64], 0, 13);
        if (nRet < 0) {
            return new FingerResult().setStatus(-15);
        }

        byte[] tlv = new byte[DEV_FLS_MAX_SIZE - HDR_LEN];
        System.arraycopy(reciveDataBuf, 2, tlv, 0, DEV_FLS_MAX_SIZE - HDR_LEN);

        byte[] licByte = parseTLV(tlv, DEV_TAG_LSNO);
        String license = "";
        if (licByte != null) {
            license = FpCoder.bytesToHexString(licByte);
        }
        parseTLV(tlv, DEV_TAG_SN);

        result.setStatus(nRet);
        return result;
    }

    /**
     * 解析TLV
     * @param tlvBytes
     * @param dev_tag
     * @return 标签对应的数据，未找到返回null
     */
    private byte[] parseTLV(byte[] tlvBytes, byte dev_tag) {
        // Returns a copy of the first value whose tag matches, or null. A zero-filled tail parses
        // as tag 0 with length 0, so the walk crosses padding three bytes at a time until the
        // header check ends it.
        final byte DEV_TAG = dev_tag;
        int tagPos = 0;
        while (tagPos <= tlvBytes.length - 1) {
            byte tag = (byte) ((tlvBytes[tagPos]) & 0xff);
            int pos1 = tagPos + 1;
            int pos2 = tagPos + 2;
            if (pos1 >= tlvBytes.length || pos2 >= tlvBytes.length)
                return null;
            int nLen = (int) (((tlvBytes[pos1] << 8) & 0xff00) | (tlvBytes[pos2] & 0xFF));

            Logs.i(TAG, "tagPos:" + tagPos);
            Logs.i(TAG, "tag:" + tag);
            Logs.i(TAG, "len:" + nLen);

            // 找到指定标签则取出数据
            if (tag == DEV_TAG) {
                if (tagPos + 3 + nLen > tlvBytes.length - 1) {
                    break;
                }

                byte[] ds = new byte[nLen];
                System.arraycopy(tlvBytes, tagPos + 3, ds, 0, nLen);
                return ds;
            }

            // 跳到下一个标签
            tagPos += 3 + nLen;
        }
        return null;
    }

    public FingerResult tcBooTL() {
        // A failed boot command maps to TCY_NLNK; otherwise the status stays 0.
        Logs.i(TAG, "tcBooTL");
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        nRet = spCmdBooTL();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        return result;
    }

    public int tcIsPressed() {
        // Runs one full capture. A negative result means no acceptable image, and TCY_NOFP means
        // the quality rule failed.
        return spCmdDevImg();
    }
    public FingerResult tcGetImg(int overtime) {
        // Needs isInitOk. It captures through devGetImg and fills the raw bytes, a BMP from
        // FpImage.saveRawAsBmpBuf and the quality score. The trailing hint's result does not
        // change the returned status.
        Logs.d(TAG, "tcGetImg Enter.");
        FingerResult result = new FingerResult();
        if (!isInitOk) {
            result.setStatus(-19);
            return result;
        }

        int nRet = 0;
        //上传原始图像
        nRet = devGetImg(overtime);
        if (nRet < 0) {
            result.setStatus(nRet);
            return result;
        }
        Logs.i(TAG,"tcGetImg:" + nRet);
        FpImage fpImage = new FpImage();
        fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
        result.setRawBytes(bImg);
        result.setImgBytes(fpImage.getBmpImgBuf());
        result.setStatus(nRet);
        nRet = spCmdHint(0);
        Logs.d(TAG, "spCmdHint:" + nRet);
        return result.setQtyScore(mQtyScore);
    }

    /**
     * 获取指纹特征，返回模板
     *
     * @param overtime
     * @return
     */
    public FingerResult tcGetFeature(int overtime) {
        // Captures until a template is extracted or the no-argument isFuncTimeout() reports true,
        // and then returns TCY_TMOT. Quality failures retry, other capture errors return TCY_NLNK,
        // and a failed extraction loops to capture again.
        Logs.d(TAG, "tcGetFeature Enter.");
        FingerResult result = new FingerResult();
        isFuncTimeout(overtime);
        if (!isInitOk) {
            result.setStatus(-19);
            return result;
        }
        int[] nImageAttr = new int[3];
        nImageAttr[0] = mWidth;
        nImageAttr[1] = mHeight;
        nImageAttr[2] = mDPI;
        int nRet = 0;
        while(!isFuncTimeout()){
            if (isCancel()) {
                nCancelFlag = 0;
                return new FingerResult(FpConst.TCY_CNCL);
            }
            // 重复获取算法质量不对的图
            nRet = spCmdDevImg();
            if (nRet == FpConst.TCY_NOFP) {
                continue;
            } else if (nRet < 0) {
                return new FingerResult(FpConst.TCY_NLNK);
            }
            result =  getFeature();
            if (result.getStatus() >= 0 ) {
                spCmdHint(0);
                return result;
            }
        }
        return new FingerResult(FpConst.TCY_TMOT);
    }


    public FingerResult tcEnroll(int overtime, MsgCallback msgCallback) {
        // Collects three accepted templates within overtime milliseconds of wall-clock time.
        // Callback codes: 1 asks for a finger, -11 is sent while waiting for a capture that
        // returns TCY_NOFP, a nonzero image-check code reports a rejected image, and 4 carries
        // each accepted template. GA merges through getFeatureTempletExtract; other types use
        // TCFP_FeatureTemplateExtract.
        this.mCallback = msgCallback;
        long start_time = System.currentTimeMillis();
        FingerResult result = null;
        FingerResult f1, f2, f3;
        f1 = f2 = f3 = null;
        if (!isInitOk) {
            return new FingerResult().setStatus(-19);
        }
        // Starting at TCY_NOFP makes the first pass prompt for a finger instead of waiting.
        int nRet = FpConst.TCY_NOFP;
        int checkRet = 0;
        int times = 0;
        while (System.currentTimeMillis() - start_time <= overtime) {
            if (isCancel()) {
                nCancelFlag = 0;
                return new FingerResult(FpConst.TCY_CNCL);
            }
            // 上次取图成功，继续取图直到返回-5
            if (nRet != FpConst.TCY_NOFP && checkRet == 0) {
                sendMsg(-11, null);
                nRet = spCmdDevImg();
                continue;
            }
            // After an image-check rejection, the prompt 1 is not sent again, so the rejection
            // code stays the last message.
            if (checkRet == 0) {
                sendMsg(1, null);
            }
            nRet = spCmdDevImg();
            if (nRet == FpConst.TCY_NOFP) {
                checkRet = 0;
                continue;
            } else if (nRet < 0) {
                return new FingerResult(FpConst.TCY_NLNK);
            }
            if (FpConfig.isCheckFingerQty()) {
                //检查质量
                checkRet = FpCoder.CuiMinCheckImage(bImg, mWidth, mHeight, mDPI);
                if (checkRet != 0) {
                    sendMsg(checkRet, null);
                    continue;
                }
            }
            result = getFeature();
            if (result.getStatus() >= 0) {
                spCmdHint(0);
                if (times == 0) {
                    f1 = result;
                } else if (times == 1) {
                    f2 = result;
                } else if (times == 2) {
                    f3 = result;
                }
                times++;
                sendMsg(4, result);
                // This capture's result decides whether the next pass waits (anything but
                // TCY_NOFP) or prompts again.
                nRet = spCmdDevImg();
                if (times > 2) {
                    if (FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_GA) {
                        return getFeatureTempletExtract(f1, f2, f3);
                    }
                    final byte[] fea = new byte[512];
                    final byte[] bTemf1 = f1.getTemplate();
                    final byte[] bTemf2 = f2.getTemplate();
                    final byte[] bTemf3 = f3.getTemplate();
                    // Merges into a 512-byte buffer. A negative return means the three templates
                    // could not be combined (TCY_NSAM). Otherwise the merged bytes replace the
                    // template of the third result, which is then returned.
                    nRet = TCFP.getInstance().TCFP_FeatureTemplateExtract(bTemf1, bTemf2, bTemf3, fea);
                    Logs.i(TAG, "合成模板：" + nRet);
                    if (nRet < 0) {
                        return new FingerResult(FpConst.TCY_NSAM);
                    }
                    final byte[] bTemplet = new byte[nRet];
                    System.arraycopy(fea, 0, bTemplet, 0, nRet);
                    result.setTemplate(bTemplet);
                    return result;
                }
                continue;
            }
            // A getFeature failure reports TCY_NOFP and falls through to the reset below, so the
            // next pass prompts for a finger again.
            if (result.getStatus() == FpConst.TCY_CNCL) {
                return new FingerResult(FpConst.TCY_CNCL);
            } else if (result.getStatus() == FpConst.TCY_NLNK) {
                Logs.e(TAG, "nRet:" + result.getStatus());
                return new FingerResult(FpConst.TCY_NLNK);
            } else if (result.getStatus() != FpConst.TCY_TMOT && result.getStatus() != FpConst.TCY_NOFP) {
                return new FingerResult(result.getStatus());
            }
            nRet = FpConst.TCY_NOFP;
        }
        return new FingerResult(FpConst.TCY_TMOT);
    }

    /**
     * Forwards the action to the callback set by the current tcEnroll, if any.
     */
    private void sendMsg(int action, FingerResult result) {
        if (mCallback != null) {
            mCallback.call(action, result);
        }
    }

    /**
     * 获取指纹特征，返回模板
     * @return
     */
    private FingerResult getFeature() {
        // Extracts into a 512-byte buffer. With view feature on, the 28-byte header is prepended
        // to the image. With view feature off and type TCSY, no extraction runs and nRet stays 0,
        // giving an empty template.
        Logs.d(TAG, "getFeature...");
        FingerResult result = new FingerResult();
        int nRet = 0;
        result.setStatus(nRet);

        final int[] nImageAttr = new int[3];
        nImageAttr[0] = mWidth;
        nImageAttr[1] = mHeight;
        nImageAttr[2] = mDPI;
        final byte[] bFeature = new byte[512];

        if (FpConfig.isViewFeature()) {
            byte[] bImgAndHead = new byte[bImg.length + 28];
            System.arraycopy(bImgHead, 0, bImgAndHead, 0, 28);
            System.arraycopy(bImg, 0, bImgAndHead, 28, bImg.length);
            nRet = TCFP.getInstance().TCFP_FeatureExtract(bFeature, bImgAndHead, bImgAndHead.length, nImageAttr);
        } else if (FpConfig.getFeatureType() != FpConfig.FEATURE_TYPE_TCSY) {
            nRet = TCFP.getInstance().TCFP_FeatureExtract(bFeature, bImg, bImg.length, nImageAttr);
        }
        Logs.i(TAG, "feature length:" + nRet);
        if (nRet < 0) {
            Logs.i(TAG,"TCFP_FeatureExtract = " + nRet);
            return result.setStatus(FpConst.TCY_NOFP);
        } else {
            // The template is trimmed to the length the extractor returned.
            byte[] template = new byte[nRet];
            System.arraycopy(bFeature, 0, template, 0, nRet);
            result.setTemplate(template);
        }
        FpImage fpImage = new FpImage();
        result.setRawBytes(bImg);
        fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
        result.setImgBytes(fpImage.getBmpImgBuf());

        // The hint's result is only logged.
        nRet = spCmdHint(0);
        Logs.d(TAG,"spCmdHint:" + nRet);

        return result.setQtyScore(mQtyScore);
    }
    /*三个模板两两比对，全部通过后返回质量分最高的一个*/
    public FingerResult getFeatureTempletExtract(FingerResult r1, FingerResult r2, FingerResult r3) {
        // Each pair must reach FpConfig.getMatchScore(), checked in the order 1–2, 1–3, 2–3, and
        // the first miss returns TCY_NSAM. Each result's score is set to the sum of its two pair
        // scores.
        Logs.i(TAG, "getMatchScore = " + FpConfig.getMatchScore());
        byte[] f1 = r1.getTemplate();
        byte[] f2 = r2.getTemplate();
        byte[] f3 = r3.getTemplate();
        int score1 = TCFP.getInstance().TCFP_FeatureMatch(f1, f1.length, f2, f2.length);
        if (score1 < FpConfig.getMatchScore()) {
            Logs.e(TAG, "score1 = " + score1);
            return new FingerResult(FpConst.TCY_NSAM);
        }
        int score2 = TCFP.getInstance().TCFP_FeatureMatch(f1, f1.length, f3, f3.length);
        if (score2 < FpConfig.getMatchScore()) {
            Logs.e(TAG, "score2 = " + score2);
            return new FingerResult(FpConst.TCY_NSAM);
        }
        int score3 = TCFP.getInstance().TCFP_FeatureMatch(f2, f2.length, f3, f3.length);
        if (score3 < FpConfig.getMatchScore()) {
            Logs.e(TAG, "score3 = " + score3);
            return new FingerResult(FpConst.TCY_NSAM);
        }
        r1.setScore(score1 + score2);
        r2.setScore(score1 + score3);
        r3.setScore(score2 + score3);
        List<FingerResult> results = new ArrayList<>();
        results.add(r1);
        results.add(r2);
        results.add(r3);
        // Sorts by quality score, highest first, and the stable sort keeps r1 before r2 before r3
        // on ties. Example: quality 60, 75 and 70 return r2.
        Collections.sort(results, new Comparator<FingerResult>() {
            @Override
            public int compare(FingerResult o1, FingerResult o2) {
                return o2.getQtyScore()- o1.getQtyScore();
            }
        });
        for (FingerResult result : results) {
            Logs.i(TAG, "score = " + result.getScore() + ", qtyScore = " + result.getQtyScore());
        }
        return results.get(0);
    }
}
