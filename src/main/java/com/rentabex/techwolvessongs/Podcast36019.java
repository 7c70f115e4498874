/*
 * Shows the episode list of one podcast playlist and drives the shared audio and cache services
 * from it. onCreate asks the playlist manager service to load the saved playlist file, or builds
 * the playlist from the resource arrays at once when it is not expandable; the manager's
 * broadcasts later hand the loaded or expanded playlist to the adapter and, when the service
 * allows it, to the audio service. onStart binds the audio and cache services and registers three
 * local receivers, and onStop saves the playlist, unbinds and unregisters them, so the service
 * references are only set between a connection callback and the next onStop. Track info is fetched
 * behind a progress dialog (id 3) whose result fills an info dialog (id 2); the fields are kept in
 * the instance state across recreation.
 */
package com.rentabex.techwolvessongs;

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
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The episode list of playlist 36019. The playlist manager loads it from its file, or builds it
 * from the Podcast36019_track_* arrays; a tap opens Podcast36019_Episode, a long-press offers the
 * player and cache actions and the track-info dialog.
 */
public class Podcast36019 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.CacheStatusListener {
    /**
     * The list screen and the episode screen build this playlist with the same id, which the
     * audio service uses to tell the screens' playlists apart.
     */
    private static final String PLAYLIST_ID = "Podcast36019/podcast_playlist_929112_352275_36019";
    /**
     * Playlist file that the manager loads, saves and expands into; the load intent inside every
     * download request also names it.
     */
    private static final String PLAYLIST_FILE = "Podcast36019_playlist.json";
    /**
     * Null until the manager's broadcast or the direct build in onCreate supplies it, so most
     * methods check it before use.
     */
    private Playlist playlist;
    protected RecyclerView recyclerView;
    private TextView trackTitleView;
    /**
     * Last text shown in the track title view, saved in the instance state and shown again by
     * onCreate.
     */
    private String statusText;
    private Toast toast;
    /**
     * Whether the options menu keeps the refresh item; it is set only when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    /**
     * Decides whether onStop writes the playlist file; saved in the instance state.
     */
    private boolean playlistExpandable;
    /**
     * Set by onCreateOptionsMenu only when needRefreshAction is true and null otherwise, so the
     * spinner methods do nothing until the item exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * A refresh started before the options menu existed; onCreateOptionsMenu shows its spinner.
     */
    private boolean progressPending;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The receivers are created in onStart and set back to null in onStop; a non-null value means
     * the receiver is registered.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean audioServiceBound;
    /**
     * Set from the bind request until onStop, so a second onStart does not bind again.
     */
    private boolean audioServiceBinding;
    /**
     * unbindService needs the same connection object that was passed to bindService, so one final
     * instance serves both.
     */
    private final AudioConnection audioConnection = new AudioConnection();
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;
    /**
     * Same role as audioServiceBinding, for the cache service.
     */
    private boolean cacheServiceBinding;
    private final CacheConnection cacheConnection = new CacheConnection();
    /**
     * Created during construction on the main thread, so posted runnables run there and may touch
     * dialogs and views.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated when dialog 2 is created and read by onPrepareDialog and onSaveInstanceState; null
     * until then.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog: read from its scroll view when state is saved and applied
     * again when the dialog is prepared.
     */
    int infoScrollY;
    String infoTitle;
    String infoArtist;
    String infoAlbum;
    String infoYear;
    String infoComment;
    String infoDescription;
    /**
     * The track whose info is being fetched, and the fetch; both are null once it has answered.
     */
    AudioItem infoItem;
    /**
     * Cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoFetchTask infoTask;
    /**
     * The address of a stream whose status page could not be read; it is not asked again.
     */
    volatile String lastBadHtml;
    /**
     * True while dialog 2 should show; saved in the instance state and cleared when the dialog is
     * closed or cancelled.
     */
    boolean showTrackInfo;

