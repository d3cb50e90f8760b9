/*
 * Drives the VOD screen's network loading and list refreshes. Remote catalogue text comes through
 * loadCachedContent, which serves a row from the SQLCipher cache table while its lastchk time is
 * still ahead. Otherwise it fetches over HTTPS, decompresses, optionally decrypts, and records a
 * file path with the next check time. Page-based sessions go through loadWebPage, which sets a
 * cookie on a reused or fresh WebView and posts the download step once a page from the target host
 * finishes. Failures come back through onValidationFailed and retryLoad, which rebuild the WebView
 * up to three times; the other helpers refresh row adapters, restart the activity and clear Glide
 * caches.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.iptv.model.BannerItem;
import app.iptv.model.CacheEntry;
import app.iptv.model.DownloadItem;
import app.iptv.model.ItemHolder;
import app.ui.GenreAdapter2;
import com.jaltavan.vodauth.VodAdapter;
import http.ApiClient;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;

import net.sqlcipher.database.SQLiteDatabase;
import org.tukaani.xz.LZMAInputStream;

public class MainActivity extends Activity implements DownloadService.ProgressListener {
    public int currentScreen;
    public AuthManager appConfig;

    public RecyclerView mainRecycler;
    RecyclerView leftRecycler;
    RecyclerView genreRecycler;
    MyListView listView2;
    MyListView seasonList;
    SQLiteDatabase readDb;
    SQLiteDatabase writeDb;
    WebView webView;

    int connectTimeouts[];

    private ThreadPoolExecutor fetchExecutor;
    final Handler uiHandler;
    Runnable pendingRunnable;
    /**
     * Set once per load when a page on currentHost finishes, so redirects or later page finishes
     * of the same load don't post the download step again; loadWebPage clears it before each new
     * load.
     */
    private boolean hostReached;
    /**
     * Host of the URL given to loadWebPage; finished pages on other hosts are ignored, and the
     * session cookie is scoped to this host and its subdomains.
     */
    private String currentHost;
    GridLayoutManager gridLayoutManager2;
    DownloadAdapter downloadAdapter;
    /**
     * Fixed at 15 slots; notifyAdapter indexes it directly, so a folder index of 15 or more throws
     * ArrayIndexOutOfBoundsException.
     */
    ItemAdapter[] adapters = new ItemAdapter[15];
    LoadTaskH downloadTask;
    LinearLayout containerLayout;
    RecyclerView[] extraRecyclers;
    ArrayList<DownloadItem> groupList;
    ArrayList<ItemHolder> categories;
    ArrayList<BannerItem> downloadItems;
    ArrayList<String> genreNames;
    ArrayAdapter<String> genreAdapter;
    GenreAdapter2 genreGridAdapter;
    VodAdapter detailSource;
    ArrayList<CacheEntry> cacheEntries;
    ArrayList<VODItem>[] extraRowItemLists;
    ItemAdapter[] extraRowAdapters;
    /**
     * Per-row staging lists: flushPendingItems copies a non-empty entry into the matching
     * extraRowItemLists entry and empties it, so these arrays share one index space.
     */
    ArrayList<VODItem>[] pendingItems;
    private ProgressBar progressBar;
    public EditText inputField = null;
    public boolean autoSave;
    boolean detailsShown;
    boolean isBrazilLoaded;
    /**
     * Period in seconds used to step lastchk forward; loadCachedContent divides by it, so it must
     * be greater than zero.
     */
    int cacheExpire;
    /**
     * Epoch milliseconds of the last loadWebPage call; a gap over five minutes makes the next call
     * discard the existing WebView.
     */
    private long lastWebViewTime;

    /**
     * Counts consecutive retries scheduled by retryLoad; capped at 3, after which it resets to 0.
     */
    private int retryCount;

    private ExecutorService executor;
    ArrayList<VODItem>[] bufferedItems;

    /**
     * Clears Glide's caches behind a non-cancelable progress dialog. The memory cache is cleared
     * in onPreExecute on the main thread and the disk cache in doInBackground off it, as Glide
     * requires; onPostExecute then dismisses the dialog.
     */
    class ClearCacheTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String cacheType = params[0];

            try {
                // Failures are swallowed so onPostExecute still runs and the dialog is always
                // dismissed.
                Glide.get(MainActivity.this).clearDiskCache();
            } catch (Exception e) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Restores the cancelability onPreExecute turned off before dismissing.
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            String cacheMsg = MainActivity.this.getString(com.jaltavan.iptvauth.R.string.cache_init);
            progressDialog.setMessage(cacheMsg + "...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            Glide.get(MainActivity.this).clearMemory();
        }
    }

    /**
     * Loads url in the WebView with an optional session cookie named stunel. Once a page on that
     * host finishes, it hands origin, url, stunel and value to postDownloadRunnable. Any exception
     * is printed and dropped, so a malformed URL results in no load and no retry.
     */
    private void loadWebPage(final String url, final String origin, final String stunel, final String value) {
        try {
            // Removes any queued pendingRunnable and stops the current load while keeping the
            // WebView for reuse.
            cancelWebLoad();

            // resetWebView(true) shuts the executor down, so a fresh single-thread executor is
            // created here when needed.
            if (executor == null || executor.isShutdown()) {
                executor = Executors.newSingleThreadExecutor();
            }

            hostReached = false;
            currentHost = new URL(url).getHost();

            final long now = System.currentTimeMillis();
            final long IDLE_TIMEOUT = 5 * 60 * 1000;

            // Example: a last call at t and now at t+300001 ms exceeds the 300000 ms limit, so the
            // old WebView is cleared, destroyed and rebuilt below; at exactly 300000 ms it is
            // reused.
            if (webView != null && (now - lastWebViewTime) > IDLE_TIMEOUT) {
                try {
                    webView.clearCache(true);
                    webView.destroy();
                } catch (Exception e) {
                }
                webView = null;
            }

            lastWebViewTime = now;

            // Captured before loading: a new WebView's first loadUrl is posted to uiHandler, while
            // a reused one loads at once.
            final boolean isNewWebView = (webView == null);

            if (isNewWebView) {
                webView = new WebView(this);

                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setUserAgentString(MyApplicationMain.getUserAgent());
            }

            final CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);

            if (stunel != null && !stunel.isEmpty() && value != null) {
                // Expires any earlier cookie of that name before writing the new value, so no
                // stale value stays alongside it.
                cookieManager.setCookie(url, stunel + "=; Max-Age=0");

                // The leading dot in Domain extends the cookie to subdomains of currentHost, and
                // Path=/ sends it with every path.
                cookieManager.setCookie(
                        url,
                        stunel + "=" + value + "; " +
                                "Domain=." + currentHost + "; " +
                                "Path=/"
                );

                // Persists the cookie store so the load that follows sends the new cookie.
                cookieManager.flush();
            }

            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String finishedUrl) {
                    super.onPageFinished(view, finishedUrl);

                    // data: URLs carry no host to match and are skipped.
                    if (finishedUrl == null || finishedUrl.startsWith("data:")) {
                        return;
                    }

                    try {
                        String finishedHost = new URL(finishedUrl).getHost();

                        // Pages finishing on other hosts, such as redirect hops, are ignored; the
                        // host comparison ignores case.
                        if (finishedHost == null || !finishedHost.equalsIgnoreCase(currentHost)) {
                            return;
                        }

                        if (!hostReached) {
                            hostReached = true;
                            postDownloadRunnable(origin, url, stunel, value);
                        }

                    } catch (Exception e) {
                        // If the finished URL can't be parsed, a substring match on currentHost
                        // decides instead, still guarded by hostReached.
                        if (finishedUrl.contains(currentHost) && !hostReached) {
                            hostReached = true;
                            postDownloadRunnable(origin, url, stunel, value);
                        }
                    }
                }
            });

            if (isNewWebView) {
                // A freshly created WebView loads on the next main-loop turn after a second cookie
                // flush; the null check covers a reset that destroyed it in between.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (webView != null) {
                            cookieManager.flush();
                            webView.loadUrl(url);
                        }
                    }
                });
            } else {
                // Reused WebView: the flag is cleared again so the download step fires once for
                // this load.
                hostReached = false;
                cookieManager.flush();
                webView.loadUrl(url);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 타임아웃 5000ms / 5000ms 설정된 타입의 HTTP 클라이언트를 생성
     */
    private ApiClient buildHttpClient() {
        try {
            return new ApiClient.Builder()
                    .connectTimeout(5000L, TimeUnit.MILLISECONDS)
                    .readTimeout(5000L, TimeUnit.MILLISECONDS)
                    .build();

        } catch (Exception e) {
            // Builder failures surface as unchecked exceptions, so callers never receive a null
            // client.
            throw new RuntimeException(e);
        }
   }

    private void cancelWebLoad() {
        resetWebView(false);
    }

    /**
     * With destroy false, it only cancels the pending runnable and stops loading. With true it
     * also detaches, clears and destroys the WebView and shuts the executor down, after which
     * loadWebPage must create both again.
     */
    private void resetWebView(boolean destroy) {

        if (uiHandler != null && pendingRunnable != null) {
            uiHandler.removeCallbacks(pendingRunnable);
        }

        if (webView != null) {
            try {
                webView.stopLoading();

                if (destroy) {
                    // The WebView is detached from its parent before destroy is called on it.
                    if (webView.getParent() != null) {
                        ((ViewGroup) webView.getParent()).removeView(webView);
                    }

                    // Clients are removed first so no callbacks such as onPageFinished reach this
                    // activity during teardown.
                    webView.setWebViewClient(null);
                    webView.setWebChromeClient(null);

                    webView.clearMatches();
                    webView.clearHistory();
                    webView.clearFormData();
                    webView.clearSslPreferences();
                    webView.clearCache(true);

                    webView.destroy();
                    webView = null;
                }

            } catch (Exception e) {
            }
        }

        // executor가 있다면 리소스 해제
        if (destroy && executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
    }

    /**
     * Logs the reason and schedules retryLoad on the main thread, where the WebView must be
     * touched; it can therefore be called from any thread.
     */
    private void onValidationFailed(String url, String origin, String stunel, String value, String reason) {
        System.err.println("⚠️ 데이터 검증 탈락 (" + reason + ") -> 자동 백그라운드 리트라이를 검토합니다.");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                retryLoad(url, origin, stunel, value);
            }
        });
    }

    /**
     * Decodes JSON string escapes: backslash-u with four hex digits, and n, t, quote and
     * backslash. Example: backslash,u,0,0,4,1 becomes 'A', and backslash-n becomes a newline. Any
     * other escape, a trailing backslash, or backslash-u with too few or non-hex digits is copied
     * through unchanged, backslash included. Null input returns null.
     */
    private String unescapeJson(String input) {
        if (input == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder(input.length());

        for (int i = 0; i < input.length(); i++) {

            char low = input.charAt(i);

            if (low == '\\') {

                char next = (i + 1 < input.length()) ? input.charAt(i + 1) : 0;

                if (next == 'u') {

                    // 한국어/기타 유니코드 대응
                    if (i + 5 < input.length()) {

                        String hex = input.substring(i + 2, i + 6);

                        try {
                            sb.append((char) Integer.parseInt(hex, 16));
                            // Together with the loop's increment this advances six characters,
                            // past the whole escape.
                            i += 5;
                            continue;
                        } catch (NumberFormatException ignored) {
                        }
                    }

                } else if (next == 'n') {
                    sb.append('\n');
                    // Consumes the escape letter; with the loop's increment both characters of the
                    // escape are skipped.
                    i++;
                    continue;

                } else if (next == 't') {
                    sb.append('\t');
                    i++;
                    continue;

                } else if (next == '"') {
                    sb.append('"');
                    i++;
                    continue;

                } else if (next == '\\') {
                    sb.append('\\');
                    i++;
                    continue;
                }
            }

            sb.append(low);
        }

        return sb.toString();
    }

    /**
     * Returns text for url, either from the cache table and its files or from a fresh HTTPS fetch,
     * and records in a system property whether the cache was used. A non-null body makes the
     * request a form POST, and decrypt passes the downloaded bytes through
     * AuthManager.getLabelForType instead of decoding them as text. Returns an empty string when
     * nothing could be read; if a cached copy was read but the fetch fails or answers non-200,
     * that cached copy is returned.
     */
    private String loadCachedContent(String url, byte[] body, boolean decrypt) {
        String result = "";

        boolean cacheHit = false;
        long cachedModifiedTime = 0;
        long lastCheckedTime = 0;
        // Seconds, matching the lastmod and lastchk columns.
        long now = (System.currentTimeMillis() / 1000L);

        // .xml 요청은 .gz 버전으로 대체
        if (url.endsWith(".xml"))
            url += ".gz";

        // Quotes the URL so it can be concatenated directly into the SQL statements below.
        String escapedUrl = DatabaseUtils.sqlEscapeString(url);
        String sql;
        try {

            /* =========================================================
               .xml.gz URL만 DB 캐시(lastchk 포함) 조회
            ========================================================= */
            if (url.endsWith(".xml.gz")) {

                Cursor cursor = null;

                try {
                    // 질의 및 커서 생성
                    String query =
                            "select lastmod,data,lastchk from cache where url="
                                    + escapedUrl
                                    + " order by lastmod desc limit 1";
                    cursor = readDb.rawQuery(query, null);

                    cursor.moveToFirst();

                    // An empty result leaves the timestamps at 0, so the network path always runs.
                    if (cursor.getCount() > 0) {

                        try {
                            // 읽어오기
                            cachedModifiedTime = cursor.getLong(0);
                            String cachedData = cursor.getString(1);
                            lastCheckedTime = cursor.getLong(2);

                            // A stored value is used only as a path to a cache file of this form;
                            // anything else counts as unusable.
                            if (
                                    cachedData.contains("/vod_xml_cache/") &&
                                            cachedData.endsWith(".txt")
                            ) {
                                cachedData = readCachedFile(cachedData);

                            } else {
                                cachedData = "";
                            }

                            // 캐시 데이터 내용에 따라 분기
                            if (!cachedData.equals("")) {
                                result = cachedData;

                            } else {
                                // Throwing sends an empty or unusable entry into the catch below,
                                // which zeroes the timestamps so the fetch path treats the URL as
                                // uncached.
                                throw new Exception("Cache failed");
                            }

                            // Within the check window the network is skipped entirely; otherwise
                            // the cached text stays in result as a fallback while the server is
                            // asked.
                            if (lastCheckedTime > now) {
                                cacheHit = true;
                            }

                        } catch (Exception e) {
                            // 캐시를 쓸 수 없으면 시각 정보 초기화
                            cachedModifiedTime = 0;
                            lastCheckedTime = 0;

                            String errClass = e.getClass().getSimpleName();
                            // The class name is matched as text, so any exception whose simple
                            // name contains SAXParseException deletes the row.
                            if (errClass.contains("SAXParseException")) {
                                // 잘못된 캐시 데이터 XML 삭제
                                writeDb.execSQL("delete from cache where url="
                                        + escapedUrl);
                            }
                        }
                    }

                } catch (Exception e) {
                    // 캐시 없이 진행
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

            }

            /* =========================================================
               실제 HTTP 요청 처리
            ========================================================= */
            if (!cacheHit) {

                try {
                    URL looper = new URL(url);

                    URLConnection conn;

                    // Proxy mode routes the request through a local SOCKS proxy on
                    // MyApplicationMain.proxyPort.
                    if (MyApplicationMain.isProxyModeEnabled()) {

                        Proxy proxy =
                                new Proxy(
                                        Proxy.Type.SOCKS,
                                        new InetSocketAddress(
                                                "127.0.0.1",
                                                MyApplicationMain.proxyPort
                                        )
                                );

                        conn = looper.openConnection(proxy);

                    } else {

                        conn = looper.openConnection();
                    }

                    // Only HTTPS URLs work here: a plain HTTP connection fails this cast and lands
                    // in the catch below, leaving result as it was.
                    HttpsURLConnection httpsConn = (HttpsURLConnection) conn;

                    httpsConn.setConnectTimeout(AuthManager.connectTimeoutMs);
                    httpsConn.setReadTimeout(AuthManager.readTimeoutMs);

                    // URLs containing this prefix use appConfig's own sslContext when one is set;
                    // all others use the shared context from AuthManager. Both paths get the same
                    // hostname verifier.
                    if(url.contains("https://update.example")) {
                        if(appConfig.sslContext != null)
                            httpsConn.setSSLSocketFactory(appConfig.sslContext.getSocketFactory());
                    }else {
                        httpsConn.setSSLSocketFactory(
                                AuthManager.getJaltavanSslContext().getSocketFactory()
                        );
                        httpsConn.setHostnameVerifier(AuthManager.getHostnameVerifier());
                    }

                    httpsConn.setHostnameVerifier(AuthManager.getHostnameVerifier());

                    // Authorization carries the default device id Base64-encoded without line
                    // breaks; the X- headers pass the auth id and the two last-error strings.
                    httpsConn.setRequestProperty(
                            "Authorization",
                            "Basic " + Base64.encodeToString(appConfig.getDefaultDeviceId().getBytes("UTF-8"), Base64.NO_WRAP)
                    );

                    httpsConn.setRequestProperty(
                            "User-Agent",
                            AuthManager.getDeviceKey()
                    );

                    httpsConn.setRequestProperty(
                            "X-ID",
                            appConfig.getAuthId()
                    );

                    httpsConn.setRequestProperty(
                            "X-R",
                            appConfig.lastError
                    );

                    httpsConn.setRequestProperty(
                            "X-IMEI",
                            MyApplicationMain.lastError
                    );

                    // A body switches the request to a form POST; writing it to the output stream
                    // sends the request before getResponseCode reads the reply.
                    if (body != null) {

                        httpsConn.setRequestMethod("POST");

                        httpsConn.setRequestProperty(
                                "Content-Type",
                                "application/x-www-form-urlencoded "
                        );

                        // 지정된 Host 를 입력
                        String strHost = looper.getHost();
                        httpsConn.setRequestProperty("Host", strHost);

                        httpsConn.setRequestProperty(
                                "Content-Length",
                                String.valueOf(body.length)
                        );

                        httpsConn.setDoOutput(true);
                        httpsConn.getOutputStream().write(body);
                    }

                    int responseCode = httpsConn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        // 수신 크리를 512k 로 지원
                        final int BUFFER_SIZE = 512000;
                        // Last-Modified arrives in milliseconds, or 0 when absent; dividing gives
                        // seconds comparable to the stored lastmod.
                        long latestModified = (httpsConn.getLastModified() / 1000L);

                        // 마지막 갱신 필터 활용(.gz 버전에 한해 적용)
                        if (url.endsWith(".xml.gz")) {
                            // The same modification time as the cached row means the cached text
                            // is still current: it is kept and only lastchk is advanced.
                            if (cachedModifiedTime == latestModified) {
                                cacheHit = true;
                            }
                        }

                        // 캐시 상황별 분기
                        if (cacheHit) {

                            // Finds the first time after now of the form tmp + k*cacheExpire with
                            // k >= 1. Example: lastchk 970 gives tmp 1000; with cacheExpire 300
                            // and now 1700, i=1, 2, 3 give 1300, 1600, 1900, so 1900 is stored.
                            long tmp = lastCheckedTime + 30;
                            long lasted = tmp % cacheExpire;

                            for (int i = 1; ; i++) {
                                long latest = ((tmp / cacheExpire) + i) * cacheExpire + lasted;

                                if (latest > now) {
                                    sql = "update cache set lastchk=" + latest + " where url=" + escapedUrl;
                                    writeDb.execSQL(sql);

                                    break;
                                }
                            }
                        }

                        // 캐시 Hit 여부에 따른 분기
                        if (!cacheHit) {

                            httpsConn.getContentLength();

                            byte buffer[] = new byte[BUFFER_SIZE];

                            int bytesReaded = 0;

                            ByteArrayOutputStream os = new ByteArrayOutputStream();

                            // The decoder is chosen by URL suffix: .gz goes through GZIP, .lzma
                            // through LZMA, and anything else is read raw. Each reads 512000-byte
                            // chunks into memory until end of stream.
                            boolean gz = url.endsWith(".gz");

                            if (gz == true) {
                                GZIPInputStream gis;

                                InputStream is = httpsConn.getInputStream();

                                gis = new GZIPInputStream(is);

                                while (true) {
                                    bytesReaded = gis.read(buffer);

                                    if (bytesReaded > 0) {
                                        os.write(buffer, 0, bytesReaded);

                                    } else {
                                        break;
                                    }
                                }

                                gis.close();

                            } else if (url.endsWith(".lzma")) {
                                LZMAInputStream lzmais = null;

                                InputStream is = httpsConn.getInputStream();

                                lzmais = new LZMAInputStream(is);

                                while (true) {
                                    bytesReaded = lzmais.read(buffer);

                                    if (bytesReaded > 0) {
                                        os.write(buffer, 0, bytesReaded);

                                    } else {
                                        break;
                                    }
                                }
                                lzmais.close();

                            } else {
                                InputStream is = httpsConn.getInputStream();
                                BufferedInputStream bis = new BufferedInputStream(is);

                                while (true) {
                                    bytesReaded = bis.read(buffer);

                                    if (bytesReaded != -1) {
                                        os.write(buffer, 0, bytesReaded);
                                    } else {
                                        break;
                                    }
                                }

                                bis.close();
                            }

                            if (decrypt) {
                                result = AuthManager.getLabelForType(0, os.toByteArray());
                            } else {
                                // Without decrypt, the bytes are decoded with the platform default
                                // charset.
                                result = os.toString();
                            }

                            os.close();

                            if (url.endsWith(".xml.gz")) {
                                // Uses the same stepping as above, anchored on the server's
                                // Last-Modified: the new row gets the first
                                // lastmod+30+k*cacheExpire that lies after now.
                                long tmp = latestModified + 30;
                                long lasted = tmp % cacheExpire;

                                for (int i = 1; ; i++) {
                                    long latest = ((tmp / cacheExpire) + i) * cacheExpire + lasted;

                                    if (latest > now) {
                                        if (result.length() < 0) {

                                            sql = "insert or replace into cache(url,lastmod,lastchk,data) "
                                                    + "values("
                                                    + escapedUrl + ","
                                                    + latestModified + ","
                                                    + latest + ","
                                                    + DatabaseUtils.sqlEscapeString(result)
                                                    + ")";

                                        } else {
                                            // 내용은 별도 파일에 쓰고 그 결과를 캐시 테이블에 기록
                                            String cachedPath = saveEncryptedCache(looper.getFile(), result);

                                            // When no path comes back, the loop exits without
                                            // writing a row, so the next call for this URL goes to
                                            // the network again.
                                            if (cachedPath == null) {
                                                break;
                                            }

                                            sql = "insert or replace into cache(url,lastmod,lastchk,data) "
                                                    + "values("
                                                    + escapedUrl + ","
                                                    + latestModified + ","
                                                    + latest + ","
                                                    + DatabaseUtils.sqlEscapeString(cachedPath)
                                                    + ")";
                                        }

                                        // The row stores the returned path, not the content; the
                                        // read side above reuses it only if it contains
                                        // /vod_xml_cache/ and ends in .txt.
                                        writeDb.execSQL(sql);
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    httpsConn.disconnect();

                } catch (Exception e) {
                    String errClass = e.getClass().getSimpleName();

                    // Same name-based check as on the read side: a matching exception drops the
                    // cache row for this URL.
                    if (errClass.contains("SAXParseException")) {
                        // 잘못된 캐시 데이터 XML 삭제
                        writeDb.execSQL(
                                "delete from cache where url="
                                        + escapedUrl
                        );
                    }
                }
            }

        } catch (Throwable thrown) {
            // Any Throwable, checked or not, is rethrown through sneakyThrow without being
            // declared.
            throw sneakyThrow(thrown);
        }

        if (cacheHit) {
            // Set true only when cached text was used without downloading new content; two
            // specific catalogue URLs also set their loaded flags.
            SystemProps.set("persist.sys.flix.cachehit", "true");

            if (url.contains("/vodmovhd-home.xml")) {
                detailsShown = true;

            } else if (url.contains("/ATHIPTV_brazil.xml")) {
                isBrazilLoaded = true;
            }

        } else {
            SystemProps.set("persist.sys.flix.cachehit", "false");
        }

        return result;
    }

    /**
     * Tears down the WebView, then schedules loadWebPage 600 ms later, at most three times in a
     * row. The call after that resets the counter instead of retrying, so a later failure starts a
     * new round of three. The null WebView makes loadWebPage build a fresh one.
     */
    final void retryLoad(String url, String origin, String stunel, String value) {

        if (webView != null) {
            try {
                webView.stopLoading();
                webView.removeAllViews();
                webView.destroy();
            } catch (Exception e) {}

            webView = null;
        }

        if (retryCount < 3) {
            retryCount++;

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadWebPage(url, origin, stunel, value);
                }
            }, 600);

        } else {
            retryCount = 0;
        }
    }

    /**
     * folder must be a valid index into extraRowAdapters, with its adapter already created.
     */
    private void notifyGridAdapter(int folder) {
        (extraRowAdapters[folder]).notifyDataSetChanged();
    }

    /**
     * folder must lie in 0..14 with that slot's adapter already set, or this throws.
     */
    private void notifyAdapter(int folder) {
        (adapters[folder]).notifyDataSetChanged();
    }

    private void restartActivity() {
        // Starts the other package's MainActivity with currentScreen as a string "type" extra and
        // request code 32768; SINGLE_TOP reuses it if it is already on top.
        Intent intent = new Intent(this, com.jaltavan.iptvauth.MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("type", currentScreen + "");
        startActivityForResult(intent, 32768);
    }

    private void restartDelayed(long delay) {
        // Posts restartActivity to the main looper 100 ms later.
        new android.os.Handler(Looper.getMainLooper()).postDelayed(() -> restartActivity(), 100L);
    }

    private void scheduleRestart() {
        // Waits for the next frame callback before scheduling, so the restart follows the current
        // frame.
        Choreographer choreographer = Choreographer.getInstance();
        choreographer.postFrameCallback(frameTimeNanos -> {
            restartDelayed(frameTimeNanos);
        });
    }

    /**
     * Acts only when folded is false: it narrows the sort panel to sort_width_fold and shows its
     * title, both with the sort menu background. Passing true leaves the layout unchanged.
     */
    private void setSortFolded(boolean folded) {
        if (!folded) {
            LinearLayout layoutSort = findViewById(com.jaltavan.iptvauth.R.id.layoutSort);
            int width = getResources().getDimensionPixelSize(com.jaltavan.iptvauth.R.dimen.sort_width_fold);
            ViewGroup.LayoutParams lp = layoutSort.getLayoutParams();
            lp.width = width;
            layoutSort.setLayoutParams(lp);
            (findViewById(com.jaltavan.iptvauth.R.id.ivTitleSort)).setVisibility(View.VISIBLE);
            (findViewById(com.jaltavan.iptvauth.R.id.chListSortListBG)).setBackgroundResource(com.jaltavan.iptvauth.R.drawable.sort_menu_back);
            (findViewById(com.jaltavan.iptvauth.R.id.ivTitleSort)).setBackgroundResource(com.jaltavan.iptvauth.R.drawable.sort_menu_back);
        }
    }

    /**
     * Swaps a row's staged items into its displayed list and empties the staging list. Nothing
     * happens when the staged list is null or empty, so the row keeps its old content.
     */
    private void flushPendingItems(int genreIdx, boolean autoAddAll) {
        if (pendingItems[genreIdx] != null && !pendingItems[genreIdx].isEmpty()) {
            // The progress bar is only shown here; nothing in this method hides it.
            progressBar.setVisibility(View.VISIBLE);
            (extraRowItemLists[genreIdx]).clear();
            (extraRowItemLists[genreIdx]).addAll(pendingItems[genreIdx]);
            pendingItems[genreIdx].clear();
            // The adapter is notified through the row's own view queue, so it runs on the main
            // thread after work already queued there.
            extraRecyclers[genreIdx].post(() -> MainActivity.this.notifyGridAdapter(genreIdx));
            restartRefreshTimer();
        }
    }

}
