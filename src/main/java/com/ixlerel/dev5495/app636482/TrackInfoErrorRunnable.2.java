/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixlerel.dev5495.app636482;

import android.widget.Toast;

final class Podcast_1584720876_16f9c3673f_TrackInfoErrorRunnable implements Runnable {
    final Podcast_1584720876_16f9c3673f owner;

    Podcast_1584720876_16f9c3673f_TrackInfoErrorRunnable(Podcast_1584720876_16f9c3673f owner) {

        this.owner = owner;
    }

    @Override
    public final void run() {

        // The dialog goes away before the toast appears.
        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
