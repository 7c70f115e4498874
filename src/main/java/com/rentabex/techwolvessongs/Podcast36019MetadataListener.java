/*
 * This listener forwards a successful metadata result, together with its item, to the screen's
 * showTrackInfo. On failure it records the failing URL in lastBadHtml, but only for certain error
 * codes.
 */
package com.rentabex.techwolvessongs;

/**
 * Listener for one item's track-info task. The item is kept so that the result can be handed back
 * together with it.
 */
final class Podcast36019MetadataListener
  implements MetadataFetchTask.Listener
{
  final Podcast36019 outer;
  final AudioItem item;

  Podcast36019MetadataListener(Podcast36019 podcast, AudioItem audioitem)
  {
    outer = podcast;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata result)
  {
    outer.showTrackInfo(item, result);
  }

  @Override
  public final void onError(String url, int error)
  {
    // Only the codes -3 and -1 keep their message
    if (error != -3)
    {
      // Any other code returns without touching lastBadHtml, so a URL stored earlier stays in
      // place.
      if (error != -1)
        return;
    }
    outer.lastBadHtml = url;
  }
}
