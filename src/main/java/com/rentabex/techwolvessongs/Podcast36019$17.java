package com.rentabex.techwolvessongs;

final class Podcast36019$17
  implements Runnable
{
  final Podcast36019 outer;
  final AudioItem item;

  Podcast36019$17(Podcast36019 podcast, AudioItem audioitem)
  {
    outer = podcast;
    item = audioitem;
  }

  @Override
  public final void run()
  {
    // Shows dialog 2 with only the item's title and path. The other fields are cleared so that
    // values from an earlier item do not show.
    outer.removeDialog(3);
    Podcast36019.access$4700(outer);
    Podcast36019.access$4900(outer);
    outer.infoTitle = item.title;
    outer.infoArtist = "";
    outer.infoAlbum = "";
    outer.infoYear = "";
    outer.infoComment = "";
    outer.infoPath = item.path;
    Podcast36019.access$4500(outer);
    outer.showTrackInfo = true;
    outer.showDialog(2);
  }
}
