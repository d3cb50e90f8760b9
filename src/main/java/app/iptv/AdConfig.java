/*
 * Holds mutable public state shared by direct field access: channel identity strings, an enabled
 * flag, timing marks, counters and thresholds, and status text. It has no methods of its own.
 */
package app.iptv;

import android.os.SystemClock;

public class AdConfig {

    /**
     * The ad channel of the channel feed (its ads entry), as the VOD home's ItemLoadTask reads it.
     */
    public String url, genre, id, num, name;

    public boolean enabled = false;
    public String currentUrl = "";

    public long minDelay = 50;
    public long startupTime = 0;
    public long lastBufferTime = 0;
    public long lastErrorTime = 0;
    public long sessionStartTime = 0;

    public long bufferThreshold = 500;
    public long stallThreshold = 150;
    public long seekThreshold = 250;
    public long bufferDuration = 0;
    public long startupDuration = 0;
    public long stallStartTime = 0;
    public long stallTotal = 0;
    public long seekTime = 0;
    public long sessionId = 0;
    /**
     * Stamped once at construction from the monotonic since-boot clock in milliseconds, so
     * wall-clock changes do not affect it.
     */
    public long startedAt = SystemClock.elapsedRealtime();
    public long lastPlayTime = 0;

    public String sourceTag;

    public String channelName;
    public String channelId;
    public String errorMessage;
    public String statusMessage;
}
