/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). The engine itself is not rebuilt: this part keeps the members that are called and
 * moves no pieces, so a torrent stream never fills and the callers fall back as they do offline.
 */
package torrent;

import java.util.ArrayList;
import java.util.List;

public class TorrentHandle {
    private final String id;
    final String saveDir;
    final List<TorrentFile> listeners;

    TorrentHandle(String id, String saveDir, List<TorrentFile> listeners) {
        this.id = id;
        this.saveDir = saveDir;
        this.listeners = new ArrayList<>(listeners);
    }

    public String getId() { return id; }

    public void removeListener(TorrentFile listener) { listeners.remove(listener); }
}
