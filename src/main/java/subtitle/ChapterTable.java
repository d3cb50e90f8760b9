package subtitle;

import java.util.Hashtable;
import java.util.TreeMap;

/**
 * Holds captions keyed by integer; the TreeMap keeps keys ascending for iteration.
 */
public class ChapterTable {

    /**
     * captions, sorted so you dump them out linearly with iterator.
     */
    public TreeMap<Integer, ChapterRange> captions;
    /**
     * keep any non-fatal errors encountered during parsing
     */
    public String errorLog;

// --------------------------- CONSTRUCTORS ---------------------------

    protected ChapterTable() {
        new Hashtable<>();
        new Hashtable<>();
        captions = new TreeMap<>();
        // The log begins with a header followed by a blank line.
        errorLog = "List of non fatal errors produced during parsing:\n\n";
    }
}
