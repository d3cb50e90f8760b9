/*
 * Manages a local download cache for stream segments; each segment is fetched through a shared
 * torrent session and tracked as a CacheEntry in a list that is locked by synchronizing on the
 * list. On first use, addEntry creates and binds the session and starts a NetworkWatchTask that
 * checks the port mapping and sets the auth pending flag. It then registers the URL and starts a
 * TorrentLoadTask if a download core thread is free. needsDownload, getPieceMask and getPieceSize
 * look entries up by base path, while cleanupStorage, removeEntry and clearEntries cancel tasks
 * and, except clearEntries, delete the files around each path. stop clears everything and shuts
 * the session down, after which addEntry can start a new session.
 */
package com.jaltavan.vodauth;

import android.os.AsyncTask;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Patterns;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.SystemProps;

import metainfo.MetadataParser;
import metainfo.TorrentMetadata;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import portmap.PortMapper;
import torrent.PieceEvent;
import torrent.PieceInfo;
import torrent.ResponseCache;
import torrent.TorrentFile;
import torrent.TorrentHandle;
import torrent.TorrentSession;

public class Constants {
    final String TAG = Constants.class.getSimpleName();
    /**
     * Set true only after addEntry has bound the session, and reset by stop; while it is false,
     * needsDownload answers true for every URL.
     */
    Boolean started = false;

    /**
     * These are the default cache directory and local playlist address; the constructor may
     * replace both, and as static fields they keep whatever the last constructed instance chose.
     */
    public static String cacheDir = "/data/myiptv/";
    public static String playlistUrl = "http://127.0.0.1:8091/index.m3u8";

    TorrentSession session;
    NetworkWatchTask networkWatchTask;

    /**
     * Entries are kept in insertion order, and every read or change of the list synchronizes on
     * it. Lookups are linear scans by base path, except in removeEntry, which matches the torrent
     * path.
     */
    ArrayList<CacheEntry> entries = new ArrayList<CacheEntry>();
    /**
     * Elapsed-realtime timestamp of the last free-space check.
     */
    long lastCleanup = 0;

    /**
     * Runs one TorrentLoadTask per started entry.
     */
    ThreadPoolExecutor downloadExecutor;
    /**
     * Single-thread executor that runs NetworkWatchTask.
     */
    ThreadPoolExecutor taskExecutor;

    /**
     * Must be set with setListener before any download can finish, because TorrentLoadTask calls
     * onFinished on it directly from its background thread.
     */
    private CacheListener listener = null;

    /**
     * Shared service object; its statusMessage holds the address the session binds to, which
     * NetworkWatchTask may fill with the external IP.
     */
    AuthManager settings;

