package com.galrivio.naserqatmi;

/**
 * Hears every state set on a cache record.
 */
public interface StatusListener
{
    void onStatusChanged(String key, CacheItem.CacheState state);
}
