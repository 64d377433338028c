package com.mivorio.dev540689.app537644;

import android.util.Log;

/**
 * Stand-in for the analytics SDK: writes each event to the log.
 */
public class Analytics {

    public static void logEvent(String category, String action, String label) {
        Log.i("Analytics", category + " / " + action + " / " + label);
    }
}
