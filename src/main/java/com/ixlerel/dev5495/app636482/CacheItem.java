package com.ixlerel.dev5495.app636482;

import android.content.Context;

/**
 * One entry of an AudioCacheMap: the cache state of an episode, whether its file is downloaded,
 * the file's bare name in the cache directory and its saved play position (rank).
 */
public class CacheItem {

    /**
     * The names travel in broadcasts (name() / valueOf), so they must not change.
     */
    public enum CacheState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, CANCELLED, ERROR;

        /**
         * The status line text for this state; NONE, READY and STOPPED have none.
         */
        public String getLabel(final Context context) {
            switch (this) {
                case QUEUED:
                    return context.getString(R.string.status_queued);
                case DOWNLOADING:
                    return context.getString(R.string.status_downloading);
                case DOWNLOADED:
                    return context.getString(R.string.status_downloaded);
                case STREAMING:
                    return context.getString(R.string.status_streaming);
                case PLAYING:
                    return context.getString(R.string.status_playing);
                case PAUSED:
                    return context.getString(R.string.status_paused);
                case CANCELLED:
                    return context.getString(R.string.status_cancelled);
                case ERROR:
                    return context.getString(R.string.status_error);
                default:
                    return "";
            }
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    /** Bare file name in the cache directory, "" when none was assigned. */
    public String fileName = "";
    /** Saved play position in ms, -1 when unknown. */
    public int rank = -1;

    /**
     * The item of a key that has no entry.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
