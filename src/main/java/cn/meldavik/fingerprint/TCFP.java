/*
 * Wraps two native fingerprint engines, held in mFiner and mRedFiner, behind one process-wide
 * object that picks an engine for each call from FPConfig.getFeatureType(). The TCFP_ methods read
 * the feature type on every call and switch on it: the binary and Base64 family goes mostly to
 * mFiner, while the GA and international record types go to mRedFiner. Results are then rescaled,
 * re-encoded or replaced with fixed lengths. The FP_ methods at the end pass their arguments
 * straight to mRedFiner with no switch. Both engines are built when the instance is created, so
 * getInstance() must run before any call.
 */
package cn.meldavik.fingerprint;

import android.util.Base64;
import android.util.Log;

import cn.meldavik.algo.finer;
import cn.meldavik.algo.redfiner;

import com.meldavik.fp.util.FpConfig;
import com.meldavik.fp.util.Logs;

/**
 * 指纹算法接口
 */
public class TCFP {
    public final String TAG = this.getClass().getName();
    /**
     * Engine for the binary and Base64 family of feature types. It is created with the object and
     * kept for the object's lifetime.
     */
    private finer mFiner = new finer();
    private redfiner mRedFiner = new redfiner();
    /**
     * Dotted version strings are filled once, in the constructor, and never changed afterwards.
     */
    private String mFinerVersion;
    private String mRedFinerVersion;

    public TCFP(){
        short[] view = new short[4];
        mFiner.TcViewVersn(new int[]{0},new int[]{0},view);
        mFinerVersion = view[0]+"."+view[1]+"."+view[2]+"."+view[3];
        Logs.i(TAG,"view finer version:"+mFinerVersion);

        short[] red = new short[4];
        mRedFiner.TcViewVersn(new int[]{0},new int[]{0},red);
        mRedFinerVersion = red[0]+"."+red[1]+"."+red[2]+"."+red[3];
        Logs.i(TAG,"red finer version:"+mRedFinerVersion);

    }
    /**
     * volatile makes the fully built instance visible to other threads that read it without taking
     * the lock in getInstance().
     */
    private static volatile TCFP sInstance = null;

    /**
     * Uses double-checked locking. The unsynchronized null test avoids locking once the instance
     * exists, and the second test inside the lock stops two racing threads from each building an
     * instance, which would run the native version queries twice.
     */
    public static TCFP getInstance() {
        if (sInstance == null) {
            synchronized (TCFP.class) {
                if (sInstance == null) {
                    sInstance = new TCFP();
                }
            }
        }
        return sInstance;
    }

    public String getFinerVersion(){
        return mFinerVersion;
    }

    public String getRedFinerVersion(){
        return mRedFinerVersion;
    }

    /**
     * 初始化算法
     *
     * @param nJob   任务标识
     * @param szIn   对应功能的参数名
     * @param otrCfg 对应功能的参数值
     * @param nRet   功能执行的结果
     * @return 初始化结果，不支持的特征类型返回 -1
     */
    public int TCFP_Init(int nJob, String szIn, int[] otrCfg, int[] nRet) {
        int retVal = 0;
        // Only the GA and international types start mRedFiner through EcEnter. The result comes
        // back through nRet[0], so nRet needs at least one element. The binary and Base64 types
        // return 0 without any native call, and any other type returns -1.
        int featureType = FPConfig.getFeatureType();
        switch (featureType) {
            case FPConfig.FEATURE_TYPE_BIN:
            case FPConfig.FEATURE_TYPE_BASE64:
            case FPConfig.FEATURE_TYPE_363_500:
            case FPConfig.FEATURE_TYPE_NEWBASE64:
            case FPConfig.FEATURE_TYPE_OLDBASE64:
            case FPConfig.FEATURE_TYPE_0x30:
                retVal = 0;
                break;
            case FPConfig.FEATURE_TYPE_GA:
            case FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005:
            case FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2004:
            case FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2009:
            case FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011:
                mRedFiner.EcEnter(nJob, szIn, otrCfg, nRet);
                retVal = nRet[0];
                break;
            default:
                retVal = -1;
                Log.e(TAG, "featureType not support");
                break;
        }

        return retVal;
    }

    /**
     * UNINIT finger
     */
    public int TCFP_UnInit() {
        // Returns 0 and does no teardown of either engine.
        return 0;
    }

