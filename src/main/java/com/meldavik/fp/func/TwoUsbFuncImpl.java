/*
 * Exposes a TwoUsbComm link through the fingerprint function interface in the same shape as
 * TwoSerialFuncImpl. Serial number, security level, verify, template upload, enroll and enroll
 * image count go to the comm object under its busy flag. A call made while the flag is set returns
 * a TCY_BUSY result at once; otherwise the flag is set, the comm call runs and the flag is cleared
 * before the result is returned. Firmware info, image, feature, template read, result and tcBooTL
 * return TCY_NSUP without device access.
 */
package com.meldavik.fp.func;

import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.comm.TwoUsbComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public class TwoUsbFuncImpl extends IFingerprintFunc {
    /**
     * Owns the busy and cancel flags as well as the I/O, so every busy check in this class reads
     * state kept by this object.
     */
    TwoUsbComm mComm;

    public TwoUsbFuncImpl(TwoUsbComm comm) {
        mComm = comm;
    }

    @Override
    public FingerResult tcGetDevFWInfo() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public int tcDevDetect(int nPort, String sPort) {
        // Returns 0 for any port; no comm call is made.
        return 0;
    }

    @Override
    public FingerResult tcGetDevSn() {
        if(isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        // Setting busy here is what lets a concurrent tcCancel pass its isBusy check and reach
        // setCancel during the read.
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
        // Only signals cancel while an operation holds the busy flag; an idle call is a no-op that
        // still returns 0.
        if (mComm.isBusy()) {
            mComm.setCancel();
        }
        return 0;
    }

    @Override
    public boolean isConnected() {
        // Always false in this class, regardless of the comm object's state.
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
        // The comm method's order is fid, timeout, callback, unlike this method's fid, callback,
        // timeout.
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
        // setEntroll takes the timeout first and the callback second.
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
        // Returns null, not a FingerResult; callers must handle that.
        return null;
    }
}
