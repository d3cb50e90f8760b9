package app.iptv;

/**
 * Pairs a menu row's icon with its label; there are no setters.
 */
public class MenuEntry {

    int code;
    String message;

    public MenuEntry(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getIconRes() {
        return code;
    }

    public String getLabel() {
        return message;
    }
}
