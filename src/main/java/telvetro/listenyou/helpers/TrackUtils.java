/*
 * Static helpers over tracks: finding a library track's type by ytid, choosing one stream from the
 * extractor's itag map, and turning milliseconds into clock text.
 */
package telvetro.listenyou.helpers;

import android.util.SparseArray;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import at.huber.youtubeExtractor.YtFile;
import telvetro.listenyou.ListenYouApplication;

public class TrackUtils {
    // returns the type of the library track with the given ytid, or 0 if none matches
    public static int findTrackId(ListenYouApplication app, String ytid) {
        Playlist library = app.getLibraryPlaylist();
        int id = 0;
        // Linear scan of the library, in which the first matching track wins.
        for (int i = 0; i < library.size(); i++) {
            if (library.getTrack(i).getYtid().equals(ytid)) {
                id = library.getTrack(i).getType();
                break;
            }
        }
        return id;
    }

    // prefers itag 141, then 140, then 17
    public static YtFile pickBestStream(SparseArray<YtFile> ytFiles) {
        // SparseArray.get returns null for a missing key, so when none of the three itags is
        // present the result is null.
        if (ytFiles.get(141) != null)
            return ytFiles.get(141);
        else if (ytFiles.get(140) != null)
            return ytFiles.get(140);
        else
            return ytFiles.get(17);
    }

    /**
     * Hours appear only from one hour up. For example, 3723000 ms gives 01:02:03 and 125000 ms
     * gives 02:05; below an hour, minutes never exceed 59, so the short form needs no modulo.
     */
    public static String formatDuration(long totalMillis) {
        if (totalMillis >= 3600000) {
            return String.format(Locale.getDefault(), "%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(totalMillis), TimeUnit.MILLISECONDS.toMinutes(totalMillis) % 60, TimeUnit.MILLISECONDS.toSeconds(totalMillis) % 60);
        } else {
            return String.format(Locale.getDefault(), "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(totalMillis), TimeUnit.MILLISECONDS.toSeconds(totalMillis) % 60);
        }
    }

}
