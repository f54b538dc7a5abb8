/*
 * Holds two process-wide executors, built once when the class loads, so callers can choose between
 * concurrent runs and ordered runs.
 */
package com.meldavik.fp.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the library's background work: exec on a shared pool, execSingle one task after the other.
 */
public class ExecutorUtil {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    /**
     * Has one worker thread, so tasks queued here run in submission order and never overlap.
     */
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor();

    public static void exec(Runnable runnable) {
        POOL.execute(runnable);
    }

    public static void execSingle(Runnable runnable) {
        SINGLE.execute(runnable);
    }
}
