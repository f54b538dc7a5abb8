/*
 * Holds process-wide fingerprint settings in static fields: scanner type, image type, feature
 * storage format and finger code. Any caller can read or change them through the static getters
 * and setters, and the setters store values without checking them against the constants. The
 * constants are the codes those fields accept. Feature formats mix plain numbers with bit flags in
 * bits 7, 24 and 25. Finger positions come in two numbering schemes.
 */
package cn.meldavik.fingerprint;

import com.meldavik.fp.util.Logs;

public class FPConfig {
	/**
	 * Used as the log tag by setFeatureType.
	 */
	private static final String TAG = FPConfig.class.getSimpleName();
    
    //扫描仪类型
    public static final int TC = 0;
    /**
     * The scanner codes 4 to 7 equal the FEATURE_INTERNATIONAL_TC_* codes below, and GA = 1 equals
     * FEATURE_TYPE_GA.
     */
    public static final int GA = 1;
    public static final int UZ = 2;
    public static final int AA = 3;
    public static final int Iso2005 = 4;
    public static final int Incits2004 = 5;
    public static final int Incits2009 = 6;
    public static final int Iso2011 = 7;
    public static final int ICBC = 8;
    public static final int TC_OLD = 9;
    public static final int ICBC_24 = 10;

   // 扫描仪类型
    private static int scannerType = TC;
    //图像获取类型
    public static final int IMAGE_TYPE_GREY = 0; //灰度
    public static final int IMAGE_TYPE_RED = 1;  //红光
    /**
     * Defaults to grey (0). setImageType accepts any int, so values other than 0 and 1 are stored
     * as given.
     */
    private static int imageType = IMAGE_TYPE_GREY;

    //特征存储格式
    public static final int BIN = 0;
    /**
     * NEWB64 = 0x01000000 is bit 24, BIN_363_500 = 128 is bit 7, and X30 = 0x02000000 is bit 25.
     */
    public static final int NEWB64 = (1 << 24);
    public static final int BIN_363_500 = ( 1 << 7);
    public static final int X30 = ( 1 << 25);
    /**
     * 3 << 24 = 0x03000000 sets both bit 24 and bit 25, the same bits as NEWB64 | X30. A test for
     * either flag alone therefore also matches HEX.
     */
    public static final int HEX = (3 << 24);

    public static final int FEATURE_TYPE_BASE64 = 15;
    public static final int FEATURE_TYPE_NEWBASE64 = NEWB64;
    public static final int FEATURE_TYPE_0x30 = (X30);
    /**
     * The value 0 sets no flag bit, so only an equality test can identify this format.
     */
    public static final int FEATURE_TYPE_BIN = (BIN);
    public static final int FEATURE_TYPE_363_500 = (BIN_363_500);
    /**
     * 408 = 256 + 128 + 16 + 8, so bit 7 is set and a bit test for BIN_363_500 also matches this
     * value.
     */
    public static final int FEATURE_TYPE_ISO = 408;
    /**
     * NEWB64 | 9 = 0x01000009. It shares bit 24 with FEATURE_TYPE_NEWBASE64, so the two can only
     * be told apart by comparing the whole value.
     */
    public static final int FEATURE_TYPE_OLDBASE64 = (NEWB64 | 9);
    //美亚特征
    public static final int FEATURE_TYPE_GA = (1);
    //外采特征，ISO国际特征，ISO19794-2 2005年的特征模板(459x459)
    public static final int FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005 = 4;
    //外采特征，INCITS国际特征-INCITS 378-2004的特征模板(461x459)
    public static final int FEATURE_INTERNATIONAL_TC_INCITS_378_2004 = 5;
    //外采特征，INCITS国际特征-INCITS 378-2009的特征模板(353x344)
    public static final int FEATURE_INTERNATIONAL_TC_INCITS_378_2009 = 6;
    //外采特征，ISO国际特征-ISO19794-2 2011年的特征模板(508x520)
    public static final int FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011 = 7;
    //外采特征，TC行业标准
    public static final int FEATURE_INTERNATIONAL_TC_TCSY = 16;

