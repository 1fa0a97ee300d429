/*
 * Shows a podcast episode list in a RecyclerView and drives playback, downloads and per-row
 * actions through two bound services: an audio player service and an audio cache service. onCreate
 * either asks the playlist manager service to load or expand a saved playlist, or builds the
 * playlist straight from resource arrays. Broadcast receivers registered in onStart feed loaded
 * playlists, cache changes and player state back into the adapter. The fields playlist,
 * audioService and cacheService are shared by the menus, the context menu, the receivers and a
 * background CacheSyncTask, and each may be null until its service connects or its load finishes.
 * onStart binds services and registers receivers, and onStop undoes each of those steps, so the
 * two must stay paired.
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
import android.support.v4.view.MenuItemCompat;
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
 * Acts as the click listener for the player buttons and as the adapter's row-click and
 * row-context-menu listener, so all list interaction comes back into this activity.
 */
public class Podcast_1584720837_2535d54de3 extends AndromoActivity implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.ItemMenuListener {
    /**
     * Static, so the value is shared by every instance of this activity; it gates only the
     * download and download-and-play entries of the row context menu.
     */
    private static boolean downloadMenuEnabled = true;

    /**
     * -1 means not yet resolved. onCreate fills it once, and the share actions use it to get the
     * activity title when there is no track text.
     */
    int activityIndex = -1;
    /**
     * Static, so all instances share one checker; isParentReachable passes it this activity and
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentPolicy = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584720837_2535d54de3_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns true for a non-null uri that differs from the last live stream that returned no
     * listener stats. For example, with lastBadHtml set to stream A, asking again for A returns
     * false and the empty dialog opens at once, while stream B returns true and starts a new
     * fetch.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * The item whose info is being fetched. It is saved under "GettingTrackInfo" so the fetch
     * restarts after the activity is recreated.
     */
    AudioItem pendingItem;
    /**
     * The metadata task that is running, kept so that onDestroy and the progress dialog's cancel
     * listener can stop it.
     */
    Loadable pendingTask;
    /**
     * Ends a track-info fetch. It clears the pending state, then on the UI handler swaps the
     * progress dialog for the info dialog, and it marks a live stream that produced no stats so
     * the next request for it skips the fetch.
     */
    private void showTrackInfo(final AudioItem pending, final ListenerStats stats) {
        // Cleared before posting, so onDestroy or a cancel that arrives in between does not try to
        // cancel a task that has already finished.
        pendingTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            // The dialog work is posted to the handler created with the activity, so it runs on
            // that thread's looper whichever thread delivered the stats.
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the managed progress dialog is built fresh by
                    // onCreateDialog the next time it is needed.
                    removeDialog(DIALOG_GET_INFO);

                    fillTrackInfo(pending, stats);
                    // Reset so the new dialog opens at the top; onPrepareDialog scrolls to this
                    // value after layout.
                    trackInfoScroll = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFORMATION);

