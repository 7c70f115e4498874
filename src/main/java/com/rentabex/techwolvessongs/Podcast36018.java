/*
 * Shows a podcast's episode list in a RecyclerView, plays episodes through a bound AudioService
 * and downloads them through a bound AudioCacheService. onCreate either sends a LOAD request to
 * Podcast36018_PlaylistManager, whose reply broadcasts reach PlaylistManagerReceiver, or builds
 * the Playlist at once from the track resource arrays. In both cases the result goes into the
 * PlaylistAdapter and is reconciled with whatever playlist the audio service already holds.
 * onStart binds both services and registers four local broadcast receivers; onStop saves, cancels
 * PlaylistRefreshTask, unbinds and unregisters them, so those references exist only while the
 * activity is started. Row context menus dispatch by group id in onContextItemSelected, and
 * background fetch tasks fill the track info dialog by reporting back through showTrackInfo.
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
import android.media.MediaMetadataRetriever;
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
import java.util.Date;
import java.util.Map;

/**
 * Acts as the click listener for the transport buttons through onClick, and as the PlaylistAdapter
 * listener for row taps (onTrackClick) and row context menus (onCreateTrackContextMenu).
 * updateListAdapter passes this activity into the adapter constructor three times.
 */
public class Podcast36018 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.CacheStatusListener
{
	/**
	 * Static, so every instance of this activity shares one helper; isParentReachable asks it
	 * whether the "material" parent can be reached.
	 */
	private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

	/**
	 * Static flag that decides whether the download entries (groups 11 and 12) are added in
	 * onCreateTrackContextMenu; it starts as false.
	 */
	private static boolean downloadOptionsEnabled;
	
	/**
	 * Stays -1 until onCreate resolves it through AppIdResolver. It is later used to fetch the app
	 * name for the fallback share text.
	 */
	int appId																= -1;
	private int toolbarColor;
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;

	private SeekBar seekBar;
	
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	
	private AudioService audioService;
	/**
	 * audioBinding is set just before bindService and audioConnected once the connection callback
	 * runs. onStart binds only when both are false, which prevents a second bind, and onStop
	 * unbinds when either is set.
	 */
	private boolean audioConnected											= false;
	private boolean audioBinding											= false;
	
	private Playlist playlist;
	/**
	 * autoPlayTrack comes from the "AutoPlayTrack" intent extra and autoStartPending asks for
	 * track 0. Both are consumed once a playlist and the audio service both exist, in
	 * onServiceConnected or updateListAdapter, and are then reset to -1 and false.
	 */
	private boolean autoStartPending;
	private int autoPlayTrack												= -1;

	private AudioCacheManager audioCacheManager;
	private AudioCacheService audioCacheService;
	private boolean audioCacheConnected;
	private boolean audioCacheBinding;
	private AudioCacheServiceReceiver audioCacheReceiver;

	
	/**
	 * Whether the track resources must be expanded by the playlist manager. It is kept across
	 * recreation through instance state, and it decides whether onStop saves the playlist and
	 * whether onRestart refreshes ads.
	 */
	private boolean playlistExpandable;
	private static final String startProgressWhenActionAddedKey				= "StartProgressWhenActionReady";
	private static final String needRefreshActionKey						= "NeedRefreshAction";

	private static final String playlistExpandableKey						= "PlaylistIsExpandable";
	
	/**
	 * needRefreshAction decides whether onCreateOptionsMenu keeps the refresh item.
	 * refreshProgressStarted records that an animation was requested before the menu existed, so
	 * that the animation can be started once the item is found.
	 */
	private boolean needRefreshAction;
	private boolean refreshProgressStarted;
	private MenuItem refreshMenuItem;
	private PlaylistRefreshTask refreshTask;
	
	private View infoDialogView;
	
	static final int DIALOG_TRACK_INFO										= 2;
	static final int DIALOG_GETTING_TRACK_INFO								= 3;

	private static final String showingTrackInfoKey							= "ShowingTrackInfo";
	private static final String lastBad7HtmlKey								= "LastBad7Html";
	private static final String pendingTrackItemKey							= "GettingTrackInfo";
	private static final String trackInfoTitleKey							= "TrackInfoTitle";
	private static final String trackInfoAlbumKey							= "TrackInfoAlbum";
	private static final String trackInfoArtistKey							= "TrackInfoArtist";
	private static final String trackInfoYearKey							= "TrackInfoYear";
	private static final String trackInfoShoutcastKey						= "TrackInfoShoutcast";
	private static final String trackInfoDescriptionKey						= "TrackInfoDescription";
	private static final String trackInfoScrollYKey							= "TrackInfoScrollY";
	/**
	 * Contents of the track info dialog, filled by applyTrackInfo and written to instance state so
	 * that a recreated activity can show the same dialog again with the same scroll offset.
	 */
	String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
	int infoScrollY;
	AudioItem pendingTrackItem;
	TrackInfoFetchTask infoTask;
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	
	/**
	 * Holds a set-as-sound request (type 1 to 3 and row index) while a permission dialog or the
	 * system settings screen is open. Each outcome path puts both back to -1.
	 */
	private int pendingPermissionType										= -1;
	private int pendingTrackIndex											= -1;
	
	private static final String statusTextKey								= "StatusText";
	private String statusText;

	/**
	 * Keys under which saveListPosition stores values in getPreferences; updateListAdapter reads
	 * listIndexKey back to restore the scroll position.
	 */
	private static final String
		listIndexKey               = "listIndex",
		currentTrackKey            = "currentTrack",
		playerStateKey             = "playerState";

	private static final String analyticsPrefix = "Podcast";
	/**
	 * Name of the playlist file used by the LOAD, SAVE and EXPAND requests and by the load
	 * PendingIntent. playlistCacheFile is the cache file that the cache service preloads for this
	 * playlist.
	 */
	private static final String playlistFile = "Podcast36018_playlist.json";
	private static final String playlistCacheFile = "Podcast36018_cache.dat";

	/**
	 * Gives "podcast_event": the lower-cased analyticsPrefix plus "_event".
	 */
	private static String getEventName()
	{
		return analyticsPrefix.toLowerCase() + "_event";
	}

	/**
	 * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
	 */
	private boolean configurationRetained;

	/**
	 * Replaced in onStart by the default play mode that PodcastPreferences reports.
	 */
	private PlayerType playerType                                       	= PlayerType.STREAM;
	
	/**
	 * Created lazily and reused by setRepeatMode, so each repeat message goes through one Toast
	 * instance that has its text replaced.
	 */
	private Toast toast                                                 	= null;
	private int lastProgressA                                             	= -536870913,
				lastProgressB                                             	= -536870913;

	private TextView titleView, currentTimeView;
	private boolean blinkVisible											= false;
	
	private boolean ringtoneEnabled         								= false;
	private boolean notificationEnabled     								= false;
	private boolean alarmEnabled            								= false;

	private boolean shareEnabled            								= false;
	private boolean shareOptionEnabled										= false;
	
	/**
	 * Rotation of the default display, captured at the end of onCreate; it is -1 until then.
	 */
	private int displayRotation             								= -1;

	/**
	 * The no-argument Handler binds to the looper of the thread that builds the activity, the main
	 * thread. This lets task callbacks post dialog changes onto the UI thread.
	 */
	private final Handler handler                                       	= new Handler();

	private ServiceConnection audioServiceConnection                    	= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder carries a reference whose get() may return null, so later steps check
			// audioService before using it.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			audioConnected = true;
			
			if(playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service has no tracks, it takes this playlist. If it already holds the
				// same playlist, the activity adopts the service's instance and gives it to the
				// adapter, so the rows show the live playback state. A service playing some other
				// playlist is left alone.
				if(servicePlaylist == null || servicePlaylist.size() == 0)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setForcePlay(true);
				}
				else if(playlist.isSamePlaylist(servicePlaylist))
				{
					playlist = servicePlaylist;
					audioService.playerType = 2;
					audioService.setForcePlay(true);
					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if(adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}
	
				// Now that playback state is known, cache statuses are reconciled against it. This
				// runs even when the service playlist differs, since the task then marks no row as
				// current.
				refreshTask = new PlaylistRefreshTask();
				if(refreshTask != null)
					refreshTask.execute();
	
				// An explicit AutoPlayTrack index takes precedence over autoStartPending, which
				// plays track 0; both are cleared after either path so that autoplay happens only
				// once.
				if(autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoStartPending = false;
				}
				else if(autoStartPending)
				{
					playTrack(0);
					autoStartPending = false;
				}
			}
			
