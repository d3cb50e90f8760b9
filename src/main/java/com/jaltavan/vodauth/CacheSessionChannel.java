/*
 * Channel that sets its owning CacheSession's completionFlag to true whenever a Piece message
 * arrives. It then passes every message, pieces included, on to the base channel handling.
 */
package com.jaltavan.vodauth;

import connection.ConnectionGroup;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;

import channel.ChannelBase;
import channel.ChannelListener;
import message.ChannelMessage;
import torrent.PeerInfo;

class CacheSessionChannel extends ChannelBase {
    final CacheSession outer;

    CacheSessionChannel(CacheSession session, String id, int port, ByteBuffer data, PeerInfo info, ConnectionGroup group, ChannelListener listener, ByteChannel channel, String mode, int seq) {
        super(id, port, data, info, group, listener, channel, mode, seq);
        outer = session;
    }

    @Override
    public void onMessage(ChannelMessage msg) {
        if (msg instanceof ChannelMessage.Piece) {
            outer.completionFlag.set(true);
        }
        // Runs after the flag is set, so the flag is already true while the base class processes
        // the piece.
        super.onMessage(msg);
    }
}
