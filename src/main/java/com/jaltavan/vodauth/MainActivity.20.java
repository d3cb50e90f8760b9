package com.jaltavan.vodauth;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Base64;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import ui.GenreAdapter;
import app.ui.SearchDialog;

import app.dialog.VodMenuDialog;
import app.dialog.SeriesMoreDialog;

import app.iptv.model.HostCert;
import iptvmodel.ListItem;
import app.iptv.model.GroupItem;
import app.iptv.model.MediaItem2;
import json.JsonObject;
import parser.JsonParser;

public class MainActivity extends Activity implements DownloadService.DownloadListener {

    ArrayList<MediaItem2> vodItems;
    ArrayList<ListItem> listItems;
    RecyclerView recyclerView;
    ArrayList<ListItem> allItems;
    ItemAdapter adapter1;
    private ProgressBar progressBar;
    public AppConfig appConfig;
    GenreAdapter genreAdapter;
    ListLoadTask listLoadTask;
    LinearLayout loadlayout;
    private SearchDialog searchDialog;
    VodMenuDialog vodMenuDialog;
    SeriesMoreDialog seriesMoreDialog;
    String host;
    ImageView poster;
    boolean finitRunned = false;
    ArrayList<GroupItem> groupItems = new ArrayList<GroupItem>();
    public EditText searchTxt = null;
    final String[] slots = new String[5];
    private Integer currentIndex=0;
    Boolean active = true;
    ArrayList<String> labels = new ArrayList<String>();
    ArrayList<String> values = new ArrayList<String>();
    ArrayList<String> downloadIds;
    ArrayList<ListItem> filteredItems;
    ArrayList<VODItem>[] vodLists;
    boolean hasFallback;

    class CacheClearTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            String arg = params[0];
            try {
                Glide.get(MainActivity.this).clearDiskCache();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            loadingDialog.setCancelable(true);
            loadingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.setText(getString(R.string.cache_init) + "...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            Glide.get(MainActivity.this).clearMemory();
        }
    }

    // Resolves a stream link through the signing service, then starts playback.
    class ResolveAndPlayTask extends AsyncTask<String, Void, String> {
        String[] serverList = {"p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9"};


        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String data = params[0];
            String info = params[1];
            String title = params[2];
            String title2 = params[3];
            HostCert cert;
            int w = (int) (Math.random() * 10);
            String resolvedUrl = data.replace("DyN-H0ST", serverList[w]);
            cert = appConfig.findHostCert(resolvedUrl);

