/*
 * An activity that hosts the podcast settings fragment under a toolbar with an up button, plus a
 * static helper that reads the default play mode. That helper reads the "DEFAULT_PLAY_MODE" key
 * from the default shared preferences, the same key the fragment's list preference edits, so a
 * change made on this screen decides what getDefaultPlayMode returns afterwards.
 */
package com.galrivio.naserqatmi;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
    protected Toolbar toolbar;

    /**
     * Returns STREAM when the preferences are unavailable or the key has never been set; a stored
     * string that names no PlayerType makes valueOf throw IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context)
    {
        PlayerType result = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null) {
            result = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE",PlayerType.STREAM.name()));
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.podcast_preferences_layout);

        // Replace removes any fragment already in the container, so only one settings fragment is
        // shown there.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        // The layout may lack a toolbar, in which case the theme's action bar, if any, is
        // configured instead.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null)
            setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The up arrow closes this screen; the result still comes from the superclass.
            case android.R.id.home:
                finish();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // AdManager is told after the superclass has stopped the activity.
        AdManager.onActivityStopped(this);
    }
}
