/*
 * Base fragment for paged, ad-wrapped channel lists. Subclasses decide where the first page comes
 * from, how a continuation response becomes parseable text, and how a ChannelListTask parses it.
 * The first-page TextFetchTask passes its raw text to loadChannels, while each next-page response
 * goes through parseContinuation first. In both cases onChannels appends to the shared channels
 * list and stores the continuation. Scrolling to the last row fetches the next page unless one is
 * in flight or no continuation remains, and tapping a row opens YoutubeChannelActivity with that
 * channel and closes the current activity.
 */
package telvetro.listenyou.fragments.channels;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clockbyte.admobadapter.expressads.AdmobExpressAdapterWrapper;

import free.musicplayer.floatingtube.tubemusic.R;

import java.util.ArrayList;

import telvetro.listenyou.YoutubeChannelActivity;
import telvetro.listenyou.adapters.ChannelAdapter;
import telvetro.listenyou.tasks.ChannelListTask;
import telvetro.listenyou.web.TextFetchTask;
import telvetro.listenyou.youtube.YoutubeChannel;

public abstract class ChannelListFragment extends Fragment {
    String testDeviceIds[];
    AdmobExpressAdapterWrapper adapter;
    /**
     * Rebuilt on each onCreateView and shared by the adapter, the callbacks and the click handler.
     */
    private ArrayList<YoutubeChannel> channels;
    /**
     * Next-page value passed as-is to TextFetchTask.execute; a null value after any page means no
     * more loads.
     */
    private String continuation;
    private boolean loadingMore;


    /**
     * Maps a next-page response to the text that loadChannels receives; it is not applied to the
     * first page.
     */
    abstract String parseContinuation(String htmlString);

    abstract void loadChannels(ChannelListTask task, String htmlString);

    /**
     * Must start the given task, because its onTextLoaded is what fills the list; a subclass that
     * executes nothing leaves the progress view showing.
     */
    abstract void fetchFirstPage(TextFetchTask task);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_youtube_playlists, container, false);
        final ListView listView = v.findViewById(R.id.lvResults);

        channels = new ArrayList<>();

        testDeviceIds = new String[]{getString(R.string.testDeviceID), "YOUR_TEST_DEVICE_ID"};
        adapter = new AdmobExpressAdapterWrapper(getActivity(),
                testDeviceIds) {};


        final ChannelAdapter channelAdapter = new ChannelAdapter(getActivity(), channels);

        adapter.setAdapter(channelAdapter);
        adapter.d(20);
        adapter.b(6);
        adapter.c(3);

        listView.setAdapter(adapter);

        final View progressView = v.findViewById(R.id.empty);
        listView.setEmptyView(progressView);
        final View emptyView = v.findViewById(R.id.vEmpty);
        TextView tvEmpty = emptyView.findViewById(R.id.tvEmpty);
        ImageView ivEmpty = emptyView.findViewById(R.id.ivEmpty);
        ivEmpty.setImageResource(R.drawable.ic_empty_playlists);
        tvEmpty.setText(R.string.no_channel_in_list);


        fetchFirstPage(new TextFetchTask() {
            @Override
            protected void onTextLoaded(String htmlString) {
                ChannelListTask task = new ChannelListTask() {
                    @Override
                    protected void onChannels(ArrayList<YoutubeChannel> foundChannels, String cont) {
                        channels.addAll(foundChannels);
                        continuation = cont;
                        progressView.setVisibility(View.GONE);
                        // The empty message replaces the progress view only after the first page,
                        // so zero results show the message rather than a spinner.
                        listView.setEmptyView(emptyView);
                        channelAdapter.notifyDataSetChanged();
                    }
                };
                loadChannels(task, htmlString);
            }
        });


        final View footerLayout = LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_search_next, listView, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Only react when the last row is visible.
                if (totalItemCount != 0 && listView.getLastVisiblePosition() == totalItemCount - 1) {
                    // loadingMore is set before the footer is added and the request starts, so
                    // repeated onScroll calls during the load do nothing.
                    if (!loadingMore && continuation != null) {
                        loadingMore = true;
                        listView.addFooterView(footerLayout);
                        new TextFetchTask() {

                            @Override
                            protected void onTextLoaded(String htmlString) {
                                String content = parseContinuation(htmlString);
                                ChannelListTask task = new ChannelListTask() {
                                    @Override
                                    protected void onChannels(ArrayList<YoutubeChannel> foundChannels, String cont) {
                                        channels.addAll(foundChannels);
                                        continuation = cont;
                                        listView.removeFooterView(footerLayout);
                                        channelAdapter.notifyDataSetChanged();
                                        // Cleared after the footer is removed and the adapter is
                                        // refreshed, which lets the scroll check request the next
                                        // page.
                                        loadingMore = false;
                                    }
                                };
                                loadChannels(task, content);
                            }
                        }.execute(continuation);
                    }
                }
            }
        });


        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Skip the ad rows placed before this position
                int diff = 3;
                if (position < 2) {
                    diff = 0;
                } else if (position < 7) {
                    diff = 1;
                }else if (position < 12) {
                    diff = 2;
                }
                // For example, position 6 maps to channels index 5 and position 13 maps to index
                // 10.
                position = position - diff;

                Intent intent = new Intent(getContext(), YoutubeChannelActivity.class);
                intent.putExtra("extra_youtube_channel", channels.get(position));
                startActivity(intent);
                // The hosting activity is finished right after the start, so going back does not
                // return to this list.
                getActivity().finish();
            }
        });



        return v;
    }
}
