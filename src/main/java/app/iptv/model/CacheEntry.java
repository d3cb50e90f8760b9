package app.iptv.model;

/**
 * One VOD genre of a catalogue's GenreList: its name, its list address and whether it is marked new.
 */
public class CacheEntry {

	String name;
	String url;
	boolean isNew;

	public CacheEntry(String name, String url, boolean isNew) {
		this.name = name;
		this.url = url;
		this.isNew = isNew;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public boolean isNew() {
		return isNew;
	}
}
