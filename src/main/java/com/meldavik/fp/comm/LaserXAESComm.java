/*
 * Drives a fingerprint module over a pair of byte streams with a framed request/reply protocol,
 * and turns the replies into FingerResult objects for enrollment, feature capture, image capture
 * and device queries. Each lxCmd* method writes its parameters into the shared bSendBuf and
 * nSendDatLen, then calls doCommand. doCommand arms the communication timer, drains stale input
 * and calls doCmdLaserX. doCmdLaserX frames, XOR-checks, optionally encodes and sends the request,
 * then has doRecvCmd read, verify and store the reply in bRecvBuf and nRecvDatLen. CnvtErrLaserX
 * maps device acks so that callers see 0 or a positive length on success and a negative code
 * otherwise. The tc* methods wrap these commands in a function timer and retry loops, and
 * tcGetFeature first exchanges a fresh key with tcSendAES so the returned feature can be decrypted
 * with mRandKey.
 */
package com.meldavik.fp.comm;

import cn.meldavik.tesosafe.TCSafe;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.AESUtil;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.FpProtocol;
import com.meldavik.fp.util.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves one command at a time: the send and receive buffers, their lengths and the ack value are
 * instance fields that every exchange overwrites, so a reply must be read through getbRecvBuf and
 * getRecvDatLen before the next command is issued.
 */
public class LaserXAESComm extends IComm {
    private static final String TAG = LaserXAESComm.class.getSimpleName();

    private boolean bIsOpened = false; /*设备打开标志*/

    /**
     * Written as the second byte of every request. When it equals FpConst.LSR_SPT the frame body
     * is encoded, and doRecvBin reads replies at twice their decoded length for both LSR_SPT and
     * LSB_SPT.
     */
    private int nCmdDataFormat = FpConst.LSR_BIN;   /*编码格式s*/
    /**
     * Written at index 0 of each request and searched for by doRecvCmdHDR to align on a reply;
     * bytes before it are dropped.
     */
    private int nCmdHeadChar = FpConst.COM_HDR;   /*首字节*/

    /**
     * Only CXY_LASERX is handled in doCommand; any other value makes every command return TCY_NSUP
     * without any I/O.
     */
    private FpProtocol nCmdProtocol = FpProtocol.CXY_LASERX;/*通讯协议*/

    /**
     * Each command writes its parameters from index 0, and doCmdLaserX copies only the first
     * nSendDatLen bytes into the frame, so stale bytes past that length are never sent.
     */
    private byte[] bSendBuf = null;   /*发送参数临时Buf*/
    private int nSendDatLen = 0; /*发送参数有效长度，0为无参数*/

    /**
     * Holds the data part of the last reply as copied by doRecvCmd. Capture images are not stored
     * here, and nRecvDatLen is reset to 0 at the start of each receive, so a failed or empty reply
     * leaves it 0.
     */
    private byte[] bRecvBuf = null;   /*返回数据临时Buf*/
    private int nRecvDatLen = 0; /*返回数据有效长度，0为无效数据*/

    /**
     * Set to 0x01 before each receive and replaced by the ack byte at header index 3 once the
     * header has been read.
     */
    private int nCmdAckVal = 0;  /*命令行返回码的原始值,因为函数返回值已经对其进行了系列转换*/

    private int nTimeoutDoFeature = 18000;  /*采元征超时*/
    /**
     * Default passed to isCommTimeout by doCommand(int), and to isFuncTimeout by getDevInfo,
     * getDevSn, tcBaudChange, tcIsPressed and isConnected.
     */
    private int nTimeoutDoComm = 5000;    /*通讯超时*/
    /**
     * Passed as the communication timeout only by lxCmdRegistInDev.
     */
    private int nTimeoutDoTemplt = 32000;    /*注册超时*/

    private int nLogLevel = 0;    /*打印级别*/

    /**
     * Rebuilt from the low byte of the command id at the start of doCommand, tcIsPressed and
     * tcSendAES.
     */
    private String sCurrHexCmdId = "";   /*当前输出调试模式的命令ID*/

    /**
     * Image geometry and raw pixels parsed by lxCmdCapture from a capture reply; tcGetImg reads
     * them right after a successful capture to build the bitmap.
     */
    private int mWidth;
    private int mHeight;
    private byte[] mImgByte;
    InputStream mInputStream ;
    OutputStream mOutputStream ;
    private boolean isInitOk = false;
    private MsgCallback mCallback ;
    /**
     * The 16-digit key sent to the device by tcSendAES and later passed to TCSafe.decryptData in
     * tcGetFeature; it is null until the first key exchange.
     */
    private String mRandKey = null ;

    /**
     * Takes streams that are already open; isOpened is true exactly when both are non-null, and
     * the I/O helpers check it before using the streams. Both buffers are fixed at 1024 bytes,
     * which caps a request's parameters and the data of any reply other than an image.
     */
    public LaserXAESComm(InputStream inputStream, OutputStream outputStream) {
        mInputStream = inputStream ;
        mOutputStream = outputStream ;
        bSendBuf = new byte[1024];   /*最大可用1K发送*/
        bRecvBuf = new byte[1024];   /*最大可用1K接收*/
    }
    /**
     * Length and buffer of the data part of the most recent reply; the array itself is returned,
     * so its contents change with the next command.
     */
    public int  getRecvDatLen(){
        return nRecvDatLen;
    }
    public byte[]  getbRecvBuf(){
        return bRecvBuf;
    }
    /**
     * Send results are byte counts or 0 on success and negative codes on failure, so any
     * non-negative value counts as success.
     */
    private boolean isWell(int nRet) /*通讯是否顺畅*/ {
        if (nRet >= 0) return true;
        else return false;
    }

    public boolean isInitOk() {
        return isInitOk;
    }

    public void setInitOk(boolean initOk) {
        isInitOk = initOk;
    }

    /**
     * Sends a single zero parameter byte; the reply is left in bRecvBuf for the caller.
     */
    public int lxCmdDevInfo() {
        bSendBuf[0] = 0x00;
        nSendDatLen = 1;               /*长度*/
        return doCommand(FpConst.LSR_INFO);
    }
    public int lxCmdBaudChange(final int nBaudRate) {
        // Values outside 0..7 are rejected with TCY_PARA before anything is sent; an accepted
        // value goes out as one byte.
        if (nBaudRate < 0 || nBaudRate > 7) return FpConst.TCY_PARA;

        bSendBuf[0] = (byte) ((nBaudRate) & 0x00ff);
        nSendDatLen = 1;               /*长度*/
        return doCommand(FpConst.LSR_BAUD);
    }
    public int lxCmdRegistInDev(final int nAttach4Test) {
        bSendBuf[0] = (byte) ((nAttach4Test) & 0x00ff);
        nSendDatLen = 1;               /*长度*/
        // Uses nTimeoutDoTemplt instead of the default communication timeout.
        return doCommand(FpConst.LSR_REGI, nTimeoutDoTemplt);
    }

