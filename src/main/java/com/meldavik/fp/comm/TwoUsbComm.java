/*
 * Drives a fingerprint module over a USB bulk connection: each framed command goes out on the OUT
 * endpoint after a 31-byte header block, and replies are polled from the IN endpoint. sendCmd
 * builds a frame byte by byte through SendByte, which buffers until the end byte and then writes
 * the header, the frame and a 13-byte read-back. Incoming bytes pass one at a time through
 * saveByte, which unescapes them, checks the CRC and the length, and leaves the decoded frame in
 * bRecvBuf. Simple requests pair sendCmd with revCmd. Enrollment and verification instead poll in
 * loops, assembling image rows and reporting progress through MsgCallback. Shared state (mCmdID,
 * mCurrentRetCode, readcomm, bRecvBuf, preBytes) means calls must not overlap.
 */
package com.meldavik.fp.comm;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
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

/**
 * The cancel flag and timeout members used below (nCancelFlag, nTimeoutOfComm, nTimeoutOfFunc,
 * isFuncTimeout, isCommTimeout) are not declared in this class, so they come from IComm.
 */
public class TwoUsbComm extends IComm {
    private static final String TAG = TwoUsbComm.class.getSimpleName();

    /**
     * The start byte 0xFF and the end byte 0xFE delimit frames. Any value of 253 or more is sent
     * as 253 followed by (value − 253), so 0xFE inside a frame goes out as FD 01 and cannot end it
     * early.
     */
    private static final byte DATA_START_BYTE = (byte) 0xff;
    private static final byte DATA_END_BYTE = (byte) 0xfe;
    /**
     * Sizes bSendBuf (1024) and bRecvBuf (2048). An outgoing frame, escapes included, must fit in
     * 1024 bytes, or SendByte indexes past the array.
     */
    private static final int MAX_DATA_SIZE = 1024;
    private static final int MAX_USBFS_BUFFER_SIZE = 16384;
    private static final int DIRECTION_IN = 0x80;
    private static final int DIRECTION_OUT = 0x00;
    private static final int RET_ERROR = -1;//错误
    private static final int RET_SUCCESS = 0;//成功

    /**
     * Milliseconds for every OUT bulk transfer. IN transfers use nTimeoutDoComm (5000 ms) instead.
     */
    private final int mWriteTimeout = 1000;


    /**
     * Also reused as scratch space for the 13-byte read that follows each receive poll. That is
     * harmless because the outgoing frame has already been written by then.
     */
    private byte[] bSendBuf = null;//需要发送的数据字节数组
    private int nSendDatLen = 0;//需要发送的数据长度

    /**
     * While a frame arrives this holds the raw escaped bytes, and after the end byte it holds the
     * decoded frame. Decoded layout as read here: [0] command ID, [5] reply code, [6] status,
     * [7..8] payload length, [9..] payload, last byte CRC.
     */
    private byte[] bRecvBuf = null;//接收到的数据缓冲区
    private int nRecvDatLen = 0;//接收到的数据长度

    /**
     * Allocated on the first 512-byte template and refilled in place by later enrollments.
     */
    private byte[] mFpTemplate;//指纹模板
    /**
     * Timeout in milliseconds for each IN bulk transfer. A cancel request is only seen between
     * transfers, so it can wait up to this long.
     */
    private int nTimeoutDoComm = 5000;
    private UsbDeviceConnection mConn;
    private UsbEndpoint mInEndpoint;
    private UsbEndpoint mOutEndpoint;


    //命令ID
    private int mCmdID;
    /**
     * The reply code expected at bRecvBuf[5]. Each request helper except cmdIdle sets it before
     * sending, and revCmd and getTemplate2ndID compare against it.
     */
    private int mCurrentRetCode;

    private int mTemplateSize; //模板长度
    private int mBaudState;// 波特率
    private float mSecurityLevel;//安全等级
    private String mSn;

    private byte[] mImageBuffer;//图像数据
    /**
     * mWidth and mHeight are the device's reported dimensions rounded down to a multiple of 4, and
     * they size mImageBuffer.
     */
    private int mWidth;//图像宽度
    private int mHeight;//图像高度
    /**
     * Raw 0–255 score from byte 13 of a successful verify reply. setVerify scales it to 0–100.
     */
    private int mVerifyScore;

    private MsgCallback mCallback;
    // USBC 命令头，8-11 字节为数据长度，12 字节为方向（0x80 in，0x00 out）
    private byte[] preBytes = new byte[]{
            (byte) 0x55, (byte) 0x53, (byte) 0x42, (byte) 0x43,
            (byte) 0x10, (byte) 0x90, (byte) 0x04, (byte) 0xA0,
            (byte) 0x00, (byte) 0x10, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x10, (byte) 0xef,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00,
    };
    /**
     * Landing area for each IN bulk read of up to 4096 bytes. Its bytes are fed one by one into
     * saveByte.
     */
    byte[] mRecvTempBuf = new byte[4096];
    /**
     * Receive state flags. Bit 0 is set once a start byte is seen, and 0x80 marks a complete
     * decoded frame. While 0x80 is set, saveByte ignores all input until setReadReady clears it.
     */
    byte readcomm;

    private boolean isWell(int nRet) {
        if (nRet >= 0) {
            return true;
        }
        return false;
    }


    /**
     * Uses the connection and endpoints as given; nothing here opens or claims them. The send and
     * receive buffers are sized once and reused by every command.
     */
    public TwoUsbComm(UsbDeviceConnection usbDeviceConnection,
                      UsbEndpoint inEndpoint,
                      UsbEndpoint outEndpoint) {
        mConn = usbDeviceConnection;
        mInEndpoint = inEndpoint;
        mOutEndpoint = outEndpoint;
        bSendBuf = new byte[MAX_DATA_SIZE];
        bRecvBuf = new byte[MAX_DATA_SIZE * 2];
    }

    public int getRecvDatLen() {
        return nRecvDatLen;
    }

    /**
     * Returns the live receive buffer, whose contents change with the next received frame.
     */
    public byte[] getbRecvBuf() {
        return bRecvBuf;
    }

    public void setCallback(MsgCallback callback) {
        this.mCallback = callback;
    }


    /**
     * One bulk IN transfer of up to nWantReadLen bytes. It returns the byte count received, or a
     * negative value on failure or timeout, as UsbDeviceConnection.bulkTransfer does.
     */
    @Override
    public int read(byte[] bReadOutBuf, int nStartPos, int nWantReadLen) {
        return mConn.bulkTransfer(mInEndpoint, bReadOutBuf, nWantReadLen, nTimeoutDoComm);
    }
    @Override
    public int write(byte[] data) {
        // Sends the whole array in one bulk OUT transfer with the 1000 ms write timeout.
        return mConn.bulkTransfer(mOutEndpoint, data, data.length, mWriteTimeout);
    }

