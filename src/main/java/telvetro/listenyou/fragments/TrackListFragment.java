/*
 * Lists the tracks of one Playlist chosen by the "tracklist_type" argument: the library, the
 * current queue, a YouTube channel's videos, a YouTube playlist or a search. The network-backed
 * types fetch the first page with TextFetchTask, parse it with TrackListTask and hand the result
 * to appendTracks, which also stores the next-page URL. A scroll listener fetches later pages once
 * the last row is visible, and the loadingMore flag keeps only one such fetch running. Rows come
 * from a PlaylistTrackAdapter wrapped by AdmobExpressAdapterWrapper. A broadcast receiver redraws
 * the list on player, download and favourites events, and onResume swaps in the library or current
 * playlist when the application now holds a different instance.
 */
package telvetro.listenyou.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.clockbyte.admobadapter.expressads.AdmobExpressAdapterWrapper;

import free.musicplayer.floatingtube.tubemusic.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.SearchActivity;
import telvetro.listenyou.adapters.PlaylistTrackAdapter;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;
import telvetro.listenyou.tasks.TrackListTask;
import telvetro.listenyou.web.TextFetchTask;

public class TrackListFragment extends Fragment {
    private ListenYouApplication app;
    private ListView listView;
    private BaseAdapter trackAdapter;
    private Playlist playlist;
    /**
     * Set when a next-page fetch starts and cleared when its tracks arrive, so scroll events
     * during a request start no second one.
     */
    private boolean loadingMore;
    /**
     * Serves as the list's empty view while the first page loads, and is hidden once tracks
     * arrive.
     */
    private View loadingIndicator;
    private View emptyView;

    /**
     * Only redraws rows from the playlist already held; nothing is fetched again.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            trackAdapter.notifyDataSetChanged();
        }
    };

    /**
     * The next-page URL is stored before the tracks are added; a null URL from the parser ends
     * paging, because the scroll listeners fetch only while it is non-null.
     */
    private void appendTracks(String loadMoreUrl, ArrayList<Track> tracks) {
        playlist.setNextPageUrl(loadMoreUrl);
        playlist.addTracks(tracks);
        trackAdapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application is cached at attach time, since onCreateView reads its playlists and
        // service at once.
        app = (ListenYouApplication) getActivity().getApplication();
    }

