/*
 * Exercises the playlist model and its items directly, without screens or services. A helper
 * builds a playlist from one type string per track. The tests then check which item kinds stream,
 * download or stay local, and that an AudioItem comes back unchanged from a Parcel. They also
 * check how next and previous move the current index under the repeat, advance and shuffle modes.
 * Each test builds its own playlist, so no state is shared between tests.
 */
package com.ixlerel.dev5495.app636482;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** The playlist model's rules: track types, items, navigation. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds one track per type and passes the same generated name array for all three name
     * arrays, so track i has the uri "track<i>.mp3". For example, index 2 gives "track2.mp3",
     * which the first test checks.
     */
    private static Playlist build(final String... types) {
        final String[] files = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            files[i] = "track" + i + ".mp3";
        }
        // The folder has the form "<podcast>/<playlist>", so the first test can check that
        // classNameFragment keeps only the part before the slash.
        return new Playlist.PlaylistExpander("Podcast_X/podcast_playlist_0", "T")
                .addTracks(files, files, files, types).build();
    }

    @Test
    public void trackTypesDecideExpansionAndHowItemsPlay() {
        // isExpandable holds for the first podcast's type and file arrays, and fails when one
        // unrelated array is given for both.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Podcast_1584720695_0ab2e62e6f_track_types,
                R.array.Podcast_1584720695_0ab2e62e6f_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.activity_000_classes, R.array.activity_000_classes));

        final Playlist playlist = build("asset", "stream", "audio", "file");
        assertEquals("Podcast_X/podcast_playlist_0", playlist.folder);
        assertEquals("Podcast_X", playlist.classNameFragment);

        // Each type string maps to one behaviour: asset and stream are streamable and not
        // downloadable, audio is downloadable and not streamable, and file is a local file that
        // does neither.
        final AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset() && asset.isStreamable() && !asset.isDownloadable());
        final AudioItem stream = playlist.getItem(1);
        assertTrue(stream.type.isLiveStream() && stream.isStreamable() && !stream.isDownloadable());
        final AudioItem audio = playlist.getItem(2);
        assertTrue(audio.isDownloadable() && !audio.isStreamable() && !audio.isLiveStream());
        final AudioItem file = playlist.getItem(3);
        assertTrue(file.isLocalFile() && !file.isStreamable() && !file.isDownloadable());
        assertEquals("track2.mp3", audio.uri);
        // An index one past the last track gives null rather than throwing.
        assertNull(playlist.getItem(4));
    }

    @Test
    public void anItemComesBackFromAParcelAsTheSameItem() {
        final AudioItem item = new AudioItem(AudioItem.Type.STREAM, "http://h/e.mp3", "T", "D");
        item.artist = "A";
        item.album = "B";
        item.date = "2020";
        item.duration = 61;
        final Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        final AudioItem back = AudioItem.CREATOR.createFromParcel(parcel);

        assertTrue(AudioItem.areSame(back, item));
        assertEquals("D A B 61 STREAM", back.description + " " + back.artist + " " + back.album
                + " " + back.duration + " " + back.type);
        assertFalse(item.isSameItem(AudioItem.empty()));
        assertFalse(AudioItem.areSame(null, item));
    }

    @Test
    public void nextAndPreviousFollowRepeatAndAdvanceModes() {
        final Playlist playlist = build("audio", "audio", "audio");
        // A fresh playlist has no current track (-1), and the first manual next selects index 0.
        assertEquals(-1, playlist.getCurrentIndex());
        assertTrue(playlist.next(Playlist.SkipReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // At the last of three tracks with repeat off, next returns false and leaves the index at
        // 2. ALL_TRACKS makes it wrap to 0, and previous from 0 wraps back to 2.
        assertFalse(playlist.next(Playlist.SkipReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.SkipReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        // A finished track: ONE_TRACK repeats it, otherwise MANUAL advance stays put and
        // AUTOMATIC moves on; a user skip moves on.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(playlist.next(Playlist.SkipReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertFalse(playlist.next(Playlist.SkipReason.COMPLETED));
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
        // Previous still moves from 2 to 1 while ONE_TRACK is set, so repeat-one does not hold a
        // manual step back.
        playlist.previous();
        assertEquals(1, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        // With AUTOMATIC advance and repeat off, a completed track moves on from 1 to 2 and next
        // reports true.
        assertTrue(playlist.next(Playlist.SkipReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryOtherTrackOnceThenEndsTheRound() {
        // Starting at index 3 of 5 in shuffle mode, four manual nexts must each succeed and
        // together reach every other index, so the set grows to 5. The fifth next returns false,
        // ending the round.
        final Playlist playlist = build("audio", "audio", "audio", "audio", "audio");
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        final Set<Integer> played = new HashSet<Integer>();
        played.add(3);
        int previous = 3;
        int last = 3;
        for (int i = 0; i < 4; i++) {
            assertTrue(playlist.next(Playlist.SkipReason.MANUAL));
            // previous lags one step behind last, so after the loop it holds the second-to-last
            // shuffled index, which previous() must return to.
            previous = last;
            last = playlist.getCurrentIndex();
            played.add(last);
        }
        assertEquals(5, played.size());
        assertFalse(playlist.next(Playlist.SkipReason.MANUAL));
        playlist.previous();
        assertEquals(previous, playlist.getCurrentIndex());
    }
}
