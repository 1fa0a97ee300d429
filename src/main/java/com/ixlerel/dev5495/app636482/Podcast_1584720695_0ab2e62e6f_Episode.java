/*
 * Shows one podcast episode from the current playlist and lets the user play, pause, stream,
 * download, delete or share it. onStart binds AudioService and AudioCacheService and registers
 * three local broadcast receivers. onStop saves the cache, unbinds both services and unregisters
 * the receivers, so every service field may be null between those calls and every use checks for
 * that. showTrack fills the views for currentTrackIndex. The service connections and receivers
 * then keep the status text, seek bar, play/pause buttons and menu items in step with what the
 * services broadcast. Playback requests go to AudioService as intents; download, cancel and delete
 * requests go straight to AudioCacheService when it is bound, and otherwise as intents.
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

public class Podcast_1584720695_0ab2e62e6f_Episode extends AndromoActivity {

    /**
     * Index of the parent podcast activity. onCreate looks it up by class name only while it still
     * holds -1, and showTrack passes it to ActivityClassResolver.getActivityTitle.
     */
    int activityIndex = -1;

    /**
     * Flipped by the blinkTimer runnable on every tick, so the current-time text alternates
     * between visible and invisible while playback is paused.
     */
    private boolean blinkOn;
    private AudioServiceReceiver audioReceiver;
    private FileDownloaderReceiver fileDownloadReceiver;
    private AudioCacheServiceReceiver cacheReceiver;

    private int toolbarSwatchColor;

    private LocalBroadcastManager localBroadcastManager;
    private Playlist playlist;
    /**
     * Index into playlist of the episode on screen; -1 means none yet. showTrack sets it only when
     * playlist.getItem returns an item, and onSaveInstanceState keeps it under "Track". Most
     * checks compare it with audioService.trackIndex or playlist.getCurrentIndex to decide
     * whether the shown episode is the one the player holds.
     */
    private int currentTrackIndex = -1;

    private boolean showShareOption = true;
    /**
     * Mode used by the play button and the play context item, reloaded from PodcastPreferences on
     * every onStart. In startPlayback, STREAM plays an uncached remote episode at once; any other
     * value downloads it first.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    private AudioService audioService;
    /**
     * serviceBound is true only from a successful onServiceConnected until onStop or a disconnect.
     * serviceStartRequested keeps onStart and startAndBindService from binding a second time while
     * a bind is still pending; onStop clears both flags so the next onStart binds again.
     */
    private boolean serviceBound, serviceStartRequested;
    private AudioCacheService cacheService;
    /**
     * Same pairing for the cache service. cacheStartRequested is set before binding; when the
     * service is already bound, onStart only reloads its two cache files.
     */
    private boolean cacheBound, cacheStartRequested;

    /**
     * Static switch read by onPrepareOptionsMenu and onCreateContextMenu. When it is false, the
     * download, cancel and delete options items stay hidden and the download context items are
     * never added.
     */
    private static boolean downloadsEnabled = true;

    /**
     * Handler for the thread that created the activity; the DELETED broadcast uses it to restore
     * the status text after a delay.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Items kept from onCreateOptionsMenu so updateGotoItem and updateDownloadItems can toggle
     * them later without a Menu argument. They stay null until the menu exists, and every use
     * checks for that.
     */
    private MenuItem gotoTrackItem, downloadItem, cancelDownloadItem, deleteItem;
    /**
     * Views found lazily with findViewById on first use. onStop clears statusText and seekBar, so
     * both are looked up again after a restart.
     */
    private TextView currentTimeText, totalTimeText, statusText;
    private SeekBar seekBar;
    private ProgressBar downloadProgress;
    private ImageButton playButton, pauseButton;
    private View controlsView;
    /**
     * Tint for the play and pause images and for the time, status, track and date texts. It keeps
     * this starting value until applyThemeColor replaces it with a colour from the toolbar theme
     * or the palette.
     */
    private int themeColor = -536870913;

    /**
     * Shared by all instances; isParentReachable passes it this activity and the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast_1584720695_0ab2e62e6f_activity_title);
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
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * The episode controls are inflated and wired here. The track itself is usually shown later by
     * onStart, once the playlist has been fetched from the PlaylistManager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast_1584720695_0ab2e62e6f_activity_title);

        // The stub is replaced by the episode_controls layout. -1 is View.NO_ID, so the inflated
        // root keeps the id given in its own layout instead of taking a new one. A null result
        // leaves the stub hidden.
        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.episode_controls);
            vs.setInflatedId(-1);
            View control = vs.inflate();
            if (control == null) {
                vs.setVisibility(View.GONE);
            }
        }

        // Each control gets its click listener and is registered for the context menu. A long
        // press on play, pause or the surrounding buttons view therefore opens the menu built in
        // onCreateContextMenu.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseListener);
            registerForContextMenu(pauseButton);
        }

        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            registerForContextMenu(controlsView);
        }

        // The parent is found by its fully qualified class name. The lookup is skipped when an
        // index has already been set.
        if (activityIndex == -1) {
            activityIndex = ActivityClassResolver.findActivityIndexByName(this, "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f");
        }

        // After recreation the saved track index comes back. The track is shown here only if a
        // playlist is already present; otherwise onStart shows it once the playlist is fetched.
        if (savedInstanceState != null) {
            currentTrackIndex = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
        }

        if (playlist != null && currentTrackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int position = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist();
                showTrack(position);
            }
        }

        // The ad goes into contentAdLayout here and again from onDelayedAdLoad.
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);

        // While this activity is in front, the hardware volume keys adjust the music stream rather
        // than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 tells applyThemeColor to derive the colour from the toolbar theme instead of using a
        // given value.
        applyThemeColor(-1);
    }

    /**
     * With -1, the colour comes from the text colour of the toolbar_theme attribute, passed
     * through ThemeUtils.adjustColor; if that attribute resolves to 0, the previous themeColor
     * stays. Any other argument is used as it is. SRC_IN keeps each icon's alpha and replaces its
     * colour, so the play and pause shapes are preserved while taking the tint.
     */
    private void applyThemeColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                int themeTextColor = ThemeUtils.getTextColor(this, toolbarTheme);
                themeColor = ThemeUtils.adjustColor(themeTextColor);
            }
        }
        else {
            themeColor = color;
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(themeColor);
        }
        TextView status = (TextView) findViewById(R.id.status_text);
        if (status != null) {
            status.setTextColor(themeColor);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(themeColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(themeColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(themeColor);
        }
    }

    /**
     * A paletteColor of -1 is skipped, so the control and header backgrounds keep their colour.
     * The text tint is still applied. A themeTextColor of -1 makes applyThemeColor fall back to
     * the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int paletteColor, int themeTextColor) {
        if (paletteColor != -1) {
            toolbarSwatchColor = paletteColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyThemeColor(themeTextColor);
    }

    /**
     * Order matters here. The playlist is fetched first so showTrack can find items. The
     * preference is read before any playback can start. Both services are bound, the receivers are
     * registered, and finally syncPlayerUi runs. On a first start audioService is still null, so
     * syncPlayerUi only finds the seek bar; the audio connection calls it again once bound.
     */
    @Override
    public void onStart() {
        super.onStart();

        // If the PlaylistManager has no playlist either, the screen stays empty until onNewIntent
        // or the audio service supplies one.
        if (playlist == null) {
            playlist = Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A remembered index wins over the intent's TRACK_INDEX. Returning to the activity
            // therefore keeps the episode the user last moved to, for example through goto or a
            // TRACK_CHANGED broadcast.
            if (currentTrackIndex != -1) {
                showTrack(currentTrackIndex);
            }
            else {
                Intent intent = getIntent();
                if (intent != null) {
                    int position = intent.getIntExtra("TRACK_INDEX", -1);
                    if (position != -1) {
                        showTrack(position);
                    }
                }
            }
        }

        playbackMode = PodcastPreferences.getPlayerType(this);

        // The audio service is only bound here, with BIND_AUTO_CREATE. startAndBindService also
        // starts it once playback is requested. The PLAYER_TYPE extra carries the same value 2
        // that startPlayback sends and that the STATE_CHANGED handler requires.
        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        // The cache service is both started and bound, so it keeps running after onStop unbinds
        // it. BIND_IMPORTANT asks the system to rank the service as high as this client. When the
        // service is already bound, only the general and feed caches are reloaded.
        if (!cacheBound && !cacheStartRequested) {
            cacheStartRequested = true;

            Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        }
        else if (cacheBound && cacheService != null) {
            cacheService.loadAndMerge("audio_cache.dat");
            cacheService.selectFile("Podcast_1584720695_0ab2e62e6f_cache.dat");
        }

        // Receivers are created once per start, then unregistered and nulled in onStop. The null
        // check keeps a second onStart from registering a duplicate.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        // The file downloader receiver listens for the download progress, cancel and error
        // actions, plus DOWNLOADED.
        if (fileDownloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloadReceiver = new FileDownloaderReceiver();
            if (fileDownloadReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloadReceiver, intentFilter);
            }
        }

        // The cache receiver listens for the cache service actions. All its handlers act only when
        // the broadcast's uri matches the shown episode.
        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                localBroadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Refreshes the seek bar, time texts and buttons from whatever player state is already
        // available.
        syncPlayerUi();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * setIntent stores the new intent so a later onStart reads its TRACK_INDEX. A null playlist
     * from the manager leaves the current one in place, and a missing index leaves the shown track
     * unchanged.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int position = intent.getIntExtra("TRACK_INDEX", -1);
            if (position != -1) {
                showTrack(position);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The cache is saved first, while cacheService is still set. Both unbinds reset their request
     * flags so onStart binds again. Nulling seekBar also makes any pending progressUpdater run
     * stop without reposting, because it checks seekBar first.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, cacheService);

        if (serviceBound || serviceStartRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceStartRequested = false;
            audioService = null;
        }
        if (cacheBound || cacheStartRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheStartRequested = false;
            cacheService = null;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (fileDownloadReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloadReceiver);
            fileDownloadReceiver = null;
        }
        if (cacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        stopBlinking();

        statusText = null;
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

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadAd(this, adLayout);
    }

    /**
     * currentTrackIndex is stored under the key that onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("Track", currentTrackIndex);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * References to the goto, download, cancel and delete items are kept for the later visibility
     * updates. The share item is forced onto the action bar with its icon when showShareOption is
     * set, and is removed otherwise.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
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
        }
        else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * goto_current_track is shown only when the service holds this playlist, the playlist has a
     * current index, and that index differs from the one on screen. Example: the player is on
     * index 3 and the screen shows 5, so goto is visible and selecting it shows index 3.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistActive && currentTrack != -1 &&
                        currentTrack != currentTrackIndex);
            }
            else {
                gotoTrackItem.setVisible(false);
            }
        }

        // needsCached is true for a remote episode that the cache does not hold. Download then
        // needs a status other than queued, downloading, downloaded or playing; cancel needs
        // queued or downloading.
        if (downloadsEnabled && cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            boolean needsCached = (currentTrack != null && currentTrack.isDownloadable() && !cacheService.isCached(uri));

            if (downloadItem != null) {
                downloadItem.setVisible(needsCached && canDownload(uri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(needsCached && isQueuedOrDownloading(uri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(!needsCached && cacheService.isCached(getCurrentUri()));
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
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        switch (itemId) {
            // Cancel reaches only a bound cache service; without one, the selection is consumed
            // with no effect.
            case R.id.cancel_download:
                // attempt to cancel the download
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.cancelDownload(uri);
                }
                return true;

            // When unbound, delete and download fall back to a service intent that carries the
            // episode uri in FROM_URI, so the request works before the bind completes.
            case R.id.delete:
                // attempt to delete the file
                if (cacheService != null) {
                    String filePath = getCurrentUri();
                    cacheService.deleteCachedFile(filePath);
                }
                else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            // AUTOPLAY false means the episode is only stored; it is not played once downloaded.
            case R.id.download:
                // attempt to download the file
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.enqueueDownload(uri, false);
                }
                else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Jumps to the episode the playlist marks as current, which the player updates. A
            // toast explains when there is no current track or no playlist.
            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.preferences:
                Intent intent = new Intent(Podcast_1584720695_0ab2e62e6f_Episode.this, PodcastPreferences.class);
                startActivity(intent);
                return true;

            // Works only when the service holds this playlist. It seeks the player to 0 and stores
            // 0 for the player's current item, and resets the seek bar only if that item is the
            // episode on screen.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setRank(currentTrack.uri, 0);
                        }
                    }

                    SeekBar progress = getSeekBar();
                    if (progress != null) {
                        if (isCurrentTrackPlaying()) {
                            progress.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            // Builds the share text as title, then an optional parenthesised part, then the uri.
            // Example: title "Ep 1", artist "A", no album and a parsable date give "Ep 1 (A,
            // <short date>) <uri>". A date that DateParser cannot parse is left out. With no
            // playlist, the activity title is shared; with a playlist but no item at
            // currentTrackIndex, the text stays "".
            case R.id.share:
                String shareText = "";
                String title = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                    if (currentTrack != null) {
                        title = currentTrack.title;
                        StringBuilder sb = new StringBuilder(title);

                        String artist = currentTrack.artist;
                        String album = currentTrack.album;
                        String date = currentTrack.date;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            sb.append(" (");
                            if (hasArtist) {
                                sb.append(artist);
                                if (hasAlbum) {
                                    sb.append(", ");
                                    sb.append(album);
                                }
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        sb.append(", ");
                                        sb.append(DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasAlbum) {
                                sb.append(album);
                                if (hasDate) {
                                    Date dt = DateParser.parse(date);
                                    if (dt != null) {
                                        sb.append(", ");
                                        sb.append(DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                    }
                                }
                            }
                            else if (hasDate) {
                                Date dt = DateParser.parse(date);
                                if (dt != null) {
                                    sb.append(DateUtils.formatDateTime(this, dt.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL));
                                }
                            }
                            sb.append(")");
                        }
                        sb.append(" ");

                        String uri = currentTrack.uri;
                        sb.append(uri);
                        shareText = sb.toString();
                    }
                }
                else {
                    shareText = title;
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                // listening_to wraps the text, and ACTION_SEND with text/plain lets the user pick
                // any app that accepts plain text.
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
                startActivity(sendIntent);
                return true;

            // STOP is sent only when the player holds this playlist, so it never stops another
            // podcast's playback.
            case R.id.stop:
                if (isPlaylistActive()) {
                    Intent stopIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(stopIntent);
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Adds the item only if that id is not in the menu yet. Branches that could add the same id,
     * such as pause (16) and stop (17), therefore never produce duplicates. All items share group
     * 0 and order 0.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleResId) {
        MenuItem mi = menu.findItem(id);
        if (mi == null) {
            menu.add(0, id, 0, titleResId);
        }
    }

    /**
     * Without both a bound cache service and a playlist, the menu has only its header. A playable
     * episode (local, sample or already cached) gets play, pause or stop, depending on whether the
     * player is on it and playing. An uncached remote episode gets download, cancel, stream, pause
     * and stop. Rewind and delete are then added for both. The ids 11 to 19 match the cases in
     * onContextItemSelected.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (cacheService != null && playlist != null) {
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            boolean needsCached = (currentTrack != null && currentTrack.isDownloadable() && !cacheService.isCached(getCurrentUri()));
            if (!needsCached) {
                if (audioService != null) {
                    // Play appears when the player is on another episode or is not playing; pause
                    // appears only while this episode is playing; stop appears while it is playing
                    // or paused.
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
                else {
                    if (!isCurrentTrackPlaying() || !audioService.isPlaying()) {
                        addMenuItem(menu, 15, R.string.audio_context_menu_play);
                    }
                }
            }
            else {
                if (downloadsEnabled && canDownload(getCurrentUri())) {
                    addMenuItem(menu, 11,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItem(menu, 13,
                            R.string.audio_context_menu_cancel_download);
                }

                String uri = getCurrentUri();
                // Stream is offered only when the status is none of STREAMING, DOWNLOADING,
                // DOWNLOADED, PLAYING or PAUSED, for example NONE, QUEUED, CANCELLED or ERROR.
                CacheItem.CacheState cacheStatus = (cacheService == null) ? CacheItem.CacheState.NONE : cacheService.getState(uri);
                boolean notStreaming = cacheStatus != CacheItem.CacheState.STREAMING;
                boolean notDownloading = cacheStatus != CacheItem.CacheState.DOWNLOADING;
                boolean notDownloaded = cacheStatus != CacheItem.CacheState.DOWNLOADED;
                boolean notPlaying = cacheStatus != CacheItem.CacheState.PLAYING;
                boolean notPaused = cacheStatus != CacheItem.CacheState.PAUSED;
                if (notStreaming && notDownloading && notDownloaded && notPlaying && notPaused) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                if (isCurrentTrackPlaying() && audioService.isPlaying()) {
                    addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
                    addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered only once the seek bar has moved past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }
            if (cacheService.isCached(getCurrentUri())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Each case repeats the matching options-menu action. Play (15) uses the preferred mode, while
     * stream (14) forces STREAM regardless of the preference.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int menuItemIndex = item.getItemId();
        switch (menuItemIndex) {
            case 19:
                // delete
                if (cacheService != null) {
                    String filePath = getCurrentUri();
                    cacheService.deleteCachedFile(filePath);
                }
                else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    startService(intent);
                }
                return true;

            case 15:
                // play
                startPlayback(playbackMode);
                getActivityTitleForAnalytics();
                return true;

            case 16:
                // pause
                if (isCurrentTrackPlaying()) {
                    pauseTrack();
                }
                return true;

            case 17:
                // stop
                if (isPlaylistActive()) {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                }
                return true;

            case 12:
                // download
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.enqueueDownload(uri, false);
                }
                else {
                    Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            // Download-and-play creates a PendingIntent from the parent activity with a fresh
            // request code from RequestCodeFactory. Because request codes differ, a new autoplay
            // intent does not replace one still pending for another episode. The cache service
            // receives it along with the uri, and the fallback intent sets AUTOPLAY true.
            case 11:
                // download and play
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                    if (currentTrack != null) {
                        int intentRequestCode = RequestCodeFactory.next();
                        PendingIntent autoplayIntent = Podcast_1584720695_0ab2e62e6f.buildPlayPendingIntent(Podcast_1584720695_0ab2e62e6f_Episode.this, playlist, currentTrackIndex, currentTrack.title, intentRequestCode);

                        if (cacheService != null) {
                            String uri = getCurrentUri();
                            cacheService.download(uri, false, true, autoplayIntent);
                        }
                        else {
                            Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
                            intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 13:
                // cancel download
                if (cacheService != null) {
                    String uri = getCurrentUri();
                    cacheService.cancelDownload(uri);
                }
                return true;

            case 14:
                // stream
                startPlayback(PlayerType.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case 18:
                // rewind
                if (isPlaylistActive()) {
                    audioService.seekTo(0);
                    if (cacheService != null && playlist != null) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        if (currentTrack != null) {
                            cacheService.setRank(currentTrack.uri, 0);
                        }
                    }

                    SeekBar progress = getSeekBar();
                    if (progress != null) {
                        if (isCurrentTrackPlaying()) {
                            progress.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Same action as the play context item: it starts the shown episode in the preferred mode.
     */
    final class PlayClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            startPlayback(playbackMode);
            getActivityTitleForAnalytics();
        }

   }

    /**
     * setPlayPauseVisibility switches the buttons view between this listener and pauseListener, so
     * one tap toggles playback.
     */
    private PlayClickListener playListener = new PlayClickListener();

    final class PauseClickListener implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pauseTrack();
        }

    }

    private PauseClickListener pauseListener = new PauseClickListener();

    /**
     * The binder is a WeakBinder. If its referent is gone, the method returns with serviceBound
     * still false. With a playlist of our own, the service gets it when it holds none or an empty
     * one. If the service's playlist isSamePlaylist ours, its instance is adopted so both share the
     * current index and state. A different playlist is replaced only when the service is not
     * preparing, playing or paused, so other playback is not cut off.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // cast the binder and get the service object
            WeakBinder weakBinder = (WeakBinder) binder;
            audioService = (AudioService) weakBinder.referent.get();
            if (audioService == null) {
                return;
            }
            serviceBound = true;

            // Runs before the playlists are reconciled, so the seek bar reflects the service's
            // state as it was on connect.
            syncPlayerUi();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // make sure we update our current audio playlist in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                    }
                    else {
                        // only change playlist if not preparing, playing or paused
                        if (servicePlaylist.playerState != AudioService.PlayerState.Preparing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Playing &&
                                servicePlaylist.playerState != AudioService.PlayerState.Paused) {
                            // make sure we update our current audio playlist in the service
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                }
                supportInvalidateOptionsMenu();

                // If the shown episode is the one the service holds paused, the time text starts
                // blinking as it would after a Paused broadcast.
                if (audioService != null && playlist.getCurrentIndex() == currentTrackIndex &&
                        audioService.state == AudioService.PlayerState.Paused) {
                    final AudioItem currentTrack = playlist.getCurrentItem();
                    if (currentTrack != null && currentTrack.isSameItem(audioService.getCurrentItem())) {
                        startBlinking();
                    }
                }
            }
            else {
                // Without a playlist of our own, the service's playlist is adopted only if it uses
                // player type 2 and belongs to this activity. It belongs if its className
                // equals this class's name or this name contains its classNameFragment. The
                // screen then jumps to the service's current track.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() > 0) {
                    if (audioService.getPlayerType() == 2) {
                        String thisClassName = Podcast_1584720695_0ab2e62e6f_Episode.this.getClass().getName();
                        if (thisClassName.equals(servicePlaylist.className)
                                || thisClassName.contains(servicePlaylist.classNameFragment)) {
                            playlist = servicePlaylist;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        // Clears only the bound flag and the reference; every later check then treats the player
        // as absent.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
            audioService = null;
        }

    };

    /**
     * cacheBound is set even when the referent is gone, and then nothing else runs. When the
     * service is present, both cache files are loaded before any status or position is read.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // cast the binder and get the service object
            WeakBinder weakBinder = (WeakBinder) binder;
            cacheService = (AudioCacheService) weakBinder.referent.get();
            cacheBound = true;

            if (cacheService != null) {
                cacheService.loadAndMerge("audio_cache.dat");
                cacheService.selectFile("Podcast_1584720695_0ab2e62e6f_cache.dat");

                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                    if (currentTrack != null) {
                        String uri = currentTrack.uri;
                        refreshCacheStatus(uri);

                        // The stored position is restored unless the player is already on this
                        // episode, in which case syncPlayerUi shows the live position instead.
                        if (audioService != null) {
                            boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                            boolean isCurrentTrack = (playlistActive && audioService.trackIndex == currentTrackIndex);
                            if (!isCurrentTrack) {
                                restoreProgress(uri);
                            }
                        }
                        else {
                            restoreProgress(uri);
                        }
                    }
                    updateDownloadItems();
                }
            }
        }
        
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }

    };

    /**
     * The Ticker runs this runnable repeatedly after startBlinking. Each run flips the
     * current-time text between visible and invisible, and stopBlinking forces it visible again.
     */
    private Ticker blinkTimer = new Ticker(new Runnable() {

        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                }
                else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Copies the player's position into the seek bar about once a second, only while the shown
     * episode is the player's current track. It reposts itself only while playing. Pausing,
     * stopping, a lost service or a cleared seekBar therefore end the loop, and syncPlayerUi
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                boolean isCurrentTrack = (playlistActive && audioService.trackIndex == currentTrackIndex);
                if (isCurrentTrack) {
                    int pos = audioService.getPosition();
                    // A position of 0 or less shows as 0:00; a positive millisecond value such as
                    // 65000 is formatted by FormatUtils.formatDurationMillis.
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatDurationMillis(pos));
                    }
                    else {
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

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * Reacts to the player's broadcasts. Only STATE_CHANGED for player type 2 about the shown
     * episode updates the play state. The playlist's current index must equal currentTrackIndex,
     * and the broadcast item must be isSameItem as the playlist's current item. Any other
     * STATE_CHANGED resets the seek bar, shows play and stops blinking.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(intentAction)) {
                String stateString = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
                int playerType = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
                AudioItem currentTrack = intent.getParcelableExtra("com.ixlerel.dev5495.app636482.extra.CURRENT_ITEM");

                boolean isCurrentUri = (playerType == 2 && playlist != null && currentTrack != null && (playlist.getCurrentIndex() == currentTrackIndex && currentTrack.isSameItem(playlist.getCurrentItem())));
                if (isCurrentUri) {
                    // stateString must name a PlayerState constant for valueOf to resolve it.
                    AudioService.PlayerState playerState = AudioService.PlayerState.valueOf(stateString);
                    setPlayPauseVisibility(playerState == AudioService.PlayerState.Playing);

                    if (playerState == AudioService.PlayerState.Playing) {
                        syncPlayerUi();
                        stopBlinking();
                        String uri = getCurrentUri();
                        // The cache status wins unless it is NONE. A cached episode playing
                        // therefore shows its cache label, while an unbound cache shows PLAYING.
                        CacheItem.CacheState cacheStatus = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
                        showCacheStatus(cacheStatus);
                    } else if (playerState == AudioService.PlayerState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheItem.CacheState.PAUSED);
                    } else if (playerState == AudioService.PlayerState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        String uri = getCurrentUri();
                        final CacheItem.CacheState cacheStatus = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
                        showCacheStatus(cacheStatus);
                    }
                    else if (playerState == AudioService.PlayerState.Preparing) {
                        stopBlinking();
                        // is this a stream? if so, show buffering ...
                        if (playlist != null) {
                            AudioItem currentTrack2 = playlist.getItem(currentTrackIndex);
                            if (currentTrack2 != null && currentTrack2.isDownloadable() && (cacheService == null || !cacheService.isCached(currentTrack2.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }

                    if (playerState == AudioService.PlayerState.Playing) {
                        updateGotoItem();
                    }
                }
                else {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(intentAction)) {
                String currentUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
                boolean isCurrentUri = isCurrentUri(currentUri);
                if (isCurrentUri) {
                    int pos = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
                    SeekBar progress = getSeekBar();
                    if (progress != null) {
                        progress.setProgress(pos);
                        setCurrentTime(FormatUtils.formatDurationMillis(pos));
                    }
                    if (cacheService != null) {
                        cacheService.setRank(currentUri, pos);
                    }
                }
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                // currently empty
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(intentAction)) {
                int newTrackIndex = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", -1);
                if (newTrackIndex != currentTrackIndex && isPlaylistActive()) {
                    showTrack(newTrackIndex);
                }
            }
            else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(intentAction)) {
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheState.ERROR);
                }
            }
        }

    }

    /**
     * Shows download progress for the shown episode only; uris that are empty or belong to other
     * episodes are ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                boolean isCurrentUri = isCurrentUri(uri);

                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    long lastProgress = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.TOTAL_BYTES", 0);

                    // With a known total, both the text and the bar are updated. Example: 5242880
                    // of 20971520 bytes sets max 20971520 and progress 5242880 and keeps the bar
                    // visible; it hides once progress reaches max. With an unknown total (0), only
                    // the downloaded byte count is shown.
                    if (totalBytes > 0) {
                        String status = FormatUtils.formatByteProgress(context, lastProgress, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
                        showStatusText(status);

                        int progress = FormatUtils.toIntExact(lastProgress);
                        int max = FormatUtils.toIntExact(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            int visibility = (progress < max) ? View.VISIBLE : View.GONE;
                            downloadProgress.setVisibility(visibility);
                        }
                    }
                    else {
                        String status = FormatUtils.formatByteSize(context, lastProgress, context.getString(R.string.downloading_x_bytesize));
                        showStatusText(status);
                    }

                    updateDownloadItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                boolean isCurrentUri = isCurrentUri(uri);
                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    hideDownloadProgress();

                    updateDownloadItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                boolean isCurrentUri = isCurrentUri(uri);
                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    // A non-empty error message is shown inside error_message; otherwise the
                    // generic ERROR label is used. In both cases the bar is hidden and the menu
                    // items are refreshed.
                    String errorMsg = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        String str = context.getString(R.string.error_message, errorMsg);
                        showStatusText(str);
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    hideDownloadProgress();

                    updateDownloadItems();
                }
            }
        }

    }

    /**
     * Reacts to cache broadcasts. Every branch except LOADED first checks that the broadcast's uri
     * is the shown episode's, so activity on other episodes never changes this screen.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                // LOADED matters only for the two cache files this activity asks the service to
                // load.
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast_1584720695_0ab2e62e6f_cache.dat"))) {
                    updateDownloadItems();
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING".equals(intentAction)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                boolean isCurrentUri = isCurrentUri(uri);
                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    updateDownloadItems();
                }
            }
            else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(intentAction) ||
                "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(intentAction)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                boolean isCurrentUri = isCurrentUri(uri);
                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    hideDownloadProgress();
                    updateDownloadItems();

                    showCacheStatus(CacheItem.CacheState.DOWNLOADED);

                    // The episode is marked DOWNLOADED in the cache. When the player is on this
                    // episode, its current position is stored with the status; -1 otherwise selects
                    // the form without a position.
                    if (cacheService != null && playlist != null) {
                        int cachePosition = isCurrentTrackPlaying() ? audioService.getPosition() : -1;
                        if (cachePosition != -1) {
                            cacheService.setRankAndState(uri, cachePosition, CacheItem.CacheState.DOWNLOADED);
                        }
                        else {
                            cacheService.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                boolean isCurrentUri = isCurrentUri(uri);
                // The deleted message stays for 4.5 seconds. The delayed runnable then shows
                // PLAYING or PAUSED from the player, or else the cache's own status, and refreshes
                // the menu items.
                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    showStatusText(context.getString(R.string.status_deleted));

                    if (uiHandler != null) {
                        uiHandler.postDelayed(new Runnable() {

                            @Override
                            public final void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        showCacheStatus(CacheItem.CacheState.PLAYING);
                                    }
                                    else if (audioService.isPaused()) {
                                        showCacheStatus(CacheItem.CacheState.PAUSED);
                                    }
                                    else if (cacheService != null) {
                                        String uri = getCurrentUri();
                                        showCacheStatus(cacheService.getState(uri));
                                    }
                                }
                                else if (cacheService != null) {
                                    String uri = getCurrentUri();
                                    showCacheStatus(cacheService.getState(uri));
                                }

                                updateDownloadItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(Podcast_1584720695_0ab2e62e6f_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(intentAction)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                boolean isCurrentUri = isCurrentUri(uri);
                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    showCacheStatus(CacheItem.CacheState.CANCELLED);
                    updateDownloadItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(intentAction)) {
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                boolean isCurrentUri = isCurrentUri(uri);
                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    String errorMsg = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                    if (errorMsg != null && errorMsg.length() > 0) {
                        String str = context.getString(R.string.error_message, errorMsg);
                        showStatusText(str);
                    }
                    else {
                        showCacheStatus(CacheItem.CacheState.ERROR);
                    }
                    updateDownloadItems();
                }
            } else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(intentAction)) {
                // STATUS_CHANGE carries its uri in FILE rather than FROM_URI. Its STATUS string
                // must name a CacheState constant for valueOf to resolve it.
                String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
                boolean isCurrentUri = isCurrentUri(uri);
                if (uri != null && uri.length() > 0 && isCurrentUri) {
                    String status = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATUS");
                    if (status != null) {
                        CacheItem.CacheState cacheStatus = CacheItem.CacheState.valueOf(status);
                        showCacheStatus(cacheStatus);
                        updateDownloadItems();
                    }
                }
            }
        }

    }

    /**
     * True when the bound service holds a playlist that isSamePlaylist ours, on any track.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()));
    }
    
    /**
     * Compares only the playlist's own current index with the screen; it does not consult the
     * service.
     */
    private boolean isCurrentTrack() {
        return playlist != null && playlist.getCurrentIndex() == currentTrackIndex;
    }

    /**
     * Despite its name, it is true whenever the service holds this playlist with currentIndex on
     * the shown episode, whether playing, paused or stopped. Callers add isPlaying or isPaused
     * when they need the actual state.
     */
    private boolean isCurrentTrackPlaying() {
        return audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.trackIndex == currentTrackIndex);
    }

    /**
     * False when unbound. Otherwise true for any status except QUEUED, DOWNLOADING, DOWNLOADED and
     * PLAYING, for example NONE, CANCELLED, ERROR, STREAMING or PAUSED.
     */
    private boolean canDownload(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheStatus = cacheService.getState(uri);
        boolean queued = (cacheStatus == CacheItem.CacheState.QUEUED);
        boolean downloading = (cacheStatus == CacheItem.CacheState.DOWNLOADING);
        boolean done = (cacheStatus == CacheItem.CacheState.DOWNLOADED);
        boolean playing = (cacheStatus == CacheItem.CacheState.PLAYING);
        return !queued && !downloading && !done && !playing;
    }

    /**
     * Only DOWNLOADING counts here. updateDownloadItems uses it for the cancel item, while
     * onPrepareOptionsMenu and the context menu use isQueuedOrDownloading.
     */
    private boolean isDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheStatus = cacheService.getState(uri);
        return cacheStatus == CacheItem.CacheState.DOWNLOADING;
    }

    private boolean isQueuedOrDownloading(String uri) {
        if (cacheService == null) {
            return false;
        }

        CacheItem.CacheState cacheStatus = cacheService.getState(uri);
        boolean queued = (cacheStatus == CacheItem.CacheState.QUEUED);
        boolean downloading = (cacheStatus == CacheItem.CacheState.DOWNLOADING);
        return queued || downloading;
    }

    /**
     * Acts only when the player is on the shown episode of this playlist. The cache is marked
     * PAUSED before the PAUSE intent goes out, so the stored status is set before any state
     * broadcast arrives.
     */
    private void pauseTrack() {
        boolean playlistActive = (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist())));
        boolean isCurrentTrack = (playlistActive && audioService.trackIndex == currentTrackIndex);
        if (playlistActive && isCurrentTrack) {
            if (cacheService != null) {
                cacheService.setState(getCurrentUri(), CacheItem.CacheState.PAUSED);
            }
            Intent pauseIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
            startService(pauseIntent);
        }
    }

    /**
     * The seek bar holds milliseconds, so this value becomes SEEK_TO for the player. It is 0 when
     * the seek bar cannot be found.
     */
    private int getSeekProgress() {
        SeekBar progress = getSeekBar();
        return (progress != null) ? progress.getProgress() : 0;
    }

    /**
     * Returns at once without a playlist or a valid currentTrackIndex. A bound service first
     * receives this playlist and is activated. Sample and local episodes play directly. A remote
     * episode that is not unavailable plays when cached, streams when playerType is STREAM, and
     * otherwise is downloaded with the autoplay flag. Remote playback requires the cache service;
     * without it a toast appears. Each play path stores the seek position in the cache and passes
     * it as SEEK_TO, so playback resumes where the seek bar stands.
     */
    private void startPlayback(PlayerType playerType) {
        if (playlist == null || !playlist.isValidIndex(currentTrackIndex)) {
            return;
        }

        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoStart(true);
        }

        AudioItem currentTrack = playlist.getItem(currentTrackIndex);
        if (currentTrack != null) {
            if (currentTrack.isStreamable() || currentTrack.isLocalFile()) {
                Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                int cachePosition = getSeekProgress();
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", cachePosition);
                if (cacheService != null) {
                    cacheService.setRank(currentTrack.uri, cachePosition);
                }

                showCacheStatus(CacheItem.CacheState.PLAYING);
                startAndBindService(intent);
                return;
            }
            else if (!currentTrack.isLiveStream() && currentTrack.isDownloadable()) {
                if (cacheService != null) {
                    if (cacheService.isCached(currentTrack.uri)) {
                        Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                        int cachePosition = getSeekProgress();
                        intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", cachePosition);
                        cacheService.setRank(currentTrack.uri, cachePosition);

                        // A cached episode still shows STREAMING when the service is already
                        // streaming this same uri; otherwise it shows PLAYING.
                        if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
                            showCacheStatus(CacheItem.CacheState.STREAMING);
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.PLAYING);
                        }
                        startAndBindService(intent);
                        return;
                    }
                    else if (playerType == PlayerType.STREAM) {
                        Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", currentTrackIndex);
                        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
                        int cachePosition = getSeekProgress();
                        intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", cachePosition);
                        cacheService.setRank(currentTrack.uri, cachePosition);

                        // Streaming shows PLAYING only when the service already plays this uri
                        // from the cache.
                        if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) && audioService.isPlayingFromCache()) {
                            showCacheStatus(CacheItem.CacheState.PLAYING);
                        }
                        else {
                            showCacheStatus(CacheItem.CacheState.STREAMING);
                        }
                        startAndBindService(intent);
                        return;
                    }
                    else {
                        // If the episode is already queued, downloading, downloaded or playing,
                        // nothing is requested. The position is saved before
                        // enqueueDownload(uri, true) starts. A false return means the download did
                        // not start, and a toast explains it.
                        if (canDownload(currentTrack.uri)) {
                            String uri = currentTrack.uri;
                            if (uri != null && uri.length() > 0) {
                                if (AppSettings.isStorageAvailable()) {
                                    int cachePosition = getSeekProgress();
                                    cacheService.setRank(currentTrack.uri, cachePosition);
                                    boolean isStarted = cacheService.enqueueDownload(uri, true);
                                    if (!isStarted) {
                                        Toast.makeText(Podcast_1584720695_0ab2e62e6f_Episode.this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(Podcast_1584720695_0ab2e62e6f_Episode.this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                }
                            }
                            return;
                        }
                    }
                }
                else {
                    Toast.makeText(Podcast_1584720695_0ab2e62e6f_Episode.this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Returns "" when there is no playlist or no item at currentTrackIndex, never null.
     * isCurrentUri rejects "", so broadcasts never match an empty screen.
     */
    private String getCurrentUri() {
        String currentUri = "";
        if (playlist != null) {
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            if (currentTrack != null) {
                currentUri = currentTrack.uri;
            }
        }
        return currentUri;
    }

    /**
     * Null and empty uris never match, even when the screen itself has no uri.
     */
    private boolean isCurrentUri(String uri) {
        return (uri != null && uri.length() > 0 && uri.equals(getCurrentUri()));
    }

    /**
     * STOPPED and READY blank the text; every other state shows the label from
     * CacheState.getLabel.
     */
    private void showCacheStatus(CacheItem.CacheState status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            if ((status == CacheItem.CacheState.STOPPED) || (status == CacheItem.CacheState.READY)) {
                statusText.setText("");
            }
            else {
                statusText.setText(status.getLabel(this));
            }
        }
    }

    /**
     * NONE when the cache service is not bound.
     */
    private CacheItem.CacheState getCacheStatus(String uri) {
        if (cacheService != null) {
            return cacheService.getState(uri);
        }
        else {
            return CacheItem.CacheState.NONE;
        }
    }

    private void showStatusText(String str) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(str);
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
     * Ignores a position without an item; otherwise it sets currentTrackIndex and rebuilds every
     * episode view. It then refreshes the cache status, stored position, total time, menu items
     * and player state for that episode, so it works both for the first display and for track
     * changes.
     */
    private void showTrack(int position) {
        if (playlist != null) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                currentTrackIndex = position;
                String title = item.title;
                String description = item.description;
                String date = item.date;
                String dateText = "";
                if (date != null && date.length() > 0) {
                    Date dt = DateParser.parse(date);
                    Date now = new Date();
                    if (dt != null) {
                        // A parsable date shows relative to now with minute resolution and
                        // abbreviated month and relative units. An episode from two hours earlier
                        // thus shows an hour count rather than a calendar date. An unparsable date
                        // is shown exactly as stored.
                        dateText = DateUtils.getRelativeTimeSpanString(dt.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
                    }
                    else {
                        dateText = date;
                    }
                }

                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                TextView trackText = (TextView) findViewById(R.id.track_text);
                if (currentTrackIndex != -1 && playlist != null) {
                    int total = playlist.size();
                    // x_of_y receives a 1-based position. Example: index 4 in a 12-item playlist
                    // gives 5 and 12.
                    String trackNumberText = getString(R.string.x_of_y, currentTrackIndex + 1, total);
                    if (trackText != null) {
                        trackText.setText(trackNumberText);
                        trackText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (trackText != null) {
                        trackText.setVisibility(View.GONE);
                    }
                }

                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText != null && dateText.length() > 0) {
                    if (dateView != null) {
                        dateView.setText(dateText);
                        dateView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                }

                TextView descView = (TextView) findViewById(R.id.description_text);
                if (descView != null) {
                    if (description != null) {
                        descView.setText(description);
                    }
                    else {
                        descView.setText(getString(R.string.no_description));
                    }
                }

                TextView artistLabel = (TextView) findViewById(R.id.artist_heading);
                View artistLine = findViewById(R.id.artist_line);
                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistName = "";
                if (artistName != null && artistName.length() > 0) {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistName);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistLabel != null) {
                        artistLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                refreshCacheStatus(item.uri);
                CacheItem.CacheState cacheStatus = getCacheStatus(item.uri);
                // The download bar is hidden unless the cache reports this episode as downloading,
                // so another episode's progress does not linger.
                if (cacheStatus != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }

                // item.duration is in seconds, while the seek bar works in milliseconds. Example:
                // 1800 seconds sets max 1800000, and formatDuration shows the total. syncPlayerUi
                // later replaces max with the player's own millisecond duration.
                int duration = item.duration;
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(duration));

                    SeekBar progress = getSeekBar();
                    if (progress != null) {
                        progress.setMax(duration * 1000);
                    }
                }
                restoreProgress(item.uri);

                updateGotoItem();
                updateDownloadItems();
                updateFromPlayer();
                getActivityTitleForAnalytics();
                new StringBuilder("Podcast (").append(ActivityClassResolver.getActivityTitle(this, activityIndex)).append(")");
            }
        }
    }

    /**
     * Visible when the player holds this playlist and its current index differs from the shown
     * one. The menu is invalidated only when visibility actually changes, to avoid needless
     * redraws.
     */
    private void updateGotoItem() {
        if (gotoTrackItem != null) {
            boolean beforeVisible = gotoTrackItem.isVisible();
            boolean afterVisible = (audioService != null && currentTrackIndex != -1 && isPlaylistActive() && !isCurrentTrack());
            if (beforeVisible != afterVisible) {
                gotoTrackItem.setVisible(afterVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Repeats the visibility rules of onPrepareOptionsMenu for use outside menu preparation, and
     * invalidates the menu only if some item changed. The cancel item uses isDownloading here
     * rather than isQueuedOrDownloading. Without a bound cache or a playlist, all three items are
     * hidden.
     */
    private void updateDownloadItems() {
        if (cacheService != null && playlist != null) {
            String uri = getCurrentUri();
            AudioItem currentTrack = playlist.getItem(currentTrackIndex);
            boolean needsCached = (currentTrack != null && currentTrack.isDownloadable() && !cacheService.isCached(uri));
            boolean invalidate = false;

            if (downloadItem != null) {
                boolean beforeVisible = downloadItem.isVisible();
                boolean afterVisible = (needsCached && canDownload(uri));
                if (beforeVisible != afterVisible) {
                    downloadItem.setVisible(afterVisible);
                    invalidate = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean beforeVisible = cancelDownloadItem.isVisible();
                boolean afterVisible = (needsCached && isDownloading(uri));
                if (beforeVisible != afterVisible) {
                    cancelDownloadItem.setVisible(afterVisible);
                    invalidate = true;
                }
            }
            if (deleteItem != null) {
                boolean beforeVisible = deleteItem.isVisible();
                boolean afterVisible = (!needsCached && cacheService.isCached(getCurrentUri()));
                if (beforeVisible != afterVisible) {
                    deleteItem.setVisible(afterVisible);
                    invalidate = true;
                }
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        }
        else {
            boolean invalidate = false;
            if (downloadItem != null && downloadItem.isVisible()) {
                downloadItem.setVisible(false);
                invalidate = true;
            }
            if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
                cancelDownloadItem.setVisible(false);
                invalidate = true;
            }
            if (deleteItem != null && deleteItem.isVisible()) {
                deleteItem.setVisible(false);
                invalidate = true;
            }

            if (invalidate) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * The cache's status for the uri wins. The given fallback is used when the cache is unbound or
     * reports NONE. Example: a downloaded episode that starts playing shows DOWNLOADED, while the
     * same episode with an unbound cache shows PLAYING.
     */
    private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState status) {
        CacheItem.CacheState cacheStatus = status;

        if (cacheService != null) {
            cacheStatus = cacheService.getState(uri);
        }
        else {
            cacheStatus = CacheItem.CacheState.NONE;
        }

        if (cacheStatus == CacheItem.CacheState.NONE) {
            cacheStatus = status;
        }

        return cacheStatus;
    }

    /**
     * Applies the service's current state the way the STATE_CHANGED handler does when the service
     * is on the shown episode, and sets the buttons from isPlaying alone. Otherwise it shows play
     * and stops blinking.
     */
    private void updateFromPlayer() {
        if (isCurrentTrackPlaying()) {
            boolean isPlaying = audioService.isPlaying();
            setPlayPauseVisibility(isPlaying);

            AudioService.PlayerState myPlayerState = audioService.getPlayerState();

            if (myPlayerState == AudioService.PlayerState.Playing) {
                syncPlayerUi();
                stopBlinking();
                String uri = getCurrentUri();

                CacheItem.CacheState cacheStatus = resolveCacheStatus(uri, CacheItem.CacheState.PLAYING);
                showCacheStatus(cacheStatus);
            } else if (myPlayerState == AudioService.PlayerState.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.CacheState.PAUSED);
            } else if (myPlayerState == AudioService.PlayerState.Stopped) {
                resetSeekBar();
                stopBlinking();
                String uri = getCurrentUri();

                CacheItem.CacheState cacheStatus = resolveCacheStatus(uri, CacheItem.CacheState.STOPPED);
                showCacheStatus(cacheStatus);
            }
            else if (myPlayerState == AudioService.PlayerState.Preparing) {
                stopBlinking();
                // is this a stream? if so, show buffering ...
                if (playlist != null) {
                    AudioItem currentTrack = playlist.getItem(currentTrackIndex);
                    if (currentTrack != null && currentTrack.isDownloadable() && (cacheService == null || !cacheService.isCached(currentTrack.uri))) {
                        showStatusText(getString(R.string.buffering));
                    }
                }
            }
        } else {
            setPlayPauseVisibility(false);
            stopBlinking();
        }
    }

    /**
     * Shows the cached status only when the cache service is bound; otherwise the text is left as
     * it is.
     */
    private void refreshCacheStatus(String uri) {
        if (cacheService != null) {
            CacheItem.CacheState cacheStatus = cacheService.getState(uri);
            showCacheStatus(cacheStatus);
        }
    }

    /**
     * Only positive stored positions are applied; 0 or a missing value leaves the seek bar where
     * it was.
     */
    private void restoreProgress(String uri) {
        if (cacheService != null) {
            int loadPosition = cacheService.getRank(uri);
            if (loadPosition > 0) {
                SeekBar progress = getSeekBar();
                if (progress != null) {
                    progress.setProgress(loadPosition);
                    setCurrentTime(FormatUtils.formatDurationMillis(loadPosition));
                }
            }
        }
    }

    /**
     * Sets progress to 0 and the current time to 0:00, finding the seek bar first if it was
     * cleared.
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
     * Always looks the seek bar up again, because onStop nulls it. Nothing else happens until the
     * audio service is bound. When the service is prepared on the shown episode, the bar takes its
     * duration and position and progressUpdater starts if it is playing. Otherwise the bar shows
     * the position stored in the cache, or 0.
     */
    private void syncPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null && audioService != null) {
            boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
            boolean isCurrentTrack = (playlistActive && audioService.trackIndex == currentTrackIndex);
            if (audioService.isPrepared() && isCurrentTrack) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatDurationMillis(pos));
                }
                else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = audioService.getDuration();
                if (duration > 0) {
                    setTotalTime(FormatUtils.formatDurationMillis(duration));
                }
                else {
                    setTotalTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrackIndex);
                }
                if (cacheService != null && item != null) {
                    int loadPosition = cacheService.getRank(item.uri);
                    if (loadPosition > 0) {
                        seekBar.setProgress(loadPosition);
                        setCurrentTime(FormatUtils.formatDurationMillis(loadPosition));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
            }

            // A user drag seeks the player only when it is on this episode. It always updates the
            // time text and stored position, so a later play starts from the dragged point through
            // getSeekProgress.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                public final void onStopTrackingTouch(SeekBar seekBar) {
                // empty
                }

                public final void onStartTrackingTouch(SeekBar seekBar) {
                // empty
                }

                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean playlistActive = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
                        boolean isCurrentTrack = (playlistActive && audioService.trackIndex == currentTrackIndex);
                        if (playlistActive && isCurrentTrack) {
                            // seek to absolute position in ms
                            audioService.seekTo(progress);
                        }
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                        if (cacheService != null) {
                            String uri = getCurrentUri();
                            cacheService.setRank(uri, progress);
                        }
                    }
                }

            });

            // Pause is shown only while this episode is the one playing; every other case shows
            // play.
            boolean isPlaying = audioService.isPlaying();
            boolean show = (isPlaying && isCurrentTrack);
            setPlayPauseVisibility(show);
        }
    }

    /**
     * Exactly one of play and pause is visible. The buttons view gets the listener for the
     * opposite action: pause while playing, play otherwise.
     */
    private void setPlayPauseVisibility(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (controlsView == null) {
            controlsView = findViewById(R.id.buttons);
        }
        if (controlsView != null) {
            controlsView.setOnClickListener((isPlaying) ? pauseListener : playListener);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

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
     * startService runs first so the audio service keeps running after onStop unbinds. A bind is
     * requested only when none is bound; an existing binding gets an immediate UI refresh instead.
     */
    private void startAndBindService(Intent intent) {
        // start the audio service
        startService(intent);
        if (!serviceBound) {
            serviceStartRequested = true;
            // bind the audio service
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        else {
            syncPlayerUi();
        }
    }

    /**
     * Starts the blinkTimer Ticker, whose runnable toggles the current-time text.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Acts only when the time text has been found, and then forces it visible so it never stays
     * hidden after blinking stops.
     */
    private void stopBlinking() {
        if (blinkTimer != null && currentTimeText != null) {
            blinkTimer.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

}
