/*
 * Stand-in for an IDC fingerprint reader on USB, as HidIDCComm speaks to it: each OUT bulk
 * transfer carries one whole request frame, which IdcReader answers; the reply frame goes back in
 * the pieces HidIDCComm reads it in, one per IN transfer: the first 64 bytes (the whole info reply
 * to 03, which the host reads at 320), then the rest in reads of up to 16384 bytes (a read that
 * asks for more than is left ends short, as a USB transfer ends at a short packet).
 */
package com.meldavik.fp.stub;

import java.util.Arrays;

public class IdcUsbReader extends UsbReader {

    private static final int FIRST = 64;
    private static final int FIRST_INFO = 320;
    private static final int REST = 16384;

    private final IdcReader reader;

    public IdcUsbReader(IdcReader reader) {
        this.reader = reader;
    }

    @Override
    protected void onOut(byte[] data) {
        byte[] frame = reader.answer(data);
        int first = data.length > 7 && data[7] == 0x03 ? FIRST_INFO : FIRST;
        int at = Math.min(first, frame.length);
        reply(Arrays.copyOf(frame, at));
        while (at < frame.length) {
            int n = Math.min(REST, frame.length - at);
            reply(Arrays.copyOfRange(frame, at, at + n));
            at += n;
        }
    }
}
