/*
 * Plain holder for the fields of one playlist result, plus a helper that builds a playlist page
 * address from an id.
 */
package telvetro.listenyou.helpers;

/**
 * Holds the fields of one playlist result. Thumbnail and uploader are set after construction and
 * stay empty and null until then.
 */
public class PlaylistInfo {
    /**
     * These empty defaults are always overwritten by the constructor, which may store null in
     * them.
     */
    private String id = "";
    private String thumbnail = "";
    private String count = "";
    private String title;
    private String uploader;

    public PlaylistInfo(String title, String id, String count) {
        this.title = title;
        this.id = id;
        this.count = count;
    }

    /**
     * Appends the id as given, without URL encoding.
     */
    public static String playlistUrl(String id) {
        return "https://www.youtube.com/playlist?list=" + id;
    }

    public String getTitle() {
        return title;
    }

    public void setUploader(String uploader) {
        this.uploader = uploader;
    }

    public String getUploader() {
        return uploader;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getCount() {
        return count;
    }

    public String getId() {
        return id;
    }
}
