/*
 * Shows one podcast episode from the current playlist and drives its playback and offline download
 * through two bound services: an audio service that plays tracks, and a cache service that
 * downloads, stores and tracks the state of each episode URI. onStart fetches the playlist, loads
 * the displayed track, binds both services and registers three local broadcast receivers; onStop
 * unbinds and unregisters them, so every service reference may be null between those calls. The
 * fields playlist and currentTrackIndex identify the displayed episode. loadTrack, the two
 * connection callbacks and the receivers all re-render the header, status line, seek bar, buttons
 * and menus from them. Commands reach the services by direct method calls when bound, or otherwise
 * by service intents carrying action and extra strings.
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

// START CLASS DECLARATION
public class Podcast_1584720767_a96a07e089_Episode extends AndromoActivity {

    // START KEEP ME
    private static boolean downloadsEnabled = true;

    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable passes
     * it the activity and the key "material".
     */
    private static AndromoActivity.ParentChecker reachabilityChecker = new
            AndromoActivity.ParentChecker();

    // END KEEP ME

    int activityIndex = -1;
    /**
     * Live audio service reference taken from its binder in audioConnection. It is null before the
     * connection arrives, after onStop and after a disconnect, so code reading it checks for null
     * first or relies on a helper that does.
     */
    private AudioService audioService;
    /**
     * Follows the same lifecycle as audioService but is filled by cacheConnection. Download,
     * delete, state and saved-position calls go through it when it is non-null, and fall back to
     * service intents, or to doing nothing, when it is null.
     */
    private AudioCacheService cacheService;
    /**
     * The Bound flags become true only inside the connection callbacks. The Started flags are set
     * as soon as a bind is requested, so a second onStart before the callback cannot issue a
     * duplicate bind. onStop clears both pairs so the next onStart binds again.
     */
    private boolean audioBound, cacheBound;
    private boolean audioStarted, cacheStarted;
    /**
     * Each receiver field is non-null exactly while that receiver is registered with
     * localBroadcastManager: onStart creates and registers one only when its field is null, and
     * onStop unregisters it and nulls the field.
     */
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver downloadReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Captured in onCreateOptionsMenu and null until the menu exists, which is why every
     * visibility update checks these items for null first.
     */
    private MenuItem gotoTrackItem;
    /**
     * The episode list being shown. It comes from the playlist manager, or from the audio service
     * when the service already holds a matching list or this screen's list; in that case the
     * service's own instance replaces this one so its current index stays in step.
     */
    private Playlist playlist;
    /**
     * Index of the displayed episode within playlist, -1 while none is loaded. Only loadTrack
     * changes it, and only after the playlist returns an item at that index. It is saved under
     * "Track" across recreation.
     */
    private int currentTrackIndex = -1;
    private View buttonsView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    private TextView totalTimeText, currentTimeText, statusText;
    private MenuItem downloadItem, cancelDownloadItem, deleteItem;
    private ProgressBar downloadProgress;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar with its
     * icon or removed from the menu.
     */
    private boolean showShareItem = true;
    /**
     * Background colour taken from the toolbar swatch and applied to the controls bar and the
     * episode header.
     */
    private int swatchColor;
    // START KEEP ME

    private PlayerType playMode = PlayerType.STREAM;
    /**
     * Used to post the delayed status restore after a cached file is deleted.
     */
    private final Handler handler = new Handler();
    // Toggles the elapsed-time text so that it blinks.
    private Ticker blinkTicker = new Ticker(new Runnable() {
        // Each tick flips the elapsed-time text between visible and invisible. Because blinkOn
        // starts false, the first tick hides the text and the second shows it again, giving a
        // blink whose rate is set by the ticker.
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Phase of the blink: true means the next tick shows the elapsed time, false means it hides
     * it.
     */
    private boolean blinkOn;
    /**
     * Default tint, kept when the toolbar theme attribute cannot be resolved and otherwise
     * replaced by applyTint.
     */
    private int tintColor = 0xDFFFFFFF;
    /**
     * Single shared listener instances, so updatePlayPauseButtons can swap the click handler of
     * the whole buttons area between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    // END KEEP ME

    @Override
    protected boolean isParentReachable() {
        // START KEEP ME
        return reachabilityChecker.isReachable(this, "material");
        // END KEEP ME
    }

    /**
     * Supplies the parent class names from a string-array resource instead of from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // START KEEP ME
        return getResources().getStringArray(R.array.activity_000_classes);
        // END KEEP ME
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        // START KEEP ME
        return "Podcast Episode";
        // END KEEP ME
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // START KEEP ME
        return getString(R.string.Podcast_1584720767_a96a07e089_activity_title);
        // END KEEP ME
    }

    /**
     * Inflates the episode layout; the music_controls stub inside it is filled with the playback
     * controls in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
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
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the static parts of the screen once: the toolbar title, the inflated control bar,
        // click and long-press handling for the buttons, and the theme tint. Playback and cache
        // state are not available yet, because the services are only bound in onStart.
        super.onCreate(savedInstanceState);

        // START KEEP ME
        localBroadcastManager = LocalBroadcastManager.getInstance(Podcast_1584720767_a96a07e089_Episode.this);
        setToolbarTitle(R.string.Podcast_1584720767_a96a07e089_activity_title);

        // The stub is replaced by the episode_controls layout. An inflated id of -1 equals
        // View.NO_ID, which tells ViewStub not to overwrite the id of the inflated root, so that
        // root keeps the id given in its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button fields are looked up lazily and every use is guarded, so a layout lacking one
        // of these views still works. Registering for a context menu makes a long press open the
        // menu built in onCreateContextMenu.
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

        // The buttons container also gets a click listener later, from updatePlayPauseButtons, so
        // tapping anywhere in it acts like the visible button.
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Resolved once per instance from the playlist activity's class name; loadTrack uses it to
        // look up that activity's title.
        if (activityIndex == -1) {
            activityIndex = ActivityClassResolver.findActivityIndexByName(this, "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089");
        }

        // Restores the index saved in onSaveInstanceState. The track is loaded here only if a
        // playlist is already present; otherwise onStart loads it after fetching the playlist,
        // reusing this restored index.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            }
        }

        // Falls back to the TRACK_INDEX extra of the launching intent when no index was restored;
        // a missing extra yields -1.
        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1584720767_a96a07e089_PlaylistManager.getCurrentPlaylist();

                loadTrack(trackIndex);
            }
        }

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Lets the hardware volume keys adjust the music stream while this screen is in front.
        // applyTint(-1) asks applyTint to read the tint from the toolbar theme.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        applyTint(-1);
        // END KEEP ME
    }

    // START KEEP ME

    private void applyTint(int color) {
        // -1 means the tint is resolved from the toolbar theme; when the theme attribute resolves
        // to 0, the previous tintColor stays. Since -1 is the sentinel, a caller passing a colour
        // int equal to -1 also gets the theme lookup.
        if (color == -1) {
            int toolbarThemeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeAttr != 0) {
                tintColor = ThemeUtils.adjustColor(ThemeUtils.getTextColor(this, toolbarThemeAttr));
            }
        } else {
            tintColor = color;
        }

        // SRC_IN draws the filter colour only where the icon has pixels, so the play and pause
        // glyphs keep their shape but take on tintColor. The text views get the same colour so the
        // whole control bar matches.
        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(tintColor);
        }
        TextView statusTextView = (TextView) findViewById(R.id.status_text);
        if (statusTextView != null) {
            statusTextView.setTextColor(tintColor);
        }
        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(tintColor);
        }
        TextView trackTextView = (TextView) findViewById(R.id.track_text);
        if (trackTextView != null) {
            trackTextView.setTextColor(tintColor);
        }
        TextView dateTextView = (TextView) findViewById(R.id.date_text);
        if (dateTextView != null) {
            dateTextView.setTextColor(tintColor);
        }
    }

    /**
     * Called by the base class with the toolbar's palette colours. A swatch of -1 leaves both
     * backgrounds alone, but the title text colour is always passed to applyTint, so texts and
     * icons are retinted in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultSwatch, int titleTextColor) {
        if (defaultSwatch != -1) {
            swatchColor = defaultSwatch;

            LinearLayout bottomContainer = (LinearLayout) findViewById(R.id.music_controls);
            if (bottomContainer != null) {
                bottomContainer.setBackgroundColor(swatchColor);
            }
            LinearLayout headerContainer = (LinearLayout) findViewById(R.id.episode_header);
            if (headerContainer != null) {
                headerContainer.setBackgroundColor(swatchColor);
            }
        }
        applyTint(titleTextColor);
    }

    // END KEEP ME

    @Override
    public void onStart() {
        // Rebuilds everything onStop tore down, in this order: playlist and displayed track, play
        // mode, the audio and cache bindings, the three receivers and finally the seek bar. Both
        // bindings complete asynchronously, so service-dependent UI is refreshed again in the
        // connection callbacks.
        super.onStart();

        // START KEEP ME
        if (playlist == null) {
            // The playlist is read from the playlist manager only when none is held, so an
            // instance adopted from the audio service survives a stop and start.
            playlist = Podcast_1584720767_a96a07e089_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            // An index already loaded or restored takes precedence over the launching intent. A
            // TRACK_INDEX extra that is -1 or absent leaves the screen without a loaded track.
            if (currentTrackIndex != -1) {
                loadTrack(currentTrackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);

                    if (trackIndex != -1) {
                        loadTrack(trackIndex);
                    }
                }
            }
        }

        // Re-read on every start so that a change made on the preferences screen applies when the
        // user returns.
        playMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE and a START action carrying
        // player type 2. It is started explicitly later by startAndBind when something is played,
        // which lets it keep running after this screen unbinds.
        if (!audioBound && !audioStarted) {
            audioStarted = true;
            Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Unlike the audio service, the cache service is both started and bound, so it keeps
        // running after onStop unbinds; BIND_IMPORTANT raises its priority while bound. Its two
        // cache files are loaded in cacheConnection once the binder arrives, or directly here when
        // it is already bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;

            Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectFile("Podcast_1584720767_a96a07e089_cache.dat");
        }

        // The receivers go through LocalBroadcastManager, so only broadcasts sent inside this app
        // process reach them. Each filter lists the actions its receiver's onReceive
        // distinguishes.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            filter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloadReceiver = new FileDownloaderReceiver();

            if (downloadReceiver != null) {
                localBroadcastManager.registerReceiver(downloadReceiver, filter);
            }
        }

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
                localBroadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }
        // At this point audioService has normally not connected yet, so this call mostly
        // re-fetches the seek bar view. audioConnection calls bindSeekBar again once the service
        // is available.
        bindSeekBar();
        // END KEEP ME
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs when this existing activity receives a new launch intent. The intent is stored with
     * setIntent so later getIntent calls in onStart see its extras. The manager's current playlist
     * replaces the held one when there is one, and a TRACK_INDEX other than -1 is loaded
     * immediately.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // START KEEP ME
        if (intent != null) {
            setIntent(intent);

            Playlist newList = Podcast_1584720767_a96a07e089_PlaylistManager.getCurrentPlaylist();
            if (newList != null) {
                playlist = newList;
            }

            int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
            if (trackIndex != -1) {
                loadTrack(trackIndex);
            }
        }
        // END KEEP ME
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        // Undoes onStart: both services are unbound and their references dropped, and all three
        // receivers are unregistered. Clearing the Started flags together with the Bound flags
        // lets the next onStart bind again.
        super.onStop();

        // START KEEP ME
        AudioCacheService.requestSave(this, cacheService);

        if (audioBound || audioStarted) {
            unbindService(audioConnection);
            audioBound = false;
            audioStarted = false;
            this.audioService = null;
        }
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            this.cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (downloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // These two cached views are dropped so they are looked up again after a restart;
        // getSeekBar and updateStatus re-fetch them on demand. A null seekBar also keeps
        // progressUpdater from rescheduling itself.
        statusText = null;
        seekBar = null;
        // END KEEP ME
    }

    @Override
    public void onDestroy() {
        stopStatusBlink();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // START KEEP ME
        finish();

        super.onBackPressed();
        // END KEEP ME
    }

    @Override
    public void onDelayedAdLoad() {
        // Shows the banner again, in the same container used in onCreate, when the base class
        // reports a delayed ad load.
        super.onDelayedAdLoad();

        // START KEEP ME
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // END KEEP ME
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists only the displayed index, which may be -1; onCreate reads it back under the
        // same "Track" key.
        super.onSaveInstanceState(outState);

        // START KEEP ME
        outState.putInt("Track", currentTrackIndex);
        // END KEEP ME
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the episode menu and keeps references to the items whose visibility later
        // depends on playback and cache state. That visibility is decided in onPrepareOptionsMenu,
        // updateGotoItem and updateDownloadMenuItems. The three-argument super call finishes the
        // menu and supplies the return value.
        boolean result = false;

        // START KEEP ME
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        if (showShareItem) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);
        // END KEEP ME

        return result;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // START KEEP ME
        if (gotoTrackItem != null) {
            // The go-to item appears only when the audio service holds this same playlist and its
            // current index is a real track other than the one shown. Example: with the service on
            // index 4 and index 1 displayed, the item shows, and selecting it loads index 4.
            if (playlist == null || audioService == null) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int newTrackIndex = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistIsActive && newTrackIndex != -1 && newTrackIndex != currentTrackIndex);
            }
        }

        // Download, cancel and delete are hidden together whenever downloads are disabled or
        // either the cache service or the playlist is missing.
        if (!downloadsEnabled || cacheService == null || playlist == null) {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        } else {
            // isDownloadable is true only for a downloadable item that is not yet in the cache.
            // The download item also needs canDownload, and the cancel item needs the URI to be
            // queued or downloading.
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(uri);

            if (downloadItem != null) {
                downloadItem.setVisible(isDownloadable && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isDownloadable && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!isDownloadable && cacheService.isCached(getCurrentUri()));
            }
        }
        // END KEEP ME

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean result = true;

        // Items handled here return true; anything else goes to the base class, whose result is
        // returned.
        switch (menuItem.getItemId()) {
            // START KEEP ME
            case R.id.goto_current_track:
                if (playlist != null) {
                    int newTrackIndex = playlist.getCurrentIndex();

                    if (newTrackIndex != -1) {
                        loadTrack(newTrackIndex);
                    } else {
                        Toast.makeText(Podcast_1584720767_a96a07e089_Episode.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast_1584720767_a96a07e089_Episode.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // With the cache bound, the download is requested directly. Otherwise the service is
            // started with a DOWNLOAD action, the URI and AUTOPLAY false, so the request still
            // reaches it.
            case R.id.download:
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            // Cancel needs the bound service; without one, the selection does nothing.
            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            // Rewinds the service to 0 ms and stores position 0 for the playlist's current item,
            // which is the one the service is playing. The seek bar and time text are reset only
            // if that item is also the displayed one, so another track's view is not disturbed.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();
                        if (item != null) {
                            cacheService.setRank(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                break;
            // Stops through a STOP intent rather than a direct call, and only when the service
            // holds this playlist.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            // Shares "title (artist, album, date) uri" wrapped in the listening_to string,
            // dropping the missing parts. Artist "A" plus a parsable date gives "T (A, date) uri";
            // album "B" alone gives "T (B) uri". When only an unparsable date exists, the
            // parentheses stay empty. Without a playlist the activity title is shared; with a
            // playlist but no item at the index, the text is empty.
            case R.id.share:
                String content = getTitle().toString();
                if (playlist != null) {
                    String shareText = "";
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        String title = item.title;
                        String artist = item.artist;
                        String album = item.album;
                        String date = item.date;

                        boolean hasArtist = (artist != null && artist.length() > 0);
                        boolean hasAlbum = (album != null && album.length() > 0);
                        boolean hasDate = (date != null && date.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;

                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast_1584720767_a96a07e089_Episode.this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(Podcast_1584720767_a96a07e089_Episode.this, d.getTime(),
                                                DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(Podcast_1584720767_a96a07e089_Episode.this, d.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                                }
                            }
                            title += ")";
                        }
                        shareText = title + " " + item.uri;
                    }
                    content = shareText;
                }
                // ACTION_SEND with type text/plain hands the composed text to an app that accepts
                // shared plain text.
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, content));
                startActivity(sendIntent);
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;
            // END KEEP ME

            default:
                result = super.onOptionsItemSelected(menuItem);
                break;
        }

        return result;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the context menu for the long-pressed play, pause or buttons view. Without a
        // bound cache service or a playlist, only the header is set. Item ids 11 to 19 are local
        // constants that onContextItemSelected switches on, so both methods must change together.
        super.onCreateContextMenu(menu, v, menuInfo);

        // START KEEP ME
        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        if (cacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            // Items that are not downloadable, or are already cached, get plain transport actions.
            // Downloadable items that are not cached get download, cancel and stream actions
            // instead.
            boolean isDownloadable = item != null ? item.isDownloadable() : false;
            boolean isCached = isDownloadable ? cacheService.isCached(getCurrentUri()) : false;

            if (!isDownloadable || isCached) {
                if (audioService != null) {
                    // Play appears unless this track is the one playing, Pause only while it is
                    // playing, and Stop while it is playing or paused. Example: with the service
                    // paused on this track, the menu shows Play and Stop.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }

                    if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }

                    if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else {
                    // With no audio service, isPlayingCurrentTrack() is false, so the negation
                    // short-circuits before audioService is touched and Play is always offered.
                    if (!isPlayingCurrentTrack() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            } else {
                // Download-and-play and Download need downloads enabled and a state that allows
                // downloading. Cancel needs the URI to be queued or downloading, and Stream needs
                // a state that canStream accepts.
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }
                if (canStream(getCurrentUri())) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                // isPlayingCurrentTrack() is false without an audio service, so these conditions
                // short-circuit before audioService is dereferenced.
                if (isPlayingCurrentTrack() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }

                if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }

            // Rewind is offered only once the displayed seek bar has moved past 0. Delete is
            // offered whenever the URI is in the cache, independent of the branch above.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
        // END KEEP ME
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean result = true;

        switch (menuItem.getItemId()) {
            // START KEEP ME
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        int requestCode = RequestCodeFactory.next();
                        PendingIntent playIntent =
                                Podcast_1584720767_a96a07e089.createPlayPendingIntent(Podcast_1584720767_a96a07e089_Episode.this,
                                        playlist, currentTrackIndex, item.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, playIntent);
                        } else {
                            Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", playIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (cacheService != null) {
                    cacheService.enqueueDownload(getCurrentUri(), false);
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(intent);
                }
                break;
            case 13:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                break;
            // Stream always plays with PlayerType.STREAM, whatever the preference; Play uses the
            // preference read in onStart.
            case 14:
                playTrack(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrack(playMode);
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the track or playlist the audio service actually holds;
            // rewind repeats the options menu rewind.
            case 16:
                if (isPlayingCurrentTrack()) {
                    pausePlayback();
                }
                break;
            case 17:
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                break;
            case 18:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if (cacheService != null && playlist != null) {
                        AudioItem item = playlist.getCurrentItem();

                        if (item != null) {
                            cacheService.setRank(item.uri, 0);
                        }
                    }

                    if (getSeekBar() != null && isPlayingCurrentTrack()) {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }
                break;
            case 19:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                break;
            // END KEEP ME

            default:
                result = super.onContextItemSelected(menuItem);
                break;
        }

        return result;
    }

    // START KEEP ME

    private static void addMenuItem(ContextMenu menu, int itemId, int stringId) {
        MenuItem item = menu.findItem(itemId);
        if (item == null) {
            menu.add(0, itemId, 0, stringId);
        }
    }

    /**
     * Lazy lookup. onStop clears seekBar, so the first call after a restart finds the view again.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * True when the audio service holds a playlist matching this one, whatever track it is on.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Compares the playlist's own current index with the displayed one; isPlayingCurrentTrack
     * differs by asking the service for its track index instead.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * True when the service holds this playlist and is positioned on the displayed track. It does
     * not check whether audio is actually playing.
     */
    private boolean isPlayingCurrentTrack() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
                audioService.trackIndex == currentTrackIndex;
    }

    /**
     * A download is allowed in every cache state except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, so NONE, CANCELLED, ERROR, STREAMING and PAUSED all permit one. Without a cache
     * service the answer is false.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(uri);
        return state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;
    }

    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        return cacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(uri);
        return state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
    }

    /**
     * Streaming is refused while the URI is already streaming, downloading, downloaded, playing or
     * paused; a QUEUED URI can still be streamed. The answer is false while the cache service is
     * unbound.
     */
    private boolean canStream(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState state = cacheService.getState(uri);
        return state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING &&
                state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING &&
                state != CacheItem.CacheState.PAUSED;
    }

    /**
     * Acts only when the service is on this playlist and on the displayed track. The cache state
     * is set to PAUSED first so cache-based status checks see it, then the service receives a
     * PAUSE intent through startService.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean playlistIsActive = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                    audioService.trackIndex == currentTrackIndex;

            if (playlistIsActive) {
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                }

                Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * Returns the seek bar position in milliseconds, since the bar's maximum is set in
     * milliseconds, or 0 when there is no seek bar. playTrack sends this value as SEEK_TO so
     * playback begins where the bar shows.
     */
    private int getSeekProgress() {
        int seekPosition = 0;

        if (getSeekBar() != null) {
            seekPosition = seekBar.getProgress();
        }

        return seekPosition;
    }

    /**
     * Nothing happens unless the playlist has an item at the displayed index. The service is first
     * given this playlist with a pending play, then the item decides the route. Streamable or
     * local items play at once. Downloadable items that are not cached play from the cache if the
     * cache service has them, stream when STREAM mode is requested, or start a download otherwise.
     * Items that fit none of these routes fall through without action.
     */
    private void playTrack(PlayerType playerType) {
        boolean validTrack = playlist != null && playlist.isValidIndex(currentTrackIndex);

        if (validTrack) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                audioService.setAutoStart(true);
            }

            AudioItem item = playlist.getItem(currentTrackIndex);

            if (item != null) {
                // Each play intent carries the displayed index, player type 2 and the seek bar
                // position. The same position is stored in the cache service as the item's saved
                // position.
                if (item.isStreamable() || item.isLocalFile()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                    int seekPosition = getSeekProgress();
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekPosition);
                    if (cacheService != null) {
                        cacheService.setRank(item.uri, seekPosition);
                    }

                    // The status line shows PLAYING immediately, before the service confirms; the
                    // STATE_CHANGED broadcast that follows sets it again.
                    updateStatus(CacheItem.CacheState.PLAYING);
                    startAndBind(intent);
                } else if (!item.isLiveStream() && item.isDownloadable()) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.uri)) {
                            Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekPosition);
                            cacheService.setRank(item.uri, seekPosition);

                            // The status separates streaming from local playback by asking the
                            // service about the item it currently holds, but only when that item
                            // has this URI; otherwise the label follows the route chosen here.
                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                                updateStatus(CacheItem.CacheState.STREAMING);
                            } else {
                                updateStatus(CacheItem.CacheState.PLAYING);
                            }
                            startAndBind(intent);
                        } else if (playerType == PlayerType.STREAM) {
                            Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                            int seekPosition = getSeekProgress();
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekPosition);
                            cacheService.setRank(item.uri, seekPosition);

                            if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                                updateStatus(CacheItem.CacheState.PLAYING);
                            } else {
                                updateStatus(CacheItem.CacheState.STREAMING);
                            }
                            startAndBind(intent);
                        } else if (canDownload(item.uri)) {
                            String fromUri = item.uri;
                            if (fromUri != null && fromUri.length() > 0) {
                                if (AppSettings.isStorageAvailable()) {
                                    cacheService.setRank(item.uri, getSeekProgress());
                                    if (!cacheService.enqueueDownload(fromUri, true)) {
                                        Toast.makeText(Podcast_1584720767_a96a07e089_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast_1584720767_a96a07e089_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(Podcast_1584720767_a96a07e089_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    /**
     * Returns the displayed item's URI, or an empty string when there is no playlist or no item at
     * the index. Broadcast handlers and isCurrentUri reject empty URIs before comparing, so an
     * empty result never matches a broadcast.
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
     * True only for a non-empty URI equal to the displayed item's URI.
     */
    private boolean isCurrentUri(String uri) {
        if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
            return true;
        }
        return false;
    }

    /**
     * STOPPED and READY clear the status line; every other state shows its text from getLabel. The
     * view is fetched lazily because onStop clears it.
     */
    private void updateStatus(CacheItem.CacheState state) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if (state == CacheItem.CacheState.STOPPED || state == CacheItem.CacheState.READY) {
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }

    /**
     * Reports NONE for every URI while the cache service is unbound, so loadTrack hides the
     * download bar in that case.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getState(uri);
        } else {
            return CacheItem.CacheState.NONE;
        }
    }

    /**
     * Sets free text on the status line. It is used for byte progress, buffering and error
     * messages that have no matching CacheState.
     */
    private void setStatusText(String statusString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /**
     * Looks up the download bar lazily and hides it with GONE, so it takes no space.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the episode at trackIndex and makes it current; an index for which the playlist
     * returns no item leaves everything unchanged. After filling the texts it refreshes the
     * status, download bar, saved progress, duration, menus and play state from the services.
     * Repeated calls therefore simply re-render the same episode.
     */
    private void loadTrack(int trackIndex) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                currentTrackIndex = trackIndex;

                String title = item.title;
                String content = item.description;
                String artist = "";
                String date = "";
                // A parsable date is shown relative to now at minute resolution, with abbreviated
                // units and months. An unparsable date is shown as its raw text, and an empty one
                // hides the date row.
                if (item.date != null && item.date.length() > 0) {
                    Date d = DateParser.parse(item.date);
                    Date c = new Date();
                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(), c
                                .getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    // The position label is 1-based: index 0 in a 12-episode playlist passes 1 and
                    // 12 to the x_of_y string.
                    String trackName = getString(R.string.x_of_y, (currentTrackIndex + 1), playlist.size());
                    if (trackText != null) {
                        trackText.setText(trackName);
                        trackText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (dateText != null) {
                        dateText.setText(date);
                        dateText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                }
                TextView descriptionText = (TextView) findViewById(R.id.description_text);
                if (descriptionText != null) {
                    // A missing description shows the no_description string instead of leaving the
                    // previous track's text.
                    if (content != null) {
                        descriptionText.setText(content);
                    } else {
                        descriptionText.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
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
                // Status and download bar are reset from the cache state before the saved position
                // is restored. The bar is hidden unless the cache reports DOWNLOADING, so progress
                // from another episode does not linger.
                refreshStatus(item.uri);

                if (getCacheStatus(item.uri) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // Duration in seconds becomes the seek bar maximum in milliseconds, so 1800 s
                // gives 1,800,000, matching the millisecond positions used everywhere else. A zero
                // duration leaves the previous maximum and total time in place.
                if (item.duration > 0) {
                    String totalTime = FormatUtils.formatDuration(item.duration);
                    setTotalTime(totalTime);

                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }
                restoreProgress(item.uri);

                // These refresh the go-to and download menu items and the play/pause state from
                // the services for the newly shown track.
                updateGotoItem();
                updateDownloadMenuItems();
                syncPlayerState();

                getActivityTitleForAnalytics();

                new StringBuilder("Podcast (").append(ActivityClassResolver.getActivityTitle(Podcast_1584720767_a96a07e089_Episode.this, activityIndex)).append(")");
            }
        }
    }

    /**
     * Computes the go-to item's visibility from the live service state. Only when that visibility
     * changes does it call supportInvalidateOptionsMenu, which makes the menu be prepared again.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean visible = gotoTrackItem.isVisible();
            boolean newVisible = audioService != null && currentTrackIndex != -1 &&
                    isPlaylistActive() && !isCurrentTrack();

            if (visible != newVisible) {
                gotoTrackItem.setVisible(newVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Recomputes download, cancel and delete visibility and changes only the items whose
     * visibility differs. It invalidates the menu once if any item changed. Without a cache
     * service or a playlist, all three items are hidden.
     */
    private void updateDownloadMenuItems() {
        boolean invalidateOptionsMenu = false;
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrackIndex);
            boolean isDownloadable = item != null && item.isDownloadable() && !cacheService.isCached(uri);

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean newVisible = isDownloadable && canDownload(uri);

                if (visible != newVisible) {
                    downloadItem.setVisible(newVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean newVisible = isDownloadable && isDownloading(uri);

                if (visible != newVisible) {
                    cancelDownloadItem.setVisible(newVisible);
                    invalidateOptionsMenu = true;
                }
            }
            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean newVisible = !isDownloadable && cacheService.isCached(getCurrentUri());

                if (visible != newVisible) {
                    deleteItem.setVisible(newVisible);
                    invalidateOptionsMenu = true;
                }
            }
        } else {
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidateOptionsMenu = true;
            }
        }

        if (invalidateOptionsMenu) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * The cache service's state wins unless it is NONE or the service is unbound, in which case
     * the given default is used. Example: if the cache says STREAMING while the player plays,
     * STREAMING is shown; with no cache entry, PLAYING is shown.
     */
    private CacheItem.CacheState resolveStatus(String uri, CacheItem.CacheState serviceDefaultStatus) {
        CacheItem.CacheState cacheStatus = cacheService != null ? cacheService.getState(uri) : CacheItem.CacheState.NONE;
        return cacheStatus != CacheItem.CacheState.NONE ? cacheStatus : serviceDefaultStatus;
    }

    /**
     * Reads the current player state straight from the audio service and applies the same mapping
     * as the STATE_CHANGED broadcast. Playing rebinds the seek bar and blinks, paused stops
     * blinking, stopped resets the bar and blinks, and preparing shows buffering for downloadable
     * episodes that are not yet cached.
     */
    private void syncPlayerState() {
        if (isPlayingCurrentTrack()) {
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing);

            AudioService.PlayerState mState = audioService.getPlayerState();

            if (mState == AudioService.PlayerState.Playing) {
                bindSeekBar();
                startStatusBlink();
                updateStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
            } else if (mState == AudioService.PlayerState.Paused) {
                stopStatusBlink();
                updateStatus(CacheItem.CacheState.PAUSED);
            } else if (mState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                startStatusBlink();
                updateStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
            } else if (mState == AudioService.PlayerState.Preparing) {
                startStatusBlink();
                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        if (item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri))) {
                            setStatusText(getString(R.string.buffering));
                        }
                    }
                }
            }
        } else {
            updatePlayPauseButtons(false);
            startStatusBlink();
        }
    }

    /**
     * Does nothing while the cache service is unbound; cacheConnection calls it again once bound.
     */
    private void refreshStatus(String uri) {
        if (cacheService != null) {
            updateStatus(cacheService.getState(uri));
        }
    }

    /**
     * Applies the cache's saved position only when it is positive, so a zero leaves the bar and
     * time text as they were.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int progress = cacheService.getRank(uri);

            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);

                String currentTime = FormatUtils.formatDurationMillis(progress);
                setCurrentTime(currentTime);
            }
        }
    }

    /**
     * Puts the bar and the elapsed text back to the start; it is used when the player reports
     * stopped.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Always looks the seek bar up again, and does nothing more without an audio service. When the
     * service is prepared on this playlist and the displayed track, the bar shows the live
     * duration and position, and progressUpdater starts one second later if audio is playing.
     * Otherwise the bar shows the position saved in the cache, or 0. In both cases a new change
     * listener and the play/pause buttons are set.
     */
    private void bindSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean playlistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean isCurrentTrack = playlistIsActive && audioService.trackIndex == currentTrackIndex;

            if (audioService.isPrepared() && isCurrentTrack) {
                int duration = audioService.getDuration();
                seekBar.setMax(duration);
                int position = audioService.getPosition();
                // A position of 0 or less shows "0:00"; a positive one, such as 95000 ms, is set
                // on the bar and formatted with formatDurationMillis.
                if (position > 0) {
                    seekBar.setProgress(position);
                    String currentTime = FormatUtils.formatDurationMillis(position);
                    setCurrentTime(currentTime);
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                duration = audioService.getDuration();
                if (duration > 0) {
                    String totalTime = FormatUtils.formatDurationMillis(duration);
                    setTotalTime(totalTime);
                } else {
                    setTotalTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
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
                        String currentTime = FormatUtils.formatDurationMillis(progress);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    // Without a cache service or an item, the bar is zeroed but the elapsed text
                    // is left unchanged.
                    seekBar.setProgress(0);
                }
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags count. A drag seeks the service only when the service is on
                    // the displayed track, but the new time is always shown and saved as this
                    // URI's position. A later play then starts from that bar position through
                    // getSeekProgress.
                    if (fromUser && audioService != null) {
                        boolean playlistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean isCurrentTrack = playlistIsActive && audioService.trackIndex == currentTrackIndex;

                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        String newTime = FormatUtils.formatDurationMillis(progress);
                        setCurrentTime(newTime);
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

            // The pause button shows only when the service is playing and is on the displayed
            // track.
            boolean playing = audioService.isPlaying();
            updatePlayPauseButtons(playing && isCurrentTrack);
        }
    }

    /**
     * Shows exactly one of play and pause and points the buttons container's click handler at the
     * same action. A tap anywhere on the container therefore pauses while playing and plays
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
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
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The total and elapsed time views are cached after the first lookup; unlike statusText and
     * seekBar, onStop does not clear them.
     */
    private void setTotalTime(String totalTime) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(totalTime);
        }
    }

    private void setCurrentTime(String currentTime) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(currentTime);
        }
    }

    /**
     * Starting the service before binding keeps it running after this screen unbinds in onStop. If
     * not yet bound, a bind is requested and audioConnection sets up the seek bar later. If
     * already bound, no new connection callback arrives, so the bar is rebound here.
     */
    private void startAndBind(Intent intent) {
        startService(intent);

        if (!audioBound) {
            audioStarted = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            bindSeekBar();
        }
    }

    private void stopStatusBlink() {
        if (blinkTicker != null) {
            blinkTicker.stop();
        }
    }

    /**
     * Blinking needs the elapsed text view to have been looked up already. The view is made
     * visible right after starting, so the blink begins from a shown state.
     */
    private void startStatusBlink() {
        if (blinkTicker != null && currentTimeText != null) {
            blinkTicker.start();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    // END KEEP ME

    final class PlayClickListener implements View.OnClickListener {
        /**
         * Plays the displayed track with the play mode preference read in onStart.
         */
        @Override
        public void onClick(View view) {
            playTrack(playMode);

            getActivityTitleForAnalytics();
        }
    }

    /**
     * Pauses only if the service is on the displayed track, which pausePlayback checks.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            pausePlayback();
        }
    }

    /**
     * Receives the audio service and reconciles the service's playlist with this screen's before
     * updating the seek bar, menu and blink.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a WeakBinder whose referent may already be cleared; in that case the
            // connection is ignored and audioBound stays false.
            WeakBinder binder = (WeakBinder) service;
            audioService = (AudioService) binder.referent.get();
            if (audioService == null) {
                return;
            }

            audioBound = true;

            bindSeekBar();

            // An empty service gets this playlist. A matching one replaces the local instance, so
            // both share the current index and state. A different list is replaced only while it
            // is not preparing, playing or paused, so playback started elsewhere is not
            // interrupted.
            if (playlist != null) {
                Playlist activeList = audioService.getPlaylist();
                if (activeList == null || activeList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSamePlaylist(activeList)) {
                    playlist = activeList;
                } else {
                    if (activeList.playerState != AudioService.PlayerState.Preparing &&
                            activeList.playerState != AudioService.PlayerState.Playing &&
                            activeList.playerState != AudioService.PlayerState.Paused) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                }

                // The menu is invalidated so the go-to item is re-evaluated. If the service is
                // paused on this very item, the status blink is stopped to match.
                supportInvalidateOptionsMenu();
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.state == AudioService.PlayerState.Paused) {
                    AudioItem item = playlist.getCurrentItem();
                    if (item != null && item.isSameItem(audioService.getCurrentItem())) {
                        stopStatusBlink();
                    }
                }
            } else {
                // With no playlist of its own, the screen adopts the service's list when the
                // service uses player type 2 and the list's className equals this class's name, or
                // this class's name contains its classNameFragment. It then shows the service's
                // current track.
                Playlist activeList = audioService.getPlaylist();

                if (activeList != null && activeList.size() > 0 && audioService.getPlayerType() == 2) {
                    String className2 = getClass().getName();
                    if (className2.equals(activeList.className) || className2.contains(activeList.classNameFragment)) {
                        playlist = activeList;
                        loadTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag and the reference are cleared here; audioStarted stays set until
            // onStop.
            audioBound = false;
            audioService = null;
        }
    };

    /**
     * Ticks every 1000 ms while the service is playing, and the bar follows the live position only
     * when the service is on the displayed track. Rescheduling stops when playback pauses or
     * stops, or when onStop has cleared seekBar; bindSeekBar restarts it.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistIsActive = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
                boolean isCurrentTrack = playlistIsActive && audioService.trackIndex == currentTrackIndex;

                if (isCurrentTrack) {
                    int position = audioService.getPosition();
                    if (position > 0) {
                        seekBar.setProgress(position);

                        String currentTime = FormatUtils.formatDurationMillis(position);
                        setCurrentTime(currentTime);
                    } else {
                        seekBar.setProgress(0);

                        setCurrentTime("0:00");
                    }
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Handles byte-level download broadcasts, ignoring every one whose FROM_URI is empty or
     * belongs to another episode.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.TOTAL_BYTES", 0);
                    // With a known total, the status reads as x of y bytes and the bar shows the
                    // fraction. Example: 5,000,000 of 20,000,000 bytes sets max 20,000,000 and
                    // progress 5,000,000, and the bar hides once progress reaches the maximum.
                    // With a total of 0, only the downloaded byte count is shown.
                    if (totalBytes > 0) {
                        setStatusText(FormatUtils.formatByteProgress(context,
                                progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progress = FormatUtils.toIntExact(progressBytes);
                        int maxProgress = FormatUtils.toIntExact(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(maxProgress);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < maxProgress ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusText(FormatUtils.formatByteSize(context, progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                // Cancel and error both clear the download bar and refresh the menu. An error
                // shows the message extra when present, otherwise the generic ERROR status.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                }
            }
        }
    }

    /**
     * On connection, the cache service loads both cache files, then the displayed episode's status
     * is refreshed. Saved progress is restored only when the audio service is absent or on another
     * track, because when it is on this track bindSeekBar already shows the live position.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            // Unlike audioConnection, cacheBound is set even when the weak reference is empty, but
            // all the follow-up work requires a live service.
            cacheService = (AudioCacheService) binder.referent.get();
            cacheBound = true;
            if (cacheService != null) {
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.selectFile("Podcast_1584720767_a96a07e089_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(currentTrackIndex);
                    if (item != null) {
                        refreshStatus(item.uri);

                        boolean samePlaylist = audioService != null &&
                                playlist.isSamePlaylist(audioService.getPlaylist());
                        boolean sameTrackIndex = audioService != null &&
                                audioService.trackIndex == currentTrackIndex;
                        boolean isCurrentTrack = samePlaylist && sameTrackIndex;

                        if (audioService == null || !isCurrentTrack) {
                            restoreProgress(item.uri);
                        }
                    }
                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };

    /**
     * Reacts to cache service broadcasts about the displayed episode; each branch compares the URI
     * extra with getCurrentUri and ignores other episodes.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") ||
                        fileName.equals("Podcast_1584720767_a96a07e089_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                // A finished or already-cached download hides the bar, refreshes the menu and
                // marks the entry DOWNLOADED. When the audio service is bound, its current
                // position is stored with that state; otherwise no position is stored.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    hideDownloadProgress();
                    updateDownloadMenuItems();
                    updateStatus(CacheItem.CacheState.DOWNLOADED);
                    if (fromUri != null && cacheService != null && playlist != null) {
                        int progress = isPlayingCurrentTrack() ? audioService.getPosition() : -1;

                        if (progress != -1) {
                            cacheService.setRankAndState(fromUri, progress, CacheItem.CacheState.DOWNLOADED);
                        } else {
                            cacheService.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                // Shows a deleted message and a toast. 4500 ms later, the message is replaced with
                // the real state: PLAYING or PAUSED from the audio service, otherwise the cache
                // state.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    setStatusText(context.getString(R.string.status_deleted));
                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        updateStatus(CacheItem.CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        updateStatus(CacheItem.CacheState.PAUSED);
                                    } else if (cacheService != null) {
                                        updateStatus(cacheService.getState(getCurrentUri()));
                                    }
                                } else if (cacheService != null) {
                                    updateStatus(cacheService.getState(getCurrentUri()));
                                }
                                updateDownloadMenuItems();
                            }
                        }, 4500);
                    }
                    Toast.makeText(Podcast_1584720767_a96a07e089_Episode.this,
                            context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                // A cancelled cache download shows CANCELLED and refreshes the menu, but unlike
                // the file downloader's cancel, it leaves the download bar as it is.
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    updateStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        updateStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadMenuItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
                // STATUS_CHANGE names the episode in the FILE extra and the state by enum constant
                // name. CacheState.valueOf throws IllegalArgumentException for a name that is not
                // a constant.
                if (file != null && file.length() > 0 && file.equals(getCurrentUri())) {
                    String statusString = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATUS");
                    if (statusString != null) {
                        CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                        updateStatus(status);
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Applies audio service broadcasts to this screen: player state, position, track change and
     * errors.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.ixlerel.dev5495.app636482.extra.CURRENT_ITEM");
                // State is applied only for player type 2, when the broadcast item matches the
                // playlist's current item and that index is the displayed one. Any other state
                // broadcast, including one about another episode, resets this screen's controls to
                // the idle look.
                if (playerType == 2 && playlist != null && item != null &&
                        (playlist.getCurrentIndex() == currentTrackIndex &&
                                item.isSameItem(playlist.getCurrentItem()))) {
                    // The STATE extra must be a PlayerState constant name, since valueOf throws
                    // IllegalArgumentException for anything else.
                    AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateString);
                    updatePlayPauseButtons(state == AudioService.PlayerState.Playing);

                    if (state == AudioService.PlayerState.Playing) {
                        bindSeekBar();
                        startStatusBlink();
                        updateStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
                    } else if (state == AudioService.PlayerState.Paused) {
                        stopStatusBlink();
                        updateStatus(CacheItem.CacheState.PAUSED);
                    } else if (state == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        startStatusBlink();
                        updateStatus(resolveStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
                    } else if (state == AudioService.PlayerState.Preparing) {
                        startStatusBlink();
                        if (playlist != null) {
                            item = playlist.getItem(currentTrackIndex);
                            if (item != null) {
                                if (item.isDownloadable() && (cacheService == null || !cacheService.isCached(item.uri))) {
                                    setStatusText(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Once playing starts, the go-to item is re-evaluated because the service's
                    // track may now differ from the displayed one.
                    if (state == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                } else {
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    startStatusBlink();
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");

                // Position broadcasts for the displayed episode move the bar and the elapsed text,
                // and are also saved as that episode's cache position.
                if (isCurrentUri(file)) {
                    int position = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);

                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);

                        String currentTime = FormatUtils.formatDurationMillis(position);
                        setCurrentTime(currentTime);
                    }
                    if (cacheService != null) {
                        cacheService.setRank(file, position);
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to a new track; a missing extra gives -1, which loadTrack
                // ignores when the playlist has no item there.
                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", -1);
                if (newTrackIndex != currentTrackIndex && isPlaylistActive()) {
                    loadTrack(newTrackIndex);
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatus(CacheItem.CacheState.ERROR);
                }
            }
        }
    }
    // END CLASS DECLARATION
}
