/*
 * Drives a fingerprint module through an InputStream/OutputStream pair, one request and one reply
 * at a time. Each operation arms the function deadline, sends a frame through doCommand, which
 * also arms the per-reply comm deadline, then reads the reply with recvCmd into bRecvBuf and takes
 * fields from fixed offsets. Captures poll the module until a finger gives quality 40 or more.
 * Enrollment chains three captures, waits for the finger to lift between them and cross-matches
 * the features on the device. bRecvBuf, bFea, bImg, mCallback and the cancel flag are shared by
 * all calls without locking, so operations run one at a time.
 */
package com.meldavik.fp.comm;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * HidIDCComm's IDC protocol over a serial port's streams.
 * <p>
 * Request: 00 3F + 4-byte big-endian length (2 + data) + 02 + command + data + 2-byte sum of all
 * bytes before it. Reply: 00 01 + length (2 + payload) + 02 + status + payload + sum. A stream has
 * no packets: the 8-byte header is read first, then the rest (payload and sum) by its length, the
 * whole frame landing in bRecvBuf so that the payload starts at offset 8 as in HidIDCComm.
 * <p>
 * The commands HidIDCComm lacks (payloads big-endian, reply status 0 on success):
 * <ul>
 * <li>HID_IDC_REGISTER_IN_DEV (0x22): id (4) + feature length (4) + feature; no reply payload.</li>
 * <li>HID_IDC_DEV_SEARCH (0x18): feature length (4) + feature; reply: id (4), -1 when no stored
 * template matches.</li>
 * <li>HID_IDC_USER_DELETE (0x19): id (4); no reply payload.</li>
 * <li>HID_IDC_GET_FINGER_DATA (0x20): no data; reply: count (4) + that many ids (4 each).</li>
 * <li>HID_IDC_BAUDRATE (0x24): baud rate (4); no reply payload.</li>
 * </ul>
 */
public class SerialIDCComm extends IComm {

    private final static String TAG = SerialIDCComm.class.getSimpleName();

    /**
     * Reply header: 00 01, the 4-byte length, 02 and the status byte, so a payload always starts
     * at offset 8.
     */
    private static final int HEAD_SIZE = 8;
    /**
     * One raw image, 256 x 360 = 92160 bytes, the same as mWidth times mHeight.
     */
    private static final int IMG_SIZE = 92160;
    /**
     * Largest frame recvCmd accepts: header, a full image and the 2-byte sum, 8 + 92160 + 2 =
     * 92170 bytes, which is a length field of at most 92162.
     */
    private static final int MAX_RECV_SIZE = HEAD_SIZE + IMG_SIZE + 2;

    private InputStream mInputStream;
    private OutputStream mOutputStream;

    private int mWidth = 256;
    private int mHeight = 360;
    private int mDPI = 500;
    /**
     * mQualityScore and bFea hold the last feature spCmdDevFea accepted; tcGetFeature reads them
     * back after a successful poll.
     */
    private int mQualityScore = 0;
    private byte[] bImg;
    private byte[] bFea;

    /**
     * Every reply lands here. recvCmd grows it and never shrinks it, and each parser reads
     * whatever the last recvCmd left, so a parse must follow its own receive with no other command
     * in between.
     */
    private byte[] bRecvBuf = null;
    private int nRecvDatLen = 0;

    /**
     * Milliseconds used as both the comm and the function deadline for single-command operations.
     */
    private int nTimeoutDoComm = 5000;
    //默认指纹模块没连接成功
    private boolean isInitOk = false;
    /**
     * Set only while tcEnroll runs; sendMsg reports progress to it.
     */
    private MsgCallback mCallback;

    public SerialIDCComm(InputStream inStream, OutputStream outStream) {
        mInputStream = inStream;
        mOutputStream = outStream;
        // Enough for short replies such as a 523-byte feature frame; recvCmd swaps in a larger
        // array for an image.
        bRecvBuf = new byte[1024];
    }

    public void setInitOk(boolean initOk) {
        isInitOk = initOk;
    }

    public boolean isInitOk() {
        return isInitOk;
    }

