/*
 * Extracts a channel id, avatar URL and channel title from an HTML page on AsyncTask's background
 * thread and hands the resulting ChannelInfo, or null, to the subclass's onChannelInfo on the UI
 * thread. doInBackground delegates to fetchChannelInfo and onPostExecute to deliverChannelInfo, so
 * a subclass only implements the callback.
 */
package telvetro.listenyou.tasks;

import android.os.AsyncTask;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import telvetro.listenyou.helpers.ChannelInfo;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public abstract class ChannelInfoTask extends AsyncTask<String, Void, ChannelInfo> {
    protected abstract void onChannelInfo(ChannelInfo channelInfo);

    /**
     * Calls the base post-execute step before the hook; the hook receives null whenever parsing
     * threw or the title was empty.
     */
    protected void deliverChannelInfo(ChannelInfo channelInfo) {
        super.onPostExecute(channelInfo);
        onChannelInfo(channelInfo);
    }

    /**
     * Reads the page HTML from params[0]. The selector chains have no null checks, so any missing
     * element throws, and the catch turns that into a null result.
     */
    protected ChannelInfo fetchChannelInfo(String... params) {
        ChannelInfo result = null;
        try {
            Document doc = Jsoup.parse(params[0]);

            String channelId = doc
                    .getElementsByClass("guide-toplevel")
                    .first()
                    .getElementsByClass("guide-user-links")
                    .first()
                    .getElementsByTag("li")
                    .get(1)
                    .getElementsByTag("a")
                    .first()
                    .attr("href");

            // An href of /create_channel yields a null id; any other href has /channel/ removed,
            // so /channel/abc becomes abc.
            if (!channelId.equals("/create_channel")) {
                channelId = channelId.replace("/channel/", "");
            } else {
                channelId = null;
            }

            //  Drop the path segment in front of photo.jpg (such as a size like /s48)
            String avatarUrl = doc
                    .getElementsByClass("yt-masthead-user-icon")
                    .first()
                    .getElementsByTag("img")
                    .first()
                    .attr("src");

            Matcher matcher = Pattern.compile("(/[^/]*)/photo.jpg").matcher(avatarUrl);
            String avatarPrefix = matcher.find() ? matcher.group(1) : null;
            // replace removes every occurrence of the prefix: for .../a/s48/photo.jpg the group is
            // /s48 and the result is .../a/photo.jpg; with no match the URL is kept unchanged.
            String unpackedUrl = avatarPrefix != null ? avatarUrl.replace(avatarPrefix, "") : avatarUrl;

            String channelTitle = doc
                    .getElementsByClass("yt-masthead-picker-name")
                    .first()
                    .text();

            // An empty title returns null even when id and avatar were found.
            if (channelTitle == null || channelTitle.equals("")) {
                return null;
            }

            result = new ChannelInfo(channelTitle, unpackedUrl, channelId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    protected ChannelInfo doInBackground(String... params) {
        return fetchChannelInfo(params);
    }

    @Override
    protected void onPostExecute(ChannelInfo channelInfo) {
        deliverChannelInfo(channelInfo);
    }
}
