package com.ixlerel.dev5495.app636482;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The playback service. So far only its members, as the screens call them (design/B_audio.md
 * §1.3-§1.4); the playback itself is still to be written.
 */
public class AudioService extends Service {

    /** State of the player, also kept in Playlist.playerState. */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    public int playerType;
    public int trackIndex = -1;
    public PlayerState state = PlayerState.Stopped;

    private Playlist playlist;

    /** Told after a successful expand, with the playlist as it was before. */
    public static void onPlaylistExpanded(final Playlist oldPlaylist) {
    }

    /** Told after a fresh playlist was loaded from its file. */
    public static void onPlaylistLoaded(final Playlist playlist) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new WeakBinder<AudioService>(this);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(final boolean autoStart) {
    }

    public int getPlayerType() {
        return playerType;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    public boolean isActive() {
        return false;
    }

    public String getNowPlayingTitle() {
        return "";
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public int getPosition() {
        return -1;
    }

    public int getDuration() {
        return -1;
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean isPlayingFromCache() {
        return false;
    }

    public void seekTo(final int milliseconds) {
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
    }

    public String getPlayAction() {
        return "com.ixlerel.dev5495.app636482.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.ixlerel.dev5495.app636482.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.ixlerel.dev5495.app636482.audio.action.STOP";
    }

    public String getNextAction() {
        return "com.ixlerel.dev5495.app636482.audio.action.NEXT";
    }

    public String getPreviousAction() {
        return "com.ixlerel.dev5495.app636482.audio.action.PREVIOUS";
    }
}
