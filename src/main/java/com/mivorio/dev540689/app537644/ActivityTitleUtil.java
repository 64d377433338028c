/*
 * Looks up a screen's title resource from its context's class name, falls back to the app label,
 * and turns the id into text.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;

/**
 * Finds a screen's title. A screen's title is the string resource named after its class,
 * "<class name>_activity_title"; the app's name stands in where there is none.
 */
public final class ActivityTitleUtil {

    private ActivityTitleUtil() {
    }

    /** The string resource id of the title of the screen that context is. */
    public static int getTitleId(Context context) {
        // getIdentifier gives 0 when no such string exists; for a context of class MainActivity it
        // looks for MainActivity_activity_title.
        int id = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_activity_title",
                "string", context.getPackageName());
        return id != 0 ? id : context.getApplicationInfo().labelRes;
    }

    /** The title that getTitleId gave; "" for no title. */
    public static String getTitle(Context context, int titleId) {
        return titleId > 0 ? context.getString(titleId) : "";
    }
}
