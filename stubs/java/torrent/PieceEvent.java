/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). A BitTorrent engine is not rebuilt and this one opens no socket: a torrent is completed
 * from a local seed folder (the stub server's media, stubs/server/data/media, or the folder the
 * system property "torrent.seeds" names), piece by piece through a channel the session creates,
 * each piece checked against its SHA-1 and reported to the listeners the caller registered.
 */
package torrent;

import java.net.InetSocketAddress;

/** The peer an event came from. */
public class PieceEvent {
    private final InetSocketAddress address;

    public PieceEvent(InetSocketAddress address) { this.address = address; }

    public InetSocketAddress getAddress() { return address; }
}
