/*
 * Shows one podcast episode from a playlist, with play and pause buttons, a seek bar, time labels,
 * a status line and options to download, cancel, delete, stream, rewind or share it. The episode
 * on screen is fixed by the pair playlist plus currentTrackIndex, and most updates first check
 * whether AudioService is on that same playlist and index before trusting its live position and
 * state. When it is not, the saved position and CacheState from AudioCacheService are shown.
 * onStart binds both services and registers three local broadcast receivers, and onStop undoes all
 * of it. The two ServiceConnection callbacks and the receivers then repaint the screen as
 * connections arrive and as playback or download events come in. Player type 2 is written into
 * every play request and is checked on incoming state broadcasts, so this screen only reacts to
 * playback it started itself.
 */
package com.ixlerel.dev5495.app636482;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev5495.app636482.AndromoActivity.ParentChecker;
import com.ixlerel.dev5495.app636482.AudioService.PlayerState;
import com.ixlerel.dev5495.app636482.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for one episode. The playlist usually comes from
 * Podcast_1584720876_16f9c3673f_PlaylistManager or from the bound AudioService, and TRACK_INDEX in
 * the launching intent picks the episode.
 */
public class Podcast_1584720876_16f9c3673f_Episode extends AndromoActivity {

    /**
     * Shared by every instance. It is created once in the static block, and isParentReachable is
     * its only user.
     */
    private static ParentChecker parentChecker;
    /**
     * Gates the download, cancel and delete options menu items and the context menu's download
     * entries. The static block sets it to true and no shown code changes it.
     */
    private static boolean downloadsEnabled;

    static {
        parentChecker = new ParentChecker();
        downloadsEnabled = true;
    }

