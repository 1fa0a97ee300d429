package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// Service for expanding a playlist and saving the expanded playlist locally.
// The service can be started with the following intents:
// - LOAD: loads the playlist from the cache. If available sends a broadcast
//         with the playlist ID.
// - EXPAND: expands the playlist and stores it as "current playlist".
// - SAVE: store the current playlist to the cache.
// - CANCEL: cancels loading, expanding or saving a playlist.
//
//
// Main application(s) can coordinate with the service using the following
// broadcasts:
// - PLAYLIST_LOADED: sent after a cached playlist was loaded, together with
//                    its PLAYLIST_ID.
// - PLAYLIST_NOT_LOADED: sent if no playlist could be loaded from the cache.
//                        The STATUS extra tells why.
// - PLAYLIST_EXPANDED: sent if a playlist had been expanded successfully. The
//                      expanded playlist is kept as the current playlist.
// - PLAYLIST_SAVED: sent once a playlist was stored in the cache.
// - ERROR: sent in case of any error. You can use the included STATUS extra
//          to better understand the error.
//
//
// The service performs one job at a time. CANCEL is also handled directly
// in onStartCommand.

public class Podcast_1584720837_2535d54de3_PlaylistManager extends IntentService {
    // -----------------------------------------------------------------------------
    
    // Prefix of the service's actions and broadcasts
    
    public static String getActionPrefix() {

        // The returned prefix ends in a dot; saveStatus and loadStatus strip that last character
        // to name the shared preferences file, so both must keep computing it the same way.
        return "com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.";
    }

    // -------------------------------------------------------------------------
    
    // The playlist manager holds the current play list.
    private static Playlist currentPlaylist;

    /**
     * The current playlist is static, so it outlives any single service instance and is shared
     * with every caller in the process.
     */
    static void setCurrentPlaylist(Playlist playlist) {

        Podcast_1584720837_2535d54de3_PlaylistManager.currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        
        return Podcast_1584720837_2535d54de3_PlaylistManager.currentPlaylist;
    }

    // -------------------------------------------------------------------------
    
    // The manager moves through a number of (partly asynchronous) states while
    // loading, expanding, and saving play lists. The status variable describes
    // these states.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Store and expander are volatile because onStartCommand and onDestroy touch them on the main
     * thread while onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistFile store;

    private volatile Playlist.PlaylistExpander expander;

    // The cancelled flag is set when a CANCEL intent aborts loading or
    // expansion of a playlist.
    private volatile boolean cancelled = false;

    /**
     * Every status change is also written to shared preferences, so other components can read the
     * last state through loadStatus even after this service is gone.
     */
    private void setStatus(PlaylistStatus status) {

        this.status = status;
        
        saveStatus("STATUS", status);
    }

    // The playlist manager broadcasts changes in state.
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    // -------------------------------------------------------------------------
    
    // Constructor
    public Podcast_1584720837_2535d54de3_PlaylistManager() {

        super("Podcast_1584720837_2535d54de3_PlaylistManager");
    }

    @Override
    public void onCreate() {
        
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        
        // A store that is saving is left alone on destroy so a write in progress is not marked
        // cancelled; only pending or running loads are cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isPending() || store.isRunning())) {
            
            store.state = Playlist.PlaylistFile.State.CANCELLED;
        }

