/*
 * Keeps the tracks in items, with currentIndex pointing at the current one or -1 when there is
 * none, and moves that index backward and forward according to repeatMode. PlaylistExpander builds
 * a playlist, either straight from resource arrays or by also downloading RSS feeds and adding
 * their items as tracks, and another thread can cancel it through volatile flags. PlaylistLoader
 * stores a playlist as JSON in the app's private files and reads it back into a new Playlist,
 * reporting its progress in state. The string fields default to "", and the loader's optString
 * reads also give "" for missing keys.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of tracks with a current index, shared by a list screen, its episode screen and
 * AudioService.
 */
public class Playlist {
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum SortMode { MANUAL }

    /** Why the current track changes: a user request or the end of the previous track. */
    public enum ChangeReason { MANUAL, COMPLETED }

    public String playlistId = "";
    public String title = "";
    public String folder = "";
    public String url = "";
    public String author = "";
    public String summary = "";
    /** The playlist's artwork address, carried over when a playlist is expanded. */
    public String imageUrl = "";
    /** The feed's category and the time of its last change in ms; an expansion carries them over. */
    public String category = "";
    public long lastModified;
    /** The episode screen that shows this playlist's tracks, and the screen that owns it. */
    public String className = "";
    public String activityName = "";
    public SortMode sortMode = SortMode.MANUAL;
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Package-visible, so the nested expander and loader add tracks to it directly.
     */
    final List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * -1 means no current track. setCurrentIndex stores any value unchecked, while selectTrack
     * accepts only a valid index.
     */
    private int currentIndex = -1;

    /**
     * A playlist must be expanded by the playlist manager when one of its entries is a feed,
     * whose episodes are only known after downloading it.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        int files = res.getStringArray(filesRes).length;
        // Only indexes present in both arrays are checked, so a feed type beyond the end of the
        // file list does not count.
        for (int i = 0; i < types.length && i < files; i++) {
            if ("feed".equals(types[i])) return true;
        }
        return false;
    }

    /**
     * Playlists are held in memory once built or read, so there is nothing left to load.
     */
    public static boolean ensureLoaded() {
        return true;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** Returns null for an index outside the list, -1 included. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 check, asking about -1 while nothing is current would answer true.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** Makes a valid index the current one; an invalid one is refused. */
    public boolean selectTrack(int index) {
        if (!isValidIndex(index)) return false;
        currentIndex = index;
        return true;
    }

    public boolean isSamePlaylist(Playlist other) {
        // Compares ids only, so two separately loaded copies of one playlist count as the same.
        return other != null && playlistId.equals(other.playlistId);
    }

    public boolean matches(Object other) {
        // Identity only, unlike isSamePlaylist.
        return other == this;
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // isSameAs decides what matches, and the first match wins when there are duplicates.
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // Exact string comparison, and the first of several equal URIs wins.
            if (items.get(i).url.equals(uri)) return i;
        }
        return -1;
    }

    public boolean moveToPrevious() {
        // Steps back unless on the first track. From 0, or from -1, only ALL_TRACKS wraps around
        // to the last track: in a 5-track list, 0 becomes 4.
        if (currentIndex > 0) {
            currentIndex--;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = items.size() - 1;
            return true;
        }
        return false;
    }

