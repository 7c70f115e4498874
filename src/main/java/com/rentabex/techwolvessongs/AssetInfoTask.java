/*
 * Runs in the background: it points a MediaMetadataRetriever at the byte range of one asset
 * descriptor and passes the retriever to the inherited readTags. Any runtime failure gives empty
 * metadata. The retriever and the descriptor are released on every path.
 */
package com.rentabex.techwolvessongs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a file bundled in the app's assets, and closes the file.
 */
final class AssetInfoTask extends TrackInfoFetchTask<AssetFileDescriptor> {

    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        // Only files[0] is read.
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The offset and length are needed because the descriptor covers only a slice of a
            // larger packaged file.
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A data source the retriever cannot read throws a RuntimeException, which is turned
            // into empty metadata rather than failing the task.
            return TrackMetadata.empty();
        } finally {
            try {
                // The finally block runs after readTags has produced its result, so the tags are
                // read before the retriever and the file are closed.
                retriever.release();
                file.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
