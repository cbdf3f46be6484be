/*
 * Stand-in for the YouTube stream extractor library, which no registry serves; written from the
 * calls that the app makes. It fetches the watch page that it is given, reads the streams (itag
 * and URL) and the length from the page's player configuration, and hands them to
 * onExtractionComplete on the main thread: null for a video that the page does not know.
 */
package at.huber.youtubeExtractor;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import java.net.URL;
import java.util.Scanner;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {
    private VideoMeta videoMeta;

    public YouTubeExtractor(Context context) {
    }

    public void extract(String youtubeLink, boolean parseDashManifest, boolean includeWebM) {
        execute(youtubeLink);
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    @Override
    protected SparseArray<YtFile> doInBackground(String... links) {
        try (Scanner scanner = new Scanner(new URL(links[0]).openStream(), "UTF-8")) {
            Element config = Jsoup.parse(scanner.useDelimiter("\\A").next()).getElementById("player-config");
            JSONObject player = new JSONObject(config.data());
            JSONArray streams = player.getJSONArray("streams");
            SparseArray<YtFile> files = new SparseArray<>();
            for (int i = 0; i < streams.length(); i++) {
                JSONObject stream = streams.getJSONObject(i);
                files.put(stream.getInt("itag"), new YtFile(stream.getString("url")));
            }
            videoMeta = new VideoMeta(player.getLong("length_seconds"));
            return files;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, videoMeta);
    }
}
