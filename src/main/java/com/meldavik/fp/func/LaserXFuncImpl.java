/*
 * Adapts the IFingerprintFunc operations to a LaserXComm link and to the TCFP matcher on the host.
 * Each device operation first checks the link's busy flag and returns a busy result if it is set.
 * Otherwise it sets the flag, calls the matching LaserXComm method and clears the flag before
 * returning that method's result. The flag therefore serializes calls made through this object.
 * Matching runs in TCFP once the link reports init ok, and operations the link lacks return
 * TCY_NSUP without touching it.
 */
package com.meldavik.fp.func;

import android.os.Handler;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.comm.LaserXComm;
import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public class LaserXFuncImpl extends IFingerprintFunc {
    private static final String TAG = LaserXFuncImpl.class.getSimpleName();
    /**
     * Link that every device call goes through; it is set once by the constructor and also holds
     * the busy, cancel and connection state.
     */
    private LaserXComm mComm = null;
    private boolean isCancel;

    public LaserXFuncImpl(LaserXComm comm){
        mComm = comm;
    }

    @Override
    public int tcIsPressed(int nTimeout) {
        // Asks the link once whether a finger is on the sensor; nTimeout is not passed on, so this
        // call does not wait.
        return mComm.tcIsPressed();
    }

    @Override
    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    @Override
    public boolean isBusy() {
        return mComm.isBusy();

    }

    @Override
    public boolean isConnected() {
        return mComm.isConnected();
    }

    private boolean check(){
        return true;
    }


    @Override
    public int tcCancel() {
        // Cancel is only requested while an operation holds the busy flag; when the link is idle
        // nothing is sent and 0 is still returned.
        if (mComm.isBusy()){
            mComm.setCancel();
        }
        return 0;
    }

    @Override
    public FingerResult tcGetDevFWInfo() {
        // Busy check, flag set, link call, flag clear is the pattern every device call below
        // follows, so a second caller arriving while the flag is set gets a busy result instead of
        // a concurrent device call.
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult fpRet = mComm.getDevInfo();
        mComm.setBusy(false);
        return fpRet;
    }

    @Override
    public int tcDevDetect(int nPort, String sPort) {
        return FpConst.TCY_NSUP;
    }

    @Override
    public FingerResult tcGetDevSn() {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.getDevSn();
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcSetBaudRate(int baudRate) {
        if (isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcBaudChange(baudRate);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetImage(int nTimeout) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetImg(nTimeout);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult  tcGetFeature(int nTimeout) {
        if (isBusy()) {
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetFeature(nTimeout);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetTemplate(int nTimeout) {
        if (isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        // Template capture is carried out by the link's in-device registration call.
        FingerResult result = mComm.tcRegisterInDev(nTimeout);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetResult() {
        // Returns null rather than a result object, so callers must check for null.
        return null;
    }

    @Override
    public FingerResult tcMatch(byte[] feature, byte[] template, int security) {
        // Matching is refused with status -19 until the link reports that its initialization has
        // finished; the null check on the arrays only comes after that.
        if(!mComm.isInitOk()){
            return new FingerResult(-19);
        }
        FingerResult result = new FingerResult();
        if (feature == null || template == null){
            return result.setStatus(FpConst.TCY_PARA);
        }
        // Scores the feature against the template in the TCFP library over the full length of each
        // array; no device call is made, so the busy flag is not used.
        int score = TCFP.getInstance().TCFP_FeatureMatch(feature, feature.length, template, template.length);
        result.setScore(score);

        // Below 60 (or security when that is higher) the status becomes -1 but the score stays
        // set. A score of 59 gives status -1 with score 59, while 60 leaves the default status.
        if (score < Math.max(60, security)){
            return result.setStatus(FpConst.TCY_FAIL);
        }
        return result;
    }

    @Override
    public FingerResult tcSetSecurityLevel(int level) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcVerify(long fid, MsgCallback callback, int timeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcSetTemplate(long fid, byte[] data) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcEnroll(MsgCallback callback, int timeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcSetEnrollImageCount(int newCount) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcBooTL() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public boolean isCancel() {
        // Cancel state is read from the link, not from this object.
        return mComm.isCancel();
    }

    @Override
    public FingerResult tcHint() {
        // Passed straight to the link without the busy guard.
        return mComm.tcHint();
    }
}
