/*
 * Keeps one CacheItem per track URI and stores the set in a binary private file. The file holds a
 * count, then for each record the URI, status name, kept flag, file path and progress, in that
 * order, for read and write alike. Getters give CacheItem.empty() for unknown URIs without adding
 * them. Setters go through item(), which creates the record, so a first write for a URI never gets
 * lost. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater produce and persist these maps.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by track URI. The worker services reach it through
 * AudioCacheService's registry from their own threads, so every access is synchronized. Status
 * changes go to statusListener, outside the lock.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);
    /**
     * Where downloads go, under external storage: the app's own Podcasts directory, which
     * getExternalFilesDir(DIRECTORY_PODCASTS) names for the device's user.
     */
    private static final String DIRECTORY =
        "Android/data/com.rentabex.techwolvessongs/files/" + Environment.DIRECTORY_PODCASTS;

    AudioCacheManager.CacheStatusListener statusListener;
    CacheDeleteListener deleteListener;
    /**
     * Guarded by this object's lock; item() must only be called while holding it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(CacheDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * Reads the map saved under fileName in the app's private files.
     */
    static AudioCacheMap read(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        DataInputStream in = new DataInputStream(context.openFileInput(fileName));
        try {
            // A count of zero or less gives an empty map. When a URI repeats in the file, the
            // later record replaces the earlier one.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem();
                String uri = in.readUTF();
                // Statuses are stored by enum name, so renaming a CacheStatus constant makes older
                // files fail here.
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.available = in.readBoolean();
                item.fileName = in.readUTF();
                item.progress = in.readInt();
                map.items.put(uri, item);
            }
        } finally {
            // Closing in finally releases the stream even when a truncated file ends in an
            // EOFException; the exception still reaches the caller.
            in.close();
        }
        return map;
    }

    /**
     * Writes the map to fileName in the app's private files, replacing what was there.
     */
    synchronized void write(Context context, String fileName) throws IOException {
        // MODE_PRIVATE truncates the file at once, so a write that fails halfway leaves a partial
        // file behind.
        DataOutputStream out = new DataOutputStream(
            context.openFileOutput(fileName, Context.MODE_PRIVATE));
        try {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF and name() cannot take null, so a record's status and fileName must be
                // non-null by the time it is written.
                out.writeUTF(item.status.name());
                out.writeBoolean(item.available);
                out.writeUTF(item.fileName);
                out.writeInt(item.progress);
            }
        } finally {
            out.close();
        }
    }

    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Takes in the other map's records; where both know a URI, the other map's record wins.
     */
    void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> otherItems;
        synchronized (other) {
            // The other map's entries are copied under its own lock, and that lock is released
            // before this one is taken, so two maps merging into each other never hold both locks.
            // The CacheItem objects themselves end up shared by both maps.
            otherItems = new HashMap<>(other.items);
        }
        synchronized (this) {
            items.putAll(otherItems);
        }
    }

    synchronized boolean isRegistered(String uri) {
        return items.containsKey(uri);
    }

    synchronized CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown URI gets CacheItem.empty() and is not added, so isRegistered stays false for
        // it.
        return item != null ? item : CacheItem.empty();
    }

    synchronized CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    synchronized int getProgress(String uri) {
        return getItem(uri).progress;
    }

    /**
     * True when a downloaded file is kept for the URI and its path is known.
     */
    synchronized boolean hasLocalCopy(String uri) {
        CacheItem item = getItem(uri);
        // For example, a record marked kept but with fileName "" still gives false.
        return item.available && item.fileName.length() > 0;
    }

    synchronized String getLocalPath(String uri) {
        return getItem(uri).fileName;
    }

    String getDirectory() {
        // Built against the primary external storage root on every call.
        return new File(Environment.getExternalStorageDirectory(), DIRECTORY).getPath();
    }

    /**
     * A path in getDirectory() for the URI: the hash of the whole URI, so two tracks never share
     * a file, and its last path segment.
     */
    String createLocalPath(String uri) {
        // The name is the hex form of the URI's hash, then a dash and the last path segment. A URI
        // with no path segment gets the hash alone. A negative hash gives eight hex digits.
        String name = Integer.toHexString(uri.hashCode());
        String segment = Uri.parse(uri).getLastPathSegment();
        if (segment != null) {
            name += "-" + segment;
        }
        return new File(getDirectory(), name).getPath();
    }

    synchronized void setPath(String uri, String path) {
        item(uri).fileName = path;
    }

    synchronized void setRetained(String uri, boolean retained) {
        item(uri).available = retained;
    }

    synchronized void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    void setStatus(String uri, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(uri).status = status;
        }
        // The listener is read once into a local, so a concurrent change to the field between the
        // null check and the call cannot cause a NullPointerException.
        AudioCacheManager.CacheStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    void setProgressWithStatus(String uri, int progress, CacheItem.CacheStatus status) {
        // Each step takes the lock on its own, so a reader in between can see the new progress
        // with the old status.
        setProgress(uri, progress);
        setStatus(uri, status);
    }
}
