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
package com.jaltavan.vodauth;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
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
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.widget.MyListView;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import app.dialog.LinkTreeDialog;
import dialog.OptionsDialog;
import dialog.InfoDialog;
import app.dialog.SettingsDialog;
import dialog.SideMenu;

import app.iptv.model.DownloadItem;
import model.Episode;
import model.GenreItem;
import model.HomeItem;
import model.LetterItem;
import model.MenuEntry;
import model.PosterItem;
import app.iptv.model.SeasonItem;

import net.sqlcipher.database.SQLiteDatabase;

import ui.ActivityHelper;
import ui.DownloadAdapter;
import ui.EpisodeAdapter;
import ui.FilterDialog;
import ui.GenreAdapter;
import app.ui.LetterAdapter;
import ui.LoadingDialog;
import ui.MenuAdapter;
import ui.ResumeOptionAdapter;
import app.ui.SeasonAdapter;
import app.ui.WorldCupDialog;

/**
 * The activity is registered as a DownloadService.DownloadListener, so it is the callback target
 * once bindDownloadService has run. All fields below are filled by initViews and are then read by
 * the listeners that initViews registers.
 */
public class MainActivity extends Activity implements DownloadService.DownloadListener {
    static final String TAG;
    /**
     * Column count shared by both GridLayoutManagers and the page label of the tile grid. It must
     * be above zero, because the tile scroll listener divides by it.
     */
    public static int gridColumns;
    public static Integer lastIndex;
    ArrayList<HomeItem> homeItems;
    RecyclerView seriesHistoryList;
    private SettingsDialog settingsDialog;
    PosterAdapter seriesHistoryAdapter;
    ListPopupWindow resumePopup;
    RecyclerView hotList;
    LinearLayoutManager seriesHistoryLayoutManager;
    ResumeOptionAdapter resumeOptionAdapter;
    PosterAdapter hotAdapter;
    RecyclerView allSeriesList;
    ArrayList<PosterItem> hotItems;
    PosterAdapter allSeriesAdapter;
    private LinearLayoutManager hotLayoutManager;
    WorldCupDialog worldCupDialog;
    LinearLayoutManager allSeriesLayoutManager;
    RecyclerView newList;
    /**
     * Left-hand category column. Its selection listener uses screenMode to decide whether titles
     * come from a ListLoadTask or from direct episode or history queries.
     */
    MyListView categoryList;
    PosterAdapter newAdapter;
    RecyclerView popularSeriesList;
    private TextView storyFocusView;
    ArrayList<PosterItem> newItems;
    PosterAdapter popularSeriesAdapter;
    TextView storyText;
    private LinearLayoutManager newLayoutManager;
    TextView storyTextNew;
    LinearLayoutManager popularSeriesLayoutManager;
    /**
     * Season column beside the title list. Selecting season 0 loads every episode of the chosen
     * genre, while any other number filters the episodes by that season.
     */
    MyListView seasonList;
    RecyclerView newSeriesList;
    ArrayAdapter<SeasonItem> seasonAdapter;
    PosterAdapter newSeriesAdapter;
    /**
     * Backing list of seasonAdapter. It is always cleared and appended in place, so the adapter
     * keeps pointing at the same list instance.
     */
    ArrayList<SeasonItem> seasons;
    ArrayList<PosterItem> newSeriesItems;
    private MyListView titleList;
    private LinearLayoutManager newSeriesLayoutManager;
    public RecyclerView titleTiles;
    GridLayoutManager tileLayoutManager;
    RecyclerView historyList;
    TileAdapter tileAdapter;
    PosterAdapter historyAdapter;
    /**
     * Side menu list. Its click handler switches on the row position, so the order in which
     * initViews adds menuItems decides what each row does.
     */
    public MyListView menuList;
    ArrayList<PosterItem> historyItems;
    private LinearLayoutManager historyLayoutManager;
    MyListView downloadListView;
    MyListView letterList;
    RecyclerView popularList;
    ArrayList<DownloadItem> downloads;
    private ProgressBar searchProgress;
    MyListView extraList;
    PosterAdapter popularAdapter;
    DownloadAdapter downloadAdapter;
    private boolean loadingFlag;
    ArrayList<PosterItem> popularItems;
    Spinner downloadGenreSpinner;
    /**
     * Several listeners lock on this task before cancelling it, so it is given an instance early
     * in initViews and is only ever replaced by a new task, not cleared.
     */
    private TitleLoadTask titleLoadTask;
    private LinearLayoutManager popularLayoutManager;
    ArrayList<String> downloadGenres;
    /**
     * Runs on listExecutor. Category and letter clicks cancel it and start a fresh one with a URL
     * or letter plus a name.
     */
    private ListLoadTask listLoadTask;
    ArrayAdapter<String> downloadGenreAdapter;
    RefreshTask refreshTask;
    RecyclerView favoriteList;
    MyListView adultGenreList;
    private HomeLoadTask homeLoadTask;
    private Context context;
    PosterAdapter favoriteAdapter;
    GenreAdapter adultGenreAdapter;
    private SeriesLoadTask seriesLoadTask;
    private MainActivity mainActivity;
    ArrayList<PosterItem> favoriteItems;
    ArrayList<GenreItem> adultGenres;
    private ThreadPoolExecutor detailExecutor;
    PopupWindow helpPopup;
    public VodSettings config;
    private LinearLayoutManager favoriteLayoutManager;
    RecyclerView adultGrid;
    private PrepareTask prepareTask;
    RecyclerView recommendList;
    ArrayList<Episode> adultItems;
    private UpdateTask updateTask;
    SQLiteDatabase readDb;
    PosterAdapter recommendAdapter;
    GridAdapter adultGridAdapter;
    SQLiteDatabase writeDb;
    ArrayList<PosterItem> recommendItems;
    GridLayoutManager adultGridLayoutManager;
    private LinearLayoutManager recommendLayoutManager;
    /**
     * Used as a lock in the same way as titleLoadTask, so initViews creates an instance before any
     * button or PIN callback can lock on it.
     */
    AdultLoadTask adultLoadTask;
    MenuAdapter menuAdapter;
    GenreLoadTask genreLoadTask;
    RecyclerView searchList;
    EditText searchKeyword;
    PosterAdapter searchAdapter;
    LinearLayout searchButton;
    ArrayList<PosterItem> searchItems;
    LinearLayout searchMoreButton;
    private LinearLayoutManager searchLayoutManager;
    SearchTask searchTask;
    private FilterDialog filterDialog;
    /**
     * Pool for SearchTask only. Every new search cancels the previous task and purges this queue
     * first.
     */
    private ThreadPoolExecutor searchExecutor;
    public DetailDialog detailDialog;
    private LoadingDialog loadingDialog;
    OptionsDialog optionsDialog;
    LinkTreeDialog linkTreeDialog;
    SideMenu sideMenu;
    InfoDialog infoDialog;
    ImageView posterNew;
    /**
     * Pool for TitleLoadTask, HomeLoadTask, SeriesLoadTask and AdultLoadTask. Callers cancel the
     * running task and purge the queue, so cancelled work still waiting is dropped before new work
     * is queued.
     */
    private ThreadPoolExecutor loadExecutor;
    String lastUrl;
    /**
     * Shared by ListLoadTask and GenreLoadTask. A purge from either path therefore also drops
     * cancelled tasks of the other kind.
     */
    private ThreadPoolExecutor listExecutor;
    ImageView poster;
    RecyclerView seriesNewList;
    GenreAdapter categoryAdapter;
    PosterAdapter seriesNewAdapter;
    ArrayAdapter<Episode> episodeAdapter;
    ImageView posterSeries;
    ArrayList<GenreItem> categories;
    String lastTitle;
    LinearLayoutManager seriesNewLayoutManager;
    /**
     * Pool used for StartupTask at the end of initViews.
     */
    private ThreadPoolExecutor auxExecutor;
    /**
     * One list backs both episodeAdapter (title list) and tileAdapter (title grid). Whoever
     * changes it must notify the adapter of the view that is visible.
     */
    ArrayList<Episode> episodes;
    boolean started = false;
    ArrayList<MenuEntry> menuItems = new ArrayList<>();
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
    ArrayList<PosterItem> seriesNewItems = new ArrayList<>();
    ArrayList<PosterItem> seriesHistoryItems = new ArrayList<>();
    ArrayList<PosterItem> allSeriesItems;
    ArrayList<String> extraNames;
    ArrayList<PosterItem> popularSeriesItems;
    boolean[] checkedItems;
    /**
     * When true while screenMode is 7, dismissing detailDialog calls reloadHome.
     */
    public boolean reloadOnDismiss;
    AlertDialog alertDialog;
    DownloadService downloadService;
    /**
     * Backing list of the LetterAdapter. It is cleared, and the letter list hidden, whenever a
     * category is selected.
     */
    ArrayList<LetterItem> letters;
    int selectedIndex;
    /**
     * Set by the menu click handler: position 1 gives 7, 2 gives 0, 3 gives 2, 4 gives 3, 5 gives
     * 4 and 6 gives 8. Position 7 gives 9, but only after its PIN succeeds. Value 6 makes the
     * category and season listeners read the history table.
     */
    public int screenMode;
    ViewTreeObserver.OnGlobalLayoutListener oldContentLayoutListener;
    ViewTreeObserver.OnGlobalLayoutListener hotContentLayoutListener;
    StartupTask startupTask;
    /**
     * Together with searchRunnable this forms a debounce: every keystroke removes the pending
     * runnable and may post it again, 2000 ms later.
     */
    Handler searchHandler;
    Runnable searchRunnable;
    SyncTask syncTask;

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
            MyApplicationMain.reset();
        }
        // The null check keeps the service from being bound twice. It is bound only when downloads
        // are enabled for the app.
        if (downloadService == null && MyApplicationMain.isDownloadEnabled()) {
            bindDownloadService();
        }
        config.vodActive = true;
        // The menu starts unfocused. menuList's focus listener later flips this flag through
        // setMenuFocused.
        setMenuFocused(false);
        homeItems = new ArrayList<>();
        (loadingDialog = new LoadingDialog(this)).setMessageText(getString(com.jaltavan.iptvauth.R.string.preparing));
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
        detailDialog = new DetailDialog(this);
        new ActivityHelper(this);
        filterDialog = new FilterDialog(this);
        // Dismissing the detail dialog always clears the status text. It reloads the home rows
        // only in home mode (7) when reloadOnDismiss has been set.
        detailDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                MainActivity activity = MainActivity.this;
                if (activity.screenMode == 7 && activity.reloadOnDismiss) {
                    activity.reloadHome();
                }
                MainActivity.this.setStatusText("");
            }
        });
        storyText = (TextView) findViewById(com.jaltavan.iptvauth.R.id.tvStory);
        storyTextNew = (TextView) findViewById(com.jaltavan.iptvauth.R.id.tvStoryNew);
        // Created here so that the synchronized blocks in the menu, PIN and button listeners
        // always have a non-null lock. This instance is not executed in this method and is
        // cancelled near the end.
        titleLoadTask = new TitleLoadTask();
        listLoadTask = new ListLoadTask();
        refreshTask = new RefreshTask();
        // Both fields point at this activity. Inner listeners use them for toasts, the animator
        // and resource lookups.
        context = this;
        mainActivity = this;
        categoryList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.ch_list);
        titleList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.title_list);
        (titleTiles = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.title_list_tile)).j(new RecyclerView.OnScrollListener() {
            // Updates the "current / total" page label under the tile grid whenever the grid
            // scrolls.
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Pages are rows of gridColumns tiles, rounded up. For example, 23 tiles with 5
                // columns give ceil(4.6) = 5 pages.
                int pageCount = (int) Math.ceil((double) recyclerView.getAdapter().getItemCount() / MainActivity.gridColumns);
                int lastVisible = MainActivity.this.tileLayoutManager.W1();
                // A result of -1 from W1 leaves the label as it was.
                if (lastVisible == -1) {
                    return;
                }
                // Integer division maps a tile position to its 1-based page. With 5 columns,
                // position 12 gives 12 / 5 + 1 = 3, so the label reads "3 / 5".
                int currentPage = lastVisible / MainActivity.gridColumns + 1;
                int firstVisible = MainActivity.this.tileLayoutManager.T1();
                if (firstVisible != -1) {
                    int firstPage = firstVisible / MainActivity.gridColumns;
                }
                ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.tvPage)).setText(currentPage + " / " + pageCount);
            }
        });
        seasons = new ArrayList<>();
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
                int mode = activity.screenMode;
                String firstMid = null;
                // In mode 6 the genre's rows come from the history table. Each new season seen is
                // appended to seasons, and only rows of the selected season become episodes.
                if (mode == 6) {
                    String genre = DatabaseUtils.sqlEscapeString(activity.categories.get(activity.categoryList.getSelectedPos()).getName());
                    MainActivity.this.episodes.clear();
                    Cursor cursor = MainActivity.this.config.db.rawQuery("select mid,title,url,url2,pg,srt,genre,season,urlmap from history where genre="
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
                            Episode episode = new Episode(mid, itemGenre, title, protectedItem, "", url, "", url2, urlMap,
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
                        Cursor cursor = MainActivity.this.config.db.rawQuery("select mid,genre,name,pg,srt,url,url2,urlmap,isNew from episode where genre="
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
                                Episode episode = new Episode(mid, itemGenre, name, protectedItem, "", url, "", url2,
                                        urlMap, srt, selectedSeason, isNew == 1, "");
                                MainActivity.this.episodes.add(episode);
                                cursor.moveToNext();
                            }
                        }
                        cursor.close();
                    } else {
                        // The combined season 0 list loads every episode of the genre. Each
                        // Episode gets season 0 here, whatever its stored season is.
                        Cursor cursor = MainActivity.this.config.db.rawQuery("select mid,genre,name,pg,srt,url,url2,urlmap,isNew from episode where genre="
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
                                Episode episode = new Episode(mid, itemGenre, name, protectedItem, "", url, "", url2, urlMap,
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
        (tileLayoutManager = new GridLayoutManager(this, gridColumns, 1, false)).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            // Every tile spans exactly one column, so each row holds gridColumns tiles. The page
            // arithmetic in the scroll listener relies on that.
            @Override
            public int getSpanSize(int position) {
                return 1;
            }
        });
        titleTiles.setLayoutManager(tileLayoutManager);
        letterList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.listviewLetter);
        LetterAdapter letterAdapter = new LetterAdapter(this, letters);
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
        // A letter click starts a ListLoadTask whose arguments are the letter and an empty name. A
        // category click instead passes a URL and the category name.
        letterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                String letter = MainActivity.this.letters.get(position).getLetter();
                if (MainActivity.this.listLoadTask != null) {
                    MainActivity.this.listLoadTask.cancel(true);
                }
                // ThreadPoolExecutor.purge removes cancelled tasks that are still queued, so the
                // cancelled load does not take a thread before the new one.
                MainActivity.this.listExecutor.purge();
                MainActivity.this.listLoadTask = new ListLoadTask();
                MainActivity.this.listLoadTask.executeOnExecutor(MainActivity.this.listExecutor, new String[]{letter, ""});
            }
        });
        findViewById(com.jaltavan.iptvauth.R.id.layoutOldContent).getViewTreeObserver().addOnGlobalLayoutListener(oldContentLayoutListener);
        findViewById(com.jaltavan.iptvauth.R.id.layoutLLHotContent).getViewTreeObserver().addOnGlobalLayoutListener(hotContentLayoutListener);
        (storyFocusView = (TextView) findViewById(com.jaltavan.iptvauth.R.id.tvStory)).setOnFocusChangeListener(new StoryFocusListener());
        menuList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.chListSortList);
        menuAdapter = new MenuAdapter(this, menuItems);
        // The list is cleared first so that it holds exactly these entries in this order. The
        // switch in the click handler depends on positions 0 to 10.
        menuItems.clear();
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_iptv_n, com.jaltavan.iptvauth.R.drawable.icon_iptv_s,
                getString(com.jaltavan.iptvauth.R.string.iptv), ""));
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_home_n, com.jaltavan.iptvauth.R.drawable.icon_home_s,
                getString(com.jaltavan.iptvauth.R.string.home), ""));
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_hd_n, com.jaltavan.iptvauth.R.drawable.icon_hd_s,
                getString(com.jaltavan.iptvauth.R.string.movhd), ""));
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_series_n, com.jaltavan.iptvauth.R.drawable.icon_series_s,
                getString(com.jaltavan.iptvauth.R.string.series), ""));
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_ani_n, com.jaltavan.iptvauth.R.drawable.icon_ani_s,
                getString(com.jaltavan.iptvauth.R.string.animes), ""));
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_search_n, com.jaltavan.iptvauth.R.drawable.icon_search_s,
                getString(com.jaltavan.iptvauth.R.string.search), ""));
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_down_n, com.jaltavan.iptvauth.R.drawable.icon_down_s,
                getString(com.jaltavan.iptvauth.R.string.download), ""));
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_lollihot_n,
                com.jaltavan.iptvauth.R.drawable.icon_lollihot_s, getString(com.jaltavan.iptvauth.R.string.llhot), ""));
        // The settings and linktree entries use the same drawable for both states, so their icons
        // do not change on selection.
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_vod_setting_n,
                com.jaltavan.iptvauth.R.drawable.icon_vod_setting_n, getString(com.jaltavan.iptvauth.R.string.setting),
                ""));
        menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.icon_linktree_n,
                com.jaltavan.iptvauth.R.drawable.icon_linktree_n, getString(com.jaltavan.iptvauth.R.string.linktree),
                ""));
        // The optional entry is appended last, so position 10 exists only when this flag is set.
        // The earlier positions stay fixed either way.
        if (MyApplicationMain.isWorldCupEnabled()) {
            menuItems.add(new MenuEntry(com.jaltavan.iptvauth.R.drawable.football_wc2026,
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
                        if (MyApplicationMain.hasPremiumAccess()) {
                            if (!MyApplicationMain.isWifiConnected()) {
                                // The preference defaults to true, so a device that never saved it
                                // is asked to confirm whenever it is not on Wi-Fi.
                                if (VodSettings.prefs.getBoolean("wifi_only", true)) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                                    builder.setMessage(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.wifi_only_confirm))
                                            .setPositiveButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.yes),
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int which) {
                                            MainActivity.this.resetViews(false);
                                            MainActivity.this.openIptv();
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
                                    confirmDialog.getButton(-1)
                                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                                    confirmDialog.getButton(-2)
                                            .setTextColor(MainActivity.this.getColor(com.jaltavan.iptvauth.R.color.default_text_dark));
                                    confirmDialog.getButton(-1)
                                            .setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                                    confirmDialog.getButton(-2)
                                            .setBackgroundResource(com.jaltavan.iptvauth.R.drawable.button_border);
                                    confirmDialog.getButton(-1).setAllCaps(false);
                                    confirmDialog.getButton(-2).setAllCaps(false);
                                    // Both buttons swap text colour and background on focus, so
                                    // the focused choice is visible on a remote-driven screen.
                                    confirmDialog.getButton(-1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
                                    confirmDialog.getButton(-2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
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
                                    confirmDialog.getButton(-2).requestFocus();
                                    // Returning through break with listUrl null skips the title
                                    // loading that follows the switch.
                                    listUrl = null;
                                    break;
                                }
                            }
                            // Reached on Wi-Fi, or when the wifi_only preference is off.
                            MainActivity.this.resetViews(false);
                            MainActivity.this.openIptv();
                            listUrl = null;
                            break;
                        }
                        MainActivity.this.showAccessDenied();
                        listUrl = null;
                        break;
                    // Home mode 7 loads the compressed home list. layoutNew is made visible, and
                    // visibility 8 hides the other content layouts.
                    case 1:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.screenMode = 7;
                            activity.resetViews(false);
                            String homeUrl = VodSettings.serverUrl + "/vod/xml-list-android2/vodmovhd-home.xml.gz";
                            MainActivity.this.homeLoadTask = new HomeLoadTask();
                            MainActivity.this.homeLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{homeUrl});
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(0);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(8);
                            listUrl = null;
                            break;
                        }
                    // Mode 0 shows the old layout and is the only case that sets listUrl. Loading
                    // is deferred to the block after the switch.
                    case 2:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.screenMode = 0;
                            activity.resetViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(0);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(8);
                            listUrl = VodSettings.serverUrl + "/vod/xml-list-android2/vodmovhd.xml";
                            MainActivity.this.refreshLayout(false);
                            break;
                        }
                    // Modes 2 and 3 share the series layout and SeriesLoadTask and differ only in
                    // the list URL. refreshLayout runs before the load starts.
                    case 3:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.screenMode = 2;
                            activity.resetViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(0);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(8);
                            MainActivity.this.refreshLayout(false);
                            String seriesUrl = VodSettings.serverUrl + "/vod/xml-list-android2/vodseries100.xml";
                            MainActivity.this.seriesLoadTask = new SeriesLoadTask();
                            MainActivity.this.seriesLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{seriesUrl});
                            listUrl = null;
                            break;
                        }
                    case 4:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.screenMode = 3;
                            activity.resetViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(0);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(8);
                            MainActivity.this.refreshLayout(false);
                            String animesUrl = VodSettings.serverUrl + "/vod/xml-list-android2/vodanimes100.xml";
                            MainActivity.this.seriesLoadTask = new SeriesLoadTask();
                            MainActivity.this.seriesLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{animesUrl});
                            listUrl = null;
                            break;
                        }
                    // Search mode 4 focuses the input but reruns the last saved keyword rather
                    // than the field's text, which is cleared.
                    case 5:
                        {
                            MainActivity activity = MainActivity.this;
                            activity.screenMode = 4;
                            activity.resetViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(0);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(8);
                            MainActivity.this.searchKeyword.requestFocus();
                            String keyword = VodSettings.prefs.getString("keyword", "");
                            MainActivity.this.searchKeyword.setText("");
                            ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.search_title))
                                    .setText(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.search) + " '"
                                    + keyword + "'");
                            MainActivity activity1 = MainActivity.this;
                            activity1.searchIndex = 0;
                            // Visibility 4 hides the more button but keeps its space. Only a
                            // finished search could show it again.
                            activity1.searchMoreButton.setVisibility(4);
                            // For a saved keyword "abc" this yields
                            // /vod/search2/?search=abc&startIndex=0&maxCount=32 after the server
                            // URL.
                            String searchUrl = VodSettings.serverUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + MainActivity.this.searchIndex
                                    + "&maxCount=32";
                            // Any search still running is cancelled, and its queued work purged,
                            // so only the newest request reaches the list.
                            AsyncTask previousSearch = MainActivity.this.searchTask;
                            if (previousSearch != null) {
                                previousSearch.cancel(true);
                            }
                            MainActivity.this.searchExecutor.purge();
                            MainActivity.this.searchTask = new SearchTask();
                            MainActivity activity2 = MainActivity.this;
                            activity2.searchTask.executeOnExecutor(activity2.searchExecutor, new String[]{searchUrl});
                            listUrl = null;
                            break;
                        }
                    // The download screen, mode 8, opens only when downloads are enabled.
                    // Otherwise access is denied.
                    case 6:
                        if (MyApplicationMain.isDownloadEnabled()) {
                            MainActivity activity = MainActivity.this;
                            activity.screenMode = 8;
                            activity.resetViews(false);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload).setVisibility(0);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot).setVisibility(8);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries).setVisibility(8);
                            MainActivity.this.loadDownloads();
                            listUrl = null;
                            break;
                        }
                        MainActivity.this.showAccessDenied();
                        listUrl = null;
                        break;
                    // This entry needs both premium access and a PIN. screenMode does not change
                    // until the PIN succeeds.
                    case 7:
                        if (MyApplicationMain.hasPremiumAccess()) {
                            // The mode at click time is captured, so a failed PIN puts it back and
                            // re-syncs the menu highlight.
                            int previousMode = MainActivity.this.screenMode;
                            dialog = new PinDialog(MainActivity.this).withCallback(new PinDialog.Callback() {
                                @Override
                                public void onFailed(int attempts) {
                                    MainActivity activity3 = MainActivity.this;
                                    activity3.screenMode = previousMode;
                                    activity3.collapseMenu();
                                    MainActivity.this.refreshMenuSelection();
                                }

                                @Override
                                public void onSuccess() {
                                    MainActivity activity = MainActivity.this;
                                    activity.screenMode = 9;
                                    activity.resetViews(false);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew)
                                            .setVisibility(8);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld)
                                            .setVisibility(8);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutDownload)
                                            .setVisibility(8);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch)
                                            .setVisibility(8);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutLLHot)
                                            .setVisibility(0);
                                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSeries)
                                            .setVisibility(8);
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
                                    String adultUrl = VodSettings.serverUrl + "/vod_adult/movieshd3_all.xml.gz";
                                    MainActivity.this.adultLoadTask = new AdultLoadTask();
                                    MainActivity activity1 = MainActivity.this;
                                    activity1.adultLoadTask.executeOnExecutor(activity1.loadExecutor, new String[]{adultUrl, "force_reload"});
                                    // Collapses the menu again after the PIN callback, because the
                                    // collapse after the switch ran while the dialog was still
                                    // open.
                                    MainActivity.this.collapseMenu();
                                    MainActivity.this.refreshMenuSelection();
                                }
                            });
                            dialog.show();
                            listUrl = null;
                            break;
                        }
                        MainActivity.this.showAccessDenied();
                        listUrl = null;
                        break;
                    // Settings open only after a successful PIN. A failed PIN does nothing.
                    case 8:
                        dialog = new PinDialog(MainActivity.this).withCallback(new PinDialog.Callback() {
                            @Override
                            public void onFailed(int attempts) {}

                            @Override
                            public void onSuccess() {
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
                MainActivity.this.collapseMenu();
                MainActivity activity = MainActivity.this;
                // The title grid is loaded only when a case set listUrl and the series mode is not
                // active.
                if (activity.screenMode != 2 && listUrl != null) {
                    activity.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(8);
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(0);
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(8);
                    TextView focusSource;
                    int leftTargetId;
                    // Movie list URLs (vodmovhd.xml or vodmovsd.xml) show the tile grid. Any other
                    // URL shows the list layout, with the seasons cleared.
                    if (!listUrl.contains("vodmovhd.xml") && !listUrl.contains("vodmovsd.xml")) {
                        MainActivity.this.titleTiles.setVisibility(8);
                        MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.title_list_layout).setVisibility(0);
                        MainActivity.this.seasons.clear();
                        MainActivity.this.seasonAdapter.notifyDataSetChanged();
                        focusSource = MainActivity.this.storyText;
                        leftTargetId = com.jaltavan.iptvauth.R.id.title_list;
                    } else {
                        MainActivity.this.titleTiles.setVisibility(0);
                        MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.title_list_layout).setVisibility(8);
                        focusSource = MainActivity.this.storyText;
                        leftTargetId = com.jaltavan.iptvauth.R.id.title_list_tile;
                    }
                    // D-pad left from the story text goes to whichever title view was just made
                    // visible.
                    focusSource.setNextFocusLeftId(leftTargetId);
                    MainActivity.this.loadExecutor.purge();
                    MainActivity.this.titleLoadTask = new TitleLoadTask();
                    // Starts a fresh TitleLoadTask, with force_reload as its second argument, on
                    // the queue that was just purged.
                    MainActivity.this.titleLoadTask.executeOnExecutor(MainActivity.this.loadExecutor, new String[]{listUrl, "force_reload"});
                    MainActivity.this.menuList.setSelectedView(itemView);
                }
                MainActivity.this.refreshMenuSelection();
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
                        MainActivity.this.showMenuPanel();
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
                if (activity.screenMode == 4 && position == 0) {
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
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.letterHint).setVisibility(8);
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
                MainActivity.this.letters.clear();
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.letterHint).setVisibility(8);
                MainActivity.this.letterList.setVisibility(8);
                MainActivity.this.letterList.setSelectedPos(0);
                MyListView letterView = MainActivity.this.letterList;
                Cursor cursor = null;
                letterView.setSelectedView(null);
                MainActivity activity = MainActivity.this;
                int mode = activity.screenMode;
                // In search mode, titles come straight from the episode table for the category's
                // genre.
                if (mode == 4) {
                    String genre = DatabaseUtils.sqlEscapeString(activity.categories.get(position).getName());
                    MainActivity.this.episodes.clear();
                    MainActivity.this.seasons.clear();
                    // Only the first row is read, to find the genre's movie type. No rows gives
                    // -1, which leaves the cursor null and both lists empty.
                    Cursor typeCursor = MainActivity.this.config.db.rawQuery("select movie from episode where genre=" + genre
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
                            database = MainActivity.this.config.db;
                            query = new StringBuilder();
                            query.append("select mid,name,url,url2,pg,srt,season,movie,genre,urlmap,isNew from episode where genre=");
                            query.append(genre);
                            orderClause = " order by name asc";
                        } else {
                            database = MainActivity.this.config.db;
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
                            Episode episode = new Episode(mid, itemGenre, name, protectedItem, "", url, "", url2, urlMap, srt,
                                    season, isNew == 1, "");
                            MainActivity.this.episodes.add(episode);
                            // Set inside the loop, so the list layout replaces the tile grid only
                            // when the genre has at least one row.
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.title_list_layout)
                                    .setVisibility(0);
                            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.title_list_tile).setVisibility(8);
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
                    // ListLoadTask.
                    if (mode != 6) {
                        ((TextView) activity.findViewById(com.jaltavan.iptvauth.R.id.tvTitle)).setText("");
                        ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.tvStory)).setText("");
                        MainActivity.this.poster.setImageResource(com.jaltavan.iptvauth.R.drawable.no_image_blank);
                        String categoryUrl = MainActivity.this.categories.get(position).getUrl();
                        String categoryName = MainActivity.this.categories.get(position).getName();
                        // A category with no URL leaves the title area blank and loads nothing.
                        if (categoryUrl != null) {
                            synchronized (MainActivity.this.selectedUrl) {
                                MainActivity activity1 = MainActivity.this;
                                activity1.selectedUrl = categoryUrl;
                                activity1.searchIndex = 0;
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
                            MainActivity.this.listLoadTask = new ListLoadTask();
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
                    Cursor historyCursor = MainActivity.this.config.db.rawQuery("select mid,title,url,url2,pg,srt,genre,season,urlmap from history where genre="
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
                            Episode episode = new Episode(mid, itemGenre, title, protectedItem, "", url, "", url2, urlMap,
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
                if (event.getAction() == 0 && keyCode == 22) {
                    // Key 22 with action 0 is a D-pad right press. Focus goes to the tile grid
                    // when it is visible.
                    if (MainActivity.this.titleTiles.getVisibility() == 0) {
                        MainActivity.this.titleTiles.requestFocus();
                    } else if (MainActivity.this.titleList.getVisibility() == 0) {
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
                    String url = MainActivity.this.episodes.get(position).getUrl();
                    String plot = MainActivity.this.episodes.get(position).getPlot();
                    String url2 = MainActivity.this.episodes.get(position).getUrl2();
                    String genre = MainActivity.this.episodes.get(position).getGenre();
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
                            String selUrl = activity.episodes.get(activity.titleList.getSelectedPos()).getUrl();
                            MainActivity activity1 = MainActivity.this;
                            String selUrl2 = activity1.episodes.get(activity1.titleList.getSelectedPos()).getUrl2();
                            MainActivity activity2 = MainActivity.this;
                            String selTitle = activity2.episodes.get(activity2.titleList.getSelectedPos()).getTitle();
                            MainActivity activity3 = MainActivity.this;
                            String selGenre = activity3.episodes.get(activity3.titleList.getSelectedPos()).getGenre();
                            MainActivity activity4 = MainActivity.this;
                            String selMid = activity4.episodes.get(activity4.titleList.getSelectedPos()).getMid();
                            MainActivity activity5 = MainActivity.this;
                            int selSeason = activity5.episodes.get(activity5.titleList.getSelectedPos()).getSeason();
                            MainActivity activity6 = MainActivity.this;
                            boolean selProtected = activity6.episodes.get(activity6.titleList.getSelectedPos()).isProtected();
                            MainActivity activity7 = MainActivity.this;
                            String selSrt = activity7.episodes.get(activity7.titleList.getSelectedPos()).getSrt();
                            MainActivity activity8 = MainActivity.this;
                            String selDetail = activity8.episodes.get(activity8.titleList.getSelectedPos()).getDetail();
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
                            SystemProperty.set("sys.jaltavan.vod.resume", resume);
                            MainActivity activity9 = MainActivity.this;
                            activity9.playVideo(activity9.getPlayerType(), "", selUrl, "", selUrl2, selTitle, selGenre, selMid, selSeason, selProtected, selSrt, selDetail);
                        }
                    });
                    // Unprotected items play immediately without resume. The poster and plot are
                    // passed only on this path.
                    if (!protectedItem) {
                        SystemProperty.set("sys.jaltavan.vod.resume", "false");
                        MainActivity activity = MainActivity.this;
                        activity.playVideo(activity.getPlayerType(), posterUrl, url, plot, url2, title, genre, mid, season, protectedItem, srt, detail);
                        return;
                    }
                    // Protected items need a PIN. On success they play without resume, and the
                    // poster and plot are passed empty.
                    dialog = new PinDialog(MainActivity.this).withCallback(new PinDialog.Callback() {
                        @Override
                        public void onFailed(int attempts) {}

                        @Override
                        public void onSuccess() {
                            MainActivity activity = MainActivity.this;
                            String selUrl = activity.episodes.get(activity.titleList.getSelectedPos()).getUrl();
                            MainActivity activity1 = MainActivity.this;
                            String selUrl2 = activity1.episodes.get(activity1.titleList.getSelectedPos()).getUrl2();
                            MainActivity activity2 = MainActivity.this;
                            String selTitle = activity2.episodes.get(activity2.titleList.getSelectedPos()).getTitle();
                            MainActivity activity3 = MainActivity.this;
                            String selGenre = activity3.episodes.get(activity3.titleList.getSelectedPos()).getGenre();
                            MainActivity activity4 = MainActivity.this;
                            String selMid = activity4.episodes.get(activity4.titleList.getSelectedPos()).getMid();
                            MainActivity activity5 = MainActivity.this;
                            int selSeason = activity5.episodes.get(activity5.titleList.getSelectedPos()).getSeason();
                            MainActivity activity6 = MainActivity.this;
                            boolean selProtected = activity6.episodes.get(activity6.titleList.getSelectedPos()).isProtected();
                            MainActivity activity7 = MainActivity.this;
                            String selSrt = activity7.episodes.get(activity7.titleList.getSelectedPos()).getSrt();
                            MainActivity activity8 = MainActivity.this;
                            String selDetail = activity8.episodes.get(activity8.titleList.getSelectedPos()).getDetail();
                            SystemProperty.set("sys.jaltavan.vod.resume", "false");
                            MainActivity activity9 = MainActivity.this;
                            activity9.playVideo(activity9.getPlayerType(), "", selUrl, "", selUrl2, selTitle, selGenre, selMid, selSeason, selProtected, selSrt, selDetail);
                        }
                    });
                } else {
                    // The mid is passed twice to setInfo. prepareDetailDialog runs before show so
                    // that the dialog is set up when it appears.
                    MainActivity activity = MainActivity.this;
                    activity.detailDialog.setInfo(activity.episodes.get(position).getTitle(), MainActivity.this.episodes.get(position).getGenre(),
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
        categories = new ArrayList<>();
        categoryAdapter = new GenreAdapter(this, categories);
        // Created before both adapters that share it. The list and the grid therefore always show
        // the same titles.
        episodes = new ArrayList<>();
        episodeAdapter = new EpisodeAdapter(this, episodes);
        tileAdapter = new TileAdapter(this, episodes);
        titleTiles.setAdapter(tileAdapter);
        searchProgress = (ProgressBar) findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress);
        categoryList.setAdapter(categoryAdapter);
        titleList.setAdapter(episodeAdapter);
        // The category list takes initial focus before it is filled.
        categoryList.requestFocus();
        loadCategories();
        // Cancels the placeholder task created earlier in initViews.
        synchronized (titleLoadTask) {
            titleLoadTask.cancel(true);
        }
        View helpView = ((LayoutInflater) getSystemService("layout_inflater"))
                .inflate(com.jaltavan.iptvauth.R.layout.vod_popup_help, null);
        // A size of -2 for both sides means wrap content. The popup is focusable so that key
        // events reach its view.
        helpPopup = new PopupWindow(helpView, -2, -2, true);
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
                // Action 1 is a key release. The popup closes on the first key released while it
                // is shown.
                if (event.getAction() == 1 && helpView.isShown()) {
                    MainActivity.this.helpPopup.dismiss();
                    return true;
                }
                return false;
            }
        });
        hotItems = new ArrayList<>();
        hotList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_hot);
        hotAdapter = new PosterAdapter(this, hotItems);
        hotList.setAdapter(hotAdapter);
        (hotLayoutManager = new LinearLayoutManager(this)).v2(0);
        hotList.setLayoutManager(hotLayoutManager);
        // When the first row of the hot list gets focus, the page scrolls back to the top so the
        // header is visible.
        hotAdapter.setRowListener(new PosterAdapter.RowListener() {
            @Override
            public void onRowFocused(boolean firstRow) {
                if (firstRow) {
                    ((ScrollView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.scrollView))
                            .smoothScrollTo(0, 0);
                }
            }
        });
        newItems = new ArrayList<>();
        newList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_new);
        newAdapter = new PosterAdapter(this, newItems, true);
        newList.setAdapter(newAdapter);
        (newLayoutManager = new LinearLayoutManager(this)).v2(0);
        newList.setLayoutManager(newLayoutManager);
        newAdapter.setRowListener(new PosterAdapter.RowListener() {
            @Override
            public void onRowFocused(boolean firstRow) {}
        });
        newSeriesItems = new ArrayList<>();
        newSeriesList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_new_series);
        newSeriesAdapter = new PosterAdapter(this, newSeriesItems, true);
        newSeriesList.setAdapter(newSeriesAdapter);
        (newSeriesLayoutManager = new LinearLayoutManager(this)).v2(0);
        newSeriesList.setLayoutManager(newSeriesLayoutManager);
        newSeriesAdapter.setRowListener(new PosterAdapter.RowListener() {
            @Override
            public void onRowFocused(boolean firstRow) {}
        });
        historyItems = new ArrayList<>();
        historyList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_history);
        // The history rows use the extended PosterAdapter constructor. The series history row
        // below is built the same way.
        historyAdapter = new PosterAdapter(this, historyItems, true, 2, false);
        historyList.setAdapter(historyAdapter);
        (historyLayoutManager = new LinearLayoutManager(this)).v2(0);
        historyList.setLayoutManager(historyLayoutManager);
        popularItems = new ArrayList<>();
        popularList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_popular);
        popularAdapter = new PosterAdapter(this, popularItems, true);
        popularList.setAdapter(popularAdapter);
        (popularLayoutManager = new LinearLayoutManager(this)).v2(0);
        popularList.setLayoutManager(popularLayoutManager);
        favoriteItems = new ArrayList<>();
        favoriteList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_favorite);
        favoriteAdapter = new PosterAdapter(this, favoriteItems, true);
        favoriteList.setAdapter(favoriteAdapter);
        (favoriteLayoutManager = new LinearLayoutManager(this)).v2(0);
        favoriteList.setLayoutManager(favoriteLayoutManager);
        recommendItems = new ArrayList<>();
        recommendList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_recommend);
        recommendAdapter = new PosterAdapter(this, recommendItems, true);
        recommendList.setAdapter(recommendAdapter);
        (recommendLayoutManager = new LinearLayoutManager(this)).v2(0);
        recommendList.setLayoutManager(recommendLayoutManager);
        seriesNewList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.series_list_new_series);
        seriesNewAdapter = new PosterAdapter(this, seriesNewItems, false);
        (seriesNewLayoutManager = new LinearLayoutManager(this)).v2(0);
        seriesNewList.setAdapter(seriesNewAdapter);
        seriesNewList.setLayoutManager(seriesNewLayoutManager);
        // Same scroll-to-top behaviour as the hot row, but on the series scroll view.
        seriesNewAdapter.setRowListener(new PosterAdapter.RowListener() {
            @Override
            public void onRowFocused(boolean firstRow) {
                if (firstRow) {
                    ((ScrollView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.scrollViewSeries))
                            .smoothScrollTo(0, 0);
                }
            }
        });
        seriesHistoryList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.series_list_history);
        seriesHistoryAdapter = new PosterAdapter(this, seriesHistoryItems, true, 2, false);
        (seriesHistoryLayoutManager = new LinearLayoutManager(this)).v2(0);
        seriesHistoryList.setAdapter(seriesHistoryAdapter);
        seriesHistoryList.setLayoutManager(seriesHistoryLayoutManager);
        allSeriesList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.series_list_all_series);
        allSeriesAdapter = new PosterAdapter(this, allSeriesItems, true);
        (allSeriesLayoutManager = new LinearLayoutManager(this)).v2(0);
        allSeriesList.setAdapter(allSeriesAdapter);
        allSeriesList.setLayoutManager(allSeriesLayoutManager);
        popularSeriesList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.series_list_popular_series);
        popularSeriesAdapter = new PosterAdapter(this, popularSeriesItems, true);
        (popularSeriesLayoutManager = new LinearLayoutManager(this)).v2(0);
        popularSeriesList.setAdapter(popularSeriesAdapter);
        popularSeriesList.setLayoutManager(popularSeriesLayoutManager);
        (searchKeyword = (EditText) findViewById(com.jaltavan.iptvauth.R.id.searchKeyword))
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
            // Action 3 is the IME search action. The keyboard is hidden whether or not the keyword
            // is long enough.
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // IME_ACTION_SEARCH
                if (actionId == 3) {
                    ((InputMethodManager) MainActivity.this.getSystemService("input_method"))
                            .hideSoftInputFromWindow(MainActivity.this.searchKeyword.getWindowToken(), 0);
                    String keyword = MainActivity.this.searchKeyword.getText().toString();
                    // Keywords need at least two characters. Shorter input only shows a centred
                    // short toast.
                    if (keyword.length() >= 2) {
                        VodSettings.prefsEditor.putString("keyword", keyword);
                        // commit writes the keyword synchronously. The search menu entry and the
                        // more button read it back later.
                        VodSettings.prefsEditor.commit();
                        ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.search_title))
                                .setText(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.search) + " '" + keyword
                                + "'");
                        MainActivity activity = MainActivity.this;
                        activity.searchIndex = 0;
                        activity.searchMoreButton.setVisibility(4);
                        String searchUrl = VodSettings.serverUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + MainActivity.this.searchIndex
                                + "&maxCount=32";
                        AsyncTask previousSearch = MainActivity.this.searchTask;
                        if (previousSearch != null) {
                            previousSearch.cancel(true);
                        }
                        MainActivity.this.searchExecutor.purge();
                        MainActivity.this.searchTask = new SearchTask();
                        MainActivity activity1 = MainActivity.this;
                        activity1.searchTask.executeOnExecutor(activity1.searchExecutor, new String[]{searchUrl});
                    } else {
                        Toast toast = Toast.makeText(MainActivity.this.mainActivity,
                                MainActivity.this.mainActivity.getString(com.jaltavan.iptvauth.R.string.search_2byte), 0);
                        toast.setGravity(17, 0, 0);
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
                MainActivity.this.searchProgress.setVisibility(4);
                MainActivity activity = MainActivity.this;
                activity.searchHandler.removeCallbacks(activity.searchRunnable);
                if (MainActivity.this.searchKeyword.getText().toString().length() >= 2) {
                    MainActivity.this.searchProgress.setVisibility(0);
                    MainActivity activity1 = MainActivity.this;
                    activity1.searchHandler.postDelayed(activity1.searchRunnable, 2000L);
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
                    VodSettings.prefsEditor.putString("keyword", keyword);
                    VodSettings.prefsEditor.commit();
                    ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.search_title))
                            .setText(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.search) + " '" + keyword
                            + "'");
                    MainActivity activity = MainActivity.this;
                    activity.searchIndex = 0;
                    activity.searchMoreButton.setVisibility(4);
                    String searchUrl = VodSettings.serverUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + MainActivity.this.searchIndex
                            + "&maxCount=32";
                    AsyncTask previousSearch = MainActivity.this.searchTask;
                    if (previousSearch != null) {
                        previousSearch.cancel(true);
                    }
                    MainActivity.this.searchExecutor.purge();
                    MainActivity.this.searchTask = new SearchTask();
                    MainActivity activity1 = MainActivity.this;
                    activity1.searchTask.executeOnExecutor(activity1.searchExecutor, new String[]{searchUrl});
                } else {
                    Toast toast = Toast.makeText(MainActivity.this.mainActivity,
                            MainActivity.this.mainActivity.getString(com.jaltavan.iptvauth.R.string.search_2byte), 0);
                    toast.setGravity(17, 0, 0);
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
                String keyword = VodSettings.prefs.getString("keyword", "");
                ((TextView) MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.search_title))
                        .setText(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.search) + " '" + keyword
                        + "'");
                // Advances by one page of 32. After two presses, startIndex is 64.
                MainActivity.this.searchIndex += 32;
                String searchUrl = VodSettings.serverUrl + "/vod/search2/?search=" + keyword + "&startIndex=" + MainActivity.this.searchIndex
                        + "&maxCount=32";
                AsyncTask previousSearch = MainActivity.this.searchTask;
                if (previousSearch != null) {
                    previousSearch.cancel(true);
                }
                MainActivity.this.searchExecutor.purge();
                MainActivity.this.searchTask = new SearchTask();
                MainActivity activity = MainActivity.this;
                activity.searchTask.executeOnExecutor(activity.searchExecutor, new String[]{searchUrl});
            }
        });
        searchItems = new ArrayList<>();
        searchList = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.vod_list_search);
        searchAdapter = new PosterAdapter(this, searchItems, true);
        searchList.setAdapter(searchAdapter);
        (searchLayoutManager = new LinearLayoutManager(this)).v2(0);
        searchList.setLayoutManager(searchLayoutManager);
        downloadGenreSpinner = (Spinner) findViewById(com.jaltavan.iptvauth.R.id.spDownloadGenre);
        downloadGenres = new ArrayList<>();
        downloadGenreAdapter = new ArrayAdapter<>(this, com.jaltavan.iptvauth.R.layout.vod_spinner_style2, downloadGenres);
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
                        MainActivity.this.filterDownloads(null, false);
                    } else if (position == 1) {
                        MainActivity.this.filterDownloads(null, true);
                    } else {
                        MainActivity activity = MainActivity.this;
                        activity.filterDownloads(activity.downloadGenres.get(position), false);
                    }
                    this.lastPosition = position;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        downloadListView = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.downloadList);
        downloads = new ArrayList<>();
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
                            String mid = MainActivity.this.downloads.get(position).getMid();
                            String path = MainActivity.this.downloads.get(position).getPath();
                            MainActivity.this.deleteDownload(mid, path);
                        }
                    }).setNegativeButton(MainActivity.this.getString(com.jaltavan.iptvauth.R.string.download_extend),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            String mid = MainActivity.this.downloads.get(position).getMid();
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
                    if (VodSettings.extendAllowed && MainActivity.this.downloads.get(position).isExtendable()) {
                        button = dialog.getButton(-2);
                    } else {
                        dialog.getButton(-2).setVisibility(8);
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
                            if (activity.downloads.get(position).isProtected()) {
                                new PinDialog(MainActivity.this).withCallback(new PinDialog.Callback() {
                                    @Override
                                    public void onFailed(int attempts) {}

                                    @Override
                                    public void onSuccess() {
                                        Intent playIntent = new Intent(MainActivity.this, PlayActivity.class);
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl",
                                                MainActivity.this.downloads.get(position).getPath());
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.PlayUrl2", "");
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.PlayTitle",
                                                MainActivity.this.downloads.get(position).getTitle());
                                        playIntent.putExtra("com.jaltavan.vod.PlayActivity.Mid",
                                                MainActivity.this.downloads.get(position).getMid());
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
                                intent.putExtra("com.jaltavan.vod.PlayActivity.Mid", MainActivity.this.downloads.get(position).getMid());
                                intent.putExtra("com.jaltavan.vod.PlayActivity.Subtitle", "");
                                intent.putExtra("com.jaltavan.vod.PlayActivity.UrlType", 1);
                                MainActivity.this.startActivityForResult(intent, 0);
                            }
                        } else {
                            Activity activity = MainActivity.this;
                            Toast.makeText(activity, activity.getString(com.jaltavan.iptvauth.R.string.download_again),
                                    1).show();
                            MainActivity activity1 = MainActivity.this;
                            activity1.deleteDownload(activity1.downloads.get(position).getMid(), MainActivity.this.downloads.get(position).getPath());
                        }
                    } else {
                        Activity activity = MainActivity.this;
                        Toast.makeText(activity, activity.getString(com.jaltavan.iptvauth.R.string.download_wait), 1)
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
                        String mid = MainActivity.this.downloads.get(position).getMid();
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
                // "No" is focused first, so an immediate OK press keeps the entry.
                dialog.getButton(-2).requestFocus();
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
                        MainActivity.this.deleteAllDownloads();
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
                dialog.getButton(-2).requestFocus();
            }
        });
        findViewById(com.jaltavan.iptvauth.R.id.layoutMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity.this.sideMenu.open(0);
            }
        });
        adultGenreList = (MyListView) findViewById(com.jaltavan.iptvauth.R.id.genrelist);
        adultGenres = new ArrayList<>();
        adultGenreAdapter = new GenreAdapter(this, adultGenres);
        adultGenreList.setAdapter(adultGenreAdapter);
        adultGrid = (RecyclerView) findViewById(com.jaltavan.iptvauth.R.id.genres);
        adultItems = new ArrayList<>();
        adultGridAdapter = new GridAdapter(this, adultItems);
        adultGrid.setAdapter(adultGridAdapter);
        // The grid uses the same gridColumns, with vertical orientation.
        adultGridLayoutManager = new GridLayoutManager(this, gridColumns, 1, false);
        adultGrid.setLayoutManager(adultGridLayoutManager);
        // Created before any listener can lock on it.
        adultLoadTask = new AdultLoadTask();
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
                GenreItem itemAtPosition = (GenreItem) MainActivity.this.adultGenreList.getItemAtPosition(position);
                itemAtPosition.getUrl();
                // The running genre load is cancelled under its lock. This task may still be null
                // before the first selection.
                GenreLoadTask runningTask = MainActivity.this.genreLoadTask;
                if (runningTask != null) {
                    synchronized (runningTask) {
                        MainActivity.this.genreLoadTask.cancel(true);
                    }
                }
                // This queue is shared with ListLoadTask, so the purge also drops cancelled list
                // loads.
                MainActivity.this.listExecutor.purge();
                MainActivity.this.genreLoadTask = new GenreLoadTask();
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
                String adultUrl = VodSettings.serverUrl + "/vod_adult/movieshd3_all.xml.gz";
                MainActivity.this.adultLoadTask = new AdultLoadTask();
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
                String adultUrl = VodSettings.serverUrl + "/vod_adult/moviessd3_all.xml.gz";
                MainActivity.this.adultLoadTask = new AdultLoadTask();
                MainActivity activity = MainActivity.this;
                activity.adultLoadTask.executeOnExecutor(activity.loadExecutor, new String[]{adultUrl, "force_reload"});
            }
        });
        VodSettings.prefs.getString("listenPort", "");
        // Runs after all listeners are wired and before the poster views are looked up. The
        // listeners that use those views fire only after initViews has returned.
        finishSetup();
        posterNew = (ImageView) findViewById(com.jaltavan.iptvauth.R.id.ivPosterNew);
        poster = (ImageView) findViewById(com.jaltavan.iptvauth.R.id.ivPoster);
        posterSeries = (ImageView) findViewById(com.jaltavan.iptvauth.R.id.ivPosterSeries);
        // A startup task that is still running is cancelled and purged, so only one runs after
        // initViews.
        AsyncTask previousStartup = startupTask;
        if (previousStartup != null) {
            previousStartup.cancel(true);
        }
        auxExecutor.purge();
        (startupTask = new StartupTask()).executeOnExecutor(auxExecutor, new String[]{""});
    }
}
