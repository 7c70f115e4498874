/*
 * Drives the episode screen of Podcast36019 under Robolectric, always reaching it the way a user
 * does: the list is launched first, a row is tapped, and the intent that the list started is
 * handed to a second controller. Both controllers live in fields so that tearDown can take them
 * through pause, stop and destroy in reverse order before the harness stops. The tests check the
 * play and pause buttons, the seek bar, download-first mode, the context and options menus, and
 * that playback started from another screen leaves the shown episode alone. All player and cache
 * state is read back through the harness's audio() and cache().
 */
package com.rentabex.techwolvessongs;

import static com.rentabex.techwolvessongs.AppHarness.audio;
import static com.rentabex.techwolvessongs.AppHarness.await;
import static com.rentabex.techwolvessongs.AppHarness.buttonItem;
import static com.rentabex.techwolvessongs.AppHarness.cache;
import static com.rentabex.techwolvessongs.AppHarness.choose;
import static com.rentabex.techwolvessongs.AppHarness.click;
import static com.rentabex.techwolvessongs.AppHarness.launch;
import static com.rentabex.techwolvessongs.AppHarness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Podcast36019EpisodeTest {
    /**
     * Track 3's remote file; the download tests wait for the cache to hold a local copy under this
     * key after playing track 3.
     */
    private static final String EPISODE = "http://example.com/podcast36019/episode1.mp3";
    private ActivityController<Podcast36019> list;
    /**
     * Created by open, so every test must call open before tearDown runs, or the controller fields
     * are still null there.
     */
    private ActivityController<Podcast36019_Episode> controller;
    private Podcast36019_Episode activity;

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

    /** Opens the list, then the episode screen of a row as a tap on it does. */
    private void open(int track) throws Exception {
        // A null intent launches the list as a plain start; the tap below then makes the list
        // start the episode activity, and that intent is captured rather than built by hand.
        list = launch(Podcast36019.class, null);
        list.get().onTrackClick(track);
        controller = launch(Podcast36019_Episode.class, shadowOf(list.get()).getNextStartedActivity());
        activity = controller.get();
    }

    @Test
    public void playPauseAndSeek() throws Exception {
        open(3);
        // Track 3 shows titles[2] and "4 of 5" because the list's row 0 comes from the feed, so
        // row n maps to titles[n - 1], and the counter is 1-based over the five rows.
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Podcast36019_track_titles)[2],
                text(activity, R.id.title_text));
        assertEquals("4 of 5", text(activity, R.id.track_text));
        click(activity, R.id.play);
        assertTrue(audio().isStreaming());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(activity, R.id.status_text));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        click(activity, R.id.pause);
        // Calls the listener as a user drag would (fromUser true) and skips the SeekBar itself, so
        // only the screen's own seek handling is exercised.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The seek reaches the player only after the main looper runs, so the position is read
        // after idling.
        AppHarness.idle();
        assertEquals(30000, audio().getPosition());
        // Positions are in milliseconds: 30000 is shown as "0:30".
        assertEquals("0:30", text(activity, R.id.time_current));

        assertTrue(audio().isPaused());
        assertEquals("Paused", text(activity, R.id.status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadFirstThenPlaysTheCopyAndDeletesIt() throws Exception {
        // commit rather than apply, so the mode is stored before the screen reads it when open
        // launches it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(3);
        AudioCacheService cache = cache();
        click(activity, R.id.play);
        // In download mode the first tap only fetches, so the test waits for both the local copy
        // and the "Downloaded" status, then confirms nothing is playing.
        await(() -> cache.hasLocalCopy(EPISODE) && "Downloaded".equals(text(activity, R.id.status_text)));
        assertFalse(audio().isPlaying());

        // The second tap on the same track finds the local copy and plays it instead of streaming.
        click(activity, R.id.play);
        assertTrue(audio().isPlayingLocal());
        File file = new File(cache.getLocalPath(EPISODE));
        // Item 19 is the one the last assertion expects to delete the downloaded file and show the
        // deleted toast.
        choose(activity, buttonItem(activity, 19));
        await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDownloadFinishedWhileAnotherTrackPlaysKeepsItsOwnPosition() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(3);
        // Starts row 0 from the list with item 14 (which other tests show starts a stream) and
        // moves it to 20000 ms, so another track has a saved position when track 3's download
        // finishes.
        choose(list.get(), 0, 14);
        audio().seekTo(20000);
        list.get().onTrackClick(3);
        // newIntent reuses the open episode screen, as a second tap on a row does, instead of
        // launching a new one.
        controller.newIntent(shadowOf(list.get()).getNextStartedActivity());
        AudioCacheService cache = cache();
        click(activity, R.id.play);
        await(() -> cache.hasLocalCopy(EPISODE) && "Downloaded".equals(text(activity, R.id.status_text)));
        // The finished download must record its own progress of 0, not the 20000 ms of the track
        // that was playing.
        assertEquals(0, cache.getProgress(EPISODE));
    }

    @Test
    public void contextMenuStreamsPausesAndStops() throws Exception {
        open(3);
        // Before anything plays, the menu offers no item 16, which the later assertion shows
        // pauses.
        assertNull(buttonItem(activity, 16));
        choose(activity, buttonItem(activity, 14));
        assertTrue(audio().isStreaming());
        choose(activity, buttonItem(activity, 16));
        assertTrue(audio().isPaused());
        choose(activity, buttonItem(activity, 17));
        assertTrue(audio().isStopped());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackRewindsStopsAndUpLeaves() throws Exception {
        open(3);
        click(activity, R.id.play);
        // The list opens another row in the same screen.
        list.get().onTrackClick(4);
        // The screen now shows row 4 ("5 of 5") while row 3 keeps playing, which is what makes the
        // current-track item visible.
        controller.newIntent(shadowOf(list.get()).getNextStartedActivity());
        assertEquals("5 of 5", text(activity, R.id.track_text));
        AppHarness.idle();
        MenuItem gotoCurrent = shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track);
        assertNotNull(gotoCurrent);
        assertTrue(gotoCurrent.isVisible());
        // Choosing it brings the screen back to the playing row, 3, shown as "4 of 5".
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("4 of 5", text(activity, R.id.track_text));

        click(activity, R.id.pause);
        audio().seekTo(5000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rewind));
        AppHarness.idle();
        // Rewind moves the paused player from 5000 ms back to 0 once the looper has run.
        assertEquals(0, audio().getPosition());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        // Stop takes effect only after the harness runs pending service work.
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The action bar must have the up flag set before the home item can be tested; choosing
        // home has to finish the screen.
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anotherScreensPlaylistMovingOnLeavesTheShownEpisode() throws Exception {
        // Prepares an intent that plays Podcast36017's playlist; it is started only after track
        // 3's screen is open, so the screen has to keep "4 of 5" when the player moves to the
        // other playlist.
        Intent next = AppHarness.playElsewhere(Podcast36017.class);
        open(3);
        RuntimeEnvironment.getApplication().startService(next);
        AppHarness.runServices();
        assertEquals("4 of 5", text(activity, R.id.track_text));
    }
}
