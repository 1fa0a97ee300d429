/*
 * Robolectric tests for RemoteMetadataTask, MetadataLoadTask and AssetMetadataTask, each started
 * with execute and then settled by finish. finish waits for the background result and then idles
 * the paused main looper so onPostExecute delivers to the listener. A local HttpServer serves the
 * 7.html page, and ShadowMediaMetadataRetriever is seeded with tags per path or per data source
 * before a task runs. Recorder keeps every listener call in order, including the ones its
 * interface defaults make, so a test can compare the whole callback chain.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

    /**
     * Set by serve7Html and stopped after each test; it stays null in tests that never serve a
     * page.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** Serves body as /7.html, but only to a browser, as SHOUTcast v1 servers do. */
    private String serve7Html(final String body) throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            final String agent = exchange.getRequestHeaders().getFirst("User-Agent");
            final byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
            // Only a User-Agent starting with Mozilla gets the page, so a task that sends no such
            // header receives a 404.
            final boolean browser = agent != null && agent.startsWith("Mozilla");
            // A length of -1 sends the headers with no response body, which is what the 404 branch
            // needs.
            exchange.sendResponseHeaders(browser ? 200 : 404, browser ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (browser) {
                    out.write(bytes);
                }
            }
        });
        server.start();
        // The returned URI names the stream, not 7.html, so the first test passes only if the task
        // finds 7.html on the same host and port itself.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live/stream.mp3?sid=1";
    }

    /** Lets the background work end, then delivers onPostExecute on the (paused) main looper. */
    private static void finish(final AsyncTask<?, ?, ?> task) throws Exception {
        // Throws TimeoutException if the background work has not ended within 20 seconds, rather
        // than hanging the test.
        task.get(20, TimeUnit.SECONDS);
        // onPostExecute is posted to the main looper, so nothing reaches the listener until the
        // looper is idled here.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records every call, and on failure follows the interface's own chain. */
    private static final class Recorder implements MetadataListener {
        final List<Object> heard = new ArrayList<>();

        @Override
        public void onStatsLoaded(final ListenerStats stats) {
            heard.add(stats);
        }

        @Override
        public void onError(final String uri) {
            heard.add("onError " + uri);
            // Running the default as well shows what it calls next; the second test records
            // onError, then onLoadFailure, then the empty stats.
            MetadataListener.super.onError(uri);
        }

        @Override
        public void onLoadFailure(final String message) {
            heard.add("onLoadFailure " + message);
            MetadataListener.super.onLoadFailure(message);
        }
    }

    private static Recorder fetchStats(final String streamUri) throws Exception {
        final Recorder listener = new Recorder();
        final RemoteMetadataTask task = new RemoteMetadataTask(listener);
        task.execute(streamUri);
        finish(task);
        return listener;
    }

    @Test
    public void readsTheListenerStatsOfALiveStreamFromItsServers7Html() throws Exception {
        final Recorder listener = fetchStats(
                serve7Html("<html><body>12,1,40,100,30,128,Band - Song, live</body></html>"));

        assertEquals(1, listener.heard.size());
        final ListenerStats stats = (ListenerStats) listener.heard.get(0);
        // The first six comma-separated fields map in order to current, status, peak, max, unique
        // and bitrate.
        assertEquals(Arrays.asList(12, 1, 40, 100, 30, 128), Arrays.asList(stats.currentListeners,
                stats.status, stats.peakListeners, stats.maxListeners, stats.uniqueListeners,
                stats.bitrate));
        // Everything after the sixth comma is the title, including its own comma.
        assertEquals("Band - Song, live", stats.getSongTitle());
    }

    @Test
    public void aPageThatIsNoStatsLineOrARefusedConnectionFailsOnceThroughTheChain() throws Exception {
        final String notStats = serve7Html("<html><body>Server is down, try later</body></html>");
        // Both failures end with exactly one delivery of ListenerStats.empty(), reached only
        // through the onError and onLoadFailure defaults.
        assertEquals(Arrays.asList("onError " + notStats, "onLoadFailure " + notStats,
                ListenerStats.empty()), fetchStats(notStats).heard);

        final int closedPort;
        // Binding and then closing a socket leaves a port where nothing listens, so connecting to
        // it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        final String refused = "http://127.0.0.1:" + closedPort + "/stream";
        assertEquals(Arrays.asList("onError " + refused, "onLoadFailure " + refused,
                ListenerStats.empty()), fetchStats(refused).heard);
    }

    @Test
    public void handsTheTagsTheRetrieverReportsForAFileAndEmptyForAnEmptyPath() throws Exception {
        final String path = "/sdcard/Podcasts/episode1.mp3";
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, "Episode One");
        // The artist field is expected from the album-artist key, because no plain artist key is
        // seeded for this path.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST, "The Hosts");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Season 1");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");

        final List<MediaMetadata> heard = new ArrayList<>();
        final MetadataLoadTask fileTask = new MetadataLoadTask(heard::add);
        fileTask.execute(path);
        finish(fileTask);
        final MetadataLoadTask emptyTask = new MetadataLoadTask(heard::add);
        // An empty path must yield the shared MediaMetadata.empty() instance, as assertSame checks
        // below.
        emptyTask.execute("");
        finish(emptyTask);

        final MediaMetadata tags = heard.get(0);
        assertEquals(Arrays.asList("Episode One", "The Hosts", "Season 1", "2020"),
                Arrays.asList(tags.title, tags.artist, tags.album, tags.year));
        assertSame(MediaMetadata.empty(), heard.get(1));
        // One delivery per task, with no extra call for the empty path.
        assertEquals(2, heard.size());
    }

    @Test
    public void handsTheTagsOfAnAssetAndClosesItsDescriptor() throws Exception {
        final File file = File.createTempFile("asset", ".mp3");
        file.deleteOnExit();
        // 64 bytes are enough to hold the 32-byte region that starts at offset 16.
        Files.write(file.toPath(), new byte[64]);
        final AssetFileDescriptor asset = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The shadow looks up tags by descriptor, offset and length, so this source has to match
        // the asset's region exactly.
        final DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), 16, 32);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Intro");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Host");

        final List<MediaMetadata> heard = new ArrayList<>();
        final AssetMetadataTask task = new AssetMetadataTask(heard::add);
        task.execute(asset);
        finish(task);

        assertEquals(1, heard.size());
        assertEquals(Arrays.asList("Intro", "Host"), Arrays.asList(heard.get(0).title, heard.get(0).artist));
        // An invalid descriptor shows that the task closed the asset after reading it.
        assertFalse(asset.getFileDescriptor().valid());
    }
}
