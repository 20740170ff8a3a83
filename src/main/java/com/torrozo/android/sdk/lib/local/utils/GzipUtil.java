/*
 * Converts report text to and from a text-safe compressed form. compress passes UTF-8 bytes
 * through gzip and then Base64 without line breaks, and decompress undoes both steps in reverse
 * order, reading the result with FileUtil.read. compress returns null on failure, while decompress
 * throws, which leaves the error to writeBuffer's catch.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip for report bodies. The compressed bytes travel as Base64 text, so that "[GZIP]" plus the
 * result can be sent as a request body.
 */
public class GzipUtil {
    /**
     * Returns the Base64 text (no line breaks) of the gzip-compressed UTF-8 bytes, or null on
     * failure.
     */
    public static String compress(String text) {
        if (text == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bytes);
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
            // close must come before toByteArray, because it flushes the deflater and writes the
            // gzip trailer; without it the output is cut short.
            gzip.close();
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The reverse of compress; FileUtil keeps buffered reports as plain JSON.
     */
    static String decompress(String base64) throws Exception {
        // The decode uses the same NO_WRAP flag as compress. Text that is not Base64, or bytes
        // without a gzip header, make this line throw.
        GZIPInputStream gzip = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(base64, Base64.NO_WRAP)));
        try {
            return FileUtil.read(gzip);
        } finally {
            gzip.close();
        }
    }
}
