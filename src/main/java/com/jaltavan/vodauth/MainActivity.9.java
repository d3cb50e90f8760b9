/*
 * Main screen of the video-on-demand client: it turns a chosen title into a list of playable
 * entries and starts playback, and it keeps watch history and cached HTTP responses in encrypted
 * SQLite tables. saveMediaList records the title in history, rebuilds vodItems from two
 * pipe-separated URL strings and calls playSelected. playSelected dispatches on the current
 * entry's type to a player activity, a background resolve task, an audio-track picker or a web
 * page load. currentIndex serves both as the index into vodItems and as the lock both methods
 * hold. fetchCachedUrl answers from the cache table until an entry's next-check time passes, then
 * revalidates against the server's Last-Modified value.
 */
package com.jaltavan.vodauth;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Base64;
import android.util.Patterns;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.AudioSelectDialog;
import app.iptv.model.CacheEntry;
import app.iptv.model.ListItem;
import app.iptv.model.MediaItem2;
import app.iptv.model.SeasonItem;
import app.ui.CacheDbHelper;
import app.ui.CryptoUtils;
import ui.LoadingDialog;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;
import java.util.concurrent.ThreadPoolExecutor;
import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements DownloadService.DownloadListener, so the download service's callbacks are delivered
 * to this activity.
 */
public class MainActivity extends Activity implements DownloadService.DownloadListener {
    public RecyclerView mainRecycler;
    /**
     * Reported as text by getModeCode; when it equals 6, saveMediaList skips the history write.
     */
    public int currentScreen;
    RecyclerView categoryList2;
    RecyclerView[] extraRecyclers;
    MyListView seasonList;
    /**
     * Runs the type 2 resolve tasks; idleExecutor below runs the type 1 stream check.
     */
    private ThreadPoolExecutor fetchExecutor;
    private ThreadPoolExecutor cacheExecutor;
    private ThreadPoolExecutor idleExecutor;
    private TextView storyView;
    TextView titleView;
    TextView infoView;
    /**
     * Shared by cache clearing and playback preparation, so a cache clear and a play request both
     * drive the same dialog.
     */
    private LoadingDialog progressDialog;
    private ParseAndPlayTask downloadPrepareTask;
    private ResolveAndPlayTask episodeTask;
    private Context appContext;
    /**
     * Used as the index into vodItems and as the monitor for playSelected and saveMediaList.
     */
    private Integer currentIndex = 0;
    private MainActivity activity;
    String cacheDir;
    String selectedUrl;
    Boolean active = true;
    CheckStreamTask pendingTask;
    ItemAdapter adapterFirst;
    int[] positions;
    int[] prebufferTimeouts;
    public AppConfig appConfig;
    ItemAdapter adapter;
    ArrayList<SeasonItem> categoryItems;
    ArrayAdapter<SeasonItem> seasonAdapter;
    ItemAdapter adapterFifth;
    static final String logTag;
    ArrayList<ListItem> historyItems;
    boolean loading = false;
    final String[] slots = new String[5];
    boolean[] optionFlags = new boolean[15];
    /**
     * Playable entries of the current title, filled by saveMediaList: direct links first, then the
     * second URL list in its own order.
     */
    ArrayList<MediaItem2> vodItems;
    ArrayList<String> history = new ArrayList();
    ArrayList<String> historyKeys = new ArrayList();
    ArrayList<String> historyList = new ArrayList();

