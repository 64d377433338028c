/*
 * Reads the chosen player type, which defaults to STREAM when nothing is stored.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Settings of the audio screens, read from the default shared preferences.
 */
public class PodcastPreferences {
    static final String PLAYER_TYPE_KEY = "player_type";

    public static PlayerType getPlayerType(Context context) {
        // valueOf() throws IllegalArgumentException if the stored text is not a PlayerType name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE_KEY, PlayerType.STREAM.name()));
    }
}
