/*
 * Robolectric tests for the Podcast36018 list screen. The screen must be reachable from the
 * Podcast36017 drawer, show the feed-expanded playlist, and make that playlist current when a row
 * is tapped. It must also drive the shared audio and cache services from long-press items, player
 * buttons, the repeat indicator and the options menu. setUp starts AppHarness and launches the
 * screen; feed bytes come from AppHarness.files, and AppHarness.runServices lets queued service
 * work finish. One test holds the cache's monitor to make a background refresh block while the
 * screen stops, then checks that the refresh ends without throwing.
 */
package com.rentabex.techwolvessongs;

import static com.rentabex.techwolvessongs.AppHarness.audio;
import static com.rentabex.techwolvessongs.AppHarness.await;
import static com.rentabex.techwolvessongs.AppHarness.cache;
import static com.rentabex.techwolvessongs.AppHarness.choose;
import static com.rentabex.techwolvessongs.AppHarness.click;
import static com.rentabex.techwolvessongs.AppHarness.launch;
import static com.rentabex.techwolvessongs.AppHarness.row;
import static com.rentabex.techwolvessongs.AppHarness.rowCount;
import static com.rentabex.techwolvessongs.AppHarness.rowItem;
import static com.rentabex.techwolvessongs.AppHarness.status;
import static com.rentabex.techwolvessongs.AppHarness.text;
import static com.rentabex.techwolvessongs.AppHarness.title;
import static com.rentabex.techwolvessongs.AppHarness.trackInfo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Podcast36018Test {
    /**
     * Row 3's URL. The playlist manager, the cache and the metadata retriever are all checked
     * against it.
     */
    private static final String EPISODE = "http://example.com/podcast36018/episode1.mp3";
    private ActivityController<Podcast36018> controller;
    private Podcast36018 activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHarness.stop();
    }

    /**
     * Relaunches into the same fields, so tearDown finishes the latest screen.
     */
    private void open() throws Exception {
        controller = launch(Podcast36018.class, null);
        activity = controller.get();
    }

    @Test
    public void drawerOfTheLauncherOpensThisScreen() throws Exception {
        // A separate Podcast36017 is built and set up to serve as the launcher. Its drawer's
        // second entry must carry this screen's title and start Podcast36018 when clicked.
        Podcast36017 launcher = Robolectric.buildActivity(Podcast36017.class).setup().get();
        ListView drawer = (ListView) launcher.findViewById(R.id.navigation_list);
        assertEquals(activity.getString(R.string.Podcast36018_activity_title), drawer.getAdapter().getItem(1));
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        assertEquals(Podcast36018.class.getName(),
                shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void showsTheExpandedPlaylistAndTapOpensTheEpisode() {
        assertEquals(activity.getString(R.string.Podcast36018_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals(5, rowCount(activity));
        assertEquals("Feed episode one", title(activity, 0));
        // As on the other list, row 3 takes index 2 of the title array.
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36018_track_titles)[2], title(activity, 3));

        row(activity, 3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast36018_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("TRACK_INDEX", -1));
        // The tap must also make this screen's playlist current in Podcast36018_PlaylistManager,
        // with the URL at index 3, matching the row.
        assertEquals(3, Podcast36018_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE));
    }

    @Test
    public void longPressStreamsAndPausesStopsRewinds() throws Exception {
        // Item 14 streams and marks the row status_playing. From 5000 ms, item 16 pauses, 18
        // rewinds to exactly 0 and 17 stops.
        choose(activity, 3, 14);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals(activity.getString(R.string.status_playing), status(activity, 3));

        audio().seekTo(5000);
        choose(activity, 3, 16);
        assertTrue(audio().isPaused());
        choose(activity, 3, 18);
        assertEquals(0, audio().getPosition());
        choose(activity, 3, 17);
        assertTrue(audio().isStopped());

        // Item 15 on row 4 plays the local copy.
        choose(activity, 4, 15);
        assertTrue(audio().isPlayingLocal());
    }

    @Test
    public void deleteRemovesADownloadedTrack() throws Exception {
        AudioCacheService cache = cache();
        // Row 3 has no delete item until its download is done.
        assertNull(rowItem(activity, 3, 19));
        cache.download(EPISODE, false);
        AppHarness.runServices();
        await(() -> cache.hasLocalCopy(EPISODE));
        // The path is read once the copy is known to exist, so the file can be watched after
        // deletion.
        File file = new File(cache.getLocalPath(EPISODE));
        choose(activity, 3, 19);
        // The file's removal and the toast are awaited together.
        await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileACacheRefreshRunsDoesNotCrashIt() throws Exception {
        AudioCacheService cache = cache();
        // The cache holds a finished download before the screen is stopped and resumed.
        String first = "http://example.com/podcast36018/feed1.mp3";
        cache.download(first, false);
        AppHarness.runServices();
        await(() -> cache.hasLocalCopy(first));
        controller.pause().stop();
        List<Runnable> refreshes = new ArrayList<>();
        // From here AsyncTask work is collected into refreshes instead of run, so the refresh
        // started on resume can be run later on a thread the test controls.
        ShadowPausedAsyncTask.overrideExecutor(refreshes::add);
        controller.restart().resume();
        AppHarness.idle();
        // The refresh the audio connection started is not the one onStop cancels; it runs on and
        // waits on the cache while the screen is left.
        List<Throwable> crashes = new ArrayList<>();
        // The first collected refresh runs on its own thread. Anything it throws ends up in
        // crashes and fails the final check, including the IndexOutOfBoundsException that an empty
        // list would cause.
        Thread refresh = new Thread(() -> {
            try {
                refreshes.get(0).run();
            } catch (Throwable t) {
                crashes.add(t);
            }
        });
        // While the test thread holds the cache's monitor, the refresh is expected to block on it.
        // The screen is stopped during that wait, and the lock is released when the block ends.
        synchronized (cache.cache) {
            refresh.start();
            await(() -> refresh.getState() == Thread.State.BLOCKED);
            controller.pause().stop();
        }
        // The join waits up to ten seconds for the refresh to finish; crashes must then print as
        // an empty list.
        refresh.join(10000);
        assertEquals("[]", crashes.toString());
        // Restarted and resumed so that tearDown can pause, stop and destroy the controller.
        controller.restart().resume();
    }

    @Test
    public void playerButtonsAndTheRepeatButtonCycle() throws Exception {
        // Playing row 0 lets next and prev move currentTrackIndex between 0 and 1.
        choose(activity, 0, 14);
        click(activity, R.id.pause);
        assertTrue(audio().isPaused());
        click(activity, R.id.play);
        assertTrue(audio().isPlaying());
        click(activity, R.id.next);
        assertEquals(1, audio().currentTrackIndex);
        click(activity, R.id.prev);
        assertEquals(0, audio().currentTrackIndex);
        click(activity, R.id.stop);
        assertTrue(audio().isStopped());

        // The first click sets ONE_TRACK and announces it with a repeating_current_song toast.
        // Later clicks step to ALL_TRACKS, then OFF.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() throws Exception {
        // A one-item feed replaces the served one. After refresh, four rows remain with the new
        // item first, and the spinner view is collapsed.
        AppHarness.files.put("/podcast36018/feed.xml", ("<rss><channel><item><title>Only episode</title>"
                + "<enclosure url=\"http://example.com/podcast36018/only.mp3\"/></item></channel></rss>").getBytes());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        AppHarness.runServices();
        assertEquals(4, rowCount(activity));
        assertEquals("Only episode", title(activity, 0));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackPreferencesStopsAndSetsRepeat() throws Exception {
        // Playing row 4 locally makes goto_current_track start the episode screen at index 4. The
        // stop is checked after services run, and each repeat item sets its mode directly.
        choose(activity, 4, 15);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_single));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedFromItsFileNextTime() throws Exception {
        // Stopping and running services saves Podcast36018_playlist.json. With the feed then
        // failing, the reopened list still has five rows and the feed's first title, loaded from
        // that file.
        controller.pause().stop();
        AppHarness.runServices();
        assertTrue(activity.getFileStreamPath("Podcast36018_playlist.json").exists());
        AppHarness.files.put("/podcast36018/feed.xml", null);
        open();
        assertEquals(5, rowCount(activity));
        assertEquals("Feed episode one", title(activity, 0));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        // Row 2's info view must show stream status containing 128.
        View info = trackInfo(activity, 2, R.id.title_text, "Wolf howl");
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));

        // An artist tag registered for the episode must appear in row 3's info view. The view's
        // title still comes from index 2 of the title array, and its stream status line is hidden.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Howling Wolf");
        info = trackInfo(activity, 3, R.id.artist_text, "Howling Wolf");
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36018_track_titles)[2],
                text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void anUnreadablePlaylistFileIsReportedAsALoadError() throws Exception {
        // The screen is destroyed and its save run before the harness spoils the file. The status
        // array is read after open(), and the list must still be rebuilt from the feed.
        controller.pause().stop().destroy();
        AppHarness.runServices();
        String[] status = AppHarness.unreadablePlaylistFile("Podcast36018");
        open();
        assertEquals("ERROR_LOADING", status[0]);
        assertEquals("Feed episode one", title(activity, 0));
    }

    @Test
    public void repeatModeIsKeptWhenThePlaylistIsRefreshed() throws Exception {
        // The harness performs the refresh; the mode it reports afterwards must be ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHarness.repeatModeAfterRefresh(activity));
    }
}