            String resp = null;
            try {
                String cloudurl = AppConfig.streamServerUrl + "first";
                String cloudurl2 = AppConfig.streamServerUrl + "second";

                JsonParser jsonParser = new JsonParser();
                JsonObject jsonObj = new JsonObject();
                jsonObj.clear();
                jsonObj.put("url", data);
                String synchost = requestData(cloudurl, jsonObj.toJsonString().getBytes(), false, null);
                JsonObject linksignreq;
                JsonObject duoSign;
                String url2;
                if (!synchost.equals("") && !synchost.startsWith("ERROR_")) {
                    jsonParser.reset();
                    JsonObject rawres = (JsonObject) jsonParser.parse(synchost);
                    url2 = rawres.get("url").toString();
                    linksignreq = (JsonObject) rawres.get("req");
                    duoSign = (JsonObject) rawres.get("duo");

                } else {
                    url2 = "https://ln5.sync.com/api/?command=linksignrequest&engine=cp-3.1.38&userid=0&deviceid=0&devicetypeid=3";
                    duoSign = null;
                    linksignreq = null;
                }
                if (linksignreq != null) {
                    jsonObj.clear();
                    jsonObj.put("req", linksignreq);
                    String requestData = jsonObj.toJsonString() + "";
                    byte[] postData = requestData.getBytes();
                    URL url = new URL(url2);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(AppConfig.idleTimeoutMs);
                    connection.setConnectTimeout(AppConfig.writeTimeoutMs);
                    connection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                    if (cert != null) connection.setSSLSocketFactory(cert.getSslContext().getSocketFactory());
                    connection.setRequestMethod("POST");
                    connection.setRequestProperty("Content-Type", "application/json");
                    connection.setRequestProperty("Host", url.getHost());
                    connection.setRequestProperty("Content-Length", String.valueOf(postData.length));
                    connection.setDoOutput(true);
                    OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(postData);
                    int response = connection.getResponseCode();
                    if (response == 200) {
                        BufferedInputStream buffin = new BufferedInputStream(connection.getInputStream());
                        byte[] buffer = new byte[512 << 10];
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        int bytesRead = -1;
                        while ((bytesRead = buffin.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                        buffin.close();
                        connection.disconnect();
                        String body = out.toString();
                        out.close();

                        jsonParser.reset();
                        JsonObject obj = (JsonObject) jsonParser.parse(body);

                        if (((Long) obj.get("success")) == 1) {
                            JsonObject responseObj = (JsonObject) obj.get("response");
                            if (responseObj != null && duoSign != null) {
                                jsonObj.clear();
                                jsonObj.put("response", responseObj);
                                jsonObj.put("duo", duoSign);
                                synchost = requestData(cloudurl2, jsonObj.toJsonString().getBytes(), false, null);
                                if (!synchost.equals("") && !synchost.startsWith("ERROR_")) {
                                    resp = synchost;
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                resp = null;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
            final String animeUrl2 = data;
            if (!isCancelled()) {
                if (resp != null) {
                    active = true;
                    Intent i = new Intent(MainActivity.this, PlayActivity.class);
                    i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", resp);
                    i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", animeUrl2);
                    i.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
                    i.putExtra("com.jaltavan.vod.PlayActivity.Mid", info);
                    i.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", title2);
                    i.putExtra("com.jaltavan.vod.PlayActivity.UrlType", 2);
                    startActivityForResult(i, 0);
                } else {
                    if (hasFallback && vodItems.size() > 1) {
                        if (currentIndex + 1 < vodItems.size()) {
                            active = true;
                            Intent i = new Intent(MainActivity.this, PlayActivity.class);
                            i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", "http://failed.");
                            i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", animeUrl2);
                            i.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
                            i.putExtra("com.jaltavan.vod.PlayActivity.Mid", info);
                            i.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", title2);
                            i.putExtra("com.jaltavan.vod.PlayActivity.UrlType", 2);
                            startActivityForResult(i, 0);
                            return null;
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.playfail_url), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

    // Fetches the page, lets the parser service extract the stream link, then starts playback.
    class ParseAndPlayTask extends AsyncTask<String, Void, String> {
        String[] serverList = {"p0", "p1", "p2", "p3", "p4", "p5", "p6", "p7", "p8", "p9"};

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String animeUrl = params[0];
            String info = params[1];
            String title = params[2];
            String title2 = params[3];
            HostCert cert;
            int w = (int) (Math.random() * 10);
            final String animeUrl2 = animeUrl;
            animeUrl = animeUrl.replace("DyN-H0ST", serverList[w]);

            TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
                public void checkClientTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }

                public void checkServerTrusted(java.security.cert.X509Certificate[] certs, String authType) {
                }

                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            }};
            // Create the SSL context
            SSLContext sc = null;
            try {
                sc = SSLContext.getInstance("SSL");
            } catch (NoSuchAlgorithmException e) {
            }
            // Initialize the SSL context
            try {
                sc.init(null, trustAllCerts, new java.security.SecureRandom());
            } catch (KeyManagementException e) {
            }
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            String parsedUrl = null;

            boolean repeat = true;
            String resp = null;
            cert = appConfig.findHostCert(animeUrl);

            while (repeat) {
                try {
                    URL url = new URL(animeUrl);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setReadTimeout(AppConfig.idleTimeoutMs);
                    conn.setConnectTimeout(AppConfig.writeTimeoutMs);
                    conn.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                    if (cert != null)
                        conn.setSSLSocketFactory(cert.getSslContext().getSocketFactory());
                    else {
                        conn.setSSLSocketFactory(sc.getSocketFactory());
                        // Set the hostname verifier
                        conn.setHostnameVerifier(allHostsValid);
                    }
                    int response = conn.getResponseCode();
                    if (response == 302 || conn.getResponseCode() == 301) {
                        url = new URL(conn.getHeaderField("Location"));
                        conn.disconnect();
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setReadTimeout(AppConfig.idleTimeoutMs);
                        conn.setConnectTimeout(AppConfig.writeTimeoutMs);
                        conn.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());

                    }
                    if (conn.getResponseCode() == 200) {

                        BufferedInputStream buffin = new BufferedInputStream(conn.getInputStream());
                        byte[] buffer = new byte[512 << 10];
                        ByteArrayOutputStream out = new ByteArrayOutputStream();

                        int bytesRead = -1;
                        while ((bytesRead = buffin.read(buffer)) != -1) {
                            out.write(buffer, 0, bytesRead);
                        }
                        buffin.close();
                        conn.disconnect();
                        resp = out.toString();
                        out.close();

                        Map<String, String> arguments = new LinkedHashMap<String, String>();
                        arguments.put("html", resp);
                        arguments.put("info", info);
                        arguments.put("prefer_format", "ts");

                        StringBuilder sb = new StringBuilder();
                        for (Map.Entry<String, String> entry : arguments.entrySet()) {
                            if (sb.length() != 0) sb.append('&');
                            try {
                                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                            }
                            sb.append('=');
                            try {
                                sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
                            } catch (UnsupportedEncodingException e) {
                            }
                        }
                        byte[] requestData = new byte[0];
                        try {
                            requestData = sb.toString().getBytes("UTF-8");
                        } catch (UnsupportedEncodingException e) {
                        }
                        String urlStr = AppConfig.primaryServerUrl + "/parser/detect2/";
                        if (AppConfig.isAppReady())
                            urlStr = "https://update.example/AndroidAPI/parser/detect2/";

                        URL url2 = new URL(urlStr);
                        HttpsURLConnection conn2 = (HttpsURLConnection) url2.openConnection();
                        conn2.setConnectTimeout(AppConfig.connectTimeoutMs);
                        conn2.setReadTimeout(AppConfig.readTimeoutMs);
                        conn2.setRequestMethod("POST");
                        conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded ");
                        conn2.setRequestProperty("Host", url2.getHost());
                        conn2.setRequestProperty("Content-Length", String.valueOf(requestData.length));
                        if (urlStr.contains("https://update.example")) {
                            if (appConfig.sslContext != null)
                                conn2.setSSLSocketFactory(appConfig.sslContext.getSocketFactory());
                        } else {
                            conn2.setSSLSocketFactory(AppConfig.getApiSslContext().getSocketFactory());
                            conn2.setHostnameVerifier(AppConfig.getHostnameVerifier());
                        }
                        conn2.setHostnameVerifier(AppConfig.getHostnameVerifier());
                        conn2.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(appConfig.getUserId().getBytes("UTF-8"), Base64.NO_WRAP));
                        conn2.setRequestProperty("X-ID", appConfig.getAuthId());
                        conn2.setRequestProperty("X-R", appConfig.errorStr);
                        conn2.setRequestProperty("X-IMEI", MyApplicationMain.errorStr);
                        conn2.setDoOutput(true);
                        OutputStream outputStream = conn2.getOutputStream();
                        outputStream.write(requestData);

                        BufferedReader reader = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                        parsedUrl = reader.readLine();
                        reader.close();


                        conn2.disconnect();

                        if (!parsedUrl.startsWith("ERROR")) {
                            if (parsedUrl.startsWith("VodProto2")) {
                                parsedUrl = parsedUrl.replace("VodProto2:", "");
                                Base64.decode(parsedUrl, Base64.DEFAULT);
                            } else if (parsedUrl.startsWith("Redir:")) {
                                animeUrl = parsedUrl.replace("Redir:", "");

                                parsedUrl = null;
                                resp = null;
                                repeat = true;
                                continue;
                            }
                        } else {
                            if (hasFallback && vodItems.size() > 1 && currentIndex + 1 < vodItems.size()) {
                                parsedUrl = "http://failed.";
                            } else {
                                parsedUrl = null;
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), getString(R.string.playfail_url), Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                        break;
                    } else {
                        if (hasFallback && vodItems.size() > 1) {
                            if (currentIndex + 1 < vodItems.size()) {
                                parsedUrl = "http://failed.";
                            }
                        }
                        break;
                    }

                } catch (Exception ex) {

                    break;
                }
            }

            if (!isCancelled()) {
                if (parsedUrl != null) {
                    active = true;
                    Intent i = new Intent(MainActivity.this, PlayActivity.class);
                    i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", parsedUrl);
                    i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", animeUrl2);

                    i.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
                    i.putExtra("com.jaltavan.vod.PlayActivity.Mid", info);
                    i.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", title2);
                    startActivityForResult(i, 0);


                }
            }

            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(String result) {
            progressBar.setVisibility(View.INVISIBLE);
        }
    }

}
