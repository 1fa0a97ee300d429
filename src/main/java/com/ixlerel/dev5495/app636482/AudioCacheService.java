/*
 * Keeps a per-playlist cache of downloaded audio files as an Android service. It tracks each URI's
 * state, path and downloaded flag in an AudioCacheMap and starts helper services to download,
 * save, load, merge and update cache files. It re-announces their outcomes as local broadcasts.
 * Work arrives through onStartCommand actions or direct calls on a bound instance, and results
 * come back later through four registered receivers that update the shared fields currentFileName,
 * loadingFileName, savingFileName, pendingFileName and the pending-download set. A counter keeps
 * the service in the foreground while downloads are active, and timestamps decide whether a save
 * is needed.
 */
package com.ixlerel.dev5495.app636482;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Instance fields describe one running service, but the cacheMaps registry is static, so maps
 * registered by one instance stay reachable through getMap after that instance is destroyed.
 */
public class AudioCacheService extends Service implements AudioCacheProvider {
    /**
     * Set in onCreate. Every receiver registration and every broadcast helper below goes through
     * it, so it must be assigned before any of them runs. LocalBroadcastManager only delivers
     * within this app process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    // Cache maps by playlist file name, shared by all service instances.
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * URIs whose terminal downloader or updater broadcast should call finishDownload. addPending
     * creates the set lazily and removePending sets it back to null once it is empty, so null
     * simply means nothing is pending.
     */
    private Set<String> pendingDownloads;

    /**
     * When non-null, it hears every status change, after the STATUS_CHANGE broadcast has already
     * been sent.
     */
    private AudioCacheProvider.StatusListener clientListener;

