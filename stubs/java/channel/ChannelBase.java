/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). The engine itself is not rebuilt: this part keeps the members that are called and
 * moves no pieces, so a torrent stream never fills and the callers fall back as they do offline.
 */
package channel;

import connection.ConnectionGroup;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import message.ChannelMessage;
import torrent.PeerInfo;

/** One peer connection; messages reach onMessage. */
public class ChannelBase {
    protected final String peerId;
    protected final ConnectionGroup group;
    protected final ChannelListener listener;

    public ChannelBase(String peerId, int port, ByteBuffer infoHash, PeerInfo info, ConnectionGroup group, ChannelListener listener, ByteChannel channel, String mode, int seq) {
        this.peerId = peerId;
        this.group = group;
        this.listener = listener;
    }

    public void onMessage(ChannelMessage msg) {
    }
}
