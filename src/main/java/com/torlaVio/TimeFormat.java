package com.torlaVio;

/** Formats a playback position or duration. */
public class TimeFormat {

    /** Milliseconds as "m:ss". */
    public static String format(int millis) {
        int seconds = millis / 1000;
        int secondsOfMinute = seconds % 60;
        return (seconds / 60) + (secondsOfMinute < 10 ? ":0" : ":") + secondsOfMinute;
    }
}
