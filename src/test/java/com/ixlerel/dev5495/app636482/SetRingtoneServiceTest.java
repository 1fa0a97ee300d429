/*
 * Runs SetRingtoneService's onHandleIntent directly on the test thread with an AudioItem and V1's
 * playlist folder. It records which of the two local broadcasts, RINGTONE_SET or ERROR, comes
 * back. When a cache map registered under V1's cache file marks the episode as downloaded, the
 * default ringtone is set and its content is the file's bytes. With no map registered, the answer
 * is ERROR and no default ringtone is set. tearDown registers null for that file name after each
 * test.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** SetRingtoneService started as the list screens start it, with an episode of V1's playlist. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Actions and extras are this prefix plus a suffix; the prefix is stripped from received
     * actions, so answers read like "[RINGTONE_SET]".
     */
    private static final String PREFIX = "com.ixlerel.dev5495.app636482.SetRingtoneService.";
    private static final String V1 = "Podcast_1584720695_0ab2e62e6f";
    /**
     * Used only as a cache-map key; no server runs in these tests.
     */
    private static final String E1 = "http://localhost:8000/e1.mp3";

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        AudioCacheService.registerMap(V1 + "_cache.dat", null);
    }

    /** Runs the service for the episode and returns its answer, by last name part. */
    private String setAsRingtone(final String uri) {
        final List<String> answers = new ArrayList<String>();
        // One receiver for both answers; the filter also carries the default category.
        final IntentFilter filter = new IntentFilter(PREFIX + "RINGTONE_SET");
        filter.addAction(PREFIX + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent.getAction().substring(PREFIX.length()));
            }
        }, filter);
        final AudioItem item = new AudioItem(AudioItem.Type.AUDIO, uri, "First", "");
        // Calling onHandleIntent directly runs the work synchronously on the test thread instead
        // of on the IntentService worker thread.
        Robolectric.buildIntentService(SetRingtoneService.class).create().get().onHandleIntent(
                new Intent(app, SetRingtoneService.class)
                        .putExtra(PREFIX + "AUDIO_ITEM", item)
                        .putExtra(PREFIX + "AUDIO_FOLDER", V1 + "/podcast_playlist_0")
                        .putExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // LocalBroadcastManager delivers through the main looper, so it is idled before the
        // answers are read.
        shadowOf(Looper.getMainLooper()).idle();
        return answers.toString();
    }

    @Test
    public void aDownloadedEpisodeBecomesTheDefaultRingtone() throws Exception {
        // Builds a default-size map, writes ten bytes at the path the map derives for E1, and
        // marks that path downloaded before registering the map.
        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        final File file = new File(map.createPath(E1));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("RIFF sound".getBytes("UTF-8"));
        }
        map.setPath(E1, file.getPath());
        map.setDownloaded(E1, true);
        AudioCacheService.registerMap(V1 + "_cache.dat", map);

        assertEquals("[RINGTONE_SET]", setAsRingtone(E1));
        final Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // Reads the ringtone back through the content resolver to check that its content is the
        // downloaded file's bytes.
        try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
            assertEquals("RIFF sound", new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        }
    }

    @Test
    public void anEpisodeNotDownloadedIsAnError() {
        // With no map registered the episode counts as not downloaded: the answer is ERROR and the
        // default ringtone stays null.
        assertEquals("[ERROR]", setAsRingtone(E1));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }
}
