/*
 * Passes the URL to MediaMetadataRetriever with an empty header map and reads the tags through the
 * inherited readTags. Any runtime failure becomes an empty TrackMetadata, and the retriever is
 * released on every path.
 */
package com.rentabex.techwolvessongs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL; the retriever downloads what it needs.
 */
final class InfoDownloadTask extends TrackInfoFetchTask<String> {

    InfoDownloadTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first URL is used.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
