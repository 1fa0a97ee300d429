/*
 * Runnable that removes dialog 3 and shows the unable_to_get_track_info string as a toast.
 */
package com.ixlerel.dev5495.app636482;

import android.widget.Toast;

final class Podcast_1584720800_565b5bdbc4$18 implements Runnable {
    final Podcast_1584720800_565b5bdbc4 outer;

    Podcast_1584720800_565b5bdbc4$18(Podcast_1584720800_565b5bdbc4 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
