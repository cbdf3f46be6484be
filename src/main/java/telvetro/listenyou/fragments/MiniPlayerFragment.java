/*
 * Shows a compact player bar for the application's MediaPlayerService: the cover, the title, the
 * progress, a play/pause button, and next/previous buttons that seek when held. onCreateView
 * registers three broadcast receivers, then either fills the bar through refreshPlayback or hides
 * it, depending on whether the service is bound. A preparing broadcast disables play/pause, and a
 * prepared broadcast re-enables it and refreshes the bar. One Handler runs the once-a-second
 * progressUpdater loop and the hold-to-seek runnables. onDestroyView removes the progress loop and
 * unregisters the receivers, so the registrations in onCreateView and the removals there must stay
 * paired.
 */
package telvetro.listenyou.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.MediaPlayerService;
import telvetro.listenyou.PlayerActivity;
import telvetro.listenyou.helpers.TrackUtils;

public class MiniPlayerFragment extends Fragment {
    private ImageButton nextButton;
    private ImageButton rewindButton;
    private ImageButton playPauseButton;
    private ListenYouApplication app;
    private NetworkImageView remotePictureView;
    private View miniPlayerContainer;
    private TextView positionText;
    private ProgressBar progressBar;
    private TextView titleText;
    /**
     * Created in onCreateView on the main thread, so progressUpdater and the seek runnables run on
     * the UI thread and can touch the views directly.
     */
    private Handler handler;
    private ImageView localPictureView;

    /*
    * ниже обрабатываются нажатия и команды по проигрыванию и перемоткам
    * */

