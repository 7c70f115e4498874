/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services: an audio service and an audio cache service. onStart loads the playlist, shows
 * the track, binds both services and registers three local broadcast receivers. onStop saves the
 * cache, unbinds both services and unregisters the receivers, so audioService and cacheService are
 * null outside that window, which is why nearly every method checks them. The receivers match each
 * broadcast to the shown track, by URL or by playlist and index, before touching the views.
 * Buttons, a long-press context menu and the options menu all route into the same play, pause,
 * seek, download, delete and share helpers.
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

import com.rentabex.techwolvessongs.AudioService.PlaybackState;
import com.rentabex.techwolvessongs.CacheItem.CacheStatus;

import java.util.Date;

public class Podcast36019_Episode extends AndromoActivity
{
	/**
	 * Handles playback broadcasts from the audio service: state changes, position ticks, track
	 * changes and errors. STATE_CHANGED updates the controls only when the broadcast concerns the
	 * exact track this screen shows; any other track resets the controls to their idle play state.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			// The action may be null; each comparison puts the literal first, so a null action
			// just falls through every branch.
			final String intentAction = intent.getAction();
			
			if ("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED".equals (intentAction) == true)
			{
				final String state = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.STATE");
				final int playerType = intent.getIntExtra ("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 0);
				final AudioItem currentItem = intent.getParcelableExtra ("com.rentabex.techwolvessongs.extra.CURRENT_ITEM");
				
				// All conditions must hold. Player type 2 is the value this activity puts in every
				// play intent, the broadcast must carry an item, and the shown trackIndex must be
				// both the playlist's current index and the same item the service reports. Another
				// episode playing, or another player type, takes the else branch.
				if (playerType == 2 && playlist != null && currentItem != null && 
				    playlist.getCurrentIndex() == trackIndex && currentItem.isSameAs (playlist.getCurrentItem ()) == true)
				{
					// Enum.valueOf throws IllegalArgumentException when the STATE extra names no
					// PlaybackState constant, and NullPointerException when the extra is absent.
					final PlaybackState audioState = PlaybackState.valueOf (state);
					
					// The pause button is shown only while playing; every other state shows the
					// play button.
					setPlayPauseVisible (audioState == PlaybackState.Playing);
					
					if (audioState == PlaybackState.Playing)
					{
						// refreshProgress re-reads duration and position from the service and,
						// while playing, schedules progressUpdater to keep the seek bar moving
						// once per second.
						refreshProgress ();
						startBlinking ();
						// resolveCacheState prefers the cache's own status for this URL, for
						// example DOWNLOADED, and falls back to PLAYING only when the cache
						// reports NONE or is not bound.
						updateStatusText (resolveCacheState (getCurrentFileName (), CacheStatus.PLAYING));
					}
					else if (audioState == PlaybackState.Paused)
					{
						stopBlinking ();
						updateStatusText (CacheStatus.PAUSED);
					}
					else if (audioState == PlaybackState.Stopped)
					{
						// A stop moves the bar back to zero, unlike a pause, which keeps the
						// position.
						resetProgress ();
						startBlinking ();
						updateStatusText (resolveCacheState (getCurrentFileName (), CacheStatus.STOPPED));
					}
					else if (audioState == PlaybackState.Preparing)
					{
						// The buffering message is shown only for downloadable items that have no
						// local copy yet; local and cached items prepare without it.
						startBlinking ();
						
						if (playlist != null == true)
						{
							final AudioItem audioItem = playlist.getItem (trackIndex);
							
							if (audioItem != null && audioItem.isDownloadable () == true &&
							    (cacheService == null || cacheService.hasLocalCopy (audioItem.url) == false))
							{
								setStatusMessage (getString (R.string.buffering));
							}
						}
					}
				
					if (PlaybackState.valueOf (state) == PlaybackState.Playing)
					{
						// Once playback starts, the "go to current track" item may need to appear
						// or disappear.
						updateGotoTrackItem ();
					}
				}
				else
				{
					// The service is busy with some other track, so this screen shows a zero
					// position and a play button.
					resetProgress ();
					setPlayPauseVisible (false);
					startBlinking ();
				}
			}
			else if ("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED".equals (intentAction) == true)
			{
				// Position ticks are matched by URL rather than by index, so any player playing
				// the same file updates this screen.
				final String fileName = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FILE");
				
				if (isCurrentFile (fileName) == true)
				{
					// Positions are in milliseconds, the same unit as the seek bar's max, which
					// comes from getDuration or from item.duration * 1000.
					final int seekPosition = intent.getIntExtra ("com.rentabex.techwolvessongs.extra.SEEK_POSITION", 0);
				
					// getSeekBar looks up and caches the view, so after the null check the seekBar
					// field can be used directly.
					if (getSeekBar () != null)
					{
						seekBar.setProgress (seekPosition);
						setCurrentTime (TimeFormatter.formatMillis (seekPosition));
					}
					
					if (cacheService != null)
					{
						// The position is also stored per URL in the cache service, so
						// restoreProgress can reopen the episode at that point later.
						cacheService.setProgress (fileName, seekPosition);
					}
				}
			}
			else if ("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED".equals (intentAction) == true)
			{
				// The extra defaults to -1 when missing; isPlaylistActive limits the redraw to
				// track changes inside this screen's own playlist.
				final int newTrackIndex = intent.getIntExtra ("com.rentabex.techwolvessongs.extra.TRACK_INDEX", -1);
				
				// The track is redrawn only when the index of this playlist actually changes.
				if (newTrackIndex != trackIndex && isPlaylistActive () == true)
				{
					showTrack (newTrackIndex);
				}
			}
			else if ("com.rentabex.techwolvessongs.broadcast.ERROR".equals (intentAction) == true && audioService != null)
			{
				updateStatusText (CacheStatus.ERROR);
			}
		}
	}
	
	/**
	 * Starts playback in playerMode, the default play mode that onStart reads from
	 * PodcastPreferences; it starts as STREAM.
	 */
	private final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick (View v)
		{
			playWithMode (playerMode);

  		    getActivityTitleForAnalytics ();
		}
	}
	
	/**
	 * Pauses only when the audio service is on this exact track; pausePlayback does the check.
	 */
	private final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public final void onClick (View v)
		{
			pausePlayback ();
		}
	}
	
	/**
	 * Tracks a download of the shown track's file: it shows byte progress and a progress bar, and
	 * handles cancellation and errors. Broadcasts for other URLs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String intentAction = intent.getAction ();

			if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.PROGRESS".equals (intentAction) == true)
			{
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FROM_URI");
				
				// The URL must be non-empty and equal to the shown track's URL. Because of the
				// length check, a blank extra never matches, even when no track is shown.
				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()) == true)
				{
					final long downloaded = intent.getLongExtra ("com.rentabex.techwolvessongs.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra ("com.rentabex.techwolvessongs.extra.TOTAL_BYTES", 0);
					
					// With a known size, the message shows "x of y" and the bar is determinate. A
					// totalBytes of 0 means the size is unknown, so only the downloaded byte count
					// is shown.
					if (totalBytes > 0)
					{
						setStatusMessage (TimeFormatter.formatDownloadProgress (context, downloaded, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						
						// Both byte counts go through the same TimeFormatter.toProgressUnits
						// conversion before they become the ProgressBar's int progress and max, so
						// the two stay in the same unit.
						int progress = TimeFormatter.toProgressUnits (downloaded);
						int max = TimeFormatter.toProgressUnits (totalBytes);
						
						if (downloadProgress == null)
						{
							downloadProgress = findViewById (R.id.download_progress);
						}
						
						if (downloadProgress != null)
						{
							downloadProgress.setMax (max);
							downloadProgress.setProgress (progress);
							// The bar hides once progress reaches max; for example, 512 of 512
							// units gives GONE.
							downloadProgress.setVisibility (progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						setStatusMessage (TimeFormatter.formatDownloadBytes (context, downloaded, context.getString (R.string.downloading_x_bytesize)));
					}
					
					// Download and cancel visibility depend on the cache status, which changes as
					// the download runs.
					updateMenuItems ();
				}
			}
			else if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.CANCELLED".equals (intentAction) == true)
			{
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FROM_URI");
			
				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()) == true)
				{
					updateStatusText (CacheStatus.CANCELLED);
					// A cancelled download leaves no bar behind, and the menu again offers a
					// download.
					hideDownloadProgress ();
					updateMenuItems ();
				}
			}
			else if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.ERROR".equals (intentAction) == true)
			{
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FROM_URI");
			
				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()))
				{
					final String errorMessage = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
				
					// A message from the downloader is shown as is; without one, the generic ERROR
					// label is used.
					if (errorMessage != null && errorMessage.length () > 0)
					{
						setStatusMessage (context.getString (R.string.error_message, errorMessage));
					}
					else
					{
						updateStatusText (CacheStatus.ERROR);
					}
					
					hideDownloadProgress ();
					updateMenuItems ();
				}
			}
		}
	}
	
	/**
	 * Handles cache-service broadcasts: cache file loaded, download started, done or already
	 * cached, deleted, cancelled, failed, and status changes. Except for LOADED, each branch acts
	 * only when the URL matches the shown track.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive (Context context, Intent intent)
		{
			final String intentAction = intent.getAction ();

			if ("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED".equals (intentAction) == true)
			{
				final String fileName = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FILENAME");
				
				// LOADED fires for each cache file. Only the two files that this screen selects
				// and preloads, in cacheConnection and onStart, affect its menu.
				if (fileName != null && (fileName.equals ("audio_cache.dat") == true || 
				                         fileName.equals ("Podcast36019_cache.dat") == true))
				{
					updateMenuItems ();
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADING".equals (intentAction) == true)
			{
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FROM_URI");
				
				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()) == true)
				{
					updateMenuItems ();
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED".equals (intentAction) == true ||
			         "com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals (intentAction) == true)
			{
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FROM_URI");
				
				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()) == true)
				{
					hideDownloadProgress ();
					updateMenuItems ();
					updateStatusText (CacheStatus.DOWNLOADED);
					// -1 means no playback position of this track is known. In that case only
					// the DOWNLOADED status is stored, with no position.
					int progress = -1;
					
					// cacheService != null == true parses as (cacheService != null) == true, so it
					// is a plain null check.
					if (cacheService != null == true && playlist != null == true)
					{
						// isCurrentTrack is true only when audioService is non-null and on this
						// track, which guards the getPosition call.
						if (isCurrentTrack () == true)
						{
							progress = audioService.getPosition ();
						}
						
						if (progress != -1)
						{
						   // For example, if the track is playing at 90000 ms when its download
						   // finishes, the cache stores DOWNLOADED together with position 90000,
						   // so a later local play resumes there.
						   cacheService.setProgressWithStatus (url, progress, CacheStatus.DOWNLOADED);
						}
						else
						{
							cacheService.setStatus (url, CacheStatus.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED".equals (intentAction) == true)
			{
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FROM_URI");
				
				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()) == true)
				{
					// The "deleted" message is temporary; the delayed runnable below replaces it
					// with the real state.
					setStatusMessage (context.getString (R.string.status_deleted));

					if (uiHandler != null)
					{
						// The delay is SECOND_IN_MILLIS * 4 + SECOND_IN_MILLIS / 2 = 4000 + 500 =
						// 4500 ms. After it, the runnable shows PLAYING or PAUSED from the audio
						// service when it is bound; otherwise it shows the cache's status for the
						// file.
						uiHandler.postDelayed (new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying () == true)
									{
										updateStatusText (CacheStatus.PLAYING);
									}
									else if (audioService.isPaused () == true)
									{
										updateStatusText (CacheStatus.PAUSED);
									}
									else if (cacheService != null)
									{
										updateStatusText (cacheService.getStatus (getCurrentFileName ()));
									}
								}
								else if (cacheService != null)
								{
									updateStatusText (cacheService.getStatus (getCurrentFileName ()));
								}
								
								// The menu is refreshed so the Delete item disappears and the
								// Download item can return.
								updateMenuItems ();
							}
						}, DateUtils.SECOND_IN_MILLIS * 4 + (DateUtils.SECOND_IN_MILLIS / 2));
					}
					
					// Podcast36019_Episode.this is needed because plain this here refers to the
					// receiver, which is not a Context.
					Toast.makeText (Podcast36019_Episode.this, context.getString (R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show ();
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED".equals (intentAction) == true)
			{
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FROM_URI");
			
				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()) == true)
				{
					updateStatusText (CacheStatus.CANCELLED);
					updateMenuItems ();
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR".equals (intentAction) == true)
			{
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FROM_URI");
			
				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()) == true)
				{
					final String errorMessage = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
				
					if (errorMessage != null && errorMessage.length () > 0)
					{
						setStatusMessage (context.getString (R.string.error_message, errorMessage));
					}
					else
					{
						updateStatusText (CacheStatus.ERROR);
					}
					
					updateMenuItems ();
				}
			}
			else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE".equals (intentAction) == true)
			{
				// Status changes carry the URL in the FILE extra, not FROM_URI, unlike the other
				// cache broadcasts.
				final String url = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.FILE");

				if (url != null && url.length () > 0 && url.equals (getCurrentFileName ()) == true)
				{
					final String status = intent.getStringExtra ("com.rentabex.techwolvessongs.extra.STATUS");
				
					if (status != null == true)
					{
						// valueOf throws if the STATUS extra names no CacheStatus constant.
						final CacheItem.CacheStatus cacheStatus = CacheStatus.valueOf (status);
						
						updateStatusText (cacheStatus);
						updateMenuItems ();
					}
				}
			}
		}	
	}
	
	/**
	 * One helper is shared by every instance; isParentReachable uses it.
	 */
	private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper ();

    /*
     * Constants
     */
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Item ids for the long-press context menu. onCreateContextMenu adds them and
	 * onContextItemSelected dispatches on them; each must differ from the others and from the base
	 * activity's ids, which fall through to super.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;
	
	/*
	 * Member variables
	 */
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * True from the moment a bind request is sent until onStop. Together with serviceBound, it
	 * keeps onStart from binding twice and lets onStop unbind a connection that has not completed
	 * yet.
	 */
	private boolean serviceBinding;	
	/**
	 * Flipped by each blinker tick to alternate the current-time text between visible and
	 * invisible.
	 */
	private boolean blinkVisible;
	/**
	 * All three receivers register with this manager, so they receive only in-process broadcasts.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private TextView currentTimeText;
	/**
	 * Looked up lazily by the download receivers and hideDownloadProgress.
	 */
	private ProgressBar downloadProgress;
	/**
	 * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; null whenever the
	 * playback service is not bound.
	 */
	private AudioService audioService;
	private boolean serviceBound;
	/**
	 * Comes from Podcast36019_PlaylistManager, or is replaced by the service's own copy when both
	 * are the same playlist, so that index and state are shared with the service.
	 */
	private Playlist playlist;
	/**
	 * True from the cache bind request until onStop, mirroring serviceBinding for the cache
	 * service.
	 */
	private boolean cacheServiceStarting;
	private boolean cacheServiceBound;
	/**
	 * Null whenever the cache service is not bound; every cache-dependent helper then falls back
	 * to hiding items or sending intents.
	 */
	private AudioCacheService cacheService;
	private FileDownloaderReceiver fileDownloaderReceiver;	
	private AudioCacheServiceReceiver cacheReceiver;
	/**
	 * The options-menu items stay null until onCreateOptionsMenu runs, so every updater checks
	 * them before use.
	 */
	private MenuItem gotoTrackItem;
	private SeekBar seekBar;
	private MenuItem cancelDownloadItem;
	private MenuItem downloadItem;
	private MenuItem deleteItem;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Replaced by applyTint, in onCreate from the theme and in onToolbarSwatchReady from the
	 * swatch text color.
	 */
	private int tintColor = -536870913;

    /*
     * Member variables
     */
	int analyticsId = -1;
    /**
     * -1 means no track is shown. Only showTrack assigns it, and only after the playlist returns
     * an item for that index; onSaveInstanceState stores it under "Track".
     */
    private int trackIndex = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean showShareAction = false;
    private int toolbarColor;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Created when the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Gates the download entries in the context menu and the download items in
     * onPrepareOptionsMenu; while it is false, those are hidden.
     */
    private static boolean downloadsEnabled;
    
    /*
     * Event listeners
     */
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * A single listener instance per kind, so setPlayPauseVisible can swap the container's
	 * listener without allocating.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	/*
	 * Event listeners
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		// Reconciles this screen's playlist with whatever the audio service already holds, then
		// syncs the controls.
		@Override
		public final void onServiceConnected (ComponentName name, IBinder iBinder)
		{
			final ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			// If the binder's reference is already empty, the connection is ignored and
			// serviceBound stays false.
			audioService = (AudioService) serviceBinder.serviceReference.get ();
			
			if (audioService == null)
			{
				return;
			}
			
			serviceBound = true;
			// Runs before the playlist reconciliation, so the bar is first drawn from whatever the
			// service reports now.
			refreshProgress ();
			
			if (playlist != null == true)
			{
				final Playlist playlistServiceCopy = audioService.getPlaylist ();
				
				// There are four cases. An empty service gets this playlist. The same playlist
				// means this screen adopts the service's copy. A different playlist that is
				// preparing, playing or paused is left untouched. A different idle playlist is
				// replaced with this one.
				if (playlistServiceCopy == null || playlistServiceCopy.size () == 0)
				{
					audioService.setPlaylist (playlist);
					audioService.playerType = 2;
				}
				else if (playlist.isSamePlaylist (playlistServiceCopy) == true)
				{
					playlist = playlistServiceCopy;
				}
				else if (playlistServiceCopy.playbackState == PlaybackState.Preparing ||
						 playlistServiceCopy.playbackState == PlaybackState.Playing ||
						 playlistServiceCopy.playbackState == PlaybackState.Paused)
				{
					// another playlist is active in the service; leave it alone
				}
				else
				{                               
					audioService.setPlaylist (playlist);
					audioService.playerType = 2;
				}
				
				// Re-runs onPrepareOptionsMenu, so the goto-track item reflects the new playlist
				// match.
				supportInvalidateOptionsMenu ();
				
				// When the service is paused on this very item, the time text stops blinking.
				if (audioService != null == true && 
					playlist.getCurrentIndex () == trackIndex == true &&
					audioService.playbackState == PlaybackState.Paused)
				{
					final AudioItem currentItem = playlist.getCurrentItem ();
					
					if (currentItem != null == true && currentItem.isSameAs (audioService.getCurrentItem ()) == true)
					{
						stopBlinking ();
					}
				}
			}
			else // playlist == null
			{
				// This branch runs when no playlist is loaded yet. The service's playlist is
				// adopted only if it was set for player type 2 and belongs to this activity:
				// either its className equals this class's name, or this class's name contains its
				// activityName. Its current track is then shown.
				final Playlist playlistServiceCopy = audioService.getPlaylist ();
				
				if (playlistServiceCopy != null && 
				   playlistServiceCopy.size () > 0 &&
				   audioService.playerType == 2)
				{
					final String classId = getClass ().getName ();
					
					if (classId.equals (playlistServiceCopy.className))
					{
						playlist = playlistServiceCopy;
						
						showTrack (playlist.getCurrentIndex ());
					}
					else if (classId.contains (playlistServiceCopy.activityName))
					{
						playlist = playlistServiceCopy;
						
						showTrack (playlist.getCurrentIndex ());
					}
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected (ComponentName name)
		{
			// Cleared so the null checks elsewhere treat the playback service as gone.
			serviceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		// Selects and preloads this podcast's cache files, then shows the cached status, progress
		// and menu for the shown track.
		@Override
		public final void onServiceConnected (ComponentName name, IBinder iBinder)
		{
			final ServiceBinder serviceBinder = (ServiceBinder) iBinder;
			cacheService = (AudioCacheService) serviceBinder.serviceReference.get ();
			cacheServiceBound = true;
			
			if (cacheService != null)
			{
				// These are the same two file names that the LOADED broadcast filter accepts.
				cacheService.selectFile ("audio_cache.dat");
				cacheService.preload ("Podcast36019_cache.dat");
				
				if (playlist != null)
				{
					final AudioItem item = playlist.getItem (trackIndex);
				
					if (item != null)
					{
						updateCacheStatus (item.url);
						
						// Saved progress is restored only when the audio service is not already on
						// this track; otherwise the live position from refreshProgress would be
						// overwritten by the stored one.
						boolean playlistMatch = (audioService != null && playlist.isSamePlaylist (audioService.getPlaylist ()) == true &&
							   					 audioService.currentTrackIndex == trackIndex);
					
						if (playlistMatch == false)
						{
							restoreProgress (item.url);
						}
					}
					
					updateMenuItems ();
				}
			}
		}
		
		@Override
		public final void onServiceDisconnected (ComponentName name)
		{
			// After this, cache-dependent menus hide their items and commands fall back to service
			// intents.
			cacheServiceBound = false;
			cacheService = null;
		}
	};
	
	/*
	 * blinker
	 */
	private Blinker blinker = new Blinker (new Runnable ()
	{
		// Each tick flips the current-time text, so repeated ticks make it blink.
		@Override
		public void run ()
		{
			if (currentTimeText != null)
			{
				currentTimeText.setVisibility (blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	private Runnable progressUpdater = new Runnable ()
	{
		// Polls the audio service and moves the bar while playing. It reschedules itself every
		// 1000 ms through seekBar.postDelayed. While paused it updates once and does not
		// reschedule, and it stops polling when the seek bar or the service is gone.
		@Override
		public void run()
		{
			if (seekBar != null == true && audioService != null == true &&
				(audioService.isPlaying () == true || audioService.isPaused () == true))
			{
				boolean playlistMatch = false;
				
				if (playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()) == true)
				{
				   playlistMatch = true;
				}
			
				boolean trackMatch = false;
				
				// Only a position for this track is shown; another track in the same playlist
				// leaves the bar alone.
				if (playlistMatch == true && audioService.currentTrackIndex == trackIndex)
				{
				   trackMatch = true;
				}
				
				if (trackMatch == true)
				{
					final int seekPosition = audioService.getPosition ();
					
					// A position of 0 or less, for example before the player reports one, is shown
					// as 0:00.
					if (seekPosition > 0)
					{
						seekBar.setProgress (seekPosition);
						setCurrentTime (TimeFormatter.formatMillis (seekPosition));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
			
				if (audioService.isPlaying () == true)
				{
					seekBar.postDelayed (progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Shows the "go to current track" item when the service is on this playlist but on a different
	 * track than the one displayed. The menu is invalidated only when the visibility actually
	 * flips.
	 */
	private void updateGotoTrackItem ()
	{
		if (gotoTrackItem != null)
		{
			boolean shown = gotoTrackItem.isVisible ();
			boolean show = false;
			
			if (audioService != null && trackIndex != -1 && isPlaylistActive () == true)
			{
				boolean showingCurrentTrack = (playlist != null && playlist.getCurrentIndex () == trackIndex);
				
				if (showingCurrentTrack == false)
				{
					show = true;
				}
			}
			
			if (shown != show)
			{
				gotoTrackItem.setVisible (show);
				supportInvalidateOptionsMenu ();
			}
		}
	}
	
	/**
	 * STOPPED and READY clear the status line; every other status shows the label that
	 * CacheStatus.getLabel returns.
	 */
	private void updateStatusText (final CacheStatus cacheStatus)
	{
		if (statusText == null)
		{
			statusText = findViewById (R.id.status_text);
		}
		
		if (statusText != null)
		{
			if (cacheStatus == CacheItem.CacheStatus.STOPPED || cacheStatus == CacheItem.CacheStatus.READY)
			{
				statusText.setText ("");
			}
			else
			{
				statusText.setText (cacheStatus.getLabel (this));
			}
		}
	}
	
	/**
	 * Shows the cache's stored status for a URL; nothing happens while the cache is unbound.
	 */
	private void updateCacheStatus (String fileName)
	{
		if (cacheService != null)
		{
			final CacheItem.CacheStatus status = cacheService.getStatus (fileName);
			
			updateStatusText (status);
		}
	}
	
	/**
	 * The service is always started, so it keeps running after this activity unbinds in onStop. It
	 * is bound only once; when already bound, onServiceConnected will not run again, so progress
	 * is refreshed here instead.
	 */
	private void startAndBind (Intent intent)
	{
		startService (intent);
		
		if (serviceBound == false)
		{
			serviceBinding = true;
			
			bindService (intent, serviceConnection, BIND_AUTO_CREATE);
		}
		else
		{
			refreshProgress ();
		}
	}

	/**
	 * Skips the add when the id is already present, so calling it more than once does not
	 * duplicate entries.
	 */
	private static void addMenuItem (final ContextMenu menu, final int itemId, final int textId)
	{
		if (menu.findItem (itemId) == null)
		{
			menu.add (0, itemId, Menu.NONE, textId);
		}
	}
	
	/**
	 * A value of -1 means the color comes from the toolbar theme's text color; if that theme
	 * attribute resolves to 0, the previous tintColor is kept. The color then tints the play and
	 * pause icons with SRC_IN, which keeps each icon's alpha shape, and the five time, status,
	 * track and date texts.
	 */
	private void applyTint (final int tintColor)
	{
		int color = -1;
		
		if (tintColor == -1)
		{
			final int theme = ThemeUtils.getThemeAttr (this, R.attr.toolbar_theme);
			
			if (theme != 0)
			{
				final Context resolvedTheme = ThemeUtils.getThemedContext (this, theme);
				
				color = ThemeUtils.resolveTextColor (resolvedTheme);
				
				this.tintColor = color;
			}
		}
		else
		{
			this.tintColor = tintColor;
		}

		ImageView imageView = findViewById (R.id.play);
		
		if (imageView != null)
		{
			imageView.setColorFilter (this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		imageView = findViewById (R.id.pause);
		
		if (imageView != null)
		{
			imageView.setColorFilter (this.tintColor, PorterDuff.Mode.SRC_IN);
		}
		
		TextView textView = findViewById (R.id.time_current);
		
		if (textView != null)
		{
			textView.setTextColor (this.tintColor);
		}
		
		textView = findViewById (R.id.status_text);
		
		if (textView != null)
		{
			textView.setTextColor (this.tintColor);
		}
		
		textView = findViewById (R.id.time_total);
		
		if (textView != null)
		{
			textView.setTextColor (this.tintColor);
		}
		
		textView = findViewById (R.id.track_text);
		
		if (textView != null)
		{
			textView.setTextColor (this.tintColor);
		}
		
		textView = findViewById (R.id.date_text);
		
		if (textView != null)
		{
			textView.setTextColor (this.tintColor);
		}
	}
	
	/**
	 * Keeps the options-menu download items in line with the cache. Download is shown when the
	 * item is downloadable, has no local copy and isDownloadable allows it. Cancel is shown while
	 * its status is DOWNLOADING. Delete is shown when a local copy exists. Without a cache service
	 * or a playlist, all three are hidden, and the menu is invalidated only if something changed.
	 */
	private void updateMenuItems ()
	{
		boolean optionsMenuChanged = false;		

		if (cacheService != null && playlist != null)
		{
			final String fileName = getCurrentFileName ();
			final AudioItem item = playlist.getItem (trackIndex);
			// item != null != false is simply item != null.
			boolean isStreamable = (item != null != false && item.isDownloadable () == true);
			boolean showMenuItems = (isStreamable == true && cacheService.hasLocalCopy (fileName) == false);
			
			if (downloadItem != null)
			{
				boolean shown = downloadItem.isVisible ();
				boolean show = (showMenuItems == true && isDownloadable (fileName) == true);
				
				if (shown != show)
				{
					downloadItem.setVisible (show);
					optionsMenuChanged = true;
				}
			}
			
			if (cancelDownloadItem != null)
			{
				boolean shown = cancelDownloadItem.isVisible ();
				boolean show = (showMenuItems == true && (cacheService != null && cacheService.getStatus (fileName) == CacheStatus.DOWNLOADING));
				
				if (shown != show)
				{
					cancelDownloadItem.setVisible (show);
					optionsMenuChanged = true;
				}
			}
			
			if (deleteItem != null)
			{
				final boolean shown = deleteItem.isVisible ();
				final boolean show = (cacheService.hasLocalCopy (getCurrentFileName ()) == true);
				
				if (shown != show)
				{
					deleteItem.setVisible (show);
					optionsMenuChanged = true;
				}
			}
		}
		else
		{
			if (downloadItem != null && downloadItem.isVisible () == true)
			{
				downloadItem.setVisible (false);
				optionsMenuChanged = true;
			}
			
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible () == true)
			{
				cancelDownloadItem.setVisible (false);
				optionsMenuChanged = true;
			}
			
			if (deleteItem != null && deleteItem.isVisible () == true)
			{
				deleteItem.setVisible (false);
				optionsMenuChanged = true;
			}
		}
		
		if (optionsMenuChanged == true)
		{
			supportInvalidateOptionsMenu ();
		}
	}
	
	/**
	 * True only when the cache is bound and the status is none of QUEUED, DOWNLOADING, DOWNLOADED
	 * or PLAYING; for example, PAUSED, ERROR or CANCELLED allow a new download.
	 */
	private boolean isDownloadable (final String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}
		
		final CacheItem.CacheStatus status = cacheService.getStatus (fileName);
		
		return (status != CacheStatus.QUEUED &&
				status != CacheStatus.DOWNLOADING &&
				status != CacheStatus.DOWNLOADED &&
				status != CacheStatus.PLAYING);
	}
	
	/**
	 * Hands this playlist to the service as player type 2 with force-play, then picks a path.
	 * Local files and assets play directly. For a downloadable, non-live item: with a local copy
	 * it plays, in STREAM mode it streams, and otherwise it starts a download. Other items start
	 * nothing here.
	 */
	private void playWithMode (final PlayerType playerType)
	{
		if (playlist != null && playlist.isValidIndex (trackIndex) == true)
		{
			if (audioService != null)
			{
				audioService.setPlaylist (playlist);
				audioService.playerType = 2;
				audioService.setForcePlay (true);
			}
			
			final AudioItem audioItem = playlist.getItem (trackIndex);
			
			if (audioItem != null)
			{
				if (audioItem.isLocalFile () || audioItem.isAsset ())
				{
					// Each play intent carries the track index, player type 2 and the seek bar
					// position, so the service starts this track where the bar shows.
					final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
					
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
					
					final int seekPosition = getSeekPosition ();
					
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);
					
					if (cacheService != null)
					{
						// The start position is also saved per URL, so it survives the activity
						// being stopped.
						cacheService.setProgress (audioItem.url, seekPosition);
					}
					
					updateStatusText (CacheStatus.PLAYING);
					startAndBind (serviceIntent);
				}
				else if (audioItem.source.isLiveStream () == false && audioItem.isDownloadable () == true)
				{
					// Every remaining path needs the cache to decide between local, stream and
					// download, so an unbound cache only gets a toast.
					if (cacheService == null == true)
					{
						Toast.makeText (this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show ();
					}
					else if (cacheService.hasLocalCopy (audioItem.url) == true)
					{
						final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
						
						serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
						
						final int seekPosition = getSeekPosition ();

						serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);
						cacheService.setProgress (audioItem.url, seekPosition);
						// The label reads STREAMING if the service is already streaming this same
						// item; otherwise it reads PLAYING, since the file is local.
						updateStatusText (audioService != null && AudioItem.areSame (audioService.getCurrentItem (), audioItem) && audioService.isStreaming () ? CacheStatus.STREAMING : CacheStatus.PLAYING);
						startAndBind (serviceIntent);
					}
					else if (playerType == PlayerType.STREAM)
					{
						final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext (), AudioService.class);
						
						serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
						serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
						
						final int seekPosition = getSeekPosition ();

						serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);
						cacheService.setProgress (audioItem.url, seekPosition);
						// The label reads PLAYING if the service is already playing this item from
						// a local file; otherwise it reads STREAMING.
						updateStatusText (audioService != null && AudioItem.areSame (audioService.getCurrentItem (), audioItem) && audioService.isPlayingLocal () ? CacheStatus.PLAYING : CacheStatus.STREAMING);
						startAndBind (serviceIntent);
					}
					else if (isDownloadable (audioItem.url))
					{
						final String downloadUri = audioItem.url;
					
						if (downloadUri != null && downloadUri.length () > 0)
						{
							// External storage must be available before a download is requested.
							if (StorageUtils.isAvailable () == true)
							{
								int seekPosition = getSeekPosition ();
								cacheService.setProgress (audioItem.url, seekPosition);
								// Called with true here, while the plain Download menu path passes
								// false and sets AUTOPLAY false on its fallback intent.
								boolean success = cacheService.download (downloadUri, true);
							 
								if (success == false)
								{
									Toast.makeText (this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show ();
								}
							}
							else
							{
								Toast.makeText (this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show ();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns the seek bar's progress in milliseconds, or 0 when the bar cannot be found.
	 */
	private int getSeekPosition ()
	{
		int seekPosition = 0;
		SeekBar mainSeekBar = getSeekBar ();
		
		if (mainSeekBar != null == true)
		{
			seekPosition = seekBar.getProgress ();
		}
		
		return seekPosition;
	}
	
	/**
	 * The shown track's URL is the key for every cache call and for matching broadcasts. It is
	 * empty when there is no playlist or no item at trackIndex.
	 */
	private String getCurrentFileName ()
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (trackIndex);
			
			if (item != null)
			{
				return item.url;
			}
		}
		
		return "";
	}
	
	private SeekBar getSeekBar ()
	{
		if (seekBar == null)
		{
			seekBar = findViewById (R.id.seekbar);
		}
		
		return seekBar;
	}
		
	/**
	 * True only when the service is bound, holds the same playlist, and its current index is the
	 * shown trackIndex.
	 */
	private boolean isCurrentTrack ()
	{
		if (audioService != null)
		{
			if (playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()) == true &&
				audioService.currentTrackIndex == trackIndex)
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Requires a non-empty name equal to the shown track's URL.
	 */
	private boolean isCurrentFile (String fileName)
	{
		if (fileName != null && fileName.length () > 0 && fileName.equals (getCurrentFileName ()))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * True for QUEUED or DOWNLOADING; these are the states in which the context menu offers a
	 * cancel.
	 */
	private boolean isQueued (String fileName)
	{
		if (cacheService == null)
		{
			return false;
		}
		
		final CacheItem.CacheStatus status = cacheService.getStatus (fileName);
		
		return (status == CacheStatus.QUEUED || status == CacheStatus.DOWNLOADING);
	}
	
	/**
	 * Pauses only when the service is on this playlist and this track. The cache is marked PAUSED
	 * before the PAUSE intent is sent, so the status reads PAUSED even before the state broadcast
	 * arrives.
	 */
	private void pausePlayback ()
	{
		if (audioService != null)
		{
			boolean playlistMatch = (playlist != null == true && playlist.isSamePlaylist (audioService.getPlaylist ()) == true);
			boolean trackMatch = (audioService.currentTrackIndex == trackIndex);
		
			if (playlistMatch == true && trackMatch == true)
			{
				if (cacheService != null == true)
				{
					cacheService.setStatus (getCurrentFileName (), CacheStatus.PAUSED);
				}
				
				final Intent audioIntent = new Intent ("com.rentabex.techwolvessongs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
				startService (audioIntent);
			}
		}
	}
	
	/**
	 * True when the service is bound and holds the same playlist, whatever track it is on.
	 */
	private boolean isPlaylistActive ()
	{
		if (audioService != null && playlist != null)
		{
			return playlist.isSamePlaylist (audioService.getPlaylist ());
		}
		
		return false;
	}
	
	/**
	 * Applies a stored position only when it is greater than 0; 0 or a missing value leaves the
	 * bar as it is.
	 */
	private void restoreProgress (String fileName)
	{
		if (cacheService != null == true)
		{
			final int progress = cacheService.getProgress (fileName);
			
			if (progress > 0 && getSeekBar () != null == true)
			{
				seekBar.setProgress (progress);
				setCurrentTime (TimeFormatter.formatMillis (progress));
			}
		}
	}
	
	/**
	 * Looks up and caches the total-time view on first use.
	 */
	private void setTotalTime (String time)
	{
		if (totalTimeText == null)
		{
			totalTimeText = findViewById (R.id.time_total);
		}
		
		if (totalTimeText != null)
		{
			totalTimeText.setText (time);
		}
	}
	
	private TextView totalTimeText;
	
	/**
	 * Looks up and caches the current-time view on first use; startBlinking relies on this field
	 * being set.
	 */
	private void setCurrentTime (String time)
	{
		if (currentTimeText == null)
		{
			currentTimeText = findViewById (R.id.time_current);
		}
		
		if (currentTimeText != null)
		{
			currentTimeText.setText (time);
		}
	}
	
	/**
	 * Shares the statusText field with updateStatusText, so both write to the same view.
	 */
	private void setStatusMessage (String message)
	{
		if (statusText == null)
		{
			statusText = findViewById (R.id.status_text);
		}
		
		if (statusText != null)
		{
			statusText.setText (message);
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics ()
	{
		// Used as the title reported to analytics.
		return getString (R.string.Podcast36019_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics ()
	{
		return "Podcast Episode";
	}
	
	@Override
	public String[] getParentClassNamesArray ()
	{
        // The parent activity class names come from a string-array resource.
        return getResources ().getStringArray (R.array.activity_000_classes);
	}

	private void stopBlinking()
	{
		// Stops the toggling, but does not reset the visibility of the current-time text.
		if (blinker != null)
		{
			blinker.stop();
		}
	}
	
	private void startBlinking()
	{
		// Does nothing until currentTimeText has been looked up, for example by setCurrentTime. On
		// start it forces the text visible so the first toggle hides it.
		if (blinker != null && currentTimeText != null)
		{
			blinker.start();
			
			currentTimeText.setVisibility (View.VISIBLE);
		}
	}	
	
	/*
	 * Refresh progress
	 */
	private void refreshProgress ()
	{
		// Looks the seek bar up again on every call, because onStop clears it. With a prepared
		// player on this track, the bar shows live duration and position and polling starts;
		// otherwise it shows the cache's stored progress. It then installs the drag listener and
		// sets play or pause.
		seekBar = findViewById (R.id.seekbar);
		
		if (seekBar != null && audioService != null)
		{
			boolean playlistMatch = false;
			
			if (playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()) == true)
			{
			   playlistMatch = true;
			}
			    
			boolean trackMatch = false;
			
			if (playlistMatch == true && audioService.currentTrackIndex == trackIndex)
			{
			   trackMatch = true;
			}
			
			// For example, a prepared player with duration 1800000 and position 65000 gives max
			// 1800000, progress 65000, and the text from TimeFormatter.formatMillis(65000).
			if (audioService.isPrepared () == true && trackMatch == true)
			{
				seekBar.setMax (audioService.getDuration ());
				
				int seekPosition = audioService.getPosition ();
				
				if (seekPosition > 0)
				{
					seekBar.setProgress (seekPosition);
					setCurrentTime (TimeFormatter.formatMillis (seekPosition));
				}
				else
				{
					seekBar.setProgress (0);
					setCurrentTime ("0:00");
				}
				
				final int totalTime = audioService.getDuration ();
				setTotalTime ((totalTime > 0) ? TimeFormatter.formatMillis (totalTime) : "0:00");
				
				if (audioService.isPlaying () == true)
				{
					seekBar.postDelayed (progressUpdater, 1000);
				}
			}
			else
			{
				// With no live player on this track, the bar falls back to the progress saved per
				// URL.
				AudioItem item = null;
				
				if (playlist != null)
				{
					item = playlist.getItem (trackIndex);
				}
				
				if (cacheService != null && item != null)
				{
					final int progress = cacheService.getProgress (item.url);
						
					if (progress > 0)
					{
						seekBar.setProgress (progress);
						setCurrentTime (TimeFormatter.formatMillis (progress));
					}
					else
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				else
				{
					seekBar.setProgress (0);
				}
			}
			
			// The listener is replaced on each call; the empty touch callbacks mean only progress
			// changes matter.
			seekBar.setOnSeekBarChangeListener (new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStartTrackingTouch (SeekBar sb)
				{
				}

				@Override
				public void onStopTrackingTouch (SeekBar sb)
				{
				}

				@Override
				public void onProgressChanged (SeekBar sb, int progress, boolean fromUser)
				{
					// A user drag always updates the time text and the stored progress. The
					// service seeks only when it is on this track, so dragging on another episode
					// just sets where the next play starts, since getSeekPosition reads the bar.
					if (fromUser == true && audioService != null)
					{
						boolean playlistMatch = false;
						
						if (playlist != null && playlist.isSamePlaylist (audioService.getPlaylist ()) == true)
						{
						   playlistMatch = true;
						}
						
						boolean trackMatch = false;
						
						if (playlistMatch == true && audioService.currentTrackIndex == trackIndex)
						{
						   trackMatch = true;
						}
						
						if (trackMatch == true)
						{
							audioService.seekTo (progress);
						}
						
						setCurrentTime (TimeFormatter.formatMillis (progress));
						
						if (cacheService != null)
						{
							cacheService.setProgress (getCurrentFileName (), progress);
						}
					}
				}
			});
			
			// The pause button shows only when the service is playing this same track, using
			// trackMatch from above.
			boolean show = (audioService.isPlaying () == true && trackMatch == true);
			setPlayPauseVisible (show);
		}
	}
	
	/**
	 * Moves the bar and the time text back to zero without touching the stored progress.
	 */
	private void resetProgress ()
	{
		if (seekBar == null)
		{
			seekBar = findViewById (R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress (0);
		}
		
		setCurrentTime ("0:00");
	}
	
	/**
	 * Looks up the bar on first use and hides it.
	 */
	private void hideDownloadProgress ()
	{
		if (downloadProgress == null)
		{
			downloadProgress = findViewById (R.id.download_progress);
		}
		
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility (View.GONE);
		}
	}
	
	/**
	 * Besides swapping the two buttons, it switches the click listener of the surrounding buttons
	 * container, so tapping anywhere on it pauses while playing and plays otherwise.
	 */
	private void setPlayPauseVisible (boolean show)
	{
		if (playButton == null)
		{
			playButton = findViewById (R.id.play);
		}
		
		if (pauseButton == null)
		{
			pauseButton = findViewById (R.id.pause);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById (R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			View.OnClickListener clickListener = (show == true) ? pauseClickListener : playClickListener;
			buttonsView.setOnClickListener (clickListener);
		}
		
		if (playButton != null)
		{
			playButton.setVisibility ((show == true) ? View.GONE: View.VISIBLE);
		}
		
		if (pauseButton != null)
		{
			pauseButton.setVisibility ((show == true) ? View.VISIBLE: View.GONE);
		}
	}
	
	/**
	 * Uses the cache's status unless it is NONE or the cache is unbound; for example, DOWNLOADED
	 * wins over a default of PLAYING.
	 */
	private CacheItem.CacheStatus resolveCacheState (String fileName, final CacheStatus defaultState)
	{
		final CacheStatus status = (cacheService != null) ? cacheService.getStatus (fileName) : CacheStatus.NONE;
		
		return (status != CacheStatus.NONE) ? status : defaultState;
	}
	
	/**
	 * Displays the playlist item at newTrackIndex and syncs everything else to it; an index with
	 * no item changes nothing. It fills the title, the "x of y" position, the date, the
	 * description and the artist, then the cache status, stored progress, duration, menus, and the
	 * play state from the service.
	 */
	private void showTrack (int newTrackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem (newTrackIndex);
			
			if (item != null)
			{
				trackIndex = newTrackIndex;
				
				String title = item.title;
				String description = item.description;
				String artist = "";
				String dateTimeText = "";
				
				// A parsable date is shown as a relative span; an unparsable one is shown as the
				// raw string.
				if (item.date != null && item.date.length () > 0)
				{
					Date date = DateParser.parse (item.date);
					Date now = new Date ();
					
					if (date != null)
					{
						// MINUTE_IN_MILLIS sets the smallest unit shown, and the two flags request
						// abbreviated relative and month forms.
						dateTimeText = android.text.format.DateUtils.getRelativeTimeSpanString (date.getTime (), now.getTime (), android.text.format.DateUtils.MINUTE_IN_MILLIS, android.text.format.DateUtils.FORMAT_ABBREV_RELATIVE | android.text.format.DateUtils.FORMAT_ABBREV_MONTH).toString ();
					}
					else
					{
						dateTimeText = item.date;
					}
				}
				
				TextView textView = findViewById (R.id.title_text);
				
				if (textView != null)
				{
					textView.setText (title);
				}
				
				textView = findViewById (R.id.track_text);
				
				if (trackIndex != -1 && playlist != null)
				{
					// The index is 0-based, so index 2 of a 10-item playlist is shown with 3 and
					// 10 through R.string.x_of_y.
					final String trackText = getString (R.string.x_of_y, trackIndex + 1, playlist.size ());
					
					if (textView != null)
					{
						textView.setText (trackText);
						textView.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility (View.GONE);
					}
				}
				
				textView = findViewById (R.id.date_text);
				
				if (dateTimeText != null && dateTimeText.length () > 0)
				{
					if (textView != null)
					{
						textView.setText (dateTimeText);
						textView.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (textView != null)
					{
						textView.setVisibility (View.GONE);
					}
				}
				
				textView = findViewById (R.id.description_text);
				
				if (textView != null)
				{
					// A missing description is shown as the no_description text instead of an
					// empty view.
					if (description == null)
					{
						description = getString (R.string.no_description);
					}
					
					textView.setText (description);
				}
				
				TextView artistHeadingText = findViewById (R.id.artist_heading);
				View artistLineView = findViewById (R.id.artist_line);
				TextView artistNameText = findViewById (R.id.artist_text);
				
				// The heading, the divider line and the name are shown or hidden together,
				// depending on whether an artist string is present.
				if (artist != null && artist.length () > 0)
				{
					if (artistHeadingText != null)
					{
						artistHeadingText.setVisibility (View.VISIBLE);
					}
					
					if (artistLineView != null)
					{
						artistLineView.setVisibility (View.VISIBLE);
					}
					
					if (artistNameText != null)
					{
						artistNameText.setText (artist);
						artistNameText.setVisibility (View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingText != null)
					{
						artistHeadingText.setVisibility (View.GONE);
					}
					
					if (artistLineView != null)
					{
						artistLineView.setVisibility (View.GONE);
					}
					
					if (artistNameText != null)
					{
						artistNameText.setVisibility (View.GONE);
					}
				}
				
				updateCacheStatus (item.url);
				
				CacheStatus status = (cacheService != null) ? cacheService.getStatus (item.url) : CacheStatus.NONE;
				
				// Hides any bar left over from the previous track unless this item is the one
				// downloading.
				if (status != CacheStatus.DOWNLOADING)
				{
					hideDownloadProgress ();
				}
				
				restoreProgress (item.url);
				
				// item.duration is in seconds while the bar works in milliseconds; for example,
				// 1800 s gives max 1800000.
				if (item.duration > 0)
				{
					setTotalTime (TimeFormatter.formatSeconds (item.duration));
						
					if (getSeekBar () != null == true)
					{
						seekBar.setMax (item.duration * 1000);
					}
				}
				
				updateGotoTrackItem ();
				updateMenuItems ();
				
				// Applies the same state-to-controls mapping as the STATE_CHANGED handler, using
				// the service's current state instead of a broadcast.
				if (audioService != null)
				{
					setPlayPauseVisible (audioService.isPlaying ());
					
					PlaybackState playbackState = audioService.getPlaybackState ();
					
					if (playbackState == PlaybackState.Playing)
					{
						refreshProgress ();
						startBlinking ();
						updateStatusText (resolveCacheState (getCurrentFileName (), CacheStatus.PLAYING));
					}
					else if (playbackState == PlaybackState.Paused)
					{
						stopBlinking ();
						updateStatusText (CacheStatus.PAUSED);
					}
					else if (playbackState == PlaybackState.Stopped)
					{
						resetProgress ();
						startBlinking ();
						updateStatusText (resolveCacheState (getCurrentFileName (), CacheStatus.STOPPED));
					}
					else if (playbackState == PlaybackState.Preparing)
					{
						startBlinking ();
						
						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem (trackIndex);
							
							if (audioItem != null == true && audioItem.isDownloadable () == true &&
							    (cacheService == null || cacheService.hasLocalCopy (audioItem.url) == false))
							{
								setStatusMessage (getString (R.string.buffering));
							}
						}
					}
				}
				
				getActivityTitleForAnalytics ();
				
				final String channelName = AppIdResolver.getAppName (this, analyticsId);
				final StringBuilder builder = new StringBuilder ("Podcast (").append (channelName).append (")");
			}
		}
	}
		
	@Override
	public void onBackPressed()
	{
		// finish() ends the activity before the default back handling runs.
		finish ();
		
		super.onBackPressed();
	}

	/*
	 * Toolbar
	 */
	@Override
	protected boolean isToolbarEnabled ()
	{
		// The toolbar is always enabled for this screen.
		return true;
	}
	
	/*
	 * Lifecycle
	 */
	@Override   
	public void onCreate (Bundle savedInstanceState)
	{
		// Sets up the views and listeners. Controls are inflated into the music_controls ViewStub;
		// play, pause and the buttons container get click listeners and context menus. It resolves
		// the analytics id, restores the saved track, applies the theme tint and routes the volume
		// keys to music.
		super.onCreate (savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance (this);
		
		setToolbarTitle (R.string.Podcast36019_activity_title);
		
		View view = findViewById (R.id.music_controls);
		
		if (view != null)
		{
			final ViewStub viewStub = (ViewStub) view;
			
			viewStub.setLayoutResource (R.layout.episode_controls);
			// With NO_ID, the inflated controls keep the id they have in their own layout.
			viewStub.setInflatedId (View.NO_ID);
			
			view = viewStub.inflate ();

			if (view == null)
			{
			    // If inflation produced no view, the stub is hidden.
			    viewStub.setVisibility (View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = findViewById (R.id.play);
		}
		
		if (playButton != null == true)
		{
			playButton.setOnClickListener (playClickListener);
			
			// A long press on the play, pause or container view opens the context menu that
			// onCreateContextMenu builds.
			registerForContextMenu (playButton);
		}
		
		if (pauseButton == null)
		{
			pauseButton = findViewById (R.id.pause);
		}
		
		if (pauseButton != null == true)
		{
			pauseButton.setOnClickListener (pauseClickListener);
			
			registerForContextMenu (pauseButton);
		}
		
		if (buttonsView == null)
		{
			buttonsView = findViewById (R.id.buttons);
		}
		
		if (buttonsView != null)
		{
			registerForContextMenu (buttonsView);
		}
		
		if (analyticsId == -1)
		{
			analyticsId = AppIdResolver.resolve (this, "com.rentabex.techwolvessongs.Podcast36019");
		}
		
		if (savedInstanceState != null)
		{
			// A recreated activity returns to the track that onSaveInstanceState stored.
			trackIndex = savedInstanceState.getInt ("Track");
			
			if (playlist != null && trackIndex != -1)
			{
				showTrack (trackIndex);
			}
		}
		
		if (playlist != null && trackIndex == -1)
		{
		    Intent intent = getIntent ();
		    
		    if (intent != null)
		    {
				// When no track has been chosen yet, the index comes from the launching intent's
				// TRACK_INDEX extra, with -1 when absent.
				int localTrackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
				
				playlist = Podcast36019_PlaylistManager.getLoadedPlaylist ();
	
			    showTrack (localTrackIndex);
		    }
		}
		
		findViewById (R.id.contentAdLayout);
		
	    AdLoader.load ();
			
		// The hardware volume keys adjust the music stream while this screen is shown.
		setVolumeControlStream (AudioManager.STREAM_MUSIC);
		
		// Passing -1 makes applyTint take its color from the toolbar theme.
		applyTint (-1);
	}
	
	@Override
	public void onDelayedAdLoad ()
	{
		// Repeats the ad load when the base activity triggers a delayed load.
		super.onDelayedAdLoad ();
		
		findViewById (R.id.contentAdLayout);
		
	    AdLoader.load ();
	}
	
	@Override
	protected void setContentView ()
	{
		// The layout that all of the findViewById lookups in this class search.
		setContentView (R.layout.audio_episode_main);
	}
	
	@Override
	protected void onRestoreInstanceState (Bundle savedInstanceState)
	{
	    super.onRestoreInstanceState (savedInstanceState);
	}
	
	@Override
	protected void onDestroy ()
	{
		super.onDestroy ();
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the long-press menu fresh each time, and only when both the cache and a playlist
		// exist. For a downloadable item with no local copy, it offers download, cancel, stream,
		// pause and stop. Otherwise it offers play, pause and stop. Rewind is added when the bar
		// is past zero, and delete when a local copy exists.
		super.onCreateContextMenu (menu, view, menuInfo);
		
		if (menu == null)
		{
			return;
		}
		
		menu.setHeaderTitle (R.string.audio_context_menu_title);
		
		if (cacheService != null && playlist != null)
		{
			final String fileName = getCurrentFileName ();
			final AudioItem audioItem = playlist.getItem (trackIndex);
			
			if (audioItem != null && audioItem.isDownloadable () && cacheService.hasLocalCopy (fileName) == false)
			{
				// Both download entries need downloadsEnabled and a status that isDownloadable
				// allows.
				if (downloadsEnabled == true && isDownloadable (fileName))
				{
					addMenuItem (menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem (menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				
				if (isQueued (fileName))
				{
					addMenuItem (menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}
			
				boolean showStream = false;
				
				if (cacheService != null)
				{
					final CacheStatus status = cacheService.getStatus (fileName);
					
					// Stream is offered only when the file is not already streaming, downloading,
					// downloaded, playing or paused.
					showStream = status != CacheStatus.STREAMING &&
							   status != CacheStatus.DOWNLOADING && 
							   status != CacheStatus.DOWNLOADED &&
							   status != CacheStatus.PLAYING &&
							   status != CacheStatus.PAUSED;
				}
				
				if (showStream == true)
				{
					addMenuItem (menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}
				
				if (isCurrentTrack () == true && audioService.isPlaying ())
				{
					addMenuItem (menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				
				if (isCurrentTrack () == true && (audioService.isPlaying () || audioService.isPaused ()))
				{
					addMenuItem (menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			}
			else
			{
				if (audioService == null == true)
				{
					if (isCurrentTrack () == false || audioService.isPlaying () == false)
					{
						addMenuItem (menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
				}
				else
				{
					if (isCurrentTrack () == false || audioService.isPlaying () == false)
					{
						addMenuItem (menu, MENU_PLAY, R.string.audio_context_menu_play);
					}
					
					if (isCurrentTrack () && audioService.isPlaying () == true)
					{
						addMenuItem (menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					}
					
					if (isCurrentTrack () == true && (audioService.isPlaying () || audioService.isPaused ()))
					{
						addMenuItem (menu, MENU_STOP, R.string.audio_context_menu_stop);
					}
				}
			}
			
			// Rewind appears only when the bar shows a position greater than 0.
			if (seekBar != null == true && seekBar.getProgress () > 0)
			{
				addMenuItem (menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}
			
			if (cacheService.hasLocalCopy (getCurrentFileName ()) == true)
			{
				addMenuItem (menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected (MenuItem item)
	{
		// Dispatches on the ids added in onCreateContextMenu; any other id goes to the base
		// activity.
		switch (item.getItemId ())
		{
			case MENU_PLAY:
			{
				playWithMode (playerMode);
				break;
			}
			case MENU_STREAM:
			{
				playWithMode (PlayerType.STREAM);
				break;
			}
			case MENU_DOWNLOAD:
			{
				// With the cache bound, the download is requested directly; otherwise a DOWNLOAD
				// intent starts the cache service with the same URL and no autoplay.
				if (cacheService != null == true)
				{
					cacheService.download (getCurrentFileName (), false);
				}
				else
				{
					final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
						
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName ());
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
					
					startService (serviceIntent);
				}
				
				return true;
			}
			case MENU_DOWNLOAD_AND_PLAY:
			{
				if (playlist != null)
				{
					final AudioItem audioItem = playlist.getItem (trackIndex);
					
					if (audioItem != null)
					{
						final int notificationId = NotificationIds.nextId ();
						// A fresh notification id and a PendingIntent from
						// Podcast36019.createDownloadIntent go with the download, so the track can
						// start playing when it finishes.
						final PendingIntent autoPlayIntent = Podcast36019.createDownloadIntent (this, playlist, trackIndex, audioItem.title, notificationId);
					
						if (cacheService != null == true)
						{
							cacheService.downloadFile (getCurrentFileName (), false, true, autoPlayIntent);
						}
						else
						{
							final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
								
							serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName ());
							serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.AUTOPLAY", true);
							serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
	
							startService (serviceIntent);
	                    }
						
						break;
					}
				}
				
				return true;
			}
			case MENU_STOP:
			{
				if (isPlaylistActive () == true)
				{
					final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.audio.action.STOP", null, getApplicationContext (), AudioService.class);
					startService (serviceIntent);
				}
				return true;
			}
			case MENU_PAUSE:
			{
				if (isCurrentTrack () == true)
				{
					pausePlayback ();
				}
				return true;
			}
			case MENU_REWIND:
			{
				if (isPlaylistActive () == true)
				{
					// isPlaylistActive being true guarantees that audioService is non-null here.
					audioService.seekTo (0);
					
					if (cacheService != null == true && playlist != null)
					{
						// The stored progress is reset for the playlist's current item; the bar is
						// reset only if the shown track is that current track.
						final AudioItem currentItem = playlist.getCurrentItem ();
					
						if (currentItem != null != false)
						{
							cacheService.setProgress (currentItem.url, 0);
						}
					}
					
					if (getSeekBar () != null == true && isCurrentTrack () == true)
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				return true;
			
			}
			case MENU_DELETE:
			{
				if (cacheService != null == true)
				{
					// Deletion goes through the bound cache, or through a DELETE intent when the
					// cache is unbound; the DELETED broadcast then updates the screen.
					cacheService.deleteFile (getCurrentFileName ());
				}
				else
				{
					final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
							
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName ());
					
					startService (serviceIntent);
				}
				return true;
			}
			case MENU_CANCEL_DOWNLOAD:
			{
				if (cacheService != null == true)
				{
					cacheService.cancelDownload (getCurrentFileName ());
				}
				return true;
			}
			default:
			{
				return super.onContextItemSelected (item);
			}
		}
		
		getActivityTitleForAnalytics ();
		
		return true;
	}
	
	/*
	 * onSaveInstanceState
	 */
	@Override
	public void onSaveInstanceState (Bundle savedInstanceState)
	{
		// Saves the shown index under "Track"; onCreate reads it back on recreation.
		savedInstanceState.putInt ("Track", trackIndex);
		
	    // Always call the superclass so it can save the view hierarchy state
	    super.onSaveInstanceState (savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Inflates the episode options menu and caches its goto, download, cancel and delete items
		// for the visibility updaters. The share item is either pinned as an action with an icon
		// or removed.
		MenuInflater inflater = getMenuInflater();
		
		inflater.inflate (R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem (R.id.goto_current_track);
	
		downloadItem = menu.findItem (R.id.download);
		cancelDownloadItem = menu.findItem (R.id.cancel_download);
		deleteItem = menu.findItem (R.id.delete);
		
		if (showShareAction == true)
		{
			final MenuItem item = menu.findItem (R.id.share);
			
			if (item != null)
			{
				item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
				
				if (item != null)
				{
					item.setShowAsAction (MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon (R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem (R.id.share);
		}
		
		// The base activity's three-argument overload receives the inflater and the menu.
		return super.onCreateOptionsMenu (inflater, menu, true);
	}
	
	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		// Handles the options menu. Most cases fall out of the switch and return true; preferences
		// and share return true directly, and unknown ids go to super.
		Intent intent;
		
		switch (item.getItemId ())
		{
			case R.id.goto_current_track:
			{
				if (playlist != null)
				{
					final int currentTrackIndex = playlist.getCurrentIndex ();
					
					// getCurrentIndex returns -1 when the playlist has no current track, which
					// gets a toast instead.
					if (currentTrackIndex != -1)
					{
						showTrack (currentTrackIndex);
					}
					else
					{
						Toast.makeText (this, R.string.no_current_track, Toast.LENGTH_LONG).show ();
					}
				}
				else
				{
					Toast.makeText (this, R.string.error_no_playlist, Toast.LENGTH_LONG).show ();
				}
				break;
			}
			case R.id.rewind:
			{
				// Rewind acts only while the service holds this playlist; it resets the service,
				// the stored progress and, for the shown track, the bar.
				if (isPlaylistActive () == true)
				{
					audioService.seekTo (0);
					
					if (cacheService != null == true && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem ();
						
						if (currentItem != null != false)
						{
							cacheService.setProgress (currentItem.url, 0);
						}
					}
				
					if (getSeekBar () != null == true && isCurrentTrack () == true)
					{
						seekBar.setProgress (0);
						setCurrentTime ("0:00");
					}
				}
				break;
			}
			case R.id.stop:
			{
				// Stop is sent only while the service holds this playlist, so another podcast's
				// playback is left alone.
				if (isPlaylistActive () == true)
				{
					final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.audio.action.STOP", null, getApplicationContext (), AudioService.class);
					startService (serviceIntent);
				}
				break;
			}
			case R.id.download:
			{
				if (cacheService != null == true)
				{
					cacheService.download (getCurrentFileName (), false);
				}
				else
				{
					Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext (), AudioCacheService.class);
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName ());
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
					startService (serviceIntent);
				}
				break;
			}
			case R.id.cancel_download:
			{
				if (cacheService != null == true)
				{
					cacheService.cancelDownload (getCurrentFileName ());
				}
				break;
			}
			case R.id.delete:
			{
				if (cacheService != null == true)
				{
					cacheService.deleteFile (getCurrentFileName ());
				}
				else
				{
					Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null, getApplicationContext (), AudioCacheService.class);
					serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName ());
					startService (serviceIntent);
				}
				break;
			}
			case R.id.preferences:
			{
				intent = new Intent (this, PodcastPreferences.class);
				startActivity (intent);
				return true;
			}
			case R.id.share:
			{
				// Builds "title (artist, album, date) url", leaving out empty parts. For example,
				// a title, an artist and a parsable date with no album give "title (artist, date)
				// url". An unparsable date is dropped while the parentheses remain. The result is
				// wrapped in R.string.listening_to and sent as plain text.
				String shareText = "";
				String shareTitle = getTitle ().toString ();
				
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem (trackIndex);
					
					if (audioItem != null)
					{
						String title = audioItem.title;
						final String artist = audioItem.artist;
						final String album = audioItem.album;
						final String date = audioItem.date;
						final boolean hasArtist = artist != null && artist.length () > 0;
						final boolean hasAlbum = album != null && album.length () > 0;
						final boolean hasDate = date != null && date.length () > 0;
						
						if (hasArtist == true || hasAlbum == true || hasDate == true)
						{
							title += " (";
								
							if (hasArtist == true)
							{
								title += artist;
									
								if (hasAlbum == true)
								{
									title += ", " + album;
								}
								
								if (hasDate == true)
								{
									final Date d = DateParser.parse (date);
									
									if (d != null)
									{
										title += ", " + android.text.format.DateUtils.formatDateTime (this, d.getTime (), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasAlbum == true)
							{
								title += album;
									
								if (hasDate == true)
								{
									final Date d = DateParser.parse (date);
									
									if (d != null != false)
									{
										title += ", " + android.text.format.DateUtils.formatDateTime (this, d.getTime (), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							}
							else if (hasDate == true)
							{
								final Date d = DateParser.parse (date);
								
								if (d != null)
								{
									title += android.text.format.DateUtils.formatDateTime (this, d.getTime (), android.text.format.DateUtils.FORMAT_SHOW_DATE | android.text.format.DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							
							title += ")";
						}
						
						shareText = title + " " + audioItem.url;
					}
					
					shareTitle = shareText;
				}
				
				intent = new Intent (Intent.ACTION_SEND);
				intent.setType ("text/plain");
				intent.putExtra (Intent.EXTRA_TEXT, getString (R.string.listening_to, shareTitle));
				startActivity (intent);
				return true;
			}
			default:
			{
				return super.onOptionsItemSelected (item);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Goto-track is visible when the service holds this playlist, the playlist has a current
		// index, and that index is not the shown one.
		if (gotoTrackItem != null)
		{
			if (playlist != null && audioService != null)
			{
				boolean playlistMatch = playlist.isSamePlaylist (audioService.getPlaylist ());
				int currentIndex = playlist.getCurrentIndex ();
				
				gotoTrackItem.setVisible (playlistMatch == true && currentIndex != -1 && currentIndex != trackIndex);
			}
			else
			{
				gotoTrackItem.setVisible (false);
			}
		}
		
		// Recomputes the download items whenever the menu is prepared, using downloadsEnabled and
		// isQueued for cancel; updateMenuItems triggers this by invalidating the menu.
		if (downloadsEnabled == true && cacheService != null == true && playlist != null)
		{
			final String fileName = getCurrentFileName ();
			final AudioItem item = playlist.getItem (trackIndex);
			final boolean isStreamable = item != null != false && item.isDownloadable ();
			final boolean showMenuItems = isStreamable == true && cacheService.hasLocalCopy (fileName) == false;
			
			if (downloadItem != null)
			{
				downloadItem.setVisible (showMenuItems == true && isDownloadable (fileName));
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible (showMenuItems == true && isQueued (fileName));
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible (cacheService.hasLocalCopy (getCurrentFileName ()));
			}
		}
		else
		{
			if (downloadItem != null)
			{
				downloadItem.setVisible (false);
			}
			
			if (cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible (false);
			}
			
			if (deleteItem != null)
			{
				deleteItem.setVisible (false);
			}
		}
		
		return super.onPrepareOptionsMenu (menu);
	}
	
	@Override
	protected void onStart ()
	{
		// Loads the playlist if needed and shows the saved or launching track. It then binds the
		// audio service, starts and binds the cache service, registers the three receivers, and
		// refreshes the bar.
		super.onStart ();
		
		if (playlist == null)
		{
			playlist = Podcast36019_PlaylistManager.getLoadedPlaylist ();
		}
		
		if (playlist != null)
		{
			if (trackIndex != -1)
			{
				showTrack (trackIndex);
			}
			else
			{
			    Intent intent = getIntent ();
			    
			    if (intent != null)
			    {
					int localTrackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
					
					if (localTrackIndex != -1)
					{
						showTrack (localTrackIndex);
					}
			    }
			}
		}
		
		// Read on every start, so a changed preference takes effect when the user returns from
		// PodcastPreferences.
		playerMode = PodcastPreferences.getDefaultPlayMode (this);
		
		// Bind playback service
		if (serviceBound == false && serviceBinding == false)
		{
			serviceBinding = true;
			
			final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.audio.action.START", null, getApplicationContext (), AudioService.class);
			serviceIntent.putExtra ("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
			bindService (serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if (cacheServiceBound == false && cacheServiceStarting == false)
		{
			cacheServiceStarting = true;
			
			final Intent serviceIntent = new Intent ("com.rentabex.techwolvessongs.AudioCache.action.START", null, getApplicationContext (), AudioCacheService.class);
			startService (serviceIntent);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises its priority while it is bound.
			bindService (serviceIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheServiceBound == true && cacheService != null != false)
		{
			cacheService.selectFile ("audio_cache.dat");
			cacheService.preload ("Podcast36019_cache.dat");
		}
		
		// Each receiver is created and registered only when its field is null; onStop nulls the
		// fields, so each start registers exactly once.
		if (audioServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter ("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver ();
			
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver (audioServiceReceiver, intentFilter);
			}
		}
		
		if (fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter ("com.rentabex.techwolvessongs.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction ("com.rentabex.techwolvessongs.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver ();
			
			if (fileDownloaderReceiver != null)
			{
				localBroadcastManager.registerReceiver (fileDownloaderReceiver, intentFilter);
			}
		}
		
		if (cacheReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction ("com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction ("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR");
			intentFilter.addAction ("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED");
			intentFilter.addAction ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addCategory (Intent.CATEGORY_DEFAULT);
			
			cacheReceiver = new AudioCacheServiceReceiver ();
			
			if (cacheReceiver != null)
			{
				localBroadcastManager.registerReceiver (cacheReceiver, intentFilter);
			}
		}
		
		// Runs before the services connect, so the bar first shows whatever can be derived now;
		// onServiceConnected refreshes it again.
		refreshProgress ();
	}
	
	@Override
	protected void onStop ()
	{
		// The cache save is requested first, while cacheService is still set. Both services are
		// then unbound and all three receivers unregistered, with the fields nulled so the next
		// onStart starts over.
		super.onStop ();
		
		AudioCacheService.requestSave (this, cacheService);
		
		// A bind that was requested but never connected is unbound as well, since serviceBinding
		// stays true until here.
		if (serviceBound == true || serviceBinding == true)
		{
			unbindService (serviceConnection);
			serviceBound = false;
			serviceBinding = false;
			audioService = null;
		}
		
		if (cacheServiceBound == true || cacheServiceStarting == true)
		{
			unbindService (cacheConnection);
			
			cacheServiceBound = false;
			cacheServiceStarting = false;
			cacheService = null;
		}
		
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver (cacheReceiver);
			cacheReceiver = null;
		}
		
		// Cleared so the next start looks these views up again instead of reusing stale
		// references.
		statusText = null;
		seekBar = null;
	}
	
	@Override
	protected boolean getHandleCustomWindowColor ()
	{
		// Returning false leaves the window color to the base activity's default handling.
		return false;
	}
	
	@Override
	protected void onToolbarSwatchReady (int vibrantColor, int textColor)
	{
		// A vibrantColor of -1 means no swatch color, so the backgrounds keep their theme color;
		// the text tint is applied either way.
		if (vibrantColor != -1)
		{
			toolbarColor = vibrantColor;
			
			LinearLayout ll = findViewById (R.id.music_controls);
			
			if (ll != null)
			{
				ll.setBackgroundColor (toolbarColor);
			}
			
			ll = findViewById (R.id.episode_header);
			
			if (ll != null)
			{
				ll.setBackgroundColor (toolbarColor);
			}
		}
		
		applyTint (textColor);
	}
	
	@Override
	protected void onResume ()
	{
		super.onResume ();
	}
	
	@Override
	protected void onPause ()
	{
		super.onPause ();
	}

	@Override
	protected void onNewIntent (Intent intent)
	{
		// The activity was reused: the stored intent is replaced so later getIntent calls see the
		// new extras, the loaded playlist is adopted, and the requested track is shown when
		// TRACK_INDEX is present.
		if (intent != null)
		{
			setIntent (intent);
			
			Playlist loadedPlaylist = Podcast36019_PlaylistManager.getLoadedPlaylist ();
			
			if (loadedPlaylist != null)
			{
				playlist = loadedPlaylist;
			}
			
		    int localTrackIndex = intent.getIntExtra ("TRACK_INDEX", -1);
			
			if (localTrackIndex != -1)
			{
				showTrack (localTrackIndex);
			}
		}
	}
	
	@Override
	protected boolean isDetailActivity ()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable ()
	{
		// Whether the parent screen can be reached is decided by the shared NavigationHelper for
		// the "material" style.
		return activityHelper.isReachable (this, "material");
	}
}
