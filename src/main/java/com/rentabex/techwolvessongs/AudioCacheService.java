/*
 * Runs as an Android service that keeps the in-memory AudioCacheMap for one selected cache file
 * name and hands each load, save, download and record update to a separate worker service. Results
 * from those workers come back as local broadcasts, which the four inner receivers turn into map
 * changes and into the public SAVED, LOADED, DOWNLOADED, DELETED, ERROR and STATUS_CHANGE
 * broadcasts. The shared state is the current map with currentFileName, the savingFile and
 * loadingFile guards, and the pending set with activeDownloads, which keeps the service in the
 * foreground while downloads run. lastChangeTime against lastSaveTime decides whether a save is
 * due, and the static cacheMaps registry lets other components find a map by file name. onCreate
 * must run before any broadcast or download call, because it sets localBroadcastManager and
 * registers the receivers.
 */
package com.rentabex.techwolvessongs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheManager mostly by delegating to the current map. When the map is null,
 * which happens after onDestroy, each accessor returns a fixed default: -1 progress, NONE status,
 * CacheItem.empty(), false, or an empty path.
 */
public class AudioCacheService extends Service implements AudioCacheManager {

    /**
     * Public result actions are one shared prefix plus a suffix. Clients listen for these names,
     * which are distinct from the internal SAVER_, DOWNLOADER_, LOADER_ and UPDATER_ actions that
     * only this service receives.
     */
    private static final String BROADCAST = "com.rentabex.techwolvessongs.AudioCache.broadcast.";
    public static final String SAVED = BROADCAST + "SAVED";
    public static final String CANCELLED = BROADCAST + "CANCELLED";
    public static final String ERROR = BROADCAST + "ERROR";
    public static final String ALREADY_IN_CACHE = BROADCAST + "ALREADY_IN_CACHE";
    public static final String DOWNLOADED = BROADCAST + "DOWNLOADED";
    public static final String DOWNLOADING = BROADCAST + "DOWNLOADING";
    public static final String LOADED = BROADCAST + "LOADED";
    public static final String DELETED = BROADCAST + "DELETED";
    public static final String STATUS_CHANGE = BROADCAST + "STATUS_CHANGE";
    /**
     * Extra keys are shared in both directions: clients and worker services read them from
     * broadcasts, and the same keys are written into the intents sent to the workers.
     */
    public static final String EXTRA_FROM_URI = "com.rentabex.techwolvessongs.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.rentabex.techwolvessongs.extra.TO_PATH";
    public static final String EXTRA_FILE = "com.rentabex.techwolvessongs.extra.FILE";
    public static final String EXTRA_FILENAME = "com.rentabex.techwolvessongs.extra.FILENAME";
    public static final String EXTRA_ERROR_MESSAGE = "com.rentabex.techwolvessongs.extra.ERROR_MESSAGE";
    public static final String EXTRA_STATUS = "com.rentabex.techwolvessongs.extra.STATUS";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.rentabex.techwolvessongs.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_MERGE_AND_DELETE = "com.rentabex.techwolvessongs.extra.MERGE_AND_DELETE";
    public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.rentabex.techwolvessongs.extra.AUDIO_CACHE_FILENAME";
    public static final String EXTRA_KEY = "com.rentabex.techwolvessongs.extra.KEY";
    public static final String EXTRA_PATH = "com.rentabex.techwolvessongs.extra.PATH";
    public static final String EXTRA_ACCEPT_HEADER = "com.rentabex.techwolvessongs.extra.ACCEPT_HEADER";
    public static final String EXTRA_AUTOPLAY = "com.rentabex.techwolvessongs.extra.AUTOPLAY";
    public static final String EXTRA_TIMESTAMP = "com.rentabex.techwolvessongs.extra.TIMESTAMP";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.rentabex.techwolvessongs.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_OVERWRITE = "com.rentabex.techwolvessongs.extra.OVERWRITE";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.rentabex.techwolvessongs.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_PROGRESS_BYTES = "com.rentabex.techwolvessongs.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.rentabex.techwolvessongs.extra.TOTAL_BYTES";
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * A preference key is this prefix followed by the file name, so a file named "a.cache" is
     * stored under "notfound_a.cache". A true value there makes preload skip that file.
     */
    private static final String NOTFOUND_ITEM_PREFIX = "notfound_";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * ACTION_START, ACTION_DOWNLOAD and ACTION_DELETE are public start actions. The private save
     * and load actions are sent only from inside this class, for example by requestSave.
     */
    private static final String ACTION = "com.rentabex.techwolvessongs.AudioCache.action.";
    public static final String ACTION_START = ACTION + "START";
    public static final String ACTION_DOWNLOAD = ACTION + "DOWNLOAD";
    public static final String ACTION_DELETE = ACTION + "DELETE";
    private static final String ACTION_SAVE_CACHE = ACTION + "SAVE_CACHE";
    private static final String ACTION_LOAD_CACHE = ACTION + "LOAD_CACHE";
    private static final String ACTION_SET_ITEM = ACTION + "SET_ITEM";
    /**
     * Internal result actions sent by the worker services. onCreate registers one receiver for
     * each group and onDestroy unregisters it.
     */
    private static final String SAVER_BROADCAST = "com.rentabex.techwolvessongs.AudioCacheSaver.broadcast.";
    private static final String SAVER_SAVED = SAVER_BROADCAST + "SAVED";
    private static final String SAVER_CANCELLED = SAVER_BROADCAST + "CANCELLED";
    private static final String SAVER_ERROR = SAVER_BROADCAST + "ERROR";
    private static final String DOWNLOADER_BROADCAST = "com.rentabex.techwolvessongs.FileDownloader.broadcast.";
    private static final String DOWNLOADER_DOWNLOADED = DOWNLOADER_BROADCAST + "DOWNLOADED";
    private static final String DOWNLOADER_DOWNLOADING = DOWNLOADER_BROADCAST + "DOWNLOADING";
    private static final String DOWNLOADER_PROGRESS = DOWNLOADER_BROADCAST + "PROGRESS";
    private static final String DOWNLOADER_CANCELLED = DOWNLOADER_BROADCAST + "CANCELLED";
    private static final String DOWNLOADER_ERROR = DOWNLOADER_BROADCAST + "ERROR";
    private static final String DOWNLOADER_ACTION_CANCEL = "com.rentabex.techwolvessongs.FileDownloader.action.CANCEL";
    private static final String LOADER_BROADCAST = "com.rentabex.techwolvessongs.AudioCacheLoader.broadcast.";
    private static final String LOADER_LOADED = LOADER_BROADCAST + "LOADED";
    private static final String LOADER_FILE_NOT_FOUND = LOADER_BROADCAST + "FILE_NOT_FOUND";
    private static final String LOADER_CANCELLED = LOADER_BROADCAST + "CANCELLED";
    private static final String LOADER_ERROR = LOADER_BROADCAST + "ERROR";
    private static final String UPDATER_BROADCAST = "com.rentabex.techwolvessongs.AudioCacheUpdater.broadcast.";
    private static final String UPDATER_SAVED = UPDATER_BROADCAST + "SAVED";
    private static final String UPDATER_CANCELLED = UPDATER_BROADCAST + "CANCELLED";
    private static final String UPDATER_ERROR = UPDATER_BROADCAST + "ERROR";
    private static final String UPDATER_ACTION_SET_DOWNLOADED = "com.rentabex.techwolvessongs.AudioCacheUpdater.action.SET_DOWNLOADED";
    /**
     * When set, it is called after the STATUS_CHANGE broadcast for each status change of the
     * current map.
     */
    private AudioCacheManager.CacheStatusListener managerListener;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Holds URIs whose download was started here or reported as downloading. The set is reset to
     * null once it becomes empty, so null means nothing is pending, and isPending treats null as
     * false.
     */
    private Set<String> pendingDownloads;
    /**
     * Counts FileDownloader starts from downloadFile. Finish, cancel and error handlers decrement
     * it and clamp it at zero. On reaching zero they save if needed and leave the foreground.
     */
    private int activeDownloads;
    /**
     * Time at which the last confirmed save started. It is compared with lastChangeTime, not with
     * the time the save finished.
     */
    private long lastSaveTime;
    /**
     * Stamped on every status change and on every load or merge that alters the current map.
     */
    private long lastChangeTime;
    /**
     * Taken just before a saver is started. It is copied into lastSaveTime only when that save
     * reports SAVED.
     */
    private long saveStartTime;
    /**
     * Name of the file being saved, or "" when no save is running. startSaver refuses a second
     * save for the same name while this is set.
     */
    private String savingFile;
    /**
     * Name of the file being loaded, or "" when idle. loadFile drops repeated requests for the
     * same name until a loader result clears it.
     */
    private String loadingFile;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * An empty value means no file has been selected yet. In that state selectFile keeps the
     * entries already in memory by merging them into the selected map instead of saving them
     * elsewhere.
     */
    private String currentFileName = "";
    /**
     * Name of a load to run once the current save reports back. The saver receiver loads it and
     * then clears it.
     */
    private String nextFileName = "";
    /**
     * Static registry keyed by cache file name. It outlives any single service instance, is
     * created lazily as a ConcurrentHashMap, and is read back through getCache.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Receives the outcome of deletions done by a map. A success becomes a DELETED broadcast
     * carrying the URI and path, and a failure becomes an ERROR broadcast with a localized message
     * that names the path.
     */
    private AudioCacheMap.CacheDeleteListener cacheDeleteListener =
        new AudioCacheMap.CacheDeleteListener() {
            @Override
            public final void onDeleteResult(String uri, String path, boolean deleted) {
                if (deleted) {
                    broadcastDeleted(uri, path);
                } else {
                    broadcastErrorMessage(uri,
                        getString(R.string.unable_to_delete_file, path));
                }
            }
        };
    /**
     * Starting map. onCreate replaces it when it is null or EMPTY, and onDestroy sets it to null,
     * which is why every delegating method checks it.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheDeleteListener);
    /**
     * Every status change stamps lastChangeTime, so hasUnsavedChanges becomes true until a save
     * that started after this moment is confirmed. It then broadcasts the status enum name
     * together with the URI.
     */
    private AudioCacheManager.CacheStatusListener cacheStatusListener =
        new AudioCacheManager.CacheStatusListener() {
            @Override
            public final void onStatusChanged(
                String uri, CacheItem.CacheStatus status) {

                lastChangeTime = System.currentTimeMillis();
                Intent intent = new Intent();
                intent.setAction(STATUS_CHANGE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_STATUS, status.name());
                intent.putExtra(EXTRA_FILE, uri);
                localBroadcastManager.sendBroadcast(intent);
                if (managerListener != null) {
                    managerListener.onStatusChanged(uri, status);
                }
            }
        };

