/*
 * Unit checks of Playlist built in memory from lists of track names. Each test sets the public
 * shuffleMode, repeatMode or cursor fields directly, then drives next, previous, shuffle or the
 * identity checks and asserts the resulting index or flag. No services or server take part.
 */
package com.ralsator.sourateyasinmustaphalahouni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The playlist's cursor, shuffle order and identity rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds a playlist under the given id with title "t", passing the same names as each of the
     * three string arrays and typing every track ASSET. With no names it yields an empty playlist
     * that still carries the id.
     */
    private static Playlist playlist(String id, String... files) {
        String[] types = new String[files.length];
        Arrays.fill(types, "ASSET");
        return new Playlist.PlaylistBuilder(id, "t").addTracks(files, files, files, types).build();
    }

    @Test
    public void shuffleGivesANewOrderWithOneEntryPerItemAndNextFollowsIt() {
        Playlist p = playlist("x", "a", "b", "c", "d", "e");
        p.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        p.shuffle();
        List<Integer> first = p.shuffleOrder;
        p.shuffle();
        // A second shuffle must install a new list object rather than reorder the old one in
        // place; sorted, it must still be exactly 0 to 4 for the five tracks.
        assertNotSame(first, p.shuffleOrder);
        List<Integer> sorted = new ArrayList<>(p.shuffleOrder);
        Collections.sort(sorted);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        List<Integer> played = new ArrayList<>();
        // next returns false after the last entry, which ends the loop. So played equals the order
        // only if the walk visits every entry once, in sequence.
        while (p.next(Playlist.AdvanceReason.MANUAL)) {
            played.add(p.getCurrentIndex());
        }
        assertEquals(p.shuffleOrder, played);
    }

    @Test
    public void nextAndPreviousHonourTheRepeatMode() {
        Playlist p = playlist("x", "a", "b");
        p.setCurrentIndex(1);
        // Two tracks, with the repeat mode at its default: at index 1 a manual next fails and the
        // cursor stays.
        assertFalse(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays on completion, so the index stays 1, while a manual next from 0 still
        // moves to 1.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(1, p.getCurrentIndex());
        p.setCurrentIndex(0);
        assertTrue(p.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(1, p.getCurrentIndex());
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: completion at 1 goes to 0, and previous at 0 goes back to 1.
        assertTrue(p.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(0, p.getCurrentIndex());
        assertTrue(p.previous());
        assertEquals(1, p.getCurrentIndex());
        // With repeat off, previous at the first track fails and leaves the cursor at 0.
        p.repeatMode = Playlist.RepeatMode.OFF;
        p.setCurrentIndex(0);
        assertFalse(p.previous());
        assertEquals(0, p.getCurrentIndex());
    }

    @Test
    public void identityIsByIdOrTracksAndInstance() {
        Playlist p = playlist("Podcast27274/p", "a", "b");
        // A null never matches. An empty playlist with the same id matches, and so does another id
        // with the same tracks in the same order; reversed order does not. isSameInstance rejects
        // even a separately built copy with equal id and tracks.
        assertFalse(p.isSamePlaylist(null));
        assertTrue(p.isSamePlaylist(playlist("Podcast27274/p")));
        assertTrue(p.isSamePlaylist(playlist("other", "a", "b")));
        assertFalse(p.isSamePlaylist(playlist("other", "b", "a")));
        assertFalse(p.isSameInstance(playlist("Podcast27274/p", "a", "b")));
        // The episode page's class holds the screen part of the id.
        assertTrue("com.ralsator.sourateyasinmustaphalahouni.Podcast27274_Episode".contains(p.ownerClassSuffix));
    }
}
