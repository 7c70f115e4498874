/*
 * Drives the Podcast36020 screen through the AppHarness helpers: every test gets a fresh launch
 * from the drawer and a full teardown afterwards. Each test acts on rows, player buttons or the
 * options menu, then checks the shared audio service, the cache or the next started intent.
 * Background work only runs when AppHarness.runServices is called, so that call sits between an
 * action and any check that depends on it. The feed and status pages come from the harness's files
 * map: new bytes under a path change what a refresh reads, and null makes the path missing.
 */
package com.rentabex.techwolvessongs;

import static com.rentabex.techwolvessongs.AppHarness.audio;
import static com.rentabex.techwolvessongs.AppHarness.await;
import static com.rentabex.techwolvessongs.AppHarness.cache;
import static com.rentabex.techwolvessongs.AppHarness.choose;
import static com.rentabex.techwolvessongs.AppHarness.click;
import static com.rentabex.techwolvessongs.AppHarness.fromDrawer;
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

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;

/**
 * The Podcast36020 list screen, opened from the launcher's navigation drawer. Its rows are the
 * feed's two episodes, the live stream, episode1.mp3 and the bundled intro.wav.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36020Test {
    /**
     * The same URL is downloaded and deleted through the cache, and is also the key for the tagged
     * metadata in the track-info test.
     */
    private static final String EPISODE = "http://example.com/podcast36020/episode1.mp3";
    /**
     * Reassigned by open, so after a test reopens the screen, tearDown closes only the latest
     * controller.
     */
    private ActivityController<Podcast36020> controller;
    private Podcast36020 activity;

    /**
     * The harness must be started before open, because launching the screen already reads the feed
     * through it.
     */
    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        open();
    }

    @After
    public void tearDown() {
        // The controller must be stopped and destroyed before AppHarness.stop, so that nothing the
        // screen started outlives the harness.
        controller.pause().stop().destroy();
        AppHarness.stop();
    }

    /** Starts the launcher and chooses this screen in its drawer. */
    private void open() throws Exception {
        controller = launch(Podcast36020.class, fromDrawer(Podcast36020.class));
        activity = controller.get();
    }

    @Test
    public void drawerOpensTheExpandedPlaylistAndATapOpensItsEpisode() {
        assertEquals(activity.getString(R.string.Podcast36020_activity_title), activity.getSupportActionBar().getTitle());
        // Five rows: the two feed items plus three fixed ones, so a change in either part changes
        // this count.
        assertEquals(5, rowCount(activity));
        assertEquals("Feed episode one", title(activity, 0));
        // Row 3's title is entry 2 of the titles array, not entry 3, so row positions and array
        // positions do not line up one to one.
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36020_track_titles)[2], title(activity, 3));

        row(activity, 3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast36020_Episode.class.getName(), next.getComponent().getClassName());
        // The row position itself travels as TRACK_INDEX, which is 3 here.
        assertEquals(3, next.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void longPressStreamPauseRewindStopAndPlayTheAsset() throws Exception {
        choose(activity, 3, 14);
        assertTrue(audio().isStreaming());
        assertEquals("Playing", status(activity, 3));
        // Moving to 5000 ms first means the later check for position 0 proves that a rewind
        // happened, instead of passing on a track that never moved.
        audio().seekTo(5000);
        choose(activity, 3, 16);
        assertTrue(audio().isPaused());
        choose(activity, 3, 18);
        assertEquals(0, audio().getPosition());
        choose(activity, 3, 17);
        assertTrue(audio().isStopped());

        // Row 4 plays after the stop, and currentTrackIndex follows the row position, giving 4.
        choose(activity, 4, 15);
        assertTrue(audio().isPlayingLocal());
        assertEquals(4, audio().currentTrackIndex);
    }

    @Test
    public void playerButtonsDriveTheServiceAndRepeatCyclesItsModes() throws Exception {
        // A track must be playing before pause, play, next and prev have something to act on; next
        // then prev moves from index 0 to 1 and back.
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

        // Three clicks go ONE_TRACK, ALL_TRACKS, OFF, so the cycle returns to OFF after its third
        // step.
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(activity, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuRefreshesGoesToCurrentTrackStopsAndSetsRepeat() throws Exception {
        // The new feed has one item instead of two, so after the refresh the count drops from 5 to
        // 4, because the three fixed rows stay.
        AppHarness.files.put("/podcast36020/feed.xml", ("<rss><channel><item><title>Only episode</title>"
                + "<enclosure url=\"http://example.com/podcast36020/only.mp3\"/></item></channel></rss>").getBytes());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded until the services run and the new feed is
        // read, then collapses.
        assertTrue(refresh.isActionViewExpanded());
        AppHarness.runServices();
        assertEquals("Only episode", title(activity, 0));
        assertEquals(4, rowCount(activity));
        assertFalse(refresh.isActionViewExpanded());

        choose(activity, 3, 15);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        // Choice 15 on row 3 makes it the current track, so goto_current_track opens the episode
        // screen with index 3.
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        // Unlike the stop button in the earlier test, this menu stop only takes effect after the
        // services run.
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
    public void repeatModeIsKeptWhenThePlaylistIsRefreshed() throws Exception {
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHarness.repeatModeAfterRefresh(activity));
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedFromItsFileNextTime() throws Exception {
        // Stopping the screen starts the save, and the file exists only after the services have
        // run.
        controller.pause().stop();
        AppHarness.runServices();
        assertTrue(activity.getFileStreamPath("Podcast36020_playlist.json").exists());
        // With the feed missing, the five rows shown after reopening can only come from the saved
        // JSON file.
        AppHarness.files.put("/podcast36020/feed.xml", null);
        open();
        assertEquals("Feed episode one", title(activity, 0));
        assertEquals(5, rowCount(activity));
    }

    @Test
    public void deleteRemovesADownloadedTrack() throws Exception {
        AudioCacheService cache = cache();
        // A row whose track is not downloaded offers no item 19.
        assertNull(rowItem(activity, 3, 19));
        cache.download(EPISODE, false);
        AppHarness.runServices();
        // await polls, because the download finishes off the test thread even after runServices
        // returns.
        await(() -> cache.hasLocalCopy(EPISODE));
        File file = new File(cache.getLocalPath(EPISODE));
        choose(activity, 3, 19);
        // Deletion and its toast both come later, so the wait is for both before the toast text is
        // compared.
        await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamStatusTheFileTagsAndRemembersABadStatusPage() throws Exception {
        assertTrue(text(trackInfo(activity, 2, R.id.title_text, "Wolf howl"), R.id.shoutcast_text).contains("128"));

        // Robolectric's retriever shadow finds metadata by its data source, so this entry is built
        // from the same URL with an empty header map.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        trackInfo(activity, 3, R.id.artist_text, "Tagged artist");

        // A stream whose status page is missing is remembered, and its info is shown without a fetch.
        AppHarness.files.put("/7.html", null);
        View info = trackInfo(activity, 2, R.id.title_text,
                activity.getResources().getStringArray(R.array.Podcast36020_track_titles)[1]);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // The URL of the stream whose status page failed is kept in lastBadHtml, and the status
        // text is hidden instead of refetched.
        assertEquals("http://example.com:8000/stream", activity.lastBadHtml);
    }

    @Test
    public void anUnreadablePlaylistFileIsReportedAsALoadError() throws Exception {
        controller.pause().stop().destroy();
        AppHarness.runServices();
        // Runs after the destroy and runServices, so the saved file already exists when the helper
        // makes it unreadable; status[0] is read only after open.
        String[] status = AppHarness.unreadablePlaylistFile("Podcast36020");
        open();
        assertEquals("ERROR_LOADING", status[0]);
        // A failed load still leaves the rows from the feed.
        assertEquals("Feed episode one", title(activity, 0));
    }
}
