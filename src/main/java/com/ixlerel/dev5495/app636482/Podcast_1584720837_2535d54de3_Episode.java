/*
 * Shows one podcast episode from a Playlist and drives its playback and offline caching through
 * two bound services: AudioService plays audio, and AudioCacheService downloads episodes, caches
 * them and remembers positions. onStart picks the playlist and track, binds both services and
 * registers three local broadcast receivers. onStop releases, unbinds and unregisters them, so
 * every service field can be null between those calls and each method checks for that. Taps on the
 * buttons and items in either menu send start-service intents or call the bound services. The
 * services' broadcasts come back through the receivers into showTrack, the status line, the seek
 * bar and the menus. trackIndex names the episode on screen, which can differ from the service's
 * track, so most checks compare playlists and indices first.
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

import java.util.Date;

public class Podcast_1584720837_2535d54de3_Episode extends AndromoActivity {

    /**
     * Handles taps on the play button, and on the buttons area while updateButtons shows play; it
     * plays with the player type read from preferences in onStart.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            startPlayback(playerType);
            getActivityTitleForAnalytics();
        }
    };

    /**
     * Handles taps on the pause button, and on the buttons area while updateButtons shows pause;
     * pausePlayback ignores it unless the service is on this track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    };

    /**
     * Item ids for the context menu built in onCreateContextMenu and dispatched in
     * onContextItemSelected; any id outside this set falls through to the superclass there.
     */
    private static final int CONTEXT_PLAY_AND_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Static switch read by both menus; while false, the options menu hides download, cancel and
     * delete, and the context menu leaves out its two download entries.
     */
    private static boolean cacheEnabled = true;

    /**
     * Shared by all instances; isParentReachable asks it whether this screen may navigate up,
     * keyed by "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] parentClasses = getResources().getStringArray(R.array.activity_000_classes);
        return parentClasses;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584720837_2535d54de3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Position of the podcast list screen in ActivityClassResolver, looked up once in onCreate; -1
     * means not looked up yet.
     */
    int activityIndex = -1;
    /**
     * audioBound and cacheBound become true only in the ServiceConnection callbacks, while
     * audioStarted and cacheStarted are set as soon as a bind is requested; onStart checks both
     * pairs so a bind still in flight is not requested twice.
     */
    private boolean audioBound;
    private boolean cacheBound;
    private boolean audioStarted;
    private boolean cacheStarted;
    /**
     * Playlist index of the episode on screen, or -1 before any is shown; saved under "Track" in
     * onSaveInstanceState. Only showTrack sets it, and only when the playlist has an item at that
     * index, so a non-negative value always named a real item when it was set.
     */
    private int trackIndex = -1;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem goToTrackItem;
    /**
     * Never reassigned, so onCreateOptionsMenu always keeps the share item and forces it onto the
     * toolbar.
     */
    private boolean showShareAction = true;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private SeekBar seekBar;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private TextView statusView;
    private ProgressBar downloadProgress;
    /**
     * Preferred player type, overwritten from PodcastPreferences on every onStart. startPlayback
     * compares it with PlayerType.STREAM to choose between streaming an uncached episode and
     * downloading it first.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Created with the activity on the main thread, so the delayed status reset posted after a
     * delete runs on the UI thread.
     */
    private final Handler uiHandler = new Handler();
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Tint for the play and pause icons and the text views until applyToolbarColor replaces it
     * with the toolbar theme's primary text colour or a colour passed in.
     */
    private int themeColor = -536870913;
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    /**
     * Background colour from the toolbar swatch for the controls and the header; set only when
     * onToolbarSwatchReady receives a value other than -1.
     */
    private int swatchColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained once; onStart registers and onStop unregisters all three receivers through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584720837_2535d54de3_activity_title);

        // control buttons
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);

        // The controls are inflated from a ViewStub when the layout has one; without it nothing is
        // inflated and the lookups below search the layout as it is.
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.episode_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id it has in episode_controls
            // instead of taking a new one.
            controlStub.setInflatedId(-1);

            View controlStubInflated = controlStub.inflate();

            if (controlStubInflated == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Each control is looked up once and cached; registering it for the context menu makes a
        // long press open onCreateContextMenu.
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

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Finds the list screen of this podcast by its class name; the index is used later only to
        // read that screen's title.
        if (activityIndex == -1) {
            activityIndex = ActivityClassResolver.findActivityIndexByName(this, "com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3");
        }

        // Only the track index comes back from saved state; the episode is drawn here only if a
        // playlist is already set, otherwise onStart draws it once the playlist is loaded.
        if (savedInstanceState != null) {
            // Restore value of members from saved state
            trackIndex = savedInstanceState.getInt("Track");
            if (playlist != null) {
                if (trackIndex != -1)
                    showTrack(trackIndex);
            }
        }

        // With a playlist but no restored track, the intent's TRACK_INDEX extra picks the episode,
        // after the playlist is refreshed from the playlist manager.
        if (playlist != null) {
            if (trackIndex == -1) {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    playlist = Podcast_1584720837_2535d54de3_PlaylistManager.getCurrentPlaylist();

                    showTrack(track);
                }
            }
        }

        // The ad slot is filled now and again in onDelayedAdLoad.
        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);

        // Makes the hardware volume keys change the music stream while this screen is in front,
        // even when nothing plays.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 asks applyToolbarColor to take the tint from the toolbar theme until
        // onToolbarSwatchReady supplies a colour.
        applyToolbarColor(-1);
    }

    /**
     * Applies the theme color to the playback buttons and text views.
     *
     * @param themeColor the custom theme color, or -1 to use the toolbar theme.
     */
    private void applyToolbarColor(final int themeColor) {

        if (themeColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // A themeId of 0 means the attribute did not resolve; the previous themeColor is then
            // kept, which on the first call is the field's initial value.
            if (themeId != 0) {
                this.themeColor = ThemeUtils.adjustColor(ThemeUtils.getTextColor(this, themeId));
            }
        } else {
            this.themeColor = themeColor;
        }

        // SRC_IN keeps each icon's shape and paints its pixels in the theme colour; both buttons
        // get the same filter.
        ImageView playImageView = findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTextView = findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(this.themeColor);
        }

        TextView statusTextView = findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(this.themeColor);
        }

        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(this.themeColor);
        }

        TextView trackTextView = findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(this.themeColor);
        }

        TextView dateTextView = findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(this.themeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int themeColor) {

        // -1 means no swatch: the backgrounds stay as they are, but the tint below is still
        // updated.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;

            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }

            layout = findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }

        // themeColor may itself be -1, in which case the tint falls back to the toolbar theme
        // again.
        applyToolbarColor(themeColor);
    }

    /**
     * Flag for blinkTimer: each tick gives the time view the visibility this names and then flips
     * it, so visibility alternates from tick to tick.
     */
    private boolean blinkVisible;

    /**
     * Blinks the current-time text. startBlink starts this ticker and stopBlink stops it and
     * leaves the text visible. handlePlayerState and syncWithService call startBlink for Paused and
     * stopBlink for the other states, so the time blinks while paused.
     */
    private Ticker blinkTimer = new Ticker(new Runnable() {

        @Override
        public void run() {

            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onStart() {
        super.onStart();

        // The playlist comes from Podcast_1584720837_2535d54de3_PlaylistManager only when this
        // instance has none; one loaded earlier or taken from the service is kept.
        if (playlist == null) {
            playlist = Podcast_1584720837_2535d54de3_PlaylistManager.getCurrentPlaylist();
        }

        // A track already shown or restored wins over the intent; the TRACK_INDEX extra is read
        // only while trackIndex is still -1.
        if (playlist != null) {
            if (trackIndex != -1)
                showTrack(trackIndex);
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);

                    if (track != -1)
                        showTrack(track);
                }
            }
        }

        // Read on every start so changes made in PodcastPreferences apply when the user comes
        // back.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!audioBound && !audioStarted) {
            // Set before binding so a second onStart before onServiceConnected does not bind
            // twice; onStop clears it with audioBound.
            audioStarted = true;
            // This START intent is only bound, not started, so the service lives through
            // BIND_AUTO_CREATE; startAndBind later starts it with a PLAY intent, which keeps it
            // running after unbinding.
            Intent startService = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null, getApplicationContext(), AudioService.class);
            // Player type 2 is the value this screen sends on every AudioService intent and
            // expects back in STATE_CHANGED broadcasts.
            startService.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(startService, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Start and bind to AudioCacheService, or reload the cache files if already bound
        if (!cacheBound && !cacheStarted) {
            // The cache service is both started and bound, so it keeps running after onStop
            // unbinds; BIND_IMPORTANT raises its priority while bound.
            cacheStarted = true;
            Intent startService = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startService);

            bindService(startService, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else {
            // With the binding already in place, the shared index and this podcast's snapshot are
            // reloaded instead of binding again; cacheConnection loads the same two files on
            // connect.
            if (cacheBound) {
                if (cacheService != null) {
                    cacheService.loadAndMerge("audio_cache.dat");
                    cacheService.selectFile("Podcast_1584720837_2535d54de3_cache.dat");
                }
            }
        }

        // Each receiver is created once per start and stop cycle; onStop unregisters it and sets
        // it to null so the next onStart registers a new one.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            // A broadcast matches only if all its categories are in the filter, and one with no
            // categories matches, so adding CATEGORY_DEFAULT also admits intents that carry it.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // Register Receiver with Local Broadcast Manager
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Download progress, cancellation and error broadcasts of the file downloader;
        // FileDownloaderReceiver drops any whose FROM_URI is not the shown episode.
        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                // Register Receiver with Local Broadcast Manager
                broadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

        // Cache broadcasts carry a FROM_URI or FILE extra that AudioCacheServiceReceiver compares
        // with the shown episode's URI.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                // Register Receiver with Local Broadcast Manager
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // Draws the seek bar now; while the audio service is not connected refreshPlayback does
        // nothing, and audioConnection calls it again on connect.
        refreshPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent newIntent) {
        // When this activity is reused for another episode, the new intent replaces the old one so
        // later onStart calls read its TRACK_INDEX.
        if (newIntent != null) {
            setIntent(newIntent);

            Playlist currentPlaylist = Podcast_1584720837_2535d54de3_PlaylistManager.getCurrentPlaylist();
            // The manager's current playlist replaces this one only when it is non-null.
            if (currentPlaylist != null)
                playlist = currentPlaylist;

            // Without the extra, -1 leaves the episode on screen unchanged.
            int track = newIntent.getIntExtra("TRACK_INDEX", -1);

            if (track != -1) {
                showTrack(track);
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

        // Released while cacheService still holds the bound instance, which may be null, before
        // the binding is dropped below.
        AudioCacheService.requestSave(this, cacheService);

        // Unbind
        if (audioBound || audioStarted) {
            // The service field is cleared here because onServiceDisconnected is not called for a
            // normal unbind; resetting both flags lets the next onStart bind again.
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
        // Unregister
        if (audioReceiver != null) {
            // Unregister LocalBroadcastReceiver
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            // Unregister LocalBroadcastReceiver
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            // Unregister LocalBroadcastReceiver
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        blinkTimer.stop();
        // Cleared so getSeekBar and setStatus look the views up again after a restart;
        // refreshPlayback always does a fresh lookup.
        statusView = null;
        seekBar = null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, layout);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Save the shown track
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle restoredInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(restoredInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // inflate episode options menu
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        // Kept so onPrepareOptionsMenu, updateGoToTrack and updateDownloadMenus can change
        // visibility without searching the menu again; they stay null until the menu is created.
        goToTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShareAction) {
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

        boolean result = super.onCreateOptionsMenu(inflater, menu, true);

        return result;
    }

    // called to update menu item visibility
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Go to current track shows only when the service holds this same playlist, the playlist
        // has a current index and that index is not on screen. Example: current index 4, screen on
        // 2, so it is visible; screen on 4, so it is hidden.
        if (goToTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                goToTrackItem.setVisible(isSameList && currentTrack != -1 && currentTrack != trackIndex);
            } else {
                goToTrackItem.setVisible(false);
            }
        }

        // The download items need the static switch, a bound cache service and a playlist;
        // otherwise all three are hidden.
        if (cacheEnabled && cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            // An episode that needs no download, or is already cached, never gets the download or
            // cancel item.
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(fromUri);

            if (downloadItem != null) {
                // Download also needs a cache state other than QUEUED, DOWNLOADING, DOWNLOADED and
                // PLAYING, while cancel needs QUEUED or DOWNLOADING, so the two never show
                // together.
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
        // Every handled id returns true; unknown ids go to the superclass.
        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.download:
                // With the cache service bound the download is requested directly; otherwise a
                // DOWNLOAD intent starts the service with the URI and autoplay false, so the
                // episode is only stored.
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    Intent downloadService = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    downloadService.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(downloadService);
                }
                return true;
            case R.id.cancel_download:
                // Cancel works only through the bound service; without a binding the tap is
                // consumed and nothing happens.
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;
            // Shows the playlist's current track; -1 there, or no playlist, is reported with a
            // toast instead.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;
            case R.id.preferences:
                Intent i = new Intent(this, PodcastPreferences.class);
                startActivity(i);
                return true;
            // Builds "title (artist, album, date) uri" from the non-empty parts and shares it as
            // plain text inside the listening_to string. Example: artist A, no album, a readable
            // date gives "T (A, short date) uri"; no artist, album or date gives "T uri".
            case R.id.share:
                String episodeTitle = getTitle().toString();
                String shareTitle = episodeTitle;
                // Without a playlist the activity title is shared; with a playlist but no item at
                // trackIndex the shared title is empty.
                if (playlist != null) {
                    AudioItem episode = playlist.getItem(trackIndex);
                    if (episode != null) {
                        shareTitle = episode.title;

                        String artist = episode.artist;
                        String album = episode.album;
                        String date = episode.date;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            shareTitle += " (";

                            if (hasArtist) {
                                shareTitle += artist;
                                if (hasAlbum) {
                                    shareTitle += ", " + album;
                                }
                                if (hasDate) {
                                    // A date DateParser cannot read is left out; FORMAT_ABBREV_ALL
                                    // gives the short date form.
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                shareTitle += album;
                                if (hasDate) {
                                    Date pubDate = DateParser.parse(date);
                                    if (pubDate != null) {
                                        shareTitle += ", " + DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date pubDate = DateParser.parse(date);
                                if (pubDate != null) {
                                    shareTitle += DateUtils.formatDateTime(this, pubDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            shareTitle += ")";
                        }
                        shareTitle += " ";
                        shareTitle += episode.uri;
                    } else {
                        shareTitle = "";
                    }
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareTitle));
                startActivity(intent);
                return true;
            case R.id.stop:
                // isPlaylistActive only checks that the playlists match, so stop is sent whenever
                // the service holds this playlist, on whichever track.
                if (isPlaylistActive()) {
                    startService(new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                return true;
            case R.id.rewind:
                // Seeks the service to 0 and saves position 0 for the playlist's current item,
                // which is not necessarily the episode on screen.
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setRank(currentItem.uri, 0);
                            }
                        }
                    }
                    // The bar and time text reset only when the service plays the shown track;
                    // otherwise they keep the shown episode's saved position.
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                return true;
            case R.id.delete:
                // Mirrors download: a direct call when bound, otherwise a DELETE intent with the
                // URI starts the cache service.
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteService = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteService.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    startService(deleteService);
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds the item only when its id is not in the menu yet, so an item the superclass added or an
     * earlier call made is never duplicated.
     */
    private static void addMenuItem(ContextMenu menu, int id, int stringId) {
        MenuItem item = menu.findItem(id);
        if (item == null) {
            menu.add(0, id, 0, stringId);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Rebuilt on each long press from the current service and cache state; without a bound
        // cache service or a playlist only the header is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null)
            return;

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            // Same test as in onPrepareOptionsMenu: the episode needs a download and is not cached
            // yet.
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(getCurrentUri());

            if (isDownloadable) {
                // When a new download may start, both "download and play" and plain "download" are
                // offered.
                if (cacheEnabled && canDownload(fromUri)) {
                    addMenuItem(menu, CONTEXT_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(fromUri)) {
                    addMenuItem(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
                }

                // Stream is offered unless the cache state shows the episode already streaming,
                // downloading, downloaded, playing or paused.
                boolean canStream = false;

                String uri = getCurrentUri();
                if (cacheService != null) {
                    CacheItem.CacheState state = cacheService.getState(uri);
                    canStream = state != CacheItem.CacheState.STREAMING
                            && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED
                            && state != CacheItem.CacheState.PLAYING
                            && state != CacheItem.CacheState.PAUSED;
                }
                if (canStream) {
                    addMenuItem(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
                }
                // isPlayingCurrentTrack returns true only with a non-null audioService, so the
                // call after it is reached only when the service exists.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                }
                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                }
            } else {
                // For an episode that needs no download or is cached: play unless this track is
                // playing, pause while it plays, stop while it plays or is paused.
                if (audioService != null) {
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With no audio service isPlayingCurrentTrack is false, so play is offered
                    // without audioService being touched.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
                    }
                }
            }

            // Rewind appears once the bar is past 0, and delete whenever the cache holds this
            // episode.
            if (seekBar != null) {
                if (seekBar.getProgress() > 0) {
                    addMenuItem(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
                }
            }
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Builds a play PendingIntent for this track through the list screen class and passes
            // it with autoplay true, using a request code from RequestCodeFactory; nothing happens
            // without a playlist item at trackIndex.
            case CONTEXT_PLAY_AND_DOWNLOAD:
                if (playlist != null) {
                    AudioItem episodeItem = playlist.getItem(trackIndex);
                    if (episodeItem != null) {
                        int RID = RequestCodeFactory.next();
                        PendingIntent pendingResult = Podcast_1584720837_2535d54de3.buildPlayPendingIntent(this, playlist, trackIndex, episodeItem.title, RID);
                        if (cacheService != null) {
                            // The bound path uses the four-argument download; the unbound path
                            // sends the same URI, autoplay flag and pending intent as extras of a
                            // DOWNLOAD intent.
                            cacheService.download(getCurrentUri(), false, true, pendingResult);
                        } else {
                            Intent downloadService = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadService.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                            downloadService.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                            downloadService.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", pendingResult);
                            startService(downloadService);
                        }

                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    Intent downloadService = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadService.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    downloadService.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(downloadService);
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Forces PlayerType.STREAM, so an uncached episode is streamed rather than downloaded
            // whatever the preference says.
            case CONTEXT_STREAM:
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_STOP:
                if (isPlaylistActive()) {
                    startService(new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                }
                break;
            case CONTEXT_PLAY:
                startPlayback(playerType);
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE:
                // Requires this track to be the one playing; pausePlayback checks the same again.
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            // Same steps as the toolbar rewind item.
            case CONTEXT_REWIND:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            if (currentItem != null) {
                                cacheService.setRank(currentItem.uri, 0);
                            }
                        }
                    }
                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        getSeekBar().setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                break;
            case CONTEXT_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent deleteService = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    deleteService.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    startService(deleteService);
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * @return The seekbar
     */
    private SeekBar getSeekBar() {
        // Looks the seek bar up on first use and caches it; onStop clears the cache.
        if (seekBar == null) {
            // Progress bar
            seekBar = findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True whenever the service's playlist matches this one, whether or not audio is actually
     * playing; stop and rewind rely on this alone.
     */
    private boolean isPlaylistActive() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the shown track with the playlist's own current index, not the service's; used by
     * updateGoToTrack.
     */
    private boolean isCurrentTrack() {
        if (playlist != null) {
            if (playlist.getCurrentIndex() == trackIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the service holds a matching playlist and its trackIndex equals ours;
     * whenever it returns true, audioService is non-null.
     */
    private boolean isPlayingCurrentTrack() {
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                if (audioService.trackIndex == trackIndex) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * QUEUED, DOWNLOADING, DOWNLOADED or PLAYING blocks a new download; any other state, NONE
     * included, allows one. Without a cache service nothing counts as downloadable.
     */
    private boolean canDownload(String fromUri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState state = cacheService.getState(fromUri);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    /**
     * Narrower than isQueuedOrDownloading: a queued download does not count. updateDownloadMenus
     * uses this one for the cancel item.
     */
    private boolean isDownloading(String fromUri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState state = cacheService.getState(fromUri);
        return state == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String fromUri) {
        if (cacheService == null)
            return false;

        CacheItem.CacheState state = cacheService.getState(fromUri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Pauses only when the service is on this playlist and this track; otherwise a tap does
     * nothing. The cache entry is marked PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isSameList = playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSameList && audioService.trackIndex == trackIndex;

            if (isSameTrack) {
                if (cacheService != null) {
                    cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
                }
                startService(new Intent("com.ixlerel.dev5495.app636482.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    /**
     * Current bar value in milliseconds, or 0 without a seek bar; startPlayback sends it as
     * SEEK_TO so playback starts where the bar shows.
     */
    private int getSeekProgress() {
        if (getSeekBar() != null)
            return seekBar.getProgress();
        return 0;
    }

    /**
     * Plays the shown track or starts its download. The parameter hides the field, which lets the
     * stream item force STREAM. Order: streamable items, local items, cached downloads, an
     * uncached download streamed when the type is STREAM, else a download. Nothing happens for an
     * invalid trackIndex.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            // The bound service gets this playlist and autoplay before the PLAY intent arrives, so
            // the TRACK_INDEX in that intent is read against this playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
            }
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                if (item.isStreamable()) {
                    Intent broadcast = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
                    broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);

                    // The position is also saved in the cache service, so restoreProgress finds it
                    // if the screen is rebuilt before the player reports back.
                    int seekTo = getSeekProgress();
                    broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setRank(item.uri, seekTo);
                    }
                    // The status is set right away; STATE_CHANGED broadcasts later replace it
                    // through handlePlayerState.
                    setStatus(CacheItem.CacheState.PLAYING);

                    startAndBind(broadcast);
                    return;
                } else if (item.isLocalFile()) {
                    Intent broadcast = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
                    broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);

                    int seekTo = getSeekProgress();
                    broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setRank(item.uri, seekTo);
                    }
                    setStatus(CacheItem.CacheState.PLAYING);

                    startAndBind(broadcast);
                    return;
                }

                // Only cacheable items that need a download go further; any other item falls
                // through and nothing happens.
                if (!item.isLiveStream() && item.isDownloadable()) {
                    // Needs download, but may already be downloaded; check cache
                    if (cacheService != null) {
                        if (cacheService.isCached(item.uri)) {
                            Intent broadcast = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
                            broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekProgress();
                            broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekTo);
                            cacheService.setRank(item.uri, seekTo);
                            // STREAMING is shown when the service is already streaming this same
                            // file, PLAYING otherwise.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                setStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                setStatus(CacheItem.CacheState.PLAYING);
                            }
                            startAndBind(broadcast);
                            return;
                        } else {
                            // Uncached with preference STREAM: play from the network, labelled
                            // PLAYING only when the service already has this file downloaded.
                            if (playerType == PlayerType.STREAM) {
                                Intent broadcast = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
                                broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);

                                int seekTo = getSeekProgress();
                                broadcast.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekTo);
                                cacheService.setRank(item.uri, seekTo);
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                    setStatus(CacheItem.CacheState.PLAYING);
                                } else {
                                    setStatus(CacheItem.CacheState.STREAMING);
                                }
                                startAndBind(broadcast);
                                return;
                            }
                            // Download, then play
                            if (canDownload(item.uri)) {
                                // Saves the seek position, then requests the download with true as
                                // its second argument, where the plain download items pass false;
                                // a refused start and missing external storage are reported by
                                // toast.
                                String uri = item.uri;
                                if (uri != null && uri.length() > 0) {
                                    if (AppSettings.isStorageAvailable()) {
                                        cacheService.setRank(item.uri, getSeekProgress());

                                        if (!cacheService.enqueueDownload(uri, true)) {
                                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                    } else {
                        // Reached when the item needs a download but the cache service is not
                        // bound.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * URI of the shown episode, or "" without a playlist or an item at trackIndex; isCurrentFile
     * rejects empty names, so "" never matches a broadcast.
     */
    private String getCurrentUri() {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                return item.uri;
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Null or empty names never match, so a broadcast without a file extra is never taken for the
     * shown episode.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentUri());
    }

    /**
     * STOPPED and READY clear the line and every other state shows its label; the view is looked
     * up again after onStop cleared it.
     */
    private void setStatus(CacheItem.CacheState state) {
        if (statusView == null)
            statusView = (TextView) findViewById(R.id.status_text);

        if (statusView != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusView.setText("");
            } else {
                statusView.setText(state.getLabel(this));
            }
        }
    }

    /**
     * NONE stands in while the cache service is not bound.
     */
    private CacheItem.CacheState getCacheState(String file) {
        if (cacheService != null) {
            return cacheService.getState(file);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Free-text form used for byte progress, buffering and error messages.
     */
    private void setStatusText(String statusText) {
        if (statusView == null) {
            statusView = (TextView) findViewById(R.id.status_text);
        }
        if (statusView != null) {
            statusView.setText(statusText);
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the episode at index track and makes it current; without a playlist or an item there
     * nothing changes and trackIndex keeps its value. After the text fields it applies cache
     * status, saved position and duration, updates the menus, then matches buttons and status to
     * the player.
     */
    private void showTrack(int track) {
        if (playlist != null) {
            AudioItem episodeItem = playlist.getItem(track);
            if (episodeItem != null) {
                // Set before any helper below reads getCurrentUri, so they all act on the new
                // episode.
                trackIndex = track;
                String title = episodeItem.title;
                String description = episodeItem.description;
                String pubDate = "";
                if (episodeItem.date != null && episodeItem.date.length() > 0) {
                    Date date = DateParser.parse(episodeItem.date);
                    Date now = new Date();
                    if (date != null) {
                        // Relative to now with minute resolution and abbreviated month and
                        // relative words; a date DateParser cannot read is shown as given.
                        pubDate = DateUtils.getRelativeTimeSpanString(date.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    } else {
                        pubDate = episodeItem.date;
                    }
                }

                TextView titleView = findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }

                TextView trackView = findViewById(R.id.track_text);
                if (trackIndex != -1 && playlist != null) {
                    // Shown one-based. Example: index 0 of a playlist of 12 passes 1 and 12 to
                    // x_of_y.
                    String trackText = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackView != null) {
                        trackView.setVisibility(View.GONE);
                    }
                }

                TextView dateView = findViewById(R.id.date_text);
                // The date line is hidden when there is no date to show.
                if (pubDate != null && pubDate.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(pubDate);
                        dateView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descriptionView = findViewById(R.id.description_text);
                if (descriptionView != null) {
                    // A null description shows the no_description text instead.
                    if (description != null) {
                        descriptionView.setText(description);
                    } else {
                        descriptionView.setText(getString(R.string.no_description));
                    }
                }

                // If there is an artist, then show the artist line, otherwise hide artist line
                TextView artistHeading = findViewById(R.id.artist_heading);
                View artistDivider = findViewById(R.id.artist_line);
                TextView artistView = findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText("");
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                // Status first comes from the cache state; syncWithService may replace it below.
                updateStatus(episodeItem.uri);

                // The bar stays only while this episode downloads; otherwise one left from a
                // previous episode is hidden.
                CacheItem.CacheState state = getCacheState(episodeItem.uri);
                if (state != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration arrives in seconds but the bar works in milliseconds. Example: 1800
                // seconds gives a max of 1800000 and total text from formatDuration(1800). With 0
                // or less, max and total time stay as they were.
                if (episodeItem.duration > 0) {
                    setTimeTotal(FormatUtils.formatDuration(episodeItem.duration));
                    if (getSeekBar() != null) {
                        getSeekBar().setMax(episodeItem.duration * 1000);
                    }
                }
                // Shows the saved position of this episode after the duration sets the bar's
                // range.
                restoreProgress(episodeItem.uri);
                // Both invalidate the options menu only if a visibility actually changes.
                updateGoToTrack();
                updateDownloadMenus();

                // sync with what is current playing on service (including is playing/is paused)
                syncWithService();

                getActivityTitleForAnalytics();

                StringBuilder sbActTitle = new StringBuilder();
                String activityTitle = ActivityClassResolver.getActivityTitle(this, activityIndex);
                sbActTitle.append("Podcast (").append(activityTitle).append(")");
            }
        }
    }

    /**
     * Shows go-to-track while the service holds this playlist and the playlist's current index
     * differs from the shown track, with audioService bound and a track shown.
     */
    private void updateGoToTrack() {
        if (goToTrackItem != null) {
            boolean visible = goToTrackItem.isVisible();
            boolean visibility = false;
            if (audioService != null && trackIndex != -1 && isPlaylistActive()) {
                if (!isCurrentTrack()) {
                    visibility = true;
                }
            }
            // Only a change triggers supportInvalidateOptionsMenu, which rebuilds the menu and
            // runs onPrepareOptionsMenu with its own rule.
            if (visible != visibility) {
                goToTrackItem.setVisible(visibility);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility from the cache state and invalidates the
     * menu once if any of them changed.
     */
    private void updateDownloadMenus() {
        boolean needsUpdate = false;
        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(trackIndex);

            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(fromUri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean visibility = isDownloadable && canDownload(fromUri);
                if (visible != visibility) {
                    downloadItem.setVisible(visibility);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean visibility = isDownloadable && isDownloading(fromUri);
                if (visible != visibility) {
                    cancelDownloadItem.setVisible(visibility);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean visibility = !isDownloadable && cacheService.isCached(getCurrentUri());
                if (visible != visibility) {
                    deleteItem.setVisible(visibility);
                    needsUpdate = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    needsUpdate = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    needsUpdate = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    needsUpdate = true;
                }
            }
        }
        if (needsUpdate) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Cache state of uri, or defaultState when the cache service is not bound or reports NONE.
     * Example: with no binding, getStateOr(uri, PLAYING) returns PLAYING.
     */
    private CacheItem.CacheState getStateOr(String uri, CacheItem.CacheState defaultState) {
        CacheItem.CacheState out;

        if (cacheService != null) {
            out = cacheService.getState(uri);
        } else {
            out = CacheItem.CacheState.NONE;
        }
        if (out != CacheItem.CacheState.NONE) {
            return out;
        }
        return defaultState;
    }

    /**
     * Matches buttons, blink, progress and status to the service's player state, like
     * handlePlayerState but reading the state from the bound service when it is on this track.
     */
    private void syncWithService() {
        // Match the UI to the service's player state
        if (isPlayingCurrentTrack()) {
            boolean isPlaying = audioService.isPlaying();

            // Pause shows whenever the service is playing this track.
            updateButtons(isPlaying);

            AudioService.PlayerState state = audioService.getPlayerState();
            if (state == AudioService.PlayerState.Playing) {
                refreshPlayback();
                stopBlink();
                setStatus(getStateOr(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (state == AudioService.PlayerState.Paused) {
                startBlink();
                setStatus(CacheItem.CacheState.PAUSED);
            } else if (state == AudioService.PlayerState.Stopped) {
                resetProgress();
                stopBlink();
                setStatus(getStateOr(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (state == AudioService.PlayerState.Preparing) {
                // Preparing shows "buffering" only for an uncached item that needs a download;
                // otherwise the previous status stays.
                stopBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri))) {
                        setStatusText(getString(R.string.buffering));
                    }
                }
            }
        } else {
            updateButtons(false);
            stopBlink();
        }
    }

    /**
     * Does nothing until the cache service is bound, so the earlier text stays.
     */
    private void updateStatus(String file) {
        if (cacheService != null) {
            setStatus(cacheService.getState(file));
        }
    }

    private void restoreProgress(String file) {
        if (cacheService != null) {
            int pos = cacheService.getRank(file);

            // A saved position of 0 or less is not applied, so the bar keeps its current value.
            if (pos > 0 && getSeekBar() != null) {
                getSeekBar().setProgress(pos);
                setTimeCurrent(FormatUtils.formatDurationMillis(pos));
            }
        }
    }

    /**
     * Zeroes the bar and the time text; used when the player stops or a state change comes from
     * another list.
     */
    private void resetProgress() {
        // Progress bar
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeCurrent("0:00");
    }

    /**
     * Looks the bar up again, then shows either live values from the service, when it has loaded
     * this same track, or the saved cache position, attaches the drag listener and sets the
     * buttons. Without a bound audio service it does nothing else.
     */
    private void refreshPlayback() {
        // Set up the seekbar and its listener
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {

            boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isSameTrack = isSameList && audioService.trackIndex == trackIndex;

            // If service is not yet loaded, then track is not current
            boolean isCurrent = audioService.isPrepared() && isSameTrack;

            // Example: service loaded on this playlist at index 3 and screen on 3 gives live
            // position and duration; screen on 5 shows index 5's saved position.
            if (isCurrent) {
                // The service's duration replaces the max that showTrack set from the item's duration.
                seekBar.setMax(audioService.getDuration());
                int position = audioService.getPosition();
                if (position > 0) {
                    seekBar.setProgress(position);
                    setTimeCurrent(FormatUtils.formatDurationMillis(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTimeTotal(FormatUtils.formatDurationMillis(duration));
                } else {
                    setTimeTotal("0:00");
                }
                // progressRunnable then moves the bar once a second while playback goes on.
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

                // Without a cache binding or an item the bar goes to 0 and the time text is left.
                if (cacheService != null && item != null) {
                    int pos = cacheService.getRank(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setTimeCurrent(FormatUtils.formatDurationMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // Set on every refresh, replacing the previous listener.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags act; setProgress calls made by this class arrive with
                    // fromUser false and are ignored.
                    if (fromUser && audioService != null) {
                        boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = isSameList && audioService.trackIndex == trackIndex;
                        // The service seeks only when it plays this track; for another track the
                        // position is just saved, and startPlayback later sends it as SEEK_TO.
                        if (isSameTrack) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(FormatUtils.formatDurationMillis(progress));
                        if (cacheService != null) {
                            cacheService.setRank(getCurrentUri(), progress);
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
            // Pause shows only when the service plays and has loaded this track.
            updateButtons(audioService.isPlaying() && isCurrent);
        }
    }

    /**
     * Shows exactly one of play and pause and points the whole buttons area at the matching
     * listener, so a tap there does what the visible button does.
     */
    private void updateButtons(boolean showPause) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null)
            buttonsView = findViewById(R.id.buttons);
        if (buttonsView != null) {
            buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);
        }

        if (playButton != null)
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        if (pauseButton != null)
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
    }

    /**
     * Time labels are looked up on first use like the seek bar.
     */
    private void setTimeTotal(String time) {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null)
            timeTotalView.setText(time);
    }

    private void setTimeCurrent(String time) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null)
            timeCurrentView.setText(time);
    }

    /**
     * Moves the bar from the service once a second. It posts itself again only while the service
     * plays, so the loop ends on pause or stop, and it stops once onStop clears seekBar.
     */
    private Runnable progressRunnable = new Runnable() {

        @Override
        public void run() {

            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {

                // For another track the bar is left alone, but the loop keeps running while the
                // service plays.
                boolean isSameList = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isSameTrack = isSameList && audioService.trackIndex == trackIndex;

                // If this track is the service's track, show its current position
                if (isSameTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);
                        setTimeCurrent(FormatUtils.formatDurationMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                    }
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Handles AudioService broadcasts for player state, position, track changes and errors; only
     * state changes pass the stricter test that the service is on this screen's track.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                int servicePlayerType = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
                AudioItem serviceAudioItem = intent.getParcelableExtra("com.ixlerel.dev5495.app636482.extra.CURRENT_ITEM");
                // Counts as this screen's playback only with player type 2, the playlist's current
                // index equal to the shown track and the service's item the same item. Any other
                // state change sets idle controls: zero progress, play button, steady time text.
                boolean isFromCurrentList = servicePlayerType == 2
                        && playlist != null && serviceAudioItem != null
                        && playlist.getCurrentIndex() == trackIndex
                        && serviceAudioItem.isSameItem(playlist.getCurrentItem());
                if (!isFromCurrentList) {
                    resetProgress();
                    updateButtons(false);
                    stopBlink();
                    return;
                }
                // state must name a PlayerState constant; valueOf throws for null or unknown
                // names.
                handlePlayerState(AudioService.PlayerState.valueOf(state));
                if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
                    updateGoToTrack();
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
                // Positions for other files are ignored; for the shown file they move the bar and
                // are saved.
                if (isCurrentFile(fromUri)) {
                    int seekPosition = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(seekPosition);
                        setTimeCurrent(FormatUtils.formatDurationMillis(seekPosition));
                    }
                    if (cacheService != null) {
                        cacheService.setRank(fromUri, seekPosition);
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update here
            } else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
                int serviceTrackIndex = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", -1);
                // Follows the service along this playlist; the same index causes no redraw.
                if (serviceTrackIndex != trackIndex && isPlaylistActive()) {
                    showTrack(serviceTrackIndex);
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                // An error only changes the status while the audio service is bound.
                if (audioService != null) {
                    CacheItem.CacheState error = CacheItem.CacheState.ERROR;
                    setStatus(error);
                }
            }
        }
    }

    /**
     * Handles file downloader broadcasts; each branch acts only when FROM_URI is the shown
     * episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.TOTAL_BYTES", 0);
                    // With a known total it shows "x of y" text and the progress bar; without one
                    // it shows bytes so far and leaves the bar as it is.
                    if (totalBytes > 0) {
                        setStatusText(FormatUtils.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        // ProgressBar takes ints, so byte counts go through
                        // FormatUtils.toIntExact.
                        updateDownloadProgress(FormatUtils.toIntExact(progressBytes), FormatUtils.toIntExact(totalBytes));
                    } else {
                        setStatusText(FormatUtils.formatByteSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenus();
                }
            } else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenus();
                }
            } else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String msg = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                    // A message from the service is preferred; without one the generic ERROR label
                    // is shown.
                    if (msg != null && msg.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, msg));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenus();
                }
            }
        }
    }

    /**
     * The binder is a WeakBinder whose referent may already be cleared; then the connection is
     * ignored and audioBound stays false.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            WeakBinder wb = (WeakBinder) binder;

            audioService = (AudioService) wb.referent.get();

            if (audioService == null)
                return;

            audioBound = true;

            // Draws the seek bar now that live service data exists.
            refreshPlayback();

            // Aligns the two playlists: an empty service list gets ours; a matching one replaces
            // ours so both share one object; a different one is replaced only when its state is
            // not Preparing, Playing or Paused, so audio from another list keeps going.
            if (playlist != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else {
                    if (playlist.isSamePlaylist(currentPlaylist)) {
                        playlist = currentPlaylist;
                    } else {
                        // Service has a different list; replace it only if it is not in use
                        if (currentPlaylist.playerState != AudioService.PlayerState.Preparing &&
                                currentPlaylist.playerState != AudioService.PlayerState.Playing &&
                                currentPlaylist.playerState != AudioService.PlayerState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }

                // Menu items depend on the service's playlist, so the menu is rebuilt.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // When the shown track is the paused current item, startBlink starts the time
                    // blink.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlayerState.Paused) {
                            AudioItem current = playlist.getCurrentItem();
                            if (current != null && current.isSameItem(audioService.getCurrentItem())) {
                                startBlink();
                            }
                        }
                    }
                }
            } else {
                // Without a playlist of its own, the screen takes the service's list when it is
                // non-empty, has player type 2 and names this class by full name or fragment, then
                // shows its current track.
                Playlist model = audioService.getPlaylist();
                if (model != null && model.size() > 0 && audioService.getPlayerType() == 2) {
                    String className2 = getClass().getName();
                    // Adopt the service's playlist if it belongs to this podcast
                    if (className2.equals(model.className) || className2.contains(model.classNameFragment)) {
                        playlist = model;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // audioStarted is left as it is here; onStop resets it.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Same WeakBinder pattern, but cacheBound becomes true even when the reference was cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            WeakBinder wb = (WeakBinder) binder;

            cacheService = (AudioCacheService) wb.referent.get();
            cacheBound = true;
            if (cacheService != null) {
                // Loads the shared index and this podcast's snapshot before any state is read, so
                // the status, saved position and menus below use stored data.
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.selectFile("Podcast_1584720837_2535d54de3_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);
                    if (item != null) {
                        updateStatus(item.uri);

                        boolean isSameList = audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isSameTrack = isSameList && audioService.trackIndex == trackIndex;

                        // The saved position is restored unless the service plays this very track,
                        // where refreshPlayback's live position applies.
                        if (audioService != null) {
                            if (!isSameTrack)
                                restoreProgress(item.uri);
                        } else {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenus();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Example: 500 of 1000 shows a half bar; 1000 of 1000 hides it because the download is
     * complete.
     */
    private void updateDownloadProgress(int value, int max) {
        if (downloadProgress == null) {
            downloadProgress = findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setMax(max);
            downloadProgress.setProgress(value);
            downloadProgress.setVisibility(value < max ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Handles AudioCacheService broadcasts for index loading, downloads, deletes, cancels, errors
     * and state changes; each branch acts only for the shown URI or a known index file name.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");

                if (filename != null) {
                    // The two names are the files loaded in onStart and cacheConnection.
                    if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1584720837_2535d54de3_cache.dat")) {
                        updateDownloadMenus();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenus();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE get the same handling: hide progress, refresh
                // menus, show DOWNLOADED and store that state with the player's position.
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenus();
                    setStatus(CacheItem.CacheState.DOWNLOADED);
                    saveCachePosition(fromUri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));

                    // The deleted text stays for 4500 ms; then the player's or the cache's state
                    // replaces it and the menus are refreshed.
                    if (uiHandler != null) {
                        // Get rid of the message and update the state
                        uiHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // Player state comes before cache state: playing or paused is
                                // shown as such, otherwise the cache state.
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatus(CacheItem.CacheState.PAUSED);
                                    } else {
                                        if (cacheService != null) {
                                            setStatus(cacheService.getState(getCurrentUri()));
                                        }
                                    }
                                } else {
                                    if (cacheService != null) {
                                        setStatus(cacheService.getState(getCurrentUri()));
                                    }
                                }
                                updateDownloadMenus();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1584720837_2535d54de3_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenus();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String msg = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                    if (msg != null && msg.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, msg));
                    } else {
                        setStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenus();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String fromStatus = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATUS");
                    if (fromStatus != null) {
                        // STATUS must name a CacheState constant; valueOf throws for an unknown
                        // name.
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(fromStatus);
                        setStatus(state);
                        updateDownloadMenus();
                    }
                }
            }
        }
    }

    /**
     * Stores state for uri with the player's position while the audio service is on this track,
     * otherwise state alone; nothing happens without a cache binding or a playlist.
     */
    private void saveCachePosition(String uri, CacheItem.CacheState state) {
        if (uri != null && cacheService != null && playlist != null) {
            // -1 marks "no position" when the audio service is not on this track.
            int position = -1;
            if (isPlayingCurrentTrack()) {
                position = audioService.getPosition();
            }
            if (position != -1) {
                cacheService.setRankAndState(uri, position, state);
            } else {
                cacheService.setState(uri, state);
            }
        }
    }

    /**
     * Starts AudioService with the PLAY intent, so it keeps running after onStop unbinds, then
     * binds with the same intent when not yet bound, or refreshes the seek bar when already bound.
     */
    private void startAndBind(Intent broadcast) {
        startService(broadcast);

        if (!audioBound) {
            audioStarted = true;
            bindService(broadcast, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            // Already bound, so refresh from here
            refreshPlayback();
        }
    }

    /**
     * Starts blinkTimer, so the time text blinks; callers use it for the paused state.
     */
    private void startBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops blinkTimer and makes the time text visible so it cannot stay hidden mid-blink; nothing
     * happens before timeCurrentView is looked up.
     */
    private void stopBlink() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Applies a state change already known to be for this track: Playing refreshes the bar with
     * steady time, Paused blinks the time, Stopped zeroes progress, Preparing may show buffering.
     * A cache state other than NONE replaces the Playing and Stopped labels through getStateOr.
     */
    private void handlePlayerState(AudioService.PlayerState playerState) {
        updateButtons(playerState == AudioService.PlayerState.Playing);
        if (playerState == AudioService.PlayerState.Playing) {
            refreshPlayback();
            stopBlink();
            setStatus(getStateOr(getCurrentUri(), CacheItem.CacheState.PLAYING));
        } else if (playerState == AudioService.PlayerState.Paused) {
            startBlink();
            setStatus(CacheItem.CacheState.PAUSED);
        } else if (playerState == AudioService.PlayerState.Stopped) {
            resetProgress();
            stopBlink();
            setStatus(getStateOr(getCurrentUri(), CacheItem.CacheState.STOPPED));
        } else if (playerState == AudioService.PlayerState.Preparing) {
            stopBlink();
            if (playlist != null) {
                AudioItem item = playlist.getItem(trackIndex);
                if (item != null && item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri))) {
                    setStatusText(getString(R.string.buffering));
                }
            }
        }
    }

}
