/*
 * Extends the torrent session so that every channel it creates reports piece arrivals into one
 * shared completion flag. Shutting it down also stops two extra executor services that were handed
 * in at construction.
 */
package com.jaltavan.vodauth;

import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import channel.ChannelBase;
import torrent.PeerInfo;
import torrent.TorrentSession;

class CacheSession extends TorrentSession {
    /**
     * Set to true by CacheSessionChannel when a Piece message arrives, and never reset here.
     */
    final AtomicBoolean completionFlag;
    final ExecutorService primaryPool;
    final ExecutorService secondaryPool;

    CacheSession(Constants cache, ExecutorService exec1, ExecutorService exec2, AtomicBoolean flag, ExecutorService pool1, ExecutorService pool2) {
        super(exec1, exec2);
        completionFlag = flag;
        primaryPool = pool1;
        secondaryPool = pool2;
    }

    @Override
    public void shutdown() {
        super.shutdown();
        // Both pools get shutdown called after the base session stops, whatever the base class
        // does with the executors it was given.
        primaryPool.shutdown();
        secondaryPool.shutdown();
    }

    @Override
    public ChannelBase createChannel(String peerId, int port, ByteBuffer infoHash, PeerInfo selfInfo, ByteChannel channel, String mode, int mtu) {
        // Passes this session both as the owner and as the channel listener, together with its
        // connection group.
        return new CacheSessionChannel(this, peerId, port, infoHash, selfInfo, getConnectionGroup(), this, channel, mode, mtu);
    }
}
