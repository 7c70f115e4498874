package com.rentabex.techwolvessongs;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
        implements SharedPreferences.OnSharedPreferenceChangeListener {
    private ListPreference playModePreference;

    @Override
    public final void a() {
        // Must run after super.onCreate has set a_4, otherwise it throws.
        if (this.a_4 == null)
            throw new RuntimeException("This should be called after super.onCreate.");

        // Inflate the preferences and bind them when the screen changed.
        PreferenceScreen screen = this.a_4.a(d_3, b());
        PreferenceManager manager = this.a_4;
        boolean result;
        // The screen is swapped only when it differs, and l() is called on the old one first.
        // Message 1 is posted only when none is pending, so repeated calls queue at most one.
        if (screen != manager.c) {
            if (manager.c != null)
                manager.c.l();
            manager.c = screen;
            result = true;
        } else {
            result = false;
        }
        if (result && screen != null) {
            b = true;
            if (c && !e.hasMessages(1))
                e.obtainMessage(1).sendToTarget();
        }
        // This key must match the one read by PodcastPreferences.getDefaultPlayMode.
        playModePreference = (ListPreference) b().c("DEFAULT_PLAY_MODE");
    }

    @Override
    public void onResume() {
        super.onResume();
        // playModePreference is set in a(), which must therefore have run before onResume.
        playModePreference.a((CharSequence) playModePreference.f().toString());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Registered here and removed in onPause, so changes are handled only while the screen is
        // in front.
        if (prefs != null)
            prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (prefs != null)
            prefs.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        Preference pref = a(key);
        // Only list preferences are refreshed. A null or any other preference is ignored.
        if (pref instanceof ListPreference) {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }
}
