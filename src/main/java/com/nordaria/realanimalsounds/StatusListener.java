/*
 * One callback per change; key names the changed record.
 */
package com.nordaria.realanimalsounds;

/**
 * Told by AudioCacheMap of every change to a record, with the record's state after it.
 */
public interface StatusListener {

    void onStatusChanged(String key, CacheItem.CacheState newState);
}
