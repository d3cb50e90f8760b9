package app.iptv.model;

/**
 * One row of the link tree (table linktree): its title, the address of its thumbnail and the link
 * it opens.
 */
public class LinkItem {

	String title;
	String thumbnailUrl;
	String link;

	public LinkItem(String title, String thumbnailUrl, String link) {
		this.title = title;
		this.thumbnailUrl = thumbnailUrl;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public String getLink() {
		return link;
	}
}
