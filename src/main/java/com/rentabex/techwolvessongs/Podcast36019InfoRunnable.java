/*
 * This runnable fills the screen's info fields from the item alone, with no fetched metadata. It
 * then swaps dialog 3 for dialog 2, showing just the title and description.
 */
package com.rentabex.techwolvessongs;

final class Podcast36019InfoRunnable
  implements Runnable
{
  final Podcast36019 outer;
  final AudioItem item;

  Podcast36019InfoRunnable(Podcast36019 podcast, AudioItem audioitem)
  {
    outer = podcast;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and description. The other fields are cleared so that
    // values from an earlier item do not show.
    outer.removeDialog(3);
    outer.clearTrackInfoTask();
    outer.clearTrackInfoItem();
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    outer.resetTrackInfoScroll();
    // The flag is set before showDialog(2), so it is already true when the dialog is created.
    outer.showTrackInfo = true;
    outer.showDialog(2);
  }
}
