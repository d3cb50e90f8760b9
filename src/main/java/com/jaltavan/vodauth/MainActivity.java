/*
 * Holds the state of one Android screen that shows video-on-demand content: many poster rows, each
 * with a RecyclerView, a VodPosterAdapter, a layout manager and lists of items and ids, plus list
 * views, dialogs, background tasks, thread pools and two SQLCipher database handles. The class
 * also acts as a DownloadService.DownloadListener, so download callbacks arrive on the activity
 * itself. A nested focus listener plays a selection animation on focused views. The static
 * initializer sets the class-wide log tag, page size and active section once, when the class
 * loads.
 */
package com.jaltavan.vodauth;

import android.Manifest;
import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.util.TypedValue;
import android.util.Xml;
import android.view.Choreographer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import okhttp3.OkHttpClient;
import app.dialog.AudioSelectDialog;
import app.dialog.EpisodeDialog;
import app.dialog.LinkTreeDialog;
import app.dialog.SeriesMoreDialog;
import app.dialog.SettingsDialog;
import app.dialog.VodMenuDialog;
import app.iptv.model.AccessCode;
import app.iptv.model.BannerItem;
import app.iptv.model.CacheEntry;
import app.iptv.model.DownloadItem;
import app.iptv.model.GroupItem;
import app.iptv.model.HostCert;
import app.iptv.model.ItemHolder;
import app.iptv.model.VodItem;
import app.iptv.model.MediaItem2;
import app.iptv.model.SeasonItem;
import app.iptv.model.ListItem;
import app.ui.CacheDbHelper;
import app.ui.CodeAdapter;
import app.ui.CryptoUtils;
import app.ui.GenreAdapter2;
import app.ui.LetterAdapter;
import app.ui.LoadingDialog;
import app.ui.PopupItemAdapter;
import app.ui.SearchDialog;
import app.ui.SeasonAdapter;
import app.ui.SortAdapter;
import app.ui.WorldCupDialog;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.widget.MyListView;
import app.iptv.model.LinkItem;
import okhttp3.Request;
import okhttp3.Response;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import app.iptv.model.VodItem;
import net.sqlcipher.database.SQLiteDatabase;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.tukaani.xz.LZMAInputStream;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Type;
import org.xml.sax.InputSource;
import org.xmlpull.v1.XmlPullParser;
import app.ui.DownloadAdapter;

/**
 * Because it implements DownloadService.DownloadListener, this class must provide every callback
 * that interface declares, and the service can report to the activity directly.
 */
public class MainActivity extends Activity implements DownloadService.ProgressListener
{
    /**
     * Focus handler that reads the outer activity and appContext fields, so both must be assigned
     * before it is attached to a view. Both branches set the same transparent background, so focus
     * shows through playSelectAnimation rather than a color change, and losing focus only restores
     * that background.
     */
    private class FocusHighlightListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                view.setBackgroundColor(activity.getResources().getColor(com.jaltavan.iptvauth.R.color.transparent));
                playSelectAnimation(view);

                // Only while isFilterReady returns true, a new AnimatorSet is inflated from the
                // appearset resource on every focus gain and started, and
                // setCancelRequested(false) then clears the cancel request. When it returns false,
                // focus plays only the select animation.
                if (isFilterReady()) {
                    AnimatorSet animator = (AnimatorSet) AnimatorInflater.loadAnimator(appContext, com.jaltavan.iptvauth.R.animator.appearset);
                    animator.start();
                    setCancelRequested(false);
                }
            } else {
                view.setBackgroundColor(activity.getResources().getColor(com.jaltavan.iptvauth.R.color.transparent));
            }
        }
    }

    /**
     * Static and final, so it gets its single value in the static initializer at the end of the
     * class rather than here.
     */
    static final String logTag;
    /**
     * Public, static and mutable: one value is shared by every instance and by any code that
     * writes it. It starts at 4, set in the static initializer.
     */
    public static int itemsPerPage;
    /**
     * Boxed Integer, so it can hold null as well as a number. It starts at 18 from the static
     * initializer and, being static, lasts as long as the class stays loaded.
     */
    public static Integer activeSectionId;

    ArrayList<CacheEntry> categories;
    RecyclerView ninthRecycler;
    LoadChannelsTask channelsTask;
    private SettingsDialog settingsDialog;
    ItemAdapter tenthAdapter;
    ListPopupWindow listPopup;
    RecyclerView firstRecycler;
    LinearLayoutManager tenthLayoutManager;
    CodeAdapter codeAdapter;
    ItemAdapter firstAdapter;
    RecyclerView eleventhRecycler;
    ArrayList<ListItem> firstItems;
    ItemAdapter eleventhAdapter;
    private LinearLayoutManager firstLayoutManager;
    boolean detailsShown;
    PopupItemAdapter guideAdapter;
    LinearLayoutManager eleventhLayoutManager;
    RecyclerView secondRecycler;
    MyListView channelListView;
    ItemAdapter secondAdapter;
    RecyclerView twelfthRecycler;
    private TextView descriptionText;
    ArrayList<ListItem> secondItems;
    ItemAdapter twelfthAdapter;
    TextView descriptionView;
    private LinearLayoutManager secondLayoutManager;
    TextView storyView;
    LinearLayoutManager twelfthLayoutManager;
    MyListView seasonList;
    WebView webView;
    RecyclerView thirdRecycler;
    ItemAdapter thirdAdapter;
    ArrayList<ListItem> thirdItems;
    MyListView letterList;
    private LinearLayoutManager thirdLayoutManager;
    public RecyclerView catalogRecycler;
    GridLayoutManager catalogLayoutManager;
    Runnable refreshTask;
    RecyclerView fourthRecycler;
    VodAdapter catalogAdapter;
    ItemAdapter fourthAdapter;
    public MyListView categoryList;
    ArrayList<ListItem> fourthItems;
    private LinearLayoutManager fourthLayoutManager;
    MyListView bannerList;
    MyListView codeListView;
    RecyclerView fifthRecycler;
    ArrayList<BannerItem> banners;
    private ProgressBar progressBar;
    MyListView linkList;
    ItemAdapter fifthAdapter;
    private boolean hasFallback;
    ArrayList<ListItem> fifthItems;
    Spinner genreSpinner;
    private MovieListLoadTask movieListTask;
    private LinearLayoutManager fifthLayoutManager;
    ArrayList<String> genreNames;
    private ParseAndPlayTask parseAndPlayTask;
    ArrayAdapter<String> genreAdapter;
    CheckStreamTask checkStreamTask;
    RecyclerView sixthRecycler;
    MyListView listView;
    private DetailLoadTask listLoadTask;
    /**
     * Context used by the focus listener to inflate animators. It has no initializer, so it is
     * null until assigned.
     */
    private Context appContext;
    ItemAdapter sixthAdapter;
    private ItemLoadTask itemLoadTask;
    /**
     * Back-reference used by the nested focus listener to reach resources. Like appContext, it is
     * null until assigned.
     */
    private MainActivity activity;
    ArrayList<ListItem> sixthItems;
    ArrayList<ListItem> channelList;
    /**
     * One of several thread pools declared here. None is created in these declarations, so each
     * stays null until assigned.
     */
    private ThreadPoolExecutor loadExecutor;
    PopupWindow helpPopup;
    public AuthManager appConfig;
    private LinearLayoutManager sixthLayoutManager;
    RecyclerView episodesRecycler;
    private ResolveAndPlayTask resolveAndPlayTask;
    private ThreadPoolExecutor idleExecutor;
    CacheDbHelper dbHelper;
    RecyclerView seventhRecycler;
    ArrayList<SeasonItem> seasonEntries;
    private SyncLinkTreeTask syncLinkTreeTask;
    /**
     * SQLCipher handle kept separately from dbHelper. This handle and readDb both start as null.
     */
    SQLiteDatabase writeDb;
    ItemAdapter seventhAdapter;
    AdultVodAdapter episodesAdapter;
    SQLiteDatabase readDb;
    ArrayList<ListItem> seventhItems;
    GridLayoutManager episodesLayoutManager;
    String authToken;
    private LinearLayoutManager seventhLayoutManager;
    MovieListLoadTask genreLoadTask;
    LoadingDialog progressDialog;
    RecyclerView eighthRecycler;
    EditText searchBox;
    boolean podcastShown;
    ItemAdapter eighthAdapter;
    LinearLayout bottomLayout;
    ArrayList<ListItem> eighthItems;
    LinearLayout containerLayout;
    private LinearLayoutManager eighthLayoutManager;
    private ThreadPoolExecutor genreExecutor;
    public PromoInfo detailDialog;
    ThreadPoolExecutor taskExecutor;
    private SearchDialog searchDialog;
    VodMenuDialog vodMenuDialog;
    AudioSelectDialog audioDialog;
    SeriesMoreDialog seriesMoreDialog;
    EpisodeDialog episodeDialog;
    LinkTreeDialog linkTreeDialog;
    ImageView posterView;
    private ThreadPoolExecutor listExecutor;
    String posterUrl;
    private ThreadPoolExecutor seasonExecutor;
    ImageView backdropView;
    RecyclerView ninthRecyclerView;
    private ThreadPoolExecutor searchExecutor;
    String backdropUrl;
    ItemAdapter ninthAdapter;
    private ThreadPoolExecutor detailExecutor;
    ArrayAdapter<SeasonItem> seasonAdapter;
    ImageView imageNew;
    private ThreadPoolExecutor channelExecutor;
    String imageUrl;
    LinearLayoutManager ninthLayoutManager;
    private ThreadPoolExecutor bannerExecutor;
    ArrayList<SeasonItem> seasonItems;
    Button qrScanButton;
    UpdateTask updateTask;
    boolean loading = false;
    /**
     * Created empty with the instance, so callers can add to it at once. List fields below that
     * have no initializer start as null instead.
     */
    ArrayList<CacheEntry> results = new ArrayList<>();
    String baseUrl = "";
    int pageIndex = 0;
    public EditText inputField=null;
    /**
     * The final reference fixes this five-element array for the instance's lifetime, but its
     * elements, which start as null, can still be written. Any index outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    final String[] slots = new String[5];
    /**
     * Boxed Integer starting at 0. It is unboxed for arithmetic and, unlike a primitive int, can
     * hold null once assigned.
     */
    private Integer currentIndex = 0;
    /**
     * Boxed Boolean that has a value from construction, unlike mountLock further down.
     */
    Boolean active = Boolean.TRUE;
    /**
     * Id lists for the first, second, third, fifth and seventh rows are created empty here.
     * eleventhIds and twelfthIds are left null until assigned.
     */
    ArrayList<String> firstIds = new ArrayList<>();
    ArrayList<String> secondIds = new ArrayList<>();
    ArrayList<String> thirdIds = new ArrayList<>();
    ArrayList<String> fifthIds = new ArrayList<>();
    ArrayList<String> seventhIds = new ArrayList<>();
    // View ids of the fifteen trend rows, their titles and their lists
    int[] trendIds = {com.jaltavan.iptvauth.R.id.trend0, com.jaltavan.iptvauth.R.id.trend1,
            com.jaltavan.iptvauth.R.id.trend2, com.jaltavan.iptvauth.R.id.trend3, com.jaltavan.iptvauth.R.id.trend4,
            com.jaltavan.iptvauth.R.id.trend5, com.jaltavan.iptvauth.R.id.trend6, com.jaltavan.iptvauth.R.id.trend7,
            com.jaltavan.iptvauth.R.id.trend8, com.jaltavan.iptvauth.R.id.trend9, com.jaltavan.iptvauth.R.id.trend10,
            com.jaltavan.iptvauth.R.id.trend11, com.jaltavan.iptvauth.R.id.trend12, com.jaltavan.iptvauth.R.id.trend13,
            com.jaltavan.iptvauth.R.id.trend14};
    /**
     * Parallel to trendIds: index i in each of the three id arrays names a part of the same trend
     * row. An entry added or removed in one array must change at the same position in all three.
     */
    int[] trendTitleIds = {com.jaltavan.iptvauth.R.id.trend0_title, com.jaltavan.iptvauth.R.id.trend1_title,
            com.jaltavan.iptvauth.R.id.trend2_title, com.jaltavan.iptvauth.R.id.trend3_title,
            com.jaltavan.iptvauth.R.id.trend4_title, com.jaltavan.iptvauth.R.id.trend5_title,
            com.jaltavan.iptvauth.R.id.trend6_title, com.jaltavan.iptvauth.R.id.trend7_title,
            com.jaltavan.iptvauth.R.id.trend8_title, com.jaltavan.iptvauth.R.id.trend9_title,
            com.jaltavan.iptvauth.R.id.trend10_title, com.jaltavan.iptvauth.R.id.trend11_title,
            com.jaltavan.iptvauth.R.id.trend12_title, com.jaltavan.iptvauth.R.id.trend13_title,
            com.jaltavan.iptvauth.R.id.trend14_title};
    int[] trendRecyclerIds = {com.jaltavan.iptvauth.R.id.trend0_recyclerview, com.jaltavan.iptvauth.R.id.trend1_recyclerview,
            com.jaltavan.iptvauth.R.id.trend2_recyclerview, com.jaltavan.iptvauth.R.id.trend3_recyclerview,
            com.jaltavan.iptvauth.R.id.trend4_recyclerview, com.jaltavan.iptvauth.R.id.trend5_recyclerview,
            com.jaltavan.iptvauth.R.id.trend6_recyclerview, com.jaltavan.iptvauth.R.id.trend7_recyclerview,
            com.jaltavan.iptvauth.R.id.trend8_recyclerview, com.jaltavan.iptvauth.R.id.trend9_recyclerview,
            com.jaltavan.iptvauth.R.id.trend10_recyclerview, com.jaltavan.iptvauth.R.id.trend11_recyclerview,
            com.jaltavan.iptvauth.R.id.trend12_recyclerview, com.jaltavan.iptvauth.R.id.trend13_recyclerview,
            com.jaltavan.iptvauth.R.id.trend14_recyclerview};
    /**
     * Sized 15 to match the three id arrays above. Position i holds the view, adapter, item list
     * and flag of trend row i, so a longer id array would index past the end of these.
     */
    RecyclerView[] rowViews = new RecyclerView[MAX_ROW];
    ItemAdapter[] adapters = new ItemAdapter[MAX_ROW];
    /**
     * A generic array has to be built with the raw ArrayList type, which makes this an unchecked
     * assignment. Every slot starts as null, not as an empty list.
     */
    ArrayList<ListItem>[] itemLists = new ArrayList[MAX_ROW];
    /**
     * All fifteen flags start false.
     */
    boolean[] flags = new boolean[MAX_ROW];
    /**
     * The ninth and tenth rows get their lists at construction, while the eleventh and twelfth
     * rows below do not.
     */
    ArrayList<ListItem> ninthItems = new ArrayList<>();
    ArrayList<String> ninthIds = new ArrayList<>();
    ArrayList<ListItem> tenthItems = new ArrayList<>();
    ArrayList<ListItem> eleventhItems;
    ArrayList<String> eleventhIds;
    ArrayList<ListItem> twelfthItems;
    ArrayList<String> twelfthIds;
    /**
     * The extra-row arrays mirror the trend arrays but have no initializer. Each stays null until
     * assigned, and its length is fixed wherever that happens.
     */
    int[] extraRowIds;
    int[] extraTitleIds;
    int[] extraRecyclerIds;
    RecyclerView[] extraRecyclers;
    ItemAdapter[] extraRowAdapters;
    ArrayList<ListItem>[] extraRowItemLists;
    boolean[] extraRowFlags;
    public boolean autoSave;
    ArrayList<AccessCode> codeList;
    AlertDialog adDialog;
    DownloadService downloadService;
    private ServiceConnection serviceConnection;
    ArrayList<BannerItem> downloads;
    int idCacheDB;
    boolean hiddenShown;
    boolean dbUpdated;
    boolean autoLogin;
    /**
     * No initializer: both this array and each list inside it must be created before use. The same
     * holds for pendingItems.
     */
    ArrayList<ListItem>[] bufferedItems;
    ArrayList<ListItem>[] pendingItems;
    Handler uiHandler;
    Runnable pendingRunnable;
    Handler searchHandler;
    Runnable searchRunnable;
    int cacheExpireTxt;
    boolean searchActive;
    public int currentScreen;
    /**
     * Boxed Boolean with no initializer, so it starts as null rather than false.
     */
    Boolean mountLock;
    public ArrayList<String> storagePaths;
    BroadcastReceiver mountReceiver;
    String cacheDir;
    long storageId;
    boolean pendingPlay;
    String pendingUrl;
    String pendingMid;
    String pendingSubtitle;
    String pendingTitle;
    /**
     * A final instance field with no initializer, so every constructor must assign it exactly
     * once. It cannot be replaced after that.
     */
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ThreadPoolExecutor fetchExecutor;
    private String currentHost;
    private long lastCheckTime;
    private boolean hostReached;
    private int retryCount;
    OkHttpClient httpClient;
    ArrayList<LinkItem> links;
    ViewTreeObserver.OnGlobalLayoutListener hotContentListener;
    ViewTreeObserver.OnGlobalLayoutListener layoutOldListener;
    DetailLoadTask detailLoadTask;
    Handler handler;
    Runnable cacheTimer;
    long startTime;

    static {
        // Runs once when the class is initialized, before any instance exists, and sets the log
        // tag, page size and active section. Later writes to the two public statics replace these
        // values for every instance.
        logTag = "MainActivity";
        itemsPerPage = 4;
        activeSectionId = 18;
    }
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

    ThreadPoolExecutor backgroundExecutor;
    GridLayoutManager gridLayoutManager2;
    GridLayoutManager gridLayoutManager3;

    /**
     * Offset sent as startIndex in the search URL; searchRunnable resets it to 0 for every new
     * keyword.
     */
    int startIndex = 0;
    ArrayList<ListItem> filteredVods = new ArrayList<>();
    ArrayList<ListItem> allSeriesItems;
    private ThreadPoolExecutor cacheExecutor;
    private Handler uiHandler2;
    boolean[] selectionFlags;
    RecyclerView detailRecycler;
    LoadChannelsTask downloadTask;
    ArrayList<DownloadItem> groupList;
    Runnable pendingRunnable2;
    SyncLinkTreeTask descriptionTask;
    ArrayList<String> downloadIds;
    ArrayList<String> recentStrings = new ArrayList<>();
    int cacheExpire;
    boolean cacheEnabled;
    ArrayList<ListItem> allCategories;
    ArrayList<String> allItemIds;
    VodAdapter detailSource;

    ArrayList<String> history = new ArrayList<>();
    /**
     * positions, prebufferTimeouts and connectTimeouts hold the label, section and recycler view
     * IDs for the same row at the same index, so index 5 means seriesGenre5 in all three.
     */
    int[] positions;
    int[] connectTimeouts;
    int[] prebufferTimeouts;
    RecyclerView listMovies;
    private SettingsDialog inputDialog;
    public boolean statusFlag;

    BroadcastReceiver intentReceiver;
    UpdateTask bannerTask;
    boolean isBrazilLoaded;

    /**
     * A single-thread executor, so fetchPage checks run one at a time in submission order.
     */
    private ExecutorService executor;

    String lastValue;
    private long lastWebViewTime;

    CheckStreamTask pendingTask;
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
        extraRowAdapters = new ItemAdapter[30];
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
        pendingItems = new ArrayList[MAX_ROW];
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
                        gridLayoutManager2.setSpanCount(itemsPerPage);
                        gridLayoutManager3.setSpanCount(itemsPerPage);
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
                        gridLayoutManager2.setSpanCount(itemsPerPage);
                        gridLayoutManager3.setSpanCount(itemsPerPage);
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
                AuthManager.prefsEditor.putString("keyword", keyword);
                AuthManager.prefsEditor.commit();
                ((TextView) findViewById(R.id.search_title))
                        .setText(getString(R.string.search) + " '" + keyword + "'");
                startIndex = 0;
                bottomLayout.setVisibility(View.INVISIBLE);
                // Each new search asks for the first 32 results starting at index 0.
                String url = AuthManager.primaryServerUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + startIndex + "&maxCount=32";
                // Cancelling the previous task and purging the queue leaves only the latest
                // keyword's request pending.
                if (searchTask != null) {
                    searchTask.cancel(true);
                }
                cacheExecutor.purge();
                searchTask = new LoadChannelsTask();
                // The search typed in the box keeps the focus there while its results arrive.
                searchTask.setFocusOnLoad(false);
                searchTask.executeOnExecutor(cacheExecutor, url);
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
    MyListView listView2;
    LinearLayoutManager layoutManager2;

    app.dialog.LinkTreeDialog accountInfo;
    SeriesMoreDialog authStore;
    RecyclerView detailRowView;

    LinearLayoutManager mainLayoutManager;
    LinearLayoutManager allSeriesLayoutManager;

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
        Request request =
                new Request.Builder()
                        .url("https://dns.google/resolve?name="+domain+"&type=A")
                        .header("User-Agent", MyApplicationMain.getUserAgent())
                        .build();
        String ipAddress, resolvedIp = domain;
        int attempts;
        Response response = null;
        try {
            response = httpClient.newCall(request).execute();
            if (response.code() == 200) {
                String json = response.body().string();
                JSONParser jp = new JSONParser();
                JSONObject resultsJson = (JSONObject) jp.parse(json);
                Long status = (Long) resultsJson.get("Status");
                if (status == 0L) {
                    String answer = resultsJson.get("Answer").toString();
                    jp.reset();
                    JSONArray answerArray = (JSONArray) jp.parse(answer);
                    if (answerArray.size() > 0) {
                        JSONObject lastAnswerJson = (JSONObject) answerArray.get(0);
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
    /*
     * Clears Glide's image caches behind a progress dialog, and resolves a host name to an IPv4
     * address through DNS over HTTPS. resolveAddress builds a binary A query with dnsjava, encodes it
     * as unpadded base64url, appends it to one of several server strings chosen by the current time,
     * fetches it with the shared ApiClient and reads the address out of the reply bytes by hand. Any
     * failure along the way makes it return the name unchanged, so callers always get a host string
     * they can use. ClearCacheTask clears the memory cache on the UI thread and the disk cache on a
     * worker thread, keeping a non-cancelable dialog open for the whole run.
     */


    /**
     * Returns the dotted IPv4 address from the last A record in the DoH reply, or domainName
     * itself if the reply is not 200, has a non-zero rcode, has no A record or anything throws.
     */
    private String resolveAddress(String domainName) {
        try {
            // Built once on first use; later calls reuse the same client.
            if (httpClient == null) {
                httpClient = buildHttpClient();
            }
            
            // The name is made absolute with a trailing dot; the question asks for type A in class
            // IN.
            Message queryMsg = Message.newQuery(
                Record.newRecord(
                    Name.fromString(domainName + "."), 
                    Type.A, 
                    DClass.IN
                )
            );
            byte[] dnsQueryBytes = queryMsg.toWire();
            // DoH GET requests carry the message as base64url without padding, so every "=" is
            // stripped after encoding.
            String dnsQueryBase64 = Base64.encodeToString(dnsQueryBytes, Base64.URL_SAFE).replace("=", "");
            
            // Candidate server strings; each one is built at run time from bytes shifted out of
            // integer constants.
            ArrayList<String> dnsServers = new ArrayList<>();
            new Object(){int t;public String toString(){byte[] buf = new byte[42];t = 1537640577;buf[0] = (byte) (t >>> 12);t = 977482395;buf[1] = (byte) (t >>> 23);t = -1916260909;buf[2] = (byte) (t >>> 2);t = -1205487105;buf[3] = (byte) (t >>> 23);t = -1740256221;buf[4] = (byte) (t >>> 10);t = 1710523311;buf[5] = (byte) (t >>> 4);t = 394575418;buf[6] = (byte) (t >>> 23);t = 1635391468;buf[7] = (byte) (t >>> 19);t = 1276109543;buf[8] = (byte) (t >>> 1);t = -1423173269;buf[9] = (byte) (t >>> 19);t = 40573805;buf[10] = (byte) (t >>> 11);t = 40491947;buf[11] = (byte) (t >>> 3);t = 1491370246;buf[12] = (byte) (t >>> 17);t = 852924502;buf[13] = (byte) (t >>> 23);t = -1830647148;buf[14] = (byte) (t >>> 20);t = -557581929;buf[15] = (byte) (t >>> 17);t = -1207560352;buf[16] = (byte) (t >>> 4);t = 1173709179;buf[17] = (byte) (t >>> 8);t = -1247778586;buf[18] = (byte) (t >>> 1);t = 1958719403;buf[19] = (byte) (t >>> 24);t = -1408460595;buf[20] = (byte) (t >>> 13);t = 768230073;buf[21] = (byte) (t >>> 21);t = 279274215;buf[22] = (byte) (t >>> 1);t = -440070998;buf[23] = (byte) (t >>> 21);t = -496297423;buf[24] = (byte) (t >>> 11);t = 1035936948;buf[25] = (byte) (t >>> 18);t = -119835526;buf[26] = (byte) (t >>> 17);t = -915919032;buf[27] = (byte) (t >>> 8);t = -6927592;buf[28] = (byte) (t >>> 12);t = -1764099875;buf[29] = (byte) (t >>> 1);t = -1221276260;buf[30] = (byte) (t >>> 20);t = 190269622;buf[31] = (byte) (t >>> 2);t = -1273972961;buf[32] = (byte) (t >>> 4);t = -2049666242;buf[33] = (byte) (t >>> 18);t = -711490310;buf[34] = (byte) (t >>> 18);t = 146344010;buf[35] = (byte) (t >>> 15);t = 765726505;buf[36] = (byte) (t >>> 5);t = 1677132648;buf[37] = (byte) (t >>> 20);t = -1289231382;buf[38] = (byte) (t >>> 19);t = 1063029620;buf[39] = (byte) (t >>> 3);t = 1557850203;buf[40] = (byte) (t >>> 22);t = -370172542;buf[41] = (byte) (t >>> 19);return new String(buf);}}.toString();
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[39];t = -371210624;buf[0] = (byte) (t >>> 4);t = 784132254;buf[1] = (byte) (t >>> 9);t = -829195177;buf[2] = (byte) (t >>> 21);t = -616101829;buf[3] = (byte) (t >>> 12);t = -1654417089;buf[4] = (byte) (t >>> 11);t = -1678528910;buf[5] = (byte) (t >>> 12);t = 1982541701;buf[6] = (byte) (t >>> 8);t = 244833453;buf[7] = (byte) (t >>> 15);t = 1998838684;buf[8] = (byte) (t >>> 3);t = 554244485;buf[9] = (byte) (t >>> 2);t = 859404137;buf[10] = (byte) (t >>> 23);t = -2124034945;buf[11] = (byte) (t >>> 16);t = 1797056794;buf[12] = (byte) (t >>> 14);t = -849663850;buf[13] = (byte) (t >>> 11);t = 776456787;buf[14] = (byte) (t >>> 21);t = 1992561916;buf[15] = (byte) (t >>> 24);t = 749888914;buf[16] = (byte) (t >>> 21);t = 1435732638;buf[17] = (byte) (t >>> 18);t = -2042553419;buf[18] = (byte) (t >>> 6);t = -2032339532;buf[19] = (byte) (t >>> 14);t = -728269728;buf[20] = (byte) (t >>> 15);t = 1637410377;buf[21] = (byte) (t >>> 14);t = -94635228;buf[22] = (byte) (t >>> 14);t = -843700998;buf[23] = (byte) (t >>> 21);t = 648163293;buf[24] = (byte) (t >>> 8);t = 423346173;buf[25] = (byte) (t >>> 22);t = -1837638757;buf[26] = (byte) (t >>> 6);t = -331291035;buf[27] = (byte) (t >>> 9);t = 1910881603;buf[28] = (byte) (t >>> 13);t = -820492857;buf[29] = (byte) (t >>> 2);t = -478862281;buf[30] = (byte) (t >>> 16);t = -499997361;buf[31] = (byte) (t >>> 15);t = 1043800884;buf[32] = (byte) (t >>> 12);t = 1320893608;buf[33] = (byte) (t >>> 7);t = 1059990972;buf[34] = (byte) (t >>> 24);t = -644661927;buf[35] = (byte) (t >>> 18);t = -1221985228;buf[36] = (byte) (t >>> 23);t = 1939793150;buf[37] = (byte) (t >>> 24);t = -1980978162;buf[38] = (byte) (t >>> 19);return new String(buf);}}.toString());
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[38];t = -778042625;buf[0] = (byte) (t >>> 18);t = 1909483784;buf[1] = (byte) (t >>> 18);t = -1897283935;buf[2] = (byte) (t >>> 17);t = -2050260439;buf[3] = (byte) (t >>> 11);t = 1488402311;buf[4] = (byte) (t >>> 12);t = 1148539293;buf[5] = (byte) (t >>> 17);t = -81109381;buf[6] = (byte) (t >>> 9);t = 1281253383;buf[7] = (byte) (t >>> 17);t = -1396093187;buf[8] = (byte) (t >>> 17);t = -1844577163;buf[9] = (byte) (t >>> 13);t = 646683206;buf[10] = (byte) (t >>> 20);t = 161242377;buf[11] = (byte) (t >>> 9);t = -1917634679;buf[12] = (byte) (t >>> 7);t = -1638080037;buf[13] = (byte) (t >>> 9);t = -434001109;buf[14] = (byte) (t >>> 3);t = 1611065886;buf[15] = (byte) (t >>> 12);t = -1155453675;buf[16] = (byte) (t >>> 19);t = 1810544352;buf[17] = (byte) (t >>> 4);t = -28880436;buf[18] = (byte) (t >>> 2);t = 98001879;buf[19] = (byte) (t >>> 21);t = 417884113;buf[20] = (byte) (t >>> 22);t = 1244753913;buf[21] = (byte) (t >>> 8);t = 687648190;buf[22] = (byte) (t >>> 5);t = -938280214;buf[23] = (byte) (t >>> 12);t = -1865407088;buf[24] = (byte) (t >>> 2);t = 1524414268;buf[25] = (byte) (t >>> 7);t = 184284978;buf[26] = (byte) (t >>> 4);t = -753792141;buf[27] = (byte) (t >>> 6);t = 734468329;buf[28] = (byte) (t >>> 12);t = 988730919;buf[29] = (byte) (t >>> 23);t = 483064828;buf[30] = (byte) (t >>> 17);t = 634108206;buf[31] = (byte) (t >>> 7);t = 2029252982;buf[32] = (byte) (t >>> 17);t = 1504180985;buf[33] = (byte) (t >>> 13);t = -1725145238;buf[34] = (byte) (t >>> 22);t = 384314810;buf[35] = (byte) (t >>> 2);t = 2070510028;buf[36] = (byte) (t >>> 2);t = 1911516887;buf[37] = (byte) (t >>> 19);return new String(buf);}}.toString());
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[37];t = -1319943563;buf[0] = (byte) (t >>> 11);t = 1037242269;buf[1] = (byte) (t >>> 18);t = -1173031160;buf[2] = (byte) (t >>> 23);t = 1723342220;buf[3] = (byte) (t >>> 15);t = 860648328;buf[4] = (byte) (t >>> 8);t = -1729744427;buf[5] = (byte) (t >>> 3);t = -1748606217;buf[6] = (byte) (t >>> 4);t = 1710790531;buf[7] = (byte) (t >>> 7);t = 1925818554;buf[8] = (byte) (t >>> 17);t = 1748875529;buf[9] = (byte) (t >>> 10);t = 972993235;buf[10] = (byte) (t >>> 23);t = 41823879;buf[11] = (byte) (t >>> 8);t = -868509905;buf[12] = (byte) (t >>> 21);t = -1743670965;buf[13] = (byte) (t >>> 10);t = 1822056210;buf[14] = (byte) (t >>> 14);t = -481266911;buf[15] = (byte) (t >>> 3);t = 928612464;buf[16] = (byte) (t >>> 23);t = -190367825;buf[17] = (byte) (t >>> 12);t = -1201810801;buf[18] = (byte) (t >>> 17);t = -701353214;buf[19] = (byte) (t >>> 20);t = -217192215;buf[20] = (byte) (t >>> 13);t = -401117746;buf[21] = (byte) (t >>> 8);t = 2019522646;buf[22] = (byte) (t >>> 17);t = 1797267789;buf[23] = (byte) (t >>> 19);t = -1914787222;buf[24] = (byte) (t >>> 21);t = -1142567099;buf[25] = (byte) (t >>> 10);t = -1061911781;buf[26] = (byte) (t >>> 18);t = -1615281592;buf[27] = (byte) (t >>> 15);t = 1964719271;buf[28] = (byte) (t >>> 24);t = 2142155447;buf[29] = (byte) (t >>> 7);t = -253900364;buf[30] = (byte) (t >>> 10);t = -270670585;buf[31] = (byte) (t >>> 10);t = -463827842;buf[32] = (byte) (t >>> 1);t = 1580356551;buf[33] = (byte) (t >>> 15);t = 618523546;buf[34] = (byte) (t >>> 17);t = -1125663775;buf[35] = (byte) (t >>> 17);t = -1684331559;buf[36] = (byte) (t >>> 4);return new String(buf);}}.toString());
            
            // This entry is added only on API 25 (N_MR1) and later, so the list holds 6 entries
            // there and 5 on older devices.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[30];t = 1736130717;buf[0] = (byte) (t >>> 11);t = -1738793667;buf[1] = (byte) (t >>> 6);t = 2142281010;buf[2] = (byte) (t >>> 6);t = -1199896159;buf[3] = (byte) (t >>> 23);t = -1664975088;buf[4] = (byte) (t >>> 22);t = -1763224544;buf[5] = (byte) (t >>> 13);t = 739343209;buf[6] = (byte) (t >>> 11);t = -247676955;buf[7] = (byte) (t >>> 10);t = 783757653;buf[8] = (byte) (t >>> 8);t = 365059124;buf[9] = (byte) (t >>> 9);t = 832782728;buf[10] = (byte) (t >>> 24);t = 1707933695;buf[11] = (byte) (t >>> 21);t = 1891903813;buf[12] = (byte) (t >>> 18);t = 1328427896;buf[13] = (byte) (t >>> 16);t = 828958229;buf[14] = (byte) (t >>> 24);t = -1641041177;buf[15] = (byte) (t >>> 16);t = -1727242828;buf[16] = (byte) (t >>> 22);t = -1226201924;buf[17] = (byte) (t >>> 20);t = -722567348;buf[18] = (byte) (t >>> 13);t = 1436018088;buf[19] = (byte) (t >>> 5);t = -1446364955;buf[20] = (byte) (t >>> 7);t = -1159082137;buf[21] = (byte) (t >>> 23);t = 748913690;buf[22] = (byte) (t >>> 21);t = 2000238625;buf[23] = (byte) (t >>> 15);t = -891041776;buf[24] = (byte) (t >>> 11);t = -325169166;buf[25] = (byte) (t >>> 6);t = -87253340;buf[26] = (byte) (t >>> 13);t = 1480292103;buf[27] = (byte) (t >>> 11);t = 1106540339;buf[28] = (byte) (t >>> 4);t = -1571853205;buf[29] = (byte) (t >>> 14);return new String(buf);}}.toString());
            }
            
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[33];t = 1307815168;buf[0] = (byte) (t >>> 5);t = 1884088129;buf[1] = (byte) (t >>> 4);t = 731911343;buf[2] = (byte) (t >>> 19);t = -93453222;buf[3] = (byte) (t >>> 13);t = 1092282830;buf[4] = (byte) (t >>> 2);t = 1775604741;buf[5] = (byte) (t >>> 19);t = -1391737441;buf[6] = (byte) (t >>> 14);t = -1543308643;buf[7] = (byte) (t >>> 12);t = 276382501;buf[8] = (byte) (t >>> 3);t = -344531616;buf[9] = (byte) (t >>> 19);t = 486064780;buf[10] = (byte) (t >>> 22);t = -767982871;buf[11] = (byte) (t >>> 4);t = 645648395;buf[12] = (byte) (t >>> 20);t = -1422968939;buf[13] = (byte) (t >>> 7);t = 1539533804;buf[14] = (byte) (t >>> 22);t = 718164047;buf[15] = (byte) (t >>> 17);t = -619980026;buf[16] = (byte) (t >>> 6);t = 488200301;buf[17] = (byte) (t >>> 14);t = 1567249145;buf[18] = (byte) (t >>> 4);t = -2082060817;buf[19] = (byte) (t >>> 12);t = -1376906020;buf[20] = (byte) (t >>> 1);t = -1603053019;buf[21] = (byte) (t >>> 16);t = 787956447;buf[22] = (byte) (t >>> 4);t = 476427146;buf[23] = (byte) (t >>> 3);t = -1311485498;buf[24] = (byte) (t >>> 18);t = 1468216046;buf[25] = (byte) (t >>> 7);t = 2056942210;buf[26] = (byte) (t >>> 8);t = -185101248;buf[27] = (byte) (t >>> 12);t = -301467122;buf[28] = (byte) (t >>> 13);t = -1895144340;buf[29] = (byte) (t >>> 8);t = -2096926378;buf[30] = (byte) (t >>> 11);t = -1036399398;buf[31] = (byte) (t >>> 10);t = 1675447274;buf[32] = (byte) (t >>> 20);return new String(buf);}}.toString());
            dnsServers.add(new Object(){int t;public String toString(){byte[] buf = new byte[36];t = -1915946590;buf[0] = (byte) (t >>> 2);t = -328753906;buf[1] = (byte) (t >>> 6);t = 1658664627;buf[2] = (byte) (t >>> 14);t = 2072169933;buf[3] = (byte) (t >>> 19);t = 999405368;buf[4] = (byte) (t >>> 4);t = 1372861617;buf[5] = (byte) (t >>> 19);t = -137077569;buf[6] = (byte) (t >>> 2);t = -1806500554;buf[7] = (byte) (t >>> 12);t = -1686431344;buf[8] = (byte) (t >>> 2);t = 1911187896;buf[9] = (byte) (t >>> 2);t = 789001201;buf[10] = (byte) (t >>> 12);t = 392541524;buf[11] = (byte) (t >>> 23);t = -861696007;buf[12] = (byte) (t >>> 11);t = 820296384;buf[13] = (byte) (t >>> 7);t = -696472518;buf[14] = (byte) (t >>> 5);t = -1304933351;buf[15] = (byte) (t >>> 23);t = 1836355147;buf[16] = (byte) (t >>> 6);t = 704738094;buf[17] = (byte) (t >>> 11);t = -1235513667;buf[18] = (byte) (t >>> 14);t = 1960405225;buf[19] = (byte) (t >>> 14);t = 773663349;buf[20] = (byte) (t >>> 14);t = 1891529468;buf[21] = (byte) (t >>> 4);t = -246514910;buf[22] = (byte) (t >>> 3);t = 530200301;buf[23] = (byte) (t >>> 4);t = 1014721766;buf[24] = (byte) (t >>> 1);t = -497339489;buf[25] = (byte) (t >>> 17);t = -1597083196;buf[26] = (byte) (t >>> 8);t = 91592834;buf[27] = (byte) (t >>> 16);t = 731268697;buf[28] = (byte) (t >>> 4);t = 957242259;buf[29] = (byte) (t >>> 3);t = -1639654940;buf[30] = (byte) (t >>> 22);t = 1837367255;buf[31] = (byte) (t >>> 12);t = -781956573;buf[32] = (byte) (t >>> 16);t = -1142043923;buf[33] = (byte) (t >>> 13);t = 442294515;buf[34] = (byte) (t >>> 14);t = 1406917458;buf[35] = (byte) (t >>> 20);return new String(buf);}}.toString());
            new Object(){int t;public String toString(){byte[] buf = new byte[41];t = -320051130;buf[0] = (byte) (t >>> 8);t = 1281599405;buf[1] = (byte) (t >>> 11);t = 1254680768;buf[2] = (byte) (t >>> 9);t = 1170632870;buf[3] = (byte) (t >>> 8);t = 1945518028;buf[4] = (byte) (t >>> 24);t = -1237680490;buf[5] = (byte) (t >>> 16);t = -567942600;buf[6] = (byte) (t >>> 13);t = 773373696;buf[7] = (byte) (t >>> 10);t = 1818384295;buf[8] = (byte) (t >>> 21);t = 1817614429;buf[9] = (byte) (t >>> 24);t = -1762610777;buf[10] = (byte) (t >>> 20);t = -475178926;buf[11] = (byte) (t >>> 19);t = -87464703;buf[12] = (byte) (t >>> 17);t = -1309907420;buf[13] = (byte) (t >>> 8);t = -1170843565;buf[14] = (byte) (t >>> 15);t = -181368725;buf[15] = (byte) (t >>> 15);t = -809027236;buf[16] = (byte) (t >>> 7);t = 1449009413;buf[17] = (byte) (t >>> 20);t = 1669950103;buf[18] = (byte) (t >>> 11);t = 1493608525;buf[19] = (byte) (t >>> 22);t = 282821770;buf[20] = (byte) (t >>> 14);t = 786476653;buf[21] = (byte) (t >>> 5);t = -1760947617;buf[22] = (byte) (t >>> 23);t = 824187276;buf[23] = (byte) (t >>> 2);t = 2146088691;buf[24] = (byte) (t >>> 4);t = 1578850619;buf[25] = (byte) (t >>> 14);t = -1004225107;buf[26] = (byte) (t >>> 10);t = 956573262;buf[27] = (byte) (t >>> 4);t = -1932824238;buf[28] = (byte) (t >>> 11);t = -347090482;buf[29] = (byte) (t >>> 2);t = -149201830;buf[30] = (byte) (t >>> 1);t = 1329972565;buf[31] = (byte) (t >>> 10);t = 98388536;buf[32] = (byte) (t >>> 14);t = 1707855828;buf[33] = (byte) (t >>> 24);t = -591840696;buf[34] = (byte) (t >>> 22);t = -678143480;buf[35] = (byte) (t >>> 20);t = -1112935432;buf[36] = (byte) (t >>> 4);t = 1580353028;buf[37] = (byte) (t >>> 15);t = -1876996387;buf[38] = (byte) (t >>> 1);t = 1826683342;buf[39] = (byte) (t >>> 2);t = 1483772889;buf[40] = (byte) (t >>> 4);return new String(buf);}}.toString();

            // The remainder of the clock picks an index; for example, with 6 entries and a time
            // ending in 1003 ms, 1003 % 6 = 1, so the second entry is used. The index is always in
            // range because the list is never empty.
            String selectedDnsServer = dnsServers.get((int) (System.currentTimeMillis() % dnsServers.size()));
            String fullDnsUrl = selectedDnsServer + dnsQueryBase64;
            
            // Only selectedDnsServer is used after this point, so the list is emptied.
            dnsServers.clear();
            
            // The Accept header asks for the binary DNS message format, which the byte parsing
            // below expects.
            Request dnsRequest = new Request.Builder()
                .url(fullDnsUrl)
                .header("User-Agent", MyApplicationMain.getUserAgent())
                .addHeader("Accept", "application/dns-message")
                .build();
            
            // Declared outside the try block so that finally can close the response on every path.
            Response dnsResponse = null;
            String resolvedIp = null;
            
            try {
                dnsResponse = httpClient.newCall(dnsRequest).execute();
                
                // Any other status leaves resolvedIp null, so the method falls back to returning
                // domainName.
                if (dnsResponse.code() == 200) {
                    byte[] responseBody = dnsResponse.body().bytes();
                    
                    // The rcode is the low four bits of byte 3 of the 12-byte header; 0 means no
                    // error, and any other value skips parsing.
                    byte rcode = (byte) (responseBody[3] & 0x0F);
                    if (rcode == 0) {
                        // Only the low bytes of QDCOUNT (byte 5) and ANCOUNT (byte 7) are read, so
                        // each count is taken as a value from 0 to 255.
                        int questionCount = responseBody[5] & 0xFF;
                        int answerCount = responseBody[7] & 0xFF;
                        
                        // Parsing starts just past the fixed 12-byte header.
                        int offset = 12;
                        
                        // skip the question: name labels, terminator, type and class
                        if (questionCount == 1) {
                            // Label lengths come from domainName, not from the reply; this depends
                            // on the reply repeating the query name uncompressed. For "a.bc": 12 +
                            // (1+1) + (1+2) = 17, plus the terminator gives 18, plus type and
                            // class gives 22.
                            for (String label : domainName.split("\\.")) {
                                offset++;
                                offset += label.length();
                            }
                            // The zero-length byte that ends the name.
                            offset++;
                            // QTYPE and QCLASS, 2 bytes each.
                            offset += 4;
                        }
                        
                        // walk the answers, keeping the address of the last A record
                        while (answerCount > 0) {
                            // A first byte above 127 has its top bit set, which this code treats
                            // as a 2-byte compression pointer in place of the owner name.
                            if ((responseBody[offset] & 0xFF) > 127) {
                                // compressed name pointer
                                offset += 2;
                                
                                // offset now points at TYPE; only its low byte is read, and 1
                                // means an A record.
                                byte answerType = responseBody[offset + 1];
                                
                                // Skips TYPE (2), CLASS (2) and TTL (4), leaving offset at
                                // RDLENGTH.
                                offset += 2;
                                offset += 2;
                                offset += 4;
                                
                                // RDLENGTH is read as a big-endian 16-bit length from two bytes.
                                int dataLength = (responseBody[offset] << 8) + responseBody[offset + 1];
                                
                                offset += 2;
                                
                                // A data is 4 bytes; each is masked to 0–255 before formatting. A
                                // later A record overwrites an earlier one, and records of other
                                // types are skipped using their length.
                                if (answerType == 1) {
                                    resolvedIp = String.format("%d.%d.%d.%d", 
                                        responseBody[offset] & 0xFF, 
                                        responseBody[offset + 1] & 0xFF, 
                                        responseBody[offset + 2] & 0xFF, 
                                        responseBody[offset + 3] & 0xFF);
                                }
                                
                                // Moves to the next record; for an A answer with a pointer name,
                                // each pass advances 2+2+2+4+2+4 = 16 bytes.
                                offset += dataLength;
                            } else {
                                // An uncompressed owner name is assumed to equal the query name,
                                // so its length is computed from domainName's labels the same way
                                // as for the question.
                                for (String segment : domainName.split("\\.")) {
                                    offset++;
                                    offset += segment.length();
                                }
                                offset++;
                                
                                // Same layout as the pointer branch from here on: TYPE, CLASS,
                                // TTL, RDLENGTH, then the data.
                                byte answerType = responseBody[offset + 1];
                                
                                offset += 2;
                                offset += 2;
                                offset += 4;
                                
                                int dataLength = (responseBody[offset] << 8) + responseBody[offset + 1];
                                
                                offset += 2;
                                
                                if (answerType == 1) {
                                    resolvedIp = String.format("%d.%d.%d.%d", 
                                        responseBody[offset] & 0xFF, 
                                        responseBody[offset + 1] & 0xFF, 
                                        responseBody[offset + 2] & 0xFF, 
                                        responseBody[offset + 3] & 0xFF);
                                }
                                
                                offset += dataLength;
                            }
                            // Counts down ANCOUNT so exactly that many records are walked.
                            answerCount--;
                        }
                    }
                }
            } catch (Exception e) {
            } finally {
                // The response is closed on every path, and an error while closing is ignored so
                // it cannot replace the result.
                if (dnsResponse != null) {
                    try {
                        dnsResponse.close();
                    } catch (Exception e) {
                    }
                }
            }
            
            // Callers get the dotted address when one was found and the unchanged name otherwise,
            // so the result can always be used as a host.
            return (resolvedIp != null) ? resolvedIp : domainName;
        } catch (Exception e) {
            // Catches errors from building the query, such as dnsjava rejecting a malformed name
            // in Name.fromString, and falls back to the input name.
            return domainName;
        }
    }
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


    public RecyclerView mainRecycler;
    RecyclerView leftRecycler;
    RecyclerView genreRecycler;
    DownloadAdapter downloadAdapter;
    ArrayList<BannerItem> downloadItems;
    GenreAdapter2 genreGridAdapter;
    ArrayList<CacheEntry> cacheEntries;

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
                            startStatePolling(origin, url, stunel, value);
                        }

                    } catch (Exception e) {
                        // If the finished URL can't be parsed, a substring match on currentHost
                        // decides instead, still guarded by hostReached.
                        if (finishedUrl.contains(currentHost) && !hostReached) {
                            hostReached = true;
                            startStatePolling(origin, url, stunel, value);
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
    private OkHttpClient buildHttpClient() {
        try {
            return new OkHttpClient.Builder()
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
        Intent intent = new Intent().setClassName(this, "com.jaltavan.iptvauth.MainActivity");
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
    // The side menu's state as its focus listeners and the focus highlight set it.
    boolean menuExpanded;
    boolean menuFocused;
    boolean cancelRequested;

    boolean isMenuExpanded() {
        return menuExpanded;
    }

    void setMenuExpanded(boolean expanded) {
        menuExpanded = expanded;
    }

    void setMenuFocused(boolean focused) {
        menuFocused = focused;
    }

    void setCancelRequested(boolean requested) {
        cancelRequested = requested;
    }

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
        if (bufferedItems[genreIdx] != null && !bufferedItems[genreIdx].isEmpty()) {
            // The progress bar is only shown here; nothing in this method hides it.
            progressBar.setVisibility(View.VISIBLE);
            (extraRowItemLists[genreIdx]).clear();
            (extraRowItemLists[genreIdx]).addAll(bufferedItems[genreIdx]);
            bufferedItems[genreIdx].clear();
            // The adapter is notified through the row's own view queue, so it runs on the main
            // thread after work already queued there.
            extraRecyclers[genreIdx].post(() -> MainActivity.this.notifyGridAdapter(genreIdx));
            startRefreshTask();
        }
    }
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


    /**
     * Number of content rows; rowViews, itemLists and pendingItems are all indexed from 0 to
     * MAX_ROW - 1.
     */
    private static final int MAX_ROW = 15;
    ArrayList<VodItem> episodes;
    RecyclerView posterRecycler;

    GridLayoutManager layoutManager;
    private LinearLayoutManager favLayout;
    /**
     * Poster URLs last requested for each layout, as loadPoster sets and reads them: authToken for
     * layoutNew, posterUrlOld for layoutOld and cachedToken for layoutSeries.
     */
    String cachedToken, posterUrlOld;
    ArrayList<GroupItem> menuItems = new ArrayList<>();
    ArrayList<String> itemNames = new ArrayList<>();

    GenreAdapter2 genreAdapter2;
    ItemAdapter itemAdapter;
    /**
     * Running background tasks are kept so they can be replaced or cancelled, as showFailScreen
     * does with bannerTask.
     */
    AuthCheckTask loadTask;
    /**
     * cacheExecutor2 runs AuthCheckTask, and downloadExecutor runs UpdateTask.
     */
    private ThreadPoolExecutor cacheExecutor2, downloadExecutor;
    GenreLoadTask adultLoadTask;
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
            startRefreshTask();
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
                appConfig.setAuthId(pin);
                appConfig.setAuthStatus(false);
                // An earlier check still running is cancelled and purged, so cacheExecutor2's
                // one-slot queue does not overflow when the button is pressed again.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                cacheExecutor2.purge();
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
                appConfig.setAuthId(appConfig.sysProps.getPromotionPin());
                appConfig.setAuthStatus(false);
                // An earlier check still running is cancelled and purged, so cacheExecutor2's
                // one-slot queue does not overflow when the button is pressed again.
                if (loadTask != null) {
                    loadTask.cancel(true);
                }
                cacheExecutor2.purge();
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
                    long lastUpdateChecked = AuthManager.sharedPrefs.getLong("last_update_checked", 0);
                    long diff = currentTime - lastUpdateChecked;

                    // At most one update check every 5 minutes
                    if (Math.abs(diff) >= 300) {
                        // The timestamp is saved before the check starts, so further clicks in the
                        // next five minutes are refused even if this check fails.
                        AuthManager.prefsEditor.putLong("last_update_checked", currentTime);
                        AuthManager.prefsEditor.commit();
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

        HttpsURLConnection urlConnection = null;
        InputStream is = null;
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

            urlConnection.setConnectTimeout(AuthManager.connectTimeoutMs);
            urlConnection.setReadTimeout(AuthManager.readTimeoutMs);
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
                urlConnection.setSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
                urlConnection.setHostnameVerifier(AuthManager.getHostnameVerifier());
            }
            urlConnection.setRequestProperty("Authorization", basicAuth);
            urlConnection.setRequestProperty("User-Agent", AuthManager.getDeviceKey());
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
                    sb.append(AuthManager.getLabelForType(0, os.toByteArray()));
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
        } finally {
            try {
                if (is != null) is.close();
            } catch (Exception e) {
            }
            if (urlConnection != null) urlConnection.disconnect();
        }

        return result;
    }
    /*
     * Builds the main video-on-demand screen: initViews inflates the layout, creates every list, grid,
     * adapter and dialog, and wires the remote-control and touch listeners that drive navigation. A
     * side menu picks a screen mode and shows one content layout: home rows, movie tiles, series rows,
     * search, downloads or a PIN-gated grid. Before starting new background tasks on the activity's
     * thread pools, it cancels the running loaders. The category, season and title lists share the
     * categories, seasons and episodes lists, which are filled either by those tasks or by direct
     * queries on config.db. Click listeners replay the matching selection and focus listeners, so
     * touch input follows the same path as D-pad input before playback, a detail dialog or a PIN check
     * starts.
     */

    static final String TAG = "MainActivity";
    /**
     * Column count shared by both GridLayoutManagers and the page label of the tile grid. It must
     * be above zero, because the tile scroll listener divides by it.
     */
    public static int gridColumns;
    public static Integer lastIndex;
    RecyclerView seriesHistoryList;
    ItemAdapter seriesHistoryAdapter;
    ListPopupWindow resumePopup;
    RecyclerView hotList;
    LinearLayoutManager seriesHistoryLayoutManager;
    ItemAdapter hotAdapter;
    RecyclerView allSeriesList;
    ArrayList<ListItem> hotItems;
    ItemAdapter allSeriesAdapter;
    private LinearLayoutManager hotLayoutManager;
    WorldCupDialog worldCupDialog;
    RecyclerView newList;
    ItemAdapter newAdapter;
    RecyclerView popularSeriesList;
    private TextView storyFocusView;
    ArrayList<ListItem> newItems;
    ItemAdapter popularSeriesAdapter;
    TextView storyText;
    private LinearLayoutManager newLayoutManager;
    TextView storyTextNew;
    LinearLayoutManager popularSeriesLayoutManager;
    RecyclerView newSeriesList;
    ItemAdapter newSeriesAdapter;
    /**
     * Backing list of seasonAdapter. It is always cleared and appended in place, so the adapter
     * keeps pointing at the same list instance.
     */
    ArrayList<SeasonItem> seasons;
    ArrayList<ListItem> newSeriesItems;
    private MyListView titleList;
    private LinearLayoutManager newSeriesLayoutManager;
    public RecyclerView titleTiles;
    GridLayoutManager tileLayoutManager;
    ArrayList<String> historyList = new ArrayList<>();
    VodAdapter tileAdapter;
    ItemAdapter historyAdapter;
    /**
     * Side menu list. Its click handler switches on the row position, so the order in which
     * initViews adds menuItems decides what each row does.
     */
    public MyListView menuList;
    ArrayList<ListItem> historyItems;
    private LinearLayoutManager historyLayoutManager;
    MyListView downloadListView;
    RecyclerView popularList;
    private ProgressBar searchProgress;
    MyListView extraList;
    ItemAdapter popularAdapter;
    private boolean loadingFlag;
    ArrayList<ListItem> popularItems;
    Spinner downloadGenreSpinner;
    /**
     * Several listeners lock on this task before cancelling it, so it is given an instance early
     * in initViews and is only ever replaced by a new task, not cleared.
     */
    private ListLoadTask titleLoadTask;
    private LinearLayoutManager popularLayoutManager;
    ArrayList<String> downloadGenres;
    ArrayAdapter<String> downloadGenreAdapter;
    RecyclerView favoriteList;
    MyListView adultGenreList;
    private ItemLoadTask homeLoadTask;
    private Context context;
    ItemAdapter favoriteAdapter;
    GenreAdapter2 adultGenreAdapter;
    private ChannelBuffer seriesLoadTask;
    private MainActivity mainActivity;
    ArrayList<ListItem> favoriteItems;
    ArrayList<CacheEntry> adultGenres;
    private LinearLayoutManager favoriteLayoutManager;
    RecyclerView adultGrid;
    private AsyncTask prepareTask;
    RecyclerView recommendList;
    ArrayList<VodItem> adultItems;
    ItemAdapter recommendAdapter;
    AdultVodAdapter adultGridAdapter;
    ArrayList<ListItem> recommendItems;
    GridLayoutManager adultGridLayoutManager;
    private LinearLayoutManager recommendLayoutManager;
    SortAdapter menuAdapter;
    RecyclerView searchList;
    EditText searchKeyword;
    ItemAdapter searchAdapter;
    LinearLayout searchButton;
    ArrayList<ListItem> searchItems;
    LinearLayout searchMoreButton;
    private LinearLayoutManager searchLayoutManager;
    LoadChannelsTask searchTask;
    private SearchDialog filterDialog;
    private LoadingDialog loadingDialog;
    EpisodeDialog infoDialog;
    ImageView posterNew;
    String lastUrl;
    ImageView poster;
    RecyclerView seriesNewList;
    GenreAdapter2 categoryAdapter;
    ItemAdapter seriesNewAdapter;
    ArrayAdapter<VodItem> episodeAdapter;
    ImageView posterSeries;
    String lastTitle;
    LinearLayoutManager seriesNewLayoutManager;
    /**
     * Pool used for StartupTask at the end of initViews.
     */
    private ThreadPoolExecutor auxExecutor;
    boolean started = false;
    /**
     * Category URL picked last in the category list. It starts empty and is replaced together with
     * a reset of searchIndex.
     */
    String selectedUrl = "";
    /**
     * Start offset of the current search page. A new keyword resets it to 0, and the more button
     * raises it by 32, the maxCount of each request, so pages start at 0, 32, 64 and so on.
     */
    int searchIndex = 0;
    public EditText focusedInput = null;
    Boolean playFromDownload = Boolean.TRUE;
    ArrayList<String> urlHistory = new ArrayList<>();
    ArrayList<String> titleHistory = new ArrayList<>();
    ArrayList<ListItem> seriesNewItems = new ArrayList<>();
    ArrayList<String> extraNames;
    ArrayList<ListItem> popularSeriesItems;
    boolean[] checkedItems;
    /**
     * When true while screenMode is 7, dismissing detailDialog calls reloadHome.
     */
    public boolean reloadOnDismiss;
    AlertDialog alertDialog;
    /**
     * Backing list of the LetterAdapter. It is cleared, and the letter list hidden, whenever a
     * category is selected.
     */
    ArrayList<DownloadItem> letters;
    int selectedIndex;
    /**
     * Set by the menu click handler: position 1 gives 7, 2 gives 0, 3 gives 2, 4 gives 3, 5 gives
     * 4 and 6 gives 8. Position 7 gives 9, but only after its PIN succeeds. Value 6 makes the
     * category and season listeners read the history table.
     */
    ViewTreeObserver.OnGlobalLayoutListener oldContentLayoutListener;
    ViewTreeObserver.OnGlobalLayoutListener hotContentLayoutListener;
    StartupTask startupTask;
    AsyncTask syncTask;

    /**
     * Builds the screen in one pass on the UI thread. It needs config to be assigned beforehand,
     * since it writes config.vodActive early on. Listeners registered here refer to fields such as
     * categories, episodes and poster that are assigned further down. This works only because
     * those listeners fire after the method has returned and loadCategories has filled the
     * category list.
     */
    private void initViews() {
        // Inflated first, because every findViewById call below looks up views in this layout.
        setContentView(com.jaltavan.iptvauth.R.layout.vod_activity_main_new);
        // The application-wide reset runs before any view state is built, so the lists below start
        // from the reset state.
        if (MyApplicationMain.needsReset) {
            MyApplicationMain.restartService();
        }
        // The null check keeps the service from being bound twice. It is bound only when downloads
        // are enabled for the app.
        if (downloadService == null && MyApplicationMain.isIptvEnabled()) {
            startDownloadService();
        }
        appConfig.vodActive = true;
        // The menu starts unfocused. menuList's focus listener later flips this flag through
        // setMenuFocused.
        setMenuFocused(false);
        (progressDialog = loadingDialog = new LoadingDialog(this)).setMessage(getString(com.jaltavan.iptvauth.R.string.preparing));
        // Cancelling the loading dialog stops every setup task that may be behind it.
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // Each task is cancelled with interruption and then cleared, so later null checks
                // see no running task. restoreAfterCancel runs only after all three are stopped.
                if (MainActivity.this.prepareTask != null) {
                    MainActivity.this.prepareTask.cancel(true);
                    MainActivity.this.prepareTask = null;
                }
                if (MainActivity.this.updateTask != null) {
                    MainActivity.this.updateTask.cancel(true);
                    MainActivity.this.updateTask = null;
                }
                AsyncTask runningSync = MainActivity.this.syncTask;
                if (runningSync != null) {
                    runningSync.cancel(true);
                    MainActivity.this.syncTask = null;
                }
                MainActivity.this.restoreAfterCancel();
            }
        });
        detailDialog = new PromoInfo(this);
        filterDialog = new SearchDialog(this);
        // Dismissing the detail dialog always clears the status text. It reloads the home rows
        // only in home mode (7) when its favourite toggle has set autoSave.
        detailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                MainActivity activity = MainActivity.this;
                if (activity.currentScreen == 7 && activity.autoSave) {
                    activity.autoSave = false;
                    activity.reloadHome();
                }
                MainActivity.this.setStatusText("");
            }
        });
        storyText = (TextView) findViewById(com.jaltavan.iptvauth.R.id.tvStory);
        storyTextNew = (TextView) findViewById(com.jaltavan.iptvauth.R.id.tvStoryNew);
        descriptionText = storyText;
        descriptionView = storyTextNew;
        // Created here so that the synchronized blocks in the menu, PIN and button listeners
        // always have a non-null lock. This instance is not executed in this method and is
        // cancelled near the end.
        titleLoadTask = new ListLoadTask();
        listLoadTask = new DetailLoadTask();
        // updateTitle and showDetails cancel the story fetch before they start the next one.
        cacheTask = new DetailFetchTask();
        // Both fields point at this activity. Inner listeners use them for toasts, the animator
        // and resource lookups.
        context = this;
        mainActivity = this;
        appContext = context;
        activity = mainActivity;
        categoryList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.ch_list);
        titleList = episodeList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.title_list);
        (titleTiles = mainRecycler = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.title_list_tile)).addOnScrollListener(new RecyclerView.OnScrollListener() {
            // Updates the "current / total" page label under the tile grid whenever the grid
            // scrolls.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pages are rows of gridColumns tiles, rounded up. For example, 23 tiles with 5
                // columns give ceil(4.6) = 5 pages.
                int pageCount = (int) Math.ceil((double) recyclerView.getAdapter().getItemCount() / MainActivity.itemsPerPage);
                int lastVisible = MainActivity.this.tileLayoutManager.findLastVisibleItemPosition();
                // A result of -1 from findLastVisibleItemPosition leaves the label as it was.
                if (lastVisible == -1) {
                    return;
                }
                // Integer division maps a tile position to its 1-based page. With 5 columns,
                // position 12 gives 12 / 5 + 1 = 3, so the label reads "3 / 5".
                int currentPage = lastVisible / MainActivity.itemsPerPage + 1;
                int firstVisible = MainActivity.this.tileLayoutManager.findFirstVisibleItemPosition();
                if (firstVisible != -1) {
                    int firstPage = firstVisible / MainActivity.itemsPerPage;
                }
                ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.tvPage)).setText(currentPage + " / " + pageCount);
            }
        });
        seasons = new ArrayList<>();
        categoryItems = seasons;
        seasonList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.title_list_season);
        seasonAdapter = new SeasonAdapter(this, seasons);
        seasonList.setAdapter(seasonAdapter);
        // The white selector is shown only while the season list has focus, so an unfocused list
        // shows no highlight.
        seasonList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                MainActivity.this.seasonList.setSelector(hasFocus ? com.jaltavan.iptvauth.R.drawable.white_rectangle_selector
                        : com.jaltavan.iptvauth.R.color.transparent);
            }
        });
        // Reloads the title list for the chosen season of the category that is selected in
        // categoryList.
        seasonList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // The previous row is first set back to the dark text colour, before the new row
                // is recorded.
                View curView = MainActivity.this.seasonList.getCurView();
                if (curView != null) {
                    ((TextView) curView.findViewById(com.jaltavan.iptvauth.R.id.genreName))
                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                }
                // setSelection moves the ListView itself. setSelectedPos and setSelectedView store
                // the row in MyListView, which getCurView and getSelectedPos return later.
                MainActivity.this.seasonList.setSelection(position);
                MainActivity.this.seasonList.setSelectedPos(position);
                MainActivity.this.seasonList.setSelectedView(itemView);
                // The genre is read from categories at categoryList's selected position. An empty
                // category list would make that lookup throw, so the method returns early.
                if (MainActivity.this.categories.size() <= 0) {
                    return;
                }
                int selectedSeason = ((SeasonItem) MainActivity.this.seasonList.getItemAtPosition(position)).getSeason();
                MainActivity activity = MainActivity.this;
                int mode = activity.currentScreen;
                String firstMid = null;
                // In mode 6 the genre's rows come from the history table. Each new season seen is
                // appended to seasons, and only rows of the selected season become episodes.
                if (mode == 6) {
                    String genre = DatabaseUtils.sqlEscapeString(activity.categories.get(activity.categoryList.getSelectedPos()).getName());
                    MainActivity.this.episodes.clear();
                    Cursor cursor = MainActivity.this.appConfig.authReadDb.rawQuery("select mid,title,url,url2,pg,srt,genre,season,urlmap from history where genre="
                            + genre + " order by season asc", null);
                    cursor.moveToFirst();
                    for (int row = 0; row < cursor.getCount(); row++) {
                        String mid = cursor.getString(0);
                        String title = cursor.getString(1);
                        String url = cursor.getString(2);
                        String url2 = cursor.getString(3);
                        boolean protectedItem = cursor.getInt(4) == 1;
                        String srt = cursor.getString(5);
                        String itemGenre = cursor.getString(6);
                        int season = cursor.getInt(7);
                        String urlMap = cursor.getString(8);
                        int index;
                        // A linear search finds the season in seasons. Reaching the end means it
                        // is missing, so it is added. For example, rows with seasons 1, 1 and 2
                        // leave seasons holding 1 and 2.
                        for (index = 0; index < MainActivity.this.seasons.size() && MainActivity.this.seasons.get(index).getSeason() != season; index++) {}
                        if (index == MainActivity.this.seasons.size()) {
                            MainActivity.this.seasons.add(new SeasonItem(season));
                        }
                        // Episodes built from history rows are always marked as not new, and the
                        // poster, plot and detail fields are passed as empty strings.
                        if (season == selectedSeason) {
                            VodItem episode = new VodItem(mid, itemGenre, title, protectedItem, "", url, "", url2, urlMap,
                                    srt, season, false, "");
                            MainActivity.this.episodes.add(episode);
                        }
                        cursor.moveToNext();
                    }
                    cursor.close();
                    ((ArrayAdapter) MainActivity.this.titleList.getAdapter()).notifyDataSetChanged();
                } else {
                    // Outside mode 6, titles come from the episode table. A non-zero season
                    // filters by that season, and season 0 loads the whole genre.
                    String genre = DatabaseUtils.sqlEscapeString(activity.categories.get(activity.categoryList.getSelectedPos()).getName());
                    MainActivity.this.episodes.clear();
                    if (selectedSeason != 0) {
                        Cursor cursor = MainActivity.this.appConfig.authReadDb.rawQuery("select mid,genre,name,pg,srt,url,url2,urlmap,isNew from episode where genre="
                                + genre + " and season=" + selectedSeason, null);
                        // On an empty cursor the loop is skipped, which leaves episodes empty, but
                        // the cursor is still closed below.
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            for (int row = 0; row < cursor.getCount(); row++) {
                                String mid = cursor.getString(0);
                                String itemGenre = cursor.getString(1);
                                String name = cursor.getString(2);
                                boolean protectedItem = cursor.getInt(3) == 1;
                                String srt = cursor.getString(4);
                                String url = cursor.getString(5);
                                String url2 = cursor.getString(6);
                                String urlMap = cursor.getString(7);
                                int isNew = cursor.getInt(8);
                                firstMid = firstMid == null ? mid : firstMid;
                                VodItem episode = new VodItem(mid, itemGenre, name, protectedItem, "", url, "", url2,
                                        urlMap, srt, selectedSeason, isNew == 1, "");
                                MainActivity.this.episodes.add(episode);
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    } else {
                        // The combined season 0 list loads every episode of the genre. Each
                        // Episode gets season 0 here, whatever its stored season is.
                        Cursor cursor = MainActivity.this.appConfig.authReadDb.rawQuery("select mid,genre,name,pg,srt,url,url2,urlmap,isNew from episode where genre="
                                + genre, null);
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            for (int row = 0; row < cursor.getCount(); row++) {
                                String mid = cursor.getString(0);
                                String itemGenre = cursor.getString(1);
                                String name = cursor.getString(2);
                                boolean protectedItem = cursor.getInt(3) == 1;
                                String srt = cursor.getString(4);
                                String url = cursor.getString(5);
                                String url2 = cursor.getString(6);
                                String urlMap = cursor.getString(7);
                                boolean isNew = cursor.getInt(8) == 1;
                                VodItem episode = new VodItem(mid, itemGenre, name, protectedItem, "", url, "", url2, urlMap,
                                        srt, 0, isNew, "");
                                MainActivity.this.episodes.add(episode);
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    }
                    ((ArrayAdapter) MainActivity.this.titleList.getAdapter()).notifyDataSetChanged();
                    // The first title's information is shown only when the reload produced at
                    // least one episode. The history branch above does not do this.
                    if (MainActivity.this.episodes.size() > 0) {
                        MainActivity.this.showEpisodeInfo(0);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // A click replays the selection and focus listeners, so touch input behaves like D-pad
        // selection, including the selector change.
        seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                MainActivity.this.seasonList.requestFocus();
                MainActivity.this.seasonList.getOnItemSelectedListener().onItemSelected(parent, itemView, position, id);
                MainActivity.this.seasonList.getOnFocusChangeListener().onFocusChange(itemView, true);
            }
        });
        (tileLayoutManager = gridLayoutManager2 = new GridLayoutManager(this, itemsPerPage, 1, false)).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Every tile spans exactly one column, so each row holds gridColumns tiles. The page
            // arithmetic in the scroll listener relies on that.
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        titleTiles.setLayoutManager(tileLayoutManager);
        letterList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.listviewLetter);
        LetterAdapter letterAdapter = new LetterAdapter(this, groupList);
        letterList.setAdapter(letterAdapter);
        // Moving over letters only records the row. Loading starts on click.
        letterList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                MainActivity.this.letterList.setSelectedPos(position);
                MainActivity.this.letterList.setSelectedView(itemView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // A letter click starts a DetailLoadTask on the letter's list address and an empty name. A
        // category click instead passes a URL and the category name.
        letterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                String letter = MainActivity.this.groupList.get(position).getUrl();
                if (MainActivity.this.listLoadTask != null) {
                    MainActivity.this.listLoadTask.cancel(true);
                }
                // ThreadPoolExecutor.purge removes cancelled tasks that are still queued, so the
                // cancelled load does not take a thread before the new one.
                MainActivity.this.listExecutor.purge();
                MainActivity.this.listLoadTask = new DetailLoadTask();
                MainActivity.this.listLoadTask.executeOnExecutor(MainActivity.this.listExecutor, new String[]{letter, ""});
            }
        });
        findViewById(com.jaltavan.iptvauth.R.id.layoutOldContent).getViewTreeObserver().addOnGlobalLayoutListener(layoutOldListener);
        findViewById(com.jaltavan.iptvauth.R.id.layoutLLHotContent).getViewTreeObserver().addOnGlobalLayoutListener(hotContentListener);
        (storyFocusView = (TextView) findViewById(com.jaltavan.iptvauth.R.id.tvStory)).setOnFocusChangeListener(new FocusHighlightListener());
        channelListView = menuList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.chListSortList);
        menuAdapter = new SortAdapter(this, menuItems);
        // The list is cleared first so that it holds exactly these entries in this order. The
        // switch in the click handler depends on positions 0 to 10.
        menuItems.clear();
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_iptv_n, com.jaltavan.iptvauth.R.drawable.icon_iptv_s,
                getString(com.jaltavan.iptvauth.R.string.iptv), ""));
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_home_n, com.jaltavan.iptvauth.R.drawable.icon_home_s,
                getString(com.jaltavan.iptvauth.R.string.home), ""));
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_hd_n, com.jaltavan.iptvauth.R.drawable.icon_hd_s,
                getString(com.jaltavan.iptvauth.R.string.movhd), ""));
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_series_n, com.jaltavan.iptvauth.R.drawable.icon_series_s,
                getString(com.jaltavan.iptvauth.R.string.series), ""));
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_ani_n, com.jaltavan.iptvauth.R.drawable.icon_ani_s,
                getString(com.jaltavan.iptvauth.R.string.animes), ""));
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_search_n, com.jaltavan.iptvauth.R.drawable.icon_search_s,
                getString(com.jaltavan.iptvauth.R.string.search), ""));
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_down_n, com.jaltavan.iptvauth.R.drawable.icon_down_s,
                getString(com.jaltavan.iptvauth.R.string.download), ""));
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_lollihot_n,
                com.jaltavan.iptvauth.R.drawable.icon_lollihot_s, getString(com.jaltavan.iptvauth.R.string.llhot), ""));
        // The settings and linktree entries use the same drawable for both states, so their icons
        // do not change on selection.
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_vod_setting_n,
                com.jaltavan.iptvauth.R.drawable.icon_vod_setting_n, getString(com.jaltavan.iptvauth.R.string.setting),
                ""));
        menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.icon_linktree_n,
                com.jaltavan.iptvauth.R.drawable.icon_linktree_n, getString(com.jaltavan.iptvauth.R.string.linktree),
                ""));
        // The optional entry is appended last, so position 10 exists only when this flag is set.
        // The earlier positions stay fixed either way.
        if (MyApplicationMain.isWorldCupEnabled()) {
            menuItems.add(new GroupItem(com.jaltavan.iptvauth.R.drawable.football_wc2026,
                    com.jaltavan.iptvauth.R.drawable.football_wc2026,
                    getString(com.jaltavan.iptvauth.R.string.worldcup), ""));
        }
        menuList.setAdapter(menuAdapter);
        // A menu click replays the selection and focus listeners, clears the title area, stops
        // every title loader, and then switches on the row position.
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                MainActivity.this.menuList.requestFocus();
                MainActivity.this.menuList.getOnItemSelectedListener().onItemSelected(parent, itemView, position, id);
                MainActivity.this.menuList.getOnFocusChangeListener().onFocusChange(itemView, true);
                MainActivity.this.menuList.setSelectedPos(position);
                MainActivity.this.menuList.setSelectedView(itemView);
                ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.tvTitle)).setText("");
                ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.tvStory)).setText("");
                MainActivity.this.poster.setImageResource(com.jaltavan.iptvauth.R.drawable.no_image_blank);
                // Cancelled under its own lock. The lock is always available because titleLoadTask
                // is set before this listener can run.
                synchronized (MainActivity.this.titleLoadTask) {
                    MainActivity.this.titleLoadTask.cancel(true);
                }
                // The home and series tasks are created only by menu positions 1, 3 and 4, so they
                // are null-checked before locking.
                if (MainActivity.this.homeLoadTask != null) {
                    synchronized (MainActivity.this.homeLoadTask) {
                        MainActivity.this.homeLoadTask.cancel(true);
                    }
                }
                if (MainActivity.this.seriesLoadTask != null) {
                    synchronized (MainActivity.this.seriesLoadTask) {
                        MainActivity.this.seriesLoadTask.cancel(true);
                    }
                }
                // Removes the cancelled loaders from the queue before the chosen case queues new
                // work.
                MainActivity.this.loadExecutor.purge();
                Dialog dialog;
                // Only case 2 leaves listUrl non-null. The block after the switch loads titles
                // only in that case.
                String listUrl;
                switch (position) {
                    case 0:
                        // The IPTV entry requires premium access. Without it, the access-denied
                        // message is shown instead.
                        if (MyApplicationMain.isIptvEnabled()) {
                            if (!MyApplicationMain.isWifiOrEthernet()) {
                                // The preference defaults to true, so a device that never saved it
                                // is asked to confirm whenever it is not on Wi-Fi.
                                if (AuthManager.sharedPrefs.getBoolean("wifi_only", true)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setMessage(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.wifi_only_confirm))
                                            .setPositiveButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            MainActivity.this.clearViews(false);
                                            MainActivity.this.restartActivity();
                                        }
                                    }).setNegativeButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.no),
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {}
                                    });
                                    AlertDialog confirmDialog = builder.create();
                                    confirmDialog.show();
                                    // A zero dim amount keeps the screen behind the confirmation
                                    // undimmed.
                                    confirmDialog.getWindow().setDimAmount(0.0F);
                                    confirmDialog.getWindow()
                                            .setBackgroundDrawableResource(com.jaltavan.iptvauth.R.color.dialog_background);
                                    ((TextView) confirmDialog.findViewById(android.R.id.message))
                                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                                    // Buttons -1 and -2 are the positive and negative buttons of
                                    // AlertDialog. They exist only after show(), which is why the
                                    // styling follows the show call.
                                    confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                                    confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                                    confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE)
                                            .setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                                    confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                                            .setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                                    confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                                    confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                                    // Both buttons swap text colour and background on focus, so
                                    // the focused choice is visible on a remote-driven screen.
                                    confirmDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View view, boolean hasFocus) {
                                            int background;
                                            if (hasFocus) {
                                                ((Button) view)
                                                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.textcolor_focus));
                                                background = com.jaltavan.iptvauth.R.drawable.white_rectangle_selector;
                                            } else {
                                                ((Button) view)
                                                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.white));
                                                background = com.jaltavan.iptvauth.R.drawable.button_border;
                                            }
                                            view.setBackgroundResource(background);
                                        }
                                    });
                                    confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                                        @Override
                                        public void onFocusChange(View view, boolean hasFocus) {
                                            int background;
                                            if (hasFocus) {
                                                ((Button) view)
                                                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.textcolor_focus));
                                                background = com.jaltavan.iptvauth.R.drawable.white_rectangle_selector;
                                            } else {
                                                ((Button) view)
                                                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.white));
                                                background = com.jaltavan.iptvauth.R.drawable.button_border;
                                            }
                                            view.setBackgroundResource(background);
                                        }
                                    });
                                    // The negative button gets focus first, so pressing OK right
                                    // away does not open IPTV on mobile data.
                                    confirmDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
                                    // Returning through break with listUrl null skips the title
                                    // loading that follows the switch.
                                    listUrl = null;
                                    break;
                                }
                            }
                            // Reached on Wi-Fi, or when the wifi_only preference is off.
                            MainActivity.this.clearViews(false);
                            MainActivity.this.restartActivity();
                            listUrl = null;
                            break;
                        }
                        MainActivity.this.showPrimeDialog();
                        listUrl = null;
                        break;
                    // Home mode 7 loads the compressed home list. layoutNew is made visible, and
                    // GONE hides the other content layouts.
                    case 1:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.currentScreen = 7;
                            activity.clearViews(false);
                            String homeUrl = AuthManager.primaryServerUrl + "/vod/xml-list-android2/vodmovhd-home.xml.gz";
                            MainActivity.this.homeLoadTask = new ItemLoadTask();
                            MainActivity.this.homeLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{homeUrl});
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.VISIBLE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(View.GONE);
                            listUrl = null;
                            break;
                        }
                    // Mode 0 shows the old layout and is the only case that sets listUrl. Loading
                    // is deferred to the block after the switch.
                    case 2:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.currentScreen = 0;
                            activity.clearViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.VISIBLE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(View.GONE);
                            listUrl = AuthManager.primaryServerUrl + "/vod/xml-list-android2/vodmovhd.xml";
                            MainActivity.this.refreshLayout(false);
                            break;
                        }
                    // Modes 2 and 3 share the series layout and SeriesLoadTask and differ only in
                    // the list URL. refreshLayout runs before the load starts.
                    case 3:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.currentScreen = 2;
                            activity.clearViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(View.VISIBLE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(View.GONE);
                            MainActivity.this.refreshLayout(false);
                            String seriesUrl = AuthManager.primaryServerUrl + "/vod/xml-list-android2/vodseries100.xml";
                            MainActivity.this.seriesLoadTask = new ChannelBuffer();
                            MainActivity.this.seriesLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{seriesUrl});
                            listUrl = null;
                            break;
                        }
                    case 4:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.currentScreen = 3;
                            activity.clearViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(View.VISIBLE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(View.GONE);
                            MainActivity.this.refreshLayout(false);
                            String animesUrl = AuthManager.primaryServerUrl + "/vod/xml-list-android2/vodanimes100.xml";
                            MainActivity.this.seriesLoadTask = new ChannelBuffer();
                            MainActivity.this.seriesLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{animesUrl});
                            listUrl = null;
                            break;
                        }
                    // Search mode 4 focuses the input but reruns the last saved keyword rather
                    // than the field's text, which is cleared.
                    case 5:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.currentScreen = 4;
                            activity.clearViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.VISIBLE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(View.GONE);
                            MainActivity.this.searchKeyword.requestFocus();
                            String keyword = AuthManager.sharedPrefs.getString("keyword", "");
                            MainActivity.this.searchKeyword.setText("");
                            ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.search_title))
                                    .setText(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.search) + " '"
                                    + keyword + "'");
                            searchIndex = 0;
                            // INVISIBLE hides the more button but keeps its space. Only a
                            // finished search could show it again.
                            searchMoreButton.setVisibility(View.INVISIBLE);
                            // For a saved keyword "abc" this yields
                            // /vod/search2/?search=abc&startIndex=0&maxCount=32 after the server
                            // URL.
                            String searchUrl = AuthManager.primaryServerUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + MainActivity.this.searchIndex
                                    + "&maxCount=32";
                            // Any search still running is cancelled, and its queued work purged,
                            // so only the newest request reaches the list.
                            AsyncTask previousSearch = MainActivity.this.searchTask;
                            if (previousSearch != null) {
                                previousSearch.cancel(true);
                            }
                            MainActivity.this.searchExecutor.purge();
                            MainActivity.this.searchTask = new LoadChannelsTask();
                            searchTask.executeOnExecutor(searchExecutor, new String[]{searchUrl});
                            listUrl = null;
                            break;
                        }
                    // The download screen, mode 8, opens only when downloads are enabled.
                    // Otherwise access is denied.
                    case 6:
                        if (MyApplicationMain.isIptvEnabled()) {
                            MainActivity activity = MainActivity.this;
                            activity.currentScreen = 8;
                            activity.clearViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(View.VISIBLE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(View.GONE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(View.GONE);
                            MainActivity.this.resetFilter();
                            listUrl = null;
                            break;
                        }
                        MainActivity.this.showPrimeDialog();
                        listUrl = null;
                        break;
                    // This entry needs both premium access and a PIN. screenMode does not change
                    // until the PIN succeeds.
                    case 7:
                        if (MyApplicationMain.isIptvEnabled()) {
                            // The mode at click time is captured, so a failed PIN puts it back and
                            // re-syncs the menu highlight.
                            int previousMode = MainActivity.this.currentScreen;
                            dialog = new PinDialog(MainActivity.this).setListener(new PinDialog.PinListener() {
                                @Override
                                public void onPinFailed(int attempts) {
                                    currentScreen = previousMode;
                                    setSortFolded(true);
                                    MainActivity.this.updateSortHighlight();
                                }

                                @Override
                                public void onPinSuccess() {
                                    MainActivity activity = MainActivity.this;
                                    activity.currentScreen = 9;
                                    activity.clearViews(false);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew)
                                            .setVisibility(View.GONE);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld)
                                            .setVisibility(View.GONE);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload)
                                            .setVisibility(View.GONE);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch)
                                            .setVisibility(View.GONE);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot)
                                            .setVisibility(View.VISIBLE);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries)
                                            .setVisibility(View.GONE);
                                    // As with the buttons further down, the title and grid loaders
                                    // are cancelled under their locks before the grid list reloads
                                    // with force_reload.
                                    synchronized (MainActivity.this.titleLoadTask) {
                                        MainActivity.this.titleLoadTask.cancel(true);
                                    }
                                    synchronized (MainActivity.this.adultLoadTask) {
                                        MainActivity.this.adultLoadTask.cancel(true);
                                    }
                                    MainActivity.this.loadExecutor.purge();
                                    String adultUrl = AuthManager.primaryServerUrl + "/vod_adult/movieshd3_all.xml.gz";
                                    MainActivity.this.adultLoadTask = new GenreLoadTask();
                                    adultLoadTask.executeOnExecutor(loadExecutor, new String[]{adultUrl, "force_reload"});
                                    // Collapses the menu again after the PIN callback, because the
                                    // collapse after the switch ran while the dialog was still
                                    // open.
                                    MainActivity.this.setSortFolded(true);
                                    MainActivity.this.updateSortHighlight();
                                }
                            });
                            dialog.show();
                            listUrl = null;
                            break;
                        }
                        MainActivity.this.showPrimeDialog();
                        listUrl = null;
                        break;
                    // Settings open only after a successful PIN. A failed PIN does nothing.
                    case 8:
                        dialog = new PinDialog(MainActivity.this).setListener(new PinDialog.PinListener() {
                            @Override
                            public void onPinFailed(int attempts) {}

                            @Override
                            public void onPinSuccess() {
                                MainActivity.this.settingsDialog.show();
                            }
                        });
                        dialog.show();
                        listUrl = null;
                        break;
                    case 9:
                        dialog = MainActivity.this.linkTreeDialog;
                        dialog.show();
                        listUrl = null;
                        break;
                    // Reachable only when the optional last menu entry was added.
                    case 10:
                        dialog = MainActivity.this.worldCupDialog;
                        dialog.show();
                        listUrl = null;
                        break;
                    default:
                        listUrl = null;
                        break;
                }
                // Runs for every entry, including ones that only opened a dialog whose result is
                // still pending.
                MainActivity.this.setSortFolded(true);
                MainActivity activity = MainActivity.this;
                // The title grid is loaded only when a case set listUrl and the series mode is not
                // active.
                if (activity.currentScreen != 2 && listUrl != null) {
                    activity.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.GONE);
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.VISIBLE);
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.GONE);
                    TextView focusSource;
                    int leftTargetId;
                    // Movie list URLs (vodmovhd.xml or vodmovsd.xml) show the tile grid. Any other
                    // URL shows the list layout, with the seasons cleared.
                    if (!listUrl.contains("vodmovhd.xml") && !listUrl.contains("vodmovsd.xml")) {
                        MainActivity.this.titleTiles.setVisibility(View.GONE);
                        MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.title_list_layout).setVisibility(View.VISIBLE);
                        MainActivity.this.seasons.clear();
                        MainActivity.this.seasonAdapter.notifyDataSetChanged();
                        focusSource = MainActivity.this.storyText;
                        leftTargetId = com.jaltavan.iptvauth.R.id.title_list;
                    } else {
                        MainActivity.this.titleTiles.setVisibility(View.VISIBLE);
                        MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.title_list_layout).setVisibility(View.GONE);
                        focusSource = MainActivity.this.storyText;
                        leftTargetId = com.jaltavan.iptvauth.R.id.title_list_tile;
                    }
                    // D-pad left from the story text goes to whichever title view was just made
                    // visible.
                    focusSource.setNextFocusLeftId(leftTargetId);
                    MainActivity.this.loadExecutor.purge();
                    MainActivity.this.titleLoadTask = new ListLoadTask();
                    // Starts a fresh TitleLoadTask, with force_reload as its second argument, on
                    // the queue that was just purged.
                    MainActivity.this.titleLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{listUrl, "force_reload"});
                    MainActivity.this.menuList.setSelectedView(itemView);
                }
                MainActivity.this.updateSortHighlight();
            }
        });
        // Gaining focus expands the menu panel if it is collapsed. Both focus states clear the
        // current row's background, and the focus flag follows hasFocus.
        menuList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                MainActivity activity = MainActivity.this;
                View curView;
                if (hasFocus) {
                    if (!activity.isMenuExpanded()) {
                        MainActivity.this.setSortFolded(false);
                        MainActivity.this.setMenuExpanded(true);
                    }
                    curView = MainActivity.this.menuList.getCurView();
                    if (curView != null) {
                        curView.setBackgroundResource(com.jaltavan.iptvauth.R.color.transparent);
                    }
                } else {
                    curView = activity.menuList.getCurView();
                    if (curView != null) {
                        curView.setBackgroundResource(com.jaltavan.iptvauth.R.color.transparent);
                    }
                }
                MainActivity.this.setMenuFocused(hasFocus);
            }
        });
        // Moving over menu rows only records the position. The screen change happens on click.
        menuList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                View curView = MainActivity.this.menuList.getCurView();
                if (curView != null) {
                    curView.setBackgroundResource(com.jaltavan.iptvauth.R.color.transparent);
                }
                MainActivity.this.menuList.setSelection(position);
                MainActivity.this.menuList.setSelectedPos(position);
                MainActivity.this.menuList.setSelectedView(itemView);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // In search mode the first category row opens the filter dialog instead of loading titles.
        categoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                MainActivity.this.categoryList.requestFocus();
                MainActivity activity = MainActivity.this;
                if (activity.currentScreen == 4 && position == 0) {
                    activity.filterDialog.show();
                } else {
                    activity.categoryList.getOnFocusChangeListener().onFocusChange(itemView, true);
                    MainActivity.this.categoryList.getOnItemSelectedListener().onItemSelected(parent, itemView, position, id);
                }
            }
        });
        // Focusing the category list collapses an expanded menu with the appearset animation.
        // Leaving it hides the letter hint.
        categoryList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                ListView listView = MainActivity.this.categoryList;
                if (hasFocus) {
                    listView.setSelector(com.jaltavan.iptvauth.R.drawable.white_rectangle_selector);
                    if (MainActivity.this.isMenuExpanded()) {
                        ((AnimatorSet) AnimatorInflater.loadAnimator(MainActivity.this.context,
                                com.jaltavan.iptvauth.R.animator.appearset)).start();
                        MainActivity.this.setMenuExpanded(false);
                    }
                } else {
                    listView.setSelector(com.jaltavan.iptvauth.R.color.transparent);
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.letterHint).setVisibility(View.GONE);
                }
            }
        });
        // Reloads the title area for the chosen category, using the data source that fits
        // screenMode.
        categoryList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                MainActivity.this.categoryList.getSelectedPos();
                MainActivity.this.categoryList.getCurView();
                MainActivity.this.categoryList.setSelectedView(itemView);
                MainActivity.this.categoryList.setSelectedPos(position);
                MainActivity.this.categoryList.setSelection(position);
                // Every category change clears the letters and hides the letter list, until a
                // loader fills it again.
                MainActivity.this.groupList.clear();
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.letterHint).setVisibility(View.GONE);
                MainActivity.this.letterList.setVisibility(View.GONE);
                MainActivity.this.letterList.setSelectedPos(0);
                MyListView letterView = MainActivity.this.letterList;
                Cursor cursor = null;
                letterView.setSelectedView(null);
                MainActivity activity = MainActivity.this;
                int mode = activity.currentScreen;
                // In search mode, titles come straight from the episode table for the category's
                // genre.
                if (mode == 4) {
                    String genre = DatabaseUtils.sqlEscapeString(activity.categories.get(position).getName());
                    MainActivity.this.episodes.clear();
                    MainActivity.this.seasons.clear();
                    // Only the first row is read, to find the genre's movie type. No rows gives
                    // -1, which leaves the cursor null and both lists empty.
                    Cursor typeCursor = MainActivity.this.appConfig.authReadDb.rawQuery("select movie from episode where genre=" + genre
                            + " limit 1", null);
                    typeCursor.moveToFirst();
                    int movieType;
                    if (typeCursor.getCount() == 1) {
                        movieType = typeCursor.getInt(0);
                    } else {
                        movieType = -1;
                    }
                    typeCursor.close();
                    if (movieType != -1) {
                        SQLiteDatabase database;
                        StringBuilder query;
                        String orderClause;
                        // Movie types 0 and 2 are ordered by season and mid. Every other type is
                        // ordered by name.
                        if (movieType != 0 && movieType != 2) {
                            database = MainActivity.this.appConfig.authReadDb;
                            query = new StringBuilder();
                            query.append("select mid,name,url,url2,pg,srt,season,movie,genre,urlmap,isNew from episode where genre=");
                            query.append(genre);
                            orderClause = " order by name asc";
                        } else {
                            database = MainActivity.this.appConfig.authReadDb;
                            query = new StringBuilder();
                            query.append("select mid,name,url,url2,pg,srt,season,movie,genre,urlmap,isNew from episode where genre=");
                            query.append(genre);
                            orderClause = " order by season asc,mid asc";
                        }
                        cursor = database.rawQuery(query.append(orderClause).toString(), null);
                    }
                    if (cursor != null) {
                        cursor.moveToFirst();
                        for (int row = 0; row < cursor.getCount(); row++) {
                            String mid = cursor.getString(0);
                            String name = cursor.getString(1);
                            String url = cursor.getString(2);
                            String url2 = cursor.getString(3);
                            boolean protectedItem = cursor.getInt(4) == 1;
                            String srt = cursor.getString(5);
                            int season = cursor.getInt(6);
                            int movie = cursor.getInt(7);
                            String itemGenre = cursor.getString(8);
                            String urlMap = cursor.getString(9);
                            int isNew = cursor.getInt(10);
                            ArrayList<SeasonItem> seasonItems;
                            SeasonItem seasonItem;
                            // Types 0 and 2 add one SeasonItem per distinct season. All other
                            // types collect under a single SeasonItem 0, whose selection loads the
                            // whole genre.
                            if (movie != 0 && movie != 2) {
                                int index;
                                for (index = 0; index < MainActivity.this.seasons.size()
                                        && MainActivity.this.seasons.get(index).getSeason() != 0; index++) {}
                                if (index == MainActivity.this.seasons.size()) {
                                    seasonItems = MainActivity.this.seasons;
                                    seasonItem = new SeasonItem(0);
                                    seasonItems.add(seasonItem);
                                }
                            } else {
                                int index;
                                for (index = 0; index < MainActivity.this.seasons.size()
                                        && MainActivity.this.seasons.get(index).getSeason() != season; index++) {}
                                if (index == MainActivity.this.seasons.size()) {
                                    seasonItems = MainActivity.this.seasons;
                                    seasonItem = new SeasonItem(season);
                                    seasonItems.add(seasonItem);
                                }
                            }
                            VodItem episode = new VodItem(mid, itemGenre, name, protectedItem, "", url, "", url2, urlMap, srt,
                                    season, isNew == 1, "");
                            MainActivity.this.episodes.add(episode);
                            // Set inside the loop, so the list layout replaces the tile grid only
                            // when the genre has at least one row.
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.title_list_layout)
                                    .setVisibility(View.VISIBLE);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.title_list_tile).setVisibility(View.GONE);
                            cursor.moveToNext();
                        }
                        cursor.close();
                    }
                    MainActivity.this.seasonAdapter.notifyDataSetChanged();
                    MainActivity.this.episodeAdapter.notifyDataSetChanged();
                    // An empty result returns here. Otherwise the method falls through and shows
                    // the first title's information.
                    if (MainActivity.this.episodes.size() <= 0) {
                        return;
                    }
                } else {
                    // All other modes except 6 load titles from the category's URL through
                    // DetailLoadTask.
                    if (mode != 6) {
                        ((TextView) activity.findViewById(com.jaltavan.iptvauth.R.id.tvTitle)).setText("");
                        ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.tvStory)).setText("");
                        MainActivity.this.poster.setImageResource(com.jaltavan.iptvauth.R.drawable.no_image_blank);
                        String categoryUrl = MainActivity.this.categories.get(position).getUrl();
                        String categoryName = MainActivity.this.categories.get(position).getName();
                        // A category with no URL leaves the title area blank and loads nothing.
                        if (categoryUrl != null) {
                            synchronized (MainActivity.this.selectedUrl) {
                                selectedUrl = categoryUrl;
                                searchIndex = 0;
                            }
                            // These list and search URLs keep the current layout. Every other URL
                            // calls refreshLayout first.
                            if (!categoryUrl.endsWith("movhd999.txt") && !categoryUrl.endsWith("movsd999.txt")
                                    && !categoryUrl.contains("/undefinedundefinedundefined/Search2/")) {
                                MainActivity.this.refreshLayout(false);
                            }
                            if (MainActivity.this.listLoadTask != null) {
                                MainActivity.this.listLoadTask.cancel(true);
                            }
                            MainActivity.this.listExecutor.purge();
                            MainActivity.this.listLoadTask = new DetailLoadTask();
                            MainActivity.this.listLoadTask.executeOnExecutor(MainActivity.this.listExecutor, new String[]{categoryUrl, categoryName});
                        }
                        // Returns without showing episode info, because the titles arrive later
                        // from the task.
                        return;
                    }
                    // History mode 6 reads the genre's rows. It collects every season but keeps
                    // only the rows of the first season encountered.
                    String genre = DatabaseUtils.sqlEscapeString(activity.categories.get(position).getName());
                    MainActivity.this.episodes.clear();
                    MainActivity.this.seasons.clear();
                    Cursor historyCursor = MainActivity.this.appConfig.authReadDb.rawQuery("select mid,title,url,url2,pg,srt,genre,season,urlmap from history where genre="
                            + genre + " order by type asc, genre asc, season asc", null);
                    historyCursor.moveToFirst();
                    // For example, rows with seasons 2, 2 and 3 give seasons 2 and 3. The two
                    // season-2 rows become the episodes.
                    int firstSeason = -1;
                    for (int row = 0; row < historyCursor.getCount(); row++) {
                        String mid = historyCursor.getString(0);
                        String title = historyCursor.getString(1);
                        String url = historyCursor.getString(2);
                        String url2 = historyCursor.getString(3);
                        boolean protectedItem = historyCursor.getInt(4) == 1;
                        String srt = historyCursor.getString(5);
                        String itemGenre = historyCursor.getString(6);
                        int season = historyCursor.getInt(7);
                        String urlMap = historyCursor.getString(8);
                        int index;
                        for (index = 0; index < MainActivity.this.seasons.size() && MainActivity.this.seasons.get(index).getSeason() != season; index++) {}
                        if (index == MainActivity.this.seasons.size()) {
                            MainActivity.this.seasons.add(new SeasonItem(season));
                            if (firstSeason == -1) {
                                firstSeason = season;
                            }
                        }
                        if (firstSeason == season) {
                            VodItem episode = new VodItem(mid, itemGenre, title, protectedItem, "", url, "", url2, urlMap,
                                    srt, season, false, "");
                            MainActivity.this.episodes.add(episode);
                        }
                        historyCursor.moveToNext();
                    }
                    historyCursor.close();
                    MainActivity.this.seasonAdapter.notifyDataSetChanged();
                    MainActivity.this.episodeAdapter.notifyDataSetChanged();
                    if (MainActivity.this.episodes.size() <= 0) {
                        return;
                    }
                }
                // Reached only when episodes is non-empty, so index 0 exists.
                MainActivity.this.showEpisodeInfo(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        categoryList.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // DPAD_RIGHT moves focus into the visible title view
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                    // On a D-pad right press, focus goes to the tile grid
                    // when it is visible.
                    if (MainActivity.this.titleTiles.getVisibility() == View.VISIBLE) {
                        MainActivity.this.titleTiles.requestFocus();
                    } else if (MainActivity.this.titleList.getVisibility() == View.VISIBLE) {
                        // In list layout, focus goes to the season column, not to the title list.
                        MainActivity.this.seasonList.requestFocus();
                    }
                    // The press is consumed even when neither view is visible, so D-pad right
                    // never triggers default focus search from this list.
                    return true;
                }
                return false;
            }
        });
        titleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                AdapterView.OnItemSelectedListener onItemSelectedListener;
                // The title list is focused first, and its focus listener replayed, so the row is
                // highlighted before any dialog opens.
                if (MainActivity.this.titleList.hasFocus()) {
                    onItemSelectedListener = MainActivity.this.titleList.getOnItemSelectedListener();
                } else {
                    MainActivity.this.titleList.requestFocus();
                    MainActivity.this.titleList.getOnFocusChangeListener().onFocusChange(itemView, true);
                    onItemSelectedListener = MainActivity.this.titleList.getOnItemSelectedListener();
                }
                onItemSelectedListener.onItemSelected(parent, itemView, position, id);
                Dialog dialog;
                // An empty detail string means play at once. A non-empty detail opens the detail
                // dialog instead.
                if (MainActivity.this.episodes.get(position).getDetail().equals("")) {
                    String posterUrl = MainActivity.this.episodes.get(position).getPoster();
                    String url = MainActivity.this.episodes.get(position).getTrailer();
                    String plot = MainActivity.this.episodes.get(position).getPlot();
                    String url2 = MainActivity.this.episodes.get(position).getBackdrop();
                    String genre = MainActivity.this.episodes.get(position).getCategory();
                    String title = MainActivity.this.episodes.get(position).getTitle();
                    boolean protectedItem = MainActivity.this.episodes.get(position).isProtected();
                    String mid = MainActivity.this.episodes.get(position).getMid();
                    int season = MainActivity.this.episodes.get(position).getSeason();
                    String srt = MainActivity.this.episodes.get(position).getSrt();
                    String detail = MainActivity.this.episodes.get(position).getDetail();
                    // Sets the listener of the resume popup, which is not shown in this method.
                    // When it fires, it reads the row from titleList's selected position at that
                    // moment.
                    MainActivity.this.resumePopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> popupParent, View popupItem, int which, long popupId) {
                            MainActivity activity = MainActivity.this;
                            String selUrl = activity.episodes.get(activity.titleList.getSelectedPos()).getTrailer();
                            String selUrl2 = episodes.get(titleList.getSelectedPos()).getBackdrop();
                            String selTitle = episodes.get(titleList.getSelectedPos()).getTitle();
                            String selGenre = episodes.get(titleList.getSelectedPos()).getCategory();
                            String selMid = episodes.get(titleList.getSelectedPos()).getMid();
                            int selSeason = episodes.get(titleList.getSelectedPos()).getSeason();
                            boolean selProtected = episodes.get(titleList.getSelectedPos()).isProtected();
                            String selSrt = episodes.get(titleList.getSelectedPos()).getSrt();
                            String selDetail = episodes.get(titleList.getSelectedPos()).getDetail();
                            String resume;
                            // Choice 0 starts from the beginning, choice 1 resumes, and any other
                            // choice does nothing.
                            if (which == 0) {
                                resume = "false";
                            } else {
                                if (which != 1) {
                                    return;
                                }
                                resume = "true";
                            }
                            SystemProps.set("sys.jaltavan.vod.resume", resume);
                            playVideo(getPlayerType(), "", selUrl, "", selUrl2, selTitle, selGenre, selMid, selSeason, selProtected, selSrt, selDetail);
                        }
                    });
                    // Unprotected items play immediately without resume. The poster and plot are
                    // passed only on this path.
                    if (!protectedItem) {
                        SystemProps.set("sys.jaltavan.vod.resume", "false");
                        MainActivity activity = MainActivity.this;
                        activity.playVideo(activity.getPlayerType(), posterUrl, url, plot, url2, title, genre, mid, season, protectedItem, srt, detail);
                        return;
                    }
                    // Protected items need a PIN. On success they play without resume, and the
                    // poster and plot are passed empty.
                    dialog = new PinDialog(MainActivity.this).setListener(new PinDialog.PinListener() {
                        @Override
                        public void onPinFailed(int attempts) {}

                        @Override
                        public void onPinSuccess() {
                            MainActivity activity = MainActivity.this;
                            String selUrl = activity.episodes.get(activity.titleList.getSelectedPos()).getTrailer();
                            String selUrl2 = episodes.get(titleList.getSelectedPos()).getBackdrop();
                            String selTitle = episodes.get(titleList.getSelectedPos()).getTitle();
                            String selGenre = episodes.get(titleList.getSelectedPos()).getCategory();
                            String selMid = episodes.get(titleList.getSelectedPos()).getMid();
                            int selSeason = episodes.get(titleList.getSelectedPos()).getSeason();
                            boolean selProtected = episodes.get(titleList.getSelectedPos()).isProtected();
                            String selSrt = episodes.get(titleList.getSelectedPos()).getSrt();
                            String selDetail = episodes.get(titleList.getSelectedPos()).getDetail();
                            SystemProps.set("sys.jaltavan.vod.resume", "false");
                            playVideo(getPlayerType(), "", selUrl, "", selUrl2, selTitle, selGenre, selMid, selSeason, selProtected, selSrt, selDetail);
                        }
                    });
                } else {
                    // The mid is passed twice to setInfo. prepareDetailDialog runs before show so
                    // that the dialog is set up when it appears.
                    MainActivity activity = MainActivity.this;
                    activity.detailDialog.showInfo(activity.episodes.get(position).getTitle(), MainActivity.this.episodes.get(position).getCategory(),
                            MainActivity.this.episodes.get(position).getPoster(), MainActivity.this.episodes.get(position).getPlot(),
                            MainActivity.this.episodes.get(position).getSrt(), MainActivity.this.episodes.get(position).isProtected(),
                            MainActivity.this.episodes.get(position).getMid(), MainActivity.this.episodes.get(position).getMid(), "",
                            MainActivity.this.episodes.get(position).getDetail());
                    MainActivity.this.prepareDetailDialog();
                    dialog = MainActivity.this.detailDialog;
                }
                dialog.show();
            }
        });
        titleList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // The previous row's title text is set back to white before the new row is
                // recorded.
                View curView = MainActivity.this.titleList.getCurView();
                if (curView != null) {
                    ((TextView) curView.findViewById(com.jaltavan.iptvauth.R.id.tvVodTitle))
                            .setTextColor(MainActivity.this.getColor(android.R.color.white));
                }
                MainActivity.this.titleList.setSelection(position);
                MainActivity.this.titleList.setSelectedPos(position);
                MainActivity.this.titleList.setSelectedView(itemView);
                // Scrolling is posted, so it runs after the current selection pass has finished.
                // Both the scroll and the info update are skipped when no row view is recorded.
                if (MainActivity.this.titleList.getCurView() != null) {
                    MainActivity.this.titleList.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity activity = MainActivity.this;
                            activity.scrollToView(activity.titleList.getCurView());
                        }
                    });
                    MainActivity.this.showEpisodeInfo(position);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        // As with the season list, the highlight appears only while the title list has focus.
        titleList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                MainActivity.this.titleList.setSelector(hasFocus ? com.jaltavan.iptvauth.R.drawable.white_rectangle_selector
                        : com.jaltavan.iptvauth.R.color.transparent);
            }
        });
        categories = categoryList3 = new ArrayList<>();
        categoryAdapter = new GenreAdapter2(this, categories);
        // Created before both adapters that share it. The list and the grid therefore always show
        // the same titles.
        episodes = episodeItems = new ArrayList<>();
        episodeAdapter = new app.ui.VodAdapter(this, episodes);
        tileAdapter = detailSource = new VodAdapter(this, episodes);
        titleTiles.setAdapter(tileAdapter);
        progressBar = searchProgress = (ProgressBar) findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress);
        categoryList.setAdapter(categoryAdapter);
        titleList.setAdapter(episodeAdapter);
        // The category list takes initial focus before it is filled.
        categoryList.requestFocus();
        loadCategories();
        // Cancels the placeholder task created earlier in initViews.
        synchronized (titleLoadTask) {
            titleLoadTask.cancel(true);
        }
        View helpView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(com.jaltavan.iptvauth.R.layout.vod_popup_help, null);
        // A size of -2 for both sides means wrap content. The popup is focusable so that key
        // events reach its view.
        helpPopup = new PopupWindow(helpView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // Any touch on the help popup closes it.
        helpView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                MainActivity.this.helpPopup.dismiss();
                return true;
            }
        });
        helpView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // The popup closes on the first key released while it
                // is shown.
                if (event.getAction() == KeyEvent.ACTION_UP && helpView.isShown()) {
                    MainActivity.this.helpPopup.dismiss();
                    return true;
                }
                return false;
            }
        });
        hotItems = categories2 = new ArrayList<>();
        hotList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_hot);
        // showDetails fills the *New panel while any home row inside this scroll view has focus.
        mainGrid = findViewById(com.jaltavan.iptvauth.R.id.scrollView);
        hotAdapter = adapterFirst = new ItemAdapter(this, hotItems);
        hotList.setAdapter(hotAdapter);
        (hotLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        hotList.setLayoutManager(hotLayoutManager);
        // When the first row of the hot list gets focus, the page scrolls back to the top so the
        // header is visible.
        hotAdapter.setFocusListener(new ItemAdapter.FocusListener() {
            @Override
            public void onFocusChanged(boolean firstRow) {
                if (firstRow) {
                    ((ScrollView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.scrollView))
                            .smoothScrollTo(0, 0);
                }
            }
        });
        newItems = itemsSecond = new ArrayList<>();
        newList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_new);
        newAdapter = adapterSecond = new ItemAdapter(this, newItems, true);
        newList.setAdapter(newAdapter);
        (newLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        newList.setLayoutManager(newLayoutManager);
        newAdapter.setFocusListener(new ItemAdapter.FocusListener() {
            @Override
            public void onFocusChanged(boolean firstRow) {}
        });
        newSeriesItems = channelList = new ArrayList<>();
        newSeriesList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_new_series);
        episodesRecycler = newSeriesList;
        newSeriesAdapter = adapterThird = new ItemAdapter(this, newSeriesItems, true);
        newSeriesList.setAdapter(newSeriesAdapter);
        (newSeriesLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        newSeriesList.setLayoutManager(newSeriesLayoutManager);
        newSeriesAdapter.setFocusListener(new ItemAdapter.FocusListener() {
            @Override
            public void onFocusChanged(boolean firstRow) {}
        });
        historyItems = new ArrayList<>();
        historyRecycler = channelsRecycler = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_history);
        // The history rows use the extended PosterAdapter constructor. The series history row
        // below is built the same way.
        historyAdapter2 = new ItemAdapter(this, historyItems, true, 2, false);
        historyRecycler.setAdapter(historyAdapter2);
        (historyLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        historyRecycler.setLayoutManager(historyLayoutManager);
        popularItems = genresList = new ArrayList<>();
        popularList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_popular);
        genresRecycler = popularList;
        popularAdapter = adapterFifth = new ItemAdapter(this, popularItems, true);
        popularList.setAdapter(popularAdapter);
        (popularLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        popularList.setLayoutManager(popularLayoutManager);
        favoriteItems = new ArrayList<>();
        favoriteList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_favorite);
        favoritesRecycler = recyclerView = favoriteList;
        favoriteAdapter = new ItemAdapter(this, favoriteItems, true);
        favoriteList.setAdapter(favoriteAdapter);
        (favoriteLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        favoriteList.setLayoutManager(favoriteLayoutManager);
        recommendItems = favoritesList = new ArrayList<>();
        recommendList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_recommend);
        detailRecycler = recommendList;
        recommendAdapter = adapterSixth = new ItemAdapter(this, recommendItems, true);
        recommendList.setAdapter(recommendAdapter);
        (recommendLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        recommendList.setLayoutManager(recommendLayoutManager);
        seriesNewList = leftRecycler = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.series_list_new_series);
        seriesNewAdapter = listAdapter = new ItemAdapter(this, items, false);
        (seriesNewLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        seriesNewList.setAdapter(seriesNewAdapter);
        seriesNewList.setLayoutManager(seriesNewLayoutManager);
        // Same scroll-to-top behaviour as the hot row, but on the series scroll view.
        seriesNewAdapter.setFocusListener(new ItemAdapter.FocusListener() {
            @Override
            public void onFocusChanged(boolean firstRow) {
                if (firstRow) {
                    ((ScrollView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.scrollViewSeries))
                            .smoothScrollTo(0, 0);
                }
            }
        });
        seriesHistoryList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.series_list_history);
        listMovies = seriesHistoryList;
        // The series history row shows what loadHistory2 reads into filteredVods and refreshes as historyAdapter.
        seriesHistoryAdapter = historyAdapter = new ItemAdapter(this, filteredVods, true, 2, false);
        (seriesHistoryLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        seriesHistoryList.setAdapter(seriesHistoryAdapter);
        seriesHistoryList.setLayoutManager(seriesHistoryLayoutManager);
        allSeriesList = detailRowView = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.series_list_all_series);
        allSeriesAdapter = new ItemAdapter(this, allSeriesItems, true);
        (allSeriesLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        allSeriesList.setAdapter(allSeriesAdapter);
        allSeriesList.setLayoutManager(allSeriesLayoutManager);
        popularSeriesList = categoryList2 = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.series_list_popular_series);
        popularSeriesAdapter = adapter = new ItemAdapter(this, allCategories, true);
        (popularSeriesLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        popularSeriesList.setAdapter(popularSeriesAdapter);
        popularSeriesList.setLayoutManager(popularSeriesLayoutManager);
        (searchKeyword = (EditText) findViewById(com.jaltavan.iptvauth.R.id.searchKeyword))
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Action 3 is the IME search action. The keyboard is hidden whether or not the keyword
            // is long enough.
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME_ACTION_SEARCH
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ((InputMethodManager) MainActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE))
                            .hideSoftInputFromWindow(MainActivity.this.searchKeyword.getWindowToken(), 0);
                    String keyword = MainActivity.this.searchKeyword.getText().toString();
                    // Keywords need at least two characters. Shorter input only shows a centred
                    // short toast.
                    if (keyword.length() >= 2) {
                        AuthManager.prefsEditor.putString("keyword", keyword);
                        // commit writes the keyword synchronously. The search menu entry and the
                        // more button read it back later.
                        AuthManager.prefsEditor.commit();
                        ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.search_title))
                                .setText(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.search) + " '" + keyword
                                + "'");
                        MainActivity activity = MainActivity.this;
                        activity.searchIndex = 0;
                        activity.searchMoreButton.setVisibility(View.INVISIBLE);
                        String searchUrl = AuthManager.primaryServerUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + MainActivity.this.searchIndex
                                + "&maxCount=32";
                        AsyncTask previousSearch = MainActivity.this.searchTask;
                        if (previousSearch != null) {
                            previousSearch.cancel(true);
                        }
                        MainActivity.this.searchExecutor.purge();
                        MainActivity.this.searchTask = new LoadChannelsTask();
                        searchTask.executeOnExecutor(searchExecutor, new String[]{searchUrl});
                    } else {
                        Toast toast = Toast.makeText(MainActivity.this.mainActivity,
                                MainActivity.this.mainActivity.getString(com.jaltavan.iptvauth.R.string.search_2byte), Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    // Only the search action is consumed, so other editor actions keep their
                    // default handling.
                    return true;
                }
                return false;
            }
        });
        searchKeyword.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                new StringBuilder().append("@@@@@ ").append(sequence.toString());
                MainActivity.this.searchProgress.setVisibility(View.INVISIBLE);
                MainActivity activity = MainActivity.this;
                activity.searchHandler.removeCallbacks(activity.searchRunnable);
                if (MainActivity.this.searchKeyword.getText().toString().length() >= 2) {
                    MainActivity.this.searchProgress.setVisibility(View.VISIBLE);
                    searchHandler.postDelayed(searchRunnable, 2000L);
                }
            }
        });
        (searchButton = (LinearLayout) findViewById(com.jaltavan.iptvauth.R.id.searchButton))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                view.setBackgroundResource(hasFocus ? com.jaltavan.iptvauth.R.drawable.rectangle_selector
                        : com.jaltavan.iptvauth.R.drawable.button_border);
            }
        });
        // Same search path as the keyboard search action, started from the button.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String keyword = MainActivity.this.searchKeyword.getText().toString();
                if (keyword.length() >= 2) {
                    AuthManager.prefsEditor.putString("keyword", keyword);
                    AuthManager.prefsEditor.commit();
                    ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.search_title))
                            .setText(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.search) + " '" + keyword
                            + "'");
                    MainActivity activity = MainActivity.this;
                    activity.searchIndex = 0;
                    activity.searchMoreButton.setVisibility(View.INVISIBLE);
                    String searchUrl = AuthManager.primaryServerUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + MainActivity.this.searchIndex
                            + "&maxCount=32";
                    AsyncTask previousSearch = MainActivity.this.searchTask;
                    if (previousSearch != null) {
                        previousSearch.cancel(true);
                    }
                    MainActivity.this.searchExecutor.purge();
                    MainActivity.this.searchTask = new LoadChannelsTask();
                    searchTask.executeOnExecutor(searchExecutor, new String[]{searchUrl});
                } else {
                    Toast toast = Toast.makeText(MainActivity.this.mainActivity,
                            MainActivity.this.mainActivity.getString(com.jaltavan.iptvauth.R.string.search_2byte), Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        });
        (searchMoreButton = (LinearLayout) findViewById(com.jaltavan.iptvauth.R.id.searchMoreButton))
                .setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                view.setBackgroundResource(hasFocus ? com.jaltavan.iptvauth.R.drawable.rectangle_selector
                        : com.jaltavan.iptvauth.R.drawable.button_border);
            }
        });
        searchMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The more button reuses the saved keyword, not the field, so editing the field
                // without searching does not change the next page.
                String keyword = AuthManager.sharedPrefs.getString("keyword", "");
                ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.search_title))
                        .setText(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.search) + " '" + keyword
                        + "'");
                // Advances by one page of 32. After two presses, startIndex is 64.
                MainActivity.this.searchIndex += 32;
                String searchUrl = AuthManager.primaryServerUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + MainActivity.this.searchIndex
                        + "&maxCount=32";
                AsyncTask previousSearch = MainActivity.this.searchTask;
                if (previousSearch != null) {
                    previousSearch.cancel(true);
                }
                MainActivity.this.searchExecutor.purge();
                MainActivity.this.searchTask = new LoadChannelsTask();
                MainActivity activity = MainActivity.this;
                activity.searchTask.executeOnExecutor(activity.searchExecutor, new String[]{searchUrl});
            }
        });
        searchItems = new ArrayList<>();
        channels = searchItems;
        searchBox = searchKeyword;
        bottomLayout = searchMoreButton;
        searchList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_search);
        searchAdapter = new ItemAdapter(this, searchItems, true);
        searchList.setAdapter(searchAdapter);
        (searchLayoutManager = new LinearLayoutManager(this)).setOrientation(LinearLayoutManager.HORIZONTAL);
        searchList.setLayoutManager(searchLayoutManager);
        downloadGenreSpinner = filterSpinner = (Spinner) findViewById(com.jaltavan.iptvauth.R.id.spDownloadGenre);
        downloadGenres = genreNames = new ArrayList<>();
        downloadGenreAdapter = genreAdapter = new ArrayAdapter<>(this, com.jaltavan.iptvauth.R.layout.vod_spinner_style2, downloadGenres);
        downloadGenreSpinner.setAdapter(downloadGenreAdapter);
        downloadGenreSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // Starts at 0, so the first selection callback at position 0 does not refilter.
            int lastPosition = 0;

            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // Positions 0 and 1 call filterDownloads with no genre, with the flag false and
                // true respectively. From position 2 on, the entry text is passed as the genre.
                if (this.lastPosition != position) {
                    if (position == 0) {
                        MainActivity.this.loadVodItems(null, false);
                    } else if (position == 1) {
                        MainActivity.this.loadVodItems(null, true);
                    } else {
                        MainActivity activity = MainActivity.this;
                        activity.loadVodItems(activity.downloadGenres.get(position), false);
                    }
                    this.lastPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        downloadListView = listView = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.downloadList);
        downloads = downloadItems = new ArrayList<>();
        downloadAdapter = new DownloadAdapter(this, downloads);
        downloadListView.setAdapter(downloadAdapter);
        downloadListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                MainActivity.this.downloadListView.setSelectedPos(position);
                MainActivity.this.downloadListView.setSelection(position);
                MainActivity.this.downloadListView.setSelectedView(itemView);
                // An expired download offers to delete or extend it.
                if (MainActivity.this.downloads.get(position).isExpired()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.download_expired))
                            .setPositiveButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.download_delete),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            // The item is read again by position when the button is pressed.
                            String mid = MainActivity.this.downloads.get(position).getFolder();
                            String path = MainActivity.this.downloads.get(position).getPath();
                            MainActivity.this.deleteDownload(mid, path);
                        }
                    }).setNegativeButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.download_extend),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            String mid = MainActivity.this.downloads.get(position).getFolder();
                            MainActivity.this.downloads.get(position).getPath();
                            MainActivity.this.extendDownload(mid);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
                    dialog.getWindow().setDimAmount(0.0F);
                    dialog.getWindow().setBackgroundDrawableResource(com.jaltavan.iptvauth.R.color.dialog_background);
                    ((TextView) dialog.findViewById(android.R.id.message))
                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                    dialog.getButton(-1)
                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                    dialog.getButton(-2)
                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                    dialog.getButton(-1).setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                    dialog.getButton(-2).setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                    dialog.getButton(-1).setAllCaps(false);
                    dialog.getButton(-2).setAllCaps(false);
                    dialog.getButton(-1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            int background;
                            if (hasFocus) {
                                ((Button) view)
                                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.textcolor_focus));
                                background = com.jaltavan.iptvauth.R.drawable.white_rectangle_selector;
                            } else {
                                ((Button) view)
                                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.white));
                                background = com.jaltavan.iptvauth.R.drawable.button_border;
                            }
                            view.setBackgroundResource(background);
                        }
                    });
                    dialog.getButton(-2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View view, boolean hasFocus) {
                            int background;
                            if (hasFocus) {
                                ((Button) view)
                                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.textcolor_focus));
                                background = com.jaltavan.iptvauth.R.drawable.white_rectangle_selector;
                            } else {
                                ((Button) view)
                                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.white));
                                background = com.jaltavan.iptvauth.R.drawable.button_border;
                            }
                            view.setBackgroundResource(background);
                        }
                    });
                    Button button;
                    // The extend button stays only when the settings allow extension and the item
                    // is extendable. Otherwise it is hidden, and the delete button gets focus.
                    if (AuthManager.verifyEnabled && MainActivity.this.downloads.get(position).isOutdated()) {
                        button = dialog.getButton(-2);
                    } else {
                        dialog.getButton(-2).setVisibility(View.GONE);
                        button = dialog.getButton(-1);
                    }
                    button.requestFocus();
                } else {
                    File file = new File(MainActivity.this.downloads.get(position).getPath());
                    // Status 2 with the file present plays the local path. Status 2 without the
                    // file deletes the entry after a long toast. Any other status only shows a
                    // wait message.
                    if (MainActivity.this.downloads.get(position).getStatus() == 2) {
                        if (file.exists()) {
                            MainActivity activity = MainActivity.this;
                            // Set before playback starts, on both the PIN path and the direct
                            // path.
                            activity.playFromDownload = Boolean.TRUE;
                            if (activity.downloads.get(position).isHidden()) {
                                new PinDialog(MainActivity.this).setListener(new PinDialog.PinListener() {
                                    @Override
                                    public void onPinFailed(int attempts) {}

                                    @Override
                                    public void onPinSuccess() {
                                        Intent playIntent = new Intent(MainActivity.this, PlayActivity.class);
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl",
                                                MainActivity.this.downloads.get(position).getPath());
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", "");
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle",
                                                MainActivity.this.downloads.get(position).getTitle());
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.Mid",
                                                MainActivity.this.downloads.get(position).getFolder());
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", "");
                                        // Local playback passes UrlType 1 and an empty second URL
                                        // and subtitle. The request code is 0 on both paths.
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.UrlType", 1);
                                        MainActivity.this.startActivityForResult(playIntent, 0);
                                    }
                                }).show();
                            } else {
                                Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                                intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl",
                                        MainActivity.this.downloads.get(position).getPath());
                                intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", "");
                                intent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle",
                                        MainActivity.this.downloads.get(position).getTitle());
                                intent.putExtra("com.jaltavan.vod.PlayActivity.Mid", MainActivity.this.downloads.get(position).getFolder());
                                intent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", "");
                                intent.putExtra("com.jaltavan.vod.PlayActivity.UrlType", 1);
                                MainActivity.this.startActivityForResult(intent, 0);
                            }
                        } else {
                            Activity activity = MainActivity.this;
                            Toast.makeText(activity, activity.getString(com.jaltavan.iptvauth.R.string.download_again),
                                    Toast.LENGTH_LONG).show();
                            deleteDownload(downloads.get(position).getFolder(), MainActivity.this.downloads.get(position).getPath());
                        }
                    } else {
                        Activity activity = MainActivity.this;
                        Toast.makeText(activity, activity.getString(com.jaltavan.iptvauth.R.string.download_wait), Toast.LENGTH_LONG)
                                .show();
                    }
                }
            }
        });
        // A long press asks before removing the entry. Returning true consumes the press, so no
        // click follows.
        downloadListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View itemView, int position, long id) {
                new StringBuilder().append("long click ").append(MainActivity.this.downloads.get(position).getPath());
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.remove_from_list))
                        .setPositiveButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.yes),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        String mid = MainActivity.this.downloads.get(position).getFolder();
                        String path = MainActivity.this.downloads.get(position).getPath();
                        MainActivity.this.deleteDownload(mid, path);
                    }
                }).setNegativeButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.no), null);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setDimAmount(0.0F);
                dialog.getWindow().setBackgroundDrawableResource(com.jaltavan.iptvauth.R.color.dialog_background);
                ((TextView) dialog.findViewById(android.R.id.message))
                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        int background;
                        if (hasFocus) {
                            ((Button) view)
                                    .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.textcolor_focus));
                            background = com.jaltavan.iptvauth.R.drawable.white_rectangle_selector;
                        } else {
                            ((Button) view)
                                    .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.white));
                            background = com.jaltavan.iptvauth.R.drawable.button_border;
                        }
                        view.setBackgroundResource(background);
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        int background;
                        if (hasFocus) {
                            ((Button) view)
                                    .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.textcolor_focus));
                            background = com.jaltavan.iptvauth.R.drawable.white_rectangle_selector;
                        } else {
                            ((Button) view)
                                    .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.white));
                            background = com.jaltavan.iptvauth.R.drawable.button_border;
                        }
                        view.setBackgroundResource(background);
                    }
                });
                // "No" is focused first, so an immediate OK press keeps the entry.
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
                return true;
            }
        });
        // The trash bin deletes all downloads after confirmation, with "No" focused by default.
        findViewById(com.jaltavan.iptvauth.R.id.trashbin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setMessage(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.download_delete_all))
                        .setPositiveButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.yes),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        MainActivity.this.clearDownloads();
                    }
                }).setNegativeButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.no),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {}
                });
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setDimAmount(0.0F);
                dialog.getWindow().setBackgroundDrawableResource(com.jaltavan.iptvauth.R.color.dialog_background);
                ((TextView) dialog.findViewById(android.R.id.message))
                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                        .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        int background;
                        if (hasFocus) {
                            ((Button) view)
                                    .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.textcolor_focus));
                            background = com.jaltavan.iptvauth.R.drawable.white_rectangle_selector;
                        } else {
                            ((Button) view)
                                    .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.white));
                            background = com.jaltavan.iptvauth.R.drawable.button_border;
                        }
                        view.setBackgroundResource(background);
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        int background;
                        if (hasFocus) {
                            ((Button) view)
                                    .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.textcolor_focus));
                            background = com.jaltavan.iptvauth.R.drawable.white_rectangle_selector;
                        } else {
                            ((Button) view)
                                    .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.white));
                            background = com.jaltavan.iptvauth.R.drawable.button_border;
                        }
                        view.setBackgroundResource(background);
                    }
                });
                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
            }
        });
        findViewById(com.jaltavan.iptvauth.R.id.layoutMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.keyController.showWithMode(0);
            }
        });
        adultGenreList = listView2 = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.genrelist);
        adultGenres = cacheEntries = new ArrayList<>();
        adultGenreAdapter = cacheStore = new GenreAdapter2(this, adultGenres);
        adultGenreList.setAdapter(adultGenreAdapter);
        adultGrid = genreRecycler = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.genres);
        adultItems = episodes;
        adultGridAdapter = downloadHelper = new AdultVodAdapter(this, adultItems);
        adultGrid.setAdapter(adultGridAdapter);
        // The grid uses the same gridColumns, with vertical orientation.
        adultGridLayoutManager = gridLayoutManager3 = new GridLayoutManager(this, itemsPerPage, 1, false);
        adultGrid.setLayoutManager(adultGridLayoutManager);
        // Created before any listener can lock on it.
        adultLoadTask = new GenreLoadTask();
        adultGenreList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // Reselecting the current genre does nothing, which avoids reloading the same
                // grid.
                if (MainActivity.this.adultGenreList.getSelectedPos() == position) {
                    return;
                }
                MainActivity.this.adultGenreList.setSelectedView(itemView);
                MainActivity.this.adultGenreList.setSelectedPos(position);
                CacheEntry itemAtPosition = (CacheEntry) MainActivity.this.adultGenreList.getItemAtPosition(position);
                itemAtPosition.getUrl();
                // The running genre load is cancelled under its lock. This task may still be null
                // before the first selection.
                MovieListLoadTask runningTask = MainActivity.this.genreLoadTask;
                if (runningTask != null) {
                    synchronized (runningTask) {
                        MainActivity.this.genreLoadTask.cancel(true);
                    }
                }
                // This queue is shared with DetailLoadTask, so the purge also drops cancelled list
                // loads.
                MainActivity.this.listExecutor.purge();
                MainActivity.this.genreLoadTask = new MovieListLoadTask();
                MainActivity activity = MainActivity.this;
                // The task receives the genre name. The grid adapter is notified right away,
                // before the task finishes.
                activity.genreLoadTask.executeOnExecutor(activity.listExecutor, new String[]{itemAtPosition.getName()});
                MainActivity.this.adultGridAdapter.notifyDataSetChanged();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        adultGenreList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Touch input first moves focus and selection to the clicked row. If that row is
                // already recorded as selected, nothing more happens.
                if (!MainActivity.this.adultGenreList.hasFocus()) {
                    MainActivity.this.adultGenreList.requestFocusFromTouch();
                    MainActivity.this.adultGenreList.setSelection(position);
                }
                if (MainActivity.this.adultGenreList.getSelectedPos() == position) {
                    return;
                }
                MainActivity.this.adultGenreList.getOnFocusChangeListener().onFocusChange(itemView, true);
                MainActivity.this.adultGenreList.getOnItemSelectedListener().onItemSelected(parent, itemView, position, id);
            }
        });
        adultGenreList.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                MainActivity.this.adultGenreList.setSelector(hasFocus ? com.jaltavan.iptvauth.R.drawable.white_rectangle_selector
                        : com.jaltavan.iptvauth.R.color.transparent);
            }
        });
        ((Button) findViewById(com.jaltavan.iptvauth.R.id.btnProno)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancels the title and grid loaders under their locks, purges, and reloads the
                // grid with force_reload from the first URL.
                synchronized (MainActivity.this.titleLoadTask) {
                    MainActivity.this.titleLoadTask.cancel(true);
                }
                synchronized (MainActivity.this.adultLoadTask) {
                    MainActivity.this.adultLoadTask.cancel(true);
                }
                MainActivity.this.loadExecutor.purge();
                String adultUrl = AuthManager.primaryServerUrl + "/vod_adult/movieshd3_all.xml.gz";
                MainActivity.this.adultLoadTask = new GenreLoadTask();
                MainActivity activity = MainActivity.this;
                activity.adultLoadTask.executeOnExecutor(activity.loadExecutor, new String[]{adultUrl, "force_reload"});
            }
        });
        ((Button) findViewById(com.jaltavan.iptvauth.R.id.btnHentai)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                synchronized (MainActivity.this.titleLoadTask) {
                    MainActivity.this.titleLoadTask.cancel(true);
                }
                synchronized (MainActivity.this.adultLoadTask) {
                    MainActivity.this.adultLoadTask.cancel(true);
                }
                MainActivity.this.loadExecutor.purge();
                // Same reload sequence as the previous button, except for the list URL.
                String adultUrl = AuthManager.primaryServerUrl + "/vod_adult/moviessd3_all.xml.gz";
                MainActivity.this.adultLoadTask = new GenreLoadTask();
                MainActivity activity = MainActivity.this;
                activity.adultLoadTask.executeOnExecutor(activity.loadExecutor, new String[]{adultUrl, "force_reload"});
            }
        });
        AuthManager.sharedPrefs.getString("listenPort", "");
        // Runs after all listeners are wired and before the poster views are looked up. The
        // listeners that use those views fire only after initViews has returned.
        showMainLayout();
        posterNew = (ImageView) findViewById(com.jaltavan.iptvauth.R.id.ivPosterNew);
        poster = (ImageView) findViewById(com.jaltavan.iptvauth.R.id.ivPoster);
        posterSeries = (ImageView) findViewById(com.jaltavan.iptvauth.R.id.ivPosterSeries);
        // loadPoster and clearGlideImages name the same poster views imageNew, posterView and backdropView.
        imageNew = posterNew;
        posterView = poster;
        backdropView = posterSeries;
        // A startup task that is still running is cancelled and purged, so only one runs after
        // initViews.
        AsyncTask previousStartup = startupTask;
        if (previousStartup != null) {
            previousStartup.cancel(true);
        }
        auxExecutor.purge();
        (startupTask = new StartupTask()).executeOnExecutor(auxExecutor, new String[]{""});
    }
    private boolean isPlayerActive;
    ArrayList<String> recentNames = new ArrayList<>();
    ArrayList<String> fileNames = new ArrayList<>();
    ArrayList<ItemHolder> subCategories;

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
                    httpsConn.setSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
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
        String host = appConfig.getAuthIp();
        if (host == null || host.equals("")) {
            host = "203.0.113.10";
        }
        if (!Patterns.IP_ADDRESS.matcher(host).matches()) {
            String resolved = resolveHostname(host);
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
                        FileUtils.forceDelete(new File(dir, name));
                    } catch (Exception e) {}
                }
            }
        }
    }

    public void setPlayerIsSelect(boolean isSelectLayoutVisible) {
        isPlayerActive = isSelectLayoutVisible;
    }

    public void clearDownloadDir() {
        String downloadDir = appConfig.getMediaDirectory();
        String path = !new File(downloadDir).isDirectory() ? "/sdcard//AppVOD/" : downloadDir;
        File dir = new File(path);
        if (dir.isDirectory()) {
            String[] names = dir.list();
            if (names != null) {
                for (String name : names) {
                    try {
                        FileUtils.forceDelete(new File(dir, name));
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
            appConfig.authWriteDb.execSQL("update voddown set regdate=" + regDate + ",extend_count=extend_count+1 where mid=" + escapedMid);
        } catch (Exception e) {} finally {
            resetFilter();
        }
    }

    public boolean startDownload(String id, String fileName, String title, String url, boolean showTitle, boolean extraFlag) {
        DownloadService service = downloadService;
        if (service != null) {
            service.enqueueDownload(id, fileName, title, url, showTitle, extraFlag);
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
    /*
     * Main screen of the video-on-demand client: it turns a chosen title into a list of playable
     * entries and starts playback, and it keeps watch history and cached HTTP responses in encrypted
     * SQLite tables. saveMediaList records the title in history, rebuilds vodItems from two
     * pipe-separated URL strings and calls playSelected. playSelected dispatches on the current
     * entry's type to a player activity, a background resolve task, an audio-track picker or a web
     * page load. currentIndex serves both as the index into vodItems and as the lock both methods
     * hold. fetchCachedUrl answers from the cache table until an entry's next-check time passes, then
     * revalidates against the server's Last-Modified value.
     */

    RecyclerView categoryList2;
    TextView titleView;
    TextView infoView;
    private ParseAndPlayTask downloadPrepareTask;
    private ResolveAndPlayTask episodeTask;
    ItemAdapter adapterFirst;
    ItemAdapter adapter;
    ArrayList<SeasonItem> categoryItems;
    ItemAdapter adapterFifth;
    boolean[] optionFlags = new boolean[15];
    /**
     * Playable entries of the current title, filled by saveMediaList: direct links first, then the
     * second URL list in its own order.
     */
    ArrayList<MediaItem2> vodItems = new ArrayList<>();
    ArrayList<String> historyKeys = new ArrayList();

    // looks up the auth server address on the mirror pages and stores it in the preferences
    boolean refreshAuthIp() {
        // Only used to vary the pause between mirror requests.
        Random random = new Random();
        ArrayList<String> list = new ArrayList<>();
        boolean updated = false;
        for (int i = 0; i < list.size(); i++) {
            // Each entry is passed through CryptoUtils.decode before use; entries that decode to
            // an empty string are skipped without a request or a pause.
            String url = CryptoUtils.decrypt(list.get(i));
            if (!url.equals("")) {
                HttpsURLConnection conn = null;
                try {
                    conn = (HttpsURLConnection) new URL(url).openConnection();
                    conn.setConnectTimeout(AuthManager.connectTimeoutMs);
                    conn.setReadTimeout(AuthManager.readTimeoutMs);
                    conn.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                    // Only a 200 response is parsed; any other status falls through to the pause.
                    if (conn.getResponseCode() == 200) {
                        conn.getContentLength();
                        byte[] bufare = new byte[512000];
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                        int n;
                        // The whole page is read into memory before the markers are searched.
                        while ((n = inputStream.read(bufare)) != -1) {
                            output.write(bufare, 0, n);
                        }
                        inputStream.close();
                        String page = output.toString();
                        output.close();
                        // the address sits between the two markers
                        int start = page.indexOf("Hello world!");
                        // A marker at position 0 is not accepted. Adding 12, the length of "Hello
                        // world!", moves start to the first character after the marker.
                        if (start > 0) {
                            start += 12;
                            // The end marker is searched only after the start marker, so a
                            // "Thanks." earlier on the page is ignored.
                            int end = page.indexOf("Thanks.", start);
                            if (end > 0) {
                                // The text between the markers is unescaped with Html.fromHtml,
                                // trimmed, and only then decoded.
                                String ip = CryptoUtils.decrypt(Html.fromHtml(page.substring(start, end).trim()).toString().trim());
                                // A value that does not match IP_ADDRESS is handed to resolveHost
                                // as a name; the result is stored only if it then matches.
                                if (!Patterns.IP_ADDRESS.matcher(ip).matches()) {
                                    ip = resolveHostname(ip);
                                }
                                if (Patterns.IP_ADDRESS.matcher(ip).matches()) {
                                    // The loop does not stop at the first success, so a later
                                    // mirror that also yields an address overwrites the stored
                                    // "authip".
                                    AuthManager.prefsEditor.putString("authip", ip);
                                    AuthManager.prefsEditor.commit();
                                    updated = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignore) {
                } finally {
                    // Runs whether the read succeeded or threw, so each mirror's connection is
                    // released.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                try {
                    // random.nextInt() % 10 lies in -9..9, giving -4000..14000 ms; a negative
                    // value makes Thread.sleep throw, which the catch swallows, so that turn has
                    // no pause.
                    Thread.sleep(random.nextInt() % 10 * 1000 + 5000);
                } catch (Exception ignore) {
                }
            }
        }
        list.clear();
        return updated;
    }

    /**
     * Newlines become <br> so line breaks survive HTML parsing; API 24 and up use the flags
     * overload, and if parsing throws, the raw text is returned as a plain span.
     */
    Spanned htmlToSpanned(String html) {
        Spanned result;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                result = Html.fromHtml(html.replace("\n", "<br>"), Html.FROM_HTML_MODE_COMPACT);
            } else {
                result = Html.fromHtml(html.replace("\n", "<br>"));
            }
        } catch (Exception e) {
            result = new SpannableString(html);
        }
        return result;
    }
    /**
     * View.post queues updateLayout on the UI thread behind any pending messages, so it runs after
     * the current layout work.
     */
    void postLayoutUpdate() {
        RelativeLayout layoutMain = findViewById(R.id.layoutMain);
        layoutMain.post(() -> updateLayout());
    }

    /**
     * Each call starts a new task on AsyncTask's default executor.
     */
    public void clearGlideCache(String reason) {
        new ClearCacheTask().execute(reason);
    }
    /**
     * Stores the magnet URL as "lastTorrent" after preparing the cache directory, so the directory
     * is cleared only when the link changes.
     */
    void saveLastTorrent(String url) {
        // true when the torrent differs from the last one
        boolean clear_cache = (!(AuthManager.sharedPrefs.getString("lastTorrent", "").equals(url)));
        // Must run before the put below, because clear_cache is computed from the previously
        // stored value; playing the same magnet twice passes false the second time.
        prepareCacheDir(clear_cache);
        AuthManager.prefsEditor.putString("lastTorrent", url);
        AuthManager.prefsEditor.commit();
    }

    /**
     * Plays a magnet or torrent link (arguments: link, mid, title, subtitle) through the cache
     * engine, AuthManager.session: the torrent (a magnet's exact source, its xs parameter) becomes
     * a cache entry under Constants.cacheDir, the local playlist server serves that folder on the
     * port of Constants.playlistUrl, and once the engine has every piece the torrent's index.m3u8
     * there goes to PlayActivity.
     */
    class TorrentPlayTask extends AsyncTask<String, Void, String> {
        String[] args;

        @Override
        protected String doInBackground(String... params) {
            args = params;
            String link = params[0];
            try {
                if (link.toLowerCase().startsWith("magnet")) {
                    for (String param : link.substring(link.indexOf('?') + 1).split("&")) {
                        if (param.startsWith("xs=")) {
                            link = java.net.URLDecoder.decode(param.substring(3), "UTF-8");
                        }
                    }
                }
                URLConnection con = new URL(link).openConnection();
                con.setConnectTimeout(AuthManager.connectTimeoutMs);
                con.setReadTimeout(AuthManager.readTimeoutMs);
                con.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                byte[] torrent;
                try (InputStream in = con.getInputStream()) {
                    torrent = org.apache.commons.io.IOUtils.toByteArray(in);
                }
                String base = Constants.cacheDir + new metainfo.MetadataParser().parse(torrent).getName();
                Uri playlist = Uri.parse(Constants.playlistUrl);
                app.ui2.HttpServer.startServer(playlist.getHost(), playlist.getPort(), Constants.cacheDir);
                AuthManager.session.setListener(() -> runOnUiThread(() -> play(base)));
                // An entry the engine already finished plays at once.
                if (!AuthManager.session.addEntry(base, 0, Base64.encodeToString(torrent, Base64.NO_WRAP), 0, 0)
                        && new File(base + ".done").exists()) {
                    return base;
                }
                return "";
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String base) {
            if (!"".equals(base)) {
                play(base);
            }
        }

        /** A null base means the torrent could not be had. */
        void play(String base) {
            loadingDialog.dismiss();
            if (base == null) {
                Toast.makeText(MainActivity.this, getString(R.string.playfail), Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(MainActivity.this, PlayActivity.class);
            intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", Constants.playlistUrl.replace("index.m3u8", new File(base).getName() + "/index.m3u8"));
            intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", "");
            intent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", args[2]);
            intent.putExtra("com.jaltavan.vod.PlayActivity.Mid", args[1]);
            intent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", args[3]);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Returns currentScreen as decimal text, for example 3 gives "3".
     */
    public String getModeCode() {
        String s = "" + currentScreen;
        return s;
    }
    public Long getStartTime() { return startTime; }
    /**
     * Starts the entry at currentIndex by its type: 1 direct stream, 2 link needing resolution, 3
     * magnet, 4 HLS with audio variants, 5 IMDb video page.
     */
    public void playSelected() {
        // Every play request resets the active flag, the SSL-ready flag and the range before
        // dispatching.
        active = true;
        AuthManager.sslReady = false;
        appConfig.setRange(-1, -1);
        String u, m, title, subtitle;
        // All reads of vodItems and currentIndex happen under this lock, which saveMediaList also
        // holds while it rebuilds the list.
        synchronized (currentIndex) {
            int cType = vodItems.get(currentIndex).getType();
            u = vodItems.get(currentIndex).getUrl();
            m = vodItems.get(currentIndex).getMid();
            title = vodItems.get(currentIndex).getTitle();
            subtitle = vodItems.get(currentIndex).getSubtitle();
            vodItems.get(currentIndex).getGenre();

            // The connection state is set to the entry type before any task or activity starts.
            appConfig.setConnectionState(cType);
            if (cType == 1) {
                // direct links
                if (appConfig.findHostCert(u) != null) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                    }
                    // purge drops queued tasks that are already cancelled, so a stale check does
                    // not take an executor thread.
                    idleExecutor.purge();
                    pendingTask = new CheckStreamTask();
                    // Argument order for CheckStreamTask: URL, empty second URL, title, mid,
                    // subtitle.
                    pendingTask.executeOnExecutor(idleExecutor, u, "", title, m, subtitle);
                }
                else {
                    // Hosts without a certificate entry go straight to PlayActivity with the
                    // com.jaltavan extra keys.
                    Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", u);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", "");
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.Mid", m);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", subtitle);
                    startActivityForResult(intent, 0);
                }
            }
            else if (cType == 2) {
                // isSyncDownloadLink chooses between ResolveAndPlayTask and ParseAndPlayTask; both
                // earlier tasks are cancelled first in either branch, so at most one of the two is
                // live.
                if (appConfig.isSyncDownloadLink(u)) {
                    if (downloadPrepareTask != null) {
                        downloadPrepareTask.cancel(true);
                        downloadPrepareTask = null;
                    }
                    if (episodeTask != null) {
                        episodeTask.cancel(true);
                        episodeTask = null;
                    }
                    fetchExecutor.purge();
                    episodeTask = new ResolveAndPlayTask();
                    episodeTask.executeOnExecutor(fetchExecutor, u, m, title, subtitle);
                }
                else {
                    if (downloadPrepareTask != null) {
                        downloadPrepareTask.cancel(true);
                        downloadPrepareTask = null;
                    }
                    if (episodeTask != null) {
                        episodeTask.cancel(true);
                        episodeTask = null;
                    }
                    fetchExecutor.purge();
                    downloadPrepareTask = new ParseAndPlayTask();
                    downloadPrepareTask.executeOnExecutor(fetchExecutor, u, m, title, subtitle);
                }
                // The progress message is shown after the task is submitted, on the same dialog
                // ClearCacheTask uses.
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.show();
            }
            else if (cType == 3) {
                // magnet link
                if (!checkDownloadPath()) {
                    new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.cache_init))
                            .setMessage(getString(R.string.format_warning))
                            .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        String path = SystemProps.get("persist.sys.jaltavan.downpath", "");
                                        String[] arr = path.split(".+?/(?=[^/]+$)");
                                        String basename = arr[arr.length - 1];
                                        // A yes answer clears Glide's caches with the download
                                        // path as the reason.
                                        clearGlideCache(path);
                                    } catch (Exception ignore) {
                                    }
                                    Toast.makeText(MainActivity.this, getString(R.string.cache_init) + "...", Toast.LENGTH_SHORT).show();
                                }
                            })
                            .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Toast.makeText(MainActivity.this, getString(R.string.canceled), Toast.LENGTH_SHORT).show();
                                }
                            })
                            .show();
                    return;
                }
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.show();
                // Falls back to a fixed folder when the configured media directory is not an
                // existing directory.
                cacheDir = appConfig.getMediaDirectory();
                File target = new File(cacheDir);
                if (!target.isDirectory()) {
                    cacheDir = "/sdcard//JaltavanVOD/";
                }

                // The expire time is set before saveLastTorrent, which may clear the cache
                // directory.
                appConfig.setExpireTime(storageId);
                saveLastTorrent(u);
                // The torrent goes to the cache engine, whose files then play from the local playlist.
                new TorrentPlayTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, u, m, title, subtitle);
            }
            else if (cType == 4) {
                // HLS url with bundled audio tracks
                String[] lines = vodItems.get(currentIndex).getSubtitle().split(",");
                int audioTracks = 0;
                for (int i = 0; i < lines.length; i++) {
                    if (lines[i].endsWith(".AUD")) {
                        audioTracks++;
                    }
                }
                // With zero or one variant no picker is shown; AudioTrack -1 marks that none was
                // chosen.
                if (audioTracks <= 1) {
                    // at most one audio track: play the first stream

                    if (MyApplicationMain.isLoggingEnabled) {
                        Glide.get(getApplicationContext()).clearMemory();
                    }

                    Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                    // Rewrites ".../index.m3u8" to ".../index0.m3u8".
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", vodItems.get(currentIndex).getUrl().replace("/index.m3u8", "/index0.m3u8"));
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", "");
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.Mid", m);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", vodItems.get(currentIndex).getSubtitle());
                    intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl3", 1);
                    intent.putExtra("com.jaltavan.vod.PlayActivity.AudioTrack", -1);
                    startActivityForResult(intent, 0);

                }
                else {
                    // Labels follow the order of the subtitle list; known codes get localized
                    // names, others keep their code without ".AUD". For "ENG.AUD,x.srt,FRA.AUD"
                    // the labels are the English string and "FRA".
                    String[] items = new String[audioTracks];
                    int k = 0;
                    for (int i = 0; i < lines.length; i++) {
                        if (lines[i].endsWith(".AUD")) {
                            if (lines[i].equals("POR.AUD")) {
                                items[k++] = getString(R.string.lang_por);
                            }
                            else if (lines[i].equals("POR2.AUD")) {
                                items[k++] = getString(R.string.lang_por2);
                            }
                            else if (lines[i].equals("ENG.AUD")) {
                                items[k++] = getString(R.string.lang_eng);
                            }
                            else {
                                items[k++] = lines[i].replace(".AUD", "");
                            }
                        }
                    }
                    // An open picker from an earlier request is dismissed and replaced so only one
                    // is shown.
                    if (audioDialog != null) {
                        if (audioDialog.isShowing()) {
                            audioDialog.dismiss();
                        }
                        audioDialog = null;
                    }
                    audioDialog = new AudioSelectDialog(this, items, new AudioSelectDialog.AudioSelectListener() {
                        @Override
                        public void onSelect(int audioTrack) {
                            // A negative pick is treated as the first variant.
                            if (audioTrack < 0) {
                                audioTrack = 0;
                            }
                            if (MyApplicationMain.isLoggingEnabled) {
                                Glide.get(getApplicationContext()).clearMemory();
                            }

                            Intent intent = new Intent(MainActivity.this, PlayActivity.class);
                            // Picking the second label gives "/index1.m3u8"; the URL is read again
                            // at selection time, so it follows whatever currentIndex and vodItems
                            // hold then.
                            intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", vodItems.get(currentIndex).getUrl().replace("/index.m3u8", String.format("/index%d.m3u8", audioTrack)));
                            intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", "");
                            intent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
                            intent.putExtra("com.jaltavan.vod.PlayActivity.Mid", m);
                            intent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", vodItems.get(currentIndex).getSubtitle());
                            intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl3", 1);
                            intent.putExtra("com.jaltavan.vod.PlayActivity.AudioTrack", audioTrack);
                            startActivityForResult(intent, 0);
                        }
                    });
                    audioDialog.setCancelable(true);
                    audioDialog.show();
                }
            }
            else if (cType == 5) {
                // IMDb video page
                cancelWebLoad();
                pendingUrl = u;
                pendingMid = m;
                pendingTitle = title;
                pendingSubtitle = subtitle;

                // The page is loaded with "imdb_page.html" and locale "en_US"; the progress dialog
                // stays up while it loads.
                loadWebPage(u, "imdb_page.html", null, "en_US");
                progressDialog.setMessage(getString(R.string.preparing));
                progressDialog.show();
            }
        }
    }
    private LinearLayoutManager layoutManager3;
    private MyListView mainCategory;

    /**
     * Records the title in history, then rebuilds vodItems from u (direct links) and u2 (other
     * links) and plays the first entry.
     */
    public void saveMediaList(int cType, String imageurl, String u, String imdbmid, String u2, String m, String title, String genres, int season, boolean pg, String srt, String urlmap) {
        synchronized (currentIndex) {
            // History is not written while currentScreen is 6; the playlist is still rebuilt.
            if (currentScreen != 6) {
                try {
                    // escape the sql
                    String sql_mid = DatabaseUtils.sqlEscapeString(m);
                    String sql_title = DatabaseUtils.sqlEscapeString(title);
                    String sql_srt = DatabaseUtils.sqlEscapeString(srt);
                    String sql_url = DatabaseUtils.sqlEscapeString(u);
                    String sql_url2 = DatabaseUtils.sqlEscapeString(u2);
                    String sql_urlmap = DatabaseUtils.sqlEscapeString(urlmap);
                    int pg2 = (pg ? 1 : 0);

                    // fetch resume position
                    Cursor c = appConfig.authReadDb.rawQuery("select resumePos from history where mid=" + sql_mid, null);
                    // The existing resume position is carried into the new row, so replacing the
                    // row does not reset playback progress; with no earlier row it is 0.
                    int resumePos = 0;
                    if (c != null) {
                        c.moveToFirst();
                        if (c.getCount() > 0) {
                            resumePos = c.getInt(0);
                        }
                        c.close();
                    }
                    // Seconds since the epoch, the same unit the cleanup below compares against.
                    long regDate = System.currentTimeMillis() / 1000L;
                    // add to history (genre separated by "/")
                    String[] arr = genres.split("/");
                    // One insert per genre segment: "Drama/Action" runs two inserts with identical
                    // fields except genre.
                    for (int j = 0; j < arr.length; j++) {
                        String sql_genre = DatabaseUtils.sqlEscapeString(arr[j]);
                        String sql = "insert or replace into history(type,mid,title,url,url2,pg,srt,genre,season,regdate,urlmap,resumePos) values(" + cType + "," + sql_mid + "," + sql_title + "," + sql_url + "," + sql_url2 + "," + pg2 + "," + sql_srt + "," + sql_genre + "," + season + "," + regDate + "," + sql_urlmap + "," + resumePos + ")";
                        appConfig.authWriteDb.execSQL(sql);
                    }

                    // clear old history items
                    regDate = regDate - 7L * 24L * 60L * 60L; // 7 days
                    // 7 * 24 * 60 * 60 is 604800 seconds, so rows registered more than a week
                    // before this call are removed.
                    appConfig.authWriteDb.execSQL("delete from history where regdate<" + regDate + ";");
                } catch (Exception ignore) {
                }
            }

            int cType2;
            currentIndex = (hasFallback ? 0 : -1);
            vodItems.clear();

            // The split drops empty segments, so "a||b" gives two type 1 entries and an empty u
            // gives none.
            String[] items = u.split("\\|");
            for (int i = 0; i < items.length; i++) {
                if (!items[i].equals("")) {
                    vodItems.add(new MediaItem2(1, items[i], m, title, false, genres, "", srt, ""));
                }
            }
            // Checked in order: magnet prefix (any case) is 3, an "/hls2/MYKEY/" path ending in
            // "/index.m3u8" is 4, an IMDb "/video/" URL is 5, anything else is 2.
            String[] items2 = u2.split("\\|");
            for (int i = 0; i < items2.length; i++) {
                if (!items2[i].equals("")) {
                    if (items2[i].toLowerCase().startsWith("magnet") || items2[i].toLowerCase().endsWith(".torrent")) {
                        cType2 = 3;
                        vodItems.add(new MediaItem2(cType2, items2[i], m, title, false, genres, "", srt, ""));
                    }
                    else if (items2[i].contains("/hls2/MYKEY/") && items2[i].endsWith("/index.m3u8")) {
                        cType2 = 4;
                        vodItems.add(new MediaItem2(cType2, items2[i], m, title, false, genres, "", srt, ""));
                    }
                    else if (items2[i].contains("https://www.imdb.com/") && items2[i].contains("/video/")) {
                        cType2 = 5;
                        vodItems.add(new MediaItem2(cType2, items2[i], m, title, false, genres, "", srt, ""));
                    }
                    else {
                        cType2 = 2;
                        vodItems.add(new MediaItem2(cType2, items2[i], m, title, false, genres, "", srt, ""));
                    }
                }
            }
            // playSelected runs only when at least one entry was built, still inside the lock.
            if (vodItems.size() > 0) {
                playSelected();
            }
        }
    }

    /**
     * Builds the subtitle JSON address from the preferred language, falling back to "por" when the
     * preference is missing or empty; mid "X" with "eng" gives primaryServerUrl +
     * "/vod/files2/X/imdb.eng.json".
     */
    public String subtitleJsonUrl(String imdbmid) {
        String lang = AuthManager.sharedPrefs.getString("subtitle_lang", "por");
        if (lang.equals("")) lang = "por";
        return AuthManager.primaryServerUrl + "/vod/files2/" + imdbmid + "/imdb." + lang + ".json";
    }
    /**
     * Does nothing until downloadService has been set.
     */
    public void cancelDownload() {
        if (downloadService != null) {
            downloadService.stopDownloads();
        }
    }
    /**
     * Returns the body for url, answering from the cache table while its next-check time is in the
     * future and otherwise asking the server; returns "" when nothing could be read or cached.
     */
    public String fetchCachedUrl(String url) {
        String u = url;
        String sql_url = DatabaseUtils.sqlEscapeString(u);
        String res = "";
        long now = System.currentTimeMillis() / 1000L;
        HttpsURLConnection conn = null;
        try {
            long lastmod = 0L, lastchk = 0L;
            boolean use_cached = false;
            if (cacheEnabled) {
                // Only the newest row for the URL by lastmod is considered.
                String sql = "select lastmod,data,lastchk from cache where url=" + sql_url + " order by lastmod desc limit 1";
                Cursor c = readDb.rawQuery(sql, null);
                c.moveToFirst();
                if (c.getCount() > 0) {
                    lastmod = c.getLong(0);
                    res = c.getString(1);
                    lastchk = c.getLong(2);
                    // lastchk holds the next-check time, so a row checked at 1000 with a
                    // 600-second window is served from cache until 1600.
                    if (lastchk > now) {
                        use_cached = true;
                    }
                }
                c.close();
            }
            if (use_cached) {
                return res;
            }

            // The connection uses AppConfig's SSL socket factory and hostname verifier, the device
            // key as User-Agent and Basic authorization built from the device id.
            conn = (HttpsURLConnection) new URL(u).openConnection();
            conn.setReadTimeout(AuthManager.readTimeoutMs);
            conn.setConnectTimeout(AuthManager.connectTimeoutMs);
            conn.setSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
            conn.setHostnameVerifier(AuthManager.getHostnameVerifier());
            conn.setRequestProperty("User-Agent", AuthManager.getDeviceKey());
            String authString = appConfig.getDefaultDeviceId();
            byte[] authEncBytes = android.util.Base64.encode(authString.getBytes("UTF-8"), android.util.Base64.NO_WRAP);
            String authStringEnc = new String(authEncBytes);
            conn.setRequestProperty("Authorization", "Basic " + authStringEnc);

            if (conn.getResponseCode() == 200) {
                // Last-Modified is converted to seconds to match the stored lastmod; a response
                // without the header gives 0, which equals the lastmod of an uncached URL.
                long newLastmod = conn.getLastModified() / 1000L;

                if (cacheEnabled) {
                    use_cached = (lastmod == newLastmod);
                }

                // Unchanged on the server: the cached body already in res is returned and only the
                // next-check time moves to now plus cacheExpireTxt.
                if (use_cached) {
                    // unchanged on the server: only push the next check time
                    lastchk += 30;
                    long delta = lastchk % cacheExpireTxt;
                    lastchk = now + cacheExpireTxt;

                    writeDb.execSQL("update cache set lastchk=" + lastchk + " where url=" + sql_url);
                }
                // New or changed content is read in full and stored with the server's lastmod and
                // a fresh next-check time.
                if (!use_cached) {
                    InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                    byte[] bufare = new byte[524288]; // 512kb
                    int n;
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    while ((n = inputStream.read(bufare)) != -1) {
                        output.write(bufare, 0, n);
                    }
                    inputStream.close();
                    String data = output.toString();
                    output.close();
                    res = data;

                    try {
                        if (cacheEnabled) {
                            long delta = lastchk + 30;
                            delta = delta % cacheExpireTxt;
                            lastchk = now + cacheExpireTxt;

                            String sql_data = DatabaseUtils.sqlEscapeString(data);
                            // insert or replace rewrites the row for this URL together with its
                            // new data.
                            String sql = "insert or replace into cache(url,lastmod,lastchk, data) values(" + sql_url + "," + newLastmod + "," + lastchk + "," + sql_data + ")";
                            writeDb.execSQL(sql);
                        }
                    } catch (Exception ignore) {
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                conn.disconnect();
            } catch (Exception ignore) {
            }
        }
        return res;
    }
    /*
     * Builds the main VOD screen's download, favorite and history lists from the local database and
     * keeps the download rows in step with progress reports from DownloadService. Each load method
     * clears its backing ArrayList, refills it from appConfig.authReadDb rows, then notifies the
     * matching adapter, so the adapter and the list must be in place before any load runs. Rows whose
     * mid starts with "xxx" and whose pg flag is set are hidden unless the showLL preference is true.
     * Progress callbacks are posted to the UI thread and matched to a download row by folder. Server
     * addresses are rewritten from the authip preference, and an optional ad image is loaded and
     * animated from preferences.
     */


    // History
    ItemAdapter historyAdapter2;
    private boolean changeSpinner = false;
    Spinner filterSpinner;
    String currentValue = "";
    ArrayList<String> valueList = new ArrayList<>();
    boolean[] rowLoaded;

    /**
     * Result depends only on currentScreen; for example screen 7 gives 1, screen 8 gives 6 and any
     * unlisted screen gives 0.
     */
    public int filterModeToIndex(int mode) {
        return switch (currentScreen) {
            case 0 -> 2;
            case 2 -> 3;
            case 3 -> 4;
            case 4 -> 5;
            case 7 -> 1;
            case 8 -> 6;
            case 9 -> 7;
            default -> 0;
        };
    }

    /**
     * For an on-screen position returns the live child; with first visible 10 and 5 children, last
     * is 14 and index 12 gives child 2. Off screen, the adapter builds a new view that is not part
     * of the list.
     */
    public View getListItemView(int index, ListView listView) {
        int first = listView.getFirstVisiblePosition();
        int last = first + listView.getChildCount() - 1;
        if (index >= first && index <= last) {
            return listView.getChildAt(index - first);
        } else {
            return listView.getAdapter().getView(index, null, listView);
        }
    }

    /**
     * Order matters: downloads stop and the listener is cleared first so no progress reaches this
     * activity after it unbinds, then the service is stopped. Does nothing when no service is
     * held.
     */
    void unbindDownloadService() {
        if (downloadService != null) {
            downloadService.stopDownloads();
            downloadService.setListener(null);
            unbindService(serviceConnection);
            stopService(new Intent(this, DownloadService.class));
        }
    }

    /**
     * Screens 0 and 1 share index 0, 2 maps to 1, 3 to 2, and every other screen gives -1.
     */
    int getScreenIndex() {
        return switch (currentScreen) {
            case 0, 1 -> 0;
            case 2 -> 1;
            case 3 -> 2;
            default -> -1;
        };
    }

    // Maps the legacy API address onto the update server, or onto the configured server's /vod/ path,
    // in a single address or in every address inside a feed's text.
    String rewriteApiUrl(String url) {
        String apiUrl = url.replace("https://vod.source.example/VodAPI/", "https://update.example/AndroidAPI/");
        // Only a non-default server gets the second rewrite, so the default keeps the
        // update-server address from the first replace.
        return !AuthManager.isDefaultServer() ? apiUrl.replace("https://update.example/AndroidAPI/", AuthManager.primaryServerUrl + "/vod/") : apiUrl;
    }

    public String loadApiContent(String url) {
        return loadCachedContent(rewriteApiUrl(url), null,
                false);
    }

    /**
     * With a URL starting with "http" in ads_url_main, fades the ad image in (optionally with a
     * grow-and-bounce); without one, the ad view is hidden.
     */
    void showAdBanner(final boolean animate) {
        if (IptvAuthManager.appPrefs.getString("ads_url_main", "").startsWith("http")) {
            // The poster_width dimension in pixels, used as both sides of the square image and as
            // the base for the animated scale.
            final float density = getResources().getDimensionPixelSize(com.jaltavan.iptvauth.R.dimen.poster_width);

            ImageView iv = findViewById(com.jaltavan.iptvauth.R.id.ivAds);
            iv.setAlpha(0f);
            iv.setVisibility(View.VISIBLE);

            // Memory and disk caching are both off, so every call fetches the image again; RGB_565
            // halves the bitmap's memory next to ARGB_8888.
            Glide.with(iv.getContext()).load(IptvAuthManager.appPrefs.getString("ads_url_main", "")).dontTransform().override((int) (density), (int) (density)).skipMemoryCache(true).diskCacheStrategy(DiskCacheStrategy.NONE).format(DecodeFormat.PREFER_RGB_565).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(GlideException arg0, Object arg1, Target<Drawable> arg2, boolean arg3) {
                    // Returning false lets Glide handle the failure itself; the view just stays
                    // transparent from the alpha set above.
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable arg0, Object arg1, Target<Drawable> arg2, DataSource arg3, boolean arg4) {
                    float targetAlpha;
                    // Evaluates to 1.0, so the image always ends fully opaque.
                    targetAlpha = (float) (100 / 100.0);
                    if (targetAlpha > 1) targetAlpha = 1;

                    if (animate) {
                        // Grows to at most half the screen height, capped at 1.8; with a
                        // 1080-pixel screen and a 300-pixel poster width, 540 / 300 gives 1.8,
                        // while a 720-pixel screen gives 1.2.
                        float targetScale = Math.min(1.8f, getResources().getDisplayMetrics().heightPixels * 0.5f / density);

                        // Set fixed layout size so the animation knows the base
                        android.view.ViewGroup.LayoutParams lp = iv.getLayoutParams();
                        lp.width = (int) density;
                        lp.height = (int) density;
                        iv.setLayoutParams(lp);

                        // Pivot at the top-right corner, so the image grows down and to the left
                        // from that corner.
                        iv.setPivotX(density);
                        iv.setPivotY(0f);
                        iv.setScaleX(0.2f);
                        iv.setScaleY(0.2f);

                        iv.animate()
                                .scaleX(targetScale)
                                .scaleY(targetScale)
                                .alpha(targetAlpha)
                                .setDuration(500)
                                .setInterpolator(new DecelerateInterpolator())
                                .withEndAction(() -> bounceDown(iv))
                                .start();
                    } else {
                        iv.setAlpha(targetAlpha);
                    }
                    // False lets Glide still put the drawable into the view after this listener
                    // runs.
                    return false;
                }

                // Second step of the bounce: shrinks to 0.8 over 150 ms, then hands off to
                // bounceUp.
                private static void bounceDown(ImageView iv) {
                    iv.animate()
                            .scaleX(0.8f)
                            .scaleY(0.8f)
                            .setDuration(150)
                            .setInterpolator(new AccelerateInterpolator())
                            .withEndAction(() -> bounceUp(iv))
                            .start();
                }

                // Final step: springs back to scale 1.0 with a strong overshoot, so the image
                // settles at its normal size rather than the grown targetScale.
                private static void bounceUp(ImageView iv) {
                    iv.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .setDuration(250)
                            .setInterpolator(new OvershootInterpolator(3f))
                            .withEndAction(() -> finishBounce())
                            .start();
                }

                private static void finishBounce() {
                }
            }).into(iv);

            String adText = IptvAuthManager.appPrefs.getString("ads_url_main_text", "");
            // A non-empty ad text makes the image clickable to open the ad dialog; any dialog
            // already showing is dismissed first so two are never stacked.
            if (adText != null && !adText.isEmpty()) {
                if (adDialog != null && adDialog.isShowing()) adDialog.dismiss();
                iv.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View p1) {
                        showAdDialog();
                    }
                });
            } else iv.setOnClickListener(null);

        } else {
            ((ImageView) findViewById(com.jaltavan.iptvauth.R.id.ivAds)).setVisibility(View.GONE);
        }

    }


    /**
     * Rewrites the four AppConfig URLs and the four IptvAuthManager URLs through rebuildUrl with
     * the stored authip. They are static fields, so every later reader sees the new host; an empty
     * authip leaves them all unchanged.
     */
    void applyAuthServerIp() {
        String authip = AuthManager.sharedPrefs.getString("authip", "203.0.113.10");
        if (!authip.equals("")) {
            // appConfig level
            AuthManager.primaryServerUrl = rebuildUrl(AuthManager.primaryServerUrl, authip);
            AuthManager.secondaryServerUrl = rebuildUrl(AuthManager.secondaryServerUrl, authip);
            AuthManager.altServerUrl = rebuildUrl(AuthManager.altServerUrl, authip);
            AuthManager.streamServerUrl = rebuildUrl(AuthManager.streamServerUrl, authip);

            // IptvAuthManager level
            IptvAuthManager.primaryUrl = rebuildUrl(IptvAuthManager.primaryUrl, authip);
            IptvAuthManager.fallbackUrl = rebuildUrl(IptvAuthManager.fallbackUrl, authip);
            IptvAuthManager.httpUrl = rebuildUrl(IptvAuthManager.httpUrl, authip);
            IptvAuthManager.secondaryUrl = rebuildUrl(IptvAuthManager.secondaryUrl, authip);
        }
    }

    /**
     * The load runs before the spinner moves to position 0, which holds the "all" entry, so list
     * and spinner both show the unfiltered state.
     */
    void resetFilter() {
        loadVodItems(null, false);
        filterSpinner.setSelection(0);
    }

    public boolean isFilterReady() {
        return changeSpinner;
    }

    /**
     * With movieHd true only movie rows are kept and genre is ignored; otherwise a null genre
     * keeps every row and a non-null one keeps exact matches only.
     */
    void loadVodItems(String genre, boolean movieHd) {
        downloadItems.clear();
        genreNames.clear();
        genreNames.add(getString(com.jaltavan.iptvauth.R.string.all));
        genreNames.add(getString(com.jaltavan.iptvauth.R.string.movhd));

        // Shared with the other loaders: when showLL is off, rows with an "xxx" mid and the pg
        // flag are skipped entirely, including for genre collection.
        boolean showAll = AuthManager.sharedPrefs.getBoolean("showLL", false) == true;
        Cursor cursor = null;
        try {
            cursor = appConfig.authReadDb.rawQuery("select mid,title,genre,movie,status,path,totalSize,regdate,pg,extend_count from voddown", null);
            cursor.moveToFirst();

            while (!cursor.isAfterLast()) {
                String mid = cursor.getString(0);
                String title = cursor.getString(1);
                String genreOfMovie = cursor.getString(2);
                boolean isMovie = cursor.getInt(3) == 1;
                int status = cursor.getInt(4);
                String path = cursor.getString(5);
                long totalSize = cursor.getLong(6);
                long regdate = cursor.getLong(7);
                boolean pg = cursor.getInt(8) == 1;
                int extendCount = cursor.getInt(9);
                // A zero regdate is replaced by a fixed default so every BannerItem carries a
                // non-zero date.
                if (regdate == 0) regdate = 1712105308;

                if (!showAll && mid.startsWith("xxx") && pg) {
                    //Do nothing
                } else {
                    if (movieHd) {
                        if (isMovie) {
                            BannerItem bItem = new BannerItem(mid, title, genreOfMovie, path, isMovie, status, totalSize, regdate, pg, extendCount);
                            downloadItems.add(bItem);
                        }
                    } else {
                        if (genre == null || genre.equals(genreOfMovie)) {
                            BannerItem bItem = new BannerItem(mid, title, genreOfMovie, path, isMovie, status, totalSize, regdate, pg, extendCount);
                            downloadItems.add(bItem);
                        }
                    }
                    // Genre names come only from non-movie rows and from every visible row,
                    // whatever filter is active, so the spinner choices stay the same while
                    // filtering.
                    if (isMovie == false) {
                        if (!genreNames.contains(genreOfMovie))
                            genreNames.add(genreOfMovie);
                    }
                }

                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
            // Runs in finally, so after a query failure the adapters still refresh and show
            // whatever rows were added before it.
            downloadAdapter.notifyDataSetChanged();
            genreAdapter.notifyDataSetChanged();
        }

        listView.requestFocus();
        // Refreshes the storage figure after each reload, since the visible set of downloads has
        // changed.
        updateStorageUsage();

    }

    public void loadFavorites() {
        favoriteItems.clear();

        boolean showAll = AuthManager.sharedPrefs.getBoolean("showLL", false) == true;
        String[] value_split;
        Cursor cursor = null;
        Cursor listCursor = null;
        try {
            //favmovie //favlist
            cursor = appConfig.authReadDb.rawQuery("select mid,name,url,url2,pg,srt,genre,urlmap from favmovie order by name asc", null);
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                String mid = cursor.getString(0);
                String title = cursor.getString(1);
                String url1 = cursor.getString(2);
                String url2 = cursor.getString(3);
                boolean pg = cursor.getInt(4) == 1;
                String part1 = cursor.getString(5);
                String genre = cursor.getString(6);
                String m3u8 = cursor.getString(7);

                if (!showAll && mid.startsWith("xxx") && pg) {
                    //Do nothing
                } else {
                    // The comma-separated genre gives up to three parts, with missing ones left
                    // empty; "Drama,Action" gives "Drama", "Action" and "".
                    value_split = genre.split(",");
                    String part2 = value_split.length > 0 ? value_split[0] : "";
                    String part3 = value_split.length > 1 ? value_split[1] : "";
                    String part4 = value_split.length > 2 ? value_split[2] : "";

                    ListItem lItem = new

                            ListItem(0, mid, title, pg, part1, m3u8, genre, "",
                            "", "", "", 0, false);

                    lItem.setMovieInfo("", "", "", "", part2, part3, part4, "");

                    favoriteItems.add(lItem);
                }
                cursor.moveToNext();

            }


            // Saved lists come after the single titles; each row's type and genre pass to
            // ListItem.buildListUrl to build the list's address, and no pg filter is applied here.
            listCursor = appConfig.authReadDb.rawQuery("select poster,genre,pg,type,genreUrl  from favlist order by genre asc", null);
            listCursor.moveToFirst();
            while (!listCursor.isAfterLast()) {
                String poster = listCursor.getString(0);
                String genre = listCursor.getString(1);
                boolean pg = listCursor.getInt(2) == 1;
                int type = listCursor.getInt(3);
                String listUrl = ListItem.buildListUrl(type, genre);

                ListItem lItem = new

                        ListItem(type, poster, genre, pg, "", "",
                        genre, listUrl, "", "", "", 0, false);
                favoriteItems.add(lItem);

                listCursor.moveToNext();

            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
            if (listCursor != null)
                listCursor.close();
            // The adapter is refreshed even if either query failed, and the visibility toggle
            // below shows the help view whenever nothing was loaded.
            favoriteAdapter.notifyDataSetChanged();
        }

        if (favoriteItems.size() > 0) {
            findViewById(com.jaltavan.iptvauth.R.id.vod_list_favorite).setVisibility(View.VISIBLE);
            findViewById(com.jaltavan.iptvauth.R.id.vod_list_favorite_help).setVisibility(View.GONE);
        } else {
            findViewById(com.jaltavan.iptvauth.R.id.vod_list_favorite).setVisibility(View.GONE);
            findViewById(com.jaltavan.iptvauth.R.id.vod_list_favorite_help).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onProgress(String folder, int status, long current, long length) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Progress is only drawn while the download layout is visible;
                // downloadAdapter.setStatus is skipped then too.
                if (findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).getVisibility() == View.VISIBLE) {
                    int i;
                    // Linear search by folder; when no row matches, i ends at the list size and
                    // the report is dropped.
                    for (i = 0; i < downloadItems.size(); i++) {
                        if (downloadItems.get(i).getFolder().equals(folder))
                            break;
                    }

                    if (i < downloadItems.size()) {
                        View convertView = getListItemView(i, listView);
                        if (convertView != null) {
                            // 2: finished, -1: failed, -2: not enough space, otherwise in progress
                            if (status == 2) {
                                // Integer division truncates: 157286400 bytes gives 150 and shows
                                // "150MB".
                                long sizeMb = current / (1024 * 1024);
                                String msg = sizeMb + "MB";
                                ((TextView) convertView.findViewById(com.jaltavan.iptvauth.R.id.size)).setText(msg);
                                convertView.findViewById(com.jaltavan.iptvauth.R.id.ivDownloadCompleted).setVisibility(View.VISIBLE);
                                convertView.findViewById(com.jaltavan.iptvauth.R.id.status).setVisibility(View.INVISIBLE);
                                updateStorageUsage();
                            } else if (status == -1) {
                                convertView.findViewById(com.jaltavan.iptvauth.R.id.ivDownloadCompleted).setVisibility(View.INVISIBLE);
                                convertView.findViewById(com.jaltavan.iptvauth.R.id.status).setVisibility(View.INVISIBLE);
                                ((TextView) convertView.findViewById(com.jaltavan.iptvauth.R.id.size)).setText(getString(com.jaltavan.iptvauth.R.string.download_failed));
                            } else if (status == -2) {
                                convertView.findViewById(com.jaltavan.iptvauth.R.id.ivDownloadCompleted).setVisibility(View.INVISIBLE);
                                convertView.findViewById(com.jaltavan.iptvauth.R.id.status).setVisibility(View.INVISIBLE);
                                ((TextView) convertView.findViewById(com.jaltavan.iptvauth.R.id.size)).setText(getString(com.jaltavan.iptvauth.R.string.download_need_more_space));
                            } else {
                                // For example 52428800 of 104857600 bytes gives 50.0 and shows
                                // "50.0 %".
                                float percentage = current * 100.0f / length;
                                String msg = String.format("%.1f", percentage) + " %";
                                ((TextView) convertView.findViewById(com.jaltavan.iptvauth.R.id.size)).setText(msg);
                                convertView.findViewById(com.jaltavan.iptvauth.R.id.ivDownloadCompleted).setVisibility(View.INVISIBLE);
                                convertView.findViewById(com.jaltavan.iptvauth.R.id.status).setVisibility(View.VISIBLE);
                            }
                            // Stores the status in the adapter as well, so a row rebuilt later by
                            // the adapter can show the same state.
                            downloadAdapter.setStatus(i, status);
                        }
                    }
                }
            }
        });
    }

    /**
     * A null historyItems means the history list was never set up, so nothing is loaded or shown.
     */
    public void loadHistory() {
        if (historyItems == null)
            return;
        historyItems.clear();

        boolean showAll = AuthManager.sharedPrefs.getBoolean("showLL", false) == true;
        Cursor cursor = null;
        try {
            // Grouping by mid gives one row per title, listed from the highest _id down.
            cursor = appConfig.authReadDb.rawQuery("select mid,title,url,url2,pg,srt,genre,season,urlmap,type from history group by mid order by _id desc ;", null);
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {
                String mid = cursor.getString(0);
                String title = cursor.getString(1);
                // The url, url2 and season columns are read and discarded; the column indexes
                // still line up with the select list.
                cursor.getString(2);
                cursor.getString(3);
                boolean pg = cursor.getInt(4) == 1;
                String part1 = cursor.getString(5);
                String genre = cursor.getString(6);
                cursor.getInt(7);
                String m3u8 = cursor.getString(8);
                int type = cursor.getInt(cursor.getColumnIndex("type"));

                // Same rule as in the other loaders, written in its inverted form.
                if (showAll || !mid.startsWith("xxx") || !pg) {
                    // Saved playback position for this title, if any
                    int position = 0;
                    int duration = 0;
                    Cursor resumeCursor = null;
                    try {
                        // The mid is escaped with sqlEscapeString before it goes into the SQL
                        // text.
                        resumeCursor = appConfig.authReadDb.rawQuery("select position,duration from resumelist where mid="
                                + DatabaseUtils.sqlEscapeString(mid), null);
                        resumeCursor.moveToFirst();
                        if (resumeCursor.getCount() > 0) {
                            position = resumeCursor.getInt(0);
                            duration = resumeCursor.getInt(1);
                        }
                    } finally {
                        if (resumeCursor != null)
                            resumeCursor.close();
                    }

                    ListItem lItem = null;
                    // Stored type 0 stays 0, type 1 becomes ListItem type 3 and type 2 becomes 4,
                    // each list type getting its URL from buildListUrl; any other type is dropped.
                    if (type == 0) {
                        lItem = new ListItem(0, mid, title, pg, part1, m3u8, genre, "",
                                "", "", "", 0, false);
                    } else if (type == 1) {
                        String listUrl = ListItem.buildListUrl(1, genre);
                        lItem = new ListItem(3, mid, title, pg, part1, m3u8, genre, listUrl,
                                "", "", "", 0, false);
                    } else if (type == 2) {
                        String listUrl = ListItem.buildListUrl(2, genre);
                        lItem = new ListItem(4, mid, title, pg, part1, m3u8, genre, listUrl,
                                "", "", "", 0, false);
                    }

                    if (lItem != null) {
                        // A zero duration means no usable saved position, so the item keeps its
                        // default resume state.
                        if (duration != 0)
                            lItem.setCounts(position, duration);
                        historyItems.add(lItem);
                    }
                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null)
                cursor.close();
            historyAdapter2.notifyDataSetChanged();
        }

        // The history block is hidden entirely when no item survives the filters.
        if (historyItems.size() > 0) {
            findViewById(com.jaltavan.iptvauth.R.id.layoutHistory).setVisibility(View.VISIBLE);
        } else {
            findViewById(com.jaltavan.iptvauth.R.id.layoutHistory).setVisibility(View.GONE);
        }
    }
    /*
     * Drives a VOD browsing screen: it rebuilds a watch-history row from globals.readDb, highlights
     * the side-menu entry for the active screen, clears Glide's image caches behind a modal dialog,
     * shows how much space the download folder uses, fetches text over HTTP and writes fetched story
     * text into the row item that is still focused and selected. The int currentScreen is the state
     * most methods branch on: 7 selects the set of fixed rows plus rowViews, while 2 and 3 select
     * detailRowView, categoryList2 and extraRecyclers. updateStory wraps its work in runOnUiThread, so
     * it may be called from any thread. updateTitle keeps at most one current DetailFetchTask on
     * executor2.
     */

    ItemAdapter adapterSecond;
    ArrayList<ListItem> categories2;
    ArrayList<ListItem> itemsSecond;

    ArrayList<String> names = new ArrayList();
    RecyclerView channelsRecycler;
    ItemAdapter adapterThird;
    ArrayList<ListItem> channelItems;
    RecyclerView recyclerFourth;
    ItemAdapter adapterFourth;
    ArrayList<ListItem> itemsFourth;
    RecyclerView genresRecycler;
    ArrayList<ListItem> genresList;
    ItemAdapter adapterSixth;
    RecyclerView recyclerEighth;
    ItemAdapter adapterEighth;
    ArrayList<ListItem> itemsEighth;
    SQLiteDatabase database;
    ArrayList<CacheEntry> categoryList3;
    int rowIndex;
    ArrayList<ListItem>[] extraVodLists;

    /**
     * Runs DetailFetchTask for updateTitle; cancelled tasks are purged from its queue before each
     * new one is queued.
     */
    private ThreadPoolExecutor executor2;

    /**
     * Clears filteredVods, refills it from history with one entry per mid and attaches resume
     * progress from resumelist, then refreshes historyAdapter and shows layoutSeriesHistory only
     * when at least one entry was added.
     */
    public void loadHistory2() {
        // Screen 2 reads history rows of type 1; every other screen reads type 2.
        int type = (currentScreen == 2) ? 1 : 2;
        if (filteredVods == null) return;
        filteredVods.clear();

        Cursor cursor = null;
        try {
            cursor = appConfig.authReadDb.rawQuery("select mid,title,url,url2,pg,srt,genre,season,urlmap,type from history where type=" + type + " group by mid order by " + "_id" + " desc", null);
            cursor.moveToFirst();

            // The loop runs getCount times and moves the cursor only at the end of each pass, so
            // column reads always see the current row.
            for (int i = 0; i < cursor.getCount(); i++) {
                String mid = cursor.getString(0);
                String title = cursor.getString(1);
                String url = cursor.getString(2);
                String url2 = cursor.getString(3);
                boolean pg = cursor.getInt(4) == 1;
                String srt = cursor.getString(5);
                String folder = cursor.getString(6);
                int season = cursor.getInt(7);
                String map = cursor.getString(8);
                // Maps the history type to a ListItem kind: 0 gives kind 0 with no list URL, 1
                // gives kind 3 and 2 gives kind 4, each with a URL from buildListUrl for the same
                // type and folder.
                int id = cursor.getInt(cursor.getColumnIndex("type"));

                // A row is skipped only when its mid starts with "xxx" and pg is set; all other
                // rows are kept.
                if (!mid.startsWith("xxx") || !pg) {

                    // a failing resume lookup ends the whole list
                    Cursor counCursor = null;
                    int position = 0, duration = 0;
                    try {
                        // sqlEscapeString quotes mid and doubles inner quotes, so a mid of ab'c
                        // becomes 'ab''c' in the query.
                        String mid2 = DatabaseUtils.sqlEscapeString(mid);
                        counCursor = appConfig.authReadDb.rawQuery("select position,duration from resumelist where mid=" + mid2, null);
                        counCursor.moveToFirst();
                        // Without a resume row, position and duration stay 0 and setCounts is not
                        // called for the item.
                        if (counCursor.getCount() > 0) {
                            position = counCursor.getInt(0);
                            duration = counCursor.getInt(1);
                        }
                    } finally {
                        if (counCursor != null) counCursor.close();
                    }

                    if (id == 0) {
                        ListItem vItem = new ListItem(0, mid, title, pg, srt, map, folder, "", "", "", "", season, false);
                        if (duration != 0) vItem.setCounts(position, duration);
                        filteredVods.add(vItem);
                    } else if (id == 1) {
                        String url0 = "";
                        url0 = ListItem.buildListUrl(1, folder);
                        ListItem vItem = new ListItem(3, mid, title, pg, srt, map, folder, url0, "", "", "", season, false);
                        if (duration != 0) vItem.setCounts(position, duration);
                        filteredVods.add(vItem);
                    } else if (id == 2) {
                        String url0 = "";
                        url0 = ListItem.buildListUrl(2, folder);
                        ListItem vItem = new ListItem(4, mid, title, pg, srt, map, folder, url0, "", "", "", season, false);
                        if (duration != 0) vItem.setCounts(position, duration);
                        filteredVods.add(vItem);
                    }

                }
                cursor.moveToNext();
            }
        } catch (Exception e) {
        } finally {
            // Runs even when an exception stops the loop, so the adapter then shows the items
            // added before the failure.
            if (cursor != null) cursor.close();
            historyAdapter.notifyDataSetChanged();
        }

        if (filteredVods.size() > 0)
            findViewById(R.id.layoutSeriesHistory).setVisibility(View.VISIBLE);
        else findViewById(R.id.layoutSeriesHistory).setVisibility(View.GONE);
    }

    /**
     * Gives the menu row at index its selected icon and text color and every other row its normal
     * icon and color. Screens missing from the switch keep index 0, so the first entry is
     * highlighted; for example currentScreen 3 highlights entry 4.
     */
    void updateSortHighlight() {
        // menu entry that belongs to the current screen
        int index = 0;
        switch (currentScreen) {
            case 7:
                index = 1;
                break;
            case 0:
                index = 2;
                break;
            case 2:
                index = 3;
                break;
            case 3:
                index = 4;
                break;
            case 4:
                index = 5;
                break;
            case 8:
                index = 6;
                break;
            case 9:
                index = 7;
                break;
        }
        for (int i = 0; i < menuItems.size(); i++) {
            // getListItemView is called again for each title, so both the icon and the title come
            // from the row at position i.
            View itemView = getListItemView(i, channelListView);
            View v = itemView.findViewById(R.id.item_icon);
            GroupItem item = menuItems.get(i);
            if (i != index) {
                v.setBackgroundResource(item.getIconRes());
                ((TextView) getListItemView(i, channelListView).findViewById(R.id.item_title)).setTextColor(getColor(R.color.list_font_color));
            } else {
                v.setBackgroundResource(item.getSelectedIconRes());
                ((TextView) getListItemView(i, channelListView).findViewById(R.id.item_title)).setTextColor(getColor(R.color.sort_selected_text));
            }
        }
    }

    /**
     * Sets the storage_used bar to the percentage of space taken by files in the private
     * vod_download folder, out of those files plus the free space left on that volume.
     */
    void updateStorageUsage() {
        try {
            File folder = this.getDir("vod_download", Context.MODE_PRIVATE);
            long f1 = folder.getFreeSpace();
            long f2 = 0;
            if (folder.isDirectory()) {
                String[] children = folder.list();
                if (children != null) {
                    for (String child : children) {
                        try {
                            // Only direct children are summed; a subfolder adds its own length,
                            // not the size of its contents. A child that throws is left out of the
                            // total.
                            f2 = f2 + (new File(folder, child)).length();
                        } catch (Exception e) {
                        }
                    }
                }
            }
            // For example 300 MB in files and 700 MB free gives 300 * 100.0 / 1000 = 30.0, and the
            // cast to int truncates any fraction.
            double used = f2 * 100.0 / (f1 + f2);
            int usedInt = (int) used;
            ProgressBar sizeProgress = findViewById(R.id.storage_used);
            sizeProgress.setProgress(usedInt);


        } catch (Exception e) {

        }
    }

    // decrypts the entry at the given index and returns it resolved, if it is an IP address
    String getServerIp(int id) {
        // Only an id below urls.size() is decrypted with CryptoUtils.decrypt; any larger id
        // returns an empty string.
        ArrayList<String> urls = new ArrayList<>();

        urls.add("QDDKN15dQDzBOWk4H8Q4jQ0iArl0qQEypnJN45PMaIQ=");
        urls.add("589fCW7pKTbLe+POiF6aBCy8UdBhxCA8513E8JVdWuo=");
        urls.add("S7WBeuUBKbIJipVrEtKNB9NkYxFmaz17EkG+R1gqFsw=");
        urls.add("d15HCviENa46XtXfLu9i6rlwOfD7TkNOs204V9u6lpk=");
        urls.add("rkRkNvl1PmVRe74P853vsw==");

        String result = "", addr = "";
        if (id < urls.size()) {
            result = CryptoUtils.decrypt(urls.get(id));
            // An empty decrypted value skips name resolution, and the resolved value is returned
            // only if it matches Patterns.IP_ADDRESS; in every other case the result is the empty
            // string.
            if (!result.equals("")) {
                String res2 = resolveHostname(result);
                if (Patterns.IP_ADDRESS.matcher(res2).matches())
                    addr = res2;
            }
        }
        urls.clear();

        return addr;
    }

    /**
     * Returns the whole body as a String on HTTP 200, an empty string on any other status, and
     * null when any exception is thrown (bad URL, timeout, I/O error), so callers must handle all
     * three outcomes.
     */
    public String fetchUrlContent(String UrlString) {
        try {
            URL url = new URL(UrlString);
            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
            // Connect and read timeouts come from AppGlobals, so a stalled server ends in the null
            // return rather than blocking forever.
            ucon.setConnectTimeout(AuthManager.connectTimeoutMs);
            ucon.setReadTimeout(AuthManager.readTimeoutMs);
            ucon.connect();

            // The 500 KB buffer only sets the chunk size; bodies of any length are appended chunk
            // by chunk to outStream.
            byte[] buf = new byte[500 * 1024];
            int ByteRead, ByteWritten = 0;
            String ret = "";
            if (ucon.getResponseCode() == 200) {
                BufferedInputStream in = new BufferedInputStream(ucon.getInputStream());
                ByteArrayOutputStream outStream = new ByteArrayOutputStream();
                while ((ByteRead = in.read(buf)) != -1) {
                    outStream.write(buf, 0, ByteRead);
                    ByteWritten += ByteRead;
                }
                // ByteWritten equals the stream size, so the whole body is decoded with the
                // platform default charset.
                String content = new String(outStream.toByteArray(), 0, ByteWritten);
                return content;
            } else {
                return ret;
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Holds the current DetailFetchTask so updateTitle can cancel it before starting the next one.
     */
    DetailFetchTask cacheTask;

    /**
     * On the UI thread, finds the row that has focus and whose selected item's folder equals
     * folder, writes story into that item's story TextView and stops at the first match. Only
     * folder and story are read here. On screen 7 the fixed rows are checked in order before
     * rowViews; on screens 2 and 3 detailRowView, categoryList2 and extraRecyclers are checked.
     */
    public void updateStory(String folder, String story, String url, String rel_date, String rating, String actors, String tagline, String duration, String country) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (currentScreen == 7) {
                        // For hotList the text goes through htmlToSpanned into the shared
                        // home story view (descriptionView) instead of a row item.
                        if (hotList.isFocused() && folder.equals(categories2.get(adapterFirst.getSelectedIndex()).getId())) {
                            descriptionView.setText(htmlToSpanned(story));
                            return;
                        }
                        if (newList.isFocused() && folder.equals(itemsSecond.get(adapterSecond.getSelectedIndex()).getId())) {
                            ((TextView) newList.findViewHolderForAdapterPosition(adapterSecond.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (episodesRecycler.isFocused() && folder.equals(channelList.get(adapterThird.getSelectedIndex()).getId())) {
                            ((TextView) episodesRecycler.findViewHolderForAdapterPosition(adapterThird.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        // The fourth and eighth rows are not on this home; their null fields are passed over.
                        if (recyclerFourth != null && recyclerFourth.isFocused() && folder.equals(itemsFourth.get(adapterFourth.getSelectedIndex()).getId())) {
                            ((TextView) recyclerFourth.findViewHolderForAdapterPosition(adapterFourth.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (genresRecycler.isFocused() && folder.equals(genresList.get(adapterFifth.getSelectedIndex()).getId())) {
                            ((TextView) genresRecycler.findViewHolderForAdapterPosition(adapterFifth.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (detailRecycler.isFocused() && folder.equals(recommendItems.get(adapterSixth.getSelectedIndex()).getId())) {
                            ((TextView) detailRecycler.findViewHolderForAdapterPosition(adapterSixth.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (channelsRecycler.isFocused() && folder.equals(historyItems.get(historyAdapter2.getSelectedIndex()).getId())) {
                            ((TextView) channelsRecycler.findViewHolderForAdapterPosition(historyAdapter2.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (recyclerEighth != null && recyclerEighth.isFocused() && folder.equals(itemsEighth.get(adapterEighth.getSelectedIndex()).getId())) {
                            ((TextView) recyclerEighth.findViewHolderForAdapterPosition(adapterEighth.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        // The bound of 15 matches the length of rowViews; the length check returns
                        // if the array is shorter.
                        for (int s = 0; s < MAX_ROW; s++) {
                            if (s >= rowViews.length) return;
                            if (rowViews[s] != null && rowViews[s].isFocused() && folder.equals(itemLists[s].get(adapters[s].getSelectedIndex()).getId())) {
                                ((TextView) rowViews[s].findViewHolderForAdapterPosition(adapters[s].getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                                return;
                            }
                        }
                    } else if (currentScreen == 2 || currentScreen == 3) {
                        // Unlike the other checks, a match here does not return, so the
                        // categoryList2 check still runs; hasFocus is true when a child of the row
                        // has focus, not just the row itself.
                        if (detailRowView.hasFocus() && folder.equals(allSeriesItems.get(allSeriesAdapter.getSelectedIndex()).getId())) {
                            ((TextView) detailRowView.findViewHolderForAdapterPosition(allSeriesAdapter.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                        }
                        if (categoryList2.hasFocus() && folder.equals(allCategories.get(adapter.getSelectedIndex()).getId())) {
                            ((TextView) categoryList2.findViewHolderForAdapterPosition(adapter.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        // The loop bound is 30, but the loop returns once s reaches
                        // extraRecyclers.length.
                        for (int s = 0; s < 30; s++) {
                            if (s >= extraRecyclers.length)
                                return;
                            if (extraRecyclers[s] != null && extraRecyclers[s].isFocused() && folder.equals(extraRowItemLists[s].get(extraRowAdapters[s].getSelectedIndex()).getId())) {
                                ((TextView) extraRecyclers[s].findViewHolderForAdapterPosition(extraRowAdapters[s].getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                                return;
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    ArrayList<VodItem> episodeItems;

    /**
     * tvTitle's tag holds the URL of the episode shown, so a repeat call for the same episode does
     * nothing. On a new URL it sets the title, with the selected category label from categoryList3
     * appended on screens 2 and 3, clears the story and poster, and restarts the detail fetch for
     * that URL.
     */
    public void updateTitle(int pos) {
        try {
            if (findViewById(R.id.tvTitle).getTag() == null || !findViewById(R.id.tvTitle).getTag().toString().equals(episodeItems.get(pos).getUrl())) {

                TextView textView = findViewById(R.id.tvTitle);
                textView.setTag(episodeItems.get(pos).getUrl());
                textView.setText(currentScreen == 2 || currentScreen == 3 ? episodeItems.get(pos).getTitle() + ", " + categoryList3.get(categoryList.getSelectedPos()).getName() : episodeItems.get(pos).getTitle());
                ((TextView) findViewById(R.id.tvStory)).setText("");

                posterView.setImageResource(R.drawable.no_image_blank);
                if (pos < 0) return;
                // Cancelling the old task and then purging removes cancelled work still waiting in
                // executor2's queue, so only the newest fetch runs.
                cacheTask.cancel(true);
                executor2.purge();
                cacheTask = new DetailFetchTask();
                cacheTask.executeOnExecutor(executor2, episodeItems.get(pos).getUrl());
            }
        } catch (Exception e) {
        }
    }
    /*
     * Sets up the main video-on-demand screen. initApp reads the device id and capabilities, loads the
     * shared AppConfig, checks the media directory, opens the encrypted cache database, and builds the
     * dialogs and the episode popup. It then creates a set of single-thread executors and finally
     * starts AuthTask on executorD. Many fields come in pairs: a list such as categories2 or
     * favoriteItems goes with the VodPosterAdapter whose selected index is read against it, and
     * currentScreen decides what the menu's favorite action does. Favorites are written as SQL through
     * appConfig.authWriteDb, and loadFavorites is called afterwards so the favorites row shows the
     * change.
     */

    /**
     * Holder list for the third poster row; the menu action reads the favorite candidate from
     * channelList, not from this list.
     */
    ArrayList<ItemHolder> categories3;
    RecyclerView favoritesRecycler;
    ArrayList<ListItem> favoritesList;
    RecyclerView historyRecycler;
    LinearLayout contentLayout;
    ArrayList<ListItem> channels;
    private SortAdapter sortAdapter;
    public PromoInfo promoInfo;
    VodMenuDialog keyController;
    private ThreadPoolExecutor dbExecutor;
    private ThreadPoolExecutor executorD;
    ImageView backgroundView;
    AuthTask newFetch;
    boolean isReady = false;
    ArrayList<String> searchTerms = new ArrayList<>();
    /**
     * Backing list of guideAdapter; its isDownloaded flag decides whether a popup click starts a
     * download or saves a media list.
     */
    ArrayList<ItemHolder> popupItems;
    ArrayList<ListItem>[] vodLists;

    /**
     * Clears Glide's image caches while showing a progress dialog that cannot be cancelled. The
     * memory cache is cleared in onPreExecute on the UI thread, the disk cache in doInBackground
     * off the UI thread, matching the threads Glide requires for each call.
     */
    class ClearCacheTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String path = params[0];
            try {
                // Any exception from the disk clear is swallowed, so onPostExecute always runs and
                // the dialog is always dismissed.
                Glide.get(MainActivity.this).clearDiskCache();
            } catch (Exception ex) {}
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Makes the dialog cancelable again before dismissing it, undoing the setting made in
            // onPreExecute.
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(getString(R.string.cache_init) + "...");
            // The dialog cannot be dismissed by the user until onPostExecute runs.
            progressDialog.setCancelable(false);
            progressDialog.show();
            Glide.get(MainActivity.this).clearMemory();
        }
    }

    /**
     * Must run before the activity's lists and dialogs are used, since it creates the dialogs, the
     * popup, the databases and every executor. The steps keep this order: the configuration is
     * loaded first, the migration runs before the helper opens the cache database, and the network
     * task is started last, after its executor exists.
     */
    void initApp() {

        MyApplicationMain.androidId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Reset first so the flag stays false if any feature check below throws.
        MyApplicationMain.isMobileDevice = false;
        try {
            PackageManager p = getPackageManager();
            // A device counts as mobile only if it has a camera, a microphone and a touchscreen,
            // is neither a TV nor a leanback device, and reports at least one camera. For example,
            // a TV box with a USB camera still fails the television check and stays false.
            if (
                    p.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
                            && p.hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
                            && p.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
                            && !p.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                            && !p.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
                            && Camera.getNumberOfCameras() > 0
            ) {
                MyApplicationMain.isMobileDevice = true;
            }
        }catch (Exception ex){}

        // Shared service configuration object; SSL is switched off on it for every later request
        // that reads sslEnabled.
        appConfig = MyApplicationMain.getVodService();
        appConfig.sslEnabled = false;

        for(int i = 0; i < slots.length;i++){
            slots[i] = "search"+i;
        }

        addExternalStoragePaths();
        IntentFilter ifs = new IntentFilter();
        ifs.addAction(Intent.ACTION_MEDIA_MOUNTED);
        ifs.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        ifs.addDataScheme("file");
        // Media mount and unmount broadcasts carry file URIs, so the filter needs the "file" data
        // scheme or they would not match.
        registerReceiver(intentReceiver, ifs);

        String dlPath = appConfig.getMediaDirectory();
        // An empty path skips the check. A set path that is not a writable directory has its
        // persisted property cleared, so later reads find no download path.
        if(!dlPath.equals("")){
            File s = new File(dlPath);
            if(!s.isDirectory() || !s.canWrite()){
                SystemProps.set("persist.sys.jaltavan.downpath","");
            }
        }
        // Read a second time, after the possible reset above.
        cacheDir = appConfig.getMediaDirectory();
        prepareCacheDir(true);

        AuthManager.prefsEditor.putString("lastTorrent","");
        // commit writes synchronously, so lastTorrent is already empty when initApp continues.
        AuthManager.prefsEditor.commit();

        worldCupDialog = new WorldCupDialog(this);

        settingsDialog = new SettingsDialog(this);
        inputDialog = settingsDialog;

        infoDialog = new EpisodeDialog(this);
        // Every close of the info dialog resets the poster with an empty path, and on screen 7
        // with autoSave set it also reloads the favorites.
        infoDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if(currentScreen == 7 && autoSave){
                    autoSave = false;
                    loadFavorites();
                }
                loadPoster("");
            }
        });

        linkTreeDialog = accountInfo = new LinkTreeDialog(this, null);

        authStore = new SeriesMoreDialog(this);
        authStore.setDismissListener(new SeriesMoreDialog.DismissListener() {
            @Override
            public void onDismiss() {
                loadPoster("");
            }
        });

        // Migrates the "cache" database to version 2 before the helper below opens it, using the
        // same key value that both open calls use.
        MyApplicationMain.migrateDatabase(this,"cache",2, LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(this));

        dbHelper = new CacheDbHelper(this);
        readDb = dbHelper.getReadableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(this));
        writeDb = dbHelper.getWritableDatabase(LibLoader.Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(this));

        listPopup = new ListPopupWindow(this);
        resumePopup = listPopup;
        guideAdapter = new PopupItemAdapter(this, popupItems);
        listPopup.setAdapter(guideAdapter);
        listPopup.setModal(true);

        // Uses the white color as the list selector drawable for highlighted popup rows.
        listPopup.setListSelector(getDrawable(R.color.white));

        // Converts 200 dp to pixels for the current screen; at a density of 2.0 this gives 400 px.
        int width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
        listPopup.setWidth(width);

        listPopup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes popupItems for the flag and episodeItems for the data. A
                // downloaded entry goes to startDownload with false as its fifth argument; any
                // other entry is saved through saveMediaList with 0 and empty strings in its
                // first, second and fourth slots.
                if (popupItems.get(i).isDownloadItem()) {
                    startDownload(episodeItems.get(i).getId(),
                            episodeItems.get(i).getName(),
                            episodeItems.get(i).getGenre(),
                            episodeItems.get(i).getPoster(), false,
                            episodeItems.get(i).isSeries());
                } else {

                    saveMediaList(0,"",episodeItems.get(i).getTitle(), "",
                            episodeItems.get(i).getPoster(),
                            episodeItems.get(i).getId(),
                            episodeItems.get(i).getName(),
                            episodeItems.get(i).getGenre(),
                            episodeItems.get(i).getSeason(),
                            episodeItems.get(i).isSeries(),
                            episodeItems.get(i).getSrt(),
                            episodeItems.get(i).getUrlMap());
                }
            }
        });
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 108, getResources().getDisplayMetrics());
        // Lifts the main thread's StrictMode checks, so blocking disk and network calls made on
        // it, such as the execSQL calls in the menu listener, are not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // One core thread, one maximum thread and a one-slot queue. The 10 second keep-alive
        // applies only to threads beyond the core, so the single thread stays. With the default
        // rejection policy, a third task submitted while one runs and one waits throws
        // RejectedExecutionException.
        dbExecutor = new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                }
        );

        detailExecutor = new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                }
        );

        fetchExecutor = new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                }
        );
        // Same layout as the executors above, but its thread runs at minimum priority.
        executor2 = new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    }
                }
        );
        executorD = new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                }
        );

        cacheExecutor2 = new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                }
        );

        // Also runs at minimum priority, below the normal-priority executors.
        idleExecutor = new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.MIN_PRIORITY);
                        return thread;
                    }
                }
        );

        cacheExecutor = new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                }
        );

        // Runs one step below normal priority, at level 4.
        backgroundExecutor= new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY-1);
                        return thread;
                    }
                }
        );

        downloadExecutor= new ThreadPoolExecutor(
                1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1),
                new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread thread = new Thread(r);
                        thread.setPriority(Thread.NORM_PRIORITY);
                        return thread;
                    }
                }
        );

        // The home, list, search and startup tasks of the VOD home run one at a time on these.
        loadExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
        listExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
        searchExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));
        auxExecutor = new ThreadPoolExecutor(1, 1, 10L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(1));

        // One 128-byte buffer is passed to both calls; nothing here reads it back.
        byte[] coloValue = new byte[128];
        AuthManager.getLabelForType(3, coloValue);
        AuthManager.getLabelForType(4, coloValue);

        // Handles the menu's result codes: 0 adds or removes a favorite depending on
        // currentScreen, 1 cancels loading and clears the episode table, and 2 opens the settings
        // after a PIN check.
        keyController = new VodMenuDialog(this, new VodMenuDialog.MenuActionListener() {
            @Override
            public void onResult(int code) {
                switch (code) {
                    case 0:
                        switch (currentScreen){

                            case 5:{
                                // An out-of-range position, including -1 for no selection, ends
                                // the action without a message.
                                int cPos = categoryList.getSelectedPos();
                                if (cPos < 0 || cPos >= categoryList3.size()) {
                                    return;
                                }
                                String category = categoryList3.get(cPos).getName();
                                String url = categoryList3.get(cPos).getUrl();

                                // sqlEscapeString wraps the value in single quotes and doubles any
                                // quote inside it, so a name such as O'Neil becomes 'O''Neil'
                                // before it is joined into the statement.
                                String _c = DatabaseUtils.sqlEscapeString(category);
                                String _u = DatabaseUtils.sqlEscapeString(url);
                                String query = "delete from favlist where genre="+_c;
                                appConfig.authWriteDb.execSQL(query);
                                Toast.makeText(MainActivity.this, getString(R.string.fav_remove) + category, Toast.LENGTH_SHORT).show();
                            }break;

                            case 0:
                            case 1:{
                                // Only acts when the main list holds focus; otherwise the user is
                                // asked to pick a movie.
                                if(mainRecycler.hasFocus()) {
                                    VodItem thatItem = detailSource.getCurrentItem();

                                    String mid = thatItem.getId();
                                    String genre = thatItem.getCategory();
                                    String name = thatItem.getTitle();
                                    String url = thatItem.getTrailer();
                                    String url2 = thatItem.getBackdrop();
                                    String urlM = thatItem.getSrt();
                                    // The boolean is stored as an integer column: true becomes 1
                                    // and false becomes 0.
                                    int isNew = (thatItem.isNew())?1:0;
                                    String srt = thatItem.getUrl();

                                    String _i = DatabaseUtils.sqlEscapeString(mid);
                                    String _cat = DatabaseUtils.sqlEscapeString(genre);
                                    String _c = DatabaseUtils.sqlEscapeString(name);
                                    String _u = DatabaseUtils.sqlEscapeString(url);
                                    String _us = DatabaseUtils.sqlEscapeString(url2);
                                    String _m = DatabaseUtils.sqlEscapeString(urlM);
                                    String _sub = DatabaseUtils.sqlEscapeString(srt);


                                    // insert or replace means that saving an item whose row
                                    // already exists (a conflicting key) replaces that row rather
                                    // than failing; pg always starts at 0.
                                    String query = "insert or replace into favmovie(mid,genre,name, url,url2, pg, srt, urlmap,isNew) values("+_i+","
                                            +_cat+","+_c+","+_u+","+_us+","+"0,"+_sub+","+_m+","+isNew+")";
                                    appConfig.authWriteDb.execSQL(query);
                                    Toast.makeText(MainActivity.this,getString(R.string.fav_add) + name, Toast.LENGTH_SHORT).show();
                                }else{
                                    Toast.makeText(MainActivity.this, getString(R.string.select_movie) , Toast.LENGTH_SHORT).show();
                                }
                            }break;

                            case 4:
                            case 7:{
                                // the favorites row removes the selected entry, the other rows add it
                                if(favoritesRecycler.hasFocus()){
                                    if(favoriteItems.size() > 0){
                                        int sel = favoriteAdapter.getSelectedIndex();
                                        // A selected index past the end falls back to the first
                                        // favorite.
                                        if(sel >= favoriteItems.size()){
                                            sel = 0;
                                        }
                                        ListItem li = favoriteItems.get(sel);
                                        // Type 0 entries are movies keyed by mid in favmovie.
                                        // Types 1 and 2 are lists keyed by genre in favlist. Any
                                        // other type is not removed.
                                        if (li.getType() == 0) {
                                            String _i = DatabaseUtils.sqlEscapeString(li.getId());
                                            appConfig.authWriteDb.execSQL("delete from favmovie where mid="+_i);
                                            Toast.makeText(MainActivity.this, getString(R.string.fav_remove) + li.getTitle(), Toast.LENGTH_SHORT).show();
                                        }else if(li.getType() == 1 || li.getType() == 2){
                                            String _c = DatabaseUtils.sqlEscapeString(li.getCategory());
                                            appConfig.authWriteDb.execSQL("delete from favlist where genre="+_c);
                                            Toast.makeText(MainActivity.this, getString(R.string.fav_remove) + li.getTitle(), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }else{
                                    ListItem li = null;

                                    // The first focused row wins, and its adapter's selected index
                                    // is read from the list paired with it. If no listed row has
                                    // focus, li stays null and nothing is written.
                                    if(hotList.hasFocus()){
                                        li =  categories2.get(adapterFirst.getSelectedIndex());
                                    }else if(newList.hasFocus()){
                                        li =  itemsSecond.get(adapterSecond.getSelectedIndex());
                                    }else if(episodesRecycler.hasFocus()){
                                        li =  channelList.get(adapterThird.getSelectedIndex());
                                    }else if(channelsRecycler.hasFocus()){
                                        li =  historyItems.get(historyAdapter2.getSelectedIndex());
                                    }else if(genresRecycler.hasFocus()){
                                        li =  genresList.get(adapterFifth.getSelectedIndex());
                                    }else if(detailRecycler.hasFocus()){
                                        li =  favoritesList.get(adapterSixth.getSelectedIndex());
                                    }else if(searchList.hasFocus()){
                                        li =  channels.get(searchAdapter.getSelectedIndex());
                                    }

                                    if(li != null) {
                                        // Movies are saved to favmovie with isNew always 0, unlike
                                        // the main-list branch, which copies the item's flag.
                                        if (li.getType() == 0) {
                                            String mid = li.getId();
                                            String genre = li.getCategory();
                                            String name = li.getTitle();
                                            String url = li.getTrailer();
                                            String url2 = li.getBackdrop();
                                            String urlM = li.getUrlMap();
                                            String srt = li.getSrt();

                                            String _i = DatabaseUtils.sqlEscapeString(mid);
                                            String _cat = DatabaseUtils.sqlEscapeString(genre);
                                            String _c = DatabaseUtils.sqlEscapeString(name);
                                            String _u = DatabaseUtils.sqlEscapeString(url);
                                            String _us = DatabaseUtils.sqlEscapeString(url2);
                                            String _m = DatabaseUtils.sqlEscapeString(urlM);
                                            String _sub = DatabaseUtils.sqlEscapeString(srt);

                                            String query = "insert or replace into favmovie(mid,genre,name, url,url2, pg, srt, urlmap,isNew) values("+_i+","
                                                    +_cat+","+_c+","+_u+","+_us+","+"0,"+_sub+","+_m+","+0+")";
                                            appConfig.authWriteDb.execSQL(query);
                                            Toast.makeText(MainActivity.this, getString(R.string.fav_add) + name, Toast.LENGTH_SHORT).show();
                                        }else if(li.getType() == 2 || li.getType() == 1 || li.getType() == 4 || li.getType() == 3){
                                            int listType = 2;
                                            String _c = DatabaseUtils.sqlEscapeString(li.getCategory());
                                            String _u = "";
                                            if(li.getType() == 1 || li.getType() == 3){
                                                _u = DatabaseUtils.sqlEscapeString(ListItem.buildListUrl(1, li.getCategory()));
                                                listType = 1;
                                            }else{
                                                _u = DatabaseUtils.sqlEscapeString(ListItem.buildListUrl(2, li.getCategory()));
                                            }
                                            String _p = DatabaseUtils.sqlEscapeString(li.getId());
                                            String query = "insert or replace into favlist(type,genre,genreUrl, poster, pg, star) values("+listType+","
                                                    +_c+","+_u+","+_p+","+"0,''"+")";
                                            appConfig.authWriteDb.execSQL(query);
                                            Toast.makeText(MainActivity.this, getString(R.string.fav_add) + li.getCategory(), Toast.LENGTH_SHORT).show();
                                        }else{
                                            Toast.makeText(MainActivity.this, getString(R.string.select_movie_series) , Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }
                                // Runs after both the add and the remove paths, so the favorites
                                // row is refreshed in either case.
                                loadFavorites();
                            }break;

                            case 2:
                            case 3: {
                                // With no valid category selected, the user is told to choose a
                                // series and nothing is saved.
                                int cPos = categoryList.getSelectedPos();
                                if (cPos < 0 || cPos >= categoryList3.size()) {
                                    Toast.makeText(MainActivity.this,getString(R.string.select_series) , Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                String category = categoryList3.get(cPos).getName();
                                String url = categoryList3.get(cPos).getUrl();

                                // This URL value marks an entry that is not a stored list, so it
                                // is never saved as a favorite.
                                if (url.equals("__NEW_SEARCH__")) {
                                    return;
                                }

                                String _c = DatabaseUtils.sqlEscapeString(category);
                                String _u = DatabaseUtils.sqlEscapeString(url);

                                // The poster is the mid of the lowest _id row in the episode
                                // table. If the table is empty or the query throws, f stays empty
                                // and is stored as ''.
                                String f = "";
                                Cursor cursor = null;
                                try {
                                    cursor = appConfig.authReadDb.rawQuery("select mid from episode order by _id asc limit 1;", null);
                                    cursor.moveToFirst();
                                    if (cursor.getCount() > 0) {
                                        f = cursor.getString(0);
                                    }
                                } catch (Exception e) {
                                } finally {
                                    // The cursor is closed on every path, including a failed
                                    // query.
                                    if (cursor != null) cursor.close();
                                }

                                f = DatabaseUtils.sqlEscapeString(f);

                                // The list type column comes from getFilterCode() instead of a
                                // fixed value.
                                String query = "insert or replace into favlist(type,genre,genreUrl, poster, pg, star) values("+getModeCode()+","
                                        +_c+","+_u+","+f+","+"0,''"+")";
                                appConfig.authWriteDb.execSQL(query);
                                Toast.makeText(MainActivity.this, getString(R.string.fav_add) + category, Toast.LENGTH_SHORT).show();
                            }break;
                        }
                        break;
                    case 1:
                        // cancel(true) also interrupts the running load. purge then drops
                        // cancelled tasks still waiting in the two executors' queues, so no stale
                        // load runs after the episode table is emptied.
                        if (listLoadTask != null) {
                            listLoadTask.cancel(true);
                        }
                        if (detailLoadTask != null) {
                            detailLoadTask.cancel(true);
                        }
                        dbExecutor.purge();
                        detailExecutor.purge();

                        // Clears every cached episode row before the view is sent back to position
                        // 5.
                        appConfig.authWriteDb.execSQL("delete from episode;");
                        // Simulates a click on visible child 5, then marks and scrolls to the same
                        // position, so the list's state matches the click before focus moves to
                        // the category list.
                        channelListView.performItemClick(channelListView.getChildAt(5), 5, 0);
                        channelListView.setSelectedPos(5);
                        channelListView.setSelection(5);
                        categoryList.requestFocus();
                        break;
                    case 2:
                        // A failed PIN does nothing; only a correct PIN opens the settings dialog.
                        PinDialog pinView = new PinDialog(MainActivity.this);
                        pinView.setListener(new PinDialog.PinListener() {
                            @Override
                            public void onPinFailed(int input) {

                            }

                            @Override
                            public void onPinSuccess() {
                                settingsDialog.show();
                            }
                        }).show();
                        break;
                }
            }
        });

        // The authentication task runs with an empty string argument on executorD, which no other
        // task in initApp uses.
        newFetch = new LoginTask();
        newFetch.executeOnExecutor(executorD, "");

        // The download service starts only when IPTV is enabled.
        if(MyApplicationMain.isIptvEnabled()) {
            startDownloadService();
        }
        SynchronizeChannelJobService.schedule(this);
    }
    /*
     * Drives a video-on-demand browsing screen. It fills detail panels for the focused item, fetches
     * detail and poster data in background tasks, and turns a chosen page into a playable stream.
     * playVideo posts page HTML and an item id to a parser endpoint, and follows "Redir:" answers by
     * downloading the named page and posting it again. It then launches PlayActivity with the returned
     * URL. showDetails shares cacheTask and executor2, so only the newest detail request stays queued,
     * and the dialog helpers restyle AlertDialog buttons on focus changes for remote-control
     * navigation.
     */

	View mainGrid;
	ArrayList<ListItem> listItems;
	RecyclerView listRecycler;
	ItemAdapter listAdapter;
	EditText searchEdit;
	LinearLayout infoLayout;
	String currentUrl;
	boolean initialized = false;
	String currentCategory = "";
	public EditText inputEdit = null;
	final String[] infoValues = new String[5];
	ArrayList<String> categoryNames = new ArrayList<>();
	ArrayList<String> categoryIds = new ArrayList<>();
	ArrayList<String> filterNames;
	ArrayList<ListItem> filteredItems;
	boolean serviceBound;
	ArrayList<ListItem>[] vodPages;
	
	/**
	 * The focused list picks the panel: mainGrid fills the *New views and leftRecycler fills the
	 * *Series views. If neither has focus, no text changes, but the poster may still load. An
	 * empty star2 or release hides its row. A null argument throws, and every exception is
	 * swallowed.
	 */
	public void showDetails(final String detailsUrl, final String title, final String posterUrl, final String kind, final String director, final String star1, final String star2, final String release)
	{
		try
		{
			if (mainGrid.hasFocus())
			{
				((TextView) findViewById(R.id.tvTitleNew)).setText(title);
				((TextView) findViewById(R.id.tvStoryNew)).setText("");
				// Blank placeholder so the previous item's poster is not shown beside the new
				// text.
				posterView.setImageResource(R.drawable.no_image_blank);
				((TextView) findViewById(R.id.tvActorNew)).setText(star1);
				((TextView) findViewById(R.id.tvDirectorNew)).setText(director);
				if (star2.equals(""))
					findViewById(R.id.detailLayoutStar).setVisibility(View.GONE);
				else
				{
					((TextView) findViewById(R.id.detailStar)).setText(star2);
					findViewById(R.id.detailLayoutStar).setVisibility(View.VISIBLE);
				}
				((TextView) findViewById(R.id.tvGenreNew)).setText(kind);
				if (release.equals(""))
					findViewById(R.id.tvReleaseNew).setVisibility(View.GONE);
				else
				{
					findViewById(R.id.tvReleaseNew).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvReleaseNew)).setText(release);
				}
				if (!detailsUrl.equals(""))
				{
					// Cancel, purge, then start a new task, so after fast scrolling only the last
					// item's fetch is left on executor2.
					cacheTask.cancel(true);
					executor2.purge();
					cacheTask = new DetailFetchTask();
					cacheTask.executeOnExecutor(executor2, subtitleJsonUrl(detailsUrl));
				}
			}
			else if (leftRecycler.hasFocus())
			{
				((TextView) findViewById(R.id.tvTitleSeries)).setText(title);
				((TextView) findViewById(R.id.tvStorySeries)).setText("");
				posterView.setImageResource(R.drawable.no_image_blank);
				((TextView) findViewById(R.id.tvActorSeries)).setText(star1);
				((TextView) findViewById(R.id.tvDirectorSeries)).setText(director);
				if (star2.equals(""))
					findViewById(R.id.detailSeriesLayoutStar).setVisibility(View.GONE);
				else
				{
					((TextView) findViewById(R.id.detailSeriesStar)).setText(star2);
					findViewById(R.id.detailSeriesLayoutStar).setVisibility(View.VISIBLE);
				}
				((TextView) findViewById(R.id.tvGenreSeries)).setText(kind);
				if (release.equals(""))
					findViewById(R.id.tvReleaseSeries).setVisibility(View.GONE);
				else
				{
					findViewById(R.id.tvReleaseSeries).setVisibility(View.VISIBLE);
					((TextView) findViewById(R.id.tvReleaseSeries)).setText(release);
				}
				if (!detailsUrl.equals(""))
				{
					cacheTask.cancel(true);
					executor2.purge();
					cacheTask = new DetailFetchTask();
					cacheTask.executeOnExecutor(executor2, subtitleJsonUrl(detailsUrl));
				}
			}
			// The poster loads only when no InfoDialog is showing and one detail layout is
			// visible. For example, with layoutNew visible, focus moving inside mainGrid loads it.
			if (!authStore.isShowing() && (findViewById(R.id.layoutNew).getVisibility() == View.VISIBLE || findViewById(R.id.layoutSeries).getVisibility() == View.VISIBLE))
				loadPoster(posterUrl);
		}
		catch (Exception e)
		{
		}
	}

	// Sends the page content to the parser service and starts playback of the returned URL
	void playVideo(final String pageUrl, String mid, String title, String sub, String content)
	{
		// Each Redir: target replaces fetchUrl, while pageUrl itself goes unchanged to
		// PlayActivity as PlayUrl2.
		String fetchUrl = pageUrl;
		// This per-host certificate is applied only to the first connection of a download pass,
		// not to the connection opened for a 301/302 Location.
		HostCert hc = appConfig.findHostCert(pageUrl);
		String html = content;
		String sd = null;
		// False on the first pass, so the given content is posted without downloading anything.
		boolean redirect = false;
		// At most four passes; later passes only run after a parser redirect
		for (int redcount = 0; redcount <= 3; redcount++)
		{
			if (redirect)
			{
				try
				{
					URL url;
					url = new URL(fetchUrl);
					HttpsURLConnection httpsURLConnection = (HttpsURLConnection) url.openConnection();
					httpsURLConnection.setReadTimeout(AuthManager.readTimeoutMs);
					httpsURLConnection.setConnectTimeout(AuthManager.connectTimeoutMs);
					httpsURLConnection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
					if (hc != null)
						httpsURLConnection.setSSLSocketFactory(hc.getSslContext().getSocketFactory());
					int statusCode = httpsURLConnection.getResponseCode();
					// Follows one 301 or 302 by hand. The new connection gets timeouts and user
					// agent again, and a plain-http Location fails the HttpsURLConnection cast,
					// which lands in the catch and retries.
					if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP || httpsURLConnection.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM)
					{
						url = new URL(httpsURLConnection.getHeaderField("Location"));
						httpsURLConnection.disconnect();
						httpsURLConnection = (HttpsURLConnection) url.openConnection();
						httpsURLConnection.setReadTimeout(AuthManager.readTimeoutMs);
						httpsURLConnection.setConnectTimeout(AuthManager.connectTimeoutMs);
						httpsURLConnection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
					}
					// Any other status keeps the previous html, so the parser receives the earlier
					// page again.
					if (httpsURLConnection.getResponseCode() == 200)
					{
						InputStream is = new BufferedInputStream(httpsURLConnection.getInputStream());
						// The whole body is collected in memory in 512 KB reads, and toString()
						// decodes it with the platform default charset.
						byte[] ba = new byte[512 * 1024];
						int nBytes = 0;
						ByteArrayOutputStream byteOs = null;
						byteOs = new ByteArrayOutputStream();
						while ((nBytes = is.read(ba)) != -1)
							byteOs.write(ba, 0, nBytes);
						is.close();
						httpsURLConnection.disconnect();
						html = byteOs.toString();
						byteOs.close();
					}
				}
				catch (Exception f)
				{
					// try the download again on the next pass
					continue;
				}
			}
			try
			{
				// Null or empty html sets the failover marker when a later source exists. A
				// redirect pass downloads fetchUrl again on the next pass, while the first pass
				// stops, so only the marker can start playback.
				if (html == null || html.isEmpty())
				{
					if (hasFallback && vodItems.size() > 1 && currentIndex + 1 < vodItems.size())
						sd = "http://failed.";
					if (redirect)
						continue;
					break;
				}
				// Insertion order fixes the body as html, info, prefer_format, type, each
				// URL-encoded. For example, html "<a>" and mid "7" give
				// html=%3Ca%3E&info=7&prefer_format=ts&type=web, and a null mid is sent as the
				// text null.
				Map<String, String> arguments = new LinkedHashMap<String, String>();
				arguments.put("html", html);
				arguments.put("info", mid);
				arguments.put("prefer_format", "ts");
				arguments.put("type", "web");
				StringBuilder sb = new StringBuilder();
				for (Map.Entry<String, String> entry : arguments.entrySet()) {
					if (sb.length() != 0)
						sb.append('&');
					try {
						sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					} // Won't really happen with UTF-8
					sb.append('=');
					try {
						sb.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
					} catch (UnsupportedEncodingException e) {
					} // Won't really happen with UTF-8
				}
				byte[] bytes = new byte[0];
				try {
					bytes = sb.toString().getBytes("UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				String u = AuthManager.altServerUrl + "/parser/detect2/";
				// Switches to the fixed update host, which uses appConfig.sslContext only when it
				// is set. The default base always uses AppConfig's own SSL context.
				if (AuthManager.isDefaultServer())
					u = "https://update.example/AndroidAPI/parser/detect2/";
				URL url = new URL(u);
				HttpsURLConnection con2 = (HttpsURLConnection) url.openConnection();
				con2.setConnectTimeout(AuthManager.connectTimeoutMs);
				con2.setReadTimeout(AuthManager.readTimeoutMs);
				con2.setRequestMethod("POST");
				con2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded ");
				con2.setRequestProperty("Host", url.getHost());
				con2.setRequestProperty("Content-Length", String.valueOf(bytes.length));
				if(u.contains("https://update.example")) {
					if(appConfig.sslContext!=null)
						con2 .setSSLSocketFactory(appConfig.sslContext.getSocketFactory());
				}else {
					con2 .setSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
					con2.setHostnameVerifier(AuthManager.getHostnameVerifier());
				}
				// Applied on both branches, so the update host also gets AppConfig's verifier.
				con2.setHostnameVerifier(AuthManager.getHostnameVerifier());
				// The access token is Base64-encoded without line wraps into a Basic Authorization
				// header.
				String credentials = Base64.encodeToString(appConfig.getAccessToken().getBytes("UTF-8"), Base64.NO_WRAP);
				con2.setRequestProperty("Authorization", "Basic " + credentials);
				con2.setRequestProperty("X-ID", appConfig.getAuthId());
				con2.setRequestProperty("X-R", appConfig.lastError);
				con2.setRequestProperty("X-IMEI", MyApplicationMain.lastError);
				// Must precede getOutputStream. The written bytes are exactly those counted in
				// Content-Length.
				con2.setDoOutput(true);
				OutputStream outs = con2.getOutputStream();
				outs.write(bytes);
				BufferedReader br2 = new BufferedReader(new InputStreamReader(con2.getInputStream()));
				// Only the first reply line is read. An empty reply leaves sd null, so the
				// startsWith below throws into its catch and nothing plays.
				sd = br2.readLine();
				br2.close();
				con2.disconnect();
			}
			catch (Exception e)
			{
				// Network failures are retried only on redirect passes; on the first pass
				// playVideo gives up with sd still null.
				if (redirect)
					continue;
				break;
			}
			try
			{
				// Replies beginning with ERROR go to failover or a toast. VodProto2: is stripped and
				// the rest Base64-decoded, Redir: restarts the loop, and any other text is used as the
				// play URL as is.
				if (!sd.startsWith("ERROR"))
				{
					if (sd.startsWith("VodProto2"))
					{
						// The decoded text after the prefix is what PlayActivity receives as PlayUrl.
						sd = sd.replace("VodProto2:", "");
						sd = new String(Base64.decode(sd, 0));
					}
					else if (sd.startsWith("Redir:"))
					{
						// Clearing sd means a run of redirects launches nothing once passes run
						// out. For example, a Redir: reply on the fourth pass ends the loop with
						// sd null.
						fetchUrl = sd.replace("Redir:", "");
						sd = null;
						redirect = true;
						continue;
					}
				}
				else
				{
					if (hasFallback && vodItems.size()>1 && currentIndex+1<vodItems.size())
					{
						// This non-empty marker still reaches PlayActivity, which is launched as
						// usual.
						sd = "http://failed.";
					}
					else
					{
						sd = null;
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								Toast.makeText(getApplicationContext(), getString(R.string.playfail_url), Toast.LENGTH_SHORT).show();
							}
						});
					}
				}
			}
			catch (Exception e)
			{
			}
			// Any reply that is not a redirect ends the loop after one parse.
			break;
		}
		// Both the failover marker and a real URL pass this check.
		if (sd != null && !sd.isEmpty())
		{
			uiHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					clearWebView();
				}
			});
			// clearWebView is only queued on uiHandler, so it may run after this line and after
			// the intent is sent.
			active = true;
			Intent playScreen = new Intent(this, PlayActivity.class);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", sd);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", pageUrl);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.Mid", mid);
			playScreen.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", sub);
			// Request code 0 routes PlayActivity's result back to this activity.
			startActivityForResult(playScreen, 0);
		}
	}
	
	// Replaces the host of url with domain, keeping scheme, port and path
	String rebuildUrl(String url,String domain) {
     if (url.startsWith("https://")) {
    	 	url=url.replace("https://", "");
     		int f=url.indexOf(":");
		 		return "https://" + domain + url.substring(f);
     }else {
  		url=url.replace("http://", "");
  			int f=url.indexOf(":");
 		return "http://" + domain + url.substring(f);}
	}

	public Document fetchDocument(String url)
	{
		// Passes false as loadXmlDocument's second argument.
		return loadXmlDocument(url, false);
	}
	
	// Asks whether to open the advertised link
	void showAdDialog()
	{
		// An empty ads_url_main_text setting means no dialog is shown.
		String adUrl = IptvAuthManager.appPrefs.getString("ads_url_main_text", "");
		if (adUrl.isEmpty())
			return;
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		// Not cancelable, so back cannot dismiss it and the user must press Yes or No.
		alt_bld.setMessage(getString(R.string.open_ask)).setCancelable(false).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// A chooser makes the user pick the app that opens the link each time.
				Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse(adUrl));
				Intent choiceIntent = Intent.createChooser(browse, getString(R.string.open));
				startActivity(choiceIntent);
			}
		}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.dismiss();
			}
		});
		adDialog = alt_bld.create();
		// getButton and the message view return usable views only once the dialog is shown, so all
		// styling follows show().
		adDialog.show();
		adDialog.getWindow().setDimAmount(0.0f);
		adDialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
		TextView tv=(TextView) adDialog.findViewById(android.R.id.message);
		tv.setTextColor(getColor(R.color.default_text_dark));
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
		adDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
		adDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		adDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
		// Swaps between selector and border backgrounds so the button focused by the D-pad stays
		// visible.
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});
		adDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});
		// Yes starts with focus, so a single confirm press opens the link.
		adDialog.getButton(DialogInterface.BUTTON_POSITIVE).requestFocus();
	}

	/**
	 * Confirms leaving the screen: Yes finishes the activity and No only closes the dialog through
	 * its null listener. Unlike the ad dialog it stays cancelable.
	 */
	void showExitDialog()
	{
		AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
		alt_bld.setMessage(getString(R.string.exit)).setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				finish();
			}
		}).setNegativeButton(getString(R.string.no), null);
		AlertDialog dialog2 = alt_bld.create();
		dialog2.show();
		// Styling follows show() for the same reason as in showAdDialog, since the buttons are
		// only reachable after it.
		dialog2.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
		TextView tv=(TextView) dialog2.findViewById(android.R.id.message);
		tv.setTextColor(getColor(R.color.default_text_dark));
		dialog2.getWindow().setDimAmount(0.0f);
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
		dialog2.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(View view, boolean hasFocus)
			{
				view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
			}
		});
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));
		// No gets initial focus, so an accidental confirm press keeps the activity open.
		dialog2.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
	}
    /*
     * Hosts the main screen of a video-on-demand client and coordinates its lifecycle, playback
     * results, key handling, permissions and subscription prompts. Before any UI work, onCreate and
     * onNewIntent check a system activation property and end the process if it is not set. onCreate
     * then reaches initApp either directly or through onRequestPermissionsResult once storage or media
     * access is granted. Playback runs in another activity: onActivityResult records whether it failed
     * in currentIndex and active, and onResume reads them to try the next entry in vodItems. onDestroy
     * dismisses dialogs, unbinds the download service and detaches listeners and adapters in one
     * teardown pass.
     */

    ArrayList<String> itemIds = new ArrayList<>();

    GridLayoutManager gridLayoutManager;
    private ItemLoadTask loadTask2;

    AuthTask authTask;
    SortAdapter authManager;

    /**
     * Starting the service before binding keeps it running after this activity unbinds in
     * onDestroy. Binding with BIND_AUTO_CREATE also creates it if needed, and download callbacks
     * reach this activity through serviceConnection.
     */
    void startDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                // The scanned text goes into the pin field of the settings dialog while it is
                // open, otherwise into the pin field of the activity layout. If neither exists the
                // result is dropped.
                EditText editText = (inputDialog.isShowing()) ? inputDialog.findViewById(R.id.pin) : findViewById(R.id.pin);
                if (editText == null) {
                    return;
                }
                editText.setText(result.getContents());
            }
            // Also returns when the scan was cancelled and the contents are null, so a scan result
            // never reaches the switch.
            return;
        }

        switch (requestCode) {
            // Return from the player. Result 0 leaves active true, so nothing is retried. Results
            // -1 and -2 set active false so onResume can try the next entry. The failure toast
            // shows only when no next entry exists: with currentIndex 2 and three items, 2 + 1 >=
            // 3, so the toast appears.
            case 0:
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (resultCode == 0) {
                    synchronized (currentIndex) {
                        active = true;
                    }
                } else {
                    if (resultCode == -1) {
                        synchronized (currentIndex) {
                            if (currentIndex < 0 || currentIndex + 1 >= vodItems.size()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.playfail), Toast.LENGTH_LONG).show();
                            }
                            active = false;
                        }
                    } else if (resultCode == -2) {
                        synchronized (currentIndex) {
                            if (currentIndex < 0 || currentIndex + 1 >= vodItems.size()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.playfail2), Toast.LENGTH_LONG).show();
                            }
                            active = false;
                        }
                    }
                }
                // Refreshes the history list that belongs to the current screen, so the
                // just-played item is reflected when the user returns.
                if (currentScreen == 7) {
                    loadHistory();
                    showAdBanner(false);
                } else if (currentScreen == 2 || currentScreen == 3) {
                    loadHistory2();
                }
                break;
            case 100:
                Toast.makeText(this, "Scan: " + result.getContents(), Toast.LENGTH_LONG).show();
                break;
            case 32768:
                // getChildAt counts only visible rows, so the click on position 1 happens only
                // when a second row is on screen.
                if (channelListView != null) {
                    if (channelListView.getChildAt(1) != null) {
                        channelListView.performItemClick(channelListView.getChildAt(1), 1, 0);
                        channelListView.setSelectedPos(1);
                        channelListView.setSelection(1);
                    }
                }
                if (resultCode == 1) {
                    Toast.makeText(this, getString(R.string.playfail), Toast.LENGTH_LONG).show();
                }
                break;

            // Hands over to an external updater activity, then ends both this activity and the
            // whole process.
            case 43776:
                Intent intent2 = new Intent();
                intent2.setClassName("com.gecen.updatesystem", "com.gecen.updatesystem.MainActivity");
                intent2.setAction(Intent.ACTION_MAIN);
                intent2.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent2);
                finish();
                System.exit(0);
                break;

            default:
                break;
        }
    }

    /**
     * The default back action, which would finish the activity, is replaced by an empty body. Back
     * is handled in onKeyDown, which shows an exit dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.detailDialog != null && this.detailDialog.isShowing()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                detailDialog.setPosterVisible(true);
            } else {
                detailDialog.setPosterVisible(false);
            }
        }

        if (this.infoDialog != null && this.infoDialog.isShowing()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                infoDialog.setPosterVisible(true);
            } else {
                infoDialog.setPosterVisible(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window from the start.
        setTheme(R.style.SplashThemeDarkVOD);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vod_activity_main_loading);
        // Force Default VOD Options
        final int vodOptionVer = 26060401;
        // Runs once for each value of vodOptionVer. When the stored stamp differs, the buffer
        // options are overwritten and the stamp is saved, so later launches skip this block until
        // the constant changes. commit writes synchronously, before the rest of startup reads the
        // preferences.
        if (AuthManager.sharedPrefs.getInt("vod_default_option_ver", 0) != vodOptionVer) {
            AuthManager.prefsEditor.putBoolean("local_buffer", true);
            AuthManager.prefsEditor.putBoolean("local_buffer_enhanced", false);
            AuthManager.prefsEditor.putInt("vod_default_option_ver", vodOptionVer);
            AuthManager.prefsEditor.commit();
        }

        // The property defaults to "0" when absent. Any value other than "1" ends the process
        // before any UI is built.
        String sn = SystemProps.get("persist.sys.activated", "0");
        if (!sn.equals("1")) {
            finish();
            System.exit(0);
        } else {
            // A home-screen channel's link /playvideo/<mid> names the title to open once the home
            // has loaded; any other start opens none.
            Uri link = getIntent().getData();
            lastValue = link != null && link.getPath() != null && link.getPath().startsWith("/playvideo/") ? link.getLastPathSegment() : "";

            // API 33 and later need READ_MEDIA_VIDEO, while older versions need
            // WRITE_EXTERNAL_STORAGE. Returning early defers initApp to onRequestPermissionsResult
            // request code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, 1);
                    return;
                }

            } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
            initApp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetWebView(true);
        unbindDownloadService();

        if (handler != null) {
            handler.removeCallbacks(pendingRunnable2);
        }

        if (detailDialog != null) {
            detailDialog.dismiss();
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        prepareCacheDir(true);

        // unregisterReceiver throws when the receiver was never registered, so that exception is
        // swallowed and teardown continues.
        try {
            if (intentReceiver != null) {
                unregisterReceiver(intentReceiver);
            }
        } catch (Exception e) {
        }

        // Adapter and list references are cleared so the destroyed activity's views are not kept
        // alive through them.
        clearViews(true);
        if (menuItems != null) {
            menuItems.clear();
        }
        if (authManager != null) {
            authManager.clear();
        }
        if (channelListView != null) {
            channelListView.setAdapter(null);
        }
        authManager = null;
        channelListView = null;


        // Each layout listener is removed from its own container, and only if that view is still
        // found in the layout.
        try {
            if (findViewById(R.id.layoutOldContent) != null) {
                findViewById(R.id.layoutOldContent).getViewTreeObserver().removeOnGlobalLayoutListener(layoutOldListener);
            }

        } catch (Exception ignored) {
        }


        try {
            if (findViewById(R.id.layoutLLHotContent) != null) {
                findViewById(R.id.layoutLLHotContent).getViewTreeObserver().removeOnGlobalLayoutListener(hotContentListener);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (!appConfig.sslEnabled) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showExitDialog();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showExitDialog();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                int tmpIdx = currentScreen;
                if (tmpIdx == 7 || tmpIdx == 0 || tmpIdx == 2 || tmpIdx == 3) {
                    keyController.showWithMode(0);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_INFO) {
                descriptionView.requestFocus();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        String sn = SystemProps.get("persist.sys.activated", "0");
        if (!sn.equals("1")) {
            finish();
            System.exit(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SystemProps.set("persist.sys.flyMouseMode", "true");
        // stop ivAds animation
        ImageView ivAds = findViewById(R.id.ivAds);
        if (ivAds != null) {
            ivAds.animate().cancel();
            ivAds.setScaleX(1f);
            ivAds.setScaleY(1f);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (loading) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // All file permission must be granted
                for (int ii = 0; ii < grantResults.length; ii++) {
                    if (grantResults[ii] != PackageManager.PERMISSION_GRANTED) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_to_access), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                        return;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initApp();
                    }
                });

                return;
            case 3:
                if (grantResults.length > 0) {
                    int res = grantResults[0];

                }
                break;
            case 4:
                // Only whether READ_PHONE_NUMBERS is granted decides the outcome. Without it, the
                // activity shows a toast and finishes.
                for (int x=0;x<grantResults.length;x++) {
                    String g = "@@@ "+grantResults[x]+":"+permissions[x];
                }

                if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_to_access_phone), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                    return;
                }
        }
    }

    /**
     * setAuthExpire runs before the message is built, so getExpireDate reflects newExp. The ended
     * wording is chosen only when the current epoch seconds exceed the fixed threshold and newExp
     * is already in the past; for example, newExp one second before now selects
     * subscription_end_msg.
     */
    void showSubscriptionDialog(boolean showPin, long exDate, long newExp, long durX) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(getApplicationContext());
        title.setPadding(30, 30, 20, 30);
        title.setTextSize(20);
        title.setText(getString(R.string.start_watching));
        title.setTextColor(getColor(R.color.default_text_dark));
        builder.setCustomTitle(title);

        appConfig.setAuthExpire(newExp);
        String msgTMP = getString(R.string.subscription);
        long it = System.currentTimeMillis()/1000;
        if (it > 1701306441 && newExp < it ) {
            msgTMP += " "+getString(R.string.subscription_end_msg)+" "+appConfig.getExpireDate() +".";
        } else {
            msgTMP += " "+getString(R.string.subscription_msg)+" " +appConfig.getExpireDate() + ".";
        }

        builder.setMessage(msgTMP)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (showPin) {
                            ((EditText) findViewById(R.id.pin)).setText(appConfig.sysProps.getDeviceCode());
                            findViewById(R.id.btnAuth).requestFocus();
                            appConfig.setAuthId(appConfig.sysProps.getDeviceCode());
                        }
                        appConfig.setAuthStatus(false);

                        if (authTask != null) {
                            authTask.cancel(true);
                        }
                        executorD.purge();
                        authTask = new LoginTask();
                        authTask.executeOnExecutor(executorD, "", "");
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        appConfig.setAuthId("");
                        appConfig.setAuthStatus(false);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Window and button styling happens after show because AlertDialog creates its buttons and
        // message view only then; before that, getButton returns null.
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTextColor(getColor(R.color.default_text_dark));

        dialog.getWindow().setDimAmount(0.8f);

        // The background changes on focus rather than on touch, so D-pad navigation shows which
        // button is selected.
        dialog.getButton(dialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        dialog.getButton(dialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(dialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));


        dialog.getButton(dialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        dialog.getButton(dialog.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(dialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));

        // The positive button takes focus first, so the confirm key accepts by default.
        dialog.getButton(dialog.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * Shows a one-button notice. The negative button is built but hidden, and the close button has
     * no action beyond dismissing the dialog.
     */
    void showPrimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.recommend_prime))
                .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Close
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // A dim amount of 0 leaves the screen behind the notice at full brightness, unlike the
        // subscription dialog's 0.8.
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTextColor(getColor(R.color.default_text_dark));

        dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
        dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));

        dialog.getButton(dialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(dialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);

        dialog.getButton(dialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(dialog.BUTTON_NEGATIVE).setAllCaps(false);

        dialog.getButton(dialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) v).setTextColor(getColor(R.color.textcolor_focus));
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    ((Button) v).setTextColor(getColor(R.color.white));
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        dialog.getButton(dialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) v).setTextColor(getColor(R.color.textcolor_focus));
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    ((Button) v).setTextColor(getColor(R.color.white));
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        // Hiding the negative button leaves close as the only focusable choice.
        dialog.getButton(dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        dialog.getButton(dialog.BUTTON_POSITIVE).requestFocus();
    }


    @Override
    protected void onResume() {
        super.onResume();
        SystemProps.set("persist.sys.flyMouseMode", "false");
        SystemProps.set("log.tag.chromium", "SUPPRESS");


        if (!active && hasFallback) {
            boolean shouldRetry = false;
            synchronized (currentIndex) {
                // the index moves on even when no further item is left
                if (currentIndex >= 0 && ++currentIndex < vodItems.size()) {
                    shouldRetry = true;
                }
            }
            if (shouldRetry) {
                // The count is one-based, from the index that has just been advanced.
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.retry) + " " + (currentIndex + 1) + "/" + vodItems.size(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                toast.show();

                // active is not reset here, so each later resume repeats this step until result
                // code 0 sets it true or the index passes the end of the list.
                playSelected();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    /*
     * Backs the main screen: it holds the lists, adapters and layout managers of several screen
     * sections and keeps them in step with tables in an SQLCipher database reached through appConfig's
     * readDb and writeDb. Changes follow one pattern: a method changes the database, then calls a
     * loader or resetFilter and stopDownloads so the visible lists are rebuilt. clearViews empties or
     * releases only the sections whose layout is currently visible. The cache task, the access-code
     * list, the download-path check and the saved auth address each work alone on this shared state,
     * apart from the progressDialog that the cache task drives.
     */

	private MyListView episodeList;
	private LinearLayoutManager newLayout3;
	private boolean stateFlag;
	Spinner spinnerAdult;
	private LinearLayoutManager newLayout5;
	ArrayList<String> allGenresList;
	ArrayAdapter<String> spinnerAdapter;
	RecyclerView recyclerView;
	GenreAdapter2 cacheStore;
	AdultVodAdapter downloadHelper;
	private LinearLayoutManager historyLayout;
	LinearLayout rowLayout;
	private ThreadPoolExecutor moreExecutor;
	LinearLayoutManager layoutManager4;
	ArrayList<String> favNames = new ArrayList<>();
	ArrayList<String> playlist = new ArrayList<>();
	ArrayList<ListItem> items = new ArrayList<>();
	ArrayList<ListItem>[] moreItemLists;

	/**
	 * Purges expired access codes, rebinds the code list view, reloads codeList from the codelist
	 * table and then shows or hides the code panel depending on how many rows were read.
	 */
	void refreshCodeList(){
		// enddate is compared in whole seconds, and the test is strictly less than. If now is 1000
		// seconds, a code with enddate 999 is deleted and one with enddate 1000 is kept.
		long tms = System.currentTimeMillis()/1000;
		appConfig.authWriteDb.execSQL("delete from codelist where enddate < "+tms);
		// The adapter wraps the same codeList instance that is cleared and refilled below, so the
		// notifyDataSetChanged call further down is what makes the new rows appear.
		codeAdapter = new CodeAdapter(MainActivity.this,codeList);
		codeListView = (MyListView) findViewById(R.id.code_list);
		codeListView.setAdapter(codeAdapter);
		codeListView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parentAdapter, View view, int position, long id) {
						// Tapping a code copies its name into the pin field, so the user does not
						// have to type it.
						EditText pinv = (EditText) findViewById(R.id.pin);
						pinv.setText(codeList.get(position).getCode());
					}
				});

		codeList.clear();
		int rowCount=0;
		Cursor cursor = null;
		try {
			// The column order in this select fixes the getString(0), getLong(1) and getLong(2)
			// indices below.
			cursor = appConfig.authReadDb.rawQuery("select code,startdate,enddate from codelist",null);
			cursor.moveToFirst();
			// rowCount only goes up after a row has been added. If reading stops with an
			// exception, the error is swallowed and rowCount equals the rows loaded so far.
			for(int a=0;a<cursor.getCount();a++){
				String code = cursor.getString(0);
				long sd  =cursor.getLong(1);
				long ed  =cursor.getLong(2);


				AccessCode cm=new AccessCode(code,sd,ed);
				codeList.add(cm);
				cursor.moveToNext();
				rowCount++;
			}
		} catch (Exception e){

		}finally {
			if(cursor!=null){
				cursor.close();
				cursor=null;
			}
		}
		// With zero rows the whole panel is hidden. Otherwise the summary shows the count and the
		// key_summary text, for example "3 " followed by that string.
		if(rowCount==0){

			findViewById(R.id.layoutCodelist).setVisibility(View.GONE);
		}else{

			TextView tvk = (TextView) findViewById(R.id.tvKeySummary);
			String suffix = getString(R.string.key_summary);
			tvk.setText(rowCount+" "+suffix);
			codeAdapter.notifyDataSetChanged();
			findViewById(R.id.layoutCodelist).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * With free false, each visible section's lists are emptied and its adapters notified, so the
	 * views show nothing but stay bound. With free true, the adapters are also detached and the
	 * adapter, layout manager and view references are nulled so they can be collected. Sections
	 * whose layout is not visible are left untouched.
	 */
	void clearViews(boolean free){
		Context t= getApplicationContext();
		history.clear();
		favNames.clear();
		recentNames.clear();
		historyList.clear();
		playlist.clear();
		if(vodItems!=null){
			vodItems.clear();
			// vodItems is always emptied, but it is set to null only when releasing.
			if(free)vodItems=null;
		}
		// If layoutNew is not in the current content view, the method returns here and only the
		// string lists and vodItems above have been cleared.
		if(findViewById(R.id.layoutNew)==null)return;
		if(findViewById(R.id.layoutNew).getVisibility()==View.VISIBLE){
			if(categories2!=null)categories2.clear();
			if(free){
				// Each view's adapter is detached before the view reference is dropped, so the
				// view no longer points at the released adapter.
				if(hotList!=null)hotList.setAdapter(null);
				gridLayoutManager=null;
				adapterFirst=null;
				hotList=null;
			}else if(adapterFirst!=null){
				adapterFirst.notifyDataSetChanged();
			}
			if(itemsSecond!=null)itemsSecond.clear();
			if(free){
				if(newList!=null)newList.setAdapter(null);
				layoutManager=null;
				adapterSecond=null;
				newList=null;
			}else if(adapterSecond!=null){
				adapterSecond.notifyDataSetChanged();
			}
			if(channelList!=null)channelList.clear();
			if(free){
				if(episodesRecycler!=null)episodesRecycler.setAdapter(null);
				newLayout3=null;
				adapterThird=null;
				episodesRecycler=null;
			}else if(adapterThird!=null){
				adapterThird.notifyDataSetChanged();
			}

			if(historyItems!=null)historyItems.clear();
			if(free){
				if(channelsRecycler!=null)channelsRecycler.setAdapter(null);
				historyLayoutManager=null;
				historyAdapter2=null;
				channelsRecycler=null;
			}else if(historyAdapter2!=null){
				historyAdapter2.notifyDataSetChanged();
			}

			if(genresList!=null)genresList.clear();
			if(free){
				if(genresRecycler!=null)genresRecycler.setAdapter(null);
				newLayout5=null;
				adapterFifth=null;
				genresRecycler=null;
			}else if(adapterFifth!=null){
				adapterFifth.notifyDataSetChanged();
			}

			if(favoriteItems!=null)favoriteItems.clear();
			if(free){
				if(recyclerView!=null)recyclerView.setAdapter(null);
				favLayout =null;
				favoriteAdapter=null;
				recyclerView=null;
			}else if(favoriteAdapter!=null){
				favoriteAdapter.notifyDataSetChanged();
			}

			if(favoritesList!=null)favoritesList.clear();
			if(free){
				if(detailRecycler!=null)detailRecycler.setAdapter(null);
				historyLayout =null;
				adapterSixth=null;
				detailRecycler=null;
			}else if(adapterSixth!=null){
				adapterSixth.notifyDataSetChanged();
			}

			// The bound of 15 matches the size of the rowViews, adapters and itemLists arrays.
			for(int i=0;i<MAX_ROW;i++){
				if(itemLists[i]!=null)itemLists[i].clear();
				if(free){
					if(rowViews[i]!=null)rowViews[i].setAdapter(null);
					adapters[i]=null;
					rowViews[i]=null;
				}else if(adapters[i]!=null){
					adapters[i].notifyDataSetChanged();
				}

			}
			if(imageNew!=null){
				// Clearing through Glide cancels any pending load into the image and frees its
				// bitmap.
				Glide.with(t).clear(imageNew);
			}
			ImageView ivGfx =(ImageView) findViewById(R.id.ivAds);
			if(ivGfx!=null){
				// Any running animation is cancelled before hiding the ad image, so an animation
				// cannot keep changing a hidden view.
				ivGfx.animate().cancel();
				ivGfx.setVisibility(View.GONE);
			}
		}
		if(findViewById(R.id.layoutSearch).getVisibility()==View.VISIBLE){
			if(channels!=null)channels.clear();
			if(free){
				if(historyRecycler!=null)historyRecycler.setAdapter(null);
				layoutManager3=null;
				searchAdapter=null;
				historyRecycler=null;
			}else if(searchAdapter!=null){
				searchAdapter.notifyDataSetChanged();
			}

		}

		if(findViewById(R.id.layoutSeries).getVisibility()==View.VISIBLE){
			if(items!=null)items.clear();
			if(free){
				if(leftRecycler!=null)leftRecycler.setAdapter(null);
				layoutManager4=null;
				listAdapter=null;
				leftRecycler=null;
			}else if(listAdapter!=null){
				listAdapter.notifyDataSetChanged();
			}

			if(filteredVods!=null)filteredVods.clear();
			if(free){
				if(listMovies!=null)listMovies.setAdapter(null);
				mainLayoutManager=null;
				historyAdapter=null;
				listMovies=null;
			}else if(historyAdapter!=null){
				historyAdapter.notifyDataSetChanged();
			}

			if(allSeriesItems!=null)allSeriesItems.clear();
			if(free){
				if(detailRowView!=null)detailRowView.setAdapter(null);
				allSeriesLayoutManager =null;
				allSeriesAdapter=null;
				detailRowView =null;
			}else if(allSeriesAdapter!=null){
				allSeriesAdapter.notifyDataSetChanged();
			}
			if(allCategories!=null)allCategories.clear();
			if(free){
				if(categoryList2!=null)categoryList2.setAdapter(null);
				layoutManager2=null;
				adapter=null;
				categoryList2=null;
			}else if(adapter!=null){
				adapter.notifyDataSetChanged();
			}
			for(int i=0;i<30;i++){
				if(extraRowItemLists[i]!=null)extraRowItemLists[i].clear();
				if(free){
					if(extraRecyclers[i]!=null)extraRecyclers[i].setAdapter(null);
					extraRowAdapters[i]=null;
					extraRecyclers[i]=null;
				}else if(extraRowAdapters[i]!=null){
					extraRowAdapters[i].notifyDataSetChanged();
				}
			}
			if(backdropView!=null){
				Glide.with(t).clear(backdropView);
			}
		}

		if(findViewById(R.id.layoutDownload).getVisibility()==View.VISIBLE){
			if(downloadItems!=null)downloadItems.clear();
			// Both the backing list and the adapter are emptied before the adapter is released or
			// notified.
			if(downloadAdapter!=null)downloadAdapter.clear();
			if(free){
				if(listView!=null)listView.setAdapter(null);
				downloadAdapter=null;
				listView=null;
			}else if(downloadAdapter!=null){
				downloadAdapter.notifyDataSetChanged();
			}

			if(allGenresList!=null)allGenresList.clear();
			if(spinnerAdapter!=null)spinnerAdapter.clear();
			if(free){
				if(spinnerAdult!=null)spinnerAdult.setAdapter(null);
				spinnerAdapter=null;
				spinnerAdult=null;
			}else if(spinnerAdapter!=null){
				spinnerAdapter.notifyDataSetChanged();
			}
		}

		if(findViewById(R.id.layoutSearch).getVisibility()==View.VISIBLE){
			if(channels!=null)channels.clear();
			if(free){
				if(historyRecycler!=null)historyRecycler.setAdapter(null);
				layoutManager3=null;
				searchAdapter=null;
				historyRecycler=null;
			}else if(searchAdapter!=null){
				searchAdapter.notifyDataSetChanged();
			}
		}

		if (findViewById(R.id.layoutLLHot).getVisibility() == View.VISIBLE) {
			if(cacheEntries!=null)cacheEntries.clear();
			if(cacheStore!=null)cacheStore.clear();
			if(free){
				if(listView2!=null)listView2.setAdapter(null);
				cacheStore=null;
				listView2 =null;
			}else if(cacheStore!=null){
				cacheStore.notifyDataSetChanged();
			}
			if(episodes!=null)episodes.clear();
			if(free){
				if(genreRecycler!=null)genreRecycler.setAdapter(null);
				gridLayoutManager3=null;
				downloadHelper =null;
				genreRecycler=null;
			}else if(downloadHelper!=null){
				downloadHelper.notifyDataSetChanged();
			}
		}
		// In the old layout, mainRecycler keeps its reference when releasing; only its adapter is
		// detached, while detailSource, the adapter tied to it, is nulled.
		if (findViewById(R.id.layoutOld).getVisibility() == View.VISIBLE) {
			if(categoryList3!=null)categoryList3.clear();
			if(categoryAdapter!=null)categoryAdapter.clear();
			if(free){
				if(categoryList!=null)categoryList.setAdapter(null);
				categoryAdapter=null;
				categoryList=null;
			}else if(categoryAdapter!=null){
				categoryAdapter.notifyDataSetChanged();
			}
			if(episodeItems!=null)episodeItems.clear();
			if(episodeAdapter!=null)episodeAdapter.clear();
			if(free){
				if(episodeList!=null)episodeList.setAdapter(null);
				episodeAdapter=null;
				episodeList=null;
				if(mainRecycler!=null){
					mainRecycler.setAdapter(null);
				}
				detailSource =null;
			}else{
				if(episodeAdapter!=null){
					episodeAdapter.notifyDataSetChanged();
				}
				if(detailSource !=null){
					detailSource.notifyDataSetChanged();
				}
			}
			if(categoryItems!=null)categoryItems.clear();
			if(seasonAdapter!=null)seasonAdapter.clear();
			if(free){
				if(seasonList!=null)seasonList.setAdapter(null);
				seasonAdapter=null;
				seasonList=null;
			}else if(seasonAdapter!=null){
				seasonAdapter.notifyDataSetChanged();
			}
			if(posterView!=null){
				Glide.with(t).clear(posterView);
			}
		}

	}
	/**
	 * Stops the current download, deletes every voddown row and then deletes each entry in the
	 * app's private vod_download directory. The finally block runs resetFilter and stopDownloads
	 * even if any step throws.
	 */
	void clearDownloads(){

		try {
			cancelDownload();



			appConfig.authWriteDb.execSQL("delete from voddown");
			// getDir creates the directory if it is missing, so the isDirectory check normally
			// passes.
			File dir = getDir("vod_download", Context.MODE_PRIVATE);

			if(dir.isDirectory()){
				String[]children = dir.list();
				if(children!=null){
					for(String child : children ) {
						// Each entry has its own try, so one failed delete does not stop the rest.
						// forceDelete also removes subdirectories with their contents.
						try {
							File file = new File(dir, child);
							FileUtils.forceDelete(file);
						}catch(Exception e){}

					}
				}
			}
		}catch (Exception e){

		}finally {
			resetFilter();
			stopDownloads();
		}

	}


	/**
	 * Returns true when the download-path property is empty, or when every mount line naming
	 * /mnt/media_rw/ plus the path's base name shows type sdcardfs or ext. For a path
	 * "/storage/usb1", a line containing "/mnt/media_rw/usb1" with type vfat makes the result
	 * false. If no line matches or running mount fails, the result stays true.
	 */
	public boolean checkDownloadPath() {
		boolean fine=true;
		String downloadPath = SystemProps.getProperty("persist.sys.jaltavan.downpath", "");
		if (downloadPath.equals("")) {

		}else{
			// getBaseName keeps only the last path segment without its extension, so
			// "/storage/usb1" becomes "usb1".
			String dp= FilenameUtils.getBaseName(downloadPath);

			String line;
			try {
				Process p = Runtime.getRuntime().exec("/system/bin/mount");
				BufferedReader input = new BufferedReader(new InputStreamReader(p.getInputStream()));
				p.waitFor();
				String x = Environment.getExternalStorageDirectory().getAbsolutePath();

				while ((line = input.readLine()) != null) {
					if (line.contains("/mnt/media_rw/" + dp)) {
						if (line.contains("type sdcardfs") || line.contains("type ext") ){

						}else {
							fine = false;
						}
					}
				}
			} catch (IOException | InterruptedException e1) {

			}
		}

		return fine;
	}



	/**
	 * filename is the mid key of the voddown row and fnx is the path of the file on disk.
	 * sqlEscapeString quotes the key for the SQL text. After the row is deleted, every row with
	 * status -2 is set back to 0. With a null filename nothing is deleted, but the finally block
	 * still runs resetFilter and stopDownloads.
	 */
	void deleteDownload(String filename,String fnx){
		try {
			if (filename!=null){
				cancelDownload();
				String idx=DatabaseUtils.sqlEscapeString(filename);
				appConfig.authWriteDb.execSQL("delete from voddown where mid=" + idx);
				appConfig.authWriteDb.execSQL("update voddown set status=0 where status=-2");
				// The file is removed only if it exists, and a failed delete is not reported.
				File file = new File(fnx);
				if(file.exists())file.delete();

		}
		}catch (Exception e){

		}finally {
			resetFilter();
			stopDownloads();
		}
	}
	/**
	 * The "__ALL__" sentinel wipes both favorite tables. Any other id removes favmovie rows by mid
	 * and favlist rows whose poster equals the same id. loadFavorites then rebuilds the favorites
	 * from the database. ids must be non-null.
	 */
	void deleteFavorite(String ids,String type){
		if(ids.equals("__ALL__")){

			appConfig.authWriteDb.execSQL("delete from favmovie;");
			appConfig.authWriteDb.execSQL("delete from favlist");
		}else {


			String idx= DatabaseUtils.sqlEscapeString(ids);

			appConfig.authWriteDb.execSQL("delete from favmovie where mid=" + idx);
			appConfig.authWriteDb.execSQL("delete from favlist where poster=" + idx);
		}
		loadFavorites();
	}
	/**
	 * Looks up the server address for setting_no. A null or empty result returns false and leaves
	 * the preferences unchanged. Otherwise the address is stored under "authip" with commit, which
	 * writes it before returning.
	 */
	boolean saveAuthIp(int setting_no){
		boolean check= true;
		String authip = getServerIp(setting_no);
		if(authip==null || authip.equals("")){
			check=false;
		}else{
			AuthManager.prefsEditor.putString("authip", authip);
			AuthManager.prefsEditor.commit();
		}
		return check;
	}
	/**
	 * "__ALL__" empties the history table, and any other value deletes the rows with that mid.
	 * loadHistory runs in both cases, so the shown history matches the table.
	 */
	void deleteHistory(String ids){
		if(ids.equals("__ALL__")){
			appConfig.authWriteDb.execSQL("delete from history;");
		}else {
			String idx= DatabaseUtils.sqlEscapeString(ids);
			appConfig.authWriteDb.execSQL("delete from history where mid=" + idx);
		}
		loadHistory();
	}
    /*
     * MainActivity drives a video-on-demand screen. It clears Glide images from whichever layout is
     * showing, deletes watch-history rows and reloads them, and wipes Glide's caches behind a
     * non-cancelable progress dialog. Before opening PlayActivity, it checks that the stream's host
     * answers over HTTPS. Its AsyncTasks share the activity's appConfig, progressDialog and database
     * handles, and CheckStreamTask keeps its arguments in fields so its UI-thread callback can forward
     * them. purgeOldCache drops cache rows older than one day and then the matching files.
     */

	
	/**
	 * Only images in a visible layout are cleared, so views in hidden layouts keep their Glide
	 * requests.
	 */
	public void clearGlideImages()
	{
		if (findViewById(R.id.layoutNew).getVisibility() == View.VISIBLE) Glide.with(this).clear(imageNew);
		if (findViewById(R.id.layoutOld).getVisibility() == View.VISIBLE) Glide.with(this).clear(posterView);
		if (findViewById(R.id.layoutSeries).getVisibility() == View.VISIBLE) Glide.with(this).clear(backdropView); 
	}
	
	void deleteHistory(String mid, int position)
	{
		// The "__ALL__" marker deletes every row of one type: type 1 when currentScreen is 2,
		// otherwise type 2. For example, currentScreen 3 deletes type 2 rows.
		if (mid.equals("__ALL__"))
		{
			int type = (currentScreen == 2) ? 1 : 2;
			appConfig.authWriteDb.execSQL("delete from history where type=" + type);
		}
		else
		{
			// sqlEscapeString wraps mid in single quotes and doubles any quote inside it, so a mid
			// like O'Neil cannot break the statement.
			String escapedMid = DatabaseUtils.sqlEscapeString(mid);
			appConfig.authWriteDb.execSQL("delete from history where mid=" + escapedMid);
		}
		
		// The history list is reloaded after either branch, so the view matches the table.
		loadHistory2();
	}
	 

	 public void reloadLists() {
		    if (isFilterReady()) {
		        clearPendingState();
		        setCancelRequested(false);
		    }
		    playAppearAnimation(channelListView);
		    // The cancel flag ends up false whether or not the filter was ready; the ready branch
		    // only adds clearing the pending state first.
		    setCancelRequested(false);
		}
	
	
	ArrayList<String> recentList = new ArrayList<>();
	
	public void stopDownloads() {
		// This does nothing until a download service is bound.
		if (downloadService != null) downloadService.scheduleNextCheck();
	}
	
	/**
	 * Arguments must arrive in this order: play URL, second URL, title, mid, subtitle.
	 */
	class CheckStreamTask extends AsyncTask<String, Void, String>
    {
    	String status = "0";
    	String playUrl = "";
    	String playUrl2 = "";
    	String title = "";
		String mid = "";
		String subtitle = "";
    	
        @Override
        protected String doInBackground(String... args)
        {
        	 // The status starts at "0", so an exception or any non-200 reply leaves it at "0".
        	 status = "0";
        	 playUrl = args[0];
        	 playUrl2 = args[1];
        	 title = args[2];
        	 mid = args[3];
        	 subtitle = args[4];
        	
        	// The probe targets the URL from the matching HostCert's getSchema, not playUrl
        	// itself.
        	HostCert hostCert = appConfig.findHostCert(playUrl);
        	
        	HttpsURLConnection connection = null;
        	
	        try
	        {
              URL url = new URL(hostCert.getHost());
              connection = (HttpsURLConnection)url.openConnection();
              
              connection.setConnectTimeout(AuthManager.connectTimeoutMs);
              connection.setReadTimeout(AuthManager.readTimeoutMs);
              
              connection.setSSLSocketFactory(hostCert.getSslContext().getSocketFactory());
              
              connection.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
              
              // getResponseCode is what actually sends the request and waits within the timeouts
              // set above.
              int response = connection.getResponseCode();
              
              if (response == HttpsURLConnection.HTTP_OK)
              {
            	  status = "1";
              }
                
	        }
	        catch (Exception ignored)
	        {
	        	
	        }
        	finally
        	{
        		// The connection is released in finally, so a failed probe still disconnects.
        		if(connection != null)
                {
                    try
                    {
                        connection.disconnect();
                    }
                    catch (Exception ignored) { }
                }
        	}
        	
	        return status;
	    	
        	
        }

        @Override
        protected void onPostExecute(String result)
        {
        	super.onPostExecute(result);
        	        	        	
        	// Only a successful probe opens the player; otherwise nothing happens.
        	if (result.equals("1"))
        	{
        		
            	Intent i = new Intent(MainActivity.this, PlayActivity.class);
    			i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", playUrl);
    			i.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", playUrl2);
    			i.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
    			i.putExtra("com.jaltavan.vod.PlayActivity.Mid", mid);
    			i.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", subtitle);
    			startActivityForResult(i, 0);
            	
        	}
	        
        }
        
        @Override
        protected void onPreExecute()
        {
        	super.onPreExecute();
            
        	
        }
        
    }
	
	public void purgeOldCache() {
	    // The cutoff is in seconds, one day back. For example, now = 1,000,000 gives mtime =
	    // 913,600, and rows with lastmod below that are deleted.
	    long now = System.currentTimeMillis() / 1000L;
	    long mtime = now - 3600 * 24;

	    writeDb.execSQL("delete from cache where lastmod<" + mtime);

	    // The same cutoff is used for files, so rows and files are removed together.
	    deleteOldCacheFiles(mtime);
	}
    /*
     * Signs the device in against a remote auth API on a background thread. On success it turns the
     * returned settings XML into process-wide playback, networking and cache values, and a second task
     * empties the image caches behind a progress dialog. AuthTask makes up to seven attempts across
     * alternate servers. It picks a plain account lookup, device activation, token reuse, token
     * reissue or full login from what appConfig already holds. Results go into static fields of
     * AuthManager and MyApplicationMain, into appConfig, and into the task's own fields, never into
     * its return value.
     */


    /**
     * Runs the whole sign-in exchange inside doInBackground. The outcome is carried by the fields
     * below and by appConfig, because the string it returns is always empty.
     */
    class AuthTask extends AsyncTask<String, Void, String> {
        /**
         * Becomes true only after an Auth element has been read from the settings XML. It is the
         * only thing that ends the retry loop as a success, and it gates the public address lookup
         * after the loop.
         */
        boolean finished = false;
        /**
         * startTime and endTime are copied from the "start" and "end" values of a successful /pd
         * reply and stay 0 when no such reply arrives.
         */
        long startTime = 0;
        long endTime = 0;
        /**
         * Kept as a field instead of a loop local so its final value can be checked after the
         * loop. A value of 7 means every attempt ran out without a break.
         */
        int attempt = 0;
        /**
         * Receives either an ERROR_ code returned by requestData or the "message" text of a failed
         * JSON reply. It stays empty when no error was recorded.
         */
        String errorMsg = "";
        /**
         * Only the short-code branch fills this. A span that has already passed the server time is
         * recorded as 0.
         */
        long overDay = 0;

        @Override
        protected String doInBackground(String... params) {
            // saveAuthIp is skipped when the task was cancelled before it began work.
            if(isCancelled() == false) {
                applyAuthServerIp();
            }
            // The first two attempts use whatever server altServerUrl points to when the task
            // starts.
            String authApiUrl = AuthManager.altServerUrl + "/api";
            // "continue" moves on to the next server without waiting, "break" ends all attempts
            for(attempt = 0; attempt < 7; attempt++) {
                if(isCancelled()) {
                    break;
                }
                // From the third attempt on, selectAuthServer is asked for index attempt - 2, so
                // attempts 2 to 6 try indexes 0 to 4. When it returns false, that attempt is
                // dropped at once.
                if(attempt >= 2) {
                    if(attempt < 7) {
                        if(saveAuthIp(attempt - 2) == true) {
                            if(isCancelled() == false) {
                                // The chosen server is applied before the API URL is rebuilt from
                                // altServerUrl, and it is not applied after a cancel.
                                applyAuthServerIp();
                            }
                            authApiUrl = AuthManager.altServerUrl + "/api";
                        } else {
                            continue;
                        }
                    } else {
                        if(refreshAuthIp() == true) {
                            if(isCancelled() == false) {
                                applyAuthServerIp();
                            }
                            authApiUrl = AuthManager.altServerUrl + "/api";
                        } else {
                            continue;
                        }
                    }
                }
                // An auth id shorter than 16 characters, an empty one included, counts as absent.
                // The device user name is then used for a status-only lookup.
                String authCode = appConfig.getAuthId();
                if(authCode.equals("") || authCode.length() < 16) {
                    String userName = appConfig.sysProps.getUserName();
                    if(userName.equals("")) {
                        // Without a user name there is nothing to send, so all attempts end with
                        // ERROR_0.
                        errorMsg = "ERROR_0";
                        break;
                    }
                    // The JSON builder and parser are created fresh for each attempt and cleared
                    // or reset before every reuse.
                    JSONObject builder = new JSONObject();
                    JSONParser parser = new JSONParser();

                    // Any parse, cast or null failure inside is caught and ignored, so the attempt
                    // falls through to the 3 second pause and the next try.
                    try {
                        builder.clear();
                        builder.put("username", userName);
                        builder.put("isMobile", MyApplicationMain.isMobileDevice);
                        builder.put("imei", MyApplicationMain.androidId);

                        // No access token is passed here. An empty reply counts as no answer, so
                        // the next attempt starts immediately.
                        String result = requestData(authApiUrl + "/pd", builder.toJSONString().getBytes(), false, null);
                        if(result.equals("")) {
                            continue;
                        } else {
                            if (result.equals("") == false && result.startsWith("ERROR_") == false) {
                                // A reply that is neither empty nor an ERROR_ code is parsed as
                                // JSON. Success needs state 200 together with result "success".
                                JSONObject resData = (JSONObject) parser.parse(result);
                                // json-simple returns JSON integers as Long, so this cast needs a
                                // whole number. Any other type throws and turns the attempt into a
                                // retry.
                                long retCode = (long) resData.get("state");
                                String retResult = (String) resData.get("result");
                                if (retCode == 200 && retResult.equals("success")) {
                                    JSONObject dateData = null;
                                    long nServerTime = 0;

                                    // The nested data value is turned back into text and parsed a
                                    // second time. This accepts either a JSON object or a string
                                    // holding JSON.
                                    String data = resData.get("data").toString();
                                    parser.reset();
                                    dateData = (JSONObject) parser.parse(data);
                                    startTime = (long) dateData.get("start");
                                    endTime = (long) dateData.get("end");
                                    nServerTime = (long) dateData.get("serverTime");
                                    if(endTime > nServerTime) {
                                        // The difference is divided by 86400 in long arithmetic
                                        // before the float conversion. For example, start 0 and
                                        // end 200000 give 2.
                                        float fAccTime = (endTime - startTime) / (3600 * 24);

                                        overDay = (long) fAccTime;
                                    } else {
                                        overDay = 0;
                                    }

                                    // showExpirationDate is optional; when it is present it
                                    // overwrites appConfig.loggedIn.
                                    if(dateData.get("showExpirationDate") != null) {
                                        boolean bLogin = (boolean) dateData.get("showExpirationDate");
                                        appConfig.loggedIn = bLogin;
                                    }
                                    // Success here ends the loop with finished still false, so no
                                    // settings XML is read and the public address step after the
                                    // loop is skipped.
                                    break;
                                } else {
                                    String msg = (String) resData.get("message");
                                    errorMsg = "ERROR_0";
                                    if (msg != null) {
                                        errorMsg = msg;
                                    }
                                    break;
                                }
                            } else {
                                if(result.startsWith("ERROR_")) {
                                    errorMsg = result;
                                    break;
                                }
                            }

                        }

                    } catch(Exception e) {

                    }
                } else {
                    // Per-attempt state for the long-code path. bNotActivated marks an activation
                    // made during this attempt, bHelloOk marks a token the server accepted, and
                    // autXml receives the decoded settings XML.
                    boolean bNotActivated = false;
                    boolean bLoggedin = false;
                    boolean bHelloOk = false;
                    String accessToken = "";
                    String refreshToken = "";
                    String autXml = "";
                    JSONObject builder = new JSONObject();
                    JSONParser parser = new JSONParser();

                    try {

                        // Activation runs only when appConfig reports the device as not yet
                        // activated. It sends the auth code as both username and password, along
                        // with the device IMEI.
                        boolean bActivated = appConfig.isActivated();
                        if(bActivated == false) {
                            bNotActivated = true;
                            builder.clear();
                            builder.put("username", authCode);
                            builder.put("password", authCode);
                            builder.put("imei", MyApplicationMain.androidId);

                            // An empty reply skips straight to the next attempt without the pause.
                            // An ERROR_ code stops all attempts.
                            String result = requestData(authApiUrl + "/activate", builder.toJSONString().getBytes(), false, null);
                            if(result.equals("")) {
                                continue;
                            } else {
                                if(result.equals("") == false && result.startsWith("ERROR_") == false) {
                                    JSONObject resData = (JSONObject) parser.parse(result);
                                    long retCode = (long) resData.get("state");
                                    String retResult = (String) resData.get("result");
                                    if (retCode == 200 && retResult.equals("success")) {
                                        appConfig.setAuthStatus(true);
                                    } else {
                                        String msg = (String) resData.get("message");
                                        // ERROR_6 is handled like success: the status is still
                                        // stored as true and the flow moves on to login. Any other
                                        // message ends every attempt with that message.
                                        if(msg.equals("ERROR_6") == false) {
                                            errorMsg = msg;
                                            break;
                                        }
                                        appConfig.setAuthStatus(true);
                                    }
                                    // After a successful or ERROR_6 activation the same attempt
                                    // goes on to the status request and login.
                                    bActivated = true;
                                } else {
                                    if(result.startsWith("ERROR_")) {
                                        errorMsg = result;
                                        break;
                                    }
                                }
                            }
                        }

                        if(bActivated == true) {
                            // a fresh activation always needs a full login
                            bLoggedin = (bNotActivated == false);
                            accessToken = appConfig.getAccessToken();
                            refreshToken = appConfig.getRefreshToken();
                            if(accessToken.equals("") || refreshToken.equals("")) {
                                bLoggedin = false;
                            }

                            try {
                                builder.clear();
                                builder.put("username", authCode);
                                builder.put("isMobile", MyApplicationMain.isMobileDevice);
                                builder.put("imei", MyApplicationMain.androidId);

                                // The /pd status request is repeated with the auth code as the
                                // user name, refreshing the account period before any token work.
                                String result = requestData(authApiUrl + "/pd", builder.toJSONString().getBytes(), false, null);
                                if(result.equals("")) {
                                    continue;
                                } else {
                                    if(result.equals("") == false && result.startsWith("ERROR_") == false) {
                                        JSONObject resData = (JSONObject) parser.parse(result);
                                        long retCode = (long) resData.get("state");
                                        String retResult = (String) resData.get("result");
                                        if (retCode == 200 && retResult.equals("success")) {
                                            // As in the short-code branch, data is re-serialised
                                            // and parsed again. Here the optional service value is
                                            // also passed to MyApplicationMain.setService.
                                            String data = resData.get("data").toString();
                                            parser.reset();
                                            JSONObject dateData = (JSONObject) parser.parse(data);

                                            startTime = (long) dateData.get("start");
                                            endTime = (long) dateData.get("end");
                                            if (dateData.get("showExpirationDate") != null) {
                                                boolean bLogin = (boolean) dateData.get("showExpirationDate");
                                                appConfig.loggedIn = bLogin;
                                            }
                                            if (dateData.get("service") != null) {
                                                MyApplicationMain.setService((String) dateData.get("service"));
                                            }
                                            try {
                                                // sqlEscapeString wraps the code in single quotes
                                                // and doubles any quote inside it, so it enters the
                                                // statement as one string literal, while the two
                                                // times are appended as numbers. A failed write is
                                                // ignored and does not stop the login.
                                                String myCodeToInsert = DatabaseUtils.sqlEscapeString(authCode);
                                                String sqlQuery2 = "insert or replace into codelist(code,startdate,enddate) values(" + myCodeToInsert + "," + startTime + "," + endTime + ")";
                                                appConfig.authWriteDb.execSQL(sqlQuery2);
                                            } catch (Exception e) {
                                            }
                                        } else {
                                            String msg = (String) resData.get("message");
                                            errorMsg = "ERROR_0";
                                            if (msg != null) {
                                                errorMsg = msg;
                                                break;
                                            }
                                        }
                                    } else {
                                        if(result.startsWith("ERROR_")) {
                                            errorMsg = result;
                                            break;
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }

                            String result;
                            if (bLoggedin == true) {
                                // When tokens are on hand, /api/hello is sent with the access
                                // token. A reply of exactly "ok" means the token is still
                                // accepted.
                                result = requestData(AuthManager.altServerUrl + "/api/hello", null, false, accessToken);
                                if (result.equals("ok")) {
                                    bHelloOk = true;
                                } else {
                                    // An empty or ERROR_ reply is not parsed and goes straight to
                                    // token reissue. A JSON reply whose message is ERROR_14 ends
                                    // all attempts instead.
                                    if(result.equals("") || result.startsWith("ERROR_") == true) {

                                    } else {
                                        parser.reset();
                                        JSONObject res = (JSONObject) parser.parse(result);
                                        String retErrorCode = (String) res.get("message");
                                        if(retErrorCode.equals("ERROR_14")) {
                                            errorMsg = retErrorCode;
                                            break;
                                        }
                                    }

                                    // Reissue sends both tokens. On success both new tokens are
                                    // saved and the local copies replaced. Any other outcome, an
                                    // exception included, clears bLoggedin so the full login below
                                    // runs in this same attempt.
                                    try {
                                        builder.clear();
                                        builder.put("accessToken", accessToken);
                                        builder.put("refreshToken", refreshToken);

                                        result = requestData(AuthManager.altServerUrl + "/api/reissue", builder.toJSONString().getBytes(), false, null);
                                        if(result.equals("") == false && result.startsWith("ERROR_") == false) {
                                            parser.reset();
                                            JSONObject resData = (JSONObject) parser.parse(result);
                                            long retCode = (long) resData.get("state");
                                            String retResult = (String) resData.get("result");
                                            if (retCode == 200 && retResult.equals("success")) {
                                                JSONObject rData = (JSONObject) resData.get("data");
                                                String jwtTokenNew = (String) rData.get("accessToken");
                                                String jwtRefreshToken = (String) rData.get("refreshToken");

                                                appConfig.setAccessToken(jwtTokenNew);
                                                appConfig.setRefreshToken(jwtRefreshToken);
                                                accessToken = jwtTokenNew;
                                                refreshToken = jwtRefreshToken;
                                            } else {
                                                String retErrCode = (String) resData.get("message");
                                                errorMsg = retErrCode;
                                                bLoggedin = false;
                                            }
                                        } else {
                                            bLoggedin = false;
                                        }
                                    } catch (Exception e) {
                                        bLoggedin = false;
                                    }
                                }
                            }
                            // Full login sends the auth code as username and password, plus the
                            // device type, IMEI and MyApplicationMain.serviceName.
                            if(bLoggedin == false) {
                                builder.clear();
                                builder.put("username", authCode);
                                builder.put("password", authCode);
                                builder.put("isMobile", MyApplicationMain.isMobileDevice);
                                builder.put("imei", MyApplicationMain.androidId);
                                builder.put("service", MyApplicationMain.serviceName);

                                result = requestData(authApiUrl + "/login", builder.toJSONString().getBytes(), false, null);
                                // An empty reply leaves autXml empty, so nothing is parsed,
                                // finished stays false and the attempt ends in the usual pause and
                                // retry.
                                if(result.equals("")) {

                                } else {
                                    if(result.equals("") == false && result.startsWith("ERROR_") == false) {
                                        parser.reset();
                                        JSONObject resData = (JSONObject) parser.parse(result);
                                        long retCode = (long) resData.get("state");
                                        String retResult = (String) resData.get("result");
                                        // Unlike the /pd reply, the login data value is used
                                        // directly as a JSON object without a second parse.
                                        if (retCode == 200 && retResult.equals("success")) {
                                            JSONObject rData = (JSONObject) resData.get("data");
                                            String jwtTokenNew = (String) rData.get("accessToken");
                                            String jwtRefreshToken = (String) rData.get("refreshToken");
                                            String ndata = (String) rData.get("ndata");
                                            // The settings XML arrives Base64 encoded in ndata.
                                            // The decoded copy is used now, while the
                                            // still-encoded text is encrypted and cached. That is
                                            // why the cached path below decrypts first and decodes
                                            // second.
                                            autXml = new String(Base64.decode(ndata, Base64.DEFAULT));

                                            // The end of the task looks up a public address only
                                            // when this value is not an IPv4 address.
                                            appConfig.statusMessage = (String) rData.get("public_ip");
                                            appConfig.setAccessToken(jwtTokenNew);
                                            appConfig.setRefreshToken(jwtRefreshToken);
                                            String authXmlEnc = CryptoUtils.encrypt((String) rData.get("ndata"));
                                            appConfig.setAuthXml(authXmlEnc);
                                            // expiration must be a JSON integer. If it is missing,
                                            // the cast throws after the tokens are already saved,
                                            // and the outer catch turns that into a retry.
                                            long expire = (long) rData.get("expiration");
                                            appConfig.setAuthExpire(expire);
                                            accessToken = jwtTokenNew;
                                        } else {
                                            String msg = (String) resData.get("message");
                                            // Every failed login ends all attempts, with the
                                            // server's message left in errorMsg.
                                            if(msg.equals("ERROR_2")) {
                                                errorMsg = msg;
                                                break;
                                            }
                                            errorMsg = msg;
                                            break;
                                        }
                                    } else {
                                        if(result.startsWith("ERROR_")) {
                                            errorMsg = result;
                                            break;
                                        }
                                    }

                                }
                            } else {
                                // On the token path the address comes from /api/myip and is kept
                                // only when it is a plain IPv4 address.
                                result = requestData(AuthManager.altServerUrl + "/api/myip", null, false, accessToken);
                                if (Patterns.IP_ADDRESS.matcher(result).matches() == true) {
                                    appConfig.statusMessage = result;
                                }

                                // Reverses the order used when storing after login: decrypt the
                                // cached value, then Base64 decode it into XML text.
                                String authXmlEnc = appConfig.getAuthXml();
                                autXml = CryptoUtils.decrypt(authXmlEnc);
                                autXml = new String(Base64.decode(autXml, Base64.DEFAULT));
                            }

                            // A hello carrying the current access token is sent after a fresh
                            // login, or when the earlier hello did not return "ok". Its reply is
                            // not checked.
                            if(bLoggedin == false || bHelloOk == false) {
                                requestData(AuthManager.altServerUrl + "/api/hello", null, false, accessToken);
                            }

                            if(autXml.equals("") == false) {
                                final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                                try {
                                    // This feature string is the Xerces switch that makes the
                                    // parser reject any document containing a DOCTYPE. A parser
                                    // that does not know the feature throws, which is ignored so
                                    // parsing still goes ahead.
                                    factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                                } catch (Exception e) {
                                }
                                final DocumentBuilder builder2 = factory.newDocumentBuilder();
                                final Document doc = builder2.parse(new InputSource(new StringReader(autXml)));

                                if(doc != null) {
                                    XPath xPath = XPathFactory.newInstance().newXPath();
                                    // Only the first //AUTH/Auth element is read. If none exists,
                                    // item(0) returns null and the next lines throw into the outer
                                    // catch, so the attempt is retried.
                                    String expression = "//AUTH" + "/" + "Auth";
                                    NodeList dataNode = (NodeList) xPath.evaluate(expression, doc, XPathConstants.NODESET);
                                    Node node = dataNode.item(0);

                                    // result, token, expire, subscription, poster and debug must
                                    // all be present. A missing one throws before finished is set,
                                    // so the attempt counts as failed.
                                    String data = node.getAttributes().getNamedItem("result").getNodeValue();
                                    String token = node.getAttributes().getNamedItem("token").getNodeValue();
                                    String expire = node.getAttributes().getNamedItem("expire").getNodeValue();
                                    String subscription = node.getAttributes().getNamedItem("subscription").getNodeValue();
                                    String poster = node.getAttributes().getNamedItem("poster").getNodeValue();
                                    String singleActive = node.getAttributes().getNamedItem("debug").getNodeValue();
                                    if(node.getAttributes().getNamedItem("msg") != null) {
                                        String msg = node.getAttributes().getNamedItem("msg").getNodeValue();
                                    }
                                    // p2p_backup is optional and is handed to LibLoader when
                                    // present.
                                    String key = node.getAttributes().getNamedItem("p2p_backup") != null ? node.getAttributes().getNamedItem("p2p_backup").getNodeValue() : "";

                                    // This call comes before finished is set, so an exception from
                                    // it also makes the attempt count as failed.
                                    LibLoader.on0oML88Xqb24LQSmpcu1QwrW9yeZ6jJ(key);

                                    // From here on the attempt counts as successful even if a
                                    // later required attribute or number fails. The outer catch is
                                    // followed by the finished check that breaks the loop, and the
                                    // settings after the failing line are simply left unapplied.
                                    finished = true;
                                    // lowRam is set true first, so a failing memory query leaves
                                    // the low-memory profile in force.
                                    MyApplicationMain.lowRam = true;
                                    try {
                                        ActivityManager activityManager =
                                                (ActivityManager) MainActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                                        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                                        activityManager.getMemoryInfo(memoryInfo);
                                        // The limit is 1073741824 bytes of total memory. For
                                        // example, a device with 3 GiB gets false and one with 768
                                        // MiB gets true.
                                        MyApplicationMain.lowRam = memoryInfo.totalMem < 1024L * 1024L * 1024L;
                                    } catch(Exception ex) {

                                    }

                                    // When the auth IP saved in shared preferences differs from
                                    // the one in appConfig, appConfig takes the preference value
                                    // and records the package name as its source.
                                    String autIp = AuthManager.sharedPrefs.getString("authip", "203.0.113.10");
                                    String autIp2 = appConfig.getAuthIp();
                                    if(autIp.equals(autIp2) == false) {
                                        appConfig.setAuthIp(AuthManager.sharedPrefs.getString("authip", ""));
                                        appConfig.setAuthBy("com.jaltavan.iptvauth");
                                    }
                                    if(node.getAttributes().getNamedItem("auth_hello_interval") != null) {
                                        // Optional numbers are read with Integer.parseInt. A
                                        // non-numeric value throws NumberFormatException and skips
                                        // every setting after it, not just this one.
                                        AuthManager.connectTimeout = Integer.parseInt(node.getAttributes().getNamedItem("auth_hello_interval").getNodeValue());
                                    }
                                    if(node.getAttributes().getNamedItem("auth_hello_retry") != null) {
                                        AuthManager.retryDelay = Integer.parseInt(node.getAttributes().getNamedItem("auth_hello_retry").getNodeValue());
                                    }
                                    if(node.getAttributes().getNamedItem("onflowgo_allow_download_extend") != null) {
                                        AuthManager.verifyEnabled = node.getAttributes().getNamedItem("onflowgo_allow_download_extend").getNodeValue().equals("1");
                                    }
                                    // info is required. Without it getNamedItem returns null and
                                    // the remaining settings are skipped, although finished is
                                    // already true.
                                    appConfig.setOverrideUserId(node.getAttributes().getNamedItem("info").getNodeValue());
                                    // Absent attributes fall back to the quoted defaults, which go
                                    // through the same parsing as server values. For example, a
                                    // missing p2p_numwant_vod gives 50.
                                    String tmpNumwant = node.getAttributes().getNamedItem("p2p_numwant_vod") != null ? node.getAttributes().getNamedItem("p2p_numwant_vod").getNodeValue() : "50";
                                    AuthManager.maxRetryCount = Integer.parseInt(tmpNumwant);
                                    String tmpValidator = "100";
                                    String tmpMaxIn = "100";
                                    String tmpMaxOut = "500";
                                    String tmpTscount = "500";
                                    // Low-memory devices read the _lowram variants of these four
                                    // limits and other devices read the plain names. The defaults
                                    // are the same either way.
                                    if(MyApplicationMain.lowRam == true) {
                                        tmpMaxIn = node.getAttributes().getNamedItem("p2p_maxin_vod_lowram") != null ? node.getAttributes().getNamedItem("p2p_maxin_vod_lowram").getNodeValue() : "100";
                                        AuthManager.smallBufferSize = Integer.parseInt(tmpMaxIn);
                                        tmpMaxOut = node.getAttributes().getNamedItem("p2p_maxout_vod_lowram") != null ? node.getAttributes().getNamedItem("p2p_maxout_vod_lowram").getNodeValue() : "500";
                                        AuthManager.mediumBufferSize = Integer.parseInt(tmpMaxOut);
                                        tmpTscount = node.getAttributes().getNamedItem("p2p_worker_vod_lowram") != null ? node.getAttributes().getNamedItem("p2p_worker_vod_lowram").getNodeValue() : "500";
                                        AuthManager.largeBufferSize = Integer.parseInt(tmpTscount);
                                        tmpValidator = node.getAttributes().getNamedItem("p2p_validator_vod_lowram") != null ? node.getAttributes().getNamedItem("p2p_validator_vod_lowram").getNodeValue() : "100";
                                        AuthManager.chunkSize = Integer.parseInt(tmpValidator);
                                    } else {
                                        tmpMaxIn = node.getAttributes().getNamedItem("p2p_maxin_vod") != null ? node.getAttributes().getNamedItem("p2p_maxin_vod").getNodeValue() : "100";
                                        AuthManager.smallBufferSize = Integer.parseInt(tmpMaxIn);
                                        tmpMaxOut = node.getAttributes().getNamedItem("p2p_maxout_vod") != null ? node.getAttributes().getNamedItem("p2p_maxout_vod").getNodeValue() : "500";
                                        AuthManager.mediumBufferSize = Integer.parseInt(tmpMaxOut);
                                        tmpTscount = node.getAttributes().getNamedItem("p2p_worker_vod") != null ? node.getAttributes().getNamedItem("p2p_worker_vod").getNodeValue() : "500";
                                        AuthManager.largeBufferSize = Integer.parseInt(tmpTscount);
                                        tmpValidator = node.getAttributes().getNamedItem("p2p_validator_vod") != null ? node.getAttributes().getNamedItem("p2p_validator_vod").getNodeValue() : "100";
                                        AuthManager.chunkSize = Integer.parseInt(tmpValidator);
                                    }
                                    // Send and receive buffer sizes default to 65536 when the
                                    // server leaves them out.
                                    String tmpSendBuf = node.getAttributes().getNamedItem("p2p_sendbuf_vod") != null ? node.getAttributes().getNamedItem("p2p_sendbuf_vod").getNodeValue() : "65536";
                                    AuthManager.readBufferSize = Integer.parseInt(tmpSendBuf);
                                    String tmpRecvBuf = node.getAttributes().getNamedItem("p2p_recvbuf_vod") != null ? node.getAttributes().getNamedItem("p2p_recvbuf_vod").getNodeValue() : "65536";
                                    AuthManager.writeBufferSize = Integer.parseInt(tmpRecvBuf);
                                    String tmpDownAccel = node.getAttributes().getNamedItem("p2p_down_accel_vod") != null ? node.getAttributes().getNamedItem("p2p_down_accel_vod").getNodeValue() : "0";
                                    // Flag attributes count as on only when the value is exactly
                                    // "1". Any other text, or absence, gives false and overwrites
                                    // the earlier value.
                                    AuthManager.retryOnError = tmpDownAccel.equals("1");
                                    String tmpDownMax = node.getAttributes().getNamedItem("p2p_down_max_vod") != null ? node.getAttributes().getNamedItem("p2p_down_max_vod").getNodeValue() : "2";
                                    AuthManager.cacheVersion = Integer.parseInt(tmpDownMax);
                                    String tmpzapTout = node.getAttributes().getNamedItem("p2p_tscount_vod") != null ? node.getAttributes().getNamedItem("p2p_tscount_vod").getNodeValue() : "10";
                                    AuthManager.concurrency = Integer.parseInt(tmpzapTout);
                                    String tmpP2PCount1 = node.getAttributes().getNamedItem("p2p_p2pcount1_vod") != null ? node.getAttributes().getNamedItem("p2p_p2pcount1_vod").getNodeValue() : "2";
                                    AuthManager.pendingCount = Integer.parseInt(tmpP2PCount1);
                                    String tmpP2PCount2 = node.getAttributes().getNamedItem("p2p_p2pcount2_vod") != null ? node.getAttributes().getNamedItem("p2p_p2pcount2_vod").getNodeValue() : "2";
                                    AuthManager.priority = Integer.parseInt(tmpP2PCount2);
                                    String tmpZapTOut = node.getAttributes().getNamedItem("p2p_zap_tout_vod") != null ? node.getAttributes().getNamedItem("p2p_zap_tout_vod").getNodeValue() : "30000";
                                    AuthManager.retryCount = Integer.parseInt(tmpZapTOut);
                                    String tmpAnnInterval = node.getAttributes().getNamedItem("p2p_announce_interval_vod") != null ? node.getAttributes().getNamedItem("p2p_announce_interval_vod").getNodeValue() : "10";
                                    AuthManager.maxRetries = Integer.parseInt(tmpAnnInterval);

                                    // p2p_buffer_opt wins whenever it is present.
                                    // p2p_buffer_opt_lowmem is used only in its absence, whatever
                                    // lowRam says.
                                    if(node.getAttributes().getNamedItem("p2p_buffer_opt") != null) {
                                        String bufferOpt = node.getAttributes().getNamedItem("p2p_buffer_opt").getNodeValue();
                                        LibLoader.XpNDKowSeMjfUaIGq6ylrVFxL0CtgBwZ(bufferOpt);
                                    } else if(node.getAttributes().getNamedItem("p2p_buffer_opt_lowmem") != null) {
                                        String bufferOpt = node.getAttributes().getNamedItem("p2p_buffer_opt_lowmem").getNodeValue();
                                        LibLoader.XpNDKowSeMjfUaIGq6ylrVFxL0CtgBwZ(bufferOpt);
                                    }
                                    // The share count follows the same lowRam choice as the limits
                                    // above but has no default. Without the attribute, the session
                                    // value is left as it was.
                                    if(MyApplicationMain.lowRam == true) {
                                        if(node.getAttributes().getNamedItem("p2p_share_ts_count_vod_lowram") != null) {
                                            String localTsCount = node.getAttributes().getNamedItem("p2p_share_ts_count_vod_lowram").getNodeValue();
                                            int maxLocalCount = Integer.parseInt(localTsCount);
                                            AuthManager.session.setMaxConnections(maxLocalCount);
                                        }
                                    } else {
                                        if(node.getAttributes().getNamedItem("p2p_share_ts_count_vod") != null) {
                                            String localTsCount = node.getAttributes().getNamedItem("p2p_share_ts_count_vod").getNodeValue();
                                            int maxLocalCount = Integer.parseInt(localTsCount);
                                            AuthManager.session.setMaxConnections(maxLocalCount);
                                        }
                                    }
                                    String tmpUseCache = node.getAttributes().getNamedItem("use_okhttp") != null ? node.getAttributes().getNamedItem("use_okhttp").getNodeValue() : "0";
                                    AuthManager.useCache = tmpUseCache.equals("1");
                                    String tmpUseNewAlgoVod = node.getAttributes().getNamedItem("use_new_algo_vod") != null ? node.getAttributes().getNamedItem("use_new_algo_vod").getNodeValue() : "0";
                                    MyApplicationMain.useNewAlgoVod = tmpUseNewAlgoVod.equals("1") == true;
                                    String tmpUseNewAlgoHttp2 = node.getAttributes().getNamedItem("use_new_algo_http2") != null ? node.getAttributes().getNamedItem("use_new_algo_http2").getNodeValue() : "0";
                                    MyApplicationMain.useNewAlgoHttp2 = tmpUseNewAlgoHttp2.equals("1") == true;
                                    String tmpUseNewAlgoRecreate = node.getAttributes().getNamedItem("use_new_algo_recreate") != null ? node.getAttributes().getNamedItem("use_new_algo_recreate").getNodeValue() : "0";
                                    MyApplicationMain.useNewAlgoRecreate = tmpUseNewAlgoRecreate.equals("1") == true;

                                    if(node.getAttributes().getNamedItem("iptv_port") != null) {
                                        // Ports are stored with a leading colon; for example, an
                                        // iptv_port of 8080 is kept as ":8080". Each one changes
                                        // only when its attribute is present.
                                        MyApplicationMain.iptvPortSuffix = ":" + node.getAttributes().getNamedItem("iptv_port").getNodeValue();
                                    }
                                    if(node.getAttributes().getNamedItem("iptv_port3") != null) {
                                        MyApplicationMain.iptvAuthPortSuffix = ":" + node.getAttributes().getNamedItem("iptv_port3").getNodeValue();
                                    }
                                    if(node.getAttributes().getNamedItem("iptv_port_vod") != null) {
                                        MyApplicationMain.vodPortSuffix = ":" + node.getAttributes().getNamedItem("iptv_port_vod").getNodeValue();
                                    }
                                    if(node.getAttributes().getNamedItem("iptv_port2_vod") != null) {
                                        MyApplicationMain.vodAuthPortSuffix = ":" + node.getAttributes().getNamedItem("iptv_port2_vod").getNodeValue();
                                    }
                                    if(node.getAttributes().getNamedItem("timeout_vod_connect_p2p") != null) {
                                        String strTimeout_com = node.getAttributes().getNamedItem("timeout_vod_connect_p2p").getNodeValue();
                                        AuthManager.pollIntervalMs = Integer.parseInt(strTimeout_com);
                                    }
                                    if(node.getAttributes().getNamedItem("timeout_vod_read_p2p") != null) {
                                        String strTimeout_read = node.getAttributes().getNamedItem("timeout_vod_read_p2p").getNodeValue();
                                        AuthManager.sessionTimeoutMs = Integer.parseInt(strTimeout_read);
                                    }
                                    if(node.getAttributes().getNamedItem("timeout_vod_prebuffer_p2p") != null) {
                                        String strTimeout_prebuffer = node.getAttributes().getNamedItem("timeout_vod_prebuffer_p2p").getNodeValue();
                                        AuthManager.responseTimeoutMs = Integer.parseInt(strTimeout_prebuffer);
                                    }
                                    if(node.getAttributes().getNamedItem("cache_expire") != null) {
                                        String strCache_expire = node.getAttributes().getNamedItem("cache_expire").getNodeValue();
                                        // cacheExpire and cacheExpireTxt keep their previous
                                        // values when the server sends no attribute.
                                        cacheExpire = Integer.parseInt(strCache_expire);
                                    }
                                    if(node.getAttributes().getNamedItem("cache_expire_txt") != null) {
                                        String strCache_expiretxt = node.getAttributes().getNamedItem("cache_expire_txt").getNodeValue();
                                        cacheExpireTxt = Integer.parseInt(strCache_expiretxt);
                                    }
                                    String strSeedingDirect = node.getAttributes().getNamedItem("seeding_directts_vod") != null ? node.getAttributes().getNamedItem("seeding_directts_vod").getNodeValue() : "0";
                                    // Unlike the optional settings around it, this flag is reset
                                    // to false whenever seeding_directts_vod is absent.
                                    AuthManager.offlineMode = strSeedingDirect.equals("1") == true;
                                    if(node.getAttributes().getNamedItem("p2p_restart_deadline") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_restart_deadline").getNodeValue();
                                        // p2p_restart_deadline and the two reload intervals are
                                        // parsed as long, unlike the int settings around them.
                                        AuthManager.lastConnectTime = Long.parseLong(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_restart_peer_count") != null) {
                                        String spcl = node.getAttributes().getNamedItem("p2p_restart_peer_count").getNodeValue();
                                        AuthManager.retryAttempts = Integer.parseInt(spcl);
                                    }
                                    // The three proxy flags change only when their attribute is
                                    // present; otherwise they keep their earlier values.
                                    if(node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_m3u") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_m3u").getNodeValue();
                                        MyApplicationMain.vodProxyForM3u = prtcl.equals("1");
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_ts") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_ts").getNodeValue();
                                        MyApplicationMain.vodProxyForTs = prtcl.equals("1");
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_tracker") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_vod_use_proxy_for_tracker").getNodeValue();

                                        MyApplicationMain.vodProxyForTracker = prtcl.equals("1");
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_reload_interval1") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_reload_interval1").getNodeValue();
                                        AuthManager.minDelay = Long.parseLong(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("p2p_reload_interval2") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("p2p_reload_interval2").getNodeValue();
                                        AuthManager.maxBufferSize = Long.parseLong(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("webview_min") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("webview_min").getNodeValue();
                                        MyApplicationMain.minChromeVersion = Integer.parseInt(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("webview_min_os") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("webview_min_os").getNodeValue();
                                        MyApplicationMain.minWebViewSdk = Integer.parseInt(prtcl);
                                    }
                                    if(node.getAttributes().getNamedItem("ads_url_main") != null) {
                                        String prtcl = node.getAttributes().getNamedItem("ads_url_main").getNodeValue();
                                        // commit writes the preference synchronously before the
                                        // task moves on.
                                        IptvAuthManager.prefsEditor.putString("ads_url_main", prtcl);
                                        IptvAuthManager.prefsEditor.commit();
                                    }
                                    if(node.getAttributes().getNamedItem("ads_url_play") != null) {
                                        node.getAttributes().getNamedItem("ads_url_play").getNodeValue();
                                    }
                                    //parse cert
                                    try {
                                        // cert is a JSON array of objects holding a host and a
                                        // Base64 crt. Each crt is decoded as UTF-8 text and
                                        // registered for its host. A bad entry stops the loop but
                                        // leaves earlier entries in place, and a missing cert
                                        // attribute skips the block.
                                        String certString = node.getAttributes().getNamedItem("cert").getNodeValue();
                                        parser.reset();
                                        JSONArray resList = (JSONArray) parser.parse(certString);
                                        for(int i=0; i<resList.size(); i++) {
                                            JSONObject res = (JSONObject)resList.get(i);
                                            String hostName = res.get("host").toString();
                                            String certText = res.get("crt").toString();
                                            byte[] base64decodedByte = Base64.decode(certText, 0);
                                            certText = new String(base64decodedByte, "UTF-8");
                                            appConfig.addHostCert(hostName, certText);
                                        }
                                    } catch(Exception ex) {
                                    }
                                    //update ssl
                                    appConfig.sslContext = null;
                                    // The user agent is set only when ua is present. Errors are
                                    // ignored so that applySettings still runs.
                                    try {
                                        if(node.getAttributes().getNamedItem("ua") != null) {
                                            MyApplicationMain.setUserAgent(node.getAttributes().getNamedItem("ua").getNodeValue());
                                        }
                                    } catch(Exception ex) {

                                    }
                                    // applySettings runs after the user agent is set and before
                                    // the host-to-IP pairs below are added.
                                    MyApplicationMain.restartService();
                                    try {
                                        // iphost is a JSON array of ip and host pairs, each passed
                                        // to addHostIp. A missing attribute or the first bad entry
                                        // ends this block without affecting what follows.
                                        String ipHostString = node.getAttributes().getNamedItem("iphost").getNodeValue();
                                        parser.reset();
                                        JSONArray resList = (JSONArray) parser.parse(ipHostString);
                                        for(int i=0; i<resList.size(); i++) {
                                            JSONObject res = (JSONObject)resList.get(i);
                                            String ip = res.get("ip").toString();
                                            String hostName = res.get("host").toString();
                                            MyApplicationMain.registerAlias(ip, hostName);
                                        }
                                    } catch(Exception ex) {
                                    }
                                    try {
                                        // SyncCom is used only when exactly one such element
                                        // exists. All six of its attributes are required, and wait
                                        // and total_timeout must parse as long; otherwise
                                        // loadConfig is not called.
                                        String strExpression = "//JALTAVAN" + "/" + "SyncCom";
                                        NodeList syncComList = (NodeList) xPath.evaluate(strExpression, doc, XPathConstants.NODESET);
                                        if (syncComList != null && syncComList.getLength() == 1) {
                                            Node syncComNode = syncComList.item(0);
                                            String strWait = syncComNode.getAttributes().getNamedItem("wait").getNodeValue();
                                            long nWait = Long.parseLong(strWait);
                                            String strLastRes = syncComNode.getAttributes().getNamedItem("lastRes").getNodeValue();
                                            String strEvent = syncComNode.getAttributes().getNamedItem("event").getNodeValue();
                                            String strTotalTimeout = syncComNode.getAttributes().getNamedItem("total_timeout").getNodeValue();
                                            long nTotalTimeout = Long.parseLong(strTotalTimeout);
                                            String strSyncOr = syncComNode.getAttributes().getNamedItem("syncOr").getNodeValue();
                                            String strSyncAnd = syncComNode.getAttributes().getNamedItem("syncAnd").getNodeValue();
                                            //load event config
                                            appConfig.loadConfig(strLastRes, nWait, strEvent, nTotalTimeout, strSyncOr, strSyncAnd);
                                        }
                                    } catch(Exception ex) {

                                    }
                                }
                            }
                        }
                    } catch(Exception e) {

                    }
                }
                // Only a read Auth element ends the loop here. Every other path that reaches this
                // point waits before the next attempt.
                if(finished == true) {
                    break;
                }
                try {
                    // An interrupted sleep is ignored and the next attempt starts straight away.
                    Thread.sleep(3000);
                } catch(Exception ex) {
                }
            }
            // attempt equals 7 only when no break happened, a continue on the last attempt
            // included. The saved auth IP is then reset to its default.
            if(attempt == 7) {
                AuthManager.prefsEditor.putString("authip", "203.0.113.10");
                AuthManager.prefsEditor.commit();
            }
            if(finished == true) {
                try {
                    // After success the status text is kept if it is already an IPv4 address.
                    // Otherwise getPublicIp is tried, then getPublicIpFallback if that gives no
                    // IPv4 address, and only an IPv4 result replaces it.
                    boolean bIpApi = Patterns.IP_ADDRESS.matcher(appConfig.statusMessage).matches();
                    if(bIpApi) {
                    } else {
                        String authName = "";
                        try {
                            authName = MyApplicationMain.getMyExternalIp();
                        } catch(Exception ex) {

                        }
                        bIpApi = Patterns.IP_ADDRESS.matcher(authName).matches();
                        if(bIpApi == false) {
                            try {
                                authName = MyApplicationMain.getMyExternalIp2();
                            } catch(Exception ex) {

                            }
                        }
                        bIpApi = Patterns.IP_ADDRESS.matcher(authName).matches();
                        if(bIpApi == true) {
                            appConfig.statusMessage = authName;
                        }
                    }
                } catch(Exception ex) {

                }
            }
            return "";
        }


    }
    ItemAdapter channelAdapter;
    ItemAdapter detailAdapter;
    private LinearLayoutManager channelLayoutManager;
    ItemAdapter recentAdapter;
    RecyclerView newListRecycler;
    RecyclerView mainList;
    ArrayList<ListItem> searchResults;
    RecyclerView searchRecycler;
    LinearLayoutManager detailLayoutManager;
    ArrayList<ListItem> detailItems = new ArrayList<>();
    int[] rowOffsets;
    int[] rowSelections;
    ArrayList<ListItem>[] listVods;
    /*
     * Runs the activity's authentication steps and its switch to the catalog screen once they succeed.
     * AuthCheckTask sends the stored username to the API server's /pd endpoint on a background thread,
     * retrying and moving to other servers. It records success, an error message and the subscription
     * span in its own fields, and its onPostExecute reads them on the UI thread to show an error or
     * subscription details. LoginTask's onPostExecute reads the same kind of fields and, on success,
     * swaps the login view for the main view and starts a VodListTask on the shared executor.
     */

    AuthCheckTask authCheckTask;
    boolean pending;
    ItemAdapter mainAdapter;
    /**
     * This is the current catalog list loader. LoginTask cancels it while holding its monitor and
     * then replaces it with a new instance.
     */
    ItemAdapter extraAdapter;
    boolean ready = false;
    final String[] texts = new String[5];
    ArrayList<String> keys = new ArrayList<>();
    ArrayList<String> values = new ArrayList<>();
    AlertDialog dialog;
    /**
     * LoginTask sets this to 7 after a successful login. getMenuPosition turns it into the row
     * that menuList highlights and scrolls to.
     */

    /**
     * Carries a login's outcome to onPostExecute: success, the attempt count, the error text, and
     * the start, end and days of the subscription span.
     */
    class LoginTask extends AuthTask {

        @Override
        protected void onPostExecute(String result) {
            // The progress layout may be absent from the current content view, so the lookup is
            // null-checked before hiding it.
            if (MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login) != null) {
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login).setVisibility(View.GONE);
            }
            if (finished) {
                MainActivity.this.initViews();
                MainActivity.this.currentScreen = 7;
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.VISIBLE);
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.GONE);
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.GONE);
                String listUrl = AuthManager.primaryServerUrl + "/vod/xml-list-android2/vodmovhd-home.xml.gz";
                if (MainActivity.this.homeLoadTask != null) {
                    // The old load is cancelled and the executor purged before the new task is
                    // submitted, so the cancelled load does not stay queued ahead of the new one.
                    synchronized (MainActivity.this.homeLoadTask) {
                        MainActivity.this.homeLoadTask.cancel(true);
                    }
                }
                MainActivity.this.menuList.setSelectedPos(MainActivity.this.filterModeToIndex(MainActivity.this.currentScreen));
                MainActivity.this.menuList.setSelection(MainActivity.this.filterModeToIndex(MainActivity.this.currentScreen));
                MainActivity.this.loadExecutor.purge();
                MainActivity.this.homeLoadTask = MainActivity.this.new ItemLoadTask();
                MainActivity.this.homeLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{listUrl});
                MainActivity.this.startPreload();
                // The refresh hides the main screen's header spinner, which only initViews makes.
                MainActivity.this.startRefreshTask();
            } else {
                String message;
                // Seven attempts is treated as the network-down case and gets a localized message.
                // Any other count shows errorMessage as it is.
                if (attempt == 7) {
                    message = MainActivity.this.getString(com.jaltavan.iptvauth.R.string.auth_fail_msg_network_disconnect);
                } else {
                    message = errorMsg;
                }
                MainActivity.this.showFailScreen(message);
                // A day count of zero means no span was received, so subscription info appears
                // only for a non-zero count. The first argument is always true here.
                if (overDay != 0L) {
                    MainActivity.this.showSubscriptionDialog(true, startTime, endTime, overDay);
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login) != null) {
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks the stored username with the API server up to eight times. When the first parameter
     * is "promotion", it checks the promotion account's username instead.
     */
    class AuthCheckTask extends AsyncTask<String, Void, String> {
        boolean success = false;
        int attempt = 0;
        String errorMessage = "";
        boolean promotion = false;
        long start = 0L;
        long end = 0L;
        long days = 0L;

        @Override
        protected String doInBackground(String... params) {
            if (params.length > 0) {
                promotion = params[0].equals("promotion");
            }
            // prepareAuth is skipped if the task was already cancelled; the loop below still
            // checks isCancelled on every pass.
            if (!isCancelled()) {
                MainActivity.this.applyAuthServerIp();
            }
            String apiUrl = AuthManager.altServerUrl + "/api";
            attempt = 0;
            // The first three attempts use the current server, later ones switch to another server first.
            while (attempt < 8 && !isCancelled()) {
                // Attempts 0 to 2 reuse apiUrl. Attempts 3 to 7 call selectServer with 0 to 4 (for
                // example, attempt 5 asks for server 2) and then rebuild apiUrl from
                // AppConfig.apiServerUrl.
                int serverIndex = attempt;
                tryServer: {
                    if (serverIndex >= 3) {
                        StringBuilder builder;
                        if (serverIndex < 8) {
                            serverIndex -= 3;
                            // If a server cannot be selected, break tryServer skips both the
                            // request and the three-second pause and goes straight to the next
                            // attempt.
                            if (!MainActivity.this.saveAuthIp(serverIndex)) {
                                break tryServer;
                            }
                            if (!isCancelled()) {
                                MainActivity.this.applyAuthServerIp();
                            }
                            builder = new StringBuilder();
                        } else {
                            if (!MainActivity.this.refreshAuthIp()) {
                                break tryServer;
                            }
                            if (!isCancelled()) {
                                MainActivity.this.applyAuthServerIp();
                            }
                            builder = new StringBuilder();
                        }
                        apiUrl = builder.append(AuthManager.altServerUrl).append("/api").toString();
                    }
                    String username;
                    if (promotion) {
                        username = MainActivity.this.appConfig.getAuthId();
                    } else {
                        username = MainActivity.this.appConfig.getAuthId();
                    }
                    // A username shorter than 16 characters, including an empty one, ends the
                    // whole loop at once with ERROR_0 and sends no request.
                    if (username.equals("") || username.length() < 16) {
                        errorMessage = "ERROR_0";
                        break;
                    }
                    JSONObject request = new JSONObject();
                    JSONParser parser = new JSONParser();
                    try {
                        request.clear();
                        request.put("username", username);
                        request.put("isMobile", MyApplicationMain.isMobileDevice);
                        request.put("imei", MyApplicationMain.androidId);
                        String response = MainActivity.this.requestData(apiUrl + "/pd", request.toJSONString().getBytes(), false, null);
                        // An empty reply counts as a failed server and moves to the next attempt
                        // without sleeping.
                        if (response.equals("")) {
                            break tryServer;
                        }
                        if (!response.equals("") && !response.startsWith("ERROR_")) {
                            HashMap map = (JSONObject) parser.parse(response);
                            long state = (Long) map.get("state");
                            String result = (String) map.get("result");
                            // A pass needs both state 200 and result "success". A missing state or
                            // result field throws; the catch below swallows it, which leads to the
                            // pause and a retry.
                            if (state == 200L && result.equals("success")) {
                                success = true;
                                // If the saved authip preference differs from the config's auth
                                // IP, the config takes the saved value and a fixed package name.
                                if (!AuthManager.sharedPrefs.getString("authip", "203.0.113.10").equals(MainActivity.this.appConfig.getAuthIp())) {
                                    MainActivity.this.appConfig.setAuthIp(AuthManager.sharedPrefs.getString("authip", ""));
                                    MainActivity.this.appConfig.setAuthBy("com.example.iptvauth");
                                }
                                String data = map.get("data").toString();
                                parser.reset();
                                HashMap dataMap = (JSONObject) parser.parse(data);
                                // Both values are read as Long. The span is divided by 86400 with
                                // integer division before the float cast, so a span of 2,678,400
                                // gives 31 days and any span under 86,400 gives 0, which
                                // onPostExecute treats as no span.
                                start = (Long) dataMap.get("start");
                                end = (Long) dataMap.get("end");
                                // remaining subscription length in days
                                days = (long) (float) ((end - start) / 86400L);
                                if (dataMap.get("showExpirationDate") != null) {
                                    MainActivity.this.appConfig.loggedIn = (Boolean) dataMap.get("showExpirationDate");
                                }
                                break;
                            }
                            // A rejected reply that carries a message ends the loop and shows that
                            // message. Without a message, errorMessage stays ERROR_0 and the loop
                            // pauses and retries.
                            response = (String) map.get("message");
                            errorMessage = "ERROR_0";
                            if (response != null) {
                                errorMessage = response;
                                break;
                            }
                        } else if (response.startsWith("ERROR_")) {
                            errorMessage = response;
                            break;
                        }
                    } catch (Exception ignored) {}
                    if (success) {
                        break;
                    }
                    try {
                        // This pause between attempts is reached after an exception or after a
                        // rejected reply with no message.
                        Thread.sleep(3000L);
                    } catch (Exception ignored) {}
                }
                attempt++;
            }
            // attempt reaches 8 only when the loop used up every attempt without an early break.
            // Only in that case is the authip preference reset and committed.
            if (attempt == 8) {
                AuthManager.prefsEditor.putString("authip", "203.0.113.10");
                AuthManager.prefsEditor.commit();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login) != null) {
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login).setVisibility(View.GONE);
            }
            if (!success) {
                String message;
                // The same eight-attempt test as in doInBackground decides between the network
                // message and errorMessage.
                if (attempt == 8) {
                    message = MainActivity.this.getString(com.jaltavan.iptvauth.R.string.auth_fail_msg_network_disconnect);
                } else {
                    message = errorMessage;
                }
                MainActivity.this.showFailScreen(message);
            }
            // Unlike in LoginTask, subscription info is shown whether or not the check succeeded.
            // promotion is passed through to say which account was checked.
            if (days != 0L) {
                MainActivity.this.showSubscriptionDialog(promotion, start, end, days);
            }
        }

        @Override
        protected void onPreExecute() {
            if (MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login) != null) {
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login).setVisibility(View.VISIBLE);
            }
        }
    }
    RecyclerView genreList;
    LinearLayout containerLayout2;
    boolean isPlaying = false;
    int[] lastPositions;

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

            String baseUrl = AuthManager.primaryServerUrl;

            if (!isCancelled()) {
                String authIp = AuthManager.sharedPrefs.getString("authip", "203.0.113.10");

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

                if (AuthManager.isAppReady())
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

                        this.changeLog = item.getAttributes().getNamedItem("descr") != null ? item.getAttributes().getNamedItem("descr").getNodeValue() : "";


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

                                if (AuthManager.isAppReady())
                                    apkUrl = appConfig.decodeValue(apkUrl);

                                URL url = new URL(apkUrl);
                                HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();
                                urlConnection.setConnectTimeout(AuthManager.connectTimeoutMs);
                                urlConnection.setReadTimeout(AuthManager.readTimeoutMs);

                                urlConnection.setRequestProperty("Authorization", "Basic " + encodedString);
                                urlConnection.setRequestProperty("User-Agent", AuthManager.getDeviceKey());
                                urlConnection.setRequestProperty("Host", url.getHost());


                                if (xmlUrl.contains("https://updates.example")) {
                                    if (appConfig.sslContext != null)
                                        urlConnection.setSSLSocketFactory(appConfig.sslContext.getSocketFactory());
                                } else {
                                    urlConnection.setSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
                                    urlConnection.setHostnameVerifier(AuthManager.getHostnameVerifier());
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
                                intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                                Uri fileUri = FileProvider.getUriForFile(MainActivity.this.getApplicationContext(), "com.jaltavan.iptvauth.fileprovider", file);
                                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setData(fileUri);
                            } else {
                                intent = new Intent(Intent.ACTION_VIEW);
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
                                loadPoster(AuthManager.primaryServerUrl + "/vod/files/" + StoryTask.this.vodId + "/poster.jpg");
                            } catch (Exception ignore) {
                            }
                        }
                    }
                });

                String savedLang = AuthManager.sharedPrefs.getString("subtitle_lang", "por");

                if (!savedLang.equals(""))
                    lang = savedLang;

                String info = fetchCachedUrl(subtitleJsonUrl(this.vodId));
                String text;

                if (!info.equals("")) {
                    HashMap map = (JSONObject) new JSONParser().parse(info);

                    if (map == null)
                        return null;

                    text = map.get("descr").toString();
                } else {
                    // No cached info, fall back to the story text file in the subtitle language
                    text = fetchUrlContent(AuthManager.primaryServerUrl + "/vod/files/" + this.vodId + "/story." + lang + ".txt");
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
                    descriptionView.setText(htmlToSpanned(this.story));
                else
                    descriptionView.setText("");
            } else if (currentScreen == 2) {
                TextView storySeries = (TextView) findViewById(R.id.tvStorySeries);

                if (this.story != null)
                    storySeries.setText(htmlToSpanned(this.story));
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
    ArrayList<ListItem> allItems;
    ItemAdapter adapter1;
    LinearLayout loadlayout;
    String host;
    boolean finitRunned = false;
    public EditText searchTxt = null;
    ArrayList<String> labels = new ArrayList<String>();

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
                String cloudurl = AuthManager.streamServerUrl + "first";
                String cloudurl2 = AuthManager.streamServerUrl + "second";

                JSONParser jsonParser = new JSONParser();
                JSONObject jsonObj = new JSONObject();
                jsonObj.clear();
                jsonObj.put("url", data);
                String synchost = requestData(cloudurl, jsonObj.toJSONString().getBytes(), false, null);
                JSONObject linksignreq;
                JSONObject duoSign;
                String url2;
                if (!synchost.equals("") && !synchost.startsWith("ERROR_")) {
                    jsonParser.reset();
                    JSONObject rawres = (JSONObject) jsonParser.parse(synchost);
                    url2 = rawres.get("url").toString();
                    linksignreq = (JSONObject) rawres.get("req");
                    duoSign = (JSONObject) rawres.get("duo");

                } else {
                    url2 = "https://ln5.sync.com/api/?command=linksignrequest&engine=cp-3.1.38&userid=0&deviceid=0&devicetypeid=3";
                    duoSign = null;
                    linksignreq = null;
                }
                if (linksignreq != null) {
                    jsonObj.clear();
                    jsonObj.put("req", linksignreq);
                    String requestData = jsonObj.toJSONString() + "";
                    byte[] postData = requestData.getBytes();
                    URL url = new URL(url2);
                    HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                    connection.setReadTimeout(AuthManager.idleTimeoutMs);
                    connection.setConnectTimeout(AuthManager.writeTimeoutMs);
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
                        JSONObject obj = (JSONObject) jsonParser.parse(body);

                        if (((Long) obj.get("success")) == 1) {
                            JSONObject responseObj = (JSONObject) obj.get("response");
                            if (responseObj != null && duoSign != null) {
                                jsonObj.clear();
                                jsonObj.put("response", responseObj);
                                jsonObj.put("duo", duoSign);
                                synchost = requestData(cloudurl2, jsonObj.toJSONString().getBytes(), false, null);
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

            String parsedUrl = null;

            boolean repeat = true;
            String resp = null;
            cert = appConfig.findHostCert(animeUrl);

            while (repeat) {
                try {
                    URL url = new URL(animeUrl);
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setReadTimeout(AuthManager.idleTimeoutMs);
                    conn.setConnectTimeout(AuthManager.writeTimeoutMs);
                    conn.setRequestProperty("User-Agent", MyApplicationMain.getUserAgent());
                    if (cert != null)
                        conn.setSSLSocketFactory(cert.getSslContext().getSocketFactory());
                    int response = conn.getResponseCode();
                    if (response == 302 || conn.getResponseCode() == 301) {
                        url = new URL(conn.getHeaderField("Location"));
                        conn.disconnect();
                        conn = (HttpsURLConnection) url.openConnection();
                        conn.setReadTimeout(AuthManager.idleTimeoutMs);
                        conn.setConnectTimeout(AuthManager.writeTimeoutMs);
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
                        String urlStr = AuthManager.primaryServerUrl + "/parser/detect2/";
                        if (AuthManager.isAppReady())
                            urlStr = "https://update.example/AndroidAPI/parser/detect2/";

                        URL url2 = new URL(urlStr);
                        HttpsURLConnection conn2 = (HttpsURLConnection) url2.openConnection();
                        conn2.setConnectTimeout(AuthManager.connectTimeoutMs);
                        conn2.setReadTimeout(AuthManager.readTimeoutMs);
                        conn2.setRequestMethod("POST");
                        conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded ");
                        conn2.setRequestProperty("Host", url2.getHost());
                        conn2.setRequestProperty("Content-Length", String.valueOf(requestData.length));
                        if (urlStr.contains("https://update.example")) {
                            if (appConfig.sslContext != null)
                                conn2.setSSLSocketFactory(appConfig.sslContext.getSocketFactory());
                        } else {
                            conn2.setSSLSocketFactory(AuthManager.getJaltavanSslContext().getSocketFactory());
                            conn2.setHostnameVerifier(AuthManager.getHostnameVerifier());
                        }
                        conn2.setHostnameVerifier(AuthManager.getHostnameVerifier());
                        conn2.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(appConfig.getUserId().getBytes("UTF-8"), Base64.NO_WRAP));
                        conn2.setRequestProperty("X-ID", appConfig.getAuthId());
                        conn2.setRequestProperty("X-R", appConfig.lastError);
                        conn2.setRequestProperty("X-IMEI", MyApplicationMain.androidId);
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
                                parsedUrl = new String(Base64.decode(parsedUrl, Base64.DEFAULT));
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
    /*
     * Hosts a list screen whose background tasks fill shared activity state. LoadChannelsTask fetches
     * an XML playlist through fetchDocument, turns each Item node into a ListItem according to its
     * numeric type, and on completion copies the results into channels and refreshes searchAdapter.
     * SyncLinkTreeTask downloads a JSON array from altServerUrl plus "/linktree" and rewrites the
     * linktree table of appConfig.linkWriteDb inside one transaction. AsyncTask runs doInBackground
     * off the UI thread and onPreExecute, onPostExecute and onCancelled on it, so views and channels
     * are changed only in those callbacks or through runOnUiThread.
     */

    int count = 0;

    /**
     * The parsed rows are kept in the items field, not in the returned value, which is always
     * null. onPostExecute reads items, so the result argument carries nothing.
     */
    class LoadChannelsTask extends AsyncTask<String, Void, ArrayList<CacheEntry>> {
        ArrayList<ListItem> items = new ArrayList<>();
        /**
         * Read only in onPostExecute, so setFocusOnLoad has to be called before the task finishes
         * to have any effect.
         */
        boolean focusOnLoad = true;

        @Override
        protected ArrayList<CacheEntry> doInBackground(String... paths) {
            ListItem item;
            ListItem item2;
            // This line is outside the try, so calling execute with no arguments throws here
            // instead of being swallowed.
            String path = paths[0];

            // Views may only be changed on the UI thread, so the progress bar is shown through
            // runOnUiThread from this background method.
            MainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.this.progressBar.setVisibility(ProgressBar.VISIBLE);
                }
            });

            try {
                Document doc = MainActivity.this.fetchDocument(path);
                XPath xPath = XPathFactory.newInstance().newXPath();
                // Selects every Item element under IPTV/IPTVList, wherever that path occurs in the
                // document.
                NodeList nodes = (NodeList) xPath.evaluate("//IPTV/IPTVList/Item", doc, XPathConstants.NODESET);

                // The loop stops early once the task is cancelled. In that case onCancelled runs
                // instead of onPostExecute, and the rows parsed so far are never published.
                for (int i = 0; i < nodes.getLength() && !isCancelled(); i++) {
                    Node node = nodes.item(i);
                    // A missing or non-numeric type attribute throws, which ends parsing at the
                    // catch. Items already added are still published. Types other than 0, 1, 2 and
                    // 5 are skipped.
                    int type = Integer.parseInt(node.getAttributes().getNamedItem("type").getNodeValue());

                    if (type == 0) {
                        String file = node.getAttributes().getNamedItem("file").getNodeValue();
                        String name = node.getAttributes().getNamedItem("name").getNodeValue();
                        // Only the exact value "1" marks an entry as locked. Any other value gives
                        // false.
                        boolean isAdult = node.getAttributes().getNamedItem("lock").getNodeValue().equals("1");
                        String subt = node.getAttributes().getNamedItem("subtitle").getNodeValue();
                        String urlmap = node.getAttributes().getNamedItem("urlmap").getNodeValue();
                        String imdb_average = node.getAttributes().getNamedItem("imdb_average").getNodeValue();
                        String imdb_genre = node.getAttributes().getNamedItem("imdb_genre").getNodeValue();
                        String imdb_director = node.getAttributes().getNamedItem("imdb_director").getNodeValue();
                        String imdb_actor = node.getAttributes().getNamedItem("imdb_actor").getNodeValue();
                        String imdb_release = node.getAttributes().getNamedItem("imdb_release").getNodeValue();

                        // Up to three genres are kept, and spaces are not trimmed. For example,
                        // "Drama, Crime" gives genre0 "Drama", genre1 " Crime" and genre2 "". An
                        // empty attribute splits to one empty string, so genre0 is "".
                        String[] gnrs = imdb_genre.split(",");
                        String genre0 = gnrs.length > 0 ? gnrs[0] : "";
                        String genre1 = gnrs.length > 1 ? gnrs[1] : "";
                        String genre2 = gnrs.length > 2 ? gnrs[2] : "";

                        item2 = new ListItem(0, file, name, isAdult, subt, urlmap, "", "", "", "", imdb_average, 0, false);
                        item2.setMovieInfo("", imdb_average, imdb_director, imdb_actor, genre0, genre1, genre2, imdb_release);

                        items.add(item2);
                    } else if (type == 1) {
                        String file = node.getAttributes().getNamedItem("file").getNodeValue();
                        String name = node.getAttributes().getNamedItem("name").getNodeValue();
                        boolean isAdult = node.getAttributes().getNamedItem("lock").getNodeValue().equals("1");
                        String url = node.getAttributes().getNamedItem("url").getNodeValue();
                        boolean isUpdated = node.getAttributes().getNamedItem("new").getNodeValue().equals("1");

                        // Types 1 and 2 read the same attributes and differ only in the type code
                        // passed. The name is passed in two constructor positions.
                        item = new ListItem(1, file, name, isAdult, "", "", name, url, "", "", "", 0, isUpdated);
                        items.add(item);
                    } else if (type == 2) {
                        String file = node.getAttributes().getNamedItem("file").getNodeValue();
                        String name = node.getAttributes().getNamedItem("name").getNodeValue();
                        boolean isAdult = node.getAttributes().getNamedItem("lock").getNodeValue().equals("1");
                        String url = node.getAttributes().getNamedItem("url").getNodeValue();
                        boolean isUpdated = node.getAttributes().getNamedItem("new").getNodeValue().equals("1");

                        item = new ListItem(2, file, name, isAdult, "", "", name, url, "", "", "", 0, isUpdated);
                        items.add(item);
                    } else if (type == 5){
                        String file = node.getAttributes().getNamedItem("file").getNodeValue();
                        String name = node.getAttributes().getNamedItem("name").getNodeValue();
                        // The description is the title, a newline, then descr. For example, title
                        // "A" and descr "B" give "A\nB".
                        String tits = node.getAttributes().getNamedItem("title").getNodeValue()+"\n";
                        String description = tits + node.getAttributes().getNamedItem("descr").getNodeValue();
                        String imdb_genre = node.getAttributes().getNamedItem("imdb_genre").getNodeValue();

                        String[] gnrs = imdb_genre.split(",");
                        String genre0 = gnrs.length > 0 ? gnrs[0] : "";
                        String genre1 = gnrs.length > 1 ? gnrs[1] : "";
                        String genre2 = gnrs.length > 2 ? gnrs[2] : "";

                        // Type 5 entries are never marked locked or updated.
                        item = new ListItem(5, file, name, false, "", "", "", "", "", description, "", 0, false);
                        item.setMovieInfo("", "", "", "", genre0, genre1, genre2, "");
                        items.add(item);
                    }
                }
            } catch (Exception ex) {
            }

            // Any exception above, such as a missing attribute making getNamedItem return null,
            // ends parsing silently. Whatever is already in items is still shown by onPostExecute.
            return null;
        }

        public void setFocusOnLoad(boolean b) {
            focusOnLoad = b;
        }

        @Override
        protected void onPreExecute() {
            MainActivity.this.progressBar.setVisibility(ProgressBar.VISIBLE);
        }

        @Override
        protected void onCancelled(ArrayList<CacheEntry> resultItems) {
            // Only hides the progress bar. channels and the adapters are left unchanged on cancel.
            super.onCancelled();
            MainActivity.this.progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<CacheEntry> arrayList) {
            MainActivity.this.progressBar.setVisibility(ProgressBar.INVISIBLE);

            MainActivity.this.channels.clear();
            MainActivity.this.channels.addAll(items);
            MainActivity.this.searchAdapter.notifyDataSetChanged();

            if (focusOnLoad) {
                // Focus moves to the search row only when focusOnLoad is set and at least one row
                // was loaded.
                if (MainActivity.this.channels.size()>0) {
                    MainActivity.this.searchList.requestFocus();
                }
            }

            // With 32 or more rows bottomLayout is shown. With 31 or fewer it is hidden.
            if (items.size() >= 32) {
                MainActivity.this.bottomLayout.setVisibility(View.VISIBLE);
            }
            else{
                MainActivity.this.bottomLayout.setVisibility(View.INVISIBLE);
            }
            // Cleared after copying so the field does not keep a second set of references to the
            // rows now held by channels.
            items.clear();
            super.onPostExecute(arrayList);
        }
    }

    class SyncLinkTreeTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String datas;
            // The transaction begins before the try and is committed after it, so the delete and
            // all inserts are committed together. An empty response or one starting with "ERROR_"
            // leaves the table untouched and commits an empty transaction.
            MainActivity.this.appConfig.linkWriteDb.execSQL("BEGIN TRANSACTION");
            try {
                String url = AuthManager.altServerUrl + "/linktree";
                datas = MainActivity.this.requestData(url, null, false, null);
                if (!datas.equals("") && !datas.startsWith("ERROR_")) {

                    JSONArray lists = (JSONArray) new JSONParser().parse(datas);
                    // The table is emptied only after the response parses as a JSON array. If a
                    // later row fails, the catch swallows it and the commit keeps the rows written
                    // before the failure.
                    MainActivity.this.appConfig.linkWriteDb.execSQL("delete from linktree");
                    for (int i = 0; i < lists.size(); i++) {
                        JSONObject log = (JSONObject) lists.get(i);
                        String title = (String) log.get("title");
                        String thumnail = (String) log.get("thumnail");
                        String url2 = (String) log.get("url");
                        // Missing keys are stored as empty strings, so the inserted values are
                        // never SQL NULL.
                        if (title == null) {
                            title = "";
                        }
                        if (thumnail == null) {
                            thumnail = "";
                        }
                        if (url2 == null) {
                            url2 = "";
                        }
                        // sqlEscapeString wraps the value in single quotes and doubles any
                        // embedded quote, so O'Brien becomes 'O''Brien'. The results can then be
                        // concatenated straight into the insert statement as literals.
                        title = DatabaseUtils.sqlEscapeString(title);
                        thumnail = DatabaseUtils.sqlEscapeString(thumnail);
                        url2 = DatabaseUtils.sqlEscapeString(url2);
                        MainActivity.this.appConfig.linkWriteDb.execSQL("insert into linktree(title,thumbnail,url) values(" + title + "," + thumnail + "," + url2 + ")");
                    }
                }
            } catch (Exception e) {
            } catch (Throwable th) {
                // Throwables that are not Exceptions are rethrown, which skips the COMMIT below.
                throw th;
            }
            MainActivity.this.appConfig.linkWriteDb.execSQL("COMMIT;");

            return null;
        }
    }
    /*
     * Runs the activity that receives download callbacks, plus an inner background task that turns a
     * configured channel-list value into browsable rows. ChannelBuffer shows the progress bar on the
     * UI thread. It then passes its input through appConfig.decodeValue and rewriteApiUrl and parses
     * the resulting string itself as XML with a pull parser. Items under GenreNew, GenreAll and
     * GenrePopular go into three lists owned by the task, while each other Genre-prefixed section
     * fills one slot of the activity's shared bufferedItems array, in document order. When a section
     * closes and it produced items, a trailing "more" row carrying that section's url is appended.
     */

  ArrayList<String> stringEntries = new ArrayList<String>();
  
  /**
   * Background loader whose doInBackground always returns null. Its results are the item lists it
   * fills as a side effect, so whatever consumes them must read the fields rather than the return
   * value.
   */
  class ChannelBuffer extends AsyncTask<String, Void, ArrayList<CacheEntry>>
  {
    /**
     * Items from the GenreNew section, followed by at most one "more" row. These are fresh per
     * task instance, so each new ChannelBuffer starts empty.
     */
    ArrayList<ListItem> firstItems = new ArrayList<ListItem>();
    ArrayList<ListItem> allItems = new ArrayList<ListItem>();
    ArrayList<ListItem> popularItems = new ArrayList<ListItem>();

    /**
     * Display names for the ordinary genre sections, parallel to bufferedItems. The fixed size of
     * 30 matches the iGenre < 30 guards in the parser.
     */
    String genreNames[] = new String[30];
    /**
     * Per-genre layout flag, true only when the section's view attribute is exactly "big". Set to
     * false first, so a missing or other value yields false.
     */
    boolean genreBigView[] = new boolean[30];

    @Override
    protected ArrayList<CacheEntry> doInBackground(String... params) {
      // Only the first argument is used; any further params are ignored.
      String urlXml = params[0];
      
      // Views may only be touched on the UI thread, so showing the progress bar from this
      // background method goes through runOnUiThread. The bar may therefore appear slightly after
      // parsing has started.
      MainActivity.this.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          progressBar.setVisibility(View.VISIBLE);
        }
      });

      // Any exception in this block, such as a missing attribute or a non-numeric type, is
      // swallowed. The loop stops where it failed, and the lists keep whatever rows were added
      // before that point.
      try {
        urlXml = appConfig.decodeValue(urlXml);
        // The string produced here is the XML document itself; it is read through a StringReader,
        // not fetched as a location.
        String sXml = loadApiContent(urlXml);

        // These three shared lists are reset before parsing, so a run that throws midway still
        // leaves them empty rather than stale.
        fileNames.clear();
        
        downloadIds.clear();

        allItemIds.clear();

        // Two-letter language code of the device locale, used as the attribute name for localized
        // genre titles. For example, on a German device a Genre tag's "de" attribute is read, and
        // "en" is used when that is absent.
        String sLang = Locale.getDefault().getLanguage();
        
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(sXml));

        // Holds the type of the most recent Item across sections. It is not reset per section, so
        // it also decides which "more" row type a closing tag produces.
        int view = -1;
        int eventType = parser.getEventType();
        // Counts ordinary genre sections that have closed; it is the slot in bufferedItems and
        // genreNames for the section currently being read.
        int iGenre = 0;
        // Tracks which section the current Item belongs to. It stays null until the first
        // Genre-prefixed start tag is seen.
        String sType = null;
        // Url of the most recently opened section. It is shared by all section kinds and used
        // again when that section's end tag emits its "more" row.
        String sUrl = "";
        while (eventType != XmlPullParser.END_DOCUMENT) {

          if (eventType == XmlPullParser.START_TAG) {
            String tag = parser.getName();
            // The three special sections are matched by exact name before the generic
            // startsWith("Genre") test. Reordering these branches would route them into the
            // numbered genre path.
            if (tag.equals("GenreNew")) {
              // New releases
              sUrl = parser.getAttributeValue(null, "url");
              sType = "GenreNew";
            } else if (tag.equals("GenreAll")) {
              // All movies
              sUrl = parser.getAttributeValue(null, "url");
              sType = "GenreAll";
            }
            else if (tag.equals("GenrePopular")) {
              // Popular movies
              sUrl = parser.getAttributeValue(null, "url");
              sType = "GenrePopular";
            } else if (tag.startsWith("Genre")) { // genres
              // Sections beyond the thirtieth do not record a name, url or list, because the
              // arrays hold only 30 entries.
              if (iGenre < 30) {
                sUrl = parser.getAttributeValue(null, "url");
                if (parser.getAttributeValue(null, sLang) != null) // by language
                  genreNames[iGenre] = parser.getAttributeValue(null, sLang);
                else
                  genreNames[iGenre] = parser.getAttributeValue(null, "en"); // by default
                genreBigView[iGenre] = false;
                if (parser.getAttributeValue(null, "view") != null) {
                  // Only the exact value "big" sets the flag, with a case-sensitive comparison.
                  if (parser.getAttributeValue(null, "view").equals("big"))
                    genreBigView[iGenre] = true;
                }
                // The list for this slot is created on first use and otherwise cleared. A re-run
                // of the task therefore replaces a genre's rows instead of appending to them.
                if (bufferedItems[iGenre] == null) bufferedItems[iGenre] = new ArrayList<ListItem>();
                bufferedItems[iGenre].clear();
                sType = "Genre";
              }
            } else if (tag.equals("Item")) {
              // The type attribute picks the row layout. Within the three special sections only
              // types 1 and 2 create rows; any other number is parsed and silently skipped.
              if (sType.equals("GenreNew")) {
                view = Integer.parseInt(parser.getAttributeValue(null, "type"));
                if (view == 1) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  // A lock value of "1" marks the item locked; any other value is treated as
                  // unlocked.
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");

                  // Splits the comma-separated genre list and keeps at most three entries, padding
                  // with empty strings. For example, "Drama,Comedy" gives "Drama", "Comedy" and
                  // ""; an empty attribute gives a single "" plus two more blanks.
                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  // Type-1 rows pass the name attribute in both image positions and the url
                  // attribute as title. The new flag is always false here, unlike the other
                  // sections, which read a "new" attribute.
                  ListItem item = new ListItem(1, file, img, locked, "", "", img, title, "", "", imdb_average, 0, false);
                  // Repeats imdb_average in the details so both the row constructor and the
                  // details block carry the rating.
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  firstItems.add(item);
                } else if (view == 2) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(2, file, img, locked, "", "", img, title, "", "", imdb_average, 0, false);
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  firstItems.add(item);
                }
              } else if (sType.equals("GenreAll")) {
                // Same layout rules as the GenreNew branch, but items land in allItems and also
                // honour the "new" attribute.
                view = Integer.parseInt(parser.getAttributeValue(null, "type"));
                if (view == 1) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  // A "new" value of "1" flags the row as new; any other value gives false.
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(1, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  allItems.add(item);
                } else if (view == 2) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(2, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  allItems.add(item);
                }
              } else if (sType.equals("GenrePopular")) {
                // Identical parsing to the GenreAll branch, with rows going into popularItems.
                view = Integer.parseInt(parser.getAttributeValue(null, "type"));
                if (view == 1) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(1, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  popularItems.add(item);
                } else if (view == 2) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(2, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  popularItems.add(item);
                }
              } else if (sType.equals("Genre")) {
                // Ordinary genre sections also accept type 0, which has its own field set. Rows go
                // into this section's bufferedItems slot.
                view = Integer.parseInt(parser.getAttributeValue(null, "type"));
                
                // Type-0 rows carry subtitle and urlmap in the fifth and sixth constructor
                // positions and leave the image and title positions empty.
                if (view == 0) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  parser.getAttributeValue(null, "url");
                  String sub = parser.getAttributeValue(null, "subtitle");
                  String urltmp = parser.getAttributeValue(null, "urlmap");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  ListItem item = new ListItem(0, file, img, locked, sub, urltmp, "", "", "", "", imdb_average, 0, isNew);
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  ((ArrayList) bufferedItems[iGenre]).add(item);
                } else if (view == 1) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  // Type-1 genre rows follow the same constructor layout as type-1 rows in the
                  // special sections, with the isNew flag read from the item.
                  ListItem item = new ListItem(1, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  ((ArrayList) bufferedItems[iGenre]).add(item);
                } else if (view == 2) {
                  String file = parser.getAttributeValue(null, "file");
                  String img = parser.getAttributeValue(null, "name");
                  boolean locked = parser.getAttributeValue(null, "lock").equals("1");
                  String title = parser.getAttributeValue(null, "url");
                  String imdb_average = parser.getAttributeValue(null, "imdb_average");
                  String sGenre = parser.getAttributeValue(null, "imdb_genre");
                  String imdb_director = parser.getAttributeValue(null, "imdb_director");
                  String imdb_actor = parser.getAttributeValue(null, "imdb_actor");
                  String imdb_release = parser.getAttributeValue(null, "imdb_release");
                  boolean isNew = parser.getAttributeValue(null, "new").equals("1");

                  String imdb_genre[] = sGenre.split(",");
                  String imdb_genre1, imdb_genre2, imdb_genre3;
                  imdb_genre1 = imdb_genre.length > 0?imdb_genre[0]:"";
                  imdb_genre2 = imdb_genre.length > 1?imdb_genre[1]:"";
                  imdb_genre3 = imdb_genre.length > 2?imdb_genre[2]:"";
                  
                  // Type-2 rows differ from type-1 only in the first constructor argument.
                  ListItem item = new ListItem(2, file, img, locked, "", "", img, title, "", "", imdb_average, 0, isNew);
                  item.setMovieInfo("", imdb_average, imdb_director, imdb_actor, imdb_genre1, imdb_genre2, imdb_genre3, imdb_release);
                  ((ArrayList) bufferedItems[iGenre]).add(item);
                }
              }
            }
          } else if (eventType == XmlPullParser.END_TAG) {
            // End tags are matched in the same order as start tags, so the three special sections
            // are handled before the generic genre branch.
            String tag = parser.getName();
            // a closing genre tag appends a "more" entry pointing at the genre's url
            if (tag.equals("GenreNew")) {
              // A "more" row is added only when the section produced at least one item and its url
              // is non-empty. Its type is 6 if the last Item was type 1, and 7 otherwise. For
              // example, a last item of type 2, type 0, or no item at all (view still -1) all give
              // 7.
              if (firstItems.size() > 0 && sUrl != null && !sUrl.equals(""))
              {
                firstItems.add(new ListItem(view == 1 ? 6 : 7, 
                "__MORE__", getString(R.string.more), false, "", "",
                getString(R.string._new), sUrl, "", getString(R.string.more_hint), "", 0, false));
              }
            }
            else if (tag.equals("GenreAll")) {
              if (allItems.size() > 0 && sUrl != null && !sUrl.equals(""))
              {
                allItems.add(new ListItem(view == 1 ? 6 : 7, 
                "__MORE__", getString(R.string.more), false, "", "",
                getString(R.string.all), sUrl, "", getString(R.string.more_hint), "", 0, false));              
              }
            }
            else if (tag.equals("GenrePopular")) {
              if (popularItems.size() > 0 && sUrl != null && !sUrl.equals(""))
              {
                popularItems.add(new ListItem(view == 1 ? 6 : 7, 
                "__MORE__", getString(R.string.more), false, "", "",
                getString(R.string.popular), sUrl, "", getString(R.string.more_hint), "", 0, false));              
              }
            }
            else if (tag.startsWith("Genre")) {
              // The counter advances only on closing ordinary genre tags within the first 30. The
              // next genre start tag then writes into a fresh slot, and the special sections never
              // consume one.
              if (iGenre < 30) {
                // Uses the genre's own display name as the label of its "more" row, so the row
                // shows which section it continues.
                if (bufferedItems[iGenre].size() > 0 && sUrl != null && !sUrl.equals(""))
                {
                  ((ArrayList) bufferedItems[iGenre]).add(new ListItem(view == 1 ? 6 : 7, 
                  "__MORE__", getString(R.string.more), false, "", "",
                  genreNames[iGenre], sUrl, "", getString(R.string.more_hint), "", 0, false));
                }
                iGenre++;
              }
            }
          }
          // Advancing happens after handling each event, so the END_DOCUMENT check at the loop
          // head stops parsing once the whole string is consumed.
          eventType = parser.next();
        }
        
      } catch (Exception e) {
      }

      // Null is returned both after a full parse and after an exception, so callers cannot tell
      // the two apart from this value.
      return null;
    }
    
    /**
     * Runs on the UI thread when the task is cancelled, so the progress bar can be hidden directly
     * without runOnUiThread.
     */
    @Override
    protected void onCancelled (ArrayList<CacheEntry> result) {
      super.onCancelled();
      progressBar.setVisibility(View.INVISIBLE);
    }

        @Override
        protected void onPostExecute(ArrayList<CacheEntry> result)
        {
             // items, allSeriesItems and allCategories must already be non-null here, or clear()
             // throws a NullPointerException.
             items.clear();
             items.addAll(firstItems);
             allSeriesItems.clear();
             allSeriesItems.addAll(allItems);
             allCategories.clear();
             allCategories.addAll(popularItems);
             listAdapter.notifyDataSetChanged();
             allSeriesAdapter.notifyDataSetChanged();
             adapter.notifyDataSetChanged();


            // addAll copied the element references into the displayed lists, so emptying the
            // staged lists leaves what is on screen unchanged.
            firstItems.clear();
            allItems.clear();
            popularItems.clear();

            if (items.size() == 0) {
                findViewById(R.id.layoutSeriesNew).setVisibility(View.GONE);
                findViewById(R.id.layoutSeriesDetail).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.layoutSeriesNew).setVisibility(View.VISIBLE);
                findViewById(R.id.layoutSeriesDetail).setVisibility(View.VISIBLE);
            }

            if (allCategories.size() == 0) {
                findViewById(R.id.layoutSeriesPopular).setVisibility(View.GONE);
            }
            else {
                findViewById(R.id.layoutSeriesPopular).setVisibility(View.VISIBLE);
            }

            // Example: if bufferedItems[3] holds 5 items and genreBigView[3] is true, row 3 gets
            // an adapter configured (false, 1, false), its label shows genreNames[3] and its
            // container becomes visible; an empty row 4 has its container set to GONE.
            for (int i = 0; i < 30; i++) {
                // rows with buffered items are set up and shown, the rest are hidden
                if (bufferedItems[i] != null && bufferedItems[i].size() > 0) {
                    // Reusing the existing list keeps it the same object the row's adapter was
                    // built with.
                    if (extraRowItemLists[i] == null) {
                        extraRowItemLists[i] = new ArrayList<>();
                    } else {
                        extraRowItemLists[i].clear();
                    }

                    // The RecyclerView, its horizontal layout manager and the adapter are created
                    // only the first time a row has items; later loads reuse them.
                    if (extraRecyclers[i] == null) {
                        extraRecyclers[i] = findViewById(connectTimeouts[i]);
                        LinearLayoutManager layoutManager = new LinearLayoutManager(MainActivity.this);
                        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                        extraRecyclers[i].setLayoutManager(layoutManager);

                        // The raw List cast lets the VODItem list be passed where a ListItem list
                        // is expected; it is unchecked, so the element types are not verified at
                        // this point.
                        if (genreBigView[i] )
                            extraRowAdapters[i] = new ItemAdapter(MainActivity.this, (List<ListItem>) (List) extraRowItemLists[i], false, 1, false);
                        else
                            extraRowAdapters[i] = new ItemAdapter(MainActivity.this, (List<ListItem>) (List) extraRowItemLists[i], true);

                        extraRecyclers[i].setAdapter(extraRowAdapters[i]);
                    }

                    // Runs on every load, not only on creation, because a reused adapter may have
                    // been built with the other layout choice in an earlier load.
                    if (genreBigView[i])
                        extraRowAdapters[i].configure(false, 1, false);
                    else
                        extraRowAdapters[i].configure(true, 0, false);

                    if (i < 300) {
                        if (!selectionFlags[i]) {
                            flushPendingItems(i, genreBigView[i]);
                            selectionFlags[i] = true;
                        }
                    }

                    ((TextView) findViewById(positions[i])).setText(genreNames[i]);
                    findViewById(prebufferTimeouts[i]).setVisibility(View.VISIBLE);
                } else {
                    findViewById(prebufferTimeouts[i]).setVisibility(View.GONE);
                }
            }

            loadHistory2();

            // Focus goes to the main row first and falls back to the detail row; if both are
            // empty, no focus request is made.
            if (items.size() > 0 )
                leftRecycler.requestFocus();
            else if (allSeriesItems.size() > 0)
                detailRowView.requestFocus();

            // Hides the progress bar that onPreExecute made visible.
            progressBar.setVisibility(View.INVISIBLE);

            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);

           // Clearing and notifying before the load starts keeps the adapters from showing the
           // previous load's items while it runs.
           allSeriesItems.clear();
           allCategories.clear();
           items.clear();
           listAdapter.notifyDataSetChanged();
           allSeriesAdapter.notifyDataSetChanged();
           adapter.notifyDataSetChanged();


            for (int i = 0; i < 30; i++) {
                if (extraRowItemLists[i] != null)
                    extraRowItemLists[i].clear();

                if (bufferedItems[i] != null)
                    bufferedItems[i].clear();

                if (extraRowAdapters[i] != null)
                    extraRowAdapters[i].notifyDataSetChanged();

                // All 30 extra rows start hidden; onPostExecute shows again only those that get
                // buffered items.
                findViewById(prebufferTimeouts[i]).setVisibility(View.GONE);

                selectionFlags[i] = false;
            }
        }
  }
    /*
     * Fills a video catalog screen made of fixed sections (a main row, a detail row, a popular row)
     * and up to 30 extra horizontal rows, each with its own title label, container and RecyclerView.
     * ChannelBuffer runs a reload in AsyncTask order: onPreExecute empties every displayed list, hides
     * all extra rows and clears their flags on the UI thread; doInBackground runs off it;
     * onPostExecute copies the task's staged lists into the activity's lists and shows each section
     * only if it has items. The task and the activity share the list fields, the adapters bound to
     * them and the per-row arrays indexed 0 to 29.
     */

    ArrayList<String> labelList = new ArrayList<>();


    /*
     * Loads a catalogue of movie and series rows from one XML feed, then rebuilds the channel and
     * genre tables of the local database from a second XML feed. ItemLoadTask runs off the UI thread:
     * it fetches the first feed through appConfig.fetchContent, resets the activity's shared lists and
     * row flags, and sorts each item into a per-section list or into one of the 15 pendingItems slots,
     * adding a trailing "more" entry where a section carries a url. It then fetches the channel feed
     * and, unless isBrazilLoaded is set during that fetch, deletes and refills iptvlist and genreseq
     * inside one transaction, sending numbers through sqlNumber and text through
     * DatabaseUtils.sqlEscapeString. ClearCacheTask empties Glide's memory cache on the UI thread and
     * its disk cache in the background while progressDialog is shown. Exceptions in either task are
     * caught and end that stage without any message.
     */

	ArrayList<String> listNames = new ArrayList<String>();
	boolean adsLoaded;

	/**
	 * Turns a text attribute into a bare numeric literal for concatenated SQL: it tries a long
	 * first, so " 0042 " gives "42", and falls back to a double, so "3.50" gives "3.5" and "1e3"
	 * gives "1000.0". NaN and Infinity are rejected because they would not read as numbers in SQL,
	 * and non-numeric text such as "abc" throws NumberFormatException from parseDouble. Both
	 * exceptions reach the caller. A null value gives the unquoted word null, which SQL stores as
	 * NULL.
	 */
	private static String sqlNumber(String value) {
		if (value == null) {
			return "null";
		}
		// Trimming first lets padded attributes such as " 7" parse as numbers.
		String trimmed = value.trim();
		try {
			return String.valueOf(Long.parseLong(trimmed));
		} catch (NumberFormatException e) {
			double number = Double.parseDouble(trimmed);
			if (Double.isNaN(number) || Double.isInfinite(number)) {
				throw new NumberFormatException(value);
			}
			return String.valueOf(number);
		}
	}

	// Loads the home screen sections (HOT, new movies and series, popular, recommended and the
	// Trend rows) from the VOD XML, then refreshes the IPTV channel list and genre order in the database.
	class ItemLoadTask extends AsyncTask<String, Void, ArrayList<CacheEntry>> {

		/**
		 * Set to true once the first feed has been fetched, before any parsing.
		 */
		boolean loaded = false;

		/**
		 * Collected rows: HOT fills hotList, NewMovie fills newMovieList, NewSeries fills
		 * detailList, Popular fills extraList and Recommend fills recentList. They belong to this
		 * task instance, so each run starts from empty lists.
		 */
		ArrayList<ListItem> hotList = new ArrayList<ListItem>();
		ArrayList<ListItem> newMovieList = new ArrayList<ListItem>();
		ArrayList<ListItem> detailList = new ArrayList<ListItem>();
		ArrayList<ListItem> extraList = new ArrayList<ListItem>();
		ArrayList<ListItem> recentList = new ArrayList<ListItem>();

		/**
		 * Per Trend row: the localized title, whether view is "big", and whether viewopt contains
		 * "#showRank,". All three are indexed by the Trend number, like pendingItems.
		 */
		String[] titleTexts = new String[MAX_ROW];
		boolean[] rowFlags = new boolean[MAX_ROW];
		boolean[] rowShown = new boolean[MAX_ROW];

		@Override
		protected ArrayList<CacheEntry> doInBackground(String... params) {

			long startTime = SystemClock.elapsedRealtime();
			String target = params[0];

			// doInBackground runs on a worker thread, so the progress bar is made visible through
			// runOnUiThread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);

				}
			});
			// Everything up to the first feed's catch is one try: any exception, including a
			// failed fetch or a bad attribute, stops the catalogue parse where it is, keeps
			// whatever rows were collected, and moves on to the channel feed.
			try {
				detailsShown = false;
				String xmlData = loadApiContent(target);
				xmlData = rewriteApiUrl(xmlData);

				adsLoaded = false;

				loaded = true;
				// The shared lists are emptied before parsing, so the history filters below only
				// see what these lists hold at that moment.
				history.clear();
				favNames.clear();
				listNames.clear();
				historyList.clear();
				playlist.clear();

				// Empties existing Trend lists in place rather than replacing them, and clears
				// flags for all 15 rows.
				for (int i = 0; i < MAX_ROW; i++) {
					if (pendingItems[i] != null) {
						pendingItems[i].clear();
					}
					loadingState[i] = false;
				}

				// channelnew holds this feed's new movies and series, which the home-screen channel
				// (SynchronizeChannelJobService) and a channel link's lookup in DetailLoadTask read.
				appConfig.authWriteDb.execSQL("delete from channelnew");
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(xmlData));
				ListItem item;
				String tagName, temp;
				int mType;

				// Parser state carried between events: section is set by the most recent section
				// start tag and decides where each Item goes, and url is that section's url
				// attribute, read again at the section's end tag to build the "more" entry.
				// position is the current Trend index.
				String section = null, url = "";
				int position = 0;

				String file, name, subtitle, plot, urlMap, imdbAverage, imdbGenre, imdbDirector, imdbActor,
						imdbRelease, itemUrl;
				Boolean lock = false;

				// Pull loop: only START_TAG and END_TAG events are handled, and text and other
				// events are skipped.
				for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
						.next()) {
					if (eventType == XmlPullParser.START_TAG) {

						tagName = parser.getName();

						// Each section tag switches section and records its url. Item tags never
						// overwrite url, because they read theirs into itemUrl.
						if (tagName.equals("HOT")) {
							section = "HOT";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.equals("NewMovie")) {
							section = "NewMovie";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.equals("NewSeries")) {
							section = "NewSeries";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.equals("Popular")) {
							section = "Popular";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.equals("Recommend")) {
							section = "Recommend";

							url = parser.getAttributeValue(null, "url");
						} else if (tagName.startsWith("Trend")) {

							// The index is the tag name with "Trend" removed, so "Trend3" gives 3.
							// A bare "Trend" gives an empty string, which parseInt rejects, and
							// that ends the catalogue parse through the outer catch.
							position = Integer.parseInt(tagName.replace("Trend", ""));

							section = "Trend";

							// pendingItems, titleTexts and the row flags have 15 slots, so Trend
							// rows numbered 15 or higher still switch section but their attributes
							// and items are skipped by this and the matching item guards.
							if (position < MAX_ROW) {

								temp = parser.getAttributeValue(null, "title");

								url = parser.getAttributeValue(null, "url");

								String temp1 = parser.getAttributeValue(null, "view");
								String temp2 = parser.getAttributeValue(null, "viewopt");

								// The slot is emptied first and a new list is only made after the
								// title is resolved, so a repeated Trend tag with the same number
								// drops the items gathered before it.
								pendingItems[position] = null;

								rowFlags[position] = false;
								// rowFlags is true only for view exactly "big". rowShown is true
								// when viewopt contains "#showRank," anywhere, for example
								// "#showRank,#x," but not "#showRank" without the comma.
								if (temp1.equals("big")) {
									rowFlags[position] = true;
								}
								rowShown[position] = false;
								if (temp2.contains("#showRank,")) {
									rowShown[position] = true;
								}

								// Only the bare language code is used for lookup, for example "en"
								// or "pt", without the country part.
								String Lan = Locale.getDefault().getLanguage();

								// the row title is a JSON object keyed by language code
								JSONParser parser1 = new JSONParser();
								parser1.reset();
								JSONObject obj = (JSONObject) parser1.parse(temp);

								// Example: title {"en":"Top","default":"Popular"} gives "Top" on
								// an English device and "Popular" on any language the object does
								// not list.
								if (obj.get(Lan) != null) {
									titleTexts[position] = obj.get(Lan).toString();
								} else {
									titleTexts[position] = obj.get("default").toString();
								}

								pendingItems[position] = new ArrayList<ListItem>();
							}

						} else if (tagName.equals("Config")) {

							temp = parser.getAttributeValue(null, "ua");
							if (temp != null && temp.isEmpty() == false) {
								MyApplicationMain.setUserAgent(temp);
							}

							temp = parser.getAttributeValue(null, "ads_url_main");
							if (temp != null) {
								IptvAuthManager.prefsEditor.putString("ads_url_main", temp);
								IptvAuthManager.prefsEditor.commit();
							}

							temp = parser.getAttributeValue(null, "ads_url_text");
							if (temp != null) {
								IptvAuthManager.prefsEditor.putString("ads_url_main_text", temp);
								IptvAuthManager.prefsEditor.commit();
							}

						} else if (tagName.equals("Item")) {
							// Inside HOT, types 0, 1, 2 and 5 become rows and any other type is
							// ignored. Unlike NewMovie and NewSeries, HOT items are not filtered
							// against history.
							if (section.equals("HOT")) {
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));

								if (mType == 0) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									// lock is true only when the attribute is exactly "1"; "0",
									// "true" or any other value gives false.
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									// The comma list gives at most three genres, with missing ones
									// left empty. For example "Drama,Action" gives genre1 "Drama",
									// genre2 "Action" and genre3 "", and any fourth genre is
									// dropped.
									String[] genres = imdbGenre.split(",");

									// year is always passed to setMovieInfo as an empty string;
									// the release attribute goes in separately as imdbRelease.
									String year = "";

									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									// Type 0 rows carry subtitle, urlmap and the rating in the
									// constructor, while types 1 and 2 below pass the name twice
									// together with their own url instead.
									item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
											imdbAverage, 0, false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									hotList.add(item);

								} else if (mType == 1) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");

									String year = "";
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
											false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									hotList.add(item);

								} else if (mType == 2) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");

									String year = "";
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
											false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									hotList.add(item);

								} else if (mType == 5) {
									// Type 5 rows are only built when
									// MyApplicationMain.isIptvFlagSet() is true; otherwise the
									// item is skipped.
									if (MyApplicationMain.isIptvFlagSet()) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										String title = parser.getAttributeValue(null, "title");
										title += "\n";
										String descr = parser.getAttributeValue(null, "descr");
										// The description shown for this row is the title on its
										// own line followed by descr, for example "Live\nEvening
										// news".
										plot = title + descr;

										imdbGenre = parser.getAttributeValue(null, "imdb_genre");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										item = new ListItem(5, file, name, false, "", "", "", "", "", plot, "", 0,
												false);
										item.setMovieInfo("", "", "", "", genre1, genre2, genre3, "");
										hotList.add(item);
									}
								}

							} else if (section.equals("NewMovie")) {
								// NewMovie only takes type 0 here; type 20 entries arrive as
								// ItemAds tags and are handled further down.
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 0) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									// A movie whose file is already in history is left out of the
									// row.
									if (!history.contains(file)) {
										item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
												imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										newMovieList.add(item);
									}
									appConfig.authWriteDb.execSQL("insert or replace into channelnew(mid,title,genre,srt,pg,urlmap,movie) values(?,?,?,?,?,?,1)",
											new Object[]{file, name, genre1, subtitle, lock ? 1 : 0, urlMap});

								}
							} else if (section.equals("NewSeries")) {
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								// NewSeries takes types 1 and 2, both into detailList and both
								// filtered by history; type 1 also passes the rating to the
								// constructor while type 2 does not.
								if (mType == 1) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");

									String year = "";
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									if (!history.contains(file)) {
										item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "",
												imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										detailList.add(item);
									}
									appConfig.authWriteDb.execSQL("insert or replace into channelnew(mid,title,genre,genreUrl,pg,movie) values(?,?,?,?,?,?)",
											new Object[]{file, name, genre1, itemUrl, lock ? 1 : 0, mType == 1 ? 0 : 2});

								} else if (mType == 2) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");

									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									if (!history.contains(file)) {
										item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										detailList.add(item);
									}
									appConfig.authWriteDb.execSQL("insert or replace into channelnew(mid,title,genre,genreUrl,pg,movie) values(?,?,?,?,?,?)",
											new Object[]{file, name, genre1, itemUrl, lock ? 1 : 0, mType == 1 ? 0 : 2});

								}
							} else if (section.equals("Popular")) {
								// Popular takes types 0, 1 and 2 with no history filter.
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 0) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");

									String year = "";
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
											imdbAverage, 0, false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									extraList.add(item);
								} else if (mType == 1) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
											false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									extraList.add(item);

								} else if (mType == 2) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
											false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									extraList.add(item);

								}
							} else if (section.equals("Recommend")) {
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 0) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									// Recommend filters against historyList, not history, for all
									// three types.
									if (!historyList.contains(file)) {
										item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
												imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										recentList.add(item);
									}

								} else if (mType == 1) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");

									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									if (!historyList.contains(file)) {
										item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										recentList.add(item);
									}

								} else if (mType == 2) {

									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									itemUrl = parser.getAttributeValue(null, "url");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									String year = "";

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									if (!historyList.contains(file)) {
										item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										recentList.add(item);
									}

								}
							} else if (section.equals("Trend")) {

								// Items in a Trend row numbered 15 or higher are dropped here,
								// since that row has no slot.
								if (position < MAX_ROW) {

									mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
									// The raw ArrayList cast below lets ListItem objects go into a
									// slot declared as a list of VODItem, so code reading
									// pendingItems must expect ListItem elements.
									if (mType == 0) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										lock = parser.getAttributeValue(null, "lock").equals("1");
										subtitle = parser.getAttributeValue(null, "subtitle");
										urlMap = parser.getAttributeValue(null, "urlmap");
										imdbAverage = parser.getAttributeValue(null, "imdb_average");
										imdbGenre = parser.getAttributeValue(null, "imdb_genre");
										imdbDirector = parser.getAttributeValue(null, "imdb_director");
										imdbActor = parser.getAttributeValue(null, "imdb_actor");
										imdbRelease = parser.getAttributeValue(null, "imdb_release");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										String year = "";
										item = new ListItem(0, file, name, lock, subtitle, urlMap, "", "", "", "",
												imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										((ArrayList) pendingItems[position]).add(item);
									} else if (mType == 1) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										lock = parser.getAttributeValue(null, "lock").equals("1");
										itemUrl = parser.getAttributeValue(null, "url");
										imdbAverage = parser.getAttributeValue(null, "imdb_average");
										imdbGenre = parser.getAttributeValue(null, "imdb_genre");
										imdbDirector = parser.getAttributeValue(null, "imdb_director");
										imdbActor = parser.getAttributeValue(null, "imdb_actor");
										imdbRelease = parser.getAttributeValue(null, "imdb_release");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										String year = "";
										item = new ListItem(1, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										((ArrayList) pendingItems[position]).add(item);
									} else if (mType == 2) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										lock = parser.getAttributeValue(null, "lock").equals("1");
										itemUrl = parser.getAttributeValue(null, "url");
										imdbAverage = parser.getAttributeValue(null, "imdb_average");
										imdbGenre = parser.getAttributeValue(null, "imdb_genre");
										imdbDirector = parser.getAttributeValue(null, "imdb_director");
										imdbActor = parser.getAttributeValue(null, "imdb_actor");
										imdbRelease = parser.getAttributeValue(null, "imdb_release");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										String year = "";
										item = new ListItem(2, file, name, lock, "", "", name, itemUrl, "", "", "", 0,
												false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										((ArrayList) pendingItems[position]).add(item);
									}
								}
							}
						} else if (tagName.equals("ItemAds")) {
							// ad entries (type 20) are shown inside the HOT, NewMovie and Trend rows
							if (section.equals("HOT")) {
								// Only type 20 is taken from ItemAds. These rows keep both urlmap
								// and their own url, and go into the same list as ordinary items
								// in document order.
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 20) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");
									itemUrl = parser.getAttributeValue(null, "url");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									String year = "";
									item = new ListItem(20, file, name, lock, subtitle, urlMap, "", itemUrl, "", "",
											imdbAverage, 0, false);
									item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
											genre3, imdbRelease);
									hotList.add(item);
								}
							} else if (section.equals("NewMovie")) {
								mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
								if (mType == 20) {
									file = parser.getAttributeValue(null, "file");
									name = parser.getAttributeValue(null, "name");
									lock = parser.getAttributeValue(null, "lock").equals("1");
									subtitle = parser.getAttributeValue(null, "subtitle");
									urlMap = parser.getAttributeValue(null, "urlmap");
									imdbAverage = parser.getAttributeValue(null, "imdb_average");
									imdbGenre = parser.getAttributeValue(null, "imdb_genre");
									imdbDirector = parser.getAttributeValue(null, "imdb_director");
									imdbActor = parser.getAttributeValue(null, "imdb_actor");
									imdbRelease = parser.getAttributeValue(null, "imdb_release");
									itemUrl = parser.getAttributeValue(null, "url");

									String[] genres = imdbGenre.split(",");
									String genre1, genre2, genre3;

									genre1 = (genres.length > 0) ? genres[0] : "";
									genre2 = (genres.length > 1) ? genres[1] : "";
									genre3 = (genres.length > 2) ? genres[2] : "";

									String year = "";
									// Ad rows in NewMovie pass through the same history filter as
									// its movies, while HOT and Trend ad rows do not.
									if (!history.contains(file)) {
										item = new ListItem(20, file, name, lock, subtitle, urlMap, "", itemUrl, "",
												"", imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										newMovieList.add(item);
									}
								}
							} else if (section.equals("Trend")) {
								// Same 15-slot guard as Trend items.
								if (position < MAX_ROW) {
									mType = Integer.parseInt(parser.getAttributeValue(null, "type"));
									if (mType == 20) {
										file = parser.getAttributeValue(null, "file");
										name = parser.getAttributeValue(null, "name");
										lock = parser.getAttributeValue(null, "lock").equals("1");
										subtitle = parser.getAttributeValue(null, "subtitle");
										urlMap = parser.getAttributeValue(null, "urlmap");
										imdbAverage = parser.getAttributeValue(null, "imdb_average");
										imdbGenre = parser.getAttributeValue(null, "imdb_genre");
										imdbDirector = parser.getAttributeValue(null, "imdb_director");
										imdbActor = parser.getAttributeValue(null, "imdb_actor");
										imdbRelease = parser.getAttributeValue(null, "imdb_release");
										itemUrl = parser.getAttributeValue(null, "url");

										String[] genres = imdbGenre.split(",");
										String genre1, genre2, genre3;

										genre1 = (genres.length > 0) ? genres[0] : "";
										genre2 = (genres.length > 1) ? genres[1] : "";
										genre3 = (genres.length > 2) ? genres[2] : "";

										String year = "";
										item = new ListItem(20, file, name, lock, subtitle, urlMap, "", itemUrl, "",
												"", imdbAverage, 0, false);
										item.setMovieInfo(year, imdbAverage, imdbDirector, imdbActor, genre1, genre2,
												genre3, imdbRelease);
										((ArrayList) pendingItems[position]).add(item);
									}
								}
							}
						}
					} else if (eventType == XmlPullParser.END_TAG) {
						// Closing a section tag appends a "more" entry to that section's list,
						// except for HOT.
						tagName = parser.getName();

						if (tagName.equals("HOT")) {
							// the HOT row gets no "more" entry
						} else if (tagName.equals("NewMovie")) {
							// The entry is added only when the section produced at least one row
							// and its url attribute was present and not empty. An empty section
							// therefore gets no lone "more" row.
							if (newMovieList.size() > 0) {

								if (url != null) {
									if (!url.equals("")) {
										// The "more" entry uses the fixed file "__MORE__" and
										// carries the section url. NewMovie, Popular, Recommend
										// and Trend rows use type 8, while NewSeries below uses
										// type 6.
										newMovieList.add(new ListItem(8, "__MORE__", getString(R.string.more),
												false, "", "", getString(R.string._new), url, "",
												getString(R.string.more_hint), "", 0, false));
									}
								}
							}
						} else if (tagName.equals("NewSeries")) {
							if (detailList.size() > 0) {
								if (url != null) {
									if (!url.equals("")) {
										detailList.add(new ListItem(6, "__MORE__", getString(R.string.more), false, "",
												"", getString(R.string._new_series), url, "",
												getString(R.string.more_hint), "", 0, false));
									}
								}
							}

						} else if (tagName.equals("Popular")) {
							if (extraList.size() > 0) {
								if (url != null) {
									if (!url.equals("")) {
										extraList.add(new ListItem(8, "__MORE__", getString(R.string.more), false, "",
												"", getString(R.string.popular), url, "",
												getString(R.string.more_hint), "", 0, false));
									}
								}
							}

						} else if (tagName.equals("Recommend")) {
							if (recentList.size() > 0) {
								if (url != null) {
									if (!url.equals("")) {
										recentList.add(new ListItem(8, "__MORE__", getString(R.string.more), false, "",
												"", getString(R.string.recommend), url, "",
												getString(R.string.more_hint), "", 0, false));
									}
								}
							}
						} else if (tagName.startsWith("Trend")) {

							// position still holds the number from this Trend's start tag, so the
							// entry lands in the same slot whose list was created there.
							if (position < MAX_ROW) {

								// The list's title is reused as the label of the "more" entry, so
								// the entry carries the row's localized heading.
								if (pendingItems[position].size() > 0) {
									if (url != null) {
										if (!url.equals("")) {
											((ArrayList) pendingItems[position])
													.add(new ListItem(8, "__MORE__", getString(R.string.more), false,
															"", "", titleTexts[position], url, "",
															getString(R.string.more_hint), "", 0, false));
										}
									}
								}
							}

						}
					}
				}

			} catch (Exception e) {

			}

			// The channel feed is fetched whether or not the catalogue parse succeeded.
			String xmlUrl = AuthManager.primaryServerUrl + "/iptv/ATHIPTV_brazil.xml.gz";

			IptvAuthManager iptvService = MyApplicationMain.getIptvService();

			String xmlData1;
			try {
				// The flag is cleared before the fetch, so only something that happens during
				// fetchContent or rewriteApiUrl can turn it on for this run.
				isBrazilLoaded = false;
				xmlData1 = loadApiContent(xmlUrl);
				xmlData1 = rewriteApiUrl(xmlData1);

				// when the flag is set during the fetch, only the ad entry is read and the database is left as is
				if (isBrazilLoaded) {
					XmlPullParser parser1 = Xml.newPullParser();
					parser1.setInput(new StringReader(xmlData1));

					String section1 = "";
					for (int eventType = parser1.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser1
							.next()) {
						if (eventType == XmlPullParser.START_TAG) {
							String tagName1 = parser1.getName();
							if (tagName1.equals("IPTVList")) {
								section1 = "IPTVList";
							} else if (tagName1.equals("ItemAds") && section1.equals("IPTVList")) {
								// When the flag is set, these fields take the first ItemAds found
								// inside IPTVList, and the return below stops at that entry.
								iptvService.adConfig.url = parser1.getAttributeValue(null, "url");
								iptvService.adConfig.genre = parser1.getAttributeValue(null, "genre");
								iptvService.adConfig.id = parser1.getAttributeValue(null, "id");
								iptvService.adConfig.num = parser1.getAttributeValue(null, "num");
								iptvService.adConfig.name = parser1.getAttributeValue(null, "name");

								return null;
							}
						}
					}
					// Without an ItemAds entry the task still returns here, so in this case the
					// database is never touched.
					return null;
				}
			} catch (Exception e) {
				// A failed fetch or parse of the channel feed returns before the transaction, so
				// iptvlist and genreseq keep their previous contents.
				return null;
			}

			// The inner finally always commits and sets dbUpdated, and the outer catch swallows
			// any exception. If an item breaks the parse, the deletes and the rows inserted before
			// it are therefore committed, and the tables are left partly filled.
			try {
				try {
					// The deletes and all inserts run inside one transaction, which speeds up the
					// many single-row statements and makes them visible together at COMMIT.
					IptvAuthManager.prefDb.execSQL("BEGIN TRANSACTION;");

					// Both tables are emptied before the refill, so channels or genres missing
					// from the new feed disappear.
					IptvAuthManager.prefDb.execSQL("delete from iptvlist");
					IptvAuthManager.prefDb.execSQL("delete from genreseq");

					XmlPullParser parser2 = Xml.newPullParser();
					parser2.setInput(new StringReader(xmlData1));

					String section2 = null;

					// Raw, unescaped genre names seen in IPTVList items. A GenreSeq entry is only
					// stored for a name in this list, so the feed must list IPTVList items before
					// GenreSeq for any order to be kept.
					ArrayList<String> genreNames = new ArrayList<String>();

					for (int eventType = parser2.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser2
							.next()) {
						if (eventType == XmlPullParser.START_TAG) {
							String tagName2 = parser2.getName();

							// section2 decides how a later Item is read; an Item before any of
							// these tags finds section2 still null.
							if (tagName2.equals("IPTVList")) {
								section2 = "IPTVList";
							} else if (tagName2.equals("Info")) {
								section2 = "Info";
								// When Info carries ts, it is passed to iptvService.setTimestamp.
								String ts = parser2.getAttributeValue(null, "ts");
								if (ts != null)
									iptvService.setTimestamp(ts);
							} else if (tagName2.equals("GenreSeq")) {
								section2 = "GenreSeq";
							} else if (tagName2.equals("Item")) {
								// The pb, num, ts_duration and ts_count attributes are required: a
								// missing one or a non-number throws and ends the refill at this
								// item.
								if (section2.equals("IPTVList")) {
									String id = parser2.getAttributeValue(null, "id");
									String genre1 = parser2.getAttributeValue(null, "genre");
									String title = parser2.getAttributeValue(null, "name");
									String url = parser2.getAttributeValue(null, "url");
									String pg = parser2.getAttributeValue(null, "pg");
									String q = parser2.getAttributeValue(null, "q");
									String snap = parser2.getAttributeValue(null, "snap");
									String category = parser2.getAttributeValue(null, "cat");
									String sPlayback = parser2.getAttributeValue(null, "pb");
									// Only "1" gives playback 1; every other value gives 0.
									int ipPlayback = sPlayback.equals("1") ? 1 : 0;
									String sc = parser2.getAttributeValue(null, "sc");
									int num = Integer.parseInt(parser2.getAttributeValue(null, "num"));
									int ts_duration = Integer
											.parseInt(parser2.getAttributeValue(null, "ts_duration"));
									int ts_count = Integer.parseInt(parser2.getAttributeValue(null, "ts_count"));

									// pg and q go into the SQL unquoted, so they must be numbers
									// or absent; absent gives NULL, and text such as "high" throws
									// and ends the refill.
									pg = sqlNumber(pg);
									q = sqlNumber(q);

									// sqlEscapeString wraps each value in single quotes and
									// doubles any quote inside, so a title such as O'Brien becomes
									// 'O''Brien'.
									category = DatabaseUtils.sqlEscapeString(category);
									sc = DatabaseUtils.sqlEscapeString(sc);
									String[] genreList = genre1.split(",");
									snap = DatabaseUtils.sqlEscapeString(snap);
									id = DatabaseUtils.sqlEscapeString(id);
									title = DatabaseUtils.sqlEscapeString(title);
									// String.valueOf turns a missing url into the text "null", so
									// it is stored as a quoted string rather than SQL NULL.
									url = DatabaseUtils.sqlEscapeString(String.valueOf(url));

									// The item's genre list is split on commas, and one iptvlist
									// row and one genreseq row are written per genre. For example,
									// genre "News,Sports" stores the channel twice, once under
									// each genre.
									for (int j = 0; j < genreList.length; j++) {
										String genre2 = DatabaseUtils.sqlEscapeString(genreList[j]);
										IptvAuthManager.prefDb.execSQL(
												"insert into iptvlist(mid,genre,title,url,pglock,quality,snap,category,playback,sc,num,ts_duration,ts_count) values("
														+ id + "," + genre2 + "," + title + "," + url + "," + pg + ","
														+ q + "," + snap + "," + category + "," + ipPlayback + "," + sc
														+ "," + num + "," + ts_duration + "," + ts_count + ")");
										// This genreseq row has no seq. An INSERT OR REPLACE only
										// replaces an existing row when the table's key conflicts,
										// and a later GenreSeq entry for the same genre can then
										// add the order.
										IptvAuthManager.prefDb.execSQL(
												"insert or replace into genreseq(genre,category,pglock) values("
														+ genre2 + "," + category + "," + pg + ")");
										// The raw name is kept rather than the escaped genre2,
										// because GenreSeq names are compared before escaping.
										if (genreNames.contains(genreList[j]) == false) {
											genreNames.add(genreList[j]);
										}
									}

								} else if (section2.equals("GenreSeq")) {
									String genre = parser2.getAttributeValue(null, "name");
									String seq = parser2.getAttributeValue(null, "seq");
									String sc = parser2.getAttributeValue(null, "cat");
									// A missing pg defaults to "0", while seq has no default, so a
									// GenreSeq entry without seq stores NULL through sqlNumber.
									String pg = parser2.getAttributeValue(null, "pg") != null
											? parser2.getAttributeValue(null, "pg")
											: "0";
									sc = DatabaseUtils.sqlEscapeString(sc);
									seq = sqlNumber(seq);
									pg = sqlNumber(pg);

									// The lookup uses the raw name, so escaping has to come after
									// the check; GenreSeq entries for genres with no channel are
									// dropped.
									if (genreNames.contains(genre)) {
										genre = DatabaseUtils.sqlEscapeString(genre);

										IptvAuthManager.prefDb
												.execSQL("insert or replace into genreseq(genre,seq,category,pglock) values("
														+ genre + "," + seq + "," + sc + "," + pg + ");");
									}
								}
							} else if (tagName2.equals("ItemAds") && section2.equals("IPTVList")) {
								// When the transaction path runs, each ItemAds inside IPTVList
								// overwrites these fields, so the last one in the feed wins.
								iptvService.adConfig.url = parser2.getAttributeValue(null, "url");
								iptvService.adConfig.genre = parser2.getAttributeValue(null, "genre");
								iptvService.adConfig.id = parser2.getAttributeValue(null, "id");
								iptvService.adConfig.num = parser2.getAttributeValue(null, "num");
								iptvService.adConfig.name = parser2.getAttributeValue(null, "name");

							}

						}

					}

				} finally {
					// COMMIT runs even after an exception, which closes the transaction opened
					// above instead of leaving it open on the shared database.
					IptvAuthManager.prefDb.execSQL("COMMIT;");
					dbUpdated = true;
				}
			} catch (Exception e) {

			}

			// Every path returns null, so the result passed on to onPostExecute carries no data;
			// callers must read the lists and database instead.
			return null;
		}

        @Override
        protected void onCancelled(ArrayList<CacheEntry> arrayList) {
            super.onCancelled();
            // Hides the progress bar when the task is cancelled, because onPostExecute will not
            // run to hide it.
            MainActivity.this.progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<CacheEntry> arrayList) {
            if (this.loaded) {
                // The activity's lists are cleared and refilled in place rather than replaced,
                // because each adapter keeps a reference to its own list object.
                MainActivity.this.categories2.clear();
                MainActivity.this.itemsSecond.clear();
                MainActivity.this.channelList.clear();
                MainActivity.this.genresList.clear();
                MainActivity.this.favoritesList.clear();
                MainActivity.this.categories2.addAll(this.hotList);
                MainActivity.this.adapterFirst.notifyDataSetChanged();
                MainActivity.this.itemsSecond.addAll(this.newMovieList);
                MainActivity.this.adapterSecond.notifyDataSetChanged();
                MainActivity.this.channelList.addAll(this.detailList);
                MainActivity.this.adapterThird.notifyDataSetChanged();
                MainActivity.this.genresList.addAll(this.extraList);
                MainActivity.this.adapterFifth.notifyDataSetChanged();
                MainActivity.this.favoritesList.addAll(this.recentList);
                MainActivity.this.adapterSixth.notifyDataSetChanged();
                // Empties the staging lists once their contents are published, so a later run of
                // this task starts from nothing.
                this.hotList.clear();
                this.newMovieList.clear();
                this.detailList.clear();
                this.extraList.clear();
                this.recentList.clear();
                // The popular and recommend sections
                // collapse entirely when their lists are empty.
                if (MainActivity.this.genresList.size() > 0) {
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNewPopular).setVisibility(View.VISIBLE);
                } else {
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNewPopular).setVisibility(View.GONE);
                }
                if (MainActivity.this.favoritesList.size() > 0) {
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNewRecommend).setVisibility(View.VISIBLE);
                } else {
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNewRecommend).setVisibility(View.GONE);
                }
                // Each of the 15 rows is handled on its own. Rows with no extra items keep their
                // previous views and visibility.
                for (int i2 = 0; i2 < MAX_ROW; i2++) {
                    if (MainActivity.this.pendingItems[i2] != null && MainActivity.this.pendingItems[i2].size() > 0) {
                        // The items list is created once and then reused by clearing, because the
                        // adapter built below holds this same list instance.
                        if (MainActivity.this.itemLists[i2] == null) {
                            MainActivity.this.itemLists[i2] = new ArrayList<>();
                        } else {
                            MainActivity.this.itemLists[i2].clear();
                        }
                        // The RecyclerView and its adapter are built lazily on the first run that
                        // has data for this row. Later runs reuse them.
                        if (MainActivity.this.rowViews[i2] == null) {
                            MainActivity.this.rowViews[i2] = (RecyclerView) MainActivity.this.findViewById(MainActivity.this.trendRecyclerIds[i2]);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.this);
                            // Each row scrolls sideways.
                            linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
                            MainActivity.this.rowViews[i2].setLayoutManager(linearLayoutManager);
                            // When rowFlags is true the adapter is built with false and 1, otherwise
                            // with true and 0. rowShown is passed as the last argument either way.
                            if (this.rowFlags[i2]) {
                                MainActivity mainActivity = MainActivity.this;
                                mainActivity.adapters[i2] = new ItemAdapter(mainActivity, (List<ListItem>) (List) mainActivity.itemLists[i2], false, 1, this.rowShown[i2]);
                            } else {
                                adapters[i2] = new ItemAdapter(MainActivity.this, (List<ListItem>) (List) itemLists[i2], true, 0, this.rowShown[i2]);
                            }
                            MainActivity.this.rowViews[i2].setAdapter(MainActivity.this.adapters[i2]);
                        }
                        // The mode is applied again on every run, because an adapter built on an
                        // earlier run would otherwise keep the flags from that run.
                        if (this.rowFlags[i2]) {
                            MainActivity.this.adapters[i2].configure(false, 1, this.rowShown[i2]);
                        } else {
                            MainActivity.this.adapters[i2].configure(true, 0, this.rowShown[i2]);
                        }
                        if (i2 < 300) {
                            // loadingState makes appendPendingItems run once per row, even if this
                            // task completes several times.
                            if (!MainActivity.this.loadingState[i2]) {
                                MainActivity.this.appendPendingItems(i2);
                                MainActivity.this.loadingState[i2] = true;
                            }
                        }
                        ((TextView) MainActivity.this.findViewById(MainActivity.this.trendTitleIds[i2])).setText(this.titleTexts[i2]);
                        // The row's container is made visible only after its title has been set.
                        MainActivity.this.findViewById(MainActivity.this.trendIds[i2]).setVisibility(View.VISIBLE);
                    }
                }
                // The help popup appears at most once: it is shown only while the show_popuphelp
                // preference is true, and that preference is then stored as false.
                if (!MyApplicationMain.isIptvFlagSet()) {
                    if (AuthManager.sharedPrefs.getBoolean("show_popuphelp", true)) {
                        MainActivity.this.helpPopup.setOutsideTouchable(true);
                        MainActivity.this.helpPopup.setFocusable(true);
                        MainActivity.this.helpPopup.getContentView().setFocusable(true);
                        MainActivity.this.helpPopup.getContentView().setFocusableInTouchMode(true);
                        MainActivity.this.helpPopup.showAtLocation(MainActivity.this.letterList, Gravity.CENTER, 0, 0);
                        // commit writes the preference synchronously before the callback
                        // continues.
                        AuthManager.prefsEditor.putBoolean("show_popuphelp", false);
                        AuthManager.prefsEditor.commit();
                    }
                }
                // pendingRunnable2 runs one second after the rows are published, and adsLoaded is
                // then set to true.
                MainActivity.this.handler.postDelayed(MainActivity.this.pendingRunnable2, 1000L);
                MainActivity.this.adsLoaded = true;
                // DetailLoadTask looks a pending deep-link title up in channelnew when it ends.
                if (!MainActivity.this.lastValue.equals("")) {
                    MainActivity.this.detailLoadTask = MainActivity.this.new DetailLoadTask();
                    MainActivity.this.detailLoadTask.execute(AuthManager.primaryServerUrl + "/vod/xml-list-android2/vodmovhd-home.xml.gz");
                }
            }
            // History and favourites are reloaded on every completion, even when loaded is false.
            MainActivity.this.loadHistory();
            MainActivity.this.loadFavorites();
            // Focus goes to the first non-empty list in order: the hot row, then the new row. If
            // both are empty, focus is left unchanged.
            if (MainActivity.this.categories2.size() > 0) {
                MainActivity.this.hotList.requestFocus();
            } else if (MainActivity.this.itemsSecond.size() > 0) {
                MainActivity.this.newList.requestFocus();
            }
            MainActivity.this.progressBar.setVisibility(View.INVISIBLE);
            // -16777216 is 0xFF000000 as a signed int, which is opaque black in Android's ARGB
            // format.
            MainActivity.this.getWindow().setBackgroundDrawable(new ColorDrawable(-16777216));
            MainActivity.this.progressBar.setBackgroundResource(com.jaltavan.iptvauth.R.drawable.progress_white_border);
            MainActivity.this.showAdBanner(true);
            super.onPostExecute(arrayList);
        }

        @Override
        protected void onPreExecute() {
            // The bar is hidden again in onPostExecute or onCancelled.
            MainActivity.this.progressBar.setVisibility(View.VISIBLE);
        }
	}
    /*
     * Runs a video-on-demand browse screen with rows of poster lists, a genre list and a movie list,
     * all filled by background AsyncTasks. GenreLoadTask fetches an XML catalogue, rewrites the
     * genreinfo and movie tables inside one transaction, and returns the genres whose pg does not
     * exceed activeSectionId. On a forced reload its post step starts a MovieListLoadTask on
     * detailExecutor for the first genre. MovieListLoadTask fills episodes either from the local movie
     * table or from a remote XML list. ItemLoadTask publishes staged home-screen rows into the
     * activity's lists. Those lists stay bound to adapters and are changed only in the onPreExecute
     * and onPostExecute callbacks, which run on the UI thread.
     */

    RecyclerView newListPopular;
    RecyclerView newRecommendList;
    /**
     * recyclers, recyclerAdapters, items and loadingState are parallel arrays of 15 home rows, all
     * indexed by the same row number.
     */
    /**
     * Per row, true once appendPendingItems has run for that row, so it runs at most once.
     */
    boolean[] loadingState = new boolean[MAX_ROW];
    /**
     * Source data for the 15 extra rows. A row is built and shown only when its entry is non-null
     * and non-empty.
     */


    /**
     * The argument picks the source: an http or https URL is parsed as remote XML, and anything
     * else is treated as a genre name and looked up in the local movie table.
     */
    class MovieListLoadTask extends AsyncTask<String, Void, ArrayList<VodItem>> {
        @Override
        protected ArrayList<VodItem> doInBackground(String... params) {
            // Only params[0] is used. The task expects exactly one argument.
            String str = params[0];
            ArrayList<VodItem> arrayList = new ArrayList<>();
            try {
                if (!str.startsWith("http://") && !str.startsWith("https://")) {
                    // sqlEscapeString wraps the name in single quotes and doubles any quote inside
                    // it. For example, Kid's becomes 'Kid''s', which can then be concatenated into
                    // the query.
                    String quoteString = DatabaseUtils.sqlEscapeString(str);
                    Cursor cursor = null;
                    try {
                        // Rows come back in insertion order by _id, which matches the order
                        // GenreLoadTask inserted them from the catalogue.
                        cursor = MainActivity.this.appConfig.authReadDb.rawQuery("select mid,name,url,url2,pg,srt,slide,isNew,urlmap from movie where genre="
                                + quoteString + " order by _id asc", null);
                        cursor.moveToFirst();
                        // The loop runs getCount times, and moveToNext advances the cursor after
                        // each row. An empty result adds nothing.
                        for (int i2 = 0; i2 < cursor.getCount(); i2++) {
                            String mid = cursor.getString(0);
                            String name = cursor.getString(1);
                            String url = cursor.getString(2);
                            String url2 = cursor.getString(3);
                            int pg = cursor.getInt(4);
                            String srt = cursor.getString(5);
                            // the slide column is read but not used
                            cursor.getString(6);
                            // isNew is true only for the stored value 1. Any other integer counts
                            // as not new.
                            boolean isNew = cursor.getInt(7) == 1;
                            String urlMap = cursor.getString(8);
                            // The pg column is reduced to a boolean: 0 gives false and any other
                            // value gives true.
                            VodItem vodItem = new VodItem(mid, "", name, pg != 0, url, "", url2, "", urlMap, srt, 0,
                                    isNew, "");
                            arrayList.add(vodItem);
                            cursor.moveToNext();
                        }
                    } catch (Exception e) {
                    } finally {
                        // The finally block closes the cursor on success and on a swallowed query
                        // error alike.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                } else {
                    Document document = MainActivity.this.fetchDocument(str);
                    // Each Item element under JALTAVAN/VODList becomes one VodItem, in document
                    // order.
                    NodeList nodeList = (NodeList) XPathFactory.newInstance().newXPath()
                            .evaluate("//JALTAVAN/VODList/Item", document, XPathConstants.NODESET);
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        Node item = nodeList.item(i);
                        // name, url, url2, pg, id and srt must all be present. A missing one
                        // throws, the outer catch swallows the error, and the items parsed so far
                        // are returned.
                        String name = item.getAttributes().getNamedItem("name").getNodeValue();
                        String url = item.getAttributes().getNamedItem("url").getNodeValue();
                        String url2 = item.getAttributes().getNamedItem("url2").getNodeValue();
                        String pg = item.getAttributes().getNamedItem("pg").getNodeValue();
                        String mid = item.getAttributes().getNamedItem("id").getNodeValue();
                        String srt = item.getAttributes().getNamedItem("srt").getNodeValue();
                        if (item.getAttributes().getNamedItem("slide") != null) {
                            item.getAttributes().getNamedItem("slide").getNodeValue();
                        }
                        // urlmap is optional in the XML and becomes an empty string when absent.
                        String urlMap = item.getAttributes().getNamedItem("urlmap") != null
                                ? item.getAttributes().getNamedItem("urlmap").getNodeValue() : "";
                        // new is optional: it is true only when the attribute exists and equals 1.
                        boolean isNew = item.getAttributes().getNamedItem("new") != null
                                && item.getAttributes().getNamedItem("new").getNodeValue().equals("1");
                        // Here the pg flag is true unless pg is the literal text 0. For example, 0
                        // gives false, while 12 or 00 give true.
                        VodItem vodItem = new VodItem(mid, "", name, !pg.equals("0"), url, "", url2,
                                "", urlMap, srt, 0, isNew, "");
                        arrayList.add(vodItem);
                    }
                }
            } catch (Exception e) {
            }
            // Returns whatever was collected, which is an empty list if the first lookup failed.
            return arrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<VodItem> arrayList) {
            // episodes is cleared in onPreExecute, so after this call it holds only this task's
            // results.
            MainActivity.this.episodes.addAll(arrayList);
            MainActivity.this.genreRecycler.getAdapter().notifyDataSetChanged();
            MainActivity.this.listView2.requestFocus();
            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress).setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPreExecute() {
            // Shows the header spinner and empties the movie list before the background work
            // starts, so stale movies never sit beside the spinner.
            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            MainActivity.this.episodes.clear();
            MainActivity.this.genreRecycler.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Rebuilds the local catalogue from one XML document: genres go into genreinfo and movies go
     * into movie, and only the pg-filtered genres are returned for display.
     */
    class GenreLoadTask extends AsyncTask<String, Void, ArrayList<CacheEntry>> {
        boolean isExternal = false;

        @Override
        protected ArrayList<CacheEntry> doInBackground(String... categoryUrl) {
            ArrayList<CacheEntry> arrayList = new ArrayList<>();
            String categoryName = categoryUrl[0];
            // A second argument equal to force_reload marks the run as external. onPostExecute
            // then starts loading the first genre's movies.
            if (categoryUrl.length == 2 && "force_reload".equals(categoryUrl[1])) {
                this.isExternal = true;
            }
            // The category argument is passed through decodeValue before it is used as the
            // document address.
            String decoded = MainActivity.this.appConfig.decodeValue(categoryName);
            try {
                Document evaluate = MainActivity.this.fetchXmlDocument(decoded, null, false);
                XPath newXPath = XPathFactory.newInstance().newXPath();
                NodeList nodeList = (NodeList) newXPath.evaluate("//JALTAVAN/GenreList/Item", evaluate, XPathConstants.NODESET);
                // Both table rewrites run inside one explicit transaction, so the deletes and
                // inserts are committed together at the end.
                MainActivity.this.appConfig.authWriteDb.execSQL("begin transaction;");
                MainActivity.this.appConfig.authWriteDb.execSQL("delete from genreinfo;");
                String firstGenreUrl = null;
                for (int j = 0; j < nodeList.getLength(); j++) {
                    Node item = nodeList.item(j);
                    String nodeName = item.getAttributes().getNamedItem("name").getNodeValue();
                    String genreUrl = item.getAttributes().getNamedItem("url").getNodeValue();
                    boolean isNewGenre = item.getAttributes().getNamedItem("new") != null
                            && item.getAttributes().getNamedItem("new").getNodeValue().equals("1");
                    String pgValue = item.getAttributes().getNamedItem("pg") != null
                            ? item.getAttributes().getNamedItem("pg").getNodeValue() : null;
                    // A genre without a pg attribute is treated as 18. With activeSectionId 12,
                    // such a genre is skipped, while one with pg 12 is kept.
                    int pg = 18;
                    if (pgValue != null) {
                        pg = Integer.parseInt(pgValue);
                    }
                    if (pg <= MainActivity.activeSectionId.intValue()) {
                        arrayList.add(new CacheEntry(nodeName, genreUrl, isNewGenre));
                        // Only the first kept genre's URL is decoded and stored here.
                        if (firstGenreUrl == null) {
                            firstGenreUrl = MainActivity.this.appConfig.decodeValue(genreUrl);
                        }
                        String quoteString = DatabaseUtils.sqlEscapeString(nodeName);
                        String quotedGenreUrl = DatabaseUtils.sqlEscapeString(genreUrl);
                        String emptyQuoted = DatabaseUtils.sqlEscapeString("");
                        int isNewFlag = isNewGenre ? 1 : 0;
                        // insert or replace lets a later genre row replace an earlier one that
                        // conflicts on the table's key. The poster and subgenre columns are stored
                        // empty, and the type comes from getModeCode.
                        MainActivity.this.appConfig.authWriteDb.execSQL("insert or replace into genreinfo(genre,genreUrl,poster,type,subgenre,isNew) values("
                                + quoteString + "," + quotedGenreUrl + "," + emptyQuoted + "," + DatabaseUtils.sqlEscapeString(MainActivity.this.getModeCode())
                                + "," + emptyQuoted + "," + isNewFlag + ")");
                    }
                }

                // Every movie is stored whatever its pg. Only the genre list above is filtered by
                // activeSectionId.
                MainActivity.this.appConfig.authWriteDb.execSQL("delete from movie;");

                NodeList movieNodes = (NodeList) newXPath.evaluate("//JALTAVAN/VODList/Item", evaluate, XPathConstants.NODESET);
                for (int i = 0; i < movieNodes.getLength(); i++) {
                    Node item = movieNodes.item(i);
                    String mid = item.getAttributes().getNamedItem("id").getNodeValue();
                    String genre = item.getAttributes().getNamedItem("genre").getNodeValue();
                    String name = item.getAttributes().getNamedItem("name").getNodeValue();
                    String url = item.getAttributes().getNamedItem("url").getNodeValue();
                    String url2 = item.getAttributes().getNamedItem("url2").getNodeValue();
                    // slide, srt and urlmap are required here, unlike in MovieListLoadTask's XML
                    // path. An item missing one of them throws and ends the import.
                    String slide = item.getAttributes().getNamedItem("slide").getNodeValue();
                    String srt = item.getAttributes().getNamedItem("srt").getNodeValue();
                    String urlMap = item.getAttributes().getNamedItem("urlmap").getNodeValue();
                    int isNew;
                    if (item.getAttributes().getNamedItem("new") != null
                            && item.getAttributes().getNamedItem("new").getNodeValue().equals("1")) {
                        isNew = 1;
                    } else {
                        isNew = 0;
                    }
                    // A movie without pg is stored with pg 0, which MovieListLoadTask reads back
                    // as a false pg flag.
                    int pg = Integer.parseInt(item.getAttributes().getNamedItem("pg") != null
                            ? item.getAttributes().getNamedItem("pg").getNodeValue() : "0");
                    MainActivity.this.appConfig.authWriteDb.execSQL("insert into movie(mid, genre, name, url, url2, pg, srt, slide, isNew, urlmap) values("
                            + DatabaseUtils.sqlEscapeString(mid) + "," + DatabaseUtils.sqlEscapeString(genre) + ","
                            + DatabaseUtils.sqlEscapeString(name) + "," + DatabaseUtils.sqlEscapeString(url) + ","
                            + DatabaseUtils.sqlEscapeString(url2) + "," + pg + "," + DatabaseUtils.sqlEscapeString(srt) + ","
                            + DatabaseUtils.sqlEscapeString(slide) + "," + isNew + "," + DatabaseUtils.sqlEscapeString(urlMap) + ")");
                }

                // The commit is reached only after both tables have been fully rewritten.
                MainActivity.this.appConfig.authWriteDb.execSQL("commit;");
                return arrayList;
            } catch (Exception e) {
                // A failed import rolls its transaction back, so both tables keep the previous
                // catalogue; before the transaction began there is nothing to roll back.
                try {
                    MainActivity.this.appConfig.authWriteDb.execSQL("rollback;");
                } catch (Exception ignored) {
                }
            }
            // On a swallowed error this returns the genres collected before the failure.
            return arrayList;
        }

        @Override
        protected void onPostExecute(ArrayList<CacheEntry> arrayList) {
            // cacheEntries was cleared in onPreExecute, so after this call it holds exactly this
            // run's genres.
            MainActivity.this.cacheEntries.addAll(arrayList);
            MainActivity.this.cacheStore.notifyDataSetChanged();
            MainActivity.this.genreRecycler.getAdapter().notifyDataSetChanged();
            // Selection reset and auto-loading happen only when there are at least two genres. For
            // example, with one genre, neither the list reset nor the movie load happens.
            if (MainActivity.this.cacheEntries.size() > 1) {
                String categoryUrl = MainActivity.this.cacheEntries.get(0).getUrl();
                MainActivity.this.listView2.requestFocus();
                MainActivity.this.listView2.requestFocusFromTouch();
                MainActivity.this.listView2.setSelection(0);
                MainActivity.this.listView2.setSelectedPos(0);
                MainActivity.this.listView2.smoothScrollToPosition(0);
                if (this.isExternal) {
                    // The running movie task is cancelled while holding its monitor, before its
                    // reference is replaced.
                    MovieListLoadTask previousTask = MainActivity.this.movieListTask;
                    if (previousTask != null) {
                        synchronized (previousTask) {
                            MainActivity.this.movieListTask.cancel(true);
                        }
                    }
                    // purge removes cancelled tasks still waiting in the executor's queue, so they
                    // do not hold places ahead of the new one.
                    MainActivity.this.detailExecutor.purge();
                    // A new task object is needed because an AsyncTask instance can be executed
                    // only once. It is given the first genre's URL exactly as stored in the entry.
                    MainActivity.this.movieListTask = MainActivity.this.new MovieListLoadTask();
                    MainActivity.this.movieListTask.executeOnExecutor(MainActivity.this.detailExecutor, categoryUrl);
                }
            }
            // INVISIBLE hides the header spinner while keeping its layout space.
            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress).setVisibility(View.INVISIBLE);
            super.onPostExecute(arrayList);
        }

        @Override
        protected void onPreExecute() {
            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress).setVisibility(View.VISIBLE);
            // Clears the genres and movies together, so the two lists never show data from
            // different catalogue loads.
            MainActivity.this.cacheEntries.clear();
            MainActivity.this.episodes.clear();
            MainActivity.this.cacheStore.notifyDataSetChanged();
            MainActivity.this.genreRecycler.getAdapter().notifyDataSetChanged();
            // -1 clears the custom selected position before the new genre list arrives.
            MainActivity.this.listView2.setSelectedPos(-1);
        }
    }
    /*
     * Drives the main VOD browsing screen: background tasks fetch XML catalogues through
     * fetchDocument, parse them with XPath, and fill the shared lists that the activity's adapters
     * display. ListLoadTask reads top-level VODList entries into categoryList3. DetailLoadTask reads
     * IPTVList items and, when currentScreen is 2 to 5, rebuilds the episode table inside one
     * transaction, then its UI step queries that table for seasons or genres. Each task empties its
     * lists and refreshes adapters in onPreExecute, parses off the UI thread, and publishes in
     * onPostExecute. ClearCacheTask empties Glide's caches behind a non-cancelable progress dialog.
     */

	ArrayList<ListItem> items2=new ArrayList<>();

	/**
	 * vodItems is a per-task buffer filled in the background and moved to episodeItems on the UI
	 * thread, so the adapters never read a half-filled shared list.
	 */
	class DetailLoadTask extends AsyncTask<String, Void, String> {
		ArrayList<VodItem> vodItems=new ArrayList<VodItem>();
		ArrayList<DownloadItem> groups=new ArrayList<DownloadItem>();
		String currentUrl="";

		private void notifyAdapter() {
			((VodAdapter)mainRecycler.getAdapter()).notifyDataSetChanged();
		}

		@Override
		protected String doInBackground(String... params) {
			// Kept in the field because each cached row also stores this URL in its urlXML column.
			currentUrl=params[0];

			Document dom;
			XPath xpath;
			NodeList nodes;
			Node node;
			String name;
			String url;
			String url1;
			String url2;
			String url3;
			String urlmap;
			String genre;
			boolean lock;
			String file;
			String subtitle;
			String t;
			String movie;
			boolean isnew;
			String isnewval;
			String imdb_average;
			String imdb_genre;
			String imdb_director;
			String imdb_actor;
			String imdb_release;

			try {
				vodItems.clear();
				dom=fetchDocument(currentUrl);
				xpath=XPathFactory.newInstance().newXPath();
				nodes=(NodeList)xpath.evaluate("//IPTV/IPTVList/Item",dom,XPathConstants.NODESET);

				// these screens cache their episodes in the database
				if (currentScreen==3 || currentScreen==2 || currentScreen==4 || currentScreen==5) {
					// The delete and every insert below run inside this transaction so they are
					// written together when it ends.
					appConfig.authWriteDb.execSQL("begin transaction");
					appConfig.authWriteDb.execSQL("delete from episode;");
				}
			} catch(Exception e) {
				// Returning here skips item and group parsing; onPostExecute then reads no episode
				// rows, as the table still holds the previous list.
				return "failed";
			}

			// a malformed item ends the list; the transaction is still closed below
			try {
				for (int i=0;i<nodes.getLength() && !isCancelled();i++) {
					node=nodes.item(i);
					// name, url, url2, lock, file and subtitle are required; a missing one throws
					// a NullPointerException, which the catch turns into the end of the loop.
					name=node.getAttributes().getNamedItem("name").getNodeValue();
					url=node.getAttributes().getNamedItem("url").getNodeValue();
					if (node.getAttributes().getNamedItem("url1")!=null) {
						url1=node.getAttributes().getNamedItem("url1").getNodeValue();
					} else {
						url1="";
					}
					url2=node.getAttributes().getNamedItem("url2").getNodeValue();
					url3=node.getAttributes().getNamedItem("url3")!=null?node.getAttributes().getNamedItem("url3").getNodeValue() : "";
					lock=node.getAttributes().getNamedItem("lock").getNodeValue().equals("1");
					file=node.getAttributes().getNamedItem("file").getNodeValue();
					subtitle=node.getAttributes().getNamedItem("subtitle").getNodeValue();
					urlmap=node.getAttributes().getNamedItem("urlmap")!=null?node.getAttributes().getNamedItem("urlmap").getNodeValue():"";
					// t defaults to "0" and becomes the season number; a non-numeric value makes
					// parseInt throw and ends the loop.
					t=node.getAttributes().getNamedItem("t")!=null?node.getAttributes().getNamedItem("t").getNodeValue():"0";
					genre=node.getAttributes().getNamedItem("genre")!=null?node.getAttributes().getNamedItem("genre").getNodeValue():"";
					movie=node.getAttributes().getNamedItem("movie")!=null?node.getAttributes().getNamedItem("movie").getNodeValue():"-1";
					isnewval="0";
					// Without a new attribute the item is never new, since "0" does not equal "1".
					isnew=node.getAttributes().getNamedItem("new")!=null?node.getAttributes().getNamedItem("new").getNodeValue().equals("1") : isnewval.equals("1");
					imdb_average=node.getAttributes().getNamedItem("imdb_average")!=null?node.getAttributes().getNamedItem("imdb_average").getNodeValue():"";
					imdb_genre=node.getAttributes().getNamedItem("imdb_genre")!=null?node.getAttributes().getNamedItem("imdb_genre").getNodeValue():"";
					imdb_director=node.getAttributes().getNamedItem("imdb_director")!=null?node.getAttributes().getNamedItem("imdb_director").getNodeValue():"";
					imdb_actor=node.getAttributes().getNamedItem("imdb_actor")!=null?node.getAttributes().getNamedItem("imdb_actor").getNodeValue():"";
					imdb_release=node.getAttributes().getNamedItem("imdb_release")!=null?node.getAttributes().getNamedItem("imdb_release").getNodeValue():"";

					// Items whose urlmap holds a magnet link are skipped unless it also contains
					// one of the two listed path patterns, in either escaped or plain slash form.
					if (urlmap.contains("magnet:?xt") && !urlmap.contains("\\/hls2\\/MYKEY\\/") && !urlmap.contains("/hls2/MYKEY/") &&
							!urlmap.contains(".mail.ru\\/public\\/") && !urlmap.contains(".mail.ru/public/")
							) continue;

					VodItem v=new VodItem(file,genre,name,lock,url,url1,url2,url3,urlmap,subtitle,Integer.parseInt(t),isnew,imdb_average);
					vodItems.add(v);
					if (currentScreen==3 || currentScreen==2 || currentScreen==4 || currentScreen==5) {
						// sqlEscapeString quotes each text value, so the escaped strings can be
						// concatenated directly into the insert.
						String hash=DatabaseUtils.sqlEscapeString(file);
						name=DatabaseUtils.sqlEscapeString(name);
						// The url column receives the url1 attribute and the url2 column receives
						// url3; the url and url2 attributes are not stored.
						url=DatabaseUtils.sqlEscapeString(url1);
						url2=DatabaseUtils.sqlEscapeString(url3);
						int pg=lock?1:0;
						subtitle=DatabaseUtils.sqlEscapeString(subtitle);
						int season=Integer.parseInt(t);
						String urlXml=DatabaseUtils.sqlEscapeString(currentUrl);
						int movie2=Integer.parseInt(movie);
						urlmap=DatabaseUtils.sqlEscapeString(urlmap);
						int isNewFlag=isnew?1:0;
						// When movie is absent, screen 3 records 2 and screen 2 records 0; screens
						// 4 and 5 keep -1.
						if (movie2==-1) {
							if (currentScreen==3) movie2=2;
							if (currentScreen==2) movie2=0;
						}
						String currentGenre;
						// One insert per slash-separated genre, e.g. "Drama/Comedy" gives two rows
						// differing only in genre; an empty genre still gives one row with an
						// empty genre.
						String[] genres=genre.split("/");
						for (int s=0;s<genres.length;s++) {
							currentGenre =DatabaseUtils.sqlEscapeString(genres[s]);
							appConfig.authWriteDb.execSQL(
									"insert or replace into episode(mid,name,url,url2,pg,srt,genre,season,urlXML,movie,urlmap,isNew) values("+ hash +","+name+","+url+","+ url2 +","+pg+","+subtitle+","+currentGenre+","+season+","+urlXml+","+movie2+","+urlmap+","+isNewFlag+")"
							);
						}
					}
				}
			} catch(Exception e) {

			}

			try {
				if (currentScreen==3 || currentScreen==2 || currentScreen==4 || currentScreen==5) {
					// Closes the transaction opened above, even when the item loop stopped early.
					appConfig.authWriteDb.execSQL("end transaction");
				}

				// groups
				String lang= Locale.getDefault().getLanguage();

				NodeList group=(NodeList)xpath.evaluate("//IPTV/IPTVList/ItemCategory",dom,XPathConstants.NODESET);
				for (int i=0;i<group.getLength() && !isCancelled();i++) {
					node=group.item(i);
					String title=node.getAttributes().getNamedItem("name"+lang)!=null?node.getAttributes().getNamedItem("name"+lang).getNodeValue():node.getAttributes().getNamedItem("name").getNodeValue();
					url=node.getAttributes().getNamedItem("url").getNodeValue();
					groups.add(new DownloadItem(title,url));
				}
			} catch(Exception e) {

			}
			return null;
		}

		@Override
		protected void onCancelled(String s) {
			// onPostExecute does not run after cancellation, so only the progress bar is reset.
			progressBar.setVisibility(View.INVISIBLE);
		}

		@SuppressWarnings({ "unchecked", "rawtypes" })
		@Override
		protected void onPostExecute(String s) {
			// Screens 2 and 3 list each distinct season from the freshly written table.
			if (s!=null) {
				// the list failed to load: nothing of the previous list is shown
			} else if (currentScreen==3 || currentScreen==2) {
				Cursor c2=appConfig.authReadDb.rawQuery("select distinct(season) from episode order by season asc",null);
				c2.moveToFirst();
				for (int i=0;i<c2.getCount();i++) {
					int season_val=c2.getInt(0);
					categoryItems.add(new SeasonItem(season_val));
					c2.moveToNext();
				}
				c2.close();
				seasonAdapter.notifyDataSetChanged();
				if (categoryItems.size()>0) {
					// Clicking the first row opens the first season as if the user had chosen it.
					seasonList.setSelection(0);
					seasonList.setSelectedPos(0);
					seasonList.performItemClick(seasonList.getChildAt(0),0,0);
				}
			} else if (currentScreen==5) {
				// Screen 5 checks the first row's movie value; with an empty table it stays -1, so
				// a single season 0 is offered.
				int movie=-1;
				Cursor c2=appConfig.authReadDb.rawQuery("select movie,genre from episode limit 1",null);
				c2.moveToFirst();
				if (c2.getCount()==1) movie=c2.getInt(0);
				c2.close();
				if (movie==0 || movie==2) {
					c2=appConfig.authReadDb.rawQuery("select distinct(season) from episode order by season asc",null);
					c2.moveToFirst();
					for (int i=0;i<c2.getCount();i++) {
						int season_val=c2.getInt(0);
						categoryItems.add(new SeasonItem(season_val));
						c2.moveToNext();
					}
					c2.close();
				} else {
					categoryItems.add(new SeasonItem(0));
				}
				seasonAdapter.notifyDataSetChanged();
			} else if (currentScreen==4) {
				// Screen 4 turns the table into a genre menu, starting with a search entry marked
				// by the __NEW_SEARCH__ url.
				categoryList3.clear();
				categoryList3.add(new CacheEntry(getString(com.jaltavan.iptvauth.R.string.btn_blue),"__NEW_SEARCH__",false));
				// Genres of rows other than movie 0 or 2 get an empty url.
				Cursor c24=appConfig.authReadDb.rawQuery("select distinct(genre) from episode where (movie!=0 and movie!=2) order by genre asc",null);
				c24.moveToFirst();
				for (int i=0;i<c24.getCount();i++) {
					categoryList3.add(new CacheEntry(c24.getString(0),"",false));
					c24.moveToNext();
				}
				c24.close();
				// group by yields one row per genre of movie 0 or 2 rows, and its movie value
				// picks the list type passed to buildListUrl: 1 for movie 0, 2 for movie 2.
				c24=appConfig.authReadDb.rawQuery("select genre,movie from episode where (movie=0 or movie=2) group by genre order by genre asc;",null);
				c24.moveToFirst();
				for (int i=0;i<c24.getCount();i++) {
					String genre= c24.getString(c24.getColumnIndex("genre"));
					int movie2=c24.getInt(c24.getColumnIndex("movie"));
					String genreUrl="";
					if (movie2==0) {
						genreUrl= ListItem.buildListUrl(1,genre);
					} else if (movie2==2) {
						genreUrl=ListItem.buildListUrl(2,genre);
					}
					categoryList3.add(new CacheEntry(genre,genreUrl,false));
					c24.moveToNext();
				}
				c24.close();
				categoryAdapter.notifyDataSetChanged();
			} else {
				// Other screens publish the parsed items directly, then empty the buffer.
				episodeItems.addAll(vodItems);
				vodItems.clear();
				if (episodeList.getVisibility()==View.VISIBLE) {
					((ArrayAdapter) episodeList.getAdapter()).notifyDataSetChanged();
				}
				if (mainRecycler.getVisibility()==View.VISIBLE) {
					((VodAdapter)mainRecycler.getAdapter()).resetSelection();
					// Posting defers the refresh until the recycler's current work finishes, after
					// the selection reset.
					mainRecycler.post(() -> notifyAdapter());
					if (episodeItems.size()>0) {
						updateTitle(0);
					}
				}
			}
			progressBar.setVisibility(View.INVISIBLE);
			// A pending id from lastValue is looked up in channelnew once loading ends; a hit
			// fills and shows the detail dialog, a miss shows a centered toast.
			if (!lastValue.equals("")) {
				if (detailDialog.isShowing()) {
					detailDialog.dismiss();
				}
				Cursor c=null;
				try {
					// Escaped and quoted so it can be concatenated into the where clause.
					lastValue=DatabaseUtils.sqlEscapeString(lastValue);
					c=appConfig.authReadDb.rawQuery("select mid,genre,title,url,url2,srt,pg,genreUrl,urlmap,movie,season from channelnew where mid="+lastValue,null);
					c.moveToFirst();
					if (c.getCount()>0) {
						String mid=c.getString(0);
						String genre=c.getString(1);
						String title=c.getString(2);
						String url=c.getString(3);
						String url2=c.getString(4);
						String srt=c.getString(5);
						boolean pg=c.getInt(6)==1;
						String genreUrl=c.getString(7);
						String urlmap=c.getString(8);
						int movie=c.getInt(9);
						detailDialog.showInfo(mid,title,url,url2,srt,pg,genre,"","",urlmap);
						clearGlideImages();
						detailDialog.show();
					} else {
						Toast toast=Toast.makeText(getApplicationContext(),getString(com.jaltavan.iptvauth.R.string.not_found),Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER,0,0);
						toast.show();
					}
				} catch(Exception e) {

				} finally {
					if (c!=null) {
						c.close();
					}
				}
				// Cleared so the same id is not looked up again on the next load.
				lastValue="";
			}
			// The letters are swapped in on the UI thread; a list without letters keeps those shown.
			if (groups.size()>0) {
				groupList.clear();
				groupList.addAll(groups);
			}
			if (groupList.size()>0) {
				((LetterAdapter)letterList.getAdapter()).notifyDataSetChanged();
				letterList.setVisibility(View.VISIBLE);
				// The letter hint appears once; the flag is then stored as false and committed.
				if (AuthManager.sharedPrefs.getBoolean("show_guide_letter",true)) {
					findViewById(com.jaltavan.iptvauth.R.id.letterHint).setVisibility(View.VISIBLE);
					AuthManager.prefsEditor.putBoolean("show_guide_letter",false);
					AuthManager.prefsEditor.commit();
				}
			} else {
				letterList.setVisibility(View.GONE);
				findViewById(com.jaltavan.iptvauth.R.id.letterHint).setVisibility(View.GONE);
			}
		}

		@Override
		protected void onPreExecute() {
			// Clears old seasons first so stale entries are not shown while the new list loads.
			if (currentScreen==3 || currentScreen==2 || currentScreen==4 || currentScreen==5) {
				categoryItems.clear();
				seasonAdapter.notifyDataSetChanged();
			}
			((TextView)findViewById(com.jaltavan.iptvauth.R.id.tvPage)).setText("");
			episodeItems.clear();
			findViewById(com.jaltavan.iptvauth.R.id.tvTitle).setTag(null);
			((ArrayAdapter)episodeList.getAdapter()).notifyDataSetChanged();
			((VodAdapter)mainRecycler.getAdapter()).notifyDataSetChanged();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds a fresh result list in the background and hands it to onPostExecute, which is the
	 * only step that touches categoryList3 with new data.
	 */
	class ListLoadTask extends AsyncTask<String, Void, ArrayList<CacheEntry>> {
		@Override
		protected ArrayList<CacheEntry> doInBackground(String... args) {
			ArrayList<CacheEntry> urls2=new ArrayList<CacheEntry>();
			String param=args[0];
			boolean rebuild=false;
			// A second argument equal to force_reload sets rebuild; any other second argument
			// leaves it false.
			if (args.length==2 && "force_reload".equals(args[1])) {
				rebuild=true;
			}
			XPath xpath;
			NodeList nodes;
			try {
				Document dom=fetchDocument(param);
				xpath=XPathFactory.newInstance().newXPath();
				nodes=(NodeList)xpath.evaluate("//IPTV/VODList/Item",dom,XPathConstants.NODESET);
				for (int i=0;i<nodes.getLength() && !isCancelled();i++) {
					Node node=nodes.item(i);
					String movieTitle=node.getAttributes().getNamedItem("name").getNodeValue();
					String movieUrl=node.getAttributes().getNamedItem("url").getNodeValue();
					boolean isNew=node.getAttributes().getNamedItem("new")!=null?node.getAttributes().getNamedItem("new").getNodeValue().equals("1") : false;
					boolean stbRoot=node.getAttributes().getNamedItem("stb")!=null?node.getAttributes().getNamedItem("stb").getNodeValue().equals("1") : false;
					// mobile defaults to true, so entries without the attribute are kept and only
					// mobile values other than "1" are dropped.
					boolean mobileRoot=node.getAttributes().getNamedItem("mobile")!=null?node.getAttributes().getNamedItem("mobile").getNodeValue().equals("1") : true;
					if (mobileRoot) {
						urls2.add(new CacheEntry(movieTitle,movieUrl,isNew));
					}
				}
			} catch(Exception e) {

			}
			// On a fetch or parse failure the entries gathered so far are returned, possibly none.
			return urls2;
		}

		@Override
		protected void onCancelled(ArrayList<CacheEntry> arrayList) {
			super.onCancelled();
			progressBar.setVisibility(View.INVISIBLE);
		}

		@Override
		protected void onPostExecute(ArrayList<CacheEntry> resultItems) {
			categoryList3.addAll(resultItems);
			((ArrayAdapter)categoryList.getAdapter()).notifyDataSetChanged();
			if (categoryList3.size()>0) {
				String topUrl = categoryList3.get(0).getUrl();
				// When the first entry's url matches one of these endings or the path pattern, the
				// playback state is left as it is; otherwise setPlaybackState(false) is called.
				if (topUrl.endsWith("movhd999.txt") || topUrl.endsWith("movsd999.txt") || topUrl.contains("/undefinedundefined/Search2/")) {

				} else {
					setPlaybackState(false);
				}
				// Clears any old highlighted views and puts selection and focus on the first
				// category.
				categoryList.setSelectedView(null);
				episodeList.setSelectedView(null);
				categoryList.setSelection(0);
				categoryList.setSelectedPos(0);
				categoryList.requestFocusFromTouch();
			}
			progressBar.setVisibility(View.INVISIBLE);
			super.onPostExecute(resultItems);
		}

		@Override
		protected void onPreExecute() {
			// Both lists are emptied and their adapters refreshed before loading, so old rows
			// vanish while the request runs.
			categoryList3.clear();
			episodeItems.clear();
			((ArrayAdapter)categoryList.getAdapter()).notifyDataSetChanged();
			((ArrayAdapter)episodeList.getAdapter()).notifyDataSetChanged();
			mainRecycler.getAdapter().notifyDataSetChanged();
			categoryList.clearFocus();
			episodeList.clearFocus();
			progressBar.setVisibility(View.VISIBLE);
		}
	}

    /**
     * Rethrows any Throwable without declaring it; the return type only lets callers write
     * "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * After the loading dialog is cancelled and its tasks are stopped, hides the header spinner
     * and gives focus back to the category list.
     */
    void restoreAfterCancel() {
        findViewById(R.id.pbHeaderProgress).setVisibility(View.INVISIBLE);
        categoryList.requestFocus();
    }

    /** Loads the home rows again, cancelling a home load that is still running. */
    void reloadHome() {
        if (homeLoadTask != null) {
            homeLoadTask.cancel(true);
        }
        loadExecutor.purge();
        homeLoadTask = new ItemLoadTask();
        homeLoadTask.executeOnExecutor(loadExecutor, AuthManager.primaryServerUrl + "/vod/xml-list-android2/vodmovhd-home.xml.gz");
    }

    /** Shows text as the loading dialog's message. */
    void setStatusText(String text) {
        loadingDialog.setMessage(text);
    }

    /**
     * Shows the title of the episode at position and starts StoryTask, which loads its poster
     * and story.
     */
    void showEpisodeInfo(int position) {
        ((TextView) findViewById(R.id.tvTitle)).setText(episodes.get(position).getTitle());
        // As in updateTitle, the story task of the title before is cancelled and purged, so
        // executor2's one-slot queue does not overflow when the selection moves quickly.
        if (storyTask != null) {
            storyTask.cancel(true);
        }
        executor2.purge();
        storyTask = new StoryTask();
        storyTask.executeOnExecutor(executor2, episodes.get(position).getMid());
    }

    /** The StoryTask of the title showEpisodeInfo last showed. */
    StoryTask storyTask;

    /**
     * Lays the main layout out again once its panels changed. It clears no list: the menu clears
     * the screen it leaves itself, and a category selected in the list keeps the list it is in.
     */
    void refreshLayout(boolean free) {
        findViewById(R.id.layoutMain).requestLayout();
    }

    /** Leaves for the live view that postLayoutUpdate names: the IPTV start, after the current frame. */
    void updateLayout() {
        scheduleRestart();
    }

    /** Direct-link playback: the UrlType that every PlayActivity start of this screen passes. */
    int getPlayerType() {
        return 1;
    }

    /** Starts PlayActivity for a title of the list, with its stream addresses and subtitle. */
    void playVideo(int urlType, String poster, String url, String plot, String url2, String title, String genre, String mid, int season, boolean locked, String srt, String detail) {
        Intent intent = new Intent(this, PlayActivity.class);
        intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl", url);
        intent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", url2);
        intent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle", title);
        intent.putExtra("com.jaltavan.vod.PlayActivity.Mid", mid);
        intent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", srt);
        intent.putExtra("com.jaltavan.vod.PlayActivity.UrlType", urlType);
        startActivityForResult(intent, 0);
    }

    /** Shows the detail dialog's poster only in landscape, as onConfigurationChanged does. */
    void prepareDetailDialog() {
        detailDialog.setPosterVisible(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }

    /** Scrolls the title list to the row view. */
    void scrollToView(View view) {
        titleList.smoothScrollToPosition(titleList.getPositionForView(view));
    }

    /** Fills the category list with the genres of the stored catalogue (table genreinfo). */
    void loadCategories() {
        categories.clear();
        Cursor cursor = null;
        try {
            cursor = appConfig.authReadDb.rawQuery("select genre,genreUrl,isNew from genreinfo order by _id asc", null);
            while (cursor.moveToNext()) {
                categories.add(new CacheEntry(cursor.getString(0), cursor.getString(1), cursor.getInt(2) == 1));
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        categoryAdapter.notifyDataSetChanged();
    }

    /** Signs in again (LoginTask) with the auth address just saved. */
    void startAuth() {
        newFetch = new LoginTask();
        newFetch.executeOnExecutor(executorD, "");
    }

    /** While the home rows load, the history row is filled from the local table. */
    void startPreload() {
        loadHistory();
    }

    /** Runs after initViews: drops cache rows and files older than a day. */
    class StartupTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... params) {
            try {
                purgeOldCache();
            } catch (Exception e) {
            }
            return null;
        }
    }

    /**
     * Reads the detail JSON at the given address (through the cache table) and shows its "descr"
     * text as the story.
     */
    class DetailFetchTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                String info = fetchCachedUrl(params[0]);
                if (!info.equals("")) {
                    HashMap map = (JSONObject) new JSONParser().parse(info);
                    return map.get("descr").toString();
                }
            } catch (Exception e) {
            }
            return "";
        }

        /** The story goes to the story view of the screen shown: home, series or the title lists. */
        @Override
        protected void onPostExecute(String story) {
            int view = currentScreen == 7 ? R.id.tvStoryNew : currentScreen == 2 || currentScreen == 3 ? R.id.tvStorySeries : R.id.tvStory;
            ((TextView) findViewById(view)).setText(htmlToSpanned(story));
        }
    }
}
