/*
 * A foreground IntentService that applies one finished download to a cache file on its worker
 * thread. It finds the map in this order: registered map, saved file, then new empty map. It sets
 * path, kept flag and DOWNLOADED status for the key, then writes the whole map back. A map read
 * from the file or created here is only written; it is never registered.
 */
package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: the track EXTRA_KEY
 * gets the path EXTRA_PATH, is kept and DOWNLOADED, in the map of EXTRA_AUDIO_CACHE_FILENAME
 * (the registered one, else the saved file, else a new one), and the map is written back. Answers
 * SAVED or ERROR, carrying every extra of the request. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.rentabex.techwolvessongs.AudioCacheUpdater.broadcast.";
    static final String SAVED = BROADCAST + "SAVED";
    static final String ERROR = BROADCAST + "ERROR";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // This reuses the saver's notification and id, so both services update the same
        // notification.
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(AudioCacheService.EXTRA_KEY);
        String action = ERROR;
        try {
            AudioCacheMap cache = AudioCacheService.getCache(fileName);
            if (cache == null) {
                cache = getFileStreamPath(fileName).exists()
                    ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            }
            // Each setter creates the record when the key is new. setStatus informs a status
            // listener only when the map has one; maps read or created here have none.
            cache.setPath(key, intent.getStringExtra(AudioCacheService.EXTRA_PATH));
            cache.setRetained(key, true);
            cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            cache.write(this, fileName);
            action = SAVED;
        } catch (IOException e) {
            // answered with ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
