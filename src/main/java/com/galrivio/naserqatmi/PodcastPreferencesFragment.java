/*
 * Shows the settings defined in XML and keeps each list preference's summary set to its selected
 * entry. The summary of "DEFAULT_PLAY_MODE" is set once on resume, and a shared-preference
 * listener updates summaries on later changes. The listener is registered in onResume and removed
 * in onPause, so updates happen only while the fragment is visible.
 */
package com.galrivio.naserqatmi;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * Preference fragment showing the podcast settings.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Looked up in onCreatePreferences and read in onResume, so onCreatePreferences must run first.
     */
    private ListPreference playModePreference;

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        playModePreference = (ListPreference) findPreference("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so a value changed while paused is still shown; requires the
        // stored value to match one of the list's entries.
        playModePreference.setSummary(playModePreference.getEntry().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this); // this == prefListener
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys not on this screen give null, which fails the instanceof test and is ignored.
        Preference pref = findPreference(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }
}
