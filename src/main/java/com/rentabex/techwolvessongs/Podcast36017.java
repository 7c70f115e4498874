/*
 * Shows a podcast's episode list and drives playback, downloads and track actions for it through
 * two bound services. onCreate either builds the playlist straight from resource arrays or asks
 * Podcast36017_PlaylistManager to load or expand it. The manager's result arrives later as a local
 * broadcast and is read back from the manager's static current-playlist slot. onStart binds
 * AudioService and AudioCacheService and registers four local broadcast receivers; onStop saves,
 * unbinds and unregisters them in turn. Row context-menu items carry the track index as their item
 * id and the action as their group id, and onContextItemSelected decodes that pair. Setting a
 * track as a ringtone, notification or alarm sound first passes through a write-settings step and
 * then a storage-permission step.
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
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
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
import java.util.Date;

/**
 * The activity is its own click listener for the transport buttons and its own track-click and
 * cache-status listener for PlaylistAdapter. Most methods reach the services through the
 * audioService and audioCacheService fields, which the two ServiceConnections set and onStop or
 * onDestroy clear, so nearly every use is guarded by a null check.
 */
public class Podcast36017 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.CacheStatusListener {
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();
    private static boolean downloadEnabled;
    /**
     * -1 means not resolved yet; onCreate resolves it once through AppIdResolver, and the share
     * paths use it to name the app when no track text is available.
     */
    int appNameResId = -1;
    private Playlist playlist;
    /**
     * Track to start playing automatically, read from the launching intent's "AutoPlayTrack"
     * extra, with -1 meaning none. Whichever of onServiceConnected or refreshAdapter runs first
     * with both a playlist and a service consumes it and resets it to -1, so a later reconnect
     * does not restart playback.
     */
    private int autoPlayTrackIndex = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Overwritten in onStart with the default play mode from PodcastPreferences, so this initial
     * value only holds until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean retainingInstance;
    private TextView trackTitleView;
    /**
     * Last text shown in the title view; saved in the instance state and shown again by onCreate
     * after recreation.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private Toast toast = null;
    /**
     * Sound type of a set-as-sound request that is waiting for a permission answer: 1 ringtone, 2
     * notification, 3 alarm, -1 nothing pending. It doubles as the permission request code, so
     * onRequestPermissionsResult can map the answer back.
     */
    private int pendingRequestType = -1;
    /**
     * Track index that goes with pendingRequestType; the two are always set and cleared together,
     * and -1 means no request is in progress.
     */
    private int pendingTrackIndex = -1;
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * Gates both the Share entry in the track context menu and the group 4 handler in
     * onContextItemSelected.
     */
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Whether the options menu keeps its refresh item; true only for an expandable playlist, and
     * saved across recreation.
     */
    private boolean needRefreshAction;
    private boolean playlistExpandable;
    /**
     * Refresh item whose expanded action view shows that an expansion is running; null when the
     * menu has not been built yet or has no refresh item.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh progress should be shown once the menu item exists.
     * updateRefreshAction sets it when refreshMenuItem is still null, and onCreateOptionsMenu
     * replays it.
     */
    private boolean progressPending;
    /**
     * The four receivers are created and registered in onStart only while null, and unregistered
     * and set back to null in onStop, so each start registers exactly one of each.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set when the audio service connects and cleared on disconnect or in onStop; playTrack binds
     * again only when this is false.
     */
    private boolean audioServiceBound;
    /**
     * When the audio service connects, the activity hands over its playlist if the service has
     * none. If both hold the same playlist, it adopts the service's instance so both sides share
     * one object with one current index and state. If the service plays a different playlist, that
     * playlist is left alone. After that it restarts the cache scan and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder only carries a reference to the service; the result of get() may be null,
            // which the check below guards.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // Service is idle with nothing loaded, so this activity's playlist becomes the
                // service's playlist.
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setForcePlay(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setForcePlay(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }
                // The scan is restarted now that the service is known, so row states can reflect
                // what is playing.
                startCacheStatusTask();
                // An explicit track index wins over autoPlayPending, which plays the first track;
                // both are cleared so that a later reconnect does not autoplay again.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // The goto-current-track item's visibility depends on audioService, so the menu is
            // rebuilt once the service is available.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; the audioService field keeps its last value until
            // onDestroy sets it to null.
            audioServiceBound = false;
        }
    };
    /**
     * True once bindService has been called for the audio service; onStop unbinds only when it is
     * set, which keeps unbindService from being called for a connection that was never bound.
     */
    private boolean audioServiceStarted = false;
    private AudioService audioService;
    /**
     * Set when the cache service actually connects, whereas cacheServiceBinding is set as soon as
     * bindService is called in onStart; onStop keys its unbinding on the latter.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceBinding;
    /**
     * When the cache service connects, it selects the shared cache file, preloads this screen's
     * own cache file, gives the adapter the cache manager and starts a status scan. It sets
     * force-play only when the service already holds this playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // The same file pair is selected again in onStart when the service is already bound,
            // and a LOADED broadcast naming either file restarts the status scan.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast36017_cache.dat");
            if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setForcePlay(true);
            }
            // The adapter needs the cache manager to show each row's download state;
            // onServiceDisconnected and onStop hand it null again.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }
            // Start checking cache status immediately
            startCacheStatusTask();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Cleared together with the bound flag so nothing is left pointing at a service that
            // has gone away.
            cacheListener = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };
    private AudioCacheService audioCacheService;
    private CacheStatusTask cacheStatusTask;
    private AudioCacheManager cacheListener;
    /**
     * Current visibility phase of the time label for the blink runnable; each run applies the
     * phase and then flips it, so the label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Updates the seek bar and time label from the service's position and reposts itself every
     * 1000 ms while the service is playing. The chain ends on the first run where playback has
     * stopped, the service is null or the seek bar is null, which onStop causes by setting seekBar
     * to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int posn = audioService.getPosition();
                    // A position of -1 means the service has none, so the seek bar is set to -1
                    // and the label reads "0:00" instead of a formatted time.
                    if (posn != -1) {
                        seekBar.setProgress(posn);
                        // The label is looked up lazily because it may not be in the layout when
                        // this first runs.
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(posn));
                        }
                    } else {
                        seekBar.setProgress(posn);
                        if (currentTimeView == null) {
                            currentTimeView = findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        /* Re-run after one second */
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Screen rotation read from the default display in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Makes the first track play once both the playlist and the service are available; onCreate
     * always resets it to false.
     */
    private boolean autoPlayPending;
    private int cachedFlagsA = -536870913;
    private int cachedFlagsB = -536870913;
    private int toolbarColor;
    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState
     * to fill in the fields and read the scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the description area; saved in the instance state and reapplied in
     * onPrepareDialog so a recreated dialog opens at the same spot.
     */
    int trackInfoScrollY;
    /**
     * These track-info strings are filled by showTrackInfo, saved in and restored from the
     * instance state, and shown by onPrepareDialog, where an empty or null value hides that
     * section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. Non-null in a restored state tells onCreate a fetch was
     * running, which sets the playlist load's maximum age to 0.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Running info fetch task; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoFetchTask trackInfoTaskRef;
    /**
     * Compared by isNewBadHtml with a track url and kept in the instance state; volatile, so a
     * read on any thread sees the last value assigned.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog should be showing. It is saved across recreation, and
     * onPrepareDialog only fills the dialog when it is set.
     */
    boolean showingTrackInfo;

