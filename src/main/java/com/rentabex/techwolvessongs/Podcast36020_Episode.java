/*
 * Shows one podcast episode from a shared playlist and drives its playback and offline caching.
 * The audio and cache services are bound in onStart and unbound in onStop, and three local
 * broadcast receivers are registered and removed over the same span. The receivers update the
 * status text, seek bar, download bar and menu items, and most branches act only when the
 * broadcast's URL or track matches the displayed one. The displayed episode is the index
 * currentTrackIndex into playlist, which loadTrack sets and redraws. Play and pause go to the
 * audio service as intents; download, cancel and delete call the cache service when it is bound,
 * or send it a start intent otherwise.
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

public class Podcast36020_Episode extends AndromoActivity {
    /**
     * Created while the activity is built, so it posts to the main thread's looper. The delayed
     * status restore after a DELETED broadcast runs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Static, so every instance of this screen shares one helper; here only isParentReachable uses
     * it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * -1 means not yet resolved. onCreate resolves it once, and loadTrack passes it to
     * AppIdResolver.getAppName.
     */
    int themeId = -1;
    /**
     * Comes from Podcast36020_PlaylistManager or from the audio service. When both hold the same
     * playlist, the service's instance is adopted so that current-index reads match playback.
     */
    private Playlist playlist;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * bound flags are set only in onServiceConnected. The requested flags are set before
     * bindService, so a second onStart does not bind again while a connection is pending. onStop
     * unbinds when either flag is true and then clears both.
     */
    private boolean serviceBound, serviceBindRequested, cacheServiceBound, cacheBindRequested;
    /**
     * -1 means no episode is shown. The value is saved under "Track" and read back in onCreate.
     */
    private int currentTrackIndex = -1; // The track currently displaying
    /**
     * Flipped on each blinker tick to alternate the current-time view between visible and
     * invisible while playback is paused.
     */
    private boolean blinkVisible;
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * When false, onCreateOptionsMenu removes the share item from the inflated menu.
     */
    private boolean showShareItem = false;
    /**
     * onStart overwrites this from PodcastPreferences each time the screen starts.
     */
    private PlayerType playerType = PlayerType.STREAM; // default play mode
    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop; the null checks there stop a second registration.
     */
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView timeCurrentView, timeTotalView, statusTextView;
    private ProgressBar downloadProgressBar;
    private SeekBar seekBar;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, so every method that changes
     * their visibility checks for null first.
     */
    private MenuItem goToTrackItem;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    /**
     * applyToolbarColor replaces this with the theme's toolbar text color or with a palette text
     * color, and then tints the controls with it.
     */
    private int toolbarColor = 0xdfffffff; // semi-transparent white
    /**
     * Set only when onToolbarSwatchReady gets a primary color other than -1.
     */
    private int toolbarSwatchColor; // color from palette
    /**
     * Static and shared by all instances. Download entries, in both the options menu and the
     * context menu, appear only while this is true.
     */
    private static boolean downloadsEnabled;

    // onCreate

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The manager is fetched here because onStart registers the receivers through it and
        // onStop removes them.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36020_activity_title);

        // The music_controls stub is swapped for the episode_controls layout. With the inflated id
        // set to NO_ID, the inflated root keeps the id given in its own layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) stub.setVisibility(View.GONE);
        }

        // Each control is looked up only if still null and registered for a context menu, so a
        // long press on play, pause or the buttons area opens onCreateContextMenu.
        if (playButton == null) playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) registerForContextMenu(buttonsView);

        // Resolved only while still -1, so a value that is already set survives.
        if (themeId == -1) themeId = AppIdResolver.resolve(this, "com.rentabex.techwolvessongs.Podcast36020");

        // Restores the index that onSaveInstanceState stored. A track can load here only if
        // playlist is already set, so in most cases onStart loads it instead.
        if (savedInstanceState != null) { // restore the displayed track
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }
        // This intent path also runs only with a playlist already set; the usual first load
        // happens in onStart.
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast36020_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }
        findViewById(R.id.contentAdLayout);
        AdLoader.load();

        // Allow the user to adjust the media volume; stream will be "music"
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Passing -1 makes applyToolbarColor take the text color from the toolbar theme attribute
        // instead of a palette color.
        applyToolbarColor(-1); // use the toolbar theme color
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36020_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category label returned to the base class for analytics.
        return "Podcast Episode";
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The playlist is fetched only if none is held, so a playlist adopted from the audio
        // service is kept across stop and start.
        if (playlist == null) playlist = Podcast36020_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            // An index already in memory, for example after stop and restart, wins over the
            // TRACK_INDEX extra; the extra is used only if it is not -1.
            if (currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) loadTrack(trackIndex);
                }
            }
        }
        // Re-read on every start, so a mode changed in the preferences screen applies when this
        // screen becomes visible again.
        playerType = PodcastPreferences.getDefaultPlayMode(this); // set default playback mode
        // serviceBindRequested is set before bindService, so this block cannot bind twice while
        // the connection callback is still pending. The START intent carries player type 2.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. Once started, it keeps running after onStop
        // unbinds it, and BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast36020_cache.dat");
        }
        // Each receiver is created and registered only when the field is null. The filter lists
        // every action its onReceive handles.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.rentabex.techwolvessongs.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
        }
        if (fileDownloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentabex.techwolvessongs.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.rentabex.techwolvessongs.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) localBroadcastManager.registerReceiver(fileDownloadReceiver, intentFilter);
        }
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
        }
        // On a first start audioService is still null, so this returns early; the audio connection
        // callback calls it again once the service is bound.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The save request comes first, while audioCacheService still holds the bound instance;
        // the fields are cleared below.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding also happens when only a request is pending, because unbindService cancels a
        // bind that has not yet connected. audioService is cleared so no stale instance is used
        // after stop.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
            audioService = null;
        }
        if (cacheServiceBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled so that the next onStart registers fresh ones.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Dropping the cached views makes them be looked up again. Clearing seekBar also stops
        // progressUpdater, which skips its update and does not post again when seekBar is null.
        statusTextView = null;
        seekBar = null;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Persists the displayed index so onCreate can restore it after the activity is recreated.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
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
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isDetailActivity() { return true; }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared navigation helper, with the "material" key, whether a parent screen can
        // be reached.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    // Menu options

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        // References are kept so that updateGoToTrackItem and updateCacheMenuItems can change
        // visibility outside the menu callbacks.
        goToTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // With sharing on, the share item is pinned to the action bar with the share icon;
        // otherwise it is removed from the menu.
        if (showShareItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current is shown only while the service holds this playlist, the playlist has a
        // current index, and that index is not the displayed one. Example: the service is on index
        // 4 and index 2 is shown, so the item shows; when index 4 is shown, it is hidden.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                goToTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != currentTrackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }
        // canDownload means the item is downloadable and has no local copy. Download also needs a
        // status other than queued, downloading, downloaded or playing. Cancel needs queued or
        // downloading. Delete shows whenever a local copy exists.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String fromUri = getCurrentFileUrl();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean canDownload = (item != null && item.isDownloadable() && !audioCacheService.hasLocalCopy(fromUri));
            if (downloadItem != null) downloadItem.setVisible(canDownload && isDownloadable(fromUri));
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(canDownload && isDownloadPending(fromUri));
            if (deleteItem != null) deleteItem.setVisible(audioCacheService.hasLocalCopy(getCurrentFileUrl()));
        } else {
            if (downloadItem != null) downloadItem.setVisible(false);
            if (cancelDownloadItem != null) cancelDownloadItem.setVisible(false);
            if (deleteItem != null) deleteItem.setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;

        switch (item.getItemId()) {
            case R.id.share: {
                // Subject text starts as the activity title. If a playlist exists, it becomes
                // bodyText, which stays empty when the displayed index has no item.
                String bodyText = "";
                String subjectText = getTitle().toString();
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        String title = audioItem.title;
                        String author = audioItem.artist;
                        String subtitle = audioItem.album;
                        String pubDate = audioItem.date;
                        boolean hasAuthor = (author != null && author.length() > 0);
                        boolean hasSubtitle = (subtitle != null && subtitle.length() > 0);
                        boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
                        // Example: title T, author A, no subtitle and a parseable date D give "T
                        // (A, D)". Only a subtitle S gives "T (S)". A date that fails to parse is
                        // left out.
                        if (hasAuthor || hasSubtitle || hasPubDate) {
                            String titleAndEtc = title + " (";
                            if (hasAuthor) {
                                titleAndEtc = titleAndEtc + author;
                                if (hasSubtitle) titleAndEtc = titleAndEtc + ", " + subtitle;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        titleAndEtc = titleAndEtc + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasSubtitle) {
                                titleAndEtc = titleAndEtc + subtitle;
                                if (hasPubDate) {
                                    Date date = DateParser.parse(pubDate);
                                    if (date != null) {
                                        titleAndEtc = titleAndEtc + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasPubDate) {
                                Date date = DateParser.parse(pubDate);
                                if (date != null) {
                                    titleAndEtc = titleAndEtc + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            titleAndEtc = titleAndEtc + ")";
                            title = titleAndEtc;
                        }
                        // The episode URL follows the decorated title, separated by one space.
                        bodyText = title + " " + audioItem.url;
                    }
                    subjectText = bodyText;
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The chosen text fills the listening_to string and goes out as plain text through
                // the system share chooser.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subjectText));
                startActivity(intent);
                return true;
            }
            case R.id.rewind:
                // Rewind needs only that the service holds this playlist. It seeks the service to
                // 0 and zeroes the saved progress of the playlist's current item, while the seek
                // bar is reset only when the displayed track is the one playing.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            case R.id.stop:
                // Stop is sent as a STOP intent through startService rather than a direct call,
                // but only while the service holds this playlist.
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.rentabex.techwolvessongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case R.id.download:
                // Bound cache service: the download is requested directly without autoplay.
                // Otherwise a DOWNLOAD intent with AUTOPLAY false starts the service.
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                    return true;
                }
                intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case R.id.cancel_download:
                // Cancel is only possible while the cache service is bound; otherwise the tap is
                // consumed and does nothing.
                if (audioCacheService != null) audioCacheService.cancelDownload(getCurrentFileUrl());
                return true;
            case R.id.delete:
                // Delete goes straight to the bound cache service, or as a DELETE intent carrying
                // the URL when unbound.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                    return true;
                } else {
                    intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                    return true;
                }
            case R.id.goto_current_track: {
                // Jumps to the playlist's current index. Each path that reaches the toast first
                // sets messageId to a real string: no_current_track when the index is -1, or
                // error_no_playlist when there is no playlist.
                int messageId = 0;
                if (playlist != null) {
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        loadTrack(currentIndex);
                        return true;
                    } else {
                        messageId = R.string.no_current_track;
                    }
                } else {
                    messageId = R.string.error_no_playlist;
                }
                Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                return true;
            }
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is needed so that later getIntent calls in onStart see this intent. The old
        // playlist is kept if the manager returns null, and a track loads only when TRACK_INDEX is
        // present.
        if (intent != null) {
            setIntent(intent);
            Playlist newPlaylist = Podcast36020_PlaylistManager.getCurrentPlaylist();
            if (newPlaylist != null) playlist = newPlaylist;
            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) loadTrack(trackIndex);
        }
    }

    // Context menu

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);
        // The header is set before the service checks, so without a cache service or playlist the
        // menu shows only its title.
        if (menu == null) return;
        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (audioCacheService == null || playlist == null) return;

        AudioItem item = playlist.getItem(currentTrackIndex);
        // For a track that cannot be downloaded (not downloadable, or already cached), the entries
        // follow the audio service. Play shows unless this track is playing, pause shows while it
        // plays, and stop shows while it plays or is paused.
        boolean canDownload = (item != null && item.isDownloadable() && !audioCacheService.hasLocalCopy(getCurrentFileUrl()));
        if (!canDownload) {
            // With no audio service bound, play is the only playback entry offered.
            if (audioService == null) {
                addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
            } else {
                if (!isCurrentTrackActive() || !audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackActive() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            }
        } else {
            // For a downloadable track without a local copy, the download entries need
            // downloadsEnabled and a status that allows a new download.
            if (downloadsEnabled && isDownloadable(getCurrentFileUrl())) {
                addMenuItem(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
            }
            if (isDownloadPending(getCurrentFileUrl())) {
                addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }
            // Stream is offered only when the cache status is none of streaming, downloading,
            // downloaded, playing or paused.
            CacheItem.CacheStatus status = audioCacheService.getStatus(getCurrentFileUrl());
            boolean canStream = (status != CacheItem.CacheStatus.STREAMING &&
                    status != CacheItem.CacheStatus.DOWNLOADING &&
                    status != CacheItem.CacheStatus.DOWNLOADED &&
                    status != CacheItem.CacheStatus.PLAYING &&
                    status != CacheItem.CacheStatus.PAUSED);
            if (canStream) {
                addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
            }
            // isCurrentTrackActive is checked first and returns false when audioService is null,
            // so the calls after it always have a bound service.
            if (isCurrentTrackActive() && audioService.isPlaying()) {
                addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            }
            if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        }
        // Rewind appears only once the seek bar has moved past 0.
        if (seekBar != null && seekBar.getProgress() > 0) {
            addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
        }
        if (audioCacheService.hasLocalCopy(getCurrentFileUrl())) {
            addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * An id already present is skipped, so an entry reached by two branches appears once.
     */
    private static void addMenuItem(ContextMenu menu, int menuId, int titleId) {
        if (menu.findItem(menuId) == null)
            menu.add(Menu.NONE, menuId, Menu.NONE, titleId);
    }

    /**
     * Context item ids, all distinct, that onContextItemSelected switches on; ids it does not
     * handle fall through to the superclass.
     */
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_DELETE = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case CONTEXT_PLAY:
                // Play uses the preferred mode from preferences, while the stream entry below
                // forces STREAM whatever the preference says.
                playTrack(playerType);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_STREAM:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;
            case CONTEXT_PAUSE:
                // Pause is only applied when the service is on the displayed track of this
                // playlist.
                if (isCurrentTrackActive()) pausePlayback();
                return true;
            case CONTEXT_STOP:
                if (isPlaylistPlaying()) {
                    intent = new Intent("com.rentabex.techwolvessongs.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;
            case CONTEXT_DOWNLOAD_AND_PLAY:
                // Download-and-play builds a PendingIntent for the displayed track with a fresh
                // notification id. The cache service gets it either as the last argument of
                // downloadFile or as the AUTOPLAY_INTENT extra.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        int notificationId = NotificationIds.nextId();
                        PendingIntent autoPlayIntent = Podcast36020.createPlayIntent(this, playlist, currentTrackIndex, audioItem.title, notificationId);
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(getCurrentFileUrl(), false, true, autoPlayIntent);
                        } else {
                            intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
                            intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", true);
                            intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;
            case CONTEXT_DOWNLOAD:
                if (audioCacheService != null) {
                    audioCacheService.download(getCurrentFileUrl(), false);
                    return true;
                }
                intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
                intent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
                startService(intent);
                return true;
            case CONTEXT_CANCEL_DOWNLOAD:
                // Cancel needs a bound cache service; both branches consume the event.
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentFileUrl());
                    return true;
                }
                return true;
            case CONTEXT_DELETE:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentFileUrl());
                    return true;
                } else {
                    intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", getCurrentFileUrl());
                    startService(intent);
                    return true;
                }
            case CONTEXT_REWIND:
                // Same rewind as the options menu: seek the service to 0, zero the saved progress
                // of the playlist's current item, and reset the seek bar only for the displayed
                // active track.
                if (isPlaylistPlaying()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) audioCacheService.setProgress(audioItem.url, 0);
                    }
                    if (getSeekBar() != null && isCurrentTrackActive()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
        }
        return super.onContextItemSelected(item);
    }

    // AudioItem track controls

    private void playTrack(PlayerType type) {
        // Nothing plays without a playlist and a valid displayed index.
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) return;
        // The service is given this playlist before the PLAY intent, so the TRACK_INDEX extra
        // refers to the same list. setForcePlay(true) is set on it as well.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setForcePlay(true);
        }
        AudioItem audioItem = playlist.getItem(currentTrackIndex);
        if (audioItem == null) return;
        // Local files and non-downloadable items bypass the cache checks. The seek bar position in
        // milliseconds is sent as SEEK_TO and saved as progress, so playback resumes where the bar
        // stands.
        if (audioItem.isLocalFile() || !audioItem.isDownloadable()) {
            // playing local file or remote file via link
            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekTo);
            if (audioCacheService != null) audioCacheService.setProgress(audioItem.url, seekTo);
            setStatusText(CacheItem.CacheStatus.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // Live-stream sources return here without playing.
        if (audioItem.source.isLiveStream() || !audioItem.isDownloadable()) return;

        // Every path below needs the cache service, so the user sees a toast when it is not bound.
        if (audioCacheService == null) {
            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            return;
        }
        String fromUri = audioItem.url;
        // A cached copy plays from local storage. The status reads STREAMING only if the service
        // is already streaming this same file, otherwise PLAYING.
        if (audioCacheService.hasLocalCopy(fromUri)) {
            // playing local copy of file
            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(audioItem.url, seekTo);
            boolean streamingCurrentFile = (audioService != null &&
                    isCurrentFile((audioService.getCurrentItem()).url) &&
                    audioService.isStreaming());
            setStatusText(streamingCurrentFile ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);
            startAudioIntent(intent);
            return;
        }

        // STREAM mode plays the remote URL. The status reads PLAYING when the service is already
        // playing this file from its local copy, otherwise STREAMING.
        if (type == PlayerType.STREAM) {
            // Stream audio track
            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", currentTrackIndex);
            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
            int seekTo = getSeekPosition();
            intent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekTo);
            audioCacheService.setProgress(audioItem.url, seekTo);
            boolean cachedFileIsPlaying = (audioService != null &&
                    isCurrentFile((audioService.getCurrentItem()).url) &&
                    audioService.isPlayingLocal());
            setStatusText(cachedFileIsPlaying ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);
            startAudioIntent(intent);
            return;
        }

        // Download mode: the seek position is saved first so the autoplay after the download can
        // resume there. download is called with autoplay true and needs external storage.
        if (isDownloadable(audioItem.url) && audioItem.url != null && audioItem.url.length() > 0) {
            // Download audio file and play when complete
            if (StorageUtils.isAvailable()) {
                audioCacheService.setProgress(audioItem.url, getSeekPosition());
                boolean ok = audioCacheService.download(audioItem.url, true);
                if (!ok) {
                    Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * True whenever the service holds the same playlist, whatever its playback state or track.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Narrower than isPlaylistPlaying: the service's track index must also equal the displayed
     * index.
     */
    private boolean isCurrentTrackActive() {
        return (audioService != null &&
                playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.currentTrackIndex == currentTrackIndex);
    }

    /**
     * Null or empty URLs never match, so a broadcast without a file cannot be taken for the
     * displayed track.
     */
    private boolean isCurrentFile(String fileUrl) {
        return (fileUrl != null &&
                fileUrl.length() > 0 &&
                fileUrl.equals(getCurrentFileUrl()));
    }

    private void pausePlayback() {
        // Same test as isCurrentTrackActive. The cache entry is marked PAUSED before the PAUSE
        // intent is sent.
        if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex)) {
            if (audioCacheService != null) {
                audioCacheService.setStatus(getCurrentFileUrl(), CacheItem.CacheStatus.PAUSED);
            }
            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * The same intent both starts and binds the service. If already bound, the UI refreshes at
     * once; otherwise the connection callback refreshes it.
     */
    private void startAudioIntent(Intent intent) {
        startService(intent);
        if (!serviceBound) {
            serviceBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Returns "" when there is no playlist or no item at the displayed index; callers' length
     * checks treat that as no current file.
     */
    private String getCurrentFileUrl() {
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(currentTrackIndex);
            if (audioItem != null) return audioItem.url;
        }
        return "";
    }

    private void loadTrack(int trackIndex) {
        // An index with no item leaves currentTrackIndex and the view unchanged.
        if (playlist == null) return;
        AudioItem audioItem = playlist.getItem(trackIndex);
        if (audioItem == null) return;

        currentTrackIndex = trackIndex;
        String title = audioItem.title;
        String descriptionHtml = audioItem.description;
        String pubDateRelative = "";
        // The parsed date is shown relative to now, to minute resolution, with abbreviated units
        // and months; if parsing fails, the raw date string is shown instead.
        if (audioItem.date != null && audioItem.date.length() > 0) {
            Date date = DateParser.parse(audioItem.date);
            Date dateNow = new Date();
            pubDateRelative = (date != null ? DateUtils.getRelativeTimeSpanString(
                    date.getTime(), dateNow.getTime(),
                    DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH) :
                    audioItem.date).toString();
        }
        TextView titleTextView = findViewById(R.id.title_text);
        if (titleTextView != null) {
            titleTextView.setText(title);
        }
        TextView trackTextView = findViewById(R.id.track_text);
        if (currentTrackIndex != -1 && playlist != null) {
            // The label is one-based: index 0 in a 12-item playlist passes 1 and 12 to the x_of_y
            // string.
            String trackXofY = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
            if (trackTextView != null) {
                trackTextView.setText(trackXofY);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) trackTextView.setVisibility(View.GONE);
        }
        TextView dateTextView = findViewById(R.id.date_text);
        if (pubDateRelative != null && pubDateRelative.length() > 0) {
            if (dateTextView != null) {
                dateTextView.setText(pubDateRelative);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) dateTextView.setVisibility(View.GONE);
        }
        TextView descriptionTextView = findViewById(R.id.description_text);
        if (descriptionTextView != null) {
            // The description is set as given; when it is null, the no_description string is shown
            // instead.
            descriptionTextView.setText(descriptionHtml != null ? descriptionHtml : getString(R.string.no_description));
        }

        String artist = "";
        TextView artistHeadingTextView = findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = findViewById(R.id.artist_text);
        // artist is set to "" above, so the else branch runs and the heading, line and text views
        // for the artist are hidden.
        if (artist.length() > 0) {
            if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.VISIBLE);
            if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
            if (artistTextView != null) {
                artistTextView.setText(artist);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingTextView != null) artistHeadingTextView.setVisibility(View.GONE);
            if (artistLineView != null) artistLineView.setVisibility(View.GONE);
            if (artistTextView != null) artistTextView.setVisibility(View.GONE);
        }

        // The cache status is shown first. The download bar stays only while downloading, and any
        // saved position is put back on the seek bar.
        refreshCacheStatus(audioItem.url);

        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) status = audioCacheService.getStatus(audioItem.url);

        if (status != CacheItem.CacheStatus.DOWNLOADING)
            hideDownloadProgress();
        restoreSavedProgress(audioItem.url);

        // Duration is in seconds while the seek bar works in milliseconds. Example: 90 s gives max
        // 90000, matching positions from the service.
        if (audioItem.duration > 0) {
            setTotalTime(TimeFormatter.formatSeconds(audioItem.duration));
            if (getSeekBar() != null) seekBar.setMax(audioItem.duration * 1000);
        }

        updateGoToTrackItem();
        updateCacheMenuItems();

        // Mirrors the STATE_CHANGED handling in AudioServiceReceiver, so a freshly loaded track
        // shows the service's current state.
        if (audioService != null) {
            updateControlButtons(audioService.isPlaying());
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Playing) {
                refreshPlaybackUi();
                stopBlinking();
                final CacheItem.CacheStatus FALLBACK = CacheItem.CacheStatus.PLAYING;
                // The cache status, such as DOWNLOADED, is preferred; PLAYING is shown only when
                // the cache reports NONE.
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), FALLBACK));
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                setStatusText(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetProgress();
                stopBlinking();
                final CacheItem.CacheStatus FALLBACK = CacheItem.CacheStatus.STOPPED;
                setStatusText(resolveCacheStatus(getCurrentFileUrl(), FALLBACK));
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                // Buffering is shown only for a downloadable item that has no local copy.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null && item.isDownloadable() &&
                            (audioCacheService == null ||
                                    !audioCacheService.hasLocalCopy(item.url))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        }
        getActivityTitleForAnalytics();
        new StringBuilder("Podcast (").append(AppIdResolver.getAppName(this, themeId)).append(")");
    }

    /**
     * Pending means QUEUED or DOWNLOADING. With no cache service, nothing is reported pending.
     */
    private boolean isDownloadPending(String fileUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return (status == CacheItem.CacheStatus.QUEUED ||
                status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * A new download is allowed unless the file is queued, downloading, downloaded or playing;
     * without a cache service, it is never allowed.
     */
    private boolean isDownloadable(String fileUrl) {
        if (audioCacheService == null) return false;
        CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
        return (status != CacheItem.CacheStatus.QUEUED &&
                status != CacheItem.CacheStatus.DOWNLOADING &&
                status != CacheItem.CacheStatus.DOWNLOADED &&
                status != CacheItem.CacheStatus.PLAYING);
    }

    /**
     * Milliseconds from the seek bar, or 0 when the bar is not in the layout.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) position = seekBar.getProgress();
        return position;
    }

    /**
     * Only one of play and pause is visible at a time, and the whole buttons area gets the click
     * action that matches the state.
     */
    private void updateControlButtons(boolean isPlaying) {
        if (playButton == null) playButton = findViewById(R.id.play);
        if (pauseButton == null) pauseButton = findViewById(R.id.pause);
        if (buttonsView == null) buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null)
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        if (playButton != null) playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        if (pauseButton != null) pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
    }

    private class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }
    private PlayClickListener playClickListener = new PlayClickListener();

    private class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Cached Audio Status

    private void updateCacheMenuItems() {
        // needsRefresh is set only when a visibility actually changes, so
        // supportInvalidateOptionsMenu runs only for real changes.
        boolean needsRefresh = false;
        if (audioCacheService == null || playlist == null) {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                needsRefresh = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                needsRefresh = true;
            }
        } else {
            String fileUrl = getCurrentFileUrl();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean canDownload = (item != null && item.isDownloadable() && !audioCacheService.hasLocalCopy(fileUrl));
            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean downloadable = (canDownload && isDownloadable(fileUrl));
                if (visible != downloadable) {
                    downloadItem.setVisible(downloadable);
                    needsRefresh = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                // Cancel here requires DOWNLOADING only, while onPrepareOptionsMenu also shows it
                // for QUEUED.
                boolean active = (canDownload && audioCacheService != null && audioCacheService.getStatus(fileUrl) == CacheItem.CacheStatus.DOWNLOADING);
                if (visible != active) {
                    cancelDownloadItem.setVisible(active);
                    needsRefresh = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                // Delete shows whenever a local copy exists.
                boolean cached = audioCacheService.hasLocalCopy(getCurrentFileUrl());
                if (visible != cached) {
                    deleteItem.setVisible(cached);
                    needsRefresh = true;
                }
            }
        }
        if (needsRefresh) supportInvalidateOptionsMenu();
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    private void stopBlinking() {
        // Stopping leaves the current-time view visible, whichever phase the blink was in.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    // Toggles the current time view on each tick
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The status is read only when the cache service is bound; otherwise the text is left as it
     * was.
     */
    private void refreshCacheStatus(String fileUrl) {
        if (audioCacheService != null) {
            CacheItem.CacheStatus status = audioCacheService.getStatus(fileUrl);
            applyCacheStatus(status);
        }
    }

    private void applyCacheStatus(CacheItem.CacheStatus status) {
        setStatusText(status);
    }

    private TextView getStatusTextView() {
        // Looked up lazily, and re-found after onStop clears the field.
        if (statusTextView == null) {
            statusTextView = findViewById(R.id.status_text);
        }
        return statusTextView;
    }

    private void setStatusText(CacheItem.CacheStatus status) {
        TextView textView = getStatusTextView();
        if (textView != null) {
            // STOPPED and READY clear the text; every other status shows its label.
            if (status == CacheItem.CacheStatus.STOPPED || status == CacheItem.CacheStatus.READY) {
                textView.setText("");
            } else {
                textView.setText(status.getLabel(this));
            }
        }
    }

    private void setStatusMessage(String message) {
        TextView textView = getStatusTextView();
        if (textView != null) {
            textView.setText(message);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgressBar == null)
            downloadProgressBar = findViewById(R.id.download_progress);
        if (downloadProgressBar != null) downloadProgressBar.setVisibility(View.GONE);
    }

    private void restoreSavedProgress(String fileUrl) {
        int pos = 0;
        if (audioCacheService != null) {
            // Only a positive saved position is applied; 0 or none leaves the seek bar as it was.
            if ((pos = audioCacheService.getProgress(fileUrl)) > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.formatMillis(pos));
                }
            }
        }
    }

    private void updateGoToTrackItem() {
        if (goToTrackItem != null) {
            final boolean visible = goToTrackItem.isVisible();
            // Example: the service plays this playlist at index 3 and index 1 is shown, so the
            // item becomes visible. If the shown index is also 3, or is -1, it is hidden.
            final boolean newVisible = (audioService != null &&
                    currentTrackIndex != -1 &&
                    isPlaylistPlaying() &&
                    !(playlist != null && playlist.getCurrentIndex() == currentTrackIndex));
            if (visible != newVisible) {
                goToTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    // Audio Progress

    private void resetProgress() {
        // Puts both the seek bar and the time label back at zero.
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) seekBar.setProgress(0);
        setCurrentTime("0:00");
    }

    private void setCurrentTime(String time) {
        if (timeCurrentView == null) timeCurrentView = findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(time);
    }

    private void setTotalTime(String time) {
        if (timeTotalView == null) timeTotalView = findViewById(R.id.time_total);
        if (timeTotalView != null) timeTotalView.setText(time);
    }

    // Audio Service

    private SeekBar getSeekBar() {
        if (seekBar == null) seekBar = findViewById(R.id.seekbar);
        return seekBar;
    }

    private void refreshPlaybackUi() {
        // The seek bar is looked up again on each call, since onStop clears it. Without a bound
        // service this returns before touching it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) return;
        if (audioService == null) return;
        boolean isCurrentList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
        boolean isCurrentIndex = (audioService.currentTrackIndex == currentTrackIndex);
        // The live position is used only when the service is prepared on this playlist and track.
        // Max is set to the service duration in milliseconds, and progressUpdater is scheduled one
        // second out while playing.
        if (audioService.isPrepared() && isCurrentList && isCurrentIndex) {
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
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else { // not playing or playing wrong track
            // Otherwise the bar shows the cache's saved position for the displayed item, or 0.
            AudioItem item = null;
            if (playlist != null) item = playlist.getItem(currentTrackIndex);
            if (audioCacheService != null && item != null) {
                int position = audioCacheService.getProgress(item.url);
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.formatMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }
        // The listener is replaced on each refresh. A drag seeks the service only when it is on
        // this track, but the new position is always saved as the displayed file's progress.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    boolean isCurrentList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean isCurrentIndex = (audioService.currentTrackIndex == currentTrackIndex);
                    if (isCurrentList && isCurrentIndex) audioService.seekTo(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFileUrl(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        // The pause button shows only while the service is playing this exact track.
        boolean isPlaying = (audioService.isPlaying() && isCurrentList && isCurrentIndex);
        updateControlButtons(isPlaying);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service. If that reference gives null, the
            // callback returns before marking the service bound.
            ServiceBinder myBinder = (ServiceBinder) binder;
            audioService = (AudioService) myBinder.serviceReference.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;
            refreshPlaybackUi();
            if (playlist != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // If the service's playlist is empty, it gets this one. If it matches, the
                // service's instance is adopted. If it differs, it is replaced only while not
                // preparing, playing or paused.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist; // keep playlist in sync
                } else {
                    boolean audioServiceBusy = (audioServicePlaylist.playbackState == AudioService.PlaybackState.Preparing ||
                            audioServicePlaylist.playbackState == AudioService.PlaybackState.Playing ||
                            audioServicePlaylist.playbackState == AudioService.PlaybackState.Paused);
                    if (!audioServiceBusy) {
                        audioService.setPlaylist(playlist); // because current AudioService list not in use
                        audioService.playerType = 2;
                    }
                }
                supportInvalidateOptionsMenu(); // because audioService is now valid
                // When the service is paused on the displayed track, the blink resumes so the
                // paused state shows after reconnecting.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex && audioService.playbackState == AudioService.PlaybackState.Paused) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else {
                // With no playlist here, the service's list is adopted if its player type is 2 and
                // it belongs to this screen: its className equals this class name, or this class
                // name contains its activityName.
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null && audioServicePlaylist.size() > 0 &&
                        audioService.playerType == 2) {
                    String currentClassName = Podcast36020_Episode.this.getClass().getName();
                    if (currentClassName.equals(audioServicePlaylist.className) ||
                            currentClassName.contains(audioServicePlaylist.activityName)) {
                        playlist = audioServicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // serviceBindRequested stays true, so onStart does not bind again and onStop still
            // calls unbindService.
            serviceBound = false;
            audioService = null;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder myBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) myBinder.serviceReference.get();
            // Unlike the audio connection, the bound flag is set before the null check.
            cacheServiceBound = true;
            if (audioCacheService == null) {
                return;
            }
            // Both cache files are selected and preloaded on every connection, as onStart does
            // when already bound.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast36020_cache.dat");
            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(currentTrackIndex);
                if (currentItem != null) {
                    refreshCacheStatus(currentItem.url);
                    // The saved position is restored only when the service is not on this track;
                    // otherwise refreshPlaybackUi shows the live position.
                    boolean trackInProgress = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == currentTrackIndex);
                    if (!trackInProgress) {
                        restoreSavedProgress(currentItem.url);
                    }
                }
                updateCacheMenuItems();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            // Runs while the service is playing or paused, and posts itself again one second later
            // only while it is playing. Once onStop nulls seekBar, the loop ends.
            if (seekBar != null && audioService != null &&
                    (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentList = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentIndex = (audioService.currentTrackIndex == currentTrackIndex);

                // The bar follows the service only while it is on this playlist and track;
                // otherwise the tick leaves the bar as it is.
                if (isCurrentList && isCurrentIndex) {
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

    // AudioItem Cache Service

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILENAME");
                // A load of either cache file may change whether the displayed file has a local
                // copy, so the menu is re-evaluated.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast36020_cache.dat"))) {
                    updateCacheMenuItems();
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                // DOWNLOADING only refreshes the menu items, and only for the displayed file.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    updateCacheMenuItems();
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    hideDownloadProgress();
                    updateCacheMenuItems();
                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);
                    // On completion, saved progress records the service's position with status
                    // DOWNLOADED. With no service on this track, the position stays -1 and only
                    // the status is set.
                    CacheItem.CacheStatus audioServiceStatus = CacheItem.CacheStatus.DOWNLOADED;
                    if (fileUrl != null && audioCacheService != null && playlist != null) {
                        // The service position is read only when the service is on this track.
                        int currentPosition = -1;
                        if (isCurrentTrackActive()) {
                            currentPosition = audioService.getPosition();
                        }
                        // A position of -1 means no service on this track reported one.
                        if (currentPosition != -1) {
                            audioCacheService.setProgressWithStatus(fileUrl, currentPosition, audioServiceStatus);
                        } else {
                            audioCacheService.setStatus(fileUrl, audioServiceStatus);
                        }
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // Show the deleted status, then restore the regular status after 4.5 seconds
                    setStatusMessage(context.getString(R.string.status_deleted));
                    if (handler != null) handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (audioService != null) {
                                if (audioService.isPlaying()) {
                                    setStatusText(CacheItem.CacheStatus.PLAYING);
                                } else if (audioService.isPaused()) {
                                    setStatusText(CacheItem.CacheStatus.PAUSED);
                                } else {
                                    if (audioCacheService != null)
                                        setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                                }
                            } else {
                                if (audioCacheService != null)
                                    setStatusText(audioCacheService.getStatus(getCurrentFileUrl()));
                            }
                            updateCacheMenuItems();
                        }
                    }, 4500);
                    String message = context.getString(R.string.downloaded_file_deleted);
                    Toast.makeText(Podcast36020_Episode.this, message, Toast.LENGTH_LONG).show();
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                // Every branch below compares the broadcast URL with the displayed file's URL and
                // ignores other files.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateCacheMenuItems();
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // A non-empty message is shown through the error_message format; otherwise the
                    // ERROR status label is shown.
                    String message = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILE");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String value = intent.getStringExtra("com.rentabex.techwolvessongs.extra.STATUS");
                    if (value != null) {
                        // The STATUS extra is an enum constant name; valueOf throws
                        // IllegalArgumentException for a name that is not in CacheStatus.
                        CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(value);
                        setStatusText(status);
                        updateCacheMenuItems();
                    }
                }
            }
        }
    }

    // AudioItem Downloader Service

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    // Missing extras read as 0, so a download with an unknown total shows only the
                    // bytes received.
                    long progressBytes = intent.getLongExtra("com.rentabex.techwolvessongs.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.rentabex.techwolvessongs.extra.TOTAL_BYTES", 0);
                    // With a known total, the text shows received of total and the bar is updated
                    // in units from toProgressUnits.
                    if (totalBytes > 0) {
                        final String FORMAT = context.getString(R.string.downloading_x_of_y_bytesize);
                        String downloading = TimeFormatter.formatDownloadProgress(context, progressBytes, totalBytes, FORMAT);
                        setStatusMessage(downloading);
                        setDownloadProgress(TimeFormatter.toProgressUnits(progressBytes), TimeFormatter.toProgressUnits(totalBytes));
                    } else {
                        final String FORMAT = context.getString(R.string.downloading_x_bytesize);
                        String downloading = TimeFormatter.formatDownloadBytes(context, progressBytes, FORMAT);
                        setStatusMessage(downloading);
                    }
                    updateCacheMenuItems();
                }
            } else if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                // Cancel and error both hide the download bar, which PROGRESS otherwise keeps
                // visible.
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            } else if ("com.rentabex.techwolvessongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                if (fileUrl != null && fileUrl.length() > 0 && fileUrl.equals(getCurrentFileUrl())) {
                    String message = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }
                    hideDownloadProgress();
                    updateCacheMenuItems();
                }
            }
        }
    }

    // AudioItem broadcast receiver

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.rentabex.techwolvessongs.extra.STATE");
                int audioServicePlayerType = intent.getIntExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 0);
                AudioItem audioServiceItem = intent.getParcelableExtra("com.rentabex.techwolvessongs.extra.CURRENT_ITEM");
                // A broadcast counts only if it has player type 2, the playlist's current index is
                // the displayed one, and its item is the same as the playlist's current item. Any
                // other broadcast resets the controls to idle.
                boolean isCurrentTrack = (audioServicePlayerType == 2 &&
                        playlist != null && audioServiceItem != null &&
                        playlist.getCurrentIndex() == currentTrackIndex &&
                        audioServiceItem.isSameAs(playlist.getCurrentItem()));
                if (!isCurrentTrack) {
                    resetProgress();
                    updateControlButtons(false);
                    stopBlinking();
                    return;
                }
                // STATE names a PlaybackState constant; valueOf throws IllegalArgumentException
                // for a name that is not in the enum.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(value);
                updateControlButtons(state == AudioService.PlaybackState.Playing);
                if (state == AudioService.PlaybackState.Playing) {
                    refreshPlaybackUi();
                    stopBlinking();
                    final CacheItem.CacheStatus FALLBACK = CacheItem.CacheStatus.PLAYING;
                    setStatusText(resolveCacheStatus(getCurrentFileUrl(), FALLBACK));
                    updateGoToTrackItem();
                } else if (state == AudioService.PlaybackState.Paused) {
                    startBlinking();
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(currentTrackIndex);
                        // Buffering is shown only for a downloadable item with no local copy,
                        // matching loadTrack.
                        if (item != null && item.isDownloadable() &&
                                (audioCacheService == null ||
                                        !audioCacheService.hasLocalCopy(item.url))) {
                            setStatusMessage(getString(R.string.buffering));
                        }
                    }
                } else if (state == AudioService.PlaybackState.Stopped) {
                    resetProgress();
                    stopBlinking();
                    final CacheItem.CacheStatus FALLBACK = CacheItem.CacheStatus.STOPPED;
                    setStatusText(resolveCacheStatus(getCurrentFileUrl(), FALLBACK));
                }
            } else if ("com.rentabex.techwolvessongs.broadcast.POSITION_CHANGED".equals(action)) {
                String fileUrl = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILE");
                // Position updates are matched by file URL rather than track index, and are saved
                // to the cache so the position survives.
                if (isCurrentFile(fileUrl)) {
                    int seekPosition = intent.getIntExtra("com.rentabex.techwolvessongs.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.formatMillis(seekPosition));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(fileUrl, seekPosition);
                    }
                }
            } else if ("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // now-playing text is not shown on this screen
            } else if ("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED".equals(action)) {
                // loadTrack runs only when the index differs from the displayed track and refers to
                // this screen's playlist.
                int trackIndex = intent.getIntExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlaylistPlaying()) {
                    loadTrack(trackIndex);
                }
            } else if ("com.rentabex.techwolvessongs.broadcast.ERROR".equals(action)) {
                // Playback errors set the ERROR label only while the service is bound; no URL
                // check is made.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Example: the cache reports DOWNLOADED, so DOWNLOADED is returned. It reports NONE, or no
     * cache service is bound, so the fallback is returned.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String fileUrl, CacheItem.CacheStatus fallbackStatus) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (audioCacheService != null) status = audioCacheService.getStatus(fileUrl);
        if (status == CacheItem.CacheStatus.NONE) status = fallbackStatus;
        return status;
    }

    // Color palette

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        // A primary color of -1 means no swatch, so the control and header backgrounds keep their
        // color; the text color is applied in either case.
        if (primaryColor != -1) {
            toolbarSwatchColor = primaryColor;
            LinearLayout audioControlsLayout = findViewById(R.id.music_controls);
            if (audioControlsLayout != null)
                audioControlsLayout.setBackgroundColor(toolbarSwatchColor);
            LinearLayout episodeHeaderLayout = findViewById(R.id.episode_header);
            if (episodeHeaderLayout != null) episodeHeaderLayout.setBackgroundColor(toolbarSwatchColor);
        }
        applyToolbarColor(textColor);
    }

    private void applyToolbarColor(int color) {
        // -1 takes the text color from the toolbar theme attribute; an attribute of 0 keeps the
        // previous toolbarColor.
        if (color == -1) {
            int toolbarAttr = ThemeUtils.getThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarAttr != 0) {
                toolbarColor = ThemeUtils.resolveTextColor(ThemeUtils.getThemedContext(this, toolbarAttr));
            }
        } else {
            toolbarColor = color; // contrasting text color
        }
        ImageView playImageView = findViewById(R.id.play);
        // SRC_IN draws the icons in toolbarColor and keeps their shape.
        if (playImageView != null) playImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) pauseImageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        TextView currentTimeTextView = findViewById(R.id.time_current);
        if (currentTimeTextView != null) currentTimeTextView.setTextColor(toolbarColor);
        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) statusTextView.setTextColor(toolbarColor);
        TextView totalTimeTextView = findViewById(R.id.time_total);
        if (totalTimeTextView != null) totalTimeTextView.setTextColor(toolbarColor);
        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) trackTextView.setTextColor(toolbarColor);
        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) dateTextView.setTextColor(toolbarColor);
    }

    private void setDownloadProgress(int progress, int max) {
        if (downloadProgressBar == null)
            downloadProgressBar = findViewById(R.id.download_progress);
        if (downloadProgressBar != null) {
            downloadProgressBar.setMax(max);
            downloadProgressBar.setProgress(progress);
            // The bar hides once progress reaches max. Example: 50 of 100 is visible, 100 of 100
            // is gone.
            downloadProgressBar.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }
}
