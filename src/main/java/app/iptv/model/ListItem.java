package app.iptv.model;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.AuthManager;

/**
 * Catalogue entry whose type code selects its kind (see the is* methods); some codes fall into
 * more than one kind.
 */
public class ListItem implements Comparable<ListItem> {

	String id;
	String title;
	String subtitle;
	String category;
	String link;
	String backdrop;
	String story; String rating;
	int episodeId;
	String director = ""; String actors = ""; String genre1 = ""; String genre2 = ""; String genre3 = ""; String release = "";
	boolean locked;
	boolean isNew;
	int progress;
	int duration;
	String urlMap;
	int type;
	long sortDate = 0;
	
	public ListItem(int type, String id, String title, boolean locked, String subtitle, String urlMap, String category, String link, String backdrop, String story, String rating, int episodeId, boolean isNew) {	super();
	
		this.type = type;
		this.id = id;
		this.title = title;
		this.locked = locked;
		this.subtitle = subtitle;
		this.urlMap = urlMap;
		this.category = category;
		this.link = link;
		this.backdrop = backdrop;
		this.story = story;
		this.rating = rating;
		this.episodeId = episodeId;
		this.isNew = isNew;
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
	 * Type 4 counts as anime and also as an item with a stored episode (see hasEpisode).
	 */
	public boolean isAnime() {
		return (type == 2 || type == 4);
	}

	/**
	 * Type 7: the "more" entry that closes an anime row and opens its category.
	 */
	public boolean isAnimeGroup() {
		return (type == 7);
	}
	
	/**
	 * Matching is case-insensitive and covers either title tag or a "text":"dub" entry in
	 * urlMap.
	 */
	public boolean isDubbed() {
		if (title.toUpperCase().contains("(DUB)")) {
			return true;
		}
		if (title.toUpperCase().contains("(DUBLADO)")) {
			return true;
		}
		if (urlMap.toUpperCase().contains("\"TEXT\":\"DUB\"")) {
			return true;
		}
		return false;
	}
	
	/**
	 * Types 3 and 4 are history rows of a series or an anime; they carry the stored episode in
	 * getEpisodeId.
	 */
	public boolean hasEpisode() {
		return (type == 3 || type == 4);
	}

	/**
	 * Type 5: a live channel.
	 */
	public boolean isLive() {
		return (type == 5);
	}

	public boolean isMovie() {
		return (type == 0);
	}

	/**
	 * Type 8: the "more" entry that closes a movie row and opens its category.
	 */
	public boolean isMovieGroup() {
		return (type == 8);
	}

	public boolean isNew() {
		return isNew;
	}

	public boolean isSeries() {
		// Type 3 counts as a series and also as an item with a stored episode.
		return (type == 1 || type == 3);
	}

	/**
	 * Type 6: the "more" entry that closes a series row and opens its category.
	 */
	public boolean isSeriesGroup() {
		return (type == 6);
	}
	
	/**
	 * The first two arguments overwrite the story and rating given to the constructor; callers
	 * pass "" as the first, which clears the story.
	 */
	public void setMovieInfo(String story, String rating, String director, String actors, String genre1, String genre2, String genre3, String release) {
		this.story = story;
		this.rating = rating;
		this.director = director;
		this.actors = actors;
		this.genre1 = genre1;
		this.genre2 = genre2;
		this.genre3 = genre3;
		this.release = release;
	}
	
	/**
	 * Resume state: the saved position and the total duration.
	 */
	public void setCounts(int progress, int duration) {
		this.progress = progress;
		this.duration = duration;
	}

	/**
	 * Sorts by sortDate, newest first. Equal dates compare as 0.
	 */
	@Override
	public int compareTo(ListItem item) {
		return ((this.sortDate < item.sortDate) ? 1 : (this.sortDate > item.sortDate) ? -1 : 0);
	}
	
	public String getActors() {
		return actors;
	}

	public String getDirector() {
		return director;
	}
	
	public int getDuration() {
		return duration;
	}

	/**
	 * The category (list) name: the series name for series rows, the genre for saved rows, the
	 * section label for "more" entries; "" for movies from the feeds.
	 */
	public String getCategory() {
		return category;
	}

	public String getGenre1() {
		return genre1;
	}

	/**
	 * The genre line: joins the non-empty parts among genre1, genre2 and genre3 with ", ". For
	 * example, genre1 "Drama", genre2 "" and genre3 "War" give "Drama, War".
	 */
	public String getDescription() {
		String origin = "" + genre1;
		if (!genre2.equals("")) {
			if (!origin.equals("")) {
				origin += ", ";
			}
			origin += genre2;
		}
		if (!genre3.equals("")) {
			if (!origin.equals("")) {
				origin += ", ";
			}
			origin += genre3;
		}
		return origin;
	}

	public String getGenre2() {
		return genre2;
	}

	public String getGenre3() {
		return genre3;
	}

	/**
	 * The argument (a screen number, or -1) is not used. Returns the url given to the constructor:
	 * the list url of a series, the section url of a "more" entry, the image of an ad; "" for
	 * movies.
	 */
	public String getLink(int screen) {
		return link;
	}

	public String getId() {
		return id;
	}

	public boolean isLocked() {
		return locked;
	}

	public String getTitle() {
		return title;
	}

	/**
	 * Channels (type 5) use a .png under the iptv path, and ads (type 20) return link as
	 * is. Everything else uses poster.jpg. Before AuthManager.isAppReady() returns true, every
	 * path is built on secondaryServerUrl.
	 */
	public String getPoster() {
		if (type == 5) {
			
			if (AuthManager.isAppReady()) {
				return "http://updates.example:80/ServiceAPI/iptv/files/" + id + ".png";
			} else {
				return AuthManager.secondaryServerUrl + "/iptv/files/" + id + ".png";
			}
		}
		if (type == 20) {
			return link;	
		}
		// The adult path is used only when the id starts with "xxx" and the "showLL"
		// preference is on.
		boolean isMature = id.startsWith("xxx");
		if (isMature && com.jaltavan.vodauth.AuthManager.sharedPrefs.getBoolean("showLL", false)) {
			if (AuthManager.isAppReady()) {
				return "http://updates.example:80/ServiceAPI/vod_adult/files/" + id + "/poster.jpg";
			} else {
				return AuthManager.secondaryServerUrl + "/vod_adult/files/" + id + "/poster.jpg";
			}
		} else {
			if (AuthManager.isAppReady()) {
				return "http://updates.example:80/ServiceAPI/files/" + id + "/poster.jpg";
			} else {
				return AuthManager.secondaryServerUrl + "/vod/files/" + id + "/poster.jpg";
			}
		}
	}

	public int getProgress() {
		return progress;
	}

	public String getRelease() {
		return release;
	}

	/**
	 * The stored episode (the history "season" column) of a history row; 0 elsewhere.
	 */
	public int getEpisodeId() {
		return episodeId;
	}

	/**
	 * The 9th constructor argument, which every caller passes as "". No backdrop is held.
	 */
	public String getBackdrop() {
		return backdrop;
	}

	public String getRating() {
		// null, "" and "0" all mean no rating and come back as "".
		if (this.rating == null || this.rating.equals("0") || this.rating.equals("")) {
			return "";
		}
		return this.rating;
	}

	/**
	 * The text given to the constructor (a channel's title and description, the hint of a "more"
	 * entry), unless setMovieInfo has cleared it.
	 */
	public String getStory() {
		return story;
	}

	/**
	 * The subtitle (srt) value given to the constructor; the detail dialog takes it in its
	 * subtitle slot. No stream url is held apart from the links in getUrlMap.
	 */
	public String getSrt() {
		return subtitle;
	}

	public int getType() {
		return type;
	}
	
	/**
	 * No trailer url is held; always "".
	 */
	public String getTrailer() {
		return "";
	}

	/**
	 * No quality is held; always "".
	 */
	public String getQuality() {
		return "";
	}

	/**
	 * The urlmap JSON (the title's links) given to the constructor; the detail dialog takes it in
	 * its urlmap slot.
	 */
	public String getUrlMap() {
		return urlMap;
	}

	public boolean isAd() {
		return type == 20;
	}

}
