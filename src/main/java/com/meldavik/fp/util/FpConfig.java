/*
 * Holds the fingerprint settings as process-wide static fields with getters and setters, and turns
 * stored indexes into the values they select. Baud rate and security level are stored as small
 * indexes, and getBaud(int) and getSecurityLevel(int) turn an index into a rate or a threshold,
 * falling back to 115200 or 0.01f for unknown input. setFeatureType is the one setter with side
 * effects: it keeps the code here and also pushes it to the imported FPConfig and to a second,
 * fully qualified FPConfig. isViewFeature and isInternationalFeature classify whichever code was
 * stored last. Apart from setImageType, the setters store their argument without checking it.
 */
package com.meldavik.fp.util;

import com.techshino.fingerprint.FPConfig;

public class FpConfig {

    /**
     * Tag for the one log call in setFeatureType.
     */
    private final static String TAG = FpConfig.class.getSimpleName();
    /**
     * 特征类型_Base64编码
     */
    public final static int FEATURE_TYPE_BASE64 = 0;
    /**
     * 特征类型_0x30
     */
    public final static int FEATURE_TYPE_0x30 = 1;

    /**
     * The feature-type codes use each value from 0 to 19 exactly once, so a stored code always
     * names a single constant. The values 17, 18 and 19 are declared next to related types rather
     * than in numeric order.
     */
    public final static int FEATURE_TYPE_0x30_BASE64 = 17;
    /**
     * 特征类型_BIN
     */
    public final static int FEATURE_TYPE_BIN = 2;
    /**
     * 特征类型_ISO
     */
    public final static int FEATURE_TYPE_ISO = 3;
    /**
     * 特征类型_OLDBASE64
     */
    public final static int FEATURE_TYPE_OLDBASE64 = 4;
    /**
     * 特征类型_GA
     */
    public final static int FEATURE_TYPE_GA = 5;
    /**
     * 特征类型_V500_GA
     */
    public final static int FEATURE_TYPE_V500_GA = 6;

    public final static int FEATURE_TYPE_363_500 = 18;

    public final static int FEATURE_TYPE_NEWBASE64 = 19;

    /**
     * Of the international codes 7 to 15, only the four TC variants (12 to 15) count as
     * international in isInternationalFeature and get a mapping of their own in setFeatureType.
     * Codes 7 to 11 reach the second library as its BASE64 code.
     */
    public final static int FEATURE_INTERNATIONAL_PROPRIETARY_FORMAT = 7;

    public final static int FEATURE_INTERNATIONAL_ISO_19794_2_2005 = 8;

    public final static int FEATURE_INTERNATIONAL_INCITS_378_2004 = 9;

    public final static int FEATURE_INTERNATIONAL_INCITS_378_2009 = 10;

    public final static int FEATURE_INTERNATIONAL_ISO_19794_2_2011 = 11;

    public final static int FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005 = 12;

    public final static int FEATURE_INTERNATIONAL_TC_INCITS_378_2004 = 13;

    public final static int FEATURE_INTERNATIONAL_TC_INCITS_378_2009 = 14;

    public final static int FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011 = 15;

    public final static int FEATURE_TYPE_TCSY = 16;

    /**
     * The T_ indexes run from 0 to 39 without a gap, so TSUM_REGS below equals their count, 40.
     */
    public static final int T_VERSION = 0;
    public static final int T_SUMREGS = 1;
    public static final int T_USEPORT = 2;
    public static final int T_UPROTOC = 3;
    public static final int T_CPROTOC = 4;
    public static final int T_DEVREGS = 5;
    public static final int T_REGTMOT = 6;
    public static final int T_VERTMOT = 7;
    public static final int T_RMUTFMT = 8;
    public static final int T_RIMGFMT = 9;
    public static final int T_REGTEST = 10;
    public static final int T_NOCLOSE = 11;
    public static final int T_SNAPFRQ = 12;
    public static final int T_LEAVEUP = 13;
    public static final int T_SUCCDLY = 14;
    public static final int T_FAILDLY = 15;
    public static final int T_SHOWREG = 16;
    public static final int T_SHOWVER = 17;
    public static final int T_COMBAUD = 18;
    public static final int T_COMSPED = 19;
    public static final int T_COMSPLT = 20;
    public static final int T_COMIMGS = 21;
    public static final int T_CPREFIX = 22;
    public static final int T_CSUFFIX = 23;
    public static final int T_CALLBCK = 24;
    public static final int T_CALLPAR = 25;
    public static final int T_STBWAIT = 26;
    public static final int T_SYNSAMT = 27;
    public static final int T_VARIANC = 28;
    public static final int T_GODAREA = 29;
    public static final int T_RMVBLCK = 30;
    public static final int T_TPLMINS = 31;
    public static final int T_FPCPREP = 32;
    public static final int T_CHKSAME = 33;
    public static final int T_SAFLVL1 = 34;
    public static final int T_SAFLVL2 = 35;
    public static final int T_SAFLVL3 = 36;
    public static final int T_SAFLVL4 = 37;
    public static final int T_SAFLVL5 = 38;
    public static final int T_LSNTMOT = 39;
    public static final int TSUM_REGS = 40;
    public static final int TMAX_REGS = 80;
    /**
     * T_LINKDEV takes TMAX_REGS's value, 80, so it lies past the 0 to 39 run and cannot collide
     * with any T_ index.
     */
    public static final int T_LINKDEV = (TMAX_REGS);