    /**
     * Sends the one-byte parameter 0x02. When the reply carries more than two bytes, it copies
     * everything after the first two into bFeatOut and returns that count; for example, a 258-byte
     * reply gives 256. A reply of two bytes or fewer returns 0, and a failed exchange returns its
     * negative code. bFeatOut must hold at least nRecvDatLen - 2 bytes.
     */
    public int lxCmdVerifyInDev(byte[] bFeatOut) {
        int nRet = -1;

        bSendBuf[0] = 0x02;           /*验证*/
        nSendDatLen = 1; /*长度*/
        nRet = doCommand(FpConst.LSR_VERI);
        if (nRet == 0 && nRecvDatLen > 2) {
            if (bFeatOut != null)
                System.arraycopy(bRecvBuf, 2, bFeatOut, 0, nRecvDatLen - 2);
            nRet = nRecvDatLen - 2;
        }

        return nRet;
    }

    /**
     * Sends the two parameter bytes 00 01; any reply data stays in bRecvBuf.
     */
    public int lxCmdExtractFromCurrImg() {
        bSendBuf[0] = 0x00;
        bSendBuf[1] = 0x01;
        nSendDatLen = 2; /*长度*/
        return doCommand(FpConst.LSR_MNUT);
    }

    /**
     * Sends the capture request without waiting, because doCmdLaserX returns straight after
     * sending LSR_CAPT. It then reads the reply itself with the same steps as doRecvCmd but a much
     * larger length bound, since an image cannot fit in the 1024-byte bRecvBuf. On success it
     * fills mWidth, mHeight and mImgByte and returns the converted ack.
     */
    public int lxCmdCapture(int nRdImg) {
        int nRet = 0;
        bSendBuf[0] = 0;
        bSendBuf[1] = 1;
        bSendBuf[2] = 12;
        bSendBuf[3] = 0;
        nSendDatLen = 4; /*长度*/
        nRet = doCommand(FpConst.LSR_CAPT);
        // doCommand has already called isCommTimeout(0) on return, so the timer is armed again
        // here for the long image transfer that read() performs next.
        isCommTimeout(30000);
        if (nRet < 0) return nRet;


        Logs.i(TAG, "doRecvCmd...");
        byte[] bRecvHead = new byte[32];
        byte[] bDataChk;
        int nDataLen = 0;
        int nChk;

        nCmdAckVal = 0x01;
        nRecvDatLen = 0;

        if (!isOpened()) return FpConst.TCY_NLNK;

        nRet = doRecvCmdHDR();
        if (nRet < 0) {
            Logs.i(TAG, "doRecvCmd  Fail. nRet =" + nRet);
            return nRet;
        }

        // doRecvCmdHDR consumed the start byte into its own buffer, so it is put back here to keep
        // the frame layout used by the checksum.
        bRecvHead[0] = (byte) nCmdHeadChar;
        // The format byte is never encoded, so it is read as plain binary whatever nCmdDataFormat
        // is.
        nRet = doRecvBin(bRecvHead, 1, 1, FpConst.LSR_BIN);
        if (nRet < 0) {
            Logs.e(TAG, "doRecvCmd FMT Fail. nRet =" + nRet);
            return nRet;
        }

        Logs.i(TAG, "doRecvCmd FMT OK. nRet =" + bRecvHead[1]);

        nRet = doRecvBin(bRecvHead, 2, 6, nCmdDataFormat);
        if (nRet < 0) {
            Logs.i(TAG, "doRecvCmd CMD/ACK/LEN Fail. nRet =" + nRet);
            return nRet;
        }

        Logs.i(TAG, "doRecvCmd. nRet =" + nRet);
        HexOut(TAG, bRecvHead, 0, 8);
        // The length is big-endian in header bytes 4..7; for example, 00 00 01 1C gives 284.
        nDataLen = (bRecvHead[4] << 24) & 0xff000000 | (bRecvHead[5] << 16) & 0x00ff0000 | (bRecvHead[6] << 8) & 0x0000ff00 | (bRecvHead[7]) & 0x000000ff;
        nCmdAckVal = bRecvHead[3] & 0xff;
        Logs.i(TAG, "doRecvCmd parse nDataLen =" + nDataLen);
        /*the image header and the largest image device info can describe (half width, height in a byte)*/
        if (nDataLen < 0 || nDataLen > 28 + 510 * 510) return FpConst.TCY_ERRO;

        // Holds one extra byte for the trailing XOR checksum.
        bDataChk = new byte[nDataLen + 1];

        nRet = doRecvBin(bDataChk, 0, nDataLen + 1, nCmdDataFormat);
        if (nRet < 0) {
            Logs.i(TAG, "doRecvCmd Data/CHK Fail. nRet =" + nRet);
            return nRet;
        }
        Logs.i(TAG, "doRecvCmd Data/CHK OK. =" + nRet);
        //合并检测
        int nTotalLen = 8 + nDataLen + 1;
        Logs.i(TAG, "doRecvCmd sum nTotalLen =" + nTotalLen);
        byte[] bRecvALL = new byte[nTotalLen];
        System.arraycopy(bRecvHead, 0, bRecvALL, 0, 8);  /*拷贝包头-此时已经是2进制*/
        Logs.i(TAG, "bRecvHead.length:" + bRecvHead.length + " bRecvALL.length:" + bRecvALL.length);
        System.arraycopy(bDataChk, 0, bRecvALL, 8, nDataLen + 1);  /*拷贝数据和校验码*/
        // The check covers index 1 through 7 + nDataLen, that is, format, command, ack, length and
        // data, leaving out the start byte and the checksum slot. The request checksum in
        // doCmdLaserX is computed the same way.
        nChk = FpCoder.XorChk(bRecvALL, 1, 7 + nDataLen);
        Logs.i(TAG, "chk & 0x0000fff:" + nChk + " " + (byte) (nChk & 0xff));
        Logs.i(TAG, "bRecvALL[nTotalLen - 1]:" + bRecvALL[nTotalLen - 1]);
        if (bRecvALL[nTotalLen - 1] != (byte) (nChk & 0x0000ff)) { /*校验不正确*/
            return FpConst.TCY_ERRO;
        }
        Logs.i(TAG, "doRecvCmd sum CHK OK");

        // Image block layout: width in data bytes 6..7, height in 8..9, pixel count in 20..23, and
        // pixels from offset 28, which is the 28-byte lead-in counted in the length bound above.
        if (nDataLen > 0) {
            HexOut(TAG, bDataChk, 0, 28);

            byte[] bW = new byte[2];
            byte[] bH = new byte[2];
            byte[] bSize = new byte[4];
            System.arraycopy(bDataChk, 6, bW, 0, bW.length);
            System.arraycopy(bDataChk, 8, bH, 0, bH.length);
            System.arraycopy(bDataChk, 20, bSize, 0, bSize.length);
            mWidth = FpCoder.twoByteToInt(bW);
            mHeight = FpCoder.twoByteToInt(bH);
            int size = FpCoder.fourByteToInt(bSize);
            Logs.i(TAG, "wdith:" + (mWidth) + " height:" + (mHeight) + " size:" + size);
            mImgByte = new byte[size];
            System.arraycopy(bDataChk, 28, mImgByte, 0, size);
        }

        // The ack is converted even after an image was parsed, so a device failure still surfaces
        // as a negative code.
        nRet = CnvtErrLaserX(nCmdAckVal);
        Logs.i(TAG, "doRecvCmd Ack=" + nCmdAckVal + ", Cvt to nRet=" + nRet);
        return nRet;
    }

