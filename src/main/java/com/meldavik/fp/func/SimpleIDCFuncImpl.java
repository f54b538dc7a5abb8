/*
 * Adapts IFingerprintFunc to a SimpleIDCComm link. Device info, serial, image, feature and
 * enrollment calls hold the link's busy flag around a single link call, and return a busy result
 * if the flag is already set. Matching runs on the host in TCFP after the link reports init ok,
 * and operations this link lacks return TCY_NSUP. tcDevDetect and tcIsPressed return 0 without
 * device access.
 */
package com.meldavik.fp.func;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.comm.SimpleIDCComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public class SimpleIDCFuncImpl extends IFingerprintFunc {
    private SimpleIDCComm mComm;

    public SimpleIDCFuncImpl(SimpleIDCComm comm) {
        mComm = comm;
    }

    @Override
    public FingerResult tcGetDevFWInfo() {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);

        // Uses the busy guard so device info is not requested while another operation is running.
        FingerResult result = mComm.getDevInfo();

        mComm.setBusy(false);
        return result;
    }

    @Override
    public int tcDevDetect(int nPort, String sPort) {
        return 0;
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
    public int tcIsPressed(int nTimeout) {
        return 0;
    }

    @Override
    public FingerResult tcGetFeature(int nTimeout) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);

        // The feature comes from the link; matching it against a template is done separately by
        // tcMatch.
        FingerResult result = mComm.tcGetFeature(nTimeout);

        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetTemplate(int nTimeout) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcSetEnrollImageCount(int newCount) {
        return new FingerResult(FpConst.TCY_NSUP);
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
        // Scores over the full length of each array on the host, so the busy flag is neither
        // checked nor set.
        int score = TCFP.getInstance().TCFP_FeatureMatch(feature, feature.length, template, template.length);
        result.setScore(score);

        // Below 60 (or security when that is higher) the status becomes -1 with the score kept,
        // so 59 gives -1 and score 59.
        if (score < Math.max(60, security)){
            return result.setStatus(FpConst.TCY_FAIL);
        }
        return result;
    }

    @Override
    public int tcCancel() {
        // Cancel is only forwarded while the busy flag is set; 0 is returned either way.
        if (mComm.isBusy()){
            mComm.setCancel();
        }
        return 0;
    }

    @Override
    public boolean isConnected() {
        // Busy counts as connected, so the link is only asked when no operation is running.
        if(isBusy()){
            return true;
        }

        return mComm.isConnected();
    }

    @Override
    public FingerResult tcGetResult() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public boolean isBusy() {
        return mComm.isBusy();
    }

    @Override
    public boolean isCancel() {
        // Cancel state is read from the link, not from this object.
        return mComm.isCancel();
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
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);

        // The callback is handed to the link unchanged, inside the busy guard.
        FingerResult result = mComm.tcEnroll(timeout,callback);

        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcBooTL() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcHint() {
        // Passed straight to the link without the busy guard.
        return mComm.tcHint();
    }
}
