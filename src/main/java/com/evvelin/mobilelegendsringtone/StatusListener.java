/*
 * Callback that receives each cache key's new state as it changes.
 */
package com.evvelin.mobilelegendsringtone;

/**
 * Told of every cache state change, on the thread that made it.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
