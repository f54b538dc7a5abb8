/*
 * Opens one serial port at a time and builds a TcFingerClient over it, choosing the comm and
 * function classes from the protocol set through setProtocol. openDevice closes any earlier port,
 * opens the named device at the given baud rate and keeps its streams, which write, read and
 * avalible then use directly. The listener hears success or failure synchronously on the calling
 * thread. The instance is a lazily created singleton that keeps the first context passed in.
 */
package com.meldavik.fp.util;

import android.content.Context;
import android.support.annotation.NonNull;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.comm.LaserXAESComm;
import com.meldavik.fp.comm.LaserXComm;
import com.meldavik.fp.comm.SerialIDCComm;
import com.meldavik.fp.comm.TwoSerialComm;
import com.meldavik.fp.func.IFingerprintFunc;
import com.meldavik.fp.func.LaserXAESFuncImpl;
import com.meldavik.fp.func.LaserXFuncImpl;
import com.meldavik.fp.func.SerialIDCFuncImpl;
import com.meldavik.fp.func.TwoSerialFuncImpl;

import meldavik_serialport_api.SerialPort;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPortUtil {
	private static final String TAG = SerialPortUtil.class.getSimpleName();
	public enum Protocol{
		LASERX,
		TWO,
		LASERXAES,
		CCB_ENC
	}
	/**
	 * Created on first use without locking, unlike the double-checked singleton in MutilUSBUtils.
	 */
	private static SerialPortUtil mInstance;
	private SerialPort mSerialPort;
	private Context mContext;
	private IFingerprintFunc mFingerprintFunc;
	private OnConnectListener mOnConnectListener;
	private InputStream mInputStream;
	private OutputStream mOutputStream;
	/**
	 * LASERX is used when setProtocol has not been called.
	 */
	private Protocol mProtocol = Protocol.LASERX;
	
	private SerialPortUtil(Context context){
		mContext = context;
	}
	
	public static SerialPortUtil getInstance(@NonNull  Context context){
		if(mInstance == null){
			mInstance = new SerialPortUtil(context);
		}
		return mInstance;
	}
	
	public void setOnConnectListener(OnConnectListener onConnectListener){
		mOnConnectListener = onConnectListener;
	}
	
	/**
	 * Set the protocol before calling this; the comm and func objects are chosen from mProtocol at
	 * open time. Returns null on SecurityException or IOException. A port opened earlier is closed
	 * first. The listener hears the result on this thread.
	 */
	public TcFingerClient openDevice(String name, int baudrate){
	    try {
	        File file = new File(name);
	        // Logs read, write and existence permissions on the path to help diagnose an open
	        // failure; it does not stop the open.
	        Logs.i(TAG , "canRead:"+file.canRead()+" canWrite:"+file.canWrite()+" exists:"+file.exists());
	        // Closing first means each call replaces the previous port and its streams.
	        closeDevice();
	        mSerialPort = new SerialPort(file, baudrate, 0);
	        mInputStream = mSerialPort.getInputStream();
            mOutputStream = mSerialPort.getOutputStream();
			// LASERX, LASERXAES and CCB_ENC mark their comm as initialized here, and CCB_ENC
			// clears its comm first; TWO builds its comm without setInitOk.
			if(mProtocol == Protocol.LASERX){
				LaserXComm comm = new LaserXComm(mInputStream, mOutputStream);
				mFingerprintFunc = new LaserXFuncImpl(comm);
				comm.setInitOk(true);
			}
			else if(mProtocol == Protocol.TWO){
				mFingerprintFunc = new TwoSerialFuncImpl(new TwoSerialComm(mInputStream, mOutputStream));
			}
			else if(mProtocol == Protocol.LASERXAES){
				LaserXAESComm comm = new LaserXAESComm(mInputStream, mOutputStream);
				mFingerprintFunc = new LaserXAESFuncImpl(comm);
				comm.setInitOk(true);
			}else if(mProtocol == Protocol.CCB_ENC){
				SerialIDCComm comm = new SerialIDCComm(mInputStream, mOutputStream);
				mFingerprintFunc = new SerialIDCFuncImpl(comm);
				comm.clear();
				comm.setInitOk(true);
			}
			TcFingerClient client = new TcFingerClient(mFingerprintFunc, mContext);
			if (mOnConnectListener != null) {
				mOnConnectListener.onConnected(client);
			}
			return client;
        } catch (SecurityException e) {
            e.printStackTrace();
            Logs.e(TAG, e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Logs.e(TAG , e.getMessage());
        } 
        // Reached only after a caught exception: the listener gets -1 and the caller gets null.
        if (mOnConnectListener != null) {
            mOnConnectListener.onConnectFailed(-1, "打开串口失败");
        }
        return null;
	}
	
	public void closeDevice(){
	    if(mSerialPort != null){
	    	mSerialPort.closeAll();
	        mSerialPort = null;
	    }
	}

	public void setProtocol(Protocol protocol){
		mProtocol = protocol;
	}

	/**
	 * Writes to the stream of the last opened port; returns 0 on success or -1 on IOException.
	 */
	public int write(byte[] data){
		try {
			mOutputStream.write(data);
			return 0;
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	/**
	 * Returns the byte count from InputStream.read, -1 at end of stream, or -1 when an IOException
	 * is caught.
	 */
	public int read(byte[] data, int off, int length){
		int ret = -1;
		try {
			ret = mInputStream.read(data, off, length);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Returns the number of bytes readable without blocking, or -1 on IOException.
	 */
	public int avalible(){
		int ret = -1;
		try {
			ret = mInputStream.available();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
