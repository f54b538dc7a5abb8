/*
 * Adapts the fingerprint function set to a device reached through HidIDCComm, forwarding each
 * supported call to that object and shaping results for two kinds of callers. Most device calls
 * follow one order: refuse with TCY_BUSY while the shared busy flag on mComm is set, set it, make
 * one comm call, then clear it. This lets only one device operation run at a time through this
 * object, and lets tcCancel signal the one in flight. FingerResult methods return comm results,
 * with match scores below a pass mark turned into TCY_FAIL. String[] methods build a four-slot
 * reply through initResult, busyResult and errorResult.
 */
package com.meldavik.fp.func;

import android.util.Base64;

import com.meldavik.fp.comm.HidIDCComm;
import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpCoder;
import com.meldavik.fp.util.FpConst;

public class HidIDCFuncImpl extends IFingerprintFunc {

    private final static String TAG = HidIDCFuncImpl.class.getSimpleName();
    /**
     * The only device link. Busy and cancel state live on it rather than here, so isBusy, isCancel
     * and tcCancel all read or write it.
     */
    private HidIDCComm mComm;

    public HidIDCFuncImpl(HidIDCComm mComm) {
        this.mComm = mComm;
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
        if(isBusy()){
            return FpConst.TCY_BUSY;
        }
        mComm.setBusy(true);
        int nRet = mComm.isDetectFinger();
        mComm.setBusy(false);
        return nRet;
    }

    @Override
    public FingerResult tcGetFeature(int nTimeout) {
        // Defaults to encryptId -1 and true for both isHint and isGetImg, going through the
        // four-argument overload below and so through the same busy handling.
        return tcGetFeature(nTimeout, -1, true, true);
    }

