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
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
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

public class Podcast_1584720695_0ab2e62e6f extends AndromoActivity
        implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.ItemMenuListener {

    /**
     * Static switch shared by every instance; when false, onCreateItemContextMenu leaves out the
     * download and download-and-play entries while the stream, pause, stop and rewind entries are
     * still offered.
     */
    private static boolean cacheDownloadsEnabled = true;
    /**
     * One checker shared by all instances of this activity; isParentReachable passes it this
     * activity and the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private LocalBroadcastManager broadcastManager;
    /**
     * The RefreshTask currently running, if any. startRefreshTask cancels it before making a new
     * one, and onStop cancels it and sets it to null so no task outlives the bound cache it reads.
     */
    private RefreshTask refreshTask;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, or null while the options menu has not been built or when
     * onCreateOptionsMenu removed the item because needRefresh was false. beginRefresh and
     * endRefresh swap its action view between a progress layout and nothing.
     */
    private MenuItem refreshItem;
    /**
     * Bound playback service, set in audioConnection.onServiceConnected from the WeakBinder
     * referent. It stays non-null after a disconnect until onDestroy, so serviceBound is the flag
     * that tells whether the bind is live.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    /**
     * Set before bindService is called and kept until onStop, so a second onStart, or playTrack
     * while the bind is in flight, does not start a second bind on audioConnection.
     */
    private boolean serviceBinding = false;
    /**
     * Bound cache service; null until cacheConnection connects and reset to null in onStop after
     * the unbind.
     */
    private AudioCacheService audioCache;
    private boolean cacheBound;
    /**
     * Mirrors serviceBinding for the cache bind, guarding onStart against binding twice.
     */
    private boolean cacheBinding;
    /**
     * Each receiver field is non-null only while registered with the LocalBroadcastManager;
     * onStart creates and registers those that are null and onStop unregisters them and sets them
     * back to null.
     */
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * When true, refreshList and audioConnection start track 0 if the player is idle or paused on
     * another playlist, then clear the flag so the start happens once.
     */
    private boolean startAtFirst;
    /**
     * The playlist shown in the list. The same object is handed to the adapter, to AudioService
     * through setPlaylist, and to the playlist manager through setCurrentPlaylist, so index and
     * repeat changes made here are seen by all of them.
     */
    private Playlist playlist;
    /**
     * Set true when the framework asks for a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    /**
     * Records that a refresh spinner was wanted before the refresh menu item existed.
     * onCreateOptionsMenu calls beginRefresh when it is set, and it is saved in the instance state
     * so a rotation during an expansion keeps the spinner.
     */
    private boolean startRefreshWhenReady;
    private View trackInfoView;
    /**
     * True while the track info dialog (id 2) is open; the dialog's OK and cancel handlers clear
     * it. With the trackInfo fields below it is written to the saved state so the dialog text and
     * scroll position survive recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched while the progress dialog (id 3) is shown.
     * onPrepareDialog reads it to start the fetch, and showTrackInfo and the cancel handler clear
     * it.
     */
    AudioItem pendingItem;
    /**
     * The metadata task in flight for the info dialog; cancelled when the progress dialog is
     * cancelled and in onDestroy.
     */
    Loadable metadataTask;
    /**
     * Uri of the last live stream whose metadata query reported an error. differsFromLastHtml
     * compares against it so the same stream is not queried again, and it is saved under
     * "LastBad7Html".
     */
    volatile String lastHtml;
    /**
     * True when Playlist.isExpandable reports that the resource arrays need expanding; then the
     * playlist goes through the manager's load, expand and save actions instead of being built in
     * onCreate.
     */
    private boolean playlistExpandable;
    /**
     * Whether the refresh menu item is kept; set to the expandable flag when the manager path is
     * used.
     */
    private boolean needRefresh;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private int toolbarSwatch;
    private String statusText;
    /**
     * One Toast reused by setRepeatMode, so a new repeat message replaces the text of the previous
     * one instead of queuing another toast.
     */
    private Toast toast;
    private int defaultFlagsA;
    private int defaultFlagsB;
    /**
     * Pending ringtone action (one of the ACTION_SET_ constants) and track position while a
     * permission step is open, or -1 for none. The action value is also the permission request
     * code, which is how onRequestPermissionsResult maps the answer back.
     */
    private int pendingAction;
    private int pendingTrack;
    /**
     * Index of this activity among the app's activity classes, -1 until ActivityClassResolver
     * fills it in onCreate; used to look up the title for the share fallback text.
     */
    int activityIndex;
    /**
     * Track position from the "AutoPlayTrack" intent extra, or -1. It is played once the service
     * and playlist are ready and then reset to -1.
     */
    private int autoPlayTrack;
    private AudioCacheProvider listing;
    /**
     * These three values serve as context-menu group ids, as values of pendingAction and as
     * permission request codes.
     */
    private static final int ACTION_SET_RINGTONE = 1;
    private static final int ACTION_SET_NOTIFICATION_SOUND = 2;
    private static final int ACTION_SET_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * All three start false and gate the ringtone, notification and alarm branches of
     * onContextItemSelected.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = true;
    private boolean showShareOption = true;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType sourceType;
    private boolean blinkOn = false;
    /**
     * Ticker whose runnable toggles currentTimeView between visible and invisible on each tick,
     * flipping blinkOn after every change.
     */
    private Ticker blinkTicker;
    /**
     * Created in the constructor, so it posts to the thread that constructed the activity;
     * showTrackInfo and onPrepareDialog use it to run dialog work there.
     */
    private final Handler handler;
    /**
     * Display rotation recorded at the end of onCreate, -1 until then.
     */
    private int lastRotation;

    public Podcast_1584720695_0ab2e62e6f() {
        super();

        // The -1 values mark "not resolved" or "none" for the index, pending permission action and
        // track, rotation and auto-play track.
        this.activityIndex = -1;
        sourceType = PlayerType.STREAM;
        this.defaultFlagsA = -536870913;
        this.defaultFlagsB = -536870913;
        this.pendingAction = -1;
        this.pendingTrack = -1;
        this.toast = null;
        this.handler = new Handler();
        this.lastRotation = -1;
        this.autoPlayTrack = -1;
        // Each tick shows the time view if blinkOn is true and hides it otherwise, then flips
        // blinkOn. While currentTimeView is still null the tick does nothing and blinkOn keeps its
        // value.
        this.blinkTicker = new Ticker(new Runnable() {
            @Override
            public final void run() {
                if (Podcast_1584720695_0ab2e62e6f.this.currentTimeView != null) {
                    if (Podcast_1584720695_0ab2e62e6f.this.blinkOn) {
                        Podcast_1584720695_0ab2e62e6f.this.currentTimeView.setVisibility(View.VISIBLE);
                    } else {
                        Podcast_1584720695_0ab2e62e6f.this.currentTimeView.setVisibility(View.INVISIBLE);
                    }
                    Podcast_1584720695_0ab2e62e6f.this.blinkOn = !Podcast_1584720695_0ab2e62e6f.this.blinkOn;
                }
            }
        });
    }

    /**
     * Delegates to the shared ParentChecker, keyed by "material", to decide whether a parent
     * activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Candidate parent activity classes come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584720695_0ab2e62e6f_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the list, restores dialog and refresh state from a saved bundle, reads the auto-play
     * extra, and then either waits on a playlist manager job that is already running, asks the
     * manager for the saved playlist, or builds the playlist directly from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained first because onStart registers every receiver through it and beginRefresh may
        // run later in this method.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584720695_0ab2e62e6f_activity_title);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when adapter contents change,
        // which notifyDataSetChanged does often here.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved only once; a value other than -1 is kept.
        if (activityIndex == -1) {
            activityIndex = ActivityClassResolver.findActivityIndex(this);
        }
        boolean refreshPanel = false;
        // Restores what onSaveInstanceState wrote. refreshPanel records that a metadata fetch was
        // running, which later makes the playlist load ask for an age limit of 0 instead of one
        // day.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                refreshPanel = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved status message back into the track title view.
            if (statusText != null) {
                this.setStatusText(statusText);
            }
            startRefreshWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // Default -1 means no track is auto-played.
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startAtFirst = false;
        // When the manager is already loading or expanding, for example for an earlier instance,
        // no new load is sent; the running job's broadcast will deliver the playlist. The
        // expandable flag is computed only on a fresh start because a restored bundle already
        // carries it.
        if (Podcast_1584720695_0ab2e62e6f_PlaylistManager
                .isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                                R.array.Podcast_1584720695_0ab2e62e6f_track_types,
                                R.array.Podcast_1584720695_0ab2e62e6f_track_files);
                needRefresh = playlistExpandable;
            }
            // During an expansion the refresh spinner is shown, or remembered until the menu
            // exists.
            if (Podcast_1584720695_0ab2e62e6f_PlaylistManager
                    .isExpanding(this)) {
                beginRefresh();
            }
        } else {
            // No manager job is running, so this instance decides how to obtain the playlist.
            playlistExpandable = Playlist.isExpandable(this,
                            R.array.Podcast_1584720695_0ab2e62e6f_track_types,
                            R.array.Podcast_1584720695_0ab2e62e6f_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge;
                // The age limit sent with the load is one day (86,400,000 ms) normally and 0 when
                // the info dialog was showing or a fetch was pending.
                if (!showingTrackInfo && !refreshPanel) {
                    maxAge = 86400000L; // One Day
                } else {
                    maxAge = 0L;
                }
                loadPlaylist(maxAge);
            } else {
                // Non-expandable case: the playlist is built here from the four parallel resource
                // arrays with manual advance and repeat off, and the episode activity class is
                // recorded on it; refreshList then attaches it to the adapter.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1584720695_0ab2e62e6f/podcast_playlist_0";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Podcast_1584720695_0ab2e62e6f_track_files,
                        R.array.Podcast_1584720695_0ab2e62e6f_track_titles,
                        R.array.Podcast_1584720695_0ab2e62e6f_track_descriptions,
                        R.array.Podcast_1584720695_0ab2e62e6f_track_types);
                tracksExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = Playlist.RepeatMode.OFF;
                tracksExpander.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f_Episode";
                playlist = tracksExpander.build();
                refreshList();
            }
        }
        // Makes the hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);

        // Rotation is stored only when the window manager returns a display.
        Display display =
                ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
    }

    /**
     * Builds the analytics event name, giving "podcast_event".
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * A swatch of -1 is treated as "no colour" and leaves the previous toolbarSwatch in place.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            this.toolbarSwatch = swatchColor;
        }
    }

    /**
     * Binds the playback and cache services and registers the local receivers. Each step is
     * guarded by its flags or null receiver field, so a repeated onStart does not bind or register
     * twice.
     */
    @Override
    public void onStart() {
        super.onStart();
        sourceType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The START action with player type 2 is the intent used for the bind;
            // BIND_AUTO_CREATE creates the service if it is not running.
            Intent serviceIntent =
                    new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds it; BIND_IMPORTANT raises its priority while bound.
            cacheBinding = true;
            Intent cacheIntent =
                    new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null,
                            getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE
                    | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCache != null) {
            // When the cache is still bound from before, the shared cache file is merged in again
            // and this activity's file selected, matching what cacheConnection does on a fresh
            // connect.
            audioCache.loadAndMerge("audio_cache.dat");
            audioCache
                    .selectFile("Podcast_1584720695_0ab2e62e6f_cache.dat");
        }
        if (cacheReceiver == null) {
            // Cache broadcasts: downloaded, status change, already in cache, deleted, loaded,
            // cancelled and error, all handled by AudioCacheServiceReceiver.
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        if (audioReceiver == null) {
            // Playback broadcasts for state, now-playing text, position, track change and errors
            // go to AudioServiceReceiver.
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            // Playlist manager broadcasts for this activity's own action prefix, so another
            // playlist's manager results are not received.
            IntentFilter filter =
                    new IntentFilter(
                            "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter
                    .addAction(
                            "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter
                    .addAction(
                            "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter
                    .addAction(
                            "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter
                    .addAction(
                            "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    /**
     * On return from the stopped state, an expandable playlist is brought up to date: re-expanded
     * when the manager last reported EXPANDED, or reloaded with a one-day (24 × 60 × 60 × 1000 =
     * 86,400,000 ms) limit when it reported SAVED.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {

            AdHelper.refreshAds();

            PlaylistStatus status = Podcast_1584720695_0ab2e62e6f_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000); // 1 Day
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

    /**
     * Saves the scroll position and current track before the activity can be stopped or killed.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Reloads the ad into the same content layout used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, contentAdLayout);
    }

    /**
     * Undoes onStart: saves the playlist, stops the refresh task, unbinds both services and
     * unregisters the receivers. Order matters: the adapter drops its cache reference and the
     * cache save is requested before the cache is unbound and audioCache set to null.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // The save is skipped while the manager is already saving or expanding, since an
            // expansion started here saves when it finishes.
            if (!Podcast_1584720695_0ab2e62e6f_PlaylistManager
                    .isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }
        if (refreshTask != null) {
            // Cancelled before the unbind so the background loop stops using the cache and service
            // it copied.
            refreshTask.cancel(true);
            refreshTask = null;
        }
        // The bind is released whether it completed or is still in flight, and both flags are
        // reset.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // Detaching the cache listing keeps the adapter from reading cache state once the cache is
        // unbound.
        if (adapter != null) {
            ((PodcastAdapter) adapter)
                    .setCacheListing((AudioCacheProvider) null);
        }
        AudioCacheService.requestSave(this, audioCache);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCache = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so setStatusText looks the view up again after the next start.
        trackTitleView = null;
        seekBar = null;
        // Removes a spinner left on the refresh item; startRefreshWhenReady is cleared as well.
        endRefresh();
    }

    /**
     * Cancels a running metadata fetch so its callback does not post dialog work for a destroyed
     * activity, and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is measured only while the info
     * dialog is showing and its scroll view exists; otherwise no offset is written and onCreate
     * falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem
                    );
        }
        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady",
                startRefreshWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Asks the playlist manager to expand the playlist from resource arrays. An empty playlist
     * with id, modes and episode class is placed in the manager first; the intent carries the
     * resource ids, the JSON filename and a request to save once expanded. The result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand() {
        Intent expandIntent =
                new Intent(
                        "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.action.EXPAND",
                        null, getApplicationContext(), Podcast_1584720695_0ab2e62e6f_PlaylistManager.class );
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1584720695_0ab2e62e6f/podcast_playlist_0";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f_Episode";
        Podcast_1584720695_0ab2e62e6f_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent
                .putExtra(
                        "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast_1584720695_0ab2e62e6f_track_files);
        expandIntent
                .putExtra(
                        "com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast_1584720695_0ab2e62e6f_track_titles);
        expandIntent
                .putExtra(
                        "com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast_1584720695_0ab2e62e6f_track_descriptions);
        expandIntent
                .putExtra(
                        "com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast_1584720695_0ab2e62e6f_track_types);
        expandIntent
                .putExtra(
                        "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",
                        "Podcast_1584720695_0ab2e62e6f_playlist.json");
        expandIntent
                .putExtra(
                        "com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                        true);
        startService(expandIntent);
        // Shows the spinner now, or marks it for onCreateOptionsMenu if the menu is not built yet.
        beginRefresh();
    }

    /**
     * Binds the current playlist to the list and then handles a pending auto-play. The first call
     * creates the adapter with this activity as click and context-menu listener; later calls swap
     * in the new playlist and, when bound, the cache.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter =
                    new PodcastAdapter(this,
                            this, this, playlist, audioCache,
                            R.layout.podcast_list_row_podcast_1584720695_0ab2e62e6f);
            recyclerView.setAdapter(adapter);
        } else {
            if (adapter != null) {
                ((PodcastAdapter) adapter).setPlaylist(playlist
                        );
                if (audioCache != null) {
                    ((PodcastAdapter) adapter)
                            .setCacheListing(audioCache);
                }
            }
        }
        // The saved scroll position is reapplied after every change of playlist.
        restoreListPosition();
        // Auto-play needs both a playlist and a bound service; otherwise the request stays pending
        // for audioConnection.
        if (playlist == null || audioService == null) {
            return;
        }
        // An auto-play request is played only if the service is stopped, or is paused on
        // another playlist. The request is then dropped either way, so it never fires twice.
        if (autoPlayTrack >= 0) {
            boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else {
            // Without an auto-play track, track 0 is started only when startAtFirst asks for it.
            if (!startAtFirst) {
                return;
            }
            boolean samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !samePlaylist)) {
                playTrack(0);
            }
        }
        // Cleared after both branches so the start-at-first request is not repeated.
        startAtFirst = false;
    }

    /**
     * Opens the episode screen for the tapped row. The intent carries only the index, so the
     * playlist is handed over through the manager's static current playlist; CLEAR_TOP reuses an
     * episode screen already on the stack, and an interstitial ad may show before the deferred
     * intent fires.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        Intent trackIntent = new Intent(this,
                Podcast_1584720695_0ab2e62e6f_Episode.class);
        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        trackIntent.putExtra("TRACK_INDEX", position);
        Podcast_1584720695_0ab2e62e6f_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new DeferredIntent(this, trackIntent));
    }

    /**
     * Starts playback of one track. The item is looked up through the adapter so the position
     * means the row shown; without that item or a bound service the call returns after only moving
     * the playlist index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = ((PodcastAdapter) adapter).getItem(position);
        }
        if (track == null || audioService == null) {
            return;
        }
        audioService.setPlaylist(playlist);
        audioService.playerType = 2;
        audioService.setAutoStart(true);
        Intent playIntent =
                new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
        playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", position);
        // The cache rank is sent as a seek position so the track resumes where it stopped; a rank
        // of 0 is sent as a seek to the start, and a negative rank sends none.
        if (audioCache != null) {
            int seek = audioCache.getRank(track.uri);
            if (seek >= 0) {
                playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seek);
            }
        }
        startService(playIntent);
        // Cleared so the next setStatusText finds the title view again.
        trackTitleView = null;
        // If the bind was lost, the play intent itself is used to bind again.
        if (!serviceBound) {
            serviceBinding = true;
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist and stores its enum name under
     * REPEAT_MODE in a shared preferences file. commit writes synchronously. A toast is shown only
     * for a non-empty message, so the menu paths, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String msgOverride) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings =
                getSharedPreferences(
                        "com.ixlerel.dev5495.app636482.SoundBoardActivity", 0);

        if (settings != null) {
            SharedPreferences.Editor e = settings.edit();
            if (e != null) {
                e.putString("REPEAT_MODE", repeatMode.name());
                e.commit();
            }
        }
        if (msgOverride != null && msgOverride.length() > 0) {
            if (msgOverride != null && msgOverride.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "",
                            Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(msgOverride);
                    toast.show();
                }
            }
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the "listIndex" saved in this activity's private preferences, or to 0 when none
     * was saved.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listPos = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPos);
            }
        }
    }

    /**
     * Saves the first fully visible row, the player state and the current track index.
     * findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for example
     * with an empty list, and that is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPos =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPos == -1) {
                listPos = 0;
            }
            SharedPreferences state =
                    getPreferences( MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor stateEditor = state.edit();
                if (stateEditor != null) {
                    stateEditor
                            .putInt("listIndex", listPos);
                    if (playlist != null) {
                        stateEditor.putString("playerState",
                                playlist.playerState.name());
                        stateEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    stateEditor.commit();
                }
            }
        }
    }

    /**
     * Builds the options menu: share shown in the action bar or removed, and refresh kept only
     * when the playlist needs refreshing. A spinner requested before the menu existed is started
     * here, once refreshItem is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startRefreshWhenReady) {
                beginRefresh();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * The go-to-current-track item is visible only when the service is playing this playlist and
     * the playlist has a current index. supportInvalidateOptionsMenu after a bind or a playlist
     * load re-runs this.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem =
                menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean showGotoTrackItem = false;
            if (playlist != null && audioService != null) {
                boolean samePlaylist =
                        playlist.isSamePlaylist(audioService.getPlaylist());
                int currentIndex = playlist.getCurrentIndex();
                if (samePlaylist && currentIndex != -1) {
                    showGotoTrackItem = true;
                }
            }
            gotoCurrentTrackItem.setVisible(showGotoTrackItem);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. result stays false for unmatched ids and for repeat items with no
     * playlist, and those fall through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.preferences:
                Intent prefsIntent =
                        new Intent(this, PodcastPreferences.class);
                startActivity(prefsIntent);
                result = true;
                break;
            // The list position is saved first because the expansion will replace the playlist and
            // refreshList restores that position.
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                eventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean currentPlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentIndex = playlist.getCurrentIndex();
                    if (currentPlaylist && currentIndex != -1) {
                        Intent trackIntent = new Intent(this,
                                Podcast_1584720695_0ab2e62e6f_Episode.class);
                        trackIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        trackIntent.putExtra("TRACK_INDEX", currentIndex);
                        Podcast_1584720695_0ab2e62e6f_PlaylistManager.setCurrentPlaylist(playlist);
                        this.startActivity(trackIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.no_current_track,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast
                            .makeText(this,
                                    R.string.no_current_track,
                                    Toast.LENGTH_LONG).show();
                }
                result = true;
                break;
            // Share text comes, in order, from the active service (its now-playing title unless it
            // is the "no track" string, plus the current item's uri), from the playlist's current
            // item through listeningTo, or, when both give nothing, from the activity's title.
            case R.id.share:
                String listeningTo = "";
                if (audioService != null && audioService.isActive()) {
                    String trackTitle = audioService.getNowPlayingTitle();
                    if (trackTitle != null
                            && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to,
                                trackTitle);
                    }
                    AudioItem currentItem =
                            audioService.getCurrentItem();
                    if (currentItem != null) {
                        // A space separates the title text from the uri, giving for example the
                        // formatted title followed by " ep5.mp3".
                        if (listeningTo.length() > 0) {
                            listeningTo = listeningTo + " ";
                        }
                        listeningTo = listeningTo + currentItem.uri;
                    }
                } else if (playlist != null
                        && playlist.getCurrentIndex() != -1) {
                    AudioItem currentSong =
                            playlist.getCurrentItem();
                    listeningTo = listeningTo(currentSong);
                }
                if (listeningTo.length() == 0) {
                    listeningTo = getString(R.string.listening_to, ActivityClassResolver.getActivityTitle(this, activityIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        listeningTo);
                startActivity(sendIntent);
                result = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                break;
        }
        // Items handled here report true; the rest go to the superclass.
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both the service and the playlist exist and the service's playlist is the
     * same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        boolean samePlaylist;
        if (audioService != null && playlist != null) {
            samePlaylist =
                    playlist.isSamePlaylist(audioService.getPlaylist());
        } else {
            samePlaylist = false;
        }
        return samePlaylist;
    }

    /**
     * Builds the per-row context menu. Each entry's group id names the action and its item id is
     * the row position, which onContextItemSelected reads back. Cache-related entries need a bound
     * cache; share (when enabled) and track info are added for every valid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // No menu entries are added for a missing playlist or an out-of-range position.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(position)) {
            return;
        }
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
        } else {
            menu.setHeaderTitle(
                    R.string.audio_context_menu_title);
        }
        // Without a bound cache only the share and info entries are offered.
        if (audioCache != null) {
            boolean samePlaylist = isPlayingThisPlaylist();
            // The first branch covers remote downloadable tracks not yet cached; the else branch
            // covers cached, local or non-downloadable tracks.
            boolean downloadable = track != null && track.isDownloadable()
                    && !track.isLocalFile() && !audioCache.isCached(track.uri);
            if (downloadable) {
                if (cacheDownloadsEnabled) {
                    String uri = track.uri;
                    boolean needsDownload;
                    CacheItem.CacheState cacheState;
                    // A download is offered when the cache state is none of QUEUED, DOWNLOADING,
                    // DOWNLOADED or PLAYING; for example NONE, STOPPED or STREAMING qualify.
                    if (audioCache != null
                            && (cacheState = audioCache.getState(uri)) != CacheItem.CacheState.QUEUED
                            && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED
                            && cacheState != CacheItem.CacheState.PLAYING) {
                        needsDownload = true;
                    } else {
                        needsDownload = false;
                    }
                    if (needsDownload) {
                        // While the track is streaming only the plain download is offered, not
                        // download-and-play.
                        if (audioCache.getState(track.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(
                                    11,
                                    position, 0,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(
                                12,
                                position,
                                0,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel is offered only while a download is running.
                String uri = track.uri;
                boolean downloading = audioCache != null
                        && audioCache.getState(uri) == CacheItem.CacheState.DOWNLOADING;
                if (downloading) {
                    menu.add(13,
                            position,
                            0,
                            R.string.audio_context_menu_cancel_download);
                }
                String uri1 = track.uri;
                boolean needsStreamingUri;
                CacheItem.CacheState cacheState1;
                // Streaming is offered when the state is none of STREAMING, DOWNLOADING,
                // DOWNLOADED or PLAYING, such as NONE, QUEUED or STOPPED.
                if (audioCache != null
                        && (cacheState1 = audioCache.getState(uri1)) != CacheItem.CacheState.STREAMING
                        && cacheState1 != CacheItem.CacheState.DOWNLOADING
                        && cacheState1 != CacheItem.CacheState.DOWNLOADED
                        && cacheState1 != CacheItem.CacheState.PLAYING) {
                    needsStreamingUri = true;
                } else {
                    needsStreamingUri = false;
                }
                if (needsStreamingUri) {
                    menu.add(14,
                            position,
                            0,
                            R.string.audio_context_menu_stream);
                }
                // Pause, stop and rewind for the current row depend on the live service state,
                // since only rows of the playing playlist reach this point.
                boolean isPlayingItem =
                        samePlaylist && playlist.isCurrentIndex(position);
                if (isPlayingItem && audioService.isPlaying()) {
                    menu.add(16,
                            position,
                            0,
                            R.string.audio_context_menu_pause);
                }
                if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17,
                            position, 0,
                            R.string.audio_context_menu_stop);
                    // Rewind appears only once playback has moved past position 0.
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(
                                18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getRank(track.uri) > 0) {
                    // For any other row rewind is offered when a resume position above 0 is stored
                    // in the cache, the same rank playTrack uses as its seek point.
                    menu.add(
                            18,
                            position, 0,
                            R.string.audio_context_menu_rewind);
                }
            } else {
                // For cached or local tracks the player state stored on the playlist is used
                // instead of querying the service.
                boolean isPlayingItem =
                        samePlaylist && playlist.isCurrentIndex(position);
                AudioService.PlayerState state = playlist.playerState;
                // Play is offered unless this row is the current one and already playing.
                if (!isPlayingItem || state != AudioService.PlayerState.Playing) {
                    menu.add(15,
                            position,
                            0,
                            R.string.audio_context_menu_play);
                }
                if (isPlayingItem) {
                    if (state == AudioService.PlayerState.Playing
                            || state == AudioService.PlayerState.Preparing) {
                        menu.add(16,
                                position,
                                0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop is offered for the current row in any state other than Stopped.
                    if (state != AudioService.PlayerState.Stopped) {
                        menu.add(17,
                                position,
                                0,
                                R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(
                                18,
                                position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                } else if (audioCache.getRank(track.uri) > 0) {
                    menu.add(
                            18,
                            position, 0,
                            R.string.audio_context_menu_rewind);
                }
                // Delete is offered only when a cached copy of the track exists.
                if (track != null && audioCache.isCached(track.uri)) {
                    menu.add(19,
                            position, 0,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        if (shareEnabled) {
            menu.add(4,
                    position,
                    0,
                    R.string.audio_context_menu_share);
        }
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    /**
     * Carries out a context-menu choice. The item id holds the row position; -1 means the item was
     * not built by onCreateItemContextMenu and goes to the superclass, as do unknown group ids.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean result = false;
        Intent shareIntent;
        AudioItem track = null;
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        // The group id selects the action. The values match those used in
        // onCreateItemContextMenu: 4 share, 11 download and play, 12 download, 13 cancel, 14
        // stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete.
        switch (item.getGroupId()) {
            // Each ringtone-type action first needs write-settings access; when it is already
            // granted the flow goes straight to the storage permission step, otherwise the
            // settings screen is requested first.
            case ACTION_SET_RINGTONE:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ACTION_SET_RINGTONE, position);
                    } else {
                        requestWriteSettings(ACTION_SET_RINGTONE, position);
                    }
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ACTION_SET_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(ACTION_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case ACTION_SET_ALARM:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        requestStoragePermission(ACTION_SET_ALARM, position);
                    } else {
                        requestWriteSettings(ACTION_SET_ALARM, position);
                    }
                }
                break;
            case 4:
                // Share text is built with listeningTo and falls back to the activity's title when
                // the track has neither title nor uri.
                if (shareEnabled) {
                    if (playlist != null) {
                        track = playlist.getItem(position);
                        if (track != null) {
                            String listeningTo = listeningTo(track);
                            if (listeningTo.length() == 0) {
                                String listeningTo1 =
                                        getString(R.string.listening_to, ActivityClassResolver.getActivityTitle(this, activityIndex));
                                listeningTo = listeningTo1;
                            }
                            shareIntent =
                                    new Intent(Intent.ACTION_SEND);
                            shareIntent
                                    .setType("text/plain");
                            shareIntent.putExtra(
                                    Intent.EXTRA_TEXT,
                                    listeningTo);
                        } else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.error_could_not_get_selected_item,
                                            Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        shareIntent = null;
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Storing the track before showDialog(3) lets onPrepareDialog find it and start
                // the metadata fetch.
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        pendingItem = track;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download-and-play is refused for live streams and non-downloadable tracks.
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable()
                            && !track.type.isLiveStream()) {
                        Intent autoplayIntent;
                        // A fresh request code keeps this PendingIntent separate from others for
                        // the same service, because PendingIntents whose intents differ only in
                        // extras would otherwise be treated as one.
                        int requestCode = RequestCodeFactory.next();
                        PendingIntent autoplayPendingIntent =
                                buildPlayPendingIntent(this, playlist, position,
                                        track.title, requestCode);
                        if (autoplayPendingIntent != null) {
                            // With a bound cache the download is requested directly; otherwise an
                            // explicit DOWNLOAD intent carries the uri, the autoplay flag and the
                            // PendingIntent to the cache service.
                            if (audioCache != null) {
                                audioCache.download(track.uri, false, true,
                                        autoplayPendingIntent);
                            } else {
                                autoplayIntent =
                                        new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                autoplayIntent
                                        .putExtra(
                                                "com.ixlerel.dev5495.app636482.extra.FROM_URI",
                                                track.uri);
                                autoplayIntent.putExtra(
                                        "com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                                autoplayIntent
                                        .putExtra(
                                                "com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT",
                                                autoplayPendingIntent);
                                startService(autoplayIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast
                                    .makeText(
                                            this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null && track.isDownloadable()
                            && !track.type.isLiveStream()) {
                        Intent i;
                        // Same two routes as download-and-play, but queued without autoplay.
                        if (audioCache != null) {
                            audioCache.enqueueDownload(track.uri, false);
                        } else {
                            i = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            i.putExtra(
                                    "com.ixlerel.dev5495.app636482.extra.FROM_URI",
                                    track.uri);
                            i.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs the bound cache; without it the choice is ignored.
                if (playlist != null && audioCache != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        audioCache.cancelDownload(track.uri);
                    }
                }
                break;
            // Stream and play both go through playTrack, which resumes from the cached rank when
            // there is one.
            case 14:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(position);
                eventName();
                getActivityTitleForAnalytics();
                break;
            case 16: {
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing; otherwise nothing is sent.
                result = isPlayingThisPlaylist()
                        && playlist.isCurrentIndex(position);
                if (result && audioService != null) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            break;
            case 17: {
                result = isPlayingThisPlaylist()
                        && playlist.isCurrentIndex(position);
                if (result && audioService != null) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            break;
            case 18: {
                // For the current row the player seeks to 0 and the stored rank is reset; for
                // another row only the stored rank is reset to 0. In either case the list is
                // redrawn so the row shows the reset progress.
                if (audioService != null && playlist != null) {
                    result = isPlayingThisPlaylist()
                            && playlist.isCurrentIndex(position);
                    if (result) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        audioService.seekTo(0);
                        if (audioCache != null) {
                            audioCache.setRank(
                                    playlist.getUri(position), 0);
                        }
                    } else if (audioCache != null) {
                        audioCache.setRank(playlist.getUri(position),
                                0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19:
                // Delete goes to the bound cache or, without one, as a DELETE intent to the cache
                // service.
                if (playlist != null) {
                    track = playlist.getItem(position);
                    if (track != null) {
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(track.uri);
                        } else {
                            Intent i =
                                    new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            i.putExtra(
                                    "com.ixlerel.dev5495.app636482.extra.FROM_URI",
                                    track.uri);
                            startService(i);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every recognised group reports handled, even when its preconditions stopped it from
        // acting.
        return true;
    }

    /**
     * Wraps buildPlayIntent in a service PendingIntent with the caller's request code and no
     * flags, so the cache service can start playback once a download finishes.
     */
    static PendingIntent buildPlayPendingIntent(Context context,
                                                Playlist playlist, int position, String title, int requestCode) {
        Intent playIntent =
                buildPlayIntent(context, playlist, position, title);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, requestCode,
                        playIntent, 0);
        return pendingIntent;
    }

    /**
     * Builds the explicit PLAY intent for AudioService. It names the track index, player type 2,
     * the playlist id when there is a playlist, the manager's action prefix and an optional title,
     * and attaches a PendingIntent for the manager's load of the saved playlist JSON with its own
     * request code.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist,
                                          int position, String title) {
        Intent playIntent =
                new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, context,
                        AudioService.class);
        playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", position);
        playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_ID",
                    playlist.id);
        }
        playIntent
                .putExtra(
                        "com.ixlerel.dev5495.app636482.extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast_1584720695_0ab2e62e6f_PlaylistManager
                                .getActionPrefix());
        // An empty or null title is left out rather than sent as an empty extra.
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TITLE", title);
        }
        Intent playlistIntent =
                Podcast_1584720695_0ab2e62e6f_PlaylistManager.createLoadIntent(context,
                        "Podcast_1584720695_0ab2e62e6f_playlist.json");
        PendingIntent playlistPendingIntent =
                PendingIntent.getService(context, RequestCodeFactory.next(),
                        playlistIntent, 0);
        playIntent.putExtra(
                "com.ixlerel.dev5495.app636482.extra.PLAYLIST_LOAD_INTENT",
                playlistPendingIntent);
        return playIntent;
    }

    /**
     * Runs a ringtone action once storage permission is held. The action and track are stored
     * first because the rationale dialog and the permission result both arrive later; when
     * permission is already granted the action runs at once and the pending values are cleared.
     */
    private void requestStoragePermission(int action, int track) {
        pendingAction = action;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the dialog's OK button issues the request
            // using pendingAction as request code; Cancel or dismissal clears the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast_1584720695_0ab2e62e6f.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Podcast_1584720695_0ab2e62e6f.this.pendingAction);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingAction = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingAction = -1;
                                pendingTrack = -1;
                            }
                        });
                return;
            }
            // The pending action is kept until onRequestPermissionsResult
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, action);
            return;
        }
        // Maps the action to the RingtoneManager type; an unmatched action sets nothing.
        switch (action) {
            case ACTION_SET_RINGTONE:
                setAsRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                setAsRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ACTION_SET_ALARM:
                setAsRingtone(track, RingtoneManager.TYPE_ALARM);
                break;
        }
        pendingAction = -1;
        pendingTrack = -1;
    }

    /**
     * Shows an OK/Cancel dialog; both buttons share one click listener, which tells them apart by
     * the which argument.
     */
    private void showPermissionRationale(String msg,
                                         DialogInterface.OnClickListener callback,
                                         DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder alert =
                new android.support.v7.app.AlertDialog.Builder(this);
        alert.setMessage(msg).setPositiveButton(android.R.string.ok, callback)
                .setNegativeButton(android.R.string.cancel, callback).setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * The request code is the ringtone action, so the stored pendingTrack is set for the matching
     * type when the first result is a grant. An empty result array, as on an interrupted request,
     * counts as a refusal. The pending values are cleared on every path.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int grantResults[]) {
        switch (requestCode) {
            case ACTION_SET_RINGTONE:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ACTION_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ACTION_SET_ALARM:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
        }
        pendingAction = -1;
        pendingTrack = -1;
    }

    /**
     * Stores the pending action and asks, through the rationale dialog, to open the system screen
     * that grants this package write-settings access; its result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int action, int track) {
        pendingAction = action;
        pendingTrack = track;
        showPermissionRationale(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(
                                                "android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:"
                                        + "com.ixlerel.dev5495.app636482"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingAction = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingAction = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * The settings screen's result code is not used; write access is checked again instead. When
     * granted and an action is still pending, the flow continues to the storage permission step;
     * otherwise the pending values are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingAction != -1 && pendingTrack != -1) {
                    requestStoragePermission(pendingAction, pendingTrack);
                }
            } else {
                pendingAction = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Below API 23 (M) there is no runtime write-settings grant, so true is returned.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Fills the info dialog fields for a track and opens dialog 2. The work is posted to the
     * handler so it runs on the activity's thread whichever thread the metadata callback used, and
     * the progress dialog is removed first.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String nl = System.getProperty("line.separator");
                    // Null stats, or the object from ListenerStats.empty() compared by reference,
                    // give just the track title and no stream section.
                    if (info == null || info == ListenerStats.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A non-empty song title is appended after a blank line, e.g. "Show" +
                        // separator + separator + "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + nl + nl
                                    + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Status 0 reads as offline and any other value as online, followed on
                        // separate lines by current and unique listeners, peak, maximum and
                        // bitrate.
                        String status = getString(info.status == 0 ?
                                R.string.metadata_status_offline
                                : R.string.metadata_status_online);
                        trackInfoShoutcast = status
                                + nl
                                + getString(
                                R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + nl
                                + getString(
                                R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + nl
                                + getString(
                                R.string.metadata_max_listeners,
                                info.maxListeners)
                                + nl
                                + getString(
                                R.string.metadata_bitrate,
                                info.bitrate);
                    }
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new dialog opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * True for a non-null uri that is not the last stream whose query failed; a null uri gives
     * false.
     */
    private boolean differsFromLastHtml(String uri) {
        return uri != null && !uri.equals(lastHtml);
    }

    /**
     * Creates dialog 2, the track info dialog whose inflated view is kept in trackInfoView so
     * onPrepareDialog and onSaveInstanceState can reach its children, and dialog 3, an
     * indeterminate progress dialog. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                // OK and cancel both clear showingTrackInfo so the dialog is not
                                // restored after recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets the pending
                        // item; with no task running the dialog just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showing of a managed dialog. For dialog 2 it fills the fields and hides
     * empty sections; for dialog 3 it starts the metadata fetch for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText =
                    (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or missing title shows the "no title" string.
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                } else {
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText =
                    (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Artist, album, year, stream and description sections follow one pattern: heading,
            // divider line and text shown when the value is non-empty, all set to GONE otherwise.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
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
            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText =
                    (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText =
                    (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine =
                    trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText =
                    (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText =
                    (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved scroll offset is applied in a post so it runs after the
                        // description text has been laid out.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            final AudioItem item = pendingItem;
            // With no pending item the dialog is removed through a posted runnable, after the
            // current show has finished.
            if (item == null) {
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            pendingItem = null;
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // Live streams query remote listener stats unless this uri already failed; a failed
            // uri goes straight to the dialog with empty stats.
            if (item.type.isLiveStream()) {
                if (differsFromLastHtml(item.uri)) {
                    pendingItem = item;
                    MetadataListener listener = new MetadataListener() {
                        @Override
                        public void onStatsLoaded(ListenerStats info) {
                            showTrackInfo(item, info);
                        }

                        @Override
                        public void onError(String uri) {
                            // Remembers the stream that gave no metadata so it is not queried again
                            lastHtml = uri;
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    };
                    RemoteMetadataTask streamTask =
                            new RemoteMetadataTask(listener);
                    metadataTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, ListenerStats.empty());
                return;
            }
            // Other tracks load media metadata; the callback opens the dialog with empty listener
            // stats.
            pendingItem = item;
            MetadataCallback listener = new MetadataCallback() {
                @Override
                public void onMetadataLoaded(MediaMetadata metadata) {
                    showTrackInfo(item, ListenerStats.empty());
                }
            };
            if (item.isAsset()) {
                AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                metadataTask = assetTask;
                try {
                    String itemUri = item.uri;
                    // Asset paths are prefixed with the playlist folder when one is set, e.g.
                    // folder "audio" and uri "ep1.mp3" give "audio/ep1.mp3".
                    String folder = (playlist != null) ? playlist.folder : null;
                    String path = folder != null && !"".equals(folder) ? folder + "/" + itemUri : itemUri;
                    assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                    metadataTask = null;
                    pendingItem = null;
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public final void run() {
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        });
                    }
                    return;
                }
            }
            // Non-asset tracks are read from their uri in the background.
            MetadataLoadTask mdTask =
                    new MetadataLoadTask(listener);
            metadataTask = mdTask;
            mdTask.execute(new String[]{item.uri});
        }
    }

    /**
     * Handles the player control buttons. Play, pause and stop are sent to the service when bound.
     * Previous and next go to the service when it is playing this playlist, otherwise they move
     * the playlist's own index and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // The playlist is handed to the service before play, and the current index is
                // sent, or 0 with no playlist.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent playIntent =
                            new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    playIntent
                            .putExtra(
                                    "com.ixlerel.dev5495.app636482.extra.TRACK_INDEX",
                                    playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                    startService(playIntent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent prevTrackIntent =
                            new Intent(audioService.getPreviousAction(), null,
                                    this, audioService.getClass());
                    startService(prevTrackIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent nextTrackIntent =
                            new Intent(audioService.getNextAction(), null,
                                    this, audioService.getClass());
                    startService(nextTrackIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.SkipReason.MANUAL);
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, each step announced by a toast
                // through setRepeatMode.
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeat_is_off));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode,
                                getString(R.string.repeating_all_songs));
                        break;
                }
            }
        }
    }

    /**
     * Background pass that makes cache entries agree with files on disk and with the player. It
     * returns whether any entry changed so that onPostExecute redraws the list only then.
     */
    final class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void[] params) {
            int count;
            boolean needsRefresh = false;
            // The task runs off the main thread on local copies of the activity fields. Each loop
            // checks isCancelled so onStop can stop it between items.
            final AudioService audioService = Podcast_1584720695_0ab2e62e6f.this.audioService;
            final Playlist playlist = Podcast_1584720695_0ab2e62e6f.this.playlist;
            AudioCacheService cache = audioCache;
            if (playlist != null && cache != null) {
                // Both settings are read once before the loop, so a change during the pass is not
                // seen.
                boolean cacheEnabled = AppSettings.isStorageAvailable();
                boolean downloadEnabled = AppSettings.isQueuedDownloadEnabled();
                if (audioService != null) {
                    boolean samePlaylist =
                            playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service is on another playlist a placeholder from AudioItem.empty()
                    // stands in for its current item.
                    AudioItem currentItem = samePlaylist ? audioService.getCurrentItem() : AudioItem.empty();
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String uri = track.uri;
                        boolean isPlaying = track.isSameItem(currentItem);
                        // Tracks without a cache entry skip the file checks but can still receive
                        // a playing state below.
                        if (cache.hasEntry(uri)) {
                            CacheItem cacheItem = cache.getItem(uri);
                            // An entry marked downloaded keeps its flag only when storage is
                            // available, it has a file name and that file exists; otherwise the
                            // flag is cleared.
                            if (cacheItem.downloaded) {
                                boolean keepPin;
                                if (!cacheEnabled) {
                                    keepPin = false;
                                } else {
                                    CacheItem ci = cacheItem;
                                    if (ci.fileName == null || ci.fileName.length() <= 0) {
                                        keepPin = false;
                                    } else {
                                        File localFile = new File(cache.getFilePath(ci.fileName));
                                        keepPin = localFile.exists();
                                    }
                                }
                                if (!keepPin) {
                                    cache.setFlag(uri, false);
                                    needsRefresh = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED state without the flag gets the flag when the file
                                // is present, or falls back to NONE when it is not.
                                boolean keepPin;
                                if (!cacheEnabled) {
                                    keepPin = false;
                                } else {
                                    CacheItem ci = cacheItem;
                                    if (ci.fileName == null || ci.fileName.length() <= 0) {
                                        keepPin = false;
                                    } else {
                                        File localFile = new File(cache.getFilePath(ci.fileName));
                                        keepPin = localFile.exists();
                                    }
                                }
                                if (keepPin) {
                                    cache.setFlag(uri, true);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.NONE);
                                }
                                needsRefresh = true;
                            }
                            // The state read here is the one on the cache item fetched before the
                            // updates above.
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are sent to the cache again when queued downloading
                            // is enabled, except for live streams and non-downloadable tracks.
                            if (downloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable()) {
                                    if (!track.type.isLiveStream()) {
                                        cache.enqueueDownload(track.uri, false);
                                    }
                                }
                            } else if (state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING entry that is not the service's current
                                // track is reset to STOPPED.
                                if (!samePlaylist || !isPlaying) {
                                    cache.setState(uri, CacheItem.CacheState.STOPPED);
                                    needsRefresh = true;
                                }
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING while playing, or
                        // PAUSED while paused; a stopped player leaves it unchanged.
                        if (samePlaylist && isPlaying) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cache.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cache.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                needsRefresh = true;
                            } else if (audioService.isPaused()) {
                                cache.setState(uri, CacheItem.CacheState.PAUSED);
                                needsRefresh = true;
                            }
                        }
                    }
                } else {
                    // Without a bound player only the file checks run, with no state changes for
                    // playback.
                    count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (cache.hasEntry(uri)) {
                                CacheItem cacheItem = cache.getItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean keepPin;
                                    if (!cacheEnabled) {
                                        keepPin = false;
                                    } else {
                                        CacheItem ci = cacheItem;
                                        if (ci.fileName == null || ci.fileName.length() <= 0) {
                                            keepPin = false;
                                        } else {
                                            File localFile = new File(cache.getFilePath(ci.fileName));
                                            keepPin = localFile.exists();
                                        }
                                    }
                                    if (!keepPin) {
                                        cache.setFlag(uri, false);
                                        needsRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean keepPin;
                                    if (!cacheEnabled) {
                                        keepPin = false;
                                    } else {
                                        CacheItem ci = cacheItem;
                                        if (ci.fileName == null || ci.fileName.length() <= 0) {
                                            keepPin = false;
                                        } else {
                                            File localFile = new File(cache.getFilePath(ci.fileName));
                                            keepPin = localFile.exists();
                                        }
                                    }
                                    if (keepPin) {
                                        cache.setFlag(uri, true);
                                    } else {
                                        cache.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needsRefresh = true;
                                }
                            }
                        }
                    }
                }
            }
            return needsRefresh;
        }

        /**
         * A cancelled task, or one that found nothing to change, leaves the list as it is.
         */
        @Override
        protected void onPostExecute(Boolean needsRefresh) {
            if (!isCancelled() && needsRefresh && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Receives the playback service once the bind completes and makes this playlist and the
     * service's agree. An empty or missing service playlist is replaced with this one; if the
     * service holds the same playlist, this activity adopts the service's object so index and
     * state are shared.
     */
    private ServiceConnection audioConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    // The binder is this app's WeakBinder. The service is reached through its
                    // referent, which can yield null, so later code checks audioService
                    // before use.
                    audioService = (AudioService) ((WeakBinder) binder).referent.get();
                    serviceBound = true;
                    if (playlist != null && audioService != null) {
                        Playlist p = audioService.getPlaylist();
                        if (p == null || p.size() == 0) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                        } else if (playlist.isSamePlaylist(p)) {
                            playlist = p;
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            RecyclerView.Adapter adapter =
                                    recyclerView.getAdapter();
                            if (adapter != null) {
                                ((PodcastAdapter) adapter).setPlaylist(p);
                            }
                        }
                        // A refresh pass runs so cache states reflect the playing track.
                        startRefreshTask();
                        // Pending auto-play or start-at-first requests are handled here because
                        // refreshList may have run before the service was bound.
                        if (autoPlayTrack >= 0) {
                            if (audioService.isStopped() || (audioService.isPaused()
                                    && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                                playTrack(autoPlayTrack);
                            }
                            autoPlayTrack = -1;
                            startAtFirst = false;
                        } else if (startAtFirst) {
                            playTrack(0);
                            startAtFirst = false;
                        }
                    }
                    // Rebuilds the menu so the go-to-current-track item reflects the new service.
                    supportInvalidateOptionsMenu();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared; audioService keeps its reference.
                    serviceBound = false;
                }
            };

    /**
     * Receives the cache service, merges the shared cache file, selects this activity's own cache
     * file, hands the cache to the adapter and runs a refresh pass. Disconnect detaches the cache
     * from the adapter.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder binder) {
                    audioCache = (AudioCacheService) ((WeakBinder) binder).referent.get();
                    cacheBound = true;
                    audioCache.loadAndMerge("audio_cache.dat");
                    audioCache
                            .selectFile("Podcast_1584720695_0ab2e62e6f_cache.dat");
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        audioService.setAutoStart(true);
                    }
                    RecyclerView.Adapter adapter =
                            recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PodcastAdapter) adapter).setCacheListing(
                                audioCache);
                    }
                    startRefreshTask();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    cacheBound = false;
                    listing = null;
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PodcastAdapter) adapter).setCacheListing((AudioCacheProvider) null);
                    }
                }
            };

    // Updates the seek bar and elapsed time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 resets the time text to "0:00".
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // The updater reschedules itself one second later only while playing, so it stops
                // on its own after a pause or stop.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Handles playback broadcasts. All of them are ignored unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                String state =
                        intent
                                .getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                int playerType = intent.getIntExtra(
                        "com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE",
                        0);
                // A state change redraws the list so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED"
                    .equals(action)) {
                // Position updates move the seek bar and time text, and only while the seek bar
                // view is held.
                if (seekBar != null) {
                    int position =
                            intent
                                    .getIntExtra(
                                            "com.ixlerel.dev5495.app636482.extra.SEEK_POSITION",
                                            0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView =
                                (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        String time = FormatUtils.formatDurationMillis(position);
                        currentTimeView.setText(time);
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                String msg =
                        intent
                                .getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                // A non-null error message replaces the status line.
                if (msg != null) {
                    setStatusText(msg);
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: status changes redraw the list, deletions of this playlist's
     * tracks show a toast, loads of either cache file rerun the refresh pass, and errors with text
     * show a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED"
                    .equals(action)
                    || "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE"
                    .equals(action)) {
                String trackUri =
                        intent
                                .getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(trackUri);
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                String trackUri =
                        intent
                                .getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (trackUri != null && trackUri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(trackUri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1584720695_0ab2e62e6f.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                String filename =
                        intent
                                .getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                if (filename != null) {
                    // Only the shared cache file and this activity's own file trigger a refresh;
                    // other activities' cache files are ignored.
                    if (filename.equals(
                            "audio_cache.dat")
                            || filename
                            .equals("Podcast_1584720695_0ab2e62e6f_cache.dat")) {
                        startRefreshTask();
                        RecyclerView.Adapter adapter =
                                recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                String msg =
                        intent
                                .getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    Toast.makeText(Podcast_1584720695_0ab2e62e6f.this, msg,
                            Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles playlist manager results. Loaded and expanded playlists replace the current one with
     * repeat OFF and the current shuffle mode, are synced with the player and shown. A failed load
     * falls back to expanding from the resource arrays.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed against the old playlist before it is replaced: true when the service
                // has no playlist or holds the same one.
                boolean playingThisSong =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // This local shadows the field, so the field is written through the qualified
                // this.
                Playlist playlist = Podcast_1584720695_0ab2e62e6f_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1584720695_0ab2e62e6f.this.playlist = playlist;
                    Podcast_1584720695_0ab2e62e6f.this.playlist.repeatMode = repeatMode;
                    Podcast_1584720695_0ab2e62e6f.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(Podcast_1584720695_0ab2e62e6f.this.playlist);
                    refreshList();
                    // A loaded playlist is saved back to the JSON file; the expanded branch omits
                    // this because the expand request already asked the manager to save.
                    savePlaylistFile();
                    if (playingThisSong) {
                        audioService.setPlaylist(Podcast_1584720695_0ab2e62e6f.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                startPlaylistExpand();
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean playingThisSong =
                        audioService != null
                                && (audioService.getPlaylist() == null || audioService
                                .getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode =
                        Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Podcast_1584720695_0ab2e62e6f_PlaylistManager
                        .getCurrentPlaylist();
                if (playlist != null) {
                    Podcast_1584720695_0ab2e62e6f.this.playlist = playlist;
                    Podcast_1584720695_0ab2e62e6f.this.playlist.repeatMode = repeatMode;
                    Podcast_1584720695_0ab2e62e6f.this.playlist.shuffleMode = shuffleMode;
                    syncWithService(Podcast_1584720695_0ab2e62e6f.this.playlist);
                    refreshList();
                    if (playingThisSong) {
                        audioService.setPlaylist(Podcast_1584720695_0ab2e62e6f.this.playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner is removed whether or not the manager supplied a playlist.
                endRefresh();
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusStr =
                        intent
                                .getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            endRefresh();
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET"
                    .equals(action)) {
            } else if ("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR"
                    .equals(action)) {
            }
        }
    }

    // Carries the service's current track and player state over to a newly loaded playlist
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if (playingPlaylist != null) {
                Playlist.ensureInitialized();
                // The carry-over runs whenever the service holds a playlist object other than the
                // new one. A playlist from a different source is adopted only if it is the same as
                // the new one. In that case the current index is moved across by item first and
                // then by uri.
                if (playingPlaylist != newPlaylist) {
                    if (!playingPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = playingPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(playingPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOfItem(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The player state is copied whenever the service holds a playlist, including when
                // it holds this same object.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // The service receives the new playlist even when it held none before.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sends a track to SetRingtoneService as a ringtone, notification or alarm sound after checks
     * in order: external storage mounted, playlist present, valid position, not a live stream,
     * and, for the ringtone type only, a phone radio. The first failed check shows a toast and
     * stops.
     */
    private void setAsRingtone(int position, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = playlist.isValidIndex(position) ? playlist
                .getItem(position) : null;
        if (audioItem == null) {
            Toast.makeText(
                    this,
                    R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    ringtoneTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhoneService()
                && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
        setRingtoneIntent.putExtra(
                "com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_ITEM", audioItem);
        setRingtoneIntent.putExtra(
                "com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        setRingtoneIntent.putExtra(
                "com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_TYPE", type);
        startService(setRingtoneIntent);
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE returns
     * false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int type = telephonyManager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException. setAsRingtone's callers pass only the three RingtoneManager types
     * handled here.
     */
    private String ringtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Builds share text for a track. With a title, any artist, album and date are appended in
     * parentheses before the uri: title "Ep 5", artist "A" and no album or date give "Ep 5 (A)
     * ep5.mp3". Without a title the uri alone is used. A non-empty result is wrapped in the
     * listening_to string; a null song or one with neither title nor uri gives "".
     */
    private String listeningTo(AudioItem song) {
        Context context = Podcast_1584720695_0ab2e62e6f.this;
        String trackTitle = "";
        if (song != null) {
            String title = song.title;
            if (title != null && title.length() > 0) {
                String date;
                boolean hasArtist;
                String album;
                boolean hasAlbum;
                String artist = song.artist;
                album = song.album;
                date = song.date;
                boolean result =
                        artist != null && artist.length() > 0;
                hasArtist = result;
                result =
                        album != null && album.length() > 0;
                hasAlbum = result;
                result =
                        date != null && date.length() > 0;
                if (hasArtist || hasAlbum || result) {
                    title = title + " (";
                    if (hasArtist) {
                        title = title + artist;
                        if (hasAlbum) {
                            title = title + ", " + album;
                        }
                        if (result) {
                            // Dates are parsed with DateParser and formatted as an abbreviated
                            // date for the device locale.
                            title = title + ", " + DateUtils
                                    .formatDateTime(
                                            context,
                                            DateParser
                                                    .parse(date)
                                                    .getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        title = title + album;
                        if (result) {
                            title = title + ", " + DateUtils
                                    .formatDateTime(
                                            context,
                                            DateParser
                                                    .parse(date)
                                                    .getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                                    | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (result) {
                        title = title
                                + DateUtils
                                .formatDateTime(
                                        context,
                                        DateParser
                                                .parse(date)
                                                .getTime(),
                                        DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title = title + ")";
                }
                if (title.length() > 0) {
                    title = title + " ";
                }
                trackTitle = title + song.uri;
            } else {
                String uri = song.uri;
                if (uri != null && uri.length() > 0) {
                    trackTitle = song.uri;
                }
            }
        }
        String listeningTo =
                trackTitle.length() == 0 ? trackTitle : getString(R.string.listening_to, trackTitle);
        return listeningTo;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Puts a progress view on the refresh item, or, before the menu exists, records the request so
     * onCreateOptionsMenu starts it.
     */
    private void beginRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startRefreshWhenReady = false;
        } else {
            startRefreshWhenReady = true;
        }
    }

    /**
     * Restores the normal refresh icon and drops any pending spinner request.
     */
    private void endRefresh() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startRefreshWhenReady = false;
    }

    /**
     * Asks the manager to load the saved playlist JSON, passing the age limit in milliseconds; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long age) {
        Intent intent =
                new Intent(
                        "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.action.LOAD",
                        null, this, Podcast_1584720695_0ab2e62e6f_PlaylistManager.class);
        intent.putExtra(
                "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",
                "Podcast_1584720695_0ab2e62e6f_playlist.json");
        intent.putExtra(
                "com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS",
                age);
        startService(intent);
    }

    /**
     * Asks the manager to write the current playlist to the JSON file. The intent names only the
     * file, so the playlist itself is handed over through setCurrentPlaylist before the service
     * starts.
     */
    private void savePlaylistFile() {
        Intent intent =
                new Intent(
                        "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.action.SAVE",
                        null, this, Podcast_1584720695_0ab2e62e6f_PlaylistManager.class);
        intent.putExtra(
                "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",
                "Podcast_1584720695_0ab2e62e6f_playlist.json");
        Playlist currentPlaylist =
                playlist;
        Podcast_1584720695_0ab2e62e6f_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Stores the text so onSaveInstanceState keeps it, and shows it in the track title view,
     * looked up on first use.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Writes the elapsed-time text, looking the view up on first use and doing nothing if the
     * layout has no such view.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void startRefreshTask() {
        // A new task is made on every call, after cancelling the earlier one.
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = new RefreshTask();
        if (refreshTask != null) {
            // AsyncTask.execute runs the task on the shared background executor; a cancelled
            // predecessor ends at its next isCancelled check.
            refreshTask.execute(new Void[0]);
        }
    }
}
