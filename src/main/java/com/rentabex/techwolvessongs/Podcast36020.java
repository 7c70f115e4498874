/*
 * Shows one podcast's episode list in a RecyclerView and drives playback, downloads, ringtone
 * setting and track-info dialogs for it. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to LOAD a saved copy.
 * PlaylistManagerReceiver then adopts the loaded or expanded playlist, merges it with the audio
 * service's state and refreshes the adapter. onStart binds the audio and cache services and
 * registers four local broadcast receivers; onStop saves state, unbinds and unregisters them, so
 * each onStart is expected to be paired with an onStop. Context-menu and options-menu actions
 * reach the services either by direct calls on the bound service or by intents. CacheSyncTask
 * reconciles each item's cache status with the files on storage and the playing track.
 */
package com.rentabex.techwolvessongs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Adapter callbacks for track taps and context-menu creation are routed here, along with the
 * player buttons handled in onClick.
 */
public class Podcast36020 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.CacheStatusListener {

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * ringtone request parked in pendingPermission and pendingTrack.
	 */
	private static final int REQUEST_REWRITE_SETTINGS = 50;

	// Player type sent to the audio service for this activity
	private static final int PLAYER_TYPE_PODCAST = 2;

	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it with the
	 * "material" key.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
	/**
	 * Set true in onRetainCustomNonConfigurationInstance when the activity is being recreated for
	 * a configuration change, and reset to false in onPause.
	 */
	private boolean retainingConfig;

	/**
	 * -1 marks the theme id as not yet resolved; onCreate resolves it once, and the share actions
	 * use it to look up the app name.
	 */
	int themeId = -1;

