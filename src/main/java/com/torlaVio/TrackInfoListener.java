package com.torlaVio;

/**
 * Receives the tags that FileInfoTask or AssetInfoTask read, on the main thread; null when the
 * audio could not be read.
 */
interface TrackInfoListener {
    void onTrackInfo(TagInfo info);
}