    public int lxCmdReadFlash(int nSecAndOffSet, int nRdLen) {
        // Section and offset are packed into one int: section = value / 65536 and offset = value %
        // 65536. For example, 131088 gives section 2 and offset 16, sent as bytes 00 02 00 10.
        int nSection = nSecAndOffSet / (256 * 256);
        int nOffSet = nSecAndOffSet % (256 * 256);
        bSendBuf[0] = 0x00;
        bSendBuf[1] = (byte) (nSection & 0xff);
        bSendBuf[2] = (byte) ((nOffSet >> 8) & 0xff);
        bSendBuf[3] = (byte) (nOffSet & 0xff);

        // The read length follows in bytes 4..7 as produced by FpCoder.Int2Byte, giving 8
        // parameter bytes in all.
        byte[] rdLens = FpCoder.Int2Byte(nRdLen);
        Logs.i(TAG, "rdLens=" + rdLens.length);

        HexOut("rdLens=", rdLens, 0, rdLens.length);

        System.arraycopy(rdLens, 0, bSendBuf, 4, 4);

        HexOut("bSendBuf=", bSendBuf, 0, 8);

        nSendDatLen = 8; /*长度*/
        return doCommand(FpConst.LSR_FLSR);
    }

    /*Demo扩展函数 nRdWrite 1=write,0=read*/
    public int lxCmdDito(int nRdWrt, int nDitoType, int nParamVal) {
        // Byte 0 is the read/write flag and byte 1 the item type, followed by two zero bytes.
        bSendBuf[0] = (byte) (nRdWrt & 0xff);
        bSendBuf[1] = (byte) (nDitoType & 0xff);
        bSendBuf[2] = 0;
        bSendBuf[3] = 0;
        nSendDatLen = 4; /*长度*/

        // Only a write of type 0x08 carries a value byte. tcGetFeature and tcGetImg call this with
        // (1, 8, 10), which sends 01 08 00 00 0A. Every other call sends four bytes and ignores
        // nParamVal.
        if (nRdWrt == 1 && nDitoType == 0x08) {
            bSendBuf[4] = (byte) (nParamVal & 0xff);
            nSendDatLen++;
        }

        return doCommand(FpConst.LSR_DITO);
    }


    /**
     * Sends the link command with no parameters. On success it copies the first 8 reply bytes into
     * bDevInfo, which must therefore hold at least 8 bytes.
     */
    public int lxCmdDevLink(byte[] bDevInfo) {
        int nRet;

        nSendDatLen = 0; /*长度*/
        nRet = doCommand(FpConst.LSR_LINK);

        if (nRet == 0) {
            HexOut("DevLink:", bRecvBuf, 0, 8);
            System.arraycopy(bRecvBuf, 0, bDevInfo, 0, 8);
        }

        return nRet;
    }

    /*设置参数，加密等底层控制*/
    public int lxCmdSubDev(int nParamId, int nVal) {
        // Sends two bytes, the parameter id then the value; tcHint, tcGetFeature and tcGetImg send
        // (0, 10) here.
        bSendBuf[0] = (byte) (nParamId & 0xff);
        bSendBuf[1] = (byte) (nVal & 0xff);
        nSendDatLen = 2; /*长度*/
        return doCommand(FpConst.LSR_CTRL);
    }

    /*设置模组配置参数*/
    public int lxCmdConfig(int nParamId, int nVal) {
        // Sends three bytes: the id, a constant 1, then the value cut to its low byte.
        bSendBuf[0] = (byte) (nParamId & 0xff);
        bSendBuf[1] = (byte) (1 & 0xff);
        bSendBuf[2] = (byte) (nVal & 0xff);
        nSendDatLen = 3; /*长度*/
        return doCommand(FpConst.LSR_SCFG);
    }

    /**
     * Writes the whole frame and then flushes. A failed flush turns an otherwise successful write
     * into TCY_NLNK, so doCmdLaserX does not wait for a reply to a request that was never sent.
     */
    private int doSendCmd(byte[] bCmdBytes, int nCmdSendLen) {
        //发送数据
        HexOut("doSendCmd", bCmdBytes, 0, nCmdSendLen);
        int nRet = 0;
        if (!isOpened()) return FpConst.TCY_NLNK;
        nRet = write(bCmdBytes, 0, nCmdSendLen);
        if (nRet >= 0 && flush() < 0) nRet = FpConst.TCY_NLNK;

        return nRet;
    }

    /*找帧头 0x7e xxx*/
    private int doRecvCmdHDR() {
        /*准备接收数据*/
        int nRet = 0;
        // Reads one byte at a time into bRecvHead[0] until it equals the start byte, discarding
        // everything else, and returns 0 once the byte is found. A read of 0 becomes TCY_ERRO, and
        // any negative read, such as a timeout, cancel or lost link, is passed through and ends
        // the scan.
        byte[] bRecvHead = new byte[32];
        int nRdLen = 0;
        boolean bStart = false;

        if (!isOpened()) return FpConst.TCY_NLNK;

        bRecvHead[0] = 0;
        bRecvHead[1] = 0;

        while (true) {
            nRet = read(bRecvHead, nRdLen, 1);
            if (nRet <= 0) {
                Logs.i(TAG, "doRecvCmdHDR.mComm.read nRet=" + nRet);
                if (nRet == 0) {
                    nRet = FpConst.TCY_ERRO;   /*读不到数据*/
                    Logs.i(TAG, "doRecvCmdHDR.mComm.read Cvt2 nRet=" + nRet);
                }
                return nRet;
            }
            if (bRecvHead[0] == (byte) nCmdHeadChar) break;
            else {
                Logs.i(TAG, "doRecvCmdHDR.drop data.");
                continue;
            }
        }
        nRet = 0;

        return nRet;
    }

