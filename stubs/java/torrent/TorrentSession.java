/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). A BitTorrent engine is not rebuilt and this one opens no socket: a torrent is completed
 * from a local seed folder (the stub server's media, stubs/server/data/media, or the folder the
 * system property "torrent.seeds" names), piece by piece through a channel the session creates,
 * each piece checked against its SHA-1 and reported to the listeners the caller registered.
 */
package torrent;

import channel.ChannelBase;
import channel.ChannelListener;
import connection.ConnectionGroup;
import message.ChannelMessage;
import metainfo.MetadataParser;
import metainfo.TorrentMetadata;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class TorrentSession implements ChannelListener {
    private final ExecutorService workerExecutor;
    private final ExecutorService verifyExecutor;
    private final ConnectionGroup connectionGroup = new ConnectionGroup();
    private final Map<String, TorrentHandle> torrents = new HashMap<>();
    int smallBufferSize, mediumBufferSize, writeBufferSize, readBufferSize, maxRetries;
    long connectTimeoutMs, idleTimeoutMs;

    public TorrentSession(ExecutorService workerExecutor, ExecutorService verifyExecutor) {
        this.workerExecutor = workerExecutor;
        this.verifyExecutor = verifyExecutor;
    }

    public ConnectionGroup getConnectionGroup() { return connectionGroup; }
    public ExecutorService getWorkerExecutor() { return workerExecutor; }
    public ExecutorService getVerifyExecutor() { return verifyExecutor; }
    public void setSmallBufferSize(int size) { smallBufferSize = size; }
    public void setMediumBufferSize(int size) { mediumBufferSize = size; }
    public void setWriteBufferSize(int size) { writeBufferSize = size; }
    public void setReadBufferSize(int size) { readBufferSize = size; }
    public void setMaxRetries(int retries) { maxRetries = retries; }
    public void setConnectTimeout(long time, TimeUnit unit) { connectTimeoutMs = unit.toMillis(time); }
    public void setIdleTimeout(long time, TimeUnit unit) { idleTimeoutMs = unit.toMillis(time); }

    /** Takes the port and address to listen on; the stand-in opens no socket. */
    public void bind(int port, InetAddress address) {
        connectionGroup.bind(port, address);
    }

    public ChannelBase createChannel(String peerId, int port, ByteBuffer infoHash, PeerInfo selfInfo, ByteChannel channel, String mode, int mtu) {
        return new ChannelBase(peerId, port, infoHash, selfInfo, connectionGroup, this, channel, mode, mtu);
    }

    /**
     * Registers a torrent under its info hash and starts its transfer on the worker executor: the
     * local seed of the torrent's name is the one peer, whose pieces arrive through a channel.
     */
    public synchronized TorrentHandle addTorrent(byte[] torrent, String saveDir, List<TorrentFile> listeners) throws Exception {
        TorrentMetadata meta = new MetadataParser().parse(torrent);
        TorrentHandle handle = new TorrentHandle(meta, saveDir, listeners);
        torrents.put(handle.getId(), handle);
        workerExecutor.execute(() -> seed(handle));
        return handle;
    }

    private void seed(TorrentHandle handle) {
        File seeds = new File(System.getProperty("torrent.seeds", "stubs/server/data/media"));
        PieceEvent peer = new PieceEvent(new InetSocketAddress(InetAddress.getLoopbackAddress(), connectionGroup.getPort()));
        try {
            ChannelBase channel = createChannel("seed", connectionGroup.getPort(), ByteBuffer.wrap(handle.meta.getInfoHash()),
                    new PeerInfo(), null, "seed", handle.meta.getPieceLength());
            handle.report(l -> l.onPeerConnected(peer));
            for (int i = 0; i < handle.meta.getPieceCount() && isActive(handle); i++) {
                channel.onMessage(new ChannelMessage.Piece(i, handle.meta.transfer(seeds, i, null, false), peer));
            }
            handle.report(l -> l.onPeerDisconnected(peer));
        } catch (Exception e) {
            handle.report(l -> l.onError(e));
        }
    }

    private synchronized boolean isActive(TorrentHandle handle) {
        return torrents.get(handle.getId()) == handle;
    }

    /** A piece a channel received: kept and reported when its SHA-1 matches, else reported as an error. */
    @Override
    public void onPiece(ChannelBase channel, ChannelMessage.Piece piece) {
        TorrentHandle handle;
        synchronized (this) {
            handle = torrents.get(TorrentHandle.hex(channel.getInfoHash()));
        }
        if (handle == null) return;
        try {
            if (!Arrays.equals(MessageDigest.getInstance("SHA-1").digest(piece.getData()), handle.meta.getPieceHash(piece.getIndex()))) {
                throw new IllegalStateException("piece " + piece.getIndex() + " fails its hash");
            }
            handle.meta.transfer(new File(handle.saveDir), piece.getIndex(), piece.getData(), true);
            int done = handle.markDone(piece.getIndex());
            int total = handle.meta.getPieceCount();
            handle.report(l -> l.onPieceReceived(new PieceInfo(piece.getIndex()), piece.getPeer()));
            handle.report(l -> l.onProgress(done, total));
            if (done == total) handle.report(TorrentFile::onComplete);
        } catch (Exception e) {
            handle.report(l -> l.onError(e));
        }
    }

    public synchronized void removeTorrent(String id) {
        torrents.remove(id);
    }

    public synchronized void shutdown() {
        torrents.clear();
    }
}
