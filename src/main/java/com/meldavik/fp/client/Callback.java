/*
 * Receiver for fingerprint results: onSuccess and onError must be implemented, while onProcess
 * progress reports do nothing unless overridden.
 */
package com.meldavik.fp.client;

import com.meldavik.fp.entity.FingerResult;

public abstract class Callback {
    abstract public void onSuccess(FingerResult result);

    abstract public void onError(int status);

    public void onProcess(int code, FingerResult param) {
    }
}
