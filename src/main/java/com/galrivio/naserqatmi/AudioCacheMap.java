package com.galrivio.naserqatmi;

import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by the audio URI. It holds at most capacity
 * records: past that, the least recently used record is dropped, its download deleted and
 * deleteCallback told. The methods are synchronized because the loader, saver and updater
 * services use maps on their worker threads.
 */
public class AudioCacheMap
{
    /** A map that keeps nothing. */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    public interface DeleteCallback
    {
        void onDeleted(String key, String path, boolean success);
    }

    StatusListener statusListener;
    DeleteCallback deleteCallback;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, DeleteCallback callback)
    {
        deleteCallback = callback;
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true)
        {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest)
            {
                if(size()<=capacity)
                {
                    return false;
                }
                File file = new File(eldest.getValue().path);
                if(file.isFile())
                {
                    boolean success = file.delete();
                    if(deleteCallback!=null)
                    {
                        deleteCallback.onDeleted(eldest.getKey(), eldest.getValue().path, success);
                    }
                }
                return true;
            }
        };
    }

    private CacheItem item(String key)
    {
        CacheItem item = items.get(key);
        if(item==null)
        {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Whether the cache holds the key's download: its record is kept (retained) or marked
     * DOWNLOADED. The episode page and the list's menus take it so; a record that only keeps a
     * play position or a cancelled download's state is not one.
     */
    public synchronized boolean hasCacheEntry(String key)
    {
        CacheItem item = items.get(key);
        return item!=null&&(item.retained||item.state==CacheItem.CacheState.DOWNLOADED);
    }

    /** True when the map holds a record for the key, whatever its state. */
    public synchronized boolean hasRecord(String key)
    {
        return items.containsKey(key);
    }

    public synchronized String getCacheKey(String key)
    {
        return items.containsKey(key) ? key : "";
    }

    public synchronized CacheItem getCacheItem(String key)
    {
        CacheItem item = items.get(key);
        return item!=null ? item : CacheItem.empty();
    }

    public synchronized String getCachedPath(String key)
    {
        CacheItem item = items.get(key);
        return item!=null ? item.path : "";
    }

    public synchronized void setCachedPath(String key, String path)
    {
        item(key).path = path;
    }

    /** Downloads go to the app's cache folder, which java.io.tmpdir names on Android. */
    public String getCacheDirectory()
    {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /** A path in the cache folder for the key's download, ending in the URI's file name. */
    public String createCachedPath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        return new File(getCacheDirectory(), Integer.toHexString(key.hashCode())+"_"+(name!=null ? name : "audio")).getPath();
    }

    public synchronized CacheItem.CacheState getCacheState(String key)
    {
        CacheItem item = items.get(key);
        return item!=null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized void setState(String key, CacheItem.CacheState state)
    {
        item(key).state = state;
        if(statusListener!=null)
        {
            statusListener.onStatusChanged(key, state);
        }
    }

    public synchronized void setRetained(String key, boolean retained)
    {
        item(key).retained = retained;
    }

    public synchronized int getProgress(String key)
    {
        CacheItem item = items.get(key);
        return item!=null ? item.progress : 0;
    }

    public synchronized void setProgress(String key, int progress)
    {
        item(key).progress = progress;
    }

    public synchronized void setProgressWithState(String key, int progress, CacheItem.CacheState state)
    {
        setProgress(key, progress);
        setState(key, state);
    }

    /** Copies the other map's records into this one; they replace records of the same key. */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> copy;
        synchronized(other)
        {
            copy = new LinkedHashMap<>(other.items);
        }
        synchronized(this)
        {
            items.putAll(copy);
        }
    }

    /** Writes one line a record, least recently used first: key, path, state, retained, progress. */
    synchronized void writeTo(File file) throws IOException
    {
        try(Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8"))
        {
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                CacheItem item = entry.getValue();
                out.write(entry.getKey()+"\t"+item.path+"\t"+item.state.name()+"\t"+item.retained+"\t"+item.progress+"\n");
            }
        }
    }

    /** Adds the records of a file written by writeTo. */
    synchronized void readFrom(File file) throws IOException
    {
        try(BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8")))
        {
            String line;
            while((line = in.readLine())!=null)
            {
                String[] fields = line.split("\t", -1);
                if(fields.length!=5)
                {
                    throw new IOException("Bad cache record: "+line);
                }
                CacheItem item = item(fields[0]);
                item.path = fields[1];
                try
                {
                    item.state = CacheItem.CacheState.valueOf(fields[2]);
                    item.progress = Integer.parseInt(fields[4]);
                }
                catch(IllegalArgumentException e)
                {
                    throw new IOException("Bad cache record: "+line, e);
                }
                item.retained = Boolean.parseBoolean(fields[3]);
            }
        }
    }
}
