/*
 * Reads a network audio file's title, album, artist and year on a background thread and hands them
 * to a TrackMetadataListener when done. doInBackground opens the URL with MediaMetadataRetriever,
 * readTags pulls the four tags, and release frees the retriever whatever the outcome.
 */
package com.mivorio.dev540689.app537644;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of an audio file on the network.
 */
public class UrlInfoTask extends BaseTask<String, String[]> {

    private final TrackMetadataListener listener;

    public UrlInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is read, with no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A source that can't be opened or read gives four nulls, so the listener is still
            // called, with no tags.
            return new String[4];
        } finally {
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
    }

    /** Title, album, artist and year, in the order TrackMetadataListener takes them. */
    static String[] readTags(MediaMetadataRetriever retriever) {
        return new String[]{
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)};
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // An IOException from release is dropped, so it can't replace the tags that
            // doInBackground returns from inside finally.
            retriever.release();
        } catch (IOException e) {
        }
    }
}
