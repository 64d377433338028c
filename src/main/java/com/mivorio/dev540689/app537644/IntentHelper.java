/*
 * Keeps the store this build targets in a static string and turns Play-style sublinks into links
 * for other stores. openUri starts a view intent as a new task, falls back to a second URL when no
 * app handles the first, and shows a toast when neither opens.
 */
package com.mivorio.dev540689.app537644;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens store links for the store this build is published on.
 */
public class IntentHelper {

    static final String GOOGLE = "google";
    static final String AMAZON = "amazon";
    static final String ALTERNATE = "alternate";

    /** The store this build is published on. */
    static String market = GOOGLE;

    public static boolean isAmazonMarket() {
        return AMAZON.equals(market);
    }

    public static boolean isAlternateMarket() {
        return ALTERNATE.equals(market);
    }

    /** The Amazon app id for a Play sublink "details?id=pkg", or "" when it names no app. */
    public static String getAmazonAppId(String sublink) {
        String prefix = "details?id=";
        // Example: "details?id=com.x.y&hl=en" gives "android?p=com.x.y", and any sublink with
        // another prefix gives "".
        if (!sublink.startsWith(prefix)) return "";
        String pkg = sublink.substring(prefix.length());
        int end = pkg.indexOf('&');
        return "android?p=" + (end < 0 ? pkg : pkg.substring(0, end));
    }

    /** The alternate store's link for a sublink, or null when no installed store takes it. */
    public static String getAlternateMarketUri(Context context, String sublink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://" + sublink));
        return intent.resolveActivity(context.getPackageManager()) != null ? intent.getDataString() : null;
    }

    /** Opens uri; when no app takes it, opens fallbackUrl, and failing that shows a toast. */
    public static void openUri(Context context, String uri, String fallbackUrl) {
        try {
            context.startActivity(viewIntent(uri));
        } catch (ActivityNotFoundException e) {
            try {
                context.startActivity(viewIntent(fallbackUrl));
            } catch (ActivityNotFoundException e2) {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private static Intent viewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        // NEW_TASK lets a context that is not an activity start the view.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }
}
