/*
 * Runs playlist load, expand and save jobs on an IntentService worker thread and reports each
 * outcome through local broadcasts. LOAD reads a playlist file, rejects it as stale past a maximum
 * age, and stores it in the static currentPlaylist. EXPAND builds a new playlist from the current
 * one plus four string-array resources, and can then save it. SAVE writes currentPlaylist to a
 * named file. Each step records a PlaylistStatus both in a volatile field and in
 * SharedPreferences, so static helpers such as isExpanding can check progress from any context.
 * CANCEL is handled in onStartCommand on the main thread, which flags the PlaylistFile or
 * PlaylistExpander the worker is using.
 */
package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1584720695_0ab2e62e6f_PlaylistManager extends IntentService {

    /**
     * SharedPreferences file and key that hold the last status name; readStatus reads the same
     * pair from outside the service.
     */
    private static final String SHARED_PREFS_NAME = "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager";
    private static final String STATUS = "STATUS";

    /**
     * These are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. playlistStorage is the PlaylistFile of the current
     * load or save, and expander belongs to the current expansion.
     */
    private volatile Playlist.PlaylistFile playlistStorage;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by CANCEL and not cleared anywhere in this class, so LOAD and EXPAND jobs this instance
     * handles afterwards report cancellation.
     */
    private volatile boolean cancelled;

    /**
     * Process-wide playlist shared by the jobs: LOAD and EXPAND replace it on success, SAVE writes
     * it, and other code reads or sets it through the static accessors.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcastManager;

    /**
     * Action and broadcast names share this prefix, and getActionPrefix exposes it; the extras use
     * a different prefix.
     */
    private static final String ACTION_PREFIX = "com.ixlerel.dev5495.app636482.Podcast_1584720695_0ab2e62e6f.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_STATUS = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILENAME = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public Podcast_1584720695_0ab2e62e6f_PlaylistManager() {
        super("Podcast_1584720695_0ab2e62e6f_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Broadcasts go through LocalBroadcastManager, so they are delivered only to receivers
        // registered with it in this app's process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is left alone so the file write is not abandoned; otherwise a pending or
        // running load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistStorage != null && (playlistStorage.isPending() || playlistStorage.isRunning()))
                playlistStorage.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before the intent is queued, so a CANCEL reaches the job
        // the worker is already running. The cancel intent is still passed to super and later
        // falls into the empty branch of onHandleIntent.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStorage != null)
                    playlistStorage.state = Playlist.PlaylistFile.State.CANCELLED;
                if (expander != null)
                    expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default maximum age is one day: 1000 × 60 × 60 × 24 = 86,400,000 ms.
                // createLoadIntent sends 0 instead, which loadPlaylist treats as no limit.
                final long maxFileAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000L * 60L * 60L * 24L);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxFileAgeMillis);
                    // Cancellation is checked first because a cancelled load returns null, and
                    // without this check it would be reported as merely not loaded.
                    if (cancelled || ((playlistStorage != null) && playlistStorage.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist == null) {
                        Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                    } else if (playlist != null) {
                        Intent playlistLoadedIntent = new Intent();
                        playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before sending, so receivers that call
                        // getCurrentPlaylist see the loaded playlist.
                        currentPlaylist = playlist;
                        playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(playlistLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist expandedPlaylist = null;

                // Taken as a local copy so that a concurrent setCurrentPlaylist cannot swap the
                // playlist during expansion.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    String playlistId = playlist.id;

                    // Each resource id defaults to 0 when absent. The four arrays are passed to
                    // addTracks in this same order: files, titles, descriptions, track types.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // Saves only when asked and the filename is not empty. A missing filename also
                    // passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander copies the current playlist's id, title, author, image
                            // URL, description and link before tracks are added and build() is
                            // called.
                            expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (expander != null) {
                                expander.author = playlist.author;
                                expander.imageUrl = playlist.imageUrl;
                                expander.description = playlist.description;
                                expander.link = playlist.link;
                                expandedPlaylist = expander.addTracks(
                                        resources.getStringArray(filesResId),
                                        resources.getStringArray(titlesResId),
                                        resources.getStringArray(descriptionsResId),
                                        resources.getStringArray(trackTypesResId))
                                        .build();
                            }
                        }
                    }

                    // As in LOAD, expander cancellation takes precedence over a null result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // Called with the expanded playlist, before currentPlaylist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        Intent playlistExpandedIntent = new Intent();
                        playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(playlistExpandedIntent);

                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {

                // Set here as well as inside savePlaylist, so a missing playlist or filename still
                // passes through SAVING before ending in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Returns null unless the file loads, is neither cancelled nor failed, and is young enough.
     * The outcome is left in status for the broadcast in onHandleIntent.
     */
    private Playlist loadPlaylist(String filename, long maxFileAgeMillis) {
        Playlist result = null;
        playlistStorage = new Playlist.PlaylistFile();
        if (playlistStorage != null)
            try {
                // The time is read before loading, so the load's own duration does not count
                // toward the file's age.
                long currentTime = System.currentTimeMillis();

                playlistStorage.load(this, filename);

                if (!playlistStorage.isCancelled() && !playlistStorage.isFailed()) {
                    long fileAge = currentTime - playlistStorage.lastModified;
                    // Example: with the one-day limit, a file modified two days ago has a fileAge
                    // of 172,800,000, which exceeds 86,400,000, so it is STALE. A negative age,
                    // meaning a modification time ahead of the clock, is also STALE. A limit of 0
                    // or less skips the check.
                    if (maxFileAgeMillis > 0 && (fileAge < 0 || fileAge > maxFileAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistStorage.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistStorage.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        return result;
    }

    /**
     * Only a save call that returns without an IOException counts as success. A null playlist, a
     * null or empty filename, or an IOException ends in ERROR_SAVING and an error broadcast
     * carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean saveSuccess = false;

        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Kept in playlistStorage so CANCEL can reach it, while onDestroy skips it as long
                // as status is SAVING.
                playlistStorage = new Playlist.PlaylistFile(playlist);

                if (playlistStorage != null) {
                    try {
                        playlistStorage.save(this, filename);
                        setStatus(PlaylistStatus.SAVED);

                        broadcastSaved(filename);

                        saveSuccess = true;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if (!saveSuccess) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit() writes synchronously on the calling thread, so readStatus in another context sees
     * the new value once setStatus returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        persistStatus(STATUS, status);
    }

    private void persistStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored; otherwise it maps the stored name back to
     * the enum with valueOf.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS))
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));

        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Builds a LOAD intent with a maximum age of 0, so the file is accepted whatever its age.
     */
    static Intent createLoadIntent(Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Podcast_1584720695_0ab2e62e6f_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    private void broadcastSaved(String filename) {
        Intent playlistSavedIntent = new Intent();
        playlistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(playlistSavedIntent);
    }

    /**
     * EXTRA_STATUS takes the current status field, so callers set the status before calling; a
     * null filename or id is left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Lets other classes build or match action strings that carry this prefix.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
