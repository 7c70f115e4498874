/*
 * A Parcelable description of one track: title, url and source, plus tag strings that default to
 * empty and a duration. Two items count as the same track when their urls are equal, and the
 * shared EMPTY sentinel never matches anything. The source decides how AudioService opens the
 * track: an asset by path, a remote file possibly from its downloaded copy, anything else by its
 * url.
 */
package com.rentabex.techwolvessongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is a remote address, a local file path or an asset path,
 * depending on the source.
 */
public class AudioItem implements Parcelable {
    /**
     * Compared by reference in isSameAs. A separately built item with url "" can still match
     * another such item, but never this one.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", Source.REMOTE);

    /**
     * Where a track comes from. Only remote files can be downloaded into the cache; a live
     * stream is remote but has no end.
     */
    public enum Source {
        REMOTE, STREAM, ASSET, LOCAL;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Maps a track type of the PodcastNNNNN_track_types arrays: "stream", "asset", "local",
         * anything else is a remote file.
         */
        static Source fromType(String type) {
            // The literal comes first in each comparison, so a null type maps to REMOTE.
            if ("stream".equals(type)) return STREAM;
            if ("asset".equals(type)) return ASSET;
            if ("local".equals(type)) return LOCAL;
            return REMOTE;
        }
    }

    public String title;
    public String url;
    public Source source;
    public String description = "";
    public String artist = "";
    public String album = "";
    public String date = "";
    /** Length in seconds, 0 when unknown. */
    public int duration;

    public AudioItem(String title, String url, Source source) {
        this.title = title;
        this.url = url;
        this.source = source;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Safe for null on both sides: areSame(null, x) is false, and areSame(x, null) is false
        // through isSameAs.
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        // Only url is compared, so items with different titles but equal urls are the same track.
        // EMPTY is not the same even as itself.
        return other != null && this != EMPTY && other != EMPTY && url.equals(other.url);
    }

    public boolean isRemote() {
        // A live stream counts as remote, so it plays as a stream, but isDownloadable excludes it.
        return source == Source.REMOTE || source == Source.STREAM;
    }

    public boolean isLocalFile() {
        return source == Source.LOCAL;
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    public boolean isDownloadable() {
        return source == Source.REMOTE;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order of writes must match the reads in createFromParcel exactly.
        out.writeString(title);
        out.writeString(url);
        // Stored by name, so reading it back uses valueOf, which throws for an unknown name.
        out.writeString(source.name());
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(duration);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so title, url and source are read in the
            // order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), Source.valueOf(in.readString()));
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.duration = in.readInt();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