    // looks up the auth server address on the mirror pages and stores it in the preferences
    boolean refreshAuthIp() {
        // Only used to vary the pause between mirror requests.
        Random random = new Random();
        ArrayList<String> list = new ArrayList<>();
        boolean updated = false;
        for (int i = 0; i < list.size(); i++) {
            // Each entry is passed through CryptoUtils.decode before use; entries that decode to
            // an empty string are skipped without a request or a pause.
            String url = CryptoUtils.decode(list.get(i));
            if (!url.equals("")) {
                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(AppConfig.connectTimeoutMs);
                    conn.setReadTimeout(AppConfig.readTimeoutMs);
                    conn.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                    // Only a 200 response is parsed; any other status falls through to the pause.
                    if (conn.getResponseCode() == 200) {
                        conn.getContentLength();
                        byte[] bufare = new byte[512000];
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                        int n;
                        // The whole page is read into memory before the markers are searched.
                        while ((n = inputStream.read(bufare)) != -1) {
                            output.write(bufare, 0, n);
                        }
                        inputStream.close();
                        String page = output.toString();
                        output.close();
                        // the address sits between the two markers
                        int start = page.indexOf("Hello world!");
                        // A marker at position 0 is not accepted. Adding 12, the length of "Hello
                        // world!", moves start to the first character after the marker.
                        if (start > 0) {
                            start += 12;
                            // The end marker is searched only after the start marker, so a
                            // "Thanks." earlier on the page is ignored.
                            int end = page.indexOf("Thanks.", start);
                            if (end > 0) {
                                // The text between the markers is unescaped with Html.fromHtml,
                                // trimmed, and only then decoded.
                                String ip = CryptoUtils.decode(Html.fromHtml(page.substring(start, end).trim()).toString().trim());
                                // A value that does not match IP_ADDRESS is handed to resolveHost
                                // as a name; the result is stored only if it then matches.
                                if (!Patterns.IP_ADDRESS.matcher(ip).matches()) {
                                    ip = resolveHost(ip);
                                }
                                if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                                    // The loop does not stop at the first success, so a later
                                    // mirror that also yields an address overwrites the stored
                                    // "authip".
                                    AppConfig.prefsEditor.putString("authip", ip);
                                    AppConfig.prefsEditor.commit();
                                    updated = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                    // Runs whether the read succeeded or threw, so each mirror's connection is
                    // released.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                try {
                    // random.nextInt() % 10 lies in -9..9, giving -4000..14000 ms; a negative
                    // value makes Thread.sleep throw, which the catch swallows, so that turn has
                    // no pause.
                    Thread.sleep(random.nextInt() % 10 * 1000 + 5000);
                } catch (Exception ignore) {
                }
            }
        }
        list.clear();
        return updated;
    }

    /**
     * Newlines become <br> so line breaks survive HTML parsing; API 24 and up use the flags
     * overload, and if parsing throws, the raw text is returned as a plain span.
     */
    Spanned htmlToSpanned(String html) {
        Spanned result;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                result = Html.fromHtml(html.replace("\n", "<br>"), 63);
            } else {
                result = Html.fromHtml(html.replace("\n", "<br>"));
            }
        } catch (Exception e) {
            result = new SpannableString(html);
        }
        return result;
    }
    /**
     * View.post queues updateLayout on the UI thread behind any pending messages, so it runs after
     * the current layout work.
     */
    void postLayoutUpdate() {
        RelativeLayout layoutMain = findViewById(R.id.layoutMain);
        layoutMain.post(() -> updateLayout());
    }

    // Simple asynchronous clear of Glide disk cache using a lightweight async task
    class ClearCacheTask extends AsyncTask<String,Void,String> {
        @Override
        protected String doInBackground(String... r) {
            String reason = r[0];
            try {
                // Glide requires the disk cache to be cleared off the main thread; a failure is
                // ignored, so the dialog still closes.
                Glide.get(MainActivity.this).clearDiskCache();
            }
            catch (Exception ignore)
            { }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Restores cancelability turned off in onPreExecute, because the same dialog is reused
            // for playback preparation.
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }
        @Override
        protected void onPreExecute() {
            // Not cancelable, so the user cannot dismiss it while the disk cache is being cleared.
            progressDialog.setMessage(getString(R.string.cache_init) + "...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Glide's memory cache has to be cleared on the main thread, which is why this sits
            // here and not in doInBackground.
            Glide.get(MainActivity.this).clearMemory();
        }
    }

