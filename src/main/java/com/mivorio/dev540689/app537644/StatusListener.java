/*
 * Receives the key and new status of a cache item.
 */
package com.mivorio.dev540689.app537644;

/**
 * Told of every change of a cache item's status.
 */
public interface StatusListener {
    void onStatusChanged(String key, CacheItem.Status status);
}
