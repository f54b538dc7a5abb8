/*
 * Adapts the fingerprint function set to a device reached through LaserXAESComm. Device info,
 * serial number, baud change, image, feature and in-device template calls follow the busy-flag
 * order: check isBusy, set the flag on the comm, make one call, then clear it. Matching is done on
 * the host through the TCFP library instead of the device, while press detection and hints go
 * straight to the comm without the busy check. Enrolment, verification and most settings report
 * TCY_NSUP.
 */
package com.meldavik.fp.func;

import android.os.Handler;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.comm.LaserXAESComm;
import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public class LaserXAESFuncImpl extends IFingerprintFunc {
    private final static String TAG = LaserXAESFuncImpl.class.getSimpleName();
    /**
     * Holds the busy, cancel and init state that isBusy, isCancel, tcCancel and tcMatch read.
     */
    private LaserXAESComm mComm = null;
    private boolean isCancel ;

    public LaserXAESFuncImpl(LaserXAESComm comm) {
        this.mComm = comm;
    }

    @Override
    public int tcIsPressed(int nTimeout) {
        // nTimeout is ignored, and the call goes to the comm even while another operation holds
        // the busy flag.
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
        if(mComm.isBusy()){
            mComm.setCancel();
        }
        return 0;
    }

    @Override
    public FingerResult tcGetDevFWInfo() {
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
        // Detection reports TCY_NSUP as a plain int status.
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
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcBaudChange(baudRate);
        mComm.setBusy(false);
        return result;
    }


    @Override
    public FingerResult tcGetImage(int nTimeout) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }

        mComm.setBusy(true);
        FingerResult result = mComm.tcGetImg(nTimeout);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetFeature(int nTimeout) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetFeature(nTimeout);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetTemplate(int nTimeout) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        // The template comes from the comm's in-device registration call with the given timeout.
        FingerResult result = mComm.tcRegisterInDev(nTimeout);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetResult() {
        // Returns null rather than a FingerResult, so callers must check for null before reading a
        // status.
        return null;
    }

    @Override
    public FingerResult tcMatch(byte[] feature1, byte[] feature2, int security) {
        // The init check comes first, so an uninitialised comm yields status -19 even when the
        // features are null.
        if(!mComm.isInitOk()){
            return new FingerResult(-19);
        }
        FingerResult result = new FingerResult();
        if(feature1 == null || feature2 == null){
            return result.setStatus(FpConst.TCY_PARA);
        }
        // Scored on the host through TCFP without touching the busy flag. security is not
        // used.
        int score = TCFP.getInstance().TCFP_FeatureMatch(feature1,feature1.length,feature2,feature2.length);
        result.setScore(score);
        // A score of 59 becomes TCY_FAIL with the score still set; 60 or more returns the result
        // unchanged.
        boolean isOk = score >= 60;
        if(!isOk){
            return result.setStatus(FpConst.TCY_FAIL);
        }
        return result;
    }

    @Override
    public FingerResult tcSetSecurityLevel(int level) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcVerify(long fid, MsgCallback callback, int timeout){
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcSetTemplate(long fid, byte[] tpl) {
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
        return mComm.isCancel();
    }

    @Override
    public FingerResult tcHint() {
        // Passed straight to the comm without the busy check or flag.
        return mComm.tcHint();
    }
}
