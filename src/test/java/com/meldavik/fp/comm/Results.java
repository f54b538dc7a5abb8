/*
 * Helpers that turn an asynchronous Callback into something a test can wait on: into stores the
 * outcome in a one-element array, and await runs the main looper until that slot is filled.
 */
package com.meldavik.fp.comm;

import android.os.Looper;

import com.meldavik.fp.client.Callback;
import com.meldavik.fp.entity.FingerResult;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Catches what a Callback delivers on the main looper. */
class Results {

    /** Runs the main looper until result[0] is set, at most 10 s. */
    static void await(Object[] result) throws InterruptedException {
        // Up to 1000 rounds of 10 ms. idle runs the posted callbacks, which is where the slot is
        // filled.
        for (int i = 0; i < 1000 && result[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("no result", result[0]);
    }

    /** A Callback that puts the FingerResult, or the error status, into result[0]. */
    static Callback into(final Object[] result) {
        return new Callback() {
            @Override
            public void onSuccess(FingerResult r) {
                result[0] = r;
            }

            @Override
            public void onError(int status) {
                // The status is boxed to Integer, so tests compare it with assertEquals(-17,
                // result[0]).
                result[0] = status;
            }
        };
    }
}
