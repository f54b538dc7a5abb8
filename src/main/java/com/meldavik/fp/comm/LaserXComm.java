/*
 * Drives a fingerprint device over a pair of byte streams using a framed command protocol. Each
 * lxCmd method stages its payload in the shared send buffer and nSendDatLen, then calls doCommand.
 * doCommand drains stale input and builds a frame of head, format, command id, four length bytes,
 * payload and an XOR byte. It sends the frame and, except for capture, reads the reply into
 * bRecvBuf/nRecvDatLen, with the device ack mapped to a TCY code. The tc and get methods wrap
 * these calls into FingerResult objects, arming a function timeout and polling while the device
 * answers TCY_NOFP, until cancel or timeout. All calls share the same buffers, so only one command
 * may run at a time.
 */
package com.meldavik.fp.comm;

import android.util.Base64;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.FpImage;
import com.meldavik.fp.util.FpProtocol;
import com.meldavik.fp.util.Logs;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Every method runs on the calling thread and blocks inside read until data arrives, the comm
 * timeout reports expiry or the stream throws.
 */
public class LaserXComm extends IComm {
	private MsgCallback mCallback;
	private static final String TAG = LaserXComm.class.getSimpleName();
	private boolean bIsOpened  = false;
	/**
	 * Format byte sent in every frame. When it equals LSR_SPT, everything past the first two bytes
	 * goes through EncodeX30 on send. On receive, LSR_SPT or LSB_SPT makes doRecvBin read twice
	 * the bytes and decode them.
	 */
	private int 	nCmdDataFormat  = FpConst.LSR_BIN;
	/**
	 * Head character written at frame offset 0; doRecvCmdHDR itself waits for FpConst.COM_HDR,
	 * which this field starts equal to.
	 */
	private int 	nCmdHeadChar  	= FpConst.COM_HDR;
	private FpProtocol nCmdProtocol = FpProtocol.CXY_LASERX;
	/**
	 * Payload staging for the next command, sized 1024. Every lxCmd method fills it and
	 * nSendDatLen just before doCommand, so calls must not interleave.
	 */
	private byte[] bSendBuf = null;
	private int   nSendDatLen = 0;
	/**
	 * Payload of the last reply read by doRecvCmd, with the checksum stripped. nRecvDatLen is its
	 * valid length and is reset to 0 at the start of each receive.
	 */
	private byte[] bRecvBuf = null ;
	private int   nRecvDatLen = 0;
	/**
	 * Raw ack byte from reply header offset 3; it is set to 1 before each receive and converted by
	 * CnvtErrLaserX.
	 */
	private int   nCmdAckVal = 0;
	
	/**
	 * Values handed to isCommTimeout: general commands use nTimeoutDoComm, and registration uses
	 * nTimeoutDoTemplt.
	 */
	private int   nTimeoutDoFeature = 18000;
	private int   nTimeoutDoComm    = 5000;
	private int   nTimeoutDoTemplt    = 32000;
	private int   nLogLevel = 0x00;
	private String sCurrHexCmdId = "";
	
	/**
	 * Filled only by lxCmdCapture and read by tcGetImg; the values persist from one capture to the
	 * next.
	 */
	private int  mWidth;
	private int  mHeight;
	private byte[] mImgByte;

	private boolean isInitOk = false;
	
    InputStream mInputStream;
    OutputStream mOutputStream;
	
	public LaserXComm(InputStream inputStream,OutputStream outputStream) {
		this.mInputStream = inputStream;
		this.mOutputStream = outputStream;
		
		bSendBuf =  new byte[1024];
		bRecvBuf =  new byte[1024];
	}
	
	public boolean isInitOk(){
		return isInitOk;
	}
	public void setInitOk(boolean isInitOk){
		this.isInitOk = isInitOk;
	}

	public int getRecvDatLen(){
		return nRecvDatLen;
	}
	public byte[] getbRecvBuf(){
		return bRecvBuf ;
	}
	/**
	 * Non-negative results count as success throughout; every failure is a negative TCY code or
	 * -9.
	 */
	private boolean isWell(int nRet){
		if(nRet >= 0) return true;
		
		return false;
	}

	
	/**
	 * Sends LSR_INFO with a single zero byte; getDevInfo parses the reply from bRecvBuf.
	 */
	public int lxCmdDevInfo(){
	    bSendBuf[0] = 0;
	    nSendDatLen = 1;
		return doCommand(FpConst.LSR_INFO);
	}
		
	public int lxCmdBaudChange(int nBaudRate){
		// Values outside 0 to 7 return TCY_PARA without touching the link; a valid index is sent
		// as one byte.
		if((nBaudRate < 0)||(nBaudRate > 7))
			return FpConst.TCY_PARA;
		
	    bSendBuf[0] = (byte) (nBaudRate& 0xFF);
	    nSendDatLen = 1;
		return doCommand(FpConst.LSR_BAUD);
	}
			
	/**
	 * Uses the longer template timeout; the reply payload is the template, left in bRecvBuf for
	 * tcRegisterInDev.
	 */
	public int lxCmdRegistInDev(int nAttach4Test){
	    bSendBuf[0] = (byte) (nAttach4Test& 0xFF);
	    nSendDatLen = 1;
		return doCommand(FpConst.LSR_REGI, nTimeoutDoTemplt);
	}

	/**
	 * Sends LSR_VERI with payload 2. On success the first two reply bytes are skipped and the rest
	 * is copied to bFeatOut, which must hold nRecvDatLen - 2 bytes. For a 500-byte payload it
	 * copies and returns 498. A success with two or fewer payload bytes returns the converted ack
	 * of 0 instead of a length.
	 */
	public int lxCmdVerifyInDev(byte[] bFeatOut){
		int nRet = -1;
		
	    bSendBuf[0] = (byte) (2& 0xFF);
	    nSendDatLen = 1;
		nRet = doCommand(FpConst.LSR_VERI);
		
		if((nRet == 0)&&(nRecvDatLen > 2)){
				
			if(bFeatOut != null) 
				System.arraycopy(bRecvBuf, 2, bFeatOut, 0, nRecvDatLen - 2);
			
			nRet = nRecvDatLen - 2;
		}

		return nRet;
	}
			
