package telvetro.listenyou.web;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Saves what a URL serves, an image or a track's audio, at a path on a background thread and
 * reports whether it succeeded; a cancelled download stops between two reads and removes what
 * it wrote.
 */
public abstract class ImageDownloadTask extends AsyncTask<String, Void, Boolean> {

    protected abstract void onDownloadResult(boolean result);

    public void startDownload(String url, String path) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, url, path);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try (InputStream in = new URL(params[0]).openStream();
             OutputStream out = new FileOutputStream(params[1])) {
            byte[] buffer = new byte[8192];
            for (int n; !isCancelled() && (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        // a cancelled download leaves no partial file behind
        if (isCancelled()) {
            new File(params[1]).delete();
        }
        return !isCancelled();
    }

    @Override
    protected void onPostExecute(Boolean result) {
        onDownloadResult(result);
    }
}
