/*
 * Builds the preferences screen and reads its DEFAULT_PLAY_MODE list from the content fragment,
 * where the summary starts as "Stream". Setting the list's value must update both the summary and
 * what getDefaultPlayMode reads back, so the shown text and the stored choice agree.
 */
package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest {
    @Test
    public void choosingDownloadModeIsStoredAndShownAndUpCloses() {
        ActivityController<PodcastPreferences> controller =
                Robolectric.buildActivity(PodcastPreferences.class).setup();
        PodcastPreferences activity = controller.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
        ListPreference mode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals("Stream", mode.getSummary().toString());
        assertEquals("Preferences", activity.getSupportActionBar().getTitle().toString());

        // The stored value is the enum's name, which is why getDefaultPlayMode can give back
        // PlayerType.DOWNLOAD.
        mode.setValue(PlayerType.DOWNLOAD.name());
        assertEquals("Download first", mode.getSummary().toString());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(activity));

        // The home id, sent as the up button's menu item, must finish the activity.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
