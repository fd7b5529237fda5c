/*
 * Checks the playlist rules the screens and the service depend on, using the application's real
 * track arrays and a built playlist of 20 asset tracks. One test finds which screen's arrays can
 * be expanded. The other steps through shuffled and sequential play orders with next and previous,
 * and compares the result with an identical playlist.
 */
package com.torlaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** The playlist's rules that the screens and the service rest on: play order and expandability. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyTheFeedScreensArraysAreExpandable() {
        // Of the four screens' arrays, only Audio487799's are expandable.
        assertFalse(Playlist.isExpandable(app, R.array.Audio487714_track_types, R.array.Audio487714_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio487794_track_types, R.array.Audio487794_track_files));
        assertTrue(Playlist.isExpandable(app, R.array.Audio487799_track_types, R.array.Audio487799_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio487803_track_types, R.array.Audio487803_track_files));
    }

    @Test
    public void shuffledPlayOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = playlist(), other = playlist();
        // Two playlists built from the same arrays start identical.
        assertTrue(playlist.isIdenticalTo(other));
        playlist.setCurrentIndex(5);
        playlist.playbackOrder = Playlist.PlaybackOrder.SHUFFLE;
        // Shuffling with the current index at 5 builds an order that begins from track 5.
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        // Twenty manual steps over 20 tracks visit each once, and the last step returns to track
        // 5, where the shuffled cycle began.
        for (int i = 0; i < 20; i++) {
            assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
            played.add(playlist.getCurrentIndex());
        }
        assertEquals(5, (int) played.get(19));
        assertEquals(20, new HashSet<>(played).size());
        // The five tracks after 5 are not plain sequential order, so the shuffle changed the
        // order.
        assertNotEquals(played.subList(0, 5), java.util.Arrays.asList(6, 7, 8, 9, 10));
        // Different order but the same tracks: hasSameOrder fails while isSameAs holds.
        assertFalse(playlist.hasSameOrder(other));
        assertTrue(playlist.isSameAs(other));

        playlist.playbackOrder = Playlist.PlaybackOrder.SEQUENTIAL;
        playlist.setCurrentIndex(19);
        // At the last track, a completed track does not wrap in sequential order, while a manual
        // step goes to track 0.
        assertFalse(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        // previous from track 0 wraps back to the last track, 19.
        playlist.previous();
        assertEquals(19, playlist.getCurrentIndex());
    }

    private static Playlist playlist() {
        String[] files = new String[20], types = new String[20];
        for (int i = 0; i < 20; i++) {
            // Names "0.wav" to "19.wav" also serve as titles and descriptions.
            files[i] = i + ".wav";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("Test/playlist", null).addTracks(files, files, files, types).build();
    }
}
