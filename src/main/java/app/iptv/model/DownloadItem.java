package app.iptv.model;

/**
 * A named list address: a letter or group of the catalogue and the list it opens.
 */
public class DownloadItem {

	String title;
	String url;

	public DownloadItem(String title, String url) {
		this.title = title;
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public String getUrl() {
		return url;
	}
}
