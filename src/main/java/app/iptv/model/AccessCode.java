package app.iptv.model;

/**
 * Holds a code's name and timestamp, both fixed at construction.
 */
public class AccessCode {

	String name;
	long timestamp;
	
	public AccessCode(String id, long expiration, long timestamp) {
		this.name = id;
		this.timestamp = timestamp;
	}

	public String getName() {
		return name;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
