/*
 * Drives the Podcast36019 list screen under Robolectric, opening it from the launcher's navigation
 * drawer before every test and destroying it after. The tests tap and long-press rows, use the
 * repeat button, the refresh and options menus and the per-row delete and info items, and read
 * results back from the harness's audio player, cache and file map. Several tests stop the screen
 * so that it saves its playlist to a file, then reopen it to check what gets loaded. Each row's
 * content comes from a feed at row 0 followed by the bundled track arrays.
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

@RunWith(RobolectricTestRunner.class)
public class Podcast36019Test {
    private static final String EPISODE = "http://example.com/podcast36019/episode1.mp3";
    private ActivityController<Podcast36019> controller;
    private Podcast36019 activity;

    @Before
    public void setUp() throws Exception {
        AppHarness.start();
        // Opened here for every test, so tests that reopen call open again and only the last
        // controller is destroyed in tearDown.
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHarness.stop();
    }

    /** Opens the screen as the user does: from the launcher's navigation drawer. */
    private void open() throws Exception {
        controller = launch(Podcast36019.class, fromDrawer(Podcast36019.class));
        activity = controller.get();
    }

    @Test
    public void drawerOpensTheExpandedPlaylist() {
        assertEquals(activity.getString(R.string.Podcast36019_activity_title), activity.getSupportActionBar().getTitle());
        // Row 0 holds the feed's episode, so with 5 rows in all, row 4 shows titles[3]: the
        // bundled arrays start at row 1.
        assertEquals("Feed episode one", title(activity, 0));
        assertEquals(5, rowCount(activity));
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36019_track_titles)[3], title(activity, 4));
    }

    @Test
    public void tapOpensTheEpisodeScreenOfThatRow() {
        row(activity, 3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast36019_Episode.class.getName(), next.getComponent().getClassName());
        // The extra carries the row position unchanged, while the loaded playlist maps position 3
        // to track_files[2], the same one-row offset as the titles.
        assertEquals(3, next.getIntExtra("TRACK_INDEX", -1));
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36019_track_files)[2],
                Podcast36019_PlaylistManager.getLoadedPlaylist().getUri(3));
    }

    @Test
    public void longPressStreamsPausesRewindsAndStops() throws Exception {
        // Items are chosen by row and number; the assertions after each choice show 14 streams, 16
        // pauses, 18 rewinds to 0, 17 stops and 15 plays a local copy.
        choose(activity, 3, 14);
        assertTrue(audio().isStreaming());
        assertEquals("Playing", status(activity, 3));
        audio().seekTo(5000);
        choose(activity, 3, 16);
        assertTrue(audio().isPaused());
        choose(activity, 3, 18);
        assertEquals(0, audio().getPosition());
        choose(activity, 3, 17);
        assertTrue(audio().isStopped());
        choose(activity, 4, 15);
        assertTrue(audio().isPlayingLocal());
    }

    @Test
    public void repeatButtonGoesOnFromTheCurrentMode() throws Exception {
        choose(activity, 0, 14);
        // Moves from track 0 to 1 first, so the repeat changes below apply to a playlist that has
        // a current track.
        click(activity, R.id.next);
        assertEquals(1, audio().currentTrackIndex);
        // Each click steps one mode on from where the playlist is, giving ONE_TRACK, then
        // ALL_TRACKS, then OFF, and the last step shows the repeat-off toast.
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(activity, R.id.indicator_repeat);
            assertEquals(mode, audio().getPlaylist().repeatMode);
        }
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() throws Exception {
        // The harness answers fetches of this path with these bytes, so the refresh reads a feed
        // with a single item.
        AppHarness.files.put("/podcast36019/feed.xml", ("<rss><channel><item><title>Only episode</title>"
                + "<enclosure url=\"http://example.com/podcast36019/only.mp3\"/></item></channel></rss>").getBytes());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        // The refresh item's action view stays expanded as a spinner until the refresh work has
        // run, then collapses.
        assertTrue(refresh.isActionViewExpanded());
        AppHarness.runServices();
        assertEquals("Only episode", title(activity, 0));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackPreferencesStopsAndSetsRepeat() throws Exception {
        // Nothing has played yet, so the item only shows the no-current-track toast.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        choose(activity, 4, 15);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        // After row 4 plays, the same item opens the episode screen with that row's index.
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedFromItsFileNextTime() throws Exception {
        // Stopping the screen is what writes the playlist file, and the write completes only once
        // service work is run.
        controller.pause().stop();
        AppHarness.runServices();
        assertTrue(activity.getFileStreamPath("Podcast36019_playlist.json").exists());
        // A null entry makes the feed fetch fail, so the reopened screen can only get "Feed
        // episode one" from the saved file.
        AppHarness.files.put("/podcast36019/feed.xml", null);
        open();
        assertEquals("Feed episode one", title(activity, 0));
    }

    @Test
    public void anUnreadablePlaylistFileIsReportedAsALoadError() throws Exception {
        controller.pause().stop();
        AppHarness.runServices();
        // Spoils the saved playlist file and returns a holder whose first slot receives the load
        // status reported on the next open.
        String[] status = AppHarness.unreadablePlaylistFile("Podcast36019");
        open();
        assertEquals(LoadStatus.ERROR_LOADING.name(), status[0]);
        // Even after the load error, row 0 still shows the feed's episode.
        assertEquals("Feed episode one", title(activity, 0));
    }

    @Test
    public void deleteRemovesADownloadedTrack() throws Exception {
        AudioCacheService cache = cache();
        // The delete item, 19, is absent until the track has a local copy.
        assertNull(rowItem(activity, 3, 19));
        cache.download(EPISODE, false);
        AppHarness.runServices();
        // The download runs off the main thread, so the test polls until the copy exists before
        // taking its path.
        await(() -> cache.hasLocalCopy(EPISODE));
        File file = new File(cache.getLocalPath(EPISODE));
        choose(activity, 3, 19);
        // Deleting is also asynchronous; the test waits for both the missing file and a toast
        // before checking the toast's text.
        await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        // Opens the info view of row 2 once the title "Wolf howl" is shown; its stream status text
        // must contain 128.
        assertTrue(text(trackInfo(activity, 2, R.id.title_text, "Wolf howl"), R.id.shoutcast_text).contains("128"));

        // Registers an artist tag for EPISODE with empty headers, so the retriever reports it for
        // row 3's file.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Pack");
        String[] titles = activity.getResources().getStringArray(R.array.Podcast36019_track_titles);
        View info = trackInfo(activity, 3, R.id.title_text, titles[2]);
        assertEquals("The Pack", text(info, R.id.artist_text));
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36019_track_descriptions)[2],
                text(info, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsShownWithoutAskingAgain() throws Exception {
        // A null entry makes the status page fetch fail, and the info view then hides the status
        // text.
        AppHarness.files.put("/7.html", null);
        String title = activity.getResources().getStringArray(R.array.Podcast36019_track_titles)[1];
        View info = trackInfo(activity, 2, R.id.title_text, title);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
        // With the page available again, the view stays hidden, so the failed result is reused
        // rather than fetched a second time.
        AppHarness.files.remove("/7.html");
        info = trackInfo(activity, 2, R.id.title_text, title);
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
