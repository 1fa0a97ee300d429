/*
 * Shows a podcast playlist in a RecyclerView and lets the user play, stream, download, rewind,
 * delete, share and inspect episodes. The list comes from one of two sources. When the track
 * arrays cannot be expanded, it is built directly from resource arrays. Otherwise the
 * PlaylistManager service loads or expands it and answers with local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers four local receivers, and onStop unbinds and
 * unregisters them, so any service access outside those two calls must tolerate null fields.
 * CacheRefreshTask reconciles each row's cache state with the files on disk and with the
 * now-playing track, then redraws the list. Row menus encode the action in the group id and the
 * row in the item id.
 */
package com.ixlerel.dev5495.app636482;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Serves as the listener three times over: for row clicks, for row context menus and for the
 * player buttons. That is why bindAdapter passes this three times to the PodcastAdapter
 * constructor.
 */
public class Podcast_1584720767_a96a07e089 extends AndromoActivity implements PodcastAdapter.ItemClickListener, PodcastAdapter.ItemMenuListener, View.OnClickListener {

    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the theme key "material".
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Static switch that gates the "download" and "download and play" context entries; because it
     * is always true here, those entries depend only on the cache state.
     */
    private static boolean showDownloadOptions = true;

    @Override
    protected String getActivityTitleForAnalytics() {
        // The same title string is used for the toolbar in onCreate and is recomputed after play,
        // stream, refresh and download-and-play actions.
        return getString(R.string.Podcast_1584720767_a96a07e089_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates the up-navigation decision to the shared parentResolver, passing this activity
        // and the theme key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activity class names come from a resource array, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Kept as a field because both onCreate and the scroll-position helpers use it;
     * savePlaybackState reads the first fully visible row from it.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * Set by showRefreshAction when the refresh menu item does not exist yet; onCreateOptionsMenu
     * reads it and starts the spinner once the item is created. It is saved and restored across
     * recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it becomes true only for
     * expandable playlists and is saved in the instance state.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and also null when that item was
     * removed, so show/hideRefreshAction check it first.
     */
    private MenuItem refreshMenuItem;

    /**
     * Inflated by onCreateDialog for the info dialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view; it is saved only while the dialog
     * is showing, reset to 0 for fresh info, and reapplied in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by applyTrackInfo and written to and read from the saved
     * state, so a dialog that was open before rotation can be refilled without fetching again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is shown until OK or cancel clears it; onCreate uses it
     * to request a fresh playlist load.
     */
    boolean showingTrackInfo;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be assigned here because onStart registers all receivers through it, and onStart
        // always runs after onCreate.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584720767_a96a07e089_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row size does not depend on adapter content, so the RecyclerView can skip re-measuring
        // itself on data changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks an index that has not been resolved yet, so the lookup runs once per instance;
        // the share fallback title uses the result.
        if (activityIndex == -1)
            activityIndex = ActivityClassResolver.findActivityIndex(this);

        // Becomes true when a track-info fetch was in progress at save time; together with
        // showingTrackInfo it forces a max age of 0 on the playlist load.
        boolean hasTrackInfo = false;

        // The keys read here mirror those written in onSaveInstanceState, including the literal
        // "LastBad7Html", so a key changed in one place must be changed in the other.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            hasTrackInfo = pendingTrackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The restored error or status text is put back into the track title view at once,
            // because otherwise it would only reappear with the next error broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if ((statusText != null))
                setStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // The launching intent may ask for one track to start playing; -1 means no auto-play,
            // and the index is consumed later by onServiceConnected or bindAdapter.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every creation, so only an explicit request can trigger playback of track 0.
        autoPlayPending = false;

        // When the manager is already loading or expanding (for example after a rotation), no new
        // request is sent and the pending broadcast delivers the list.
        if (!Podcast_1584720767_a96a07e089_PlaylistManager.isLoadingOrExpanding(this)) {
            // Decided from the track types and files arrays; the result selects between loading
            // through the manager and building the list synchronously.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1584720767_a96a07e089_track_types, R.array.Podcast_1584720767_a96a07e089_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; the age drops to 0 when track info was showing or
                // pending, and either value goes to the manager as MAX_AGE_MILLISECS.
                long maxAge = showingTrackInfo || hasTrackInfo ? 0 : 86400000;
                loadPlaylist(maxAge);
            } else {
                // A list that is not expandable is built straight from the resource arrays. The key
                // and item class must match those in expandPlaylist, so that both paths produce
                // lists that isSamePlaylist treats as the same.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1584720767_a96a07e089/podcast_playlist_2";
                // Passes the same four resource arrays, files, titles, descriptions and types,
                // that expandPlaylist hands to the manager in its intent.
                Playlist.PlaylistExpander pe = expander.addTracks(this,
                        R.array.Podcast_1584720767_a96a07e089_track_files,
                        R.array.Podcast_1584720767_a96a07e089_track_titles,
                        R.array.Podcast_1584720767_a96a07e089_track_descriptions,
                        R.array.Podcast_1584720767_a96a07e089_track_types);
                // These modes match expandPlaylist: manual advance, repeat off, and the shuffle
                // mode from currentShuffleMode, which is always SEQUENTIAL.
                pe.advanceMode = Playlist.AdvanceMode.MANUAL;
                pe.shuffleMode = currentShuffleMode();
                pe.repeatMode = Playlist.RepeatMode.OFF;
                // Names the episode activity class by its full name, built from the package
                // string.
                pe.activityClassName = "com.ixlerel.dev5495.app636482" + ".Podcast_1584720767_a96a07e089_Episode";

                // The list exists at once, so bindAdapter can show it; auto-play inside
                // bindAdapter still waits because audioService is not bound before onStart.
                playlist = pe.build();
                bindAdapter();
            }
        } else {
            // With a saved state, playlistExpandable and needRefreshAction were already restored
            // above, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1584720767_a96a07e089_track_types, R.array.Podcast_1584720767_a96a07e089_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A running expansion needs the spinner; if the menu is not built yet,
            // showRefreshAction only records the request.
            if (Podcast_1584720767_a96a07e089_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front,
        // even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into the content ad layout; onDelayedAdLoad repeats the same call
        // later.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // remember the initial display rotation
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        // getDefaultDisplay can yield null, in which case rotation keeps its initial value of -1.
        Display display = wm.getDefaultDisplay();
        if (display != null)
            rotation = display.getRotation();
    }

    /**
     * Lowercases the constant "Podcast" and appends a suffix, so the result is always
     * "podcast_event".
     */
    private static String buildEventKey() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Filled once in onCreate; the share fallbacks pass it to
     * ActivityClassResolver.getActivityTitle.
     */
    int activityIndex = -1;

    /**
     * Remember a pending ringtone request across permission dialogs and the system settings
     * screen: code 1 is ringtone, 2 notification, 3 alarm. -1 in either field means nothing is
     * pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * The list on screen; onServiceConnected may swap it for the service's own instance when both
     * describe the same playlist, so the current index and player state stay shared.
     */
    private Playlist playlist;
    private AudioCacheProvider cacheSource;

    /**
     * True when the list comes from the PlaylistManager; it controls saving in onStop, reloading
     * in onRestart and the refresh menu item.
     */
    private boolean playlistExpandable;
    /**
     * When true, bindAdapter and onServiceConnected start track 0; both clear it once it has been
     * acted on.
     */
    private boolean autoPlayPending;

    /**
     * Set when a configuration change retains state and cleared in onPause.
     */
    private boolean retainingConfig;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    private AudioCacheService audioCacheService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private CacheRefreshTask cacheRefreshTask;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Read from PodcastPreferences on each onStart, so a preference change takes effect when the
     * screen becomes visible again.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * A single Toast instance that showMessage reuses, so rapid repeat-mode messages replace each
     * other instead of queueing.
     */
    private Toast toast = null;

    private int defaultFlags = -536870913;
    private int defaultFlagsMask = -536870913;

    /**
     * audioBound is set when the connection arrives, audioBindStarted as soon as bindService is
     * called; together they prevent a second bind and tell onStop whether to unbind.
     */
    private boolean audioBound = false;
    private boolean audioBindStarted = false;
    /**
     * Same pair for the cache service: started means bindService was requested, bound means the
     * connection arrived.
     */
    private boolean cacheServiceBound;
    private boolean cacheServiceStarted;
    /**
     * These three switches are false, and the context menu built here adds no ringtone,
     * notification or alarm entries, so the matching branches in onContextItemSelected only react
     * to those flags.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;

    /**
     * Controls the toolbar share action; when false, onCreateOptionsMenu removes it.
     */
    private boolean shareMenuEnabled = true;
    private String statusText;
    /**
     * Visibility phase for titleBlinker; it flips on every tick.
     */
    private boolean blinkOn = false;

    /**
     * Created during construction on the main thread, so runnables posted from metadata callbacks
     * run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * View references are looked up lazily; onStop and playTrack null trackTitleView so that the
     * next setStatusText finds it again.
     */
    private TextView trackTitleView;
    private SeekBar progressSeekBar;
    private TextView currentTimeView;

    private int toolbarColor;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int rotation = -1;

    /**
     * Connects this screen to AudioService and reconciles the two playlists once the connection
     * arrives.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a WeakBinder whose referent is a weak reference, so get() may yield
            // null; the null check on audioService below covers that case.
            audioService = (AudioService) ((WeakBinder) service).referent.get();
            audioBound = true;
            hasProgressBar();

            if (Podcast_1584720767_a96a07e089.this.playlist != null && audioService != null) {
                Playlist activePlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty list that is the same playlist, the
                // screen adopts the service's instance so the index and state it shows match real
                // playback.
                if (activePlaylist != null && activePlaylist.size() != 0) {
                    if (Podcast_1584720767_a96a07e089.this.playlist.isSamePlaylist(activePlaylist)) {
                        Podcast_1584720767_a96a07e089.this.playlist = activePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoStart(isLiveUpdateEnabled());
                        isLiveUpdateEnabled();
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(activePlaylist);
                    }
                } else {
                    // A service without a list, or with an empty one, receives this screen's list.
                    audioService.setPlaylist(Podcast_1584720767_a96a07e089.this.playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(isLiveUpdateEnabled());
                }

                isLiveUpdateEnabled();
                // The service is now known, so cache states such as PLAYING or STREAMING can be
                // reconciled against the real now-playing track.
                startCacheRefresh();

                // Auto-play starts only if the service is stopped, or paused on another list.
                // Example: AutoPlayTrack=3 while the service is paused on this same list means
                // nothing plays, and the index still resets to -1.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !Podcast_1584720767_a96a07e089.this.playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Rebuilds the options menu so that the visibility of goto_current_track reflects the
            // newly bound service.
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; the audioService reference stays until onDestroy, so code
            // that checks it against null can still reach the last instance.
            audioBound = false;
        }
    };

    /**
     * Connects to AudioCacheService, loads its cache files and hands the listing to the adapter.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).referent.get();
            cacheServiceBound = true;
            // First merges the shared cache file, then selects this screen's own file; onStart
            // repeats the same pair in the same order when the service is already bound.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Podcast_1584720767_a96a07e089_cache.dat");
            isLiveUpdateEnabled();

            // When the service is playing this screen's list, the cache connection also turns
            // auto-start on.
            if (audioService != null && (Podcast_1584720767_a96a07e089.this.playlist != null && Podcast_1584720767_a96a07e089.this.playlist.isSamePlaylist(audioService.getPlaylist())))
                audioService.setAutoStart(true);

            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Lets the rows show per-episode cache state; onServiceDisconnected and onStop set
                // it back to null.
                adapter.setCacheListing(audioCacheService);
            }

            startCacheRefresh();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // audioCacheService itself is not cleared here; onStop clears it when unbinding.
            cacheServiceBound = false;
            cacheSource = null;
            isLiveUpdateEnabled();

            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing(null);
            }
        }
    };

    /**
     * Receives playback broadcasts from AudioService and ignores all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist())
                return;

            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // A state change can affect any row's icon, so the whole list is redrawn.
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position is in milliseconds, because formatPosition passes it to
                // formatDurationMillis.
                if (progressSeekBar != null) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
                    progressSeekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatPosition(seekPosition));
                } else {
                    hasProgressBar();
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            } else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                // Playback errors are shown in the track title view; setStatusText also stores the
                // text so that it survives recreation.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setStatusText(errorMessage);
            }
        }
    }

    /**
     * Receives results from the PlaylistManager service for load, expand and error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old playlist; it is true when the service has no list or is playing the old one.
                boolean bindRequired = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast_1584720767_a96a07e089.this.playlist));

                // A loaded list always gets repeat OFF and the SEQUENTIAL shuffle mode, whatever
                // was stored in it.
                Playlist.RepeatMode playlistRepeatMode = defaultRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = currentShuffleMode();

                // The manager publishes its result through a static holder, not through the
                // broadcast extras.
                Playlist newPlaylist = Podcast_1584720767_a96a07e089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    // Carries the service's current track and player state into the new list
                    // before the adapter shows it.
                    syncServicePlaylist(playlist);

                    bindAdapter();

                    // Only the loaded branch saves right away; expansion asks the manager to save
                    // through SAVE_AFTER_EXPANDING.
                    savePlaylist();

                    if (bindRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayOnLoadEnabled();
                    hasProgressBar();
                    isLiveUpdateEnabled();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the list is rebuilt from the resource arrays; the reply
                // then comes as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean bindRequired = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(Podcast_1584720767_a96a07e089.this.playlist));

                Playlist.RepeatMode playlistRepeatMode = defaultRepeatMode();
                Playlist.ShuffleMode playlistShuffleMode = currentShuffleMode();

                Playlist newPlaylist = Podcast_1584720767_a96a07e089_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;

                    syncServicePlaylist(playlist);

                    bindAdapter();

                    if (bindRequired) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isLiveUpdateEnabled();
                    supportInvalidateOptionsMenu();
                }

                // Stops the spinner even when the manager returned no list.
                hideRefreshAction();
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status1 = PlaylistStatus.valueOf(status);
                    switch (status1) {
                        // Only an expansion error stops the spinner; save and load errors change
                        // nothing on screen.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * The row whose info is being fetched; it is set from the context menu, consumed in
     * onPrepareDialog, cleared by showTrackInfo, and saved as a Parcelable.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running metadata fetch; onDestroy and the progress dialog's cancel listener cancel it
     * with interruption.
     */
    Loadable currentTask;
    /**
     * Volatile because it is also written from code posted from fetch callbacks; it holds the uri
     * of the last live stream whose stats came back empty.
     */
    volatile String lastBadHtml;

    /**
     * On each tick, alternates the current-time view between visible and invisible; it does
     * nothing while that view is not found.
     */
    private Ticker titleBlinker = new Ticker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position in the seek bar and time view, then reposts itself every 1000 ms
     * while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (progressSeekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 shows "0:00"; the raw -1 still goes to the seek bar.
                    if (seekPosition != -1) {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText(formatPosition(seekPosition));
                    } else {
                        progressSeekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        progressSeekBar.postDelayed(progressUpdater, 1000L);
                    return;
                }
                // Reached only when the seek bar is missing.
                hasProgressBar();
            }
        }
    };

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only once per start, whether or not the earlier bind has connected yet; onStop
        // resets both flags.
        if (!audioBound && !audioBindStarted) {
            audioBindStarted = true;

            // The START action with player type 2, the same type this screen writes into the
            // service in every branch.
            Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is started before it is bound, so it keeps running after onStop
        // unbinds. BIND_IMPORTANT raises its priority while bound.
        if (!cacheServiceBound && !cacheServiceStarted) {
            cacheServiceStarted = true;

            Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.selectFile("Podcast_1584720767_a96a07e089_cache.dat");
            }
        }

