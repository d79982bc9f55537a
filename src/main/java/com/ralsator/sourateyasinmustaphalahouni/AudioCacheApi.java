package com.ralsator.sourateyasinmustaphalahouni;

/**
 * What a list of episodes asks the download cache about an item (EpisodeAdapter reads each row's
 * state through it); AudioCacheService is the implementation.
 */
public interface AudioCacheApi {

    /** Told of every change to a cache entry, keyed by the item's URL. */
    interface StatusListener {
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    CacheItem.CacheState getState(String key);

    /** The saved play position of the item in milliseconds. */
    int getProgress(String key);
}
