/*
 * Checks Playlist's play-order rules under each repeat and shuffle mode, and its two comparisons:
 * isSamePlaylist by id alone and hasSameOrder by track URIs alone. Lists are built through
 * PlaylistExpander with the URIs also serving as titles and descriptions and every track typed as
 * an asset.
 */
package com.solvivel.laguromantis.rockterkeren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

/** The rules the players and managers rest on: play order and list identity. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static Playlist playlist(String id, String... uris) {
        String[] types = new String[uris.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "t").expand(uris, uris, uris, types).getPlaylist();
    }

    @Test
    public void advanceAndPreviousFollowRepeatAndShuffle() {
        Playlist pl = playlist("A/1", "a", "b", "c", "d");
        // The first manual advance lands on index 0.
        pl.advance(Playlist.Direction.MANUAL);
        assertEquals(0, pl.getCurrentIndex());
        // With repeat OFF, previous from index 0 still wraps to the last track, 3.
        pl.previous();
        assertEquals(3, pl.getCurrentIndex());
        // Automatic advance past the end stops at -1, while the manual advance that follows wraps
        // to 0.
        pl.advance(Playlist.Direction.AUTOMATIC);
        assertEquals("OFF: the end of the list stops", -1, pl.getCurrentIndex());
        pl.setCurrentIndex(3);
        pl.advance(Playlist.Direction.MANUAL);
        assertEquals(0, pl.getCurrentIndex());

        pl.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays the same index on automatic advance, yet a manual advance still moves
        // on.
        pl.advance(Playlist.Direction.AUTOMATIC);
        assertEquals(0, pl.getCurrentIndex());
        pl.advance(Playlist.Direction.MANUAL);
        assertEquals(1, pl.getCurrentIndex());

        pl.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        pl.setCurrentIndex(3);
        pl.advance(Playlist.Direction.AUTOMATIC);
        assertEquals(0, pl.getCurrentIndex());

        // SHUFFLE set without shuffle(), as after a load: every track once, from the current one.
        pl.setCurrentIndex(2);
        pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> played = new HashSet<>();
        played.add(2);
        // Three automatic advances from index 2 must reach the three other indices, giving a set
        // of size 4.
        for (int i = 0; i < 3; i++) {
            pl.advance(Playlist.Direction.AUTOMATIC);
            played.add(pl.getCurrentIndex());
        }
        assertEquals(4, played.size());
        int last = pl.getCurrentIndex();
        pl.advance(Playlist.Direction.AUTOMATIC);
        assertEquals("ALL_TRACKS wraps to the start of the order", 2, pl.getCurrentIndex());
        // previous walks back along the shuffled order, not to index minus one.
        pl.previous();
        assertEquals(last, pl.getCurrentIndex());
        pl.repeatMode = Playlist.RepeatMode.OFF;
        // With repeat OFF, passing the end of the shuffled order stops at -1 as in plain order.
        pl.advance(Playlist.Direction.AUTOMATIC);
        assertEquals(-1, pl.getCurrentIndex());
    }

    @Test
    public void samePlaylistMeansSameIdAndSameOrderMeansSameTracks() {
        Playlist pl = playlist("A/1", "a", "b");
        // Same id with different tracks still counts as the same playlist; null never does.
        assertTrue(pl.isSamePlaylist(playlist("A/1", "c")));
        assertFalse(pl.isSamePlaylist(playlist("A/2", "a", "b")));
        assertFalse(pl.isSamePlaylist(null));
        // Different ids with the same URIs in the same order count as the same order; the same
        // tracks reversed do not.
        assertTrue(pl.hasSameOrder(playlist("A/2", "a", "b")));
        assertFalse(pl.hasSameOrder(playlist("A/1", "b", "a")));
    }
}
