/*
 * Stand-in for a fingerprint reader on a byte stream (a serial port or a Bluetooth socket): the
 * base of the stream reader stand-ins. A thread polls the host's bytes and hands them to
 * onBytes, which answers through send.
 */
package com.meldavik.fp.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamReader {

    private volatile boolean running;
    private volatile OutputStream out;
    private Thread thread;

    /** Bytes that arrived from the host, in order, as they come. */
    protected abstract void onBytes(byte[] data);

    /** Sends bytes to the host. */
    protected void send(byte[] data) {
        try {
            out.write(data);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException("reader stand-in cannot send", e);
        }
    }

    /** Starts serving the host's end: reads from in, writes to out. */
    public synchronized void serve(final InputStream in, OutputStream out) {
        this.out = out;
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buf = new byte[65536];
                while (running) {
                    try {
                        int n = in.available();
                        if (n <= 0) {
                            Thread.sleep(2);
                            continue;
                        }
                        n = in.read(buf, 0, Math.min(n, buf.length));
                        if (n > 0) {
                            byte[] data = new byte[n];
                            System.arraycopy(buf, 0, data, 0, n);
                            onBytes(data);
                        }
                    } catch (InterruptedException e) {
                        return;
                    } catch (IOException e) {
                        if (!running) {
                            return;
                        }
                    }
                }
            }
        }, getClass().getSimpleName());
        thread.setDaemon(true);
        thread.start();
    }

    public synchronized void stop() {
        running = false;
        if (thread != null) {
            thread.interrupt();
        }
    }
}
