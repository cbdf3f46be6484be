/*
 * Holds a channel's id, title, thumbnail address, and its video and subscriber counts as text.
 * builder() gives a Builder around one empty channel; each builder method sets a field and returns
 * the builder for chaining, and build hands back that channel. Fields left unset stay null.
 */
package telvetro.listenyou.youtube;

import java.io.Serializable;

/**
 * A YouTube channel as a list shows it; it travels to the channel screen in an intent extra.
 */
public class YoutubeChannel implements Serializable {
    private String id;
    private String title;
    private String thumbnailUrl;
    private String videoCount;
    private String subscriberCount;

    public static Builder builder() {
        return new Builder();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getThumbnailUrl() {
        return thumbnailUrl;
    }

    public String getVideoCount() {
        return videoCount;
    }

    public String getSubscriberCount() {
        return subscriberCount;
    }

    public static class Builder {
        /**
         * build returns this same instance rather than a copy, so a second build gives the same
         * object, and setting a field afterwards changes a channel already handed out.
         */
        private final YoutubeChannel channel = new YoutubeChannel();

        public Builder id(String id) {
            channel.id = id;
            return this;
        }

        public Builder title(String title) {
            channel.title = title;
            return this;
        }

        public Builder thumbnail(String thumbnailUrl) {
            channel.thumbnailUrl = thumbnailUrl;
            return this;
        }

        public Builder subscribers(String subscriberCount) {
            channel.subscriberCount = subscriberCount;
            return this;
        }

        public Builder videoCount(String videoCount) {
            channel.videoCount = videoCount;
            return this;
        }

        public YoutubeChannel build() {
            return channel;
        }
    }
}
