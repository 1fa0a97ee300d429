/*
 * Passes download results for one audio item back to its owner: finished stats go to
 * showTrackInfo, and the raw HTML is kept on the owner only for status codes -3 and -1.
 */
package com.ixlerel.dev5495.app636482;

// Listeners
final class Podcast_1584720876_16f9c3673f_TrackInfoDownloadListener implements
        RemoteMetadataTask.DownloadListener {
    final Podcast_1584720876_16f9c3673f owner;

    final AudioItem item;

    Podcast_1584720876_16f9c3673f_TrackInfoDownloadListener(Podcast_1584720876_16f9c3673f owner,
            AudioItem item) {

        this.owner = owner;

        this.item = item;
    }

    @Override
    public final void onDownloaded(ListenerStats stats) {

        owner.showTrackInfo(item, stats);
    }

    @Override
    public final void onResponse(String html, int statusCode) {

        // Any other status code leaves owner.lastTrackInfoHtml unchanged.
        if (statusCode == -3
                || statusCode == -1) {

            owner.lastTrackInfoHtml = html;
        }
    }
}
