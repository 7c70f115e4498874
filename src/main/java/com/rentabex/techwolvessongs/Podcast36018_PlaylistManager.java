/*
 * An IntentService that loads, expands and saves a Playlist on its worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through a PlaylistLoader and checks the file's age, EXPAND builds a
 * new playlist from the static current playlist plus four string-array resources, and SAVE writes
 * the current playlist. Each step records a LoadStatus both in a volatile field and in private
 * SharedPreferences, so the static helpers can read progress through any context without a service
 * instance. The static current playlist is shared by every instance and is replaced when a load or
 * expansion is broadcast. Cancel intents are acted on in onStartCommand on the main thread, so the
 * running loader or expander is flagged right away rather than after the queued work.
 */
package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast36018_PlaylistManager extends IntentService
{
	public Podcast36018_PlaylistManager()
	{
		super("Podcast36018_PlaylistManager");
	}

	public static final String ACTION_PREFIX = "com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.";

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.rentabex.techwolvessongs.PlaylistManager.extra.";

	private static final String PREFS_NAME = "com.rentabex.techwolvessongs.Podcast36018.PlaylistManager";

	public static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	private android.support.v4.content.LocalBroadcastManager localBroadcastManager;

	/**
	 * Written on the worker thread and read by onDestroy and the broadcasts. It holds only the
	 * in-memory copy; the static helpers read the stored copy instead.
	 */
	private volatile LoadStatus status = LoadStatus.UNKNOWN;
	/**
	 * Replaced by every load and every save. onDestroy and onStartCommand read it from the main
	 * thread, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;

	private volatile Playlist.PlaylistExpander expander;

	/**
	 * Only a cancel intent sets this. A load checks it after reading, and an expansion checks it
	 * before it starts.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives the service and is shared with callers of getCurrentPlaylist and
	 * setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

  public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";

  public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

  public static final String EXTRA_MAX_AGE_MILLISECS =
	  EXTRA_PREFIX + "MAX_AGE_MILLISECS";

  public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

  public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

  public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

  public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

  /**
   * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day. A LOAD intent without a max-age extra uses this
   * value.
   */
  public static final long DEF_MAX_AGE_MILLISECS = 1000L * 60L * 60L * 24L;
  
  public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

  public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";

  public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";

  public static final String EXTRA_DESCRIPTIONS_RES_ID =
          EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

  public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

  public static final String EXTRA_SAVE_AFTER_EXPANDING =
          EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * The max age is 0, and loadPlaylist only checks age when it is above 0, so a load started
	 * this way never comes back STALE.
	 */
	static Intent createLoadIntent(Context context, String filePath) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Podcast36018_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filePath);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns null when the file is stale or missing, when reading throws, or when open leaves the
	 * loader cancelled or failed. A failed open sets ERROR_LOADING; a cancelled one is left to the
	 * caller.
	 */
	private Playlist loadPlaylist(String filePath, long maxAgeMillisecs)
	{
		Playlist result = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) {
			return result;
		}

		try
		{
			// The time is taken before the load starts, so the age is measured from when the
			// request began.
			long now = System.currentTimeMillis();
			loader.load(this, filePath);
			if (loader.isFailed()) setStatus(LoadStatus.ERROR_LOADING);
			if ((loader.isCancelled()) || (loader.isFailed())) {
				return result;
			}

			long fileTimestamp = loader.lastModified;

			long age = now - fileTimestamp;
			// With the one-day default, a file modified 90,000,000 ms ago gives age > 86,400,000
			// and is STALE. A timestamp in the future gives a negative age and is also STALE.
			if ((maxAgeMillisecs > 0L) && ((age < 0L) || (age > maxAgeMillisecs))) {
				setStatus(LoadStatus.STALE);
				return null;
			}

			result = loader.read(this);
			setStatus(result != null ? LoadStatus.FRESH : LoadStatus.ERROR_LOADING);
			// AudioService is told only after the status is stored. result may be null here when
			// read returns nothing.
			AudioService.onPlaylistLoaded(result);
		}
		catch (FileNotFoundException e) {
			setStatus(LoadStatus.NOT_FOUND);
		}
		catch (IOException ex) {
			ex.printStackTrace();
			setStatus(LoadStatus.ERROR_LOADING);
		}
		return result;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private static final String PREF_STATUS = "STATUS";

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every broadcast helper uses this manager, and those helpers run only after onCreate.
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING, the loader is being used for a save, so it is not cancelled.
		// Only a pending or running load is marked CANCELLED.
		if ((status != LoadStatus.SAVING) && (loader != null) &&
				((loader.isPending()) || (loader.isRunning()))) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) &&
				((!expander.isFinished()) || (expander.isRunning()))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService can hand over a null intent, and there is then nothing to do.
    if (intent == null) {
      return;
    }
    String action = intent.getAction();

    if (ACTION_LOAD.equals(action)) {
      setStatus(LoadStatus.LOADING);
      String filePath = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEF_MAX_AGE_MILLISECS);
      if ((filePath == null) || ("".equals(filePath)))
      {
        setStatus(LoadStatus.ERROR_LOADING);
        broadcastError(filePath, null);
      }
      else {
        Playlist loadedPlaylist = loadPlaylist(filePath, maxAgeMillisecs);
        // Cancellation is checked before the result. A playlist read just before a cancel is
        // therefore dropped and reported as an error. A cancelled expander left over from an
        // earlier EXPAND also counts.
        if ((cancelled) || ((loader != null) && (loader.isCancelled())) || (
          (expander != null) && (expander.isCancelled()))) {
          setStatus(LoadStatus.CANCELLED_LOADING);
          broadcastError(filePath, null);
        }
        else if (loadedPlaylist != null) {
          broadcastPlaylistLoaded(loadedPlaylist, filePath);
        }
        else {
          broadcastPlaylistNotLoaded(filePath);
        }
      }
    }

    else if (ACTION_EXPAND.equals(action))
    {
      setStatus(LoadStatus.EXPANDING);
      // Takes a snapshot of the static field, so later changes to it do not affect this expansion.
      Playlist baseInfo = currentPlaylist;
      if (baseInfo == null) {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistID = baseInfo.playlistId;
      Playlist expandedPlaylist = null;

      int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
      int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
      int descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
      int typesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
      String filePath = intent.getStringExtra(EXTRA_FILENAME);

      boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
      
      // A null filePath passes this test. savePlaylist then rejects it with ERROR_SAVING.
      saveAfterExpanding = (!"".equals(filePath)) && (saveAfterExpanding);
      if (cancelled) {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, baseInfo.playlistId);
      } else if (baseInfo != null) {
        Resources r = getResources();
        if (r != null) {
          // Only the id and title go to the constructor. The other descriptive fields are copied
          // over before expand runs.
          expander = new Playlist.PlaylistExpander(baseInfo.playlistId, baseInfo.title);
          if (expander != null) {
            String[] filenames = r.getStringArray(filesResID);
            String[] titles = r.getStringArray(titlesResID);
            String[] descriptions = r.getStringArray(descrsResID);
            String[] trackTypes = r.getStringArray(typesResID);

            expander.author = baseInfo.author;
            expander.url = baseInfo.url;
            expander.summary = baseInfo.summary;
            expander.imageUrl = baseInfo.imageUrl;
            expandedPlaylist = expander.expand(filenames, titles, descriptions, trackTypes).build();
          }
        }
      }
      // The outcome is chosen in this order: cancellation first, then success, and otherwise
      // ERROR_EXPANDING.
      if ((expander != null) && (expander.isCancelled())) {
        setStatus(LoadStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistID);
      } else if (expandedPlaylist != null) {
        setStatus(LoadStatus.EXPANDED);
        // AudioService receives the base playlist. The broadcast carries the expanded one and
        // makes it current.
        AudioService.onPlaylistExpanded(baseInfo);

        broadcastPlaylistExpanded(expandedPlaylist);
        // The save runs after the EXPANDED broadcast, so listeners see that first. savePlaylist
        // then moves the status to SAVING.
        if (saveAfterExpanding) {
          savePlaylist(expandedPlaylist, filePath);
        }
      }
      else {
        setStatus(LoadStatus.ERROR_EXPANDING);
        broadcastError(null, playlistID);
      }

    }
    else if (ACTION_SAVE.equals(action)) {
      // The status is set before the playlist and path are checked. savePlaylist repeats or
      // overrides it.
      setStatus(LoadStatus.SAVING);
      Playlist playlistToSave = currentPlaylist;
      String filePath = intent.getStringExtra(EXTRA_FILENAME);
      savePlaylist(playlistToSave, filePath);
    }
    else if (ACTION_CANCEL.equals(action))
    {
      // Cancelling is handled in onStartCommand
    }
  }

  private void savePlaylist(Playlist playlist, String filePath)
  {
    // A missing playlist or path is reported as ERROR_SAVING with no attempt to write.
    if ((playlist == null) || (filePath == null) || ("".equals(filePath)))
    {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filePath, null); return;
    }setStatus(LoadStatus.SAVING);
    boolean success = true;
    // This loader replaces any loader left from a load. While the status is SAVING, onDestroy
    // leaves it running.
    loader = new Playlist.PlaylistLoader(playlist);
    if (loader == null) {
      return;
    }
    try {
      loader.save(this, filePath);
    }
    catch (IOException e) {
      success = false;
      e.printStackTrace();
    }
    // Only an IOException clears success. Any other exception escapes onHandleIntent and no
    // broadcast is sent.
    if (success) {
      setStatus(LoadStatus.SAVED);
      broadcastPlaylistSaved(filePath);
    }
    else {
      setStatus(LoadStatus.ERROR_SAVING);
      broadcastError(filePath, null);
    }
  }

	private void setStatus(LoadStatus newStatus)
	{
		status = newStatus;
		// commit() writes synchronously, so the stored status is current before any broadcast that
		// follows.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The status is stored by enum name so readStatus can turn it back with valueOf.
				editor.putString(PREF_STATUS, newStatus.name());
				editor.commit();
			}
		}
	}

  private void broadcastPlaylistLoaded(Playlist playlist, String filepath)
  {
    if (playlist == null) {
      return;
    }
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);

    localIntent.addCategory("android.intent.category.DEFAULT");

    // The current playlist is set before sending, so receivers that call getCurrentPlaylist see
    // the new playlist.
    currentPlaylist = playlist;

    localIntent.putExtra(EXTRA_FILENAME, filepath);
    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

    localBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistExpanded(Playlist playlist)
  {
    if (playlist == null) {
      return;
    }
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);

    localIntent.addCategory("android.intent.category.DEFAULT");

    currentPlaylist = playlist;

    localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

    localBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistNotLoaded(String filename)
  {
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);

    localIntent.addCategory("android.intent.category.DEFAULT");

    // The status here explains the failure: STALE, NOT_FOUND or ERROR_LOADING, as set by
    // loadPlaylist.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    localIntent.putExtra(EXTRA_FILENAME, filename);

    localBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastPlaylistSaved(String filepath)
  {
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);

    localIntent.addCategory("android.intent.category.DEFAULT");

    localIntent.putExtra(EXTRA_FILENAME, filepath);

    localBroadcastManager.sendBroadcast(localIntent);
  }

  private void broadcastError(String filepath, String playlistID)
  {
    Intent localIntent = new Intent();

    localIntent.setAction(ACTION_BROADCAST_ERROR);

    localIntent.addCategory("android.intent.category.DEFAULT");

    // The status name is always included. The filename and playlist id are added only when
    // non-null, so receivers must allow them to be absent.
    localIntent.putExtra(EXTRA_STATUS, status.name());
    if (filepath != null)
      localIntent.putExtra(EXTRA_FILENAME, filepath);
    if (playlistID != null) {
      localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
    }
    localBroadcastManager.sendBroadcast(localIntent);
  }

  /**
   * Reads the stored status rather than a field, so an activity can ask without binding to the
   * service.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    LoadStatus potentialStatus = readStatus(context);
    return (potentialStatus == LoadStatus.LOADING) || (potentialStatus == LoadStatus.EXPANDING);
  }
  static boolean isExpanding(ContextWrapper context) {
    LoadStatus potentialStatus = readStatus(context);
    return potentialStatus == LoadStatus.EXPANDING;
  }
  static boolean isSavingOrExpanding(ContextWrapper context) {
    LoadStatus potentialStatus = readStatus(context);
    return (potentialStatus == LoadStatus.SAVING) || (potentialStatus == LoadStatus.EXPANDING);
  }
  
	private static LoadStatus readStatus(ContextWrapper context) {
		LoadStatus result = LoadStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		// Without a stored value the result stays UNKNOWN. A stored string that is not a
		// LoadStatus name makes valueOf throw IllegalArgumentException.
		if ((prefs != null) && (prefs.contains(PREF_STATUS))) {
			result = LoadStatus.valueOf(prefs.getString(
					PREF_STATUS, LoadStatus.UNKNOWN.name()));
		}
		return result;
	}

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // The flags are set at once on the main thread, while the worker may still be inside a load or
    // expansion. super still queues the intent, and it later reaches the empty CANCEL branch.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
