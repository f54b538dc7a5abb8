/*
 * Stand-in for the serial-port library, which can't be had here. It opens the device file for
 * reading and writing (a pseudo-terminal made by socat in the tests) and hands out its streams.
 * The baud rate and flags are not applied: a pseudo-terminal has none.
 */
package meldavik_serialport_api;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {

    private final FileInputStream mInputStream;
    private final FileOutputStream mOutputStream;

    public SerialPort(File device, int baudrate, int flags) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("cannot read or write " + device);
        }
        mInputStream = new FileInputStream(device);
        mOutputStream = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return mInputStream;
    }

    public OutputStream getOutputStream() {
        return mOutputStream;
    }

    public void closeAll() {
        try {
            mInputStream.close();
            mOutputStream.close();
        } catch (IOException e) {
            // already closed
        }
    }
}
