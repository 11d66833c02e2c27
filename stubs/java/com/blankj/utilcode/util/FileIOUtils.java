// Stands in for utilcode (com.blankj.utilcode.util.FileIOUtils), whose served versions need AndroidX:
// only the call the app makes.
package com.blankj.utilcode.util;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileIOUtils {

    private FileIOUtils() {
    }

    /** The whole file's bytes, or null when it cannot be read. */
    public static byte[] readFile2BytesByStream(String filePath) {
        try (InputStream in = new FileInputStream(filePath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
