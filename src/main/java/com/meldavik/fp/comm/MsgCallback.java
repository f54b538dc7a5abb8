/*
 * Receives progress codes, with optional capture results, from enrollment.
 */
package com.meldavik.fp.comm;

import com.meldavik.fp.entity.FingerResult;

public interface MsgCallback {
    public void call(int code,FingerResult fingerResult);
}
