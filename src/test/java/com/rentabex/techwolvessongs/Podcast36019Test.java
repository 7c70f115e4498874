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
import java.util.Arrays;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Podcast36019Test {
    private static final String EPISODE = "http://example.com/podcast36019/episode1.mp3";
    private ActivityController<Podcast36019> controller;
    private Podcast36019 activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.start();
        // AppHarness resets the managers' setCurrentPlaylist; this manager names it setLoadedPlaylist.
        Podcast36019_PlaylistManager.setLoadedPlaylist(null);
        open();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppHarness.stop();
    }

    /** Opens the screen as the user does: from the launcher's navigation drawer. */
    private void open() throws Exception {
        ActivityController<Podcast36017> launcher = Robolectric.buildActivity(Podcast36017.class).setup();
        ListView drawer = (ListView) launcher.get().findViewById(R.id.navigation_list);
        int row = Arrays.asList(launcher.get().getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast36019.class.getName());
        drawer.performItemClick(drawer.getChildAt(row), row, row);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        launcher.pause().stop().destroy();
        controller = Robolectric.buildActivity(Podcast36019.class, intent).setup();
        activity = controller.get();
        AppHarness.runServices();
    }

    private View row(int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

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
    public void drawerOpensTheExpandedPlaylist() {
        assertEquals(activity.getString(R.string.Podcast36019_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals("Feed episode one", text(row(0), R.id.row_title));
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36019_track_titles)[3], text(row(4), R.id.row_title));
    }

    @Test
    public void tapOpensTheEpisodeScreenOfThatRow() {
        row(3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast36019_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("TRACK_INDEX", -1));
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36019_track_files)[2],
                Podcast36019_PlaylistManager.getLoadedPlaylist().getUri(3));
    }

    @Test
    public void longPressStreamsPausesRewindsAndStops() throws Exception {
        choose(3, 14);
        assertTrue(audio().isStreaming());
        assertEquals("Playing", text(row(3), R.id.row_status));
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
    public void repeatButtonGoesOnFromTheCurrentMode() throws Exception {
        choose(0, 14);
        click(R.id.next);
        assertEquals(1, audio().currentTrackIndex);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{
                Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio().getPlaylist().repeatMode);
        }
        assertEquals(activity.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndStopsTheSpinner() throws Exception {
        AppHarness.files.put("/podcast36019/feed.xml", ("<rss><channel><item><title>Only episode</title>"
                + "<enclosure url=\"http://example.com/podcast36019/only.mp3\"/></item></channel></rss>").getBytes());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        AppHarness.runServices();
        assertEquals("Only episode", text(row(0), R.id.row_title));
        assertFalse(refresh.isActionViewExpanded());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackPreferencesStopsAndSetsRepeat() throws Exception {
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        choose(4, 15);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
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
        controller.pause().stop();
        AppHarness.runServices();
        assertTrue(activity.getFileStreamPath("Podcast36019_playlist.json").exists());
        AppHarness.files.put("/podcast36019/feed.xml", null);
        open();
        assertEquals("Feed episode one", text(row(0), R.id.row_title));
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

    /** Asks for the row's track info and returns the info dialog once its title ends with titleEnd. */
    private View awaitTrackInfo(int index, String titleEnd) throws Exception {
        choose(index, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.title_text).endsWith(titleEnd));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Robolectric prepares a managed dialog only when it creates it, so the shown one is dropped.
        activity.removeDialog(2);
        return dialog;
    }

    @Test
    public void trackInfoShowsTheStreamStatusAndTheFileTags() throws Exception {
        assertTrue(text(awaitTrackInfo(2, "Wolf howl"), R.id.shoutcast_text).contains("128"));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Pack");
        String[] titles = activity.getResources().getStringArray(R.array.Podcast36019_track_titles);
        View info = awaitTrackInfo(3, titles[2]);
        assertEquals("The Pack", text(info, R.id.artist_text));
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36019_track_descriptions)[2],
                text(info, R.id.description_text));
    }

    @Test
    public void aStreamWhoseStatusPageFailedIsShownWithoutAskingAgain() throws Exception {
        AppHarness.files.put("/7.html", null);
        String title = activity.getResources().getStringArray(R.array.Podcast36019_track_titles)[1];
        assertEquals(View.GONE, awaitTrackInfo(2, title).findViewById(R.id.shoutcast_text).getVisibility());
        AppHarness.files.remove("/7.html");
        assertEquals(View.GONE, awaitTrackInfo(2, title).findViewById(R.id.shoutcast_text).getVisibility());
    }
}
