/*
 * Adapts the fingerprint function interface to a TwoSerialComm link. Serial number, security
 * level, verify, template upload, enroll and enroll image count are passed to the matching comm
 * call, while firmware info, image, feature, template read, result and tcBooTL return an
 * FpConst.TCY_NSUP result without touching the comm object. The busy flag lives on the comm object
 * and is shared with isBusy and tcCancel. Each forwarding method returns a TCY_BUSY result if the
 * flag is already set; otherwise it sets the flag, makes the comm call and clears the flag before
 * returning.
 */
package com.meldavik.fp.func;

import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.comm.TwoSerialComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public class TwoSerialFuncImpl extends IFingerprintFunc {
    /**
     * Comm object that does the device I/O and also owns the busy and cancel flags that isBusy,
     * isCancel and tcCancel read.
     */
    TwoSerialComm mComm;

    public TwoSerialFuncImpl(TwoSerialComm comm) {
        mComm = comm;
    }

    @Override
    public FingerResult tcGetDevFWInfo() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public int tcDevDetect(int nPort, String sPort) {
        // Returns 0 and ignores both port arguments; nothing is sent over the comm link.
        return 0;
    }

    @Override
    public FingerResult tcGetDevSn() {
        if(isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        // The flag is raised before the comm call because tcCancel only calls setCancel while
        // isBusy is true, so only an operation marked here can be cancelled.
        mComm.setBusy(true);
        FingerResult result = mComm.getSn();
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetImage(int nTimeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public int tcIsPressed(int nTimeout) {
        // Returns 0 for any timeout without a comm call.
        return 0;
    }

    @Override
    public FingerResult tcGetFeature(int nTimeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcGetTemplate(int nTimeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcGetResult() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public int tcCancel() {
        // Cancel is signalled only while some call holds the busy flag; when idle nothing happens,
        // and 0 is returned either way.
        if (mComm.isBusy()) {
            mComm.setCancel();
        }
        return 0;
    }

    @Override
    public boolean isConnected() {
        // Always false in this class, so BluetoothUtil.isConnected reports false while this
        // implementation is installed, whatever the socket state.
        return false;
    }

    @Override
    public boolean isCancel() {
        return mComm.isCancel();
    }

    @Override
    public boolean isBusy() {
        return mComm.isBusy();
    }

    @Override
    public FingerResult tcSetSecurityLevel(int level) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.setLevel(level);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcVerify(long fid, MsgCallback callback, int timeout) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        // The comm call takes the timeout before the callback, the reverse of this method's
        // parameter order.
        FingerResult result = mComm.setVerify(fid, timeout, callback);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcSetTemplate(long fid, byte[] data) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.setTemplate(fid, data);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcEnroll(MsgCallback callback, int timeout) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.setEntroll(timeout, callback);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcSetEnrollImageCount(int newCount) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.setEnrollImageCount(newCount);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcBooTL() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcHint() {
        // Returns null rather than a FingerResult, so callers must check before reading it.
        return null;
    }
}
