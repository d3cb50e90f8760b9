/*
 * Stand-in for the BitTorrent engine that vodauth.Constants and CacheSession use (stubs/, see
 * README). The engine itself is not rebuilt: this part keeps the members that are called and
 * moves no pieces, so a torrent stream never fills and the callers fall back as they do offline.
 */
package torrent;

import channel.ChannelBase;
import channel.ChannelListener;
import connection.ConnectionGroup;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ByteChannel;
import java.security.MessageDigest;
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

    /** Registers a torrent under the SHA-1 of its file and hands its listeners to the handle. */
    public synchronized TorrentHandle addTorrent(byte[] torrent, String saveDir, List<TorrentFile> listeners) throws Exception {
        StringBuilder id = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(torrent)) id.append(String.format("%02x", b));
        TorrentHandle handle = new TorrentHandle(id.toString(), saveDir, listeners);
        torrents.put(handle.getId(), handle);
        return handle;
    }

    public synchronized void removeTorrent(String id) {
        torrents.remove(id);
    }

    public synchronized void shutdown() {
        torrents.clear();
    }
}
