package app.iptv.model;

/**
 * One title or episode of a VOD list as the loaders build it from the movie table or the VODList
 * XML: id, genre, name, the parental lock, up to four stream addresses, the url map, the subtitle
 * file, the season, the new flag and the IMDb rating. As with Episode, the values are bound by
 * position: the home rows' loader fills the same slots with poster, trailer, plot, backdrop and
 * detail, and reads them back under those names.
 */
public class VodItem {
	private final String mid;
	private final String genre;
	private final String name;
	private final boolean locked;
	private final String url;
	private final String url1;
	private final String url2;
	private final String url3;
	private final String urlMap;
	private final String subtitle;
	private final int season;
	private final boolean isNew;
	private final String rating;

	public VodItem(String mid, String genre, String name, boolean locked, String url, String url1, String url2, String url3, String urlMap, String subtitle, int season, boolean isNew, String rating) {
		this.mid = mid;
		this.genre = genre;
		this.name = name;
		this.locked = locked;
		this.url = url;
		this.url1 = url1;
		this.url2 = url2;
		this.url3 = url3;
		this.urlMap = urlMap;
		this.subtitle = subtitle;
		this.season = season;
		this.isNew = isNew;
		this.rating = rating;
	}

	public String getMid() {
		return mid;
	}

	public String getGenre() {
		return genre;
	}

	public String getName() {
		return name;
	}

	public boolean isProtected() {
		return locked;
	}

	public String getUrl() {
		return url;
	}

	public String getUrlMap() {
		return urlMap;
	}

	public String getSrt() {
		return subtitle;
	}

	public int getSeason() {
		return season;
	}

	public boolean isNew() {
		return isNew;
	}

	public String getRating() {
		return rating;
	}

	public String getCategory() {
		return genre;
	}

	public String getTitle() {
		return name;
	}

	public String getPoster() {
		return url;
	}

	public String getTrailer() {
		return url1;
	}

	public String getPlot() {
		return url2;
	}

	public String getBackdrop() {
		return url3;
	}

	public String getDetail() {
		return rating;
	}

	public String getId() {
		return mid;
	}

	public boolean isLocked() {
		return locked;
	}

	/** An item that carries a season number belongs to a series. */
	public boolean isSeries() {
		return season > 0;
	}
}