	/**
	 * Two-byte payload 0, 1 under LSR_MNUT; the reply lands in bRecvBuf.
	 */
	public int lxCmdExtractFromCurrImg(){
		bSendBuf[0] = 0;
	    bSendBuf[1] = 1;
	    nSendDatLen = 2;
		return doCommand(FpConst.LSR_MNUT);
	}
			
	/**
	 * doCmdLaserX returns right after sending LSR_CAPT, so this method reads the reply itself.
	 * doCommand has already passed 0 to isCommTimeout, so this method passes 30000 again before
	 * receiving. The receive repeats doRecvCmd but accepts a far larger payload. Instead of
	 * filling bRecvBuf, it parses an image header into mWidth, mHeight and mImgByte.
	 */
	public int lxCmdCapture(int nRdImg){
		bSendBuf[0] = 0;
	    bSendBuf[1] = 1;
	    bSendBuf[2] = 12;
	    bSendBuf[3] = 0;
	    nSendDatLen = 4;
		int nRet = doCommand(FpConst.LSR_CAPT);
		byte[] bRecvHead = new byte[32];
		int nDataLen = 0;
		isCommTimeout(30000);
		// A send failure returns here, after the comm timeout has already been re-armed.
		if(nRet < 0) return nRet;
		Logs.i(TAG, "doRecvCmd...");
		
		nCmdAckVal = 1;
	    nRecvDatLen = 0;
	    
	    if(!isOpened()) return FpConst.TCY_NLNK;
					
	    nRet = doRecvCmdHDR();
	    if(nRet < 0) {
	    	Logs.i(TAG, "doRecvCmd  Fail. nRet =" + nRet);
	    	return nRet;
	    }
	    // doRecvCmdHDR consumed the head byte, so it is written back to make the frame assembled
	    // below match the bytes on the wire.
	    bRecvHead[0] = (byte) (nCmdHeadChar &0xFF);
	    nRet = doRecvBin(bRecvHead, 1, 1, FpConst.LSR_BIN );
	    if(nRet < 0) {
	    	Logs.e(TAG, "doRecvCmd FMT Fail. nRet =" + nRet);
	    	return nRet;
	    }
	    Logs.i(TAG, "doRecvCmd FMT OK. nRet =" + bRecvHead[1]);

	    // Six bytes follow: command id at 2, ack at 3 and a four-byte length at 4 to 7.
	    nRet = doRecvBin(bRecvHead, 2, 6 ,nCmdDataFormat);
	    if(nRet < 0) {
	    	Logs.i(TAG, "doRecvCmd CMD/ACK/LEN Fail. nRet =" + nRet);
	    	return nRet;
	    }
	    Logs.i(TAG, "doRecvCmd. nRet =" + nRet);
	    HexOut(TAG, bRecvHead, 0, 8);
	    
	    // big-endian payload length from header bytes 4..7
	    nDataLen = (((bRecvHead[4] << 24) & 0xFF000000)  |  
	    		   ((bRecvHead[5] << 16) & 0x00FF0000)  |
	    		   ((bRecvHead[6] << 8)  & 0x0000FF00)  |
	    		   ((bRecvHead[7] << 0)  & 0x000000FF) );
	    
	    nCmdAckVal = bRecvHead[3] & 0xFF;
	    
	    Logs.i(TAG, "doRecvCmd parse nDataLen =" + nDataLen);
	    
	    // the image header and the largest image device info can describe (half width, height in a byte)
	    if(nDataLen < 0 || nDataLen > 28 + 510 * 510) {
	    	Logs.i(TAG, "doRecvCmd bad nDataLen =" + nDataLen);
	    	return FpConst.TCY_ERRO;
	    }

	    // The limit above works out to 28 + 260100 = 260128 bytes; one extra byte is read for the
	    // trailing checksum.
	    byte[] bDataChk = new byte[nDataLen + 1];
	    nRet = doRecvBin(bDataChk, 0, nDataLen + 1 ,nCmdDataFormat);
	    if(nRet < 0) {
	    	Logs.i(TAG, "doRecvCmd Data/CHK Fail. nRet =" + nRet);
	    	return nRet;
	    }
	    Logs.i(TAG, "doRecvCmd Data/CHK OK. =" + nRet);


	    int nTotalLen = 8+ nDataLen + 1;
	    	    
	    Logs.i(TAG, "doRecvCmd sum nTotalLen =" + nTotalLen);
	    byte[] bRecvALL = new byte[nTotalLen];
	    System.arraycopy(bRecvHead, 0, bRecvALL, 0, 8);
	    Logs.i(TAG, "bRecvHead.length:"+bRecvHead.length+" bRecvALL.length:"+bRecvALL.length);
	    System.arraycopy(bDataChk, 0, bRecvALL, 8, nDataLen + 1);
	    // The XOR starts at offset 1 with a count of 7 + nDataLen, leaving out the head character
	    // and the trailing checksum byte. Only its low byte is compared.
	    int nChk = FpCoder.XorChk(bRecvALL, 1, 7 + nDataLen);
        Logs.i(TAG, "chk & 0x0000fff:"+nChk+" "+(byte) (nChk & 0xFF));
        Logs.i(TAG, "bRecvALL[nTotalLen - 1]:"+bRecvALL[nTotalLen - 1]);
	    if(bRecvALL[nTotalLen - 1] != (byte) (nChk & 0xFF)){
	    	return FpConst.TCY_ERRO ;
	    }
	    Logs.i(TAG, "doRecvCmd sum CHK OK");
	    
	    if(nDataLen > 0){
			// A non-empty payload must hold at least the 28-byte header, and the declared pixel
			// count must fit after it. For example, a 256 by 288 image needs size 73728 and an
			// nDataLen of at least 73756.
			if(nDataLen < 28) return FpConst.TCY_ERRO;
			HexOut(TAG, bDataChk, 0, 28);
			// image header: width at 6, height at 8, size at 20, raw pixels from 28
	    	byte[] bW = new byte[2];
			byte[] bH = new byte[2];
			byte[] bSize = new byte[4];
			
			System.arraycopy(bDataChk,6,bW,0,bW.length);
			System.arraycopy(bDataChk,8,bH,0,bH.length);
			System.arraycopy(bDataChk,20,bSize,0,bSize.length);
			
			mWidth = FpCoder.twoByteToInt(bW);
			mHeight = FpCoder.twoByteToInt(bH);
			int size = FpCoder.fourByteToInt(bSize);
			Logs.i(TAG, "wdith:"+mWidth+" height:"+mHeight+" size:"+size);
			if(size < 0 || size > nDataLen - 28) return FpConst.TCY_ERRO;
			mImgByte = new byte[size];
			System.arraycopy(bDataChk, 28, mImgByte, 0, size);
	    }
		// A zero-length reply leaves the previous image fields in place; the result then comes
		// only from the ack.
		nRet = CnvtErrLaserX(nCmdAckVal);
		Logs.i(TAG, "doRecvCmd Ack=" + nCmdAckVal + ", Cvt to nRet=" + nRet);
		return nRet;
	}
			
