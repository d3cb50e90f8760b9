/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). The engine itself is not rebuilt: this part keeps the members that are called and
 * moves no pieces, so a torrent stream never fills and the callers fall back as they do offline.
 */
package torrent;

public class PeerInfo {
}