    /**
     * A value of -1 means not yet resolved. onCreate looks it up once by class name, and showTrack
     * passes it to ActivityClassResolver.getActivityTitle.
     */
    int activityIndex = -1;
    /**
     * Index into playlist of the episode on screen. It stays -1 until showTrack finds an item, is
     * saved under "Track" in onSaveInstanceState and is read back in onCreate.
     */
    private int currentTrackIndex = -1;
    /**
     * Starts as true and is never changed in this class, so onCreateOptionsMenu always takes the
     * branch that shows share as an action icon.
     */
    private boolean showShareOption = true;
    /**
     * Reloaded from PodcastPreferences on every onStart. The play button and context item 15 pass
     * it to playTrack, where it decides whether an uncached downloadable episode is streamed or
     * queued for download.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * Created on the main thread. The receiver uses it to post the delayed status restore after a
     * delete.
     */
    private final Handler handler = new Handler();
    /**
     * Tint for the player icons and the text labels. applyColor replaces this starting value with
     * a theme or swatch color.
     */
    private int accentColor = 0xDFFFFFFF;
    /**
     * Last valid toolbar swatch from onToolbarSwatchReady, used as the background of the controls
     * and the header.
     */
    private int toolbarColor;
    /**
     * Set to true only once onServiceConnected actually gets the service. onServiceDisconnected
     * and onStop clear it.
     */
    private boolean audioBound;
    /**
     * Set when bindService is requested, before the connection arrives. Together with audioBound
     * it stops onStart from binding twice while the first bind is pending. onStop clears it so the
     * next start binds again.
     */
    private boolean audioStarted;
    /**
     * Becomes true when the cache connection arrives, even if the weak reference inside has
     * already been cleared.
     */
    private boolean cacheBound;
    /**
     * Marks a pending start and bind of the cache service, following the same pattern as
     * audioStarted.
     */
    private boolean cacheStarted;
    /**
     * Null until onStart, onNewIntent or the audio connection supplies one. Almost every method
     * checks it for null first.
     */
    private Playlist playlist;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Non-null only between a successful connection and either onServiceDisconnected or onStop, so
     * every use checks it for null.
     */
    private AudioService audioService;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private AudioCacheService cacheService;
    /**
     * Handles the bind to AudioService. It either reconciles this screen's playlist with the one
     * the service holds, or adopts the service's playlist when this screen has none yet.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder only holds a reference to the service. If get() returns null the service
            // is gone, so the method returns early and audioBound stays false.
            WeakBinder binder = (WeakBinder)service;
            audioService = (AudioService)binder.referent.get();
            if (audioService == null) {
                return;
            }
            audioBound = true;
            // Now that the service exists, the seek bar can show its live duration and position if
            // it is on this track.
            bindSeekBar();
            // This branch runs when the activity already has a playlist, for example one taken
            // from the playlist manager in onStart.
            if (playlist != null) {
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    // For the same playlist, the service's instance is adopted so that
                    // getCurrentIndex and state come from what is actually playing.
                    if (playlist.isSamePlaylist(playingPlaylist)) {
                        playlist = playingPlaylist;
                    } else {
                        // A playlist in Preparing, Playing or Paused state is in use, so it is
                        // left alone. In any other state, this screen's playlist replaces it
                        // without starting playback.
                        if (playingPlaylist.playerState == PlayerState.Preparing
                                || playingPlaylist.playerState == PlayerState.Playing
                                || playingPlaylist.playerState == PlayerState.Paused) {
                            // different playlist playing, leave it
                        } else {
                            // different playlist stopped -> start our episode
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }

                } else {
                    // The service has no playlist or an empty one, so it gets ours, tagged with
                    // player type 2 so the state broadcasts it sends are accepted by
                    // AudioServiceReceiver.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The goto-current-track item depends on the service's playlist, so the menu is
                // rebuilt now that the service is known.
                supportInvalidateOptionsMenu();

                // the shown track is the one paused in the service
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex
                        && audioService.state == PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        stopBlink();
                    }
                }
                return;
            }

            // There is no playlist yet, so the screen adopts the service's playlist only if its
            // player type is 2 and its className equals this class name or contains its
            // classNameFragment, and then shows its current track.
            Playlist currentPodcast = audioService.getPlaylist();
            if (currentPodcast != null && currentPodcast.size() > 0 && audioService.getPlayerType() == 2) {
                String activityClass = Podcast_1584720876_16f9c3673f_Episode.this.getClass().getName();
                if (activityClass.equals(currentPodcast.className) || activityClass.contains(currentPodcast.classNameFragment)) {
                    playlist = currentPodcast;
                    showTrack(playlist.getCurrentIndex());
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing audioService makes every later check treat the player as absent until the
            // next bind.
            audioBound = false;
            audioService = null;
        }

    };
    /**
     * Handles the bind to AudioCacheService. Once connected it loads the cache data and then
     * repaints the status, saved position and download menu for the episode on screen.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            WeakBinder binder = (WeakBinder)service;
            // As with the audio binder, get() may return null. In that case cacheBound is still
            // set, but nothing is loaded.
            cacheService = (AudioCacheService)binder.referent.get();
            cacheBound = true;
            if (cacheService != null) {
                // Loads the shared cache index and then this podcast's own cache file.
                // AudioCacheServiceReceiver only reacts to LOADED for these two names.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.selectFile("Podcast_1584720876_16f9c3673f_cache.dat");
                if (playlist != null) {
                    // getItem with currentTrackIndex is expected to give null for -1 or any other
                    // index without an item, so nothing is painted before showTrack has run.
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        updateStatusFromCache(item.uri);
                        if (audioService != null) {
                            // If the service is already on this track, bindSeekBar shows its live
                            // position. Restoring the saved position here would overwrite that, so
                            // it is only done for tracks that are not playing.
                            boolean isCurrentTrack = (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.trackIndex == currentTrackIndex);
                            if (!isCurrentTrack) {
                                restoreProgress(item.uri);
                            }
                        } else {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing cacheService makes canDownload, getCacheState and the menus fall back to
            // their no-cache answers.
            cacheBound = false;
            cacheService = null;
        }

    };
    /**
     * Each tick toggles currentTimeText between visible and invisible. blinkVisible holds the
     * state the next tick will apply, so two ticks give one full on-off cycle.
     */
    private Ticker blinkTimer = new Ticker(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkVisible) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }

    });
    /**
     * Flipped on every blink tick. It is false at first, so the first tick hides the label.
     */
    private boolean blinkVisible;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Used for the play button and, while not playing, for the whole buttons area. It plays the
     * shown track in the preferred playbackMode.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            playTrack(playbackMode);
            Podcast_1584720876_16f9c3673f_Episode.this.getActivityTitleForAnalytics();
        }

    }

    /**
     * Used for the pause button and, while playing, for the buttons area. pausePlayback ignores
     * the click unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }

    }
    /**
     * This item and the three below are captured in onCreateOptionsMenu and stay null until the
     * menu is created, which is why every update method checks for null.
     */
    private MenuItem gotoCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Looked up lazily, both by hideDownloadProgress and by the PROGRESS handler.
     */
    private ProgressBar downloadProgress;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * Polls the service once a second while it plays. It reschedules itself through
     * seekBar.postDelayed, so the loop ends as soon as playback stops, the service is unbound, or
     * onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // The position is only written when the service is on this playlist and this
                    // track, so a different episode's time never shows here. The loop still keeps
                    // running in that case.
                    boolean updateTime = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())
                            && audioService.trackIndex == currentTrackIndex);
                    if (updateTime) {
                        int progress = audioService.getPosition();
                        // A position of 0 or below shows "0:00". For example, 125000 is formatted
                        // by formatDurationMillis as the current time.
                        if (progress > 0) {
                            seekBar.setProgress(progress);
                            setCurrentTime(FormatUtils.formatDurationMillis(progress));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                    // Only Playing reschedules. A paused service gets one update and then the loop
                    // stops until bindSeekBar posts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }

    };

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584720876_16f9c3673f_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584720876_16f9c3673f_activity_title);

        // The stub is replaced by the episode_controls layout. setInflatedId(View.NO_ID) lets the
        // inflated root keep the id from its own layout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            View stubInflated = viewStub.inflate();
            if (stubInflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up only if it has not been looked up yet. Registering it for a
        // context menu makes a long press open the track menu built in onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved only while still -1, so a later onCreate on the same instance would not repeat
        // the lookup.
        if (activityIndex == -1) {
            String fullyQualifiedClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f";
            activityIndex = ActivityClassResolver.findActivityIndexByName(this, fullyQualifiedClassName);
        }

        // Restores the shown index. showTrack only runs here if a playlist already exists, and
        // otherwise onStart shows currentTrackIndex once it has the playlist.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (currentTrackIndex != -1) {
                    showTrack(currentTrackIndex);
                }
            }
        }

        // With a playlist but no index yet, the playlist is refreshed from the manager and the
        // intent's TRACK_INDEX is shown. showTrack ignores an index with no item, including the -1
        // default.
        if (playlist != null) {
            if (currentTrackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast_1584720876_16f9c3673f_PlaylistManager.getCurrentPlaylist();
                    showTrack(index);
                }
            }
        }

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // -1 asks applyColor to take the accent from the toolbar theme until a swatch arrives.
        applyColor(-1);
    }

    /**
     * A swatchColor of -1 means derive the color from the toolbar_theme attribute. If that
     * attribute resolves to 0, accentColor keeps its previous value. The color is then applied to
     * the play and pause icons with SRC_IN, which keeps each icon's shape and replaces its color,
     * and to five text labels.
     */
    private void applyColor(int swatchColor) {
        if (swatchColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                final int themeColor = ThemeUtils.getTextColor(this, toolbarTheme);
                accentColor = ThemeUtils.adjustColor(themeColor);
            }
        } else {
            accentColor = swatchColor;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(accentColor);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }

        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(accentColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int detailSwatchColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyColor(detailSwatchColor);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A playlist kept from an earlier start is reused. Only a null one is replaced from the
        // manager.
        if (playlist == null) {
            playlist = Podcast_1584720876_16f9c3673f_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // A known index, for example after a rotation or a restart, wins over the intent's
            // TRACK_INDEX.
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read on every start so that a change made on the preferences screen applies when the
        // user comes back.
        playbackMode = PodcastPreferences.getPlayerType(this);

        // bind audio service
        if (!audioBound && !audioStarted) {
            audioStarted = true;
            Intent intent = new Intent(getApplicationContext(), AudioService.class);
            intent.setAction("com.ixlerel.dev5495.app636482.audio.action.START");
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // start and bind cache service
        if (!cacheBound && !cacheStarted) {
            // The cache service is both started and bound. A started service keeps running after
            // onStop unbinds it, so queued downloads can finish. BIND_IMPORTANT raises its
            // priority while bound.
            cacheStarted = true;
            Intent intent = new Intent(getApplicationContext(), AudioCacheService.class);
            intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.action.START");
            startService(intent);
            bindService(intent, cacheConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectFile("Podcast_1584720876_16f9c3673f_cache.dat");
        }

        // register receiver
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (fileDownloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        // register receiver
        if (cacheServiceReceiver == null) {
            IntentFilter cacheServiceFilter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            cacheServiceFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            cacheServiceFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheServiceFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            cacheServiceFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            cacheServiceFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            cacheServiceFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            cacheServiceFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING");
            cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
            }
        }

        // Repaints the seek bar. With a bound service this gives the live position, and without
        // one it does nothing.
        bindSeekBar();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist currentPlaylist = Podcast_1584720876_16f9c3673f_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }
            int index = intent.getIntExtra("TRACK_INDEX", -1);
            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, cacheService);
        if (audioBound || audioStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
            audioService = null;
        }
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
        }
        // unregister receiver
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        // Clearing these makes later calls look the views up again. A null seekBar also ends the
        // progressUpdater loop on its next tick.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        stopBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // finish is called explicitly before the default back handling.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so that onCreate can restore the shown episode after a configuration change.
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoCurrentTrackItem != null) {
            // Goto current track is offered only when the service holds the same playlist and its
            // current index is a real track other than the shown one. For example, with index 5
            // playing and index 2 shown, the item is visible.
            if (playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int playingTrackIndex = playlist.getCurrentIndex();
                gotoCurrentTrackItem.setVisible(samePlaylist && playingTrackIndex != -1
                        && playingTrackIndex != currentTrackIndex);
            } else {
                gotoCurrentTrackItem.setVisible(false);
            }
        }
        // isDownloadable means the item allows download and is not cached yet. Download also needs
        // canDownload, and cancel needs a queued or running download.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isDownloadable() && !cacheService.isCached(fromUri)) {
                isDownloadable = true;
            }
            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!isDownloadable && cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId()) {
            case R.id.share:
                // Share text is "title (artist, album, date) uri", where each part is present only
                // if non-empty. For example, title "Ep 1" with artist "Host" and no album or date
                // gives "Ep 1 (Host) " followed by the source URI.
                String name = "";
                String shareName = getTitle().toString();
                if (playlist != null) {
                    AudioItem nowPlaying = playlist.getItem(currentTrackIndex);
                    if (nowPlaying != null) {
                        String title = nowPlaying.title;
                        String artist = nowPlaying.artist;
                        String album = nowPlaying.album;
                        String date = nowPlaying.date;
                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);
                        if (hasArtist || hasAlbum || hasDate) {
                            String info = " (";
                            if (hasArtist) {
                                info += artist;
                                if (hasAlbum) {
                                    info += ", " + album;
                                }
                                if (hasDate) {
                                    // A date that DateParser cannot parse is left out of the text.
                                    // One that parses is formatted as an abbreviated date using
                                    // the device locale.
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        String formattedDate = DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        info += ", " + formattedDate;
                                    }
                                }
                            } else if (hasAlbum) {
                                info += album;
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        String formattedDate = DateUtils.formatDateTime(this, dt.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                        info += ", " + formattedDate;
                                    }
                                }
                            } else if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    String formattedDate = DateUtils.formatDateTime(this, dt.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    info += formattedDate;
                                }
                            }
                            info += ")";
                            name = title + info;
                        } else {
                            name = title;
                        }
                        name += " ";
                        name += nowPlaying.uri;
                    }
                    // With a playlist, the share text always replaces the activity title, even
                    // when no item exists at the shown index.
                    shareName = name;
                }
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The text is wrapped in the listening_to string resource and sent as plain text
                // to whatever app the user picks.
                String listeningTo = getString(R.string.listening_to, shareName);
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                return true;

            case R.id.rewind:
                // Rewind needs the service on our playlist. It seeks the service, saves position 0
                // for the playlist's current item, and resets the seek bar only when that item is
                // the one on screen.
                if (isPlayerActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            cacheService.setRank(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;

            case R.id.stop:
                // Stop is sent as an intent action through startService and not as a direct method
                // call.
                if (isPlayerActive()) {
                    Intent intent = new Intent(getApplicationContext(), AudioService.class);
                    intent.setAction("com.ixlerel.dev5495.app636482.audio.action.STOP");
                    startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // Jumps to the playlist's current index, or shows a toast when there is no current
                // track or no playlist.
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        showTrack(trackIndex);
                    } else {
                        android.widget.Toast.makeText(this, R.string.no_current_track, android.widget.Toast.LENGTH_LONG).show();
                    }
                } else {
                    android.widget.Toast.makeText(this, R.string.error_no_playlist, android.widget.Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;

            case R.id.download:
                // A bound cache service is called directly. Otherwise the service is started with
                // a DOWNLOAD intent that carries the URI and AUTOPLAY set to false.
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent(getApplicationContext(), AudioCacheService.class);
                    serviceIntent.setAction("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD");
                    serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                return true;

            case R.id.cancel_download:
                // Cancel works only through a bound service. When it is unbound nothing is sent,
                // but the item is still reported as handled.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.delete:
                // Delete follows the same pattern as download, using a direct call when bound and
                // a DELETE intent otherwise.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent(getApplicationContext(), AudioCacheService.class);
                    serviceIntent.setAction("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE");
                    serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Skips ids that are already in the menu, so calling the builder again cannot add duplicates.
     * The ids 11 to 19 used with it are matched in onContextItemSelected.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleResource) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(Menu.NONE, itemId, Menu.NONE, titleResource);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = (item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri()));
            if (isDownloadable) {
                // Download and download-and-play appear only when downloads are enabled and the
                // state is not already queued, downloading, downloaded or playing.
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                String sourceUri = getCurrentUri();
                CacheState sourceState;
                // The stream choice appears only when the URI is in none of the active or finished
                // states, so an episode that is already streaming, downloading, downloaded,
                // playing or paused does not offer it again.
                boolean canStreamOnly = (cacheService != null
                && (sourceState = cacheService.getState(sourceUri)) != CacheState.STREAMING
                && sourceState != CacheState.DOWNLOADING
                && sourceState != CacheState.DOWNLOADED
                && sourceState != CacheState.PLAYING
                && sourceState != CacheState.PAUSED);
                if (canStreamOnly) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }
                // isPlayingThisTrack compares only playlist and index, so the extra isPlaying and
                // isPaused checks decide between pause and stop.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            } else {
                // Non-downloadable or already cached items go straight to play, pause and stop.
                // Play is offered unless this track is currently playing.
                if (audioService != null) {
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isPlayingThisTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // Here audioService is null, so isPlayingThisTrack is false and the condition
                    // short-circuits before audioService is used. Play is always added.
                    if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            // Rewind is offered only when the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Download and play. A PendingIntent that plays this track is handed to the cache
            // service to fire when the download finishes. A fresh request code from
            // RequestCodeFactory keeps separate tracks from reusing one PendingIntent, because the
            // system treats intents with an equal request code and equal content as the same
            // PendingIntent.
            case 11:
                if (playlist != null) {
                    final AudioItem audioItem = playlist.getItem(currentTrackIndex);
                    if (audioItem != null) {
                        final String title = audioItem.title;
                        final int requestCode = RequestCodeFactory.next();
                        final PendingIntent playIntent = Podcast_1584720876_16f9c3673f.createPlayPendingIntent(this, playlist, currentTrackIndex, title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent serviceIntent = new Intent(getApplicationContext(), AudioCacheService.class);
                            serviceIntent.setAction("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD");
                            serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                            serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", playIntent);
                            startService(serviceIntent);
                        }
                        Podcast_1584720876_16f9c3673f_Episode.this.getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    Intent serviceIntent = new Intent(getApplicationContext(), AudioCacheService.class);
                    serviceIntent.setAction("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD");
                    serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Same steps as the toolbar rewind, seeking to 0 and saving the position, with the UI
            // reset only if this track is playing.
            case 18:
                if (isPlayerActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        if (audioItem != null) {
                            cacheService.setRank(audioItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                break;
            // Streams no matter what the saved preference is.
            case 14:
                playTrack(PlayerType.STREAM);
                Podcast_1584720876_16f9c3673f_Episode.this.getActivityTitleForAnalytics();
                break;
            // Plays using the saved preference, so an uncached downloadable episode may be
            // downloaded first and not streamed.
            case 15:
                playTrack(playbackMode);
                Podcast_1584720876_16f9c3673f_Episode.this.getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the service is on this track, even though the menu
                // offered it only in that case.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlayerActive()) {
                    Intent intent = new Intent(getApplicationContext(), AudioService.class);
                    intent.setAction("com.ixlerel.dev5495.app636482.audio.action.STOP");
                    startService(intent);
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent serviceIntent = new Intent(getApplicationContext(), AudioCacheService.class);
                    serviceIntent.setAction("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE");
                    serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    startService(serviceIntent);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Looks the view up only while the field is null. The field is cleared in onStop and set again
     * by bindSeekBar.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the service is bound and holds our playlist, whichever track it is on and whatever
     * its state.
     */
    private boolean isPlayerActive() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Uses the playlist's own current index and needs no bound service.
     */
    private boolean isCurrentTrack() {
        return (playlist != null && playlist.getCurrentIndex() == currentTrackIndex);
    }

    /**
     * Matches playlist and track index but not the player state, so it is also true when the
     * service is paused or stopped on this track.
     */
    private boolean isPlayingThisTrack() {
        return (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == currentTrackIndex);
    }

    /**
     * False when the cache service is unbound. Otherwise it is true for any state other than
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING, for example NONE or CANCELLED.
     */
    private boolean canDownload(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        CacheState cacheState = cacheService.getState(fromUri);
        return (cacheState != CacheState.QUEUED
                && cacheState != CacheState.DOWNLOADING
                && cacheState != CacheState.DOWNLOADED
                && cacheState != CacheState.PLAYING);
    }

    /**
     * Used by updateDownloadMenuItems for the cancel item. A queued download gives false here.
     */
    private boolean isDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        return (cacheService.getState(fromUri) == CacheState.DOWNLOADING);
    }

    /**
     * Unlike isDownloading, this also counts QUEUED, so cancel is offered before the transfer
     * begins.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null) {
            return false;
        }
        final CacheState cacheState = cacheService.getState(fromUri);
        return cacheState == CacheState.QUEUED
                || cacheState == CacheState.DOWNLOADING;
    }

    /**
     * Marks the URI as PAUSED in the cache service before asking the audio service to pause, so
     * the cache status is already updated when the state broadcast arrives.
     */
    private void pausePlayback() {
        boolean trackIsPlaying = (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == currentTrackIndex);
        if (audioService != null && playlist != null && trackIsPlaying) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheState.PAUSED);
            }
            Intent intent = new Intent(getApplicationContext(), AudioService.class);
            intent.setAction("com.ixlerel.dev5495.app636482.audio.action.PAUSE");
            startService(intent);
        }
    }

    /**
     * The seek bar position is used as the resume point for playTrack. It is 0 when the view
     * cannot be found.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return seekBar.getProgress();
        }
        return 0;
    }

    /**
     * Decides how to play the shown episode. Local files and streamable items play directly. Cached
     * downloadable episodes play from the cache. Uncached ones either stream or are queued for
     * download, depending on playerType. Every play path sends PLAY with the track index, player
     * type 2 and the seek bar position, and saves that position in the cache service.
     */
    private void playTrack(PlayerType playerType) {
        // isValidIndex rejects -1 and out-of-range indexes, so nothing is sent before showTrack
        // has set a track.
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            if (audioService != null) {
                // The service gets our playlist with autoStart set before the PLAY intent arrives,
                // so the TRACK_INDEX extra refers to this playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                if (item.isLocalFile() || item.isStreamable()) {
                    Intent intent = new Intent(getApplicationContext(), AudioService.class);
                    intent.setAction("com.ixlerel.dev5495.app636482.audio.action.PLAY");
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                    final int seek = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seek);
                    if (cacheService != null) {
                        cacheService.setRank(item.uri, seek);
                    }
                    // The status is set right away, and the state broadcasts correct it later.
                    setStatusText(CacheState.PLAYING);
                    startPlayerIntent(intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.uri)) {
                            Intent intent = new Intent(getApplicationContext(), AudioService.class);
                            intent.setAction("com.ixlerel.dev5495.app636482.audio.action.PLAY");
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                            final int seek = getSeekPosition();
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seek);
                            cacheService.setRank(item.uri, seek);
                            // If the service is already streaming this same URI, the status keeps
                            // saying streaming even though a cached copy exists.
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                setStatusText(CacheState.STREAMING);
                            } else {
                                setStatusText(CacheState.PLAYING);
                            }
                            startPlayerIntent(intent);
                        } else {
                            if (playerType == PlayerType.STREAM) {
                                Intent intent = new Intent(getApplicationContext(), AudioService.class);
                                intent.setAction("com.ixlerel.dev5495.app636482.audio.action.PLAY");
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                                final int seek = getSeekPosition();
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seek);
                                cacheService.setRank(item.uri, seek);
                                // If the service already plays this URI from the cache, the status
                                // says playing and not streaming.
                                if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri)
                                        && audioService.isPlayingFromCache()) {
                                    setStatusText(CacheState.PLAYING);
                                } else {
                                    setStatusText(CacheState.STREAMING);
                                }
                                startPlayerIntent(intent);
                            } else {
                                // Download mode. The saved position is kept so playback can resume
                                // there, and enqueueDownload is called with true, so the cache
                                // service plays the episode when the download ends. A false return
                                // means the download did not start.
                                if (canDownload(item.uri)) {
                                    final String track = item.uri;
                                    if (track != null && track.length() > 0) {
                                        // With no storage available nothing is queued and a toast
                                        // explains why.
                                        if (AppSettings.isStorageAvailable()) {
                                            cacheService.setRank(item.uri, getSeekPosition());
                                            if (!cacheService.enqueueDownload(track, true)) {
                                                android.widget.Toast.makeText(this, R.string.error_unable_to_start_download, android.widget.Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            android.widget.Toast.makeText(this, R.string.error_external_storage_not_available, android.widget.Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Without a bound cache service no download or cached-playback decision
                        // can be made, so only a toast is shown.
                        android.widget.Toast.makeText(this, R.string.error_unable_to_access_cache, android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the shown item's uri. It returns an empty string when there is no playlist or
     * item, and isCurrentUri rejects empty URIs.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Needs a non-empty URI that equals the shown one. Null or empty input always gives false.
     */
    private boolean isCurrentUri(final String fromUri) {
        return (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri()));
    }

    /**
     * STOPPED and READY clear the line and are not displayed. Every other state shows its own
     * getLabel.
     */
    private void setStatusText(CacheState cacheState) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (cacheState == CacheState.STOPPED || cacheState == CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(cacheState.getLabel(this));
            }
        }
    }

    /**
     * NONE when the cache service is unbound, just as getCacheStateOr treats an unbound service.
     */
    private CacheState getCacheState(String fromUri) {
        if (cacheService != null) {
            return cacheService.getState(fromUri);
        }
        return CacheState.NONE;
    }

    /**
     * Shows free text such as progress or error messages in the same label that setStatusText
     * uses.
     */
    private void setStatusMessage(final String statusMessage) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusMessage);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Makes trackIndex the shown episode only if the playlist has an item there. The header, date,
     * description, status, saved position and total time are filled in, and then the menus and
     * play state are refreshed. An index with no item leaves everything unchanged.
     */
    private void showTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                currentTrackIndex = trackIndex;
                String title = item.title;
                String description = item.description;
                String artist = "";
                String date = item.date;
                // A parseable date becomes relative text measured from now, rounded to minutes
                // with abbreviated units. An unparseable date is shown as given.
                if (date != null && date.length() > 0) {
                    Date dt = DateParser.parse(date);
                    Date now = new Date();
                    if (dt != null) {
                        date = DateUtils.getRelativeTimeSpanString(dt.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                }
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                // track
                final TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The shown position is 1-based. For example, index 0 of a 5-item playlist
                    // passes 1 and 5 to the x_of_y string.
                    final String fmt = getString(R.string.x_of_y, currentTrackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(fmt);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }

                final TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(date);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A null description shows the no_description text, while an empty one is
                    // shown as it is.
                    if (description != null) {
                        descriptionText.setText(description);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }

                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                // artist starts as "" and nothing in this method sets it, so the artist heading,
                // line and text take the GONE branch.
                if (artist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // The status comes from the cache first. The progress bar stays only while this
                // URI is downloading, so it does not carry over from another episode.
                updateStatusFromCache(item.uri);
                CacheState cacheState = getCacheState(item.uri);
                if (cacheState != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Only a positive duration changes the labels. Multiplying by 1000 puts the seek
                // bar in the same units as the positions shown with formatDurationMillis, so a
                // duration of 90 gives a max of 90000.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                restoreProgress(item.uri);
                // These run last so they see the new currentTrackIndex.
                updateGotoItem();
                updateDownloadMenuItems();
                syncPlaybackState();

                Podcast_1584720876_16f9c3673f_Episode.this.getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityClassResolver.getActivityTitle(this, activityIndex)).append(")");
            }
        }
    }

    /**
     * Shows goto current track when the service is on our playlist and its current index differs
     * from the shown one. The menu is invalidated only when visibility actually changes, which
     * avoids needless rebuilds.
     */
    private void updateGotoItem() {
        if (gotoCurrentTrackItem != null) {
            boolean visible = gotoCurrentTrackItem.isVisible();
            boolean show = (audioService != null && currentTrackIndex != -1
                    && isPlayerActive() && !isCurrentTrack());
            if (visible != show) {
                gotoCurrentTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Updates the download, cancel and delete items for the shown URI and invalidates the menu
     * only if one of them changed. The invalidation reruns onPrepareOptionsMenu, whose rules then
     * set the final visibility.
     */
    private void updateDownloadMenuItems() {
        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            boolean menuHasChanged = false;
            boolean isDownloadable = false;
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null && item.isDownloadable() && !cacheService.isCached(fromUri)) {
                isDownloadable = true;
            }
            if (downloadItem != null) {
                boolean isVisible = downloadItem.isVisible();
                boolean show = (isDownloadable && canDownload(fromUri));
                if (isVisible != show) {
                    menuHasChanged = true;
                    downloadItem.setVisible(show);
                }
            }
            if (cancelDownloadItem != null) {
                boolean isVisible = cancelDownloadItem.isVisible();
                boolean show = (isDownloadable && isDownloading(fromUri));
                if (isVisible != show) {
                    menuHasChanged = true;
                    cancelDownloadItem.setVisible(show);
                }
            }
            if (deleteItem != null) {
                boolean isVisible = deleteItem.isVisible();
                boolean show = (!isDownloadable && cacheService.isCached(getCurrentUri()));
                if (isVisible != show) {
                    menuHasChanged = true;
                    deleteItem.setVisible(show);
                }
            }
            if (menuHasChanged) {
                supportInvalidateOptionsMenu();
            }
        } else {
            boolean menuHasChanged = false;

            if (downloadItem != null && downloadItem.isVisible()) {
                menuHasChanged = true;
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                menuHasChanged = true;
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null && deleteItem.isVisible()) {
                menuHasChanged = true;
                deleteItem.setVisible(false);
            }

            if (menuHasChanged) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Returns the cache state, or the fallback when the cache has nothing for the URI or is
     * unbound. For example, while unbound, getCacheStateOr(uri, PLAYING) returns PLAYING.
     */
    private CacheState getCacheStateOr(final String fromUri, CacheState or) {
        CacheState cacheState = CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getState(fromUri);
        }
        if (cacheState != CacheState.NONE) {
            return cacheState;
        } else {
            return or;
        }
    }

    /**
     * Brings the buttons, blink and status in line with the service's player state on this track,
     * using the same per-state steps as the STATE_CHANGED handler.
     */
    private void syncPlaybackState() {
        // sync play button
        if (isPlayingThisTrack()) {
            updatePlayPauseButtons(audioService.isPlaying());

            PlayerState state = audioService.getPlayerState();
            if (state == PlayerState.Playing) {
                bindSeekBar();
                startBlink();
                // A known cache state such as STREAMING or DOWNLOADED is shown in preference to
                // the plain Playing label.
                setStatusText(getCacheStateOr(getCurrentUri(), CacheState.PLAYING));
            } else if (state == PlayerState.Paused) {
                stopBlink();
                setStatusText(CacheState.PAUSED);
            } else if (state == PlayerState.Stopped) {
                resetProgress();
                startBlink();
                setStatusText(getCacheStateOr(getCurrentUri(), CacheState.STOPPED));
            } else if (state == PlayerState.Preparing) {
                startBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    // The buffering text appears only for downloadable items that are not cached,
                    // which are the ones being streamed while preparing.
                    if (item != null && item.isDownloadable()
                            && (cacheService == null || !cacheService.isCached(item.uri))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }
        } else {
            updatePlayPauseButtons(false);
            startBlink();
        }
    }

    /**
     * Does nothing while the cache service is unbound. STOPPED and READY clear the line through
     * setStatusText.
     */
    private void updateStatusFromCache(String fromUri) {
        if (cacheService != null) {
            CacheState cacheState = cacheService.getState(fromUri);
            setStatusText(cacheState);
        }
    }

    /**
     * Only a positive saved position is applied. A position of 0 leaves the seek bar and time
     * label unchanged.
     */
    private void restoreProgress(String fromUri) {
        if (cacheService != null) {
            int seekPosition = cacheService.getRank(fromUri);
            if (seekPosition > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                }
            }
        }
    }

    /**
     * Used on Stopped and on state changes for other items. The label is reset even when the seek
     * bar cannot be found.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, because onStop clears it. The live duration and position
     * are used when the service can seek and is on this track. Otherwise the position saved in the
     * cache service is shown, or 0 when there is none.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == currentTrackIndex;
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatDurationMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDurationMillis(duration));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the once-a-second progressUpdater loop only while the service plays.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if (cacheService != null && item != null) {
                    int progress = cacheService.getRank(item.uri);
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // A new listener is set on every call. Changes made by code arrive with fromUser false
            // and are ignored, so only user drags seek or save.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            boolean isSamePlaylist = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                            boolean isCurrentTrack = isSamePlaylist && audioService.trackIndex == currentTrackIndex;
                            // A drag seeks the service only when it is on this track. The time
                            // label and saved position are updated in either case, so the next
                            // play starts from the dragged point through getSeekPosition.
                            if (isCurrentTrack) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatDurationMillis(progress));
                            if (cacheService != null) {
                                cacheService.setRank(getCurrentUri(), progress);
                            }
                        }
                    }
                }

                /**
                 * Notification that the user has started a touch gesture. Clients may want to use this
                 * to disable advancing the seekbar.
                 *
                 * @param seekBar The SeekBar in which the touch gesture began
                 */
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                /**
                 * Notification that the user has finished a touch gesture. Clients may want to use this
                 * to re-enable advancing the seekbar.
                 *
                 * @param seekBar The SeekBar in which the touch gesture began
                 */
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

            });
            // The pause look is shown only when the service is playing this exact track.
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }

    /**
     * Shows exactly one of play or pause and points the surrounding buttons area at the matching
     * listener, so a tap anywhere there toggles playback.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying
                    ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks the label up lazily and ignores the call if the view is missing.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    /**
     * The same view is the one blinkTimer toggles, so a text update does not change its
     * visibility.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * startService keeps the audio service running after this screen unbinds. Binding is requested
     * only if not yet bound, and otherwise the seek bar is refreshed against the already bound
     * service.
     */
    private void startPlayerIntent(Intent intent) {
        // start audio service
        startService(intent);
        // bind audio service, if needed
        if (!audioBound) {
            audioStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    /**
     * Stops toggling and leaves the label in whatever visibility the last tick gave it.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
    }

    /**
     * Needs currentTimeText, which exists only after setCurrentTime has looked it up. The label is
     * made visible immediately, and blinking then continues from the timer.
     */
    private void startBlink() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Receives download broadcasts and applies only those whose FROM_URI equals the shown URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        long progressBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.TOTAL_BYTES", 0);
                        // With a known total, the status shows progress of total, and the bar
                        // stays visible until the progress reaches the total. For example, 500 of
                        // 1000 bytes is visible, and 1000 of 1000 hides the bar. An unknown total
                        // of 0 shows only the byte count.
                        if (totalBytes > 0) {
                            String status = FormatUtils.formatByteProgress(context, progressBytes,
                                    totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusMessage(status);
                            int progress = FormatUtils.toIntExact(progressBytes);
                            int max = FormatUtils.toIntExact(totalBytes);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(max);
                                downloadProgress.setProgress(progress);
                                downloadProgress.setVisibility(progress < max
                                        ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            String status = FormatUtils.formatByteSize(context, progressBytes,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusMessage(status);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusText(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                        // A non-empty message from the sender is shown inside error_message, and
                        // an empty one falls back to the generic ERROR text.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }

    }

    /**
     * Receives playback broadcasts from AudioService: state changes, position updates, track
     * changes and errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                final String stateString = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                final int playerType = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
                final AudioItem incomingItem = intent.getParcelableExtra("com.ixlerel.dev5495.app636482.extra.CURRENT_ITEM");
                // The new state is applied only when the sender is player type 2, the item is our
                // playlist's current item, and that item is the one shown. Any other case resets
                // the seek bar, shows play and restarts blinking.
                if (playerType == 2 && playlist != null && incomingItem != null
                        && playlist.getCurrentIndex() == currentTrackIndex
                        && incomingItem.isSameItem(playlist.getCurrentItem())) {
                    // stateString must be the name of a PlayerState constant, because Enum.valueOf
                    // throws for any other name or for null.
                    PlayerState playerState = PlayerState.valueOf(stateString);
                    updatePlayPauseButtons(playerState == PlayerState.Playing);
                    if (playerState == PlayerState.Playing) {
                        bindSeekBar();
                        startBlink();
                        setStatusText(getCacheStateOr(getCurrentUri(), CacheState.PLAYING));
                    } else if (playerState == PlayerState.Paused) {
                        stopBlink();
                        setStatusText(CacheState.PAUSED);
                    } else if (playerState == PlayerState.Stopped) {
                        resetProgress();
                        startBlink();
                        setStatusText(getCacheStateOr(getCurrentUri(), CacheState.STOPPED));
                    } else if (playerState == PlayerState.Preparing) {
                        startBlink();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrackIndex);
                            if (item != null && item.isDownloadable()
                                    && (cacheService == null || !cacheService.isCached(item.uri))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                    // The goto item is refreshed only on Playing, when the playing index may have
                    // moved.
                    if (PlayerState.valueOf(stateString) == PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    startBlink();
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
                // The position is applied only for the shown URI, from the FILE extra. It is also
                // saved so the screen can resume there later.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
                if (isCurrentUri(fromUri)) {
                    int progress = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setRank(fromUri, progress);
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // no-op
            } else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track. showTrack ignores an index with no item,
                // including the -1 default.
                int trackIndex = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", -1);
                if (trackIndex != currentTrackIndex && isPlayerActive()) {
                    showTrack(trackIndex);
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                if (audioService != null) {
                    setStatusText(CacheState.ERROR);
                }
            }
        }

    }

    /**
     * Receives cache service broadcasts and updates only when the URI or file name matches what
     * this screen uses.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Refreshes the menu when either of the two cache files loaded by the cache connection
            // has finished loading.
            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat")
                        || fileName.equals("Podcast_1584720876_16f9c3673f_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike. The progress bar is hidden,
                // the menu refreshed and the status set to DOWNLOADED.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        setStatusText(CacheState.DOWNLOADED);
                        if (cacheService != null && playlist != null) {
                            // -1 marks that no service position is known, in which case setState
                            // is used without a position. Otherwise the playing position is stored
                            // along with DOWNLOADED.
                            int position = -1;
                            if (isPlayingThisTrack()) {
                                position = audioService.getPosition();
                            }
                            if (position != -1) {
                                cacheService.setRankAndState(fromUri, position, CacheState.DOWNLOADED);
                            } else {
                                cacheService.setState(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Shows the deleted message and, after 4500 ms, replaces it with the
                        // player state when playing or paused, or with the cache state otherwise.
                        Podcast_1584720876_16f9c3673f_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            setStatusText(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            setStatusText(CacheState.PAUSED);
                                        } else {
                                            if (cacheService != null) {
                                                setStatusText(cacheService.getState(getCurrentUri()));
                                            }
                                        }
                                    } else if (cacheService != null) {
                                        setStatusText(cacheService.getState(getCurrentUri()));
                                    }
                                    updateDownloadMenuItems();
                                }

                            }, 4500L);
                        }
                        android.widget.Toast.makeText(Podcast_1584720876_16f9c3673f_Episode.this, context.getString(R.string.downloaded_file_deleted), android.widget.Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        setStatusText(CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            setStatusText(CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // Status changes carry the URI in the FILE extra, not FROM_URI. STATUS must name a
                // CacheState constant, and a null one is ignored.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        final String fromStatus = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATUS");
                        if (fromStatus != null) {
                            CacheState cacheState = CacheState.valueOf(fromStatus);
                            setStatusText(cacheState);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }

    }

}
