/*
 * Looks up a screen's position among the dashboard entries listed in a string-array resource.
 */
package com.mivorio.dev540689.app537644;

import android.app.Activity;

import java.util.Arrays;

/**
 * Finds a screen's place in the app's navigation.
 */
public class NavigationHelper {

    /** The position of the activity's entry on the dashboard, or -1 when it has none. */
    public static int getNavigationId(Activity activity) {
        String[] classes = activity.getResources().getStringArray(R.array.Dashboard_000_classes);
        // Matches on the simple class name. An entry "HomeActivity" matches any activity class
        // with that simple name, and indexOf() gives -1 when nothing matches.
        return Arrays.asList(classes).indexOf(activity.getClass().getSimpleName());
    }
}
