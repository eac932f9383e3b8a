/*
 * Callback contract for a URI's new download status in a cache map.
 */
package com.zalmeno.nasidaria.offline;

public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }
}
