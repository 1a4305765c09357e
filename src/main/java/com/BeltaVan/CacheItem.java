package com.BeltaVan;

/**
 * One entry of an AudioCacheMap: where its file is, whether that file is cached, and the state and
 * progress of its download.
 */
public class CacheItem {
    public enum CacheState {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String path = "";
    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.READY;
    public int progress;

    /**
     * The item that stands for none: its path and file name are "".
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
