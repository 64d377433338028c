/*
 * Streams an HTTP GET response into a file in 8 KB chunks. Status codes of 400 and above and
 * listed MIME types are rejected before the file is opened. The ProgressListener gets the total
 * length first and is then polled about every getProgressStep bytes; a true return stops the copy
 * and deletes the partial file. The connection is disconnected on every path, including
 * exceptions.
 */
package com.mivorio.dev540689.app537644;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * Plain HTTP downloads to a file.
 */
public class DownloadHelper {

    public interface ProgressListener {
        void setTotalBytes(long bytes);

        /** How many bytes pass between two onProgress calls. */
        int getProgressStep();

        /** Returns true to cancel: the download stops and its partial file is removed. */
        boolean onProgress(long bytes);
    }

    /**
     * GETs fromUri into toFile. Throws IOException for an HTTP error or a response whose MIME type
     * is unacceptable; returns normally, without the file, when the listener cancels.
     */
    public static void downloadFile(String fromUri, File toFile, String acceptHeader,
                                    Collection<String> unacceptableMimeTypes, ProgressListener listener)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            String type = connection.getContentType();
            // Keeps only the media type, lowercased: "Text/HTML; charset=utf-8" becomes
            // "text/html", and a missing header becomes empty.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // An unknown length (-1) is reported as 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            listener.setTotalBytes(total);
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long reported = 0;
                long nextReport = listener.getProgressStep();
                int n;
                // read returns -1 at end of stream, which ends the loop, as a cancel does.
                while (!cancelled && (n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        cancelled = listener.onProgress(bytes);
                        reported = bytes;
                        // The step is read again after each report. Example: with a step of 100000
                        // and full 8192-byte chunks, the first report comes at 106496 bytes (13
                        // chunks) and the next threshold is 206496.
                        nextReport = bytes + listener.getProgressStep();
                    }
                }
                // A final report covers bytes read after the last threshold, so the listener sees
                // the final count whenever any bytes were read.
                if (!cancelled && reported < bytes) {
                    cancelled = listener.onProgress(bytes);
                }
            }
            // The file is deleted only after try-with-resources has closed both streams.
            if (cancelled) {
                toFile.delete();
            }
        } finally {
            connection.disconnect();
        }
    }
}
