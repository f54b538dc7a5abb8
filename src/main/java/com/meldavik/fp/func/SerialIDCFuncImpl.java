/*
 * Adapts IFingerprintFunc to a SerialIDCComm link and adds string-array results for key loading
 * and finger capture. Device calls are guarded by the link's busy flag: they return busy if it is
 * set, otherwise set it, call the link and clear it. The key and finger methods return a four-slot
 * String array built by initResult, filled on success and rewritten by busyResult or errorResult
 * on failure. Slot 0 is a status code and slot 1 a message or data. Matching runs on the host
 * through TCFP, and the tcDev* store methods call the link directly without the busy flag.
 */
package com.meldavik.fp.func;

import android.os.Handler;
import android.util.Base64;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.comm.SerialIDCComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConst;

public class SerialIDCFuncImpl extends IFingerprintFunc {
    private static final String TAG = SerialIDCFuncImpl.class.getSimpleName();
    private SerialIDCComm mComm = null;
    private boolean isCancel;

    public SerialIDCFuncImpl(SerialIDCComm comm){
        mComm = comm;
    }

    @Override
    public int tcIsPressed(int nTimeout) {
        // Always reports 0 without asking the device.
        return 0;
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
        // Cancel is only forwarded while the busy flag is set; 0 is returned either way.
        if (mComm.isBusy()){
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
        return FpConst.TCY_NSUP;
    }

    @Override
    public FingerResult tcGetDevSn() {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult fpRet = mComm.getDevSn();
        mComm.setBusy(false);
        return fpRet;
    }

    @Override
    public FingerResult tcSetBaudRate(int baudRate) {
        // Busy is checked first, so this returns -14 while busy and -12 otherwise. No device call
        // is made.
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcGetImage(int nTimeout) {
        // Image capture is not offered on this link, but a busy link still takes priority over the
        // unsupported status.
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcGetFeature(int nTimeout) {
        // The single-argument form also fetches the image.
        return tcGetFeature(nTimeout,true);
    }

    @Override
    public FingerResult tcGetFeature(int nTimeout, boolean isGetImg) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        // The -1 and true are fixed arguments; only the timeout and the image flag come from the
        // caller.
        FingerResult fpRet = mComm.tcGetFeature(nTimeout, -1,true, isGetImg);
        mComm.setBusy(false);
        return fpRet;
    }

    @Override
    public FingerResult tcGetTemplate(int nTimeout) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        // As with image capture, busy is reported before the unsupported status.
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcGetResult() {
        // Returns null rather than a result object, so callers must check for null.
        return null;
    }

    @Override
    public FingerResult tcMatch(byte[] feature, byte[] template, int security) {
        // Matching is refused with status -19 until the link reports that its initialization has
        // finished.
        if(!mComm.isInitOk()){
            return new FingerResult(-19);
        }
        FingerResult result = new FingerResult();
        if (feature == null || template == null){
            return result.setStatus(FpConst.TCY_PARA);
        }
        int score = TCFP.getInstance().TCFP_FeatureMatch(feature, feature.length, template, template.length);
        result.setScore(score);

        // The pass mark is the larger of 60 and security. With security 80, a score of 70 gives
        // status -1 with score 70; a security of 40 leaves the mark at 60.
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
        // Delegates with encryptId -1, the same value the image-flag variant passes.
        return tcEnroll(callback,timeout,-1) ;
    }

    @Override
    public FingerResult tcEnroll(MsgCallback callback, boolean isGetImg, int timeout) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        // The false and -1 are fixed here; the callback is handed to the link unchanged.
        FingerResult fpRet = mComm.tcEnroll(timeout, false, -1,isGetImg,callback);
        mComm.setBusy(false);
        return fpRet;
    }
    @Override
    public FingerResult tcEnroll(MsgCallback callback, int timeout, int encryptId) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult fpRet = mComm.tcEnroll(timeout, false, encryptId,callback);
        mComm.setBusy(false);
        return fpRet;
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
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public String[] loadMainKey(int iAlgorithm, int iKeyId, String strKey) {
        // The result starts as success; only the failure paths below overwrite slots 0 and 1.
        String[] result  = initResult();
        if(isBusy()){
            return busyResult(result);
        }
        // Key slots 1 to 20 inclusive are accepted; 0 or 21 returns code -3 through errorResult
        // without any device call.
        if(iKeyId < 1 || iKeyId > 20){
            return errorResult(FpConst.TCY_PARA,result);
        }
        // strKey is hex text and is converted to bytes before the busy flag is taken.
        byte[] bKey = FpCoder.hexStringToBytes(strKey);
        mComm.setBusy(true);
        int ret = mComm.loadMainKey(iAlgorithm,iKeyId,bKey);
        mComm.setBusy(false);
        // Only a positive link return counts as success; anything else is mapped by errorResult.
        if(ret > 0){
            return result;
        }
        return errorResult(ret,result);
    }

    @Override
    public String[] loadWorkKey(int iMainKeyId, int iKeyId, String strKey) {
        String[] result  = initResult();
        if(isBusy()){
            return busyResult(result);
        }
        // Only the target slot iKeyId is range checked; iMainKeyId goes to the link as given.
        if(iKeyId < 1 || iKeyId > 20){
            return errorResult(FpConst.TCY_PARA,result);
        }
        byte[] bKey = FpCoder.hexStringToBytes(strKey);
        mComm.setBusy(true);
        int ret = mComm.loadWorkKey(iMainKeyId,iKeyId,bKey);
        mComm.setBusy(false);
        if(ret > 0){
            return result;
        }
        return errorResult(ret,result);
    }

    @Override
    public String[] registerFinger(boolean bEncrypt, int iWorkKeyId, String strTimeout) {
        String[] result  = initResult();
        if(isBusy()){
            return busyResult(result);
        }
        // The key slot range only matters when encrypting; with bEncrypt false, any iWorkKeyId
        // passes.
        if(bEncrypt && (iWorkKeyId < 1 || iWorkKeyId > 20)){
            return errorResult(FpConst.TCY_PARA,result);
        }
        // strTimeout is whole units multiplied by 1000, so "5" becomes 5000. Non-numeric text
        // makes parseInt throw NumberFormatException before the busy flag is set.
        long timeout = Integer.parseInt(strTimeout)*1000;
        mComm.setBusy(true);
        FingerResult fingerResult = mComm.registerFinger(bEncrypt,iWorkKeyId,timeout);
        mComm.setBusy(false);
        // On success slot 0 stays "0", slot 1 holds the template as Base64 without line breaks,
        // and slot 2 holds the raw bytes when present; otherwise slot 2 stays empty.
        if(fingerResult.getStatus() >= 0){
            result[1] = Base64.encodeToString(fingerResult.getTemplate(), Base64.NO_WRAP);
            if(fingerResult.getRawBytes() != null)
                result[2] = Base64.encodeToString(fingerResult.getRawBytes(), Base64.NO_WRAP);
            return result;
        }
        return errorResult(fingerResult.getStatus(),result);
    }

    @Override
    public String[] readFinger(boolean bEncrypt, int iWorkKeyId, String strTimeout) {
        String[] result  = initResult();
        if(isBusy()){
            return busyResult(result);
        }
        if(bEncrypt && (iWorkKeyId < 1 || iWorkKeyId > 20)){
            return errorResult(FpConst.TCY_PARA,result);
        }
        long timeout = Integer.parseInt(strTimeout)*1000;
        mComm.setBusy(true);
        FingerResult fingerResult = mComm.readFinger(bEncrypt,iWorkKeyId,timeout);
        mComm.setBusy(false);
        if(fingerResult.getStatus() >= 0){
            // The success layout differs from registerFinger: slot 1 is "0", slot 2 holds the
            // template and slot 3 holds the raw bytes.
            result[1] = "0";
            result[2] = Base64.encodeToString(fingerResult.getTemplate(), Base64.NO_WRAP);
            result[3] = Base64.encodeToString(fingerResult.getRawBytes(), Base64.NO_WRAP);
            return result;
        }
        return errorResult(fingerResult.getStatus(),result);
    }

    @Override
    public String[] readFingerAndMatch(String strFinFeatur, String strTimeout) {
        String[] result  = initResult();
        if(isBusy()){
            return busyResult(result);
        }
        long timeout = Integer.parseInt(strTimeout)*1000;
        // The feature arrives as Base64 and is decoded before the link is marked busy;
        // Base64.decode throws IllegalArgumentException on malformed input.
        byte[] temp = Base64.decode(strFinFeatur, Base64.DEFAULT);
        mComm.setBusy(true);
        FingerResult fingerResult = mComm.readFingerAndMatch(temp,timeout);
        mComm.setBusy(false);
        // Success puts the score as decimal text in slot 1, replacing the success message.
        if(fingerResult.getStatus() >= 0){
            result[1] = fingerResult.getScore()+"";
            return result;
        }
        return errorResult(fingerResult.getStatus(),result);
    }
    @Override
    public FingerResult setBaudrate(int baudrate) {
        // Uses the same busy guard as the other device calls, but goes to the link's own baud rate
        // method.
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult fingerResult = mComm.setBaudrate(baudrate);
        mComm.setBusy(false);
        return fingerResult;
    }

    /**
     * Slot 0 holds "0" and slot 1 a success message. Slots 2 and 3 start as empty strings, so any
     * slot left unfilled reads as empty, not null.
     */
    private String[] initResult(){
        String[] result = new String[4];
        result[0] = "0";
        result[1] = "操作成功";
        result[2] = "";
        result[3] = "";
        return result;
    }

    /**
     * Busy is reported as "-14" with its own message, separately from the mapping in errorResult.
     */
    private String[] busyResult(String[] result){
        result[0] = "-14";
        result[1] = "设备忙";
        return result;
    }

    /**
     * Maps FpConst error codes to fixed text codes and messages and leaves slots 2 and 3
     * untouched. A code without a case, for example a link return of -99, puts "-99" in slot 0
     * with a generic unknown-error message.
     */
    private String[] errorResult(int errorCode,String[] result){
        switch (errorCode){
            case FpConst.TCY_PARA:
                result[0] = "-3";
                result[1] = "参数错误";
                break;
            case FpConst.TCY_EMPT:
                result[0] = "-4";
                result[1] = "不存在";
                break;
            case FpConst.TCY_NSAM:
                result[0] = "-6";
                result[1] = "不是同一个手指";
                break;
            case FpConst.TCY_TMOT:
                result[0] = "-13";
                result[1] = "超时";
                break;
            case FpConst.TCY_NLNK:
                result[0] = "-15";
                result[1] = "设备断开";
                break;
            case FpConst.TCY_CNCL:
                result[0] = "-17";
                result[1] = "取消操作";
                break;
            default:
                result[0] = errorCode+"";
                result[1] = "未知错误";
                break;
        }
        return result;
    }

    @Override
    public FingerResult tcDevRegister(int id, byte[] fea) {
        // The device store calls go straight to the link without checking or setting the busy
        // flag.
        return mComm.tcDevRegister(id, fea);
    }

    @Override
    public FingerResult tcDevSearch(byte[] fea) {
        return mComm.tcDevSearch(fea);
    }

    @Override
    public FingerResult tcDevDelete(int id) {
        return mComm.tcDevDelete(id);
    }

    @Override
    public FingerResult tcDevGetIdList() {
        return mComm.tcDevGetIdList();
    }
}
