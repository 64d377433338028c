/*
 * Parses a stream server's comma-separated status line into its six counts and the current song
 * title, with empty() standing for "no information".
 */
package com.mivorio.dev540689.app537644;

/**
 * The figures of a live stream's status page: one line of seven comma-separated values, current
 * listeners, status (1 on air), peak listeners, max listeners, unique listeners, bitrate (kbps)
 * and the song title, which may itself hold commas.
 */
public class StreamInfo {

    /**
     * Shared by every caller and never filled by parse(), so its numbers stay 0 and its title "".
     */
    private static final StreamInfo EMPTY = new StreamInfo();

    public int currentListeners;
    public int status;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    /**
     * Starts as "", so getSongTitle() does not return null even for the empty value.
     */
    private String songTitle = "";

    /** The one "no information" value; callers compare with it by identity. */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    /**
     * Reads a status page; the figures may be wrapped in HTML. Returns null when the page does
     * not hold the seven values.
     */
    static StreamInfo parse(String page) {
        // Removes every tag and trims the rest. "<body>5,1,10,100,4,128,Artist - Song,
        // Live</body>" becomes "5,1,10,100,4,128,Artist - Song, Live".
        String text = page.replaceAll("<[^>]*>", "").trim();
        // The limit of 7 stops splitting after the sixth comma, so the title stays whole as
        // "Artist - Song, Live". A positive limit also keeps an empty trailing title, as in
        // "5,1,10,100,4,128,".
        String[] values = text.split(",", 7);
        if (values.length < 7) {
            return null;
        }
        StreamInfo info = new StreamInfo();
        try {
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Unlike the numbers, the title is not trimmed, so the space after a comma stays in it.
        info.songTitle = values[6];
        return info;
    }
}
