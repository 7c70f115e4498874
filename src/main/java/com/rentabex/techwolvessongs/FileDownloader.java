/*
 * Runs each download request on the IntentService worker thread, which handles intents one at a
 * time, while cancels are recorded at once in a shared concurrent set. onHandleIntent checks that
 * set before it starts, and copy checks it after every block read, so a cancel reaches both a
 * queued request and a running one. Each outcome is a local broadcast that copies the request's
 * extras, so receivers can tell which request it concerns. A failed or cancelled transfer deletes
 * the partial file.
 */
package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a remote file (EXTRA_FROM_URI) to a local path (EXTRA_TO_PATH), one request after the
 * other. Each step is a local broadcast carrying every extra of the request: DOWNLOADING, PROGRESS
 * (with the byte counts), then DOWNLOADED, CANCELLED or ERROR (with EXTRA_ERROR_MESSAGE). An
 * ACTION_CANCEL request stops the running or queued download of its URI.
 */
public class FileDownloader extends IntentService {
    private static final String BROADCAST = "com.rentabex.techwolvessongs.FileDownloader.broadcast.";
    public static final String DOWNLOADED = BROADCAST + "DOWNLOADED";
    public static final String DOWNLOADING = BROADCAST + "DOWNLOADING";
    public static final String PROGRESS = BROADCAST + "PROGRESS";
    public static final String CANCELLED = BROADCAST + "CANCELLED";
    public static final String ERROR = BROADCAST + "ERROR";
    public static final String ACTION_CANCEL = "com.rentabex.techwolvessongs.FileDownloader.action.CANCEL";
    /**
     * Least time between two PROGRESS broadcasts, in ms.
     */
    private static final long PROGRESS_INTERVAL = 500;
    /**
     * URIs whose cancel has arrived. The download of such a URI stops at its next block.
     */
    private final Set<String> cancelled =
        Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on arrival, rather than in the queue behind the download it stops.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread while downloads run on the worker thread, which
        // is why cancelled is a concurrent set.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled.add(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }
        // The cancel intent still joins the queue, and handling it later removes the mark if no
        // download has consumed it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String from = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(intent.getAction())) {
            // The download it was meant for has ended, or has already seen it.
            cancelled.remove(from);
            return;
        }
        // remove both tests for the mark and consumes it, so one cancel stops at most one download
        // of that URI.
        if (cancelled.remove(from)) {
            broadcast(CANCELLED, intent);
            return;
        }
        broadcast(DOWNLOADING, intent);
        // EXTRA_TO_PATH must be set. The File exists before the connection, so every failure path
        // below can delete it.
        File file = new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(from).openConnection();
            String accept = intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx, for example 404, ends the request with an ERROR that carries
            // the code and the server's message.
            if (code < 200 || code >= 300) {
                broadcastError(intent, getString(R.string.download_error_http,
                    code, connection.getResponseMessage()));
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            // Only the media type before any parameters is compared, lower-cased: "Audio/MPEG;
            // charset=x" becomes "audio/mpeg". A response with no type is let through.
            if (type != null && unacceptable != null && unacceptable.contains(
                type.split(";")[0].trim().toLowerCase(Locale.US))) {

                broadcastError(intent, getString(R.string.download_error_mime_type, type));
                return;
            }
            boolean complete;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            // Both streams are closed even if the copy throws. The IOException then reaches the
            // catch below, which deletes the file.
            try {
                complete = copy(in, out, from, connection.getContentLength(), intent);
            } finally {
                in.close();
                out.close();
            }
            if (complete) {
                broadcast(DOWNLOADED, intent);
            } else {
                file.delete();
                broadcast(CANCELLED, intent);
            }
        } catch (IOException e) {
            // Catches connection, read and write failures alike, and the broadcast message is the
            // exception's text.
            file.delete();
            broadcastError(intent, e.toString());
        } finally {
            if (connection != null) {
                // Runs on every path, including the early returns for a bad status or type.
                connection.disconnect();
            }
        }
    }

    /**
     * Copies the body and sends PROGRESS on the way; false when a cancel for the URI came first.
     * total is -1 when the server did not say.
     */
    private boolean copy(InputStream in, OutputStream out, String from, long total,
        Intent request) throws IOException {

        // Each read is checked against the cancel mark before it is written, so a cancelled
        // download writes nothing further.
        byte[] buffer = new byte[8192];
        long progress = 0;
        // Starting at 0 makes the first block always send PROGRESS. After that, at most one is
        // sent per interval: blocks at 0, 200 and 600 ms send at 0 and at 600.
        long nextProgressTime = 0;
        int count;
        while ((count = in.read(buffer)) != -1) {
            // The mark is consumed here, so a later request for the same URI downloads normally.
            if (cancelled.remove(from)) {
                return false;
            }
            out.write(buffer, 0, count);
            progress += count;
            long now = SystemClock.elapsedRealtime();
            if (now >= nextProgressTime) {
                nextProgressTime = now + PROGRESS_INTERVAL;
                // Carries the request extras plus the running byte count and the total, so a
                // receiver can compute progress * 100 / total whenever total is not -1.
                Intent intent = new Intent(PROGRESS).addCategory(Intent.CATEGORY_DEFAULT)
                    .putExtras(request)
                    .putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, progress)
                    .putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
        return true;
    }

    private void broadcastError(Intent request, String message) {
        // ERROR carries the request's extras plus a readable message.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(ERROR).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request)
                .putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message));
    }

    private void broadcast(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request));
    }
}
