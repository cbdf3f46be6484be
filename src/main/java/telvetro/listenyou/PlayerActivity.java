/*
 * Runs the full-screen player on top of the application's shared MediaPlayerService.
 * updateTrackInfo reads the current playlist track and fills the title, times, seek bar, cover and
 * toggles. A Handler tick each second refreshes the position and counts down the sleep timer. The
 * "MEDIA_PREPARED" broadcast redraws the track, and "STOP_SERVICE" closes the screen. Dialogs add
 * the current track to ticked or new playlists, both in the application's list and in its library
 * store. Sleep-timer state is kept on the application and in its settings, so the toggle shows the
 * same state when the screen is opened again.
 */
package telvetro.listenyou;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import free.musicplayer.floatingtube.tubemusic.R;

import java.util.ArrayList;

import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;
import telvetro.listenyou.helpers.TrackUtils;

public class PlayerActivity extends AppCompatActivity {

    /**
     * Both the application and its player service are fetched once in onCreate, and every listener
     * below goes through them.
     */
    ListenYouApplication app;

    MediaPlayerService player;
    TextView currentPositionView;
    TextView durationView;
    TextView timeLeftView;
    TextView titleView;
    TextView timeToStopView;

    View prevButton;
    View nextButton;
    ToggleButton playToggle;
    ToggleButton favouriteToggle;
    ToggleButton shuffleToggle;
    ToggleButton repeatToggle;
    ToggleButton sleepTimerToggle;
    View playPauseBackground;
    SeekBar seekBar;
    NetworkImageView coverNetworkImage;
    ImageView coverImage;
    View addToPlaylistButton;

    /**
     * Holds the track taken when the add button is pressed, so both playlist dialogs act on that
     * track even if playback moves on.
     */
    Track trackToAdd;
    /**
     * Refreshed only by updateTrackInfo; updateProgress reads its duration on each tick.
     */
    Track currentTrack;
    Handler handler;
    /**
     * Time in milliseconds of the last ACTION_DOWN on the previous or next button, reset to 0 on
     * release; the tap test compares it against 2000 ms.
     */
    long lastTouchTime;
    /**
     * Shared by the previous and next buttons: true from ACTION_DOWN until ACTION_UP or
     * ACTION_CANCEL, and checked by the repeating seek runnable.
     */
    boolean seekHeld;
    /**
     * The seek runnable of the latest press, kept so that release can remove it from the handler.
     */
    Runnable seekRunnable;

