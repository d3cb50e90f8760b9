/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). A BitTorrent engine is not rebuilt and this one opens no socket: a torrent is completed
 * from a local seed folder (the stub server's media, stubs/server/data/media, or the folder the
 * system property "torrent.seeds" names), piece by piece through a channel the session creates,
 * each piece checked against its SHA-1 and reported to the listeners the caller registered.
 */
package message;

import torrent.PieceEvent;

public class ChannelMessage {
    /** A whole piece, as the stand-in moves pieces in one message. */
    public static class Piece extends ChannelMessage {
        private final int index;
        private final byte[] data;
        private final PieceEvent peer;

        public Piece(int index, byte[] data, PieceEvent peer) {
            this.index = index;
            this.data = data;
            this.peer = peer;
        }

        public int getIndex() { return index; }

        public byte[] getData() { return data; }

        public PieceEvent getPeer() { return peer; }
    }
}
