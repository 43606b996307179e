package com.galrivio.naserqatmi;

import android.os.Environment;

/**
 * The network preferences that the cache and the lists ask about.
 */
public final class NetworkPrefs
{
    /**
     * Whether the cache may download audio and delete downloads. The app has no setting that
     * turns this off, so it is always allowed.
     */
    public static boolean isAllowed()
    {
        return true;
    }

    /**
     * Whether downloaded tracks may be played from the cache, so that their records stay retained.
     * No setting turns it off.
     */
    public static boolean isDownloadedPlaybackAllowed()
    {
        return true;
    }

    /**
     * Whether a track queued for download but not fetched is queued again when a list is synced
     * with the cache. No setting turns it off.
     */
    public static boolean isAutoDownloadEnabled()
    {
        return true;
    }

    /** Whether the device's shared storage is mounted for writing, as a download to play needs. */
    public static boolean isExternalStorageAvailable()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