    /**
     * Registered on the application context in onCreate and unregistered there in onDestroy;
     * redraws the whole track display when the service reports a prepared track.
     */
    BroadcastReceiver mediaPreparedReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {

            updateTrackInfo();

        }

    };

    BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            finish();

        }
    };

    /**
     * Reposts itself every 1000 ms until onDestroy removes it; because updateProgress takes 1000
     * off the sleep time on each run, this tick also drives that countdown.
     */
    Runnable progressTicker = new Runnable() {

        @Override
        public void run() {

            updateProgress();
            handler.postDelayed(this, 1000);

        }

    };

    /**
     * Rebuilds every part of the screen that depends on the current track; it is called once from
     * onCreate, after all views are found, and again on each MEDIA_PREPARED broadcast.
     */
    private void updateTrackInfo() {

        final Playlist playlist = player.getPlaylist();
        currentTrack = playlist.getCurrentTrack();
        int currentPosition = player.getCurrentPosition();
        // Position and duration are in milliseconds, the same unit formatDuration receives for the
        // sleep timer.
        int currentDuration = currentTrack.getDuration();

        titleView.setText(currentTrack.getTitle());
        currentPositionView.setText(TrackUtils.formatDuration(currentPosition));
        // For example, a duration of 200000 and a position of 50000 show 150000 as time left.
        timeLeftView.setText(TrackUtils.formatDuration(currentDuration - currentPosition));
        durationView.setText(TrackUtils.formatDuration(currentDuration));

        // Removing the listener before setChecked keeps the mirroring of the service state from
        // calling start or pause; the listener is attached again just after.
        playToggle.setOnCheckedChangeListener(null);
        playToggle.setChecked(player.isPlaying());
        playToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    player.start();
                } else {
                    player.pause();
                }

            }

        });


        // The heart is lit for type 1 or 2. Listeners are swapped the same way as for play, so
        // showing the state never adds to or removes from favourites.
        favouriteToggle.setOnCheckedChangeListener(null);
        favouriteToggle.setChecked(currentTrack.getType() == 1 ||
                currentTrack.getType() == 2);
        favouriteToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (isChecked) {
                    currentTrack.downloadToFavourites(app);
                } else {
                    // Unchecking during a download stops it first; either way the track and its
                    // files, a partial one included, leave the favourites.
                    if (currentTrack.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING) {
                        currentTrack.stopDownload(app, true);
                        currentTrack.removeFromFavourites(app);
                    } else {
                        currentTrack.removeFromFavourites(app);
                    }
                }

            }
        });

        // Only the preparing case disables play; the three other branches each enable both play
        // views.
        if (playlist.getStatus() == Playlist.Status.PREPARING ||
                currentTrack.getDownloadingStatus() == Track.DownloadingStatus.PREPARING_TO_DOWNLOAD) {

            disableControls();

        } else if (currentTrack.getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING) {

            playPauseBackground.setEnabled(true);
            playToggle.setEnabled(true);

        } else if (currentTrack.getType() == 2) {

            playPauseBackground.setEnabled(true);
            playToggle.setEnabled(true);

        } else {
            playPauseBackground.setEnabled(true);
            playToggle.setEnabled(true);
        }


        if (currentTrack.getType() == 2) {

            // Stored tracks show the cover saved next to the app's files
            coverNetworkImage.setVisibility(View.GONE);
            coverImage.setVisibility(View.VISIBLE);
            coverImage.setImageBitmap(BitmapFactory.decodeFile(getFilesDir().getPath() + "/" + player.getPlaylist().getCurrentTrack().getId() + ".jpg"));

        } else {

            // Any other type loads its cover by URL through a Volley ImageLoader built on the
            // application's shared request queue and bitmap cache.
            coverNetworkImage.setImageUrl(currentTrack.getImageUrl(), new ImageLoader(app.getRequestQueue(), app.getBitmapCache()));
            coverImage.setVisibility(View.GONE);
            coverNetworkImage.setVisibility(View.VISIBLE);
            favouriteToggle.setVisibility(View.VISIBLE);

        }

        // The range equals the track duration, so progress is the position in milliseconds.
        seekBar.setMax(currentDuration);
        seekBar.setProgress(currentPosition);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Releasing at the very end skips to the next track instead of seeking. For
                // example, with a max of 200000 and a release at 200000, playNext runs.
                if (seekBar.getProgress() == seekBar.getMax()) {
                    player.playNext();
                } else {
                    player.seekTo(seekBar.getProgress());
                }

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only drags update the labels here; the ticker's own setProgress calls pass
                // fromUser false, and the ticker writes the labels itself.
                if (fromUser) {
                    currentPositionView.setText(TrackUtils.formatDuration(progress));
                    timeLeftView.setText(TrackUtils.formatDuration(seekBar.getMax() - progress));
                }

            }

        });

    }

    /**
     * Called on each tick; rewrites the position labels and seek bar from the service position.
     */
    private void updateProgress() {

        int currentPosition = player.getCurrentPosition();
        int currentTimeLeft = currentTrack.getDuration() - currentPosition;

        currentPositionView.setText(TrackUtils.formatDuration(currentPosition));
        timeLeftView.setText(TrackUtils.formatDuration(currentTimeLeft));
        seekBar.setProgress(currentPosition);

        // Counts the sleep timer down once per tick
        if (app.getSleepTimeLeft() >= 1000) {
            // For example, 3000 becomes 2000 and the label shows it. Any value below 1000,
            // including the -1 set when the toggle is turned off, clears the label instead. The
            // real stop is done separately by stopTimerTask.
            app.setSleepTimeLeft(app.getSleepTimeLeft() - 1000);
            timeToStopView.setText(R.string.time_to_stop);
            timeToStopView.append(" ");
            timeToStopView.append(TrackUtils.formatDuration(app.getSleepTimeLeft()));
        } else {
            timeToStopView.setText("");
        }
    }

    /**
     * Only the play and pause views are disabled; previous and next stay usable.
     */
    private void disableControls() {

        playPauseBackground.setEnabled(false);
        playToggle.setEnabled(false);

    }

    /**
     * Posted with the sleep delay. It pauses through the application's service and unchecks the
     * toggle, whose listener then marks the timer off, clears the label and sets the time left to
     * -1.
     */
    final Runnable stopTimerTask = new Runnable() {
        @Override
        public void run() {
            app.getPlayerService().pause();
            sleepTimerToggle.setChecked(false);

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_player);

        app = (ListenYouApplication) getApplication();
        player = app.getPlayerService();

        coverNetworkImage = findViewById(R.id.nivImage);
        coverImage = findViewById(R.id.ivImage);
        seekBar = findViewById(R.id.sbPlayer);
        timeToStopView = findViewById(R.id.tvTimeToStop);
        addToPlaylistButton = findViewById(R.id.ivAddToPlaylist);

        final ArrayList<Playlist> checkedPlaylists = new ArrayList<Playlist>();
        ListView playlistList = new ListView(PlayerActivity.this);

        // On Add, a track of type 0 is saved to the library first, then appended to each ticked
        // playlist in memory and in the store.
        final AlertDialog addDialog = new AlertDialog.Builder(PlayerActivity.this)
                .setTitle(R.string.add_track_into_playlists)
                .setView(playlistList)
                .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (trackToAdd.getType() == 0) {
                            trackToAdd.saveToLibrary(app);
                        }

                        for (Playlist eachPlaylist : checkedPlaylists) {
                            eachPlaylist.addTrack(trackToAdd);
                            // The store is given trackToAdd at the index it has just taken, the
                            // last one, even if the playing track changed while the dialog was open.
                            app.getLibraryStore().insertTrackPlaylist(trackToAdd, eachPlaylist,
                                    eachPlaylist.size() - 1);
                        }

                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();


        // Row 0 is a header that opens the new-playlist dialog; row n shows the application's
        // playlist n−1. For example, 3 playlists give 4 rows.
        playlistList.setAdapter(new BaseAdapter() {

            final int headerType = 0;
            final int itemType = 1;

            @Override
            public int getCount() {
                return app.getPlaylists().size() + 1;
            }

            @Override
            public int getViewTypeCount() {
                return 2;
            }

            @Override
            public int getItemViewType(int position) {

                if (position == 0) {
                    return headerType;
                } else {
                    return itemType;
                }

            }

            @Override
            public Object getItem(int position) {
                return app.getPlaylists().get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {

                PlaylistHolder holder;

                // The header is inflated fresh on every call, never recycled, and builds its own
                // new-playlist dialog each time.
                if (getItemViewType(position) == headerType) {

                    convertView = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.list_item_header_add_track_into_playlists, parent, false);

                    View newPlaylistDialogContent = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.alert_dialog_fragment_playlists, parent, false);
                    final EditText newNameText = newPlaylistDialogContent.findViewById(R.id.etNewPlaylistsName);

                    final AlertDialog newPlaylistDialog = new AlertDialog.Builder(PlayerActivity.this)
                            .setView(newPlaylistDialogContent)
                            .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // The name is read from the shown dialog at click time.
                                    EditText name = ((AlertDialog) dialog).findViewById(R.id.etNewPlaylistsName);

                                    if (name != null) {

                                        String nameString = name.getText().toString();

                                        // Names of existing playlists and the two built-in names
                                        // are refused with a toast, and nothing is saved.
                                        if (app.getLibraryStore().playlistExists(nameString) ||
                                                nameString.equals("_Downloaded") ||
                                                nameString.equals("_Favourites")) {

                                            Toast.makeText(PlayerActivity.this, R.string.playlist_already_exists,
                                                    Toast.LENGTH_SHORT).show();

                                        } else {

                                            // As Add does, a track not yet in the library is
                                            // saved first, so that its link has a track id.
                                            if (trackToAdd.getType() == 0) {
                                                trackToAdd.saveToLibrary(app);
                                            }
                                            // The playlist is stored at an index equal to the
                                            // current list size, that is, at the end, and then
                                            // appended to the in-memory list.
                                            Playlist newPlaylist = new Playlist(nameString);
                                            app.getLibraryStore().insertPlaylist(newPlaylist, app.getPlaylists().size());
                                            app.getPlaylists().add(newPlaylist);
                                            // The link is inserted before addTrack, so its index
                                            // is newPlaylist.size() on an empty playlist, which is
                                            // 0.
                                            app.getLibraryStore().insertTrackPlaylist(trackToAdd, newPlaylist,
                                                    newPlaylist.size());
                                            newPlaylist.addTrack(trackToAdd);

                                            // Tells listeners of this action that the user
                                            // playlists have changed.
                                            sendBroadcast(new Intent("action_user_playlists_changed"));

                                        }

                                    }


                                }

                            })
                            .setNegativeButton(R.string.cancel, null)
                            .create();

                    // When the name field gains focus, the dialog window is told to keep the soft
                    // keyboard visible.
                    newNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            if (hasFocus) {

                                Window window = newPlaylistDialog.getWindow();

                                if (window != null) {

                                    window.setSoftInputMode(
                                            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                                    );

                                }

                            }

                        }
                    });

                    // Tapping the header closes the add dialog without applying its ticks and
                    // opens the new-playlist dialog.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            addDialog.dismiss();
                            newPlaylistDialog.show();

                        }
                    });

                } else {

                    // Playlist rows are recycled, with their views cached in a holder kept in the
                    // row's tag.
                    if (convertView == null) {

                        convertView = LayoutInflater.from(PlayerActivity.this).inflate(R.layout.list_item_add_track_into_playlists, parent, false);
                        holder = new PlaylistHolder(convertView);
                        convertView.setTag(holder);

                    } else {

                        holder = (PlaylistHolder) convertView.getTag();

                    }


                    Playlist playlist = app.getPlaylists().get(position - 1);
                    holder.titleText.setText(playlist.getName());

                    // The listener is replaced on every bind, so a recycled row maps to the
                    // playlist at its current position−1.
                    holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                            if (isChecked) {
                                checkedPlaylists.add(app.getPlaylists().get(position - 1));
                            } else {
                                checkedPlaylists.remove(app.getPlaylists().get(position - 1));
                            }

                        }
                    });

                    // A tap anywhere on the row clicks the checkbox, which fires the listener
                    // above.
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            holder.checkBox.performClick();
                        }
                    });

                }

                return convertView;

            }

            class PlaylistHolder {

                CheckBox checkBox;
                TextView titleText;

                PlaylistHolder(View row) {
                    checkBox = row.findViewById(R.id.cbSelected);
                    titleText = row.findViewById(R.id.tvTitle);
                }

            }


        });

        // Takes a snapshot of the playing track when the dialog opens.
        addToPlaylistButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                trackToAdd = player.getPlaylist().getCurrentTrack();
                addDialog.show();

            }
        });

        findViewById(R.id.btnClosePlayer).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });

        currentPositionView = findViewById(R.id.tvCurrentPosition);
        durationView = findViewById(R.id.tvDuration);
        timeLeftView = findViewById(R.id.tvTimeLeft);
        titleView = findViewById(R.id.tvTitlePlayer);

        prevButton = findViewById(R.id.btnPrev);
        nextButton = findViewById(R.id.btnNext);

        playToggle = findViewById(R.id.btnPlay);
        favouriteToggle = findViewById(R.id.btnFavourites);
        shuffleToggle = findViewById(R.id.btnShuffle);
        repeatToggle = findViewById(R.id.btnRepeat);
        playPauseBackground = findViewById(R.id.btnPlayPauseBg);
        titleView.setSelected(true);

        // Shuffle and repeat are set from the service before their listeners are attached, so the
        // first setChecked writes nothing back.
        shuffleToggle.setChecked(player.getShuffle());
        shuffleToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                player.setShuffle(isChecked);
            }

        });

        repeatToggle.setChecked(player.getRepeatOne());
        repeatToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                player.setRepeatOne(isChecked);
            }

        });

        // A short tap switches the track; holding for two seconds seeks by ten seconds every second
        prevButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Release or cancel ends the hold, and the flag stops any seek that is already
                // running.
                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    seekHeld = false;
                    // The seek of this press, pending or running, ends with it, and a cancelled
                    // gesture switches no track.
                    handler.removeCallbacks(seekRunnable);

                    // A tap is an ACTION_UP less than 2000 ms after the down. For example, a
                    // release at 800 ms plays the previous track, while one at 2500 ms only ends
                    // the seeking that began at 2000 ms.
                    if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - lastTouchTime < 2000) {
                        player.playPrevious();
                        // If the new track is still loading, play is disabled until the
                        // MEDIA_PREPARED refresh runs updateTrackInfo again.
                        if (player.getPlaylist().getCurrentTrack().isLoading()) {
                            disableControls();
                        }
                    }

                    lastTouchTime = 0;

                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    lastTouchTime = System.currentTimeMillis();
                    seekHeld = true;

                    // The first run comes at 2000 ms, then one every 1000 ms. Each steps back
                    // 10000, clamped at 0; for example, a position of 7000 seeks to 0.
                    handler.postDelayed(seekRunnable = new Runnable() {

                        @Override
                        public void run() {

                            if (seekHeld) {

                                int currentPosition = player.getCurrentPosition();

                                if (currentPosition - 10000 >= 0) {
                                    player.seekTo(currentPosition - 10000);
                                } else {
                                    player.seekTo(0);
                                }
                                handler.postDelayed(this, 1000);

                            } else {
                                // Once the hold has ended, the runnable stops rescheduling itself.
                                handler.removeCallbacks(this);
                            }

                        }

                    }, 2000);

                }

                // Returning true consumes every touch event, so no click handling runs on this
                // button.
                return true;

            }

        });

        // Mirrors the previous button, but steps forward and calls playNext on a tap.
        nextButton.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

                    seekHeld = false;
                    // The seek of this press, pending or running, ends with it, and a cancelled
                    // gesture switches no track.
                    handler.removeCallbacks(seekRunnable);

                    if (event.getAction() == MotionEvent.ACTION_UP && System.currentTimeMillis() - lastTouchTime < 2000) {
                        player.playNext();
                        if (player.getPlaylist().getCurrentTrack().isLoading()) {
                            disableControls();
                        }
                    }

                    lastTouchTime = 0;

                }

                if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    lastTouchTime = System.currentTimeMillis();
                    seekHeld = true;

                    handler.postDelayed(seekRunnable = new Runnable() {

                        @Override
                        public void run() {

                            if (seekHeld) {

                                int currentPosition = player.getCurrentPosition();

                                // The clamp uses the service's duration, not the track's. For
                                // example, a position of 195000 with a duration of 200000 seeks to
                                // 200000.
                                if (currentPosition + 10000 <= player.getDuration()) {
                                    player.seekTo(currentPosition + 10000);
                                } else {
                                    player.seekTo(player.getDuration());
                                }
                                handler.postDelayed(this, 1000);

                            } else {
                                handler.removeCallbacks(this);
                            }

                        }

                    }, 2000);

                }

                return true;

            }

        });

        // Runs only after every view used by updateTrackInfo has been found.
        updateTrackInfo();

        // Each receiver is later unregistered in onDestroy on the same context it was registered
        // with.
        app.registerReceiver(mediaPreparedReceiver, new IntentFilter("MEDIA_PREPARED"));
        registerReceiver(stopServiceReceiver, new IntentFilter("STOP_SERVICE"));

        handler = new Handler();
        // The first tick is posted, not run, so it happens after onCreate returns, when
        // timeToStopView has already been found.
        handler.post(progressTicker);

        sleepTimerToggle = findViewById(R.id.tbTimer);
        // isSleepTimerOn on the app marks an active sleep timer, so the toggle shows the state
        // carried over from a previous screen.
        sleepTimerToggle.setChecked(app.isSleepTimerOn());
        sleepTimerToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The state is written to the application before scheduling, so it outlives this
                // screen.
                app.setSleepTimerOn(isChecked);

                if (isChecked) {
                    // The saved delay is in milliseconds and defaults to 600000, the ten minutes
                    // that Settings shows before any pick. The same value seeds the countdown and
                    // schedules stopTimerTask.
                    app.setSleepTimeLeft(app.getSettings().getLong("stopPlayingTime", 600000));
                    timeToStopView.setText(R.string.time_to_stop);
                    timeToStopView.append(" ");
                    timeToStopView.append(TrackUtils.formatDuration(app.getSleepTimeLeft()));
                    // The same delay seeds both the countdown shown by the ticker and the pending
                    // stop.
                    handler.postDelayed(stopTimerTask, app.getSleepTimeLeft());


                } else {
                    timeToStopView.setText("");
                    handler.removeCallbacks(stopTimerTask);
                    // -1 is below the 1000 threshold, so updateProgress keeps the label empty.
                    app.setSleepTimeLeft(-1);
                }


            }
        });

        // A long press opens a picker of 1 to 60 minutes for the sleep delay.
        sleepTimerToggle.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {

                FrameLayout frameLayout = new FrameLayout(PlayerActivity.this);
                int padding = (int) getResources().getDimension(R.dimen.padding);
                frameLayout.setPadding(padding, padding, padding, padding);

                final NumberPicker picker = new NumberPicker(PlayerActivity.this);
                picker.setMaxValue(60);
                picker.setMinValue(1);

                frameLayout.addView(picker);

                picker.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // Milliseconds are converted to whole minutes. The 600000 default becomes 10.
                picker.setValue((int) (app.getSettings().getLong("stopPlayingTime", 600000) / 60000));

                // The picker is centred horizontally inside the padded frame.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) picker.getLayoutParams();
                params.gravity = Gravity.CENTER_HORIZONTAL;

                AlertDialog.Builder builder = new AlertDialog.Builder(PlayerActivity.this)
                        .setTitle(R.string.pick_time_in_minutes)
                        .setView(frameLayout)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The new delay of picker × 60000 ms, for example 5 → 300000,
                                // is saved. Unchecking the toggle cancels any pending stop, and
                                // checking it again schedules the new one, even when the toggle
                                // was already checked.
                                app.setSleepTimeLeft(picker.getValue() * 60 * 1000);
                                app.getSettings().edit().putLong("stopPlayingTime",
                                        app.getSleepTimeLeft()).apply();
                                sleepTimerToggle.setChecked(false);
                                sleepTimerToggle.setChecked(true);

                            }
                        })
                        .setNegativeButton(R.string.cancel, null);
                builder.show();

                // Consuming the long press keeps it from also toggling the button.
                return true;

            }
        });

    }

    /**
     * Stops the ticker and unregisters both receivers, each on the context that registered it.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        handler.removeCallbacks(progressTicker);
        app.unregisterReceiver(mediaPreparedReceiver);
        unregisterReceiver(stopServiceReceiver);

    }

}
