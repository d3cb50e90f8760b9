package com.jaltavan.vodauth;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import javax.net.ssl.HttpsURLConnection;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import app.ui.CacheDbHelper;
import app.dialog.LinkTreeDialog;
import app.dialog.SeriesMoreDialog;
import json.JsonObject;
import parser.JsonParser;
import app.iptv.model.ListItem;
import model.MediaItem;
import model.RecentItem;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity implements DownloadService.ProgressListener {
    ArrayList<MediaItem> mediaItems;
    ItemAdapter adapter;
    ArrayList<ListItem> categories;
    RecyclerView recyclerView;
    RecyclerView genreList;
    ItemAdapter adapterFirst;
    TextView descriptionText;
    TextView descriptionView;
    RecyclerView newList;
    public AppConfig appConfig;
    private LinearLayoutManager layoutManager;
    CacheDbHelper dbHelper;
    ArrayList<RecentItem> recentItems;
    SQLiteDatabase writeDb;
    GenreAdapter genreAdapter;
    SQLiteDatabase readDb;
    LinearLayout containerLayout;
    LinearLayout containerLayout2;
    LinkTreeDialog linkTreeDialog;
    SeriesMoreDialog seriesMoreDialog;
    ImageView posterView;
    ImageView imageNew;
    boolean isPlaying = false;
    String baseUrl = "";
    ArrayList<String> history = new ArrayList<>();
    ArrayList<String> recentNames = new ArrayList<>();
    ArrayList<String> downloadIds;
    ArrayList<ListItem> allCategories;
    int[] positions;
    int[] lastPositions;
    ArrayList<VODItem>[] vodLists;
    public int currentScreen;

    class UpdateTask extends AsyncTask<String, Void, String> {
        int i;
        boolean shouldStartService = false;
        String changeLog = "";
        boolean keyOk = false;
        boolean showMsg = false;
        long progress = -1;
        String apkPath = null;

        // True once the activity is finishing or already destroyed
        private boolean isActivityGone() {
            if (Build.VERSION.SDK_INT >= 17)
                return isFinishing() || isDestroyed();
            else
                return isFinishing();
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strArr) {

            File file = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            if (file == null) {
                file = new File(getFilesDir(), "Download");

                if (!file.exists()) {
                    file.mkdirs();
                }
            }


            String downloadPath = file.getAbsolutePath();

            String apkName;
            String apkUrl;
            String md5;

            String baseUrl = AppConfig.primaryServerUrl;

            if (!isCancelled()) {
                String authIp = appConfig.getAuthIp();

                if (authIp == null || authIp.equals(""))
                    authIp = "203.0.113.10";

                if (!Patterns.IP_ADDRESS.matcher(authIp).matches()) {
                    String ip = resolveHostname(authIp);

                    if (Patterns.IP_ADDRESS.matcher(ip).matches())
                        authIp = ip;
                }

                baseUrl = rebuildUrl(baseUrl, authIp);
            }

            if (strArr.length > 0)
                this.showMsg = strArr[0].equals("showMsg");

            this.keyOk = false;

            if (this.showMsg) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MainActivity.this, getString(R.string.check_update_checking), Toast.LENGTH_SHORT).show();

                        ((Button) findViewById(R.id.btnUpdate)).setText(getString(R.string.check_update_checking));
                    }
                });
            }

            String xmlUrl = baseUrl + "/apps-h313/apps.xml.lzma";

            // The first two attempts use the primary server, later ones fall back to other server addresses
            for (this.i = 0; this.i < 7; this.i++) {
                if (isCancelled())
                    break;

                if (this.keyOk)
                    break;

                if (this.i >= 2) {
                    if (this.i >= 7)
                        break;

                    String serverIp = getServerIp((this.i - 2));

                    if (serverIp.equals("")) {
                        try {
                            Thread.sleep(3000);
                        } catch (Exception ignore) {
                        }

                        continue;
                    }

                    baseUrl = rebuildUrl(baseUrl, serverIp);
                    xmlUrl = baseUrl + "/apps-h313/apps.xml.lzma";
                }

                if (AppConfig.isAppReady())
                    xmlUrl = appConfig.decodeValue(xmlUrl);


                try {
                    Document xmlDoc = fetchXmlDocument(xmlUrl, null, false);

                    NodeList nodes = (NodeList) XPathFactory.newInstance().newXPath().evaluate("//JALTAVAN/Apps/Item", xmlDoc, XPathConstants.NODESET);

                    for (int i = 0; i < nodes.getLength(); i++) {
                        if (isCancelled())
                            break;

                        this.keyOk = true;

                        Node item = nodes.item(i);


                        String pkgName = item.getAttributes().getNamedItem("pkg").getNodeValue();
                        String verCode = item.getAttributes().getNamedItem("verCode").getNodeValue();

                        md5 = item.getAttributes().getNamedItem("md5").getNodeValue();
                        apkName = item.getAttributes().getNamedItem("url").getNodeValue();

                        int verNum = Integer.parseInt(verCode);

                        String str8 = item.getAttributes().getNamedItem("descr") != null ? item.getAttributes().getNamedItem("descr").getNodeValue() : "";
                        this.changeLog = str8;


                        if (pkgName.equals("com.jaltavan.iptvauth")) {

                            this.apkPath = downloadPath + "/" + apkName + ".apk";


                            if (verNum > 26061801) {
                                if (this.showMsg) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, getString(R.string.check_update_downloading), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }

                                String encodedString = Base64.encodeToString(appConfig.getDefaultDeviceId().getBytes("UTF-8"), Base64.NO_WRAP);

                                apkUrl = baseUrl + "/apps-h313/files/" + apkName + ".apk";

                                if (AppConfig.isAppReady())
                                    apkUrl = appConfig.decodeValue(apkUrl);

                                URL url = new URL(apkUrl);
                                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                                urlConnection.setConnectTimeout(AppConfig.connectTimeoutMs);
                                urlConnection.setReadTimeout(AppConfig.readTimeoutMs);

                                urlConnection.setRequestProperty("Authorization", "Basic " + encodedString);
                                urlConnection.setRequestProperty("User-Agent", AppConfig.getDeviceKey());
                                urlConnection.setRequestProperty("Host", url.getHost());


                                if (xmlUrl.contains("https://updates.example")) {
                                    if (appConfig.sslContext != null)
                                        urlConnection.setSSLSocketFactory(appConfig.sslContext.getSocketFactory());
                                } else {
                                    urlConnection.setSSLSocketFactory(AppConfig.getServerSslContext().getSocketFactory());
                                    urlConnection.setHostnameVerifier(AppConfig.getHostnameVerifier());
                                }

                                urlConnection.getResponseCode();

                                if (urlConnection.getResponseCode() == 200) {
                                    InputStream inputStream = urlConnection.getInputStream();
                                    FileOutputStream fileOutputStream = new FileOutputStream(this.apkPath);
                                    long total = 0;

                                    long fileLength;
                                    if (Build.VERSION.SDK_INT >= 24)
                                        fileLength = urlConnection.getContentLengthLong();
                                    else
                                        fileLength = urlConnection.getContentLength();


                                    byte data[] = new byte[1048576];
                                    while (true) {
                                        int count = inputStream.read(data);

                                        if (count == -1) {
                                            break;
                                        }

                                        fileOutputStream.write(data, 0, count);
                                        total = total + count;

                                        if (this.showMsg) {
                                            // Progress in steps of ten percent
                                            long bytesPerc = 100 * total / fileLength / 10;

                                            if (bytesPerc != this.progress) {
                                                this.progress = bytesPerc;

                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ((Button) findViewById(R.id.btnUpdate)).setText(getString(R.string.check_update_downloading) + " " + (UpdateTask.this.progress * 10) + "%");
                                                    }
                                                });
                                            }
                                        }

                                        if (isCancelled())
                                            break;

                                    }

                                    inputStream.close();
                                    fileOutputStream.close();

                                    if (isCancelled())
                                        break;


                                    FileInputStream fileInputStream = new FileInputStream(this.apkPath);

                                    String md5Hex = new String(Hex.encodeHex(DigestUtils.md5(fileInputStream)));

                                    fileInputStream.close();

                                    if (md5Hex.equals(md5)) {

                                        if (isCancelled())
                                            break;

                                        this.shouldStartService = true;

                                    } else {
                                        File file2 = new File(this.apkPath);

                                        if (file2.exists()) {
                                            file2.delete();
                                        }
                                    }
                                }

                                try {
                                    urlConnection.disconnect();
                                } catch (Exception ignore) {
                                }

                                break;
                            } else {
                                if (this.showMsg) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, getString(R.string.check_update_latest), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                break;
                            }
                        }


                    }
                } catch (Exception ignore) {
                }


                try {
                    Thread.sleep(3000);
                } catch (Exception ignore) {
                }

            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (this.shouldStartService && !isCancelled()) {
                try {
                    String message = getString(R.string.update_software);

                    if (!this.changeLog.equals("")) {
                        String[] split = this.changeLog.split("<br />", 20);

                        int changeLogCount = 0;

                        int i = 0;

                        while (true) {
                            if (i >= split.length || changeLogCount == 5)
                                break;

                            if (split[i].trim().startsWith("-")) {
                                message = message + "\n";

                                message = message + split[i].trim();

                                changeLogCount++;
                            }

                            i++;
                        }

                    }


                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(message).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            File file = new File(apkPath);
                            Intent intent;
                            if (Build.VERSION.SDK_INT >= 24) {
                                intent = new Intent("android.intent.action.INSTALL_PACKAGE");
                                Uri fileUri = FileProvider.getUriForFile(MainActivity.this.getApplicationContext(), "com.jaltavan.iptvauth.fileprovider", file);
                                intent.setFlags(1);
                                intent.setData(fileUri);
                            } else {
                                intent = new Intent("android.intent.action.VIEW");
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            }

                            startActivity(intent);
                        }
                    }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            File file = new File(apkPath);

                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    });

                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();

                    alertDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);

                    TextView messageText = alertDialog.findViewById(android.R.id.message);
                    messageText.setTextColor(getColor(R.color.default_text_dark));

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setAllCaps(false);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setAllCaps(false);

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            else
                                v.setBackgroundResource(R.drawable.button_border);
                        }
                    });

                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus)
                                v.setBackgroundResource(R.drawable.white_rectangle_selector);
                            else
                                v.setBackgroundResource(R.drawable.button_border);
                        }
                    });

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();

                } catch (Exception ignore) {
                }
            } else if (this.apkPath != null) {
                File file = new File(this.apkPath);
                if (file.exists())
                    file.delete();
            }


            if (showMsg) {
                findViewById(R.id.layout_progress_login).setVisibility(View.INVISIBLE);
                ((Button) findViewById(R.id.btnUpdate)).setText(getString(R.string.check_update));

                if (!this.keyOk)
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(MainActivity.this, getString(R.string.check_update_failed), Toast.LENGTH_LONG).show();
                        }
                    });
            }

        }


        @Override
        protected void onCancelled() {
            super.onCancelled();

            try {
                if (this.apkPath != null) {
                    File file = new File(this.apkPath);
                    if (file.exists())
                        file.delete();
                }

                if (this.showMsg && !isActivityGone()) {
                    Button button = findViewById(R.id.btnUpdate);
                    if (button != null) {
                        button.setText(getString(R.string.check_update));
                    }
                }
            } catch (Exception ignored) {
            }


        }
    }

    class StoryTask extends AsyncTask<String, Void, String> {
        String vodId;
        String story = "";

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... strArr) {
            String lang = "por";

            try {
                this.vodId = strArr[0];

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (findViewById(R.id.layoutOld).getVisibility() == View.VISIBLE) {
                            try {
                                showPoster(AppConfig.vodServerUrl + "/vod/files/" + StoryTask.this.vodId + "/poster.jpg");
                            } catch (Exception ignore) {
                            }
                        }
                    }
                });

                String savedLang = AppConfig.preferences.getString("subtitle_lang", "por");

                if (!savedLang.equals(""))
                    lang = savedLang;

                String info = loadInfo(buildInfoKey(this.vodId));
                String text;

                if (!info.equals("")) {
                    HashMap map = (JsonObject) new JsonParser().parse(info);

                    if (map == null)
                        return null;

                    text = map.get("descr").toString();
                } else {
                    // No cached info, fall back to the story text file in the subtitle language
                    text = downloadText(AppConfig.vodServerUrl + "/vod/files/" + this.vodId + "/story." + lang + ".txt");
                }

                this.story = text;
            } catch (Exception ignore) {
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (currentScreen == 7) {
                if (this.story != null)
                    descriptionView.setText(toSpanned(this.story));
                else
                    descriptionView.setText("");
            } else if (currentScreen == 2) {
                TextView storySeries = (TextView) findViewById(R.id.tvStorySeries);

                if (this.story != null)
                    storySeries.setText(toSpanned(this.story));
                else
                    storySeries.setText("");
            } else {
                if (this.story != null)
                    descriptionText.setText(this.story);
                else
                    descriptionText.setText("");
            }
        }
    }

}
