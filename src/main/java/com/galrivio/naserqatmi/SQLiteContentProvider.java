package com.galrivio.naserqatmi;

import android.content.ContentProvider;

/**
 * A content provider using an SQLite database to store and retrieve values.
 *
 */
public abstract class SQLiteContentProvider extends ContentProvider
{
    /** Per-thread flag. */
    private final ThreadLocal<Boolean> threadFlag = new ThreadLocal<Boolean>();
}
