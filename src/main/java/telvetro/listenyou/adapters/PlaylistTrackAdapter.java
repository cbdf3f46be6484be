/*
 * Binds the tracks of one Playlist to the shared row, and wires row clicks and a per-track popup
 * menu. A row's look depends on the track's download status, its type, and whether the player
 * service is bound while this playlist is PREPARING at this index. resolveTrackType, bindProgress,
 * bindTriangle and bindStatusIcon each repeat that same preparing test and have to stay in step. A
 * playlist named "_Library" shows a local jpg per track, and any other playlist loads a remote
 * image. Menu actions change the track through the application, the list refreshes when the popup
 * closes or a rename succeeds, and tapping a row sets the current index and asks the application
 * to play.
 */
package telvetro.listenyou.adapters;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.MediaPlayerService;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;
import telvetro.listenyou.helpers.TriangleShapeView;

public class PlaylistTrackAdapter extends BaseItemAdapter {

    /**
     * May be null: getCount then returns 0, so no position is ever bound and the other methods
     * never dereference it.
     */
    private Playlist playlist;

    public PlaylistTrackAdapter(Activity activity, Playlist playlist) {
        super(activity);
        this.playlist = playlist;
    }

    // получаем корректное значение типа трека
    private int resolveTrackType(int position) {
        // The checks run in priority order, so preparing beats downloading and downloading beats
        // type; a type 2 track with status DOWNLOADING resolves to 4, not 2.
        Track track = playlist.getTrack(position);
        int state;
        // трек готовится к скачиванию или воспроизведению
        if (track.getDownloadingStatus() == Track.DownloadingStatus.PREPARING_TO_DOWNLOAD
            || (((ListenYouApplication) activity.getApplication()).isServiceBound()
                && playlist.getStatus() == Playlist.Status.PREPARING && playlist.getCurrentIndex() == position)) {
            // State 1 hides the menu button in bindMenuButton.
            state = 1;
        } else if (track.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING) {
            state = 4;
        } else if (track.getType() == 2) {
            state = 2;
        } else if (track.getType() == 1) {
            state = 3;
        } else {
            // Any other type value, 0 included, falls through to state 0 and gets the default
            // menu.
            state = 0;
        }
        return state;
    }


