/*
 * Shows one episode of a podcast playlist and lets the user play, pause, seek, rewind, stream,
 * download, cancel or delete it. onStart binds AudioService for playback and AudioCacheService for
 * offline copies, and registers three local broadcast receivers; onStop saves cache state, unbinds
 * both services and unregisters the receivers. trackIndex selects the shown item of playlist, and
 * loadTrack fills every view from that item. Each receiver handles a broadcast only when its URI
 * or track matches the shown episode, using getCurrentUri. User actions call a bound service
 * directly, or send a start-service intent with the same extras when it is not yet bound.
 */
package com.ixlerel.dev5495.app636482;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

import com.ixlerel.dev5495.app636482.AudioService.PlayerState;
import com.ixlerel.dev5495.app636482.CacheItem.CacheState;

import java.util.Date;

/**
 * Detail screen for a single episode. Most view fields are found lazily and cached, and the
 * service fields stay null between onStop and the next onServiceConnected, so nearly every method
 * checks them for null before use.
 */
public class Podcast_1584720800_565b5bdbc4_Episode extends AndromoActivity {
    //region Static members

    private static final int MENU_ITEM_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_ITEM_DOWNLOAD = 12;
    private static final int MENU_ITEM_CANCEL_DOWNLOAD = 13;
    private static final int MENU_ITEM_STREAM = 14;
    private static final int MENU_ITEM_PLAY = 15;
    private static final int MENU_ITEM_PAUSE = 16;
    private static final int MENU_ITEM_STOP = 17;
    private static final int MENU_ITEM_REWIND = 18;
    private static final int MENU_ITEM_DELETE = 19;

    /**
     * Private, and never reassigned in this class, so it stays true. A false value would hide the
     * download, cancel and delete options menu items and leave the download entries out of the
     * context menu.
     */
    private static boolean downloadOptionEnabled = true;
    /**
     * Shared by every instance of this screen, and consulted only through isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    //endregion

    //region Private members

    private Playlist playlist;
    /**
     * Index of the shown item in playlist, or -1 before any track is loaded. Only loadTrack
     * changes it, and only when the playlist really has an item at the new index. It is saved
     * under "Track" and read back in onCreate.
     */
    private int trackIndex = -1;
    /**
     * audioServiceBound is set once onServiceConnected gets a live service. audioServiceStarting
     * is set before bindService, so a second onStart or startPlaybackService does not bind twice
     * while the connection is pending. onStop resets both.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarting;
    /**
     * Null until audioServiceConnection connects, and cleared again in onStop and
     * onServiceDisconnected. Code that calls it directly checks it first, or is reached only after
     * isPlayingThisPlaylist or isPlayingThisTrack has returned true, which implies it is non-null.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Bound service that keeps per-URI cache state and saved positions. When it is null, download
     * and delete requests go through start-service intents instead, and download-related menu
     * items are hidden.
     */
    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private boolean audioCacheStarting;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Obtained in onCreate, so it already exists when onStart registers the receivers and onStop
     * unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;
    private boolean shareMenuVisible = true;
    /**
     * Reloaded from PodcastPreferences on every onStart. In playTrack it decides between streaming
     * and downloading when a remote episode is not cached yet. The Stream context item overrides
     * it with STREAM for a single play.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * Created on the thread that builds the activity, which is the main thread. The delayed status
     * restore after a delete therefore runs where views may be touched.
     */
    private final Handler handler = new Handler();
    private int swatchColor;
    /**
     * Tint shared by the play and pause icons and the time, status, track and date text.
     * applyToolbarColor recomputes it, and onCreate calls that before the views are seen.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Kept as single instances so that setPlayingState can swap which one the whole buttons area
     * uses, without allocating a new listener on every state change.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Lazily found view caches. statusText is cleared in onStop and found again on the next status
     * update.
     */
    private TextView statusText;
    private ProgressBar downloadProgress;

    /**
     * Captured in onCreateOptionsMenu and null before the menu exists. updateGoToItem and
     * updateDownloadItems skip any that are still null.
     */
    private MenuItem goToCurrentTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Cached seek bar. onStop nulls it, which also ends the progressRunnable loop, and
     * updateSeekBar always finds it again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The area holding the play and pause buttons. It gets a context menu, and its click listener
     * follows the playing state.
     */
    private View buttonsView;

    //endregion

    //region Protected/Public members

    int activityIndex = -1;

    //endregion

    //region AudioServiceReceiver nested class

