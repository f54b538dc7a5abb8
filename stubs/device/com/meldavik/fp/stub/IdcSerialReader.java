/*
 * Stand-in for an IDC fingerprint reader on a serial port, as SerialIDCComm speaks to it: gathers
 * the host's bytes into request frames and answers each with IdcReader's reply frame. Bytes that
 * do not start a frame are dropped one by one.
 */
package com.meldavik.fp.stub;

import java.util.Arrays;

public class IdcSerialReader extends StreamReader {

    private final IdcReader reader;
    private byte[] buf = new byte[0];

    public IdcSerialReader(IdcReader reader) {
        this.reader = reader;
    }

    @Override
    protected void onBytes(byte[] data) {
        buf = Arrays.copyOf(buf, buf.length + data.length);
        System.arraycopy(data, 0, buf, buf.length - data.length, data.length);
        while (buf.length > 0) {
            int n = IdcReader.requestLength(buf, buf.length);
            if (n < 0) {
                buf = Arrays.copyOfRange(buf, 1, buf.length);
            } else if (n > 0 && buf.length >= n) {
                send(reader.answer(Arrays.copyOf(buf, n)));
                buf = Arrays.copyOfRange(buf, n, buf.length);
            } else {
                break;
            }
        }
    }
}
