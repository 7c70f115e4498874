/*
 * Handles each load request on the IntentService worker thread, one at a time. It checks that the
 * named file exists in private storage, reads it with AudioCacheMap.read and publishes the map
 * through AudioCacheService.registerCache. It then answers with a local broadcast whose action
 * gives the outcome and whose extras copy the request, so a receiver can match the answer to its
 * request.
 */
package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache file EXTRA_FILENAME from the app's private files and registers its map with
 * AudioCacheService under that name. Answers LOADED, FILE_NOT_FOUND or ERROR, carrying every
 * extra of the request.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.rentabex.techwolvessongs.AudioCacheLoader.broadcast.";
    static final String LOADED = BROADCAST + "LOADED";
    static final String FILE_NOT_FOUND = BROADCAST + "FILE_NOT_FOUND";
    static final String ERROR = BROADCAST + "ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The default outcome: when the file is missing, nothing is read and nothing is
        // registered.
        String action = FILE_NOT_FOUND;
        if (getFileStreamPath(fileName).exists()) {
            try {
                // The map is registered only after the whole file has been read, so a read that
                // throws leaves the registry unchanged.
                AudioCacheService.registerCache(fileName, AudioCacheMap.read(this, fileName));
                action = LOADED;
            } catch (IOException e) {
                action = ERROR;
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(
            new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
    }
}
