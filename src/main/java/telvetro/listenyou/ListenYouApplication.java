/*
 * Holds process-wide state that the activities share: the library database, the settings, the
 * loaded library playlist and playlists, the YouTube client, the Volley request queue, a bitmap
 * cache and the Google login state. onCreate builds these in a fixed order, restores the login
 * state from settings and registers two receivers. Playback goes through playPlaylist. It either
 * hands the playlist straight to the bound MediaPlayerService, or starts and binds the service and
 * keeps the playlist in pendingPlaylist until serviceConnection delivers it. Network changes reach
 * ConnectivityReceiver, which pauses or resumes library downloads when the Wi-Fi-only setting is
 * on.
 */
package telvetro.listenyou;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.support.v7.app.AppCompatDelegate;
import android.util.LruCache;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;

import free.musicplayer.floatingtube.tubemusic.R;

import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import telvetro.listenyou.helpers.ChannelInfo;
import telvetro.listenyou.helpers.DatabaseHelper;
import telvetro.listenyou.helpers.Playlist;
import telvetro.listenyou.helpers.Track;
import telvetro.listenyou.helpers.YoutubeClient;

/*
Global application state
 */
public class ListenYouApplication extends Application {

    /*
    User's library store
     */
    private DatabaseHelper libraryStore;

    /*
    Tracks of the current track list
     */
    private ArrayList<Track> currentTracks;

    /*
    List of playlists loaded from the library store
     */
    private ArrayList<Playlist> playlists;

    /*
    User's private preferences store
     */
    private SharedPreferences settings;

    /**
     * Created and initialised in onCreate, then passed to the process-wide default CookieHandler,
     * so it must exist before that call.
     */
    private YoutubeClient youtubeClient;

    /*
    Is user logged into the application with a Google account
     */
    private boolean loggedInGoogle;

    /*
    Current logged in account's channel info
     */
    private ChannelInfo googleAccount;

    /**
     * Milliseconds left on the player's sleep timer; only stored and returned here.
     */
    private long sleepTimeLeft;

    /*
    Instance of playerService
     */
    private MediaPlayerService playerService;

    /*
    Is this application bound to playerService
     */
    private boolean serviceBound;

    /*
    Playlist which will be played when playerService will be initialized
     */
    private Playlist pendingPlaylist;

    /*
    Queue used for HTTP network requests
     */
    private RequestQueue requestQueue;

    /*
    Image download cache
     */
    private BitmapLruCache bitmapCache;

    /*
    Has the greeting screen been shown
     */
    private boolean greetingShown;

    /**
     * A plain flag for other screens: it changes only through setSleepTimerOn and is read only
     * through isSleepTimerOn.
     */
    private boolean sleepTimerOn;

    /*
    User's library playlist
     */
    private Playlist libraryPlaylist;

