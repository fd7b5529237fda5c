package com.torlaVio;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads the colours of the screens' theme and of the theme overlay that its toolbar_theme
 * attribute names.
 */
public class ThemeUtils {

    /** The resource a theme attribute refers to, or 0 when the theme lacks the attribute. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context with a theme overlay, such as toolbar_theme, laid over its own theme. */
    public static Context createThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** A colour attribute of the context's theme (the default of a colour list), or -1 without it. */
    public static int getAttrColor(Context context, int attr) {
        TypedArray values = context.obtainStyledAttributes(new int[] {attr});
        try {
            return values.getColor(0, -1);
        } finally {
            values.recycle();
        }
    }

    /** The theme's primary text colour: on a toolbar theme, the toolbar's foreground. */
    public static int getTextColor(Context context) {
        return getAttrColor(context, android.R.attr.textColorPrimary);
    }

    /**
     * The inactive form of a primary colour: its hue with the alpha of the theme's secondary text
     * colour.
     */
    public static int getSecondaryTextColor(Context context, int primaryColor) {
        int secondary = getAttrColor(context, android.R.attr.textColorSecondary);
        return (secondary & 0xFF000000) | (primaryColor & 0x00FFFFFF);
    }
}