    @Override
    public FingerResult tcGetFeature(int nTimeout, int encryptId) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetFeature(nTimeout,encryptId);
        mComm.setBusy(false);
        return result;
    }

    /**
     * Not declared in the base class, so only callers holding this concrete type reach it; the two
     * flags are passed to the comm unchanged.
     */
    public FingerResult tcGetFeature(int nTimeout, int encryptId, boolean isHint, boolean isGetImg) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetFeature(nTimeout,encryptId,isHint,isGetImg);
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
        // The pass mark is 60, or the security argument when that is higher.
        FingerResult result = new FingerResult();
        // Arguments are checked before the busy flag, so a null feature yields TCY_PARA even while
        // another operation runs.
        if(feature == null || template == null){
            return result.setStatus(FpConst.TCY_PARA);
        }

        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        result = mComm.tcMatch(feature, template);
        mComm.setBusy(false);

        // A device error keeps its status. Otherwise a score below the pass mark turns into status
        // -1 while the score stays on the result.
        if(result.getStatus() >= 0 && result.getScore() < Math.max(60, security)){
            return result.setStatus(FpConst.TCY_FAIL);
        }
        return result;
    }

    @Override
    public FingerResult tcMatch(byte[] feature1, int encryptId1, byte[] feature2, int encryptId2) {
        FingerResult result = new FingerResult();
        if(feature1 == null || feature2 == null){
            return result.setStatus(FpConst.TCY_PARA);
        }

        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        result = mComm.tcMatch(feature1, encryptId1, feature2, encryptId2);
        mComm.setBusy(false);

        // Unlike the three-argument overload, the pass mark is fixed at 60. A score of 59 with
        // non-negative status becomes TCY_FAIL, 60 passes, and a negative device status is
        // returned as is.
        if(result.getStatus() >= 0 && result.getScore() < 60){
            return result.setStatus(FpConst.TCY_FAIL);
        }
        return result;
    }

    @Override
    public int tcCancel() {
        // Cancel is only requested while an operation holds the busy flag; otherwise nothing is
        // sent, and 0 is returned in both cases.
        if(mComm.isBusy()){
            mComm.setCancel();
        }
        return 0;
    }

    @Override
    public boolean isConnected() {
        // While an operation is running the link is reported as connected without querying the
        // comm.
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
        // Uses encryptId -1 through the three-argument overload, which passes isEncrypt false and
        // does not range-check the id.
        return tcEnroll(callback, timeout, -1);
    }

    @Override
    public FingerResult tcEnroll(MsgCallback callback, int timeout, int encryptId) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }

        mComm.setBusy(true);
        // Encryption is always off on this path; only the four-argument overload below lets the
        // caller turn it on.
        FingerResult fingerResult = mComm.tcEnroll(timeout,false,encryptId,callback);
        mComm.setBusy(false);

        return fingerResult;
    }

    @Override
    public FingerResult tcEnroll(MsgCallback callback, int timeout, boolean isEncrypt, int encryptId) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }

        // The id must lie in 1..20 even when isEncrypt is false, so 0 or 21 returns TCY_PARA
        // without touching the busy flag.
        if(encryptId < 1 || encryptId> 20){
            return new FingerResult(FpConst.TCY_PARA);
        }

        mComm.setBusy(true);
        FingerResult fingerResult = mComm.tcEnroll(timeout,isEncrypt, encryptId, callback);
        mComm.setBusy(false);

        return fingerResult;
    }

    @Override
    public FingerResult tcBooTL() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcHint() {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    @Override
    public FingerResult tcPlayVoice(int voiceId, int times) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        // Voice playback goes through the comm's hint call with the voice id and repeat count,
        // while tcHint itself reports TCY_NSUP.
        FingerResult result = mComm.tcHint(voiceId, times);
        mComm.setBusy(false);
        return result;
    }

    @Override
    public FingerResult tcUpdate(byte[] updateData, byte[] sha1) {
        if(isBusy()){
            return new FingerResult(FpConst.TCY_BUSY);
        }
        mComm.setBusy(true);
        FingerResult fingerResult = mComm.tcUpdate(updateData, sha1);
        mComm.setBusy(false);

        return fingerResult;
    }

    @Override
    public String[] loadMainKey(int iAlgorithm, int iKeyId, String strKey) {
        // Starts from the success reply; on failure errorResult overwrites the first two slots in
        // place.
        String[] result = initResult();

        if(isBusy()){
            return busyResult(result);
        }

        // Key slots are numbered 1 to 20 here, as in the other key and encryption methods. An id
        // outside that range is rejected before the hex key is parsed or the device is touched.
        if(iKeyId < 1 || iKeyId > 20){
            return errorResult(FpConst.TCY_PARA, result);
        }

        byte[] bKey = FpCoder.hexStringToBytes(strKey);
        mComm.setBusy(true);
        int ret = mComm.loadMainKey(iAlgorithm,iKeyId,bKey);
        mComm.setBusy(false);

        // Success is a strictly positive return. Zero or any negative value goes through
        // errorResult, so a 0 that no case matches comes back as code "0" with the unknown-error
        // message.
        if(ret > 0){
            return result;
        }else{
            return errorResult(ret,result);
        }
    }

    @Override
    public String[] loadWorkKey(int iMainKeyId, int iKeyId, String strKey) {
        String[] result = initResult();

        if(isBusy()){
            return busyResult(result);
        }

        if(iKeyId < 1 || iKeyId > 20){
            return errorResult(FpConst.TCY_PARA, result);
        }

        byte[] bKey = FpCoder.hexStringToBytes(strKey);
        mComm.setBusy(true);
        int ret = mComm.loadWorkKey(iMainKeyId,iKeyId,bKey);
        mComm.setBusy(false);

        if(ret > 0){
            return result;
        }else{
            return errorResult(ret,result);
        }
    }

    @Override
    public String[] registerFinger(boolean bEncrypt, int iWorkKeyId, String strTimeout) {
        String[] result = initResult();

        if(isBusy()){
            return busyResult(result);
        }

        // The work key id is only range-checked when encryption is requested; with bEncrypt false
        // any id is passed on.
        if(bEncrypt && (iWorkKeyId < 1 || iWorkKeyId > 20)){
            return  errorResult(FpConst.TCY_PARA, result);
        }

        // strTimeout is parsed as a whole number and multiplied by 1000, so "5" reaches the comm
        // as 5000. A non-numeric string throws NumberFormatException before the busy flag is set.
        long timeout = Integer.parseInt(strTimeout)*1000;
        mComm.setBusy(true);
        FingerResult fingerResult = mComm.registerFinger(bEncrypt, iWorkKeyId, timeout);
        mComm.setBusy(false);

        if(fingerResult.getStatus() >= 0){
            // On success the message slot is replaced by the Base64 template, and slot 2 holds the
            // Base64 raw bytes, both without line breaks.
            result[1] = Base64.encodeToString(fingerResult.getTemplate(), Base64.NO_WRAP);
            result[2] = Base64.encodeToString(fingerResult.getRawBytes(),Base64.NO_WRAP);
        }else{
            return errorResult(fingerResult.getStatus(),result);
        }

        return result;
    }

    @Override
    public String[] readFinger(boolean bEncrypt, int iWorkKeyId, String strTimeout) {
        String[] result = initResult();

        if(isBusy()){
            return busyResult(result);
        }

        if(bEncrypt && (iWorkKeyId < 1 || iWorkKeyId > 20)){
            return  errorResult(FpConst.TCY_PARA, result);
        }

        long timeout = Integer.parseInt(strTimeout)*1000;
        mComm.setBusy(true);
        FingerResult fingerResult = mComm.readFinger(bEncrypt, iWorkKeyId, timeout);
        mComm.setBusy(false);

        if(fingerResult.getStatus() >= 0){
            // Slot layout differs from registerFinger: slot 1 is set to "0", the template moves to
            // slot 2 and the raw bytes to slot 3.
            result[1] = "0";
            result[2] = Base64.encodeToString(fingerResult.getTemplate(), Base64.NO_WRAP);
            result[3] = Base64.encodeToString(fingerResult.getRawBytes(),Base64.NO_WRAP);
        }else{
            return errorResult(fingerResult.getStatus(),result);
        }

        return result;
    }

    @Override
    public String[] readFingerAndMatch(String strFinFeatur, String strTimeout) {
        String[] result = initResult();

        if(isBusy()){
            return busyResult(result);
        }

        long timeout = Integer.parseInt(strTimeout)*1000;
        // The feature arrives as Base64 and is decoded before the busy flag is set, so malformed
        // input throws without leaving the flag set.
        byte[] temp = Base64.decode(strFinFeatur,Base64.DEFAULT);
        mComm.setBusy(true);
        FingerResult fingerResult = mComm.readFingerAndMatch(temp, timeout);
        mComm.setBusy(false);

        if(fingerResult.getStatus() >= 0){
            // On success slot 1 carries the match score as a decimal string; no pass mark is
            // applied here, unlike tcMatch.
            result[1] = fingerResult.getScore() + "";
        }else{
            return errorResult(fingerResult.getStatus(),result);
        }

        return result;
    }

    @Override
    public String[] calculateData(String strInput, int iMode, int iKeyId) {
        String[] result = initResult();

        if(isBusy()){
            return busyResult(result);
        }

        if(iKeyId < 1 || iKeyId > 20){
            return errorResult(FpConst.TCY_PARA, result);
        }
        byte[] srcTemp = FpCoder.hexStringToBytes(strInput);
        byte[]src = null;
        // Pad the input to a multiple of 16 bytes when encrypting
        int reNum=srcTemp.length%16;
        // Only encryption pads. A 20-byte input has reNum 4 and grows to 20 + 16 - 4 = 32 bytes,
        // with the extra 12 left as zero bytes; input for decryption keeps its own length.
        if(reNum>0 && iMode == 0){
            src=new byte[srcTemp.length+16-reNum];
            System.arraycopy(srcTemp,0,src,0,srcTemp.length);
        }else{
            src=srcTemp;
        }
        // The output buffer has the same length as the possibly padded input, and its hex form
        // becomes slot 1 on success.
        byte[] des=new byte[src.length];
        mComm.setBusy(true);
        int ret = 0;
        // Mode 0 encrypts and every other mode value decrypts.
        if(iMode == 0){
            ret = mComm.encryptData(src,des,iKeyId);
        }else{
            ret = mComm.decryptData(src,des,iKeyId);
        }

        mComm.setBusy(false);

        if(ret > 0){
            result[1] = FpCoder.bytesToHexString(des);
        }else{
            return errorResult(ret,result);
        }

        return result;
    }

    @Override
    public String[] isKeyExist(int deviceType, int keyType, int keyId) {
        String[] result = initResult();

        if(isBusy()){
            return busyResult(result);
        }

        if(keyId < 1 || keyId > 20){
            return errorResult(FpConst.TCY_PARA, result);
        }

        mComm.setBusy(true);
        // Success means a positive return from the comm; any other value is mapped through
        // errorResult.
        int ret = mComm.isKeyExist(deviceType,keyType, keyId);
        mComm.setBusy(false);
        if(ret > 0){
            return result;
        }else{
            return errorResult(ret,result);
        }
    }

    /**
     * Four slots: status code, message, and two payload slots that start empty and are filled only
     * by the finger-reading methods.
     */
    private String[] initResult(){

        return new String[]{"0","操作成功","",""};
    }

    /**
     * Only the first two slots change, and the code "-14" is set here directly rather than mapped
     * through errorResult.
     */
    private String[] busyResult(String[] result){
        result[0] = "-14";
        result[1] = "设备忙";
        return result;
    }

    /**
     * Maps internal FpConst status codes to outward numeric strings, each with a fixed message. A
     * code without a case is written as its own number, so -99 becomes "-99" with the
     * unknown-error message. Mutates and returns the array it is given.
     */
    private String[] errorResult(int errCode ,String[] result) {

        switch (errCode) {
            case FpConst.TCY_NLNK:{
                result[0] = "-15";
                result[1] = "设备断开";
                break;
            }
            case FpConst.TCY_PARA:{
                result[0] = "-3";
                result[1] = "参数错误";
                break;
            }
            case FpConst.TCY_TMOT:{
                result[0] = "-13";
                result[1] = "超时";
                break;
            }
            case FpConst.TCY_EMPT:{
                result[0] = "-4";
                result[1] = "不存在";
                break;
            }
            case FpConst.TCY_NSAM:{
                result[0] = "-6";
                result[1] = "不是同一个手指";
                break;
            }
            case FpConst.TCY_CNCL:{
                result[0] = "-17";
                result[1] = "取消操作";
                break;
            }
            default:{
                result[0] = errCode + "";
                result[1] = "未知错误";
                break;}
        }
        return result;
    }
}
