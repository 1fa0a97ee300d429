/*
 * Drives a podcast episode list screen. It shows a Playlist in a RecyclerView through
 * PodcastAdapter, controls playback by sending action intents to a bound AudioService, and manages
 * downloads through a bound AudioCacheService. The playlist is either built at once from resource
 * arrays or, when expandable, loaded or expanded by the playlist manager service; that result
 * arrives as a local broadcast and replaces the shared playlist field. onStart binds both services
 * and registers four local receivers, and onStop saves, unbinds and unregisters them, so callbacks
 * must cope with null services. A background CacheStatusTask reconciles cache entries with files
 * on disk and with the player's state.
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
import java.util.Date;

/**
 * Implements the adapter's click and context-menu listener interfaces and View.OnClickListener, so
 * the list rows call onItemClick and onCreateItemContextMenu, and the transport buttons call
 * onClick.
 */
public class Podcast_1584720800_565b5bdbc4 extends AndromoActivity implements View.OnClickListener, PodcastAdapter.ItemClickListener, PodcastAdapter.ItemMenuListener {

	/**
	 * Static and set to true, so every instance offers the download entries in a row's context
	 * menu whenever the cache state allows them.
	 */
	private static boolean downloadOptionEnabled = true;

	/**
	 * -1 means not yet resolved; onCreate resolves it once, and the share actions use it to look
	 * up the activity title as fallback share text.
	 */
	int activityIndex = -1;

	/**
	 * Static, so one checker is shared by every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	@Override
	protected boolean isParentReachable() {
		// Delegates to the shared checker, passing the fixed key "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// The possible parent activities come from a string-array resource rather than from code.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1584720800_565b5bdbc4_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Context-menu group ids. Each added menu item uses one of these as its group and the track
	 * position as its item id, and onContextItemSelected switches on the group, so the values must
	 * stay distinct.
	 */
	private static final int GROUP_RINGTONE = 1;
	private static final int GROUP_NOTIFICATION = 2;
	private static final int GROUP_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_INFO = 6;
	private static final int GROUP_DOWNLOAD_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;

	/**
	 * Request code for the system write-settings screen; onActivityResult matches it to resume a
	 * pending ringtone request.
	 */
	private static final int ACTIVITY_WRITE_SETTINGS = 50;

	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy. Almost every playback
	 * path checks it for null because binding is asynchronous.
	 */
	private AudioService audioService;

	/**
	 * Non-null only between the cache connection callback and onStop, which nulls it after
	 * unbinding.
	 */
	private AudioCacheService audioCacheService;
	/**
	 * Together with audioCacheStarting, this keeps onStart from binding the cache service twice
	 * when onStart runs again before the connection callback arrives.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheStarting;
	private AudioCacheProvider cacheSource;

	/**
	 * Each receiver field is non-null exactly while it is registered. onStart registers only when
	 * the field is null, and onStop unregisters and nulls it, so registration never doubles.
	 */
	private AudioCacheServiceReceiver audioCacheReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver setRingtoneReceiver;

	private PlaylistManagerReceiver playlistManagerReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * The list currently shown. It may be replaced by the service's own instance in
	 * onServiceConnected or by the manager's result in PlaylistManagerReceiver.
	 */
	private Playlist playlist;
	/**
	 * The pending ringtone request type (1 ringtone, 2 notification, 3 alarm) and track position.
	 * They are kept across permission dialogs and the settings screen, with -1 meaning nothing is
	 * pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Set when track 0 should start once both playlist and service are ready; cleared by whichever
	 * of refreshList or onServiceConnected starts it.
	 */
	private boolean pendingAutoPlay;
	/**
	 * Taken from the "AutoPlayTrack" launch extra, with -1 meaning none. It is reset to -1 after
	 * one attempt so later rebinds do not restart the track.
	 */
	private int autoPlayTrackIndex = -1;
	/**
	 * Read from PodcastPreferences on every onStart, so changes made in the preferences screen
	 * apply when the user returns.
	 */
	private PlayerType streamMode = PlayerType.STREAM;
	private TextView currentTimeView;
	/**
	 * Created once and reused, so repeated repeat-mode taps replace the shown text instead of
	 * queuing several toasts.
	 */
	private Toast toast = null;

	/**
	 * Whether the playlist comes from the manager service rather than directly from resources. It
	 * is saved in the instance state because onCreate skips recomputing it while the manager is
	 * busy.
	 */
	private boolean playlistExpandable;
	/**
	 * Records a spinner request made before the refresh menu item existed; onCreateOptionsMenu
	 * starts the animation when it sees this flag.
	 */
	private boolean progressWhenReady;
	/**
	 * Keeps the refresh action in the options menu; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * Holds the inflated refresh item so the spinner can be attached and removed later; it is null
	 * when the item was removed.
	 */
	private MenuItem refreshMenuItem;
	private boolean shareItemEnabled = true;
	private boolean shareMenuVisible = true;

	/**
	 * When these three flags are false, the matching context-menu handlers do nothing for
	 * ringtone, notification or alarm.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;

	private int toolbarColor;

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// -1 means no swatch colour was produced, so the previous toolbar colour is kept.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private int savedPositionA = -536870913;
	private int savedPositionB = -536870913;

	protected RecyclerView recyclerView;

	protected LinearLayoutManager layoutManager;

	private SeekBar seekBar;
	/**
	 * audioServiceStarting is true between bindService and the connection callback. onStop tests
	 * both flags so that a bind still in progress is also unbound.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceStarting = false;

	private TextView trackTitleView;
	/**
	 * Set when the activity hands over a non-configuration instance and cleared again in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Flipped on every blink tick, so the time text alternates between visible and invisible.
	 */
	private boolean timeBlinkVisible = false;
	/**
	 * Captured in onCreate from the default display; -1 until then.
	 */
	private int displayRotation = -1;

