package com.torlaVio;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ad, and the screens'
 * ad containers stay empty.
 */
public class AdHelper {

    public static void loadContentAd(Activity activity, LinearLayout container) {
    }

    public static void reset() {
    }
}