    /**
     * 小图像
     */
    public final static int IMAGE_SMALL = 0;
    /**
     * 大图像
     */
    public final static int IMAGE_BIG = 1;


    /**
     * sBaud stores one of these indexes, not a rate; getBaud(int) performs the lookup noted beside
     * each.
     */
    public static final int BAUD_0 = 0;//2400
    public static final int BAUD_1 = 1;//9600
    public static final int BAUD_2 = 2;//19200
    public static final int BAUD_3 = 3;//38400
    public static final int BAUD_4 = 4;//57600
    public static final int BAUD_5 = 5;//115200

    /**
     * sLevel stores one of these indexes, and getSecurityLevel(int) returns the float noted beside
     * each. Each step is ten times smaller than the one before.
     */
    public static final int LEVEL_0 = 0;//0.01F
    public static final int LEVEL_1 = 1;//0.001F
    public static final int LEVEL_2 = 2;//0.0001F
    public static final int LEVEL_3 = 3;//0.00001F
    public static final int LEVEL_4 = 4;//0.000001F

    /**
     * Both scores start at 40, and their setters accept any int without a range check.
     */
    private static int sQualityScore = 40;
    private static int sMatchScore = 40;


    private static int sImageType = IMAGE_SMALL;

    /**
     * Defaults to index BAUD_5, which getBaud(int) turns into 115200.
     */
    private static int sBaud = BAUD_5;
    private static int sLevel = LEVEL_0;

    /**
     * Nothing in this class ties this flag to sImageType; each is changed only by its own setter.
     */
    private static boolean isBigPic = false;

    /**
     * These are plain flags; this class only stores and returns them.
     */
    private static boolean isEnrollDownload = false;
    private static boolean isVerifyDownload = false;

    /**
     * The initial BASE64 value is only held here. A field initialiser does not call
     * setFeatureType, so this class pushes no code to either FPConfig until setFeatureType runs.
     */
    private static int featureType = FEATURE_TYPE_BASE64;

    private static boolean isCheckFingerQty = false;

    /**
     * Each of these four is set and read only through the plain accessors below, with no range
     * check.
     */
    private static int sDx = 30;
    private static int sDy = 40;
    private static int sDry = 200;
    private static int sWet = 100;

    public static int getQualityScore() {
        return sQualityScore;
    }

    public static void setQualityScore(int sQualityScore) {
        FpConfig.sQualityScore = sQualityScore;
    }

    public static int getMatchScore() {
        return sMatchScore;
    }

    public static void setMatchScore(int sMatchScore) {
        FpConfig.sMatchScore = sMatchScore;
    }

    public static int getImageType() {
        return sImageType;
    }

    /**
     * Only IMAGE_BIG is stored as big. IMAGE_SMALL and any other value, say 5, leave sImageType at
     * IMAGE_SMALL, so the field always holds 0 or 1.
     */
    public static void setImageType(int type) {
        if (type == IMAGE_BIG) {
            sImageType = IMAGE_BIG;
        } else if (type == IMAGE_SMALL) {
            sImageType = IMAGE_SMALL;
        } else {
            sImageType = IMAGE_SMALL;
        }
    }

    public static boolean isBigPic() {
        return isBigPic;
    }

    public static void setBigPic(boolean bigPic) {
        isBigPic = bigPic;
    }

    public static boolean isEnrollDownload() {
        return isEnrollDownload;
    }

    public static void setEnrollDownload(boolean enrollDownload) {
        isEnrollDownload = enrollDownload;
    }

    public static boolean isVerifyDownload() {
        return isVerifyDownload;
    }

    public static void setVerifyDownload(boolean verifyDownload) {
        isVerifyDownload = verifyDownload;
    }

    /**
     * Returns the stored index, not a rate. getBaud(getBaud()) yields the rate, which is 115200
     * with the default BAUD_5.
     */
    public static int getBaud() {
        return sBaud;
    }

    /**
     * No check is made here. An index such as 9 is stored as it is and later read as 115200 by
     * getBaud(int)'s default case.
     */
    public static void setBaud(int baud) {
        sBaud = baud;
    }

    public static int getLevel() {
        return sLevel;
    }

    public static void setLevel(int level) {
        sLevel = level;
    }

