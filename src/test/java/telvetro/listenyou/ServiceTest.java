/*
 * Checks MediaPlayerService: its notification buttons, how it reacts to audio focus, phone calls,
 * screen and noisy broadcasts, and the index arithmetic of next and previous. Tests start playback
 * through the inherited play helper on a playlist of downloaded tracks, then drive the service
 * directly. State is read from isPlaying, the playlist's current index and status, and the
 * notification with id 1 kept by the shadow NotificationManager. A notification tap is replayed by
 * taking the Intent saved in the action's PendingIntent and passing it to onStartCommand, as the
 * system would. A full stop is observed as the application unbinding the service.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Random;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;

/**
 * Jobs 12 and 13, and the rules of the player's next and previous
 */
public class ServiceTest extends AppTestCase {

    private Notification notification() {
        // The service posts its notification under id 1; this returns null once it has been
        // cancelled.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
    }

    /**
     * The host delivers a notification button's intent to the service
     */
    private void press(MediaPlayerService service, int action) {
        // Action indexes, as the tests below show: 0 previous, 1 play or pause, 2 next.
        Intent intent = shadowOf(notification().actions[action].actionIntent).getSavedIntent();
        service.onStartCommand(intent, 0, 1);
    }

    @Test
    public void notificationButtonsReachTheService() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Playback starts at index 0, so the notification title is the first track's.
        MediaPlayerService service = play(downloaded("_Temp", "One", "Two", "Three"), 0);
        assertEquals("One", shadowOf(notification()).getContentTitle());
        // While playing, the middle action offers Pause; once paused, its title turns to Play.
        assertEquals("Pause", notification().actions[1].title);

        press(service, 2);
        // Next is asynchronous, so the wait is for both playing again and the title naming the
        // second track.
        waitFor(() -> service.isPlaying() && "Two".equals(shadowOf(notification()).getContentTitle()));
        press(service, 0);
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);
        press(service, 1);
        assertFalse(service.isPlaying());
        assertEquals("Play", notification().actions[1].title);
        press(service, 1);
        assertTrue(service.isPlaying());

        // the notification's delete intent is the stop action
        service.onStartCommand(shadowOf(notification().deleteIntent).getSavedIntent(), 0, 1);
        // A stop unbinds the service, cancels the notification, marks the playlist STOPPED and
        // hides the main screen's mini player.
        waitFor(() -> !app.isServiceBound());
        assertNull(notification());
        assertEquals(Playlist.Status.STOPPED, service.getPlaylist().getStatus());
        assertEquals(View.GONE, main.findViewById(R.id.ll_mini_player).getVisibility());
    }

    @Test
    public void focusNoiseCallsAndTheScreenPauseAndResume() {
        MediaPlayerService service = play(downloaded("_Temp", "One"), 0);
        // Ducking lowers the volume to 0.1 instead of pausing, and a later gain restores full
        // volume.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(service.mediaPlayer).getLeftVolume(), 0.001);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(service.mediaPlayer).getLeftVolume(), 0.001);
        // Permanent and transient loss both pause, and the next gain resumes after either one.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());

        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing pauses. Off-hook followed by idle resumes, so the service remembers that it was
        // the call that paused it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertFalse(service.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(service.isPlaying());

        // Screen off pauses and user present resumes. The broadcasts are delivered on the main
        // looper, hence idleFor(0) before each check.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(0);
        assertFalse(service.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(0);
        assertTrue(service.isPlaying());

        // unplugged headphones pause for good: neither focus, the end of a call nor the screen resume
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idleFor(0);
        assertFalse(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertFalse(service.isPlaying());
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(0);
        assertFalse(service.isPlaying());
        // nor does the screen resume what the user paused
        service.start();
        service.pause();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        idleFor(0);
        assertFalse(service.isPlaying());
    }

    @Test
    public void aServiceWithNothingToPlayIgnoresTheScreenAndEndsCleanly() {
        // A service with no playlist to play.
        MediaPlayerService service = hostService();
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(0);
        assertFalse(service.isPlaying());
        // swiped away from the recent apps, then destroyed
        service.onTaskRemoved(null);
        service.onDestroy();
        assertNull(service.mediaPlayer);
    }

    @Test
    public void aTrackWhoseFileCannotBeOpenedStopsPlayback() {
        MediaPlayerService service = play(downloaded("_Temp", "One"), 0);
        Playlist playlist = new Playlist("_Temp");
        // The track gets id 9 and type 2, which the service cannot open as a file.
        Track gone = new Track("local9", "Gone", "1:00");
        gone.setId(9);
        gone.setType(2);
        playlist.addTrack(gone);
        // Playing a new playlist first unbinds the service. The unbind wait and the further second
        // of idle time give the failed open time to set STOPPED.
        app.playPlaylist(playlist);
        waitFor(() -> !app.isServiceBound());
        idleFor(1000);
        assertEquals(Playlist.Status.STOPPED, playlist.getStatus());
        assertFalse(service.isPlaying());
    }

    /**
     * Each step waits until playback has restarted, then reports the index the service moved to.
     */
    private static int next(MediaPlayerService service) {
        service.playNext();
        waitFor(service::isPlaying);
        return service.getPlaylist().getCurrentIndex();
    }

    private static int previous(MediaPlayerService service) {
        service.playPrevious();
        waitFor(service::isPlaying);
        return service.getPlaylist().getCurrentIndex();
    }

    @Test
    public void nextAndPreviousWrapAroundRepeatOneAndShuffle() {
        // Starting at index 1 of 3: next gives 2, next wraps to 0, previous wraps back to 2, and
        // previous gives 1.
        MediaPlayerService service = play(downloaded("_Temp", "One", "Two", "Three"), 1);
        assertEquals(2, next(service));
        assertEquals(0, next(service));
        assertEquals(2, previous(service));
        assertEquals(1, previous(service));

        // With repeat one on, both directions stay on the current index.
        service.setRepeatOne(true);
        assertEquals(1, next(service));
        assertEquals(1, previous(service));
        service.setRepeatOne(false);

        service.setShuffle(true);
        // Shuffle draws from service.random. Seeding it and a local Random with the same seed
        // makes the draws equal, and nextInt(3) is bounded by the three tracks.
        service.random = new Random(7);
        Random expected = new Random(7);
        assertEquals(expected.nextInt(3), next(service));
        assertEquals(expected.nextInt(3), previous(service));
    }

    @Test
    public void previousPastThreeSecondsRestartsTheTrack() {
        MediaPlayerService service = play(downloaded("_Temp", "One", "Two"), 1);
        // After 3.5 s into track 1, previous restarts it (position under one second) instead of
        // moving.
        idleFor(3500);
        assertEquals(1, previous(service));
        assertTrue(service.getCurrentPosition() < 1000);
        // Two seconds later the position is still under three seconds, so previous moves to index
        // 0.
        idleFor(2000);
        assertEquals(0, previous(service));
    }

    @Test
    public void aCurrentIndexPastTheEndStopsPlayback() {
        MediaPlayerService service = play(downloaded("_Temp", "One", "Two"), 1);
        // Removing the last track leaves the current index one past the end of a one-track list;
        // playNext then stops instead of wrapping to 0.
        service.getPlaylist().removeTrackAt(1);
        service.playNext();
        waitFor(() -> !app.isServiceBound());
        assertEquals(Playlist.Status.STOPPED, service.getPlaylist().getStatus());
        assertFalse(service.isPlaying());
    }
}