    /**
     * Reads nBinLen decoded bytes into bCmdRecvBin at nStartPos. For the encoded formats it reads
     * twice as many raw bytes and decodes them with FpCoder.DecodeX30, expecting exactly nBinLen
     * results; for example, six header bytes need twelve raw bytes. A short read returns TCY_ERRO,
     * and a non-positive read returns that value.
     */
    private int doRecvBin(byte[] bCmdRecvBin, int nStartPos, int nBinLen, int nCmdFmt) {
        int nRet = 0;
        int nRdLen = 0;
        int nWantLen = nBinLen;
        byte[] bRecvtmp = null;

        if (!isOpened()) return FpConst.TCY_NLNK;

        if (nCmdFmt == FpConst.LSR_SPT || nCmdFmt == FpConst.LSB_SPT) {
            nWantLen = nBinLen * 2;
        }

        bRecvtmp = new byte[nWantLen];
        nRet = read(bRecvtmp, 0, nWantLen);
        Logs.i(TAG,"读取图片数据完成："+nRet);
        if (nRet <= 0) {
            Logs.i(TAG, "doRecvBin.mComm.read nRet=" + nRet);
            return nRet;
        }

        nRdLen = nRet;

        if (nRdLen > 0 && nRdLen < nWantLen) {
            Logs.i(TAG, "doRecvBin Response Fail. nRdLen =" + nRdLen);
            return FpConst.TCY_ERRO;
        }

        if ((nCmdFmt == FpConst.LSR_SPT) || (nCmdFmt == FpConst.LSB_SPT)) {
            byte[] bTmpBin = FpCoder.DecodeX30(bRecvtmp, 0, nWantLen);
            if (bTmpBin.length != nBinLen) {
                if (bTmpBin.length > 0) return FpConst.TCY_ERRO;
            } else {
                System.arraycopy(bTmpBin, 0, bCmdRecvBin, nStartPos, bTmpBin.length);
                Logs.i(TAG, "doRecvBin Response Fail. nRdLen =" + nRdLen);
            }
        } else {
            System.arraycopy(bRecvtmp, 0, bCmdRecvBin, nStartPos, nRdLen);
            nRet = nRdLen;
        }

        return nRet;

    }

    /**
     * Reads one reply frame: the start byte, the raw format byte, then command echo, ack and a
     * big-endian length in the configured encoding, followed by the data and an XOR checksum. Data
     * longer than bRecvBuf (1024 bytes) is rejected with TCY_ERRO before it is read. Once the
     * checksum matches, the data goes to bRecvBuf and the ack is mapped through CnvtErrLaserX.
     */
    private int doRecvCmd() {
        Logs.i(TAG, "doRecvCmd...");
        int nRet = 0;
        byte[] bRecvHead = new byte[32];
        byte[] bDataChk;
        int nDataLen = 0;
        int nChk;

        // Reset first so that a failed receive leaves no stale length or ack from the previous
        // command.
        nCmdAckVal = 0x01;
        nRecvDatLen = 0;

        if (!isOpened()) return FpConst.TCY_NLNK;

        nRet = doRecvCmdHDR();
        if (nRet < 0) {
            Logs.i(TAG, "doRecvCmd  Fail. nRet =" + nRet);
            return nRet;
        }

        bRecvHead[0] = (byte) nCmdHeadChar;
        nRet = doRecvBin(bRecvHead, 1, 1, FpConst.LSR_BIN);
        if (nRet < 0) {
            Logs.e(TAG, "doRecvCmd FMT Fail. nRet =" + nRet);
            return nRet;
        }

        Logs.i(TAG, "doRecvCmd FMT OK. nRet =" + bRecvHead[1]);

        nRet = doRecvBin(bRecvHead, 2, 6, nCmdDataFormat);
        if (nRet < 0) {
            Logs.i(TAG, "doRecvCmd CMD/ACK/LEN Fail. nRet =" + nRet);
            return nRet;
        }

        Logs.i(TAG, "doRecvCmd. nRet =" + nRet);
        HexOut(TAG, bRecvHead, 0, 8);
        nDataLen = (bRecvHead[4] << 24) & 0xff000000 | (bRecvHead[5] << 16) & 0x00ff0000 | (bRecvHead[6] << 8) & 0x0000ff00 | (bRecvHead[7]) & 0x000000ff;
        nCmdAckVal = bRecvHead[3] & 0xff;
        Logs.i(TAG, "doRecvCmd parse nDataLen =" + nDataLen);
        if (nDataLen < 0 || nDataLen > bRecvBuf.length) return FpConst.TCY_ERRO;

        bDataChk = new byte[nDataLen + 1];

        nRet = doRecvBin(bDataChk, 0, nDataLen + 1, nCmdDataFormat);
        if (nRet < 0) {
            Logs.i(TAG, "doRecvCmd Data/CHK Fail. nRet =" + nRet);
            return nRet;
        }
        Logs.i(TAG, "doRecvCmd Data/CHK OK. =" + nRet);
        //合并检测
        int nTotalLen = 8 + nDataLen + 1;
        Logs.i(TAG, "doRecvCmd sum nTotalLen =" + nTotalLen);
        byte[] bRecvALL = new byte[nTotalLen];
        System.arraycopy(bRecvHead, 0, bRecvALL, 0, 8);  /*拷贝包头-此时已经是2进制*/
        Logs.i(TAG, "bRecvHead.length:" + bRecvHead.length + " bRecvALL.length:" + bRecvALL.length);
        System.arraycopy(bDataChk, 0, bRecvALL, 8, nDataLen + 1);  /*拷贝数据和校验码*/
        // With 3 data bytes, for example, nTotalLen is 12: indexes 1..10 are checked, and the
        // result is compared with index 11.
        nChk = FpCoder.XorChk(bRecvALL, 1, 7 + nDataLen);
        Logs.i(TAG, "chk & 0x0000fff:" + nChk + " " + (byte) (nChk & 0xff));
        Logs.i(TAG, "bRecvALL[nTotalLen - 1]:" + bRecvALL[nTotalLen - 1]);
        if (bRecvALL[nTotalLen - 1] != (byte) (nChk & 0x0000ff)) { /*校验不正确*/
            HexOut("doRecvCmd CHK Fail. BufDebug:", bRecvALL, 0, nTotalLen);
            return FpConst.TCY_ERRO;
        }
        Logs.i(TAG, "doRecvCmd sum CHK OK");

        // A zero-length reply leaves nRecvDatLen at 0 and bRecvBuf untouched.
        if (nDataLen > 0) {
            System.arraycopy(bDataChk, 0, bRecvBuf, 0, nDataLen);
            nRecvDatLen = nDataLen;
        }

        nRet = CnvtErrLaserX(nCmdAckVal);
        Logs.i(TAG, "doRecvCmd Ack=" + nCmdAckVal + ", Cvt to nRet=" + nRet);
        return nRet;
    }

