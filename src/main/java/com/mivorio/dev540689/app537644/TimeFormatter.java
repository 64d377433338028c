/*
 * Turns a millisecond count into a clock-style label and drops any remainder below a second.
 */
package com.mivorio.dev540689.app537644;

import java.util.Locale;

/**
 * Formats playback times for the player's time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or as h:mm:ss from one hour on. */
    public static String format(int millis) {
        // Example: 3725000 gives 3725 s, so 1 hour, 62 % 60 = 2 minutes and 5 s, "1:02:05"; 125000
        // gives "2:05".
        int seconds = millis / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
