/*
 * Plain holder of one URI's cache state; AudioCacheMap sets its public fields directly.
 */
package com.zalmeno.nasidaria.offline;

/**
 * One entry of an AudioCacheMap: the file an audio URI is cached at, whether it is cached, and
 * the state and progress of its download.
 */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    // Empty when the entry has no file.
    public volatile String filePath = "";
    /**
     * Each field is volatile on its own: another thread sees each latest write, but not all four
     * as one consistent set.
     */
    public volatile boolean cached;
    public volatile CacheStatus status = CacheStatus.READY;
    public volatile int progress;

    /**
     * Returns a new item each call, so no caller can alter a shared default.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
