package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Podcast36019EpisodeTest {
    private static final String EPISODE = "http://example.com/podcast36019/episode1.mp3";
    private ActivityController<Podcast36019> list;
    private ActivityController<Podcast36019_Episode> controller;
    private Podcast36019_Episode activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.start();
        // AppHarness resets the managers' setCurrentPlaylist; this manager names it setLoadedPlaylist.
        Podcast36019_PlaylistManager.setLoadedPlaylist(null);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        AppHarness.stop();
    }

    /** Opens the list, then the episode screen of a row as a tap on it does. */
    private void open(int track) throws Exception {
        list = Robolectric.buildActivity(Podcast36019.class).setup();
        AppHarness.runServices();
        list.get().onTrackClick(track);
        controller = Robolectric.buildActivity(Podcast36019_Episode.class,
                shadowOf(list.get()).getNextStartedActivity()).setup();
        activity = controller.get();
        AppHarness.runServices();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHarness.runServices();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Long-presses the player buttons and chooses the entry with this id; false when it is not offered. */
    private boolean choose(int itemId) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.findViewById(R.id.buttons).createContextMenu(menu);
        MenuItem item = menu.findItem(itemId);
        if (item == null) return false;
        activity.onContextItemSelected(item);
        AppHarness.runServices();
        return true;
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
    public void playPauseAndSeek() throws Exception {
        open(3);
        assertEquals(RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.Podcast36019_track_titles)[2],
                text(R.id.title_text));
        assertEquals("4 of 5", text(R.id.track_text));
        click(R.id.play);
        assertTrue(audio().isStreaming());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals("Playing", text(R.id.status_text));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        click(R.id.pause);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHarness.idle();
        assertEquals(30000, audio().getPosition());
        assertEquals("0:30", text(R.id.time_current));

        assertTrue(audio().isPaused());
        assertEquals("Paused", text(R.id.status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadFirstThenPlaysTheCopyAndDeletesIt() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        open(3);
        AudioCacheService cache = AppHarness.service(AudioCacheService.class);
        click(R.id.play);
        await(() -> cache.hasLocalCopy(EPISODE) && "Downloaded".equals(text(R.id.status_text)));
        assertFalse(audio().isPlaying());

        click(R.id.play);
        assertTrue(audio().isPlayingLocal());
        File file = new File(cache.getLocalPath(EPISODE));
        assertTrue(choose(19));
        await(() -> !file.exists() && ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contextMenuStreamsPausesAndStops() throws Exception {
        open(3);
        assertFalse(choose(16));
        assertTrue(choose(14));
        assertTrue(audio().isStreaming());
        assertTrue(choose(16));
        assertTrue(audio().isPaused());
        assertTrue(choose(17));
        assertTrue(audio().isStopped());
    }

    @Test
    public void optionsMenuGoesToCurrentTrackRewindsStopsAndUpLeaves() throws Exception {
        open(3);
        click(R.id.play);
        // The list opens another row in the same screen.
        list.get().onTrackClick(4);
        controller.newIntent(shadowOf(list.get()).getNextStartedActivity());
        assertEquals("5 of 5", text(R.id.track_text));
        AppHarness.idle();
        MenuItem gotoCurrent = shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track);
        assertNotNull(gotoCurrent);
        assertTrue(gotoCurrent.isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("4 of 5", text(R.id.track_text));

        click(R.id.pause);
        audio().seekTo(5000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rewind));
        AppHarness.idle();
        assertEquals(0, audio().getPosition());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
