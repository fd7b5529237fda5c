package com.torlaVio;

import android.content.Context;

/** The app's own name and colour, for the share texts. */
public class AppInfo {

    /** The theme's primary colour. */
    public static int getThemeColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorPrimary);
    }

    /** The app's name as its launcher shows it; a share text is plain, so the colour is not used. */
    public static String getAppName(Context context, int themeColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
