/*
 * Wraps an HidICBCComm to drive a fingerprint device for key and MAC downloads, image and feature
 * capture, and template composition. Capture and composition come in plain and SM2 variants that
 * take a random string. It also computes a host-side image quality score through TCFP. Each device
 * method uses one pattern: return -24, as an int or as a FingerResult status, if the comm is busy;
 * otherwise set the busy flag, make one blocking comm call, clear the flag and return the comm's
 * result. The flag is kept in the shared comm, and tcCancel only asks the comm to cancel while
 * that flag is set.
 */
package com.meldavik.fp.func;

import cn.meldavik.fingerprint.TCFP;

import com.meldavik.fp.comm.HidICBCComm;
import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.util.Logs;

public class HidICBCFuncImpl {
    private final static String TAG = HidICBCFuncImpl.class.getSimpleName();
    private HidICBCComm mComm;
    /**
     * A constant 28-byte array, the same length as FingerResult.head.
     */
    private final byte[] mImgHead = {83, 89, 84, 67, 0x05, 0x00, (byte) 0x98, 0x00, (byte) 0xc8, 0x00, (byte) 0x6b, 0x01, (byte) 0x6b, 0x01, 0x08, 0, 0, 0, 0, 0, (byte) 0xc0, (byte) 0x76, 0, 0, 0, 0, 0, 0};

    public HidICBCFuncImpl(HidICBCComm comm) {
        mComm = comm;
    }

    //设备初始化
    public int init() {
        // -24 is returned before the flag is touched, so a call already running keeps the busy
        // flag it set.
        if (isBusy()) {
            return -24;
        }
        // Initialisation runs under the same busy flag as every other device call, so it cannot
        // start while a capture or key download holds the comm.
        mComm.setBusy(true);
        int result = mComm.init();
        mComm.setBusy(false);
        return result;
    }

    //获得设备的固件版本信息
    public FingerResult getDevInfo() {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.getDevInfo();
        mComm.setBusy(false);
        return result;
    }

    //获取设备ID
    public FingerResult getDevID() {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.getDevSn();
        mComm.setBusy(false);
        return result;
    }

    //设置设备密钥和mac
    public int setDMK(byte[] keyName, byte[] keyVersion, byte[] key, byte[] mac) {
        if (isBusy()) {
            return -24;
        }
        mComm.setBusy(true);
        // The key name, version, key and MAC arrays reach the comm unchanged, with no length or
        // null checks here, and the comm's int status is returned as is.
        int result = mComm.setDMK(keyName, keyVersion, key, mac);
        mComm.setBusy(false);
        return result;
    }

    //下载设备密钥
    public int setDFK(byte[] keyName, byte[] keyVersion, byte[] key) {
        if (isBusy()) {
            return -24;
        }
        mComm.setBusy(true);
        int result = mComm.setDFK(keyName, keyVersion, key);
        mComm.setBusy(false);
        return result;
    }

    //下载工作密钥
    public int setWorkKey(int keyType, byte[] keyName, byte[] keyVersion, byte[] key, byte[] mac) {
        if (isBusy()) {
            return -24;
        }
        mComm.setBusy(true);
        int result = mComm.setWorkKey(keyType, keyName, keyVersion, key, mac);
        mComm.setBusy(false);
        return result;
    }

    //下载SM2密钥
    public int setSM2Key(int keyType, byte[] keyName, byte[] keyVersion, byte[] key) {
        if (isBusy()) {
            return -24;
        }
        mComm.setBusy(true);
        // Forwards to the comm's setSM2kKey with keyType and the arrays untouched.
        int result = mComm.setSM2kKey(keyType, keyName, keyVersion, key);
        mComm.setBusy(false);
        return result;
    }

    //查询密钥信息
    public FingerResult getDevKeyInfo(int keyType) {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        // keyType is passed through, and the returned FingerResult holds whatever key fields the
        // comm fills in.
        FingerResult result = mComm.getDevKeyInfo(keyType);
        mComm.setBusy(false);
        return result;
    }

    //打开蜂鸣器和LED灯
    public int beepAndLed() {
        if (isBusy()) {
            return -24;
        }
        mComm.setBusy(true);
        int result = mComm.beepAndLed();
        mComm.setBusy(false);
        return result;
    }

    //等待并获得指纹图像。
    public FingerResult getImg(String random) {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        // The caller's random string goes to the comm's one-frame capture, and the resulting
        // FingerResult is returned without inspection.
        FingerResult result = mComm.tcGetOneFrameImg(random);
        mComm.setBusy(false);
        return result;
    }

    //获得SM2图像信息
    public FingerResult getSM2Img(String random) {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetSM2OneFrameImg(random);
        mComm.setBusy(false);
        return result;
    }

    //从采集到的图像提取指纹特征。
    public FingerResult getFeature(String random, int pos) {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        // pos is passed straight through with the random string; no range check is made here.
        FingerResult result = mComm.tcGetFeature(random, pos);
        mComm.setBusy(false);
        return result;
    }

    //SM2从采集到的图像提取指纹特征。
    public FingerResult getSM2Feature(String random, int pos) {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.tcGetSM2Feature(random, pos);
        mComm.setBusy(false);
        return result;
    }

    //是否有手指按压
    public int isFingerPressed(int threshold) {
        if (isBusy()) {
            return -24;
        }
        mComm.setBusy(true);
        // threshold is given to the comm's press command as is, and its int reply is returned
        // unchanged.
        int result = mComm.spCmdPres(threshold);
        mComm.setBusy(false);
        return result;
    }

    //合成指纹模板
    public FingerResult composeTemplate(String random) {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        // Composition is a single comm call under the busy flag; this class keeps no record of
        // earlier captures, so that state belongs to the comm or the device.
        FingerResult result = mComm.composeTemplate(random);
        mComm.setBusy(false);
        return result;
    }

    //SM2合成指纹模板
    public FingerResult composeSM2Template(String random) {
        if (isBusy()) {
            return new FingerResult(-24);
        }
        mComm.setBusy(true);
        FingerResult result = mComm.composeSM2Template(random);
        mComm.setBusy(false);
        return result;
    }

    public int getImgQuality(byte[] raw) {
        // A null buffer scores 0 without calling TCFP, so a score of 0 can also mean no input was
        // given.
        if (raw == null) {
            return 0;
        }
        // Fixed attribute values passed to TCFP together with the buffer and its length; the score
        // itself comes from the library.
        int[] imageAttr = {0x98, 0xc8, 0x16b};
        int score = TCFP.getInstance().TCFP_GetQualityScore(raw, raw.length, imageAttr);
        // Every computed score is logged under this class's tag.
        Logs.i(TAG, "score:" + score);
        return score;
    }

    public boolean isBusy() {
        return mComm.isBusy();
    }

    public boolean isConnected() {
        // Reports connected while busy without querying the link, so no query reaches a comm that
        // an operation is using.
        if (isBusy()) {
            return true;
        }
        return mComm.isConnected();
    }

    public boolean isCancel() {
        return mComm.isCancel();
    }

    public int tcCancel() {
        // Cancel is signalled only while an operation holds the busy flag, and 0 is returned
        // whether or not anything was cancelled.
        if (mComm.isBusy()) {
            mComm.setCancel();
        }
        return 0;
    }
}
