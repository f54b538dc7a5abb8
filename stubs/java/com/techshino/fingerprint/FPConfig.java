/*
 * Stand-in for the FPConfig of the other fingerprint package, which can't be had here. It only
 * stores and returns what the library hands it: the app's feature code, the serial number and the
 * licence string. It checks no licence and holds no key.
 */
package com.techshino.fingerprint;

public class FPConfig {

    private static int featureType;
    private static String sn;
    private static String lic;

    public static void setFeatureType(int type) {
        featureType = type;
    }

    public static int getFeatureType() {
        return featureType;
    }

    public static void setSn(String value) {
        sn = value;
    }

    public static String getSn() {
        return sn;
    }

    public static void setLic(String value) {
        lic = value;
    }

    public static String getLic() {
        return lic;
    }
}
