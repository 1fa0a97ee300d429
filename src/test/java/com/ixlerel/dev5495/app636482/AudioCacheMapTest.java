/*
 * Tests AudioCacheMap on its own, with no service running. They cover how merge combines a loaded
 * map with a live one, how a full map drops its least recently used entry and reports the file
 * deletion through DeleteCallback, and that the status listener is called only when a state
 * actually changes. Each test builds its own map, and heard collects the callback strings in the
 * order they arrive, so a test can compare the exact sequence.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rules the cache service's map rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private final List<String> heard = new ArrayList<>();

    @Test
    public void mergeTakesTheLiveMapsSetValuesAndKeepsTheRest() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setPath("a", "/x/a.mp3");
        loaded.setDownloaded("a", true);
        loaded.setRankAndState("a", 5000, CacheItem.CacheState.DOWNLOADED);
        loaded.setPath("d", "/x/d.mp3");
        loaded.setDownloaded("d", true);
        loaded.setRank("d", 900);
        loaded.setState("b", CacheItem.CacheState.ERROR);

        AudioCacheMap live = new AudioCacheMap(10, null);
        live.setRank("a", 1200);
        live.setPath("d", "/x/d-1.mp3");
        live.setState("c", CacheItem.CacheState.QUEUED);
        // The live map wins only for the fields it set. For "a", the rank becomes 1200, but the
        // state, the downloaded mark and a.mp3 from the loaded map are kept. For "d", the new path
        // d-1.mp3 clears the downloaded mark, and rank 900 stays. "b" exists only in the loaded
        // map and keeps ERROR; "c" exists only in the live map and is added.
        loaded.merge(live);

        CacheItem a = loaded.getItem("a");
        assertEquals(1200, a.rank);
        assertEquals(CacheItem.CacheState.DOWNLOADED, a.state);
        assertTrue(a.downloaded);
        assertEquals("a.mp3", a.fileName);
        assertEquals("d-1.mp3", loaded.getItem("d").fileName);
        assertFalse(loaded.isDownloaded("d"));
        assertEquals(900, loaded.getRank("d"));
        assertEquals(CacheItem.CacheState.ERROR, loaded.getState("b"));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getState("c"));
    }

    @Test
    public void pastCapacityTheLeastRecentEntryGoesAndItsFileIsDeleted() throws Exception {
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.DeleteCallback() {
            @Override
            public void onDelete(String key, String path, boolean ok) {
                heard.add(key + " " + new File(path).getName() + " " + ok);
            }
        });
        // A real file has to exist so that the eviction can be seen deleting it and reporting ok
        // as true.
        File file = new File(map.createPath("http://h/a.mp3"));
        file.getParentFile().mkdirs();
        assertTrue(file.createNewFile());
        map.setPath("a", file.getPath());
        map.setDownloaded("a", true);
        map.setState("b", CacheItem.CacheState.QUEUED);
        // Reading "a" makes it the most recently used entry, so with a capacity of 2, "b" is the
        // first to go.
        map.getItem("a");

        map.setState("c", CacheItem.CacheState.QUEUED); // drops b: nothing to delete
        assertFalse(map.contains("b"));
        assertTrue(heard.isEmpty());

        map.setState("d", CacheItem.CacheState.QUEUED); // drops a
        assertFalse(map.contains("a"));
        assertFalse(file.exists());
        assertEquals(Arrays.asList("a a.mp3 true"), heard);
    }

    @Test
    public void theStatusListenerHearsOnlyChanges() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusListener = new AudioCacheProvider.StatusListener() {
            @Override
            public void onStatusChanged(String key, CacheItem.CacheState state) {
                heard.add(key + " " + state);
            }
        };
        // The repeated PLAYING call and the rank-only change to 300 report nothing. The call with
        // 400 and PAUSED reports once, and its rank is still stored.
        map.setState("a", CacheItem.CacheState.PLAYING);
        map.setState("a", CacheItem.CacheState.PLAYING);
        map.setRankAndState("a", 300, CacheItem.CacheState.PLAYING);
        map.setRankAndState("a", 400, CacheItem.CacheState.PAUSED);

        assertEquals(Arrays.asList("a PLAYING", "a PAUSED"), heard);
        assertEquals(400, map.getRank("a"));
    }
}
