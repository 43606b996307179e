package com.galrivio.naserqatmi;

/**
 * What a list reads of the cache for each track: its cache state and its saved play position.
 */
public interface AudioCacheInterface
{
    CacheItem.CacheState getCacheState(String key);

    int getProgress(String key);
}
