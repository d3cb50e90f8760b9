/*
 * Holds one programme listing: title, logo, stream url, start time in seconds, duration, name,
 * group, EPG id and a mutable favourite flag. Helpers format the start time and match entries by
 * keyword or EPG id.
 */
package app.iptv;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ProgramEntry {

    String title;
    String streamUrl;
    String epgId;
    boolean favorite;
    int timestamp;
    int duration;
    String logoUrl;
    String name;
    String group;

    /**
     * Arguments come in a different order from the fields: logo comes before stream url, and name
     * and group come before EPG id.
     */
    public ProgramEntry(String _title, String _logoUrl, String _streamUrl, int _timestamp, int _duration, String _name, String _groupName, String _epgId, boolean _favorite) {
        this.title = _title;
        this.logoUrl = _logoUrl;
        this.timestamp = _timestamp;
        this.duration = _duration;
        this.streamUrl = _streamUrl;
        this.name = _name;
        this.group = _groupName;
        this.epgId = _epgId;
        this.favorite = _favorite;
    }

    public String getTitle() {
        return this.title;
    }

    public String getStreamUrl() {
        return this.streamUrl;
    }

    public String getEpgId() {
        return this.epgId;
    }

    public boolean isFavorite() {
        return this.favorite;
    }

    public int getTimestamp() {
        return this.timestamp;
    }

    public int getDuration() {
        return this.duration;
    }

    public String formatTimestamp(SimpleDateFormat simpleDateFormat) {
        int timestamp = this.timestamp;
        if (timestamp != 0) {
            // Seconds become milliseconds in long arithmetic, because 1700000000 times 1000 would
            // overflow an int.
            return simpleDateFormat.format(new Date(timestamp * 1000L));
        }
        return "";
    }

    public String getLogoUrl() {
        return this.logoUrl;
    }

    public String getName() {
        return this.name;
    }

    public String getGroup() {
        return this.group;
    }

    /**
     * True when either the name or the group is non-empty.
     */
    public boolean hasLabel() {
        if (!this.name.equals("")) {
            return true;
        }
        return !this.group.equals("");
    }

    /**
     * Case-sensitive substring match against the name first and then the group; an empty keyword
     * matches every entry.
     */
    public boolean matchesKeyword(String str) {
        if (this.name.contains(str)) return true;
        return this.group.contains(str);
    }

    public boolean matchesEpgId(String str) {
        String epgId = this.epgId;
        // A null stored id or an empty query never matches, so an empty string cannot pick out
        // entries.
        if (epgId == null || str.equals("")) {
            return false;
        }
        return this.epgId.equals(str);
    }

    public void setFavorite(boolean isFavorite) {
        this.favorite = isFavorite;
    }
}
