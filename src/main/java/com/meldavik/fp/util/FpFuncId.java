/*
 * Associates each function identifier constant with a fixed integer index exposed through
 * getIndex.
 */
package com.meldavik.fp.util;

public enum FpFuncId {
    FP_DOVER(0),
    FP_DOREG(1),
    FP_READSN(2),
    FP_DEVDETECT(3),
    FP_DEVFWINFO(100);
    private int index;

    private FpFuncId(int idx) {
        index = idx;
    }

    public int getIndex() {
        return index;
    }
}
