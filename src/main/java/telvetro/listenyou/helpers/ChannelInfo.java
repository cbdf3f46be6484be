package telvetro.listenyou.helpers;

/**
 * The signed-in Google account's channel: its name, logo and channel id (null without a channel)
 */
public class ChannelInfo {
    private String name;
    private String logoUrl;
    private String channelId;

    public ChannelInfo(String name, String logoUrl, String channelId) {
        this.name = name;
        this.logoUrl = logoUrl;
        this.channelId = channelId;
    }

    public String getName() {
        return name;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getChannelId() {
        return channelId;
    }
}
