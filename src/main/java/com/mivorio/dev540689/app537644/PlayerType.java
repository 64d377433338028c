/*
 * A single constant, the default PodcastPreferences falls back to.
 */
package com.mivorio.dev540689.app537644;

/**
 * How the audio screens play their tracks.
 */
public enum PlayerType {
    STREAM
}
