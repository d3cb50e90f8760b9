/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). A BitTorrent engine is not rebuilt and this one opens no socket: a torrent is completed
 * from a local seed folder (the stub server's media, stubs/server/data/media, or the folder the
 * system property "torrent.seeds" names), piece by piece through a channel the session creates,
 * each piece checked against its SHA-1 and reported to the listeners the caller registered.
 */
package channel;

import message.ChannelMessage;

/** Where a channel hands the pieces it receives (the session). */
public interface ChannelListener {
    void onPiece(ChannelBase channel, ChannelMessage.Piece piece);
}
