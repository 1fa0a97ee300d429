package com.ixlerel.dev5495.app636482;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files on a background thread and tells the listener on the main thread
 * whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface FileDeleteListener {
        void onDeleted(boolean ok);
    }

    private final FileDeleteListener listener;

    public FileDeleteTask(final FileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(final String... paths) {
        boolean ok = true;
        for (final String path : paths) {
            ok &= new File(path).delete();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(final Boolean ok) {
        listener.onDeleted(ok);
    }
}
