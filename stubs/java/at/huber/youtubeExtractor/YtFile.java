/*
 * Stand-in for the extractor library's stream entry: the URL of one stream of a video.
 */
package at.huber.youtubeExtractor;

public class YtFile {
    private final String url;

    YtFile(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
