/*
 * Lists podcast episodes in a RecyclerView and drives their playback and download through two
 * bound services: AudioService plays audio and AudioCacheService keeps downloaded copies. onStart
 * binds both services and registers four local broadcast receivers, and onStop undoes each step,
 * so service calls and broadcasts only reach this screen between those two callbacks. The playlist
 * is either built directly from string-array resources in onCreate or, when expandable, loaded or
 * expanded by the playlist manager service, which reports back through PlaylistManagerReceiver.
 * CacheStatusTask reconciles every track's cache entry with the files on disk and the player's
 * state, then refreshes the adapter. Menu picks, row clicks and button clicks become intents to
 * the services, and track info is fetched asynchronously into two managed dialogs.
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
 * The activity itself serves as the adapter's row click listener and context menu listener and as
 * the click listener for the transport buttons, so PodcastAdapter calls back into onItemClick and
 * onCreateItemContextMenu, and views call onClick.
 */
public class Podcast_1584720876_16f9c3673f extends AndromoActivity implements View.OnClickListener,
                                                                                        PodcastAdapter.ItemClickListener,
                                                                                        PodcastAdapter.ItemMenuListener {

    /**
     * Gates only the two download entries added in onCreateItemContextMenu; cancel, stream and the
     * other entries ignore it. Being static, one value is shared by every instance of this screen.
     */
    private static boolean allowDownloadMenu = true;

    /**
     * One static checker shared by all instances; isParentReachable asks it about the "material"
     * parent.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        // Reports whether the parent identified by "material" can be reached from this activity,
        // as decided by the shared checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Candidate parent class names come from the activity_000_classes string-array resource,
        // not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    // If the active activity should be tracked, return the activity title
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584720876_16f9c3673f_activity_title);
    }

    // Return the activity type, such as Music, Video, etc., for tracking
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    // Return the analytics event name for the activity
    private static String getEventPrefix() {
        // Lower-cases the literal on each call and appends the suffix, giving "podcast_event".
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        // Marks this as the list screen; individual episodes open in the separate Episode
        // activity.
        return false;
    }

    // Index of this activity in the app's activity list
    int activityIndex = -1;
    /**
     * Request type (1 ringtone, 2 notification sound, 3 alarm sound) waiting on a permission
     * prompt; -1 means none pending. Every path that ends a prompt resets it.
     */
    private int pendingPermissionGroup = -1;
    /**
     * Playlist position of the track waiting for a permission prompt; it is paired with
     * pendingPermissionGroup and reset together with it.
     */
    private int pendingPermissionItem = -1;

    // Indicates whether the custom window color should be handled
    @Override
    protected boolean getHandleCustomWindowColor() {
        // Returning false leaves window colouring to the default handling of the superclass.
        return false;
    }

    // Set this activity's layout
    @Override
    protected void setContentView() {
        // The audio_main layout must supply the views looked up later: recycler, contentAdLayout
        // and, optionally, time_current and track_title.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        // Enables the toolbar whose title onCreate sets from the activity title string.
        return true;
    }

    @Override
    public void onDelayedAdLoad() {
        // The superclass runs first, then an ad is loaded into contentAdLayout; onCreate loads one
        // there as well.
        super.onDelayedAdLoad();
        // The cast assumes contentAdLayout is a LinearLayout in audio_main.
        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Get player type from preferences
    private PlayerType playerType = PlayerType.STREAM;

    // Playlist and playlist manager
    private Playlist playlist;
    /**
     * Created in onCreate; every later adapter lookup goes through it, so it must not be null
     * after onCreate.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by savePlaybackState, which stores the first fully visible row, and
     * restoreScrollPosition, which scrolls back to it.
     */
    protected LinearLayoutManager layoutManager;

    // Track info
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog; saved in onSaveInstanceState, applied in
     * onPrepareDialog and reset to 0 when new info arrives.
     */
    int trackInfoScrollY;
    /**
     * Texts shown in track info dialog 2; a null or empty value hides that section's heading,
     * divider line and text in onPrepareDialog.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched for progress dialog 3; it survives recreation through the
     * saved state so the fetch can restart.
     */
    AudioItem pendingItem;
    /**
     * Non-null only when onCreateOptionsMenu kept the refresh item; the refresh animation methods
     * need it to swap in the progress view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Keeps the refresh option in the menu; it follows playlistExpandable and is saved across
     * recreation.
     */
    private boolean needRefresh;
    /**
     * True when the playlist resources describe tracks that the playlist manager must expand; this
     * decides loading, saving and refreshing in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;

    // Current time display and seek bar
    private TextView currentTimeView;
    /**
     * Looked up lazily and set back to null in onStop and after starting playback, so the next use
     * finds the current view again.
     */
    private TextView trackTitleView;
    /**
     * Cleared in onStop; the progress updater and POSITION_CHANGED handling skip their work while
     * it is null.
     */
    private SeekBar seekBar;

    // Last progress bar position; initialized to an invalid value
    private int lastPosition = -536870913;

    // Last progress bar duration; initialized to an invalid value
    private int lastDuration = -536870913;

    // Toast
    private Toast toast = null;

    // Audio service and binding item
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop.
     */
    private boolean audioBound = false;
    /**
     * Set before bindService so a second onStart before the connection arrives does not bind
     * again; onStop clears it.
     */
    private boolean audioBinding = false;

    /**
     * True while dialog 2 is shown; cleared by its OK button or cancel, and saved so the dialog
     * reopens after recreation.
     */
    boolean showingTrackInfo;
    /**
     * Last status or error text shown; saved and shown again in onCreate after recreation.
     */
    private String statusText;

    /**
     * With the values set here, all three ringtone flags are false, so context groups 1 to 3 do
     * nothing in onContextItemSelected.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * Gates the share entry (group 4) in the row context menu and its handling.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar with an icon
     * or removed.
     */
    private boolean shareButtonVisible = true;
    /**
     * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
     * starts it once the item is available.
     */
    private boolean startProgressWhenReady;

    // An item to play immediately when service has connected
    private int autoPlayTrack = -1;

    // Blink state of the current time view
    private boolean blinkVisible = false;

    // Old track info
    volatile String lastTrackInfoHtml;

    // Handler, etc.
    private final Handler handler = new Handler();
    /**
     * Running metadata task for the track info dialog; cancelled by the progress dialog's cancel
     * and in onDestroy.
     */
    Loadable trackInfoTask;
    /**
     * When true, the service connection or refreshList plays track 0; onCreate sets it false.
     */
    private boolean playFirstPending;
    /**
     * True after onRetainCustomNonConfigurationInstance until the next onPause; while true,
     * metadata failures from this instance show no toast.
     */
    private boolean retainingInstance;
    /**
     * Last toolbar swatch colour reported by onToolbarSwatchReady; -1 reports never replace it.
     */
    private int toolbarSwatch;
    /**
     * Repeat mode used when there is no playlist yet, in getShuffleMode's fallbacks, receivers and
     * the repeat button.
     */
    private Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getDefaultShuffleMode() {
        // Default shuffle mode; getShuffleMode returns it directly whenever it is non-null.
        return Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Prefers the default; the playlist, then the service, are consulted only if the default is
     * null. As the default is SEQUENTIAL here, the result is SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getDefaultShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = getDefaultShuffleMode();
            }
        }

        return shuffleMode;
    }

    // Blinking helper
    private Ticker blinker = new Ticker(new Runnable() {
        public void run() {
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

    // Progress updater helper
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, writes it to the seek bar and the time text, and reposts
        // itself every 1000 ms while the service is playing. A position of -1 means none and shows
        // "0:00".
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            // The time view is found on first use and kept afterwards.
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            // The position is passed in milliseconds; for example 65000 goes
                            // through formatDurationMillis for display.
                            currentTimeView.setText(FormatUtils.formatDurationMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        // Posting on the seek bar runs the next update on the UI thread; the chain
                        // ends once the service is paused or stopped.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Audio service connection
    private ServiceConnection audioConnection = new ServiceConnection() {
        // On connect, the service's playlist is adopted when it is non-empty and is the same
        // playlist as ours, so index and state come from the player; an empty or missing one is
        // replaced by ours; a different non-empty one is left untouched. The cache status is then
        // rechecked and any pending autoplay is run.
        public void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            // The binder holds the service through a weak reference, so get() can return null,
            // which the check below handles.
            audioService = (AudioService) binder.referent.get();
            audioBound = true;
            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                if (sharedPlaylist != null && sharedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(sharedPlaylist)) {
                        // Taking the service's instance keeps one shared object, so index changes
                        // made by the player show up in this list.
                        playlist = sharedPlaylist;
                        // The same player type value, 2, is sent in the start intent in onStart.
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                }
                // An AsyncTask instance can run only once, so any earlier status task is cancelled
                // and a new one is created for every recheck.
                if (cacheTask != null) {
                    cacheTask.cancel(true);
                }
                cacheTask = new CacheStatusTask();
                if (cacheTask != null) {
                    cacheTask.execute();
                }
                if (autoPlayTrack >= 0) {
                    // A requested track starts only if the player is stopped, or paused on another
                    // playlist; a track already playing or paused from this playlist is not
                    // interrupted. For example, AutoPlayTrack 3 with the player paused on another
                    // playlist plays track 3.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrackAt(autoPlayTrack);
                    }
                    // Clearing the request ensures a later reconnect does not start the track
                    // again.
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // Rebuilds the menu so goto_current_track visibility is recomputed now that the
            // service is known.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; the audioService reference is kept until onDestroy.
            audioBound = false;
        }
    };

    // Audio Cache service connection
    private AudioCacheService audioCacheService;
    /**
     * True from onServiceConnected until onStop or a disconnect.
     */
    private boolean cacheBound;
    /**
     * Set before startService and bindService in onStart and cleared in onStop, to stop a second
     * bind.
     */
    private boolean cacheStarted;
    private AudioCacheProvider cacheListing;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // On connect, the shared cache file is merged in and this screen's own cache file is
        // selected, the adapter gets the service as its cache listing, and the status task is
        // restarted.
        public void onServiceConnected(ComponentName className, IBinder service) {
            WeakBinder binder = (WeakBinder) service;
            audioCacheService = (AudioCacheService) binder.referent.get();
            cacheBound = true;
            // Merging the shared file happens before selecting this screen's file; both names are
            // also used by the LOADED broadcast check.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Podcast_1584720876_16f9c3673f_cache.dat");
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // Re-enables auto start on the player when it is already on this playlist.
                    audioService.setAutoStart(true);
                }
            }
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                // Gives the rows access to cache state so they can show download progress and
                // status.
                adapter.setCacheListing(audioCacheService);
            }
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheStatusTask();
            if (cacheTask != null) {
                cacheTask.execute();
            }
        }

        // Only flags and the adapter's listing are cleared; the audioCacheService reference stays
        // set until onStop.
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListing = null;
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheListing((AudioCacheProvider) null);
            }
        }
    };

    /**
     * The status task currently in flight, or null after onStop.
     */
    private CacheStatusTask cacheTask;

    /**
     * Background pass that corrects cache entries per track and returns whether any changed;
     * onPostExecute refreshes the list only when true.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        CacheStatusTask() {
        }

        /**
         * Fields are copied into locals first so the whole pass works on one consistent set even
         * if the UI thread changes the fields meanwhile.
         */
        protected Boolean doInBackground(Void... params) {
            final AudioCacheService audioCacheService = Podcast_1584720876_16f9c3673f.this.audioCacheService;
            final AudioService audioService = Podcast_1584720876_16f9c3673f.this.audioService;
            final Playlist playlist = Podcast_1584720876_16f9c3673f.this.playlist;
            boolean updated = false;
            // Without both a playlist and the cache service, nothing is checked and the result is
            // false.
            if (playlist != null && audioCacheService != null) {
                final boolean storageAvailable = AppSettings.isStorageAvailable();
                final boolean autoStartDownloads = AppSettings.isQueuedDownloadEnabled();
                if (audioService != null) {
                    // When the player is on another playlist, currentItem is the empty item, so no
                    // track here counts as current.
                    final boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int trackIndex = 0; trackIndex < trackCount; trackIndex++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(trackIndex);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrentItem = item.isSameItem(currentItem);
                        // Tracks with no cache entry are skipped by the reconciliation steps, but
                        // the current-track state update below still applies to them.
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                // A file counts as present only when storage is available, the
                                // entry has a non-empty file name and that file exists on disk.
                                boolean fileExists = storageAvailable && audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                // A downloaded flag whose file is gone is cleared so the row no
                                // longer offers cached playback.
                                if (!fileExists) {
                                    audioCacheService.setFlag(uri, false);
                                    updated = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = storageAvailable && audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                                updated = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued downloads are started only when queued downloading is
                            // enabled, and never for live streams or non-downloadable items.
                            if (autoStartDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    audioCacheService.enqueueDownload(item.uri, false);
                                }
                            } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                if (!isPlaylistPlaying || !isCurrentItem) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }
                        // The current track's state is taken from the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused; any other player state skips the
                        // update and leaves the entry as it is.
                        if (isPlaylistPlaying && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            updated = true;
                        }
                    }
                } else {
                    // Without the player, only the file checks run; playback states are left as
                    // they are.
                    int count = playlist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) break;
                        AudioItem item = playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (audioCacheService.hasEntry(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);
                            if (cacheItem.downloaded) {
                                boolean fileExists = storageAvailable && audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                // The file is still there, so the entry is correct and nothing
                                // counts as changed.
                                if (fileExists) {
                                    continue;
                                }
                                audioCacheService.setFlag(uri, false);
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = storageAvailable && audioCacheService != null
                                        && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(audioCacheService.getFilePath(cacheItem.fileName)).exists();
                                if (fileExists) {
                                    audioCacheService.setFlag(uri, true);
                                } else {
                                    audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                }
                            } else {
                                // Entries neither flagged nor in DOWNLOADED state need no
                                // correction.
                                continue;
                            }
                            updated = true;
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = audioCacheService;
            }

            return updated;
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // A cancelled task leaves the list alone; a newer task may be running.
            if (isCancelled()) return;
            // The list is redrawn only when the pass changed at least one entry.
            if (!updated || recyclerView == null) return;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        /**
         * Cancellation needs no cleanup; onPostExecute is not called for a cancelled task.
         */
        @Override
        protected void onCancelled() {
        }
    }

    // Cache receiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Dispatches on the cache service's broadcast action; each branch reads only the extras
         * its action carries.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE redraws every row; no track index is carried with it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // A missing or empty FROM_URI extra is ignored.
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        // The deletion toast appears only when the deleted URI belongs to this
                        // playlist; indexOfUri gives -1 for other URIs.
                        int trackIndex = playlist.indexOfUri(uri);
                        if (trackIndex != -1) {
                            Toast.makeText(Podcast_1584720876_16f9c3673f.this,
                                    R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                // Only loads of the shared cache file or this screen's file trigger a recheck;
                // other cache files are ignored.
                if (cacheFilename != null &&
                        (cacheFilename.equals("audio_cache.dat")
                                || cacheFilename.equals("Podcast_1584720876_16f9c3673f_cache.dat"))) {
                    // Cancel and replace the status task, since a task instance cannot be executed
                    // twice.
                    if (cacheTask != null) {
                        cacheTask.cancel(true);
                    }
                    cacheTask = new CacheStatusTask();
                    if (cacheTask != null) {
                        cacheTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
                // Nothing to do when a download is cancelled
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                // The error text comes from the ERROR_MESSAGE extra; an empty or missing message
                // shows no toast.
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1584720876_16f9c3673f.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    // Audio Services Receiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Player broadcasts are ignored while the player is on another playlist or this screen has
         * none.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
                // STATE_CHANGED redraws all rows so each shows its new play state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing and is shown both on the seek
                    // bar and as formatted time.
                    int position = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(position));
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Now playing text is not shown here
            } else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
                // Track changes are not shown here
            } else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    // Routed through showStatusText so the text is also kept for recreation.
                    showStatusText(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioServiceReceiver;

    // Ringtone Service Receiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both ringtone results are received but cause no change on this screen.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do when the ringtone was set
            } else if ("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR".equals(action)) {
                // Errors are not shown here
            }
        }
    }

    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist Manager Broadcast Receiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's results; LOADED and EXPANDED replace the playlist while
         * keeping the old repeat and shuffle modes and the player's position in it.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the playlist is replaced, since afterwards the comparison
                // would be against the new list; true when the player has no playlist or the same
                // one.
                boolean alreadyPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                // The old modes are captured before the swap and copied onto the incoming
                // playlist.
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Podcast_1584720876_16f9c3673f_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Sync first so the new list carries the player's current index and state,
                    // then redraw, then save the result to the playlist file.
                    syncWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (alreadyPlaying) {
                        // When the player was on this playlist, it is handed the new instance so
                        // both share it.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the playlist is expanded from the resources
                // instead.
                expandPlaylist();
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean alreadyPlaying = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Podcast_1584720876_16f9c3673f_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Unlike the loaded case this path does not save, since expandPlaylist asked
                    // the manager to save after expanding.
                    syncWithService(playlist);
                    refreshList();
                    if (alreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The spinner stops whether or not an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist was saved
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Enum valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        // Save and load errors end handling here; only an expansion error stops
                        // the spinner.
                        case ERROR_SAVING:
                            return;
                        case ERROR_LOADING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistReceiver;

    // Hands the new playlist to the audio service, keeping the current track and player state
    private void syncWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            // A player with no playlist gets the new one directly, without index or state
            // transfer.
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (servicePlaylist != newPlaylist) {
                    // A different playlist is left with the player and nothing is handed over.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The player's own index is trusted only if it is set and its item is still
                    // the one playing.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOfItem(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 leaves the new list's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // Copying the player state lets the rows and the context menu show the right play
                // and pause options.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Sets up the list, restores dialog and status state, and picks the playlist source: load or
     * expand through the playlist manager, or build directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584720876_16f9c3673f_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip re-measuring when adapter content changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (activityIndex == -1) {
            // Resolved once; used as the title in share text when no track text is available.
            activityIndex = ActivityClassResolver.findActivityIndex(this);
        }

        // Becomes true when restoring into a track info dialog or a pending fetch; it makes the
        // playlist load ask for a zero max age.
        boolean haveDialog = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            haveDialog = showingTrackInfo;
            // Keys here must match those written in onSaveInstanceState; a missing key gives null,
            // false or the stated default.
            lastTrackInfoHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) haveDialog = true;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Any status or error text shown before recreation is put back on screen.
                showStatusText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Track to start once the player is available; -1 means none. refreshList or the
            // service connection consumes it once.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;

        // If the manager is idle, the playlist is requested now. Expandable lists are loaded with
        // a max age of 86400000 ms (24 h), or 0 when restoring a dialog; other lists are built
        // from the resource arrays right away.
        if (!Podcast_1584720876_16f9c3673f_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Podcast_1584720876_16f9c3673f_track_types, R.array.Podcast_1584720876_16f9c3673f_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                loadPlaylist(!showingTrackInfo && !haveDialog ? 86400000L : 0L);
            } else {
                // Builds the playlist straight from the file, title, description and type arrays,
                // with manual advance, and with the Episode class recorded for opening tracks.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.id = "Podcast_1584720876_16f9c3673f/podcast_playlist_5";
                Playlist.PlaylistExpander tracksExpander = playlistExpander.addTracks(this,
                        R.array.Podcast_1584720876_16f9c3673f_track_files, R.array.Podcast_1584720876_16f9c3673f_track_titles,
                        R.array.Podcast_1584720876_16f9c3673f_track_descriptions, R.array.Podcast_1584720876_16f9c3673f_track_types);
                tracksExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getDefaultRepeatMode();
                tracksExpander.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f_Episode";
                Playlist expandedPlaylist = tracksExpander.build();
                playlist = expandedPlaylist;
                refreshList();
            }
        } else {
            // The manager is busy, so no new request is made; expandability is worked out only on
            // a fresh start, because otherwise it was restored.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1584720876_16f9c3673f_track_types, R.array.Podcast_1584720876_16f9c3673f_track_files);
                needRefresh = playlistExpandable;
            }
            if (Podcast_1584720876_16f9c3673f_PlaylistManager.isExpanding(this)) {
                // Resumes the refresh spinner for an expansion still in progress.
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Stores the display rotation at creation time.
            lastRotation = display.getRotation();
        }
    }

    private int lastRotation = -1;

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is re-read on each start, so a change made in preferences
        // applies on return.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind player service
        if (!audioBound && !audioBinding) {
            // Flag set before bindService so overlapping starts bind once; the intent carries
            // player type 2 for the audio service.
            audioBinding = true;
            Intent audioIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null,
                    Podcast_1584720876_16f9c3673f.this, AudioService.class);
            audioIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent cacheIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // Starting the cache service as well as binding keeps it running after this screen
            // unbinds in onStop.
            startService(cacheIntent);
            bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // Already bound, so the cache files are reloaded without binding again.
            audioCacheService.loadAndMerge("audio_cache.dat");
            audioCacheService.selectFile("Podcast_1584720876_16f9c3673f_cache.dat");
        }

        // Set broadcast receiver for cache
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Set broadcast receiver for audio service
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Set broadcast receiver for ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        // Set broadcast receiver for playlist manager
        if (playlistReceiver == null) {
            // The playlist manager actions are specific to this screen's manager, so only its
            // results arrive here.
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
    }

    /**
     * For expandable playlists, ads are refreshed and the manager's status decides the next step:
     * EXPANDED starts a new expansion, SAVED reloads with a 24 h max age, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refreshAds();
            PlaylistStatus playlistStatus = Podcast_1584720876_16f9c3673f_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * Saves scroll position, player state and track index on every pause, and clears
     * retainingInstance so later errors toast again.
     */
    @Override
    public void onPause() {
        super.onPause();
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Undoes onStart in order: save the playlist unless the manager is busy, cancel the status
     * task, unbind the player, detach the cache from the adapter, ask for a cache save, unbind the
     * cache, unregister all receivers and drop view references.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            // Skips saving while the manager is saving or expanding, since that run writes the
            // file itself.
            if (!Podcast_1584720876_16f9c3673f_PlaylistManager.isSavingOrExpanding(Podcast_1584720876_16f9c3673f.this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioBinding) {
            // Unbinding also covers a bind still pending, as audioBinding alone qualifies.
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            // The adapter stops reading the cache service before it is unbound.
            adapter.setCacheListing((AudioCacheProvider) null);
        }
        // Called before the reference is cleared below, so the save request can reach the bound
        // service.
        AudioCacheService.requestSave(Podcast_1584720876_16f9c3673f.this, audioCacheService);
        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            // After this, menu and context actions use intents to the cache service instead of
            // direct calls.
            audioCacheService = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // View references are dropped so they are found again after the next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Cancels any metadata fetch so its callback does not show dialogs for a destroyed activity,
     * then drops the pending item and the player reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this instance is being replaced for a configuration change, so late metadata
        // failures from it show no toast.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Writes every key onCreate reads back; the dialog scroll offset is taken live from the scroll
     * view while the info dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a pending fetch is saved; its presence makes onCreate treat the restore as having a
        // dialog.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastTrackInfoHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The live offset replaces the stored one only when the dialog and its scroll view exist.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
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
     * Asks the manager to expand the track resources into a full playlist. An empty playlist with
     * this screen's id, modes and Episode class is set as the manager's current playlist first;
     * the result comes back as PLAYLIST_EXPANDED, and the manager is told to save afterwards.
     */
    private void expandPlaylist() {
        Intent plIntent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast_1584720876_16f9c3673f_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast_1584720876_16f9c3673f/podcast_playlist_5";
        playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getDefaultRepeatMode();
        playlistExpander.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f_Episode";
        // The manager's current playlist must be set before the EXPAND intent starts the service.
        Podcast_1584720876_16f9c3673f_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast_1584720876_16f9c3673f_track_files);
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast_1584720876_16f9c3673f_track_titles);
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast_1584720876_16f9c3673f_track_descriptions);
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast_1584720876_16f9c3673f_track_types);
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",
                "Podcast_1584720876_16f9c3673f_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler does not call savePlaylist
        // itself.
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(plIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, otherwise hands it the current playlist and cache service.
     * It then restores the scroll position and runs any pending autoplay under the same
     * stopped-or-paused-elsewhere rule as the service connection.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times: as context, row click listener and row menu
            // listener; the cache service may still be null here.
            recyclerView.setAdapter(new PodcastAdapter(Podcast_1584720876_16f9c3673f.this, Podcast_1584720876_16f9c3673f.this, Podcast_1584720876_16f9c3673f.this, playlist, audioCacheService, R.layout.podcast_list_row_podcast_1584720876_16f9c3673f));
        } else {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    adapter.setCacheListing(audioCacheService);
                }
            }
        }
        // Scrolls to the row saved by savePlaybackState, or row 0 when none was saved.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // Both autoplay requests need the playlist and the player; if either is missing they
            // wait for the service connection.
            if (autoPlayTrack >= 0) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                playFirstPending = false;
            } else if (playFirstPending) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistPlaying)) {
                    playTrackAt(0);
                }
                playFirstPending = false;
            }
        }
    }

    /**
     * Opens the Episode screen for the tapped row. The playlist goes through the manager's static
     * current playlist, so that screen sees this same object, and an interstitial may be shown
     * before the intent is started.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        Intent intent = new Intent(this, Podcast_1584720876_16f9c3673f_Episode.class);
        // CLEAR_TOP brings an existing Episode screen forward instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        Podcast_1584720876_16f9c3673f_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new DeferredIntent(this, intent));
    }

    /**
     * Moves the playlist to the position, takes the row's item from the adapter and, only when
     * both the item and the player exist, sends a play intent with the track index. A saved resume
     * point from the cache is added as SEEK_TO.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
        AudioItem playingItem = null;
        if (adapter != null) {
            playingItem = adapter.getItem(position);
        }
        if (playingItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, Podcast_1584720876_16f9c3673f.this,
                        audioService.getClass());
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", position);
                if (audioCacheService != null) {
                    // getRank serves as the saved resume point; any value of 0 or more is sent, so
                    // a rank of 0 still sends SEEK_TO 0.
                    int playingItemPositionFromSavedState = audioCacheService.getRank(playingItem.uri);
                    if (playingItemPositionFromSavedState >= 0) {
                        intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", playingItemPositionFromSavedState);
                    }
                }
                startService(intent);
                trackTitleView = null;
                // If the player is not bound yet, the play intent is also used to bind so this
                // screen gets the connection callback.
                if (!audioBound) {
                    audioBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * Applies the repeat mode to the player and the playlist, stores its enum name under
     * REPEAT_MODE in a named preferences file, and shows the message in one reused toast. A null
     * or empty message shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences settings = getSharedPreferences("com.ixlerel.dev5495.app636482.SoundBoardActivity", 0);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                // commit writes synchronously before returning.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                // A single Toast is kept so quick repeated presses replace the text instead of
                // queueing toasts.
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    /**
     * Stores the first fully visible row, the player state name and the current track in this
     * activity's own preferences; with no fully visible row, -1 is stored as 0.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // playerState must be non-null here, because name() is called on it.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Inflates the list menu, pins share as an icon action or removes it, and keeps refresh only
     * when needed. A refresh animation deferred before the menu existed is started here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareButtonVisible) {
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
        if (needRefresh) {
            // Keeping the item lets the animation methods set or clear its progress view.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Delegates to the superclass overload that takes the inflater along with the menu.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go to current track is visible only when the player is on this playlist and the playlist
        // has a current index.
        MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
        if (gotoItem != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int trackIndex = playlist.getCurrentIndex();
                gotoItem.setVisible(isPlaylistPlaying && trackIndex != -1);
            } else {
                gotoItem.setVisible(false);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            // Opens the Episode screen for the current track when the player is on this playlist;
            // otherwise it shows a no current track toast. Both outcomes count as handled.
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isPlaylistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    int trackIndex = playlist.getCurrentIndex();
                    if (isPlaylistPlaying && trackIndex != -1) {
                        intent = new Intent(this, Podcast_1584720876_16f9c3673f_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", trackIndex);
                        Podcast_1584720876_16f9c3673f_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                        handled = true;
                    } else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        handled = true;
                    }
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion
                // result.
                savePlaybackState();
                expandPlaylist();
                getEventPrefix();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items are not handled here and fall through to the superclass.
            case R.id.shuffle_mode_off:
                break;
            case R.id.shuffle_mode_on:
                break;
            case R.id.repeat_mode_single:
                // Repeat items count as handled only when a playlist exists; otherwise the
                // superclass gets them.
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
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // Share text is built in order: the player's title wrapped in listening_to unless it
            // is the no_track placeholder, plus the playing item's URI; otherwise the playlist's
            // current item; otherwise the activity title. For example, title "Ep 5" and URI "u"
            // give listening_to("Ep 5") followed by " u".
            case R.id.share: {
                String textToShare = "";
                if (audioService != null && audioService.isActive()) {
                    String nowPlayingText = audioService.getNowPlayingTitle();
                    if (nowPlayingText != null && nowPlayingText.length() > 0
                            && !nowPlayingText.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem nowPlayingItem = audioService.getCurrentItem();
                    if (nowPlayingItem != null) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += nowPlayingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = buildShareText(playlist.getCurrentItem());
                }
                // Nothing usable was found, so the screen's own title goes into the listening_to
                // text.
                if (textToShare.length() == 0) {
                    String activityTitle = ActivityClassResolver.getActivityTitle(this, activityIndex);
                    textToShare = getString(R.string.listening_to, activityTitle);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    // Stop is sent whenever the player exists, even if it is on another playlist.
                    intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Unhandled items, including both shuffle items, go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * True only when the player exists, this screen has a playlist and the player's playlist is
     * the same one; receivers and the prev and next buttons depend on it.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Builds the row's context menu; the group id names the action and the item id carries the row
     * position for onContextItemSelected. Remote, downloadable, uncached tracks get download,
     * cancel and stream choices; local or cached ones get play and delete. Share and track info
     * are added for every valid row.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Without the cache service, only share and track info are offered.
            if (audioCacheService != null) {
                if (item != null && item.isDownloadable()
                        && !item.isLocalFile() && !audioCacheService.isCached(item.uri)) {
                    if (allowDownloadMenu) {
                        String fromUri = item.uri;
                        CacheItem.CacheState cacheState;
                        // Download is offered only when the track is not already queued,
                        // downloading, downloaded or playing from the cache.
                        boolean isDownloadable = audioCacheService != null
                                && (cacheState = audioCacheService.getState(fromUri)) != CacheItem.CacheState.QUEUED
                                && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED
                                && cacheState != CacheItem.CacheState.PLAYING;
                        if (isDownloadable) {
                            // Download and play is hidden while the track is streaming, leaving
                            // download only.
                            if (audioCacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only while a download is in progress.
                    boolean isCancelable = audioCacheService != null
                            && audioCacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (isCancelable) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState;
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean isStreamable = audioCacheService != null
                            && (streamState = audioCacheService.getState(item.uri)) != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (isStreamable) {
                        menu.add(14, position, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is the current playing item when the player is on this playlist and
                    // the row is the playlist's current index.
                    boolean isCurrentPlayingItem =
                            (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                                    && playlist.isCurrentIndex(position);
                    // Pause allowed
                    if (isCurrentPlayingItem && audioService.isPlaying()) {
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    }
                    // Stop allowed while playing or paused
                    if (isCurrentPlayingItem && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        // Rewind allowed
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getRank(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean isCurrentPlayingItem = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                            && playlist.isCurrentIndex(position);
                    // Play and pause choices here follow the playlist's stored player state, which
                    // syncWithService copies from the player.
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this row is current and playing.
                    if (!isCurrentPlayingItem || state != AudioService.PlayerState.Playing) {
                        menu.add(15, position, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrentPlayingItem) {
                        // Pause allowed
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(16, position, 0, R.string.audio_context_menu_pause);
                        }
                        // Stop allowed
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        }
                        // Rewind allowed
                        if (audioService != null
                                && audioService.getPosition() > 0) {
                            menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (audioCacheService.getRank(item.uri) > 0) {
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for tracks that have a cached copy.
                    if (item != null && audioCacheService.isCached(item.uri)) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    /**
     * Runs the action encoded in the group id for the row whose position is the item id. Position
     * -1 and unknown groups go to the superclass; every known group returns true even when its
     * guards stop the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int whichMenu = item.getGroupId();
        switch (whichMenu) {
            // Ringtone, notification and alarm choices first need the system write-settings
            // permission; once it is granted, the storage permission step follows.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            // Shares one row's track text, falling back to the screen's title when the track gives
            // none; a missing item or playlist shows an error toast instead.
            case 4:
                if (shareMenuEnabled) {
                    String textToShare;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            textToShare = buildShareText(audioItem);
                            if (textToShare.length() == 0) {
                                String activityTitle = ActivityClassResolver.getActivityTitle(this, activityIndex);
                                textToShare = getString(R.string.listening_to, activityTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                        } else {
                            Toast.makeText(Podcast_1584720876_16f9c3673f.this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Podcast_1584720876_16f9c3673f.this,
                                R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // The item is stored before showing dialog 3, since onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(3); // getting track info...
                    }
                }
                break;
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // A fresh request code from RequestCodeFactory keeps PendingIntents
                            // for different tracks from matching and reusing each other, as extras
                            // are not part of PendingIntent matching.
                            PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, position, audioItem.title, RequestCodeFactory.next());
                            if (autoPlayIntent != null) {
                                if (audioCacheService != null) {
                                    // When the cache service is bound it is called directly;
                                    // otherwise a DOWNLOAD intent with the same URI and autoplay
                                    // data starts it.
                                    audioCacheService.download(audioItem.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);
                                    cacheIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventPrefix();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Download only: the track is queued without autoplay.
                                audioCacheService.enqueueDownload(audioItem.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        // Cancel needs the bound cache service; without it nothing happens.
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
                // Stream and play share playTrackAt; any saved resume point is applied there.
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 15:
                playTrackAt(position);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause is sent only when the row is the current track of this playlist on the
                // player.
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    Podcast_1584720876_16f9c3673f.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(position)) {
                            audioService.playerType = 2;
                            audioService.setAutoStart(true);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    Podcast_1584720876_16f9c3673f.this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case 18:
                // On the playing track, rewind seeks to 0 and clears the saved resume point; on
                // any other track only the resume point is cleared. Rows are redrawn when
                // something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setRank(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setRank(playlist.getUri(position), 0);
                            changed = true;
                        }
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            // Deletion works through the bound service or a DELETE intent; the
                            // DELETED broadcast later shows a toast.
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Wraps the play intent in a service PendingIntent with flags 0 and the given request code;
     * callers supply a unique code per request.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int position,
                                                 String title, int requestCode) {

        Intent intentPlay = createPlayIntent(context, playlist, position, title);
        PendingIntent pending = PendingIntent.getService(context, requestCode, intentPlay, 0);
        return pending;
    }

    /**
     * Builds a PLAY intent for the audio service with track index, player type 2, playlist id, the
     * manager's action prefix and an optional title. A nested PendingIntent that loads this
     * screen's saved playlist file is included.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int position, String title) {

        Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null,
                context, AudioService.class);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", position);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1584720876_16f9c3673f_PlaylistManager.getActionPrefix());
        // Null or empty titles are left out of the intent.
        if (title != null && !title.isEmpty()) {
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.TITLE", title);
        }
        Intent loadIntent = Podcast_1584720876_16f9c3673f_PlaylistManager.createLoadIntent(context, "Podcast_1584720876_16f9c3673f_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(context, RequestCodeFactory.next(), loadIntent, 0));
        return intent;
    }

    //===========================================================
    // Write Settings Permission
    //===========================================================

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a runtime grant checked with canWrite; earlier
        // versions grant it at install.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(Podcast_1584720876_16f9c3673f.this);
        }
        return true;
    }

    /**
     * Records the pending request, then checks the storage permission. When it is missing, a
     * rationale dialog or a direct request follows, using the request type (1 to 3) as the request
     * code so onRequestPermissionsResult can map it back. When granted, the sound is set now and
     * the pending state is cleared.
     */
    private void setRingtoneWithPermission(int requestType, int position) {
        pendingPermissionGroup = requestType;
        pendingPermissionItem = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            final String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending group, which equals the request
                                // type recorded above unless another prompt changed it.
                                ActivityCompat.requestPermissions(Podcast_1584720876_16f9c3673f.this,
                                        new String[]{permission}, pendingPermissionGroup);
                                break;
                            // Cancel and any other button clear the pending request.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionGroup = -1;
                                pendingPermissionItem = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                    }
                };
                showPermissionDialog(message, listener1, listener2);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
            }
        } else {
            switch (requestType) {
                case 1:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionGroup = -1;
            pendingPermissionItem = -1;
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener1, DialogInterface.OnCancelListener listener2) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener1)
                .setNegativeButton(android.R.string.cancel, listener1)
                .setOnCancelListener(listener2)
                .create()
                .show();
    }

    /**
     * Request codes 1 to 3 map to ringtone, notification and alarm sounds and use the position
     * saved earlier; a denial does nothing. The pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] ==
                            PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionGroup = -1;
        pendingPermissionItem = -1;
    }

    /**
     * Records the pending request and asks the user first; OK opens the system write-settings
     * screen for this package with request code 50, which onActivityResult handles.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingPermissionGroup = requestType;
        pendingPermissionItem = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener1 = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data URI has the form "package:" followed by the application package
                        // name.
                        intent.setData(Uri.parse("package:com.ixlerel.dev5495.app636482"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionGroup = -1;
                        pendingPermissionItem = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        };
        showPermissionDialog(message, listener1, listener2);
    }

    //===========================================================
    // Track Information
    //===========================================================

    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // Called from metadata callbacks, possibly off the UI thread; the task and pending item
        // are cleared at once, and all dialog work is posted to the handler.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3); // getting track info...
                    // With real stats, the title gets the current song after a blank line and the
                    // stream section lists status, listeners and bitrate. For example, title
                    // "Radio" with song "Song" gives "Radio", two line breaks, then "Song".
                    if (stats != null && stats != ListenerStats.empty()) {
                        String newline = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        StringBuilder sb = new StringBuilder();
                        // A non-zero status reads as online, 0 as offline.
                        sb.append(getString(stats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline);
                        sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(newline);
                        sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(newline);
                        sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(newline);
                        sb.append(getString(R.string.metadata_bitrate, stats.bitrate));
                        trackShoutcast = sb.toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are cleared each time, so their sections stay hidden.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the created dialog; onPrepareDialog fills it from these
                    // fields.
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * True when the URI is non-null and differs from the last one recorded; a null last value
     * counts as different. The last value is set when a remote fetch fails.
     */
    private boolean isNewHtml(String currentTrackInfoHtml) {
        return currentTrackInfoHtml != null && !currentTrackInfoHtml.equals(lastTrackInfoHtml);
    }

    /**
     * Dialog 2 shows track info from an inflated view kept in trackInfoView so other methods can
     * fill and scroll it; dialog 3 is an indeterminate progress dialog whose cancel stops the
     * fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(Podcast_1584720876_16f9c3673f.this)
                        .inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Podcast_1584720876_16f9c3673f.this);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Clearing the flag keeps the dialog from reopening after
                                // recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with no task running just dismisses the dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3); // getting track info...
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
     * Dialog 2 is filled from the saved track fields; for artist, album, year, stream info and
     * description, the heading, divider and text are shown together when the text is non-empty and
     * hidden otherwise. Dialog 3 starts the matching metadata fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (title != null) {
                        // A missing title shows the track_has_no_title text instead.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            title.setText(trackTitle);
                        } else {
                            title.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artist != null) {
                            artist.setText(trackArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artist != null) {
                            artist.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (album != null) {
                            album.setText(trackAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (album != null) {
                            album.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (year != null) {
                            year.setText(trackYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (year != null) {
                            year.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setText(trackShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcast != null) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (description != null) {
                            description.setText(trackDescription);
                            description.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout; scrolling before the
                            // text is measured would have no effect.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (description != null) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: {
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch listener stats remotely unless the last fetch for this
                    // URI failed, in which case the item's own info is shown at once.
                    if (item.type.isLiveStream()) {
                        // Only fetch remote stream info when it differs from the last one shown
                        if (isNewHtml(item.uri)) {
                            pendingItem = item;
                            MetadataListener metadataListener = new MetadataListener() {
                                @Override
                                public void onStatsLoaded(ListenerStats trackInfo) {
                                    // A null result fails the instanceof test and is replaced by
                                    // the empty stats.
                                    showTrackInfo(item, trackInfo instanceof ListenerStats
                                            ? (ListenerStats) trackInfo : ListenerStats.empty());
                                }

                                @Override
                                public void onLoadFailure(final String message) {
                                    // Recording the URI makes the next request for the same stream
                                    // skip the network.
                                    lastTrackInfoHtml = item.uri;
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            public void run() {
                                                removeDialog(3); // getting track info...
                                                // No toast while this instance is being replaced by
                                                // a configuration change.
                                                if (!retainingInstance) {
                                                    Toast.makeText(Podcast_1584720876_16f9c3673f.this, message, Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        });
                                    }
                                }
                            };
                            RemoteMetadataTask remoteTask = new RemoteMetadataTask(metadataListener);
                            trackInfoTask = remoteTask;
                            remoteTask.execute(item.uri);
                        } else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = item;
                        MetadataCallback metadataListener = new MetadataCallback() {
                            @Override
                            public void onMetadataLoaded(MediaMetadata trackInfo) {
                                // The loaded metadata is not read; the dialog shows the item's
                                // title and description with empty stats.
                                showTrackInfo(item, ListenerStats.empty());
                            }
                        };
                        if (item.isAsset()) {
                            AssetMetadataTask task = new AssetMetadataTask(metadataListener);
                            trackInfoTask = task;
                            try {
                                String sourceName = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;
                                // Asset tracks may sit in the playlist folder; folder "audio" with
                                // URI "ep1.mp3" opens "audio/ep1.mp3", and a null or empty folder
                                // uses the URI alone.
                                String actualPath = folder != null && !"".equals(folder) ? folder + "/" + sourceName : sourceName;
                                AssetFileDescriptor afd = getAssets().openFd(actualPath);
                                task.execute(afd);
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3); // getting track info...
                                            if (!retainingInstance) {
                                                Toast.makeText(Podcast_1584720876_16f9c3673f.this, item.title, Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                }
                            }
                        } else {
                            MetadataLoadTask task = new MetadataLoadTask(metadataListener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3); // getting track info...
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * Request code 50 returns from the write-settings screen; if the permission is now granted and
     * a request is pending, it continues to the storage check, otherwise the pending request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionGroup != -1 && pendingPermissionItem != -1) {
                    setRingtoneWithPermission(pendingPermissionGroup, pendingPermissionItem);
                }
            } else {
                pendingPermissionGroup = -1;
                pendingPermissionItem = -1;
            }
        }
        // Other request codes go straight to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //===========================================================
    // Ringtone / Notifiction / Alarm Sound Menu Handling
    //===========================================================

    // Also true when no telephony manager is available
    private boolean hasTelephony() {
        // A device with no telephony manager still counts as having telephony; only
        // PHONE_TYPE_NONE counts as lacking it.
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //===========================================================
    // Set Ringtone, Notification Sound and Alarm Sound (Global)
    //===========================================================

    /**
     * Sets selected audio file as a ringtone, notification sound, or alarm sound.
     *
     * @param position The position of the audio file in the play list.
     * @param ringtoneType The sound type to set (RingtoneManager.TYPE_RINGTONE,
     * TYPE_NOTIFICATION or TYPE_ALARM)
     */
    private void setRingtoneOrSound(int position, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and telephony for ringtones. Only then is SetRingtoneService started with the item, the
        // playlist folder and the sound type.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Notification and alarm sounds are allowed without telephony; only ringtones
                    // need it.
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to their display names; any other value throws, and the
     * callers here pass only those three.
     */
    private String getRingtoneTypeName(int setType) {
        String typeName = null;
        switch (setType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + setType);
        }
        return typeName;
    }

    /** Returns whether external storage is mounted (Read/write). */
    private static boolean isExternalStorageMounted() {
        // True only for MEDIA_MOUNTED; read-only mounts do not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Builds "title (artist, album, date) uri", leaving out empty parts and the brackets when all
     * are empty; with no title only the URI is used. A non-empty result is wrapped in the
     * listening_to string; a null item gives an empty result.
     */
    private String buildShareText(AudioItem item) {
        String textToShare = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String date = item.date;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasDate = date != null && date.length() > 0;
                // For example, title "Ep", album "B", no artist or date, URI "u" gives "Ep (B) u"
                // before wrapping.
                textToShare = title;
                if (hasArtist || hasAlbum || hasDate) {
                    textToShare = title + " (";
                    if (hasArtist) {
                        textToShare += artist;
                        if (hasAlbum) {
                            textToShare += ", " + album;
                        }
                        if (hasDate) {
                            // Dates are shown as an abbreviated date without time.
                            textToShare += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        textToShare += album;
                        if (hasDate) {
                            textToShare += ", " + DateUtils.formatDateTime(this,
                                    DateParser.parse(date).getTime(),
                                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        textToShare += DateUtils.formatDateTime(this,
                                DateParser.parse(date).getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    textToShare += ")";
                }
                // The text is non-empty at this point, so one space always separates it from the
                // URI.
                if (textToShare.length() > 0) textToShare += " ";
                textToShare += item.uri;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    textToShare = item.uri;
                }
            }
        }
        return textToShare.length() == 0 ? textToShare : getString(R.string.listening_to, textToShare);
    }

    /**
     * Play, pause and stop go to the player. Previous and next go to the player only while it is
     * on this playlist; otherwise they just move this playlist's index and redraw the rows. The
     * repeat indicator steps through the repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Play hands the player this playlist and starts at its current index, or 0
                // without a playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Podcast_1584720876_16f9c3673f.this, audioService.getClass());
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventPrefix();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null,
                        Podcast_1584720876_16f9c3673f.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null,
                        Podcast_1584720876_16f9c3673f.this, audioService.getClass());
                startService(intent);
            }
        } else if (viewId == R.id.prev) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null,
                        Podcast_1584720876_16f9c3673f.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // Moves the selection locally without starting playback.
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.next) {
            if (isPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        Podcast_1584720876_16f9c3673f.this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.SkipReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewId == R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                getString(R.string.audio_shuffle_is_on);
            } else {
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (viewId == R.id.indicator_repeat) {
            // Each press moves on from the playlist's current repeat mode to the next one.
            switch (playlist != null ? playlist.repeatMode : getDefaultRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * With the refresh item present, its progress view is shown now; otherwise the request is
     * remembered for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the progress view and any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Scrolls to the row saved by savePlaybackState, or row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Asks the manager to load this screen's playlist file if it is no older than the given
     * milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long allowCacheMillis) {
        Intent plIntent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.action.LOAD", null,
                Podcast_1584720876_16f9c3673f.this, Podcast_1584720876_16f9c3673f_PlaylistManager.class);
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",
                "Podcast_1584720876_16f9c3673f_playlist.json");
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS", allowCacheMillis);
        startService(plIntent);
    }

    private void savePlaylist() {
        Intent plIntent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.action.SAVE", null,
                Podcast_1584720876_16f9c3673f.this, Podcast_1584720876_16f9c3673f_PlaylistManager.class);
        plIntent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",
                "Podcast_1584720876_16f9c3673f_playlist.json");
        // The manager's current playlist is set before the SAVE intent, so the service saves this
        // list.
        Podcast_1584720876_16f9c3673f_PlaylistManager.setCurrentPlaylist(playlist);
        startService(plIntent);
    }

    /**
     * Keeps the text for saved state and shows it in the track title view when the layout has one.
     */
    private void showStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(statusText);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // A swatch of -1 is ignored and the previous colour is kept.
        if (swatchColor != -1) {
            toolbarSwatch = swatchColor;
        }
    }
}