			// Rebuilds the options menu so that goto_current_track visibility reflects the newly
			// bound service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioConnected = false;
		}
	};
	
	private ServiceConnection audioCacheServiceConnection						= new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			audioCacheConnected = true;

			// Selects the shared cache file and preloads this playlist's cache file.
			// AudioCacheServiceReceiver starts a refresh when a LOADED broadcast names either of
			// them.
			audioCacheService.selectFile("audio_cache.dat");
			
			audioCacheService.preload(playlistCacheFile);
			
			if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
				audioService.setForcePlay(true);

			// Giving the adapter the cache service lets the rows show download and progress
			// status; onStop and onServiceDisconnected hand it null again.
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setCacheManager(audioCacheService);
			
			refreshTask = new PlaylistRefreshTask();
			if(refreshTask != null)
				refreshTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			audioCacheConnected = false;
			audioCacheManager = null;
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
				adapter.setCacheManager(null);
		}
	};
	
	/**
	 * Each run flips currentTimeView between visible and invisible, so repeated runs make the
	 * elapsed time blink; nothing happens before the view has been looked up.
	 */
	private Blinker blinker                                            = new Blinker(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Shows the service position on the seek bar and as text, where -1 is shown as "0:00". It
	 * posts itself again after 1000 ms only while the service reports playing, so once playback
	 * pauses or stops it must be posted again to resume.
	 */
	private Runnable seekBarUpdater                                    = new Runnable()
	{
		@Override
		public void run()
		{
			if(audioService != null && seekBar != null)
			{
				int progress = audioService.getPosition();
				seekBar.setProgress(progress);
				if(progress != -1)
					setCurrentTimeText(TimeFormatter.formatMillis(progress));
				else
					setCurrentTimeText("0:00");

				if(audioService.isPlaying())
					seekBar.postDelayed(seekBarUpdater, 1000L);
			}
		}
	};

	/**
	 * Builds a service PendingIntent that asks AudioService to PLAY trackIndex of this playlist,
	 * marked with player type 2 and the manager's action prefix. It is handed to the cache service
	 * so that the download-and-play action in onContextItemSelected can start playback.
	 */
	static PendingIntent createPlayPendingIntent(Context context, 
												 Playlist playlist, int trackIndex, String title, int requestCode)
	{
		Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
		intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
		if(playlist != null)
			intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_ID", playlist.playlistId);
		
		intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_MANAGER_PREFIX",
				Podcast36018_PlaylistManager.getActionPrefix());
		if(title != null && !title.isEmpty())
			intent.putExtra("com.rentabex.techwolvessongs.extra.TITLE", title);
		
		Intent loadPlaylistIntent = Podcast36018_PlaylistManager.createLoadIntent(context, playlistFile);
		// The nested load intent gets a fresh NotificationIds id as its request code, so that it
		// is not matched with an earlier PendingIntent for the same action and component; with
		// flags 0 such a match would keep the older extras.
		intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(context, NotificationIds.nextId(), loadPlaylistIntent, 0));
		
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	/**
	 * Builds share text from the item. Example: title "Ep 1", album "Live", no artist, date set
	 * gives "Ep 1 (Live, <abbreviated date>) <url>". Without a title the url alone is used, and an
	 * item with neither gives an empty description. The result is always passed through the
	 * listening_to format string.
	 */
	private String buildTrackDescription(AudioItem item)
	{
		String description = "";
		if(item != null)
		{
			String title = item.title;
			if(title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String date = item.date;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasDate = date != null && date.length() > 0;
				if(hasAlbum || hasArtist || hasDate)
				{
					title += " (";
					if(hasAlbum)
					{
						title += album;
						if(hasArtist)
							title += ", " + artist;
					}
					else if(hasArtist)
						title += artist;
					
					if(hasDate)
					{
						// DateParser turns the stored date string into a Date, and only the date
						// part is shown, in abbreviated form; a comma goes before it only if album
						// or artist was written.
						Date parsedDate = DateParser.parse(date);
						title += (hasAlbum || hasArtist ? ", " : "") +
								 DateUtils.formatDateTime(this, parsedDate.getTime(),
								 						  DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					
					title += ")";
				}
				
				// Within this branch title is non-empty, so a space always separates the title
				// text from the url.
				description = (title.length() > 0? title + " " : title) + item.url;
			}
			else if(item.url != null && item.url.length() > 0)
				description = item.url;
		}
		
		return getString(R.string.listening_to, description);
	}
	
	/**
	 * Stores the request, then checks WRITE_EXTERNAL_STORAGE. If it is missing, the app shows a
	 * rationale dialog or asks directly, using the type as the request code, and returns with the
	 * pending values still set. If it is granted, types 1, 2 and 3 map to ringtone, notification
	 * and alarm at once.
	 */
	private void requestSetSound(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED)
		{
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
														 Manifest.permission.WRITE_EXTERNAL_STORAGE))
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener()
								  {
									  @Override
									  public void onClick(DialogInterface dialog, int which)
									  {
										  switch(which)
										  {
											  case DialogInterface.BUTTON_POSITIVE:
												  // The request code is pendingPermissionType, so the
												  // 1, 2 or 3 switch in onRequestPermissionsResult
												  // recovers which sound type to set.
												  ActivityCompat.requestPermissions(Podcast36018.this,
																	  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
																	  pendingPermissionType);
												  break;
												  
											  case DialogInterface.BUTTON_NEGATIVE:
												  pendingPermissionType = -1;
												  pendingTrackIndex = -1;
												  break;
												  
											  default:
												  pendingPermissionType = -1;
												  pendingTrackIndex = -1;
												  break;
										  }
									  }
								  },
								  new DialogInterface.OnCancelListener()
								  {
									  @Override
									  public void onCancel(DialogInterface dialog)
									  {
										  pendingPermissionType = -1;
										  pendingTrackIndex = -1;
									  }
								  });
			else
				ActivityCompat.requestPermissions(this,
												  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												  type);
			// Returning here keeps pendingTrackIndex, which onRequestPermissionsResult uses once
			// the user answers.
			return;
		}

		// Sound types as used by RingtoneManager: 1 ringtone, 2 notification, 4 alarm.
		switch(type)
		{
			case 1:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Clears infoTask and pendingTrackItem at once, then posts the dialog swap to handler. This
	 * lets callers on other threads finish the fetch while the dialogs change on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
		infoTask = null;
		pendingTrackItem = null;
		
		if(handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// The progress dialog is removed before the info dialog opens.
					// showingTrackInfo is set before showDialog because onPrepareDialog fills the
					// views only while it is true, and the scroll offset is reset so a new track
					// starts at the top.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					applyTrackInfo(item, metadata);
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					hasNewHtml(item.url);
				}
			});
		}
	}
	
	/**
	 * With real metadata the title becomes the item title, two line separators, then the stream
	 * title, for example "Ep 1", a blank line, "Live set". The status block gets five lines.
	 * Metadata that is null or the TrackMetadata.empty() instance keeps only the item title.
	 * Artist, album and year are always cleared, so their rows are hidden.
	 */
	private void applyTrackInfo(AudioItem item, TrackMetadata metadata)
	{
		String empty = "";
		if(metadata != null && metadata != TrackMetadata.empty())
		{
			String lineSep = System.getProperty("line.separator"); 
			trackTitle = metadata.getSongTitle();
			if(trackTitle.length() > 0)
				trackTitle = item.title + lineSep + lineSep + trackTitle;
			else
				trackTitle = item.title;
				
			StringBuilder statusBuilder = new StringBuilder();
			// A nonzero metadata.online selects the online label for the first status line; the
			// other four lines format the listener counts and bitrate.
			statusBuilder.append(getString(metadata.online != 0?
										   R.string.metadata_status_online : R.string.metadata_status_offline));
			statusBuilder.append(lineSep);
			statusBuilder.append(getString(R.string.metadata_current_listeners,
					metadata.currentListeners, metadata.uniqueListeners));
			statusBuilder.append(lineSep);
			statusBuilder.append(getString(R.string.metadata_peak_listeners,
					metadata.peakListeners));
			statusBuilder.append(lineSep);
			statusBuilder.append(getString(R.string.metadata_max_listeners,
					metadata.maxListeners));
			statusBuilder.append(lineSep);
			statusBuilder.append(getString(R.string.metadata_bitrate,
					metadata.bitrate));
			trackShoutcast = statusBuilder.toString();
		}
		else
		{
			trackTitle = item.title;
			trackShoutcast = empty;
		}
		trackArtist = empty;
		trackAlbum = empty;
		trackYear = empty;
		trackDescription = item.description;
	}

	/**
	 * Both buttons share clickListener, so callers tell them apart by the which argument;
	 * cancelListener covers dismissal with back or an outside touch.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener)
	{
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * False when no cache service is bound or the path is null or empty; otherwise it checks
	 * whether the file exists at the local path the cache service gives for it.
	 */
	private boolean hasLocalFile(String path)
	{
		return audioCacheService != null && path != null && path.length() > 0 &&
			   new File(audioCacheService.getLocalPath(path)).exists();
	}

	/**
	 * True for a non-null value that differs from lastBadHtml. With lastBadHtml still null, any
	 * non-null url counts as new; an equal url returns false, and onPrepareDialog then skips the
	 * metadata fetch.
	 */
	private boolean hasNewHtml(String bad7Html)
	{
		return bad7Html != null && !bad7Html.equals(lastBadHtml);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	/**
	 * From API 23, changing system sounds needs WRITE_SETTINGS, which the user grants on a
	 * settings screen. Confirming opens ACTION_MANAGE_WRITE_SETTINGS for this package with request
	 * code 50, and onActivityResult resumes the stored request. Any other answer clears it.
	 */
	private void requestWriteSettingsPermission(int type, int trackIndex)
	{
		pendingPermissionType = type;
		pendingTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener()
						  {
							  @Override
							  public void onClick(DialogInterface dialog, int which)
							  {
								  switch(which)
								  {
									  case DialogInterface.BUTTON_NEGATIVE:
										  pendingPermissionType = -1;
										  pendingTrackIndex = -1;
										  break;

									  case DialogInterface.BUTTON_POSITIVE:
									  {
										  Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  intent.setData(Uri.parse("package:com.rentabex.techwolvessongs"));
										  startActivityForResult(intent, 50);
										  break;
									  }
										  
									  default:
										  pendingPermissionType = -1;
										  pendingTrackIndex = -1;
										  break;
								  }
							  }
						  },
						  new DialogInterface.OnCancelListener()
						  {
							  @Override
							  public void onCancel(DialogInterface dialog)
							  {
								  pendingPermissionType = -1;
								  pendingTrackIndex = -1;
							  }
						  });
	}
	
	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	
	@Override
	protected boolean isParentReachable()
	{
		// Delegates to the shared navigation helper, asking whether the "material" parent is
		// reachable from this activity.
		return navigationHelper.isReachable(this, "material");
	}

	/**
	 * Both callers pass the playlist field, so the parameter and this.playlist are the same
	 * object. When the service holds a different playlist the method returns without touching the
	 * service. Otherwise it copies the service's current index and playback state and then hands
	 * the playlist to the service.
	 */
	private void syncPlaylistWithService(Playlist playlist)
	{
		if(audioService != null && playlist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			if(servicePlaylist != null)
			{
				Playlist.ensureLoaded();
				if(!servicePlaylist.matches(this.playlist))
				{
					if(!servicePlaylist.isSamePlaylist(playlist))
						return;
					
					// The service's own index is trusted only if its item matches the service's
					// current item. Example: the service index is 3, but the item at 3 differs
					// after a reload; the current item is then searched in the new list, by item
					// and then by url, and if found at 5, index 5 is applied.
					int trackIndex = servicePlaylist.getCurrentIndex();
					if(trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						AudioItem currentTrack = audioService.getCurrentItem();
						if(currentTrack != null)
						{
							trackIndex = playlist.indexOfItem(currentTrack);
							if(trackIndex == -1)
								trackIndex = playlist.indexOfUri(currentTrack.url);
						}
						else
							trackIndex = -1;
					}
					
					// An index of -1, or one outside the new list, leaves the playlist's current
					// index unchanged.
					if(playlist.isValidIndex(trackIndex))
						playlist.setCurrentIndex(trackIndex);
				}
				
				// Copying the playback state keeps the context menu's play, pause and stop
				// choices, which read playlist.playbackState, in line with the service.
				playlist.playbackState = audioService.getPlaybackState();
			}
			
			// This also runs when the service held no playlist, so the freshly loaded playlist
			// becomes the service's playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Applies the mode to the service and the playlist when present, then stores its enum name
	 * under "REPEAT_MODE". commit writes synchronously, so getRepeatModeFromPrefs sees the value
	 * at once. Menu choices pass a null message, which shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		
		SharedPreferences prefs = getSharedPreferences("com.rentabex.techwolvessongs.SoundBoardActivity", MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
		{
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			
			if(toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/** The mode setRepeatMode saved, or OFF when none is saved. */
	private Playlist.RepeatMode getRepeatModeFromPrefs()
	{
		// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
		return Playlist.RepeatMode.valueOf(getSharedPreferences("com.rentabex.techwolvessongs.SoundBoardActivity", MODE_PRIVATE)
			.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
	}

	/**
	 * Reacts to cache service broadcasts. A status change redraws every row. A deletion toasts
	 * only when the uri belongs to this playlist. A LOADED broadcast for either cache file starts
	 * a refresh, and an error with a non-empty message is toasted.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
				"com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String uri = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				
				if(uri != null && uri.length() > 0 && playlist != null)
					playlist.indexOfUri(uri);
			}
			else if("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
				
				if(uri != null && uri.length() > 0 && playlist != null &&
					playlist.indexOfUri(uri) != -1)
				{
					Toast.makeText(Podcast36018.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILENAME");
				// Only the shared cache file and this playlist's cache file matter; loads of other
				// cache files are ignored.
				if(filename != null &&
					(filename.equals("audio_cache.dat") ||
					 filename.equals(playlistCacheFile)))
				{
					refreshTask = new PlaylistRefreshTask();
					if(refreshTask != null)
						refreshTask.execute();
			
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if(adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
				if(message != null && message.length() > 0)
				{
					Toast.makeText(Podcast36018.this, message, Toast.LENGTH_LONG).show();
				}
			}
		}
	}
	
	/**
	 * Keeps the text in statusText so onSaveInstanceState can store it. The title view is looked
	 * up only when the cached reference is null, and onStop and playTrack clear that reference.
	 */
	private void setStatusText(String text)
	{
		statusText = text;
		if(titleView == null)
			titleView = findViewById(R.id.track_title);
		
		if(titleView != null)
			titleView.setText(text);
	}
	
	/**
	 * Marks the track current, then fetches the row's item from the adapter. Without an item or a
	 * bound service only the index changes. Otherwise it hands the playlist to the service and
	 * sends a play intent, binding again if the connection is not up.
	 */
	private void playTrack(int trackIndex)
	{
		if(playlist != null)
			playlist.setCurrentIndex(trackIndex);
		
		AudioItem item = null;
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
			item = adapter.getItem(trackIndex);
		
		if(item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setForcePlay(true);
			
			Intent intent = new Intent(audioService.getPlayAction(),
										null, this, audioService.getClass());
			intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
			// A non-negative progress that the cache recorded for this url is passed as SEEK_TO,
			// so playback resumes where the episode was left; a negative value means there is
			// none, so the extra is left out.
			if(audioCacheService != null)
			{
				int seekPosition = audioCacheService.getProgress(item.url);
				if(seekPosition >= 0)
					intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);
			}
			
			// startService keeps the service running on its own terms apart from the binding, and
			// titleView is cleared so that the next setStatusText looks the view up again.
			startService(intent);
			titleView = null;
			
			if(!audioConnected)
			{
				audioBinding = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Every broadcast is ignored while the service plays another playlist, so this screen's seek
	 * bar and rows are not updated with another list's state. State changes redraw the rows,
	 * position updates move the seek bar and time text, and errors become the status text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			// Ignore changes that don't relate to this playlist.
			if(!isPlayingCurrentPlaylist())
				return;
			
			if("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.rentabex.techwolvessongs.extra.STATE");
				intent.getIntExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 0);
				
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED".equals(action))
			{
				// A missing SEEK_POSITION extra is read as 0, so the bar and the time text fall
				// back to the start.
				if(seekBar != null)
				{
					int position = intent.getIntExtra("com.rentabex.techwolvessongs.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.formatMillis(position));
				}
			}
			else if("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if("com.rentabex.techwolvessongs.broadcast.ERROR".equals(action))
			{
				String error = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
				if(error != null)
					setStatusText(error);
			}
		}
	}

	
	/**
	 * Checks in turn that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream, and that a ringtone is requested only on phone hardware. Each
	 * failure shows its own toast. Otherwise SetRingtoneService gets the item, the playlist folder
	 * and the RingtoneManager type.
	 */
	private void setTrackAsSound(int trackIndex, int ringtoneType)
	{
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		else if(playlist == null)
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		else
		{
			AudioItem item = playlist.isValidIndex(trackIndex)? playlist.getItem(trackIndex) : null;
			if(item == null)
			{
				Toast.makeText(this,
							   R.string.error_could_not_get_selected_item,
							   Toast.LENGTH_LONG).show();
			}
			else if(item.source.isLiveStream())
			{
				Toast.makeText(this,
							   getString(R.string.unable_to_set_live_stream,
									     getSoundTypeName(ringtoneType)),
							   Toast.LENGTH_LONG).show();
			}
			else
			{
				TelephonyManager telephonyManager =
						(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
				// A null TelephonyManager counts as a phone. Only a device reporting
				// PHONE_TYPE_NONE is refused, and only for TYPE_RINGTONE; notification and alarm
				// sounds are allowed there.
				boolean isPhone = telephonyManager == null ||
						telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
				if(!isPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
				else
				{
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if("com.rentabex.techwolvessongs.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Maps the RingtoneManager constants to display names and throws IllegalArgumentException for
	 * any other value; setTrackAsSound passes only those three constants.
	 */
	private String getSoundTypeName(int type)
	{
		int nameId;
		switch(type)
		{
			case RingtoneManager.TYPE_ALARM:
				nameId = R.string.alarm_sound;
				break;
				
			case RingtoneManager.TYPE_NOTIFICATION:
				nameId = R.string.notification_sound;
				break;
				
			case RingtoneManager.TYPE_RINGTONE:
				nameId = R.string.ringtone;
				break;
				
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		
		return getString(nameId);
	}
 	
	/**
	 * Applies the manager's results. A loaded or expanded playlist replaces the field, takes the
	 * stored repeat mode and the shuffle mode, and is synced, shown and pushed to the service. A
	 * NOT_LOADED reply starts an expansion, and an expansion error stops the refresh animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			
			if("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// needSet is computed before the field is replaced, so it compares the service's
				// playlist with the previous one: the service is updated only if it had none or
				// was already on this list.
				boolean needSet =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast36018_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncPlaylistWithService(playlist);
					updateListAdapter();
					// A freshly loaded playlist is written back at once. The expanded branch does
					// not do this here, because requestPlaylistExpansion asks the manager to save
					// after expanding.
					savePlaylistToFile();
					if(needSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}
			}
			else if("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
				requestPlaylistExpansion();
			else if("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean needSet =
					audioService != null &&
					(audioService.getPlaylist() == null ||
					audioService.getPlaylist().isSamePlaylist(playlist));
				
				Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
				Playlist.PlayOrder shuffleMode = getShuffleMode();
				Playlist loadedPlaylist = Podcast36018_PlaylistManager.getCurrentPlaylist();
				if(loadedPlaylist != null)
				{
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;
					syncPlaylistWithService(playlist);
					updateListAdapter();
					if(needSet) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					
					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.ERROR".equals(action))
			{
				// LoadStatus.valueOf throws if the extra names no constant. Only ERROR_EXPANDING
				// has an effect, since an expansion is the one request here that runs an
				// animation.
				String statusName = intent.getStringExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.STATUS");
				if(statusName != null)
				{
					LoadStatus status = LoadStatus.valueOf(statusName);
					switch(status)
					{
						case ERROR_SAVING:
							break;
							
						case ERROR_LOADING:
							break;
							
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
							
						default:
							break;
					}
				}
			}
		}
	}
	
	/**
	 * Puts an expander-built playlist with this screen's fixed id, manual sort, current play order
	 * and repeat OFF into the manager without adding tracks. It then sends EXPAND with the four
	 * track resource arrays and the filename. The animation it starts is stopped by
	 * PLAYLIST_EXPANDED or ERROR_EXPANDING.
	 */
	private void requestPlaylistExpansion()
	{
		Intent intent = new Intent("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Podcast36018_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		// Same id as the playlist built in onCreate's non-expandable branch, so both paths produce
		// playlists under one id.
		expander.playlistId = "Podcast36018/podcast_playlist_929112_352275_36018";
		expander.sortMode = Playlist.SortMode.MANUAL;
		expander.playOrder = getShuffleMode();
		expander.repeatMode = Playlist.RepeatMode.OFF;
		expander.detailActivityClassName =
				"com.rentabex.techwolvessongs.Podcast36018_Episode";
		Podcast36018_PlaylistManager.setCurrentPlaylist(expander.build());
		
		intent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILES_RES_ID",
						R.array.Podcast36018_track_files);
		intent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.TITLES_RES_ID",
						R.array.Podcast36018_track_titles);
		intent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
						R.array.Podcast36018_track_descriptions);
		intent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
						R.array.Podcast36018_track_types);
		
		intent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME", playlistFile);
		intent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * Supplies the play order given to built and loaded playlists and tested by the shuffle
	 * indicator. Since shuffleMode starts as SEQUENTIAL, the method returns SEQUENTIAL.
	 */
	private Playlist.PlayOrder getShuffleMode()
	{
		Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
		if(shuffleMode == null)
		{
			if(playlist != null)
				return playlist.playOrder;
			else if(audioService != null)
				return audioService.getPlayOrder();
			else
				shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
		}
		
		return shuffleMode;
	}
	
	/**
	 * Creates the adapter on first use, later only swapping in the playlist and cache service. It
	 * then restores the saved scroll position and runs any pending autoplay. It returns early,
	 * with nothing changed, before onCreate has found the RecyclerView.
	 */
	private void updateListAdapter()
	{
		if(recyclerView == null)
			return;
		
		if(recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
										playlist, audioCacheService,
										R.layout.podcast_list_row_podcast36018));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if(adapter != null)
			{
				adapter.setPlaylist(playlist);
				if(audioCacheService != null)
					adapter.setCacheManager(audioCacheService);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if(prefs != null)
		{
			int listIndex = prefs.getInt(listIndexKey, 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
		
		// Autoplay starts a track only if the service is stopped, or paused on another playlist,
		// so a paused episode of this list is not restarted. autoPlayTrack is consumed either way,
		// while autoStartPending is cleared only when a playlist and the service are present.
		if(playlist != null && audioService != null)
		{
			if(autoPlayTrack >= 0)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
				  (audioService.isPaused() && !samePlaylist))
					playTrack(autoPlayTrack);
				
				autoPlayTrack = -1;
			}
			else if(autoStartPending)
			{
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if(audioService.isStopped() ||
				  (audioService.isPaused() && !samePlaylist))
					playTrack(0);
			}
			
			autoStartPending = false;
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is fully visible (-1), together with the
	 * playlist's playback state name and current index. commit writes synchronously while the
	 * activity pauses.
	 */
	private void saveListPosition()
	{
		if(layoutManager != null)
		{
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(listIndex == -1)
				listIndex = 0;
	
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null)
				{
					editor.putInt(listIndexKey, listIndex);
	
					if(playlist != null)
					{
						editor.putString(playerStateKey, playlist.playbackState.name());
						editor.putInt(currentTrackKey, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	private void setCurrentTimeText(String text)
	{
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		
		if(currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	/**
	 * True only when a service and a playlist exist and the service holds this same playlist;
	 * transport buttons and broadcasts use it to choose between the service and local index moves.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		return
			audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Below API 23 WRITE_SETTINGS needs no runtime grant, so Settings.System.canWrite is consulted
	 * only on newer versions.
	 */
	private boolean canWriteSettings()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
			   Settings.System.canWrite(this);
	}
	
	/**
	 * Opens the episode detail screen for the tapped row, with CLEAR_TOP so an existing instance
	 * is reused. The manager's current playlist is set first so the detail screen reads the same
	 * list. The launch is wrapped in an ActivityLauncher and handed to AdLoader.showInterstitial.
	 */
	@Override
	public void onTrackClick(int position)
	{
		if(position >= 0)
		{
			Intent intent = new Intent(this, Podcast36018_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", position);
			Podcast36018_PlaylistManager.setCurrentPlaylist(playlist);
			AdLoader.showInterstitial(this, new ActivityLauncher(this, intent));
		}
	}

	/**
	 * If the menu does not exist yet, for example when onCreate finds an expansion already
	 * running, refreshMenuItem is null and the flag is set to true. onCreateOptionsMenu later sees
	 * the flag and starts the animation on the real item.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.expandActionView(refreshMenuItem);
		
		refreshProgressStarted = (refreshMenuItem == null);
	}
	
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		
		refreshProgressStarted = false;
	}

	/**
	 * The SAVE intent carries only the filename, so the manager's current playlist is set to this
	 * one before the service is started.
	 */
	private void savePlaylistToFile()
	{
		Intent intent = new Intent("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.action.SAVE",
								   	null, this, Podcast36018_PlaylistManager.class);
		
		intent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME", playlistFile);
		Podcast36018_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Each entry's group id selects the action in onContextItemSelected and its item id is the row
	 * index. Remote downloadable items with no local copy get download, stream and playback
	 * choices from the cache status. Other items get play, pause, stop, rewind and delete from the
	 * playback state. Without a cache service only track info and share are offered.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int itemIndex)
	{
		if(playlist != null && playlist.isValidIndex(itemIndex))
		{
			AudioItem item = playlist.getItem(itemIndex);
			if(item != null)
				menu.setHeaderTitle(item.title);
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if(audioCacheService != null)
			{
				boolean isCurrentTrack = 
						(audioService != null &&
						 playlist.isSamePlaylist(audioService.getPlaylist()) &&
						 playlist.isCurrentIndex(itemIndex));
				
				if(item != null && item.isDownloadable() && !item.isLocalFile() &&
					 !audioCacheService.hasLocalCopy(item.url))
				{
					if(downloadOptionsEnabled)
					{
						CacheItem.CacheStatus status;
						// Download choices appear unless the item is queued, downloading, already
						// downloaded or playing; download-and-play is also hidden while the item
						// is streaming.
						boolean canDownload = audioCacheService != null &&
								(status = audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.QUEUED &&
								status != CacheItem.CacheStatus.DOWNLOADING &&
								status != CacheItem.CacheStatus.DOWNLOADED &&
								status != CacheItem.CacheStatus.PLAYING;
						if(canDownload)
						{
							if(audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
								menu.add(11, itemIndex, 0, R.string.audio_context_menu_download_and_play);
							
							menu.add(12, itemIndex, 0, R.string.audio_context_menu_download);
						}
					}

					if(audioCacheService != null && audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING)
						menu.add(13, itemIndex, 0, R.string.audio_context_menu_cancel_download);

					CacheItem.CacheStatus streamStatus;
					// Streaming is offered unless the item is streaming, downloading, downloaded
					// or playing already.
					boolean canStream = audioCacheService != null &&
							(streamStatus = audioCacheService.getStatus(item.url)) != CacheItem.CacheStatus.STREAMING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADING &&
							streamStatus != CacheItem.CacheStatus.DOWNLOADED &&
							streamStatus != CacheItem.CacheStatus.PLAYING;
					if(canStream)
						menu.add(14, itemIndex, 0, R.string.audio_context_menu_stream);

					if(isCurrentTrack && audioService.isPlaying())
						menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);
					
					// For the current track, stop is offered while it is playing or paused, and
					// rewind only once the service position is past 0. For other rows, rewind
					// appears when the cache has recorded progress greater than 0.
					if(isCurrentTrack &&
							(audioService.isPlaying() ||
							 audioService.isPaused()))
					{
						menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						if(audioService != null && audioService.getPosition() > 0)
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if(audioCacheService.getProgress(item.url) > 0)
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					// The state comes from playlist.playbackState, which syncPlaylistWithService
					// copies from the service, so no service call is needed while building the
					// menu.
					AudioService.PlaybackState status = playlist.playbackState;
					
					if(!isCurrentTrack || status != AudioService.PlaybackState.Playing)
						menu.add(15, itemIndex, 0, R.string.audio_context_menu_play);
					
					if(isCurrentTrack)
					{
						if(status == AudioService.PlaybackState.Playing || status == AudioService.PlaybackState.Preparing)
							menu.add(16, itemIndex, 0, R.string.audio_context_menu_pause);

						if(status != AudioService.PlaybackState.Stopped)
							menu.add(17, itemIndex, 0, R.string.audio_context_menu_stop);
						
						if(audioService != null && audioService.getPosition() > 0)
							menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					}
					else if(audioCacheService.getProgress(item.url) > 0)
						menu.add(18, itemIndex, 0, R.string.audio_context_menu_rewind);
					
					if(item != null && audioCacheService.hasLocalCopy(item.url))
						menu.add(19, itemIndex, 0, R.string.audio_context_menu_delete);
				}
			}
			
			// Track info is added for every valid row, and share only when shareEnabled is set.
			menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
			if(shareEnabled)
				menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return analyticsPrefix;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast36018_activity_title);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	
	/**
	 * -1 marks a swatch without a usable background color, which leaves toolbarColor as it was.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if(backgroundColor != -1)
			toolbarColor = backgroundColor;
	}

	/**
	 * Request code 50 comes back from the write-settings screen. If the grant is now present, the
	 * stored request resumes through requestSetSound, which may in turn ask for storage
	 * permission; otherwise it is dropped. super is always called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(requestCode == 50)
		{
			if(canWriteSettings())
			{
				if(pendingPermissionType != -1 && pendingTrackIndex != -1)
					requestSetSound(pendingPermissionType, pendingTrackIndex);
			}
			else
			{
				pendingPermissionType = -1;
				pendingTrackIndex = -1;
			}
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1 to 3 are the sound types used by requestSetSound. An empty grantResults
	 * array, from an interrupted request, is treated as a denial. Any other code goes to super.
	 * The pending request is cleared after every result.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			case 1:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case 2:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case 3:
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
					setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				break;
		
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		
		pendingPermissionType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	public void onClick(View view)
	{
		if(view == null)
			return;
		
		int id = view.getId();
		if(id == R.id.play)
		{
			// Hands the playlist to the service first, then asks it to play the current index, or
			// 0 without a playlist.
			if(audioService != null)
			{
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX",
								playlist != null? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		}
		else if(id == R.id.pause)
		{
			if(audioService != null)
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.stop)
		{
			if(audioService != null)
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
		}
		else if(id == R.id.prev)
		{
			// When the service is on this playlist it moves to the previous track; otherwise only
			// the local current index moves and the rows are redrawn, and no playback starts.
			if(isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.moveToPrevious();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.next)
		{
			if(isPlayingCurrentPlaylist())
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			else if(playlist != null)
			{
				playlist.moveToNext(Playlist.ChangeReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
			else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else if(id == R.id.indicator_shuffle)
		{
			if(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
			{
				Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			}
			else
			{
				Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		}
		else if(id == R.id.indicator_repeat)
		{
			// The repeat indicator cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
			// from OFF when there is no playlist, and each step shows its message as a toast.
			Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			switch(repeatMode)
			{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
			}
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
		
		playerType = PodcastPreferences.getDefaultPlayMode(this);
		
		// Binds the audio service with the START action and player type 2 unless it is already
		// bound or binding; the connection callback then shares the playlist and runs autoplay.
		if(!audioConnected && !audioBinding)
		{
			audioBinding = true;
			
			Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		if(!audioCacheConnected && !audioCacheBinding)
		{
			audioCacheBinding = true;
			
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while this activity is bound.
			Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.START", null,
									   getApplicationContext(), AudioCacheService.class);
			startService(intent);
			
			bindService(intent, audioCacheServiceConnection,
					Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(audioCacheConnected && audioCacheService != null)
		{
			// While already connected, the cache files are selected and preloaded again, as
			// onServiceConnected would do on a fresh bind.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.preload(playlistCacheFile);
		}
		
		// Each receiver is registered only while its field is null; onStop unregisters it and sets
		// the field back to null, so each start registers one instance.
		if(audioCacheReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if(audioCacheReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
		}

		if(audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED");
			filter.addAction("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.rentabex.techwolvessongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
		}

		if(setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.rentabex.techwolvessongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if(setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
		}

		if(playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if(playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
		}
	}
	
	@Override
	protected void onStop()
	{
		super.onStop();
		// Saves the playlist only when it is expandable and the manager is not already saving or
		// expanding, so the write does not run alongside one already in progress.
		if(playlistExpandable && !Podcast36018_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}
		
		if(refreshTask != null)
		{
			refreshTask.cancel(true);
			refreshTask = null;
		}
			
		if(audioConnected || audioBinding)
		{
			unbindService(audioServiceConnection);
			audioConnected = false;
			audioBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if(adapter != null)
			adapter.setCacheManager(null);
		
		// requestSave gets the bound instance here, before the unbind below sets audioCacheService
		// to null.
		AudioCacheService.requestSave(this, audioCacheService);
			
		if(audioCacheConnected || audioCacheBinding)
		{
			unbindService(audioCacheServiceConnection);
			audioCacheConnected = false;
			audioCacheBinding = false;
			audioCacheService = null;
		}

		if(audioCacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if(setRingtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if(playlistManagerReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Dropping the cached views makes setStatusText and other lookups find fresh views after
		// restart.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}
  
	@Override
	protected void onDestroy()
	{
		// A still-running info fetch is cancelled and the pending item and service reference
		// dropped, so that later callbacks find nothing to show.
		if(infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}
	
		pendingTrackItem = null;
		audioService = null;
		
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The LocalBroadcastManager must exist before onStart registers receivers on it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast36018_activity_title);

		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(appId == -1)
			appId = AppIdResolver.resolve(this);
		
		boolean showingOrGettingInfo;
		if(savedInstanceState != null)
		{
			showingOrGettingInfo = savedInstanceState.getBoolean(showingTrackInfoKey);
			showingTrackInfo = showingOrGettingInfo;
			lastBadHtml = savedInstanceState.getString(lastBad7HtmlKey);
			pendingTrackItem = savedInstanceState.getParcelable(pendingTrackItemKey);
			// A pending fetch counts as showing info too, so a recreated activity reloads the
			// playlist immediately with max age 0.
			if(pendingTrackItem != null)
				showingOrGettingInfo = true;

			trackTitle = savedInstanceState.getString(trackInfoTitleKey);
			trackAlbum = savedInstanceState.getString(trackInfoAlbumKey);
			trackArtist = savedInstanceState.getString(trackInfoArtistKey);
			trackYear = savedInstanceState.getString(trackInfoYearKey);
			trackShoutcast = savedInstanceState.getString(trackInfoShoutcastKey);
			trackDescription = savedInstanceState.getString(trackInfoDescriptionKey);
			infoScrollY = savedInstanceState.getInt(trackInfoScrollYKey, 0);

			statusText = savedInstanceState.getString(statusTextKey);
			if(statusText != null)
				setStatusText(statusText);

			// Restoring refreshProgressStarted lets onCreateOptionsMenu restart the refresh
			// animation after a rotation.
			refreshProgressStarted = savedInstanceState.getBoolean(startProgressWhenActionAddedKey);
			needRefreshAction = savedInstanceState.getBoolean(needRefreshActionKey);
	
			playlistExpandable = savedInstanceState.getBoolean(playlistExpandableKey);
		}
		else
			showingOrGettingInfo = false;
		
		Intent intent = getIntent();
		if(intent != null)
		{
			// -1, no extra, means no track is to be played automatically.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoStartPending = false;
		// The playlist is built or loaded only when the manager is not busy. If a load or
		// expansion is already under way, for example after a rotation, the activity waits for the
		// manager's broadcast instead.
		if(!Podcast36018_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this,
		   			R.array.Podcast36018_track_types,
		   			R.array.Podcast36018_track_files);
			
			if(playlistExpandable)
			{
				needRefreshAction = true;
				
				// Reload at once while track info is involved, otherwise accept a playlist up to one day old.
				long maxAgeMillis = !showingTrackInfo && !showingOrGettingInfo ?
						DateUtils.DAY_IN_MILLIS : 0L;
				// The manager may reuse a saved file up to maxAgeMillis old. Its reply is
				// PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes PlaylistManagerReceiver
				// request an expansion.
				Intent loadIntent = new Intent("com.rentabex.techwolvessongs.Podcast36018.PlaylistManager.action.LOAD",
											   null, this, Podcast36018_PlaylistManager.class);
				loadIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME", playlistFile);
				loadIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
				
				startService(loadIntent);
			}
			else
			{
				// Non-expandable tracks are built synchronously from the four resource arrays with
				// the same id and settings that requestPlaylistExpansion uses.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.playlistId = "Podcast36018/podcast_playlist_929112_352275_36018";
				expander = expander.addTracks(this,
			   			R.array.Podcast36018_track_files,
			   			R.array.Podcast36018_track_titles,
			   			R.array.Podcast36018_track_descriptions,
			   			R.array.Podcast36018_track_types);
				expander.sortMode = Playlist.SortMode.MANUAL;
				expander.playOrder = getShuffleMode();
				expander.repeatMode = Playlist.RepeatMode.OFF;
				expander.detailActivityClassName =
						"com.rentabex.techwolvessongs.Podcast36018_Episode";
				playlist = expander.build();
				// On a fresh create audioService is still null, because binding happens in
				// onStart, so this call only fills the list; autoplay then happens in
				// onServiceConnected.
				updateListAdapter();
			}
		}
		else
		{
			// Saved state already holds playlistExpandable, so it is recomputed only on a fresh
			// start.
			if(savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this,
			   			R.array.Podcast36018_track_types,
			   			R.array.Podcast36018_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			if(Podcast36018_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}
		
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		findViewById(R.id.contentAdLayout);
		AdLoader.load();
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null)
			displayRotation = display.getRotation();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdLoader.load();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that this instance is handing over state across a configuration change; onPause
		// resets the flag.
		configurationRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Saving on every pause keeps the scroll position current for updateListAdapter.
		saveListPosition();

		configurationRetained = false;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		if(playlistExpandable)
			AdLoader.refreshAds();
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
		if(pendingTrackItem != null)
			outState.putParcelable(pendingTrackItemKey, pendingTrackItem);

		outState.putString(lastBad7HtmlKey, lastBadHtml);

		outState.putBoolean(showingTrackInfoKey, showingTrackInfo);
		// The scroll offset is read from the live dialog view only while the info dialog is shown;
		// otherwise no offset is stored.
		if(showingTrackInfo && infoDialogView != null)
		{
			View scrollView = infoDialogView.findViewById(R.id.scrollview);
			if(scrollView != null)
			{
				infoScrollY = scrollView.getScrollY();
				outState.putInt(trackInfoScrollYKey, infoScrollY);
			}
		}
		
		outState.putString(trackInfoTitleKey, trackTitle);
		outState.putString(trackInfoAlbumKey, trackAlbum);
		outState.putString(trackInfoArtistKey, trackArtist);
		outState.putString(trackInfoYearKey, trackYear);
		outState.putString(trackInfoShoutcastKey, trackShoutcast);
		outState.putString(trackInfoDescriptionKey, trackDescription);
		
		outState.putBoolean(startProgressWhenActionAddedKey, refreshProgressStarted);
		outState.putBoolean(needRefreshActionKey, needRefreshAction);
		outState.putBoolean(playlistExpandableKey, playlistExpandable);
		
		outState.putString(statusTextKey, statusText);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the row index that onCreateTrackContextMenu assigned; -1 marks an entry
		// this code did not add, which goes to super.
		int itemIndex = item.getItemId();
		if(itemIndex == -1)
			return super.onContextItemSelected(item);
		
		int groupId = item.getGroupId();
		// Group 6 only records the item and opens the progress dialog. onPrepareDialog for
		// DIALOG_GETTING_TRACK_INFO then starts the fetch task.
		if(groupId == 6)
		{
			// Track info
			if(playlist != null)
			{
				AudioItem audioItem = playlist.getItem(itemIndex);
				if(audioItem != null)
				{
					audioItem.source.isLiveStream();
					pendingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;
		}
		
		boolean trackEvent = false;
		switch(groupId)
		{
			// Setting a sound is a two-step check: the write-settings grant first, through
			// requestWriteSettingsPermission if it is missing, then the storage grant inside
			// requestSetSound.
			case 1:
				if(ringtoneEnabled)
				{
					if(canWriteSettings())
						requestSetSound(1, itemIndex);
					else
						requestWriteSettingsPermission(1, itemIndex);
				}
				break;
				
			case 2:
				if(notificationEnabled)
				{
					if(canWriteSettings())
						requestSetSound(2, itemIndex);
					else
						requestWriteSettingsPermission(2, itemIndex);
				}
				break;
				
			case 3:
				if(alarmEnabled)
				{
					if(canWriteSettings())
						requestSetSound(3, itemIndex);
					else
						requestWriteSettingsPermission(3, itemIndex);
				}
				break;
				
			case 4:
				if(shareEnabled)
				{
					Intent shareIntent = null;
					
					if(playlist != null)
					{
						AudioItem audioItem = playlist.getItem(itemIndex);
						if(audioItem != null)
						{
							String shareText = buildTrackDescription(audioItem);
							// Used when the built share text is empty, so that the app name is
							// shared instead.
							if(shareText.length() == 0)
								shareText = getString(R.string.listening_to,
													  AppIdResolver.getAppName(this, appId));
							
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this,
										   R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this,
									   R.string.error_no_playlist,
									   Toast.LENGTH_LONG).show();
					}
	
					if(shareIntent != null)
						startActivity(shareIntent);
				}
				break;
				
			case 11:
				// Download and play
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if(audioItem != null && audioItem.isDownloadable() &&
							!audioItem.source.isLiveStream())
					{
						// A fresh request code keeps this PendingIntent from replacing one created
						// for another download, which would keep that one's extras.
						int requestCode = NotificationIds.nextId();
						PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, itemIndex, audioItem.title, requestCode);
						if(pendingIntent == null)
						{
							Toast.makeText(this,
										   R.string.error_unable_to_start_audio_service,
										   Toast.LENGTH_LONG).show();
							break;
						}
						
						// With a bound cache service the download is requested directly. Otherwise
						// a DOWNLOAD intent with the uri, AUTOPLAY and the play PendingIntent lets
						// the service start itself and play the file once it is downloaded.
						if(audioCacheService != null)
							audioCacheService.downloadFile(audioItem.url, false, true, pendingIntent);
						else
						{
							Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", true);
							intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY_INTENT", pendingIntent);
							startService(intent);
						}
						trackEvent = true;
					}
				}
				break;
				
			case 12:
				// Download
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if(audioItem != null && audioItem.isDownloadable() &&
							!audioItem.source.isLiveStream())
					{
						if(audioCacheService != null)
							audioCacheService.download(audioItem.url, false);
						else
						{
							Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
							intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
				
			case 13:
				// Cancel download
				if(playlist != null && audioCacheService != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if(audioItem != null)
						audioCacheService.cancelDownload(audioItem.url);
				}
				break;
				
			// Stream and play both go through playTrack, which resumes from any cached progress.
			case 14:
			case 15:
				// Stream, play
				playTrack(itemIndex);
				trackEvent = true;
				break;
				
			case 16:
				// Pause
				if(audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex))
				{
					// Acts only if the row is the current track of the service's playlist; pause
					// or stop for any other row is ignored.
					audioService.playerType = 2;
					audioService.setForcePlay(true);
					startService(new Intent(audioService.getPauseAction(),
											null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				// Stop
				if(audioService != null && playlist != null &&
						playlist.isSamePlaylist(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(itemIndex))
				{
					audioService.playerType = 2;
					audioService.setForcePlay(true);
					startService(new Intent(audioService.getStopAction(),
											null, this, audioService.getClass()));
				}
				break;
				
			case 18:
				// Rewind
				if(audioService != null && playlist != null)
				{
					boolean updated = false;
					// For the current track the service seeks to 0 and the cached progress is
					// reset; for other rows only the cached progress is reset, which needs a bound
					// cache service.
					if(playlist.isSamePlaylist(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(itemIndex))
					{
						audioService.playerType = 2;
						audioService.setForcePlay(true);
						audioService.seekTo(0);
						if(audioCacheService != null)
							audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						
						updated = true;
					}
					else if(audioCacheService != null)
					{
						audioCacheService.setProgress(playlist.getUri(itemIndex), 0);
						updated = true;
					}
					
					if(updated)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if(adapter != null)
							adapter.notifyDataSetChanged();
					}
				}
				break;
				
			case 19:
				// Delete
				if(playlist != null)
				{
					AudioItem audioItem = playlist.getItem(itemIndex);
					if(audioItem != null)
					{
						// Without a bound cache service the deletion goes through a DELETE intent
						// that starts the service.
						if(audioCacheService != null)
							audioCacheService.deleteFile(audioItem.url);
						else
						{
							Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		if(trackEvent)
		{
			getEventName();
			getActivityTitleForAnalytics();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Shown only when the service holds this playlist and it has a current index, the same
		// test that onOptionsItemSelected makes before opening the episode.
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if(gotoItem != null)
		{
			boolean gotoVisible = false;
			if(playlist != null && audioService != null)
			{
				boolean samePlaylist =
						playlist.isSamePlaylist(audioService.getPlaylist());
				int playlistPosition = playlist.getCurrentIndex();
				gotoVisible = samePlaylist && playlistPosition != -1;
			}
			
			gotoItem.setVisible(gotoVisible);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		
		// The share item is kept and pinned as an action with its icon only when
		// shareOptionEnabled is set; otherwise it is removed from the menu.
		if(shareOptionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Keeps a reference to the refresh item for the animation helpers, and starts the
		// animation now if it was requested before the menu existed.
		if(needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if(refreshProgressStarted)
				startRefreshAnimation();
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
			
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		Intent intent;
		
		switch(item.getItemId())
		{
			case R.id.goto_current_track:
			{
				boolean gotoTrack = false;
				if(playlist != null && audioService != null)
				{
					boolean samePlaylist =
							playlist.isSamePlaylist(audioService.getPlaylist());
					int playlistPosition = playlist.getCurrentIndex();
					if(samePlaylist && playlistPosition != -1)
					{
						gotoTrack = true;
						
						intent = new Intent(this, Podcast36018_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", playlistPosition);
						Podcast36018_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(intent);
					}
				}
				
				if(!gotoTrack)
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			}

			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				break;
			
			case R.id.refresh:
				// The list position is saved before the expansion so the scroll position can be
				// restored once the new list arrives.
				saveListPosition();
				requestPlaylistExpansion();
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case R.id.repeat_mode_all:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_off:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				else
					handled = false;
				break;

			case R.id.repeat_mode_single:
				if(playlist != null)
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				else
					handled = false;
				break;
				
			case R.id.share:
			{
				String shareText = "";
				// Uses the service's now-playing text unless it is empty or the no_track
				// placeholder, then appends the current item's url. Example: "Song A" playing from
				// "u" gives the listening_to text for "Song A" followed by " u".
				if(audioService != null && audioService.hasNowPlaying())
				{
					String currentTitle = audioService.getNowPlayingText();
					if(currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
						shareText = getString(R.string.listening_to, currentTitle);
					
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null)
						shareText += (shareText.length() > 0? " " : "") + currentItem.url;
				}
				else if(playlist != null && playlist.getCurrentIndex() != -1)
					shareText = buildTrackDescription(playlist.getCurrentItem());
				
				// If neither the service nor the playlist gave any text, the app name is shared
				// instead.
				if(shareText.length() == 0)
					shareText = getString(R.string.listening_to, AppIdResolver.getAppName(this, appId));
				
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				
				startActivity(shareIntent);
				break;
			}
				
			case R.id.shuffle_mode_off:
			{
				Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
				handled = false;
				break;
			}

			case R.id.shuffle_mode_on:
			{
				Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SHUFFLE;
				handled = false;
				break;
			}
				
			case R.id.stop:
				if(audioService != null)
				{
					intent = new Intent(audioService.getStopAction(),
										null, this, audioService.getClass());
					startService(intent);
				}
				break;
				
			default:
				handled = false;
				break;
		}

		// Unhandled items, including both shuffle entries and repeat choices without a playlist,
		// fall through to super.
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch(id)
		{
			case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in infoDialogView, where onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll position.
				infoDialogView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this)
						.setView(infoDialogView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener()
						{
							@Override
							public void onCancel(DialogInterface dialog)
							{
								showingTrackInfo = false;
							}
						})
						.create();
			}
		
			case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog dialog = new ProgressDialog(this);
				dialog.setMessage(getString(R.string.getting_track_info));
				dialog.setIndeterminate(true);
				dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Cancelling acts only while a fetch task is recorded; removeDialog
						// discards the managed dialog so the next showDialog builds it anew.
						if(infoTask != null)
						{
							infoTask.cancel(true);
							infoTask = null;
							
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				
				return dialog;
			}
			
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch(id)
		{
			case DIALOG_TRACK_INFO:
				// Each section (artist, album, year, status and description) shows its heading,
				// divider and text only when its string is non-empty and hides all three
				// otherwise. The title falls back to track_has_no_title.
				if(showingTrackInfo && infoDialogView != null)
				{
					TextView view = infoDialogView.findViewById(R.id.title_text);
					if(view != null)
					{
						if(trackTitle != null && trackTitle.length() > 0)
							view.setText(trackTitle);
						else
							view.setText(getString(R.string.track_has_no_title));
					}
					
					View artistHeadingView = infoDialogView.findViewById(R.id.artist_heading);
					View artistLineView = infoDialogView.findViewById(R.id.artist_line);
					TextView artistTextView = infoDialogView.findViewById(R.id.artist_text);
					if(trackArtist != null && trackArtist.length() > 0)
					{
						if(artistHeadingView != null)
							artistHeadingView.setVisibility(View.VISIBLE);
						
						if(artistLineView != null)
							artistLineView.setVisibility(View.VISIBLE);
		
						if(artistTextView != null)
						{
							artistTextView.setText(trackArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(artistHeadingView != null)
							artistHeadingView.setVisibility(View.GONE);
						
						if(artistLineView != null)
							artistLineView.setVisibility(View.GONE);
						
						if(artistTextView != null)
							artistTextView.setVisibility(View.GONE);
					}
					
					View albumHeadingView = infoDialogView.findViewById(R.id.album_heading);
					View albumLineView = infoDialogView.findViewById(R.id.album_line);
					TextView albumTextView = infoDialogView.findViewById(R.id.album_text);
					if(trackAlbum != null && trackAlbum.length() > 0)
					{
						if(albumHeadingView != null)
							albumHeadingView.setVisibility(View.VISIBLE);
						
						if(albumLineView != null)
							albumLineView.setVisibility(View.VISIBLE);
		
						if(albumTextView != null)
						{
							albumTextView.setText(trackAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(albumHeadingView != null)
							albumHeadingView.setVisibility(View.GONE);
						
						if(albumLineView != null)
							albumLineView.setVisibility(View.GONE);
						
						if(albumTextView != null)
							albumTextView.setVisibility(View.GONE);
					}
					
					View yearHeadingView = infoDialogView.findViewById(R.id.year_heading);
					View yearLineView = infoDialogView.findViewById(R.id.year_line);
					TextView yearTextView = infoDialogView.findViewById(R.id.year_text);
					if(trackYear != null && trackYear.length() > 0)
					{
						if(yearHeadingView != null)
							yearHeadingView.setVisibility(View.VISIBLE);
						
						if(yearLineView != null)
							yearLineView.setVisibility(View.VISIBLE);
		
						if(yearTextView != null)
						{
							yearTextView.setText(trackYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(yearHeadingView != null)
							yearHeadingView.setVisibility(View.GONE);
						
						if(yearLineView != null)
							yearLineView.setVisibility(View.GONE);
						
						if(yearTextView != null)
							yearTextView.setVisibility(View.GONE);
					}
					
					View shoutcastHeadingView = infoDialogView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = infoDialogView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = infoDialogView.findViewById(R.id.shoutcast_text);
					if(trackShoutcast != null && trackShoutcast.length() > 0)
					{
						if(shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						
						if(shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.VISIBLE);
		
						if(shoutcastTextView != null)
						{
							shoutcastTextView.setText(trackShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if(shoutcastHeadingView != null)
							shoutcastHeadingView.setVisibility(View.GONE);
						
						if(shoutcastLineView != null)
							shoutcastLineView.setVisibility(View.GONE);
						
						if(shoutcastTextView != null)
							shoutcastTextView.setVisibility(View.GONE);
					}
					
					View descriptionHeadingView = infoDialogView.findViewById(R.id.description_heading);
					View descriptionLineView = infoDialogView.findViewById(R.id.description_line);
					TextView descriptionTextView = infoDialogView.findViewById(R.id.description_text);
					if(trackDescription != null && trackDescription.length() > 0)
					{
						if(descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.VISIBLE);
						
						if(descriptionLineView != null)
							descriptionLineView.setVisibility(View.VISIBLE);
		
						if(descriptionTextView != null)
						{
							descriptionTextView.setText(trackDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so that it runs after the dialog lays out its
							// new text; restoring it earlier would scroll content that has not yet
							// been measured.
							final ScrollView scrollView = infoDialogView.findViewById(R.id.scrollview);
							if(scrollView != null)
								scrollView.post(new Runnable() {
					                @Override
					                public void run() {
					                	scrollView.scrollTo(0, infoScrollY);
					                }
					            });
						}
					}
					else
					{
						if(descriptionHeadingView != null)
							descriptionHeadingView.setVisibility(View.GONE);
						
						if(descriptionLineView != null)
							descriptionLineView.setVisibility(View.GONE);
						
						if(descriptionTextView != null)
							descriptionTextView.setVisibility(View.GONE);
					}
				}

				break;
		
			case DIALOG_GETTING_TRACK_INFO:
			{
				// The fetch starts each time this dialog is prepared. A live stream gets
				// MetadataFetchTask or an immediate fallback, an asset gets AssetInfoTask, and
				// anything else gets InfoDownloadTask.
				final AudioItem item = pendingTrackItem;
				if(item != null)
				{
					// A live stream is only queried when hasNewHtml reports its uri as new.
					// Otherwise the dialog opens at once with TrackMetadata.empty(), which leaves
					// the status rows blank.
					if(item.source.isLiveStream())
					{
						if(hasNewHtml(item.url))
						{
							pendingTrackItem = item;
							MetadataListener callback = new MetadataListener(this, item);
							
							MetadataFetchTask metadataTask = new MetadataFetchTask(callback);
							infoTask = metadataTask;
							metadataTask.execute(new String[] { item.url });
						}
						else
							handler.post(new TrackInfoFallback(this, item));
						break;
					}

					pendingTrackItem = item;
					TrackInfoListener callback = new TrackInfoListener(this, item);
					
					if(item.isAsset())
					{
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						infoTask = assetTask;
						try
						{
							String fileName = item.url;
							String trackSubfolder = playlist.folder;
							// Assets inside the playlist folder are opened as "folder/url", for
							// example "eps/a.mp3"; a null or empty folder uses the url as given.
							String path = trackSubfolder != null && !"".equals(trackSubfolder)?
										  trackSubfolder + "/" + fileName : fileName;
							
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
						}
						catch(IOException ex)
						{
							ex.printStackTrace();
							// When the asset cannot be opened, the task and the pending item are
							// dropped and the error toast is posted through the handler.
							infoTask = null;
							pendingTrackItem = null;
							
							if(handler != null)
							{
								handler.post(new TrackInfoErrorToast(this));
							}
						}
					}
					else
					{
						InfoDownloadTask infoDownloadTask = new InfoDownloadTask(callback);
						infoTask = infoDownloadTask;
						infoDownloadTask.execute(new String[] { item.url });
					}
				}
				else if(handler != null)
				{
					// Without a pending item the progress dialog is removed in a posted runnable,
					// after the current showDialog call has finished, and an error toast is shown.
					handler.post(new Runnable()
					{
						@Override
						public void run()
						{
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Podcast36018.this,
										   R.string.error_could_not_get_selected_item,
										   Toast.LENGTH_LONG).show();
						}
					});
				}
				
				break;
			}
			
			default:
				break;
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and with what the service is playing, and
	 * reports whether anything changed. onPostExecute redraws the list only on a change. The loops
	 * check isCancelled at every item, so onStop's cancel ends the pass early.
	 */
	final class PlaylistRefreshTask
	extends AsyncTask<Void, Void, Boolean>
	{
	    @Override
	    protected Boolean doInBackground(Void... params)
	    {
	    	boolean changed = false;
	    	// Read once: onStop and onDestroy null these fields on the main thread while this runs.
	    	AudioCacheService audioCacheService = Podcast36018.this.audioCacheService;
	    	AudioService audioService = Podcast36018.this.audioService;
	    	
	        if(playlist != null && audioCacheService != null)
	        {
				// Both flags come from StorageUtils.isAvailable, so local files are trusted and
				// queued items downloaded only while that storage is available.
				boolean onExternal = StorageUtils.isAvailable();
				boolean autoDownload = StorageUtils.isAvailable();
				
				if(audioService != null)
				{
			        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the service plays another playlist, AudioItem.empty() makes sure no item
					// counts as current.
					AudioItem currentTrack = samePlaylist? audioService.getCurrentItem() : AudioItem.empty();
	
					int length = playlist.size();
					for(int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item == null)
							continue;
						
						String uri = item.url;
						boolean sameAsCurrent = item.isSameAs(currentTrack);
						if(audioCacheService.isCached(uri))
						{
							CacheItem cacheItem = audioCacheService.getItem(uri);
							// An available entry whose file is missing, or not on available
							// storage, loses its retained flag. A DOWNLOADED entry that is not
							// available is retained again if its file exists, or else reset to
							// NONE.
							if(cacheItem.available)
							{
								if(!(onExternal && hasLocalFile(uri)))
								{
									audioCacheService.setRetained(uri, false);
									changed = true;
								}
							}
							else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
							{
								if(onExternal && hasLocalFile(uri))
									audioCacheService.setRetained(uri, true);
								else
									audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
								
								changed = true;
							}
							
							CacheItem.CacheStatus status = cacheItem.status;
							// Queued items are downloaded only if they are downloadable and not
							// live streams.
							if(autoDownload && status == CacheItem.CacheStatus.QUEUED)
							{
								if(item.isDownloadable() && !item.source.isLiveStream())
									audioCacheService.download(item.url, false);
							}
							else if((status == CacheItem.CacheStatus.PLAYING ||
									 status == CacheItem.CacheStatus.STREAMING) &&
									(!samePlaylist || !sameAsCurrent))
							{
								// A PLAYING or STREAMING status on a row that is not the service's
								// current track is stale, so it becomes STOPPED.
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.STOPPED);
								changed = true;
							}
						}
						
						// The current track takes its status straight from the service: STREAMING
						// or PLAYING while playing, PAUSED while paused. A stopped current track
						// keeps its cache status.
						if(samePlaylist && sameAsCurrent)
						{
							if(audioService.isPlaying())
							{
								audioCacheService.setStatus(uri,
										audioService.isStreaming()?
												CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
								changed = true;
							}
							else if(audioService.isPaused())
							{
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.PAUSED);
								changed = true;
							}
						}
					}
				}
				else
				{
					// Without a service only the file reconciliation runs. Entries that are not
					// cached, available entries with a local file and not-available entries that
					// are not DOWNLOADED are skipped, and every other entry counts as changed.
					int length = playlist.size();
					for(int i = 0; i < length && !isCancelled(); i++)
					{
						AudioItem item = playlist.getItem(i);
						if(item == null)
							continue;
						
						String uri = item.url;
						if(!audioCacheService.isCached(uri))
							continue;
						
						CacheItem cacheItem = audioCacheService.getItem(uri);
						if(cacheItem.available)
						{
							if(onExternal && hasLocalFile(uri))
								continue;
							
							audioCacheService.setRetained(uri, false);
						}
						else
						{
							if(cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
								continue;
							
							if(onExternal && hasLocalFile(uri))
								audioCacheService.setRetained(uri, true);
							else
								audioCacheService.setStatus(uri, CacheItem.CacheStatus.NONE);
						}
						
						changed = true;
					}
				}
	        }
	        
	        return changed;
	    }

	    @Override
	    protected void onPostExecute(Boolean result)
	    {
			// The rows are redrawn only when the task was not cancelled, some status changed and
			// the RecyclerView still exists.
			if(!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if(adapter != null)
					adapter.notifyDataSetChanged();
			}
	    }

	    @Override
	    protected void onCancelled()
		{
		}
	}
}
