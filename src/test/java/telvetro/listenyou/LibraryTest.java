/*
 * Checks the library tab, the current tab and the settings screen against the library playlist and
 * the player service, both in the rows shown and after restart(). saveLibrary() gives each test
 * three entries, and the sortLibraryTracks setting decides their order. With 0 the tests expect
 * the titles in alphabetical order; with 1 they expect the last one saved to come first.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.support.design.widget.BottomNavigationView;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;

/**
 * Jobs 16, 17 and 21: the library and current tabs, and the settings
 */
public class LibraryTest extends AppTestCase {

    /**
     * Saves two tracks and downloads a third, waiting until its type is 2, so one of the three
     * entries has a file.
     */
    private void saveLibrary() {
        new Track("gardenRain1", "Rain in the Garden", "3:33").saveToLibrary(app);
        new Track("dawnChorus1", "Birds at Dawn", "1:35").saveToLibrary(app);
        Track downloaded = new Track("gardenMoss2", "Moss and Morning Tea", "3:07");
        downloaded.downloadToFavourites(app);
        waitFor(() -> downloaded.getType() == 2);
    }

    @Test
    public void libraryTabListsTheLibraryInTheChosenOrderAndPlaysADownloadOffline() {
        saveLibrary();
        restart();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = main.findViewById(R.id.lvResults);
        List<View> rows = rows(list);
        assertEquals("Birds at Dawn", text(rows.get(0), R.id.tvTitleSearch));
        assertEquals("Moss and Morning Tea", text(rows.get(1), R.id.tvTitleSearch));
        // The length 3:07 is expected to show with a padded minute, as 03:07.
        assertEquals("03:07", text(rows.get(1), R.id.tvSub1));
        // The third track sits at row 3, so the list holds one more row than there are tracks.
        assertEquals("Rain in the Garden", text(rows.get(3), R.id.tvTitleSearch));

        app.getSettings().edit().putInt("sortLibraryTracks", 1).apply();
        restart();
        // Under order 1, the downloaded track, saved last, comes first.
        assertEquals(java.util.Arrays.asList("Moss and Morning Tea", "Birds at Dawn", "Rain in the Garden"),
                titles(app.getLibraryPlaylist()));

        // With no active network, the downloaded track must play from its file, which is the
        // source given to media().
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Track moss = app.getLibraryPlaylist().getTrack(0);
        media(app.getFilesDir() + "/" + moss.getId(), 187000);
        MediaPlayerService service = hostService();
        main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        rows(main.findViewById(R.id.lvResults)).get(0).performClick();
        waitFor(service::isPlaying);
        // assertSame checks that the service plays the library's own Track object, not a copy.
        assertSame(moss, service.getPlaylist().getCurrentTrack());
    }

    /**
     * Changes the order in settings and saves a new track while MainActivity is stopped. The
     * resumed activity must then show the newest track first and hand out the library's own Track
     * objects.
     */
    @Test
    public void theLibraryTabFollowsANewOrderAndSavedTracksTakeTheirPlace() {
        saveLibrary();
        assertEquals(List.of("Birds at Dawn", "Moss and Morning Tea", "Rain in the Garden"), titles(app.getLibraryPlaylist()));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().visible();
        main.pause().stop();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        ((Spinner) settings.findViewById(R.id.spinnerSortLibrary)).setSelection(1);
        idleFor(0);
        new Track("riverPiano3", "Slow River Etude", "2:38").saveToLibrary(app);

        main.restart().resume();
        ListView list = main.get().findViewById(R.id.lvResults);
        assertEquals("Slow River Etude", text(rows(list).get(0), R.id.tvTitleSearch));
        assertEquals("Moss and Morning Tea", text(rows(list).get(1), R.id.tvTitleSearch));
        assertSame(app.getLibraryPlaylist().getTrack(0), data(list).getItem(0));
    }

    @Test
    public void currentTabShowsThePlayingPlaylistOrNothing() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        MainActivity main = controller.get();
        BottomNavigationView navigation = main.findViewById(R.id.btmNav);
        navigation.setSelectedItemId(R.id.current);
        idleFor(0);
        assertEquals("Nothing is playing now", text(main.findViewById(R.id.vEmpty), R.id.tvEmpty));
        assertEquals(View.VISIBLE, main.findViewById(R.id.vEmpty).getVisibility());

        // played from another screen, it shows once the main screen is back
        controller.pause().stop();
        // The playlist is started while the main screen is stopped. On resume, its two tracks and
        // an Ad row must show, with the row at the index passed to play() in the accent colour.
        play(downloaded("_Temp", "One", "Two"), 1);
        controller.restart().resume();
        List<View> rows = rows(main.findViewById(R.id.lvResults));
        assertEquals(3, rows.size());
        assertEquals("Ad", ((android.widget.TextView) rows.get(2)).getText().toString());
        assertEquals(app.getColor(R.color.colorAccent),
                ((android.widget.TextView) rows.get(1).findViewById(R.id.tvTitleSearch)).getCurrentTextColor());
    }

    @Test
    public void settingsReorderTheLibraryAndDriveTheEqualizer() {
        saveLibrary();
        MediaPlayerService service = play(downloaded("_Temp", "One"), 0);
        Playlist library = app.getLibraryPlaylist();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup().visible();
        SettingsActivity settings = controller.get();
        // opening the screen keeps the library as it is
        idleFor(0);
        // assertSame checks that opening settings did not replace the library Playlist object.
        assertSame(library, app.getLibraryPlaylist());
        ((Spinner) settings.findViewById(R.id.spinnerSortLibrary)).setSelection(1);
        idleFor(0);
        assertEquals(1, app.getSettings().getInt("sortLibraryTracks", 0));
        assertEquals("Moss and Morning Tea", app.getLibraryPlaylist().getTrack(0).getTitle());

        assertEquals(View.GONE, settings.findViewById(R.id.ll_equalizer_content).getVisibility());
        settings.findViewById(R.id.ll_equalizer).performClick();
        assertTrue(((Switch) settings.findViewById(R.id.switchEqualizer)).isChecked());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.ll_equalizer_content).getVisibility());
        assertTrue(service.getEqualizer().getEnabled());

        ((SeekBar) settings.findViewById(R.id.sbEqualizer0)).setProgress(2000);
        ((SeekBar) settings.findViewById(R.id.sbEqualizer4)).setProgress(100);
        // A band's level is expected to be its progress minus 1500: 2000 gives 500, and 100 gives
        // -1400.
        assertEquals(500, service.getEqualizer().getBandLevel((short) 0));
        assertEquals(-1400, service.getEqualizer().getBandLevel((short) 4));
        settings.findViewById(R.id.resetEqualizerButton).performClick();
        assertEquals(0, service.getEqualizer().getBandLevel((short) 0));
        ((SeekBar) settings.findViewById(R.id.sbEqualizer2)).setProgress(1800);
        controller.pause().stop();
        // After the screen stops, band 2 is stored as 1800 - 1500 = 300.
        assertEquals(300, app.getSettings().getInt("sp_audio_effect_equalizer_2", 0));

        // A newly created service must read both the stored level and the enabled state back.
        MediaPlayerService next = Robolectric.buildService(MediaPlayerService.class).create().get();
        assertEquals(300, next.getEqualizer().getBandLevel((short) 2));
        assertTrue(next.getEqualizer().getEnabled());
    }
}
