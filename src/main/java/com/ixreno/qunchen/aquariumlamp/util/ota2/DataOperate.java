package com.ixreno.qunchen.aquariumlamp.util.ota2;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Byte helpers of the OTA 4.2 code (OTA2Manager here, and otademo.Ota42Activity through an import).
 */
public class DataOperate {

    /**
     * Two lower-case hex digits per byte, no separators; null gives "".
     */
    public static String bytesToHexString(byte[] src) {
        StringBuilder sb = new StringBuilder();
        if (src == null) {
            return "";
        }
        for (byte b : src) {
            sb.append(String.format("%02x", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * a followed by b, e.g. an opcode byte followed by its payload.
     */
    public static byte[] bytesConcat(byte[] a, byte[] b) {
        byte[] buf = new byte[a.length + b.length];
        System.arraycopy(a, 0, buf, 0, a.length);
        System.arraycopy(b, 0, buf, a.length, b.length);
        return buf;
    }

    /**
     * The whole asset at assetPath; an asset that cannot be read gives an empty array, which the
     * callers' header check turns away.
     */
    public static byte[] loadFile(String assetPath, Context context) {
        try (InputStream is = context.getAssets().open(assetPath)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = is.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
