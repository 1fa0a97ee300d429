/*
 * Shows one podcast episode from the current playlist: its title, date, description, track
 * position, a seek bar, play and pause buttons, a status line, and options and context menus for
 * download, cancel, delete, stream, rewind, stop, share and jumping to the playing track. On each
 * start it binds to AudioService for playback and to AudioCacheService for downloads and saved
 * positions, and registers three local broadcast receivers; onStop undoes all of it. Most
 * decisions compare the service's playlist and trackIndex with this screen's playlist and
 * trackIndex, to choose between live playback data and progress saved in the cache. Commands go
 * straight to a bound service when one is connected, and otherwise as start-service intents.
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

import com.ixlerel.dev5495.app636482.CacheItem.CacheState;

import java.util.Date;

public class Podcast_1584720744_bb64af1216_Episode extends AndromoActivity {

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Stays -1 until onCreate resolves it with ActivityClassResolver; loadTrack then passes it to
	 * ActivityClassResolver.getActivityTitle.
	 */
	int activityIndex = -1;
	/**
	 * Index of the episode on screen, or -1 before any track is loaded. Only loadTrack changes it,
	 * and only when the playlist has an item at that index. onSaveInstanceState stores it under
	 * "Track".
	 */
	private int trackIndex = -1;
	private Playlist playlist;
	private boolean showShareItem = true;
	private MenuItem goToCurrentTrackItem;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private AudioService audioService;
	/**
	 * serviceStarted is set as soon as a bind is requested, and serviceBound only once
	 * onServiceConnected runs. Together they stop onStart from binding a second time while a
	 * connection is still pending. onStop clears both.
	 */
	private boolean serviceBound, serviceStarted;
	private AudioCacheService audioCacheService;
	/**
	 * Same pairing as serviceBound and serviceStarted, but for the cache service connection.
	 */
	private boolean cacheServiceBound, cacheServiceStarted;
	/**
	 * Replaced from PodcastPreferences on every onStart. The play button and MENU_PLAY use it,
	 * while MENU_STREAM always passes STREAM.
	 */
	private PlayerType playMode = PlayerType.STREAM;
	/**
	 * Visibility phase of the blinking current-time label, flipped on every blinkTimer tick.
	 */
	private boolean blinkVisible;
	/**
	 * A Handler built with no Looper argument uses the Looper of the constructing thread, here the
	 * UI thread, so the delayed status reset after a delete runs on the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * Set in onCreate. All three receivers are registered and unregistered through it, so only
	 * broadcasts sent inside this app's process reach them.
	 */
	private LocalBroadcastManager localBroadcastManager;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Fallback tint for the control icons and texts. applyTint overwrites it once a theme or
	 * swatch colour is known.
	 */
	private int toolbarTint = 0xdfffffff;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgress;
	private SeekBar seekBar;
	private TextView currentTimeText, totalTimeText, statusText;
	/**
	 * Last palette colour from onToolbarSwatchReady. It is painted behind the controls and the
	 * episode header.
	 */
	private int toolbarSwatchColor;
	/**
	 * Single listener instances, so updatePlayButtons can switch the click listener of buttonsView
	 * between play and pause without allocating.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Static, so it is shared by every instance. It gates the download items in both the options
	 * menu and the context menu.
	 */
	private static boolean downloadEnabled = true;
	private static AndromoActivity.ParentChecker reachabilityChecker = new AndromoActivity.ParentChecker();


	@Override
	protected boolean isParentReachable() {
		// Parent navigation is allowed only when the shared checker reports this activity
		// reachable from the "material" parent.
		return reachabilityChecker.isReachable(this, "material");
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the activities that count as parents, read from a string-array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast_1584720744_bb64af1216_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Podcast_1584720744_bb64af1216_activity_title);

		// Inflates the episode controls into the music_controls stub. With NO_ID the inflated root
		// keeps the id set in its own layout, so later findViewById calls see the ids defined
		// there. If inflation yields no root, the stub is hidden.
		ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.episode_controls);
			viewStub.setInflatedId(View.NO_ID);
			View rootView = viewStub.inflate();
			if (rootView == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		// Play, pause and the surrounding buttons view get click listeners and are registered for
		// a context menu, so a long press on any of them opens onCreateContextMenu.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (activityIndex == -1) {
			activityIndex = ActivityClassResolver.findActivityIndexByName(this, "com.ixlerel.dev5495.app636482.Podcast_1584720744_bb64af1216");
		}

		// Restores the track index written by onSaveInstanceState. A track is loaded here only
		// when a playlist is already held; otherwise onStart fetches the playlist and loads
		// trackIndex when it is not -1.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}
		if (playlist != null) {
			if (trackIndex == -1) {
				Intent intent = getIntent();
				if (intent != null) {
					final int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast_1584720744_bb64af1216_PlaylistManager.getCurrentPlaylist();
					loadTrack(trackNumber);
				}
			}
		}

		// The same ad container is filled again in onDelayedAdLoad.
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 asks applyTint to take the tint from the toolbar theme instead of from a given
		// colour.
		applyTint(-1);
	}

	/**
	 * With -1, reads the toolbar_theme attribute; if it names a style, the tint is that style's
	 * theme colour, and if not, the previous toolbarTint stays. Any other value becomes the tint
	 * directly. An opaque white argument has the int value -1 and so takes the theme path. SRC_IN
	 * repaints the play and pause icons in the tint while keeping their alpha shape, and five
	 * labels get the tint as text colour.
	 */
	private void applyTint(int color) {
		if (color == -1) {
			int toolbarStyle = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarStyle != 0) {
				toolbarTint = ThemeUtils.adjustColor(ThemeUtils.getTextColor(this, toolbarStyle));
			}
		} else {
			toolbarTint = color;
		}

		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
		}

		TextView txtView = (TextView) findViewById(R.id.time_current);
		if (txtView != null) {
			txtView.setTextColor(toolbarTint);
		}
		txtView = (TextView) findViewById(R.id.status_text);
		if (txtView != null) {
			txtView.setTextColor(toolbarTint);
		}
		txtView = (TextView) findViewById(R.id.time_total);
		if (txtView != null) {
			txtView.setTextColor(toolbarTint);
		}
		txtView = (TextView) findViewById(R.id.track_text);
		if (txtView != null) {
			txtView.setTextColor(toolbarTint);
		}
		txtView = (TextView) findViewById(R.id.date_text);
		if (txtView != null) {
			txtView.setTextColor(toolbarTint);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int toolbarTint) {
		if (color != -1) {
			toolbarSwatchColor = color;
			LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
			linearLayout = (LinearLayout) findViewById(R.id.episode_header);
			if (linearLayout != null) {
				linearLayout.setBackgroundColor(toolbarSwatchColor);
			}
		}

		applyTint(toolbarTint);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Takes the playlist from the playlist manager if none is held yet. Then it reloads the
		// remembered track, or the TRACK_INDEX extra of the launching intent when nothing has been
		// loaded.
		if (playlist == null) {
			playlist = Podcast_1584720744_bb64af1216_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					final int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackNumber != -1) {
						loadTrack(trackNumber);
					}
				}
			}
		}

		// Read again on every start, so a change made in the PodcastPreferences screen takes
		// effect when the user returns.
		playMode = PodcastPreferences.getPlayerType(this);

		// The audio service is only bound here, not started, and BIND_AUTO_CREATE creates it if it
		// is not running. PLAYER_TYPE 2 is the same player type that every play intent and every
		// check in this class uses.
		if (!serviceBound && !serviceStarted) {
			serviceStarted = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			serviceIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
			bindService(serviceIntent, audioServiceConnection, BIND_AUTO_CREATE);
		}

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it. If a connection already exists, the same two cache calls that onServiceConnected
		// makes are repeated: the shared cache file is loaded first, then this podcast's cache
		// name is set.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			Intent serviceIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			startService(serviceIntent);
			bindService(serviceIntent, audioCacheServiceConnection,
					BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else {
			if (cacheServiceBound && audioCacheService != null) {
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.selectFile("Podcast_1584720744_bb64af1216_cache.dat");
			}
		}

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters it and nulls the field, so every visible period has exactly one registration
		// per receiver. CATEGORY_DEFAULT is added, so the filter matches intents that carry that
		// category or no category.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app636482.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev5495.app636482.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED");
			filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR");
			filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED");
			filter.addAction("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new Podcast_1584720744_bb64af1216_Episode.AudioCacheServiceReceiver();
			if (audioCacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, filter);
			}
		}

		// Returns early while audioService is still null; onServiceConnected calls it again once
		// the binding completes.
		updateSeekBar();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			final Playlist currentPlaylist = Podcast_1584720744_bb64af1216_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}
			final int trackNumber = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackNumber != -1) { // The activity is already running with a new intent
				this.loadTrack(trackNumber);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		AudioCacheService.requestSave(this, audioCacheService);
		if (serviceBound || serviceStarted) {
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceStarted = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(audioCacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
			audioCacheService = null;
		}
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy() {
		stopBlinking();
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
		AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (showShareItem) {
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

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (goToCurrentTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				goToCurrentTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != trackIndex);
			} else {
				goToCurrentTrackItem.setVisible(false);
			}
		}

		// itemDownloadable needs a downloadable item that is not yet cached. Download then also
		// needs canDownload, which fails for QUEUED, DOWNLOADING, DOWNLOADED and PLAYING. Cancel
		// needs a QUEUED or DOWNLOADING state. Without a cache service or a playlist, all three
		// items are hidden.
		if (downloadEnabled && audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			final boolean itemDownloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(uri);

			if (downloadItem != null) {
				downloadItem.setVisible(itemDownloadable && canDownload(uri));
			}

			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(itemDownloadable && isDownloadPending(uri));
			}

			if (deleteItem != null) {
				deleteItem.setVisible(!itemDownloadable && audioCacheService.isCached(getCurrentUri()));
			}
		} else {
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
		switch (item.getItemId()) {
			case R.id.cancel_download:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case R.id.delete:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;

			case R.id.download:
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
					// AUTOPLAY false makes this a plain download; playback after download is
					// requested only through MENU_DOWNLOAD_AND_PLAY.
					downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			// Shows the playlist's current track on this screen. Playback itself is not touched.
			case R.id.goto_current_track:
				if (playlist != null) {
					final int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1) {
						loadTrack(currentIndex);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;

			case R.id.preferences:
				startActivity(new Intent(this, PodcastPreferences.class));
				return true;

			// Works only while the service holds this playlist. It seeks to 0 and clears the saved
			// progress of the playlist's current item, which can be a different episode from the
			// one shown. The seek bar and time label are reset only when the shown episode is the
			// one loaded in the service.
			case R.id.rewind:
				if (isServiceOnCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setRank(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			// Builds "title (artist, album, date) uri", leaving out the missing parts. For
			// example, title "Ep 1" with artist "A", no album and a parsable date gives "Ep 1 (A,
			// <short date>) <uri>". A date alone gets no leading comma. A date that does not parse
			// is dropped while the parentheses stay, so a title with only a bad date gives "Ep 1
			// () <uri>".
			case R.id.share: {
				String message = "";
				String shareText = getTitle().toString();
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						String title = audioItem.title;
						String artist = audioItem.artist;
						String album = audioItem.album;
						String date = audioItem.date;
						boolean hasArtist = artist != null && artist.length() > 0;
						boolean hasAlbum = album != null && album.length() > 0;
						boolean hasDate = date != null && date.length() > 0;
						if (hasArtist || hasAlbum || hasDate) {
							message = title + " (";
							if (hasArtist) {
								message += artist;
								if (hasAlbum) {
									message += ", " + album;
								}
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										message += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasAlbum) {
								message += album;
								if (hasDate) {
									Date parsedDate = DateParser.parse(date);
									if (parsedDate != null) {
										message += ", " + DateUtils.formatDateTime(this, parsedDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (hasDate) {
								Date parsedDate = DateParser.parse(date);
								if (parsedDate != null) {
									message += DateUtils.formatDateTime(this, parsedDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							message += ")";
						} else {
							message = title;
						}
						message += " ";
						message += audioItem.uri;
					}
					// With a playlist but no item at trackIndex, the shared text is the empty
					// message. Without a playlist it is the window title.
					shareText = message;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The text is placed into the listening_to format string and offered to any app
				// that handles a plain-text ACTION_SEND.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, shareText));
				startActivity(shareIntent);
				return true;
			}

			// Stop is sent as a service intent, and only while the service holds this playlist, so
			// a stop from here never interrupts another playlist.
			case R.id.stop:
				if (isServiceOnCurrentPlaylist()) {
					Intent stopIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adds the item in group 0 unless the menu already has that id, so branches that reach the
	 * same item do not list it twice.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int resourceId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, Menu.NONE, resourceId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCacheService == null || playlist == null) {
			return;
		}
		AudioItem audioItem = playlist.getItem(trackIndex);

		final boolean itemDownloadable = audioItem != null && audioItem.isDownloadable() &&
				!audioCacheService.isCached(getCurrentUri());

		if (itemDownloadable) {
			if (downloadEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isDownloadPending(getCurrentUri())) {
				addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}
			String uri = getCurrentUri();
			// Streaming is offered only when the cache state is none of STREAMING, DOWNLOADING,
			// DOWNLOADED, PLAYING and PAUSED. For example, an episode in state NONE gets the
			// stream item.
			final boolean canStream;
			if (audioCacheService != null) {
				CacheState status = audioCacheService.getState(uri);
				canStream = status != CacheState.STREAMING && status != CacheState.DOWNLOADING &&
						status != CacheState.DOWNLOADED && status != CacheState.PLAYING &&
						status != CacheState.PAUSED;
			} else {
				canStream = false;
			}
			if (canStream) {
				addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
			}
			// Pause needs the shown track to be loaded in the service and actually playing. Stop
			// also accepts the paused state.
			if (isTrackPlaying() && audioService.isPlaying()) {
				addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
		} else {
			if (audioService != null) {
				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isTrackPlaying() && audioService.isPlaying()) {
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isTrackPlaying() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				if (!isTrackPlaying() || !audioService.isPlaying()) {
					addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}
		}
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
		}
		if (audioCacheService.isCached(getCurrentUri())) {
			addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case MENU_CANCEL_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.cancelDownload(getCurrentUri());
				}
				return true;

			case MENU_DELETE:
				if (audioCacheService != null) {
					audioCacheService.deleteCachedFile(getCurrentUri());
				} else {
					Intent deleteIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DELETE", null,
							getApplicationContext(), AudioCacheService.class);
					deleteIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
					startService(deleteIntent);
				}
				return true;

			case MENU_DOWNLOAD:
				if (audioCacheService != null) {
					audioCacheService.enqueueDownload(getCurrentUri(), false);
				} else {
					Intent downloadIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD", null,
							getApplicationContext(), AudioCacheService.class);
					downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
					downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", false);
					startService(downloadIntent);
				}
				return true;

			// A fresh request code from RequestCodeFactory gives each play PendingIntent its own
			// identity, so two PendingIntents with otherwise equal intents are not merged. The
			// cache service fires it once the download finishes; without a binding it travels in
			// the AUTOPLAY_INTENT extra.
			case MENU_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null) {
						int requestCode = RequestCodeFactory.next();
						final PendingIntent autoplayIntent = Podcast_1584720744_bb64af1216.buildPlayPendingIntent(
								this, playlist, trackIndex, audioItem.title, requestCode);
						if (audioCacheService != null) {
							audioCacheService.download(getCurrentUri(), false, true, autoplayIntent);
						} else {
							Intent downloadIntent = new Intent("com.ixlerel.dev5495.app636482.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixlerel.dev5495.app636482.extra.AUTOPLAY_INTENT", autoplayIntent);
							startService(downloadIntent);
						}

						getActivityTitleForAnalytics();
					}
				}

				return true;

			case MENU_PAUSE:
				if (isTrackPlaying()) {
					pausePlayback();
				}
				return true;

			// Streaming always uses STREAM, whatever the preferred play mode. MENU_PLAY below uses
			// the preference.
			case MENU_STREAM:
				playEpisode(PlayerType.STREAM);
				getActivityTitleForAnalytics();
				return true;

			case MENU_PLAY:
				playEpisode(playMode);
				getActivityTitleForAnalytics();
				return true;

			case MENU_REWIND:
				if (isServiceOnCurrentPlaylist()) {
					audioService.seekTo(0);
					if (audioCacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							audioCacheService.setRank(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null) {
						if (isTrackPlaying()) {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}
				}
				return true;

			case MENU_STOP:
				if (isServiceOnCurrentPlaylist()) {
					Intent stopIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.STOP", null,
							getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;

			default:
				return super.onContextItemSelected(item);
		}
	}

	/**
	 * Looks the seek bar up on first use and caches it until onStop clears the field.
	 * updateSeekBar always looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True only when the service is connected and reports the same playlist as this screen. The
	 * track index is not compared.
	 */
	private boolean isServiceOnCurrentPlaylist() {
		return audioService != null && playlist != null &&
				playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track; the service is not
	 * consulted.
	 */
	private boolean isCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * True whenever the shown track is the one loaded in the service, including while paused or
	 * preparing. Callers check isPlaying or isPaused on the service when they need the exact
	 * state.
	 */
	private boolean isTrackPlaying() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) &&
				audioService.trackIndex == trackIndex;
	}

	/**
	 * False without a cache service. Otherwise false only for QUEUED, DOWNLOADING, DOWNLOADED and
	 * PLAYING, so any other state, NONE for example, allows a download.
	 */
	private boolean canDownload(String uri) {
		boolean canDownload = false;
		if (audioCacheService == null) {
			return false;
		}
		CacheState state = audioCacheService.getState(uri);
		if (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
				state != CacheState.DOWNLOADED && state != CacheState.PLAYING) {
			canDownload = true;
		}
		return canDownload;
	}

	/**
	 * Unlike isDownloadPending, a QUEUED download does not count here.
	 */
	private boolean isDownloading(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		boolean isDownloading = false;
		CacheState cacheState = audioCacheService.getState(uri);
		if (cacheState == CacheState.DOWNLOADING) {
			isDownloading = true;
		}
		return isDownloading;
	}

	/**
	 * True for both QUEUED and DOWNLOADING, which is the range in which cancel makes sense.
	 */
	private boolean isDownloadPending(String uri) {
		if (audioCacheService == null) {
			return false;
		}
		boolean isDownloading = false;
		CacheState cacheState = audioCacheService.getState(uri);
		if (cacheState == CacheState.QUEUED || cacheState == CacheState.DOWNLOADING) {
			isDownloading = true;
		}
		return isDownloading;
	}

	/**
	 * Pauses only when the shown track is the one loaded in the service. The cache state is marked
	 * PAUSED before the PAUSE intent goes out, so the cache already holds PAUSED when the service
	 * handles the intent.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) &&
					audioService.trackIndex == trackIndex;
			if (isPlaying) {
				if (audioCacheService != null) {
					audioCacheService.setState(getCurrentUri(), CacheState.PAUSED);
				}
				Intent pauseIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(pauseIntent);
			}
		}
	}

	/**
	 * Seek bar position in milliseconds, as set from durations times 1000 or from the service's
	 * position, or 0 without a seek bar. Play intents send it as SEEK_TO, so playback resumes
	 * where the bar stands.
	 */
	private int getSeekProgress() {
		int position = 0;
		if (getSeekBar() != null) {
			position = seekBar.getProgress();
		}
		return position;
	}

	/**
	 * Does nothing for an invalid track index. A connected service first gets this playlist,
	 * player type 2 and play-when-ready. Then the first matching case wins: a streamable or local
	 * item plays at once; a live-stream or non-downloadable item stops here; a cached item plays
	 * from the cache; STREAM mode plays over the network; any other mode starts a download with
	 * autoplay. Every branch that plays stores the seek position as the item's cache progress.
	 */
	private void playEpisode(PlayerType playerType) {
		if (playlist == null || !playlist.isValidIndex(trackIndex)) {
			return;
		}
		Intent playIntent;
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setAutoStart(true);
		}

		AudioItem item = playlist.getItem(trackIndex);
		if (item == null) {
			return;
		}
		if (item.isStreamable() || item.isLocalFile()) {
			playIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
			final int seekTo = getSeekProgress();
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekTo);
			if (audioCacheService != null) {
				audioCacheService.setRank(item.uri, seekTo);
			}
			updateStatusState(CacheState.PLAYING);
			startAndBindAudioService(playIntent);
			return;
		}
		if (item.isLiveStream() || !item.isDownloadable()) {
			return;
		}
		if (audioCacheService == null) {
			Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioCacheService.isCached(item.uri)) {
			playIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
			final int seekTo = getSeekProgress();
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekTo);
			audioCacheService.setRank(item.uri, seekTo);

			// Shows STREAMING when the service already has this episode loaded and reports
			// streaming ready, and PLAYING otherwise.
			if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) &&
					audioService.isStreaming()) {
				updateStatusState(CacheState.STREAMING);
			} else {
				updateStatusState(CacheState.PLAYING);
			}
			startAndBindAudioService(playIntent);
			return;
		}
		if (playerType == PlayerType.STREAM) {
			playIntent = new Intent("com.ixlerel.dev5495.app636482.audio.action.PLAY", null,
					getApplicationContext(), AudioService.class);
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", trackIndex);
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 2);
			final int seekTo = getSeekProgress();
			playIntent.putExtra("com.ixlerel.dev5495.app636482.extra.SEEK_TO", seekTo);
			audioCacheService.setRank(item.uri, seekTo);

			// In stream mode the label is the opposite: PLAYING when the service reports its cache
			// ready for this episode, STREAMING otherwise.
			if (audioService != null && isCurrentUri(audioService.getCurrentItem().uri) &&
					audioService.isPlayingFromCache()) {
				updateStatusState(CacheState.PLAYING);
			} else {
				updateStatusState(CacheState.STREAMING);
			}
			startAndBindAudioService(playIntent);
			return;
		}
		// Download path: not started when the cache state already rules out a download, when the
		// URI is empty, or when storage is missing. A false return from download raises a toast.
		if (!canDownload(item.uri)) {
			return;
		}

		String uri = item.uri;
		if (uri == null || uri.length() <= 0) {
			return;
		}
		if (!AppSettings.isStorageAvailable()) {
			Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
			return;
		}

		// The current seek position is saved before the download starts, so the autoplay after the
		// download can resume from it.
		audioCacheService.setRank(item.uri, getSeekProgress());
		boolean downloadStarted = audioCacheService.enqueueDownload(uri, true);
		if (!downloadStarted) {
			Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * URI of the shown episode, or an empty string when no playlist or item is present.
	 * isCurrentUri rejects empty strings, so broadcasts about a blank URI never match the screen.
	 */
	private String getCurrentUri() {
		String uri = "";
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				uri = item.uri;
			}
		}
		return uri;
	}

	private boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}

	/**
	 * STOPPED and READY clear the status line; every other state shows its label.
	 */
	private void updateStatusState(CacheState state) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheState.STOPPED || state == CacheState.READY) {
				statusText.setText("");
			} else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	/**
	 * NONE when no cache service is bound.
	 */
	private CacheState getCacheStatus(String uri) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getState(uri);
		}
		return status;
	}

	/**
	 * Free text, such as buffering, byte progress or an error; the next updateStatusState call
	 * replaces it.
	 */
	private void setStatusMessage(String message) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(message);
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
	 * An index without an item leaves trackIndex and the views unchanged. The date is shown
	 * relative to now at minute resolution, and a date that does not parse is shown as raw text.
	 * The track label is one-based: index 0 in a ten-item playlist gives arguments 1 and 10.
	 * Afterwards status, saved progress, total time, menu items and service state are brought in
	 * line with the new track.
	 */
	private void loadTrack(int index) {
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}

		trackIndex = index;
		String title = item.title;
		String desc = item.description;
		String date = "";
		if (item.date != null && item.date.length() > 0) {
			Date parsedDate = DateParser.parse(item.date);
			Date now = new Date();
			if (parsedDate != null) {
				date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(),
						now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				date = item.date;
			}
		}

		TextView titleText = (TextView) findViewById(R.id.title_text);
		if (titleText != null) {
			titleText.setText(title);
		}

		TextView trackText = (TextView) findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			String trackFull = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (trackText != null) {
				trackText.setText(trackFull);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView) findViewById(R.id.date_text);
		if (date != null && date.length() > 0) {
			if (dateText != null) {
				dateText.setText(date);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateText != null) {
				dateText.setVisibility(View.GONE);
			}
		}

		TextView descText = (TextView) findViewById(R.id.description_text);
		if (descText != null) {
			if (desc != null) {
				descText.setText(desc);
			} else {
				descText.setText(getString(R.string.no_description));
			}
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);
		String artist = "";
		if (artist.length() > 0) {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistText != null) {
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistHeading != null) {
				artistHeading.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistText != null) {
				artistText.setVisibility(View.GONE);
			}
		}

		// The download bar stays visible only while this episode's cache state is DOWNLOADING.
		updateStatusFor(item.uri);
		final CacheState cacheState = getCacheStatus(item.uri);
		if (cacheState != CacheState.DOWNLOADING) {
			hideDownloadProgress();
		}
		// item.duration is multiplied by 1000 for the seek bar maximum, matching the millisecond
		// positions used elsewhere. For example, 1800 gives a maximum of 1,800,000. A duration of
		// 0 or less leaves the maximum and total time unchanged.
		if (item.duration > 0) {
			setTotalTime(FormatUtils.formatDuration(item.duration));
			if (getSeekBar() != null) {
				seekBar.setMax(item.duration * 1000);
			}
		}
		// update progress based on cache, if available
		restoreProgress(item.uri);
		updateGoToTrackItem();
		updateCacheMenuItems();
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder("Podcast (").append(ActivityClassResolver.getActivityTitle(this, activityIndex)).append(")");
	}

	/**
	 * Visible when the service holds this playlist and the playlist's current track is not the
	 * shown one. The menu is rebuilt only when the visibility really changes.
	 */
	private void updateGoToTrackItem() {
		if (goToCurrentTrackItem != null) {
			boolean currentVisible = goToCurrentTrackItem.isVisible();
			boolean newVisible = audioService != null && trackIndex != -1 &&
					isServiceOnCurrentPlaylist() && !isCurrentTrack();
			if (currentVisible != newVisible) {
				goToCurrentTrackItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	/**
	 * Applies the same visibility rules as onPrepareOptionsMenu, except that cancel here follows
	 * isDownloading only. It compares each item's current visibility, then invalidates the menu
	 * once at the end when anything changed.
	 */
	private void updateCacheMenuItems() {
		boolean shouldInvalidate = false;
		if (audioCacheService != null && playlist != null) {
			String uri = getCurrentUri();

			AudioItem item = playlist.getItem(trackIndex);
			final boolean itemDownloadable = item != null && item.isDownloadable() && !audioCacheService.isCached(uri);

			if (downloadItem != null) {
				boolean currentVisible = downloadItem.isVisible();
				boolean newVisible = itemDownloadable && canDownload(uri);
				if (currentVisible != newVisible) {
					downloadItem.setVisible(newVisible);
					shouldInvalidate = true;
				}
			}
			if (cancelDownloadItem != null) {
				boolean currentVisible = cancelDownloadItem.isVisible();
				boolean newVisible = itemDownloadable && isDownloading(uri);
				if (currentVisible != newVisible) {
					cancelDownloadItem.setVisible(newVisible);
					shouldInvalidate = true;
				}
			}
			if (deleteItem != null) {
				boolean currentVisible = deleteItem.isVisible();
				boolean newVisible = !itemDownloadable && audioCacheService.isCached(getCurrentUri());
				if (currentVisible != newVisible) {
					deleteItem.setVisible(newVisible);
					shouldInvalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				shouldInvalidate = true;
			}
			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				shouldInvalidate = true;
			}
		}

		if (shouldInvalidate) {
			supportInvalidateOptionsMenu();
		}
	}

	/**
	 * The cache state wins unless it is NONE or no cache service is bound, so a playing episode
	 * that is still downloading shows the download state instead of plain PLAYING.
	 */
	private CacheState getStatusOrDefault(String uri, CacheState defaultState) {
		CacheState status = CacheState.NONE;
		if (audioCacheService != null) {
			status = audioCacheService.getState(uri);
		}
		if (status != CacheState.NONE) {
			return status;
		}
		return defaultState;
	}

	/**
	 * Mirrors the STATE_CHANGED handling for the state the service holds right now, which is
	 * needed after a rebind, when no broadcast replays it. Paused stops the blink ticker; Playing,
	 * Stopped and Preparing start it. Preparing shows buffering only for a downloadable episode
	 * that is not cached. On another track it only shows play and starts the ticker, keeping the
	 * seek bar.
	 */
	private void syncWithService() {
		if (isTrackPlaying()) {
			updatePlayButtons(audioService.isPlaying());
			AudioService.PlayerState state = audioService.getPlayerState();
			if (state == AudioService.PlayerState.Playing) {
				updateSeekBar();
				startBlinking();
				updateStatusState(getStatusOrDefault(getCurrentUri(), CacheState.PLAYING));
			} else if (state == AudioService.PlayerState.Paused) {
				stopBlinking();
				updateStatusState(CacheState.PAUSED);
			} else if (state == AudioService.PlayerState.Stopped) {
				resetSeekBar();
				startBlinking();
				updateStatusState(getStatusOrDefault(getCurrentUri(), CacheState.STOPPED));
			} else if (state == AudioService.PlayerState.Preparing) {
				startBlinking();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null && item.isDownloadable()) {
						boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
						if (!cached) {
							setStatusMessage(getString(R.string.buffering));
						}
					}
				}
			}
		} else {
			updatePlayButtons(false);
			startBlinking();
		}
	}

	/**
	 * Does nothing while the cache service is unbound, so the status line keeps its text.
	 */
	private void updateStatusFor(String uri) {
		if (audioCacheService != null) {
			final CacheState state = audioCacheService.getState(uri);
			updateStatusState(state);
		}
	}

	/**
	 * Only a saved position above zero is applied, so an episode never played leaves the seek bar
	 * as it is.
	 */
	private void restoreProgress(String uri) {
		if (audioCacheService != null) {
			int oldProgress = audioCacheService.getRank(uri);
			if (oldProgress > 0 && getSeekBar() != null) {
				seekBar.setProgress(oldProgress);
				setCurrentTime(FormatUtils.formatDurationMillis(oldProgress));
			}
		}
	}

	/**
	 * Looks the seek bar up itself instead of through getSeekBar; the time label is reset even
	 * when no seek bar is found.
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
	 * With the shown track loaded in the service and a known duration, the bar uses the live
	 * position and duration and, while playing, starts the one-second progressUpdater. In every
	 * other case it shows the progress saved in the cache. The listener is attached on every call.
	 */
	private void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar == null || audioService == null) {
			return;
		}
		boolean samePlaylist = this.playlist != null &&
				this.playlist.isSamePlaylist(audioService.getPlaylist());
		boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
		if (audioService.isPrepared() && sameTrack) {
			seekBar.setMax(audioService.getDuration());
			int currentPosition = audioService.getPosition();
			if (currentPosition > 0) {
				seekBar.setProgress(currentPosition);
				setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
			} else {
				seekBar.setProgress(0);
				setCurrentTime("0:00");
			}
			int duration = audioService.getDuration();
			if (duration > 0) {
				setTotalTime(FormatUtils.formatDurationMillis(duration));
			} else {
				setTotalTime("0:00");
			}
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			AudioItem item = null;
			if (this.playlist != null) {
				item = this.playlist.getItem(trackIndex);
			}
			if (audioCacheService != null && item != null) {
				int oldProgress = audioCacheService.getRank(item.uri);
				if (oldProgress > 0) {
					seekBar.setProgress(oldProgress);
					setCurrentTime(FormatUtils.formatDurationMillis(oldProgress));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			} else {
				seekBar.setProgress(0);
			}
		}
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// A user drag seeks the service only when it has this exact track loaded, but the
				// position is always stored as the episode's cache progress. For example, dragging
				// a stopped episode to 90000 stores 90000, and the next play sends SEEK_TO 90000.
				if (fromUser && audioService != null) {
					boolean samePlaylist = playlist != null &&
							playlist.isSamePlaylist(audioService.getPlaylist());
					boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
					if (samePlaylist && sameTrack) {
						audioService.seekTo(progress);
					}
					setCurrentTime(FormatUtils.formatDurationMillis(progress));
					if (audioCacheService != null) {
						audioCacheService.setRank(getCurrentUri(), progress);
					}
				}
			}
		});
		// The pause button shows only while the service is playing this very track.
		updatePlayButtons(audioService.isPlaying() && sameTrack);
	}

	/**
	 * Shows either play or pause, never both, and points the buttons view's click at the matching
	 * action, so a tap anywhere on the controls toggles playback.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null) {
			totalTimeText = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeText != null) {
			totalTimeText.setText(text);
		}
	}

	private void setCurrentTime(String text) {
		if (currentTimeText == null) {
			currentTimeText = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeText != null) {
			currentTimeText.setText(text);
		}
	}

	/**
	 * Starting before binding keeps the service alive after onStop unbinds it. When already bound,
	 * no new onServiceConnected call will come, so the seek bar is refreshed here instead.
	 */
	private void startAndBindAudioService(Intent playIntent) {
		startService(playIntent);
		if (!serviceBound) {
			serviceStarted = true;
			bindService(playIntent, audioServiceConnection, BIND_AUTO_CREATE);
		} else {
			updateSeekBar();
		}
	}

	/**
	 * Stops the ticker only; the time label keeps whatever visibility the last tick gave it.
	 */
	private void stopBlinking() {
		if (blinkTimer != null) {
			blinkTimer.stop();
		}
	}

	/**
	 * Does nothing until currentTimeText has been looked up by setCurrentTime or setTotalTime's
	 * sibling lookups. It forces the label visible at once, so blinking starts from the shown
	 * phase.
	 */
	private void startBlinking() {
		if (blinkTimer != null && currentTimeText != null) {
			blinkTimer.start();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The binder is a WeakBinder whose reference holds the service, and a cleared reference leaves
	 * the activity unbound. When a playlist is held and the service has the same one, the
	 * service's instance is adopted so both share one current index. When the service is empty, or
	 * holds another playlist that is not preparing, playing or paused, this playlist is pushed to
	 * it. A busy service on another playlist is left alone.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			WeakBinder binder = (WeakBinder) service;
			audioService = (AudioService) binder.referent.get();
			if (audioService == null) {
				return;
			}
			serviceBound = true;
			updateSeekBar();
			if (playlist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0) {
					boolean isSamePlaylist = playlist.isSamePlaylist(servicePlaylist);
					if (isSamePlaylist) {
						playlist = servicePlaylist;
					} else {
						boolean playing_ = servicePlaylist.playerState == AudioService.PlayerState.Preparing ||
								servicePlaylist.playerState == AudioService.PlayerState.Playing ||
								servicePlaylist.playerState == AudioService.PlayerState.Paused;
						if (!playing_) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
				}
				supportInvalidateOptionsMenu();
				// If the shown track is the paused item in the service, the blink ticker is
				// stopped so the paused position stays steady.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex
						&& audioService.state == AudioService.PlayerState.Paused) {
					AudioItem item = playlist.getCurrentItem();
					if (item != null && item.isSameItem(audioService.getCurrentItem())) {
						stopBlinking();
					}
				}
			} else {
				// Without a playlist of its own, the screen adopts the service's playlist, but
				// only for player type 2 and only when the playlist records this class's name or a
				// fragment of it, and then it loads that playlist's current track.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0 && audioService.getPlayerType() == 2) {
					String className = Podcast_1584720744_bb64af1216_Episode.this.getClass().getName();
					if (className.equals(servicePlaylist.className) || className.contains(servicePlaylist.classNameFragment)) {
						playlist = servicePlaylist;
						loadTrack(playlist.getCurrentIndex());
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
			audioService = null;
		}
	};

	/**
	 * Follows playback events from the audio service while the screen is visible; it is registered
	 * in onStart and unregistered in onStop.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5495.app636482.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATE");
				int playerType = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.PLAYER_TYPE", 0);
				AudioItem item = (AudioItem) intent.getParcelableExtra("com.ixlerel.dev5495.app636482.extra.CURRENT_ITEM");

				// An event for another player type, or for a track other than the shown one,
				// resets the controls to idle. For example, with the service on index 2 and index
				// 4 on screen, the seek bar drops to 0 and the play button shows.
				if (playerType != 2 || playlist == null || item == null ||
						playlist.getCurrentIndex() != trackIndex || !item.isSameItem(playlist.getCurrentItem())) {
					resetSeekBar();
					updatePlayButtons(false);
					startBlinking();
					return;
				}
				// The STATE extra must name an AudioService.PlayerState constant, because valueOf
				// throws for any other string.
				updatePlayButtons(AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing);
				if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
					updateSeekBar();
					startBlinking();
					updateStatusState(getStatusOrDefault(getCurrentUri(), CacheState.PLAYING));
				} else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Paused) {
					stopBlinking();
					updateStatusState(CacheState.PAUSED);
				} else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Stopped) {
					resetSeekBar();
					startBlinking();
					updateStatusState(getStatusOrDefault(getCurrentUri(), CacheState.STOPPED));
				} else if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Preparing) {
					startBlinking();
					if (playlist != null) {
						item = playlist.getItem(trackIndex);
						if (item != null && item.isDownloadable()) {
							boolean cached = audioCacheService != null && audioCacheService.isCached(item.uri);
							if (!cached) {
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
				}
				// When playback of the shown track begins, the go-to-track item is recomputed, as
				// the playlist's current index may have moved.
				if (AudioService.PlayerState.valueOf(state) == AudioService.PlayerState.Playing) {
					updateGoToTrackItem();
				}
			} else if ("com.ixlerel.dev5495.app636482.broadcast.POSITION_CHANGED".equals(action)) {
				// Position updates for another episode are ignored. A matching one moves the bar
				// and also becomes the saved progress, so reopening the episode later resumes
				// there.
				String path = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
				if (isCurrentUri(path)) {
					int pos = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(pos);
						setCurrentTime(FormatUtils.formatDurationMillis(pos));
					}
					if (audioCacheService != null) {
						audioCacheService.setRank(path, pos);
					}
				}
			} else if ("com.ixlerel.dev5495.app636482.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track, for example after an episode ends and the
				// next one starts.
				int newIndex = intent.getIntExtra("com.ixlerel.dev5495.app636482.extra.TRACK_INDEX", -1);
				if (newIndex != trackIndex && isServiceOnCurrentPlaylist()) {
					loadTrack(newIndex);
				}
			} else if ("com.ixlerel.dev5495.app636482.broadcast.ERROR".equals(action)) {
				// The error label is shown only while the service is bound.
				if (audioService != null) {
					updateStatusState(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Shows download progress, cancellation and errors for the shown episode; events for other
	 * URIs are ignored.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long downloadedSize = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.PROGRESS_BYTES", 0);
					long totalSize = intent.getLongExtra("com.ixlerel.dev5495.app636482.extra.TOTAL_BYTES", 0);
					// With a known total, the status shows "x of y" and the bar shows progress.
					// For example, 5,000,000 of 20,000,000 bytes gives a bar at a quarter, still
					// visible, and the bar hides once progress reaches the maximum. With a total
					// of 0, only the downloaded size is shown.
					if (totalSize > 0) {
						setStatusMessage(FormatUtils.formatByteProgress(context, downloadedSize, totalSize,
								context.getString(R.string.downloading_x_of_y_bytesize)));
						int progress = FormatUtils.toIntExact(downloadedSize);
						int max = FormatUtils.toIntExact(totalSize);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					} else {
						setStatusMessage(FormatUtils.formatByteSize(context, downloadedSize,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusState(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app636482.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
					// A message from the service is shown inside the error_message text; without
					// one, the generic ERROR label is used.
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusState(CacheState.ERROR);
					}
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	/**
	 * Keeps the status line and menu items in step with cache changes for the shown episode;
	 * broadcasts naming other URIs are ignored.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					// The deleted message stays for 4500 ms, then the status falls back to the
					// playback state: PLAYING or PAUSED from the service, or else the cache state.
					// The menu items are recomputed at the same moment.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										updateStatusState(CacheState.PLAYING);
									} else if (audioService.isPaused()) {
										updateStatusState(CacheState.PAUSED);
									} else {
										if (audioCacheService != null) {
											updateStatusState(audioCacheService.getState(getCurrentUri()));
										}
									}
								} else {
									if (audioCacheService != null) {
										updateStatusState(audioCacheService.getState(getCurrentUri()));
									}
								}
								updateCacheMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast_1584720744_bb64af1216_Episode.this,
							context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.ixlerel.dev5495.app636482.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				final String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					updateStatusState(CacheState.DOWNLOADED);
					// The DOWNLOADED state is stored together with the service's current position
					// when the service is on this episode, so the saved progress survives the state
					// change.
					if (audioCacheService != null && playlist != null) {
						int currentPos = -1;
						if (isTrackPlaying()) {
							currentPos = audioService.getPosition();
						}
						if (currentPos != -1) {
							audioCacheService.setRankAndState(fromUri, currentPos, CacheState.DOWNLOADED);
						} else {
							audioCacheService.setState(fromUri, CacheState.DOWNLOADED);
						}
					}
				}
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatusState(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String errorMessage = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					} else {
						updateStatusState(CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.LOADED".equals(action)) {
				// Reacts only to the two cache files this screen uses, the shared file passed to
				// loadAndMerge and the name passed to selectFile.
				String filename = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILENAME");
				if (filename != null &&
						(filename.equals("audio_cache.dat") ||
								filename.equals("Podcast_1584720744_bb64af1216_cache.dat"))) {
					updateCacheMenuItems();
				}
			} else if ("com.ixlerel.dev5495.app636482.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String path = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.FILE");
				if (path != null && path.length() > 0 && path.equals(getCurrentUri())) {
					String statusString = intent.getStringExtra("com.ixlerel.dev5495.app636482.extra.STATUS");
					if (statusString != null) {
						// The STATUS extra must name a CacheState constant, because valueOf throws
						// for any other string.
						CacheState status = CacheState.valueOf(statusString);
						updateStatusState(status);
						updateCacheMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Reposts itself every 1000 ms while the service plays. It ends once playback pauses or stops,
	 * the service unbinds, or onStop clears seekBar. The bar is updated only for the shown track,
	 * but the loop keeps running while another track plays.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar != null && audioService != null &&
					(audioService.isPlaying() || audioService.isPaused())) {
				boolean samePlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
				if (samePlaylist && sameTrack) {
					int currentPosition = audioService.getPosition();
					if (currentPosition > 0) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(FormatUtils.formatDurationMillis(currentPosition));
					} else {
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

	/**
	 * On each Ticker tick, flips the current-time label between visible and invisible, so the time
	 * blinks while the ticker runs.
	 */
	private Ticker blinkTimer = new Ticker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Plays in the preferred mode; PauseClickListener below pauses only the track shown here.
	 */
	final private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			playEpisode(playMode);
			getActivityTitleForAnalytics();
		}
	}

	final private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
	}

	/**
	 * The bound flag is set even when the weak reference is empty. With a live service, the shared
	 * cache file is loaded before this podcast's cache name is set, the same order as in onStart.
	 * Saved progress is restored only when the service is not on the shown track, so a live
	 * position is never overwritten by an older saved one.
	 */
	private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			WeakBinder binder = (WeakBinder) service;
			audioCacheService = (AudioCacheService) binder.referent.get();
			cacheServiceBound = true;
			if (audioCacheService != null) {
				audioCacheService.loadAndMerge("audio_cache.dat");
				audioCacheService.selectFile("Podcast_1584720744_bb64af1216_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateStatusFor(item.uri);
						if (audioService != null) {
							boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
							boolean sameTrack = samePlaylist && audioService.trackIndex == trackIndex;
							if (!sameTrack) {
								restoreProgress(item.uri);
							}
						} else {
							restoreProgress(item.uri);
						}
					}
					updateCacheMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Clears the reference so the menu and status helpers fall back to their no-cache
			// behaviour until the next bind.
			cacheServiceBound = false;
			audioCacheService = null;
		}
	};

}
