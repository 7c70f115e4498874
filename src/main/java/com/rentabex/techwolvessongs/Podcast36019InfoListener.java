/*
 * This listener receives a track-info result for one item. It replaces dialog 3 with dialog 2.
 * Before showing dialog 2, it fills the screen's info fields from the item's title and description
 * and from any fetched artist, album and year.
 */
package com.rentabex.techwolvessongs;

final class Podcast36019InfoListener
  implements TrackInfoFetchTask.Listener
{
  final Podcast36019 outer;
  final AudioItem item;

  Podcast36019InfoListener(Podcast36019 podcast, AudioItem audioitem)
  {
    outer = podcast;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackMetadata info)
  {
    // Every field is reassigned, with empty strings when info is null, so nothing from a
    // previously shown item carries into dialog 2.
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    outer.infoTitle = item.title;
    if (info != null)
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoYear = info.year;
    }
    else {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoYear = "";
    }
    // The comment field is blank here even when metadata was fetched.
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.resetTrackInfoScroll();
    outer.showTrackInfo = true;
    outer.clearTrackInfoItem();
    outer.showDialog(2);
  }
}
