/*
 * Lists a podcast's episodes and drives their playback through two bound services: an audio
 * service that plays tracks and a cache service that downloads and tracks local copies. onCreate
 * either builds the playlist at once from resource arrays or asks the playlist manager service to
 * load a saved file. A failed load leads to an expansion, and the manager reports every result
 * through local broadcasts that the inner receivers handle. onStart binds both services and
 * registers the receivers, and onStop undoes each step. Playback commands go out as start-service
 * intents, and RefreshCacheTask brings cache entries in line with the files on disk and with what
 * the player is doing. Context menu items carry the playlist position as their item id and the
 * chosen action as their group id.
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

/**
 * The activity is its own click listener for the player buttons and the adapter's listener for row
 * clicks and row context menus, so list rows and controls share the same playlist and service
 * fields.
 */
public class Podcast_1584720744_bb64af1216 extends AndromoActivity implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.ItemMenuListener {
    /**
     * When false, onCreateItemContextMenu adds no download entries (groups 11 and 12), but cancel,
     * stream and the other entries are still offered.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * Shared by every instance of this activity. isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Holds -1 until onCreate resolves it. It is then used to look up the activity title for the
     * fallback share text.
     */
    int activityIndex = -1;
    /**
     * When true, the next bindRecyclerAdapter or audio service connection starts track 0. Both
     * paths clear it afterwards, so it triggers playback at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    private int unsetIndex = -0x20000001;
    private int unsetPosition = -0x20000001;
    /**
     * audioBound becomes true only in onServiceConnected, while audioBindRequested is set before
     * bindService. onStart checks both so a bind still in flight is not requested twice, and
     * onStop unbinds when either one is set.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Created on the thread that constructs the activity, so runnables posted from metadata
     * callbacks run on that thread and may touch dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Same pair pattern as the audio flags: cacheStartRequested is set when the start and bind are
     * sent, and cacheBound is set on connection.
     */
    private boolean cacheBound;
    private boolean cacheStartRequested;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * At most one refresh runs at a time, because startRefreshTask cancels the previous task
     * before replacing it. onStop cancels it too.
     */
    private RefreshCacheTask refreshTask;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    // Toggles the visibility of the current time text on each tick
    private Ticker blinkTimer = new Ticker(new Runnable() {
        @Override
        public final void run() {
            // Applies the current flag and then flips it. blinkVisible starts false, so the first
            // tick hides the time text, the second shows it, and so on. Nothing happens while the
            // view has not been looked up yet.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * URI of the last live stream whose listener stats loaded non-empty. hasChangedStatus compares
     * against it, and it is saved with the instance state so the comparison survives recreation.
     */
    volatile String lastStatusHtml;

    // Updates the seek bar and time text once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 means the service has none. The bar then gets -1, which a SeekBar
            // clamps to its minimum, and the text shows "0:00". The runnable reposts itself on the
            // bar after 1000 ms only while the service is still playing, so pausing or stopping
            // ends the loop until it is posted again.
            if (audioService != null) {
                if (progressBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        progressBar.setProgress(pos);
                        setCurrentTimeText(formatTime(pos));
                    } else {
                        progressBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        progressBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                isDebugLogEnabled();
            }
        }
    };
    /**
     * Item whose track info is being fetched or waits to be fetched. It is stored in the saved
     * state, so onCreate can restore it after recreation and onPrepareDialog for dialog 3 can
     * restart the fetch. It is cleared when the info dialog is built, on cancel and on destroy.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch. It is cancelled with interruption in onDestroy and when the
     * progress dialog is cancelled.
     */
    Loadable metadataTask;
    /**
     * Last text given to showStatusText, such as an audio service error. It is saved so onCreate
     * can put it back into the title view.
     */
    private String statusText;
    private TextView trackTitleView;
    private SeekBar progressBar;
    private TextView currentTimeView;
    /**
     * Updated only when the base activity reports a real swatch; -1 keeps the previous value.
     */
    private int toolbarSwatchColor;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Decides whether the refresh item stays in the options menu. It is true whenever the playlist
     * comes from the playlist manager rather than straight from resources.
     */
    private boolean needRefresh;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. startRefreshSpin relies on this to defer the spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was requested before the menu existed. onCreateOptionsMenu starts it
     * once the item is available, and the flag is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Replaced by the audio service's own instance when the service already holds the same
     * playlist, and by the manager's playlist on load or expand. Code that reads it must allow for
     * null until one of those paths has run.
     */
    private Playlist playlist;
    private boolean playlistExpandable;
    private AudioCacheProvider cacheSnapshot;
    /**
     * Both hold -1 while no ringtone request is in progress. During one they carry the ringtone
     * type (1, 2 or 3) and the playlist position across the rationale dialog, the system settings
     * screen and the permission result callback. Every exit path resets them to -1.
     */
    private int permissionRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Read from preferences in each onStart.
     */
    private PlayerType sourceType = PlayerType.STREAM;
    /**
     * A single toast is reused so that quick repeat-mode taps replace the text rather than queue
     * several toasts.
     */
    private Toast toast = null;

    private boolean canRingtone = false;
    private boolean canAlarm = false;
    private boolean canNotification = false;
    private boolean canShare = true;
    private boolean shareMenuEnabled = true;
    private boolean blinkVisible = false;

    /**
     * Inflated by onCreateDialog for dialog 2 and read by onPrepareDialog and onSaveInstanceState.
     * It stays null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * These track info fields fill dialog 2. They are all written to the saved state, so the
     * dialog can be rebuilt with the same text and scroll offset after a configuration change.
     */
    boolean trackInfoShowing;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    private int displayRotation = -1;

    /**
     * Track index from the "AutoPlayTrack" intent extra, or -1 for none. It is consumed, meaning
     * reset to -1, the first time the playlist and the audio service are both available.
     */
    private int autoPlayTrack = -1;

    /**
     * The "material" argument is the key under which the shared checker decides reachability.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584720744_bb64af1216_activity_title);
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
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) toolbarSwatchColor = swatchColor;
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
    protected void onUserLeaveHint() {}

    /**
     * Lower-cases the type name and appends a suffix, giving "podcast_event".
     */
    private static String analyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Restores saved UI state first so the playlist branch below can see whether track info was on
     * screen. It then picks the playlist source, and finally sets volume keys, the banner ad and
     * the display rotation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast_1584720744_bb64af1216_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved from the activity class only while the field still holds its initial -1.
        if (activityIndex == -1) activityIndex = ActivityClassResolver.findActivityIndex(this);

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // Restores the track info dialog text, the pending metadata item, the last status text and
        // the spinner and refresh flags. showStatusText puts the status text straight back into
        // the title view.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastStatusHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) showStatusText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Process extras from the launching intent if any
        Intent intent = getIntent();
        // An AutoPlayTrack extra of 0 or more asks for that track to start once the service binds,
        // as long as the service is not already busy with it.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // When the manager is idle, the activity starts its own load or builds a local playlist.
        // When it is already loading or expanding, the result will arrive through
        // PlaylistManagerReceiver, so this instance only restores flags and shows the spinner.
        autoPlayPending = false;
        if (!Podcast_1584720744_bb64af1216_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1584720744_bb64af1216_track_types,
                    R.array.Podcast_1584720744_bb64af1216_track_files);
            // With an expandable playlist, loadPlaylistFile asks the manager for the saved file. A
            // PLAYLIST_NOT_LOADED reply then leads to expandPlaylist, and PLAYLIST_LOADED delivers
            // the playlist.
            if (playlistExpandable) {
                needRefresh = true;
                // Reload regardless of age if track info is being shown or fetched
                long maxAgeMilliSecs = (showingTrackInfo || gettingTrackInfo) ? 0L : DateUtils.DAY_IN_MILLIS;
                loadPlaylistFile(maxAgeMilliSecs);
            } else {
                // No remote playlist is required, so build a local one
                // from the track lists stored in resources.
                Playlist.PlaylistExpander pe;

                // This branch builds the playlist synchronously from four parallel resource arrays
                // and binds the adapter at once, so no manager broadcast is involved.
                pe = new Playlist.PlaylistExpander(this);
                pe.id = "Podcast_1584720744_bb64af1216/podcast_playlist_1";

                Playlist.PlaylistExpander expander = pe.addTracks(this,
                        R.array.Podcast_1584720744_bb64af1216_track_files,
                        R.array.Podcast_1584720744_bb64af1216_track_titles,
                        R.array.Podcast_1584720744_bb64af1216_track_descriptions,
                        R.array.Podcast_1584720744_bb64af1216_track_types);
                expander.advanceMode = Playlist.AdvanceMode.MANUAL;
                expander.shuffleMode = resolveShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216_Episode";

                playlist = expander.build();
                bindRecyclerAdapter();
            }
        } else {
            // After recreation, the values restored from the bundle are kept. On a fresh start
            // they are derived from the track arrays, and needRefresh follows expandability so the
            // refresh item appears only for managed playlists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Podcast_1584720744_bb64af1216_track_types,
                        R.array.Podcast_1584720744_bb64af1216_track_files);
                needRefresh = playlistExpandable;
            }
            // Show progress while the remote playlist is still expanding
            if (Podcast_1584720744_bb64af1216_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load banner ad.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the rotation when the default display is available, and otherwise leaves -1.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();
    }

