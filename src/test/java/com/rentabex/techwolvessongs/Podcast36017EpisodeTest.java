package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;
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

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Podcast36017EpisodeTest {
    private ActivityController<Podcast36017> list;
    private ActivityController<Podcast36017_Episode> controller;
    private Podcast36017_Episode activity;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppHarness.start();
        list = Robolectric.buildActivity(Podcast36017.class).setup();
        AppHarness.runServices();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        list.pause().stop().destroy();
        AppHarness.stop();
    }

    /** Opens the episode screen the way a tap on the row does. */
    private void open(int row) throws Exception {
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        rows.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 1000, 3000);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        Intent intent = shadowOf(list.get()).getNextStartedActivity();
        controller = Robolectric.buildActivity(Podcast36017_Episode.class, intent).setup();
        activity = controller.get();
        AppHarness.runServices();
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

    private void contextMenu(int id) throws Exception {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.findViewById(R.id.buttons).createContextMenu(menu);
        activity.onContextItemSelected(menu.findItem(id));
        AppHarness.runServices();
    }

    private AudioService audio() {
        return AppHarness.service(AudioService.class);
    }

    @Test
    public void showsTheTrackOfTheRow() throws Exception {
        open(0);
        assertEquals("Feed episode one", text(R.id.title_text));
        assertEquals("1 of 5", text(R.id.track_text));
        assertFalse(text(R.id.date_text).contains("2025 04:00"));
        assertEquals("First", text(R.id.description_text));
        assertEquals("1:30", text(R.id.time_total));
    }

    @Test
    public void playStreamsAndPauseFollowsWithTheSeekBar() throws Exception {
        open(0);
        click(R.id.play);
        assertTrue(audio().isStreaming());
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));

        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(TimeFormatter.formatMillis(seekBar.getProgress()), text(R.id.time_current));
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        AppHarness.idle();
        assertEquals(30000, audio().getPosition(), 100);

        click(R.id.pause);
        assertTrue(audio().isPaused());
        assertTrue(shown(R.id.play));
    }

    @Test
    public void downloadFirstModeDownloadsOrCancelsThenPlaysTheLocalCopy() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("DEFAULT_PLAY_MODE", PlayerType.DOWNLOAD.name()).commit();
        open(3);
        activity.findViewById(R.id.play).performClick();
        contextMenu(13);
        assertEquals("Cancelled", text(R.id.status_text));
        click(R.id.play);
        assertTrue(audio().isStopped());
        assertEquals(4, ((ProgressBar) activity.findViewById(R.id.download_progress)).getMax());
        assertEquals("Downloaded", text(R.id.status_text));
        assertFalse(shown(R.id.download_progress));

        click(R.id.play);
        assertTrue(audio().isPlayingLocal());
    }

    @Test
    public void contextMenuPlaysPausesRewindsStopsAndDeletes() throws Exception {
        open(3);
        contextMenu(14);
        assertTrue(audio().isStreaming());
        contextMenu(16);
        assertTrue(audio().isPaused());
        audio().seekTo(20000);
        contextMenu(18);
        assertEquals(0, audio().getPosition(), 100);
        contextMenu(17);
        assertTrue(audio().isStopped());

        AudioCacheService cache = AppHarness.service(AudioCacheService.class);
        String url = "http://example.com/podcast36017/episode1.mp3";
        cache.download(url, false);
        AppHarness.runServices();
        contextMenu(15);
        assertTrue(audio().isPlayingLocal());
        contextMenu(17);
        contextMenu(19);
        for (long end = System.currentTimeMillis() + 10000; cache.hasLocalCopy(url); Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < end);
            AppHarness.idle();
        }
        assertEquals(activity.getString(R.string.status_deleted), text(R.id.status_text));
    }

    @Test
    public void optionsMenuAndTrackChangesAndUp() throws Exception {
        open(0);
        click(R.id.play);
        controller.pause().stop();
        controller = Robolectric.buildActivity(Podcast36017_Episode.class,
                new Intent(activity, Podcast36017_Episode.class).putExtra("TRACK_INDEX", 3)).setup();
        activity = controller.get();
        AppHarness.runServices();
        assertTrue(shadowOf(activity).clickMenuItem(R.id.goto_current_track));
        assertEquals("Feed episode one", text(R.id.title_text));

        Intent next = new Intent(audio().getNextAction(), null, activity, AudioService.class);
        audio().onStartCommand(next, 0, 1);
        AppHarness.idle();
        assertEquals("Feed episode two", text(R.id.title_text));

        audio().seekTo(20000);
        assertTrue(shadowOf(activity).clickMenuItem(R.id.rewind));
        AppHarness.idle();
        assertEquals(0, audio().getPosition(), 100);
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
