/*
 * Reads media tags from a path on AsyncTask's background thread and hands the result to a callback
 * on the main thread. Only the first argument passed to execute is used. A null or empty path, or
 * a source that fails to open, yields MediaMetadata.empty() instead of an exception. Cancelling
 * drops the callback, so a cancelled task delivers nothing.
 */
package com.ixlerel.dev5495.app636482;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Build;

import java.util.HashMap;

public final class MetadataLoadTask extends AsyncTask<String, Void, MediaMetadata> implements Loadable {

    /**
     * Set to null on cancel so the task stops holding the callback.
     */
    private MetadataCallback listener;

    public MetadataLoadTask(MetadataCallback listener) {
        this.listener = listener;
    }

    @Override
    protected final MediaMetadata doInBackground(final String... inputs) {
        return extractMetadata(inputs);
    }

    private static MediaMetadata extractMetadata(final String... inputs) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        if (inputs[0] != null && inputs[0].length() > 0) {
            try {
                // From API 14 the overload with a header map is used, here with an empty map;
                // older versions take the path alone.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    retriever.setDataSource(inputs[0], new HashMap<String, String>());
                } else {
                    retriever.setDataSource(inputs[0]);
                }

                return readTags(retriever);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                // Runs after readTags has finished reading, on success and on failure, so the
                // retriever is released in both cases.
                try {
                    retriever.release();
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return MediaMetadata.empty();
    }

    /**
     * The tags of the retriever's source; the album artist stands in for a missing artist.
     */
    static MediaMetadata readTags(final MediaMetadataRetriever retriever) {
        return new MediaMetadata.MediaMetadataBuilder()
                .setTitle(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
                .setArtist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null
                        ? retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        : retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST))
                .setAlbum(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
                .setYear(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
                .setDuration(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION))
                .setGenre(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
                .build();
    }

    @Override
    protected final void onPostExecute(MediaMetadata result) {
        // The listener may already be null, and a cancelled task must not report.
        if (!isCancelled() && listener != null) {
            listener.onMetadataLoaded(result);
        }
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }
}
