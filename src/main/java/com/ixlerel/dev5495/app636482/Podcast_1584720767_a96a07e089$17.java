/*
 * Runnable that shows track info for one AudioItem without metadata: it removes dialog 3, fills
 * title and description from the item, leaves every other field empty, refreshes the layout and
 * shows dialog 2. Unlike the metadata callback, it calls dismissTrackInfoStatus before setting any
 * field.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720767_a96a07e089$17 implements Runnable {
	final Podcast_1584720767_a96a07e089 outer;
	final AudioItem item;

	Podcast_1584720767_a96a07e089$17(Podcast_1584720767_a96a07e089 paramPodcast_1584720767_a96a07e089, AudioItem paramAudioItem) {
		this.outer = paramPodcast_1584720767_a96a07e089;
		this.item = paramAudioItem;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.resetTrackInfo();
		this.outer.dismissTrackInfoStatus();
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.refreshTrackInfoLayout();
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