    public int write(byte[] pbWriteBuf, int nStartPos, int nWantWriteLen) {
        return mConn.bulkTransfer(mOutEndpoint, pbWriteBuf, nWantWriteLen, mWriteTimeout);
    }

    private int flush() {
        if (!isOpened()) {
            return RET_ERROR;
        }

        try {
            mOutputStream.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return RET_SUCCESS;
    }


    InputStream mInputStream;
    OutputStream mOutputStream;

    public boolean isOpened() {
        if (mInputStream != null && mOutputStream != null) {
            return true;
        }

        return false;
    }


    /**
     * Appends one byte to the outgoing frame. A start byte resets the buffer first. On the end
     * byte it puts the frame length into header bytes 8–11 (byte order is FpCoder.intTo4Byte's)
     * and OUT into byte 12, then writes the header, then the frame, then reads 13 bytes. It
     * returns TCY_NLNK only if that read fails and RET_SUCCESS otherwise; every byte before the
     * end returns RET_ERROR, and callers ignore it.
     */
    private int SendByte(int b) {
        if (b == DATA_START_BYTE) {
            nSendDatLen = 0;
        }
        bSendBuf[nSendDatLen++] = (byte) b;
        if (b == DATA_END_BYTE) {
            // preBytes is shared and mutated in place. Every path that writes it must set both the
            // length bytes and the direction byte first, because the previous transfer left its
            // own values there.
            preBytes[12] = (byte) (DIRECTION_OUT);
            byte[] length = FpCoder.intTo4Byte(nSendDatLen);
            System.arraycopy(length, 0, preBytes, 8, 4);
            int ret = write(preBytes, 0, preBytes.length);
            HexOut(TAG, preBytes, 0, preBytes.length);

            ret = write(bSendBuf, 0, nSendDatLen);
            HexOut(TAG, bSendBuf, 0, nSendDatLen);
            ret = read(bRecvBuf, 0, 13);
            HexOut(TAG, bRecvBuf, 0, 13);
            if (ret < 0) {
                Logs.i(TAG, "错误..." + ret);
                return FpConst.TCY_NLNK;
            }else{
                Logs.i(TAG,"发送成功 ret:" + ret);
            }
            return RET_SUCCESS;
        }
        return RET_ERROR;
    }

    /**
     * Frame layout in order: start, ID, four zero bytes, command, tryNum, size high byte, size low
     * byte, payload, CRC, end. The CRC is chained through FpConst.crc8b over the unescaped values
     * from ID through payload, matching how saveByte checks replies. buffer may be null only when
     * size is 0.
     */
    private void sendCmd(byte cmd, byte[] buffer, int size,int tryNum){
        // The ID cycles 1..127 and skips 0. setReadReady writes 0 into bRecvBuf[0], so a cleared
        // buffer never matches a live command. Example: 127 + 1 = 128, masked to 0, becomes 1.
        mCmdID++;
        mCmdID = mCmdID & 0x7F;
        if (mCmdID == 0) {
            mCmdID = 1;
        }
        byte ucCheckSum = 0x00;

        byte ucTmp;
        SendByte(DATA_START_BYTE);//包头

        ucTmp = (byte) mCmdID;//ID
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if (ucTmp >= 253) {
            SendByte(253);
            SendByte(ucTmp - 253);
        } else {
            SendByte(ucTmp);
        }

        ucTmp = (byte) 0x00;
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if (ucTmp >= 253) {
            SendByte(253);
            SendByte(ucTmp - 253);
        } else {
            SendByte(ucTmp);
        }

        ucTmp = (byte) 0x00;
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if (ucTmp >= 253) {
            SendByte(253);
            SendByte(ucTmp - 253);
        } else {
            SendByte(ucTmp);
        }

        ucTmp = (byte) 0x00;
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if (ucTmp >= 253) {
            SendByte(253);
            SendByte(ucTmp - 253);
        } else {
            SendByte(ucTmp);
        }

        ucTmp = (byte) 0x00;
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if (ucTmp >= 253) {
            SendByte(253);
            SendByte(ucTmp - 253);
        } else {
            SendByte(ucTmp);
        }

        ucTmp = cmd;
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if (ucTmp >= 253) {
            SendByte(253);
            SendByte(ucTmp - 253);
        } else {
            SendByte(ucTmp);
        }

        ucTmp = (byte) tryNum;
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if (ucTmp >= 253) {
            SendByte(253);
            SendByte(ucTmp - 253);
        } else {
            SendByte(ucTmp);
        }

        // The size goes out big-endian: 6 becomes 00 06 and 300 becomes 01 2C. Each half is masked
        // to 0–255 before the escape test.
        ucTmp = (byte) (size >> 8);//附加数据长度高八位
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if ((ucTmp & 0xff) >= 253) {
            SendByte(253);
            SendByte((ucTmp & 0xff) - 253);
        } else {
            SendByte(ucTmp);
        }

        ucTmp = (byte) (size & 0xff);//低八位
        ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
        if ((ucTmp & 0xff) >= 253) {
            SendByte(253);
            SendByte((ucTmp & 0xff) - 253);
        } else {
            SendByte(ucTmp);
        }

        // Payload bytes are checksummed before escaping, so an 0xFF payload byte adds 0xFF to the
        // CRC but travels as FD 02.
        for (short i = 0; i < size; i++) {
            ucTmp = buffer[i];
            ucCheckSum = FpConst.crc8b(ucTmp, ucCheckSum);
            if ((ucTmp & 0xff) >= 253) {
                SendByte(253);
                SendByte((ucTmp & 0xff) - 253);
            } else {
                SendByte(ucTmp);
            }
        }

        // The checksum is escaped like any other byte, so the end marker can still only come from
        // the final call.
        if ((ucCheckSum & 0xff) >= 253) {
            SendByte(253);
            SendByte((ucCheckSum & 0xff) - 253);
        } else {
            SendByte(ucCheckSum);
        }

        // Sending the end byte is what actually triggers the USB header, frame write and read-back
        // inside SendByte.
        SendByte(DATA_END_BYTE);//包尾
    }

    /**
     * Sets the header's length bytes and IN direction and writes it. It then reads up to 4096
     * bytes into mRecvTempBuf and 13 more bytes into bSendBuf, even if the first read failed. It
     * returns TCY_NLNK on a failed data read, otherwise the byte count. bRecvBuf holds a decoded
     * frame afterwards only if readcomm has 0x80 set.
     */
    private int revData(){
        int nRet = RET_ERROR;
        long st = System.currentTimeMillis();
        preBytes[8] = 0;
        preBytes[9] = 0x10;
        preBytes[10] = 0;
        preBytes[11] = 0;
        preBytes[12] = (byte) (DIRECTION_IN);
        nRet = write(preBytes);
        Logs.i(TAG, "revCmd ret:" + nRet);
        HexOut(TAG, preBytes, 0, preBytes.length);
        nRet = read(mRecvTempBuf, 0, mRecvTempBuf.length);
        Log.d(TAG,"revData length:"+nRet);
        HexOut(TAG, mRecvTempBuf, 0, 32);
        read(bSendBuf, 0, 13);
        HexOut(TAG, bSendBuf, 0, 13);
        Logs.i(TAG,"接收数据花费时间："+(System.currentTimeMillis()-st)+"ms");
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        st = System.currentTimeMillis();
        for (int i = 0; i < nRet; i++) {
            saveByte(mRecvTempBuf[i]);
        }
        long end = System.currentTimeMillis();
        Logs.i(TAG,"校验数据花费时间："+(end-st)+"ms");
        return nRet;
    }

    /**
     * Makes up to three receive attempts. Each attempt resets the receive state, reads, and
     * replaces the result with TCY_ERRO when no frame completed, the ID differs from mCmdID, or
     * the reply code differs from mCurrentRetCode. It stops at the first attempt whose result is
     * still positive. A negative result after the loop is returned as is.
     */
    private int revCmd(){
        int nRet = RET_ERROR;
        setReadReady();
        for(int i=0;i<3;i++) {
            setReadReady();
            nRet = revData();
            if ((readcomm & 0x80) == 0){
                Logs.e(TAG,"1");
                nRet = FpConst.TCY_ERRO;
            }
            if (bRecvBuf[0] != mCmdID){
                Logs.e(TAG,"2:"+bRecvBuf[0]);
                nRet = FpConst.TCY_ERRO;
            }
            if (bRecvBuf[5] != mCurrentRetCode){
                Logs.e(TAG,"3："+bRecvBuf[5] + " code:" + mCurrentRetCode);
                nRet = FpConst.TCY_ERRO;
            }
            if(nRet > 0){
                break;
            }
        }
        if(nRet < 0)
            return nRet;
        Logs.i(TAG,"errorCode:"+(bRecvBuf[6]&0xff));
        // The status byte is mapped to a return code. Only MSG_SUCCESS leaves the frame in place,
        // still marked complete, so the caller can read the payload from index 9. It also means
        // later receives must call setReadReady first.
        switch (bRecvBuf[6]) {
            case FpConst.MSG_SUCCESS://成功
                nRet = RET_SUCCESS;
                HexOut(TAG,bRecvBuf,0,nRecvDatLen);
                break;
            case FpConst.MSG_FAILURE:
            case FpConst.MSG_ERROR:
                nRet = RET_ERROR;
                setReadReady();
                break;
            case FpConst.MSG_INVALID_VALUE:
                nRet = FpConst.TCY_PARA;
                setReadReady();
                break;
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
        }
        return nRet;
    }
    /**
     * Clears the first ID byte so a stale ID cannot match, zeroes readcomm so saveByte waits for a
     * new start byte, and empties the length. It must be called after each consumed frame, because
     * saveByte ignores input while 0x80 is set.
     */
    void setReadReady() {
        bRecvBuf[0] = 0;
        readcomm = 0;
        nRecvDatLen = 0;
    }

    /**
     * A byte-by-byte frame decoder. Bytes before a start byte are dropped, and a start byte
     * restarts collection even in mid-frame. It returns RET_ERROR for most bytes, TCY_ERRO on a
     * CRC mismatch, and otherwise bRecvBuf[0]. Callers therefore test readcomm & 0x80 rather than
     * the return value to learn that a frame is ready.
     */
    short saveByte(byte b) {
        if ((readcomm & 0x80) > 0) {
            return RET_ERROR;
        }

        if (b == DATA_START_BYTE) {
            readcomm |= 1;
            nRecvDatLen = 0;
            return RET_ERROR;
        }

        if ((readcomm & 1) == 0) {
            return RET_ERROR;
        }

        // Completion is flagged before validation. Every check that fails calls setReadReady,
        // which clears the flag, so a bad frame is silently dropped and scanning continues.
        if (b == DATA_END_BYTE) {
            readcomm = (byte) 0x80;
            Logs.i(TAG, "标记数据包结束..." + Integer.toHexString(b & 0xff));
            {
                if (nRecvDatLen < 9){
                    setReadReady();
                    return RET_ERROR;
                }
                // 还原转义字节：0xFD 后跟的字节与 0xFD 相加
                int k = 0;
                // Unescaping in place is safe because the write index k never passes i. Example:
                // raw 05 FD 02 07 becomes 05 FF 07. A 253 in the last position has no partner, so
                // the frame is dropped.
                for (int i = 0; i < nRecvDatLen; i++) {
                    if ((bRecvBuf[i] & 0xff) != 253) {
                        bRecvBuf[k++] = (byte) (bRecvBuf[i] & 0xff);
                    } else {
                        if (i + 1 >= nRecvDatLen) {
                            setReadReady();
                            return RET_ERROR;
                        }
                        bRecvBuf[k++] = (byte) ((bRecvBuf[i] & 0xff) + (bRecvBuf[i + 1] & 0xff));
                        i++;
                    }
                }
                nRecvDatLen = k;

                if (nRecvDatLen < 9)
                {
                    setReadReady();
                    Logs.i(TAG, "数据包太小，报错");
                    return RET_ERROR;
                }
                // The CRC covers every decoded byte except the last and must equal that last byte.
                byte crc = FpConst.crc8(bRecvBuf, nRecvDatLen - 1);
                if (bRecvBuf[nRecvDatLen - 1] != crc) {
                    Logs.e(TAG,"校验出错 实际值：" + Integer.toHexString(bRecvBuf[nRecvDatLen-1]&0xff) + " 校验值：" + Integer.toHexString(crc&0xff) + " 数据长度：" + nRecvDatLen);
                    HexOut(TAG, bRecvBuf, 0, nRecvDatLen);
                    setReadReady();
                    return FpConst.TCY_ERRO;
                }

                // A decoded frame is 9 header bytes, the payload, and 1 CRC byte. A 4-byte payload
                // gives [7]=00, [8]=04 and a decoded length of 14, and 14 − 10 = 4 passes.
                if (((bRecvBuf[7]) * 256 + (bRecvBuf[8] & 0xff)) != (nRecvDatLen - 10)) {
                    setReadReady();
                    Logs.e(TAG, "数据长度出错");
                    return RET_ERROR;
                }
                Logs.i(TAG, "数据包检验完成！");
            }

        } else {
            // Raw input is capped at the 2048-byte buffer. A longer run without an end byte is
            // discarded rather than overflowing.
            if (nRecvDatLen >= bRecvBuf.length) {
                setReadReady();
                return RET_ERROR;
            } else {
                bRecvBuf[nRecvDatLen++] = b;
            }
        }
        return bRecvBuf[0];
    }

    @Override
    public boolean isCancel() {
        // setCancel sets the flag. The enroll, verify and template polling loops check it at the
        // top of each poll, reset it to 0, send the idle command and return TCY_CNCL.
        return nCancelFlag == 1;
    }

    public void setCancel() {
        nCancelFlag = 1;
    }
    private void HexOut(String tag, byte bOut[], int nOffSet, int nLen) {
        Logs.HexOut(tag,bOut, nOffSet, nLen);
    }

    /**
     * Does nothing when no callback is installed. img is null for events that only carry status.
     */
    private void sendMsg(int code, byte[] img) {
        if (mCallback != null) {
            mCallback.call(code, new FingerResult().setImgBytes(img));
        }
    }

    /**
     * 0x00：停止当前指令
     */
    private int cmdIdle() {
        // Only the frame is sent. No reply is read, and the send result is not checked.
        sendCmd((byte)0x00,null,0,0);
        return RET_SUCCESS;
    }

    /**
     * 读设备SN
     */
    private int getDeviceSn() {
        // The two-byte payload is fixed. On success, 20 payload bytes starting at offset 9 become
        // mSn through the platform default charset.
        int nRet = RET_ERROR;
        mCurrentRetCode = FpConst.RET_GETUID;
        isCommTimeout(nTimeoutOfComm);

        byte[] data = new byte[2];
        data[0] = (byte) 0x8f;
        data[1] = (byte) 0xAB;
        sendCmd((byte)FpConst.CMD_GETUID,data,2,0);
        nRet = revCmd();
        if(nRet == RET_SUCCESS){
            byte[] sn = new byte[20];
            System.arraycopy(bRecvBuf, 9, sn, 0, 20);
            HexOut(TAG,bRecvBuf,0,nRecvDatLen);
            mSn = new String(sn);
            Logs.i(TAG,"SN:"+mSn);
        }
        return nRet;
    }

    /**
     * 设置设备波特率
     */
    private int setDeviceBaud(int baud) {
        // The value travels in the last of four payload bytes, so only its low 8 bits are sent;
        // baud 5 goes out as 00 00 00 05.
        mCurrentRetCode = FpConst.RET_SETBAUD;
        byte[] data = new byte[4];
        isCommTimeout(nTimeoutOfComm);
        data[3] = (byte) baud;
        sendCmd((byte)FpConst.CMD_SETBAUD,data,4,0);
        return revCmd();
    }

    /**
     * 读设备波特率
     */
    private int getDeviceBaud() {
        int nRet = RET_ERROR;
        mCurrentRetCode = FpConst.RET_GETBAUD;
        isCommTimeout(nTimeoutOfComm);

        sendCmd((byte)FpConst.CMD_GETBAUD,null,0,0);
        nRet = revCmd();
        // The four payload bytes at offset 9 are turned into an int by FpCoder.fourByteToInt.
        // FpConfig.getBaud then maps that device code to the value kept in mBaudState.
        if(nRet == RET_SUCCESS){
            byte[] data = new byte[4];
            System.arraycopy(bRecvBuf, 9, data, 0, 4);
            int state = FpCoder.fourByteToInt(data);
            mBaudState = FpConfig.getBaud(state);
        }
        return nRet;
    }

    /**
     * 设置设备安全等级
     */
    private int setDeviceLevel(int level) {
        mCurrentRetCode = FpConst.RET_SETSLEVEL;
        byte[] data = new byte[4];
        isCommTimeout(nTimeoutOfComm);
        // Same four-byte layout as the baud request: only the low 8 bits of level, placed in the
        // last byte.
        data[3] = (byte) level;
        sendCmd((byte)FpConst.CMD_SETSLEVEL,data,4,0);
        return revCmd();
    }

    /**
     * 读设备安全等级
     */
    private int getDeviceLevel() {
        int nRet = RET_ERROR;
        mCurrentRetCode = FpConst.RET_GETSLEVEL;
        isCommTimeout(nTimeoutOfComm);
        sendCmd((byte)FpConst.CMD_GETSLEVEL,null,0,0);
        nRet = revCmd();
        if(nRet == RET_SUCCESS){
            byte[] data = new byte[4];
            System.arraycopy(bRecvBuf, 9, data, 0, 4);
            int state = FpCoder.fourByteToInt(data);
            // The device code is mapped through FpConfig.getSecurityLevel into the float that
            // getLevel reports.
            mSecurityLevel = FpConfig.getSecurityLevel(state);
        }
        return nRet;
    }

    /**
     * 设置录入次数
     */
    private int setDeviceEnrollImageCount(int newCount) {
        byte[] data = new byte[4];
        mCurrentRetCode = FpConst.RET_SETENROLLIMAGECOUNT;
        isCommTimeout(nTimeoutOfComm);

        // The count is packed into the last of four payload bytes, truncated to 8 bits.
        data[3] = (byte) newCount;
        sendCmd((byte)FpConst.CMD_SETENROLLIMAGECOUNT,data,4,0);
        return revCmd();
    }

    /**
     * 录入
     *
     * @param isImageDownload 是否下载图像数据
     */
    private int setDeviceEntroll(boolean isImageDownload) {
        // First clears the device cache, then sends the enroll command and polls for frames. Image
        // parameter and image line frames build mImageBuffer, and enroll replies drive status
        // callbacks. The loop ends on a final status, cancel, timeout or link failure. On success
        // the new template is fetched by the returned ID and must be exactly 512 bytes.
        int nRet = RET_ERROR;
        byte[] data = new byte[6];
        long fid = 0;
        int row = 0;
        int width = 0, height = 0;
        byte[] imageBuffer = null;
        boolean isImageOk = false;
        boolean isEnrollDone = false;

        // The result of clear() is ignored. clear() sets mCurrentRetCode to RET_SETDELETE, so
        // RET_SETENROLL has to be set after it, not before.
        clear();
        mCurrentRetCode = FpConst.RET_SETENROLL;
        // fid is still 0 here, so the four big-endian ID bytes are all zero.
        data[0] = (byte) ((fid >> 0x18) & 0xff);
        data[1] = (byte) ((fid >> 0x10) & 0xff);
        data[2] = (byte) ((fid >> 0x08) & 0xff);
        data[3] = (byte) (fid & 0xff);
        // Without image download both flag bytes are zero. With it, 0xAA is followed by 0x88, or
        // by 0x78 when FpConfig.isBigPic() is true.
        if (isImageDownload) {
            data[4] = (byte) 0xAA;
            data[5] = (byte) 0x88;
            if(FpConfig.isBigPic()){
                data[5] = 0x78;
            }
        } else {
            data[5] = (byte) 0x00;
            data[4] = (byte) 0x00;
        }

        sendCmd((byte)FpConst.CMD_SETENROLL,data,6,0);
        // Nothing sends a frame inside the loop except cmdIdle just before leaving, so this IN
        // header stays valid for every poll.
        preBytes[12] = (byte) (DIRECTION_IN);
        byte[] length = FpCoder.intTo4Byte(4096);
        System.arraycopy(length, 0, preBytes, 8, 4);
        // clear() went through revCmd, which on success leaves its frame marked complete. Without
        // this reset, saveByte would ignore every byte of the enroll replies.
        setReadReady();
        do {

            // Both exits call cmdIdle, then break with TCY_CNCL or TCY_TMOT, skipping the template
            // fetch below.
            if(nCancelFlag ==1){
                nCancelFlag =0;
                nRet = FpConst.TCY_CNCL;
                cmdIdle();
                break;
            }
            if (isFuncTimeout()) {
                nRet = FpConst.TCY_TMOT;
                Logs.i(TAG, "交易超时...");
                cmdIdle();
                break;
            }

            nRet = write(preBytes);
            Logs.i(TAG, "revCmd ret:" + nRet);
            HexOut(TAG, preBytes, 0, preBytes.length);
             nRet = read(mRecvTempBuf, 0, mRecvTempBuf.length);
            Logs.i(TAG,"接收数据长度："+nRet);
            HexOut(TAG, mRecvTempBuf, 0, 32);
            read(bSendBuf, 0, 13);
            // A failed data read returns at once without sending the idle command.
            if (nRet < 0) {
                return FpConst.TCY_NLNK;
            }
            // A read that fills all 4096 bytes triggers complete() before the data is parsed. The
            // data stays in mRecvTempBuf, and complete() reads back only into bSendBuf.
            if (nRet == 4096) {
                complete();
            }

            // len keeps the byte count, since statuses 7 and 8 below set nRet.
            for (int i = 0, len = nRet; i < len; i++) {
                saveByte(mRecvTempBuf[i]);
                // Frames are handled as soon as each one finishes, so one read can carry several.
                // Each handled branch resets the state so later bytes in the same read decode as
                // new frames.
                if ((readcomm & 0x80) != 0) {
                    // Frames for another command ID, such as late answers to clear(), are dropped.
                    if (bRecvBuf[0] != mCmdID) {
                        setReadReady();
                        continue;
                    }
                    Logs.i(TAG, "进度：" + bRecvBuf[5]);
                    if (bRecvBuf[5] == FpConst.RET_IMAGEPARAM) {
                        // Width and height are big-endian 16-bit values at offsets 9–12 and are
                        // rounded down to multiples of 4. A reported 258×362 gives a 256×360
                        // buffer.
                        width = (bRecvBuf[9] & 0xff) * 256 + (bRecvBuf[10] & 0xff);
                        height = (bRecvBuf[11] & 0xff) * 256 + (bRecvBuf[12] & 0xff);
                        Log.i(TAG, "width:" + width + " height:" + height);
                        mWidth = width - width % 4;
                        mHeight = height - height % 4;
                        imageBuffer = new byte[mWidth * mHeight];
                        isImageOk = true;
                        setReadReady();
                        continue;
                    }

                    if (bRecvBuf[5] == FpConst.RET_IMAGELINE && isImageOk) {
                        // The row number is big-endian at 9–10, and pixels start at offset 13. A
                        // row is copied only if it lies inside the rounded height and the frame
                        // holds a full mWidth bytes. With height 362, rows 360 and 361 are
                        // skipped, yet row 361 still ends the image.
                        row = (bRecvBuf[9] & 0xff) * 256 + (bRecvBuf[10] & 0xff);
                        if (row < mHeight && 13 + mWidth <= nRecvDatLen) {
                            System.arraycopy(bRecvBuf, 13, imageBuffer, row * mWidth, mWidth);
                        }
                        // On the last row the image is kept in mImageBuffer and also pushed
                        // through the callback as a BMP with code TCY_GETIMAGE.
                        if (row == height - 1) {
                            mImageBuffer = imageBuffer;
                            if (mImageBuffer != null) {
                                FpImage fpImage = new FpImage();
                                fpImage.saveRawAsBmpBuf(mImageBuffer, mWidth, mHeight, 500);
                                sendMsg(FpConst.TCY_GETIMAGE, fpImage.getBmpImgBuf());
                            }
                        }
                        setReadReady();
                        continue;
                    }
                    if (bRecvBuf[5] != FpConst.RET_SETENROLL) {
                        setReadReady();
                        continue;
                    }
                    Logs.e(TAG, "Error:" + bRecvBuf[6]);
                    // On MSG_SUCCESS the new ID is read as a big-endian 32-bit value from offsets
                    // 9–12. Start, capture, bad-image and more-image statuses only notify and keep
                    // polling. Failure, memory error and unknown statuses end the enrollment.
                    switch (bRecvBuf[6]) {
                        case FpConst.MSG_SUCCESS://录入成功
                            fid = bRecvBuf[9] & 0xff;
                            fid = (fid << 8) + (bRecvBuf[10] & 0xff);
                            fid = (fid << 8) + (bRecvBuf[11] & 0xff);
                            fid = (fid << 8) + (bRecvBuf[12] & 0xff);
                            nRet = RET_SUCCESS;
                            isImageOk = false;
                            isEnrollDone = true;
                            break;
                        case FpConst.MSG_FAILURE:
                        case FpConst.MSG_ERROR:
                            sendMsg(RET_ERROR, null);
                            isImageOk = false;
                            isEnrollDone = true;
                            nRet = RET_ERROR;
                            break;
                        case FpConst.MSG_ENROLL_START://开始录入
                            Logs.i(TAG, "录入开始...");
                            sendMsg(FpConst.TCY_ENROLL_START, null);
                            break;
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
                        case FpConst.MSG_MEMORY_ERROR:
                            sendMsg(-9, null);
                            isImageOk = false;
                            isEnrollDone = true;
                            nRet = -9;
                            break;
                        case FpConst.MSG_CAPTUREIMAGE:
                            sendMsg(FpConst.TCY_CAPTUREIMAGE, null);
                            break;
                        default:
                            sendMsg(RET_ERROR, null);
                            nRet = RET_ERROR;
                            isImageOk = false;
                            isEnrollDone = true;
                    }
                    setReadReady();
                    if (isEnrollDone) {
                        break;
                    }
                }
            }
        } while (!isEnrollDone);

        // Success needs the template: its reported size must be 512, and it is copied from decoded
        // offset 17 into mFpTemplate. Any other outcome becomes RET_ERROR.
        if (nRet >= 0) {
            mTemplateSize = 0;
            nRet = getTemplate2ndID(fid, row);
            if (nRet == RET_SUCCESS) {
                if(mTemplateSize==512){
                    // 512字节
                    if (mFpTemplate == null) {
                        mFpTemplate = new byte[mTemplateSize]; //模板
                    }
                    System.arraycopy(bRecvBuf, 17, mFpTemplate, 0, mTemplateSize);
                }else{
                    nRet = RET_ERROR;
                }
            } else {
                nRet = RET_ERROR;
            }
        } else {
            nRet = nRet == -1 ? -1 : nRet;
        }

        return nRet;
    }

    /**
     * 将指纹数据下载到缓存区
     *
     * @param id 指纹ID
     */
    private int getTemplate2ndID(long id, int size) {
        // Requests the template for id with tryNum 1 and polls until one frame completes. It does
        // not reset the receive state first, so the caller must leave it reset; the enroll loop
        // does so after its final frame. Zero-length reads retry. A failed read sends idle and
        // returns TCY_NLNK.
        int nRet = RET_ERROR;
        byte[] buffer = new byte[4];
        mCurrentRetCode = FpConst.RET_GETTEMPLATE;
        buffer[0] = (byte) ((id >> 0x18) & 0xff);
        buffer[1] = (byte) ((id >> 0x10) & 0xff);
        buffer[2] = (byte) ((id >> 0x08) & 0xff);
        buffer[3] = (byte) (id & 0xff);

        sendCmd((byte)FpConst.CMD_GETTEMPLATE,buffer,4,1);

        preBytes[12] = (byte) (DIRECTION_IN);
        byte[] length = FpCoder.intTo4Byte(4096);
        System.arraycopy(length,0,preBytes,8,4);
        do {
            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                nRet = FpConst.TCY_CNCL;
                cmdIdle();
                return  nRet;
            }
            if (isFuncTimeout()) {
                nRet = FpConst.TCY_TMOT;
                Logs.i(TAG, "交易超时...");
                cmdIdle();
                return  nRet;
            }

            nRet = write(preBytes);
            Logs.i(TAG,"getTemplate2ndID ret:" + nRet);
            HexOut(TAG, preBytes, 0, preBytes.length);
             nRet = read(mRecvTempBuf, 0, mRecvTempBuf.length);
            Logs.i(TAG,"接收特征长度："+nRet);
            HexOut(TAG,mRecvTempBuf,0,32);
            read(bSendBuf, 0, 13);
            if(nRet == 0){
                continue;
            }
            if (nRet < 0) {
                cmdIdle();
                return FpConst.TCY_NLNK;
            }

            for (int i = 0; i < nRet; i++) {
                saveByte(mRecvTempBuf[i]);
            }

            // A complete frame is checked against the expected reply code but not against the
            // command ID.
            if ((readcomm & 0x80) != 0 && bRecvBuf[5] != mCurrentRetCode) {
                return RET_ERROR;
            }

            if ((readcomm & 0x80) != 0){
                break;
            }

        } while (true);

        switch (bRecvBuf[6]) {
            case FpConst.MSG_SUCCESS:
                Logs.i(TAG, "获取特征成功...");
                // The template size comes from offsets 13–14 minus 2. Bytes 02 02 give 514 − 2 =
                // 512, the only size setDeviceEntroll accepts.
                size = bRecvBuf[13] * 256 + bRecvBuf[14] - 2;
                mTemplateSize = size;
                nRet = RET_SUCCESS;
                break;
            case FpConst.MSG_ERROR:
                nRet = RET_ERROR;
                break;
            case FpConst.MSG_FAILURE:
                nRet = RET_ERROR;
                break;
            case FpConst.MSG_INVALID_VALUE:
                nRet = FpConst.TCY_PARA;
                break;
            default:
                nRet = RET_ERROR;
                break;
        }

        return nRet;
    }

