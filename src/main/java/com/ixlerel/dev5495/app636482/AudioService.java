package com.ixlerel.dev5495.app636482;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * The playback service, bound by the screens (WeakBinder) and started with the PLAY, PAUSE, STOP,
 * NEXT and PREVIOUS actions. It plays the current track of the playlist it holds with a
 * MediaPlayer, from the download cache when the episode is downloaded, and reports through local
 * broadcasts: STATE_CHANGED, TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED (every
 * 500 ms while playing) and ERROR.
 */
public class AudioService extends Service {

    /** State of the player, also kept in Playlist.playerState. */
    public enum PlayerState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String PACKAGE = "com.ixlerel.dev5495.app636482";
    private static final String ACTION = PACKAGE + ".audio.action.";
    private static final String BROADCAST = PACKAGE + ".broadcast.";
    private static final String EXTRA = PACKAGE + ".extra.";
    private static final String CHANNEL = "audio_playback";

    /** The running service, for the playlist managers' hooks; read and written on the main thread. */
    private static AudioService instance;

    public int playerType;
    public int trackIndex = -1;
    public PlayerState state = PlayerState.Stopped;

    private Playlist playlist;
    /** Whether a prepared track starts at once; otherwise it waits, paused, for a PLAY. */
    private boolean autoStart = true;

    private MediaPlayer player;
    private boolean prepared;
    /** A PLAY came for the track being prepared, so it starts when prepared. */
    private boolean startRequested;
    private boolean fromCache;
    /** The item in the player; null when stopped. */
    private AudioItem current;
    private String nowPlayingTitle;
    /** Where to start the track being prepared, in ms. */
    private int startAt;
    /** The screen the notification opens. */
    private String ownerClass;
    /** A PLAY waiting for its playlist, which its PLAYLIST_LOAD_INTENT asked the manager for. */
    private Intent pendingPlay;

    private final PlayerListener listener = new PlayerListener();
    private LocalBroadcastManager broadcastManager;

    private final Ticker positionTicker = new Ticker(new Runnable() {
        @Override
        public void run() {
            broadcastPosition(getPosition());
        }
    });

    /**
     * Told after a successful expand, with the expanded playlist. The manager saves it next, so a
     * PLAY still waiting for that list asks for it again.
     */
    public static void onPlaylistExpanded(final Playlist playlist) {
        handOver(playlist, false);
    }

