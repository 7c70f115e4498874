/*
 * Runs playlist loading, expansion and saving as an IntentService, so each LOAD, EXPAND and SAVE
 * request is handled one at a time on a worker thread in onHandleIntent. CANCEL is acted on in
 * onStartCommand on the main thread, which marks the current loader or expander as cancelled while
 * it is still working. Each result goes out as a local broadcast. Every status change is also
 * written to private SharedPreferences so that the static isLoading/isExpanding/isSaving queries
 * can read it from other components. The static loadedPlaylist is set when a load or expansion is
 * broadcast and is the input for EXPAND and SAVE, so one of those, or setCurrentPlaylist, must
 * come first.
 */
package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Podcast36020_PlaylistManager extends IntentService {
    /**
     * Shared prefix for the action and broadcast names. The extras use the separate EXTRA_PREFIX,
     * which does not contain this prefix.
     */
    public static String getActionPrefix() { return "com.rentabex.techwolvessongs.Podcast36020.PlaylistManager."; }

    private static final String ACTION_LOAD   = getActionPrefix() + "action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_SAVE   = getActionPrefix() + "action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED     = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED   = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED      = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR_RESULT        = getActionPrefix() + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "com.rentabex.techwolvessongs.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS   = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME            = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_PLAYLIST_ID         = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_STATUS              = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_FILES_RES_ID        = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID       = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID  = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives any one service instance and is visible to callers through
     * getCurrentPlaylist and setCurrentPlaylist. It is written by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager localBroadcastManager;
	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Only ever set to true. Once a CANCEL arrives, any later LOAD or EXPAND handled by the same
     * service instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    /**
     * Creates an intent that makes this service load the given playlist file,
     * whatever its age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36020_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip the age check (maxAgeMillis <= 0), so the file is
        // read however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public Podcast36020_PlaylistManager() {
        // The name is used for the service's worker thread.
        super(Podcast36020_PlaylistManager.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Handled here, before the intent joins the queue, so a loader or expander already
            // busy in onHandleIntent sees the cancel at once. The CANCEL intent itself is still
            // queued by super and reaches onHandleIntent as a no-op.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null ) expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the save loader, and it is left alone so a save in
        // progress is not cut short by destruction.
        if (status != LoadStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        // An expander that has not finished, or is still running, is cancelled.
        if (expander != null && (!expander.isFinished() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                final long maxAgeMillis;
                setStatus(LoadStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist playlist;
                // Without the extra, files older than one day count as stale. createLoadIntent
                // always passes 0 instead.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);

                // A null or empty filename fails at once with ERROR_LOADING. broadcastError leaves
                // out a null filename but includes an empty one.
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(LoadStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Cancellation from any of the three sources wins over the result. Even a playlist
                // that was read successfully is then not broadcast, and loadedPlaylist keeps its
                // previous value.
                if (! (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))) {
                    if (playlist != null) {
                        if (playlist != null) broadcastLoaded(playlist, filename);
                    } else {
                        // Status stays as loadPlaylist left it, and receivers get it in the extra.
                        // Example: a file changed two days ago with the one-day default gives
                        // STALE, so NOT_LOADED is sent with STATUS "STALE".
                        broadcastNotLoaded(filename);
                    }
                } else {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                return;
            } else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(LoadStatus.EXPANDING);
                // A local snapshot of the static field, so a setCurrentPlaylist call during the
                // expansion cannot swap the input halfway through.
                Playlist initPlaylist = loadedPlaylist;
                if (initPlaylist != null) {
                    final String playlistId = initPlaylist.playlistId;
                    final int fileNamesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a non-empty filename. A null filename passes
                    // this test but is then rejected by savePlaylist, which reports ERROR_SAVING.
                    final boolean save = (!"".equals(filename) && intent.
                            getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, initPlaylist.playlistId);
                    } else {
                        if (initPlaylist == null) {
                            playlist = null;
                        } else {
                            final Resources res = this.getResources();
                            if (res == null) {
                                playlist = null;
                            } else {
                                // The new expander starts from the loaded playlist's id and title.
                                // It then takes its folder, detail activity class, repeat mode and
                                // play order, and expands the four resource string arrays in the
                                // order fileNames, titles, descriptions, trackTypes.
                                expander = new Playlist.PlaylistExpander(initPlaylist.playlistId, initPlaylist.title);
                                if (expander != null) {
                                    final String[] fileNames = res.getStringArray(fileNamesId);
                                    final String[] titles = res.getStringArray(titlesId);
                                    final String[] descriptions = res.getStringArray(descriptionsId);
                                    final String[] trackTypes = res.getStringArray(trackTypesId);
                                    expander.folder = initPlaylist.folder;
                                    expander.detailActivityClassName = initPlaylist.className;
                                    expander.repeatMode = initPlaylist.repeatMode;
                                    expander.playOrder = initPlaylist.playOrder;
                                    playlist = expander.expand(fileNames, titles, descriptions, trackTypes).build();
                                } else {
                                    playlist = null;
                                }
                            }
                        }
                    }
                    // A cancel that reached the expander during expand() overrides any playlist it
                    // built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (playlist != null) {
                            setStatus(LoadStatus.EXPANDED);
                            // AudioService receives the pre-expansion playlist. The broadcast and
                            // loadedPlaylist get the expanded one.
                            AudioService.onPlaylistExpanded(initPlaylist);
                            if (playlist != null) broadcastExpanded(playlist);
                            // Saving comes after the broadcast, so loadedPlaylist already holds
                            // the expanded playlist. savePlaylist then moves the status on to
                            // SAVED or ERROR_SAVING.
                            if (save) savePlaylist(playlist, filename);
                        } else {
                            setStatus(LoadStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    // Nothing is loaded yet, so there is neither a filename nor a playlist id to
                    // report.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(LoadStatus.SAVING);
                // Saves whatever loadedPlaylist holds at this moment. A null playlist or filename
                // ends in ERROR_SAVING inside savePlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns the playlist only when the file's lastModified is within maxAgeMillis of now, or
     * when maxAgeMillis <= 0. Example: max age 86,400,000 ms with a file changed 3,600,000 ms ago
     * is read and marked FRESH. A negative age (timestamp in the future) is treated as STALE. In
     * every other case it returns null with the status set to STALE, NOT_FOUND or ERROR_LOADING.
     * On cancellation the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before load(), so the time spent loading does not add to the
                // file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // On cancellation the status is left alone, and onHandleIntent then sees
                // loader.isCancelled() and reports CANCELLED_LOADING.
                if (loader.isCancelled() || loader.isFailed()) {
                    if (loader.isFailed()) {
                        setStatus(LoadStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = now - loader.lastModified;
                if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                    Playlist playlist = loader.read(this);
                    setStatus(playlist != null ? LoadStatus.FRESH : LoadStatus.ERROR_LOADING);
                    // AudioService is notified even when read() returned null.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else {
                    setStatus(LoadStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Every failure path, whether a null playlist, a null or empty filename, or an IOException,
     * ends in ERROR_SAVING plus an error broadcast. Only a completed save returns early with
     * SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
	    if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(LoadStatus.SAVING);
            // The save loader replaces the field, so CANCEL can flag it, but onDestroy spares it
            // while the status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(LoadStatus.SAVED);
                    broadcastSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // loadedPlaylist is updated only here and in broadcastExpanded, so a failed or cancelled
        // load leaves the previous playlist in place.
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastExpanded(Playlist playlist) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedPlaylist = playlist;
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR_RESULT);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        // Null values are left out rather than stored as null, so receivers must allow either
        // extra to be absent.
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so a getStatus call from another component right after this
     * sees the new value. The preference file name must match the one in getStatus.
     */
    private void setStatus(LoadStatus status) {
        final SharedPreferences prefs;
        SharedPreferences.Editor editor;
        this.status = status;
        prefs = this.getSharedPreferences("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    static boolean isLoading(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        // EXPANDING also counts as loading.
        return (status == LoadStatus.LOADING) || (status == LoadStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == LoadStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        LoadStatus status = getStatus(context);
        // EXPANDING also counts as saving, because an expansion can end in a save.
        return (status == LoadStatus.SAVING) || (status == LoadStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return loadedPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    private static LoadStatus getStatus(ContextWrapper context) {
        final LoadStatus defltStatus = LoadStatus.UNKNOWN;
        final SharedPreferences prefs;
        prefs = context.getSharedPreferences("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager", Context.MODE_PRIVATE);
        // A missing key gives UNKNOWN. The stored string is an enum name written by setStatus, and
        // valueOf turns it back into a LoadStatus.
        return (prefs != null && prefs.contains("STATUS") ?
                LoadStatus.valueOf(prefs.getString("STATUS", defltStatus.name())) :
                defltStatus);
    }
}
