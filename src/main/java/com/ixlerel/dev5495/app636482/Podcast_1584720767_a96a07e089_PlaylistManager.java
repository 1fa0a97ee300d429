/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * It reports each outcome as a local broadcast and stores a status name in private shared
 * preferences, which other components poll through readStatus and the is... helpers. A LOAD reads
 * a file through Playlist.PlaylistFile, checks its age and publishes the result as the static
 * current playlist. EXPAND builds a larger playlist from that current one plus four string-array
 * resources, and may save it. SAVE writes the current playlist to a file. CANCEL is acted on in
 * onStartCommand, on the main thread, by flagging the running loader or expander and the cancelled
 * field that onHandleIntent checks.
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

public class Podcast_1584720767_a96a07e089_PlaylistManager extends IntentService {
    // Action names for service to listen to.
    private static final String ACTION_LOAD   = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE   = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.action.CANCEL";

    // Actions to broadcast.
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED     = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Sent when a load ends without a playlist and was not cancelled; its STATUS extra is then
     * NOT_FOUND, STALE or ERROR_LOADING, as set in loadPlaylist.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED      = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED   = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Sent for bad input, cancellation and expand or save failures; it carries STATUS and, only
     * when non-null, the filename and playlist id.
     */
    private static final String ACTION_BROADCAST_ERROR               = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.broadcast.ERROR";

    // Parameters for actions.
    private static final String EXTRA_FILES_RES_ID                = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID               = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID         = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID          = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_FILENAME                    = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID                 = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Read only when the EXPAND filename is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING        = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * A missing value defaults to 86400000 ms, which is 24 hours; zero or less turns off the
     * staleness check.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS           = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS                      = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS";
    /**
     * Names the private preferences file that holds the status under the PREFS_STATUS key;
     * readStatus reads the same file from other components.
     */
    private static final String PREFS_PLAYLIST_MANAGER            = "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager";
    private static final String PREFS_STATUS                      = "STATUS";

    /**
     * Assigned in onCreate and used by every broadcast helper, so broadcasts stay within this
     * app's process.
     */
    private LocalBroadcastManager broadcaster;

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread. The loader field holds the PlaylistFile for both
     * loading and saving.
     */
    private volatile Playlist.PlaylistFile  loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written to preferences; broadcasts embed its name.
     */
    private volatile PlaylistStatus         status  = PlaylistStatus.UNKNOWN;
    private volatile boolean                cancelled;

