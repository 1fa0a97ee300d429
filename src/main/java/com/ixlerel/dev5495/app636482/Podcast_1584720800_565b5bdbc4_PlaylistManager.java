package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that loads, expands and saves a {@link Playlist}
 * on a separate handler thread.<br/>
 * <br/>
 * Helper methods are available to assist:
 * <ul>
 *     <li><code>isExpanding(context)</code>
 *     <li><code>isLoadingOrExpanding(context)</code>
 *     <li><code>isSavingOrExpanding(context)</code>
 *     <li><code>getStatus(context)</code> - returns the status of the PlaylistManager.
 *     <li><code>createLoadIntent(context, filename)</code> -
 *     Factory to create Intent to begin loading a cached playlist file.
 * </ul>
 * <br/>
 * Note: the following Intent action extras may be referenced while processing an action:
 * <ul>
 *     <li><em>com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID</em>
 *     stores a resource ID of a resources.getStringArray() value. E.g. R.array.whatever.</li>
 *     <li><em>com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID</em>
 *     stores a resource ID of a resources.getStringArray() value. E.g. R.array.whatever.</li>
 *     <li><em>com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID</em>
 *     stores a resource ID of a resources.getStringArray() value. E.g. R.array.whatever.</li>
 *     <li><em>com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID</em>
 *     stores a resource ID of a resources.getStringArray() value. E.g. R.array.whatever.</li>
 *     <li><em>com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME</em>
 *     stores the name of the local/cached playlist file.</li>
 *     <li><em>com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS</em>
 *     stores the maximum age of the cached file in milliseconds. A value of 0 or less disables the age check.</li>
 *     <li><em>com.ixlerel.dev5495.app636482.PlaylistManager.extra.PLAYLIST_ID</em>
 *     ID of the {@link Playlist}</li>
 *     <li><em>com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING</em>
 *     If true, indicates that the expanded playlist should be saved to the
 *     file name passed in the com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME extra.</li>
 * </ul>
 *<br/>
 * These Intent action constants here are broadcasted during processing:
 * <ul>
 *     <li>PlaylistManager.broadcast.PLAYLIST_LOADED</li>
 *     <li>PlaylistManager.broadcast.PLAYLIST_NOT_LOADED</li>
 *     <li>PlaylistManager.broadcast.PLAYLIST_EXPANDED</li>
 *     <li>PlaylistManager.broadcast.PLAYLIST_SAVED</li>
 *     <li>PlaylistManager.broadcast.ERROR</li>
 * </ul>
 * These Intent action constants may sent to processing service:
 * <ul>
 *     <li>PlaylistManager.action.LOAD</li>
 *     <li>PlaylistManager.action.EXPAND</li>
 *     <li>PlaylistManager.action.SAVE</li>
 *     <li>PlaylistManager.action.CANCEL</li>
 * </ul>
 *
 * Also see {@link AudioService} for more information.
 *
 * @see	IntentService
 * @see	Playlist
 *
 */
public class Podcast_1584720800_565b5bdbc4_PlaylistManager extends IntentService {

// ===========================================================
// Constants
// ===========================================================
	private static final String APP_PREFIX = "com.ixlerel.dev5495.app636482.PlaylistManager.";

	private static final String EXTRA_PREFIX = APP_PREFIX + "extra.";

	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	/**
	 * Actions and broadcasts use this longer prefix, while extras use APP_PREFIX, so receivers
	 * must match the two families separately.
	 */
	private static final String MANAGER_PREFIX = "com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.";

	/**
	 * Status is persisted under this preferences file so the static helpers can read it from any
	 * context without a running service instance.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager";

	private static final String PREF_STATUS = "STATUS";

	static final String ACTION_PREFIX = MANAGER_PREFIX + "action.";

	static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
	static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

	private static final String BROADCAST_PREFIX = MANAGER_PREFIX + "broadcast.";

	static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

// ===========================================================
// Fields
// ===========================================================

	/**
	 * current loaded Playlist
	 */
	private static Playlist currentPlaylist;

	/**
	 * Set from the main thread in onStartCommand and read on the worker thread in onHandleIntent,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private volatile Playlist.PlaylistFile playlistFile;

	private volatile Playlist.PlaylistExpander playlistExpander;

// ===========================================================
// Constructors
// ===========================================================

	/**
	 * constructor
	 */
	public Podcast_1584720800_565b5bdbc4_PlaylistManager() {
		super("Podcast_1584720800_565b5bdbc4_PlaylistManager");
	}

// ===========================================================
// Getter & Setter
// ===========================================================

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

// ===========================================================
// Methods from SuperClass/Interfaces
// ===========================================================

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// An in-progress save is left to finish so a partly written cache file is less likely;
		// loads are marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// IntentService queues intents and runs them one at a time, so CANCEL is acted on here, on
		// arrival, rather than waiting behind the work it should stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		// The CANCEL intent is still queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}
			final Playlist playlist = loadPlaylist(filename, maxAgeMs);