    /**
     * @param nOptCfg 参数名
     * @param nOptVal 参数值
     * @param pOutMsg 功能的结果
     */
    public int TCFP_Version(int nOptCfg, int[] nOptVal, byte[] pOutMsg) {
        // Returns 0 without writing to pOutMsg. The version strings are available from
        // getFinerVersion() and getRedFinerVersion().
        return 0;
    }

    /**
     * getScore
     *
     * @param image       图像
     * @param imageLenght 图像长度
     * @param imageAttr   对应参数的值
     * @return 图像的质量分
     */
    public int TCFP_GetQualityScore(byte[] image, int imageLenght, int[] imageAttr) {
        // imageAttr[0], imageAttr[1] and imageAttr[2] go to the engine as they are, so the array
        // needs at least three elements for the detect branches. imageLenght is not forwarded. An
        // unlisted type returns 0.
        int retVal = 0;
        byte[] score = new byte[1];
        int featureType = FPConfig.getFeatureType();
        int res = 0;
        switch (featureType) {
            case FPConfig.FEATURE_TYPE_BIN:
            case FPConfig.FEATURE_TYPE_BASE64:
            case FPConfig.FEATURE_TYPE_363_500:
            case FPConfig.FEATURE_TYPE_NEWBASE64:
            case FPConfig.FEATURE_TYPE_OLDBASE64:
            case FPConfig.FEATURE_TYPE_0x30:
                // The binary family returns the mFiner detect value unchanged, with no rescaling
                // to grades.
                retVal = mFiner.TcViewDetct(2L, image, imageAttr[0], imageAttr[1], 1, imageAttr[2], 0, 0L);
                break;
            case FPConfig.FEATURE_TYPE_GA:
                // The GA type reads a single byte from FP_GetQualityScore. That byte is returned
                // as a Java signed byte.
                mFiner.FP_GetQualityScore(image, score);
                retVal = score[0];
                break;
            case FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005:
            case FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2004:
            case FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2009:
            case FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011:
                res = mRedFiner.TcViewDetct(2L, image, imageAttr[0], imageAttr[1], 1, imageAttr[2], 2, 0L);
                // map the 0..100 detection value onto a 1..5 quality grade
                retVal = (100 - res) / 20 + 1;
                // Integer division truncates. For example, res=60 gives (40/20)+1 = 3 and res=100
                // gives 1. A res of 0 would compute 100/20+1 = 6, so it is set to 5 here.
                if (res == 0) {
                    retVal = 5;
                }
                Logs.i(TAG, "finer.TcViewDetct:" + retVal);
                break;
            default:
                break;
        }

        return retVal;
    }

