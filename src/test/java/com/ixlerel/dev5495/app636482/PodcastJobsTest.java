/*
 * Drives each of six podcast variants through the app as a user would, using Robolectric. Each
 * test starts at Main, opens the variant's list screen and, where needed, an episode screen. A
 * local HttpServer serves the feed and episode files from stubs/server and counts requests per
 * path. Actions go through context menus (choose) or options menus (select), and each action pumps
 * the host. Results are then waited for with host.await, polling the AudioService or
 * AudioCacheService. setUp starts the server before every test. tearDown releases any held
 * response, destroys every started screen, shuts the host down, stops the server and registers
 * null for both cache file names.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The jobs of each podcast, run from Main as a user would, with its feed and episodes served on
 * this machine from stubs/server.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastJobsTest {

    /**
     * Package prefix with a trailing dot; activity class names are built by appending the variant
     * name, e.g. PKG + name + "_Episode".
     */
    private static final String PKG = "com.ixlerel.dev5495.app636482.";

    /**
     * Each row gives the variant number and the podcast name. The number picks the Main row
     * (number - 1), the feed path "/v<number>.xml" and the episode files
     * "/v<number>-<episode>.wav". The name picks the activity classes and the podcast's cache
     * file.
     */
    @Parameters(name = "V{0}")
    public static Collection<Object[]> variants() {
        return Arrays.asList(new Object[][]{
                {1, "Podcast_1584720695_0ab2e62e6f"},
                {2, "Podcast_1584720744_bb64af1216"},
                {3, "Podcast_1584720767_a96a07e089"},
                {4, "Podcast_1584720800_565b5bdbc4"},
                {5, "Podcast_1584720837_2535d54de3"},
                {6, "Podcast_1584720876_16f9c3673f"}});
    }

    private final int number;
    private final String name;
    /**
     * Written from the server's executor threads and read on the test thread, hence the concurrent
     * map and atomic counters.
     */
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    /**
     * One-shot gate that holds a stalled response part-way; it is opened by the cancel test or, at
     * the latest, by tearDown.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Path whose response is held after its first 100 bytes, or null for none. It is volatile
     * because the test thread sets it and server threads read it.
     */
    private volatile String stalled;
    /**
     * Every controller started by start(), kept so tearDown can pause, stop and destroy each of
     * them.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private HttpServer server;
    private AppHost host;

    public PodcastJobsTest(final int number, final String name) {
        this.number = number;
        this.name = name;
    }

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 1000 ms duration with no preparation delay, which is why
        // the seek bar test expects a maximum of 1000.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final File root = new File("stubs/server");
        // Port 8000 must match the host in episodeUri; if another process already holds it, create
        // throws and every test in the class errors.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        // A cached pool lets other requests be served while one handler thread sits in
        // release.await.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            // Counted before the file check, so requests that end in 404 are counted too.
            requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
            final File file = new File(root, path);
            if (!file.isFile()) {
                // Unknown paths get a 404 with no body (length -1).
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            final byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            final OutputStream out = exchange.getResponseBody();
            // The header already announced the full length. For the stalled path only 100 bytes
            // are sent and flushed, then the handler waits up to 10 s for release before sending
            // the rest. The stalled file must therefore be longer than 100 bytes.
            if (path.equals(stalled)) {
                out.write(body, 0, 100);
                out.flush();
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Keeps the interrupt flag and still writes the remainder so the exchange is
                    // completed.
                    Thread.currentThread().interrupt();
                }
                out.write(body, 100, body.length - 100);
            } else {
                out.write(body);
            }
            exchange.close();
        });
        server.start();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        // Opening the gate first lets a held handler finish its response before the server is
        // stopped with no grace period.
        release.countDown();
        for (ActivityController<? extends Activity> screen : screens) {
            screen.pause().stop().destroy();
        }
        host.shutDown();
        server.stop(0);
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap(name + "_cache.dat", null);
    }

    @Test
    public void theListShowsTheFeedsEpisodesAndRefreshReadsItAgain() {
        // Rows are newest first: row 0 is episode 2 and row 1 is episode 1. The feed must have
        // been fetched exactly once by opening the list.
        final Activity list = openList();
        final List<View> rows = rows(list);
        assertEquals(3, rows.size());
        assertEquals(episodeTitle(2), text(rows.get(0), R.id.title_text));
        assertFalse(text(rows.get(0), R.id.date_text).isEmpty());
        assertEquals(episodeTitle(1), text(rows.get(1), R.id.title_text));
        assertEquals(1, requests("/v" + number + ".xml"));
        final AudioService audio = host.service(AudioService.class);
        choose(list, 1, R.string.audio_context_menu_stream);
        host.await("playing the second", () -> audio.isPlaying() && audio.trackIndex == 1);
        final Playlist before = audio.getPlaylist();

        select(list, R.id.refresh);
        host.await("the feed read again", () -> requests("/v" + number + ".xml") == 2);
        // Waits for a different Playlist object, since the refresh is detected by the service
        // holding a new playlist rather than by changes to the old one.
        host.await("the list again", () -> rows(list).size() == 3 && audio.getPlaylist() != before);
        // The list read again keeps the track being played as its current one.
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
    }

    @Test
    public void tappingAnEpisodeOpensItsScreen() {
        final Activity episode = openEpisode(openList(), 1);
        assertEquals(episodeTitle(1), text(episode, R.id.title_text));
        // Row 1 is the second of three tracks, hence "2 of 3".
        assertEquals("2 of 3", text(episode, R.id.track_text));
    }

    @Test
    public void theEpisodePlaysPausesRewindsAndStops() {
        final Activity episode = openEpisode(openList(), 0);
        final AudioService audio = host.service(AudioService.class);

        episode.findViewById(R.id.play).performClick();
        host.await("playing", audio::isPlaying);
        // Row 0 is episode 2, so its uri ends in "-2.wav".
        assertEquals(episodeUri(2), audio.getCurrentItem().uri);

        episode.findViewById(R.id.pause).performClick();
        host.await("paused", audio::isPaused);

        // The player is moved to 500 ms, and rewind must bring it back to 0.
        audio.seekTo(500);
        select(episode, R.id.rewind);
        assertEquals(0, audio.getPosition());

        select(episode, R.id.stop);
        host.await("stopped", audio::isStopped);
    }

    @Test
    public void theSeekBarMovesThePlayerAndShowsTheTime() {
        final Activity episode = openEpisode(openList(), 0);
        final AudioService audio = host.service(AudioService.class);
        episode.findViewById(R.id.play).performClick();
        host.await("playing", audio::isPlaying);

        final SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        // Calls the listener directly as a user drag (fromUser true) to 600 of 1000. After a pump
        // the player is at 600 ms, and 0.6 s still shows as "0:00".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 600, true);
        host.pump();
        assertEquals(600, audio.getPosition());
        assertEquals("0:00", text(episode, R.id.time_current));
        assertEquals(1000, seekBar.getMax());
    }

    @Test
    public void nextPreviousAndRepeatFromTheList() {
        final Activity list = openList();
        final AudioService audio = host.service(AudioService.class);
        choose(list, 1, R.string.audio_context_menu_stream);
        host.await("playing the second", () -> audio.isPlaying() && audio.trackIndex == 1);

        // With repeat off, next from the last track stops playback instead of wrapping.
        list.findViewById(R.id.next).performClick();
        host.await("the third", () -> audio.isPlaying() && audio.trackIndex == 2);
        list.findViewById(R.id.next).performClick();
        host.await("stopped at the end", audio::isStopped);

        select(list, R.id.repeat_mode_all);
        choose(list, 2, R.string.audio_context_menu_play);
        host.await("the third again", () -> audio.isPlaying() && audio.trackIndex == 2);
        list.findViewById(R.id.next).performClick();
        host.await("wrapped to the first", () -> audio.isPlaying() && audio.trackIndex == 0);
        list.findViewById(R.id.prev).performClick();
        host.await("back to the third", () -> audio.isPlaying() && audio.trackIndex == 2);

        // The repeat indicator steps on from the mode in force.
        list.findViewById(R.id.indicator_repeat).performClick();
        // One click from ALL_TRACKS gives OFF and two more return to ALL_TRACKS, so the indicator
        // cycles through three states.
        assertEquals(Playlist.RepeatMode.OFF, audio.getPlaylist().repeatMode);
        list.findViewById(R.id.indicator_repeat).performClick();
        list.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);
    }

    @Test
    public void anEpisodeIsDownloadedFromTheListAndDeletedFromItsScreen() {
        final Activity list = openList();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        // Row 0 is episode 2. After the download, that row's status text must read the downloaded
        // status, and deleting it from the episode screen must make the Download menu item visible
        // again.
        choose(list, 0, R.string.audio_context_menu_download);
        host.await("downloaded", () -> cache.isCached(episodeUri(2)));
        host.await("shown as downloaded", () -> list.getString(R.string.status_downloaded)
                .equals(text(rows(list).get(0), R.id.status_text)));

        final Activity episode = openEpisode(list, 0);
        select(episode, R.id.delete);
        host.await("deleted", () -> !cache.isCached(episodeUri(2)));
        assertTrue(optionsMenu(episode).findItem(R.id.download).isVisible());
    }

    @Test
    public void aDownloadIsCancelledAndDownloadAndPlayPlaysTheFile() {
        final Activity list = openList();
        final AudioCacheService cache = host.service(AudioCacheService.class);
        final AudioService audio = host.service(AudioService.class);
        // Holding episode 2's file keeps its download in DOWNLOADING long enough to cancel it.
        // Opening the gate afterwards lets the held response finish before episode 1 is downloaded
        // and played from the cache.
        stalled = "/v" + number + "-2.wav";
        choose(list, 0, R.string.audio_context_menu_download);
        host.await("downloading", () -> cache.getState(episodeUri(2)) == CacheItem.CacheState.DOWNLOADING);
        choose(list, 0, R.string.audio_context_menu_cancel_download);
        host.await("cancelled", () -> cache.getState(episodeUri(2)) == CacheItem.CacheState.CANCELLED);
        release.countDown();

        choose(list, 1, R.string.audio_context_menu_download_and_play);
        host.await("playing the download", () -> audio.isPlaying() && audio.isPlayingFromCache());
        assertEquals(episodeUri(1), audio.getCurrentItem().uri);
    }

    @Test
    public void trackInfoShowsAnEpisodesDetails() {
        final Activity list = openList();
        choose(list, 0, R.string.audio_context_menu_track_info);
        // Polls the latest dialog until it shows episode 2's title; its description must be the
        // one the feed gives that episode.
        host.await("the episode's track info", () -> trackInfo(R.id.title_text).equals(episodeTitle(2)));
        assertEquals("Episode 2 of podcast " + number + ".", trackInfo(R.id.description_text));
    }

    @Test
    public void trackInfoShowsTheLiveStreamsStatistics() {
        final Activity list = openList();
        // Row 2 is the live stream. Its track info must contain the listener line formatted with 3
        // and 7, and a title ending in "Live show, part 1".
        choose(list, 2, R.string.audio_context_menu_track_info);
        host.await("the stream's statistics", () -> trackInfo(R.id.shoutcast_text)
                .contains(list.getString(R.string.metadata_current_listeners, 3, 7)));
        assertTrue(trackInfo(R.id.title_text).endsWith("Live show, part 1"));
    }

    @Test
    public void episodesAreSharedFromTheListAndTheEpisode() {
        final Activity list = openList();
        choose(list, 0, R.string.audio_context_menu_share);
        // getNextStartedActivity consumes the intent, so the later check on the episode screen
        // sees only that screen's share.
        Intent shared = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(episodeTitle(2)));

        final Activity episode = openEpisode(list, 1);
        select(episode, R.id.share);
        shared = shadowOf(episode).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains(episodeTitle(1)));
    }

    @Test
    public void goToCurrentTrackShowsThePlayingEpisode() {
        final Activity list = openList();
        final AudioService audio = host.service(AudioService.class);
        choose(list, 1, R.string.audio_context_menu_stream);
        host.await("playing", audio::isPlaying);

        final Activity episode = openEpisode(list, 0);
        // On an open episode screen, goto_current_track switches that screen in place to the
        // playing episode 1. From the list, it starts the Episode activity with TRACK_INDEX 1.
        select(episode, R.id.goto_current_track);
        assertEquals(episodeTitle(1), text(episode, R.id.title_text));

        select(list, R.id.goto_current_track);
        final Intent shown = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + name + "_Episode", shown.getComponent().getClassName());
        assertEquals(1, shown.getIntExtra("TRACK_INDEX", -1));
    }

    @Test
    public void settingsOpenAndDownloadFirstDownloadsBeforePlaying() {
        final Activity list = openList();
        select(list, R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        // With the player type set to DOWNLOAD, the first play only downloads without streaming,
        // and the second play plays the cached file.
        PreferenceManager.getDefaultSharedPreferences(list).edit()
                .putString("player_type", PlayerType.DOWNLOAD.name()).commit();
        final Activity episode = openEpisode(list, 0);
        final AudioService audio = host.service(AudioService.class);
        final AudioCacheService cache = host.service(AudioCacheService.class);
        episode.findViewById(R.id.play).performClick();
        host.await("downloaded first", () -> cache.isCached(episodeUri(2)));
        assertFalse(audio.isStreaming());
        episode.findViewById(R.id.play).performClick();
        host.await("playing the download", () -> audio.isPlaying() && audio.isPlayingFromCache());
    }

    @Test
    public void upGoesToTheParentAndAboutNamesTheApp() {
        final Activity list = openList();
        final Activity episode = openEpisode(list, 0);
        // Up from the episode finishes it and starts the variant's list activity; up from the list
        // finishes it and starts Main.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
        assertEquals(PKG + name, shadowOf(episode).getNextStartedActivity().getComponent().getClassName());

        shadowOf(list).clickMenuItem(android.R.id.home);
        assertTrue(list.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());

        select(list, R.id.about);
        final Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // The About dialog's message is the about_version string formatted with "1.0".
        assertEquals(list.getString(R.string.about_version, "1.0"),
                ((TextView) about.findViewById(android.R.id.message)).getText().toString());
    }

    private Activity openList() {
        // Main's list is the first child of the content view; clicking row number - 1 makes Main
        // start an intent, which is then launched as the variant's list activity.
        final Activity main = start(Main.class, null);
        final ListView titles = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        titles.performItemClick(null, number - 1, number - 1);
        final Activity list = start(activity(name), shadowOf(main).getNextStartedActivity());
        // Waits for all three rows so every caller can index rows 0 to 2.
        host.await("the episodes", () -> rows(list).size() == 3);
        return list;
    }

    private Activity openEpisode(final Activity list, final int row) {
        // The row click must start the variant's Episode class; that intent is then launched and
        // pumped once so the screen shows its track.
        rows(list).get(row).performClick();
        final Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(PKG + name + "_Episode", intent.getComponent().getClassName());
        final Activity episode = start(activity(name + "_Episode"), intent);
        host.pump();
        return episode;
    }

    private Activity start(final Class<? extends Activity> type, final Intent intent) {
        // setup() takes the activity through create, start, post-create and resume before the
        // controller is kept for tearDown.
        final ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Resolves an activity class of this package by simple name, turning a missing class into an
     * AssertionError so the test fails rather than errors.
     */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activity(final String simpleName) {
        try {
            return (Class<? extends Activity>) Class.forName(PKG + simpleName);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static List<View> rows(final Activity list) {
        // A RecyclerView has children only after layout, so every call measures and lays it out at
        // 1080 by 1920 and returns the laid-out children in order. A full-screen area holds all
        // three rows.
        final RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        final List<View> rows = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            rows.add(recycler.getChildAt(i));
        }
        return rows;
    }

    /**
     * Opens a row's context menu as a long press does and chooses the item with that title.
     */
    private void choose(final Activity list, final int row, final int titleId) {
        // The menu is filled by the row's own context-menu creation. Titles are compared with
        // contentEquals because getTitle returns a CharSequence, and the first match wins.
        final ContextMenuBuilder menu = new ContextMenuBuilder(list);
        rows(list).get(row).createContextMenu(menu);
        final String title = list.getString(titleId);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                list.onContextItemSelected(menu.getItem(i));
                host.pump();
                return;
            }
        }
        throw new AssertionError("no '" + title + "' in the context menu");
    }

    private static Menu optionsMenu(final Activity activity) {
        // A fresh menu on every call, created then prepared, so item visibility reflects the
        // screen's current state.
        final MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Chooses a visible item of the screen's options menu.
     */
    private void select(final Activity activity, final int id) {
        // A missing or hidden item fails the test before anything is selected.
        final MenuItem item = optionsMenu(activity).findItem(id);
        assertNotNull(item);
        assertTrue(item.isVisible());
        activity.onOptionsItemSelected(item);
        host.pump();
    }

    private static String text(final View parent, final int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(final Activity activity, final int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A text of the track-info dialog on screen, or "" when it shows none.
     */
    private static String trackInfo(final int id) {
        // Called inside await polling, so it never throws. It returns "" when there is no dialog
        // showing, no such view, or the view is not visible.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        final View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private int requests(final String path) {
        final AtomicInteger count = requests.get(path);
        // 0 for paths never requested.
        return count != null ? count.get() : 0;
    }

    private String episodeTitle(final int episode) {
        return "Podcast " + number + ", episode " + episode;
    }

    private String episodeUri(final int episode) {
        return "http://localhost:8000/v" + number + "-" + episode + ".wav";
    }
}