        // Every receiver is registered once per visible period; onStop unregisters it and sets the
        // field back to null, so the next onStart registers it again.
        if (audioCacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            if (audioCacheServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }
    }

    /**
     * The track requested by the launching intent; -1 means none, and it resets to -1 once
     * onServiceConnected or bindAdapter has handled it.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists react here: EXPANDED status triggers a new expansion, SAVED
        // reloads with a 24-hour maximum age, and every other status does nothing.
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus status = Podcast_1584720767_a96a07e089_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the scroll row, player state and current track each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes to the same playlist
        // file do not overlap.
        if (playlistExpandable) {
            if (!Podcast_1584720767_a96a07e089_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        // Cancelled before the services are released, because the refresh reads the service
        // fields.
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds even when the bind was only requested, because bindService was called and must
        // be balanced.
        if (audioBound || audioBindStarted) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindStarted = false;
        }

        // The adapter lets go of the cache listing before the cache service is released below.
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null)
            adapter.setCacheListing(null);

        // Runs before the unbind; audioCacheService may still be null if the connection never
        // arrived.
        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheServiceBound || cacheServiceStarted) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
            cacheServiceStarted = false;
            // From here on, every cache action falls back to intents addressed to
            // AudioCacheService.
            audioCacheService = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are found again on demand; progressSeekBar stays null until assigned.
        trackTitleView = null;
        progressSeekBar = null;

        // The spinner is stopped; refreshMenuItem is kept for the next start.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // A metadata fetch still running must not call back into a destroyed activity, so it is
        // cancelled here.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the state as retained for a configuration change; onPause clears the mark again.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Returns false for a missing service or an empty or null name; otherwise checks whether the
     * path the cache service gives for that name exists on disk.
     */
    private static boolean isCachedFileExisting(AudioCacheService audioCacheService, String fileName) {
        if (audioCacheService == null || fileName == null || fileName.length() <= 0)
            return false;

        String cachePath = audioCacheService.getFilePath(fileName);

        return new File(cachePath).exists();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only while a fetch is pending; on restore a missing key yields null, and onCreate
        // then reads hasTrackInfo as false.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is stored only while the info dialog is visible; otherwise the key is
        // absent and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);

        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the manager to rebuild the list from resources: it seeds an empty playlist with this
     * screen's id and modes, then sends EXPAND with the four arrays, the file name and the save
     * flag. The reply arrives as PLAYLIST_EXPANDED or as ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1584720767_a96a07e089_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1584720767_a96a07e089/podcast_playlist_2";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.ixlerel.dev5495.app636482" + ".Podcast_1584720767_a96a07e089_Episode";
        // The seed is published before the service is started, so it is already in place when the
        // EXPAND intent arrives.
        Podcast_1584720767_a96a07e089_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1584720767_a96a07e089_track_files);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1584720767_a96a07e089_track_titles);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1584720767_a96a07e089_track_descriptions);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1584720767_a96a07e089_track_types);

        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", "Podcast_1584720767_a96a07e089_playlist.json");
        // The manager is asked to write the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner runs until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop stops it.
        showRefreshAction();
    }

    /**
     * Puts the current playlist on screen. The first call creates the adapter and later calls
     * update it. It then restores the saved scroll row and runs any pending auto-play once a
     * service is available.
     */
    private void bindAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            // The adapter gets the current cache service, which may still be null; the cache
            // connection adds it later.
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, Podcast_1584720767_a96a07e089.this.playlist, audioCacheService, R.layout.podcast_list_row_podcast_1584720767_a96a07e089));
        } else {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                    adapter.setCacheListing(audioCacheService);
            }
        }

        // Restores the row saved under LIST_INDEX_KEY, so a refresh or rebind keeps the user's
        // place.
        restoreScrollPosition();

        // Without a bound service, auto-play waits; onServiceConnected handles it later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Auto-play goes ahead only if the service is stopped, or paused on a different
                // list.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                // The requested index is consumed whether or not playback started, so it never
                // fires twice.
                autoPlayTrackIndex = -1;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing is pending, so autoPlayPending is left unchanged.
                return;
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // -1 is RecyclerView's value for "no position", for example a click during a layout
        // change.
        if (index < 0)
            return;

        Intent intent = new Intent(this, Podcast_1584720767_a96a07e089_Episode.class);
        // CLEAR_TOP reuses an existing episode activity in the back stack and drops the activities
        // above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);

        // The episode screen reads the list from the manager's static holder, so it must be
        // published before the intent starts.
        Podcast_1584720767_a96a07e089_PlaylistManager.setCurrentPlaylist(playlist);

        DeferredIntent openIntent = new DeferredIntent(this, intent);
        // The episode screen opens through DeferredIntent, after an interstitial ad if one is
        // shown.
        AdHelper.showInterstitial(this, openIntent);
    }

    /**
     * Plays one row. It sets the list index, hands the list to the service and sends the service's
     * play action with the track index. A saved position from the cache goes along as SEEK_TO, and
     * the service is bound again if needed.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        // Without an adapter or a row at that index, nothing is sent to the service, although the
        // list index was already moved.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", index);

                if (audioCacheService != null) {
                    // The cache rank for the uri is sent as SEEK_TO when it is zero or more;
                    // MENUGID_REWIND resets it to 0.
                    int savedPosition = audioCacheService.getRank(item.uri);
                    if (savedPosition >= 0)
                        intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", savedPosition);
                }

                startService(intent);

                trackTitleView = null;

                // Playing can happen before the connection arrives; binding with the play intent
                // lets onServiceConnected finish the setup.
                if (!audioBound) {
                    audioBindStarted = true;
                    bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the list and saves its name in shared preferences;
     * the toast appears only when the message is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences sharedPreferences = getSharedPreferences(REPEAT_MODE_PREFS, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                // commit writes synchronously on the UI thread and returns once the value is
                // stored.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showMessage(message);
    }

    /**
     * The file name is the package string plus ".SoundBoardActivity", so any screen using this
     * same name reads and writes the same repeat-mode value.
     */
    private static final String REPEAT_MODE_PREFS = "com.ixlerel.dev5495.app636482" + ".SoundBoardActivity";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";

    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Creates the shared toast on first use, then swaps its text and shows it again.
     */
    private void showMessage(String message) {
        if (toast == null)
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    private void restoreScrollPosition() {
        // getPreferences uses a file private to this activity class, so the saved row is not
        // shared with other screens.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            // Defaults to row 0 when nothing was saved yet.
            int index = sp.getInt(LIST_INDEX_KEY, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first row that is fully on screen. Example: with row 4 partly and row 5
            // fully visible, 5 is stored; with no fully visible row the result is -1 and 0 is
            // stored.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1)
                index = 0;

            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor e = sp.edit();
                if (e != null) {
                    e.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        // The player state is stored by enum name and the current track as an
                        // index, and only when a list exists.
                        e.putString(PLAYER_STATE_KEY, playlist.playerState.name());
                        e.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    e.commit();
                }
            }
        }
    }

    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private boolean isPlayingThisPlaylist() {
        // The single test the receivers and menus use for "the service is playing this screen's
        // list".
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        MenuItem shareItem;

        // When share is enabled it is forced onto the toolbar with its own icon; otherwise it is
        // removed from the menu.
        if (shareMenuEnabled) {
            shareItem = menu.findItem(R.id.share);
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

        // The refresh item exists only for expandable lists; a spinner requested before the menu
        // existed is started here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload instead of the framework's
        // onCreateOptionsMenu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // goto_current_track is shown only when the service holds this same list and that list has
        // a current index.
        MenuItem menuItem = menu.findItem(R.id.goto_current_track);
        if (menuItem != null) {
            if (playlist != null && audioService != null) {
                boolean sameList = this.playlist.isSamePlaylist(audioService.getPlaylist());
                int playlistIndex = this.playlist.getCurrentIndex();
                boolean isVisible = sameList && (playlistIndex != -1);
                menuItem.setVisible(isVisible);
            } else {
                menuItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the episode screen for the track being played, or shows no_current_track with
            // a long toast when there is none.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    int playlistIndex = playlist.getCurrentIndex();

                    if (sameList && playlistIndex != -1) {
                        Intent intent = new Intent(this, Podcast_1584720767_a96a07e089_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", playlistIndex);
                        Podcast_1584720767_a96a07e089_PlaylistManager.setCurrentPlaylist(playlist);

                        startActivity(intent);
                    } else {
                        Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                        toast.show();
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                    toast.show();
                }
                handled = true;
                break;
            // The scroll row is saved before re-expanding, so the bindAdapter that follows the
            // reply returns to the same place.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                buildEventKey();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The repeat items count as handled only when a list exists; otherwise they go to the
            // base class.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.preferences:
                Intent intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);
                handled = true;
                break;
            // The shuffle items leave handled false, so they are passed on to the base class.
            case R.id.shuffle_mode_on: {
                // the shuffle mode is looked up only and not applied
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                // Counted as handled even without a bound service, in which case nothing is sent.
                handled = true;
                break;
            // Builds share text from the now-playing title and uri when the service is active,
            // otherwise from the list's current item, and finally falls back to the screen title.
            case R.id.share:
                String message = "";

                if (audioService != null && audioService.isActive()) {
                    String title = audioService.getNowPlayingTitle();
                    // A title equal to the no_track string counts as no title. Example: title "Ep
                    // 1" and uri "ep1.mp3" give the listening_to text for "Ep 1", then a space and
                    // "ep1.mp3".
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (message.length() > 0)
                            message = message + " ";
                        message = message + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // describeItem already wraps its result in listening_to, and returns an empty
                    // string when there is nothing to describe.
                    message = describeItem(playlist.getCurrentItem());
                }

                // Empty text from both sources falls back to the screen title from
                // ActivityClassResolver.
                if (message.length() == 0)
                    message = getString(R.string.listening_to, ActivityClassResolver.getActivityTitle(this, activityIndex));

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);

                startActivity(sendIntent);
                handled = true;
                break;
        }

        if (handled)
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Builds a row's context menu. Each entry's group id selects the action and its item id
     * carries the row position, which onContextItemSelected decodes. Without a cache service, only
     * share and info appear.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Invalid positions get no menu at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null)
                menu.setHeaderTitle(item.title);
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (audioCacheService != null) {
                int newPosition = position;

                // This branch is for remote, downloadable items that are not cached yet; local
                // files, cached items and non-downloadable items take the else branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (showDownloadOptions) {
                        CacheItem.CacheState downloadState;
                        // Downloading is offered unless the item is QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING; "download and play" is also left out while
                        // STREAMING. Example: a STREAMING item shows only "Download".
                        boolean downloadable = audioCacheService != null
                                && (downloadState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (downloadable) {
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENUGID_DL_AND_PLAY, newPosition, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENUGID_DOWNLOAD, newPosition, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // A running download can be cancelled from the same menu.
                    boolean isDownloading = audioCacheService != null && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isDownloading) {
                        menu.add(MENUGID_CANCEL_DL, newPosition, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the item is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING, so a QUEUED item can still be streamed.
                    boolean isStreamable = audioCacheService != null
                            && (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (isStreamable) {
                        menu.add(MENUGID_STREAM, newPosition, 0, R.string.audio_context_menu_stream);
                    }

                    // Pause appears only for the row that is current on the service's list while
                    // it plays.
                    boolean matchesPlaylist = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                    if (matchesPlaylist && audioService.isPlaying())
                        menu.add(MENUGID_PAUSE, newPosition, 0, R.string.audio_context_menu_pause);

                    // Stop appears while that row plays or is paused; rewind appears when the
                    // service position is past 0.
                    boolean matchesNowPlaying = matchesPlaylist && (audioService.isPlaying() || audioService.isPaused());
                    if (matchesNowPlaying) {
                        menu.add(MENUGID_STOP, newPosition, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(MENUGID_REWIND, newPosition, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getRank(item.uri) > 0) {
                        // Rows that are not playing offer rewind when a saved position greater
                        // than 0 exists in the cache.
                        menu.add(MENUGID_REWIND, newPosition, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For local or cached items, the state comes from the list's playerState, not
                    // from service queries.
                    boolean matchesPlaylist = isPlayingThisPlaylist() && playlist.isCurrentIndex(position);
                    AudioService.PlayerState playerState = playlist.playerState;

                    // Play is offered on every row except the one currently playing on this list.
                    boolean isPlaying = matchesPlaylist && playerState == AudioService.PlayerState.Playing;
                    if (!isPlaying) {
                        menu.add(MENUGID_PLAY, newPosition, 0, R.string.audio_context_menu_play);
                    }

                    if (matchesPlaylist) {
                        // Pause applies while Playing or Preparing; Stop applies in any state
                        // except Stopped.
                        boolean isPausable = playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing;
                        if (isPausable) {
                            menu.add(MENUGID_PAUSE, newPosition, 0, R.string.audio_context_menu_pause);
                        }

                        boolean isStoppable = playerState != AudioService.PlayerState.Stopped;
                        if (isStoppable) {
                            menu.add(MENUGID_STOP, newPosition, 0, R.string.audio_context_menu_stop);
                        }

                        if (audioService != null && audioService.getPosition() > 0)
                            menu.add(MENUGID_REWIND, newPosition, 0, R.string.audio_context_menu_rewind);
                    } else if (audioCacheService.getRank(item.uri) > 0) {
                        menu.add(MENUGID_REWIND, newPosition, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete appears only for items that are in the cache.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(MENUGID_DELETE, newPosition, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            // Share and info appear on every valid row, with or without a cache service.
            if (shareEnabled)
                menu.add(MENUGID_SHARE, position, 0, R.string.audio_context_menu_share);
            menu.add(MENUGID_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item id is the row position set when the menu was built; -1 falls through to the
        // base class.
        int position = menuItem.getItemId();
        if (position != -1) {

            switch (menuItem.getGroupId()) {
                // Each ringtone kind first needs permission to write settings. When it is granted,
                // the storage permission step runs; otherwise the settings screen is offered, and
                // onActivityResult continues with the same codes.
                case MENUGID_SET_RINGTONE:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, position);
                        } else {
                            requestWriteSettingsPermission(1, position);
                        }
                    }
                    break;
                case MENUGID_SET_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, position);
                        } else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case MENUGID_SET_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, position);
                        } else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the selected row's description; a missing list or row gives an error
                // toast instead.
                case MENUGID_SHARE:
                    if (shareEnabled) {
                        Intent intent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String message = describeItem(audioItem);
                                if (message.length() == 0)
                                    message = getString(R.string.listening_to, ActivityClassResolver.getActivityTitle(this, activityIndex));
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        } else {
                            Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                        }

                        if (intent != null)
                            startActivity(intent);
                    }
                    break;
                // Stores the row and shows the progress dialog; onPrepareDialog starts the fetch
                // for it.
                case MENUGID_INFO:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            pendingTrackInfoItem = item;
                            showDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                    break;
                // Live streams cannot be downloaded. A bound cache service queues the download
                // directly; otherwise a DOWNLOAD intent with AUTOPLAY false starts it.
                case MENUGID_DOWNLOAD:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(item.uri, false);
                            } else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                    break;
                case MENUGID_DL_AND_PLAY:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            // A fresh request code keeps this PendingIntent separate from earlier
                            // ones, because PendingIntents that differ only in extras but share a
                            // request code are treated as equal.
                            int requestCode = RequestCodeFactory.next();
                            PendingIntent intent = createPlayPendingIntent(this, playlist, position, item.title, requestCode);
                            if (intent != null) {
                                if (audioCacheService != null) {
                                    // The cache service receives the play PendingIntent and is
                                    // asked to start playback after downloading, just as the
                                    // AUTOPLAY extras request in the intent form below.
                                    audioCacheService.download(item.uri, false, true, intent);
                                } else {
                                    Intent downloadIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", item.uri);
                                    downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", intent);
                                    startService(downloadIntent);
                                }
                                buildEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    }
                    break;
                case MENUGID_CANCEL_DL:
                    if (playlist != null && audioCacheService != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            audioCacheService.cancelDownload(item.uri);
                        }
                    }
                    break;
                // Play and Stream both go through playTrack; the cache service decides whether the
                // uri streams or plays from disk.
                case MENUGID_PLAY:
                    playTrack(position);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                    break;
                case MENUGID_STREAM:
                    playTrack(position);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing; for any other row the tap does nothing.
                case MENUGID_PAUSE:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case MENUGID_STOP:
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // On the current track, rewind seeks the service to 0 and clears the saved
                // position. On any other row it clears only the saved position, which needs a
                // cache service. Either way the rows are redrawn.
                case MENUGID_REWIND:
                    if (audioService != null && playlist != null) {
                        boolean updateListSelection = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setRank(playlist.getUri(position), 0);
                            updateListSelection = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setRank(playlist.getUri(position), 0);
                            updateListSelection = true;
                        }

                        if (updateListSelection) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes through the bound service, or sends a DELETE intent to AudioCacheService
                // when the service is not bound.
                case MENUGID_DELETE:
                    if (playlist != null) {
                        final AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }

            // Every group handled above consumes the selection.
            return true;
        }

        return super.onContextItemSelected(menuItem);
    }

    /**
     * Wraps the play intent in a service PendingIntent under the caller's request code, with no
     * flags, and returns whatever getService gives back.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        Intent intent = createPlayIntent(context, playlist, trackIndex, title);

        int flags = 0;
        PendingIntent pendingIntent = PendingIntent.getService(context, requestCode, intent, flags);

        return pendingIntent;
    }

    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when a list exists, the manager's action prefix and an optional title. It also carries a
     * PendingIntent for the manager's LOAD of this screen's playlist file.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);

        if (playlist != null)
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_ID", playlist.id);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1584720767_a96a07e089_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty())
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.TITLE", title);

        Intent playlistIntent = Podcast_1584720767_a96a07e089_PlaylistManager.createLoadIntent(context, "Podcast_1584720767_a96a07e089_playlist.json");
        // The nested load intent gets its own request code from RequestCodeFactory, so it does not
        // match the outer PendingIntent.
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeFactory.next(), playlistIntent, 0));

        return intent;
    }

    /**
     * Records the pending request first. Without the storage permission it shows a rationale
     * dialog or asks directly, and onRequestPermissionsResult continues. With the permission it
     * sets the sound at once. Example: code 2 for row 4, already granted, calls setRingtone(4,
     * TYPE_NOTIFICATION).
     */
    private void requestStoragePermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                String permissionText = getString(R.string.file_save_permission_request);
                showPermissionDialog(permissionText,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode from the field, because the
                                        // listener runs later, after the dialog closes.
                                        android.support.v4.app.ActivityCompat.requestPermissions(Podcast_1584720767_a96a07e089.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // The negative button, or any other one, drops the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface arg0) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Codes outside 1 to 3 set nothing, but the pending fields are still cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument; a
     * dialog dismissed with back reaches the cancel listener.
     */
    private void showPermissionDialog(String permissionText, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(permissionText)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * An empty grantResults, as happens with an interrupted request, counts as denied. The pending
     * fields are cleared after every result, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and offers the system write-settings screen for this package under
     * request code 50; onActivityResult picks up the pending codes when the user comes back.
     */
    private void requestWriteSettingsPermission(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String permissionText = getString(R.string.write_settings_permission_request);
        showPermissionDialog(permissionText,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:" + "com.ixlerel.dev5495.app636482"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface arg0) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the method returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Ids for the managed dialogs: 2 is the track-info dialog and 3 the progress dialog shown
     * while fetching.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GET_TRACK_INFO = 3;

    /**
     * Group ids for the context entries; onCreateItemContextMenu and onContextItemSelected must
     * use the same values.
     */
    private static final int MENUGID_SET_RINGTONE = 1;
    private static final int MENUGID_SET_NOTIFICATION = 2;
    private static final int MENUGID_SET_ALARM = 3;
    private static final int MENUGID_SHARE = 4;
    private static final int MENUGID_INFO = 6;
    private static final int MENUGID_DL_AND_PLAY = 11;
    private static final int MENUGID_DOWNLOAD = 12;
    private static final int MENUGID_CANCEL_DL = 13;
    private static final int MENUGID_STREAM = 14;
    private static final int MENUGID_PLAY = 15;
    private static final int MENUGID_PAUSE = 16;
    private static final int MENUGID_STOP = 17;
    private static final int MENUGID_REWIND = 18;
    private static final int MENUGID_DELETE = 19;

    /**
     * May be called from a fetch callback off the UI thread, so the dialog work is posted to the
     * handler. The task and pending item are cleared first, so the progress dialog's cancel
     * listener no longer acts.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        currentTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next showDialog
                    // creates and prepares it again.
                    removeDialog(DIALOG_GET_TRACK_INFO);

                    applyTrackInfo(item, stats);

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // When a live stream returns no stats, its uri is remembered, and the next
                    // info request for it shows the empty result without another network call.
                    if (item.type.isLiveStream() && (stats == null || stats == ListenerStats.empty())) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the dialog fields. With stats, the title gets the stream's song title after a blank
     * line, and a stats block lists status, listeners, peak, maximum and bitrate. Without stats,
     * only the title and description are set.
     */
    private void applyTrackInfo(AudioItem item, ListenerStats stats) {
        if (stats != null && stats != ListenerStats.empty()) {
            // shoutcast
            String separator = System.getProperty("line.separator");
            if (stats.getSongTitle().length() > 0) {
                // Example: title "Show" and song "Tune" give "Show", two line separators, then
                // "Tune"; an empty song title leaves just "Show".
                trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // A stats status of 0 selects the offline string and any other value selects the
            // online string.
            trackInfoShoutcast = getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + separator +
                    getString(R.string.metadata_peak_listeners, stats.peakListeners) + separator +
                    getString(R.string.metadata_max_listeners, stats.maxListeners) + separator +
                    getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            // audio
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
        }

        // Artist, album and year are always emptied, so onPrepareDialog hides those three
        // sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * False for a null uri and for the uri stored in lastBadHtml, true otherwise.
     */
    private boolean hasChangedHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog; the info dialog
     * inflates a new trackInfoView each time it is created.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)

                        .setView(trackInfoView)

                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                      int whichButton) {
                                // OK and cancel both clear the flag, so onSaveInstanceState stops
                                // storing the scroll offset and onCreate no longer forces a fresh
                                // load.
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
                break;
            case DIALOG_GET_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the fetch and removes the dialog, so the next request builds a
                // fresh one; if no fetch is running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GET_TRACK_INFO);
                        }
                    }
                });

                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs before every showing. The info dialog copies the stored strings into its views and
     * hides each section whose value is empty. The progress dialog starts the fetch for the
     * pending row.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Does nothing unless the info is flagged as showing and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tiTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tiTitle != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            tiTitle.setText(trackInfoTitle);
                        else
                            tiTitle.setText(getString(R.string.track_has_no_title));
                    }

                    View tiArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View tiArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView tiArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section shows its heading, divider and text only when the value is
                    // non-empty, and hides all three otherwise; album, year, stats and description
                    // follow the same pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (tiArtistHeading != null) tiArtistHeading.setVisibility(View.VISIBLE);
                        if (tiArtistLine != null) tiArtistLine.setVisibility(View.VISIBLE);
                        if (tiArtist != null) {
                            tiArtist.setText(trackInfoArtist);
                            tiArtist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tiArtistHeading != null) tiArtistHeading.setVisibility(View.GONE);
                        if (tiArtistLine != null) tiArtistLine.setVisibility(View.GONE);
                        if (tiArtist != null) tiArtist.setVisibility(View.GONE);
                    }

                    View tiAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View tiAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView tiAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (tiAlbumHeading != null) tiAlbumHeading.setVisibility(View.VISIBLE);
                        if (tiAlbumLine != null) tiAlbumLine.setVisibility(View.VISIBLE);
                        if (tiAlbum != null) {
                            tiAlbum.setText(trackInfoAlbum);
                            tiAlbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tiAlbumHeading != null) tiAlbumHeading.setVisibility(View.GONE);
                        if (tiAlbumLine != null) tiAlbumLine.setVisibility(View.GONE);
                        if (tiAlbum != null) tiAlbum.setVisibility(View.GONE);
                    }

                    View tiYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View tiYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView tiYear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (tiYearHeading != null) tiYearHeading.setVisibility(View.VISIBLE);
                        if (tiYearLine != null) tiYearLine.setVisibility(View.VISIBLE);
                        if (tiYear != null) {
                            tiYear.setText(trackInfoYear);
                            tiYear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tiYearHeading != null) tiYearHeading.setVisibility(View.GONE);
                        if (tiYearLine != null) tiYearLine.setVisibility(View.GONE);
                        if (tiYear != null) tiYear.setVisibility(View.GONE);
                    }

                    View tiShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View tiShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView tiShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (tiShoutcastHeading != null) tiShoutcastHeading.setVisibility(View.VISIBLE);
                        if (tiShoutcastLine != null) tiShoutcastLine.setVisibility(View.VISIBLE);
                        if (tiShoutcast != null) {
                            tiShoutcast.setText(trackInfoShoutcast);
                            tiShoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (tiShoutcastHeading != null) tiShoutcastHeading.setVisibility(View.GONE);
                        if (tiShoutcastLine != null) tiShoutcastLine.setVisibility(View.GONE);
                        if (tiShoutcast != null) tiShoutcast.setVisibility(View.GONE);
                    }

                    View tiDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View tiDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView tiDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (tiDescriptionHeading != null) tiDescriptionHeading.setVisibility(View.VISIBLE);
                        if (tiDescriptionLine != null) tiDescriptionLine.setVisibility(View.VISIBLE);
                        if (tiDescription != null) {
                            tiDescription.setText(trackInfoDescription);
                            tiDescription.setVisibility(View.VISIBLE);
                            // The scroll is posted so that it runs after layout; otherwise
                            // scrollTo on an unmeasured view would not reach the saved offset
                            // after a rotation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (tiDescriptionHeading != null) tiDescriptionHeading.setVisibility(View.GONE);
                        if (tiDescriptionLine != null) tiDescriptionLine.setVisibility(View.GONE);
                        if (tiDescription != null) tiDescription.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GET_TRACK_INFO:
                if (pendingTrackInfoItem != null) {
                    final AudioItem item = pendingTrackInfoItem;
                    // Live streams fetch listener stats remotely, unless the uri is the one that
                    // last returned empty stats.
                    if (item.type.isLiveStream()) {
                        if (hasChangedHtml(item.uri)) {
                            pendingTrackInfoItem = item;
                            final MetadataListener callback = new MetadataListener() {
                                @Override
                                public void onStatsLoaded(ListenerStats result) {
                                    showTrackInfo(item, result);
                                }
                            };
                            // The result comes back through the callback, which calls
                            // showTrackInfo.
                            RemoteMetadataTask task = new RemoteMetadataTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingTrackInfoItem = item;
                        // For files, the callback shows the dialog with empty stats once loading
                        // ends, so only the title and description appear.
                        MetadataCallback callback = new MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(MediaMetadata metadata) {
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };
                        // Assets are opened through a file descriptor, prefixed with the playlist
                        // folder when it is set. Example: folder "audio" and uri "ep1.mp3" open
                        // "audio/ep1.mp3".
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(callback);
                            currentTask = task;
                            try {
                                String fileName = item.uri;
                                if (playlist != null && playlist.folder != null && !"".equals(playlist.folder)) {
                                    fileName = playlist.folder + "/" + fileName;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                currentTask = null;
                                pendingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(DIALOG_GET_TRACK_INFO);
                                            applyTrackInfo(item, null);
                                            showingTrackInfo = true;
                                            showDialog(DIALOG_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataLoadTask task = new MetadataLoadTask(callback);
                            currentTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // A restored progress dialog with no pending row is removed at once.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                removeDialog(DIALOG_GET_TRACK_INFO);
                            }
                        });
                    }
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        switch (requestCode) {
            // Code 50 returns from the write-settings screen. If writing is now allowed, the
            // remembered request moves on to the storage permission step; otherwise it is dropped.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestStoragePermission(pendingRequestCode, pendingTrackIndex);
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        // The base class receives every result, including code 50.
        super.onActivityResult(requestCode, resultCode, result);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE marks a device
        // with no phone.
        boolean devicePhoneCapable = tm == null || !(tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
        return devicePhoneCapable;
    }

    /**
     * Checks in order: mounted external storage, a list, a valid row, not a live stream, and a
     * phone for the ringtone type. Each failure shows its own toast. When all pass,
     * SetRingtoneService receives the item, folder and type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String name = ringtoneTypeName(ringtoneType);
                        Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_live_stream, name), Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        boolean hasPhone = hasTelephony();
                        if (!hasPhone && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast toast = Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG);
                            toast.show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            String name = ringtoneTypeName(ringtoneType);
            Toast toast = Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, name), Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Returns the display name used in the failure toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    private static boolean isExternalStorageMounted() {
        // Only MEDIA_MOUNTED counts; read-only or removed storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats "title (artist, album, date) uri", leaving out absent parts and the brackets when
     * all three are absent. Example: title "Ep 1", album "S1", uri "ep1.mp3" give "Ep 1 (S1)
     * ep1.mp3" inside the listening_to text. With no title, the uri alone is used.
     */
    private String describeItem(AudioItem item) {
        String message = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message = message + artist;
                        if (hasAlbum) message = message + ", " + album;
                        // The date string is parsed by DateParser and formatted with abbreviated
                        // month names.
                        if (hasYear) message = message + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasAlbum) {
                        message = message + album;
                        if (hasYear) message = message + ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    } else if (hasYear) {
                        message = message + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                    message = message + ")";
                } else {
                    message = title;
                }

                if (message.length() > 0) message = message + " ";
                message = message + item.uri;
            } else {
                String trackFileName = item.uri;
                if (trackFileName != null && trackFileName.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // An item with no title or file gives an empty string.
        return message.length() == 0 ? message : getString(R.string.listening_to, message);
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            // Play hands this screen's list to the service and plays its current index, or index 0
            // when there is no list.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    buildEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else if (id == R.id.stop) {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else if (id == R.id.prev) {
                // When the service is playing this list, previous and next go to the service.
                // Otherwise only the list's index moves and the rows redraw, and with no list a
                // toast explains why.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.SkipReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // the toggled shuffle mode and its message are looked up only
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, toasting
                // each new mode; without a list it starts from OFF.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh item with a progress view when the item exists; otherwise it records
     * the request for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
            return;
        }
        // the menu is not ready yet; start the progress once it is
        startProgressWhenReady = true;
    }

    private void hideRefreshAction() {
        // Setting a null action view brings back the normal refresh icon.
        if (refreshMenuItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to read the saved playlist file with the given maximum age in milliseconds;
     * the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.action.LOAD", null, this, Podcast_1584720767_a96a07e089_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", "Podcast_1584720767_a96a07e089_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.action.SAVE", null, this, Podcast_1584720767_a96a07e089_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", "Podcast_1584720767_a96a07e089_playlist.json");
        // The manager saves what is in its static holder, so the list is published before the
        // service starts.
        Podcast_1584720767_a96a07e089_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is stored even when the view cannot be found, so onSaveInstanceState can keep it.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    private static String formatPosition(int position) {
        // The position is in milliseconds, as both the receiver and the progress updater pass it.
        return FormatUtils.formatDurationMillis(position);
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    /**
     * Each call cancels the previous refresh with interruption and starts a new one, so at most
     * one result reaches onPostExecute without being flagged as cancelled.
     */
    private void startCacheRefresh() {
        if (cacheRefreshTask != null) {
            cacheRefreshTask.cancel(true);
        }
        cacheRefreshTask = new CacheRefreshTask();
        if (cacheRefreshTask != null)
            cacheRefreshTask.execute(new Void[0]);
    }

    /**
     * Because this always returns OFF, a loaded or expanded list starts with repeat off, whatever
     * repeat mode setRepeatMode stored.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hands a freshly loaded playlist to the audio service, keeping the current track if it is the same list.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no bound service or no new list, nothing happens. When the service has no list, it
        // receives the new one unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();

                // When the service's list is the new list object itself, no index
                // search is needed. Only the player state is carried over below.
                if (servicePlaylist != newPlaylist) {
                    // A different playlist on the service means the new list is not handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;

                    // Keeps the service's index when that index still points at the service's
                    // current item. Otherwise the new list is searched for that item, first by
                    // item and then by uri. Example: the item at index 7 moved to 5, so 5 is
                    // found.
                    int foundTrackIndex = servicePlaylist.getCurrentIndex();
                    if (foundTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(foundTrackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            foundTrackIndex = newPlaylist.indexOfItem(audioItem);
                            if (foundTrackIndex == -1)
                                foundTrackIndex = newPlaylist.indexOfUri(audioItem.uri);
                        } else {
                            foundTrackIndex = -1;
                        }
                    }

                    // An index that is not found or not valid leaves the new list's own index
                    // untouched.
                    if (newPlaylist.isValidIndex(foundTrackIndex))
                        newPlaylist.setCurrentIndex(foundTrackIndex);
                }

                // The player state is copied even when no index was found, so the rows show the
                // real playback state.
                newPlaylist.playerState = audioService.getPlayerState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    // Feature switches fixed for this screen.
    private static boolean hasProgressBar() {
        return false;
    }

    private static boolean hasNowPlayingText() {
        return false;
    }

    private static boolean isLiveUpdateEnabled() {
        return true;
    }

    private static boolean isAutoPlayOnLoadEnabled() {
        return false;
    }

    /**
     * Receives cache broadcasts and redraws or toasts as needed.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isLiveUpdateEnabled();
            String action = intent.getAction();

            // Any status change can alter a row's download icon, so the whole list is redrawn.
            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && playlist != null) {
                    playlist.indexOfUri(fromUri);
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                // Confirms the deletion only when the uri belongs to this screen's list.
                if (fromUri != null && fromUri.length() > 0) {
                    boolean found = playlist != null && playlist.indexOfUri(fromUri) != -1;
                    if (found) {
                        Toast toast = Toast.makeText(Podcast_1584720767_a96a07e089.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                // Only the shared cache file and this screen's own file restart the refresh; other
                // files loaded by the service are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1584720767_a96a07e089_cache.dat"))) {
                    startCacheRefresh();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                // Empty error messages show no toast.
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast toast = Toast.makeText(Podcast_1584720767_a96a07e089.this, errorMessage, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!"com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the track being
     * played, off the UI thread, then redraws the list when anything changed.
     */
    final class CacheRefreshTask extends AsyncTask {
        public CacheRefreshTask() {}

        @Override
        protected final void onPostExecute(Object o) {
            // doInBackground always returns a boxed boolean, so the cast and unboxing cannot fail;
            // a cancelled refresh never redraws.
            Boolean result = (Boolean) o;
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] info) {
            boolean modified = false;
            // The fields are copied once at the start because the UI thread may change or null
            // them while the loop runs.
            final AudioCacheService audioCacheService = Podcast_1584720767_a96a07e089.this.audioCacheService;
            final AudioService audioService = Podcast_1584720767_a96a07e089.this.audioService;
            final Playlist playlist = Podcast_1584720767_a96a07e089.this.playlist;

            if (playlist != null && audioCacheService != null) {
                boolean storageAvailable = AppSettings.isStorageAvailable();
                // When queued downloads are enabled, QUEUED rows are sent to the download queue
                // again.
                boolean autoDownload = AppSettings.isQueuedDownloadEnabled();

                if (audioService != null) {
                    boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                    // For another list, AudioItem.empty() is compared against each row in place of
                    // the current item.
                    AudioItem nowPlayingItem = sameList ? audioService.getCurrentItem() : AudioItem.empty();
                    int fileCount = playlist.size();

                    // The loop checks for cancellation before each row, so onStop or a new refresh
                    // stops it quickly.
                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String trackFileName = audioItem.uri;
                        boolean matchesNowPlaying = audioItem.isSameItem(nowPlayingItem);

                        // Rows without a cache entry are only checked against the now-playing
                        // track further down.
                        if (audioCacheService.hasEntry(trackFileName)) {
                            CacheItem item = audioCacheService.getItem(trackFileName);
                            // A kept item stays kept only while storage is available and its cached
                            // file still exists. Otherwise it is unmarked.
                            if (item.downloaded) {
                                if (!(storageAvailable && isCachedFileExisting(audioCacheService, item.fileName))) {
                                    audioCacheService.setFlag(trackFileName, false);
                                    modified = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED entry without the kept flag gets the flag when its
                                // file exists, and is reset to NONE otherwise; both count as a
                                // change.
                                if (storageAvailable && isCachedFileExisting(audioCacheService, item.fileName)) {
                                    audioCacheService.setFlag(trackFileName, true);
                                } else {
                                    audioCacheService.setState(trackFileName, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }
                            CacheItem.CacheState state = item.state;
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                // Live streams and items that cannot be downloaded stay queued
                                // without a new request.
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A row still marked PLAYING or STREAMING that is no longer the
                                // now-playing track is set to STOPPED. Example: the service moved
                                // from row 2 to row 3, so row 2 becomes STOPPED.
                                if (!sameList || !matchesNowPlaying) {
                                    audioCacheService.setState(trackFileName, CacheItem.CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // The now-playing row takes its state from the service: STREAMING or
                        // PLAYING while playing, PAUSED while paused. A stopped service leaves the
                        // row unchanged and does not count as a change.
                        if (sameList && matchesNowPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(trackFileName, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(trackFileName, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(trackFileName, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            modified = true;
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run; rows that need no change
                    // skip the modified flag through continue.
                    int fileCount = playlist.size();

                    for (int i = 0; i < fileCount && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null) continue;
                        String trackFileName = audioItem.uri;

                        if (audioCacheService.hasEntry(trackFileName)) {
                            CacheItem item = audioCacheService.getItem(trackFileName);
                            if (item.downloaded) {
                                if (!(storageAvailable && isCachedFileExisting(audioCacheService, item.fileName))) {
                                    audioCacheService.setFlag(trackFileName, false);
                                } else {
                                    continue;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                // Same repair as in the branch above: flag the entry when the file
                                // exists, otherwise reset the state to NONE.
                                if (storageAvailable && isCachedFileExisting(audioCacheService, item.fileName)) {
                                    audioCacheService.setFlag(trackFileName, true);
                                } else {
                                    audioCacheService.setState(trackFileName, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            modified = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService cacheService = audioCacheService;
            }

            return modified;
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch, in which case the previous toolbar color is kept.
        if (swatchColor != -1)
            toolbarColor = swatchColor;
    }

}
