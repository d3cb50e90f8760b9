package com.jaltavan.vodauth;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sqlcipher.database.SQLiteDatabase;
import app.iptv.model.ItemHolder;
import app.iptv.model.ListItem;
import media.MediaConfig;
import org.apache.commons.io.FileUtils;
import org.tukaani.xz.LZMAInputStream;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class MainActivity extends Activity implements DownloadService.ProgressListener {
    TextLoadTask textLoadTask;
    ItemAdapter historyAdapter;
    MediaConfig mediaConfig;
    ItemAdapter allSeriesAdapter;
    boolean autoLogin;
    public MyListView categoryList;
    Runnable pendingRunnable;
    private ProgressBar progressBar;
    private boolean isPlayerActive;
    private Context appContext;
    public AuthManager appConfig;
    SQLiteDatabase readDb;
    SQLiteDatabase writeDb;
    String cacheDir;
    LinearLayout bottomLayout;
    LinearLayout containerLayout;
    LoadTask loadTask;
    private ThreadPoolExecutor cacheExecutor;
    public RecyclerView leftRecycler;
    ArrayList<String> recentNames = new ArrayList<>();
    RecyclerView[] rowViews = new RecyclerView[15];
    ItemAdapter[] adapters = new ItemAdapter[15];
    ArrayList<VODItem>[] itemLists = new ArrayList[15];
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<ItemHolder> categories;
    ArrayList<String> downloadIds;
    ArrayList<ItemHolder> subCategories;
    public boolean autoSave;
    ArrayList<ListItem> allCategories;
    AlertDialog adDialog;
    DownloadService downloadService;
    int cacheExpire;
    ArrayList<VODItem>[] pendingItems;
    private Handler uiHandler2;
    private Runnable refreshTask;
    public int currentScreen;
    public ArrayList<String> storagePaths;
    final Handler uiHandler;

    // Clears Glide's memory and disk caches while a non-cancelable dialog is shown
    class ClearCacheTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String path = params[0];
            try {
                Glide.get(MainActivity.this).clearDiskCache();
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            MainActivity.this.progressDialog.setCancelable(true);
            MainActivity.this.progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            MainActivity.this.progressDialog.setMessage(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.cache_init) + "...");
            MainActivity.this.progressDialog.setCancelable(false);
            MainActivity.this.progressDialog.show();
            Glide.get(MainActivity.this).clearMemory();
        }
    }

    private Document loadXmlDocument(String urlString, boolean decryptResponse) {
        String url = urlString.replace("https://vod.source.example/VodAPI/", "https://update.vendor.example/AndroidAPI/");
        return fetchXmlDocument(!AuthManager.isAppReady()
                ? url.replace("https://update.vendor.example/AndroidAPI/", AuthManager.primaryServerUrl + "/vod/")
                : url, null, decryptResponse);
    }

    private Document fetchXmlDocument(String urlString, byte[] postData, boolean decryptResponse) {
        long nowSec = System.currentTimeMillis() / 1000L;
        // .xml lists are requested in their gzipped form
        String modifiedUrl = urlString.endsWith(".xml") ? urlString + ".gz" : urlString;
        String escapedUrl = DatabaseUtils.sqlEscapeString(modifiedUrl);
        long lastMod = 0L;
        long lastCheck = 0L;
        boolean usedCache = false;
        Document parsedDoc = null;

        if (modifiedUrl.endsWith(".xml.gz")) {
            Cursor cursor = null;
            try {
                cursor = readDb.rawQuery("select lastmod,data,lastchk from cache where url=" + escapedUrl
                        + " order by lastmod desc limit 1", null);
                cursor.moveToFirst();
                if (cursor.getCount() > 0) {
                    try {
                        long cachedLastMod = cursor.getLong(0);
                        String cachedDataTemp = cursor.getString(1);
                        long cachedLastCheck = cursor.getLong(2);

                        // The row may hold the path of an encrypted cache file instead of the XML itself
                        if (cachedDataTemp.contains("/vod_xml_cache/") && cachedDataTemp.endsWith(".txt")) {
                            cachedDataTemp = readCachedFile(cachedDataTemp);
                        }

                        DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        parsedDoc = db.parse(new InputSource(new StringReader(cachedDataTemp)));
                        lastMod = cachedLastMod;
                        lastCheck = cachedLastCheck;

                        // Use cache if not expired
                        usedCache = cachedLastCheck > nowSec;
                    } catch (Exception e) {
                        if (e.getClass().getSimpleName().contains("SAXParseException")) {
                            writeDb.execSQL("delete from cache where url=" + escapedUrl);
                        }
                    }
                }
            } catch (Exception e) {
                // Lookup failed: fall back to the network
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        SystemProps.set("persist.sys.flix.cachehit", usedCache ? "true" : "false");

        if (!usedCache) {
            try {
                URL url = new URL(modifiedUrl);
                URLConnection conn;
                if (MyApplicationMain.isProxyModeEnabled()) {
                    conn = url.openConnection(new Proxy(Proxy.Type.SOCKS,
                            new InetSocketAddress("127.0.0.1", MyApplicationMain.proxyPort)));
                } else {
                    conn = url.openConnection();
                }

                HttpsURLConnection httpsConn = (HttpsURLConnection) conn;
                httpsConn.setConnectTimeout(AuthManager.connectTimeoutMs);
                httpsConn.setReadTimeout(AuthManager.readTimeoutMs);
                if (modifiedUrl.contains("https://update.vendor.example")) {
                    SSLContext sslContext = appConfig.sslContext;
                    if (sslContext != null) {
                        httpsConn.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                } else {
                    httpsConn.setSSLSocketFactory(AuthManager.getServerSslContext().getSocketFactory());
                    httpsConn.setHostnameVerifier(AuthManager.getHostnameVerifier());
                }
                httpsConn.setHostnameVerifier(AuthManager.getHostnameVerifier());

                // Set headers
                String base64Auth = Base64.encodeToString(appConfig.getDefaultDeviceId().getBytes("UTF-8"), Base64.NO_WRAP);
                httpsConn.setRequestProperty("Authorization", "Basic " + base64Auth);
                httpsConn.setRequestProperty("User-Agent", AuthManager.getDeviceKey());
                httpsConn.setRequestProperty("X-ID", appConfig.getAuthId());
                httpsConn.setRequestProperty("X-R", appConfig.lastError);
                httpsConn.setRequestProperty("X-IMEI", MyApplicationMain.lastError);

                // Handle POST data if provided
                if (postData != null) {
                    httpsConn.setRequestMethod("POST");
                    httpsConn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded ");
                    httpsConn.setRequestProperty("Host", url.getHost());
                    httpsConn.setRequestProperty("Content-Length", String.valueOf(postData.length));
                    httpsConn.setDoOutput(true);
                    httpsConn.getOutputStream().write(postData);
                }

                if (httpsConn.getResponseCode() == 200) {
                    long lastModTimestamp = httpsConn.getLastModified() / 1000L;

                    // Check if lastmod matches cached version
                    if (modifiedUrl.endsWith(".xml.gz") && lastMod == lastModTimestamp) {
                        usedCache = true;
                    }

                    if (usedCache) {
                        // Unchanged on the server: keep the cached document and move its next check time
                        long base = lastCheck + 30L;
                        long remainder = base % cacheExpire;
                        for (int i = 1; ; i++) {
                            long nextCheck = (base / cacheExpire + i) * cacheExpire + remainder;
                            if (nextCheck > nowSec) {
                                writeDb.execSQL("update cache set lastchk=" + nextCheck + " where url=" + escapedUrl);
                                break;
                            }
                        }
                    } else {
                        httpsConn.getContentLength();
                        byte[] buffer = new byte[512000];
                        ByteArrayOutputStream xmlBuffer = new ByteArrayOutputStream();

                        if (modifiedUrl.endsWith(".gz")) {
                            GZIPInputStream gzipStream = new GZIPInputStream(httpsConn.getInputStream());
                            int len;
                            while ((len = gzipStream.read(buffer)) > 0) {
                                xmlBuffer.write(buffer, 0, len);
                            }
                            gzipStream.close();
                        } else if (modifiedUrl.endsWith(".lzma")) {
                            LZMAInputStream lzmaStream = new LZMAInputStream(httpsConn.getInputStream());
                            int len;
                            while ((len = lzmaStream.read(buffer)) > 0) {
                                xmlBuffer.write(buffer, 0, len);
                            }
                            lzmaStream.close();
                        } else {
                            InputStream inputStream = new BufferedInputStream(httpsConn.getInputStream());
                            int len;
                            while ((len = inputStream.read(buffer)) != -1) {
                                xmlBuffer.write(buffer, 0, len);
                            }
                            inputStream.close();
                        }

                        String xmlData;
                        if (decryptResponse) {
                            xmlData = AuthManager.getLabelForType(0, xmlBuffer.toByteArray());
                        } else {
                            xmlData = xmlBuffer.toString();
                        }
                        xmlBuffer.close();

                        DocumentBuilder db2 = DocumentBuilderFactory.newInstance().newDocumentBuilder();
                        parsedDoc = db2.parse(new InputSource(new StringReader(xmlData)));

                        if (modifiedUrl.endsWith(".xml.gz")) {
                            // Next check time lies on the cacheExpire grid after lastmod + 30s
                            long base = lastModTimestamp + 30L;
                            long remainder = base % cacheExpire;
                            for (int i = 1; ; i++) {
                                long nextCheck = (base / cacheExpire + i) * cacheExpire + remainder;
                                if (nextCheck > nowSec) {
                                    String escapedData;
                                    if (xmlData.length() < 0) {
                                        escapedData = DatabaseUtils.sqlEscapeString(xmlData);
                                    } else {
                                        String savedFilePath = saveEncryptedCache(url.getFile(), xmlData);
                                        if (savedFilePath == null) {
                                            break;
                                        }
                                        escapedData = DatabaseUtils.sqlEscapeString(savedFilePath);
                                    }
                                    writeDb.execSQL("insert or replace into cache(url,lastmod,lastchk,data) values("
                                            + escapedUrl + "," + lastModTimestamp + "," + nextCheck + "," + escapedData + ")");
                                    break;
                                }
                            }
                        }
                    }
                }
                httpsConn.disconnect();
                return parsedDoc;
            } catch (Exception e) {
                if (e.getClass().getSimpleName().contains("SAXParseException")) {
                    writeDb.execSQL("delete from cache where url=" + escapedUrl);
                }
            }
        }

        return parsedDoc;
    }

    private void startRefreshTask() {
        uiHandler2.removeCallbacks(refreshTask);
        uiHandler2.postDelayed(refreshTask, 1000L);
    }

    private void prepareCacheDir(boolean initial) {
        if (cacheDir == null) {
            return;
        }

        File dir = new File(cacheDir);
        if (!dir.isDirectory()) {
            dir.delete();
        }

        if (!cacheDir.startsWith("/sdcard/") && !cacheDir.startsWith("/storage/emulated/")) {
            if (!dir.exists()) {
                appConfig.onProgress(20001);
            }
        } else if (!dir.exists()) {
            dir.mkdir();
        }

        if (!dir.exists()) {
            Toast.makeText(getApplicationContext(), getString(com.jaltavan.iptvauth.R.string.cache_init_fail), Toast.LENGTH_LONG).show();
        }

        if (initial) {
            deleteCacheFiles();
        }
    }

    // Reads an AES-encrypted, gzipped cache file and returns its text, or "" on failure
    private String readCachedFile(String filePath) {
        String content = "";
        File file = new File(filePath);
        if (file.canRead()) {
            FileInputStream fis = null;
            ByteArrayOutputStream bos = null;
            GZIPInputStream gzipStream = null;
            try {
                fis = new FileInputStream(file);
                bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[65536];
                int read;
                while ((read = fis.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }
                byte[] decryptedData = decryptWithAes(bos.toByteArray());
                gzipStream = new GZIPInputStream(new ByteArrayInputStream(decryptedData));
                bos = new ByteArrayOutputStream();
                while ((read = gzipStream.read(buffer)) != -1) {
                    bos.write(buffer, 0, read);
                }
                byte[] decompressedBytes = bos.toByteArray();
                if (decompressedBytes != null) {
                    content = new String(decompressedBytes);
                }
            } catch (Exception e) {
                // Unreadable cache file: return what was read so far
            } finally {
                try {
                    if (fis != null) fis.close();
                    if (gzipStream != null) gzipStream.close();
                    if (bos != null) bos.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return content;
    }

    private boolean addStoragePath(String path) {
        boolean added = false;
        int i;
        for (i = 0; i < storagePaths.size() && !storagePaths.get(i).equals(path); i++) {}
        if (i == storagePaths.size()) {
            storagePaths.add(path);
            added = true;
        }
        return added;
    }

    private void addExternalStoragePaths() {
        appConfig.onProgress(20002);
        File[] externalMediaDirs = getExternalMediaDirs();
        for (int i = 0; i < externalMediaDirs.length; i++) {
            if (externalMediaDirs[i] != null) {
                String path = externalMediaDirs[i].getPath();
                // Keep only the storage root in front of "/Android/"
                int indexOf = path.indexOf("/Android/");
                if (indexOf > 0) {
                    path = path.substring(0, indexOf);
                }
                if (externalMediaDirs[i].canWrite()) {
                    storagePaths.add(path);
                }
            }
        }
    }

    private boolean removeStoragePath(String path) {
        boolean removed = false;
        for (int i = 0; i < storagePaths.size(); i++) {
            if (storagePaths.get(i).equals(path)) {
                storagePaths.remove(i);
                removed = true;
            }
        }
        return removed;
    }

    private void startStatePolling(String itemId, String itemUrl, String itemName, String itemType) {
        long currentTimeMillis = System.currentTimeMillis();
        int[] state = {0};
        ReadyStatePoller poller = new ReadyStatePoller(this, currentTimeMillis, itemUrl, itemId, itemName, itemType, state);
        pendingRunnable = poller;
        uiHandler.post(poller);
    }

    private byte[] decryptWithAes(byte[] data) {
        String key = LibLoader.Tv3ULemm0K7wAm965GxjAlc6nAJFme4B(getApplicationContext());
        try {
            // The AES key is padded or cut to 16 characters
            if (key.length() < 16) {
                key = String.format("%-16s", key);
            } else if (key.length() > 16) {
                key = key.substring(0, 16);
            }
            SecretKeySpec spec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, spec);
            return cipher.doFinal(data);
        } catch (Exception e) {
            return null;
        }
    }

    void updateAuthIp() {
        String host = appConfig.getAuthHost();
        if (host == null || host.equals("")) {
            host = "203.0.113.10";
        }
        if (!Patterns.IP_ADDRESS.matcher(host).matches()) {
            String resolved = resolveHost(host);
            if (Patterns.IP_ADDRESS.matcher(resolved).matches()) {
                host = resolved;
            }
        }
        AuthManager.prefsEditor.putString("authip", host);
        AuthManager.prefsEditor.commit();
        startAuth();
    }

    public void clearPendingState() {}

    void setPlaybackState(boolean value) {}

    void applyOrientation() {
        int screen = currentScreen;
        setRequestedOrientation(screen != 0 && screen != 9
                ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    public void deleteCacheFiles() {
        File dir = new File(cacheDir);
        if (dir.isDirectory()) {
            String[] names = dir.list();
            if (names != null) {
                for (String name : names) {
                    try {
                        FileUtils.deleteDirectory(new File(dir, name));
                    } catch (Exception e) {}
                }
            }
        }
    }

    public void setPlayerIsSelect(boolean isSelectLayoutVisible) {
        isPlayerActive = isSelectLayoutVisible;
    }

    public void clearDownloadDir() {
        String downloadDir = appConfig.getDownloadDir();
        String path = !new File(downloadDir).isDirectory() ? "/sdcard//AppVOD/" : downloadDir;
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] names = dir.list();
            if (names != null) {
                for (String name : names) {
                    try {
                        FileUtils.deleteDirectory(new File(dir, name));
                    } catch (Exception e) {}
                }
            }
        }
    }

    void showMainLayout() {
        findViewById(com.jaltavan.iptvauth.R.id.layoutMain).setVisibility(View.VISIBLE);
    }

    // Extends a downloaded item's lifetime by 7 days from now
    void extendDownload(String mid) {
        long regDate = System.currentTimeMillis() / 1000L + 604800L;
        try {
            String escapedMid = DatabaseUtils.sqlEscapeString(mid);
            appConfig.downloadDb.execSQL("update voddown set regdate=" + regDate + ",extend_count=extend_count+1 where mid=" + escapedMid);
        } catch (Exception e) {} finally {
            refreshDownloads();
        }
    }

    public boolean startDownload(String id, String fileName, String title, String url, boolean showTitle, boolean extraFlag) {
        DownloadService service = downloadService;
        if (service != null) {
            service.addDownload(id, fileName, title, url, showTitle, extraFlag);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String shownName = showTitle ? title : fileName;
                    Toast.makeText(MainActivity.this.getApplicationContext(),
                            MainActivity.this.getString(com.jaltavan.iptvauth.R.string.download) + " : " + shownName,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }
        return true;
    }
}
