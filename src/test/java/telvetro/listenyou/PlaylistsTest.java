/*
 * Exercises user playlists through the UI: the playlists tab of the main screen, a single
 * playlist's screen, and the player's add-to-playlist dialog. The helpers open the tab, wait for
 * RecyclerView rows to bind, fill and confirm name dialogs, pick popup-menu items, and drag rows
 * through the list's ItemTouchHelper callback. Each test changes state through views. It then
 * checks both the app's in-memory playlists and the ones returned by restart(). Playing a list
 * goes through the service from hostService(), and removing the playing list or track is expected
 * to unbind it.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;

/**
 * Jobs 18 to 20: user playlists, a playlist's screen, and adding the playing track to playlists
 */
public class PlaylistsTest extends AppTestCase {

    /**
     * Saves a two-minute track to the library and registers 120000 ms of media for its stream, so
     * it can be played later.
     */
    private Track libraryTrack(String ytid, String title) {
        Track track = new Track(ytid, title, "2:00");
        track.saveToLibrary(app);
        media(stream(ytid), 120000);
        return track;
    }

    private MainActivity playlistsTab() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ((BottomNavigationView) main.findViewById(R.id.btmNav)).setSelectedItemId(R.id.playlists);
        // The tab's fragment appears asynchronously, so the helper waits for its list before use.
        waitFor(() -> main.findViewById(R.id.rvPlaylists) != null);
        return main;
    }

    private static RecyclerView recycler(MainActivity main, int id) {
        RecyclerView recycler = main.findViewById(id);
        // Waits until the list is empty or has bound its first row, so that the
        // findViewHolderForAdapterPosition calls that follow find bound rows.
        waitFor(() -> recycler.getAdapter().getItemCount() == 0 || recycler.findViewHolderForAdapterPosition(0) != null);
        return recycler;
    }

    /**
     * Types the name into the dialog, confirms it and runs the posted work. The dialog is returned
     * to the caller.
     */
    private static AlertDialog fill(AlertDialog dialog, String text) {
        ((EditText) dialog.findViewById(R.id.etNewPlaylistsName)).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        return dialog;
    }

    /**
     * Opens the row's popup menu and calls its listener directly with the chosen item, as a menu
     * click would.
     */
    private static void choose(View row, int item) {
        row.findViewById(R.id.fl_open_menu).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
    }

    /**
     * Drags a row one position through the list's own touch helper
     */
    private static void drag(RecyclerView recycler, int from, int to) {
        // The loop keeps the last ItemTouchHelper found among the decorations. Its callback is
        // read from a private field, so a drag can run without real touch events.
        ItemTouchHelper helper = null;
        for (int i = 0; i < recycler.getItemDecorationCount(); i++) {
            if (recycler.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                helper = (ItemTouchHelper) recycler.getItemDecorationAt(i);
            }
        }
        ItemTouchHelper.Callback callback = ReflectionHelpers.getField(helper, "mCallback");
        RecyclerView.ViewHolder dragged = recycler.findViewHolderForAdapterPosition(from);
        // Selecting a row for drag must tint it light grey, and clearView must set its background
        // colour back to 0.
        callback.onSelectedChanged(dragged, ItemTouchHelper.ACTION_STATE_DRAG);
        assertEquals(Color.LTGRAY, ((ColorDrawable) dragged.itemView.getBackground()).getColor());
        // onMove needs the target row's holder, so both rows must be bound at this point.
        callback.onMove(recycler, dragged, recycler.findViewHolderForAdapterPosition(to));
        callback.clearView(recycler, dragged);
        assertEquals(0, ((ColorDrawable) dragged.itemView.getBackground()).getColor());
        // The move rebinds rows, so the helper waits for row 0 before returning.
        waitFor(() -> recycler.findViewHolderForAdapterPosition(0) != null);
    }

    private static List<String> names(List<Playlist> playlists) {
        List<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) {
            names.add(playlist.getName());
        }
        return names;
    }

    @Test
    public void playlistsTabAddsRenamesReordersPlaysAndDeletesPlaylists() {
        Track rain = libraryTrack("gardenRain1", "Rain in the Garden");
        MainActivity main = playlistsTab();
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_layout_empty_playlists).getVisibility());
        // Five names are tried. The second "Evening" and the reserved "_Favourites" are refused,
        // each with a toast, which leaves three playlists in order.
        for (String name : new String[]{"Evening", "Morning", "Evening", "_Favourites", "Noon"}) {
            main.findViewById(R.id.btnAddPlaylist).performClick();
            fill((AlertDialog) ShadowDialog.getLatestDialog(), name);
        }
        // The latest toast comes from refusing "_Favourites", so a reserved name gets the same
        // text as a duplicate.
        assertEquals("A playlist with this name already exists", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(List.of("Evening", "Morning", "Noon"), names(app.getPlaylists()));
        RecyclerView recycler = recycler(main, R.id.rvPlaylists);
        assertEquals(View.GONE, main.findViewById(R.id.linear_layout_empty_playlists).getVisibility());
        // The empty view hides once playlists exist, and a new playlist counts no tracks.
        assertEquals("Tracks: 0", text(recycler.findViewHolderForAdapterPosition(0).itemView, R.id.tvTrackCount));

        // Renaming Morning to Evening is refused, so the second rename still finds it at index 1
        // and makes it Dawn.
        choose(recycler.findViewHolderForAdapterPosition(1).itemView, R.id.menu_item_rename_playlist);
        fill((AlertDialog) ShadowDialog.getLatestDialog(), "Evening");
        choose(recycler.findViewHolderForAdapterPosition(1).itemView, R.id.menu_item_rename_playlist);
        fill((AlertDialog) ShadowDialog.getLatestDialog(), "Dawn");
        // Dragging Evening from 0 to 1 gives Dawn, Evening, Noon, both in memory and after
        // restart.
        drag(recycler, 0, 1);
        assertEquals(List.of("Dawn", "Evening", "Noon"), names(app.getPlaylists()));
        assertEquals(List.of("Dawn", "Evening", "Noon"), names(restart().getPlaylists()));

        // The tab is opened again after restart, so its views show the reloaded playlists.
        main = playlistsTab();
        recycler = recycler(main, R.id.rvPlaylists);
        Playlist evening = app.getPlaylists().get(1);
        // The library's first track is added both to the list and to the store at position 0.
        evening.addTrack(app.getLibraryPlaylist().getTrack(0));
        app.getLibraryStore().insertTrackPlaylist(evening.getTrack(0), evening, 0);
        MediaPlayerService service = hostService();
        recycler.findViewHolderForAdapterPosition(0).itemView.performClick();
        // Tapping Dawn, which holds no tracks, starts nothing.
        assertFalse(app.isServiceBound());
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(service::isPlaying);
        // The service plays the same Playlist object held in the app's list, so the STOPPED status
        // checked later can be read on it here.
        assertSame(evening, service.getPlaylist());
        final RecyclerView shown = recycler;
        // The playing playlist's name turns the primary colour, and the test waits for that
        // change.
        waitFor(() -> app.getColor(R.color.primary) == ((android.widget.TextView) shown
                .findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.tvName)).getCurrentTextColor());

        // Deleting the playing playlist unbinds the service and leaves that playlist STOPPED.
        choose(recycler.findViewHolderForAdapterPosition(1).itemView, R.id.menu_item_delete_playlist);
        waitFor(() -> !app.isServiceBound());
        assertEquals(Playlist.Status.STOPPED, evening.getStatus());
        assertEquals(List.of("Dawn", "Noon"), names(restart().getPlaylists()));

        MainActivity opened = playlistsTab();
        // After the deletion Noon is at index 1, and its open icon shows that playlist's screen.
        recycler(opened, R.id.rvPlaylists).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivOpenPlaylist).performClick();
        waitFor(() -> opened.findViewById(R.id.tvPlaylistName) != null);
        assertEquals("Noon", text(opened.findViewById(R.id.fragmentContent), R.id.tvPlaylistName));
    }

    @Test
    public void playlistScreenRenamesAddsFilteredTracksRemovesReordersAndPlays() {
        libraryTrack("gardenRain1", "Rain in the Garden");
        libraryTrack("gardenNite4", "Garden at Night");
        libraryTrack("riverPiano1", "River Piano Nocturne");
        libraryTrack("nightDrive2", "Neon Night Drive");
        // The playlist is added both to the store and to the app's in-memory list.
        Playlist mine = new Playlist("Mine");
        app.getLibraryStore().insertPlaylist(mine, 0);
        app.getPlaylists().add(mine);
        MainActivity main = playlistsTab();
        recycler(main, R.id.rvPlaylists).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivOpenPlaylist).performClick();
        waitFor(() -> main.findViewById(R.id.rvPlaylist) != null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.linear_layout_empty_user_playlist).getVisibility());

        main.findViewById(R.id.btnRenamePlaylist).performClick();
        fill((AlertDialog) ShadowDialog.getLatestDialog(), "My night");
        assertEquals("My night", text(main.findViewById(R.id.fragmentContent), R.id.tvPlaylistName));

        main.findViewById(R.id.btnAddTrack).performClick();
        AlertDialog pick = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = pick.findViewById(R.id.lvTemplist);
        ((EditText) pick.findViewById(R.id.etSearch)).setText("neon");
        waitFor(() -> choices.getAdapter().getCount() == 1);
        View row = data(choices).getView(0, null, choices);
        row.performClick();
        ((EditText) pick.findViewById(R.id.etSearch)).setText("night");
        // "night" matches Garden at Night and Neon Night Drive, and the one picked before is at
        // index 1.
        waitFor(() -> choices.getAdapter().getCount() == 2);
        // the picked track shows ticked, and the list hands its row on to another track
        assertTrue(((CheckBox) data(choices).getView(1, null, choices).findViewById(R.id.cbSelected)).isChecked());
        // Passing the earlier row as the view to reuse binds it to row 0, Garden at Night.
        // Clicking it then picks that track, not the one it first showed.
        data(choices).getView(0, row, choices).performClick();
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Picked tracks are added in the order they were picked.
        assertEquals(List.of("Neon Night Drive", "Garden at Night"), titles(mine));
        main.findViewById(R.id.btnAddTrack).performClick();
        ((EditText) pick.findViewById(R.id.etSearch)).setText("rain in");
        waitFor(() -> choices.getAdapter().getCount() == 1);
        ((CheckBox) rows(choices).get(0).findViewById(R.id.cbSelected)).performClick();
        pick.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        assertEquals(List.of("Neon Night Drive", "Garden at Night", "Rain in the Garden"), titles(mine));

        RecyclerView recycler = recycler(main, R.id.rvPlaylist);
        assertEquals(View.GONE, main.findViewById(R.id.linear_layout_empty_user_playlist).getVisibility());
        // A "2:00" track shows as "02:00".
        assertEquals("02:00", text(recycler.findViewHolderForAdapterPosition(0).itemView, R.id.tvDuration));
        // Dragging row 2 to 1 gives Neon, Rain, Garden, so row 1 now plays Rain in the Garden.
        drag(recycler, 2, 1);
        MediaPlayerService service = hostService();
        recycler.findViewHolderForAdapterPosition(1).itemView.performClick();
        waitFor(service::isPlaying);
        assertEquals("Rain in the Garden", service.getPlaylist().getCurrentTrack().getTitle());
        // Removing the playing track from its playlist unbinds the service.
        choose(recycler.findViewHolderForAdapterPosition(1).itemView, R.id.menu_item_remove_track_from_playlist);
        waitFor(() -> !app.isServiceBound());
        assertEquals(List.of("Neon Night Drive", "Garden at Night"), titles(mine));
        // Both the removal and the earlier rename are in the store.
        assertEquals(List.of("Neon Night Drive", "Garden at Night"), titles(restart().getPlaylists().get(0)));
        assertEquals("My night", app.getPlaylists().get(0).getName());

        main.findViewById(R.id.btnBack).performClick();
        waitFor(() -> main.findViewById(R.id.rvPlaylists) != null);
        // Back returns to the playlists tab with no playlist selected, shown as -1.
        assertEquals(-1, main.getSelectedIndex());
    }

    @Test
    public void playerAddsThePlayingTrackToTickedAndNewPlaylists() {
        for (String name : new String[]{"Evening", "Morning"}) {
            Playlist playlist = new Playlist(name);
            app.getLibraryStore().insertPlaylist(playlist, app.getPlaylists().size());
            app.getPlaylists().add(playlist);
        }
        List<String> changes = new ArrayList<>();
        // Collects each broadcast of the user-playlists-changed action, so the number of changes
        // can be checked.
        app.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, android.content.Intent intent) {
                changes.add(intent.getAction());
            }
        }, new android.content.IntentFilter("action_user_playlists_changed"));
        // The playing list holds tracks that are not yet in the library.
        Playlist found = new Playlist("_Search");
        found.addTrack(new Track("valleyIron2", "Valley of Sparks", "4:36"));
        found.addTrack(new Track("riverPiano1", "River Piano Nocturne", "4:24"));
        media(stream("valleyIron2"), 276000);
        media(stream("riverPiano1"), 264000);
        MediaPlayerService service = play(found, 0);

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().visible().get();
        player.findViewById(R.id.ivAddToPlaylist).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView playlists = find(dialog.getWindow().getDecorView(), ListView.class);
        // Three rows: a first row that asks for a new name, then the two playlists in order.
        assertEquals(3, playlists.getAdapter().getCount());
        playlists.getAdapter().getView(0, null, playlists).performClick();
        fill((AlertDialog) ShadowDialog.getLatestDialog(), "Sparks");
        // Creating Sparks sends exactly one change broadcast.
        assertEquals(List.of("action_user_playlists_changed"), changes);
        assertEquals(List.of("Evening", "Morning", "Sparks"), names(app.getPlaylists()));
        Track valley = service.getPlaylist().getCurrentTrack();
        // Adding the playing track saves it to the library as type 1, and the library then holds
        // that same object.
        assertEquals(1, valley.getType());
        assertSame(valley, app.getLibraryPlaylist().getTrack("valleyIron2"));

        player.findViewById(R.id.ivAddToPlaylist).performClick();
        // Row 2 is Morning, because the playlists follow the new-playlist row.
        View morning = playlists.getAdapter().getView(2, null, playlists);
        assertEquals("Morning", text(morning, R.id.tvTitle));
        morning.performClick();
        // the next track starts while the dialog is open: the track it was opened for is added
        service.playNext();
        // The dialog is confirmed only after index 1 is playing.
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Only the ticked playlist, Morning, gets the track, and Evening stays empty.
        assertEquals(List.of("Valley of Sparks"), titles(app.getPlaylists().get(1)));
        assertEquals(0, app.getPlaylists().get(0).size());
        ListenYouApplication restarted = restart();
        assertEquals(List.of("Valley of Sparks"), titles(restarted.getPlaylists().get(1)));
        // After restart, Morning and Sparks both hold the track.
        assertEquals(List.of("Valley of Sparks"), titles(restarted.getPlaylists().get(2)));
    }
}
