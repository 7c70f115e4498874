/*
 * Holds one track's cache state as plain public fields. CacheStatus pairs each state with a string
 * resource for its label, where 0 means the state shows no text.
 */
package com.rentabex.techwolvessongs;

import android.content.Context;

/**
 * The cache record of one track: its status, whether its downloaded file is kept, the file's
 * local path and the saved play position.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE(0),
        READY(0),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(0),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error);

        /**
         * A string resource id, or 0 for a state with no label.
         */
        private final int labelId;

        CacheStatus(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text a status line shows; "" for the quiet states NONE, READY and STOPPED.
         */
        public CharSequence getLabel(Context context) {
            return labelId == 0 ? "" : context.getText(labelId);
        }
    }

    /**
     * A fresh record starts in NONE with no kept file, no path and no saved position.
     */
    public CacheStatus status = CacheStatus.NONE;
    /**
     * Set while a downloaded file is kept for the track (setRetained).
     */
    public boolean available;
    /**
     * The local path of the downloaded file, "" before one is chosen.
     */
    public String fileName = "";
    /**
     * The saved play position in ms, negative for none.
     */
    public int progress = -1;

    /**
     * A record for a track the cache does not know.
     */
    public static CacheItem empty() {
        // Each call builds a new record, so changing it cannot affect another caller's copy.
        return new CacheItem();
    }
}
