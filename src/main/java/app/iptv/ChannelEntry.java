/*
 * Describes one channel: identity, logo, stream url, ordering numbers and a comma-separated host
 * list, plus a time window and token that setWindow sets later. resolveUrl moves the stream url
 * onto one host picked by the static counter in IptvAuthManager. It also writes that choice back
 * into IptvAuthManager's static fields, which other code shares.
 */
package app.iptv;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.MyApplicationMain;

public class ChannelEntry {

    String name;
    String id;
    String logoUrl;
    boolean enabled;
    String url;
    int number;
    int priority;
    long startTime;
    long endTime;
    String token;
    String hosts;
    int position;

    /**
     * The time window starts as 0 to 0 with an empty token, so isInWindow returns false for every
     * timestamp until setWindow is called.
     */
    public ChannelEntry(String name, String id, String logoUrl, boolean enabled, String url, int index, int number, int priority, String text, boolean flag, String hosts, int position) {
        this.name = name;
        this.id = id;
        this.logoUrl = logoUrl;
        this.enabled = enabled;
        this.url = url;
        this.number = number;
        this.priority = priority;
        this.startTime = 0;
        this.endTime = 0;
        this.token = "";
        this.hosts = hosts;
        this.position = position;
    }

    public int getPosition() {
        return this.position;
    }

    /**
     * Pads to at least three digits: 7 gives 007, 42 gives 042, and 1234 stays 1234.
     */
    public String getPositionLabel() {
        return String.format("%03d", this.position);
    }

    public int getNumber() {
        return this.number;
    }

    public String getToken() {
        return this.token;
    }

    public int getPriority() {
        return this.priority;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public String getLogoUrl() {
        return this.logoUrl;
    }

    public String getUrl() {
        return this.url;
    }

    // Replaces the host part of the url with one of the configured hosts
    public String resolveUrl() {
        String u = url;

        // Splitting a string made only of commas yields an empty array, and in that case the url
        // is returned unchanged.
        String[] hostList = hosts.split(",");
        if (hostList.length > 0) {
            try {
                // The counter modulo the host count picks the host, and the same index is
                // published to both static fields before it is used. With hosts a,b,c and a
                // counter of 4 the index is 1, so host b is chosen.
                IptvAuthManager.currentHostIndex = IptvAuthManager.hostCounter % hostList.length;
                IptvAuthManager.selectedHostIndex = IptvAuthManager.hostCounter % hostList.length;

                int hostCount = hostList.length;

                int hostIndex = IptvAuthManager.hostCounter % hostCount;

                String host = hostList[hostIndex];

                // Everything from the port suffix onward is kept and prefixed with https and the
                // chosen host. If the suffix is missing or starts the url, no rewrite happens.
                int i = u.indexOf(MyApplicationMain.iptvPortSuffix);
                if (i > 0) {
                    u = "https://" + host + u.substring(i);
                }
            } catch (Exception unused){
                u = this.url;
            }

        }

        return u;
    }

    /**
     * The window is half-open: the start instant counts as inside and the end instant does not.
     */
    public boolean isInWindow(long currentTimestamp) {
        return this.startTime <= currentTimestamp && currentTimestamp < this.endTime;
    }

    public void setWindow(long startTimestamp, long endTimestamp, String token) {
        this.startTime = startTimestamp;
        this.endTime = endTimestamp;
        this.token = token;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }
}
