/*
 * Drives a fingerprint reader over a pair of USB bulk endpoints: it builds request frames, writes
 * them, and parses each reply out of one shared 1024-byte receive buffer. Each private spCmd
 * method sends one command through doCommand, which adds a length field and a two-byte additive
 * checksum. It then either sets nRecvDatLen and calls recvCmd, or reads the reply packets itself.
 * Public methods such as init, getDevInfo, setDMK, tcGetFeature and tcMatch call these senders and
 * turn the parsed bytes into int codes or FingerResult objects. Parsed output stays in fields
 * (bImg, bFea, mMacBytes, the SM4 fields, mQualityScore) between the spCmd call that fills them
 * and the public method that reads them, so two calls running at once on one instance would
 * overwrite each other's data.
 */
package com.meldavik.fp.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.util.Base64;
import android.util.Log;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.Logs;

/**
 * 通信类
 */
public class HidICBCComm extends IComm {
    /**
     * 日志标签
     */
    private static final String TAG = HidICBCComm.class.getSimpleName();

    /**
     * 分包大小
     */
    private static final int MAX_USBFS_BUFFER_SIZE = 16384;
    /**
     * Size of the first reply read. Each reply's first read asks for 64 bytes: a 6-byte header
     * plus 58 payload bytes, or 8 header bytes plus 56 payload bytes in the format that has a
     * marker at byte 6. MAX_USBFS_BUFFER_SIZE (16384) is the largest single read the chunked image
     * loops request after that first packet.
     */
    private static final int RECV_SIZE = 64;


    // USB相关属性
    private UsbDeviceConnection mConn; // 类似VC中的句柄
    /**
     * Every read goes to this endpoint and every write to mOutEndpoint, both over the connection
     * passed to the constructor.
     */
    private UsbEndpoint mInEndpoint; // 读端口
    private UsbEndpoint mOutEndpoint; // 写端口

    // 设备采图，宽高分辨率，位深,dpi
    private int mWidth = 152; // 宽
    /**
     * Together with mWidth this fixes the raw slice cut from a decoded single-frame image: 152 x
     * 200 = 30400 bytes starting at byte 46, which is handed to FpImage as a BMP at mDPI (363).
     */
    private int mHeight = 200; // 高
    private int mImgSize; // 图片大小
    private int mDPI = 363; // dpi
    private byte[] bImgHead = {0x53, 0x59, 0x54, 0x43, 0x02, 0x00, 0x00, 0x01, 0x68, 0x01, (byte) 0xF4,
            0x01, (byte) 0xF4, 0x01, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x68, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00
    };

    // 发送数据相关
    private byte[] bSendBuf = null;
    private int nSendDatLen = 0;
    // 接收数据大小
    private int nRecvDatLen = 0;
    // 接收数据缓冲区
    private byte[] bRecvBuf = null;
    /**
     * Score byte of the last feature accepted by spCmdDevFea(int). tcGetFeature(int, int, boolean)
     * copies it into its result.
     */
    private int mQualityScore = 0;

    /**
     * Last feature or template bytes. spCmdDevFea, spCmdDevSM2Fea and the two compose-template
     * methods fill it, and their public callers read it right after. The random-factor commands
     * store the payload text undecoded; spCmdDevFea(int) stores 512 bytes cut from two reads.
     */
    private byte[] bFea;
    /**
     * The 12-byte field that follows the image, feature or template text in the last SM2 image,
     * feature or template reply. The non-SM2 image reply does not set it.
     */
    byte[] mMacBytes;
    /**
     * Still-encoded image text from the SM2 image reply, kept beside the decoded copy in bImg.
     */
    byte[] mCryImageBytes;
    /**
     * This field and mSM4MACKey are the two 180-byte fields at the end of each SM2 image, feature
     * or template reply, in that order after the 12-byte MAC.
     */
    byte[] mSM4DataKey;
    byte[] mSM4MACKey;
    /**
     * Image buffer. It holds the decoded frame after spCmdDevOneImg or spCmdDevSM2Img.
     * spCmdDevFeaImg and spCmdDevFeaImgCompress fill it in place and allocate it only while it is
     * null.
     */
    private byte[] bImg;

    private int nTimeoutDoFeature = 18 * 1000; // 获取特征超时时间默认18s
    /**
     * Timeout in ms that read(byte[], int, int) passes on, so every recvCmd and every first reply
     * packet waits up to 5 s.
     */
    private int nTimeoutDoComm = 5 * 1000; // 向指纹仪发送通信命令超时时间默认5s
    private int nTimeoutDoTemplt = 32 * 1000; // 合成模板指令超时时间
    /**
     * Timeout in ms for write, used for every command frame.
     */
    private int mWriteTimeout = 4000;

    /**
     * Only setInitOk and isInitOk touch this flag; no command method here checks it before
     * sending.
     */
    private boolean isInitOk = false; // 读卡初始化

    private MsgCallback mCallback; // 消息回调


    /**
     * Keeps the connection and endpoints as given and allocates the 1024-byte buffers. bRecvBuf is
     * reused by every command, so each reply must be parsed before the next command is sent.
     */
    public HidICBCComm(UsbDeviceConnection usbDeviceConnection, UsbEndpoint inEndpoint,
                       UsbEndpoint outEndpoint) {

        this.mConn = usbDeviceConnection;
        this.mInEndpoint = inEndpoint;
        this.mOutEndpoint = outEndpoint;
        bSendBuf = new byte[1024];
        bRecvBuf = new byte[1024];
    }

    /**
     * 获取接收数据长度
     *
     * @return
     */
    public int getRecvDatLen() {
        // After recvCmd this holds the byte count actually read, or the negative transfer code,
        // not the length that was asked for.
        return nRecvDatLen;
    }

    /**
     * 获取接收缓冲区
     *
     * @return
     */
    public byte[] getbRecvBuf() {
        // Returns the live shared buffer itself, so its contents change with the next command.
        return bRecvBuf;
    }

    public void setInitOk(boolean isInitOk) {
        this.isInitOk = isInitOk;
    }

    public boolean isInitOk() {
        return isInitOk;
    }

