package com.galrivio.naserqatmi;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

/**
 * Preference fragment showing the podcast settings.
 */
public class PodcastPreferencesFragment extends PreferenceFragmentCompat
                                        implements android.content.SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Looked up in a() and read in onResume, so a() must run first.
     */
    private ListPreference playModePreference;

    @Override
    public final void a()
    {
        // Throws unless a is already set; the message says this happens in super.onCreate.
        if (this.a == null) {
            throw new RuntimeException("This should be called after super.onCreate.");
        } else {
            PreferenceScreen screen = this.a.a(d_3, this.b());
            android.support.v7.preference.d manager = this.a;
            boolean attached = false;
            if(screen != manager.c) {
                if(manager.c != null) {
                    manager.c.l();
                }

                manager.c = screen;
                attached = true;
            }

            if(attached && screen != null) {
                b = true;
                if(c && !e.hasMessages(1)) {
                    e.obtainMessage(1).sendToTarget();
                }
            }
        }
        // onResume dereferences this without a check, so the loaded screen must contain the key
        // DEFAULT_PLAY_MODE.
        playModePreference = (ListPreference)this.b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onPause()
    {
        // Unregistered here and registered again in onResume, so changes are handled only while
        // the fragment is resumed.
        super.onPause();
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        playModePreference.a((CharSequence)(playModePreference.f().toString()));
        SharedPreferences prefs = android.support.v7.preference.d.a(getActivity());
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this); // this == prefListener
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Keys not on this screen give null and fail the instanceof check; only list preferences
        // are updated.
        Preference pref = a(key);
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
