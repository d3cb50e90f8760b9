/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). A BitTorrent engine is not rebuilt and this one opens no socket: a torrent is completed
 * from a local seed folder (the stub server's media, stubs/server/data/media, or the folder the
 * system property "torrent.seeds" names), piece by piece through a channel the session creates,
 * each piece checked against its SHA-1 and reported to the listeners the caller registered.
 */
package channel;

import connection.ConnectionGroup;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import message.ChannelMessage;
import torrent.PeerInfo;

/** One peer connection of one torrent; the pieces it receives go to its listener. */
public class ChannelBase {
    protected final String peerId;
    protected final ConnectionGroup group;
    protected final ChannelListener listener;
    private final byte[] infoHash;

    public ChannelBase(String peerId, int port, ByteBuffer infoHash, PeerInfo info, ConnectionGroup group, ChannelListener listener, ByteChannel channel, String mode, int seq) {
        this.peerId = peerId;
        this.group = group;
        this.listener = listener;
        this.infoHash = new byte[infoHash.remaining()];
        infoHash.duplicate().get(this.infoHash);
    }

    public byte[] getInfoHash() { return infoHash.clone(); }

    public void onMessage(ChannelMessage msg) {
        if (msg instanceof ChannelMessage.Piece) {
            listener.onPiece(this, (ChannelMessage.Piece) msg);
        }
    }
}