    /**
     * FEATURE
     */
    public int TCFP_FeatureExtract(byte[] feature, byte[] image, int imageLength, int[] imageAttr) {
        // The return value is the length of the feature written into feature, or the engine's own
        // code. An ISO type returns 0 and leaves feature untouched.
        int result = 0;
        float[] score = new float[1];
        int featureType = FPConfig.getFeatureType();
        Logs.i(TAG, "featureType:" + featureType);
        switch (featureType) {
            case FPConfig.FEATURE_TYPE_BIN:
            case FPConfig.FEATURE_TYPE_NEWBASE64:
            case FPConfig.FEATURE_TYPE_OLDBASE64:
            case FPConfig.FEATURE_TYPE_0x30:
                // For these types the featureType constant itself is passed as the engine's mode
                // argument, so the engine gets the format it should write.
                result = mFiner.TcViewImMut(feature, image, imageAttr[0], imageAttr[1], 1, imageAttr[2], featureType, 0L);
                Logs.i(TAG, "view.TcViewImMut: " + result);
                break;
            case FPConfig.FEATURE_TYPE_GA:
                result = mRedFiner.FP_FeatureExtract((byte) FPConfig.getScannerType(), (byte) FPConfig.getFingerCode(), image, feature);
                // Any non-negative extract result is replaced by 512, the fixed length callers see
                // for GA features. A negative code passes through unchanged.
                if (result >= 0) {
                    result = 512;
                }
                Logs.i(TAG, "finer.FP_FeatureExtract: " + result);
                break;
            case FPConfig.FEATURE_TYPE_BASE64:
                // The raw feature goes first into a 256-byte buffer. Only the first result bytes
                // are Base64-encoded without line breaks. For example, 200 raw bytes become 268
                // encoded bytes, and feature must be large enough to hold them.
                byte[] temp = new byte[256];
                result = mFiner.TcViewImMut(temp, image, imageAttr[0], imageAttr[1], 1, imageAttr[2], FPConfig.FEATURE_TYPE_BASE64, 0L);
                if (result > 0) {
                    byte[] tempResult = new byte[result];
                    System.arraycopy(temp, 0, tempResult, 0, result);
                    byte[] resultFeature = Base64.encode(tempResult, Base64.NO_WRAP);
                    System.arraycopy(resultFeature, 0, feature, 0, resultFeature.length);
                    // The returned length is the encoded length, not the raw length. If result is
                    // zero or negative, it is returned as is and feature is not written.
                    result = resultFeature.length;
                }
                Logs.i(TAG, "FEATURE_TYPE_BASE64 view.TcViewImMut: " + result);
                break;
            case FPConfig.FEATURE_TYPE_363_500:
                result = mFiner.TcViewImMut(feature, image, imageAttr[0], imageAttr[1], 1, imageAttr[2], FPConfig.FEATURE_TYPE_363_500, 0L);
                Logs.i(TAG, "FEATURE_TYPE_363_500 view.TcViewImMut: " + result);
                break;
            case FPConfig.FEATURE_TYPE_ISO:
                break;
            default:
                // The default branch covers the GA-free international types, as well as any
                // unlisted type, by asking mRedFiner for featureType.
                result = mRedFiner.TcViewImMut(feature, image, imageAttr[0], imageAttr[1], 1, imageAttr[2], featureType, 0L);
                break;
        }

        return result;
    }

    /**
     * Follows the same routing as TCFP_FeatureExtract, but preProcess goes in the mode slot where
     * that method passes featureType. BASE64 and 363_500 have no case here, so they fall to the
     * mRedFiner default with no Base64 encoding.
     */
    public int TCFP_FeatureExtractWithPreProcess(byte[] feature, byte[] image, int imageLength, int[] imageAttr, int preProcess) {
        int result = 0;
        float[] score = new float[1];
        int featureType = FPConfig.getFeatureType();
        switch (featureType) {
            case FPConfig.FEATURE_TYPE_BIN:
            case FPConfig.FEATURE_TYPE_NEWBASE64:
            case FPConfig.FEATURE_TYPE_OLDBASE64:
            case FPConfig.FEATURE_TYPE_0x30:
                result = mFiner.TcViewImMut(feature, image, imageAttr[0], imageAttr[1], 1, imageAttr[2], preProcess, 0L);
                break;
            case FPConfig.FEATURE_TYPE_GA:
                result = mRedFiner.FP_FeatureExtract((byte) FPConfig.getScannerType(), (byte) FPConfig.getFingerCode(), image, feature);
                if (result >= 0) {
                    result = 512;
                }
                break;
            case FPConfig.FEATURE_TYPE_ISO:
                break;
            default:
                result = mRedFiner.TcViewImMut(feature, image, imageAttr[0], imageAttr[1], 1, imageAttr[2], preProcess, 0L);
                break;
        }

        return result;
    }

    /**
     * Returns a similarity rounded down to an int. The ISO type returns 0, and featureLength and
     * templateLength are not forwarded to the engines.
     */
    public int TCFP_FeatureMatch(byte[] featureData, int featureLength, byte[] featureTemplate, int templateLength) {
        int result = 0;
        float[] score = new float[1];
        int featureType = FPConfig.getFeatureType();
        switch (featureType) {
            case FPConfig.FEATURE_TYPE_BIN:
            case FPConfig.FEATURE_TYPE_BASE64:
            case FPConfig.FEATURE_TYPE_363_500:
            case FPConfig.FEATURE_TYPE_NEWBASE64:
            case FPConfig.FEATURE_TYPE_OLDBASE64:
            case FPConfig.FEATURE_TYPE_0x30:
                // The engine score is divided by 1.27 and truncated. For example, 127 gives 100
                // and 64 gives 50, from 50.39.
                result = (int) (mFiner.TcViewMatch(featureData, featureTemplate, featureType, 0L) / 1.27f);
                break;
            case FPConfig.FEATURE_TYPE_GA:
                mRedFiner.FP_FeatureMatch(featureData, featureTemplate, score);
                // The GA similarity is a float that is multiplied by 100 and truncated. For
                // example, 0.856 gives 85.
                result = (int) (score[0] * 100);
                break;
            case FPConfig.FEATURE_TYPE_ISO:
                break;
            default:
                result = (int) (mRedFiner.TcViewMatch(featureData, featureTemplate, featureType, 0L) / 1.27f);
                break;
        }

        return result;
    }

