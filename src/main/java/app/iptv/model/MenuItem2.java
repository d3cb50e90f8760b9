package app.iptv.model;

/**
 * Read-only pairing of a menu position with its display label.
 */
public class MenuItem2 {
	
	int index;
	String label;

	public MenuItem2(int index, String label) {
		this.index = index;
		this.label = label;
	}

	public int getIndex() {
		return index;
	}
	
	public String getLabel() {
		return label;
	}
}
