/*
 * Opens the asset's descriptor range in a MediaMetadataRetriever off the main thread and lets
 * MetadataLoadTask.readTags turn it into MediaMetadata; the main thread then hands that to the
 * listener.
 */
package com.ixlerel.dev5495.app636482;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the tags of a bundled asset on a background thread, closes its descriptor and passes the
 * result to the listener unless cancelled.
 */
public final class AssetMetadataTask extends AsyncTask<AssetFileDescriptor, Void, MediaMetadata> implements Loadable {

    private MetadataCallback listener;

    public AssetMetadataTask(final MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected MediaMetadata doInBackground(final AssetFileDescriptor... fds) {
        // Only the first descriptor is read, so execute must be given at least one.
        final AssetFileDescriptor fd = fds[0];
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return MetadataLoadTask.readTags(retriever);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A rejected data source gives the listener empty metadata rather than an error.
            return MediaMetadata.empty();
        } finally {
            // Each cleanup has its own try, so a failed release still lets the descriptor close.
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                fd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(final MediaMetadata result) {
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(result);
        }
    }

    @Override
    protected void onCancelled() {
        // Dropping the listener stops the cancelled task from holding on to it.
        listener = null;
    }
}
