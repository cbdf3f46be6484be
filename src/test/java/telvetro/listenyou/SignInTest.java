/*
 * Exercises Google sign-in both through the WebView and through the native login and password
 * screens, then logout and the drawer's account shortcuts. The WebView path runs over real HTTP:
 * browse and post send requests with java.net.http, share cookies through Android's CookieManager
 * and hand each redirect to the WebView's client, so the app sees the session cookie and the final
 * redirect as it would on a device. The native path goes from the drawer button to LoginActivity,
 * a login dialog, then PasswordActivity, and each step is built from the Intent the previous one
 * started. Shared state lives in the app's settings, the account logo file and the cookie store,
 * and restart() checks which of it survives.
 */
package telvetro.listenyou;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;

import free.musicplayer.floatingtube.tubemusic.R;
import telvetro.listenyou.fragments.PlaylistListFragment;
import telvetro.listenyou.fragments.TrackListFragment;
import telvetro.listenyou.youtube.YoutubeChannel;

/**
 * Jobs 22 to 26: signing in and out, and the account's shortcuts
 */
public class SignInTest extends AppTestCase {
    /**
     * Redirects are never followed automatically, so browse sees every Location header and can
     * offer it to the WebView's client first.
     */
    private static final HttpClient WEB = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER)
            .version(HttpClient.Version.HTTP_1_1).build();

    /**
     * The host's WebView, as a device runs it: it sends the cookies of the WebView's store, keeps
     * the ones that answers set, and offers each redirect to the page's client; the page that it
     * shows, or null once the client takes a redirect over
     */
    private static Document browse(WebView view, HttpRequest.Builder request, String url) throws Exception {
        // One pass per hop: send with the stored cookies, store the new ones, then return the page
        // or move on to the next location.
        while (true) {
            // Cookies are looked up for each hop's own URL, so a cookie set on one hop is sent on
            // later hops that it matches.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                request.header("Cookie", cookie);
            }
            HttpResponse<String> response = WEB.send(request.uri(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
            // Every Set-Cookie header is stored under the URL that answered, even on redirects,
            // which is how a cookie set mid-chain is kept.
            for (String set : response.headers().allValues("Set-Cookie")) {
                CookieManager.getInstance().setCookie(url, set);
            }
            // No Location header means a final page; Jsoup gets the URL as its base so that absUrl
            // can resolve the form action.
            if (response.headers().firstValue("Location").isEmpty()) {
                return Jsoup.parse(response.body(), url);
            }
            // Location may be relative, so it is resolved against the current URL.
            url = URI.create(url).resolve(response.headers().firstValue("Location").get()).toString();
            // When the app's client claims the URL, browsing stops and null reports the handover,
            // which the sign-in test expects at the last redirect.
            if (shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url)) {
                return null;
            }
            // Later hops are plain GETs: a POST body and its headers are not sent again.
            request = HttpRequest.newBuilder();
        }
    }

    /**
     * Fills a field of the page's form and posts it, as the WebView does
     */
    private static Document post(WebView view, Document page, String field, String value) throws Exception {
        // Only the first form on the page is used.
        Element form = page.selectFirst("form");
        StringBuilder body = new StringBuilder();
        // Every named input is sent, with its page value except for the field being filled. Each
        // value is URL-encoded and the pairs are joined with &.
        for (Element input : form.select("input[name]")) {
            body.append(body.length() == 0 ? "" : "&").append(input.attr("name")).append('=')
                    .append(URLEncoder.encode(input.attr("name").equals(field) ? value : input.val(), "UTF-8"));
        }
        // The post goes to the form's action made absolute against the page URL.
        return browse(view, HttpRequest.newBuilder().header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())), form.absUrl("action"));
    }

    private static <T extends Activity> T started(Activity from, Class<T> type) {
        // Builds and shows the activity from the next Intent that from recorded as started.
        return Robolectric.buildActivity(type, shadowOf(from).getNextStartedActivity()).setup().visible().get();
    }

    /**
     * The sign-in screen, from the drawer's sign-in button
     */
    private LoginActivity signInScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // When an account is signed in, the same button logs out first, so the following click
        // opens the sign-in screen.
        if (app.isLoggedInGoogle()) {
            main.findViewById(R.id.btnLogin).performClick();
        }
        main.findViewById(R.id.btnLogin).performClick();
        return started(main, LoginActivity.class);
    }

    /**
     * Enters a login in the sign-in screen's login step
     */
    private LoginActivity enterLogin(String email) {
        LoginActivity login = signInScreen();
        // The password sign-in button opens a dialog for the login. Its EditText is found in the
        // dialog's view tree, and the positive button submits it.
        login.findViewById(R.id.btnPasswordSignIn).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(email);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        return login;
    }

    private PasswordActivity submitPassword(String email, String password) {
        LoginActivity login = enterLogin(email);
        // The login step finishes once the account is found and starts PasswordActivity, so after
        // the finish the next Intent is waiting.
        waitFor(login::isFinishing);
        PasswordActivity activity = started(login, PasswordActivity.class);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_submit).performClick();
        return activity;
    }

    private void signIn(String email, String password) {
        PasswordActivity activity = submitPassword(email, password);
        // A correct password finishes the screen and sets the logged-in flag.
        waitFor(activity::isFinishing);
        assertTrue(app.isLoggedInGoogle());
    }

    private static ListView shortcuts(MainActivity main) {
        return main.findViewById(R.id.lvNavigation);
    }

    @Test
    public void theWebViewSignInGetsTheSessionCookieOnTheWayAndTheDrawerShowsTheAccount() throws Exception {
        // Two accounts in turn, so signing in the second over the first must replace it.
        String[][] accounts = {{"ben@example.com", "orange-17", "Ben Ode"}, {"anna@example.com", "violet-42", "Anna Berg"}};
        for (String[] account : accounts) {
            LoginActivity login = signInScreen();
            WebView view = login.findViewById(R.id.webView);
            // The flow begins at whatever URL the sign-in screen loaded into its WebView.
            Document page = browse(view, HttpRequest.newBuilder(), shadowOf(view).getLastLoadedUrl());
            // Two posts, login then password; the last redirect is taken by the app's client, so
            // the outer post returns null.
            assertNull(post(view, post(view, page, "Email", account[0]), "Passwd", account[1]));
            waitFor(login::isFinishing);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
            assertEquals(account[2], text(main.findViewById(R.id.left_drawer), R.id.tvUsername));
            assertEquals("Log out", text(main.findViewById(R.id.left_drawer), R.id.btnLogin));
        }
        // After the loop, the stored channel id, the logo URL and the non-empty logo file all
        // belong to the second account.
        assertEquals("UCnight000000000000000004", app.getSettings().getString("sp_google_account_channel_id", null));
        assertEquals("https://yt3.ggpht.com/a/anna/photo.jpg", app.getGoogleAccount().getLogoUrl());
        assertTrue(new File(app.getFilesDir(), "account_logo.jpg").length() > 0);

        // After a restart the drawer rebuilds the account name and the shortcuts from stored state
        // alone.
        restart();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        assertEquals("Anna Berg", text(again.findViewById(R.id.left_drawer), R.id.tvUsername));
        assertEquals(View.VISIBLE, shortcuts(again).getVisibility());
    }

    @Test
    public void theLoginStepRefusesEmptyAndUnknownLoginsAndLeadsToThePasswordStep() {
        // A blank login is refused at once with a toast.
        LoginActivity empty = enterLogin(" ");
        assertEquals("Please enter your e-mail", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        // An unknown login is refused only after a request, hence the wait for the toast.
        LoginActivity unknown = enterLogin("nobody@example.com");
        waitFor(() -> "Couldn't find your Google Account".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(unknown.isFinishing());

        // A whitespace-only password is refused without a request, and the screen shows the login
        // passed to it.
        PasswordActivity blank = submitPassword("anna@example.com", "   ");
        assertEquals("anna@example.com", text(blank.findViewById(android.R.id.content), R.id.tv_login));
        assertEquals("Please enter a password", ShadowToast.getTextOfLatestToast());
        assertFalse(blank.isFinishing());

        // A wrong password leaves the app signed out and shows a toast that starts with the fixed
        // text.
        submitPassword("anna@example.com", "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Wrong password."));
        assertFalse(app.isLoggedInGoogle());

        signIn("anna@example.com", "violet-42");
        assertEquals("Anna Berg", app.getGoogleAccount().getName());
        assertTrue(new File(app.getFilesDir(), "account_logo.jpg").exists());

        // the session is kept in the library store: a restart brings its cookie back
        CookieManager.getInstance().removeAllCookie();
        restart();
        // The session cookie is back for the liked-videos page even though the WebView store was
        // emptied before the restart.
        assertEquals("SID=anna", CookieManager.getInstance().getCookie("https://www.youtube.com/my_liked_videos"));
    }

    @Test
    public void aFailedSignInRequestToastsAndClearsTheSession() throws Exception {
        // A session cookie is set first so that the failure can be seen clearing it.
        CookieManager.getInstance().setCookie("https://www.youtube.com/", "SID=ben");
        // PasswordActivity takes the login and the password form's HTML from its extras; here the
        // login is one the server does not know.
        Intent intent = new Intent(app, PasswordActivity.class).putExtra("login", "nobody@example.com")
                .putExtra("html", "<form action=\"https://accounts.google.com/signin/challenge/sl/password\">"
                        + "<input type=\"hidden\" name=\"Email\" value=\"nobody@example.com\"><input type=\"password\" name=\"Passwd\"></form>");
        PasswordActivity activity = Robolectric.buildActivity(PasswordActivity.class, intent).setup().visible().get();
        ((EditText) activity.findViewById(R.id.et_password)).setText("secret");
        activity.findViewById(R.id.btn_submit).performClick();
        waitFor(activity::isFinishing);
        // The failed request toasts, finishes the screen, removes the planted cookie and leaves
        // the app signed out.
        assertEquals("Login error", ShadowToast.getTextOfLatestToast());
        assertNull(CookieManager.getInstance().getCookie("https://www.youtube.com/"));
        assertFalse(app.isLoggedInGoogle());
    }

    @Test
    public void logoutFromTheDrawerForgetsTheAccount() throws Exception {
        signIn("anna@example.com", "violet-42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        main.findViewById(R.id.btnLogin).performClick();
        // Logout clears the flag, the account, the stored name, the logo file and the cookies.
        assertFalse(app.isLoggedInGoogle());
        assertNull(app.getGoogleAccount());
        assertFalse(app.getSettings().getBoolean("sp_logged_in_google", true));
        assertNull(app.getSettings().getString("sp_google_account_name", null));
        assertFalse(new File(app.getFilesDir(), "account_logo.jpg").exists());
        assertNull(CookieManager.getInstance().getCookie("https://www.youtube.com/"));
        assertEquals("Sign in", text(main.findViewById(R.id.left_drawer), R.id.btnLogin));
        // The shortcuts become INVISIBLE, not GONE, so the drawer keeps their space.
        assertEquals(View.INVISIBLE, shortcuts(main).getVisibility());
        // Even with the in-memory store emptied and the app restarted, no session comes back.
        CookieManager.getInstance().removeAllCookie();
        restart();
        assertFalse(app.isLoggedInGoogle());
        assertNull(CookieManager.getInstance().getCookie("https://www.youtube.com/"));
    }

    @Test
    public void drawerShortcutsOpenTheAccountsChannelAndLists() throws Exception {
        signIn("anna@example.com", "violet-42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Shortcut 0 opens the account's channel screen with the stored channel id.
        shortcuts(main).performItemClick(null, 0, 0);
        Intent channel = shadowOf(main).getNextStartedActivity();
        assertEquals("UCnight000000000000000004",
                ((YoutubeChannel) channel.getSerializableExtra("extra_youtube_channel")).getId());

        // Shortcut 1 opens the liked videos list, which must fill with five tracks.
        shortcuts(main).performItemClick(null, 1, 1);
        Intent liked = shadowOf(main).getNextStartedActivity();
        assertEquals("Liked videos", liked.getStringExtra("playlist_name"));
        PlaylistActivity likedList = Robolectric.buildActivity(PlaylistActivity.class, liked).setup().visible().get();
        List<View> rows = loaded(likedList, TrackListFragment.class, 5);
        assertEquals("River Piano Nocturne", text(rows.get(0), R.id.tvTitleSearch));
        assertEquals("Neon Night Drive", text(rows.get(4), R.id.tvTitleSearch));

        // Shortcut 2 opens the watch-later list by its playlist URL.
        shortcuts(main).performItemClick(null, 2, 2);
        Intent later = shadowOf(main).getNextStartedActivity();
        assertEquals("https://www.youtube.com/playlist?list=WL", later.getStringExtra("playlist_url"));
        PlaylistActivity laterList = Robolectric.buildActivity(PlaylistActivity.class, later).setup().visible().get();
        rows = loaded(laterList, TrackListFragment.class, 3);
        assertEquals("Slow River Etude", text(rows.get(1), R.id.tvTitleSearch));

        // The other account has no channel. main was built earlier, so the toast shows the
        // shortcut reads the current account at click time.
        signIn("ben@example.com", "orange-17");
        shortcuts(main).performItemClick(null, 0, 0);
        assertEquals("This account has no YouTube channel", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myPlaylistsShortcutListsTheAccountsChannelPlaylists() {
        signIn("anna@example.com", "violet-42");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // The fourth shortcut is checked by the adapter's item itself, which is its label.
        assertEquals("My playlists", shortcuts(main).getAdapter().getItem(3));
        shortcuts(main).performItemClick(null, 3, 3);
        // MyPlaylistsActivity lists the channel's playlists; this account has exactly one.
        List<View> rows = loaded(started(main, MyPlaylistsActivity.class), PlaylistListFragment.class, 1);
        assertEquals("Night and Garden Drive", text(rows.get(0), R.id.tvTitleSearch));
        assertEquals("Videos: 3", text(rows.get(0), R.id.tvSub1));

        signIn("ben@example.com", "orange-17");
        // Earlier started Intents are cleared so the null check proves this click started nothing.
        shadowOf(main).clearNextStartedActivities();
        shortcuts(main).performItemClick(null, 3, 3);
        assertEquals("This account has no YouTube channel", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
