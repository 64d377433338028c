/*
 * Carries one playlist track between the screens and the playback service as a Parcelable. type
 * decides whether uri is opened as an asset, played from the network or cached.
 */
package com.mivorio.dev540689.app537644;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it plays from ({@link #uri}, a file name in the playlist's asset
 * folder or a network URL), what kind of source it is, and its display texts.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of source, as named in a player's track_types array: a bundled asset, a network
     * file, a live stream, or a podcast feed that a playlist expander turns into its episodes.
     */
    public enum Type {
        ASSET, URL, STREAM, FEED;

        public boolean isStream() {
            return this == STREAM;
        }

        /**
         * Trims and upper-cases with the root locale, so " asset " reads as ASSET under any device
         * language; an unknown name throws IllegalArgumentException.
         */
        static Type fromName(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }
    }

    public String title = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String description = "";
    public String uri = "";
    public Type type = Type.URL;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.URL);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Network files can be kept in the download cache; assets and live streams cannot. */
    public boolean isCacheable() {
        // Only URL items qualify; the track list's context menu uses this test to offer downloads.
        return type == Type.URL;
    }

    /** True when {@link #uri} is a network address worth showing or sharing with the title. */
    public boolean hasNowPlaying() {
        return type != Type.ASSET && uri != null && uri.length() > 0;
    }

    public boolean isSameTrackAs(AudioItem other) {
        // Tracks match by uri alone, so two items with different titles but the same uri count as
        // one track.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // The identity test makes two nulls the same track; a null and an item never are.
        return a == b || (a != null && a.isSameTrackAs(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Seven strings go in a fixed order: title, artist, album, year, description, uri, type
        // name. CREATOR reads them back by these positions.
        out.writeStringArray(new String[] {title, artist, album, year, description, uri, type.name()});
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String[] fields = in.createStringArray();
            // The constructor takes description and uri, hence positions 4 and 5; the other fields
            // are set afterwards.
            AudioItem item = new AudioItem(fields[0], fields[4], fields[5], Type.valueOf(fields[6]));
            item.artist = fields[1];
            item.album = fields[2];
            item.year = fields[3];
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
