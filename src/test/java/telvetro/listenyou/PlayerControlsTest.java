/*
 * Checks three player controls against a live playback service: the mini player on the main
 * screen, the full player screen, and the sleep timer set from the player and from Settings. Each
 * test first starts playback with play() on a list from downloaded(). It then builds the activity,
 * drives its views and reads results back from the service and the app. Timed behaviour is checked
 * by advancing the clock with idleFor() and pressing buttons with hold(). Each deadline is
 * bracketed by one check just before it and one just after.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.helpers.TrackUtils;

/**
 * Jobs 9 to 11: the mini player, the player screen and the sleep timer
 */
public class PlayerControlsTest extends AppTestCase {

    /**
     * Identifies a button's current icon by the resource id that its drawable was created from, as
     * recorded by Robolectric's shadow.
     */
    private static int icon(ImageButton button) {
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void miniPlayerShowsWhileBoundAndControlsPlayback() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        View mini = main.findViewById(R.id.ll_mini_player);
        // The mini player stays hidden until something plays.
        assertEquals(View.GONE, mini.getVisibility());
        MediaPlayerService service = play(downloaded("_Temp", "One", "Two", "Three"), 0);
        assertEquals(View.VISIBLE, mini.getVisibility());
        assertEquals("One", text(mini, R.id.tvTitlePlayer));

        ImageButton playPause = main.findViewById(R.id.mini_player_btn_play_pause);
        assertEquals(R.drawable.ic_mini_player_pause, icon(playPause));
        playPause.performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_mini_player_play, icon(playPause));
        playPause.performClick();
        assertTrue(service.isPlaying());
        assertEquals(R.drawable.ic_mini_player_pause, icon(playPause));

