/*
 * Manages the user's playlists in a RecyclerView: adding through a name dialog, renaming and
 * deleting through a per-row popup menu, reordering by drag with each swap saved in the
 * DatabaseHelper, playing a playlist by tapping its row, and opening one in the library fragment.
 * The data lives both in the list from the application and in its library store; adding, deleting
 * and moving apply each change to both before the adapter is refreshed. A broadcast receiver
 * refreshes the rows when playlists change or media is prepared, which keeps the highlight on the
 * playing playlist current. When MainActivity already has a selected index, the fragment swaps
 * itself for the library fragment and builds no view.
 */
package telvetro.listenyou.fragments.playlists;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import free.musicplayer.floatingtube.tubemusic.R;

import java.util.ArrayList;
import java.util.Collections;

import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.MainActivity;
import telvetro.listenyou.MediaPlayerService;
import telvetro.listenyou.helpers.DatabaseHelper;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.recycler.DividerItemDecoration;
import telvetro.listenyou.helpers.recycler.ItemTouchAdapter;
import telvetro.listenyou.helpers.recycler.ItemTouchCallback;
import telvetro.listenyou.helpers.recycler.ItemTouchViewHolder;

public class PlaylistsFragment extends Fragment {
    /**
     * Filled from app.getPlaylists() only in the view-building branch; the adapter reads it for
     * the count, for binding and for moves.
     */
    ArrayList<Playlist> playlists;
    MainActivity mainActivity;
    /**
     * Stays null when the fragment redirects to the library fragment, which is why the receiver
     * checks it.
     */
    PlaylistAdapter adapter;
    ListenYouApplication app;

    /**
     * Registered in onCreateView and unregistered in onDestroy; it calls the adapter, once one is
     * built, on user playlist changes and on "MEDIA_PREPARED".
     */
    BroadcastReceiver playlistsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (adapter != null) adapter.notifyDataSetChanged();
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        app = (ListenYouApplication) mainActivity.getApplication();

        IntentFilter filter = new IntentFilter();
        filter.addAction("action_user_playlists_changed");
        filter.addAction("MEDIA_PREPARED");
        // Registration happens before the branch below, so either branch leaves a registered
        // receiver for onDestroy to remove.
        mainActivity.registerReceiver(playlistsChangedReceiver, filter);

