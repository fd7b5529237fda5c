package com.torlaVio;

/**
 * What keeps the audio cache and tells of its items' state changes: AudioCacheService.
 */
public interface CacheStatusNotifier {
    /** Told each time an item's state changes. */
    interface StatusListener {
        void onStatusChanged(String id, CacheItem.CacheState newStatus);
    }
}
