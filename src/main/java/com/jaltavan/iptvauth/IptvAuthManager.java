package com.jaltavan.iptvauth;

import android.app.Application;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.io.FileUtils;

import app.iptv.AdConfig;
import app.iptv.CustomCert;
import app.ui2.HostSelector;
import com.jaltavan.vodauth.SystemProps;
import app.ui2.IptvDbHelper;
import app.ui2.PinDbHelper;
import app.ui2.SoccerDbHelper;

public class IptvAuthManager {

    public static int connectTimeoutMs = 4000;
    public static int readTimeoutMs = 5000;
    public static int writeTimeoutMs = 10000;
    public static int pollTimeoutMs = 20000;
    public static int sessionTimeoutMs = 30000;

    public static int handshakeTimeoutMs = 20000;
    public static int stallTimeoutMs = 30000;

    public static long cacheTtlSeconds = 10800; // 3 hours

    static boolean isPlaybackActive = false;
    static SSLContext caSslContext;
    public static javax.net.ssl.X509TrustManager iptvTrustManager;
    static javax.net.ssl.HostnameVerifier hostnameVerifier;
    public static SharedPreferences appPrefs;
    public static SharedPreferences.Editor prefsEditor;

    public static int randomSeed = 0;

    static SSLContext iptvSslContext = null;
    public static SessionHelper torrentManager = null;
    public static long downloadedBytes = 0;
    public static long uploadedBytes = 0;
    public static long pendingBytes = 0;
    static Application appContext;
    public static long lastPollTime = 0;
    public static long peakBytes = 0;
    public static boolean enabled = true;
    public static long totalRequests = 0;
    public static long failedRequests = 0;
    public static SQLiteDatabase prefDb;
    public static long cachedBytes = 0;
    public static long skippedBytes = 0;
    public static long dirtyBytes = 0;
    public static long retriedBytes = 0;
    public static long idleBytes = 0;
    public static long queuedBytes = 0;
    public static int selectedIndex = -1;
    public static int invalidIndex = -2;
    public static int pieceCount = 0;
    public static boolean isSpecialDevice() {
        return SystemProps.getProperty("ro.product.model", "").equals("FLAT") ||
                SystemProps.getProperty("ro.product.model", "").equals("EVA SLIM") ||
                SystemProps.getProperty("ro.product.stb", "").equals("IPBOXOTT");
    }
    private static Lock authLock = new ReentrantLock();
    private static Lock dataLock = new ReentrantLock();

    public static String primaryUrl = "https://203.0.113.10:16000/";
    public static String secondaryUrl = "https://203.0.113.10:8283";
    public static String httpUrl = "http://203.0.113.10:16001/";
    public static String fallbackUrl = "http://203.0.113.10:16001/";
    private static String customDeviceId = "";
    private long elapsedMs() {
        return android.os.SystemClock.elapsedRealtime();
    }
    public int listenPort = -1;
    public int retryAttempts;

    public static int errorCount;
    public static int successCount;
    public static int lastStatus;

    public static long lastRequestTime;

    public static int logLevel = 1;

    private int mode;
    public static int bindPort = -1;

    private String dialCode = null;

    SystemProps systemProps;

    private boolean pinRequired = false;

    private boolean initialized = true;

    PinDbHelper pinDbHelper;
    public SoccerDbHelper soccerDbHelper;
    public SQLiteDatabase soccerDb;

    public AdConfig adConfig = new AdConfig();

    public static boolean isPlaybackActive() {
        return isPlaybackActive;
    }

    public static void setPlaybackActive(boolean active) {
        isPlaybackActive = active;
    }

    public static SSLContext getCaSslContext() {
        return caSslContext;
    }

