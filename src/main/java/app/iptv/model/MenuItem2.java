package app.iptv.model;

/**
 * Read-only pairing of a menu row's icon with its title.
 */
public class MenuItem2 {
	
	int index;
	String label;

	public MenuItem2(int index, String label) {
		this.index = index;
		this.label = label;
	}

	public int getIconRes() {
		return index;
	}
	
	public String getTitle() {
		return label;
	}
}
