/*
 * Two static lookups read from the context's resources, the display width in pixels and the
 * adaptive_grid boolean; the private constructor keeps the class from being instantiated.
 */
package com.pelvenor.bnz;

import android.content.Context;

/**
 * Facts about the screen that the grid layout works from.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The display's width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** Whether grids adapt their column count to their width (the app's adaptive_grid setting). */
    public static boolean isAdaptiveGrid(Context context) {
        return context.getResources().getBoolean(R.bool.adaptive_grid);
    }
}
