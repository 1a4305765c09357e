package com.BeltaVan;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class ScreenUtils {
    /**
     * Whether ColumnGridLayoutManager fits its columns to the width: the "column_fit" setting in the
     * default SharedPreferences, on unless set off.
     */
    static boolean isColumnFitEnabled(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("column_fit", true);
    }

    /**
     * The width in pixels that a layout's span count is chosen for: the display's shorter side.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
