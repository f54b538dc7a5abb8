/*
 * Checks FpConfig's lookups from small codes to baud rates and security levels, the view and
 * international tests on the current feature type, and how setFeatureType passes the type into two
 * FPConfig classes. Both feature types are read when the test object is built and put back after
 * each test, since setFeatureType changes static state that other tests share.
 */
package com.meldavik.fp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpConfigTest {

    private final int appType = FpConfig.getFeatureType();
    private final int algoType = cn.meldavik.fingerprint.FPConfig.getFeatureType();

    @After
    public void restore() {
        FpConfig.setFeatureType(appType);
        cn.meldavik.fingerprint.FPConfig.setFeatureType(algoType);
    }

    @Test
    public void baudFromCode() {
        int[] rates = {2400, 9600, 19200, 38400, 57600, 115200};
        // The loop uses the codes as array indexes, so BAUD_0 to BAUD_5 must be 0 to 5; an unknown
        // code such as 9 falls back to 115200.
        for (int code = FpConfig.BAUD_0; code <= FpConfig.BAUD_5; code++) {
            assertEquals(rates[code], FpConfig.getBaud(code));
        }
        assertEquals(115200, FpConfig.getBaud(9));
    }

    @Test
    public void securityLevelFromCode() {
        float[] levels = {0.01f, 0.001f, 0.0001f, 0.00001f, 0.000001f};
        for (int code = FpConfig.LEVEL_0; code <= FpConfig.LEVEL_4; code++) {
            assertEquals(levels[code], FpConfig.getSecurityLevel(code), 0f);
        }
        // Code -1 falls back to the LEVEL_0 value, 0.01.
        assertEquals(0.01f, FpConfig.getSecurityLevel(-1), 0f);
    }

    @Test
    public void featureKindAfterSetFeatureType() {
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_NEWBASE64);
        assertTrue(FpConfig.isViewFeature());
        assertFalse(FpConfig.isInternationalFeature());
        FpConfig.setFeatureType(FpConfig.FEATURE_INTERNATIONAL_TC_INCITS_378_2009);
        assertFalse(FpConfig.isViewFeature());
        assertTrue(FpConfig.isInternationalFeature());
        // Neither kind: the GA format and the plain (non-TC) international formats.
        FpConfig.setFeatureType(FpConfig.FEATURE_TYPE_GA);
        assertFalse(FpConfig.isViewFeature() || FpConfig.isInternationalFeature());
        FpConfig.setFeatureType(FpConfig.FEATURE_INTERNATIONAL_INCITS_378_2009);
        assertFalse(FpConfig.isViewFeature() || FpConfig.isInternationalFeature());
    }

    /** The other package's FPConfig gets the app's code as is; cn.meldavik's gets it translated. */
    @Test
    public void setFeatureTypeMapsIntoBothLibraries() {
        // Each row holds the app code and the value the cn.meldavik FPConfig must then hold; the
        // last two rows both map to 15, so the translation is many-to-one.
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
            // The message names the failing code, since a bare assertion inside the loop would not
            // say which row broke.
            assertEquals("code " + c[0], c[1], cn.meldavik.fingerprint.FPConfig.getFeatureType());
        }
    }
}
