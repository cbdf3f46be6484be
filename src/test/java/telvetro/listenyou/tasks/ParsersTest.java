package telvetro.listenyou.tasks;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import telvetro.listenyou.AppTestCase;
import telvetro.listenyou.helpers.ChannelInfo;
import telvetro.listenyou.helpers.PlaylistInfo;
import telvetro.listenyou.helpers.Track;
import telvetro.listenyou.youtube.YoutubeChannel;

/**
 * The page parsers' rules: the layouts, the paging links and the continuation markup
 */
public class ParsersTest extends AppTestCase {

    /**
     * Runs a track list task on page markup, with the page that holds the paging link if given
     */
    private Object[] tracks(boolean newLayout, String... pages) {
        Object[][] result = new Object[1][];
        TrackListTask task = new TrackListTask(app) {
            @Override
            protected void onTracks(ArrayList<Track> playlist, String nextURL) {
                result[0] = new Object[]{playlist, nextURL};
            }
        };
        if (pages.length == 2) {
            task.loadTracksPair(pages[0], pages[1]);
        } else if (newLayout) {
            task.loadTracksWithLayout(pages[0], true);
        } else {
            task.loadTracks(pages[0]);
        }
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private static Object[] playlists(String page, boolean newLayout) {
        Object[][] result = new Object[1][];
        new PlaylistTask() {
            @Override
            protected void onPlaylists(ArrayList<PlaylistInfo> found, String nextURL) {
                result[0] = new Object[]{found, nextURL};
            }
        }.loadPlaylistsWithLayout(page, newLayout);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private static Object[] channels(String page, boolean subscriberLayout) {
        Object[][] result = new Object[1][];
        new ChannelListTask() {
            @Override
            protected void onChannels(ArrayList<YoutubeChannel> found, String nextURL) {
                result[0] = new Object[]{found, nextURL};
            }
        }.loadChannels(page, subscriberLayout);
        waitFor(() -> result[0] != null);
        return result[0];
    }

    private static ChannelInfo account(String page) {
        ChannelInfo[] result = new ChannelInfo[1];
        boolean[] done = new boolean[1];
        new ChannelInfoTask() {
            @Override
            protected void onChannelInfo(ChannelInfo channelInfo) {
                result[0] = channelInfo;
                done[0] = true;
            }
        }.execute(page);
        waitFor(() -> done[0]);
        return result[0];
    }

    private static String lockup(String id, String meta) {
        return "<div class=\"yt-lockup-video\"><span class=\"video-time\"><span>1:05</span></span>"
                + "<span class=\"video-thumb\"><img src=\"https://i.ytimg.com/vi/" + id + "/mqdefault.jpg\"></span>"
                + "<div class=\"yt-lockup-content\"><h3 class=\"yt-lockup-title\"><a href=\"/watch?v=" + id
                + "&amp;t=4\">Title " + id + "</a></h3><ul class=\"yt-lockup-meta-info\">" + meta + "</ul></div></div>";
    }

    @SuppressWarnings("unchecked")
    private static List<Track> trackList(Object[] result) {
        return (List<Track>) result[0];
    }

    @Test
    public void trackPagesInBothLayoutsAndTheirPagingLinks() {
        String page = lockup("aaaaaaaaaa1", "<li>1 day ago</li><li>9 views</li>")
                + lockup("aaaaaaaaaa2", "<li>3 views</li><li>2 days ago</li><li>x</li>")
                + "<div class=\"yt-lockup-video\" data-ad-impressions=\"1\"></div>"
                + "<button class=\"browse-items-load-more-button\" data-uix-load-more-href=\"/browse_ajax?c=2\"></button>";
        Object[] result = tracks(false, page);
        List<Track> found = trackList(result);
        assertEquals("aaaaaaaaaa1", found.get(0).getYtid());
        assertEquals("Title aaaaaaaaaa1", found.get(0).getTitle());
        assertEquals(65000, found.get(0).getDuration());
        assertEquals("1 day ago", found.get(0).getDetails());
        assertEquals("2 days ago", found.get(1).getDetails());
        assertEquals("https://i.ytimg.com/vi/aaaaaaaaaa2/mqdefault.jpg", found.get(1).getImageUrl());
        // the ad entry is listed without any video data
        assertEquals(3, found.size());
        assertNull(found.get(2).getYtid());
        assertEquals("https://www.youtube.com/browse_ajax?c=2", result[1]);
        // an entry with fewer than two meta entries still lists its video
        found = trackList(tracks(false, lockup("aaaaaaaaaa3", "<li>9 views</li>")));
        assertEquals("aaaaaaaaaa3", found.get(0).getYtid());

        String search = "<div class=\"yt-lockup-video\"><span class=\"video-time\">2:00</span><div class=\"yt-lockup-content\">"
                + "<h3 class=\"yt-lockup-title\"><a href=\"/watch?v=bbbbbbbbbb1\">B</a></h3><ul class=\"yt-lockup-meta-info\">"
                + "<li>5 views</li><li>1 hour ago</li></ul></div></div><div class=\"branded-page-box\"><a href=\"/results?page=1\">1</a>"
                + "<a href=\"/results?page=2\">Next »</a></div>";
        result = tracks(true, search);
        assertEquals(120000, trackList(result).get(0).getDuration());
        assertEquals("1 hour ago", trackList(result).get(0).getDetails());
        assertEquals("https://www.youtube.com/results?page=2", result[1]);
        assertNull(tracks(true, search.replace("Next »", "2"))[1]);

        // a playlist tab: owned rows give their video, the others nothing; the link comes from the widget
        String rows = "<table><tr class=\"pl-video\"><td class=\"pl-video-title\"><a href=\"/watch?v=ccccccccccc&amp;list=L\">C</a>"
                + "<div class=\"pl-video-owner\">O</div></td><td class=\"pl-video-time\"><span>0:42</span></td></tr>"
                + "<tr class=\"pl-video\"><td class=\"pl-video-title\"><a href=\"/watch?v=deleted0000\">[Deleted]</a></td></tr></table>";
        result = tracks(false, rows,
                "<button class=\"browse-items-load-more-button\" data-uix-load-more-href=\"/browse_ajax?c=3\"></button>");
        assertEquals("ccccccccccc", trackList(result).get(0).getYtid());
        assertEquals(42000, trackList(result).get(0).getDuration());
        assertNull(trackList(result).get(1).getYtid());
        assertEquals("https://www.youtube.com/browse_ajax?c=3", result[1]);
        assertNull(tracks(false, rows, "")[1]);
    }

    @Test
    public void aListedVideoThatIsInTheLibraryIsTheLibrarysTrack() {
        Track saved = new Track("aaaaaaaaaa1", "Mine", "1:00");
        saved.saveToLibrary(app);
        List<Track> found = trackList(tracks(false, lockup("aaaaaaaaaa1", "<li>1 day ago</li><li>9 views</li>")));
        assertSame(saved, found.get(0));
        assertEquals(1, found.get(0).getType());
    }

    @SuppressWarnings("unchecked")
    @Test
    public void playlistAndChannelPagesInBothLayouts() {
        String channelPage = "<div class=\"yt-lockup-playlist\"><span class=\"video-thumb\"><img src=\"//i.ytimg.com/vi/v/1.jpg\"></span>"
                + "<h3 class=\"yt-lockup-title\"><a href=\"/playlist?list=PL1\">One</a></h3><div class=\"yt-lockup-byline\"><a>Owner</a></div>"
                + "<span class=\"formatted-video-count-label\"><b>7</b></span></div>";
        Object[] result = playlists(channelPage, false);
        PlaylistInfo info = ((List<PlaylistInfo>) result[0]).get(0);
        assertEquals("One", info.getTitle());
        assertEquals("PL1", info.getId());
        assertEquals("7", info.getCount());
        assertEquals("Owner", info.getUploader());
        assertEquals("//i.ytimg.com/vi/v/1.jpg", info.getThumbnail());
        assertNull(result[1]);
        String searchPage = "<div class=\"yt-lockup-playlist\"><div class=\"yt-lockup-thumbnail\"><a href=\"/watch?v=vvvvvvvvvvv&amp;list=PL2\">"
                + "</a></div><h3 class=\"yt-lockup-title\"><a href=\"/watch?v=vvvvvvvvvvv&amp;list=PL2\">Two</a></h3></div>";
        info = ((List<PlaylistInfo>) playlists(searchPage, true)[0]).get(0);
        assertEquals("PL2", info.getId());
        assertEquals("https://i.ytimg.com/vi/vvvvvvvvvvv/hqdefault.jpg", info.getThumbnail());

        String searchChannels = "<div class=\"yt-lockup-channel\"><div class=\"yt-lockup-thumbnail\"><a data-ytid=\"UC1\">"
                + "<img src=\"//yt3.ggpht.com/c.jpg\"></a></div><h3 class=\"yt-lockup-title\"><a>Chan</a></h3>"
                + "<span class=\"yt-subscriber-count\">1,000</span><ul class=\"yt-lockup-meta-info\"><li>3 videos</li></ul></div>";
        YoutubeChannel channel = ((List<YoutubeChannel>) channels(searchChannels, true)[0]).get(0);
        assertEquals("UC1", channel.getId());
        assertEquals("https://yt3.ggpht.com/c.jpg", channel.getThumbnailUrl());
        assertEquals("1,000", channel.getSubscriberCount());
        assertEquals("3 videos", channel.getVideoCount());
        String featured = "<div class=\"yt-lockup-channel\"><div class=\"yt-lockup-thumbnail\"><a><span data-ytid=\"UC2\">"
                + "<img src=\"/pixel.gif\" data-thumb=\"https://yt3.ggpht.com/d.jpg\"></span></a></div>"
                + "<h3 class=\"yt-lockup-title\"><a>Other</a></h3><span class=\"yt-subscription-button-subscriber-count-unbranded-horizontal\""
                + " aria-label=\"20\"></span></div><button class=\"browse-items-load-more-button\" data-uix-load-more-href=\"/more\">";
        result = channels(featured, false);
        channel = ((List<YoutubeChannel>) result[0]).get(0);
        assertEquals("UC2", channel.getId());
        assertEquals("https://yt3.ggpht.com/d.jpg", channel.getThumbnailUrl());
        assertEquals("20", channel.getSubscriberCount());
        assertNull(channel.getVideoCount());
        assertEquals("https://www.youtube.com/more", result[1]);
    }

    @Test
    public void accountPagesGiveTheChannelOrNone() {
        String home = "<span class=\"yt-masthead-user-icon\"><img src=\"https://yt3.ggpht.com/a/x/s88/photo.jpg\"></span>"
                + "<div class=\"yt-masthead-picker-name\">Name</div><div class=\"guide-toplevel\"><ul class=\"guide-user-links\">"
                + "<li><a href=\"/\">Home</a></li><li><a href=\"/channel/UC9\">Mine</a></li></ul></div>";
        ChannelInfo info = account(home);
        assertEquals("Name", info.getName());
        assertEquals("UC9", info.getChannelId());
        assertEquals("https://yt3.ggpht.com/a/x/photo.jpg", info.getLogoUrl());
        assertNull(account(home.replace("/channel/UC9", "/create_channel")).getChannelId());
        assertNull(account(home.replace(">Name<", "><")));
        assertNull(account("<p>signed out</p>"));
    }
}