    /**
     * Represents receiver for Audio Service broadcast messages.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Dispatches playback broadcasts by action. Each branch ignores events that do not concern
         * the track shown on this screen.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A state change is applied only when it comes from player type 2, the type this
            // screen sets. The service's playlist position must also be on the shown track, and
            // the broadcast item must equal the playlist's current item. Any other state change
            // means this episode is not the one playing, so the screen falls back to a stopped
            // look.
            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                String newState = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
                AudioItem current = intent.getParcelableExtra("com.ixlerel.dev5495.app636482.extra.CURRENT_ITEM");
                if (playerType == 2 && playlist != null && current != null
                        && playlist.getCurrentIndex() == trackIndex
                        && current.isSameItem(playlist.getCurrentItem())) {
                    // PlayerState.valueOf throws if the STATE extra is missing or is not a
                    // constant name, so the sender must always include a valid state.
                    PlayerState playerState = PlayerState.valueOf(newState);
                    setPlayingState(playerState == PlayerState.Playing);
                    if (playerState == PlayerState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // getCacheStateOrDefault keeps a more specific cache state, such as
                        // DOWNLOADED, and shows PLAYING only when the cache reports NONE or is not
                        // bound.
                        setCacheStatus(getCacheStateOrDefault(getCurrentUri(), CacheState.PLAYING));
                    }
                    else if (playerState == PlayerState.Paused) {
                        // While paused, the current time blinks, and the status label says paused
                        // whatever the cache state is.
                        startBlinking();
                        setCacheStatus(CacheState.PAUSED);
                    }
                    else if (playerState == PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        setCacheStatus(getCacheStateOrDefault(getCurrentUri(), CacheState.STOPPED));
                    }
                    else if (playerState == PlayerState.Preparing) {
                        // Buffering text is shown only for a remote item with no cached copy,
                        // because a local or cached file starts without buffering.
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(trackIndex);
                            if (item != null && item.isDownloadable()) {
                                boolean isCached = (audioCacheService != null)
                                        && audioCacheService.isCached(item.uri);
                                if (!isCached) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // The go-to-current-track item can change as soon as playback starts, so its
                    // visibility is refreshed here.
                    if (playerState == PlayerState.Playing) {
                        updateGoToItem();
                    }
                }
                else {
                    // Another episode or player owns playback, so this screen shows zero progress,
                    // the play button and a steady time label.
                    resetSeekBar();
                    setPlayingState(false);
                    stopBlinking();
                }
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are in milliseconds, the same unit as the seek bar maximum set from
                // getDuration or from duration times 1000. Each accepted update is also stored in
                // the cache service, so reopening the episode resumes at the last reported point.
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
                if (isCurrentUri(uri)) {
                    int position = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        // The field can be used directly because getSeekBar has just filled it.
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    }
                    if (audioCacheService != null) {
                        audioCacheService.setRank(uri, position);
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
                // The service moved along this playlist, so the screen follows it. When the index
                // equals the shown one, nothing is reloaded, which avoids redrawing every view for
                // no change.
                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", -1);
                if (newTrackIndex != trackIndex && isPlayingThisPlaylist()) {
                    loadTrack(newTrackIndex);
                }
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                // An error is shown only while a player is bound. The status keeps the ERROR label
                // until the next state or cache update replaces it.
                if (audioService != null) {
                    setCacheStatus(CacheState.ERROR);
                }
            }
        }
    }

    //endregion

    //region AudioCacheServiceReceiver nested class

    /**
     * Represents receiver for Audio Cache Service broadcast messages.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        /**
         * Reacts to cache-service broadcasts. Apart from LOADED, every branch needs a non-empty
         * URI equal to getCurrentUri, so nothing ever matches the empty string returned when no
         * track is loaded.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the two cache files that this screen asks to load, in onStart and in the cache
            // connection, trigger a refresh of the download menu items.
            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                if (fileName != null) {
                    if (fileName.equals("audio_cache.dat")
                            || fileName.equals("Podcast_1584720800_565b5bdbc4_cache.dat")) {
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // The episode is now stored locally, so the progress bar goes away and the status
                // shows DOWNLOADED. The player's current position is saved together with the
                // state, so a later play resumes there. The value -1 marks that the player is not
                // on this episode, and in that case only the state is written.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        hideDownloadProgress();
                        updateDownloadItems();
                        setCacheStatus(CacheState.DOWNLOADED);
                        if (fromUri != null && audioCacheService != null
                                && playlist != null) {
                            int seekPosition = -1;
                            AudioService as = audioService;
                            if (isPlayingThisTrack()) {
                                seekPosition = as.getPosition();
                            }
                            if (seekPosition != -1) {
                                audioCacheService.setRankAndState(fromUri, seekPosition,
                                        CacheState.DOWNLOADED);
                            }
                            else {
                                audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
                            }
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                // After a delete, the status shows a deleted message and a toast appears. After
                // 4500 ms the status goes back to the player state if a player is bound and
                // playing or paused, otherwise to the cache state, and the menu is refreshed.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        setStatusText(context.getString(R.string.status_deleted));
                        if (handler != null) {
                            // The runnable reads the service fields when it runs, not when it is
                            // posted, so it sees whatever is bound 4.5 seconds later, and
                            // null-checks both.
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    AudioService as = audioService;
                                    if (as != null) {
                                        if (as.isPlaying()) {
                                            setCacheStatus(CacheState.PLAYING);
                                        }
                                        else if (as.isPaused()) {
                                            setCacheStatus(CacheState.PAUSED);
                                        }
                                        else if (audioCacheService != null) {
                                            setCacheStatus(audioCacheService.getState(getCurrentUri()));
                                        }
                                    }
                                    else if (audioCacheService != null) {
                                        setCacheStatus(audioCacheService.getState(getCurrentUri()));
                                    }
                                    updateDownloadItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast_1584720800_565b5bdbc4_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        // A cancelled download shows the CANCELLED label and brings the download
                        // item back, because canDownload allows that state.
                        setCacheStatus(CacheState.CANCELLED);
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        // A non-empty error message from the service is shown in the status text.
                        // Without one, the generic ERROR label is used.
                        final String error = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            setStatusText(context.getString(R.string.error_message, error));
                        }
                        else {
                            setCacheStatus(CacheState.ERROR);
                        }
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the URI under the FILE extra rather than FROM_URI. The state
                // name has to be a CacheState constant, or valueOf throws.
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fileName.equals(currentUri)) {
                        final String strState = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATUS");
                        if (strState != null) {
                            CacheState state = CacheState.valueOf(strState);
                            setCacheStatus(state);
                            updateDownloadItems();
                        }
                    }
                }
            }
        }
    }

    //endregion

    //region FileDownloaderReceiver nested class

    /**
     * Represents receiver for File Downloader broadcast messages.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        /**
         * Follows the byte-level progress, cancellation and errors of the file download for the
         * shown episode.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        long progress = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.PROGRESS_BYTES", 0L);
                        long max = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.TOTAL_BYTES", 0L);
                        // With a known total, the status shows x of y and the progress bar tracks
                        // the bytes. For example, 5,000,000 of 10,000,000 bytes leaves the bar
                        // visible at half, and 10,000,000 of 10,000,000 hides it. With a total of
                        // 0, which is also the default when the extra is missing, only the byte
                        // count so far is shown.
                        if (max > 0L) {
                            String text = FormatUtils.formatByteProgress(context, progress, max,
                                    context.getString(R.string.downloading_x_of_y_bytesize));
                            setStatusText(text);
                            // ProgressBar accepts only int values, so both byte counts go through
                            // FormatUtils.toIntExact before use.
                            int iprogress = FormatUtils.toIntExact(progress);
                            int imax = FormatUtils.toIntExact(max);
                            // The progress bar is looked up on first use, because it may not have
                            // been touched since the layout was inflated.
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(
                                        R.id.download_progress);
                            }
                            if (downloadProgress != null) {
                                downloadProgress.setMax(imax);
                                downloadProgress.setProgress(iprogress);
                                downloadProgress.setVisibility(
                                        (iprogress < imax ? View.VISIBLE : View.GONE));
                            }
                        }
                        else {
                            String text = FormatUtils.formatByteSize(context, progress,
                                    context.getString(R.string.downloading_x_bytesize));
                            setStatusText(text);
                        }
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // Cancelling clears the progress bar as well as the status, unlike the cache
                // service's CANCELLED branch, which leaves the bar as it is.
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        setCacheStatus(CacheState.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    String currentUri = getCurrentUri();
                    if (fromUri.equals(currentUri)) {
                        final String error = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            // The download error text replaces the status, the progress bar is
                            // hidden, and the menu items are recomputed from the cache state.
                            setStatusText(context.getString(R.string.error_message, error));
                        }
                        else {
                            setCacheStatus(CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadItems();
                    }
                }
            }
        }
    }

    //endregion

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent activity classes come from the activity_000_classes string array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    //region AndromoActivity implementation

    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource that onCreate puts in the toolbar.
        return getString(R.string.Podcast_1584720800_565b5bdbc4_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // Fixed category label for analytics events from this screen.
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

    //endregion

    //region Overridden methods

    @Override
    protected void setContentView() {
        // Layout for this screen. onCreate expects it to contain the music_controls stub, and
        // expects the player views it looks up to be part of the inflated content.
        setContentView(R.layout.audio_episode_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Wires the controls, restores or reads the track index, and loads the ad. Services and
        // receivers are left to onStart.
        super.onCreate(savedInstanceState);

        // Must be obtained before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1584720800_565b5bdbc4_activity_title);
        // The controls stub is replaced by episode_controls. Setting NO_ID as the inflated id lets
        // the inflated root keep the id declared in that layout.
        ViewStub renderedStub = (ViewStub) findViewById(R.id.music_controls);
        if (renderedStub != null) {
            renderedStub.setLayoutResource(R.layout.episode_controls);
            renderedStub.setInflatedId(View.NO_ID);
            // If inflation yields no view, the stub is hidden so that it takes no space.
            if (renderedStub.inflate() == null) {
                renderedStub.setVisibility(View.GONE);
            }
        }

        // Play and pause taps go to the shared listeners. Long presses on either button or on the
        // buttons area open the context menu built in onCreateContextMenu.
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

        // set activity index
        if (activityIndex == -1) {
            // The activity index is resolved once from this fixed class path and reused by
            // loadTrack.
            String classFullPath = "com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4";
            activityIndex = ActivityClassResolver.findActivityIndexByName(this, classFullPath);
        }

        // After recreation, the saved "Track" index wins over the intent extra, because the later
        // block runs only while trackIndex is still -1.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }

        if (playlist != null && trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1584720800_565b5bdbc4_PlaylistManager.getCurrentPlaylist();
                loadTrack(trackIndex);
            }
        }

        // Ads
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Color.WHITE asks applyToolbarColor to derive the tint from the toolbar theme instead of
        // using white.
        applyToolbarColor(Color.WHITE);
    }

    /**
     * Color.WHITE is treated as a request to use the toolbar theme: the tint becomes the theme's
     * text color passed through ThemeUtils.adjustColor. If that theme attribute does not resolve,
     * the previous toolbarColor is kept. Any other value becomes the tint directly. The tint is
     * then applied to the play and pause icons and the five text views.
     */
    @SuppressWarnings("deprecation")
    private void applyToolbarColor(int color) {
        if (color == Color.WHITE) {
            final int toolbarTheme = ThemeUtils.getThemeResId(this,
                    R.attr.toolbar_theme);

            if (toolbarTheme != 0) {
                int textColor = ThemeUtils.getTextColor(this, toolbarTheme);
                toolbarColor = ThemeUtils.adjustColor(textColor);
            }
        }
        else {
            toolbarColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps the shape and alpha of the icon and replaces its colour with the tint.
            playImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        // set text colour
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarColor);
        }
        // This local lookup shadows the statusText field and does not fill that cache.
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(toolbarColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(toolbarColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(toolbarColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(toolbarColor);
        }
    }

    @SuppressWarnings("ResourceType")
    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarTextColor) {
        // A white swatch leaves the control and header backgrounds unchanged. Any other swatch is
        // stored and painted behind both. The text colour is always applied, and a white text
        // colour again falls back to the theme.
        if (swatch != Color.WHITE) {
            swatchColor = swatch;

            // color controls background
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(swatchColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(swatchColor);
            }
        }

        // apply toolbar text color
        applyToolbarColor(toolbarTextColor);
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void onStart()
    {
        // Loads the playlist and track, then binds the services and registers the receivers. The
        // binding and registration are undone in onStop.
        super.onStart();

        // The playlist is taken from the playlist manager only when none is held yet, so one
        // adopted from the service or from onNewIntent is kept.
        if (playlist == null) {
            playlist = Podcast_1584720800_565b5bdbc4_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track index kept from before, whether restored or previously loaded, is reloaded
            // so the views are filled again. Otherwise the intent's TRACK_INDEX is used, and -1
            // loads nothing.
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        sourceType = PodcastPreferences.getPlayerType(this);

        // The playback service is bound, not started, with player type 2. BIND_AUTO_CREATE creates
        // it if needed. startPlaybackService starts it later when the user plays.
        if (!audioServiceBound && !audioServiceStarting) {
            audioServiceStarting = true;
            Intent playIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound. Being started keeps it running after onStop
        // unbinds, unless it stops itself, so downloads can go on while this screen is hidden.
        if (!audioCacheBound && !audioCacheStarting) {
            audioCacheStarting = true;
            Intent cacheServiceIntent =
                    new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            startService(cacheServiceIntent);
            bindService(cacheServiceIntent, cacheServiceConnection,
                    Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (audioCacheBound && audioCacheService != null) {
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Podcast_1584720800_565b5bdbc4_cache.dat");
        }

        // register receivers

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver, intentFilter);
            }
        }
        if (fileDownloaderReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(
                        fileDownloaderReceiver, intentFilter);
            }
        }
        if (audioCacheReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioCacheReceiver, intentFilter);
            }
        }

