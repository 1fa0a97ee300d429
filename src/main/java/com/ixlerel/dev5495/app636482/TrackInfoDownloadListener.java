/*
 * Passes download results for one AudioItem to the owner: ready info goes to showTrackInfo, and
 * status titles that arrive with trackNo -3 or -1 are kept as lastStatusHtml.
 */
package com.ixlerel.dev5495.app636482;

final class TrackInfoDownloadListener implements Downloader.DownloadListener {
	
	final AudioItem item;
	final Podcast_1584720744_bb64af1216 owner;
	
	TrackInfoDownloadListener(Podcast_1584720744_bb64af1216 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public void onInfoReady(DownloadInfo info) {
		owner.showTrackInfo(item, info);
	}

	@Override
	public void onStatusChanged(String title, int trackNo) {
		if (trackNo == -3 || trackNo == -1)
			owner.lastStatusHtml = title;
	}

}