	/**
	 * nSecAndOffSet packs the section above bit 16 and the offset in the low 16 bits. For 0x31234
	 * the payload is 0, section 3, offset bytes 0x12 and 0x34, then the four bytes Int2Byte gives
	 * for nRdLen, eight bytes in all.
	 */
	public int lxCmdReadFlash(int nSecAndOffSet, int nRdLen){
	    int nSection = nSecAndOffSet/0x10000;
	    int nOffSet  = nSecAndOffSet%0x10000;
	    bSendBuf[0] = 0;
	    bSendBuf[1] = (byte) (nSection&0xFF);
	    bSendBuf[2] = (byte) (nOffSet >>8&0xFF);
	    bSendBuf[3] = (byte) (nOffSet&0xFF);
	    byte[] rdLens=FpCoder.Int2Byte(nRdLen);
	    Logs.i(TAG, "rdLens="+rdLens.length);
	    HexOut("rdLens=", rdLens, 0, rdLens.length);
	    System.arraycopy(rdLens, 0, bSendBuf, 4, 4);
	    HexOut("bSendBuf=", bSendBuf, 0, 8);
	    nSendDatLen = 8;
		return doCommand(FpConst.LSR_FLSR);
	}
	
	/**
	 * The payload is the read/write flag, the type and two zero bytes. Only a write (1) of type 8
	 * appends nParamVal as a fifth byte, as tcGetFeature and tcGetImg do with 10.
	 */
	public int lxCmdDito (int nRdWrt, int nDitoType, int nParamVal){
	    bSendBuf[0] = (byte) (nRdWrt&0xFF);
	    bSendBuf[1] = (byte) (nDitoType&0xFF);
	    bSendBuf[2] = 0;
	    bSendBuf[3] = 0;
	    nSendDatLen = 4;
	    if((nRdWrt == 1) &&(nDitoType == 8) ){
		    bSendBuf[4] = (byte) (nParamVal&0xFF);
		    nSendDatLen ++;	    	
	    }
			
		return doCommand(FpConst.LSR_DITO);
	}

	/**
	 * Empty payload; on success the first 8 reply bytes go to bDevInfo, which must hold at least
	 * 8.
	 */
	public int lxCmdDevLink(byte[] bDevInfo){
	    nSendDatLen = 0;
		int nRet = doCommand(FpConst.LSR_LINK);
		
		if(nRet == 0){
			HexOut("DevLink:", bRecvBuf, 0, 8);
	        System.arraycopy(bRecvBuf, 0, bDevInfo, 0, 8);
	        
		}
		return nRet;
	}
	
	/**
	 * Two-byte payload of id and value under LSR_CTRL.
	 */
	public int lxCmdSubDev (int nParamId, int nVal){
	    bSendBuf[0] = (byte) (nParamId&0xFF);
	    bSendBuf[1] = (byte) (nVal&0xFF);
	    nSendDatLen = 2;
		return doCommand(FpConst.LSR_CTRL);
	}
	
