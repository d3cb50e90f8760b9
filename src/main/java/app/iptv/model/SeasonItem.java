package app.iptv.model;

public class SeasonItem {
	
	int number;

	public SeasonItem(int number) {
		this.number = number;
	}

	/**
	 * For example, season 3 gives "T3".
	 */
	public String getName() {
		return "T" + number;
	}
	
	public int getSeason() {
		return number;
	}
}
