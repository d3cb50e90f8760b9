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
package com.jaltavan.vodauth;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.AudioSelectDialog;
import app.iptv.model.CacheEntry;
import app.iptv.model.GroupItem;
import app.iptv.model.ListItem;
import app.iptv.model.VodItem;
import app.ui.CacheDbHelper;
import app.ui.GenreAdapter2;
import app.ui.LoadingDialog;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import net.sqlcipher.database.SQLiteDatabase;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity implements DownloadService.ProgressListener {

    /**
     * Upper pg bound for genres: GenreLoadTask keeps a genre only when its pg is at most this
     * value. It is static, so it is shared by every instance.
     */
    public static Integer activeSectionId;
    RecyclerView hotList;
    VodPosterAdapter adapterFirst;
    ArrayList<ListItem> categories2;
    RecyclerView newList;
    MyListView letterList;
    VodPosterAdapter adapterSecond;
    ArrayList<ListItem> itemsSecond;
    VodPosterAdapter adapterThird;
    ArrayList<ListItem> channelList;
    VodPosterAdapter adapterFourth;
    MyListView categoryList;
    private ProgressBar progressBar;
    VodPosterAdapter adapterFifth;
    ArrayList<ListItem> genresList;
    private DetailFetchTask cacheTask;
    ContentLoadTask contentLoadTask;
    RecyclerView newListPopular;
    MyListView listView2;
    private Context appContext;
    GenreAdapter2 cacheStore;
    private MainActivity activity;
    ArrayList<CacheEntry> cacheEntries;
    PopupWindow helpPopup;
    public AuthManager appConfig;
    private LinearLayoutManager layoutManager4;
    RecyclerView genreRecycler;
    CacheDbHelper dbHelper;
    RecyclerView newRecommendList;
    ArrayList<VodItem> episodes;
    SQLiteDatabase readDb;
    VodPosterAdapter adapterSixth;
    SQLiteDatabase writeDb;
    ArrayList<ListItem> favoritesList;
    GridLayoutManager gridLayoutManager;
    MovieListLoadTask genreLoadTask;
    EditText searchBox;
    LinearLayout bottomLayout;
    private LoadingDialog progressDialog;
    AudioSelectDialog audioDialog;
    private ThreadPoolExecutor detailExecutor;
    GenreAdapter2 categoryAdapter;
    boolean loading = false;
    ArrayList<GroupItem> menuItems = new ArrayList<>();
    ArrayList<String> categories = new ArrayList<>();
    /**
     * recyclers, recyclerAdapters, items and loadingState are parallel arrays of 15 home rows, all
     * indexed by the same row number.
     */
    RecyclerView[] recyclers = new RecyclerView[15];
    VodPosterAdapter[] recyclerAdapters = new VodPosterAdapter[15];
    ArrayList<VODItem>[] items = new ArrayList[15];
    /**
     * Per row, true once appendPendingItems has run for that row, so it runs at most once.
     */
    boolean[] loadingState = new boolean[15];
    RecyclerView[] extraRecyclers;
    boolean adsLoaded;
    /**
     * Source data for the 15 extra rows. A row is built and shown only when its entry is non-null
     * and non-empty.
     */
    ArrayList<VODItem>[] extraItemLists;
    Handler handler;
    Runnable pendingRunnable2;

    /**
     * Both branches clear the background to the transparent colour. Only gaining focus plays the
     * select animation and, when the filter is ready, the appear animator.
     */
    private class FocusHighlightListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                view.setBackgroundColor(MainActivity.this.activity.getResources()
                        .getColor(com.jaltavan.iptvauth.R.color.transparent));
                MainActivity.this.playSelectAnimation(view);
                if (MainActivity.this.isFilterReady()) {
                    AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(MainActivity.this.appContext,
                            com.jaltavan.iptvauth.R.animator.appearset);
                    anim.start();
                    // Clears the cancel request after the appear animator has been started, so a
                    // later focus change sees a fresh state.
                    MainActivity.this.setCancelRequested(false);
                }
            } else {
                view.setBackgroundColor(MainActivity.this.activity.getResources()
                        .getColor(com.jaltavan.iptvauth.R.color.transparent));
            }
        }
    }

    class ItemLoadTask extends AsyncTask<String, Void, ArrayList<CacheEntry>> {

        /**
         * Gates the whole row-publishing block in onPostExecute. While it is false, only history,
         * favourites, focus and the progress visuals are updated.
         */
        boolean loaded = false;
        /**
         * Staging list that is unrelated to the activity's hotList RecyclerView. Its contents are
         * copied into categories2 after the task completes.
         */
        ArrayList<ListItem> hotList = new ArrayList<>();
        ArrayList<ListItem> newMovieList = new ArrayList<>();
        ArrayList<ListItem> detailList = new ArrayList<>();
        ArrayList<ListItem> extraList = new ArrayList<>();
        ArrayList<ListItem> recentList = new ArrayList<>();
        /**
         * Per-row title text, indexed like the activity's 15-entry arrays.
         */
        String[] catNames = new String[15];
        /**
         * flags1 chooses the adapter mode for each row, and flags2 is passed through to the
         * adapter unchanged.
         */
        boolean[] flags1 = new boolean[15];
        boolean[] flags2 = new boolean[15];

        @Override
        protected ArrayList<CacheEntry> doInBackground(String... params) {
            // Returns a new empty list. The result is handed only to the superclass in
            // onPostExecute.
            return new ArrayList<>();
        }

        @Override
        protected void onCancelled(ArrayList<CacheEntry> arrayList) {
            super.onCancelled();
            // Hides the progress bar when the task is cancelled, because onPostExecute will not
            // run to hide it.
            MainActivity.this.progressBar.setVisibility(4);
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
                // 0 is View.VISIBLE and 8 is View.GONE: the popular and recommend sections
                // collapse entirely when their lists are empty.
                if (MainActivity.this.genresList.size() > 0) {
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNewPopular).setVisibility(0);
                } else {
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNewPopular).setVisibility(8);
                }
                if (MainActivity.this.favoritesList.size() > 0) {
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNewRecommend).setVisibility(0);
                } else {
                    MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNewRecommend).setVisibility(8);
                }
                // Each of the 15 rows is handled on its own. Rows with no extra items keep their
                // previous views and visibility.
                for (int i2 = 0; i2 < 15; i2++) {
                    if (MainActivity.this.extraItemLists[i2] != null && MainActivity.this.extraItemLists[i2].size() > 0) {
                        // The items list is created once and then reused by clearing, because the
                        // adapter built below holds this same list instance.
                        if (MainActivity.this.items[i2] == null) {
                            MainActivity.this.items[i2] = new ArrayList<>();
                        } else {
                            MainActivity.this.items[i2].clear();
                        }
                        // The RecyclerView and its adapter are built lazily on the first run that
                        // has data for this row. Later runs reuse them.
                        if (MainActivity.this.recyclers[i2] == null) {
                            MainActivity.this.recyclers[i2] = (RecyclerView) MainActivity.this.findViewById(MainActivity.this.recyclerIds[i2]);
                            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.this);
                            // 0 is RecyclerView.HORIZONTAL, so each row scrolls sideways.
                            linearLayoutManager.setOrientation(0);
                            MainActivity.this.recyclers[i2].setLayoutManager(linearLayoutManager);
                            // When flags1 is true the adapter is built with false and 1, otherwise
                            // with true and 0. flags2 is passed as the last argument either way.
                            if (this.flags1[i2]) {
                                MainActivity mainActivity = MainActivity.this;
                                mainActivity.recyclerAdapters[i2] = new VodPosterAdapter(mainActivity, (List<ListItem>) (List) mainActivity.items[i2], false, 1, this.flags2[i2]);
                            } else {
                                MainActivity mainActivity2 = MainActivity.this;
                                mainActivity2.recyclerAdapters[i2] = new VodPosterAdapter(mainActivity2, (List<ListItem>) (List) mainActivity2.items[i2], true, 0, this.flags2[i2]);
                            }
                            MainActivity.this.recyclers[i2].setAdapter(MainActivity.this.recyclerAdapters[i2]);
                        }
                        // The mode is applied again on every run, because an adapter built on an
                        // earlier run would otherwise keep the flags from that run.
                        if (this.flags1[i2]) {
                            MainActivity.this.recyclerAdapters[i2].configure(false, 1, this.flags2[i2]);
                        } else {
                            MainActivity.this.recyclerAdapters[i2].configure(true, 0, this.flags2[i2]);
                        }
                        if (i2 < 300) {
                            // loadingState makes appendPendingItems run once per row, even if this
                            // task completes several times.
                            if (!MainActivity.this.loadingState[i2]) {
                                MainActivity.this.appendPendingItems(i2);
                                MainActivity.this.loadingState[i2] = true;
                            }
                        }
                        ((TextView) MainActivity.this.findViewById(MainActivity.this.titleIds[i2])).setText(this.catNames[i2]);
                        // The row's container is made visible only after its title has been set.
                        MainActivity.this.findViewById(MainActivity.this.rowLayoutIds[i2]).setVisibility(0);
                    }
                }
                // The help popup appears at most once: it is shown only while the show_popuphelp
                // preference is true, and that preference is then stored as false.
                if (!MyApplicationMain.isIptvFlagSet()) {
                    if (AuthManager.preferences.getBoolean("show_popuphelp", true)) {
                        MainActivity.this.helpPopup.setOutsideTouchable(true);
                        MainActivity.this.helpPopup.setFocusable(true);
                        MainActivity.this.helpPopup.getContentView().setFocusable(true);
                        MainActivity.this.helpPopup.getContentView().setFocusableInTouchMode(true);
                        // 17 = Gravity.CENTER
                        MainActivity.this.helpPopup.showAtLocation(MainActivity.this.letterList, 17, 0, 0);
                        // commit writes the preference synchronously before the callback
                        // continues.
                        AuthManager.preferencesEditor.putBoolean("show_popuphelp", false);
                        AuthManager.preferencesEditor.commit();
                    }
                }
                // pendingRunnable2 runs one second after the rows are published, and adsLoaded is
                // then set to true.
                MainActivity.this.handler.postDelayed(MainActivity.this.pendingRunnable2, 1000L);
                MainActivity.this.adsLoaded = true;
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
            MainActivity.this.progressBar.setVisibility(4);
            // -16777216 is 0xFF000000 as a signed int, which is opaque black in Android's ARGB
            // format.
            MainActivity.this.getWindow().setBackgroundDrawable(new ColorDrawable(-16777216));
            MainActivity.this.progressBar.setBackgroundResource(com.jaltavan.iptvauth.R.drawable.progress_white_border);
            MainActivity.this.showAdBanner(true);
            super.onPostExecute(arrayList);
        }

        @Override
        protected void onPreExecute() {
            // 0 is View.VISIBLE. The bar is hidden again in onPostExecute or onCancelled.
            MainActivity.this.progressBar.setVisibility(0);
        }
    }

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
                            String string = cursor.getString(0);
                            String string2 = cursor.getString(1);
                            String string3 = cursor.getString(2);
                            String string4 = cursor.getString(3);
                            int i3 = cursor.getInt(4);
                            String string5 = cursor.getString(5);
                            // the slide column is read but not used
                            cursor.getString(6);
                            // isNew is true only for the stored value 1. Any other integer counts
                            // as not new.
                            boolean z = cursor.getInt(7) == 1;
                            String urlMap = cursor.getString(8);
                            // The pg column is reduced to a boolean: 0 gives false and any other
                            // value gives true.
                            VodItem vodItem2 = new VodItem(string, "", string2, i3 != 0, string3, "", string4, "", urlMap, string5, 0,
                                    z, "");
                            arrayList.add(vodItem2);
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
                        String nodeValue = item.getAttributes().getNamedItem("name").getNodeValue();
                        String nodeValue2 = item.getAttributes().getNamedItem("url").getNodeValue();
                        String nodeValue3 = item.getAttributes().getNamedItem("url2").getNodeValue();
                        String nodeValue4 = item.getAttributes().getNamedItem("pg").getNodeValue();
                        String nodeValue5 = item.getAttributes().getNamedItem("id").getNodeValue();
                        String nodeValue6 = item.getAttributes().getNamedItem("srt").getNodeValue();
                        if (item.getAttributes().getNamedItem("slide") != null) {
                            item.getAttributes().getNamedItem("slide").getNodeValue();
                        }
                        // urlmap is optional in the XML and becomes an empty string when absent.
                        String nodeValue7 = item.getAttributes().getNamedItem("urlmap") != null
                                ? item.getAttributes().getNamedItem("urlmap").getNodeValue() : "";
                        // new is optional: it is true only when the attribute exists and equals 1.
                        boolean isNew = item.getAttributes().getNamedItem("new") != null
                                && item.getAttributes().getNamedItem("new").getNodeValue().equals("1");
                        // Here the pg flag is true unless pg is the literal text 0. For example, 0
                        // gives false, while 12 or 00 give true.
                        VodItem vodItem = new VodItem(nodeValue5, "", nodeValue, !nodeValue4.equals("0"), nodeValue2, "", nodeValue3,
                                "", nodeValue7, nodeValue6, 0, isNew, "");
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
            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress).setVisibility(4);
        }

        @Override
        protected void onPreExecute() {
            // Shows the header spinner and empties the movie list before the background work
            // starts, so stale movies never sit beside the spinner.
            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress).setVisibility(0);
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
                    String nodeValue2 = item.getAttributes().getNamedItem("url").getNodeValue();
                    boolean isNewGenre2 = item.getAttributes().getNamedItem("new") != null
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
                        arrayList.add(new CacheEntry(nodeName, nodeValue2, isNewGenre2));
                        // Only the first kept genre's URL is decoded and stored here.
                        if (firstGenreUrl == null) {
                            firstGenreUrl = MainActivity.this.appConfig.decodeValue(nodeValue2);
                        }
                        String quoteString = DatabaseUtils.sqlEscapeString(nodeName);
                        String quoteString2 = DatabaseUtils.sqlEscapeString(nodeValue2);
                        String emptyQuoted = DatabaseUtils.sqlEscapeString("");
                        int isNewFlag = isNewGenre2 ? 1 : 0;
                        // insert or replace lets a later genre row replace an earlier one that
                        // conflicts on the table's key. The poster and subgenre columns are stored
                        // empty, and the type comes from getModeCode.
                        MainActivity.this.appConfig.authWriteDb.execSQL("insert or replace into genreinfo(genre,genreUrl,poster,type,subgenre,isNew) values("
                                + quoteString + "," + quoteString2 + "," + emptyQuoted + "," + DatabaseUtils.sqlEscapeString(MainActivity.this.getModeCode())
                                + "," + emptyQuoted + "," + isNewFlag + ")");
                    }
                }

                // Every movie is stored whatever its pg. Only the genre list above is filtered by
                // activeSectionId.
                MainActivity.this.appConfig.authWriteDb.execSQL("delete from movie;");

                NodeList nodeList2 = (NodeList) newXPath.evaluate("//JALTAVAN/VODList/Item", evaluate, XPathConstants.NODESET);
                for (int i = 0; i < nodeList2.getLength(); i++) {
                    Node item2 = nodeList2.item(i);
                    String nodeValue = item2.getAttributes().getNamedItem("id").getNodeValue();
                    String nodeValue2 = item2.getAttributes().getNamedItem("genre").getNodeValue();
                    String nodeValue3 = item2.getAttributes().getNamedItem("name").getNodeValue();
                    String nodeValue4 = item2.getAttributes().getNamedItem("url").getNodeValue();
                    String nodeValue5 = item2.getAttributes().getNamedItem("url2").getNodeValue();
                    // slide, srt and urlmap are required here, unlike in MovieListLoadTask's XML
                    // path. An item missing one of them throws and ends the import.
                    String nodeValue6 = item2.getAttributes().getNamedItem("slide").getNodeValue();
                    String nodeValue7 = item2.getAttributes().getNamedItem("srt").getNodeValue();
                    String nodeValue8 = item2.getAttributes().getNamedItem("urlmap").getNodeValue();
                    int isNew;
                    if (item2.getAttributes().getNamedItem("new") != null
                            && item2.getAttributes().getNamedItem("new").getNodeValue().equals("1")) {
                        isNew = 1;
                    } else {
                        isNew = 0;
                    }
                    // A movie without pg is stored with pg 0, which MovieListLoadTask reads back
                    // as a false pg flag.
                    int pg = Integer.parseInt(item2.getAttributes().getNamedItem("pg") != null
                            ? item2.getAttributes().getNamedItem("pg").getNodeValue() : "0");
                    MainActivity.this.appConfig.authWriteDb.execSQL("insert into movie(mid, genre, name, url, url2, pg, srt, slide, isNew, urlmap) values("
                            + DatabaseUtils.sqlEscapeString(nodeValue) + "," + DatabaseUtils.sqlEscapeString(nodeValue2) + ","
                            + DatabaseUtils.sqlEscapeString(nodeValue3) + "," + DatabaseUtils.sqlEscapeString(nodeValue4) + ","
                            + DatabaseUtils.sqlEscapeString(nodeValue5) + "," + pg + "," + DatabaseUtils.sqlEscapeString(nodeValue7) + ","
                            + DatabaseUtils.sqlEscapeString(nodeValue6) + "," + isNew + "," + DatabaseUtils.sqlEscapeString(nodeValue8) + ")");
                }

                // The commit is reached only after both tables have been fully rewritten.
                MainActivity.this.appConfig.authWriteDb.execSQL("commit;");
                return arrayList;
            } catch (Exception e) {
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
                    MovieListLoadTask previousTask = MainActivity.this.genreLoadTask;
                    if (previousTask != null) {
                        synchronized (previousTask) {
                            MainActivity.this.genreLoadTask.cancel(true);
                        }
                    }
                    // purge removes cancelled tasks still waiting in the executor's queue, so they
                    // do not hold places ahead of the new one.
                    MainActivity.this.detailExecutor.purge();
                    // A new task object is needed because an AsyncTask instance can be executed
                    // only once. It is given the first genre's URL exactly as stored in the entry.
                    MainActivity.this.genreLoadTask = MainActivity.this.new MovieListLoadTask();
                    MainActivity.this.genreLoadTask.executeOnExecutor(MainActivity.this.detailExecutor, categoryUrl);
                }
            }
            // 4 is View.INVISIBLE, which hides the header spinner while keeping its layout space.
            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress).setVisibility(4);
            super.onPostExecute(arrayList);
        }

        @Override
        protected void onPreExecute() {
            MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.pbHeaderProgress).setVisibility(0);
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
}
