package com.torlaVio;

/**
 * What a live stream's status page tells: the song playing, whether the source is on air
 * (status non-zero) and the listener counts and bitrate. empty() is the one "no details" result,
 * which the screens tell apart by identity.
 */
final class LookupResult {
    private static final LookupResult EMPTY = new LookupResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    final int status;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    LookupResult(int currentListeners, int status, int peakListeners, int maxListeners,
                 int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static LookupResult empty() {
        return EMPTY;
    }

    /** The song playing; "" when the page names none. */
    String getSongTitle() {
        return songTitle;
    }
}
