/*
 * Builds Track objects for a page of video entries and finds the next-page URL, parsing in the
 * background and delivering both to onTracks on the UI thread. Each parsed id is matched first
 * against the application's current tracks, so already-loaded tracks are reused as the same
 * objects, then checked with TrackUtils.findTrackId against the library playlist, and only
 * otherwise is a new Track created. The page's own markup chooses between .pl-video and
 * .yt-lockup-video entries, while the caller-set newLayout flag chooses selectors inside the
 * latter and for the next link.
 */
package telvetro.listenyou.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;

import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.helpers.Track;
import telvetro.listenyou.helpers.TrackUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public abstract class TrackListTask extends AsyncTask<String, Void, Object[]> {
    /**
     * Supplies the current tracks and the library playlist consulted for every entry.
     */
    private ListenYouApplication app;

    private boolean newLayout;

    protected TrackListTask(ListenYouApplication application) {
        app = application;
    }

    public void loadTracks(String playlistUrl) {
        this.execute(playlistUrl);
    }

    /**
     * The second string is parsed as HTML in fetchTracks and, when non-empty, replaces the first
     * page only for the next-link lookup; tracks still come from the first.
     */
    public void loadTracksPair(String playlistUrl, String moreVideosUrl) {
        this.execute(playlistUrl, moreVideosUrl);
    }

    /**
     * newLayout must be set before execute, because fetchTracks reads it on the background thread;
     * loadTracks alone leaves it false.
     */
    public void loadTracksWithLayout(String playlistUrl, boolean newLayout) {
        this.newLayout = newLayout;
        loadTracks(playlistUrl);
    }

    protected abstract void onTracks(ArrayList<Track> playlist, String nextURL);

    protected void deliverTracks(Object[] result) {
        super.onPostExecute(result);
        onTracks((ArrayList<Track>) result[0], (String) result[1]);
    }

    protected Object[] fetchTracks(String... params) {
        String nextURL = null;

        Document doc = Jsoup.parse(params[0], "", Parser.htmlParser());
        Elements videoElements = doc.select(".pl-video");

        // Any .pl-video element selects the tab layout; otherwise .yt-lockup-video entries are
        // used and newLayout decides the selectors.
        boolean tabLayout = videoElements.size() != 0;
        if (!tabLayout) {
            videoElements = doc.select(".yt-lockup-video");
        }
        ArrayList<Track> playlist = new ArrayList<>();
        for (Element e : videoElements) {
            //  Entries without an owner and ads are added without video data
            String videoDate = null;
            String videoUrl = null;
            String videoTitle = null;
            String videoTime = null;
            String imageUrl = null;
            if (tabLayout) {
                if (!e.select(".pl-video-owner").isEmpty()) {
                    Element timeEl = e.select(".pl-video-time span").first();
                    videoTime = timeEl != null ? timeEl.text() : null;
                    Element link = e.select(".pl-video-title a").first();
                    // Drops the first nine characters of the href and cuts at the first &, so a
                    // remainder of abc&index=2 yields abc.
                    videoUrl = link.attr("href").substring(9);
                    if (videoUrl.contains("&")) {
                        videoUrl = videoUrl.substring(0, videoUrl.indexOf("&"));
                    }
                    videoTitle = link.text();
                }
            } else if (!e.hasAttr("data-ad-impressions")) {
                if (newLayout) {
                    videoTime = e.select(".video-time").text();
                } else {
                    videoTime = e.select(".video-time span").text();
                }

                Element content = e.select(".yt-lockup-content").first();
                Element metaInfo;
                if (newLayout) {
                    // The new layout takes the date from the last meta entry.
                    metaInfo = content.select(".yt-lockup-meta-info li").last();
                } else {
                    //  The position of the date depends on the number of meta entries
                    Elements metaInfoElements = content.select(".yt-lockup-meta-info li");
                    if (metaInfoElements.size() == 2) {
                        // With two entries the first holds the date; otherwise the second is used,
                        // and fewer than two give no date.
                        metaInfo = metaInfoElements.first();
                    } else {
                        //  Date is second
                        metaInfo = metaInfoElements.size() > 1 ? metaInfoElements.get(1) : null;
                    }
                }
                if (metaInfo != null) {
                    videoDate = metaInfo.text();
                }

                Element link = content.select(".yt-lockup-title a").first();
                videoUrl = link.attr("href").substring(9);
                if (videoUrl.contains("&")) {
                    videoUrl = videoUrl.substring(0, videoUrl.indexOf("&"));
                }
                videoTitle = link.text();
                // Thumbnail URLs are read only in the old lockup layout.
                if (!newLayout) {
                    imageUrl = e.select(".video-thumb img").attr("src");
                }
            }

            // Linear search by id; when nothing matches, i ends equal to the list size, which the
            // check below treats as not found.
            ArrayList<Track> allCurrentTracks = app.getCurrentTracks();
            int i = 0;
            while (i != allCurrentTracks.size()) {
                if (allCurrentTracks.get(i).getYtid().equals(videoUrl)) {
                    break;
                }
                i++;
            }
            Track track;
            if (i != allCurrentTracks.size()) {
                track = allCurrentTracks.get(i);
            } else {
                // For findTrackId results 1 and 2 the track comes from the library playlist; any
                // other result builds a new Track from the parsed id, title and time. The result
                // is then stored with setType, which reused current tracks skip.
                int fileState = TrackUtils.findTrackId(app, videoUrl);
                if (fileState == 1) {
                    track = app.getLibraryPlaylist().getTrack(videoUrl);
                } else if (fileState == 2) {
                    track = app.getLibraryPlaylist().getTrack(videoUrl);
                } else {
                    track = new Track(
                            videoUrl,
                            videoTitle,
                            videoTime
                    );
                }
                track.setType(fileState);
            }

            // Lockup entries always overwrite the date, even with null and on reused tracks; an
            // empty image URL or one containing hqdefault.jpg is not applied, so the track keeps
            // whatever image it had.
            if (!tabLayout) {
                track.setDate(videoDate);
                if (imageUrl != null && !imageUrl.equals("") && !imageUrl.contains("hqdefault.jpg")) {
                    track.setImageUrl(imageUrl);
                }
            }

            playlist.add(track);
        }

        // A single parameter or an empty second one keeps the playlist page for the next-link
        // lookup.
        if (params.length == 2 && !params[1].equals("")) {
            String rangeUrl = params[1];
            doc = Jsoup.parse(rangeUrl);
        }


        // Same rules as the other list tasks: the last .branded-page-box link only if its text
        // contains », or else the load-more button's data-uix-load-more-href, each prefixed with
        // the YouTube https origin.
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

        // deliverTracks casts index 0 to the track list and index 1 to the next URL, which may be
        // null.
        return new Object[] {playlist, nextURL};
    }

    @Override
    protected Object[] doInBackground(String... params) {
        return fetchTracks(params);
    }

    @Override
    protected void onPostExecute(Object[] result) {
        deliverTracks(result);
    }
}
