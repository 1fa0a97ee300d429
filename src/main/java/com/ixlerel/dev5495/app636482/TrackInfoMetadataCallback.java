/*
 * Fills the owner's track-info fields once metadata for one AudioItem arrives: title and
 * description come from the item, while artist, album and year come from the metadata, or are
 * blank when it is null. It then removes dialog 3 and shows dialog 2.
 */
package com.ixlerel.dev5495.app636482;

final class TrackInfoMetadataCallback implements MetadataCallback {
	
	final AudioItem item;
	final Podcast_1584720744_bb64af1216 owner;
	
	TrackInfoMetadataCallback(Podcast_1584720744_bb64af1216 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onMetadataLoaded(MediaMetadata metadata) {
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		if (metadata != null) {
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.trackInfoShowing = true;
		// Unlike ShowTrackInfoRunnable, this cancels pending track info after the fields are
		// filled rather than before.
		owner.cancelPendingTrackInfo();
		owner.showDialog(2);
	}

}
