package com.galrivio.naserqatmi;

import android.content.Context;

/**
 * One cache record: where the track's download is, its state, whether the download is kept, and
 * the saved play position.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, STOPPED, PLAYING, STREAMING, PAUSED;

        /** What a list shows for the state; "" for NONE. */
        public String getLabel(Context context)
        {
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    public String path = "";
    public CacheState state = CacheState.NONE;
    public boolean retained;
    public int progress;

    /** A blank record, for keys the cache does not hold. */
    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