    /**
     * 读取数据
     *
     * @param pbReadOutBuf 接收数据缓冲区
     * @param nStartPos    数据起始位置
     * @param nWantReadLen 接收多少个字节
     * @return
     */
    @Override
    public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
        // Uses the 5 s default communication timeout.
        return read(pbReadOutBuf, nStartPos, nWantReadLen, nTimeoutDoComm);
    }

    public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen, int timeout) {
        // bulkTransfer returns the number of bytes received, or a negative value on error or
        // timeout. At most nWantReadLen bytes arrive, and they are written from the start of
        // pbReadOutBuf.
        return mConn.bulkTransfer(mInEndpoint, pbReadOutBuf, nWantReadLen, timeout);
    }

    /**
     * 写数据
     *
     * @param data
     * @return
     */
    @Override
    public int write(byte[] data) {
        // Sends the whole array in one bulk transfer with the 4 s write timeout. doCommand gets
        // back the byte count or a negative error.
        return mConn.bulkTransfer(mOutEndpoint, data, data.length, mWriteTimeout);
    }

    /**
     * 用户是否取消
     *
     * @return true：取消
     */
    @Override
    public boolean isCancel() {
        // nCancelFlag is inherited from IComm. setCancel sets it to 1, and devGetFea resets it to
        // 0 when it acts on it.
        return (nCancelFlag == 1);
    }

    /**
     * 清除设备内的缓存数据
     */
    public void clear() {
        int ret = -1;
        // Drains anything the device still has queued. It keeps reading 64-byte packets with a 50
        // ms timeout and stops at the first read that returns a negative value, which is what a
        // quiet endpoint gives once the timeout lapses. Every packet it reads is discarded.
        do {
            long start = System.currentTimeMillis();
            ret = read(new byte[RECV_SIZE], 0, RECV_SIZE, 50);
            long end = System.currentTimeMillis();
            Logs.i(TAG, "clear:" + ret + " 耗时：" + (end - start) + "ms");
        } while (ret >= 0);
    }

    /**
     * 设置取消指令
     */
    public void setCancel() {
        // Only the flag is raised. A running devGetFea sees it at the top of its next retry, so a
        // feature request already on the wire still runs to its own end first.
        nCancelFlag = 1;
    }

    /**
     * 向指纹仪发送消息包
     *
     * @param cmd 指令包
     * @return
     */
    private int doCommand(int cmd) {
        // A frame with no payload keeps the template length 0x0002 in bytes 2-3.
        return doCommand(cmd, null);
    }

    /**
     * 向指纹仪发送消息包
     *
     * @param cmd  指令包
     * @param data 要发送的数据
     * @return
     */
    private int doCommand(int cmd, byte[] data) {
        // Bytes 0-1 are 0x00 0x3F, bytes 2-3 a big-endian length, byte 4 is 0x01 and byte 5 the
        // command code. The length counts byte 4, byte 5 and the payload, which is why dataSize
        // starts at 2. Example: a 9-byte payload gives dataSize 11, written as 0x00 0x0B.
        byte[] cmdData = new byte[]{0x0, 0x3F, 0x0, 0x02, 0x01, (byte) cmd};
        if (data != null) {
            byte[] sendTempData = new byte[cmdData.length + data.length];
            int dataSize = 2 + data.length;
            byte[] dataSizeBytes = FpCoder.intTo2ByteBig(dataSize);
            System.arraycopy(cmdData, 0, sendTempData, 0, cmdData.length);
            System.arraycopy(data, 0, sendTempData, cmdData.length, data.length);
            // Runs after the header copy so the new length overwrites the 0x0002 copied from the
            // template; done first, it would be overwritten by that copy.
            System.arraycopy(dataSizeBytes, 0, sendTempData, 2, dataSizeBytes.length);
            cmdData = sendTempData;
        }

        // The checksum covers header and payload, and its two bytes go after the payload. Example:
        // command 0x46 with no payload gives 00 3F 00 02 01 46, whose sum is 0x3F + 0x02 + 0x01 +
        // 0x46 = 0x88. So 00 88 is appended and an 8-byte frame is written.
        byte[] check = doCheck(cmdData);
        byte[] sendData = new byte[cmdData.length + check.length];
        //拼接Check
        System.arraycopy(cmdData, 0, sendData, 0, cmdData.length);
        System.arraycopy(check, 0, sendData, cmdData.length, check.length);

        long start = System.currentTimeMillis();
        int nRet = write(sendData);
        long end = System.currentTimeMillis();
        // A failed write is returned unchanged; the spCmd callers turn any negative value into -4.
        if (nRet < 0) {
            return nRet;
        }
        // 详细日志: only the frame header, as the data may carry key material
        HexOut(TAG, sendData, 0, 6);
        Logs.e(TAG, "nRet:" + nRet + " 发送指令耗时：" + (end - start) + "ms");
        return nRet;
    }

    /**
     * Reads up to nRecvDatLen bytes into bRecvBuf, then overwrites nRecvDatLen with the actual
     * count. Callers must therefore set the wanted length again before every call. A failed read
     * leaves nRecvDatLen negative and returns -4.
     */
    public int recvCmd() {
        int nRet = read(bRecvBuf, 0, nRecvDatLen);
        Logs.i(TAG, "read1 ret:" + nRet);
        nRecvDatLen = nRet;
        if (nRet < 0) {
            return -4;
        }
        return nRet;
    }

    public boolean isConnected() {
        // Treats the reader as connected when the serial-number request is written and its reply
        // read without a transfer error. The reply content is not checked.
        return spCmdDevSn() >= 0;
    }

    /**
     * 清除USB读缓冲区
     *
     * @return
     */
    private int readClear() {
        // One read of up to 256 bytes with a 200 ms timeout into a throwaway buffer. Unlike clear,
        // it does not repeat until the endpoint is empty.
        byte[] bytes = new byte[1024];
        return read(bytes, 0, 256, 200);
    }

    /**
     * 获取发送提示音指令
     *
     * @return
     */
    private byte[] getSendBytes() {
        // A 64-byte packet with 0x21 0x00 in its first two bytes and zeros after. It is returned
        // as is, not framed by doCommand.
        byte[] bytes = new byte[RECV_SIZE];
        bytes[0] = 0x21;
        bytes[1] = 0x0;
        return bytes;
    }

    /**
     * 输出数组详细信息
     *
     * @param bOut    打印数据
     * @param nOffSet 起始打印位置
     * @param nLen    打印数据长度
     */
    private void HexOut(String tag, byte[] bOut, int nOffSet, int nLen) {
        Logs.HexOut(tag, bOut, nOffSet, nLen);
    }

    /******************************命令解析******************************/
    /**
     * 设备初始化
     *
     * @return
     */
    private int spCmdInit() {
        // Shape shared by the simple spCmd methods. Set the expected reply length, send the
        // command, turn a failed write into -4, then read the reply into bRecvBuf and return the
        // byte count or -4. The reply is only logged here; init maps a positive count to 0.
        nRecvDatLen = RECV_SIZE;
        int nRet = doCommand(FpConst.ICBC_CMD_DEVICE_INIT);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        return nRet;
    }

    /**
     * 获取设备信息
     *
     * @return
     */
    private int spCmdDevInfo() {
        // The device info reply comes in a single transfer of up to 320 bytes; getDevInfo parses
        // it from bRecvBuf afterwards.
        nRecvDatLen = 320;
        int nRet = doCommand(FpConst.ICBC_CMD_GET_DEVICE_INFO);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        byte[] infoSizeB = new byte[2];
        // Bytes 2-3 of a reply are its big-endian length field, which is the payload length plus
        // 2. Here it is only logged, and the raw read count is returned.
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.twoByteToIntBig(infoSizeB);
        Logs.i(TAG, "spCmdDevInfo dataSize:" + infoSize);
        return nRet;
    }

    /**
     * 控制声光
     *
     * @param mode      模式
     * @param millis    时间
     * @param frequency 次数
     * @return
     */
    private int spCmdBeepAndLed(int mode, int millis, int frequency) {
        nRecvDatLen = RECV_SIZE;
        // Payload of 9 bytes: mode at 0, millis big-endian at 1-4, frequency big-endian at 5-8.
        // beepAndLed passes 3, 200, 1, which gives 03 00 00 00 C8 00 00 00 01.
        byte[] data = new byte[9];
        byte[] modeBytes = new byte[1];
        modeBytes[0] = (byte) mode;
        byte[] timeBytes = FpCoder.intTo4ByteBig(millis);
        byte[] times = FpCoder.intTo4ByteBig(frequency);
        System.arraycopy(modeBytes, 0, data, 0, modeBytes.length);
        System.arraycopy(timeBytes, 0, data, 1, timeBytes.length);
        System.arraycopy(times, 0, data, 5, times.length);
        // Same command code as spCmdHint(int, long, int), which builds the same 9-byte layout;
        // this variant also logs the reply's length field.
        int nRet = doCommand(FpConst.ICBC_CMD_HINT, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        byte[] infoSizeB = new byte[2];
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.twoByteToIntBig(infoSizeB);
        Logs.i(TAG, "spCmdBeepAndLed dataSize:" + infoSize);
        return nRet;
    }

    /**
     * 设备提示音
     *
     * @param id   提示音编号
     * @param time 时间
     * @param fre  次数
     * @return
     */
    private int spCmdHint(int id, long time, int fre) {
        nRecvDatLen = RECV_SIZE;
        byte[] data = new byte[9];
        byte[] idBytes = new byte[1];
        idBytes[0] = (byte) id;
        // The long time is narrowed to int and sent as 4 big-endian bytes, the same layout
        // spCmdBeepAndLed uses.
        byte[] timeBytes = FpCoder.intTo4ByteBig((int) time);
        byte[] times = FpCoder.intTo4ByteBig(fre);
        System.arraycopy(idBytes, 0, data, 0, idBytes.length);
        System.arraycopy(timeBytes, 0, data, 1, timeBytes.length);
        System.arraycopy(times, 0, data, 5, times.length);
        int nRet = doCommand(FpConst.ICBC_CMD_HINT, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        return nRet;
    }

    /**
     * 设备语音提示，播放一到两段语音
     *
     * @param iVoiceIndex1 第一段语音索引，11-20 有效
     * @param iVoiceIndex2 第二段语音索引，11-20 有效
     * @return
     */
    private int spCmdHint(int iVoiceIndex1, int iVoiceIndex2) {
        // Indexes 11-20 map to the table entries in order, e.g. 11 -> 28, 15 -> 32, 16 -> 23, 20
        // -> 27. Any other index becomes 0, which the steps below treat as absent.
        int[] table = {28, 29, 30, 31, 32, 23, 24, 25, 26, 27};
        nRecvDatLen = RECV_SIZE;

        if (iVoiceIndex1 <= 20 && iVoiceIndex1 >= 11) {
            iVoiceIndex1 = table[iVoiceIndex1 - 11];
        } else {
            iVoiceIndex1 = 0;
        }
        if (iVoiceIndex2 <= 20 && iVoiceIndex2 >= 11) {
            iVoiceIndex2 = table[iVoiceIndex2 - 11];
        } else {
            iVoiceIndex2 = 0;
        }
        // Neither index valid: nothing is sent and -2 is returned, which tcHint reports as status
        // -4.
        if (iVoiceIndex1 == 0 && iVoiceIndex2 == 0) {
            return -2;
        }
        // With only the second index valid, the two are swapped so the valid code sits in the
        // first slot. Example: (5, 12) maps to (0, 29) and becomes (29, 0).
        if ((iVoiceIndex1 == 0) || (iVoiceIndex2 == 0)) {
            if (iVoiceIndex1 == 0) {
                int temp = iVoiceIndex2;
                iVoiceIndex2 = iVoiceIndex1;
                iVoiceIndex1 = temp;
            }
        }
        byte[] data;
        int out_len = 15;
        // out is a scratch step list, and each delay is written big-endian in two bytes. The first
        // delay, 500 + 20 = 520, becomes 0x02 0x08.
        byte[] out = new byte[32];
        int delay = 500 + 20;
        out[0] = 0x14;
        out[1] = (byte) (delay >> 8);
        out[2] = (byte) delay;
        out[3] = (byte) iVoiceIndex1;
        // Two distinct voices give 15 bytes: 14 02 08 v1 04 4C 15 02 BC v2 04 4C 16 00 00, using
        // delays 1100 (0x044C) and 700 (0x02BC). A single voice, or the same index twice, takes
        // the else branch: 14 02 08 v1 04 4C 16 00 00, 9 bytes.
        if (iVoiceIndex2 != iVoiceIndex1 && iVoiceIndex2 != 0) {
            delay = 1100;
            out[4] = (byte) (delay >> 8);
            out[5] = (byte) delay;
            out[6] = 0x15;

            delay = 700;
            out[7] = (byte) (delay >> 8);
            out[8] = (byte) delay;
            out[9] = (byte) iVoiceIndex2;

            delay = 1100;
            out[10] = (byte) (delay >> 8);
            out[11] = (byte) delay;
            out[12] = 0x16;
            out[13] = 0;
            out[14] = 0;
        } else {
            delay = 1100;
            out[4] = (byte) (delay >> 8);
            out[5] = (byte) delay;
            out[6] = 0x16;
            out[7] = 0;
            out[8] = 0;
            out_len = 9;
        }
        // Only the first out_len bytes become the payload; the rest of the 32-byte scratch array
        // is dropped.
        data = new byte[out_len];
        System.arraycopy(out, 0, data, 0, out_len);

        // Sent under code 0x44 rather than an FpConst name. The reply is read but not parsed, so
        // only transfer errors produce a negative result.
        int nRet = doCommand(0x44, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        return nRet;
    }

    /**
     * 获取设备序列号
     *
     * @return
     */
    private int spCmdDevSn() {
        // getDevSn parses this reply from bRecvBuf; isConnected uses only the sign of this result.
        nRecvDatLen = RECV_SIZE;
        int nRet = doCommand(FpConst.ICBC_CMD_GET_DEVICE_ID);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        return nRet;
    }

    /**
     * 设置DMK
     *
     * @param data
     * @return
     */
    private int spCmdDevSetDMK(byte[] data) {
        // The key-loading senders below share this shape. setDMK, setDFK, setWorkKey and
        // setSM2kKey build their payloads and check the reply status in bRecvBuf afterwards.
        nRecvDatLen = RECV_SIZE;
        int nRet = doCommand(FpConst.ICBC_CMD_SET_DMK, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        return nRet;
    }

    /**
     * 注入密钥
     *
     * @param data
     * @return
     */
    private int spCmdDevSetDFK(byte[] data) {
        nRecvDatLen = RECV_SIZE;
        int nRet = doCommand(FpConst.ICBC_CMD_SET_DFK, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        return nRet;
    }

    /**
     * 设置WorkKey
     *
     * @param data
     * @return
     */
    private int spCmdDevSetWorkKey(byte[] data) {
        nRecvDatLen = RECV_SIZE;
        int nRet = doCommand(FpConst.ICBC_CMD_SET_WORK_KEY, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        return nRet;
    }

    /**
     * set SM2KEY
     *
     * @param data
     * @return
     */
    private int spCmdDevSetSM2Key(byte[] data) {
        nRecvDatLen = RECV_SIZE;
        int nRet = doCommand(FpConst.ICBC_CMD_SET_SM2, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        return nRet;
    }

    /**
     * get KeyInfo
     *
     * @param data
     * @return
     */
    private int spCmdDevKeyInfo(byte[] data) {
        // The reply is parsed afterwards by getDevKeyInfo; its length field is only logged here.
        nRecvDatLen = RECV_SIZE;
        int nRet = doCommand(FpConst.ICBC_CMD_GET_KEY_INFO, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        byte[] infoSizeB = new byte[2];
        System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
        int infoSize = FpCoder.twoByteToIntBig(infoSizeB);
        Logs.i(TAG, "spCmdDevKeyInfo dataSize:" + infoSize);
        return nRet;
    }

    /**
     * 获取图像指令
     *
     * @return
     */
    private int spCmdDevOneImg(byte[] data) {
        return spCmdDevOneImg(data, FpConst.ICBC_CMD_GET_IMAGE);
    }

    private int spCmdDevOneImg(byte[] data, int getImgType) {
        Logs.i(TAG, "spCmdDevOneImg enter...");
        // random bytes go out as the whole payload. tcGetOneFrameImg uses the plain image command,
        // while the SM2 and feature callers reuse this reader with the buffered-image command.
        int nRet = doCommand(getImgType, data);
        if (nRet < 0) {
            return -4;
        }
        // The 30400 default is replaced by the length the reply announces before it is used.
        int recvSize = 30400;
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
        }
        // First reply packet: 64 bytes read with the default timeout, holding the 6-byte header
        // and the first 58 payload bytes.
        nRet = read(bRecvBuf, 0, RECV_SIZE);
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }
        HexOut(TAG, bRecvBuf, 0, 64);
        // A valid reply has 00 01 in bytes 0-1, 1 in byte 4 and a status in byte 5. A nonzero
        // status is returned negated, e.g. status 3 gives -3. Any other header gives -2.
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[4] == 1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            byte[] dataSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, dataSizeB, 0, dataSizeB.length);
            // The length field counts 2 bytes beyond the payload, so 2 is subtracted. A payload
            // shorter than the 58 bytes already held is rejected.
            int recvLen = FpCoder.twoByteToIntBig(dataSizeB) - 2;
            Logs.i(TAG, "recv size:" + recvLen);
            if (recvLen < 58) {
                return -2;
            }

            recvSize = recvLen;
            byte[] recvData = new byte[recvLen];
            // 缓冲区大小
            int offset = 58;
            // offset marks how much of recvData is filled; the first 58 bytes come from the header
            // packet.
            int readImgSize = MAX_USBFS_BUFFER_SIZE;
            byte[] bTempData = new byte[MAX_USBFS_BUFFER_SIZE];
            System.arraycopy(bRecvBuf, 6, recvData, 0, 58);
            // Reads the rest in chunks of up to 16384 bytes. Example with recvLen 20000: offset
            // starts at 58, and a full read brings it to 16442. The 3558 bytes still missing round
            // up to a 3584-byte request ((3558 + 64) / 64 * 64). That read, trimmed to 3558,
            // reaches 20000 and ends the loop.
            while (offset <= recvSize) {
                Logs.i(TAG, "readSize:" + readImgSize);
                // 读取图像数据
                nRet = read(bTempData, 0, readImgSize);
                // A failed read ends the loop; the failure is returned below.
                if (nRet < 0) {
                    break;
                }
                Logs.i(TAG, "nRet:" + nRet);
                // Bytes beyond recvSize are dropped so the copy stays inside recvData.
                if ((offset + nRet) > recvSize) {
                    nRet = recvSize - offset;
                }
                // 拷贝接收到的数据
                System.arraycopy(bTempData, 0, recvData, offset, nRet);
                // 拷贝目的位置
                offset += nRet;

                Logs.d(TAG, " offset:" + offset);
                // Near the end the request shrinks to the remainder rounded up to whole 64-byte
                // packets. A remainder that is already a multiple of 64 still gains one more
                // packet, e.g. 128 becomes 192.
                if (offset + MAX_USBFS_BUFFER_SIZE > recvSize) {
                    readImgSize = ((recvSize - offset + 64) / 64) * 64;
                }
                if (offset >= recvSize) {
                    break;
                }
            }
            // 判断是否读取到完整数据
            if (nRet < 0) {
                Logs.e(TAG, "nRet:" + nRet);
                return nRet;
            }
            // Payload layout: base64 image text followed by a 12-byte MAC. Only the image part is
            // decoded into bImg; the MAC is logged but not stored.
            int macLen = 12;
            byte[] tempImgBase64 = new byte[recvLen - macLen];
            byte[] tempMacBase64 = new byte[macLen];
            System.arraycopy(recvData, 0, tempImgBase64, 0, tempImgBase64.length);
            System.arraycopy(recvData, tempImgBase64.length, tempMacBase64, 0, tempMacBase64.length);
            // android.util.Base64.decode throws IllegalArgumentException on text that is not valid
            // base64. Nothing here catches it, so it reaches the caller.
            byte[] img = Base64.decode(tempImgBase64, Base64.DEFAULT);
            bImg = img;
            Logs.i(TAG, "img.len=" + img.length);
            Logs.i(TAG, "mac=" + new String(tempMacBase64));

        } else {
            return -2;
        }
        return 0;

    }

    /**
     * 获取图像指令
     *
     * @return
     */
    private int spCmdDevSM2Img(byte[] data) {
        return spCmdDevSM2Img(data, FpConst.ICBC_CMD_GET_IMAGE_SM2);
    }

    /**
     * Same reading steps as spCmdDevOneImg, chunk sizes and 58-byte first packet included, sent
     * with the SM2 image command. Only the split of the finished payload differs.
     */
    private int spCmdDevSM2Img(byte[] data, int getImgType) {
        Logs.i(TAG, "spCmdDevSM2Img enter...");
        int nRet = doCommand(getImgType, data);
        if (nRet < 0) {
            return -4;
        }
        int recvSize = 30400;
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
        }
        nRet = read(bRecvBuf, 0, RECV_SIZE);
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }
        HexOut(TAG, bRecvBuf, 0, 64);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[4] == 1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            byte[] dataSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, dataSizeB, 0, dataSizeB.length);
            int recvLen = FpCoder.twoByteToIntBig(dataSizeB) - 2;
            Logs.i(TAG, "recv size:" + recvLen);
            if (recvLen < 58) {
                return -2;
            }

            recvSize = recvLen;
            byte[] recvData = new byte[recvLen];
            // 缓冲区大小
            int offset = 58;
            int readImgSize = MAX_USBFS_BUFFER_SIZE;
            byte[] bTempData = new byte[MAX_USBFS_BUFFER_SIZE];
            System.arraycopy(bRecvBuf, 6, recvData, 0, 58);
            while (offset <= recvSize) {
                Logs.i(TAG, "readSize:" + readImgSize);
                // 读取图像数据
                nRet = read(bTempData, 0, readImgSize);
                if (nRet < 0) {
                    break;
                }
                Logs.i(TAG, "nRet:" + nRet);
                if ((offset + nRet) > recvSize) {
                    nRet = recvSize - offset;
                }
                // 拷贝接收到的数据
                System.arraycopy(bTempData, 0, recvData, offset, nRet);
                // 拷贝目的位置
                offset += nRet;

                Logs.d(TAG, " offset:" + offset);
                if (offset + MAX_USBFS_BUFFER_SIZE > recvSize) {
                    readImgSize = ((recvSize - offset + 64) / 64) * 64;
                }
                if (offset >= recvSize) {
                    break;
                }
            }
            // 判断是否读取到完整数据
            if (nRet < 0) {
                Logs.e(TAG, "nRet:" + nRet);
                return nRet;
            }
            int macLen = 12;
            int sm4KeyLen = 180;
            int sm4MACKeyLen = 180;
            // Payload layout: base64 image, 12-byte MAC, 180-byte SM4 data key, 180-byte SM4 MAC
            // key, so at least 372 bytes are needed. Example: recvLen 41000 leaves 40628 bytes of
            // image text.
            if (recvLen < macLen + sm4KeyLen + sm4MACKeyLen) {
                return -2;
            }
            byte[] tempImgBase64 = new byte[recvLen - macLen - sm4KeyLen - sm4MACKeyLen];
            byte[] tempMacBase64 = new byte[macLen];
            byte[] tempSM4KeyBase64 = new byte[sm4KeyLen];
            byte[] tempSM4MACKeyBase64 = new byte[sm4MACKeyLen];
            System.arraycopy(recvData, 0, tempImgBase64, 0, tempImgBase64.length);
            System.arraycopy(recvData, tempImgBase64.length, tempMacBase64, 0, tempMacBase64.length);
            System.arraycopy(recvData, tempImgBase64.length + tempMacBase64.length, tempSM4KeyBase64, 0, tempSM4KeyBase64.length);
            System.arraycopy(recvData, tempImgBase64.length + tempMacBase64.length + tempSM4KeyBase64.length,
                    tempSM4MACKeyBase64, 0, tempSM4MACKeyBase64.length);

            // bImg receives the decoded image while mCryImageBytes keeps the encoded text. The MAC
            // and both key fields are stored as received for tcGetSM2OneFrameImg.
            byte[] img = Base64.decode(tempImgBase64, Base64.DEFAULT);
            bImg = img;
            mMacBytes = tempMacBase64;
            mCryImageBytes = tempImgBase64;
            mSM4DataKey = tempSM4KeyBase64;
            mSM4MACKey = tempSM4MACKeyBase64;
            Logs.i(TAG, "img.len=" + img.length);
            Logs.i(TAG, "img base64.len=" + tempImgBase64.length);
            Logs.i(TAG, "mac=" + new String(tempMacBase64));
            Logs.i(TAG, "sm4 key.len = " + tempSM4KeyBase64.length);
            Logs.i(TAG, "sm4 mac key.len = " + tempSM4MACKeyBase64.length);

        } else {
            return -2;
        }
        return 0;

    }

    /**
     * Requests a feature and reads a reply whose payload is feature text followed by a 12-byte
     * MAC. It arrives in two reads: the 64-byte header packet, then one read of up to 1024 bytes.
     */
    private int spCmdDevFea(int qualityScore, int pos, byte[] data) {
        Logs.i(TAG, "spCmdDevFea enter...");

        // Byte 0 is the quality score cast to a byte, byte 1 the position, then the random bytes.
        // tcGetFeature(String, int) sends 30.
        byte[] sendData = new byte[2 + data.length];
        sendData[0] = (byte) qualityScore;
        sendData[1] = (byte) pos;
        System.arraycopy(data, 0, sendData, 2, data.length);
        int nRet = doCommand(FpConst.ICBC_CMD_DO_FEATURE_2, sendData);
        if (nRet < 0) {
            return -4;
        }
        // Set after the write but still before recvCmd, which is all recvCmd needs.
        nRecvDatLen = RECV_SIZE;
        nRet = recvCmd();
        HexOut(TAG, bRecvBuf, 0, 64);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[4] == 1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            byte[] dataSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, dataSizeB, 0, dataSizeB.length);
            int recvLen = FpCoder.twoByteToIntBig(dataSizeB) - 2;
            Logs.i(TAG, "recv size:" + recvLen);

            int macLen = 12;
            // The payload must cover the 58 bytes already held plus the MAC, and the remainder
            // must fit one 1024-byte read, so the largest accepted payload is 1082 bytes.
            if (recvLen < macLen + 58 || recvLen - 58 > bRecvBuf.length) {
                return -2;
            }
            byte[] tempFeaBase64 = new byte[recvLen - macLen];
            byte[] tempMacBase64 = new byte[macLen];
            System.arraycopy(bRecvBuf, 6, tempFeaBase64, 0, 58);

            // This read reuses bRecvBuf, so the header packet is gone afterwards; the first 58
            // payload bytes were copied out before it.
            nRet = read(bRecvBuf, 0, bRecvBuf.length);
            if (nRet < 0) {
                return nRet;
            }
            // Fewer bytes than announced would leave old buffer bytes in the copies below.
            if (nRet < recvLen - 58) {
                return -2;
            }
            Logs.i(TAG, "ret: " + nRet);
            // tempFeaBase64.length - 64 + 6 is the number of feature bytes still missing after the
            // first 58. Example: recvLen 700 gives a 688-byte feature, with 630 bytes copied here
            // and the MAC taken from bytes 630-641 of this read. Together these are the 642 = 700
            // - 58 bytes the check above requires.
            System.arraycopy(bRecvBuf, 0, tempFeaBase64, 58, tempFeaBase64.length - 64 + 6);

            System.arraycopy(bRecvBuf, tempFeaBase64.length - 58, tempMacBase64, 0, tempMacBase64.length);

            bFea = tempFeaBase64;
            mMacBytes = tempMacBase64;

            Logs.i(TAG, "fea base64.len=" + tempFeaBase64.length);
            Logs.i(TAG, "mac=" + new String(tempMacBase64));
        } else {
            return -2;
        }
        return 0;
    }

    /**
     * Same request payload and header checks as spCmdDevFea(int, int, byte[]) but with the SM2
     * feature command. The whole payload is first gathered into recvData and then split into
     * feature text, MAC and the two SM4 fields.
     */
    private int spCmdDevSM2Fea(int qualityScore, int pos, byte[] data) {
        Logs.i(TAG, "spCmdDevSM2Fea enter...");

        byte[] sendData = new byte[2 + data.length];
        sendData[0] = (byte) qualityScore;
        sendData[1] = (byte) pos;
        System.arraycopy(data, 0, sendData, 2, data.length);
        int nRet = doCommand(FpConst.ICBC_CMD_DO_FEATURE_2_SM2, sendData);
        if (nRet < 0) {
            return -4;
        }
        nRecvDatLen = RECV_SIZE;
        nRet = recvCmd();
        HexOut(TAG, bRecvBuf, 0, 64);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[4] == 1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            byte[] dataSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, dataSizeB, 0, dataSizeB.length);
            int recvLen = FpCoder.twoByteToIntBig(dataSizeB) - 2;
            // At least 372 payload bytes are needed for the three fixed-size fields, and the part
            // after the header packet must fit one 1024-byte read, capping the payload at 1082.
            if (recvLen < 12 + 180 + 180 || recvLen - 58 > bRecvBuf.length) {
                return -2;
            }


            byte[] recvData = new byte[recvLen];
            Logs.i(TAG, "recv size:" + recvLen);

            System.arraycopy(bRecvBuf, 6, recvData, 0, 58);
            // One read carries the rest of the payload, recvLen - 58 bytes.
            nRet = read(bRecvBuf, 0, bRecvBuf.length);
            if (nRet < 0) {
                return nRet;
            }
            if (nRet < recvLen - 58) {
                return -2;
            }
            System.arraycopy(bRecvBuf, 0, recvData, 58, recvLen - 58);
            Logs.i(TAG, "ret: " + nRet);

            int macLen = 12;
            int sm4KeyLen = 180;
            int sm4MACKeyLen = 180;

            // Example: recvLen 900 leaves a 528-byte feature. The MAC then sits at 528-539, the
            // data key at 540-719 and the MAC key at 720-899.
            byte[] tempFeaBase64 = new byte[recvLen - macLen - sm4KeyLen - sm4MACKeyLen];
            byte[] tempMacBase64 = new byte[macLen];
            byte[] tempSM4KeyBase64 = new byte[sm4KeyLen];
            byte[] tempSM4MACKeyBase64 = new byte[sm4MACKeyLen];
            System.arraycopy(recvData, 0, tempFeaBase64, 0, tempFeaBase64.length);

            System.arraycopy(recvData, tempFeaBase64.length, tempMacBase64, 0, tempMacBase64.length);
            System.arraycopy(recvData, tempFeaBase64.length + tempMacBase64.length, tempSM4KeyBase64, 0, tempSM4KeyBase64.length);
            System.arraycopy(recvData, tempFeaBase64.length + tempMacBase64.length + tempSM4KeyBase64.length,
                    tempSM4MACKeyBase64, 0, tempSM4MACKeyBase64.length);

            bFea = tempFeaBase64;
            mMacBytes = tempMacBase64;

            mSM4DataKey = tempSM4KeyBase64;
            mSM4MACKey = tempSM4MACKeyBase64;

            Logs.i(TAG, "fea base64.len=" + tempFeaBase64.length);
            Logs.i(TAG, "mac=" + new String(tempMacBase64));
            Logs.i(TAG, "sm4 key.len = " + tempSM4KeyBase64.length);
            Logs.i(TAG, "sm4 mac key.len = " + tempSM4MACKeyBase64.length);
        } else {
            return -2;
        }
        return 0;
    }

    /**
     * 合成模板指令
     *
     * @param num    特征数量
     * @param random 随机因子
     * @return
     */
    private int spCmdComposeTemplate(int num, byte[] random) {
        // Asks the device to build a template from num collected features. The reply is parsed
        // exactly like spCmdDevFea(int, int, byte[]), leaving the template text in bFea and the
        // MAC in mMacBytes. composeTemplate sends 3.
        Logs.i(TAG, "spCmdComposeTemplate enter...");
        // Payload: the count as one byte, then the random bytes.
        byte[] sendData = new byte[1 + random.length];
        sendData[0] = (byte) num;
        System.arraycopy(random, 0, sendData, 1, random.length);
        int nRet = doCommand(FpConst.ICBC_CMD_DO_TEMPLATE, sendData);
        if (nRet < 0) {
            return -4;
        }
        nRecvDatLen = RECV_SIZE;
        nRet = recvCmd();
        HexOut(TAG, bRecvBuf, 0, 64);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[4] == 1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            byte[] dataSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, dataSizeB, 0, dataSizeB.length);
            int recvLen = FpCoder.twoByteToIntBig(dataSizeB) - 2;
            Logs.i(TAG, "recv size:" + recvLen);

            int macLen = 12;
            if (recvLen < macLen + 58 || recvLen - 58 > bRecvBuf.length) {
                return -2;
            }
            byte[] tempFeaBase64 = new byte[recvLen - macLen];
            byte[] tempMacBase64 = new byte[macLen];
            System.arraycopy(bRecvBuf, 6, tempFeaBase64, 0, 58);

            nRet = read(bRecvBuf, 0, bRecvBuf.length);
            if (nRet < 0) {
                return nRet;
            }
            // Fewer bytes than announced would leave old buffer bytes in the copies below.
            if (nRet < recvLen - 58) {
                return -2;
            }
            Logs.i(TAG, "ret: " + nRet);
            // Same split as the feature reply: the rest of the template text, then the 12-byte MAC
            // directly behind it in this read.
            System.arraycopy(bRecvBuf, 0, tempFeaBase64, 58, tempFeaBase64.length - 64 + 6);

            System.arraycopy(bRecvBuf, tempFeaBase64.length - 58, tempMacBase64, 0, tempMacBase64.length);

            bFea = tempFeaBase64;
            mMacBytes = tempMacBase64;

            Logs.i(TAG, "fea base64.len=" + tempFeaBase64.length);
            Logs.i(TAG, "mac=" + new String(tempMacBase64));
        } else {
            return -2;
        }
        return 0;
    }

    /**
     * 合成模板指令
     *
     * @param num    特征数量
     * @param random 随机因子
     * @return
     */
    private int spCmdComposeSM2Template(int num, byte[] random) {
        // SM2 form of the template command. The payload is the same, and the reply is split like
        // spCmdDevSM2Fea into template text, MAC and two 180-byte SM4 fields.
        Logs.i(TAG, "spCmdComposeSM2Template enter...");
        byte[] sendData = new byte[1 + random.length];
        sendData[0] = (byte) num;
        System.arraycopy(random, 0, sendData, 1, random.length);
        int nRet = doCommand(FpConst.ICBC_CMD_DO_TEMPLET_SM2, sendData);
        if (nRet < 0) {
            return -4;
        }
        nRecvDatLen = RECV_SIZE;
        nRet = recvCmd();
        HexOut(TAG, bRecvBuf, 0, 64);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[4] == 1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            byte[] dataSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, dataSizeB, 0, dataSizeB.length);
            int recvLen = FpCoder.twoByteToIntBig(dataSizeB) - 2;
            Logs.i(TAG, "recv size:" + recvLen);
            if (recvLen < 12 + 180 + 180 || recvLen - 58 > bRecvBuf.length) {
                return -2;
            }

            // Same bounds as the SM2 feature reply: at least 372 bytes, and no more than 58 +
            // 1024.
            byte[] recvData = new byte[recvLen];
            System.arraycopy(bRecvBuf, 6, recvData, 0, 58);

            nRet = read(bRecvBuf, 0, bRecvBuf.length);
            if (nRet < 0) {
                return nRet;
            }
            if (nRet < recvLen - 58) {
                return -2;
            }
            System.arraycopy(bRecvBuf, 0, recvData, 58, recvLen - 58);
            Logs.i(TAG, "ret: " + nRet);

            int macLen = 12;
            int sm4KeyLen = 180;
            int sm4MACKeyLen = 180;

            byte[] tempFeaBase64 = new byte[recvLen - macLen - sm4KeyLen - sm4MACKeyLen];
            byte[] tempMacBase64 = new byte[macLen];
            byte[] tempSM4KeyBase64 = new byte[sm4KeyLen];
            byte[] tempSM4MACKeyBase64 = new byte[sm4MACKeyLen];
            System.arraycopy(recvData, 0, tempFeaBase64, 0, tempFeaBase64.length);

            System.arraycopy(recvData, tempFeaBase64.length, tempMacBase64, 0, tempMacBase64.length);
            System.arraycopy(recvData, tempFeaBase64.length + tempMacBase64.length, tempSM4KeyBase64, 0, tempSM4KeyBase64.length);
            System.arraycopy(recvData, tempFeaBase64.length + tempMacBase64.length + tempSM4KeyBase64.length,
                    tempSM4MACKeyBase64, 0, tempSM4MACKeyBase64.length);

            bFea = tempFeaBase64;
            mMacBytes = tempMacBase64;

            mSM4DataKey = tempSM4KeyBase64;
            mSM4MACKey = tempSM4MACKeyBase64;

            Logs.i(TAG, "fea base64.len=" + tempFeaBase64.length);
            Logs.i(TAG, "mac=" + new String(tempMacBase64));
            Logs.i(TAG, "sm4 key.len = " + tempSM4KeyBase64.length);
            Logs.i(TAG, "sm4 mac key.len = " + tempSM4MACKeyBase64.length);
        } else {
            return -2;
        }
        return 0;
    }

    /**
     * 获取特征指令
     *
     * @return
     */
    private int spCmdDevFea(int encryId) {
        // Feature request used by devGetFea, with a different reply format. Bytes 2-5 hold a
        // 4-byte length, byte 6 the marker 2, byte 7 a code and byte 8 the quality score. The
        // 512-byte feature spans two reads.
        Logs.i(TAG, "spCmdDevFea enter... encryId:" + encryId);
        nRecvDatLen = RECV_SIZE;
        // encryId -1 sends the one-byte payload 01 with the standard feature command. Any other id
        // sends 01 followed by the id, under code 0x50.
        byte[] data = new byte[1];
        if (encryId != -1) {
            data = new byte[2];
            data[1] = (byte) encryId;
        }
        data[0] = 1; // 取一帧
        int nRet = 0;

        // 高安保取特征
        if (encryId == -1) {
            nRet = doCommand(FpConst.ICBC_CMD_DO_FEATURE_2, data);
        } else {
            nRet = doCommand(0x50, data);
        }
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        if (nRet < 0) {
            return -4;
        }
        HexOut(TAG, bRecvBuf, 0, 13);
        // Byte 7 equal to 0x67 returns -3 before the score is read. A header without 00 01 at
        // bytes 0-1 and 2 at byte 6 gives -2.
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[6] == 2) {
            if (bRecvBuf[7] == 0x67) {
                return -3;
            }
            int score = bRecvBuf[8];
            Logs.d(TAG, "score:" + score);

            byte[] infoSizeB = new byte[4];
            System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
            int infoSize = FpCoder.fourByteToIntBig(infoSizeB);
            Logs.w(TAG, "info size:" + infoSize);
            byte[] temp = null;
            // 需要接着读取数据
            if (infoSize > 512) {
                temp = new byte[RECV_SIZE];
                System.arraycopy(bRecvBuf, 0, temp, 0, temp.length);
                nRecvDatLen = 512;
                nRet = recvCmd();
            }

            if (nRet < 0) {
                return -4;
            }
            // A score below 40 returns TCY_NOFP, which devGetFea retries. The check runs after the
            // second read, so that read has already been taken from the endpoint even for a
            // rejected finger.
            if (score < 40) {
                return FpConst.TCY_NOFP;
            }
            // An announced length of 512 or less leaves temp null and is reported as -2.
            if (temp == null) {
                return -2;
            }
            // The feature is the 55 bytes after the 9-byte header in the first packet plus the
            // first 457 bytes of the second read: 55 + 457 = 512.
            bFea = new byte[512];
            System.arraycopy(temp, 9, bFea, 0, temp.length - 9);

            System.arraycopy(bRecvBuf, 0, bFea, temp.length - 9, bFea.length - temp.length + 9);
            mQualityScore = score;
        } else {
            return -2;
        }
        // Success returns the byte count of the second read, a positive value; spCmdDevFeaAndImg
        // checks nRet > 0 before it asks for the image.
        return nRet;
    }

    /**
     * 获取图像指令
     *
     * @return
     */
    private int spCmdDevFeaImg() {
        // Fetches a buffered image in the marker format. The first 64-byte packet carries 8 header
        // bytes and 56 image bytes, then chunked reads fill the rest. The length in bytes 2-5 is
        // only logged, and the loop always targets a fixed 92160 bytes.
        Logs.i(TAG, "spCmdDevFeaImg enter...");
        int nRet = doCommand(FpConst.ICBC_CMD_GET_IMAGE_BUF);
        if (nRet < 0) {
            return -4;
        }
        int imgSize = 92160;
        // An existing bImg is reused as it is. A caller that needs a fresh buffer sets bImg to
        // null first, as tcGetFeature does before the compressed fetch.
        if (bImg == null) {
            bImg = new byte[imgSize];
        }
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
        }
        nRet = read(bRecvBuf, 0, RECV_SIZE);
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }
        HexOut(TAG, bRecvBuf, 0, 64);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[6] == 2) {
            byte[] imgSizeB = new byte[4];
            System.arraycopy(bRecvBuf, 2, imgSizeB, 0, imgSizeB.length);
            int imgLen = FpCoder.fourByteToIntBig(imgSizeB);
            Logs.i(TAG, "img size:" + imgLen);
            // 缓冲区大小
            int offset = 56;
            int readImgSize = MAX_USBFS_BUFFER_SIZE;
            byte[] bTempImg = new byte[MAX_USBFS_BUFFER_SIZE];
            System.arraycopy(bRecvBuf, 8, bImg, 0, 56);
            // recv
            while (offset <= imgSize) {
                Logs.i(TAG, "readSize:" + readImgSize);
                // 读取图像数据
                nRet = read(bTempImg, 0, readImgSize);
                if (nRet < 0) {
                    break;
                }
                Logs.i(TAG, "nRet:" + nRet);
                if ((offset + nRet) > imgSize) {
                    nRet = imgSize - offset;
                }
                // 拷贝接收到的数据
                System.arraycopy(bTempImg, 0, bImg, offset, nRet);
                // 拷贝目的位置
                offset += nRet;

                Logs.d(TAG, " offset:" + offset);
                if (offset + MAX_USBFS_BUFFER_SIZE > imgSize) {
                    readImgSize = ((imgSize - offset + 64) / 64) * 64;
                }
                if (offset >= imgSize) {
                    break;
                }
            }
            // 判断是否读取到完整数据
            if (nRet < 0) {
                Logs.e(TAG, "nRet:" + nRet);
                return nRet;
            }

        } else {
            return -2;
        }
        return nRet;
    }

    /**
     * 获取压缩图像指令
     *
     * @return
     */
    private int spCmdDevFeaImgCompress() {
        // Same steps as spCmdDevFeaImg, but sent as command 0x51 and capped at 20480 bytes.
        // tcGetFeature then passes the whole bImg to FpImage.wsq2RAW.
        Logs.i(TAG, "spCmdDevFeaImgCompress enter...");
        int nRet = doCommand(0x51);
        if (nRet < 0) {
            return -4;
        }
        int imgSize = 20480;
        if (bImg == null) {
            bImg = new byte[imgSize];
        }
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
        }
        nRet = read(bRecvBuf, 0, RECV_SIZE);
        if (nRet < 0) {
            Logs.e(TAG, "nRet:" + nRet);
            return nRet;
        }
        HexOut(TAG, bRecvBuf, 0, 64);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[6] == 2) {
            byte[] imgSizeB = new byte[4];
            System.arraycopy(bRecvBuf, 2, imgSizeB, 0, imgSizeB.length);
            int imgLen = FpCoder.fourByteToIntBig(imgSizeB);
            Logs.i(TAG, "img size:" + imgLen);
            // 缓冲区大小
            int offset = 56;
            int readImgSize = MAX_USBFS_BUFFER_SIZE;
            byte[] bTempImg = new byte[MAX_USBFS_BUFFER_SIZE];
            System.arraycopy(bRecvBuf, 8, bImg, 0, 56);
            // recv
            while (offset <= imgSize) {
                Logs.i(TAG, "readSize:" + readImgSize);
                // 读取图像数据
                nRet = read(bTempImg, 0, readImgSize);
                if (nRet < 0) {
                    break;
                }
                Logs.i(TAG, "nRet:" + nRet);
                if ((offset + nRet) > imgSize) {
                    nRet = imgSize - offset;
                }
                // 拷贝接收到的数据
                System.arraycopy(bTempImg, 0, bImg, offset, nRet);
                // 拷贝目的位置
                offset += nRet;

                Logs.d(TAG, " offset:" + offset);
                if (offset + MAX_USBFS_BUFFER_SIZE > imgSize) {
                    readImgSize = ((imgSize - offset + 64) / 64) * 64;
                }
                if (offset >= imgSize) {
                    break;
                }
            }
            // 判断是否读取到完整数据
            if (nRet < 0) {
                Logs.e(TAG, "nRet:" + nRet);
                return nRet;
            }

        } else {
            return -2;
        }
        return nRet;
    }

    /**
     * 获取特征和图像指令
     *
     * @param isGetImg 是否获取图像，true：获取
     * @return
     */
    private int spCmdDevFeaAndImg(boolean isGetImg, int encryId) {
        Logs.i(TAG, "spCmdDevFeaAndImg enter...");
        long start = System.currentTimeMillis();
        int nRet = spCmdDevFea(encryId);
        Logs.e(TAG, "获取特征耗时：" + (System.currentTimeMillis() - start) + "ms");
        // The image is requested only after a feature read returned a positive count; a zero or
        // negative result is returned without it. When the image is fetched, its result replaces
        // the feature result.
        if (nRet > 0 && isGetImg) {

            nRet = spCmdDevFeaImgCompress();
            // end - start covers both steps, so the image log shows the combined feature and image
            // time.
            long end = System.currentTimeMillis();
            Logs.e(TAG, "获取图片耗时：" + (end - start) + "ms");
        }
        return nRet;
    }

    /**
     * Sends a one-byte threshold with the touch-test command. A valid reply returns byte 6 as a
     * signed byte value. A nonzero status gives -1, a bad header -2 and a failed write -4, while a
     * failed read passes recvCmd's -4 through.
     */
    public int spCmdPres(int threshold) {
        nRecvDatLen = RECV_SIZE;
        byte[] data = new byte[1];
        data[0] = (byte) (threshold);
        int nRet = doCommand(FpConst.ICBC_CMD_TOUCH_TEST, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        if (nRet < 0) {
            return nRet;
        }

        HexOut(TAG, bRecvBuf, 0, 64);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[4] == 1) {
            if (bRecvBuf[5] != 0) {
                Logs.e(TAG, "error:" + bRecvBuf[5]);
                return -1;
            }
            return bRecvBuf[6];
        } else {
            return -2;
        }
    }

    /**
     * 获取特征及图像
     *
     * @param timeout  超时时间
     * @param isGetImg 是否获取图像
     * @return
     */
    public int devGetFea(int timeout, boolean isGetImg, int encryId) {
        Logs.d(TAG, "devGetFea Enter.");
        // The one-argument isFuncTimeout from IComm is called with the timeout before looping and
        // again before a hard error is returned. The no-argument form is polled as the loop
        // condition and once more inside each pass.
        isFuncTimeout(timeout);
        boolean isTimeout = false;
        int nRet = 0;
        // Each pass checks the cancel flag, resetting it so the next request starts uncancelled,
        // then asks for a feature plus compressed image. TCY_NOFP starts another pass, any other
        // negative code is returned, and any other result ends the loop.
        while (!(isTimeout = isFuncTimeout())) {
            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                return FpConst.TCY_CNCL;
            }
            // 判断是否超时
            if (isFuncTimeout()) {
                return FpConst.TCY_TMOT;
            }
            nRet = spCmdDevFeaAndImg(isGetImg, encryId);
            if (nRet < 0) {
                // 质量差继续取
                if (nRet == FpConst.TCY_NOFP) {
                    continue;
                }
                isFuncTimeout(timeout);
                return nRet;
            } else {
                Logs.i(TAG, "devGetFea:" + nRet);
                break;
            }
        }
        // isTimeout is true only when the loop condition ended the loop, so a timed-out wait
        // returns TCY_TMOT rather than the last retry code.
        if (isTimeout) {
            return FpConst.TCY_TMOT;
        }
        return nRet;
    }

    /**
     * 比对
     *
     * @return
     */
    public int devMatch(byte[] fea1, byte[] fea2) {
        Logs.d(TAG, "devMatch Enter.");
        int nRet = 0;
        // Payload: 4-byte big-endian length of fea1, fea1, 4-byte length of fea2, fea2. Example:
        // two 512-byte features give 1032 payload bytes, a length field of 1034 (0x040A) and, with
        // header and checksum, a 1040-byte frame.
        byte[] data = new byte[8 + fea1.length + fea2.length];
        byte[] sizeBytes = FpCoder.intTo4ByteBig(fea1.length);
        System.arraycopy(sizeBytes, 0, data, 0, 4);
        System.arraycopy(fea1, 0, data, 4, fea1.length);

        sizeBytes = FpCoder.intTo4ByteBig(fea2.length);
        System.arraycopy(sizeBytes, 0, data, 4 + fea1.length, 4);
        System.arraycopy(fea2, 0, data, 8 + fea1.length, fea2.length);

        nRecvDatLen = RECV_SIZE;
        long start = System.currentTimeMillis();
        // Code 0x46; the score reply is parsed later by tcMatch from bRecvBuf.
        nRet = doCommand(0x46, data);
        Logs.i(TAG, "比对发送指令耗时：" + (System.currentTimeMillis() - start) + "ms");
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        Logs.i(TAG, "比对接收分数耗时：" + (System.currentTimeMillis() - start) + "ms");
        return nRet;
    }

    /**
     * 高安保比对
     *
     * @return
     */
    public int devMatch(byte[] fea1, int encryptId1, byte[] fea2, int encryptId2) {
        Logs.i(TAG, "devMatch Enter...");
        int nRet = 0;
        // Adds one id byte in front of each length: id1, len1, fea1, id2, len2, fea2, hence 10
        // bytes of overhead instead of 8. Sent under code 0x48.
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

        nRet = doCommand(0x48, data);
        if (nRet < 0) {
            return -4;
        }
        nRet = recvCmd();
        return nRet;
    }

    /*************************************封装接口*********************************************/
    /**
     * 发送语音提示指令
     *
     * @param voiceIndex1 第一段语音索引
     * @param voiceIndex2 第二段语音索引
     * @return
     */
    public FingerResult tcHint(int voiceIndex1, int voiceIndex2) {
        Logs.i(TAG, "tcHint...");
        // Transfer failures and the -2 for two invalid indexes both become status -4; the reply
        // content is not examined.
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        nRet = spCmdHint(voiceIndex1, voiceIndex2);
        if (nRet < 0) {
            return result.setStatus(-4);
        }
        return result;
    }

    /**
     * 设备初始化，确保在init成功后，执行后续操作 初始化不需要密文
     *
     * @return 0：成功 其他失败
     */
    public int init() {
        Logs.i(TAG, "init...");
        String info = "";
        int nRet = 0;
        nRet = spCmdInit();
        // A positive byte count becomes 0, so 0 means the init reply was read and -4 means the
        // write or read failed.
        if (nRet > 0) {
            nRet = 0;
        }
        return nRet;
    }

    /**
     * 获取设备信息
     *
     * @return
     */
    public FingerResult getDevInfo() {
        Logs.i(TAG, "getDevInfo...");
        FingerResult result = new FingerResult(0);
        String info = "";
        int nRet = 0;
        nRet = spCmdDevInfo();
        if (nRet < 0) {
            return result.setStatus(-4);
        }
        // The payload starts at byte 6, and the length field counts 2 bytes beyond it. The bound
        // check keeps infoSize - 2 bytes within the 1018 bytes of bRecvBuf after the header.
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1) {
            if (bRecvBuf[5] != 0) {
                return result.setStatus(-1 * bRecvBuf[5]);
            }
            byte[] infoSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
            Logs.HexOut(TAG, bRecvBuf, 0, 16);
            int infoSize = FpCoder.twoByteToIntBig(infoSizeB);
            Logs.i(TAG, "info size:" + infoSize);
            if (infoSize < 2 || infoSize - 2 > bRecvBuf.length - 6) {
                return result.setStatus(-2);
            }
            // bInfo is infoSize long but only infoSize - 2 bytes are copied in, so its last two
            // bytes stay zero and become part of the string. That string is decoded with the
            // platform default charset.
            byte[] bInfo = new byte[infoSize];
            System.arraycopy(bRecvBuf, 6, bInfo, 0, bInfo.length - 2);
            result.setResult(new String(bInfo));
            return result;
        } else {
            return result.setStatus(-2);
        }
    }

    /**
     * 获取设备序列号
     *
     * @return
     */
    public FingerResult getDevSn() {
        Logs.i(TAG, "getDevSn...");
        FingerResult result = new FingerResult(0);
        int nRet = 0;
        String sSn = "";
        nRet = spCmdDevSn();
        if (nRet < 0) {
            return result.setStatus(-4);
        }
        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        // Parsed the same way as getDevInfo: status at byte 5, then infoSize - 2 bytes from offset
        // 6 turned into a string.
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1) {
            if (bRecvBuf[5] != 0) {
                return result.setStatus(-1 * bRecvBuf[5]);
            }
            byte[] bSn = new byte[nRecvDatLen];
            byte[] infoSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
            int infoSize = FpCoder.twoByteToIntBig(infoSizeB);
            Logs.i(TAG, "info size:" + infoSize);
            if (infoSize < 2 || infoSize - 2 > bRecvBuf.length - 6) {
                return result.setStatus(-2);
            }
            byte[] bInfo = new byte[infoSize];
            System.arraycopy(bRecvBuf, 6, bInfo, 0, bInfo.length - 2);
            result.setResult(new String(bInfo));
            return result;
        } else {
            return result.setStatus(-2);
        }
    }

    /**
     * setDMK
     *
     * @param keyName
     * @param keyVersion
     * @param key
     * @param mac
     * @return
     */
    public int setDMK(byte[] keyName, byte[] keyVersion, byte[] key, byte[] mac) {
        if ((keyName == null) ||
                (keyVersion == null) ||
                (key == null) ||
                (mac == null)) {
            return -1;
        } else {
            Logs.i(TAG, "keyName.len = " + keyName.length);
            Logs.i(TAG, "keyVersion.len = " + keyVersion.length);
            Logs.i(TAG, "key.len = " + key.length);
            Logs.i(TAG, "mac.len = " + mac.length);

            // Fixed layout: the key name in 30 bytes and the version in 20, each cut or
            // zero-padded, then the whole key, then the MAC in 12 bytes. Example: a 16-byte key
            // gives 30 + 20 + 16 + 12 = 78 payload bytes, with the key at 50-65 and the MAC at
            // 66-77.
            int key_name_len = 30;
            int key_version_len = 20;
            int key_data_len = key.length;
            int mac_data_len = 12;

            byte[] sendData = new byte[key_name_len + key_version_len + key_data_len + mac_data_len];
            System.arraycopy(keyName, 0, sendData, 0, keyName.length > key_name_len ? key_name_len : keyName.length);
            System.arraycopy(keyVersion, 0, sendData, key_name_len, keyVersion.length > key_version_len ? key_version_len : keyVersion.length);
            System.arraycopy(key, 0, sendData, key_name_len + key_version_len, key.length > key_data_len ? key_data_len : key.length);
            System.arraycopy(mac, 0, sendData, key_name_len + key_version_len + key_data_len, mac.length > mac_data_len ? mac_data_len : mac.length);

            int ret = spCmdDevSetDMK(sendData);
            Logs.e(TAG, "ret: " + ret);
            if (ret < 0) {
                return ret;
            }
            HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
            // The reply carries only a status: 00 01 at bytes 0-1 and byte 5, which is returned
            // negated when nonzero.
            if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1) {
                if (bRecvBuf[5] != 0) {
                    return -1 * bRecvBuf[5];
                }
                return 0;
            } else {
                return -2;
            }
        }
    }

    /**
     * setDFK
     *
     * @param keyName
     * @param keyVersion
     * @param key
     * @return
     */
    public int setDFK(byte[] keyName, byte[] keyVersion, byte[] key) {
        if ((keyName == null) ||
                (keyVersion == null) ||
                (key == null)) {
            return -1;
        }
        Logs.i(TAG, "keyName.len = " + keyName.length);
        Logs.i(TAG, "keyVersion.len = " + keyVersion.length);
        Logs.i(TAG, "key.len = " + key.length);

        // Same layout as setDMK without the MAC: name in 30 bytes, version in 20, then the whole
        // key.
        int key_name_len = 30;
        int key_version_len = 20;
        int key_data_len = key.length;
        byte[] sendData = new byte[key_name_len + key_version_len + key_data_len];
        
        System.arraycopy(keyName, 0, sendData, 0, keyName.length > key_name_len ? key_name_len : keyName.length);
        System.arraycopy(keyVersion, 0, sendData, key_name_len, keyVersion.length > key_version_len ? key_version_len : keyVersion.length);
        System.arraycopy(key, 0, sendData, key_name_len + key_version_len, key.length > key_data_len ? key_data_len : key.length);

        int ret = spCmdDevSetDFK(sendData);
        Logs.e(TAG, "ret: " + ret);
        if (ret < 0) {
            return ret;
        }
        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * setWorkkey
     *
     * @param keyType
     * @param keyName
     * @param keyVersion
     * @param key
     * @param mac
     * @return
     */
    public int setWorkKey(int keyType, byte[] keyName, byte[] keyVersion, byte[] key, byte[] mac) {
        if ((keyName == null) ||
                (keyVersion == null) ||
                (key == null) ||
                (mac == null)) {
            return -1;
        }
        Logs.i(TAG, "keyName.len = " + keyName.length);
        Logs.i(TAG, "keyVersion.len = " + keyVersion.length);
        Logs.i(TAG, "key.len = " + key.length);
        Logs.i(TAG, "mac.len = " + mac.length);

        int ret = 0;
        int key_name_len = 30;
        int key_version_len = 20;
        int key_data_len = key.length;
        int mac_data_len = 12;

        // keyType leads and shifts the setDMK layout by one. Example: a 16-byte key gives 1 + 30 +
        // 20 + 16 + 12 = 79 bytes, with the MAC at 67-78.
        byte[] sendData = new byte[1 + key_name_len + key_version_len + key_data_len + mac_data_len];
        sendData[0] = (byte) keyType;
        System.arraycopy(keyName, 0, sendData, 1, keyName.length > key_name_len ? key_name_len : keyName.length);
        System.arraycopy(keyVersion, 0, sendData, 1 + key_name_len, keyVersion.length > key_version_len ? key_version_len : keyVersion.length);
        System.arraycopy(key, 0, sendData, 1 + key_name_len + key_version_len, key.length > key_data_len ? key_data_len : key.length);
        System.arraycopy(mac, 0, sendData, 1 + key_name_len + key_version_len + key_data_len, mac.length > mac_data_len ? mac_data_len : mac.length);

        ret = spCmdDevSetWorkKey(sendData);
        if (ret < 0) {
            return ret;
        }
        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * setSM2Key
     *
     * @param keyType
     * @param keyName
     * @param keyVersion
     * @param key
     * @return
     */
    public int setSM2kKey(int keyType, byte[] keyName, byte[] keyVersion, byte[] key) {
        if ((keyName == null) ||
                (keyVersion == null) ||
                (key == null)) {
            return -1;
        }
        Logs.i(TAG, "keyName.len = " + keyName.length);
        Logs.i(TAG, "keyVersion.len = " + keyVersion.length);
        Logs.i(TAG, "key.len = " + key.length);

        int key_name_len = 30;
        int key_version_len = 20;
        int key_data_len = key.length;

        // keyType first, then name in 30 bytes and version in 20 as in setDFK, then the whole key.
        byte[] sendData = new byte[1 + key_name_len + key_version_len + key_data_len];
        sendData[0] = (byte) keyType;
        System.arraycopy(keyName, 0, sendData, 1, keyName.length > key_name_len ? key_name_len : keyName.length);
        System.arraycopy(keyVersion, 0, sendData, 1 + key_name_len, keyVersion.length > key_version_len ? key_version_len : keyVersion.length);
        System.arraycopy(key, 0, sendData, 1 + key_name_len + key_version_len, key.length > key_data_len ? key_data_len : key.length);

        int ret = spCmdDevSetSM2Key(sendData);
        Logs.e(TAG, "ret: " + ret);
        if (ret < 0) {
            return ret;
        }
        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1) {
            if (bRecvBuf[5] != 0) {
                return -1 * bRecvBuf[5];
            }
            return 0;
        } else {
            return -2;
        }
    }

    /**
     * get Key Info
     *
     * @param keyType
     * @return
     */
    public FingerResult getDevKeyInfo(int keyType) {
        Logs.i(TAG, "getKeyInfo...");
        Logs.i(TAG, "keyType: " + keyType);
        FingerResult result = new FingerResult(0);

        byte[] sendData = new byte[1];
        sendData[0] = (byte) keyType;

        int nRet = spCmdDevKeyInfo(sendData);
        if (nRet < 0) {
            return result.setStatus(-4);
        }

        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1) {
            if (bRecvBuf[5] != 0) { // error code
                return result.setStatus(-1 * bRecvBuf[5]);
            }

            byte[] infoSizeB = new byte[2];
            System.arraycopy(bRecvBuf, 2, infoSizeB, 0, infoSizeB.length);
            Logs.HexOut(TAG, bRecvBuf, 0, 16);
            int infoSize = FpCoder.twoByteToIntBig(infoSizeB);
            Logs.i(TAG, "info size:" + infoSize);
            // The payload must hold at least the 30-byte name and the 20-byte version. Both are
            // returned as strings joined by a space, padding bytes included.
            if (infoSize < 30 + 20 || infoSize - 2 > bRecvBuf.length - 6) {
                return result.setStatus(-2);
            }

            byte[] bInfo = new byte[infoSize];
            System.arraycopy(bRecvBuf, 6, bInfo, 0, bInfo.length - 2);


            byte[] bKeyName = new byte[30];
            byte[] bKeyV = new byte[20];
            System.arraycopy(bInfo, 0, bKeyName, 0, bKeyName.length);
            System.arraycopy(bInfo, bKeyName.length, bKeyV, 0, bKeyV.length);
            result.setResult(new String(bKeyName) + " " + new String(bKeyV));
            return result;
        } else {
            return result.setStatus(-2);
        }
    }

    /**
     * 发送声光提示指令
     *
     * @return
     */
    public int beepAndLed() {
        Logs.i(TAG, "beepAndLed...");
        return spCmdBeepAndLed(3, 200, 1);
    }

    /**
     * 获取单帧图像
     *
     * @return
     */
    public FingerResult tcGetOneFrameImg(String random) {
        Logs.d(TAG, "tcGetOneFrameImg Enter.");
        FingerResult result = new FingerResult();
        int nRet = 0;
        // random is converted to bytes with the platform default charset and sent as the request
        // payload.
        nRet = spCmdDevOneImg(random.getBytes());
        if (nRet == 0) {
            result.setICBCImgBytes(bImg);
            byte[] raw = new byte[mWidth * mHeight];
            // The raw grey image is the 30400 bytes after the first 46 of the decoded frame; it is
            // stored and also wrapped as a BMP.
            System.arraycopy(bImg, 46, raw, 0, raw.length);
            result.setRawBytes(raw);
            FpImage fpImage = new FpImage();
            fpImage.saveRawAsBmpBuf(raw, mWidth, mHeight, mDPI);
            result.setImgBytes(fpImage.getBmpImgBuf());
        }
        // Status is the spCmdDevOneImg result: 0 on success, otherwise -4, -2, a negated device
        // status or a failed read code.
        result.setStatus(nRet);
        return result;
    }

    /**
     * 获取SM2单帧图像
     *
     * @param random 随机因子
     * @return FingerResult
     */
    public FingerResult tcGetSM2OneFrameImg(String random) {
        Logs.d(TAG, "tcGetSM2OneFrameImg Enter.");
        FingerResult result = new FingerResult();
        int nRet = spCmdDevSM2Img(random.getBytes());
        if (nRet == 0) {
            result.setMacBytes(mMacBytes);
            result.setCryImageBytes(mCryImageBytes);
            result.setSM4DataKey(mSM4DataKey);
            result.setSM4MACKey(mSM4MACKey);

            // After the encrypted image and its keys, the image is fetched again with the
            // buffered-image command and the same random bytes. This second call replaces bImg,
            // and its result becomes the status.
            nRet = spCmdDevOneImg(random.getBytes(), FpConst.ICBC_CMD_GET_IMAGE_BUF);
            if (nRet == 0) {
                result.setICBCImgBytes(bImg);
                byte[] raw = new byte[mWidth * mHeight];
                System.arraycopy(bImg, 46, raw, 0, raw.length);
                result.setRawBytes(raw);
                FpImage fpImage = new FpImage();
                fpImage.saveRawAsBmpBuf(raw, mWidth, mHeight, mDPI);
                result.setImgBytes(fpImage.getBmpImgBuf());
            }
            result.setStatus(nRet);
            return result;
        }
        return result.setStatus(nRet);
    }

    public FingerResult tcGetFeature(String random, int pos) {
        Logs.d(TAG, "tcGetFeature Enter.");
        FingerResult result = new FingerResult();
        int ret = 0;
        // Quality byte 30 is fixed. Once the feature succeeds, the image is fetched; if that fetch
        // fails, the result still carries the template and MAC but no image fields.
        ret = spCmdDevFea(30, pos, random.getBytes());
        if (ret != 0) {
            return result.setStatus(ret);
        }
        result.setTemplate(bFea);
        result.setMacBytes(mMacBytes);

        ret = spCmdDevOneImg(random.getBytes(), FpConst.ICBC_CMD_GET_IMAGE_BUF);
        if (ret == 0) {
            result.setICBCImgBytes(bImg);
            byte[] raw = new byte[mWidth * mHeight];
            System.arraycopy(bImg, 46, raw, 0, raw.length);
            result.setRawBytes(raw);
            FpImage fpImage = new FpImage();
            fpImage.saveRawAsBmpBuf(raw, mWidth, mHeight, mDPI);
            result.setImgBytes(fpImage.getBmpImgBuf());
        }
        return result;
    }

    /**
     * 获取SM2特征模板
     *
     * @param random 随机因子
     * @param pos    手指位置
     * @return FingerResult
     */
    public FingerResult tcGetSM2Feature(String random, int pos) {
        Logs.d(TAG, "tcGetSM2Feature Enter.");
        FingerResult result = new FingerResult();
        int ret = spCmdDevSM2Fea(30, pos, random.getBytes());
        if (ret != 0) {
            return result.setStatus(ret);
        }
        result.setTemplate(bFea);
        result.setMacBytes(mMacBytes);
        result.setSM4DataKey(mSM4DataKey);
        result.setSM4MACKey(mSM4MACKey);

        // Same image step as tcGetFeature(String, int), run after the SM2 fields have been copied
        // into the result.
        ret = spCmdDevOneImg(random.getBytes(), FpConst.ICBC_CMD_GET_IMAGE_BUF);
        if (ret == 0) {
            result.setICBCImgBytes(bImg);
            byte[] raw = new byte[mWidth * mHeight];
            System.arraycopy(bImg, 46, raw, 0, raw.length);
            result.setRawBytes(raw);
            FpImage fpImage = new FpImage();
            fpImage.saveRawAsBmpBuf(raw, mWidth, mHeight, mDPI);
            result.setImgBytes(fpImage.getBmpImgBuf());
        }
        return result;
    }

    /**
     * 合成模板
     *
     * @param random 随机因子
     * @return FingerResult
     */
    public FingerResult composeTemplate(String random) {
        Logs.i(TAG, "compositeTemplate...");
        FingerResult result = new FingerResult();
        int ret = 0;
        // Count 3 is sent with the random bytes; on success the template and MAC come from bFea
        // and mMacBytes.
        ret = spCmdComposeTemplate(3, random.getBytes());
        if (ret != 0) {
            return result.setStatus(ret);
        }
        result.setTemplate(bFea);
        result.setMacBytes(mMacBytes);
        return result;
    }

    /**
     * 合成模板获取SM2特征模板
     *
     * @param random 随机因子
     * @return FingerResult
     */
    public FingerResult composeSM2Template(String random) {
        Logs.i(TAG, "composeSM2Template...");
        FingerResult result = new FingerResult();
        int ret = 0;
        ret = spCmdComposeSM2Template(3, random.getBytes());
        if (ret != 0) {
            return result.setStatus(ret);
        }
        result.setTemplate(bFea);
        result.setMacBytes(mMacBytes);
        result.setSM4DataKey(mSM4DataKey);
        result.setSM4MACKey(mSM4MACKey);
        return result;
    }

    public FingerResult tcGetFeature(int timeout, int encryptId) {
        return tcGetFeature(timeout, encryptId, false);
    }

    /**
     * 获取特征指令
     *
     * @param timeout 超时时间
     * @return
     */
    public FingerResult tcGetFeature(int timeout, int encryptId, boolean isHint) {
        Logs.d(TAG, "tcGetFeature Enter.");
        FingerResult result = new FingerResult();
        // Cleared so spCmdDevFeaImgCompress allocates a fresh 20480-byte buffer instead of writing
        // into an image from an earlier call.
        bImg = null;
        int nRet = devGetFea(timeout, true, encryptId);
        if (nRet < 0) {
            return result.setStatus(nRet);
        }
        if (isHint) {
            // Sends hint id 3 with time 100 and count 1 through spCmdHint(int, long, int); its
            // result is ignored.
            spCmdHint(3, 100L, 1);
        }
        // Status is devGetFea's positive byte count, not 0.
        result.setStatus(nRet);
        result.setTemplate(bFea);
        result.setScore(mQualityScore);
        // 保存数据
        FpImage fpImage = new FpImage();
        if (bImg != null) {
            Logs.i(TAG, "压缩图片size = " + bImg.length);
            // bImg is the compressed image; decompressed it is a 256 x 360, 500 dpi frame.
            result.setCompressRawBytes(bImg);
            byte[] raw = FpImage.wsq2RAW(bImg, new int[]{FpImage.GAI_WIDE, FpImage.GAI_HIGH, FpImage.GAI_DPI});
            // When wsq2RAW returns null, only the compressed bytes are kept in the result.
            if (raw != null) {
                fpImage.saveRawAsBmpBuf(raw, FpImage.GAI_WIDE, FpImage.GAI_HIGH, FpImage.GAI_DPI);
                result.setRawBytes(raw);
                result.setImgBytes(fpImage.getBmpImgBuf());
            }
        }
        return result;
    }

    /**
     * 比对指令
     *
     * @return
     */
    public FingerResult tcMatch(byte[] fea1, byte[] fea2) {
        Logs.d(TAG, "tcMatch Enter.");
        FingerResult result = new FingerResult();
        //发送比对指令获取分数
        long start = System.currentTimeMillis();
        int nRet = devMatch(fea1, fea2);
        long end = System.currentTimeMillis();
        Log.i(TAG, "比对耗时：" + (end - start) + "ms");
        // Any transfer failure becomes TCY_NLNK.
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        // Score reply: 00 01 at bytes 0-1, the marker 2 at byte 6, and a big-endian score at bytes
        // 8-9; e.g. 00 55 gives 85.
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[6] == 2) {
            byte[] scoreBytes = new byte[2];
            System.arraycopy(bRecvBuf, 8, scoreBytes, 0, scoreBytes.length);
            int score = FpCoder.twoByteToIntBig(scoreBytes);
            Logs.i(TAG, "score:" + score);
            result.setScore(score);
        } else {
            return result.setStatus(-2);
        }

        return result;
    }

    /**
     * 比对指令
     *
     * @return
     */
    public FingerResult tcMatch(byte[] fea1, int encryptId1, byte[] fea2, int encryptId2) {
        Logs.d(TAG, "tcMatch Enter.");
        FingerResult result = new FingerResult();
        //发送比对指令获取分数
        long start = System.currentTimeMillis();
        int nRet = devMatch(fea1, encryptId1, fea2, encryptId2);
        long end = System.currentTimeMillis();
        Log.i(TAG, "比对耗时：" + (end - start) + "ms");
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
        // Same score layout as the plain tcMatch.
        if (bRecvBuf[0] == 0 && bRecvBuf[1] == 0x1 && bRecvBuf[6] == 2) {
            byte[] scoreBytes = new byte[2];
            System.arraycopy(bRecvBuf, 8, scoreBytes, 0, scoreBytes.length);
            int score = FpCoder.twoByteToIntBig(scoreBytes);
            Logs.i(TAG, "score:" + score);
            result.setScore(score);
        } else {
            return result.setStatus(-2);
        }

        return result;
    }

    /**
     * 注册指指模(随机取三枚手指特征，任意两枚手指特征比对，分数大于60生成模板)
     *
     * @return
     */
    private int TCFP_FeatureTempletExtract(byte[] fea1, byte[] fea2, byte[] fea3) {
        // All three pairwise scores must be above 60. For example 61, 75 and 60 fail on the last
        // pair.
        FingerResult result1 = tcMatch(fea1, fea2);
        FingerResult result2 = tcMatch(fea1, fea3);
        FingerResult result3 = tcMatch(fea2, fea3);
        if (result1.getScore() > 60 && result2.getScore() > 60 && result3.getScore() > 60)
            return 0;
        else return FpConst.TCY_FAIL;
    }

    /**
     * 注册指指模(随机取三枚手指特征，任意两枚手指特征比对，分数大于60生成模板)
     *
     * @return
     */
    private int TCFP_FeatureTempletExtract(byte[] fea1, byte[] fea2, byte[] fea3, int worKeyId) {
        // Same pairwise check, with worKeyId sent as the id of every feature.
        FingerResult result1 = tcMatch(fea1, worKeyId, fea2, worKeyId);
        FingerResult result2 = tcMatch(fea1, worKeyId, fea3, worKeyId);
        FingerResult result3 = tcMatch(fea2, worKeyId, fea3, worKeyId);
        if (result1.getScore() > 60 && result2.getScore() > 60 && result3.getScore() > 60)
            return 0;
        else return FpConst.TCY_FAIL;
    }

    /**
     * 发送数据至ui
     *
     * @param code 指令编码
     * @param result 数据
     */
    private void sendMsg(int code, FingerResult result) {
        // Messages are dropped while mCallback is null.
        if (mCallback != null) {
            mCallback.call(code, result);
        }
    }

    /**
     * 计算check字段
     *
     * @param cmd 指令
     * @return
     */
    private byte[] doCheck(byte[] cmd) {
        if (cmd == null) {
            return new byte[]{0x0, 0x0};
        }
        // The sum is kept in a short, so it wraps modulo 65536. Example: 300 bytes of 0xFF sum to
        // 76500, stored as 76500 - 65536 = 10964 (0x2AD4).
        short temp = 0;
        for (byte b : cmd) {
            temp += (b & 0xFF);
        }
        return short2byte(temp);
    }

    /**
     * short 转 byte[]
     *
     * @param s
     * @return
     */
    public static byte[] short2byte(short s) {
        // Big-endian: i = 0 shifts by 8 for the high byte and i = 1 by 0 for the low byte, so
        // 0x2AD4 becomes {0x2A, 0xD4}. The & 0xff drops the sign bits of negative shorts.
        byte[] b = new byte[2];
        for (int i = 0; i < 2; i++) {
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((s >> offset) & 0xff);
        }
        return b;
    }
}