        if (expander != null && (expander.isPending() || expander.isRunning())) {
            
            expander.cancel();
        }
        
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // CANCEL is acted on here, on the main thread, because onHandleIntent would only see it
        // after the current job finished; the intent is still queued and reaches an empty branch
        // there.
        if (intent != null && "com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            
            // The flag is never reset, so once set it makes every later LOAD or EXPAND in this
            // service instance report a cancel.
            cancelled = true;

            if (store != null) {
                
                store.state = Playlist.PlaylistFile.State.CANCELLED;
            }

            if (expander != null) {
                
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    // onHandleIntent runs on the IntentService's worker thread and dispatches
    // on the intent's action.
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if (intent != null) {
            
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME");
                
                // Without the extra the cached playlist may be at most one day old (86400000 ms =
                // 24 h); createLoadIntent passes 0, which accepts any age.
                long maxAge = intent.getLongExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                if (fileName == null || "".equals(fileName)) {
                    
                    // The filename cannot be null or empty. Abort.
                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(fileName, null);
                } else {
                    
                    // Try to load existing play list and report back to the activity whether
                    // loading was successful.
                    Playlist playlist = loadPlaylist(fileName, maxAge);

                    // A cancel is checked after loading returns, so a playlist read before the
                    // cancel arrived is thrown away and CANCELLED_LOADING is reported instead.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        
                        setStatus(PlaylistStatus.CANCELLED_LOADING);

                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        
                        Intent broadcast = new Intent();

                        broadcast.setAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is the one loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING, and tells the receiver why nothing was loaded.
                        broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS", status.name());
                        
                        broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", fileName);

                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        
                        if (playlist != null) {
                            
                            // Report back the fact that the play list
                            // has been loaded successfully
                            Intent broadcast = new Intent();

                            broadcast.setAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                            // The loaded playlist becomes current before the broadcast is sent, so
                            // receivers that read getCurrentPlaylist see it.
                            currentPlaylist = playlist;
                            
                            broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", fileName);

                            broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                Playlist old = currentPlaylist;

                if (old == null) {

                    // There is no current playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);

                    broadcastError(null, null);
                } else {

                    String oldPlaylistId = old.id;

                    // A missing resource id defaults to 0; getStringArray throws for an id it
                    // cannot find rather than returning an empty array.
                    int filesResId = intent.getIntExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID", 0);
                    
                    int titlesResId = intent.getIntExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descriptionsResId = intent.getIntExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int trackTypesResId = intent.getIntExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME");
                    
                    // A null filename still passes this test, but savePlaylist rejects null later
                    // and sends ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    
                    Playlist expandedPlaylist = null;

                    boolean cancelledBeforeExpanding = cancelled;

                    // Guard against cancellation
                    if (cancelledBeforeExpanding) {
                        
                        // The expander task was canceled before construction
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylistId);
                    } else if (old != null) {
                        
                        // Expand the current play list with the tracks from
                        // the given resource arrays.
                        Resources resources = getResources();

                        if (resources != null) {
                            
                            expander = new Playlist.PlaylistExpander(old.id, old.title);
                            
                            if (expander != null) {
                                
                                String[] files = resources.getStringArray(filesResId);

                                String[] titles = resources.getStringArray(titlesResId);

                                String[] descriptions = resources.getStringArray(descriptionsResId);

                                String[] trackTypes = resources.getStringArray(trackTypesResId);

                                // The expanded playlist inherits author, image URL, description
                                // and link from the old one; only the tracks come from the resource
                                // arrays.
                                expander.author = old.author;

                                expander.imageUrl = old.imageUrl;

                                expander.description = old.description;

                                expander.link = old.link;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // This check follows expand, so a cancel during expansion wins even if expand
                    // returned a playlist.
                    if (cancelledBeforeExpanding) {

                        // The cancellation has already been broadcast above
                    } else if (expander != null && expander.isCancelled()) {
                        
                        // The expander task was canceled during expansion
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, oldPlaylistId);
                    } else {
                        
                        if (expandedPlaylist != null) {
                            
                            setStatus(PlaylistStatus.EXPANDED);

                            // AudioService is told with the new playlist, before currentPlaylist
                            // is switched to it.
                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if (expandedPlaylist != null) {
                                
                                Intent broadcast = new Intent();

                                broadcast.setAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);

                                // The new playlist replaces the current one only on success; on
                                // error or cancel the old playlist stays current.
                                currentPlaylist = expandedPlaylist;
                                
                                broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);

                                broadcastManager.sendBroadcast(broadcast);
                            }

                            // Save the playlist to the local storage only if
                            // requested.
                            if (saveAfterExpanding) {
                                
                                savePlaylist(expandedPlaylist, fileName);
                            }
                        } else {
                            
                            // Could not expand the playlist; abort
                            setStatus(PlaylistStatus.ERROR_EXPANDING);

                            broadcastError(null, oldPlaylistId);
                        }
                    }
                }
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.SAVE".equals(action)) {

                setStatus(PlaylistStatus.SAVING);

                // SAVE takes whatever playlist is current; if none exists savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME"));
            } else if ("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.CANCEL".equals(action)) {
            }
        }
    }

    // ------------------------------------------------------------------------

    // Loading and saving of play lists.
    private Playlist loadPlaylist(final String fileName, long maxAge) {

        // The new store is kept in the field so a CANCEL or onDestroy can mark it cancelled while
        // it is open.
        store = new Playlist.PlaylistFile();

        Playlist playlist = null;

        // Try to load an existing play list.
        if (store != null) {
            
            try {
                
                // The time is taken before opening, so the time spent reading the file does not
                // count toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                
                store.load(this, fileName);

                if (!store.isCancelled() && !store.isFailed()) {
                    
                    // A cached play list older than maxAge is stale; a
                    // non-positive maxAge accepts any age.
                    long age = currentTimeMillis - store.lastModified;

                    // A timestamp in the future counts as stale too. Example: maxAge 86400000 with
                    // a playlist saved 90000000 ms ago gives STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        
                        // The playlist is read only after the age check passes, so a stale file is
                        // never parsed.
                        playlist = store.getPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (store.isFailed()) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                
                // No play list exists. A FileNotFoundException is not fatal.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                
                // There was a file system error.
                e.printStackTrace();
                
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, String fileName) {
        
        if (playlist == null || fileName == null || "".equals(fileName)) {
            
            setStatus(PlaylistStatus.ERROR_SAVING);

            broadcastError(fileName, null);
        } else {
            
            setStatus(PlaylistStatus.SAVING);

            // Replacing the store drops any reference to an earlier load, so later cancels affect
            // only this save.
            store = new Playlist.PlaylistFile(playlist);

            if (store == null) {
                
                return;
            } else {
                
                try {
                    
                    store.save(this, fileName);
                    
                    setStatus(PlaylistStatus.SAVED);

                    broadcastSaved(fileName);
                } catch (IOException e) {
                    
                    e.printStackTrace();
                    
                    setStatus(PlaylistStatus.ERROR_SAVING);

                    broadcastError(fileName, null);
                }
            }
        }
    }

    // Helper method to save the last status of the service in the shared
    // preferences. Note that more than one status can be saved.
    private void saveStatus(final String key, PlaylistStatus status) {
        
        // The preferences file is named after the action prefix without its final dot.
        SharedPreferences sharedPreferences = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (sharedPreferences != null) {
            
            SharedPreferences.Editor editor = sharedPreferences.edit();
            
            if (editor != null) {
                
                editor.putString(key, status.name());

                editor.commit();
            }
        }
    }

    // Helper methods
    static PlaylistStatus loadStatus(ContextWrapper contextWrapper) {

        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);

        if (sharedPreferences != null && sharedPreferences.contains("STATUS")) {
            
            // valueOf throws if the stored text is not a constant name, for example after a
            // constant has been renamed.
            ret = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return ret;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        
        return loadStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = loadStatus(contextWrapper);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        
        PlaylistStatus status = loadStatus(contextWrapper);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(android.content.Context context, String fileName) {
        
        Intent ret = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.action.LOAD", null, context, Podcast_1584720837_2535d54de3_PlaylistManager.class);

        ret.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", fileName);
        
        // A max age of 0 turns off the staleness check, so any cached playlist is accepted.
        ret.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return ret;
    }

    // Broadcast helper methods
    private void broadcastSaved(String fileName) {
        
        Intent broadcast = new Intent();

        broadcast.setAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fileName, String playlistId) {
        
        Intent broadcast = new Intent();

        broadcast.setAction("com.ixlerel.dev5495.app636482.Podcast_1584720837_2535d54de3.PlaylistManager.broadcast.ERROR");

        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        // The status sent is whatever setStatus last recorded, so callers must set the error
        // status before broadcasting.
        broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS", status.name());

        if (fileName != null) {
            
            broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", fileName);
        }

        if (playlistId != null) {
            
            broadcast.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(broadcast);
    }
}
