package app.iptv.model;

/**
 * One playable entry: id, name, stream URL, logo, description and EPG text, plus two flags and a
 * sort position.
 */
public class Episode {
	
	String id;
	String name;
	boolean enabled;
	String url;
	boolean locked;
	int sortOrder;
	String logo;
	String description;
	String epg;

	/**
	 * Only the fields declared above are kept. Values are stored as given, without checks.
	 */
	public Episode(String id, String name, String url, boolean locked, String logoUrl, String description, String plot, String epg, String duration, boolean active, int sort_order) {
		
		this.id = id;
		this.url = url;
		this.enabled = locked;
		this.logo = logoUrl;
		this.description = description;
		this.name = name;
		this.locked = active;
		this.epg = epg;
		this.sortOrder = sort_order;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	/*
	 * The names below are the ones EpisodeDialog and EpisodeAdapter use; the constructor binds by
	 * position, so each reads the field that holds that argument.
	 */

	/** The first argument: the episode's mid. */
	public String getMid() {
		return id;
	}

	/** The fourth argument: the parental (pg) lock flag. */
	public boolean isPg() {
		return enabled;
	}

	/** The sixth argument: the episode's sources as a JSON array (text, url, url2, srt). */
	public String getUrlXml() {
		return description;
	}

	/** The eighth argument: the episode's urlmap. */
	public String getUrlMap() {
		return epg;
	}

	/** The tenth argument: whether the episode is marked new. */
	public boolean isNew() {
		return locked;
	}

	/** The eleventh argument: the season number. */
	public int getSeason() {
		return sortOrder;
	}
}
