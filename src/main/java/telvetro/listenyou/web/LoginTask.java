package telvetro.listenyou.web;

import android.os.AsyncTask;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Posts a step of the sign-in: takes the form out of the page (its action and its hidden fields),
 * fills in its e-mail field (the login step) or its password field (the password step) with the
 * given text, posts it and follows the redirects with the process's cookies. The page that comes
 * back goes to onLoginResponse, or null when the request fails.
 */
public abstract class LoginTask extends AsyncTask<String, Void, String> {

    protected abstract void onLoginResponse(String html);

    @Override
    protected String doInBackground(String... params) {
        try {
            Element form = Jsoup.parse(params[1], "https://accounts.google.com/").select("form").first();
            StringBuilder body = new StringBuilder();
            for (Element input : form.select("input[name]")) {
                String value = input.attr("type").matches("email|password") ? params[0] : input.val();
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(input.attr("name"), "UTF-8"))
                        .append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(form.absUrl("action")).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
            return TextFetchTask.read(connection);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String html) {
        onLoginResponse(html);
    }
}
