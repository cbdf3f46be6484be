package telvetro.listenyou.web;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches a page's text on a background thread, following redirects, with the cookies of the
 * process's cookie handler, and hands it to onTextLoaded on the main thread; a failed request
 * hands on an empty text.
 */
public abstract class TextFetchTask extends AsyncTask<String, Void, String> {

    protected abstract void onTextLoaded(String text);

    static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            return read((HttpURLConnection) new URL(urls[0]).openConnection());
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    @Override
    protected void onPostExecute(String text) {
        onTextLoaded(text);
    }
}
