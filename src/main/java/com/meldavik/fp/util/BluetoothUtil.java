/*
 * Holds one process-wide Bluetooth link to a fingerprint device and turns it into an
 * IFingerprintFunc. Callers set a device or a ready socket, a protocol and a listener, then call
 * connectDevice. The work runs through ExecutorUtil.execSingle: it gets an RFCOMM socket unless
 * one was supplied, connects it, builds a LaserX or TwoSerial comm and function pair on its
 * streams, and posts onConnected with a TcFingerClient or onConnectFailed through mHandler. The
 * socket, streams, function object and connected flag are shared by both paths and are reset
 * together by asynDisConnect.
 */
package com.meldavik.fp.util;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.support.annotation.NonNull;

import com.meldavik.fp.client.TcFingerClient;
import com.meldavik.fp.comm.LaserXComm;
import com.meldavik.fp.comm.TwoSerialComm;
import com.meldavik.fp.func.IFingerprintFunc;
import com.meldavik.fp.func.LaserXFuncImpl;
import com.meldavik.fp.func.TwoSerialFuncImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;

/**
 * 蓝牙指纹处理类
 */

public class BluetoothUtil {
    private static final String TAG = BluetoothUtil.class.getSimpleName();
    /**
     * 连接的指纹算法协议类型
     */
    public enum Protocol {
        /**
         * Chosen in asynConnect: LASERX builds LaserXComm with LaserXFuncImpl, and TWO builds
         * TwoSerialComm with TwoSerialFuncImpl; the default is LASERX.
         */
        LASERX,TWO
    }
    /**
     * 单例
     */
    private static BluetoothUtil mInstance;
    /**
     * Context
     */
    private Context mContext;
    /**
     * 蓝牙适配器
     */
    private BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * 当前连接的指纹设备
     */
    private BluetoothDevice mDevice;
    /**
     * 蓝牙连接的socket
     */
    private BluetoothSocket mSocket;
    /**
     * 蓝牙输出流
     */
    private OutputStream mOutputStream;
    /**
     * 蓝牙输入流
     */
    private InputStream mInputStream;
    /**
     * 指纹处理类
     */
    private IFingerprintFunc mFingerprintFunc;
    /**
     * 回调处理Handler
     */
    private Handler mHandler = new Handler();
    /**
     * 连接监听器
     */
    private OnConnectListener mOnConnectListener;
    /**
     * 当前连接的通信协议类型
     */
    private Protocol mProtocol = Protocol.LASERX;

    /**
     * Set true only in connected() and cleared at the start of asynDisConnect; asynConnect uses it
     * to tear down an existing link before reconnecting.
     */
    private boolean bCommConnected = false;

    /**
     * 私有构造函数
     * @param context context
     */
    private BluetoothUtil(@NonNull Context context) {
        // The context is used only when building the TcFingerClient handed to onConnected.
        this.mContext = context;
    }

    /**
     * 获取实例
     * @param context context
     * @return 实例
     */
    public static BluetoothUtil getInstance(@NonNull Context context) {
        // The first caller's context is kept for the life of the process and later contexts are
        // ignored. The instance's Handler is created on this call, so it binds to this thread's
        // Looper, and all listener callbacks run on the thread that first called getInstance.
        if (mInstance == null) {
            mInstance = new BluetoothUtil(context);
        }
        return mInstance;
    }

    /**
     * 设置连接的通信协议类型
     * @param protocol 协议
     */
    public void setProtocol(Protocol protocol) {
        // Read only at the next asynConnect; an existing link keeps its protocol.
        this.mProtocol = protocol;
    }

    /**
     * 获取指纹处理类
     * @return 指纹处理类
     */
    public IFingerprintFunc getFingerprintFunc(){
        // Null until a connect succeeds and again after any disconnect.
        return mFingerprintFunc;
    }

