/*
 * Runs playlist loading, expansion and saving as an IntentService, one queued intent at a time on
 * its worker thread. Each outcome is reported as a local broadcast. The current LoadStatus is also
 * stored in SharedPreferences, so the static isLoading, isSaving and isExpanding queries can read
 * it from any ContextWrapper. onHandleIntent dispatches on the action: LOAD reads a file through
 * PlaylistLoader with an age check, EXPAND builds a new playlist from string-array resources on
 * top of the static currentPlaylist, and SAVE writes currentPlaylist out. A CANCEL intent is acted
 * on in onStartCommand, on the main thread as it arrives, by flagging the service and cancelling
 * the active loader and expander.
 */
package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.rentabex.techwolvessongs.Playlist.PlaylistExpander;
import com.rentabex.techwolvessongs.Playlist.PlaylistLoader;
import com.rentabex.techwolvessongs.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36017_PlaylistManager extends IntentService {
	/**
	 * SharedPreferences file that holds only the "STATUS" key, written by setStatus and read by
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.rentabex.techwolvessongs.Podcast36017.PlaylistManager";
	private static final String PREFIX = "com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.";
	/**
	 * Extra keys use their own namespace, separate from actions and broadcasts, so intent builders
	 * must use these constants.
	 */
	private static final String EXTRA_PREFIX = "com.rentabex.techwolvessongs.PlaylistManager.extra.";
	
	// broadcast intents
	private static final String BROADCAST_PLAYLIST_LOADED = PREFIX +"broadcast.PLAYLIST_LOADED";
	/**
	 * Sent when a load ends with no playlist and was not cancelled; carries the failure status and
	 * the filename.
	 */
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX +"broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX +"broadcast.PLAYLIST_EXPANDED";
	/**
	 * Carries EXTRA_STATUS, plus the filename or the playlist id when the caller knows them.
	 */
	private static final String BROADCAST_ERROR = PREFIX +"broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_SAVED = PREFIX +"broadcast.PLAYLIST_SAVED";
	
	// actions
	private static final String ACTION_LOAD = PREFIX +"action.LOAD";
	private static final String ACTION_EXPAND = PREFIX +"action.EXPAND";
	private static final String ACTION_SAVE = PREFIX +"action.SAVE";
	/**
	 * Handled only in onStartCommand; onHandleIntent has no branch for it.
	 */
	private static final String ACTION_CANCEL = PREFIX +"action.CANCEL";
	
	// intent extras
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX +"PLAYLIST_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX +"FILENAME";
	private static final String EXTRA_STATUS = EXTRA_PREFIX +"STATUS";
	/**
	 * A value of 0 or less disables the age check in loadPlaylist.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX +"MAX_AGE_MILLISECS";
	/**
	 * The four *_RES_ID extras must each name a string-array resource for EXPAND.
	 */
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX +"FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX +"TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX +"DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX +"TRACK_TYPES_RES_ID";
	/**
	 * Ignored when EXTRA_FILENAME is the empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX +"SAVE_AFTER_EXPANDING";
	
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread; it
	 * mirrors the stored preference value.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so onStartCommand and onDestroy always cancel the most recent
	 * one.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	/**
	 * Set only by a CANCEL intent; once true, every later LOAD in this instance reports
	 * CANCELLED_LOADING and EXPAND skips building.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static, so it outlives a service instance; EXPAND and SAVE read it, while LOAD and EXPAND
	 * replace it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Creates Intent for loading playlist.
	 * @param context Context to create Intent in.
	 * @param filename Filename of playlist to load.
	 * @return Intent for Service action to load playlist.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent i = new Intent(ACTION_LOAD, null, context, Podcast36017_PlaylistManager.class);
		i.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 skips the staleness check, so a file of any age loads.
		i.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return i;
	}
	
	/**
	 * Loads playlist from file.
	 * @param filename Name of the source file.
	 * @param maxAge Maximum age in ms.
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist it = null;
		// Becomes NOT_FOUND or STALE on those paths; it is also the status reported when read
		// returns null.
		LoadStatus errorStatus = LoadStatus.ERROR_LOADING;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Sampled before the load so the file's age is measured from when loading began.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null. A failed one sets ERROR_LOADING here; for
				// a cancelled one the caller then checks for cancellation.
				if (loader.isCancelled() || loader.isFailed()) {
					if (loader.isFailed()) {
						setStatus(errorStatus);
					}
					return null;
				}
				// Example: with maxAge 86400000 and lastModified 90000000 ms before now, age
				// exceeds maxAge, so the result is STALE and nothing is read. A negative age,
				// meaning a future modification time, is also STALE.
				long age = now - loader.lastModified;
				if (maxAge > 0) {
					if (age < 0 || age > maxAge) {
						errorStatus = LoadStatus.STALE;
						setStatus(errorStatus);
						return null;
					}
				}
				it = loader.read(this);
				setStatus(it != null ? LoadStatus.FRESH : errorStatus);
				// Called with the read result, which may be null.
				AudioService.onPlaylistLoaded(it);
				return it;
			} catch (FileNotFoundException e) {
				errorStatus = LoadStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Reached only after an exception; the method then returns null.
			setStatus(errorStatus);
		}
		return it;
	}

	public static String getPrefix() {
		return PREFIX;
	}
	
	public Podcast36017_PlaylistManager() {
		super("Podcast36017_PlaylistManager");
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * Saves playlist to file.
	 * @param playlist Playlist to save.
	 * @param filename Name of the target file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// Rejects a missing playlist or an empty filename before any file work, and reports
		// ERROR_SAVING.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		// SAVING is set before writing so that onDestroy leaves this loader running rather than
		// marking it cancelled.
		setStatus(LoadStatus.SAVING);
		loader = new PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(LoadStatus.SAVED);
			
			Intent it = new Intent();
			it.setAction(BROADCAST_PLAYLIST_SAVED);
			it.addCategory(Intent.CATEGORY_DEFAULT);
			it.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(it);
			
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(LoadStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Must run before broadcastError, which reads this.status. commit() writes synchronously, so a
	 * getStatus call right after sees the new value.
	 */
	private void setStatus(LoadStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent it = new Intent();
		it.setAction(BROADCAST_ERROR);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			it.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			it.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(it);
	}
	
	static boolean isExpanding(ContextWrapper cw) {
		return getStatus(cw) == LoadStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper cw) {
		LoadStatus status = getStatus(cw);
		// EXPANDING counts as loading here and as saving in isSaving, because an expansion may end
		// in a save.
		return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper cw) {
		LoadStatus status = getStatus(cw);
		return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
	}

	/**
	 * Lets callers outside the service read the last stored state, even after it has stopped.
	 * Returns UNKNOWN when no key exists; a stored name that matches no LoadStatus constant makes
	 * valueOf throw.
	 */
	private static LoadStatus getStatus(ContextWrapper cw) {
		LoadStatus status = LoadStatus.UNKNOWN;
		SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains("STATUS")) {
			status = LoadStatus.valueOf(prefs.getString("STATUS", LoadStatus.UNKNOWN.name()));
		}
		return status;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Created before any intent is handled, because every branch of onHandleIntent may
		// broadcast.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish. Only a running or pending load or expand is
		// marked cancelled.
		if (status != LoadStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = LoaderState.CANCELLED;
		}
		// Cancels an expander that is still running or has not finished.
		if (expander != null && (!expander.isFinished() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			// Set first so isLoading reports true while the file is read.
			setStatus(LoadStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to 86400000 ms (one day) when the extra is absent; createLoadIntent always
			// supplies 0.
			final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(LoadStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			Playlist playlist = loadPlaylist(filename, maxAge);
			// Checked after the load, so a cancel during loadPlaylist overrides any failure status
			// it set. A cancelled expander left from an earlier EXPAND also counts.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				setStatus(LoadStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent it = new Intent();
					it.setAction(BROADCAST_PLAYLIST_LOADED);
					it.addCategory(Intent.CATEGORY_DEFAULT);
					// Replaced before the broadcast, so receivers calling getCurrentPlaylist get
					// the new playlist.
					currentPlaylist = playlist;
					it.putExtra(EXTRA_FILENAME, filename);
					it.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcastManager.sendBroadcast(it);
				}
			} else {
				Intent it = new Intent();
				it.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				it.addCategory(Intent.CATEGORY_DEFAULT);
				// Holds whatever loadPlaylist last set: STALE, NOT_FOUND or ERROR_LOADING.
				it.putExtra(EXTRA_STATUS, status.name());
				it.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(it);
			}
		
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(LoadStatus.EXPANDING);
			Playlist pl = currentPlaylist;
			Playlist playlist = null;
			String playlistId = null;
			if (pl == null) {
				setStatus(LoadStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			} else {
				playlistId = pl.playlistId;
				int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes this test when the flag is true; savePlaylist then
				// reports ERROR_SAVING.
				boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				// Nothing is built here, so playlist stays null for the checks below.
				if (cancelled) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (pl != null) {
					Resources res = getResources();
					if (res != null) {
						// Stored in the field so that a CANCEL or onDestroy can cancel it while
						// expand runs.
						expander = new PlaylistExpander(pl.playlistId, pl.title);
						if (expander != null) {
							String[] files = res.getStringArray(filesRes);
							String[] titles = res.getStringArray(titlesRes);
							String[] descriptions = res.getStringArray(descriptionsRes);
							String[] trackTypes = res.getStringArray(typesRes);
							// Copies these fields from the current playlist so the built playlist
							// keeps them.
							expander.folder = pl.folder;
							expander.url = pl.url;
							expander.author = pl.author;
							expander.summary = pl.summary;
							playlist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}
				// Cancellation is checked first, so it wins even when build produced a playlist.
				if (expander != null && expander.isCancelled()) {
					setStatus(LoadStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
				} else if (playlist != null) {
					setStatus(LoadStatus.EXPANDED);
					// Notified with the source playlist pl, not the newly built one.
					AudioService.onPlaylistExpanded(pl);
					if (playlist != null) {
						Intent it = new Intent();
						it.setAction(BROADCAST_PLAYLIST_EXPANDED);
						it.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						it.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
						broadcastManager.sendBroadcast(it);
					}
					// The save runs after the EXPANDED broadcast and moves the status on to
					// SAVING, then SAVED or ERROR_SAVING.
					if (save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(LoadStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
			}
		
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(LoadStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread as the intent arrives, so it can stop a job that onHandleIntent
		// is still running.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// loadPlaylist sees this through loader.isCancelled() once load returns.
				loader.state = LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued, but onHandleIntent has no branch for it, so it does
		// nothing there.
		return super.onStartCommand(intent, flags, startId);
	}

}
