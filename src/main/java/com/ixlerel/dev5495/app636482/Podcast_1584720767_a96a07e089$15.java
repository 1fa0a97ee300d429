/*
 * Handles download events for one AudioItem for the outer screen: info goes to outer.showTrackInfo
 * together with the item, and an error whose code is -3 or -1 stores its string in
 * outer.lastBadHtml. Other error codes are ignored.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720767_a96a07e089$15 implements ItemCallbacks.DownloadListener {
	final Podcast_1584720767_a96a07e089 outer;
	final AudioItem item;

	Podcast_1584720767_a96a07e089$15(Podcast_1584720767_a96a07e089 paramPodcast_1584720767_a96a07e089, AudioItem paramAudioItem) {
		this.outer = paramPodcast_1584720767_a96a07e089;
		this.item = paramAudioItem;
	}

	@Override
	public final void onDownloadInfo(DownloadInfo paramDownloadInfo) {
		this.outer.showTrackInfo(this.item, paramDownloadInfo);
	}

	@Override
	public final void onDownloadError(String paramString, int paramInt) {
		if ((paramInt == -3) || (paramInt == -1))
			this.outer.lastBadHtml = paramString;
	}
}
