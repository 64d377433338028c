package com.mivorio.dev540689.app537644;

import android.content.Context;

/**
 * Reads the app's theme and layout settings.
 */
public class ThemeUtils {

    /** Whether grids raise their column count to fit the screen width. */
    public static boolean isColumnAutoFitEnabled(Context context) {
        return context.getResources().getBoolean(R.bool.column_auto_fit);
    }

    /** Preferred width of the base grid, in px. */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }
}
