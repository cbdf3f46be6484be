package telvetro.listenyou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import free.musicplayer.floatingtube.tubemusic.R;
import standin.StandInServer;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;

/**
 * Runs each test on a fresh application, with the stand-in server up, and does the host's part
 * that a device would do: binding the player service, knowing a media file's length, and keeping
 * the WebView's cookies for their domains.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceCookieManager.class)
public abstract class AppTestCase {
    protected ListenYouApplication app;

    @Before
    public void setUpHost() throws Exception {
        StandInServer.start();
        DeviceCookieManager.reset();
        app = (ListenYouApplication) RuntimeEnvironment.getApplication();
        // a new player, given no source yet, plays nothing when it is started, as on a device
        DataSource nothing = DataSource.toDataSource("");
        ShadowMediaPlayer.addMediaInfo(nothing, new ShadowMediaPlayer.MediaInfo(0, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(nothing));
    }

    /**
     * Runs the main looper, 10 ms at a time, while background tasks go on, until the condition holds
     */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Lets a second of animation run, drawing the screen as the frames pass
     */
    protected static void animate(View screen) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            screen.draw(canvas);
        }
    }

    /**
     * The host creates the player service for the application's next bind
     */
    protected MediaPlayerService hostService() {
        MediaPlayerService service = Robolectric.buildService(MediaPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, MediaPlayerService.class),
                new ComponentName(app, MediaPlayerService.class), service.onBind(null));
        return service;
    }

    /**
     * The length of the media at a source, as a device would read it
     */
    protected static void media(String source, int lengthMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(lengthMs, 0));
    }

    protected static String stream(String ytid) {
        return "https://r1.googlevideo.com/videoplayback?id=" + ytid + "&itag=140";
    }

    /**
     * Downloaded tracks, ids 1 to n, each file a minute long and one second longer than the one
     * before
     */
    protected Playlist downloaded(String name, String... titles) {
        Playlist playlist = new Playlist(name);
        for (int i = 0; i < titles.length; i++) {
            Track track = new Track("local" + (i + 1), titles[i], "1:0" + i);
            track.setId(i + 1);
            track.setType(2);
            media(app.getFilesDir().getPath() + "/" + (i + 1), 60000 + i * 1000);
            playlist.addTrack(track);
        }
        return playlist;
    }

    /**
     * Plays a playlist from a track, as a tap on its row does, and waits until it plays
     */
    protected MediaPlayerService play(Playlist playlist, int index) {
        MediaPlayerService service = app.isServiceBound() ? app.getPlayerService() : hostService();
        playlist.setCurrentIndex(index);
        app.playPlaylist(playlist);
        waitFor(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == index);
        return service;
    }

    protected static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /**
     * Holds a view pressed while the time passes on the device's clocks
     */
    protected static void hold(View view, long millis) {
        touch(view, MotionEvent.ACTION_DOWN);
        passTime(millis);
        touch(view, MotionEvent.ACTION_UP);
    }

    /**
     * Lets the time pass on the device's clocks, with background tasks running meanwhile
     */
    protected static void passTime(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            idleFor(100);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * A new process: a new application on the same database, settings and files
     */
    protected ListenYouApplication restart() {
        ListenYouApplication restarted = new ListenYouApplication();
        ReflectionHelpers.callInstanceMethod(restarted, "attach",
                ReflectionHelpers.ClassParameter.from(Context.class, app.getBaseContext()));
        restarted.onCreate();
        RuntimeEnvironment.application = restarted;
        app = restarted;
        return restarted;
    }

    /**
     * Opens the search screen and submits a query from the keyboard
     */
    protected static SearchActivity search(String query) {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().visible().get();
        AutoCompleteTextView field = activity.findViewById(R.id.etSearch);
        field.setText(query);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        return activity;
    }

    /**
     * The list of a fragment of a type on a screen, once its view exists
     */
    protected static ListView list(FragmentActivity activity, Class<? extends Fragment> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.lvResults);
            }
        }
        return null;
    }

    /**
     * Scrolls the list of a fragment to its end until it shows the rows
     */
    protected static List<View> loaded(FragmentActivity activity, Class<? extends Fragment> type, int rows) {
        waitFor(() -> {
            ListView list = list(activity, type);
            if (list == null || list.getCount() == 0) {
                return false;
            }
            list.setSelection(list.getCount() - 1);
            return data(list).getCount() == rows;
        });
        return rows(list(activity, type));
    }

    protected static List<String> titles(Playlist playlist) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            titles.add(playlist.getTrack(i).getTitle());
        }
        return titles;
    }

    /**
     * The row views of a list, as its adapter builds them
     */
    protected static List<View> rows(ListView list) {
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < data(list).getCount(); i++) {
            rows.add(data(list).getView(i, null, list));
        }
        return rows;
    }

    /**
     * The adapter of a list's rows, without the footer that it shows while a page loads
     */
    protected static ListAdapter data(ListView list) {
        return list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * The first view of a type under a view
     */
    protected static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
