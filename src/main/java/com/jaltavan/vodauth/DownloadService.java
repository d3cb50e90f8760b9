/*
 * Downloads queued videos one at a time into app-private storage, driven by rows of the voddown
 * table. enqueueDownload adds a row and schedules pollRunnable on the main-thread handler. A poll
 * that finds no task running takes one row with non-negative status other than 2, and runs a
 * DownloadTask with that row's mid, url and path on a one-thread executor. For cloud-storage page
 * URLs the task posts the page HTML to a parser endpoint to get a direct address. It then resumes
 * the file with a Range request, recording totalSize and the status codes listed on
 * ProgressListener.
 */
package com.jaltavan.vodauth;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import app.iptv.model.HostCert;

public class DownloadService extends Service {

    private final IBinder binder = new LocalBinder();
    /**
     * One worker thread and a one-slot queue; a third submission while one task runs and one waits
     * is rejected with RejectedExecutionException.
     */
    private ThreadPoolExecutor executor;
    /**
     * Bound to the main looper, since Android creates services on the main thread, so pollRunnable
     * and the downloading flag are handled there.
     */
    Handler handler = new Handler();
    /**
     * Set when a task is launched and cleared in onPostExecute or onCancelled; while it is true a
     * poll only reschedules itself.
     */
    boolean downloading = false;
    /**
     * Each pending post is removed before a new one is added, so at most one poll is queued; the
     * usual cycle is 10 s.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            // With sslEnabled false a 30 s post is queued; it survives only the early return on an
            // empty queue, since the later steps replace it with the 10 s post.
            if (!appState.sslEnabled) {
                handler.removeCallbacks(pollRunnable);
                handler.postDelayed(pollRunnable, 30000);
            }
            if (!downloading) {
                Cursor c = null;
                String mid = "";
                String url = "";
                String path = "";
                try {
                    // Matches status 0 and status 1 rows, so a download left in progress is
                    // resumed; finished (2) and failed (negative) rows never come back here.
                    // Without ORDER BY, SQLite decides which row comes first.
                    c = appState.authReadDb.rawQuery("select mid,url,path,status from voddown where status>=0 and status!=2 limit 1", null);
                    if (c.getCount() > 0) {
                        c.moveToFirst();
                        mid = c.getString(0);
                        url = c.getString(1);
                        path = c.getString(2);
                        int status = c.getInt(3);
                    }
                } catch (Exception e) {
                    path = "";
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }

                // Empty queue: there is no 10 s repost, so polling resumes only through the 30 s
                // post above, enqueueDownload, scheduleNextCheck or onBind.
                if (mid.equals("")) {
                    return;
                }

                if (!downloading) {
                    if (downloadTask != null) {
                        downloadTask.cancel(true);
                    }
                    downloading = true;
                    downloadTask = new DownloadTask();
                    // The array order mid, url, path matches how doInBackground reads inputs[0],
                    // inputs[1] and inputs[2].
                    downloadTask.executeOnExecutor(
                            executor,
                            new String[]{
                                    mid,
                                    url,
                                    path
                            }
                    );
                }
                handler.removeCallbacks(pollRunnable);
            } else {
                handler.removeCallbacks(pollRunnable);
            }
            handler.postDelayed(pollRunnable, 10000);
        }
    };
    DownloadTask downloadTask;
    /**
     * Source of the databases, host certificates, SSL contexts and user ids; assigned in onCreate.
     */
    AuthManager appState;
    NotificationManager notificationManager;
    /**
     * Created in onStartCommand and reused by the task's pre- and post-execute callbacks, so a
     * start command must come before the first download.
     */
    NotificationCompat.Builder notificationBuilder;
    /**
     * May be null; onProgress is called on the worker thread, so a listener that updates UI must
     * post to the main thread itself.
     */
    private ProgressListener listener;

    /**
     * True only with IPTV enabled and the cloud-storage page prefix in the URL; with IPTV
     * disabled, && skips contains, so even a null URL returns false.
     */
    public static boolean isCloudMailUrl(String mediaUrl) {
        if (MyApplicationMain.isIptvEnabled() && mediaUrl.contains("https://cloud.mail.ru/")) {
            return true;
        }
        return false;
    }