    /**
     * 验证
     * @param fid        验证的指纹ID
     * @param isImageDownload 指纹图像数据
     */
    private int setDeviceVerify(long fid, boolean isImageDownload) {
        // Like enrollment but without the cache clear, and with the caller's fid sent in the first
        // four payload bytes. An image is assembled only into mImageBuffer, with no image
        // callback. The outcome comes from RET_SETVERIFY replies. Every finished verification,
        // success included, sends the idle command before returning.
        int nRet = RET_ERROR;
        byte[] data = new byte[6];
        int row = 0;
        int width = 0, height = 0;
        byte[] imageBuffer = null;
        boolean isImageOk = false;
        boolean isVerifyDone = false;

        mCurrentRetCode = FpConst.RET_SETVERIFY;

        data[0] = (byte) ((fid >> 0x18) & 0xff);
        data[1] = (byte) ((fid >> 0x10) & 0xff);
        data[2] = (byte) ((fid >> 0x08) & 0xff);
        data[3] = (byte) (fid & 0xff);
        if (isImageDownload) {
            data[4] = (byte) 0xAA;
            data[5] = (byte) 0x88;
            if(FpConfig.isBigPic()){
                data[5] = 0x78;
            }
        } else {
            data[5] = (byte) 0x00;
            data[4] = (byte) 0x00;
        }

        sendCmd((byte)FpConst.CMD_SETVERIFY,data,6,0);

        preBytes[12] = (byte) (DIRECTION_IN);
        byte[] length = FpCoder.intTo4Byte(4096);
        System.arraycopy(length, 0, preBytes, 8, 4);
        // Resets state left by any earlier command so saveByte accepts the new replies.
        setReadReady();
        long st = System.currentTimeMillis();
        do {
            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                nRet = FpConst.TCY_CNCL;
                cmdIdle();
                return  nRet;
            }
            if (isFuncTimeout()){
                nRet = FpConst.TCY_TMOT;
                Logs.i(TAG, "交易超时...");
                cmdIdle();
                return  nRet;
            }
            nRet = write(preBytes);
            Logs.i(TAG, "revCmd ret:" + nRet);
            HexOut(TAG,preBytes,0,preBytes.length);
             nRet = read(mRecvTempBuf,0,mRecvTempBuf.length);
             read(bSendBuf,0,13);
            if (nRet < 0) {
                return FpConst.TCY_NLNK;
            }

            // As in enrollment, a full 4096-byte read triggers complete() before the bytes are
            // parsed.
            if (nRet == 4096){
                complete();
            }
            for (int i = 0; i < nRet; i++) {
                saveByte(mRecvTempBuf[i]);
                if ((readcomm & 0x80) == 0) {
                    continue;
                }

                if (bRecvBuf[0] != mCmdID) {
                    setReadReady();
                    continue;
                }
                Logs.i(TAG,"图像进度：" + bRecvBuf[5]);
                if (bRecvBuf[5] == FpConst.RET_IMAGEPARAM) {
                    width = (bRecvBuf[9] & 0xff) * 256 + (bRecvBuf[10] & 0xff);
                    height = (bRecvBuf[11] & 0xff) * 256 + (bRecvBuf[12] & 0xff);
                    Logs.i(TAG,"width:"+width+" height:"+height);
                    mWidth = width - width % 4;
                    mHeight = height - height % 4;
                    imageBuffer = new byte[mWidth * mHeight];
                    isImageOk = true;
                    setReadReady();
                    continue;
                }

                if (bRecvBuf[5] == FpConst.RET_IMAGELINE && isImageOk) {
                    row = (bRecvBuf[9] & 0xff) * 256 + (bRecvBuf[10] & 0xff);
                    if (row < mHeight && 13 + mWidth <= nRecvDatLen) {
                        System.arraycopy(bRecvBuf, 13, imageBuffer, row * mWidth, mWidth);
                    }
                    if (row == height - 1) {
                        mImageBuffer = imageBuffer;
                    }
                    setReadReady();
                    continue;
                }

                // Any other reply code resets the state and abandons the rest of this read.
                // Polling resumes with the next transfer.
                if (bRecvBuf[5] != FpConst.RET_SETVERIFY) {
                    setReadReady();
                    break;
                }
                Logs.e(TAG, "Error:" + bRecvBuf[6]);
                switch (bRecvBuf[6]) {
                    case FpConst.MSG_SUCCESS:
                        fid = bRecvBuf[9] & 0xff;
                        fid = (fid << 8) + (bRecvBuf[10] & 0xff);
                        fid = (fid << 8) + (bRecvBuf[11] & 0xff);
                        fid = (fid << 8) + (bRecvBuf[12] & 0xff);
                        nRet = RET_SUCCESS;
                        isImageOk = false;
                        isVerifyDone = true;
                        // The raw score in byte 13 is 0–255. setVerify rescales it.
                        mVerifyScore = bRecvBuf[13] & 0xff;
                        Logs.i(TAG,"比对分数："+ mVerifyScore);
                        break;
                    case FpConst.MSG_FAILURE:
                    case FpConst.MSG_ERROR:
                        sendMsg(RET_ERROR, null);
                        isImageOk = false;
                        isVerifyDone = true;
                        nRet = RET_ERROR;
                        break;
                    case FpConst.MSG_VERIFY_START://开始比对
                        Logs.i(TAG,"认证开始...");
                        sendMsg(FpConst.TCY_VERIFY_START, null);
                        break;
                    case FpConst.MSG_BADIMAGE:
                        sendMsg(FpConst.TCY_NOFP, null);
                        isVerifyDone = true;
                        nRet =FpConst.TCY_NOFP;
                        isImageOk = false;
                        break;
                    case FpConst.MSG_NOTEXIST:
                        sendMsg(FpConst.TCY_NOT_EXISTS, null);
                        isVerifyDone = true;
                        nRet = FpConst.TCY_NOT_EXISTS;
                        isImageOk = false;
                        break;
                    case FpConst.MSG_CAPTUREIMAGE:
                        sendMsg(FpConst.TCY_CAPTUREIMAGE, null);
                        break;
                    case FpConst.MSG_MEMORY_ERROR:
                        sendMsg(-9, null);
                        isVerifyDone = true;
                        nRet = -9;
                        isImageOk = false;
                        break;
                    default:
                        sendMsg(RET_ERROR, null);
                        isVerifyDone = true;
                        nRet = RET_ERROR;
                        isImageOk = false;
                }
                setReadReady();
                if (isVerifyDone) {
                    break;
                }
            }
            if(isVerifyDone){
                Log.i(TAG, "退出验证...");
                cmdIdle();
                return nRet;
            }
        } while (true);
    }

    /**
     * Builds its own header instead of using preBytes, so the polling header's length and
     * direction survive. It writes that header and 16 zero bytes, then reads 13 bytes into
     * bSendBuf. All results are ignored.
     */
    private void complete(){
        // USBC 命令头，12 字节为方向（0x80 in，0x00 out）
        byte[] head = new byte[]{
                (byte) 0x55, (byte) 0x53, (byte) 0x42, (byte) 0x43,
                (byte) 0xd0, (byte) 0xd9, (byte) 0x85, (byte) 0xf2,
                (byte) 0x10, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x10, (byte) 0xef,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                (byte) 0x00, (byte) 0x00, (byte) 0x00,
        };
        int nRet = write(head);
        byte[] content = new byte[16];
        nRet = write(content);
        nRet = read(bSendBuf, 0, 13);
    }

    /**
     * 下发特征
     * @param fid  指纹ID
     * @param data 512字节
     */
    private int setTemplate2ndID(long fid, byte[] data) {
        mCurrentRetCode = FpConst.RET_SETTEMPLATE;
        // Only a 512-byte template is accepted. FpConst.ConvertID2 transforms it, and a null
        // result is rejected as a parameter error.
        if (data == null || data.length != 512) {
            Logs.i(TAG, "template length:" + (data == null ? null : data.length));
            return FpConst.TCY_PARA;
        }

        byte[] convertData = FpConst.ConvertID2(data, 0);
        if(convertData == null){
            Logs.i(TAG, "convertData="+ null);
            return FpConst.TCY_PARA;
        }
        int size = convertData.length;
        byte[] buffer = new byte[size + 6];
        // Shifting left by 8 packs fid's low three bytes followed by a zero byte: fid 0x123456
        // goes out as 12 34 56 00.
        fid = (fid << 8);
        buffer[0] = (byte) ((fid >>> 0x18) & 0xff);
        buffer[1] = (byte) ((fid >>> 0x10) & 0xff);
        buffer[2] = (byte) ((fid >>> 0x08) & 0xff);
        buffer[3] = (byte) (fid & 0xff);
        // The payload is the 4 ID bytes, a big-endian 2-byte length, then the converted data.
        // Escaped and with the 12 framing bytes added, it must fit the 1024-byte send buffer.
        buffer[4] = (byte) ((size >>> 8) & 0xff);
        buffer[5] = (byte) ((size) & 0xff);
        System.arraycopy(convertData, 0, buffer, 6, size);
        convertData = null;
        isCommTimeout(nTimeoutOfFunc);
        sendCmd((byte)FpConst.CMD_SETTEMPLATE,buffer,buffer.length,0);
        return revCmd();
    }

    /**
     * 删除指纹：清空缓存
     */
    private int clear() {
        // Sends four zero payload bytes. On success revCmd leaves the reply marked complete, so
        // the next receive must reset first.
        byte[] data = new byte[4];
        mCurrentRetCode = FpConst.RET_SETDELETE;

        isCommTimeout(nTimeoutOfComm);
        sendCmd((byte)FpConst.CMD_SETDELETE,data,data.length,0);
        return revCmd();
    }


    public FingerResult idle() {
        FingerResult result = new FingerResult();
        // The returned result carries no status, because the idle command's outcome is not
        // recorded.
        cmdIdle();
        return result;
    }

    public FingerResult getSn() {
        Logs.i(TAG, "getSn...");
        isFuncTimeout(nTimeoutOfComm);//设置交易超时
        FingerResult result = new FingerResult();
        int ret = getDeviceSn();
        result.setStatus(ret);
        // The SN string is set only when the status is RET_SUCCESS; otherwise only the error code
        // is filled.
        if (ret == RET_SUCCESS) {
            result.setResult(mSn);
        }
        return result;
    }

    /** baudRate is a FpConfig BAUD_ code, as FpConfig.getBaud() holds: BAUD_5 is 115200. */
    public FingerResult setBaud(int baudRate){
        Logs.i(TAG, "setBaud...");
        isFuncTimeout(nTimeoutOfComm);//设置交易超时
        FingerResult result = new FingerResult();
        result.setStatus(setDeviceBaud(baudRate));
        return result;
    }

    public FingerResult setLevel(int level){
        Logs.i(TAG, "setLevel...");
        isFuncTimeout(nTimeoutOfComm);//设置交易超时
        FingerResult result = new FingerResult();
        result.setStatus(setDeviceLevel(level));
        return result;
    }

    public FingerResult getBaud(){
        Logs.i(TAG, "getBaud...");
        isFuncTimeout(nTimeoutOfComm);//设置交易超时
        FingerResult result = new FingerResult();
        int ret = getDeviceBaud();
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            // The mapped baud value is returned as a decimal string.
            result.setResult(mBaudState+"");
        }
        return result;
    }

    public FingerResult getLevel(){
        Logs.i(TAG, "getLevel...");
        isFuncTimeout(nTimeoutOfComm);//设置交易超时
        FingerResult result = new FingerResult();
        int ret = getDeviceLevel();
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            // mSecurityLevel is a float, so a level of 3 reads back as "3.0".
            result.setResult(mSecurityLevel+"");
        }
        return result;
    }

    public FingerResult setEnrollImageCount(int newCount) {
        Logs.i(TAG, "setEnrollImageCount...");
        isFuncTimeout(nTimeoutOfComm);//设置交易超时
        FingerResult result = new FingerResult();
        result.setStatus(setDeviceEnrollImageCount(newCount));
        return result;
    }

    /**
     * 录入
     *
     * @param timeout 超时时间
     */
    public FingerResult setEntroll(int timeout,MsgCallback msgCallback) {
        Logs.i(TAG, "setEntroll...");
        // The callback is installed only for this call and cleared afterwards, on failure as well.
        // FpConfig.isEnrollDownload() decides whether image rows are requested.
        this.mCallback = msgCallback;
        isFuncTimeout(timeout);//设置交易超时
        FingerResult result = new FingerResult();
        int ret = setDeviceEntroll(FpConfig.isEnrollDownload());
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            result.setTemplate(mFpTemplate);
            if (mImageBuffer != null) {
                FpImage fpImage = new FpImage();
                fpImage.saveRawAsBmpBuf(mImageBuffer, mWidth, mHeight, 500);
                result.setImgBytes(fpImage.getBmpImgBuf());
                // Clearing the buffer stops a later call that gets no image from returning this
                // one.
                mImageBuffer = null;
            }
        }
        this.mCallback = null;
        return result;
    }

    /**
     * 验证
     * @param fid     验证指纹ID
     * @param timeout 超时时间
     */
    public FingerResult setVerify(long fid, int timeout, MsgCallback callback) {
        Logs.i(TAG, "setVerify...");
        this.mCallback = callback;
        isFuncTimeout(timeout);//设置交易超时
        FingerResult result = new FingerResult();
        int ret = setDeviceVerify(fid, FpConfig.isVerifyDownload());
        result.setStatus(ret);
        if (ret == RET_SUCCESS) {
            // Integer scaling from 0–255 to 0–100: a raw 200 gives 20000 / 255 = 78.
            result.setScore(100*mVerifyScore/255);
            if (mImageBuffer != null) {
                FpImage fpImage = new FpImage();
                fpImage.saveRawAsBmpBuf(mImageBuffer, mWidth, mHeight, 500);
                result.setImgBytes(fpImage.getBmpImgBuf());
                mImageBuffer = null;
            }
        }
        // The score and callback are reset so the next call starts without leftovers.
        mVerifyScore = 0;
        this.mCallback = null;
        return result;
    }

    /**
     * 下发特征
     * @param id 下发特征id
     * @param data 待下发特征
     */
    public FingerResult setTemplate(long id, byte[] data) {
        Logs.i(TAG, "setTemplate...");
        // Uses the function timeout instead of the shorter comm timeout used by the simple get/set
        // requests.
        isFuncTimeout(nTimeoutOfFunc);//设置交易超时
        FingerResult result = new FingerResult();
        result.setStatus(setTemplate2ndID(id, data));

        return result;
    }

    private void sleep(long n) {
        try {
            Thread.sleep(n);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }
}
