/*
 * Stand-in for the extractor library's video details: the length in seconds, under the name that
 * the app calls.
 */
package at.huber.youtubeExtractor;

public class VideoMeta {
    private final long lengthSeconds;

    VideoMeta(long lengthSeconds) {
        this.lengthSeconds = lengthSeconds;
    }

    public long b() {
        return lengthSeconds;
    }
}
