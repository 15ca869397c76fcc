/*
 * Extends the Apache Commons IOUtils with a stream copy that reports the running byte total to a
 * ProgressCallback after each buffer is written, and stops early once that callback says it is
 * cancelled.
 */
package com.pelvalin.taxi.client.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOUtils extends org.apache.commons.io.IOUtils {
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 4;
    private static final int EOF = -1;

    public static void copy(InputStream inputStream, OutputStream outputStream, ProgressCallback progressCallback) throws IOException {
        long count = 0;
        int n;

        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        while (EOF != (n = inputStream.read(buffer))) {
            outputStream.write(buffer, 0, n);
            count += n;
            // Progress is reported before the cancel check, so the last chunk written is counted;
            // a cancel ends the copy quietly with only part of the input written.
            progressCallback.reportProgress(count);
            if (progressCallback.isCancelled()) {
                return;
            }
        }
    }

}
