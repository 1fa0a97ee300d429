package com.ixlerel.dev5495.app636482;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A podcast's list of tracks with its current index and play modes. PlaylistExpander builds one
 * from the track arrays, reading feeds; PlaylistFile keeps one in an app-private JSON file.
 */
public class Playlist {

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Whether the player goes on by itself when a track ends. */
    public enum AdvanceMode {
        MANUAL, AUTOMATIC
    }

    /** Why next() is called: the user skipped, or the track played to its end. */
    public enum SkipReason {
        MANUAL, COMPLETED
    }

    /** The track type of a feed, which is expanded into its episodes. */
    private static final String TYPE_RSS = "rss";

    public String id;
    public String title;
    /** Channel metadata of the feed. */
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    /** Asset sub-folder: an asset item's path is folder + "/" + uri. */
    public String folder;
    /** Full class name of the episode screen that owns the list. */
    public String className;
    /** Part of the owning screens' class names (the id before its '/'); never null. */
    public String classNameFragment;
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    public AdvanceMode advanceMode = AdvanceMode.MANUAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int currentIndex = -1;
    /** Play order while shuffling: the indexes, shuffled, the track current then first. */
    private List<Integer> shuffleOrder;
    private final Random random = new Random();

    /** True when an entry of the track arrays is a feed, which only the manager can expand. */
    public static boolean isExpandable(final Context context, final int trackTypesResId,
                                       final int trackFilesResId) {
        final Resources resources = context.getResources();
        final String[] types = resources.getStringArray(trackTypesResId);
        final int count = resources.getStringArray(trackFilesResId).length;
        for (int i = 0; i < count; i++) {
            if (TYPE_RSS.equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /** Called before playlists are compared; a playlist needs no preparing for that. */
    public static void ensureInitialized() {
    }

    public int size() {
        return items.size();
    }

    /** The item, or null for an invalid index. */
    public AudioItem getItem(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** -1 when none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(final int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(final int index) {
        return index == currentIndex;
    }

    /** The item's uri, or null for an invalid index. */
    public String getUri(final int index) {
        final AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOfItem(final AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameItem(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(final String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list: equal id, which names the owner screen and stays the same when the manager
     * expands or loads the list. False for null.
     */
    public boolean isSamePlaylist(final Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** Moves back one place in play order; see next. */
    public void previous() {
        step(-1);
    }

    /**
     * Moves on one place in play order (shuffled while shuffling). Past the end it wraps for
     * ALL_TRACKS and otherwise stays. A COMPLETED track stays for ONE_TRACK and otherwise moves
     * nothing in MANUAL advance. True when the current index then names a track to play.
     */
    public boolean next(final SkipReason reason) {
        if (reason == SkipReason.COMPLETED) {
            if (repeatMode == RepeatMode.ONE_TRACK) {
                return isValidIndex(currentIndex);
            }
            if (advanceMode == AdvanceMode.MANUAL) {
                return false;
            }
        }
        return step(1);
    }

    /** Without a current track both directions go to the first in play order. */
    private boolean step(final int direction) {
        final int count = items.size();
        if (count == 0) {
            return false;
        }
        List<Integer> order = null;
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (shuffleOrder == null || shuffleOrder.size() != count) {
                shuffleOrder = new ArrayList<Integer>();
                for (int i = 0; i < count; i++) {
                    shuffleOrder.add(i);
                }
                Collections.shuffle(shuffleOrder, random);
                if (shuffleOrder.remove(Integer.valueOf(currentIndex))) {
                    shuffleOrder.add(0, currentIndex);
                }
            }
            order = shuffleOrder;
        } else {
            shuffleOrder = null;
        }
        int position = order != null ? order.indexOf(currentIndex) : currentIndex;
        if (!isValidIndex(currentIndex)) {
            position = 0;
        } else {
            position += direction;
            if (position < 0 || position >= count) {
                if (repeatMode != RepeatMode.ALL_TRACKS) {
                    return false;
                }
                position = direction > 0 ? 0 : count - 1;
            }
        }
        currentIndex = order != null ? order.get(position) : position;
        return true;
    }

    /**
     * One read or write of a playlist's file, as JSON in the app's private files. The manager
     * sets state to CANCELLED from another thread to stop a read.
     */
    public static class PlaylistFile {

        public enum State {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        private static final AtomicReferenceFieldUpdater<PlaylistFile, State> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistFile.class, State.class, "state");

        public volatile State state = State.PENDING;
        /** When the loaded file was last written, in epoch ms. */
        public long lastModified;
        private Playlist playlist;
        private JSONObject content;

        /** For loading. */
        public PlaylistFile() {
        }

        /** For saving the playlist. */
        public PlaylistFile(final Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /** True when the file could not be read or its content is no playlist. */
        public boolean isFailed() {
            return state == State.FAILED;
        }

        /** Reads the file: FileNotFoundException when it is absent. Ends FINISHED, FAILED or CANCELLED. */
        public void load(final Context context, final String fileName) throws IOException {
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                return;
            }
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                final InputStream in = context.openFileInput(fileName);
                lastModified = context.getFileStreamPath(fileName).lastModified();
                try {
                    final byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        if (isCancelled()) {
                            return;
                        }
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
            } catch (IOException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            }
            try {
                content = new JSONObject(bytes.toString("UTF-8"));
                STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
            } catch (JSONException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
            }
        }

        /** The playlist read by load. */
        public Playlist getPlaylist(final Context context) throws IOException {
            try {
                final Playlist result = new Playlist();
                result.id = string(content, "id");
                result.title = string(content, "title");
                result.author = string(content, "author");
                result.imageUrl = string(content, "imageUrl");
                result.description = string(content, "description");
                result.link = string(content, "link");
                result.folder = string(content, "folder");
                result.className = string(content, "className");
                result.classNameFragment = string(content, "classNameFragment");
                result.advanceMode = AdvanceMode.valueOf(content.getString("advanceMode"));
                result.repeatMode = RepeatMode.valueOf(content.getString("repeatMode"));
                result.shuffleMode = ShuffleMode.valueOf(content.getString("shuffleMode"));
                final JSONArray array = content.getJSONArray("items");
                for (int i = 0; i < array.length(); i++) {
                    final JSONObject json = array.getJSONObject(i);
                    final AudioItem item = new AudioItem(
                            AudioItem.Type.valueOf(json.getString("type")), string(json, "uri"),
                            string(json, "title"), string(json, "description"));
                    item.artist = string(json, "artist");
                    item.album = string(json, "album");
                    item.date = string(json, "date");
                    item.duration = json.getInt("duration");
                    result.items.add(item);
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Writes the playlist given to the constructor, replacing the file. */
        public void save(final Context context, final String fileName) throws IOException {
            if (!STATE.compareAndSet(this, State.PENDING, State.RUNNING)) {
                throw new IOException("Cancelled before saving " + fileName);
            }
            try {
                final JSONObject json = new JSONObject()
                        .put("id", playlist.id)
                        .put("title", playlist.title)
                        .put("author", playlist.author)
                        .put("imageUrl", playlist.imageUrl)
                        .put("description", playlist.description)
                        .put("link", playlist.link)
                        .put("folder", playlist.folder)
                        .put("className", playlist.className)
                        .put("classNameFragment", playlist.classNameFragment)
                        .put("advanceMode", playlist.advanceMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name());
                final JSONArray array = new JSONArray();
                for (final AudioItem item : playlist.items) {
                    array.put(new JSONObject()
                            .put("type", item.type.name())
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("date", item.date)
                            .put("duration", item.duration));
                }
                json.put("items", array);
                final OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                STATE.compareAndSet(this, State.RUNNING, State.FINISHED);
            } catch (JSONException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                STATE.compareAndSet(this, State.RUNNING, State.FAILED);
                throw e;
            }
        }

        /** A null value is left out when saving, so absent reads as null. */
        private static String string(final JSONObject json, final String key) throws JSONException {
            return json.isNull(key) ? null : json.getString(key);
        }
    }

    /**
     * Builds a playlist from the parallel track arrays (entry i of each is one track). build()
     * reads every feed entry (type rss) and puts its episodes in its place; that is the manager's
     * expansion, run on its worker thread, and cancel() stops it from another thread.
     */
    public static class PlaylistExpander {

        private static final int CONNECT_TIMEOUT_MS = 15000;
        private static final int READ_TIMEOUT_MS = 30000;

        public String id;
        public String title;
        /** Becomes Playlist.className. */
        public String activityClassName;
        /** Channel metadata: kept unless a feed gives its own. */
        public String author;
        public String imageUrl;
        public String description;
        public String link;
        public AdvanceMode advanceMode = AdvanceMode.MANUAL;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /** Each {file, title, description, type}. */
        private final List<String[]> tracks = new ArrayList<String[]>();
        private final AtomicReference<PlaylistFile.State> state =
                new AtomicReference<PlaylistFile.State>(PlaylistFile.State.PENDING);
        /** The feed being downloaded, so cancel() can stop waiting for it. */
        private volatile Future<byte[]> download;

        /** For the screens; the context is not kept. */
        public PlaylistExpander(final Context context) {
        }

        /** For the manager, keeping the list's id. */
        public PlaylistExpander(final String id, final String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(final Context context, final int filesResId,
                                          final int titlesResId, final int descriptionsResId,
                                          final int trackTypesResId) {
            final Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId),
                    resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId),
                    resources.getStringArray(trackTypesResId));
        }

        /** Only notes the tracks; feeds are read by build(). */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] trackTypes) {
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[]{files[i], titles[i], descriptions[i], trackTypes[i]});
            }
            return this;
        }

        public void cancel() {
            state.set(PlaylistFile.State.CANCELLED);
            final Future<byte[]> feed = download;
            if (feed != null) {
                feed.cancel(true);
            }
        }

        public boolean isPending() {
            return state.get() == PlaylistFile.State.PENDING;
        }

        public boolean isRunning() {
            return state.get() == PlaylistFile.State.RUNNING;
        }

        public boolean isCancelled() {
            return state.get() == PlaylistFile.State.CANCELLED;
        }

        /** The playlist, or null when a feed could not be read or on cancel. */
        public Playlist build() {
            if (!state.compareAndSet(PlaylistFile.State.PENDING, PlaylistFile.State.RUNNING)) {
                return null;
            }
            final Playlist playlist = new Playlist();
            try {
                for (final String[] track : tracks) {
                    if (TYPE_RSS.equals(track[3])) {
                        readFeed(track[0], track[1], playlist.items);
                    } else {
                        playlist.items.add(new AudioItem(
                                AudioItem.Type.valueOf(track[3].toUpperCase(Locale.US)),
                                track[0], track[1], track[2]));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                state.compareAndSet(PlaylistFile.State.RUNNING, PlaylistFile.State.FAILED);
                return null;
            }
            if (!state.compareAndSet(PlaylistFile.State.RUNNING, PlaylistFile.State.FINISHED)) {
                return null;
            }
            playlist.id = id;
            playlist.title = title;
            playlist.folder = id;
            playlist.className = activityClassName;
            playlist.classNameFragment = id.split("/")[0];
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.advanceMode = advanceMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        private void readFeed(final String url, final String label, final List<AudioItem> out)
                throws IOException, XmlPullParserException {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new ByteArrayInputStream(download(url)), null);
            parseFeed(parser, label, out);
        }

        /**
         * Downloads on a thread of its own, so cancel() ends the wait at once even while the
         * server stalls; the abandoned download ends at its timeouts.
         */
        private byte[] download(final String url) throws IOException {
            final FutureTask<byte[]> task = new FutureTask<byte[]>(new Callable<byte[]>() {
                @Override
                public byte[] call() throws IOException {
                    final HttpURLConnection con = HttpUtils.openConnection(url, null, null,
                            CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
                    try {
                        final InputStream in = con.getInputStream();
                        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                        final byte[] buffer = new byte[8192];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            bytes.write(buffer, 0, n);
                        }
                        return bytes.toByteArray();
                    } finally {
                        con.disconnect();
                    }
                }
            });
            download = task;
            if (isCancelled()) {
                task.cancel(true);
            }
            new Thread(task, "Feed " + url).start();
            try {
                return task.get();
            } catch (CancellationException e) {
                throw new InterruptedIOException("Cancelled: " + url);
            } catch (InterruptedException e) {
                throw new InterruptedIOException(e.toString());
            } catch (ExecutionException e) {
                throw new IOException(e.getCause());
            } finally {
                download = null;
            }
        }

        /**
         * RSS 2.0 with the iTunes elements, matched by their usual prefix. Episodes without an
         * enclosure are left out; an episode's album is the channel title (or label), its artist
         * its own itunes:author or the channel's.
         */
        private void parseFeed(final XmlPullParser parser, final String label,
                               final List<AudioItem> out)
                throws IOException, XmlPullParserException {
            final int first = out.size();
            String channelTitle = null;
            String channelAuthor = null;
            AudioItem item = null;
            boolean inImage = false;
            for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT;
                 event = parser.next()) {
                final String name = parser.getName();
                if (event == XmlPullParser.END_TAG) {
                    if ("item".equals(name)) {
                        if (item.uri != null) {
                            out.add(item);
                        }
                        item = null;
                    } else if ("image".equals(name)) {
                        inImage = false;
                    }
                } else if (event != XmlPullParser.START_TAG) {
                    continue;
                } else if ("item".equals(name)) {
                    item = new AudioItem(AudioItem.Type.AUDIO, null, null, null);
                } else if (item != null) {
                    if ("enclosure".equals(name)) {
                        item.uri = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        item.title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        item.description = plainText(parser.nextText());
                    } else if ("itunes:summary".equals(name) && item.description == null) {
                        item.description = plainText(parser.nextText());
                    } else if ("pubDate".equals(name)) {
                        item.date = parser.nextText().trim();
                    } else if ("itunes:duration".equals(name)) {
                        item.duration = parseDuration(parser.nextText());
                    } else if ("itunes:author".equals(name)) {
                        item.artist = parser.nextText().trim();
                    }
                } else if ("image".equals(name)) {
                    inImage = true;
                } else if (inImage) {
                    if ("url".equals(name)) {
                        imageUrl = parser.nextText().trim();
                    }
                } else if ("title".equals(name)) {
                    channelTitle = parser.nextText().trim();
                } else if ("description".equals(name)) {
                    description = plainText(parser.nextText());
                } else if ("link".equals(name)) {
                    link = parser.nextText().trim();
                } else if ("itunes:author".equals(name)) {
                    channelAuthor = parser.nextText().trim();
                    author = channelAuthor;
                } else if ("itunes:image".equals(name)) {
                    imageUrl = parser.getAttributeValue(null, "href");
                }
            }
            for (int i = first; i < out.size(); i++) {
                final AudioItem episode = out.get(i);
                if (episode.artist == null) {
                    episode.artist = channelAuthor;
                }
                episode.album = channelTitle != null ? channelTitle : label;
            }
        }

        /** Feed descriptions may hold HTML; the screens show plain text. */
        @SuppressWarnings("deprecation")
        private static String plainText(final String html) {
            return Html.fromHtml(html).toString().trim();
        }

        /** itunes:duration as seconds: "H:MM:SS", "MM:SS" or seconds; 0 when unreadable. */
        static int parseDuration(final String text) {
            int seconds = 0;
            try {
                for (final String part : text.trim().split(":")) {
                    seconds = seconds * 60 + (int) Double.parseDouble(part);
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }
}
