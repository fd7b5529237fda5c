package com.torlaVio;

/**
 * What the audio cache holds for one remote file: its state, whether it is downloaded, and the
 * path of its file. AudioCacheMap hands out copies, so a screen's sync task may read one on its
 * own thread.
 */
public class CacheItem {
    /**
     * The states of a cached file. PLAYING, STREAMING, PAUSED and STOPPED are set by the screens
     * for the track that plays; the cache services set the others.
     */
    public enum CacheState {
        NONE,
        READY,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        PLAYING,
        STREAMING,
        PAUSED,
        STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** The path of the downloaded file, "" until a download is started. */
    public String fileName = "";
    /** The size the screens set (0 resets a track); only kept and saved with the item. */
    int size;

    CacheItem() {
    }

    CacheItem(CacheItem other) {
        state = other.state;
        downloaded = other.downloaded;
        fileName = other.fileName;
        size = other.size;
    }

    /** The "no item" answer: state NONE, not downloaded, no file. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
