/*
 * Holds the state and callbacks for a VOD browsing screen: thirty genre rows described by parallel
 * arrays of view IDs, recycler views, adapters and item lists, plus executors that run the loading
 * tasks. The constructor only builds fields and callbacks. It binds DownloadService through a
 * ServiceConnection, tracks mounted storage through a broadcast receiver, sizes the poster grids
 * from measured widths, and prepares repeating sync and search runnables. fetchPage checks a
 * fetched page on a single worker thread and then passes it, with the pending playback fields, to
 * playVideo. searchBox, bottomLayout, progressBar, inputDialog, appConfig, appContext, both
 * executors and both grid managers are left unset here, so they must be assigned before any
 * callback that uses them runs.
 */
package com.jaltavan.vodauth;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import app.dialog.SettingsDialog;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import app.iptv.model.AccessCode;
import app.iptv.model.DownloadItem;
import app.iptv.model.ItemHolder;
import app.iptv.model.ListItem;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Implements ProgressListener so that onServiceConnected can register this activity with
 * DownloadService.setListener.
 */
public class MainActivity extends Activity implements DownloadService.ProgressListener
{
    EditText searchBox;
    LinearLayout bottomLayout;
    ThreadPoolExecutor backgroundExecutor;

    /**
     * Static, so every instance shares one column count; both layout listeners rewrite it as
     * available width divided by poster width.
     */
    public static int itemsPerPage;
    GridLayoutManager gridLayoutManager2;
    GridLayoutManager gridLayoutManager3;

    /**
     * Offset sent as startIndex in the search URL; searchRunnable resets it to 0 for every new
     * keyword.
     */
    int startIndex = 0;
    ArrayList<ListItem> filteredVods = new ArrayList<>();
    ArrayList<ListItem> allSeriesItems;
    /**
     * extraRowItemLists, extraRecyclers, extraRowAdapters and selectionFlags all have thirty
     * slots, one per genre row, indexed the same way.
     */
    ArrayList<VODItem>[] extraRowItemLists;
    RecyclerView[] extraRecyclers;
    private ThreadPoolExecutor cacheExecutor;
    private Handler uiHandler2;
    private Runnable refreshTask;
    boolean[] selectionFlags;
    VodPosterAdapter[] extraRowAdapters;
    RecyclerView detailRecycler;
    LoadChannelsTask downloadTask;
    ArrayList<DownloadItem> groupList;
    Handler handler;
    Runnable pendingRunnable2;
    SyncLinkTreeTask descriptionTask;
    ApiClient httpClient;
    ArrayList<String> downloadIds;

    public int currentScreen;
    public ArrayList<String> storagePaths;

    ArrayList<VODItem>[] bufferedItems;

    public AppConfig appConfig;
    MovieListLoadTask genreLoadTask;

    boolean detailsShown;
    private Context appContext;
    ArrayList<String> recentStrings = new ArrayList<>();
    int cacheExpire;
    int cacheExpireTxt;
    boolean cacheEnabled;
    ArrayList<ItemHolder> categories;
    ArrayList<ListItem> allCategories;
    ArrayList<String> allItemIds;
    ArrayList<AccessCode> codeList;
    ArrayList<VODItem>[] pendingItems;
    /**
     * rowViews, itemLists and pendingItems have fifteen slots, while bufferedItems has thirty.
     */
    RecyclerView[] rowViews = new RecyclerView[15];
    VodAdapter detailSource;
    ArrayList<VODItem>[] itemLists = new ArrayList[15];

    /**
     * pendingUrl, pendingMid, pendingTitle and pendingSubtitle start empty, and fetchPage reads
     * them when it calls playVideo after a page passes its checks.
     */
    String pendingUrl;
    String pendingMid;
    String pendingTitle;
    String pendingSubtitle;

    ArrayList<String> history = new ArrayList<>();
    /**
     * positions, prebufferTimeouts and connectTimeouts hold the container, title and recycler view
     * IDs for the same row at the same index, so index 5 means seriesGenre5 in all three.
     */
    int[] positions;
    int[] connectTimeouts;
    int[] prebufferTimeouts;
    RecyclerView listMovies;

