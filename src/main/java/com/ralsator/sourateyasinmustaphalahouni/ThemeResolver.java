package com.ralsator.sourateyasinmustaphalahouni;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Reads colours and styles from the current theme, e.g. the toolbar_theme style. */
public final class ThemeResolver {

    // Sorted by attribute id, as obtainStyledAttributes needs; the getters below read by index.
    private static final int[] STYLE_ATTRS = {
            android.R.attr.colorBackground,
            android.R.attr.textColorPrimary,
            android.R.attr.textColorSecondary,
    };

    private ThemeResolver() {
    }

    /** The style resource a theme attribute points at, or 0 when the theme leaves it unset. */
    public static int getResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        return value.resourceId;
    }

    /** Opens a style for reading with getBackgroundColor and getSecondaryColor; -1 when unset. */
    public static TypedArray obtainStyle(Context context, int styleRes) {
        return context.obtainStyledAttributes(styleRes, STYLE_ATTRS);
    }

    public static int getBackgroundColor(TypedArray style) {
        return style.getColor(0, -1);
    }

    public static int getSecondaryColor(TypedArray style, int fallbackColor) {
        return style.getColor(2, fallbackColor);
    }

    /** A colour theme attribute of the context, -1 when the theme has none. */
    public static int getColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return -1;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        // A colour state list: its default colour.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : -1;
    }
}
