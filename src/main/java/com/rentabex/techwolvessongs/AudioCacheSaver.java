/*
 * A foreground IntentService. Its first onCreate shows the notification it shares with
 * AudioCacheUpdater. Each request then looks up the map registered under the given file name and
 * writes it to the private file of that name. The outcome goes back as a local broadcast carrying
 * only the file name. When the queue is empty, the IntentService stops, which ends the foreground
 * state.
 */
package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under EXTRA_FILENAME to that file in the app's
 * private files. Answers SAVED or ERROR with EXTRA_FILENAME. It is started as a foreground
 * service, so it shows its notification at once.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.rentabex.techwolvessongs.AudioCacheSaver.broadcast.";
    static final String SAVED = BROADCAST + "SAVED";
    static final String ERROR = BROADCAST + "ERROR";
    /**
     * The channel AudioCacheService creates before it starts a saver or updater.
     */
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification the saver and the updater run under.
     */
    static Notification notification(Context context) {
        // The saver and the updater both use this notification under the same id,
        // R.id.audio_cache_notification, so while both run they share one entry instead of
        // stacking two.
        return new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle(context.getString(R.string.saving_audio_cache))
            .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs once per service instance before any request, so the notification is up
        // before the first write starts.
        startForeground(R.id.audio_cache_notification, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(fileName);
        String action = ERROR;
        // When no map is registered under the name, the answer is ERROR and the file on disk is
        // left untouched.
        if (cache != null) {
            try {
                cache.write(this, fileName);
                action = SAVED;
            } catch (IOException e) {
                // answered with ERROR
            }
        }
        // Unlike AudioCacheLoader, this answer carries only the file name, not the other extras of
        // the request.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(AudioCacheService.EXTRA_FILENAME, fileName));
    }
}
