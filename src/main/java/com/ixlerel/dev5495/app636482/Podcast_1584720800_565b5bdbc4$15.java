/*
 * Download listener bound to one outer instance and one AudioItem. A result is passed with the
 * item to the outer class's access$2300. An error with code -3 or -1 stores its message in
 * lastTrackInfoHtml; other error codes are ignored.
 */
package com.ixlerel.dev5495.app636482;

final class Podcast_1584720800_565b5bdbc4$15 implements ItemCallbacks.DownloadListener {
    final Podcast_1584720800_565b5bdbc4 outer;
    final AudioItem item;

    Podcast_1584720800_565b5bdbc4$15(Podcast_1584720800_565b5bdbc4 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(DownloadInfo downloadInfo) {
        Podcast_1584720800_565b5bdbc4.access$2300(this.outer, this.item, downloadInfo);
    }

    @Override
    public final void onError(String str, int i) {
        if (i == -3 || i == -1) {
            this.outer.lastTrackInfoHtml = str;
        }
    }
}
