/*
 * Holds the app's VOD authentication state: static connection settings and counters, plus
 * per-instance helpers built around one Application. initialize() must run first. It loads the
 * "vod" SharedPreferences, stores a bind port, builds the device id, migrates and opens the two
 * SQLCipher databases, and builds two TLS contexts from bundled certificates; static accessors
 * such as isAppReady and getIptvSslContext read what it sets. Tokens, PIN, expiry, status, id, ip
 * and xml are not kept in fields but written to and read from the app's content provider under
 * /pref, one _key per row. Host certificates and the blocked and allowed host lists are in-memory
 * lists filled by addHostCert and loadConfig.
 */
package com.jaltavan.vodauth;

import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.util.Patterns;

import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import app.ui.AppDbHelper;
import app.ui.LinktreeDbHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.time.chrono.IsoChronology;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.simple.JSONArray;

import net.sqlcipher.database.SQLiteDatabase;

import app.iptv.model.HostCert;

import org.apache.commons.io.FileUtils;

import org.json.simple.parser.JSONParser;

/**
 * Static fields are shared by every instance, so calling initialize() on a second instance
 * replaces sharedPrefs, prefsEditor, session, bindPort, the host name verifier and both static SSL
 * contexts.
 */
public class AuthManager {

    /**
     * isDefaultServer tests primaryServerUrl's prefix, so reassigning it changes that result.
     */
    public static String primaryServerUrl = "https://203.0.113.10:16000/";
    public static String secondaryServerUrl = "http://203.0.113.10:16001/";
    public static String altServerUrl = "https://203.0.113.10:8283";
    public static String streamServerUrl = "https://203.0.113.10:8686/";
    public static String movieIdApiUrl = "http://203.0.113.20/api/movieid2/";

    public static int minThreads = 1;
    public static long connectTimeout = 60;
    public static long retryDelay = 10;
    public static long minDelay = 2000;
    public static long maxBufferSize = 50000;
    public static int retryCount = 0;
    public static int maxRetryCount = 0;
    public static boolean sslReady = false;

    /**
     * Transfer and request counters and timestamps; resetStats sets them back to zero and
     * lastStatus to -1.
     */
    public static long totalBytes = 0;
    public static long downloadedBytes = 0;
    public static long requestCount = 0;
    public static long successCount = 0;
    public static long startTime = 0;
    public static long elapsedTime = 0;
    public static long lastUpdateTime = 0;
    public static long lastRequestTime = 0;
    public static long lastErrorTime = 0;
    public static long lastSuccessTime = 0;
    public static int lastStatus = -1;
    public static long errorCount = 0;
    public static int pendingCount = 0;
    public static boolean verifyEnabled = true;
    public static int minLevel = 1;
    public static int maxLevel = 3;
    public static long lastConnectTime = 0;
    /**
     * Null until initialize() runs; isAppReady, getIptvSslContext and the host name verifier all
     * dereference it, so calling them earlier throws NullPointerException.
     */
    public static SharedPreferences sharedPrefs = null;
    public static SharedPreferences.Editor prefsEditor = null;
    /**
     * Assigned in initialize(), so getHostnameVerifier returns null before that.
     */
    static HostnameVerifier hostnameVerifier;
    /**
     * Replaced with a new Constants object on every initialize() call.
     */
    public static Constants session = null;

    public static boolean useCache = true;
    public static int cacheVersion = 2;
    public static boolean retryOnError = true;
    public static int maxRetryAttempts = 3;
    public static int retryAttempts = 0;
    public static int priority = 1;
    public static int concurrency = 1;
    public static boolean offlineMode = false;
    public static boolean keepAlive = true;
    public static boolean strictMode = false;
    /**
     * Empty until initialize() derives it from sys.stbid.
     */
    public static String deviceId = "";
    /**
     * 0 means no port has been chosen yet; initialize() loads it from preferences or picks one and
     * stores it.
     */
    public static int bindPort = 0;