    /*
    Service stop broadcast receiver
     */
    BroadcastReceiver stopServiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // unbindService throws IllegalArgumentException for a connection that is not bound.
            // The flag guards against a repeated STOP_SERVICE broadcast, or one that arrives
            // before any binding.
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
    };

    /*
    Starts or stops library downloads depending on Wi-Fi connectivity
     */
    public class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With the Wi-Fi-only setting off, which is the default when the key is missing, the
            // receiver does nothing and downloads run on any network.
            if (settings.getBoolean("downloadOnlyWhenWifiIsConnected", false)) {
                if (canDownloadNow()) {
                    // Resumes every track still queued for download; tracks that are not queued
                    // are skipped.
                    for (int i = 0; i < libraryPlaylist.size(); i++) {
                        if (libraryPlaylist.getTrack(i).isQueuedForDownload()) {
                            libraryPlaylist.getTrack(i).startDownload(ListenYouApplication.this);
                        }
                    }
                } else {
                    // Stops only tracks whose status is DOWNLOADING; tracks that are merely queued
                    // are not touched here.
                    for (int i = 0; i < libraryPlaylist.size(); i++) {
                        if (libraryPlaylist.getTrack(i).getDownloadingStatus() == Track.DownloadingStatus.DOWNLOADING) {
                            libraryPlaylist.getTrack(i).stopDownload(ListenYouApplication.this, false);
                        }
                    }
                }
                // Sent after either branch, so views that list the library can redraw the download
                // states.
                sendBroadcast(new Intent("FAVOURITES_CHANGED"));
            }
        }
    }

    public void setSleepTimeLeft(long sleepTimeLeft) {
        this.sleepTimeLeft = sleepTimeLeft;
    }

    /**
     * Replaces libraryPlaylist, the same list that ConnectivityReceiver walks and
     * getLibraryPlaylist returns.
     */
    public void setLibraryPlaylist(Playlist libraryPlaylist) {
        this.libraryPlaylist = libraryPlaylist;
    }

    public void setGoogleAccount(ChannelInfo googleAccount) {
        this.googleAccount = googleAccount;
    }

    public void setSleepTimerOn(boolean sleepTimerOn) {
        this.sleepTimerOn = sleepTimerOn;
    }

    public boolean isSleepTimerOn() {
        return sleepTimerOn;
    }

    public YoutubeClient getYoutubeClient() {
        return youtubeClient;
    }


    /*
    Setup current track list and start playback
     */
    public void playPlaylist(Playlist playlist) {
        // Only the current track decides the network check. A playlist that starts on a local
        // track plays offline even if later tracks are remote.
        if (playlist.getCurrentTrack().isYoutubeTrack() && !isNetworkConnected()) {
            Toast.makeText(this, R.string.network_connection_failed, Toast.LENGTH_SHORT).show();
        } else {
            // When already bound, the service receives the playlist at once; otherwise the
            // playlist is kept in pendingPlaylist and handed over in onServiceConnected.
            if (serviceBound) {
                playerService.setPlaylist(playlist);
            } else {
                pendingPlaylist = playlist;
                Intent intent = new Intent(this, MediaPlayerService.class);
                // The service is started as well as bound, so it keeps running after the
                // application unbinds, until it is stopped.
                startService(intent);
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    public void setLoggedInGoogle(boolean loggedInGoogle) {
        this.loggedInGoogle = loggedInGoogle;
    }

    /**
     * Marks the greeting screen as shown
     */
    public void setGreetingShown(boolean greetingShown) {
        this.greetingShown = greetingShown;
    }


    //Binding this client to the player service
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the service hands back its PlayerBinder; any other binder would
            // throw ClassCastException.
            MediaPlayerService.PlayerBinder binder = (MediaPlayerService.PlayerBinder) service;
            playerService = binder.getService();
            serviceBound = true;
            // pendingPlaylist is not cleared, so a later reconnection hands the service the same
            // playlist again.
            playerService.setPlaylist(pendingPlaylist);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Called when the service connection is lost, not on unbindService. playerService
            // keeps its old reference, so isServiceBound, not a null test, tells whether it can be
            // used.
            serviceBound = false;
        }
    };

    public boolean isServiceBound() {
        return serviceBound;
    }

    public MediaPlayerService getPlayerService() {
        return playerService;
    }

    public ArrayList<Playlist> getPlaylists() {
        return playlists;
    }

    public boolean isNetworkConnected() {
        ConnectivityManager connectivityManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, and that counts as
        // offline.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * With the Wi-Fi-only setting on, downloads may run only on an active Wi-Fi network that is
     * connected or connecting. No network, a non-Wi-Fi network or a disconnected Wi-Fi all give
     * false.
     */
    public boolean canDownloadNow() {
        NetworkInfo activeNetwork = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return !settings.getBoolean("downloadOnlyWhenWifiIsConnected", false) || activeNetwork != null
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI && activeNetwork.isConnectedOrConnecting();
    }

    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    public ChannelInfo getGoogleAccount() {
        return googleAccount;
    }

    public boolean isLoggedInGoogle() {
        return loggedInGoogle;
    }

    public long getSleepTimeLeft() {
        return sleepTimeLeft;
    }

    public Playlist getLibraryPlaylist() {
        return libraryPlaylist;
    }

    public SharedPreferences getSettings() {
        return settings;
    }

    public BitmapLruCache getBitmapCache() {
        return bitmapCache;
    }

    public DatabaseHelper getLibraryStore() {
        return libraryStore;
    }

    public ArrayList<Track> getCurrentTracks() {
        return currentTracks;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        requestQueue = Volley.newRequestQueue(this);
        // The cache budget is one eighth of the maximum heap in kilobytes, and each entry is also
        // weighed in kilobytes. With a 256 MB heap the limit is 262144 / 8 = 32768 KB, so about
        // eight 1024x1024 ARGB_8888 bitmaps of 4096 KB each fit before the least recently used one
        // is evicted.
        bitmapCache = new BitmapLruCache(new LruCache<String, Bitmap>(((int) (Runtime.getRuntime().maxMemory() / 1024)) / 8) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount() / 1024;
            }
        });
        // The store comes first because the library, the playlists and the YouTube client all read
        // from it.
        libraryStore = new DatabaseHelper(this);
        settings = getSharedPreferences("ly_settings", MODE_PRIVATE);
        // Loaded before the playlists because loadPlaylists takes it as an argument, and before
        // the receivers are registered because ConnectivityReceiver walks it.
        libraryPlaylist = libraryStore.loadLibrary(this);
        currentTracks = new ArrayList<>();
        playlists = libraryStore.loadPlaylists(libraryPlaylist);
        registerReceiver(stopServiceReceiver, new IntentFilter("STOP_SERVICE"));
        // Each connectivity change re-applies the Wi-Fi rule to every track in the library.
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        loggedInGoogle = settings.getBoolean("sp_logged_in_google", false);
        // The account object is always rebuilt from settings. If the user never logged in, all
        // three fields are null, but googleAccount itself is not.
        googleAccount = new ChannelInfo(settings.getString("sp_google_account_name", null),
                settings.getString("sp_google_account_logo_url", null),
                settings.getString("sp_google_account_channel_id", null));
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager.getInstance().setAcceptCookie(true);
        youtubeClient = new YoutubeClient(libraryStore);
        youtubeClient.init();
        // Every later HttpURLConnection in the process uses this handler, which is installed only
        // after youtubeClient.init has run.
        CookieHandler.setDefault(new WebViewCookieManager(youtubeClient, CookiePolicy.ACCEPT_ALL));
        HttpURLConnection.setFollowRedirects(true);
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        unregisterReceiver(stopServiceReceiver);
    }

    public boolean isGreetingShown() {
        return greetingShown;
    }
}
