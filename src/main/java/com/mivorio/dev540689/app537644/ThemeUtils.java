/*
 * Reads layout settings from the app's resources and colour or resource values from a context's
 * theme attributes. The attribute readers share one pattern: obtainStyledAttributes with a
 * one-element array, so the value sits at index 0, then a recycle of the TypedArray.
 * getThemedContext gives a context whose theme lookups see the overlay, and that context can be
 * passed to the other readers.
 */
package com.mivorio.dev540689.app537644;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;

/**
 * Reads the app's theme and layout settings.
 */
public class ThemeUtils {

    /** Whether grids raise their column count to fit the screen width. */
    public static boolean isColumnAutoFitEnabled(Context context) {
        // Read from a bool resource, so the value can differ by resource qualifier, such as screen
        // size.
        return context.getResources().getBoolean(R.bool.column_auto_fit);
    }

    /** Preferred width of the base grid, in px. */
    public static int getPreferredGridWidth(Context context) {
        return context.getResources().getDimensionPixelSize(R.dimen.preferred_grid_width);
    }

    /** The colour that attribute attr of the context's theme holds, 0 when it holds none. */
    public static int getAttrColor(Context context, int attr) {
        return getAttrColor(context, attr, 0);
    }

    /**
     * The recycle in finally hands the TypedArray back even when getColor throws; fallback is
     * returned when the attribute is unset.
     */
    private static int getAttrColor(Context context, int attr, int fallback) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getColor(0, fallback);
        } finally {
            values.recycle();
        }
    }

    /** The resource (a style, say) that attribute attr of the context's theme names, 0 for none. */
    public static int getAttrValue(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[]{attr});
        try {
            return values.getResourceId(0, 0);
        } finally {
            values.recycle();
        }
    }

    /** context with the theme overlay applied. */
    public static Context getThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /** The primary text colour of the context's theme: what controls drawn on it use. */
    public static int getThemeColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of the context's theme, or fallback when it has none. */
    public static int getSecondaryColor(Context context, int fallback) {
        return getAttrColor(context, android.R.attr.textColorSecondary, fallback);
    }
}
