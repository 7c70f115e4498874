/*
 * Base for background tasks that produce a TrackMetadata. Subclasses supply doInBackground for
 * their parameter type P, and onPostExecute passes the result to the listener given at
 * construction. readTags is a shared helper that copies the tag fields from a
 * MediaMetadataRetriever already set to a data source.
 */
package com.rentabex.techwolvessongs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Fetches a track's metadata in the background and hands it to a listener on the main thread,
 * TrackMetadata.empty() when it could not be had. A cancelled task calls no listener.
 */
abstract class TrackInfoFetchTask<P> extends AsyncTask<P, Void, TrackMetadata> {

    interface Listener {
        void onTrackInfo(TrackMetadata metadata);
    }

    private final Listener listener;

    TrackInfoFetchTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        // AsyncTask skips onPostExecute once cancelled, so the listener runs at most once, on the
        // main thread.
        listener.onTrackInfo(metadata);
    }

    /** Reads the title, artist, album and year tags of the retriever's data source. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        // extractMetadata gives null for a missing tag. The constructor turns a null title into
        // "", while artist, album and year may stay null.
        TrackMetadata tags = new TrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE));
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return tags;
    }
}
