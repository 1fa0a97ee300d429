/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info string.
 */
package com.ixlerel.dev5495.app636482;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	
	final Podcast_1584720744_bb64af1216 owner;
	
	TrackInfoErrorRunnable(Podcast_1584720744_bb64af1216 owner) {
		this.owner = owner;
	}

	@Override
	public void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
