/*
 * Each intent is handled on IntentService's worker thread, one at a time. The handler reads the
 * item, its playlist folder and the sound type from extras, and streams the audio into the
 * matching public folder. It then inserts the copy into the media store with that type's flag set
 * and makes the returned URI the system default. It always ends with a local broadcast:
 * RINGTONE_SET on success, or ERROR on any I/O or runtime failure.
 */
package com.rentabex.techwolvessongs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.rentabex.techwolvessongs.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra falls back to a ringtone, so an intent without it behaves like a
        // ringtone request.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String action = BROADCAST_RINGTONE_SET;
        try {
            // Any type that is neither alarm nor notification goes to the ringtones folder.
            String dirName = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_RINGTONES;
            File dir = Environment.getExternalStoragePublicDirectory(dirName);
            // The result of mkdirs is ignored; if the folder cannot be made, opening the output
            // stream throws and the error broadcast is sent.
            dir.mkdirs();
            // The file name is the last path segment of the item's URL, so an existing file with
            // that name is overwritten.
            File target = new File(dir, Uri.parse(item.url).getLastPathSegment());
            try (InputStream in = open(item, folder); OutputStream out = new FileOutputStream(target)) {
                byte[] buffer = new byte[8192];
                // The loop stops when read returns -1 at end of stream; try-with-resources then
                // closes both streams.
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Exactly one of the three flags is true, matching the chosen type.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath()), values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            action = BROADCAST_ERROR;
        }
        // This broadcast is sent on both paths, so a receiver always gets exactly one reply per
        // intent.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
    }

    /** An asset from the playlist's folder, a file on this device, or the remote file itself. */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // For example, folder "songs" and url "a.mp3" open the asset "songs/a.mp3"; a null or
            // empty folder opens "a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + '/' + item.url : item.url);
        }
        if (item.isLocalFile()) {
            return new FileInputStream(item.url);
        }
        return new URL(item.url).openStream();
    }
}
