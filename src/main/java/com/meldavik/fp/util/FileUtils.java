/*
 * Reads a whole file into memory in one call, and logs and returns null when an I/O error occurs.
 */
package com.meldavik.fp.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Returns the file's bytes, or null when it can't be read.
     */
    public static byte[] readFile(String path) {
        File file = new File(path);
        // The array is sized before the file is opened; a missing file has length 0, then
        // FileNotFoundException leads to null.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int off = 0;
            // read may return fewer bytes than asked for, so this loops until the array is full or
            // the stream ends.
            while (off < data.length) {
                int n = in.read(data, off, data.length - off);
                if (n < 0) {
                    break;
                }
                off += n;
            }
            return data;
        } catch (IOException e) {
            Logs.e("readFile " + path + ": " + e);
            return null;
        }
    }
}