    /**
     * Builds the request from the start byte, format byte, command id, 4 length bytes from
     * FpCoder.Int2Byte, nSendDatLen parameter bytes and an XOR checksum. The binary frame is
     * therefore 8 + nSendDatLen bytes; lxCmdDevInfo's single parameter, for example, gives a
     * 9-byte frame.
     */
    private int doCmdLaserX(int nCmdId) {
        int nRet = 0;
        int nSendLen = 7 + nSendDatLen + 1;
        byte[] bSend = new byte[nSendLen];
        //准备发送
        bSend[0] = (byte) (nCmdHeadChar & 0x00ff);
        bSend[1] = (byte) (nCmdDataFormat & 0x00ff);
        bSend[2] = (byte) (nCmdId & 0xff);
        byte[] bLen = FpCoder.Int2Byte(nSendDatLen);
        System.arraycopy(bLen, 0, bSend, 3, 4);  /*拷贝长度4个byte*/
        if (nSendDatLen > 0) {
            System.arraycopy(bSendBuf, 0, bSend, 7, nSendDatLen);  /*拷贝参数*/
        }
        // The checksum covers indexes 1 through 6 + nSendDatLen, which is everything between the
        // start byte and the checksum slot.
        int nChk = FpCoder.XorChk(bSend, 1, nSendDatLen + 6);
        bSend[nSendLen - 1] = (byte) (nChk & 0x00ff); /*拷贝校验*/

        //如果需要Hex编码,则转换之
        if (FpConst.LSR_SPT == nCmdDataFormat) {
            // In the encoded format the start and format bytes stay raw, and the rest, from the
            // command id through the checksum, goes through FpCoder.EncodeX30.
            nSendLen = 1 + (6 + nSendDatLen + 1) * 2;
            byte[] bSendX30 = new byte[nSendLen];
            byte[] bCvtX30 = FpCoder.EncodeX30(bSend, 2, nSendDatLen + 6);
            System.arraycopy(bSend, 0, bSendX30, 0, 2);
            System.arraycopy(bCvtX30, 0, bSendX30, 2, bCvtX30.length);
            Logs.i(TAG, "CvtX30.length=" + bCvtX30.length);
            bSend = bSendX30;
            HexOut(TAG, bSend, 0, nSendLen);
        }
        HexOut(TAG, bSend, 0, nSendLen);
/*发送命令*/
        nRet = doSendCmd(bSend, bSend.length);
        // Capture replies are read by lxCmdCapture with its own size bound, so no reply is read
        // here for that command.
        if (nCmdId == FpConst.LSR_CAPT) {
            return nRet;
        }
        Logs.i(TAG, "doSendCmd nRet=" + nRet);
        if (isWell(nRet)) {

            nRet = doRecvCmd();
            Logs.i(TAG, "doRecvCmd nRet=" + nRet);
        }

        Logs.i(TAG, "doCmdLaserX nRet=" + nRet);

        return nRet;
    }

    /*   外部接口 */
    public int doCommand(int nCmdId) {
        return doCommand(nCmdId, nTimeoutDoComm);
    }

    /**
     * Arms the communication timer with nTimeout and drains leftover input, so an old reply cannot
     * be taken for this one. It then runs the exchange and calls isCommTimeout(0) before returning
     * the result.
     */
    public int doCommand(int nCmdId, int nTimeout) {
        int nRet = 0;
        sCurrHexCmdId = "0x" + FpCoder.byte2String((byte) (nCmdId & 0x00ff));
        Logs.i(TAG, "doCommand Start ");
        isCommTimeout(nTimeout);
        /*继续处理前，先清空接受缓冲区-排空*/
        readClear();

        switch (nCmdProtocol) {
            case CXY_LASERX:
                nRet = doCmdLaserX(nCmdId);
                break;
            default:
                nRet = FpConst.TCY_NSUP;
                break;
        }

        isCommTimeout(0);
        Logs.i(TAG, "doCommand End nRet = " + nRet);
        return nRet;
    }

    /**
     * Maps device ack bytes to library codes. An unlisted positive value is returned negated, so
     * an unlisted ack of 200 gives -200. Any other unlisted value is returned unchanged, so an
     * unmatched 0 comes back as 0, which callers testing nRet >= 0 read as success.
     */
    private int CnvtErrLaserX(int nDevAck) {
        switch (nDevAck) {
            case FpConst.LSE_FAIL:
                return FpConst.TCY_FAIL;
            case FpConst.LSE_ERRO:
                return FpConst.TCY_ERRO;
            case FpConst.LSE_TMOT:
                return FpConst.TCY_TMOT;
            case FpConst.LSE_NODV:
                return FpConst.TCY_NODV;
            case FpConst.LSE_FLSH:
                return FpConst.TCY_FLSH;
            case FpConst.LSE_NOFP:
                return FpConst.TCY_NOFP;
            case FpConst.LSE_NOSM:
                return FpConst.TCY_NSAM;
            case FpConst.LSE_NOMT:
                return FpConst.TCY_NMAT;
            case FpConst.LSE_EPLB:
                return FpConst.TCY_EMPT;
            case FpConst.LSE_TOLV:
                return FpConst.TCY_TOLV;
            case FpConst.LSE_NMEM:
                return FpConst.TCY_NMEM;
            case FpConst.LSE_NSUP:
                return FpConst.TCY_NSUP;
            case FpConst.LSE_LESS:
                return FpConst.TCY_LESS;
            case FpConst.LSE_CNCL:
                return FpConst.TCY_CNCL;
            case FpConst.LSE_BUSY:
                return FpConst.TCY_BUSY;
            default:
                if (nDevAck > 0) return -nDevAck;
                return nDevAck;
        }
    }

    private int openDevice(int nDevPort, int nDevBaudRate, int nCommProtocol) {
        return 0;
    }

