package com.meldavik.fp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FpConfigTest {

    @Test
    public void baudFromCode() {
        int[] rates = {2400, 9600, 19200, 38400, 57600, 115200};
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
        assertEquals(0.01f, FpConfig.getSecurityLevel(-1), 0f);
    }

    @Test
    public void featureKindAfterSetFeatureType() {
        int before = FpConfig.getFeatureType();
        try {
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
        } finally {
            FpConfig.setFeatureType(before);
        }
    }
}
