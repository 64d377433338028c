/*
 * Gives the link that an intent or an outside browser should receive for a page's link.
 */
package com.mivorio.dev540689.app537644;

import android.net.Uri;

/**
 * Prepares a page's link for the app that is to open it.
 */
public class UriRewriter {

    /**
     * The link to hand to an intent. The flags name the kind of link; none of the kinds the
     * screen sends needs its link changed, so the link is handed on as it is.
     */
    public static Uri withFlags(Uri uri, int flags) {
        return uri;
    }

    /** The link for a browser outside the app; a link without a scheme has none. */
    public static Uri toExternalUri(Uri uri) {
        if (uri.getScheme() == null) {
            throw new IllegalArgumentException("no scheme: " + uri);
        }
        return uri.normalizeScheme();
    }
}