                    // Identity comparison with the empty-stats object: only a live stream whose
                    // fetch gave null or that exact object is recorded as bad.
                    if (pending.type.isLiveStream() && (stats == null || stats == ListenerStats.empty())) {
                        lastBadHtml = pending.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the fields that onPrepareDialog reads. With stats, the title becomes the item title,
     * two line separators and the current song, for example "Show", blank line, "Song". The
     * listener block lists online state, current and unique listeners, peak, max and bitrate, one
     * per line. Artist, album and year are always emptied, so those rows are hidden for live
     * streams.
     */
    private void fillTrackInfo(AudioItem pending, ListenerStats stats) {
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");

            // An empty song title leaves only the playlist title, with no trailing blank lines.
            if (stats.getSongTitle().length() > 0) {
                trackTitle = pending.title + separator + separator + stats.getSongTitle();
            }
            else {
                trackTitle = pending.title;
            }

            // Any non-zero status counts as online; only 0 shows the offline text.
            trackShoutcast = getString((stats.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);
            trackShoutcast += separator + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
            trackShoutcast += separator + getString(R.string.metadata_peak_listeners, stats.peakListeners);
            trackShoutcast += separator + getString(R.string.metadata_max_listeners, stats.maxListeners);
            trackShoutcast += separator + getString(R.string.metadata_bitrate, stats.bitrate);
        }
        else {
            trackTitle = pending.title;
            trackShoutcast = "";
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = pending.description;
    }

    /**
     * volatile because it is written from the posted runnable and read while preparing dialogs. It
     * is persisted under "LastBad7Html", and the save and restore keys must stay identical.
     */
    volatile String lastBadHtml;
    /**
     * Vertical scroll offset of the info dialog's ScrollView, read from the live view in
     * onSaveInstanceState and reapplied in onPrepareDialog.
     */
    int trackInfoScroll;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;

    /**
     * Refreshed from preferences at each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * The ringtone, notification and alarm handlers in onContextItemSelected act only when their
     * flag is true; all three are false here.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    /**
     * Controls whether the row context menu offers Share and whether the Share handler acts.
     */
    private boolean shareContextEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the toolbar share action is shown or removed.
     */
    private boolean shareMenuEnabled = true;
    /**
     * Flipped by the blinker on each tick so the current-time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created during construction, so it is tied to the looper of the thread that builds the
     * activity, which is the main thread for Android activities.
     */
    private final Handler uiHandler = new Handler();
    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    @Override
    protected void setContentView() {
        // The audio_main layout must provide every view this class looks up: recycler,
        // contentAdLayout, track_title and time_current.
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle state) {
        // super.onCreate runs first so the toolbar and content view exist before the findViewById
        // calls below.
        super.onCreate(state);
        // Obtained here, before onStart, because onStart registers all four receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584720837_2535d54de3_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never resize it, so the many
        // notifyDataSetChanged calls do not trigger a re-measure of the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only a fresh instance holds -1, so the lookup runs once per instance.
        if (activityIndex == -1) {
            activityIndex = ActivityClassResolver.findActivityIndex(this);
        }

        // Becomes true when a track-info fetch was in progress before recreation; it then makes
        // the playlist load use an age limit of 0 rather than one day.
        boolean isPendingAll = false;
        // Restores what onSaveInstanceState wrote. Each key here must match the key used there.
        if (state != null) {
            showingTrackInfo = state.getBoolean("ShowingTrackInfo");

            lastBadHtml = state.getString("LastBad7Html");
            pendingItem = state.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                isPendingAll = true;
            }

            trackTitle = state.getString("TrackInfoTitle");
            trackAlbum = state.getString("TrackInfoAlbum");
            trackArtist = state.getString("TrackInfoArtist");
            trackYear = state.getString("TrackInfoYear");
            trackShoutcast = state.getString("TrackInfoShoutcast");
            trackDescription = state.getString("TrackInfoDescription");
            trackInfoScroll = state.getInt("TrackInfoScrollY", 0);

            statusText = state.getString("StatusText");
            // Puts the restored status or error text back into the track_title view at once.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = state.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = state.getBoolean("NeedRefreshAction");
            playlistExpandable = state.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // Row to play automatically once both the playlist and the audio service are ready, or
            // -1 for none. bindPlaylist or the audio service connection consumes it, whichever
            // finds both ready first.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // With this false, the start-from-first branches in bindPlaylist and the audio connection
        // do not play track 0.
        startFromFirst = false;

        // The manager already has a load or an expansion running, so no new request is sent; the
        // result arrives as a PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast once onStart
        // registers the receiver. Expandability is recomputed only on a fresh start; after
        // recreation the restored flags are kept.
        if (Podcast_1584720837_2535d54de3_PlaylistManager.isLoadingOrExpanding(this)) { // we're about to re-bind to the PlaylistManager
            if (state == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                                                                              R.array.Podcast_1584720837_2535d54de3_track_types,
                                                                              R.array.Podcast_1584720837_2535d54de3_track_files);
            }
            // Shows the refresh spinner for a running expansion. If the menu does not exist yet,
            // startRefreshSpin only sets startProgressWhenReady and onCreateOptionsMenu starts the
            // spinner later.
            if (Podcast_1584720837_2535d54de3_PlaylistManager.isExpanding(this)) {
                startRefreshSpin();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this,
                                                       R.array.Podcast_1584720837_2535d54de3_track_types,
                                                       R.array.Podcast_1584720837_2535d54de3_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Passes DAY_IN_MILLIS (86,400,000 ms) as the age limit to the manager, or 0 when
                // the info dialog was showing or a fetch was pending. The reply comes back as
                // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
                loadPlaylist((showingTrackInfo || isPendingAll) ? 0 : DateUtils.DAY_IN_MILLIS); // one day
            }
            else {
                // Non-expandable resources are turned into a playlist at once, with no round trip
                // through the manager. The id string is the same one expandPlaylist uses, so both
                // paths build playlists with the same id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Podcast_1584720837_2535d54de3/podcast_playlist_4";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Podcast_1584720837_2535d54de3_track_files,
                        R.array.Podcast_1584720837_2535d54de3_track_titles,
                        R.array.Podcast_1584720837_2535d54de3_track_descriptions,
                        R.array.Podcast_1584720837_2535d54de3_track_types);
                tracks.advanceMode = Playlist.AdvanceMode.MANUAL;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = Playlist.RepeatMode.OFF;
                tracks.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3_Episode";

                // The playlist is complete here, so the adapter is bound straight away rather than
                // from a receiver.
                playlist = tracks.build();

                bindPlaylist();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads the banner ad into contentAdLayout; onDelayedAdLoad repeats the same call.
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if(display != null){
            displayRotation = display.getRotation();
        }
    }

    // event tracking stuff
    private static String eventName() {
        // Yields "podcast_event".
        String eventName  = "Podcast".toLowerCase();
        eventName += "_event";
        return eventName;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        // On every start this binds the services if they are not bound, reattaches the cache
        // files, and registers the four local receivers that onStop removes.
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        // Both flags are false on first start and after onStop. BIND_AUTO_CREATE creates the audio
        // service if needed, and audioConnection receives the instance. The PLAYER_TYPE extra
        // carries the same value 2 this class assigns to playerType everywhere else.
        if (!audioBound && !audioStarted) {
            audioStarted = true;
            Intent startIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
        }
        // The cache service is both started and bound. A started service keeps running after
        // onStop unbinds it, so downloads continue in the background. BIND_IMPORTANT raises the
        // service's priority while this activity is bound.
        if (!cacheBound && !cacheStarted) {
            cacheStarted = true;
            Intent startIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        }
        else if (cacheBound) {
            if (cacheService != null) {
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.selectFile("Podcast_1584720837_2535d54de3_cache.dat");
            }
        }

        // Each receiver is registered only while its field is null, and onStop unregisters it and
        // nulls the field, so every start/stop cycle adds exactly one registration.
        if (cacheReceiver == null) {
            // The actions listed here are the ones AudioCacheServiceReceiver branches on.
            IntentFilter cacheFilter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }

        if (audioReceiver == null) {
            // Player broadcasts; AudioServiceReceiver drops all of them while the service is
            // playing a different playlist.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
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
            // Ringtone service results go to SetRingtoneReceiver.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Playlist manager replies: LOADED and EXPANDED install the new playlist, NOT_LOADED
            // triggers an expansion, and ERROR can stop the refresh spinner.
            IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

    }

    @Override
    protected void onRestart() {
        // Only expandable playlists are re-fetched when the user returns. An EXPANDED status
        // starts a new expansion, a SAVED status reloads the file with a one-day age limit, and
        // any other status leaves the current list in place.
        super.onRestart();

        if (playlistExpandable) {
            AdHelper.refreshAds();

            PlaylistStatus status = Podcast_1584720837_2535d54de3_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
        // Saves the first fully visible row so the next bindPlaylist can scroll back to it.
        super.onPause();

        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance, so it is true only
        // between a configuration-change retain and the next pause.
        retained = false;
    }

    @Override
    public void onDelayedAdLoad() {
        // Repeats the ad load from onCreate when the base class signals a delayed load.
        super.onDelayedAdLoad();
        AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onStop() {
        // Undoes onStart. The steps are: save the playlist, cancel the sync task, unbind audio,
        // detach the cache from the adapter, ask the cache to save, unbind the cache, unregister
        // every receiver, and drop cached views.
        super.onStop();

        if (playlistExpandable) {
            // Skipped while the manager is saving or expanding, because that work writes the
            // playlist file itself and its result returns through the receiver after
            // re-registration.
            if (!Podcast_1584720837_2535d54de3_PlaylistManager.isSavingOrExpanding(this)) { // we're not about to re-bind to the PlaylistManager
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            // cancel(true) makes CacheSyncTask's loop stop at its next isCancelled check and skips
            // its onPostExecute.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound || audioStarted) {
            // Unbinding happens even if only audioStarted is set; both flags are reset so the next
            // onStart binds again.
            unbindService(audioConnection);

            audioBound = false;
            audioStarted = false;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            ((PodcastAdapter)adapter).setCacheListing((AudioCacheProvider)null);
        }

        // Issued while cacheService is still set, so the service that was in use is the one asked
        // to save.
        AudioCacheService.requestSave(this, cacheService);

        if (cacheBound || cacheStarted) {
            unbindService(cacheConnection);

            cacheBound = false;
            cacheStarted = false;
            cacheService = null;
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

        // Cached views are dropped so setStatusText looks up the view again after the activity
        // returns.
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpin();
    }

    @Override
    public void onDestroy() {
        // Stops a running metadata fetch so its callback does not open a dialog on a destroyed
        // activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retain; onPause resets the flag.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saved only while a fetch is running; onCreate treats its presence as a pending fetch.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing. Otherwise no
        // offset is written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScroll = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScroll);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    private void expandPlaylist() {
        // Asks the manager to rebuild the playlist from the resource arrays. SAVE_AFTER_EXPANDING
        // makes it write the result to the same JSON file that loadPlaylist reads. The reply is
        // PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, and both stop the spinner started
        // here.
        Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.EXPAND",
                                   null,
                                   getApplicationContext(),
                                   Podcast_1584720837_2535d54de3_PlaylistManager.class);

        // The expander holds only the playlist's settings (id, advance, shuffle and repeat modes,
        // episode activity); the tracks come from the resource ids placed in the intent.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast_1584720837_2535d54de3/podcast_playlist_4";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3_Episode";

        // Stored in the manager's static slot before startService, which only queues the request.
        Podcast_1584720837_2535d54de3_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID",
                        R.array.Podcast_1584720837_2535d54de3_track_files);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID",
                        R.array.Podcast_1584720837_2535d54de3_track_titles);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                        R.array.Podcast_1584720837_2535d54de3_track_descriptions);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                        R.array.Podcast_1584720837_2535d54de3_track_types);
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",
                        "Podcast_1584720837_2535d54de3_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpin();
    }

    /**
     * The list shown in the adapter. The audio connection or a manager broadcast may replace it
     * with another instance.
     */
    private Playlist playlist;
    private boolean retained;
    /**
     * When true, a bind plays track 0; onCreate sets it false.
     */
    private boolean startFromFirst;
    /**
     * Row index from the "AutoPlayTrack" extra, or -1 for none.
     */
    private int autoPlayTrack = -1;
    /**
     * Installs playlist in the adapter: it creates the adapter on the first call and afterwards
     * swaps in the new playlist and cache listing. It then scrolls to the saved row and consumes
     * autoPlayTrack if the audio service is bound. For example, with autoPlayTrack 3 and the
     * service paused on this same playlist, nothing plays but autoPlayTrack still drops to -1.
     */
    private void bindPlaylist() {
        // A manager broadcast can arrive before onCreate has set recyclerView; such a call does
        // nothing.
        if (recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // cacheService may still be null here; onServiceConnected attaches it later through
            // setCacheListing.
            adapter = new PodcastAdapter(this,
                                                    this,
                                                    this,
                                                    playlist,
                                                    cacheService,
                                                    R.layout.podcast_list_row_podcast_1584720837_2535d54de3);
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                ((PodcastAdapter)adapter).setPlaylist(playlist);
                if (cacheService != null) {
                    ((PodcastAdapter)adapter).setCacheListing(cacheService);
                }
            }
        }

        // Runs on every bind, so a reload or an expansion keeps the user's scroll place.
        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayTrack >= 0) {
                    boolean apMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    // Plays only if the service is stopped, or paused on a different playlist; a
                    // pause on this list is left alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !apMatch)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                }
                else if (startFromFirst) {
                    boolean apMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !apMatch)) {
                        playTrack(0);
                    }
                }
                // Cleared only when the audio service is bound, so the request waits for the
                // service connection.
                startFromFirst = false;
            }
        }
    }

    // Recyclerview adapter members
    protected RecyclerView recyclerView;
    /**
     * Held so saveListPosition and restoreListPosition can read and set the first visible row.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Opens the episode screen for the tapped row. CLEAR_TOP reuses an episode activity that is
     * already on the back stack. The playlist goes through the manager's static slot rather than
     * the intent, and the interstitial helper decides when the deferred intent fires.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
        if (position < 0) {
            return;
        }

        Intent audioIntent = new Intent(this, Podcast_1584720837_2535d54de3_Episode.class);
        audioIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        audioIntent.putExtra("TRACK_INDEX", position);
        Podcast_1584720837_2535d54de3_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new DeferredIntent(this, audioIntent));
    }

    /**
     * Starts playback of one row. It moves the playlist cursor, hands the playlist to the service
     * with auto-start on, and sends the play action with the track index. A cache rank of 0 or
     * more for the item's uri is passed as SEEK_TO: rank 42000 becomes SEEK_TO 42000, while -1
     * adds no seek.
     */
    private void playTrack(int position) {
        AudioItem item = null;
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            // The item comes from the adapter, so a position outside the adapter's list plays
            // nothing, although the playlist index has already been set.
            item = ((PodcastAdapter)adapter).getItem(position);
        }
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setAutoStart(true);

                Intent startIntent = new Intent(audioService.getPlayAction(),
                                                null,
                                                this,
                                                audioService.getClass());
                startIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", position);
                if (cacheService != null) {
                    int offset = cacheService.getRank(item.uri);
                    if (offset >= 0) {
                        startIntent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", offset);
                    }
                }
                startService(startIntent);
                // Forces the next status message to look up track_title again.
                trackTitleView = null;

                // If the audio service is unbound, the same intent is also bound so
                // audioConnection gets the instance.
                if (!audioBound) {
                    audioStarted = true;
                    bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    // User interaction
    private Toast toast = null;

    /**
     * Applies the repeat mode to the service and the local playlist, then writes the mode name to
     * shared preferences with a synchronous commit. A toast appears only for non-empty feedback;
     * the menu items pass null and stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences state = getSharedPreferences("com.ixlerel.dev5495.app636482.SoundBoardActivity", MODE_PRIVATE);
        if (state != null) {
            SharedPreferences.Editor editor = state.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedback != null && feedback.length() > 0) {
            if (feedback != null && feedback.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(feedback);

                    toast.show();
                }
            }
        }
    }

    /**
     * Returns SEQUENTIAL, so the expanders, the playlist receivers and the shuffle indicator all
     * get sequential order.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else {
                shuffleMode = (audioService != null) ? audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads "listIndex" from this activity's private preferences; 0, the top of the list, is the
     * default when nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences state = getPreferences(MODE_PRIVATE);
        if (state != null) {
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row, along with the playlist's player state and current index.
     * NO_POSITION (-1) happens with an empty list or when no row fits completely, and it is stored
     * as 0. commit() writes synchronously on the UI thread.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences state = getPreferences(MODE_PRIVATE);
            if (state != null) {
                SharedPreferences.Editor editor = state.edit();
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

    // Options menu
    private MenuItem refreshItem;
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // The inflated menu holds every option; the share and refresh items are then kept or
        // removed according to the flags below.
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists. refreshItem is kept so the
        // spinner methods can swap its action view.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Starts a spinner that was requested before the menu existed.
            if (startProgressWhenReady) {
                startRefreshSpin();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is shown only when the service plays this playlist and a current
        // index is set (not -1).
        MenuItem trackItem = menu.findItem(R.id.goto_current_track);
        if (trackItem != null) {
            if (playlist != null && audioService != null) {
                boolean apMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                int current = playlist.getCurrentIndex();
                trackItem.setVisible(apMatch && current != -1);
            } else {
                trackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays true for handled items. Any item that leaves it false goes to the superclass.
        boolean handled = true;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Repeats the visibility test, because the menu can be out of date when tapped; a
                // toast explains a missing current track.
                if (playlist != null && audioService != null) {
                    boolean apMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();
                    if (apMatch && currentTrack != -1) {
                        Intent audIntent = new Intent(this, Podcast_1584720837_2535d54de3_Episode.class);
                        audIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        audIntent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast_1584720837_2535d54de3_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(audIntent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.preferences:
                {
                    Intent prefsActivity = new Intent(this, PodcastPreferences.class);
                    startActivity(prefsActivity);
                }
                break;

            case R.id.refresh:
                // Saves the scroll row first, so the bindPlaylist that runs on PLAYLIST_EXPANDED
                // returns to it.
                saveListPosition();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_off:
                // Without a playlist the repeat items count as unhandled and go to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;

            case R.id.shuffle_mode_off:
                // Both shuffle cases only set a local and leave handled false, so the superclass
                // receives these items.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                handled = false;
                break;

            case R.id.stop:
                // Stop is sent as a service start with the service's stop action, the same path
                // the player buttons use.
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case R.id.share:
                {
                    // Builds the share text. While the service is active it uses the listening-to
                    // string with the now-playing title (unless it is the no-track placeholder),
                    // then a space and the current uri. Otherwise it describes the playlist's
                    // current item. If still empty, it uses the activity title. Example: title "Ep
                    // 5" and uri "u" give listening_to("Ep 5") followed by " u".
                    String message = "";
                    if (audioService != null && audioService.isActive()) {
                        String title = audioService.getNowPlayingTitle();
                        if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                            message = getString(R.string.listening_to, title);
                        }
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += current.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                    if (message.length() == 0) {
                        message = getString(R.string.listening_to, ActivityClassResolver.getActivityTitle(this, activityIndex));
                    }

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    startActivity(intent);
                }
                break;

            default:
                handled = false;
                break;
        }

        if (handled || super.onOptionsItemSelected(item)) {
            return true;
        }

        return false;
    }

    // Context menu
    private boolean playlistExpandable;
    /**
     * Remembers a spinner request made while refreshItem was null.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is open. The dialog's OK and cancel listeners clear it.
     */
    boolean showingTrackInfo;
    /**
     * True only when both the service and the playlist exist and the service's playlist counts as
     * the same playlist. It gates prev/next and every audio broadcast.
     */
    private boolean isPlayingPlaylist() {
        boolean apMatch = false;
        if (audioService != null && playlist != null) {
            apMatch = playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return apMatch;
    }

    /**
     * Builds the per-row menu. Each entry uses the row position as its item id and the action as
     * its group id. Playback entries are added only while the cache service is bound; Share (if
     * enabled) and Track Info are always added for a valid row.
     */
    @Override // PodcastAdapter.ItemMenuListener
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (cacheService != null) {
                boolean apMatch = false;
                // First branch: a remote, downloadable item not yet cached. Everything else, such
                // as local files, cached items or items that cannot be downloaded, takes the else
                // branch.
                if (item != null && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheState downloadState = cacheService.getState(item.uri);
                        // No download is offered while the item is queued, downloading, downloaded
                        // or playing.
                        boolean canDownload = downloadState != CacheItem.CacheState.QUEUED
                                && downloadState != CacheItem.CacheState.DOWNLOADING
                                && downloadState != CacheItem.CacheState.DOWNLOADED
                                && downloadState != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            // Download-and-play is left out while the item is streaming; plain
                            // download is still offered.
                            if (cacheService.getState(item.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(MENU_GROUP_GET_AND_PLAY,
                                         position,
                                         0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(MENU_GROUP_DOWNLOAD, position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    // Cancel appears only during an active download.
                    boolean canCancel = cacheService.getState(item.uri) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel) {
                        menu.add(MENU_GROUP_CANCEL_DOWNLOAD, position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState streamState = cacheService.getState(item.uri);
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING
                            && streamState != CacheItem.CacheState.DOWNLOADING
                            && streamState != CacheItem.CacheState.DOWNLOADED
                            && streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(MENU_GROUP_STREAM, position, 0, R.string.audio_context_menu_stream);
                    }
                    apMatch = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    // match means this row is the service's current track in this playlist.
                    boolean match = apMatch && playlist.isCurrentIndex(position);
                    if (match && audioService.isPlaying()) {
                        menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                    }
                    if (match && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        // Rewind for the current track needs a playback position above 0. For
                        // other rows, a cache rank above 0 (a saved resume point) offers it.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getRank(item.uri) > 0){
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    apMatch = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                    boolean match = apMatch && playlist.isCurrentIndex(position);
                    // The else branch reads the playlist's own playerState, which
                    // syncServicePlaylist copies from the service.
                    AudioService.PlayerState state = playlist.playerState;
                    // Play is offered unless this row is the current track and is already Playing.
                    if (!match || state != AudioService.PlayerState.Playing) {
                        menu.add(MENU_GROUP_PLAY, position, 0, R.string.audio_context_menu_play);
                    }
                    if (match) {
                        if (state == AudioService.PlayerState.Playing || state == AudioService.PlayerState.Preparing) {
                            menu.add(MENU_GROUP_PAUSE, position, 0, R.string.audio_context_menu_pause);
                        }
                        if (state != AudioService.PlayerState.Stopped) {
                            menu.add(MENU_GROUP_STOP, position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getRank(item.uri) > 0){
                        menu.add(MENU_GROUP_REWIND, position, 0, R.string.audio_context_menu_rewind);
                    }

                    // Delete is offered only for a cached item.
                    if (item != null && cacheService.isCached(item.uri)) {
                        menu.add(MENU_GROUP_DELETE_FILE, position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (shareContextEnabled) {
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
            menu.add(MENU_GROUP_METADATA, position, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Row entries store their list position as the item id, so index is the playlist row the
        // action targets.
        int index = item.getItemId();
        int groupId = item.getGroupId();

        // An id of -1 is not a row entry and goes straight to the superclass.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (groupId) {
            case MENU_GROUP_RING:
                if (ringtoneMenuEnabled) {
                    // The ringtone, notification and alarm flows first need the write-settings
                    // permission. If it is missing, the user is sent to the system screen and
                    // onActivityResult resumes with the storage request.
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, index);
                    }
                    else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE, index);
                    }
                }
                break;

            case MENU_GROUP_NOTIFICATION:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    }
                    else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION, index);
                    }
                }
                break;

            case MENU_GROUP_ALARM:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, index);
                    }
                    else {
                        requestWriteSettings(PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM, index);
                    }
                }
                break;

            case MENU_GROUP_GET_AND_PLAY: // download then play
                // Download, then play. The PendingIntent is fired when the download finishes.
                // Without a bound cache service, the same request goes by intent with AUTOPLAY
                // extras. Live streams are excluded.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps each track's PendingIntent distinct. With
                        // flag 0, Android returns an existing PendingIntent that matches in
                        // action, component and request code, and keeps its old extras.
                        int requestCode = RequestCodeFactory.next();
                        PendingIntent intent = Podcast_1584720837_2535d54de3.buildPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
                        if (intent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, intent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", intent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case MENU_GROUP_STREAM: // stream
            // Stream and Play share one path: playTrack picks streaming or the cached file through
            // the service.
            case MENU_GROUP_PLAY:
                {
                    playTrack(index);
                    eventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case MENU_GROUP_DOWNLOAD:
                // Queues a download with no auto-play. Without the bound service, a DOWNLOAD
                // intent with AUTOPLAY false does the same.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.enqueueDownload(audioItem.uri, false);
                        }
                        else {
                            Intent downloadIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancel needs the bound service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                // Shares describeItem's text, or the activity title when the item yields nothing;
                // a toast reports a missing item or playlist.
                if (shareContextEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, ActivityClassResolver.getActivityTitle(this, activityIndex));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case MENU_GROUP_DELETE_FILE:
                // Deletes the cached file through the service, or through a DELETE intent if
                // unbound. The DELETED broadcast later shows the toast.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else {
                            Intent deleteIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case MENU_GROUP_METADATA:
                if (playlist != null) {
                    AudioItem pending = playlist.getItem(index);
                    if (pending != null) {
                        // Storing pendingItem before showDialog matters: onPrepareDialog for
                        // DIALOG_GET_INFO reads it to choose and start the fetch.
                        pendingItem = pending;
                        showDialog(DIALOG_GET_INFO);
                    }
                }
                break;

            case MENU_GROUP_REWIND:
                // Rewind on the service's current track seeks it to 0 and resets its cache rank.
                // For any other row it only resets the rank, so that row restarts from the
                // beginning next time. Both paths need the audio service, and the list is redrawn
                // to show the change.
                boolean updateList = false;
                if (audioService != null && playlist != null) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 2;
                        audioService.setAutoStart(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setRank(playlist.getUri(index), 0);
                        }
                        updateList = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setRank(playlist.getUri(index), 0);
                        updateList = true;
                    }
                    if (updateList) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the row is the current track of the playlist the
                // service is playing.
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.playerType = 2;
                    audioService.setAutoStart(true);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            default:
                return super.onContextItemSelected(item);

        }

        // Every matched group reports the item as handled, even when its guards skipped the
        // action.
        return true;
    }

    /**
     * Context-menu group ids. A Java switch rejects duplicate case values, so a new group needs a
     * value none of these use.
     */
    static final int MENU_GROUP_GET_AND_PLAY = 11;
    static final int MENU_GROUP_DOWNLOAD = 12;
    static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    static final int MENU_GROUP_STREAM = 14;
    static final int MENU_GROUP_PLAY = 15;
    static final int MENU_GROUP_PAUSE = 16;
    static final int MENU_GROUP_STOP = 17;
    static final int MENU_GROUP_REWIND = 18;
    static final int MENU_GROUP_DELETE_FILE = 19;

    static final int MENU_GROUP_SHARE = 4;
    static final int MENU_GROUP_RING = 1;
    static final int MENU_GROUP_NOTIFICATION = 2;
    static final int MENU_GROUP_ALARM = 3;
    static final int MENU_GROUP_METADATA = 6;

    /**
     * Wraps the play intent in a service PendingIntent with flag 0; callers pass a fresh request
     * code so each one stays separate.
     */
    static PendingIntent buildPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackName, int requestCode) {
        PendingIntent intent = PendingIntent.getService(context, requestCode, buildPlayIntent(context,
                                                                                              playlist,
                                                                                              trackIndex,
                                                                                              trackName), 0);
        return intent;
    }

    /**
     * Builds a PLAY request for the audio service with the track index, player type, playlist id
     * and manager action prefix. It also carries a pending LOAD request for this activity's saved
     * playlist file. A null or empty track name leaves out the TITLE extra.
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String trackName) {
        Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY",
                                   null,
                                   context,
                                   AudioService.class);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX",             trackIndex);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE",             2);
        if (playlist != null) {
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_ID",         playlist.id);
        }
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_MANAGER_PREFIX", Podcast_1584720837_2535d54de3_PlaylistManager.getActionPrefix());
        if (trackName != null && !trackName.isEmpty()) {
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.TITLE",               trackName);
        }

        Intent loadIntent = Podcast_1584720837_2535d54de3_PlaylistManager.createLoadIntent(context, "Podcast_1584720837_2535d54de3_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_LOAD_INTENT",    PendingIntent.getService(context,
                                                                                                 RequestCodeFactory.next(),
                                                                                                 loadIntent,
                                                                                                 0));

        return intent;
    }

    /**
     * These codes serve as both the permission request codes and the pendingRequestType values, so
     * requestStorageAndSet and onRequestPermissionsResult use the same switch values.
     */
    static final int PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE = 1;
    static final int PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION = 2;
    static final int PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, checked in onActivityResult.
     */
    static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Hold a ringtone request across the rationale dialog, the permission prompt and the settings
     * screen. -1 means none, and every exit path resets both fields.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Records the request, then either sets the sound at once when storage permission is granted,
     * or asks for the permission. In that case onRequestPermissionsResult finishes the job using
     * pendingTrackIndex. When a rationale is due, the confirm dialog comes first, and only OK goes
     * on to the system prompt.
     */
    private void requestStorageAndSet(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                                  new DialogInterface.OnClickListener() {
                                      @Override
                                      public void onClick(DialogInterface dialog, int which) {
                                          switch (which) {
                                              case DialogInterface.BUTTON_POSITIVE:
                                                  ActivityCompat.requestPermissions(Podcast_1584720837_2535d54de3.this,
                                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                          pendingRequestType);
                                                  break;
                                              case DialogInterface.BUTTON_NEGATIVE:
                                              default:
                                                  pendingRequestType = -1;
                                                  pendingTrackIndex = -1;
                                                  break;
                                          }
                                      }
                                  },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestType);
            return;
        }

        // Permission already granted: the request type picks the RingtoneManager type, and the
        // pending state is cleared right after.
        switch (requestType) {
            case PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE:
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION:
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM:
                setRingtone(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one listener, which tells them apart by the which argument; a
        // back-press or outside tap goes to the cancel listener instead.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_STORAGE_RINGTONE: {
                // An empty grantResults array, which Android sends when the prompt is interrupted,
                // counts as denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_STORAGE_NOTIFICATION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case PERMISSIONS_REQUEST_WRITE_STORAGE_ALARM: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Cleared for every request code, including ones passed to the superclass.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and, after confirmation, opens the system write-settings screen for this
     * package; the result returns through onActivityResult with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(int requestType, int index) {
        pendingRequestType = requestType;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent changeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                changeIntent.setData(Uri.parse("package:com.ixlerel.dev5495.app636482"));
                                startActivityForResult(changeIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists only from API 23 (M); before that, writing system
        // settings needs no runtime grant, so true is returned.
        boolean can = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
        return can;
    }

    /**
     * Dialog ids for the showDialog/onCreateDialog mechanism; DIALOG_GET_INFO is 3, so the two ids
     * differ.
     */
    private static final int DIALOG_TRACK_INFORMATION = 2;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {
            case DIALOG_GET_INFO:
                {
                    // Indeterminate progress shown while metadata loads. Cancelling it stops the
                    // running task and removes the dialog.
                    ProgressDialog progressDialog = new ProgressDialog(this);
                    dialog = progressDialog;
                    progressDialog.setMessage(getString(R.string.getting_track_info));
                    progressDialog.setIndeterminate(true);
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (pendingTask != null) {
                                pendingTask.cancel(true);
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GET_INFO);
                            }
                        }
                    });
                }
                break;

            case DIALOG_TRACK_INFORMATION:
                {
                    LayoutInflater inflater = LayoutInflater.from(this);

                    // Kept in trackInfoView so onPrepareDialog can fill it and onSaveInstanceState
                    // can read its scroll offset.
                    trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                    AlertDialog.Builder builder = new AlertDialog.Builder(this)
                            .setView(trackInfoView)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // OK and cancel both clear showingTrackInfo, so a later
                                    // recreation does not reopen the dialog.
                                    showingTrackInfo = false;
                                }
                            })
                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    showingTrackInfo = false;
                                }
                            });
                    dialog = builder.create();
                }
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    String trackDescription;
    private View trackInfoView;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs every time a managed dialog is shown, so the info dialog is refilled from the track
        // fields and the info fetch starts here each time.
        super.onPrepareDialog(id, dialog);

        TextView textView;
        switch(id) {
            case DIALOG_TRACK_INFORMATION:
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title shows the no-title placeholder instead of a blank
                        // line.
                        if (trackTitle != null && trackTitle.length() > 0) {
                            textView.setText(trackTitle);
                        }
                        else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional row has a heading, a divider and a text view that are shown or
                    // hidden together: a non-empty value shows all three, and null or empty hides
                    // all three with GONE so no space is left.
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistLabel != null) {
                            artistLabel.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View albumLabel = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumLabel != null) {
                            albumLabel.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View yearLabel = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearLabel != null) {
                            yearLabel.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastLabel != null) {
                            shoutcastLabel.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Posted so the scroll runs after layout. Before layout the view has
                            // no content height, so scrollTo would stop at 0. The restore happens
                            // only when a description is shown.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScroll);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionLabel != null) {
                            descriptionLabel.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GET_INFO:
                {
                    // The fetch starts here rather than in the menu handler, so a pendingItem
                    // restored after recreation restarts it. A live stream fetches listener stats
                    // unless its uri was the last stream without stats. A packaged asset reads
                    // tags from a file descriptor, and anything else reads tags from its uri.
                    final AudioItem pending = pendingItem;
                    if (pending != null) {
                        if (pending.type.isLiveStream()) { // live stream statistics
                            if (isNewBadHtml(pending.uri)) {
                                // Written back so onSaveInstanceState keeps the item while the
                                // task runs.
                                pendingItem = pending;
                                MetadataListener statsListener = new MetadataListener() {
                                    @Override
                                    public void onStatsLoaded(ListenerStats stats) {
                                        showTrackInfo(pending, stats);
                                    }
                                };
                                RemoteMetadataTask statsTask = new RemoteMetadataTask(statsListener);
                                pendingTask = statsTask;
                                statsTask.execute(pending.uri);
                            }
                            else {
                                showTrackInfo(pending, ListenerStats.empty());
                            }
                        }
                        else { // media file metadata
                            pendingItem = pending;
                            MetadataCallback metadataListener = new MetadataCallback() {
                                @Override
                                public void onMetadataLoaded(MediaMetadata metadata) {
                                    // Media tags fill the dialog; an empty tag title falls back to
                                    // the playlist title, and the empty listener text hides that
                                    // row.
                                    String title = metadata.title, artist = metadata.artist, album = metadata.album, year = metadata.year;
                                    pendingTask = null;
                                    pendingItem = null;

                                    trackTitle = (title != null && title.length() > 0) ? title : pending.title;
                                    trackArtist = artist;
                                    trackAlbum = album;
                                    trackYear = year;
                                    trackShoutcast = "";
                                    trackDescription = pending.description;
                                    trackInfoScroll = 0;

                                    removeDialog(DIALOG_GET_INFO);
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFORMATION);
                                }
                            };

                            if (pending.isAsset()) { // local APK asset media file
                                AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                                pendingTask = assetTask;
                                try {
                                    String uri = pending.uri;
                                    String dir = (playlist != null) ? playlist.folder : null;
                                    // Asset paths are relative to the playlist folder when it is
                                    // set: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
                                    if (dir != null && !"".equals(dir)) {
                                        uri = dir + "/" + uri;
                                    }
                                    assetTask.execute(getAssets().openFd(uri));
                                }
                                catch (IOException e) {
                                    // If the asset cannot be opened, the dialog still opens with
                                    // the playlist's own title and description.
                                    e.printStackTrace();

                                    pendingTask = null;
                                    pendingItem = null;

                                    if (uiHandler != null) {
                                        uiHandler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                showTrackInfo(pending, ListenerStats.empty());
                                            }
                                        });
                                    }
                                }
                            }
                            else { // remote media file
                                MetadataLoadTask streamTask = new MetadataLoadTask(metadataListener);
                                pendingTask = streamTask;
                                streamTask.execute(pending.uri);
                            }
                        }
                    }
                    else {
                        // With no pending item there is nothing to load; the progress dialog is
                        // removed on a later turn of the handler, after the current showDialog
                        // call has returned.
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(DIALOG_GET_INFO);
                                }
                            });
                        }
                    }
                }
                break;

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system settings screen: if writing is now allowed and a request is
        // pending, it goes on to the storage permission step. If writing is still not allowed, the
        // request is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        boolean telephonyExists = (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        return telephonyExists;
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row, not a live stream,
     * and for TYPE_RINGTONE only, telephony present. Each failed check shows its own toast. On
     * success SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int trackIndex, int ringtoneType) {
        boolean sdMounted = isExternalStorageMounted();
        if (sdMounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (!item.type.isLiveStream()) {
                        boolean hasTelephony = hasTelephony();
                        if (hasTelephony || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                        else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for the error toasts; any other value
     * throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {
        String typeName;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return typeName;
    }

    private static boolean isExternalStorageMounted() {
        String externalStorageState = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts; read-only and other states count as unavailable.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(externalStorageState);

        return mounted;
    }

    /**
     * Builds "title (artist, album, date) uri" using only the parts that are present, wrapped in
     * the listening-to string unless empty. An item with no title falls back to its uri alone.
     */
    private String describeItem(AudioItem item) {
        String message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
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
                            // The date string goes through DateParser and is shown with
                            // FORMAT_SHOW_DATE | FORMAT_ABBREV_ALL, so it appears as an
                            // abbreviated date with no time.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasAlbum) {
                        title += album;
                        if (hasDate) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate){
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    title += ")";
                }
                if (title.length() > 0) {
                    title += " ";
                }
                message = title;
                message += item.uri;
            }
            else {
                String assetName = item.uri;
                if (assetName != null && assetName.length() > 0) {
                    message = item.uri;
                }
            }
        }

        // An empty result stays empty, so callers can spot it and fall back to the activity title.
        message = message.length() == 0 ? message : getString(R.string.listening_to, message);
        return message;
    }

    // UI stuff
    @Override // View.OnClickListener
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();

            // Play hands this playlist to the service and starts its current index, or 0 when
            // there is no playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent startIntent = new Intent(audioService.getPlayAction(),
                                                    null,
                                                    this,
                                                    audioService.getClass());

                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    startIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
                    startIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                    startService(startIntent);

                    eventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (viewId == R.id.prev) {
                // Previous and next go to the service when it plays this playlist. Otherwise only
                // the local cursor moves and the list is redrawn; no audio starts.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.SkipReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (viewId == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (viewId == R.id.indicator_repeat) {
                // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS, OFF, and a
                // toast names the new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    case ONE_TRACK:
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    case ALL_TRACKS:
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Replaces the refresh icon with the refresh_progress layout. If the menu is not built yet, it
     * records the request so onCreateOptionsMenu can start the spinner.
     */
    private void startRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);

            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the refresh icon and cancels any spinner still waiting for the menu.
     */
    private void stopRefreshSpin() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the manager to read the playlist JSON, passing the age limit. PLAYLIST_LOADED installs
     * the result, and PLAYLIST_NOT_LOADED starts expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.LOAD",
                                   null,
                                   this,
                                   Podcast_1584720837_2535d54de3_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",        "Podcast_1584720837_2535d54de3_playlist.json");
        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * The playlist goes into the manager's static slot before startService, which only queues the
     * SAVE request for the same JSON file that loadPlaylist reads.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.SAVE",
                                   null,
                                   this,
                                   Podcast_1584720837_2535d54de3_PlaylistManager.class);

        intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME",        "Podcast_1584720837_2535d54de3_playlist.json");

        Podcast_1584720837_2535d54de3_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    // Status text
    private TextView trackTitleView;
    /**
     * Last status text shown, kept so it can be restored after recreation.
     */
    private String statusText;
    private void setStatusText(String message) {
        statusText = message;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(message);
        }
    }

    // Playback position
    private SeekBar seekBar;
    private TextView timeCurrentView;

    private static String formatTime(int millis) {
        // Formatting is delegated to FormatUtils, so the seek-bar receiver and the progress
        // updater share one time format.
        return FormatUtils.formatDurationMillis(millis);
    }

    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    // Toggles the current time display on each tick
    private Ticker blinker = new Ticker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(formatTime(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                hasProgressBar();
            }
        }
    };

    private Playlist.RepeatMode getRepeatMode() {
        // OFF when there is no playlist. The receivers use it to carry the current mode over to a
        // newly loaded playlist.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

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

    // Toolbar
    private int toolbarColor;
    private int swatchColor = -536870913;
    private int swatchTextColor = -536870913;
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    /**
     * All four receivers use this local broadcast manager, so they only get broadcasts sent inside
     * this app process.
     */
    private LocalBroadcastManager broadcastManager;

    // Audio cache service
    private AudioCacheService cacheService;
    /**
     * True while the service connection is live.
     */
    private boolean cacheBound;
    private boolean cacheStarted; // called service start
    /**
     * On connect it takes the service object from the WeakBinder, loads the shared cache and then
     * selects this activity's cache file, gives the cache to the adapter and starts a sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to our AudioCacheService, cast the IBinder and get our Service object
            cacheService = (AudioCacheService) ((WeakBinder) service).referent.get();
            cacheBound = true;

            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectFile("Podcast_1584720837_2535d54de3_cache.dat");

            isLiveUpdateEnabled();

            if (audioService != null) {
                if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                    // If the service already plays this playlist, auto-start is turned on again.
                    audioService.setAutoStart(true);
                }
            }

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PodcastAdapter) adapter).setCacheListing(cacheService);
            }

            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheSnapshot = null;
            isLiveUpdateEnabled();

            // The adapter's cache listing is detached so rows stop reading from the lost service.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                ((PodcastAdapter)adapter).setCacheListing((AudioCacheProvider)null);
            }
        }
    };

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheProvider cacheSnapshot;

    private CacheSyncTask cacheTask;

    /**
     * Cancels any running sync before starting a new one, so only the newest pass can redraw the
     * list.
     */
    private void startCacheSync() {
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        if (cacheTask != null) {
            cacheTask.execute();
        }
    }

    private boolean cachedFileExists(AudioCacheService cacheService, String fileName) {
        // False for a null service or an empty name; otherwise it checks that the file exists at
        // the path the service gives for that name.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Brings cache entries into line with the files on disk and with what the service is playing.
     * It runs off the UI thread on the activity's fields as they stand when it starts. It returns
     * whether any entry changed, and only then does onPostExecute redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void[] params) {
            boolean updated = false;
            AudioCacheService cacheService = Podcast_1584720837_2535d54de3.this.cacheService;
            final AudioService audioService = Podcast_1584720837_2535d54de3.this.audioService;
            final Playlist playlist = Podcast_1584720837_2535d54de3.this.playlist;
            // Needs both a playlist and a cache service; otherwise it reports no change.
            if (playlist != null && cacheService != null) {
                boolean storageOkay = AppSettings.isStorageAvailable();
                boolean autoDownloadOnCache = AppSettings.isQueuedDownloadEnabled();
                if (audioService != null) {
                    boolean apMatch = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem current = apMatch ? audioService.getCurrentItem() : AudioItem.empty();
                    int num = playlist.size();
                    for (int i = 0; i < num; ++i) {
                        // Checked for each item, so onStop's cancel(true) ends the pass early with
                        // the changes made so far.
                        if (isCancelled()) {
                            return Boolean.valueOf(updated);
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean cMatch = item.isSameItem(current);
                            boolean exists = cacheService.hasEntry(uri);
                            if (exists) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                // An entry flagged as downloaded loses the flag when storage is
                                // unavailable or its file is gone.
                                if (cacheItem.downloaded) {
                                    if (!(storageOkay && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageOkay && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // With queued downloads enabled, QUEUED entries are put back in
                                // the download queue; live streams and items that cannot be
                                // downloaded are skipped.
                                if (autoDownloadOnCache && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        cacheService.enqueueDownload(item.uri, false);
                                    }
                                }
                                else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on a row that is not the
                                    // service's current track is left over from earlier, so it
                                    // becomes STOPPED.
                                    if (!apMatch || !cMatch) {
                                        cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live player; a stopped player leaves it unchanged.
                            if (apMatch && cMatch) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    updated = true;
                                }
                                else if (audioService.isPaused()) {
                                    cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only the disk checks run; play states are left
                    // alone.
                    int num = playlist.size();
                    for (int i = 0; i < num; ++i) {
                        if (isCancelled()) {
                            return Boolean.valueOf(updated);
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean exists = cacheService.hasEntry(uri);
                            if (exists) {
                                CacheItem cacheItem = cacheService.getItem(uri);
                                if (cacheItem.downloaded) {
                                    if (!(storageOkay && cachedFileExists(cacheService, cacheItem.fileName))) {
                                        cacheService.setFlag(uri, false);
                                        updated = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageOkay && cachedFileExists(cacheService, cacheItem.fileName)) {
                                        cacheService.setFlag(uri, true);
                                    }
                                    else {
                                        cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (playlist != null) {
                AudioCacheService service = cacheService;
            }
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onPostExecute(Boolean updated) {
            // AsyncTask calls onCancelled instead of onPostExecute after a cancel; this check also
            // skips the redraw when nothing changed.
            if (!isCancelled() && updated) {
                if (recyclerView != null) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

        CacheSyncTask() {
            super();
        }
    }

    /**
     * STATUS_CHANGE redraws the list. DELETED shows a toast only for a uri in this playlist.
     * LOADED for either cache file starts a resync, and ERROR shows any non-empty message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isLiveUpdateEnabled();
            String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        int index = playlist.indexOfUri(uri);
                        if (index != -1) {
                            Toast.makeText(Podcast_1584720837_2535d54de3.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                // Only the shared cache file and this activity's own file start a resync; other
                // cache files are ignored.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast_1584720837_2535d54de3_cache.dat"))) {
                    startCacheSync();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    Toast.makeText(Podcast_1584720837_2535d54de3.this, errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private AudioCacheServiceReceiver cacheReceiver;

    // Set ringtone service
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Registered in onStart and cleared in onStop like the other receivers.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    // Audio service
    private AudioService audioService;
    /**
     * True while the connection is live; onStop uses it with audioStarted to decide whether to
     * unbind.
     */
    private boolean audioBound = false;
    private boolean audioStarted = false; // called service start
    /**
     * On connect there are three cases. If the service has no playlist, it gets this one. If it
     * holds the same playlist, this activity adopts the service's own object so both share one
     * cursor and state. If it holds a different playlist, it is left alone. Then the cache sync
     * runs, any pending auto-play is consumed and the menu is rebuilt.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to our AudioService, cast the IBinder and get our Service object
            audioService = (AudioService) ((WeakBinder) service).referent.get();
            audioBound = true;
            hasProgressBar();

            if (playlist != null && audioService != null) {
                Playlist backgroundPlaylist = audioService.getPlaylist();
                if (backgroundPlaylist == null || backgroundPlaylist.size() == 0) { // no background playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoStart(isLiveUpdateEnabled());
                }
                else if (playlist.isSamePlaylist(backgroundPlaylist)) {
                    // After adopting the service's object, index and state changes made by the
                    // service show up in the list without copying.
                    playlist = backgroundPlaylist;
                    audioService.playerType = 2;
                    audioService.setAutoStart(isLiveUpdateEnabled());
                    isLiveUpdateEnabled();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        ((PodcastAdapter)adapter).setPlaylist(backgroundPlaylist);
                    }
                }
                isLiveUpdateEnabled();
                startCacheSync();
                if (autoPlayTrack >= 0) {
                    // Auto-play only takes over a stopped player or one paused on another list;
                    // for example, a player paused on this list stays paused.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromFirst = false;
                }
                else if (startFromFirst) {
                    playTrack(0);
                    startFromFirst = false;
                }
            }
            // Rebuilds the menu so go-to-current-track shows the new service state.
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            audioBound = false;
        }
    };

    /**
     * Ignores every player broadcast while the service plays another playlist. A state change
     * redraws the list, a position change moves the seek bar, and an error goes into the status
     * text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seek = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seek);
                    setCurrentTimeText(formatTime(seek));
                }
                else {
                    hasProgressBar();
                }
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasNowPlayingText();
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    private AudioServiceReceiver audioReceiver;

    // Hands the loaded playlist to the audio service, keeping its current track if it plays the same list
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        if (audioService != null && loadedPlaylist != null) {
            Playlist backgroundPlaylist = audioService.getPlaylist();
            if (backgroundPlaylist != null) {
                Playlist.ensureInitialized();
                // The track lookup below runs only when the service does not already hold the
                // loaded list object itself. If it does, the current index is kept as it is.
                if (backgroundPlaylist != loadedPlaylist) {
                    if (!backgroundPlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    int track = backgroundPlaylist.getCurrentIndex();
                    if (track == -1 || !AudioItem.areSame(backgroundPlaylist.getItem(track), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            track = loadedPlaylist.indexOfItem(currentTrack);
                            if (track == -1) {
                                track = loadedPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            track = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(track)) {
                        loadedPlaylist.setCurrentIndex(track);
                    }
                }
                // The loaded list takes the service's player state, so the context menu's play,
                // pause and stop choices match what is really playing.
                loadedPlaylist.playerState = audioService.getPlayerState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 2;
        }
    }

    // Playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service with the old
                // list. A service with no playlist counts as playing this one.
                boolean isPlayingPlaylist = (audioService != null) &&
                                            (audioService.getPlaylist() == null
                                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1584720837_2535d54de3_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    bindPlaylist();
                    // The freshly loaded list is saved back to the JSON file.
                    savePlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isAutoPlayOnLoadEnabled();
                    hasProgressBar();
                    isLiveUpdateEnabled();
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            }
            else if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same check as for LOADED. There is no save call because expandPlaylist asked the
                // manager to save after expanding.
                boolean isPlayingPlaylist = (audioService != null) &&
                                            (audioService.getPlaylist() == null
                                                    || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast_1584720837_2535d54de3_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    bindPlaylist();

                    if (isPlayingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }

                    isLiveUpdateEnabled();
                    supportInvalidateOptionsMenu();
                }

                // The spinner stops even when the manager's slot is empty.
                stopRefreshSpin();
            }
            else if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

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

    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Shares the showDialog id space with DIALOG_TRACK_INFORMATION (2), so the two values must
     * differ.
     */
    private static final int DIALOG_GET_INFO = 3;
}
