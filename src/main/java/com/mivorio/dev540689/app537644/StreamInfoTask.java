/*
 * Fetches a stream server's status page and turns it into a StreamInfo. doInBackground() derives
 * the page address from the stream address, reads the page and parses it. On failure it stores the
 * stream address and the error code in fields. onPostExecute() then makes exactly one listener
 * call: the parsed info, or the stored address and code.
 */
package com.mivorio.dev540689.app537644;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page of a live stream's server, /7.html on the stream's host, for the
 * track-info dialog. execute takes the stream's address.
 */
public class StreamInfoTask extends BaseTask<String, StreamInfo> {

    /** The status page could not be read. */
    public static final int ERROR_UNREADABLE = -1;
    /** The page that was read is not a status page. */
    public static final int ERROR_NOT_STATUS_PAGE = -3;

    public interface Listener {
        void onStreamInfoReady(StreamInfo info);

        /** errorDetail is the stream's address; errorType is ERROR_UNREADABLE or ERROR_NOT_STATUS_PAGE. */
        void onLoadError(String errorDetail, int errorType);
    }

    /**
     * Applied to both connecting and each read.
     */
    private static final int TIMEOUT_MILLIS = 10000;

    private final Listener listener;
    private String streamUrl;
    private int errorType;

    public StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        // Only the first address is used, and it is kept for the error callback.
        streamUrl = urls[0];
        String page;
        try {
            page = read(new URL(new URL(streamUrl), "/7.html"));
        } catch (IOException e) {
            errorType = ERROR_UNREADABLE;
            return null;
        }
        // A page that was read but does not hold the seven values gives ERROR_NOT_STATUS_PAGE.
        StreamInfo info = StreamInfo.parse(page);
        if (info == null) {
            errorType = ERROR_NOT_STATUS_PAGE;
        }
        return info;
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info != null) {
            listener.onStreamInfoReady(info);
        } else {
            listener.onLoadError(streamUrl, errorType);
        }
    }

    private static String read(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads until read() returns -1, so the whole page is in memory before parsing.
            for (int n; (n = in.read(buffer)) != -1; ) {
                page.write(buffer, 0, n);
            }
            // Always decoded as UTF-8, whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            // The connection is closed on both success and failure.
            connection.disconnect();
        }
    }
}
