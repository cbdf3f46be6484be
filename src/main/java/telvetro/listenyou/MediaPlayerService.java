/*
 * Runs a background music player for a Playlist's current track, which is either a local file in
 * the app's files directory or a YouTube stream whose URL is extracted when needed and cached on
 * the track. Playback is asynchronous: prepareTrack or fetchYoutubeTrack start the work, then
 * onPrepared starts the player, marks the playlist PLAYING, broadcasts MEDIA_PREPARED and posts
 * the media notification, and onCompletion moves on through playNext. The paused flag records a
 * user's own pause, and the headset, screen, call and audio-focus handlers read it to decide
 * whether to resume after their own interruptions. Notification buttons send Intents back to this
 * service, which onStartCommand routes through handleAction, while bound clients get the instance
 * itself through PlayerBinder. stopPlayback ends a session by cancelling the notification,
 * broadcasting STOP_SERVICE and stopping the service.
 */
package telvetro.listenyou;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.media.app.NotificationCompat.MediaStyle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.widget.MediaController;
import android.widget.Toast;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;

import free.musicplayer.floatingtube.tubemusic.R;

import java.util.Date;
import java.util.Random;

import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;
import telvetro.listenyou.helpers.TrackUtils;

public class MediaPlayerService extends Service implements AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {

    /**
     * Created by initPlayer from onCreate and set to null in onDestroy after release. isPlaying,
     * getCurrentPosition and the call listener check for null, but most other methods dereference
     * it directly.
     */
    public MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    public Playlist playlist;
    public Equalizer equalizer;
    /**
     * Set to true only by pause() or the noisy-audio receiver, and set to false by start().
     * Audio-focus gain, screen-on, unlock and call-idle resume playback only while it is false.
     */
    public boolean paused;
    /**
     * When set, playNext replays the current track instead of moving on, and so does playPrevious
     * within the first three seconds. It is checked before shuffle.
     */
    public boolean repeatOne;
    public boolean shuffle;
    /**
     * The last data source handed to the player: a stream URL for YouTube tracks or a file path
     * for local ones. Null means the YouTube track has no cached URL yet.
     */
    String source;
    ScreenStateReceiver screenReceiver;
    CallStateListener phoneStateListener;
    /**
     * Seeded from the current time in onCreate and used only by playRandomTrack.
     */
    public Random random;

    public ListenYouApplication app;

