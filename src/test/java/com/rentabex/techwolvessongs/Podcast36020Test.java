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

/**
 * The Podcast36020 list screen, opened from the launcher's navigation drawer. Its rows are the
 * feed's two episodes, the live stream, episode1.mp3 and the bundled intro.wav.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36020Test {
    private static final String EPISODE = "http://example.com/podcast36020/episode1.mp3";
    private ActivityController<Podcast36020> controller;
    private Podcast36020 activity;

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

    /** Starts the launcher and chooses this screen in its drawer. */
    private void open() throws Exception {
        Podcast36017 launcher = Robolectric.buildActivity(Podcast36017.class).setup().get();
        AppHarness.runServices();
        ListView drawer = (ListView) launcher.findViewById(R.id.navigation_list);
        int position = Arrays.asList(launcher.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(Podcast36020.class.getName());
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(Podcast36020.class.getName(), intent.getComponent().getClassName());
        controller = Robolectric.buildActivity(Podcast36020.class, intent).setup();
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

    private String title(int index) {
        return ((TextView) row(index).findViewById(R.id.row_title)).getText().toString();
    }

    private int rowCount() {
        return ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount();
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
    public void drawerOpensTheExpandedPlaylistAndATapOpensItsEpisode() {
        assertEquals(activity.getString(R.string.Podcast36020_activity_title), activity.getSupportActionBar().getTitle());
        assertEquals(5, rowCount());
        assertEquals("Feed episode one", title(0));
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36020_track_titles)[2], title(3));

        row(3).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Podcast36020_Episode.class.getName(), next.getComponent().getClassName());
        assertEquals(3, next.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void longPressStreamPauseRewindStopAndPlayTheAsset() throws Exception {
        choose(3, 14);
        assertTrue(audio().isStreaming());
        assertEquals("Playing", ((TextView) row(3).findViewById(R.id.row_status)).getText().toString());
        audio().seekTo(5000);
        choose(3, 16);
        assertTrue(audio().isPaused());
        choose(3, 18);
        assertEquals(0, audio().getPosition());
        choose(3, 17);
        assertTrue(audio().isStopped());

        choose(4, 15);
        assertTrue(audio().isPlayingLocal());
        assertEquals(4, audio().currentTrackIndex);
    }

    @Test
    public void playerButtonsDriveTheServiceAndRepeatCyclesItsModes() throws Exception {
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
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getPlaylist().repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio().getPlaylist().repeatMode);
    }

    @Test
    public void optionsMenuRefreshesGoesToCurrentTrackStopsAndSetsRepeat() throws Exception {
        AppHarness.files.put("/podcast36020/feed.xml", ("<rss><channel><item><title>Only episode</title>"
                + "<enclosure url=\"http://example.com/podcast36020/only.mp3\"/></item></channel></rss>").getBytes());
        MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertTrue(refresh.isActionViewExpanded());
        AppHarness.runServices();
        assertEquals("Only episode", title(0));
        assertEquals(4, rowCount());
        assertFalse(refresh.isActionViewExpanded());

        choose(3, 15);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals(3, shadowOf(activity).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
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
        assertTrue(activity.getFileStreamPath("Podcast36020_playlist.json").exists());
        AppHarness.files.put("/podcast36020/feed.xml", null);
        open();
        assertEquals("Feed episode one", title(0));
        assertEquals(5, rowCount());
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

    private TextView trackInfo(int id) {
        return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
    }

    /** Asks for the row's track info and waits until its dialog shows the given text in the given view. */
    private void awaitTrackInfo(int index, int id, String text) throws Exception {
        choose(index, 6);
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && trackInfo(id).getText().toString().contains(text));
        // Robolectric prepares a managed dialog only when it creates it, so the shown one is dropped.
        activity.removeDialog(2);
    }

    @Test
    public void trackInfoShowsTheStreamStatusTheFileTagsAndRemembersABadStatusPage() throws Exception {
        awaitTrackInfo(2, R.id.title_text, "Wolf howl");
        assertTrue(trackInfo(R.id.shoutcast_text).getText().toString().contains("128"));

        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(EPISODE, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tagged artist");
        awaitTrackInfo(3, R.id.artist_text, "Tagged artist");

        // A stream whose status page is missing is remembered, and its info is shown without a fetch.
        AppHarness.files.put("/7.html", null);
        awaitTrackInfo(2, R.id.title_text, activity.getResources().getStringArray(R.array.Podcast36020_track_titles)[1]);
        assertEquals(View.GONE, trackInfo(R.id.shoutcast_text).getVisibility());
        assertEquals("http://example.com:8000/stream", activity.lastBadHtml);
    }
}