    /**
     * Picks the cache directory and playlist port, sets the download limit to 180 and builds both
     * executors; the torrent session itself is created later, in addEntry.
     */
    public Constants() {
        settings = MyApplicationMain.getVodService();

        try {
            // With keepAlive, the cache lives under the app's private files directory, the
            // playlist uses port 8092, and the directory is created if it is missing.
            if (AuthManager.keepAlive) {
                cacheDir = MyApplicationMain.getInstance().getFilesDir().getAbsolutePath() + "/myiptv/";
                playlistUrl = "http://127.0.0.1:8092/index.m3u8";
                File dir = new File(cacheDir);
                if (!dir.exists()) dir.mkdirs();
            } else {
                // Small-memory devices keep the cache on /data when it has room
                long mem = Long.parseLong(SystemProps.getProperty("sys.meminfo.total", "0"));
                // A missing property reads as 0 and takes this branch; a value that fails to parse
                // throws, the exception is swallowed below, and the current static values stay in
                // place.
                if (mem < 1153433) {
                    long freeMb = new File("/data/myiptv").getFreeSpace() / 1024L / 1024L;
                    // Both values set here equal the static defaults, so this branch only restores
                    // them if an earlier keepAlive instance changed them.
                    if (freeMb > 100) {
                        cacheDir = "/data/myiptv/";
                        playlistUrl = "http://127.0.0.1:8091/index.m3u8";
                    }
                }
            }
        } catch (Exception e) {
        }

        // heartbeatSeconds also serves as the active-download limit read by setMaxConnections and
        // cleanupStorage; 180 matches the download pool's core size.
        AuthManager.heartbeatSeconds = 180;

        // The queue holds at most 185 tasks, so once 185 threads are busy and 185 tasks are
        // waiting, execute throws RejectedExecutionException, which addEntry swallows without
        // adding the entry.
        downloadExecutor = new ThreadPoolExecutor(180, 180 + 5, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(180 + 5),
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setPriority(Thread.NORM_PRIORITY);
                        return t;
                    }
                });
        // Idle core threads exit after 10 seconds, so the 180 core threads exist only while there
        // is work.
        downloadExecutor.allowCoreThreadTimeOut(true);

        // One thread with an unbounded queue, so a newly started watch task waits until the
        // previous one returns or is interrupted.
        taskExecutor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setPriority(Thread.NORM_PRIORITY);
                        return t;
                    }
                });
    }

    /**
     * Milliseconds since boot, so expiry and cleanup timing are unaffected by wall-clock changes.
     */
    private long elapsedNow() {
        return SystemClock.elapsedRealtime();
    }

    /**
     * Only valid once addEntry has created the session.
     */
    public int getListenPort() {
        return session.getConnectionGroup().getPort();
    }

    /**
     * Returns the piece length the entry's task read from the torrent metadata, or 524288 if
     * parsing failed. Returns 0x80000 (also 524288) when the URL has no entry or no task.
     */
    public int getPieceSize(String url) {
        synchronized (entries) {
            int index = 0;
            while (index < entries.size() && !entries.get(index).getBasePath().equals(url)) index++;
            if (index < entries.size() && entries.get(index).getTask() != null)
                return entries.get(index).getTask().pieceSize;
        }
        return 0x80000;
    }

    /**
     * Returns a copy of the 100-slot completion array, so callers cannot change the task's state;
     * returns null for an unknown URL or an entry without a task.
     */
    public boolean[] getPieceMask(String url) {
        synchronized (entries) {
            int index = 0;
            while (index < entries.size() && !entries.get(index).getBasePath().equals(url)) index++;
            if (index < entries.size() && entries.get(index).getTask() != null) {
                return entries.get(index).getTask().completedPieces.clone();
            }
        }
        return null;
    }

    /**
     * Builds a compact load summary. For example, X(3,180,0) means 3 active download threads, a
     * core size of 180 and an empty queue. W(active, queued) and V(active, queued) follow for the
     * session's worker and verify pools when those are ThreadPoolExecutors. Requires a started
     * session.
     */
    public String getStatus() {
        String status = "X(" + downloadExecutor.getActiveCount() + "," + downloadExecutor.getCorePoolSize() + "," + downloadExecutor.getQueue().size() + ")";
        if (session.getWorkerExecutor() instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) session.getWorkerExecutor();
            int queueSize = executor.getQueue().size();
            int activeCount = executor.getActiveCount();
            executor.getPoolSize();
            status += "W(" + activeCount + ", " + queueSize + ")";
        }
        if (session.getVerifyExecutor() instanceof ThreadPoolExecutor) {
            ThreadPoolExecutor executor = (ThreadPoolExecutor) session.getVerifyExecutor();
            int queueSize = executor.getQueue().size();
            int activeCount = executor.getActiveCount();
            executor.getPoolSize();
            status += "V(" + activeCount + ", " + queueSize + ")";
        }
        return status;
    }

    public interface CacheListener {
        void onFinished();
    }

    /**
     * Before the session starts, returns true for everything. For a known URL, returns false while
     * its expiry lies ahead and afterwards true until a .done file exists beside it; URLs never
     * added give false. For example, an entry added at 1000 ms with a 20000 ms delay stays false
     * until 21000 ms.
     */
    public boolean needsDownload(String url, int priority) {
        if (!started) return true;
        synchronized (entries) {
            int index = 0;
            while (index < entries.size() && !entries.get(index).getBasePath().equals(url)) index++;
            if (index < entries.size()) {
                entries.get(index).getLastAccess();
                if (entries.get(index).expiry > elapsedNow()) return false;
                // The .done marker is written by TorrentLoadTask once its wait ends.
                return !(new File(url + ".done")).exists();
            }
        }
        return false;
    }

    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the active-download limit and returns it. For example, 50 gives 50, while 0, negative
     * values and anything from 180 up fall back to 180.
     */
    public int setMaxConnections(int maxCount) {
        if (maxCount < 180 && maxCount > 0)
            AuthManager.heartbeatSeconds = maxCount;
        else
            AuthManager.heartbeatSeconds = 180;
        return AuthManager.heartbeatSeconds;
    }

    /**
     * Starts the session on the first call, then registers the URL if it is not already known and
     * returns whether it was new. A new entry gets a running download only if a core download
     * thread is free; otherwise it is recorded without a task.
     */
    public boolean addEntry(String url, int priority, String base64Torrent, int currentPlayIndex, long delayMs) {
        boolean isNew = false;

        ExecutorService small;
        ExecutorService large;

        // Setup runs only when no session exists and none has started: on the first call, after
        // stop, or after a failed attempt.
        if (session == null && !started) {
            int cpus = Runtime.getRuntime().availableProcessors();

            int pieceSize;

            // Sizes the two session pools. With logging on, that is up to 4 threads and 1 thread;
            // otherwise the CPU count plus one, capped at 6, and 2 threads. Both are then capped
            // by the AuthManager limits, so 8 CPUs without logging give min(9,6)=6.
            if (MyApplicationMain.isLoggingEnabled) {
                cpus = Math.min(cpus, 4);
                pieceSize = 1;
            } else {
                cpus = Math.min(cpus + 1, 6);
                pieceSize = 2;
            }

            cpus = Math.min(cpus, AuthManager.largeBufferSize);
            pieceSize = Math.min(pieceSize, AuthManager.chunkSize);

            final ExecutorService exec = Executors.newFixedThreadPool(cpus, new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    // Each thread resets its Android priority to the default before running its
                    // task.
                    Thread t = new Thread(() -> {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                        r.run();
                    });
                    return t;
                }
            });

            ExecutorService handshakeExec = Executors.newFixedThreadPool(pieceSize, new ThreadFactory() {
                @Override
                public Thread newThread(final Runnable r) {
                    Thread t = new Thread(() -> {
                        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
                        r.run();
                    });
                    return t;
                }
            });

            small = exec;
            large = handshakeExec;

            // Shared with every channel of the session, and set once any piece arrives.
            AtomicBoolean completion = new AtomicBoolean(false);

            try {
                // The same two pools serve as the base session's executors and as the pools
                // CacheSession shuts down.
                session = new CacheSession(this, small, large, completion, small, large);

                // Auth pending starts out false; the watch task sets it to true once the port is
                // mapped.
                AuthManager.setAuthPending(false);

                InetAddress addr = InetAddress.getLocalHost();

                session.setSmallBufferSize(AuthManager.smallBufferSize);
                session.setMediumBufferSize(AuthManager.mediumBufferSize);

                if (AuthManager.writeBufferSize != 0)
                    session.setWriteBufferSize(AuthManager.writeBufferSize);

                if (AuthManager.readBufferSize != 0)
                    session.setReadBufferSize(AuthManager.readBufferSize);

                // Binds to the address in statusMessage when one is set, otherwise to the local
                // host address.
                if (!settings.statusMessage.equals(""))
                    session.bind(AuthManager.bindPort, InetAddress.getByName(settings.statusMessage));
                else
                    session.bind(AuthManager.bindPort, addr);

                session.setMaxRetries(AuthManager.maxRetries);
                session.setConnectTimeout(8, TimeUnit.SECONDS);
                session.setIdleTimeout(60, TimeUnit.SECONDS);

                // started is set only after binding succeeds, so the catch below can tell that the
                // first start failed.
                started = true;
                // Cancels any previous watch task and purges cancelled work from the queue before
                // starting a fresh task for the new session.
                if (networkWatchTask != null) networkWatchTask.cancel(true);
                taskExecutor.purge();
                networkWatchTask = new NetworkWatchTask();
                networkWatchTask.executeOnExecutor(taskExecutor);
            } catch (Exception e) {
                // On a failed start, the partial session and both pools are shut down and session
                // is reset to null, so the next call retries the setup.
                if (!started) {
                    if (session != null) {
                        try {
                            session.shutdown();
                        } catch (Exception ignored) {
                        }
                        session = null;
                    }
                    small.shutdown();
                    large.shutdown();
                }
            }
        }

        synchronized (entries) {
            int index = 0;
            while (index < entries.size() && !entries.get(index).getBasePath().equals(url)) index++;
            isNew = (index == entries.size());
        }

        if (isNew) {
            String torrentPath = url + ".torrent";
            int queueSize;

            // Priorities outside the bufferSteps range use its last step.
            if (priority < 0 || priority >= AuthManager.bufferSteps.length)
                queueSize = AuthManager.bufferSteps[AuthManager.bufferSteps.length - 1];
            else
                queueSize = AuthManager.bufferSteps[priority];

            // Entries more than two places after the play index start 10 seconds later per extra
            // place. For example, priority 7 with play index 3 gives 7-3-2=2, so 20000 ms. A
            // non-negative delayMs overrides this, and the result is capped at 30000 ms.
            int delayMultiplier = priority - currentPlayIndex - 2;
            long delay;
            if (delayMultiplier <= 0) delay = 0L;
            else delay = 10000L * delayMultiplier;

            if (delayMs >= 0) delay = delayMs;
            if (delay > 30000) delay = 30000;

            try {
                // Starts a download only while fewer threads are active than the core size; the
                // URL's old data and .done marker are deleted first, so needsDownload sees the
                // entry as incomplete.
                if (downloadExecutor.getActiveCount() < downloadExecutor.getCorePoolSize()) {
                    new File(url).delete();
                    new File(url + ".done").delete();

                    TorrentLoadTask task = new TorrentLoadTask(torrentPath, base64Torrent);
                    task.executeOnExecutor(downloadExecutor);

                    synchronized (entries) {
                        // expiry is now plus the delay; needsDownload holds the entry off until
                        // then.
                        entries.add(new CacheEntry(url, task, elapsedNow() + delay, priority));
                    }
                } else {
                    synchronized (entries) {
                        // Recorded without a task, so getPieceMask returns null and getPieceSize
                        // returns its default for this URL.
                        entries.add(new CacheEntry(url, null, elapsedNow() + delay, priority));
                    }
                }
            } catch (Exception e) {
            }
        }

        return isNew;
    }

    /**
     * Cancels all downloads, shuts the session down if it had started, and cancels the watch task;
     * taskExecutor itself stays usable for a later start.
     */
    public void stop() {
        clearEntries();
        if (session != null && started) {
            started = false;
            session.shutdown();
            session = null;
        }

        if (networkWatchTask != null) networkWatchTask.cancel(true);
        taskExecutor.purge();
    }

    /**
     * Cancels each entry's task, empties the list and drops every queued download runnable; the
     * files on disk are left in place.
     */
    public void clearEntries() {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getTask() != null) {
                    TorrentLoadTask task = entries.get(i).getTask();
                    task.cancelLoad();
                }
            }
            entries.clear();
            downloadExecutor.purge();
            downloadExecutor.getQueue().clear();
        }
    }

    /**
     * Works in two passes. First, at most once every 10 seconds, if the cache filesystem has 200
     * MB or less free, it evicts up to five entries more than 10 places from activePriority.
     * Second, once active downloads reach the limit minus 5, it drops every entry further than
     * that distance from activePriority. Evicted entries lose their task and files.
     */
    public void cleanupStorage(int activePriority) {
        if (Math.abs(elapsedNow() - lastCleanup) > 10000) {
            lastCleanup = elapsedNow();
            StatFs stat = new StatFs(cacheDir);
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getFreeBlocksLong();
            long freeBytes = availableBlocks * blockSize;
            if (freeBytes <= 1024L * 1024L * 200L) {
                synchronized (entries) {
                    int iterations = 0;
                    // Each round evicts one entry and adds the sizes of its deleted files to
                    // freeBytes. The loop stops once free space is above 200 MB, after five
                    // rounds, or when no candidate remains.
                    while (freeBytes <= 1024L * 1024L * 200L && iterations < 5) {
                        iterations++;
                        int minPriorityIndex = -1;
                        int minPriority = Integer.MAX_VALUE;
                        for (int i = 0; i < entries.size(); i++) {
                            // Picks the far entry with the lowest priority; for example, with
                            // activePriority 20 and entries at 5, 25 and 40, both 5 and 40 are far
                            // and 5 is chosen. The second scan can only find something when every
                            // far entry has priority Integer.MAX_VALUE.
                            if (Math.abs(entries.get(i).priority - activePriority) > 10 && entries.get(i).priority < minPriority) {
                                minPriority = entries.get(i).priority;
                                minPriorityIndex = i;
                            }
                        }
                        if (minPriorityIndex < 0) {
                            int maxPriority = Integer.MIN_VALUE;
                            for (int i = 0; i < entries.size(); i++) {
                                if (Math.abs(entries.get(i).priority - activePriority) > 10 && entries.get(i).priority > maxPriority) {
                                    maxPriority = entries.get(i).priority;
                                    minPriorityIndex = i;
                                }
                            }
                        }
                        if (minPriorityIndex < 0) break;

                        // The task is cancelled and cancelled work is purged before the files are
                        // deleted, so a queued download cannot start for an evicted entry.
                        if (entries.get(minPriorityIndex).getTask() != null) {
                            TorrentLoadTask task = entries.get(minPriorityIndex).getTask();
                            task.cancelLoad();
                            downloadExecutor.purge();
                        }

                        // Sums the sizes of the data, .torrent, .done and .sub files that existed,
                        // so freeBytes is updated without querying StatFs again.
                        long freedBytes = 0L;
                        try {
                            File f = new File(entries.get(minPriorityIndex).getBasePath());
                            if (f.exists()) {
                                freedBytes += f.length();
                                f.delete();
                            }
                            f = new File(entries.get(minPriorityIndex).getTorrentPath());
                            if (f.exists()) {
                                freedBytes += f.length();
                                f.delete();
                            }
                            f = new File(entries.get(minPriorityIndex).getBasePath() + ".done");
                            if (f.exists()) {
                                freedBytes += f.length();
                                f.delete();
                            }
                            f = new File(entries.get(minPriorityIndex).getBasePath() + ".sub");
                            if (f.exists()) {
                                freedBytes += f.length();
                                f.delete();
                            }
                            freeBytes += freedBytes;
                        } catch (Exception e) {
                        }
                        entries.remove(minPriorityIndex);
                    }
                }
            }
        }

        // Too many active downloads: drop entries far from the active index
        if (downloadExecutor.getActiveCount() < AuthManager.heartbeatSeconds - 5) return;
        // Reached when active downloads are at least the limit minus 5, for example 175 with the
        // default 180. Each round removes the first entry whose priority lies beyond that
        // distance, until none is left.
        synchronized (entries) {
            while (true) {
                int index = 0;
                while (index < entries.size() && Math.abs(entries.get(index).priority - activePriority) <= AuthManager.heartbeatSeconds - 5) {
                    index++;
                }

                if (index == entries.size()) break;
                if (entries.get(index).getTask() != null) {
                    TorrentLoadTask task = entries.get(index).getTask();
                    task.cancelLoad();
                    downloadExecutor.purge();
                }

                // File.delete simply returns false for files that do not exist, so all four
                // deletes can run unconditionally.
                try {
                    (new File(entries.get(index).getBasePath())).delete();
                    (new File(entries.get(index).getTorrentPath())).delete();
                    (new File(entries.get(index).getBasePath() + ".done")).delete();
                    (new File(entries.get(index).getBasePath() + ".sub")).delete();
                } catch (Exception e) {
                }
                entries.remove(index);
            }
        }
    }

    /**
     * Matches on the .torrent path rather than the base path, so the argument must be that path.
     * Cancels the task, deletes all four files and drops the entry; does nothing when no entry
     * matches.
     */
    public void removeEntry(String url) {
        synchronized (entries) {
            int index = 0;
            while (index < entries.size() && !entries.get(index).getTorrentPath().equals(url)) index++;
            if (index != entries.size()) {
                if (entries.get(index).getTask() != null) {
                    TorrentLoadTask task = entries.get(index).getTask();
                    task.cancelLoad();
                    downloadExecutor.purge();
                }
                try {
                    (new File(entries.get(index).getBasePath())).delete();
                    (new File(entries.get(index).getTorrentPath())).delete();
                    (new File(entries.get(index).getBasePath() + ".done")).delete();
                    (new File(entries.get(index).getBasePath() + ".sub")).delete();
                } catch (Exception e) {
                }
                entries.remove(index);
            }
        }
    }

    /**
     * Refreshes lastAccess on the first entry with this base path, and returns false whether or
     * not one was found.
     */
    public boolean touchEntry(String url) {
        synchronized (entries) {
            for (int i = 0; i < entries.size(); i++) {
                if (entries.get(i).getBasePath().equals(url)) {
                    entries.get(i).lastAccess = elapsedNow();
                    break;
                }
            }
            return false;
        }
    }

    /**
     * Represents one cached URL: its data path, the .torrent path derived from it, an optional
     * download task, the time until which needsDownload holds it off, and the priority that
     * cleanupStorage compares with the active one.
     */
    class CacheEntry {
        long lastAccess;
        long expiry;
        String basePath;
        String torrentPath;
        TorrentLoadTask task;
        int priority;

        public CacheEntry(String path, TorrentLoadTask task, long expiry, int p) {
            this.basePath = path;
            this.torrentPath = path + ".torrent";
            this.lastAccess = elapsedNow();
            this.task = task;
            this.expiry = new File(torrentPath).lastModified();
            this.expiry = expiry;
            this.priority = p;
        }

        public TorrentLoadTask getTask() {
            return task;
        }

        public long getLastAccess() {
            return lastAccess;
        }

        public String getTorrentPath() {
            return torrentPath;
        }

        public String getBasePath() {
            return basePath;
        }
    }

    /**
     * Runs one download on the download pool. It parses the torrent for its piece length, adds the
     * torrent to the shared session with a listener that records pieces, and waits until the
     * download ends or is cancelled. It then writes the .done marker and notifies the cache
     * listener. Finally it idles until cancelled and removes the torrent in finally.
     */
    class TorrentLoadTask extends AsyncTask<String, Void, String> {
        String encodedTorrent;
        String torrentPath;
        int pieceSize;
        List<TorrentFile> callbacks;
        TorrentHandle handle = null;
        /**
         * Marks which of pieces 0 to 99 have been received.
         */
        boolean[] completedPieces = new boolean[100];
        /**
         * Cleared when progress reaches total, on completion, or by cancelLoad; it ends the first
         * wait loop.
         */
        boolean downloading = true;
        /**
         * Cleared only by cancelLoad, which makes doInBackground return early.
         */
        boolean running = true;

        public TorrentLoadTask(String path, String base64Torrent) {
            this.torrentPath = path;
            this.encodedTorrent = base64Torrent;
            // Default piece length of 524288 bytes until the metadata is parsed.
            this.pieceSize = 524288;
            running = true;
            for (int i = 0; i < completedPieces.length; i++)
                completedPieces[i] = false;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                // One listener per task; the same list is used later to unregister it from the
                // handle.
                callbacks = Collections.singletonList(new ResponseCache() {
                    @Override
                    public void onError(Throwable error) {
                    }

                    @Override
                    public void onPeerDisconnected(PieceEvent callback) {
                    }

                    @Override
                    public void onPieceReceived(PieceInfo piece, PieceEvent callback) {
                        try {
                            // Each received piece whose peer address string has a colon after its
                            // first character increments settings.lastErrorTime.
                            String msg = callback.getAddress().toString();
                            if (msg != null) {
                                int colonIndex = msg.indexOf(":");
                                if (colonIndex > 0) {
                                    msg.substring(1, colonIndex);
                                    settings.lastErrorTime++;
                                }
                            }
                        } catch (Exception ignored) {
                        }

                        int idx = piece.getIndex();
                        // Piece indexes of 100 or more are not recorded.
                        if (idx < completedPieces.length) completedPieces[idx] = true;
                    }

                    @Override
                    public void onProgress(int progress, int total) {
                        // Progress equal to total ends the wait loop below, as onComplete does.
                        if (progress == total) downloading = false;
                    }

                    @Override
                    public void onComplete() {
                        new File(torrentPath.replace(".torrent", "") + ".done").exists();
                        downloading = false;
                    }

                    @Override
                    public void onPeerConnected(PieceEvent p) {
                    }
                });

                // A task cancelled before it starts work returns here without touching the
                // session.
                if (this.isCancelled() || running != true) return null;

                // A parse failure is ignored and keeps the default piece length; the torrent is
                // still handed to the session below.
                try {
                    MetadataParser parser = new MetadataParser();
                    TorrentMetadata meta = parser.parse(Base64.decode(encodedTorrent, Base64.DEFAULT));
                    pieceSize = meta.getPieceLength();
                    meta.getFiles();
                } catch (Exception e) {
                }

                // Requires the session created by addEntry; every torrent writes into the shared
                // cacheDir.
                handle = session.addTorrent(Base64.decode(encodedTorrent, Base64.DEFAULT), Constants.cacheDir, callbacks);

                boolean hasCache = false;
                // hasCache is set only in offline mode while auth is pending; in that case an
                // existing .done file also ends the wait.
                if (AuthManager.offlineMode && AuthManager.isAuthPending())
                    hasCache = true;

                File doneFile = new File(torrentPath.replace(".torrent", "") + ".done");

                // Polls every 500 ms.
                while (true) {
                    if (!downloading || running != true || this.isCancelled()) break;
                    if (hasCache && doneFile.exists()) break;
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                }

                // If cancelLoad ran during the wait, the task returns here, and finally still
                // removes the torrent.
                if (running != true) return null;

                try {
                    // If the wait ended on an existing .done file while the download was still
                    // running, the torrent is removed, its .sub file deleted, and the torrent
                    // added again with the same listener. Otherwise hasCache is cleared so the
                    // cache listener can be notified.
                    if (hasCache && downloading && doneFile.exists()) {
                        session.removeTorrent(handle.getId());

                        for (int i = 0; i < callbacks.size(); i++)
                            handle.removeListener(callbacks.get(i));
                        handle = null;

                        File subFile = new File(torrentPath.replace(".torrent", ".sub"));
                        if (subFile.exists()) subFile.delete();

                        handle = session.addTorrent(Base64.decode(encodedTorrent, Base64.DEFAULT), Constants.cacheDir, callbacks);
                    } else {
                        hasCache = false;
                    }

                    try {
                        // Written whenever the wait ends with running still true; needsDownload
                        // checks for this file.
                        if (doneFile.exists() == false) doneFile.createNewFile();
                    } catch (Exception e) {
                    }
                } catch (Exception e) {
                    hasCache = false;
                }

                // Notifies only when the download ended and no re-add happened, and runs on the
                // background thread.
                if (downloading == false && !hasCache) {
                    listener.onFinished();
                }

                // When auth is not pending, the torrent leaves the session right away; otherwise
                // it stays added until the task ends.
                if (AuthManager.isAuthPending() == false) {
                    if (handle != null) {
                        elapsedNow();
                        session.removeTorrent(handle.getId());
                    }
                }

                // Keeps the task, and so its download-pool thread, alive until cancelLoad or
                // cancel, polling once per second.
                while (true) {
                    if (this.isCancelled() || running != true) break;
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            } finally {
                // Detaches the torrent and its listener whenever the task ends, including after
                // exceptions.
                if (handle != null) {
                    elapsedNow();
                    session.removeTorrent(handle.getId());
                    for (int i = 0; i < callbacks.size(); i++)
                        handle.removeListener(callbacks.get(i));
                    handle = null;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }

        /**
         * Clears both flags so each loop in doInBackground exits, deletes the .torrent file, and
         * calls cancel(true) to interrupt a sleep in progress.
         */
        public void cancelLoad() {
            running = false;
            downloading = false;

            try {
                new File(torrentPath).delete();
            } catch (Exception e) {
            }
            this.cancel(true);
        }
    }

    /**
     * Runs on taskExecutor and repeats every 3 minutes. It learns the external IP through
     * PortMapper, checks or adds the port mapping, and sets auth pending to match. It returns once
     * a mapping or a strict-mode connection test succeeds. On any other mapping result it picks a
     * new bind port, saves it and stops the cache.
     */
    class NetworkWatchTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {
            try {
                while (true) {
                    if (this.isCancelled()) return null;

                    // Needs a live session; once stopped, the exception here ends the task through
                    // the outer catch.
                    int port = getListenPort();

                    try {
                        if (PortMapper.isAvailable()) {
                            String netAddr = PortMapper.getExternalIp();
                            // Replaces statusMessage with the external IP only when it does not
                            // already hold an IP address.
                            if (!Patterns.IP_ADDRESS.matcher(settings.statusMessage).matches() && Patterns.IP_ADDRESS.matcher(netAddr).matches()) {
                                settings.statusMessage = netAddr;
                            }

                            // Fills up to four slots with non-loopback addresses and leaves the
                            // rest as "----"; the fifth slot always stays "----".
                            String[] active = new String[]{"----", "----", "----", "----", "----"};
                            int idx = 0;
                            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                                    if (!addr.isLoopbackAddress()) {
                                        String addrStr = addr.getHostAddress();
                                        if (idx < 4) {
                                            active[idx] = addrStr;
                                            idx++;
                                        }
                                    }
                                }
                            }

                            // An existing mapping or a successful new one sets auth pending unless
                            // strictMode is on; a conflict deletes and clears the old mapping
                            // before adding a new one.
                            int sess = PortMapper.checkMapping(port, active);
                            if (sess == PortMapper.MAPPED) {
                                if (!AuthManager.strictMode) AuthManager.setAuthPending(true);
                            } else if (sess == PortMapper.NOT_MAPPED) {
                                if (PortMapper.addMapping(port)) {
                                    if (!AuthManager.strictMode) AuthManager.setAuthPending(true);
                                    PortMapper.confirmMapping(port);
                                }
                            } else if (sess == PortMapper.MAPPING_CONFLICT) {
                                PortMapper.deleteMapping(port);
                                PortMapper.clearMapping(port);

                                if (PortMapper.addMapping(port)) {
                                    if (!AuthManager.strictMode) AuthManager.setAuthPending(true);
                                    PortMapper.confirmMapping(port);
                                }
                            } else {
                                // Any other result picks a new bind port, persists it and stops
                                // the cache, so the next addEntry binds to the new port.
                                AuthManager.bindPort = settings.pickBindPort(AuthManager.bindPort);
                                AuthManager.prefsEditor.putInt("bindPort", AuthManager.bindPort);
                                AuthManager.prefsEditor.commit();
                                stop();
                                return null;
                            }

                            // Outside strict mode, a confirmed mapping ends the task; otherwise
                            // the task falls through to the connection test or the next cycle.
                            if (!AuthManager.strictMode && PortMapper.checkMapping(port, active) == PortMapper.MAPPED)
                                return null;
                        }

                        // In strict mode, auth pending depends only on whether a TCP connection to
                        // the external address and listen port succeeds within 3 seconds.
                        if (AuthManager.strictMode && Patterns.IP_ADDRESS.matcher(settings.statusMessage).matches()) {
                            Socket testSocket = new Socket();
                            boolean connected = false;
                            try {
                                testSocket.connect(new InetSocketAddress(settings.statusMessage, getListenPort()), 3000);
                            } catch (Exception ignored) {
                            } finally {
                                if (testSocket.isConnected()) {
                                    testSocket.close();
                                    connected = true;
                                }
                                // Runs in finally, so a failed connect resets auth pending to
                                // false.
                                AuthManager.setAuthPending(connected);
                            }
                            if (connected) return null;
                        }
                    } catch (Exception ignored) {
                    }

                    if (this.isCancelled()) return null;
                    try {
                        // Waits 3 minutes between checks; cancel(true) interrupts the sleep, and
                        // the isCancelled check at the top of the loop then returns.
                        Thread.sleep(3 * 60 * 1000L);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        }
    }
}
