package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Podcast36018Test {
    private static final String EPISODE = "http://example.com/podcast36018/episode1.mp3";
    private ActivityController<Podcast36018> controller;
    private Podcast36018 activity;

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
        controller = Robolectric.buildActivity(Podcast36018.class).setup();
        activity = controller.get();
        AppHarness.runServices();
    }

    /** The row at index, laid out so that its view exists. */
    private View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private int rowCount() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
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

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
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
    public void drawerOfTheLauncherOpensThisScreen() throws Exception {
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
        assertEquals(5, rowCount());
        assertEquals("Feed episode one", text(row(0), R.id.row_title));
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36018_track_titles)[2],
                text(row(3), R.id.row_title));

        row(3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast36018_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("TRACK_INDEX", -1));
        assertEquals(3, Podcast36018_PlaylistManager.getCurrentPlaylist().indexOfUri(EPISODE));
    }

    @Test
    public void longPressStreamsAndPausesStopsRewinds() throws Exception {
        choose(3, 14);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals(activity.getString(R.string.status_playing), text(row(3), R.id.row_status));

        audio().seekTo(5000);
        choose(3, 16);
        assertTrue(audio().isPaused());
        choose(3, 18);
        assertEquals(0, audio().getPosition());
        choose(3, 17);
        assertTrue(audio().isStopped());

        choose(4, 15);
        assertTrue(audio().isPlayingLocal());
    }

    @Test
    public void deleteRemovesADownloadedTrack() throws Exception {
        AudioCacheService cache = AppHarness.service(AudioCacheService.class);
        assertNull(contextItem(3, 19));
        cache.download(EPISODE, false);
        AppHarness.runServices();
        await(() -> cache.hasLocalCopy(EPISODE));
        File file = new File(cache.getLocalPath(EPISODE));
        choose(3, 19);
        await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playerButtonsAndTheRepeatButtonCycle() throws Exception {
        choose(0, 14);
        click(R.id.pause);
        assertTrue(audio().isPaused());
        click(R.id.play);
        assertTrue(audio().isPlaying());
        click(R.id.next);
        assertEquals(1, audio().currentTrackIndex);
        click(R.id.prev);
        assertEquals(0, audio().currentTrackIndex);
        click(R.id.stop);
        assertTrue(audio().isStopped());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getPlaylist().repeatMode);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() throws Exception {
        AppHarness.files.put("/podcast36018/feed.xml", ("<rss><channel><item><title>Only episode</title>"
                + "<enclosure url=\"http://example.com/podcast36018/only.mp3\"/></item></channel></rss>").getBytes());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        AppHarness.runServices();
        assertEquals(4, rowCount());
        assertEquals("Only episode", text(row(0), R.id.row_title));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackPreferencesStopsAndSetsRepeat() throws Exception {
        choose(4, 15);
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
        controller.pause().stop();
        AppHarness.runServices();
        assertTrue(activity.getFileStreamPath("Podcast36018_playlist.json").exists());
        AppHarness.files.put("/podcast36018/feed.xml", null);
        open();
        assertEquals(5, rowCount());
        assertEquals("Feed episode one", text(row(0), R.id.row_title));
    }

    /** Chooses track info on the row and waits for the info dialog whose view passes the check. */
    private View awaitTrackInfo(int index, int id, String end) throws Exception {
        choose(index, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().findViewById(R.id.scrollview), id).endsWith(end));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        View info = awaitTrackInfo(2, R.id.title_text, "Wolf howl");
        assertTrue(text(info, R.id.shoutcast_text).contains("128"));
        // Robolectric prepares a managed dialog only when it creates it, so the closed one is dropped.
        activity.removeDialog(2);

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Howling Wolf");
        info = awaitTrackInfo(3, R.id.artist_text, "Howling Wolf");
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36018_track_titles)[2],
                text(info, R.id.title_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }
}
