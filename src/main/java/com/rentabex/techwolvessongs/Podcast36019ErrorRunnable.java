package com.rentabex.techwolvessongs;

import android.widget.Toast;

final class Podcast36019ErrorRunnable
  implements Runnable
{
  final Podcast36019 outer;

  Podcast36019ErrorRunnable(Podcast36019 podcast)
  {
    outer = podcast;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
  }
}
