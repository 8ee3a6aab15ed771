package com.mivorio.dev485702.app442561;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Colours and styles read from the current theme. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource an attribute of the theme points at, or 0 when the theme does not set it. */
    public static int resolveResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Follows references to the final value; resourceId is 0 when that value is not a
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getPrimaryTextColor(Context context) {
        return resolveColor(context, android.R.attr.textColorPrimary);
    }

    /** The theme's secondary text colour, or the primary colour at half strength when it has none. */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        int color = resolveColor(context, android.R.attr.textColorSecondary);
        // Keeps the colour and sets alpha to 0x80, about half: 0xFF202020 becomes 0x80202020. A
        // theme colour of exactly 0 counts as unset.
        return color != 0 ? color : (primaryColor & 0x00ffffff) | 0x80000000;
    }

    public static int resolveColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        // 0 when the theme does not set the attribute.
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }
}
