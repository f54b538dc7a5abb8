/*
 * Drives a USB fingerprint reader over bulk transfers. Each command writes a fixed header and an
 * 8-byte payload, then a receive header that states a byte count; the reply lands in the shared
 * bRecvBuf, and a 16-byte trailer follows. The spCmd methods set nRecvDatLen before calling
 * doCommand and recvCmd, and the public methods then parse bRecvBuf, so two calls must not overlap
 * on one instance. Capture polls spCmdDevImg until a frame passes the quality check. Feature
 * extraction and enrollment build on that capture through TCFP, and enrollment reports progress
 * through a MsgCallback.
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
import com.techshino.fingerprint.FPConfig;

/**
 * 
 * 通过USB批量传输与指纹仪通信
 * 
 */
public class SimpleIDCComm extends IComm {
	private final static String TAG=SimpleIDCComm.class.getSimpleName();
	/**
	 * 指纹仪命令默认接收的长度
	 */
	private final static int RECV_SIZE=64;
	/**
	 * USB文件系统最大长度
	 */
	private static final int MAX_USBFS_BUFFER_SIZE = 16384;
	/**
	 * Receive header. Bytes 8 to 11 are overwritten with the requested reply length before each
	 * write, so its contents change between calls.
	 */
	byte[] rHead={'U','S','B','C',0x10,(byte)0x3C,(byte)0x3B,0x09,(byte)0x28,0x00,0x00,0x00,(byte)0x80,0x00,0x0A,(byte)0xFF,(byte)0xFF,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00};
			
	private UsbDeviceConnection mConn;
	private UsbEndpoint mInEndpoint;
	private UsbEndpoint mOutEndpoint;
	/**
	 * Set by spCmdDevFpHDR. Width, height and DPI start at 256, 360 and 500, are replaced by that
	 * header, and are then used for quality scoring, BMP conversion and feature extraction.
	 */
	private int mImgSize;
	private int mWidth = 256;
	private int mHeight = 360;
	private int mDPI = 500;
	private byte[] bSendBuf = null;
	private int nSendDatLen = 0;
	private final static int BUF_LENTH=1024;
	private byte[] bRecvBuf = null;
	private int nRecvDatLen = 0; // 接收到的指纹仪返回数据的长度
	
	/**
	 * Raw image buffer, allocated on the first capture as 256 * 360 = 92160 bytes and reused after
	 * that. Each capture overwrites it, and tcGetImg and tcGetFeature read it after devGetImg
	 * returns.
	 */
	private byte[] bImg;

	// 默认图像头
	private byte[] bImgHead = { 'S', 'Y', 'T', 'C', (byte) 0x02, (byte) 0x00,
			(byte) 0x00, (byte) 0x01,
			(byte) (360 % 256), (byte) (360 / 256),
			(byte) (500 % 256), (byte) (500 / 256),
			(byte) (500 % 256), (byte) (500 / 256), 0x8, 0, 0, 0, 0, 0, 0,
			(byte) (360 % 256), (byte) (360 / 256), 0x0, 0x0, 0x0, 0x0, 0x0 };
			
	private int nTimeoutDoFeature = 18000; // 默认18s

	private int nTimeoutDoComm = 5000; // 默认5s

	private int nTimeoutDoTemplt = 32000;
	private int mWriteTimeout = 4000;

	/**
	 * tcGetImg and tcEnroll return -19 until setInitOk(true) has been called.
	 */
	private boolean isInitOk=false;
	private MsgCallback mCallback;


	/**
	 * Keeps the connection and endpoints, allocates 1024-byte send and receive buffers, and passes
	 * serial and licence strings to FPConfig.
	 */
	public SimpleIDCComm(UsbDeviceConnection conn, UsbEndpoint in,
			UsbEndpoint out) {
		mConn = conn;
		mInEndpoint=in;
		mOutEndpoint=out;
		bSendBuf = new byte[BUF_LENTH];
		bRecvBuf = new byte[BUF_LENTH];
		com.techshino.fingerprint.FPConfig.setSn("YOUR_SN");
        com.techshino.fingerprint.FPConfig.setLic("YOUR_LICENSE_KEY");
	}
	
