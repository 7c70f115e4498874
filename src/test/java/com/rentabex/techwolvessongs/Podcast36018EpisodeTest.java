package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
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

import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Podcast36018EpisodeTest {
    private static final String EPISODE = "http://example.com/podcast36018/episode1.mp3";
    private ActivityController<Podcast36018> list;
    private ActivityController<Podcast36018_Episode> controller;
    private Podcast36018_Episode activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.start();
        list = Robolectric.buildActivity(Podcast36018.class).setup();
        AppHarness.runServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        AppHarness.stop();
    }

    /** Taps the list row and opens the episode screen with the intent the tap started. */
    private void open(int index) throws Exception {
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 3000);
        rows.findViewHolderForAdapterPosition(index).itemView.performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(Podcast36018_Episode.class, intent).setup();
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
    public void showsTheEpisodeAndPlaysPausesAndSeeks() throws Exception {
        open(3);
        assertEquals(list.get().getResources().getStringArray(R.array.Podcast36018_track_titles)[2], text(R.id.title_text));
        assertEquals("4 of 5", text(R.id.track_text));

        click(R.id.play);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isStreaming());
        assertEquals(EPISODE, audio().getCurrentItem().url);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 7000, true);
        AppHarness.idle();
        assertEquals(7000, audio().getPosition());
        assertEquals("0:07", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertEquals(activity.getString(R.string.status_paused), text(R.id.status_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void downloadFirstDownloadsThenPlaysTheLocalCopy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        open(3);
        AudioCacheService cache = AppHarness.service(AudioCacheService.class);
        click(R.id.play);
        await(() -> cache.hasLocalCopy(EPISODE)
                && text(R.id.status_text).equals(activity.getString(R.string.status_downloaded)));
        assertFalse(audio().isPlaying());

        click(R.id.play);
        assertTrue(audio().isPlayingLocal());
    }

    /** The context menu of the play button, as a long-press builds it. */
    private ContextMenuBuilder contextMenu() {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.findViewById(R.id.play).createContextMenu(menu);
        return menu;
    }

    @Test
    public void contextMenuStreamsRewindsStopsAndDeletes() throws Exception {
        open(3);
        activity.onContextItemSelected(contextMenu().findItem(14));
        AppHarness.runServices();
        assertTrue(audio().isStreaming());

        audio().seekTo(9000);
        AppHarness.idle();
        activity.onContextItemSelected(contextMenu().findItem(18));
        AppHarness.idle();
        assertEquals(0, audio().getPosition());
        activity.onContextItemSelected(contextMenu().findItem(17));
        AppHarness.runServices();
        assertTrue(audio().isStopped());

        AudioCacheService cache = AppHarness.service(AudioCacheService.class);
        assertNull(contextMenu().findItem(19));
        cache.download(EPISODE, false);
        AppHarness.runServices();
        await(() -> cache.hasLocalCopy(EPISODE));
        activity.onContextItemSelected(contextMenu().findItem(19));
        await(() -> !cache.hasLocalCopy(EPISODE)
                && text(R.id.status_text).equals(activity.getString(R.string.status_deleted)));
    }

    @Test
    public void optionsMenuGoesToCurrentTrackStopsOpensPreferencesAndUpCloses() throws Exception {
        open(1);
        click(R.id.play);
        controller.pause().stop().destroy();
        open(3);
        assertNull(shadowOf(activity).getOptionsMenu().findItem(R.id.share));
        assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.download).isVisible());
        assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.goto_current_track).isVisible());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("2 of 5", text(R.id.track_text));

        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        AppHarness.runServices();
        assertTrue(audio().isStopped());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.preferences));
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