    /**
     * Merges three features of one finger into a single template and returns its length, or a
     * negative code. Each branch first requires the three samples to agree, or lets the engine
     * decide.
     */
    public int TCFP_FeatureTemplateExtract(byte[] feature0, byte[] feature1, byte[] feature2, byte[] template) {
        int result = 0;
        float[] score = new float[1];
        int featureType = FPConfig.getFeatureType();
        switch (featureType) {
            case FPConfig.FEATURE_TYPE_BIN:
            case FPConfig.FEATURE_TYPE_BASE64:
            case FPConfig.FEATURE_TYPE_363_500:
            case FPConfig.FEATURE_TYPE_NEWBASE64:
            case FPConfig.FEATURE_TYPE_OLDBASE64:
            case FPConfig.FEATURE_TYPE_0x30:
                // Each feature takes a 512-byte slot at offsets 0, 512 and 1024 of the 1536-byte
                // buffer. A shorter feature leaves zeros in the rest of its slot. A feature longer
                // than 512 bytes runs into the next slot, and for feature2 System.arraycopy throws
                // IndexOutOfBoundsException.
                byte[] features = new byte[1536];
                System.arraycopy(feature0, 0, features, 0, feature0.length);
                System.arraycopy(feature1, 0, features, 512, feature1.length);
                System.arraycopy(feature2, 0, features, 1024, feature2.length);
                int[] len = new int[1];
                int[] num = new int[1];
                int[] featureOptCfg = new int[]{9};
                // The 3 and 512 describe the slot layout above. The mode argument is fixed at 9.
                // len[0] receives the template length written into template.
                int code = mFiner.UznSynMinut(features, 3, 512, template, len, num, featureOptCfg[0], 0L);
                result = len[0];
                // A synthesis return code below the configured FpConfig.getMatchScore() turns the
                // result into -6, although template may already have been written.
                if (code < FpConfig.getMatchScore()) {
                    result = -6;
                }
                Logs.i(TAG, "view.UznSynMinut = " + code);
                break;
            case FPConfig.FEATURE_TYPE_GA:
                // GA features must be exactly 512 bytes each. All three pairs, 0-1, 1-2 and 2-0,
                // must reach a similarity of 0.4, or the method returns -1 before template is
                // touched.
                if ((feature0.length != 512) || (feature1.length != 512) || (feature2.length != 512)) {
                    return -1;
                }
                mRedFiner.FP_FeatureMatch(feature0, feature1, score);
                if (score[0] < 0.4) {
                    return -1;
                }

                mRedFiner.FP_FeatureMatch(feature1, feature2, score);
                if (score[0] < 0.4) {
                    return -1;
                }

                mRedFiner.FP_FeatureMatch(feature2, feature0, score);
                if (score[0] < 0.4) {
                    return -1;
                }
                // Keeps the feature whose byte at index 6 is largest, compared as signed bytes. On
                // ties, several copies run and the last one wins: feature2 over feature1 over
                // feature0.
                if (feature0[6] >= feature1[6] && feature0[6] >= feature2[6]) {
                    System.arraycopy(feature0, 0, template, 0, 512);
                }
                if (feature1[6] >= feature2[6] && feature1[6] >= feature0[6]) {
                    System.arraycopy(feature1, 0, template, 0, 512);
                }
                if (feature2[6] >= feature0[6] && feature2[6] >= feature1[6]) {
                    System.arraycopy(feature2, 0, template, 0, 512);
                }
                result = 512;
                break;
            case FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005:
            case FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2004:
            case FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2009:
            case FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011:
                // s1 scores pair 0-1, s2 pair 1-2 and s3 pair 2-0. Each must be at least 40, or
                // the method returns -1.
                int s1 = mRedFiner.TcViewMatch(feature0, feature1, featureType, 0L);
                if (s1 < 40) {
                    return -1;
                }
                int s2 = mRedFiner.TcViewMatch(feature1, feature2, featureType, 0L);
                if (s2 < 40) {
                    return -1;
                }
                int s3 = mRedFiner.TcViewMatch(feature2, feature0, featureType, 0L);
                if (s3 < 40) {
                    return -1;
                }
                // keep the feature that is not part of the weakest pair
                if ((s1 <= s2) && (s1 <= s3)) {
                    System.arraycopy(feature2, 0, template, 0, feature2.length);
                    result = feature2.length;
                }
                // On tied minimum scores, the later branch overwrites the earlier copy and result.
                // For example, s1=50, s2=70, s3=60 keeps only feature2. With s1=s2=50, feature0
                // overwrites feature2.
                if ((s2 <= s3) && (s2 <= s1)) {
                    System.arraycopy(feature0, 0, template, 0, feature0.length);
                    result = feature0.length;
                }
                if ((s3 <= s2) && (s3 <= s1)) {
                    System.arraycopy(feature1, 0, template, 0, feature1.length);
                    result = feature1.length;
                }
                break;
            case FPConfig.FEATURE_TYPE_ISO:
                result = -1;
                break;
            default:
                result = -1;
                break;

        }

        return result;
    }

