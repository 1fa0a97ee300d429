/*
 * Runnable that shows track info for one audio item when no metadata is used: it removes dialog 3,
 * takes title and description from the item, sets artist, album, year and shoutcast to empty
 * strings, marks showingTrackInfo and shows dialog 2.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720837_2535d54de3$17
  implements Runnable
{
  final Podcast_1584720837_2535d54de3 this$0;
  final AudioItem item;

  Podcast_1584720837_2535d54de3$17(Podcast_1584720837_2535d54de3 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this$0.removeDialog(3);
    Podcast_1584720837_2535d54de3.access$3800(this$0);
    Podcast_1584720837_2535d54de3.access$4000(this$0);
    this$0.trackTitle = item.title;
    this$0.trackArtist = "";
    this$0.trackAlbum = "";
    this$0.trackYear = "";
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    Podcast_1584720837_2535d54de3.access$3600(this$0);
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
