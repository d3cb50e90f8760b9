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

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import api.ApiClient;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

import ui.BannerAdapter;
import app.ui.CacheDbHelper;
import ui.ChannelGroupAdapter;
import app.ui.CodeAdapter;
import ui.LinkAdapter;
import ui.LoadingDialog;
import app.ui.PopupItemAdapter;
import app.ui.SearchDialog;
import ui.SessionStore;

import app.dialog.AudioSelectDialog;
import app.dialog.EpisodeDialog;
import app.dialog.LinkTreeDialog;
import app.dialog.SeriesMoreDialog;
import app.dialog.SettingsDialog;
import app.dialog.VodMenuDialog;

import net.sqlcipher.database.SQLiteDatabase;
import app.iptv.model.AccessCode;
import app.iptv.model.BannerItem;
import entity.CatalogItem;
import entity.CategoryItem;
import app.iptv.model.DownloadItem;
import app.iptv.model.GroupItem;
import entity.LinkItem;
import entity.ListItem;
import entity.ResultItem;
import app.iptv.model.SeasonItem;

/**
 * Because it implements DownloadService.DownloadListener, this class must provide every callback
 * that interface declares, and the service can report to the activity directly.
 */
public class MainActivity extends Activity  implements DownloadService.DownloadListener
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

    ArrayList<CategoryItem> categories;
    RecyclerView ninthRecycler;
    LoadChannelsTask channelsTask;
    private SettingsDialog settingsDialog;
    VodPosterAdapter tenthAdapter;
    ListPopupWindow listPopup;
    RecyclerView firstRecycler;
    LinearLayoutManager tenthLayoutManager;
    CodeAdapter codeAdapter;
    VodPosterAdapter firstAdapter;
    RecyclerView eleventhRecycler;
    ArrayList<ListItem> firstItems;
    VodPosterAdapter eleventhAdapter;
    private LinearLayoutManager firstLayoutManager;
    boolean detailsShown;
    PopupItemAdapter guideAdapter;
    LinearLayoutManager eleventhLayoutManager;
    RecyclerView secondRecycler;
    MyListView channelListView;
    VodPosterAdapter secondAdapter;
    RecyclerView twelfthRecycler;
    private TextView descriptionText;
    ArrayList<ListItem> secondItems;
    VodPosterAdapter twelfthAdapter;
    TextView descriptionView;
    private LinearLayoutManager secondLayoutManager;
    TextView storyView;
    LinearLayoutManager twelfthLayoutManager;
    MyListView seasonList;
    WebView webView;
    RecyclerView thirdRecycler;
    ArrayAdapter<GroupItem> groupAdapter;
    VodPosterAdapter thirdAdapter;
    ArrayList<GroupItem> groupItems;
    ArrayList<ListItem> thirdItems;
    private MyListView letterList;
    private LinearLayoutManager thirdLayoutManager;
    public RecyclerView catalogRecycler;
    GridLayoutManager catalogLayoutManager;
    Runnable refreshTask;
    RecyclerView fourthRecycler;
    VodAdapter catalogAdapter;
    VodPosterAdapter fourthAdapter;
    public MyListView categoryList;
    ArrayList<ListItem> fourthItems;
    private LinearLayoutManager fourthLayoutManager;
    MyListView bannerList;
    MyListView codeListView;
    RecyclerView fifthRecycler;
    ArrayList<BannerItem> banners;
    private ProgressBar progressBar;
    MyListView linkList;
    VodPosterAdapter fifthAdapter;
    BannerAdapter bannerAdapter;
    private boolean hasFallback;
    LinkAdapter linkAdapter;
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
    private ListLoadTask listLoadTask;
    /**
     * Context used by the focus listener to inflate animators. It has no initializer, so it is
     * null until assigned.
     */
    private Context appContext;
    VodPosterAdapter sixthAdapter;
    ChannelGroupAdapter channelGroupAdapter;
    private ItemLoadTask itemLoadTask;
    /**
     * Back-reference used by the nested focus listener to reach resources. Like appContext, it is
     * null until assigned.
     */
    private MainActivity activity;
    ArrayList<ListItem> sixthItems;
    ArrayList<CatalogItem> channelList;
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
    VodPosterAdapter seventhAdapter;
    AdultVodAdapter episodesAdapter;
    SQLiteDatabase readDb;
    ArrayList<ListItem> seventhItems;
    GridLayoutManager episodesLayoutManager;
    String authToken;
    private LinearLayoutManager seventhLayoutManager;
    GenreLoadTask genreLoadTask;
    LoadingDialog progressDialog;
    SeasonLoadTask seasonLoadTask;
    RecyclerView eighthRecycler;
    EditText searchBox;
    boolean podcastShown;
    VodPosterAdapter eighthAdapter;
    LinearLayout bottomLayout;
    ArrayList<ListItem> eighthItems;
    LinearLayout containerLayout;
    private LinearLayoutManager eighthLayoutManager;
    CategoryLoadTask categoryLoadTask;
    private SessionStore sessionStore;
    private ThreadPoolExecutor genreExecutor;
    public DetailDialog detailDialog;
    ThreadPoolExecutor taskExecutor;
    private SearchDialog searchDialog;
    VodMenuDialog vodMenuDialog;
    AudioSelectDialog audioDialog;
    SeriesMoreDialog seriesMoreDialog;
    EpisodeDialog episodeDialog;
    LinkTreeDialog linkTreeDialog;
    StoryLoadTask storyLoadTask;
    ImageView posterView;
    private ThreadPoolExecutor listExecutor;
    String posterUrl;
    private ThreadPoolExecutor seasonExecutor;
    ImageView backdropView;
    RecyclerView ninthRecyclerView;
    private ThreadPoolExecutor searchExecutor;
    ChannelGroupAdapter genreGroupAdapter;
    String backdropUrl;
    VodPosterAdapter ninthAdapter;
    private ThreadPoolExecutor detailExecutor;
    ArrayAdapter<SeasonItem> seasonAdapter;
    ImageView imageNew;
    private ThreadPoolExecutor channelExecutor;
    ArrayList<CatalogItem> catalogItems;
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
    ArrayList<ResultItem> results = new ArrayList<>();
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
    RecyclerView[] rowViews = new RecyclerView[15];
    VodPosterAdapter[] adapters = new VodPosterAdapter[15];
    /**
     * A generic array has to be built with the raw ArrayList type, which makes this an unchecked
     * assignment. Every slot starts as null, not as an empty list.
     */
    ArrayList<VODItem>[] itemLists = new ArrayList[15];
    /**
     * All fifteen flags start false.
     */
    boolean[] flags = new boolean[15];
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
    VodPosterAdapter[] extraRowAdapters;
    ArrayList<VODItem>[] extraRowItemLists;
    boolean[] extraRowFlags;
    public boolean autoSave;
    ArrayList<AccessCode> codeList;
    AlertDialog adDialog;
    DownloadService downloadService;
    private ServiceConnection serviceConnection;
    ArrayList<DownloadItem> downloads;
    int idCacheDB;
    boolean hiddenShown;
    boolean dbUpdated;
    boolean autoLogin;
    /**
     * No initializer: both this array and each list inside it must be created before use. The same
     * holds for pendingItems.
     */
    ArrayList<VODItem>[] bufferedItems;
    ArrayList<VODItem>[] pendingItems;
    private Handler uiHandler;
    private Runnable pendingRunnable;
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
    final Handler mainHandler;
    private ExecutorService fetchExecutor;
    private String currentHost;
    private long lastCheckTime;
    private boolean hostReached;
    private int retryCount;
    ApiClient httpClient;
    ArrayList<LinkItem> links;
    ViewTreeObserver.OnGlobalLayoutListener hotContentListener;
    ViewTreeObserver.OnGlobalLayoutListener layoutOldListener;
    DetailLoadTask detailLoadTask;
    Handler handler;
    Runnable cacheTimer;
    HostCheckTask hostCheckTask;
    long startTime;

    static {
        // Runs once when the class is initialized, before any instance exists, and sets the log
        // tag, page size and active section. Later writes to the two public statics replace these
        // values for every instance.
        logTag = "MainActivity";
        itemsPerPage = 4;
        activeSectionId = 18;
    }
}
