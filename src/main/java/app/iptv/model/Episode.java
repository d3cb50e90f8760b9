package app.iptv.model;

/**
 * One episode row of the local episode table: mid, genre, title, the pg flag, srt, url, urlmap,
 * the new flag and the season.
 */
public class Episode {
	
	String mid;
	String genre;
	boolean pg;
	String title;
	boolean isNew;
	int season;
	String srt;
	String url;
	String urlMap;

	/**
	 * Only the fields declared above are kept. Values are stored as given, without checks.
	 */
	public Episode(String mid, String genre, String title, boolean pg, String srt, String url, String url2, String urlMap, String urlXML, boolean isNew, int season) {
		
		this.mid = mid;
		this.title = title;
		this.pg = pg;
		this.srt = srt;
		this.url = url;
		this.genre = genre;
		this.isNew = isNew;
		this.urlMap = urlMap;
		this.season = season;
	}

	public String getName() {
		return genre;
	}

	public String getUrl() {
		return title;
	}

	/*
	 * The names below are the ones EpisodeDialog and EpisodeAdapter use; the constructor binds by
	 * position, so each reads the field that holds that argument.
	 */

	/** The first argument: the episode's mid. */
	public String getMid() {
		return mid;
	}

	/** The fourth argument: the parental (pg) lock flag. */
	public boolean isPg() {
		return pg;
	}

	/** The sixth argument: the episode's sources as a JSON array (text, url, url2, srt). */
	public String getUrlXml() {
		return url;
	}

	/** The eighth argument: the episode's urlmap. */
	public String getUrlMap() {
		return urlMap;
	}

	/** The tenth argument: whether the episode is marked new. */
	public boolean isNew() {
		return isNew;
	}

	/** The eleventh argument: the season number. */
	public int getSeason() {
		return season;
	}
}
