package app.iptv.model;

/**
 * Read-only pairing of a menu row's icon with its title.
 */
public class MenuItem2 {
	
	int iconRes;
	String label;

	public MenuItem2(int iconRes, String label) {
		this.iconRes = iconRes;
		this.label = label;
	}

	public int getIconRes() {
		return iconRes;
	}
	
	public String getTitle() {
		return label;
	}
}
