/*
 * Drives the search screen with Robolectric and checks that tapping a result row starts the
 * playback service on the result list at that row. It also checks that the tap updates the mini
 * player, the row highlight and the notification. Media for each stream is registered with media()
 * before the tap. The service comes from hostService(), so its state can be read once waitFor()
 * returns. A second case cuts the network and checks that nothing starts.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.fragments.TrackListFragment;
import telvetro.listenyou.helpers.Playlist;

/**
 * Job 8: a tap on a track row plays that list from that row
 */
public class PlaybackTest extends AppTestCase {

    @Test
    public void tappingASearchResultPlaysItThroughTheService() {
        SearchActivity activity = search("river");
        List<View> rows = loaded(activity, TrackListFragment.class, 4);
        // The playing track must later report this registered duration, 3725000 ms.
        media(stream("riverPiano2"), 3725000);
        MediaPlayerService service = hostService();

        rows.get(1).performClick();
        // Playback starts asynchronously, so the assertions wait until the service reports
        // playing.
        waitFor(service::isPlaying);
        Playlist playing = service.getPlaylist();
        assertEquals(1, playing.getCurrentIndex());
        assertEquals("Piano by the River", playing.getCurrentTrack().getTitle());
        assertEquals(stream("riverPiano2"), playing.getCurrentTrack().getStreamUrl());
        assertEquals(3725000, playing.getCurrentTrack().getDuration());
        assertEquals(Playlist.Status.PLAYING, playing.getStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_mini_player).getVisibility());
        assertEquals("Piano by the River", text(activity.findViewById(R.id.ll_mini_player), R.id.tvTitlePlayer));
        // Rows are read again from the list, so the highlight is checked on the views shown now.
        ListView list = list(activity, TrackListFragment.class);
        assertEquals(app.getColor(R.color.colorAccent),
                ((android.widget.TextView) rows(list).get(1).findViewById(R.id.tvTitleSearch)).getCurrentTextColor());
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with id 1 must carry the playing title.
        assertEquals("Piano by the River", shadowOf(shadowOf(notifications).getNotification(1)).getContentTitle());

        // A tap on another row of the same list moves the current index to 0. The wait covers both
        // the index change and playback resuming.
        media(stream("riverPiano1"), 264000);
        rows(list).get(0).performClick();
        waitFor(() -> service.getPlaylist().getCurrentIndex() == 0 && service.isPlaying());
        assertEquals("River Piano Nocturne", service.getPlaylist().getCurrentTrack().getTitle());
    }

    @Test
    public void aRemoteTrackOfflineToastsAndStartsNothing() {
        SearchActivity activity = search("river");
        List<View> rows = loaded(activity, TrackListFragment.class, 4);
        // A null active network makes the device look offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        rows.get(0).performClick();
        assertEquals("Network connection failed", ShadowToast.getTextOfLatestToast());
        // There must be no binding and no started service, so the tap has to stop before the
        // service is reached.
        assertFalse(app.isServiceBound());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
