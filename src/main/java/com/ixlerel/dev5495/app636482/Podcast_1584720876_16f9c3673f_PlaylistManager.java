/*
 * Loads, expands and saves one podcast playlist on the IntentService worker thread, one action
 * intent at a time, and reports each outcome through local broadcasts. Loading sets the static
 * current playlist, expanding reads it and replaces it with a longer one built from array
 * resources, and saving writes it out, so an expand or save needs a prior load or
 * setCurrentPlaylist. Every step records a PlaylistStatus both in the volatile field and in
 * private SharedPreferences, which lets the static helpers report progress to any context. Cancel
 * intents are acted on in onStartCommand on the main thread, marking the active loader or expander
 * cancelled so the worker stops early.
 */
package com.ixlerel.dev5495.app636482;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast_1584720876_16f9c3673f_PlaylistManager extends IntentService
{
	// NOTE: the use of volatile is required as we might want to interrupt any long-running operation.
	private volatile PlaylistStatus			status = PlaylistStatus.UNKNOWN;
	/**
	 * File helper from the latest load or save; onDestroy and the cancel path reach it from the
	 * main thread to cut a load short.
	 */
	private volatile Playlist.PlaylistFile	playlistLoader;
	/**
	 * Expander created by the expand action, kept in a field so cancellation from the main thread
	 * can reach it while it builds.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	/**
	 * Set by a cancel intent and not reset anywhere here, so once set, later loads and expands
	 * handled by the same service instance report cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * Static so it outlives each service instance and can be shared with other code through the
	 * two accessors below.
	 */
	private static Playlist	currentPlaylist = null;

	public Podcast_1584720876_16f9c3673f_PlaylistManager()
	{
		super(Podcast_1584720876_16f9c3673f_PlaylistManager.class.getSimpleName());
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every outcome path sends through this manager; onCreate runs before any intent is
		// delivered, so it is set in time.
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// The loader field is reused for saving, so the SAVING check keeps a save in progress from
		// being marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (playlistLoader != null) &&
				(playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// NOTE: we do this to make sure that loading finishes sooner.
			playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
		}
		
		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// onStartCommand runs on the main thread, while onHandleIntent runs queued on the worker,
		// so a cancel handled here takes effect during the current job instead of waiting behind
		// it.
		if (intent != null)
		{
			final String action = intent.getAction();
			if (CANCEL_ACTION.equals(action))
			{
				cancelled = true;

				if (playlistLoader != null)
				{
					// NOTE: we do this to make sure that loading finishes sooner.
					playlistLoader.state = Playlist.PlaylistFile.State.CANCELLED;
				}

				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}

				stopSelf();
			}
		}
		
		// The cancel intent is still queued by super and later reaches onHandleIntent, which
		// ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (LOAD_ACTION.equals(action))
			{	
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				// default maximum age: one day
				final long millis = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, 86400000L);
				
				if ((filename == null) || ("".equals(filename)))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}
				
				Playlist playlist = loadPlaylist(filename, millis);

				// loadPlaylist leaves the status at LOADING when the loader was cancelled, so this
				// check is what records CANCELLED_LOADING.
				if (cancelled || ((playlistLoader != null) && (playlistLoader.isCancelled())) ||
						((playlistExpander != null) && (playlistExpander.isCancelled())))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before broadcasting so receivers reacting to the broadcast
						// already see the new playlist through getCurrentPlaylist.
						currentPlaylist = playlist;
						broadcastIntent.putExtra(FILENAME_EXTRA, filename);
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// With no cancellation, loadPlaylist has set STALE, NOT_FOUND or
					// ERROR_LOADING; the status extra lets receivers tell these apart.
					final Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(STATUS_EXTRA, status.name());
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			}
			else if (EXPAND_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Expansion works on whatever the last load or setCurrentPlaylist left here.
				final Playlist playlist = Podcast_1584720876_16f9c3673f_PlaylistManager.currentPlaylist;

				if (playlist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				final String playlistId = playlist.id;

				// Four array resource ids supply parallel lists of files, titles, descriptions and
				// track types for the expander.
				final int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
				final int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
				final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
				final int typeResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				// Saving is requested by the boolean extra; an empty filename turns it off, and a
				// missing one is later rejected by savePlaylist with ERROR_SAVING.
				final boolean saveAfterExpanding = (!"".equals(filename)) && intent
						.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);

				Playlist expandedPlaylist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlist.id);
					return;
				}
				else if (playlist != null)
				{
					final Resources res = getResources();
					if (res != null)
					{
						// The expander receives only id and title, so the remaining metadata is
						// copied across below to keep it on the expanded playlist.
						playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
						
						if (playlistExpander != null)
						{
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypes = res.getStringArray(typeResId);
							playlistExpander.author = playlist.author;
							playlistExpander.imageUrl = playlist.imageUrl;
							playlistExpander.description = playlist.description;
							playlistExpander.link = playlist.link;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// A cancel from the main thread can land while build() runs, so cancellation is
				// checked again after it returns.
				if ((playlistExpander != null) && (playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}

				if (expandedPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService learns of the expanded playlist before the broadcast goes out
					// and before the static field is replaced.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null)
					{
						final Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						Podcast_1584720876_16f9c3673f_PlaylistManager.currentPlaylist = expandedPlaylist;
						broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}

					if (saveAfterExpanding)
					{
						// Runs on the same worker thread and moves the status on to SAVED or
						// ERROR_SAVING, so after a save the stored status no longer reads
						// EXPANDED.
						savePlaylist(expandedPlaylist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistId);
					return;
				}
			}
			else if (SAVE_ACTION.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				
				// Saves whatever the current playlist is; a null playlist or filename ends in
				// ERROR_SAVING and an error broadcast.
				savePlaylist(currentPlaylist, filename);
			}
			else if (CANCEL_ACTION.equals(action))
			{
				// Cancellation is handled in onStartCommand().
			}
		}
	}

	/**
	 * Returns the playlist only when it loaded, was not cancelled and is fresh; every other case
	 * returns null with the status recorded, except cancellation, which the caller records.
	 * Example: millis 86400000 and a file modified two days earlier give elapsed 172800000 >
	 * millis, so STALE and null.
	 */
	private Playlist loadPlaylist(String filename, long millis)
	{
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null)
		{
			try
			{
				// Read before loading, so the time the load takes is not counted in the file's
				// age.
				final long now = System.currentTimeMillis();
				
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.isFailed())
				{
					final long elapsed = now - playlistLoader.lastModified;
					// A negative elapsed time, from a modification time later than now, is also
					// treated as stale.
					if ((millis > 0) && ((elapsed < 0) || (elapsed > millis)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (playlistLoader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				// NOTE: not an error really...
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}

	/**
	 * Success returns early; bad arguments and an IOException both fall through to the single
	 * ERROR_SAVING exit below.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (!"".equals(filename)))
		{
			setStatus(PlaylistStatus.SAVING);

			// Replaces the loader field with a helper wrapping the playlist; the SAVING status set
			// just above keeps onDestroy from cancelling it.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader == null)
			{
				return;
			}

			try
			{
				playlistLoader.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				sendSavedBroadcast(filename);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		sendErrorBroadcast(filename, null);
	}

	/**
	 * Each change is written to preferences as well as the field, so the static getStatus can read
	 * it from outside this service instance.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		saveStatus(STATUS_KEY, this.status);
	}

	private void saveStatus(String key, PlaylistStatus status)
	{
		final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously, blocking the worker thread until the status is
				// stored, so the write finishes before the next step begins.
				editor.commit();
			}
		}
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; otherwise the enum constant named by the
	 * stored string.
	 */
	static PlaylistStatus getStatus(ContextWrapper wrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(STATUS_KEY))
		{
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		
		return status;
	}

	static boolean isExpanding(ContextWrapper wrapper)
	{
		return getStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper); 
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper wrapper)
	{
		final PlaylistStatus status = getStatus(wrapper); 
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * A max age of 0 disables the staleness check, so a playlist file of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		final Intent intent = new Intent(LOAD_ACTION, null, context, Podcast_1584720876_16f9c3673f_PlaylistManager.class);
		intent.putExtra(FILENAME_EXTRA, filename);
		intent.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
		return intent;
	}

	private void sendSavedBroadcast(String filename)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		broadcaster.sendBroadcast(broadcastIntent);
	}
	
	/**
	 * The current status name tells receivers which failure happened; filename and playlist id are
	 * added only when known.
	 */
	private void sendErrorBroadcast(String filename, String playlistId)
	{
		final Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		broadcaster.sendBroadcast(broadcastIntent);
	}

	private static final String ACTION_PREFIX = "com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.";

	private static final String STATUS_KEY = "STATUS";

	private static final String STATUS_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS";

	private static final String FILENAME_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME";
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS";

	private static final String PLAYLIST_ID_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.PLAYLIST_ID";

	private static final String SAVE_AFTER_EXPANDING_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String FILES_RES_ID_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RES_ID_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RES_ID_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RES_ID_EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	private static final String LOAD_ACTION = ACTION_PREFIX + "action.LOAD";
	private static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
	private static final String SAVE_ACTION = ACTION_PREFIX + "action.SAVE";
	/**
	 * Public so other components can build the cancel intent that onStartCommand looks for.
	 */
	public static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";
	
	private static final String BROADCAST_PREFIX = "com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager.broadcast.";

	/**
	 * Preferences file shared by the instance writes in saveStatus and the static reads in
	 * getStatus.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev5495.app636482.Podcast_1584720876_16f9c3673f.PlaylistManager";

	private static final String PLAYLIST_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	
	private static final String PLAYLIST_EXPANDED_BROADCAST = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private static final String PLAYLIST_ERROR_BROADCAST = BROADCAST_PREFIX + "ERROR";

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}


}
