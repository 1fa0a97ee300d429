package com.ixlerel.dev5495.app636482;

/**
 * Hears, on the main thread, how a RemoteMetadataTask ended; a cancelled task calls nothing.
 * A failure comes in as onError(uri), which by default passes on to onLoadFailure and from there
 * to onStatsLoaded(ListenerStats.empty()), so a listener hears it once, where it chooses to.
 */
public interface MetadataListener {
    void onStatsLoaded(ListenerStats stats);

    /** The statistics of the stream at uri could not be had. */
    default void onError(final String uri) {
        onLoadFailure(uri);
    }

    default void onLoadFailure(final String uri) {
        onStatsLoaded(ListenerStats.empty());
    }
}
