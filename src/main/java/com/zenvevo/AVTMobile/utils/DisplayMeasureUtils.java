package com.zenvevo.AVTMobile.utils;

import android.content.Context;
import android.util.TypedValue;

/**
 * Unit conversion for the chat views.
 */
public class DisplayMeasureUtils {

    /**
     * Not rounded, e.g. 24dp is 72.0px on a density of 3.
     */
    public static float dpToPx(Context context, float dp) {
        // Follows the density of the given context's resources.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
