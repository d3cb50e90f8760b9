/*
 * Shows a video-on-demand screen made of up to MAX_ROW RecyclerView rows and a poster image, and
 * can swap to a PIN login screen when authentication fails. loadPoster works out which of three
 * layouts is visible, remembers the URL for that layout and loads it through Glide.
 * appendPendingItems moves staged items into a row's displayed list and refreshes that row.
 * showFailScreen replaces the content view and wires the PIN, promotion, update-check and QR-scan
 * buttons to background tasks on the activity's two executors. requestData makes one blocking
 * HTTPS request with device credentials and returns the body as text, or an empty string on any
 * failure, so it has to run off the UI thread.
 */
package com.jaltavan.vodauth;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import app.iptv.model.GroupItem;
import app.iptv.model.VodItem;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.google.zxing.integration.android.IntentIntegrator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.zip.GZIPInputStream;
import javax.net.ssl.HttpsURLConnection;
import app.ui.GenreAdapter2;
import ui.ItemAdapter;

import org.tukaani.xz.LZMAInputStream;

public class MainActivity extends Activity implements DownloadService.DownloadListener {

    /**
     * Number of content rows; rowViews, itemLists and pendingItems are all indexed from 0 to
     * MAX_ROW - 1.
     */
    private static final int MAX_ROW = 15;
    Button qrScanButton;
    ImageView posterView, imageNew, backdropView;
    ArrayList<VodItem> episodes;
    ArrayAdapter<String> genreAdapter;
    /**
     * One RecyclerView per row, paired by index with the list in itemLists that it displays.
     */
    RecyclerView[] rowViews = new RecyclerView[MAX_ROW];
    RecyclerView posterRecycler, detailRecycler;

    /**
     * Backing lists shown by each row; the array starts with every slot null, so a slot must hold
     * a list before appendPendingItems reaches it.
     */
    @SuppressWarnings("unchecked")
    ArrayList<VODItem>[] itemLists = new ArrayList[MAX_ROW];

    /**
     * Items waiting to replace a row's contents; appendPendingItems copies them and then empties
     * the entry. The array is not created here, so it must be assigned before appendPendingItems
     * runs.
     */
    ArrayList<VODItem>[] pendingItems;

    GridLayoutManager layoutManager;
    private LinearLayoutManager favLayout;

    private ProgressBar progressBar;

    public AppConfig appConfig;
    /**
     * Poster URLs last requested for each layout, as loadPoster sets and reads them: authToken for
     * layoutNew, posterUrlOld for layoutOld and cachedToken for layoutSeries.
     */
    String cachedToken, authToken, posterUrlOld;
    /**
     * Set to true once the fail screen is built, and back to false when a QR scan starts.
     */
    boolean loading = false;
    ArrayList<GroupItem> menuItems = new ArrayList<>();
    ArrayList<String> itemNames = new ArrayList<>();
    public PromoInfo detailDialog;

    GenreAdapter2 genreAdapter2;
    ItemAdapter itemAdapter;
    /**
     * Running background tasks are kept so they can be replaced or cancelled, as showFailScreen
     * does with bannerTask.
     */
    AuthCheckTask loadTask;
    LoadChannelsTask downloadTask;
    UpdateTask bannerTask;
    /**
     * cacheExecutor2 runs AuthCheckTask, and downloadExecutor runs UpdateTask.
     */
    private ThreadPoolExecutor cacheExecutor2, downloadExecutor;
    PlaylistLoadTask adultLoadTask;
    /**
     * Checks the layouts in the order layoutNew, layoutOld, layoutSeries and uses the first
     * visible one. A non-empty url is stored for that layout first; an empty url reloads the
     * stored one, so passing "" shows the last poster again. url must not be null.
     */
    private void loadPoster(String url) {
        // Glide refuses to start requests for a destroyed activity, so loading stops here once the
        // activity is finishing or gone.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (!url.isEmpty()) {
            if (findViewById(R.id.layoutNew).getVisibility() == View.VISIBLE) {
                authToken = url;
            }
            else if (findViewById(R.id.layoutOld).getVisibility() == View.VISIBLE) {
                posterUrlOld = url;
            }
            else if (findViewById(R.id.layoutSeries).getVisibility() == View.VISIBLE) {
                cachedToken = url;
            }
        }

