/*
 * Converts dip to whole pixels, rounding to nearest for non-negative values: 10 dip at density 1.5
 * gives 15.5, then 15.
 */
package com.cyvolio.miner.util;

import android.content.Context;

public class DipPixelUtil {

    public static int dip2px(Context context, float dip) {
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
