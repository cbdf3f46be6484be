/*
 * Drives the search screen, its three result tabs, a playlist screen and a channel screen through
 * Robolectric, and checks the rows that each list shows. Each test builds an activity, waits for a
 * list fragment to fill, then reads titles, subtitles and image URLs from the row views by id. A
 * tap on a row is checked through the Intent the activity starts next. That Intent then builds the
 * following screen, so the extras the search side writes must use the keys the playlist and
 * channel screens read. The helpers search, loaded, list, text and waitFor are inherited from
 * AppTestCase.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.android.volley.toolbox.NetworkImageView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.fragments.PlaylistListFragment;
import telvetro.listenyou.fragments.TrackListFragment;
import telvetro.listenyou.fragments.channels.ChannelChannelListFragment;
import telvetro.listenyou.fragments.channels.SearchChannelListFragment;
import telvetro.listenyou.youtube.YoutubeChannel;

/**
 * Jobs 3 to 7: suggestions, the three search tabs, a YouTube playlist and a channel screen, all
 * from the stand-in
 */
public class SearchTest extends AppTestCase {

    @Test
    public void typingFillsTheSuggestionsAndPickingOneSubmitsIt() {
        // setup() takes the activity through create, start and resume, so the search field and its
        // listeners exist before the text is typed.
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        AutoCompleteTextView field = activity.findViewById(R.id.etSearch);
        field.setText("night");
        // Suggestions arrive asynchronously, so the adapter count is polled until both matches are
        // in; asserting at once would see an empty list.
        waitFor(() -> field.getAdapter().getCount() == 2);
        // getView with a null convertView and parent inflates a fresh row, which is read through
        // the platform's text1 id.
        assertEquals("night drive mix", text(field.getAdapter().getView(0, null, null), android.R.id.text1));
        assertEquals("night drive radio", text(field.getAdapter().getView(1, null, null), android.R.id.text1));

        // The parent and view are null here, so the listener has to find the chosen text from
        // position 1, the second suggestion, and not from the clicked view.
        field.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals("night drive radio", activity.getQuery());
        // Submitting fills the pager with three tabs; the channels tab sits at index 2, as the
        // tests below rely on.
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.vp)).getAdapter().getCount());

        // the clear button empties the field, then drops its focus
        field.requestFocus();
        // The first press on a non-empty field only clears the text and keeps focus.
        activity.findViewById(R.id.btnClose).performClick();
        assertEquals("", field.getText().toString());
        assertTrue(field.hasFocus());
        // A second press, now on an empty field, is what drops the focus.
        activity.findViewById(R.id.btnClose).performClick();
        assertFalse(field.hasFocus());
        activity.findViewById(R.id.btnBack).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tracksTabListsTheMatchingVideosAndLoadsTheNextPage() {
        SearchActivity activity = search("garden");
        // five videos: two, the ad row, then three more from the second page
        List<View> rows = loaded(activity, TrackListFragment.class, 6);
        // Row 0 is a track row: the title, the duration as mm:ss in tvSub1, and the thumbnail URL
        // set on the NetworkImageView.
        assertEquals("Rain in the Garden", text(rows.get(0), R.id.tvTitleSearch));
        assertEquals("03:33", text(rows.get(0), R.id.tvSub1));
        assertEquals("https://i.ytimg.com/vi/gardenRain1/hqdefault.jpg",
                ((NetworkImageView) rows.get(0).findViewById(R.id.niv)).getImageURL());
        // The ad row is a bare TextView rather than a track layout, so it is cast directly instead
        // of searched by id.
        assertEquals("Ad", ((android.widget.TextView) rows.get(2)).getText().toString());
        // Index 5 can only hold a video if the list fetched its second page.
        assertEquals("Snow on the Garden Path", text(rows.get(5), R.id.tvTitleSearch));

        // A query with no results must end with the list's sibling vEmpty view visible.
        SearchActivity nothing = search("no such words");
        // The null check covers the time before the tracks fragment is attached, when list returns
        // nothing.
        waitFor(() -> list(nothing, TrackListFragment.class) != null
                && ((View) list(nothing, TrackListFragment.class).getParent()).findViewById(R.id.vEmpty).getVisibility() == View.VISIBLE);
    }

    @Test
    public void playlistsTabOpensTheTappedPlaylistWithItsTracks() {
        SearchActivity activity = search("garden");
        // The playlists tab fills without switching pages, so its fragment is awaited straight
        // after the search.
        List<View> rows = loaded(activity, PlaylistListFragment.class, 6);
        assertEquals("Garden Favourites", text(rows.get(0), R.id.tvTitleSearch));
        // Both sub lines carry a label before the value: the video count and the channel title.
        assertEquals("Videos: 5", text(rows.get(0), R.id.tvSub1));
        assertEquals("Channel: Lofi Garden", text(rows.get(0), R.id.tvSub2));
        assertEquals("https://i.ytimg.com/vi/gardenRain1/hqdefault.jpg",
                ((NetworkImageView) rows.get(0).findViewById(R.id.niv)).getImageURL());

        ListView list = list(activity, PlaylistListFragment.class);
        // Row 3 is tapped through the ListView so the fragment's item listener runs and starts the
        // playlist screen.
        list.performItemClick(rows.get(3), 3, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("Garden Tea Time", intent.getStringExtra("playlist_name"));
        assertEquals("https://www.youtube.com/playlist?list=PLgardenTea000000000000003", intent.getStringExtra("playlist_url"));

        // Only the URL extra is swapped before the playlist screen is built. The subtitle still
        // shows the name extra, while the tracks follow the new URL, so the two extras are read
        // independently.
        intent.putExtra("playlist_url", "https://www.youtube.com/playlist?list=PLgardenBest00000000000001");
        PlaylistActivity playlist = Robolectric.buildActivity(PlaylistActivity.class, intent).setup().visible().get();
        assertEquals("Garden Tea Time", playlist.getSupportActionBar().getSubtitle());
        // Six rows again: position 2 is the ad row, so the fifth track sits at index 5.
        List<View> tracks = loaded(playlist, TrackListFragment.class, 6);
        assertEquals("Moss and Morning Tea", text(tracks.get(1), R.id.tvTitleSearch));
        assertEquals("Snow on the Garden Path", text(tracks.get(5), R.id.tvTitleSearch));
    }

    @Test
    public void channelsTabOpensTheTappedChannel() {
        // A one-letter query is used so that at least five channels match.
        SearchActivity activity = search("i");
        ((ViewPager) activity.findViewById(R.id.vp)).setCurrentItem(2);
        List<View> rows = loaded(activity, SearchChannelListFragment.class, 5);
        assertEquals("Night Drive Radio", text(rows.get(4), R.id.tvTitleSearch));
        // The label is followed by a count text that already contains the word videos, hence the
        // repeat.
        assertEquals("Videos: 2 videos", text(rows.get(4), R.id.tvSub1));
        // The subscriber count is shown with a grouping separator.
        assertEquals("Subscribers: 12,950", text(rows.get(4), R.id.tvSub2));

        // Opening a channel passes a serialized YoutubeChannel under extra_youtube_channel and
        // also finishes the search screen.
        list(activity, SearchChannelListFragment.class).performItemClick(rows.get(4), 4, 4);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        YoutubeChannel channel = (YoutubeChannel) intent.getSerializableExtra("extra_youtube_channel");
        assertEquals("UCnight000000000000000004", channel.getId());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void channelScreenPagesItsVideosPlaylistsAndChannels() {
        // The extra carries only an id and a title: the title becomes the action bar subtitle, and
        // the id decides what the three lists load.
        Intent intent = new Intent(app, YoutubeChannelActivity.class).putExtra("extra_youtube_channel",
                YoutubeChannel.builder().id("UCgarden00000000000000001").title("Lofi Garden").build());
        YoutubeChannelActivity activity = Robolectric.buildActivity(YoutubeChannelActivity.class, intent).setup().visible().get();
        assertEquals("Lofi Garden", activity.getSupportActionBar().getSubtitle());
        List<View> videos = loaded(activity, TrackListFragment.class, 6);
        assertEquals("Moss and Morning Tea", text(videos.get(1), R.id.tvTitleSearch));
        // On the channel screen, tvSub2 of a video row holds its age in words.
        assertEquals("1 year ago", text(videos.get(1), R.id.tvSub2));
        // The playlists tab fills without a page switch; the channels tab at index 2 needs one.
        List<View> playlists = loaded(activity, PlaylistListFragment.class, 5);
        assertEquals("All of the Garden", text(playlists.get(4), R.id.tvTitleSearch));
        ((ViewPager) activity.findViewById(R.id.vp)).setCurrentItem(2);
        List<View> channels = loaded(activity, ChannelChannelListFragment.class, 5);
        assertEquals("Dawn Chorus", text(channels.get(4), R.id.tvTitleSearch));
        assertEquals("Subscribers: 4,210", text(channels.get(4), R.id.tvSub2));

        // A RoboMenuItem with the home id stands in for the up arrow in the action bar, which
        // finishes the activity.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }
}
