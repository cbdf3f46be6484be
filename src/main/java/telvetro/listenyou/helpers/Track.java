package telvetro.listenyou.helpers;

import android.content.Intent;
import android.net.Uri;
import android.util.SparseArray;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;

import at.huber.youtubeExtractor.VideoMeta;
import at.huber.youtubeExtractor.YouTubeExtractor;
import at.huber.youtubeExtractor.YtFile;
import telvetro.listenyou.ListenYouApplication;
import telvetro.listenyou.web.ImageDownloadTask;
import telvetro.listenyou.web.TextFetchTask;

/**
 * A YouTube video, or a track of the user's library. The type tells which: 0 found online, 1 a
 * favourite kept in the library, 2 a favourite downloaded to files/<id> with its cover in
 * files/<id>.jpg, where id is the library row id. Every action that changes the library goes
 * through the library store and sends the broadcast that the track lists refresh on.
 */
public class Track {

    public enum DownloadingStatus {
        PREPARING_TO_DOWNLOAD,
        DOWNLOADING
    }

    private int id;
    private String ytid;
    private String title;
    /**
     * Length in milliseconds
     */
    private int duration;
    private int type;
    private String viewCount;
    private String date;
    private String imageUrl;
    private String streamUrl;
    /**
     * Null while no download runs
     */
    private DownloadingStatus downloadingStatus;
    private boolean queuedForDownload;
    private ImageDownloadTask downloadTask;

