/*
 * Runnable that fills the outer object's track-info fields with only the item's title and
 * description, blanks the rest, and shows dialog 2.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720800_565b5bdbc4$17 implements Runnable {
    final Podcast_1584720800_565b5bdbc4 outer;
    final AudioItem item;

    Podcast_1584720800_565b5bdbc4$17(Podcast_1584720800_565b5bdbc4 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Podcast_1584720800_565b5bdbc4.access$3800(this.outer);
        // Here access$4000 runs before the fields are filled, whereas the metadata callback runs
        // it after setting showingTrackInfo.
        Podcast_1584720800_565b5bdbc4.access$4000(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Podcast_1584720800_565b5bdbc4.access$3600(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
