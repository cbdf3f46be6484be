/*
 * Shows the tracks of the user playlist picked in the activity. It lets the user rename the
 * playlist, add tracks from the current play list through a searchable pick dialog, remove or
 * drag-reorder tracks, and start playback from a row. onCreateView looks the playlist up by the
 * activity's selected index, so that index must be set before this fragment is shown. Every edit
 * is applied to both the in-memory Playlist and the application's library store. The inner
 * PlaylistTracksAdapter binds rows straight from that playlist. A broadcast receiver, registered
 * in onCreateView and unregistered in onDestroy, calls adapter.notifyDataSetChanged() when the
 * player service or downloads send one of the listed actions.
 */
package telvetro.listenyou.fragments.playlist;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.MainActivity;
import telvetro.listenyou.MediaPlayerService;
import telvetro.listenyou.SearchActivity;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;
import telvetro.listenyou.helpers.TrackUtils;
import telvetro.listenyou.helpers.recycler.DividerItemDecoration;
import telvetro.listenyou.helpers.recycler.ItemTouchAdapter;
import telvetro.listenyou.helpers.recycler.ItemTouchCallback;
import telvetro.listenyou.helpers.recycler.ItemTouchViewHolder;

/**
 * Плейлист фрагмент. Фрагмент, показывающий список треков, содержащихся в нем
 */

public class PlaylistFragment extends Fragment{
    /**
     * Set in onCreateView from the activity's selected index. Every adapter method reads it, so it
     * must be set before the adapter binds any row.
     */
    Playlist playlist;

    // ссылка на активити в котором находится фрагмент
    MainActivity activity;

    ListenYouApplication application;

    /**
     * Created in onCreateView. onResume and refreshReceiver call it without a null check, so they
     * rely on onCreateView having run first.
     */
    PlaylistTracksAdapter adapter;

    // Следит за строкой поиска в диалоге добавления треков
    TextWatcher searchWatcher;


    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView;

        // Получаем ссылку на активити, в которой находится данный фрагмент
        activity = (MainActivity) getActivity();
        // Получаем ссылку на экземпляр приложения, к которому все привязаны для глобального доступа
        application = (ListenYouApplication) activity.getApplication();

        // задаем текущий плейлист, на котором был сделан клик, получаем его из списка плейлистов
        playlist = application.getPlaylists().get(activity.getSelectedIndex());

        // Подключаем layout-файл к контейнеру
        View view = inflater.inflate(R.layout.fragment_user_playlist, container, false);

        // установка действия при получении сообщение от сервиса о готовности к воспроизведению или остановленности его
        IntentFilter intentFilter = new IntentFilter();
        // The receiver below treats all of these actions alike: any of them leads to the same
        // adapter.notifyDataSetChanged() call.
        intentFilter.addAction("MEDIA_PREPARED");
        intentFilter.addAction("STOP_SERVICE");
        intentFilter.addAction("YOUTUBE_TRACK_IS_PREPARING");
        intentFilter.addAction("DOWNLOAD_COMPLETE");
        intentFilter.addAction("FAVOURITES_CHANGED");
        intentFilter.addAction("action_preparing_complete");
        intentFilter.addAction("action_end_title_restoring");
        // Registered on the activity rather than the view, and paired with unregisterReceiver in
        // onDestroy.
        activity.registerReceiver(refreshReceiver, intentFilter);

