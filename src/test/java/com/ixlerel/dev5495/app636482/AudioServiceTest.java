/*
 * Drives AudioService the way the screens do, under Robolectric. setUp registers a local receiver
 * for five player broadcasts, creates the service from a START intent, takes the live instance
 * from the binder, and registers one-second media for both episodes. Each test sends actions
 * through send, which clears the recorded broadcasts, calls onStartCommand directly and drains the
 * main looper, so queued work and broadcasts have landed before the asserts. sent and last read
 * back what that one action produced. tearDown destroys the service and clears the statically
 * registered cache map, so one test's downloaded file is not seen by the next.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * AudioService as the screens drive it: bound through its WeakBinder, handed a playlist with
 * playerType 2 and auto start, then sent its actions. MediaPlayer is Robolectric's shadow; each
 * test registers the media it plays (1 s long, prepared at once).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Ends with a dot so action and extra names are built by plain concatenation, e.g. PKG +
     * "extra.TRACK_INDEX".
     */
    private static final String PKG = "com.ixlerel.dev5495.app636482.";
    /**
     * Prefix shared by the playlist id, the episode activity, the cache map file and the saved
     * playlist file used below.
     */
    private static final String V1 = "Podcast_1584720695_0ab2e62e6f";
    /**
     * Enclosure URIs of the two episodes. The shadow player plays them from the media info
     * registered in setUp, not from a server.
     */
    private static final String E1 = "http://localhost:8000/e1.mp3";
    private static final String E2 = "http://localhost:8000/e2.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by recorder on the main looper and emptied by every send, so it only ever holds the
     * broadcasts of the last action.
     */
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(PKG + "broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        final Intent bind = new Intent(PKG + "audio.action.START", null, app, AudioService.class)
                .putExtra(PKG + "extra.PLAYER_TYPE", 2);
        // Only create() is run; start commands reach the service through send instead of the
        // controller.
        controller = Robolectric.buildService(AudioService.class, bind).create();
        @SuppressWarnings("unchecked")
        final WeakBinder<AudioService> binder = (WeakBinder<AudioService>) controller.get().onBind(bind);
        // The tests call this instance directly; it is the same object the controller created and
        // later destroys.
        service = binder.referent.get();

        playlist = twoEpisodes();
        for (String uri : new String[]{E1, E2}) {
            // MediaInfo(1000, 0) gives each URI a 1000 ms duration and no preparation delay, so
            // Preparing and Playing both arrive within one looper drain.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
    }

    @After
    public void tearDown() {
        controller.destroy();
        // Passing null unregisters the map that aDownloadedEpisodePlaysItsCachedFile installs
        // under the same name.
        AudioCacheService.registerMap(V1 + "_cache.dat", null);
    }

    private static Playlist twoEpisodes() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(V1 + "/podcast_playlist_0", "One");
        expander.activityClassName = PKG + V1 + "_Episode";
        // Parallel arrays by index: 0 is E1 "First", 1 is E2 "Second", both with an empty
        // description and type "audio".
        return expander.addTracks(new String[]{E1, E2}, new String[]{"First", "Second"},
                new String[]{"", ""}, new String[]{"audio", "audio"}).build();
    }

    /** As V1 plays a track: playlist, player type 2 and auto start first, then PLAY. */
    private void playTrack(final int index) {
        service.setPlaylist(playlist);
        service.playerType = 2;
        service.setAutoStart(true);
        // The index picks the track, e.g. 1 plays E2, whose title is "Second".
        send(service.getPlayAction(), index);
    }

    /**
     * Actions that do not need a track pass -1 as the index.
     */
    private void send(final String action, final int index) {
        send(new Intent(action, null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", index));
    }

    private void send(final Intent intent) {
        broadcasts.clear();
        // Flags 0 and start id 1 on every call; the service sees each action as a fresh start
        // command.
        service.onStartCommand(intent, 0, 1);
        // idle() runs only what is due at the current fake clock; delayed work such as position
        // updates or track ends needs idleFor.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The broadcasts since the last send, by last name part, STATE_CHANGED with its state. */
    private String sent() {
        final List<String> names = new ArrayList<String>();
        for (Intent b : broadcasts) {
            final String action = b.getAction();
            final String state = b.getStringExtra(PKG + "extra.STATE");
            // E.g. action PKG + "broadcast.STATE_CHANGED" with state "Playing" becomes
            // "STATE_CHANGED Playing"; broadcasts without a state give just the name.
            names.add(action.substring(action.lastIndexOf('.') + 1) + (state != null ? " " + state : ""));
        }
        // List.toString yields the "[A, B]" form that the asserts compare against.
        return names.toString();
    }

    private Intent last(final String name) {
        // Keeps overwriting on each match, so the most recent broadcast of that name wins; null if
        // none was sent.
        Intent found = null;
        for (Intent b : broadcasts) {
            if (b.getAction().equals(PKG + "broadcast." + name)) {
                found = b;
            }
        }
        return found;
    }

    @Test
    public void playPauseResumeAndStop() {
        playTrack(1);
        // The track and title broadcasts come before the state changes, and Playing follows
        // Preparing within the same drain because preparation is immediate.
        assertEquals("[TRACK_CHANGED, NOW_PLAYING_TEXT_CHANGED, STATE_CHANGED Preparing, STATE_CHANGED Playing]", sent());
        assertEquals(1, last("TRACK_CHANGED").getIntExtra(PKG + "extra.TRACK_INDEX", -1));
        final Intent playing = last("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(PKG + "extra.PLAYER_TYPE", 0));
        assertEquals(E2, ((AudioItem) playing.getParcelableExtra(PKG + "extra.CURRENT_ITEM")).uri);
        assertTrue(service.isPlaying());
        // No cache map is registered in this test, so the service plays E2 from its URI.
        assertTrue(service.isStreaming());
        assertEquals(1, service.trackIndex);
        assertEquals("Second", service.getNowPlayingTitle());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        // Advancing half the track's length lets the service's timed position update run;
        // broadcasts are not cleared here, so last finds it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(E2, last("POSITION_CHANGED").getStringExtra(PKG + "extra.FILE"));

        send(service.getPauseAction(), -1);
        assertEquals("[STATE_CHANGED Paused]", sent());
        // PLAY for the track already loaded only resumes: a single STATE_CHANGED, with no
        // TRACK_CHANGED or text broadcast.
        send(service.getPlayAction(), 1);
        assertEquals("[STATE_CHANGED Playing]", sent());

        send(service.getStopAction(), -1);
        assertEquals("[STATE_CHANGED Stopped, NOW_PLAYING_TEXT_CHANGED]", sent());
        assertTrue(service.isStopped());
        assertFalse(service.isActive());
        // After a stop the current item has no URI and the position reads -1, whatever had been
        // playing.
        assertNull(service.getCurrentItem().uri);
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void nextWrapsWithRepeatAllAndStopsAtTheEndWithRepeatOff() {
        playTrack(1);
        // The repeat mode is set after playTrack, which leaves it unchanged, so NEXT from the last
        // index 1 wraps to 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), -1);
        assertEquals(0, service.trackIndex);
        assertTrue(service.isPlaying());
        assertEquals(E1, service.getCurrentItem().uri);

        // Starts over on the last track; with repeat OFF, NEXT stops instead of moving, and the
        // playlist index stays at 1.
        playTrack(1);
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getNextAction(), -1);
        assertTrue(service.isStopped());
        assertEquals(1, playlist.getCurrentIndex());
    }

    @Test
    public void aTrackThatEndsAdvancesWhenAutomaticThenStopsAtTheEnd() {
        // With automatic advance, 1000 ms of clock ends track 0 and starts track 1; the next 1000
        // ms ends the last track, which stops the player.
        playlist.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        playTrack(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(service.isStopped());
    }

    @Test
    public void errorsAreBroadcast() {
        // PLAY before any setPlaylist yields one ERROR broadcast and no state change.
        send(service.getPlayAction(), 0);
        assertEquals("[ERROR]", sent());
        assertEquals("No playlist", last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));

        // A media error while playing stops the player, then tells the screens.
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // The error fires 100 ms into playback with what 1 and extra -1004; the service formats
        // them as "Error: what/extra".
        broken.scheduleErrorAtOffset(100, 1, -1004);
        // Replaces the info registered for E1 in setUp, so only this test sees the error.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(E1), broken);
        playTrack(0);
        // 200 ms passes the 100 ms error offset but stays short of the 1000 ms track end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(service.isStopped());
        assertEquals("Error: 1/-1004", last("ERROR").getStringExtra(PKG + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void aDownloadedEpisodePlaysItsCachedFile() throws Exception {
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        // An empty file at the path the map itself chooses is enough for the file to exist.
        final File file = new File(map.createPath(E1));
        file.getParentFile().mkdirs();
        new FileOutputStream(file).close();
        map.setPath(E1, file.getPath());
        map.setDownloaded(E1, true);
        AudioCacheService.registerMap(V1 + "_cache.dat", map);
        // Only the cached file is known to the player: streaming E1 would fail.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Opening E1 throws, so playback succeeds only if the service uses the cached path.
        ShadowMediaPlayer.addException(DataSource.toDataSource(E1), new java.io.IOException("not streamed"));

        playTrack(0);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingFromCache());
        assertFalse(service.isStreaming());
    }

    /**
     * Sends a PLAY built as V1's buildPlayIntent (sent after a download while no screen is left)
     * for the saved playlist, which the service does not hold; returns the LOAD it asks for.
     */
    private Intent playWhileTheServiceHoldsNoPlaylist() throws Exception {
        final String file = V1 + "_playlist.json";
        // The saved file is what the LOAD started below reads back when runManager handles it.
        new Playlist.PlaylistFile(playlist).save(app, file);
        final Intent load = Podcast_1584720695_0ab2e62e6f_PlaylistManager.createLoadIntent(app, file);
        // The PLAY carries a pending LOAD for the manager; a service holding no playlist stays
        // stopped and fires that pending intent instead.
        send(new Intent(PKG + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PKG + "extra.TRACK_INDEX", 1)
                .putExtra(PKG + "extra.PLAYER_TYPE", 2)
                .putExtra(PKG + "extra.PLAYLIST_ID", playlist.id)
                .putExtra(PKG + "extra.PLAYLIST_MANAGER_PREFIX",
                        Podcast_1584720695_0ab2e62e6f_PlaylistManager.getActionPrefix())
                .putExtra(PKG + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, 0)));
        assertTrue(service.isStopped());
        // Robolectric records the service start that the PendingIntent made, which is how the LOAD
        // becomes visible here.
        final Intent asked = shadowOf(app).getNextStartedService();
        assertEquals(load.getAction(), asked.getAction());
        return asked;
    }

    private void runManager(final Intent intent) {
        // Handles the intent synchronously on the test thread, then drains the looper so the
        // manager's broadcasts reach the service.
        Robolectric.buildIntentService(Podcast_1584720695_0ab2e62e6f_PlaylistManager.class).create().get()
                .onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aPlayForAPlaylistItDoesNotHoldLoadsItThenPlays() throws Exception {
        final Intent load = playWhileTheServiceHoldsNoPlaylist();
        // An expand of that playlist meanwhile (saved after it) makes the service ask again.
        AudioService.onPlaylistExpanded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(load.getAction(), shadowOf(app).getNextStartedService().getAction());

        runManager(load);
        // The LOAD's result gave the service the saved playlist, and the waiting PLAY resumed at
        // its track index 1.
        assertTrue(service.getPlaylist().isSamePlaylist(playlist));
        assertEquals(1, service.trackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void aStopWhileWaitingForThePlaylistCancelsItsLoad() throws Exception {
        final Intent load = playWhileTheServiceHoldsNoPlaylist();
        // A STOP while waiting starts a CANCEL aimed at the manager class and named with the
        // manager's action prefix.
        send(service.getStopAction(), -1);
        final Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals(Podcast_1584720695_0ab2e62e6f_PlaylistManager.getActionPrefix() + "action.CANCEL", cancel.getAction());
        assertEquals(Podcast_1584720695_0ab2e62e6f_PlaylistManager.class.getName(), cancel.getComponent().getClassName());

        // The LOAD completing after the cancel gives the service no playlist, and it stays
        // stopped.
        runManager(load);
        assertNull(service.getPlaylist());
        assertTrue(service.isStopped());
    }
}