    private void closeDevice() {

    }

    private void HexOut(String tag, byte[] bOut, int nOffSet, int nLen) {
        Logs.HexOut(tag, bOut, nOffSet, nLen);
    }

    //清空输入缓冲区
    private int readClear() {
        // Discards only what available() reports at this moment; bytes arriving later are not
        // removed. It returns -9 on an IOException and 0 otherwise, whatever the read returned.
        int nRet = FpConst.TCY_NLNK;
        int nValen = 0;
        try {
            nValen = mInputStream.available();
        } catch (IOException e1) {
            e1.printStackTrace();
            return -9;
        }

        if (nValen > 0) {
            byte[] bRdBuf;
            try {
                bRdBuf = new byte[nValen];
                nRet = mInputStream.read(bRdBuf, 0, nValen);
                Logs.e("read Clear. nValen=" + nValen);
            } catch (IOException e) {
                e.printStackTrace();
                return -9;
            }
        }
        return 0;
    }

    /**
     * Fills exactly nWantReadLen bytes. When nothing is available it sleeps 10 ms, and it never
     * requests more than available() reports. The loop stops early on the cancel flag, the
     * communication timer or the function timer. It returns the full count on success. A partial
     * or empty read returns the cancel or timeout code that stopped it, or TCY_NLNK if there is
     * none. Stream errors and interruption return -9.
     */
    @Override
    public  int  read(final byte[] bReadOutBuf, int nStartPos, int nWantReadLen){
        int nRet = FpConst.TCY_NLNK;
        int nRdLen = 0;
        int nValen = nWantReadLen;
        int nLeftLen;
        nLeftLen = nWantReadLen - nRdLen;
        byte[] bRdBuf = new byte[nWantReadLen];

        while (nRdLen < nWantReadLen) {
            if (nCancelFlag == 1) {
                // The flag is consumed here, so one setCancel call aborts only the next read that
                // is waiting.
                nCancelFlag = 0;
                nRet = FpConst.TCY_CNCL;
                break;
            }

            if (isCommTimeout()) {
                nRet = FpConst.TCY_TMOT;
                break;
            }
            if (isFuncTimeout()) {
                nRet = FpConst.TCY_TMOT;
                break;
            }

            try {
                nValen = mInputStream.available();
            } catch (IOException e1) {
                e1.printStackTrace();
                return -9;
            }
            if (nValen == 0) {
                try {
                    Thread.sleep(10);
                    continue;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return -9;
                }
            }

            nLeftLen = nWantReadLen - nRdLen;
            if (nValen < nLeftLen)
                nLeftLen = nValen;
            try {
                nRet = mInputStream.read(bRdBuf, nRdLen, nLeftLen);
                nRdLen += nRet;
            } catch (IOException e) {
                e.printStackTrace();
                return -9;
            }
        }

        // Partial data is still copied out before the error code is returned.
        if (nRdLen > 0) {
            System.arraycopy(bRdBuf, 0, bReadOutBuf, nStartPos, nRdLen);

            if (nRdLen != nWantReadLen) {
                if (nRet >= 0) return FpConst.TCY_NLNK;
                return nRet;
            }

            nRet = nRdLen;
        } else {
            if (nRet >= 0) {
                nRet = FpConst.TCY_NLNK;
            }
        }

        return nRet;

    }

    /**
     * Writes the whole array and returns 0 rather than a byte count, or TCY_NLNK on an
     * IOException.
     */
    @Override
    public int write(byte[] data) {
        try {
            mOutputStream.write(data);
            return 0;
        } catch (IOException e) {
            e.printStackTrace();
            return FpConst.TCY_NLNK;
        }
    }

    /**
     * Returns the requested length on success, because the stream write either writes everything
     * or throws.
     */
    public  int  write(final byte[] pbWriteBuf, int nStartPos, int nWantWriteLen){
        if(!isOpened()) return FpConst.TCY_NLNK;
            int nRet = 0;
            try {
                mOutputStream.write(pbWriteBuf,nStartPos,nWantWriteLen);
                nRet = nWantWriteLen;
            } catch (IOException e) {
                e.printStackTrace();
                nRet = FpConst.TCY_NLNK;
            }
        return nRet;
    }
    public int flush(){
        if (!isOpened()) return FpConst.TCY_NLNK;
        try {
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
            return FpConst.TCY_NLNK;
        }
        return 0;
    }

    /**
     * Sends the sub-device control pair (0, 10), the same call tcGetFeature and tcGetImg make
     * after success, and always returns null without checking the result.
     */
    public FingerResult tcHint() {
        lxCmdSubDev(0, 10);
        return null;
    }

    /**
     * Runs the link command under the function timer and formats the reply as "M.J W=.. H=..".
     * Bytes 2 and 3 give the version, and bytes 6 and 7 doubled give width and height; for
     * example, 2, 5, 0x50 and 0x60 give "2.5 W=160 H=192". On failure only the status is set.
     */
    public  FingerResult getDevInfo() {
        isFuncTimeout(nTimeoutDoComm);
        FingerResult result = new FingerResult(0);
        byte[] bRet = new byte[1024];
        String sRet = "";
        int nRet = lxCmdDevLink(bRet);
        if (nRet >= 0){
            // Copies the full reply, not just the 8 bytes lxCmdDevLink placed in bRet.
            System.arraycopy(getbRecvBuf(),0,bRet,0,getRecvDatLen());
            int nM = bRet[2];
            int nJ = bRet[3];

            Logs.i(TAG, "DevInfo:M=" + nM + ", J=" + nJ);
            sRet = "" + nM + "." + nJ;

            sRet = sRet + " W=" + (bRet[6] & 0xff) * 2 + " H=" + (bRet[7] & 0xff) * 2;
            result.setResult(sRet);

            Logs.i(TAG, "DevInfo:" + sRet);
        }
        else {
            Logs.i(TAG, "lxCmdDevLink=" + nRet);
            sRet = "" + nRet;
        }
        isFuncTimeout(0);
        result.setStatus(nRet);
        return result;
    }


    /**
     * Reads item type 0 through lxCmdDito and returns the reply bytes as a string in the platform
     * default charset.
     */
    public  FingerResult getDevSn() {
        isFuncTimeout(nTimeoutDoComm);
        FingerResult result = new FingerResult(0);
        String sRet = "";
        int nRet = lxCmdDito(0, 0, 0);
        Logs.i(TAG, "getDevSn" + nRet);
        if (nRet >= 0){
            byte[] bSn = new byte[getRecvDatLen()];
            System.arraycopy(getbRecvBuf(),0,bSn,0,getRecvDatLen());
            sRet = new String(bSn);
            Logs.i(TAG,"sn length:"+bSn.length);
            result.setResult(sRet);

        }
        isFuncTimeout(0);
        result.setStatus(nRet);
        return result;
    }

