/*
 * Stand-in for a USB fingerprint reader's wire end: the base of the USB reader stand-ins. The
 * connection shadow (ShadowReaderConnection) hands it each OUT bulk transfer and asks it for the
 * reply to each IN transfer, one queued packet per transfer.
 */
package com.meldavik.fp.stub;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public abstract class UsbReader {

    private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();

    /** An OUT transfer from the host. */
    protected abstract void onOut(byte[] data);

    /** Queues one packet for the next IN transfer. */
    protected void reply(byte[] packet) {
        replies.add(packet);
    }

    /** Drops every queued reply. */
    protected void clearReplies() {
        replies.clear();
    }

    /**
     * Answers an IN transfer: copies the next queued packet (cut to len) into buf and returns its
     * length, or -1 when nothing comes within a short wait.
     */
    int in(byte[] buf, int offset, int len, int timeout) {
        byte[] packet;
        try {
            // The wait is held between 1 and 50 ms whatever the timeout, so a timeout of 0 gives
            // -1 within 1 ms. With Android's bulkTransfer, 0 means wait forever.
            packet = replies.poll(Math.max(1, Math.min(timeout, 50)), TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return -1;
        }
        if (packet == null) {
            return -1;
        }
        int n = Math.min(len, packet.length);
        System.arraycopy(packet, 0, buf, offset, n);
        return n;
    }
}
