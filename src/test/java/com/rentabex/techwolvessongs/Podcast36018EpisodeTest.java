/*
 * Robolectric tests for the Podcast36018 episode screen, reached the way a user reaches it. setUp
 * launches the Podcast36018 list, and open() taps a row and launches the episode activity with the
 * intent from that tap. Tests cover streaming, pausing and seeking, the download-first play mode,
 * long-press items, the options menu and up navigation, checking both the views and the harness's
 * audio and cache services. tearDown finishes the episode controller, then the list, then the
 * harness.
 */
package com.rentabex.techwolvessongs;

import static com.rentabex.techwolvessongs.AppHarness.audio;
import static com.rentabex.techwolvessongs.AppHarness.await;
import static com.rentabex.techwolvessongs.AppHarness.buttonItem;
import static com.rentabex.techwolvessongs.AppHarness.cache;
import static com.rentabex.techwolvessongs.AppHarness.choose;
import static com.rentabex.techwolvessongs.AppHarness.click;
import static com.rentabex.techwolvessongs.AppHarness.launch;
import static com.rentabex.techwolvessongs.AppHarness.tap;
import static com.rentabex.techwolvessongs.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;


@RunWith(RobolectricTestRunner.class)
public class Podcast36018EpisodeTest {
    /**
     * The URL that playing row 3 must load into the service, and that the cache download and
     * deletion are keyed by.
     */
    private static final String EPISODE = "http://example.com/podcast36018/episode1.mp3";
    private ActivityController<Podcast36018> list;
    private ActivityController<Podcast36018_Episode> controller;
    private Podcast36018_Episode activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        list = launch(Podcast36018.class, null);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        AppHarness.stop();
    }

    /** Taps the list row and opens the episode screen with the intent the tap started. */
    private void open(int index) throws Exception {
        controller = launch(Podcast36018_Episode.class, tap(list.get(), index));
        activity = controller.get();
    }

    @Test
    public void showsTheEpisodeAndPlaysPausesAndSeeks() throws Exception {
        open(3);
        // Row 3 takes its title from index 2 of the list's title array, one entry behind the row.
        assertEquals(list.get().getResources().getStringArray(R.array.Podcast36018_track_titles)[2],
                text(activity, R.id.title_text));
        assertEquals("4 of 5", text(activity, R.id.track_text));

        click(activity, R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        // Playing from the episode screen must load row 3's URL into the service.
        assertEquals(EPISODE, audio().getCurrentItem().url);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // A user-driven change to 7000 ms must move the service to exactly 7000 and, once idled,
        // show 0:07.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        AppHarness.idle();
        assertEquals(7000, audio().getPosition());
        assertEquals("0:07", text(activity, R.id.time_current));

        click(activity, R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(activity.getString(R.string.status_paused), text(activity, R.id.status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadFirstDownloadsThenPlaysTheLocalCopy() throws Exception {
        // With DOWNLOAD as the play mode, the first play fetches a copy and does not start
        // playback. The wait covers both the cache copy and the Downloaded status.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        open(3);
        AudioCacheService cache = cache();
        click(activity, R.id.play);
        await(() -> cache.hasLocalCopy(EPISODE)
                && text(activity, R.id.status_text).equals(activity.getString(R.string.status_downloaded)));
        assertFalse(audio().isPlaying());

        // The second play finds the copy and plays it locally.
        click(activity, R.id.play);
        assertTrue(audio().isPlayingLocal());
    }

    @Test
    public void contextMenuStreamsRewindsStopsAndDeletes() throws Exception {
        open(3);
        choose(activity, buttonItem(activity, 14));
        assertTrue(audio().isStreaming());

        // Rewind is chosen after seeking to 9000 and idling, and must return exactly 0.
        audio().seekTo(9000);
        AppHarness.idle();
        choose(activity, buttonItem(activity, 18));
        assertEquals(0, audio().getPosition());
        choose(activity, buttonItem(activity, 17));
        assertTrue(audio().isStopped());

        AudioCacheService cache = cache();
        // The delete item is absent until the cache holds a copy.
        assertNull(buttonItem(activity, 19));
        cache.download(EPISODE, false);
        AppHarness.runServices();
        await(() -> cache.hasLocalCopy(EPISODE));
        choose(activity, buttonItem(activity, 19));
        // Deletion is awaited until both the cache and the status text reflect it.
        await(() -> !cache.hasLocalCopy(EPISODE)
                && text(activity, R.id.status_text).equals(activity.getString(R.string.status_deleted)));
    }

    @Test
    public void optionsMenuGoesToCurrentTrackStopsOpensPreferencesAndUpCloses() throws Exception {
        open(1);
        // Track 1 is left playing while the screen is destroyed, so the newly opened track 3
        // screen is not showing the current track.
        click(activity, R.id.play);
        controller.pause().stop().destroy();
        open(3);
        // On a screen showing another track than the one playing, share is absent, download is
        // hidden and goto_current_track is visible. Going to the current track must show 2 of 5.
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.download).isVisible());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("2 of 5", text(activity, R.id.track_text));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherScreensPlaylistMovingOnLeavesTheShownEpisode() throws Exception {
        // The harness supplies an intent that moves the Podcast36017 playlist on. With row 3 of
        // this feed shown, the counter must stay at 4 of 5.
        Intent next = AppHarness.playElsewhere(Podcast36017.class);
        open(3);
        RuntimeEnvironment.getApplication().startService(next);
        AppHarness.runServices();
        assertEquals("4 of 5", text(activity, R.id.track_text));
    }
}