    /**
     * Defaults to NEWBASE64 (16777216).
     */
    private static int featureType = FEATURE_TYPE_NEWBASE64;

    //右手拇指
    public static final int RIGHT_THUMB = 11;
    //右手食指
    public static final int RIGHT_INDEX = 12;
    //右手中指
    public static final int RIGHT_MIDDLE = 13;
    //右手无名指
    public static final int RIGHT_RING = 14;
    //右手小指
    public static final int RIGHT_LITTLE = 15;

    //左手拇指
    public static final int LEFT_THUMB = 16;
    //左手食指
    public static final int LEFT_INDEX = 17;
    //左手中指
    public static final int LEFT_MIDDLE = 18;
    //左手无名指
    public static final int LEFT_RING = 19;
    //左手小指
    public static final int LEFT_LITTLE = 20;

    //右手未知
    public static final int RIGHT_UNKNOWN = 97;
    //左手未知
    public static final int LEFT_UNKNOWN = 98;
    //未知
    public static final int UNKNOWN = 99;
    //图像质量 0 不好 ; 1 好;
    //特征质量 1 非常好 ; 2 好 ; 3 一般 ;  4 差 ; 5 非常差
    public static final int NFIQ_EXCELLENT = 0x01;
    /**
     * A lower number means better quality: 1 is excellent and 5 is poor.
     */
    public static final int NFIQ_VERY_GOOD = 0x02;
    public static final int NFIQ_GOOD = 0x03;
    public static final int NFIQ_FAIR = 0x04;
    public static final int NFIQ_POOR = 0x05;

    /**
     * This is a second finger numbering. Each named finger here is 10 below its upper-case twin
     * (Right_Thumb 1 vs RIGHT_THUMB 11, Left_Little 10 vs LEFT_LITTLE 20). Unknown is 0 here, not
     * 99.
     */
    public static final int Unknown = 0;
    public static final int Right_Thumb = 1;//右手拇指
    public static final int Right_Index = 2;//右手食指
    public static final int Right_Middle = 3;//右手中指
    public static final int Right_Ring = 4;//右手无名指
    public static final int Right_Little = 5;//右手小指
    public static final int Left_Thumb = 6;//左手拇指
    public static final int Left_Index = 7;//左手食指
    public static final int Left_Middle = 8;//左手中指
    public static final int Left_Ring = 9;//左手无名指
    public static final int Left_Little = 10;//左手小指

    /**
     * Defaults to UNKNOWN (99) from the 11–20/97–99 scheme. The setter does no check, so a value
     * from either scheme may be stored here.
     */
    private static int fingerCode = UNKNOWN;

    public static int getImageType() {
        return imageType;
    }

    public static void setImageType(int imageType) {
        FPConfig.imageType = imageType;
    }

    public static int getFeatureType() {
        return featureType;
    }

    public static void setFeatureType(int featureType) {
        FPConfig.featureType = featureType;
        // Logs the stored value next to the two constant values on every call, so the log can be
        // compared against them.
        Logs.i(TAG, "featureType = " + featureType);
        Logs.i(TAG, "FEATURE_TYPE_NEWBASE64 = " + FEATURE_TYPE_NEWBASE64);
        Logs.i(TAG, "FEATURE_TYPE_GA = " + FEATURE_TYPE_GA);
    }

    public static int getScannerType() {
        return scannerType;
    }

    public static void setScannerType(int scannerType) {
        FPConfig.scannerType = scannerType;
    }

    public static int getFingerCode() {
        return fingerCode;
    }

    public static void setFingerCode(int fingerCode) {
        FPConfig.fingerCode = fingerCode;
    }


    /**
     * Returns null in every case, so callers need a null check before using the result.
     */
    public static String getSn() {
		return null;
    }

    /**
     * Discards its argument, so getSn still returns null afterwards.
     */
    public static void setSn(String sn) {
    }

    /**
     * Returns null in every case, whatever setLic received.
     */
    public static String getLic() {
		return null;
    }

    public static void setLic(String lic) {
    }

    private static int setBit(int v, int b) {
        return v |= (1 << b);
    }
}
