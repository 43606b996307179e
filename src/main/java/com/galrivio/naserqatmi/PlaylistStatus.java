package com.galrivio.naserqatmi;

/**
 * Where a playlist manager's last load, expansion or save stands. The managers store the name in
 * their preferences and send it with their broadcasts.
 */
public enum PlaylistStatus
{
    UNKNOWN,
    LOADING,
    /** Loaded from a file within the age limit. */
    FRESH,
    /** The file was older than the age limit. */
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