	/**
	 * The payload is the id, a fixed 1, then the value, under LSR_SCFG.
	 */
	public int lxCmdConfig (int nParamId, int nVal){
	    bSendBuf[0] = (byte) (nParamId&0xFF);
	    bSendBuf[1] = (byte) 1;
	    bSendBuf[2] = (byte) (nVal&0xFF);
	    nSendDatLen = 3;
		return doCommand(FpConst.LSR_SCFG);
	}
	/**
	 * Returns the write count, or TCY_NLNK when the streams are missing or the flush fails.
	 */
	private int doSendCmd(byte[] bCmdBytes, int nCmdSendLen){
		HexOut("doSendCmd", bCmdBytes, 0, nCmdSendLen);
				
		int nRet = 0;
		if(!isOpened()) return FpConst.TCY_NLNK;
		
		nRet = write(bCmdBytes, 0, nCmdSendLen);
		if(nRet >= 0 && flush() < 0) nRet = FpConst.TCY_NLNK;
		return nRet;
	}
	/**
	 * Reads one byte at a time into slot 0 and drops everything until COM_HDR, so bytes before a
	 * frame are skipped. It returns 0 once the head is seen, or the negative code read gave, with
	 * a zero count turned into TCY_ERRO. Only the comm timeout inside read ends the wait.
	 */
	private int doRecvCmdHDR(){
		int nRet = 0;
		byte[] bRecvHead = new byte[32];
		int nRdLen = 0;
		boolean bStart = false;

		
		if(!isOpened()) return FpConst.TCY_NLNK;
				    
			bRecvHead[0] = 0; 
			bRecvHead[1] = 0; 
			// skip incoming bytes until the frame head character arrives
			while(true){
				nRet = read(bRecvHead, nRdLen, 1);
				if(nRet <= 0){
					Logs.i(TAG, "doRecvCmdHDR.mComm.read nRet=" + nRet);
					if(nRet == 0){
						nRet= FpConst.TCY_ERRO ;
						Logs.i(TAG, "doRecvCmdHDR.mComm.read Cvt2 nRet=" + nRet);
					}
					break;
				}
				if(bRecvHead[0] ==(byte)(FpConst.COM_HDR & 0xFF)) {
					nRet = 0;
					break;
				}
				Logs.i(TAG, "doRecvCmdHDR.drop data.");
			}
		
		return nRet;
	}
	/**
	 * Reads exactly nBinLen bytes into bCmdRecvBin at nStartPos. For LSR_SPT or LSB_SPT it reads
	 * twice as many and keeps them only when DecodeX30 yields exactly nBinLen bytes. A short read
	 * returns TCY_ERRO, and a read failure returns its own code. On success it returns the raw
	 * byte count, so 12 for 6 decoded bytes.
	 */
	private int doRecvBin(byte[] bCmdRecvBin, int nStartPos, int nBinLen, int nCmdFmt){
	    int nRet = 0;
	    int nRdLen = 0;
	    int nWantLen = nBinLen;
	    
	    byte[] bRecvtmp = null;

		if(!isOpened()) return FpConst.TCY_NLNK;
		
	    if((nCmdFmt == FpConst.LSR_SPT)||(nCmdFmt ==FpConst.LSB_SPT))
	        nWantLen = nBinLen * 2;

	    bRecvtmp = new byte[nWantLen];
	        nRet = read(bRecvtmp, 0, nWantLen);
	        Logs.i(TAG, "读取图片数据完成："+nRet);
	        if(nRet <= 0){
				Logs.i(TAG, "doRecvBin.mComm.read nRet=" + nRet);
				return nRet;
	        }
	        nRdLen = nRet;
	        
	        if(nRdLen > 0){
	        	if(nRdLen < nWantLen){
					Logs.i(TAG, "doRecvBin Response Fail. nRdLen =" + nRdLen);
					return FpConst.TCY_ERRO ;
	        	}
	        	if((nCmdFmt == FpConst.LSR_SPT)||(nCmdFmt ==FpConst.LSB_SPT)){
	        		byte[] bTmpBin = FpCoder.DecodeX30(bRecvtmp, 0, nWantLen);
	        		if(bTmpBin.length != nBinLen){
	        			if(bTmpBin.length > 0){
	        				nRet = FpConst.TCY_ERRO;
	        				return nRet;
	        			}
	        		}	
	        		else{
		        		System.arraycopy(bTmpBin, 0, bCmdRecvBin, nStartPos, bTmpBin.length);
						Logs.i(TAG, "doRecvBin Response Fail. nRdLen =" + nRdLen);	        				
	        		}
	        	}
	        	else {
	        		System.arraycopy(bRecvtmp, 0, bCmdRecvBin, nStartPos, nRdLen);
	        		nRet = nRdLen;
	        	}
	        	
	        }
	    	
	    return nRet;
	}
	/**
	 * Receives one reply frame in order: head search, format byte, then command, ack and length,
	 * then payload and checksum. Only after the checksum matches does the payload go to bRecvBuf
	 * and nRecvDatLen. The ack then becomes the return code, so a device refusal comes back
	 * negative even with a valid frame.
	 */
	private int doRecvCmd(){
		Logs.i(TAG, "doRecvCmd...");
		int nRet = 0;
		byte[] bRecvHead = new byte[32];
		int nDataLen = 0;
		nCmdAckVal = 1;
	    nRecvDatLen = 0;
	    
	    if(!isOpened()) return FpConst.TCY_NLNK;
					
	    nRet = doRecvCmdHDR();
	    if(nRet < 0) {
	    	Logs.i(TAG, "doRecvCmd  Fail. nRet =" + nRet);
	    	return nRet;
	    }
	    bRecvHead[0] = (byte) (nCmdHeadChar &0xFF);
	    nRet = doRecvBin(bRecvHead, 1, 1, FpConst.LSR_BIN );
	    if(nRet < 0) {
	    	Logs.e(TAG, "doRecvCmd FMT Fail. nRet =" + nRet);
	    	return nRet;
	    }
	    Logs.i(TAG, "doRecvCmd FMT OK. nRet =" + bRecvHead[1]);

	    nRet = doRecvBin(bRecvHead, 2, 6 ,nCmdDataFormat);
	    if(nRet < 0) {
	    	Logs.i(TAG, "doRecvCmd CMD/ACK/LEN Fail. nRet =" + nRet);
	    	return nRet;
	    }
	    Logs.i(TAG, "doRecvCmd. nRet =" + nRet);
	    HexOut(TAG, bRecvHead, 0, 8);
	    
	    // big-endian payload length from header bytes 4..7
	    nDataLen = (((bRecvHead[4] << 24) & 0xFF000000)  |  
	    		   ((bRecvHead[5] << 16) & 0x00FF0000)  |
	    		   ((bRecvHead[6] << 8)  & 0x0000FF00)  |
	    		   ((bRecvHead[7] << 0)  & 0x000000FF) );
	    
	    nCmdAckVal = bRecvHead[3] & 0xFF;
	    
	    Logs.i(TAG, "doRecvCmd parse nDataLen =" + nDataLen);
	    
	    // Header bytes 00 00 01 2C give 300, which passes; 00 00 04 01 give 1025, which exceeds
	    // the 1024-byte buffer and is rejected.
	    if(nDataLen < 0 || nDataLen > bRecvBuf.length) {
	    	Logs.i(TAG, "doRecvCmd bad nDataLen =" + nDataLen);
	    	return FpConst.TCY_ERRO;
	    }

	    byte[] bDataChk = new byte[nDataLen + 1];
	    nRet = doRecvBin(bDataChk, 0, nDataLen + 1 ,nCmdDataFormat);
	    if(nRet < 0) {
	    	Logs.i(TAG, "doRecvCmd Data/CHK Fail. nRet =" + nRet);
	    	return nRet;
	    }
	    Logs.i(TAG, "doRecvCmd Data/CHK OK. =" + nRet);


	    // Rebuilds the whole frame, 8 header bytes plus payload plus checksum, so the XOR can run
	    // over it in one piece.
	    int nTotalLen = 8+ nDataLen + 1;
	    	    
	    Logs.i(TAG, "doRecvCmd sum nTotalLen =" + nTotalLen);
	    byte[] bRecvALL = new byte[nTotalLen];
	    System.arraycopy(bRecvHead, 0, bRecvALL, 0, 8);
	    Logs.i(TAG, "bRecvHead.length:"+bRecvHead.length+" bRecvALL.length:"+bRecvALL.length);
	    System.arraycopy(bDataChk, 0, bRecvALL, 8, nDataLen + 1);
	    int nChk = FpCoder.XorChk(bRecvALL, 1, 7 + nDataLen);
        Logs.i(TAG, "chk & 0x0000fff:"+nChk+" "+(byte) (nChk & 0xFF));
        Logs.i(TAG, "bRecvALL[nTotalLen - 1]:"+bRecvALL[nTotalLen - 1]);
	    if(bRecvALL[nTotalLen - 1] != (byte) (nChk & 0xFF)){
			HexOut("doRecvCmd CHK Fail. BufDebug:",bRecvALL,0, nTotalLen);
	    	return FpConst.TCY_ERRO ;
	    }
	    Logs.i(TAG, "doRecvCmd sum CHK OK");
	    
	    if(nDataLen > 0){
	    	System.arraycopy(bDataChk, 0, bRecvBuf, 0, nDataLen);
	    	nRecvDatLen = nDataLen;
	    }
		nRet = CnvtErrLaserX(nCmdAckVal);
		Logs.i(TAG, "doRecvCmd Ack=" + nCmdAckVal + ", Cvt to nRet=" + nRet);

		return nRet;
	}
	
	
	/**
	 * The frame is 7 header bytes (head, format, id and four length bytes from Int2Byte), then the
	 * payload, then an XOR byte. A one-byte payload makes a 9-byte frame whose XOR starts at
	 * offset 1 with a count of 7, covering format through payload.
	 */
	private int doCmdLaserX(int nCmdId){

		int nRet = 0;
		
		int nSendLen = 7 + nSendDatLen + 1;
		byte[] bSend = new byte[nSendLen];
		
		bSend[0] = (byte) (nCmdHeadChar&0xFF);
		bSend[1] = (byte) (nCmdDataFormat&0xFF);		
		bSend[2] = (byte) (nCmdId&0xFF);
		
		byte[] bLen=FpCoder.Int2Byte(nSendDatLen);
		
		System.arraycopy(bLen, 0, bSend, 3, 4);
		
		if(nSendDatLen > 0) System.arraycopy(bSendBuf, 0, bSend, 7, nSendDatLen);
		
		int nChk = FpCoder.XorChk(bSend, 1, nSendDatLen + 6);
		
		bSend[nSendLen - 1] = (byte) (nChk&0xFF);
		
		// For LSR_SPT only head and format stay raw; everything from the command id through the
		// checksum is replaced by the EncodeX30 output.
		if(FpConst.LSR_SPT == nCmdDataFormat){
			nSendLen = 1 + (6 + nSendDatLen + 1)*2;
			
			byte[] bSendX30 = new byte[nSendLen];
			byte[] bCvtX30 = FpCoder.EncodeX30(bSend, 2, nSendDatLen + 6);
			System.arraycopy(bSend, 0, bSendX30, 0, 2);
			System.arraycopy(bCvtX30, 0, bSendX30, 2, bCvtX30.length);
			Logs.i(TAG, "CvtX30.length="+bCvtX30.length);
			bSend = bSendX30; 
			HexOut(TAG, bSend, 0, nSendLen);
			
		}
		HexOut(TAG, bSend, 0, nSendLen);
		nRet = doSendCmd(bSend, bSend.length);
		
		
		// capture reply is read by lxCmdCapture itself
		if(nCmdId == FpConst.LSR_CAPT) return nRet;
		Logs.i(TAG, "doSendCmd nRet="+nRet);
		// The reply is read only when the send succeeded; otherwise the send error is returned as
		// is.
		if(isWell(nRet)){
			nRet = doRecvCmd();
			Logs.i(TAG, "doRecvCmd nRet="+nRet);
		}
		
		Logs.i(TAG, "doCmdLaserX nRet="+nRet);
		return nRet;
	}		
	