    /**
     * The request that plays a track of this playlist once its download has finished. When the
     * playlist is no longer in memory, the audio service loads it from its file first.
     */
    static PendingIntent createDownloadIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        // The audio service receives its PLAY action with the track index; the playlist id is
        // added only when a playlist is given.
        Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_ID", playlist.playlistId);
        }
        // The prefix of the manager's actions travels with the request, so the service can address
        // this podcast's manager.
        intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast36019_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.rentabex.techwolvessongs.extra.TITLE", title);
        }
        // The inner intent asks the manager to load PLAYLIST_FILE; wrapped as a PendingIntent, the
        // service can send it later.
        Intent loadIntent = Podcast36019_PlaylistManager.createLoadIntent(context, PLAYLIST_FILE);
        // A fresh request code keeps each nested PendingIntent apart from earlier ones.
        intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, NotificationIds.nextId(), loadIntent, 0));
        // With flags 0, an earlier PendingIntent with the same request code and an equal intent is
        // returned with its old extras, so callers pass a distinct request code per track.
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Shows the stream status fetched for item in dialog 2. The result can come from a
     * background task, so the dialog work is posted to the handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Cleared before the post, so infoTask and infoItem are already null when this returns;
        // the dialog work follows on the main thread.
        clearTrackInfoTask();
        clearTrackInfoItem();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Closes the progress dialog and drops it, so the next request builds a new one.
                removeDialog(3);
                String lineSep = System.getProperty("line.separator");
                infoComment = "";
                infoTitle = item.title;
                // TrackMetadata.empty() is compared by identity; an item that gets it shows only
                // its title and description.
                if (metadata != null && metadata != TrackMetadata.empty()) {
                    // The song on the air follows the item's title after a blank line.
                    if (metadata.getSongTitle().length() > 0) {
                        infoTitle = item.title + lineSep + lineSep + metadata.getSongTitle();
                    }
                    // Example: an online stream gives five lines: the online text, current and
                    // unique listeners, peak listeners, max listeners and bitrate.
                    infoComment = getString(metadata.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + lineSep
                            + getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + lineSep
                            + getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineSep
                            + getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineSep
                            + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // Stream status carries no tags, so artist, album and year are emptied, which
                // hides their rows.
                infoArtist = "";
                infoAlbum = "";
                infoYear = "";
                infoDescription = item.description;
                resetTrackInfoScroll();
                showTrackInfo = true;
                // onPrepareDialog(2) fills the views from these fields each time the dialog is
                // shown.
                showDialog(2);
            }
        });
    }

    /** The fetch has answered, so there is nothing left to cancel. */
    void clearTrackInfoTask() {
        infoTask = null;
    }

    /** No track waits for its info any more, so none is fetched again after a restart. */
    void clearTrackInfoItem() {
        infoItem = null;
    }

    /** A newly filled info dialog opens at its top. */
    void resetTrackInfoScroll() {
        infoScrollY = 0;
    }

    /**
     * False for a null path and for the stream whose status page could not be read.
     */
    private boolean isNewBadHtml(String path) {
        return path != null && !path.equals(lastBadHtml);
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        // The mode goes to the service and to the local playlist, so this list keeps it even when
        // the service is unbound or holds another list.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        // A null message sets the mode silently, as the options menu does.
        if (statusMessage != null) {
            // One toast is reused, so quick changes replace its text instead of queueing toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(statusMessage);
            toast.show();
        }
    }

    private void showStatusText(String text) {
        statusText = text;
        // The view is looked up lazily and onStop drops it, so it is found again after the screen
        // restarts.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        trackTitleView.setText(text);
    }

    /**
     * Plays the track from its saved position. A track that is paused starts again from there
     * rather than resuming, because the choice is explicit.
     */
    private void playTrack(int trackIndex) {
        AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
        if (item != null && audioService != null) {
            // The service takes this playlist even if it was playing another screen's list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setForcePlay(true);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            playIntent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
            if (audioCacheService != null) {
                // The cache service's saved position is passed as SEEK_TO only when it is zero or
                // more; without a cache service no position is sent.
                int seekTo = audioCacheService.getProgress(item.url);
                if (seekTo >= 0) {
                    playIntent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekTo);
                }
            }
            startService(playIntent);
        }
    }

    private void sendToPlayer(String action) {
        // startService hands the action to the service and creates the service if it is not
        // running, so this works while unbound.
        startService(new Intent(action, null, this, AudioService.class));
    }

    /**
     * The manager expands the empty playlist published here from the resource arrays, then saves
     * it to the playlist file.
     */
    private void expandPlaylist() {
        // The empty playlist is published before the intent, so the manager finds one with this id
        // and detail screen to fill.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = PLAYLIST_ID;
        expander.detailActivityClassName = "com.rentabex.techwolvessongs.Podcast36019_Episode";
        Podcast36019_PlaylistManager.setLoadedPlaylist(expander.build());
        Intent expandIntent = new Intent(Podcast36019_PlaylistManager.ACTION_EXPAND, null,
                getApplicationContext(), Podcast36019_PlaylistManager.class);
        expandIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_FILES_RES_ID, R.array.Podcast36019_track_files);
        expandIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.Podcast36019_track_titles);
        expandIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.Podcast36019_track_descriptions);
        expandIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.Podcast36019_track_types);
        expandIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        expandIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
        startService(expandIntent);
        // Shows the refresh spinner; the EXPANDED broadcast or an expansion error stops it.
        updateRefreshAction();
    }

    /**
     * The manager saves the playlist it holds, so this one is handed to it first.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent(Podcast36019_PlaylistManager.ACTION_SAVE, null, this, Podcast36019_PlaylistManager.class);
        saveIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
        Podcast36019_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    private void refreshAdapter() {
        // The adapter is created once, with this activity as both listeners; later calls swap the
        // playlist and the cache manager, and each swap redraws the rows.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36019));
        } else {
            adapter.setPlaylist(playlist);
            adapter.setCacheManager(audioCacheService);
        }
    }

    private void redrawRows() {
        // No adapter exists until a playlist arrives, so calls made before that do nothing.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The audio service is shared by all screens. It takes this playlist when it holds none, or
     * an older copy of it (setPlaylist keeps its current track); another screen's list stays.
     */
    private void handPlaylistToService() {
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // Example: the service holds another screen's list of five tracks, so nothing changes;
            // it holds none, an empty list or a copy of this list, so this one replaces it.
            if (servicePlaylist == null || servicePlaylist.size() == 0 || servicePlaylist.isSamePlaylist(playlist)) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // True only while the service holds a playlist that isSamePlaylist matches; the player
        // actions for a single track check this first.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean isCurrentSong(int trackIndex) {
        return isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex);
    }

    /**
     * Shows the refresh spinner, or has onCreateOptionsMenu show it once the item exists.
     */
    private void updateRefreshAction() {
        // Example: called from onCreate before the menu exists, this sets progressPending;
        // onCreateOptionsMenu then calls it again, which expands the item and sets the flag back
        // to false.
        progressPending = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Cleared so a later menu creation does not start the spinner again.
        progressPending = false;
    }

    /**
     * The episode screen receives only the track index; it reads the playlist from the manager.
     */
    private Intent createEpisodeIntent(int trackIndex) {
        Intent trackIntent = new Intent(this, Podcast36019_Episode.class);
        // If an episode screen is already in the task, the screens above it are closed and it
        // receives this intent.
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", trackIndex);
        // Published before the start, so the episode screen reads the playlist as it is now.
        Podcast36019_PlaylistManager.setLoadedPlaylist(playlist);
        return trackIntent;
    }

    @Override
    public void onTrackClick(int position) {
        // A negative position comes from a tap during an adapter update and is dropped.
        if (position >= 0) {
            AdLoader.showInterstitial(this, new ActivityLauncher(this, createEpisodeIntent(position)));
        }
    }

    /**
     * The item id of each entry is the track index and its group the action, as
     * onContextItemSelected reads them.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        AudioItem selectedItem = playlist != null ? playlist.getItem(position) : null;
        if (selectedItem == null) {
            return;
        }
        menu.setHeaderTitle(selectedItem.title);
        // Without a bound cache service, only the track-info entry is offered.
        if (audioCacheService != null) {
            boolean isCurrentSong = isCurrentSong(position);
            String url = selectedItem.url;
            // A remote track with no local copy may be streamed; any other track may be played
            // unless it is the current song and already playing.
            if (selectedItem.isRemote() && !audioCacheService.hasLocalCopy(url)) {
                CacheItem.CacheStatus status = audioCacheService.getStatus(url);
                // Stream is hidden while the track streams, plays or is being downloaded.
                if (status != CacheItem.CacheStatus.STREAMING && status != CacheItem.CacheStatus.DOWNLOADING
                        && status != CacheItem.CacheStatus.DOWNLOADED && status != CacheItem.CacheStatus.PLAYING) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }
            } else if (!isCurrentSong || !audioService.isPlaying()) {
                menu.add(15, position, 0, R.string.audio_context_menu_play);
            }
            if (isCurrentSong && audioService.isPlaying()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (isCurrentSong && !audioService.isStopped()) {
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            // The current song rewinds in the player, any other track its saved position.
            if (isCurrentSong ? audioService.getPosition() > 0 : audioCacheService.getProgress(url) > 0) {
                menu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.hasLocalCopy(url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete);
            }
        }
        // Offered for every track, even without a cache service.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index travels as the item id and the action as the group id; an index without
        // a track goes to the superclass.
        int trackIndex = item.getItemId();
        AudioItem track = playlist != null ? playlist.getItem(trackIndex) : null;
        if (track == null) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 6:
                // onPrepareDialog(3) starts the fetch for this track.
                infoItem = track;
                showDialog(3);
                break;
            // Whether the service streams the track or plays a local copy is its own choice.
            case 14:
            case 15:
                playTrack(trackIndex);
                break;
            case 16:
                // Pause, stop and the player rewind apply only while the chosen track is still the
                // current one, because the player may have moved on while the menu was open.
                if (isCurrentSong(trackIndex)) {
                    sendToPlayer(audioService.getPauseAction());
                }
                break;
            case 17:
                if (isCurrentSong(trackIndex)) {
                    sendToPlayer(audioService.getStopAction());
                }
                break;
            case 18:
                if (isCurrentSong(trackIndex)) {
                    audioService.seekTo(0);
                }
                // The saved position is also reset, so a later play starts at zero; the redraw
                // updates the row's status.
                if (audioCacheService != null) {
                    audioCacheService.setProgress(track.url, 0);
                }
                redrawRows();
                break;
            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(track.url);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * The player buttons of the layout. Prev and next move the service when it plays this list,
     * otherwise only the list's own current track. Repeat goes on from the current mode: off, one
     * track, all tracks, off.
     */
    @Override
    public void onClick(View view) {
        int buttonId = view.getId();
        if (buttonId == R.id.play) {
            if (audioService != null) {
                // The play button always takes over the service with this playlist and starts at
                // its current index, or at 0 without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                playIntent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
                startService(playIntent);
            }
        } else if (buttonId == R.id.pause || buttonId == R.id.stop) {
            if (audioService != null) {
                sendToPlayer(buttonId == R.id.pause ? audioService.getPauseAction() : audioService.getStopAction());
            }
        } else if (buttonId == R.id.prev || buttonId == R.id.next) {
            // Example: while another screen's list plays, next only moves this list's current
            // index and redraws the rows; playback is left alone.
            if (isPlayingThisPlaylist()) {
                sendToPlayer(buttonId == R.id.prev ? audioService.getPreviousAction() : audioService.getNextAction());
            } else if (playlist != null) {
                if (buttonId == R.id.prev) {
                    playlist.moveToPrevious();
                } else {
                    playlist.moveToNext(Playlist.ChangeReason.MANUAL);
                }
                redrawRows();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (buttonId == R.id.indicator_repeat) {
            // A null playlist counts as OFF, so the first press selects one-track repeat on the
            // service alone.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36019_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // Set when a fetch was running at save time; it makes onCreate accept the saved file
        // whatever its age.
        boolean fetchingTrackInfo = false;
        if (savedInstanceState != null) {
            showTrackInfo = savedInstanceState.getBoolean(State.TRACK_INFO_IS_SHOWING);
            lastBadHtml = savedInstanceState.getString(State.LAST_BAD_HTML);
            infoItem = savedInstanceState.getParcelable(State.GETTING_TRACK_INFO);
            fetchingTrackInfo = infoItem != null;
            infoTitle = savedInstanceState.getString(State.TRACK_INFO_TITLE);
            infoArtist = savedInstanceState.getString(State.TRACK_INFO_ARTIST);
            infoAlbum = savedInstanceState.getString(State.TRACK_INFO_ALBUM);
            infoYear = savedInstanceState.getString(State.TRACK_INFO_YEAR);
            infoComment = savedInstanceState.getString(State.TRACK_INFO_SHOUTCAST);
            infoDescription = savedInstanceState.getString(State.TRACK_INFO_DESCRIPTION);
            infoScrollY = savedInstanceState.getInt(State.TRACK_INFO_SCROLL_Y, 0);
            progressPending = savedInstanceState.getBoolean(State.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(State.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(State.STATE_PLAYLIST_IS_EXPANDABLE);
            // Restored text is shown in the title view again.
            if (savedInstanceState.getString(State.STATUS_TEXT) != null) {
                showStatusText(savedInstanceState.getString(State.STATUS_TEXT));
            }
        }
        // While the manager is loading or expanding, its broadcast will bring the playlist.
        if (!Podcast36019_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decides between loading a saved, expandable playlist and building the fixed one from
            // the arrays right now.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast36019_track_types, R.array.Podcast36019_track_files);
            if (playlistExpandable) {
                // Expandable playlists get the refresh action in the options menu.
                needRefreshAction = true;
                // A saved playlist up to a day old is used. A screen recreated with track info
                // on show or being fetched takes the saved file whatever its age.
                long maxAge = (showTrackInfo || fetchingTrackInfo) ? 0 : 24 * 60 * 60 * 1000L;
                Intent loadIntent = new Intent(Podcast36019_PlaylistManager.ACTION_LOAD, null, this, Podcast36019_PlaylistManager.class);
                loadIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILE);
                loadIntent.putExtra(Podcast36019_PlaylistManager.EXTRA_MAX_AGE, maxAge);
                // The manager answers through PlaylistManagerReceiver; a NOT_LOADED answer starts
                // an expansion there.
                startService(loadIntent);
            } else {
                // Without feeds the arrays are the whole playlist, so it is built at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = PLAYLIST_ID;
                expander.detailActivityClassName = "com.rentabex.techwolvessongs.Podcast36019_Episode";
                playlist = expander.addTracks(this, R.array.Podcast36019_track_files, R.array.Podcast36019_track_titles,
                        R.array.Podcast36019_track_descriptions, R.array.Podcast36019_track_types).build();
                // The adapter can be set now because the playlist already exists; its cache
                // manager stays null until the cache service connects.
                refreshAdapter();
            }
        } else {
            // On a fresh start while the manager is busy, the flags are worked out here; on
            // recreation they come from the saved state.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36019_track_types, R.array.Podcast36019_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast36019_PlaylistManager.isExpanding(this)) {
                // Shows the spinner for the expansion still running; its broadcast stops it.
                updateRefreshAction();
            }
        }
        // The volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3:
                // Dialog 3 is the wait while info is fetched; onPrepareDialog starts the fetch
                // each time it is shown.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // The dialog is dropped, so the next request builds a new one.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            clearTrackInfoTask();
                            clearTrackInfoItem();
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            case 2:
                // Inflated without a parent because the dialog supplies its container; kept in
                // trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A closed dialog is not shown again after recreation.
                                showTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showTrackInfo = false;
                            }
                        })
                        .create();
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Dialog 2 shows the info fields; dialog 3 starts the fetch for infoItem every time it is
     * shown: the status page of a live stream, the tags of a bundled or a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // trackInfoView exists once dialog 2 has been created; with showTrackInfo false the views
        // keep their old content.
        if (id == 2 && showTrackInfo && trackInfoView != null) {
            TextView title = trackInfoView.findViewById(R.id.title_text);
            title.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle : getString(R.string.track_has_no_title));
            showInfoRow(R.id.artist_heading, R.id.artist_line, R.id.artist_text, infoArtist);
            showInfoRow(R.id.album_heading, R.id.album_line, R.id.album_text, infoAlbum);
            showInfoRow(R.id.year_heading, R.id.year_line, R.id.year_text, infoYear);
            showInfoRow(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, infoComment);
            showInfoRow(R.id.description_heading, R.id.description_line, R.id.description_text, infoDescription);
            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            // The scroll is posted so it runs after the new text has been laid out.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.scrollTo(0, infoScrollY);
                }
            });
        } else if (id == 3) {
            // A local copy keeps every branch on the same item.
            AudioItem item = infoItem;
            if (item == null) {
                // Nothing to fetch, for example after a restart that lost the track.
                handler.post(new Podcast36019ErrorRunnable(this));
            } else if (item.source.isLiveStream()) {
                // A stream whose status page failed before is shown without its status.
                if (!isNewBadHtml(item.url)) {
                    showTrackInfo(item, TrackMetadata.empty());
                } else {
                    // The listener holds this screen and the item; the task reads the stream url.
                    MetadataFetchTask metadataTask = new MetadataFetchTask(new Podcast36019MetadataListener(this, item));
                    infoTask = metadataTask;
                    metadataTask.execute(item.url);
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetTask = new AssetInfoTask(new Podcast36019InfoListener(this, item));
                infoTask = assetTask;
                // Asset paths are relative to the playlist's folder when it has one.
                String path = playlist.folder.length() > 0 ? playlist.folder + '/' + item.url : item.url;
                try {
                    // openFd throws IOException when the asset cannot be opened, and the catch
                    // below then answers without running the task.
                    assetTask.execute(getAssets().openFd(path));
                } catch (IOException e) {
                    e.printStackTrace();
                    // The answer for the item is posted to the main thread, so the progress dialog
                    // is still dealt with.
                    handler.post(new Podcast36019InfoRunnable(this, item));
                }
            } else {
                InfoDownloadTask downloadTask = new InfoDownloadTask(new Podcast36019InfoListener(this, item));
                infoTask = downloadTask;
                downloadTask.execute(item.url);
            }
        }
    }

    /** A row of the info dialog shows only when it has a text. */
    private void showInfoRow(int headingId, int lineId, int textId, String text) {
        // Example: a null or empty artist hides its heading, separator line and text together.
        int visibility = (text != null && text.length() > 0) ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView textView = trackInfoView.findViewById(textId);
        textView.setText(text);
        textView.setVisibility(visibility);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        // This app offers no sharing.
        menu.removeItem(R.id.share);
        // refreshMenuItem is null whenever the refresh item is removed, so the spinner calls then
        // do nothing.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                // Starts a spinner that was asked for before the menu existed.
                updateRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * "Go to current track" shows while the service holds this playlist with a current track.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            // playlist is set here because isPlayingThisPlaylist checks it first; a current index
            // of -1 hides the item.
            gotoCurrentTrack.setVisible(isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                // The menu choices set the mode silently, unlike the repeat button, which shows a
                // toast.
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                return true;
            case R.id.repeat_mode_single:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                return true;
            case R.id.repeat_mode_all:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                return true;
            case R.id.goto_current_track:
                if (isPlayingThisPlaylist() && playlist.getCurrentIndex() != -1) {
                    // Opens directly, without the AdLoader step that a row tap goes through.
                    startActivity(createEpisodeIntent(playlist.getCurrentIndex()));
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            case R.id.stop:
                if (audioService != null) {
                    sendToPlayer(audioService.getStopAction());
                }
                return true;
            case R.id.refresh:
                // Refresh expands from the arrays again, whatever the age of the saved file.
                expandPlaylist();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load();
    }

    @Override
    protected void onDestroy() {
        // A late fetch result must not reach a destroyed screen.
        if (infoTask != null) {
            infoTask.cancel(true);
            clearTrackInfoTask();
        }
        // Cleared even when no task is running, so no waiting item is left.
        clearTrackInfoItem();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(State.GETTING_TRACK_INFO, infoItem);
        savedInstanceState.putString(State.LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(State.TRACK_INFO_IS_SHOWING, showTrackInfo);
        if (showTrackInfo && trackInfoView != null) {
            // The live scroll position is read only while the dialog shows; otherwise the last
            // stored value is kept.
            infoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
        }
        savedInstanceState.putInt(State.TRACK_INFO_SCROLL_Y, infoScrollY);
        savedInstanceState.putString(State.TRACK_INFO_TITLE, infoTitle);
        savedInstanceState.putString(State.TRACK_INFO_ARTIST, infoArtist);
        savedInstanceState.putString(State.TRACK_INFO_ALBUM, infoAlbum);
        savedInstanceState.putString(State.TRACK_INFO_YEAR, infoYear);
        savedInstanceState.putString(State.TRACK_INFO_SHOUTCAST, infoComment);
        savedInstanceState.putString(State.TRACK_INFO_DESCRIPTION, infoDescription);
        savedInstanceState.putBoolean(State.START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(State.NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(State.STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(State.STATUS_TEXT, statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The binding flag stops a second bind when onStart runs again before the connection
        // callback.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
            // BIND_AUTO_CREATE creates the service if needed; audioService is set only in
            // AudioConnection.onServiceConnected.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound && !cacheServiceBinding) {
            cacheServiceBinding = true;
            Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            // Started as well as bound, so downloads go on while this screen is hidden.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
        } else if (audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast36019_cache.dat");
        }
        // Each receiver is registered once per start; onStop unregisters it and sets it back to
        // null.
        if (audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED");
            filter.addAction("com.rentabex.techwolvessongs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(Podcast36019_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
            filter.addAction(Podcast36019_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
            filter.addAction(Podcast36019_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
            filter.addAction(Podcast36019_PlaylistManager.BROADCAST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist file is written on every stop, unless the manager is saving already.
        if (playlistExpandable && !Podcast36019_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (audioServiceBound || audioServiceBinding) {
            // A bind still pending is unbound too, because bindService has already registered the
            // connection.
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        // The rows stop reading the cache before the service reference is dropped, so rows that
        // are not current show an empty status while stopped.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // Asked before the reference is dropped below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheServiceBound || cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            // Nulled so calls made while stopped see no cache service.
            audioCacheService = null;
        }
        localBroadcastManager.unregisterReceiver(audioCacheReceiver);
        audioCacheReceiver = null;
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
        localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
        playlistManagerReceiver = null;
        // Dropped so the next showStatusText looks the view up again.
        trackTitleView = null;
        // The spinner stops on every stop; onCreate shows it again when an expansion is still
        // running after recreation.
        stopRefreshAction();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Bundle keys. Changing one loses the state saved under the old key.
     */
    static final class State {
        final static String GETTING_TRACK_INFO = "GettingTrackInfo";
        final static String TRACK_INFO_TITLE = "TrackInfoTitle";
        final static String TRACK_INFO_ALBUM = "TrackInfoAlbum";
        final static String TRACK_INFO_ARTIST = "TrackInfoArtist";
        final static String TRACK_INFO_YEAR = "TrackInfoYear";
        final static String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
        final static String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
        final static String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
        final static String STATUS_TEXT = "StatusText";
        final static String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
        final static String NEED_REFRESH_ACTION = "NeedRefreshAction";
        final static String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
        final static String LAST_BAD_HTML = "LastBad7Html";
        final static String TRACK_INFO_IS_SHOWING = "ShowingTrackInfo";
    }

    final class AudioConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The service object comes from the binder's reference; handing over the playlist
            // needs it, so that follows at once.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioServiceBound = true;
            handPlaylistToService();
            // "Go to current track" depends on the service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared; onStop resets the rest.
            audioServiceBound = false;
        }
    }

    final class CacheConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheServiceBound = true;
            // The shared cache first, then this screen's; their LOADED broadcasts redraw the rows.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast36019_cache.dat");
            // When no adapter exists yet, refreshAdapter passes the service as it creates one.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    }

    /**
     * Follows the player while it plays this playlist; another screen's playback is not shown.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isPlayingThisPlaylist()) {
                return;
            }
            // A state change redraws the rows so the current track's status follows the player;
            // ERROR carries a message for the title view.
            if ("com.rentabex.techwolvessongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                redrawRows();
            } else {
                String message = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Redraws the rows on cache status changes and cache loads, and shows a toast for a deleted
     * file of this playlist and for cache errors.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                redrawRows();
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                // Only a file of this playlist is reported.
                if (playlist != null && fromUri != null && playlist.indexOfUri(fromUri) != -1) {
                    Toast.makeText(Podcast36019.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILENAME");
                // Cache files loaded for other screens are ignored.
                if ("audio_cache.dat".equals(filename) || "Podcast36019_cache.dat".equals(filename)) {
                    redrawRows();
                }
            } else {
                // Any other action is ERROR; an empty message is not shown.
                String msg = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast36019.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * A saved playlist that is missing or too old is expanded again from the arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Podcast36019_PlaylistManager.BROADCAST_PLAYLIST_LOADED.equals(action) ||
                    Podcast36019_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                // The playlist comes from the manager's static slot, not from the intent.
                Playlist loadedPlaylist = Podcast36019_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    handPlaylistToService();
                    refreshAdapter();
                    // The options menu depends on the playlist through "go to current track".
                    supportInvalidateOptionsMenu();
                }
                if (Podcast36019_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
                    stopRefreshAction();
                }
            } else if (Podcast36019_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
                // The expansion shows the refresh spinner until EXPANDED or an expansion error
                // arrives.
                expandPlaylist();
            } else {
                String status = intent.getStringExtra(Podcast36019_PlaylistManager.EXTRA_STATUS);
                // A failed expansion stops the refresh spinner; load and save errors change nothing.
                if (LoadStatus.ERROR_EXPANDING.name().equals(status)) {
                    stopRefreshAction();
                }
            }
        }
    }
}
