/*
 * Forwards device operations to an HidICBCFuncImpl and returns its status code or FingerResult
 * unchanged, with every call running synchronously on the caller's thread. The overloads that take
 * an Sm2flag pick between the SM2 and plain variants of image capture, feature extraction and
 * template composition. Cancellation is the one call that checks state first: it asks the
 * implementation whether a cancel is already in effect before forwarding.
 */
package com.meldavik.fp.client;

import android.content.Context;
import android.os.Handler;

import com.meldavik.fp.entity.FingerResult;
import com.meldavik.fp.func.HidICBCFuncImpl;

public class ICBCFingerClient {
    Handler mHandler;
    Context mContext;
    HidICBCFuncImpl mFingerprintFunc;
    private static final String TAG = TcFingerClient.class.getSimpleName();

    /**
     * The context is mandatory: a null one raises a RuntimeException before the implementation is
     * stored, and a non-null one supplies the main looper for mHandler.
     */
    public ICBCFingerClient(HidICBCFuncImpl fingerprintFunc, Context context) {
        mContext = context;
        if (mContext == null) {
            throw new RuntimeException("Context is null!");
        }
        mFingerprintFunc = fingerprintFunc;
        mHandler = new Handler(mContext.getMainLooper());
    }

    public int init() {
        return mFingerprintFunc.init();
    }

    public FingerResult getDevInfo() {
        return mFingerprintFunc.getDevInfo();
    }

    public FingerResult getDevID() {
        return mFingerprintFunc.getDevID();
    }

    public int setDFK(byte[] oldSik, byte[] newSik, byte[] dek) {
        return mFingerprintFunc.setDFK(oldSik, newSik, dek);
    }

    public int setDMK(byte[] mkknm, byte[] random, byte[] mkk, byte[] mic) {
        return mFingerprintFunc.setDMK(mkknm, random, mkk, mic);
    }

    public int setWorkKey(int keyIndex, byte[] random, byte[] wk, byte[] ek, byte[] mic) {
        return mFingerprintFunc.setWorkKey(keyIndex, random, wk, ek, mic);
    }

    public int setSM2Key(int keyAlg, byte[] cdata, byte[] pdata, byte[] random) {
        return mFingerprintFunc.setSM2Key(keyAlg, cdata, pdata, random);
    }

    public FingerResult getDevKeyInfo(int workIndex) {
        return mFingerprintFunc.getDevKeyInfo(workIndex);
    }

    public int beepAndLed() {
        return mFingerprintFunc.beepAndLed();
    }

    public FingerResult getImg(String random) {
        return mFingerprintFunc.getImg(random);
    }

    /**
     * Sm2flag 1 routes to getSM2Img; 0, 2 or any other value falls back to plain getImg, giving
     * the same result as the one-argument overload.
     */
    public FingerResult getImg(String random, int Sm2flag) {
        if (Sm2flag == 1) {
            return mFingerprintFunc.getSM2Img(random);
        } else {
            return mFingerprintFunc.getImg(random);
        }
    }

    public FingerResult getFeature(String random, int keyIndex) {
        return mFingerprintFunc.getFeature(random, keyIndex);
    }

    /**
     * Same flag rule as getImg: only 1 selects getSM2Feature, and every other value uses
     * getFeature with the same random and keyIndex.
     */
    public FingerResult getFeature(String random, int keyIndex, int Sm2flag) {
        if (Sm2flag == 1) {
            return mFingerprintFunc.getSM2Feature(random, keyIndex);
        } else {
            return mFingerprintFunc.getFeature(random, keyIndex);
        }
    }

    public int getImgQuality(byte[] imageData) {
        return mFingerprintFunc.getImgQuality(imageData);
    }

    public int isFingerPressed(int nmsec) {
        return mFingerprintFunc.isFingerPressed(nmsec);
    }

    public FingerResult composeTemplate(String random) {
        return mFingerprintFunc.composeTemplate(random);
    }

    /**
     * Only Sm2flag 1 selects composeSM2Template; any other value behaves like
     * composeTemplate(random).
     */
    public FingerResult composeTemplate(String random, int Sm2flag) {
        if (Sm2flag == 1) {
            return mFingerprintFunc.composeSM2Template(random);
        } else {
            return mFingerprintFunc.composeTemplate(random);
        }
    }

    public boolean isConnected() {
        return mFingerprintFunc.isConnected();
    }

    public boolean isCancel() {
        return mFingerprintFunc.isCancel();
    }

    public boolean isBusy() {
        return mFingerprintFunc.isBusy();
    }

    /**
     * Always returns 0. When the implementation already reports a cancel, it is not asked to
     * cancel again; otherwise tcCancel is forwarded and its outcome is not checked.
     */
    public int tcCancel() {
        if (isCancel()) {
            return 0;
        }
        mFingerprintFunc.tcCancel();
        return 0;
    }
}
