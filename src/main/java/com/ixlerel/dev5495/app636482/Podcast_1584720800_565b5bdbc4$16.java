/*
 * Metadata callback that fills the outer object's track-info fields from the item and the loaded
 * metadata, then shows dialog 2.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720800_565b5bdbc4$16 implements MetadataCallback {
    final Podcast_1584720800_565b5bdbc4 outer;
    final AudioItem item;

    Podcast_1584720800_565b5bdbc4$16(Podcast_1584720800_565b5bdbc4 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata mediaMetadata) {
        // Dialog 3 is removed before the fields are filled.
        this.outer.removeDialog(3);
        Podcast_1584720800_565b5bdbc4.access$3800(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        if (mediaMetadata != null) {
            this.outer.trackInfoYear = mediaMetadata.year;
            this.outer.trackInfoAlbum = mediaMetadata.album;
            this.outer.trackInfoArtist = mediaMetadata.artist;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Order: access$3600 runs after every field is set, then showingTrackInfo is raised, then
        // access$4000 runs, and dialog 2 is shown last.
        Podcast_1584720800_565b5bdbc4.access$3600(this.outer);
        this.outer.showingTrackInfo = true;
        Podcast_1584720800_565b5bdbc4.access$4000(this.outer);
        this.outer.showDialog(2);
    }
}
