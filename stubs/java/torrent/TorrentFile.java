/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). A BitTorrent engine is not rebuilt and this one opens no socket: a torrent is completed
 * from a local seed folder (the stub server's media, stubs/server/data/media, or the folder the
 * system property "torrent.seeds" names), piece by piece through a channel the session creates,
 * each piece checked against its SHA-1 and reported to the listeners the caller registered.
 */
package torrent;

/** What a torrent reports to the one who added it. */
public interface TorrentFile {
    void onError(Throwable error);
    void onPeerConnected(PieceEvent peer);
    void onPeerDisconnected(PieceEvent peer);
    void onPieceReceived(PieceInfo piece, PieceEvent peer);
    void onProgress(int progress, int total);
    void onComplete();
}
