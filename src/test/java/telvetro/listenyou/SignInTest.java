package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.fragments.PlaylistListFragment;
import telvetro.listenyou.fragments.TrackListFragment;
import telvetro.listenyou.youtube.YoutubeChannel;

/**
 * Jobs 22 to 26: signing in and out, and the account's shortcuts
 */
public class SignInTest extends AppTestCase {

    /**
     * The sign-in page that asks for the password of an account, as the host's browser gets it
     */
    private static String passwordPage(String email) throws Exception {
        try (InputStream in = new URL("https://accounts.google.com/signin/v1/lookup?Email=" + email).openStream();
             Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        }
    }

    private PasswordActivity submitPassword(String email, String password) throws Exception {
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("login", email).putExtra("html", passwordPage(email));
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, intent).setup().visible().get();
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_submit).performClick();
        return activity;
    }

    private void signIn(String email, String password) throws Exception {
        PasswordActivity activity = submitPassword(email, password);
        waitFor(activity::isFinishing);
        assertTrue(app.isLoggedInGoogle());
    }

    private static ListView shortcuts(MainActivity main) {
        return main.findViewById(R.id.lvNavigation);
    }

    @Test
    public void loginPageRedirectSignsInAndTheDrawerShowsTheAccountAfterARestart() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().visible().get();
        // the host's part: the sign-in page sets the account's cookie and redirects to YouTube
        CookieManager.getInstance().setCookie("https://www.youtube.com/", "SID=anna");
        WebView webView = login.findViewById(R.id.webView);
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://www.youtube.com/"));
        waitFor(login::isFinishing);

        assertEquals("Anna Berg", app.getSettings().getString("sp_google_account_name", null));
        assertEquals("UCnight000000000000000004", app.getSettings().getString("sp_google_account_channel_id", null));
        assertEquals("https://yt3.ggpht.com/a/anna/photo.jpg", app.getGoogleAccount().getLogoUrl());
        assertTrue(new File(app.getFilesDir(), "account_logo.jpg").length() > 0);
        assertEquals("Anna Berg", text(main.findViewById(R.id.left_drawer), R.id.tvUsername));
        assertEquals("Log out", text(main.findViewById(R.id.left_drawer), R.id.btnLogin));
        assertEquals(View.VISIBLE, shortcuts(main).getVisibility());

        restart();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        assertEquals("Anna Berg", text(again.findViewById(R.id.left_drawer), R.id.tvUsername));
        assertEquals(View.VISIBLE, shortcuts(again).getVisibility());
    }

    @Test
    public void passwordSignInRefusesEmptyAndWrongPasswordsAndAcceptsTheRightOne() throws Exception {
        PasswordActivity empty = submitPassword("anna@example.com", "   ");
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());

        submitPassword("anna@example.com", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Wrong password."));
        assertFalse(app.isLoggedInGoogle());

        signIn("anna@example.com", "violet-42");
        assertEquals("Anna Berg", app.getGoogleAccount().getName());
        assertTrue(new File(app.getFilesDir(), "account_logo.jpg").exists());

        // the session is kept in the library store: a restart brings its cookie back
        CookieManager.getInstance().removeAllCookie();
        restart();
        assertEquals("SID=anna", CookieManager.getInstance().getCookie("https://www.youtube.com/my_liked_videos"));
    }

    @Test
    public void aFailedSignInRequestToastsAndClearsTheSession() throws Exception {
        CookieManager.getInstance().setCookie("https://www.youtube.com/", "SID=ben");
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("login", "nobody@example.com")
                .putExtra("html", passwordPage("nobody@example.com"));
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, intent).setup().visible().get();
        ((EditText) activity.findViewById(R.id.et_password)).setText("secret");
        activity.findViewById(R.id.btn_submit).performClick();
        waitFor(activity::isFinishing);
        assertEquals("Login error", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://www.youtube.com/"));
        assertFalse(app.isLoggedInGoogle());
    }

    @Test
    public void logoutFromTheDrawerForgetsTheAccount() throws Exception {
        signIn("anna@example.com", "violet-42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.btnLogin).performClick();
        assertFalse(app.isLoggedInGoogle());
        assertNull(app.getGoogleAccount());
        assertFalse(app.getSettings().getBoolean("sp_logged_in_google", true));
        assertNull(app.getSettings().getString("sp_google_account_name", null));
        assertFalse(new File(app.getFilesDir(), "account_logo.jpg").exists());
        assertNull(CookieManager.getInstance().getCookie("https://www.youtube.com/"));
        assertEquals("Sign in", text(main.findViewById(R.id.left_drawer), R.id.btnLogin));
        assertEquals(View.INVISIBLE, shortcuts(main).getVisibility());
        CookieManager.getInstance().removeAllCookie();
        restart();
        assertFalse(app.isLoggedInGoogle());
        assertNull(CookieManager.getInstance().getCookie("https://www.youtube.com/"));
    }

    @Test
    public void drawerShortcutsOpenTheAccountsChannelAndLists() throws Exception {
        signIn("anna@example.com", "violet-42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        shortcuts(main).performItemClick(null, 0, 0);
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals("UCnight000000000000000004",
                ((YoutubeChannel) channel.getSerializableExtra("extra_youtube_channel")).getId());

        shortcuts(main).performItemClick(null, 1, 1);
        Intent liked = shadowOf(main).getNextStartedActivity();
        assertEquals("Liked videos", liked.getStringExtra("playlist_name"));
        PlaylistActivity likedList = Robolectric.buildActivity(PlaylistActivity.class, liked).setup().visible().get();
        List<View> rows = loaded(likedList, TrackListFragment.class, 5);
        assertEquals("River Piano Nocturne", text(rows.get(0), R.id.tvTitleSearch));
        assertEquals("Neon Night Drive", text(rows.get(4), R.id.tvTitleSearch));

        shortcuts(main).performItemClick(null, 2, 2);
        Intent later = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.youtube.com/playlist?list=WL", later.getStringExtra("playlist_url"));
        PlaylistActivity laterList = Robolectric.buildActivity(PlaylistActivity.class, later).setup().visible().get();
        rows = loaded(laterList, TrackListFragment.class, 3);
        assertEquals("Slow River Etude", text(rows.get(1), R.id.tvTitleSearch));

        main.findViewById(R.id.btnLogin).performClick();
        signIn("ben@example.com", "orange-17");
        shortcuts(main).performItemClick(null, 0, 0);
        assertEquals("This account has no YouTube channel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myPlaylistsListsTheAccountsChannelPlaylists() throws Exception {
        signIn("anna@example.com", "violet-42");
        MyPlaylistsActivity activity = Robolectric.buildActivity(MyPlaylistsActivity.class).setup().visible().get();
        List<View> rows = loaded(activity, PlaylistListFragment.class, 1);
        assertEquals("Night and Garden Drive", text(rows.get(0), R.id.tvTitleSearch));
        assertEquals("Videos: 3", text(rows.get(0), R.id.tvSub1));
    }
}
