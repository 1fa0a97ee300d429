/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string in a Toast, where
 * the duration 1 is Toast.LENGTH_LONG.
 */
package com.ixlerel.dev5495.app636482;

import android.widget.Toast;

final class Podcast_1584720767_a96a07e089$18 implements Runnable {
	final Podcast_1584720767_a96a07e089 outer;

	Podcast_1584720767_a96a07e089$18(Podcast_1584720767_a96a07e089 paramPodcast_1584720767_a96a07e089) {
		this.outer = paramPodcast_1584720767_a96a07e089;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
