/*
 * Closes the Podcast36018 progress dialog for track info, then shows the unable_to_get_track_info
 * string in a long toast.
 */
package com.rentabex.techwolvessongs;

import android.widget.Toast;

final class TrackInfoErrorToast implements Runnable {
    final Podcast36018 podcast;

    TrackInfoErrorToast(Podcast36018 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast36018.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
                .show();
    }

}