    /**
     * Maps an index to a rate; for example, BAUD_2 gives 19200. Negative or larger values fall
     * into default and give the same 115200 as BAUD_5.
     */
    public static int getBaud(int status) {
        int baud;
        switch (status) {
            case BAUD_0:
                baud = 2400;
                break;
            case BAUD_1:
                baud = 9600;
                break;
            case BAUD_2:
                baud = 19200;
                break;
            case BAUD_3:
                baud = 38400;
                break;
            case BAUD_4:
                baud = 57600;
                break;
            case BAUD_5:
                baud = 115200;
                break;
            default:
                baud = 115200;
                break;
        }
        return baud;
    }

    /**
     * Maps an index to a float threshold; for example, LEVEL_2 gives 0.0001f. Unknown indexes such
     * as -1 or 7 return 0.01f, the same as LEVEL_0, so the default index and the fallback agree.
     */
    public static float getSecurityLevel(int status) {
        float level;
        switch (status) {
            case LEVEL_0:
                level = 0.01f;
                break;
            case LEVEL_1:
                level = 0.001f;
                break;
            case LEVEL_2:
                level = 0.0001f;
                break;
            case LEVEL_3:
                level = 0.00001f;
                break;
            case LEVEL_4:
                level = 0.000001f;
                break;
            default:
                level = 0.01f;
                break;
        }
        return level;
    }

    public static int getFeatureType() {
        return featureType;
    }

    /**
     * Stores the code and passes it to both fingerprint libraries on every call. The techshino
     * FPConfig gets it unchanged, and the cn.meldavik FPConfig gets a translated code.
     */
    public static void setFeatureType(int featureType) {
        Logs.i(TAG, "featureType:" + featureType);
        FpConfig.featureType = featureType;
        // The imported FPConfig gets the raw code unchanged, including codes that the switch below
        // turns into BASE64 for the second library.
        FPConfig.setFeatureType(featureType);
        // map to the feature codes of the cn.meldavik algorithm library
        switch (featureType) {
            case FEATURE_TYPE_0x30:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_TYPE_0x30);
                break;
            case FEATURE_TYPE_BIN:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_TYPE_BIN);
                break;
            case FEATURE_TYPE_OLDBASE64:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_TYPE_OLDBASE64);
                break;
            case FEATURE_TYPE_GA:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_TYPE_GA);
                break;
            case FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005);
                break;
            case FEATURE_INTERNATIONAL_TC_INCITS_378_2004:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2004);
                break;
            case FEATURE_INTERNATIONAL_TC_INCITS_378_2009:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2009);
                break;
            case FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011);
                break;
            case FEATURE_TYPE_363_500:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_TYPE_363_500);
                break;
            case FEATURE_TYPE_NEWBASE64:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_TYPE_NEWBASE64);
                break;
            // Codes 0, 3, 6 to 11, 16 and 17, and any unknown value, land here. For example,
            // FEATURE_TYPE_ISO (3) is stored as 3 locally but the second library is given its
            // BASE64 code.
            default:
                cn.meldavik.fingerprint.FPConfig.setFeatureType(cn.meldavik.fingerprint.FPConfig.FEATURE_TYPE_BASE64);
                break;
        }
    }

    public static boolean isCheckFingerQty() {
        return isCheckFingerQty;
    }

    public static void setCheckFingerQty(boolean checkFingerQty) {
        isCheckFingerQty = checkFingerQty;
    }

    public static int getDx() {
        return sDx;
    }

    public static void setDx(int dx) {
        sDx = dx;
    }

    public static int getDy() {
        return sDy;
    }

    public static void setDy(int dy) {
        sDy = dy;
    }

    public static int getDry() {
        return sDry;
    }

    public static void setDry(int dry) {
        sDry = dry;
    }

    public static int getWet() {
        return sWet;
    }

    public static void setWet(int wet) {
        sWet = wet;
    }

    /**
     * Reads the last stored code. It returns true for 0, 1, 2, 3, 4, 17, 18 and 19, and false for
     * GA (5), V500_GA (6) and every code from 7 to 16.
     */
    public static boolean isViewFeature() {
        return (featureType == FEATURE_TYPE_BASE64 || featureType == FEATURE_TYPE_0x30 ||
                featureType == FEATURE_TYPE_0x30_BASE64 || featureType == FEATURE_TYPE_BIN ||
                featureType == FEATURE_TYPE_ISO || featureType == FEATURE_TYPE_OLDBASE64 ||
                featureType == FEATURE_TYPE_363_500 || featureType == FEATURE_TYPE_NEWBASE64);
    }

    /**
     * Returns true only for the TC codes 12 to 15. The plain international codes 7 to 11, like
     * TCSY (16), make both this method and isViewFeature return false.
     */
    public static boolean isInternationalFeature() {
        return (featureType == FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005 ||
                featureType == FEATURE_INTERNATIONAL_TC_INCITS_378_2004 ||
                featureType == FEATURE_INTERNATIONAL_TC_INCITS_378_2009 ||
                featureType == FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011);
    }
}
