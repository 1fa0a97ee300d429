/*
 * Download callback tied to one activity and one audio item; it keeps the message of some errors
 * and hands each download info update to the activity along with the item.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720837_2535d54de3$15
  implements ItemCallbacks.DownloadListener
{
  final Podcast_1584720837_2535d54de3 this$0;
  final AudioItem item;

  Podcast_1584720837_2535d54de3$15(Podcast_1584720837_2535d54de3 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Any other error code is ignored, so lastBadHtml keeps whatever value it held before.
    if ((code == -3) || (code == -1)) {
      this$0.lastBadHtml = message;
    }
  }

  @Override
  public final void onInfo(DownloadInfo info)
  {
    Podcast_1584720837_2535d54de3.access$2300(this$0, item, info);
  }
}