        // Нажатие на кнопку <Назад>
        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            // Resets the selected index to -1 before showing the playlists list again, so no
            // playlist is left selected.
            @Override
            public void onClick(View view) {
                // задаем индекс выбранного плейлиста
                activity.setSelectedIndex(-1);
                // Возвращаем на экран список плейлистов
                activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, activity.getPlaylistsFragment()).commit();
            }
        });

        // Добавляем трек по нажатию на кнопку Добавить для вызова диалога добавления трека
        final View btnAddTrack = view.findViewById(R.id.btnAddTrack);

        // Находим текстовое поле, для того чтобы задать название плейлиста
        final TextView tvPlaylistName = view.findViewById(R.id.tvPlaylistName);

        // Список названий треков
        final ArrayAdapter<String> adapterAC = new ArrayAdapter<String>(activity, android.R.layout.select_dialog_multichoice);
        // список строится из текущего списка проигрывания
        Playlist mainPlaylist = application.getLibraryPlaylist();
        for (int i = 0; i < mainPlaylist.size(); i++)
            adapterAC.add(mainPlaylist.getTrack(i).getTitle());
        // Список выбранных треков
        final Playlist tempPlaylist = new Playlist("_Temp");

        recyclerView = view.findViewById(R.id.rvPlaylist);
        // используем нестандартный адаптер
        adapter = new PlaylistTracksAdapter();
        // The same adapter instance is handed to ItemTouchCallback below, which is how its
        // onItemMove can be reached during a drag.
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        ItemTouchHelper helper = new ItemTouchHelper(new ItemTouchCallback(adapter));
        helper.attachToRecyclerView(recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration(activity));

        // отображение в плейлисте текущего заголовка
        tvPlaylistName.setText(playlist.getName());

        // Диалоговое окно для добавления в плейлист
        LinearLayout linearLayoutAddToPlaylist = (LinearLayout) LayoutInflater.from(activity).inflate(R.layout.ll_add_to_playlist, container, false);
        ViewCompat.setElevation(linearLayoutAddToPlaylist, 2.1312308E09F);

        // Элементы окна, доступные при выполнении дальнейших действий
        // Кнопка Закрыть из диалога добавления треков
        final View btnClose = linearLayoutAddToPlaylist.findViewById(R.id.btnClose);
        // Поле для поиска в диалоге добавления треков
        final AutoCompleteTextView searchField = linearLayoutAddToPlaylist.findViewById(R.id.etSearch);

        // При нажатии на кнопку Закрыть
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first tap empties the query. A tap on an empty field drops focus, and the
                // focus listener below then hides the keyboard and this button.
                if (searchField.getText().length() > 0) searchField.setText("");
                else searchField.clearFocus();
            }
        });

        // При нажатии на поле Найти активируем кнопку Закрыть из диалога добавления треков
        searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // This listener is set only on searchField, so the id test always passes and
                // hasFocus alone picks the branch. Losing focus hides the keyboard and the close
                // button; gaining focus asks for the keyboard and shows the button.
                if (view.getId() == R.id.etSearch && !hasFocus) {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    btnClose.setVisibility(View.INVISIBLE);
                } else {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(view, 0);
                    btnClose.setVisibility(View.VISIBLE);
                }
            }
        });

        // обработка нажатия на кнопку "Поиск" в диалоговом окне добавления треков в плейлист
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;
                // Only the search action is consumed. Clearing focus then hides the keyboard
                // through the focus listener above.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchField.clearFocus();
                    handled = true;
                }
                return handled;
            }
        });

        // Список доступных треков во временном листе
        final ListView lvTemplistItems = linearLayoutAddToPlaylist.findViewById(R.id.lvTemplist);
        // Сообщение при пустом списке
        View emptyView = linearLayoutAddToPlaylist.findViewById(R.id.linear_layout_empty_downloaded);
        // Кнопка Перейти к поиску треков
        final View btnEmptyTemplist = emptyView.findViewById(R.id.btnEmptyTemplist);
        // The ListView shows emptyView, with its button leading to SearchActivity, whenever the
        // pick adapter has no rows.
        lvTemplistItems.setEmptyView(emptyView);

        // При нажатии на кнопку Редактировать заголовок плейлиста
        view.findViewById(R.id.btnRenamePlaylist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Строим диалоговое окно для задания имени плейлиста при его редактировании
                LayoutInflater inflater = LayoutInflater.from(getContext());
                View customView = inflater.inflate(R.layout.alert_dialog_fragment_playlists, container, false);

                final EditText etNewPlaylistsName = customView.findViewById(R.id.etNewPlaylistsName);

                TextView tvTitleAd = customView.findViewById(R.id.tvTitleAd);
                tvTitleAd.setText(R.string.rename_playlist);

                final AlertDialog renamePlaylistDialog = new AlertDialog.Builder(activity).setView(customView).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // rename receives the application as well as the typed text. The label is
                        // then read back from getName, so it shows the name the playlist holds
                        // after rename returns.
                        playlist.rename(application, etNewPlaylistsName.getText().toString());
                        tvPlaylistName.setText(playlist.getName());
                    }
                }).setNegativeButton(R.string.cancel, null).create();
                // Prefilled with the current name and fully selected on focus, so typing replaces
                // the old name.
                etNewPlaylistsName.setText(playlist.getName());
                etNewPlaylistsName.setSelectAllOnFocus(true);
                // показываем клавиатуру, когда поле получает фокус
                etNewPlaylistsName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        // Forces the soft keyboard to stay visible once the field takes focus;
                        // requestFocus after show below is what triggers this.
                        if (hasFocus) renamePlaylistDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                });
                renamePlaylistDialog.show();
                etNewPlaylistsName.requestFocus();
            }
        });

        // Диалоговое окно для добавления в плейлист
        final AlertDialog addTrackDialog = new AlertDialog.Builder(activity)
                        .setView(linearLayoutAddToPlaylist)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {

                                // Picks are appended in the order they sit in tempPlaylist. After
                                // each addTrack the new track is at size()-1: with three tracks
                                // already present, the first pick is stored at index 3 and the
                                // next at 4. Computing the index after addTrack keeps store
                                // positions matching playlist positions.
                                for (int j = 0; j < tempPlaylist.size(); j++) {

                                    Track track = tempPlaylist.getTrack(j);

                                    // добавляем трек к текущему плейлисту
                                    playlist.addTrack(track);
                                    // Сохраняем добавление трека в хранилище
                                    application.getLibraryStore().insertTrackPlaylist(track, playlist, playlist.size() - 1);
                                }

                                // Called once after all picks are saved, the same call the
                                // receiver and onResume make.
                                adapter.notifyDataSetChanged();

                                dialogInterface.dismiss();
                            }
                        })
                        .create();
        // Переход к поиску из диалогового окна добавления треков
        btnEmptyTemplist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pick dialog is closed before SearchActivity starts, so it is not left open
                // behind it.
                addTrackDialog.dismiss();
                Intent searchIntent = new Intent(activity, SearchActivity.class);
                startActivity(searchIntent);
            }
        });

        // При нажатии на кнопку Добавить трек UserPlaylist
        btnAddTrack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // очищаем список выбранных треков
                tempPlaylist.clear();

                // A new adapter for each opening takes a fresh snapshot of the current playlist
                // and writes picks into tempPlaylist, which was just cleared. Picks from an
                // earlier opening are therefore never added twice.
                final TrackSearchAdapter searchAdapter = new TrackSearchAdapter(activity, tempPlaylist);
                lvTemplistItems.setAdapter(searchAdapter);
                // Filtering once with the text already in the field makes the list match any query
                // left over from the previous opening.
                searchAdapter.getFilter().filter(searchField.getText());
                // The previous opening's watcher goes, so only this adapter follows the query.
                searchField.removeTextChangedListener(searchWatcher);
                searchField.addTextChangedListener(searchWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each edit of the query re-runs this adapter's filter, which rebuilds its match
                // list.
                searchAdapter.getFilter().filter(editable);
            }
        });

                addTrackDialog.show();
            }
        });

        // Если список пуст, отображаем сообщение об этом
        final View emptyUserPlaylistView = view.findViewById(R.id.linear_layout_empty_user_playlist);
        // Run once at creation so the first layout shows either the tracks or the empty message.
        // adapter.getItemCount() returns the playlist's size, so zero means an empty playlist.
        if (adapter != null && emptyUserPlaylistView != null) {
            if (adapter.getItemCount() == 0) {
                emptyUserPlaylistView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            } else {
                emptyUserPlaylistView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
            }
        }

            // The same empty-state toggle, registered on the adapter through
            // registerAdapterDataObserver(). Whenever the adapter calls the callback's onChanged(),
            // the choice between list and message is made again
            // from the playlist's size at that moment.
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                if (adapter != null && emptyUserPlaylistView != null) {
                    if (adapter.getItemCount() == 0) {
                        emptyUserPlaylistView.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    } else {
                        emptyUserPlaylistView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }
                }
            }

        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with registerReceiver in onCreateView.
        activity.unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Calls adapter.notifyDataSetChanged() on every resume, the same call made after broadcasts
        // and after the add dialog's OK.
        adapter.notifyDataSetChanged();
    }

    /**
     * Reads neither the action nor the extras; every intent matching the filter in onCreateView
     * leads to the same call.
     */
    BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            adapter.notifyDataSetChanged();
        }
    };
    /**
     * Адаптер списка треков плейлиста
     */

    class PlaylistTracksAdapter extends RecyclerView.Adapter implements ItemTouchAdapter {

        PlaylistTracksAdapter(){}

        /**
         * Inflates the row against the parent without attaching it. TrackViewHolder then looks up
         * the row's views once.
         */
        public TrackViewHolder createHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(activity);
            return new TrackViewHolder(inflater.inflate(R.layout.list_item_user_playlist_content, parent, false));
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createHolder(parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindTrack((TrackViewHolder) holder, position);
        }

        /**
         * Reads the track by position straight from playlist, so adapter positions and playlist
         * positions must stay in step. onItemMove and the remove menu change both together.
         */
        public void bindTrack(final TrackViewHolder holder, int position) {
            final Track track = playlist.getTrack(position);
            // информация о треке
            holder.titleView.setText(track.getTitle());
            // In the condition that follows, && binds tighter than ||. The spinner therefore shows
            // either for a track waiting to download, or when the service is bound, this playlist
            // is PREPARING and this position is its current index.
            holder.durationView.setText(TrackUtils.formatDuration(track.getDuration()));
            // отображение закачивающихся треков и треков, которые готовятся к проигрыванию
            if (track.getDownloadingStatus() == Track.DownloadingStatus.PREPARING_TO_DOWNLOAD || application.isServiceBound() && playlist.getStatus() == Playlist.Status.PREPARING && playlist.getCurrentIndex() == position)
                holder.preparingProgress.setVisibility(View.VISIBLE);
            else
                holder.preparingProgress.setVisibility(View.GONE);

            // A new PopupMenu is built on every bind, tied to this holder's menu button and to the
            // track bound now.
            final PopupMenu popup = new PopupMenu(activity, holder.menuButton);
            popup.inflate(R.menu.popup_menu_track_in_playlist);

            // обработчик нажатия на элемент всплывающего меню
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    switch (item.getItemId()) {

                        // Удалить трек из плейлиста
                        case R.id.menu_item_remove_track_from_playlist:
                            // isServiceBound is tested first, so the service is only queried when
                            // bound. Playback stops only if the service plays this very playlist
                            // object, is not STOPPED and its current track is this track object.
                            // In every other case the track is removed while playback goes on.
                            MediaPlayerService service = application.getPlayerService();
                            // При этом нужно остановить проигрывание, если удаляется текущий трек на проигрывании
                            if (application.isServiceBound() && service.getPlaylist() == playlist && service.getPlaylist().getStatus() != Playlist.Status.STOPPED && service.getPlaylist().getCurrentTrack() == track) {
                                service.stopPlayback();
                            }
                            // The store is updated before the in-memory removal. removeTrackAt
                            // uses the index from holder.getAdapterPosition(), and
                            // notifyDataSetChanged() then runs on this adapter.
                            application.getLibraryStore().deleteTrackPlaylist(track, playlist);
                            // удаляем трек из плейлиста
                            playlist.removeTrackAt(holder.getAdapterPosition());
                            notifyDataSetChanged();
                            return true;
                    }
                    return false;
                }
            });

            // Показ всплывающего меню трека
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.show();
                }
            });
            // Нажатие на трек
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.setSelectedIndex(holder.getAdapterPosition());
                    activity.getSupportFragmentManager().beginTransaction().replace(R.id.fragmentContent, activity.getLibraryFragment()).commit();
                }
            });
            // цветовое выделение проигрываемого трека
            MediaPlayerService mediaPlayerService = application.getPlayerService();
            // Rows are reused, so both branches set a colour. The highlight needs a bound service
            // playing this playlist object, a status other than STOPPED, and the holder's index
            // from getAdapterPosition() equal to the current index.
            if (application.isServiceBound() && mediaPlayerService.getPlaylist() == playlist && mediaPlayerService.getPlaylist().getStatus() != Playlist.Status.STOPPED && holder.getAdapterPosition() == playlist.getCurrentIndex())
                holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.primary));
            else
                holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.colorText));
            // нажатие на трек запускает проигрывание данного плейлиста с этого трека
            holder.rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The current index is set before playPlaylist, so playPlaylist sees the
                    // tapped row as current.
                    playlist.setCurrentIndex(holder.getAdapterPosition());
                    application.playPlaylist(playlist);
                }
            });
        }

        @Override
        public boolean onItemMove(int fromPosition, int toPosition) {
            // The store moves first, then the playlist, then notifyItemMoved(fromPosition,
            // toPosition) runs on this adapter. Both the store and the playlist get the same pair,
            // for example 0 to 2, so their orders stay equal.
            application.getLibraryStore().swapTrackPositions(playlist, fromPosition, toPosition);
            playlist.moveTrack(fromPosition, toPosition);
            notifyItemMoved(fromPosition, toPosition);
            return true;
        }

        @Override
        public int getItemCount() {
            // Also read by the empty-state toggle in onCreateView.
            return playlist.size();
        }

        /**
         * Хранение значений View для трек-айтема
         */

        class TrackViewHolder extends RecyclerView.ViewHolder implements ItemTouchViewHolder {
            /**
             * Views are looked up once per holder, so binding only sets values on them.
             */
            TextView titleView;
            TextView durationView;
            FrameLayout menuButton;
            ProgressBar preparingProgress;
            View rowView;

            TrackViewHolder(View view) {
                super(view);
                titleView = view.findViewById(R.id.tvTitle);
                durationView = view.findViewById(R.id.tvDuration);
                menuButton = view.findViewById(R.id.fl_open_menu);
                rowView = view;
                preparingProgress = view.findViewById(R.id.pb_preparing);
            }

            @Override
            public void onItemSelected() {
                // A light gray background while highlighted; onItemClear sets it back to
                // transparent.
                rowView.setBackgroundColor(Color.LTGRAY);
            }

            @Override
            public void onItemClear() {
                rowView.setBackgroundColor(Color.TRANSPARENT);
            }
        }
    }
}
