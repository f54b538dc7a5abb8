/*
 * Wraps an IFingerprintFunc device implementation with synchronous pass-through calls, plus
 * asynchronous variants that hand the same call to ExecutorUtil.exec and report back through a
 * Callback. Each asynchronous path ends in onResult, which posts onSuccess for a non-negative
 * status or onError otherwise to a Handler on the context's main looper. The enroll and verify
 * variants also forward progress events through sendMsg to Callback.onProcess. USB objects are
 * injected by the caller through setters and read only by close and isConnected; close releases
 * and clears them, after which isConnected reports false. The methods that return string arrays
 * fold key slot numbers into a smaller range before delegating.
 */
package com.meldavik.fp.client;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.func.IFingerprintFunc;
import com.meldavik.fp.util.ExecutorUtil;
import com.meldavik.fp.util.FileUtils;
import com.meldavik.fp.util.FpConst;
import com.meldavik.fp.util.HashUtil;
import com.meldavik.fp.util.Logs;

import java.io.File;

public class TcFingerClient {
    /**
     * Bound to the main looper in the constructor, so every Callback method runs on the main
     * thread, whatever thread produced the result.
     */
    private Handler mHandler;
    private Context mContext;
    private IFingerprintFunc mFingerprintFunc;

    /**
     * Supplied by the caller through the setters below; close() uses them to release the device
     * and then clears them.
     */
    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice;
    private UsbDeviceConnection mDeviceConnection;
    private UsbInterface mInterface;
    private String mId;
    /**
     * When true, close() skips releaseInterface and only closes the connection.
     */
    private boolean isHid = false;
    private static final String TAG = TcFingerClient.class.getSimpleName();


