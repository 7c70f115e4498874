/*
 * Routes one AudioItem's metadata fetch back to a Podcast36018. Fetched data goes to
 * showTrackInfo. Only errors -3 and -1 record the failing URL in lastBadHtml; all other codes are
 * ignored.
 */
package com.rentabex.techwolvessongs;

final class MetadataListener implements MetadataFetchTask.Listener {
    final Podcast36018 podcast;
    final AudioItem item;

    MetadataListener(Podcast36018 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackMetadata data) {
        podcast.showTrackInfo(item, data);
    }

    @Override
    public final void onError(String url, int error) {
        // only the error codes -3 and -1 keep the page
        if (error != -3 && error != -1) {
            return;
        }
        podcast.lastBadHtml = url;
    }

}
