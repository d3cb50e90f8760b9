/*
 * Sets up process-wide state when the app starts. It installs Conscrypt as the first security
 * provider on older Android, loads the SQLCipher native libraries, creates and initializes the
 * IPTV and VOD auth managers, and tracks the active network through a connectivity broadcast
 * receiver. Most state lives in public static fields that other classes read and write. Static
 * helpers that use the instance, such as getErrorMessage, getStbId and startProxy, therefore
 * depend on onCreate having run first. The class also holds helpers for device identity, client
 * strings, service flags from login answers, a two-way alias map, SHA-256 hashing, external IP
 * lookup and migration of a plain SQLite database to an encrypted one.
 */
package com.jaltavan.iptvauth;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.Gravity;
import android.webkit.WebSettings;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabaseHook;

import org.conscrypt.Conscrypt;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MyApplicationMain extends Application {
    static final String TAG = MyApplicationMain.class.getSimpleName();
    public static boolean isLoggingEnabled = false;
    public static boolean isCacheEnabled = false;
    public static boolean isRetryEnabled = false;
    public static boolean isAuthChecking;
    public static int proxyPort = 9050;
    public static boolean isProxyMode = false;
    public static String lastError = "";
    /**
     * Set in onCreate and null before it, so static helpers that dereference it must not run
     * earlier.
     */
    private static MyApplicationMain instance;
    public static IptvAuthManager iptvService;
    public static com.jaltavan.vodauth.AuthManager vodService;
    /**
     * Bit mask that parseServiceFlags rebuilds: 0x01 iptv, 0x02 vod, 0x04 vodadult.
     */
    public static int serviceFlags = 0;
    ConnectivityManager connectivityManager = null;
    public static int minChromeVersion = 58;
    public static int minWebViewSdk = 26;
    /**
     * Cache used by isChromeSupported: -1 not yet decided, 0 the user-agent check threw, 1
     * supported.
     */
    private static int webViewState = -1;
    static String userAgent = "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.149 Safari/537.36";
    public static boolean isAuthEnabled = true;
    public static boolean isDebugMode = false;
    public static boolean isNetworkMonitored = true;
    public static boolean isProxyAllowed = true;
    public static boolean isVodAllowed = true;
    /**
     * Forward map from real address to alias; reverseAliases holds the opposite direction.
     * registerAlias keeps the first mapping for each key in each map.
     */
    public static HashMap<String, String> aliases = new HashMap<>();
    public static HashMap<String, String> reverseAliases = new HashMap<>();
    /**
     * Port suffixes carry their leading colon so they can be appended directly to a host.
     */
    public static String iptvPortSuffix = ":16890";
    public static String iptvAuthPortSuffix = ":16892";
    public static String vodPortSuffix = ":17890";
    public static String vodAuthPortSuffix = ":17891";
    // 네트워크 상태 확인 위해.
    public static int networkType = 0;
    /**
     * Updated by connectivityReceiver; cleared to an empty string when there is no active network.
     */
    static String networkTypeName;
    public static boolean isSecureMode;
    public static boolean isMobileDevice = false;
    /**
     * A three-character string built at class load, one byte from the shifted bits of each of
     * three integer constants, decoded with the platform default charset.
     */
    static public final String prefixKey = new Object() { int t; @Override public String toString() { byte[] buf = new byte[3]; t = 485241002; buf[0] = (byte) (t >>> 17); t = 921842078; buf[1] = (byte) (t >>> 20); t = 1690788097; buf[2] = (byte) (t >>> 24); return new String(buf); } }.toString();

    /**
     * Splits on commas and matches each piece exactly and case-sensitively, with no trimming. For
     * example, "iptv,vod" gives 0x03, but "iptv, vod" gives only 0x01 because " vod" does not
     * match. Unknown names are ignored, and a null argument throws.
     */
    public static void parseServiceFlags(String serverVodAuthFlags) {
        String delims = ",";
        String service[] = serverVodAuthFlags.split(delims); // 구분자 ','단위로 구분
        // Reset first so that flags from an earlier login answer do not carry over.
        serviceFlags = 0;
        for (int i = 0; i < service.length; i++){
            if (service[i].equals("iptv")){
                serviceFlags |= 0x01;
            }
            if (service[i].equals("vod")){
                serviceFlags |= 0x02;
            }
            if (service[i].equals("vodadult"))
            {
                serviceFlags |= 0x04;
            }
        }
    }
    /** The service names of the login answer, as sent back with the next login. */
    public static String serviceName = "";
    /** The ANDROID_ID that the VOD home reads at start; the servers know the device by it. */
    public static String androidId = "";
    /** Settings of the login answer's Auth element. */
    public static boolean lowRam = false;
    public static boolean useNewAlgoVod, useNewAlgoHttp2, useNewAlgoRecreate;
    public static boolean vodProxyForM3u, vodProxyForTs, vodProxyForTracker;
    public static boolean needsReset = false;

    /**
     * Keeps the raw string for the next login and recomputes serviceFlags from it.
     */
    public static void setService(String service) {
        serviceName = service;
        parseServiceFlags(service);
    }

    /** The side menu's World Cup entry, shown with the WorldCupDialog it opens. */
    public static boolean isWorldCupEnabled() {
        return true;
    }

    public static void setUserAgent(String userAgent2) {
        userAgent = userAgent2;
    }

    public static boolean isProxyModeEnabled()
    {
        return  isProxyMode;
    }

    /**
     * Each direction keeps its first entry on its own terms. After registerAlias("a","x") and then
     * registerAlias("b","x"), aliases holds a->x and b->x, while reverseAliases keeps only x->a.
     */
    public static void registerAlias(String realAddr, String alias) {
        if(!aliases.containsKey(realAddr)) {
            aliases.put(realAddr, alias);
        }
        if(!reverseAliases.containsKey(alias))
            reverseAliases.put(alias, realAddr);
    }

    /**
     * Unless force is set, returns early when an engine already exists. Otherwise it replaces the
     * engine with a config built from the two auth port suffixes, the current alias map,
     * isProxyAllowed and the IPTV manager's proxy callback. This requires onCreate to have set
     * both instance and iptvService.
     */
    private static void startProxy(boolean force){
        if (force== false && CronetEngineManager.getEngine(MyApplicationMain.getInstance())!=null){
            return;
        }

        CronetEngineManager.replaceEngine(new CronetEngineManager.EngineConfig.EngineConfigBuilder(MyApplicationMain.getInstance())
                .setStartTime(MyApplicationMain.iptvAuthPortSuffix)
                .setEndTime(MyApplicationMain.vodAuthPortSuffix)
                .setEnabled(isProxyAllowed)
                .setHeaders(aliases)
                .setCallback(iptvService.proxyCallback)
                .build());
    }


    /**
     * Reads the auth_id row of the pref table from a plain SQLite file opened read-only and writes
     * it as CSV to pref.csv in the files directory, replacing any earlier file. It returns without
     * writing when the database file is absent. Every error is swallowed, so a partly written CSV
     * can remain.
     */
    private static void exportPrefToCsv(Context context, String dbName) {
        // 내보낼 CSV 파일 경로
        File csvFile = new File(context.getFilesDir(), "pref.csv");
        // SQLite 데이터베이스 파일 경로
        File dbFile = context.getDatabasePath(dbName);

        if(dbFile.exists() == false)
            return;

        SQLiteDatabase db = null;
        Cursor cursor = null;
        FileWriter fileWriter = null;
        try {
            db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            cursor = db.rawQuery("SELECT * FROM pref WHERE _key = 'auth_id'", null);
            fileWriter = new FileWriter(csvFile);

            String[] columns = cursor.getColumnNames();
            while (cursor.moveToNext()) {
                List<String> row = new ArrayList<>();
                for (String column : columns) {
                    String value = cursor.getString(cursor.getColumnIndex(column));
                    if (value != null) {
                        // 문자열을 큰따옴표로 감싸고, 내부의 큰따옴표는 두 개로 만듭니다.
                        value = value.replace("\"", "\"\"");
                    }
                    // A null column value becomes the quoted text "null" through string
                    // concatenation.
                    row.add("\"" + value + "\"");
                }
                fileWriter.write(TextUtils.join(",", row));
                fileWriter.write("\n");
            }
        } catch (Exception e) {
        } finally {
            // Cursor, database and writer are closed in the finally block whether or not the read
            // succeeded.
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Rewrites every "ERROR_" to "E-" before matching, so "ERROR_3" becomes "E-3" and maps to the
     * expired text. A code without a match, such as "ERROR_99", comes back as "E-99". Resource
     * lookups need instance to be set.
     */
    public static String getErrorMessage(String code){
        String msg="";
        code = code.replace("ERROR_","E-");
        if (code.equals("E-0"))       msg = instance.getString(R.string.auth_fail_wrong_id);
        else if (code.equals("E-1"))   msg = instance.getString(R.string.auth_fail_unregistered_id);
        else if (code.equals("E-3"))   msg = instance.getString(R.string.auth_fail_expired);
        else if (code.equals("E-9"))   msg = instance.getString(R.string.auth_fail_msg_retry_later);
        else if (code.equals("E-10"))   msg = instance.getString(R.string.auth_fail_another_device_logged_in);
        else if (code.equals("E-11"))   msg = instance.getString(isMobileDevice ? R.string.device_mobile : R.string.device_stb) + ":"+ instance.getString(R.string.auth_fail_device_not_allowed);
        else if (code.equals("E-13"))   msg = instance.getString(R.string.auth_fail_id_not_compatible);
        else if (code.equals("E-14"))   msg = instance.getString(R.string.auth_fail_upgrade_app);
        else if (code.equals("E-22"))   msg = instance.getString(R.string.auth_fail_id_blocked);
        else if (code.equals("E-24"))   msg = instance.getString(R.string.auth_fail_id_device_cannot_use);
        else if (code.equals("E-25"))   msg = instance.getString(R.string.auth_fail_id_already_used);
        else if (code.equals("E-35"))   msg = instance.getString(R.string.auth_fail_stb_not_registered);
        else msg = code;
        return msg;
    }

    /**
     * The getters lock on the class, but the fields themselves are plain statics written without
     * that lock in onCreate.
     */
    public synchronized static MyApplicationMain getInstance() {
        return instance;
    }
    public synchronized static IptvAuthManager getIptvService() {
        return iptvService;
    }

    public synchronized static com.jaltavan.vodauth.AuthManager getVodService() { return vodService; }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Only below Android Q does it put Conscrypt at position 1, making it the preferred
        // provider. The name check keeps a second onCreate from inserting it twice.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            Provider conscrypt = Conscrypt.newProvider();
            final String providerName = conscrypt.getName();
            if (Security.getProvider(providerName) == null) {
                Security.insertProviderAt(conscrypt, 1);
            }
        }

        // Must precede any SQLCipher database open in this process.
        net.sqlcipher.database.SQLiteDatabase.loadLibs(this);

        // Each manager is constructed and then initialized, with IPTV done before VOD.
        iptvService = new IptvAuthManager(this);
        iptvService.initialize();

        vodService = new com.jaltavan.vodauth.AuthManager(this);
        vodService.initialize();

        connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        // 콜백 등록.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context for the whole process, so updates arrive through
        // connectivityReceiver.
        registerReceiver(connectivityReceiver, intentFilter);
    }

    /**
     * Uses the wlan0 MAC without colons, e.g. "AA:BB:CC:DD:EE:FF" gives "aabbccddeeff". Only when
     * that is empty does it fall back to ANDROID_ID stripped of non-hex characters. The result is
     * cut to at most 16 characters and lowercased.
     */
    public static String getStbId(){
        String deviceId = MyApplicationMain.getMacAddress("wlan0");
        deviceId = deviceId.replace(":", ""); // 콜론문자 제거.
        if (deviceId.equals("")){
            try{
                deviceId = Settings.Secure.getString(MyApplicationMain.getInstance().getContentResolver(), Settings.Secure.ANDROID_ID);
                deviceId = deviceId.replaceAll("[^0-9a-fA-F]", "");
            }catch (Exception e){

            }
        }
        if (deviceId.length() > 16) {
            deviceId = deviceId.substring(0, 16); // truncate if > 16 digits
        }

        return deviceId.toLowerCase();
    }

    /**
     * With a null name, it reads the first interface listed; otherwise it reads the first
     * interface whose name matches case-insensitively. It returns "" when no interface matches,
     * when the chosen interface has no hardware address, or on any exception.
     */
    public static String getMacAddress(String interfaceName) {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (interfaceName != null && !intf.getName().equalsIgnoreCase(interfaceName)) continue;
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                StringBuilder buf = new StringBuilder();
                for (int idx = 0; idx < mac.length; idx++)
                    buf.append(String.format("%02X:", mac[idx]));
                // Drops the trailing colon; an empty address array leaves an empty string.
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) {
        }
        return "";
    }

    /**
     * Starts with the package name plus "/Proxy" in proxy mode; in normal mode the prefix ends in
     * "/", so the result has "//" there. Fixed build markers follow, then model, manufacturer, SDK
     * level and incremental build, joined by slashes.
     */
    public static String buildClientInfo(){
        String userAgentSession = (isProxyMode ? "com.jaltavan.iptvauth/Proxy" : "com.jaltavan.iptvauth/")+"/1.10.6(26061801)/IPANDROIDAUTH/26061801/";
        userAgentSession += Build.MODEL+"/"+Build.MANUFACTURER+"/"+ Build.VERSION.SDK_INT+"/"+Build.VERSION.INCREMENTAL;
        return userAgentSession;
    }

    public static boolean isIptvEnabled(){
        return isIptvFlagSet();
    }
    public static boolean isIptvFlagSet(){
        return ((serviceFlags & 0x01) == 0x01);
    }

    /**
     * Looks in the forward map, whose keys are the real addresses given to registerAlias.
     */
    public static boolean hasAlias(String alias){
        return aliases.containsKey(alias);
    }

    /**
     * Parses the major Chrome version from the default WebView user agent. For example,
     * "Chrome/80.0.3987.149" gives "80", and 80 >= 58 sets the state to 1. The result is cached
     * once it is set. With a low version on an old SDK the state stays -1, so the check repeats on
     * later calls. If minChromeVersion is 0 or below, nothing is computed and the answer stays
     * false.
     */
    public static boolean isChromeSupported(Context cx){
        if(null==cx) return false;
        if(webViewState<0&& minChromeVersion>0)
        {
            try{
                String ua = WebSettings.getDefaultUserAgent(cx.getApplicationContext());
                if(ua!=null && ua.contains("Chrome/"))
                {
                    String t0= ua.substring(ua.indexOf("Chrome/")+7);
                    String t1= t0.split("\\.")[0];
                    int vcode = Integer.parseInt(t1);
                    if(vcode>=minChromeVersion) webViewState=1;
                }
            }catch(Exception e){webViewState=0;}

            // On SDK 26 and above the answer is forced to supported, overriding a low version or a
            // failed parse.
            if( Build.VERSION.SDK_INT>=minWebViewSdk) webViewState=1; // considered as supported
        }
        return webViewState==1;
    }

    public static boolean isWifiOrEthernet(){
        return (MyApplicationMain.networkType == ConnectivityManager.TYPE_WIFI || MyApplicationMain.networkType == ConnectivityManager.TYPE_ETHERNET);
    }

    /**
     * Runs on the main thread for each connectivity change. It copies the active network's type
     * and name into the static fields. With no active network, it sets type 0 and an empty name
     * and shows a long centered disconnected toast.
     */
    BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (connectivityManager == null) connectivityManager = (ConnectivityManager)context.getSystemService(CONNECTIVITY_SERVICE);
                if (connectivityManager != null) {
                    NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
                    if (activeNetwork != null) {
                        // connected to the internet
                        networkType = activeNetwork.getType();
                        networkTypeName = activeNetwork.getTypeName();
                        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                            // connected to wifi
                        } else if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                            // connected to ethernet
                        } else {
                            // connected to another network type
                        }
                    } else {
                        // not connected to the internet
                        networkType = 0;
                        networkTypeName = "";
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.network_disconnected), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        }
    };

    /**
     * Reads a system property through reflection on the hidden SystemProperties.get(String,
     * String). It returns def when the class or method is missing or the call throws. The receiver
     * passed to invoke is ignored because the method is static.
     */
    public static String getSystemProperty(String propName, String def) {
        String property = def;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            property = (String)get.invoke(c, propName, def);
        } catch (Exception e) { }

        return property;
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Frees Glide's memory cache when the system reports low memory.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Forwards the trim level so Glide can shrink its caches to match.
        Glide.get(this).trimMemory(level);
    }

    public static String getUserAgent(){
        return userAgent;
    }
    /**
     * A blocking network call with a 5-second timeout, so it must run off the main thread. It
     * returns the text of the span inside the first h1 of the element with id yourip.
     */
    public static String getMyExternalIp2() throws IOException {
        Connection connection = Jsoup.connect("https://www.checkip.org");
        connection.timeout(5000);
        connection.userAgent(MyApplicationMain.getUserAgent());
        Document document = connection.get();
        return   document.getElementById("yourip").select("h1").first().select("span").text();
    }
    /**
     * Tries the four services in order, each with a 5-second timeout, so it can block for about 20
     * seconds. It stops at the first response whose whole text matches Patterns.IP_ADDRESS. If
     * none matches, it returns the last text fetched, or "" when every request threw.
     */
    public static String getMyExternalIp() {
        ArrayList<String> accessIpUrls = new ArrayList<>();

        accessIpUrls.add("https://icanhazip.com/");
        accessIpUrls.add("https://ipinfo.io/ip");
        accessIpUrls.add("https://ifconfig.me/ip");
        accessIpUrls.add("https://ident.me/");

        String result = "";
        for (int i = 0; i < accessIpUrls.size(); i++) {
            try {
                String ip = accessIpUrls.get(i);
                Connection connection = Jsoup.connect(ip);
                connection.timeout(5000);
                connection.userAgent(MyApplicationMain.getUserAgent());
                Document document = connection.get();
                result = document.text();
                boolean _valid = Patterns.IP_ADDRESS.matcher(result).matches();
                if (_valid)
                    break;
            } catch (Exception ex) {
            }
        }
        accessIpUrls.clear();
        return result;
    }
    /**
     * Maps an alias back to its real address through reverseAliases and returns the input
     * unchanged when none is registered. For example, after registerAlias("a","x"),
     * resolveAlias("x") gives "a" and resolveAlias("y") gives "y".
     */
    public static String resolveAlias(String alias)
    {
        String rtn = alias;
        String realAddr = reverseAliases.get(alias);
        if(realAddr!=null)
            rtn = realAddr;

        return rtn;
    }

    /**
     * True only while the device clock lies inclusively between two fixed epoch-millisecond
     * bounds, so changing the clock changes the answer.
     */
    public static boolean isWithinValidPeriod() {
        long currentTime = System.currentTimeMillis();
        long validFrom = 1780366258000L; // 2026-06-02 02:10:58 UTC
        long validTo = 1785024000000L;   // 2026-07-26 00:00:00 UTC

        if (currentTime >= validFrom && currentTime <= validTo) {
            return true;
        } else {
            return false;
        }
    }
    public static String hashString(String input) {
        // getBytes uses the platform default charset, which is UTF-8 on Android.
        return hashBytes(input.getBytes());
    }

    /**
     * Returns SHA-256 as 64 uppercase hex characters. If update throws, the digest of no input is
     * used instead. If SHA-256 is unavailable, the result is the array's identity string plus the
     * current time, which is not a hash.
     */
    public static String hashBytes(byte[] inputbytes)
    {
        MessageDigest digest = null;
        String hex = "";
        try {
            digest = MessageDigest.getInstance("SHA-256");

            byte[] hash = null;

            try {
                digest.update(inputbytes);
                hash = digest.digest();
            } catch (Exception e) {
                hash = digest.digest();
            }

            int bytesLen = hash.length;
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytesLen; i++) {
                // Adding 256 forces three hex digits, and dropping the first keeps a zero pad. For
                // example, 0x0A gives 266, which is "10a", which becomes "0a".
                String conv = Integer.toString((hash[i] & 0xFF) + 256, 16).substring(1);
                sb.append(conv);
            }
            hex = sb.toString().toUpperCase();
        }catch(NoSuchAlgorithmException e){
            hex = inputbytes+"-"+System.currentTimeMillis();
        }
        return hex;
    }

    /**
     * 평문 DB를 암호화 DB로 마이그레이션
     * @param _context Context
     * @param dbName 데이터베이스 이름 (확장자 제외)
     * @param _dbVersion 데이터베이스 버전
     * @param pwd 암호화 비밀번호
     */
    public static void migrateDatabase(Context _context, String dbName, int _dbVersion, String pwd) {
        // Copies <name>.db into an encrypted <name>_v2.db keyed with pwd, then deletes the plain
        // file. It does nothing when the plain file is absent, so calls after a successful
        // migration are no-ops.
        File dbPath = _context.getDatabasePath(dbName+".db");
        File migratedDBPath = _context.getDatabasePath(dbName+"_v2.db");
        if (!dbPath.exists()) {
            return;
        }

        // Sets 32000 key-derivation iterations both before and after keying, so the new database
        // uses that count.
        SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {
            @Override
            public void preKey(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL("PRAGMA cipher_default_kdf_iter = 32000");
            }
            @Override
            public void postKey(net.sqlcipher.database.SQLiteDatabase sqLiteDatabase) {
                sqLiteDatabase.execSQL("PRAGMA kdf_iter = 32000");
            }
        };

        try {
            if(dbName.equals("athiptv")) {
                // Only for athiptv, the auth_id row is saved to CSV before the plain file can be
                // removed.
                exportPrefToCsv(_context, "athiptv.db");
            }

            if (migratedDBPath.exists()) {
                String _temp = migratedDBPath.getAbsolutePath();
                _temp += " exists alreay!!";
            }
            // create new encrypted database
            final net.sqlcipher.database.SQLiteDatabase sqlcipherDB = net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(migratedDBPath, pwd, null, hook);
            try {
                // Attaches the plain file as plaintext, copies its schema and data into main with
                // sqlcipher_export, then detaches it. The new file is set to WAL mode and given
                // the caller's schema version.
                sqlcipherDB.rawExecSQL("ATTACH DATABASE '" + dbPath.getAbsolutePath() + "' AS plaintext KEY '';");
                sqlcipherDB.rawExecSQL("SELECT sqlcipher_export('main', 'plaintext');");
                sqlcipherDB.rawExecSQL("DETACH DATABASE plaintext;");
                sqlcipherDB.rawExecSQL("PRAGMA journal_mode=WAL;");
                sqlcipherDB.rawExecSQL("PRAGMA user_version = " + _dbVersion + ";"); // 버전 설정
            } finally {
                // Closed in finally, so the handle is released before the catch below tries to
                // delete the new file.
                sqlcipherDB.close();
            }

            if (true) {
                // Reached only after the export succeeded, so a failure keeps the plain data. It
                // removes the main file and its journal, WAL and shared-memory companions.
                String[] suffix = {"", "-journal", "-wal", "-shm"};
                for (int idx = 0; idx < 4; ++idx) {
                    String path = dbPath.getPath();
                    String filename = suffix[idx];
                    File deletefile = new File(path + filename);
                    if (deletefile.exists())
                        deletefile.delete();
                }
            }
            
        } catch (Exception e) {
            // On any failure, removes the new file so the next start retries from the plain file;
            // its companion files are left as they are.
            try {
                if (migratedDBPath.exists()) {
                    migratedDBPath.delete();
                }
            } catch (Exception unused) {
            }
        }
    }

    /**
     * Forces startProxy to rebuild the engine even when one exists, under the class lock.
     */
    public synchronized static void restartService(){
        startProxy(true);
    }

    /**
     * Clears both directions together so the two maps stay consistent.
     */
    public static void clearAliases(){
        aliases.clear();
        reverseAliases.clear();
    }
}
