/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). A BitTorrent engine is not rebuilt and this one opens no socket: a torrent is completed
 * from a local seed folder (the stub server's media, stubs/server/data/media, or the folder the
 * system property "torrent.seeds" names), piece by piece through a channel the session creates,
 * each piece checked against its SHA-1 and reported to the listeners the caller registered.
 */
package torrent;

import metainfo.TorrentMetadata;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class TorrentHandle {
    private final String id;
    final TorrentMetadata meta;
    final String saveDir;
    final List<TorrentFile> listeners;
    private final boolean[] done;
    private int doneCount;

    TorrentHandle(TorrentMetadata meta, String saveDir, List<TorrentFile> listeners) {
        this.id = hex(meta.getInfoHash());
        this.meta = meta;
        this.saveDir = saveDir;
        this.listeners = new CopyOnWriteArrayList<>(listeners);
        this.done = new boolean[meta.getPieceCount()];
    }

    static String hex(byte[] bytes) {
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) b.append(String.format("%02x", x));
        return b.toString();
    }

    /** The info hash in hex. */
    public String getId() { return id; }

    public void removeListener(TorrentFile listener) { listeners.remove(listener); }

    /** Marks a piece as had and returns how many pieces are had. */
    synchronized int markDone(int index) {
        if (!done[index]) {
            done[index] = true;
            doneCount++;
        }
        return doneCount;
    }

    void report(Consumer<TorrentFile> event) {
        for (TorrentFile l : listeners) event.accept(l);
    }
}
