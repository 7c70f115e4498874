/*
 * Preferences screen activity. It hosts PodcastPreferencesFragment in its layout, uses the
 * layout's toolbar as the action bar with an up button that closes the screen, and tells
 * ActivityLauncher when it stops. The static getDefaultPlayMode reads the DEFAULT_PLAY_MODE value
 * that the fragment edits.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {
    protected Toolbar toolbar;

    /**
     * Returns STREAM when the key is absent. A stored value must be a PlayerType constant name, or
     * valueOf throws IllegalArgumentException.
     */
    public static PlayerType getDefaultPlayMode(Context context) {
        PlayerType playerType = PlayerType.STREAM;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (prefs != null)
            playerType = PlayerType.valueOf(prefs.getString("DEFAULT_PLAY_MODE", playerType.name()));
        return playerType;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_preferences_layout);
        // replace() puts a fresh fragment into the container each time onCreate runs, instead of
        // adding another one on top.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
                .commit();
        toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayUseLogoEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setTitle(R.string.options_menu_preferences);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up closes the screen, and the event is still passed to super.
        if (id == android.R.id.home) finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // ActivityLauncher is told only after the framework's own stop handling has run.
        ActivityLauncher.onActivityStopped(this);
    }
}
