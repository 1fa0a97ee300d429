/*
 * Receives the tags read by a metadata load once it finishes.
 */
package com.ixlerel.dev5495.app636482;

public interface MetadataCallback {
    void onMetadataLoaded(MediaMetadata metadata);
}
