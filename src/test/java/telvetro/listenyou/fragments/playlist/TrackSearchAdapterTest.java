package telvetro.listenyou.fragments.playlist;

import static org.junit.Assert.*;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

import telvetro.listenyou.AppTestCase;
import telvetro.listenyou.MainActivity;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;

/**
 * The pick dialog's filter: word starts, or the whole title's start when the query has a space
 */
public class TrackSearchAdapterTest extends AppTestCase {

    private static List<String> filtered(TrackSearchAdapter adapter, String query) {
        adapter.getFilter().filter(query);
        idleFor(0);
        waitFor(() -> true);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            titles.add(((Track) adapter.getItem(i)).getTitle());
        }
        return titles;
    }

    @Test
    public void filterMatchesWordStartsOrTheTitlesStart() {
        for (String title : new String[]{"Rain in the Garden", "Garden at Night", "Neon Night Drive"}) {
            new Track(title.replace(" ", ""), title, "1:00").saveToLibrary(app);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TrackSearchAdapter adapter = new TrackSearchAdapter(main, new Playlist("_Temp"));
        assertEquals(List.of("Garden at Night", "Neon Night Drive", "Rain in the Garden"), filtered(adapter, ""));
        assertEquals(List.of("Garden at Night", "Rain in the Garden"), filtered(adapter, "GAR"));
        assertEquals(List.of("Garden at Night", "Neon Night Drive"), filtered(adapter, "nig"));
        assertEquals(List.of("Garden at Night"), filtered(adapter, "garden a"));
        assertEquals(List.of(), filtered(adapter, "at night"));
        assertEquals(List.of(), filtered(adapter, "ight"));
    }
}
