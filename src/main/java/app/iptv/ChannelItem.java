/*
 * Holds one channel stream entry: name, id, timing, primary and backup stream urls, quality,
 * group, ordering and a mutable selected flag. parseSegmentNumber pulls a numeric path segment out
 * of the url.
 */
package app.iptv;

public class ChannelItem {

    String channelName;
    String channelId;
    long startTime;
    long endTime;
    long duration;
    String streamUrl;
    String backupUrl;
    int quality;
    String groupName;
    String url;
    int order;
    boolean selected;

    public ChannelItem(String key, String channelName, String channelId, long startTime, long endTime, long duration, String streamUrl, String backupUrl, int quality, String groupName, String url, int order, boolean selected) {
        this.channelName = channelName;
        this.channelId = channelId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.duration = duration;
        this.streamUrl = streamUrl;
        this.backupUrl = backupUrl;
        this.quality = quality;
        this.groupName = groupName;
        this.url = url;
        this.order = order;
        this.selected = selected;
    }

    public String getStreamUrl() {
        return this.streamUrl;
    }

    public String getBackupUrl() {
        return this.backupUrl;
    }

    public int getQuality() {
        return this.quality;
    }

    public String getChannelName() {
        return this.channelName;
    }

    public String getGroupName() {
        return this.groupName;
    }

    public int getOrder() {
        return this.order;
    }

    public boolean isSelected() {
        return this.selected;
    }

    /**
     * Takes the path from the slash before hls2, splits it on slashes and parses the fifth part.
     * For .../hls2/a/b/c/42/x the parts are hls2, a, b, c, 42, x, giving 42. Returns 0 when /hls2/
     * is absent, begins the url, or has fewer than five parts after it; a non-numeric fifth part
     * throws NumberFormatException.
     */
    public int parseSegmentNumber() {
        int indexOf = this.url.indexOf("/hls2/");
        if (indexOf > 0) {
            String[] split = this.url.substring(indexOf + 1).split("/");
            if (split.length > 4) {
                return Integer.parseInt(split[4]);
            }
        }
        return 0;
    }

    public long getStartTime() {
        return this.startTime;
    }

    public long getEndTime() {
        return this.endTime;
    }

    public long getDuration() {
        return this.duration;
    }

    public String getChannelId() {
        return this.channelId;
    }

    public String getUrl() {
        return this.url;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
