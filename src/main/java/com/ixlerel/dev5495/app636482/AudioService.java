package com.ixlerel.dev5495.app636482;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. Only what the playlist model and managers need so far.
 */
public class AudioService extends Service {

    /** State of the player, also kept in Playlist.playerState. */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    /** Told after a successful expand, with the playlist as it was before. */
    public static void onPlaylistExpanded(final Playlist oldPlaylist) {
        // The playback service fills this in.
    }

    /** Told after a fresh playlist was loaded from its file. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        // The playback service fills this in.
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
