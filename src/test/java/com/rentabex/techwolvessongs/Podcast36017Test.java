/*
 * Robolectric tests for the Podcast36017 list screen, which shows the feed-expanded playlist and
 * controls the shared audio service. setUp starts AppHarness and launches the screen. Tests act
 * through row taps, long-press items picked by number with choose, the player buttons, the options
 * menu and the navigation drawer, then check the audio and cache services, toasts and views. Feed
 * content comes from AppHarness.files, keyed by path: a byte array serves a feed and null makes
 * the fetch fail. AppHarness.runServices lets queued service work, such as refreshes and playlist
 * saves, finish before the assertions run.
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

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class Podcast36017Test {
    /**
     * The stream behind row 3. The cache download, the media player exception and the metadata tag
     * are all keyed by it.
     */
    private static final String EPISODE = "http://example.com/podcast36017/episode1.mp3";
    private ActivityController<Podcast36017> controller;
    private Podcast36017 activity;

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
     * Relaunches into the same fields, so a test that destroyed the first screen goes on with the
     * new one and tearDown finishes that one.
     */
    private void open() throws Exception {
        controller = launch(Podcast36017.class, null);
        activity = controller.get();
    }

    @Test
    public void showsTheExpandedPlaylist() {
        // Row 0 comes from the feed and there are five rows in all. Row 3 takes its title from
        // index 2 of the track title array, so array entries sit one row behind.
        assertEquals("Feed episode one", title(activity, 0));
        assertEquals(5, rowCount(activity));
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36017_track_titles)[2], title(activity, 3));
        assertEquals(activity.getString(R.string.Podcast36017_activity_title), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void tapOpensTheEpisodeScreenOfThatRow() {
        // A plain tap only starts the episode screen, passing the row index as TRACK_INDEX. No
        // playback is expected.
        row(activity, 3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast36017_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void longPressPlayStreamsTheTrackAndPauseStopRewindFollow() throws Exception {
        // Item 14 on row 3 must start a stream and mark that row Playing.
        choose(activity, 3, 14);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals("Playing", status(activity, 3));

        // After pausing with 16, rewind with 18 is checked from 5000 ms and must return exactly 0.
        // Item 17 then stops.
        audio().seekTo(5000);
        choose(activity, 3, 16);
        assertTrue(audio().isPaused());
        choose(activity, 3, 18);
        assertEquals(0, audio().getPosition());
        choose(activity, 3, 17);
        assertTrue(audio().isStopped());
    }

    @Test
    public void playerButtonsDriveTheService() throws Exception {
        // Playback starts on row 0, so next and prev move currentTrackIndex between 0 and 1.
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

        // Three clicks of the repeat indicator must step the playlist's mode through ONE_TRACK,
        // ALL_TRACKS and OFF in that order.
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() throws Exception {
        // A one-item feed replaces the served one before refresh. Afterwards the row count drops
        // from 5 to 4, with the new item first.
        AppHarness.files.put("/podcast36017/feed.xml", ("<rss><channel><item><title>Only episode</title>"
                + "<enclosure url=\"http://example.com/podcast36017/only.mp3\"/></item></channel></rss>").getBytes());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        // The refresh item's action view stays expanded until the queued refresh has run, and is
        // collapsed after it.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        AppHarness.runServices();
        assertEquals("Only episode", title(activity, 0));
        assertEquals(4, rowCount(activity));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackPreferencesStopsAndSetsRepeat() throws Exception {
        // Item 15 on row 4 plays a local copy. goto_current_track then starts the episode screen
        // at index 4.
        choose(activity, 4, 15);
        assertTrue(audio().isPlayingLocal());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The stop item is checked only after services run. The repeat items then set the playlist
        // mode directly.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_off));
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void playlistIsSavedOnStopAndLoadedFromItsFileNextTime() throws Exception {
        // Stopping the screen and running services writes Podcast36017_playlist.json. With the
        // feed then failing, the reopened list still shows the feed's first title, so it was
        // loaded from that file.
        controller.pause().stop();
        AppHarness.runServices();
        assertTrue(activity.getFileStreamPath("Podcast36017_playlist.json").exists());
        AppHarness.files.put("/podcast36017/feed.xml", null);
        open();
        assertEquals("Feed episode one", title(activity, 0));
    }

    @Test
    public void deleteRemovesADownloadedTrack() throws Exception {
        AudioCacheService cache = cache();
        // Row 3 offers no item 19 before a local copy exists, so delete appears only for
        // downloaded tracks.
        assertNull(rowItem(activity, 3, 19));
        cache.download(EPISODE, false);
        AppHarness.runServices();
        // The local path is read only after the copy is awaited.
        await(() -> cache.hasLocalCopy(EPISODE));
        File file = new File(cache.getLocalPath(EPISODE));
        assertTrue(file.exists());
        choose(activity, 3, 19);
        // The removal and its toast are awaited together, since neither is in place when choose
        // returns.
        await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        // trackInfo opens a row's info view and waits for a field's text. Row 2's view must show
        // stream status text containing 128.
        assertTrue(text(trackInfo(activity, 2, R.id.title_text, "Wolf howl"), R.id.shoutcast_text).contains("128"));

        // A title tag registered for the episode's data source must show in row 3's info view.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        trackInfo(activity, 3, R.id.title_text, "Tagged title");
    }

    @Test
    public void aFeedThatFailsKeepsTheListAndStopsTheSpinner() throws Exception {
        AppHarness.files.put("/podcast36017/feed.xml", null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHarness.runServices();
        assertEquals(5, rowCount(activity));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorAndTheEndOfATrackFollowsTheRepeatMode() throws Exception {
        // The media player throws IOException for the episode, so playing row 3 leaves the service
        // stopped. The title line must show error_unable_to_play filled with the row's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("gone"));
        choose(activity, 3, 14);
        assertTrue(audio().isStopped());
        assertEquals(activity.getString(R.string.error_unable_to_play, title(activity, 3)),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        // With ONE_TRACK, advancing the looper past the end of the local row 4 restarts it, so the
        // index stays 4 and playback continues.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        choose(activity, 4, 15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(4, audio().currentTrackIndex);
        assertTrue(audio().isPlaying());
        // Under ALL_TRACKS, the end of row 4, the last of five, wraps to index 0.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, audio().currentTrackIndex);
        // With OFF, the end of row 4 stops the service.
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        choose(activity, 4, 15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(audio().isStopped());
    }

    @Test
    public void drawerOpensTheChosenScreen() {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_list);
        // Drawer entry 0 starts Podcast36017 again.
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        assertEquals(Podcast36017.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPlaylistFileThatCannotBeReadIsReportedAsAnErrorAndTheListIsBuiltAgain() throws Exception {
        // The first screen is destroyed and its service work run first, so its playlist save is
        // finished before the harness makes the file unreadable.
        controller.pause().stop().destroy();
        AppHarness.runServices();
        // The returned array is filled while the next screen loads, so it is read only after
        // open(). The list must still be rebuilt with the feed's first title.
        String[] status = AppHarness.unreadablePlaylistFile("Podcast36017");
        open();
        assertEquals("ERROR_LOADING", status[0]);
        assertEquals("Feed episode one", title(activity, 0));
    }

    @Test
    public void repeatModeIsKeptWhenThePlaylistIsRefreshed() throws Exception {
        // The harness performs the refresh; the mode it reports afterwards must be ALL_TRACKS.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, AppHarness.repeatModeAfterRefresh(activity));
    }

    @Test
    public void leavingBeforeTheServicesConnectUnbindsThem() throws Exception {
        // The setUp screen is destroyed first so its bindings stay out of the baseline. The new
        // screen is then taken to stop before services connect, and restarted so tearDown can
        // pause it.
        controller.pause().stop().destroy();
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        controller = Robolectric.buildActivity(Podcast36017.class).create().start().resume().pause().stop();
        assertEquals(bound, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
        controller.restart().resume();
    }
}
