/*
 * Shows one podcast episode from a playlist and drives its playback and offline caching through
 * two bound services: an audio service that plays tracks and a cache service that downloads files
 * and stores a status and a saved position for each one. onStart takes the playlist from
 * Podcast36017_PlaylistManager and shows the track from saved state or from the intent. It then
 * binds both services and registers three local broadcast receivers, and onStop saves the cache,
 * unbinds the services and unregisters the receivers. The service connections reconcile this
 * activity's playlist with the one the audio service holds, and button, menu and seek-bar actions
 * reach the services through intents or direct calls. The receivers update the seek bar, status
 * text, play/pause buttons and menu items, filtering each event by the shown track's URL or index,
 * while playlist, trackIndex and the two nullable service references are shared by all of it.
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

public class Podcast36017_Episode extends AndromoActivity
{

    /**
     * Static, so one value serves every instance of this activity. When it is false,
     * onPrepareOptionsMenu hides the download, cancel and delete options, and onCreateContextMenu
     * leaves out the two download entries (ids 11 and 12).
     */
    private static boolean downloadsEnabled;

    /**
     * Static helper shared by all instances; isParentReachable asks it whether the parent screen
     * can be reached for the "material" style.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * -1 marks the id as unresolved. onCreate resolves it by class name only while it is still -1,
     * and showTrack uses it to look up the app name.
     */
    int podcastId = -1;

    /**
     * Index of the shown episode in playlist, or -1 before any track has been shown. Only
     * showTrack assigns it, and only for an index that has an item. Most checks compare it with
     * audioService.currentTrackIndex or playlist.getCurrentIndex() to decide whether a service
     * event concerns this screen.
     */
    private int trackIndex = -1;

    /**
     * While false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;
    /**
     * Background colour from the toolbar swatch. onToolbarSwatchReady stores it only when the
     * colour is not -1 and paints the controls and header with it.
     */
    private int toolbarColor;

    // Audio service
    private boolean audioServiceStartRequested;
    /**
     * Together with audioServiceStartRequested, this tracks the binding. The request flag is set
     * as soon as bindService is called, so onStart does not bind twice and onStop knows it must
     * unbind. This flag turns true only in onServiceConnected, once a non-null service reference
     * has arrived.
     */
    private boolean audioServiceBound;
    /**
     * Null whenever the audio service is not connected, so nearly every use is guarded by a null
     * check or by isPlaylistPlaying/isCurrentTrackActive, which include one.
     */
    private AudioService audioService;
    /**
     * Built in the constructor. Passed to bindService from onStart and startAndBindService, and to
     * unbindService in onStop.
     */
    private ServiceConnection audioConnection;
    /**
     * Each receiver field is created and registered in onStart, then unregistered and set back to
     * null in onStop. A non-null value therefore means "currently registered", which keeps onStart
     * from registering twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Assigned in onCreate, before onStart registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Cache service
    private boolean cacheServiceStartRequested;
    /**
     * Same scheme as the audio flags, but cacheConnection sets this flag even when the binder
     * hands back a null service.
     */
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private AudioCacheServiceReceiver cacheServiceReceiver;

    // File downloader broadcasts
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Holds the visibility the blink toggle will apply next. The toggle flips it after every run,
     * so the current-time text alternates between visible and invisible.
     */
    private boolean blinkVisible;

    // Stream mode
    private PlayerType streamMode = PlayerType.STREAM;

    // Playlist
    private Playlist playlist;

    // Handler
    private final Handler handler = new Handler();
    /**
     * Default colour for the play/pause icons and the control texts, kept until applyTint replaces
     * it with a given tint or the toolbar theme's text colour.
     */
    private int toolbarTint = -0x20000001;

    /**
     * These four menu items stay null until onCreateOptionsMenu has run, so updateMenuItems,
     * updateGoToTrackItem and onPrepareOptionsMenu check each one before use.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * The view fields below are looked up lazily on first use. onStop clears seekBar and
     * statusText, so they are looked up again after the activity restarts.
     */
    private ProgressBar downloadProgress;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;

    /**
     * A single instance of each listener exists. updateControls swaps them on the shared buttons
     * area so that a tap there plays or pauses depending on the current state.
     */
    private Podcast36017_Episode.PlayClickListener playListener = new Podcast36017_Episode.PlayClickListener();

    private Podcast36017_Episode.PauseClickListener pauseListener = new Podcast36017_Episode.PauseClickListener();

    /**
     * The constructor only builds the two ServiceConnection callbacks. Binding happens later, in
     * onStart, so both callbacks run on a fully created activity.
     */
    public Podcast36017_Episode() {
        super();

        audioConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The binder is cast to ServiceBinder, and the service comes from its
                // serviceReference. If that reference yields null, the callback returns early and
                // audioServiceBound stays false.
                Podcast36017_Episode.this.audioService =
                        (AudioService) ((ServiceBinder) service).serviceReference.get();

                if (Podcast36017_Episode.this.audioService == null) {
                    return;
                }

                Podcast36017_Episode.this.audioServiceBound = true;
                // Now that a service exists, the seek bar, time labels and play/pause buttons are
                // refreshed from its live state.
                Podcast36017_Episode.this.updateSeekBar();

                // This activity already has a playlist, and three outcomes are possible. If the
                // service has no playlist or an empty one, ours is handed over. If the service
                // holds the same playlist, the service's instance is adopted so both share one
                // current index and state. If it holds a different playlist that is not preparing,
                // playing or paused, ours replaces it. Otherwise the other playlist keeps playing
                // undisturbed.
                if (playlist != null) {
                    Playlist audioServicePlaylist = Podcast36017_Episode.this.audioService.getPlaylist();

                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        Podcast36017_Episode.this.audioService.setPlaylist(playlist);
                        // Player type 2 is the value this activity puts in every PLAY and START
                        // intent. It is also the value the STATE_CHANGED handler and the else
                        // branch below require before treating service state as their own.
                        Podcast36017_Episode.this.audioService.playerType = 2;
                    } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                    } else if (! (audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                            audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                            audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused)) {
                        Podcast36017_Episode.this.audioService.setPlaylist(playlist);
                        Podcast36017_Episode.this.audioService.playerType = 2;
                    }

                    // The options menu is rebuilt so that onPrepareOptionsMenu can recompute the
                    // go-to-current-track item against the newly connected service.
                    Podcast36017_Episode.this.supportInvalidateOptionsMenu();

                    // If the service is paused on exactly the shown item, blinking is stopped so
                    // the paused position stays on screen.
                    if (Podcast36017_Episode.this.audioService != null &&
                            playlist.getCurrentIndex() == Podcast36017_Episode.this.trackIndex &&
                            Podcast36017_Episode.this.audioService.playbackState == AudioService.PlaybackState.Paused) {
                        AudioItem currentPlaylistItem = playlist.getCurrentItem();

                        if (currentPlaylistItem != null && currentPlaylistItem.isSameAs(Podcast36017_Episode.this.audioService.getCurrentItem())) {
                            Podcast36017_Episode.this.stopBlink();
                        }
                    }
                } else {
                    // Without a playlist of its own, the activity adopts the service's playlist
                    // only when that playlist is non-empty, uses player type 2 and names this
                    // activity. Example: a className equal to this class's name matches, and so
                    // does an activityName contained in it. The adopted playlist's current track
                    // is then shown.
                    Playlist audioServicePlaylist = Podcast36017_Episode.this.audioService.getPlaylist();

                    if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 &&
                            Podcast36017_Episode.this.audioService.playerType == 2) {
                        // Only adopt the service's playlist if it belongs to this activity
                        String ownClassName = Podcast36017_Episode.this.getClass().getName();

                        if (ownClassName.equals(audioServicePlaylist.className) ||
                                ownClassName.contains(audioServicePlaylist.activityName)) {
                            playlist = audioServicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                // The service connection dropped, so the reference is cleared.
                // audioServiceStartRequested stays set, which means onStop still calls
                // unbindService for the binding made earlier.
                Podcast36017_Episode.this.audioServiceBound = false;
                Podcast36017_Episode.this.audioService = null;
            }
        };

        cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service) {
                // The bound flag is set before the null check, so a null reference still counts as
                // bound. onStart's rebind branch is then skipped, and its else-if also does
                // nothing because cacheService is null.
                Podcast36017_Episode.this.cacheService =
                        (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
                Podcast36017_Episode.this.cacheServiceBound = true;

                if (Podcast36017_Episode.this.cacheService != null) {
                    // Load the cache files
                    Podcast36017_Episode.this.cacheService.selectFile("audio_cache.dat");
                    Podcast36017_Episode.this.cacheService.preload("Podcast36017_cache.dat");

                    if (playlist != null) {
                        // getItem is called with the current trackIndex. While it is still -1, no
                        // item is expected and only the menu refresh below runs.
                        AudioItem audioItem = playlist.getItem(trackIndex);

                        if (audioItem != null) {
                            Podcast36017_Episode.this.updateCacheStatus(audioItem.url);

                            // Restore the saved progress only when this track is not the service's current track
                            boolean serviceOnThisTrack = false;

                            // If the audio service is not connected yet, serviceOnThisTrack stays
                            // false and the saved progress is shown. A later connection then
                            // overwrites it through updateSeekBar when the service is on this
                            // track.
                            if (Podcast36017_Episode.this.audioService != null &&
                                    playlist.isSamePlaylist(Podcast36017_Episode.this.audioService.getPlaylist()) &&
                                    Podcast36017_Episode.this.audioService.currentTrackIndex ==
                                            trackIndex) {
                                serviceOnThisTrack = true;
                            }

                            if (!serviceOnThisTrack) {
                                Podcast36017_Episode.this.restoreProgress(audioItem.url);
                            }
                        }

                        // Runs even when no item was found, so download, cancel and delete
                        // visibility always reflects the newly bound cache service.
                        Podcast36017_Episode.this.updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName className) {
                Podcast36017_Episode.this.cacheServiceBound = false;
                Podcast36017_Episode.this.cacheService = null;
            }
        };


    }

    /**
     * The steps run in this order: the base setup, the local broadcast manager, the title,
     * inflating the controls stub, wiring the buttons, resolving the id, restoring the track,
     * loading ads, choosing the volume stream and applying the default tint. The playlist itself
     * is loaded later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast36017_activity_title);

        // Inflate the episode controls
        ViewStub viewStub = findViewById(R.id.music_controls);

        // The stub may be absent from the layout. When present, it is replaced by
        // episode_controls. NO_ID keeps the inflated root's own id, because ViewStub only
        // overrides that id when an inflated id is set.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();

            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        // Registering for a context menu means a long press on the play button, pause button or
        // buttons area opens onCreateContextMenu.
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // The podcast id is resolved from the class name only on the first creation, while the
        // field still holds -1.
        if (podcastId == -1) {
            podcastId = AppIdResolver.resolve(this, "com.rentabex.techwolvessongs.Podcast36017");
        }

        // Restore the saved instance state
        if (savedInstanceState != null) {
            // The "Track" key is written by onSaveInstanceState. getInt returns 0 if the key is
            // missing.
            trackIndex = savedInstanceState.getInt("Track");

            // The track is shown here only if a playlist is already present. Otherwise onStart
            // loads the playlist and shows trackIndex from there.
            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Retrieve the current playlist
        if (playlist != null && trackIndex == -1) {
            // The "TRACK_INDEX" extra selects the episode. A missing extra gives -1, and showTrack
            // ignores any index that has no item.
            Intent intent = getIntent();

            if (intent != null) {
                int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36017_PlaylistManager.getCurrentPlaylist();
                showTrack(selectedTrackIndex);
            }
        }

        findViewById(R.id.contentAdLayout);
        AdLoader.load();

        // Hardware volume keys then adjust the music stream while this screen is in front, even
        // when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Apply the default tint
        applyTint(-1);
    }

    /**
     * Tells the base activity not to apply its own custom window colour to this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Handles taps on the play button and, while playback is stopped, on the buttons area. It
     * plays in the default mode that onStart read from PodcastPreferences.
     */
    private final class PlayClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view) {
            startPlayback(streamMode);
            Podcast36017_Episode.this.getActivityTitleForAnalytics();
        }
    }

    /**
     * Reacts to cache-service broadcasts. Apart from LOADED, every branch compares the broadcast's
     * URL or file extra with getCurrentFileName(), so events about other episodes are ignored.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // LOADED only matters for the two cache files this activity selects and preloads. Once
            // either one is loaded, statuses can be read and the menu is refreshed.
            if ("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILENAME");

                if (filename != null) {
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast36017_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");

                // The non-empty check keeps a blank URL from matching the blank name that
                // getCurrentFileName returns when no track is shown.
                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileName())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileName())) {
                        // The download of the shown file finished or was already cached, so the
                        // progress bar is hidden and the menu drops "download" and offers
                        // "delete".
                        hideDownloadProgress();
                        updateMenuItems();

                        setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                        // A position of -1 means no audio service on this track. Only the
                        // DOWNLOADED status is stored then, and the saved progress stays as it was.
                        if (cacheService != null && playlist != null) {
                            // Example: the service is playing this track at 90000 ms when the
                            // download completes, so 90000 is stored together with DOWNLOADED.
                            int position = -1;

                            if (isCurrentTrackActive()) {
                                position = audioService.getPosition();
                            }

                            if (position != -1) {
                                cacheService.setProgressWithStatus(url, position,
                                        CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileName())) {
                        // The "deleted" message is shown first. A delayed task then replaces it
                        // with the real state.
                        setStatusMessage(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            // After 4500 ms the task reads the state that holds at that moment:
                            // PLAYING or PAUSED when the audio service reports either, otherwise
                            // the cache status for the file shown by then. It also refreshes the
                            // menu, so the delete option disappears.
                            handler.postDelayed(new Runnable()
                            {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheItem.CacheStatus.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setStatusText(cacheService.getStatus(getCurrentFileName()));
                                            }
                                        }
                                    } else {
                                        if (cacheService != null) {
                                            setStatusText(cacheService.getStatus(getCurrentFileName()));
                                        }
                                    }

                                    updateMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast36017_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileName())) {
                        // The cancelled download's status is shown, and the menu offers "download"
                        // again.
                        setStatusText(CacheItem.CacheStatus.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");

                if (url != null && url.length() > 0) {
                    if (url.equals(getCurrentFileName())) {
                        String errorMessage = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");

                        // A non-empty error text from the service is wrapped in the error_message
                        // string. Without one, the generic ERROR label is shown.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheItem.CacheStatus.ERROR);
                        }

                        updateMenuItems();
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILE");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentFileName())) {
                        String status = intent.getStringExtra("com.rentabex.techwolvessongs.extra.STATUS");

                        if (status != null) {
                            // The STATUS extra must be the exact name of a CacheStatus constant,
                            // because valueOf throws IllegalArgumentException for any other text.
                            CacheItem.CacheStatus newStatus = CacheItem.CacheStatus.valueOf(status);
                            setStatusText(newStatus);
                            updateMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reacts to audio-service broadcasts. State changes are applied only to the shown track;
     * position updates are matched by file URL; track changes are followed only while the service
     * plays this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.rentabex.techwolvessongs.extra.STATE");
                // A missing PLAYER_TYPE extra gives 0, which fails the type check below. Such a
                // broadcast is treated as being about another track.
                int type = intent.getIntExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.rentabex.techwolvessongs.extra.CURRENT_ITEM");
                boolean isShownTrack = false;

                // Only handle the state if it belongs to the track shown here
                if (type == 2 && playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // All four conditions must hold: player type 2, a playlist, the playlist's
                    // current index equal to the shown index, and the broadcast item the same as
                    // the playlist's current item.
                    isShownTrack = true;
                }

                if (isShownTrack) {
                    // The STATE extra must be present and name a PlaybackState constant, or
                    // valueOf throws. The pause button shows only for Playing; every other state
                    // shows play.
                    updateControls(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing);

                    // Playing: updateSeekBar sets the live position and starts the once-a-second
                    // progressUpdater. The status prefers a stored cache status, so a downloaded
                    // file can read DOWNLOADED instead of PLAYING.
                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        Podcast36017_Episode.this.updateSeekBar();
                        Podcast36017_Episode.this.startBlink();

                        setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheStatus.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        // Paused keeps the seek bar where it is, so the position the user paused
                        // at remains visible.
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Stopped) {
                        // Stopped rewinds the display to 0:00 and resumes blinking. The status
                        // shows the cache state, or a blank STOPPED label when there is none.
                        resetSeekBar();
                        startBlink();

                        setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        // Display buffering status if current item is streamed
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            // Preparing shows "buffering" only for a downloadable item with no
                            // local copy. That covers the case where the audio has to come over
                            // the network. When no cache service is bound, no local copy can be
                            // confirmed, so the message is shown.
                            if (item != null && (item.isDownloadable())) {
                                if (cacheService == null || !cacheService.hasLocalCopy(item.url)) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }

                    if (AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing) {
                        // The go-to-current-track menu item is recomputed once playback actually
                        // starts.
                        updateGoToTrackItem();  // Update the Go To Track menu item
                    }
                } else {
                    // Another track is playing; reset the controls for this one
                    Podcast36017_Episode.this.resetSeekBar();
                    // The broadcast concerns another track, another playlist or another player
                    // type, so this screen shows a play button with the seek bar at zero.
                    updateControls(false);
                    startBlink();
                }
            } else if ("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILE");

                // Position updates are matched by the FILE extra, not by index, so only the file
                // shown here moves the seek bar.
                if (isCurrentFile(filename)) {
                    int seekPosition = intent.getIntExtra("com.rentabex.techwolvessongs.extra.SEEK_POSITION", 0);

                    // getSeekBar fills the seekBar field if it was cleared in onStop, so the field
                    // access on the next line is safe once that call returns non-null.
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }

                    if (cacheService != null) {
                        // Every reported position is stored as the file's progress. Reopening the
                        // episode or starting it again later resumes from there.
                        cacheService.setProgress(filename, seekPosition);
                    }
                }
            } else if ("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED".equals(action)) {
                // This local shadows the field. The comparison is against the shown track, so an
                // announcement of the index already shown, or of another playlist's track, does
                // nothing.
                int trackIndex = intent.getIntExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", -1);

                if (trackIndex != Podcast36017_Episode.this.trackIndex && isPlaylistPlaying()) {
                    // showTrack moves the screen, and the field trackIndex, to the track the
                    // service has advanced to.
                    Podcast36017_Episode.this.showTrack(trackIndex);
                }
            } else if ("com.rentabex.techwolvessongs.broadcast.ERROR".equals(action)) {
                // A playback error is shown only while the audio service is connected. The
                // broadcast carries no file, so it is not filtered by track.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to raw download broadcasts. PROGRESS, CANCELLED and ERROR are handled for the shown
     * file only.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");

                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFileName())) {
                    long received = intent.getLongExtra("com.rentabex.techwolvessongs.extra.PROGRESS_BYTES", 0);
                    long contentLength = intent.getLongExtra("com.rentabex.techwolvessongs.extra.TOTAL_BYTES", 0);

                    // Example: received 512000 of contentLength 1024000 gives a "downloading x of
                    // y" message and a bar half full, both in the units toProgressUnits returns.
                    // When the length is unknown (0), only the byte count is shown and the bar is
                    // left unchanged.
                    if (contentLength > 0) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(context,
                                received, contentLength, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progressValue = TimeFormatter.toProgressUnits(received);
                        int maxValue = TimeFormatter.toProgressUnits(contentLength);
                        // showDownloadProgress hides the bar once progressValue reaches maxValue.
                        Podcast36017_Episode.this.showDownloadProgress(progressValue, maxValue);
                    } else {
                        setStatusMessage(TimeFormatter.formatDownloadBytes(context, received,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");

                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFileName())) {
                    // On cancel, the status reads CANCELLED and the progress bar is hidden until a
                    // new download reports progress.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");

                if (filename != null && filename.length() > 0 &&
                        filename.equals(getCurrentFileName())) {
                    String errorMessage = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    // After a download error, the progress bar is hidden as well, and the menu
                    // offers "download" again through canDownload.
                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * The text view is made visible as blinking begins. Nothing happens until setCurrentTime or
     * applyTint-era lookups have cached currentTimeText.
     */
    private void startBlink() {
        if (blinker != null && currentTimeText != null) {
            blinker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only stops the blinker. The current-time text keeps whichever visibility the last toggle
     * left.
     */
    private void stopBlink() {
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Re-finds the seek bar on every call. If the service has this playlist prepared on this
     * track, it shows the live duration and position; otherwise it shows the progress saved in the
     * cache. It then installs the drag listener and sets play/pause from whether this very track
     * is playing.
     */
    private void updateSeekBar() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean correctPlaylist = false;
            boolean correctTrackIndex = false;

            if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                correctPlaylist = true;
            }

            if (audioService.currentTrackIndex == trackIndex) {
                correctTrackIndex = true;
            }

            if (audioService.isPrepared() && (correctPlaylist && correctTrackIndex)) {
                // The seek bar's maximum is set to the service duration, in the same units
                // getPosition reports, so progress and maximum line up.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();

                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();

                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatMillis(duration));
                } else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    // Starts the polling loop. progressUpdater reposts itself every 1000 ms while
                    // the service keeps playing.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Get the track position from the cache

                AudioItem item = null;

                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Without a cache service or an item, only the bar is zeroed and the time text is
                // left as it was.
                if (cacheService != null && item != null) {
                    String filename = item.url;
                    int cacheProgress = cacheService.getProgress(filename);

                    if (cacheProgress > 0) {
                        seekBar.setProgress(cacheProgress);
                        setCurrentTime(TimeFormatter.formatMillis(cacheProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // A fresh listener replaces the previous one on every call. Only user drags count.
            // Example: dragging to 60000 seeks the service when it is on this track, updates the
            // time text, and stores 60000 as the file's progress, which getSeekPosition later
            // passes as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                    if (fromTouch && audioService != null) {
                        boolean correctPlaylist = false;
                        boolean correctTrackIndex = false;

                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                            correctPlaylist = true;
                        }

                        if (audioService.currentTrackIndex == trackIndex) {
                            correctTrackIndex = true;
                        }

                        if (correctPlaylist && correctTrackIndex) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(TimeFormatter.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentFileName(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            boolean isPlaying = false;

            // Play/pause reflects this track only. If the service plays another track, the play
            // button is shown here.
            if (audioService.isPlaying() && (correctPlaylist && correctTrackIndex)) {
                isPlaying = true;
            }

            updateControls(isPlaying);
        }
    }

    /**
     * Polls the service for the position while it is playing or paused. It moves the bar only when
     * the service is on the shown track, and reposts itself only while playing, so after a pause
     * it runs once more and then stops.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                // Update the progress bar only if the track is being shown
                boolean correctPlaylist = false;
                boolean correctTrackIndex = false;

                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    correctPlaylist = true;
                }

                if (audioService.currentTrackIndex == trackIndex) {
                    correctTrackIndex = true;
                }

                if (correctPlaylist && correctTrackIndex) {
                    int position = audioService.getPosition();

                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The toggle run by blinker. Each run applies blinkVisible and then flips it, so consecutive
     * runs show and hide the current-time text.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                // Toggle the current time text
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }

                blinkVisible = ! blinkVisible;
            }
        }
    });


    /**
     * Returns the cached seek bar, looking it up again after onStop has cleared it. It can still
     * return null if the layout has no seek bar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * A stored cache status wins over the default. Example: a DOWNLOADED file reports DOWNLOADED,
     * while NONE (no cache service or no record) yields defaultStatus, such as PLAYING.
     */
    private CacheItem.CacheStatus resolveCacheState(String filename, CacheItem.CacheStatus defaultStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

        if (cacheService != null) {
            status = cacheService.getStatus(filename);
        }

        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }

        return defaultStatus;
    }

    /**
     * A tint of -1 means "none given": the text colour of the toolbar theme is used if the current
     * theme defines one, and otherwise toolbarTint keeps its previous value.
     */
    private void applyTint(int tint) {
        if (tint != -1) {
            toolbarTint = tint;
        } else {
            // Use the toolbar theme's color if the theme specifies one
            int toolbarThemeId = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {
                toolbarTint = ThemeUtils.resolveTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }

        // Apply the tint to the buttons and texts that are on the screen
        ImageView playImage = findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN replaces the icon's colour with the tint while keeping its shape.
            playImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImage = findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTimeText = findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(toolbarTint);
        }

        TextView statusText = findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarTint);
        }

        TextView totalTimeText = findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(toolbarTint);
        }

        TextView trackText = findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarTint);
        }

        TextView dateText = findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarTint);
        }
    }

    /**
     * The service is started as well as bound so it keeps playing after onStop unbinds. If already
     * bound, no onServiceConnected will follow, so the seek bar is refreshed directly.
     */
    private void startAndBindService(Intent intent) {
        startService(intent);

        if (! audioServiceBound) {
            audioServiceStartRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * onCreateContextMenu runs after super.onCreateContextMenu may have added entries, so each id
     * is added only once.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int menuId, int titleId) {
        MenuItem menuItem = menu.findItem(menuId);
        if (menuItem == null) {
            menu.add(Menu.NONE, menuId, Menu.NONE, titleId);
        }
    }

    // Starts playing, streaming or downloading the shown track
    private void startPlayback(PlayerType playMode) {
        // Nothing happens unless selectTrack accepts trackIndex. The connected service is given
        // this playlist, player type 2 and force-play before any PLAY intent is sent.
        if (playlist != null && playlist.selectTrack(trackIndex)) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setForcePlay(true);
            }

            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                // Local files and assets go straight to the PLAY branch at the end. For a remote
                // item, the next check decides whether the cache is involved.
                if (!audioItem.isLocalFile() && !audioItem.isAsset()) {
                    if (!audioItem.source.isLiveStream() && audioItem.isDownloadable()) {
                        // Downloadable remote items need the cache service, to check for a local
                        // copy and to record progress. Without it, a toast is shown and nothing is
                        // played.
                        if (cacheService == null) {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // A cached copy is played regardless of playMode. SEEK_TO comes from the
                        // seek bar, which holds the restored or dragged position, and that value
                        // is also saved as the file's progress.
                        if (cacheService.hasLocalCopy(audioItem.url)) {
                            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.url, seekPosition);
                            // The status reads STREAMING only when the service is already on this
                            // file and streaming it; otherwise it reads PLAYING.
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                    && audioService.isStreaming()
                                    ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
                            startAndBindService(intent);
                            return;
                        }

                        // STREAM mode plays from the network without waiting for a download. The
                        // status reads PLAYING only if the service is already on this file and
                        // playing it locally.
                        if (playMode == PlayerType.STREAM) {
                            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null,
                                    getApplicationContext(), AudioService.class);
                            intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
                            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekPosition();
                            intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);
                            cacheService.setProgress(audioItem.url, seekPosition);
                            setStatusText(audioService != null && isCurrentFile(audioService.getCurrentItem().url)
                                    && audioService.isPlayingLocal()
                                    ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
                            startAndBindService(intent);
                            return;
                        }

                        // Any other mode downloads first. When canDownload refuses (queued,
                        // downloading, downloaded or playing), nothing is started.
                        if (canDownload(audioItem.url)) {
                            String url = audioItem.url;

                            if (url != null && url.length() > 0) {
                                // The current position is saved before the download starts, so the
                                // episode can resume there once it is cached.
                                if (StorageUtils.isAvailable()) {
                                    cacheService.setProgress(audioItem.url, getSeekPosition());

                                    if (!cacheService.download(url, true)) {
                                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                                Toast.LENGTH_LONG).show();
                                    }

                                    return;
                                }

                                Toast.makeText(this, R.string.error_external_storage_not_available,
                                        Toast.LENGTH_LONG).show();
                            }

                            return;
                        }
                    }
                } else {
                    // Local files and assets need no cache, so progress is saved only when the
                    // cache service happens to be bound.
                    Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekPosition();
                    intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekPosition);

                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.url, seekPosition);
                    }

                    setStatusText(CacheItem.CacheStatus.PLAYING);
                    startAndBindService(intent);
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whatever its playback state or track.
     * isCurrentTrackActive also checks the track.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Null or empty names never match, so a blank broadcast extra cannot be taken for the shown
     * file.
     */
    private boolean isCurrentFile(String filename) {
        if (filename != null && filename.length() > 0) {
            if (filename.equals(getCurrentFileName())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Used before reading the service's position or offering pause/stop, so that actions and
     * values apply only to the track on this screen.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == trackIndex);
    }

    private void setTotalTime(String timeDisplay) {
        if (totalTimeText == null) {
            totalTimeText = findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(timeDisplay);
        }
    }

    // Manipulate controls
    private void updateControls(boolean isPlaying) {
        // The views are looked up on demand, because this can run from a service callback before
        // onCreate's lookups found them.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        // The buttons area acts as a single toggle: while playing, a tap pauses; otherwise a tap
        // plays. The icon below swaps to match.
        if (buttonsView != null) {
            // If playing, then clicking the buttons area pauses
            buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    private void setCurrentTime(String timeDisplay) {
        if (currentTimeText == null) {
            currentTimeText = findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(timeDisplay);
        }
    }

    // Display status
    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * Labels come from CacheStatus.getLabel. STOPPED and READY deliberately clear the text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status != CacheItem.CacheStatus.STOPPED &&
                    status != CacheItem.CacheStatus.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                // Stopped and ready states show no text
                statusText.setText("");
            }
        }
    }

    /**
     * Shows the stored cache status for the file, or changes nothing while the cache service is
     * unbound.
     */
    private void updateCacheStatus(String filename) {
        if (cacheService != null) {
            CacheItem.CacheStatus itemStatus = cacheService.getStatus(filename);
            setStatusText(itemStatus);
        }
    }

    /**
     * Example: NONE, CANCELLED or ERROR allow a download, while QUEUED, DOWNLOADING, DOWNLOADED or
     * PLAYING do not. Without a cache service, no download is offered.
     */
    private boolean canDownload(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(filename);

        // Can download unless the file is queued, downloading, downloaded or playing
        boolean canDownload = (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);

        return canDownload;
    }

    /**
     * A file counts as queued while it waits or is downloading. This decides whether "cancel
     * download" is offered.
     */
    private boolean isQueued(String filename) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = cacheService.getStatus(filename);

        return (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * The shown item's URL is the key for every cache lookup and the value compared against
     * broadcast extras. An empty string means no track is shown.
     */
    private String getCurrentFileName() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(trackIndex);

            if (audioItem != null) {
                return audioItem.url;
            }
        }

        return "";
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Returns the seek bar's progress as the position playback starts from, or 0 when there is no
     * seek bar.
     */
    private int getSeekPosition() {
        int position = 0;
        SeekBar seekBar = getSeekBar();

        if (seekBar != null) {
            position = seekBar.getProgress();
        }

        return position;
    }

    /**
     * Only a positive saved position moves the bar. A zero or missing record leaves the current
     * display untouched.
     */
    private void restoreProgress(String filename) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(filename);

            if (progress > 0) {
                SeekBar seekBar = getSeekBar();

                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Acts only when the service is on this track. The file is marked PAUSED in the cache first,
     * then a PAUSE intent goes to the service, whose STATE_CHANGED broadcast updates the buttons.
     */
    private void pausePlayback() {
        boolean isPlayingCurrentTrack = false;

        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex) {
                isPlayingCurrentTrack = true;
            }

            if (isPlayingCurrentTrack) {
                if (cacheService != null) {
                    cacheService.setStatus(getCurrentFileName(), CacheItem.CacheStatus.PAUSED);
                }

                Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PAUSE", null, getApplicationContext(),
                        AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Example: 500 of 1000 shows the bar, while 1000 of 1000 hides it, so a finished download
     * leaves no bar behind.
     */
    private void showDownloadProgress(int progressValue, int maxValue) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setMax(maxValue);
            downloadProgress.setProgress(progressValue);

            int visibility = (progressValue < maxValue ? View.VISIBLE : View.GONE);
            downloadProgress.setVisibility(visibility);
        }
    }

    /**
     * Zeroes the bar and the time label, for a stopped track or a track the service is not
     * playing.
     */
    private void resetSeekBar() {
        SeekBar seekBar = getSeekBar();

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Ignores an index with no item; otherwise it becomes the shown track. It fills the header,
     * position, date, description and cache status, restores the saved progress and duration,
     * refreshes the menus, and mirrors the service's current state, since opening or switching a
     * track produces no STATE_CHANGED broadcast.
     */
    private void showTrack(int newTrackIndex) {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(newTrackIndex);

            if (audioItem != null) {
                trackIndex = newTrackIndex;

                String title = audioItem.title;
                String description = audioItem.description;
                String date = "";

                // Parse to format as relative date
                if (audioItem.date != null && audioItem.date.length() > 0) {
                    Date parsedDate = DateParser.parse(audioItem.date);
                    Date currentDate = new java.util.Date();

                    if (parsedDate != null) {
                        // The time is relative to now, with minute resolution, so differences
                        // below a minute do not appear in seconds.
                        CharSequence relativeTime =
                                DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
                                        currentDate.getTime(), 60L * 1000L,
                                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH);
                        date = relativeTime.toString();
                    } else {
                        // A date that DateParser cannot parse is shown as the raw text.
                        date = audioItem.date;
                    }
                }

                String artist = "";

                TextView titleText = findViewById(R.id.title_text);

                if (titleText != null) {
                    titleText.setText(title);
                }

                // Display the track position in the playlist
                TextView trackText = findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // Positions are shown counting from one. Example: index 0 in a 12-item
                    // playlist gives x_of_y filled with 1 and 12.
                    String trackTextString = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

                    if (trackText != null) {
                        trackText.setText(trackTextString);

                        if (trackText.getVisibility() != View.VISIBLE) {
                            trackText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (trackText != null) {
                        if (trackText.getVisibility() != View.GONE) {
                            trackText.setVisibility(View.GONE);
                        }
                    }
                }

                TextView dateText = findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);

                        if (dateText.getVisibility() != View.VISIBLE) {
                            dateText.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (dateText != null) {
                        if (dateText.getVisibility() != View.GONE) {
                            dateText.setVisibility(View.GONE);
                        }
                    }
                }

                // Description
                TextView descriptionText = findViewById(R.id.description_text);
                String descriptionTextString;

                if (description == null) {
                    // A missing description is replaced by the no_description string. An empty one
                    // is shown as it is.
                    descriptionTextString = getString(R.string.no_description);
                } else {
                    descriptionTextString = description;
                }

                if (descriptionText != null) {
                    descriptionText.setText(descriptionTextString);
                }

                // Load artist
                TextView headingText = findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);

                TextView artistText = findViewById(R.id.artist_text);

                // artist is the empty string set above, so this path hides the artist heading,
                // line and text.
                if (artist.length() > 0) {
                    if (headingText != null) {
                        headingText.setVisibility(View.VISIBLE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headingText != null) {
                        headingText.setVisibility(View.GONE);
                    }

                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }

                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Load cache status
                String filename = audioItem.url;
                updateCacheStatus(filename);

                CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

                if (cacheService != null) {
                    status = cacheService.getStatus(filename);
                }

                // The progress bar stays visible only for a file that is still downloading.
                if (status != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // The saved position is shown first. If the service is playing this track,
                // updateSeekBar below replaces it with the live position.
                restoreProgress(audioItem.url);

                // Duration in seconds
                int duration = audioItem.duration;

                // Example: a duration of 1800 seconds sets the bar's maximum to 1800000 ms. A
                // duration of 0 keeps the previous maximum and total-time text.
                if (duration > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(duration));

                    SeekBar seekBar = getSeekBar();

                    if (seekBar != null) {
                        // The seek bar works in milliseconds
                        seekBar.setMax(duration * 1000);
                    }
                }

                updateGoToTrackItem();
                updateMenuItems();

                // Update the controls if audio is currently playing or paused
                if (audioService != null) {
                    // This reflects whether the service is playing anything at all. In the Playing
                    // case, updateSeekBar then narrows the buttons to this track.
                    updateControls(audioService.isPlaying());

                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();

                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        startBlink();

                        setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheStatus.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        stopBlink();
                        setStatusText(CacheItem.CacheStatus.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        // Only a stop rewinds the display. A pause keeps the bar where it is.
                        resetSeekBar();  // Pause does not reset the seek bar
                        startBlink();

                        setStatusText(resolveCacheState(getCurrentFileName(), CacheItem.CacheStatus.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        startBlink();

                        // Show the buffering message
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);

                            if (item != null) {
                                boolean isBuffering = false;

                                if (item.isDownloadable()) {
                                    if (cacheService == null ||
                                            ! cacheService.hasLocalCopy(item.url)) {
                                        isBuffering = true;
                                    }
                                }

                                // As in the broadcast handler, "buffering" shows only for a
                                // downloadable item without a local copy.
                                if (isBuffering) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }

                this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(AppIdResolver.getAppName(this, podcastId)).append(")");
            }
        }
    }

    /**
     * Computes download, cancel and delete visibility from the cache status of the shown file. The
     * menu is invalidated only when a visibility actually changed, and onPrepareOptionsMenu then
     * applies its own rules, including downloadsEnabled.
     */
    private void updateMenuItems() {
        if (cacheService != null && playlist != null) {
            String filename = getCurrentFileName();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = false;

            if (item != null && item.isDownloadable()) {
                isDownloadable = (! cacheService.hasLocalCopy(filename));
            }

            boolean updated = false;

            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean visible = false;

                if (isDownloadable) {
                    if (canDownload(filename)) {
                        visible = true;
                    }
                }

                if (isVisible != visible) {
                    downloadItem.setVisible(visible);
                    updated = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean visible = false;

                if (isDownloadable) {
                    // Here cancel is tied to DOWNLOADING only. onPrepareOptionsMenu also shows it
                    // for QUEUED.
                    if (cacheService != null &&
                            cacheService.getStatus(filename) == CacheItem.CacheStatus.DOWNLOADING) {
                        visible = true;
                    }
                }

                if (isVisible != visible) {
                    cancelDownloadItem.setVisible(visible);
                    updated = true;
                }
            }

            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean visible = false;

                if (item != null && item.isDownloadable()) {
                    if (cacheService.hasLocalCopy(getCurrentFileName())) {
                        visible = true;
                    }
                }

                if (isVisible != visible) {
                    deleteItem.setVisible(visible);
                    updated = true;
                }
            }

            if (updated) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean updated = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                updated = true;
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                updated = true;
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                updated = true;
            }

            if (updated) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The item shows only while the service holds this playlist and its current index differs from
     * the shown one. It lets the user jump to what is playing.
     */
    private void updateGoToTrackItem() {
        if (goToCurrentTrackItem != null) {
            boolean visible = goToCurrentTrackItem.isVisible();
            boolean newVisible = false;

            if (audioService != null && trackIndex != -1) {
                if (isPlaylistPlaying()) {
                    boolean isCurrentTrackPlaying = (playlist != null && playlist.getCurrentIndex() == trackIndex);

                    if (! isCurrentTrackPlaying)  // Do not show the menu item if currently looking at the current track
                    {
                        newVisible = true;
                    }
                }
            }

            if (visible != newVisible) {
                goToCurrentTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    @Override
    protected void setContentView() {
        // Called by the base activity to set the episode layout.
        this.setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent navigation uses the shared helper and the "material" style name.
        return navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the possible parent screens, read from a string array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected void onToolbarSwatchReady(int color, int tint) {
        // -1 means no swatch colour, so backgrounds are left alone. The tint is applied either
        // way, and applyTint treats -1 as "use the theme".
        if (color != -1) {
            toolbarColor = color;

            LinearLayout controllerLayout = findViewById(R.id.music_controls);

            if (controllerLayout != null) {
                controllerLayout.setBackgroundColor(toolbarColor);
            }

            LinearLayout headerLayout = findViewById(R.id.episode_header);

            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyTint(tint);
    }

    @Override
    public void onBackPressed() {
        // finish() is called before the default back handling, so the activity closes even if the
        // base class would otherwise navigate differently.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, so a recreated activity shows the same episode.
        outState.putInt("Track", trackIndex);
    }

    /**
     * Order matters here. The playlist and track are restored first, then the play mode is read.
     * After that both services are bound, the receivers registered and the seek bar refreshed.
     * That last step does nothing until the audio service is connected, and onServiceConnected
     * repeats it.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Retrieve the current playlist
        if (playlist == null) {
            playlist = Podcast36017_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // Show the saved track, or the one from the intent
            if (trackIndex != -1) {
                // A track already known from saved state, or from a previous start, wins over the
                // intent's TRACK_INDEX.
                this.showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);

                    if (track != -1) {
                        this.showTrack(track);
                    }
                }
            }
        }

        // Read on every start, so a change made in PodcastPreferences applies when the user comes
        // back.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the audio service
        if (! audioServiceBound && ! audioServiceStartRequested) {
            // The flag is set before binding, so a second onStart before onStop does not bind
            // again. The audio service is only bound here; startAndBindService starts it once
            // playback begins.
            audioServiceStartRequested = true;
            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.START", null, getApplicationContext(),
                    AudioService.class);
            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to the cache service
        if (! cacheServiceBound && ! cacheServiceStartRequested) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds. BIND_IMPORTANT asks the system to give it the client's importance.
            cacheServiceStartRequested = true;
            Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.START", null, getApplicationContext(),
                    AudioCacheService.class);
            startService(intent);

            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Already bound from an earlier start, so only the cache files are reselected and
            // preloaded.
            cacheService.selectFile("audio_cache.dat");
            cacheService.preload("Podcast36017_cache.dat");
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED");
            filter.addAction("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED");
            filter.addAction("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED");
            filter.addAction("com.rentabex.techwolvessongs.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // Set up receiver for FileDownloader broadcasts
        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // Set up receiver for AudioCache broadcasts
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED");
            filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR");
            filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED");
            filter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADING");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();

            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
        }

        // This does nothing while the audio service is unbound. onServiceConnected calls it again
        // once the connection is made.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The cache is saved first, while cacheService still refers to the bound service.
        AudioCacheService.requestSave(this, cacheService);

        // Unbind from the services without stopping them
        if (audioServiceStartRequested) {
            // Unbinding is paired with the earlier bindService whenever one was requested, even if
            // the connection never completed.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStartRequested = false;
            audioService = null;
        }

        if (cacheServiceStartRequested) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceStartRequested = false;
            cacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }

        // Clearing these views makes getSeekBar and setStatusText look them up again after a
        // restart.
        seekBar = null;
        statusText = null;
    }

    /**
     * Builds the long-press menu with ids 11 to 19, which onContextItemSelected handles. A
     * downloadable item without a local copy gets the download, cancel and stream entries. Any
     * other item gets play. Both branches add pause and stop for the active track, and rewind and
     * delete are added after them.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        if (menu == null) {
            return;
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Show different items depending on state of selected track
            if (cacheService != null && playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                boolean isDownloadable = false;

                if (item != null && item.isDownloadable()) {
                    isDownloadable = ! cacheService.hasLocalCopy(getCurrentFileName());
                }

                if (isDownloadable) {
                    // Both download entries need downloadsEnabled and a status that canDownload
                    // accepts.
                    if (downloadsEnabled && canDownload(getCurrentFileName())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }

                    if (isQueued(getCurrentFileName())) {
                        addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;

                    if (cacheService != null) {
                        status = cacheService.getStatus(getCurrentFileName());
                    }

                    // Streaming is offered only while the file is not streaming, downloading,
                    // downloaded, playing or paused.
                    boolean canStream = (status != CacheItem.CacheStatus.STREAMING &&
                            status != CacheItem.CacheStatus.DOWNLOADING &&
                            status != CacheItem.CacheStatus.DOWNLOADED &&
                            status != CacheItem.CacheStatus.PLAYING &&
                            status != CacheItem.CacheStatus.PAUSED);

                    if (canStream) {
                        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }

                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }

                    // Stop is offered for this track whether it is playing or paused, while pause
                    // needs it to be playing.
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    if (audioService == null) {
                        if (! isCurrentTrackActive() || ! audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }
                    } else {
                        // Play is offered unless this very track is already playing.
                        if (! isCurrentTrackActive() || ! audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                        }

                        if (isCurrentTrackActive() && audioService.isPlaying()) {
                            addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                        }

                        if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                            addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                        }
                    }
                }

                // Rewind appears only when the shown bar is past zero. It uses the cached seekBar
                // field, which is null after onStop until it is looked up again.
                if (seekBar != null) {
                    if (seekBar.getProgress() > 0) {
                        addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                    }
                }

                // Delete is offered whenever a local copy exists, whichever branch above ran.
                if (cacheService.hasLocalCopy(getCurrentFileName())) {
                    addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }

    /**
     * Cases that return true directly skip the analytics call at the end. Only case 11 with an
     * item, case 14 and case 15 break out of the switch to reach it.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        switch (itemId) {
            case 11: { // Download and play
                // Play the file after the download has completed
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        // A fresh request code keeps this PendingIntent distinct from earlier
                        // ones, so each download carries its own play request.
                        int requestCode = NotificationIds.nextId();

                        PendingIntent playIntent = Podcast36017.createPlayIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);

                        if (cacheService != null) {
                            // With the cache service bound, the download is started directly;
                            // otherwise a DOWNLOAD intent starts the service with the same URL and
                            // autoplay extras.
                            cacheService.downloadFile(getCurrentFileName(), false, true, playIntent);
                        } else {
                            Intent cacheIntent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName());
                            cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY_INTENT", playIntent);
                            startService(cacheIntent);
                        }

                        break;
                    }
                }

                return true;
            }

            case 12: { // Download
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName());
                    intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
                    startService(intent);
                }

                return true;
            }

            case 13: { // Cancel download
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }

                return true;
            }

            case 14: { // Stream
                // Streams regardless of the default play mode.
                startPlayback(PlayerType.STREAM);

                break;
            }

            case 15: { // Play
                // Plays in the default mode from PodcastPreferences, so this may start a download
                // instead of playback.
                startPlayback(streamMode);

                break;
            }

            case 16: { // Pause
                // Pauses only when the service is on this track, which is the same condition under
                // which the pause entry was added.
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }

                return true;
            }

            case 17: { // Stop
                // Stop applies to whatever the service plays from this playlist, not only to the
                // shown track.
                if (isPlaylistPlaying()) {
                    Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(intent);
                }

                return true;
            }

            case 18: { // Rewind
                if (isPlaylistPlaying()) {
                    // The service rewinds, and the saved progress of the playlist's current item
                    // is zeroed. The on-screen bar resets only when that item is the shown track.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }

                return true;
            }

            case 19: { // Delete
                if (cacheService != null) {
                    // Deletion goes to the cache service directly or through a DELETE intent. The
                    // DELETED broadcast then updates the status and menus.
                    cacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null, getApplicationContext(),
                            AudioCacheService.class);
                    intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName());
                    startService(intent);
                }

                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }

        this.getActivityTitleForAnalytics();

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles the options-menu actions, most of which mirror the context-menu cases. Handled
        // cases break to return true, while unknown ids go to the base class.
        Intent intent = null;

        switch (item.getItemId()) {
            case R.id.cancel_download: {
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentFileName());
                }

                break;
            }

            case R.id.delete: {
                if (cacheService != null) {
                    cacheService.deleteFile(getCurrentFileName());
                } else {
                    Intent cacheIntent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName());
                    startService(cacheIntent);
                }

                break;
            }

            case R.id.download: {
                if (cacheService != null) {
                    cacheService.download(getCurrentFileName(), false);
                } else {
                    Intent cacheIntent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileName());
                    cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }

                break;
            }

            case R.id.goto_current_track: {
                int resId;

                if (playlist != null) {
                    int currentTrackIndex = playlist.getCurrentIndex();

                    // -1 means the playlist has no current track, so a toast explains this instead
                    // of switching.
                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    }

                    resId = R.string.no_current_track;
                } else {
                    resId = R.string.error_no_playlist;
                }

                Toast toast = Toast.makeText(this, resId, Toast.LENGTH_LONG);
                toast.show();

                break;
            }

            case R.id.preferences: {
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                break;
            }

            case R.id.rewind: {
                if (isPlaylistPlaying()) {
                    // The same rewind as context item 18: the service seeks to 0 and the current
                    // item's saved progress is zeroed.
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();

                        if (audioItem != null) {
                            cacheService.setProgress(audioItem.url, 0);
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                break;
            }

            case R.id.stop: {
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.rentabex.techwolvessongs.audio.action.STOP", null, getApplicationContext(),
                            AudioService.class);
                    startService(intent);
                }

                break;
            }

            // Builds "title (artist, album, date) url". Example: title "Episode 5", artist "Host",
            // no album and a parseable date give "Episode 5 (Host, formatted date) url", which is
            // then wrapped by the listening_to string. Without a playlist, the activity title is
            // shared instead, and with a playlist but no item at trackIndex the shared title is
            // empty.
            case R.id.share: {
                String shareText = "";
                String title = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        shareText = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String date = audioItem.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        // The parenthesis is added only when at least one of artist, album or date
                        // is present.
                        if (hasArtist || hasAlbum || hasDate) {
                            // Append the artist, album, and/or date
                            shareText += " (";

                            if (hasArtist) {
                                shareText += artist;

                                if (hasAlbum) {
                                    shareText += ", " + album;
                                }

                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);

                                    if (parsedDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareText += album;

                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(date);

                                    if (parsedDate != null) {
                                        shareText += ", " + DateUtils.formatDateTime(this,
                                                parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(date);

                                if (parsedDate != null) {
                                    shareText += DateUtils.formatDateTime(this,
                                            parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE |
                                            DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            shareText += ")";
                        }

                        shareText += " ";
                        shareText += audioItem.url;
                    }

                    title = shareText;
                }

                // A plain-text ACTION_SEND intent lets the user pick any app that accepts shared
                // text.
                intent = new Intent(Intent.ACTION_SEND);

                // Add data to the intent, the receiving app will decide
                // what to do with it.
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));

                startActivity(intent);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The four items are kept so that updateMenuItems and updateGoToTrackItem can change their
        // visibility without looking them up again.
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // Show the share item only if enabled
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share menu item
            menu.removeItem(R.id.share);
        }

        // The inflater and a true flag are passed on to the base class's own menu setup.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Runs after each supportInvalidateOptionsMenu call and has the final say on visibility.
     * Example: the service on this playlist at index 4 while index 2 is shown makes
     * go-to-current-track visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Show or hide the menu item as needed
        if (goToCurrentTrackItem != null) {
            boolean isVisible = goToCurrentTrackItem.isVisible();
            boolean visible = false;

            if (playlist != null && audioService != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    int playlistIndex = playlist.getCurrentIndex();

                    if (playlistIndex != -1) {
                        if (playlistIndex != trackIndex) {
                            // Show the menu item
                            visible = true;
                        }
                    }
                }

                if (isVisible != visible) {
                    goToCurrentTrackItem.setVisible(visible);
                }
            } else {
                // Playlist or audio service not available; do not show menu item
                goToCurrentTrackItem.setVisible(false);
            }
        }

        // Download, cancel and delete are considered only when downloadsEnabled is true and both
        // the cache service and the playlist are available.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String filename = getCurrentFileName();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = false;

            if (item != null && item.isDownloadable()) {
                isDownloadable = (! cacheService.hasLocalCopy(filename));
            }

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(filename));
            }

            if (cancelDownloadItem != null) {
                // Unlike updateMenuItems, cancel here also covers queued files through isQueued.
                cancelDownloadItem.setVisible(isDownloadable && isQueued(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(item != null && item.isDownloadable() && cacheService.hasLocalCopy(getCurrentFileName()));
            }
        } else {
            // Do not show download, cancel, or delete
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Analytics reports this screen under the podcast's activity title.
        return this.getString(R.string.Podcast36017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Runs when an existing instance receives a new intent. A non-null playlist from the manager
     * replaces the current one, and a valid TRACK_INDEX switches the shown episode without
     * recreating the activity.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            this.setIntent(intent);

            // Retrieve the current playlist
            Playlist tmpPlaylist = Podcast36017_PlaylistManager.getCurrentPlaylist();

            if (tmpPlaylist != null) {
                playlist = tmpPlaylist;
            }

            int selectedTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);

            if (selectedTrackIndex != -1) {
                showTrack(selectedTrackIndex);
            }
        }
    }

    /**
     * Handles taps on the pause button and, while playing, on the buttons area. pausePlayback acts
     * only when the service is on this track.
     */
    private final class PauseClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view) {
            pausePlayback();
        }
    }
}
