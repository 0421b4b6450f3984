/*
 * Resolves theme attributes through TypedArrays and recycles each one after it is read.
 */
package com.evravel.djnyaman.nofinasia;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * Reads colors and resources from themes.
 */
public class ThemeUtils {

    /**
     * The order fixes the indexes: 0 is the primary text color and 1 the secondary, as
     * getTextColor and getInactiveColor read them.
     */
    private static final int[] TEXT_COLOR_ATTRS = {android.R.attr.textColorPrimary, android.R.attr.textColorSecondary};

    /** The color the context's theme gives the attribute. */
    public static int resolveColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        // Gives 0, transparent black, when the theme leaves the attribute unset.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }

    /** The resource id the context's theme gives the attribute; 0 when unset. */
    public static int resolveResourceId(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int resId = a.getResourceId(0, 0);
        a.recycle();
        return resId;
    }

    /**
     * The text colors of the context's theme with the theme themeRes laid over it, for
     * getTextColor and getInactiveColor, which recycle it.
     */
    public static TypedArray obtainThemeAttributes(Context context, int themeRes) {
        // Works on a new theme copied from the context's, so applying themeRes leaves the
        // context's own theme unchanged. Force is true, so the values from themeRes win.
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        return theme.obtainStyledAttributes(TEXT_COLOR_ATTRS);
    }

    /** The primary text color. */
    public static int getTextColor(TypedArray attributes) {
        int color = attributes.getColor(0, Color.BLACK);
        // Recycling here means one array serves a single call, so pass each getter a fresh one
        // from obtainThemeAttributes.
        attributes.recycle();
        return color;
    }

    /** The secondary text color, or activeColor when the theme has none. */
    public static int getInactiveColor(TypedArray attributes, int activeColor) {
        int color = attributes.getColor(1, activeColor);
        attributes.recycle();
        return color;
    }
}
