package com.rentabex.techwolvessongs;

/**
 * Opens the same track-info dialog without fetched data. Only the item's title and description are
 * set, and the other fields are blank.
 */
final class TrackInfoFallback implements Runnable {
    final Podcast36018 podcast;
    final AudioItem item;

    TrackInfoFallback(Podcast36018 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(3);
        Podcast36018.access$4700(podcast);
        Podcast36018.access$4900(podcast);
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast36018.access$4500(podcast);
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

}
