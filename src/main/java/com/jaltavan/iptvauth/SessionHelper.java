/*
 * Keeps a libtorrent session that downloads media segments, described by Base64 torrent data, into
 * a local cache directory, and tracks each requested file as a cache entry with an expiry time.
 * The first requestTorrent call builds and starts the session and registers an alert listener.
 * That listener fills per-task piece maps and updates shared counters on IptvAuthManager. The same
 * call starts a connectivity watcher on a single-thread pool; after that, each new file gets its
 * own TorrentDownloadTask on a bounded pool. The entries list is shared by callers, the alert
 * thread and the removal methods, and every method that adds or removes entries locks on the list
 * itself. stop clears all entries before tearing down the session and watcher.
 */
package com.jaltavan.iptvauth;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Patterns;

import com.frostwire.jlibtorrent.AlertListener;
import com.frostwire.jlibtorrent.PeerInfo;
import com.frostwire.jlibtorrent.Priority;
import com.frostwire.jlibtorrent.SessionManager;
import com.frostwire.jlibtorrent.SessionParams;
import com.frostwire.jlibtorrent.SettingsPack;
import com.frostwire.jlibtorrent.Sha1Hash;
import com.frostwire.jlibtorrent.TorrentHandle;
import com.frostwire.jlibtorrent.TorrentInfo;
import com.frostwire.jlibtorrent.alerts.AddTorrentAlert;
import com.frostwire.jlibtorrent.alerts.Alert;
import com.frostwire.jlibtorrent.alerts.AlertType;
import com.frostwire.jlibtorrent.alerts.PeerConnectAlert;
import com.frostwire.jlibtorrent.alerts.PieceFinishedAlert;
import com.frostwire.jlibtorrent.alerts.PortmapAlert;
import com.frostwire.jlibtorrent.alerts.PortmapLogAlert;
import com.frostwire.jlibtorrent.alerts.TorrentFinishedAlert;
import com.frostwire.jlibtorrent.alerts.TrackerAnnounceAlert;
import com.frostwire.jlibtorrent.alerts.TrackerReplyAlert;
import com.frostwire.jlibtorrent.swig.settings_pack;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import portmap.PortMapper;

public class SessionHelper {

    /**
     * Shared by every instance because it is static; the constructor replaces this default with
     * the app's files directory plus "/myiptv/".
     */
    public static String cacheDir = "/data/tmp/iptv/";
    /**
     * Rewritten by the constructor to port 8092.
     */
    public static String streamUrl = "http://127.0.0.1:8090/index.m3u8";
    /**
     * Set to true only after the session has started, and reset by stop; while it is false,
     * needsRefresh reports every file as needing a refresh.
     */
    Boolean running = false;
    SessionManager session = null;
    ConnectivityWatcher connectivityTask;
    /**
     * Together with stallCount, -1 means unknown; requestTorrent applies its seek shortcut only
     * when both are zero or more.
     */
    public long lastSegment = -1;
    public long stallCount = -1;
    /**
     * Holds one long-lived thread per download task, because tasks keep looping until they are
     * cancelled.
     */
    ThreadPoolExecutor downloadPool;
    ThreadPoolExecutor singlePool;
    ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
    private TaskCallback callback = null;
    /**
     * Supplies the known-host list, serverHost and port generation used by the alert listener and
     * the watcher.
     */
    IptvAuthManager appConfig = MyApplicationMain.getIptvService();

    /**
     * Uses milliseconds since boot, so expiry times in the entries do not jump when the wall clock
     * is changed.
     */
    private long elapsedRealtime()
    {
        return SystemClock.elapsedRealtime();
    }

    /**
     * onDone is called on a download task's background thread after its torrent has finished and
     * was not re-added.
     */
    public static interface TaskCallback {
        public void onDone();
    }