    public static javax.net.ssl.HostnameVerifier getHostnameVerifier() {
        return hostnameVerifier;
    }
    ArrayList<CustomCert> customCerts = new ArrayList<>();
    private int authState = 0; // 0 = not checked, 1 = auth ok, 2 = auth failed
    ArrayList<String> remoteHosts = new ArrayList<>();
    static javax.net.ssl.X509TrustManager altTrustManager, caTrustManager;
    static SSLContext altSslContext = null;
    public static SSLContext updateSslContext;
    ArrayList<String> knownHosts = new ArrayList<>();

    public String authId = "";

    ArrayList<String> hostList = new ArrayList<>();

    String serverHost;

    public boolean hasErrors = false;

    public long lastUpdateTime = 0;

    HostSelector hostSelector = new HostSelector(10 * 60);

    private String allowedIpList = "";

    private ArrayList<String> allowedIps = new ArrayList<>();

    private ArrayList<String> matchedIps = new ArrayList<>();

    ArrayList<String> serverList = new ArrayList<>();
    long lastListTime = 0;

    static ArrayList<String> serviceNames = new ArrayList<>();

    IptvDbHelper iptvDbHelper;
    public SQLiteDatabase iptvDb;

    boolean verified = false;

    public IptvAuthManager(Application application) {
        appContext = application;
    }

    public static String readDeviceId() {
        return LibLoader.JUKeMpv937dn10HOKW4gNmCmWq4Ji2z3(appContext);
    }

    public static String getDeviceIdentifier() {
        if (!customDeviceId.equals("")) return customDeviceId;
        return readDeviceId();
    }

    public void setOverrideDeviceId(String id) {
        customDeviceId = id;
    }

    public static boolean isEnabled() {
        return true;
    }

    /** The IPTV screens are dark unless the "theme" preference is "bright". */
    public static boolean isDarkTheme() {
        return !appPrefs.getString("theme", "dark").equals("bright");
    }

    int getMode() {
        return mode;
    }

    public static String getClientInfo() {
        return MyApplicationMain.getUserAgent();
    }

    public void markAuthFailed() {
        authState = 2;
    }

    public static SSLContext selectSslContext(String url) {
        String authIp = appPrefs.getString("authip", "203.0.113.10");
        if (url.contains("203.0.113.20") || (!authIp.equals("") && url.contains(authIp)))
            return altSslContext;
        else if (url.contains("https://service.example"))
            return updateSslContext;
        else
            return iptvSslContext;
    }

    public static javax.net.ssl.X509TrustManager getCaTrustManager() {
        return caTrustManager;
    }

    // The IPTV player (PlayActivity) and its dialogs: the timeshift seek bar (playback mode 8, a
    // channel that allows seeking), a VOD item played in the player (content type 7) and its
    // position at a pause, and whether channel icons come from the plain http file server.
    public static int playbackMode;
    public static int contentType;
    public boolean seekAllowed;
    public int savedPosition;
    boolean backupServer;

    public boolean useBackupServer() {
        return backupServer;
    }

    public static boolean isLocked;

    public static boolean tryLockAuth() {
        synchronized (authLock) {
            try {
                return authLock.tryLock();
            } catch (Exception ex) { }
        }

        return false;
    }

    public static boolean tryLockAuthFor(long time) {
        try {
            return authLock.tryLock(time, TimeUnit.MILLISECONDS);
        } catch (Exception ex) { }

        return false;
    }

    public static void unlockAuth() {
        synchronized (authLock) {
            authLock.unlock();
        }
    }
    public static long timeoutMs = 5000;
    public static long retryLimit = 12;
    public static long maxWaitMs = timeoutMs * retryLimit;
    public static long expiryMs = maxWaitMs + (timeoutMs * 2);
    public static int stepCount = (int)(timeoutMs / timeoutMs);
    public static void setTimeouts(long time, long count) {
        timeoutMs = time * 1000;
        retryLimit = count;
        maxWaitMs = count * timeoutMs;
        expiryMs = maxWaitMs + 60 * 1000 + (timeoutMs * 2);
        stepCount = (int)(timeoutMs / timeoutMs);
    }

