/*
 * Thin static wrappers over android.util.Log, plus a hex dump for byte buffers; the one-argument
 * forms log under the fixed TAG.
 */
package com.meldavik.fp.util;

import android.util.Log;

/**
 * The library's log calls, written to android.util.Log.
 */
public class Logs {

    private static final String TAG = "meldavik-fp";

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    /**
     * Logs len bytes of buf from offset as hex, stopping at the array's end.
     */
    public static void HexOut(String tag, byte[] buf, int offset, int len) {
        if (buf == null) {
            return;
        }
        // The end is clipped to the array: with a 10-byte buf, offset 8 and len 5, end is 10, so
        // only bytes 8 and 9 print.
        int end = Math.min(buf.length, offset + len);
        StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, offset); i < end; i++) {
            // Masking with 0xff keeps a negative byte to two digits, so (byte) -1 prints as "FF ".
            sb.append(String.format("%02X ", buf[i] & 0xff));
        }
        Log.d(tag, sb.toString());
    }
}
