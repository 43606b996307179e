package com.galrivio.naserqatmi;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under extra.FILENAME to that file in the app's files folder and
 * sends AudioCacheSaver.broadcast.SAVED, CANCELLED when no map is registered under the name, or
 * ERROR, each with FILENAME. It is started as a foreground service and says so at once.
 */
public class AudioCacheSaver extends IntentService
{
    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The notification uses the channel that AudioCacheService, which starts this, creates.
        startForeground(R.id.audio_cache_file_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setContentTitle(getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request)
    {
        String filename = request.getStringExtra("com.galrivio.naserqatmi.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        send(map==null ? "CANCELLED" : save(filename, map) ? "SAVED" : "ERROR", request);
    }

    final boolean save(String filename, AudioCacheMap map)
    {
        try
        {
            map.writeTo(getFileStreamPath(filename));
            return true;
        }
        catch(IOException e)
        {
            return false;
        }
    }

    /** Sends this class's broadcast with the request's extras. */
    final void send(String result, Intent request)
    {
        Intent intent = new Intent(getClass().getName()+".broadcast."+result).putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