    public  FingerResult tcBaudChange(int nBaudRate) {
        isFuncTimeout(nTimeoutDoComm);
        FingerResult result = new FingerResult(0);
        int nRet = lxCmdBaudChange(nBaudRate);
        Logs.i(TAG, "tcBaudChange" + nRet);
        isFuncTimeout(0);
        result.setStatus(nRet);
        return result;
    }

    /**
     * Sends a capture request with the parameters 05 00 00 00 under a 500 function timer. It
     * frames the request inline the way doCmdLaserX does, but unlike lxCmdCapture it reads the
     * reply through doRecvCmd, so that reply must fit in 1024 bytes. It returns the converted ack.
     */
    public   int  tcIsPressed() {
        isFuncTimeout(500);
        bSendBuf[0] = 0x05;
        bSendBuf[1] = 0x00;
        bSendBuf[2] = 0x00;
        bSendBuf[3] = 0x00;
        nSendDatLen = 4; /*长度*/
        int nCmdId = FpConst.LSR_CAPT;
        sCurrHexCmdId = "0x" + FpCoder.byte2String((byte) (nCmdId & 0x00ff));
        Logs.i(TAG, "doCommand Start ");
        isCommTimeout(nTimeoutDoComm);
        /*继续处理前，先清空接受缓冲区-排空*/
        readClear();

        int nRet = 0;
        int nSendLen = 7 + nSendDatLen + 1;
        byte[] bSend = new byte[nSendLen];
        //准备发送
        bSend[0] = (byte) (nCmdHeadChar & 0x00ff);
        bSend[1] = (byte) (nCmdDataFormat & 0x00ff);
        bSend[2] = (byte) (nCmdId & 0xff);
        byte[] bLen = FpCoder.Int2Byte(nSendDatLen);
        System.arraycopy(bLen, 0, bSend, 3, 4);  /*拷贝长度4个byte*/
        if (nSendDatLen > 0) {
            System.arraycopy(bSendBuf, 0, bSend, 7, nSendDatLen);  /*拷贝参数*/
        }
        int nChk = FpCoder.XorChk(bSend, 1, nSendDatLen + 6);
        bSend[nSendLen - 1] = (byte) (nChk & 0x00ff); /*拷贝校验*/

        //如果需要Hex编码,则转换之
        if (FpConst.LSR_SPT == nCmdDataFormat) {
            nSendLen = 1 + (6 + nSendDatLen + 1) * 2;
            byte[] bSendX30 = new byte[nSendLen];
            byte[] bCvtX30 = FpCoder.EncodeX30(bSend, 2, nSendDatLen + 6);
            System.arraycopy(bSend, 0, bSendX30, 0, 2);
            System.arraycopy(bCvtX30, 0, bSendX30, 2, bCvtX30.length);
            Logs.i(TAG, "CvtX30.length=" + bCvtX30.length);
            bSend = bSendX30;
            HexOut(TAG, bSend, 0, nSendLen);
        }
        HexOut(TAG, bSend, 0, nSendLen);
        /*发送命令*/
        nRet = doSendCmd(bSend, bSend.length);
        Logs.i(TAG, "doSendCmd nRet=" + nRet);
        if (isWell(nRet)) {

            nRet = doRecvCmd();
            Logs.i(TAG, "doRecvCmd nRet=" + nRet);
        }

        Logs.i(TAG, "doCmdLaserX nRet=" + nRet);

        isCommTimeout(0);

        Logs.i(TAG, "doCommand End nRet = " + nRet);
        return nRet;
    }

