/*
 * Talks to a device over a caller-supplied input/output stream pair, framing commands and parsing
 * replies. Command calls fill the shared send payload fields and then go through doCommand,
 * doCommandBT, doSendCmd and doRecvCmd. That path leaves the reply payload in bRecvBuf and
 * nRecvDatLen, keeps the raw ack in nCmdAckVal, and maps the ack to a result code. Image capture
 * takes a separate path: getImgBlock requests fixed 4096-byte slices of a 192 by 192 raw image,
 * and getFingerpintImg assembles them into a Bitmap. All buffers are instance fields reused across
 * calls, so one instance must not run two exchanges at once.
 */
package com.meldavik.fp.comm;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.FpProtocol;
import com.meldavik.fp.util.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothComm extends IComm {
	private static final String TAG = BluetoothComm.class.getSimpleName();

	/**
	 * Bytes of image data per block request; the image loop divides IMG_SIZE by it, so 36864 /
	 * 4096 gives 9 blocks with no remainder.
	 */
	private int BYTE_EACH_TIME = 4096;
	private static final int IMG_SIZE = 192 * 192;
	/**
	 * Per-read scratch of 2048 bytes, so one 4108-byte block reply always takes at least three
	 * reads.
	 */
	private byte[] BUFFER_OUTPUT = new byte[BYTE_EACH_TIME / 2];
	private byte[] IMAGE_DATA = new byte[IMG_SIZE];
	/**
	 * Holds one full block reply: 11 bytes precede the 4096 pixel bytes and one byte follows them.
	 */
	private byte[] IMAGE_DATA_WITH_HEAD = new byte[BYTE_EACH_TIME + 12];
	private FpImage mFpImage = new FpImage();

	private boolean bIsOpened = false;

	private static void Log(String sMsg) {
		Logs.i(TAG, sMsg);
	}

	private static void HexOut(String tag, byte[] bOut, int nOffSet, int nLen) {
		Logs.HexOut(tag, bOut, nOffSet, nLen);
	}

	/**
	 * Returns true unconditionally, so every isOpened guard below passes and link failures surface
	 * only from the stream calls.
	 */
	public boolean isOpened() {
		return true;
	}

	/**
	 * Only stored and returned through setBusy and isBusy; nothing in this class checks it before
	 * an exchange.
	 */
	private boolean isBusy = false;

	@Override
	public boolean isBusy() {
		return isBusy;
	}

	@Override
	public void setBusy(boolean isBusy) {
		this.isBusy = isBusy;
	}

	@Override
	public boolean isCancel() {
		return false;
	}

	/**
	 * Format byte placed at offset 1 of each sent frame; doCommandBT resets it to 'b' before every
	 * command, and doRecvCmd passes it to doRecvBin to choose plain or doubled-length reading.
	 */
	private int nCmdDataFormat = 'b';
	private int nCmdHeadChar = '~';
	private FpProtocol nCmdProtocol = FpProtocol.BXY_LASERNEW;
	
	/**
	 * Outgoing payload and its length, set by the lxbCmd methods before doCommand; nSendDatLen
	 * must not exceed bSendBuf.length.
	 */
	private byte[] bSendBuf = null;
	private int nSendDatLen = 0;
	/**
	 * Payload of the last reply; the array only grows and is reused, so only its first nRecvDatLen
	 * bytes belong to the latest reply.
	 */
	private byte[] bRecvBuf = null;
	private int nRecvDatLen = 0;
	/**
	 * Raw ack byte of the last reply; doRecvCmd sets it to 1 before reading, so a failed read
	 * leaves 1 rather than a stale ack.
	 */
	private int nCmdAckVal = 0;

	public boolean isConnected() {
		byte[] buffer = { (byte) 0x7e, 0x62, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
				(byte) 0x62 };
		byte[] result = new byte[12];
		Logs.i(TAG, " Connect_detect ");

		// Overwrites the last byte with the XorChk value over the bytes between the head byte and
		// that last byte.
		buffer[buffer.length - 1] = (byte) (FpCoder.XorChk(buffer, 1, buffer.length - 2) & 0xff);

		if (write(buffer) < 0) {
			return false;
		}

	    // Only the success of the read matters; the reply bytes are not inspected, and a short
	    // read still counts as connected.
	    if (read(result, 0, result.length) < 0) {
			return false;
		}
		
		return true;
	}

	public BluetoothComm(InputStream in, OutputStream out) {
		mInputStream = in;
		mOutputStream = out;
	}

	InputStream mInputStream;
	OutputStream mOutputStream;

	/**
	 * Fetches the 9 blocks in order, block i landing at i * 4096 in IMAGE_DATA (block 3 at 12288),
	 * then has FpImage wrap the raw bytes and decodes that buffer into a Bitmap. Returns null as
	 * soon as any block fails, with IMAGE_DATA partly overwritten.
	 */
	public Bitmap getFingerpintImg() {
		Logs.i(TAG, "getFingerpintImg...");

		for (int i = 0; i < IMG_SIZE / BYTE_EACH_TIME; i++) {

			if (!getImgBlock(i)) {
				Logs.e(TAG, "getImgBlock fail...");
				return null;
			}

			// Skips the 11 lead bytes of the reply and leaves out its final byte.
			System.arraycopy(IMAGE_DATA_WITH_HEAD, 11, IMAGE_DATA, i * BYTE_EACH_TIME, BYTE_EACH_TIME);
		}

		mFpImage.saveRawAsBmpBuf(IMAGE_DATA, 192, 192, 0);

		return BitmapFactory.decodeByteArray(mFpImage.getBmpImgBuf(), 0, (int) mFpImage.getOpBmpImgLen());
	}

	/**
	 * Requests one block by byte offset and reads until exactly 4108 bytes sit in
	 * IMAGE_DATA_WITH_HEAD; returns false on a write or read failure.
	 */
	private boolean getImgBlock(int pos) {
		int realReadByte = 0;
		int block_position = 0;
		byte[] buffer = { 126, 98, 34, 00, 00, 00, 8, 0, 0, 0, 0, 0, 0, 16, 0, 73 };
		// Writes the block's byte offset, pos * 4096, into bytes 7 to 10; for pos 2 that is 8192.
		System.arraycopy(FpCoder.Int2Byte(pos * BYTE_EACH_TIME), 0, buffer, 7, 4);
		// XOR of bytes 1 through 14 stored in the last byte; it has to be computed after the
		// offset is written.
		buffer[15] = (byte) (buffer[1] ^ buffer[2] ^ buffer[3] ^ buffer[4] ^ buffer[5] ^ buffer[6] ^ buffer[7]
				^ buffer[8] ^ buffer[9] ^ buffer[10] ^ buffer[11] ^ buffer[12] ^ buffer[13] ^ buffer[14]);


		if (write(buffer) != 0) {
			Logs.e(TAG, "write fail...");
			return false;
		}

		do {
			// Caps each read at the bytes still missing so the reply never overruns the 4108-byte
			// buffer; after 4096 bytes the cap is 12.
			realReadByte = read(BUFFER_OUTPUT, 0,
					Math.min(BUFFER_OUTPUT.length, BYTE_EACH_TIME + 12 - block_position));

			// Any negative result ends the request, and the bytes gathered so far never reach
			// IMAGE_DATA.
			if (realReadByte < 0) {

				Logs.e(TAG, "read failed...");
				return false;
			}

			System.arraycopy(BUFFER_OUTPUT, 0, IMAGE_DATA_WITH_HEAD, block_position, realReadByte);
			block_position += realReadByte;

		} while (block_position != BYTE_EACH_TIME + 12);

		return true;
	}



	public int lxbCmdDevInfo() {
		Log("lxbCmdDevInfo");
		nSendDatLen = 0;
		int nRet = doCommand(FpConst.LSB_INFO);
		Log("lxbCmdDevInfo\tOK");
		return nRet;
	}

	/**
	 * Sends a one-byte payload holding the low byte of nParamId; bSendBuf is created once at size
	 * 1.
	 */
	public int lxbCmdSubDev(int nParamId, int nVal) {
		if (bSendBuf == null) {
			bSendBuf = new byte[1];
		}
		bSendBuf[0] = (byte) (nParamId & 0xff);

		nSendDatLen = 1;
		return doCommand(FpConst.LSB_CTRL);
	}

	public int lxbCmdDevSn() {
		nSendDatLen = 0;
		return doCommand(FpConst.LSB_RDSN);
	}

	/**
	 * Writes the frame and flushes; returns the byte count written, or TCY_NLNK when the flush
	 * fails.
	 */
	private int doSendCmd(byte[] bCmdBytes, int nCmdSendLen) {
		int nRet = 0;
		HexOut("\ndoSendCmd", bCmdBytes, 0, nCmdSendLen);
		if (!isOpened()) {
			return FpConst.TCY_NLNK;
		}
		nRet = write(bCmdBytes, 0, nCmdSendLen);
		if (nRet >= 0 && flush() < 0) {
			nRet = FpConst.TCY_NLNK;
		}
		return nRet;
	}

	/**
	 * Reads one byte at a time into slot 0, dropping bytes until COM_HDR appears, which resyncs
	 * after stray input. Returns 0 on a match, read's own negative result on failure, and TCY_ERRO
	 * when read returns 0.
	 */
	private int doRecvCmdHDR() {
		int nRet = 0;
		byte[] bRecvHead = new byte[32];
		int nRdLen = 0;
		boolean bStart = false;
		if (!isOpened()) {
			return FpConst.TCY_NLNK;
		}
		bRecvHead[0] = 0;
		bRecvHead[1] = 0;

		while (true) {
			nRet = read(bRecvHead, nRdLen, 1);
			if (nRet > 0) {
				if (bRecvHead[0] == FpConst.COM_HDR) {
					nRet = 0;
					break;
				}
				Log("doRecvCmdHDR.drop data.");
			} else {
				Log("doRecvCmdHDR.mComm.read nRet=" + nRet);
				if (nRet == 0) {
					nRet = FpConst.TCY_ERRO;
					Log("doRecvCmdHDR.mComm.read Cvt2 nRet=" + nRet);
				}
				break;
			}
		}
		return nRet;
	}

	/**
	 * Reads nBinLen bytes into bCmdRecvBin at nStartPos, looping over short reads. For 'S' or 's'
	 * it reads twice as many bytes and DecodeX30 must yield exactly nBinLen bytes (6 wanted means
	 * 12 read); other formats copy bytes unchanged and return the count. Stopping short of the
	 * full length gives TCY_ERRO.
	 */
	private int doRecvBin(byte[] bCmdRecvBin, int nStartPos, int nBinLen, int nCmdFmt) {
		int nRet = 0;
		int nRdLen = 0;
		int nWantLen = nBinLen;
		byte[] bRecvtmp = null;
		if (!isOpened()) {
			return FpConst.TCY_NLNK;
		}
		if (nCmdFmt == 'S' || 's' == nCmdFmt)
			nWantLen = nBinLen * 2;
		bRecvtmp = new byte[nWantLen];
		while (nRdLen < nWantLen) {
			int nLeftLen = nWantLen - nRdLen;
			nRet = read(bRecvtmp, nRdLen, nLeftLen);
			if (nRet < 0) {
				Log("doRecvBin.mComm.read nRet=" + nRet);
				break;
			}
			nRdLen += nRet;
		}
		if (nRdLen > 0) {
			HexOut("doRecvBin Debug:", bRecvtmp, 0, nRdLen);
		}
		if (nRdLen < nWantLen) {
			Log("doRecvBin Response Fail. nRdLen =" + nRdLen);
			return FpConst.TCY_ERRO;
		} else {
			if (nCmdFmt == 'S' || 's' == nCmdFmt) {
				byte[] bTmpBin = FpCoder.DecodeX30(bRecvtmp, 0, nWantLen);
				if (bTmpBin.length == nBinLen) {
					System.arraycopy(bTmpBin, 0, bCmdRecvBin, nStartPos, bTmpBin.length);
				} else {
					if (bTmpBin.length > 0) {
						HexOut("doRecvBin Debug: genX302Bin", bTmpBin, 0, bTmpBin.length);
					}
					return FpConst.TCY_ERRO;
				}
				Log("doRecvBin Response Fail. nRdLen =" + nRdLen);
			} else {
				System.arraycopy(bRecvtmp, 0, bCmdRecvBin, nStartPos, nRdLen);
				nRet = nRdLen;
			}
		}
		return nRet;
	}

	private int doRecvCmd() {
		Logs.i(TAG, "doRecvCmd...");
		int nRet = 0;
		byte[] bRecvHead = new byte[32];
		int nDataLen = 0;
		nCmdAckVal = 1;
		nRecvDatLen = 0;
		if (!isOpened()) {
			return FpConst.TCY_NLNK;
		}

		// After the head byte the reply is read in three steps: the format byte, then six bytes of
		// command, ack and length, then payload plus check byte.
		nRet = doRecvCmdHDR();
		if (nRet < 0) {
			Log("doRecvCmd  Fail. nRet =" + nRet);
			return nRet;
		}

		// doRecvCmdHDR consumed the head byte into its own scratch array, so it is restored here
		// and the rebuilt frame starts with it.
		bRecvHead[0] = FpConst.COM_HDR;
		nRet = doRecvBin(bRecvHead, 1, 1, 'B');
		if (nRet < 0) {
			Log("doRecvCmd FMT Fail. nRet =" + nRet);
			return nRet;
		} else {
			Log("doRecvCmd FMT OK. nRet =" + bRecvHead[1]);
		}

		nRet = doRecvBin(bRecvHead, 2, 6, nCmdDataFormat);
		if (nRet < 0) {
			Log("doRecvCmd CMD/ACK/LEN Fail. nRet =" + nRet);
			return nRet;
		} else {
			Log("doRecvCmd. nRet =" + nRet);
			HexOut("doRecvCmd bRecvHead:", bRecvHead, 0, 8);
		}

		// Big-endian length from bytes 4 to 7: 00 00 01 00 gives 256. A top byte of 0x80 or more
		// yields a negative value, which the check below rejects.
		nDataLen = (((bRecvHead[4] << 24)) & 0xff000000) | (bRecvHead[5] << 16 & 0xff0000) | (bRecvHead[6] << 8 & 0xff00)
				| (bRecvHead[7]) & 0xff;
		nCmdAckVal = bRecvHead[3] & 0xff;
		Log("doRecvCmd parse nDataLen =" + nDataLen);
		// The upper bound keeps nDataLen + 9 within int range for the frame buffer.
		if (nDataLen < 0 || nDataLen > Integer.MAX_VALUE - 9) {
			Log("doRecvCmd invalid nDataLen =" + nDataLen);
			return FpConst.TCY_ERRO;
		}

		byte[] bDataChk = new byte[nDataLen + 1];
		nRet = doRecvBin(bDataChk, 0, nDataLen + 1, nCmdDataFormat);
		if (nRet < 0) {
			Log("doRecvCmd Data/CHK Fail. nRet =" + nRet);
			return nRet;
		} else {
			Log("doRecvCmd Data/CHK OK. =" + nRet);
		}


		// Frame is 8 header bytes, the payload, then one check byte; a 256-byte payload gives 265.
		int nTotalLen = 8 + nDataLen + 1;
		Log("doRecvCmd sum nTotalLen =" + nTotalLen);
		byte[] bRecvALL = new byte[nTotalLen];
		System.arraycopy(bRecvHead, 0, bRecvALL, 0, 8);
		Log("bRecvHead.length:" + bRecvHead.length + " bRecvALL.length:" + bRecvALL.length);
		System.arraycopy(bDataChk, 0, bRecvALL, 8, nDataLen + 1);
		HexOut("ALL:", bRecvALL, 0, nTotalLen);

		// The check starts at the format byte and ends at the last payload byte, leaving out the
		// head and check bytes; only its low byte is compared.
		int nChk = FpCoder.XorChk(bRecvALL, 1, 7 + nDataLen);
		Logs.e(TAG, "chk & 0x0000fff:" + nChk + " " + (byte) (nChk & 0xff));
		Logs.e(TAG, "bRecvALL[nTotalLen - 1]:" + bRecvALL[nTotalLen - 1]);

		if (bRecvALL[nTotalLen - 1] == (byte) (nChk & 0xff)) {
			Log("doRecvCmd sum CHK OK");
		} else {
			HexOut("doRecvCmd CHK Fail. BufDebug:", bRecvALL, 0, nTotalLen);
			return FpConst.TCY_ERRO;
		}

		// An empty payload leaves bRecvBuf untouched and nRecvDatLen at 0.
		if (nDataLen > 0) {
			if (bRecvBuf == null || bRecvBuf.length < nDataLen) {
				bRecvBuf = new byte[nDataLen];
			}
			System.arraycopy(bDataChk, 0, bRecvBuf, 0, nDataLen);
			nRecvDatLen = nDataLen;
		}

		Log("doRecvCmd Over.");
		// A reply with a valid check still returns the device's ack, converted to a result code.
		nRet = CnvtErrLaserX(nCmdAckVal);
		Log("doRecvCmd Ack=" + nCmdAckVal + ", Cvt to nRet=" + nRet);
		return nRet;
	}

	private int doCommandBT(int nCmdId) {
		int nRet = 0;
		// Frame is head, format, command, 4 length bytes, payload and check byte: 8 bytes with no
		// payload, 9 for lxbCmdSubDev.
		int nSendLen = 7 + nSendDatLen + 1;
		byte[] bSend = new byte[nSendLen];

		nCmdDataFormat = 'b';
		byte[] bLen = null;

		bSend[0] = (byte) (nCmdHeadChar & 0xff);
		bSend[1] = (byte) (nCmdDataFormat & 0xff);
		bSend[2] = (byte) (nCmdId & 0xff);
		bLen = FpCoder.Int2Byte(nSendDatLen);
		System.arraycopy(bLen, 0, bSend, 3, 4);
		if (nSendDatLen > 0) {
			System.arraycopy(bSendBuf, 0, bSend, 7, nSendDatLen);
		}
		// XorChk starts after the head byte and spans the 6 + nSendDatLen bytes before the check
		// byte, matching how doRecvCmd checks the reply.
		int nChk = FpCoder.XorChk(bSend, 1, nSendDatLen + 6);
		bSend[nSendLen - 1] = (byte) (nChk & 0xff);
		HexOut("\ndoCommandBT BIN=", bSend, 0, nSendLen);
		nRet = doSendCmd(bSend, bSend.length);
		if (nRet >= 0) {
			nRet = doRecvCmd();
		}
		Log("doCommandBT nRet=" + nRet);
		return nRet;
	}

	public int doCommand(int nCmdId) {
		int nRet = 0;
		Log("doCommand Start");
		// Only BXY_LASERNEW is handled, and nCmdProtocol is never reassigned after its
		// initializer; any other protocol yields TCY_NSUP.
		switch (nCmdProtocol) {
		case BXY_LASERNEW:
			nRet = doCommandBT(nCmdId);
			break;
		default:
			nRet = FpConst.TCY_NSUP;
			break;
		}

		Log("\ndoCommand End nRet=" + nRet);
		return nRet;
	}

	/**
	 * Maps each device ack code to its TCY result code. An unlisted positive ack is negated, so 90
	 * becomes -90 when no case matches 90, and callers testing for a negative result see a
	 * failure; zero and negative acks pass through unchanged.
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
			if (nDevAck > 0) {
				nDevAck = -nDevAck;
			}
			return nDevAck;
		}
	}

	/**
	 * Returns the stream's byte count, -1 at end of stream, or TCY_NLNK if the stream throws.
	 */
	@Override
	public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
		int nRet = FpConst.TCY_NLNK;
		try {
			nRet = mInputStream.read(pbReadOutBuf, nStartPos, nWantReadLen);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return nRet;
	}

	/**
	 * Returns 0 on success and TCY_NLNK on an IOException, never a byte count, unlike the ranged
	 * overload.
	 */
	@Override
	public int write(byte[] data) {
		try {
			mOutputStream.write(data);
		} catch (IOException e) {
			e.printStackTrace();
			return FpConst.TCY_NLNK;
		}
		return 0;
	}

	/**
	 * Returns nWantWriteLen on success, since OutputStream.write either writes the whole range or
	 * throws.
	 */
	public int write(byte[] pbWriteBuf, int nStartPos, int nWantWriteLen) {
		if (!isOpened()) {
			return FpConst.TCY_NLNK;
		}

		int nRet = 0;
		try {
			mOutputStream.write(pbWriteBuf, nStartPos, nWantWriteLen);
			nRet = nWantWriteLen;
		} catch (IOException e) {
			e.printStackTrace();
			nRet = FpConst.TCY_NLNK;
		}
		return nRet;
	}

	public int flush() {
		if (!isOpened()) {
			return FpConst.TCY_NLNK;
		}
		try {
			mOutputStream.flush();
		} catch (IOException e) {
			e.printStackTrace();
			return FpConst.TCY_NLNK;
		}
		return 0;
	}
}
