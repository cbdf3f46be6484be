/*
 * Lists playlists in an ad-wrapped ListView, either those of one channel or those matching the
 * host activity's search query, as chosen by the "playlists_type" argument. A TextFetchTask
 * downloads the first page and hands its text to a PlaylistTask. That task's onPlaylists callback
 * appends results to a list shared by the adapter and the click handler, and stores the
 * continuation for the next page. Scrolling to the last row repeats the same fetch-then-parse path
 * with the stored continuation, and loadingMore keeps it to one page at a time. Tapping a row
 * converts the list position to a playlist index and opens PlaylistActivity.
 */
package telvetro.listenyou.fragments;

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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.clockbyte.admobadapter.expressads.AdmobExpressAdapterWrapper;

import free.musicplayer.floatingtube.tubemusic.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import telvetro.listenyou.PlaylistActivity;
import telvetro.listenyou.SearchActivity;
import telvetro.listenyou.adapters.SearchResultAdapter;
import telvetro.listenyou.helpers.PlaylistInfo;
import telvetro.listenyou.tasks.PlaylistTask;
import telvetro.listenyou.web.TextFetchTask;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistListFragment extends Fragment {
    String testDeviceIds[];
    AdmobExpressAdapterWrapper adapter;
    /**
     * Next-page value from the last parsed page, passed unchanged to TextFetchTask.execute; a null
     * value stops further paging because the scroll handler checks for it.
     */
    private String continuation;
    /**
     * True from the moment a next page is requested until its results or its parse error arrive;
     * the scroll handler starts no new request while it is set.
     */
    private boolean loadingMore;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_youtube_playlists, container, false);
        // A new list on every view creation, held by this view's callbacks, so pages from an
        // earlier view are never carried over.
        final ArrayList<PlaylistInfo> playlists = new ArrayList<>();
        final Bundle args = getArguments();
        testDeviceIds = new String[]{getString(R.string.testDeviceID), "YOUR_TEST_DEVICE_ID"};
        adapter = new AdmobExpressAdapterWrapper(getActivity(),
                testDeviceIds) {};
        final ListView listView = v.findViewById(R.id.lvResults);


        final SearchResultAdapter resultAdapter = new SearchResultAdapter(getActivity(), playlists);

        adapter.setAdapter(resultAdapter);
        adapter.d(20);
        adapter.b(6);
        adapter.c(3);
        listView.setAdapter(adapter);

        final ProgressBar progressBar = v.findViewById(R.id.empty);
        // Until the first page arrives, the progress bar serves as the empty view, so a spinner
        // shows instead of the empty message.
        listView.setEmptyView(progressBar);
        final View emptyView = v.findViewById(R.id.vEmpty);
        TextView tvEmpty = emptyView.findViewById(R.id.tvEmpty);
        ImageView ivEmpty = emptyView.findViewById(R.id.ivEmpty);
        ivEmpty.setImageResource(R.drawable.ic_empty_playlists);
        tvEmpty.setText(R.string.no_playlist_in_the_list);
        // Picks both the URL and the parser below; a value other than the two handled cases starts
        // no fetch, so the progress bar stays.
        final String playlistsType = args.getString("playlists_type");
        TextFetchTask task = new TextFetchTask() {
            @Override
            protected void onTextLoaded(String htmlString) {
                PlaylistTask task = new PlaylistTask() {
                    @Override
                    protected void onPlaylists(ArrayList<PlaylistInfo> foundPlaylists, String cont) {
                        playlists.addAll(foundPlaylists);
                        continuation = cont;
                        progressBar.setVisibility(View.GONE);
                        // The empty view is swapped only after the first result, so a page with no
                        // playlists shows the "no playlist" message rather than the spinner.
                        listView.setEmptyView(emptyView);
                        resultAdapter.notifyDataSetChanged();
                    }
                };

                // Channel pages go to loadPlaylists and search pages to loadPlaylistsWithLayout
                // with true; the same split applies to every later page.
                switch (playlistsType) {
                    case "playlists_channel":
                        task.loadPlaylists(htmlString);
                        break;
                    case "playlists_search":
                        task.loadPlaylistsWithLayout(htmlString, true);
                        break;
                }

            }
        };
        switch (playlistsType) {
            case "playlists_channel":
                task.execute("https://www.youtube.com/channel/"
                        + args.get("channel_id") + "/playlists");
                break;
            case "playlists_search":
                // The search query comes from the host, so this case needs a SearchActivity; any
                // exception, a failed cast included, is printed and no first page is fetched.
                try {
                    task.execute("https://www.youtube.com/results?sp=EgIQAw%253D%253D&q="
                            + URLEncoder.encode(((SearchActivity)getActivity()).getQuery(), "UTF-8"));

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }


        // Inflated once and reused as the footer spinner for every next-page load; it is added
        // before each request and removed when that request ends.
        final View footerLayout = LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_search_next, listView, false);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Fire only when the last row is visible and the list is not empty.
                if (totalItemCount != 0 && listView.getLastVisiblePosition() == totalItemCount - 1) {
                    // The flag is set before the request starts, so further onScroll calls while
                    // the footer is showing skip this block.
                    if (!loadingMore && continuation != null) {
                        loadingMore = true;
                        listView.addFooterView(footerLayout);
                        new TextFetchTask() {

                            @Override
                            protected void onTextLoaded(String htmlString) {
                                try {
                                    // Only channel continuations are JSON that wraps markup in
                                    // "content_html"; search continuations are parsed as raw text,
                                    // so content stays null for them.
                                    String content = null;
                                    if (playlistsType.equals("playlists_channel")) {
                                        content = new JSONObject(htmlString).getString("content_html");
                                    }
                                    PlaylistTask task = new PlaylistTask() {

                                        @Override
                                        protected void onPlaylists(ArrayList<PlaylistInfo> foundPlaylists, String cont) {
                                            playlists.addAll(foundPlaylists);
                                            // A null cont from this page ends the paging, since
                                            // the scroll check needs a non-null continuation.
                                            continuation = cont;
                                            listView.removeFooterView(footerLayout);
                                            resultAdapter.notifyDataSetChanged();
                                            // Cleared last, after the footer is gone and the
                                            // adapter is refreshed, so the next scroll can request
                                            // another page.
                                            loadingMore = false;
                                        }
                                    };

                                    switch (playlistsType) {
                                        case "playlists_channel":
                                            task.loadPlaylists(content);
                                            break;
                                        case "playlists_search":
                                            task.loadPlaylistsWithLayout(htmlString, true);
                                            break;
                                    }

                                } catch (JSONException e) {
                                    // A parse failure ends the paging for this view, and the
                                    // footer spinner goes.
                                    e.printStackTrace();
                                    continuation = null;
                                    loadingMore = false;
                                    listView.removeFooterView(footerLayout);
                                }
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
                // For example, position 1 stays 1, position 5 becomes 4 and position 9 becomes 7;
                // every position from 12 up drops by 3, so position 15 reads playlists index 12.
                position = position - diff;

                Intent intent = new Intent(getContext(), PlaylistActivity.class);
                PlaylistInfo playlist = playlists.get(position);
                intent.putExtra("tracklist_type", "tracklist_youtube_playlist");
                intent.putExtra("playlist_name", playlist.getTitle());
                // The URL is built from the list id and the name extra gets the title, as the
                // extras are read elsewhere.
                intent.putExtra("playlist_url", PlaylistInfo.playlistUrl(playlist.getId()));
                startActivity(intent);
            }
        });



        return v;
    }
}
