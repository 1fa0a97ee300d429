/*
 * Each test starts its own service with its own cache file (t1 to t5), so that saved maps do not
 * mix between tests. A JDK HttpServer on a free loopback port serves the bodies, and a
 * LocalBroadcastManager receiver records the cache and downloader broadcasts in events.
 * Robolectric only records started services, so pump builds each started IntentService and calls
 * onHandleIntent on the test thread. The cancel test instead runs FileDownloader on its real
 * worker thread, so that a download can be stopped while it is running. tearDown destroys every
 * service that was started and stops the server.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The download cache as the app drives it: AudioCacheService started and bound, its loader,
 * saver, updater and FileDownloader run as the service hands them on, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private static final String PKG = "com.ixlerel.dev5495.app636482.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
    private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are stored without the package prefix, for example
            // "AudioCache.broadcast.ERROR". An error message extra adds a second entry, "message
            // for <uri>", which the error test checks for.
            events.add(intent.getAction().substring(PKG.length()));
            if (intent.hasExtra(PKG + "extra.ERROR_MESSAGE")) {
                events.add("message for " + intent.getStringExtra(PKG + "extra.FROM_URI"));
            }
        }
    };
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Port 0 lets the system pick a free port, and url reads the chosen port back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the blocked /long.mp3 handler hold its thread while other requests
        // are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR"}) {
            filter.addAction(PKG + "AudioCache.broadcast." + a);
        }
        filter.addAction(PKG + "FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Every controller that start created is destroyed, so no service and no registered map
        // carries over into the next test.
        for (ServiceController<AudioCacheService> c : services) {
            c.destroy();
        }
        server.stop(0);
    }

    @Test
    public void downloadLandsInTheCacheAndIsDownloadedAfterAReload() throws Exception {
        byte[] body = serve("/ep1.mp3", 200, "audio/mpeg", 70000);
        String uri = url("/ep1.mp3");
        ServiceController<AudioCacheService> first = start("t1_cache.dat");

        // The DOWNLOAD action reaches onStartCommand with start id 2, because start used id 1.
        first.withIntent(new Intent(PKG + "AudioCache.action.DOWNLOAD")
                .putExtra(PKG + "extra.FROM_URI", uri)).startCommand(0, 2);
        // Runs the FileDownloader the service started, and whatever that run starts in turn, so
        // both broadcasts have arrived before the order check.
        pump();
        assertTrue(events.indexOf("AudioCache.broadcast.DOWNLOADING")
                < events.indexOf("AudioCache.broadcast.DOWNLOADED"));

        // A new service instance with no map in memory reads the saved one.
        first.destroy();
        services.remove(first);
        // Clearing the map registered for t1 makes the new instance read the file saved by the
        // first one. This shows the download was written to disk.
        AudioCacheService.registerMap("t1_cache.dat", null);
        AudioCacheService svc = start("t1_cache.dat").get();

        assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getState(uri));
        assertTrue(svc.isCached(uri));
        // The full path is rebuilt from the item's stored file name, and the bytes must match the
        // served body.
        File file = new File(svc.getFilePath(svc.getItem(uri).fileName));
        assertArrayEquals(body, Files.readAllBytes(file.toPath()));

        // Asked again, the file already in the cache is answered at once, out of the foreground.
        svc.enqueueDownload(uri, false);
        idle();
        assertTrue(events.contains("AudioCache.broadcast.ALREADY_IN_CACHE"));
        assertTrue(shadowOf(svc).isForegroundStopped());
    }

    @Test
    public void notFoundAndAnHtmlPageEndInErrorWithNothingDownloaded() throws Exception {
        serve("/missing.mp3", 404, "text/plain", 10);
        // A 404 and a page sent with an HTML content type, in mixed case and with a charset, must
        // both count as failures.
        serve("/page.mp3", 200, "Text/HTML; charset=UTF-8", 10);
        AudioCacheService svc = start("t2_cache.dat").get();

        for (String uri : new String[] {url("/missing.mp3"), url("/page.mp3")}) {
            events.clear();
            svc.enqueueDownload(uri, false);
            pump();

            // The URI is passed as the assertion message, so a failure names the case that broke.
            assertEquals(uri, CacheItem.CacheState.ERROR, svc.getState(uri));
            assertFalse(uri, svc.isCached(uri));
            // No partial file may be left at the item's path.
            assertFalse(uri, new File(svc.getPath(uri)).exists());
            assertTrue(uri, events.contains("AudioCache.broadcast.ERROR"));
            assertTrue(uri, events.contains("message for " + uri));
        }
    }

    @Test
    public void cancelStopsARunningDownloadAndARetryFetchesItAnew() throws Exception {
        // The body is 6 MiB. The handler sends the first 1 MiB and then blocks on release for up
        // to 10 s, so the download is mid-way when it is cancelled.
        final int size = 6 << 20;
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        server.createContext("/long.mp3", ex -> {
            ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
            ex.sendResponseHeaders(200, size);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[1 << 20]);
                out.flush();
                started.countDown();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[size - (1 << 20)]);
            } catch (IOException | InterruptedException closedByClient) {
                // The cancelled client stops reading.
            }
        });
        String uri = url("/long.mp3");
        AudioCacheService svc = start("t3_cache.dat").get();

        svc.enqueueDownload(uri, false);
        // Both requests go through the downloader's own queue, on its worker thread.
        IntentServiceController<FileDownloader> downloader =
                Robolectric.buildIntentService(FileDownloader.class).create();
        // The first started intent, the download request, is queued with start id 1 on the
        // IntentService's own worker thread, unlike in pump.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
        // started opens once the first MiB has been written; idle then delivers the broadcasts and
        // posted work, so the state reads DOWNLOADING.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        idle();
        assertEquals(CacheItem.CacheState.DOWNLOADING, svc.getState(uri));

        svc.cancelDownload(uri);
        // cancelDownload started a second intent. With start id 2, the last one given out, the
        // downloader may stop itself.
        downloader.get().onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        assertTrue(shadowOf(downloader.get()).isStoppedBySelf());
        downloader.destroy(); // what the system does with a service that stopped itself
        // Releasing the latch lets the handler write the rest. Since the client has stopped
        // reading, that write fails and is caught above.
        release.countDown();
        // The worker stops without a CANCELLED of its own: the cancel request's is the only one.
        ((Looper) ReflectionHelpers.getField(downloader.get(), "mServiceLooper")).getThread().join(10000);
        idle();
        assertEquals(1, Collections.frequency(events, "FileDownloader.broadcast.CANCELLED"));

        String stoppedPath = svc.getPath(uri);
        assertEquals(CacheItem.CacheState.CANCELLED, svc.getState(uri));
        assertFalse(svc.isCached(uri));
        // The stopped attempt leaves at most a partial file, shorter than the 6 MiB body.
        assertTrue(new File(stoppedPath).length() < size);

        svc.enqueueDownload(uri, false);
        pump();
        assertEquals(CacheItem.CacheState.DOWNLOADED, svc.getState(uri));
        // The retry writes to a new path rather than the stopped one, and gets the full length.
        assertNotEquals(stoppedPath, svc.getPath(uri));
        assertEquals(size, new File(svc.getPath(uri)).length());
    }

    @Test
    public void deleteRemovesTheFileAndItsDownloadedMark() throws Exception {
        serve("/ep4.mp3", 200, "audio/mpeg", 500);
        String uri = url("/ep4.mp3");
        ServiceController<AudioCacheService> controller = start("t4_cache.dat");
        AudioCacheService svc = controller.get();
        svc.enqueueDownload(uri, false);
        pump();
        File file = new File(svc.getPath(uri));
        assertTrue(file.exists());

        // DELETE reaches onStartCommand with start id 3. Its broadcast comes later, so the test
        // polls for it instead of calling pump.
        controller.withIntent(new Intent(PKG + "AudioCache.action.DELETE")
                .putExtra(PKG + "extra.FROM_URI", uri)).startCommand(0, 3);
        await(() -> events.contains("AudioCache.broadcast.DELETED"));

        assertFalse(file.exists());
        assertFalse(svc.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, svc.getState(uri));
    }

    @Test
    public void aDownloadForAnotherPlaylistIsSavedInThatPlaylistsMap() throws Exception {
        serve("/ep5.mp3", 200, "audio/mpeg", 300);
        String uri = url("/ep5.mp3");
        AudioCacheService svc = start("t5a_cache.dat").get();
        svc.enqueueDownload(uri, false);
        // The FileDownloader request is taken out now, so pump cannot run it before the playlist
        // switch.
        Intent request = shadowOf(app).getNextStartedService();

        // The user opens another podcast before the download runs.
        svc.selectFile("t5b_cache.dat");
        pump();
        // Runs the held request on the test thread once the service has moved to t5b's map.
        Robolectric.buildIntentService(FileDownloader.class, request).create().get().onHandleIntent(request);
        pump();

        assertTrue(events.contains("AudioCache.broadcast.DOWNLOADED"));
        assertFalse(svc.isCached(uri));
        // The service now shows t5b's map, so the proof has to come from t5a's map as loaded back
        // from disk.
        AudioCacheMap saved = AudioCacheMap.load(app, "t5a_cache.dat");
        assertEquals(CacheItem.CacheState.DOWNLOADED, saved.getState(uri));
        assertTrue(new File(saved.getPath(uri)).exists());
    }

    /** Starts and binds the service as the podcast screens do, and selects their cache file. */
    @SuppressWarnings("unchecked")
    private ServiceController<AudioCacheService> start(String cacheFile) {
        // Started with the START action and start id 1, then bound. onBind returns a WeakBinder
        // whose referent is this service instance.
        ServiceController<AudioCacheService> c = Robolectric.buildService(AudioCacheService.class,
                new Intent(PKG + "AudioCache.action.START")).create().startCommand(0, 1);
        services.add(c);
        AudioCacheService svc = ((WeakBinder<AudioCacheService>) c.get().onBind(new Intent())).referent.get();
        // The shared audio_cache.dat map is merged in before the test's own file is selected, and
        // pump then runs whatever these calls started.
        svc.loadAndMerge("audio_cache.dat");
        svc.selectFile(cacheFile);
        pump();
        return c;
    }

    /**
     * Runs each service the app has started, in order, the way the system would, and delivers
     * their local broadcasts, until nothing more is started.
     */
    private void pump() {
        idle();
        // Each started intent is routed by its short class name, and the main looper is idled
        // after each one, so follow-up starts and broadcasts are picked up. An unknown component
        // fails the test.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getShortClassName();
            if (name.equals(".AudioCacheLoader")) {
                // Each intent gets a fresh instance that runs on the test thread and is then
                // destroyed, so one run ends before the next intent is taken.
                IntentServiceController<AudioCacheLoader> c = Robolectric.buildIntentService(AudioCacheLoader.class, i).create();
                c.get().onHandleIntent(i);
                c.destroy();
            } else if (name.equals(".AudioCacheSaver")) {
                IntentServiceController<AudioCacheSaver> c = Robolectric.buildIntentService(AudioCacheSaver.class, i).create();
                c.get().onHandleIntent(i);
                c.destroy();
            } else if (name.equals(".AudioCacheUpdater")) {
                IntentServiceController<AudioCacheUpdater> c = Robolectric.buildIntentService(AudioCacheUpdater.class, i).create();
                c.get().onHandleIntent(i);
                c.destroy();
            } else if (name.equals(".FileDownloader")) {
                IntentServiceController<FileDownloader> c = Robolectric.buildIntentService(FileDownloader.class, i).create();
                c.get().onHandleIntent(i);
                c.destroy();
            } else {
                throw new AssertionError("unexpected start " + i);
            }
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Polls at most 1000 times, 10 ms apart, for about 10 s in all, and idles the main looper
        // between polls so broadcasts arrive. The final assert fails if the condition still does
        // not hold.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private byte[] serve(String path, int status, String type, int size) {
        final byte[] body = new byte[size];
        // Seeding Random with size gives the same body for the same size. The body is returned so
        // a test can compare it with the cached file.
        new java.util.Random(size).nextBytes(body);
        server.createContext(path, ex -> {
            ex.getResponseHeaders().set("Content-Type", type);
            // The Content-Length matches the body, and the exchange is closed once the body has
            // been written.
            ex.sendResponseHeaders(status, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        return body;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
