/*
 * Static test harness shared by the screen tests. start() resets static app state, serves canned
 * HTTP answers from a local server, fakes media durations and wires the two services, and
 * runServices() drives queued service starts to completion. stop() ends the services and the
 * server. The files and services maps are static, so start() must run before each test and stop()
 * after it. The remaining helpers lay out list rows, read texts, open long-press menus and choose
 * entries, each running the services the action asks for.
 */
package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * What the phone does for the app in tests: external storage is mounted, a local server answers
 * for the example.com addresses of the playlists (through the JVM's proxy setting), every
 * MediaPlayer data source plays for a minute, and services the app starts are run. Below, the
 * steps the screen tests share.
 */
final class AppHarness {
    /** Answers that replace the default ones below, by path; a null answer is a 404. */
    static final Map<String, byte[]> files = new HashMap<>();
    /**
     * Holds one service instance per class name, created on first use by service(). The binders
     * registered in bind() and the starts run by runServices() all reach this same instance.
     */
    static final Map<String, Service> services = new HashMap<>();
    static HttpServer server;

    static void start() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both maps are static and keep their entries between tests, so they are emptied first.
        files.clear();
        services.clear();
        // Screens 36017 to 36020 each have a per-screen cache file and a playlist manager with
        // static state. Registering null and calling both resets with null starts every one of
        // them fresh.
        for (int screen = 36017; screen <= 36020; screen++) {
            AudioCacheService.registerCache("Podcast" + screen + "_cache.dat", null);
            for (String reset : new String[]{"setCurrentPlaylist", "setLoadedPlaylist"}) {
                // A missing class or method is ignored, so the loop works for whichever screens
                // are built.
                try {
                    Class.forName(AppHarness.class.getPackage().getName() + ".Podcast" + screen + "_PlaylistManager")
                            .getDeclaredMethod(reset, Playlist.class).invoke(null, (Object) null);
                } catch (ReflectiveOperationException e) {
                    // that screen is not in the build, or its manager names the reset the other way
                }
            }
        }
        // The shared cache file is reset the same way.
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // A length of -1 sends the 404 with no body. Otherwise body.length is declared as the
            // content length.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        // With the HTTP proxy pointed at this server, plain HTTP requests for any host reach it,
        // and answer() sees only the path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Every data source reports a 60000 ms duration and no preparation delay, whatever URL the
        // app sets.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // services was cleared above, so these binds create the fresh instances the test then
        // drives.
        bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    /**
     * A file put in files, else for /podcastNNNNN/feed.xml a feed of two episodes in that folder,
     * for any other .mp3 a small body, and for /7.html a stream server's status line.
     */
    private static byte[] answer(String path) {
        // Uses containsKey rather than a null check on get, so a path mapped to null gives a 404
        // instead of the default answer.
        if (files.containsKey(path)) return files.get(path);
        // Keeps everything up to the last slash, so /podcast36017/feed.xml gives /podcast36017/
        // and the episode URLs point into the feed's own folder.
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        if (path.endsWith("/feed.xml")) {
            return ("<rss><channel><title>Feed</title>"
                    + "<item><title>Feed episode one</title><description>First</description><pubDate>Tue, 10 Jun 2025 04:00:00 GMT</pubDate><itunes:duration>1:30</itunes:duration>"
                    + "<enclosure url=\"http://example.com" + folder + "feed1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Feed episode two</title><enclosure url=\"http://example.com" + folder + "feed2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        }
        // Any other .mp3 gets 4096 zero bytes.
        if (path.endsWith(".mp3")) return new byte[4096];
        // Only the root /7.html gets the status line; every other path gives null, a 404.
        if (path.equals("/7.html")) return "<html><body>3,1,10,100,5,128,Wolf howl</body></html>".getBytes(StandardCharsets.UTF_8);
        return null;
    }

    /** Ends the services, whose receivers would otherwise stay registered with the process-wide broadcast manager. */
    static void stop() {
        // The instances were built without a kept controller, so onDestroy is called on each
        // directly.
        services.values().forEach(Service::onDestroy);
        server.stop(0);
        // Clearing the proxy properties lets later code connect directly again.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        // computeIfAbsent creates and runs onCreate once per class. Later calls get the same
        // instance, so a service's state carries across the steps of one test.
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    /** Binding the service with these actions connects to the one instance the tests drive. */
    private static void bind(Class<? extends Service> type, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : actions) {
            // The intent carries the full action name, no data and the service class, and must
            // equal what the app passes to bindService for Robolectric to hand over this binder.
            Intent intent = new Intent("com.rentabex.techwolvessongs." + action, null, app, type);
            // onBind(null) yields the binder given to the app's connection, which leads to the
            // shared instance.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type), service(type).onBind(null));
        }
    }

    /**
     * Runs every service start the app asked for, and what those starts ask for in turn. As on a
     * phone, each start first reaches onStartCommand; an IntentService then handles its queue on
     * its own thread, which is waited for.
     */
    @SuppressWarnings("unchecked")
    static void runServices() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Idling first lets pending main-thread work queue its service starts before the queue is
        // read.
        idle();
        while (true) {
            // A fresh set each round means each IntentService is waited for once, however many
            // starts it got.
            Set<IntentService> workers = new HashSet<>();
            Intent intent = app.getNextStartedService();
            // Returns only when a round begins with nothing queued. Starts queued while idling
            // below begin another round.
            if (intent == null) return;
            for (; intent != null; intent = app.getNextStartedService()) {
                Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                // Every start is passed flags 0 and startId 1.
                service.onStartCommand(intent, 0, 1);
                if (service instanceof IntentService) {
                    workers.add((IntentService) service);
                }
            }
            for (IntentService worker : workers) {
                // An IntentService handles its starts on its own thread, so each queue is drained
                // before the main looper is idled to deliver what they posted.
                awaitWorker(worker);
            }
            idle();
        }
    }

    /** Waits until the IntentService's own thread has handled what was queued for it so far. */
    static void awaitWorker(IntentService service) throws Exception {
        // mServiceLooper is a private field of IntentService, read by reflection to reach its
        // worker thread.
        Field looper = IntentService.class.getDeclaredField("mServiceLooper");
        looper.setAccessible(true);
        CountDownLatch done = new CountDownLatch(1);
        // The looper runs messages in order, so this one runs after everything queued before it.
        // The 30-second await returns false on timeout without failing the test.
        new Handler((Looper) looper.get(service)).post(done::countDown);
        done.await(30, TimeUnit.SECONDS);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to ten seconds until done holds, idling the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // done is checked before each sleep, so a condition that already holds returns at once.
        // assertTrue fails the test once 10000 ms have passed.
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(10)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    /** The audio service the tests drive. */
    static AudioService audio() {
        return service(AudioService.class);
    }

    /** The cache service the tests drive. */
    static AudioCacheService cache() {
        return service(AudioCacheService.class);
    }

    /** Starts the screen with the intent (null for none) and runs the services it asks for. */
    static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) throws Exception {
        // setup() takes the screen through create, start and resume, so it has queued its service
        // starts before they are run.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        runServices();
        return controller;
    }

    /** Starts the launcher, chooses the screen in its drawer and returns the intent that opens it. */
    static Intent fromDrawer(Class<? extends Activity> type) throws Exception {
        ActivityController<Podcast36017> launcher = launch(Podcast36017.class, null);
        ListView drawer = (ListView) launcher.get().findViewById(R.id.navigation_list);
        // A screen's drawer position is the index of its class name in activity_000_classes, so a
        // class not in that array gives -1 and cannot be opened this way.
        int position = Arrays.asList(launcher.get().getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(type.getName());
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        Intent intent = shadowOf(launcher.get()).getNextStartedActivity();
        // getNextStartedActivity consumes the launcher's start, and the check makes sure the tap
        // opened the asked-for screen.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The launcher is torn down, so only the screen opened from the returned intent stays in
        // play.
        launcher.pause().stop().destroy();
        return intent;
    }

    /**
     * Writes an unreadable playlist file for the screen (for example "Podcast36017") and returns
     * where the status that its manager's next PLAYLIST_NOT_LOADED answer carries is put.
     */
    static String[] unreadablePlaylistFile(String screen) throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        try (FileOutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
            // A lone '{' is not valid JSON, so reading the playlist fails.
            out.write('{');
        }
        // A one-element array lets the anonymous receiver set a value the caller reads later. It
        // stays null until the broadcast arrives.
        String[] status = new String[1];
        IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        // A filter matches an intent only if it lists each of the intent's categories, hence
        // DEFAULT here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                status[0] = intent.getStringExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.STATUS");
            }
        }, filter);
        return status;
    }

    /**
     * Streams the first row of the list screen and leaves it; returns the intent that then moves
     * the audio service on to that playlist's next track.
     */
    static Intent playElsewhere(Class<? extends Activity> list) throws Exception {
        ActivityController<? extends Activity> other = launch(list, null);
        // Group 14 of the row's long-press menu is the entry that streams the row.
        choose(other.get(), 0, 14);
        other.pause().stop().destroy();
        // The next action is read after the screen is gone, so it comes from the playlist just
        // started.
        return new Intent(audio().getNextAction(), null, RuntimeEnvironment.getApplication(), AudioService.class);
    }

    /**
     * Chooses repeat all in the list screen's options menu, refreshes the list, streams its fourth
     * row and returns the repeat mode the audio service then plays with.
     */
    static Playlist.RepeatMode repeatModeAfterRefresh(Activity screen) throws Exception {
        // clickMenuItem returns false when the options menu has no such item, which fails the
        // test.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_all));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The services that the refresh asked for run before the fourth row is chosen.
        runServices();
        choose(screen, 3, 14);
        return audio().getPlaylist().repeatMode;
    }

    /** The row at index of the screen's list, laid out so that its view exists. */
    static View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // Without a measure and layout pass the RecyclerView binds no rows and has no view holder
        // to return. A row below the laid-out 3000 pixels still has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 3000);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    /** How many rows the screen's list has. */
    static int rowCount(Activity screen) {
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
    }

    /** The title shown in the row at index. */
    static String title(Activity screen, int index) {
        return text(row(screen, index), R.id.row_title);
    }

    /** The status shown in the row at index. */
    static String status(Activity screen, int index) {
        return text(row(screen, index), R.id.row_status);
    }

    /** Taps the row of the list and returns the intent the tap started. */
    static Intent tap(Activity list, int index) {
        row(list, index).performClick();
        // getNextStartedActivity consumes the intent, so a second call returns the following start
        // or null.
        return shadowOf(list).getNextStartedActivity();
    }

    /** The text of the TextView with this id below parent. */
    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The text of the screen's TextView with this id. */
    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Whether the screen's view with this id is visible. */
    static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks the view with this id and runs the services that asks for. */
    static void click(Activity screen, int id) throws Exception {
        screen.findViewById(id).performClick();
        runServices();
    }

    /** The view's long-press menu, built as a long-press builds it. */
    private static ContextMenuBuilder contextMenu(View view) {
        ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
        // createContextMenu fills the builder with the same entries a long press would offer.
        view.createContextMenu(menu);
        return menu;
    }

    /** The entry of the row's long-press menu in the given group, or null. */
    static MenuItem rowItem(Activity screen, int index, int group) {
        ContextMenuBuilder menu = contextMenu(row(screen, index));
        for (int i = 0; i < menu.size(); i++) {
            // The first item in the group wins if the group holds several.
            if (menu.getItem(i).getGroupId() == group) return menu.getItem(i);
        }
        return null;
    }

    /** The entry with this id of the long-press menu of the player buttons, or null. */
    static MenuItem buttonItem(Activity screen, int id) {
        return contextMenu(screen.findViewById(R.id.buttons)).findItem(id);
    }

    /** Chooses the menu entry, which must be offered, and runs the services that asks for. */
    static void choose(Activity screen, MenuItem item) throws Exception {
        // A null item means the menu did not offer the entry, and the message says so.
        assertNotNull("not offered", item);
        // Selecting through the activity runs the same handler a tap on the menu entry would.
        screen.onContextItemSelected(item);
        runServices();
    }

    /** Chooses the entry of the row's long-press menu in the given group. */
    static void choose(Activity screen, int index, int group) throws Exception {
        choose(screen, rowItem(screen, index, group));
    }

    /**
     * Chooses track info on the row and returns the view of the info dialog once the text with
     * this id ends with end.
     */
    static View trackInfo(Activity screen, int index, int id, String end) throws Exception {
        // Group 6 is the track-info entry of the row menu.
        choose(screen, index, 6);
        // The dialog may show before its text is filled in, so the wait lasts until the text has
        // the expected ending.
        await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), id).endsWith(end));
        // Robolectric prepares a managed dialog only when it creates it, so the shown one is dropped.
        screen.removeDialog(2);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }
}
