package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The Podcast36020 episode screen, opened by a tap on the list's row 3, episode1.mp3.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast36020EpisodeTest {
    private static final String EPISODE = "http://example.com/podcast36020/episode1.mp3";
    private ActivityController<Podcast36020> list;
    private ActivityController<Podcast36020_Episode> controller;
    private Podcast36020_Episode activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.start();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        AppHarness.stop();
    }

    private void open() throws Exception {
        list = Robolectric.buildActivity(Podcast36020.class).setup();
        AppHarness.runServices();
        controller = Robolectric.buildActivity(Podcast36020_Episode.class, tap(3)).setup();
        activity = controller.get();
        AppHarness.runServices();
    }

    /** The intent a tap on a row of the list starts. */
    private Intent tap(int index) {
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 3000);
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        return shadowOf(list.get()).getNextStartedActivity();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        AppHarness.runServices();
    }

    /** The entry of the long-press menu of the player buttons, or null. */
    private MenuItem contextItem(int id) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.findViewById(R.id.buttons).createContextMenu(menu);
        return menu.findItem(id);
    }

    private void choose(int id) throws Exception {
        activity.onContextItemSelected(contextItem(id));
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
    public void playPauseAndTheSeekBarDriveThePlayer() throws Exception {
        open();
        assertEquals(activity.getResources().getStringArray(R.array.Podcast36020_track_titles)[2], text(R.id.title_text));
        assertEquals("4 of 5", text(R.id.track_text));

        click(R.id.play);
        assertTrue(audio().isStreaming());
        assertEquals(3, audio().currentTrackIndex);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals("Playing", text(R.id.status_text));

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertEquals(60000, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHarness.idle();
        assertTrue(audio().getPosition() >= 30000 && audio().getPosition() < 31000);
        assertEquals("0:30", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals("Paused", text(R.id.status_text));
    }

    @Test
    public void downloadFirstModeDownloadsTheTrackThenPlaysTheLocalCopy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        open();
        click(R.id.play);
        AudioCacheService cache = AppHarness.service(AudioCacheService.class);
        await(() -> cache.hasLocalCopy(EPISODE));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        click(R.id.play);
        assertTrue(audio().isPlayingLocal());
        assertEquals(3, audio().currentTrackIndex);
    }

    @Test
    public void contextMenuStreamsPausesRewindsStopsAndDeletes() throws Exception {
        open();
        assertNull(contextItem(16));
        choose(14);
        assertTrue(audio().isStreaming());
        audio().seekTo(5000);
        AppHarness.idle();
        choose(16);
        assertTrue(audio().isPaused());
        choose(18);
        assertEquals(0, audio().getPosition());
        choose(17);
        assertTrue(audio().isStopped());

        AudioCacheService cache = AppHarness.service(AudioCacheService.class);
        cache.download(EPISODE, false);
        AppHarness.runServices();
        await(() -> cache.hasLocalCopy(EPISODE));
        File file = new File(cache.getLocalPath(EPISODE));
        choose(19);
        await(() -> !file.exists() && "Deleted".equals(text(R.id.status_text)));
    }

    @Test
    public void optionsMenuGoesToTheCurrentTrackRewindsStopsOpensPreferencesAndUpCloses() throws Exception {
        open();
        click(R.id.play);
        audio().seekTo(5000);
        AppHarness.idle();
        controller.newIntent(tap(4));
        assertEquals("5 of 5", text(R.id.track_text));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("4 of 5", text(R.id.track_text));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.rewind));
        AppHarness.idle();
        assertTrue(audio().getPosition() < 1000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(PodcastPreferences.class.getName(), next.getComponent().getClassName());

        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
