/*
 * Runs on the podcast screen to close dialog 3 and show a long toast saying the track info could
 * not be fetched.
 */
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
    // Dialog 3 is closed first.
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
