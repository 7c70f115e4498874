/*
 * Receives a TrackInfoFetchTask result for one AudioItem and shows it. It closes the progress
 * dialog, fills the Podcast36018 track fields, clears the task and pending item, and opens
 * DIALOG_TRACK_INFO.
 */
package com.rentabex.techwolvessongs;

final class TrackInfoListener implements TrackInfoFetchTask.Listener {
    final Podcast36018 podcast;
    final AudioItem item;

    TrackInfoListener(Podcast36018 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata result) {
        podcast.removeDialog(Podcast36018.DIALOG_GETTING_TRACK_INFO);
        podcast.infoTask = null;
        podcast.trackTitle = item.title;
        // A null result empties artist, album and year rather than leaving values from an earlier
        // track.
        if (result != null) {
            podcast.trackArtist = result.artist;
            podcast.trackAlbum = result.album;
            podcast.trackYear = result.year;
        } else {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        // The shoutcast field is always cleared, because this listener never fills it.
        podcast.trackShoutcast = "";
        podcast.trackDescription = item.description;
        podcast.infoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrackItem = null;
        podcast.showDialog(Podcast36018.DIALOG_TRACK_INFO);
    }

}