    /**
     * Builds the PendingIntent that the cache service fires to start playback after a
     * download-and-play request. It carries the track index, player type 2, the playlist id and
     * manager prefix, an optional title, and a second PendingIntent that starts the manager's load
     * of the saved playlist file. With flags 0, PendingIntent.getService hands back an existing
     * matching PendingIntent with its old extras, so each call uses its own request code to keep
     * the intents apart.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_ID", playlist.playlistId);
        }
        intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_MANAGER_PREFIX", Podcast36017_PlaylistManager.getPrefix());
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.rentabex.techwolvessongs.extra.TITLE", title);
        }
        Intent loadIntent = Podcast36017_PlaylistManager.createLoadIntent(context, "Podcast36017_playlist.json");
        // The nested load intent gets a fresh NotificationIds request code, so it is not merged
        // with an earlier one that has the same target.
        intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, NotificationIds.nextId(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds share text as the listening_to string wrapped around a label. With a title, the label
     * is the title, then any album, artist and date in parentheses, then a space and the url.
     * Without a title it is only the url. For example, title "Intro" with artist "Host", no album
     * and no date, gives "Intro (Host) " followed by the url. A null item or an item with neither
     * title nor url gives an empty label, but the formatted resource string is still returned.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.date;
                boolean gotAlbum = album != null && album.length() > 0;
                boolean gotArtist = artist != null && artist.length() > 0;
                boolean gotYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one detail is present, so a bare title
                // stays unchanged.
                if (gotAlbum || gotArtist || gotYear) {
                    String details = title + " (";
                    // Album comes first; artist and date follow it, each after a comma, when
                    // present.
                    if (gotAlbum) {
                        details += album;
                        if (gotArtist) {
                            details += ", " + artist;
                        }
                        if (gotYear) {
                            // The date string is parsed and then formatted for the device locale
                            // as an abbreviated date rather than shown as stored.
                            Date albumYear = DateParser.parse(year);
                            details += ", " + DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        // No album: the artist opens the parentheses, and the date follows after a
                        // comma only when an artist is present.
                        if (gotArtist) {
                            details += artist;
                            if (gotYear) {
                                Date albumYear = DateParser.parse(year);
                                details += ", " + DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (gotYear) {
                            Date albumYear = DateParser.parse(year);
                            details += DateUtils.formatDateTime(this, albumYear.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    details += ")";
                    title = details;
                }
                if (title.length() > 0) {
                    trackLabel = title + " ";
                }
                // The url is always appended after the title part, separated by the single
                // trailing space added above.
                trackLabel += item.url;
            } else {
                // Without a title the label falls back to the url alone, or stays empty if there
                // is none.
                String path = item.url;
                if (path != null && path.length() > 0) {
                    trackLabel = item.url;
                }
            }
        }
        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Records the request and then checks WRITE_EXTERNAL_STORAGE. If the permission is missing,
     * the request goes through the rationale dialog or straight to the system prompt, and the
     * answer comes back in onRequestPermissionsResult. If it is already granted, the track is set
     * at once and the pending values are cleared. requestType 1, 2 and 3 stand for ringtone,
     * notification and alarm, and are used as the request code as well.
     */
    private void ensureStoragePermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        int status = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // A rationale dialog is shown first when the platform says the user has refused
            // before; its OK button then asks the system.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // The request code is the pending request type, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Podcast36017.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    // Negative, any other button and the cancel listener below all
                                    // drop the pending request, so no stale index is used later.
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            // Permission already held: the type is mapped to its RingtoneManager constant, and any
            // other value does nothing here.
            switch (requestType) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Turns fetched metadata into the track-info dialog fields and shows the dialog. It clears the
     * task references first, so a late cancel of the progress dialog no longer acts. The dialog
     * work is posted to the handler, created on the activity's thread, so it runs there whichever
     * thread called this.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        trackInfoTaskRef = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than only hiding it, so the
                    // next showDialog(3) builds and prepares it again.
                    removeDialog(3);
                    String lineSep = System.getProperty("line.separator");
                    String shoutcastInfo = "";
                    // Both null and the object TrackMetadata.empty() returns (compared by
                    // reference) count as no metadata, and only the item's title is shown.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        // A non-empty song title from the stream is shown below the item title
                        // after a blank line.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ?
                                (item.title + lineSep + lineSep + metadata.getSongTitle()) :
                                item.title;
                        // The stream statistics are built as one text of lines: online or offline,
                        // current and unique listeners, peak, maximum and bitrate, each from its
                        // string resource.
                        shoutcastInfo = getString(metadata.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_current_listeners,
                                metadata.currentListeners, metadata.uniqueListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_peak_listeners,
                                metadata.peakListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_max_listeners,
                                metadata.maxListeners) + lineSep;
                        shoutcastInfo += getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so the sections from a previous track do
                    // not show; onPrepareDialog hides empty sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // The scroll is reset so a new track's description starts at the top.
                    trackInfoScrollY = 0;