	public int doCommand(int nCmdId){
		return doCommand(nCmdId, nTimeoutDoComm);
	}
	/**
	 * Passes nTimeout to isCommTimeout, then calls readClear so old bytes are not taken as the
	 * reply. It dispatches on the protocol and passes 0 to isCommTimeout afterwards, whatever the
	 * outcome. Only CXY_LASERX is handled; any other protocol returns TCY_NSUP without sending.
	 */
	public int doCommand(int nCmdId, int nTimeout){
		int nRet = 0;

		sCurrHexCmdId = "0x" + FpCoder.byte2String( (byte) (nCmdId&0xFF)  );
		Logs.i(TAG, "doCommand Start ");

		isCommTimeout(nTimeout);
		readClear();
		switch(nCmdProtocol){
		case CXY_LASERX:
			nRet =  doCmdLaserX(nCmdId);
			break;
		default:
			nRet = FpConst.TCY_NSUP ;
			break;
		}
		isCommTimeout(0);
		Logs.i(TAG, "doCommand End nRet = "+nRet);
		return nRet;
	}
	
	
	/**
	 * Maps the listed device acks to matching TCY codes. Any other positive ack is negated so it
	 * still reads as failure to isWell, while zero and negative values pass through unchanged.
	 */
	private int CnvtErrLaserX(int nDevAck){
	    int nRet;
	    
	    switch(nDevAck){
	    case FpConst.LSE_FAIL: nRet = FpConst.TCY_FAIL; 		break;
	    case FpConst.LSE_ERRO: nRet = FpConst.TCY_ERRO; 		break;
	    case FpConst.LSE_TMOT: nRet = FpConst.TCY_TMOT; 		break;
	    case FpConst.LSE_NODV: nRet = FpConst.TCY_NODV; 		break;
	    case FpConst.LSE_FLSH: nRet = FpConst.TCY_FLSH; 		break;
	    case FpConst.LSE_NOFP: nRet = FpConst.TCY_NOFP; 		break;
	    case FpConst.LSE_NOSM: nRet = FpConst.TCY_NSAM;	     	break;
	    case FpConst.LSE_NOMT: nRet = FpConst.TCY_NMAT;	     	break;
	    case FpConst.LSE_EPLB: nRet = FpConst.TCY_EMPT;	     	break;
	    case FpConst.LSE_TOLV: nRet = FpConst.TCY_TOLV;	     	break;
	    case FpConst.LSE_NMEM: nRet = FpConst.TCY_NMEM;	     	break;
	    case FpConst.LSE_NSUP: nRet = FpConst.TCY_NSUP;	     	break;
	    case FpConst.LSE_LESS: nRet = FpConst.TCY_LESS;	     	break;
	    case FpConst.LSE_CNCL: nRet = FpConst.TCY_CNCL;	     	break;
	    
	    case FpConst.LSE_BUSY: nRet = FpConst.TCY_BUSY;	     	break;
	    default:  if(nDevAck > 0)nRet = -nDevAck; else nRet = nDevAck;     break;
	    }
	    return nRet;
	}
	