	public int getRecvDatLen(){
		return this.nRecvDatLen;
	}
	
	public byte[] getbRecvBuf(){
		return this.bRecvBuf;
	}
	
	public boolean isInitOk(){
		return isInitOk;
	}
	
	public void setInitOk(boolean isInitOk){
		this.isInitOk = isInitOk;
	}

	@Override
	public int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen) {
		return read(pbReadOutBuf, nStartPos, nWantReadLen, nTimeoutDoComm);
	}

	/**
	 * bulkTransfer on the IN endpoint returns the number of bytes received, or a negative value on
	 * failure or timeout.
	 */
	private int read(byte[] pbReadOutBuf, int nStartPos, int nWantReadLen,
			int timeout) {
		return mConn.bulkTransfer(mInEndpoint, pbReadOutBuf, nWantReadLen,
				timeout);
	}

	@Override
	public int write(byte[] data) {
		// Sends the whole array on the OUT endpoint with the fixed 4000 ms write timeout.
		return mConn.bulkTransfer(mOutEndpoint, data, data.length,
				mWriteTimeout);
	}

	@Override
	public boolean isCancel() {
		return this.nCancelFlag == 1;
	}

	/**
	 * devGetImg and tcEnroll read this flag and reset it to 0 when they act on it, so one
	 * setCancel cancels one wait.
	 */
	public void setCancel() {
		this.nCancelFlag = 1;
	}
	private int doCommand(int cmd){
		return doCommand(cmd,null);
	}

/**
 * Sends one command and returns the length of the acknowledgement read. A negative write result is
 * returned unchanged, and the caller decides whether to follow up with recvCmd.
 */
