/*
 * Robolectric tests for the Podcast36017 episode screen, always reached the way a user reaches it.
 * setUp starts the shared AppHarness and launches the Podcast36017 list, and open() taps a row and
 * launches the episode activity with the intent that tap produced. The tests drive the screen
 * through clicks, context and options menu items and seek bar events. They check the views and the
 * state of the harness's audio and cache services. tearDown finishes the episode controller, then
 * the list, then the harness, so every test must set controller or tearDown fails on a null one.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Podcast36017EpisodeTest {
    /**
     * The list stays alive under the episode screen for the whole test, because open() builds its
     * tap intent from it.
     */
    private ActivityController<Podcast36017> list;
    /**
     * Replaced whenever a test relaunches the episode screen; tearDown finishes whichever
     * controller is current at the end.
     */
    private ActivityController<Podcast36017_Episode> controller;
    private Podcast36017_Episode activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        list = launch(Podcast36017.class, null);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        AppHarness.stop();
    }

    /** Opens the episode screen the way a tap on the row does. */
    private void open(int row) throws Exception {
        // tap returns the intent that the row click started, so the episode screen gets the same
        // extras, such as TRACK_INDEX, that the list would pass.
        controller = launch(Podcast36017_Episode.class, tap(list.get(), row));
        activity = controller.get();
    }

    @Test
    public void showsTheTrackOfTheRow() throws Exception {
        open(0);
        assertEquals("Feed episode one", text(activity, R.id.title_text));
        // Row 0 is the first of five tracks, and the counter is one-based.
        assertEquals("1 of 5", text(activity, R.id.track_text));
        assertFalse(text(activity, R.id.date_text).contains("2025 04:00"));
        assertEquals("First", text(activity, R.id.description_text));
        assertEquals("1:30", text(activity, R.id.time_total));
    }

    @Test
    public void playStreamsAndPauseFollowsWithTheSeekBar() throws Exception {
        open(0);
        // In the default play mode, play streams and the pause button takes the place of play.
        click(activity, R.id.play);
        assertTrue(audio().isStreaming());
        assertTrue(shown(activity, R.id.pause));
        assertFalse(shown(activity, R.id.play));

        // Advancing the main looper clock three seconds lets the screen's progress updates run.
        // The bar must reach at least 2000 ms, and the current-time label must show that same
        // position formatted by TimeFormatter.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.formatMillis(seekBar.getProgress()), text(activity, R.id.time_current));
        // Calling the listener with fromUser true acts as a user drag to 30000 ms. After idling,
        // the service position must be within 100 ms of it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHarness.idle();
        assertEquals(30000, audio().getPosition(), 100);

        click(activity, R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(activity, R.id.play));
    }

    @Test
    public void downloadFirstModeDownloadsOrCancelsThenPlaysTheLocalCopy() throws Exception {
        // DOWNLOAD as the default play mode makes play fetch a copy instead of streaming. It is
        // committed synchronously before the screen opens.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        open(3);
        activity.findViewById(R.id.play).performClick();
        // Choosing item 13 while the download runs must cancel it and show Cancelled.
        choose(activity, buttonItem(activity, 13));
        assertEquals("Cancelled", text(activity, R.id.status_text));
        // A second play starts the download again and leaves the service stopped. The checks then
        // expect a progress max of 4, a Downloaded status and a hidden progress bar.
        click(activity, R.id.play);
        assertTrue(audio().isStopped());
        assertEquals(4, ((ProgressBar) activity.findViewById(R.id.download_progress)).getMax());
        assertEquals("Downloaded", text(activity, R.id.status_text));
        assertFalse(shown(activity, R.id.download_progress));

        // Once a local copy exists, play uses it instead of the stream.
        click(activity, R.id.play);
        assertTrue(audio().isPlayingLocal());
    }

    @Test
    public void contextMenuPlaysPausesRewindsStopsAndDeletes() throws Exception {
        // Each long-press item is judged by its effect on the service: 14 streams, 16 pauses, 18
        // rewinds from 20000 to within 100 ms of zero, and 17 stops.
        open(3);
        choose(activity, buttonItem(activity, 14));
        assertTrue(audio().isStreaming());
        choose(activity, buttonItem(activity, 16));
        assertTrue(audio().isPaused());
        audio().seekTo(20000);
        choose(activity, buttonItem(activity, 18));
        assertEquals(0, audio().getPosition(), 100);
        choose(activity, buttonItem(activity, 17));
        assertTrue(audio().isStopped());

        AudioCacheService cache = cache();
        String url = "http://example.com/podcast36017/episode1.mp3";
        // Downloading straight through the cache and running the services gives the track a local
        // copy for item 15 to play. Item 17 stops playback before 19 deletes the file.
        cache.download(url, false);
        AppHarness.runServices();
        choose(activity, buttonItem(activity, 15));
        assertTrue(audio().isPlayingLocal());
        choose(activity, buttonItem(activity, 17));
        choose(activity, buttonItem(activity, 19));
        // The deletion is awaited rather than asserted at once. Only then must the status show
        // status_deleted.
        await(() -> !cache.hasLocalCopy(url));
        assertEquals(activity.getString(R.string.status_deleted), text(activity, R.id.status_text));
    }

    @Test
    public void optionsMenuAndTrackChangesAndUp() throws Exception {
        open(0);
        click(activity, R.id.play);
        // Track 0 is left playing while this screen stops, so the screen opened directly at index
        // 3 shows a different track from the one playing.
        controller.pause().stop();
        controller = launch(Podcast36017_Episode.class,
                new Intent(activity, Podcast36017_Episode.class).putExtra("TRACK_INDEX", 3));
        activity = controller.get();
        // goto_current_track switches the shown episode to the playing one, track 0.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("Feed episode one", text(activity, R.id.title_text));

        // The service's next action is delivered straight to onStartCommand. After idling, the
        // screen must follow to the second track.
        Intent next = new Intent(audio().getNextAction(), null, activity, AudioService.class);
        audio().onStartCommand(next, 0, 1);
        AppHarness.idle();
        assertEquals("Feed episode two", text(activity, R.id.title_text));

        // Rewind from 20000 ms must bring the position to within 100 ms of zero.
        audio().seekTo(20000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rewind));
        AppHarness.idle();
        assertEquals(0, audio().getPosition(), 100);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        // Services are run before the stop is checked.
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThem() throws Exception {
        // Bindings already held, including the list screen's, form the baseline, so only the new
        // screen's bindings are compared.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        // The lifecycle runs straight through to stop with no idling in between, so the services
        // have not connected yet when stop must release the bindings it requested.
        controller = Robolectric.buildActivity(Podcast36017_Episode.class, tap(list.get(), 0))
                .create().start().resume().pause().stop();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        // The screen is restarted and resumed so that tearDown's pause, stop and destroy start
        // from a resumed screen.
        controller.restart().resume();
    }

    @Test
    public void anotherScreensPlaylistMovingOnLeavesTheShownEpisode() throws Exception {
        // The harness supplies an intent that moves the Podcast36020 playlist on. Starting it
        // while track 3 is shown here must leave the counter at 4 of 5.
        Intent next = AppHarness.playElsewhere(Podcast36020.class);
        open(3);
        RuntimeEnvironment.getApplication().startService(next);
        AppHarness.runServices();
        assertEquals("4 of 5", text(activity, R.id.track_text));
    }
}
