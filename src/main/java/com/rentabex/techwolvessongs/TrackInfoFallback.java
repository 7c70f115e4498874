/*
 * Opens the track-info dialog for one AudioItem without fetched metadata. It closes the progress
 * dialog, clears the pending task and item, takes title and description from the item, empties the
 * other fields and resets the scroll.
 */
package com.rentabex.techwolvessongs;

final class TrackInfoFallback implements Runnable {
    final Podcast36018 podcast;
    final AudioItem item;

    TrackInfoFallback(Podcast36018 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast36018.DIALOG_GETTING_TRACK_INFO);
        podcast.infoTask = null;
        podcast.pendingTrackItem = null;
        podcast.trackTitle = item.title;
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.infoScrollY = 0;
        // Set before showDialog so the dialog state reflects that track info is on screen.
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast36018.DIALOG_TRACK_INFO);
    }

}