    @Override
    public void bindThumbnail(final ImageView iv, int position) {
        // The name test is exact and case-sensitive; only the "_Library" playlist uses files
        // stored on the device.
        if (playlist.getName().equals("_Library")) {
            int id = playlist.getTrack(position).getId();
            // For a track with id 17 the path is the app files directory plus "/17.jpg".
            // decodeFile returns null for a missing or undecodable file, which leaves the view
            // visible but empty.
            String path = activity.getFilesDir().getPath() + "/" + id + ".jpg";
            iv.setImageBitmap(BitmapFactory.decodeFile(path));
            iv.setVisibility(View.VISIBLE);
        }
        else {
            iv.setImageDrawable(null);
            iv.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindNetworkImage(NetworkImageView niv, int position) {
        ListenYouApplication app = (ListenYouApplication) activity.getApplication();
        if (playlist.getName().equals("_Library")) {
            // Library rows clear and hide the remote image, so a recycled row does not keep a
            // picture from another playlist.
            niv.setImageDrawable(null);
            niv.setVisibility(View.GONE);
        }
        else {
            // A new ImageLoader per bind, sharing the application's request queue and bitmap
            // cache.
            niv.setImageUrl(playlist.getTrack(position).getImageUrl(), new ImageLoader(app.getRequestQueue(), app.getBitmapCache()));
            niv.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bindProgress(ProgressBar pb, int position) {
        ListenYouApplication app = (ListenYouApplication) activity.getApplication();
        // The same condition as state 1 in resolveTrackType: the spinner shows only while a track
        // is preparing.
        if (playlist.getTrack(position).getDownloadingStatus() == Track.DownloadingStatus.PREPARING_TO_DOWNLOAD
            || (app.isServiceBound()
                && playlist.getStatus() == Playlist.Status.PREPARING && playlist.getCurrentIndex() == position)) pb.setVisibility(View.VISIBLE);
        else pb.setVisibility(View.GONE);
    }

    @Override
    public void bindTriangle(TriangleShapeView tsv, int position) {
        Track track = playlist.getTrack(position);
        ListenYouApplication app = (ListenYouApplication) activity.getApplication();
        // трек готовится к скачиванию или воспроизведению
        if (track.getDownloadingStatus() == Track.DownloadingStatus.PREPARING_TO_DOWNLOAD
            || (app.isServiceBound()
                && playlist.getStatus() == Playlist.Status.PREPARING
                && playlist.getCurrentIndex() == position)) {
            // The triangle shows for the preparing, downloading, type 2 and type 1 cases, and is
            // hidden for type 0.
            tsv.setVisibility(View.VISIBLE);
        } else if (track.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING) {
            tsv.setVisibility(View.VISIBLE);
        } else if (track.getType() == 2) {
            tsv.setVisibility(View.VISIBLE);
        } else if (track.getType() == 1) {
            tsv.setVisibility(View.VISIBLE);
        } else if (track.getType() == 0) {
            tsv.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindTitle(TextView tv, int position) {
        // Set on every bind, before the color, so a recycled row always gets both.
        tv.setText(playlist.getTrack(position).getTitle());

        ListenYouApplication app = (ListenYouApplication) activity.getApplication();
        // service is only dereferenced after isServiceBound is true, because && short-circuits.
        MediaPlayerService service = app.getPlayerService();

        // если в списке текущий трек, тогда выделяем его цветом текста
        if (app.isServiceBound() && service.getPlaylist().getStatus() == Playlist.Status.PLAYING
            && service.getPlaylist() == playlist && service.isPlaying()
                && playlist.getCurrentIndex() == position) {
            // The highlight also needs the service's playlist to be this same Playlist object,
            // compared by reference, so an equal but separate playlist is never highlighted.
            tv.setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        }
        else tv.setTextColor(ContextCompat.getColor(activity, R.color.colorText));
    }

    @Override
    public void bindStatusIcon(ImageView statusIcon, int position) {
        Track track = playlist.getTrack(position);
        ListenYouApplication app = (ListenYouApplication) activity.getApplication();
        // трек готовится к скачиванию или воспроизведению
        if (track.getDownloadingStatus() == Track.DownloadingStatus.PREPARING_TO_DOWNLOAD
            || (app.isServiceBound()
                && playlist.getStatus() == Playlist.Status.PREPARING
                && playlist.getCurrentIndex() == position)) {
            // While preparing, the icon is hidden and the progress bar from bindProgress shows in
            // its place.
            statusIcon.setVisibility(View.GONE);
        } else if (track.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING) {
            // Downloading, type 2 and type 1 all show the same favourite icon.
            statusIcon.setImageResource(R.drawable.ic_favourite_track);
            statusIcon.setVisibility(View.VISIBLE);
        } else if (track.getType() == 2) {
            statusIcon.setImageResource(R.drawable.ic_favourite_track);
            statusIcon.setVisibility(View.VISIBLE);
        } else if (track.getType() == 1) {
            statusIcon.setImageResource(R.drawable.ic_favourite_track);
            statusIcon.setVisibility(View.VISIBLE);
        } else if (track.getType() == 0) {
            statusIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public void bindSubtitle1(TextView tv, int position) {
        tv.setText(playlist.getTrack(position).getSubtitle());
    }

    @Override
    public void bindSubtitle2(TextView tv, int position) {
        tv.setText(playlist.getTrack(position).getDetails());
    }

    // метод вывода диалогового окна - для переименования трека
    private void showRenameDialog(final Track track, ViewGroup parent) {
        // Reuses the playlist-name dialog layout and replaces its title with the rename text;
        // parent supplies layout params without attaching.
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.alert_dialog_fragment_playlists, parent, false);
        final EditText editText = dialogView.findViewById(R.id.etNewPlaylistsName);
        ((TextView) dialogView.findViewById(R.id.tvTitleAd)).setText(R.string.rename_track);

        final AlertDialog dialog = new AlertDialog.Builder(activity).setView(dialogView)
                                          .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int which) {
                                                // The new text goes to Track.rename together with
                                                // the application, and the list redraws only when
                                                // rename returns true.
                                                if (track.rename((ListenYouApplication) activity.getApplication(), editText.getText().toString())) {
                                                    notifyDataSetChanged();
                                                }
                                            }
                                        }).setNegativeButton(R.string.cancel, null)
                                          .create();
        // The field is filled with the current title, and select-all on focus means typing
        // replaces it.
        editText.setText(track.getTitle());
        editText.setSelectAllOnFocus(true);

        // When the field gains focus the soft keyboard is forced visible; getWindow can return
        // null, hence the check.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    Window window = dialog.getWindow();
                    if (window != null) {
                        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }

            }
        });

        dialog.show();
        // Focus is requested after show, so the dialog window exists when the listener asks for
        // it.
        editText.requestFocus();
    }

    @Override
    public void bindMenuButton(final FrameLayout fl, final int position, final ViewGroup parent) {

        // The state is worked out at bind time and captured by the click listener, so the menu
        // matches the state of the last getView for this row.
        final int trackType = resolveTrackType(position);
        // инициализируем мениБатон
        final ListenYouApplication app = (ListenYouApplication) activity.getApplication();
        final Track track = playlist.getTrack(position);


        if (trackType == 1) {
            // Preparing rows get no menu, and the return skips setting a listener; INVISIBLE keeps
            // the button's space.
            fl.setVisibility(View.INVISIBLE);
            return;
        } else {
            fl.setVisibility(View.VISIBLE);
        }
        fl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e("liTrackType ", " : " + trackType);
                // The popup is anchored on the button itself.
                PopupMenu popup = new PopupMenu(activity, fl);
                // States 0, 4, 2 and 3 each inflate their own menu resource; a popup with nothing
                // inflated still calls show.
                if (trackType == 0) {
                    popup.inflate(R.menu.popup_menu_track_default);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            Log.e("listenYouApplication ", " : " + app);
                            boolean isClicked = false;
                            switch (item.getItemId()) {
                                case R.id.menu_item_download_to_favourites:
                                    isClicked = true;
                                    track.downloadToFavourites(app);
                                    break;
                                case R.id.menu_item_watch_on_youtube:
                                    isClicked = true;
                                    track.watchOnYoutube(app);
                                    break;
                            }
                            // Returning true marks the item as handled; ids not listed return
                            // false.
                            return isClicked;
                        }
                    });
                } else if (trackType == 4) {
                    popup.inflate(R.menu.popup_menu_track_downloading);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean isClicked = false;
                            switch (item.getItemId()) {
                                case R.id.menu_item_watch_on_youtube:
                                    isClicked = true;
                                    track.watchOnYoutube(app);
                                    break;
                                case R.id.menu_item_stop_downloading:
                                    isClicked = true;
                                    // Downloading is stopped before the track is removed from
                                    // favourites.
                                    track.stopDownload(app, true);
                                    track.removeFromFavourites(app);
                                    break;
                            }
                            return isClicked;
                        }
                    });
                } else if(trackType == 2){
                    // Types 2 and 3 share watch, rename and restore-title actions, and differ only
                    // in the removal item.
                    popup.inflate(R.menu.popup_menu_track_downloaded);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean isClicked = false;
                            switch (item.getItemId()) {
                                case R.id.menu_item_watch_on_youtube:
                                    isClicked = true;
                                    track.watchOnYoutube(app);
                                    break;
                                case R.id.menu_item_rename_track:
                                    isClicked = true;
                                    // The rename dialog gets the list's parent for inflating its
                                    // layout.
                                    showRenameDialog(track, parent);
                                    break;
                                case R.id.menu_item_restore_track_title:
                                    isClicked = true;
                                    track.restoreTitle(app);
                                    break;
                                case R.id.menu_item_delete_track:
                                    isClicked = true;
                                    track.removeFromFavourites(app);
                                    break;
                            }
                            return isClicked;
                        }
                    });
                } else if (trackType == 3) {
                    popup.inflate(R.menu.popup_menu_track_favourite);
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            boolean isClicked = false;
                            switch (item.getItemId()) {
                                case R.id.menu_item_watch_on_youtube:
                                    isClicked = true;
                                    track.watchOnYoutube(app);
                                    break;
                                case R.id.menu_item_rename_track:
                                    isClicked = true;
                                    showRenameDialog(track, parent);
                                    break;
                                case R.id.menu_item_restore_track_title:
                                    isClicked = true;
                                    track.restoreTitle(app);
                                    break;
                                case R.id.menu_item_remove_from_fav:
                                    isClicked = true;
                                    track.removeFromFavourites(app);
                                    break;
                            }
                            return isClicked;
                        }
                    });
                }
                // Set for every state, so after any action, or none, the list redraws and rows
                // reflect whatever the actions changed.
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu popupMenu) {
                        notifyDataSetChanged();
                    }
                });
                popup.show();
            }
        });
    }

    @Override
    public void bindRootView(View view, final int position) {
        view.setOnClickListener(new View.OnClickListener() {
        @Override
            public void onClick(View view) {
                // The index is set before the application is asked to play the playlist.
                playlist.setCurrentIndex(position);
                ((ListenYouApplication) activity.getApplication()).playPlaylist(playlist);
            }
        });
    }

    @Override
    public int getCount() {
        // A null playlist yields an empty list rather than a crash.
        return (playlist == null ? 0 : playlist.size());
    }

    @Override
    public Object getItem(int position) {
        return playlist.getTrack(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they are not stable across changes to the playlist.
        return position;
    }

    /**
     * This and the next two overrides only delegate to BaseItemAdapter.
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return super.getView(position, convertView, parent);
    }
}
