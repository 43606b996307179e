package com.galrivio.naserqatmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file extra.FILENAME from the app's files folder into a new map, registers it
 * with AudioCacheService.registerCacheMap and sends AudioCacheLoader.broadcast.LOADED, or
 * FILE_NOT_FOUND or ERROR. Each carries FILENAME and MERGE_AND_DELETE back.
 */
public class AudioCacheLoader extends IntentService
{
    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
        String result = "LOADED";
        File file = getFileStreamPath(filename);
        if(!file.exists())
        {
            result = "FILE_NOT_FOUND";
        }
        else
        {
            AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCacheCapacity(), null);
            try
            {
                map.readFrom(file);
                AudioCacheService.registerCacheMap(filename, map);
            }
            catch(IOException e)
            {
                result = "ERROR";
            }
        }
        Intent intent = new Intent("com.galrivio.naserqatmi.AudioCacheLoader.broadcast."+result).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