    public static int smallBufferSize = 50;
    public static int mediumBufferSize = 250;
    public static int largeBufferSize = 500;
    public static int chunkSize = 100;
    /**
     * Default list, replaced wholesale by loadConfig with the parsed comma-separated codes; unlike
     * most settings here it belongs to the instance.
     */
    int[] retryCodes = new int[]{22, 22, 20, 23};
    public static int[] bufferSteps = new int[]{5000, 50000, 110000, 170000, 230000, 290000};

    public static int readBufferSize = 65536;
    public static int writeBufferSize = 65536;
    public static int maxRetries = 10;
    public static int heartbeatSeconds = 180;
    public static int connectTimeoutMs = 20000;
    public static int readTimeoutMs = 30000;
    public static int writeTimeoutMs = 20000;
    public static int idleTimeoutMs = 30000;
    static boolean authPending = false;
    public static int pollIntervalMs = 3000;
    public static int sessionTimeoutMs = 30000;
    public static int responseTimeoutMs = 30000;
    public static int reconnectDelayMs = 2000;
    public static int resumeDelayMs = 3000;
    /**
     * The trust managers belong to the instance while the SSLContexts built from them are static;
     * each pair comes from one bundled certificate in initialize(), and both stay null if reading
     * or parsing that certificate throws.
     */
    public X509TrustManager jaltavanTrustManager = null;
    static SSLContext jaltavanSslContext = null;
    public SSLContext sslContext = null;
    public X509TrustManager iptvTrustManager = null;
    static SSLContext iptvSslContext = null;

    /**
     * setRange alone sets position and length, which getPage, getPosition and getLimit read;
     * connectionState starts at 0 and changes only through setConnectionState.
     */
    private int position, length, connectionState = 0;
    /** The playback position (ms) the player's banners keep when they pause it. */
    public int savedPosition = 0;
    public int activeServer = -1;
    public boolean sslEnabled = false;
    /**
     * When non-empty, getUserId returns this instead of the LibLoader-derived id.
     */
    private String overrideUserId = "";
    public String lastError = "";
    public boolean loggedIn = false;
    /** Set while the VOD home is the screen in use. */
    public boolean vodActive = false;
    String providerAuthority = "com.jaltavan.iptvauth.MyContentProvider";

    /**
     * Only stores the Application; initialize() must be called before the preference, database or
     * TLS accessors are used.
     */
    public AuthManager(Application applicationContext){
        new ArrayList<>();
        app = applicationContext;
    }
    /**
     * Null until initialize() builds it from jaltavan.crt.
     */
    public static SSLContext getJaltavanSslContext() {
        return jaltavanSslContext;
    }
    /**
     * Returns the context built from iptv1024.crt whatever hostName is passed; the preference read
     * needs initialize() to have run first.
     */
    public static SSLContext getIptvSslContext(String hostName) {
        sharedPrefs.getString("authip", "203.0.113.10");
        return iptvSslContext;
    }
    public static String getDeviceKey(){
        return MyApplicationMain.buildClientInfo();
    }
    public static boolean isAppReady(){
        // True only when the IPTV service reports it is initialized and the stored authip
        // preference still equals the built-in default address, which getString also returns when
        // the key is absent.
        return MyApplicationMain.iptvService.isInitialized() && sharedPrefs.getString("authip", "203.0.113.10").equals("203.0.113.10");
    }
    /**
     * With the initial primaryServerUrl this returns false; it becomes true only if that static is
     * reassigned to a URL with the tested prefix.
     */
    public static boolean isDefaultServer(){
        return primaryServerUrl.startsWith("https://update.example");
    }
    public static boolean isAuthPending(){
        return authPending;
    }
    public static void setAuthPending(boolean val){
        authPending = val;
    }
    /**
     * Maps subtype 3, 4 and 7 to a label; any other value gives an empty string, so callers can
     * test for "" to spot an unknown type.
     */
    public static String getLabelForType(int subtypeValue, byte[] subtypeRaw){
        String label = "";
        switch(subtypeValue){
            case 3:
                label = "userid";
                break;
            case 4:
                label = "uuid";
                break;
            case 7:
                label = "AUTH info";
                break;
        }
        return label;
    }
    public int getConnectionState(){
        return connectionState;
    }

