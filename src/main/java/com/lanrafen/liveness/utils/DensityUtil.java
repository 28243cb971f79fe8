/*
 * Converts 140 dp to pixels for the display density and truncates the result; at density 3.0 this
 * gives 420.
 */
package com.lanrafen.liveness.utils;

import android.content.Context;
import android.util.TypedValue;

public final class DensityUtil {

    public static int getPx140dp(Context ctx) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140f, ctx.getResources().getDisplayMetrics());
    }

}
