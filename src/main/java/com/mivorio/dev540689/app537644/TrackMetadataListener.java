/*
 * Callback through which the tag-reading tasks pass a track's four tags back when they finish.
 */
package com.mivorio.dev540689.app537644;

/**
 * Receives a track's tags from AssetInfoTask or UrlInfoTask. A tag the track does not carry, or
 * every tag when the track could not be read, is null.
 */
public interface TrackMetadataListener {

    void onMetadataReady(String title, String album, String artist, String year);
}
