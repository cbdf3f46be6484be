/*
 * Fetches search suggestions for a query from Google's suggestion service on a background thread
 * and hands the list to a listener. execute must get the query String as its first parameter.
 * doInBackground passes it to fetchSuggestions, and onPostExecute delivers the result to the
 * listener on the main thread. Network, parse and format errors are printed and stop the reading,
 * so the listener receives the suggestions collected up to that point, possibly none.
 */
package telvetro.listenyou.helpers;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SuggestionTask extends AsyncTask {
    private Listener listener = null;

    public interface Listener {
        void onSuggestions(ArrayList<String> suggestions);
    }

    public SuggestionTask(Listener listener) {
        this.listener = listener;
    }

    /**
     * Returns 1 when the text starts a JSON array, 2 for an object, and 0 for anything else,
     * including text that fails to parse. nextValue reads only the first value, so trailing text
     * does not change the result.
     */
    private int detectJsonType(String input) {
        int type = 0;
        try {
            Object object = new JSONTokener(input).nextValue();
            if (object instanceof JSONArray)
                type = 1;
            else if (object instanceof JSONObject)
                type = 2;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return type;
    }

    protected ArrayList<String> fetchSuggestions(String... strings) {
        URL url;
        HttpURLConnection urlConnection = null;
        String q = "";
        String json;
        try {
            // URLEncoder writes spaces as "+", so they are turned into "%20". If encoding fails, q
            // stays empty and the request is sent with no query.
            q = URLEncoder.encode(strings[0], "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        ArrayList<String> result = new ArrayList<>();
        try {
            url = new URL("http://suggestqueries.google.com/complete/search?client=youtube&ds=yt&q=" + q);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();
            BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
            // Each response line is parsed on its own, and suggestions from all lines go into one
            // list.
            while ((json = reader.readLine()) != null) {
                // not plain JSON: cut the wrapper around the array
                if (detectJsonType(json) == 0) {
                    // Drops a fixed 19-character prefix and the last character. A line shorter
                    // than 20 characters throws StringIndexOutOfBoundsException, which ends the
                    // reading as a parse error does.
                    json = json.substring(19, json.length() - 1);
                }
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Takes the first string of each array nested in an array element of the top
                    // level. For example, ["q",[["a b",0],["a c",0]]] yields "a b" and "a c".
                    // Elements that are not arrays are skipped at both levels.
                    if (jsonArray.get(i) instanceof JSONArray) {
                        JSONArray subArray = jsonArray.getJSONArray(i);
                        for (int j = 0; j < subArray.length(); j++) {
                            if (subArray.get(j) instanceof JSONArray) {
                                String suggestion = ((JSONArray) subArray.get(j)).getString(0);
                                result.add(suggestion);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException | StringIndexOutOfBoundsException e) {
            e.printStackTrace();
        } finally {
            // Closes the connection and the stream that the reader reads, on every path.
            if (urlConnection != null) urlConnection.disconnect();
        }
        return result;
    }

    protected void notifyResult(ArrayList<String> suggestions) {
        listener.onSuggestions(suggestions);
    }

    /**
     * params[0] is cast to String, so a non-String first argument throws here.
     */
    @Override
    protected Object doInBackground(Object[] params) {
        return fetchSuggestions((String) params[0]);
    }

    @Override
    protected void onPostExecute(Object path) {
        notifyResult((ArrayList<String>) path);
    }
}
