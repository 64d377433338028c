/*
 * Sorts a page's links by scheme or asset prefix and turns them into text for display.
 */
package com.mivorio.dev540689.app537644;

import android.net.Uri;

/**
 * Tells the kinds of links a page holds apart and makes them readable.
 */
public class UriUtils {

    /** The scheme of links that open a screen of this app. */
    static final String APP_SCHEME = "mivorio";
    static final String ASSET_PREFIX = "file:///android_asset/";

    public static boolean isAppLink(Uri uri) {
        return APP_SCHEME.equals(uri.getScheme());
    }

    /** True for the app's bundled pages, which the WebView loads itself. */
    public static boolean isLocalUrl(Uri uri) {
        // A plain string prefix test, so the scheme and the path must match exactly, case
        // included.
        return uri.toString().startsWith(ASSET_PREFIX);
    }

    /** The link as a reader would write it: decoded, without a web scheme. */
    public static String getDisplayUrl(Uri uri) {
        String url = Uri.decode(uri.toString());
        return url.replaceFirst("^https?://", "");
    }

    /** A bundled page's display URL shortened to its path within the assets. */
    public static String formatDisplayUrl(String displayUrl) {
        return displayUrl.startsWith(ASSET_PREFIX) ? displayUrl.substring(ASSET_PREFIX.length()) : displayUrl;
    }

    /** The tel: link with the spaces, dashes, dots and brackets of a written number left out. */
    public static Uri normalizeTelUri(Uri uri) {
        // The number sits in the scheme-specific part and fromParts encodes it again, so tel:12
        // 34-56 becomes tel:123456.
        return Uri.fromParts("tel", uri.getSchemeSpecificPart().replaceAll("[\\s\\-.()/]", ""), null);
    }
}
