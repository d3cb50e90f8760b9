package app.iptv.model;

/**
 * One row of the VOD side menu: its icon, the icon shown while it is selected, and its title.
 */
public class GroupItem {

	int iconRes;
	int selectedIconRes;
	String title;

	public GroupItem(int iconRes, int selectedIconRes, String title, String url) {
		this.iconRes = iconRes;
		this.selectedIconRes = selectedIconRes;
		this.title = title;
	}

	public int getIconRes() {
		return iconRes;
	}

	public int getSelectedIconRes() {
		return selectedIconRes;
	}

	public String getTitle() {
		return title;
	}
}
