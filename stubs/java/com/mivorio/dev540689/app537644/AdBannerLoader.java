package com.mivorio.dev540689.app537644;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad SDK: shows no ads. runWhenReady runs its callback at once, as the SDK does
 * when no ad is pending.
 */
public class AdBannerLoader {

    public static void onActivityCreated(Activity activity) {
    }

    public static void onActivityStarted(Activity activity) {
    }

    public static void onActivityDestroyed(Activity activity) {
    }

    public static void runWhenReady(Activity activity, Runnable callback) {
        callback.run();
    }

    /** Would fill layout with the content banner; the stand-in leaves it empty. */
    public static void load(Activity activity, LinearLayout layout) {
    }

    public static void resume() {
    }
}
