/*
 * Search variant of ChannelListFragment: the first page is a results URL built from the host
 * SearchActivity's query, later pages are parsed as returned, and both go through loadChannels
 * with the flag true.
 */
package telvetro.listenyou.fragments.channels;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import telvetro.listenyou.SearchActivity;
import telvetro.listenyou.tasks.ChannelListTask;
import telvetro.listenyou.web.TextFetchTask;

public class SearchChannelListFragment extends ChannelListFragment {

    @Override
    String parseContinuation(String htmlString) {
        return htmlString;
    }

    @Override
    void loadChannels(ChannelListTask task, String htmlString) {
        task.loadChannels(htmlString, true);
    }

    @Override
    void fetchFirstPage(TextFetchTask task) {
        // Needs the host to be a SearchActivity; only an encoding failure is caught, and in that
        // case no first page is fetched.
        try {
            task.execute("https://www.youtube.com/results?q="
                    + URLEncoder.encode(((SearchActivity)getActivity())
                    .getQuery(), "UTF-8") + "&sp=EgIQAg%253D%253D");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
