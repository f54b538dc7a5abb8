package com.meldavik.fp.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Log;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.Logs;
import com.techshino.fingerprint.FPConfig;

/**
 * Inherits nCancelFlag and the isFuncTimeout pair from IComm: isFuncTimeout(int) is called to arm
 * a deadline and isFuncTimeout() to poll it.
 */
public class HidIDCComm extends IComm {

    private final static String TAG = HidIDCComm.class.getSimpleName();

    /**
     * Largest chunk requested per bulk read while streaming image data; the final read of an image
     * shrinks below it.
     */
    private static final int MAX_USBFS_BUFFER_SIZE = 16384; // 16 KiB
    /**
     * Size of one reply packet from the module: the expected length for short replies and the cap
     * on how many bytes of a sent frame are logged.
     */
    private static final int RECV_SIZE = 64;

    /**
     * Reads always use mInEndpoint and writes always use mOutEndpoint on this connection; the
     * constructor only stores them and does not claim or open anything.
     */
    private UsbDeviceConnection mConn;
    private UsbEndpoint mInEndpoint;
    private UsbEndpoint mOutEndpoint;

    /**
     * Raw image geometry used for quality scoring and BMP conversion: 256 × 360 = 92160 bytes, the
     * same value hard-coded as imgSize in the image stream loops.
     */
    private int mWidth = 256;
    private int mHeight = 360;
    private int mDPI = 500;
    /**
     * Set only when spCmdDevFea accepts a feature (score ≥ 40); tcGetFeature copies it into the
     * result.
     */
    private int mQualityScore = 0;
    /**
     * Raw image from the last image stream. tcGetFeature sets it to null before capturing, so a
     * non-null value afterwards means an image was read during that call, and every capture gets a
     * fresh array.
     */
    private byte[] bImg;
    /**
     * 512-byte feature assembled by spCmdDevFea from two reply reads; a new array is made each
     * time, so earlier FingerResults keep their own templates.
     */
    private byte[] bFea;
    private int mImgSize;

    private byte[] bSendBuf = null;
    private int nSendDatLen = 0;
    /**
     * Shared 1024-byte reply buffer that every parser reads from; each command overwrites it, so
     * fields must be extracted before the next command is sent.
     */
    private byte[] bRecvBuf = null;
    /**
     * Set to the byte count to request before each recvCmd, then replaced by the count actually
     * received (or the negative error), so it must be reset before every read.
     */
    private int nRecvDatLen = 0;

    private byte[] bImgHead = new byte[]{0x53, 0x59, 0x54, 0x43, 0x02, 0x00, 0x00, 0x01, 0x68, 0x01,
            (byte) 0xF4, 0x01, (byte) 0xF4, 0x01, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x68,
            0x01, 0x00, 0x00, 0x00, 0x00, 0x00};

    private int nTimeoutDoFeature = 18000;
    /**
     * Default read timeout in milliseconds; writes use mWriteTimeout instead.
     */
    private int nTimeoutDoComm = 5000;
    private int nTimeoutDoTemplt = 32000;
    private int mWriteTimeout = 4000;
    //默认指纹模块没连接成功
    private boolean isInitOk = false;
    /**
     * Progress listener stored by tcEnroll and used by sendMsg; while null, no messages are sent.
     */
    private MsgCallback mCallback;


    /**
     * Allocates the 1024-byte send and receive buffers and registers the serial and license
     * strings with FPConfig before any TCFP call in this class is made.
     */
    public HidIDCComm(UsbDeviceConnection usbDeviceConnection, UsbEndpoint inEndpoint, UsbEndpoint outEndpoint) {
        mConn = usbDeviceConnection;
        mInEndpoint = inEndpoint;
        mOutEndpoint = outEndpoint;
        bSendBuf = new byte[1024];
        bRecvBuf = new byte[1024];
        // 授权码
        FPConfig.setSn("YOUR_SERIAL_NUMBER");
        // license
        FPConfig.setLic("YOUR_LICENSE_KEY");
    }

    /**
     * Returns the length of the last reply, or the negative transfer result if the last recvCmd
     * failed.
     */
    public int getRecvDatLen() {
        return nRecvDatLen;
    }

    /**
     * Exposes the live reply buffer itself, so its contents change with the next command.
     */
    public byte[] getbRecvBuf() {
        return bRecvBuf;
    }

    /**
     * This flag is only set and read through these accessors; no command in this class checks it.
     */
    public void setInitOk(boolean initOk) {
        isInitOk = initOk;
    }

    public boolean isInitOk() {
        return isInitOk;
    }

