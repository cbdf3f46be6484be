/*
 * Signs the user in through a WebView that shows the Google login page for YouTube. Once the page
 * redirects to youtube.com, it fetches the YouTube home page as text, extracts the account's
 * channel info and downloads its logo. It then saves the account into the application and the
 * settings, broadcasts action_logged_in_google and closes. If any step yields nothing, the
 * activity simply stays open on the page. Its button signs in with a password instead: it asks for
 * the login, posts it through the sign-in page's form and hands the page that asks for the
 * password on to PasswordActivity.
 */
package telvetro.listenyou;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.helpers.ChannelInfo;
import telvetro.listenyou.tasks.ChannelInfoTask;
import telvetro.listenyou.tasks.GoogleErrorMessageTask;
import telvetro.listenyou.web.ImageDownloadTask;
import telvetro.listenyou.web.LoginTask;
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
        final WebView webView = findViewById(R.id.webView);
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
        final String signInUrl = "https://accounts.google.com/ServiceLogin?service=youtube&continue=https" +
                "%3A%2F%2Fwww.youtube.com%2Fsignin%3Ffeature%3Dsign_in_button%26hl%3Den%26" +
                "app%3Ddesktop%26next%3D%252F%26action_handle_signin%3Dtrue&passive=true&uilel=3";
        webView.loadUrl(signInUrl);

        findViewById(R.id.btnPasswordSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final EditText loginField = new EditText(LoginActivity.this);
                loginField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                new AlertDialog.Builder(LoginActivity.this).setTitle(R.string.email).setView(loginField)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String login = loginField.getText().toString().trim();
                        if (login.equals("")) {
                            Toast.makeText(LoginActivity.this, R.string.empty_login, Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The login is posted through the sign-in page's own form; the page that
                        // comes back asks for the password, or shows why the login is refused.
                        new TextFetchTask() {
                            @Override
                            protected void onTextLoaded(String signInPage) {
                                new LoginTask() {
                                    @Override
                                    protected void onLoginResponse(String html) {
                                        if (html == null) {
                                            Toast.makeText(LoginActivity.this, R.string.login_error, Toast.LENGTH_SHORT).show();
                                        } else if (html.contains("class=\"error-msg\"")) {
                                            new GoogleErrorMessageTask() {
                                                @Override
                                                protected void showError(String error) {
                                                    Toast.makeText(LoginActivity.this, error, Toast.LENGTH_SHORT).show();
                                                }
                                            }.execute(html);
                                        } else {
                                            startActivity(new Intent(LoginActivity.this, PasswordActivity.class)
                                                    .putExtra("login", login).putExtra("html", html));
                                            finish();
                                        }
                                    }
                                }.execute(login, signInPage);
                            }
                        }.execute(signInUrl);
                    }
                }).setNegativeButton(R.string.cancel, null).show();
            }
        });
    }
}
