/*
 * Extracts the text of the first .error-msg element from an HTML page in the background and passes
 * it to the subclass's showError on the UI thread.
 */
package telvetro.listenyou.tasks;

import android.os.AsyncTask;

import org.jsoup.Jsoup;

public abstract class GoogleErrorMessageTask extends AsyncTask<String, Void, String> {
    /**
     * Only the first page is used; an empty pages array throws before anything is parsed.
     */
    protected String fetchErrorMessage(String... pages) {
        // A page without an .error-msg element makes first() return null, so text() throws.
        return Jsoup
                .parse(pages[0])
                .select(".error-msg")
                .first()
                .text();
    }

    protected abstract void showError(String error);

    protected void deliverError(String error) {
        super.onPostExecute(error);
        showError(error);
    }

    @Override
    protected String doInBackground(String... params) {
        return fetchErrorMessage(params);
    }

    @Override
    protected void onPostExecute(String result) {
        deliverError(result);
    }
}
