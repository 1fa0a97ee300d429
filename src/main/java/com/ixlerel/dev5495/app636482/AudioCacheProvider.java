package com.ixlerel.dev5495.app636482;

/**
 * What the lists read from the cache: the saved position and the cache state of an episode.
 */
public interface AudioCacheProvider {

    int getRank(String key);

    CacheItem.CacheState getState(String key);

    /**
     * Told each time the state of a key changes; state is never null.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