	private int openDevice(int nDevPort, int nDevBaudRate, int nCommProtocol){
		return  0;
	}
	
	private void closeDevice(){
	}
	private void HexOut(String tag,byte[] bOut,int nOffSet,int nLen){
		
		Logs.HexOut(tag,bOut,nOffSet,nLen);
		
	}
    
    /**
     * Reads and discards whatever available() reports at this moment; returns 0, or -9 if the
     * stream throws.
     */
    private int readClear( ){
        int nRet = FpConst.TCY_NLNK;    
        int nValen = 0; 
        try {
			nValen = mInputStream.available();
		} catch (IOException e1) {
			e1.printStackTrace();
			return -9;
		}
        if(nValen > 0){
        	try {
                byte[] bRdBuf = new byte[nValen];
    			nRet = mInputStream.read(bRdBuf, 0, nValen);
    			Logs.e("read Clear. nValen="+nValen);
    		} catch (IOException e) {
    			e.printStackTrace();
    			return -9;
    		}
        }
        return 0;
    }
    

	@Override
	public int read(byte[] bReadOutBuf, int nStartPos, int nWantReadLen) {
        int nRet = FpConst.TCY_NLNK;    
        int nRdLen = 0;
        int nValen = nWantReadLen; 
        int nLeftLen = nWantReadLen - nRdLen; 
		byte[] bRdBuf = new byte[nWantReadLen];
		
		
        while(nRdLen < nWantReadLen){
        	
			if(isCommTimeout()) { nRet = FpConst.TCY_TMOT;  break; }
    		try {
    			nValen = mInputStream.available();
			} catch (IOException e1) {
				e1.printStackTrace();
				return -9;
			}
    		
    		if(nValen==0) 
    			try {
    				Thread.sleep(10);
    				continue;
				} catch (InterruptedException e) {
					e.printStackTrace();
					return -9;
				}
    		
            
            nLeftLen = nWantReadLen - nRdLen; 
            if(nValen < nLeftLen) nLeftLen = nValen;

			try {
				nRet = mInputStream.read(bRdBuf,  nRdLen, nLeftLen);
				nRdLen += nRet;
			} catch (IOException e) {
				e.printStackTrace();
				return -9;
			}
        }

        if(nRdLen > 0) {
        	System.arraycopy(bRdBuf,  0,  bReadOutBuf,  nStartPos,  nRdLen);
            if(nRdLen == nWantReadLen) nRet = nRdLen;
            else if(nRet >= 0) nRet = FpConst.TCY_NLNK;
        }
        else if(nRet >= 0) nRet = FpConst.TCY_NLNK;
        
		return nRet;
	}
	
	@Override
	public int write(byte[] data){
		try {
			mOutputStream.write(data);

			
		} catch (IOException e) {
			e.printStackTrace();
			return FpConst.TCY_NLNK;
		}
		return 0;
	}
	