        // update seek bar
        updateSeekBar();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Reuses this instance for another episode. The new intent is stored so that a later
        // onStart reads its TRACK_INDEX. The playlist is replaced only when the manager has one.
        if (intent != null) {
            setIntent(intent);

            // refresh the current playlist
            Playlist currentPlaylist = Podcast_1584720800_565b5bdbc4_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            // track index
            final int playTrackIndex =
                    intent.getIntExtra("TRACK_INDEX", -1);
            // Without a TRACK_INDEX extra, the episode already shown stays loaded.
            if (playTrackIndex != -1) {
                loadTrack(playTrackIndex);
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onStop()
    {
        // Saves the cache state while the service reference is still set, then unbinds and resets
        // both flag pairs so the next onStart binds again.
        super.onStop();
        AudioCacheService.requestSave(this, audioCacheService);
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
            audioService = null;
        }
        if (audioCacheBound || audioCacheStarting) {
            unbindService(cacheServiceConnection);
            audioCacheBound = false;
            audioCacheStarting = false;
            audioCacheService = null;
        }
        // Receivers are unregistered and nulled so that onStart can create fresh ones.
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        blinkTicker.stop();

        // Clearing these caches forces new lookups. A null seekBar together with a null
        // audioService also ends the progressRunnable polling, which checks both before posting
        // again.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Finishes this screen explicitly before the default back handling runs.
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        // Loads the content ad again once the base class signals the delayed load.
        super.onDelayedAdLoad();

        // show ad now
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Saved under "Track", the same key that onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Keeps references to the go-to, download, cancel and delete items, so that their
        // visibility can be changed later without searching the menu again.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        // When sharing is enabled, the share item is always shown as an action with the share
        // icon. Otherwise it is removed from the menu.
        if (shareMenuVisible) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The go-to-current-track item is visible only when the playback service holds this
        // playlist and its current index is a different track. For example, playing track 4 while
        // track 2 is shown makes it visible, while showing track 4 itself hides it.
        if (goToCurrentTrackItem != null) {
            // not an option to go-to-current-track if it's the current track
            boolean isVisible = false;
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrackIndex = playlist.getCurrentIndex();
                isVisible = isCurrentPlaylist && (currentTrackIndex != -1
                        && currentTrackIndex != trackIndex);
            }
            goToCurrentTrackItem.setVisible(isVisible);
        }
        // Download and cancel need an uncached remote episode, delete a cached one. Download needs
        // canDownload. Cancel here also appears for a QUEUED item, unlike updateDownloadItems,
        // which shows it only while DOWNLOADING. Without the cache service or a playlist, all
        // three items are hidden.
        if (downloadOptionEnabled && audioCacheService != null && playlist != null) {
            final String currentUri = getCurrentUri();
            AudioItem aitem = playlist.getItem(trackIndex);
            boolean isOnline = aitem != null && aitem.isDownloadable()
                    && !audioCacheService.isCached(currentUri);
            if (downloadItem != null) {
                downloadItem.setVisible(isOnline && canDownload(currentUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isOnline && isDownloadActive(currentUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!isOnline && audioCacheService.isCached(getCurrentUri()));
            }
        }
        else {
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
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Download and delete work even before the cache service is bound: the same request goes
        // out as a start-service intent carrying the episode URI under FROM_URI.
        switch (item.getItemId()) {
            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // cancel download
                    audioCacheService.cancelDownload(getCurrentUri());
                }
                return true;
            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI",
                            getCurrentUri());
                    startService(intent);
                }
                return true;
            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;
            // Jumps the screen to the playlist's current index, or shows a toast when there is no
            // current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        loadTrack(index);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
            // Rewind acts only when the playback service holds this playlist. It seeks to 0 and
            // stores position 0 for the playlist's current item, which is the one playing. The
            // seek bar and time label reset only when that item is also the one shown.
            case R.id.rewind:
                boolean playingPl = isPlayingThisPlaylist();

                if (playingPl) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem aitem = playlist.getCurrentItem();
                        if (aitem != null) {
                            audioCacheService.setRank(aitem.uri, 0);
                        }
                    }
                    final SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            // Builds the shared text as title, then artist, album and date in brackets where
            // present, then the URL. For example, title Ep 1, artist A, no album and a parsable
            // date give "Ep 1 (A, date) url". A date that cannot be parsed adds nothing, and with
            // only such a date the result is "Ep 1 () url". Without a playlist, the activity title
            // is shared instead.
            case R.id.share: {
                String track = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null) {
                        track = aitem.title;
                        String artist = aitem.artist;
                        String album = aitem.album;
                        String date = aitem.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            track += " (";
                            if (hasArtist) {
                                track += artist;
                                if (hasAlbum) {
                                    track += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        track += ", " + DateUtils.formatDateTime(
                                                Podcast_1584720800_565b5bdbc4_Episode.this,
                                                d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                track += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        track += ", " + DateUtils.formatDateTime(
                                                Podcast_1584720800_565b5bdbc4_Episode.this,
                                                d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL
                                                        | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    track += DateUtils.formatDateTime(Podcast_1584720800_565b5bdbc4_Episode.this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            track += ")";
                        }
                        track += " ";
                        track += aitem.uri;
                    }
                    // When the item at trackIndex is missing, the empty track string replaces the
                    // title.
                    title = track;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
                startActivity(intent);
                return true;
            }
            // Stop is sent to the playback service only when it holds this playlist, so playback
            // started from another playlist is left running.
            case R.id.stop:
                boolean playingPlst = isPlayingThisPlaylist();

                if (playingPlst) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds an item only when no item with that id exists yet, so repeated calls never duplicate an
     * entry.
     */
    private static void addContextItem(ContextMenu menu, int menuId, int stringKey) {
        MenuItem item = menu.findItem(menuId);
        if (item == null) {
            menu.add(ContextMenu.NONE, menuId, 0, stringKey);
        }
    }

    /**
     * Builds the long-press menu from the cache state and the player state. It needs both the
     * cache service and a playlist, and shows only the header without them.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (audioCacheService != null && playlist != null) {
            AudioItem aitem = playlist.getItem(trackIndex);
            boolean isOnline = aitem != null && aitem.isDownloadable()
                    && !audioCacheService.isCached(getCurrentUri());
            // Remote and not cached: offers download, download and play, cancel, stream, and pause
            // or stop when this track is the one playing.
            if (isOnline) {
                if (downloadOptionEnabled && canDownload(getCurrentUri())) {
                    addContextItem(menu, MENU_ITEM_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                    addContextItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isDownloadActive(getCurrentUri())) {
                    addContextItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }
                final String currentUri = getCurrentUri();
                // Streaming is offered only when the cache state shows the episode is not already
                // streaming, downloading, downloaded, playing or paused.
                boolean canStreamFile = audioCacheService != null;
                if (canStreamFile) {
                    final CacheState cacheState = audioCacheService.getState(currentUri);
                    canStreamFile = cacheState != CacheState.STREAMING
                            && cacheState != CacheState.DOWNLOADING
                            && cacheState != CacheState.DOWNLOADED
                            && cacheState != CacheState.PLAYING
                            && cacheState != CacheState.PAUSED;
                }
                if (canStreamFile) {
                    addContextItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);
                }
                // isPlayingThisTrack returning true implies that audioService is non-null, so the
                // following calls on it are reached only when it is bound.
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addContextItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else if (audioService != null) {
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addContextItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
                if (isPlayingThisTrack() && audioService.isPlaying()) {
                    addContextItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingThisTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addContextItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
                }
            }
            else {
                // With no player bound, isPlayingThisTrack is false, so the condition
                // short-circuits and always adds Play without touching audioService.
                if (!isPlayingThisTrack() || !audioService.isPlaying()) {
                    addContextItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
                }
            }
            // Rewind is offered only when the cached seek bar shows progress beyond 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addContextItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
            }
            if (audioCacheService.isCached(getCurrentUri())) {
                addContextItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // Handles only the ids added in onCreateContextMenu and returns true for them. Any other
        // id goes to the base class.
        final int menuItemId = item.getItemId();
        switch (menuItemId) {
            case MENU_ITEM_STOP: {
                boolean playingPlst = isPlayingThisPlaylist();

                if (playingPlst) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);

                    startService(intent);
                }
            }
                break;
            case MENU_ITEM_PLAY: {
                // Plays using the source type from the preferences, as the play button does.
                playTrack(sourceType);
                getActivityTitleForAnalytics();
            }
                break;
            case MENU_ITEM_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        // A fresh request code keeps each autoplay PendingIntent distinct. Android
                        // shares PendingIntents whose request code and intent match.
                        final int requestCode = RequestCodeFactory.next();
                        final PendingIntent autoPlayIntent =
                                Podcast_1584720800_565b5bdbc4.createPendingPlayIntent(
                                        this, playlist, trackIndex,
                                        item1.title, requestCode);
                        if (audioCacheService != null) {
                            // service is running, so we're ready to work with it
                            audioCacheService.download(
                                    getCurrentUri(), false, true, autoPlayIntent);
                        }
                        else {
                            Intent intent = new Intent(
                                    "com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI",
                                    getCurrentUri());
                            // When the service is not bound, the autoplay flag and the
                            // PendingIntent travel as extras, matching what download
                            // receives when it is bound.
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", autoPlayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
            }
                break;
            case MENU_ITEM_DOWNLOAD: {
                if (audioCacheService != null) {
                    audioCacheService.enqueueDownload(getCurrentUri(), false);
                }
                else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI",
                            getCurrentUri());
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(intent);
                }
            }
                break;
            case MENU_ITEM_CANCEL_DOWNLOAD: {
                if (audioCacheService != null) {
                    // cancel download
                    audioCacheService.cancelDownload(getCurrentUri());
                }
            }
                break;
            case MENU_ITEM_PAUSE: {
                // Pausing is requested only when the player is on this very track.
                if (isPlayingThisTrack()) {
                    pausePlayback();
                }
            }
                break;
            case MENU_ITEM_REWIND:
                boolean playingPl = isPlayingThisPlaylist();

                if (playingPl) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem aitem = playlist.getCurrentItem();
                        if (aitem != null) {
                            audioCacheService.setRank(aitem.uri, 0);
                        }
                    }
                    final SeekBar seekBar = getSeekBar();
                    if (seekBar != null && isPlayingThisTrack()) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                break;
            case MENU_ITEM_STREAM: {
                // Streams the episode even when the preference would download it.
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
            }
                break;
            case MENU_ITEM_DELETE: {
                if (audioCacheService != null) {
                    audioCacheService.deleteCachedFile(getCurrentUri());
                }
                else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI",
                            getCurrentUri());
                    startService(intent);
                }
            }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //endregion

    //region Private methods

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the playback service holds this playlist, whatever track it is on.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isThisPlaylist = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
        return isThisPlaylist;
    }

    /**
     * Compares only the playlist's current index with the shown track, without asking the service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == trackIndex;
    }

    /**
     * Narrower than isPlayingThisPlaylist: the service must hold this playlist and its
     * trackIndex must equal the shown track.
     */
    private boolean isPlayingThisTrack() {
        boolean isThisPlaylist = audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex;
        return isThisPlaylist;
    }

    /**
     * A download may start unless the cache state is QUEUED, DOWNLOADING, DOWNLOADED or PLAYING.
     * States such as NONE, CANCELLED or ERROR allow it. Without the cache service, no download is
     * possible.
     */
    private boolean canDownload(final String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(uri);
        return !(state == CacheState.QUEUED
                || state == CacheState.DOWNLOADING
                || state == CacheState.DOWNLOADED
                || state == CacheState.PLAYING);
    }

    private boolean isDownloading(final String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(uri);
        return state == CacheState.DOWNLOADING;
    }

    /**
     * An active download is either queued or in progress, while isDownloading counts only the
     * second.
     */
    private boolean isDownloadActive(final String uri) {
        if (audioCacheService == null) {
            return false;
        }
        CacheState state = audioCacheService.getState(uri);
        return state == CacheState.QUEUED || state == CacheState.DOWNLOADING;
    }

    /**
     * Sends PAUSE only for the shown track. The cache state is set to PAUSED first, so cache
     * broadcasts and the status agree with the player.
     */
    private void pausePlayback() {
        boolean isPlayingThisPlaylist = audioService != null && playlist != null
                && (playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.trackIndex == trackIndex);
        if (isPlayingThisPlaylist) {
            if (audioCacheService != null) {
                audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
            }
            Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PAUSE", null,
                    getApplicationContext(), AudioService.class);
            startService(intent);
        }
    }

    /**
     * Current seek bar position in milliseconds, or 0 without a seek bar. It is passed as SEEK_TO,
     * so playback starts where the bar was left.
     */
    private int getSeekPosition() {
        int position = 0;
        if (getSeekBar() != null) {
            position = seekBar.getProgress();
        }
        return position;
    }

    /**
     * Chooses how to play the shown episode, and only when the playlist reports it playable. Local
     * files and assets play directly. Remote episodes with a cached copy play with the same
     * extras. Uncached remote episodes either stream or, when the source type is not STREAM, start
     * a download instead.
     */
    private void playTrack(final PlayerType sourceType) {
        if (playlist != null
                && playlist.isValidIndex(trackIndex)) {
            // The playlist and player type are handed to the service before the PLAY intent, so
            // its TRACK_INDEX refers to this playlist, and STATE_CHANGED broadcasts carry type 2,
            // which the receiver accepts.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem aitem = playlist.getItem(trackIndex);
            if (aitem != null) {
                if (aitem.isLocalFile() || aitem.isAsset()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX",
                            trackIndex);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                    // The seek position is sent with the intent and also stored in the cache
                    // service, so both sides resume from the same point.
                    int position = getSeekPosition();
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", position);
                    if (audioCacheService != null) {
                        audioCacheService.setRank(aitem.uri, position);
                    }
                    // update cache state
                    setCacheStatus(CacheState.PLAYING);
                    startPlaybackService(intent);
                }
                else {
                    if (!aitem.isLiveStream() && aitem.isDownloadable()) {
                        if (audioCacheService != null) {
                            if (audioCacheService.isCached(aitem.uri)) {
                                Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null,
                                        getApplicationContext(), AudioService.class);
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                                int position = getSeekPosition();
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", position);
                                audioCacheService.setRank(aitem.uri, position);
                                // update cache state
                                final boolean isStreaming = audioService != null
                                        && isCurrentUri(audioService.getCurrentItem().uri)
                                        && audioService.isStreaming();
                                if (isStreaming) {
                                    setCacheStatus(CacheState.STREAMING);
                                }
                                else {
                                    setCacheStatus(CacheState.PLAYING);
                                }
                                startPlaybackService(intent);
                            }
                            else {
                                if (sourceType == PlayerType.STREAM) {
                                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null,
                                            getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX",
                                            trackIndex);
                                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                                    int position = getSeekPosition();
                                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", position);
                                    audioCacheService.setRank(aitem.uri, position);
                                    // update cache state
                                    final boolean isPlayingFromCache = audioService != null
                                            && isCurrentUri(audioService.getCurrentItem().uri)
                                            && audioService.isPlayingFromCache();
                                    if (isPlayingFromCache) {
                                        setCacheStatus(CacheState.PLAYING);
                                    }
                                    else {
                                        setCacheStatus(CacheState.STREAMING);
                                    }
                                    startPlaybackService(intent);
                                }
                                else {
                                    // The download path runs only when canDownload allows it, the
                                    // URL is non-empty and storage is available. The seek position
                                    // is stored first, so playback after the download can resume
                                    // there. A toast reports when the cache service refuses to
                                    // start the download or storage is missing.
                                    if (canDownload(aitem.uri)) {
                                        final String url = aitem.uri;
                                        if (url != null && url.length() > 0) {
                                            if (AppSettings.isStorageAvailable()) {
                                                audioCacheService.setRank(aitem.uri, getSeekPosition());
                                                boolean ok = audioCacheService.enqueueDownload(url, true);
                                                if (!ok) {
                                                    Toast.makeText(this,
                                                            R.string.error_unable_to_start_download,
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                            else {
                                                Toast.makeText(this,
                                                        R.string.error_external_storage_not_available,
                                                        Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        else {
                            // Remote episodes cannot be handled at all without the cache service,
                            // so the user is told instead.
                            Toast.makeText(this, R.string.error_unable_to_access_cache,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        }
    }

    /**
     * URL of the shown item, or the empty string when there is no playlist or no item at
     * trackIndex. The receivers require non-empty URIs, so the empty string never matches a
     * broadcast.
     */
    private String getCurrentUri()  {
        if (playlist != null) {
            AudioItem aitem = playlist.getItem(trackIndex);
            if (aitem != null) {
                return aitem.uri;
            }
        }
        return "";
    }

    /**
     * True only for a non-empty URI equal to the shown episode's URL.
     */
    private boolean isCurrentUri(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }

    /**
     * STOPPED and READY clear the status text. Every other state shows its label.
     */
    private void setCacheStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                statusText.setText("");
            }
            else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Reports NONE while the cache service is not bound.
     */
    private CacheState getCacheState(String uri) {
        if (audioCacheService != null) {
            return audioCacheService.getState(uri);
        }
        return CacheState.NONE;
    }

    /**
     * Free text replaces the state label until the next setCacheStatus call overwrites it.
     */
    private void setStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(text);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress =
                    (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the item at forIndex. An index without an item changes nothing and keeps the previous
     * trackIndex. trackIndex is set before anything else, because the helpers called at the end
     * read the shown item through getCurrentUri.
     */
    private void loadTrack(int forIndex) {
        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(forIndex);
            if (currentItem != null) {
                trackIndex = forIndex;
                final String title = currentItem.title;
                final String description = currentItem.description;
                String dateText = "";
                // A parsable date becomes a relative span with minute resolution and abbreviated
                // units. A date that cannot be parsed is shown exactly as stored, and an empty
                // date hides the date view.
                if (currentItem.date != null && currentItem.date.length() > 0) {
                    Date date = DateParser.parse(currentItem.date);
                    Date now = new Date();
                    if (date != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(date.getTime(),
                                now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    }
                    else {
                        dateText = currentItem.date;
                    }
                }
                TextView titleTextView = (TextView) findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText(title);
                }
                TextView trackTextView = (TextView) findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // The position is shown one-based. Index 0 in a 12-item playlist passes 1 and
                    // 12 to the x_of_y string.
                    String trackText = getString(R.string.x_of_y,
                            trackIndex + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateTextView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateTextView != null) {
                        dateTextView.setText(dateText);
                        dateTextView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateTextView != null) {
                        dateTextView.setVisibility(View.GONE);
                    }
                }
                TextView descTextView = (TextView) findViewById(R.id.description_text);
                if (descTextView != null) {
                    // A null description shows the no_description string instead.
                    if (description != null) {
                        descTextView.setText(description);
                    }
                    else {
                        descTextView.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = (View) findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                final String artist = "";
                if (artist.length()>0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                // Refreshes the status from the cache, keeps the progress bar only while the
                // episode is downloading, and restores any saved position.
                updateCacheStatus(currentItem.uri);
                if (getCacheState(currentItem.uri) != CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                // The item duration is in seconds while the seek bar works in milliseconds. For
                // example, 1800 s gives a maximum of 1,800,000. A duration of 0 or less leaves the
                // previous maximum and total time in place.
                if (currentItem.duration > 0) {
                    setTotalTimeText(FormatUtils.formatDuration(currentItem.duration));
                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(currentItem.duration * 1000); // millis
                    }
                }
                updateProgressFromCache(currentItem.uri);

                // Menu visibility and the play button state are brought in line with the newly
                // shown track.
                updateGoToItem();
                updateDownloadItems();
                syncPlaybackState();

                // update log
                getActivityTitleForAnalytics();
                String msg = "Podcast (" +
                        ActivityClassResolver.getActivityTitle(this, activityIndex) + ")";
            }
        }
    }

    /**
     * The go-to item is visible when the service holds this playlist and its current index is not
     * the shown track. The menu is invalidated only when visibility actually changes, so frequent
     * broadcasts do not rebuild it every time.
     */
    private void updateGoToItem() {
        if (goToCurrentTrackItem != null) {
            boolean oldState = goToCurrentTrackItem.isVisible();
            boolean newState = false;
            if (audioService != null && trackIndex != -1) {
                newState = isPlayingThisPlaylist() && !isCurrentTrack();
            }
            if (oldState != newState) {
                goToCurrentTrackItem.setVisible(newState);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Applies the same rules as onPrepareOptionsMenu, except that cancel shows only while
     * DOWNLOADING. The menu is invalidated once, and only if at least one item changed.
     */
    private void updateDownloadItems() {
        boolean hasChanges = false;
        if (audioCacheService != null && playlist != null) {
            final String currentUri = getCurrentUri();
            AudioItem aitem = playlist.getItem(trackIndex);
            boolean isOnline = aitem != null && aitem.isDownloadable()
                    && !audioCacheService.isCached(currentUri);
            if (downloadItem != null) {
                boolean oldState = downloadItem.isVisible();
                boolean newState = isOnline && canDownload(currentUri);
                if (oldState != newState) {
                    downloadItem.setVisible(newState);
                    hasChanges = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean oldState = cancelDownloadItem.isVisible();
                boolean newState = isOnline && isDownloading(currentUri);
                if (oldState != newState) {
                    cancelDownloadItem.setVisible(newState);
                    hasChanges = true;
                }
            }
            if (deleteItem != null) {
                boolean oldState = deleteItem.isVisible();
                boolean newState = !isOnline && audioCacheService.isCached(getCurrentUri());
                if (oldState != newState) {
                    deleteItem.setVisible(newState);
                    hasChanges = true;
                }
            }
        }
        else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    hasChanges = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    hasChanges = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    hasChanges = true;
                }
            }
        }
        if (hasChanges) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Returns the cache state, or defState when it is NONE or the cache service is not bound. For
     * example, DOWNLOADED stays DOWNLOADED, while NONE with a default of PLAYING becomes PLAYING.
     */
    private CacheState getCacheStateOrDefault(String uri, CacheState defState) {
        CacheState state = CacheState.NONE;
        if (audioCacheService != null) {
            state = audioCacheService.getState(uri);
        }
        if (state != CacheState.NONE) {
            return state;
        }
        return defState;
    }

    /**
     * Reads the player state directly from the service and maps it to buttons, blinking and
     * status, just as the STATE_CHANGED branch does. Used after loadTrack so a freshly shown track
     * does not wait for the next broadcast.
     */
    private void syncPlaybackState() {
        if (isPlayingThisTrack()) {
            boolean isPlaying = audioService.isPlaying();
            setPlayingState(isPlaying);

            PlayerState pstate = audioService.getPlayerState();
            if (pstate == PlayerState.Playing) {
                updateSeekBar();
                stopBlinking();
                setCacheStatus(getCacheStateOrDefault(getCurrentUri(), CacheState.PLAYING));
            }
            else if (pstate == PlayerState.Paused) {
                startBlinking();
                setCacheStatus(CacheState.PAUSED);
            }
            else if (pstate == PlayerState.Stopped) {
                resetSeekBar();
                stopBlinking();
                setCacheStatus(getCacheStateOrDefault(getCurrentUri(), CacheState.STOPPED));
            }
            else if (pstate == PlayerState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable()) {
                        boolean isCached = (audioCacheService != null)
                                && audioCacheService.isCached(item.uri);
                        if (!isCached) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        }
        else {
            setPlayingState(false);
            stopBlinking();
        }
    }

    /**
     * Without the cache service the status is left unchanged.
     */
    private void updateCacheStatus(String uri) {
        if (audioCacheService != null) {
            setCacheStatus(audioCacheService.getState(uri));
        }
    }

    /**
     * Only a positive saved position is applied, so a stored 0 leaves the seek bar as it is.
     */
    private void updateProgressFromCache(String uri) {
        if (audioCacheService != null) {
            int progress = audioCacheService.getRank(uri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
            }
        }
    }

    /**
     * Returns the bar and the current time label to zero, and leaves the total time as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Always finds the seek bar again, because onStop nulls it. When the service is prepared on
     * this track, the bar follows the live duration and position, and polling starts if it is
     * playing. Otherwise the bar shows the position saved in the cache.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isThisPlaylist = playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isThisTrack = isThisPlaylist
                    && audioService.trackIndex == trackIndex;
            if (audioService.isPrepared()
                    && isThisTrack) {
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTimeText(FormatUtils.formatDurationMillis(duration));
                }
                else {
                    setTotalTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Starts the one-second polling in progressRunnable, which keeps posting
                    // itself for as long as playback continues.
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
            else {
                AudioItem aitem = null;
                if (playlist != null) {
                    aitem = playlist.getItem(trackIndex);
                }
                if (audioCacheService != null && aitem != null) {
                    int position = audioCacheService.getRank(aitem.uri);
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is installed on every call. A user drag seeks the player only when it
            // is on this track, but it always updates the time label and the stored position, so a
            // later play resumes at that point through getSeekPosition.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isThisPlaylist = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isThisTrack = isThisPlaylist
                                && audioService.trackIndex == trackIndex;
                        if (isThisTrack) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(FormatUtils.formatDurationMillis(progress));
                        if (audioCacheService != null) {
                            audioCacheService.setRank(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // The pause button shows only when the service is playing and is on this track.
            boolean isPlaying = audioService.isPlaying()
                    && isThisTrack;
            setPlayingState(isPlaying);
        }
    }

    /**
     * True shows the pause button and makes a tap on the buttons area pause. False shows the play
     * button and makes the area start playback.
     */
    private void setPlayingState(boolean updateState) {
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
            buttonsView.setOnClickListener(updateState ? pauseClickListener :
                    playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(updateState ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(updateState ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The time views are found once and then reused for every update.
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView =
                    (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView =
                    (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    // toggles the current time visibility while playback is paused
    private final Ticker blinkTicker = new Ticker(new Runnable() {
        private boolean visible;
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (visible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                visible = !visible;
            }
        }
    });

    /**
     * Starting the service keeps playback going after this screen unbinds. It also binds if not
     * yet bound, and onServiceConnected then refreshes the seek bar. When already bound, the seek
     * bar is refreshed right away.
     */
    private void startPlaybackService(final Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioServiceStarting = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        else {
            updateSeekBar();
        }
    }

    /**
     * Starts the ticker that makes the paused time blink.
     */
    private void startBlinking() {
        if (blinkTicker != null) {
            blinkTicker.start();
        }
    }

    /**
     * Stops the ticker and forces the time view visible, so blinking never leaves it hidden.
     * Nothing happens until the time view has been found.
     */
    private void stopBlinking() {
        if (blinkTicker != null && currentTimeView != null) {
            blinkTicker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    /**
     * The binder is a WeakBinder whose referent yields the service, or null, which ends the
     * callback. The playlist is then reconciled. A matching service playlist replaces ours, so
     * both share the current index. A different one is replaced only when it is not preparing,
     * playing or paused. An empty service gets ours.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // get service
            audioService = (AudioService) ((WeakBinder) service).referent.get();
            // pass list
            if (audioService == null) {
                return;
            }
            audioServiceBound = true;
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null
                        && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        if (servicePlaylist.playerState != PlayerState.Preparing
                                && servicePlaylist.playerState != PlayerState.Playing
                                && servicePlaylist.playerState != PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The go-to item depends on the service playlist, so the options menu is rebuilt
                // once the service is known.
                supportInvalidateOptionsMenu();
                // Blinking resumes when the service is paused on the item this screen shows.
                if (audioService != null && playlist.getCurrentIndex() == trackIndex
                        && audioService.state == PlayerState.Paused) {
                    AudioItem current = playlist.getCurrentItem();
                    if (current != null && current.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            } else { // playlist == null
                // With no playlist of our own, the service's playlist is adopted only when it has
                // player type 2 and was recorded for this activity class, either by exact class
                // name or by contained activity name. Its current track is then loaded.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0
                        && audioService.getPlayerType() == 2) {
                    String clazz = Podcast_1584720800_565b5bdbc4_Episode.this.getClass().getName();
                    if (clazz.equals(servicePlaylist.className)
                            || clazz.contains(servicePlaylist.classNameFragment)) {
                        playlist = servicePlaylist;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // The playback service is gone, so all playback calls take their unbound paths until
            // it connects again.
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Play tap: plays using the preferred source type.
     */
    final class PlayClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            playTrack(sourceType);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pause tap: pauses only when the player is on this track.
     */
    final class PauseClickListener implements android.view.View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Once the cache service connects, the two cache files are loaded and the status and menu are
     * refreshed for the shown episode. The saved position is restored only when the player is not
     * on this track, because its live position has priority.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).referent.get();
            audioCacheBound = true;
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.selectFile("Podcast_1584720800_565b5bdbc4_cache.dat");
                if (playlist != null) {
                    AudioItem aitem = playlist.getItem(trackIndex);
                    if (aitem != null) {
                        updateCacheStatus(aitem.uri);
                        boolean playingPl = false;
                        if (audioService != null) {
                            playingPl = playlist.isSamePlaylist(audioService.getPlaylist())
                                    && audioService.trackIndex == trackIndex;
                        }
                        if (!playingPl) {
                            updateProgressFromCache(aitem.uri);
                        }
                    }
                    updateDownloadItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Polls the player once per second. The seek bar and time label are updated only while the
     * player is on the shown track. Polling stops when playback is no longer playing, or when
     * seekBar or audioService has been cleared.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null
                    && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isThisTrack = (playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()))
                        && audioService.trackIndex == trackIndex;
                if (isThisTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(FormatUtils.formatDurationMillis(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    //endregion
}
