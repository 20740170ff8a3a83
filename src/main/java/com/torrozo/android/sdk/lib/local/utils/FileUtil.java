/*
 * Manages the tracking service's files. writeBuffer stores each failed report as its own JSON
 * file, named by time, and getBufferFiles lists those files oldest first, filtered by age, for
 * later upload. NMEA sentences are appended to one file per calendar day. Every write goes through
 * write(), which opens the file, writes UTF-8 and closes it. writeBuffer and saveNmea print their
 * errors and swallow them, so callers never learn that a write failed.
 */
package com.torrozo.android.sdk.lib.local.utils;

import android.content.Context;
import android.os.Environment;

import com.torrozo.android.sdk.lib.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Files of the tracking service: one buffer file per failed report (normal and SOS kept in
 * separate folders of app storage) and the NMEA sentences saved on request.
 */
public class FileUtil {
    /**
     * Marks a compressed payload; writeBuffer strips exactly this prefix before decoding the rest.
     */
    private static final String GZIP_PREFIX = "[GZIP]";
    private final Context context;

    public FileUtil(Context context) {
        this.context = context;
    }

    private File bufferDir(boolean sos) {
        // The folder is created on first use, so callers can list or write without checking that
        // it exists.
        File dir = new File(context.getFilesDir(), sos ? "buffer_sos" : "buffer");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Keeps one report as plain JSON, so that a batch upload can join files into a JSON array. A
     * gzip payload ("[GZIP]" plus compressed text) is stored decompressed.
     */
    public void writeBuffer(String payload, boolean sos, int errorCode, String errorMsg, boolean gzip) {
        // Nothing is written for a null or empty payload, so no empty file ever enters a batch.
        if (payload == null || payload.isEmpty()) {
            return;
        }
        try {
            String json = payload;
            // The payload is decompressed only when the flag is set and the prefix is present; a
            // gzip-flagged payload without the prefix is stored as given.
            if (gzip && payload.startsWith(GZIP_PREFIX)) {
                json = GzipUtil.decompress(payload.substring(GZIP_PREFIX.length()));
            }
            // Names start with the millisecond clock, so Arrays.sort in getBufferFiles yields
            // write order, and the nanoTime part keeps two writes in the same millisecond from
            // sharing a name.
            File file = new File(bufferDir(sos), System.currentTimeMillis() + "_" + System.nanoTime() + ".json");
            write(file, json, false);
            Logger.Log((sos ? "Sos " : "") + "Buffer File: " + file.getName() + " Error: " + errorCode + " " + errorMsg);
        } catch (Exception e) {
            // Errors are printed and not rethrown, so the caller gets no signal that the report
            // was not stored.
            e.printStackTrace();
        }
    }

    /**
     * Buffer files, oldest first. With over set, those older than the given minutes; with within
     * set, those at most that old; with both, all of them.
     */
    public ArrayList<File> getBufferFiles(boolean over, boolean within, int minutes, boolean sos) {
        ArrayList<File> result = new ArrayList<>();
        File[] files = bufferDir(sos).listFiles();
        // listFiles returns null on an I/O error or when the path is not a folder, and that case
        // yields an empty list.
        if (files == null) {
            return result;
        }
        // Files compare by path name, and every name starts with a 13-digit millisecond count, so
        // lexical order matches write order, oldest first.
        Arrays.sort(files);
        long now = System.currentTimeMillis();
        for (File file : files) {
            // Age comes from the last-modified time, not from the name. With minutes 5 the cut is
            // 300000 ms, so a file 301000 ms old counts as old. The long literal keeps the product
            // from overflowing int for large minute values.
            boolean old = now - file.lastModified() > minutes * 60000L;
            // A file exactly minutes old counts as within, because old needs strictly greater.
            // With both flags false the list is always empty.
            if ((over && old) || (within && !old)) {
                result.add(file);
            }
        }
        return result;
    }

    /**
     * The whole stream as UTF-8 text; the caller closes the stream.
     */
    public String readStream(FileInputStream fin) throws Exception {
        return read(fin);
    }

    /**
     * Package-visible and static so that GzipUtil.decompress can drain its stream with the same
     * loop.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        // For a non-empty buffer, read returns -1 at end of stream and at least one byte
        // otherwise, so the > 0 test stops exactly at the end.
        while ((read = in.read(buffer)) > 0) {
            bytes.write(buffer, 0, read);
        }
        // Decoding happens once, after all bytes are collected, so a multi-byte UTF-8 character
        // split across two 4096-byte reads stays intact.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Appends a sentence to the day's NMEA file in app storage.
     */
    public void saveNmea(String nmea) {
        saveNmea(new File(context.getFilesDir(), "nmea"), nmea);
    }

    /**
     * Appends a sentence to the day's NMEA file in the "dgnss" folder of external Downloads,
     * beside the debug log.
     */
    public void saveNmeaExternal(String nmea) {
        saveNmea(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dgnss"), nmea);
    }

    private void saveNmea(File dir, String nmea) {
        // A null sentence is skipped, but an empty one still writes a bare line break.
        if (nmea == null) {
            return;
        }
        try {
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // Formats the current day in the default time zone with Locale.US digits, so the file
            // changes at local midnight and its name stays ASCII whatever the device locale.
            String day = new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
            // Trimming removes any line break the sentence already carries, so each sentence ends
            // with exactly one.
            String line = nmea.trim() + "\n";
            // Appends rather than overwrites, so sentences build up across calls during the day.
            write(new File(dir, "nmea_" + day + ".txt"), line, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void write(File file, String text, boolean append) throws Exception {
        // The finally block closes the stream even when the write throws, and the exception still
        // reaches the caller.
        FileOutputStream out = new FileOutputStream(file, append);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }
}