    public static boolean isLoggingEnabled = false;

    public static boolean isRetryEnabled = true;

    public static int maxConnections = 50;
    public static int threadCount = stepCount;
    public static int[] retryDelays = {  5000, 5000, 10000, 15000, 25000, 35000,  45000, 55000, 65000, 65000, 65000, 65000, 65000};

    public void onConfigChanged(String payload) {
    }

    public void onProfileChanged(String profile) {
    }

    public void onHostChanged(String newHost) {
    }

    public void onTokenChanged(String newToken) {
    }

    public final CronetEngineManager.Callback proxyCallback = new CronetEngineManager.Callback() {
        public void onConfigChanged(String payload) { IptvAuthManager.this.onConfigChanged(payload); }
        public void onProfileChanged(String profile) { IptvAuthManager.this.onProfileChanged(profile); }
        public void onHostChanged(String newHost) { IptvAuthManager.this.onHostChanged(newHost); }
        public void onTokenChanged(String newToken) { IptvAuthManager.this.onTokenChanged(newToken); }
    };
    public static int stopCount;
    public static int haltCount;
    public static int abortCount;
    public static int idleCount;
    public static int maxEntries = 10;
    public static int idleTimeoutMs = 30 * 1000;
    public static int minSeeds = 2;
    public static int minPeers = 2;
    public static boolean isWifiOnly = false;

    void setMode(int m, int s) {
        mode = m;
    }

