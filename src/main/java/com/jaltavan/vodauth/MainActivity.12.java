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
package com.jaltavan.vodauth;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.Toast;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.EpisodeDialog;
import app.dialog.LinkTreeDialog;
import app.dialog.SeriesMoreDialog;
import app.dialog.SettingsDialog;
import app.dialog.VodMenuDialog;
import app.iptv.model.CacheEntry;
import app.iptv.model.GroupItem;
import app.iptv.model.ItemHolder;
import entity.ListItem;
import app.iptv.model.SeasonItem;
import app.iptv.model.VodItem;
import app.ui.CacheDbHelper;
import app.ui.PopupItemAdapter;
import app.ui.SearchDialog;
import app.ui.SortAdapter;
import app.ui.WorldCupDialog;

import com.jaltavan.iptvauth.LibLoader;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Main screen activity; it also receives download callbacks as a DownloadService.DownloadListener.
 */
public class MainActivity extends Activity implements DownloadService.DownloadListener {

    private SettingsDialog settingsDialog;
    ListPopupWindow listPopup;
    RecyclerView hotList;
    PopupItemAdapter guideAdapter;
    VodPosterAdapter adapterFirst;
    ArrayList<ListItem> categories2;
    WorldCupDialog worldCupDialog;
    RecyclerView newList;
    MyListView categoryList;
    VodPosterAdapter adapterSecond;
    ArrayList<ListItem> itemsSecond;
    RecyclerView episodesRecycler;
    VodPosterAdapter adapterThird;
    /**
     * Holder list for the third poster row; the menu action reads the favorite candidate from
     * channelList, not from this list.
     */
    ArrayList<ItemHolder> categories3;
    ArrayList<ListItem> channelList;
    public RecyclerView mainRecycler;
    RecyclerView channelsRecycler;
    VodAdapter detailSource;
    VodPosterAdapter historyAdapter2;
    public MyListView channelListView;
    ArrayList<ListItem> historyItems;
    RecyclerView genresRecycler;
    VodPosterAdapter adapterFifth;
    ArrayList<ListItem> genresList;
    private ListLoadTask listLoadTask;
    private DetailLoadTask detailLoadTask;
    RecyclerView favoritesRecycler;
    private Context appContext;
    VodPosterAdapter favoriteAdapter;
    private MainActivity activity;
    ArrayList<ListItem> favoriteItems;
    /**
     * fetchExecutor and the other ThreadPoolExecutor fields are all built in initApp with one
     * thread and a one-slot queue, so each runs at most one task with one more waiting.
     */
    private ThreadPoolExecutor fetchExecutor;
    public AppConfig appConfig;
    private ThreadPoolExecutor idleExecutor;
    CacheDbHelper dbHelper;
    RecyclerView detailRecycler;
    ArrayList<VodItem> episodes;
    /**
     * readDb and writeDb both come from dbHelper and are opened with the same key value that is
     * passed to the migration step.
     */
    SQLiteDatabase readDb;
    VodPosterAdapter adapterSixth;
    SQLiteDatabase writeDb;
    ArrayList<ListItem> favoritesList;
    String cacheDir;
    SearchDialog searchDialog;
    RecyclerView historyRecycler;
    VodPosterAdapter searchAdapter;
    LinearLayout contentLayout;
    ArrayList<ListItem> channels;
    private LinearLayoutManager layoutManager;
    private SortAdapter sortAdapter;
    private ThreadPoolExecutor cacheExecutor;
    public PromoInfo promoInfo;
    ThreadPoolExecutor backgroundExecutor;
    EpisodeDialog infoDialog;
    LinkTreeDialog accountInfo;
    VodMenuDialog keyController;
    SeriesMoreDialog authStore;
    private ThreadPoolExecutor dbExecutor;
    String authToken;
    private ThreadPoolExecutor detailExecutor;
    ImageView posterView;
    private ThreadPoolExecutor executor2;
    String cachedToken;
    private ThreadPoolExecutor executorD;
    ImageView backgroundView;
    private ThreadPoolExecutor cacheExecutor2;
    /**
     * Entries indexed by categoryList.getSelectedPos(); the menu action checks that position
     * against this list's size before reading it.
     */
    ArrayList<CacheEntry> categoryList3;
    String selectedUrl;
    private ThreadPoolExecutor downloadExecutor;
    /**
     * Episodes shown in listPopup; the popup click uses the same position in this list and in
     * popupItems, so the two must stay the same length and order.
     */
    ArrayList<VodItem> episodeItems;
    AuthTask newFetch;
    boolean isReady = false;
    ArrayList<GroupItem> menuItems = new ArrayList<>();
    String baseUrl = "";
    int pageIndex = 0;
    public EditText inputField = null;
    /**
     * Filled in initApp with "search0" through "search4", one name per slot.
     */
    final String[] slots = new String[5];
    ArrayList<String> searchTerms = new ArrayList<>();
    VodPosterAdapter[] adapters = new VodPosterAdapter[15];
    boolean[] rowLoaded;
    /**
     * When true while currentScreen is 7, closing infoDialog reloads the favorites and resets this
     * flag to false.
     */
    public boolean autoSave;
    /**
     * Backing list of guideAdapter; its isDownloaded flag decides whether a popup click starts a
     * download or saves a media list.
     */
    ArrayList<SeasonItem> popupItems;
    ArrayList<VODItem>[] vodLists;
    /**
     * Chooses which branch of the menu's code 0 action runs: 0 and 1 act on the main list, 2 and 3
     * on the selected category, 4 and 7 on the poster rows, 5 removes a category favorite.
     */
    public int currentScreen;
    /**
     * Registered in initApp for media mounted and unmounted broadcasts with the "file" scheme.
     */
    BroadcastReceiver intentReceiver;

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