    @Override
    public void onStart() {
        super.onStart();

        sourceType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!audioBound && !audioBindRequested) {
            // Binding with BIND_AUTO_CREATE creates the audio service if needed without starting
            // it. The result arrives in audioConnection.onServiceConnected.
            audioBindRequested = true;

            Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // Every playback intent this activity sends carries player type 2, and every place
            // that assigns playerType uses 2 as well.
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to AudioCacheService
        if (!cacheBound && !cacheStartRequested) {
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds. Downloads can therefore continue while this screen is hidden.
            cacheStartRequested = true;

            Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START",
                    null,
                    this.getApplicationContext(),
                    AudioCacheService.class);
            // BIND_IMPORTANT raises the service's priority to match the bound client's.
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound) {
            // When the binding survived, the shared cache list is merged in again and this
            // activity's own cache file is selected. This is the same order used in
            // cacheConnection.
            if (audioCacheService != null) {
                audioCacheService.loadAndMerge("audio_cache.dat");
                audioCacheService.selectFile("Podcast_1584720744_bb64af1216_cache.dat");
            }
        }

        // Register to receive background messages from AudioCacheService
        if (cacheReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            // Through LocalBroadcastManager the receivers get only broadcasts sent inside this
            // app's process.
            if (cacheReceiver != null) broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Register to receive background messages from AudioService
        if (audioReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, filter);
        }

        // Register to receive background messages from SetRingtoneService
        if (ringtoneReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Register to receive background messages from PlaylistManager
        if (playlistReceiver == null) {
            IntentFilter filter;

            filter = new IntentFilter("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // If playlist expanding is enabled,
        // check whether the previous expansion has completed.
        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Podcast_1584720744_bb64af1216_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(DateUtils.DAY_IN_MILLIS);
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

        // Save current position in list.
        saveListPosition();

        // The first completely visible row is written to preferences so that restoreListPosition
        // can scroll back to it.
        retainingInstance = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Retry loading ad here
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist data
        if (playlistExpandable && !Podcast_1584720744_bb64af1216_PlaylistManager.isSavingOrExpanding(this)) {
            // Skipped while the manager is already saving or expanding, so two writes to the same
            // JSON file do not overlap.
            savePlaylistFile();
        }

        if (refreshTask != null) {
            refreshTask.cancel(true);
            refreshTask = null;
        }

        // Unbind from AudioService
        if (audioBound || audioBindRequested) {
            // Both flags are reset, so the next onStart binds again.
            unbindService(audioConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        // Reset cache list
        PodcastAdapter adapter;

        adapter = (PodcastAdapter) recyclerView.getAdapter();
        // Rows stop showing cache states until cacheConnection supplies the listing again.
        if (adapter != null) adapter.setCacheListing((AudioCacheProvider) null);

        // Called while audioCacheService still holds the bound instance; it is set to null a few
        // lines below.
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from AudioCacheService
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStartRequested = false;
            audioCacheService = null;
        }

        // Stop listening for messages from AudioCacheService
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // Stop listening for messages from AudioService
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        // Stop listening for messages from SetRingtoneService
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Stop listening for messages from PlaylistManager
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Release references to player controls
        trackTitleView = null;
        progressBar = null;

        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // Cancelling with interruption stops a fetch whose callback would otherwise show a dialog
        // on a destroyed activity.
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Persist state of metadata task,
        // in the event that it's still running or pending
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastStatusHtml);

        outState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is taken from the live view only while the info dialog is showing. If
        // the key is missing, onCreate falls back to 0.
        if (trackInfoShowing && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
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
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Publishes a default playlist definition through the manager's static current playlist, then
     * starts EXPAND with the resource ids of the track arrays and the file name. Because
     * SAVE_AFTER_EXPANDING is set, the manager writes the file before it broadcasts
     * PLAYLIST_EXPANDED, or ERROR on failure. The spinner runs until one of those arrives.
     */
    private void expandPlaylist() {
        {
            Intent intent;

            intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.action.EXPAND",
                    null,
                    getApplicationContext(),
                    Podcast_1584720744_bb64af1216_PlaylistManager.class);

            // Create a builder to specify the default playlist definition.
            Playlist.PlaylistExpander pe;

            pe = new Playlist.PlaylistExpander(this);
            pe.id = "Podcast_1584720744_bb64af1216/podcast_playlist_1";
            pe.advanceMode = Playlist.AdvanceMode.MANUAL;
            pe.shuffleMode = resolveShuffleMode();
            pe.repeatMode = Playlist.RepeatMode.OFF;
            pe.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216_Episode";
            // Set before startService, so the manager sees this definition when it handles the
            // intent.
            Podcast_1584720744_bb64af1216_PlaylistManager.setCurrentPlaylist(pe.build());

            // Resource ids of the default track list
            intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID",
                    R.array.Podcast_1584720744_bb64af1216_track_files);

            intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID",
                    R.array.Podcast_1584720744_bb64af1216_track_titles);

            intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    R.array.Podcast_1584720744_bb64af1216_track_descriptions);

            intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    R.array.Podcast_1584720744_bb64af1216_track_types);

            intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",
                    "Podcast_1584720744_bb64af1216_playlist.json");

