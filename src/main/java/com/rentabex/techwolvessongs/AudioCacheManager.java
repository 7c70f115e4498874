/*
 * The read-only view a track list queries for each URI, namely download status and saved position,
 * plus the listener type AudioCacheMap calls when a status changes.
 */
package com.rentabex.techwolvessongs;

/**
 * What a list needs to know about the cached copies of its tracks, keyed by track URI.
 */
public interface AudioCacheManager {

    /**
     * The saved play position in ms; negative when there is none.
     */
    int getProgress(String uri);

    CacheItem.CacheStatus getStatus(String uri);

    interface CacheStatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