    // Derives a port in 24300..32491 from the device id, or picks a random one
    public int pickBindPort(int fixedValue){
        int localPort = 0;
        if(fixedValue == 0) {
            String s1 = MyApplicationMain.getStbId();
            if (!s1.equals("")) {
                try {
                    String s2 = s1.substring(8);
                    localPort = (Integer.parseInt(s2, 16) & 0x1fff) + 24300;
                } catch (Exception e){}
            }
        }
        if(localPort == 0) {
            Random r1 = new Random();
            localPort = r1.nextInt(8191) + 24300;
        }
        return localPort;
    }
    public boolean isPaused(){
        return paused;
    }

    Application app;

    /**
     * getPage divides position by 10 whatever length is; length is only handed back by getLimit.
     */
    void setRange(int l1, int l2){
        position = (l1);
        length = l2;
    }

    public void setOverrideUserId(String id){
        overrideUserId = id;
    }
    /**
     * Like the setters below, this sends a one-key ContentValues to the /pref URI with no
     * selection; the matching getter queries the same URI for the row whose _key has that name.
     */
    public void setPinCode(String pin){
        ContentValues values = new ContentValues();
        values.put("pin_code", pin);
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setAccessToken(String token) {
        ContentValues values = new ContentValues();
        values.put("access_token", token);
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setExpireTime(long value) {
    }
    public void setAuthBy(String val) {
        ContentValues values = new ContentValues();
        values.put("auth_by", val);
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setAuthExpire(long val) {
        ContentValues values = new ContentValues();
        // Stored as text; getAuthExpire parses it back with Long.parseLong.
        values.put("auth_expire", val+"");
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setAuthIp(String val) {
        ContentValues values = new ContentValues();
        values.put("auth_ip", val);
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setAuthId(String val) {
        ContentValues values = new ContentValues();
        // Removes all whitespace, so "AB 12\n34" is stored as "AB1234".
        val = val.replaceAll("\\s+","");
        values.put("auth_id", val);
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setAuthStatus(boolean val) {
        ContentValues values = new ContentValues();
        // false stores an empty string rather than removing the key; isActivated treats anything
        // but "activated" as not activated.
        String status = "";
        if(val){
            status = "activated";
        }
        values.put("auth_status", status);
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setAuthXml(String val) {
        ContentValues values = new ContentValues();
        values.put("auth_xml", val);
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setRefreshToken(String token) {
        ContentValues values = new ContentValues();
        values.put("refresh_token", token);
        app.getContentResolver().update(Uri.parse("content://" + providerAuthority + "/pref"), values, null, null);
    }
    public void setPaused(boolean val) {
        paused = val;
    }


    public String decodeValue(String str){
        return MyApplicationMain.iptvService.resolveUrl(str);
    }



    public void initialize(){
        sysProps = new SystemProps(app);
        // The editor is kept in a static so later code can write to the same preferences.
        sharedPrefs = app.getSharedPreferences("vod", Application.MODE_PRIVATE);
        prefsEditor = sharedPrefs.edit();
        // Publishes the box id under sys.stbid so the block below can read it back through
        // SystemProps.get.
        SystemProps.set("sys.stbid", MyApplicationMain.getStbId());
        session = new Constants();
        bindPort = sharedPrefs.getInt("bindPort", 0);
        Random rand = new Random();
        // A port is picked only when none is stored, and commit() writes it synchronously so later
        // launches reuse the same value.
        if(bindPort == 0){
            bindPort = pickBindPort(0);
            prefsEditor.putInt("bindPort", bindPort);
            prefsEditor.commit();
        }
        try {
            String serialNo = SystemProps.get("sys.stbid", "");
            String[] parts = serialNo.split(":");
            // Colons are removed and letters lower-cased, so "00:1A:2B" gives deviceId
            // "evod01-001a2b"; an exception before the assignment leaves deviceId unchanged.
            serialNo = serialNo.replace(":", "").toLowerCase();
            deviceId = "evod01-";
            deviceId += serialNo;
        } catch(Exception e){}

        // Two-letter and three-letter codes map to the same localized name, so a lookup works with
        // either form.
        languageNames.put("en", app.getString(R.string.lang_eng));
        languageNames.put("eng", app.getString(R.string.lang_eng));
        languageNames.put("pt", app.getString(R.string.lang_por));
        languageNames.put("prt", app.getString(R.string.lang_por));
        languageNames.put("es", app.getString(R.string.lang_spa));
        languageNames.put("esp", app.getString(R.string.lang_spa));

        // Each database is migrated (version argument 8 for jaltavan, 1 for linktree) before its
        // helper opens it, and every migrate and open call gets the same LibLoader value.
        MyApplicationMain.migrateDatabase(app.getApplicationContext(), "jaltavan", 8, LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(app.getApplicationContext()));

        // Separate read and write handles are kept for each database and exposed as public fields.
        authDb = new AppDbHelper(app);
        authReadDb = authDb.getReadableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(app.getApplicationContext()));
        authWriteDb = authDb.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(app.getApplicationContext()));

        MyApplicationMain.migrateDatabase(app.getApplicationContext(), "linktree", 1, LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(app.getApplicationContext()));

        linkDb = new LinktreeDbHelper(app);
        linkReadDb = linkDb.getReadableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(app.getApplicationContext()));
        linkWriteDb = linkDb.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(app.getApplicationContext()));

        try {
            // Builds a TLS context whose only trust anchor is the bundled jaltavan.crt, using the
            // first X509TrustManager the factory returns; every exception in this block is
            // swallowed.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(app.getAssets().open("jaltavan.crt"));
            Certificate ca;

            ca = cf.generateCertificate(caInput);
            // Closed here only after a successful parse; the block below closes its stream in
            // finally instead.
            caInput.close();


            // Create a KeyStore containing our trusted CAs
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            for(TrustManager tm : tmf.getTrustManagers()){
                if(tm instanceof X509TrustManager){
                    jaltavanTrustManager = (X509TrustManager)tm;
                    break;
                }
            }

            // Create an SSLContext that uses our TrustManager
            jaltavanSslContext = SSLContext.getInstance("TLS");
            jaltavanSslContext.init(null, new TrustManager[]{jaltavanTrustManager}, null);
        } catch(Exception e){}
        // Same construction for iptv1024.crt, filling iptvTrustManager and the static
        // iptvSslContext that getIptvSslContext returns.
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = new BufferedInputStream(app.getAssets().open("iptv1024.crt"));
            Certificate ca;
            try{
                ca = cf.generateCertificate(caInput);
            } finally {
                caInput.close();
            }
            String keyStoreType = KeyStore.getDefaultType();
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

            // Create a TrustManager that trusts the CAs in our KeyStore
            String tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
            tmf.init(keyStore);
            for(TrustManager tm : tmf.getTrustManagers()){
                if(tm instanceof X509TrustManager){
                    iptvTrustManager = (X509TrustManager)tm;
                    break;
                }
            }

            // Create an SSLContext that uses our TrustManager
            iptvSslContext = SSLContext.getInstance("TLS");
            iptvSslContext.init(null, new TrustManager[]{iptvTrustManager}, null);
        } catch(Exception e){}

        // Accepts every host name
        hostnameVerifier = new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                sharedPrefs.getString("authip", "203.0.113.10");
                return true;
            }
        };



    }

    public static HostnameVerifier getHostnameVerifier(){
        return hostnameVerifier;
    }

    /**
     * lastConnectTime, retryCount and retryAttempts are not touched here.
     */
    public void resetStats(){
        totalBytes = 0;
        downloadedBytes = 0;
        requestCount = 0;
        successCount = 0;
        startTime = 0;
        elapsedTime = 0;
        lastUpdateTime = 0;
        lastErrorTime = 0;
        lastRequestTime = 0;
        lastSuccessTime = 0;
        lastStatus = -1;
        errorCount = 0;
        pendingCount = 0;
    }

    /**
     * Set by setPaused and read by isPaused.
     */
    boolean paused = false;
    /**
     * Per-host TLS entries added by addHostCert and searched by getCertForHost and findHostCert;
     * nothing in this class removes entries.
     */
    ArrayList<HostCert> hostCerts = new ArrayList<HostCert>();
    /**
     * loadConfig clears and refills this list and allowedHosts from JSON string arrays.
     */
    public ArrayList<String> blockedHosts = new ArrayList<String>();
    public boolean ready = false;
    public ArrayList<String> allowedHosts = new ArrayList<String>();

    public long lastCheckTime = 0;

    /**
     * The code list is parsed outside the try. Any entry Integer.parseInt rejects, such as an
     * empty string or " 20" in "22, 20", throws to the caller and leaves retryCodes as a new array
     * filled only up to that entry. Each host list is cleared just before its parse; malformed
     * JSON or a non-string element is swallowed, which can leave blockedHosts filled and
     * allowedHosts empty or partly filled.
     */
    public void loadConfig(String serverList, long timeout, String codeString, long heartbeatInterval, String blockedString, String allowedString){
        String f1;
        int len;
        int i1;
        f1 = codeString;
        String[] codes = f1.split(",");
        len = codes.length;
        retryCodes = new int[len];
        for(i1=0; i1<len; i1++){
            retryCodes[i1] = Integer.parseInt(codes[i1]);
        }
        JSONParser parser = new JSONParser();
        JSONArray ja;
        try {
            String serverUrl;
            blockedHosts.clear();
            ja = (JSONArray) parser.parse(blockedString);
            for(int i= 0; i<ja.size(); i++){
                serverUrl = (String)ja.get(i);
                blockedHosts.add(serverUrl);
            }
            allowedHosts.clear();
            ja = (JSONArray) parser.parse(allowedString);
            for(int i= 0; i<ja.size(); i++){
                serverUrl = (String)ja.get(i);
                allowedHosts.add(serverUrl);
            }
        } catch(Exception e){}

    }



    void setConnectionState(int val){
        connectionState = val;
    }


    public void handleMessage(String str){
    }

    /**
     * Adds an entry only when getCertForHost finds no stored host starting with host, so a second
     * add for the same host keeps the first base64 value; it returns true either way.
     */
    public boolean addHostCert(String host, String base64){

        if(getCertForHost(host) == null) {
            HostCert hostCert = new HostCert(host, base64);
            hostCerts.add(hostCert);
        }
        return true;
    }

    public void onProgress(int val){
    }

    /**
     * Queries /pref for the row whose _key matches and returns _value from the first row, or the
     * default when there is none; the cursor is closed in finally even if reading throws. The
     * other getters follow the same pattern.
     */
    public String getAccessToken(){
        String ret = "";
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Uri.parse("content://" + providerAuthority + "/pref"), null, "_key='access_token'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    /**
     * Returns -1 when no row exists; a stored value that is not a decimal long makes parseLong
     * throw to the caller.
     */
    public long getAuthExpire(){
        long ret = -1;
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Uri.parse("content://" + providerAuthority + "/pref"), null, "_key='auth_expire'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = Long.parseLong(cursor.getString(cursor.getColumnIndex("_value")));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    /**
     * The stored value is in seconds and is multiplied by 1000 for Date, so 90 becomes 90000 ms;
     * zero, negative or absent (-1) values return the localized unknown string.
     */
    public String getExpireDate(){
        String val = app.getString(R.string.unknown);
        long temp = getAuthExpire();
        if(temp > 0){
            // The pattern comes from getDateFormat and is applied in the device's default time
            // zone.
            SimpleDateFormat sdf = new SimpleDateFormat(getDateFormat());
            TimeZone timeZone = TimeZone.getDefault();
            sdf.setTimeZone(timeZone);
            val = sdf.format(new Date(temp * 1000));
        }
        return val;
    }
    public String getAuthIp(){
        String ret = "203.0.113.10";
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Uri.parse("content://" + providerAuthority + "/pref"), null, "_key='auth_ip'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    /**
     * Returns the value setAuthId stored, already stripped of whitespace.
     */
    public String getAuthId(){
        String ret = "";
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Uri.parse("content://" + providerAuthority + "/pref"), null, "_key='auth_id'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    public boolean isActivated(){
        String ret = "";
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Uri.parse("content://" + providerAuthority + "/pref"), null, "_key='auth_status'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only the exact string "activated" counts; a missing row leaves ret empty and gives
        // false.
        return ret.equals("activated");
    }
    public String getAuthXml(){
        String ret = "";
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Uri.parse("content://" + providerAuthority + "/pref"), null, "_key='auth_xml'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }
    /**
     * Starts with an English pattern and the en-US locale. On API 24+ the first configured locale
     * replaces both the locale and the language code; below that only the code comes from the
     * configuration and locale stays en-US. The code picks the English or Portuguese pattern
     * ("por" gives "d 'de' MMMM 'de' y"), but on API 26+ that choice is overwritten by the
     * locale's LONG date pattern unless building it throws.
     */
    public String getDateFormat(){
        String currentDateFormat = "MMMM d, y";
        Locale locale = Locale.forLanguageTag("en-US");
        String code = "";
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            LocaleList ll = app.getResources().getConfiguration().getLocales();
            if (ll.size() > 0) {
                locale = ll.get(0);
                code = locale.getISO3Language();
            }
        } else {
            if(app.getResources().getConfiguration().locale != null){
                code = app.getResources().getConfiguration().locale.getISO3Language();
            }
        }
        if(code.equals("eng")){
            currentDateFormat = "MMMM d, y";
        } else if(code.equals("por")){
            currentDateFormat = "d 'de' MMMM 'de' y";
        }
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                currentDateFormat = DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.LONG, null, IsoChronology.INSTANCE, locale);
            } catch(Exception e){}
        }
        return currentDateFormat;
    }


    /**
     * Matches when a stored host begins with the argument, so a stored "media.example.org" matches
     * "media"; the first match in insertion order wins, and null means no match.
     */
    public SSLContext getCertForHost(String host){

        SSLContext ret = null;
        for(int x = 0; x < hostCerts.size(); x++){
            if(hostCerts.get(x).getHost().startsWith(host)){
                return hostCerts.get(x).getSslContext();
            }
        }
        return ret;
    }

    /**
     * The test runs the other way from getCertForHost: the argument must begin with a stored host,
     * so "media.example.org:8443/live" matches a stored "media.example.org".
     */
    public HostCert findHostCert(String host){

        HostCert ret = null;
        for(int x = 0; x < hostCerts.size(); x++){
            if(host.startsWith(hostCerts.get(x).getHost())){
                return hostCerts.get(x);
            }
        }
        return ret;
    }


    /**
     * Integer division by 10, so position 25 gives page 2.
     */
    int getPage(){
        return (position + 0) / 10;
    }
    int getPosition(){
        return position + 0;
    }
    int getLimit(){
        return length;
    }

    /**
     * Every "ERROR_" occurrence becomes "E-" before the lookup, so "ERROR_TIMEOUT" is looked up as
     * "E-TIMEOUT".
     */
    public String getErrorMessage(String err){
        err = err.replaceAll("ERROR_","E-");
        return MyApplicationMain.getErrorMessage(err);
    }

    /**
     * Raw map from two- and three-letter language codes to localized names, filled in
     * initialize().
     */
    HashMap languageNames = new HashMap();
    SystemProps sysProps;
    AppDbHelper authDb;
    LinktreeDbHelper linkDb;
    /**
     * All four handles are opened in initialize() and are null before it runs.
     */
    public SQLiteDatabase authReadDb;
    public SQLiteDatabase authWriteDb;
    public SQLiteDatabase linkReadDb;
    public SQLiteDatabase linkWriteDb;
    ArrayList<String> recentItems = new ArrayList<String>();

    /**
     * True for either of the two build-property pairs; otherwise true only when sysProps.read()
     * returns a non-empty string. sysProps is set in initialize(), so reaching that check earlier
     * throws NullPointerException.
     */
    public boolean isIpboxDevice(){
        String value = MyApplicationMain.getSystemProperty("ro.build.stb", "");
        String model = MyApplicationMain.getSystemProperty("ro.build.stbmodel", "");
        if((value.equals("IPBOXAUTH") && model.equals("WAY")) || (value.equals("IPBOXGIO") && model.equals("GIO"))){
            return true;
        }
        boolean temp = !sysProps.read().equals("");
        if(temp) return true;
        return false;
    }
    public String getDefaultDeviceId(){
        return LibLoader.JUKeMpv937dn10HOKW4gNmCmWq4Ji2z3(app);
    }
    /**
     * An id set through setOverrideUserId takes precedence, and setting it back to "" restores the
     * LibLoader-derived id.
     */
    public String getUserId(){
        if(!overrideUserId.equals("")){
            return overrideUserId;
        }
        return getDefaultDeviceId();
    }
    /**
     * Requires an https URL that contains that exact download path; http URLs never match.
     */
    boolean isSyncDownloadLink(String url){
        if(url.startsWith("https://") && url.contains(".sync.com/dl/")) return true;
        return false;
    }
    /**
     * On API 21+ this uses the first external media directory, falling back to the app's external
     * files directory plus media/ when there is none; older releases build the equivalent path
     * under shared external storage.
     */
    public String getMediaDirectory(){
        String ret = "";
        if(Build.VERSION.SDK_INT >= 21) {
            File[] fileArray = app.getExternalMediaDirs();
            if (fileArray != null && fileArray.length > 0 && fileArray[0] != null) {
                ret = fileArray[0].getAbsolutePath() + "/";
            } else {
                ret = app.getExternalFilesDir(null).getAbsolutePath() + "/media/";
            }
        } else {
            File mediaDir = Environment.getExternalStorageDirectory();
            ret = mediaDir.getAbsolutePath() + "/Android/media/" + "com.jaltavan.iptvauth" + "/";
        }
        // The base already ends in '/', so the result has a doubled slash before JaltavanVOD,
        // which path resolution treats as one separator.
        ret += "/JaltavanVOD/";
        File f1 = new File(ret);
        if(!f1.exists()){
            f1.mkdirs();
        }
        // Every call empties the directory: each entry, including subdirectories, is force-deleted
        // and failures are ignored, so callers get an empty folder and must not expect earlier
        // files to survive.
        f1 = new File(ret);
        if(f1.isDirectory()){
            String vList[] = f1.list();
            if(vList != null) {
                for (String s1 : vList) {
                    try {
                        FileUtils.forceDelete(new File(f1, s1));
                    } catch (Exception e) {
                    }
                }
            }
        }
        return ret;
    }
    public String getPin(){
        // Without a stored pin_code the PIN is "0000", and PinDialog compares entries against
        // whatever this returns.
        String ret = "0000";
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Uri.parse("content://" + providerAuthority + "/pref"), null, "_key='pin_code'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }

    public String getRefreshToken() {
        String ret = "";
        Cursor cursor = null;
        try {
            cursor = app.getContentResolver().query(Uri.parse("content://" + providerAuthority + "/pref"), null, "_key='refresh_token'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                ret = cursor.getString(cursor.getColumnIndex("_value"));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return ret;
    }



    public String statusMessage = "";
    public String extractHost(String url){
        String ret = "";
        String temp = url.replace("https://", "").replace("http://", "");
        int index = temp.indexOf(":");
        if(index < 0) index = temp.indexOf("/");
        if(index > 0){
            ret = temp.substring(0, index);
        } else if (android.util.Patterns.IP_ADDRESS.matcher(temp).matches() || android.util.Patterns.DOMAIN_NAME.matcher(temp).matches()){
            ret = temp;
        }
        return ret;
    }




}