        View v;
        // The open button sets a non-negative index before it shows the library fragment; while
        // the index stays that way, this fragment hands the container straight back to that
        // fragment and returns a null view.
        if (mainActivity.getSelectedIndex() >= 0) {
            v = null;
            mainActivity.getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.fragmentContent, mainActivity.getLibraryFragment())
                    .commit();
        } else {
            v = inflater.inflate(R.layout.fragment_playlists, container, false);
            final DatabaseHelper libraryStore = app.getLibraryStore();
            playlists = app.getPlaylists();

            RecyclerView recyclerView = v.findViewById(R.id.rvPlaylists);
            adapter = new PlaylistAdapter();
            recyclerView.setAdapter(adapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.addItemDecoration(new DividerItemDecoration(mainActivity));
            // ItemTouchCallback is given this adapter, which implements ItemTouchAdapter;
            // onItemMove below is where a move is persisted.
            ItemTouchHelper.Callback callback = new ItemTouchCallback(adapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);

            final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_fragment_playlists,
                    container, false);
            final EditText nameInput = dialogView.findViewById(R.id.etNewPlaylistsName);


            final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity)
                    .setView(dialogView).setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The field is looked up in the shown dialog; if it is missing,
                            // nothing is added and no refresh happens.
                            EditText etNewPlaylistsName = ((AlertDialog) dialog).findViewById(R.id.etNewPlaylistsName);
                            if (etNewPlaylistsName != null) {
                                String title = etNewPlaylistsName.getText().toString();
                                // Names already in the store and the two reserved names are
                                // refused with a toast, and nothing is written.
                                if (libraryStore.playlistExists(title)
                                        || title.equals("_Downloaded")
                                        || title.equals("_Favourites")) {
                                    Toast.makeText(mainActivity, R.string.playlist_already_exists, Toast.LENGTH_SHORT).show();
                                } else {
                                    Playlist playlist = new Playlist(title);
                                    // The store gets the current size as the position, so with 3
                                    // playlists the new one is stored at 3, the same index the add
                                    // below gives it.
                                    libraryStore.insertPlaylist(playlist, playlists.size());
                                    playlists.add(playlist);
                                }
                                // Runs after a refusal too; the refresh reaches the observer
                                // below, which switches between the empty layout and the list.
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }).setNegativeButton(R.string.cancel, null);
            // Built once per view and shown again on every button tap; the same input field is
            // reused and is not cleared between uses.
            final AlertDialog dialog = dialogBuilder.create();
            nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // The keyboard is forced up when the field gains focus; the button handler
                        // requests focus right after show, so the keyboard opens with the dialog.
                        Window window = dialog.getWindow();
                        if (window != null) {
                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                        }
                    }
                }
            });
            View fab = v.findViewById(R.id.btnAddPlaylist);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.show();
                    nameInput.requestFocus();
                }
            });



            final View emptyLayout = v.findViewById(R.id.linear_layout_empty_playlists);
            // Sets the starting visibility once; the observer below repeats the same choice on
            // later changes.
            if (adapter != null && emptyLayout != null) {
                if (adapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }
            }

            // Only notifyDataSetChanged calls onChanged here; notifyItemMoved from onItemMove goes
            // to onItemRangeMoved, which this observer does not override, and a move leaves the
            // count unchanged.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
                @Override
                public void onChanged() {
                    if (adapter != null && emptyLayout != null) {
                        if (adapter.getItemCount() == 0) {
                            emptyLayout.setVisibility(View.VISIBLE);
                            recyclerView.setVisibility(View.GONE);
                        } else {
                            emptyLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });
        }

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mainActivity.unregisterReceiver(playlistsChangedReceiver);
    }

    /**
     * Adapter over the playlists field; it also receives drag moves through
     * ItemTouchAdapter.onItemMove.
     */
    private class PlaylistAdapter extends RecyclerView.Adapter implements ItemTouchAdapter{


        public PlaylistAdapter() {
            super();
        }

        @Override
        public int getItemCount() {
            return playlists.size();
        }

        @Override
        public PlaylistViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return createPlaylistViewHolder(viewGroup, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindPlaylist((PlaylistViewHolder) holder, position);
        }
        /**
         * Each bind builds a new popup menu and new listeners that capture this row's Playlist
         * object, so actions work on the playlist shown at bind time instead of looking it up
         * again.
         */
        public void bindPlaylist(final PlaylistViewHolder holder, final int position) {
            final Playlist playlist = playlists.get(position);
            holder.nameView.setText(playlists.get(position).getName());
            // The count line is the resource text followed by a space and the size, so a playlist
            // of 12 tracks shows that text plus " 12".
            holder.trackCountView.setText(R.string.track_count);
            holder.trackCountView.append(" " + playlists.get(position).size());
            final PopupMenu menu = new PopupMenu(mainActivity, holder.menuButton);
            menu.inflate(R.menu.popup_menu_playlist);
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.menu_item_rename_playlist:

                            final View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.alert_dialog_fragment_playlists,
                                    (ViewGroup) holder.container.getParent(), false);
                            final EditText etText = dialogView.findViewById(R.id.etNewPlaylistsName);
                            TextView tvTitle = dialogView.findViewById(R.id.tvTitleAd);
                            tvTitle.setText(R.string.rename_playlist);
                            final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity)
                                    .setView(dialogView)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The rows are refreshed only when rename reports
                                            // success.
                                            if (playlist.rename(app, etText.getText().toString())) {
                                                notifyDataSetChanged();
                                            }

                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, null);
                            final AlertDialog renameDialog = builder.create();
                            etText.setText(playlist.getName());
                            etText.setSelectAllOnFocus(true);
                            etText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                @Override
                                public void onFocusChange(View v, boolean hasFocus) {
                                    if (hasFocus) {
                                        Window window = renameDialog.getWindow();
                                        if (window != null) {
                                            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                                        }
                                    }
                                }
                            });
                            renameDialog.show();
                            etText.requestFocus();
                            return true;

                        case R.id.menu_item_delete_playlist:
                            app.getLibraryStore().deletePlaylist(playlist);
                            // The store removes by object and the list removes by the holder's
                            // current adapter position, which can differ from the position
                            // captured at bind time after moves.
                            playlists.remove(holder.getAdapterPosition());
                            if (app.isServiceBound()) {
                                MediaPlayerService service = app.getPlayerService();
                                // Compared by reference: playback stops only when the service
                                // holds this same Playlist instance.
                                if (service.getPlaylist() == playlist) {
                                    service.stopPlayback();
                                }
                            }
                            notifyDataSetChanged();
                            return true;
                    }
                    return false;
                }
            });
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.show();
                }
            });
            holder.openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saving the adapter position makes onCreateView redirect to the library
                    // fragment for as long as the index stays non-negative.
                    mainActivity.setSelectedIndex(holder.getAdapterPosition());
                    mainActivity.getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragmentContent, mainActivity.getLibraryFragment())
                            .commit();
                }
            });
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap on an empty playlist does nothing; otherwise playback starts at the
                    // first track.
                    if (playlist.size() > 0) {
                        playlist.setCurrentIndex(0);
                        app.playPlaylist(playlist);
                    }

                }
            });


            MediaPlayerService service = app.getPlayerService();
            // The && chain checks the binding before touching service; a playlist counts as
            // playing only when it is the service's instance and not STOPPED, and such rows get
            // the primary color.
            boolean isListening = app.isServiceBound()
                    && service.getPlaylist() == playlist
                    && service.getPlaylist().getStatus() != Playlist.Status.STOPPED;
            if (isListening) {
                holder.nameView.setTextColor(ContextCompat.getColor(mainActivity, R.color.primary));

            } else {
                holder.nameView.setTextColor(ContextCompat.getColor(mainActivity, R.color.colorText));

            }

        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // The store swap runs before Collections.swap so both get calls still read the
            // playlists at their old positions; for example, a move from 0 to 2 swaps those two
            // playlists and leaves index 1 in place.
            app.getLibraryStore().swapPlaylistPositions(playlists.get(fromPosition),
                    fromPosition, playlists.get(toPosition), toPosition);
            Collections.swap(playlists, fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        /**
         * Inflates with the parent for layout params but does not attach, because RecyclerView
         * attaches the view itself.
         */
        public PlaylistViewHolder createPlaylistViewHolder(ViewGroup parent, int viewType) {
            return new PlaylistViewHolder(LayoutInflater
                    .from(mainActivity)
                    .inflate(R.layout.list_item_playlists_content, parent, false));
        }

        /**
         * Holds the row views; container is the whole item view, so a tap anywhere on the row that
         * no child button handles reaches the play listener.
         */
        public class PlaylistViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            TextView nameView;
            TextView trackCountView;
            FrameLayout menuButton;
            View container;
            ImageView openButton;

            public PlaylistViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.tvName);
                trackCountView = itemView.findViewById(R.id.tvTrackCount);
                menuButton = itemView.findViewById(R.id.fl_open_menu);
                container = itemView;
                openButton = itemView.findViewById(R.id.ivOpenPlaylist);
            }

            // Implements ItemTouchViewHolder methods
            @Override
            public void onItemSelected() {
                // The whole row turns light grey; onItemClear then sets a transparent background
                // rather than restoring any earlier color.
                container.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                // Clears the highlight set while dragging.
                container.setBackgroundColor(Color.TRANSPARENT);
            }

        }
    }


}