            // Save playlist before making results available to the activity.
            intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

            startService(intent);
        }

        startRefreshSpin();
    }

    /**
     * Creates the adapter the first time and afterwards only swaps its playlist and cache listing,
     * which keeps the RecyclerView's adapter instance stable. It then restores the scroll position
     * and, once both the playlist and the audio service exist, handles any pending auto-play.
     */
    private void bindRecyclerAdapter() {
        if (recyclerView == null) return;

        PodcastAdapter adapter;

        if (recyclerView.getAdapter() == null) {
            adapter = new PodcastAdapter(this,
                    this,
                    this,
                    playlist,
                    audioCacheService,
                    R.layout.podcast_list_row_podcast_1584720744_bb64af1216);
            recyclerView.setAdapter(adapter);
        } else {
            adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track starts only if the service is stopped, or paused on a different
            // playlist. For example, with the service paused on this same playlist, nothing starts
            // and the user's paused track is kept. The request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if (stopped || (paused && !samePlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayPending untouched for the next call.
                if (!autoPlayPending) return;

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean stopped = audioService.isStopped();
                boolean paused = audioService.isPaused();
                if (stopped || (paused && !samePlaylist)) {
                    playTrackAt(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0) return;

        Intent intent = new Intent(this, Podcast_1584720744_bb64af1216_Episode.class);
        // With CLEAR_TOP an existing episode screen is brought forward, and any activities above
        // it are closed.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // switch to currently running instance, if any
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1584720744_bb64af1216_PlaylistManager.setCurrentPlaylist(playlist);

        AdHelper.showInterstitial(this, new DeferredIntent(this, intent));
    }

    /**
     * Moves the playlist's current index first so the list shows the new track even if playback
     * cannot start. The play intent is sent only when the adapter has an item at that position and
     * the service is bound.
     */
    private void playTrackAt(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);

        PodcastAdapter adapter;
        AudioItem audioItem;

        adapter = (PodcastAdapter) recyclerView.getAdapter();
        audioItem = (adapter != null) ? adapter.getItem(position) : null;
        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;

            audioService.setAutoStart(true);

            Intent intent;

            intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", position);
            // Cache rank serves here as the resume position: a rank of 0 or more becomes SEEK_TO,
            // and a negative rank sends no seek.
            if (audioCacheService != null) {
                int seekPosition;

                // If the item is in the cache, resume from its last recorded position
                seekPosition = audioCacheService.getRank(audioItem.uri);
                if (seekPosition >= 0) {
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekPosition);
                }
            }
            startService(intent);
            // Clearing the cached title view makes the next status update look it up again.
            trackTitleView = null;

            // If the service is not bound yet, this binds with the same intent. audioBindRequested
            // is set so that onStop unbinds it.
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist and stores its enum name under
     * "REPEAT_MODE". commit writes synchronously. A null or empty notification skips the toast,
     * which is how the menu entries change the mode silently.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String notification) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);

        if (playlist != null) playlist.repeatMode = repeatMode;

        // Save repeat mode to shared prefs
        SharedPreferences settings;
        settings = getSharedPreferences("com.ixlerel.dev5495.app636482.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor;

            editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0) {
            if ((notification != null) && (notification.length() > 0)) {
                if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (toast != null) {
                    toast.setText(notification);
                    toast.show();
                }
            }
        }
    }

    /**
     * Gives the shuffle mode applied to every playlist this activity builds or receives. As
     * written it yields SEQUENTIAL.
     */
    private Playlist.ShuffleMode resolveShuffleMode() {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        if (mode == null) {
            if (playlist != null) mode = playlist.shuffleMode;
            else if (audioService != null) mode = audioService.getShuffleMode();
            else mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Persists the list position and player state
     * to the activity's preferences.
     */
    private void saveListPosition() {
        // NO_POSITION, returned for an empty list or when no row fits completely on screen, is
        // stored as 0. The playlist's player state name and current index are stored alongside
        // when a playlist exists.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;

            SharedPreferences settings;
            settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor;

                editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Restores the previously saved list position
     * from the activity's preferences.
     */
    private void restoreListPosition() {
        // Defaults to row 0 when nothing was saved.
        SharedPreferences settings;
        settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater;

        inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            {
                MenuItem item = menu.findItem(R.id.share);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    if (item != null) {
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        item.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshSpin();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean isVisible = (playlist != null) && (audioService != null);
            if (isVisible) {
                isVisible = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                if (isVisible && (trackIndex != -1)) {
                    item.setVisible(true);
                } else {
                    item.setVisible(false);
                }
            } else {
                item.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        final int id = item.getItemId();
        switch (id) {
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                break;
            }
            case R.id.goto_current_track: {
                Playlist currentPlaylist;

                currentPlaylist = playlist;
                // Goes to the playing episode only when the service holds this playlist and a
                // track is current. In every other case the user gets the "no current track"
                // toast.
                if (currentPlaylist != null && audioService != null) {
                    boolean withinCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = currentPlaylist.getCurrentIndex();

                    if (withinCurrentPlaylist && (trackIndex != -1)) {
                        Intent intent = new Intent(Podcast_1584720744_bb64af1216.this, Podcast_1584720744_bb64af1216_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); // switch to currently running instance, if any
                        intent.putExtra("TRACK_INDEX", trackIndex);

                        Podcast_1584720744_bb64af1216_PlaylistManager.setCurrentPlaylist(currentPlaylist);

                        startActivity(intent);
                    } else {
                        Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first, because the expanded playlist rebinds the
                // adapter and restores it.
                saveListPosition();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            case R.id.preferences: {
                Intent intent;

                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                handled = true;
                break;
            }
            case R.id.share: {
                String text = "";

                // With an active service the text is the "listening to" string for the title, a
                // space, then the item URI. A title equal to the no_track string is skipped,
                // leaving the URI alone. Without an active service the playlist's current item is
                // used. Empty text falls back to the activity's title.
                if ((audioService != null) && audioService.isActive()) {
                    // Compose text to give to share intent.
                    String title = audioService.getNowPlayingTitle();
                    if ((title != null)
                            && (title.length() > 0)
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem audioItem;
                    audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (text.length() > 0) text = text + ' ';
                        text = text + audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildShareText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    CharSequence appName;
                    appName = ActivityClassResolver.getActivityTitle(this, activityIndex);
                    text = getString(R.string.listening_to, appName);
                }

                Intent shareIntent;
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when both exist and the service's playlist is this same playlist. The audio
     * receiver and the prev and next buttons depend on this check.
     */
    private boolean isAudioPlayingPlaylist() {
        return ((audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if ((playlist == null) || !playlist.isValidIndex(position)) return;

        AudioItem audioItem;
        audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean isPlayingItem = true;
            // This branch covers remote, downloadable items that are not yet in the cache.
            if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
                    && !audioCacheService.isCached(audioItem.uri)) {
                if (downloadMenuEnabled) {
                    String uri = audioItem.uri;
                    CacheItem.CacheState state;
                    // Download is offered unless the item is already queued, downloading,
                    // downloaded or playing. Download-and-play is also hidden while the item is
                    // streaming.
                    boolean canDownload = (audioCacheService != null)
                            && ((state = audioCacheService.getState(uri)) != CacheItem.CacheState.QUEUED)
                            && (state != CacheItem.CacheState.DOWNLOADING)
                            && (state != CacheItem.CacheState.DOWNLOADED)
                            && (state != CacheItem.CacheState.PLAYING);
                    if (canDownload) {
                        if (audioCacheService.getState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                boolean itemIsInProgress = (audioCacheService != null)
                        && (audioCacheService.getState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING);
                if (itemIsInProgress) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                }

                String streamUri = audioItem.uri;
                CacheItem.CacheState streamState;
                boolean canStream = (audioCacheService != null)
                        && ((streamState = audioCacheService.getState(streamUri)) != CacheItem.CacheState.STREAMING)
                        && (streamState != CacheItem.CacheState.DOWNLOADING)
                        && (streamState != CacheItem.CacheState.DOWNLOADED)
                        && (streamState != CacheItem.CacheState.PLAYING);
                if (canStream) {
                    menu.add(14, position, 0, R.string.audio_context_menu_stream);
                }

                // isPlayingItem stays true only when the service holds this playlist and this row
                // is the current index, so audioService is known to be non-null in the checks
                // below.
                if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(position)) {
                    isPlayingItem = false;
                }
                if (isPlayingItem && audioService.isPlaying()) {
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                }
                // Stop, and rewind when the position is past 0, apply to the item playing or
                // paused in the service. A non-playing item with a stored cache rank above 0 can
                // still be rewound.
                if (isPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getRank(audioItem.uri) > 0) {
                    // Let the user rewind a non-playing item
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
            } else {
                if (!((audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()))
                        || !playlist.isCurrentIndex(position)) {
                    isPlayingItem = false;
                }
                // Here the playlist's recorded player state is used instead of querying the
                // service. Play is offered unless this row is the one currently playing.
                AudioService.PlayerState playerState = playlist.playerState;
                if (!isPlayingItem || (playerState != AudioService.PlayerState.Playing)) {
                    menu.add(15, position, 0, R.string.audio_context_menu_play);
                }
                if (isPlayingItem) {
                    if ((playerState == AudioService.PlayerState.Playing) || (playerState == AudioService.PlayerState.Preparing)) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (playerState != AudioService.PlayerState.Stopped) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else if (audioCacheService.getRank(audioItem.uri) > 0) {
                    // Let the user rewind a non-playing item
                    menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                }
                // Delete appears only when the cache service reports a stored copy.
                if ((audioItem != null) && audioCacheService.isCached(audioItem.uri)) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id;

        id = item.getItemId();
        if (id != -1) {
            boolean handled = false;
            final int groupId = item.getGroupId();

            switch (groupId) {
                case 1: {
                    // Ringtone, notification and alarm follow the same path. Without permission to
                    // write system settings the settings screen comes first; otherwise the flow
                    // moves straight to the storage permission check.
                    if (canRingtone) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionFor(1, id);
                        } else {
                            requestWriteSettingsFor(1, id);
                        }
                    }
                    handled = true;
                    break;
                }
                case 2: {
                    if (canNotification) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionFor(2, id);
                        } else {
                            requestWriteSettingsFor(2, id);
                        }
                    }
                    handled = true;
                    break;
                }
                case 3: {
                    if (canAlarm) {
                        if (canWriteSystemSettings()) {
                            requestStoragePermissionFor(3, id);
                        } else {
                            requestWriteSettingsFor(3, id);
                        }
                    }
                    handled = true;
                    break;
                }
                case 4: {
                    if (canShare) {
                        Intent shareIntent = null;
                        AudioItem audioItem = null;

                        if (playlist != null) {
                            audioItem = playlist.getItem(id);
                            if (audioItem != null) {
                                String text;
                                text = buildShareText(audioItem);
                                if (text.length() == 0) {
                                    CharSequence appName;
                                    appName = ActivityClassResolver.getActivityTitle(this, activityIndex);
                                    text = getString(R.string.listening_to, appName);
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, text);

                            } else {
                                Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog for that dialog reads it to start the fetch.
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    handled = true;
                    break;
                }
                case 11: {
                    // Download an item and play it when the download completes
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(id);
                        // Live streams and non-downloadable items are ignored here. The
                        // PendingIntent tells the cache service how to start playback once the
                        // download finishes.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int requestCode;
                            PendingIntent autoPlayIntent;
                            requestCode = RequestCodeFactory.next();
                            autoPlayIntent = buildPlayPendingIntent(Podcast_1584720744_bb64af1216.this, playlist, id, audioItem.title, requestCode);
                            if (autoPlayIntent != null) {
                                // With the service bound the download is requested directly.
                                // Otherwise the same request goes out as a DOWNLOAD intent, which
                                // also starts the service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri,
                                            false,
                                            true,
                                            autoPlayIntent);
                                } else {
                                    Intent intent;

                                    intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD",
                                            null,
                                            this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(intent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 12: {
                    // Download an item without playing it
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(id);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.enqueueDownload(audioItem.uri, false);
                            } else {
                                Intent intent;

                                intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                case 13: {
                    // Cancel a pending download
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    handled = true;
                    break;
                }
                case 14: {
                    playTrackAt(id);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case 15: {
                    playTrackAt(id);

                    analyticsEventName();
                    getActivityTitleForAnalytics();

                    handled = true;
                    break;
                }
                case 16: {
                    boolean withinCurrentPlaylist = (audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingItem = withinCurrentPlaylist && playlist.isCurrentIndex(id);
                    // Pause and stop are sent only for the current track of this playlist in the
                    // service, and requests on other rows do nothing.
                    if (isPlayingItem) {
                        audioService.playerType = 2;

                        audioService.setAutoStart(true);

                        Intent intent;

                        intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case 17: {
                    boolean withinCurrentPlaylist = (audioService != null) && (playlist != null)
                            && playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isPlayingItem = withinCurrentPlaylist && playlist.isCurrentIndex(id);
                    if (isPlayingItem) {
                        audioService.playerType = 2;

                        audioService.setAutoStart(true);

                        Intent intent;

                        intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;
                }
                case 18: {
                    // For the current track the player seeks to 0 and the cache rank is reset. For
                    // any other track only the rank is reset, so the item plays from the start
                    // next time. The rows are refreshed after either change.
                    if (audioService != null && playlist != null) {
                        boolean rewound = false;
                        boolean isPlayingItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                        if (isPlayingItem) {
                            audioService.playerType = 2;

                            audioService.setAutoStart(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setRank(playlist.getUri(id), 0);
                            }

                            rewound = true;
                        } else if (audioCacheService != null) {
                            // Record rewound position in the audio cache
                            audioCacheService.setRank(playlist.getUri(id), 0);

                            rewound = true;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter;
                            adapter = recyclerView.getAdapter();

                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    handled = true;
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem;
                        audioItem = playlist.getItem(id);
                        if (audioItem != null) {
                            // Delete the local audio file
                            if (audioCacheService != null) {
                                // With the service bound the file is deleted directly. Otherwise a
                                // DELETE intent with the item URI starts the service to do it. The
                                // result comes back as a DELETED broadcast.
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent;

                                intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE",
                                        null,
                                        this.getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;
                }
                default:
                    break;
            }

            return handled || super.onContextItemSelected(item);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds a PLAY intent for the audio service from the track index, player type, playlist id,
     * manager action prefix and an optional title. It also adds a PendingIntent that loads the
     * saved playlist JSON, so the service can rebuild the playlist without this activity. Each
     * call takes a new request code, because PendingIntents that differ only in extras are
     * otherwise treated as the same one.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int itemIndex, String title) {
        Intent intent;

        intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY",
                null,
                context,
                AudioService.class);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", itemIndex);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);

        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_ID", playlist.id);
        }

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1584720744_bb64af1216_PlaylistManager.getActionPrefix());

        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.TITLE", title);
        }
        // Intent the audio service can use to load the saved playlist.
        Intent loadIntent = Podcast_1584720744_bb64af1216_PlaylistManager.createLoadIntent(context, "Podcast_1584720744_bb64af1216_playlist.json");

        PendingIntent pi = PendingIntent.getService(context, RequestCodeFactory.next(), loadIntent, 0);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_LOAD_INTENT", pi);

        return intent;
    }

    /**
     * The caller supplies the request code, so each download-and-play request gets its own
     * PendingIntent.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int itemIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, itemIndex, title), 0);
    }

    /**
     * Records the type and position, then either runs the ringtone step at once when storage
     * permission is granted or asks for it. Asking may first show a rationale. The type (1, 2 or
     * 3) doubles as the permission request code that onRequestPermissionsResult maps back to a
     * ringtone type.
     */
    private void requestStoragePermissionFor(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        // Check whether the WRITE_EXTERNAL_STORAGE permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed, then request it.
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                // The stored request code is used here, and it still equals the
                                // type while the rationale is on screen.
                                ActivityCompat.requestPermissions(Podcast_1584720744_bb64af1216.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                permissionRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionRationale(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            switch (type) {
                case 1:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant. Dismissing
     * the dialog goes to the cancel listener.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If the request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        permissionRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Stores the pending request and shows a rationale. OK opens the system screen that manages
     * write-settings for this package with request code 50, and onActivityResult resumes from
     * there. Cancel or dismiss clears the pending request.
     */
    private void requestWriteSettingsFor(int type, int itemIndex) {
        permissionRequestCode = type;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener dialogOnClickListener = new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int choice) {
                switch (choice){
                case DialogInterface.BUTTON_POSITIVE:
                    // Open the system screen for the write settings permission
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.ixlerel.dev5495.app636482"));

                    startActivityForResult(intent, 50);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    permissionRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        };

        showPermissionRationale(message, dialogOnClickListener, cancelListener);
    }

    /**
     * Before API 23 (M) there is no separate write-settings permission, so the result is true.
     */
    private boolean canWriteSystemSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Clears the fetch fields and then posts the dialog work to the handler, since metadata
     * callbacks may arrive on another thread. The posted step replaces the progress dialog with
     * the info dialog. The title gets the stream's song title under a blank line, and listener
     * stats fill the stats text; artist, album and year are left blank.
     */
    private void showTrackInfoDialog(final AudioItem item, final ListenerStats stats) {
        metadataTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // empty() is compared by identity, so only the shared empty instance counts as
                    // "no stats".
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String state;
                        String listeners;
                        String peakListeners;
                        String maxListeners;
                        String bitrate;
                        // A stats status other than 0 reads as online.
                        state = getString((stats.status != 0)
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        listeners = getString(
                            R.string.metadata_current_listeners,
                            stats.currentListeners,
                            stats.uniqueListeners);
                        peakListeners = getString(
                            R.string.metadata_peak_listeners,
                            stats.peakListeners);
                        maxListeners = getString(R.string.metadata_max_listeners,
                            stats.maxListeners);
                        bitrate = getString(R.string.metadata_bitrate, stats.bitrate);

                        trackInfoShoutcast = state + newLine +
                            listeners + newLine +
                            peakListeners + newLine +
                            maxListeners + newLine +
                            bitrate;
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    trackInfoShowing = true;
                    showDialog(2);
                    // The result of this call is not used here, and lastStatusHtml is written only
                    // by the metadata callback.
                    hasChangedStatus(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is set and differs from the last stream whose stats loaded. For example,
     * asking twice about the same stream after a good fetch gives false, so the second request
     * shows empty stats without fetching.
     */
    private boolean hasChangedStatus(String pageUrl) {
        return (pageUrl != null) && !pageUrl.equals(lastStatusHtml);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        trackInfoShowing = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        trackInfoShowing = false;
                    }
                }).create();
                break;
            }
            case 3: {
                ProgressDialog progress;

                progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
            }
        }

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        TextView textView;
        View heading;

        switch (id) {
        case 2:
            if (trackInfoShowing && (trackInfoView != null)) {
                // Setup title
                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                        textView.setText(trackInfoTitle);
                    } else {
                        CharSequence noTitleFound = getString(R.string.track_has_no_title);
                        textView.setText(noTitleFound);
                    }
                }
                // Setup artist
                heading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Setup album
                heading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Setup year
                heading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Setup shoutcast
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
                // Setup description
                heading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (heading != null) heading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(
                                R.id.scrollview);
                        // The scroll is posted so it runs after the dialog's layout. Scrolling
                        // before layout would have no content height to move through.
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) heading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }
            break;
        case 3:
            if (pendingItem != null) {
                final AudioItem audioItem;
                audioItem = pendingItem;
                // For a live stream the remote stats are fetched only when the stream differs from
                // the last successful one; otherwise the dialog opens at once with empty stats.
                if (audioItem.type.isLiveStream()) {
                    if (hasChangedStatus(audioItem.uri)) {
                        pendingItem = audioItem;

                        MetadataListener callback;

                        callback = new MetadataListener() {
                            @Override
                            public void onStatsLoaded(ListenerStats listenerStats) {
                                if (listenerStats != ListenerStats.empty()) {
                                    // The URI is remembered only for non-empty stats, so a failed
                                    // fetch is tried again next time. A null result is shown as
                                    // empty stats.
                                    lastStatusHtml = audioItem.uri;
                                }
                                showTrackInfoDialog(audioItem, (listenerStats != null) ? listenerStats : ListenerStats.empty());
                            }
                        };

                        RemoteMetadataTask remoteTask = new RemoteMetadataTask(callback);
                        metadataTask = remoteTask;

                        remoteTask.execute(audioItem.uri);
                    } else {
                        showTrackInfoDialog(audioItem, ListenerStats.empty());
                    }
                } else {
                    pendingItem = audioItem;

                    MetadataCallback callback;

                    callback = new MetadataCallback() {
                        @Override
                        public void onMetadataLoaded(MediaMetadata metadata) {
                            showTrackInfoDialog(audioItem, ListenerStats.empty());
                        }
                    };

                    // Assets are opened from the playlist folder: folder "audio" and URI "ep1.mp3"
                    // open "audio/ep1.mp3", and a null or empty folder opens "ep1.mp3". Other
                    // items are read by MetadataLoadTask from their URI.
                    if (audioItem.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                        metadataTask = assetTask;

                        try {
                            String assetName;
                            String itemUrl;
                            itemUrl = audioItem.uri;
                            String audioFolder;
                            audioFolder = (playlist != null) ? playlist.folder : null;
                            if ((audioFolder == null) || "".equals(audioFolder)) {
                                assetName = itemUrl;
                            } else {
                                assetName = audioFolder + "/" + itemUrl;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // progress dialog is replaced by an "offline" toast.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);

                                        String text = getString(R.string.metadata_status_offline);
                                        Toast.makeText(Podcast_1584720744_bb64af1216.this, text, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        MetadataLoadTask loadTask = new MetadataLoadTask(callback);
                        metadataTask = loadTask;

                        loadTask.execute(audioItem.uri);
                    }
                }
            } else {
                // Without a pending item, as when the dialog is reshown after its fetch ended, the
                // progress dialog is dismissed with the same toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);

                            String text = getString(R.string.metadata_status_offline);
                            Toast.makeText(Podcast_1584720744_bb64af1216.this, text, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
            break;
        default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) { // Returned from the write settings screen
            if (canWriteSystemSettings()) {
                if ((permissionRequestCode != -1) && (pendingItemIndex != -1)) {
                    requestStoragePermissionFor(permissionRequestCode, pendingItemIndex);
                }
            } else {
                permissionRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A null manager counts as phone-capable. Only PHONE_TYPE_NONE, a device without a telephony
     * radio, returns false.
     */
    private boolean isPhoneCapable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid position, not a
     * live stream, and phone support for the plain ringtone type only. SetRingtoneService then
     * receives the item, the playlist folder and the type. Each failed check shows a specific
     * toast.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem;

            if (playlist != null) {
                audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // A live stream can't be used as a ringtone
                        CharSequence message;
                        message = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType));
                        Toast.makeText(Podcast_1584720744_bb64af1216.this, message, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isPhoneCapable() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent;

                    intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            CharSequence message;
            message = getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType));
            Toast.makeText(Podcast_1584720744_bb64af1216.this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types map to names; any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Formats as "title (author, album, date) uri", leaving out missing details. Without a title
     * it falls back to the bare URI, and a non-empty result goes through the "listening to" string.
     */
    private String buildShareText(AudioItem audioItem) {
        // Each detail is preceded by ", " except the first one present. Title "Ep", album "Show"
        // and a date give "Ep (Show, <formatted date>)" followed by a space and the URI. A title
        // with no details gives "Ep" plus a space and the URI.
        String trackTitle;
        String author;
        String album;
        String publicationTimestamp;
        String text;

        text = "";

        if (audioItem != null) {
            trackTitle = audioItem.title;
            if ((trackTitle != null) && (trackTitle.length() > 0)) {
                author = audioItem.artist;
                album = audioItem.album;
                publicationTimestamp = audioItem.date;

                boolean hasAuthor = (author != null) && (author.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasDate = (publicationTimestamp != null) && (publicationTimestamp.length() > 0);

                if (hasAuthor || hasAlbum || hasDate) {
                    String details = trackTitle + " (";
                    if (hasAuthor) {
                        details = details + author;
                        if (hasAlbum) details = details + ", " + album;
                        if (hasDate) details = details + ", " + formatPublicationDate(publicationTimestamp);
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasDate) details = details + ", " + formatPublicationDate(publicationTimestamp);
                    } else if (hasDate) {
                        details = details + formatPublicationDate(publicationTimestamp);
                    }
                    trackTitle = details + ")";
                }

                // trackTitle cannot be empty in this branch, so the space before the URI is always
                // added here.
                text = (trackTitle.length() > 0 ? trackTitle + " " : trackTitle) + audioItem.uri;
            } else {
                final String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    text = audioItem.uri;
                }
            }
        }

        return text.length() == 0 ? text : getString(R.string.listening_to, text);
    }

    /**
     * The timestamp string is parsed by DateParser and shown as an abbreviated date without time,
     * in the device's locale.
     */
    private String formatPublicationDate(String publicationTimestamp) {
        return DateUtils.formatDateTime(this,
                DateParser.parse(publicationTimestamp).getTime(),
                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id  == R.id.play) {
                if (audioService != null) {
                    // The playlist is handed over before the intent, so the index it carries
                    // refers to this playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id  == R.id.pause) {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id  == R.id.stop) {
                if (audioService != null) {
                    Intent intent;

                    intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id  == R.id.prev) {
                if (isAudioPlayingPlaylist()) {
                    Intent intent;

                    intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        // Reflect change in playing position.
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id  == R.id.next) {
                if (isAudioPlayingPlaylist()) {
                    Intent intent;

                    intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.SkipReason.MANUAL);
                        // Reflect change in playing position.
                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id  == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode;

                if (resolveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (id  == R.id.indicator_repeat) {
                // The switch starts from the playlist's current mode, so each tap moves to the next one.
                Playlist.RepeatMode mode = (playlist != null) ? playlist.repeatMode : defaultRepeatMode();

                // With no playlist the default mode OFF is the starting point, so the first tap
                // selects ONE_TRACK.
                switch (mode) {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * Puts the progress layout in place of the refresh icon. Before the menu exists it only sets
     * startProgressWhenReady, which onCreateOptionsMenu acts on.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clearing the action view brings back the plain refresh icon, and a deferred start is dropped
     * as well.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The manager answers with PLAYLIST_LOADED, taking the playlist from its static slot, or with
     * PLAYLIST_NOT_LOADED, which starts an expansion.
     */
    private void loadPlaylistFile(long maxAgeMilliSecs) {
        Intent intent;

        intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.action.LOAD",
                null,
                this,
                Podcast_1584720744_bb64af1216_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", "Podcast_1584720744_bb64af1216_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs); // long
        startService(intent);
    }

    /**
     * Only the file name goes in the intent; the playlist itself is passed through the manager's
     * static current playlist set just before the start.
     */
    private void savePlaylistFile() {
        Intent intent;

        intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.action.SAVE",
                null,
                this,
                Podcast_1584720744_bb64af1216_PlaylistManager.class);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", "Podcast_1584720744_bb64af1216_playlist.json");
        Podcast_1584720744_bb64af1216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The text is stored before the view lookup, so it is kept and saved even when the title view
     * cannot be found.
     */
    private void showStatusText(String text) {
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Requires a bound service and a non-empty file name, then checks that the file exists at the
     * path the service reports.
     */
    private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    private static String formatTime(int millis) {
        return FormatUtils.formatDurationMillis(millis);
    }

    /**
     * The view is looked up only once and then reused until it is found.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * The previous task is cancelled with interruption before a new one starts. Its loop checks
     * isCancelled between items, so it stops partway and its onPostExecute is skipped.
     */
    private void startRefreshTask() {
        if (refreshTask != null) {
            refreshTask.cancel(true);
        }
        refreshTask = new RefreshCacheTask();
        if (refreshTask != null) {
            refreshTask.execute();
        }
    }

    /**
     * OFF is applied to every playlist received from the manager, and it is the starting point of
     * the repeat cycle when there is no playlist.
     */
    private static Playlist.RepeatMode defaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    // Hands the given playlist to the audio service, carrying over
    // the service's current track and player state where they match.
    private void syncWithService(Playlist newPlaylist) {
        // Does nothing unless both the service and the new playlist exist. If the service holds a
        // different playlist, it returns without handing this one over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // The index mapping is skipped only when the service already holds this very
                // instance.
                if (servicePlaylist != newPlaylist) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the service's
                    // current item. Otherwise the playing item is looked up in the new playlist,
                    // first as an item and then by URI. For example, with the service at index 3
                    // and its item now at index 5 of the new list, index 5 becomes current.
                    int playlistIndex = servicePlaylist.getCurrentIndex();
                    if ((playlistIndex == -1)
                            || !AudioItem.areSame(servicePlaylist.getItem(playlistIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            playlistIndex = newPlaylist.indexOfItem(playingItem);
                            if (playlistIndex == -1) {
                                playlistIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            playlistIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(playlistIndex)) {
                        newPlaylist.setCurrentIndex(playlistIndex);
                    }
                }
                // The player state is copied even when the service already holds this exact
                // instance.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    private static boolean isDebugLogEnabled() {
        return false;
    }

    private static boolean isNowPlayingDebugEnabled() {
        return false;
    }

    /**
     * Returns true, and its result is what gets passed to setAutoStart.
     */
    private static boolean keepServicePlaylist() {
        return true;
    }

    private static boolean isPlaylistDebugEnabled() {
        return false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Adopts the service's playlist instance when it holds a non-empty copy of this playlist,
        // so both share one index and player state. An empty or missing service playlist is
        // replaced by this one, and a different non-empty playlist is left untouched. Afterwards
        // cache states are refreshed, any auto-play is handled and the menu is rebuilt so "go to
        // current track" is recalculated.
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioService = (AudioService) ((WeakBinder) binder).referent.get();
            audioBound = true;
            isDebugLogEnabled();

            if ((playlist != null) && (audioService != null)) {
                Playlist audioQueue;

                audioQueue = audioService.getPlaylist();
                // If the audio service already holds this playlist,
                // use the service's instance.
                if ((audioQueue != null) && (audioQueue.size() != 0)) {
                    // The adapter is moved to the service's instance as well, so the rows read the
                    // same index the service advances.
                    if (playlist.isSamePlaylist(audioQueue)) {
                        playlist = audioQueue;
                        audioService.playerType = 2;

                        audioService.setAutoStart(keepServicePlaylist());
                        keepServicePlaylist();

                        PodcastAdapter adapter;
                        adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioQueue);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(keepServicePlaylist());
                }
                keepServicePlaylist();

                startRefreshTask();

                if (autoPlayTrack >= 0) {
                    // Same rule as in bindRecyclerAdapter: a requested track starts only when the
                    // service is stopped, or paused on a different playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            Podcast_1584720744_bb64af1216.this.supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((WeakBinder) binder).referent.get();
            cacheBound = true;

            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Podcast_1584720744_bb64af1216_cache.dat");
            keepServicePlaylist();

            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                audioService.setAutoStart(true);
            }

            {
                PodcastAdapter adapter;

                adapter = (PodcastAdapter) recyclerView.getAdapter();
                if (adapter != null) adapter.setCacheListing(audioCacheService);
            }

            startRefreshTask();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSnapshot = null;
            keepServicePlaylist();
            PodcastAdapter adapter;

            adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) adapter.setCacheListing((AudioCacheProvider) null);
        }
    };

    // Brings the cache states of the playlist items in line with
    // the files on disk and the audio service's playing state.
    final class RefreshCacheTask extends AsyncTask<Void, Void, Boolean> {

        public RefreshCacheTask() {}

        @Override
        protected final void onCancelled() {
        }

        /**
         * Reads the playlist and both services into locals once, so changes to those fields on the
         * main thread do not affect the loop midway. Every item with a cache entry has its
         * downloaded flag reconciled with the file on disk. With the audio service bound, playing
         * states are updated too. Returns whether any change was made.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = playlist;
            final AudioCacheService audioCacheService = Podcast_1584720744_bb64af1216.this.audioCacheService;
            final AudioService audioService = Podcast_1584720744_bb64af1216.this.audioService;
            boolean stateChanged = false;

            if (currentPlaylist != null && audioCacheService != null) {
                final boolean canKeepFiles;
                final boolean canDownloadQueued;

                // Both settings are read once per run and apply to every item in the loop.
                canKeepFiles = AppSettings.isStorageAvailable();
                canDownloadQueued = AppSettings.isQueuedDownloadEnabled();

                if (audioService != null) {
                    final boolean itemIsPlayingPlaylist;
                    final AudioItem playingItem;

                    itemIsPlayingPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, the empty item stands in for its
                    // current item.
                    playingItem = itemIsPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = currentPlaylist.size();
                    stateChanged = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) continue;

                        final String uri = audioItem.uri;
                        final boolean itemIsCurrentItem = audioItem.isSameItem(playingItem);

                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            // A downloaded flag with no file, or with storage unavailable, is
                            // cleared. A DOWNLOADED state without the flag is either confirmed
                            // when the file exists or reset to NONE when it does not.
                            if (cacheItem.downloaded) {
                                if (!(canKeepFiles && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
                                    audioCacheService.setFlag(uri, false);
                                    stateChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (canKeepFiles && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                stateChanged = true;
                            }

                            CacheItem.CacheState pendingState = cacheItem.state;
                            // Queued items are requested again when queued downloads are enabled.
                            // An entry left PLAYING or STREAMING that the service is not playing
                            // now is set to STOPPED.
                            if (canDownloadQueued && (pendingState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    audioCacheService.enqueueDownload(audioItem.uri, false);
                                }
                            } else if (((pendingState == CacheItem.CacheState.PLAYING) || (pendingState == CacheItem.CacheState.STREAMING))
                                    && (!itemIsPlayingPlaylist || !itemIsCurrentItem)) {
                                // Release items that the audio service is no longer playing
                                audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                stateChanged = true;
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while it
                        // plays, and PAUSED while paused. When it is neither, the item keeps its
                        // state and is not counted as a change.
                        if (itemIsPlayingPlaylist && itemIsCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else {
                                if (!audioService.isPaused()) {
                                    continue;
                                }
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            }
                            stateChanged = true;
                        }
                    }
                } else {
                    // Without the audio service only the downloaded flag is reconciled. Entries
                    // that are already consistent are skipped, so stateChanged stays false for
                    // them.
                    int trackCount = currentPlaylist.size();
                    stateChanged = false;

                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem audioItem = currentPlaylist.getItem(i);
                        if (audioItem == null) continue;

                        final String uri = audioItem.uri;

                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                if (canKeepFiles && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (canKeepFiles && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            stateChanged = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return stateChanged;
        }

        /**
         * Runs on the main thread, and redraws the rows only when the run was not cancelled and
         * reported a change.
         */
        @Override
        protected final void onPostExecute(Boolean stateChanged) {
            if (!isCancelled() && stateChanged && recyclerView != null) {
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles cache service broadcasts. STATUS_CHANGE redraws the rows, and LOADED for either
     * cache file reruns the reconciliation. DELETED shows a toast only for URIs in this playlist,
     * and ERROR shows the message when it is non-empty.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            keepServicePlaylist();
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                final String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast_1584720744_bb64af1216.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                final String idListFileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                if (idListFileName != null) {
                    // Only the shared file and this activity's own file count, so loads triggered
                    // by other screens are ignored.
                    if (idListFileName.equals("audio_cache.dat")
                    || idListFileName.equals("Podcast_1584720744_bb64af1216_cache.dat")) {
                        startRefreshTask();

                        RecyclerView.Adapter adapter;
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                final String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                if ((errorMessage != null) && (errorMessage.length() > 0)) {
                    Toast.makeText(Podcast_1584720744_bb64af1216.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles playlist manager results. LOADED and EXPANDED replace the playlist with the
     * manager's copy, apply the default repeat and shuffle modes, sync it with the service and
     * rebind the list. NOT_LOADED starts an expansion. Of the ERROR statuses, only ERROR_EXPANDING
     * stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the playlist to the service only if it has none or already holds this one
                boolean playing = false;
                // Computed before the playlist field is replaced, so it says whether the service
                // had no playlist or held the previous one. Only then is the new playlist handed
                // to the service.
                if (audioService != null) {
                    playing = audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist loadedPlaylist = Podcast_1584720744_bb64af1216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    bindRecyclerAdapter();
                    // A loaded playlist is saved again, whereas an expanded one was already saved
                    // by the manager because of SAVE_AFTER_EXPANDING.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    isPlaylistDebugEnabled();
                    isDebugLogEnabled();
                    keepServicePlaylist();
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so expand it
                expandPlaylist();
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playing = false;
                if (audioService != null) {
                    playing = audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = defaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = resolveShuffleMode();
                Playlist expandedPlaylist = Podcast_1584720744_bb64af1216_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithService(playlist);
                    bindRecyclerAdapter();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    keepServicePlaylist();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager supplied no playlist.
                stopRefreshSpin();
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    // valueOf throws IllegalArgumentException if the extra does not name a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Handles audio service broadcasts only while the service holds this playlist. STATE_CHANGED
     * redraws the rows, and POSITION_CHANGED moves the seek bar and time text, defaulting to 0 ms.
     * ERROR puts the message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Only process broadcasts for this activity's playlist.
            if (!isAudioPlayingPlaylist()) {
              return;
            }

            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);

                RecyclerView.Adapter adapter;
                adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    int positionMillisecs;

                    positionMillisecs = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION",
                            0);

                    // Skipped while the seek bar is null, as it is after onStop.
                    progressBar.setProgress(positionMillisecs);
                    setCurrentTimeText(formatTime(positionMillisecs));
                } else {
                    isDebugLogEnabled();
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingDebugEnabled();
            } else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                if (error != null) {
                    showStatusText(error);
                }
            }
        }
    }
}
