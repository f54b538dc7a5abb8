/*
 * Computes a SHA-1 digest of a byte array with the platform's MessageDigest.
 */
package com.meldavik.fp.util;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

    /**
     * Returns the 20-byte SHA-1 of data.
     */
    public static byte[] SHA1Bin(Context context, byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-1").digest(data);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so this checked exception is rethrown
            // unchecked instead of being declared.
            throw new IllegalStateException(e);
        }
    }
}
