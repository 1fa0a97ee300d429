/*
 * Fills the owner's track-info fields from the AudioItem alone, blanking artist, album, year and
 * shoutcast. It removes dialog 3 and cancels any pending track-info request before refreshing and
 * showing dialog 2.
 */
package com.ixlerel.dev5495.app636482;

final class ShowTrackInfoRunnable implements Runnable {
	
	final Podcast_1584720744_bb64af1216 owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Podcast_1584720744_bb64af1216 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoDialog();
		owner.cancelPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoDialog();
		owner.trackInfoShowing = true;
		owner.showDialog(2);
	}

}
