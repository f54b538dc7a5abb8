/*
 * Stand-in for a serial cable to a reader: a pseudo-terminal pair made by socat (Debian's socat).
 * The library opens path() through SerialPort; the reader stand-in serves the other end.
 */
package com.meldavik.fp.stub;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

public class SerialLink {

    private final Process socat;
    private final File hostEnd;
    private final StreamReader reader;
    private final FileInputStream readerIn;
    private final FileOutputStream readerOut;

    public SerialLink(StreamReader reader) throws IOException, InterruptedException {
        File dir = Files.createTempDirectory("serial").toFile();
        hostEnd = new File(dir, "host");
        File readerEnd = new File(dir, "reader");
        socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + hostEnd,
                "pty,raw,echo=0,link=" + readerEnd).redirectErrorStream(true).start();
        for (int i = 0; i < 500 && !(hostEnd.exists() && readerEnd.exists()); i++) {
            Thread.sleep(10);
        }
        if (!hostEnd.exists() || !readerEnd.exists()) {
            socat.destroy();
            throw new IOException("socat made no pseudo-terminals");
        }
        this.reader = reader;
        readerIn = new FileInputStream(readerEnd);
        readerOut = new FileOutputStream(readerEnd);
        reader.serve(readerIn, readerOut);
    }

    /** The device path the library opens. */
    public String path() {
        return hostEnd.getAbsolutePath();
    }

    public void close() throws IOException {
        reader.stop();
        socat.destroy();
        readerIn.close();
        readerOut.close();
    }
}