    /**
     * 连接设备
     */
    public void connectDevice() {
        ExecutorUtil.execSingle(new Runnable() {
            @Override
            public void run() {
                // An existing link is reported as a failure with code -1 rather than reconnected.
                if (isConnected()) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            connectFailed(-1, "已连接");
                        }
                    });
                } else {
                    asynConnect();
                }
            }
        });
    }

    /**
     * 断开设备
     */
    public void disconnectDevice() {
        ExecutorUtil.execSingle(new Runnable(){
            @Override
            public void run() {
                asynDisConnect();
            }
        });
    }

    /**
     * 实际连接代码
     */
    private void asynConnect() {

        Logs.i(TAG,"asynConnect...");

        try {
            // When flagged connected, the old streams and socket are closed and nulled first. A
            // socket given through setSocket is dropped too, so the new socket must then come from
            // mDevice.
            if( bCommConnected == true ){
                asynDisConnect();
                Thread.sleep( 50 );
            }

            if(mSocket == null && mDevice != null) {
                // The method is looked up by name because createRfcommSocket is not in the public
                // SDK; channel 1 is passed. A missing method throws and lands in the catch below.
                Method method = mDevice.getClass().getMethod("createRfcommSocket",int.class);
                mSocket = (BluetoothSocket) method.invoke(mDevice,1);
            }

            // Neither a supplied socket nor a device yields no socket, and this is reported
            // without an exception.
            if( mSocket == null ){
                connectFailed(-1, "BluetoothSocket未获取" );
                return;
            }

            // 取消搜索
            mBluetoothAdapter.cancelDiscovery();

            // 建立连接
            if (!mSocket.isConnected()) {
                // A supplied socket that is already connected is reused as is; connect blocks
                // until it succeeds or throws IOException.
                mSocket.connect();
            }

            mInputStream = mSocket.getInputStream();
            mOutputStream = mSocket.getOutputStream();

            if (mProtocol == Protocol.LASERX) {
                LaserXComm laserXComm = new LaserXComm(mInputStream, mOutputStream);
                mFingerprintFunc = new LaserXFuncImpl(laserXComm);
                // Only the LaserX comm gets this flag, after its function object has been built;
                // the TWO path has no matching step.
                laserXComm.setInitOk(true);
            } else {
                TwoSerialComm twoSerialComm = new TwoSerialComm(mInputStream, mOutputStream);
                mFingerprintFunc = new TwoSerialFuncImpl(twoSerialComm);
            }
            connected();

        } catch (Exception e) {
            // Any failure, including reflection errors, goes to the listener. The socket is closed
            // and dropped, so a retry makes a new one from mDevice or takes one from setSocket.
            asynDisConnect();
            // Some exceptions carry a null message, which is passed on unchanged. If closing also
            // failed inside asynDisConnect, the listener gets two failures.
            connectFailed(-1, e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 实际断开连接代码
     */
    private void asynDisConnect() {
        // Cleared before any close so isConnected reports false even if a close throws.
        bCommConnected = false;
        mFingerprintFunc = null;
        Logs.i( TAG,"asynDisConnect...");

        try {
            mBluetoothAdapter.cancelDiscovery();

            // Streams are closed before the socket, each nulled only after its close returns; an
            // IOException skips the remaining closes and leaves those fields set.
            Logs.i( TAG,"关闭mOutputStream");
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }

            Logs.i( TAG,"关闭mInputStream");
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }

            Logs.i( TAG,"关闭mSocket");
            if (mSocket != null) {
                mSocket.close();
                mSocket = null;
            }

            Logs.i( TAG,"关闭成功...");

        } catch (IOException e) {
            Logs.i( TAG,"关闭失败..."+e.getMessage());
            // Close errors go to the same listener callback as connect errors, with code -1.
            connectFailed( -1,e.getMessage() );
            e.printStackTrace();
        }
    }

    /**
     * 回调执行
     */
    private void connected() {
        bCommConnected = true;
        if (mOnConnectListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The function object is read when this Runnable runs on the handler's thread,
                    // not when connected() was called.
                    mOnConnectListener.onConnected(new TcFingerClient(mFingerprintFunc,mContext));
                }
            });
        }
    }

    /**
     * 连接失败回调
     * @param code 错误码
     * @param msg 错误信息
     */
    private void connectFailed(final int code,final String msg) {
        // With no listener, the failure is only visible through the log lines of the caller.
        if (mOnConnectListener != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mOnConnectListener.onConnectFailed(code,msg);
                }
            });
        }
    }

    /**
     * 判断是否有设备进行连接
     * @return true 有装置连接
     */
    public boolean isConnected(){
        // With no function object there is no link; otherwise the answer comes from the
        // implementation, and TwoSerialFuncImpl always returns false.
        if(mFingerprintFunc == null){
            return false;
        }
        return mFingerprintFunc.isConnected();
    }

    // setter

    public void setDevice(BluetoothDevice device) {
        this.mDevice = device;
    }

    /**
     * A socket set here is used instead of one made from mDevice; until disconnect nulls it, it is
     * kept across attempts.
     */
    public void setSocket(BluetoothSocket socket) {
        this.mSocket = socket;
    }

    public void setOnConnectListener(OnConnectListener connectListener) {
        this.mOnConnectListener = connectListener;
    }
}
