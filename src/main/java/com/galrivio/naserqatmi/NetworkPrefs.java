package com.galrivio.naserqatmi;

/**
 * The network preferences that the cache asks about.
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
}