    SQLiteDatabase readDb;
    ListPopupWindow listPopup;
    AlertDialog adDialog;
    private SettingsDialog inputDialog;
    public boolean statusFlag;

    BroadcastReceiver intentReceiver;
    /**
     * The media receiver synchronizes on this object, so the handling of mount and unmount
     * broadcasts never overlaps.
     */
    Boolean mountLock;
    final Handler uiHandler;
    private ProgressBar progressBar;
    UpdateTask bannerTask;
    boolean isBrazilLoaded;
    /**
     * True only between onServiceConnected and onServiceDisconnected.
     */
    boolean autoLogin;
    DownloadService downloadService;
    private ServiceConnection serviceConnection;

    boolean autoSave;

    /**
     * A single-thread executor, so fetchPage checks run one at a time in submission order.
     */
    private ExecutorService executor;

    String lastValue;
    long startTime;
    boolean hasFallback;

    private String currentHost;
    private long lastWebViewTime;
    private boolean hostReached;
    /**
     * fetchPage sets this back to 0 once a page passes every check.
     */
    private int retryCount;

    ViewTreeObserver.OnGlobalLayoutListener layoutOldListener;
    ViewTreeObserver.OnGlobalLayoutListener hotContentListener;

    Handler searchHandler;
    Runnable searchRunnable;

    CheckStreamTask pendingTask;
    private MainActivity activity;
    long sizeLimitBytes;


    public MainActivity() {
        new ArrayList<>();
        allSeriesItems = new ArrayList<>();
        allItemIds = new ArrayList<>();
        allCategories = new ArrayList<>();
        downloadIds = new ArrayList<>();
        // All three ID tables must list the same thirty rows in the same order, because code pairs
        // them by index.
        positions = new int[]{R.id.seriesGenre0, R.id.seriesGenre1, R.id.seriesGenre2, R.id.seriesGenre3,
                R.id.seriesGenre4, R.id.seriesGenre5, R.id.seriesGenre6, R.id.seriesGenre7,
                R.id.seriesGenre8, R.id.seriesGenre9, R.id.seriesGenre10, R.id.seriesGenre11,
                R.id.seriesGenre12, R.id.seriesGenre13, R.id.seriesGenre14, R.id.seriesGenre15,
                R.id.seriesGenre16, R.id.seriesGenre17, R.id.seriesGenre18, R.id.seriesGenre19,
                R.id.seriesGenre20, R.id.seriesGenre21, R.id.seriesGenre22, R.id.seriesGenre23,
                R.id.seriesGenre24, R.id.seriesGenre25, R.id.seriesGenre26, R.id.seriesGenre27,
                R.id.seriesGenre28, R.id.seriesGenre29};
        prebufferTimeouts = new int[]{R.id.seriesGenre0_title, R.id.seriesGenre1_title,
                R.id.seriesGenre2_title, R.id.seriesGenre3_title,
                R.id.seriesGenre4_title, R.id.seriesGenre5_title,
                R.id.seriesGenre6_title, R.id.seriesGenre7_title,
                R.id.seriesGenre8_title, R.id.seriesGenre9_title,
                R.id.seriesGenre10_title, R.id.seriesGenre11_title,
                R.id.seriesGenre12_title, R.id.seriesGenre13_title,
                R.id.seriesGenre14_title, R.id.seriesGenre15_title,
                R.id.seriesGenre16_title, R.id.seriesGenre17_title,
                R.id.seriesGenre18_title, R.id.seriesGenre19_title,
                R.id.seriesGenre20_title, R.id.seriesGenre21_title,
                R.id.seriesGenre22_title, R.id.seriesGenre23_title,
                R.id.seriesGenre24_title, R.id.seriesGenre25_title,
                R.id.seriesGenre26_title, R.id.seriesGenre27_title,
                R.id.seriesGenre28_title, R.id.seriesGenre29_title};
        connectTimeouts = new int[]{R.id.seriesGenre0_recyclerview,
                R.id.seriesGenre1_recyclerview,
                R.id.seriesGenre2_recyclerview,
                R.id.seriesGenre3_recyclerview,
                R.id.seriesGenre4_recyclerview,
                R.id.seriesGenre5_recyclerview,
                R.id.seriesGenre6_recyclerview,
                R.id.seriesGenre7_recyclerview,
                R.id.seriesGenre8_recyclerview,
                R.id.seriesGenre9_recyclerview,
                R.id.seriesGenre10_recyclerview,
                R.id.seriesGenre11_recyclerview,
                R.id.seriesGenre12_recyclerview,
                R.id.seriesGenre13_recyclerview,
                R.id.seriesGenre14_recyclerview,
                R.id.seriesGenre15_recyclerview,
                R.id.seriesGenre16_recyclerview,
                R.id.seriesGenre17_recyclerview,
                R.id.seriesGenre18_recyclerview,
                R.id.seriesGenre19_recyclerview,
                R.id.seriesGenre20_recyclerview,
                R.id.seriesGenre21_recyclerview,
                R.id.seriesGenre22_recyclerview,
                R.id.seriesGenre23_recyclerview,
                R.id.seriesGenre24_recyclerview,
                R.id.seriesGenre25_recyclerview,
                R.id.seriesGenre26_recyclerview,
                R.id.seriesGenre27_recyclerview,
                R.id.seriesGenre28_recyclerview,
                R.id.seriesGenre29_recyclerview};
        extraRecyclers = new RecyclerView[30];
        extraRowAdapters = new VodPosterAdapter[30];
        extraRowItemLists = new ArrayList[30];
        selectionFlags = new boolean[30];
        statusFlag = false;
        categories = new ArrayList<>();
        adDialog = null;
        downloadService = null;

        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The cast requires the binder to be DownloadService.LocalBinder; any other binder
                // type throws ClassCastException.
                DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
                downloadService = binder.getService();
                autoLogin = true;
                downloadService.setListener(MainActivity.this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the flag is cleared; downloadService keeps its last reference.
                autoLogin = false;
            }
        };