    public SessionHelper() {
        // Any failure here is swallowed, so cacheDir and streamUrl may keep their static defaults.
        try {
            cacheDir = MyApplicationMain.getInstance().getFilesDir().getAbsolutePath()+"/myiptv/";
            streamUrl = "http://127.0.0.1:8092/index.m3u8";
            File f = new File(cacheDir);
            if (!f.exists())
                f.mkdirs();
        } catch(Exception ex2){}

        // ThreadPoolExecutor grows past 25 threads only once 30 tasks are queued, and it rejects
        // work beyond 30 threads plus 30 queued tasks. requestTorrent also refuses to start a task
        // once 25 are active.
        downloadPool = new ThreadPoolExecutor(25, 30, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(30),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable arg0) {
                        Thread t = new Thread(arg0);
                        t.setPriority(Thread.NORM_PRIORITY + 2);
                        return t;
                    }
                });
        // Lets even the 25 core threads exit after 10 seconds idle, so an idle helper holds no
        // download threads.
        downloadPool.allowCoreThreadTimeOut(true);
        // Has one thread and an unbounded queue, so ConnectivityWatcher runs serialize and a newly
        // queued watcher waits for the previous one to end.
        singlePool = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable arg0) {
                        Thread t = new Thread(arg0);
                        t.setPriority(Thread.NORM_PRIORITY);
                        return t;
                    }
                });
    }

    public int getListenPort() {
        String s = session.listenInterfaces();
        if (s != null) {
            String[] parts = s.split(":");
            if (parts.length > 1)
                return Integer.parseInt(parts[1]);
        }
        return IptvAuthManager.bindPort;
    }

    /**
     * Searches linearly for the entry with this path. It returns the task's piece length, which is
     * 512 KiB until the task parses its torrent, then the torrent's real piece length. Files
     * without an entry or without a task also get 524288.
     */
    public int getBufferSize(String file) {
        int index = 0;
        while (index < entries.size()) {
            if (entries.get(index).getPath().equals(file))
                break;
            index++;
        }
        if (index < entries.size() && entries.get(index).getTask() != null)
            return entries.get(index).getTask().pieceLength;
        return 524288;
    }

    /**
     * Returns a copy so callers cannot change the task's map. It returns null when the file has no
     * entry or no task. The map always has 100 slots.
     */
    public boolean[] getPieceMap(String file) {
        int index = 0;
        while (index < entries.size()) {
            if (entries.get(index).getPath().equals(file))
                break;
            index++;
        }
        if (index < entries.size() && entries.get(index).getTask() != null)
            return entries.get(index).getTask().pieceDone.clone();
        return null;
    }

    /**
     * Returns false while the entry's expiry (an elapsedRealtime value) lies ahead. After expiry,
     * it returns true when no done marker exists. It also returns true when the marker is older
     * than twice the cache TTL. Paths with no entry return false, so they are never refreshed
     * here.
     */
    public boolean needsRefresh(String file, int bitrate) {
        if (!running)
            return true;
        int index = 0;
        while (index < entries.size()) {
            if (entries.get(index).getPath().equals(file))
                break;
            index++;
        }
        if (index < entries.size()) {
            long createdAt = entries.get(index).getCreatedAt();
            long expiresAt = entries.get(index).expiresAt;
            if (expiresAt > elapsedRealtime())
                return false;
            // can also check for done file
            File doneFile = new File(file+".done");
            if (doneFile.exists()) {
                // Uses wall-clock time, unlike expiresAt. Example: with cacheTtlSeconds = 60 the
                // limit is 120000 ms, so a marker written 90 s ago gives false and one written 150
                // s ago gives true.
                if (doneFile.lastModified() < System.currentTimeMillis() - (IptvAuthManager.cacheTtlSeconds * 1000L)*2L)
                    return true;
                else
                    return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Reports every file as ready, whatever its state.
     */
    public boolean isReady(String file) {
        return true;
    }

    /**
     * Unlike the lookups above, this search locks the list.
     */
    public boolean hasEntry(String file) {
        synchronized (entries) {
            for (int index = 0; index < entries.size(); index++) {
                if (entries.get(index).getPath().equals(file))
                    return true;
            }
            return false;
        }
    }

    /**
     * The callback must be set before any download finishes, since tasks call onDone without
     * checking it.
     */
    public void setCallback(TaskCallback c) {
        callback = c;
    }

    /**
     * Starts the session on first use. It then adds an entry for name only if no entry has that
     * path, and returns whether it added one. A duplicate path returns false and changes nothing.
     */
    public boolean requestTorrent(String name, int bitrate, String url) {
        // The session is built only when there is none and the helper is not running; after stop,
        // both conditions hold again and a fresh session is made.
        if (session == null && !running) {
            session = new SessionManager();

            SettingsPack sp = new SettingsPack();
            // The listen port is fixed here and applied again after start, because the watcher may
            // have changed IptvAuthManager.bindPort and stored it before this session was
            // rebuilt.
            sp.listenInterfaces("0.0.0.0:"+IptvAuthManager.bindPort);
            // libtorrent's own UPnP and NAT-PMP are off; port mapping is done by PortMapper in
            // ConnectivityWatcher instead.
            sp.setBoolean(settings_pack.bool_types.enable_upnp.swigValue(), false);
            sp.setBoolean(settings_pack.bool_types.enable_natpmp.swigValue(), false);
            // pe_enabled on both directions accepts encrypted and plain peer connections.
            sp.setInteger(settings_pack.int_types.in_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            sp.setInteger(settings_pack.int_types.out_enc_policy.swigValue(), settings_pack.enc_policy.pe_enabled.swigValue());
            sp.setInteger(settings_pack.int_types.listen_queue_size.swigValue(), 64);
            sp.setInteger(settings_pack.int_types.send_socket_buffer_size.swigValue(),512*1024);
            sp.setInteger(settings_pack.int_types.recv_socket_buffer_size.swigValue(),512*1024);
            sp.setInteger(settings_pack.int_types.torrent_connect_boost.swigValue(), 10);
            sp.setInteger(settings_pack.int_types.active_downloads.swigValue(), 10);
            sp.setInteger(settings_pack.int_types.active_seeds.swigValue(), 10);
            sp.setInteger(settings_pack.int_types.active_checking.swigValue(), 5);
            sp.setInteger(settings_pack.int_types.connections_limit.swigValue(), 400);
            sp.setInteger(settings_pack.int_types.peer_connect_timeout.swigValue(), 8);
            sp.setInteger(settings_pack.int_types.peer_timeout.swigValue(), 15);
            sp.setInteger(settings_pack.int_types.inactivity_timeout.swigValue(), 15);
            sp.setBoolean(settings_pack.bool_types.enable_incoming_tcp.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.enable_outgoing_tcp.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.enable_incoming_utp.swigValue(), true);
            sp.setBoolean(settings_pack.bool_types.enable_outgoing_utp.swigValue(), true);
            // Both rate limits are 5*1024*1024 = 5242880 bytes per second.
            sp.setInteger(settings_pack.int_types.upload_rate_limit.swigValue(), 5*1024*1024);
            sp.setInteger(settings_pack.int_types.download_rate_limit.swigValue(), 5*1024*1024);
            sp.setInteger(settings_pack.int_types.num_want.swigValue(), IptvAuthManager.numWant);
            sp.setBoolean(settings_pack.bool_types.support_share_mode.swigValue(), false);
            sp.setInteger(settings_pack.int_types.tracker_receive_timeout.swigValue(), 10);
            sp.setInteger(settings_pack.int_types.stop_tracker_timeout.swigValue(), 5);
            // Lets trackers be re-announced as often as every 5 seconds.
            sp.setInteger(settings_pack.int_types.min_announce_interval.swigValue(), 5);
            SessionParams params = new SessionParams(sp);

            // Alert handler receives all alerts sent from libtorrent
            session.addListener(new AlertListener() {
                @Override
                public int[] types() {
                    // listen to all alerts by returning null
                    return null;
                }
                @Override
                public void alert(Alert<?> alert) {
                    // Runs on libtorrent's alert thread, concurrently with callers of this class.
                    AlertType type = alert.type();
                    switch (type) {
                        case ADD_TORRENT:
                            AddTorrentAlert ata = (AddTorrentAlert) alert;
                            // Resumes each added torrent so it starts downloading even if it was
                            // added paused.
                            ata.handle().resume();
                            break;
                        case PIECE_FINISHED:
                            PieceFinishedAlert ta = (PieceFinishedAlert) alert;
                            TorrentHandle handle = ta.handle();
                            int piece = ta.pieceIndex();
                            String fileName = "";
                            synchronized (entries) {
                                for (int index = 0; index < entries.size(); index++) {
                                    // Entries are matched by torrent name, not info hash, and the
                                    // first match wins.
                                    if (entries.get(index).getTask() != null && entries.get(index).getTask().handle != null && entries.get(index).getTask().handle.torrentFile() != null &&
                                            handle.torrentFile().name().equals(entries.get(index).getTask().handle.torrentFile().name())) {
                                        // Piece indexes of 100 or more are not recorded, because
                                        // pieceDone has a fixed length of 100.
                                        if (piece < entries.get(index).getTask().pieceDone.length) {
                                            entries.get(index).getTask().pieceDone[piece] = true;
                                            fileName = handle.torrentFile().name();
                                        }
                                        break;
                                    }
                                }
                            }
                            try {
                                for (PeerInfo i : handle.peerInfo()) {
                                    if (i.totalDownload() >0) {
                                        String listenPortStr = i.ip();
                                        int delim = listenPortStr.indexOf(':');
                                        if (delim >0) {
                                            if (delim >= 0)
                                                listenPortStr = listenPortStr.substring(0, delim);
                                            boolean exists = false;
                                            if (appConfig.isKnownHost(listenPortStr) || MyApplicationMain.hasAlias(listenPortStr))
                                                exists = true;
                                            if (exists)
                                                appConfig.addKnownHost(listenPortStr);
                                        }
                                    }
                                }
                            } catch (Exception ex) {}
                            File fFinished = new File(cacheDir+"/"+fileName+".done");
                            // pieceCount counts only pieces finished while the file has no done
                            // marker yet.
                            if (!fFinished.exists()) {
                                IptvAuthManager.pieceCount++;
                            }
                            break;
                        case TORRENT_FINISHED:
                            // Marks the matching task as no longer running, which ends its wait
                            // loop. The torrent path "/x/live12.ts.torrent" maps to the marker
                            // "/x/live12.ts.done", and torrentDoneCount grows only if that marker
                            // is absent.
                            TorrentFinishedAlert tfa = (TorrentFinishedAlert) alert;
                            TorrentHandle tFinishedHandle = tfa.handle();
                            synchronized (entries) {
                                for (int index = 0; index < entries.size(); index++) {
                                    if (entries.get(index).getTask() != null && entries.get(index).getTask().handle != null && entries.get(index).getTask().handle.torrentFile() != null &&
                                            tFinishedHandle.torrentFile().name().equals(entries.get(index).getTask().handle.torrentFile().name())) {
                                        File finished = new File(entries.get(index).getTask().torrentPath.replace(".torrent", "") + ".done");
                                        if (!finished.exists())
                                            IptvAuthManager.torrentDoneCount++;
                                        entries.get(index).getTask().running = false;
                                        break;
                                    }
                                }
                            }
                            break;
                        case TRACKER_ANNOUNCE:
                            TrackerAnnounceAlert tAnnounceAlert = (TrackerAnnounceAlert) alert;
                            // Holds the tracker count of whichever torrent announced last.
                            IptvAuthManager.trackerCount = tAnnounceAlert.handle().trackers().size();
                            break;
                        case TRACKER_REPLY:
                            TrackerReplyAlert tReplyAlert = (TrackerReplyAlert) alert;
                            // peerCount is overwritten by each reply, while trackerReplies keeps a
                            // running total.
                            IptvAuthManager.peerCount = tReplyAlert.numPeers();
                            IptvAuthManager.trackerReplies++;
                            break;
                        case PEER_CONNECT:
                            // These alert types are cast but trigger no action.
                            PeerConnectAlert peerAlert = (PeerConnectAlert) alert;
                            break;
                        case PORTMAP:
                            PortmapAlert pmAlert = (PortmapAlert) alert;
                            break;
                        case PORTMAP_LOG:
                            PortmapLogAlert pmLogAlert = (PortmapLogAlert) alert;
                            break;
                        default:
                            break;
                    }
                }
            });

            session.start(params);
            session.listenInterfaces("0.0.0.0:"+IptvAuthManager.bindPort);
            // running is set only after start and DHT succeed, so an exception before this leaves
            // the helper stopped.
            session.startDht();
            running = true;

            // Cancels any earlier watcher and purges it from the queue, so only the new one waits
            // on the single thread.
            if (connectivityTask != null)
                connectivityTask.cancel(true);
            singlePool.purge();
            connectivityTask = new ConnectivityWatcher();
            connectivityTask.executeOnExecutor(singlePool);
        }

        // Scans under the lock so the duplicate check sees entries added from other threads.
        boolean add = true;
        synchronized (entries) {
            int index = 0;
            while (index < entries.size()) {
                if (entries.get(index).getPath().equals(name))
                    break;
                index++;
            }
            if (index == entries.size())
                add = true;
            else
                add = false;
        }
        if (add) {
            // Matches the torrentPath that CacheEntry derives from name.
            String alias = name+".torrent";
            // timeoutScale is in ten-thousandths, e.g. 5000 gives 0.5.
            double factor = (double) IptvAuthManager.timeoutScale/10000;
            boolean skipSeek = false;
            // split segments keep the short default timeout
            if (name.contains(".split"))
                skipSeek = true;
            long ms = 1000;
            if (!skipSeek) {
                // An out-of-range bitrate uses the last delay. Example: retryDelays {2000, 4000,
                // 8000}, bitrate 1 and factor 0.5 give 4000 * 0.5 = 2000 ms. The compound multiply
                // truncates back to long.
                ms = IptvAuthManager.retryDelays[IptvAuthManager.retryDelays.length-1];
                if (bitrate >= 0 && bitrate < IptvAuthManager.retryDelays.length)
                    ms = IptvAuthManager.retryDelays[bitrate];
                ms *= factor;
                if (lastSegment >= 0 && stallCount >= 0) {
                    try {
                        if (name.contains("/live") && name.endsWith(".ts")) {
                            // For ".../live120.ts", pos is "live120.ts" and the segment is 120.
                            // With lastSegment 121 and stallCount 3 the distance is 1, so ms
                            // becomes 1000. A name that does not parse leaves ms unchanged.
                            String pos = name.substring(name.lastIndexOf("/") + 1);
                            long segment = Long.parseLong(pos.replace("live", "").replace(".ts", ""));
                            // a segment close to the last one is a seek: keep the short timeout
                            if (Math.abs(lastSegment - segment) < 2 && stallCount < 15) {
                                ms = 1000;
                            }
                        }
                    } catch(Exception ex) {}
                }
            }
            try {
                // A download starts only while fewer than 25 tasks are active and url holds
                // torrent data. Otherwise the entry is added with no task and acts as a
                // placeholder that only carries an expiry.
                if (downloadPool.getActiveCount() < 25 && !url.startsWith("no torrent") && !url.equals("")) {
                    // Deletes any old segment and done marker first, so stale data for this path
                    // is not taken as the new download.
                    new File(name).delete();
                    new File(name+".done").delete();
                    TorrentDownloadTask task = new TorrentDownloadTask(alias, url);
                    task.executeOnExecutor(downloadPool);
                    synchronized (entries) {
                        // The expiry is absolute: now plus ms, in elapsedRealtime milliseconds.
                        entries.add(new CacheEntry(name, task, ms + elapsedRealtime()));
                    }
                } else {
                    synchronized (entries) {
                        entries.add(new CacheEntry(name, null, elapsedRealtime() + ms));
                    }
                }
            } catch(Exception ex) {}
        }
        return add;
    }

    /**
     * Clears entries while the session still exists, then stops the session and DHT. It nulls the
     * session so the next requestTorrent builds a new one. The watcher itself may call this, in
     * which case it cancels its own task.
     */
    public void stop() {
        clearAll();
        if (session != null && running) {
            running = false;
            session.stop();
            session.stopDht();
            session = null;
        }

        if (connectivityTask != null)
            connectivityTask.cancel(true);
        singlePool.purge();
    }

    /**
     * Cancels every task, which also deletes its .torrent file, then empties the list. Segment
     * files and done markers stay on disk. purge drops cancelled tasks that are still queued in
     * the pool.
     */
    public void clearAll() {
        synchronized(entries) {
            int index = 0;
            while(index < entries.size()) {
                if (!(entries.get(index).getTask() == null))
                    entries.get(index).getTask().cancelAndDelete();
                index++;
            }
            entries.clear();
            downloadPool.purge();
        }
    }

    /**
     * Each pass rescans from the start for the first entry whose createdAt plus the cache TTL has
     * passed, and removes it; the loop ends when a pass finds none. Example: with a 60 s TTL, an
     * entry created at 100000 ms goes once elapsedRealtime exceeds 160000.
     */
    public void removeExpired() {
        synchronized(entries) {
            while(true) {
                int index = 0;
                while(index < entries.size()) {
                    if (entries.get(index).getCreatedAt() + (IptvAuthManager.cacheTtlSeconds * 1000L) < elapsedRealtime())
                        break;
                    index++;
                }
                if (index == entries.size())
                    break;
                // Cancels the task before deleting its files.
                if (!(entries.get(index).getTask() == null)) {
                    entries.get(index).getTask().cancelAndDelete();
                    downloadPool.purge();
                }
                // Deletes the segment, .torrent, .done and .sub files. Errors are ignored and the
                // entry is removed regardless.
                try {
                    File f = new File(entries.get(index).getPath());
                    if (f.exists())
                        f.delete();
                    f = new File(entries.get(index).getTorrentPath());
                    if (f.exists())
                        f.delete();
                    f = new File(entries.get(index).getPath() + ".done");
                    if (f.exists())
                        f.delete();
                    f = new File(entries.get(index).getPath() + ".sub");
                    if (f.exists())
                        f.delete();
                } catch(Exception ex) {}
                entries.remove(index);
            }
        }
    }

    /**
     * Removes only the first entry whose torrent path equals torrentFile exactly, i.e. its file
     * path plus ".torrent". With no match, nothing happens.
     */
    public void removeByTorrent(String torrentFile) {
        synchronized(entries) {
            int index = 0;
            while(index < entries.size()) {
                if (entries.get(index).getTorrentPath().equals(torrentFile))
                    break;
                index++;
            }
            if (index != entries.size()) {
                if (!(entries.get(index).getTask() == null)) {
                    entries.get(index).getTask().cancelAndDelete();
                    downloadPool.purge();
                }
                try {
                    File f = new File(entries.get(index).getPath());
                    if (f.exists())
                        f.delete();
                    f = new File(entries.get(index).getTorrentPath());
                    if (f.exists())
                        f.delete();
                    f = new File(entries.get(index).getPath() + ".done");
                    if (f.exists())
                        f.delete();
                    f = new File(entries.get(index).getPath() + ".sub");
                    if (f.exists())
                        f.delete();
                } catch (Exception ex) {
                }
                entries.remove(index);
            }
        }
    }

    /**
     * Checks the router mapping for the listen port every 5 minutes and probes whether the server
     * host accepts connections on that port. The result is published through
     * IptvAuthManager.setReachable.
     */
    class ConnectivityWatcher extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                while (true) {
                    if (isCancelled())
                        break;
                    // Re-read every pass, because the session's listen port can change.
                    int currentPort = getListenPort();
                    try {
                        if (PortMapper.isAvailable()) {
                            // serverHost is replaced by the external IP only when it does not
                            // already hold an address and the new value is one.
                            String ip = PortMapper.getExternalIp();
                            // only update host if old host was not an address
                            if (!Patterns.IP_ADDRESS.matcher(appConfig.serverHost).matches() && Patterns.IP_ADDRESS.matcher(ip).matches())
                                appConfig.serverHost = ip;
                            // Collects at most the first four non-loopback addresses, so the fifth
                            // slot always keeps its filler. With six addresses, only the first
                            // four are passed to checkMapping.
                            String ipAddresses[] = new String[]{"----", "----", "----", "----", "----"};
                            int index = 0;
                            for (NetworkInterface netI : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                                for (InetAddress inetAddress : Collections.list(netI.getInetAddresses())) {
                                    if (!inetAddress.isLoopbackAddress()) {
                                        String ipAddress = inetAddress.getHostAddress();
                                        if (index < 4) {
                                            ipAddresses[index] = ipAddress;
                                            index++;
                                        }
                                    }
                                }
                            }
                            int status = PortMapper.checkMapping(currentPort, ipAddresses);
                            if (status == PortMapper.MAPPED) {
                                if (!IptvAuthManager.reachable)
                                    IptvAuthManager.setReachable(true);
                            } else if (status == PortMapper.NOT_MAPPED) {
                                // A new mapping marks the port reachable only if addMapping
                                // reports success, and is then confirmed.
                                if (PortMapper.addMapping(currentPort)) {
                                    if (!IptvAuthManager.reachable)
                                        IptvAuthManager.setReachable(true);
                                    PortMapper.confirmMapping(currentPort);
                                }
                            } else if (status == PortMapper.MAPPING_CONFLICT) {
                                // On a conflict, the old mapping is deleted and cleared before the
                                // port is mapped again.
                                PortMapper.deleteMapping(currentPort);
                                PortMapper.clearMapping(currentPort);
                                if (PortMapper.addMapping(currentPort)) {
                                    if (!IptvAuthManager.reachable)
                                        IptvAuthManager.setReachable(true);
                                    PortMapper.confirmMapping(currentPort);
                                }
                            } else {
                                // pick another port, store it and shut the session down
                                IptvAuthManager.bindPort = appConfig.generatePort(IptvAuthManager.bindPort);
                                IptvAuthManager.prefsEditor.putInt("bindPort", IptvAuthManager.bindPort);
                                IptvAuthManager.prefsEditor.commit();
                                stop();
                                return null;
                            }
                            // Ends the watcher when the port is confirmed mapped but is not yet
                            // marked reachable.
                            if (!IptvAuthManager.reachable && PortMapper.checkMapping(currentPort, ipAddresses) == PortMapper.MAPPED)
                                break;
                        }
                        // Probes serverHost at the listen port with a 3-second timeout. A
                        // successful connect ends the watcher; a failure marks the port
                        // unreachable and the loop continues.
                        if (IptvAuthManager.reachable && Patterns.IP_ADDRESS.matcher(appConfig.serverHost).matches()) {
                            Socket socket = new Socket();
                            String host = appConfig.serverHost;
                            int port = getListenPort();
                            try {
                                socket.connect(new InetSocketAddress(host, port), 3000);
                                if (socket.isConnected()) {
                                    socket.close();
                                    IptvAuthManager.setReachable(true);
                                    return null;
                                }
                                IptvAuthManager.setReachable(false);
                            } catch (Exception ex) {
                                if (socket.isConnected()) {
                                    socket.close();
                                    IptvAuthManager.setReachable(true);
                                    return null;
                                }
                                IptvAuthManager.setReachable(false);
                            }
                        }
                    } catch (Exception ex) {
                    }
                    // Checked again before the long sleep. cancel(true) interrupts the sleep, and
                    // the check at the top of the loop then exits.
                    if (isCancelled())
                        break;
                    try {
                        // 5 * 60 * 1000 = 300000 ms between checks.
                        Thread.sleep(5*60*1000);
                    } catch (Exception ex) {
                    }
                }
            } catch(Exception ex) {}
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    /**
     * Adds one torrent to the session and waits until it finishes or its done marker appears. It
     * then writes the marker, notifies the callback and stays parked until cancelled. running is
     * cleared by the TORRENT_FINISHED alert or by cancelAndDelete; active is cleared only by
     * cancelAndDelete.
     */
    class TorrentDownloadTask extends AsyncTask<String, Void, String> {
        Sha1Hash infoHash;
        boolean[] pieceDone = new boolean[100];
        boolean running = true;
        boolean active = true;
        TorrentHandle handle = null;
        String torrentPath;
        String torrentBase64;
        int pieceLength;
        int numPieces = 0;

        /**
         * local is the .torrent path used to derive the marker and .sub paths; remote is the
         * Base64 torrent data. pieceLength holds 512 KiB until the torrent is parsed.
         */
        public TorrentDownloadTask(String local, String remote) {
            this.torrentPath = local;
            this.torrentBase64 = remote;
            this.pieceLength = 512*1024;
            this.numPieces = 0;
            active = true;
            for (int i = 0; i < pieceDone.length; i++)
                pieceDone[i] = false;
        }

        /**
         * Clearing both flags lets both wait loops in doInBackground exit. The task then deletes
         * its .torrent file and interrupts its thread through cancel(true).
         */
        public void cancelAndDelete() {
            active = false;
            running = false;
            if (!(session == null)) {
                onStop();
            }
            try {
                new File(torrentPath).delete();
            } catch(Exception ex){ }
            cancel(true);
        }

        /**
         * Does nothing; cancelAndDelete calls it only while a session exists.
         */
        public void onStop() {
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                if (!isCancelled() && active) {
                    boolean restartat33 = false;
                    try {
                        // create TorrentInfo instance for the Base64 torrent data
                        TorrentInfo ti = new TorrentInfo(Base64.decode(torrentBase64, 0));
                        // Replaces the default piece length, which getBufferSize then reports.
                        pieceLength = ti.pieceLength();
                        numPieces = ti.numPieces();
                        infoHash = ti.infoHash().clone();
                        // libtorrent saves the torrent's files under cacheDir.
                        session.download(ti, new File(cacheDir));
                        // Read once, so later changes to these flags do not affect this task.
                        boolean getListing = IptvAuthManager.enabled && IptvAuthManager.isTorrentActive();
                        // Split segments share the base file's marker. For example
                        // "/x/live5.ts.split0.torrent" becomes "/x/live5.ts.done", the same marker
                        // as "/x/live5.ts.torrent".
                        File fCheckDone = new File(torrentPath.replace(".torrent", "").replace(".split0", "") + ".done");
                        while (running && active && !isCancelled()) {
                            // Retried on each 300 ms pass until the session finds the torrent by
                            // info hash. Every piece is then set to normal priority.
                            if (handle == null) {
                                try {
                                    handle = session.find(infoHash);
                                    for (int i = 0; i < numPieces; i++) {
                                        handle.piecePriority(i, Priority.NORMAL);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                            if (getListing) {
                                // stop waiting once the done marker exists
                                if (fCheckDone.exists())
                                    break;
                            }
                            try {
                                Thread.sleep(300);
                            } catch (Exception ex) { }
                        }
                        if (active) {
                            try {
                                // The marker can exist while running is still true only when the
                                // wait loop broke on the marker. In that case, the torrent is
                                // removed, its .sub file deleted and the torrent added again.
                                // restartat33 then keeps the callback from firing.
                                if (getListing && running && fCheckDone.exists()) {
                                    // drop the handle and add the torrent again
                                    session.remove(handle);
                                    handle = null;

                                    File fDel = new File(torrentPath.replace(".torrent", ".sub"));
                                    if (fDel.exists())
                                        fDel.delete();

                                    ti = new TorrentInfo(Base64.decode(torrentBase64, 0));
                                    session.download(ti, new File(cacheDir));
                                    handle = session.find(infoHash);
                                    restartat33 = true;
                                }
                                // This marker is what needsRefresh and the alert counters check.
                                if (!fCheckDone.exists())
                                    fCheckDone.createNewFile();
                            } catch(Exception ex) { }
                            // Fires only when the torrent finished through the alert and was not
                            // re-added.
                            if (!running && !restartat33) {
                                callback.onDone();
                            }
                            // Keeps the torrent in the session for seeding only while
                            // IptvAuthManager reports torrents as active.
                            if (!IptvAuthManager.isTorrentActive() && session != null && handle != null) {
                                session.remove(handle);
                                handle = null;
                            }
                            // Parks the thread until cancelAndDelete or cancel. The task therefore
                            // stays in downloadPool's active count after its download is done.
                            while (active) {
                                if (isCancelled())
                                    break;
                                try {
                                    Thread.sleep(300);
                                } catch (Exception ex) {
                                }
                            }
                        }
                    } catch (Exception ex) {
                    } finally {
                        if (handle != null) {
                            try {
                                session.remove(handle);
                                handle = null;
                            } catch(Exception e) {}
                        }
                    }
                }
                // Clears the hash so a reused task object holds no stale info hash.
                if (infoHash != null) {
                    infoHash.clear();
                    infoHash = null;
                }
            } catch(Exception ex) {}
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
        }
    }

    /**
     * Records a requested file path, its derived .torrent path, its creation time and absolute
     * expiry in elapsedRealtime milliseconds, and its download task, which is null for placeholder
     * entries.
     */
    class CacheEntry {
        String path;
        String torrentPath;
        long createdAt;
        long expiresAt;
        TorrentDownloadTask task;

        public CacheEntry(String filePath, TorrentDownloadTask downloadTask, long expires)
        {
            path = filePath;
            torrentPath = filePath+".torrent";
            // removeExpired ages entries from this time, while needsRefresh uses expiresAt.
            createdAt = elapsedRealtime();
            task = downloadTask;
            expiresAt = expires;
        }

        public TorrentDownloadTask getTask() {
            return task;
        }

        public long getCreatedAt() {
            return createdAt;
        }
        public String getTorrentPath() { return torrentPath; }
        public String getPath() {
            return path;
        }
    }
}
