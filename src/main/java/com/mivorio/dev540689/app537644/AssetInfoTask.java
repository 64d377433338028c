/*
 * Reads tags from a packed asset's byte range with MediaMetadataRetriever and passes the four
 * values to a TrackMetadataListener.
 */
package com.mivorio.dev540689.app537644;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled audio asset. The task closes the descriptor it is given.
 */
public class AssetInfoTask extends BaseTask<AssetFileDescriptor, String[]> {

    private final TrackMetadataListener listener;

    public AssetInfoTask(TrackMetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected String[] doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length are passed because an asset descriptor can point into a larger
            // file rather than cover a whole file.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return UrlInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            // When the data source fails, all four slots are null, so onPostExecute still has
            // indexes 0 to 3 to read.
            return new String[4];
        } finally {
            UrlInfoTask.release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(String[] tags) {
        listener.onMetadataReady(tags[0], tags[1], tags[2], tags[3]);
    }
}
