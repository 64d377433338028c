/*
 * Allows the cache once init has stored a context, and downloads only when there is also a
 * connected active network; until init runs every check returns false.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether the download cache may be used and fed, from the device's connection. The services that
 * use it hand it the application context once (init).
 */
public class ConnectionPolicy {
    private static Context context;

    public static void init(Context ctx) {
        // The application context is kept, not the caller's, so the static field never holds an
        // activity.
        context = ctx.getApplicationContext();
    }

    /** Cached files may be read once the cache is set up. */
    public static boolean isCacheAllowed() {
        return context != null;
    }

    /** Downloads need a connected network. */
    public static boolean isDownloadAllowed() {
        if (context == null) {
            return false;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as offline.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isAllowed() {
        return isCacheAllowed() && isDownloadAllowed();
    }
}
