package app.iptv.model;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.AuthManager;

/**
 * Catalogue entry whose kind code selects its category; some codes fall into more than one
 * category.
 */
public class ListItem implements Comparable<ListItem> {

	String folder;
	String title;
	String director;
	String thumbnail;
	String posterUrl;
	String description;
	String plot; String duration;
	int year;
	String cast = ""; String genres = ""; String country = ""; String studio = ""; String language = ""; String subtitle = "";
	boolean featured;
	boolean available;
	int totalCount;
	int watchedCount;
	String metadata;
	int kind;
	long sortDate = 0;
	
	public ListItem(int kind, String folder, String title, boolean featured, String director, String metadata, String thumbnail, String posterUrl, String description, String plot, String duration, int year, boolean available) {	super();
	
		this.kind = kind;
		this.folder = folder;
		this.title = title;
		this.featured = featured;
		this.director = director;
		this.metadata = metadata;
		this.thumbnail = thumbnail;
		this.posterUrl = posterUrl;
		this.description = description;
		this.plot = plot;
		this.duration = duration;
		this.year = year;
		this.available = available;
	}
	
	/**
	 * Returns null when name is null or when type is neither 1 nor 2. The file name is the
	 * lowercased hash of name.
	 */
	public static String buildListUrl(int type, String name) {
		
		if (name != null) {
			if (type == 1) {
				return AuthManager.primaryServerUrl + "/vod/xml-list-android2/series" + MyApplicationMain.hashString(name).toLowerCase() + ".xml";
			}
			if (type == 2) {
				return AuthManager.primaryServerUrl + "/vod/xml-list-android2/animes" + MyApplicationMain.hashString(name).toLowerCase() + ".xml";
			}
		}
		return null;
	}

	/**
	 * Kind 4 counts as anime and also as a series.
	 */
	public boolean isAnime() {
		return (kind == 2 || kind == 4);
	}

	public boolean isSpecial() {
		return (kind == 7);
	}
	
	/**
	 * Matching is case-insensitive and covers either title tag or a "text":"dub" entry in
	 * metadata.
	 */
	public boolean isDubbed() {
		if (title.toUpperCase().contains("(DUB)")) {
			return true;
		}
		if (title.toUpperCase().contains("(DUBLADO)")) {
			return true;
		}
		if (metadata.toUpperCase().contains("\"TEXT\":\"DUB\"")) {
			return true;
		}
		return false;
	}
	
	public boolean isSeries() {
		return (kind == 3 || kind == 4);
	}

	public boolean isChannel() {
		return (kind == 5);
	}

	public boolean isMovie() {
		return (kind == 0);
	}

	public boolean isTrailer() {
		return (kind == 8);
	}

	public boolean isAvailable() {
		return available;
	}

	public boolean isEpisodic() {
		// Kind 3 counts as a series and also as episodic.
		return (kind == 1 || kind == 3);
	}

	public boolean isClip() {
		return (kind == 6);
	}
	
	public void setDetails(String plot, String duration, String cast, String genres, String country, String studio, String language, String subtitle) {
		this.plot = plot;
		this.duration = duration;
		this.cast = cast;
		this.genres = genres;
		this.country = country;
		this.studio = studio;
		this.language = language;
		this.subtitle = subtitle;
	}
	
	public void setCounts(int total, int watched) {
		this.totalCount = total;
		this.watchedCount = watched;
	}

	/**
	 * Sorts by sortDate, newest first. Equal dates compare as 0.
	 */
	@Override
	public int compareTo(ListItem item) {
		return ((this.sortDate < item.sortDate) ? 1 : (this.sortDate > item.sortDate) ? -1 : 0);
	}
	
	public String getGenres() {
		return genres;
	}

	public String getCast() {
		return cast;
	}
	
	public int getWatchedCount() {
		return watchedCount;
	}

	public String getThumbnail() {
		return thumbnail;
	}

	public String getCountry() {
		return country;
	}

	/**
	 * Joins the non-empty parts among country, studio and language with ", ". For example, country
	 * "BR", studio "" and language "pt" give "BR, pt".
	 */
	public String getOrigin() {
		String origin = "" + country;
		if (!studio.equals("")) {
			if (!origin.equals("")) {
				origin += ", ";
			}
			origin += studio;
		}
		if (!language.equals("")) {
			if (!origin.equals("")) {
				origin += ", ";
			}
			origin += language;
		}
		return origin;
	}

	public String getStudio() {
		return studio;
	}

	public String getLanguage() {
		return language;
	}

	public String getPoster(int size) {
		return posterUrl;
	}

	public String getFolder() {
		return folder;
	}

	public boolean isFeatured() {
		return featured;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Channels (kind 5) use a .png under the iptv path, and promos (kind 20) return posterUrl as
	 * is. Everything else uses poster.jpg. Before AuthManager.isAppReady() returns true, every
	 * path is built on secondaryServerUrl.
	 */
	public String getImageUrl() {
		if (kind == 5) {
			
			if (AuthManager.isAppReady()) {
				return "http://updates.example:80/ServiceAPI/iptv/files/" + folder + ".png";
			} else {
				return AuthManager.secondaryServerUrl + "/iptv/files/" + folder + ".png";
			}
		}
		if (kind == 20) {
			return posterUrl;	
		}
		// The adult path is used only when the folder starts with "xxx" and the "showLL"
		// preference is on.
		boolean isMature = folder.startsWith("xxx");
		if (isMature && com.jaltavan.vodauth.AuthManager.sharedPrefs.getBoolean("showLL", false)) {
			if (AuthManager.isAppReady()) {
				return "http://updates.example:80/ServiceAPI/vod_adult/files/" + folder + "/poster.jpg";
			} else {
				return AuthManager.secondaryServerUrl + "/vod_adult/files/" + folder + "/poster.jpg";
			}
		} else {
			if (AuthManager.isAppReady()) {
				return "http://updates.example:80/ServiceAPI/files/" + folder + "/poster.jpg";
			} else {
				return AuthManager.secondaryServerUrl + "/vod/files/" + folder + "/poster.jpg";
			}
		}
	}

	public int getTotalCount() {
		return totalCount;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public int getYear() {
		return year;
	}

	public String getDescription() {
		return description;
	}

	public String getDuration() {
		// null, "" and "0" all mean no duration and come back as "".
		if (this.duration == null || this.duration.equals("0") || this.duration.equals("")) {
			return "";
		}
		return this.duration;
	}

	public String getPlot() {
		return plot;
	}

	public String getDirector() {
		return director;
	}

	public int getKind() {
		return kind;
	}
	
	public String getEmptyMarker() {
		return "";
	}

	public String getEmptyNote() {
		return "";
	}

	public String getMetadata() {
		return metadata;
	}

	public boolean isPromo() {
		return kind == 20;
	}

}