    /**
     * Reads exactly nWantReadLen bytes, polling available() until the comm or function deadline
     * passes (-13) or a cancel comes (-17, the flag is cleared). Returns the count read, -15 when
     * the stream fails.
     */
    @Override
    public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
        // nRdLen counts the bytes already placed from nStartPos. Each pass checks cancel before
        // the deadlines, so a cancel wins over a time-out that passes at the same moment.
        int nRdLen = 0;
        while (nRdLen < nWantReadLen) {
            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                return FpConst.TCY_CNCL;
            }
            if (isCommTimeout() || isFuncTimeout()) {
                Logs.i(TAG, "超时...");
                return FpConst.TCY_TMOT;
            }
            int nAvailable;
            try {
                nAvailable = mInputStream.available();
                // Polling available() keeps the read from blocking past the deadlines; an empty
                // stream is retried every 10 ms.
                if (nAvailable == 0) {
                    Thread.sleep(10);
                    continue;
                }
                // Reads no more than is both available and still wanted. Example: want 8 with 5
                // available reads 5, and the next pass reads at most 3.
                int nRet = mInputStream.read(pbReadOutBuf, nStartPos + nRdLen,
                        Math.min(nAvailable, nWantReadLen - nRdLen));
                // A negative count means the stream has ended, reported as a lost link.
                if (nRet < 0) {
                    return FpConst.TCY_NLNK;
                }
                nRdLen += nRet;
            } catch (IOException e) {
                e.printStackTrace();
                return FpConst.TCY_NLNK;
            } catch (InterruptedException e) {
                e.printStackTrace();
                return FpConst.TCY_NLNK;
            }
        }
        return nRdLen;
    }

    /**
     * Returns the count written, -15 when the stream fails.
     */
    @Override
    public int write(byte[] data) {
        try {
            // Writes the whole frame and flushes it, so it has left before the reply is polled.
            mOutputStream.write(data);
            mOutputStream.flush();
            return data.length;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return FpConst.TCY_NLNK;
    }

    @Override
    public boolean isCancel() {
        // Only reports the flag; unlike read and devGetFea it does not clear it, so collect clears
        // it itself.
        return nCancelFlag == 1 ? true : false;
    }

    /**
     * Drains the input until it has been quiet for 50 ms. It reads only what is available, so it
     * never blocks.
     */
    public void clear() {
        byte[] bytes = new byte[1024];
        try {
            // Every chunk read pushes quietEnd forward. Example: bytes arriving every 20 ms keep
            // it draining until 50 ms pass with nothing.
            long quietEnd = System.currentTimeMillis() + 50;
            while (System.currentTimeMillis() < quietEnd) {
                int nAvailable = mInputStream.available();
                if (nAvailable > 0) {
                    // Takes at most 1024 bytes a pass, and they are discarded.
                    mInputStream.read(bytes, 0, Math.min(nAvailable, bytes.length));
                    quietEnd = System.currentTimeMillis() + 50;
                } else {
                    Thread.sleep(5);
                }
            }
        } catch (IOException e) {
            Logs.e(TAG, "clear:" + e.getMessage());
        } catch (InterruptedException e) {
            Logs.e(TAG, "clear:" + e.getMessage());
        }
    }

    /**
     * @Description 设置取消标志
     */
    public void setCancel() {
        // Whichever of read, devGetFea or collect checks first consumes the flag and clears it, so
        // one setCancel stops one wait.
        nCancelFlag = 1;
    }

    private int doCommand(int cmd) {
        return doCommand(cmd, null);
    }

    /**
     * Sends one request frame (see the class comment) and arms the comm deadline for its reply.
     */
    private int doCommand(int cmd, byte[] data) {
        // Base frame: 00 3F, length 2 (02 and the command), 02, command. Only the low 8 bits of
        // cmd are sent.
        byte[] cmdData = new byte[]{0x00, 0x3F, 0x00, 0x00, 0x00, 0x02, 0x02, (byte) cmd};
        if (data != null) {
            // Data goes after the command, then the length at offset 2 is overwritten with 2 +
            // data.length. Example: 9 bytes of data give 00 00 00 0B.
            byte[] sendTempData = new byte[cmdData.length + data.length];
            byte[] dataSizeBytes = FpCoder.intTo4ByteBig(2 + data.length);
            System.arraycopy(cmdData, 0, sendTempData, 0, cmdData.length);
            System.arraycopy(data, 0, sendTempData, cmdData.length, data.length);
            System.arraycopy(dataSizeBytes, 0, sendTempData, 2, dataSizeBytes.length);
            cmdData = sendTempData;
        }

        // The sum covers the header, so it must be taken after the length is patched.
        byte[] check = doCheck(cmdData);
        byte[] sendData = new byte[cmdData.length + check.length];
        System.arraycopy(cmdData, 0, sendData, 0, cmdData.length);
        System.arraycopy(check, 0, sendData, cmdData.length, check.length);

        // Armed just before writing, so the reply's time starts counting as the request goes out.
        isCommTimeout(nTimeoutDoComm);
        int nRet = write(sendData);
        // Logs at most 64 bytes so large frames stay short in the log.
        Logs.HexOut(TAG, sendData, 0, sendData.length > 64 ? 64 : sendData.length);
        return nRet;
    }

    /**
     * Reads one reply frame into bRecvBuf: the 8-byte header, then the rest by its length. Returns
     * the frame's byte count, -2 for a length the buffer cannot take, or read's code; a reply given
     * up (time-out, cancel) is drained so that it cannot pass for the next one.
     */
    private int recvCmd() {
        // The header comes first because its length field says how many bytes follow.
        int nRet = read(bRecvBuf, 0, HEAD_SIZE);
        if (nRet >= 0) {
            byte[] sizeB = new byte[4];
            System.arraycopy(bRecvBuf, 2, sizeB, 0, sizeB.length);
            int size = FpCoder.fourByteToIntBig(sizeB);
            // Below 2 there is no room for 02 and the status; above the limit the frame would
            // exceed a full image. The rest of such a frame is drained so the next reply starts on
            // a header.
            if (size < 2 || HEAD_SIZE + size > MAX_RECV_SIZE) {
                clear();
                return -2;
            }
            // Grows the buffer and keeps the header already read. Example: an image reply with
            // length 92162 gets a 92170-byte array.
            if (bRecvBuf.length < HEAD_SIZE + size) {
                byte[] buf = new byte[HEAD_SIZE + size];
                System.arraycopy(bRecvBuf, 0, buf, 0, HEAD_SIZE);
                bRecvBuf = buf;
            }
            // On success nRet becomes size, so the frame count is 8 + size.
            nRet = read(bRecvBuf, HEAD_SIZE, size);
        }
        if (nRet < 0) {
            Logs.e(TAG, "recvCmd:" + nRet);
            // After a lost link the stream is not drained; after a time-out or cancel the late
            // reply's leftover bytes are drained.
            if (nRet != FpConst.TCY_NLNK) {
                clear();
            }
            return nRet;
        }
        nRecvDatLen = HEAD_SIZE + nRet;
        return nRecvDatLen;
    }

    /**
     * Checks the 00 01 start and the 02 at offset 6; the status at offset 7 is left to the
     * callers.
     */
    private boolean isBadHead() {
        return bRecvBuf[0] != 0x00 || bRecvBuf[1] != 0x01 || bRecvBuf[6] != 2;
    }

    /**
     * Payload length of the reply in bRecvBuf (its length field less 02 and status).
     */
    private int payloadSize() {
        byte[] sizeB = new byte[4];
        System.arraycopy(bRecvBuf, 2, sizeB, 0, sizeB.length);
        // Example: a length of 00 00 02 03 (515) gives 513, the quality byte plus a 512-byte
        // feature.
        return FpCoder.fourByteToIntBig(sizeB) - 2;
    }

    /**
     * Sends cmd, reads the reply and checks it as HidIDCComm.loadMainKey does: -15 when it cannot
     * be sent or read, -2 for a bad header, -3 for a non-zero status, else the reply's byte count.
     */
    private int doStatusCommand(int cmd, byte[] data) {
        // Arms the function deadline for this one exchange; doCommand arms the comm deadline.
        isFuncTimeout(nTimeoutDoComm);
        int nRet = doCommand(cmd, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();
        // Every read failure is folded into -15 here (time-out, cancel, lost link, bad length), so
        // callers cannot tell them apart.
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        if (isBadHead()) {
            return -2;
        }
        if (bRecvBuf[7] != 0x00) {
            return -3;
        }
        return nRet;
    }

    public boolean isConnected() {
        // Counts as connected when a whole serial-number frame comes back; the header and status
        // are not checked.
        isFuncTimeout(nTimeoutDoComm);
        return spCmdDevSn() >= 0;
    }

    /**
     * @Description 获取序列号
     */
    private int spCmdDevSn() {
        // No deadline is armed here; isConnected and getDevSn arm it before calling.
        int nRet = doCommand(FpConst.HID_IDC_ID);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        return recvCmd();
    }

    /**
     * @param id   声音 id
     * @param time 播放时长
     * @param fre  播放次数
     * @Description 设置模块播放固定声音
     */
    private int spCmdHint(int id, long time, int fre) {
        // Nine bytes: id, time as a 4-byte big-endian int (cast from long), and count. The reply
        // is read but not checked.
        byte[] data = new byte[9];
        data[0] = (byte) id;
        System.arraycopy(FpCoder.intTo4ByteBig((int) time), 0, data, 1, 4);
        System.arraycopy(FpCoder.intTo4ByteBig(fre), 0, data, 5, 4);

        int nRet = doCommand(FpConst.HID_IDC_LED, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        return recvCmd();
    }

    /**
     * @param iVoiceIndex1 语音索引 11-20
     * @param iVoiceIndex2 语音索引 11-20
     * @Description 设置模块播放声音组合，语音索引映射为设备的语音编码 (as HidIDCComm)
     */
    private int spCmdHint(int iVoiceIndex1, int iVoiceIndex2) {
        // Indices 11 to 20 select table[index - 11], e.g. 13 gives 30; anything else becomes 0,
        // meaning no voice.
        int[] table = new int[]{28, 29, 30, 31, 32, 23, 24, 25, 26, 27};

        iVoiceIndex1 = (iVoiceIndex1 <= 20 && iVoiceIndex1 >= 11 ? table[iVoiceIndex1 - 11] : 0);
        iVoiceIndex2 = (iVoiceIndex2 <= 20 && iVoiceIndex2 >= 11 ? table[iVoiceIndex2 - 11] : 0);

        // Neither index is in range: -2, and no frame is sent.
        if (iVoiceIndex1 == 0 && iVoiceIndex2 == 0) {
            return -2;
        }
        // A lone valid second voice moves to the first slot, so the frame always opens with a
        // voice.
        if (iVoiceIndex1 == 0) {
            iVoiceIndex1 = iVoiceIndex2;
            iVoiceIndex2 = 0;
        }
        // out holds steps of a 2-byte big-endian delay followed by a byte. out_len says how many
        // bytes of out are sent, and any sent byte not written below is an array zero.
        int out_len = 15;
        byte[] out = new byte[32];
        short delay;

        out[0] = 20;
        // 520 ms, bytes 02 08.
        delay = 400 + 120;
        out[1] = (byte) (delay >> 8);
        out[2] = (byte) delay;
        out[3] = (byte) iVoiceIndex1;

        // A single voice, or the same voice twice: one voice and a closing step of 1100 ms (04
        // 4C), 9 bytes sent, 7 of them written.
        if (iVoiceIndex2 == iVoiceIndex1 || iVoiceIndex2 == 0) {
            delay = 600 + 500;
            out[4] = (byte) (delay >> 8);
            out[5] = (byte) delay;
            out[6] = 22;
            out_len = 9;
        } else {
            // Two different voices: the second follows a 700 ms step (02 BC), 15 bytes sent, 13
            // written.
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
        }
        byte[] data = new byte[out_len];
        System.arraycopy(out, 0, data, 0, out_len);

        int nRet = doCommand(FpConst.HID_IDC_HINT, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        return recvCmd();
    }

    /**
     * @param encryId 为 -1 则表示特征不加密，否则为加密使用的密钥索引
     * @Description 获取特征: 1 quality byte, then the 512-byte feature when the quality is 40 or more
     */
    private int spCmdDevFea(int encryId) {
        // data[0] is always 1. The key id is appended as a second byte only for the encrypted
        // command, which encryId -1 does not select.
        byte[] data = new byte[1];
        if (encryId != -1) {
            data = new byte[2];
            data[1] = (byte) encryId;
        }
        data[0] = 0x01;
        int nRet;
        if (encryId == -1) {
            nRet = doCommand(FpConst.HID_IDC_FEA, data);
        } else {
            nRet = doCommand(FpConst.HID_IDC_FEA_ENCRY, data);
        }
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        // Read errors pass through unchanged (time-out, cancel, lost link), so devGetFea can tell
        // them apart, unlike doStatusCommand.
        nRet = recvCmd();
        if (nRet < 0) {
            return nRet;
        }
        if (isBadHead()) {
            return -2;
        } else if (bRecvBuf[7] == 0x67) {
            return -3;
        }
        // Only status 0x67 is treated as an error above; any other status goes on to the quality
        // byte. The byte is signed, so a value above 127 reads as negative and counts as no
        // finger.
        int score = bRecvBuf[8];
        if (score >= 40) {
            // Good quality needs the quality byte plus 512 feature bytes; a shorter reply gives
            // -2.
            if (payloadSize() < 1 + 512) {
                return -2;
            }
            // A new array each time, so a result holding an earlier bFea keeps its own copy.
            bFea = new byte[512];
            System.arraycopy(bRecvBuf, 9, bFea, 0, bFea.length);
            mQualityScore = score;
        } else {
            // Quality under 40 means no usable finger yet; devGetFea polls again on this code.
            nRet = FpConst.TCY_NOFP;
        }
        // Success returns the frame count. Example: 8 + 515 = 523.
        return nRet;
    }

    /**
     * @Description 获取特征对应的图像 (256 x 360)
     */
    private int spCmdDevFeaImg() {
        int nRet = doCommand(FpConst.HID_IDC_FEA_IMG);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();
        if (nRet < 0) {
            return nRet;
        }
        if (isBadHead()) {
            return -2;
        }
        // Allocated once and reused; tcGetFeature sets it to null before each capture so only this
        // capture's image is returned.
        if (bImg == null) {
            bImg = new byte[IMG_SIZE];
        }
        // Copies from offset 8 with the length clamped to 0..92160. A full image reply gives 92160
        // + 2 = 92162, clamped to 92160; a negative length field copies nothing instead of giving
        // arraycopy a negative length.
        System.arraycopy(bRecvBuf, HEAD_SIZE, bImg, 0, Math.max(0, Math.min(payloadSize() + 2, IMG_SIZE)));
        return nRet;
    }

    /**
     * @Description 获取指纹特征和图片
     * nRet < 0 出错代码
     **/
    private int spCmdDevFeaAndImg(boolean isGetImg, int encryId) {
        int nRet = spCmdDevFea(encryId);
        // The image is fetched only after a good feature (nRet > 0). Its frame count, or its
        // error, replaces the feature's.
        if (nRet > 0 && isGetImg) {
            nRet = spCmdDevFeaImg();
        }
        return nRet;
    }

    /**
     * @return nRet < 0 错误代码
     * @Description 获取指纹特征, polling until a finger gives a good one
     */
    private int devGetFea(int timeout, boolean isGetImg, int encryId) {
        // Armed once for the whole poll; doCommand re-arms only the comm deadline, so all polls
        // together are bounded by timeout.
        isFuncTimeout(timeout);
        boolean isTimeout = false;
        int nRet = 0;
        do {
            // Checked before each poll so no poll starts after the deadline.
            isTimeout = isFuncTimeout();
            if (isTimeout) {
                break;
            }
            if (nCancelFlag == 1) {
                nCancelFlag = 0;
                nRet = FpConst.TCY_CNCL;
                break;
            }
            nRet = spCmdDevFeaAndImg(isGetImg, encryId);
            if (nRet < 0) {
                // Only TCY_NOFP polls again; success or any other error ends the loop.
                if (nRet == FpConst.TCY_NOFP) {
                    continue;
                }
                break;
            }
            break;
        } while (true);

        // An expired deadline overrides whatever the last poll returned.
        if (isTimeout) {
            nRet = FpConst.TCY_TMOT;
        }
        return nRet;
    }

    /**
     * @Description 比对两个指纹特征: reply score (2) 0..100
     */
    private int devMatch(byte[] fea1, byte[] fea2) {
        // len1 (4, big-endian), fea1, len2, fea2. Example: two 512-byte features give 1032 bytes.
        byte[] data = new byte[8 + fea1.length + fea2.length];
        System.arraycopy(FpCoder.intTo4ByteBig(fea1.length), 0, data, 0, 4);
        System.arraycopy(fea1, 0, data, 4, fea1.length);
        System.arraycopy(FpCoder.intTo4ByteBig(fea2.length), 0, data, 4 + fea1.length, 4);
        System.arraycopy(fea2, 0, data, 8 + fea1.length, fea2.length);

        int nRet = doCommand(FpConst.HID_IDC_MATCH_2, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        return recvCmd();
    }

    /**
     * @Description 比对指纹, 支持加密的特征 (encryptId -1: not encrypted)
     */
    private int devMatch(byte[] fea1, int encryptId1, byte[] fea2, int encryptId2) {
        // Each feature is preceded by its key id byte. Example: two 512-byte features give 1034
        // bytes.
        byte[] data = new byte[10 + fea1.length + fea2.length];
        data[0] = (byte) encryptId1;
        System.arraycopy(FpCoder.intTo4ByteBig(fea1.length), 0, data, 1, 4);
        System.arraycopy(fea1, 0, data, 5, fea1.length);
        data[5 + fea1.length] = (byte) encryptId2;
        System.arraycopy(FpCoder.intTo4ByteBig(fea2.length), 0, data, 6 + fea1.length, 4);
        System.arraycopy(fea2, 0, data, 10 + fea1.length, fea2.length);

        int nRet = doCommand(FpConst.HID_IDC_MATCH_2_ENCRYPT, data);
        if (nRet < 0) {
            return FpConst.TCY_NLNK;
        }
        return recvCmd();
    }

    /**
     * -15 for any send or read failure, -2 for a bad header, else the big-endian score at offsets
     * 8-9. The status byte at 7 is not checked.
     */
    private FingerResult matchResult(int nRet) {
        FingerResult result = new FingerResult();
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        if (isBadHead()) {
            return result.setStatus(-2);
        }
        byte[] scoreBytes = new byte[2];
        System.arraycopy(bRecvBuf, 8, scoreBytes, 0, scoreBytes.length);
        result.setScore(FpCoder.twoByteToIntBig(scoreBytes));
        return result;
    }

    /**
     * Each match arms its own 5000 ms, so the three matches in TCFP_FeatureTempletExtract do not
     * share one deadline.
     */
    private FingerResult tcMatch(byte[] fea1, byte[] fea2) {
        isFuncTimeout(nTimeoutDoComm);
        return matchResult(devMatch(fea1, fea2));
    }

    private FingerResult tcMatch(byte[] fea1, int encryptId1, byte[] fea2, int encryptId2) {
        isFuncTimeout(nTimeoutDoComm);
        return matchResult(devMatch(fea1, encryptId1, fea2, encryptId2));
    }

    /**
     * @param voiceIndex1 语音索引 11-20
     * @param voiceIndex2 语音索引 11-20
     * @Description 模块播放声音组合
     */
    private FingerResult tcHint(int voiceIndex1, int voiceIndex2) {
        // Any negative return counts as a lost link, including -2 for two invalid indices; the
        // reply content is ignored.
        isFuncTimeout(nTimeoutDoComm);
        FingerResult result = new FingerResult(0);
        if (spCmdHint(voiceIndex1, voiceIndex2) < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        return result;
    }

    /**
     * @Description 获取设备信息: id (2), device type (2), vendor (20), device (64), firmware (32)
     */
    public FingerResult getDevInfo() {
        FingerResult result = new FingerResult(0);
        isFuncTimeout(nTimeoutDoComm);
        int nRet = doCommand(FpConst.HID_IDC_INFO);
        if (nRet >= 0) {
            nRet = recvCmd();
        }
        if (nRet < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        if (isBadHead()) {
            return result.setStatus(-2);
        }
        // 120 info bytes are needed for the fields up to offset 128 (8 + 120); the upper bound
        // keeps the reads inside the buffer.
        int infoSize = payloadSize() + 2;
        if (infoSize < 120 || infoSize > bRecvBuf.length - 8) {
            return result.setStatus(-2);
        }
        // Decoded with the platform default charset; the fixed-width fields are not trimmed.
        String id = new String(bRecvBuf, 8, 2);
        String devTypeId = new String(bRecvBuf, 10, 2);
        String vid = new String(bRecvBuf, 12, 20);
        String devId = new String(bRecvBuf, 32, 64);
        String firmwareV = new String(bRecvBuf, 96, 32);
        result.setResult(id + "-" + devTypeId + "-" + vid + "-" + devId + "-" + firmwareV);
        return result;
    }

    /**
     * @Description 获取序列号 (its first 11 characters)
     */
    public FingerResult getDevSn() {
        FingerResult result = new FingerResult(0);
        isFuncTimeout(nTimeoutDoComm);
        if (spCmdDevSn() < 0) {
            return result.setStatus(FpConst.TCY_NLNK);
        }
        if (isBadHead()) {
            return result.setStatus(-2);
        }
        // The serial must be non-negative in length and fit in the buffer after the header.
        int snSize = payloadSize();
        if (snSize < 0 || snSize > bRecvBuf.length - 8) {
            return result.setStatus(-2);
        }
        // Keeps only the first 11 characters.
        result.setResult(new String(bRecvBuf, 8, snSize).substring(0, 11));
        return result;
    }

    /**
     * @return 状态 < 0 为出错代码，否则包含特征、质量分数，isGetImg 时还包含图像和压缩图像
     * @Description 获取指纹特征，可选播放提示音、获取图像
     */
    public FingerResult tcGetFeature(int timeout, int encryptId, boolean isHint, boolean isGetImg) {
        FingerResult result = new FingerResult();

        // Cleared so a capture without an image, or one that fails, cannot return an image from an
        // earlier call.
        bImg = null;
        int nRet = devGetFea(timeout, isGetImg, encryptId);
        if (nRet < 0) {
            return result.setStatus(nRet);
        }

        // Plays the short sound after a good capture; its reply is not checked.
        if (isHint) {
            spCmdHint(3, 100, 1);
        }
        // The status is the last reply's frame count, not 0: 523 for a feature alone, 92170 when
        // the image follows. Callers test status >= 0.
        result.setStatus(nRet);
        result.setTemplate(bFea);
        result.setScore(mQualityScore);
        if (bImg != null) {
            FpImage fpImage = new FpImage();
            fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);

            // 20480-byte output buffer. If TCFP_Compress returns a negative value the compressed
            // bytes are null, while the raw and BMP images are still set.
            byte[] compressRaw = new byte[20480];
            int ret = TCFP.getInstance().TCFP_Compress(bImg, bImg.length, new int[]{mWidth, mHeight, mDPI}, compressRaw, (byte) 0x00, 4, new byte[256]);

            result.setRawBytes(bImg);
            result.setCompressRawBytes(ret < 0 ? null : compressRaw);
            result.setImgBytes(fpImage.getBmpImgBuf());
        }
        return result;
    }

    /**
     * @Description 注册，采集三次特征并校验一致性, with the images
     */
    public FingerResult tcEnroll(int timeout, boolean isEncrypt, int encryptId, MsgCallback msgCallback) {
        return tcEnroll(timeout, isEncrypt, encryptId, true, msgCallback);
    }

    /**
     * @param timeout   超时时间
     * @param isEncrypt 采集的指纹特征是否加密，需要设置encryptId
     * @param encryptId 加密使用的密钥索引
     * @param isGetImg  是否获取图像
     * @return 状态 < 0 为错误代码; progress: 1 press, 4 taken, -11 lift the finger
     * @Description 注册，采集三次特征并校验一致性
     */
    public FingerResult tcEnroll(int timeout, boolean isEncrypt, int encryptId, boolean isGetImg, MsgCallback msgCallback) {
        // Kept in a field so sendMsg inside collect can reach it, and cleared afterwards so later
        // calls do not report to it.
        mCallback = msgCallback;
        FingerResult result = collect(timeout, isEncrypt, encryptId, isGetImg, true);
        mCallback = null;
        return result;
    }

    /**
     * HidIDCComm's enroll and register loop: three features, each followed by a wait for the finger
     * to lift, then the three must match each other.
     */
    private FingerResult collect(long timeout, boolean isEncrypt, int encryptId, boolean isGetImg, boolean isMsg) {
        // Drains stale bytes before the first request.
        clear();
        // -1 selects the unencrypted commands throughout.
        int keyId = isEncrypt ? encryptId : -1;
        long start = System.currentTimeMillis();
        FingerResult result = null;
        FingerResult[] results = new FingerResult[3];
        // Holds the last lift poll. It starts as TCY_NOFP (no finger on the reader), so the first
        // pass captures right away.
        int nRet = FpConst.TCY_NOFP;
        int i = 0;
        // The overall timeout is checked each pass. Each capture gets only 3000 ms, and a capture
        // that times out just loops.
        while (System.currentTimeMillis() - start <= timeout) {
            // A cancel shows up either as the flag, which isCancel leaves set, or as a poll that
            // has already consumed it.
            if (isCancel() || nRet == FpConst.TCY_CNCL) {
                nCancelFlag = 0;
                return new FingerResult(FpConst.TCY_CNCL);
            }

            // 等待手指离开后再采集下一次
            if (nRet != FpConst.TCY_NOFP) {
                // The finger is still down, or the poll failed another way: report -11 and poll
                // again. Only TCY_NOFP ends the wait. Example: after capture 1 the finger stays,
                // so -11 repeats until a poll returns TCY_NOFP, then 1 is sent and the next
                // capture starts.
                if (isMsg) {
                    sendMsg(-11, null);
                }
                isFuncTimeout(nTimeoutDoComm);
                nRet = spCmdDevFea(keyId);
                continue;
            }
            if (isMsg) {
                sendMsg(1, null);
            }
            // Captures with the hint off; the sound is played separately below.
            result = tcGetFeature(3000, keyId, false, isGetImg);
            if (result.getStatus() >= 0) {
                isFuncTimeout(nTimeoutDoComm);
                spCmdHint(3, 100, 1);
                // i counts kept features, and progress code 4 carries the result.
                results[i++] = result;
                if (isMsg) {
                    sendMsg(4, result);
                }
                isFuncTimeout(nTimeoutDoComm);
                // Polls straight after a capture so the next pass knows whether the finger is
                // still down.
                nRet = spCmdDevFea(keyId);
                // The first two captures loop; after the third this poll's result goes unused.
                if (i <= 2) {
                    continue;
                }

                // If any pair scores 60 or less, enrollment fails with TCY_NSAM.
                if (TCFP_FeatureTempletExtract(results[0].getTemplate(), results[1].getTemplate(), results[2].getTemplate(), keyId) < 0) {
                    return new FingerResult(FpConst.TCY_NSAM);
                }
                // 取质量分数最高的特征
                result = results[0].getScore() > results[1].getScore() ? results[0] : results[1];
                // Comparisons are strict: a tie between 0 and 1 picks 1, and 2 wins only with a
                // higher score. Example: scores 55, 70, 70 pick results[1].
                if (results[2].getScore() > result.getScore()) {
                    result = results[2];
                }
                // Resets the status to 0, replacing the frame count set by tcGetFeature.
                result.setStatus(0);
                return result;
            } else if (result.getStatus() == FpConst.TCY_CNCL) {
                return new FingerResult(FpConst.TCY_CNCL);
            } else if (result.getStatus() == FpConst.TCY_NLNK) {
                return new FingerResult(FpConst.TCY_NLNK);
            } else if (result.getStatus() != FpConst.TCY_TMOT) {
                // Any other error ends enrollment; only TCY_TMOT keeps the loop going.
                return new FingerResult(result.getStatus());
            }
        }
        // Reached when the overall timeout runs out.
        return new FingerResult(FpConst.TCY_TMOT);
    }

    /**
     * @Description 合成模板: the three features must match each other above 60 on the device
     */
    private int TCFP_FeatureTempletExtract(byte[] fea1, byte[] fea2, byte[] fea3, int keyId) {
        FingerResult result1;
        FingerResult result2;
        FingerResult result3;
        if (keyId != -1) {
            result1 = tcMatch(fea1, keyId, fea2, keyId);
            result2 = tcMatch(fea1, keyId, fea3, keyId);
            result3 = tcMatch(fea2, keyId, fea3, keyId);
        } else {
            result1 = tcMatch(fea1, fea2);
            result2 = tcMatch(fea1, fea3);
            result3 = tcMatch(fea2, fea3);
        }
        // Every pair must score strictly above 60. Example: 61, 61, 60 gives TCY_FAIL.
        if (result1.getScore() > 60 && result2.getScore() > 60 && result3.getScore() > 60) {
            return 0;
        }
        return FpConst.TCY_FAIL;
    }

    /**
     * @param iAlgorithm 算法标识
     * @param iKeyId     密钥索引
     * @param key        密钥
     * @return 成功（>0） 失败（<0）
     * @Description 设备主密钥下发: key id (1), algorithm (1), key length (2), key
     */
    public int loadMainKey(int iAlgorithm, int iKeyId, byte[] key) {
        // Drained first so a late reply to an earlier command cannot be read as this one's.
        clear();
        return doStatusCommand(FpConst.HID_IDC_MAIN_KEY, keyData(iKeyId, iAlgorithm, key));
    }

    /**
     * @param iMainKeyId 主密钥索引
     * @param iKeyId     密钥索引
     * @param key        密钥 (under the main key)
     * @return 成功（>0） 失败（<0）
     * @Description 设备工作密钥下发: key id (1), main key id (1), key length (2), key
     */
    public int loadWorkKey(int iMainKeyId, int iKeyId, byte[] key) {
        clear();
        return doStatusCommand(FpConst.HID_IDC_WORK_KEY, keyData(iKeyId, iMainKeyId, key));
    }

    /**
     * id1, id2, 2-byte big-endian key length, key. Example: a 16-byte key gives 20 bytes, with
     * length 00 10.
     */
    private byte[] keyData(int id1, int id2, byte[] key) {
        byte[] data = new byte[4 + key.length];
        data[0] = (byte) id1;
        data[1] = (byte) id2;
        System.arraycopy(FpCoder.intTo2ByteBig(key.length), 0, data, 2, 2);
        System.arraycopy(key, 0, data, 4, key.length);
        return data;
    }

    /**
     * @param bEncrypt   是否加密
     * @param iWorkKeyId 工作密钥索引
     * @param timeout    超时时间
     * @return 状态 < 0 为错误代码
     * @Description 注册，采集三次特征并校验一致性
     */
    public FingerResult registerFinger(boolean bEncrypt, int iWorkKeyId, long timeout) {
        // Encrypted when bEncrypt is set, with images and no progress messages.
        return collect(timeout, bEncrypt, iWorkKeyId, true, false);
    }

    /**
     * @Description 单次读取指纹特征 and its image
     */
    public FingerResult readFinger(boolean bEncrypt, int iWorkKeyId, long timeout) {
        clear();
        // The work key id is used only when bEncrypt is set; the timeout is narrowed to int.
        return tcGetFeature((int) timeout, bEncrypt ? iWorkKeyId : -1, true, true);
    }

    /**
     * @Description 读取指纹并且与模板指纹比对 (a 1024-byte template holds two, and names two voices)
     */
    public FingerResult readFingerAndMatch(byte[] template, long timeout) {
        clear();
        // A 1024-byte template is taken as two 512-byte halves. Byte 5 of each half (5 and 517) is
        // passed as a voice index, and only values 11 to 20 produce a sound.
        if (template.length == 1024) {
            tcHint(template[5], template[517]);
        }

        // Plays the hint and takes no image.
        FingerResult result = tcGetFeature((int) timeout, -1, true, false);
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
            // The higher score wins; on a tie score2 is returned.
            return score1.getScore() > score2.getScore() ? score1 : score2;
        }
        // Any other length is matched whole.
        return tcMatch(template, result.getTemplate());
    }

    /**
     * @Description 设置设备波特率
     */
    public FingerResult setBaudrate(int baudrate) {
        // Status 0 on success, else doStatusCommand's code (-15, -2 or -3).
        int nRet = doStatusCommand(FpConst.HID_IDC_BAUDRATE, FpCoder.intTo4ByteBig(baudrate));
        return new FingerResult(nRet < 0 ? nRet : 0);
    }

    /**
     * @Description 在设备中注册指纹模板
     */
    public FingerResult tcDevRegister(int id, byte[] fea) {
        // id (4), feature length (4), feature, all big-endian.
        byte[] data = new byte[8 + fea.length];
        System.arraycopy(FpCoder.intTo4ByteBig(id), 0, data, 0, 4);
        System.arraycopy(FpCoder.intTo4ByteBig(fea.length), 0, data, 4, 4);
        System.arraycopy(fea, 0, data, 8, fea.length);
        int nRet = doStatusCommand(FpConst.HID_IDC_REGISTER_IN_DEV, data);
        return new FingerResult(nRet < 0 ? nRet : 0);
    }

    /**
     * @Description 在设备中搜索指纹, the id found (-1 when none) in FingerResult.id
     */
    public FingerResult tcDevSearch(byte[] fea) {
        byte[] data = new byte[4 + fea.length];
        System.arraycopy(FpCoder.intTo4ByteBig(fea.length), 0, data, 0, 4);
        System.arraycopy(fea, 0, data, 4, fea.length);
        int nRet = doStatusCommand(FpConst.HID_IDC_DEV_SEARCH, data);
        if (nRet < 0) {
            return new FingerResult(nRet);
        }
        // A successful reply must still carry the 4 id bytes.
        if (payloadSize() < 4) {
            return new FingerResult(-2);
        }
        byte[] idB = new byte[4];
        System.arraycopy(bRecvBuf, 8, idB, 0, 4);
        FingerResult result = new FingerResult(0);
        result.setId(FpCoder.fourByteToIntBig(idB));
        return result;
    }

    /**
     * @Description 删除设备中的指纹模板
     */
    public FingerResult tcDevDelete(int id) {
        int nRet = doStatusCommand(FpConst.HID_IDC_USER_DELETE, FpCoder.intTo4ByteBig(id));
        return new FingerResult(nRet < 0 ? nRet : 0);
    }

    /**
     * @Description 获取设备中的指纹编号列表, in FingerResult.idList
     */
    public FingerResult tcDevGetIdList() {
        int nRet = doStatusCommand(FpConst.HID_IDC_GET_FINGER_DATA, null);
        if (nRet < 0) {
            return new FingerResult(nRet);
        }
        byte[] numB = new byte[4];
        System.arraycopy(bRecvBuf, 8, numB, 0, 4);
        int num = FpCoder.fourByteToIntBig(numB);
        // The count must fit the payload. Example: a 12-byte payload allows at most (12 - 4) / 4 =
        // 2 ids; a negative count is rejected.
        if (payloadSize() < 4 || num < 0 || num > (payloadSize() - 4) / 4) {
            return new FingerResult(-2);
        }
        List<Integer> idList = new ArrayList<>();
        for (int i = 0; i < num; i++) {
            // Ids start at offset 12, after the count, and numB is reused for each one.
            System.arraycopy(bRecvBuf, 12 + 4 * i, numB, 0, 4);
            idList.add(FpCoder.fourByteToIntBig(numB));
        }
        FingerResult result = new FingerResult(0);
        result.setIdList(idList);
        return result;
    }

    private void sendMsg(int code, FingerResult result) {
        if (mCallback != null) {
            mCallback.call(code, result);
        }
    }

    private byte[] doCheck(byte[] cmd) {
        short temp = 0;
        for (byte b : cmd) {
            // The short wraps, so the sum is kept mod 65536 and sent high byte first. Example: a
            // sum of 300 gives 01 2C.
            temp += (b & 0xff);
        }
        return new byte[]{(byte) (temp >> 8), (byte) temp};
    }
}
