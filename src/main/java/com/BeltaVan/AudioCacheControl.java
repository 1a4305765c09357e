package com.BeltaVan;

/**
 * What AudioCacheService offers its clients, who reach it through ServiceBinder.
 */
public interface AudioCacheControl {
    /**
     * Told of each state change of a cache item, with the item's key.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }
}
