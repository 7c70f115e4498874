/*
 * Detail screen for one podcast track that shows its title, date, description and place in a
 * playlist, and drives playback and downloads through two bound services. onStart picks the
 * playlist and track, binds AudioService and AudioCacheService and registers three local broadcast
 * receivers; onStop saves the cache, unbinds both services and unregisters the receivers, so every
 * path that touches a service checks its field for null. The play and pause buttons, the context
 * menu and the options menu call startPlayback, pausePlayback and the cache service's methods.
 * Service callbacks and broadcasts flow back through showTrack, refreshSeekBar, setStatusText and
 * updateDownloadMenuItems to keep the seek bar, status text and menu items in step with playback
 * and cache state. Most of those updates apply only when an "ours" test passes: the service holds
 * the same playlist and is on this page's track index.
 */
package com.rentabex.techwolvessongs;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * The page is identified by the pair playlist and trackIndex; the repeated "ours" test compares
 * that pair with the service's playlist and currentTrackIndex before any live position or state is
 * shown here.
 */
public class Podcast36018_Episode extends AndromoActivity
{
	// Context menu item ids
	private static final int MENU_ITEM_DOWNLOAD_PLAY = 11;
	private static final int MENU_ITEM_DOWNLOAD = 12;
	private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
	private static final int MENU_ITEM_STREAM = 14;
	private static final int MENU_ITEM_PLAY = 15;
	private static final int MENU_ITEM_PAUSE = 16;
	private static final int MENU_ITEM_STOP = 17;
	private static final int MENU_ITEM_REWIND = 18;
	private static final int MENU_ITEM_DELETE = 19;

	/**
	 * Starts at -1 so that onCreate resolves the id only once per instance; the resolved value is
	 * used to build the podcast title in showTrack.
	 */
	int podcastId = -1;

	/**
	 * -1 means no track is shown yet. showTrack sets it only when the playlist has an item at the
	 * index, and onSaveInstanceState stores it under "Track" so it survives recreation.
	 */
	private int trackIndex = -1;
	/**
	 * May be swapped for the service's own playlist object in onServiceConnected, so that
	 * getCurrentIndex and getCurrentItem then reflect what the service is actually playing.
	 */
	private Playlist playlist;
	/**
	 * While false, onCreateOptionsMenu removes the share item from the inflated menu.
	 */
	private boolean showShareAction = false;

	/**
	 * These four menu item references are filled in onCreateOptionsMenu and stay null until the
	 * menu is first built, which is why every updater checks them for null.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Used by the play button; onStart overwrites it from the podcast preferences each time the
	 * screen becomes visible.
	 */
	private PlayerType preferredPlayerType = PlayerType.STREAM;
	/**
	 * While false, onCreateContextMenu adds no download entries and onPrepareOptionsMenu hides the
	 * download, cancel and delete options menu items.
	 */
	private static boolean downloadsEnabled = false;

	/**
	 * audioConnected is set once a live service arrives in onServiceConnected; audioBinding is set
	 * as soon as bindService is called, so onStart does not bind twice and onStop unbinds even
	 * when the connection never completed.
	 */
	private boolean audioConnected;
	private boolean audioBinding;
	private AudioService audioService;
	/**
	 * Both listeners are created once; updatePlayPauseButtons switches buttonsView between them,
	 * so a click on the button area pauses while playing and plays otherwise.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private ProgressBar downloadProgress;
	private LocalBroadcastManager localBroadcastManager;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private SeekBar seekBar;
	private TextView statusTextView;
	/**
	 * Flipped on every blinker run, so successive runs alternate the current time text between
	 * visible and invisible.
	 */
	private boolean statusVisible;