private int doCommand(int cmd, byte[] data) {
    byte[] wHead = {'U', 'S', 'B', 'C', 0x10, (byte) 0xEC, (byte) 0x99, 0x09, 0x08, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0A, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    // The command code goes in the last of the 8 payload bytes. Any extra data is appended, and
    // the combined length is then written into header bytes 8 to 11.
    byte[] sendData = {0x00,0x3F,0x00,0x00,0x00,0x02,0x02,(byte)cmd};
    if(data!=null){
    	byte[] sendTempData = new byte[sendData.length+data.length];
    	System.arraycopy(sendData,0,sendTempData,0,sendData.length);
    	System.arraycopy(data,0,sendTempData,sendData.length,data.length);
    	sendData = sendTempData;
    	byte[] sendDataSizeB =  FpCoder.intTo4Byte(sendData.length);
    	System.arraycopy(sendDataSizeB,0,wHead,8,sendDataSizeB.length);
    }
    // Drains stale input with a 200 ms read, so a leftover reply from an earlier exchange is not
    // taken as this command's answer.
    readClear();
    int nRet = write(wHead);
    if(nRet<0){
        return nRet;
    }
    nRet = write(sendData);
    if(nRet<0){
        return nRet;
    }
    // Reads the 13-byte acknowledgement into bRecvBuf.
    nRet = read(bRecvBuf, 0, 13);
    Logs.i(TAG,"nRet:"+nRet);
    return nRet;
}


/**
 * Asks for nRecvDatLen bytes by patching rHead, reads that many into bRecvBuf, then reads a
 * 16-byte trailer. Returns the trailer read length, or TCY_NLNK if the data read failed.
 */
public int recvCmd(){
            byte[] recvLenBytes = FpCoder.intTo4Byte(nRecvDatLen);
            System.arraycopy(recvLenBytes,0,rHead,8,recvLenBytes.length);
        int nRet = write(rHead);
        if(nRet<0){
            return nRet;
        };
        nRet = read(bRecvBuf, 0, nRecvDatLen);
        Logs.i(TAG,"read1 ret:"+nRet);
        // nRecvDatLen now holds the bytes actually received. Each spCmd method therefore sets it
        // again before its next command.
        nRecvDatLen=nRet;
        if(nRet<0){
            return FpConst.TCY_NLNK;
        }
        byte[] bBuf = new byte[16];
        nRet = read(bBuf, 0, 16);
        return nRet;
    }
    /**
     * 初始化指纹仪(01)
     * @return
     */
    private int spCmdInit() {
    	// Reply sizes requested: 8 here, 264 for device info, 38 for the serial number, and 64 for
    	// the header and presence queries.
    	nRecvDatLen = 8;
    	 int nRet = doCommand(FpConst.HID_IDC_INIT);
    	 if(nRet<0){
    		 return FpConst.TCY_NLNK;
    	 }
    	 nRet = recvCmd();
    	 return nRet;
    }
    
    /**
     * 查询设备名(03)
     * @return
     */
    private int spCmdDevInfo() {
    	nRecvDatLen = 264;
		int nRet = doCommand(FpConst.HID_IDC_INFO);
		if(nRet<0){
			return FpConst.TCY_NLNK;
   	 	}
        nRet = recvCmd();
	    return nRet;
    }
    
    /**
     * 发送提示命令(03)
     * @return
     */
    private int spCmdHint(int val) {
    	// Reads only the acknowledgement. No recvCmd follows.
    	return doCommand(0x03);
    }
    
    /**
     * 获取设备序列号(04)
     * @return
     */
    private int spCmdDevSn() {
		nRecvDatLen = 38;
		int nRet = doCommand(FpConst.HID_IDC_ID);
		if(nRet<0){
			return FpConst.TCY_NLNK;
		}
        nRet = recvCmd();
		return nRet;
    }
    
    /*
     *  读取图像头, 解析宽、高、DPI与图像大小
     */
    private int spCmdDevFpHDR() {
    	// Queries command 0x00 and stores the image geometry reported by the device.
    	nRecvDatLen = RECV_SIZE;
    	int nRet = doCommand(0x00);
		nRet = recvCmd();
   	 	if(nRet<0){
   	 		return FpConst.TCY_NLNK;
   	 	}
   	 	bImgHead = new byte[28];
        byte[] sizeBytes = new byte[4];
        byte[] widthBytes = new byte[2];
        byte[] heightBytes = new byte[2];
        byte[] dpiBytes = new byte[2];
        
        // The fields sit 18 bytes into the reply: the 28-byte image head starts at 20, width at
        // 26, height at 28, DPI at 30 and the 4-byte size at 40.
        System.arraycopy(bRecvBuf, 18 + 2, bImgHead, 0, 28);
        System.arraycopy(bRecvBuf, 18 + 8, widthBytes, 0, 2);
        System.arraycopy(bRecvBuf, 18 + 10, heightBytes, 0, 2);
        System.arraycopy(bRecvBuf, 18 + 12, dpiBytes, 0, 2);
        System.arraycopy(bRecvBuf, 18 + 22, sizeBytes, 0, 4);
        
        mImgSize = FpCoder.fourByteToInt(sizeBytes);
        mWidth = FpCoder.twoByteToInt(widthBytes);
        mHeight = FpCoder.twoByteToInt(heightBytes);
        mDPI = FpCoder.twoByteToInt(dpiBytes);
        Logs.i(TAG, "size:" + mImgSize+" DPI:"+mDPI+" width:"+mWidth+" height:"+mHeight);
        // A size outside 0 to 100000, or a negative dimension, gives -2. The parsed values have
        // already been stored by this point.
        if ((mImgSize < 0) || (mImgSize > 100000) || mWidth < 0 || mHeight < 0) {
        	nRet = -2;
        }
        return nRet;
    }

    /**
     * Treats a successful init command as proof that the link works.
     */
    public boolean isConnected() {
        boolean bActive = false;		
        int nRet = spCmdInit();
        if (nRet >= 0){
    		bActive = true;
        }
        return bActive;
    }
    /**
     * 采集一幅图像并检查质量
     * @param limit 特征类型>=7时的质量分数上限
     * @return
     */
    private int spCmdDevImg(int limit){
    	Logs.i(TAG, "spCmdDevImg enter...");
    	int nRet = doCommand(FpConst.HID_IDC_IMG);
        if (nRet < 0) {
        	return FpConst.TCY_NLNK;
        }
        
    	int imgSize = 256 * 360;
        if (bImg == null) {
            bImg = new byte[imgSize];
        }
        // Requests the 8-byte reply header. Bytes 2 to 5 carry a length, decoded with
        // fourByteToIntBig, which is only logged.
        byte[] recvLenBytes = FpCoder.intTo4Byte(8);
        System.arraycopy(recvLenBytes,0,rHead,8,recvLenBytes.length);
        nRet = write(rHead);
        HexOut(TAG,rHead,0,rHead.length);
        if (nRet < 0) {
        	Logs.e(TAG,"nRet:"+nRet);
        }
        nRet = read(bRecvBuf, 0, 8);
        if (nRet < 0) {
        	Logs.e(TAG,"nRet:"+nRet);
            return nRet;
        }
        HexOut(TAG,bRecvBuf,0,8);
        // Replies whose bytes 0, 1 and 6 are not 0x00, 0x01 and 0x02 are rejected with -2.
        if(bRecvBuf[0]!=0x00||bRecvBuf[1]!=0x01||bRecvBuf[6]!=0x02){
        	return -2;
        }
    	byte[] imgSizeB =new byte[4];
        System.arraycopy(bRecvBuf,2,imgSizeB,0,imgSizeB.length);
        int imgLen = FpCoder.fourByteToIntBig(imgSizeB);
        Logs.i(TAG,"img size:"+imgLen);
        nRet = read(bRecvBuf, 0, 16);
        if (nRet < 0) {
        	return nRet;
        }
        int offset = 0;
		int readImgSize = MAX_USBFS_BUFFER_SIZE;
		byte[] bTempImg = new byte[readImgSize];
			// The fixed 92160-byte frame arrives in 16384-byte requests. Five full chunks reach
			// 81920, and the sixth is clipped to 10240, which ends the loop.
			while (offset <= imgSize) {
				recvLenBytes = FpCoder.intTo4Byte(readImgSize);
				System.arraycopy(recvLenBytes,0,rHead,8,recvLenBytes.length);
	                nRet = write(rHead);
	                if (nRet < 0) {
		                	break;
		                }
	                nRet = read(bTempImg, 0, readImgSize);
	            	if (nRet < 0) {
		                	break;
		                }
	                Logs.i(TAG,"nRet:"+nRet);
	                // Prevents the copy from running past bImg if the device sends more than the
	                // frame holds.
	                if( (offset + nRet) > imgSize ){
	                	nRet = imgSize - offset;
	                }
	                System.arraycopy(bTempImg, 0, bImg, offset, nRet);
	                offset += nRet;
	                Logs.d(TAG," offset:"+offset);
		                if(offset >= imgSize){
		                	break;
		                }
	                // A 16-byte trailer follows every chunk except the last.
	                nRet = read(bRecvBuf, 0, 16);
	                if (nRet < 0) {
		                	break;
		            }
	        }
		        if (nRet < 0) {
		                	Logs.e(TAG,"nRet:"+nRet);
		                    return nRet;
		                }

			int[] imageAttr = new int[3];
			imageAttr[0] = mWidth;
			imageAttr[1] = mHeight;
			imageAttr[2] = mDPI;

	    FpImage.setImageAttr(imageAttr);
	    int score = TCFP.getInstance().TCFP_GetQualityScore(this.bImg, this.bImg.length, imageAttr);
	    Logs.i(TAG,"ImageSize:"+bImg.length+" score:"+score);
	    // For feature types up to 6, a score below FpConfig's quality threshold means no finger.
	    // From type 7 on, a score at or above limit means no finger, so lower scores are the
	    // accepted ones there.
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
     * Reads byte 14 of the presence reply as a gray level. Values below 124 return TCY_NOFP.
     */
    private int spCmdPres(){
    	nRecvDatLen = RECV_SIZE;
    	int nRet = doCommand(0x02);
    	if (nRet < 0) {
        	return FpConst.TCY_NLNK;
        }
        nRet = recvCmd();
        HexOut(TAG,bRecvBuf,0,64);
        Logs.i(TAG, "nRet:"+ nRet + " bRecvBuf[13]==0 "+ (bRecvBuf[13] < 10) +" bRecvBuf[13]="+bRecvBuf[13]);
        int variance = bRecvBuf[12] & 0xff;
        int pres = bRecvBuf[13] & 0xff;
        int graylevel = bRecvBuf[14] & 0xff;
        if (nRet >= 0) {
            if (graylevel < 124) {
                nRet = FpConst.TCY_NOFP;
            }
        }
        return nRet;
    }
    
    /**
     * Result is ignored by doCommand; an empty read only means nothing was pending.
     */
    private int readClear(){
        byte[] bytes = new byte[256];
        return read(bytes,0,256,200);
    }
    
    private byte[] getSendBytes(){
    	byte[] bytes = new byte[64];
    	bytes[0] = 0x21;
    	bytes[1] = 0x00;
    	return bytes;
    }
    
    private void HexOut(String tag,byte[] bOut, int nOffSet, int nLen) {
		Logs.HexOut(tag, bOut, nOffSet, nLen);
	}
    
    /**
     * Sends the hint command and always returns null.
     */
    public FingerResult tcHint(){
    	spCmdHint(0);
    	return null;
    }
	/**
	 * Returns the device's info string in a FingerResult, or status TCY_NLNK or -2.
	 */
	public FingerResult getDevInfo() {
		Logs.i(TAG,"getDevInfo...");
        FingerResult result = new FingerResult(0);
    	String info="";
		int nRet = spCmdDevInfo();
		if(nRet<0){
   	 		return result.setStatus(FpConst.TCY_NLNK);
   	 	}
        if(bRecvBuf[0]!=0x00||bRecvBuf[1]!=0x01||bRecvBuf[6]!=0x02){
        	return result.setStatus(-2);
        }
    	byte[] infoSizeB =new byte[4];
        System.arraycopy(bRecvBuf,2,infoSizeB,0,infoSizeB.length);
        // Bytes 2 to 5 hold the text length, and the text starts at byte 8.
        int infoSize = FpCoder.fourByteToIntBig(infoSizeB);
        Logs.i(TAG,"info size:"+infoSize);
        // Keeps the copy inside the 1024-byte buffer, so the length may be at most 1016.
        if (infoSize < 0 || infoSize > bRecvBuf.length - 8) {
        	return result.setStatus(-2);
        }
        byte[] bInfo = new byte[infoSize];
        System.arraycopy(bRecvBuf,8,bInfo,0,bInfo.length);
        // Decoded with the platform default charset.
        result.setResult(new String(bInfo));
        return result;
	}
	/**
	 * Same parsing as getDevInfo, applied to the 38-byte serial reply.
	 */
	public FingerResult getDevSn() {
		Logs.i(TAG,"getDevSn...");
        FingerResult result = new FingerResult(0);
		int nRet = 0;
		String sSn = "";
		nRet = spCmdDevSn();
		if(nRet<0){
   	 		return result.setStatus(FpConst.TCY_NLNK);
   	 	}
		if(bRecvBuf[0]!=0x00||bRecvBuf[1]!=0x01||bRecvBuf[6]!=0x02){
        	return result.setStatus(-2);
        }
		byte[] bSn=new byte[this.nRecvDatLen];
    	byte[] infoSizeB =new byte[4];
        System.arraycopy(bRecvBuf,2,infoSizeB,0,infoSizeB.length);
        int infoSize = FpCoder.fourByteToIntBig(infoSizeB);
        Logs.i(TAG,"info size:"+infoSize);
        if (infoSize < 0 || infoSize > bRecvBuf.length - 8) {
        	return result.setStatus(-2);
        }
        byte[] bInfo = new byte[infoSize];
        System.arraycopy(bRecvBuf,8,bInfo,0,bInfo.length);
        result.setResult(new String(bInfo));
        return result;
	}
	
	
    /**
     * 从设备采集一幅图像, 将其保存到缓存bImg中
     * 
     * @return >=0 成功
     *         -13 超时
     *         -17 取消
     *         <0 失败
     * @param nTimeout
     *            超时时间,单位毫秒
     */
	public int devGetImg(int nTimeout) {
		Logs.d(TAG, "devGetImg Enter.");
		// Arms the operation deadline. Without this call, the polls below would test a stale end
		// time.
		isFuncTimeout(nTimeout);
		boolean isTimeout = false;
		int nRet = 0;
		// Each pass captures one frame. Low quality repeats the pass until the deadline passes, so
		// a finger that never arrives returns TCY_TMOT.
		while (!(isTimeout = isFuncTimeout())) {
			if (this.nCancelFlag == 1) {
				this.nCancelFlag = 0;
				return FpConst.TCY_CNCL;
			}
			if (isFuncTimeout()) {
				return FpConst.TCY_TMOT;
			}

			nRet = spCmdDevImg(4);
			if (nRet < 0) {
				if (nRet == FpConst.TCY_NOFP) {
					continue;
				}
				// Re-arms the deadline, then reports every capture failure other than TCY_NOFP as
				// TCY_NLNK.
				isFuncTimeout(nTimeout);
				return FpConst.TCY_NLNK;
			}
			Logs.i(TAG, "devGetImg:" + nRet);
			break;
		}
		if (isTimeout) {
			return FpConst.TCY_TMOT;
		}
		return nRet;
	}

	/**
	 * Captures a frame and returns it as BMP bytes with the capture status. Returns -19 before
	 * init, or the devGetImg error code.
	 */
	public FingerResult tcGetImg(int nTimeout) {
		Logs.d(TAG, "tcGetImg Enter.");
		FingerResult result = new FingerResult();
		if (!isInitOk) {
			return result.setStatus(-19);
		}
		int nRet = 0;
		nRet = devGetImg(nTimeout);
		if (nRet < 0) {
			return result.setStatus(nRet);
		}
		Logs.i(TAG, "tcGetImg:" + nRet);
		FpImage fpImage = new FpImage();
		// The raw frame is wrapped as a BMP using the current width, height and DPI.
		fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
		result.setImgBytes(fpImage.getBmpImgBuf());
		result.setStatus(nRet);
		return result;
	}

	  /**
	   * Captures a frame and extracts a feature template with TCFP, returning both the template
	   * and the BMP image. This method does not check isInitOk.
	   */
	  public FingerResult tcGetFeature(int timeout){
	        Logs.d(TAG,"tcGetFeature Enter.");
	        FingerResult result = new FingerResult();
	        int nRet = devGetImg(timeout);
			if(nRet<0){
				return result.setStatus(nRet);
			}
	        result.setStatus(nRet);
	        int[] imageAttr = new int[3];
			imageAttr[0] = mWidth;
			imageAttr[1] = mHeight;
			imageAttr[2] = mDPI;
	        
	        byte[] feature = new byte[512];
	        // Feature types below 5 need the 28-byte image head in front of the raw pixels, so a
	        // 92160-byte frame becomes 92188 bytes. Later types take the raw frame alone.
	        if(FPConfig.getFeatureType() < 5){
				byte[] imgAndHead =new byte[28 + bImg.length];
				System.arraycopy(bImgHead,0,imgAndHead,0,28);
				System.arraycopy(bImg,0,imgAndHead,28,bImg.length);
				nRet = TCFP.getInstance().TCFP_FeatureExtract(feature, imgAndHead, imgAndHead.length, imageAttr);
	        }else{
	        	nRet = TCFP.getInstance().TCFP_FeatureExtract(feature, bImg, bImg.length, imageAttr);
	        }
	        Logs.i(TAG, "feature length:"+nRet);
	        if(nRet < 0) {
                return result.setStatus(nRet);
            }
	        // TCFP returns the feature length, so the 512-byte buffer is trimmed to that size.
	        byte[] template = new byte[nRet];
	        System.arraycopy(feature,0,template,0,nRet);
	        result.setTemplate(template);
			FpImage fpImage = new FpImage();
			fpImage.saveRawAsBmpBuf(bImg, mWidth, mHeight, mDPI);
			result.setImgBytes(fpImage.getBmpImgBuf());
	        return result;   
	    }	

	  
	  /**
	   * Enrolls one finger from three captures within timeout milliseconds and merges them into
	   * one template. Progress goes to the callback: 1 before each capture, 4 after each success,
	   * and -11 while waiting for the finger to lift.
	   */
	  public FingerResult tcEnroll(int timeout, MsgCallback msgCallback) {
			mCallback=msgCallback;
			long start=System.currentTimeMillis();
			FingerResult result = null;
			byte[]feature1=null,feature2=null,feature3=null;
			if(!isInitOk) {
			    return new FingerResult().setStatus(-19);
            }
			int nRet = FpConst.TCY_NOFP;
			int i=0;
			// timeout is measured from entry, independent of the 3000 ms limit on each capture.
			while(System.currentTimeMillis()-start<=timeout){
				if(isCancel()){
					nCancelFlag = 0;
					return new FingerResult(FpConst.TCY_CNCL);
				}
				// After a capture, spCmdDevImg is polled until it reports no finger. This stops
				// one touch from being counted twice.
				if(nRet!=FpConst.TCY_NOFP){
					sendMsg(-11,null);
					nRet = spCmdDevImg(4);
					continue;
				}
				sendMsg(1,null);
				// A capture timeout only restarts the wait. Cancel, link loss and other errors end
				// enrollment.
				result = tcGetFeature(3000);
				if(result.getStatus()<0){
					if(result.getStatus() == FpConst.TCY_CNCL) {
						return new FingerResult(FpConst.TCY_CNCL);
					}else if(result.getStatus() == FpConst.TCY_NLNK) {
						Logs.e(TAG,"nRet:"+result.getStatus());
						return new FingerResult(FpConst.TCY_NLNK);
					}else if(result.getStatus() == FpConst.TCY_TMOT){
						continue;
					}
					else {
						return new FingerResult(result.getStatus());
					}
				}
				spCmdHint(0);
				if(i==0){
					feature1=result.getTemplate();
				}else if (i==1){
					feature2=result.getTemplate();
				}else if(i==2){
					feature3=result.getTemplate();
				}
				i++;
				sendMsg(4,result);
				//防止继续处理一样的指纹
				nRet = spCmdDevImg(4);
				// After the third template, a negative merge result gives TCY_NSAM. Otherwise the
				// last capture's result is returned with the merged template.
				if(i>2) {
					byte[] tempFea=new byte[512];
		        	int code=TCFP.getInstance().TCFP_FeatureTemplateExtract(feature1, feature2,feature3, tempFea);
		        	Logs.i(TAG,"合成模板："+code);
		        	if(code<0){
		        		return new FingerResult(FpConst.TCY_NSAM);
		        	}
		        	byte[] template = new byte[code];
					System.arraycopy(tempFea,0,template,0,code);
					result.setTemplate(template);
					return result;
				}
			}
			return new FingerResult(FpConst.TCY_TMOT);
		}
	  /**
	   * Does nothing when no callback was passed to tcEnroll.
	   */
	  private void sendMsg(int code,FingerResult result){
        if (mCallback!=null){
            mCallback.call(code,result);
        }
    }
}