    boolean isSeeking;                 //Определяет пользуется ли сейчас пользователь прокруткой
    /**
     * Set at ACTION_DOWN and reset to 0 on release; the release compares the elapsed time against
     * 2000 ms.
     */
    long pressTime;                    //Для подсчета времени удержания
    /**
     * Holds only the latest posted seek, so a release can remove the pending or repeating run of
     * its own press.
     */
    Runnable seekRunnable;             //Перемотка, ждущая удержания или идущая
    /**
     * Syncs every control with the service's current track and play state. Callers invoke it only
     * while app.isServiceBound() is true, because it reads the playlist's current track
     * directly.
     */
    private void refreshPlayback() {
        // The service fetched here is captured by the touch listeners and runnables created below,
        // and every refresh installs fresh ones.
        final MediaPlayerService player = app.getPlayerService();


        //Кнопка воспроизведения
        if (player.isPlaying()) {
            playPauseButton.setImageResource(R.drawable.ic_mini_player_pause);
            // The click listener changes together with the icon, so a tap always does the opposite
            // of the current state; each listener swaps to the other after it acts.
            playPauseButton.setOnClickListener(pauseClickListener);
        } else {
            playPauseButton.setImageResource(R.drawable.ic_mini_player_play);
            playPauseButton.setOnClickListener(playClickListener);
        }


        //Обложка композиции
        if (player.getPlaylist().getCurrentTrack().isYoutubeTrack()) {
            localPictureView.setVisibility(View.INVISIBLE);
            remotePictureView.setVisibility(View.VISIBLE);
            remotePictureView.setImageUrl(player.getPlaylist().getCurrentTrack().getImageUrl(),
                    new ImageLoader(app.getRequestQueue(), app.getBitmapCache()));
        } else {
            localPictureView.setVisibility(View.VISIBLE);
            remotePictureView.setVisibility(View.INVISIBLE);
            // Local covers are read from the app's files directory as "<track id>.jpg", for
            // example filesDir/42.jpg for id 42; if decoding fails, decodeFile gives null and the
            // view shows nothing.
            localPictureView.setImageBitmap(BitmapFactory.decodeFile(
                    getContext().getFilesDir().getPath() + "/" +
                            player.getPlaylist().getCurrentTrack().getId() + ".jpg"));
        }



        //Кнопка перемотки
        nextButton.setOnTouchListener(new View.OnTouchListener() {                     //перемотка вперед
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    isSeeking = false;
                    // The seek of this press, pending or running, ends with it.
                    handler.removeCallbacks(seekRunnable);
                    // Releasing the button within 2000 ms of the press counts as a tap and
                    // switches to the next track. A longer hold only seeks and does not change the
                    // track, and a cancelled gesture changes nothing.
                    if (event.getAction() == MotionEvent.ACTION_UP && (System.currentTimeMillis() - pressTime) < 2000)  //Проверяем, отпустили ли кнопку раньше 2 секунд
                        //Если да, то переключаем на следующий трек
                        player.playNext();
                    pressTime = 0;
                }

                // The press posts a seek for 2000 ms later, and while held it repeats every 1000
                // ms; holding from t=0 to t=4.5 s seeks at 2, 3 and 4 s (+30 s in all), and the
                // release skips no track because the hold exceeded 2000 ms.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressTime = System.currentTimeMillis();
                    isSeeking = true;
                    //задержка
                    handler.postDelayed(seekRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isSeeking) {
                                //текущая позиция песни
                                int currentPosition = player.getCurrentPosition();
                                //если после перемотки не выходим за длину трека
                                if (currentPosition + 10000 <= player.getDuration()) {
                                    player.seekTo(currentPosition + 10000);
                                }
                                else {
                                    player.seekTo(player.getDuration());
                                }
                                handler.postDelayed(this, 1000);
                            } else {
                                // Reached only after a release cleared isSeeking; because there is
                                // no repost, the loop ends.
                                handler.removeCallbacks(this);
                            }
                        }
                    }, 2000);
                }
                // Returning true claims the whole gesture, so this view also receives the UP or
                // CANCEL event that ends the seek.
                return  true;
            }
        });



        rewindButton.setOnTouchListener(new View.OnTouchListener() {                     //перемотка назад
            @Override
            public boolean onTouch(final View v, MotionEvent event) {
                // Mirrors the next button: a tap under 2000 ms plays the previous track, and a
                // hold seeks back 10 s each second.
                if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
                    isSeeking = false;
                    handler.removeCallbacks(seekRunnable);
                    if (event.getAction() == MotionEvent.ACTION_UP && (System.currentTimeMillis() - pressTime) < 2000)
                        player.playPrevious();
                    pressTime = 0;
                }

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    pressTime = System.currentTimeMillis();
                    isSeeking = true;
                    handler.postDelayed(seekRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if (isSeeking) {
                                int currentPosition = player.getCurrentPosition();

                                // Clamped at the start: from 6000 ms the seek goes to 0 rather
                                // than -4000.
                                if ((currentPosition - 10000) >= 0) {
                                    player.seekTo(currentPosition - 10000);
                                } else {
                                    player.seekTo(0);
                                }
                                handler.postDelayed(this, 1000);
                            } else {
                                handler.removeCallbacks(this);
                            }
                        }
                    }, 2000);
                }

                return  true;
            }
        });



        //Название композиции
        titleText.setText(player.getPlaylist().getCurrentTrack().getTitle());
        titleText.setSelected(true);

        //Текущая позиция
        progressBar.setMax(player.getPlaylist().getCurrentTrack().getDuration());
        progressBar.setProgress(player.getCurrentPosition());
        positionText.setText(TrackUtils.formatDuration(player.getCurrentPosition()));

        miniPlayerContainer.setVisibility(View.VISIBLE);

        // Posts progressUpdater, which then reposts itself every second.
        handler.post(progressUpdater);
    }

    /**
     * Re-enables play/pause, which preparingReceiver disabled, and refreshes only while the
     * service is bound, because refreshPlayback reads the service without checking.
     */
    BroadcastReceiver mediaPreparedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playPauseButton.setEnabled(true);
            if (app.isServiceBound())
                refreshPlayback();
        }
    };

    /**
     * Pauses and flips the button to play at once, without waiting for a broadcast from the
     * service.
     */
    View.OnClickListener pauseClickListener = new View.OnClickListener() {        //Пауза
        @Override
        public void onClick(View v) {
            app.getPlayerService().pause();
            playPauseButton.setImageResource(R.drawable.ic_mini_player_play);
            playPauseButton.setOnClickListener(playClickListener);
        }
    };

    View.OnClickListener playClickListener = new View.OnClickListener() {          //Старт
        @Override
        public void onClick(View v) {
            app.getPlayerService().start();
            playPauseButton.setImageResource(R.drawable.ic_mini_player_pause);
            playPauseButton.setOnClickListener(pauseClickListener);
        }
    };

    /**
     * Repeats every 1000 ms until onDestroyView removes it; it updates only while the service is
     * bound and playing, so a paused track leaves the bar where it stopped.
     */
    Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            MediaPlayerService player = app.getPlayerService();
            if (app.isServiceBound() && player.isPlaying() &&
                    player.getCurrentPosition() <= progressBar.getMax()) {
                progressBar.setProgress(player.getCurrentPosition());
                positionText.setText(TrackUtils.formatDuration(player.getCurrentPosition()));
            }
            handler.postDelayed(this,1000);
        }
    };

    /**
     * Hides the bar when the service stops; a later MEDIA_PREPARED broadcast shows it again
     * through refreshPlayback.
     */
    BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            hideMiniPlayer();
        }
    };

    BroadcastReceiver preparingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            playPauseButton.setEnabled(false);
        }
    };

    /**
     * GONE also frees the bar's layout space, which INVISIBLE would keep.
     */
    void hideMiniPlayer() {
        miniPlayerContainer.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The application is cached here, before onCreateView, which needs it to check the service
        // binding.
        app = (ListenYouApplication) getActivity().getApplication();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_mini_player, container, false);

        remotePictureView = rootView.findViewById(R.id.niv_mini_player_picture);
        localPictureView = rootView.findViewById(R.id.iv_local_mini_player_picture);
        playPauseButton = rootView.findViewById(R.id.mini_player_btn_play_pause);
        nextButton = rootView.findViewById(R.id.mini_player_btn_next);
        rewindButton = rootView.findViewById(R.id.mini_player_btn_rev);
        progressBar = rootView.findViewById(R.id.pb_mini_player);
        positionText = rootView.findViewById(R.id.tvCurrentPostionPlayer);
        titleText = rootView.findViewById(R.id.tvTitlePlayer);
        miniPlayerContainer = rootView.findViewById(R.id.ll_mini_player);

        // A tap anywhere on the bar outside its buttons opens the full PlayerActivity.
        miniPlayerContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), PlayerActivity.class));
            }
        });

        handler = new Handler();
        // The actions are plain strings matched exactly against the broadcasts sent elsewhere;
        // onDestroyView unregisters all three.
        getContext().registerReceiver(mediaPreparedReceiver, new IntentFilter("MEDIA_PREPARED"));
        getContext().registerReceiver(stopServiceReceiver, new IntentFilter("STOP_SERVICE"));
        getContext().registerReceiver(preparingReceiver, new IntentFilter("YOUTUBE_TRACK_IS_PREPARING"));
        // With no bound service the bar starts hidden and appears on the first MEDIA_PREPARED
        // broadcast.
        if (app.isServiceBound())
            refreshPlayback();
        else
            hideMiniPlayer();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the progress loop so that it no longer updates views after they are destroyed.
        handler.removeCallbacks(progressUpdater);
        getContext().unregisterReceiver(mediaPreparedReceiver);
        getContext().unregisterReceiver(stopServiceReceiver);
        getContext().unregisterReceiver(preparingReceiver);
    }
}
