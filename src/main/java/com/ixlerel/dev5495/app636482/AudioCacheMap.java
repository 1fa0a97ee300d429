package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one playlist file, keyed by episode URI. It holds at most capacity entries:
 * past that the least recently used entry is dropped, and the file of a dropped downloaded entry
 * is deleted and reported to deleteCallback. It is shared between the cache service and the
 * loader, saver and updater threads, so every access is synchronized.
 */
public class AudioCacheMap {

    /**
     * Told after the file of a dropped downloaded entry was deleted, or could not be.
     */
    public interface DeleteCallback {
        void onDelete(String key, String path, boolean ok);
    }

    /** A sentinel for "no map". */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    AudioCacheProvider.StatusListener statusListener;
    AudioCacheMap.DeleteCallback deleteCallback;

    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int capacity, final AudioCacheMap.DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
        this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
                if (size() <= AudioCacheMap.this.capacity) {
                    return false;
                }
                dropped(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void dropped(final String key, final CacheItem item) {
        if (item.downloaded && item.fileName.length() > 0) {
            final File file = new File(getDirectory(), item.fileName);
            final boolean ok = file.delete();
            if (deleteCallback != null) {
                deleteCallback.onDelete(key, file.getPath(), ok);
            }
        }
    }

    /** The entry of key, created when missing. */
    private CacheItem entry(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    public synchronized boolean contains(final String key) {
        return items.containsKey(key);
    }

    /**
     * The entry itself, or CacheItem.empty() when key has none.
     */
    public synchronized CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        return (item != null) ? item : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(final String key) {
        return getItem(key).state;
    }

    /**
     * The status listener hears only real changes, so a caller that sets the same state again
     * (each list refresh does) starts no new round of broadcasts.
     */
    public void setState(final String key, final CacheItem.CacheState state) {
        update(key, null, state);
    }

    public void setRankAndState(final String key, final int rank, final CacheItem.CacheState state) {
        update(key, rank, state);
    }

    private void update(final String key, final Integer rank, final CacheItem.CacheState state) {
        final boolean changed;
        synchronized (this) {
            final CacheItem item = entry(key);
            if (rank != null) {
                item.rank = rank;
            }
            changed = (item.state != state);
            item.state = state;
        }
        final AudioCacheProvider.StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized boolean isDownloaded(final String key) {
        return getItem(key).downloaded;
    }

    public synchronized void setDownloaded(final String key, final boolean downloaded) {
        entry(key).downloaded = downloaded;
    }

    public synchronized int getRank(final String key) {
        return getItem(key).rank;
    }

    public synchronized void setRank(final String key, final int rank) {
        entry(key).rank = rank;
    }

    /**
     * The full path of key's file, "" when it has none.
     */
    public synchronized String getPath(final String key) {
        final String fileName = getItem(key).fileName;
        return (fileName.length() > 0) ? new File(getDirectory(), fileName).getPath() : "";
    }

    /**
     * Keeps only the file name: the file always lives in getDirectory().
     */
    public synchronized void setPath(final String key, final String path) {
        entry(key).fileName = AudioCacheService.fileNameOf(path);
    }

    /**
     * The cache directory, on external storage, so it needs no Context.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS).getPath();
    }

    /**
     * A path in getDirectory() named after the URI's file that neither exists nor belongs to
     * another entry: "a.mp3", else "a-1.mp3", "a-2.mp3" and so on. A file left by a broken
     * download is thus never taken for a finished one.
     */
    public synchronized String createPath(final String uri) {
        final String name = URLUtil.guessFileName(uri, null, null);
        final int dot = name.lastIndexOf('.');
        final String base = (dot > 0) ? name.substring(0, dot) : name;
        final String extension = (dot > 0) ? name.substring(dot) : "";

        File file = new File(getDirectory(), name);
        for (int n = 1; file.exists() || isTaken(file.getName(), uri); n++) {
            file = new File(getDirectory(), base + "-" + n + extension);
        }
        return file.getPath();
    }

    private boolean isTaken(final String fileName, final String exceptKey) {
        for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
            if (!e.getKey().equals(exceptKey) && e.getValue().fileName.equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A temporary file beside key's file, "" when key has no path.
     */
    public synchronized String getTempPath(final String key) {
        final String path = getPath(key);
        return (path.length() > 0) ? path + ".tmp" : "";
    }

    /**
     * Takes in the entries of other, the live map, whose values are newer: a value other has set
     * (a state other than NONE, a rank of 0 or more, a file name) replaces this map's, and the
     * downloaded flag goes with the file name. Entries only this map has are kept.
     */
    public void merge(final AudioCacheMap other) {
        final Map<String, CacheItem> theirs;
        synchronized (other) {
            theirs = new LinkedHashMap<>(other.items);
        }
        synchronized (this) {
            for (final Map.Entry<String, CacheItem> e : theirs.entrySet()) {
                final CacheItem live = e.getValue();
                final CacheItem item = items.get(e.getKey());
                if (item == null) {
                    items.put(e.getKey(), live);
                    continue;
                }
                if (live.state != CacheItem.CacheState.NONE) {
                    item.state = live.state;
                }
                if (live.rank >= 0) {
                    item.rank = live.rank;
                }
                if (live.fileName.length() > 0) {
                    item.fileName = live.fileName;
                    item.downloaded = live.downloaded;
                }
            }
        }
    }

    /**
     * Writes the entries, eldest first, as a JSON array to the app-private file fileName.
     */
    synchronized void save(final Context context, final String fileName) throws IOException {
        final JSONArray array = new JSONArray();
        try {
            for (final Map.Entry<String, CacheItem> e : items.entrySet()) {
                final CacheItem item = e.getValue();
                array.put(new JSONObject()
                        .put("key", e.getKey())
                        .put("state", item.state.name())
                        .put("downloaded", item.downloaded)
                        .put("fileName", item.fileName)
                        .put("rank", item.rank));
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /**
     * Reads a map that save wrote. A missing file throws FileNotFoundException.
     */
    static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final InputStream in = context.openFileInput(fileName);
        try {
            final byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }

        final AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultSize(), null);
        try {
            final JSONArray array = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                final JSONObject o = array.getJSONObject(i);
                final CacheItem item = new CacheItem();
                item.state = CacheItem.CacheState.valueOf(o.getString("state"));
                item.downloaded = o.getBoolean("downloaded");
                item.fileName = o.getString("fileName");
                item.rank = o.getInt("rank");
                map.items.put(o.getString("key"), item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }
}
