package app.iptv.model;

/**
 * One playable source of a title: the link type, the stream address, the title's id and name, the
 * lock flag, its genres and the subtitle file. The player screen walks a list of these, trying
 * the next source when one fails.
 */
public class MediaItem2 {
	private final int type;
	private final String url;
	private final String mid;
	private final String title;
	private final String genre;
	private final String subtitle;

	public MediaItem2(int type, String url, String mid, String title, boolean locked, String genre, String poster, String subtitle, String extra) {
		this.type = type;
		this.url = url;
		this.mid = mid;
		this.title = title;
		this.genre = genre;
		this.subtitle = subtitle;
	}

	public int getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getMid() {
		return mid;
	}

	public String getTitle() {
		return title;
	}

	public String getGenre() {
		return genre;
	}

	public String getSubtitle() {
		return subtitle;
	}
}
