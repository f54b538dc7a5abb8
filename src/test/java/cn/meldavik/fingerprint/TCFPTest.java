/*
 * Exercises TCFP's quality score, feature extraction, matching and three-touch templates on
 * generated prints from Fingers, plus an FpImage WSQ round trip. The feature type is a static
 * FPConfig setting, so each test starts in NEWBASE64, and the value seen at construction is put
 * back afterwards. Quality is checked against 40 and match scores against 60.
 */
package cn.meldavik.fingerprint;

import android.util.Base64;

import com.meldavik.fp.stub.Fingers;
import com.meldavik.fp.util.FpImage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** TCFP over the native stand-in (stubs/native/finer.c), called as the library calls it. */
@RunWith(RobolectricTestRunner.class)
public class TCFPTest {

    private static final int W = 256, H = 360;
    private static final int[] ATTR = {W, H, 500};
    /**
     * Read when the test instance is built, before binaryFeatures runs, so restore puts back
     * whatever type was set before this test.
     */
    private final int type = FPConfig.getFeatureType();
    private final TCFP tcfp = TCFP.getInstance();

    @Before
    public void binaryFeatures() {
        FPConfig.setFeatureType(FPConfig.FEATURE_TYPE_NEWBASE64);
    }

    @After
    public void restore() {
        FPConfig.setFeatureType(type);
    }

    /** Finger seed's print, touched with light noise of up to +-amount. */
    private static byte[] finger(long seed, long noiseSeed, int amount) {
        return Fingers.touch(Fingers.print(seed, W, H), noiseSeed, amount);
    }

    private static byte[] blank() {
        return Fingers.blank(W, H);
    }

    /**
     * Extracts into a 512-byte buffer and trims it to the returned length, which must be 1 to 512.
     */
    private byte[] feature(byte[] img) {
        byte[] buf = new byte[512];
        int n = tcfp.TCFP_FeatureExtract(buf, img, img.length, ATTR);
        assertTrue("feature length " + n, n > 0 && n <= 512);
        return Arrays.copyOf(buf, n);
    }

    @Test
    public void qualityOfTexturedImageIsHighAndOfBlankLow() {
        byte[] img = finger(1, 0, 0);
        assertTrue(tcfp.TCFP_GetQualityScore(img, img.length, ATTR) >= 40);
        assertTrue(tcfp.TCFP_GetQualityScore(blank(), W * H, ATTR) < 40);
    }

    @Test
    public void featuresAreComputedFromTheImage() {
        // The same seed with no noise must give identical features, so extraction depends only on
        // the image.
        assertArrayEquals(feature(finger(2, 0, 0)), feature(finger(2, 0, 0)));
        assertTrue(!Arrays.equals(feature(finger(2, 0, 0)), feature(finger(3, 0, 0))));
        // In BASE64 mode the output is Base64 text of a binary feature of at most 256 bytes.
        FPConfig.setFeatureType(FPConfig.FEATURE_TYPE_BASE64);
        byte[] b64 = feature(finger(2, 0, 0));
        byte[] bin = Base64.decode(b64, Base64.NO_WRAP);
        assertTrue(bin.length > 0 && bin.length <= 256);
        // Padded Base64 without line breaks takes 4 characters per started 3 bytes: 100 binary
        // bytes give 4 * 34 = 136.
        assertEquals(4 * ((bin.length + 2) / 3), b64.length);
    }

    @Test
    public void sameFingerMatchesAndOtherFingerDoesNot() {
        byte[] f1 = feature(finger(4, 0, 0));
        // A feature matched against itself scores exactly 100.
        assertEquals(100, tcfp.TCFP_FeatureMatch(f1, f1.length, f1, f1.length));
        // The same print, touched with noise seed 9 at up to +-15, must still reach 60.
        byte[] again = feature(finger(4, 9, 15));
        assertTrue(tcfp.TCFP_FeatureMatch(f1, f1.length, again, again.length) >= 60);
        byte[] other = feature(finger(5, 0, 0));
        assertTrue(tcfp.TCFP_FeatureMatch(f1, f1.length, other, other.length) < 60);
        // A feature taken from a blank image, as when the finger is lifted, must not match.
        byte[] lifted = feature(blank());
        assertTrue(tcfp.TCFP_FeatureMatch(f1, f1.length, lifted, lifted.length) < 60);
    }

    @Test
    public void templateFromThreeTouchesOrMinusSix() {
        byte[] tpl = new byte[512];
        // Three noisy touches of finger 6 make a template that a fourth touch of that finger later
        // matches.
        int n = tcfp.TCFP_FeatureTemplateExtract(feature(finger(6, 1, 10)), feature(finger(6, 2, 10)),
                feature(finger(6, 3, 10)), tpl);
        assertTrue(n > 0 && n <= 512);
        byte[] later = feature(finger(6, 4, 10));
        assertTrue(tcfp.TCFP_FeatureMatch(later, later.length, tpl, n) >= 60);
        // Putting finger 7 among the three touches makes the extraction return -6.
        assertEquals(-6, tcfp.TCFP_FeatureTemplateExtract(feature(finger(6, 1, 10)), feature(finger(7, 0, 0)),
                feature(finger(6, 3, 10)), new byte[512]));
    }

    @Test
    public void gaTemplateOfAFeatureShorterThan512IsMinusOne() {
        // In GA mode a feature cut to 256 bytes is rejected with -1 by both template extractors,
        // whatever position it is passed in.
        FPConfig.setFeatureType(FPConfig.FEATURE_TYPE_GA);
        byte[] f1 = feature(finger(8, 1, 10));
        byte[] f2 = feature(finger(8, 2, 10));
        byte[] shorter = Arrays.copyOf(feature(finger(8, 3, 10)), 256);
        assertEquals(-1, tcfp.TCFP_FeatureTemplateExtract(shorter, f1, f2, new byte[512]));
        assertEquals(-1, tcfp.TCFP_FeatureTempletExtractWithPreProcess(f1, shorter, f2, new byte[512], 9));
    }

    @Test
    public void compressRoundTrip() {
        byte[] raw = new byte[W * H];
        for (int i = 0; i < raw.length; i++) {
            // Horizontal bands 9 rows tall alternate between 40 and 210 plus row mod 7, so row 10
            // holds 213.
            raw[i] = (byte) ((i / W / 9) % 2 == 0 ? 40 : 210 + (i / W) % 7);
        }
        byte[] wsq = FpImage.raw2WSQ(raw, ATTR);
        // This image compresses to 20480 bytes, and decompressing must restore every pixel.
        assertEquals(20480, wsq.length);
        assertArrayEquals(raw, FpImage.wsq2RAW(wsq, ATTR));
    }
}