    /**
     * Stores the file for mid as <vod_download dir>/<mid>.mp4, so mid 42 gives .../42.mp4. Values
     * are quoted with sqlEscapeString because the SQL is built by concatenation. An existing mid
     * is left untouched, and the method returns true whatever happens.
     */
    public boolean enqueueDownload(String mid, String title, String category, String url, boolean movie, boolean pgr) {
        File downFolder = getDir("vod_download", Context.MODE_PRIVATE);
        String path = downFolder.getAbsolutePath() + "/" + mid + ".mp4";
        String eMid = DatabaseUtils.sqlEscapeString(mid);
        String eTitle = DatabaseUtils.sqlEscapeString(title);
        String eUrl = DatabaseUtils.sqlEscapeString(url);
        String ePath = DatabaseUtils.sqlEscapeString(path);
        String eCategory = DatabaseUtils.sqlEscapeString(category);
        Cursor c = null;
        try {
            c = appState.authReadDb.rawQuery("select mid from voddown where mid=" + eMid, null);
            if (c.getCount() <= 0) {
                long regTime = System.currentTimeMillis() / 1000;
                appState.authWriteDb.execSQL("insert into voddown(mid,title,url,path,genre,movie,regdate,pg) values(" +
                        eMid + "," +
                        eTitle + "," +
                        eUrl + "," +
                        ePath + "," +
                        eCategory + "," +
                        (movie ? 1 : 0) + "," +
                        regTime + "," +
                        (pgr ? 1 : 0) + ");");
            }
        } catch (Exception e) {
            // Nothing here
        } finally {
            if (c != null) {
                c.close();
            }
        }

        // Errors above are swallowed; the poll is still moved to 2 s from now, so the new row is
        // picked up soon.
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 2000);
        return true;
    }

    public void scheduleNextCheck() {
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 5000);
    }

    /**
     * Stops polling, cancels the task with interruption and purges cancelled queue entries. A row
     * already at status 1 keeps that status, so a later poll resumes from the file's length.
     */
    public void stopDownloads() {
        handler.removeCallbacks(pollRunnable);
        if (downloadTask != null) {
            downloadTask.cancel(true);
        }
        executor.purge();
    }

    /**
     * Before API 18 the int block size and count are widened before multiplying: 4096 × 1,000,000
     * = 4,096,000,000, which is beyond the int maximum.
     */
    public long getAvailableStorage(Context context) {
        File file_dir = context.getFilesDir();
        StatFs stat = new StatFs(file_dir.getPath());
        long bytesAvailable;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            bytesAvailable = stat.getBlockSizeLong() * stat.getAvailableBlocksLong();
        } else {
            bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        }
        return bytesAvailable;
    }

    public void setListener(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public IBinder onBind(Intent intent) {
        handler.removeCallbacks(pollRunnable);
        handler.postDelayed(pollRunnable, 30000);
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, because the cleanup below and all polls, enqueues and tasks reach the
        // databases through it.
        appState = MyApplicationMain.getVodService();
        executor = new ThreadPoolExecutor(1, 1, 10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                });

        // Deletes each file in vod_download whose absolute path matches no row's path, using an
        // exact string compare. Any error, such as listFiles returning null, silently ends the
        // cleanup.
        ArrayList<String> paths = new ArrayList<>();
        Cursor c = null;
        try {
            c = appState.authReadDb.rawQuery("select path from voddown", null);
            c.moveToFirst();
            for (int i = 0; i < c.getCount(); i++, c.moveToNext()) {
                paths.add(c.getString(0));
            }
            File downFolder = getDir("vod_download", Context.MODE_PRIVATE);
            File[] files = downFolder.listFiles();
            for (int i = 0; i < files.length; i++) {
                if (!paths.contains(files[i].getAbsolutePath())) {
                    files[i].delete();
                }
            }
        } catch (Exception e) {
            // Nothing here
        } finally {
            if (c != null) {
                c.close();
            }
            paths.clear();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow then interrupts the worker and empties the queue.
        stopDownloads();
        executor.shutdownNow();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Rebuilds the channel, PendingIntent and builder on each start command. Android O and
        // later need the channel before notifying, and creating an existing channel id adds no
        // duplicate.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        PendingIntent pendingIntent;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "my_channel_01";
            CharSequence channelName = getString(R.string.app_name);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
            Intent notifIntent = new Intent(this, MainActivity.class);
            // From API 31 a PendingIntent must state its mutability.
            if (Build.VERSION.SDK_INT >= 31) {
                pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            } else {
                pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            notificationBuilder = new NotificationCompat.Builder(this, channelId);
        } else {
            Intent notifIntent = new Intent(this, MainActivity.class);
            pendingIntent = PendingIntent.getActivity(this, 0, notifIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder = new NotificationCompat.Builder(this, "my_channel_01");
        }
        Notification notification = notificationBuilder.setSmallIcon(R.drawable.logo4).
                setContentTitle(getString(R.string.notice_title)).
                setContentText(getString(R.string.notice_no_download)).
                setContentIntent(pendingIntent).setAutoCancel(true).build();
        // Notification id 1 is the one the task later re-posts. START_STICKY asks the system to
        // recreate the service, with a null intent, after killing it.
        startForeground(1, notification);
        return START_STICKY;
    }

    /**
     * status is 1 while downloading, 2 when complete, -1 when failed and -2 when storage is short.
     * fileSize is the bytes on disk and maxSize the total; both are 0 after a parser ERROR.
     */
    public interface ProgressListener {
        void onProgress(String mid, int status, long fileSize, long maxSize);
    }

    /**
     * doInBackground runs on the service executor with inputs mid, url and path; it resolves a
     * direct address, then writes the file and the row status.
     */
    class DownloadTask extends AsyncTask<String, Void, String> {

        String mediaId;

        @Override
        protected String doInBackground(String... inputs) {
            String res = null;
            mediaId = inputs[0];
            String url = inputs[1];
            String path = inputs[2];
            String eMid = DatabaseUtils.sqlEscapeString(mediaId);

            // Only this branch can set res; for other URLs res stays null and no download happens.
            if (url.contains("https://cloud.mail.ru/")) {
                HostCert hostCert = appState.findHostCert(url);
                boolean ok = true;
                // Loops again only after a Redir: answer; every other outcome sets ok to false or
                // breaks out.
                while (ok && !isCancelled()) {
                    byte[] postDataBytes;
                    try {
                        URL obj = new URL(url);
                        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                        con.setReadTimeout(AuthManager.idleTimeoutMs);
                        con.setConnectTimeout(AuthManager.writeTimeoutMs);
                        con.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                        if (hostCert != null) {
                            SSLSocketFactory sslFact = hostCert.getSslContext().getSocketFactory();
                            con.setSSLSocketFactory(sslFact);
                        }
                        // Follows a single 301 or 302 hop by hand; the new connection keeps the
                        // timeouts and User-Agent but not the hostCert socket factory.
                        if (con.getResponseCode() == HttpsURLConnection.HTTP_MOVED_TEMP ||
                                con.getResponseCode() == HttpsURLConnection.HTTP_MOVED_PERM) {
                            String location = con.getHeaderField("Location");
                            URL newObj = new URL(location);
                            con.disconnect();
                            con = (HttpsURLConnection) newObj.openConnection();
                            con.setReadTimeout(AuthManager.idleTimeoutMs);
                            con.setConnectTimeout(AuthManager.writeTimeoutMs);
                            con.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                        }
                        // Any other final status leaves res null, so nothing is downloaded.
                        if (con.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                            break;
                        }

                        InputStream is = new BufferedInputStream(con.getInputStream());
                        byte[] data = new byte[512 * 1024];
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        int count;
                        while ((count = is.read(data)) != -1) {
                            baos.write(data, 0, count);
                        }
                        is.close();
                        con.disconnect();

                        String htmlData = new String(baos.toString());
                        // LinkedHashMap keeps insertion order, so the body is always
                        // html=...&info=...&prefer_format=ts.
                        Map<String, Object> postData = new LinkedHashMap<>();
                        postData.put("html", htmlData);
                        postData.put("info", mediaId);
                        postData.put("prefer_format", "ts");

                        StringBuilder postBody = new StringBuilder();
                        // Form encoding uses UTF-8, so info a b becomes info=a+b, since URLEncoder
                        // turns spaces into +.
                        for (Map.Entry<String, Object> param : postData.entrySet()) {
                            if (postBody.length() != 0) postBody.append('&');
                            try {
                                postBody.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                // Nothing here
                            }
                            postBody.append('=');
                            try {
                                postBody.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                                // Nothing here
                            }
                        }
                        postDataBytes = new byte[0];
                        try {
                            postDataBytes = postBody.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            // Nothing here
                        }

                        if (isCancelled()) {
                            break;
                        }
                    } catch (Exception e) {
                        ok = false;
                        continue;
                    }

                    try {
                        // Defaults to the primary server's parser path; when isAppReady() is true
                        // a fixed API host is used, and the host test below picks the SSL setup
                        // from this choice.
                        String epUrl = AuthManager.primaryServerUrl + "/vod/parser/detect2/";
                        if (AuthManager.isAppReady()) {
                            epUrl = "https://api.example/AndroidAPI/parser/detect2/";
                        }
                        URL obj1 = new URL(epUrl);
                        HttpsURLConnection con1 = (HttpsURLConnection) obj1.openConnection();

                        con1.setConnectTimeout(AuthManager.connectTimeoutMs);
                        con1.setReadTimeout(AuthManager.readTimeoutMs);
                        con1.setRequestMethod("POST");
                        con1.setRequestProperty("Content-Type", "application/x-www-form-urlencoded ");
                        con1.setRequestProperty("Host", obj1.getHost());
                        con1.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                        if (epUrl.contains("https://api.example")) {
                            if (appState.sslContext != null) {
                                con1.setSSLSocketFactory(appState.sslContext.getSocketFactory());
                            }
                        } else {
                            con1.setSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
                            con1.setHostnameVerifier(AuthManager.getHostnameVerifier());
                        }
                        // The Basic credentials are only the Base64 of the user id; NO_WRAP keeps
                        // a line break out of the header.
                        con1.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(appState.getUserId().getBytes("UTF-8"),
                                Base64.NO_WRAP));
                        con1.setRequestProperty("X-ID", appState.getAuthId());
                        con1.setRequestProperty("X-R", appState.lastError);
                        con1.setRequestProperty("X-IMEI", MyApplicationMain.lastError);

                        // setDoOutput must come before getOutputStream; getInputStream then
                        // completes the request.
                        con1.setDoOutput(true);
                        con1.getOutputStream().write(postDataBytes);

                        BufferedReader in1 = new BufferedReader(new InputStreamReader(con1.getInputStream()));
                        // Only the first reply line is read. An empty reply leaves res null,
                        // startsWith then throws, and the catch ends the loop.
                        res = in1.readLine();
                        in1.close();
                        con1.disconnect();

                        // ERROR fails the row, and VodProto2:<Base64> decodes to the direct
                        // address. Redir:<url> retries with that page URL, so Redir:X sets url to
                        // X and res to null. Any other line is used as the address unchanged.
                        if (!res.startsWith("ERROR")) {
                            if (res.startsWith("VodProto2")) {
                                res = res.replace("VodProto2:", "");
                                // throws on malformed Base64
                                res = new String(Base64.decode(res, Base64.DEFAULT));
                            } else if (res.startsWith("Redir:")) {
                                url = res.replace("Redir:", "");
                                ok = true;
                                res = null;
                                continue;
                            }
                        } else {
                            // An ERROR answer marks the row failed, as a refused download does.
                            appState.authWriteDb.execSQL("update voddown set status=-1 where mid=" + eMid);
                            if (listener != null) {
                                listener.onProgress(mediaId, -1, 0, 0);
                            }
                            res = null;
                        }
                        // Any answer that is not a redirect ends the loop; res holds the download
                        // URL, or null after an ERROR.
                        ok = false;
                    } catch (Exception ex) {
                        // A failure in the POST, the decoding or the SQL ends the loop; res keeps
                        // the value it had at that point.
                        ok = false;
                    }
                }
            } else {
                url.contains(".sync.com/");
            }

            if (!isCancelled() && res != null) {
                try {
                    File f = new File(path);
                    long len = f.length();
                    long limit = 0;
                    Cursor c = null;
                    try {
                        // limit stays 0 when totalSize is unset or unreadable, which forces the
                        // network branch.
                        c = appState.authReadDb.rawQuery("select totalSize from voddown where mid=" + eMid, null);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            limit = c.getLong(0);
                        }
                    } catch (Exception e) {
                        // Nothing here
                    } finally {
                        if (c != null) {
                            c.close();
                        }
                    }

                    // A file already as long as its recorded total is marked done without any
                    // request.
                    if (limit != 0 && len == limit) {
                        appState.authWriteDb.execSQL("update voddown set status=2 where mid=" + eMid);
                        if (listener != null) {
                            listener.onProgress(mediaId, 2, limit, limit);
                        }
                    } else {
                        URL obj = new URL(res);
                        HttpsURLConnection con = (HttpsURLConnection) obj.openConnection();
                        con.setConnectTimeout(AuthManager.writeTimeoutMs);
                        con.setReadTimeout(AuthManager.idleTimeoutMs);
                        // Requests the rest of the file, so 1,048,576 bytes on disk gives
                        // bytes=1048576-.
                        con.setRequestProperty("Range", "bytes=" + len + "-");
                        con.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());

                        if (con.getResponseCode() == HttpsURLConnection.HTTP_PARTIAL ||
                                con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                            // A 200 reply ignored the range and sends the whole file from its start.
                            if (con.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                                len = 0;
                            }
                            // Content-Length is -1 if the server omits it; the totalSize=0 guard
                            // keeps an already stored total from being overwritten.
                            if (limit == 0) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    limit = con.getContentLengthLong();
                                } else {
                                    limit = con.getContentLength();
                                }
                                appState.authWriteDb.execSQL("update voddown set totalSize=" + limit + " where totalSize=0 and mid=" + eMid);
                            }
                            // Status 1 still matches the poller's query, so an interrupted
                            // download is picked again.
                            appState.authWriteDb.execSQL("update voddown set status=1 where mid=" + eMid);

                            byte[] data = new byte[500 * 1024];
                            // rw creates the file if missing; seeking to len writes after the
                            // bytes kept, or from 0 after a 200 reply.
                            RandomAccessFile raf = new RandomAccessFile(path, "rw");
                            raf.seek(len);
                            // Needs the whole total plus 300 MiB free: a 2,000,000,000-byte file
                            // needs more than 2,314,572,800 free bytes.
                            if (getAvailableStorage(getApplicationContext()) > (limit + 300 * 1024 * 1024)) {
                                InputStream is = new BufferedInputStream(con.getInputStream());
                                // Counts bytes from this run only; reported progress adds the
                                // starting offset len.
                                int totalCount = 0;
                                int lastProgress = 0;
                                int count;
                                long lastTime = 0;
                                try {
                                    // Cancellation is checked after each read, so the chunk just
                                    // read is not written.
                                    while ((count = is.read(data)) != -1) {
                                        if (isCancelled()) {
                                            break;
                                        }
                                        totalCount += count;
                                        raf.write(data, 0, count);
                                        long curTime = SystemClock.elapsedRealtime();
                                        // Reports after each 1 MiB or 2 s; lastTime starts at 0,
                                        // so the first chunk normally reports at once.
                                        if (totalCount - lastProgress >= (1024 * 1024) || curTime - lastTime > 2000) {
                                            if (listener != null) {
                                                listener.onProgress(mediaId, 1, len + totalCount, limit);
                                            }
                                            lastProgress = totalCount;
                                            lastTime = curTime;
                                        }
                                    }
                                } catch (Exception e) {
                                    // Nothing here
                                }
                                // Read errors are swallowed above; sync puts the written bytes on
                                // disk for the length check and a later resume.
                                raf.getFD().sync();
                                // A shorter file keeps status 1 and resumes on a later pick.
                                if (raf.length() == limit) {
                                    appState.authWriteDb.execSQL("update voddown set status=2 where mid=" + eMid);
                                    if (listener != null) {
                                        listener.onProgress(mediaId, 2, limit, limit);
                                    }
                                }
                                raf.close();
                            } else {
                                // Status -2 drops the row from the poller's status>=0 query. The
                                // Toast goes to the main looper because this code runs on the
                                // worker thread.
                                appState.authWriteDb.execSQL("update voddown set status=-2 where mid=" + eMid);
                                if (listener != null) {
                                    listener.onProgress(mediaId, -2, limit, limit);
                                }
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getString(R.string.download_need_more_storage), Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        } else {
                            // Any reply other than 200 or 206 fails the row with -1, which the
                            // poller then skips.
                            appState.authWriteDb.execSQL("update voddown set status=-1 where mid=" + eMid);
                            if (listener != null) {
                                listener.onProgress(mediaId, -1, limit, limit);
                            }
                        }
                        con.disconnect();
                    }
                } catch (Exception e) {
                    // Nothing here
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Runs on the main thread after doInBackground. Clearing the flag lets the next poll
            // start a row, and notification 1 returns to the idle text.
            downloading = false;
            notificationBuilder.setContentText(getString(R.string.notice_no_download));
            notificationManager.notify(1, notificationBuilder.build());
        }

        @Override
        protected void onCancelled() {
            // Replaces onPostExecute after a cancel; it clears the flag but leaves the
            // notification text as it was.
            super.onCancelled();
            downloading = false;
        }

        @Override
        protected void onPreExecute() {
            // Runs inside executeOnExecutor before the job is queued.
            downloading = true;
            notificationBuilder.setContentText(getString(R.string.notice_downloading));
            notificationManager.notify(1, notificationBuilder.build());
        }
    }

    public class LocalBinder extends Binder {
        /**
         * Returns the outer service, so bound clients in the same process call its methods
         * directly.
         */
        DownloadService getService() {
            return DownloadService.this;
        }
    }
}