	// Toggles the visibility of the current time text
	private Blinker blinker = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if (timeCurrentView != null)
			{
				// Show or hide first, then flip the flag, so the next run does the opposite;
				// nothing happens while the time view has not been looked up yet.
				if (statusVisible)
				{
					timeCurrentView.setVisibility(View.VISIBLE);
				}
				else
				{
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				statusVisible = !statusVisible;
			}
		}
	});

	/**
	 * Mirror the audio service fields: the binding flag blocks a second bind in onStart and, with
	 * the connected flag, tells onStop whether to unbind.
	 */
	private boolean audioCacheConnected;
	private boolean audioCacheBinding;
	private AudioCacheService audioCacheService;

	/**
	 * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
	 * whether the parent screen can be reached.
	 */
	private static AndromoActivity.NavigationHelper parentNavigationChecker = new AndromoActivity.NavigationHelper();
	private int toolbarColor;
	/**
	 * Default tint for the controls until applyThemeColor replaces it with a colour taken from the
	 * toolbar theme or swatch.
	 */
	private int tintColor = 0xdfffffff;

	/**
	 * Created with the activity and used only to post the delayed status reset after a cached file
	 * is deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * Each receiver is non-null exactly while registered: onStart creates and registers it only
	 * when null, and onStop unregisters it and sets it back to null.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheReceiver;

	/**
	 * Reconciles this page's playlist with whatever the audio service already holds, then
	 * refreshes the seek bar, the menus and the paused state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get the AudioService
			ServiceBinder binder = (ServiceBinder)service;
			// The service comes out of the binder's reference; the null check below covers a
			// reference that no longer yields a service, in which case nothing is marked as
			// connected.
			audioService = (AudioService)binder.serviceReference.get();

			// Interact with the service if it's valid
			if (audioService != null)
			{
				audioConnected = true;

				// Look for the playlist and track item
				refreshSeekBar();
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// Three cases: the service has no tracks, so it is given ours; it holds the
					// same playlist, so we adopt its object; or it holds a different one, which is
					// replaced only when idle.
					if (servicePlaylist == null || servicePlaylist.size() == 0)
					{	// Nothing on the service - so send it what we've got
						audioService.setPlaylist(playlist);
						// The value 2 tags the playlist as set from this kind of screen; the
						// branch for a null playlist below and AudioServiceReceiver only accept a
						// service playlist carrying this same value.
						audioService.playerType = 2;
					}
					else if (playlist.isSamePlaylist(servicePlaylist))
					{	// The service already has this playlist - use the service's version instead
						// Adopting the service's object means later getCurrentIndex calls report
						// the track the service is on rather than a stale local copy.
						playlist = servicePlaylist;
					}
					else
					{	// The service contains something different - replace it with ours, but only if it's not active
						boolean updatePlaylist = true;
						// Preparing, Playing and Paused count as active; any other state, Stopped
						// included, lets this page's playlist take over the service.
						if (servicePlaylist.playbackState == AudioService.PlaybackState.Preparing
								|| servicePlaylist.playbackState == AudioService.PlaybackState.Playing
								|| servicePlaylist.playbackState == AudioService.PlaybackState.Paused)
						{	// It's active - don't update
							updatePlaylist = false;
						}
						if (updatePlaylist)
						{	// It's not active - update
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}

					// Update the menu items so that only appropriate ones will be shown
					supportInvalidateOptionsMenu();

					// Check the playback status - if we're paused, and the current track
					// is the one on this page, then show it as paused
					if (audioService != null)
					{
						if (playlist.getCurrentIndex() == trackIndex)
						{
							// When the service is paused on this page's track and holds the same
							// item, the blinker is stopped here on connecting.
							if (audioService.playbackState == AudioService.PlaybackState.Paused)
							{
								AudioItem track = playlist.getCurrentItem();
								if (track != null && track.isSameAs(audioService.getCurrentItem()))
								{
									stopStatusBlink();
								}
							}
						}
					}
				}
				else
				{	// Get the playlist and set this track's UI
					// This page was opened without a playlist, so it takes the service's one, but
					// only when it was set with player type 2 and names this screen.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0)
					{	// Got one - use it if it's the current activity
						int playerType = audioService.playerType;
						if (playerType == 2)
						{
							String activityName = Podcast36018_Episode.this.getClass().getName();
							// Either an exact class name match or the service's activityName
							// appearing anywhere in this class's full name counts as belonging to
							// this screen; showTrack then shows the service's current track.
							if (activityName.equals(servicePlaylist.className) || activityName.contains(servicePlaylist.activityName))
							{	// It's for the current activity
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// Only the connected state is cleared here; audioBinding stays set so onStop still calls
		// unbindService for this connection.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Release the AudioService
			audioConnected = false;
			audioService = null;
		}
	};

	/**
	 * On connecting, loads the cache data and then restores this track's cache status, saved
	 * position and download menu items.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// Get the AudioCacheService
			ServiceBinder binder = (ServiceBinder)service;
			audioCacheService = (AudioCacheService)binder.serviceReference.get();
			// Set before the null check, unlike the audio connection, so a binder without a live
			// service still counts as connected and onStart will not bind again.
			audioCacheConnected = true;

			// Preload the cache
			if (audioCacheService != null)
			{
				// The same two files are selected and preloaded in onStart when already connected;
				// AudioCacheServiceReceiver refreshes the menu when a LOADED broadcast names
				// either file.
				audioCacheService.selectFile("audio_cache.dat");
				audioCacheService.preload("Podcast36018_cache.dat");
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{	// Look in the cache for this file status
						updateCacheStatus(track.url);
						// When the service is already playing this exact track, refreshSeekBar and
						// the updater show the live position, so the saved position is restored
						// only when it is not.
						boolean playingFromThisPlaylist = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
						if (!playingFromThisPlaylist)
						{	// Restore saved progress
							restoreSavedProgress(track.url);
						}
					}

					// Download, cancel and delete visibility all depend on the cache service, so
					// they are recomputed now that it is available.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Release the AudioCacheService
			audioCacheConnected = false;
			audioCacheService = null;
		}
	};

	/**
	 * Polls the service once a second while it plays and copies the position to the seek bar and
	 * time text, but only for this page's track.
	 */
	private Runnable seekBarUpdater = new Runnable()
    {
        @Override
        public void run()
        {
			if (seekBar != null && audioService != null)
			{
				if (audioService.isPlaying() || audioService.isPaused())
				{
					boolean ours = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
					if (ours)
					{
						int position = audioService.getPosition();
						// A position of zero or less is shown as the start of the track, 0:00.
						if (position > 0)
						{
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.formatMillis(position));
						}
						else
						{
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					// Rescheduling only while playing makes the chain end on its own after a pause
					// or stop; refreshSeekBar starts a new chain when playback resumes.
					if (audioService.isPlaying())
					{	// Only refresh when we're playing
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
        }
    };

	/**
	 * Looks the seek bar up lazily and keeps it; onStop clears the field, so the next call after a
	 * restart looks it up again.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * Prefers the cache's own status for the file and falls back to the playback status given. For
	 * example a DOWNLOADED file shows DOWNLOADED while playing, but a file with status NONE, or no
	 * cache service, shows the fallback such as PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheStatus(final String fileUrl, final CacheItem.CacheStatus playbackFallback)
	{
		CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) status = audioCacheService.getStatus(fileUrl);
		if (status != CacheItem.CacheStatus.NONE) return status;	// Cache has a definitive status for this file
		return playbackFallback;
	}

	/**
	 * A value of 0xFFFFFFFF asks for the text colour of the toolbar theme; any other value becomes
	 * the tint directly. If the theme attribute resolves to 0 the previous tint is kept. The tint
	 * is then applied to the play and pause icons and to the five text views.
	 */
	private void applyThemeColor(int color)
	{
		if (color == 0xFFFFFFFF)
		{
			int toolbarTheme = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				Context toolbarContext = ThemeUtils.getThemedContext(this, toolbarTheme);
				color = ThemeUtils.resolveTextColor(toolbarContext);
				tintColor = color;
			}
		}
		else
		{
			tintColor = color;
		}

		// Set the colour of the icons and text
		ImageView playButton = findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseButton = findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeCurrentText = findViewById(R.id.time_current);
		if (timeCurrentText != null)
		{
			timeCurrentText.setTextColor(tintColor);
		}

		TextView statusText = findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(tintColor);
		}

		TextView timeTotalText = findViewById(R.id.time_total);
		if (timeTotalText != null)
		{
			timeTotalText.setTextColor(tintColor);
		}

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(tintColor);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(tintColor);
		}
	}

	/**
	 * Starting the service keeps it running independently of this screen's binding; binding is
	 * then needed only if not yet connected, because onServiceConnected refreshes the seek bar
	 * itself.
	 */
	private void startPlaybackService(Intent intent)
	{	// Start the service if it's not already running
		startService(intent);

		// If we haven't connected to the service, do that as it will get bound to
		// this activity - otherwise we need to refresh the seekbar as it won't
		// refresh on its own otherwise
		if (!audioConnected)
		{
			// Marks the bind as pending so onStop unbinds even if the connection has not arrived
			// before the screen stops.
			audioBinding = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else
		{
			refreshSeekBar();
		}
	}

	/**
	 * Adds an entry only if its id is not already in the menu, so each id appears at most once.
	 */
	private static void addContextMenuItem(ContextMenu menu, int menuId, int titleId)
	{
		MenuItem foundItem = menu.findItem(menuId);
		if (foundItem == null)
		{
			menu.add(0, menuId, Menu.NONE, titleId);
		}
	}

	/**
	 * STOPPED and READY clear the status line; every other status shows its label text.
	 */
	private void setStatusText(CacheItem.CacheStatus cacheStatus)
	{
		if (statusTextView == null)
		{
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null)
		{
			if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
			{	// Clear the status text
				statusTextView.setText("");
			}
			else
			{
				statusTextView.setText(cacheStatus.getLabel(this));
			}
		}
	}

	/**
	 * Routes playback by source: local or asset tracks are played directly; remote non-live tracks
	 * play from the cache when a local copy exists, otherwise stream or download by the given
	 * player type. A track matching neither branch gets only the playlist handoff. Every play path
	 * first stores the seek bar position in the cache and sends it as the start position.
	 */
	private void startPlayback(PlayerType defaultPlayerType)
	{
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			// Hand the current playlist to the audio service
			if (audioService != null)
			{
				// The playlist is handed over before the PLAY intent so the track index in the
				// intent refers to this page's playlist on the service.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setForcePlay(true);
			}
			AudioItem track = playlist.getItem(trackIndex);
			if (track != null)
			{
				if (track.isLocalFile() || track.isAsset())
				{	// Play the local file
					Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
					// Playback starts at whatever the seek bar shows, which may be a position
					// restored from the cache or one the user dragged to while not playing.
					int seekPosition = getSeekPosition();
					intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);

					// Set the seek position in the audio cache service
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(track.url, seekPosition);
					}

					// Local files and assets always show PLAYING, never STREAMING.
					CacheItem.CacheStatus playbackStatus = CacheItem.CacheStatus.PLAYING;

					setStatusText(playbackStatus);
					startPlaybackService(intent);
				}
				else if (!track.source.isLiveStream() && track.isRemote())
				{	// Remote file, not yet downloaded

					// A remote track needs the cache service to know whether a local copy exists,
					// so without it the user gets a toast and nothing starts.
					if (audioCacheService == null)
					{	// No cache service
						Toast.makeText(Podcast36018_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						return;
					}

					// Ask the AudioCache if it's been downloaded
					if (audioCacheService.hasLocalCopy(track.url))
					{	// We've got it in the cache
						Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
						intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
						int seekPosition = getSeekPosition();
						intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);

						// Set the seek position in the audio cache service
						audioCacheService.setProgress(track.url, seekPosition);

						CacheItem.CacheStatus playbackStatus = CacheItem.CacheStatus.PLAYING;
						// Shows STREAMING instead of PLAYING only when the service is on this same
						// URL and reports that it is streaming.
						if (audioService != null && isPlayingFile(audioService.getCurrentItem().url))
						{
							if (audioService.isStreaming())
							{	// Playing from remote file
								playbackStatus = CacheItem.CacheStatus.STREAMING;
							}
						}

						setStatusText(playbackStatus);
						startPlaybackService(intent);
					}
					else
					{	// Not in the cache - play the file according to the default player type

						// With no local copy, the STREAM player type streams now; any other type
						// downloads the file instead of playing.
						if (defaultPlayerType == PlayerType.STREAM)
						{	// Stream audio

							Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
							intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
							int seekPosition = getSeekPosition();
							intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);

							// Set the seek position in the audio cache service
							audioCacheService.setProgress(track.url, seekPosition);

							CacheItem.CacheStatus playbackStatus = CacheItem.CacheStatus.STREAMING;
							// The reverse of the cached case: STREAMING unless the service is
							// already on this URL and playing it from local storage.
							if (audioService != null && isPlayingFile(audioService.getCurrentItem().url))
							{
								if (audioService.isPlayingLocal())
								{	// Playing from cache
									playbackStatus = CacheItem.CacheStatus.PLAYING;
								}
							}

							setStatusText(playbackStatus);
							startPlaybackService(intent);
						}
						else
						{	// Download the audio for playback

							// Check whether we can start downloading the file
							if (canDownload(track.url))
							{
								String url = track.url;
								if (url == null || url.length() <= 0) return;	// No filename for this item

								// Downloads need available storage; otherwise a toast explains why
								// nothing happened.
								if (StorageUtils.isAvailable())
								{
									// Set the seek position in the audio cache service
									audioCacheService.setProgress(track.url, getSeekPosition());

									// download reports failure by returning false, which is shown
									// to the user as a toast.
									if (!audioCacheService.download(url, true))
									{	// Couldn't start the download
										Toast.makeText(Podcast36018_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{	// Storage is not available to store the file
									Toast.makeText(Podcast36018_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Exactly one of the play and pause buttons is visible, and the button area's click listener
	 * is switched to match.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null)
		{	// Swap the listener so we stop/start playback
			buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
		}
		if (playButton != null)
		{
			playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Returns false without a cache service or when the status is QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING; any other status, NONE included, allows a download.
	 */
	private boolean canDownload(String url)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(url);

		if (cacheStatus == CacheItem.CacheStatus.QUEUED) return false;
		if (cacheStatus == CacheItem.CacheStatus.DOWNLOADING) return false;
		if (cacheStatus == CacheItem.CacheStatus.DOWNLOADED) return false;
		if (cacheStatus == CacheItem.CacheStatus.PLAYING) return false;
		return true;
	}

	/**
	 * Fills the page for one playlist index and brings the seek bar, status text, buttons and
	 * menus in line with it. It returns before changing anything when there is no playlist or no
	 * item at the index, for example for -1.
	 */
	private void showTrack(int trackIndex)
	{
		if (playlist == null) return;
		AudioItem track = playlist.getItem(trackIndex);
		if (track == null) return;

		this.trackIndex = trackIndex;
		String title = track.title;
		String description = track.description;
		String date = "";
		// A parseable date becomes a relative span at minute resolution with abbreviated units and
		// months, such as three hours ago; an unparseable date is shown as the raw string.
		if (track.date != null && track.date.length() > 0)
		{
			Date parsedDate = DateParser.parse(track.date);
			Date now = new Date();
			if (parsedDate != null)
			{
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
				date = track.date;
			}
		}

		TextView titleText = findViewById(R.id.title_text);
		if (titleText != null)
		{
			titleText.setText(title);
		}
		TextView trackText = findViewById(R.id.track_text);
		// The parameter shadows the field; the text is one-based, so index 0 of a 12-item playlist
		// reads as 1 of 12.
		if (trackIndex != -1 && playlist != null)
		{
			String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if (trackText != null)
			{
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (trackText != null)
			{
				trackText.setVisibility(View.GONE);
			}
		}
		TextView dateText = findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateText != null)
			{
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (dateText != null)
			{
				dateText.setVisibility(View.GONE);
			}
		}
		TextView descriptionText = findViewById(R.id.description_text);
		if (descriptionText != null)
		{
			// Only a null description is replaced by the no-description text; an empty string is
			// shown as empty.
			descriptionText.setText((description == null) ? getString(R.string.no_description) : description);
		}
		TextView artistHeading = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0)
		{
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{	// No artist - so hide that section
			if (artistHeading != null)
			{
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null)
			{
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null)
			{
				artistText.setVisibility(View.GONE);
			}
		}

		// Look in the cache for this file status
		String url = track.url;
		// The cache status is written first and the playback state branch below may overwrite it,
		// so the playback state wins when both apply.
		updateCacheStatus(url);
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) cacheStatus = audioCacheService.getStatus(url);
		// The download progress bar stays visible only while the cache reports DOWNLOADING for
		// this URL.
		if (cacheStatus != CacheItem.CacheStatus.DOWNLOADING)
		{	// Hide the progress bar
			hideDownloadProgress();
		}

		// Restore saved progress
		restoreSavedProgress(url);

		// Set the time settings
		if (track.duration > 0)
		{
			// The duration is multiplied by 1000 so the bar counts the same units as getPosition
			// and formatMillis; a duration of 95 gives a maximum of 95000.
			int trackLength = track.duration;
			setTotalTimeText(TimeFormatter.formatSeconds(trackLength));
			SeekBar seekBar = getSeekBar();
			if (seekBar != null)
			{
				seekBar.setMax(trackLength * 1000);
			}
		}

		// Update the goto track menu item if it's available
		updateGotoTrackItem();

		// Update the menu items so that only appropriate ones will be shown
		updateDownloadMenuItems();

		// Check the playback status and update the buttons and status text
		if (audioService != null)
		{
			// Button state here follows the service's overall playing flag, not only whether this
			// page's track is the one playing.
			updatePlayPauseButtons(audioService.isPlaying());

			// The same four-state handling as the STATE_CHANGED broadcast in AudioServiceReceiver,
			// applied when a track is first shown.
			AudioService.PlaybackState playbackState = audioService.getPlaybackState();
			if (playbackState == AudioService.PlaybackState.Playing)
			{
				refreshSeekBar();
				startStatusBlink();
				setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
			}
			else if (playbackState == AudioService.PlaybackState.Paused)
			{
				stopStatusBlink();
				setStatusText(CacheItem.CacheStatus.PAUSED);
			}
			else if (playbackState == AudioService.PlaybackState.Stopped)
			{
				resetSeekBar();
				startStatusBlink();
				setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
			}
			else if (playbackState == AudioService.PlaybackState.Preparing)
			{
				startStatusBlink();

				// Show the buffering text while a remote, uncached track is being prepared
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// no cache file and streaming audio
						if (currentItem.isRemote())
						{
							// The buffering text is shown only for a remote track with no local
							// copy; with a cached copy the status set above stays.
							if (audioCacheService == null || !audioCacheService.hasLocalCopy(currentItem.url))
							{
								String bufferingStr = getString(R.string.buffering);
								setStatusMessage(bufferingStr);
							}
						}
					}
				}
			}
		}

		String activityTitle = getActivityTitleForAnalytics();
		String podcastTitle = "Podcast (" + AppIdResolver.getAppName(this, podcastId) + ")";
	}

	/**
	 * True when the service holds this page's playlist, whatever track it is on.
	 */
	private boolean isPlaylistCurrent()
	{
		return (audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * True for QUEUED or DOWNLOADING; used to offer Cancel Download in the context menu and the
	 * options menu.
	 */
	private boolean isQueuedOrDownloading(String url)
	{
		if (audioCacheService == null) return false;
		CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(url);
		if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING)
		{
			return true;
		}
		return false;
	}

	/**
	 * Stricter than isPlaylistCurrent: the service must also be on this page's track index.
	 */
	private boolean isCurrentTrackActive()
	{
		return ((audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
	}

	/**
	 * Compares the given URL with this page's track URL, not with the service's item; a null or
	 * empty URL is always false.
	 */
	private boolean isPlayingFile(String fileUrl)
	{
		if (fileUrl == null || fileUrl.length() <= 0) return false;
		String currentFile = getCurrentFileUrl();
		return (fileUrl.equals(currentFile));
	}

	/**
	 * Acts only when the service is on this page's track; the PAUSED status is written to the
	 * cache before the PAUSE intent is sent.
	 */
	private void pausePlayback()
	{
		boolean ours = ((audioService != null && playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
		if (ours)
		{
			if (audioCacheService != null) audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
			Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	private void setStatusMessage(String message)
	{
		if (statusTextView == null)
		{
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null)
		{
			statusTextView.setText(message);
		}
	}

	/**
	 * The seek bar progress, or 0 when the bar is missing; startPlayback passes it as the start
	 * position.
	 */
	private int getSeekPosition()
	{
		int seekPosition = 0;
		SeekBar seekBar = getSeekBar();
		if (seekBar != null)
		{
			seekPosition = seekBar.getProgress();
		}
		return seekPosition;
	}

	private void updateCacheStatus(String url)
	{
		if (audioCacheService != null)
		{
			CacheItem.CacheStatus cacheStatus = audioCacheService.getStatus(url);
			setStatusText(cacheStatus);
		}
	}

	/**
	 * Yields an empty string when there is no playlist or no item at trackIndex, so the broadcast
	 * handlers, which require a non-empty URL, cannot match it.
	 */
	private String getCurrentFileUrl()
	{
		String currentFile = "";
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
			{
				currentFile = currentItem.url;
			}
		}
		return currentFile;
	}

	/**
	 * Only a positive saved position moves the bar; zero or a negative value leaves the bar and
	 * time text as they are.
	 */
	private void restoreSavedProgress(String url)
	{
		if (audioCacheService != null)
		{
			int seekPosition = audioCacheService.getProgress(url);
			if (seekPosition > 0)
			{
				SeekBar seekBar = getSeekBar();
				if (seekBar != null)
				{
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
				}
			}
		}
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById(R.id.download_progress);
		}
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void setTotalTimeText(String totalTimeText)
	{
		if (timeTotalView == null)
		{
			timeTotalView = findViewById(R.id.time_total);
		}
		if (timeTotalView != null)
		{
			timeTotalView.setText(totalTimeText);
		}
	}

	/**
	 * Shows Go To Current Track when the service holds this playlist and its current index is not
	 * this page's track, and invalidates the menu only when visibility actually changes.
	 */
	private void updateGotoTrackItem()
	{
		if (gotoCurrentTrackItem == null) return;
		boolean currentlySet = gotoCurrentTrackItem.isVisible();
		boolean set = (audioService != null && trackIndex != -1 && isPlaylistCurrent() && !(playlist != null && playlist.getCurrentIndex() == trackIndex));
		if (currentlySet != set)
		{
			gotoCurrentTrackItem.setVisible(set);
			supportInvalidateOptionsMenu();
		}
	}

	private void setCurrentTimeText(String currentTimeText)
	{
		if (timeCurrentView == null)
		{
			timeCurrentView = findViewById(R.id.time_current);
		}
		if (timeCurrentView != null)
		{
			timeCurrentView.setText(currentTimeText);
		}
	}

	/**
	 * Without a cache service or playlist every download item is hidden. Otherwise Download needs
	 * a remote track with no local copy that canDownload allows, Cancel needs that same track
	 * actively DOWNLOADING, and Delete needs a remote track with a local copy. The menu is
	 * invalidated only when some visibility changed.
	 */
	private void updateDownloadMenuItems()
	{
		boolean menuChanged = false;
		if (audioCacheService == null || playlist == null)
		{
			if (downloadItem != null && downloadItem.isVisible())
			{	// Hide the Download item
				downloadItem.setVisible(false);
				menuChanged = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{	// Hide the Cancel Download item
				cancelDownloadItem.setVisible(false);
				menuChanged = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{	// Hide the Delete item
				deleteItem.setVisible(false);
				menuChanged = true;
			}
			if (menuChanged)
			{
				supportInvalidateOptionsMenu();
			}
			return;
		}
		String url = getCurrentFileUrl();
		AudioItem trackItem = playlist.getItem(trackIndex);
		// A track is downloadable when it is remote and not cached yet; a local file, an asset or
		// a cached remote track is not.
		boolean downloadableItem = ((trackItem != null && trackItem.isRemote()) && (!audioCacheService.hasLocalCopy(url)));
		if (downloadItem != null)
		{
			boolean currentlySet = downloadItem.isVisible();
			boolean set = (downloadableItem && canDownload(url));
			if (currentlySet != set)
			{
				downloadItem.setVisible(set);
				menuChanged = true;
			}
		}
		if (cancelDownloadItem != null)
		{
			boolean currentlySet = cancelDownloadItem.isVisible();
			boolean set = (downloadableItem && (audioCacheService != null) && (audioCacheService.getStatus(url) == CacheItem.CacheStatus.DOWNLOADING));
			if (currentlySet != set)
			{
				cancelDownloadItem.setVisible(set);
				menuChanged = true;
			}
		}
		if (deleteItem != null)
		{
			boolean currentlySet = deleteItem.isVisible();
			boolean set = (trackItem != null && trackItem.isRemote() && audioCacheService.hasLocalCopy(url));
			if (currentlySet != set)
			{
				deleteItem.setVisible(set);
				menuChanged = true;
			}
		}
		if (menuChanged)
		{
			supportInvalidateOptionsMenu();
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Re-reads the seek bar, then takes the live position and duration when the service is
	 * prepared on this page's track, or otherwise the saved cache position. The seek listener is
	 * attached again on each call, and the play and pause buttons are set last.
	 */
	private void refreshSeekBar()
	{
	    // Update the seek bar from the service, or from the saved position
	    seekBar = findViewById(R.id.seekbar);
	    if (seekBar != null && audioService != null)
	    {
			boolean ours = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
			if (audioService.isPrepared() && ours)
			{
				// The live duration replaces the maximum showTrack set from the track's own
				// duration.
				seekBar.setMax(audioService.getDuration());

				// Get the seek position and set
				int position = audioService.getPosition();
				String currentText = "0:00";
				if (position > 0)
				{
					seekBar.setProgress(position);
					currentText = TimeFormatter.formatMillis(position);
				}
				else
				{
					seekBar.setProgress(0);
				}
				setCurrentTimeText(currentText);

				int trackLength = audioService.getDuration();
				String totalText = "0:00";
				if (trackLength > 0)
				{
					totalText = TimeFormatter.formatMillis(trackLength);
				}
				setTotalTimeText(totalText);

				// Keep refreshing while playing
				if (audioService.isPlaying())
				{
					// Starts the once-a-second seekBarUpdater chain, which stops rescheduling
					// itself when playback stops.
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			}
			else
			{	// Stopped or no service item so reset to the saved position if we have ever played some of it
				// Falls back to the position saved in the cache, so a track played partway earlier
				// reopens where it was left.
				AudioItem audioItem = null;
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
				}
				String currentText = "0:00";
				if (audioCacheService != null && audioItem != null)
				{
					int progress = audioCacheService.getProgress(audioItem.url);
					if (progress > 0)
					{
						seekBar.setProgress(progress);
						currentText = TimeFormatter.formatMillis(progress);
					}
					else
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText(currentText);
				}
				else
				{
			    	seekBar.setProgress(0);
				}
			}
	
	    	// Only changes made by the user act: the service seeks only when it is on this page's
	    	// track, but the position is always saved to the cache, so a drag on a page that is
	    	// not playing sets where startPlayback will begin.
	    	SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
	    	{
	    		@Override
	    		public void onStartTrackingTouch(SeekBar seekBar)
	    		{
	    		}
	
	    		@Override
	    		public void onStopTrackingTouch(SeekBar seekBar)
	    		{
	    		}
	
	    		@Override
	    		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
	    		{	// Scrub if the change was made by the user
	    			if (fromUser && audioService != null)
	    			{
					    boolean ours = ((playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())) && (audioService.currentTrackIndex == trackIndex));
	    			    if (ours)
	    			    {
	    			    	audioService.seekTo(progress);
	    			    }
	
	    				setCurrentTimeText(TimeFormatter.formatMillis(progress));

	    				// Save the current position
						if (audioCacheService != null)
						{
							audioCacheService.setProgress(getCurrentFileUrl(), progress);
						}
	    			}
	    		}
	    	};
	    	seekBar.setOnSeekBarChangeListener(listener);

			// The pause button is shown only when the service is playing this exact track; any
			// other track leaves the play button showing.
			boolean playing = (audioService.isPlaying() && (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
			updatePlayPauseButtons(playing);
	    }
	}

    /**
     * Stops the blinker, leaving the time text in whatever visibility it had at that moment.
     */
    private void stopStatusBlink()
	{
		if (blinker != null)
		{
			blinker.stop();
		}
	}

	/**
	 * Needs the time view to have been looked up already; after starting, the time text is forced
	 * visible.
	 */
	private void startStatusBlink()
	{
		if (blinker != null && timeCurrentView != null)
		{
			blinker.start();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Every handled item returns true, even when nothing could be done, so unhandled ids alone
	 * reach the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		Intent intent;

		switch (item.getItemId())
		{
			case MENU_ITEM_PLAY:
			{
				if (preferredPlayerType == PlayerType.STREAM)
				{	// Stream the file
					startPlayback(PlayerType.STREAM);
				}
				else
				{	// Download the file then play it
					startPlayback(preferredPlayerType);
				}
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_ITEM_STREAM:
			{	// Stream the file
				startPlayback(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_ITEM_DOWNLOAD_PLAY:
			{	// Download the file and play it when it is finished

				if (playlist == null) return true;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null) return true;
				String title = audioItem.title;

				// A fresh id for each request keeps this pending intent apart from earlier ones;
				// it is run to start playback once the download finishes.
				int actionCode = NotificationIds.nextId();
				PendingIntent pendingIntent = Podcast36018.createPlayPendingIntent(this, playlist, trackIndex, title, actionCode);
				if (audioCacheService != null)
				{
					// With the cache service bound the call goes direct; otherwise the service is
					// started with a DOWNLOAD intent carrying the URL, autoplay on and the pending
					// intent.
					audioCacheService.downloadFile(getCurrentFileUrl(), false, true, pendingIntent);
				}
				else
				{
					Intent autoplayIntent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					autoplayIntent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
					autoplayIntent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", true);
					autoplayIntent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY_INTENT", pendingIntent);
					startService(autoplayIntent);
				}
				getActivityTitleForAnalytics();
				return true;
			}
			case MENU_ITEM_DOWNLOAD:
			{	// Download the file to storage
				// Download only, with no autoplay; the started service is used when the cache is
				// not bound.
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
					return true;
				}
				else
				{	// Try starting the audio cache service
					intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
					startService(intent);
					return true;
				}
			}
			case MENU_ITEM_CANCEL_DOWNLOAD:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
					return true;
				}
				else
				{
					return true;
				}
			}
			case MENU_ITEM_DELETE:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUrl());
					return true;
				}
				else
				{
					intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
					return true;
				}
			}
			// Seeks the service to 0 whenever it holds this playlist and clears the saved position
			// of the service's current item; the bar is reset only when that item is this page's
			// track.
			case MENU_ITEM_REWIND:
			{	// Rewind the playing track to the start
				if (isPlaylistCurrent())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.url, 0);
						}
					}
					SeekBar seekBar = getSeekBar();
					if (seekBar != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						return true;
					}
				}
				return true;
			}
			case MENU_ITEM_PAUSE:
			{
				if (isCurrentTrackActive())
				{
					pausePlayback();
					return true;
				}
				return true;
			}
			// The STOP intent is sent only when the service holds this playlist, whatever track it
			// is on.
			case MENU_ITEM_STOP:
			{
				if (isPlaylistCurrent())
				{
					intent = new Intent("com.rentabex.techwolvessongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast36018_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * Lists the class names of the screens that count as this screen's parent.
	 */
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	/**
	 * Delegates to the shared static helper, passing the value "material".
	 */
	@Override
	protected boolean isParentReachable()
	{
		return parentNavigationChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	public void onBackPressed()
	{
		// Finish the activity
		finish();

		// Call the system back handler
		super.onBackPressed();
	}

	/**
	 * Inflates the episode controls, wires the play, pause and button area views to click
	 * listeners and context menus, resolves the podcast id and restores the saved track index.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// Set the toolbar title
		setToolbarTitle(R.string.Podcast36018_activity_title);

		// Initialise the interface if it exists
		ViewStub musicControlsView = findViewById(R.id.music_controls);
		if (musicControlsView != null)
		{
			// Inflation runs before the button lookups below, so views supplied by the stubbed
			// layout exist when they are searched for.
			musicControlsView.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated controls keep the id from their own layout.
			musicControlsView.setInflatedId(View.NO_ID);
			View itemView = musicControlsView.inflate();
			if (itemView == null)
			{
				musicControlsView.setVisibility(View.GONE);
			}
		}

		// Play
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// A long press on the play, pause or button area views opens the context menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		// Pause
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Restore the instance if available
		if (podcastId == -1)
		{
			podcastId = AppIdResolver.resolve(this, "com.rentabex.techwolvessongs.Podcast36018");
		}
		if (savedInstanceState != null)
		{
			// getInt returns 0 when the key is missing, so a bundle without "Track" selects the
			// first track.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1)
			{
				showTrack(trackIndex);
			}
		}

		// Set the track if it hasn't been set yet
		if (playlist != null && trackIndex == -1)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int track = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast36018_PlaylistManager.getCurrentPlaylist();
				showTrack(track);
			}
		}

		View adView = findViewById(R.id.contentAdLayout);
		AdLoader.load();

		// Give the audio volume control to the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Apply the default theme colours
		applyThemeColor(0xFFFFFFFF);
	}

	/**
	 * Builds the long-press menu from the current state. A track that is not downloadable offers
	 * play, pause, stop, rewind and delete; a downloadable one adds download, cancel and stream
	 * choices.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) return;

		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null)
		{	// No cache service or playlist - nothing to offer
			return;
		}

		AudioItem trackItem = playlist.getItem(trackIndex);
		boolean downloadableItem = ((trackItem != null && trackItem.isRemote()) && (!audioCacheService.hasLocalCopy(getCurrentFileUrl())));
		if (!downloadableItem)
		{	// Not a downloadable - only offer rewind, play, pause, stop and delete
			// When audioService is null, isCurrentTrackActive is false, so the expression stops
			// before dereferencing audioService and Play is always added.
			if (audioService == null)
			{	// Nothing is playing - so only offer play
				if (!(isCurrentTrackActive() && audioService.isPlaying()))
				{	// Not playing
					addContextMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
			}
			else
			{
				if (!(isCurrentTrackActive() && audioService.isPlaying()))
				{	// Not playing
					addContextMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
				}
				if (isCurrentTrackActive() && audioService.isPlaying())
				{	// Playing
					addContextMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
				{	// Playing or paused
					addContextMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
				}
			}
			// Rewind is offered only when the bar shows a position past the start.
			if (seekBar != null && seekBar.getProgress() > 0)
			{	// Add a rewind menu item
				addContextMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
			}

			if (audioCacheService.hasLocalCopy(getCurrentFileUrl()))
			{
				addContextMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
			}
			return;
		}
		// Download and Play and plain Download appear together, only while downloads are enabled
		// and canDownload allows the URL.
		if (downloadsEnabled)
		{
			if (canDownload(getCurrentFileUrl()))
			{
				addContextMenuItem(menu, MENU_ITEM_DOWNLOAD_PLAY, R.string.audio_context_menu_download_and_play);
				addContextMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
			}
		}
		if (isQueuedOrDownloading(getCurrentFileUrl()))
		{
			addContextMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
		}
		CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.NONE;
		if (audioCacheService != null) cacheStatus = audioCacheService.getStatus(getCurrentFileUrl());
		// Stream is offered unless the file is already streaming, downloading, downloaded, playing
		// or paused; a status such as NONE or CANCELLED offers it.
		if (!(cacheStatus == CacheItem.CacheStatus.STREAMING || cacheStatus == CacheItem.CacheStatus.DOWNLOADING || cacheStatus == CacheItem.CacheStatus.DOWNLOADED || cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.PAUSED))
		{
			addContextMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
		}
		if (isCurrentTrackActive() && audioService.isPlaying())
		{	// Playing
			addContextMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
		}
		if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
		{	// Playing or paused
			addContextMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
		}

		if (seekBar != null && seekBar.getProgress() > 0)
		{	// Add a rewind menu item
			addContextMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
		}

		if (audioCacheService.hasLocalCopy(getCurrentFileUrl()))
		{
			addContextMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
		}
	}

	/**
	 * Inflates the menu and keeps the four item references that updateGotoTrackItem,
	 * updateDownloadMenuItems and onPrepareOptionsMenu adjust; the share item is removed while
	 * showShareAction is false.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		boolean retVal = false;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareAction)
		{	// Show the share button
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{	// Remove the share button
			menu.removeItem(R.id.share);
		}

		retVal = super.onCreateOptionsMenu(inflater, menu, true);
		return retVal;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

	    View adView = findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	/**
	 * Storing the new intent lets later getIntent calls, as in onStart, read its extras; the
	 * playlist is replaced only when the manager has one, and an index of -1 leaves the page
	 * unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			setIntent(intent);

			// Get the current playlist
			Playlist currentPlaylist = Podcast36018_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
			{
				playlist = currentPlaylist;
			}

			// Get the new track in the updated intent, and show that track
			int track = intent.getIntExtra("TRACK_INDEX", -1);
			if (track != -1)
			{
				showTrack(track);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			// Builds the share text. For example a title "Ep" with artist "A", no album and a
			// parseable date gives "Ep (A, date) url"; album alone gives "Ep (Album) url". Without
			// a playlist the screen title is shared, and with a playlist but no track the text is
			// empty.
			case R.id.share:
			{
				String trackDescription = "";
				String shareText = getTitle().toString();
				if (playlist != null)
				{
					AudioItem track = playlist.getItem(trackIndex);
					if (track != null)
					{
						String trackTitle = track.title;
						String artist = track.artist;
						String album = track.album;
						String date = track.date;
						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						String trackAlbumArtist = "";
						if (hasArtist || hasAlbum || hasDate)
						{	// Add parenthesized text
							trackAlbumArtist = " (";
							if (hasArtist)
							{	// Track, artist name
								trackAlbumArtist = trackAlbumArtist + artist;
								if (hasAlbum)
								{	// Artist name, album name
									trackAlbumArtist = trackAlbumArtist + ", " + album;
								}
								if (hasDate)
								{	// Date and time
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{	// Add the date and time
										final int FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
										String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), FLAGS);
										trackAlbumArtist = trackAlbumArtist + ", " + formattedDate;
									}
								}
							}
							else if (hasAlbum)
							{	// Track, album name
								trackAlbumArtist = trackAlbumArtist + album;

								if (hasDate)
								{	// Date and time
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null)
									{	// Add the date and time
										final int FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
										String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), FLAGS);
										trackAlbumArtist = trackAlbumArtist + ", " + formattedDate;
									}
								}
							}
							else if (hasDate)
							{
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null)
								{	// Add the date
									final int FLAGS = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL;
									String formattedDate = DateUtils.formatDateTime(this, parsedDate.getTime(), FLAGS);
									trackAlbumArtist = trackAlbumArtist + formattedDate;
								}
							}
							trackAlbumArtist = trackAlbumArtist + ")";
						}
						trackDescription = trackTitle + trackAlbumArtist + " " + track.url;
					}
					shareText = trackDescription;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(intent);
				return true;
			}
			// Jumps to the playlist's current index, or toasts when there is no current track or
			// no playlist.
			case R.id.goto_current_track:
			{
				String message = null;
				if (playlist != null)
				{
					int currentTrackIndex = playlist.getCurrentIndex();
					if (currentTrackIndex != -1)
					{
						showTrack(currentTrackIndex);
						return true;
					}
					message = getString(R.string.no_current_track);
				}
				else
				{
					message = getString(R.string.error_no_playlist);
				}
				Toast.makeText(Podcast36018_Episode.this, message, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.download(getCurrentFileUrl(), false);
					return true;
				}
				else
				{	// Try starting the audio cache service
					Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
					intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);     // Don't start playing it when downloaded
					startService(intent);
					return true;
				}
			}
			case R.id.cancel_download:
			{
				if (audioCacheService != null)
				{
					audioCacheService.cancelDownload(getCurrentFileUrl());
				}
				return true;
			}
			case R.id.delete:
			{
				if (audioCacheService != null)
				{
					audioCacheService.deleteFile(getCurrentFileUrl());
					return true;
				}
				else
				{	// Try starting the audio cache service
					Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
					startService(intent);
					return true;
				}
			}
			// Same rewind logic as the context menu; getSeekBar fills the field, so seekBar is
			// non-null when the reset below runs.
			case R.id.rewind:
			{	// Rewind the playing track to the start
				if (isPlaylistCurrent())
				{
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null)
					{
						AudioItem audioItem = playlist.getCurrentItem();
						if (audioItem != null)
						{
							audioCacheService.setProgress(audioItem.url, 0);
						}
					}
					if (getSeekBar() != null && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						return true;
					}
				}
				return true;
			}
			case R.id.stop:
			{	// Stop the playback
				if (isPlaylistCurrent())
				{
					Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			case R.id.preferences:
			{	// Show the preferences
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	/**
	 * Runs each time the menu is shown. Unlike updateDownloadMenuItems it also applies the
	 * downloadsEnabled flag, and Cancel here covers QUEUED as well as DOWNLOADING.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (gotoCurrentTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{	// Show the goto track option depending on the current playlist/track index
			    boolean ours = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
			    // Visible only when the service holds this playlist, a current track exists and it
			    // is not the track shown here.
			    gotoCurrentTrackItem.setVisible((ours && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex)));
			}
			else
			{
				gotoCurrentTrackItem.setVisible(false);
			}
		}
		if (downloadsEnabled && audioCacheService != null && playlist != null)
		{
			String url = getCurrentFileUrl();
			AudioItem trackItem = playlist.getItem(trackIndex);
			boolean downloadableItem = (trackItem != null && trackItem.isRemote() && !audioCacheService.hasLocalCopy(url));
			if (downloadItem != null)
			{
				downloadItem.setVisible(downloadableItem && canDownload(url));
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(downloadableItem && isQueuedOrDownloading(url));
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(trackItem != null && trackItem.isRemote() && audioCacheService.hasLocalCopy(url));
			}
		}
		else
		{	// Downloads disabled or no cache - hide all of the download menu items
			if (downloadItem != null)
			{
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null)
			{
				deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Read back in onCreate, so a recreated page shows the same track.
		outState.putInt("Track", trackIndex);
	}

	/**
	 * Picks the playlist and track, reads the preferred player type, binds both services,
	 * registers the three receivers and refreshes the seek bar; the binds and registrations are
	 * skipped when already done.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		// Determine the current track and playlist
		if (playlist == null)
		{
			playlist = Podcast36018_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			int trackIndex = -1;
			// An index already held, for example restored from the saved state, wins over the
			// intent extra; -1 in both leaves the page empty.
			if (this.trackIndex != -1)
			{
				trackIndex = this.trackIndex;
				showTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						showTrack(trackIndex);
					}
				}
			}
		}

		// Get the preferred player type
		preferredPlayerType = PodcastPreferences.getDefaultPlayMode(this);

		// Start the audio and caching services
		if (!audioConnected && !audioBinding)
		{
			// Binding with BIND_AUTO_CREATE creates the audio service without starting it;
			// startPlaybackService starts it when playback begins.
			audioBinding = true;
			Intent startIntent = new Intent("com.rentabex.techwolvessongs.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
			bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheConnected && !audioCacheBinding)
		{
			// The cache service is both started and bound, so it keeps running after this screen
			// unbinds in onStop.
			audioCacheBinding = true;
			Intent startIntent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startIntent);
			bindService(startIntent, audioCacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (audioCacheConnected && audioCacheService != null)
		{	// Already connected - reload the cache files
			// When still connected from before, the cache files are selected and preloaded again
			// just as in onServiceConnected.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload("Podcast36018_cache.dat");
		}

		// Audio service broadcasts
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.rentabex.techwolvessongs.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// File downloader
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.rentabex.techwolvessongs.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
			}
		}

		// Audio cache service broadcasts
		if (audioCacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR");
			intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}

		// Refresh the seekbar
		refreshSeekBar();
	}

	/**
	 * The cache is saved while the service reference is still held; the flags are then reset so
	 * the next onStart binds again, and the cached views are dropped so they are looked up again.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

		// Save the cache
		AudioCacheService.requestSave(this, audioCacheService);

		// Disconnect the services and unregister the receivers
		if (audioConnected || audioBinding)
		{
			unbindService(audioServiceConnection);
			audioConnected = false;
			audioBinding = false;
			audioService = null;
		}
		if (audioCacheConnected || audioCacheBinding)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheConnected = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		statusTextView = null;
		seekBar = null;
	}

	/**
	 * A light colour other than 0xFFFFFFFF becomes the background of the controls and header; the
	 * text colour always goes through applyThemeColor, where 0xFFFFFFFF falls back to the toolbar
	 * theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int lightColor, int textColor)
	{
		if (lightColor != 0xFFFFFFFF)
		{
			toolbarColor = lightColor;
			LinearLayout controlsLayout = findViewById(R.id.music_controls);
			if (controlsLayout != null)
			{
				controlsLayout.setBackgroundColor(toolbarColor);
			}
			LinearLayout headerLayout = findViewById(R.id.episode_header);
			if (headerLayout != null)
			{
				headerLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColor(textColor);
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Pauses only when the service is on this page's track, through pausePlayback.
	 */
	private class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			pausePlayback();
		}
	}

	/**
	 * Plays with the preferred player type read in onStart.
	 */
	private class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			startPlayback(preferredPlayerType);
			getActivityTitleForAnalytics();
		}
	}

	/**
	 * Reacts to cache broadcasts; every action except LOADED applies only when the broadcast URL
	 * equals this page's track URL, and LOADED applies only for the two cache files this screen
	 * preloads.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		public AudioCacheServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILENAME");
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36018_cache.dat")))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if (url != null && url.length() > 0 && url.equals(getCurrentFileUrl()))
				{	// Remove the download start menu item
					updateDownloadMenuItems();
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (url.equals(getCurrentFileUrl()))
					{	// Remove the download menu items
						hideDownloadProgress();
						updateDownloadMenuItems();
						setStatusText(CacheItem.CacheStatus.DOWNLOADED);
						if (url != null && audioCacheService != null && playlist != null)
						{	// Save the play position and status in the cache
							// -1 stands for "no audio service on this track". In that case only the
							// DOWNLOADED status is stored, and the saved position is left as it was.
							int seekPosition = -1;
							// A position is taken only when the service is on this page's track;
							// otherwise the -1 marker keeps the saved position.
							if (isCurrentTrackActive())
							{
								seekPosition = audioService.getPosition();
							}
							if (seekPosition != -1)
							{	// Store the current play position with the downloaded file in the cache
								audioCacheService.setProgressWithStatus(url, seekPosition, CacheItem.CacheStatus.DOWNLOADED);
							}
							else
							{	// Just set the status
								audioCacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
							}
						}
					}
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED".equals(action))
			{
				String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (url.equals(getCurrentFileUrl()))
					{	// Show the deleted status
						// The deleted message shows at once; the runnable below replaces it after
						// 4.5 seconds with a status derived from playback or the cache.
						setStatusMessage(context.getString(R.string.status_deleted));
						if (handler != null)
						{
							final Runnable r = new Runnable()
							{
								@Override
								public void run()
								{	// Set the related status text
									// Playing or paused state takes precedence; otherwise the
									// cache status for the file is shown. After onStop both
									// services are null, so only the menu update takes effect.
									if (audioService != null)
									{
										if (audioService.isPlaying())
										{
											setStatusText(CacheItem.CacheStatus.PLAYING);
										}
										else if (audioService.isPaused())
										{
											setStatusText(CacheItem.CacheStatus.PAUSED);
										}
										else
										{
											if (audioCacheService != null) setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
										}
									}
									else
									{
										if (audioCacheService != null) setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
									}

									// Update the download menu item visibility
									updateDownloadMenuItems();
								}
							};
							// Posted on the activity's handler with a delay of 4500 milliseconds.
							handler.postDelayed(r, 4500);
						}
						String deletedText = context.getString(R.string.downloaded_file_deleted);
						Toast.makeText(Podcast36018_Episode.this, deletedText, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (url.equals(getCurrentFileUrl()))
					{	// Show the cancelled status
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR".equals(action))
			{
				String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if (url != null && url.length() > 0)
				{
					if (url.equals(getCurrentFileUrl()))
					{	// Show the error
						String errorMessage = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							String messageText = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(messageText);
						}
						else
						{
							setStatusText(CacheItem.CacheStatus.ERROR);
						}
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				// This action carries the file under the FILE extra rather than FROM_URI.
				String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILE");
				if (url != null && url.length() > 0)
				{
					if (url.equals(getCurrentFileUrl()))
					{	// Update the status of the download
						String status = intent.getStringExtra("com.rentabex.techwolvessongs.extra.STATUS");
						if (status != null)
						{
							// valueOf throws IllegalArgumentException for a name that is not a
							// CacheStatus constant.
							CacheItem.CacheStatus cacheStatus = CacheItem.CacheStatus.valueOf(status);
							setStatusText(cacheStatus);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts: state changes, position updates, track changes and
	 * errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		public AudioServiceReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED".equals(action))
			{	// Interested in play/buffering/pause/stop and ignore others

				String state = intent.getStringExtra("com.rentabex.techwolvessongs.extra.STATE");
				int playerType = intent.getIntExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 0);
				AudioItem trackItem = intent.getParcelableExtra("com.rentabex.techwolvessongs.extra.CURRENT_ITEM");
				// Ours needs player type 2, the playlist's current index equal to this page's
				// index and the broadcast item matching the playlist's current item; any other
				// state change is treated as being for another track.
				boolean ours = (playerType == 2)
						&& (playlist != null) && (trackItem != null) &&
						(playlist.getCurrentIndex() == trackIndex) && trackItem.isSameAs(playlist.getCurrentItem());

				if (ours)
				{	// Playback state of this track has changed

					// valueOf throws for a state name that is not a PlaybackState constant, or for
					// a missing state.
					AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					boolean playing = (playbackState == AudioService.PlaybackState.Playing);
					updatePlayPauseButtons(playing);

					if (playbackState == AudioService.PlaybackState.Playing)
					{
						refreshSeekBar();
						startStatusBlink();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PLAYING));
					}
					else if (playbackState == AudioService.PlaybackState.Paused)
					{
						stopStatusBlink();
						setStatusText(CacheItem.CacheStatus.PAUSED);
					}
					else if (playbackState == AudioService.PlaybackState.Stopped)
					{
						resetSeekBar();
						startStatusBlink();
						setStatusText(resolveCacheStatus(getCurrentFileUrl(), CacheItem.CacheStatus.STOPPED));
					}
					else if (playbackState == AudioService.PlaybackState.Preparing)
					{
						startStatusBlink();

						// Show the buffering text while a remote, uncached track is being prepared
						if (playlist != null)
						{
							AudioItem currentItem = playlist.getItem(trackIndex);
							if (currentItem != null)
							{
								// no cache file and streaming audio
								if (currentItem.isRemote())
								{
									if (audioCacheService == null || !audioCacheService.hasLocalCopy(currentItem.url))
									{
										String bufferingStr = getString(R.string.buffering);
										setStatusMessage(bufferingStr);
									}
								}
							}
						}
					}
					AudioService.PlaybackState newPlaybackState = AudioService.PlaybackState.valueOf(state);
					// Go To Current Track is refreshed only on entering Playing.
					if (newPlaybackState == AudioService.PlaybackState.Playing) updateGotoTrackItem();
				}
				else
				{	// It's for a different track
					// Another track's state change resets this page to the start, shows the play
					// button and starts the blinker.
					resetSeekBar();
					updatePlayPauseButtons(false);

					startStatusBlink();
				}
			}
			else if ("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED".equals(action))
			{	// Update the seekbar
				String file = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILE");
			    // The file is compared with this page's track URL; a match moves the bar and saves
			    // the position to the cache under that URL.
			    if (isPlayingFile(file))
			    {
					int position = intent.getIntExtra("com.rentabex.techwolvessongs.extra.SEEK_POSITION", 0);
					SeekBar seekBar = getSeekBar();
				    if (seekBar != null)
				    {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.formatMillis(position));
				    }

				    // Save the current position
					if (audioCacheService != null)
					{
						audioCacheService.setProgress(file, position);
					}
			    }
			}
			else if ("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED".equals(action))
			{	// Change the UI to reflect the current track
				int trackIndex = intent.getIntExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", -1);
				// The page switches only when the service moves to a different index of this
				// playlist; -1 leaves the page as it is because showTrack finds no item.
				if (trackIndex != Podcast36018_Episode.this.trackIndex && isPlaylistCurrent())
				{	// Show the new track
					showTrack(trackIndex);
				}
			}
			else if ("com.rentabex.techwolvessongs.broadcast.ERROR".equals(action))
			{
				// The error status is shown only while the audio service is bound.
				if (audioService != null)
				{
					setStatusText(CacheItem.CacheStatus.ERROR);
				}
			}
		}
	}

	/**
	 * Reacts to download progress, cancellation and error broadcasts for this page's track URL.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		public FileDownloaderReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0)
				{
					if (fileUrl.equals(getCurrentFileUrl()))
					{
						long receivedBytes = intent.getLongExtra("com.rentabex.techwolvessongs.extra.PROGRESS_BYTES", 0);
						long totalBytes = intent.getLongExtra("com.rentabex.techwolvessongs.extra.TOTAL_BYTES", 0);

						// Show the user how much more needs to be downloaded
						if (totalBytes > 0)
						{	// Show a progress bar
							String body = TimeFormatter.formatDownloadProgress(context, receivedBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
							setStatusMessage(body);
							int progressValue = TimeFormatter.toProgressUnits(receivedBytes);
							int size = TimeFormatter.toProgressUnits(totalBytes);

							if (downloadProgress == null)
							{
								downloadProgress = findViewById(R.id.download_progress);
							}
							if (downloadProgress != null)
							{
								downloadProgress.setMax(size);
								downloadProgress.setProgress(progressValue);
								// The bar stays visible while the converted received value is
								// below the converted total and is hidden once they are equal.
								int progressVisibility = (progressValue < size) ? View.VISIBLE : View.GONE;
								downloadProgress.setVisibility(progressVisibility);
							}
						}
						else
						{
							String body = TimeFormatter.formatDownloadBytes(context, receivedBytes, context.getString(R.string.downloading_x_bytesize));
							setStatusMessage(body);
						}

						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0)
				{
					if (fileUrl.equals(getCurrentFileUrl()))
					{	// Show the cancelled status to the user
						setStatusText(CacheItem.CacheStatus.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
			else if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				if (fileUrl != null && fileUrl.length() > 0)
				{
					if (fileUrl.equals(getCurrentFileUrl()))
					{	// Show the error
						String errorMessage = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0)
						{
							String messageText = context.getString(R.string.error_message, errorMessage);
							setStatusMessage(messageText);
						}
						else
						{
							setStatusText(CacheItem.CacheStatus.ERROR);
						}

						// Both cancel and error hide the progress bar and recompute the download
						// menu items, so Download can be offered again.
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
