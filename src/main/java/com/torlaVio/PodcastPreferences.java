package com.torlaVio;

import android.content.Context;

/** The player settings of the screens. */
public class PodcastPreferences {

    /** Streaming is the only player type there is. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
