package app.iptv;

/**
 * Pairs a menu row's icon with its label; there are no setters.
 */
public class MenuEntry {

    int iconRes;
    String label;

    public MenuEntry(int iconRes, String label) {
        this.iconRes = iconRes;
        this.label = label;
    }

    public int getIconRes() {
        return iconRes;
    }

    public String getLabel() {
        return label;
    }
}