        View next = main.findViewById(R.id.mini_player_btn_next);
        // Next and previous are driven as a press and release, a touch down followed by a touch
        // up.
        touch(next, MotionEvent.ACTION_DOWN);
        touch(next, MotionEvent.ACTION_UP);
        waitFor(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        assertEquals("Two", text(mini, R.id.tvTitlePlayer));
        View previous = main.findViewById(R.id.mini_player_btn_rev);
        // Pressed right after the next track starts, previous goes back to index 0 here.
        touch(previous, MotionEvent.ACTION_DOWN);
        touch(previous, MotionEvent.ACTION_UP);
        waitFor(service::isPlaying);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        // held for three seconds: two jumps of ten seconds, and no change of track
        idleFor(2000);
        // If playback runs through the hold, 2000 ms idle plus 3000 ms of play plus two 10000 ms
        // jumps gives about 25000. That clears the 23000 bound.
        hold(next, 3000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.getCurrentPosition() >= 23000);
        idleFor(2000);
        // A two-second hold of previous moves the position back below 23000, again without leaving
        // the first track.
        hold(previous, 2000);
        assertTrue(service.getCurrentPosition() < 23000);
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        mini.performClick();
        // Tapping the mini player's body opens the full player screen.
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playerScreenShowsTheTrackAndDrivesTheService() {
        MediaPlayerService service = play(downloaded("_Temp", "One", "Two", "Three"), 1);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().visible().get();
        // "Two" is at index 1, and its length shows as "01:01", which matches the 61000 ms used
        // for the time left below.
        assertEquals("Two", text(player.findViewById(android.R.id.content), R.id.tvTitlePlayer));
        assertEquals("01:01", text(player.findViewById(android.R.id.content), R.id.tvDuration));
        assertEquals(View.VISIBLE, player.findViewById(R.id.ivImage).getVisibility());
        assertEquals(View.GONE, player.findViewById(R.id.nivImage).getVisibility());
        idleFor(5000);
        assertEquals("00:05", text(player.findViewById(android.R.id.content), R.id.tvCurrentPosition));
        // The time left is checked against the service's own position, so the label must follow
        // that formula however far playback has moved.
        assertEquals(TrackUtils.formatDuration(61000 - service.getCurrentPosition()),
                text(player.findViewById(android.R.id.content), R.id.tvTimeLeft));

        // The play toggle starts checked while playing, and each click flips both the toggle and
        // the service.
        ToggleButton playToggle = player.findViewById(R.id.btnPlay);
        assertTrue(playToggle.isChecked());
        playToggle.performClick();
        assertFalse(service.isPlaying());
        playToggle.performClick();
        assertTrue(service.isPlaying());

        // past three seconds, previous plays the track again from the start
        touch(player.findViewById(R.id.btnPrev), MotionEvent.ACTION_DOWN);
        touch(player.findViewById(R.id.btnPrev), MotionEvent.ACTION_UP);
        waitFor(service::isPlaying);
        assertEquals(1, service.getPlaylist().getCurrentIndex());
        // The track restarts, so the index stays at 1 and the position falls under 3000 ms.
        assertTrue(service.getCurrentPosition() < 3000);
        touch(player.findViewById(R.id.btnNext), MotionEvent.ACTION_DOWN);
        touch(player.findViewById(R.id.btnNext), MotionEvent.ACTION_UP);
        // From index 1, next reaches "Three", the last track.
        waitFor(() -> service.isPlaying() && "Three".equals(text(player.findViewById(android.R.id.content), R.id.tvTitlePlayer)));

        // the seek bar dragged to its end plays the next track, here the first again
        SeekBar seekBar = player.findViewById(R.id.sbPlayer);
        // Only onStopTrackingTouch is fired, so the seek acts on release. At the end of the last
        // track, playback moves on to index 0.
        seekBar.setProgress(seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == 0);

        ((ToggleButton) player.findViewById(R.id.btnShuffle)).performClick();
        ((ToggleButton) player.findViewById(R.id.btnRepeat)).performClick();
        // The two toggles set the service's shuffle and repeat-one flags.
        assertTrue(service.getShuffle());
        assertTrue(service.getRepeatOne());

        player.findViewById(R.id.btnClosePlayer).performClick();
        assertTrue(player.isFinishing());
        PlayerActivity second = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        // A second player screen must finish itself when it receives the "STOP_SERVICE" broadcast.
        app.sendBroadcast(new Intent("STOP_SERVICE"));
        waitFor(second::isFinishing);
    }

    /**
     * Picks the minutes in the timer's dialog
     */
    private static void pickMinutes(int minutes) {
        // Takes the latest dialog, so it must be called right after the action that opens the
        // timer dialog.
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(minutes);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // idleFor(0) runs the work posted by the positive button before the caller checks the
        // result.
        idleFor(0);
    }

    @Test
    public void sleepTimerPausesPlaybackFromThePlayerAndFromSettings() {
        MediaPlayerService service = play(downloaded("_Temp", "One", "Two"), 0);
        // before any pick, the timer runs for the ten minutes that Settings shows
        SettingsActivity unpicked = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        // The label shows the ten-minute default. The stop at 600000 ms is bracketed by 599000 ms,
        // still playing, and 601000 ms, paused.
        assertEquals("Stop playing after 10 min", text(unpicked.findViewById(android.R.id.content), R.id.tvStopPlayingAfter));
        Switch unpickedSwitch = unpicked.findViewById(R.id.switchStopAfter);
        unpickedSwitch.performClick();
        idleFor(599000);
        assertTrue(service.isPlaying());
        idleFor(2000);
        assertFalse(service.isPlaying());
        // Playback is restarted by hand before each following part, because each fired timer
        // leaves it paused.
        service.start();

        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().visible().get();
        ToggleButton timer = player.findViewById(R.id.tbTimer);
        // a time picked while the timer runs starts it anew with that time
        timer.performClick();
        // The click starts the timer and the long click opens the picker. Picking 2 minutes stores
        // 120000 ms, that is 2 × 60000.
        timer.performLongClick();
        pickMinutes(2);
        assertEquals(120000, app.getSettings().getLong("stopPlayingTime", 0));
        assertTrue(timer.isChecked());
        assertTrue(app.isSleepTimerOn());
        // Still playing at 119000 ms and paused by 121000 ms shows that the two-minute pick, not
        // the ten-minute default, now governs the stop.
        idleFor(119000);
        assertTrue(service.isPlaying());
        idleFor(2000);
        assertFalse(service.isPlaying());
        // When the timer fires, both the toggle and the app's timer flag reset.
        assertFalse(timer.isChecked());
        assertFalse(app.isSleepTimerOn());

        service.start();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get();
        Switch stopAfter = settings.findViewById(R.id.switchStopAfter);
        // The switch is off again because the player's timer has already fired.
        assertFalse(stopAfter.isChecked());
        settings.findViewById(R.id.ll_stop_playing_after).performClick();
        // Picking a time from Settings also turns the switch on, and a 1-minute pick pauses
        // playback by 61000 ms.
        pickMinutes(1);
        assertTrue(stopAfter.isChecked());
        idleFor(61000);
        assertFalse(service.isPlaying());
        assertFalse(stopAfter.isChecked());

        service.start();
        stopAfter.performClick();
        assertTrue(app.isSleepTimerOn());
        // The switch is turned on first, so this 2-minute pick arrives while a timer is running.
        // Playback still running at 119000 ms shows that the earlier stop was replaced.
        settings.findViewById(R.id.ll_stop_playing_after).performClick();
        pickMinutes(2);
        idleFor(119000);
        assertTrue(service.isPlaying());
        idleFor(2000);
        assertFalse(service.isPlaying());
        assertFalse(stopAfter.isChecked());
        assertFalse(app.isSleepTimerOn());

        // the switch of a settings screen opened later cancels the stop that this one posted
        service.start();
        stopAfter.performClick();
        Switch later = Robolectric.buildActivity(SettingsActivity.class).setup().visible().get().findViewById(R.id.switchStopAfter);
        // A Settings screen opened later shows its switch on while the timer runs.
        assertTrue(later.isChecked());
        later.performClick();
        // Switching off on the later screen cancels the stop: 121000 ms is past the two minutes
        // last picked, and playback still runs.
        idleFor(121000);
        assertTrue(service.isPlaying());
    }
}