    /**
     * The context must be non-null, because its main looper is read here. No null check is made,
     * unlike ICBCFingerClient.
     */
    public TcFingerClient(IFingerprintFunc fingerprintFunc, Context context) {
        mFingerprintFunc = fingerprintFunc;
        mContext = context;
        mHandler = new Handler(mContext.getMainLooper());
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public void setHid(boolean hid) {
        isHid = hid;
    }

    public UsbInterface getInterface() {
        return mInterface;
    }

    public void setInterface(UsbInterface anInterface) {
        this.mInterface = anInterface;
    }

    public UsbDeviceConnection getDeviceConnection() {
        return mDeviceConnection;
    }

    public void setDeviceConnection(UsbDeviceConnection deviceConnection) {
        this.mDeviceConnection = deviceConnection;
    }

    public UsbDevice getUsbDevice() {
        return mUsbDevice;
    }

    public void setUsbDevice(UsbDevice usbDevice) {
        this.mUsbDevice = usbDevice;
    }

    public UsbManager getUsbManager() {
        return mUsbManager;
    }

    public void setUsbManager(UsbManager usbManager) {
        this.mUsbManager = usbManager;
    }

    /**
     * Synchronized so concurrent closes cannot both release the same connection. Any running
     * operation is cancelled before the connection is closed. The USB fields are cleared only when
     * a connection was present, so a second close finds mDeviceConnection null and does nothing
     * beyond the cancel.
     */
    public synchronized void close() {
        Logs.i(TAG, "close...");
        tcCancel();
        if (mDeviceConnection != null) {
            if (!isHid) {
                mDeviceConnection.releaseInterface(mInterface);
            }
            mDeviceConnection.close();
            mDeviceConnection = null;
            mUsbDevice = null;
            mUsbManager = null;
            mInterface = null;
        }
    }

    public FingerResult tcHint() {
        return mFingerprintFunc.tcHint();
    }

    public FingerResult tcGetDevFWInfo() {
        return mFingerprintFunc.tcGetDevFWInfo();
    }

    public int tcDevDetect(int start, String end) {
        return 0;
    }

    public FingerResult tcGetDevSn() {
        return mFingerprintFunc.tcGetDevSn();
    }

    public FingerResult tcGetDevFlash() {
        return mFingerprintFunc.tcGetDevFlash();
    }

    public FingerResult tcSetDevFlash(String data) {
        return mFingerprintFunc.tcSetDevFlash(data);
    }

    public FingerResult tcSetBaudRate(int baudRate) {
        return mFingerprintFunc.tcSetBaudRate(baudRate);
    }

    public FingerResult tcGetImage(int timeout) {
        return mFingerprintFunc.tcGetImage(timeout);
    }

    public FingerResult tcGetFeature(int timeout) {
        return mFingerprintFunc.tcGetFeature(timeout);
    }

    public FingerResult tcGetTemplate(int timeout) {
        return mFingerprintFunc.tcGetTemplate(timeout);
    }

    public FingerResult tcBooTL() {
        return mFingerprintFunc.tcBooTL();
    }

    public FingerResult tcSetSecurityLevel(int safetyLevel) {
        return mFingerprintFunc.tcSetSecurityLevel(safetyLevel);
    }

    public FingerResult tcMatch(byte[] feature, byte[] template) {
        return mFingerprintFunc.tcMatch(feature, template, 0);
    }

    public FingerResult tcSetEnrollImageCount(int count) {
        return mFingerprintFunc.tcSetEnrollImageCount(count);
    }

    public int tcDetectFinger() {
        return mFingerprintFunc.tcIsPressed(1000);
    }

    /**
     * Always returns 0. When a cancel is already in effect, the implementation is not asked again.
     */
    public int tcCancel() {
        if (isCancel()) {
            return 0;
        }
        mFingerprintFunc.tcCancel();
        return 0;
    }

    /**
     * Reports false as soon as no connection is set, for example after close(), without asking the
     * implementation. Only with a connection present does the implementation's own check decide.
     */
    public boolean isConnected() {
        if (mDeviceConnection == null) {
            return false;
        }
        return mFingerprintFunc.isConnected();
    }

    public boolean isCancel() {
        return mFingerprintFunc.isCancel();
    }

    public boolean isBusy() {
        return mFingerprintFunc.isBusy();
    }

    /**
     * Asynchronous form: the call runs inside ExecutorUtil.exec and the result goes through
     * onResult. A null callback still runs the operation, but the result is dropped. The wrappers
     * below follow the same pattern.
     */
    public void tcSetBaudRate(final int baudRate, Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcSetBaudRate(baudRate);
                onResult(result, callback);
            }
        });
    }

    public void tcGetDevFWInfo(Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcGetDevFWInfo();
                onResult(result, callback);
            }
        });
    }

    public void tcGetDevSn(Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcGetDevSn();
                onResult(result, callback);
            }
        });
    }

    public void tcGetImage(final int timeout, Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcGetImage(timeout);
                onResult(result, callback);
            }
        });
    }

    public void tcGetFeature(final int timeout, Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcGetFeature(timeout);
                onResult(result, callback);
            }
        });
    }

    public void tcGetTemplate(final int timeout, Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcGetTemplate(timeout);
                onResult(result, callback);
            }
        });
    }

    public void tcBooTL(Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcBooTL();
                onResult(result, callback);
            }
        });
    }

    public void tcSetSecurityLevel(final int safetyLevel, Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcSetSecurityLevel(safetyLevel);
                onResult(result, callback);
            }
        });
    }

    public FingerResult tcSetTemplate(long fid, byte[] temp) {
        return mFingerprintFunc.tcSetTemplate(fid, temp);
    }

    /**
     * Unlike the other asynchronous wrappers, a null callback returns at once, and the template is
     * never sent to the device.
     */
    public void tcSetTemplate(final long fid, final byte[] temp, Callback callback) {
        if (callback == null) {
            return;
        }
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = mFingerprintFunc.tcSetTemplate(fid, temp);
                onResult(result, callback);
            }
        });
    }

    /**
     * Progress events from the device arrive through the MsgCallback and are posted as
     * onProcess(code, param). The final result then goes through onResult, so onSuccess or onError
     * comes after every progress event posted before it.
     */
    public void tcEnroll(final Callback callback, final int timeout) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = mFingerprintFunc.tcEnroll(new MsgCallback() {
                            @Override
                            public void call(int code, FingerResult param) {
                                sendMsg(code, param, callback);
                            }
                        },
                        timeout);
                onResult(result, callback);
            }
        });
    }

    /**
     * Same flow as the two-argument enroll, with isGetImg passed through to the implementation
     * unchanged.
     */
    public void tcEnroll(final Callback callback, final boolean isGetImg, final int timeout) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = mFingerprintFunc.tcEnroll(new MsgCallback() {
                            @Override
                            public void call(int code, FingerResult param) {
                                sendMsg(code, param, callback);
                            }
                        },
                        isGetImg, timeout);
                onResult(result, callback);
            }
        });
    }

    /**
     * Synchronous enroll: progress goes straight to the caller's MsgCallback on the calling
     * thread, not through the main-thread Handler.
     */
    public FingerResult tcEnroll(int timeout, MsgCallback msgCallback) {
        return mFingerprintFunc.tcEnroll(msgCallback, timeout);
    }

    public FingerResult tcEnroll(int timeout, boolean isGetImage, MsgCallback msgCallback) {
        return mFingerprintFunc.tcEnroll(msgCallback, isGetImage, timeout);
    }

    public void tcSetEnrollImageCount(final int newCount, Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = tcSetEnrollImageCount(newCount);
                onResult(result, callback);
            }
        });
    }

    /**
     * Verifies against stored id fid. Progress is posted to onProcess, and the final status is
     * posted to onSuccess or onError.
     */
    public void tcVerify(final long fid, final Callback callback, final int timeout) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = mFingerprintFunc.tcVerify(fid, new MsgCallback() {
                    @Override
                    public void call(int code, FingerResult param) {
                        sendMsg(code, param, callback);
                    }
                }, timeout);
                onResult(result, callback);
            }
        });
    }

    /**
     * Synchronous verify with an empty MsgCallback, so progress events are discarded and only the
     * returned FingerResult is seen.
     */
    public FingerResult tcVerify(long fid, int timeout) {
        return mFingerprintFunc.tcVerify(fid, new MsgCallback() {
            @Override
            public void call(int code, FingerResult param) {

            }
        }, timeout);
    }

    /**
     * A null or non-existent file is reported as status FpConst.TCY_PARA through onResult, so the
     * callback hears about it through the Handler rather than an exception. The file read and the
     * HashUtil.SHA1Bin digest run on the calling thread before exec. Only the device transfer is
     * handed to ExecutorUtil.
     */
    public void tcUpdate(File updatePic, Callback callback) {
        if (updatePic == null || !updatePic.exists()) {
            onResult(new FingerResult().setStatus(FpConst.TCY_PARA), callback);
            return;
        }
        final byte[] data = FileUtils.readFile(updatePic.getAbsolutePath());
        final byte[] sha1 = HashUtil.SHA1Bin(mContext, data);
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = mFingerprintFunc.tcUpdate(data, sha1);
                onResult(result, callback);
            }
        });
    }

    public FingerResult tcUpdateTLV(String sn, String tlv) {
        return mFingerprintFunc.tcSetDevTLV(sn, tlv);
    }

    public FingerResult tcDevRegister(int id, byte[] template) {
        return mFingerprintFunc.tcDevRegister(id, template);
    }

    public FingerResult tcDevSearch(byte[] template) {
        return mFingerprintFunc.tcDevSearch(template);
    }

    /**
     * Two steps in one task. First a feature is captured with tcGetFeature(timeout, false). Only
     * when that capture succeeds with a status of 0 or more does the device search run on the
     * captured template, and its id is copied into the capture result. The callback therefore
     * receives the capture result carrying the search id; a failed capture is passed on without a
     * search.
     */
    public void tcDevSearch(final int timeout, final Callback callback) {
        ExecutorUtil.exec(new Runnable() {
            @Override
            public void run() {
                FingerResult result = mFingerprintFunc.tcGetFeature(timeout, false);
                if (result != null && result.getStatus() >= 0) {
                    FingerResult searchResult = tcDevSearch(result.getTemplate());
                    result.setId(searchResult.getId());
                }
                onResult(result, callback);
            }
        });
    }

    public FingerResult tcDevDelete(int id) {
        return mFingerprintFunc.tcDevDelete(id);
    }

    public FingerResult tcDevGetListId() {
        return mFingerprintFunc.tcDevGetIdList();
    }

    /**
     * A null callback drops the result. A null result becomes onError(FpConst.TCY_NLNK). Otherwise
     * the sign of the status decides: 0 or 3 posts onSuccess(result), and -2 posts onError(-2).
     * Every branch posts to the main-thread Handler instead of calling back directly.
     */
    private void onResult(FingerResult result, final Callback callback) {
        if (callback == null) {
            return;
        }
        if (result == null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(FpConst.TCY_NLNK);
                }
            });
            return;
        }
        int status = result.getStatus();
        if (status >= 0) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onSuccess(result);
                }
            });
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(result.getStatus());
                }
            });
        }
    }

    /**
     * A null callback silently drops the progress event. Otherwise onProcess runs later on the
     * main thread with the same code and param.
     */
    private void sendMsg(final int code, final FingerResult param, final Callback callback) {
        if (callback == null) {
            return;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onProcess(code, param);
            }
        });
    }

    /*设置波特率*/
    public FingerResult setBaudrate(int iBaudrate) {
        return mFingerprintFunc.setBaudrate(iBaudrate);
    }

    /*确认密钥是否存在*/
    public String[] isKeyExist(int iKeyType, int iAlgorithm, int iKeyId) {
        // Folds the key id into the range 1 to 20, with multiples of 20 mapped to 20. For example,
        // 25 becomes 5, 40 becomes 20, and 0 becomes 20. A negative id such as -3 keeps its Java
        // remainder of -3.
        if (iKeyId % 20 == 0) {
            iKeyId = 20;
        } else {
            iKeyId %= 20;
        }
        return mFingerprintFunc.isKeyExist(iKeyType, iAlgorithm, iKeyId);
    }

    /*加载主密钥*/
    public String[] loadMainKey(int iAlgorithm, int iMainKeyId, String strCipherTxt) {
        // Main key ids are shifted down by 20 with no range check, so 21 reaches the
        // implementation as 1 and 5 as -15.
        iMainKeyId -= 20;
        return mFingerprintFunc.loadMainKey(iAlgorithm, iMainKeyId, strCipherTxt);
    }

    /*加载工作密钥*/
    public String[] loadWorkKey(int iMainKeySrc, int iKeyId, String strCipherTxt) {
        // The main key source shifts down by 20, as in loadMainKey. The work key id folds into 1
        // to 20, so source 22 with key 41 becomes source 2 with key 1.
        iMainKeySrc -= 20;
        if (iKeyId % 20 == 0) {
            iKeyId = 20;
        } else {
            iKeyId %= 20;
        }
        return mFingerprintFunc.loadWorkKey(iMainKeySrc, iKeyId, strCipherTxt);
    }

    /*读取指纹并比对*/
    public String[] getFingerprintAndMatch(String keyvid, String post, String pwid, String timeout) {
        // Delegates to readFingerAndMatch, passing keyvid as the template argument and the timeout
        // string unchanged.
        return mFingerprintFunc.readFingerAndMatch(keyvid, timeout);
    }

    /*读取指纹特征值*/
    public String[] getFingerprintFeature(int encType, int iKeyId, String strVID, String post, String timeout) {
        // Any non-zero encType, for example 1 or 2, turns encryption on. The key id then folds
        // into 1 to 20, as in isKeyExist, before readFinger is called.
        boolean encFlag = encType != 0;
        if (iKeyId % 20 == 0) {
            iKeyId = 20;
        } else {
            iKeyId %= 20;
        }
        return mFingerprintFunc.readFinger(encFlag, iKeyId, timeout);
    }

    /*录入指纹模板*/
    public String[] getFingerprintTemplate(int encType, int iKeyId, String id, String post, String pwid, String timeout) {
        // Same mapping as getFingerprintFeature: a non-zero encType sets the flag and the key id
        // folds into 1 to 20. The result comes from registerFinger rather than readFinger.
        boolean encFlag = encType != 0;
        if (iKeyId % 20 == 0) {
            iKeyId = 20;
        } else {
            iKeyId %= 20;
        }
        return mFingerprintFunc.registerFinger(encFlag, iKeyId, timeout);
    }

    /*录入指纹模板*/
    public String[] registerFinger(boolean encFlag, int iKeyId, String timeout) {
        // Key id folds into 1 to 20 (for example, 60 becomes 20 and 7 stays 7) before registration
        // is delegated.
        if (iKeyId % 20 == 0) {
            iKeyId = 20;
        } else {
            iKeyId %= 20;
        }
        return mFingerprintFunc.registerFinger(encFlag, iKeyId, timeout);
    }

    /*读取指纹特征值*/
    public String[] readFinger(boolean encFlag, int iKeyId, String timeout) {
        // Same key id folding as registerFinger, followed by a feature read with the given
        // encryption flag.
        if (iKeyId % 20 == 0) {
            iKeyId = 20;
        } else {
            iKeyId %= 20;
        }
        return mFingerprintFunc.readFinger(encFlag, iKeyId, timeout);
    }

    /*读取指纹并比对*/
    public String[] readFingerAndMatch(String template, String timeout) {
        return mFingerprintFunc.readFingerAndMatch(template, timeout);
    }

    /*加解密数据*/
    public String[] calculateData(String iData, int encMode, int iKeyId) {
        // Only the key id is changed, folded into 1 to 20. The data and encMode reach the
        // implementation unchanged.
        if (iKeyId % 20 == 0) {
            iKeyId = 20;
        } else {
            iKeyId %= 20;
        }
        return mFingerprintFunc.calculateData(iData, encMode, iKeyId);
    }
}
