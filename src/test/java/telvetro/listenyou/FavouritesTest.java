/*
 * Drives favourites and downloads through the app's own rows, popup menus and player, and checks
 * the resulting Track fields, the files in the files directory, the broadcasts sent and what comes
 * back after restart(). A row's menu is opened by clicking its menu view, an item is chosen by
 * calling the popup's listener, and a network change is made by setting the active network and
 * broadcasting CONNECTIVITY_ACTION. The tests expect getType() to be 1 once a download is asked
 * for, 2 once it is finished and 0 after the track leaves the library. They expect
 * getDownloadingStatus() to go from PREPARING_TO_DOWNLOAD to DOWNLOADING and then to null, so most
 * waits poll one of these two values.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Switch;
import android.widget.ToggleButton;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.fragments.TrackListFragment;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;

/**
 * Jobs 14 and 15: favourites, downloads and the track menus, and the rules of a download's states
 */
public class FavouritesTest extends AppTestCase {

    /**
     * Clicks the row's menu view and returns the popup Robolectric saw shown last, so if the click
     * shows no menu, an earlier popup comes back instead.
     */
    private static PopupMenu menu(View row) {
        row.findViewById(R.id.fl_open_menu).performClick();
        return ShadowPopupMenu.getLatestPopupMenu();
    }

