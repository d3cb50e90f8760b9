/*
 * Holds one caption's text, start and end markers and style, which toString prints together.
 */
package subtitle;

public class ChapterRange {

    public String text = "";
    public DownloadQueue start;
    public DownloadQueue end;
    public CategoryAdapter style;

// -------------------------- OTHER METHODS --------------------------

    public String toString() {
        return "Caption{" + start + ".." + end + ", " + null + ", " + style + ": " + text + "}";
    }
}