    /**
     * Each call starts a new task on AsyncTask's default executor.
     */
    public void clearGlideCache(String reason) {
        new ClearCacheTask().execute(reason);
    }
    CacheDbHelper dbHelper;
    SQLiteDatabase readDb;
    SQLiteDatabase writeDb;
    ArrayList<CacheEntry> cacheEntries;
    /**
     * When false, fetchCachedUrl neither reads nor writes the cache table and always downloads.
     */
    boolean cacheEnabled;
    /**
     * Seconds added to the current time to set an entry's next check; for example 600 with now at
     * 1000 gives lastchk 1600.
     */
    int cacheExpireTxt;
    /**
     * Request data of a type 5 entry, kept in fields because the page load started in playSelected
     * finishes after that call returns.
     */
    String pendingUrl;
    String pendingMid;
    String pendingTitle;
    String pendingSubtitle;
    /**
     * Passed to appConfig.setExpireTime before a magnet entry is prepared.
     */
    long storageId;
    /**
     * Stores the magnet URL as "lastTorrent" after preparing the cache directory, so the directory
     * is cleared only when the link changes.
     */
    void saveLastTorrent(String url) {
        // true when the torrent differs from the last one
        boolean clear_cache = (!(AppConfig.sharedPrefs.getString("lastTorrent", "").equals(url)));
        // Must run before the put below, because clear_cache is computed from the previously
        // stored value; playing the same magnet twice passes false the second time.
        prepareCacheDir(clear_cache);
        AppConfig.prefsEditor.putString("lastTorrent", url);
        AppConfig.prefsEditor.commit();
    }
    /**
     * Returns currentScreen as decimal text, for example 3 gives "3".
     */
    public String getModeCode() {
        String s = "" + currentScreen;
        return s;
    }
    public Long getStartTime() { return startTime; }
    long startTime;
    boolean hasFallback;
    /**
     * Starts the entry at currentIndex by its type: 1 direct stream, 2 link needing resolution, 3
     * magnet, 4 HLS with audio variants, 5 IMDb video page.
     */
    public void playSelected() {
        // Every play request resets the active flag, the SSL-ready flag and the range before
        // dispatching.
        active = true;
        AppConfig.sslReady = false;
        appConfig.setRange(-1, -1);
        String u, m, title, subtitle;
        // All reads of vodItems and currentIndex happen under this lock, which saveMediaList also
        // holds while it rebuilds the list.
        synchronized (currentIndex) {
            int cType = vodItems.get(currentIndex).getType();
            u = vodItems.get(currentIndex).getUrl();
            m = vodItems.get(currentIndex).getMid();
            title = vodItems.get(currentIndex).getTitle();
            subtitle = vodItems.get(currentIndex).getSubtitle();
            vodItems.get(currentIndex).getGenre();

            // The connection state is set to the entry type before any task or activity starts.
            appConfig.setConnectionState(cType);
            if (cType == 1) {
                // direct links
                if (appConfig.findHostCert(u) != null) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                    }
                    // purge drops queued tasks that are already cancelled, so a stale check does
                    // not take an executor thread.
                    idleExecutor.purge();
                    pendingTask = new CheckStreamTask();
                    // Argument order for CheckStreamTask: URL, empty second URL, title, mid,
                    // subtitle.
                    pendingTask.executeOnExecutor(idleExecutor, u, "", title, m, subtitle);
                }
                else {
                    // Hosts without a certificate entry go straight to PlayActivity with the
                    // com.jaltavan extra keys.
                    Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", u);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", "");
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.Mid", m);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", subtitle);
                    startActivityForResult(intent, 0);
                }
            }
            else if (cType == 2) {
                // isSyncDownloadLink chooses between ResolveAndPlayTask and ParseAndPlayTask; both
                // earlier tasks are cancelled first in either branch, so at most one of the two is
                // live.
                if (appConfig.isSyncDownloadLink(u)) {
                    if (downloadPrepareTask != null) {
                        downloadPrepareTask.cancel(true);
                        downloadPrepareTask = null;
                    }
                    if (episodeTask != null) {
                        episodeTask.cancel(true);
                        episodeTask = null;
                    }
                    fetchExecutor.purge();
                    episodeTask = new ResolveAndPlayTask();
                    episodeTask.executeOnExecutor(fetchExecutor, u, m, title, subtitle);
                }
                else {
                    if (downloadPrepareTask != null) {
                        downloadPrepareTask.cancel(true);
                        downloadPrepareTask = null;
                    }
                    if (episodeTask != null) {
                        episodeTask.cancel(true);
                        episodeTask = null;
                    }
                    fetchExecutor.purge();
                    downloadPrepareTask = new ParseAndPlayTask();
                    downloadPrepareTask.executeOnExecutor(fetchExecutor, u, m, title, subtitle);
                }
                // The progress message is shown after the task is submitted, on the same dialog
                // ClearCacheTask uses.
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.show();
            }
            else if (cType == 3) {
                // magnet link
                if (!checkDownloadPath()) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.cache_init))
                            .setMessage(getString(R.string.format_warning))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String path = SystemProps.get("persist.sys.jaltavan.downpath", "");
                                        String[] arr = path.split(".+?/(?=[^/]+$)");
                                        String basename = arr[arr.length - 1];
                                        // A yes answer clears Glide's caches with the download
                                        // path as the reason.
                                        clearGlideCache(path);
                                    } catch (Exception ignore) {
                                    }
                                    Toast.makeText(MainActivity.this, getString(R.string.cache_init) + "...", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(MainActivity.this, getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();
                    return;
                }
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.show();
                // Falls back to a fixed folder when the configured media directory is not an
                // existing directory.
                cacheDir = appConfig.getMediaDirectory();
                File target = new File(cacheDir);
                if (!target.isDirectory()) {
                    cacheDir = "/sdcard//JaltavanVOD/";
                }

                // The expire time is set before saveLastTorrent, which may clear the cache
                // directory.
                appConfig.setExpireTime(storageId);
                saveLastTorrent(u);
            }
            else if (cType == 4) {
                // HLS url with bundled audio tracks
                String[] lines = vodItems.get(currentIndex).getSubtitle().split(",");
                int audioTracks = 0;
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].endsWith(".AUD")) {
                        audioTracks++;
                    }
                }
                // With zero or one variant no picker is shown; AudioTrack -1 marks that none was
                // chosen.
                if (audioTracks <= 1) {
                    // at most one audio track: play the first stream

                    if (MyApplicationMain.isLoggingEnabled) {
                        Glide.get(getApplicationContext()).clearMemory();
                    }

                    Intent intent = new Intent(MainActivity.this, PlayActivityMy.class);
                    // Rewrites ".../index.m3u8" to ".../index0.m3u8"; PlayActivityMy extras use
                    // the com.meoflix key prefix, unlike PlayActivity's.
                    intent.putExtra("com.meoflix.vod.PlayActivity.PlayUrl", vodItems.get(currentIndex).getUrl().replace("/index.m3u8", "/index0.m3u8"));
                    intent.putExtra("com.meoflix.vod.PlayActivity.PlayUrl2", "");
                    intent.putExtra("com.meoflix.vod.PlayActivity.PlayTitle", title);
                    intent.putExtra("com.meoflix.vod.PlayActivity.Mid", m);
                    intent.putExtra("com.meoflix.vod.PlayActivity.Subtitle", vodItems.get(currentIndex).getSubtitle());
                    intent.putExtra("com.meoflix.vod.PlayActivity.PlayUrl3", 1);
                    intent.putExtra("com.meoflix.vod.PlayActivity.AudioTrack", -1);
                    startActivityForResult(intent, 0);

                }
                else {
                    // Labels follow the order of the subtitle list; known codes get localized
                    // names, others keep their code without ".AUD". For "ENG.AUD,x.srt,FRA.AUD"
                    // the labels are the English string and "FRA".
                    String[] items = new String[audioTracks];
                    int k = 0;
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i].endsWith(".AUD")) {
                            if (lines[i].equals("POR.AUD")) {
                                items[k++] = getString(R.string.lang_por);
                            }
                            else if (lines[i].equals("POR2.AUD")) {
                                items[k++] = getString(R.string.lang_por2);
                            }
                            else if (lines[i].equals("ENG.AUD")) {
                                items[k++] = getString(R.string.lang_eng);
                            }
                            else {
                                items[k++] = lines[i].replace(".AUD", "");
                            }
                        }
                    }
                    // An open picker from an earlier request is dismissed and replaced so only one
                    // is shown.
                    if (audioDialog != null) {
                        if (audioDialog.isShowing()) {
                            audioDialog.dismiss();
                        }
                        audioDialog = null;
                    }
                    audioDialog = new AudioSelectDialog(this, items, new AudioSelectDialog.AudioSelectListener() {
                        @Override
                        public void onSelect(int audioTrack) {
                            // A negative pick is treated as the first variant.
                            if (audioTrack < 0) {
                                audioTrack = 0;
                            }
                            if (MyApplicationMain.isLoggingEnabled) {
                                Glide.get(getApplicationContext()).clearMemory();
                            }

                            Intent intent = new Intent(MainActivity.this, PlayActivityMy.class);
                            // Picking the second label gives "/index1.m3u8"; the URL is read again
                            // at selection time, so it follows whatever currentIndex and vodItems
                            // hold then.
                            intent.putExtra("com.meoflix.vod.PlayActivity.PlayUrl", vodItems.get(currentIndex).getUrl().replace("/index.m3u8", String.format("/index%d.m3u8", audioTrack)));
                            intent.putExtra("com.meoflix.vod.PlayActivity.PlayUrl2", "");
                            intent.putExtra("com.meoflix.vod.PlayActivity.PlayTitle", title);
                            intent.putExtra("com.meoflix.vod.PlayActivity.Mid", m);
                            intent.putExtra("com.meoflix.vod.PlayActivity.Subtitle", vodItems.get(currentIndex).getSubtitle());
                            intent.putExtra("com.meoflix.vod.PlayActivity.PlayUrl3", 1);
                            intent.putExtra("com.meoflix.vod.PlayActivity.AudioTrack", audioTrack);
                            startActivityForResult(intent, 0);
                        }
                    });
                    audioDialog.setCancelable(true);
                    audioDialog.show();
                }
            }
            else if (cType == 5) {
                // IMDb video page
                cancelWebLoad();
                pendingUrl = u;
                pendingMid = m;
                pendingTitle = title;
                pendingSubtitle = subtitle;

                // The page is loaded with "imdb_page.html" and locale "en_US"; the progress dialog
                // stays up while it loads.
                loadWebPage(u, "imdb_page.html", null, "en_US");
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.show();
            }
        }
    }
    private LinearLayoutManager layoutManager3;
    LinearLayout containerLayout;
    private MyListView mainCategory;

    ArrayList<ListItem> allCategories;
    ArrayList<String> allItemIds;

    /**
     * Records the title in history, then rebuilds vodItems from u (direct links) and u2 (other
     * links) and plays the first entry.
     */
    public void saveMediaList(int cType, String imageurl, String u, String imdbmid, String u2, String m, String title, String genres, int season, boolean pg, String srt, String urlmap) {
        synchronized (currentIndex) {
            // History is not written while currentScreen is 6; the playlist is still rebuilt.
            if (currentScreen != 6) {
                try {
                    // escape the sql
                    String sql_mid = DatabaseUtils.sqlEscapeString(m);
                    String sql_title = DatabaseUtils.sqlEscapeString(title);
                    String sql_srt = DatabaseUtils.sqlEscapeString(srt);
                    String sql_url = DatabaseUtils.sqlEscapeString(u);
                    String sql_url2 = DatabaseUtils.sqlEscapeString(u2);
                    String sql_urlmap = DatabaseUtils.sqlEscapeString(urlmap);
                    int pg2 = (pg ? 1 : 0);

                    // fetch resume position
                    Cursor c = appConfig.authReadDb.rawQuery("select resumePos from history where mid=" + sql_mid, null);
                    // The existing resume position is carried into the new row, so replacing the
                    // row does not reset playback progress; with no earlier row it is 0.
                    int resumePos = 0;
                    if (c != null) {
                        c.moveToFirst();
                        if (c.getCount() > 0) {
                            resumePos = c.getInt(0);
                        }
                        c.close();
                    }
                    // Seconds since the epoch, the same unit the cleanup below compares against.
                    long regDate = System.currentTimeMillis() / 1000L;
                    // add to history (genre separated by "/")
                    String[] arr = genres.split("/");
                    // One insert per genre segment: "Drama/Action" runs two inserts with identical
                    // fields except genre.
                    for (int j = 0; j < arr.length; j++) {
                        String sql_genre = DatabaseUtils.sqlEscapeString(arr[j]);
                        String sql = "insert or replace into history(type,mid,title,url,url2,pg,srt,genre,season,regdate,urlmap,resumePos) values(" + cType + "," + sql_mid + "," + sql_title + "," + sql_url + "," + sql_url2 + "," + pg2 + "," + sql_srt + "," + sql_genre + "," + season + "," + regDate + "," + sql_urlmap + "," + resumePos + ")";
                        appConfig.authWriteDb.execSQL(sql);
                    }

                    // clear old history items
                    regDate = regDate - 7L * 24L * 60L * 60L; // 7 days
                    // 7 * 24 * 60 * 60 is 604800 seconds, so rows registered more than a week
                    // before this call are removed.
                    appConfig.authWriteDb.execSQL("delete from history where regdate<" + regDate + ";");
                } catch (Exception ignore) {
                }
            }

            int cType2;
            currentIndex = (hasFallback ? 0 : -1);
            vodItems.clear();

            // The split drops empty segments, so "a||b" gives two type 1 entries and an empty u
            // gives none.
            String[] items = u.split("\\|");
            for (int i = 0; i < items.length; i++) {
                if (!items[i].equals("")) {
                    vodItems.add(new MediaItem2(1, items[i], m, title, false, genres, "", srt, ""));
                }
            }
            // Checked in order: magnet prefix (any case) is 3, an "/hls2/MYKEY/" path ending in
            // "/index.m3u8" is 4, an IMDb "/video/" URL is 5, anything else is 2.
            String[] items2 = u2.split("\\|");
            for (int i = 0; i < items2.length; i++) {
                if (!items2[i].equals("")) {
                    if (items2[i].toLowerCase().startsWith("magnet")) {
                        cType2 = 3;
                        vodItems.add(new MediaItem2(cType2, items2[i], m, title, false, genres, "", srt, ""));
                    }
                    else if (items2[i].contains("/hls2/MYKEY/") && items2[i].endsWith("/index.m3u8")) {
                        cType2 = 4;
                        vodItems.add(new MediaItem2(cType2, items2[i], m, title, false, genres, "", srt, ""));
                    }
                    else if (items2[i].contains("https://www.imdb.com/") && items2[i].contains("/video/")) {
                        cType2 = 5;
                        vodItems.add(new MediaItem2(cType2, items2[i], m, title, false, genres, "", srt, ""));
                    }
                    else {
                        cType2 = 2;
                        vodItems.add(new MediaItem2(cType2, items2[i], m, title, false, genres, "", srt, ""));
                    }
                }
            }
            // playSelected runs only when at least one entry was built, still inside the lock.
            if (vodItems.size() > 0) {
                playSelected();
            }
        }
    }

    /**
     * Builds the subtitle JSON address from the preferred language, falling back to "por" when the
     * preference is missing or empty; mid "X" with "eng" gives primaryServerUrl +
     * "/vod/files2/X/imdb.eng.json".
     */
    public String subtitleJsonUrl(String imdbmid) {
        String lang = AppConfig.sharedPrefs.getString("subtitle_lang", "por");
        if (lang.equals("")) lang = "por";
        return AppConfig.primaryServerUrl + "/vod/files2/" + imdbmid + "/imdb." + lang + ".json";
    }

    DownloadService downloadService;
    /**
     * Does nothing until downloadService has been set.
     */
    public void cancelDownload() {
        if (downloadService != null) {
            downloadService.stopDownloads();
        }
    }

    AudioSelectDialog audioDialog;
    /**
     * Returns the body for url, answering from the cache table while its next-check time is in the
     * future and otherwise asking the server; returns "" when nothing could be read or cached.
     */
    public String fetchCachedUrl(String url) {
        String u = url;
        String sql_url = DatabaseUtils.sqlEscapeString(u);
        String res = "";
        long now = System.currentTimeMillis() / 1000L;
        HttpsURLConnection conn = null;
        try {
            long lastmod = 0L, lastchk = 0L;
            boolean use_cached = false;
            if (cacheEnabled) {
                // Only the newest row for the URL by lastmod is considered.
                String sql = "select lastmod,data,lastchk from cache where url=" + sql_url + " order by lastmod desc limit 1";
                Cursor c = readDb.rawQuery(sql, null);
                c.moveToFirst();
                if (c.getCount() > 0) {
                    lastmod = c.getLong(0);
                    res = c.getString(1);
                    lastchk = c.getLong(2);
                    // lastchk holds the next-check time, so a row checked at 1000 with a
                    // 600-second window is served from cache until 1600.
                    if (lastchk > now) {
                        use_cached = true;
                    }
                }
                c.close();
            }
            if (use_cached) {
                return res;
            }

            // The connection uses AppConfig's SSL socket factory and hostname verifier, the device
            // key as User-Agent and Basic authorization built from the device id.
            conn = (HttpsURLConnection) new URL(u).openConnection();
            conn.setReadTimeout(AppConfig.readTimeoutMs);
            conn.setConnectTimeout(AppConfig.connectTimeoutMs);
            conn.setSSLSocketFactory(AppConfig.getSslContext().getSocketFactory());
            conn.setHostnameVerifier(AppConfig.getHostnameVerifier());
            conn.setRequestProperty("User-Agent", AppConfig.getDeviceKey());
            String authString = appConfig.getDefaultDeviceId();
            byte[] authEncBytes = android.util.Base64.encode(authString.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            String authStringEnc = new String(authEncBytes);
            conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

            if (conn.getResponseCode() == 200) {
                // Last-Modified is converted to seconds to match the stored lastmod; a response
                // without the header gives 0, which equals the lastmod of an uncached URL.
                long newLastmod = conn.getLastModified() / 1000L;

                if (cacheEnabled) {
                    use_cached = (lastmod == newLastmod);
                }

                // Unchanged on the server: the cached body already in res is returned and only the
                // next-check time moves to now plus cacheExpireTxt.
                if (use_cached) {
                    // unchanged on the server: only push the next check time
                    lastchk += 30;
                    long delta = lastchk % cacheExpireTxt;
                    lastchk = now + cacheExpireTxt;

                    writeDb.execSQL("update cache set lastchk=" + lastchk + " where url=" + sql_url);
                }
                // New or changed content is read in full and stored with the server's lastmod and
                // a fresh next-check time.
                if (!use_cached) {
                    InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                    byte[] bufare = new byte[524288]; // 512kb
                    int n;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    while ((n = inputStream.read(bufare)) != -1) {
                        output.write(bufare, 0, n);
                    }
                    inputStream.close();
                    String data = output.toString();
                    output.close();
                    res = data;

                    try {
                        if (cacheEnabled) {
                            long delta = lastchk + 30;
                            delta = delta % cacheExpireTxt;
                            lastchk = now + cacheExpireTxt;

                            String sql_data = DatabaseUtils.sqlEscapeString(data);
                            // insert or replace rewrites the row for this URL together with its
                            // new data.
                            String sql = "insert or replace into cache(url,lastmod,lastchk, data) values(" + sql_url + "," + newLastmod + "," + lastchk + "," + sql_data + ")";
                            writeDb.execSQL(sql);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                conn.disconnect();
            } catch (Exception ignore) {
            }
        }
        return res;
    }
}
