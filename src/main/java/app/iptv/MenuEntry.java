package app.iptv;

/**
 * Pairs a numeric code with its message text; there are no setters.
 */
public class MenuEntry {

    int code;
    String message;

    public MenuEntry(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