    /**
     * Keeps the item ids in menu order, so the checks cover both which items are offered and their
     * order.
     */
    private static List<Integer> items(PopupMenu menu) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.getMenu().size(); i++) {
            ids.add(menu.getMenu().getItem(i).getItemId());
        }
        return ids;
    }

    /**
     * Calls the popup's registered item listener with the item for the id instead of tapping the
     * screen, then dismisses the popup the way a real choice would.
     */
    private static void choose(PopupMenu menu, int item) {
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
        menu.dismiss();
    }

    /**
     * The tests expect a track's files in the files directory under its id: the audio with no
     * suffix and the cover with .jpg.
     */
    private File file(Track track, String suffix) {
        return new File(app.getFilesDir(), track.getId() + suffix);
    }

    /**
     * Setting the network info alone would reach no receiver, so the connectivity broadcast is
     * also sent, and idleFor(0) runs before the next check.
     */
    private void network(int type) {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idleFor(0);
    }

    /**
     * Follows one download from the search row's menu to the end: a progress bar while preparing,
     * then a watch-and-stop menu while downloading, then both files and the saved marks on the
     * row.
     */
    @Test
    public void downloadToFavouritesSavesTheAudioAndTheCoverAndMarksTheTrackReady() {
        // The actions are kept in the order they arrive, so the check at the end can require the
        // preparing broadcast before the completion broadcast.
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter("action_preparing_complete");
        filter.addAction("DOWNLOAD_COMPLETE");
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        SearchActivity activity = search("river");
        loaded(activity, TrackListFragment.class, 4);
        ListView list = list(activity, TrackListFragment.class);
        PopupMenu menu = menu(rows(list).get(1));
        assertEquals(List.of(R.id.menu_item_download_to_favourites, R.id.menu_item_watch_on_youtube), items(menu));
        choose(menu, R.id.menu_item_download_to_favourites);

        Track track = app.getLibraryPlaylist().getTrack("riverPiano2");
        assertEquals(1, track.getType());
        assertTrue(track.isQueuedForDownload());
        assertEquals(Track.DownloadingStatus.PREPARING_TO_DOWNLOAD, track.getDownloadingStatus());
        assertEquals(View.VISIBLE, rows(list).get(1).findViewById(R.id.pbPreparing).getVisibility());

        waitFor(() -> track.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING);
        // While downloading, the menu has no download item but gains a stop item, and the
        // preparing bar is gone.
        assertEquals(List.of(R.id.menu_item_watch_on_youtube, R.id.menu_item_stop_downloading), items(menu(rows(list).get(1))));
        assertEquals(View.GONE, rows(list).get(1).findViewById(R.id.pbPreparing).getVisibility());

        waitFor(() -> track.getType() == 2);
        assertEquals(List.of("action_preparing_complete", "DOWNLOAD_COMPLETE"), broadcasts);
        assertNull(track.getDownloadingStatus());
        assertFalse(track.isQueuedForDownload());
        // The title length 1:02:05 is 3725 seconds (3600 + 120 + 5). The audio is expected to be
        // 3725 * 16 bytes, and the stored duration after restart is 3725000 ms.
        assertEquals(3725 * 16, file(track, "").length());
        assertTrue(file(track, ".jpg").length() > 0);
        View saved = rows(list).get(1);
        assertEquals(View.VISIBLE, saved.findViewById(R.id.ivStatus).getVisibility());
        assertEquals(View.VISIBLE, saved.findViewById(R.id.triangle).getVisibility());

        // The track is looked up again after restart(), so type 2 and the duration must come from
        // stored data.
        restart();
        Track stored = app.getLibraryPlaylist().getTrack("riverPiano2");
        assertEquals(2, stored.getType());
        assertEquals(3725000, stored.getDuration());
    }

    /**
     * Plays a search result and uses the player's heart. Checking it downloads the current track,
     * which must be the very Track held by the library. Unchecking it clears the status at once
     * and removes the track.
     */
    @Test
    public void thePlayersHeartDownloadsAndUncheckingItCancelsTheDownload() {
        SearchActivity activity = search("river");
        loaded(activity, TrackListFragment.class, 4);
        ListView list = list(activity, TrackListFragment.class);
        media(stream("riverPiano2"), 3725000);
        MediaPlayerService service = hostService();
        rows(list).get(1).performClick();
        waitFor(service::isPlaying);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().visible().get();
        assertEquals("https://i.ytimg.com/vi/riverPiano2/hqdefault.jpg",
                ((NetworkImageView) player.findViewById(R.id.nivImage)).getImageURL());
        ToggleButton heart = player.findViewById(R.id.btnFavourites);
        assertFalse(heart.isChecked());
        heart.performClick();
        Track track = service.getPlaylist().getCurrentTrack();
        assertSame(track, app.getLibraryPlaylist().getTrack("riverPiano2"));
        waitFor(() -> track.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING);

        heart.performClick();
        assertNull(track.getDownloadingStatus());
        assertNull(app.getLibraryPlaylist().getTrack("riverPiano2"));
        // Time is passed so the cancelled download can end before the test checks that no audio
        // file is left.
        passTime(1500);
        assertFalse(file(track, "").exists());
        assertEquals(0, track.getType());
        assertEquals(0, restart().getLibraryPlaylist().size());
    }

    /**
     * Turns on the Wi-Fi-only setting through the settings switch, then checks that downloads
     * wait, stop and start again as the network type changes.
     */
    @Test
    public void downloadStatesFollowTheQueueAndTheWifiOnlySetting() {
        Switch wifiOnly = Robolectric.buildActivity(SettingsActivity.class).setup().get().findViewById(R.id.switchWifiOnly);
        wifiOnly.performClick();
        assertTrue(app.getSettings().getBoolean("downloadOnlyWhenWifiIsConnected", false));
        // off Wi-Fi a new download waits in the queue, and Wi-Fi starts it
        network(ConnectivityManager.TYPE_MOBILE);
        Track track = new Track("riverPiano2", "Piano by the River", "1:02:05");
        track.downloadToFavourites(app);
        // Even after time passes on a mobile network, the queued download has not started.
        passTime(500);
        assertNull(track.getDownloadingStatus());
        assertTrue(track.isQueuedForDownload());
        network(ConnectivityManager.TYPE_WIFI);
        waitFor(() -> track.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING);

        // off Wi-Fi the download stops and stays queued; back on Wi-Fi it starts again
        network(ConnectivityManager.TYPE_MOBILE);
        // Leaving Wi-Fi clears the status at once, with no time passed. The track stays queued
        // and, even after time passes, still has type 1.
        assertNull(track.getDownloadingStatus());
        assertTrue(track.isQueuedForDownload());
        passTime(1500);
        assertEquals(1, track.getType());
        network(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi, the download starts again from the preparing state.
        assertEquals(Track.DownloadingStatus.PREPARING_TO_DOWNLOAD, track.getDownloadingStatus());
        waitFor(() -> track.getType() == 2);
        assertFalse(track.isQueuedForDownload());

        // stopped while preparing, a download leaves the queue and never runs
        Track stopped = new Track("gardenRain1", "Rain in the Garden", "3:33");
        stopped.downloadToFavourites(app);
        // The stop comes straight after the request, while the download is still preparing.
        stopped.stopDownload(app, true);
        assertFalse(stopped.isQueuedForDownload());
        passTime(1000);
        assertNull(stopped.getDownloadingStatus());
        assertEquals(1, stopped.getType());
        assertFalse(file(stopped, "").exists());

        // with the setting off, a change of network leaves a running download alone
        wifiOnly.performClick();
        // The second click above turned the setting off, so a mobile network should leave this
        // download running.
        Track running = new Track("nightDrive1", "Night Drive Mix", "30:00");
        running.downloadToFavourites(app);
        waitFor(() -> running.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING);
        network(ConnectivityManager.TYPE_MOBILE);
        assertEquals(Track.DownloadingStatus.DOWNLOADING, running.getDownloadingStatus());
        waitFor(() -> running.getType() == 2);
    }

    /**
     * Chooses rename on a row, types the title into the dialog field and presses the positive
     * button; idleFor(0) runs before the dialog is returned.
     */
    private AlertDialog rename(View row, String title) {
        choose(menu(row), R.id.menu_item_rename_track);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etNewPlaylistsName)).setText(title);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        return dialog;
    }

    /**
     * A saved track that is not downloaded offers watch, rename, restore title and remove. Each is
     * tried in turn and checked on screen and after restart().
     */
    @Test
    public void trackMenusRenameRestoreWatchAndRemove() {
        new Track("gardenRain1", "Rain in the Garden", "3:33").saveToLibrary(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView library = main.findViewById(R.id.lvResults);
        assertEquals(List.of(R.id.menu_item_watch_on_youtube, R.id.menu_item_rename_track,
                R.id.menu_item_restore_track_title, R.id.menu_item_remove_from_fav), items(menu(rows(library).get(0))));

        rename(rows(library).get(0), "My rain");
        assertEquals("My rain", text(rows(library).get(0), R.id.tvTitleSearch));
        // A blank name must keep the previous title.
        rename(rows(library).get(0), "");
        assertEquals("My rain", text(rows(library).get(0), R.id.tvTitleSearch));
        assertEquals("My rain", restart().getLibraryPlaylist().getTrack(0).getTitle());

        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        library = main.findViewById(R.id.lvResults);
        choose(menu(rows(library).get(0)), R.id.menu_item_restore_track_title);
        waitFor(() -> "Rain in the Garden".equals(app.getLibraryPlaylist().getTrack(0).getTitle()));
        // Lambdas need an effectively final variable, and library is reassigned, so it is copied.
        final ListView shown = library;
        // Restoring is waited on rather than checked at once: first in the library, then on the
        // row.
        waitFor(() -> "Rain in the Garden".equals(text(rows(shown).get(0), R.id.tvTitleSearch)));
        assertEquals("Rain in the Garden", restart().getLibraryPlaylist().getTrack(0).getTitle());

        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        library = main.findViewById(R.id.lvResults);
        choose(menu(rows(library).get(0)), R.id.menu_item_watch_on_youtube);
        Intent watch = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, watch.getAction());
        // The watch URL is built from the track id.
        assertEquals("https://www.youtube.com/watch?v=gardenRain1", watch.getDataString());

        // Removal must reach the library, the list's adapter and the stored data.
        choose(menu(rows(library).get(0)), R.id.menu_item_remove_from_fav);
        assertEquals(0, app.getLibraryPlaylist().size());
        assertEquals(0, library.getAdapter().getCount());
        assertEquals(0, restart().getLibraryPlaylist().size());
    }

    /**
     * A downloaded track that is also in a user playlist offers delete in place of remove.
     * Deleting must remove the audio and cover files and take the track out of the library and the
     * playlist, also after restart().
     */
    @Test
    public void deletingADownloadedTrackRemovesItsFilesAndEveryEntry() {
        Track track = new Track("dawnChorus1", "Birds at Dawn", "1:35");
        track.downloadToFavourites(app);
        waitFor(() -> track.getType() == 2);
        Playlist mine = new Playlist("Mornings");
        // The playlist and the track's place in it are written both to the library store and to
        // the objects in memory, so the checks after restart() read stored rows.
        app.getLibraryStore().insertPlaylist(mine, 0);
        app.getPlaylists().add(mine);
        mine.addTrack(track);
        app.getLibraryStore().insertTrackPlaylist(track, mine, 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView library = main.findViewById(R.id.lvResults);
        PopupMenu menu = menu(rows(library).get(0));
        assertEquals(List.of(R.id.menu_item_watch_on_youtube, R.id.menu_item_rename_track,
                R.id.menu_item_restore_track_title, R.id.menu_item_delete_track), items(menu));
        choose(menu, R.id.menu_item_delete_track);
        assertFalse(file(track, "").exists());
        assertFalse(file(track, ".jpg").exists());
        assertEquals(0, mine.size());
        assertEquals(0, app.getLibraryPlaylist().size());
        ListenYouApplication restarted = restart();
        assertEquals(0, restarted.getLibraryPlaylist().size());
        assertEquals(0, restarted.getPlaylists().get(0).size());
    }
}
