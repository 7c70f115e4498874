/*
 * Drives the Podcast36020 episode screen under Robolectric, launching the list first and then the
 * episode screen with the intent the harness's tap on a list row yields. Both controllers are kept
 * in fields and torn down, episode screen first, after each test. The tests check the play and
 * pause buttons and the seek bar, download-first mode, the screen's context and options menus
 * including delete, and that starting another screen's playlist leaves the shown episode
 * unchanged. Player and cache state are read through the harness's audio() and cache().
 */
package com.rentabex.techwolvessongs;

import static com.rentabex.techwolvessongs.AppHarness.audio;
import static com.rentabex.techwolvessongs.AppHarness.await;
import static com.rentabex.techwolvessongs.AppHarness.buttonItem;
import static com.rentabex.techwolvessongs.AppHarness.cache;
import static com.rentabex.techwolvessongs.AppHarness.choose;
import static com.rentabex.techwolvessongs.AppHarness.click;
import static com.rentabex.techwolvessongs.AppHarness.launch;
import static com.rentabex.techwolvessongs.AppHarness.shown;
import static com.rentabex.techwolvessongs.AppHarness.tap;
import static com.rentabex.techwolvessongs.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

/**
 * The Podcast36020 episode screen, opened by a tap on the list's row 3, episode1.mp3.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36020EpisodeTest {
    private static final String EPISODE = "http://example.com/podcast36020/episode1.mp3";
    private ActivityController<Podcast36020> list;
    private ActivityController<Podcast36020_Episode> controller;
    private Podcast36020_Episode activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        AppHarness.stop();
    }

    private void open() throws Exception {
        list = launch(Podcast36020.class, null);
        // tap returns the intent the list starts for row 3, so the screen is opened exactly as a
        // tap would open it.
        controller = launch(Podcast36020_Episode.class, tap(list.get(), 3));
        activity = controller.get();
    }

    @Test
    public void playPauseAndTheSeekBarDriveThePlayer() throws Exception {
        open();
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36020_track_titles)[2],
                text(activity, R.id.title_text));
        assertEquals("4 of 5", text(activity, R.id.track_text));

        click(activity, R.id.play);
        assertTrue(audio().isStreaming());
        // Playing from this screen makes the tapped row, 3, the player's current track.
        assertEquals(3, audio().currentTrackIndex);
        assertTrue(shown(activity, R.id.pause) && !shown(activity, R.id.play));
        assertEquals("Playing", text(activity, R.id.status_text));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // The bar's range is 60000 in the same milliseconds as the position, so progress 30000 is
        // shown as "0:30".
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHarness.idle();
        // The position may move on past 30000 while the looper idles, so a window of under one
        // second is allowed.
        assertTrue(audio().getPosition() >= 30000 && audio().getPosition() < 31000);
        assertEquals("0:30", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(activity, R.id.play) && !shown(activity, R.id.pause));
        assertEquals("Paused", text(activity, R.id.status_text));
    }

    @Test
    public void downloadFirstModeDownloadsTheTrackThenPlaysTheLocalCopy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        open();
        click(activity, R.id.play);
        AudioCacheService cache = cache();
        await(() -> cache.hasLocalCopy(EPISODE));
        // After the copy exists, pending service work is run so the player is checked in its
        // settled state: still stopped, since the first tap in download mode only downloads.
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        click(activity, R.id.play);
        assertTrue(audio().isPlayingLocal());
        // The second tap plays the local copy of the same track, 3.
        assertEquals(3, audio().currentTrackIndex);
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndDeletes() throws Exception {
        open();
        // No item 16 exists before playback; the assertions after each choice show 14 streams, 16
        // pauses, 18 rewinds to 0 and 17 stops.
        assertNull(buttonItem(activity, 16));
        choose(activity, buttonItem(activity, 14));
        assertTrue(audio().isStreaming());
        audio().seekTo(5000);
        // The looper is idled so the 5000 ms seek has landed before pausing and rewinding.
        AppHarness.idle();
        choose(activity, buttonItem(activity, 16));
        assertTrue(audio().isPaused());
        choose(activity, buttonItem(activity, 18));
        assertEquals(0, audio().getPosition());
        choose(activity, buttonItem(activity, 17));
        assertTrue(audio().isStopped());

        AudioCacheService cache = cache();
        // The download is started directly on the cache, so the delete item 19 has a local file to
        // remove.
        cache.download(EPISODE, false);
        AppHarness.runServices();
        await(() -> cache.hasLocalCopy(EPISODE));
        File file = new File(cache.getLocalPath(EPISODE));
        choose(activity, buttonItem(activity, 19));
        // Waits for both the file to be gone and the status to read "Deleted", since deletion
        // finishes asynchronously.
        await(() -> !file.exists() && "Deleted".equals(text(activity, R.id.status_text)));
    }

    @Test
    public void anotherScreensPlaylistMovingOnLeavesTheShownEpisode() throws Exception {
        Intent next = AppHarness.playElsewhere(Podcast36017.class);
        open();
        RuntimeEnvironment.getApplication().startService(next);
        AppHarness.runServices();
        // The other playlist now plays its track 1, yet the screen still shows row 3 as "4 of 5".
        assertEquals(1, audio().currentTrackIndex);
        assertEquals("4 of 5", text(activity, R.id.track_text));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackRewindsStopsOpensPreferencesAndUpCloses() throws Exception {
        open();
        click(activity, R.id.play);
        audio().seekTo(5000);
        AppHarness.idle();
        // Delivers row 4's intent to the same screen, so it shows "5 of 5" while row 3 keeps
        // playing; going to the current track returns to "4 of 5".
        controller.newIntent(tap(list.get(), 4));
        assertEquals("5 of 5", text(activity, R.id.track_text));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("4 of 5", text(activity, R.id.track_text));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.rewind));
        AppHarness.idle();
        // Rewind returns close to 0; under 1000 ms allows for the player moving on while the
        // looper idles.
        assertTrue(audio().getPosition() < 1000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());

        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Calls the handler directly with a home item instead of clicking through the menu;
        // choosing home must finish the screen.
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