    /** Told after a fresh playlist was loaded from its file; a PLAY waiting for it now plays. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        handOver(playlist, true);
    }

    /** The managers call from their worker threads; the service is used on the main thread. */
    private static void handOver(final Playlist playlist, final boolean loaded) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final AudioService service = instance;
                if (service == null || service.pendingPlay == null || playlist == null
                        || !TextUtils.equals(playlist.id,
                        service.pendingPlay.getStringExtra(EXTRA + "PLAYLIST_ID"))) {
                    return;
                }
                if (loaded) {
                    final Intent play = service.pendingPlay;
                    service.pendingPlay = null;
                    service.setPlaylist(playlist);
                    service.play(play);
                } else {
                    service.requestPlaylist();
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        broadcastManager = LocalBroadcastManager.getInstance(this);
        nowPlayingTitle = getString(R.string.no_track);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL,
                            getString(R.string.audio_playback_notification_channel),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(final Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        return new WeakBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            cancelPlaylistLoad();
            stop();
            stopSelf();
        } else if (getNextAction().equals(action)) {
            if (hasTracks()) {
                if (playlist.next(Playlist.SkipReason.MANUAL)) {
                    playTrack(playlist.getCurrentIndex(), 0, null);
                } else {
                    stop();
                }
            }
        } else if (getPreviousAction().equals(action)) {
            if (hasTracks()) {
                playlist.previous();
                playTrack(Math.max(playlist.getCurrentIndex(), 0), 0, null);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * PLAY: a PLAY naming a playlist the service does not hold waits for it (see handOver). The
     * track already in the player resumes (and seeks to SEEK_TO); any other track is prepared.
     */
    private void play(final Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        // A newer PLAY replaces one still waiting; the load already asked for may still serve it.
        pendingPlay = null;
        final String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
        if (id != null && intent.hasExtra(EXTRA + "PLAYLIST_LOAD_INTENT")
                && (playlist == null || !id.equals(playlist.id))) {
            pendingPlay = intent;
            requestPlaylist();
            return;
        }
        if (!hasTracks()) {
            return;
        }
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (index < 0) {
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        if (!playlist.isValidIndex(index)) {
            broadcastError(getString(R.string.error_invalid_parameters));
            return;
        }
        final int seek = intent.getIntExtra(EXTRA + "SEEK_TO", 0);
        if (player != null && playlist.getItem(index).isSameItem(current)) {
            playlist.setCurrentIndex(index);
            trackIndex = index;
            if (intent.hasExtra(EXTRA + "SEEK_TO")) {
                seekTo(seek);
            }
            if (state == PlayerState.Paused) {
                if (prepared) {
                    startPlayer();
                } else {
                    startRequested = true;
                    setState(PlayerState.Preparing);
                }
            }
            return;
        }
        playTrack(index, seek, intent.getStringExtra(EXTRA + "TITLE"));
    }

    private boolean hasTracks() {
        if (playlist == null || playlist.size() == 0) {
            broadcastError(getString(R.string.error_no_playlist));
            return false;
        }
        return true;
    }

    private void requestPlaylist() {
        try {
            ((PendingIntent) pendingPlay.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).send();
        } catch (PendingIntent.CanceledException e) {
            pendingPlay = null;
            broadcastError(getString(R.string.error_no_playlist));
        }
    }

    /** STOP: drops a waiting PLAY and cancels its manager's load. */
    private void cancelPlaylistLoad() {
        if (pendingPlay == null) {
            return;
        }
        final String prefix = pendingPlay.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
        pendingPlay = null;
        if (prefix != null) {
            // "<pkg>.<Vn>.PlaylistManager." is the prefix of the class <pkg>.<Vn>_PlaylistManager.
            startService(new Intent(prefix + "action.CANCEL").setClassName(this,
                    prefix.replace(".PlaylistManager.", "_PlaylistManager")));
        }
    }

    /** Prepares the playlist's track at index, to start at startAt ms. */
    private void playTrack(final int index, final int startAt, final String title) {
        releasePlayer();
        playlist.setCurrentIndex(index);
        trackIndex = index;
        current = playlist.getItem(index);
        nowPlayingTitle = (title != null) ? title : current.title;
        ownerClass = PACKAGE + "." + playlist.classNameFragment;
        this.startAt = startAt;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        try {
            final String cached = cachedPath(current);
            fromCache = (cached != null);
            if (fromCache) {
                player.setDataSource(cached);
            } else if (current.isAsset()) {
                final AssetFileDescriptor asset =
                        getAssets().openFd(playlist.folder + "/" + current.uri);
                try {
                    player.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(),
                            asset.getLength());
                } finally {
                    asset.close();
                }
            } else {
                player.setDataSource(current.uri);
            }
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException e) {
            fail(getString(R.string.error_message, e.getMessage()));
            return;
        }
        final Intent trackChanged = broadcast("TRACK_CHANGED");
        trackChanged.putExtra(EXTRA + "TRACK_INDEX", index);
        broadcastManager.sendBroadcast(trackChanged);
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
        setState(PlayerState.Preparing);
    }

    /**
     * The downloaded file of a remote episode, from the cache map of the playlist's screens
     * ("<Vn>_cache.dat"); null when it is not downloaded or its file is gone.
     */
    private String cachedPath(final AudioItem item) {
        if (!item.isDownloadable()) {
            return null;
        }
        final AudioCacheMap map = AudioCacheService.getMap(playlist.classNameFragment + "_cache.dat");
        if (map == null || !map.isDownloaded(item.uri)) {
            return null;
        }
        final String path = map.getPath(item.uri);
        return new File(path).exists() ? path : null;
    }

    /** The player's callbacks, which come on the main thread. */
    private final class PlayerListener implements MediaPlayer.OnPreparedListener,
            MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        @Override
        public void onPrepared(final MediaPlayer mp) {
            prepared = true;
            if (startAt > 0) {
                mp.seekTo(startAt);
            }
            // A PAUSE while preparing leaves the track paused.
            if (state == PlayerState.Preparing) {
                if (autoStart || startRequested) {
                    startPlayer();
                } else {
                    setState(PlayerState.Paused);
                }
            }
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            // Heard to its end: the track's resume point goes back to the start.
            broadcastPosition(0);
            if (playlist != null && playlist.next(Playlist.SkipReason.COMPLETED)) {
                playTrack(playlist.getCurrentIndex(), 0, null);
            } else {
                stop();
            }
        }

        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            fail(getString(R.string.error_message, what + "/" + extra));
            return true;
        }
    }

    private void fail(final String message) {
        stop();
        broadcastError(message);
    }

    private void startPlayer() {
        player.start();
        setState(PlayerState.Playing);
        positionTicker.start();
        final Intent open = new Intent().setClassName(this, ownerClass)
                .putExtra("fromNotification", true);
        startForeground(R.id.audio_playback_notification,
                new NotificationCompat.Builder(this, CHANNEL)
                        .setSmallIcon(android.R.drawable.ic_media_play)
                        .setContentTitle(nowPlayingTitle)
                        .setContentIntent(PendingIntent.getActivity(this, 0, open, 0))
                        .setOngoing(true)
                        .build());
    }

    private void pause() {
        if (state == PlayerState.Playing) {
            player.pause();
        } else if (state != PlayerState.Preparing) {
            return;
        }
        positionTicker.stop();
        stopForeground(true);
        setState(PlayerState.Paused);
    }

    private void stop() {
        releasePlayer();
        setState(PlayerState.Stopped);
        current = null;
        nowPlayingTitle = getString(R.string.no_track);
        broadcastManager.sendBroadcast(broadcast("NOW_PLAYING_TEXT_CHANGED"));
    }

    private void releasePlayer() {
        positionTicker.stop();
        stopForeground(true);
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        startRequested = false;
        fromCache = false;
    }

    private void setState(final PlayerState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        final Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        if (current != null) {
            intent.putExtra(EXTRA + "CURRENT_ITEM", current);
        }
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPosition(final int position) {
        final Intent intent = broadcast("POSITION_CHANGED");
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        intent.putExtra(EXTRA + "FILE", current != null ? current.uri : null);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(final String message) {
        final Intent intent = broadcast("ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private static Intent broadcast(final String name) {
        return new Intent(BROADCAST + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** The track in the player keeps playing; trackIndex follows it into the new list. */
    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        if (playlist != null) {
            playlist.playerState = state;
            if (current != null) {
                trackIndex = playlist.indexOfItem(current);
            }
        }
    }

    public void setAutoStart(final boolean autoStart) {
        this.autoStart = autoStart;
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

    /** A track is in the player. */
    public boolean isActive() {
        return current != null;
    }

    /** The no_track text when nothing plays. */
    public String getNowPlayingTitle() {
        return nowPlayingTitle;
    }

    /** The item in the player, or AudioItem.empty() when none. */
    public AudioItem getCurrentItem() {
        return (current != null) ? current : AudioItem.empty();
    }

    /** In ms; -1 until the track is prepared. */
    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 until the track is prepared. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** The track in the player comes from the network. */
    public boolean isStreaming() {
        return current != null && !fromCache && (current.isDownloadable() || current.isLiveStream());
    }

    public boolean isPlayingFromCache() {
        return current != null && fromCache;
    }

    /** Before the track is prepared, the seek is where it will start. */
    public void seekTo(final int milliseconds) {
        if (prepared) {
            player.seekTo(milliseconds);
        } else {
            startAt = milliseconds;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(final Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
