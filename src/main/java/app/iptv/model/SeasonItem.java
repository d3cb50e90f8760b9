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

	/** The season number, which is also the row's id (0 stands for all seasons). */
	public int getId() {
		return number;
	}
}
