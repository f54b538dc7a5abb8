package com.meldavik.fp.util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class FpConfigFeatureTypeTest {

    private final int appType = FpConfig.getFeatureType();
    private final int algoType = cn.meldavik.fingerprint.FPConfig.getFeatureType();

    @After
    public void restore() {
        FpConfig.setFeatureType(appType);
        cn.meldavik.fingerprint.FPConfig.setFeatureType(algoType);
    }

    /** The other package's FPConfig gets the app's code as is; cn.meldavik's gets it translated. */
    @Test
    public void setFeatureTypeMapsIntoBothLibraries() {
        int[][] cases = {
                {FpConfig.FEATURE_TYPE_0x30, 33554432},
                {FpConfig.FEATURE_TYPE_BIN, 0},
                {FpConfig.FEATURE_TYPE_OLDBASE64, 16777225},
                {FpConfig.FEATURE_TYPE_GA, 1},
                {FpConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2005, 4},
                {FpConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2004, 5},
                {FpConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2009, 6},
                {FpConfig.FEATURE_INTERNATIONAL_TC_ISO_19794_2_2011, 7},
                {FpConfig.FEATURE_TYPE_363_500, 128},
                {FpConfig.FEATURE_TYPE_NEWBASE64, 16777216},
                {FpConfig.FEATURE_TYPE_BASE64, 15},
                {FpConfig.FEATURE_INTERNATIONAL_ISO_19794_2_2005, 15},
        };
        for (int[] c : cases) {
            FpConfig.setFeatureType(c[0]);
            assertEquals(c[0], FpConfig.getFeatureType());
            assertEquals(c[0], com.techshino.fingerprint.FPConfig.getFeatureType());
            assertEquals("code " + c[0], c[1], cn.meldavik.fingerprint.FPConfig.getFeatureType());
        }
    }
}
