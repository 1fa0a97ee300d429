package com.ixlerel.dev5495.app636482;

import android.os.Environment;

/**
 * Settings of the download cache that need no Context.
 */
public final class AppSettings {

    private AppSettings() {
    }

    /**
     * True when the external storage that holds the cache directory is mounted read-write.
     */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Queued downloads are restarted only when there is storage to write them to.
     */
    public static boolean isQueuedDownloadEnabled() {
        return isStorageAvailable();
    }
}
