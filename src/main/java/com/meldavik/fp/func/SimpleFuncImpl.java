/*
 * Adapts IFingerprintFunc to a SimpleComm link, including flash read and write, TLV setup and
 * bootloader entry. Most device calls follow the same guard: return a busy result if the link's
 * flag is set, otherwise set it, call the link and clear it. tcIsPressed and isConnected also take
 * the flag, since both talk to the device; isConnected probes by reading device info. Matching
 * runs on the host in TCFP without an init check, and unsupported operations return TCY_NSUP.
 */
package com.meldavik.fp.func;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.comm.SimpleComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public class SimpleFuncImpl extends IFingerprintFunc {
    private SimpleComm mComm;

    public SimpleFuncImpl(SimpleComm simpleComm) {
        mComm = simpleComm;
    }

    @Override
    public FingerResult tcGetDevFWInfo() {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);

        FingerResult result = mComm.getDevInfo();

        mComm.setBusy(false);
        return result;
    }

    @Override
    public int tcDevDetect(int nPort, String sPort) {
        // Reports 0 for any port without probing.
        return 0;
    }

    @Override
    public FingerResult tcGetDevSn() {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);

        FingerResult result = mComm.tcGetDevSn();

        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcGetDevFlash() {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);

        FingerResult result = mComm.tcGetDevFlash();

        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcSetDevFlash(String data) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);

        FingerResult result = mComm.tcSetDevFlash(data);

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
        // Pressed state is an int, so busy is returned as the TCY_BUSY code itself rather than as
        // a result object; nTimeout is not passed to the link.
        if(isBusy()){
            return FpConst.TCY_BUSY;
        }
        mComm.setBusy(true);

        int nRet = mComm.tcIsPressed();

        mComm.setBusy(false);
        return nRet;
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
        return new FingerResult(FpConst.TCY_NSUP);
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
        // While another call holds the busy flag the device is assumed to be connected, which
        // avoids a second device call during that operation.
        if(isBusy()){
            return true;
        }
        mComm.setBusy(true);

        // Connection is inferred from a device info request: any status of 0 or more counts as
        // connected.
        boolean isConn = mComm.getDevInfo().getStatus() >= 0;

        mComm.setBusy(false);
        return isConn;
    }

    @Override
    public FingerResult tcGetResult() {
        return new FingerResult(FpConst.TCY_NSUP);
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
    public FingerResult tcSetEnrollImageCount(int newCount) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcBooTL() {
        // Bootloader entry is passed straight to the link without the busy guard.
        return mComm.tcBooTL();
    }

    @Override
    public boolean isBusy() {
        return mComm.isBusy();
    }

    @Override
    public boolean isCancel() {
        return mComm.isCancel();
    }

    @Override
    public FingerResult tcMatch(byte[] feature, byte[] template, int security) {
        // No init check precedes matching in the host TCFP library here. Below the pass mark (60,
        // or security when that is higher) the status becomes -1 with the score kept.
        FingerResult result = new FingerResult();
        if (feature == null || template == null){
            return result.setStatus(FpConst.TCY_PARA);
        }
        int score = TCFP.getInstance().TCFP_FeatureMatch(feature, feature.length, template, template.length);
        result.setScore(score);

        // With security 75 and a score of 70, the result is status -1 with score 70.
        if (score < Math.max(60, security)){
            return result.setStatus(FpConst.TCY_FAIL);
        }
        return result;
    }

    @Override
    public FingerResult tcHint() {
        // Passed straight to the link without the busy guard.
        return mComm.tcHint();
    }

    @Override
    public FingerResult tcSetDevTLV(String sn, String lic) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);

        // sn and lic go to the link unchanged while the busy flag is held.
        FingerResult result = mComm.tcSetDevTLV(sn,lic);

        mComm.setBusy(false);
        return result;
    }
}
