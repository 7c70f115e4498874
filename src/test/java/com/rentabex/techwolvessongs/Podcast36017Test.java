package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Podcast36017Test {
    private static final String EPISODE = "http://example.com/podcast36017/episode1.mp3";
    private ActivityController<Podcast36017> controller;
    private Podcast36017 activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.start();
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHarness.stop();
    }

    private void open() throws Exception {
        controller = Robolectric.buildActivity(Podcast36017.class).setup();
        activity = controller.get();
        AppHarness.runServices();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        RecyclerView list = list();
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private View row(int index) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String status(int index) {
        return ((TextView) row(index).findViewById(R.id.row_status)).getText().toString();
    }

    /** The entry of the row's long-press menu in the given group, or null. */
    private MenuItem contextItem(int index, int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(index).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    private void choose(int index, int group) throws Exception {
        activity.onContextItemSelected(contextItem(index, group));
        AppHarness.runServices();
    }

    private AudioService audio() {
        return AppHarness.service(AudioService.class);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            AppHarness.idle();
        }
    }

    @Test
    public void showsTheExpandedPlaylist() {
        assertEquals("Feed episode one", rows().get(0));
        assertEquals(5, rows().size());
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36017_track_titles)[2], rows().get(3));
        assertEquals(activity.getString(R.string.Podcast36017_activity_title), activity.getSupportActionBar().getTitle());
    }

    @Test
    public void tapOpensTheEpisodeScreenOfThatRow() {
        row(3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast36017_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void longPressPlayStreamsTheTrackAndPauseStopRewindFollow() throws Exception {
        choose(3, 14);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals("Playing", status(3));

        audio().seekTo(5000);
        choose(3, 16);
        assertTrue(audio().isPaused());
        choose(3, 18);
        assertEquals(0, audio().getPosition());
        choose(3, 17);
        assertTrue(audio().isStopped());
    }

    @Test
    public void playerButtonsDriveTheService() throws Exception {
        choose(0, 14);
        activity.findViewById(R.id.pause).performClick();
        AppHarness.runServices();
        assertTrue(audio().isPaused());
        activity.findViewById(R.id.play).performClick();
        AppHarness.runServices();
        assertTrue(audio().isPlaying());
        activity.findViewById(R.id.next).performClick();
        AppHarness.runServices();
        assertEquals(1, audio().currentTrackIndex);
        activity.findViewById(R.id.prev).performClick();
        AppHarness.runServices();
        assertEquals(0, audio().currentTrackIndex);
        activity.findViewById(R.id.stop).performClick();
        AppHarness.runServices();
        assertTrue(audio().isStopped());

        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() throws Exception {
        AppHarness.files.put("/podcast36017/feed.xml", ("<rss><channel><item><title>Only episode</title>"
                + "<enclosure url=\"http://example.com/podcast36017/only.mp3\"/></item></channel></rss>").getBytes());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        AppHarness.runServices();
        assertEquals("Only episode", rows().get(0));
        assertEquals(4, rows().size());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackPreferencesStopsAndSetsRepeat() throws Exception {
        choose(4, 15);
        assertTrue(audio().isPlayingLocal());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(4, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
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
        controller.pause().stop();
        AppHarness.runServices();
        assertTrue(activity.getFileStreamPath("Podcast36017_playlist.json").exists());
        AppHarness.files.put("/podcast36017/feed.xml", null);
        open();
        assertEquals("Feed episode one", rows().get(0));
    }

    @Test
    public void deleteRemovesADownloadedTrack() throws Exception {
        AudioCacheService cache = AppHarness.service(AudioCacheService.class);
        assertNull(contextItem(3, 19));
        cache.download(EPISODE, false);
        AppHarness.runServices();
        await(() -> cache.hasLocalCopy(EPISODE));
        File file = new File(cache.getLocalPath(EPISODE));
        assertTrue(file.exists());
        choose(3, 19);
        await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    /** Waits until the track-info dialog of the row shows a title ending with the given text. */
    private void awaitTrackInfo(int index, String titleEnd) throws Exception {
        choose(index, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString().endsWith(titleEnd));
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        awaitTrackInfo(2, "Wolf howl");
        TextView shoutcast = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text);
        assertTrue(shoutcast.getText().toString().contains("128"));
        // Robolectric prepares a managed dialog only when it creates it, so the closed one is dropped.
        activity.removeDialog(2);

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged title");
        awaitTrackInfo(3, "Tagged title");
    }

    @Test
    public void aFeedThatFailsKeepsTheListAndStopsTheSpinner() throws Exception {
        AppHarness.files.put("/podcast36017/feed.xml", null);
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        AppHarness.runServices();
        assertEquals(5, rows().size());
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void aTrackThatCannotPlayShowsTheErrorAndTheEndOfATrackFollowsTheRepeatMode() throws Exception {
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE), new IOException("gone"));
        choose(3, 14);
        assertTrue(audio().isStopped());
        assertEquals(activity.getString(R.string.error_unable_to_play, rows().get(3)),
                ((TextView) activity.findViewById(R.id.track_title)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.repeat_mode_single);
        choose(4, 15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(4, audio().currentTrackIndex);
        assertTrue(audio().isPlaying());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(0, audio().currentTrackIndex);
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_off);
        choose(4, 15);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(audio().isStopped());
    }

    @Test
    public void drawerOpensTheChosenScreen() {
        ListView drawer = (ListView) activity.findViewById(R.id.navigation_list);
        drawer.performItemClick(drawer.getChildAt(0), 0, 0);
        assertEquals(Podcast36017.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