	private LocalBroadcastManager localBroadcastManager;
	/**
	 * At most one sync task is kept; startCacheSync cancels the previous task before starting
	 * another, and onStop cancels and clears it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Gates the download and download-and-play context-menu entries; it is static, so its value is
	 * shared by every instance of this activity.
	 */
	private static boolean cacheEnabled;
	/**
	 * Set before bindService and cleared in onStop, so a second onStart before onServiceConnected
	 * arrives does not bind twice; onStop unbinds when either this or cacheServiceBound is set.
	 */
	private boolean cacheBindRequested;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private AudioCacheManager cacheManager;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * True when Playlist.isExpandable reports that the track resources must be expanded by the
	 * manager service; it decides between LOAD and a direct build, and gates saving in onStop and
	 * the ad refresh in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
	 * is false. Saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Held so the refresh animation can expand or collapse the item's action view; it is null
	 * whenever the menu has not been built or the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records that the refresh animation should be running even though the menu item did not exist
	 * yet; onCreateOptionsMenu replays it once the item appears.
	 */
	private boolean refreshProgress;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast36020_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast";
	}

	@Override
	protected boolean isParentReachable() {
		// Tells the base activity whether up-navigation to a parent screen is possible, according
		// to the shared navigation helper.
		return navigationHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Candidate parent activity class names come from a string-array resource rather than from
		// code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() 
	{
		// The audio_main layout must contain the recycler view that onCreate looks up by id.
		setContentView(R.layout.audio_main);
	}

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * When true, track 0 is played once both the playlist and the audio service are available;
	 * updatePlaylistAdapter and onServiceConnected both consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra; -1 means no request. It is
	 * reset to -1 once used, so the track is started once rather than on every adapter refresh.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Inflated once in onCreateDialog; onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll view position.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll offset of the track-info description, restored after recreation.
	 * showTrackInfo resets it to 0 so new details open at the top.
	 */
	int trackInfoScrollY;

	// Task getting track info, includes a cancel method
	TrackInfoFetchTask trackInfoTask;

	/**
	 * URL of a live stream whose metadata fetch is skipped; isNewBadHtml compares against it. It
	 * is volatile so a write from another thread is seen by the UI thread, and it is saved under
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * The playlist is handed to the manager through its static setter before the SAVE service
	 * starts, because the intent carries only the file name; reversing the order could save an
	 * older playlist.
	 */
	protected void savePlaylist() {
		// Action string, this context and the manager class together target the playlist manager
		// service explicitly.
		Intent intent = new Intent("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast36020_PlaylistManager.class);
		intent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME", "Podcast36020_playlist.json");
		Podcast36020_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Opens the episode detail screen for the tapped row, with the playlist shared through the
	 * manager's static holder.
	 */
	@Override
	public final void onTrackClick(int position) {
		// A negative position, such as a row no longer bound to the adapter, is ignored.
		if (position < 0) {
			return;
		}

		final Intent intent = new Intent(this, Podcast36020_Episode.class);
		// CLEAR_TOP brings an existing detail activity forward instead of stacking another one.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", position);
		Podcast36020_PlaylistManager.setCurrentPlaylist(playlist);
		// The interstitial ad is shown first; the ActivityLauncher starts the detail intent
		// afterwards.
		AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
	}

	/**
	 * Every entry added here uses the track position as its item id and the MENU_GROUP_* value as
	 * its group id; onContextItemSelected reads both. Which entries appear depends on the bound
	 * cache service, the item's cache status and the service's playback state.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		// A missing playlist or an out-of-range position leaves the menu empty.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.getItem(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// Without a bound cache service, only the track-info entry and the optional share entry
		// are added.
		if (audioCacheService != null) {
			// This branch covers remote, downloadable items that have no local copy yet.
			if (item != null && item.isDownloadable() && !item.isLocalFile()
					&& !audioCacheService.hasLocalCopy(item.url)) {
				if (cacheEnabled) {
					CacheItem.CacheStatus status = audioCacheService.getStatus(item.url);
					// Download entries appear only for a status that is not queued, downloading,
					// downloaded or playing. Download-and-play is also withheld while the item is
					// streaming; for example, a STREAMING item gets "download" but not "download
					// and play".
					if (status != CacheItem.CacheStatus.QUEUED
							&& status != CacheItem.CacheStatus.DOWNLOADING
							&& status != CacheItem.CacheStatus.DOWNLOADED
							&& status != CacheItem.CacheStatus.PLAYING) {
						if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING) {
							menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, position, 0, R.string
									.audio_context_menu_download_and_play);
						}
						menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
					}
				}
				// Cancel is offered only while a download is in progress.
				if (audioCacheService
						.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING) {
					menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string
							.audio_context_menu_cancel_download);
				}
				// Streaming is offered unless the item is already streaming, downloading,
				// downloaded or playing.
				CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(item.url);
				if (streamStatus != CacheItem.CacheStatus.STREAMING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADING
						&& streamStatus != CacheItem.CacheStatus.DOWNLOADED
						&& streamStatus != CacheItem.CacheStatus.PLAYING) {
					menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
				}

				// The row counts as the current track only when the service holds this same
				// playlist and this index is its current one.
				boolean isCurrentTrack =
					audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
				if (isCurrentTrack && audioService.isPlaying()) {
					menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
				}
				// Stop and rewind apply to the service's current track; for any other row, rewind
				// appears when the cache service has a saved position above 0.
				if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.url) > 0) {
					menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				// Local files and items already cached use the playlist's own playbackState rather
				// than querying the service's isPlaying.
				boolean isCurrentTrack =
					audioService != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& playlist.isCurrentIndex(position);
				AudioService.PlaybackState playbackState = playlist.playbackState;
				// Play is offered unless this row is the current track and is already playing.
				if (!isCurrentTrack
					|| playbackState != AudioService.PlaybackState.Playing) {
					menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
				}
				if (isCurrentTrack) {
					// Preparing counts as playing here, so a track still buffering can be paused.
					if (playbackState == AudioService.PlaybackState.Playing 
					    || playbackState == AudioService.PlaybackState.Preparing) {
						menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
					}
					if (playbackState != AudioService.PlaybackState.Stopped) {
						menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getProgress(item.url) > 0) {
					menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only when the cache service holds a local copy of the item.
				if (item != null && audioCacheService.hasLocalCopy(item.url)) {
					menu.add(MENU_GROUP_DELETE, position, 0, R.string.audio_context_menu_delete);
				}
			}
		}

		// The track-info entry is added in every case that reaches this point; share depends on
		// shareEnabled.
		menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
		if (shareEnabled) {
			menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
	}

	/*
	 * The save/restore instance state methods are called by the Android
	 * framework to save the activity state when the activity may be
	 * destroyed.  For example when the screen rotates.
	 *   onSaveInstanceState is called before the activity is stopped.
	 *   onRestoreInstaceState is called between the activity onStart and
	 *     onResume methods.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// The keys written here must match those read back in onCreate, which does all of the
		// restoring; the framework calls this before the activity may be destroyed.
		super.onSaveInstanceState(bundle);

		// Keep track of audio item we are getting track info for
		if (trackInfoItem != null) {
			// A non-null item means a track-info fetch was running, so after recreation onCreate
			// treats the dialog as still open.
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);
	
		// Keep track of whether or not we are showing the track info
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// Keep the track info details
		if ((showingTrackInfo) && (trackInfoView != null)) {
			// The scroll position is read from the live view only while the details dialog is
			// showing; otherwise the last stored trackInfoScrollY is not written.
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);

		// Refresh and expansion flags are saved so the refresh animation and the refresh menu item
		// come back after rotation.
		bundle.putBoolean("StartProgressWhenActionReady", refreshProgress);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Keep playing/paused status
		bundle.putString("StatusText", statusText);
	}

	/*
	 * The save/restore instance state methods are called by the Android
	 * framework to save the activity state when the activity may be
	 * destroyed.  For example when the screen rotates.
	 *   onSaveInstanceState is called before the activity is stopped.
	 *   onRestoreInstaceState is called between the activity onStart and
	 *     onResume methods.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		// Nothing is restored here; onCreate reads the saved bundle itself, so the values are in
		// place before the first adapter and menu setup.
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Sets up the list, restores saved dialog and refresh state, reads the auto-play request, then
	 * obtains the playlist either from the manager service or by building it directly from
	 * resources.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get local broadcast manager instance
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// The local broadcast manager is obtained first, because onStart registers all receivers
		// through it.
		setToolbarTitle(R.string.Podcast36020_activity_title);

		// Get the list view to show the tracks to be played
		recyclerView = findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip relayout when adapter contents change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Resolved only while still -1, so a value already set is kept.
		if (themeId == -1) {
			themeId = AppIdResolver.resolve(this);
		}

		// Set when track info is showing or being fetched
		boolean dialogExists;
		if (savedInstanceState != null) {

			// Set flag to indicate whether or not we are showing the track info
			dialogExists = savedInstanceState.getBoolean("ShowingTrackInfo");
			// dialogExists starts from whether the details dialog was showing and becomes true as
			// well when a fetch was in progress.
			showingTrackInfo = dialogExists;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// Get track info item for dialog 
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A saved fetch item means the progress dialog was open; onPrepareDialog will start
			// the fetch again for it.
			if (trackInfoItem != null) {
				dialogExists = true;
			}

			// Get track info details (if any)
			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// Keep playing/paused status
			statusText = savedInstanceState.getString("StatusText");
			// Re-applies the saved playing or paused status text to its view.
			if (statusText != null) {
				setStatusText(statusText);
			}

			refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			dialogExists = false;
		}

		final Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, meaning no track is started automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Setup the track list
		if (Podcast36020_PlaylistManager.isLoading(this)) 
		{
			// The manager is still working from an earlier instance, so no new LOAD is sent. The
			// flags are recomputed only on a fresh start, because a restore already brought them
			// back.
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36020_track_types, R.array.Podcast36020_track_files);
				needRefreshAction = playlistExpandable;
			}
			// When expansion is under way, the refresh animation is started (or deferred until the
			// menu exists) to match it.
			if (Podcast36020_PlaylistManager.isExpanding(this))
			{
				startRefreshAnimation();
			}
		} else {
			// The manager answers a LOAD with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
			// leads to expandPlaylist.
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36020_track_types, R.array.Podcast36020_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;

				// A saved playlist up to one day old is reused unless track info is showing
				long maxAge = (!showingTrackInfo && !dialogExists) ? DateUtils.DAY_IN_MILLIS : 0L;
				// maxAge is one day (86,400,000 ms) normally and 0 when a track-info dialog was
				// showing or being fetched, so in that case no saved playlist age is accepted as
				// one day old.
				Intent loadIntent =
					new Intent("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.action.LOAD",
							null,
							this,
							Podcast36020_PlaylistManager.class);
				loadIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME", "Podcast36020_playlist.json");
				loadIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(loadIntent);
			}
			else
			{
				// A non-expandable playlist is built synchronously from four parallel resource
				// arrays; addTracks returns the expander to keep using, so its result is
				// reassigned.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast36020/podcast_playlist_929112_352275_36020";
				expander = expander.addTracks(this, R.array.Podcast36020_track_files, R.array.Podcast36020_track_titles, R.array.Podcast36020_track_descriptions, R.array.Podcast36020_track_types);
				expander.sortMode = Playlist.SortMode.MANUAL;
				// The play order is taken from getShuffleMode, which is also used for loaded and
				// expanded playlists.
				expander.playOrder = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName = "com.rentabex.techwolvessongs.Podcast36020_Episode";
				// The built playlist is shown at once; updatePlaylistAdapter also starts a pending
				// auto-play if the service is already bound.
				playlist = expander.build();
				updatePlaylistAdapter();
			}
		}

		// Volume keys control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load the ads
		findViewById(R.id.contentAdLayout);
		AdLoader.load();

		// Keep track of the display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		// The rotation is recorded only when a default display is available.
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Called by the base activity when ad loading was postponed; it requests the ads again.
	 */
	@Override
	public void onDelayedAdLoad() {

		super.onDelayedAdLoad();

		// Load the ad(s)
		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		// Handle possible player UI actions
		int id = view.getId();
		// Play gives the service this playlist first, so the PLAY intent's index refers to it;
		// without a playlist, index 0 is sent.
		if (id == R.id.play) {
			if (audioService == null) {
				return;
			}

			audioService.setPlaylist(playlist);

			audioService.playerType = PLAYER_TYPE_PODCAST;
			
			final Intent intent =
				new Intent(
					audioService.getPlayAction(),
					null,
					Podcast36020.this,
					audioService.getClass());

			final int position = playlist != null ? playlist.getCurrentIndex() : 0;
			intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", position);
			intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			startService(intent);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();
		} else if (id == R.id.pause) {
			// Pause and stop need a bound service, because the intent action names come from it.
			if (audioService == null) {
				return;
			}

			// Immediately pause the audio
			final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.stop) {
			if (audioService == null) {
				return;
			}

			// Immediately stop the audio
			final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
			startService(intent);
		} else if (id == R.id.prev) {

			// Skip backwards on the playlist
			if (isServiceOnCurrentPlaylist()) {
				// When the service drives this playlist it moves the track itself; otherwise only
				// the local playlist's position changes and the list is redrawn to show it.
				final Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				// Shown when prev is pressed with no service on this playlist and no playlist
				// loaded.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {

			// Skip forwards on the playlist
			if (isServiceOnCurrentPlaylist()) {
				final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.moveToNext(Playlist.ChangeReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {

			// Work out the toggled shuffle mode
			Playlist.PlayOrder shuffleMode = getShuffleMode();
			String shuffleText;
			if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
				shuffleMode = Playlist.PlayOrder.SHUFFLE;
				shuffleText = getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
				shuffleText = getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {

			// Switch between three states for repeat:
			//   Repeat off
			//   Repeat one track
			//   Repeat all tracks
			String repeatText = null;
			// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; with no playlist
			// the cycle starts from OFF, so the first press selects ONE_TRACK.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeatMode) {
				case ONE_TRACK: {
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					repeatText = getString(R.string.repeating_all_songs);
				} break;

				case OFF: {
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					repeatText = getString(R.string.repeating_current_song);
				} break;

				case ALL_TRACKS: {
					repeatMode = Playlist.RepeatMode.OFF;
					repeatText = getString(R.string.repeat_is_off);
				} break;

				// An unknown repeat mode leaves everything unchanged.
				default: {
					return;
				}
			}

			// The new mode is applied to the service and playlist, stored in preferences and
			// announced with a toast.
			setRepeatMode(repeatMode, repeatText);
		}
	}

	// Context menu groups
	private static final int MENU_GROUP_SET_RINGTONE = 1;
	/**
	 * The three sound-setting group ids double as permission request codes, so
	 * onRequestPermissionsResult can tell which sound type was asked for; they must remain
	 * distinct, non-negative values.
	 */
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
	private static final int MENU_GROUP_SHARE = 4;
	private static final int MENU_GROUP_TRACK_INFO = 6;
	private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_GROUP_DOWNLOAD = 12;
	private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MENU_GROUP_STREAM = 14;
	private static final int MENU_GROUP_PLAY = 15;
	private static final int MENU_GROUP_PAUSE = 16;
	private static final int MENU_GROUP_STOP = 17;
	private static final int MENU_GROUP_REWIND = 18;
	private static final int MENU_GROUP_DELETE = 19;

	/**
	 * -1 means no pending request. These two fields carry the menu group and track index across
	 * the permission dialog and the system settings screen.
	 */
	private int pendingPermission = -1;
	private int pendingTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;	// Default from preferences called on start

	/**
	 * The item id is the track position set in onCreateTrackContextMenu and the group id selects
	 * the action; an id of -1 belongs to another menu and goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) 
	{
		int id = item.getItemId();
		if (id == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		if (groupId == MENU_GROUP_TRACK_INFO) {
			if (playlist != null) {
				final AudioItem audioItem = playlist.getItem(id);
				if (audioItem != null) {
					audioItem.source.isLiveStream();

					// Save the item being fetched so we can cancel if need be
					trackInfoItem = audioItem;
					// Storing the item before showDialog matters: onPrepareDialog reads
					// trackInfoItem to decide which fetch to start.
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}

		Intent intent = null;
		switch (groupId)
		{
			// Setting a sound is a chain: write-settings access first, then the storage
			// permission, then setAsSound. Each step can pause on a dialog and resume from the
			// pending fields.
			case MENU_GROUP_SET_RINGTONE:
			case MENU_GROUP_SET_NOTIFICATION_SOUND:
			case MENU_GROUP_SET_ALARM_SOUND: {
				boolean enabled;
				switch (groupId) {
					case MENU_GROUP_SET_RINGTONE: {
						enabled = ringtoneEnabled;
					} break;

					case MENU_GROUP_SET_NOTIFICATION_SOUND: {
						enabled = notificationEnabled;
					} break;

					default: {
						enabled = alarmEnabled;
					} break;
				}
				// A disabled sound type consumes the selection without doing anything.
				if (enabled) {
					if (canWriteSettings()) {
						checkStoragePermission(groupId, id);
					} else {
						requestWriteSettingsPermission(groupId, id);
					}
				}
				return true;
			}

			case MENU_GROUP_SHARE: {
				if (shareEnabled) {
					if (playlist != null) {
					   final AudioItem audioItem =
						   playlist.getItem(id);
					   if (audioItem != null) {
						   String trackLabel = buildTrackLabel(audioItem);
						   // The share text comes from buildTrackLabel, with a fallback built from
						   // the app name when the label is empty.
						   String shareText = (trackLabel.length() == 0)
							   ? getString(R.string.listening_to, AppIdResolver.getAppName(this, themeId))
							   : trackLabel;
						   intent = new Intent(Intent.ACTION_SEND);
						   intent.setType("text/plain");
						   intent.putExtra(Intent.EXTRA_TEXT, shareText);
					   } else {
						   Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					   }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
				return true;
			}

			// Live streams and non-downloadable items are skipped.
			case MENU_GROUP_DOWNLOAD_AND_PLAY: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						// A new notification id serves as the PendingIntent request code, so each
						// queued auto-play keeps its own extras instead of reusing an earlier
						// PendingIntent with flags 0.
						final int notificationId = NotificationIds.nextId();
						final PendingIntent autoPlayIntent = createPlayIntent(this, playlist, id, audioItem.title, notificationId);
						if (autoPlayIntent == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							return true;
						}
						// A bound cache service is called directly; otherwise the same request is
						// sent as a DOWNLOAD intent, which starts the service if needed.
						if (audioCacheService != null) {
							audioCacheService.downloadFile(
								audioItem.url,
								false,
								true,
								autoPlayIntent);
						} else {
							intent =
								new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
							intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", true);
							intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(intent);
						}
						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
				}
				return true;
			}

			// Same routing as download-and-play but without auto-play, so the track is only
			// stored.
			case MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.url, false);
						} else {
							intent =
								new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
							intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				return true;
			}

			// Cancelling needs the bound service; without it the selection is consumed with no
			// effect.
			case MENU_GROUP_CANCEL_DOWNLOAD: {
				if ((playlist != null) && (audioCacheService != null)) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.url);
					}
				}
				return true;
			}

			// Streaming and playing share one path: playTrack resumes from any saved cache
			// position.
			case MENU_GROUP_STREAM:
			case MENU_GROUP_PLAY: {
				playTrack(id);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			}

			// Only allow pause/stop controls if the service playlist is the same
			case MENU_GROUP_PAUSE:
			// The service is only acted on when it is playing this same playlist and this row is
			// its current track, so a stale menu cannot pause another playlist.
			case MENU_GROUP_STOP: {
				if ((audioService != null)
					&& (playlist != null)
					&& playlist.isSamePlaylist(audioService.getPlaylist())
				    && playlist.isCurrentIndex(id)) {
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setForcePlay(true);

					final Intent playerIntent = new Intent(
						(groupId == MENU_GROUP_PAUSE) ? audioService.getPauseAction() : audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(playerIntent);
				}
				return true;
			}

			// For the service's current track this seeks to 0 and clears the saved position; for
			// other tracks only the saved cache position is cleared. The list is redrawn only when
			// something was reset.
			case MENU_GROUP_REWIND: {
				if ((audioService != null) && (playlist != null)) {
					boolean progressReset = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setForcePlay(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(id), 0);
						}
						progressReset = true;
					} else if (audioCacheService != null) {
						// The saved progress is keyed by the playlist's URI for this index, not by
						// item.url.
						audioCacheService.setProgress(playlist.getUri(id), 0);
						progressReset = true;
					}

					// Refresh view
					if (progressReset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}

			// Deletes the cached file directly, or through a DELETE intent when the cache service
			// is not bound.
			case MENU_GROUP_DELETE: {
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(id);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteFile(audioItem.url);
						} else {
							intent =
								new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE",
										null,
										getApplicationContext(),
										AudioCacheService.class);
							intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				return true;
			}

			default: {
				return super.onContextItemSelected(item);
			}
		}
	}

	/**
	 * Records the pending request first, because the rationale dialog and
	 * onRequestPermissionsResult both read it later. If the permission is already granted, the
	 * group id is mapped to a RingtoneManager type and the pending request is cleared.
	 */
	private void checkStoragePermission(int groupId, int index) {

		pendingPermission = groupId;
		pendingTrack = index;

		if (ContextCompat.checkSelfPermission(this,
		                Manifest.permission.WRITE_EXTERNAL_STORAGE)
		        != PackageManager.PERMISSION_GRANTED) {

		    // Permission is not granted
		    // Should we show an explanation?
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this,
		            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        // The rationale dialog's OK button requests the permission with the pending group
		        // id as request code; cancel, back or any other button clears the pending request.
		        showAlertDialog(getString(R.string.file_save_permission_request),
		        		new DialogInterface.OnClickListener() {
		        			@Override
		        			public void onClick(DialogInterface dialog, int which) {
				        		switch (which) {
									case DialogInterface.BUTTON_NEGATIVE: {

										// Clear pending permission request
										pendingPermission = -1;
										pendingTrack = -1;
									} break;

									case DialogInterface.BUTTON_POSITIVE: {
										ActivityCompat.requestPermissions(Podcast36020.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermission);
									} break;

									default: {

										// Clear pending permission request
										pendingPermission = -1;
										pendingTrack = -1;
									} break;
								}
							}
						}, new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									// Clear pending permission request
									pendingPermission = -1;
									pendingTrack = -1;
								}
							}
						);
		    } else {

		        // No explanation needed, we can request the permission.
		        ActivityCompat.requestPermissions(this,
		                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
		                groupId);
		    }
		} else {

			// Already have all needed permissions
			switch (groupId) {
				// Each of the three group ids maps to its RingtoneManager type; any other id sets
				// nothing.
				case MENU_GROUP_SET_RINGTONE: {
					setAsSound(index, RingtoneManager.TYPE_RINGTONE);
				} break;

				case MENU_GROUP_SET_NOTIFICATION_SOUND: {
					setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				} break;

				case MENU_GROUP_SET_ALARM_SOUND: {
					setAsSound(index, RingtoneManager.TYPE_ALARM);
				} break;

				default: {
				} break;
			}

			// Clear pending permission request
			pendingPermission = -1;
			pendingTrack = -1;
		}
	}

	/**
	 * Keeps the pending request while the user is sent to the system write-settings screen;
	 * onActivityResult picks it up when they return.
	 */
	private void requestWriteSettingsPermission(int groupId, int index) {

		pendingPermission = groupId;
		pendingTrack = index;

		showAlertDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_NEGATIVE: {

								// Clear pending permission request
								pendingPermission = -1;
								pendingTrack = -1;
							} break;

							case DialogInterface.BUTTON_POSITIVE: {
								// The package URI opens the write-settings page for this app
								// directly rather than the general list.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:" + getPackageName()));
								startActivityForResult(intent, REQUEST_REWRITE_SETTINGS);
							} break;

							default: {

								// Clear pending permission request
								pendingPermission = -1;
								pendingTrack = -1;
							} break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear pending permission request
						pendingPermission = -1;
						pendingTrack = -1;
					}
				}
		);
	}

	/**
	 * One listener handles both buttons and tells them apart by the which argument; back or an
	 * outside tap goes to the cancel listener instead.
	 */
	private void showAlertDialog(String message,
		                         DialogInterface.OnClickListener listener,
		                         DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * The request code is the menu group id set in checkStoragePermission. An empty result array,
	 * which the platform delivers when the request is interrupted, counts as a denial.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case MENU_GROUP_SET_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
				}
			} break;

			case MENU_GROUP_SET_NOTIFICATION_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
			} break;

			case MENU_GROUP_SET_ALARM_SOUND: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
				}
			} break;

			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			} break;
		}
		// The pending request is cleared in every case, granted or not, so a later result cannot
		// replay it.
		pendingPermission = -1;
		pendingTrack = -1;
	}

	/**
	 * Ids for managed dialogs: the framework builds each one once in onCreateDialog and calls
	 * onPrepareDialog on every showDialog.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;

	// Track info related variables
	boolean showingTrackInfo;
	/**
	 * Non-null while a track-info fetch is pending; it is saved, so after recreation the progress
	 * dialog restarts the fetch.
	 */
	AudioItem trackInfoItem;

	@Override
	protected Dialog onCreateDialog(int id) 
	{
		switch (id) {
			// The inflated view is kept in a field because onPrepareDialog fills it and
			// onSaveInstanceState reads its scroll position.
			case DIALOG_TRACK_INFO: {

				// Inflate the track info view
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// OK and cancel both clear the flag, so a later recreation does
								// not reopen the details.
								showingTrackInfo = false;
							}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {

								showingTrackInfo = false;
							}
					})
					.create();
			}

			// Indeterminate progress dialog shown while metadata or tags are fetched.
			case DIALOG_GETTING_TRACK_INFO: {

				// Get the track info dialog
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the task and removes the dialog, so the next
							// showDialog builds a fresh one. When no task is stored, nothing is
							// removed.
							if (trackInfoTask != null) {

								// Try and cancel the task
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;

								// Dismiss the progress dialog
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						}
				});

				return dialog;
			}
		}
		return super.onCreateDialog(id);
	}

	// Variables for showing track info
	String trackTitle;
	/**
	 * Filled by showTrackInfo or the fetch listeners, saved across recreation, and read by
	 * onPrepareDialog; an empty or null value hides that section.
	 */
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;

	/**
	 * Called by fetch listeners when a result arrives. Task state is cleared at once on the
	 * calling thread, and all dialog work is posted to the handler, which runs on the UI thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
		trackInfoTask = null;
		trackInfoItem = null;

		// With no handler the result is dropped and no dialog appears.
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {

					// Remove track info progress dialog
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					// Set track info fields
					if ((metadata != null)
						&& (metadata != TrackMetadata.empty())) {
						// With stream metadata, a song title is added under the episode title
						// after a blank line; for example "Episode 4" and "Song" give "Episode 4",
						// two line breaks, then "Song".
						String newline = System.getProperty("line.separator");
						trackTitle =
							(metadata.getSongTitle().length() > 0)
							? item.title + newline + newline + metadata.getSongTitle()
							: item.title;
						// The stream summary is five lines: online status, current and unique
						// listeners, peak listeners, maximum listeners and bitrate.
						String online = getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners = getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners);
						String peakListeners = getString(R.string.metadata_peak_listeners, metadata.peakListeners);
						String maxListeners = getString(R.string.metadata_max_listeners, metadata.maxListeners);
						String bitrate = getString(R.string.metadata_bitrate, metadata.bitrate);
						trackShoutcast = online + newline + currentListeners + newline + peakListeners + newline + maxListeners + newline + bitrate;
					} else {
						// Without metadata, the title is the item title and the stream section
						// stays empty, which hides it.
						trackTitle = item.title;
						trackShoutcast = "";
					}
					// Artist, album and year are blanked, so values left from a previous track are
					// not shown.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = item.description;
					trackInfoScrollY = 0;

					// The flag is set before showDialog because onPrepareDialog fills the view
					// only when it is true.
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					isNewBadHtml(item.url);
				}
			});
		}
	}

	/**
	 * The fetch is over, so cancelling the progress dialog finds no task and a restore starts
	 * none. Called by the track-info listeners.
	 */
	void resetTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/**
	 * The details dialog opens at its top.
	 */
	void updateTrackInfo() {
		trackInfoScrollY = 0;
	}

	// The details views are filled by onPrepareDialog when the dialog is shown
	void refreshViews() {
	}

	/**
	 * Returns true when the URL is non-null and differs from lastBadHtml; for example, a null URL
	 * or one equal to the stored value gives false, which skips the live metadata fetch.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null) && !url.equals(lastBadHtml);
	}

	/**
	 * Runs on every showDialog. For the progress dialog it starts the fetch that fits the item:
	 * stream metadata, asset tags or downloaded tags. For the details dialog it fills the views
	 * from the fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) 
	{
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_GETTING_TRACK_INFO: {

				// Start fetching the info for the selected item
				final AudioItem audioItem = trackInfoItem;
				// No item to fetch (for example after a cancel) posts the error runnable instead.
				if (audioItem == null) {
					if (handler != null) {
						handler.post(new Podcast36020ErrorRunnable(this));
					}
					break;
				}

				if (audioItem.source.isLiveStream()) {
					// Live streams fetch stream metadata unless the URL is the one stored in
					// lastBadHtml; in that case empty metadata is shown immediately.
					if (isNewBadHtml(audioItem.url)) {
						trackInfoItem = audioItem;
						MetadataFetchTask streamTask = new MetadataFetchTask(new Podcast36020MetadataListener(this, audioItem));
						trackInfoTask = streamTask;
						streamTask.execute(new String[]{audioItem.url});
					} else {
						showTrackInfo(audioItem, TrackMetadata.empty());
					}
					break;
				}

				// Stored again so the item stays associated with the task until a listener resets
				// it.
				trackInfoItem = audioItem;

				// Shows the tags read from a file or asset
				final TrackInfoFetchTask.Listener fileInfoCallback = new Podcast36020InfoListener(this, audioItem);

				// Asset paths are relative to the playlist folder; for example folder "audio" and
				// url "ep1.mp3" open "audio/ep1.mp3", while a null or empty folder uses the url
				// alone.
				if (audioItem.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(fileInfoCallback);
					trackInfoTask = assetTask;
					try {
						String url = audioItem.url;
						String folder = playlist.folder;
						String assetPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
					} catch (IOException e) {
						// If the asset cannot be opened, the task state is cleared and the info
						// runnable reports for the item, so the progress dialog is not left
						// waiting.
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Podcast36020InfoRunnable(this, audioItem));
						}
					}
					break;
				}

				// Any other item has its tags fetched by downloading from its URL.
				InfoDownloadTask urlTask = new InfoDownloadTask(fileInfoCallback);
				trackInfoTask = urlTask;
				urlTask.execute(new String[]{audioItem.url});
			} break;

			case DIALOG_TRACK_INFO: {

				// Fill in the dialog based on current instance variables
				if (showingTrackInfo && (trackInfoView != null)) {

					// Show the title
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					// An empty or missing title shows the "no title" string rather than a blank
					// line.
					if (titleTextView != null) {
						String titleText = ((trackTitle != null) && (trackTitle.length() > 0)) ? trackTitle
														  	  												   : getString(R.string.track_has_no_title);
						titleTextView.setText(titleText);
					}

					// Heading, divider line and text are shown or hidden together; the same
					// pattern repeats for the album, year, stream and description sections.
					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if ((trackArtist != null) && (trackArtist.length() > 0)) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					// Show the album
					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					// Show the year
					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if ((trackYear != null) && (trackYear.length() > 0)) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					// Show the ShoutCast info
					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					// Show the description
					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if ((trackDescription != null) && (trackDescription.length() > 0)) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							// Restore scrolling position
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							// The scroll is posted so it runs after the new text is laid out;
							// ScrollView clamps scrollTo to the current content height, so
							// scrolling earlier could land short.
							if (scrollView != null) {
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}
			} break;
		}		
	}

	/**
	 * Receives cache-service broadcasts while registered between onStart and onStop.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// Runs before the action is examined, so it applies to every cache broadcast.
			updateListState();
			String action = intent.getAction();

			if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED".equals(action)
				|| "com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String uri = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if ((uri != null)
					&& (uri.length() > 0)
					&& (playlist != null)) {
					playlist.indexOfUri(uri);
				}
			} else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

				// Trigger notify on the adapter to get it to refresh.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				// A status change only redraws the list; the adapter reads statuses from the cache
				// service.
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED".equals(action)) {
				final String uri = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if ((uri != null)
					&& (uri.length() > 0)) {
					// The deletion toast appears only when the URI belongs to this playlist.
					if ((playlist != null)
							&& (playlist.indexOfUri(uri) != -1)) {
						Toast.makeText(Podcast36020.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILENAME");
				// Only the two cache files this activity selects and preloads trigger a sync and
				// redraw; loads of other files are ignored.
				if ((filename != null)
						&& (filename.equals("audio_cache.dat") || filename.equals("Podcast36020_cache.dat"))) {
					startCacheSync();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED".equals(action)) {
			} else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR".equals(action)) {

				// Show an error message
				String message = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
				// Error broadcasts without a message show nothing.
				if ((message != null) && message.length() > 0) {
					Toast.makeText(Podcast36020.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/*
	 * Receiver class for being notified when process to set ringtone is
	 * all done.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			// No feedback is shown for either result
			String action = intent.getAction();
			// Both results are matched but produce no feedback.
			if (!"com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.rentabex.techwolvessongs.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives playlist manager results. LOADED and EXPANDED both adopt the manager's playlist and
	 * carry over the playback state; NOT_LOADED starts an expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		
			String action = intent.getAction();
			if ("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares the service with the old
				// playlist: playback continues when the service has no playlist or the same one.
				boolean continuePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The repeat mode from preferences and the play order from getShuffleMode override
				// whatever the loaded file held.
				Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Podcast36020_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					// Merging happens before the adapter update, so the list shows the service's
					// current track and state.
					mergeServicePlaylist(playlist);
					updatePlaylistAdapter();
					// The adopted playlist is saved right after loading.
					savePlaylist();

					if (continuePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					updatePlaylistHeader();
					updatePlayerControls();
					updateListState();
					supportInvalidateOptionsMenu();
				}
			} else if ("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {			
				// Nothing usable was saved, so the playlist is expanded from its resources.
				expandPlaylist();
			} else if ("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as the loaded case but without an explicit save, because the
				// expand request asks the manager to save after expanding.
				boolean continuePlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist savedPlaylist = Podcast36020_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					mergeServicePlaylist(playlist);
					updatePlaylistAdapter();

					if (continuePlaying) {
						audioService.setPlaylist(playlist);
						audioService.playerType = PLAYER_TYPE_PODCAST;
					}
					updateListState();
					supportInvalidateOptionsMenu();
				}
				// The animation stops even when no playlist came back.
				stopRefreshAnimation();
			} else if ("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusText = intent.getStringExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.STATUS");
				if (statusText != null) {
					// The status extra must be the exact name of a LoadStatus constant;
					// Enum.valueOf throws IllegalArgumentException for any other string.
					LoadStatus status = LoadStatus.valueOf(statusText);
					switch (status) {
						case ERROR_EXPANDING: {
							stopRefreshAnimation();
						} break;

						case ERROR_SAVING:
						case ERROR_LOADING:
							break;

						default: {
						} break;
					}
				}
			}
		}
	}

	// Takes over the position and state of the service playlist when it is the same playlist
	private void mergeServicePlaylist(Playlist newPlaylist) {
		// Does nothing when the service is unbound or the new playlist is null. If the service
		// holds no playlist, the new one is simply handed over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureLoaded();
				// When the service playlist matches the current one, the position is not
				// recovered. A service playlist with a different identity leaves the service
				// untouched.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The current index is recovered from the service: by its index when that
					// still points at the playing item, otherwise by matching the playing item,
					// then its URL. For example, an episode playing at index 3 that moved to index
					// 5 after a refresh is found at 5.
					int index = servicePlaylist.getCurrentIndex();
					if ((index == -1) || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.url);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one out of range leaves the new playlist's position as it
					// was.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's playback state, so its rows show playing or
				// paused correctly.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
		}
	}
			
	/**
	 * Creates the adapter on the first call and otherwise swaps its playlist. It then restores the
	 * list scroll position and runs any pending auto-play.
	 */
	private void updatePlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}

		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36020));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheManager(audioCacheService);
				}
			}
		}

		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// "listIndex" is the first fully visible row saved by savePlaybackState; 0 when
			// nothing was saved.
			int listIndex = preferences.getInt("listIndex", 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null)
		{
			boolean isSame = false;
			// The requested track starts only if the service is stopped, or paused on a different
			// playlist; a paused track of this same playlist is left alone. The request is cleared
			// either way.
			if (autoPlayTrack >= 0) {
				isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
    				playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSame))
				{
					playTrack(0);
				}
			} else {
				// With no auto-play request there is nothing more to do.
				return;
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Starts at SEQUENTIAL, so the fallback through the playlist and the service runs only when
	 * that starting value is null.
	 */
	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null)
			{
				shuffleMode = playlist.playOrder;
			} else if (audioService != null) {
				shuffleMode = audioService.getPlayOrder();
			} else {
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Called from onPause and before a refresh. It saves the first fully visible row (0 when none
	 * is fully visible), the playback state name and the current track to the activity's private
	 * preferences; commit writes synchronously.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == -1) {
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Service objects and status receivers
	private AudioService audioService;

	/**
	 * audioServiceBound turns true in onServiceConnected; audioServiceBindRequested turns true at
	 * bindService, so neither onStart nor playTrack binds twice.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested = false;
	/**
	 * These flags gate the ringtone, notification, alarm and share context actions and the share
	 * toolbar action.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean showShareAction = false;
	private AudioServiceReceiver audioReceiver;

	/**
	 * Ignores every broadcast while the service drives a different playlist, so another screen's
	 * playback does not change this list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		
			String action = intent.getAction();
			
			// Ignore any updates from service that is not driving the playlist
			if (!isServiceOnCurrentPlaylist()) {
				return;
			}

			if ("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED".equals(action)) {
				intent.getStringExtra("com.rentabex.techwolvessongs.extra.STATE");
				intent.getIntExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null)
				{
					// The seek position is in milliseconds and is shown both on the seek bar and
					// as formatted time text.
					int position = intent.getIntExtra("com.rentabex.techwolvessongs.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.formatMillis(position));
				} else {
					// Without a seek bar, the controls are refreshed instead.
					updatePlayerControls();
				}
			} else if ("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				updateNowPlayingText();
			} else if ("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.rentabex.techwolvessongs.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					// A playback error replaces the status line with the message.
					setStatusText(errorMessage);
				}
			}
		}
	}
		
	/**
	 * The binder is a ServiceBinder whose reference yields the service instance.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

			audioService = (AudioService) ((ServiceBinder)service).serviceReference.get();

			audioServiceBound = true;
			updatePlayerControls();
	
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist with the same identity, that
				// instance is adopted so both share one position and state. If the service has no
				// playlist or an empty one, it is given this one. A different playlist in the
				// service leaves both unchanged.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = PLAYER_TYPE_PODCAST;
						audioService.setForcePlay(updateListState());
						updateListState();
						PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = PLAYER_TYPE_PODCAST;
					audioService.setForcePlay(updateListState());
				}
				updateListState();
				// After binding, the cache status is synchronised and any pending auto-play
				// request is run.
				startCacheSync();
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// The menu is rebuilt so "go to current track" reflects the newly bound service.
			supportInvalidateOptionsMenu();
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
			// Only the bound flag is cleared; the service reference is kept until onDestroy.
			audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		@Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
			// Selects the generic cache and preloads the podcast cache; the LOADED broadcasts for
			// these two files trigger a sync.
			audioCacheService = (AudioCacheService) ((ServiceBinder)service).serviceReference.get();
			cacheServiceBound = true;

			// Set the cache file(s) being used to the generic cache and the
			// podcast specific cache.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast36020_cache.dat");
			updateListState();
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
			{
	    		audioService.setForcePlay(true);
			}

			// Tell the adapter the cache service
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				// The adapter gets the service so each row can show its cache status.
				adapter.setCacheManager(audioCacheService);
			}

			startCacheSync();
        }

		@Override
        public final void onServiceDisconnected(ComponentName className) {
			cacheServiceBound = false;
			// The adapter loses its cache manager so rows stop querying a disconnected service.
			cacheManager = null;
			updateListState();
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheManager(null);
			}
        }
    };

	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time view between visible and invisible; it does nothing until
	 * the view has been found.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public final void run() {
			if (timeCurrentView != null) {
				timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			// Runs once per second while playing: it reschedules itself on the seek bar only while
			// the service reports playing. A position of -1 shows "0:00".
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast36020.this.progressUpdater, 1000L);
					}
					return;
				}
				// Without a seek bar, the controls are refreshed instead of rescheduling.
				updatePlayerControls();
			}
		}
	};

	// Android UI fields
	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView statusTextView;
	private Toast toast = null;

	// Status/state fields
	private int noColor = -536870913;
	private int noSwatchColor = -536870913;
	/**
	 * Set from the toolbar swatch callback; -1 there leaves the previous value.
	 */
	private int toolbarColor;
	private String statusText;

	/**
	 * Created on the thread that builds the activity, the UI thread, so runnables posted from
	 * fetch callbacks touch views safely.
	 */
	private final Handler handler = new Handler();
	/**
	 * -1 until onCreate reads the display rotation.
	 */
	private int lastRotation = -1;

	/**
	 * Returning from the write-settings screen: if access is now granted and a request is pending,
	 * the chain continues to the storage permission step; otherwise the pending request is
	 * dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode,
		                            int resultCode,
		                            Intent data) {
		if (requestCode == REQUEST_REWRITE_SETTINGS) {
			if (canWriteSettings()) {

				//  Save file on setting possible
				if ((pendingPermission != -1)
					&& (pendingTrack != -1)) {
					checkStoragePermission(pendingPermission, pendingTrack);
				}
			} else {

				// Reset file request
				pendingPermission = -1;
				pendingTrack = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Before API 23 (M), writing system settings needs no runtime grant, so this reports true.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * The view is looked up lazily; playTrack and onStop clear the cached reference so the next
	 * call finds it again.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.track_title);
		}
		if (statusTextView != null) {
			statusTextView.setText(statusText);
		}
	}

	private void setTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Each call starts a new task and cancels the earlier one, so onStop cancels the only one
	 * still running.
	 */
	private void startCacheSync() {
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	/**
	 * False when the cache service is unbound or the name is null or empty; otherwise the local
	 * path comes from the cache service and is checked on the file system.
	 */
	private boolean fileExists(String filename) {
		return (audioCacheService != null)
			&& (filename != null)
			&& (filename.length() > 0)
			&& new File(audioCacheService.getLocalPath(filename)).exists();
	}

	// This activity shows no player controls
	private static boolean updatePlayerControls() {
		return false;
	}

	// This activity shows no now playing text
	private static boolean updateNowPlayingText() {
		return false;
	}

	// This activity shows no playlist header
	private static boolean updatePlaylistHeader() {
		return false;
	}

	/**
	 * Callers pass this result to setForcePlay.
	 */
	private static boolean updateListState() {
		return true;
	}

	/**
	 * Static, so a PLAY request can be built for the service without an instance. The intent
	 * carries the track index, player type, playlist id, manager prefix and, when non-empty, the
	 * title.
	 */
	static PendingIntent createPlayIntent(
		Context context,
		Playlist playlist,
		int trackIndex,
		String playTitle,
		int requestCode) {
		final Intent intent =
			new Intent("com.rentabex.techwolvessongs.audio.action.PLAY",
				null,
				context,
				AudioService.class);
		intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
		if (playlist != null) {
			intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_ID", playlist.playlistId);
		}
		intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast36020_PlaylistManager.getActionPrefix());
		if ((playTitle != null) && !playTitle.isEmpty()) {
			intent.putExtra("com.rentabex.techwolvessongs.extra.TITLE", playTitle);
		}

		// A nested LOAD pending intent is included, so the service can reload the saved playlist
		// file itself.
		final Intent loadIntent =
			Podcast36020_PlaylistManager.createLoadIntent(context, "Podcast36020_playlist.json");
		// A fresh id as request code keeps this pending intent from matching an earlier one; with
		// flags 0 a match would return the old one with its old extras.
		final PendingIntent loadPendingIntent =
			PendingIntent.getService(context, NotificationIds.nextId(), loadIntent, 0);
		intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return PendingIntent.getService(
			context,
			requestCode,
			intent,
			0);
	}

	// Menu systems service the active playlist, not the current playlist
	private boolean isServiceOnCurrentPlaylist() {
		return (audioService != null)
			   && (playlist != null)
			   && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Seeds the manager with an empty playlist shell that carries the identity, sort mode, play
	 * order and detail class, then asks it to fill the shell from the four resource arrays. The
	 * result arrives as PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		final Intent expandIntent =
			new Intent(
				"com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast36020_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.playlistId = "Podcast36020/podcast_playlist_929112_352275_36020";
		expander.sortMode = Playlist.SortMode.MANUAL;
		expander.playOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName = "com.rentabex.techwolvessongs.Podcast36020_Episode";
		Podcast36020_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast36020_track_files);
		expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast36020_track_titles);
		expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast36020_track_descriptions);
		expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast36020_track_types);
		expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME", "Podcast36020_playlist.json");
		// Asks the manager to save the expanded playlist, which is why the expanded branch of the
		// receiver does not save it.
		expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		// The animation runs until PLAYLIST_EXPANDED or an expansion error stops it.
		startRefreshAnimation();
	}

	/**
	 * Moves the playlist to the position even when no service is bound, but starts playback only
	 * when both the adapter item and the service exist.
	 */
	protected void playTrack(int position) {

		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		final AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;
		if ((audioItem != null)
			&& (audioService != null)) {
			audioService.setPlaylist(playlist);
			audioService.playerType = PLAYER_TYPE_PODCAST;
			audioService.setForcePlay(true);
			final Intent intent = 
				new Intent(
						audioService.getPlayAction(),
						null,
						Podcast36020.this,
						audioService.getClass());

			intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", position);
			// A saved cache position of 0 or more is sent as the seek target, so a half-heard
			// episode resumes where it stopped.
			if (audioCacheService != null) {
				int savedPosition = audioCacheService.getProgress(audioItem.url);
				if (savedPosition >= 0) {
					intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", savedPosition);
				}
			}
			startService(intent);

			// Cleared so the next status update looks the view up again.
			statusTextView = null;

			// If the service is not bound yet, the same PLAY intent is used for binding so its
			// connection callback can follow up.
			if (!audioServiceBound) {
				audioServiceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hands the item, playlist folder and sound type to SetRingtoneService after checks; the
	 * result comes back as a broadcast to SetRingtoneReceiver.
	 */
	private void setAsSound(final int index, final int ringtoneType) {
		// External storage must be mounted; otherwise a toast names the sound type that could not
		// be set.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

			// Confirm ability to set ringtone 
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// Live streams have no file, so they cannot become a sound.
					if (item.source.isLiveStream()) {
						Toast.makeText(Podcast36020.this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {

						//  Default to a phone when no telephony manager is available
						boolean isPhone = true;
						// A missing telephony manager counts as a phone. A device reporting
						// PHONE_TYPE_NONE cannot take a ringtone but can still take notification
						// and alarm sounds.
						TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							if (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
								isPhone = true;
							} else {
								isPhone = false;
							}
						}
						if (!isPhone && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
							Toast.makeText(
								Podcast36020.this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG)
								.show();
						} else {
							final Intent intent = new Intent(Podcast36020.this, SetRingtoneService.class);
							intent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast36020.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}	
			} else {
				Toast.makeText(Podcast36020.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
				Toast.makeText(Podcast36020.this,
					getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name; callers in this file pass only the three
	 * types handled here, and any other value throws.
	 */
	private String getSoundTypeName(int soundType) {
		String soundTypeName = null;
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				soundTypeName = getString(R.string.ringtone);
			} break;

			case RingtoneManager.TYPE_NOTIFICATION: {
				soundTypeName = getString(R.string.notification_sound);
			} break;

			case RingtoneManager.TYPE_ALARM: {
				soundTypeName = getString(R.string.alarm_sound);
			} break;

			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return soundTypeName;
	}

	/**
	 * Evaluates to "podcast_event".
	 */
	private static String getAnalyticsEventName() {
		return "Podcast".toLowerCase() + "_event";
	}

	/**
	 * handled starts true; cases that cannot act set it false, so the superclass gets the item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = true;
		Intent intent;
		switch (item.getItemId()) {
			// Opens the details for the current track only when the service plays this playlist
			// and an index is set; otherwise a toast says there is no current track.
			case R.id.goto_current_track: {
				boolean shown = false;
				if ((playlist != null) && (audioService != null)) {
					final boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
					final int currentIndex = playlist.getCurrentIndex();
					if (isSame && (currentIndex != -1)) {
						intent = new Intent(Podcast36020.this, Podcast36020_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast36020_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
						shown = true;
					}
				}
				if (!shown) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} break;

			case R.id.preferences: {
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
			} break;

			// The scroll position and playback state are saved before expanding, so they can be
			// restored when the refreshed list arrives.
			case R.id.refresh: {
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			} break;

			// Repeat choices need a playlist; without one the item goes to the superclass.
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				} else {
					handled = false;
				}
			} break;

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				} else {
					handled = false;
				}
			} break;

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				} else {
					handled = false;
				}
			} break;

			// Both shuffle entries leave the item to the superclass.
			case R.id.shuffle_mode_off: {
				Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
				handled = false;
			} break;

			case R.id.shuffle_mode_on: {
				Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
				handled = false;
			} break;
					
			case R.id.share: {
				String shareText = "";
				if ((audioService != null) && audioService.hasNowPlaying()) {

					// Now-playing text that is empty or equals the "no track" string is left out
					// of the share text.
					String trackTitle = audioService.getNowPlayingText();
					if ((trackTitle != null)
						&& (trackTitle.length() > 0)
						&& !trackTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, trackTitle);
					}

					// Try to get the URL from the player
					AudioItem audioItem = audioService.getCurrentItem();
					// The playing item's URL is appended after a space, giving "<listening to
					// text> <url>", or the URL alone when there was no text.
					if (audioItem != null) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText = shareText + audioItem.url;
					}
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					// Without a playing service, the playlist's current item is described instead.
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}
				// The last fallback names the app.
				if (shareText.length() == 0) {
					String appTitle = AppIdResolver.getAppName(this, themeId);
					shareText = getString(R.string.listening_to, appTitle);
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);			
			} break;

			case R.id.stop: {
				if (audioService != null) {
					final Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(playerIntent);
				}
			} break;

			default: {
				handled = false;
			}
		}

		if (!handled) {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	/**
	 * Builds the share line: the title, optional details in parentheses, then the URL, all wrapped
	 * in the "listening to" string. For example title "Ep 5", artist "Host", no album and a date
	 * give "Ep 5 (Host, <date>) <url>".
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String trackLabel = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null)
				&& (title.length() > 0)) {
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasDate = (date != null) && (date.length() > 0);
				if (hasArtist || hasAlbum || hasDate) {
					// Details are joined with ", " in the order artist, album, date, each only
					// when non-empty.
					String detailedTitle = title + " (";
					if (hasArtist) {
						detailedTitle = detailedTitle + artist;
						if (hasAlbum) {
							detailedTitle = detailedTitle + ", " + album;
						}
						if (hasDate) {
							// Dates are parsed and shown as a date with an abbreviated month.
							detailedTitle = detailedTitle + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
						}
					}
					else {
						if (hasAlbum) {
							detailedTitle = detailedTitle + album;
							if (hasDate) {
								detailedTitle = detailedTitle + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
						else {
							if (hasDate) {
								detailedTitle = detailedTitle + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
							}
						}
					}
					title = detailedTitle + ")";
				}
				// A non-empty title is followed by a space and the URL.
				trackLabel = ((title.length() > 0) ? title + " " : title) + audioItem.url;
			}
			else
			{
				// With no title, the URL alone becomes the label; with neither, the label is empty
				// but still wrapped.
				String url = audioItem.url;
				if ((url != null)
					&& (url.length() > 0)) {
					trackLabel = audioItem.url;
				}
			}
		}
		return getString(R.string.listening_to, trackLabel);
	}

	/**
	 * The list position and playback state are saved each time the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		savePlaybackState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Ads are refreshed on restart only for expandable playlists.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdLoader.refreshAds();
		}
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Reads the default play mode, binds both services and registers the four receivers. The null
	 * checks keep each receiver registered at most once until onStop clears it.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getDefaultPlayMode(this);

		// Bind to the audio service
		if (!audioServiceBound && !audioServiceBindRequested) {
			// The audio service is bound with a START action carrying the podcast player type.
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", PLAYER_TYPE_PODCAST);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Start and bind to the audio cache service
		if (!cacheServiceBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it.
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (cacheServiceBound && (audioCacheService != null)) {
			// Already bound: the cache files are selected again in case another screen switched
			// them.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast36020_cache.dat");
		}

		if (cacheReceiver == null) {
			// All receivers use the default category and are registered with the local broadcast
			// manager, so only broadcasts from within this app reach them.
			IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				localBroadcastManager.registerReceiver(cacheReceiver, filter);
			}
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED");
			filter.addAction("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.rentabex.techwolvessongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				localBroadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rentabex.techwolvessongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rentabex.techwolvessongs.Podcast36020.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Podcast36020_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds even when the bind was only requested, because bindService has already
		// registered the connection.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
		}

		// The adapter is detached from the cache service before it is unbound, so rows stop
		// querying it.
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheManager(null);
		}

		// A cache save is requested before unbinding.
		AudioCacheService.requestSave(this, audioCacheService);
		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			audioCacheService = null;
		}

		// Each receiver is unregistered and set to null, so the next onStart registers a new one.
		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		if (audioReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so they are looked up again after a restart.
		statusTextView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	protected void onDestroy() {
		// A running track-info fetch is cancelled so it cannot report to a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int secondaryColor) {
		// -1 from the swatch callback keeps the previous toolbar colour.
		if (color != -1) {
			toolbarColor = color;
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Applies the repeat mode to the service and the playlist, stores it, and shows the message
	 * when one is given.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		// Remember the repeat mode
		SharedPreferences sharedPreferences = getSharedPreferences("com.rentabex.techwolvessongs.SoundBoardActivity", MODE_PRIVATE);
		// Stored by enum name in a shared preferences file that getRepeatModeFromPrefs reads back.
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Show the message, if specified
		if ((message != null) && (message.length() > 0)) {
			// One toast is reused, so quick repeated taps replace its text instead of queueing
			// several toasts.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		final MenuItem gotoCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
		if (gotoCurrentTrackMenuItem != null) {
			// "Go to current track" is visible only when the service plays this playlist and a
			// current index is set.
			boolean currentTrackEnabled = (playlist != null) && (audioService != null);
			if (currentTrackEnabled) {
				boolean isSame = playlist.isSamePlaylist(audioService.getPlaylist());
				final int currentIndex = playlist.getCurrentIndex();
				currentTrackEnabled = isSame && (currentIndex != -1);
			}
			gotoCurrentTrackMenuItem.setVisible(currentTrackEnabled);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private Playlist.RepeatMode getRepeatModeFromPrefs() {
		String savedMode = getSharedPreferences("com.rentabex.techwolvessongs.SoundBoardActivity", MODE_PRIVATE).getString("REPEAT_MODE", null);
		// Stored names go through Enum.valueOf, which throws for an unknown name. A missing value
		// falls back to the playlist's mode, or OFF without a playlist.
		Playlist.RepeatMode repeatMode = (savedMode != null) ? Playlist.RepeatMode.valueOf(savedMode) : null;
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * The playlist shown in the list. It is null until it is built or loaded, and it may be
	 * replaced by the service's instance of the same playlist.
	 */
	private Playlist playlist;

	private void startRefreshAnimation() {
		boolean startProgressWhenActionNeedsRefresh = true;
		if (refreshItem != null) {
			// With the menu item present the animation starts now; otherwise refreshProgress
			// records it so onCreateOptionsMenu can start it later.
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenActionNeedsRefresh = false;
		}
		refreshProgress = startProgressWhenActionNeedsRefresh;
	}

	/**
	 * Collapses the refresh action view if present and clears the deferred-start flag.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		refreshProgress = false;
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu newMenu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, newMenu);
		// The share action is shown as a toolbar icon when enabled and removed otherwise.
		if (showShareAction) {
			MenuItem shareItem = newMenu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			newMenu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is set, and a deferred animation is
		// started now that the item exists.
		if (needRefreshAction) {
			refreshItem = newMenu.findItem(R.id.refresh);
			if (refreshProgress) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			newMenu.removeItem(R.id.refresh);
		}

		// The superclass builds the rest of the menu from the same inflater.
		return super.onCreateOptionsMenu(inflater, newMenu, true);
	}

	/*
	 * Brings the cache status of the playlist items in line with the files
	 * on storage and with the track the audio service is playing.
	 */
	final class CacheSyncTask extends AsyncTask {

		@Override
		protected final Object doInBackground(Object[] params) {
			// Each service is read once, because onStop and onDestroy clear these fields while
			// this runs.
			final AudioCacheService audioCacheService = Podcast36020.this.audioCacheService;
			// Reading these fields into locals once keeps a single view of each service for the
			// whole pass.
			final AudioService audioService = Podcast36020.this.audioService;
			boolean changed = false;
			if ((playlist != null) && (audioCacheService != null)) {
				// Both flags come from the same storage check, so downloads resume only when
				// storage is available.
				boolean storageReadable = StorageUtils.isAvailable();
				boolean canDownload = StorageUtils.isAvailable();
				// With the audio service bound, the status of the playing track is updated too;
				// without it, only stored files are checked.
				if (audioService != null) {
					boolean isServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// Items of another playlist are compared with an empty item instead of the
					// service's current item.
					AudioItem currentItem = isServicePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.url;
						boolean isCurrentItem = audioItem.isSameAs(currentItem);
						// An item marked available whose file is missing or unreadable loses its
						// retained flag. A DOWNLOADED item that is not marked available is
						// retained if its file exists, and reset to NONE otherwise.
						if (audioCacheService.isCached(url)) {
							CacheItem cacheItem = audioCacheService.getItem(url);
							if (cacheItem.available) {
								if (!(storageReadable && fileExists(url))) {
									audioCacheService.setRetained(url, false);
									changed = true;
								}
							} else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
								if (storageReadable && fileExists(url)) {
									audioCacheService.setRetained(url, true);
								} else {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
								changed = true;
							}
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued downloads are restarted when storage allows, except for live
							// streams and items that cannot be downloaded.
							if (canDownload && (status == CacheItem.CacheStatus.QUEUED)) {
								if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
									audioCacheService.download(audioItem.url, false);
								}
							} else if (((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING))
									&& (!isServicePlaylist || !isCurrentItem)) {
								// PLAYING or STREAMING left on a track that is not the service's
								// current one is corrected to STOPPED.
								audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						// The service's current track gets STREAMING, PLAYING or PAUSED to match
						// the service.
						if (isServicePlaylist && isCurrentItem) {
							CacheItem.CacheStatus playingStatus;
							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									playingStatus = CacheItem.CacheStatus.STREAMING;
								} else {
									playingStatus = CacheItem.CacheStatus.PLAYING;
								}
							} else {
								// A current track that is neither playing nor paused keeps its
								// status.
								if (!audioService.isPaused()) {
									continue;
								}
								playingStatus = CacheItem.CacheStatus.PAUSED;
							}
							audioCacheService.setStatus(url, playingStatus);
							changed = true;
						}
					}
				} else {
					// Without the audio service, only the file checks run.
					int count = playlist.size();
					for (int i = 0; (i < count) && !isCancelled(); i++) {
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String url = audioItem.url;
						// Available items whose file still exists, and items not in DOWNLOADED
						// status, are skipped without counting as a change.
						if (audioCacheService.isCached(url)) {
							CacheItem cacheItem = audioCacheService.getItem(url);
							if (cacheItem.available) {
								if (storageReadable && fileExists(url)) {
									continue;
								}
								audioCacheService.setRetained(url, false);
							} else {
								if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
									continue;
								}
								if (storageReadable && fileExists(url)) {
									audioCacheService.setRetained(url, true);
								} else {
									audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
								}
							}
							changed = true;
						}
					}
				}
			} else if (playlist != null) {
			}
			// The Boolean result tells onPostExecute whether any status changed.
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed && (recyclerView != null)) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