			// Checked after loading because a CANCEL may arrive while loadPlaylist runs; a
			// playlist loaded meanwhile is dropped and no LOADED broadcast is sent.
			if (cancelled	||
				(playlistFile != null && playlistFile.isCancelled()) ||
				(playlistExpander != null && playlistExpander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				sendErrorBroadcast(filename, null);
				return;
			}

			if (playlist != null) {

				sendLoadedBroadcast(filename, playlist);

			} else {

				final Intent playlistNotLoadedIntent = new Intent();
				playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
				// ERROR_LOADING, so receivers can tell why nothing was loaded.
				playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
				playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(playlistNotLoadedIntent);

			}

		} else if (ACTION_EXPAND.equals(action)) {

			setStatus(PlaylistStatus.EXPANDING);

			Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			if (playlist != null) {
				playlistId = playlist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			}

			final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test; savePlaylist then rejects it and broadcasts
			// ERROR_SAVING after the EXPANDED broadcast.
			final boolean saveAfterExpanding = (!"".equals(filename) &&
				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlist.id);
				return;
			} else if (playlist != null) {
				Resources resources = getResources();
				if (resources != null) {
					Playlist.PlaylistExpander expander = playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
					if (expander != null) {
						// Each array extra defaults to 0, and a resource ID of 0 makes
						// getStringArray throw, so callers must supply all four IDs.
						String[] files = resources.getStringArray(fileResId);
						String[] titles = resources.getStringArray(titleResId);
						String[] descriptions = resources.getStringArray(descriptionResId);
						String[] trackTypes = resources.getStringArray(trackTypeResId);
						expander.author = playlist.author;
						expander.imageUrl = playlist.imageUrl;
						expander.description = playlist.description;
						expander.link = playlist.link;
						expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
							.build();

					}
				}
			}

			// The expander may have been cancelled from onStartCommand while building; that wins
			// over a non-null result.
			if (playlistExpander != null && playlistExpander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				sendErrorBroadcast(null, playlistId);
				return;
			} else if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is handed the expanded playlist, which also becomes currentPlaylist
				// in sendExpandedBroadcast.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				sendExpandedBroadcast(expandedPlaylist);
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				sendErrorBroadcast(null, playlistId);
			}

		} else if (ACTION_SAVE.equals(action)) {

			setStatus(PlaylistStatus.SAVING);

			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(getCurrentPlaylist(), filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	/**
	 * Load a cached playlist file and build a Playlist from it.
	 *
	 * @param filename The filename to use for the cache
	 * @param maxAgeMs Maximum age of the cached file in milliseconds
	 * @return Playlist instance or null if none exists
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMs) {
		Playlist playlist = null;
		// Stored in the field before loading so onStartCommand or onDestroy can mark this file
		// cancelled mid-load.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null) {
			try {
				final long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
					// Age uses the time taken before loading. A negative age, a file stamped in
					// the future, counts as stale unless the check is off.
					long age = now - playlistFile.lastModified;
					// Example: maxAgeMs 86400000 and a file modified 90000000 ms ago gives STALE
					// and a null playlist.
					if (maxAgeMs <= 0 || (age >= 0 && age <= maxAgeMs)) {
						playlist = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistFile.isFailed()) {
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
	 * Save a playlist as a cached playlist file
	 * @param playlist The current playlist
	 * @param filename The filename to use for the cache
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets onStartCommand and onDestroy see the file being saved.
		playlistFile = new Playlist.PlaylistFile(playlist);
		if (playlistFile != null) {
			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when save threw IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREF_STATUS, status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit() writes synchronously so getStatus in another component sees the new
				// status right away.
				editor.commit();
			}
		}
	}

	/**
	 * Get the current status of PlaylistManager
	 *
	 * @return Namely PlaylistStatus.UNKNOWN if the status has yet been set
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
			final String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException if the stored name no longer matches a
			// PlaylistStatus constant.
			status = PlaylistStatus.valueOf(s);
		}
		return status;
	}

// ===========================================================
// Methods
// ===========================================================

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent to load a locally cached playlist file, and convert it to a Playlist
	 * instance.
	 *
	 * @param context any context
	 * @param filename The filename to use for the cache
	 * @return Intent that loads the file without an age check
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Podcast_1584720800_565b5bdbc4_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 disables the age check, so any existing cached file is accepted.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Broadcast PLAYLIST_LOADED message and make the loaded Playlist the current one.
	 *
	 * @param filename The filename the Playlist was loaded from
	 * @param playlist The loaded Playlist
	 */
	private void sendLoadedBroadcast(String filename, Playlist playlist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Sets the shared static playlist before broadcasting, so receivers that call
		// getCurrentPlaylist see the new one.
		currentPlaylist = playlist;
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast PLAYLIST_EXPANDED message and make the expanded Playlist the current one.
	 *
	 * @param expandedPlaylist The expanded Playlist
	 */
	private void sendExpandedBroadcast(Playlist expandedPlaylist) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		currentPlaylist = expandedPlaylist;
		intent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast PLAYLIST_SAVED message.
	 *
	 * @param filename The filename the Playlist was saved to
	 */
	private void sendSavedBroadcast(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast an error.
	 *
	 * @param filename The filename to use for the cache - optional
	 * @param playlistId The ID of the Playlist - optional
	 */
	@SuppressWarnings("SameParameterValue")
	private void sendErrorBroadcast(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status set just before the call, which tells receivers which operation
		// failed or was cancelled.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * @return the prefix shared by the actions and broadcasts of this service
	 */
	public static String getPrefix() {
		return MANAGER_PREFIX;
	}
}
