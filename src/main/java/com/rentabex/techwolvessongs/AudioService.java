/*
 * A started service that plays one playlist at a time on the main thread. Intents to
 * onStartCommand drive it, and ServiceBinder hands the instance to bound callers for direct
 * queries. play() builds a fresh MediaPlayer for each track. setDataSource picks the asset, the
 * downloaded copy or the url, and prepareAsync leads to onPrepared, which starts playback.
 * onCompletion moves the playlist on, and onError resets. Every state change goes through
 * setState, which mirrors it into the playlist, keeps the foreground notification up while playing
 * and broadcasts it. A static instance lets playlist managers supply a playlist later for a PLAY
 * that arrived before it was loaded.
 */
package com.rentabex.techwolvessongs;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer: a remote address is streamed, a track with
 * a downloaded copy in the shared cache plays that copy, and an asset plays from the app. Every
 * change is reported with a local broadcast, and a notification is shown while a track plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared; isPrepared is false then, so position
     * and duration read as -1.
     */
    public enum PlaybackState { Playing, Paused, Stopped, Preparing }

    private static final String PREFIX = "com.rentabex.techwolvessongs.";
    /**
     * These are the actions onStartCommand accepts. The public get...Action methods expose them so
     * callers can build intents.
     */
    private static final String ACTION_START = PREFIX + "audio.action.START";
    private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    /**
     * Sent through LocalBroadcastManager, so only receivers inside this app get them.
     */
    private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    private static final String EXTRA_SEEK_TO = PREFIX + "extra.SEEK_TO";
    private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    private static final String EXTRA_STATE = PREFIX + "extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = PREFIX + "extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    private static final String EXTRA_FILE = PREFIX + "extra.FILE";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    /** The cache file every screen selects; its map tells which tracks have a local copy. */
    private static final String SHARED_CACHE_FILE = "audio_cache.dat";
    private static final String NOTIFICATION_CHANNEL_ID = "audio_playback";
    /**
     * Every startForeground call uses this id, so each new Playing state replaces the notification
     * rather than adding another.
     */
    private static final int NOTIFICATION_ID = 1;

    /** The running service, which the playlist managers hand loaded playlists to. */
    private static AudioService instance;

    /**
     * Taken from EXTRA_PLAYER_TYPE when a start intent carries it, and echoed in every state
     * broadcast; nothing else here reads it.
     */
    public int playerType;
    /**
     * -1 until the first track is played.
     */
    public int currentTrackIndex = -1;
    public PlaybackState playbackState = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    /**
     * Set in setDataSource: true only when a remote or live track plays from its url.
     */
    private boolean streaming;
    private boolean forcePlay;
    /**
     * Milliseconds to seek to once the player is prepared, or -1. onPrepared seeks only for values
     * above 0, so 0 means the same as none.
     */
    private int pendingSeek = -1;
    /** A PLAY request that waits for its playlist to be loaded by a playlist manager. */
    private String pendingPlaylistId;
    /**
     * The track index of the waiting PLAY request. It is kept after the wait ends, but read only
     * when pendingPlaylistId matches.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called by a playlist manager that has read a playlist from its file: a PLAY request that
     * waits for this playlist now plays.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        // Only a loaded playlist whose id matches the waiting request is used. A load with no
        // request waiting, or for another playlist, is ignored.
        if (service != null && loaded != null && loaded.playlistId.equals(service.pendingPlaylistId)) {
            // The managers call from their worker thread; the player lives on the main thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // The wait is cleared before playing, so a second load of the same playlist
                    // does not start the track again.
                    service.pendingPlaylistId = null;
                    service.setPlaylist(loaded);
                    // The original request's EXTRA_SEEK_TO is not stored, so a track started this
                    // way always begins at its start.
                    service.play(service.pendingTrackIndex, -1);
                }
            });
        }
    }

    /**
     * Called by a playlist manager that has rebuilt the playlist with this id from its arrays, so
     * no file will be loaded for it: a PLAY request waiting for that file is dropped.
     */
    static void onPlaylistExpanded(Playlist expanded) {
        AudioService service = instance;
        if (service != null && expanded != null && expanded.playlistId.equals(service.pendingPlaylistId)) {
            // Only the wait is cleared; nothing plays.
            service.pendingPlaylistId = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Lets the static callbacks reach the running service; onDestroy clears it.
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Notification channels exist only from Android 8 on; low importance shows the playback
        // notification without sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // The check stops an older instance, destroyed after a newer one was created, from
        // clearing the newer reference.
        if (instance == this) instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder wrapping this same service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is treated as having no action; only the START_NOT_STICKY return below
        // happens.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null && intent.hasExtra(EXTRA_PLAYER_TYPE)) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        }
        if (ACTION_PLAY.equals(action)) {
            // Without a track index, the playlist's current index is replayed. With no playlist
            // the default is 0, and play returns at once.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : 0);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            // The request waits only when a load intent is given and either no playlist is held or
            // the request names another one. For example, if playlist "A" is held, a request for
            // "B" waits, while a request for "A", or one naming no playlist, plays at once from
            // "A".
            if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.playlistId)))) {
                // Started from a notification or a finished download: the playlist comes from its file.
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;
                try {
                    // The loading runs elsewhere; onPlaylistLoaded finishes the request once the
                    // matching playlist arrives.
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // If the load intent was cancelled, the request is dropped and nothing plays.
                    pendingPlaylistId = null;
                }
            } else {
                play(index, intent.getIntExtra(EXTRA_SEEK_TO, -1));
            }
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // Nothing happens when the playlist reports that it did not move.
            if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.MANUAL)) {
                play(playlist.getCurrentIndex(), -1);
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.moveToPrevious()) {
                play(playlist.getCurrentIndex(), -1);
            }
        }
        // If the system kills the service, it is not restarted until an intent starts it again.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The list the screens show; its state follows the player while it holds the playing track. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            // A newly set playlist takes on the current state. If it contains the playing track,
            // its index is aligned with it: for example, if that url sits at position 3 of the new
            // list, both indexes become 3.
            playlist.playbackState = playbackState;
            if (currentItem != null && playlist.indexOfItem(currentItem) != -1) {
                currentTrackIndex = playlist.indexOfItem(currentItem);
                playlist.setCurrentIndex(currentTrackIndex);
            }
        }
    }

    /** The next PLAY request starts its track afresh even when that track is paused. */
    public void setForcePlay(boolean forcePlay) {
        this.forcePlay = forcePlay;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    public Playlist.PlayOrder getPlayOrder() {
        return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    /** The track being played, AudioItem.empty() before any. */
    public AudioItem getCurrentItem() {
        return currentItem != null ? currentItem : AudioItem.empty();
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return playbackState == PlaybackState.Playing || playbackState == PlaybackState.Paused;
    }

    /** Whether the current track plays from its remote address rather than from a copy on this device. */
    public boolean isStreaming() {
        return isPrepared() && streaming;
    }

    public boolean isPlayingLocal() {
        return isPrepared() && !streaming;
    }

    /** Position in ms, -1 when no track is prepared. */
    public int getPosition() {
        // Guarded because in the Stopped or Preparing state the player is null or not ready to
        // report a position.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** Length in ms, -1 when no track is prepared. */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isPrepared()) {
            // While Preparing, the seek is stored in pendingSeek and applied by onPrepared.
            player.seekTo(position);
            broadcastPosition(position);
        } else {
            // A later play() overwrites pendingSeek with its own seekTo, so a seek stored before
            // play is replaced.
            pendingSeek = position;
        }
    }

    public boolean hasNowPlaying() {
        return currentItem != null && playbackState != PlaybackState.Stopped;
    }

    public String getNowPlayingText() {
        return hasNowPlaying() ? currentItem.title : getString(R.string.no_track);
    }

    private void play(int index, int seekTo) {
        if (playlist == null) return;
        AudioItem item = playlist.getItem(index);
        if (item == null) return;
        // The resume path: the same url, currently Paused and not forced, continues on the
        // existing player, seeking first when seekTo is 0 or more. It creates no new player and
        // sends no track-changed broadcast.
        if (!forcePlay && item.isSameAs(currentItem) && playbackState == PlaybackState.Paused) {
            if (seekTo >= 0) player.seekTo(seekTo);
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // forcePlay applies to one request only and is cleared here.
        forcePlay = false;
        // The old player is released before the new one is built, so its callbacks no longer fire.
        releasePlayer();
        // For example, replaying the same url at the same index sends no TRACK_CHANGED, while the
        // same url at another index does.
        boolean changed = currentTrackIndex != index || !item.isSameAs(currentItem);
        playlist.setCurrentIndex(index);
        currentTrackIndex = index;
        currentItem = item;
        pendingSeek = seekTo;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        if (changed) {
            broadcastManager.sendBroadcast(broadcast(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
            broadcastManager.sendBroadcast(broadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED));
        }
        try {
            // Failures from setDataSource and from an illegal player state both go through
            // onError, so the state and the error broadcast match those of a real player error.
            setDataSource(item);
            // Preparing is broadcast before preparation starts, so screens can show a loading
            // state until onPrepared sets Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | IllegalStateException e) {
            onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void setDataSource(AudioItem item) throws IOException {
        // Looked up on every play, so a download registered in the meantime is used the next time
        // its track plays. It is null when nothing is registered under that name.
        AudioCacheMap cache = AudioCacheService.getCache(SHARED_CACHE_FILE);
        streaming = false;
        if (item.isAsset()) {
            // For example, folder "songs" and url "a.mp3" give "songs/a.mp3"; with an empty folder
            // the url is used as is.
            String path = playlist.folder.length() > 0 ? playlist.folder + '/' + item.url : item.url;
            AssetFileDescriptor fd = getAssets().openFd(path);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor can be closed once setDataSource has returned.
            fd.close();
        } else if (item.isDownloadable() && cache != null && cache.hasLocalCopy(item.url)) {
            player.setDataSource(cache.getLocalPath(item.url));
        } else {
            // LOCAL items play from their path with streaming false; remote files without a copy
            // and live streams are streamed.
            streaming = item.isRemote();
            player.setDataSource(item.url);
        }
    }

    private void pause() {
        if (isPlaying()) {
            player.pause();
            setState(PlaybackState.Paused);
            // The position is broadcast on pause, so receivers can store where the track stopped.
            broadcastPosition(player.getCurrentPosition());
        }
    }

    private void stop() {
        // Stopping while already Stopped does nothing and sends no duplicate broadcast. Stopping
        // while Preparing releases the player mid-preparation.
        if (playbackState != PlaybackState.Stopped) {
            releasePlayer();
            setState(PlaybackState.Stopped);
        }
    }

    private void releasePlayer() {
        // Releasing does not change playbackState; each caller sets the state itself afterwards.
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (pendingSeek > 0) mp.seekTo(pendingSeek);
        pendingSeek = -1;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Position 0 is broadcast for the finished track before moving on.
        broadcastPosition(0);
        if (playlist != null && playlist.moveToNext(Playlist.ChangeReason.COMPLETED)) {
            // Forcing makes the next track always get a fresh player, even when it is the same
            // track again.
            forcePlay = true;
            play(playlist.getCurrentIndex(), 0);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true below marks the error as handled, so MediaPlayer does not call
        // onCompletion afterwards.
        releasePlayer();
        setState(PlaybackState.Stopped);
        // The title goes into the error message, and is empty when no track has been set yet.
        String title = currentItem != null ? currentItem.title : "";
        broadcastManager.sendBroadcast(broadcast(BROADCAST_ERROR)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play, title)));
        return true;
    }

    private void setState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) playlist.playbackState = state;
        if (state == PlaybackState.Playing) {
            // Each Playing state calls startForeground again, which refreshes the notification's
            // text for the new track. Paused keeps the notification and the foreground state,
            // while Stopped removes both.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (state == PlaybackState.Stopped) {
            stopForeground(true);
        }
        Intent intent = broadcast(BROADCAST_STATE_CHANGED)
                .putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType)
                .putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(int position) {
        // Nothing is broadcast before a track has been set.
        if (currentItem != null) {
            broadcastManager.sendBroadcast(broadcast(BROADCAST_POSITION_CHANGED)
                    .putExtra(EXTRA_SEEK_POSITION, position)
                    .putExtra(EXTRA_FILE, currentItem.url));
        }
    }

    private static Intent broadcast(String action) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT);
    }

    /** The notification opens the list screen that owns the playlist. */
    private android.app.Notification buildNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentText(playlist != null ? playlist.title : "")
                .setOngoing(true);
        if (playlist != null && playlist.activityName.length() > 0) {
            // activityName is relative to the app's package: for example, "Player" opens
            // "com.rentabex.techwolvessongs.Player".
            Intent open = new Intent().setClassName(this, PREFIX + playlist.activityName)
                    .putExtra("fromNotification", true);
            // With a fixed request code and FLAG_UPDATE_CURRENT, every rebuild replaces the extras
            // of the previous pending intent instead of adding a new one.
            builder.setContentIntent(PendingIntent.getActivity(this, NOTIFICATION_ID, open, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        return builder.build();
    }
}