    /**
     * Generates a 16-digit random key, keeps it in mRandKey and passes it to AESUtil.generateKey.
     * It then sends the key's bytes as the 16-byte LSR_AES parameter block, framed inline as in
     * doCmdLaserX, and returns the converted ack from doRecvCmd.
     */
    private  int  tcSendAES() {
        int nRet = 0 ;
        isFuncTimeout(500);
        Date d = new Date();
        System.out.println(d);
        String randStr = randomDigits(16) ;
        // With an ASCII-compatible default charset the 16 digits give exactly 16 bytes, which
        // matches nSendDatLen below.
        byte[] fingerPwd = randStr.getBytes();
        mRandKey = randStr ;
        System.arraycopy(fingerPwd,0,bSendBuf,0,fingerPwd.length);
        AESUtil.generateKey(fingerPwd);
        nSendDatLen = 16;
        int nCmdId = FpConst.LSR_AES;
        sCurrHexCmdId = "0x" + FpCoder.byte2String((byte) (nCmdId & 0x00ff));
        Logs.i(TAG, "doCommand Start ");
        isCommTimeout(nTimeoutDoComm);
        /*继续处理前，先清空接受缓冲区-排空*/
        readClear();

        int nSendLen = 7 + nSendDatLen + 1;
        byte[] bSend = new byte[nSendLen];
        //准备发送
        bSend[0] = (byte) (nCmdHeadChar & 0x00ff);
        bSend[1] = (byte) (nCmdDataFormat & 0x00ff);
        bSend[2] = (byte) (nCmdId & 0xff);
        byte[] bLen = FpCoder.Int2Byte(nSendDatLen);
        System.arraycopy(bLen, 0, bSend, 3, 4);  /*拷贝长度4个byte*/
        if (nSendDatLen > 0) {
            System.arraycopy(bSendBuf, 0, bSend, 7, nSendDatLen);  /*拷贝参数*/
        }
        int nChk = FpCoder.XorChk(bSend, 1, nSendDatLen + 6);
        bSend[nSendLen - 1] = (byte) (nChk & 0x00ff); /*拷贝校验*/

        //如果需要Hex编码,则转换之
        if (FpConst.LSR_SPT == nCmdDataFormat) {
            nSendLen = 1 + (6 + nSendDatLen + 1) * 2;
            byte[] bSendX30 = new byte[nSendLen];
            byte[] bCvtX30 = FpCoder.EncodeX30(bSend, 2, nSendDatLen + 6);
            System.arraycopy(bSend, 0, bSendX30, 0, 2);
            System.arraycopy(bCvtX30, 0, bSendX30, 2, bCvtX30.length);
            Logs.i(TAG, "CvtX30.length=" + bCvtX30.length);
            bSend = bSendX30;
            HexOut(TAG, bSend, 0, nSendLen);
        }
        HexOut(TAG, bSend, 0, nSendLen);
        /*发送命令*/
        nRet = doSendCmd(bSend, bSend.length);
        Logs.i(TAG, "doSendCmd nRet=" + nRet);
        if (isWell(nRet)) {

            nRet = doRecvCmd();
            Logs.i(TAG, "doRecvCmd nRet=" + nRet);
        }
        Logs.i(TAG, "doCmdLaserX nRet=" + nRet);

        isCommTimeout(0);
        Logs.i(TAG, "doCommand End nRet = " + nRet);
        return nRet ;
    }
    /**
     * Each character is '0' plus a uniform value 0..9 from SecureRandom; a draw of 7, for example,
     * appends '7'.
     */
    private static String randomDigits(int nLen) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(nLen);
        for (int i = 0; i < nLen; i++) {
            sb.append((char) ('0' + random.nextInt(10)));
        }
        return sb.toString();
    }

    /**
     * Repeats the enroll command until it succeeds, fails with a code other than TCY_NOFP, or the
     * function timer expires. On success the reply is copied into a 512-byte template and the
     * status is the converted ack. If the timer runs out first, the status is the last result,
     * which starts at -1.
     */
    public  FingerResult tcRegisterInDev(int nTimeout) {
        isFuncTimeout(nTimeout);
        FingerResult result = new FingerResult();
        int nRet = -1;
        Logs.i(TAG,"tcRegisterInDev Enter.");
        while(!isFuncTimeout()){
            nRet = lxCmdRegistInDev(0);
            Logs.i(TAG,"lxCmdRegistInDev Over. nRet="+nRet);
            if (nRet < 0) {
                if (nRet == FpConst.TCY_NOFP) continue;
                Logs.i(TAG,"tcRegisterInDev:"+nRet);
                isFuncTimeout(nTimeout);
                return result.setStatus(nRet);
            }
            Logs.i(TAG,"tcRegisterInDev Len:"+nRet);
            byte[] bFeat = new byte[512];
            System.arraycopy(getbRecvBuf(),0,bFeat,0,getRecvDatLen());
            result.setTemplate(bFeat);
            break;
        }
        result.setStatus(nRet);
        isFuncTimeout(0);
        return result;
    }

    /**
     * The order matters: tcSendAES installs a fresh key, lxCmdDito(1, 8, 10) sets item 8, and only
     * then is verify repeated. It stops when verify yields data, fails with a code other than
     * TCY_NOFP, or the function timer expires, which gives TCY_TMOT. The returned bytes are
     * decrypted with TCSafe.decryptData using mRandKey and stored as the template, and the status
     * is the feature length.
     */
    public FingerResult tcGetFeature(int nTimeout) {

        int nRet = 0;
        FingerResult result = new FingerResult(0);
        nRet = tcSendAES() ;
        if (nRet < 0){
            return result.setStatus(nRet);
        }
        isFuncTimeout(nTimeout);
        boolean isTimeout = false;
        byte[] bFeat = new byte[2048];
        Logs.i(TAG, "tcGetFeature Enter.");
        nRet = lxCmdDito(1, 8, 10);
        Logs.i(TAG, "lxCmdDito nRet:" + nRet);
        if (nRet < 0){
            return result.setStatus(nRet);
        }

        while (!(isTimeout = isFuncTimeout())) {
            nRet = lxCmdVerifyInDev(bFeat);
            Logs.i(TAG, "lxCmdVerifyInDev Over. nRet=" + nRet);
            if (nRet < 0) {
                if (nRet == FpConst.TCY_NOFP) continue;
                isFuncTimeout(nTimeout);
                return result.setStatus(nRet);
            }

            Logs.i(TAG, "tcGetFeature Len:" + nRet);
            byte[] bRet = new byte[nRet];
            System.arraycopy(bFeat, 0, bRet, 0, nRet);
            result.setTemplate(TCSafe.decryptData(mRandKey, bRet, nRet).getBytes());
            break;

        }
        if (isTimeout) {
            return result.setStatus(FpConst.TCY_TMOT);
        }

        result.setStatus(nRet);

        Logs.i(TAG,"背光蜂鸣");
        // The follow-up control command runs only on success, and its result is ignored.
        lxCmdSubDev(0,10);
        isFuncTimeout(0);
        isCommTimeout(0);
        return result;
    }

    /**
     * Follows the same sequence as tcGetFeature without the key exchange: set item 8, then capture
     * until an image arrives, an error other than TCY_NOFP occurs, or the timer expires. FpImage
     * converts the raw pixels and size from lxCmdCapture into a bitmap, and the status is the
     * capture's converted ack.
     */
    public FingerResult tcGetImg(int nTimeout) {
        isFuncTimeout(nTimeout);
        FingerResult result = new FingerResult();
        int nRet = 0;
        Logs.i(TAG,"tcGetImg Enter.");
        nRet = lxCmdDito(1, 8, 10);
        Logs.i(TAG, "lxCmdDito nRet:" + nRet);
        if (nRet < 0){
            return result.setStatus(nRet);
        }
        while(!isFuncTimeout()){
            nRet = lxCmdCapture(0);
            Logs.i(TAG,"tcGetImg Over. nRet="+nRet);
            if (nRet < 0) {
                if(nRet == FpConst.TCY_NOFP) continue;
                isFuncTimeout(nTimeout);
                return result.setStatus(nRet);
            }
            Logs.i(TAG,"image size:"+mImgByte.length);
            FpImage fpImage = new FpImage();
            fpImage.saveRawAsBmpBuf(mImgByte,mWidth,mHeight,0);
            result.setImgBytes(fpImage.getBmpImgBuf());
            break;
        }
        result.setStatus(nRet);
        Logs.i(TAG, "背光蜂鸣");
        lxCmdSubDev(0, 10);
        isFuncTimeout(0);
        return result;
    }

    /**
     * Sets the inherited flag that read() checks on each pass; the read that sees it returns
     * TCY_CNCL and clears it.
     */
    public void setCancel() {
        nCancelFlag = 1;
    }



    public boolean isOpened() {
        if (mInputStream != null && mOutputStream != null)
            return true;
        return false;
    }

    /**
     * Unlike isOpened, performs a real link exchange under the function timer and reports whether
     * it succeeded.
     */
    public boolean isConnected() {
        if (mInputStream != null && mOutputStream != null) {
            isFuncTimeout(nTimeoutDoComm);
            byte[] bRet = new byte[1024];
            int nRet = lxCmdDevLink(bRet);
            if (nRet >= 0)
                return true;
            else
                return false;
        }
        return false;
    }


    @Override
    public boolean isCancel() {
        return nCancelFlag == 1;
    }
}
