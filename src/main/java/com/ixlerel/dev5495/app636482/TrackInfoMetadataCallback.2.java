/*
 * Fills the owner's track fields once metadata for one item has loaded, then removes dialog 3 and
 * shows dialog 2. Title and description always come from the item; artist, album and year come
 * from the metadata, or are set to empty strings when it is null.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720876_16f9c3673f_TrackInfoMetadataCallback implements MetadataCallback {
    final Podcast_1584720876_16f9c3673f owner;

    final AudioItem item;

    Podcast_1584720876_16f9c3673f_TrackInfoMetadataCallback(Podcast_1584720876_16f9c3673f owner,
            AudioItem item) {

        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(MediaMetadata remoteMetadata) {

        owner.removeDialog(3);

        owner.closeListenerProfile();

        owner.trackTitle = item.title;

        if (remoteMetadata != null) {

            owner.trackArtist = remoteMetadata.artist;

            owner.trackAlbum = remoteMetadata.album;

            owner.trackYear = remoteMetadata.year;
        } else {

            owner.trackArtist = "";

            owner.trackAlbum = "";

            owner.trackYear = "";
        }

        owner.trackShoutcast = "";

        owner.trackDescription = item.description;

        // Every track field is set before updateTrackInfo runs.
        owner.updateTrackInfo();

        // showingTrackInfo is set before updateListenerProfile here, while TrackInfoRunnable
        // updates the profile first.
        owner.showingTrackInfo = true;

        owner.updateListenerProfile();

        owner.showDialog(2);
    }
}
