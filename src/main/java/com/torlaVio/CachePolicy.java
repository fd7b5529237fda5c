package com.torlaVio;

import android.os.Environment;

/**
 * When the audio cache may be used. The cache directory is on external storage
 * (AudioCacheMap.getCacheDirectory), so each check reads that storage's state.
 */
public final class CachePolicy {
    private CachePolicy() {
    }

    /** Downloading and deleting cached files need external storage mounted for writing. */
    public static boolean canDownload() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Cached files can be played while external storage can be read. */
    public static boolean isCachingEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /** Queued downloads are started again whenever downloading is possible. */
    public static boolean isAutoDownloadEnabled() {
        return canDownload();
    }
}
