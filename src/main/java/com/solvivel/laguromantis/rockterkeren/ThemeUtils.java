/*
 * Resolves the colours of the controls from theme attributes. getTextColor reads textColorPrimary
 * from an explicit theme resource such as the toolbar theme, and getThemeColor reads the context's
 * own theme. getInactiveColor dims a colour by halving its alpha. A missing colour attribute gives
 * 0, which getInactiveColor treats as unset.
 */
package com.solvivel.laguromantis.rockterkeren;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Colours of the music controls, read from the app theme and its toolbar theme.
 */
public final class ThemeUtils {
    private static final float INACTIVE_ALPHA = 0.5f;

    private ThemeUtils() {
    }

    /** The resource id a theme attribute points at; 0 if it is not set. */
    public static int resolveAttr(Context context, int attr) {
        TypedValue value = new TypedValue();
        // An attribute the theme does not define makes resolveAttribute return false, which maps
        // to 0.
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        return value.resourceId;
    }

    /** android:textColorPrimary of the given theme. */
    public static int getTextColor(Context context, int themeRes) {
        TypedArray a = context.obtainStyledAttributes(themeRes, new int[]{android.R.attr.textColorPrimary});
        int color = a.getColor(0, 0);
        // Each TypedArray is recycled once it has been read, as the framework requires.
        a.recycle();
        return color;
    }

    public static int getActiveColor(int textColor) {
        return textColor;
    }

    /** textColor at reduced alpha; activeColor at reduced alpha when textColor is 0. */
    public static int getInactiveColor(int textColor, int activeColor) {
        int base = textColor != 0 ? textColor : activeColor;
        // Only alpha is scaled: 0xFF112233 gets alpha round(127.5) = 128, giving 0x80112233.
        return Color.argb(Math.round(Color.alpha(base) * INACTIVE_ALPHA), Color.red(base), Color.green(base), Color.blue(base));
    }

    /** A colour attribute of the context's theme, e.g. R.attr.colorPrimary. */
    public static int getThemeColor(Context context, int attr) {
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
