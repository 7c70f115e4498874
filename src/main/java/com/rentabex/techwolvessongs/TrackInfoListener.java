package com.rentabex.techwolvessongs;

/**
 * Dismisses dialog 3, fills the podcast's track-info fields from the item and the fetched result,
 * then opens dialog 2.
 */
final class TrackInfoListener implements TrackInfoCallback {
    final Podcast36018 podcast;
    final AudioItem item;

    TrackInfoListener(Podcast36018 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfoLoaded(TrackInfoResult result) {
        podcast.removeDialog(3);
        Podcast36018.access$4700(podcast);
        podcast.trackInfoTitle = item.title;
        if (result != null) {
            podcast.trackInfoArtist = result.artist;
            podcast.trackInfoAlbum = result.album;
            podcast.trackInfoYear = result.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        Podcast36018.access$4500(podcast);
        podcast.showingTrackInfo = true;
        Podcast36018.access$4900(podcast);
        podcast.showDialog(2);
    }

}
