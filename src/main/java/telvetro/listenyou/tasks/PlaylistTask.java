/*
 * Turns each playlist entry into a PlaylistInfo with thumbnail, uploader and video count, and
 * delivers the list with the next-page URL to onPlaylists on the UI thread. The newLayout flag,
 * set before execute, picks the selectors and how thumbnail, id and next link are derived.
 */
package telvetro.listenyou.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;

import telvetro.listenyou.helpers.PlaylistInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Parses a page of playlists and the link to the next page.
 */
public abstract class PlaylistTask extends AsyncTask<String, Void, Object[]> {

    /**
     * Defaults to false; it is written on the calling thread before execute and read during
     * doInBackground.
     */
    private boolean newLayout;

    public void loadPlaylists(String html) {
        this.execute(html);
    }

    /**
     * The flag must be set before loadPlaylists, since execute starts fetchPlaylists, which reads
     * it.
     */
    public void loadPlaylistsWithLayout(String html, boolean newLayout) {
        this.newLayout = newLayout;
        loadPlaylists(html);
    }

    protected abstract void onPlaylists(ArrayList<PlaylistInfo> playlists, String nextURL);

    protected void deliverPlaylists(Object[] result) {
        super.onPostExecute(result);
        onPlaylists((ArrayList<PlaylistInfo>) result[0], (String) result[1]);
    }

    protected Object[] fetchPlaylists(String... params) {
        String nextURL = null;
        Document doc = Jsoup.parse(params[0]);
        Elements playlistElements = doc.select(".yt-lockup-playlist");
        ArrayList<PlaylistInfo> playlists = new ArrayList<>();
        for (Element e : playlistElements) {
            String thumb;
            if (newLayout) {
                // The thumbnail link's href, minus its first nine characters and cut at the first
                // &, becomes the path segment of an hqdefault.jpg image URL, so the href needs an
                // & after that point; a remainder of abc&list=x gives abc.
                thumb = e.select(".yt-lockup-thumbnail a").first().attr("href").substring(9);
                thumb = "https://i.ytimg.com/vi/" + thumb.substring(0, thumb.indexOf("&")) + "/hqdefault.jpg";
            } else {
                // Elements.attr gives the src of the first matching img or an empty string, which
                // is kept as is.
                thumb = e.select(".video-thumb img").attr("src");
                if (thumb != null && !thumb.equals("")) {
                    if (thumb.startsWith("//")) {
                        //  Protocol-relative thumbnails are left as they are
                    }
                }
            }

            Element link = e.select(".yt-lockup-title a").first();
            String name = link.text();
            String listHref = link.attr("href");
            String id;
            // The new layout takes everything after &list=, so ...&list=PL1 gives PL1; the old
            // layout drops the first 15 characters of the href.
            if (newLayout) {
                id = listHref.substring(listHref.indexOf("&list=") + "&list=".length());
            } else {
                id = listHref.substring(15);
            }
            // Video count and uploader are optional: a missing count stays null and a missing
            // uploader is simply not set.
            Element videoCount = e.select(".formatted-video-count-label b").first();
            String videoCountText = videoCount != null ? videoCount.text() : null;

            PlaylistInfo playlistInfo = new PlaylistInfo(name, id, videoCountText);
            playlistInfo.setThumbnail(thumb);

            Element uploader = e.select(".yt-lockup-byline a").first();
            if (uploader != null) {
                playlistInfo.setUploader(uploader.text());
            }

            playlists.add(playlistInfo);
        }

        // Both branches leave nextURL null when no qualifying link is found.
        if (newLayout) {
            Element nextButton = doc.select(".branded-page-box a").last();
            String nextUrl = null;
            if (nextButton != null && nextButton.text().contains("»"))
                nextUrl = nextButton.attr("href");

            if (nextUrl != null)
                nextURL = "https://www.youtube.com" + nextUrl;
        } else {
            String nextUrl = doc
                    .select(".browse-items-load-more-button")
                    .attr("data-uix-load-more-href");
            if (nextUrl != null && !nextUrl.equals("")) {
                nextURL = "https://www.youtube.com" + nextUrl;
            }
        }

        return new Object[] {playlists, nextURL};
    }

    @Override
    protected Object[] doInBackground(String... params) {
        return fetchPlaylists(params);
    }

    @Override
    protected void onPostExecute(Object[] result) {
        deliverPlaylists(result);
    }
}
