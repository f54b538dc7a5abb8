/*
 * Wraps caller-supplied bytes in a SecretKeySpec tagged "AES"; no cipher work happens here.
 */
package com.meldavik.fp.util;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * The AES key made of the given 16 key bytes.
     */
    public static SecretKey generateKey(byte[] key) {
        return new SecretKeySpec(key, "AES");
    }
}
