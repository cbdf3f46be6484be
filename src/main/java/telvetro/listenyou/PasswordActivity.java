/*
 * Takes a password for the login name passed in the Intent and signs in to Google through a chain
 * of background tasks. LoginTask sends the password together with the html string from the Intent.
 * A null reply fails; a reply with an error-msg element has its message extracted and shown while
 * the screen stays open for another try; any other reply is parsed into ChannelInfo. The account
 * logo is then downloaded, and only after that succeeds is the account stored in the application
 * and in settings, a logged-in broadcast sent and the screen closed. Every other failure goes
 * through showLoginError.
 */
package telvetro.listenyou;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import free.musicplayer.floatingtube.tubemusic.R;

import telvetro.listenyou.helpers.ChannelInfo;
import telvetro.listenyou.tasks.ChannelInfoTask;
import telvetro.listenyou.tasks.GoogleErrorMessageTask;
import telvetro.listenyou.web.ImageDownloadTask;
import telvetro.listenyou.web.LoginTask;

public class PasswordActivity extends AppCompatActivity {
    /**
     * The shared failure path: it logs the YouTube client out, dismisses the progress dialog,
     * shows a toast and closes the screen, so the whole login has to be started again.
     */
    private void showLoginError(ListenYouApplication app, ProgressDialog dialog) {
        app.getYoutubeClient().logout();

        dialog.dismiss();

        Toast.makeText(getApplicationContext(), R.string.login_error, Toast.LENGTH_SHORT).show();

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_password);

        final TextView loginView = findViewById(R.id.tv_login);
        final EditText passwordField = findViewById(R.id.et_password);
        final Button button = findViewById(R.id.btn_submit);

        Intent intent = getIntent();
        // html is passed unchanged to LoginTask along with the password, and login is only
        // displayed.
        final String html = intent.getStringExtra("html");
        final String login = intent.getStringExtra("login");

        loginView.setText(login);

        final ListenYouApplication app = (ListenYouApplication) getApplication();

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordField.getText().toString().trim();

                // The input is trimmed first, so a password made only of spaces is rejected here
                // as empty.
                if (password.equals("")) {
                    Toast.makeText(PasswordActivity.this, R.string.empty_input, Toast.LENGTH_SHORT).show();
                    return;
                }

                final ProgressDialog dialog = new ProgressDialog(PasswordActivity.this);
                dialog.setTitle(R.string.waiting);
                dialog.setMessage(getString(R.string.checking_password));
                // The user cannot dismiss the dialog. Each outcome handled below dismisses it
                // itself.
                dialog.setCancelable(false);
                dialog.show();

                new LoginTask() {
                    @Override
                    protected void onLoginResponse(String page) {
                        if (page == null) {
                            showLoginError(app, dialog);
                        } else if (page.contains("class=\"error-msg\"")) {
                            ErrorMessageTask errorTask = new ErrorMessageTask();

                            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    errorTask.cancel(true);
                                }
                            });

                            errorTask.execute(page);
                        } else {
                            new AccountLoginCallback().execute(page);
                        }
                    }

                    // Unlike showLoginError, this keeps the activity open and does not log out, so
                    // the user can correct the password and submit again.
                    class ErrorMessageTask extends GoogleErrorMessageTask {
                        @Override
                        protected void showError(String errorMessage) {
                            dialog.dismiss();

                            Toast.makeText(PasswordActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
                        }
                    }

                    // Receives the ChannelInfo parsed from the successful reply. A null result
                    // counts as a login failure.
                    class AccountLoginCallback extends ChannelInfoTask {
                        @Override
                        protected void onChannelInfo(final ChannelInfo info) {
                            if (info != null) {
                                // The logo is saved as account_logo.jpg in the files directory.
                                // The account is recorded only if this download succeeds, so a
                                // failed download fails the whole login.
                                new ImageDownloadTask() {
                                    @Override
                                    protected void onDownloadResult(boolean success) {
                                        if (success) {
                                            app.setLoggedInGoogle(true);
                                            app.setGoogleAccount(info);

                                            // Writes to settings, under sp_ keys, the same account
                                            // fields that were just set on the application. apply
                                            // writes them in the background.
                                            app.getSettings().edit()
                                                    .putBoolean("sp_logged_in_google", true)
                                                    .putString("sp_google_account_name", info.getName())
                                                    .putString("sp_google_account_channel_id", info.getChannelId())
                                                    .putString("sp_google_account_logo_url", info.getLogoUrl())
                                                    .apply();

                                            // Other components learn of the new login through the
                                            // action_logged_in_google broadcast.
                                            sendBroadcast(new Intent("action_logged_in_google"));

                                            dialog.dismiss();

                                            PasswordActivity.this.finish();
                                        } else {
                                            showLoginError(app, dialog);
                                        }
                                    }
                                }.startDownload(info.getLogoUrl(), getFilesDir().getPath() + "/account_logo.jpg");
                            } else {
                                showLoginError(app, dialog);
                            }
                        }
                    }
                }.execute(passwordField.getText().toString().trim(), html);
            }
        });

        // The keyboard's Done action submits through the same click handler. Other editor actions
        // return false and keep their default handling.
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE:
                        button.performClick();
                        return true;
                }

                return false;
            }
        });
    }
}
