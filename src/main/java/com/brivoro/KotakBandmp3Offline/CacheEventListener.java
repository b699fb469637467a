package com.brivoro.KotakBandmp3Offline;

/**
 * Implemented by the owner of an AudioCacheMap to hear of its items' changes.
 */
public interface CacheEventListener {

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
