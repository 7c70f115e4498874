/*
 * A mutable holder filled either from a stream status page or from file tags. Only the song title
 * is fixed at construction, and the listener, status and bitrate fields start at 0.
 */
package com.rentabex.techwolvessongs;

/**
 * What the track-info dialog shows beyond the playlist entry: for a live stream the status line of
 * its server's /7.html page, for a file its tags (the title tag is the song title).
 */
final class TrackMetadata {
    /**
     * One instance is shared by every caller of empty(), so its fields must stay unset for the
     * identity check to keep meaning nothing found.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(null);

    /** The stream status: 1 while a source is on the air, 0 when not. */
    int online;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String artist;
    String album;
    String year;
    private final String songTitle;

    TrackMetadata(String songTitle) {
        // Null becomes "", so getSongTitle never returns null.
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared result that stands for "nothing found"; callers compare with it by identity. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now on the air, or the file's title tag; "" when there is none. */
    String getSongTitle() {
        return songTitle;
    }
}
