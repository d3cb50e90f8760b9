package app.iptv.model;

import com.jaltavan.iptvauth.R;

/**
 * One row of a popup menu: its icon and title, and for an episode's play or download entry the
 * two addresses it opens.
 */
public class ItemHolder {

	int iconResId;
	String title;
	String url;
	String url2;

	public ItemHolder(int iconResId, String title) {
		this(iconResId, title, "", "");
	}

	public ItemHolder(int iconResId, String title, String url, String url2) {
		this.iconResId = iconResId;
		this.title = title;
		this.url = url;
		this.url2 = url2;
	}

	public String getTitle() {
		return title;
	}

	public int getIconResId() {
		return iconResId;
	}

	/** The download entry is the one shown with the download icon. */
	public boolean isDownloadItem() {
		return iconResId == R.drawable.icon_down_n;
	}

	public String getUrl() {
		return url;
	}

	public String getUrl2() {
		return url2;
	}
}
