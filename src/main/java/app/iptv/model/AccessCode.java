package app.iptv.model;

/**
 * Holds an access code and its end date, both fixed at construction.
 */
public class AccessCode {

	String name;
	long timestamp;
	
	public AccessCode(String id, long expiration, long timestamp) {
		this.name = id;
		this.timestamp = timestamp;
	}

	public String getCode() {
		return name;
	}

	public long getEndDate() {
		return timestamp;
	}
}
