/*
 * Runs playlist work on the IntentService worker thread, one intent at a time. LOAD, EXPAND and
 * SAVE read, build or write a Playlist through Playlist.PlaylistFile and
 * Playlist.PlaylistExpander, and each result goes to in-app receivers through
 * LocalBroadcastManager. A loaded or expanded playlist is stored in the static currentPlaylist,
 * which SAVE and the next EXPAND read, so EXPAND needs a playlist already set by a load, an
 * earlier expand or setCurrentPlaylist. Each status change is also written to private
 * SharedPreferences, so other components can poll it through readStatus and its helpers. CANCEL is
 * handled in onStartCommand on the main thread, so it reaches the worker even while the worker
 * thread is blocked.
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

public class Podcast_1584720744_bb64af1216_PlaylistManager extends IntentService {

	/**
	 * Command actions and result broadcasts both use this prefix, and getActionPrefix exposes it
	 * so receivers can match on it; extras use ALBS_NAME_PREFIX instead.
	 */
	private static final String ALBS_ACTION_PREFIX = "com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager.";
	
	private static final String ALBS_NAME_PREFIX = "com.ixlerel.dev5495.app636482.PlaylistManager.";
	
	/**
	 * Name of the private preferences file that writeStatus fills and readStatus reads, so the
	 * status can be read without a reference to this service.
	 */
	private static final String ALBS_PREFERENCES_NAME = "com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216.PlaylistManager";
	
	public static final String ALBS_ACTION_LOAD = ALBS_ACTION_PREFIX + "action.LOAD";
	
	public static final String ALBS_ACTION_EXPAND = ALBS_ACTION_PREFIX + "action.EXPAND";
	
	public static final String ALBS_ACTION_SAVE = ALBS_ACTION_PREFIX + "action.SAVE";
	
	public static final String ALBS_ACTION_CANCEL = ALBS_ACTION_PREFIX + "action.CANCEL";
	
	public static final String ALBS_PLAYLIST_LOADED = ALBS_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	
	public static final String ALBS_PLAYLIST_NOT_LOADED = ALBS_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	
	public static final String ALBS_PLAYLIST_EXPANDED = ALBS_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

	public static final String ALBS_PLAYLIST_SAVED = ALBS_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	public static final String ALBS_ERROR = ALBS_ACTION_PREFIX + "broadcast.ERROR";
	
	private static final String ALBS_STATUS = "STATUS";
	
	public static final String ALBS_EXTRA_FILENAME = ALBS_NAME_PREFIX + "extra.FILENAME";

	/**
	 * When this extra is absent, LOAD uses 86400000 ms (24 h); a value of 0 or less turns off the
	 * age check in loadPlaylist.
	 */
	public static final String ALBS_EXTRA_MAX_AGE_MILLISECS = ALBS_NAME_PREFIX + "extra.MAX_AGE_MILLISECS";

	public static final String ALBS_EXTRA_PLAYLIST_ID = ALBS_NAME_PREFIX + "extra.PLAYLIST_ID";

	public static final String ALBS_EXTRA_FILES_RES_ID = ALBS_NAME_PREFIX + "extra.FILES_RES_ID";

	public static final String ALBS_EXTRA_TITLES_RES_ID = ALBS_NAME_PREFIX + "extra.TITLES_RES_ID";

	public static final String ALBS_EXTRA_DESCRIPTIONS_RES_ID = ALBS_NAME_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	public static final String ALBS_EXTRA_TRACK_TYPES_RES_ID = ALBS_NAME_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Ignored when FILENAME is the empty string, so an expand with "" never saves.
	 */
	public static final String ALBS_EXTRA_SAVE_AFTER_EXPANDING = ALBS_NAME_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	public static final String ALBS_EXTRA_STATUS = ALBS_NAME_PREFIX + "extra.STATUS";
	
	public static String getActionPrefix() {
		
		return ALBS_ACTION_PREFIX;
		
	}
    
	/**
	 * Static, so the playlist outlives each service instance and can be shared through the
	 * package-level getter and setter.
	 */
	private static Playlist currentPlaylist;
	
	// We need to store the loader worker so task can be canceled while blocking.
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Mirrors the last value written by setStatus; the NOT_LOADED and ERROR broadcasts send its
     * name as their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by CANCEL and not reset in this class, so once set, later LOAD and EXPAND intents
     * on this instance report as cancelled.
     */
    private volatile boolean cancelled;
    
	/**
	 * Assigned in onCreate; every broadcast helper uses it, so none of them may run before
	 * onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(final Playlist playlist) {
		
		currentPlaylist = playlist;
		
	}

	static Playlist getCurrentPlaylist() {
		
		return currentPlaylist;
		
	}

	/**
	 * The string names the worker thread that IntentService creates.
	 */
	public Podcast_1584720744_bb64af1216_PlaylistManager() {
		
		super("Podcast_1584720744_bb64af1216_PlaylistManager");
		
	}

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Get the LocalBroadcastManager instance.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		
		// A loader that is saving is left alone so a write in progress is not cut off, but the
		// expander is cancelled in every status.
		if (status != PlaylistStatus.SAVING) {
			
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				
				// Cancelling works by writing the loader's state field; the handler thread sees it
				// through isCancelled once load returns.
				loader.state = Playlist.PlaylistFile.State.CANCELLED;
				
			}
			
		}
		
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			
			expander.cancel();
			
		}

		super.onDestroy();
		
	}
	
	/**
	 * Runs on the main thread for each start request, before the intent is queued for
	 * onHandleIntent, so it can cancel a worker that is busy.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ALBS_ACTION_CANCEL.equals(action)) {
				
				// The flag also covers a LOAD or EXPAND that is queued but has no worker yet.
				cancelled = true;
				
				if (loader != null) {
					
					loader.state = Playlist.PlaylistFile.State.CANCELLED;
					
				}
				
				if (expander != null) {
					
					expander.cancel();
					
				}
				
				stopSelf();
				
			}
			
		}

		// The CANCEL intent is still passed on and queued; onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
		
	}

	/**
	 * Runs on the worker thread, after any earlier intent has finished.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		
		if (intent != null) {
			
			final String action = intent.getAction();
			
			if (ALBS_ACTION_LOAD.equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);
				
				String fileName = intent.getStringExtra(ALBS_EXTRA_FILENAME);
				
				final long maxAgeMilliSecs = intent.getLongExtra(ALBS_EXTRA_MAX_AGE_MILLISECS, 86400000L);
				
				// A missing or empty name fails at once with ERROR_LOADING; when the name is null
				// the error broadcast has no FILENAME extra.
				if (fileName == null || "".equals(fileName)) {
					
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(fileName);
					
				} else {
					
					final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
					
					// A cancel through the flag, the loader or an earlier expander overrides the
					// status set in loadPlaylist and becomes CANCELLED_LOADING.
					if (!cancelled && (loader == null || !loader.isCancelled()) &&
							(this.expander == null || !this.expander.isCancelled())) {
						
						if (playlist != null) {
							
							broadcastPlaylistLoaded(fileName, playlist);
							
						} else {

							// Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can tell why.
							broadcastPlaylistNotLoaded(fileName);
							
						}
						
					} else {

						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(fileName);
						
					}
					
				}
		    		
		    } // Load

			else if (ALBS_ACTION_EXPAND.equals(action)) {
		    	
				setStatus(PlaylistStatus.EXPANDING);
				
				// Copied once, so replacing the static during this run does not change which
				// playlist is expanded.
				final Playlist playlist = currentPlaylist;
				
				if (playlist == null) {

					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError();
					
				} else {
					
					final String playlistId = playlist.id;
					
					// Each of the four array ids defaults to 0 when its extra is absent.
					final int filesResId = intent.getIntExtra(ALBS_EXTRA_FILES_RES_ID, 0);
					
					final int titlesResId = intent.getIntExtra(ALBS_EXTRA_TITLES_RES_ID, 0);
					
					final int descriptionsResId = intent.getIntExtra(ALBS_EXTRA_DESCRIPTIONS_RES_ID, 0);
					
					final int trackTypesResId = intent.getIntExtra(ALBS_EXTRA_TRACK_TYPES_RES_ID, 0);
					
					final String fileName = intent.getStringExtra(ALBS_EXTRA_FILENAME);
					
					// A null name passes this check, so with the flag set savePlaylist still runs
					// and reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(fileName)) ? 
							false : intent.getBooleanExtra(ALBS_EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;

					// The flag is read once, so a cancel during the expand is caught through
					// expander.isCancelled and reported only once.
					final boolean cancelledBefore = cancelled;

					if (cancelledBefore) {

						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} else if (playlist != null) {
						
						final Resources res = getResources();
						
						if (res != null) {
							
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
							
							if (this.expander != null) {
						
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								
								// The expander keeps the current playlist's channel details unless
								// a feed gives its own.
								this.expander.author = playlist.author;
								this.expander.imageUrl = playlist.imageUrl;
								this.expander.description = playlist.description;
								this.expander.link = playlist.link;
								
								expandedPlaylist = this.expander.addTracks(files, titles, descriptions, trackTypes).build();
								
							}
							
						}
						
					}
					
					// A cancel during the build takes precedence, even when build returned a
					// playlist.
					if (!cancelledBefore && this.expander != null && this.expander.isCancelled()) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, playlistId);
						
					} else if (expandedPlaylist != null) {
						
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService and the listeners of the broadcast get the expanded playlist.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						
						// This broadcast also replaces currentPlaylist, so a later SAVE writes the
						// expanded playlist.
						broadcastPlaylistExpanded(expandedPlaylist);

						if (saveAfterExpanding) {
							
							// Moves the status on to SAVING and then SAVED or ERROR_SAVING, and
							// replaces the loader field.
							savePlaylist(expandedPlaylist, fileName);
							
						}
						
					} else if (!cancelledBefore) {
						
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						
						broadcastError(null, playlistId);
						
					}
					
				}
		    	
		    } // Expand
		    
			else if (ALBS_ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String fileName = intent.getStringExtra(ALBS_EXTRA_FILENAME);
				
				// Saves whatever currentPlaylist holds at this moment; a null there gives
				// ERROR_SAVING.
				savePlaylist(currentPlaylist, fileName);
				
			}
			
			else if (ALBS_ACTION_CANCEL.equals(action)) {
				
			    // Do nothing.
				
			}
			
		}
		
	}

	/**
	 * Returns a playlist only when the file loads without cancel or failure and is fresh; every
	 * other outcome returns null, and loadPlaylist leaves a status for the caller's broadcast,
	 * except on cancel.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAgeMilliSecs) {
		
    	this.loader = new Playlist.PlaylistFile();
    	
		Playlist playlist = null;
		
        if (this.loader != null) {
        	
			try {

				// Time is read before load, so the load's own duration does not count toward the
				// file's age.
				long now = System.currentTimeMillis();
				
				this.loader.load(this, fileName);
				
				if (this.loader.isCancelled() || this.loader.isFailed()) {
					
            		// A cancel is reported by the caller; a failure is recorded here.
            		if (!this.loader.isCancelled()) {
            			
            			setStatus(PlaylistStatus.ERROR_LOADING);
            			
            		}
					
				} else {
					
					// Example: with a limit of 86400000 and a file modified 25 h ago, fileAge is
					// 90000000, which exceeds the limit, so the result is STALE. A lastModified
					// later than now gives a negative age and is also STALE.
					long fileAge = now - this.loader.lastModified;

	            	if (maxAgeMilliSecs > 0 && (fileAge < 0 || fileAge > maxAgeMilliSecs)) {

	            		setStatus(PlaylistStatus.STALE);
	            		
	                } else {
	                	
	                	playlist = this.loader.getPlaylist(this);
	                	
	                	setStatus(PlaylistStatus.FRESH);
	                	
	                	// AudioService gets the playlist on this worker thread, before the caller
	                	// sends the LOADED broadcast.
	                	AudioService.onPlaylistLoaded(playlist);
	                	
	                }
					
				}
				
			} catch (FileNotFoundException e) {

				// FileNotFoundException extends IOException, so it has to be caught first to
				// report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
				
			}
	        
        }
        
        return playlist;
    	
	}
	
	/**
	 * Checks input, then saves through a new PlaylistFile held in the loader field, so CANCEL can
	 * still reach it. onDestroy leaves it running because the status is SAVING.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		
		if (playlist == null || fileName == null || "".equals(fileName)) {
			
    		setStatus(PlaylistStatus.ERROR_SAVING);
            
			broadcastError(fileName);
			
		} else {

    		setStatus(PlaylistStatus.SAVING);
			
        	// Replaces any loader left from an earlier LOAD, so that loader can no longer be
        	// cancelled through this field.
        	this.loader = new Playlist.PlaylistFile(playlist);
        	
            if (this.loader == null) {
            	
            	return;
            	
            }
            
			try {
				
				this.loader.save(this, fileName);
				
				setStatus(PlaylistStatus.SAVED);

				broadcastSaved(fileName);
				
			} catch (IOException e) {
				
				e.printStackTrace();

				setStatus(PlaylistStatus.ERROR_SAVING);
				
				broadcastError(fileName);
				
			}
			
		}
		
	}	
    
	/**
	 * The field is set before the write, so a broadcast sent right after this call carries the new
	 * status.
	 */
	private void setStatus(final PlaylistStatus status) {
		
	    this.status = status;
	    
	    writeStatus(ALBS_STATUS, status);
	    
	}
	
	private void writeStatus(final String name, final PlaylistStatus status) {
		
		// Write to preferences.
        SharedPreferences prefs = getSharedPreferences(ALBS_PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        
        if (prefs != null) {
        	
        	SharedPreferences.Editor editor = prefs.edit();
        	
            if (editor != null) {
            	
            	editor.putString(name, status.name());
                // commit writes synchronously, so the new status is stored before the worker sends
                // its broadcast.
                editor.commit();
                
            }
            
        }

	}
	
	/**
	 * Gives UNKNOWN when no status has been written; a stored string that matches no enum constant
	 * makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		// Read from preferences.
		SharedPreferences prefs = context.getSharedPreferences(ALBS_PREFERENCES_NAME,
				Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(ALBS_STATUS)) {

        	status = PlaylistStatus.valueOf(
        			prefs.getString(ALBS_STATUS, PlaylistStatus.UNKNOWN.name()));
        	
        }

		return status;

	}

	static boolean isExpanding(final ContextWrapper context) {
		
		return (readStatus(context) == PlaylistStatus.EXPANDING);
		
	}
	
	/**
	 * These helpers read the persisted status, so they reflect the last setStatus call even after
	 * the service has stopped.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.LOADING ||	status == PlaylistStatus.EXPANDING);
		
	}
	
	static boolean isSavingOrExpanding(final ContextWrapper context) {
		
		final PlaylistStatus status = readStatus(context);
		
		return (status == PlaylistStatus.SAVING ||	status == PlaylistStatus.EXPANDING);
		
	}
	
	static Intent createLoadIntent(Context context, String fileName) {
		
		 Intent intent = new Intent(ALBS_ACTION_LOAD, null, 
				 context, Podcast_1584720744_bb64af1216_PlaylistManager.class);
		 
		 intent.putExtra(ALBS_EXTRA_FILENAME, fileName);
		 
		 // An age of 0 turns off the staleness check, so any file that exists is loaded.
		 intent.putExtra(ALBS_EXTRA_MAX_AGE_MILLISECS, 0L);
		 
		 return intent;
		
	}
	
	private void broadcastPlaylistLoaded(String fileName, final Playlist playlist) {
		
		if (playlist != null) {

			// Create a new Intent object.
			Intent localIntent = new Intent();

			// Attach an action.
			localIntent.setAction(ALBS_PLAYLIST_LOADED);
			
			// Set the category of the Intent.
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set content for Intent.
			currentPlaylist = playlist;
			
			localIntent.putExtra(ALBS_EXTRA_FILENAME, fileName);
			localIntent.putExtra(ALBS_EXTRA_PLAYLIST_ID, playlist.id);

			// Broadcast Intent.
			broadcastManager.sendBroadcast(localIntent);
			
		}
		
	}

	private void broadcastPlaylistNotLoaded(String fileName) {
		
		// Create a new Intent object.
		Intent localIntent = new Intent();

		// Attach an action.
		localIntent.setAction(ALBS_PLAYLIST_NOT_LOADED);
		
		// Set the category of the Intent.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set content for Intent.
		localIntent.putExtra(ALBS_EXTRA_STATUS, status.name());
		localIntent.putExtra(ALBS_EXTRA_FILENAME, fileName);
		
		// Broadcast Intent.
		broadcastManager.sendBroadcast(localIntent);
		
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {

		if (playlist != null) {

			// Create a new Intent object.
			Intent localIntent = new Intent();

			// Attach an action.
			localIntent.setAction(ALBS_PLAYLIST_EXPANDED);
			
			// Set the category of the Intent.
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			
			// Set content for Intent.
			currentPlaylist = playlist;
			
			localIntent.putExtra(ALBS_EXTRA_PLAYLIST_ID, playlist.id);

			// Broadcast Intent.
			broadcastManager.sendBroadcast(localIntent);
			
		}
		
	}

	private void broadcastSaved(String fileName) {
		
		// Create a new Intent object.
		Intent localIntent = new Intent();

		// Attach an action.
		localIntent.setAction(ALBS_PLAYLIST_SAVED);
		
		// Set the category of the Intent.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set content for Intent.
		localIntent.putExtra(ALBS_EXTRA_FILENAME, fileName);
		
		// Broadcast Intent.
		broadcastManager.sendBroadcast(localIntent);
		
	}
	
	private void broadcastError() {
		
		broadcastError(null);
		
	}

	private void broadcastError(String fileName) {
		
		broadcastError(fileName, null);
		
	}

	/**
	 * STATUS is always attached, while FILENAME and PLAYLIST_ID are attached only when non-null;
	 * the shorter overloads pass null for both or for the id.
	 */
	private void broadcastError(String fileName, String playlistId) {
		
		// Create a new Intent object.
		Intent localIntent = new Intent();

		// Attach an action.
		localIntent.setAction(ALBS_ERROR);
		
		// Set the category of the Intent.
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Set content for Intent.
		localIntent.putExtra(ALBS_EXTRA_STATUS, status.name());
		
		if (fileName != null) {
			
			localIntent.putExtra(ALBS_EXTRA_FILENAME, fileName);
			
		}

		if (playlistId != null) {
			
			localIntent.putExtra(ALBS_EXTRA_PLAYLIST_ID, playlistId);
			
		}

		// Broadcast Intent.
		broadcastManager.sendBroadcast(localIntent);
		
	}

}