        groupList = new ArrayList<>();
        cacheExpire = 3600;
        detailsShown = false;
        isBrazilLoaded = false;
        autoSave = false;
        pendingItems = new ArrayList[15];
        bufferedItems = new ArrayList[30];
        // refreshTask hides progressBar, and this handler runs it on the main looper because view
        // changes must happen on the UI thread.
        uiHandler2 = new Handler(Looper.getMainLooper());
        refreshTask = new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.INVISIBLE);
            }
        };
        // The no-argument Handler binds to the looper of the thread that constructs the activity.
        handler = new Handler();

        // restarts the sync task and schedules itself again every 30 minutes
        pendingRunnable2 = new Runnable() {
            @Override
            public void run() {
                // Removing queued copies first means calling run early never leaves two 30-minute
                // chains alive.
                handler.removeCallbacks(pendingRunnable2);
                if (descriptionTask != null) {
                    descriptionTask.cancel(true);
                }
                // purge drops cancelled tasks from the executor queue so they do not wait ahead of
                // the new task.
                backgroundExecutor.purge();
                descriptionTask = new SyncLinkTreeTask();
                descriptionTask.executeOnExecutor(backgroundExecutor, "");
                handler.postDelayed(pendingRunnable2, 1800000L);
            }
        };
        cacheExpireTxt = 1800;
        cacheEnabled = true;
        currentScreen = 7;
        mountLock = Boolean.FALSE;
        storagePaths = new ArrayList<>();

        intentReceiver = new BroadcastReceiver() {
            // Field of the receiver, overwritten on every broadcast before the lock is taken.
            String path;

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                path = intent.getData().toString();
                path = path.replace("file://", "");
                synchronized (mountLock) {
                    if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                        boolean readOnly = intent.getBooleanExtra("read-only", false);
                        SystemProps.get("persist.sys.jaltavan.downpath", "");
                        // Further work happens only when addStoragePath returns true.
                        if(!addStoragePath(path))
                            return;
                        appConfig.onProgress(20002);
                        // The dialog is dismissed only when it is showing, which avoids dismissing
                        // a dialog that is not on screen.
                        if(!inputDialog.isShowing())
                            return;
                        inputDialog.dismiss();
                    } else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                        String downdir = SystemProps.get("persist.sys.jaltavan.downpath", "");
                        // When the unmounted volume is the configured download directory, the user
                        // gets a centred toast and the property is reset to empty.
                        if(path.equals(downdir)) {
                            Toast toaster = Toast.makeText(getApplicationContext(), getString(R.string.cache_removed), Toast.LENGTH_LONG);
                            toaster.setGravity(Gravity.CENTER, 0, 0);
                            toaster.show();
                            SystemProps.set("persist.sys.jaltavan.downpath", "");
                        }
                        // Unmount follows the same pattern as mount: stop unless removeStoragePath
                        // returns true, then close the dialog if it is showing.
                        if(!removeStoragePath(path))
                            return;
                        if(!inputDialog.isShowing())
                            return;
                        inputDialog.dismiss();
                    } else if(action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                        // Scanner-finished broadcasts are accepted but produce no action.
                        return;
                    }
                }
            }
        };

        lastValue = "";
        startTime = 0;
        hasFallback = true;
        pendingUrl = "";
        pendingMid = "";
        pendingTitle = "";
        pendingSubtitle = "";
        uiHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
        currentHost = "";
        lastWebViewTime = 0;
        hostReached = false;
        retryCount = 0;
        httpClient = null;
        codeList = new ArrayList<>();

        layoutOldListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Example: a 1280-pixel container with an 80-pixel visible letter list and a
                // 200-pixel poster gives (1280 - 80) / 200 = 6 columns.
                int parentwidth = findViewById(R.id.layoutOldContent).getMeasuredWidth();
                int parentheight = findViewById(R.id.layoutOldContent).getMeasuredHeight();
                int newitemsPerPage;

                if(findViewById(R.id.listviewLetter).getVisibility() == View.VISIBLE) {
                    parentwidth -= findViewById(R.id.listviewLetter).getMeasuredWidth();
                }

                int itemWidth = getResources().getDimensionPixelSize(R.dimen.voditem_poster_width);
                // A result of 0, such as before measurement when the width is 0, is ignored, so
                // itemsPerPage never drops to 0.
                if((newitemsPerPage = parentwidth/itemWidth) > 0) {
                    // The grid managers receive V2 calls only when the count changes, not on every
                    // layout pass.
                    if(itemsPerPage != newitemsPerPage) {
                        itemsPerPage = newitemsPerPage;
                        gridLayoutManager2.V2(itemsPerPage);
                        gridLayoutManager3.V2(itemsPerPage);
                    }
                }
            }
        };

        hotContentListener = new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Same calculation as layoutOldListener, but on the hot content container and
                // without subtracting a letter list.
                int parentwidth = findViewById(R.id.layoutLLHotContent).getMeasuredWidth();
                int parentheight = findViewById(R.id.layoutLLHotContent).getMeasuredHeight();
                int newitemsPerPage;

                int itemWidth = getResources().getDimensionPixelSize(R.dimen.voditem_poster_width);

                if((newitemsPerPage = parentwidth/itemWidth) > 0) {
                    if(itemsPerPage != newitemsPerPage) {
                        itemsPerPage = newitemsPerPage;
                        gridLayoutManager2.V2(itemsPerPage);
                        gridLayoutManager3.V2(itemsPerPage);
                    }
                }
            }
        };

        bannerTask = null;
        searchHandler = new Handler();

        // stores the keyword and starts a new search from the first result
        searchRunnable = new Runnable() {
            @Override
            public void run() {
                // The keyword is committed to preferences synchronously before the request is
                // built.
                String keyword = searchBox.getText().toString();
                AppConfig.editor.putString("keyword", keyword);
                AppConfig.editor.commit();
                ((TextView) findViewById(R.id.search_title))
                        .setText(getString(R.string.search) + " '" + keyword + "'");
                startIndex = 0;
                bottomLayout.setVisibility(View.INVISIBLE);
                // Each new search asks for the first 32 results starting at index 0.
                String url = AppConfig.baseUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + startIndex + "&maxCount=32";
                // Cancelling the previous task and purging the queue leaves only the latest
                // keyword's request pending.
                if (genreLoadTask != null) {
                    genreLoadTask.cancel(true);
                }
                cacheExecutor.purge();
                genreLoadTask = new MovieListLoadTask();
                // setAppend gets false because startIndex has just been reset to 0.
                genreLoadTask.setAppend(false);
                genreLoadTask.executeOnExecutor(cacheExecutor, url);
            }
        };
        pendingTask = null;
        // 52428800 is 50 × 1024 × 1024 bytes.
        sizeLimitBytes = 52428800L;
    }

    private void playAppearAnimation(View v)
    {
        // Reads appContext, so it must be set before this is called.
        AnimatorSet appearSet = (AnimatorSet) AnimatorInflater.loadAnimator(appContext, R.animator.appearset);
        appearSet.setTarget(v);
        appearSet.start();
    }

    /**
     * url passes through unescapeJson, and the result is treated as the page HTML; filename,
     * referer, pageno and duration are used only to report a failed check to onValidationFailed.
     */
    final void fetchPage(String url, String filename, String referer, String pageno, String duration)
    {
        // Once the executor is shut down, a call does nothing and no failure is reported.
        if(executor != null && !executor.isShutdown())
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        String html = unescapeJson(url);
                        // A result wrapped in quotes, such as "\"<html>...\"", loses its first and
                        // last character before the checks.
                        if (html != null && html.startsWith("\"") && html.endsWith("\""))
                            html = html.substring(1, html.length() - 1);
                        // A null or empty page fails at once, before the size check.
                        if (html == null || html.isEmpty()) {
                            onValidationFailed(referer, filename, pageno, duration, "HTML 데이터 공백");
                            return;
                        }

                        int minLimit = 5000;
                        // The limit counts UTF-8 bytes, not characters: 2000 Korean characters
                        // take 6000 bytes and pass, while 2000 ASCII characters fail.
                        int htmlLength = html.getBytes("UTF-8").length;
                        String stopreason = "";
                        if (htmlLength < minLimit) {
                            stopreason = "용량 미달 부실 데이터 (크기: " + htmlLength + " bytes)";
                            onValidationFailed(referer, filename, pageno, duration, stopreason);
                            return;
                        }
                        // Pages with gateway-error or AWS WAF titles are rejected even when they
                        // exceed the size limit.
                        if (html.contains("<title>504 Gateway") ||
                                html.contains("<title>502 Bad") ||
                                html.contains("AWS WAF")) {
                            stopreason = "서버 에러 페이지 반환 감지";
                            onValidationFailed(referer, filename, pageno, duration, stopreason);
                            return;
                        }

                        // Success resets retryCount and calls clearWebView before playVideo, which
                        // receives the current pending fields rather than values captured when
                        // fetchPage was called.
                        retryCount = 0;
                        clearWebView();
                        playVideo(pendingUrl, pendingMid, pendingTitle, pendingSubtitle, html);
                    } catch (final Exception e) {
                        // failures are ignored
                    }
                }
            });
    }

    private void playSelectAnimation(View v)
    {
        // A null view is skipped, and any failure to load or start the animator is caught, so
        // selection never throws.
        if(v != null) {
            try {
                AnimatorSet selectSet = (AnimatorSet) AnimatorInflater.loadAnimator(appContext, R.animator.selectset);
                if (selectSet != null) {
                    selectSet.setTarget(v);
                    selectSet.start();
                }
            }catch(Exception e) {
            }
        }
    }

}
