/*
 * Robolectric tests of the audio cache service against a local HTTP server, covering downloading,
 * cancelling, deleting, saving and reloading the cache map, and error reporting. Each test binds a
 * fresh service whose static cache registry was reset, and every local broadcast is collected in
 * received. The helper services the app starts are driven by hand through runNext, with await
 * polling the main looper.
 */
package com.rentabex.techwolvessongs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String CACHE = "audio_cache.dat";
    private static final String LEGACY = "Podcast36017_cache.dat";
    /**
     * 100000 bytes, filled with 7 in setUp, so a downloaded file can be compared byte for byte.
     */
    private static final byte[] BODY = new byte[100000];

    /**
     * Holds a /slow.mp3 response after its first 8192 bytes until counted down. tearDown counts it
     * down so the server thread is not left waiting.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every broadcast of the filtered actions, in arrival order; last() and statuses() read it.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private Application app;
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        Arrays.fill(BODY, (byte) 7);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // the registry is static: start as a new process would
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache(LEGACY, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // /missing.mp3 answers 404 with no body, and every other path sends BODY.
            if (path.equals("/missing.mp3")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
                exchange.sendResponseHeaders(200, BODY.length);
                OutputStream out = exchange.getResponseBody();
                // The first 8192 bytes are sent and flushed on their own, so the client sees
                // progress before the rest arrives.
                out.write(BODY, 0, 8192);
                out.flush();
                if (path.equals("/slow.mp3")) {
                    try {
                        // Waits at most 10 seconds. On timeout the rest is still written.
                        release.await(10, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
                out.write(BODY, 8192, BODY.length - 8192);
            }
            exchange.close();
        });
        server.start();
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter();
        // Listens to the service's own actions and to those of FileDownloader, AudioCacheSaver and
        // AudioCacheUpdater, so tests can wait on either.
        for (String action : new String[] {AudioCacheService.STATUS_CHANGE,
            AudioCacheService.DOWNLOADING, AudioCacheService.DOWNLOADED, AudioCacheService.DELETED,
            AudioCacheService.ERROR, AudioCacheService.SAVED, AudioCacheService.LOADED,
            FileDownloader.PROGRESS, AudioCacheSaver.SAVED, AudioCacheUpdater.SAVED}) {
            filter.addAction(action);
        }
        // A filter matches an intent only if it lists each of the intent's categories, hence
        // DEFAULT here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = startService();
    }

    @After
    public void tearDown() {
        // Releases a held /slow.mp3 response before the server stops.
        release.countDown();
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
    }

    /** Binds a new service and selects the shared cache file, as a screen does. */
    private AudioCacheService startService() {
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // The binder from onBind is a ServiceBinder, and its serviceReference gives the service
        // object itself, which the tests call directly.
        AudioCacheService s = (AudioCacheService) ((ServiceBinder<?>) controller.get()
            .onBind(new Intent(app, AudioCacheService.class))).serviceReference.get();
        // Selecting the file queues an AudioCacheLoader start, which runNext then runs.
        s.selectFile(CACHE);
        runNext(AudioCacheLoader.class);
        // a first start finds no file and reports an error
        await(() -> last(AudioCacheService.LOADED) != null || last(AudioCacheService.ERROR) != null);
        // Clearing received leaves each test with only its own broadcasts.
        received.clear();
        return s;
    }

    /** Runs the next service of the class that the app started, as Android would. */
    private <T extends Service> ServiceController<T> runNext(Class<T> serviceClass) {
        Intent intent;
        do {
            // Skips queued starts of other services. If none of the class is queued,
            // getNextStartedService returns null and the loop throws.
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(serviceClass.getName()));
        // Each call builds a new instance of the helper service, created and started with the
        // queued intent.
        return Robolectric.buildService(serviceClass, intent).create().startCommand(0, 1);
    }

    private void await(BooleanSupplier done) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (true) {
            // The main looper is idled before each check, so broadcasts posted to it reach the
            // receiver.
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                // fail throws, which ends the loop after 10 seconds.
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Scans the whole list, so the latest matching intent wins; the result is null when none
     * matches.
     */
    private Intent last(String action) {
        Intent result = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                result = intent;
            }
        }
        return result;
    }

    /**
     * Keeps only the status changes for this URL, in order, so a test can compare the whole
     * sequence.
     */
    private List<String> statuses(String url) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(AudioCacheService.STATUS_CHANGE)
                && url.equals(intent.getStringExtra(AudioCacheService.EXTRA_FILE))) {
                result.add(intent.getStringExtra(AudioCacheService.EXTRA_STATUS));
            }
        }
        return result;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private String download(String path) {
        String url = url(path);
        // The service goes to the foreground with the download notification before the downloader
        // runs.
        assertTrue(service.download(url, false));
        assertEquals(R.id.audio_download_notification,
            shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Downloading", shadowOf(service).getLastForegroundNotification()
            .extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        runNext(FileDownloader.class);
        await(() -> last(AudioCacheService.DOWNLOADED) != null);
        return url;
    }

    @Test
    public void downloadsARemoteFileIntoTheCache() throws Exception {
        String url = download("/a.mp3");

        // An extra or repeated status would change the list and fail the comparison.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals(url, last(AudioCacheService.DOWNLOADING)
            .getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        Intent progress = last(FileDownloader.PROGRESS);
        // The total is the content length the server declared, 100000.
        assertEquals(BODY.length, progress.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0));
        String path = last(AudioCacheService.DOWNLOADED)
            .getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        assertEquals(service.getLocalPath(url), path);
        assertArrayEquals(BODY, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.hasLocalCopy(url));
        assertTrue(shadowOf(service).isForegroundStopped());
        // asked again, the file is already there: nothing is downloaded and no notification stays
        assertTrue(service.download(url, false));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aDownloadFinishedAfterSwitchingFilesIsAnnouncedOnce() {
        String url = url("/a.mp3");
        // A second map that already holds the URL with progress 0 is registered as LEGACY.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setProgress(url, 0);
        AudioCacheService.registerCache(LEGACY, other);
        service.download(url, false);
        // The switch happens while the download is still queued. The test then checks that CACHE
        // gets the local copy and that DOWNLOADED is sent once.
        service.selectFile(LEGACY);
        runNext(FileDownloader.class);
        await(() -> last(AudioCacheService.DOWNLOADED) != null);
        runNext(AudioCacheUpdater.class);
        await(() -> last(AudioCacheUpdater.SAVED) != null);

        assertEquals(1, received.stream().filter(i -> i.getAction().equals(AudioCacheService.DOWNLOADED)).count());
        assertTrue(AudioCacheService.getCache(CACHE).hasLocalCopy(url));
    }

    @Test
    public void aChangeMadeWhileASaveRunsIsSavedByTheNextSave() throws Exception {
        String url = url("/a.mp3");
        service.setProgressWithStatus(url, 1, CacheItem.CacheStatus.STOPPED);
        // requestSave queues an AudioCacheSaver start.
        AudioCacheService.requestSave(app, service);
        // awaitWorker waits until the saver's thread has written the file, while its SAVED
        // broadcast still waits on the main looper.
        AppHarness.awaitWorker(runNext(AudioCacheSaver.class).get());
        Thread.sleep(5);
        // written, but its SAVED answer not yet handled
        service.setProgressWithStatus(url, 2, CacheItem.CacheStatus.STOPPED);
        await(() -> last(AudioCacheService.SAVED) != null);
        received.clear();
        // This save must write progress 2.
        AudioCacheService.requestSave(app, service);
        runNext(AudioCacheSaver.class);
        await(() -> last(AudioCacheService.SAVED) != null);
        // Destroying the service and clearing the registry imitate a new process, so startService
        // reads the progress back from the file.
        controller.destroy();
        AudioCacheService.registerCache(CACHE, null);

        service = startService();
        assertEquals(2, service.getProgress(url));
    }

    @Test
    public void cancelStopsARunningDownload() {
        String url = url("/slow.mp3");
        service.download(url, false);
        ServiceController<FileDownloader> downloader = runNext(FileDownloader.class);
        await(() -> last(FileDownloader.PROGRESS) != null);

        service.cancelDownload(url);
        // The cancel queued another FileDownloader start. It is handed to the running instance
        // with startId 2 while the download is held.
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // Releasing the server lets the held download end.
        release.countDown();
        await(() -> service.getStatus(url) == CacheItem.CacheStatus.CANCELLED);

        // The partial file is gone after the cancel.
        assertFalse(new File(service.getLocalPath(url)).exists());
        assertFalse(service.hasLocalCopy(url));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deletesADownloadedFile() {
        String url = download("/a.mp3");
        File file = new File(service.getLocalPath(url));

        assertTrue(service.deleteFile(url));
        await(() -> last(AudioCacheService.DELETED) != null);

        assertFalse(file.exists());
        assertFalse(service.hasLocalCopy(url));
        // After the delete the entry goes back to READY rather than disappearing.
        assertEquals(CacheItem.CacheStatus.READY, service.getStatus(url));
    }

    @Test
    public void savedMapIsFoundAgainByANewServiceAndPreloadMergesAnotherFile() {
        String a = url("/a.mp3");
        String b = url("/b.mp3");
        service.setProgressWithStatus(a, 1234, CacheItem.CacheStatus.STOPPED);
        AudioCacheService.requestSave(app, service);
        runNext(AudioCacheSaver.class);
        await(() -> last(AudioCacheService.SAVED) != null);
        // an older per-screen cache file, written by the saver too
        AudioCacheMap legacy = new AudioCacheMap(null);
        legacy.setProgress(b, 99);
        AudioCacheService.registerCache(LEGACY, legacy);
        received.clear();
        // Saves LEGACY directly by naming it in EXTRA_FILENAME, without going through the service.
        Robolectric.buildService(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class)
            .putExtra(AudioCacheService.EXTRA_FILENAME, LEGACY)).create().startCommand(0, 1);
        await(() -> last(AudioCacheSaver.SAVED) != null);
        controller.destroy();
        // Both registry entries are cleared, so only the files on disk remain.
        AudioCacheService.registerCache(CACHE, null);
        AudioCacheService.registerCache(LEGACY, null);

        service = startService();
        assertEquals(1234, service.getProgress(a));
        assertEquals(CacheItem.CacheStatus.STOPPED, service.getStatus(a));
        assertTrue(app.getFileStreamPath(LEGACY).exists());
        // preload runs an AudioCacheLoader on LEGACY, and the test waits until that file has been
        // removed.
        service.preload(LEGACY);
        runNext(AudioCacheLoader.class);
        await(() -> !app.getFileStreamPath(LEGACY).exists());

        // Both entries are present: the merge added b's progress and kept a's.
        assertEquals(99, service.getProgress(b));
        assertEquals(1234, service.getProgress(a));
        assertEquals(LEGACY, last(AudioCacheService.LOADED)
            .getStringExtra(AudioCacheService.EXTRA_FILENAME));
    }

    @Test
    public void notFoundAnswerIsBroadcastAsAnError() {
        String url = url("/missing.mp3");
        service.download(url, false);
        runNext(FileDownloader.class);
        await(() -> service.getStatus(url) == CacheItem.CacheStatus.ERROR);

        Intent error = last(AudioCacheService.ERROR);
        assertEquals(url, error.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // The error message carries the HTTP status code.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("404"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }
}