    /**
     * Mirrors TCFP_FeatureTemplateExtract, except that preProcess replaces the fixed mode 9.
     * BASE64 and 363_500 have no case here and return -1.
     */
    public int TCFP_FeatureTempletExtractWithPreProcess(byte[] feature0, byte[] feature1, byte[] feature2, byte[] templet, int preProcess) {
        int result = 0;
        float[] score = new float[1];

        int featureType = FPConfig.getFeatureType();
        switch (featureType) {
            case FPConfig.FEATURE_TYPE_BIN:
            case FPConfig.FEATURE_TYPE_NEWBASE64:
            case FPConfig.FEATURE_TYPE_OLDBASE64:
            case FPConfig.FEATURE_TYPE_0x30:
                byte[] features = new byte[1536];
                System.arraycopy(feature0, 0, features, 0, feature0.length);
                System.arraycopy(feature1, 0, features, 512, feature1.length);
                System.arraycopy(feature2, 0, features, 1024, feature2.length);
                int[] len = new int[1];
                int[] num = new int[1];
                // The synthesis return code is ignored here, so there is no -6 result and len[0]
                // is returned as the length in every case.
                mFiner.UznSynMinut(features, 3, 512, templet, len, num, preProcess, 0L);
                result = len[0];
                break;
            case FPConfig.FEATURE_TYPE_GA:
                if ((feature0.length != 512) || (feature1.length != 512) || (feature2.length != 512)) {
                    return -1;
                }

                mRedFiner.FP_FeatureMatch(feature0, feature1, score);
                if (score[0] < 0.4) {
                    return -1;
                }
                mRedFiner.FP_FeatureMatch(feature1, feature2, score);
                if (score[0] < 0.4) {
                    return -1;
                }
                mRedFiner.FP_FeatureMatch(feature2, feature0, score);
                if (score[0] < 0.4) {
                    return -1;
                }
                if (feature0[6] >= feature1[6] && feature0[6] >= feature2[6]) {
                    System.arraycopy(feature0, 0, templet, 0, 512);
                }
                if (feature1[6] >= feature2[6] && feature1[6] >= feature0[6]) {
                    System.arraycopy(feature1, 0, templet, 0, 512);
                }
                if (feature2[6] >= feature0[6] && feature2[6] >= feature1[6]) {
                    System.arraycopy(feature2, 0, templet, 0, 512);
                }

                result = 512;
                break;
            case FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005:
            case FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2004:
            case FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2009:
            case FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011:
                int s1 = mRedFiner.TcViewMatch(feature0, feature1, featureType, 0L);
                if (s1 < 40) {
                    return -1;
                }
                int s2 = mRedFiner.TcViewMatch(feature1, feature2, featureType, 0L);
                if (s2 < 40) {
                    return -1;
                }
                int s3 = mRedFiner.TcViewMatch(feature2, feature0, featureType, 0L);
                if (s3 < 40) {
                    return -1;
                }
                // keep the feature that is not part of the weakest pair
                if ((s1 <= s2) && (s1 <= s3)) {
                    System.arraycopy(feature2, 0, templet, 0, feature2.length);
                    result = feature2.length;
                }
                if ((s2 <= s3) && (s2 <= s1)) {
                    System.arraycopy(feature0, 0, templet, 0, feature0.length);
                    result = feature0.length;
                }
                if ((s3 <= s2) && (s3 <= s1)) {
                    System.arraycopy(feature1, 0, templet, 0, feature1.length);
                    result = feature1.length;
                }
                break;
            case FPConfig.FEATURE_TYPE_ISO:
                result = -1;
                break;
            default:
                result = -1;
                break;
        }

        return result;
    }