    /**
     * Pausing here also sets paused, so later focus, screen or call events do not restart playback
     * on their own after the audio output becomes noisy.
     */
    BroadcastReceiver noisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                paused = true;
                mediaPlayer.pause();
            }
        }
    };

    /**
     * Builds a notification button that sends an Intent with the given action back to this
     * service, where onStartCommand hands it to handleAction. Every button uses request code 1 and
     * no flags. The PendingIntents still stay distinct, because Intent matching compares the
     * action string.
     */
    private NotificationCompat.Action createNotificationAction(int icon, String title, String action) {

        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);

        intent.setAction(action);

        PendingIntent pendingIntent = PendingIntent.getService(getApplicationContext(), 1, intent, 0);

        NotificationCompat.Action.Builder builder =
                new NotificationCompat.Action.Builder(icon, title, pendingIntent);

        return builder.build();
    }

    /**
     * Matches action strings without regard to case. A null Intent, a missing action or an unknown
     * action does nothing.
     */
    private void handleAction(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();

        if (action.equalsIgnoreCase("action_play")) {
            start();
        } else if (action.equalsIgnoreCase("action_pause")) {
            pause();
        } else if (action.equalsIgnoreCase("action_previous")) {
            playPrevious();
        } else if (action.equalsIgnoreCase("action_next")) {
            playNext();
        } else if (action.equalsIgnoreCase("action_stop")) {
            stopPlayback();
        }
    }

    /**
     * Also stores the AudioManager that releaseAudioFocus later uses, so it must run first. Only
     * AUDIOFOCUS_REQUEST_GRANTED counts as success.
     */
    private boolean requestAudioFocus() {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /**
     * Picks any index from 0 to size-1, which may be the current one again. playNext and
     * playPrevious call it only after checking that the current index is below size, so the
     * playlist is not empty here. prepareTrack is called even for YouTube tracks, because it falls
     * back to fetchYoutubeTrack when no URL is cached.
     */
    private void playRandomTrack() {
        playlist.setCurrentIndex(random.nextInt(playlist.size()));

        prepareTrack();
    }

    /**
     * Example: with 5 tracks, index 3 has a next track and index 4 does not, so playNext wraps
     * from 4 to 0.
     */
    private boolean hasNextTrack() {
        return playlist.getCurrentIndex() < playlist.size() - 1;
    }

    private boolean hasPreviousTrack() {
        return playlist.getCurrentIndex() > 0;
    }

    /**
     * Stops the old track first, then plays whatever index the new playlist already has as
     * current.
     */
    public void setPlaylist(Playlist playlist) {
        mediaPlayer.stop();

        this.playlist = playlist;

        playCurrentTrack();
    }

    public void setRepeatOne(boolean repeatOne) {
        this.repeatOne = repeatOne;
    }

    public boolean getRepeatOne() {
        return repeatOne;
    }

    public void setShuffle(boolean shuffle) {
        this.shuffle = shuffle;
    }

    public boolean getShuffle() {
        return shuffle;
    }

    /**
     * Reads levels for equalizer bands 0 to 4 and the enabled flag from app settings, so app must
     * be assigned before this runs, as onCreate does. A band with no stored value gets level 0.
     * The Equalizer is attached to the new player's audio session with priority 0.
     */
    public void initPlayer() {
        if (!requestAudioFocus()) {
            stopPlayback();
        }

        mediaPlayer = new MediaPlayer();

        equalizer = new Equalizer(0, mediaPlayer.getAudioSessionId());
        equalizer.setBandLevel((short) 0, (short) app.getSettings().getInt("sp_audio_effect_equalizer_0", 0));
        equalizer.setBandLevel((short) 1, (short) app.getSettings().getInt("sp_audio_effect_equalizer_1", 0));
        equalizer.setBandLevel((short) 2, (short) app.getSettings().getInt("sp_audio_effect_equalizer_2", 0));
        equalizer.setBandLevel((short) 3, (short) app.getSettings().getInt("sp_audio_effect_equalizer_3", 0));
        equalizer.setBandLevel((short) 4, (short) app.getSettings().getInt("sp_audio_effect_equalizer_4", 0));
        equalizer.setEnabled(app.getSettings().getBoolean("sp_audio_effect_equalizer_enabled", false));

        // The partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(getApplicationContext(),
                PowerManager.PARTIAL_WAKE_LOCK);
        // This service is both listeners: onPrepared starts playback and onCompletion advances the
        // playlist.
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // Call state drives pausing and resuming; see CallStateListener. onDestroy stops listening.
        phoneStateListener = new CallStateListener();
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneManager != null) {
            telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }

    @Override
    public boolean canPause() {
        return false;
    }

    @Override
    public boolean canSeekBackward() {
        return false;
    }

    @Override
    public boolean canSeekForward() {
        return false;
    }

    /**
     * Returns whether the system granted the abandon request. onDestroy calls it after the player
     * has been released.
     */
    public boolean releaseAudioFocus() {
        int result = audioManager.abandonAudioFocus(this);
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == result;
    }

    /**
     * reset returns the player to its idle state. YouTube tracks go through fetchYoutubeTrack,
     * which reuses a cached stream URL or extracts one first. Local tracks are prepared directly.
     */
    public void playCurrentTrack() {
        mediaPlayer.reset();

        if (playlist.getCurrentTrack().isYoutubeTrack()) {
            fetchYoutubeTrack();
        } else {
            prepareTrack();
        }
    }

    /**
     * Stop and reset put the player back into the idle state even if it was playing, so
     * setDataSource is allowed. Local files are read from the files directory under the track id.
     * A YouTube track without a URL goes to fetchYoutubeTrack, which calls back here only once a
     * URL is set, so the two methods cannot loop. prepareAsync returns at once, and onPrepared
     * starts playback later.
     */
    public void prepareTrack() {
        mediaPlayer.stop();

        mediaPlayer.reset();

        if (playlist.getCurrentTrack().isYoutubeTrack()) {
            source = playlist.getCurrentTrack().getStreamUrl();
        } else {
            source = getFilesDir().getPath() + "/" + getPlaylist().getCurrentTrack().getId();
        }

        if (source == null) {
            fetchYoutubeTrack();
        } else {
            try {
                // When setting the data source fails, playback is stopped and the player is not
                // prepared.
                mediaPlayer.setDataSource(source);

                mediaPlayer.prepareAsync();
            } catch (Exception e) {
                e.printStackTrace();

                stopPlayback();
            }
        }

        // YouTube tracks of type 1 with no details yet have them loaded through the application.
        // showNotification shows these details as its subtext.
        if (playlist.getCurrentTrack().isYoutubeTrack() && playlist.getCurrentTrack().getType() == 1
                && playlist.getCurrentTrack().getDetails() == null) {
            playlist.getCurrentTrack().loadDetails((ListenYouApplication) getApplication());
        }
    }

    /**
     * Needs a network connection; without one it shows a toast and stops playback. It marks the
     * playlist PREPARING and broadcasts YOUTUBE_TRACK_IS_PREPARING before anything else, so
     * listeners see this state even when a cached URL lets prepareTrack run at once.
     */
    public void fetchYoutubeTrack() {
        if (((ListenYouApplication) getApplication()).isNetworkConnected()) {
            playlist.setStatus(Playlist.Status.PREPARING);
            sendBroadcast(new Intent("YOUTUBE_TRACK_IS_PREPARING"));

            if (playlist.getCurrentTrack().getStreamUrl() != null) {
                prepareTrack();
            } else {
                String youtubeLink = "http://youtube.com/watch?v=" + playlist.getCurrentTrack().getYtid();

                // The index is captured now because extraction finishes later. Example: extraction
                // starts for track 2 and the user skips to track 3. The URL is still saved on
                // track 2, but prepareTrack is not called, because 2 is no longer the current
                // index.
                final int position = playlist.getCurrentIndex();

                YouTubeExtractor extractor = new YouTubeExtractor(this) {
                    @Override
                    protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta meta) {
                        // The size check covers a playlist that shrank while extraction was
                        // running; a failed extraction counts as no usable stream.
                        if (playlist.size() > position) {
                            Track trackToChange = playlist.getTrack(position);

                            // pickBestStream chooses among the extracted formats. A null choice
                            // leads to the not-available toast.
                            YtFile stream = ytFiles == null ? null : TrackUtils.pickBestStream(ytFiles);

                            if (stream != null) {
                                trackToChange.setStreamUrl(stream.getUrl());
                                trackToChange.setDuration((int) (meta.b()) * 1000);

                                if (position == playlist.getCurrentIndex()) {
                                    prepareTrack();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.track_is_not_available, Toast.LENGTH_SHORT).show();

                                if (position == playlist.getCurrentIndex()) {
                                    // Only a failure for the track that is still current stops
                                    // playback. A failure for an older track just shows the toast.
                                    stopPlayback();
                                }
                            }
                        }
                    }
                };

                extractor.extract(youtubeLink, false, false);
            }
        } else {
            Toast.makeText(getApplicationContext(), R.string.network_connection_failed, Toast.LENGTH_SHORT).show();

            stopPlayback();
        }
    }

    @Override
    public int getAudioSessionId() {
        return mediaPlayer.getAudioSessionId();
    }

    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getCurrentPosition() {
        // Returns -1 once the player has been released, as after onDestroy.
        return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : -1;
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    /**
     * An index at or past the playlist size stops playback, as with index 0 on an empty playlist.
     * Otherwise repeatOne replays the current track, shuffle picks a random one, and normal order
     * advances by one or wraps from the last track to 0; for example, index 4 of 5 becomes 0.
     */
    public void playNext() {
        if (playlist.size() <= playlist.getCurrentIndex()) {
            stopPlayback();
        } else {
            if (repeatOne) {
                prepareTrack();
            } else if (shuffle) {
                playRandomTrack();
            } else {
                if (hasNextTrack()) {
                    playlist.setCurrentIndex(playlist.getCurrentIndex() + 1);
                    if (playlist.getCurrentTrack().isYoutubeTrack()) {
                        fetchYoutubeTrack();
                    } else {
                        prepareTrack();
                    }
                } else {
                    playlist.setCurrentIndex(0);
                    if (playlist.getCurrentTrack().isYoutubeTrack()) {
                        fetchYoutubeTrack();
                    } else {
                        prepareTrack();
                    }
                }
            }
        }
    }

    public void playPrevious() {
        // Uses the same range guard as playNext. In normal order it steps back one and wraps from
        // the first track to the last; for example, index 0 of 5 becomes 4.
        if (playlist.size() <= playlist.getCurrentIndex()) {
            stopPlayback();
        } else {
            // Past the first three seconds, "previous" restarts the current track
            if (mediaPlayer.getCurrentPosition() > 3000) {
                // A restart goes through fetchYoutubeTrack for YouTube tracks, which reuses the
                // track's cached URL if it has one.
                if (playlist.getCurrentTrack().isYoutubeTrack()) {
                    fetchYoutubeTrack();
                } else {
                    prepareTrack();
                }
            } else if (repeatOne) {
                prepareTrack();
            } else if (shuffle) {
                playRandomTrack();
            } else {
                if (hasPreviousTrack()) {
                    playlist.setCurrentIndex(playlist.getCurrentIndex() - 1);
                    if (playlist.getCurrentTrack().isYoutubeTrack()) {
                        fetchYoutubeTrack();
                    } else {
                        prepareTrack();
                    }
                } else {
                    playlist.setCurrentIndex(playlist.size() - 1);
                    if (playlist.getCurrentTrack().isYoutubeTrack()) {
                        fetchYoutubeTrack();
                    } else {
                        prepareTrack();
                    }
                }
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /**
     * Uses id 1, the same id showNotification posts under, so this removes the player
     * notification.
     */
    public void cancelNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }

    /**
     * Tolerates a null playlist and a null player, because it can run from initPlayer before
     * either exists and from onDestroy.
     */
    public void stopPlayback() {
        cancelNotification();

        if (playlist != null) {
            playlist.setStatus(Playlist.Status.STOPPED);
        }

        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }

        sendBroadcast(new Intent("STOP_SERVICE"));

        stopSelf();
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Rebuilt from scratch and posted under id 1 on each call, so it replaces the previous
     * notification. Callers invoke it after each play or pause change so that the middle button
     * matches the player. Swiping it away fires action_stop, and tapping it opens MainActivity as
     * a launcher entry.
     */
    public void showNotification() {
        MediaStyle mediaStyle = new MediaStyle();

        Intent intent = new Intent(getApplicationContext(), MediaPlayerService.class);
        intent.setAction("action_stop");
        PendingIntent stopPlaybackIntent =
                PendingIntent.getService(getApplicationContext(), 1, intent, 0);

        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(playlist.getCurrentTrack().getTitle())
                .setContentText(playlist.getCurrentTrack().getSubtitle())
                .setShowWhen(false)
                .setContentIntent(contentIntent)
                .setDeleteIntent(stopPlaybackIntent)
                .setOngoing(false)
                .setSubText(playlist.getCurrentTrack().getDetails())
                .setStyle(mediaStyle);

        mBuilder.addAction(createNotificationAction(R.drawable.ic_mini_player_prev,
                "Previous", "action_previous"));

        // The middle button depends on isPlaying at build time. This is why onPrepared builds the
        // notification only after calling start.
        if (mediaPlayer.isPlaying()) {
            mBuilder.addAction(createNotificationAction(R.drawable.ic_mini_player_pause,
                    "Pause", "action_pause"));
        } else {
            mBuilder.addAction(createNotificationAction(R.drawable.ic_mini_player_play,
                    "Play", "action_play"));
        }

        mBuilder.addAction(createNotificationAction(R.drawable.ic_mini_player_next,
                "Next", "action_next"));

        // Shows all three buttons (previous, play/pause, next) in the collapsed view.
        mediaStyle.setShowActionsInCompactView(0, 1, 2);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(1, mBuilder.build());
    }

    public Equalizer getEqualizer() {
        return equalizer;
    }

    /**
     * Transient and permanent losses pause without setting paused, so a later gain resumes
     * playback. Ducking lowers the volume to 10%, and the next gain restores full volume. A gain
     * with no player creates one through initPlayer.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mediaPlayer == null)
                    initPlayer();
                else if (!paused) {
                    mediaPlayer.start();
                }
                mediaPlayer.setVolume(1.0f, 1.0f);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                mediaPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mediaPlayer.pause();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mediaPlayer.setVolume(0.1f, 0.1f);
                break;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Advances through playNext, which also applies repeatOne and shuffle.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playNext();
        }
    }

    @Override
    public void onCreate() {
        // app is assigned before initPlayer because initPlayer reads the equalizer settings
        // through it. onDestroy unregisters the receivers registered here; the noisy receiver may
        // instead be unregistered earlier, in onTaskRemoved.
        super.onCreate();

        app = (ListenYouApplication) getApplication();

        initPlayer();

        random = new Random(new Date().getTime());

        registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));

        screenReceiver = new ScreenStateReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        registerReceiver(screenReceiver, filter);
    }

    /**
     * stopPlayback is called while mediaPlayer is still set, so it can stop the player before
     * release; its equalizer is released with it, and the field is then cleared so the null checks
     * in the listeners skip it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(screenReceiver);
        if (noisyReceiver != null) {
            unregisterReceiver(noisyReceiver);
        }
        TelephonyManager telephoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephoneManager != null) {
            telephoneManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }

        if (mediaPlayer != null) {
            stopPlayback();

            equalizer.release();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        // Uses the AudioManager that requestAudioFocus stored during onCreate.
        releaseAudioFocus();
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // Runs once prepareAsync completes. start comes before showNotification so that the
        // notification shows the Pause button.
        playlist.setStatus(Playlist.Status.PLAYING);

        player.start();

        sendBroadcast(new Intent("MEDIA_PREPARED"));

        showNotification();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification buttons and the notification's delete intent arrive here as action strings.
        // The return value keeps the base class's restart behaviour.
        handleAction(intent);

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * The noisy receiver is unregistered here and cleared, so onDestroy does not unregister it a
     * second time, which would throw IllegalArgumentException.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        cancelNotification();

        unregisterReceiver(noisyReceiver);
        noisyReceiver = null;
    }

    @Override
    public void pause() {
        // Does nothing when the player is not playing, so paused is set only by a pause that
        // really happened. The notification is then rebuilt to show Play.
        if (mediaPlayer.isPlaying()) {
            paused = true;
            mediaPlayer.pause();

            showNotification();
        }
    }

    @Override
    public void seekTo(int position) {
        mediaPlayer.seekTo(position);
    }

    @Override
    public void start() {
        // Does nothing when the player is already playing. It clears paused so the automatic
        // resume handlers work again, and it rebuilds the notification to show Pause.
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();

            paused = false;

            showNotification();
        }
    }

    /**
     * Pauses when the screen turns off and resumes when it turns on or the device is unlocked,
     * unless the user had paused or nothing is set to play. The screen's own pause leaves paused
     * unset, as a loss of audio focus does.
     */
    public class ScreenStateReceiver extends BroadcastReceiver {

        Context lastContext;

        @Override
        public void onReceive(Context context, Intent intent) {

            lastContext = context;

            if (intent != null && intent.getAction() != null) {
                if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                    if (!paused && playlist != null) start();
                } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                    if (isPlaying()) {
                        pause();
                        paused = false;
                    }
                } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    if (!paused && playlist != null) start();
                }
            }
        }
    }

    // Binder given to clients
    public final IBinder binder = new PlayerBinder();

    /**
     * getService returns the service instance itself to clients bound through onBind, so they call
     * its methods directly.
     */
    class PlayerBinder extends Binder {
        MediaPlayerService getService() {
            return MediaPlayerService.this;
        }
    }

    /**
     * Ringing and off-hook pause the player without touching paused, and idle restarts it unless
     * the user had paused. All events are ignored once the player has been released.
     */
    class CallStateListener extends PhoneStateListener {

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (mediaPlayer != null) {
                if (state == TelephonyManager.CALL_STATE_RINGING) {
                    mediaPlayer.pause();
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    if (!paused) {
                        mediaPlayer.start();
                    }
                } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    mediaPlayer.pause();
                }
            }

            super.onCallStateChanged(state, incomingNumber);
        }
    }
}