    /**
     * With a live instance, the save runs directly and only if something changed. Otherwise a save
     * intent is sent with ONLY_IF_CHANGED and no file name, so onStartCommand falls back to
     * currentFileName. A null context does nothing.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (context == null) {
            return;
        }
        if (service != null) {
            service.saveCacheIfChanged();
            return;
        }
        // The application context is used so the started service is not tied to the caller's
        // lifetime.
        Intent intent = new Intent(
            ACTION_SAVE_CACHE, null, context.getApplicationContext(),
            AudioCacheService.class);
        intent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
        context.startService(intent);
    }

    /**
     * Passing a null map removes the entry for that name. A null or empty name is ignored, so
     * nothing is ever registered under "".
     */
    public static void registerCache(String fileName, AudioCacheMap cache) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (cache != null) {
                cacheMaps.put(fileName, cache);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Records a file that should not be preloaded again. apply() writes the preference
     * asynchronously, and preload reads the same key afterwards.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(
            PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean(NOTFOUND_ITEM_PREFIX + fileName, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for a null or empty name, or when nothing has been registered yet.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0 &&
            cacheMaps != null) {

            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * Always saves the current map, even when fileName differs from currentFileName. selectFile
     * relies on this to write the old map under its old name before switching.
     */
    private void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * Saves only when a status change or merge is newer than the start time of the last confirmed
     * save.
     */
    private void saveCacheIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, cache);
        }
    }

