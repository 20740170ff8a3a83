/*
 * Checks FileUtil's buffer store. Normal buffers and separately flagged buffers are listed apart,
 * and the age filter splits files at a minute limit by their modification time. A gzip payload is
 * written out decompressed. Each test writes through writeBuffer and reads back through
 * getBufferFiles, whose first two flags select files over and within the limit.
 */
package com.torrozo.android.sdk.lib.local.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

/**
 * The buffer rules that CoreService's five-minute pass rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void buffersAreKeptApartAndSelectedByAge() throws Exception {
        FileUtil files = new FileUtil(app);
        files.writeBuffer("{\"n\":1}", false, 2, "Network Connection Error", false);
        files.writeBuffer("{\"n\":2}", false, 2, "Network Connection Error", false);
        files.writeBuffer("{\"s\":1}", true, 4, "Server Error", false);
        // A limit of 0 with both flags asks for every normal buffer; the flagged buffer is listed
        // only when the last argument is true.
        List<File> normal = files.getBufferFiles(true, true, 0, false);
        assertEquals(2, normal.size());
        assertEquals(1, files.getBufferFiles(true, true, 0, true).size());

        // 20 minutes old against a 15 minute limit: over it, and no longer within it
        assertTrue(normal.get(0).setLastModified(System.currentTimeMillis() - 20 * 60000L));
        // Only the modification time was changed, so the first list gets the aged file and the
        // second gets only the untouched one.
        List<File> over = files.getBufferFiles(true, false, 15, false);
        List<File> within = files.getBufferFiles(false, true, 15, false);
        assertEquals(1, over.size());
        assertEquals(normal.get(0), over.get(0));
        assertEquals(1, within.size());
        assertEquals(normal.get(1), within.get(0));
    }

    @Test
    public void gzipPayloadIsStoredAsPlainJson() throws Exception {
        FileUtil files = new FileUtil(app);
        String json = "{\"nmea0183\":\"$GNRMC,093654.00,A\"}";
        // The payload is [GZIP] followed by the compressed JSON, written with the last flag true,
        // and the file read back holds the original JSON.
        files.writeBuffer("[GZIP]" + GzipUtil.compress(json), false, 2, "Network Connection Error", true);
        File file = files.getBufferFiles(true, true, 0, false).get(0);
        try (FileInputStream in = new FileInputStream(file)) {
            assertEquals(json, files.readStream(in));
        }
    }
}