        String poster = null;
        ImageView imageView = null;

        // Chooses the stored URL and the target view; if none of the layouts is visible, both stay
        // null and nothing is loaded.
        if (findViewById(R.id.layoutNew).getVisibility() == View.VISIBLE) {
            poster = authToken;
            imageView = imageNew;
        } else if (findViewById(R.id.layoutOld).getVisibility() == View.VISIBLE) {
            poster = posterUrlOld;
            imageView = posterView;
        } else if (findViewById(R.id.layoutSeries).getVisibility() == View.VISIBLE) {
            poster = cachedToken;
            imageView = backdropView;
        }

        if (imageView != null && poster != null && !poster.isEmpty()) {
            // The imageNew view is sized to the full screen height and two thirds of its width. On
            // a 1920x1080 display it becomes 1280 by 1080, and Glide decodes the poster at that
            // size rather than at the source size.
            int dWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
            int dHeight = Resources.getSystem().getDisplayMetrics().heightPixels;
            ViewGroup.LayoutParams params = imageNew.getLayoutParams();
            params.height = dHeight;
            params.width = dWidth * 2 / 3;
            imageNew.setLayoutParams(params);
            // RGB_565 takes two bytes per pixel instead of four. skipMemoryCache keeps large
            // posters out of the memory cache while the disk cache still serves repeat loads. A
            // failed load shows the movie backdrop drawable.
            RequestOptions requestOptions = new RequestOptions()
                    .format(DecodeFormat.PREFER_RGB_565)
                    .error(R.drawable.vod_back_image_movie)
                    .override(params.width, dHeight)
                    .dontAnimate()
                    .centerCrop();
            Glide.with(this)
                    .load(poster)
                    .apply(requestOptions)
                    .transition(DrawableTransitionOptions.withCrossFade(300))
                    .skipMemoryCache(true)
                    .diskCacheStrategy(DiskCacheStrategy.AUTOMATIC)
                    .centerCrop()
                    .into(imageView);
        }
    }

    /**
     * Does nothing when the row has no pending items. Otherwise it shows the progress bar, swaps
     * the row's contents and restarts the refresh timer; the adapter notification is posted to the
     * row's view so it runs on that view's message queue.
     */
    private void appendPendingItems(final int rowIndex) {
        if (pendingItems[rowIndex] != null && !pendingItems[rowIndex].isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            // Clearing first leaves the row holding exactly the pending items, not old and new
            // items mixed.
            itemLists[rowIndex].clear();
            itemLists[rowIndex].addAll(pendingItems[rowIndex]);
            // With the staged list emptied, a second call before new items arrive changes nothing.
            pendingItems[rowIndex].clear();
            rowViews[rowIndex].post(() -> notifyAdapter(rowIndex));
            restartRefreshTimer();
        }
    }
    /**
     * After setContentView, views from the main layout can no longer be found. A failCode of ""
     * shows no message; any other code is turned into text by appConfig.getErrorMessage and shown
     * both as a centred toast and in failmsg2.
     */
    private void showFailScreen(String failCode) {

        setContentView(R.layout.vod_activity_main_fail_dark);
        final EditText pinField = (EditText) findViewById(R.id.pin);
        pinField.setText(appConfig.getAuthId());

        // Asks for the soft keyboard on every focus change of the PIN field, whether focus is
        // gained or lost.
        pinField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinField, 0);
            }
        });

        final Button button = (Button) findViewById(R.id.btnAuth);
        button.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                else {
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });

        // Stores the typed PIN, even when it is empty, clears the auth status and starts a fresh
        // AuthCheckTask in "normal" mode.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String pin = pinField.getText().toString();
                appConfig.setPin(pin);
                appConfig.setAuthStatus(false);
                loadTask = new AuthCheckTask();
                loadTask.executeOnExecutor(cacheExecutor2, "normal");
            }
        });

        final Button btnPromotion = (Button) findViewById(R.id.btnPromotion);
        btnPromotion.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                else {
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });

        // Logs in with the promotion PIN from the system properties in "promotion" mode, ignoring
        // the typed PIN.
        btnPromotion.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                appConfig.setPin(appConfig.sysProps.getPromotionPin());
                appConfig.setAuthStatus(false);
                loadTask = new AuthCheckTask();
                loadTask.executeOnExecutor(cacheExecutor2, "promotion");
            }
        });

        // The promotion button's layout is shown only when a promotion PIN is configured.
        if (!appConfig.sysProps.getPromotionPin().equals("")) {
            View btnPromotionLayout = findViewById(R.id.layoutBtnPromotion);
            btnPromotionLayout.setVisibility(View.VISIBLE);
        }
        final Button btnUpdate = (Button) findViewById(R.id.btnUpdate);

        // Set Listeners
        if (btnUpdate != null) {
            btnUpdate.setText(getString(R.string.check_update));
            btnUpdate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    v.setBackgroundResource(
                            hasFocus
                                    ? R.drawable.white_rectangle_selector
                                    : R.drawable.button_border);
                }
            });
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Example: with the last check at 1000 s and now 1130 s, diff is 130, minutes
                    // is 2 and the toast reports 3 minutes left. Math.abs also handles a clock
                    // that was set backwards.
                    long currentTime = System.currentTimeMillis() / 1000;
                    long lastUpdateChecked = AppConfig.sharedPrefs.getLong("last_update_checked", 0);
                    long diff = currentTime - lastUpdateChecked;

                    // At most one update check every 5 minutes
                    if (Math.abs(diff) >= 300) {
                        // The timestamp is saved before the check starts, so further clicks in the
                        // next five minutes are refused even if this check fails.
                        AppConfig.prefsEditor.putLong("last_update_checked", currentTime);
                        AppConfig.prefsEditor.commit();
                        findViewById(R.id.layout_progress_login).setVisibility(View.VISIBLE);

                        // Any earlier UpdateTask is cancelled and cancelled work is purged from
                        // the executor queue before the new task starts.
                        if (bannerTask != null){
                            bannerTask.cancel(true);
                        }
                        downloadExecutor.purge();
                        bannerTask = new UpdateTask();
                        bannerTask.executeOnExecutor(downloadExecutor, "showMsg");
                    } else {
                        long minutes = Math.abs(diff) / 60;
                        long timeLeft = 5 - minutes;

                        // Here abs(diff) is under 300, so minutes is 0 to 4 and timeLeft ends up
                        // between 1 and 5, which is the count passed to the plural string.
                        if (timeLeft < 1) {
                            timeLeft = 1;
                        }

                        if (timeLeft > 5) {
                            timeLeft = 5;
                        }

                        Resources res = getResources();
                        String plural = res.getQuantityString(R.plurals.check_update_later, (int) timeLeft, (int) timeLeft);
                        Toast toast = Toast.makeText(MainActivity.this, plural, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                }
            });
        }

        if (!failCode.equals("")) {
            String msg = appConfig.getErrorMessage(failCode);
            Toast toast = Toast.makeText(this, msg, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            final TextView failMsg = (TextView) findViewById(R.id.failmsg2);
            failMsg.setText(msg);
        }

        // Resets loading and opens the ZXing scanner for QR codes only, in any orientation and
        // without a beep.
        qrScanButton = ((Button) findViewById(R.id.btnQRScan));
        qrScanButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                loading = false;
                IntentIntegrator intentIntegrator = new IntentIntegrator(MainActivity.this);
                intentIntegrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                intentIntegrator.setPrompt(getString(R.string.scan_qr));
                intentIntegrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
                intentIntegrator.setBeepEnabled(false);
                intentIntegrator.setOrientationLocked(false);
                intentIntegrator.initiateScan();
            }
        });
        refreshCodeList();

        loading = true;
        pinField.requestFocus();
    }

    /**
     * Sends one HTTPS request to the address that appConfig.decodeValue produces from re. It uses
     * POST with data as the JSON body when data is non-null, and GET otherwise. Returns the body
     * of a 200 response as text, or "" for any other status or any exception, so callers cannot
     * tell an empty body from a failure. A non-null token is sent in the access-token header.
     */
    private String requestData(String re, byte[] data, boolean decode, String token) {
        String result = "";

        long timeStarted = System.currentTimeMillis() / 1000;

        HttpsURLConnection urlConnection;
        try {
            String urlString = appConfig.decodeValue(re);
            URL url = new URL(urlString);
            boolean isProxyEnabled = MyApplicationMain.isProxyModeEnabled();
            // In proxy mode the connection goes through a local SOCKS proxy on
            // MyApplicationMain.proxyPort.
            if (isProxyEnabled) {
                Proxy SOCKSProxy = new Proxy(Proxy.Type.SOCKS, new InetSocketAddress("127.0.0.1", MyApplicationMain.proxyPort));
                urlConnection = (HttpsURLConnection) url.openConnection(SOCKSProxy);
            } else
                urlConnection = (HttpsURLConnection) url.openConnection();

            urlConnection.setConnectTimeout(AppConfig.connectTimeoutMs);
            urlConnection.setReadTimeout(AppConfig.readTimeoutMs);
            // Basic auth carries the default device id in base64. NO_WRAP matters because a
            // wrapped value would put a newline inside the header.
            String loginCombination = appConfig.getDefaultDeviceId();
            String basicAuth = "Basic " + Base64.encodeToString(loginCombination.getBytes("UTF-8"), Base64.NO_WRAP);
            String language;
            Locale currentLocale = Locale.getDefault();
            // toLanguageTag needs API 21; older devices send only the language code, for example
            // "en" instead of "en-US".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                language = currentLocale.toLanguageTag();
            } else {
                language = currentLocale.getLanguage();
            }

            // One update host uses appConfig.sslContext when it is set and the platform default
            // otherwise. Every other URL uses AppConfig's shared SSL context and hostname
            // verifier.
            if (urlString.contains("https://update.example")) {
                if (appConfig.sslContext != null) {
                    urlConnection.setSSLSocketFactory(appConfig.sslContext.getSocketFactory());
                }
            } else {
                urlConnection.setSSLSocketFactory(AppConfig.getSslContext().getSocketFactory());
                urlConnection.setHostnameVerifier(AppConfig.getHostnameVerifier());
            }
            urlConnection.setRequestProperty("Authorization", basicAuth);
            urlConnection.setRequestProperty("User-Agent", AppConfig.getDeviceKey());
            urlConnection.setRequestProperty("Accept-Language", language);
            if (token != null) {
                urlConnection.setRequestProperty("access-token", token);
            }
            urlConnection.setRequestProperty("Host", url.getHost());
            if (data != null) {
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                urlConnection.setRequestProperty("Content-Length", String.valueOf(data.length));
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(data);
            } else {
                urlConnection.setRequestMethod("GET");
            }
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpsURLConnection.HTTP_OK) {

                long oldLastModified = urlConnection.getLastModified() / 1000;
                // A non-empty "r" response header is stored in appConfig.lastError.
                String resourceName = urlConnection.getHeaderField("r");
                if (resourceName != null && !resourceName.isEmpty()) {
                    appConfig.lastError = resourceName;
                }

                StringBuilder sb = new StringBuilder();
                int fileSize = urlConnection.getContentLength();

                byte[] buffer = new byte[512 * 1000];
                int len1;
                InputStream is;

                // Decompress the body according to the file extension
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                // The URL suffix decides decompression: gzip for ".gz", the xz library's LZMA
                // reader for ".lzma", and raw bytes otherwise. The whole body is collected in
                // memory, read in chunks of up to 512,000 bytes.
                if (urlString.endsWith(".gz")) {
                    is = new GZIPInputStream(urlConnection.getInputStream());
                    while ((len1 = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len1);
                    }
                    is.close();
                } else if (urlString.endsWith(".lzma")) {
                    is = new LZMAInputStream(urlConnection.getInputStream());
                    while ((len1 = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len1);
                    }
                    is.close();
                } else {
                    is = new BufferedInputStream(urlConnection.getInputStream());
                    while ((len1 = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len1);
                    }
                    is.close();
                }
                // With decode set, the raw bytes go to AppConfig.getLabelForType with type 0;
                // without it, os.toString() decodes them with the platform default charset.
                if (decode) {
                    sb.append(AppConfig.getLabelForType(0, os.toByteArray()));
                }
                else {
                    sb.append(os.toString());
                }
                os.close();
                result = sb.toString();

            }
            urlConnection.disconnect();
        } catch (Exception e) {
            result = "";
        }

        return result;
    }
}
