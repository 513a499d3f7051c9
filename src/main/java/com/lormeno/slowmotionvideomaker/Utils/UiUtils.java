/*
 * Resource helpers: dpToPx multiplies by the system display density, so 4 dp at density 2 is 8 px;
 * getColor reads a colour resource.
 */
package com.lormeno.slowmotionvideomaker.Utils;

import android.content.Context;
import android.content.res.Resources;

public class UiUtils {

    public static float dpToPx(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static int getColor(Context context, int colorId) {
        return context.getResources().getColor(colorId);
    }
}
