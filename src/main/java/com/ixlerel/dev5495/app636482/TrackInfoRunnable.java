/*
 * Runnable that shows track info for one item without any metadata. It removes dialog 3, closes
 * and then updates the listener profile, takes the title and description from the item, clears
 * artist, album, year and shoutcast, and shows dialog 2.
 */
package com.ixlerel.dev5495.app636482;

final class TrackInfoRunnable implements Runnable {
    final Podcast_1584720876_16f9c3673f owner;

    final AudioItem item;

    TrackInfoRunnable(Podcast_1584720876_16f9c3673f owner, AudioItem item) {

        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.closeListenerProfile();

        owner.updateListenerProfile();

        owner.trackTitle = item.title;

        owner.trackArtist = "";

        owner.trackAlbum = "";

        owner.trackYear = "";

        owner.trackShoutcast = "";

        owner.trackDescription = item.description;

        owner.updateTrackInfo();

        owner.showingTrackInfo = true;

        owner.showDialog(2);
    }
}