    /**
     * The scanner type and finger code come from FPConfig, narrowed to bytes. jRAWImageLength and
     * jRAWImageAttr are not passed to the engine.
     */
    public int TCFP_Compress(byte[] jRAWImage, int jRAWImageLength, int[] jRAWImageAttr, byte[] jWSQImage, byte
            enrollResult, int compressRatio, byte[] jstrBuf) {
        return mRedFiner.FP_Compress((byte) FPConfig.getScannerType(), enrollResult, (byte) FPConfig.getFingerCode(), jRAWImage, compressRatio, jWSQImage, jstrBuf);
    }

    /**
     * Only the two image buffers and jstrBuf reach the engine, and the length and attribute
     * arguments go unused.
     */
    public int TCFP_Decompress(byte[] jWSQImage, int jWSQImageLength, byte[] jRAWImage, int[] jRAWImageAttr, byte[] jstrBuf) {
        return mRedFiner.FP_Decompress(jWSQImage, jRAWImage, jstrBuf);
    }

    /**
     * Returns 0 and does no work. FP_End mirrors it.
     */
    public int FP_Begin() {
        return 0;
    }

    /**
     * From here on, each FP_ method calls mRedFiner directly, whatever the configured feature
     * type, and returns the engine's code unchanged.
     */
    public int FP_FeatureExtract(byte scannerType, byte fingerCode, byte[] fingerImgBuf, byte[] featureData) {
        return mRedFiner.FP_FeatureExtract(scannerType, fingerCode, fingerImgBuf, featureData);
    }

    public int FP_FeaturMatch(byte[] featureData1, byte[] featureData2, float[] similarity) {
        return mRedFiner.FP_FeatureMatch(featureData1, featureData2, similarity);
    }

    public int FP_ImageMatch(byte[] fingerImgBuf, byte[] featureData2, float[] similarity) {
        return mRedFiner.FP_ImageMatch(fingerImgBuf, featureData2, similarity);
    }

    public int FP_Compress(byte scannerType,byte enrolResult, byte fingerCode, byte[] fingerImgBuf, int compressRatio,
                           byte[] compressImgBuf, byte[] strBuf) {
        return mRedFiner.FP_Compress(scannerType,enrolResult, fingerCode, fingerImgBuf, compressRatio, compressImgBuf, strBuf);
    }

    /**
     * compressedImgBufLen is not forwarded, so the engine works from the buffer it receives.
     */
    public int FP_Decompress(byte[] compressedImgBuf, int compressedImgBufLen, byte[] fingerImgBuf, byte[] strBuf) {
        return mRedFiner.FP_Decompress(compressedImgBuf, fingerImgBuf, strBuf);
    }

    public int FP_GetQualityScore(byte[] fingerImgBuf, byte[] score) {
        return mRedFiner.FP_GetQualityScore(fingerImgBuf, score);
    }

    /**
     * Both FP_GenFeatureFromEmpty methods write into the caller's featureData array through
     * mRedFiner.
     */
    public int FP_GenFeatureFromEmpty1(byte jScannerType, byte jFingerCode, byte[] featureData) {
        return mRedFiner.FP_GenFeatureFromEmpty1(jScannerType, jFingerCode, featureData);
    }

    public int FP_GenFeatureFromEmpty2(byte jFingerCode, byte[] jFeatureData) {
        return mRedFiner.FP_GenFeatureFromEmpty2(jFingerCode, jFeatureData);
    }

    /**
     * Returns 0 without releasing either engine. The singleton and its engines stay alive after
     * this call.
     */
    public int FP_End() {
        return 0;
    }
}
