/*
 * Drives V1's playlist manager against a real local HTTP server. setUp starts a JDK HttpServer
 * serving FEED at /v1.xml, builds the manager as an IntentService and records its five local
 * broadcasts. Tests send EXPAND, SAVE, LOAD and CANCEL intents, mostly through handle, which runs
 * onHandleIntent on the test thread and drains the main looper; they then check the broadcasts and
 * the status the manager stored. The playlist passes through the manager's static current-playlist
 * slot. tearDown empties that slot, stops the server and releases any stalled response.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** V1's playlist manager, driven with the intents the list screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final String V1 = "Podcast_1584720695_0ab2e62e6f";
    /**
     * Actions and broadcasts carry this per-podcast prefix, while extras use the shared EXTRA
     * prefix.
     */
    private static final String PREFIX = "com.ixlerel.dev5495.app636482." + V1 + ".PlaylistManager.";
    private static final String EXTRA = "com.ixlerel.dev5495.app636482.PlaylistManager.extra.";
    private static final String FILE = V1 + "_playlist.json";

    /**
     * Two items, newest first. The first has an HTML description in CDATA and an h:mm:ss duration;
     * the second has plain text, a duration in seconds and its own author.
     */
    private static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"\n"
            + "     xmlns:atom=\"http://www.w3.org/2005/Atom\"><channel>\n"
            + "<title>Show One</title><link>http://example.org/</link>\n"
            + "<atom:link href=\"http://localhost:8000/v1.xml\" rel=\"self\"/>\n"
            + "<itunes:author>Ann Host</itunes:author>\n"
            + "<image><url>http://example.org/art.png</url><title>Art</title></image>\n"
            + "<item><title>Second</title>"
            + "<description><![CDATA[<p>Talk &amp; <b>news</b></p>]]></description>"
            + "<pubDate>Tue, 03 Mar 2020 10:00:00 GMT</pubDate><itunes:duration>1:02:03</itunes:duration>"
            + "<enclosure url=\"http://localhost:8000/e2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>\n"
            + "<item><title>First</title><description>Plain</description>"
            + "<pubDate>Sun, 01 Mar 2020 09:30:00 +0000</pubDate><itunes:duration>125</itunes:duration>"
            + "<itunes:author>Guest</itunes:author>"
            + "<enclosure url=\"http://localhost:8000/e1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>\n"
            + "</channel></rss>\n";

    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    private volatile int feedStatus = 200;
    /**
     * Null means the feed is answered at once; a latch makes the handler stall after part of the
     * body and count it down.
     */
    private volatile CountDownLatch feedRequested;
    /**
     * Counted down only in tearDown, which ends any response still stalled.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private final List<Intent> broadcasts = new ArrayList<Intent>();
    private Context context;
    private Podcast_1584720695_0ab2e62e6f_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/v1.xml", exchange -> {
            final byte[] body = FEED.getBytes("UTF-8");
            final boolean stall = feedRequested != null;
            // For HttpServer, -1 means no body (non-200 answers), 0 means a body of unknown length
            // (the stalled answer), and otherwise the exact byte count is declared.
            exchange.sendResponseHeaders(feedStatus, feedStatus != 200 ? -1 : stall ? 0 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (stall) {
                    // Part of the feed, then nothing until the test ends.
                    out.write(body, 0, 200);
                    out.flush();
                    feedRequested.countDown();
                    // Waits up to 10 s for release; the expansion reading this response stays
                    // blocked meanwhile unless cancelled.
                    release.await(10, TimeUnit.SECONDS);
                }
                // Non-200 answers write nothing, which matches the -1 length sent above.
                if (feedStatus == 200) {
                    out.write(body);
                }
            } catch (InterruptedException ignored) {
            }
        });
        server.start();

        manager = Robolectric.buildIntentService(Podcast_1584720695_0ab2e62e6f_PlaylistManager.class)
                .create().get();
        // The service itself serves as the Context for files, status and the broadcast manager.
        context = manager;
        final IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
                "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        release.countDown();
        server.stop(0);
        // Empties the static slot so the next test starts with no current playlist.
        Podcast_1584720695_0ab2e62e6f_PlaylistManager.setCurrentPlaylist(null);
    }

    /** As the list screen's startPlaylistExpand: the template goes through the static slot. */
    private Intent expandIntent() {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.id = V1 + "/podcast_playlist_0";
        expander.advanceMode = Playlist.AdvanceMode.MANUAL;
        expander.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.activityClassName = "com.ixlerel.dev5495.app636482." + V1 + "_Episode";
        // EXPAND takes its template from the static slot, not from the intent, so the slot must be
        // set before the intent is handled.
        Podcast_1584720695_0ab2e62e6f_PlaylistManager.setCurrentPlaylist(expander.build());
        // The four resource arrays give the track list; SAVE_AFTER_EXPANDING is false, so only a
        // SAVE action writes the file.
        return new Intent(PREFIX + "action.EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Podcast_1584720695_0ab2e62e6f_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Podcast_1584720695_0ab2e62e6f_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Podcast_1584720695_0ab2e62e6f_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Podcast_1584720695_0ab2e62e6f_track_types)
                .putExtra(EXTRA + "FILENAME", FILE)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", false);
    }

    /** Runs one intent and returns the broadcasts it sent, by last path part. */
    private List<String> handle(final Intent intent) {
        broadcasts.clear();
        manager.onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
        return sent();
    }

    private List<String> sent() {
        final List<String> names = new ArrayList<String>();
        for (Intent b : broadcasts) {
            final String action = b.getAction();
            // The STATUS extra is appended, e.g. "ERROR ERROR_EXPANDING".
            final String status = b.getStringExtra(EXTRA + "STATUS");
            names.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? " " + status : ""));
        }
        return names;
    }

    private PlaylistStatus status() {
        // Reads the status the manager stored, not one sent in a broadcast.
        return Podcast_1584720695_0ab2e62e6f_PlaylistManager.readStatus(manager);
    }

    @Test
    public void expandReadsTheFeedIntoTheCurrentPlaylist() {
        // Only PLAYLIST_EXPANDED arrives, since saving after expanding is off.
        assertEquals("[PLAYLIST_EXPANDED]", handle(expandIntent()).toString());
        assertEquals(PlaylistStatus.EXPANDED, status());

        final Playlist playlist = Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist();
        assertEquals(V1 + "/podcast_playlist_0", playlist.id);
        assertEquals(V1, playlist.classNameFragment);
        assertEquals("http://example.org/art.png", playlist.imageUrl);
        assertEquals("http://example.org/", playlist.link);
        // Three items: the two feed episodes plus the live stream from the second resource entry.
        assertEquals(3, playlist.size());

        final AudioItem second = playlist.getItem(0);
        assertEquals("Second", second.title);
        assertEquals("http://localhost:8000/e2.mp3", second.uri);
        // Tags are stripped and the entity decoded: "<p>Talk &amp; <b>news</b></p>" becomes "Talk
        // & news".
        assertEquals("Talk & news", second.description);
        assertEquals("Tue, 03 Mar 2020 10:00:00 GMT", second.date);
        // 1:02:03 is 1·3600 + 2·60 + 3 = 3723 seconds.
        assertEquals(3723, second.duration);
        // With no author of its own, the item takes the channel's author, and its album is the
        // channel title.
        assertEquals("Ann Host", second.artist);
        assertEquals("Show One", second.album);
        assertTrue(second.isDownloadable());

        final AudioItem first = playlist.getItem(1);
        assertEquals("First", first.title);
        assertEquals("http://localhost:8000/e1.mp3", first.uri);
        // A bare number is read as seconds, and the item's own author overrides the channel's.
        assertEquals(125, first.duration);
        assertEquals("Guest", first.artist);

        // The second resource entry is the live stream, kept as it is.
        assertTrue(playlist.getItem(2).isLiveStream());
        assertEquals("http://localhost:8000/live.wav", playlist.getUri(2));
    }

    @Test
    public void saveThenLoadGivesThePlaylistBack() {
        handle(expandIntent());
        final Playlist expanded = Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist();

        assertEquals("[PLAYLIST_SAVED]", handle(new Intent(PREFIX + "action.SAVE")
                .putExtra(EXTRA + "FILENAME", FILE)).toString());
        // With the slot empty, the loaded playlist can only come from the file.
        Podcast_1584720695_0ab2e62e6f_PlaylistManager.setCurrentPlaylist(null);

        assertEquals("[PLAYLIST_LOADED]", handle(
                Podcast_1584720695_0ab2e62e6f_PlaylistManager.createLoadIntent(context, FILE)).toString());
        // A successful load sets status FRESH, not EXPANDED.
        assertEquals(PlaylistStatus.FRESH, status());
        final Playlist loaded = Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.isSamePlaylist(expanded));
        assertEquals(expanded.classNameFragment, loaded.classNameFragment);
        assertEquals(3, loaded.size());
        for (int i = 0; i < 3; i++) {
            final AudioItem was = expanded.getItem(i);
            final AudioItem is = loaded.getItem(i);
            assertTrue(is.isSameItem(was));
            assertEquals(was.description, is.description);
            // Concatenating the fields compares all four in one assert.
            assertEquals(was.artist + was.album + was.duration + was.type,
                    is.artist + is.album + is.duration + is.type);
        }
    }

    @Test
    public void aFeedAnswering404EndsInErrorExpanding() {
        // A 404 is sent with no body, so the expansion fails before any parsing.
        feedStatus = 404;
        final Intent expand = expandIntent();
        final Playlist template = Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist();

        assertEquals("[ERROR ERROR_EXPANDING]", handle(expand).toString());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, status());
        // A failed expansion leaves the same template object in the slot, not a partly filled
        // copy.
        assertSame(template, Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void cancelStopsAnExpansionWaitingForTheFeed() throws Exception {
        feedRequested = new CountDownLatch(1);
        final Intent expand = expandIntent();
        // Runs on its own thread because onHandleIntent blocks on the stalled feed.
        final Thread worker = new Thread(() -> manager.onHandleIntent(expand));
        worker.start();
        // Waits until part of the body has been sent, so the cancel arrives while the feed is
        // being read.
        assertTrue(feedRequested.await(10, TimeUnit.SECONDS));

        // CANCEL goes through onStartCommand on this thread while the worker is still blocked; the
        // join checks that the read ends within 5 s.
        manager.onStartCommand(new Intent(PREFIX + "action.CANCEL"), 0, 1);
        worker.join(5000);
        assertFalse("expansion still blocked", worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[ERROR CANCELLED_EXPANDING]", sent().toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());

        // An expansion queued behind the cancel is reported once, as cancelled.
        assertEquals("[ERROR CANCELLED_EXPANDING]", handle(expandIntent()).toString());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, status());
    }

    @Test
    public void loadFailuresReportTheirReason() throws Exception {
        final Intent load = new Intent(PREFIX + "action.LOAD");

        // An empty file name is an error, reported as ERROR rather than PLAYLIST_NOT_LOADED.
        assertEquals("[ERROR ERROR_LOADING]", handle(load.putExtra(EXTRA + "FILENAME", "")).toString());
        assertEquals(PlaylistStatus.ERROR_LOADING, status());

        // The same intent is reused; putExtra replaces FILENAME, and a missing file gives
        // NOT_FOUND.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]",
                handle(load.putExtra(EXTRA + "FILENAME", FILE)).toString());

        // A file older than the maximum age is stale; the screens then expand again.
        handle(expandIntent());
        handle(new Intent(PREFIX + "action.SAVE").putExtra(EXTRA + "FILENAME", FILE));
        // 90,000,000 ms is 25 hours, past the 86,400,000 ms (24 hour) maximum age sent below.
        assertTrue(context.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 90000000L));
        // The intent now keeps this maximum age for the later load too.
        assertEquals("[PLAYLIST_NOT_LOADED STALE]", handle(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L)).toString());

        // Content that is no playlist fails the load.
        try (OutputStream out = context.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not json".getBytes("UTF-8"));
        }
        // The file was rewritten just now, so the age check passes and the content itself fails
        // the load, leaving the slot empty.
        Podcast_1584720695_0ab2e62e6f_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("[PLAYLIST_NOT_LOADED ERROR_LOADING]", handle(load).toString());
        assertNull(Podcast_1584720695_0ab2e62e6f_PlaylistManager.getCurrentPlaylist());
    }
}