    String[] adTestIds;            //Тестовые устройства
    AdmobExpressAdapterWrapper adWrapperAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_track_list, container, false);
        listView = rootView.findViewById(R.id.lvResults);
        loadingIndicator = rootView.findViewById(R.id.pbEmpty);
        emptyView = rootView.findViewById(R.id.vEmpty);

        ImageView emptyIcon = emptyView.findViewById(R.id.ivEmpty);
        TextView emptyText = emptyView.findViewById(R.id.tvEmpty);


        adTestIds = new String[]{getString(R.string.testDeviceID),
                "YOUR_TEST_DEVICE_ID"};

        adWrapperAdapter = new AdmobExpressAdapterWrapper(getActivity(), adTestIds){};

        //Список в зависимости от типа
        Bundle args = getArguments();
        String type = args.getString("tracklist_type");
        Log.e(type," : ");

        //Выбираем плейлист по типу
        if (type.equals("tracklist_library")) {
            Log.e("Yes "," : TRACKLIST_LIBRARY ");
            // The library view shows the application's shared library playlist, so changes made
            // elsewhere appear after a redraw.
            playlist = app.getLibraryPlaylist();
            emptyIcon.setImageResource(R.drawable.ic_empty_library);
            emptyText.setText(R.string.no_tracks_in_library);
            listView.setEmptyView(emptyView);
        }

        else if (type.equals("tracklist_videos_channel")) {
            Log.e("Yes "," : TRACKLIST_VIDEOS_CHANNEL ");
            playlist = new Playlist("_All_Videos");
            playlist.setUrl("https://www.youtube.com/channel/" +
                    args.getString("channel_id") + "/videos");
            listView.setEmptyView(loadingIndicator);

            new TextFetchTask() {
                @Override
                protected void onTextLoaded(String response) {
                    TrackListTask trackListTask = new TrackListTask(app) {
                        @Override
                        protected void onTracks(ArrayList<Track> tracks, String loadMoreUrl) {
                            // Once the first page arrives, the start URL is cleared and the empty
                            // view changes from the spinner to the empty message; paging then
                            // continues from the next-page URL alone.
                            playlist.setUrl(null);
                            loadingIndicator.setVisibility(View.GONE);
                            listView.setEmptyView(emptyView);
                            appendTracks(loadMoreUrl, tracks);
                        }
                    };

                    // In this branch the type is tracklist_videos_channel, so the else arm runs
                    // and loadTracks parses the page.
                    if(type.equals("tracklist_search")) {
                        trackListTask.loadTracksWithLayout(response, true);
                    } else {
                        trackListTask.loadTracks(response);
                    }

                }
            }.execute(playlist.getUrl());

            // A spinner row is added as a list footer while a next page loads and is removed when
            // that page arrives.
            View footerLayout =
                    LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_search_next, listView,
                            false);
            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, final int totalItemCount) {
                    if (totalItemCount == 0) return;
                    // Fires once the final row is on screen; with 27 rows, a fetch starts when row
                    // 26 becomes visible and no fetch is running.
                    if (listView.getLastVisiblePosition() == totalItemCount - 1 && !loadingMore) {
                        if (playlist.getNextPageUrl() != null) {
                            loadingMore = true;
                            listView.addFooterView(footerLayout);

                            new TextFetchTask() {
                                @Override
                                protected void onTextLoaded(String response) {
                                    try {

                                        TrackListTask trackListTask = new TrackListTask(app) {
                                            @Override
                                            protected void onTracks(ArrayList<Track> tracks, String loadMoreUrl) {
                                                loadingMore = false;
                                                listView.removeFooterView(footerLayout);
                                                appendTracks(loadMoreUrl, tracks);
                                            }
                                        };

                                        JSONObject jsonObject = null;

                                        // Next pages of non-search playlists arrive as JSON:
                                        // content_html holds the rows, and load_more_widget_html
                                        // is passed along so the parser can find the following
                                        // page.
                                        if (!playlist.getName().equals("_Search")) {
                                            jsonObject = new JSONObject(response);
                                            response = jsonObject.getString("content_html");
                                        }

                                        // For any playlist not named _Search, jsonObject was set
                                        // just above, so loadTracksPair receives both HTML parts.
                                        if (playlist.getName().equals("_Search"))
                                            trackListTask.loadTracksWithLayout(response, true);
                                        else if (jsonObject != null)
                                            trackListTask.loadTracksPair(response,
                                                    jsonObject.getString("load_more_widget_html"));
                                        else
                                            trackListTask.loadTracks(response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A next page that can't be read ends the paging, and
                                        // the footer spinner goes.
                                        playlist.setNextPageUrl(null);
                                        loadingMore = false;
                                        listView.removeFooterView(footerLayout);
                                    }
                                }
                            }.execute(playlist.getNextPageUrl());
                        }
                    }
                }
            });
        }

        else if (type.equals("tracklist_youtube_playlist")) {
            Log.e("Yes "," : TRACK LIST YOUTUBE PLAYLIST ");
            // The name and URL of the YouTube playlist come from the fragment arguments.
            String playlistName = args.getString("playlist_name");
            String playlistUrl = args.getString("playlist_url");
            playlist = new Playlist(playlistName);
            playlist.setUrl(playlistUrl);
            listView.setEmptyView(loadingIndicator);

            //Подключаем плейлист с интернета
            new TextFetchTask() {
                @Override
                protected void onTextLoaded(String response) {
                    TrackListTask trackListTask = new TrackListTask(app) {
                        @Override
                        protected void onTracks(ArrayList<Track> tracks, String loadMoreUrl) {
                            playlist.setUrl(null);
                            loadingIndicator.setVisibility(View.GONE);
                            listView.setEmptyView(emptyView);
                            appendTracks(loadMoreUrl, tracks);
                        }
                    };

                    // Here the type is tracklist_youtube_playlist, so loadTracks parses the first
                    // page.
                    if(type.equals("tracklist_search")) {
                        trackListTask.loadTracksWithLayout(response, true);
                    } else {
                        trackListTask.loadTracks(response);
                    }
                }
            }.execute(playlist.getUrl());

            View footerLayout =
                    LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_search_next, listView,
                            false);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, final int totalItemCount) {
                    if (totalItemCount == 0) return;
                    if (listView.getLastVisiblePosition() == totalItemCount - 1 && !loadingMore) {
                        if (playlist.getNextPageUrl() != null) {
                            loadingMore = true;
                            listView.addFooterView(footerLayout);

                            new TextFetchTask() {
                                @Override
                                protected void onTextLoaded(String response) {
                                    try {
                                        TrackListTask trackListTask = new TrackListTask(app) {
                                            @Override
                                            protected void onTracks(ArrayList<Track> tracks, String loadMoreUrl) {
                                                loadingMore = false;
                                                listView.removeFooterView(footerLayout);
                                                appendTracks(loadMoreUrl, tracks);
                                            }
                                        };

                                        JSONObject jsonObject = null;

                                        // As in the channel branch, a non-search next page is JSON
                                        // and only its content_html part holds the rows.
                                        if (!playlist.getName().equals("_Search")) {
                                            jsonObject = new JSONObject(response);
                                            response = jsonObject.getString("content_html");
                                        }

                                        if (playlist.getName().equals("_Search"))
                                            trackListTask.loadTracksWithLayout(response, true);
                                        else if (jsonObject != null)
                                            trackListTask.loadTracksPair(response,
                                                    jsonObject.getString("load_more_widget_html"));
                                        else
                                            trackListTask.loadTracks(response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // A next page that can't be read ends the paging, and
                                        // the footer spinner goes.
                                        playlist.setNextPageUrl(null);
                                        loadingMore = false;
                                        listView.removeFooterView(footerLayout);
                                    }
                                }
                            }.execute(playlist.getNextPageUrl());
                        }
                    }
                }
            });
        }

        else if (type.equals("tracklist_current")) {
            Log.e("Yes "," : TRACKLIST_CURRENT ");
            if (app.isServiceBound())
                playlist = app.getPlayerService().getPlaylist();
            emptyIcon.setImageResource(R.drawable.ic_empty_library);
            emptyText.setText(R.string.nothing_is_playing_now);
            listView.setEmptyView(emptyView);
        }

        else if (type.equals("tracklist_search")) {
            Log.e("Yes "," : TRACKLIST_SEARCH ");
            // The name "_Search" is what the scroll handler checks to parse next pages as HTML
            // instead of JSON.
            playlist = new Playlist("_Search");
            try {
                // The query is URL-encoded as UTF-8, so "a b" becomes "a+b"; if encoding throws,
                // the error is only logged and no URL is set.
                playlist.setUrl("https://www.youtube.com/results?q=" +
                        URLEncoder.encode(((SearchActivity) getActivity()).getQuery(), "UTF-8") +
                        "&sp=EgIQAQ%253D%253D");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            listView.setEmptyView(loadingIndicator);


            new TextFetchTask() {
                @Override
                protected void onTextLoaded(String response) {
                    TrackListTask trackListTask = new TrackListTask(app) {
                        @Override
                        protected void onTracks(ArrayList<Track> tracks, String loadMoreUrl) {
                            playlist.setUrl(null);
                            loadingIndicator.setVisibility(View.GONE);
                            listView.setEmptyView(emptyView);
                            appendTracks(loadMoreUrl, tracks);
                        }
                    };
                    // Here the type is tracklist_search, so search result pages are parsed with
                    // loadTracksWithLayout.
                    if(type.equals("tracklist_search")) {
                        trackListTask.loadTracksWithLayout(response, true);
                    } else {
                        trackListTask.loadTracks(response);
                    }
                }
            }.execute(playlist.getUrl());

            View footerLayout =
                    LayoutInflater.from(getContext()).inflate(R.layout.progress_bar_search_next, listView,
                            false);

            listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, final int totalItemCount) {
                    if (totalItemCount == 0) return;
                    if (listView.getLastVisiblePosition() == totalItemCount - 1 && !loadingMore) {
                        if (playlist.getNextPageUrl() != null) {
                            loadingMore = true;
                            listView.addFooterView(footerLayout);
                            new TextFetchTask() {
                                @Override
                                protected void onTextLoaded(String response) {
                                    try {

                                        TrackListTask trackListTask = new TrackListTask(app) {
                                            @Override
                                            protected void onTracks(ArrayList<Track> tracks, String loadMoreUrl) {
                                                loadingMore = false;
                                                listView.removeFooterView(footerLayout);
                                                appendTracks(loadMoreUrl, tracks);
                                            }
                                        };

                                        JSONObject jsonObject = null;

                                        // This playlist is named _Search, so its next pages skip
                                        // JSON parsing and go to loadTracksWithLayout as raw HTML.
                                        if (!playlist.getName().equals("_Search")) {
                                            jsonObject = new JSONObject(response);
                                            response = jsonObject.getString("content_html");
                                        }


                                        if (playlist.getName().equals("_Search"))
                                            trackListTask.loadTracksWithLayout(response, true);
                                        else if (jsonObject != null)
                                            trackListTask.loadTracksPair(response,
                                                    jsonObject.getString("load_more_widget_html"));
                                        else
                                            trackListTask.loadTracks(response);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }.execute(playlist.getNextPageUrl());
                        }
                    }
                }
            });
        }


        //Привязываем список к плейлисту
        trackAdapter = new PlaylistTrackAdapter(getActivity(),playlist);
        adWrapperAdapter.setAdapter(trackAdapter);
        adWrapperAdapter.d(20);
        adWrapperAdapter.b(7);
        adWrapperAdapter.c(3);
        // The ListView receives the ad wrapper rather than trackAdapter, so the list's row
        // positions include the rows the wrapper adds.
        listView.setAdapter(adWrapperAdapter);

        // Any of these broadcasts only redraws the rows through refreshReceiver; onDestroyView
        // unregisters it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("MEDIA_PREPARED");
        filter.addAction("STOP_SERVICE");
        filter.addAction("YOUTUBE_TRACK_IS_PREPARING");
        filter.addAction("DOWNLOAD_COMPLETE");
        filter.addAction("FAVOURITES_CHANGED");
        filter.addAction("action_preparing_complete");
        filter.addAction("action_end_title_restoring");
        getContext().registerReceiver(refreshReceiver, filter);
        return rootView;
    }

    /**
     * The library may have been reloaded in another order, and playback may have started, while
     * another screen was in front: the Library and Current tabs then show the lists as they are
     * now.
     */
    @Override
    public void onResume() {
        super.onResume();
        String type = getArguments().getString("tracklist_type");
        // The check compares references: if the library was reloaded into a new Playlist object,
        // or the service now holds a queue, now differs from playlist and the adapter is rebuilt;
        // the other types keep their own playlist.
        Playlist now = type.equals("tracklist_library") ? app.getLibraryPlaylist()
                : type.equals("tracklist_current") && app.isServiceBound() ? app.getPlayerService().getPlaylist() : playlist;
        if (now != playlist) {
            playlist = now;
            trackAdapter = new PlaylistTrackAdapter(getActivity(), playlist);
            adWrapperAdapter.setAdapter(trackAdapter);
            // The wrapper is told to redraw, since the ListView is attached to it and not to the
            // new adapter.
            adWrapperAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so each created view registers the receiver
        // once and removes it once.
        getContext().unregisterReceiver(refreshReceiver);
    }
}
