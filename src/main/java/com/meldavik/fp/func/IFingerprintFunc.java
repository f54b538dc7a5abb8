/*
 * Defines the common contract that each device-specific fingerprint implementation extends, so
 * callers can drive different readers through one type. Operations a device must provide are
 * abstract. Optional ones have defaults that report TCY_NSUP in a FingerResult, except that the
 * String[] key and finger methods default to null and tcSetDevTLV returns null, so callers of
 * those must check for null. A subclass overrides only what its device supports.
 */
package com.meldavik.fp.func;

import android.os.Handler;

import com.meldavik.fp.comm.MsgCallback;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.FpConst;

public abstract class IFingerprintFunc {
    /**
     * Stored by setHandler for subclasses to use; nothing in this class reads it.
     */
    protected Handler mHandler;

    public abstract FingerResult tcGetDevFWInfo();
    public abstract int tcDevDetect(int nPort, String sPort);
    public abstract FingerResult tcGetDevSn();
    public FingerResult tcGetDevFlash(){
        return new FingerResult(FpConst.TCY_NSUP);
    }
    public FingerResult tcSetDevFlash(String sn){
        return new FingerResult(FpConst.TCY_NSUP);
    }
    public abstract FingerResult tcGetImage(int nTimeout);
    public abstract int tcIsPressed(int nTimeout);
    public abstract FingerResult tcGetFeature(int nTimeout);

    /**
     * These overloads differ only in argument types, so a subclass must match the exact signature
     * to replace a default. An overload left unmatched keeps returning TCY_NSUP.
     */
    public FingerResult tcGetFeature(int nTimeout, boolean getImg){
        return new FingerResult(FpConst.TCY_NSUP);
    }

    public FingerResult tcGetFeature(int nTimeout, int encryptId) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    public abstract FingerResult tcGetTemplate(int nTimeout);
    public abstract FingerResult tcSetSecurityLevel(int level);
    public abstract FingerResult tcEnroll(MsgCallback callback, int timeout);
    public FingerResult tcEnroll(MsgCallback callback,boolean isGetImg, int timeout){
        return new FingerResult(FpConst.TCY_NSUP);
    }
    public FingerResult tcEnroll(MsgCallback callback, int timeout,int encrypttype){return new FingerResult(FpConst.TCY_NSUP);}
    public FingerResult tcEnroll(MsgCallback callback, int timeout,boolean isEncrypt,int encrypttype){return new FingerResult(FpConst.TCY_NSUP);}
    public abstract FingerResult tcSetEnrollImageCount(int newCount);
    public abstract FingerResult tcVerify(long fid, MsgCallback callback, int timeout);
    public abstract FingerResult tcSetTemplate(long fid, byte[] tpl);
    public abstract FingerResult tcBooTL();
    public abstract FingerResult tcHint();
    public FingerResult tcSetBaudRate(int baudRate) {
        return new FingerResult(FpConst.TCY_NSUP);
    }
    public FingerResult tcMatch(byte[] feature1, byte[] feature2, int security) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    public FingerResult tcMatch(byte[] feature1, int keyId, byte[] feature2, int euKeyId) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    public FingerResult tcPlayVoice(int voice1, int voice2) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    public abstract int tcCancel();
    public abstract boolean isConnected();
    public abstract FingerResult tcGetResult();
    public abstract boolean isCancel();
    public abstract boolean isBusy();

    public void setHandler(Handler handler){
        mHandler = handler;
    }

    /**
     * Same outcome as the other defaults, built through setStatus on an empty result instead of
     * the status constructor.
     */
    public FingerResult tcUpdate(byte[] updateData, byte[] sha1) {
        return new FingerResult().setStatus(FpConst.TCY_NSUP);
    }

    /**
     * The String[] defaults return null rather than an error array, so the null alone tells a
     * caller the device does not support the call.
     */
    public String[] loadMainKey(int iAlgorithm, int iKeyId, String strKey){
        return null;
    }

    public String[] loadWorkKey(int iMainKeyId, int iKeyId, String strKey){
        return null;
    }

    public String[] registerFinger(boolean bEncrypt, int iWorkKeyId, String strTimeout){
        return null;
    }
    public String[] readFinger(boolean bEncrypt, int iWorkKeyId, String strTimeout){
        return null;
    }
    public String[] readFingerAndMatch(String strFinFeatur, String strTimeout){
        return null;
    }
    public String[] calculateData(String strInput, int iMode, int iKeyId){
        return null;
    }
    public String[] isKeyExist(int deviceType, int keyType, int keyId){
        return null;
    }

    public FingerResult setBaudrate(int baudrate){
        return new FingerResult(FpConst.TCY_NSUP);
    }

    /**
     * Unlike its neighbours, returns null instead of a TCY_NSUP result.
     */
    public FingerResult tcSetDevTLV(String tlvDevSn, String tlvDevSrt) {return null;}

    public FingerResult tcDevRegister(int id, byte[] bytes) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    public FingerResult tcDevSearch(byte[] feature) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    public FingerResult tcDevDelete(int id) {
        return new FingerResult(FpConst.TCY_NSUP);
    }

    public FingerResult tcDevGetIdList() {
        return new FingerResult(FpConst.TCY_NSUP);
    }


}
