/*
 * Turns an HTML page of channel entries into YoutubeChannel objects plus the URL of the next page,
 * parsing in the background and passing both to onChannels on the UI thread. loadChannels packs
 * the HTML and a layout flag into execute's varargs, fetchChannels unpacks them by index, and its
 * two-element result array is cast back in deliverChannels. The flag switches the selectors used
 * for subscriber count, id, video count and the next-page link.
 */
package telvetro.listenyou.tasks;

import android.os.AsyncTask;

import java.util.ArrayList;

import telvetro.listenyou.youtube.YoutubeChannel;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public abstract class ChannelListTask extends AsyncTask<Object, Void, Object[]> {
    /**
     * The order, HTML then Boolean, must match the indexed casts in fetchChannels; an AsyncTask
     * instance can be executed only once.
     */
    public void loadChannels(String html, boolean subscriberLayout) {
        this.execute(html, subscriberLayout);
    }

    protected abstract void onChannels(ArrayList<YoutubeChannel> channels, String nextURL);

    protected void deliverChannels(Object[] result) {
        super.onPostExecute(result);
        onChannels((ArrayList<YoutubeChannel>) result[0], (String) result[1]);
    }

    /**
     * Nothing here catches exceptions, so an entry lacking a thumbnail image, id link or title
     * link throws out of the background step.
     */
    protected Object[] fetchChannels(Object... params) {
        String nextURL;
        String html = (String) params[0];
        boolean subscriberLayout = (Boolean) params[1];

        Document doc = Jsoup.parse(html);
        Elements channelElements = doc.select(".yt-lockup-channel");

        ArrayList<YoutubeChannel> channels = new ArrayList<>(channelElements.size());
        String image, id, title, subscribers, videoCount;
        for (Element e : channelElements) {
            Element imageEl = e.select(".yt-lockup-thumbnail img").first();
            String attr;
            // data-thumb is preferred when present; otherwise src is used.
            if (imageEl.hasAttr("data-thumb")) {
                attr = "data-thumb";
            } else {
                attr = "src";
            }
            image = imageEl.attr(attr);
            if (image.startsWith("//")) {
                image = "https:" + image;
            }

            // A missing count element leaves subscribers null; the other layout reads the count
            // from an aria-label instead of the element text.
            if (subscriberLayout) {
                Element subscriberEl = e.select(".yt-subscriber-count").first();
                subscribers = subscriberEl != null ? subscriberEl.text() : null;
            } else {
                Element subscriberEl = e.select(".yt-subscription-button-subscriber-count-unbranded-horizontal").first();
                subscribers = subscriberEl != null ? subscriberEl.attr("aria-label") : null;
            }

            // The id is the data-ytid of the thumbnail link itself or of a span inside it;
            // Element.attr returns an empty string when the attribute is absent.
            if (subscriberLayout) {
                Element link = e.select(".yt-lockup-thumbnail a").first();
                id = link.attr("data-ytid");
            } else {
                Element link = e.select(".yt-lockup-thumbnail a span").first();

                id = link.attr("data-ytid");
            }

            // Only the subscriber layout carries a video count, taken from the first meta-info
            // item.
            if (subscriberLayout) {
                Element videoCountEl = e.select(".yt-lockup-meta-info li").first();
                videoCount = videoCountEl != null ? videoCountEl.text() : null;
            } else {
                videoCount = null;
            }

            Element titleEl = e.select(".yt-lockup-title a").first();
            title = titleEl.text();

            channels.add(
                YoutubeChannel.builder()
                    .id(id)
                    .thumbnail(image)
                    .title(title)
                    .subscribers(subscribers)
                    .videoCount(videoCount)
                    .build()
            );
        }

        // Only the last .branded-page-box link counts, and only when its text contains »; its
        // relative href gets the YouTube https origin prepended.
        if (subscriberLayout) {
            Element nextButton = doc.select(".branded-page-box a").last();
            String nextUrl = null;
            if (nextButton != null && nextButton.text().contains("»")) {
                nextUrl = nextButton.attr("href");
            }

            if (nextUrl != null) {
                nextURL = "https://www.youtube.com" + nextUrl;
            } else {
                nextURL = null;
            }
        } else {
            // Elements.attr reads the first matching element that has the attribute and returns an
            // empty string otherwise, so the empty check detects a missing load-more button.
            String nextUrl = doc
                    .select(".browse-items-load-more-button")
                    .attr("data-uix-load-more-href");
            if (nextUrl != null && !nextUrl.equals("")) {
                nextURL = "https://www.youtube.com" + nextUrl;
            } else {
                nextURL = null;
            }
        }

        // deliverChannels casts index 0 to the channel list and index 1 to the next URL, which may
        // be null.
        return new Object[] {channels, nextURL};
    }

    @Override
    protected Object[] doInBackground(Object... params) {
        return fetchChannels(params);
    }

    @Override
    protected void onPostExecute(Object[] result) {
        deliverChannels(result);
    }
}