                    // Set before showDialog, since onPrepareDialog fills the view only while this
                    // flag is true.
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies a repeat mode to the service and the local playlist, and persists its name under
     * "REPEAT_MODE" with a synchronous commit. getRepeatModeFromPrefs reads it back when a loaded
     * or expanded playlist arrives. A toast shows only for a non-empty message; the options-menu
     * paths pass null.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences runningState = getSharedPreferences("com.rentabex.techwolvessongs.SoundBoardActivity", Context.MODE_PRIVATE);
        if (runningState != null) {
            SharedPreferences.Editor stateEditor = runningState.edit();
            if (stateEditor != null) {
                stateEditor.putString("REPEAT_MODE", mode.name());
                stateEditor.commit();
            }
        }
        if (statusMessage != null && (statusMessage.length() > 0)) {
            if (statusMessage != null && statusMessage.length() > 0) {
                // One Toast is reused, so quick repeated taps replace its text rather than
                // stacking toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(statusMessage);
                    toast.show();
                }
            }
        }
    }

    /** The mode setRepeatMode saved, or OFF when none is saved. */
    private Playlist.RepeatMode getRepeatModeFromPrefs() {
        // Enum.valueOf throws IllegalArgumentException if the stored text is not the name of a
        // RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getSharedPreferences("com.rentabex.techwolvessongs.SoundBoardActivity",
                Context.MODE_PRIVATE).getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * True only for a non-null path that differs from lastBadHtml; a null path gives false. For
     * example, with lastBadHtml null, any non-null url is new, while a url equal to lastBadHtml is
     * not.
     */
    private boolean isNewBadHtml(String path) {
        boolean isNew = false;
        if (path != null && !path.equals(lastBadHtml)) {
            isNew = true;
        }
        return isNew;
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by its button argument,
     * while dismissing the dialog by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(
            String msg, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * First step of the set-as-sound flow when the app may not change system settings. OK opens
     * the system write-settings screen for this app with request code 50. onActivityResult then
     * checks the permission again and continues with ensureStoragePermission, while refusal or
     * cancel clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestType, int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent settingsActivity = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settingsActivity.setData(Uri.parse("package:com.rentabex.techwolvessongs"));
                                startActivityForResult(settingsActivity, 50);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * The text is stored first so onSaveInstanceState keeps it even if the view cannot be found.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Starts a track through the audio service. The playlist's current index is set first so the
     * service and the rows agree on the track. The item is taken from the adapter, so without an
     * adapter or item nothing is sent. startService keeps the service running beyond its binding,
     * and the play intent is also used to bind when the activity is not bound.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(trackIndex);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setForcePlay(true);
                Intent playIntent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                playIntent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", trackIndex);
                if (audioCacheService != null) {
                    // Seek to saved position if applicable
                    int seekTo = audioCacheService.getProgress(item.url);
                    if (seekTo >= 0) {
                        playIntent.putExtra("com.rentabex.techwolvessongs.extra.SEEK_TO", seekTo);
                    }
                }
                startService(playIntent);
                // Clearing the cached view makes the next showStatusText look it up again.
                trackTitleView = null;
                // Binding here covers a play before onStart's bind has connected or after onStop
                // unbound it; the connection's callback then syncs the playlist.
                if (!audioServiceBound) {
                    audioServiceStarted = true;
                    bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Checks, in order, external storage mounted, a playlist, a valid index and a track that is
     * not a live stream, and shows a toast for the first check that fails. It then sends the item,
     * the playlist folder and the type to SetRingtoneService. Any type other than the three
     * RingtoneManager constants makes getSoundTypeName throw on the error paths.
     */
    private void setTrackAsSound(int trackIndex, int type) {
        boolean result = false;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioTrack = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioTrack = playlist.getItem(trackIndex);
                }
                if (audioTrack != null) {
                    if (!audioTrack.source.isLiveStream()) {
                        TelephonyManager phoneManager = (TelephonyManager)
                                getSystemService(TELEPHONY_SERVICE);
                        // True when there is no TelephonyManager or the device has a phone type.
                        // Only ringtones are refused on a device without one; notification and
                        // alarm sounds are still sent.
                        result = phoneManager == null ||
                                phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                        if (!result && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, (R.string.unable_to_set_ringtone_on_wifi),
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.AUDIO_ITEM", audioTrack);
                            ringtoneIntent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            ringtoneIntent.putExtra("com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    } else {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, (R.string.error_could_not_get_selected_item),
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, (R.string.error_no_playlist),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager type constants to their display strings for error toasts; any
     * other value throws IllegalArgumentException. Every caller in this class passes one of the
     * three.
     */
    private String getSoundTypeName(int type) {
        String typeName = "";
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Starts a refresh of the playlist from the resource arrays. A shell playlist with the fixed
     * id, manual sort, repeat off and the episode screen as detail activity goes into the
     * manager's static slot before the service starts. The service gets the four resource array
     * ids, the JSON file name and a save-after-expanding flag. The result comes back as
     * PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING, and both stop the progress shown here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast36017_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Podcast36017/podcast_playlist_929112_352275_36017";
        expander.sortMode = Playlist.SortMode.MANUAL;
        expander.playOrder = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.detailActivityClassName = "com.rentabex.techwolvessongs.Podcast36017_Episode";
        Playlist importPlaylist = expander.build();
        // Must come before startService, as the manager works from this static slot, and the
        // EXPANDED handler reads the result from it.
        Podcast36017_PlaylistManager.setCurrentPlaylist(importPlaylist);
        expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast36017_track_files);
        expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast36017_track_titles);
        expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast36017_track_descriptions);
        expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast36017_track_types);
        expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME",
                "Podcast36017_playlist.json");
        expandIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        updateRefreshAction();
    }

    /**
     * Creates the adapter on the first call and afterwards only hands it the current playlist and
     * cache manager. It then scrolls to the row index savePreferencesState stored, default 0, and
     * runs any pending autoplay. Autoplay starts only when the service is stopped, or paused on
     * some other playlist, so it never cuts into playback. For example, with autoPlayTrackIndex 3
     * and the service paused on this playlist, nothing plays and the index is still reset to -1.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            // There's no adapter, so instantiate the PlaylistAdapter
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast36017));
        } else {
            // An adapter already exists, so just tell it the playlist has changed
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheManager(audioCacheService);
                }
            }
        }

        // Scroll to the last saved list position.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(State.LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service nothing is consumed here, and onServiceConnected runs the pending
        // autoplay once it connects.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isCurrentPlaylist
                        )) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() &&
                                !isCurrentPlaylist
                        )) {
                    playTrack(0);
                }
            } else {
                // Neither kind of autoplay is pending, so there is nothing to clear.
                return;
            }
            autoPlayPending = false;
        }
    }

    private Playlist.PlayOrder getPlaybackOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder == null) {
            if (playlist != null) {
                playOrder = playlist.playOrder;
            } else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            } else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }

    /**
     * Stores the first fully visible row, falling back to 0 when none is fully visible, for
     * example in an empty list. It also stores the playback state name and the current track when
     * there is a playlist. It writes nothing without a layout manager, and commit writes
     * synchronously, because onPause calls it.
     */
    private void savePreferencesState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Commit current state to the shared preferences
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preEdit = preferences.edit();
                if (preEdit != null) {
                    // Save playlist state
                    preEdit.putInt(State.LIST_INDEX, listIndex);
                    if (playlist != null) {
                        preEdit.putString(State.PLAYER_STATE, playlist.playbackState.name());
                        preEdit.putInt(State.CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    preEdit.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same playlist as this screen. The prev/next
     * buttons and AudioServiceReceiver use it to ignore a service that is busy with another
     * playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean rc = false;
        if ((audioService != null) && (playlist != null)) {
            Playlist serviceList = audioService.getPlaylist();
            if (playlist.isSamePlaylist(serviceList)) {
                rc = true;
            }
        }
        return rc;
    }

    /**
     * Below API 23 (M) there is no runtime write-settings permission, so the answer is true
     * without asking.
     */
    private boolean canWriteSettings() {
        boolean allowed = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allowed = Settings.System.canWrite(this);
        }
        return allowed;
    }

    /**
     * Shows refresh progress by expanding the refresh item's action view. If the menu is not built
     * yet, it records the request in progressPending instead, and onCreateOptionsMenu acts on it.
     */
    private void updateRefreshAction() {
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        progressPending = startProgress;
    }

    /**
     * Collapses the progress view if the item exists, and always clears progressPending so a
     * rebuilt menu does not show progress again.
     */
    private void stopRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * The playlist is put in the manager's static slot before the SAVE intent starts, since the
     * intent itself carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.action.SAVE", null, this, Podcast36017_PlaylistManager.class);
        saveIntent.putExtra(
                "com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME",
                "Podcast36017_playlist.json"
        );
        Podcast36017_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Cancels any running scan, with interruption, before starting a new one, so at most one scan
     * is live and a cancelled scan's result does not redraw the rows.
     */
    private void startCacheStatusTask() {
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
        }
        cacheStatusTask = new CacheStatusTask();
        if (cacheStatusTask != null) {
            cacheStatusTask.execute(new Void[0]);
        }
    }

    /**
     * Hands newPlaylist to the audio service while keeping the service's current track and
     * playback state. When the service holds a different playlist, the method returns and the
     * service keeps its own. Otherwise, if the service's playlist no longer matches, its current
     * track is found again in the new list. For example, if the service's index 4 no longer holds
     * its current item and that item sits at 6 in the new list, the new list's current index
     * becomes 6.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureLoaded();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's current track over to the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it still points at the item the
                    // service is playing; otherwise the item is looked up by identity, and then by
                    // url.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    // An index of -1 or one out of range leaves the new playlist's current index
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied so that the context menu and the row states, which
                // read playlist.playbackState, reflect what the service is doing.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist, in which case the new list is simply
            // handed over.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Negative positions are ignored. The episode screen gets the index and, through the manager's
     * static slot, the playlist. CLEAR_TOP reuses an episode screen already in the task instead of
     * stacking another, and the launch runs as a Runnable passed to AdLoader.showInterstitial.
     */
    @Override
    public void onTrackClick(int position) {
        if (position < 0) {
            return;
        }
        Intent trackIntent = new Intent(this, Podcast36017_Episode.class);
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", position);
        Podcast36017_PlaylistManager.setCurrentPlaylist(playlist);
        Runnable navAction = new ActivityLauncher(this, trackIntent);
        AdLoader.showInterstitial(this, navAction);
    }

    /**
     * Builds a row's context menu. Each item's id is the track index and its group id selects the
     * action that onContextItemSelected carries out. Without the cache service, only track info
     * and, when enabled, share are offered. A remote track with no local copy gets download and
     * stream options; any other track gets play, pause, stop and delete options.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int id) {
        if (playlist != null && playlist.isValidIndex(id)) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (audioCacheService != null) {
                if (selectedItem != null && selectedItem.isRemote() &&
                        !selectedItem.isLocalFile() &&
                        !audioCacheService.hasLocalCopy(selectedItem.url)) {
                    // Remote track that isn't cached yet: show cache options.
                    if (downloadEnabled) {
                        // Download actions are offered only while the url is not already queued,
                        // downloading, downloaded or playing; download-and-play is also left out
                        // while the track is streaming.
                        CacheItem.CacheStatus downloadStatus = audioCacheService.getStatus(selectedItem.url);
                        boolean canDownload = downloadStatus != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (audioCacheService.getStatus(selectedItem.url) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(11, id, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, id, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel is offered only while a download is running.
                    if (audioCacheService.getStatus(selectedItem.url) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(13, id, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus = audioCacheService.getStatus(selectedItem.url);
                    // Stream is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamStatus != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(14, id, 0, R.string.audio_context_menu_stream);
                    }
                    // The row is the current song only when the service holds this playlist and
                    // the row is the playlist's current index.
                    boolean isCurrentSong =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
                    if (isCurrentSong && audioService.isPlaying()) {
                        menu.add(16, id, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind needs either a running or paused current song with a position above
                    // 0, or, for any other row, a saved cache position above 0.
                    if (isCurrentSong && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, id, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.url) > 0) {
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // Show normal play options if we have already cached the file, or
                    // we don't support caching
                    boolean isCurrentSong =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && (playlist.isCurrentIndex(id));
                    // The state comes from the playlist's copy, which syncPlaylistWithService
                    // filled from the service.
                    AudioService.PlaybackState state = playlist.playbackState;
                    // Play is offered for every row except the current song while it is playing.
                    if (!isCurrentSong || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, id, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentSong) {
                        // Pause is offered while the current song is playing or still preparing.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, id, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, id, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getProgress(selectedItem.url) > 0) {
                        menu.add(18, id, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a local copy exists.
                    if (selectedItem != null && audioCacheService.hasLocalCopy(selectedItem.url)) {
                        menu.add(19, id, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Track info is offered for every valid row, cached or not.
            menu.add(6, id, 0, R.string.audio_context_menu_track_info);
            if (shareEnabled) {
                menu.add(4, id, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast36017_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent screen class names come from a string-array resource, not from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = this.getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the static helper shared by all instances of this activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes back from the write-settings screen opened by
     * requestWriteSettingsPermission. The result code is not used; the permission is read again.
     * If it was granted and a request is pending, the flow goes on to the storage check; otherwise
     * the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                boolean permissionGranted = canWriteSettings();
                if (permissionGranted) {
                    if (pendingRequestType != -1 &&
                            pendingTrackIndex != -1) {
                        ensureStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons. Play hands the service this playlist and asks for
     * its current track, or track 0 without a playlist. Pause and stop go straight to the service.
     * Prev and next go through the service only while it plays this playlist; otherwise they just
     * move the local current index and redraw the rows. The repeat button cycles the mode.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();
            if (buttonId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.rentabex.techwolvessongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (buttonId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (buttonId == R.id.prev) {
                // Nothing of this playlist is playing, so the selection moves without starting
                // playback, and a missing playlist shows a toast instead.
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Nothing playing, so just change the track.
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                } else {
                    if (playlist != null) {
                        // Nothing playing, so just change the track.
                        playlist.moveToNext(Playlist.ChangeReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                if (buttonId == R.id.indicator_shuffle) {
                    Playlist.PlayOrder playOrder =
                            (getPlaybackOrder() == Playlist.PlayOrder.SEQUENTIAL) ?
                                    Playlist.PlayOrder.SHUFFLE :
                                    Playlist.PlayOrder.SEQUENTIAL;
                    int shuffleStatusMsg  = (playOrder == Playlist.PlayOrder.SHUFFLE) ?
                            R.string.audio_shuffle_is_on :
                            R.string.audio_shuffle_is_off;
                    getString(shuffleStatusMsg);
                } else {
                    if (buttonId == R.id.indicator_repeat) {
                        // The cycle runs OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting
                        // from OFF when there is no playlist; for example, ONE_TRACK becomes
                        // ALL_TRACKS with the "repeating all songs" toast.
                        Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                        switch (mode) {
                            case OFF:
                                mode = Playlist.RepeatMode.ONE_TRACK;
                                setRepeatMode(mode, getString(R.string.repeating_current_song));
                                break;
                            case ONE_TRACK:
                                mode = Playlist.RepeatMode.ALL_TRACKS;
                                setRepeatMode(mode, getString(R.string.repeating_all_songs));
                                break;
                            case ALL_TRACKS:
                                mode = Playlist.RepeatMode.OFF;
                                setRepeatMode(mode, getString(R.string.repeat_is_off));
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Decodes the pair that onCreateTrackContextMenu set: the item id is the track index and the
     * group id is the action. An id of -1 and unknown groups go to the superclass. Most cases
     * first fetch the item from the playlist and do nothing when it is missing.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean consumed = true;
        final int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 set the track as a sound. When the app may not write system
                // settings, the write-settings request comes first; the storage-permission step
                // follows either way.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(1, trackIndex);
                        } else {
                            requestWriteSettingsPermission(1, trackIndex);
                        }
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(2, trackIndex);
                        } else {
                            requestWriteSettingsPermission(2, trackIndex);
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        if (canWriteSettings()) {
                            ensureStoragePermission(3, trackIndex);
                        } else {
                            requestWriteSettingsPermission(3, trackIndex);
                        }
                    }
                    break;
                // Share sends the buildTrackLabel text as plain text, falling back to the app name
                // when that text is empty, and shows a toast when there is no playlist or item.
                case 4:
                    if (shareEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(trackIndex);
                            if (audioItem != null) {
                                String text = buildTrackLabel(audioItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppIdResolver.getAppName(
                                            this, appNameResId));
                                }
                                sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                sendIntent.setType("text/plain");
                            } else {
                                Toast.makeText(this, (R.string.error_could_not_get_selected_item),
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, (R.string.error_no_playlist),
                                    Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Track info keeps the item and shows the progress dialog; onPrepareDialog for id
                // 3 then starts the fetch task for that item.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            gettingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // Download and play: only remote items that are not live streams qualify. The
                // cache service fires the play PendingIntent once the download is done. When the
                // cache service is not bound, a DOWNLOAD intent with the url, the autoplay flag
                // and the PendingIntent starts it instead.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent from matching and
                            // reusing one made for another download.
                            int requestCode = NotificationIds.nextId();
                            PendingIntent playIntent = createPlayIntent(this,
                                    playlist, trackIndex, audioItem.title, requestCode);
                            if (playIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.url, false, true, playIntent);
                                } else {
                                    // No service yet, start it.
                                    Intent cacheIntent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
                                    cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY_INTENT", playIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, (R.string.error_unable_to_start_audio_service),
                                        Toast.LENGTH_LONG).show();
                                break;
                            }
                        }
                    }
                    break;
                // Download only: the same path as 11, but with autoplay false and no play intent.
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.url, false);
                            } else {
                                // No service yet, start it.
                                Intent cacheIntent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
                                cacheIntent.putExtra("com.rentabex.techwolvessongs.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    break;
                // Stream and Play both go through playTrack, which sends any saved cache position
                // as the seek point.
                case 14:
                case 15:
                    playTrack(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only on the service's current track of this playlist, so a
                // stale menu cannot pause some other track.
                case 16:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setForcePlay(true);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case 17:
                    if ((audioService != null) && (playlist != null) &&
                            (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))) {
                        audioService.playerType = 2;
                        audioService.setForcePlay(true);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                // Rewind seeks the current song to 0 and resets its saved cache position. For any
                // other row it only resets the saved position. The rows are redrawn when either
                // happened.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean updateAdapter = false;
                        boolean isCurrentSong =
                                playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        if (isCurrentSong) {
                            audioService.playerType = 2;
                            audioService.setForcePlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            }
                            updateAdapter = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
                            updateAdapter = true;
                        }
                        if (updateAdapter) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete removes the local copy through the bound cache service, or starts the
                // service with a DELETE intent for the url when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
                            } else {
                                Intent deleteIntent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.DELETE", null, getApplicationContext(),
                                        AudioCacheService.class);
                                deleteIntent.putExtra("com.rentabex.techwolvessongs.extra.FROM_URI", audioItem.url);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    consumed = super.onContextItemSelected(item);
                    break;
            }
        } else {
            consumed = super.onContextItemSelected(item);
        }
        return consumed;
    }

    /**
     * Sets up the list, restores saved state and reads the autoplay index from the intent. It then
     * gets a playlist in one of three ways. When the manager is already loading, that load's
     * broadcast brings it. An expandable playlist is loaded from its saved JSON by the manager.
     * Any other playlist is built straight from the resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast36017_activity_title);
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameResId == -1) {
            appNameResId = AppIdResolver.resolve(this);
        }
        // Retrieve state either from bundle or intent
        boolean gettingTrackInfo = false;
        // A non-null gettingTrackInfoItem in the bundle means an info fetch was running when the
        // activity was destroyed.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(State.TRACK_INFO_IS_SHOWING);
            lastBadHtml = savedInstanceState.getString(State.LAST_BAD_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(State.GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(State.TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(State.TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(State.TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(State.TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(State.TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(State.TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(State.TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(State.STATUS_TEXT);
            // The restored status text is shown again right away.
            if (statusText != null) {
                showStatusText(statusText);
            }
            progressPending = savedInstanceState.getBoolean(State.START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(State.NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(State.STATE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no autoplay was requested.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Only the explicit index from the intent can trigger autoplay on this creation.
        autoPlayPending = false;

        // While the manager is already loading, a second load is not requested; the running one
        // reports through PLAYLIST_LOADED.
        boolean isLoading = Podcast36017_PlaylistManager.isLoading(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast36017_track_types, R.array.Podcast36017_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age of the saved
                // playlist file; it drops to 0 when the info dialog was showing or being fetched.
                long maxAge = 24 * 60 * 60 * 1000L;
                boolean resetMaxAge = showingTrackInfo;
                if (!resetMaxAge) {
                    resetMaxAge = gettingTrackInfo;
                }
                if (resetMaxAge) {
                    maxAge = 0;
                }
                Intent loadFromFileIntent = new Intent("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.action.LOAD",
                        null, this, Podcast36017_PlaylistManager.class);
                loadFromFileIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.FILENAME", "Podcast36017_playlist.json");
                loadFromFileIntent.putExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadFromFileIntent);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Podcast36017/podcast_playlist_929112_352275_36017";
                Playlist.PlaylistExpander filledExpander = expander.addTracks(this,
                        R.array.Podcast36017_track_files,
                        R.array.Podcast36017_track_titles,
                        R.array.Podcast36017_track_descriptions,
                        R.array.Podcast36017_track_types
                );
                filledExpander.sortMode = Playlist.SortMode.MANUAL;
                filledExpander.playOrder = getPlaybackOrder();
                filledExpander.repeatMode = Playlist.RepeatMode.OFF;
                filledExpander.detailActivityClassName = "com.rentabex.techwolvessongs.Podcast36017_Episode";
                // A static playlist is complete here. refreshAdapter shows it, and any autoplay
                // waits for the service connection if the service is not yet bound.
                playlist = filledExpander.build();
                refreshAdapter();
            }
        } else {
            // With a bundle, these flags were already restored; on a fresh start they are worked
            // out again from the resources.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast36017_track_types, R.array.Podcast36017_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already running gets its progress shown, directly or once the menu
            // exists.
            if (Podcast36017_PlaylistManager.isExpanding(this)) {
                updateRefreshAction();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    /**
     * Builds the two managed dialogs. The platform calls this once per id until removeDialog, and
     * calls onPrepareDialog before every show. Id 3 is the indeterminate progress dialog shown
     * while info is fetched. Id 2 is the track-info dialog built around trackInfoView, which
     * onPrepareDialog fills.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog retval = new ProgressDialog(this);
                retval.setMessage(getString(R.string.getting_track_info));
                retval.setIndeterminate(true);
                // Cancelling stops the fetch task and removes the dialog so it is rebuilt next
                // time. This only happens while a task reference is set, which showTrackInfo
                // clears first.
                retval.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = retval;
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a recreated activity does
                                // not bring the dialog back.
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
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Share stays as an always-shown action only when showShareAction is set, and is removed
     * otherwise. Refresh is kept only for expandable playlists, and any progress recorded before
     * the menu existed is shown now. Without refresh, the field is set to null so
     * updateRefreshAction falls back to progressPending.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshAction();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Uses the superclass overload that also takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdLoader.load();
    }

    /**
     * Cancels any info fetch and drops the service reference; the services themselves were already
     * unbound in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        gettingTrackInfoItem = null;
        // A running CacheStatusTask reads this field once at its start, so setting it to null here
        // does not affect a scan already underway.
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu. The repeat items set the mode with no toast, and only when there
     * is a playlist. Goto-current-track opens the episode screen when the service plays this
     * playlist with a current index, and otherwise shows a toast. Refresh saves the list position
     * before expanding. Share picks its text from the service, the local playlist or the app name.
     * Anything not consumed goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
                break;
            }
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode viewMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(viewMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode viewMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(viewMode, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode viewMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(viewMode, null);
                    consumed = true;
                }
                break;
            case R.id.goto_current_track:
                if (playlist != null) {
                    if (audioService != null) {
                        boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        int trackPos = playlist.getCurrentIndex();
                        if (isPlayingPlaylist && (trackPos != -1)) {
                            Intent trackIntent = new Intent(this, Podcast36017_Episode.class);
                            trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            trackIntent.putExtra("TRACK_INDEX", trackPos);
                            Podcast36017_PlaylistManager.setCurrentPlaylist(playlist);
                            startActivity(trackIntent);
                            consumed = true;
                        }
                    }
                }
                // No playing track of this playlist: the toast is shown and the item still counts
                // as consumed.
                if (!consumed) {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    consumed = true;
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                consumed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                consumed = true;
                break;
            case R.id.refresh:
                savePreferencesState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                String trackLabel = "";
                // With a now-playing text, for example "Song" and a current url, the text becomes
                // the listening_to string around "Song", then a space and the url; the no_track
                // placeholder text is not used.
                if (audioService != null && audioService.hasNowPlaying()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 &&
                            !nowPlaying.equals(getString(R.string.no_track))) {
                        trackLabel = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (trackLabel.length() > 0) {
                            trackLabel += " ";
                        }
                        trackLabel += audioItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem audioItem = playlist.getCurrentItem();
                    trackLabel = buildTrackLabel(audioItem);
                }
                // Neither source produced text, so the app's name is shared.
                if (trackLabel.length() == 0) {
                    trackLabel = getString(R.string.listening_to, AppIdResolver.getAppName(this, appNameResId));
                }
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, trackLabel);
                shareIntent.setType("text/plain");
                startActivity(shareIntent);
                consumed = true;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                consumed = true;
            }
        }
        return consumed;
    }

    /**
     * Saves the list position and playback state each time the screen is left, and clears the
     * retained-instance mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferencesState();
        retainingInstance = false;

    }

    /**
     * Fills the managed dialogs just before they show. For id 2, each section's heading, line and
     * text are shown when its text is non-empty, and all three are set GONE otherwise. For id 3,
     * the fetch task that suits the item is started: stream metadata, asset file info or a
     * download of info by url.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView tv = trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty title falls back to the track_has_no_title string.
                        tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    // Artist
                    View titleIcon = trackInfoView.findViewById(R.id.artist_heading);
                    View titleView = trackInfoView.findViewById(R.id.artist_line);
                    tv = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Album
                    titleIcon = trackInfoView.findViewById(R.id.album_heading);
                    titleView = trackInfoView.findViewById(R.id.album_line);
                    tv = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Year
                    titleIcon = trackInfoView.findViewById(R.id.year_heading);
                    titleView = trackInfoView.findViewById(R.id.year_line);
                    tv = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Shoutcast
                    titleIcon = trackInfoView.findViewById(R.id.shoutcast_heading);
                    titleView = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    // Description
                    titleIcon = trackInfoView.findViewById(R.id.description_heading);
                    titleView = trackInfoView.findViewById(R.id.description_line);
                    tv = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.VISIBLE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the new text has been laid out;
                                // scrolling right away could be lost while the content has no
                                // height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleIcon != null) {
                            titleIcon.setVisibility(View.GONE);
                        }
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
               }
                break;
            case 3:
                // Kept in a final local so the listeners can pass the same item to showTrackInfo.
                final AudioItem item = gettingTrackInfoItem;
                if (item != null) {
                    String homeUrl = item.url;
                    if (item.source.isLiveStream()) {
                        // Fetch the stream metadata asynchronously.
                        boolean isNew = isNewBadHtml(item.url);
                        if (!isNew) {
                            showTrackInfo(item, TrackMetadata.empty());
                        } else {
                            gettingTrackInfoItem = item;
                            TrackInfoFetchTask.Listener listener = new TrackInfoFetchTask.Listener() {
                                @Override
                                public void onTrackInfo(TrackMetadata metadata) {
                                    showTrackInfo(item, metadata);
                                }
                            };
                            MetadataFetchTask metadataTask = new MetadataFetchTask(listener);
                            trackInfoTaskRef = metadataTask;
                            metadataTask.execute(new String[]{homeUrl});
                        }
                    } else {
                        gettingTrackInfoItem = item;
                        TrackInfoFetchTask.Listener listener = new TrackInfoFetchTask.Listener() {
                            @Override
                            public void onTrackInfo(TrackMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTaskRef = assetTask;
                            try {
                                String filePath = item.url;
                                String folderPath = playlist.folder;
                                // A playlist folder is prepended to the asset path; for example,
                                // folder "audio" and url "a.mp3" open "audio/a.mp3".
                                if (folderPath != null && !"".equals(folderPath)) {
                                    filePath = folderPath + '/' + filePath;
                                }
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filePath)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTaskRef = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(item, TrackMetadata.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets have their info
                            // fetched from their url.
                            InfoDownloadTask downloadTask = new InfoDownloadTask(listener);
                            trackInfoTaskRef = downloadTask;
                            downloadTask.execute(new String[]{homeUrl});
                        }
                    }
                } else {
                    // No item to fetch for; the progress dialog is removed in a posted runnable,
                    // so removal runs after this prepare call returns.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Goto-current-track is visible only when the service holds this playlist and it has a current
     * index; onServiceConnected and the playlist receivers rebuild the menu when that may change.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            boolean isVisible = false;
            if (playlist != null) {
                if (audioService != null) {
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackPos = playlist.getCurrentIndex();
                    if (isPlayingPlaylist && (trackPos != -1)) {
                        isVisible = true;
                    }
                }
            }
            gotoCurrentTrack.setVisible(isVisible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types that ensureStoragePermission passed, and the track
     * is set only when the first result is a grant. The pending request is cleared for every code,
     * including codes handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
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

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the instance is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate reads back. The description scroll is read
     * from the live dialog view only while the info dialog is showing, so otherwise the key is
     * left out and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (gettingTrackInfoItem != null) {
            savedInstanceState.putParcelable(State.GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        savedInstanceState.putString(State.LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(State.TRACK_INFO_IS_SHOWING, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                savedInstanceState.putInt(State.TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(State.TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(State.TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(State.TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(State.TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(State.TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(State.TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(State.START_PROGRESS_WHEN_ACTION_READY, progressPending);
        savedInstanceState.putBoolean(State.NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(State.STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(State.STATUS_TEXT, statusText);
    }

    /**
     * Binds both services and registers the four local receivers. The audio service is bound with
     * a START intent but not started, and playTrack's startService starts it later. The cache
     * service is started and bound, with BIND_IMPORTANT. When the cache service is already bound,
     * only the cache files are selected again. The flags keep a second onStart before onStop from
     * binding twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read again on each start, so a change in the preferences screen
        // takes effect when returning here.
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if (!audioServiceBound) {
            if (!audioServiceStarted) {
                audioServiceStarted = true;
                Intent intent = new Intent("com.rentabex.techwolvessongs.audio.action.START", null, this, AudioService.class);
                intent.putExtra("com.rentabex.techwolvessongs.extra.PLAYER_TYPE", 2);
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            if (!cacheServiceBinding) {
                cacheServiceBinding = true;
                Intent intent = new Intent("com.rentabex.techwolvessongs.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
                startService(intent);
                bindService(intent, cacheConnection,
                        Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
            }
        } else if (audioCacheService != null) {
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.preload("Podcast36017_cache.dat");
        }

        if (audioCacheReceiver == null) {
            // LocalBroadcastManager delivers only broadcasts sent through it within this process,
            // so these receivers see only the app's own service broadcasts.
            IntentFilter cacheFilter = new IntentFilter("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
            }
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
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.rentabex.techwolvessongs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Undoes onStart in order. An expandable playlist is saved unless a save is already running,
     * the status scan is cancelled and both services are unbound. The adapter loses its cache
     * manager before the field is cleared, and the receivers are unregistered. Dropping the view
     * references also ends the progressUpdater chain, and any refresh progress is stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Podcast36017_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }

        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceStarted) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarted = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // Called while audioCacheService still holds the bound service, before the unbind below
        // sets it to null.
        AudioCacheService.requestSave(this, audioCacheService);
        // Unbinding is keyed on cacheServiceBinding, which is set as soon as bindService is
        // called, so a bind that never connected is still undone.
        if (cacheServiceBinding) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheServiceBinding = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * -1 means no swatch color, so the previous toolbar color is kept.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarSwatchRgb, int swatchFlags) {
        if (toolbarSwatchRgb != -1) {
            toolbarColor = toolbarSwatchRgb;
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys for the instance-state bundle and for the activity's preferences; renaming one makes
     * values saved under the old key unreadable.
     */
    static final class State {
        final static String LIST_INDEX = "listIndex";
        final static String PLAYER_STATE = "playerState";
        final static String CURRENT_TRACK = "currentTrack";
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

    /**
     * Reacts to playback broadcasts only while the service plays this playlist. State changes
     * redraw the rows, and position changes move the seek bar and time label. Errors show the
     * message in the title view through showStatusText, so it also survives recreation.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // We're not looking report on another player's playlist's status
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
                if (seekBar != null) {
                    // A missing position extra reads as 0, which resets the bar and shows the
                    // formatted zero time.
                    int seekPosition = intent.getIntExtra("com.rentabex.techwolvessongs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    if (currentTimeView == null) {
                        currentTimeView = findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            } else if ("com.rentabex.techwolvessongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.rentabex.techwolvessongs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.rentabex.techwolvessongs.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
                if (message != null) {
                    showStatusText(message);
                }
            }
        }
    }

    /**
     * Keeps the rows in step with the cache service. Status changes redraw them. A deletion shows
     * a toast only when the url belongs to this playlist. Loading either cache file restarts the
     * status scan. Errors with a non-empty message become a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.rentabex.techwolvessongs.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.rentabex.techwolvessongs.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(fromUri);
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast36017.this, (R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.rentabex.techwolvessongs.extra.FILENAME");
                if (filename != null && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast36017_cache.dat"))) {
                    // Kick off the cache status task again
                    startCacheStatusTask();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.CANCELLED".equals(action)) {

            } else if ("com.rentabex.techwolvessongs.AudioCache.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.rentabex.techwolvessongs.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast36017.this, msg, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Runs off the main thread and compares each cached item of this playlist with the files on
     * disk and, when the audio service is known, with what it is playing. It returns whether it
     * changed any cache record, and onPostExecute redraws the rows only then. Every loop checks
     * isCancelled, so startCacheStatusTask and onStop can stop it between items.
     */
    final class CacheStatusTask extends AsyncTask {

        public CacheStatusTask() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Each service is read once, because onStop and onDestroy clear these fields while
            // this runs.
            final AudioCacheService audioCacheService = Podcast36017.this.audioCacheService;
            final AudioService audioService = Podcast36017.this.audioService;
            boolean somethingChanged = false;
            // Without a playlist or a cache service there is nothing to compare, and the result is
            // false.
            if (playlist != null && audioCacheService != null) {
                boolean haveSdCard = StorageUtils.isAvailable();
                boolean sdCardRequested = StorageUtils.isAvailable();
                if (audioService != null) {
                    // Every row is compared with the service's current item only when the service
                    // holds this playlist; otherwise AudioItem.empty() is the comparison item.
                    boolean cachingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem audioServiceItem = cachingThisPlaylist ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    // Check to see if any of the items that need to be downloaded
                    // are downloaded, or already downloaded
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean isCurrentSong = item.isSameAs(audioServiceItem);
                            boolean isCached =
                                    audioCacheService.isCached(path);
                            if (isCached) {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                // An item marked available whose local file has gone is marked not
                                // retained, which counts as a change.
                                if (cacheItem.available) {
                                    // Check that the cached file is still on disk
                                    boolean fileExists = false;
                                    if (haveSdCard && (audioCacheService != null)) {
                                        String fileName =
                                                (cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0) ?
                                                        cacheItem.fileName : null;
                                        if (fileName != null) {
                                            String localPath =
                                                    audioCacheService.getLocalPath(path);
                                            File file = new File(localPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (!fileExists) {
                                        audioCacheService.setRetained(path, false);
                                        somethingChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check to see if the downloaded file is still on disk
                                    boolean fileExists = false;
                                    if (haveSdCard && (audioCacheService != null)) {
                                        String fileName =
                                                (cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0) ?
                                                        cacheItem.fileName : null;
                                        if (fileName != null) {
                                            String localPath =
                                                    audioCacheService.getLocalPath(path);
                                            File file = new File(localPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        audioCacheService.setRetained(path, true);
                                    } else {
                                        audioCacheService.setStatus(path,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    somethingChanged = true;
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Queued downloads are started only when
                                // StorageUtils.isAvailable() allows it. Live streams are
                                // never downloaded, even if they were queued.
                                if (sdCardRequested && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isRemote()) {
                                        if (!item.source.isLiveStream()) {
                                            audioCacheService.download(item.url, false);
                                        }
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) {
                                    // We thought this thing was playing, but the audio
                                    // service says it's not playing or this is the wrong playlist.
                                    if (!cachingThisPlaylist || !isCurrentSong) {
                                        somethingChanged = true;
                                        audioCacheService.setStatus(path,
                                                CacheItem.CacheStatus.STOPPED);
                                    }
                                }
                            }
                            // The current song's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused, and otherwise left as it
                            // is.
                            if (cachingThisPlaylist && isCurrentSong) {
                                if (audioService.isPlaying()) {
                                    // is play mode stream?
                                    CacheItem.CacheStatus streamingStatus =
                                            audioService.isStreaming() ?
                                                    CacheItem.CacheStatus.STREAMING :
                                                    CacheItem.CacheStatus.PLAYING;
                                    audioCacheService.setStatus(path, streamingStatus);
                                    somethingChanged = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setStatus(path, CacheItem.CacheStatus.PAUSED);
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                } else {
                    // Check to see if any of the items that need to be downloaded
                    // are downloaded, or already downloaded
                    int count = playlist.size();
                    for (int i = 0; (i < count) && (!isCancelled()); i++) {
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String path = item.url;
                            boolean isCached =
                                    audioCacheService.isCached(path);
                            if (isCached) {
                                CacheItem cacheItem = audioCacheService.getItem(path);
                                if (cacheItem.available) {
                                    // Check that the cached file is still on disk
                                    boolean fileExists = false;
                                    if (haveSdCard && (audioCacheService != null)) {
                                        String fileName =
                                                (cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0) ?
                                                        cacheItem.fileName : null;
                                        if (fileName != null) {
                                            String localPath =
                                                    audioCacheService.getLocalPath(path);
                                            File file = new File(localPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        // File still present, so nothing changes for this item.
                                        continue;
                                    }
                                    audioCacheService.setRetained(path, false);
                                    somethingChanged = true;
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // Check to see if the downloaded file is still on disk
                                    boolean fileExists = false;
                                    if (haveSdCard && (audioCacheService != null)) {
                                        String fileName =
                                                (cacheItem.fileName != null) &&
                                                        (cacheItem.fileName.length() > 0) ?
                                                        cacheItem.fileName : null;
                                        if (fileName != null) {
                                            String localPath =
                                                    audioCacheService.getLocalPath(path);
                                            File file = new File(localPath);
                                            if (file.exists()) {
                                                fileExists = true;
                                            }
                                        }
                                    }
                                    if (fileExists) {
                                        audioCacheService.setRetained(path, true);
                                    } else {
                                        audioCacheService.setStatus(path,
                                                CacheItem.CacheStatus.NONE);
                                    }
                                    somethingChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }
            return new Boolean(somethingChanged);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread, where touching the adapter is allowed; a cancelled run leaves
         * the rows as they are.
         */
        @Override
        protected void onPostExecute(Object result) {
            if (!isCancelled()) {
                boolean somethingChanged = (Boolean) result;
                if (somethingChanged) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the playlist manager's results, always reading the playlist itself from the
     * manager's static slot. A loaded or expanded playlist gets the saved repeat mode and the play
     * order, is synced with the service, shown and handed to the service. A failed load falls back
     * to expanding from resources. An expansion error stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if ("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service with the
                // playlist shown until now; a service with no playlist counts as playing it.
                boolean isAudioServicePlayingList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.PlayOrder playOrder = getPlaybackOrder();
                Playlist loadedPlaylist = Podcast36017_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    // A playlist loaded from file is saved straight back through the manager.
                    savePlaylistToFile();
                    if (isAudioServicePlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                    // No saved playlist could be loaded, so one is built from the resource arrays.
                    expandPlaylist();
            } else if ("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isAudioServicePlayingList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatModeFromPrefs();
                Playlist.PlayOrder playOrder = getPlaybackOrder();
                Playlist expandedPlaylist = Podcast36017_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = playOrder;
                    syncPlaylistWithService(playlist);
                    refreshAdapter();
                    if (isAudioServicePlayingList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // Progress stops whether or not an expanded playlist came back.
                stopRefreshAction();
            } else if ("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.rentabex.techwolvessongs.Podcast36017.PlaylistManager.broadcast.ERROR".equals(action)) {
                String state =
                        intent.getStringExtra("com.rentabex.techwolvessongs.PlaylistManager.extra.STATUS");
                // A null status extra means no status is acted on; a name that is not a LoadStatus
                // constant makes valueOf throw.
                LoadStatus status =
                        state != null ? LoadStatus.valueOf(state) : null;
                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();
            if (!"com.rentabex.techwolvessongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.rentabex.techwolvessongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
}
