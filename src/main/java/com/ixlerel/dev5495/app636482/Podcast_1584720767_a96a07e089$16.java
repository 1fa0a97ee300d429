/*
 * Fills the outer screen's track-info fields when metadata for one AudioItem arrives, then removes
 * dialog 3 and shows dialog 2. Title and description always come from the item. Artist, album and
 * year come from the metadata, or become empty strings when it is null, and the shoutcast field is
 * always cleared. refreshTrackInfoLayout runs only after every field is set, so the layout shows
 * the new values.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720767_a96a07e089$16 implements MetadataCallback {
	final Podcast_1584720767_a96a07e089 outer;
	final AudioItem item;

	Podcast_1584720767_a96a07e089$16(Podcast_1584720767_a96a07e089 paramPodcast_1584720767_a96a07e089, AudioItem paramAudioItem) {
		this.outer = paramPodcast_1584720767_a96a07e089;
		this.item = paramAudioItem;
	}

	@Override
	public final void onMetadataLoaded(MediaMetadata paramMediaMetadata) {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.trackInfoTitle = this.item.title;

		if (paramMediaMetadata != null) {
			this.outer.trackInfoArtist = paramMediaMetadata.artist;
			this.outer.trackInfoAlbum = paramMediaMetadata.album;
			this.outer.trackInfoYear = paramMediaMetadata.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}

		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoLayout();
		this.outer.showingTrackInfo = true;
		this.outer.dismissTrackInfoStatus();
		this.outer.showDialog(2);
	}
}
