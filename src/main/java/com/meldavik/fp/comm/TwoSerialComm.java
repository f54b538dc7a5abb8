/*
 * Talks to a fingerprint device over an input and an output stream, using a byte protocol whose
 * frames are marked, escaped and CRC-checked. It covers the serial number, baud rate, security
 * level, enrollment, verification and template upload. Each public method arms the function timer
 * and then calls a private method. That method sets mCurrentRetCode, builds a command with
 * sendCmd() and SendByte(), and waits for the reply. It pulls single bytes with read() and feeds
 * them to saveByte() until a complete frame sits in bRecvBuf. Enrollment and verification read
 * past progress frames, assemble image rows and report through the callback until a final status
 * arrives. Every exchange shares one receive buffer, the readcomm state and the mCmdID sequence,
 * so exchanges have to run one after another.
 */
package com.meldavik.fp.comm;

import android.util.Log;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TwoSerialComm extends IComm {
    private static final String TAG = TwoSerialComm.class.getSimpleName();
    /**
     * As bytes, -1 is 0xFF and -2 is 0xFE, and they open and close every frame in both directions.
     * saveByte() restarts a frame whenever it sees 0xFF, so a value of 0xFD or above inside a
     * frame must travel in escaped form.
     */
    private static final byte DATA_START_BYTE = -1;
    private static final byte DATA_END_BYTE = -2;
    private static final int MAX_DATA_SIZE = 1024;
    /**
     * These are the local return codes. FpConst TCY_ codes from read() and from the device status
     * are passed through unchanged beside them, so callers tell outcomes apart by exact value.
     */
    private static final int RET_ERROR = -1;
    private static final int RET_SUCCESS = 0;

    /**
     * isOpened() needs both streams non-null, and write(byte[],int,int) and flush() refuse to run
     * without them. read() and write(byte[]) use the streams directly.
     */
    InputStream mInputStream = null;
    OutputStream mOutputStream = null;

    /**
     * SendByte() builds the outgoing frame here and writes it in one piece when the end marker
     * arrives. nSendDatLen is the current fill and goes back to 0 at each start marker.
     */
    private byte[] bSendBuf = null;
    private int nSendDatLen = 0;

    /**
     * Receive state bits. Bit 0 means a start marker was seen and bytes are being collected. 0x80
     * means a complete frame passed its checks and waits in bRecvBuf. Zero means idle, and only
     * setReadReady() clears 0x80.
     */
    byte readcomm;
    /**
     * The frame being collected, unescaped in place once complete. Byte 0 is the command ID, byte
     * 5 the reply code and byte 6 the status. Bytes 7-8 give the payload length, the payload
     * starts at byte 9, and the CRC is the last byte.
     */
    private byte[] bRecvBuf = null;
    private int nRecvDatLen = 0;

    /**
     * Allocated once, at the 512-byte template size, on the first successful enrollment. Later
     * successful enrollments copy into the same array.
     */
    private byte[] mFpTemplate;
    /**
     * Sequence number stamped on every outgoing frame and kept within 1..127. A reply whose byte 0
     * differs from it is thrown away.
     */
    private int mCmdID;
    /**
     * The reply code that revCmd() and getTemplate2ndID() wait for at byte 5. Each device method
     * sets it before sending.
     */
    private int mCurrentRetCode;
    private int mTemplateSize;
    private int mBaudState;
    private float mSecurityLevel;
    private String mSn;
    /**
     * mImageBuffer holds mWidth*mHeight raw pixels once the last image row has arrived. mWidth and
     * mHeight are the device's size rounded down to multiples of 4.
     */
    private byte[] mImageBuffer;
    private int mWidth;
    private int mHeight;
    private int mVerifyScore;
    private MsgCallback mCallback;

    /**
     * Both buffers are 2048 bytes. saveByte() drops any incoming frame that would pass this size,
     * and callers of sendCmd() must keep the escaped outgoing frame within it.
     */
    public TwoSerialComm(InputStream inStream, OutputStream outStream) {
        mInputStream = inStream;
        mOutputStream = outStream;

        bSendBuf = new byte[2048];
        bRecvBuf = new byte[2048];
    }

    /**
     * Length of the last frame after unescaping. setReadReady() sets it back to 0, so read it
     * before the next exchange starts.
     */
    public int getRecvDatLen() {
        return nRecvDatLen;
    }

    /**
     * Returns the receive array itself, so its contents change as soon as another frame is
     * collected.
     */
    public byte[] getbRecvBuf() {
        return bRecvBuf;
    }

    /**
     * Any non-negative value counts as success, so a byte count from write(byte[],int,int) passes
     * as well as RET_SUCCESS.
     */
    private boolean isWell(int nRet) {
        if (nRet >= RET_SUCCESS) {
            return true;
        }
        return false;
    }

    /**
     * The callback gets progress codes and images during enrollment and verification. setEntroll()
     * and setVerify() replace it and set it back to null when they finish.
     */
    public void setCallback(MsgCallback callback) {
        mCallback = callback;
    }

    /**
     * Polls the input stream until nWantReadLen bytes have arrived, checking the cancel flag and
     * both timeouts before every poll. It returns RET_SUCCESS on a full read and TCY_CNCL or
     * TCY_TMOT when stopped before any byte came in. It returns TCY_NLNK on an IOException or an
     * interrupted sleep. On cancel or timeout it also sends an idle command, so the device leaves
     * the running command.
     */
    @Override
    public int read(byte[] bReadOutBuf, int nStartPos, int nWantReadLen) {
        int nRdLen = 0;
        int nRet = RET_ERROR;
        int nLeftLen = 0;
        int nAvailable = nWantReadLen;

        nLeftLen = nWantReadLen - nRdLen;
        // Bytes land in a temporary array and are copied to bReadOutBuf at nStartPos only at the
        // end. An early TCY_NLNK return therefore leaves the caller's buffer untouched.
        byte[] bRdBuf = new byte[nWantReadLen];

        while (nRdLen < nWantReadLen) {
            // The flag is cleared here so the next operation doesn't stop at once. cmdIdle()
            // stamps a fresh mCmdID, so a late reply to the interrupted command no longer matches.
            if (nCancelFlag == 1) {
                nRet = FpConst.TCY_CNCL;
                nCancelFlag = 0;
                cmdIdle();
                break;
            }
            if (isCommTimeout()) {
                nRet = FpConst.TCY_TMOT;
                Logs.i(TAG, "通信超时...");
                cmdIdle();
                break;
            }
            if (isFuncTimeout()) {
                nRet = FpConst.TCY_TMOT;
                Logs.i(TAG, "交易超时...");
                cmdIdle();
                break;
            }
            try {
                // available() keeps the loop from blocking inside read(), so cancel and timeouts
                // are still checked. When nothing is waiting, the loop sleeps 10 ms and starts the
                // next pass.
                nAvailable = mInputStream.available();
            } catch (IOException e) {
                    e.printStackTrace();
                return FpConst.TCY_NLNK;
            }

            if (nAvailable == 0) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    return FpConst.TCY_NLNK;
                }
                continue;
            }

            // Caps the read at what is waiting. Wanting 8 with 3 already read and 2 available
            // reads 2, which leaves 3 for a later pass.
            nLeftLen = nWantReadLen - nRdLen;
            if (nAvailable < nLeftLen) {
                nLeftLen = nAvailable;
            }

            try {
                nRet = mInputStream.read(bRdBuf, nRdLen, nLeftLen);
                nRdLen += nRet;
            } catch (IOException e) {
                    e.printStackTrace();
                return FpConst.TCY_NLNK;
            }
        }

        // Every caller in this class asks for one byte, so nRdLen is 0 or 1 and the partial-read
        // branch isn't reached from them. With zero bytes read, a timeout or cancel code in nRet
        // is returned as is.
        if (nRdLen > 0) {
            System.arraycopy(bRdBuf, 0, bReadOutBuf, nStartPos, nRdLen);
            if (nRdLen != nWantReadLen) {
                if (nRet >= 0)
                    nRet = RET_ERROR;
                else
                    nRet = RET_SUCCESS;
            } else {
                nRet = RET_SUCCESS;
            }

        } else if (nRet >= 0) {
            nRet = RET_ERROR;
        }

        return nRet;
    }

    /**
     * Writes the whole array and gives RET_SUCCESS or TCY_NLNK. Unlike the three-argument form, it
     * doesn't check isOpened() first.
     */
    @Override
    public int write(byte[] data) {
        try {
            mOutputStream.write(data);
            return RET_SUCCESS;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return FpConst.TCY_NLNK;
    }

    /**
     * Returns the number of bytes written rather than RET_SUCCESS. Callers such as SendByte() must
     * test for a negative result, not for zero.
     */
    public int write(byte[] pbWriteBuf, int nStartPos, int nWantWriteLen)
    {
        int nRet = RET_SUCCESS;

        if (isOpened() == false)
            return FpConst.TCY_NLNK;

        try {
            mOutputStream.write(pbWriteBuf, nStartPos, nWantWriteLen);
            nRet = nWantWriteLen;
        } catch (IOException e) {
            nRet = FpConst.TCY_NLNK;
            e.printStackTrace();
        }

        return nRet;
    }

    /**
     * An IOException from the stream is only logged here. RET_ERROR comes back only when a stream
     * is null.
     */
    private int flush() {
        if (isOpened() == false) {
            return RET_ERROR;
        } else {
            try
            {
                mOutputStream.flush();
            } catch (IOException e){
                e.printStackTrace();
            }
        }
        return RET_SUCCESS;
    }

    public boolean isOpened() {
        if ((mInputStream != null) &&
                (mOutputStream != null)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A start marker empties the buffer before being stored, and an end marker writes out
     * everything collected. RET_ERROR for any other byte only means nothing was sent yet, which is
     * why sendCmd() ignores these returns.
     */
    private int SendByte(int b)
    {
        int nRet = RET_SUCCESS;

        if( b == DATA_START_BYTE)
            nSendDatLen = 0;

        bSendBuf[nSendDatLen++] = (byte)b;

        if( b == DATA_END_BYTE )
        {
            nRet = write(bSendBuf, 0, nSendDatLen);
            if (nRet < 0) {
                Logs.i(TAG, "错误...");
                return nRet;
            }

            Logs.i(TAG, "发送成功 ret:" + nRet);
            HexOut(TAG, bSendBuf, 0, nSendDatLen);
            return RET_SUCCESS;
        }

        return RET_ERROR;
    }

    /**
     * Builds and writes one frame in this order: start marker, command ID, four zero bytes, bCmd,
     * eErrorCode, nCmdDataLen as two big-endian bytes, the data, the CRC and the end marker. The
     * CRC is chained through crc8b over the unescaped values, which matches what saveByte() checks
     * after unescaping. bCmdData may be null only when nCmdDataLen is 0.
     */
    private void sendCmd( byte bCmd, byte bCmdData[], int nCmdDataLen, int eErrorCode )
    {
        int i=0;
        byte crc = 0, value = 0;
        // Advancing here gives every frame, idle commands included, a new ID. Masking turns 127+1
        // into 0, which is skipped, so the ID cycles 1, 2, ..., 127, 1.
        mCmdID = (++mCmdID)&0x007f;

        if(mCmdID ==0)
        {
            mCmdID = 1;
        }

        SendByte(DATA_START_BYTE);
        value = (byte)mCmdID;
        crc = FpConst.crc8b(value, crc);

        if((value)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((value)-0xFD);
        }
        else
            SendByte(value);

        value = (byte)0x00;
        crc = FpConst.crc8b(value, crc);

        if((value)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((value)-0xFD);
        }
        else
            SendByte(value);

        value = 0;
        crc = FpConst.crc8b(value, crc);

        if((value)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((value)-0xFD);
        }
        else
            SendByte(value);

        value = 0;
        crc = FpConst.crc8b(value, crc);

        if((value)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((value)-0xFD);
        }
        else
            SendByte(value);

        value = 0;
        crc = FpConst.crc8b(value, crc);

        if((value)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((value)-0xFD);
        }
        else
            SendByte(value);

        value = bCmd;
        crc = FpConst.crc8b(value, crc);

        if((value)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((value)-0xFD);
        }
        else
            SendByte(value);

        value = (byte)eErrorCode;
        crc = FpConst.crc8b(value, crc);

        if((value)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((value)-0xFD);
        }
        else
            SendByte(value);

        // The length, payload and CRC bytes are compared unsigned, so 0xFD..0xFF go out as 0xFD
        // followed by the excess. For example, 0xFE is sent as 0xFD 0x01, and saveByte() adds the
        // pair back to 0xFE. A length of 6 goes out as 0x00 then 0x06.
        value = (byte)(nCmdDataLen>>8);
        crc = FpConst.crc8b(value, crc);

        if((value&0xff)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((byte)((value&0xff)-0xFD));
        }
        else
            SendByte(value);

        value = (byte)(nCmdDataLen&0xFF);
        crc = FpConst.crc8b(value, crc);

        if((value&0xff)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((byte)((value&0xff)-0xFD));
        }
        else
            SendByte(value);

        for(i = 0; i < nCmdDataLen; i++)
        {
            value = bCmdData[i];
            crc = FpConst.crc8b(value, crc);
            if((value&0xff)>=0xFD)
            {
                SendByte(0xFD);
                SendByte((byte)((value&0xff)-0xFD));
            }
            else
                SendByte(value);
        }

        // The checksum is escaped the same way, so a CRC of 0xFF can't be taken for a new start
        // marker.
        if((crc&0xff)>=0xFD)
        {
            SendByte(0xFD);
            SendByte((crc&0xff)-0xFD);
        }
        else
            SendByte(crc);

        SendByte(DATA_END_BYTE);
    }

    /**
     * Waits for the reply to the command just sent. Read errors (TCY_TMOT, TCY_CNCL, TCY_NLNK) are
     * returned as they come. Otherwise the status byte of the first frame with matching ID and
     * reply code is mapped: MSG_SUCCESS to RET_SUCCESS, MSG_INVALID_VALUE and
     * MSG_NOT_SUPPORTED_PARAM to TCY_PARA, MSG_NOTEXIST to TCY_NOT_EXISTS, anything else to
     * RET_ERROR. Frames that don't match are dropped and waiting goes on until a timeout.
     */
    private int revCmd()
    {
        int nRet = RET_ERROR;
        Logs.i(TAG, "revCmd...");
        setReadReady();
        while (true)
        {
            byte[] b = new byte[1];
            nRet = read(b, 0, 1);
            if(nRet == FpConst.TCY_TMOT ||
                    nRet == FpConst.TCY_CNCL)
            {
                return nRet;
            }
            else if (nRet == FpConst.TCY_NLNK)
                return nRet;
            else if(nRet == RET_SUCCESS)
                saveByte(b[0]);

            // saveByte()'s return value isn't used. A frame is ready only when bit 0x80 is set,
            // and a frame that failed a check has already been reset to idle, so the loop just
            // keeps reading.
            if((readcomm & 0x80) == 0)
                continue;

            if(bRecvBuf[0] != mCmdID)
            {
                setReadReady();
                Logs.e(TAG, "bRecvBuf[0] != mCmdID " + "mCmdID:" + mCmdID + " " + (bRecvBuf[0] & 0xff));
            }
            else if(bRecvBuf[5] == mCurrentRetCode)
            {
                Logs.i(TAG, "errorCode:" + (bRecvBuf[6]&0xff));
                switch(bRecvBuf[6])
                {
                    case FpConst.MSG_SUCCESS:
                        // On success the state stays set and the frame stays in bRecvBuf, so the
                        // caller reads its payload from byte 9. The next exchange's setReadReady()
                        // releases it.
                        nRet = RET_SUCCESS;
                        HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
                        break;
                    case FpConst.MSG_FAILURE:
                        nRet = RET_ERROR;
                        setReadReady();
                        break;
                    case FpConst.MSG_INVALID_VALUE:
                    case FpConst.MSG_NOT_SUPPORTED_PARAM:
                        nRet = FpConst.TCY_PARA;
                        setReadReady();
                        break;
                    case FpConst.MSG_NOTEXIST:
                        nRet = FpConst.TCY_NOT_EXISTS;
                        setReadReady();
                        break;
                    default:
                        nRet = RET_ERROR;
                        setReadReady();
                        break;
                }
                return nRet;
            } else {
                setReadReady();
                Logs.e(TAG, "bRecvBuf[5] != mCurrentRetCode " + (bRecvBuf[5]&0xff));
            }
        }
    }

    /**
     * Resets only the counters and leaves the buffer bytes in place. setDeviceEntroll() relies on
     * this when it copies a template after getTemplate2ndID() has already reset.
     */
    void setReadReady()
    {
        readcomm = 0;
        nRecvDatLen = 0;
    }

    /**
     * Runs one received byte through the frame state machine. Bytes before a start marker are
     * ignored, a new start marker throws away a partial frame, and after a complete frame further
     * bytes are ignored until setReadReady(). It returns byte 0, RET_ERROR or TCY_ERRO, and no
     * caller in this class uses that value.
     */
    short saveByte(byte b)
    {
        if( (readcomm & 0x80) >0)
            return RET_ERROR;

        if(b == DATA_START_BYTE)
        {
            readcomm = (byte)(readcomm | 1);
            nRecvDatLen = 0;
            Logs.i(TAG, "接收到开头");
            return RET_ERROR;
        }
        else if( (readcomm & 1) == 0)
            return RET_ERROR;
        else if(b == DATA_END_BYTE)
        {
            // The frame is marked complete before its checks run. Each failed check calls
            // setReadReady(), so only a frame that passes all of them keeps 0x80.
            readcomm = (byte)(0x80);
            Logs.i(TAG, "标记数据包结束..." + Integer.toHexString(b&0xff));

            if(nRecvDatLen < 9)
            {
                setReadReady();
                return RET_ERROR;
            }

            // 0xFD marks an escaped byte: its value is 0xFD plus the following byte
            int k=0;
            // k never passes i, so rewriting in place only overwrites bytes already read. For
            // example, received 05 FD 01 07 becomes 05 FE 07, with nRecvDatLen going from 4 to 3.
            for(int i = 0; i < nRecvDatLen; i++)
            {
                if((bRecvBuf[i]&0xff) != 0xFD)
                {
                    bRecvBuf[k++] = (byte)(bRecvBuf[i]&0xff);
                }
                else
                {
                    // A 0xFD as the very last byte has no partner to add, so the frame is dropped.
                    if(i + 1 >= nRecvDatLen)
                    {
                        setReadReady();
                        return RET_ERROR;
                    }
                    bRecvBuf[k++] = (byte)((bRecvBuf[i]&0xff) + (bRecvBuf[i+1]&0xff));
                    i++;
                }
            }

            nRecvDatLen = k;
            if(nRecvDatLen < 9)
            {
                setReadReady();
                Logs.i(TAG, "数据包太小，报错");
                return RET_ERROR;
            }

            // The CRC covers every unescaped byte except the last, and the last byte must equal
            // it.
            byte crc = FpConst.crc8(bRecvBuf, nRecvDatLen-1);
            if(bRecvBuf[nRecvDatLen-1] != crc)
            {
                Logs.e(TAG, "校验出错 " + "实际值：" + Integer.toHexString(bRecvBuf[nRecvDatLen-1]&0xff)
                        + " 校验值：" + Integer.toHexString(crc&0xff)
                        + " 数据长度：" + nRecvDatLen);
                HexOut(TAG, bRecvBuf, 0 , nRecvDatLen);
                setReadReady();
                return FpConst.TCY_ERRO;
            }

            // The declared payload length must equal the frame length minus 10, the 9 header bytes
            // plus the CRC. A 14-byte frame must therefore declare 4.
            if(bRecvBuf[7]*256+(bRecvBuf[8]&0xff) != nRecvDatLen-10)
            {
                setReadReady();
                Logs.e(TAG, "数据长度出错");
                return RET_ERROR;
            }

            Logs.i(TAG, "数据包检验完成！");
            HexOut(TAG, bRecvBuf, 0 , nRecvDatLen);
        }
        else
        {
            // Incoming bytes past 2*1024 would overflow bRecvBuf, so the frame is abandoned
            // instead.
            if(nRecvDatLen >= 2*1024)
            {
                setReadReady();
                return RET_ERROR;
            }
            bRecvBuf[nRecvDatLen++] = b;
        }

        return bRecvBuf[0];
    }

    /**
     * setCancel() only raises the flag. read() sees it on its next polling pass, clears it and
     * returns TCY_CNCL.
     */
    @Override
    public boolean isCancel() {
        return (nCancelFlag == 1);
    }

    public void setCancel() {
        Logs.i(TAG, "setCancel...");
        nCancelFlag = 1;
    }

    private void HexOut(String tag, byte[] bOut, int nOffSet, int nLen) {
        Logs.HexOut(tag, bOut, nOffSet, nLen);
    }

    /**
     * Does nothing when no callback is set. img is null for codes that carry only progress or an
     * outcome.
     */
    private void sendMsg(int code, byte[] img) {
        if (mCallback != null) {
            mCallback.call(code, new FingerResult()
                    .setImgBytes(img));
        }
    }

    /**
     * Command byte 0 with no payload, and no reply is awaited. It always returns RET_SUCCESS,
     * whatever the write did.
     */
    private int cmdIdle() {
        sendCmd((byte)0x00, null, 0, 0);
        return RET_SUCCESS;
    }

    /**
     * The serial number is the 20 bytes from byte 9, turned into a String with the platform
     * default charset. The copy ignores the declared payload length, so any bytes past it become
     * part of the string.
     */
    private int getDeviceSn() {
        int nRet = RET_ERROR;

        mCurrentRetCode = FpConst.RET_GETUID;
        isCommTimeout(nTimeoutOfComm);

        byte bData[] = new byte[2];
        bData[0] = (byte)0x8F;
        bData[1] = (byte)0xAB;
        sendCmd((byte)FpConst.CMD_GETUID, bData, 2, 0);

        // recv
        nRet = revCmd();
        if (nRet == RET_SUCCESS) {
            byte[] sn = new byte[20];
            System.arraycopy(bRecvBuf, 9, sn, 0, 20);
            mSn = new String(sn);
        }

        return nRet;
    }

    /**
     * The value goes in the last of four payload bytes, with zeros before it. A baud code of 5 is
     * sent as 00 00 00 05, and only the low 8 bits of baud are sent.
     */
    private int setDeviceBaud(int baud) {
        mCurrentRetCode = FpConst.RET_SETBAUD;

        byte[] sendBuf = new byte[4];
        isCommTimeout(nTimeoutOfComm);
        sendBuf[3] = (byte)baud;
        sendCmd((byte)FpConst.CMD_SETBAUD, sendBuf, 4, 0);

        // recv
        return revCmd();
    }

    /**
     * The four payload bytes from byte 9 go through FpCoder.fourByteToInt and FpConfig.getBaud
     * into mBaudState, which getBaud() hands out as text.
     */
    private int getDeviceBaud() {
        int nRet = RET_ERROR;

        mCurrentRetCode = FpConst.RET_GETBAUD;

        isCommTimeout(nTimeoutOfComm);
        sendCmd((byte)FpConst.CMD_GETBAUD, null, 0, 0);

        // recv
        nRet = revCmd();
        if (nRet == RET_SUCCESS) {
            byte[] data = new byte[4];
            System.arraycopy(bRecvBuf, 9, data, 0, 4);
            int state = FpCoder.fourByteToInt(data);
            mBaudState = FpConfig.getBaud(state);
        }

        return nRet;
    }

    /**
     * Same payload layout as setDeviceBaud(): level in the fourth byte, only its low 8 bits.
     */
    private int setDeviceLevel(int level) {
        mCurrentRetCode = FpConst.RET_SETSLEVEL;
        byte[] buffer = new byte[4];
        isCommTimeout(nTimeoutOfComm);
        buffer[3] = (byte)level;
        sendCmd((byte)FpConst.CMD_SETSLEVEL, buffer, 4, 0);
        // recv
        return revCmd();
    }

    /**
     * The four bytes from byte 9 are mapped through FpConfig.getSecurityLevel into the float
     * mSecurityLevel.
     */
    private int getDeviceLevel() {
        int nRet = RET_ERROR;

        mCurrentRetCode = FpConst.RET_GETSLEVEL;

        isCommTimeout(nTimeoutOfComm);
        sendCmd((byte)FpConst.CMD_GETSLEVEL, null, 0, 0);

        // recv
        nRet = revCmd();
        if (nRet == RET_SUCCESS) {
            byte[] data = new byte[4];
            System.arraycopy(bRecvBuf, 9, data, 0, 4);
            int state = FpCoder.fourByteToInt(data);
            mSecurityLevel = FpConfig.getSecurityLevel(state);
        }

        return nRet;
    }

    /**
     * newCount is sent in the fourth payload byte, with its low 8 bits only, like baud and level.
     */
    private int setDeviceEnrollImageCount(int newCount) {
        byte[] buffer = new byte[4];
        mCurrentRetCode = FpConst.RET_SETENROLLIMAGECOUNT;

        isCommTimeout(nTimeoutOfComm);
        buffer[3] = (byte)newCount;
        sendCmd((byte)FpConst.CMD_SETENROLLIMAGECOUNT, buffer, 4, 0);

        // recv
        return revCmd();
    }
    //MARK: - 录入
    private int setDeviceEntroll(boolean isImageDownload) {
        // Runs an enrollment in three phases: two clear() exchanges, an enroll command with ID 0,
        // then frames read until a final status arrives. Image-parameter and image-line frames
        // build a raw image, while RET_SETENROLL frames carry progress and the final status. On
        // success the template is fetched with getTemplate2ndID() and must be exactly 512 bytes,
        // or RET_ERROR is returned.
        int nRet = RET_ERROR;
        byte[] bCmdData = new byte[6];
        int width = 0, height = 0, row = 0;
        long fid = 0x00000000L;
        byte[] imageBuffer = null;
        boolean isImageOk = false;
        boolean isEnrollDone = false;

        mCurrentRetCode = FpConst.RET_SETENROLL;
        // Each clear() sends the delete command and waits for its reply, so the enroll command
        // goes out only after both finish. clear() leaves mCurrentRetCode at RET_SETDELETE, but
        // this loop matches RET_ constants directly rather than that field.
        clear();
        clear();
        isCommTimeout(nTimeoutOfFunc);

        bCmdData[0] = (byte)((fid >> 24) & 0xffL);
        bCmdData[1] = (byte)((fid >> 16) & 0xffL);
        bCmdData[2] = (byte)((fid >> 8) & 0xffL);
        bCmdData[3] = (byte)(fid & 0xffL);
        // With image download the last two payload bytes carry the fixed pair 0xAA, 0x88.
        // Otherwise both are 0.
        if (isImageDownload) {
            bCmdData[4] = (byte)0xaa;
            bCmdData[5] = (byte)0x88;
        } else {
            bCmdData[5] = (byte)0;
            bCmdData[4] = (byte)0;
        }

        sendCmd((byte)FpConst.CMD_SETENROLL, bCmdData, 6, 0);

        setReadReady();

        while(true) {
            byte[] b = new byte[1];
            nRet = read(b, 0, 1);
            // On timeout idle() tells the device to stop. On cancel read() has already sent an
            // idle command, and on a link failure nothing more can be sent.
            if (nRet == FpConst.TCY_TMOT) {
                idle();
                return nRet;
            }

            if (nRet == FpConst.TCY_CNCL) {
                return nRet;
            }

            if (nRet == FpConst.TCY_NLNK) {
                return nRet;
            }

            if (nRet == RET_SUCCESS) {
                saveByte(b[0]);
            }

            if((readcomm & 0x80) == 0)
                continue;

            if(bRecvBuf[0] != mCmdID) {
                setReadReady();
                continue;
            }

            Logs.i(TAG, "进度：" + bRecvBuf[5]);
            if(bRecvBuf[5] == FpConst.RET_IMAGEPARAM) {
                // Width and height are big-endian pairs. The check rejects widths over 2035,
                // because a line's pixels start at byte 13 of the 2048-byte buffer.
                width = (bRecvBuf[9]&0xff)*256+(bRecvBuf[10]&0xff);
                height = (bRecvBuf[11]&0xff)*256+(bRecvBuf[12]&0xff);
                Logs.i(TAG, "width:" + width + " height:" + height);
                if (13 + width > bRecvBuf.length) {
                    setReadReady();
                    continue;
                }
                // Rounding down to multiples of 4 sizes the buffer: a 258 by 362 image becomes 256
                // by 360, so 92160 bytes.
                mWidth = width - width%4;
                mHeight = height - height%4;
                imageBuffer = new byte[mWidth * mHeight];
                isImageOk = true;

                setReadReady();
            } else if(bRecvBuf[5] == FpConst.RET_IMAGELINE && isImageOk) {
                row = (bRecvBuf[9]&0xff) * 256 + (bRecvBuf[10]&0xff);
                // A row is copied only when it lies within the rounded height and the frame holds
                // a full row of mWidth pixels.
                if(row < mHeight && 13 + mWidth <= nRecvDatLen) {
                    System.arraycopy(bRecvBuf, 13, imageBuffer, row * mWidth, mWidth);
                }

                // Completion is tested against the unrounded height. With height 362, row 361
                // falls outside mHeight 360 and isn't copied, yet it still ends the image and
                // triggers the bitmap callback. Line frames seen before any parameter frame fail
                // isImageOk and are skipped.
                if(row == height -1) {
                    mImageBuffer = imageBuffer;
                    if (mImageBuffer != null) {
                        FpImage fpImage = new FpImage();
                        fpImage.saveRawAsBmpBuf(mImageBuffer, mWidth, mHeight, 500);
                        sendMsg(FpConst.TCY_GETIMAGE, fpImage.getBmpImgBuf());
                    }
                }

                setReadReady();
            } else if (bRecvBuf[5] == FpConst.RET_SETENROLL) {
                Logs.e(TAG, "Error:" + bRecvBuf[6]);
                // ENROLL_START, CAPTUREIMAGE, BADIMAGE and MOREIMAGE are progress and keep the
                // loop reading. The other statuses set isEnrollDone and end it.
                switch(bRecvBuf[6]) {
                    case FpConst.MSG_SUCCESS:
                        // The new ID is big-endian in bytes 9-12. Bytes 00 00 01 02 give fid 258.
                        fid = bRecvBuf[9]&0xff;
                        fid = (fid << 8) + (bRecvBuf[10]&0xff);
                        fid = (fid << 8) + (bRecvBuf[11]&0xff);
                        fid = (fid << 8) + (bRecvBuf[12]&0xff);
                        nRet = RET_SUCCESS;
                        isImageOk = false;
                        isEnrollDone = true;
                        break;
                    case FpConst.MSG_FAILURE:
                        sendMsg(RET_ERROR, null);
                        nRet = RET_ERROR;
                        isImageOk = false;
                        isEnrollDone = true;
                        break;
                    case FpConst.MSG_ERROR:
                        sendMsg(RET_ERROR, null);
                        nRet = RET_ERROR;
                        isImageOk = false;
                        isEnrollDone = true;
                        break;
                    case FpConst.MSG_ENROLL_START:
                        Logs.i(TAG, "录入开始...");
                        sendMsg(FpConst.TCY_ENROLL_START, null);
                        break;
                    // These set nRet but not isEnrollDone, so enrollment keeps waiting. nRet is
                    // overwritten by the next read() call.
                    case FpConst.MSG_BADIMAGE:
                        sendMsg(FpConst.TCY_NOFP, null);
                        nRet = FpConst.TCY_NOFP;
                        isImageOk = false;
                        break;
                    case FpConst.MSG_MOREIMAGE:
                        sendMsg(FpConst.TCY_MOREIMAGE, null);
                        nRet = FpConst.TCY_MOREIMAGE;
                        isImageOk = false;
                        break;
                    case FpConst.MSG_CAPTUREIMAGE:
                        sendMsg(FpConst.TCY_CAPTUREIMAGE, null);
                        break;
                    case FpConst.MSG_MEMORY_ERROR:
                        sendMsg(-9, null);
                        isImageOk = false;
                        isEnrollDone = true;
                        nRet = -9;
                        break;
                    default:
                        sendMsg(RET_ERROR, null);
                        nRet = RET_ERROR;
                        isImageOk = false;
                        isEnrollDone = true;
                        break;
                }
                setReadReady();

                // Only a non-negative final status leads to a template fetch. The row argument has
                // no effect on the result.
                if (isEnrollDone) {
                    if (nRet >= RET_SUCCESS) {
                        mTemplateSize = 0;
                        nRet = getTemplate2ndID(fid, row);
                        if (nRet == RET_SUCCESS) {
                            if (mTemplateSize == 512) {
                                if (mFpTemplate == null) {
                                    mFpTemplate = new byte[mTemplateSize];
                                }
                                // The template starts at byte 17 of getTemplate2ndID()'s reply.
                                // That method already called setReadReady(), which resets only
                                // counters, so the bytes are still in bRecvBuf.
                                System.arraycopy(bRecvBuf, 17, mFpTemplate, 0, mTemplateSize);
                            } else {
                                nRet = RET_ERROR;
                            }
                        } else {
                            nRet = RET_ERROR;
                        }
                    } else if (nRet == RET_ERROR) {
                        nRet = RET_ERROR;
                    }
                    break;
                }
            } else {
                setReadReady();
            }
        }

        return nRet;
    }

    /**
     * Requests the template stored under id, sent as four big-endian bytes with 1 in the frame's
     * error field. It waits for a frame with matching ID and RET_GETTEMPLATE, and on success sets
     * mTemplateSize. The frame is released after one matching reply, but its bytes stay in
     * bRecvBuf for the caller.
     */
    private int getTemplate2ndID(long id, int size) {
        int nRet = RET_ERROR;

        byte[] buffer = new byte[4];
        mCurrentRetCode = FpConst.RET_GETTEMPLATE;
        buffer[0] = (byte)((id >> 24) & 0xffL);
        buffer[1] = (byte)((id >> 16) & 0xffL);
        buffer[2] = (byte)((id >> 8) & 0xffL);
        buffer[3] = (byte)(id & 0xffL);

        sendCmd((byte)FpConst.CMD_GETTEMPLATE, buffer, 4, 1);

        setReadReady();

        while(true) {
            byte[] b = new byte[1];
            nRet = read(b, 0, 1);
            if (nRet == FpConst.TCY_TMOT) {
                idle();
                return nRet;
            }

            if (nRet == FpConst.TCY_CNCL) {
                return nRet;
            }

            if (nRet == FpConst.TCY_NLNK) {
                return nRet;
            }

            if (nRet == RET_SUCCESS) {
                saveByte(b[0]);
            }

            if((readcomm & 0x80) == 0)
                continue;

            if(bRecvBuf[0] != mCmdID) {
                setReadReady();
            } else if (bRecvBuf[5] == (byte)mCurrentRetCode) {
                switch(bRecvBuf[6]) {
                    case FpConst.MSG_SUCCESS:
                        Logs.i(TAG, "获取特征成功...");
                        // The size is bytes 13-14 minus 2. Bytes 0x02 0x02 give 514 - 2 = 512, the
                        // only size setDeviceEntroll() accepts.
                        size = bRecvBuf[13]*256+bRecvBuf[14] - 2;
                        mTemplateSize = size;
                        nRet = RET_SUCCESS;
                        break;
                    case FpConst.MSG_FAILURE:
                        nRet = RET_ERROR;
                        break;
                    case FpConst.MSG_INVALID_VALUE:
                        nRet = FpConst.TCY_PARA;
                        break;
                    case FpConst.MSG_ERROR:
                        nRet = RET_ERROR;
                        break;
                    default:
                        nRet = RET_ERROR;
                        break;
                }

                setReadReady();

                break;
            } else {
                setReadReady();
            }
        }

        return nRet;
    }

    /**
     * Runs a verification against fid with the same frame loop and image assembly as enrollment. A
     * final RET_SETVERIFY status ends the loop, and success stores the match score from byte 13 in
     * mVerifyScore. Every path that leaves the loop, and the timeout return, sends an idle
     * command. Cancel and link failure return without one.
     */
    private int setDeviceVerify(long fid, boolean isImageDownload) {
        int nRet = RET_ERROR;
        byte[] bCmdData = new byte[6];
        int width = 0, height = 0, row = 0;
        byte[] imageBuffer = null;
        boolean isImageOk = false;
        boolean isVerifyDone = false;

        isCommTimeout(nTimeoutOfFunc);

        mCurrentRetCode = FpConst.RET_SETVERIFY;

        bCmdData[0] = (byte)((fid >> 24) & 0xffL);
        bCmdData[1] = (byte)((fid >> 16) & 0xffL);
        bCmdData[2] = (byte)((fid >> 8) & 0xffL);
        bCmdData[3] = (byte)(fid & 0xffL);
        if (isImageDownload) {
            bCmdData[4] = (byte)0xaa;
            bCmdData[5] = (byte)0x88;
        } else {
            bCmdData[5] = (byte)0;
            bCmdData[4] = (byte)0;
        }

        sendCmd((byte)FpConst.CMD_SETVERIFY, bCmdData, 6, 0);

        setReadReady();

        while(true) {
            byte[] b = new byte[1];
            nRet = read(b, 0, 1);
            if (nRet == FpConst.TCY_TMOT) {
                Logs.e(TAG, "超时...");
                idle();
                return nRet;
            }

            if (nRet == FpConst.TCY_CNCL) {
                return nRet;
            }

            if (nRet == FpConst.TCY_NLNK) {
                return nRet;
            }

            if (nRet == RET_SUCCESS) {
                saveByte(b[0]);
            }

            if((readcomm & 0x80) == 0)
                continue;

            if(bRecvBuf[0] != mCmdID) {
                setReadReady();
                continue;
            }

            Log.i(TAG, "进度：" + bRecvBuf[5]);
            if(bRecvBuf[5] == FpConst.RET_IMAGEPARAM) {
                width = (bRecvBuf[9]&0xff)*256+(bRecvBuf[10]&0xff);
                height = (bRecvBuf[11]&0xff)*256+(bRecvBuf[12]&0xff);
                Log.i(TAG, "width:" + width + " height:" + height);
                if (13 + width > bRecvBuf.length) {
                    setReadReady();
                    continue;
                }
                mWidth = width - width%4;
                mHeight = height - height%4;
                imageBuffer = new byte[mWidth * mHeight];
                isImageOk = true;
                setReadReady();
            }
            else if(bRecvBuf[5] == FpConst.RET_IMAGELINE && isImageOk) {
                row = (bRecvBuf[9]&0xff) * 256 + (bRecvBuf[10]&0xff);
                if(row < mHeight && 13 + mWidth <= nRecvDatLen) {
                    System.arraycopy(bRecvBuf, 13, imageBuffer, row * mWidth, mWidth);
                }
                Log.i(TAG, "row:" + row);
                // Here the last row only stores the image, with no callback. setVerify() turns it
                // into a bitmap after a successful match.
                if(row == height -1) {
                    mImageBuffer = imageBuffer;
                }
                setReadReady();
            } else if (bRecvBuf[5] == FpConst.RET_SETVERIFY) {
                Logs.e(TAG, "Error:" + bRecvBuf[6]);
                switch(bRecvBuf[6]) {
                    case FpConst.MSG_SUCCESS:
                        fid = bRecvBuf[9]&0xff;
                        fid = (fid << 8) + (bRecvBuf[10]&0xff);
                        fid = (fid << 8) + (bRecvBuf[11]&0xff);
                        fid = (fid << 8) + (bRecvBuf[12]&0xff);
                        nRet = RET_SUCCESS;
                        isImageOk = false;
                        isVerifyDone = true;
                        mVerifyScore = (bRecvBuf[13]&0xff);
                        Logs.i(TAG, "比对分数：" + (bRecvBuf[13]&0xff));
                        break;
                    case FpConst.MSG_FAILURE:
                        sendMsg(RET_ERROR, null);
                        nRet = RET_ERROR;
                        isImageOk = false;
                        isVerifyDone = true;
                        break;
                    case FpConst.MSG_ERROR:
                        sendMsg(RET_ERROR, null);
                        nRet = RET_ERROR;
                        isImageOk = false;
                        isVerifyDone = true;
                        break;

                    case FpConst.MSG_VERIFY_START:
                        Logs.i(TAG, "认证开始...");
                        sendMsg(FpConst.TCY_VERIFY_START, null);
                        break;
                    // Unlike enrollment, a bad image ends verification, as does an ID that doesn't
                    // exist.
                    case FpConst.MSG_BADIMAGE:
                        sendMsg(FpConst.TCY_NOFP, null);
                        nRet = FpConst.TCY_NOFP;
                        isImageOk = false;
                        isVerifyDone = true;
                        break;
                    case FpConst.MSG_NOTEXIST:
                        sendMsg(FpConst.TCY_NOT_EXISTS, null);
                        nRet = FpConst.TCY_NOT_EXISTS;
                        isImageOk = false;
                        isVerifyDone = true;
                        break;
                    case FpConst.MSG_CAPTUREIMAGE:
                        sendMsg(FpConst.TCY_CAPTUREIMAGE, null);
                        break;
                    case FpConst.MSG_MEMORY_ERROR:
                        sendMsg(-9, null);
                        isImageOk = false;
                        isVerifyDone = true;
                        nRet = -9;
                        break;
                    default:
                        sendMsg(RET_ERROR, null);
                        nRet = RET_ERROR;
                        isImageOk = false;
                        isVerifyDone = true;
                        break;
                }
                setReadReady();

                if (isVerifyDone) {
                    break;
                }
            } else {
                setReadReady();
            }
        }

        // After any final status the device is sent an idle command before the result goes back.
        idle();
        return nRet;
    }

    /**
     * Runs clear() before the input check, so a rejected template still causes a delete exchange.
     * Input must be exactly 512 bytes. It is converted with FpConst.ConvertID2 and sent with the
     * shifted ID and a two-byte size, and the reply is awaited with revCmd().
     */
    private int setTemplate2ndID(long fid, byte[] data) {
        clear();
        // This must follow clear(), which sets its own reply code. In the other order, revCmd()
        // would wait for the delete reply code.
        mCurrentRetCode = FpConst.RET_SETTEMPLATE;

        if(data == null || data.length != 512) {
            Logs.i(TAG, "template length:" + (data == null ? null : data.length));
            return FpConst.TCY_PARA;
        }

        // A null conversion is rejected with TCY_PARA. Otherwise its length becomes the big-endian
        // size in buffer[4..5].
        byte[] convertData = FpConst.ConvertID2(data, 0);
        if (convertData == null) {
            Logs.i(TAG, "convertData=" + convertData);
            return FpConst.TCY_PARA;
        }

        int size = convertData.length;
        byte[] buffer = new byte[6 + size];

        // Multiplying by 256 moves the ID up one byte before the low 32 bits are sent. fid 3 goes
        // out as 00 00 03 00, and 0x01020304 as 02 03 04 00, losing its top byte.
        fid *= 256;
        buffer[0] = (byte)((fid >>> 24) & 0xffL);
        buffer[1] = (byte)((fid >>> 16) & 0xffL);
        buffer[2] = (byte)((fid >>> 8) & 0xffL);
        buffer[3] = (byte)(fid & 0xffL);
        buffer[4] = (byte)((size >>> 8) & 0xff);
        buffer[5] = (byte)(size & 0xff);

        System.arraycopy(convertData, 0, buffer, 6, size);

        convertData = null;

        isCommTimeout(nTimeoutOfFunc);
        sendCmd((byte)FpConst.CMD_SETTEMPLATE, buffer, 6 +size, 0);
        return revCmd();
    }

    /**
     * Sends the delete command with four zero payload bytes and returns revCmd()'s mapping of the
     * device's reply.
     */
    private int clear() {
        byte[] bCmdData = new byte[4];

        mCurrentRetCode = FpConst.RET_SETDELETE;

        isCommTimeout(nTimeoutOfComm);
        sendCmd((byte)FpConst.CMD_SETDELETE, bCmdData, 4, 0);

        return revCmd();
    }

    /**
     * The returned result has no status set. The idle command gets no reply check.
     */
    public FingerResult idle() {
        FingerResult result = new FingerResult();
        cmdIdle();
        return result;
    }

    /**
     * Status holds the device method's code. The serial string is set only when that code is
     * RET_SUCCESS.
     */
    public FingerResult getSn() {
        Logs.i(TAG, "getSn...");
        isFuncTimeout(nTimeoutOfComm);

        FingerResult result = new FingerResult();
        int ret = getDeviceSn();
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            result.setResult(mSn);
        }
        return result;
    }

    /** baudRate is a FpConfig BAUD_ code, as FpConfig.getBaud() holds: BAUD_5 is 115200. */
    public FingerResult setBaud(int baudRate) {
        Logs.i(TAG, "setBaud...");
        isFuncTimeout(nTimeoutOfComm);

        FingerResult result = new FingerResult();
        result.setStatus(setDeviceBaud(baudRate));
        return result;
    }

    public FingerResult setLevel(int level) {
        Logs.i(TAG, "setLevel...");
        isFuncTimeout(nTimeoutOfComm);

        FingerResult result = new FingerResult();
        result.setStatus(setDeviceLevel(level));
        return result;
    }

    /**
     * The result text is mBaudState as a decimal string, set only on success.
     */
    public FingerResult getBaud() {
        Logs.i(TAG, "getBaud...");
        isFuncTimeout(nTimeoutOfComm);

        FingerResult result = new FingerResult();
        int ret = getDeviceBaud();
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            result.setResult(mBaudState + "");
        }
        return result;
    }

    public FingerResult getLevel() {
        Logs.i(TAG, "getLevel...");
        isFuncTimeout(nTimeoutOfComm);

        FingerResult result = new FingerResult();
        int ret = getDeviceLevel();
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            result.setResult(mSecurityLevel + "");
        }
        return result;
    }

    public FingerResult setEnrollImageCount(int newCount) {
        Logs.i(TAG, "setEnrollImageCount...");
        isFuncTimeout(nTimeoutOfComm);

        FingerResult result = new FingerResult();
        result.setStatus(setDeviceEnrollImageCount(newCount));

        return result;
    }

    /**
     * The callback lives only for this call, and the caller's timeout sets the function timer. On
     * success the result carries the template and, when an image was downloaded, its bitmap.
     * mImageBuffer is cleared after conversion, so a later enrollment without an image doesn't
     * return this one.
     */
    public FingerResult setEntroll(int timeout, MsgCallback msgCallback) {
        Logs.i(TAG, "setEntroll...");
        mCallback = msgCallback;

        isFuncTimeout(timeout);

        FingerResult result = new FingerResult();
        int ret = setDeviceEntroll(FpConfig.isEnrollDownload());
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            result.setTemplate(mFpTemplate);
            Logs.i(TAG, "mImageBuffer=" + mImageBuffer);
            if (mImageBuffer != null) {
                FpImage fpImage = new FpImage();
                fpImage.saveRawAsBmpBuf(mImageBuffer, mWidth, mHeight, 500);
                result.setImgBytes(fpImage.getBmpImgBuf());
                mImageBuffer = null;
            }
        }

        // Clearing the callback stops later operations from reporting to this caller.
        mCallback =null;
        return result;
    }

    /**
     * The callback and timeout apply to this call only. On success the result carries the score
     * and any downloaded image as a bitmap.
     */
    public FingerResult setVerify(long fid, int timeout, MsgCallback callback) {
        Logs.i(TAG, "setVerify...");
        mCallback = callback;
        isFuncTimeout(timeout);

        FingerResult result = new FingerResult();
        int ret = setDeviceVerify(fid, FpConfig.isVerifyDownload());
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            result.setScore(mVerifyScore);
            if (mImageBuffer != null) {
                FpImage fpImage = new FpImage();
                fpImage.saveRawAsBmpBuf(mImageBuffer, mWidth, mHeight, 500);
                result.setImgBytes(fpImage.getBmpImgBuf());
                mImageBuffer = null;
            }
        }

        // The score is reset so a later failed verification can't pick up this one.
        mVerifyScore = 0;
        mCallback = null;

        return result;
    }

    /**
     * Runs under the function timeout, and the status is setTemplate2ndID()'s code, TCY_PARA for a
     * template that isn't 512 bytes.
     */
    public FingerResult setTemplate(long id, byte[] data) {
        Logs.i(TAG, "setTemplate...");
        isFuncTimeout(nTimeoutOfFunc);

        FingerResult result = new FingerResult();
        result.setStatus(setTemplate2ndID(id, data));
        return result;
    }

}
