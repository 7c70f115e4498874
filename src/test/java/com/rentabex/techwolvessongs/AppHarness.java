package com.rentabex.techwolvessongs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * What the phone does for the app in tests: a local server answers for the example.com
 * addresses of the playlists (through the JVM's proxy setting), every MediaPlayer data source
 * plays for a minute, and services the app starts are run.
 */
final class AppHarness {
    /** Answers that replace the default ones below, by path; a null answer is a 404. */
    static final Map<String, byte[]> files = new HashMap<>();
    static final Map<String, Service> services = new HashMap<>();
    static HttpServer server;

    static void start() throws IOException {
        files.clear();
        services.clear();
        for (int screen = 36017; screen <= 36020; screen++) {
            AudioCacheService.registerCache("Podcast" + screen + "_cache.dat", null);
            try {
                Class.forName(AppHarness.class.getPackage().getName() + ".Podcast" + screen + "_PlaylistManager")
                        .getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, (Object) null);
            } catch (ReflectiveOperationException e) {
                // that screen is not in the build
            }
        }
        AudioCacheService.registerCache("audio_cache.dat", null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(exchange.getRequestURI().getPath());
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        bind(AudioService.class, "audio.action.START", "audio.action.PLAY");
        bind(AudioCacheService.class, "AudioCache.action.START");
    }

    /** Ends the services, whose receivers would otherwise stay registered with the process-wide broadcast manager. */
    /**
     * A file put in files, else for /podcastNNNNN/feed.xml a feed of two episodes in that folder,
     * for any other .mp3 a small body, and for /7.html a stream server's status line.
     */
    private static byte[] answer(String path) {
        if (files.containsKey(path)) return files.get(path);
        String folder = path.substring(0, path.lastIndexOf('/') + 1);
        if (path.endsWith("/feed.xml")) {
            return ("<rss><channel><title>Feed</title>"
                    + "<item><title>Feed episode one</title><description>First</description><pubDate>Tue, 10 Jun 2025 04:00:00 GMT</pubDate><itunes:duration>1:30</itunes:duration>"
                    + "<enclosure url=\"http://example.com" + folder + "feed1.mp3\" type=\"audio/mpeg\"/></item>"
                    + "<item><title>Feed episode two</title><enclosure url=\"http://example.com" + folder + "feed2.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>").getBytes(StandardCharsets.UTF_8);
        }
        if (path.endsWith(".mp3")) return new byte[4096];
        if (path.equals("/7.html")) return "<html><body>3,1,10,100,5,128,Wolf howl</body></html>".getBytes(StandardCharsets.UTF_8);
        return null;
    }

    static void stop() {
        services.values().forEach(Service::onDestroy);
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
    }

    /** Binding the service with these actions connects to the one instance the tests drive. */
    private static void bind(Class<? extends Service> type, String... actions) {
        Application app = RuntimeEnvironment.getApplication();
        for (String action : actions) {
            Intent intent = new Intent("com.rentabex.techwolvessongs." + action, null, app, type);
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
        idle();
        while (true) {
            Set<Looper> workers = new HashSet<>();
            Intent intent = app.getNextStartedService();
            if (intent == null) return;
            for (; intent != null; intent = app.getNextStartedService()) {
                Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
                service.onStartCommand(intent, 0, 1);
                if (service instanceof IntentService) {
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    workers.add((Looper) looper.get(service));
                }
            }
            for (Looper worker : workers) {
                CountDownLatch done = new CountDownLatch(1);
                new Handler(worker).post(done::countDown);
                done.await(30, TimeUnit.SECONDS);
            }
            idle();
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
