/*
 * Checks the in-memory rules of Playlist and Track, and what the library store keeps of them.
 * Tests that use only Playlist build lists with the static helper and never touch the store. Store
 * tests pair each change to a Playlist with the matching DatabaseHelper call, in the same order.
 * They then compare the result with the playlists returned by restart().
 */
package telvetro.listenyou;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.List;

import telvetro.listenyou.helpers.DatabaseHelper;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;

/**
 * The rules of playlists and tracks, and of the library store, that the jobs rest on
 */
public class ModelTest extends AppTestCase {

    /**
     * Builds an unsaved playlist named "Mine". Each track takes the given title as its title and
     * its lower case as its id, and each lasts "1:00".
     */
    private static Playlist playlist(String... titles) {
        Playlist playlist = new Playlist("Mine");
        for (String title : titles) {
            playlist.addTrack(new Track(title.toLowerCase(), title, "1:00"));
        }
        return playlist;
    }

    @Test
    public void theCurrentIndexFollowsItsTrackThroughMovesAndRemovals() {
        // Trace: moving B from 1 to 3 gives A C D B. Moving A to 2 leaves B at 3. Moving B to 0,
        // then D to 1, gives B D C A, with the current index back at 0.
        Playlist playlist = playlist("A", "B", "C", "D");
        playlist.setCurrentIndex(1);
        playlist.moveTrack(1, 3);
        assertEquals(List.of("A", "C", "D", "B"), titles(playlist));
        assertEquals("B", playlist.getCurrentTrack().getTitle());
        playlist.moveTrack(0, 2);
        assertEquals("B", playlist.getCurrentTrack().getTitle());
        playlist.moveTrack(3, 0);
        playlist.moveTrack(2, 1);
        assertEquals(List.of("B", "D", "C", "A"), titles(playlist));
        assertEquals(0, playlist.getCurrentIndex());

        playlist.setCurrentIndex(2);
        // With C current at 2, removing index 0 shifts C to 1. Removing index 1 then drops the
        // current track itself, and A, which slides into its place, becomes current.
        playlist.removeTrackAt(0);
        assertEquals("C", playlist.getCurrentTrack().getTitle());
        playlist.removeTrackAt(1);
        assertEquals("A", playlist.getCurrentTrack().getTitle());
        // A track that is not in the list is left alone, and removeTrack reports that with false.
        assertFalse(playlist.removeTrack(new Track("x", "X", "1:00")));
    }

    @Test
    public void renameRefusesEmptyStoredAndReservedNames() {
        Playlist evening = new Playlist("Evening");
        Playlist morning = new Playlist("Morning");
        app.getLibraryStore().insertPlaylist(evening, 0);
        app.getLibraryStore().insertPlaylist(morning, 1);
        // Blank names, a name already stored and the two underscore names are all refused, and the
        // name stays unchanged. Each assertion's message is the refused name.
        for (String refused : new String[]{"", "  ", "Evening", "_Downloaded", "_Favourites"}) {
            assertFalse(refused, morning.rename(app, refused));
            assertEquals("Morning", morning.getName());
        }
        assertTrue(morning.rename(app, "Dawn"));
        // Index 1 is where Morning was inserted, so the renamed playlist must keep its slot in the
        // store.
        assertEquals("Dawn", restart().getPlaylists().get(1).getName());
    }

    @Test
    public void aLibraryTrackKeepsItsTypeAndLengthInTheStore() {
        Track favourite = new Track("gardenRain1", "Rain in the Garden", "3:33");
        favourite.saveToLibrary(app);
        Track downloaded = new Track("riverPiano2", "Piano by the River", "1:02:05");
        downloaded.saveToLibrary(app);
        // After markTrackReady, the loaded track must carry type 2 and exactly this duration,
        // 3725500 ms.
        downloaded.setDuration(3725500);
        app.getLibraryStore().markTrackReady(downloaded);

        Playlist library = app.getLibraryStore().loadLibrary(app);
        Track storedFavourite = library.getTrack("gardenRain1");
        // A track saved to the library loads as type 1, and "3:33" is stored as 213000 ms, that is
        // (3 × 60 + 33) × 1000.
        assertEquals(1, storedFavourite.getType());
        assertEquals(213000, storedFavourite.getDuration());
        assertEquals(favourite.getId(), storedFavourite.getId());
        Track storedDownload = library.getTrack("riverPiano2");
        assertEquals(2, storedDownload.getType());
        assertEquals(3725500, storedDownload.getDuration());
        assertFalse(storedDownload.isYoutubeTrack());
    }

    @Test
    public void userPlaylistPositionsSurviveAddMoveAndRemove() {
        DatabaseHelper store = app.getLibraryStore();
        Playlist mine = new Playlist("Mine");
        store.insertPlaylist(mine, 0);
        for (String title : new String[]{"A", "B", "C", "D"}) {
            Track track = new Track(title, title, "1:00");
            track.saveToLibrary(app);
            mine.addTrack(track);
            // Each track is stored at the index it was just appended at, size minus one, so store
            // positions match the list.
            store.insertTrackPlaylist(track, mine, mine.size() - 1);
        }
        // removing B, then adding A again at the end and moving it up one step
        store.deleteTrackPlaylist(mine.getTrack(1), mine);
        mine.removeTrackAt(1);
        Track again = new Track("E", "E", "1:00");
        again.saveToLibrary(app);
        mine.addTrack(again);
        store.insertTrackPlaylist(again, mine, mine.size() - 1);
        // The store swap and the list move are done together. E, appended at 3, trades places with
        // D at 2, so the list reads A C E D.
        store.swapTrackPositions(mine, 3, 2);
        mine.moveTrack(3, 2);
        assertEquals(List.of("A", "C", "E", "D"), titles(mine));
        // The order read back after restart must equal the in-memory order, which shows that the
        // deletion, the insertion and the swap were all stored.
        assertEquals(titles(mine), titles(restart().getPlaylists().get(0)));
    }
}