    /**
     * loadingFile is set before the loader starts, so repeated calls for the same name are dropped
     * until a LOADER_ result clears the guard. A matching deferred nextFileName is cleared because
     * this call already covers it.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0 ||
            fileName.equals(loadingFile)) {

            return;
        }
        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        loadingFile = fileName;
        startService(intent);
        if (fileName.equals(nextFileName)) {
            nextFileName = "";
        }
    }

    /**
     * Built once and reused, so download progress updates change the same ongoing notification
     * rather than posting new ones. setOnlyAlertOnce keeps repeated updates quiet.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            String content = getString(R.string.status_downloading);
            notificationBuilder = new NotificationCompat.Builder(
                getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(content)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The map is registered under the name first so the saver can look it up through getCache. A
     * request for the name already being saved, an empty name, or a null map is ignored.
     * ContextCompat starts the saver as a foreground service on Android O and later.
     */
    private void startSaver(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0 && cache != null &&
            !fileName.equals(savingFile)) {

            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(fileName, cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            savingFile = fileName;
            saveStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The broadcast helpers all send in-process broadcasts through LocalBroadcastManager with
     * CATEGORY_DEFAULT, matching the category that the receivers' filters require.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction(LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction(CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used when no URI or message is known, so EXTRA_FILE is sent as an empty string.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same value goes under both EXTRA_FILE and EXTRA_FROM_URI, so listeners can read either
     * key.
     */
    final void broadcastErrorMessage(String fileName, String message) {
        Intent intent = new Intent();
        intent.setAction(ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(EXTRA_FILE, fileName);
        intent.putExtra(EXTRA_FROM_URI, fileName);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Loads another cache file with MERGE_AND_DELETE set. When that load succeeds, the loader
     * receiver merges the entries into the current map and deletes that file. The request is
     * skipped when the file was marked not found or is the current file. loadingFile is not
     * touched, so a preload does not block loadFile.
     */
    public final void preload(String fileName) {
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                SharedPreferences preferences = getSharedPreferences(
                    PREFS_NAME, Context.MODE_PRIVATE);
                if (preferences != null) {
                    notFound = preferences.getBoolean(
                        NOTFOUND_ITEM_PREFIX + fileName, false);
                }
            }
            // Example: preload("b") while "a" is current and "b" has no notfound flag starts the
            // loader for "b". A second preload("a") does nothing.
            if (!notFound && !fileName.equals(currentFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra(EXTRA_FILENAME, fileName);
                intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(intent);
            }
        }
    }

    /**
     * Reselecting the current name is a no-op. When no file is selected yet, the in-memory map is
     * merged into the selected one. Otherwise the current map is registered and saved under its
     * old name first, and the switch then happens without merging.
     */
    public final void selectFile(String fileName) {
        if (fileName.length() <= 0) {
            return;
        }
        if (cache != null) {
            if (fileName.equals(currentFileName)) {
                return;
            }
            if (currentFileName == null || currentFileName.length() <= 0) {
                selectCache(fileName, true);
                return;
            }
            registerCache(currentFileName, cache);
            saveCache(currentFileName);
        }
        selectCache(fileName, false);
    }

    /**
     * When no map is registered under the name, the current map is reused only when merging,
     * otherwise a fresh one is made. That map is registered and then loaded from the file. When a
     * map is already registered, the listeners are attached and the current entries are merged
     * into it. In every case currentFileName becomes the new name.
     */
    private void selectCache(String fileName, boolean mergeCurrent) {
        AudioCacheMap selectedCache = getCache(fileName);
        if (selectedCache == null) {
            cache = mergeCurrent && cache != null ? cache : new AudioCacheMap(cacheDeleteListener);
            cache.statusListener = cacheStatusListener;
            registerCache(fileName, cache);
            loadFile(fileName);
        } else {
            selectedCache.deleteListener = cacheDeleteListener;
            selectedCache.statusListener = cacheStatusListener;
            if (mergeCurrent && cache != null &&
                selectedCache != cache) {

                selectedCache.mergeFrom(cache);
            }
            cache = selectedCache;
        }
        currentFileName = fileName;
    }

    /**
     * The set is created lazily because the handlers reset it to null once it is empty.
     */
    private void addPendingDownload(String from) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(from);
    }

    final boolean isPending(String from) {
        boolean result = false;
        if (pendingDownloads != null &&
            from != null && pendingDownloads.contains(from)) {

            result = true;
        }
        return result;
    }

    @Override
    public final int getProgress(String from) {
        int result = -1;
        if (cache != null) {
            result = cache.getProgress(from);
        }
        return result;
    }

    /**
     * Plain download: no forced redownload and no intent to fire afterwards.
     */
    public final boolean download(String from, boolean autoplay) {
        return downloadFile(from, false, autoplay, null);
    }

    /**
     * Returns true in three cases: the URI is already pending, a local copy already exists, or a
     * download was started. Returns false when there is no cache, the URI is null or empty, or
     * storage is unavailable. Every call that starts FileDownloader counts one active download
     * and puts the service in the foreground.
     */
    public final boolean downloadFile(
        String from, boolean redownload, boolean autoplay,
        PendingIntent afterDownloadIntent) {

        // A pending URI returns true without starting a second download, so activeDownloads is not
        // counted twice for one URI.
        if (isPending(from)) {
            return true;
        }
        boolean result = false;
        if (cache != null && from != null && from.length() > 0) {
            // A recorded local copy whose file is gone does not return here. Control falls through
            // and downloads the file again.
            if (!redownload && cache.hasLocalCopy(from)) {
                String toPath = cache.getLocalPath(from);
                File file = new File(toPath);
                if (file.exists()) {
                    cache.setStatus(from, CacheItem.CacheStatus.READY);
                    Intent intent = new Intent();
                    intent.setAction(ALREADY_IN_CACHE);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FROM_URI, from);
                    intent.putExtra(EXTRA_TO_PATH, toPath);
                    localBroadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            // When storage is unavailable the method returns false and leaves the item's status
            // unchanged.
            if (StorageUtils.isAvailable()) {
                cache.setStatus(from, CacheItem.CacheStatus.QUEUED);
                // The cache directory is created before the path is made, because the downloader
                // writes directly to the local path.
                String directoryPath = cache.getDirectory();
                File directory = new File(directoryPath);
                directory.mkdirs();
                String toPath = cache.createLocalPath(from);
                // The path is stored in the map before FileDownloader starts, so getLocalPath
                // below and later lookups return the new path.
                cache.setPath(from, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TO_PATH,
                    cache.getLocalPath(from));
                intent.putExtra(EXTRA_ACCEPT_HEADER,
                    "audio/*");
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Records which cache file started the download. FileDownloaderReceiver compares
                // it with currentFileName when results arrive, so results that come back after a
                // file switch are routed to AudioCacheUpdater.
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                    currentFileName);
                intent.putExtra(EXTRA_TIMESTAMP,
                    System.currentTimeMillis());
                if (afterDownloadIntent != null) {
                    intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                        afterDownloadIntent);
                }
                // Overwrite is always off here. The redownload flag only decides whether an
                // existing local copy skips the download. HTML responses are listed as
                // unacceptable for an audio download.
                intent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMIMETypes = new ArrayList<>();
                unacceptableMIMETypes.add("text/html");
                intent.putStringArrayListExtra(
                    EXTRA_UNACCEPTABLE_MIME_TYPES,
                    unacceptableMIMETypes
                );
                Notification notification = getNotificationBuilder()
                    .setContentText("").build();
                // Incremented before startForeground and decremented once by whichever finish,
                // cancel or error handler matches this URI. Every start uses the same notification
                // id as the progress updates.
                ++activeDownloads;
                startForeground(R.id.audio_download_notification, notification);
                startService(intent);
                addPendingDownload(from);
                result = true;
            }
        }
        return result;
    }

    final void broadcastDownloading(String from, String to) {
        Intent intent = new Intent();
        intent.setAction(DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, from);
        intent.putExtra(EXTRA_TO_PATH, to);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns true whenever the map records a local copy, even if the file is already gone. The
     * deletion itself runs asynchronously and reports through a DELETED or ERROR broadcast.
     * Returns false when there is no map, the URI is empty, storage is unavailable, or no local
     * copy is recorded.
     */
    public final boolean deleteFile(final String from) {
        if (cache != null && from != null && from.length() > 0 &&
            StorageUtils.isAvailable()) {

            if (cache.hasLocalCopy(from)) {
                final String to = cache.getLocalPath(from);
                if (to != null && to.length() > 0) {
                    File file = new File(to);
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(
                            new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                if (result) {
                                    cache.setRetained(from, false);
                                    cache.setStatus(from,
                                        CacheItem.CacheStatus.READY);
                                    broadcastDeleted(from, to);
                                } else {
                                    broadcastErrorMessage(from,
                                        getString(R.string.unable_to_delete_file,
                                            to));
                                }
                            }
                        });
                        task.execute(new String[] { to });
                        return true;
                    } else {
                        // The file is already gone, so only the record is reset and no DELETED
                        // broadcast is sent.
                        cache.setRetained(from, false);
                        cache.setStatus(from, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    /**
     * Acts only on QUEUED or DOWNLOADING items and sends the cancel action to FileDownloader. The
     * counter and pending set change later, when the DOWNLOADER_CANCELLED broadcast arrives.
     */
    public final void cancelDownload(String from) {
        if (cache != null && from != null && from.length() > 0) {
            CacheItem.CacheStatus status = cache.getStatus(from);
            if (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING) {

                Intent intent = new Intent(
                    DOWNLOADER_ACTION_CANCEL, null, getApplicationContext(),
                    FileDownloader.class);
                intent.putExtra(EXTRA_FROM_URI, from);
                intent.putExtra(EXTRA_TIMESTAMP,
                    System.currentTimeMillis());
                intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                    currentFileName);
                startService(intent);
            }
        }
    }

    public final CacheItem getItem(String from) {
        CacheItem result;
        if (cache != null) {
            result = cache.getItem(from);
        } else {
            result = CacheItem.empty();
        }
        return result;
    }

    @Override
    public final CacheItem.CacheStatus getStatus(String from) {
        CacheItem.CacheStatus result = CacheItem.CacheStatus.NONE;
        if (cache != null) {
            result = cache.getStatus(from);
        }
        return result;
    }

    public final void setRetained(String from, boolean retained) {
        if (cache != null) {
            cache.setRetained(from, retained);
        }
    }

    public final void setStatus(String from, CacheItem.CacheStatus status) {
        if (cache != null) {
            cache.setStatus(from, status);
        }
    }

    public final void setProgressWithStatus(
        String from, int progress, CacheItem.CacheStatus status) {

        if (cache != null) {
            cache.setProgressWithStatus(from, progress, status);
        }
    }

    public final void setProgress(String from, int progress) {
        if (cache != null) {
            cache.setProgress(from, progress);
        }
    }

    public final boolean hasLocalCopy(String from) {
        boolean result = false;
        if (cache != null) {
            result = cache.hasLocalCopy(from);
        }
        return result;
    }

    /**
     * Reports whether the map has an entry for the URI, which differs from hasLocalCopy, the check
     * for a downloaded file.
     */
    public final boolean isCached(String from) {
        boolean result = false;
        if (cache != null) {
            result = cache.isRegistered(from);
        }
        return result;
    }

    public final String getLocalPath(String from) {
        String result = "";
        if (cache != null) {
            result = cache.getLocalPath(from);
        }
        return result;
    }

    /**
     * Example: a change at 5000 ms and a save started at 4000 ms means unsaved. A confirmed save
     * that started later than the change clears it.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The binder wraps this instance, so bound clients call its methods directly on the same
        // object.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) { return true; }

    /**
     * localBroadcastManager is set first because the status listener and the receiver registration
     * both use it. On Android O and later the notification channel must exist before
     * startForeground posts to it, so it is created here with low importance and no lights,
     * vibration, badge or lockscreen content.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(
            Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                getString(R.string.audio_manager_notification_channel),
                NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replacing EMPTY means the listener assignment below is never made on
        // AudioCacheMap.EMPTY.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheDeleteListener);
        }
        cache.statusListener = cacheStatusListener;
        // Each receiver is created and registered only while its field is null, so a second
        // onCreate on the same instance does not register duplicates. Registering resets the
        // matching guard to "", so a stale name cannot block the first save or load.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(DOWNLOADER_DOWNLOADED);
            intentFilter.addAction(DOWNLOADER_DOWNLOADING);
            intentFilter.addAction(DOWNLOADER_PROGRESS);
            intentFilter.addAction(DOWNLOADER_CANCELLED);
            intentFilter.addAction(DOWNLOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    downloaderReceiver, intentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(SAVER_SAVED);
            intentFilter.addAction(SAVER_CANCELLED);
            intentFilter.addAction(SAVER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(
                    saverReceiver, intentFilter);
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                LOADER_LOADED);
            intentFilter.addAction(LOADER_FILE_NOT_FOUND);
            intentFilter.addAction(LOADER_CANCELLED);
            intentFilter.addAction(LOADER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                    loaderReceiver, intentFilter);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                UPDATER_SAVED);
            intentFilter.addAction(UPDATER_CANCELLED);
            intentFilter.addAction(UPDATER_ERROR);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(
                    updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(
                updaterReceiver);
            updaterReceiver = null;
        }
        // Runs after the saver receiver is unregistered, so this instance does not receive the
        // result of this final save.
        saveCacheIfChanged();
        if (cache != null) {
            // The maps may stay in the static registry after the service is gone. Their listeners
            // are detached so they no longer call back into this instance.
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // Detaches the listeners of any registered map that still points at this instance's status
        // listener, not only the current map.
        if (cacheMaps != null) {
            for (AudioCacheMap map : cacheMaps.values()) {
                if (map.statusListener == cacheStatusListener) {
                    map.statusListener = null;
                    map.deleteListener = null;
                }
            }
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and only one branch runs for each action. START_NOT_STICKY
     * tells Android not to recreate the service after its process is killed unless new start
     * intents arrive.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // only starts the service
        } else
        if (action.equals(ACTION_SAVE_CACHE)) {
            // An empty name falls back to currentFileName. When both are empty, saveCache reaches
            // startSaver, which ignores the empty name.
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null &&
                currentFileName.length() > 0) {

                fileName = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra(
                EXTRA_ONLY_IF_CHANGED, false);
            // requestSave sets ONLY_IF_CHANGED. Without that flag a save is forced even when
            // nothing changed.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(fileName);
            }
        } else
        if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) &&
                currentFileName != null &&
                currentFileName.length() > 0) {

                fileName = currentFileName;
            }
            loadFile(fileName);
        } else
        if (action.equals(ACTION_SET_ITEM)) {
            // not handled
        } else
        if (action.equals(ACTION_DOWNLOAD)) {
            String from = intent.getStringExtra(EXTRA_FROM_URI);
            // EXTRA_OVERWRITE from the caller becomes the redownload flag, which skips the
            // local-copy check.
            boolean force = intent.getBooleanExtra(
                EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(
                EXTRA_AUTOPLAY, false);
            PendingIntent afterDownloadIntent =
                intent.getParcelableExtra(
                    EXTRA_AUTOPLAY_INTENT);
            downloadFile(from, force, autoplay, afterDownloadIntent);
        } else
        if (action.equals(ACTION_DELETE)) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            deleteFile(key);
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * currentFile is true when the download was started for the cache file that is selected now.
     * Results are applied to the current map when currentFile is true or the URI is already
     * registered in that map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
            boolean currentFile = false;
            if (fileName != null && fileName.equals(currentFileName)) {
                currentFile = true;
            }
            if (DOWNLOADER_DOWNLOADING.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || cache.isRegistered(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        cache.setStatus(
                            from, CacheItem.CacheStatus.DOWNLOADING);
                        // A download reported as running is recorded as pending even when it was
                        // not started through downloadFile. The matching finish, cancel or error
                        // handler then decrements activeDownloads.
                        addPendingDownload(from);
                        broadcastDownloading(from, to);
                    }
                }
            } else
            if (DOWNLOADER_DOWNLOADED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || cache.isRegistered(from)) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        // A finished download is marked retained and DOWNLOADED, and the status
                        // change stamps lastChangeTime.
                        cache.setRetained(from, true);
                        cache.setStatus(
                            from, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                            EXTRA_AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent afterDownloadIntent =
                                intent.getParcelableExtra(
                                    EXTRA_AUTOPLAY_INTENT);
                            if (afterDownloadIntent != null) {
                                // A PendingIntent whose sender already cancelled it throws here,
                                // and that exception is ignored.
                                try {
                                    afterDownloadIntent.send();
                                } catch (PendingIntent.CanceledException e) {

                                }
                            }
                        }
                        // Pending is read before the URI is removed from the set, because the
                        // removal would make isPending false. Example: two downloads give
                        // activeDownloads 2. The first DOWNLOADED leaves 1 and stays in the
                        // foreground. The second reaches 0, saves if changed, and
                        // stopForeground(true) removes the notification.
                        boolean pending = false;
                        if (currentFile || isPending(from)) {
                            pending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // a download for another cache file is recorded by the updater
                    if (!currentFile) {
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        if (fileName != null && fileName.length() > 0) {
                            if (from != null && from.length() > 0) {
                                if (to != null && to.length() > 0) {
                                    // A result whose URI is registered in the current map but
                                    // whose file name differs runs both blocks: the current map is
                                    // updated here as well. The updater intent copies all original
                                    // extras, such as autoplay and the after-download intent, and
                                    // adds the cache file name, key and path.
                                    Intent updaterIntent = new Intent(
                                        UPDATER_ACTION_SET_DOWNLOADED,
                                        null, getApplicationContext(),
                                        AudioCacheUpdater.class);
                                    if (intent != null) {
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME,
                                        fileName);
                                    updaterIntent.putExtra(EXTRA_KEY,
                                        from);
                                    updaterIntent.putExtra(EXTRA_PATH,
                                        to);
                                    ContextCompat.startForegroundService(
                                        AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else
            if (DOWNLOADER_PROGRESS.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || cache.isRegistered(from)) {
                        // Byte counts are cast to int for setProgress. The text is the last path
                        // segment, so "/x/y/song.mp3" shows "song.mp3". When there is no '/', a
                        // '\\' separator is tried. notify reuses the startForeground id, so it
                        // updates the same notification.
                        long progress = intent.getLongExtra(
                            EXTRA_PROGRESS_BYTES, 0);
                        long total = intent.getLongExtra(
                            EXTRA_TOTAL_BYTES, 0);
                        String to = intent.getStringExtra(EXTRA_TO_PATH);
                        String displayName = "";
                        if (to != null) {
                            displayName = to;
                            int pos = to.lastIndexOf('/');
                            if (pos < 0) {
                                pos = to.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                displayName = to.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(displayName)
                            .setProgress(
                                (int) total, (int) progress, false)
                            .build();
                        notificationManager.notify(
                            R.id.audio_download_notification, notification);
                    }
                }
            } else
            if (DOWNLOADER_CANCELLED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || cache.isRegistered(from)) {
                        // Unlike the finish and error paths, pending removal and the counter
                        // change happen only when the download was for the current file or is
                        // pending.
                        cache.setStatus(
                            from, CacheItem.CacheStatus.CANCELLED);
                        if (currentFile || isPending(from)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(from);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else
            if (DOWNLOADER_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_FROM_URI);
                if (from != null && from.length() > 0) {
                    if (currentFile || cache.isRegistered(from)) {
                        cache.setStatus(
                            from, CacheItem.CacheStatus.ERROR);
                        String errorMessage =
                            intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // With a message, ERROR carries the URI under both EXTRA_FILE and
                        // EXTRA_FROM_URI. Without one, the generic broadcast sends an empty
                        // EXTRA_FILE and no URI.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent i = new Intent();
                            i.setAction(ERROR);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            i.putExtra(EXTRA_FILE, from).putExtra(EXTRA_FROM_URI, from)
                                .putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                            localBroadcastManager.sendBroadcast(i);
                        } else {
                            broadcastError();
                        }
                        // Same bookkeeping as the DOWNLOADED branch: pending is read before
                        // removal, and reaching zero triggers the save and leaves the foreground.
                        boolean pending = false;
                        if (currentFile || isPending(from)) {
                            pending = true;
                        }
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (pending) {
                            --activeDownloads;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results. Results for any name other than savingFile are ignored.
     * Every outcome clears savingFile so the next save can start, and then issues the deferred
     * load of nextFileName. Only SAVED moves lastSaveTime forward, to the time that save started.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SAVER_SAVED.equals(action)) {
                String fileName =
                    intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    // The save's start time is used, not the current time. Example: a save starts
                    // at 1000, a status change comes at 1500, SAVED arrives at 2000. lastSaveTime
                    // becomes 1000, which is below 1500, so the change still counts as unsaved.
                    lastSaveTime = saveStartTime;
                    Intent i = new Intent();
                    i.setAction(AudioCacheService.SAVED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    localBroadcastManager.sendBroadcast(i);
                    savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else
            if (SAVER_CANCELLED.equals(action)) {
                String fileName =
                    intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            } else
            if (SAVER_ERROR.equals(action)) {
                String fileName =
                    intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (nextFileName != null && nextFileName.length() > 0) {
                        loadFile(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED either merges a preloaded file, when MERGE_AND_DELETE is set, or completes a
     * selection, but only for the current name. FILE_NOT_FOUND and ERROR report failures only for
     * non-preload loads that match loadingFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (LOADER_LOADED.equals(action)) {
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.length() > 0) {
                    boolean deleteAfterMerge = intent.getBooleanExtra(
                        AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                    // Preload results return here and never reach the normal path below, which
                    // leaves loadingFile untouched.
                    if (deleteAfterMerge) {
                        // merge the loaded cache into the current one, then drop its file
                        if (fileName.length() > 0 &&
                            !fileName.equals(currentFileName)) {

                            // The map registered under the preloaded name becomes the current map
                            // after the current entries are merged into it. It is then registered
                            // under currentFileName, and registerCache ignores this when no file
                            // is selected.
                            AudioCacheMap otherCache = getCache(fileName);
                            if (otherCache != null) {
                                if (otherCache != null) {
                                    otherCache.deleteListener =
                                            cacheDeleteListener;
                                    otherCache.statusListener =
                                            cacheStatusListener;
                                    if (otherCache != cache &&
                                        cache != null) {
                                        otherCache.mergeFrom(cache);
                                    }
                                    cache = otherCache;
                                    registerCache(currentFileName, cache);
                                }
                                // getFileStreamPath resolves the name in the app's private files
                                // directory. The delete runs asynchronously and its result is
                                // ignored.
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteCallback() {
                                            @Override
                                            public final void onResult(boolean result) {

                                            }
                                        });
                                    task.execute(new String[] { path });
                                }
                                // The preloaded file is marked not found and dropped from the
                                // registry, so preload will not load it again. lastChangeTime is
                                // stamped so the next saveCacheIfChanged writes the merged map
                                // under the current name.
                                markNotFound(AudioCacheService.this, fileName);
                                if (cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(fileName);
                            }
                        }
                        return;
                    }
                    if (fileName.equals(currentFileName)) {
                        // getCache may return a different map from the one registered at selection
                        // time. In that case the current entries are merged into it before it
                        // becomes current. When the two are the same object, no merge happens.
                        selectCache(fileName, true);
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFile = "";
                    }
                }
            } else
            if (LOADER_CANCELLED.equals(action)) {
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            } else
            if (LOADER_FILE_NOT_FOUND.equals(action)) {
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteAfterMerge = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // A preload that finds no file is only marked not found so later preload calls
                // skip it, and no error is broadcast.
                if (deleteAfterMerge) {
                    markNotFound(AudioCacheService.this, fileName);
                } else
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else
            if (LOADER_ERROR.equals(action)) {
                String fileName =
                    intent.getStringExtra(EXTRA_FILENAME);
                boolean deleteAfterMerge = intent.getBooleanExtra(
                    AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                // Errors from preload loads are silent. Only a failure of the load that
                // loadingFile tracks is broadcast and clears the guard.
                if (!deleteAfterMerge &&
                    fileName != null && fileName.equals(loadingFile)) {

                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads recorded into another cache file. The
     * counter and pending set are adjusted only for URIs still pending here. SAVED broadcasts
     * DOWNLOADED whether or not the URI was pending, but skips a URI that is no longer pending
     * and that the current map holds: FileDownloaderReceiver has already handled it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (UPDATER_SAVED.equals(action)) {
                String from = intent.getStringExtra(EXTRA_KEY);
                // Example: a URI that is not pending and is not in the current map passes and is
                // broadcast. A non-pending URI that is in the current map is skipped.
                if (from != null && from.length() > 0 &&
                    (isPending(from) || !cache.isRegistered(from))) {
                    String to = intent.getStringExtra(EXTRA_PATH);
                    boolean autoplay = intent.getBooleanExtra(
                        EXTRA_AUTOPLAY, false);
                    // As with direct downloads, the after-download intent fires only when autoplay
                    // was requested, and a cancelled PendingIntent is ignored.
                    if (autoplay) {
                        PendingIntent afterDownloadIntent =
                            intent.getParcelableExtra(
                                EXTRA_AUTOPLAY_INTENT);
                        if (afterDownloadIntent != null) {
                            try {
                                afterDownloadIntent.send();
                            } catch (PendingIntent.CanceledException e) {

                            }
                        }
                    }
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(from, to);
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(from, to);
                    }
                }
            } else
            if (UPDATER_CANCELLED.equals(action)) {
                // An updater cancel or error sends no broadcast. It only releases the pending
                // entry and the counter for URIs still pending here, so the foreground state can
                // end.
                String from = intent.getStringExtra(EXTRA_KEY);
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if (UPDATER_ERROR.equals(action)) {
                String from = intent.getStringExtra(EXTRA_KEY);
                if (from != null && from.length() > 0) {
                    if (isPending(from)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(from);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