        AppConfig.prefsEditor.putString("lastTorrent","");
        // commit writes synchronously, so lastTorrent is already empty when initApp continues.
        AppConfig.prefsEditor.commit();

        worldCupDialog = new WorldCupDialog(this);

        settingsDialog = new SettingsDialog(this);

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

        accountInfo = new LinkTreeDialog(this, null);

        authStore = new SeriesMoreDialog(this);
        authStore.setDismissCallback(new SeriesMoreDialog.DismissListener() {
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
                if (popupItems.get(i).isDownloaded()) {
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
                            episodeItems.get(i).getIndex(),
                            episodeItems.get(i).isSeries(),
                            episodeItems.get(i).getSubtitle(),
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

        // One 128-byte buffer is passed to both calls; nothing here reads it back.
        byte[] coloValue = new byte[128];
        AppConfig.getLabelForType(3, coloValue);
        AppConfig.getLabelForType(4, coloValue);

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
                                    VodItem thatItem = detailSource.getSelectedItem();

                                    String mid = thatItem.getId();
                                    String genre = thatItem.getGenre();
                                    String name = thatItem.getName();
                                    String url = thatItem.getUrl();
                                    String url2 = thatItem.getUrl2();
                                    String urlM = thatItem.getUrlMap();
                                    // The boolean is stored as an integer column: true becomes 1
                                    // and false becomes 0.
                                    int isNew = (thatItem.isNew())?1:0;
                                    String srt = thatItem.getSubtitle();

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
                                            Toast.makeText(MainActivity.this, getString(R.string.fav_remove) + li.getName(), Toast.LENGTH_SHORT).show();
                                        }else if(li.getType() == 1 || li.getType() == 2){
                                            String _c = DatabaseUtils.sqlEscapeString(li.getGenre());
                                            appConfig.authWriteDb.execSQL("delete from favlist where genre="+_c);
                                            Toast.makeText(MainActivity.this, getString(R.string.fav_remove) + li.getName(), Toast.LENGTH_SHORT).show();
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
                                    }else if(historyRecycler.hasFocus()){
                                        li =  channels.get(searchAdapter.getSelectedIndex());
                                    }

                                    if(li != null) {
                                        // Movies are saved to favmovie with isNew always 0, unlike
                                        // the main-list branch, which copies the item's flag.
                                        if (li.getType() == 0) {
                                            String mid = li.getId();
                                            String genre = li.getGenre();
                                            String name = li.getName();
                                            String url = li.getUrl();
                                            String url2 = li.getUrl2();
                                            String urlM = li.getUrlMap();
                                            String srt = li.getSubtitle();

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
                                            String _c = DatabaseUtils.sqlEscapeString(li.getGenre());
                                            String _u = "";
                                            if(li.getType() == 1 || li.getType() == 3){
                                                _u = DatabaseUtils.sqlEscapeString(ListItem.buildListUrl(1, li.getGenre()));
                                                listType = 1;
                                            }else{
                                                _u = DatabaseUtils.sqlEscapeString(ListItem.buildListUrl(2, li.getGenre()));
                                            }
                                            String _p = DatabaseUtils.sqlEscapeString(li.getId());
                                            String query = "insert or replace into favlist(type,genre,genreUrl, poster, pg, star) values("+listType+","
                                                    +_c+","+_u+","+_p+","+"0,''"+")";
                                            appConfig.authWriteDb.execSQL(query);
                                            Toast.makeText(MainActivity.this, getString(R.string.fav_add) + li.getGenre(), Toast.LENGTH_SHORT).show();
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
                                String query = "insert or replace into favlist(type,genre,genreUrl, poster, pg, star) values("+getFilterCode()+","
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
                        pinView.setPinListener(new PinDialog.PinListener() {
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
        newFetch = new AuthTask();
        newFetch.executeOnExecutor(executorD, "");

        // The download service starts only when IPTV is enabled.
        if(MyApplicationMain.isIptvEnabled()) {
            startDownloadService();
        }
    }

}
