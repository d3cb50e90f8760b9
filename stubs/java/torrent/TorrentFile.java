/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). The engine itself is not rebuilt: this part keeps the members that are called and
 * moves no pieces, so a torrent stream never fills and the callers fall back as they do offline.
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
