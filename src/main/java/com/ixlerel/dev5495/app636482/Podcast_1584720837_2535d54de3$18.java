/*
 * Runnable that removes dialog 3 and shows a long toast, on the activity, saying the track info
 * could not be obtained.
 */
package com.ixlerel.dev5495.app636482;

import android.widget.Toast;

final class Podcast_1584720837_2535d54de3$18
  implements Runnable
{
  final Podcast_1584720837_2535d54de3 this$0;

  Podcast_1584720837_2535d54de3$18(Podcast_1584720837_2535d54de3 activity)
  {
    this$0 = activity;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
