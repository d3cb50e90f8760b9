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

	public String getId() {
		return id;
	}
	
	public boolean isEnabled() {
		return enabled;
	}

	public String getUrl() {
		return url;
	}

	public boolean isLocked() {
		return locked;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public String getLogo() {
		return logo;
	}

	public String getDescription() {
		return description;
	}

	public String getEpg() {
		return epg;
	}
}