    /**
     * Handed to every AudioCacheMap this service creates or adopts, so deletions the map performs
     * report back here.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean ok) {
            // Success sends DELETED with the key and path. Failure sends ERROR with a localized
            // message that names the path, so listeners can show it directly.
            if (ok)
                broadcastDeleted(key, path);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Built at construction with the default size and delete callback, but without a status
     * listener. State changes made before onCreate attaches cacheStatusListener therefore produce
     * no broadcast.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(defaultSize(), deleteCallback);

    /**
     * Attached as the status listener of whichever map is current, so each state change in that
     * map reaches local receivers and the optional client.
     */
    private AudioCacheProvider.StatusListener cacheStatusListener = new AudioCacheProvider.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheState state) {
            // Stamping the change first makes hasPendingChanges true, so the next saveIfChanged or
            // finishDownload writes the new state even if no other change follows.
            markChanged();

            Intent intent = new Intent();

            intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);

            // The enum is sent by name so that a receiver can turn it back into the constant with
            // valueOf. The key goes in the FILE extra.
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.STATUS", state.name());
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.FILE", key);

            broadcastManager.sendBroadcast(intent);

            // The client is told after the broadcast, so both see the same order of states.
            if (clientListener != null)
                clientListener.onStatusChanged(key, state);
        }
    };

    /**
     * lastChangeMillis, lastSaveMillis and saveStartMillis drive hasPendingChanges. A finished
     * save stamps lastSaveMillis with the time the save started, not the time it ended. Example: a
     * save starts at 1000, a change comes at 1500 and SAVED arrives at 2000, so lastSave becomes
     * 1000 and 1500 > 1000 still reports pending changes.
     */
    private long lastChangeMillis;
    private long lastSaveMillis;
    private long saveStartMillis;

    /**
     * Name of the cache file whose save is in flight, or empty when there is none. startSave skips
     * a second save of the same name, and the saver receiver accepts only broadcasts that carry
     * this name.
     */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * Name of the cache file being loaded, or empty. startLoad skips a repeat load of the same
     * name, and the CANCELLED, FILE_NOT_FOUND and ERROR handlers only act on this name.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * A load that the saver receiver starts once the current save ends with any outcome; it is
     * empty when there is none. startLoad clears it when it loads that same name directly.
     */
    private String pendingFileName = "";
    /**
     * Playlist file whose map is cacheMap. It stays empty until selectFile picks one, and while it
     * is empty saveIfChanged has no name to save under.
     */
    private String currentFileName = "";

    /**
     * Size passed to every AudioCacheMap this class creates.
     */
    static int defaultSize() {
        return 1024;
    }

    /**
     * With a live instance the save runs at once, and only if something changed. Otherwise a
     * SAVE_CACHE intent carries ONLY_IF_CHANGED and no FILENAME, so the receiving instance falls
     * back to its own currentFileName. The application context keeps the intent from holding on to
     * the caller.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
            return;
        }

        Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(),
            AudioCacheService.class);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.ONLY_IF_CHANGED", true);
        context.startService(intent);
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder downloadNotificationBuilder;
    /**
     * Number of showForeground calls not yet matched by finishDownload. The service leaves the
     * foreground state when it drops to zero.
     */
    private int activeDownloads;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

        // Must equal the channel id used in notificationBuilder, or notifications on newer
        // platforms would target a channel that does not exist.
        final String AUDIO_CACHE_CHANNEL = "audio_cache";

        // Notification channels exist only from API 26. Older versions ignore the builder's
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel =
                    new NotificationChannel(AUDIO_CACHE_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            // Configure notification.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            // Set notification channel.
            notificationManager.createNotificationChannel(channel);
        }

        // These are steps to prevent cache from being emptied,
        // in case AudioCacheService is already running
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultSize(), deleteCallback);

        // Pass status listeners to newly created cache map.
        cacheMap.statusListener = cacheStatusListener;

        // Each receiver is registered only when its field is still null, which prevents a second
        // registration with the same manager. onDestroy unregisters and nulls all four receivers.
        // Every filter also requires CATEGORY_DEFAULT, which the helper services' broadcasts must
        // carry to match.
        if (downloaderReceiver == null) {
            IntentFilter downloadedFilter = new IntentFilter("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED");
            downloadedFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADING");
            downloadedFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS");
            downloadedFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED");
            downloadedFilter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR");
            downloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloadedFilter);
            }
        }

        // Resetting savingFileName means no save counts as in flight, so the first startSave for
        // any name goes ahead.
        if (saverReceiver == null) {
            IntentFilter savedFilter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCacheSaver.broadcast.SAVED");
            savedFilter.addAction("com.ixlerel.dev5495.app636482.AudioCacheSaver.broadcast.CANCELLED");
            savedFilter.addAction("com.ixlerel.dev5495.app636482.AudioCacheSaver.broadcast.ERROR");
            savedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, savedFilter);
                savingFileName = "";
            }
        }

        // Resetting loadingFileName lets the first startLoad of any name start the loader.
        if (loaderReceiver == null) {
            IntentFilter loadedFilter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast.LOADED");
            loadedFilter.addAction("com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loadedFilter.addAction("com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast.CANCELLED");
            loadedFilter.addAction("com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast.ERROR");
            loadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loadedFilter);
                loadingFileName = "";
            }
        }

        // Receives the outcome of requestUpdate, where the updater writes a finished download into
        // the stored cache of a playlist that is not current.
        if (updaterReceiver == null) {
            IntentFilter setDownloadedFilter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCacheUpdater.broadcast.SAVED");
            setDownloadedFilter.addAction("com.ixlerel.dev5495.app636482.AudioCacheUpdater.broadcast.CANCELLED");
            setDownloadedFilter.addAction("com.ixlerel.dev5495.app636482.AudioCacheUpdater.broadcast.ERROR");
            setDownloadedFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, setDownloadedFilter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Actions not listed below, and SET_ITEM, do nothing and still return START_NOT_STICKY.
        final String action = intent.getAction();
        if (action.equals("com.ixlerel.dev5495.app636482.AudioCache.action.START")) {
            // All stuff to do at startup is done in onCreate.
        } else if (action.equals("com.ixlerel.dev5495.app636482.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFileName. If both are empty,
            // startSave ignores the request.
            String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;

            // The flag defaults to false, so an explicit SAVE_CACHE saves unconditionally.
            // requestSave sets it so that only changed caches are written.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.ixlerel.dev5495.app636482.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
                saveCache(fileName);

        } else if (action.equals("com.ixlerel.dev5495.app636482.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFileName as saving. startLoad ignores empty names
            // and a name that is already loading.
            String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0) &&
                (currentFileName != null && currentFileName.length() > 0))
                fileName = currentFileName;

            startLoad(fileName);
        } else if (action.equals("com.ixlerel.dev5495.app636482.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD")) {
            // FROM_URI is both the download source and the key in the cache map.
            String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.ixlerel.dev5495.app636482.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra(
                "com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT");
            // The return value is dropped here. Success or failure reaches listeners only through
            // broadcasts.
            download(uri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE")) {
            // A URI without the downloaded flag leaves the cache untouched.
            String uri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
            deleteCachedFile(uri);
        }

        // After the process is killed, the system does not restart the service unless a new start
        // intent arrives.
        return Service.START_NOT_STICKY;
    }

    /**
     * The counter rises before startForeground, so every call pairs with exactly one later
     * finishDownload. The fixed notification id means the progress updates replace this same
     * notification.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Saves under currentFileName only when a change is newer than the last completed save. With
     * an empty current name, startSave does nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            startSave(currentFileName, cacheMap);
        }
    }

    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    /**
     * Needs a non-empty name and a map, and skips the request while a save of that same name is in
     * flight. The saver intent carries only the file name, so the map is first put into the static
     * registry that getMap reads. saveStartMillis is taken now so markSaved can credit the save
     * with its start time.
     */
    private void startSave(String fileName, AudioCacheMap cacheMap) {
        if ((fileName != null && fileName.length() > 0) &&
            (cacheMap != null)) {
            if (!fileName.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);

                registerMap(fileName, cacheMap);
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.FILENAME", fileName);
                savingFileName = fileName;
                saveStartMillis = System.currentTimeMillis();
                // ContextCompat uses startForegroundService from API 26 and plain startService
                // before that.
                android.support.v4.content.ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Ignores empty names and a repeat of the load already in flight. Clearing a matching
     * pendingFileName stops the saver receiver from loading the same file a second time after the
     * next save.
     */
    final void startLoad(String fileName) {
        if ((fileName != null && fileName.length() > 0) &&
            (!fileName.equals(loadingFileName))) {
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ixlerel.dev5495.app636482.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);

            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    /**
     * Static registry keyed by playlist file name. A null map removes the entry, because
     * ConcurrentHashMap rejects null values. A null or empty name is ignored, so maps cannot be
     * registered under an empty current name.
     */
    public static void registerMap(String playlistFile, AudioCacheMap map) {
        if (playlistFile != null && playlistFile.length() > 0) {
            if (cacheMaps == null)
                cacheMaps = new ConcurrentHashMap<>();

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(playlistFile, map);
                } else {
                    cacheMaps.remove(playlistFile);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before the first registration, or when no map is registered
     * under that name.
     */
    public static AudioCacheMap getMap(String playlistFile) {
        if (playlistFile != null && playlistFile.length() > 0 && cacheMaps != null)
            return cacheMaps.get(playlistFile);

        return null;
    }

    /**
     * True only for a non-empty name that is not the current file and has no persisted notfound
     * flag. Example: with currentFileName "a" and the flag set for "b", the name "a" gives false,
     * "b" gives false and "c" gives true.
     */
    private boolean shouldLoadAndMerge(String playlistFile) {
        if (playlistFile.length() > 0) {
            boolean notFound = false;
            if (playlistFile.length() > 0) {
                // Same preferences file and key format that markNotFound writes. The flag persists
                // across service restarts.
                final SharedPreferences prefs = getSharedPreferences(AudioCacheService.class.getSimpleName(),
                    Context.MODE_PRIVATE);
                if (prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + playlistFile, false);
                }
            }

            if (!notFound && !playlistFile.equals(currentFileName))
                return true;
        }

        return false;
    }

    /**
     * The MERGE_AND_DELETE extra makes the loader receiver call mergeCacheFile on LOADED and
     * markNotFound on FILE_NOT_FOUND, instead of treating the result as the current file.
     */
    public final void loadAndMerge(String playlistFile) {
        if (shouldLoadAndMerge(playlistFile)) {
            // Load the file and merge it into the current cache.
            Intent intent = new Intent(this, AudioCacheLoader.class);

            intent.putExtra("com.ixlerel.dev5495.app636482.extra.FILENAME", playlistFile);
            intent.putExtra("com.ixlerel.dev5495.app636482.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }

    /**
     * Without a registered map, a fresh empty map is wired up, registered under the name and a
     * load is started. The later LOADED for this name calls back here with mergeCurrent true and
     * then finds a registered map. With a registered map, its callbacks are pointed at this
     * service, it optionally absorbs the old current map, and it becomes current. The old map
     * stays in the registry under its own name.
     */
    private void setCurrentFile(String playlistFile, boolean mergeCurrent) {
        AudioCacheMap map = getMap(playlistFile);
        if (map == null) {
            cacheMap = new AudioCacheMap(defaultSize(), deleteCallback);
            cacheMap.statusListener = cacheStatusListener;

            registerMap(playlistFile, cacheMap);
            startLoad(playlistFile);
        } else {
            // Update all references and callbacks.
            map.deleteCallback = deleteCallback;
            map.statusListener = cacheStatusListener;

            // Merge with current cache.
            if (mergeCurrent && (cacheMap != null && map != cacheMap))
                map.merge(cacheMap);

            cacheMap = map;
        }

        // The loader receiver accepts a non-merge LOADED only when its name equals
        // currentFileName, so this assignment is what lets the load started above be applied.
        currentFileName = playlistFile;
    }

    /**
     * Three cases. The same name returns at once. When a current name exists, its map is
     * re-registered and saved, and the new file becomes current without merging. When no name
     * exists yet, the unnamed map is merged into the new file's map, so items tracked before any
     * playlist was chosen are kept. With a null cacheMap, the else branch is skipped and the file
     * is set without merging.
     */
    public final void selectFile(String playlistFile) {
        if (playlistFile.length() > 0) {
            if (cacheMap != null) {
                if (playlistFile.equals(currentFileName)) {
                    // same file_name: do nothing.
                    return;
                } else if ((currentFileName != null && currentFileName.length() > 0)) {
                    // There is already a previous cache:
                    // NOTE: cacheMap is always at least an empty cache map!
                    registerMap(currentFileName, cacheMap);
                    // Saved before setCurrentFile swaps cacheMap, so the old file's save uses the
                    // map that was registered under it just above.
                    saveCache(currentFileName);
                } else {
                    // There is no previous cache:
                    // Load new file and merge with current cache.
                    setCurrentFile(playlistFile, true);
                    return;
                }
            }

            setCurrentFile(playlistFile, false);
        }
    }

    /**
     * Applies downloader broadcasts to the current map when the broadcast's AUDIO_CACHE_FILENAME
     * names the current playlist, or when the key is already in the current map. DOWNLOADED also
     * forwards the result to other playlists' stored caches through requestUpdate.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            boolean isCurrentFile = false;

            // Broadcast is for current file?
            final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.AUDIO_CACHE_FILENAME");
            // Downloads started while another playlist was current carry that file name, so
            // isCurrentFile tells them apart.
            if (fileName != null && fileName.equals(currentFileName))
                isCurrentFile = true;

            // Marking the key pending here means its later DOWNLOADED, CANCELLED or ERROR calls
            // finishDownload, even when no download call on this instance queued it.
            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH");

                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                        addPending(key);

                        broadcastDownloading(key, path);
                    }
                }
            }

            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");

                if (key != null && key.length() > 0) {
                    // The downloaded flag is set before the state. A listener woken by the
                    // DOWNLOADED state then already sees isCached return true.
                    if (isCurrentFile || cacheMap.contains(key)) {
                        final String path = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH");

                        // Policy: indicate in cache map whether the key and path are available
                        // locally or remotely.
                        cacheMap.setDownloaded(key, true);

                        // Flag entry as 'downloaded'.
                        cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // The caller's PendingIntent is fired only after the flag and state are
                        // updated. A cancelled PendingIntent is ignored, and the rest of the
                        // handling still runs.
                        boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignore) {
                                }
                            }
                        }

                        // Finish the download if it was started for the current file or by this service.
                        boolean finish = (isCurrentFile || isPending(key));

                        // Notify others that download has been concluded.
                        removePending(key);
                        // DOWNLOADED goes out before finishDownload, so listeners hear about the
                        // file before the possible save and the removal of the foreground
                        // notification.
                        broadcastDownloaded(key, path);

                        if (finish)
                            finishDownload();
                    }

                    // This runs even when the key also matched the current map. The playlist that
                    // started the download then gets the result written into its own stored cache.
                    // requestUpdate returns early when fileName, key or path is empty.
                    if (!isCurrentFile) {
                        // Broadcast was not for current file;

                        // Update cache map of the broadcast's file with information about the
                        // file that was downloaded.
                        final String path = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH");

                        requestUpdate(fileName, key, path, intent);
                    }
                }

                return;
            }

            // Progress only updates the shared notification. No cache state changes and no local
            // broadcast is sent.
            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        final long progressBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.PROGRESS_BYTES", 0);
                        final long totalBytes = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH");
                        // The notification text is the last path segment, for example
                        // "/data/cache/a.mp3" gives "a.mp3".
                        final String title = (path != null ? fileNameOf(path) : "");

                        final Notification notification = notificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                        // Uses the same id as startForeground, so the foreground notification is
                        // updated in place rather than a second one being posted.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }

                return;
            }

            // Sets CANCELLED and may finish, but sends no AudioCache-level DOWNLOADED or ERROR
            // broadcast of its own.
            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                        // Finish the download if it was started for the current file or by this service.
                        boolean finish = (isCurrentFile || isPending(key));

                        removePending(key);

                        if (finish)
                            finishDownload();
                    }
                }

                return;
            }

            // A non-empty ERROR_MESSAGE is sent together with the key. Otherwise a generic ERROR
            // goes out with neither key nor message.
            if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    if (isCurrentFile || cacheMap.contains(key)) {
                        cacheMap.setState(key, CacheItem.CacheState.ERROR);

                        final String message = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(key, message);
                        } else
                            broadcastError();

                        // Finish the download if it was started for the current file or by this service.
                        boolean finish = (isCurrentFile || isPending(key));

                        removePending(key);

                        if (finish)
                            finishDownload();
                    }
                }

                return;
            }
        }
    }

    /**
     * Matches updater broadcasts by key alone, with no playlist check. Each outcome calls
     * finishDownload only when the key is pending, so updates for keys that this service never
     * counted leave the foreground counter alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Autoplay is fired here as well, because for downloads belonging to another playlist
            // the downloader branch above did not fire it.
            if ("com.ixlerel.dev5495.app636482.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.KEY");

                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignore) {
                            }
                        }
                    }

                    // Both branches announce DOWNLOADED. Only a pending key is removed and counted
                    // as finished.
                    boolean finish;
                    if (isPending(key)) {
                        finish = true;
                        removePending(key);
                        broadcastDownloaded(key, path);
                    } else {
                        finish = false;
                        broadcastDownloaded(key, path);
                    }

                    if (finish)
                        finishDownload();
                }
            }

            // A cancelled update only settles the counter for pending keys and sends no broadcast.
            if ("com.ixlerel.dev5495.app636482.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean finish;

                    if (isPending(key)) {
                        finish = true;
                        removePending(key);
                    } else {
                        finish = false;
                    }

                    if (finish)
                        finishDownload();
                }
            }

            // Handled like a cancellation, with no error broadcast, so listeners are not told that
            // the other playlist's update failed.
            if ("com.ixlerel.dev5495.app636482.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.KEY");

                if (key != null && key.length() > 0) {
                    boolean finish;

                    if (isPending(key)) {
                        finish = true;
                        removePending(key);
                    } else {
                        finish = false;
                    }

                    if (finish)
                        finishDownload();
                }
            }
        }
    }

    /**
     * Acts only on broadcasts naming the save in flight; broadcasts from an older or foreign save
     * are ignored. Every outcome clears savingFileName and then starts a pending load, so a load
     * queued behind a save runs whatever the save's result.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");

                // Only consume broadcast if it matches the filename that this class is waiting on.
                if (fileName != null && fileName.equals(savingFileName)) {
                    // Only a successful save moves lastSaveMillis. After a cancel or an error the
                    // changes stay pending and are written by the next saveIfChanged.
                    markSaved();

                    broadcastSaved(fileName);

                    savingFileName = "";

                    // If a load was pending.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev5495.app636482.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");

                // Only consume broadcast if it matches the filename that this class is waiting on.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastCancelled(fileName);
                    savingFileName = "";

                    // If a load was pending.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev5495.app636482.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");

                // Only consume broadcast if it matches the filename that this class is waiting on.
                if (fileName != null && fileName.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";

                    // If a load was pending.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Writes a persistent notfound flag for the name, which shouldLoadAndMerge reads in this and
     * later runs. A null or empty name is ignored. apply() commits to memory at once and writes to
     * disk in the background.
     */
    private static void markNotFound(Context context, String playlistFile) {
        if (playlistFile != null && playlistFile.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences(AudioCacheService.class.getSimpleName(),
                Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + playlistFile, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Separates merge loads, which carry MERGE_AND_DELETE, from loads of the current file. Only
     * the latter touch loadingFileName or send CANCELLED or error broadcasts.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
                if (fileName != null && fileName.length() > 0) {
                    // A merge result is applied whichever file is being loaded, and
                    // loadingFileName is left alone. markChanged and LOADED happen only when
                    // mergeCacheFile actually found a map.
                    final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5495.app636482.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge was pending.
                        if (mergeCacheFile(fileName)) {
                            markChanged();

                            broadcastLoaded(fileName);
                        }
                    } else if (fileName.equals(currentFileName)) {
                        // fileName must be equal to loadingFileName and currentFileName;
                        setCurrentFile(fileName, true);

                        // If a load was pending.
                        if (fileName.equals(pendingFileName))
                            pendingFileName = "";

                        markChanged();

                        broadcastLoaded(fileName);

                        // Cleared last, so until this point a repeat startLoad for the same file
                        // is still suppressed.
                        loadingFileName = "";
                    }
                }
            }

            if ("com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");

                // A cancelled merge load is neither matched nor marked, so it can be tried again.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    // fileName must be equal to loadingFileName and currentFileName;
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }

            if ("com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");

                final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5495.app636482.extra.MERGE_AND_DELETE", false);
                // A missing merge file is flagged for good, so shouldLoadAndMerge never asks for
                // it again.
                if (mergeAndDelete) {
                    // Mark merge file as not found.
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // fileName must be equal to loadingFileName and currentFileName;
                        // NOTE: do not set current filename or it must be reset.

                        // Counter-intuitive, but we consider a 'file not found' a conclusion
                        // of the loading, and broadcast the error.
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }

            // Errors in merge loads are dropped without setting the notfound flag, so a later
            // loadAndMerge may retry that file.
            if ("com.ixlerel.dev5495.app636482.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");

                final boolean mergeAndDelete = intent.getBooleanExtra("com.ixlerel.dev5495.app636482.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // fileName must be equal to loadingFileName and currentFileName;
                        // NOTE: do not set current filename or it must be reset.
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    void markChanged() {
        lastChangeMillis = System.currentTimeMillis();
    }

    void markSaved() {
        lastSaveMillis = saveStartMillis;
    }

    /**
     * Example: both stamps start at 0, giving false. markChanged at 5000 makes it true, and a save
     * that started at 6000 and then succeeds makes it false again.
     */
    boolean hasPendingChanges() {
        return (lastChangeMillis > lastSaveMillis);
    }

    /**
     * ArraySet ignores duplicates, so a key added by both download and a DOWNLOADING broadcast is
     * stored once and removed by a single removePending.
     */
    private void addPending(String key) {
        if (pendingDownloads == null)
            pendingDownloads = new android.support.v4.util.ArraySet<>();

        pendingDownloads.add(key);
    }

    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * Requires a name other than the current file and a map already registered under it. The
     * current map is merged into that map, which then becomes cacheMap and is registered under
     * currentFileName; an empty current name registers nothing. Its file is deleted from
     * app-private storage in the background, the name is flagged as not found and its registry
     * entry is dropped. Returns true only when a map was found.
     */
    boolean mergeCacheFile(String mergePlaylistFile) {
        if (mergePlaylistFile != null && mergePlaylistFile.length() > 0 &&
            (!mergePlaylistFile.equals(currentFileName))) {
            final AudioCacheMap mergeMap = getMap(mergePlaylistFile);
            if (mergeMap != null) {
                if (mergeMap != null) {
                    // Update all references and callbacks.
                    mergeMap.deleteCallback = deleteCallback;
                    mergeMap.statusListener = cacheStatusListener;

                    // Merge with current cache.
                    if (mergeMap != cacheMap && (cacheMap != null))
                        mergeMap.merge(cacheMap);

                    cacheMap = mergeMap;

                    // Ensure future requests to getMap(currentFileName) get this object instead of a newly
                    // created one (all subscribers must have the same instance).
                    registerMap(currentFileName, cacheMap);
                }

                // Delete file from disk.
                File mergeFile = getFileStreamPath(mergePlaylistFile);
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where plain cache file names are kept.
                final String mergePath = mergeFile.getAbsolutePath();

                if (mergeFile.exists())
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public void onDeleted(boolean ok) {
                            // No action necessary.
                        }
                    }).execute(mergePath);

                // Guarantee that 'mergeMap' can only be merged once, to avoid
                // re-loading a previous cache map and starting a chain of saves and loads...
                markNotFound(this, mergePlaylistFile);

                // Remove the entry holding 'mergeMap' from 'cacheMaps' hash map,
                // so that is eligible for garbage collection.
                if (mergePlaylistFile != null && mergePlaylistFile.length() > 0 && (cacheMaps != null))
                    cacheMaps.remove(mergePlaylistFile);

                return true;
            }
        }

        return false;
    }

    /**
     * Reports the map's downloaded flag and does not check that the file still exists on disk.
     * download does its own check of the file.
     */
    public final boolean isCached(String key) {
        return ((cacheMap != null) ? cacheMap.isDownloaded(key) : false);
    }

    public final boolean hasEntry(String key) {
        return ((cacheMap != null) ? cacheMap.contains(key) : false);
    }

    /**
     * Returns an empty string when there is no map, for example after onDestroy.
     */
    public final String getCacheDirectory() {
        return ((cacheMap != null) ? cacheMap.getDirectory() : "");
    }

    /**
     * The path of a file of the given bare name in the cache directory.
     */
    public final String getFilePath(String fileName) {
        // Joins the directory and the bare name with the platform separator.
        return new File(getCacheDirectory(), fileName).getPath();
    }

    /**
     * Setting the set back to null when it empties keeps isPending false and lets addPending start
     * a fresh set.
     */
    void removePending(String key) {
        if (pendingDownloads != null &&
            pendingDownloads != null) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty())
                pendingDownloads = null;
        }
    }

    /**
     * Never forced and without a PendingIntent. Autoplay can still be requested, but with no
     * intent to fire it does nothing.
     */
    public final boolean enqueueDownload(String uri, boolean autoplay) {
        return download(uri, false, autoplay, null);
    }

    /**
     * Returns true at once if the URI is already pending. Otherwise the foreground notification is
     * shown before any check, and each showing is matched by a finishDownload call, at once when
     * nothing is queued, or else when a terminal broadcast arrives for a pending or current-file key.
     */
    public final boolean download(String uri, boolean force, boolean autoplay, PendingIntent pendingIntent) {
        if (isPending(uri))
            return true;

        // The shared builder is reset to empty text so an old file name from a progress update
        // does not linger.
        final NotificationCompat.Builder builder = notificationBuilder();
        final Notification notification = builder.setContentText("").build();
        showForeground(notification);

        if (cacheMap != null && uri != null && uri.length() > 0) {
            // Do not rely on cache map and check again.
            if (!force && cacheMap.isDownloaded(uri)) {
                // A cached entry counts only if its file is still on disk. Otherwise the code
                // falls through and downloads it again. Each early return here is paired with
                // finishDownload to undo showForeground.
                final String path = cacheMap.getPath(uri);
                if ((new File(path)).exists()) {
                    cacheMap.setState(uri, CacheItem.CacheState.READY);
                    broadcastAlreadyInCache(uri, path);
                    finishDownload();
                    return true;
                }
            }

            if (AppSettings.isStorageAvailable()) {
                // QUEUED is set before the downloader starts, so cancelDownload can already cancel
                // the entry at this point.
                cacheMap.setState(uri, CacheItem.CacheState.QUEUED);

                // Ensure cache dir exists
                (new File(cacheMap.getDirectory())).mkdirs();

                // Assign a path for the download
                final String filepath = cacheMap.createPath(uri);
                // The path is stored before the intent is built, and TO_PATH reads it back from
                // the map.
                cacheMap.setPath(uri, filepath);

                Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH", cacheMap.getPath(uri));
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", autoplay);

                // Downloader broadcasts echo this name, which lets FileDownloaderReceiver tell
                // whether a result belongs to the current playlist or should go to requestUpdate.
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TIMESTAMP", System.currentTimeMillis());

                if (pendingIntent != null) {
                    intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT",
                        pendingIntent);
                }

                // override media service setting
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.OVERWRITE", false);

                // Telling the downloader that text/html is unacceptable keeps an HTML error page
                // served at the audio URI from being stored as audio.
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                intent.putStringArrayListExtra("com.ixlerel.dev5495.app636482.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptable);

                startService(intent);

                // Added after the service start, so the terminal broadcast for this URI calls
                // finishDownload and balances this call's showForeground.
                addPending(uri);
                return true;
            }
        }

        // Reached with no map, an empty URI or unavailable storage. The foreground count is undone
        // at once and false is returned.
        finishDownload();
        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING entries are cancelled. The result arrives as a CANCELLED
     * broadcast, and FileDownloaderReceiver uses it to set the state and finish the download.
     */
    public final void cancelDownload(String uri) {
        if (cacheMap != null && uri != null && uri.length() > 0) {
            final CacheItem.CacheState state = cacheMap.getState(uri);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.ixlerel.dev5495.app636482.FileDownloader.action.CANCEL", null,
                    getApplicationContext(), FileDownloader.class);

                intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", uri);
                intent.putExtra("com.ixlerel.dev5495.app636482.extra.TIMESTAMP", System.currentTimeMillis());

                intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the key carries the downloaded flag, even when the path is empty and
     * nothing happens. A missing file only has its flags reset, with no DELETED broadcast. An
     * existing file is deleted in the background. Returns false when storage is unavailable or the
     * key is not flagged.
     */
    public final boolean deleteCachedFile(final String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (AppSettings.isStorageAvailable()) {
                if (cacheMap.isDownloaded(fromUri)) {
                    final String path = cacheMap.getPath(fromUri);
                    if (path != null && path.length() > 0) {
                        if ((new File(path)).exists()) {
                            // The map is captured now, so the later callback updates the map the
                            // file belonged to even if cacheMap has been switched by then.
                            final AudioCacheMap map = cacheMap;
                            new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                @Override
                                public void onDeleted(boolean ok) {
                                    if (ok) {
                                        // Policy: indicate in cache map that key and path are not available anymore.
                                        map.setDownloaded(fromUri, false);
                                        map.setState(fromUri, CacheItem.CacheState.READY);

                                        broadcastDeleted(fromUri, path);
                                    } else {
                                        broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                    }
                                }
                            }).execute(path);
                        } else {
                            cacheMap.setDownloaded(fromUri, false);
                            cacheMap.setState(fromUri, CacheItem.CacheState.READY);
                        }
                    }

                    return true;
                }
            }
        }

        return false;
    }

    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Example: "/a/b.mp3" gives "b.mp3", "a\\b.mp3" gives "b.mp3" and "b.mp3" comes back
     * unchanged. The backslash is only searched for when the path has no slash.
     */
    static String fileNameOf(String path) {
        if (path == null)
            return "";

        int fileNameIndex = path.lastIndexOf('/');
        if (fileNameIndex < 0)
            fileNameIndex = path.lastIndexOf('\\');
        if (fileNameIndex >= 0) {
            return path.substring(fileNameIndex + 1);
        }

        return path;
    }

    /**
     * Built once and reused, so the foreground notification and the progress updates share title,
     * icon and channel. Each caller only changes the text and the progress.
     */
    private NotificationCompat.Builder notificationBuilder() {
        if (downloadNotificationBuilder == null) {
            downloadNotificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return downloadNotificationBuilder;
    }

    /**
     * Sets or clears the downloaded flag of the key in the current map.
     */
    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null)
            cacheMap.setDownloaded(key, flag);
    }

    @Override
    public final int getRank(String key) {
        // Returns -1 when there is no current map.
        return ((cacheMap != null) ? cacheMap.getRank(key) : -1);
    }

    public final void setRank(String key, int rank) {
        if (cacheMap != null)
            cacheMap.setRank(key, rank);
    }

    @Override
    public final CacheItem.CacheState getState(String key) {
        return ((cacheMap != null) ? cacheMap.getState(key) : CacheItem.CacheState.NONE);
    }

    public final CacheItem getItem(String key) {
        // Returns an empty item rather than null when there is no map.
        return ((cacheMap != null) ? cacheMap.getItem(key) : CacheItem.empty());
    }

    public final void setState(String key, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setState(key, state);
    }

    public final void setRankAndState(String key, int rank, CacheItem.CacheState state) {
        if (cacheMap != null)
            cacheMap.setRankAndState(key, rank, state);
    }

    public final String getPath(String key) {
        return ((cacheMap != null) ? cacheMap.getPath(key) : "");
    }

    public final String getTempPath(String key) {
        return ((cacheMap != null) ? cacheMap.getTempPath(key) : "");
    }

    /**
     * Receivers are unregistered first, so no late broadcast acts on a half-destroyed service.
     * saveIfChanged must run before cacheMap is nulled, because startSave needs the map. The
     * callbacks are then detached, because the map can outlive the service in the static registry.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save the current cache if it changed.
        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * The counter is clamped at zero, so surplus calls never push it negative. Example: two queued
     * downloads give 2. The first finish leaves 1 and keeps the notification, and the second
     * reaches 0, saves if changed and removes the notification.
     */
    void finishDownload() {
        // Leave the foreground state once no downloads are active.
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new WeakBinder built around this service.
        return new WeakBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    /**
     * Like the other broadcast helpers below, it sends through the local manager with
     * CATEGORY_DEFAULT and a URI or file name extra.
     */
    final void broadcastDownloading(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when download finds the file already present, instead of DOWNLOADING and DOWNLOADED.
     */
    private void broadcastAlreadyInCache(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastSaved(String playlistFile) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FILENAME", playlistFile);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String playlistFile) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FILENAME", playlistFile);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String playlistFile) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FILENAME", playlistFile);

        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String key, String path) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", key);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE extra and no key, unlike broadcastErrorMessage, which uses the same
     * action.
     */
    final void broadcastError() {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FILE", "");

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError. Receivers tell the two apart by the
     * ERROR_MESSAGE and FROM_URI extras.
     */
    final void broadcastErrorMessage(String key, String message) {
        Intent intent = new Intent();

        intent.setAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", key);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing unless the playlist name, the URI and the path are all non-empty.
     */
    void requestUpdate(String fileName, String uri, String path, Intent otherIntent) {
        // Broadcast was not for current file;
        // Update cache map of the given file with information about the
        // file that was downloaded.
        if (fileName == null || fileName.isEmpty())
            return;

        if (uri == null || uri.isEmpty())
            return;

        if (path == null || path.isEmpty())
            return;

        Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCacheUpdater.action.SET_DOWNLOADED", null,
            getApplicationContext(), AudioCacheUpdater.class);

        if (otherIntent != null) {
            // The downloader's extras are copied first, and the three explicit extras below are
            // written after them, so the name, key and path given here win over any copied value.
            intent.putExtras(otherIntent.getExtras());
        }

        intent.putExtra("com.ixlerel.dev5495.app636482.extra.AUDIO_CACHE_FILENAME", fileName);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.KEY", uri);
        intent.putExtra("com.ixlerel.dev5495.app636482.extra.PATH", path);

        // Started through ContextCompat like the saver. The result returns through
        // AudioCacheUpdaterReceiver.
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);
    }
}