    /**
     * Shared across intents and with other classes. It is set only by the loaded and expanded
     * broadcasts, and read by EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;
    
    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    public Podcast_1584720767_a96a07e089_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Podcast_1584720767_a96a07e089_PlaylistManager");
    }

	@Override
	public void onCreate(){
		super.onCreate();
		// onCreate runs before any start command, so broadcaster is ready before the first intent
		// is handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

    @Override
    public void onDestroy() {
        // Skipping the loader while SAVING lets an in-progress write finish, since savePlaylist
        // reuses the loader field. The expander is cancelled whenever it is pending or running.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
            loader.state = Playlist.PlaylistFile.State.CANCELLED;
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Cancel is handled here because onHandleIntent processes intents in order, so a cancel
    	// queued behind a long load would arrive only after that load finished. The intent still
    	// goes to super, reaches onHandleIntent and does nothing there.
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
    		cancelled = true;
    		if (loader != null)
                loader.state = Playlist.PlaylistFile.State.CANCELLED;
    		if (expander != null)
                expander.cancel();
            stopSelf();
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
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                boolean loaded = false;

                // A missing or empty filename is reported as ERROR_LOADING with no playlist id.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, maxAge);
                // User may have cancelled in the meantime.
                if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    if (playlist != null) {
                        loaded = true;
                        broadcastPlaylistLoaded(playlist, filename);
                    }
                    // loadPlaylist returns null for stale, missing or failed files, and the
                    // not-loaded broadcast carries the status it set.
                    if (!loaded) {
                        broadcastPlaylistNotLoaded(filename);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                boolean saveAfterExpanding = false;
                setStatus(PlaylistStatus.EXPANDING);
                // Copying to a local keeps the same playlist for the whole build even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist playlist    = currentPlaylist;

                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String playlistId = playlist.id;

            	// Each id defaults to 0 when absent, which is never a valid resource, so
            	// getStringArray would throw Resources.NotFoundException; callers must supply all
            	// four ids.
            	final int filesResId        = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            	final int titlesResId       = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            	final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            	final int trackTypesResId   = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test, because "".equals(null) is false; savePlaylist
                // then rejects it with ERROR_SAVING.
                if (!"".equals(filename))
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist   = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                }
                else if (playlist != null) {
                    final Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field so onStartCommand and onDestroy can cancel it while
                        // addTracks runs.
                        expander = new Playlist.PlaylistExpander(
                                playlist.id, playlist.title);
                        if (expander != null) {

                            final String[] files = resources.getStringArray(filesResId);
                            final String[] titles = resources.getStringArray(titlesResId);
                            final String[] descriptions = resources.getStringArray(descriptionsResId);
                            final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.author = playlist.author;
                            expander.imageUrl = playlist.imageUrl;
                            expander.description = playlist.description;
                            expander.link = playlist.link;

                            // The four arrays are passed together, in the same order, as parallel
                            // per-track data.
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                if (expander != null && expander.isCancelled()) {
                    // User cancelled.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }
                // Order: the status becomes EXPANDED, AudioService is told, and the broadcast
                // publishes the new current playlist. Only then does the optional save run, moving
                // the status through SAVING to SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Given the expanded playlist.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    broadcastPlaylistExpanded(expandedPlaylist);
                    if (saveAfterExpanding)
                        savePlaylist(expandedPlaylist, filename);
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = currentPlaylist;
                final String filename   = intent.getStringExtra(EXTRA_FILENAME);
                // A null current playlist or a missing filename ends in ERROR_SAVING inside
                // savePlaylist.
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Returns a playlist only when the file reads without failure or cancel and is fresh enough;
     * in that case the status becomes FRESH and AudioService is told. Every other path returns
     * null after setting a status; a cancelled read leaves it at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        boolean freshlyLoaded = false;

        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before the read, so the read's own duration does not add to
                // the file's age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Example: with maxAgeMillis 86400000 and lastModified 90000000 ms before now,
                    // age is 90000000, which exceeds the limit, so the file is STALE and null is
                    // returned. A negative age, meaning a future timestamp, is also stale unless
                    // maxAgeMillis is zero or less.
                    long age = now - loader.lastModified;
                    // Consider file stale if expiration time set and exceeded.
                    if (maxAgeMillis <= 0L || (age >= 0L && age <= maxAgeMillis)) {
                        // File fresh enough.
                        freshlyLoaded = true;
                    }
                    else {
                        freshlyLoaded = false;
                        setStatus(PlaylistStatus.STALE);
                    }
                    if (freshlyLoaded) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Validates the input, wraps the playlist in a new PlaylistFile held in loader, writes it, and
     * broadcasts SAVED or an ERROR_SAVING error.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // Set again here because the EXPAND path arrives with the status at EXPANDED.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // commit writes synchronously, so the stored value is in place before the following
        // broadcast goes out.
        putStatus(PREFS_STATUS, status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN if no status was ever written. valueOf throws IllegalArgumentException if
     * the stored name is not a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS))
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading, and as saving in isSavingOrExpanding, since an expansion may end with
        // a save.
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1584720767_a96a07e089_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so any file that reads without error is
        // accepted.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
	}

    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The current playlist is set before sending, so receivers that call getCurrentPlaylist
        // see the new one. playlist must be non-null because its id is read.
        setCurrentPlaylist(playlist);

        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // As in broadcastPlaylistLoaded, the current playlist is published before receivers are
        // notified.
        setCurrentPlaylist(playlist);

        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastPlaylistSaved(String filename) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(intent);
    }
    
	/**
	 * Matches the prefix of the action and broadcast strings above, but not the EXTRA keys, which
	 * lack the Podcast segment.
	 */
	public static String getActionPrefix() {
    	return "com.ixlerel.dev5495.app636482.Podcast_1584720767_a96a07e089.PlaylistManager.";
    }

}
