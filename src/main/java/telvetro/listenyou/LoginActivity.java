/*
 * Signs the user in through a WebView that shows the Google login page for YouTube. Once the page
 * redirects to youtube.com, it fetches the YouTube home page as text, extracts the account's
 * channel info and downloads its logo. It then saves the account into the application and the
 * settings, broadcasts action_logged_in_google and closes. If any step yields nothing, the
 * activity simply stays open on the page.
 */
package telvetro.listenyou;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.helpers.ChannelInfo;
import telvetro.listenyou.tasks.ChannelInfoTask;
import telvetro.listenyou.web.ImageDownloadTask;
import telvetro.listenyou.web.TextFetchTask;

/*
Activity for handling authentication process
 */
public class LoginActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        final ListenYouApplication application = (ListenYouApplication) getApplication();
        final WebView webView = (WebView) findViewById(R.id.webView);
        // Cookies are wiped first, so no earlier session's cookies are present when the sign-in
        // page loads.
        CookieManager.getInstance().removeAllCookie();
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                boolean handled = false;
                // Reaching any youtube.com address means the sign-in redirect has finished.
                // Returning true keeps the WebView from loading that page, and the home page is
                // fetched in the background instead; every other URL returns false and loads
                // normally.
                if (url.startsWith("https://www.youtube.com/")) {
                    handled = true;
                    new ChannelFetchTask().execute("https://www.youtube.com/");
                }
                return handled;

            }
            class ChannelFetchTask extends TextFetchTask {

                @Override
                protected void onTextLoaded(String response) {
                    new AccountInfoTask().execute(response);
                }

                class AccountInfoTask extends ChannelInfoTask {

                    @Override
                    protected void onChannelInfo(final ChannelInfo channelInfo) {
                        // A null channel info ends the chain silently and leaves the login page on
                        // screen.
                        if (channelInfo != null) {
                            new ImageDownloadTask() {

                                @Override
                                protected void onDownloadResult(boolean result) {
                                    // The settings keys match the ones ListenYouApplication reads
                                    // at start-up and MainActivity clears on logout, and the logo
                                    // file name matches the file MainActivity decodes.
                                    if (result) {
                                        application.setLoggedInGoogle(true);
                                        application.setGoogleAccount(channelInfo);
                                        application.getSettings().edit().
                                                putBoolean("sp_logged_in_google", true).
                                                putString("sp_google_account_name", channelInfo.getName()).
                                                putString("sp_google_account_channel_id", channelInfo.getChannelId()).
                                                putString("sp_google_account_logo_url", channelInfo.getLogoUrl()).apply();
                                        sendBroadcast(new Intent("action_logged_in_google"));
                                        finish();
                                    }
                                }
                            }.startDownload(channelInfo.getLogoUrl(), getFilesDir().getPath() + "/account_logo.jpg");
                        }
                    }
                }
            }
        });

        // Set before loadUrl, so the very first request already carries this user agent.
        webView.getSettings().setUserAgentString("Mozilla/5.0");
        webView.loadUrl("https://accounts.google.com/ServiceLogin?service=youtube&continue=https" +
                "%3A%2F%2Fwww.youtube.com%2Fsignin%3Ffeature%3Dsign_in_button%26hl%3Den%26" +
                "app%3Ddesktop%26next%3D%252F%26action_handle_signin%3Dtrue&passive=true&uilel=3");
    }
}
