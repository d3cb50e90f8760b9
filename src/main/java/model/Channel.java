package model;

/** A row of the IPTV genre list: a genre or one of its channels, and whether it is locked. */
public class Channel {

    String name;
    String id;
    boolean locked;
    String genre;

    public Channel(String name, String id, boolean locked, String genre) {
        this.name = name;
        this.id = id;
        this.locked = locked;
        this.genre = genre;
    }

    public String getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public boolean isLocked() {
        return locked;
    }

    public String getGenre() {
        return genre;
    }
}