	/**
	 * Returns nWantWriteLen once the stream accepts the bytes; doSendCmd treats any non-negative
	 * value as a successful send.
	 */
	public int write(byte[] pbWriteBuf, int nStartPos, int nWantWriteLen) {
		int nRet = 0;
		if (!isOpened()) {
			return FpConst.TCY_NLNK;
		}
		try {
			mOutputStream.write(pbWriteBuf,nStartPos,nWantWriteLen);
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

	/**
	 * Sends sub-device control 0 with value 0x0A and always returns null, whatever the device
	 * answers.
	 */
	public FingerResult tcHint() {
		this.lxCmdSubDev(0, 0x0A);

		return null;
	}

	/**
	 * The version comes from reply bytes 0 and 1 as signed values. Width and height are bytes 2
	 * and 3 doubled, so 0x80 and 0x90 give W=256 H=288. A reply shorter than four bytes leaves
	 * zeros from the fresh buffer in the missing fields. On failure no result string is set.
	 */
	public FingerResult getDevInfo() {

		isFuncTimeout(nTimeoutDoComm);
		FingerResult result = new FingerResult(0);
		int nRet = 0;

		byte[] bRet = new byte[1024];
		String sRet = "";
		nRet = lxCmdDevInfo();
		if (nRet >= 0) {
			System.arraycopy(this.getbRecvBuf(), 0, bRet, 0, this.getRecvDatLen());

			int nM = bRet[0];
			int nJ = bRet[1];
			Logs.i(TAG, "DevInfo:M=" + nM + ", J=" + nJ);


			sRet = "V=" + nM + "." + nJ;

			sRet += " W=" + (bRet[2] & 0xFF) * 2 + " H=" + (bRet[3] & 0xFF) * 2;


			result.setResult(sRet);
			Logs.i(TAG, "DevInfo:" + sRet);
			HexOut(TAG, bRet, 0, this.getRecvDatLen());
		}

		else {
			Logs.i(TAG, "lxCmdDevInfo=" + nRet);
			sRet = nRet + "";
		}
		isFuncTimeout(0);
		result.setStatus(nRet);

		return result;
	}

	/**
	 * Reads type 0 through lxCmdDito and turns the whole reply payload into a String using the
	 * platform default charset.
	 */
	public FingerResult getDevSn() {
		isFuncTimeout(nTimeoutDoComm);
		FingerResult result = new FingerResult(0);

		String sRet = "";
		int nRet = lxCmdDito(0, 0, 0);
		Logs.i(TAG, "getDevSn"+nRet);
		if(nRet >= 0 ){
		    byte[] bSn = new byte[this.getRecvDatLen()];
		    System.arraycopy(this.getbRecvBuf(), 0, bSn, 0, this.getRecvDatLen());
			sRet = new String(bSn);
			Logs.i(TAG, "sn length:"+bSn.length);
			result.setResult(sRet);
		}
		isFuncTimeout(0);
		result.setStatus(nRet);
		return result;
	}

	/**
	 * Out-of-range rates come back as TCY_PARA in the status without any traffic.
	 */
	public FingerResult tcBaudChange(int nBaudRate) {
		Logs.i(TAG, "tcBaudChange...");
		isFuncTimeout(nTimeoutDoComm);
		FingerResult result = new FingerResult(0);
		int nRet = lxCmdBaudChange(nBaudRate);
		Logs.i(TAG, "tcBaudChange"+nRet);
		isFuncTimeout(0);
		result.setStatus(nRet);
		return result;
	}

	/**
	 * Builds and sends an LSR_CAPT frame inline with payload 5, 0, 0, 0, bypassing doCommand so
	 * the reply goes through doRecvCmd rather than the capture path. The reply is therefore
	 * limited to bRecvBuf's size and lands there. It returns the converted ack or a transport
	 * error.
	 */
	public int tcIsPressed() {
		int nRet = 0;
		isFuncTimeout(500);
			
			bSendBuf[0] = 5; bSendBuf[1] = 0; bSendBuf[2] = 0; bSendBuf[3] = 0;
			nSendDatLen = 4;
			
			int nCmdId = FpConst.LSR_CAPT;
			
			
			sCurrHexCmdId = "0x" + FpCoder.byte2String( (byte) (nCmdId&0xFF)  );
			Logs.i(TAG, "doCommand Start ");

			isCommTimeout(nTimeoutDoComm);
			readClear();
			
			
			int nSendLen = 7 + nSendDatLen + 1;
			byte[] bSend = new byte[nSendLen];
			
			bSend[0] = (byte) (nCmdHeadChar&0xFF);
			bSend[1] = (byte) (nCmdDataFormat&0xFF);		
			bSend[2] = (byte) (nCmdId&0xFF);
			
			byte[] bLen=FpCoder.Int2Byte(nSendDatLen);
			
			System.arraycopy(bLen, 0, bSend, 3, 4);
			
			if(nSendDatLen > 0) System.arraycopy(bSendBuf, 0, bSend, 7, nSendDatLen);
			
			int nChk = FpCoder.XorChk(bSend, 1, nSendDatLen + 6);
			
			bSend[nSendLen - 1] = (byte) (nChk&0xFF);
			
			if(FpConst.LSR_SPT == nCmdDataFormat){
				nSendLen = 1 + (6 + nSendDatLen + 1)*2;
				
				byte[] bSendX30 = new byte[nSendLen];
				byte[] bCvtX30 = FpCoder.EncodeX30(bSend, 2, nSendDatLen + 6);
				System.arraycopy(bSend, 0, bSendX30, 0, 2);
				System.arraycopy(bCvtX30, 0, bSendX30, 2, bCvtX30.length);
				Logs.i(TAG, "CvtX30.length="+bCvtX30.length);
				bSend = bSendX30; 
				HexOut(TAG, bSend, 0, nSendLen);
				
			}
			HexOut(TAG, bSend, 0, nSendLen);
			nRet = doSendCmd(bSend, bSend.length);
			
			
	        
			Logs.i(TAG, "doSendCmd nRet="+nRet);
			if(isWell(nRet)){
				nRet = doRecvCmd();
				Logs.i(TAG, "doRecvCmd nRet="+nRet);
			}
			Logs.i(TAG, "doCmdLaserX nRet="+nRet);
			
			
			isCommTimeout(0);
			
			Logs.i(TAG, "doCommand End nRet = "+nRet);
			
			
		return nRet;
	}

	/**
	 * Repeats lxCmdRegistInDev until it succeeds, cancel is requested or the function timeout
	 * expires, retrying only on TCY_NOFP; any other error returns at once. The template is the
	 * whole reply payload. It is stored as unwrapped Base64 or as raw bytes, and not stored at all
	 * for FEATURE_TYPE_ISO.
	 */
	public FingerResult tcRegisterInDev(int nTimeout) {
		isFuncTimeout(nTimeout);
		FingerResult result = new FingerResult();
		int nRet = -1;
		byte[] bFeat;
		Logs.i(TAG, "tcRegisterInDev Enter.");
		while(true){
			if(this.isFuncTimeout()){
				nRet = FpConst.TCY_TMOT;
				break;
			}
			
		// The flag is cleared when consumed, so the next operation starts uncancelled.
		if(nCancelFlag == 1){
			nCancelFlag = 0;
			nRet = FpConst.TCY_CNCL ;
			break;
		}			
			
		  nRet = lxCmdRegistInDev(0);
		  Logs.i(TAG, "lxCmdRegistInDev Over. nRet="+nRet);
		  if(nRet >= 0){
			  Logs.i(TAG, "tcRegisterInDev Len:"+nRet);
			  
			  bFeat = new byte[this.getRecvDatLen()];
			  System.arraycopy(this.getbRecvBuf(), 0, bFeat, 0, this.getRecvDatLen());
			    if (FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_BASE64)
			    	result.setTemplate(Base64.encode(bFeat,Base64.NO_WRAP));
			    else if (FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_BIN) 
			    	result.setTemplate(bFeat);
			    else if (FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_ISO) 
			    	;
			    else {
				    	result.setTemplate(bFeat);
			    }
			    
			    
		      break;
		  }
		  
		  if(nRet == FpConst.TCY_NOFP ) continue;
		  
		  Logs.i(TAG, "tcRegisterInDev:"+nRet);
		  this.isFuncTimeout(nTimeout);
		  result.setStatus(nRet);
          return result;
		}
		result.setStatus(nRet);

		this.isFuncTimeout(0);
		
		return result;
	}

	/**
	 * First sets the device parameter via lxCmdDito(1, 0x08, 10); if that fails nothing else is
	 * sent. It then polls lxCmdVerifyInDev the same way registration polls, copies the returned
	 * length out of the 2048-byte buffer and encodes it by feature type. On success, timeout or
	 * cancel it ends with lxCmdSubDev(0, 10), the same call tcHint makes.
	 */
	public FingerResult tcGetFeature(int nTimeout) {
		    Logs.i(TAG, "tcGetFeature Enter.");
		  isFuncTimeout(nTimeout);
		  boolean isTimeout = false;
		  FingerResult result = new FingerResult(0);
		  int nRet = 0;
	      byte[] bFeat = new byte[2048];
	      
		  
		  nRet = lxCmdDito(1, 0x08, 10);
		  Logs.i(TAG, "lxCmdDito nRet:"+nRet);
		  if(nRet < 0) {
			  result.setStatus(nRet);
			  
			  return result;
			  
		  }
		  while(true) {
			  if(this.isFuncTimeout()) {
				  nRet = FpConst.TCY_TMOT; break;
			  }
			  if(nCancelFlag == 1) { 
				  nCancelFlag = 0; 
				  nRet = FpConst.TCY_CNCL ; break;
			  }
			  nRet= this.lxCmdVerifyInDev(bFeat);
			  Logs.i(TAG, "lxCmdVerifyInDev Over. nRet="+nRet);
			  if(nRet >= 0){
				  Logs.i(TAG, "tcGetFeature Len:"+nRet);
				  
				  byte[] feature = new byte[nRet];
				  System.arraycopy(bFeat, 0, feature, 0, nRet);
				  Logs.i(TAG, "特征类型："+FpConfig.getFeatureType());
				    if (FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_BASE64)
				    	result.setTemplate(Base64.encode(feature,Base64.NO_WRAP));
				    else if (FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_BIN) 
				    	result.setTemplate(feature);
				    else if (FpConfig.getFeatureType() == FpConfig.FEATURE_TYPE_ISO) 
				    	;
				    else {
					    	result.setTemplate(feature);
				    }
				    
				    
				  break;
			  }
			  if(nRet == FpConst.TCY_NOFP ) continue;
			  this.isFuncTimeout(nTimeout);
			  result.setStatus(nRet);

	          return result;}
		  
		  if(isTimeout) {
			  result.setStatus(FpConst.TCY_TMOT);

			  return result;
		  }  
		  result.setStatus(nRet);
		  
		Logs.i(TAG, "背光蜂鸣");
		lxCmdSubDev(0, 10);
		this.isFuncTimeout(0);
		this.isCommTimeout(0);
		
		return result;
	}

	/**
	 * Same flow as tcGetFeature with lxCmdCapture in the loop. On success FpImage turns the raw
	 * pixels in mImgByte into a BMP buffer using the captured width and height.
	 */
	public FingerResult tcGetImg(int nTimeout) {
	  isFuncTimeout(nTimeout);
	  FingerResult result = new FingerResult();
	  int nRet = 0;
	  
	  Logs.i(TAG, "tcGetImg Enter.");
	  nRet = lxCmdDito(1, 0x08, 10);
	  Logs.i(TAG, "lxCmdDito nRet:"+nRet);
	  if(nRet < 0) {
		  result.setStatus(nRet);
		  
		  
		  return result;
	  }
	  while(true){
		  if(this.isFuncTimeout()){ nRet = FpConst.TCY_TMOT;  break;}
		  if(nCancelFlag == 1){ 
			  nCancelFlag = 0;
			  nRet = FpConst.TCY_CNCL;  
			  break;}  
				
		  nRet = this.lxCmdCapture(0);
		  Logs.i(TAG, "tcGetImg Over. nRet="+nRet);
		  if(nRet >= 0){
			  
			  Logs.i(TAG, "image size:"+mImgByte.length);
              FpImage fpImage = new FpImage();
              fpImage.saveRawAsBmpBuf(mImgByte,mWidth,mHeight,0);
			  result.setImgBytes(fpImage.getBmpImgBuf());
			    
		      break;
		  }
		  
		  if(nRet == FpConst.TCY_NOFP ) continue;
		  this.isFuncTimeout(nTimeout);
		  result.setStatus(nRet);

          return result;
	  }
	  
		result.setStatus(nRet);

		Logs.i(TAG, "背光蜂鸣");
		lxCmdSubDev(0, 10);
		this.isFuncTimeout(0);

		return result;
	}

	/**
	 * Only raises the flag; the polling loops check it between commands, so a command already
	 * waiting on the device runs until its own timeout.
	 */
	public void setCancel() {
		nCancelFlag = 1;
	}

	/**
	 * True only when both streams were supplied; no traffic is involved.
	 */
	public boolean isOpened() {
		if (mInputStream != null && mOutputStream != null) {
			return true;
		}
		return false;
	}

	/**
	 * Sends LSR_LINK and reports whether the device answered with a non-negative result; the 8
	 * device info bytes are discarded.
	 */
	public boolean isConnected() {
		  if (mInputStream != null && mOutputStream != null) {
  			  this.isFuncTimeout(this.nTimeoutDoComm);
  			  byte[] bRet = new byte[1024];
  			  int nRet = lxCmdDevLink(bRet );
  			  if(nRet >= 0) return true;
  			  else return false;

		  }
		  return false;
	}


	@Override
	public boolean isCancel() {
		return nCancelFlag == 1;
	}
}
