/*
 * Channel-page variant of ChannelListFragment: the first page is the "channels" tab of the channel
 * named by the "channel_id" argument, later pages are JSON whose "content_html" field holds the
 * markup, and both are parsed with the flag false.
 */
package telvetro.listenyou.fragments.channels;

import telvetro.listenyou.tasks.ChannelListTask;
import telvetro.listenyou.web.TextFetchTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelChannelListFragment extends ChannelListFragment {

    @Override
    String parseContinuation(String htmlString) {
        String content = null;
        try {
            // On a JSON error the trace is printed and null is returned, and that null is what
            // loadChannels then receives.
            content = new JSONObject(htmlString).getString("content_html");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    @Override
    void loadChannels(ChannelListTask task, String htmlString) {
        task.loadChannels(htmlString, false);
    }

    @Override
    void fetchFirstPage(TextFetchTask task) {
        task.execute("https://www.youtube.com/channel/"
                + getArguments().getString("channel_id") + "/channels");
    }
}
