package com.galrivio.naserqatmi;

import android.content.Intent;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (extra.KEY, extra.PATH) as DOWNLOADED in the cache file
 * extra.AUDIO_CACHE_FILENAME, which is not the one AudioCacheService has open: in the map
 * registered under that name if there is one, else in the file itself. It sends
 * AudioCacheUpdater.broadcast.SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Like the saver it runs in the foreground.
 */
public class AudioCacheUpdater extends AudioCacheSaver
{
    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra("com.galrivio.naserqatmi.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("com.galrivio.naserqatmi.extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        if(map==null)
        {
            map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            File file = getFileStreamPath(filename);
            try
            {
                if(file.exists())
                {
                    map.readFrom(file);
                }
            }
            catch(IOException e)
            {
                send("ERROR", request);
                return;
            }
        }
        map.setCachedPath(key, request.getStringExtra("com.galrivio.naserqatmi.extra.PATH"));
        map.setRetained(key, true);
        map.setState(key, CacheItem.CacheState.DOWNLOADED);
        send(save(filename, map) ? "SAVED" : "ERROR", request);
    }
}