    boolean isVpnActive() {
        java.util.List<String> ifaces = new java.util.ArrayList<>();
        try {
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (ni.isUp()) ifaces.add(ni.getName());
            }
        } catch (Exception ignored) {
        }
        return ifaces.contains("tun0");
    }

    public void checkVpnState() {
        isVpnActive();
    }
    public static boolean isProxyMode = false;
    public static boolean isNetworkMonitored = false;
    public static long backoffFactor = 2;
    public static boolean isSecureMode;
    public static int pingCount;
    public static long lastSyncTime;
    public static long authStartMs;
    public static long authEndMs;
    public static boolean isAuthInProgress;
    public static boolean isCheckPending;
    public static boolean isOnline;
    public static boolean isConnected;
    // torrent session: peers wanted per announce, tracker and peer counts, and whether this node
    // is reachable from outside (then it keeps seeding)
    public static int numWant = 200;
    public static int timeoutScale = 10000;
    public static int torrentDoneCount;
    public static int trackerCount;
    public static int peerCount;
    public static int trackerReplies;
    public static boolean reachable;

    public static void setReachable(boolean v) {
        reachable = v;
    }

    public static boolean isTorrentActive() {
        return reachable;
    }

    public boolean isAuthOk() {
        return authState == 1;
    }
    public String getServerHost() { return serverHost; }
    /** The ts the VOD catalogue's Info element carries: when the catalogue was built. */
    String timestamp;
    public void setTimestamp(String ts) { timestamp = ts; }

    public boolean isKnownHost(String host) {
        return knownHosts.contains(host);
    }

    public void checkNumeric(String v) {
        long l = Long.parseLong(v);
    }

    public boolean isVerified() { return verified; }

    public void setVerified(boolean v) {
        verified = v;
    }

    public int generatePort(int n) {
        int p = 0;
        if (n == 0) {
            String tmp = SystemProps.getProperty("sys.stbid", "");
            tmp = tmp.replace(":", "");
            if (!tmp.equals("")) {
                try {
                    tmp = tmp.substring(8);
                    p = Integer.valueOf(tmp, 16);
                    p = p & 8191;
                    p += 16100;
                } catch (Exception ex) {
                }
            }
        }

        if (p == 0) {
            Random x = new Random();
            p = x.nextInt(8191) + 16100;
        }

        return p;
    }

    public int parseUrlId(String url) {
        int p = url.lastIndexOf("/");
        String tmp = url.substring(0, p);
        int lp = tmp.lastIndexOf("/");
        p = lp + 1;
        lp = url.lastIndexOf("/");
        try {
            p = Integer.parseInt(url.substring(p, lp));
        } catch (Exception ex) {
            p = 0;
        }
        return p;
    }

    public String formatError(String code) {
        return MyApplicationMain.getErrorMessage(code.replace("ERROR_", "E-"));
    }

    public String prepareVodPath() {
        String base;
        if (Build.VERSION.SDK_INT >= 21) {
            File[] mediaDirs = appContext.getExternalMediaDirs();
            if (mediaDirs == null || mediaDirs.length <= 0 || mediaDirs[0] == null)
                base = appContext.getExternalFilesDir(null).getAbsolutePath() + "/media/";
            else
                base = mediaDirs[0].getAbsolutePath() + "/";
        } else {
            File storageDir = Environment.getExternalStorageDirectory();
            base = storageDir.getAbsolutePath() + "/Android/media/" + "com.jaltavan.iptvauth" + "/";
        }

        String path = base + "/JaltavanVOD/";
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        // empty the directory before use
        File vodDir = new File(path);
        if (vodDir.isDirectory()) {
            String[] children = vodDir.list();
            if (children != null) {
                for (String child : children) {
                    try {
                        FileUtils.forceDelete(new File(vodDir, child));
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return path;
    }

    public String getAccessToken() {
        String a = "";
        Cursor cursor = null;
        try {
            cursor = prefDb.rawQuery("select _value from pref where _key='access_token'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                a = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return a;
    }

    public void setAccessToken(String v) {
        v = DatabaseUtils.sqlEscapeString(v);
        StringBuilder q = new StringBuilder();
        q.append("insert or replace into pref");
        q.append("(_key,_value) ");
        q.append("values('access_token'," + v + ")");

        prefDb.execSQL(q.toString());
    }

    public String getAuthId() {
        String a = "";
        Cursor cursor = null;
        try {
            cursor = prefDb.rawQuery("select _value from pref where _key='auth_id'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                a = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return a;
    }

    public void setAuthId(String v) {
        v = v.replaceAll("\\s+", "");

        v = DatabaseUtils.sqlEscapeString(v);
        StringBuilder q = new StringBuilder();
        q.append("insert or replace into pref");
        q.append("(_key,_value) ");
        q.append("values('auth_id'," + v + ")");

        prefDb.execSQL(q.toString());
    }

    public String getUserId() {
        return getAuthId();
    }

    public String getPinCode() {
        String a = "0000";
        Cursor cursor = null;
        try {
            cursor = prefDb.rawQuery("select _value from pref where _key='pin_code'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                a = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return a;
    }

    public void setPinCode(String v) {
        v = DatabaseUtils.sqlEscapeString(v);
        StringBuilder q = new StringBuilder();
        q.append("insert or replace into pref");
        q.append("(_key,_value) ");
        q.append("values('pin_code'," + v + ")");

        prefDb.execSQL(q.toString());
    }

    public String getAuthXml() {
        String a = "";
        Cursor cursor = null;
        try {
            cursor = prefDb.rawQuery("select _value from pref where _key='auth_xml'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                a = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return a;
    }

    public void setAuthXml(String v) {
        v = DatabaseUtils.sqlEscapeString(v);
        StringBuilder q = new StringBuilder();
        q.append("insert or replace into pref");
        q.append("(_key,_value) ");
        q.append("values('auth_xml'," + v + ")");

        prefDb.execSQL(q.toString());
    }

    public String getDateFormat() {
        Locale locale = Locale.forLanguageTag("en-US");
        String lang = "";
        if (Build.VERSION.SDK_INT >= 24) {
            LocaleList lc = appContext.getResources().getConfiguration().getLocales();
            if (lc.size() > 0) {
                locale = lc.get(0);
                lang = locale.getISO3Language();
            }
        } else if (appContext.getResources().getConfiguration().locale != null)
            lang = appContext.getResources().getConfiguration().locale.getISO3Language();

        String fmt = "MMMM d, y";
        if (lang.equals("eng"))
            fmt = "MMMM d, y";
        else if (lang.equals("por"))
            fmt = "d 'de' MMMM 'de' y";

        if (Build.VERSION.SDK_INT >= 26) {
            try {
                fmt = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.LONG, null, IsoChronology.INSTANCE, locale);
            } catch (Exception ex) {
            }
        }

        return fmt;
    }

    public String getAuthIp() {
        String a = "203.0.113.10";
        Cursor cursor = null;
        try {
            cursor = prefDb.rawQuery("select _value from pref where _key='auth_ip'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                a = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return a;
    }

    public void setAuthIp(String v) {
        v = DatabaseUtils.sqlEscapeString(v);
        StringBuilder q = new StringBuilder();
        q.append("insert or replace into pref");
        q.append("(_key,_value) ");
        q.append("values('auth_ip'," + v + ")");

        prefDb.execSQL(q.toString());
    }

    public long getAuthExpire() {
        long a = -1;
        Cursor cursor = null;
        try {
            cursor = prefDb.rawQuery("select _value from pref where _key='auth_expire'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                String v = cursor.getString(cursor.getColumnIndex("_value"));
                a = Long.parseLong(v);
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return a;
    }

    public void setAuthExpire(long a) {
        String tmp = "" + a;
        tmp = DatabaseUtils.sqlEscapeString(tmp);
        StringBuilder q = new StringBuilder();
        q.append("insert or replace into pref");
        q.append("(_key,_value) ");
        q.append("values('auth_expire'," + tmp + ")");

        prefDb.execSQL(q.toString());
    }

    public String getExpireText() {
        String a = appContext.getString(R.string.unknown);
        long f = getAuthExpire();
        if (f > 0) {
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
            sdf.setTimeZone(TimeZone.getDefault());
            a = sdf.format(new Date(f * 1000l));
        }

        return a;
    }

    public void setAuthBy(String v) {
        v = DatabaseUtils.sqlEscapeString(v);
        StringBuilder q = new StringBuilder();
        q.append("insert or replace into pref");
        q.append("(_key,_value) ");
        q.append("values('auth_by'," + v + ")");

        prefDb.execSQL(q.toString());
    }

    public boolean setAllowedIps(String v) {
        if (allowedIpList.equals(v)) return false;

        allowedIpList = v;
        allowedIps.clear();
        matchedIps.clear();
        String[] tmps = v.split(",");
        for (int i = 0; i < tmps.length; i++) {
            if (!tmps[i].equals(""))
                allowedIps.add(tmps[i]);
        }

        return true;
    }

    public String extractHost(String u) {
        String x = u.replace("https://", "").replace("http://", "");
        int p = x.indexOf(":");

        if (p < 0) p = x.indexOf("/");

        if (p > 0)
            x = x.substring(0, p);
        else if (!android.util.Patterns.IP_ADDRESS.matcher(x).matches() && !android.util.Patterns.DOMAIN_NAME.matcher(x).matches())
            x = "";

        return x;
    }

    public boolean matchAllowedIp(String u) {
        String h = extractHost(u);
        if (!h.equals("")) {
            if (!matchedIps.contains(h) && allowedIps.contains(h))
                matchedIps.add(h);
        }

        return true;
    }

    public static String deviceTag = "";

    public X509TrustManager selectTrustManager(String url) {
        String authIp = appPrefs.getString("authip", "203.0.113.10");
        if (url.contains("203.0.113.20") || (!authIp.equals("") && url.contains(authIp)))
            return altTrustManager;
        else if (url.contains("https://service.example")) {
            CustomCert cert = findCustomCert("https://service.example");
            if (cert != null)
                return cert.getTrustManager();
            else return iptvTrustManager;
        } else return iptvTrustManager;

    }

    public void setRefreshToken(String v) {
        v = DatabaseUtils.sqlEscapeString(v);
        StringBuilder q = new StringBuilder();
        q.append("insert or replace into pref");
        q.append("(_key,_value) ");
        q.append("values('refresh_token'," + v + ")");

        prefDb.execSQL(q.toString());
    }

    public String getRefreshToken() {
        String a = "";
        Cursor cursor = null;
        try {
            cursor = prefDb.rawQuery("select _value from pref where _key='refresh_token'", null);
            if (cursor != null) {
                cursor.moveToFirst();
                a = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } catch (Exception ex) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        return a;
    }
    public boolean isAdultRegion() {
        return dialCode != null && dialCode.equals("+18");
    }
    public boolean shouldRetry(int statusCode) {
        // check if status suggests a temporary issue
        if (statusCode == 404) return false;
        return (statusCode >= 500 && statusCode < 600) || statusCode == 429 || statusCode == 408;
    }

    public String resolveUrl(String url) {
        if (authState == 0) {
            try {
                URL chkUrl = new URL("https://service.example/api/check");
                HttpsURLConnection conn = (HttpsURLConnection) chkUrl.openConnection();
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
                if (updateSslContext != null)
                    conn.setSSLSocketFactory(updateSslContext.getSocketFactory());

                String auth = readDeviceId();
                String basicAuth = "Basic " + Base64.encodeToString((auth).getBytes("UTF-8"), Base64.NO_WRAP);
                conn.setRequestProperty("Authorization", basicAuth);
                conn.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());

                int code = conn.getResponseCode();
                if (code == 200) {
                    authState = 1;
                    try {
                        remoteHosts.clear();
                        InputStream stream = conn.getInputStream();
                        BufferedReader in = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = in.readLine()) != null)
                            sb.append(line).append("\n");
                        String[] hosts = sb.toString().split("\n");
                        for (String h : hosts) {
                            String t = h.trim();
                            if (!t.equals("") && !t.startsWith("#"))
                                remoteHosts.add(t.trim());
                        }
                        in.close();
                        stream.close();
                    } catch (Exception ex) {

                    }
                } else {
                    authState = 2;
                }
                conn.disconnect();
            } catch (Exception ex) {
                authState = 2;
            }
        }

        if (authState == 1) {
            if (remoteHosts.size() > 0) {
                for (String h : remoteHosts) {
                    if (url.contains(h)) {
                        url = url.replace(h, "https://service.example:443/");
                        break;
                    }
                }
            }

            String authIp = appPrefs.getString("authip", "203.0.113.10");
            url = url.replace(!authIp.equals("") ? "https://" + authIp + ":16000/" : "https://203.0.113.10:16000/",
                    "https://service.example:443/");
        }

        return url;
    }

    public void initialize() {
        initialized = true;
        systemProps = new SystemProps(appContext);
        String tuid = MyApplicationMain.getStbId();
        SystemProps.setProperty("sys.stbid", tuid);

        torrentManager = new SessionHelper();

        appPrefs = appContext.getSharedPreferences("iptv", 0);
        prefsEditor = appPrefs.edit();

        bindPort = appPrefs.getInt("bindPort", 0);
        Random rndTmp = new Random();

        if (bindPort == 0) {
            bindPort = generatePort(0);
            prefsEditor.putInt("bindPort", bindPort);
            prefsEditor.commit();
        }

        randomSeed = rndTmp.nextInt(256);

        try {
            String tmp = SystemProps.getProperty("sys.stbid", "");
            tmp = tmp.replace(":", "");
            tmp = tmp.toLowerCase();
            deviceTag = "etv01-";
            deviceTag += tmp;
        } catch (Exception ex) {
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream certificateIs = new BufferedInputStream(appContext.getAssets().open("jaltavan.crt"));
            Certificate ca;
            ca = cf.generateCertificate(certificateIs);
            certificateIs.close();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            X509TrustManager xtm = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    xtm = (X509TrustManager) tm;
                    break;
                }
            }
            caTrustManager = xtm;
            // Create an SSLContext that uses the TrustManager.
            caSslContext = SSLContext.getInstance("TLS");
            caSslContext.init(null, new TrustManager[]{caTrustManager}, null);
        } catch (Exception e) {

        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream certificateIs = new BufferedInputStream(appContext.getAssets().open("jaltavan.crt"));
            Certificate ca;
            ca = cf.generateCertificate(certificateIs);
            certificateIs.close();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            X509TrustManager xtm = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    xtm = (X509TrustManager) tm;
                    break;
                }
            }
            altTrustManager = xtm;
            // Create an SSLContext that uses the TrustManager.
            altSslContext = SSLContext.getInstance("TLS");
            altSslContext.init(null, new TrustManager[]{altTrustManager}, null);
        } catch (Exception e) {

        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream certificateIs = new BufferedInputStream(appContext.getAssets().open("iptv1024.crt"));
            Certificate ca;
            ca = cf.generateCertificate(certificateIs);
            certificateIs.close();
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);
            X509TrustManager xtm = null;
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    xtm = (X509TrustManager) tm;
                    break;
                }
            }
            iptvTrustManager = xtm;
            // Create an SSLContext that uses the TrustManager.
            iptvSslContext = SSLContext.getInstance("TLS");
            iptvSslContext.init(null, new TrustManager[]{iptvTrustManager}, null);
        } catch (Exception e) {

        }

        hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                appPrefs.getString("authip", "203.0.113.10");
                return true;
            }
        };

        String dbPass = LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext);
        MyApplicationMain.migrateDatabase(appContext, "athiptvepg", 2, dbPass);

        iptvDbHelper = new IptvDbHelper(appContext);
        iptvDb = iptvDbHelper.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
        pinDbHelper = PinDbHelper.getInstance(appContext);
        prefDb = pinDbHelper.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));

        soccerDbHelper = SoccerDbHelper.getInstance(appContext);
        soccerDb = soccerDbHelper.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(appContext));
    }

    public void resetStats() {
        downloadedBytes = 0;
        uploadedBytes = 0;
        pendingBytes = 0;
        peakBytes = 0;
        totalRequests = 0;
        failedRequests = 0;
        cachedBytes = 0;
        dirtyBytes = 0;
        skippedBytes = 0;
        retriedBytes = 0;
        idleBytes = 0;
        queuedBytes = 0;
        selectedIndex = -1;
        lastPollTime = 0;
        pieceCount = 0;
    }

    public ArrayList<String> getServerList() {
        synchronized (serverList) {
            return (ArrayList<String>) serverList.clone();
        }
    }

    public boolean updateServerList(String v) {
        long time = elapsedMs() / 1000;
        if (time > (lastListTime + 120) || serverList.size() == 0) {
            lastListTime = time;
            synchronized (serverList) {
                serverList.clear();
                String tmp = v;
                String[] tmps = tmp.split(",");
                for (int i = 0; i < tmps.length; i++) {
                    if (!tmps[i].equals(""))
                        serverList.add(tmps[i]);
                }
            }
            return true;
        }
        return false;
    }

    public void setServiceNames(String v) {
        serviceNames.clear();
        String tmp = v;
        String[] tmps = tmp.split(",");
        for (int i = 0; i < tmps.length; i++) {
            if (!tmps[i].equals(""))
                serviceNames.add(tmps[i]);
        }
    }

    public static String getTypeName(int type, byte[] data) {
        switch (type) {
            case 4:
                return "uuid";
            case 7:
                return "AUTH info";
            case 3:
                return "userid";
        }

        return "";
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setDialCode(String v) {
        dialCode = v;
    }

    public String getDialCode() {
        return dialCode;
    }

    public void setPinRequired(boolean v) {
        pinRequired = v;
    }

    public boolean isPinRequired() {
        return pinRequired;
    }

    public void setInitialized(boolean v) {
        initialized = v;
    }

    public static boolean tryLockData(long t) {
        try {
            return dataLock.tryLock(t, TimeUnit.MILLISECONDS);
        } catch (Exception ex) {

        }

        return false;
    }

    public static void unlockData() {
        synchronized (dataLock) {
            dataLock.unlock();
        }
    }
    public boolean addCustomCert(String host, String cert) {
        if (findSslContext(host) == null)
            customCerts.add(new CustomCert(host, cert));

        if (host.equals("https://MeoIPTV/")) {
            try {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Certificate ca;
                String test = cert;
                InputStream cstream = new ByteArrayInputStream(test.getBytes());
                ca = cf.generateCertificate(cstream);
                cstream.close();

                KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(null, null);
                keyStore.setCertificateEntry("ca", ca);

                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                X509TrustManager xtm = null;
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        xtm = (X509TrustManager) tm;
                        break;
                    }
                }
                iptvTrustManager = xtm;
                // Create an SSLContext that uses the TrustManager.
                iptvSslContext = SSLContext.getInstance("TLS");
                iptvSslContext.init(null, new TrustManager[]{iptvTrustManager}, null);
            } catch (Exception e) {

            }
        }

        return true;
    }

    public SSLContext findSslContext(String host) {
        for (int i = 0; i < customCerts.size(); i++) {
            if (customCerts.get(i).getHost().startsWith(host)) return customCerts.get(i).getSslContext();
        }

        return null;
    }

    public CustomCert findCustomCert(String host) {
        for (int i = 0; i < customCerts.size(); i++) {
            if (host.startsWith(customCerts.get(i).getHost())) return customCerts.get(i);
        }

        return null;
    }

    public boolean addKnownHost(String host) {
        if (!knownHosts.contains(host)) {
            knownHosts.add(host);
            return true;
        }
        return false;
    }

    public void setServerHost(String host) {
        serverHost = host;
    }

    // The IPTV screen (iptvauth MainActivity): settings of the Auth XML that its login stores and
    // that have no other name here, the state of its start and the genre it selected.
    public static boolean verboseLogging, lowRam, secureOnly, pendingSources, skipVerify;
    public static boolean channelSwitching, pendingRefresh, networkReady, enableCache;
    public static int initialRetry, maxRetries, pollIntervalMs, serverTimeoutMs, bufferSize, reconnectCount;
    public static int maxSessions, pongCount, channelIndex, retryCounter;
    public static long maxRedirects, maxAuthAgeSec, lastAuthTime, lastCheckTime;
    /** The "playback_buffer" preference as the IPTV screen read it at its start. */
    public static boolean featureEnabled;
    /** Cleared once the IPTV screen has started its login; then a kids lock turned on closes it. */
    public static boolean authRunning;
    /** The host a channel's url takes from its sc list (ChannelEntry.resolveUrl). */
    public static int hostCounter, currentHostIndex, selectedHostIndex;
    /** The service flags of the VOD login as the IPTV login found them. */
    public int lastHeader;
    String keyLines, authUser, authPass, authServer, mtvUrl, selectedGenre;
    boolean relogin = false;

    public void setKeyLines(String v) { keyLines = v; }
    public void setAuthUser(String v) { authUser = v; }
    public void setAuthPass(String v) { authPass = v; }
    public void setAuthServer(String v) { authServer = v; }
    public void setMtvUrl(String v) { mtvUrl = v; }
    /** Whether a failed hello is asked again of the update host before the reissue. */
    public boolean isRelogin() { return relogin; }
    public String getSelectedGenre() { return selectedGenre; }
    public void setSelectedGenre(String genre) { selectedGenre = genre; }
}