    @Override
    public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
        return read(pbReadOutBuf, nStartPos, nWantReadLen, nTimeoutDoComm);
    }

    /**
     * nStartPos does not affect the transfer: bytes always land from index 0 of pbReadOutBuf.
     * Returns the bulkTransfer byte count, or a negative value on failure or timeout.
     */
    public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen, int timeout) {
        return mConn.bulkTransfer(mInEndpoint, pbReadOutBuf, nWantReadLen, timeout);
    }

    @Override
    public int write(byte[] data) {
        return mConn.bulkTransfer(mOutEndpoint, data, data.length,
                mWriteTimeout);
    }

    @Override
    public boolean isCancel() {
        return nCancelFlag == 1 ? true : false;
    }

    /**
     * Drains stale replies by reading 64-byte packets with a 50 ms timeout until a read returns
     * negative. This keeps a leftover reply from being parsed as the answer to the next command.
     * The loop only ends once the module has sent nothing for 50 ms.
     */
    public void clear() {
        int ret;
        do {
            long start = System.currentTimeMillis();
            ret = read(new byte[RECV_SIZE], 0, RECV_SIZE, 50);
            long end = System.currentTimeMillis();
            Logs.i(TAG, "clear:" + ret + " 耗时：" + (end - start) + "ms");
        } while (ret >= 0);
    }

    /**
     * @Description 设置取消标志
     */
    public void setCancel() {
        nCancelFlag = 1;
    }


    /**
     * @Description 发送命令字节
     */
    private int doCommand(int cmd) {
        return doCommand(cmd, null);

    }

    /**
     * @Description 包数据协议
     * <p>
     * Table1. 数据包结构：
     * 数据包长度 描述
     * 2 数据包头：字节内容固定0x00 0x3F
     * 4 数据包内容部分的长度
     * 数据包内容部分的长度 数据包内容
     * 2 校验和
     * 根据内容计算得来
     */
    private int doCommand(int cmd, byte[] data) {

        // Base frame: header 00 3F, length 2 (counting the 0x02 byte and the command byte), then
        // 0x02 and the command, which is truncated to one byte.
        byte[] cmdData = new byte[]{0x00, 0x3F, 0x00, 0x00, 0x00, 0x02, 0x02, (byte) cmd};
        if (data != null) {

            byte[] sendTempData = new byte[cmdData.length + data.length];
            int dataSize = 2 + data.length;
            byte[] dataSizeBytes = FpCoder.intTo4ByteBig(dataSize);
            System.arraycopy(cmdData, 0, sendTempData, 0, cmdData.length);
            System.arraycopy(data, 0, sendTempData, cmdData.length, data.length);
            // The length is written after both copies, overwriting the zero length at bytes 2–5
            // taken from cmdData.
            System.arraycopy(dataSizeBytes, 0, sendTempData, 2, dataSizeBytes.length);
            cmdData = sendTempData;
        }

        // The checksum covers the header and length bytes as well as the payload.
        byte[] check = doCheck(cmdData);
        byte[] sendData = new byte[cmdData.length + check.length];
        System.arraycopy(cmdData, 0, sendData, 0, cmdData.length);
        System.arraycopy(check, 0, sendData, cmdData.length, check.length);

        long start = System.currentTimeMillis();
        int nRet = write(sendData);
        long end = System.currentTimeMillis();
        if (nRet < 0) {
            return nRet;
        }
        // Logs at most the first 64 bytes of the frame.
        HexOut(TAG, sendData, 0, sendData.length > RECV_SIZE ? RECV_SIZE : sendData.length);
        Logs.e(TAG, "nRet:" + nRet + " 发送指令耗时：" + (end - start) + "ms");
        return nRet;
    }

    /**
     * @Description 接收命令字节
     */
    public int recvCmd() {
        int nRet = 0;
        // 开始读数据
        nRet = read(bRecvBuf, 0, nRecvDatLen);
        Logs.i(TAG, "read1 ret:" + nRet);
        nRecvDatLen = nRet;
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        return nRet;
    }

    /**
     * True when the serial-number command is sent and a reply of any content is read; the reply
     * itself is not checked.
     */
    public boolean isConnected() {
        return spCmdDevSn() >= 0;
    }

    /**
     * @Description 清空接收缓冲区
     */
    private int readClear() {
        byte[] bytes = new byte[1024];
        return read(bytes, 0, 256, 200);
    }

    /**
     * Builds a 64-byte zeroed packet whose first two bytes are 0x21 0x00.
     */
    private byte[] getSendBytes() {
        byte[] bytes = new byte[RECV_SIZE];
        bytes[0] = 0x21;
        bytes[1] = 0x00;
        return bytes;
    }

    private void HexOut(String tag, byte[] bOut, int nOffSet, int nLen) {
        Logs.HexOut(tag, bOut, nOffSet, nLen);


    }


    /**
     * @Description 激活设备
     */
    private int spCmdInit() {
        int nRet = 0;
        nRecvDatLen = RECV_SIZE;

        nRet = doCommand(FpConst.HID_IDC_INIT);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        return nRet;
    }

    /**
     * @return ((内容长度))
     * @Description 获取设备信息
     */
    private int spCmdDevInfo() {
        int nRet = 0;
        nRecvDatLen = 320;

        nRet = doCommand(FpConst.HID_IDC_INFO);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        // Bytes 2–5 of every reply hold the big-endian content length, as in the request frame.
        byte[] infoSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.fourByteToIntBig(infoSizeB);
        Logs.i(TAG, "spCmdDevInfo dataSize:" + infoSize);
        return nRet;
    }

    /**
     * @param id   声音 id
     * @param time 播放时长
     * @param fre  播放次数
     * @Description 设置模块播放固定声音
     */
    private int spCmdHint(int id, long time, int fre) {
        int nRet = 0;
        nRecvDatLen = RECV_SIZE;

        byte[] data = new byte[9];
        byte[] idBytes = new byte[1];
        idBytes[0] = (byte) id;
        byte[] timeBytes = FpCoder.intTo4ByteBig((int) time);
        byte[] times = FpCoder.intTo4ByteBig(fre);
        System.arraycopy(idBytes, 0, data, 0, idBytes.length);
        System.arraycopy(timeBytes, 0, data, 1, timeBytes.length);
        System.arraycopy(times, 0, data, 5, times.length);

        nRet = doCommand(FpConst.HID_IDC_LED, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        return nRet;
    }

    /**
     * @param iVoiceIndex1 语音索引 11-20
     * @param iVoiceIndex2 语音索引 11-20
     * @Description 设置模块播放声音组合，语音索引映射为设备的语音编码
     */
    private int spCmdHint(int iVoiceIndex1, int iVoiceIndex2) {
        int nRet = 0;
        int[] table = new int[]{28, 29, 30, 31, 32, 23, 24, 25, 26, 27};

        nRecvDatLen = RECV_SIZE;

        iVoiceIndex1 = (iVoiceIndex1 <= 20 && iVoiceIndex1 >= 11 ? table[iVoiceIndex1 - 11] : 0);
        iVoiceIndex2 = (iVoiceIndex2 <= 20 && iVoiceIndex2 >= 11 ? table[iVoiceIndex2 - 11] : 0);

        if (iVoiceIndex1 == 0 && iVoiceIndex2 == 0) {
            return -2;
        }
        // Because the both-zero case already returned, this runs whenever only the first index is
        // invalid, moving the valid code into the first slot.
        if (((iVoiceIndex1 == 0) || (iVoiceIndex2 == 0)) && iVoiceIndex1 == 0) {
            iVoiceIndex1 = iVoiceIndex2;
            iVoiceIndex2 = 0;
        }
        int out_len = 15;
        byte[] out = new byte[32];
        // out[0] holds the format byte 20; each delay that follows is a big-endian 16-bit
        // millisecond value.
        byte VoicePlayFormat = 20;
        short delay = 2000;

        out[0] = VoicePlayFormat;
        // 延时
        delay = 400 + 120;
        out[1] = (byte) (delay >> 8);
        out[2] = (byte) delay;
        // 音标
        out[3] = (byte) iVoiceIndex1;

        // One voice, or the same voice twice: [20, 02 08, code, 04 4C (1100 ms), 22, 0, 0], 9
        // bytes.
        if (iVoiceIndex2 == iVoiceIndex1 || iVoiceIndex2 == 0) {
            delay = 600 + 500;
            out[4] = (byte) (delay >> 8);
            out[5] = (byte) delay;
            out[6] = 22;
            out[7] = 0;
            out[8] = 0;
            out_len = 9;
        } else {
            // Two different voices: after the first code come 1100 ms (04 4C), 21, 700 ms (02 BC),
            // the second code, 1100 ms, 22, 0, 0, 15 bytes.
            delay = 400 + 700;
            out[4] = (byte) (delay >> 8);
            out[5] = (byte) delay;
            out[6] = 21;

            delay = 500 + 200;
            out[7] = (byte) (delay >> 8);
            out[8] = (byte) delay;
            out[9] = (byte) iVoiceIndex2;

            delay = 600 + 500;
            out[10] = (byte) (delay >> 8);
            out[11] = (byte) delay;
            out[12] = 22;
            out[13] = 0;
            out[14] = 0;
        }
        // Only the first out_len bytes of the 32-byte scratch array are sent.
        byte[] data = new byte[out_len];
        System.arraycopy(out, 0, data, 0, out_len);


        nRet = doCommand(FpConst.HID_IDC_HINT, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        return nRet;
    }

    /**
     * @Description 获取序列号
     */
    private int spCmdDevSn() {
        int nRet = 0;
        nRecvDatLen = RECV_SIZE;

        nRet = doCommand(FpConst.HID_IDC_ID);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        return nRet;
    }

    /**
     * @Description 获取图片
     */
    private int spCmdDevImg(int limit) {
        Logs.i(TAG, "spCmdDevImg enter...");
        int nRet = 0;

        nRet = doCommand(FpConst.HID_IDC_IMG);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        int imgSize = 92160;
        // Reuses bImg when it already holds 92160 bytes; otherwise allocates a new array.
        if (bImg == null || bImg.length < imgSize) {
            bImg = new byte[imgSize];
        }

        int offset = 0;

        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
        }
        nRet = read(bRecvBuf, 0, RECV_SIZE);
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }

        HexOut(TAG, bRecvBuf, 0, RECV_SIZE);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        }
        byte[] imgSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, imgSizeB, 0, imgSizeB.length);
        int imgLen = FpCoder.fourByteToIntBig(imgSizeB);
        Logs.i(TAG, "img size:" + imgLen);

        // 读图，首包中已有 56 字节图像数据，其余分块读取
        offset = 56;
        int readImgSize = MAX_USBFS_BUFFER_SIZE;
        byte[] bTempImg = new byte[readImgSize];
        System.arraycopy(bRecvBuf, 8, bImg, 0, 56);
        while (offset <= imgSize) {
            Logs.i(TAG, "readSize:" + readImgSize);
            nRet = read(bTempImg, 0, readImgSize);
            if (nRet < 0) {
                break;
            }
            Logs.i(TAG, "nRet:" + nRet);
            // Clamps the last copy so bImg never takes more than imgSize bytes; bytes beyond it in
            // that read are dropped.
            if (offset + nRet > imgSize) {
                nRet = imgSize - offset;
            }
            System.arraycopy(bTempImg, 0, bImg, offset, nRet);
            offset += nRet;
            Logs.d(TAG, " offset:" + offset);
            // Once a full chunk would overshoot, the request becomes the remaining count plus 64,
            // rounded down to a multiple of 64. At offset 81976, 10184 remain, so it asks for
            // (10184+64)/64*64 = 10240, copies 10184, reaches 92160 and stops.
            if (offset + MAX_USBFS_BUFFER_SIZE > imgSize) {
                readImgSize = (imgSize - offset + 64) / 64 * 64;
            }
            if (offset >= imgSize) {
                break;
            }
        }

        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }
        int[] imageAttr = new int[3];
        imageAttr[0] = mWidth;// 图像宽度
        imageAttr[1] = mHeight; // 图像高度
        imageAttr[2] = mDPI;

        // The same width, height and DPI are also published through FpImage.setImageAttr before
        // scoring.
        FpImage.setImageAttr(imageAttr);

        int score = TCFP.getInstance().TCFP_GetQualityScore(bImg, bImg.length, imageAttr);
        Logs.i(TAG, "ImageSize:" + bImg.length + " score:" + score);

        // Feature types up to 6 require a score of at least FpConfig.getQualityScore(); types 7
        // and above require a score below limit (devGetImg passes 4). Failing either test gives
        // TCY_NOFP.
        if (FPConfig.getFeatureType() <= 6) {
            if (score < FpConfig.getQualityScore()) {
                nRet = FpConst.TCY_NOFP;
            }
        } else if (FPConfig.getFeatureType() >= 7) {
            if (score >= limit) {
                nRet = FpConst.TCY_NOFP;
            }
        } else {
            nRet = FpConst.TCY_NOFP;
        }
        return nRet;
    }

    /**
     * @param encryId 为 -1 则表示特征不加密，否则为加密使用的密钥索引
     * @Description 获取特征
     */
    private int spCmdDevFea(int encryId) {
        Logs.i(TAG, "spCmdDevFea enter... encryId:" + encryId);
        int nRet = 0;
        nRecvDatLen = RECV_SIZE;
        //01: 返回数据中包含特征数据
        byte[] data = new byte[1];
        if (encryId != -1) {
            data = new byte[2];
            data[1] = (byte) encryId;
        }
        data[0] = 0x01;
        if (encryId == -1) {
            nRet = doCommand(FpConst.HID_IDC_FEA, data);
        } else {
            nRet = doCommand(FpConst.HID_IDC_FEA_ENCRY, data);
        }
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        HexOut(TAG, bRecvBuf, 0, 13);

        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        } else {
            if (bRecvBuf[7] == 0x67) {
                return -3;
            }
        }
        int score = bRecvBuf[8];
        Logs.d(TAG, "score:" + score);
        byte[] infoSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.fourByteToIntBig(infoSizeB);
        Logs.w(TAG, "info size:" + infoSize);

        byte[] temp = null;
        // The first packet is copied to temp before the second read, because recvCmd overwrites
        // bRecvBuf from index 0.
        if (infoSize > 512) {
            temp = new byte[RECV_SIZE];
            System.arraycopy(bRecvBuf, 0, temp, 0, temp.length);
            nRecvDatLen = 512;

            nRet = recvCmd();
        }

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        if (score >= 40) {
            if (temp == null) {
                return -2;
            }
            // 55 bytes come from the first packet (bytes 9–63) and 512 − 64 + 9 = 457 from the
            // second read, giving 512.
            bFea = new byte[512];
            System.arraycopy(temp, 9, bFea, 0, temp.length - 9);
            System.arraycopy(bRecvBuf, 0, bFea, temp.length - 9, bFea.length - temp.length + 9);

            mQualityScore = score;
        } else {
            nRet = FpConst.TCY_NOFP;
        }

        return nRet;
    }

    /**
     * @Description 同时获取图片和特征图片数据
     */
    private int spCmdDevFeaImg() {
        Logs.i(TAG, "spCmdDevFeaImg enter...");
        int nRet = 0;

        nRet = doCommand(FpConst.HID_IDC_FEA_IMG);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        int imgSize = 92160;
        // bImg is allocated only when null; tcGetFeature nulls it first, so each capture fills a
        // fresh array.
        if (bImg == null) {
            bImg = new byte[imgSize];
        }

        int offset = 0;

        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
        }
        nRet = read(bRecvBuf, 0, RECV_SIZE);
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }

        HexOut(TAG, bRecvBuf, 0, RECV_SIZE);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        }
        byte[] imgSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, imgSizeB, 0, imgSizeB.length);
        int imgLen = FpCoder.fourByteToIntBig(imgSizeB);
        Logs.i(TAG, "img size:" + imgLen);

        // 读图，首包中已有 56 字节图像数据，其余分块读取
        offset = 56;
        int readImgSize = MAX_USBFS_BUFFER_SIZE;
        byte[] bTempImg = new byte[readImgSize];
        System.arraycopy(bRecvBuf, 8, bImg, 0, 56);
        while (offset <= imgSize) {
            Logs.i(TAG, "readSize:" + readImgSize);
            nRet = read(bTempImg, 0, readImgSize);
            if (nRet < 0) {
                break;
            }
            Logs.i(TAG, "nRet:" + nRet);
            if (offset + nRet > imgSize) {
                nRet = imgSize - offset;
            }
            System.arraycopy(bTempImg, 0, bImg, offset, nRet);
            offset += nRet;
            Logs.d(TAG, " offset:" + offset);
            if (offset + MAX_USBFS_BUFFER_SIZE > imgSize) {
                readImgSize = (imgSize - offset + 64) / 64 * 64;
            }
            if (offset >= imgSize) {
                break;
            }
        }

        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }

        return nRet;
    }


    /**
     * @Description 同时获取图片（压缩）和特征图片数据
     */
    private int spCmdDevFeaImgCompress() {
        Logs.i(TAG, "spCmdDevFeaImgCompress enter...");
        int nRet = 0;

        nRet = doCommand(FpConst.HID_IDC_FEA_IMG_COMPRESS);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        int imgSize = 20480;
        if (bImg == null) {
            bImg = new byte[imgSize];
        }

        int offset = 0;

        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
        }
        nRet = read(bRecvBuf, 0, RECV_SIZE);
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }

        HexOut(TAG, bRecvBuf, 0, RECV_SIZE);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        }
        byte[] imgSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, imgSizeB, 0, imgSizeB.length);
        int imgLen = FpCoder.fourByteToIntBig(imgSizeB);
        Logs.i(TAG, "img size:" + imgLen);

        // 读图，首包中已有 56 字节图像数据，其余分块读取
        offset = 56;
        int readImgSize = MAX_USBFS_BUFFER_SIZE;
        byte[] bTempImg = new byte[readImgSize];
        System.arraycopy(bRecvBuf, 8, bImg, 0, 56);
        while (offset <= imgSize) {
            Logs.i(TAG, "readSize:" + readImgSize);
            nRet = read(bTempImg, 0, readImgSize);
            if (nRet < 0) {
                break;
            }
            Logs.i(TAG, "nRet:" + nRet);
            if (offset + nRet > imgSize) {
                nRet = imgSize - offset;
            }
            System.arraycopy(bTempImg, 0, bImg, offset, nRet);
            offset += nRet;
            Logs.d(TAG, " offset:" + offset);
            if (offset + MAX_USBFS_BUFFER_SIZE > imgSize) {
                readImgSize = (imgSize - offset + 64) / 64 * 64;
            }
            if (offset >= imgSize) {
                break;
            }
        }

        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }

        return nRet;
    }

    /**
     * @Description 获取指纹特征和图片
     * nRet < 0 出错代码
     **/
    private int spCmdDevFeaAndImg(boolean isGetImg, int encryId) {
        Logs.i(TAG, "spCmdDevFeaAndImg enter...");
        long start = System.currentTimeMillis();
        int nRet = spCmdDevFea(encryId);
        Logs.e(TAG, "获取特征耗时：" + (System.currentTimeMillis() - start) + "ms");
        if (nRet > 0 && isGetImg) {

            nRet = spCmdDevFeaImg();
            long end = System.currentTimeMillis();
            Logs.e(TAG, "获取图片耗时：" + (end - start) + "ms");

        }
        return nRet;
    }


    /**
     * @Description 单次检测手指按下接口
     */
    public int isDetectFinger() {
        Logs.i(TAG, "isDetectFinger...");
        isFuncTimeout(nTimeoutDoComm);
        int nRet = 0;
        nRecvDatLen = RECV_SIZE;

        nRet = doCommand(FpConst.HID_IDC_IS_PRESS);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        } else {
            if (bRecvBuf[7] != 0) {
                return -3;
            }

            if (bRecvBuf[8] == 0x01) {
                return 1;
            } else {
                return FpConst.TCY_NOFP;
            }
        }

    }


    /**
     * @Description 连续获取指纹图像
     */
    public int devGetImg(int timeout) {
        Logs.d(TAG, "devGetImg Enter.");
        isFuncTimeout(timeout);
        boolean isTimeout = false;
        int nRet = 0;
        do {
            isTimeout = isFuncTimeout();
            if (isTimeout) {
                break;
            }
            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                nRet = FpConst.TCY_CNCL;
                break;
            }

            if (isFuncTimeout()) {
                nRet = FpConst.TCY_TMOT;
                break;
            }
            nRet = spCmdDevImg(4);
            if (nRet < 0) {
                if (nRet == FpConst.TCY_NOFP) {
                    continue;
                }
                nRet = FpConst.TCY_NLNK;
                isFuncTimeout(timeout);
                break;
            }
            Logs.i(TAG, "devGetImg:" + nRet);

            break;
        } while (true);

        // A timeout seen at the top of the loop overrides whatever nRet held.
        if (isTimeout) {
            nRet = FpConst.TCY_TMOT;
        }

        return (nRet);
    }

    /**
     * @return nRet < 0 错误代码
     * @Description 获取指纹特征
     */
    public int devGetFea(int timeout, boolean isGetImg, int encryId) {
        Logs.d(TAG, "devGetFea Enter.");
        isFuncTimeout(timeout);
        boolean isTimeout = false;
        int nRet = 0;
        do {
            isTimeout = isFuncTimeout();
            if (isTimeout) {
                break;
            }

            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                nRet = FpConst.TCY_CNCL;
                break;
            }

            if (isFuncTimeout()) {
                nRet = FpConst.TCY_TMOT;
                break;
            }
            nRet = spCmdDevFeaAndImg(isGetImg, encryId);
            if (nRet < 0) {
                if (nRet == FpConst.TCY_NOFP) {
                    continue;
                }

                isFuncTimeout(timeout);
                break;
            }
            Logs.i(TAG, "devGetFea:" + nRet);

            break;
        } while (true);

        if (isTimeout) {
            nRet = FpConst.TCY_TMOT;
        }
        return (nRet);
    }

    /**
     * @param fea1
     * @param fea2
     * @Description 比对两个指纹特征
     */
    public int devMatch(byte[] fea1, byte[] fea2) {
        Logs.d(TAG, "devMatch Enter.");
        int nRet = 0;

        byte[] data = new byte[8 + fea1.length + fea2.length];
        byte[] sizeBytes = FpCoder.intTo4ByteBig(fea1.length);
        System.arraycopy(sizeBytes, 0, data, 0, 4);
        System.arraycopy(fea1, 0, data, 4, fea1.length);

        sizeBytes = FpCoder.intTo4ByteBig(fea2.length);

        System.arraycopy(sizeBytes, 0, data, 4 + fea1.length, 4);
        System.arraycopy(fea2, 0, data, 8 + fea1.length, fea2.length);

        nRecvDatLen = RECV_SIZE;
        long start = System.currentTimeMillis();
        nRet = doCommand(FpConst.HID_IDC_MATCH_2, data);
        Logs.i(TAG, "比对发送指令耗时：" + (System.currentTimeMillis() - start) + "ms");
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        Logs.i(TAG, "比对接收分数耗时：" + (System.currentTimeMillis() - start) + "ms");
        return nRet;
    }

    /**
     * @param fea1
     * @param encryptId1 -1表示特征没加密
     * @param fea2
     * @param encryptId2
     * @Description 比对指纹, 支持加密的特征
     */
    public int devMatch(byte[] fea1, int encryptId1, byte[] fea2, int encryptId2) {
        Logs.i(TAG, "devMatch Enter...");
        int nRet = 0;

        byte[] data = new byte[10 + fea1.length + fea2.length];
        byte[] encryptIdB = new byte[1];

        encryptIdB[0] = (byte) encryptId1;
        byte[] sizeBytes = FpCoder.intTo4ByteBig(fea1.length);
        System.arraycopy(encryptIdB, 0, data, 0, encryptIdB.length);
        System.arraycopy(sizeBytes, 0, data, 1, sizeBytes.length);
        System.arraycopy(fea1, 0, data, 5, fea1.length);

        encryptIdB[0] = (byte) encryptId2;
        sizeBytes = FpCoder.intTo4ByteBig(fea2.length);
        System.arraycopy(encryptIdB, 0, data, 5 + fea1.length, encryptIdB.length);
        System.arraycopy(sizeBytes, 0, data, 6 + fea1.length, sizeBytes.length);
        System.arraycopy(fea2, 0, data, 10 + fea1.length, fea2.length);

        nRecvDatLen = RECV_SIZE;

        nRet = doCommand(FpConst.HID_IDC_MATCH_2_ENCRYPT, data);

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();
        return nRet;
    }

    /**
     * @param updateData
     * @param sha1
     * @Description 升级指纹固件
     */
    public int update(byte[] updateData, byte[] sha1) {
        Logs.i(TAG, "升级固件...len:" + updateData.length);
        int nRet = 0;
        int pkLen = 10240;
        int dataNum = (int) Math.ceil(((double) updateData.length) / ((double) pkLen));
        Logs.d(TAG, "dataNum:" + dataNum);

        for (int i = 0; i < dataNum; i++) {

            byte[] pkData = new byte[pkLen];
            if (i == (dataNum - 1)) {
                pkData = new byte[updateData.length - ((i) * pkLen)];
                Logs.i(TAG, "最后一包len：" + pkData.length);
            }

            System.arraycopy(updateData, i * pkLen, pkData, 0, pkData.length);

            byte[] sendData = new byte[8 + pkData.length];
            byte[] offset = FpCoder.intTo4ByteBig(i * pkLen);
            byte[] dataLen = FpCoder.intTo4ByteBig(pkData.length);
            System.arraycopy(offset, 0, sendData, 0, offset.length);
            System.arraycopy(dataLen, 0, sendData, 4, dataLen.length);
            System.arraycopy(pkData, 0, sendData, 8, pkData.length);

            nRecvDatLen = RECV_SIZE;
            nRet = doCommand(FpConst.HID_IDC_COS_DOWN, sendData);
            if (nRet < 0) {
                return FpConst.TCY_NLNK;
            }
            nRet = recvCmd();
            Logs.i(TAG, "ret:" + nRet);

            if (nRet < 0) {
                return FpConst.TCY_NLNK;
            }
            // Each packet must be acknowledged with a valid header and status byte 7 equal to 0,
            // else -2 or -3.
            if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
                return -2;
            }

            if (bRecvBuf[7] != 0x00) {
                return -3;
            }

        }

        Logs.i(TAG, "sha1.len=" + sha1.length);
        byte[] updateLenB = FpCoder.intTo4ByteBig(updateData.length);
        byte[] sendData = new byte[4 + sha1.length];
        System.arraycopy(updateLenB, 0, sendData, 0, updateLenB.length);
        System.arraycopy(sha1, 0, sendData, 4, sha1.length);
        nRecvDatLen = RECV_SIZE;
        nRet = doCommand(FpConst.HID_IDC_COS_UPDATE, sendData);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        Logs.i(TAG, "ret:" + nRet);

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        HexOut(TAG, bRecvBuf, 0, 10);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        }

        if (bRecvBuf[7] != 0x00) {
            return -3;
        }
        return nRet;

    }

    /**
     * @param updateData
     * @param sha1
     * @Description 升级指纹固件
     */
    public FingerResult tcUpdate(byte[] updateData, byte[] sha1) {
        FingerResult result = new FingerResult(0);
        if (updateData == null || sha1 == null) {
            return result.setStatus(FpConst.TCY_PARA);
        }

        int nRet = update(updateData, sha1);
        if (nRet < 0) {
            return result.setStatus(nRet);
        }
        return result;

    }

    /**
     * @param voiceIndex1 语音索引 11-20
     * @param voiceIndex2 语音索引 11-20
     * @Description 模块播放声音组合
     */
    public FingerResult tcHint(int voiceIndex1, int voiceIndex2) {
        Logs.i(TAG, "tcHint...");
        FingerResult result = new FingerResult(0);

        int nRet = spCmdHint(voiceIndex1, voiceIndex2);

        if (nRet < 0) {

            return result.setStatus(FpConst.TCY_NLNK);
        }

        return result;
    }

    /**
     * @Description 获取设备信息
     */
    public FingerResult getDevInfo() {
        Logs.i(TAG, "getDevInfo...");
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        String info = "";

        nRet = spCmdDevInfo();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return result.setStatus(-2);
        }

        byte[] infoSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.fourByteToIntBig(infoSizeB);
        Logs.i(TAG, "info size:" + infoSize);
        if (infoSize < 120 || infoSize > bRecvBuf.length - 8) {
            return result.setStatus(-2);
        }
        byte[] bInfo = new byte[infoSize];
        System.arraycopy(bRecvBuf, 8, bInfo, 0, bInfo.length);

        StringBuffer infoBuff = new StringBuffer();

        byte[] idB = new byte[2];
        System.arraycopy(bInfo, 0, idB, 0, idB.length);
        String id = new String(idB);
        infoBuff.append(id + "-");

        byte[] devIdB = new byte[2];
        System.arraycopy(bInfo, 2, devIdB, 0, devIdB.length);
        String devTypeId = new String(devIdB);
        infoBuff.append(devTypeId + "-");

        byte[] vidB = new byte[20];
        System.arraycopy(bInfo, 4, vidB, 0, vidB.length);
        String vid = new String(vidB);
        infoBuff.append(vid + "-");

        byte[] devB = new byte[64];
        System.arraycopy(bInfo, 24, devB, 0, devB.length);
        String devId = new String(devB);
        infoBuff.append(devId + "-");

        byte[] firmwareB = new byte[32];
        System.arraycopy(bInfo, 88, firmwareB, 0, 32);
        String firmwareV = new String(firmwareB);
        infoBuff.append(firmwareV);

        result.setResult(infoBuff.toString());
        return result;
    }

    /**
     * @Description 获取序列号
     */
    public FingerResult getDevSn() {
        Logs.i(TAG, "getDevSn...");
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        String sSn = "";

        nRet = spCmdDevSn();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }

        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return result.setStatus(-2);
        }
        byte[] bSn = new byte[nRecvDatLen];
        // 返回数据在bRecvBuf中，需要去掉结束字节sum
        byte[] infoSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.fourByteToIntBig(infoSizeB);
        Logs.i(TAG, "info size:" + infoSize);
        // The content length counts the two bytes 0x02 and the command, so infoSize − 2 data bytes
        // follow the 8-byte header.
        if (infoSize < 2 || infoSize - 2 > bRecvBuf.length - 8) {
            return result.setStatus(-2);
        }
        byte[] bInfo = new byte[infoSize - 2];
        System.arraycopy(bRecvBuf, 8, bInfo, 0, bInfo.length);
        // substring(0, 11) keeps the first 11 characters and throws
        // StringIndexOutOfBoundsException when the decoded text is shorter.
        result.setResult(new String(bInfo).substring(0, 11));
        return result;
    }

    /**
     * @Description 获取图片
     */
    public FingerResult tcGetImg(int nTimeout) {
        Logs.d(TAG, "tcGetImg Enter.");
        FingerResult result = new FingerResult();
        int nRet = 0;

        nRet = devGetImg(nTimeout);

        if (nRet < 0) {
            return result.setStatus(nRet);
        }
        Logs.i(TAG, "tcGetImg:" + nRet);


        FpImage fpImage = new FpImage();
        fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
        result.setImgBytes(fpImage.getBmpImgBuf());
        result.setRawBytes(bImg);
        result.setStatus(nRet);
        return result;
    }

    /**
     * @return 状态 < 0 为出错代码，否则包含特征、质量分数和图像
     * @Description 获取指纹特征和图像
     */
    public FingerResult tcGetFeature(int timeout, int encryptId) {
        return tcGetFeature(timeout, encryptId, false);
    }


    /**
     * @return 状态 < 0 为出错代码，否则包含特征、质量分数和图像
     * @Description 获取指纹特征和图像，可选播放提示音
     */
    public FingerResult tcGetFeature(int timeout, int encryptId, boolean isHint) {
        Logs.d(TAG, "tcGetFeature Enter.");
        FingerResult result = new FingerResult();

        bImg = null;
        int nRet = devGetFea(timeout, true, encryptId);
        if (nRet < 0) {
            return result.setStatus(nRet);
        }

        if (isHint) {
            spCmdHint(3, 100, 1);
        }
        result.setStatus(nRet);
        result.setTemplate(bFea);
        result.setScore(mQualityScore);
        FpImage fpImage = new FpImage();
        if (bImg != null) {
            Logs.i(TAG, "压缩图片size = " + bImg.length);
            fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
            result.setRawBytes(bImg);
            result.setImgBytes(fpImage.getBmpImgBuf());

        }

        return result;
    }


    /**
     * @return 状态 < 0 为出错代码，否则包含特征、质量分数，isGetImg 时还包含图像和压缩图像
     * @Description 获取指纹特征，可选获取图像
     */
    public FingerResult tcGetFeature(int timeout, int encryptId, boolean isHint, boolean isGetImg) {
        Logs.d(TAG, "tcGetFeature Enter.");
        FingerResult result = new FingerResult();

        bImg = null;
        int nRet = devGetFea(timeout, isGetImg, encryptId);
        if (nRet < 0) {
            return result.setStatus(nRet);
        }

        if (isHint) {
            spCmdHint(3, 100, 1);
        }
        result.setStatus(nRet);
        result.setTemplate(bFea);
        result.setScore(mQualityScore);
        FpImage fpImage = new FpImage();
        if (bImg != null) {
            Logs.i(TAG, "图片size = " + bImg.length);
            fpImage.saveRawAsBmpBuf(bImg, FpImage.GAI_WIDE, FpImage.GAI_HIGH, FpImage.GAI_DPI);

            byte[] compressRaw = new byte[20480];
            int ret = TCFP.getInstance().TCFP_Compress(bImg, bImg.length, new int[]{FpImage.GAI_WIDE, FpImage.GAI_HIGH, FpImage.GAI_DPI}, compressRaw, (byte) 0x00, 4, new byte[256]);
            Logs.i(TAG, "ret:" + ret + " width:" + mWidth + " height:" + mHeight);

            result.setRawBytes(bImg);
            result.setCompressRawBytes(ret < 0 ? null : compressRaw);
            result.setImgBytes(fpImage.getBmpImgBuf());
        }

        return result;
    }


    /**
     * @param fea1
     * @param fea2
     * @Description 指纹比对
     */
    public FingerResult tcMatch(byte[] fea1, byte[] fea2) {
        Logs.d(TAG, "tcMatch Enter.");
        FingerResult result = new FingerResult();
        long start = System.currentTimeMillis();
        int nRet = (devMatch(fea1, fea2));
        long end = System.currentTimeMillis();
        android.util.Log.i(TAG, "比对耗时：" + (end - start) + "ms");
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }

        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return result.setStatus(-2);
        }

        byte[] scoreBytes = new byte[2];
        System.arraycopy(bRecvBuf, 8, scoreBytes, 0, scoreBytes.length);
        int score = FpCoder.twoByteToIntBig(scoreBytes);
        Logs.i(TAG, "score:" + score);
        result.setScore(score);
        return result;
    }

    /**
     * @param fea1
     * @param encryptId1 -1 表示特征没加密
     * @param fea2
     * @param encryptId2
     * @Description 指纹比对
     */
    public FingerResult tcMatch(byte[] fea1, int encryptId1, byte[] fea2, int encryptId2) {
        Logs.d(TAG, "tcMatch Enter.");
        FingerResult result = new FingerResult();
        long start = System.currentTimeMillis();
        int nRet = (devMatch(fea1, encryptId1, fea2, encryptId2));

        long end = System.currentTimeMillis();
        Log.i(TAG, "比对耗时：" + (end - start) + "ms");

        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }

        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return result.setStatus(-2);
        }

        byte[] scoreBytes = new byte[2];
        System.arraycopy(bRecvBuf, 8, scoreBytes, 0, scoreBytes.length);
        int score = FpCoder.twoByteToIntBig(scoreBytes);
        Logs.i(TAG, "score:" + score);
        result.setScore(score);
        return result;
    }

    /**
     * @param timeout   超时时间
     * @param isEncrypt 采集的指纹特征是否加密，需要设置encryptId
     * @param encryptId 加密使用的密钥索引
     * @return 状态 < 0 为错误代码
     * @Description 注册，采集三次特征并校验一致性
     */
    public FingerResult tcEnroll(int timeout, boolean isEncrypt, int encryptId, MsgCallback msgCallback) {
        clear();
        mCallback = msgCallback;
        long start = System.currentTimeMillis();
        FingerResult result = null;
        FingerResult result1 = null;
        FingerResult result2 = null;
        FingerResult result3 = null;
        int nRet = FpConst.TCY_NOFP;
        int i = 0;
        // nRet starts as TCY_NOFP so the first pass goes straight to capture.
        while (System.currentTimeMillis() - start <= timeout) {
            if (isCancel()) {
                nCancelFlag = 0;
                return new FingerResult(FpConst.TCY_CNCL);
            }

            // 等待手指离开后再采集下一次
            if (nRet != FpConst.TCY_NOFP) {
                sendMsg(-11, null);
                nRet = spCmdDevFea(isEncrypt ? encryptId : -1);
                continue;
            } else {

                sendMsg(1, null);
                result = tcGetFeature(3000, isEncrypt ? encryptId : -1);

                if (result.getStatus() >= 0) {
                    spCmdHint(3, 100, 1);
                    if (i == 0) {
                        result1 = result;
                    } else if (i == 1) {
                        result2 = result;
                    } else if (i == 2) {
                        result3 = result;
                    }
                    i++;

                    sendMsg(4, result);
                    // Polled once right after a capture; any result other than TCY_NOFP sends the
                    // next passes into the waiting branch.
                    nRet = spCmdDevFea(isEncrypt ? encryptId : -1);

                    if (i <= 2) {
                        continue;
                    }

                    int code = 0;
                    if (isEncrypt) {
                        code = TCFP_FeatureTempletExtract(result1.getTemplate(), result2.getTemplate(), result3.getTemplate(), encryptId);
                    } else {
                        code = TCFP_FeatureTempletExtract(result1.getTemplate(), result2.getTemplate(), result3.getTemplate());
                    }
                    Logs.i(TAG, "合成模板：" + code);

                    // Any pair scoring 60 or less ends enrollment with TCY_NSAM instead of
                    // retrying.
                    if (code < 0) {
                        result = new FingerResult(FpConst.TCY_NSAM);
                        return result;
                    }
                    // 取质量分数最高的特征
                    if (result1.getScore() > result2.getScore()) {
                        result = result1;
                    } else {
                        result = result2;
                    }

                    if (result3.getScore() > result.getScore()) {
                        result = result3;
                    }
                    result.setStatus(0);
                    Logs.i(TAG, "质量分数：" + result.getScore());
                    return result;

                } else if (result.getStatus() == FpConst.TCY_CNCL) {
                    return new FingerResult(FpConst.TCY_CNCL);
                } else if (result.getStatus() == FpConst.TCY_NLNK) {
                    Logs.e(TAG, "nRet:" + result.getStatus());
                    return new FingerResult(FpConst.TCY_NLNK);
                } else if (result.getStatus() != FpConst.TCY_TMOT) {
                    return new FingerResult(result.getStatus());
                }
            }
        }
        return new FingerResult(FpConst.TCY_TMOT);
    }


    /**
     * @Description 设备测试
     */
    private int spCmdTest() {
        int nRet = 0;

        byte[] data = new byte[1];
        data[0] = 0x01;
        nRecvDatLen = RECV_SIZE;
        nRet = doCommand(0xF4, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        return nRet;
    }

    /**
     * @param iAlgorithm 算法标识
     * @param iKeyId     密钥索引
     * @param key        密钥
     * @return 成功（>=0） 失败（<0）
     * @Description 设备主密钥下发
     */
    public int loadMainKey(int iAlgorithm, int iKeyId, byte[] key) {
        clear();
        Logs.i(TAG, "loadMainkey...");
        int nRet = 0;
        byte[] data = new byte[4 + key.length];
        data[0] = (byte) iKeyId;
        data[1] = (byte) iAlgorithm;
        byte[] keySize = FpCoder.intTo2ByteBig(key.length);
        System.arraycopy(keySize, 0, data, 2, keySize.length);
        System.arraycopy(key, 0, data, 4, key.length);

        nRecvDatLen = RECV_SIZE;
        nRet = doCommand(FpConst.HID_IDC_MAIN_KEY, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        }
        if (bRecvBuf[7] != 0x00) {
            return -3;
        }
        return nRet;
    }

    /**
     * @param iMainKeyId 主密钥索引
     * @param iKeyId     密钥索引
     * @param key        密钥
     * @return 成功（>=0） 失败（<0）
     * @Description 设备工作密钥下发
     */
    public int loadWorkKey(int iMainKeyId, int iKeyId, byte[] key) {
        clear();
        Logs.i(TAG, "loadWorkKey...");
        int nRet = 0;
        byte[] data = new byte[4 + key.length];
        data[0] = (byte) iKeyId;
        data[1] = (byte) iMainKeyId;
        byte[] keySize = FpCoder.intTo2ByteBig(key.length);
        System.arraycopy(keySize, 0, data, 2, keySize.length);
        System.arraycopy(key, 0, data, 4, key.length);

        nRecvDatLen = RECV_SIZE;
        nRet = doCommand(FpConst.HID_IDC_WORK_KEY, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        }
        if (bRecvBuf[7] != 0x00) {
            return -3;
        }
        return nRet;
    }

    /**
     * @param bEncrypt   是否加密
     * @param iWorkKeyId 工作密钥索引
     * @param timeout    超时时间
     * @return 状态 < 0 为错误代码
     * @Description 注册，采集三次特征并校验一致性
     */
    public FingerResult registerFinger(boolean bEncrypt, int iWorkKeyId, long timeout) {
        clear();
        long start = System.currentTimeMillis();
        FingerResult result = null;
        FingerResult result1 = null;
        FingerResult result2 = null;
        FingerResult result3 = null;
        int nRet = FpConst.TCY_NOFP;
        int i = 0;
        while (System.currentTimeMillis() - start <= timeout) {
            if (isCancel()) {
                nCancelFlag = 0;
                return new FingerResult(FpConst.TCY_CNCL);
            }

            // 等待手指离开后再采集下一次
            if (nRet != FpConst.TCY_NOFP) {
                nRet = spCmdDevFea(bEncrypt ? iWorkKeyId : -1);
                continue;
            } else {
                result = tcGetFeature(3000, bEncrypt ? iWorkKeyId : -1);
                if (result.getStatus() >= 0) {
                    spCmdHint(3, 100, 1);
                    if (i == 0) {
                        result1 = result;
                    } else if (i == 1) {
                        result2 = result;
                    } else if (i == 2) {
                        result3 = result;
                    }
                    i++;
                    nRet = spCmdDevFea(bEncrypt ? iWorkKeyId : -1);
                    if (i <= 2) {
                        continue;
                    }

                    int code = 0;
                    if (bEncrypt) {
                        code = TCFP_FeatureTempletExtract(result1.getTemplate(), result2.getTemplate(), result3.getTemplate(), iWorkKeyId);
                    } else {
                        code = TCFP_FeatureTempletExtract(result1.getTemplate(), result2.getTemplate(), result3.getTemplate());
                    }

                    Logs.i(TAG, "合成模板：" + code);

                    if (code < 0) {
                        result = new FingerResult(FpConst.TCY_NSAM);
                        return result;
                    }
                    // 取质量分数最高的特征
                    if (result1.getScore() > result2.getScore()) {
                        result = result1;
                    } else {
                        result = result2;
                    }

                    if (result3.getScore() > result.getScore()) {
                        result = result3;
                    }
                    result.setStatus(0);
                    Logs.i(TAG, "质量分数：" + result.getScore());
                    return result;
                } else if (result.getStatus() == FpConst.TCY_CNCL) {
                    return new FingerResult(FpConst.TCY_CNCL);
                } else if (result.getStatus() == FpConst.TCY_NLNK) {
                    Logs.e(TAG, "nRet:" + result.getStatus());
                    return new FingerResult(FpConst.TCY_NLNK);
                } else if (result.getStatus() != FpConst.TCY_TMOT) {
                    return new FingerResult(result.getStatus());
                }
            }
        }
        return new FingerResult(FpConst.TCY_TMOT);
    }

    /**
     * @Description 单次读取指纹特征
     */
    public FingerResult readFinger(boolean bEncrypt, int iWorkKeyId, long timeout) {
        clear();
        return tcGetFeature((int) timeout, bEncrypt ? iWorkKeyId : -1, true);
    }

    /**
     * @Description 读取指纹并且与模板指纹比对
     */
    public FingerResult readFingerAndMatch(byte[] template, long timeout) {
        long start = System.currentTimeMillis();
        clear();
        if (template.length == 1024) {
            int voice1 = template[5];
            int voice2 = template[517];
            tcHint(voice1, voice2);
        }

        Logs.i(TAG, "清空缓存耗时：" + (System.currentTimeMillis() - start) + "ms");

        FingerResult result = tcGetFeature((int) timeout, -1, true, false);
        Logs.i(TAG, "提特征耗时：" + (System.currentTimeMillis() - start) + "ms");

        if (result.getStatus() < 0) {
            return result;
        }

        if (template.length == 1024) {
            byte[] template1 = new byte[512];
            byte[] template2 = new byte[512];
            System.arraycopy(template, 0, template1, 0, 512);
            System.arraycopy(template, 512, template2, 0, template.length - 512);
            FingerResult score1 = tcMatch(template1, result.getTemplate());
            FingerResult score2 = tcMatch(template2, result.getTemplate());
            return score1.getScore() > score2.getScore() ? score1 : score2;
        }

        FingerResult result1 = tcMatch(template, result.getTemplate());
        Logs.d(TAG, "比对耗时：" + (System.currentTimeMillis() - start) + "ms");
        return result1;
    }

    /**
     * @param in
     * @param out
     * @param keyId
     * @Description 加密数据
     */
    public int encryptData(byte[] in, byte[] out, int keyId) {
        clear();

        Logs.i(TAG, "encryptData...");
        int nRet = 0;
        byte[] data = new byte[5 + in.length];
        byte[] sizeBytes = FpCoder.intTo4ByteBig(in.length);
        data[0] = (byte) keyId;
        System.arraycopy(sizeBytes, 0, data, 1, 4);
        System.arraycopy(in, 0, data, 5, in.length);
        nRecvDatLen = RECV_SIZE;
        nRet = doCommand(FpConst.HID_IDC_ENCRYPT_DATA, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        HexOut(TAG, bRecvBuf, 0, 13);

        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        } else {
            if (bRecvBuf[7] != 0) {
                return -3;
            }
        }

        byte[] infoSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.fourByteToIntBig(infoSizeB) - 2;
        Logs.w(TAG, "info size:" + infoSize);
        if (infoSize < 0) {
            return -2;
        }

        byte[] temp = new byte[RECV_SIZE];
        System.arraycopy(bRecvBuf, 0, temp, 0, temp.length);
        if (infoSize + 10 > temp.length) {
            nRecvDatLen = 512;

            nRet = recvCmd();
        }

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        // For results over 56 bytes, the first 56 come from bytes 8–63 of the first packet and the
        // rest of out is filled from the start of the second read, so the copy length depends on
        // out.length.
        if (infoSize > (temp.length - 8)) {
            System.arraycopy(temp, 8, out, 0, temp.length - 8);
            System.arraycopy(bRecvBuf, 0, out, temp.length - 8, out.length - temp.length + 8);
        } else {
            System.arraycopy(temp, 8, out, 0, Math.min(infoSize, out.length));
        }
        return nRet;
    }

    /**
     * @param in
     * @param out
     * @param keyId
     * @Description 解密数据
     */
    public int decryptData(byte[] in, byte[] out, int keyId) {
        clear();

        Logs.i(TAG, "decryptData...");
        int nRet = 0;
        byte[] data = new byte[5 + in.length];
        byte[] sizeBytes = FpCoder.intTo4ByteBig(in.length);
        data[0] = (byte) keyId;
        System.arraycopy(sizeBytes, 0, data, 1, 4);
        System.arraycopy(in, 0, data, 5, in.length);
        nRecvDatLen = RECV_SIZE;
        nRet = doCommand(FpConst.HID_IDC_DECRYPT_DATA, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        HexOut(TAG, bRecvBuf, 0, 13);

        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        } else {
            if (bRecvBuf[7] != 0) {
                return -3;
            }
        }

        byte[] infoSizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.fourByteToIntBig(infoSizeB) - 2;
        Logs.w(TAG, "info size:" + infoSize);
        if (infoSize < 0) {
            return -2;
        }

        byte[] temp = new byte[RECV_SIZE];
        System.arraycopy(bRecvBuf, 0, temp, 0, temp.length);
        if (infoSize + 10 > temp.length) {
            nRecvDatLen = 512;

            nRet = recvCmd();
        }

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }

        if (infoSize > (temp.length - 8)) {
            System.arraycopy(temp, 8, out, 0, temp.length - 8);
            System.arraycopy(bRecvBuf, 0, out, temp.length - 8, out.length - temp.length + 8);
        } else {
            System.arraycopy(temp, 8, out, 0, Math.min(infoSize, out.length));
        }
        return nRet;
    }

    /**
     * @param deviceType 设备类型（未使用）
     * @param keyType    密钥类型
     * @param keyId      密钥ID
     * @return 存在：>=0  不存在：-4  其他：错误代码
     * @Description 密钥是否存在
     */
    public int isKeyExist(int deviceType, int keyType, int keyId) {
        clear();
        Logs.i(TAG, "isKeyExist..." + keyId);
        int nRet = 0;
        byte[] data = new byte[2];
        data[0] = (byte) keyType;
        data[1] = (byte) keyId;

        nRecvDatLen = RECV_SIZE;
        nRet = doCommand(FpConst.HID_IDC_IS_KEY_EXIST, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();

        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        HexOut(TAG, bRecvBuf, 0, 13);

        if (bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2) {
            return -2;
        } else {
            if (bRecvBuf[7] != 0) {
                return -3;
            }
        }

        if (bRecvBuf[8] == 0x01) {
            return nRet;
        }

        return FpConst.TCY_EMPT;
    }


    public int deCompressData(byte[] in, byte[] out) {
        Logs.i(TAG, "deCompressData...");
        return 0;
    }


    /**
     * @param fea1
     * @param fea2
     * @param fea3
     * @Description 合成模板
     */
    private int TCFP_FeatureTempletExtract(byte[] fea1, byte[] fea2, byte[] fea3) {
        FingerResult result1 = tcMatch(fea1, fea2);
        FingerResult result2 = tcMatch(fea1, fea3);
        FingerResult result3 = tcMatch(fea2, fea3);

        if (result1.getScore() > 60 && result2.getScore() > 60 && result3.getScore() > 60) {
            return 0;
        }

        return FpConst.TCY_FAIL;
    }

    /**
     * @param fea1
     * @param fea2
     * @param fea3
     * @param worKeyId
     * @Description 合成模板
     */
    private int TCFP_FeatureTempletExtract(byte[] fea1, byte[] fea2, byte[] fea3, int worKeyId) {
        FingerResult result1 = tcMatch(fea1, worKeyId, fea2, worKeyId);
        FingerResult result2 = tcMatch(fea1, worKeyId, fea3, worKeyId);
        FingerResult result3 = tcMatch(fea2, worKeyId, fea3, worKeyId);

        if (result1.getScore() > 60 && result2.getScore() > 60 && result3.getScore() > 60) {
            return 0;
        }

        return FpConst.TCY_FAIL;
    }


    private void sendMsg(int code, FingerResult result) {
        if (mCallback != null) {
            mCallback.call(code, result);
        }
    }

    /**
     * Sums the unsigned byte values into a short, which wraps modulo 65536; null gives {0, 0}. For
     * the base frame of a command c the sum is 0x3F + 2 + 2 + c, so c = 0x10 gives 0x0053 → 00 53.
     */
    private byte[] doCheck(byte[] cmd) {
        if (cmd == null) {
            return new byte[]{0, 0};
        }
        short temp = 0;
        for (byte b : cmd
                ) {
            temp += (b & 0xff);
        }
        return short2byte(temp);
    }

    /**
     * Big-endian split: i = 0 shifts by 8 for the high byte and i = 1 by 0 for the low byte, so
     * 0x1234 → {0x12, 0x34}.
     */
    public static byte[] short2byte(short s) {
        byte[] b = new byte[2];
        for (int i = 0; i < 2; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((s >> offset) & 0xff);
        }
        return b;
    }
}