	/**
	 * Created with the activity on the main thread, so runnables posted here run on the UI thread.
	 * showTrackInfo and the dialog removals rely on that.
	 */
	private final Handler handler = new Handler();

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object is read from the binder's referent. The null check below covers a
			// null result, in which case only the flag and the menu are updated.
			WeakBinder serviceBinder = (WeakBinder) binder;
			audioService = (AudioService) serviceBinder.referent.get();
			audioServiceBound = true;
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				// If the service already holds a non-empty playlist that matches ours, this
				// activity adopts the service's instance so both share one current index and
				// player state. A different non-empty playlist in the service is left alone.
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					if (playlist.isSamePlaylist(servicePlaylist)) {
						playlist = servicePlaylist;
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				} else {
					// The service has no playlist or an empty one, so it receives this activity's
					// playlist.
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setAutoStart(true);
				}
				// An AsyncTask can run only once, so a fresh task replaces any running one after a
				// cancel. This keeps a single reconciliation pass working against the newly bound
				// service.
				if (cacheStatusTask != null) {
					cacheStatusTask.cancel(true);
				}
				cacheStatusTask = new CacheStatusTask();
				if (cacheStatusTask != null) {
					cacheStatusTask.execute();
				}
				if (autoPlayTrackIndex >= 0) {
					// Autoplay starts only if the service is stopped, or paused on some other
					// playlist, so a track already playing or paused in this list is not
					// interrupted.
					if ((audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist())))) {
						startTrackPlayback(autoPlayTrackIndex);
					}
					// Cleared even when playback was not started, so a later rebind does not retry
					// the launch request.
					autoPlayTrackIndex = -1;
					pendingAutoPlay = false;
				} else if (pendingAutoPlay) {
					startTrackPlayback(0);
					pendingAutoPlay = false;
				}
			}
			// Rebuilds the options menu so the go-to-current-track item reflects the newly bound
			// service.
			supportInvalidateOptionsMenu();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		}
	};

	private ServiceConnection audioCacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			WeakBinder serviceBinder = (WeakBinder) binder;
			audioCacheService = (AudioCacheService) serviceBinder.referent.get();
			audioCacheBound = true;
			// The shared cache file is merged first and then this screen's own cache file is
			// selected, the same order onStart uses when the service is already bound.
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectFile("Podcast_1584720800_565b5bdbc4_cache.dat");
			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService.getPlaylist())) {
					audioService.setAutoStart(true);
				}
			}
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				// The adapter needs the cache listing to show each row's download state;
				// onServiceDisconnected and onStop set it back to null.
				adapter.setCacheListing(audioCacheService);
			}
			if (cacheStatusTask != null) {
				cacheStatusTask.cancel(true);
			}
			cacheStatusTask = new CacheStatusTask();
			if (cacheStatusTask != null) {
				cacheStatusTask.execute();
			}
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			audioCacheBound = false;
			cacheSource = null;
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheListing((AudioCacheProvider) null);
			}
		}
	};

	// Toggles the visibility of the current time text.
	private Ticker blinkTask = new Ticker(new Runnable() {
		@Override
		public final void run() {
			// currentTimeView stays null until setCurrentTimeText first looks it up, so the
			// blinking waits until a time has been shown.
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	// Updates the seek bar once a second while playing.
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none; the bar still receives -1 and
					// the time text resets to "0:00".
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(FormatUtils.formatDurationMillis(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					// The runnable posts itself again only while playing, so the loop stops on
					// pause or stop. Posting through seekBar also ends it once onStop nulls
					// seekBar.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(Podcast_1584720800_565b5bdbc4.this.progressUpdater, 1000L);
					}
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// All four receivers are registered with this local manager, so they only get broadcasts
		// sent inside this app process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast_1584720800_565b5bdbc4_activity_title);

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// The index is resolved once per instance; a field already set is not looked up again.
		if (activityIndex == -1) {
			activityIndex = ActivityClassResolver.findActivityIndex(this);
		}

		boolean gettingTrackInfo;

		if (savedInstanceState != null) {
			// A non-null trackInfoItem means a metadata fetch was under way before the restart.
			// Counting it as getting track info makes the playlist load below pass a max age of 0.
			gettingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
			showingTrackInfo = gettingTrackInfo;
			lastTrackInfoHtml = savedInstanceState.getString(KEY_LAST_B7_HTML);
			trackInfoItem = savedInstanceState.getParcelable(KEY_TRACKINFO_ITEM);
			if (trackInfoItem != null) {
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
			trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
			trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
			trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
			// A restored status message is pushed back into the title view right away.
			if (statusText != null) {
				setStatusText(statusText);
			}
			progressWhenReady = savedInstanceState.getBoolean(KEY_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
		} else {
			gettingTrackInfo = false;
		}

		Intent startIntent = getIntent();
		if (startIntent != null) {
			// The extra defaults to -1, which means no track is to be auto-played.
			autoPlayTrackIndex = startIntent.getIntExtra("AutoPlayTrack", -1);
			startIntent.getBooleanExtra("fromNotification", false);
		}

		pendingAutoPlay = false;

		// Another load or expansion already in progress (for example across a rotation) is not
		// restarted; its broadcast will reach PlaylistManagerReceiver instead.
		if (!Podcast_1584720800_565b5bdbc4_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1584720800_565b5bdbc4_track_types, R.array.Podcast_1584720800_565b5bdbc4_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// One day in milliseconds: 1000 * 86400 = 86,400,000. It is passed to the manager
				// as the maximum age of the saved playlist file.
				long maxAge = 1000 * (86400L);
				if (showingTrackInfo || gettingTrackInfo) {
					maxAge = 0L;
				}
				requestPlaylistLoad(maxAge);
			} else {
				// A non-expandable playlist is built synchronously from the four resource arrays
				// and shown at once, without going through the manager service.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				// Same id as in expandPlaylist, so a playlist built here and one built by the
				// manager carry the same identifier.
				playlistExpander.id = "Podcast_1584720800_565b5bdbc4/podcast_playlist_3";
				playlistExpander = playlistExpander.addTracks(this, R.array.Podcast_1584720800_565b5bdbc4_track_files, R.array.Podcast_1584720800_565b5bdbc4_track_titles, R.array.Podcast_1584720800_565b5bdbc4_track_descriptions, R.array.Podcast_1584720800_565b5bdbc4_track_types);
				playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
				playlistExpander.shuffleMode = currentShuffleMode();
				playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
				playlistExpander.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4_Episode";
				playlist = playlistExpander.build();
				refreshList();
			}
		} else {
			if (savedInstanceState == null) {
				// On a fresh start the flags are recomputed; after a restart they were already
				// restored from the bundle above.
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast_1584720800_565b5bdbc4_track_types, R.array.Podcast_1584720800_565b5bdbc4_track_files);
				needRefreshAction = playlistExpandable;
			}
			// Only an expansion shows the spinner; a plain load in progress does not.
			if (Podcast_1584720800_565b5bdbc4_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// Hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			// getDefaultDisplay may return null, in which case displayRotation stays -1.
			displayRotation = display.getRotation();
		}
	}

	private static String buildEventName() {
		// Produces "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	public void onStart() {
		super.onStart();
		// Re-read on each start, so a player type changed in preferences takes effect when the
		// user returns.
		streamMode = PodcastPreferences.getPlayerType(this);
		if (!audioServiceBound && !audioServiceStarting) {
			// The starting flag is set before bindService so that a repeated onStart before the
			// connection arrives does not bind a second time.
			audioServiceStarting = true;
			Intent intent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!audioCacheBound && !audioCacheStarting) {
			audioCacheStarting = true;
			// The cache service is both started and bound, using the application context. As a
			// started service it keeps running after onStop unbinds it.
			Intent intent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, audioCacheConnection, Context.BIND_NOT_FOREGROUND | Context.BIND_AUTO_CREATE);
		} else if (audioCacheBound && audioCacheService != null) {
			audioCacheService.loadAndMerge("audio_cache.dat");
			audioCacheService.selectFile("Podcast_1584720800_565b5bdbc4_cache.dat");
		}
		// Each filter lists every action its receiver's onReceive tests for; an action must be
		// added in both places.
		if (audioCacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheReceiver, intentFilter);
			}
		}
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
		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists are refreshed. An EXPANDED status expands again from the
		// resource arrays, a SAVED status reloads the saved file with the one-day age, and any
		// other status does nothing.
		if (playlistExpandable) {
			AdHelper.refreshAds();
			PlaylistStatus status = Podcast_1584720800_565b5bdbc4_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAge = 1000 * (86400L);
				requestPlaylistLoad(maxAge);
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
		super.onPause();
		// The scroll position and playback index are stored on every pause so
		// restoreScrollPosition can return to them.
		saveListState();
		retainingInstance = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			// A save is requested unless the manager is already saving or expanding, because an
			// expansion asked to save afterwards.
			if (!Podcast_1584720800_565b5bdbc4_PlaylistManager.isSavingOrExpanding(this)) {
				requestPlaylistSave();
			}
		}
		// The reconciliation task reads the services, so it is cancelled before they are unbound.
		if (cacheStatusTask != null) {
			cacheStatusTask.cancel(true);
			cacheStatusTask = null;
		}
		if (audioServiceBound || audioServiceStarting) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceStarting = false;
		}
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		if (adapter != null) {
			// The adapter drops the cache listing before the cache service is unbound and nulled
			// below.
			adapter.setCacheListing((AudioCacheProvider) null);
		}
		// Asked while audioCacheService still holds the bound instance; it may be null if the
		// connection never arrived.
		AudioCacheService.requestSave(this, audioCacheService);
		if (audioCacheBound || audioCacheStarting) {
			unbindService(audioCacheConnection);
			audioCacheBound = false;
			audioCacheStarting = false;
			audioCacheService = null;
		}
		if (audioCacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// Both views are looked up again after the next start. A null seekBar also stops the
		// progress loop.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * The running metadata loader. The progress dialog's cancel listener and onDestroy cancel it.
	 */
	Loadable trackInfoTask;
	/**
	 * The item whose info dialog was requested. It is saved as a Parcelable, so a restart can
	 * resume the fetch.
	 */
	AudioItem trackInfoItem;

	@Override
	public void onDestroy() {
		// Cancels a metadata fetch still running so its callback does not try to show a dialog for
		// a destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that a configuration change is in progress; onPause clears the mark.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Holds the uri of the last live stream whose info was shown without listener stats. Volatile
	 * because loader callbacks may read it off the main thread. isTrackInfoChanged compares
	 * against it to skip a repeat fetch.
	 */
	volatile String lastTrackInfoHtml;
	/**
	 * True while the info dialog is open; cleared by its OK button or by cancelling it.
	 */
	boolean showingTrackInfo;

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate; a key changed in one place must
	 * change in the other, or the value comes back as null, false or 0.
	 */
	private static final String KEY_LAST_B7_HTML = "LastBad7Html";
	private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String KEY_TRACKINFO_ITEM = "GettingTrackInfo";
	private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String KEY_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
	private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String KEY_STATUS_TEXT = "StatusText";

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Only written when present, so onCreate reads null and does not treat the restart as a
		// pending fetch.
		if (trackInfoItem != null) {
			savedInstanceState.putParcelable(KEY_TRACKINFO_ITEM, trackInfoItem);
		}
		savedInstanceState.putString(KEY_LAST_B7_HTML, lastTrackInfoHtml);
		savedInstanceState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll offset is read from the live dialog only while it is shown; otherwise the
		// last stored value is saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
		savedInstanceState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
		savedInstanceState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
		savedInstanceState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
		savedInstanceState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
		savedInstanceState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
		savedInstanceState.putBoolean(KEY_PROGRESS_WHEN_READY, progressWhenReady);
		savedInstanceState.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
		savedInstanceState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
		savedInstanceState.putString(KEY_STATUS_TEXT, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist() {
		// Uses the application context so the request does not hold this activity.
		Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast_1584720800_565b5bdbc4_PlaylistManager.class);
		// The manager receives an empty playlist carrying this screen's id and modes through
		// setCurrentPlaylist, and the intent extras name the four resource arrays and the JSON
		// file. Its PLAYLIST_EXPANDED broadcast is handled in PlaylistManagerReceiver.
		Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
		playlistExpander.id = "Podcast_1584720800_565b5bdbc4/podcast_playlist_3";
		playlistExpander.advanceMode = Playlist.AdvanceMode.MANUAL;
		playlistExpander.shuffleMode = currentShuffleMode();
		playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
		playlistExpander.activityClassName = "com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4_Episode";
		Podcast_1584720800_565b5bdbc4_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast_1584720800_565b5bdbc4_track_files);
		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast_1584720800_565b5bdbc4_track_titles);
		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast_1584720800_565b5bdbc4_track_descriptions);
		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast_1584720800_565b5bdbc4_track_types);
		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", "Podcast_1584720800_565b5bdbc4_playlist.json");
		// Asks the manager to write the expanded playlist to the JSON file as well.
		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);
		// If the menu is not built yet, this only sets progressWhenReady, and the spinner starts
		// in onCreateOptionsMenu.
		startRefreshAnimation();
	}

	private void refreshList() {
		// Called before the layout exists only if onCreate order changes; without the recycler
		// there is nothing to fill.
		if (recyclerView == null) {
			return;
		}
		// The first call creates the adapter with the current playlist and cache listing; later
		// calls swap both into the existing adapter.
		if (recyclerView.getAdapter() == null) {
			int iteminfo_layout = R.layout.podcast_list_row_podcast_1584720800_565b5bdbc4;
			recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, audioCacheService, iteminfo_layout));
		} else {
			PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (audioCacheService != null) {
					adapter.setCacheListing(audioCacheService);
				}
			}
		}
		// Restores the scroll position saved by saveListState each time the list content is
		// replaced.
		restoreScrollPosition();
		// Autoplay follows the same rule as onServiceConnected: the launch track or, if pending,
		// track 0 starts only when the service is stopped or paused on another playlist. Without a
		// bound service the request waits for onServiceConnected.
		if (playlist != null && audioService != null) {
			boolean playing = false;
			if (autoPlayTrackIndex >= 0) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped() || (audioService.isPaused() && !playing))) {
					startTrackPlayback(autoPlayTrackIndex);
				}
				autoPlayTrackIndex = -1;
			} else if (pendingAutoPlay) {
				playing = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped() || (audioService.isPaused() && !playing))) {
					startTrackPlayback(0);
				}
			} else {
				// No autoplay was requested, so pendingAutoPlay stays as it is.
				return;
			}
			pendingAutoPlay = false;
		}
	}

	@Override
	public final void onItemClick(int pos) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (pos < 0) {
			return;
		}
		Context context = this;
		Intent intent = new Intent(context, Podcast_1584720800_565b5bdbc4_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", pos);
		// The episode screen takes the playlist from the manager's static current playlist rather
		// than from the intent, so it is set before the launch.
		Podcast_1584720800_565b5bdbc4_PlaylistManager.setCurrentPlaylist(playlist);
		// The launch goes through AdHelper.showInterstitial with a DeferredIntent wrapping the
		// episode intent.
		AdHelper.showInterstitial(context, new DeferredIntent(context, intent));
	}

	private void startTrackPlayback(int pos) {
		if (playlist != null) {
			// The index is set on the playlist first so the service, which receives this playlist
			// below, starts at the chosen track.
			playlist.setCurrentIndex(pos);
		}
		PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
		AudioItem item;
		// The item comes from the adapter, so without an adapter, or with an invalid position,
		// nothing is played.
		if (adapter != null) {
			item = adapter.getItem(pos);
		} else {
			item = null;
		}
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				audioService.setAutoStart(true);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", pos);
				if (audioCacheService != null) {
					// The cache's stored value for this uri is passed as SEEK_TO when it is 0 or
					// more, so a track resumes where it was left. GROUP_REWIND writes 0 here to
					// restart from the beginning.
					int seekPosition = audioCacheService.getRank(item.uri);
					if (seekPosition >= 0) {
						intent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekPosition);
					}
				}
				startService(intent);
				// Cleared so setStatusText looks the title view up again.
				trackTitleView = null;
				// startService alone gives no binder, so if the connection is not up yet the
				// activity also binds to receive audioService.
				if (!audioServiceBound) {
					audioServiceStarting = true;
					bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				}
			}
		}
	}

	/**
	 * Applies a repeat mode to the service and the playlist, and stores it under "REPEAT_MODE" in
	 * a shared preferences file. The toast is shown only when message is non-empty.
	 */
	private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// Mode 0 is a private file. commit writes synchronously on the calling thread.
		SharedPreferences prefs = getSharedPreferences("com.ixlerel.dev5495.app636482.SoundBoardActivity", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			if (message != null && message.length() > 0) {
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

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					shuffleMode = audioService.getShuffleMode();
				} else {
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return shuffleMode;
	}

	private void restoreScrollPosition() {
		// Per-activity preferences; "listIndex" is written by saveListState and defaults to 0, the
		// top of the list.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// Restore preferences
			int scrollToPos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(scrollToPos);
			}
		}
	}

	private void saveListState() {
		if (layoutManager != null) {
			// NO_POSITION is returned when no row is fully visible, for example an empty list or
			// one row taller than the screen; 0 is stored in that case.
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			position = position != RecyclerView.NO_POSITION ? position : 0;

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", position);
					if (playlist != null) {
						// The player state's enum name and the current index are stored next to
						// the scroll position under the keys "playerState" and "currentTrack".
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// When shown, the share item is pinned to the toolbar with a share icon; otherwise it is
		// removed from the inflated menu.
		if (shareMenuVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is captured here so startRefreshAnimation and stopRefreshAnimation can
		// change it. A spinner requested before the menu existed starts now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument super call is a base-class overload that also receives the inflater.
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
		if (gotoItem != null) {
			int position = RecyclerView.NO_POSITION;
			boolean showGotoTrack = true;
			// The go-to-track item is shown only when the service is playing this playlist and it
			// has a current index; with either object missing it is hidden.
			if (playlist != null && audioService != null) {
				showGotoTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				position = playlist.getCurrentIndex();
				gotoItem.setVisible(showGotoTrack && position != -1);
			} else {
				gotoItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean processed = false;
		switch (item.getItemId()) {
			case R.id.share: {
				String description = "";
				// While the service is active, the share text is "listening to" plus the
				// now-playing title, skipping the no-track placeholder, followed by the current
				// item's uri. Example: title "Ep 1" and uri "ep1.mp3" give the listening_to text
				// for "Ep 1", then a space, then "ep1.mp3".
				if (audioService != null && audioService.isActive()) {
					String nowPlayingText = audioService.getNowPlayingTitle();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
						description = getString(R.string.listening_to, nowPlayingText);
					}
					AudioItem aItem = audioService.getCurrentItem();
					if (aItem != null) {
						if (description.length() > 0) {
							description = description + " ";
						}
						description = description + aItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					description = buildTrackDescription(playlist.getCurrentItem());
				}
				// An empty description falls back to "listening to" with this activity's title.
				String shareText = description.length() == 0 ? getString(R.string.listening_to, ActivityClassResolver.getActivityTitle(this, activityIndex)) : description;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				processed = true;
				break;
			}
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			// Repeat modes change only when a playlist exists; otherwise processed stays false and
			// the item goes to the base class.
			case R.id.repeat_mode_single:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					processed = true;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					applyRepeatMode(Playlist.RepeatMode.OFF, null);
					processed = true;
				}
				break;
			// Reported as handled even without a bound service, in which case nothing is sent.
			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				processed = true;
				break;
			}
			// Opens the episode screen for the playing track directly, without the interstitial
			// used by onItemClick. If nothing of this playlist is playing, a toast explains that
			// instead.
			case R.id.goto_current_track: {
				boolean playingThisPlaylist = playlist != null && audioService != null;
				int pos;
				if (playingThisPlaylist) {
					playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					pos = playlist.getCurrentIndex();
				} else {
					pos = -1;
				}
				if (playingThisPlaylist && pos != -1) {
					Context context = this;
					Intent intent = new Intent(context, Podcast_1584720800_565b5bdbc4_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", pos);
					Podcast_1584720800_565b5bdbc4_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
					processed = true;
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					processed = true;
				}
				break;
			}
			case R.id.refresh:
				// The scroll position is saved before expanding, so refreshList restores it when
				// the new list arrives.
				saveListState();
				expandPlaylist();
				buildEventName();
				getActivityTitleForAnalytics();
				processed = true;
				break;
			case R.id.preferences: {
				Context context = this;
				Intent intent = new Intent(context, PodcastPreferences.class);
				startActivity(intent);
				processed = true;
				break;
			}
			default:
				break;
		}
		// Anything not handled above, including unknown ids, goes to the base class.
		if (!processed) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private boolean isPlayingThisPlaylist() {
		// True only when both objects exist and the service's playlist is this one according to
		// isSamePlaylist.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int pos) {
		// Positions outside the playlist get no menu at all.
		if (playlist == null || !playlist.isValidIndex(pos)) {
			return;
		}
		AudioItem aItem = playlist.getItem(pos);
		if (aItem != null) {
			menu.setHeaderTitle(aItem.title);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// Without the cache service only the share and info entries are added. With it, a
		// downloadable remote item not yet cached gets download, stream and cancel entries chosen
		// by cache state, while other items get play, pause, stop, rewind and delete entries.
		if (audioCacheService != null) {
			if (aItem != null && aItem.isDownloadable() && !aItem.isLocalFile() && !audioCacheService.isCached(aItem.uri)) {
				if (downloadOptionEnabled) {
					String fromUri = aItem.uri;
					boolean showDownload = false;
					if (audioCacheService != null) {
						CacheItem.CacheState cacheState = audioCacheService.getState(fromUri);
						// Download is offered unless the item is queued, downloading, downloaded
						// or playing. Download-and-play is additionally hidden while the item is
						// streaming.
						showDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
					}
					if (showDownload) {
						if (audioCacheService.getState(aItem.uri) != CacheItem.CacheState.STREAMING) {
							menu.add(GROUP_DOWNLOAD_PLAY, pos, 0, R.string.audio_context_menu_download_and_play);
						}
						menu.add(GROUP_DOWNLOAD, pos, 0, R.string.audio_context_menu_download);
					}
				}
				String uri = aItem.uri;
				// Cancel appears only while a download is in progress.
				boolean canCancel = audioCacheService != null && audioCacheService.getState(uri) == CacheItem.CacheState.DOWNLOADING;
				if (canCancel) {
					menu.add(GROUP_CANCEL_DOWNLOAD, pos, 0, R.string.audio_context_menu_cancel_download);
				}
				String streamUri = aItem.uri;
				boolean showStream = false;
				if (audioCacheService != null) {
					CacheItem.CacheState cacheState = audioCacheService.getState(streamUri);
					// Stream is offered unless the item is streaming, downloading, downloaded or
					// playing.
					showStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
				}
				if (showStream) {
					menu.add(GROUP_STREAM, pos, 0, R.string.audio_context_menu_stream);
				}
				// playing means the service holds this playlist and pos is its current index.
				boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
				if (playing && audioService.isPlaying()) {
					menu.add(GROUP_PAUSE, pos, 0, R.string.audio_context_menu_pause);
				}
				// Stop appears for the current track while playing or paused, and rewind when the
				// position is past 0. For any other track, rewind appears when the cache holds a
				// value above 0 for its uri.
				if (playing && (audioService.isPlaying() || audioService.isPaused())) {
					menu.add(GROUP_STOP, pos, 0, R.string.audio_context_menu_stop);
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND, pos, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getRank(aItem.uri) > 0) {
					menu.add(GROUP_REWIND, pos, 0, R.string.audio_context_menu_rewind);
				}
			} else {
				boolean playing = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
				// This branch reads the state copied into the playlist by syncServicePlaylist
				// rather than asking the service.
				AudioService.PlayerState playerState = playlist.playerState;
				// Play is offered for any track that is not the one currently playing.
				if (!playing || playerState != AudioService.PlayerState.Playing) {
					menu.add(GROUP_PLAY, pos, 0, R.string.audio_context_menu_play);
				}
				if (playing) {
					if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing) {
						menu.add(GROUP_PAUSE, pos, 0, R.string.audio_context_menu_pause);
					}
					if (playerState != AudioService.PlayerState.Stopped) {
						menu.add(GROUP_STOP, pos, 0, R.string.audio_context_menu_stop);
					}
					if (audioService != null && audioService.getPosition() > 0) {
						menu.add(GROUP_REWIND, pos, 0, R.string.audio_context_menu_rewind);
					}
				} else if (audioCacheService.getRank(aItem.uri) > 0) {
					menu.add(GROUP_REWIND, pos, 0, R.string.audio_context_menu_rewind);
				}
				// Delete is offered only for items that have a cached copy.
				if (aItem != null && audioCacheService.isCached(aItem.uri)) {
					menu.add(GROUP_DELETE, pos, 0, R.string.audio_context_menu_delete);
				}
			}
		}
		if (shareItemEnabled) {
			menu.add(GROUP_SHARE, pos, 0, R.string.audio_context_menu_share);
		}
		menu.add(GROUP_INFO, pos, 0, R.string.audio_context_menu_track_info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position; -1 marks items not built by
		// onCreateItemContextMenu, which go to the base class.
		int pos = item.getItemId();
		if (pos == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case GROUP_INFO:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(pos);
					if (aItem != null) {
						// The item is stored and progress dialog 3 is shown; onPrepareDialog for
						// id 3 starts the metadata fetch.
						trackInfoItem = aItem;
						showDialog(3);
					}
				}
				break;
			case GROUP_RINGTONE:
				if (ringtoneEnabled) {
					// The request type codes 1, 2 and 3 are passed on. Without write-settings
					// permission the user is sent to the settings screen first, and
					// onActivityResult resumes from there.
					if (canWriteSettings()) {
						startRingtoneAction(1, pos);
					} else {
						requestWriteSettingsPermission(1, pos);
					}
				}
				break;
			case GROUP_NOTIFICATION:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						startRingtoneAction(2, pos);
					} else {
						requestWriteSettingsPermission(2, pos);
					}
				}
				break;
			case GROUP_ALARM:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						startRingtoneAction(3, pos);
					} else {
						requestWriteSettingsPermission(3, pos);
					}
				}
				break;
			case GROUP_SHARE:
				if (shareItemEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem aItem = playlist.getItem(pos);
						if (aItem != null) {
							String description = buildTrackDescription(aItem);
							// An empty description falls back to "listening to" with this
							// activity's title, as in the toolbar share action.
							String shareText = description.length() == 0 ? getString(R.string.listening_to, ActivityClassResolver.getActivityTitle(this, activityIndex)) : description;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case GROUP_DOWNLOAD_PLAY:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(pos);
					// Live streams are never downloaded, even when marked downloadable.
					if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
						boolean onlyIfCached = false;
						final String fromUri = aItem.uri;
						// Each pending intent gets a fresh request code from RequestCodeFactory so
						// that pending intents for different tracks do not share one identity.
						int requestCode = RequestCodeFactory.next();
						String titleHint = aItem.title;
						PendingIntent intent = createPendingPlayIntent(this, playlist, pos, titleHint, requestCode);
						if (intent != null) {
							if (audioCacheService != null) {
								// The third argument is true, and the pending intent is handed
								// over so the cache service can fire it when the file is ready.
								audioCacheService.download(fromUri, onlyIfCached, true, intent);
							} else {
								// Without a bound cache service, the same request goes out as a
								// DOWNLOAD intent carrying AUTOPLAY true and the pending play
								// intent.
								Intent serviceIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", fromUri);
								serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
								serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", intent);
								startService(serviceIntent);
							}
							buildEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(pos);
					if (aItem != null && aItem.isDownloadable() && !aItem.type.isLiveStream()) {
						boolean onlyIfCached = false;
						final String fromUri = aItem.uri;
						if (audioCacheService != null) {
							// A plain download is only queued, with onlyIfCached false.
							audioCacheService.enqueueDownload(fromUri, onlyIfCached);
						} else {
							Intent serviceIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", fromUri);
							// The fallback intent carries AUTOPLAY false, so nothing plays when
							// the download finishes.
							serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", onlyIfCached);
							startService(serviceIntent);
						}
					}
				}
				break;
			case GROUP_CANCEL_DOWNLOAD:
				// Cancelling needs the bound cache service; there is no intent fallback for it.
				if (playlist != null && audioCacheService != null) {
					AudioItem aItem = playlist.getItem(pos);
					if (aItem != null) {
						final String fromUri = aItem.uri;
						audioCacheService.cancelDownload(fromUri);
					}
				}
				break;
			case GROUP_STREAM:
				// Stream and play both go through startTrackPlayback, which lets the service
				// decide whether to use a cached file.
				startTrackPlayback(pos);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_PLAY:
				startTrackPlayback(pos);
				buildEventName();
				getActivityTitleForAnalytics();
				break;
			case GROUP_PAUSE:
				if (audioService != null && playlist != null) {
					// Pause and stop act only if the chosen row is still the service's current
					// track, so a menu opened before the track changed does nothing.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case GROUP_STOP:
				if (audioService != null && playlist != null) {
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;
			case GROUP_REWIND:
				if (audioService != null && playlist != null) {
					boolean rewound = false;
					// The current track is sought to 0 in the service and its stored cache value
					// is set to 0. Any other track only has the stored value reset, so its next
					// startTrackPlayback sends SEEK_TO 0.
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos)) {
						audioService.playerType = 2;
						audioService.setAutoStart(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							final String fromUri = playlist.getUri(pos);
							int seekToPosition = 0;
							audioCacheService.setRank(fromUri, seekToPosition);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						final String fromUri = playlist.getUri(pos);
						int seekToPosition = 0;
						audioCacheService.setRank(fromUri, seekToPosition);
						rewound = true;
					}
					// The rows are redrawn so rewind indicators and positions update.
					if (rewound) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case GROUP_DELETE:
				if (playlist != null) {
					AudioItem aItem = playlist.getItem(pos);
					if (aItem != null) {
						final String fromUri = aItem.uri;
						if (audioCacheService != null) {
							// Deletion goes through the bound service when available, otherwise
							// through a DELETE intent to the cache service.
							audioCacheService.deleteCachedFile(fromUri);
						} else {
							Intent serviceIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", fromUri);
							startService(serviceIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports true, even when its preconditions failed and nothing
		// happened.
		return true;
	}

	static PendingIntent createPendingPlayIntent(Context context, Playlist playlist, final int trackIndex, final String titleHint, int requestCode) {
		Intent intent = buildPlayIntent(context, playlist, trackIndex, titleHint);
		// Flags 0 are passed, so the pending intent's identity depends on the request code and the
		// intent's contents.
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, final int trackIndex, final String titleHint) {
		// Builds an explicit PLAY intent for AudioService carrying the track index, player type 2,
		// the playlist id when there is one, the manager's action prefix and an optional title.
		Intent serviceIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null, context, AudioService.class);
		serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
		serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
		if (playlist != null) {
			serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_ID", playlist.id);
		}
		String actionPrefix = Podcast_1584720800_565b5bdbc4_PlaylistManager.getPrefix();
		serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
		// An empty or null title is left out instead of sending an empty extra.
		if (titleHint != null && !titleHint.isEmpty()) {
			serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TITLE", titleHint);
		}
		String fileName = "Podcast_1584720800_565b5bdbc4_playlist.json";
		// A second pending intent, built by the manager's createLoadIntent for the same JSON file,
		// is attached with its own request code.
		Intent loadPlaylistIntent = Podcast_1584720800_565b5bdbc4_PlaylistManager.createLoadIntent(context, fileName);
		serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodeFactory.next(), loadPlaylistIntent, 0));
		return serviceIntent;
	}

	private void startRingtoneAction(int requestType, int pos) {
		// Stored first so the permission result or dialog callbacks can resume or cancel this
		// request later.
		pendingRequestType = requestType;
		pendingTrackIndex = pos;
		// Without storage permission the request waits. Either the rationale dialog is shown
		// first, or permission is requested directly, and onRequestPermissionsResult continues
		// with the stored track.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String rationale = getString(R.string.file_save_permission_request);
				showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int button) {
						switch (button) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request type doubles as the permission request code,
								// which onRequestPermissionsResult maps back to a ringtone type.
								ActivityCompat.requestPermissions(Podcast_1584720800_565b5bdbc4.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				});
				return;
			}
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
			return;
		}
		// Type codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm; any other
		// value only clears the pending request.
		switch (requestType) {
			case 1:
				setRingtone(pos, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(pos, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(pos, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void showPermissionDialog(String totalRationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener handles both buttons and tells them apart by the button id it
		// receives.
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(totalRationale)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// The request codes are the ringtone type codes 1 to 3. An empty result array, as after an
		// interrupted request, counts as denied.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;

		}
		// The pending request is cleared after every result, granted or not, including codes
		// passed to the base class.
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	private void requestWriteSettingsPermission(int requestType, int pos) {
		pendingRequestType = requestType;
		pendingTrackIndex = pos;
		// The dialog explains why system settings access is needed before leaving the app.
		String rationale = getString(R.string.write_settings_permission_request);
		showPermissionDialog(rationale, new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int button) {
				switch (button) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// Opens the system write-settings page for this package; onActivityResult
						// resumes the stored request when the user returns.
						intent.setData(Uri.parse("package:com.ixlerel.dev5495.app636482"));
						startActivityForResult(intent, ACTIVITY_WRITE_SETTINGS);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					default:
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	private boolean canWriteSettings() {
		// From API 23 the write-settings permission is checked at runtime; older versions are
		// always treated as allowed.
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private void showTrackInfo(final AudioItem aItem, final ListenerStats listenerStats) {
		// Cleared first, so the progress dialog's cancel listener, which only acts when
		// trackInfoTask is non-null, no longer cancels a finished task.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			// Loader callbacks may arrive off the UI thread, so dialog work is posted to the
			// main-thread handler.
			handler.post(new Runnable() {
				@Override
				public final void run() {
					removeDialog(3);
					String newLine = System.getProperty("line.separator");
					// Stats count as missing when null or when they are the instance returned by
					// ListenerStats.empty(), compared by reference.
					if (listenerStats == null || listenerStats == ListenerStats.empty()) {
						trackInfoTitle = aItem.title;
						trackInfoShoutcast = "";
					} else {
						if (listenerStats.getSongTitle().length() > 0) {
							// With a song title the heading becomes the item title, two line
							// breaks, then the song title.
							trackInfoTitle = aItem.title + newLine + newLine + listenerStats.getSongTitle();
						} else {
							trackInfoTitle = aItem.title;
						}
						// The stats text is five lines: online or offline status, current and
						// unique listeners, peak listeners, maximum listeners and bitrate, joined
						// with the platform line separator.
						trackInfoShoutcast = getString(listenerStats.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine + getString(R.string.metadata_current_listeners, listenerStats.currentListeners, listenerStats.uniqueListeners) + newLine + getString(R.string.metadata_peak_listeners, listenerStats.peakListeners) + newLine + getString(R.string.metadata_max_listeners, listenerStats.maxListeners) + newLine + getString(R.string.metadata_bitrate, listenerStats.bitrate);
					}
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = aItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					// A live stream shown without stats is remembered, so the next info request
					// for the same uri shows at once without fetching again.
					if (aItem.type.isLiveStream() && (listenerStats == null || listenerStats == ListenerStats.empty())) {
						lastTrackInfoHtml = aItem.uri;
					}
				}
			});
		}
	}

	private boolean isTrackInfoChanged(String fromUri) {
		// A null uri never counts as changed.
		return fromUri != null && !fromUri.equals(lastTrackInfoHtml);
	}

	/**
	 * Texts shown by info dialog 2. They are filled by showTrackInfo and saved and restored across
	 * restarts through the bundle keys.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	private View trackInfoView;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
				// can read its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								// Clearing the flag stops a restored activity from showing the
								// dialog again.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialogInterface) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;
			case 3:
				ProgressDialog pdialog = new ProgressDialog(this);
				pdialog.setMessage(getString(R.string.getting_track_info));
				pdialog.setIndeterminate(true);
				pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog stops the fetch and removes the dialog,
						// so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = pdialog;
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section's heading, divider and text are shown only when its value is non-empty;
			// otherwise all three are hidden so no empty header remains.
			if (showingTrackInfo && trackInfoView != null) {
				TextView tView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (tView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						tView.setText(trackInfoTitle);
					} else {
						// A missing or empty title shows the no-title text instead of a blank
						// line.
						tView.setText(getString(R.string.track_has_no_title));
					}
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				tView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoArtist);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				tView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoAlbum);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				tView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoYear);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				tView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoShoutcast);
						tView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				tView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (tView != null) {
						tView.setText(trackInfoDescription);
						tView.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog has laid out its
							// text; scrolling earlier would have no content height to move
							// through.
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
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
					if (tView != null) {
						tView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == 3) {
			// Dialog 3 starts the fetch for the stored item. Without an item, the dialog is
			// removed again through the handler.
			final AudioItem aItem = trackInfoItem;
			if (aItem != null) {
				if (aItem.type.isLiveStream()) {
					// A live stream whose uri differs from the last one shown fetches listener
					// stats remotely; the same uri shows the dialog right away with empty stats.
					if (isTrackInfoChanged(aItem.uri)) {
						trackInfoItem = aItem;
						MetadataListener listener = new MetadataListener() {
							@Override
							public void onStatsLoaded(ListenerStats listenerStats) {
								showTrackInfo(aItem, listenerStats);
							}
						};
						RemoteMetadataTask remoteTask = new RemoteMetadataTask(listener);
						trackInfoTask = remoteTask;
						remoteTask.execute(new String[]{aItem.uri});
						return;
					}
					showTrackInfo(aItem, ListenerStats.empty());
					return;
				}
				trackInfoItem = aItem;
				// The callback ignores the loaded metadata and opens the info dialog with empty
				// stats.
				MetadataCallback listener = new MetadataCallback() {
					@Override
					public void onMetadataLoaded(MediaMetadata metadata) {
						showTrackInfo(aItem, ListenerStats.empty());
					}
				};
				if (aItem.isAsset()) {
					AssetMetadataTask assetTask = new AssetMetadataTask(listener);
					trackInfoTask = assetTask;
					try {
						String assetName = aItem.uri;
						// Asset names are taken relative to the playlist folder when one is set.
						// Example: folder "audio" and uri "ep1.mp3" open "audio/ep1.mp3".
						String assetRoot = (playlist != null) ? playlist.folder : null;
						if (assetRoot != null && !"".equals(assetRoot)) {
							assetName = assetRoot + "/" + assetName;
						}
						AssetFileDescriptor fd = getAssets().openFd(assetName);
						assetTask.execute(new AssetFileDescriptor[]{fd});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
								}
							});
						}
						return;
					}
				}
				// Any other item is read by uri through MetadataLoadTask.
				MetadataLoadTask loadTask = new MetadataLoadTask(listener);
				trackInfoTask = loadTask;
				loadTask.execute(new String[]{aItem.uri});
				return;
			}
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Reconciles each playlist item's cache entry with the files on disk and with the player's
	 * state, off the main thread. doInBackground returns true when any entry changed, and
	 * onPostExecute then redraws the list unless the task was cancelled.
	 */
	final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

		public CacheStatusTask() {
		}

		@Override
		protected final Boolean doInBackground(Void... arg0) {
			// The three fields are copied once at the start, so the pass works with the same
			// objects even if the activity replaces them meanwhile.
			AudioCacheService audioCacheService = Podcast_1584720800_565b5bdbc4.this.audioCacheService;
			final AudioService audioService = Podcast_1584720800_565b5bdbc4.this.audioService;
			final Playlist playlist = Podcast_1584720800_565b5bdbc4.this.playlist;
			boolean updated = false;
			if (playlist == null || audioCacheService == null) {
				return updated;
			}
			boolean storageAvailable = AppSettings.isStorageAvailable();
			boolean resumeQueuedDownloads = AppSettings.isQueuedDownloadEnabled();
			if (audioService != null) {
				boolean playlistIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				// When the service is playing another playlist, AudioItem.empty() is used as the
				// current item so that no row counts as current.
				AudioItem currentItem = playlistIsPlaying ? audioService.getCurrentItem() : AudioItem.empty();
				int count = playlist.size();
				// isCancelled is checked on every step, so cancel(true) from onStop or a restart
				// ends the pass early.
				for (int pos = 0; pos < count && !isCancelled(); pos = pos + 1) {
					AudioItem aItem = playlist.getItem(pos);
					if (aItem == null) {
						continue;
					}
					String playlistCurrentFileName = aItem.uri;
					boolean isCurrentTrack = aItem.isSameItem(currentItem);
					if (audioCacheService.hasEntry(playlistCurrentFileName)) {
						CacheItem cacheItem = audioCacheService.getItem(playlistCurrentFileName);
						// An entry flagged downloaded whose file is missing, or whose storage is
						// unavailable, loses the flag.
						if (cacheItem.downloaded) {
							if (!(storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName))) {
								audioCacheService.setFlag(playlistCurrentFileName, false);
								updated = true;
							}
						} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
							if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
								audioCacheService.setFlag(playlistCurrentFileName, true);
							} else {
								audioCacheService.setState(playlistCurrentFileName, CacheItem.CacheState.NONE);
							}
							updated = true;
						}
						CacheItem.CacheState cacheState = cacheItem.state;
						// Queued downloads are enqueued again when the queued-download setting is
						// on, but only for downloadable, non-live items.
						if (resumeQueuedDownloads && cacheState == CacheItem.CacheState.QUEUED) {
							if (aItem.isDownloadable() && !aItem.type.isLiveStream()) {
								audioCacheService.enqueueDownload(aItem.uri, false);
							}
						} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrentTrack)) {
							audioCacheService.setState(playlistCurrentFileName, CacheItem.CacheState.STOPPED);
							updated = true;
						}
					}
					// The current track takes its state from the service: STREAMING or PLAYING
					// while playing, PAUSED while paused. Any other player state leaves the entry
					// unchanged and does not count as an update.
					if (playlistIsPlaying && isCurrentTrack) {
						if (audioService.isPlaying()) {
							if (audioService.isStreaming()) {
								audioCacheService.setState(playlistCurrentFileName, CacheItem.CacheState.STREAMING);
							} else {
								audioCacheService.setState(playlistCurrentFileName, CacheItem.CacheState.PLAYING);
							}
						} else {
							if (!audioService.isPaused()) {
								continue;
							}
							audioCacheService.setState(playlistCurrentFileName, CacheItem.CacheState.PAUSED);
						}
						updated = true;
					}
				}
			} else {
				int count = playlist.size();
				for (int pos = 0; pos < count && !isCancelled(); pos = pos + 1) {
					AudioItem aItem = playlist.getItem(pos);
					if (aItem == null) {
						continue;
					}
					String fromUri = aItem.uri;
					if (audioCacheService.hasEntry(fromUri)) {
						CacheItem cacheItem = audioCacheService.getItem(fromUri);
						if (cacheItem.downloaded) {
							if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
								continue;
							}
							audioCacheService.setFlag(fromUri, false);
						} else {
							if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
								continue;
							}
							if (storageAvailable && isCachedFilePresent(audioCacheService, cacheItem.fileName)) {
								audioCacheService.setFlag(fromUri, true);
							} else {
								audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
							}
						}
						updated = true;
					}
				}
			}
			return updated;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// A cancelled task must not touch the list, since the activity may have stopped.
			if (!isCancelled()) {
				boolean refresh = result;
				if (refresh) {
					if (recyclerView != null) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	/**
	 * The only running reconciliation task, or null. Every start path cancels the old task before
	 * replacing it.
	 */
	private CacheStatusTask cacheStatusTask;

	private boolean isCachedFilePresent(AudioCacheService audioCacheService, String fileName) {
		// A null or empty file name counts as not present; otherwise the path comes from the cache
		// service and is checked on disk.
		return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
	}

	// Makes the service's playlist state follow the newly loaded playlist.
	private void syncServicePlaylist(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.ensureInitialized();
				// When the service holds another instance of the same playlist, the current track
				// carries over. The service's index is kept if it still points at the service's
				// current item; otherwise the item is looked up in the new playlist, first as an
				// item and then by uri.
				if (servicePlaylist != newPlaylist) {
					// A different playlist in the service is left untouched, and nothing is handed
					// over.
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOfItem(currentItem);
							// Example: the playing item sat at 3 but the refreshed feed puts it at
							// 5; indexOfItem finds 5. If it is found by neither item nor uri,
							// index stays -1 and the current index is not set.
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the service's player state, so the context menu reads the
				// right state from it.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			// A service holding no playlist at all just receives the new one.
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the settings screen a still-pending request resumes, which may then ask
		// for storage permission. If the permission is still missing, the request is dropped.
		if (requestCode == ACTIVITY_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				if (pendingRequestType != -1 && pendingTrackIndex != -1) {
					startRingtoneAction(pendingRequestType, pendingTrackIndex);
				}
			} else {
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports
		// none.
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	private void setRingtone(int pos, int ringtoneType) {
		// Checks run in order: external storage mounted, a playlist, a valid position, not a live
		// stream, and telephony for the ringtone type only. Each failure shows its own toast.
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem aItem = null;
				if (playlist.isValidIndex(pos)) {
					aItem = playlist.getItem(pos);
				}
				if (aItem != null) {
					if (aItem.type.isLiveStream()) {
						String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
						Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// The work is done by SetRingtoneService with the item, the playlist
						// folder and the type; its result comes back as a local broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_ITEM", aItem);
						intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int ringtoneType) {
		String typeName = null;
		switch (ringtoneType) {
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
				// Only the three RingtoneManager types used by setRingtone are accepted; any other
				// value throws.
				throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
		}
		return typeName;
	}

	private static boolean isExternalStorageMounted() {
		// True only for the fully mounted state.
		return (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()));
	}

	private String buildTrackDescription(AudioItem aItem) {
		// With a title, details follow in parentheses as album, artist, date in that order,
		// skipping empty ones, then a space and the uri. Example: title "Ep 1", artist "Host", no
		// album or date gives "Ep 1 (Host) ep1.mp3" inside the listening_to text.
		String description = "";
		if (aItem != null) {
			String base = aItem.title;
			if (base != null && base.length() > 0) {
				String album = aItem.album;
				String artist = aItem.artist;
				String date = aItem.date;
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasDate = (date != null && date.length() > 0);
				if (hasAlbum || hasArtist || hasDate) {
					String details = base + " (";
					if (hasAlbum) {
						details += album;
						if (hasArtist) {
							details += ", ";
							details += artist;
						}
						if (hasDate) {
							details += ", ";
							// The parsed date is used directly and formatted as an abbreviated
							// date in the device's locale.
							Date parsedDate = DateParser.parse(date);
							details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasArtist) {
						details += artist;
						if (hasDate) {
							details += ", ";
							Date parsedDate = DateParser.parse(date);
							details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasDate) {
						Date parsedDate = DateParser.parse(date);
						details += DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					base = details + ")";
				}
				String result = base;
				if (result.length() > 0) {
					result += " ";
				}
				result += aItem.uri;
				description = result;
			} else {
				// Without a title the description is the uri alone; with neither it stays empty.
				String uri = aItem.uri;
				if (uri != null && uri.length() > 0) {
					description = aItem.uri;
				}
			}
		}
		// An empty description is returned as is, so callers can substitute their own fallback
		// text.
		return description.length() == 0 ? description : getString(R.string.listening_to, description);
	}

	@Override
	public void onClick(View view) {
		// A null view maps to id 0, which matches no branch.
		int id = view != null ? view.getId() : 0;
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands this playlist to the service and starts its current index, or index 0
				// when there is no playlist.
				audioService.setPlaylist(playlist);
				audioService.playerType = 2;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
				startService(intent);
				buildEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// When the service is playing this playlist, previous and next go to the service.
			// Otherwise only the playlist's index moves and the rows are redrawn, so nothing
			// starts playing.
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			} else {
				if (playlist != null) {
					playlist.next(Playlist.SkipReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			Playlist.ShuffleMode shuffleMode;
			if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				getString(R.string.audio_shuffle_is_on);
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				getString(R.string.audio_shuffle_is_off);
			}
		} else if (id == R.id.indicator_repeat) {
			// The switch starts from the playlist's current mode, so each tap moves to the next one.
			Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
			// A mode outside the three cases is left unchanged.
			switch (repeatMode) {
				case OFF:
					applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
			}
		}
	}

	private void startRefreshAnimation() {
		// If the menu is not built yet, the request is remembered in progressWhenReady, and
		// onCreateOptionsMenu calls this method again to attach the spinner.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressWhenReady = false;
		} else {
			progressWhenReady = true;
		}
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		// Always cleared, so a remembered request does not start the spinner after the work has
		// ended.
		progressWhenReady = false;
	}

	private void requestPlaylistLoad(long maxAgeInMillis) {
		// The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED when the file is
		// missing or older than the given age, which leads to an expansion.
		Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.action.LOAD", null, this, Podcast_1584720800_565b5bdbc4_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", "Podcast_1584720800_565b5bdbc4_playlist.json");
		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	private void requestPlaylistSave() {
		Intent intent = new Intent("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.action.SAVE", null, this, Podcast_1584720800_565b5bdbc4_PlaylistManager.class);
		intent.putExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.FILENAME", "Podcast_1584720800_565b5bdbc4_playlist.json");
		// The save intent names only the file, so the manager's static current playlist is set to
		// this screen's playlist first.
		Podcast_1584720800_565b5bdbc4_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only STATUS_CHANGE and a LOADED broadcast for one of this screen's two cache files
			// redraw the list. LOADED also starts a fresh reconciliation pass.
			String action = intent.getAction();
			boolean refresh = false;
			if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				refresh = true;
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						playlist.indexOfUri(fromUri);
					}
				}
				refresh = false;
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				// A deletion toast appears only when the deleted uri belongs to this playlist.
				if (fromUri != null && fromUri.length() > 0) {
					if (playlist != null) {
						int pos = playlist.indexOfUri(fromUri);
						if (pos != -1) {
							Toast.makeText(Podcast_1584720800_565b5bdbc4.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
						}
					}
				}
				refresh = false;
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
				if (filename != null) {
					// Broadcasts for other screens' cache files are ignored.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast_1584720800_565b5bdbc4_cache.dat")) {
						if (cacheStatusTask != null) {
							cacheStatusTask.cancel(true);
						}
						cacheStatusTask = new CacheStatusTask();
						if (cacheStatusTask != null) {
							cacheStatusTask.execute();
						}
						refresh = true;
					}
				}
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
				refresh = false;
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
				refresh = false;
				String message = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
				if (message != null && message.length() > 0) {
					Toast.makeText(Podcast_1584720800_565b5bdbc4.this, message, Toast.LENGTH_LONG).show();
				}
			} else {
				refresh = false;
			}
			if (refresh) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts from the player are ignored unless it is playing this playlist, so
			// another screen's playback does not move this seek bar.
			if (!isPlayingThisPlaylist()) {
				return;
			}
			boolean refresh = false;
			if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
				refresh = true;
				intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
				intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
			} else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates change the seek bar and time text in place without redrawing
				// the list.
				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(FormatUtils.formatDurationMillis(seekPosition));
				}
			} else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
				// A player error replaces the track title text and is kept in statusText for the
				// next restart.
				if (error != null) {
					setStatusText(error);
				}
			}
			if (refresh) {
				if (recyclerView != null) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	private void setStatusText(String text) {
		// Stored first so onSaveInstanceState keeps the message even while the view is missing.
		statusText = text;
		// The view is looked up lazily, because onStop and startTrackPlayback null it.
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		// Looked up once and then reused; the blink task only acts once this view has been found.
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.ixlerel.dev5495.app636482.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev5495.app636482.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// LOADED and EXPANDED both adopt the manager's current playlist, set repeat to OFF and
			// the shuffle mode, sync the service and rebuild the list. LOADED also saves it back,
			// and EXPANDED also stops the spinner.
			if ("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean notifyPlayingChanged = true;
				// Computed against the old playlist before it is replaced. && binds tighter than
				// ||, so no service, or a service holding a different playlist, gives false; a
				// service with no playlist gives true.
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					notifyPlayingChanged = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast_1584720800_565b5bdbc4_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					requestPlaylistSave();
					if (notifyPlayingChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
			} else if ("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// A missing or too old saved file leads to a full expansion from the resource
				// arrays.
				expandPlaylist();
			} else if ("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean notifyPlayingChanged = true;
				if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					notifyPlayingChanged = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				Playlist loadedPlaylist = Podcast_1584720800_565b5bdbc4_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					if (notifyPlayingChanged) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}
					supportInvalidateOptionsMenu();
				}
				stopRefreshAnimation();
			} else if ("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev5495.app636482.Podcast_1584720800_565b5bdbc4.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status names the failed step as a PlaylistStatus constant.
				String status = intent.getStringExtra("com.ixlerel.dev5495.app636482.PlaylistManager.extra.STATUS");
				if (status != null) {
					// valueOf throws if the status string is not a PlaylistStatus name.
					// Only an expansion error stops the spinner.
					PlaylistStatus managerStatus = PlaylistStatus.valueOf(status);
					switch (managerStatus) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_LOADING:
							break;
						case ERROR_SAVING:
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Last status message shown in the title view; saved in the bundle and shown again in
	 * onCreate.
	 */
	private String statusText;

	@Override
	protected String getActivityTypeForAnalytics() {
		// A fixed type string reported to analytics.
		return "Podcast";
	}

}
