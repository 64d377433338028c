/*
 * openAppLink maps a link's host to a class in the app's package and starts it only if it is an
 * activity, passing any path longer than "/" as an extra. openExternally and createIntent build
 * plain view or send-to intents for every other kind of link.
 */
package com.mivorio.dev540689.app537644;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a page's links: the app's own screens, other apps and the browser.
 */
public class LinkLauncher {

    static final String EXTRA_NAVIGATION_PAGE = "com.mivorio.dev540689.app537644.NAVIGATION_PAGE";

    /**
     * Opens the screen an app link names, mivorio://ClassName[/page], handing a page path on
     * as NAVIGATION_PAGE. False when the link names no screen of the app.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        try {
            Class<?> target = Class.forName(activity.getPackageName() + "." + uri.getHost());
            if (!Activity.class.isAssignableFrom(target)) {
                return false;
            }
            Intent intent = new Intent(activity, target);
            String page = uri.getPath();
            // A path of just "/" is left out, so the target gets no extra.
            if (page != null && page.length() > 1) {
                intent.putExtra(EXTRA_NAVIGATION_PAGE, page);
            }
            activity.startActivity(intent);
            return true;
        } catch (ClassNotFoundException | ActivityNotFoundException e) {
            return false;
        }
    }

    /** Opens url in the browser; throws ActivityNotFoundException when there is none. */
    public static void openExternally(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** The intent that writes a message for an sms: or smsto: link. */
    public static Intent createIntent(Uri uri, String scheme) {
        // smsto opens a composer through SENDTO; any other scheme, sms included, uses VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