    /**
     * A finished track repeats itself in ONE_TRACK mode. At the end of the list, ALL_TRACKS starts
     * over; otherwise there is no next track and false is returned.
     */
    public boolean moveToNext(ChangeReason reason) {
        if (reason == ChangeReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK) {
            // The index stays as it is, and the answer is true only if it points at a track.
            return isValidIndex(currentIndex);
        }
        // From -1 this selects the first track. On the last track of a 4-track list (index 3), 4 <
        // 4 fails and the wrap below is tried.
        if (currentIndex + 1 < items.size()) {
            currentIndex++;
            return true;
        }
        if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
            currentIndex = 0;
            return true;
        }
        return false;
    }

    /**
     * A playlist built from the four track arrays. The list screens fill it at once from
     * resources with addTracks; the playlist manager expands it with expand, which also downloads
     * each feed entry and adds the feed's episodes.
     */
    public static class PlaylistExpander extends Playlist {
        public String detailActivityClassName = "";
        /**
         * cancel sets this from another thread while the expansion loops read it, hence volatile.
         */
        private volatile boolean cancelled;
        /**
         * running and finished let other threads poll progress while expand works.
         */
        private volatile boolean running;
        private volatile boolean finished;
        /**
         * Read only by build, after expand has returned.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Adds the tracks of the arrays as they are; feed entries are left for expand. */
        public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            // The arrays are read in parallel, one position per entry of files, so titles,
            // descriptions and types must be at least as long as files.
            for (int i = 0; i < files.length; i++) {
                if (!"feed".equals(types[i])) {
                    addTrack(files[i], titles[i], descriptions[i], types[i]);
                }
            }
            return this;
        }

        /** Adds every track and the episodes of every feed. A feed that cannot be read fails the whole expansion. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Feeds are downloaded inline, so expand must not run on the main thread, where
            // Android refuses network access.
            running = true;
            try {
                // A cancel stops the loop before the next entry. The tracks added so far stay in
                // items, but build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    if ("feed".equals(types[i])) {
                        readFeed(files[i]);
                    } else {
                        addTrack(files[i], titles[i], descriptions[i], types[i]);
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // The first unreadable feed ends the loop, and the entries after it are never
                // added.
                failed = true;
            }
            // Reached after success, a caught failure or a cancel, so finished says only that
            // expand has returned.
            running = false;
            finished = true;
            return this;
        }

        private void addTrack(String file, String title, String description, String type) {
            AudioItem item = new AudioItem(title, file, AudioItem.Source.fromType(type));
            item.description = description;
            items.add(item);
        }

        private void readFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            try {
                // Any status other than 2xx, for example 404, fails this feed and with it the
                // whole expansion.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + " for " + feedUrl);
                }
                XmlPullParser parser = Xml.newPullParser();
                // Tag names keep their prefix, as in itunes:duration.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                InputStream in = connection.getInputStream();
                // A null encoding lets the parser work it out from the document itself.
                parser.setInput(in, null);
                AudioItem item = null;
                // Holds the trimmed content of the latest text event, read when the enclosing
                // element closes.
                String text = "";
                // cancelled is checked before each event, so a cancel stops the parse in the
                // middle of a feed.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
                    String name = parser.getName();
                    // An item starts with an empty title and URL, and its enclosure's url
                    // attribute supplies the address.
                    if (event == XmlPullParser.START_TAG && "item".equals(name)) {
                        item = new AudioItem("", "", AudioItem.Source.REMOTE);
                    } else if (event == XmlPullParser.START_TAG && "enclosure".equals(name) && item != null) {
                        // An enclosure outside any item is ignored.
                        item.url = parser.getAttributeValue(null, "url");
                    } else if (event == XmlPullParser.TEXT) {
                        text = parser.getText().trim();
                    } else if (event == XmlPullParser.END_TAG && item != null) {
                        if ("item".equals(name)) {
                            // Items without an enclosure address are dropped.
                            if (item.url.length() > 0) items.add(item);
                            item = null;
                        } else if ("title".equals(name)) {
                            item.title = text;
                        } else if ("description".equals(name)) {
                            item.description = text;
                        } else if ("pubDate".equals(name)) {
                            item.date = text;
                        } else if ("itunes:author".equals(name)) {
                            item.artist = text;
                        } else if ("itunes:duration".equals(name)) {
                            item.duration = parseDuration(text);
                        }
                    } else if (event == XmlPullParser.END_TAG && "title".equals(name) && title.length() == 0) {
                        // Outside an item, a closing title fills the playlist title only while it
                        // is still empty, so a title given to the constructor wins over the
                        // feed's.
                        title = text;
                    }
                }
            } finally {
                connection.disconnect();
            }
        }

        /** "1:02:03", "2:03" or plain seconds. */
        private static int parseDuration(String text) {
            // Each colon-separated part multiplies the running total by 60 before being added:
            // "1:02:03" gives (1*60+2)*60+3 = 3723 and "2:03" gives 123. An empty or non-numeric
            // value gives 0.
            int seconds = 0;
            try {
                for (String part : text.split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }

        /** The playlist itself, or null once the expansion failed or was cancelled. */
        public Playlist build() {
            // A failed or cancelled expansion yields no playlist, so a partial track list is never
            // handed on.
            if (failed || cancelled) return null;
            className = detailActivityClassName;
            // activityName is the part of playlistId before the first '/', so "main/rock" gives
            // "main"; an id without '/' is used whole.
            activityName = playlistId.split("/")[0];
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isFinished() {
            return finished;
        }
    }

    /**
     * Reads a playlist from, and writes it to, a JSON file in the app's private files.
     */
    public static class PlaylistLoader {
        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile, so another thread can set CANCELLED and the read loop in load will see it. The
         * is* queries report this field.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /** Time of the last change of the file that was loaded, in ms. */
        public long lastModified;
        /**
         * The playlist that save writes. A loader made with no argument has none and can only load
         * and read.
         */
        private final Playlist playlist;
        /**
         * The raw text of the last load, parsed later by read, so read needs a successful load
         * first.
         */
        private String json;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file does not exist. */
        public void load(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // Used only for its modification time, taken after the read succeeds.
            File file = context.getFileStreamPath(filename);
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                // Stops early once state becomes CANCELLED, and the bytes read so far still become
                // json.
                for (int n; (n = in.read(chunk)) > 0 && state != LoaderState.CANCELLED; ) {
                    buffer.write(chunk, 0, n);
                }
                json = buffer.toString("UTF-8");
                lastModified = file.lastModified();
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            // A cancel during the read is kept rather than overwritten with FINISHED.
            if (state != LoaderState.CANCELLED) state = LoaderState.FINISHED;
        }

        /** The playlist of the loaded file, or null if it cannot be parsed. */
        public Playlist read(Context context) {
            try {
                JSONObject root = new JSONObject(json);
                Playlist loaded = new Playlist();
                // playlistId, items and each track's title, url and source are required: a missing
                // one throws JSONException and read returns null. The other fields fall back to
                // "", 0 or -1.
                loaded.playlistId = root.getString("playlistId");
                loaded.title = root.optString("title");
                loaded.folder = root.optString("folder");
                loaded.url = root.optString("url");
                loaded.author = root.optString("author");
                loaded.summary = root.optString("summary");
                loaded.className = root.optString("className");
                loaded.activityName = root.optString("activityName");
                // Defaults to -1, no current track, when the key is missing.
                loaded.currentIndex = root.optInt("currentIndex", -1);
                JSONArray tracks = root.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(track.getString("title"), track.getString("url"),
                            AudioItem.Source.valueOf(track.getString("source")));
                    item.description = track.optString("description");
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.date = track.optString("date");
                    item.duration = track.optInt("duration");
                    loaded.items.add(item);
                }
                return loaded;
            } catch (JSONException e) {
                e.printStackTrace();
                state = LoaderState.FAILED;
                return null;
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject root = new JSONObject();
                // Only these fields are written, so a read gives the others, such as repeatMode
                // and imageUrl, their defaults.
                root.put("playlistId", playlist.playlistId).put("title", playlist.title)
                        .put("folder", playlist.folder).put("url", playlist.url)
                        .put("author", playlist.author).put("summary", playlist.summary)
                        .put("className", playlist.className).put("activityName", playlist.activityName)
                        .put("currentIndex", playlist.currentIndex);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("title", item.title).put("url", item.url)
                            .put("source", item.source.name()).put("description", item.description)
                            .put("artist", item.artist).put("album", item.album)
                            .put("date", item.date).put("duration", item.duration));
                }
                root.put("items", tracks);
                // The whole document is built in memory and written in one call, as UTF-8 to match
                // load.
                out.write(root.toString().getBytes("UTF-8"));
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Wrapping the JSON error means every failure of save surfaces as an IOException.
                throw new IOException(e);
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