    /**
     * The length is read as the page shows it ("3:45", "1:02:03"), or as milliseconds when it
     * has no colon, as the library store keeps it.
     */
    public Track(String ytid, String title, String length) {
        this.ytid = ytid;
        this.title = title;
        try {
            if (length != null && length.contains(":")) {
                int seconds = 0;
                for (String part : length.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
                duration = seconds * 1000;
            } else if (length != null) {
                duration = Integer.parseInt(length.trim());
            }
        } catch (NumberFormatException e) {
            duration = 0;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getYtid() {
        return ytid;
    }

    public String getTitle() {
        return title;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getViewCount() {
        return viewCount;
    }

    public void setViewCount(String viewCount) {
        this.viewCount = viewCount;
    }

    public void setDate(String date) {
        this.date = date;
    }

    /**
     * The image that the list page gave, else the video's own thumbnail
     */
    public String getImageUrl() {
        return imageUrl != null ? imageUrl : "https://i.ytimg.com/vi/" + ytid + "/hqdefault.jpg";
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public DownloadingStatus getDownloadingStatus() {
        return downloadingStatus;
    }

    public boolean isQueuedForDownload() {
        return queuedForDownload;
    }

    /**
     * Only a downloaded track plays from its local file
     */
    public boolean isYoutubeTrack() {
        return type != 2;
    }

    /**
     * True while a YouTube track waits for its stream URL
     */
    public boolean isLoading() {
        return isYoutubeTrack() && streamUrl == null;
    }

    public String getSubtitle() {
        return TrackUtils.formatDuration(duration);
    }

    /**
     * View count and date, as far as they are known, or null when neither is
     */
    public String getDetails() {
        if (viewCount == null || date == null) {
            return viewCount != null ? viewCount : date;
        }
        return viewCount + " • " + date;
    }

    private String watchUrl() {
        return "https://www.youtube.com/watch?v=" + ytid;
    }

    /**
     * Reads the view count and the date from the video's watch page
     */
    public void loadDetails(ListenYouApplication app) {
        new TextFetchTask() {
            @Override
            protected void onTextLoaded(String page) {
                Document doc = Jsoup.parse(page);
                if (!doc.select(".watch-view-count").isEmpty()) {
                    viewCount = doc.select(".watch-view-count").text();
                    date = doc.select(".watch-time-text").text();
                }
            }
        }.execute(watchUrl());
    }

    /**
     * Puts the video back under the title that its watch page gives
     */
    public void restoreTitle(final ListenYouApplication app) {
        new TextFetchTask() {
            @Override
            protected void onTextLoaded(String page) {
                String pageTitle = Jsoup.parse(page).select("meta[name=title]").attr("content");
                if (!pageTitle.isEmpty()) {
                    title = pageTitle;
                    app.getLibraryStore().updateTrackTitle(Track.this);
                }
                app.sendBroadcast(new Intent("action_end_title_restoring"));
            }
        }.execute(watchUrl());
    }

    /**
     * Refuses an empty title
     */
    public boolean rename(ListenYouApplication app, String newTitle) {
        if (newTitle.trim().isEmpty()) {
            return false;
        }
        title = newTitle;
        app.getLibraryStore().updateTrackTitle(this);
        return true;
    }

    public void watchOnYoutube(ListenYouApplication app) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(watchUrl()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);
    }

    /**
     * Keeps the track in the library as a favourite, at the place that the library's order gives
     * it: by title, or first when the newest come first
     */
    public void saveToLibrary(ListenYouApplication app) {
        type = 1;
        Playlist library = app.getLibraryPlaylist();
        app.getLibraryStore().insertTrack(this, library);
        int position = 0;
        while (app.getSettings().getInt("sortLibraryTracks", 0) == 0 && position < library.size()
                && library.getTrack(position).getTitle().compareTo(title) <= 0) {
            position++;
        }
        library.addTrack(position, this);
        app.sendBroadcast(new Intent("FAVOURITES_CHANGED"));
    }

    /**
     * With the Wi-Fi-only setting on and no Wi-Fi connected, the track waits in the queue until
     * ConnectivityReceiver starts it
     */
    public void downloadToFavourites(ListenYouApplication app) {
        queuedForDownload = true;
        saveToLibrary(app);
        if (app.canDownloadNow()) {
            startDownload(app);
        }
    }

    /**
     * Extracts the stream, then downloads the audio and the cover; a track whose download already
     * runs is left alone.
     */
    public void startDownload(final ListenYouApplication app) {
        if (downloadingStatus != null) {
            return;
        }
        queuedForDownload = true;
        app.getLibraryStore().markDownloading(this);
        downloadingStatus = DownloadingStatus.PREPARING_TO_DOWNLOAD;
        new YouTubeExtractor(app) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta meta) {
                // stopped while the stream was extracted
                if (downloadingStatus != DownloadingStatus.PREPARING_TO_DOWNLOAD) {
                    return;
                }
                YtFile stream = ytFiles != null ? TrackUtils.pickBestStream(ytFiles) : null;
                if (stream == null) {
                    downloadingStatus = null;
                } else {
                    duration = (int) meta.b() * 1000;
                    downloadingStatus = DownloadingStatus.DOWNLOADING;
                    downloadTask = new ImageDownloadTask() {
                        @Override
                        protected void onDownloadResult(boolean result) {
                            if (result) {
                                downloadCover(app);
                            } else {
                                downloadingStatus = null;
                                app.sendBroadcast(new Intent("FAVOURITES_CHANGED"));
                            }
                        }
                    };
                    downloadTask.startDownload(stream.getUrl(), app.getFilesDir() + "/" + id);
                }
                app.sendBroadcast(new Intent("action_preparing_complete"));
            }
        }.extract(watchUrl(), false, false);
    }

    private void downloadCover(final ListenYouApplication app) {
        downloadTask = new ImageDownloadTask() {
            @Override
            protected void onDownloadResult(boolean result) {
                downloadTask = null;
                downloadingStatus = null;
                queuedForDownload = false;
                type = 2;
                app.getLibraryStore().markTrackReady(Track.this);
                app.sendBroadcast(new Intent("DOWNLOAD_COMPLETE"));
            }
        };
        downloadTask.startDownload(getImageUrl(), app.getFilesDir() + "/" + id + ".jpg");
    }

    /**
     * Stops a running download; a track left in the queue is downloaded again when it restarts.
     */
    public void stopDownload(ListenYouApplication app, boolean dequeue) {
        if (downloadTask != null) {
            downloadTask.cancel(true);
            downloadTask = null;
        }
        downloadingStatus = null;
        if (dequeue) {
            queuedForDownload = false;
            app.getLibraryStore().unmarkDownloading(this);
        }
    }

    /**
     * Takes the track out of the library and the user playlists, with its files
     */
    public void removeFromFavourites(ListenYouApplication app) {
        stopDownload(app, true);
        new File(app.getFilesDir(), String.valueOf(id)).delete();
        new File(app.getFilesDir(), id + ".jpg").delete();
        for (Playlist playlist : app.getPlaylists()) {
            while (playlist.removeTrack(this)) {
                app.getLibraryStore().deleteTrackPlaylist(this, playlist);
            }
        }
        app.getLibraryStore().deleteTrack(this);
        app.getLibraryPlaylist().removeTrack(this);
        type = 0;
        app.sendBroadcast(new Intent("FAVOURITES_CHANGED"));
    }
}
