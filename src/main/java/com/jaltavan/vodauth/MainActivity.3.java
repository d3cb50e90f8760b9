package com.jaltavan.vodauth;
import android.app.Activity;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.LinearLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import http.ApiClient;
import http.HttpRequest;
import http.HttpResponse;
import json.JsonArray;
import json.JsonObject;
import parser.JsonParser;

import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import app.dialog.SeriesMoreDialog;
import app.iptv.model.ItemHolder;
import app.iptv.model.ListItem;

public class MainActivity extends Activity implements DownloadService.DownloadListener {

    WebView webView;
    MyListView listView2;
    LinearLayoutManager layoutManager2;
    LinearLayout containerLayout;

    app.dialog.LinkTreeDialog accountInfo;
    SeriesMoreDialog authStore;

    ArrayList<ItemHolder> categories;
    ArrayList<VODItem>[] pendingItems;
    ArrayList<ListItem> allCategories;
    private ServiceConnection serviceConnection;
    final Handler uiHandler;
    RecyclerView detailRowView;

    LinearLayoutManager mainLayoutManager;
    LinearLayoutManager allSeriesLayoutManager;

    ApiClient httpClient;
    int[] connectTimeouts;

    class ClearCacheTask extends AsyncTask<String,Void,String> {

        @Override
        protected String doInBackground(String... urls) {
            String path = urls[0];
            try {
                Glide.get(MainActivity.this).clearDiskCache();
            } catch (Exception ex) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            super.onPostExecute(path);
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(com.jaltavan.iptvauth.R.string.cache_init) + "...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            Glide.get(MainActivity.this).clearMemory();
        }
    }

    /**
     * 加密并保存文本缓存
     * @param cacheKey 缓存标识
     * @param content 文本内容
     * @return 最终文件路径
     */
    private String saveEncryptedCache(String cacheKey, String content) {
        // 获取缓存目录
        String cacheDir = getCacheDir() + "/vod_xml_cache/";
        File file = new File(cacheDir);
        if(!file.exists()){
            file.mkdirs();
        }
        // 处理缓存键名
        if (cacheKey.lastIndexOf("/") > 0) {
            String fileName = cacheKey.substring(cacheKey.lastIndexOf("/") + 1);
        }
        File tempFilePath;
        BufferedOutputStream bufferedOutputStream;
        String fullPath = null;
        GZIPOutputStream gzipOutputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            tempFilePath = File.createTempFile("vod_", ".txt", file);
            byteArrayOutputStream = new ByteArrayOutputStream();
            gzipOutputStream = new GZIPOutputStream(byteArrayOutputStream);
            gzipOutputStream.write(content.getBytes());
            gzipOutputStream.finish();

            byte[] encryptedBytes = encryptBytes(byteArrayOutputStream.toByteArray());
            if (encryptedBytes != null) {
                FileOutputStream file1 = new FileOutputStream(tempFilePath);
                bufferedOutputStream = new BufferedOutputStream(file1);
                bufferedOutputStream.write(encryptedBytes);
                bufferedOutputStream.close();
                file1.close();
                fullPath = tempFilePath.getAbsolutePath();
            }
        } catch (Exception ignored) {
        }finally {
            if (gzipOutputStream != null) {
                try {
                    gzipOutputStream.close();
                } catch (IOException ex) {
                }
            }
            if (byteArrayOutputStream != null) {
                try {
                    byteArrayOutputStream.close();
                } catch (IOException ignored) {}
            }
        }
        return fullPath;
    }

    private void releaseResources() {}

    private void deleteOldCacheFiles(long timestamp) {
        // 获取缓存目录
        String cacheDir = getCacheDir() + "/vod_xml_cache/";
        // 获取目录下所有文件
        File[] files = new File(cacheDir).listFiles();
        if (files != null) {
            // 遍历文件并删除旧文件
            for (File file : files) {
                if (file.lastModified() / 1000 < timestamp) {
                    file.delete();
                }
            }
        }
    }

    private byte[] encryptBytes(byte[] content) {
        byte[] encryptedBytes = null;
        String key = LibLoader.Tv3ULemm0K7wAm965GxjAlc6nAJFme4B(getApplicationContext());
        try {
            if (key.length() < 16) {
                key = String.format("%-16s", key);
            } else if (key.length() > 16) {
                key = key.substring(0, 16);
            }
            SecretKeySpec secretKeySpec = new SecretKeySpec(key.getBytes(), "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec);
            encryptedBytes = cipher.doFinal(content);
        } catch (Exception ex) {
        }
        return encryptedBytes;
    }

    private void clearWebView() {
        if(webView == null){return; }
        try{
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(webView == null) return;
                    webView.stopLoading();
                    webView.clearHistory();
                    webView.clearFormData();
                    webView.clearCache(false);
                    String blankUrl = "about:blank";
                    webView.loadUrl(blankUrl);
                }
            });
        }catch (Exception ex){
        }
    }

    private String resolveHostname(String domain) {
        if(httpClient == null){
            httpClient = buildHttpClient();
        }
        HttpRequest request =
                new HttpRequest.HttpRequestBuilder()
                        .url("https://dns.google/resolve?name="+domain+"&type=A")
                        .header("User-Agent", MyApplicationMain.getUserAgent())
                        .build();
        String ipAddress, resolvedIp = domain;
        int attempts;
        HttpResponse response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                String json = response.body().string();
                JsonParser jp = new JsonParser();
                JsonObject resultsJson = (JsonObject) jp.parse(json);
                Long status = (Long) resultsJson.get("Status");
                if (status == 0L) {
                    String answer = resultsJson.get("Answer").toString();
                    jp.reset();
                    JsonArray answerArray = (JsonArray) jp.parse(answer);
                    if (answerArray.size() > 0) {
                        JsonObject lastAnswerJson = (JsonObject) answerArray.get(0);
                        resolvedIp = (String) lastAnswerJson.get("data");
                    }
                }
            }
        }catch (Exception ignored) {
        }finally {
            if(response != null){
                try{response.close();}catch (Exception e){}
            }
        }
        ipAddress = resolvedIp;
        if (!Patterns.IP_ADDRESS.matcher(ipAddress).matches()) {
            // 如果请求失败，再尝试其他方法
            attempts = 3;
            while (attempts -- > 0) {
               String getIp =  resolveAddress(ipAddress);
               if(Patterns.IP_ADDRESS.matcher(getIp).matches()){
                    ipAddress = getIp;
                    break;
               }else{
                   try {
                       Thread.sleep(300);
                   }catch (Exception ex){
                   }
               }
            }
        }
        return ipAddress;
    }

}
