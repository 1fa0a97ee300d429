/*
 * Metadata callback for one audio item: it removes dialog 3, fills the activity's track fields
 * from the item and from the loaded metadata, sets showingTrackInfo and then shows dialog 2.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720837_2535d54de3$16
  implements MetadataCallback
{
  final Podcast_1584720837_2535d54de3 this$0;
  final AudioItem item;

  Podcast_1584720837_2535d54de3$16(Podcast_1584720837_2535d54de3 activity, AudioItem item)
  {
    this$0 = activity;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(MediaMetadata metadata)
  {
    this$0.removeDialog(3);
    Podcast_1584720837_2535d54de3.access$3800(this$0);
    this$0.trackTitle = item.title;
    if (metadata != null)
    {
      this$0.trackArtist = metadata.artist;
      this$0.trackAlbum = metadata.album;
      this$0.trackYear = metadata.year;
    }
    else
    {
      this$0.trackArtist = "";
      this$0.trackAlbum = "";
      this$0.trackYear = "";
    }
    this$0.trackShoutcast = "";
    this$0.trackDescription = item.description;
    Podcast_1584720837_2535d54de3.access$3600(this$0);
    this$0.showingTrackInfo = true;
    Podcast_1584720837_2535d54de3.access$4000(this$0);
    this$0.showDialog(2);
  }
}
