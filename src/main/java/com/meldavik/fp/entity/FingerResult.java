/*
 * A mutable result holder that the fingerprint function classes return. It carries a status code
 * plus whichever payloads an operation fills in: image, raw and compressed bytes, template,
 * scores, ids, MAC and key bytes. Callers either construct it with a status alone or construct it
 * empty and set only what their operation produces. Every other field stays null or zero, except
 * the id, which starts at -1. The setters for status, image and quality return this so they can be
 * chained, as HIDFuncImpl.tcMatch does with setStatus.
 */
package com.meldavik.fp.entity;

import java.util.ArrayList;
import java.util.List;

public class FingerResult {
    int mStatus;
    String mResult;
    byte[] mImgBytes;
    byte[] mICBCImgBytes;
    byte[] mRawBytes;
    byte[] mCompressRawBytes;
    byte[] mTemplate;
    int mScore;
    /**
     * Starts at -1 rather than 0, so a result whose id was never set reads differently from one
     * holding id 0.
     */
    int mId = -1;
    int mQtyScore;
    /**
     * Starts as an empty list rather than null, so getIdList returns a usable list until setIdList
     * replaces the reference, possibly with null.
     */
    List<Integer> mIdList = new ArrayList<>();
    /**
     * Public 28-byte buffer allocated with every instance and all zeros until a caller writes into
     * it; it has no accessor and toString leaves it out.
     */
    public byte[] head = new byte[0x1c];   //28
    byte[] mMacBytes;
    byte[] mCryImageBytes;

    //SM4密钥信息
    byte[] mSM4DataKey;
    byte[] mSM4MACKey;


    public byte[] getCompressRawBytes() {
        return mCompressRawBytes;
    }

    public void setCompressRawBytes(byte[] compressRawBytes) {
        mCompressRawBytes = compressRawBytes;
    }

    public byte[] getRawBytes() {
        return mRawBytes;
    }

    public void setRawBytes(byte[] rawBytes) {
        mRawBytes = rawBytes;
    }

    public int getScore() {
        return mScore;
    }

    public void setScore(int score) {
        mScore = score;
    }

    public byte[] getTemplate() {
        return mTemplate;
    }

    public void setTemplate(byte[] template) {
        mTemplate = template;
    }

    public FingerResult() {
    }

    /**
     * Status-only constructor, used by the function classes for early exits such as busy or
     * unsupported answers.
     */
    public FingerResult(int status) {
        mStatus = status;
    }

    public byte[] getImgBytes() {
        return mImgBytes;
    }

    /**
     * Stores the caller's array reference as given and returns this so further setters can follow
     * in one expression.
     */
    public FingerResult setImgBytes(byte[] imgBytes) {
        mImgBytes = imgBytes;
        return this;
    }

    public int getStatus() {
        return mStatus;
    }

    public FingerResult setStatus(int status) {
        mStatus = status;
        return this;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }

    public int getId() {
        return mId;
    }

    public void setId(int id) {
        mId = id;
    }

    public List<Integer> getIdList() {
        return mIdList;
    }

    public void setIdList(List<Integer> idList) {
        mIdList = idList;
    }

    public int getQtyScore() {
        return mQtyScore;
    }

    public FingerResult setQtyScore(int qtyScore) {
        mQtyScore = qtyScore;
        return this;
    }

    public void setICBCImgBytes(byte[] mICBCImgBytes) {
        this.mICBCImgBytes = mICBCImgBytes;
    }

    public byte[] getICBCImgBytes() {
        return mICBCImgBytes;
    }

    public byte[] getMacBytes() {
        return mMacBytes;
    }

    public void setMacBytes(byte[] macBytes) {
        mMacBytes = macBytes;
    }

    public byte[] getCryImageBytes() {
        return mCryImageBytes;
    }

    public void setCryImageBytes(byte[] cryImageBytes) {
        mCryImageBytes = cryImageBytes;
    }

    public byte[] getSM4DataKey() {
        return mSM4DataKey;
    }

    public void setSM4DataKey(byte[] SM4DataKey) {
        mSM4DataKey = SM4DataKey;
    }

    public byte[] getSM4MACKey() {
        return mSM4MACKey;
    }

    public void setSM4MACKey(byte[] SM4MACKey) {
        mSM4MACKey = SM4MACKey;
    }

    /**
     * Prints only status, result text, score, id and quality; the byte arrays and the id list
     * never appear in the output.
     */
    @Override
    public String toString() {
        return "FingerResult{" +
                "mStatus=" + mStatus +
                ", mResult='" + mResult + '\'' +
                ", mScore=" + mScore +
                ", mId=" + mId +
                ", mQtyScore=" + mQtyScore +
                '}';
    }
}
