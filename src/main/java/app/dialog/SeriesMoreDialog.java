/*
 * Shows a grid of series read from an XML feed, with an optional side list of categories that
 * reload the grid from another feed address. Each show resets the view state and starts a
 * LoadSeriesTask on a one-thread executor. The task parses ad, item and category nodes off the
 * main thread, and onPostExecute copies them into the lists that ItemAdapter and LetterAdapter
 * render. Picking a category replaces url and starts a new task after cancelling and purging the
 * previous one. The url must be set before show, and dismissing cancels loading and empties both
 * lists.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.MainActivity;
import com.jaltavan.vodauth.widget.MyListView;
import com.jaltavan.vodauth.ItemAdapter;

import app.ui.LetterAdapter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import app.iptv.model.CacheEntry;
import app.iptv.model.DownloadItem;
import app.iptv.model.ListItem;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * List state is changed on the main thread; only the running task's items and loadedCategories are
 * filled on a worker thread, and they are handed over in onPostExecute.
 */
public class SeriesMoreDialog extends Dialog {

    /**
     * Held weakly so the dialog does not keep the activity reachable; each use dereferences it at
     * call time for resources, the feed config and document fetching.
     */
    private WeakReference<MainActivity> activityRef;
    TextView titleView;
    TextView pageText;
    String title;
    /**
     * Feed address passed through appConfig.decodeValue before fetching; set by setTitleAndUrl and
     * replaced by the category picked in the letter list.
     */
    String url;
    public interface DismissListener {
        void onDismiss();
    }
    /**
     * Called by dismiss() after the base Dialog has dismissed itself.
     */
    private SeriesMoreDialog.DismissListener dismissListener;
    /**
     * The task started last; the show handler, a category click and the dismiss handler each
     * cancel it before doing their own work.
     */
    LoadSeriesTask loadTask;
    RecyclerView seriesList;
    ItemAdapter seriesAdapter;
    GridLayoutManager gridLayoutManager;
    /**
     * Backing list of seriesAdapter; refilled in onPostExecute and cleared on dismiss.
     */
    ArrayList<ListItem> series = new ArrayList<>();

    MyListView letterList;
    private ThreadPoolExecutor executor;
    /**
     * Columns in the grid and also the row width used to turn item positions into page numbers;
     * layoutListener recomputes it from the measured width.
     */
    private int spanCount = 6;
    /**
     * Backing list of the letter list's LetterAdapter, filled from the feed's ItemCategory nodes
     * on the first load after each show.
     */
    ArrayList<DownloadItem> categories = new ArrayList<>();

    /**
     * False until the first load after show has copied categories; later loads started from the
     * letter list leave categories alone.
     */
    boolean initialized = false;

    /**
     * Picks where the ad item lands among the feed items on each load.
     */
    Random random = new Random();

    /**
     * Uses the MyDialog style; views exist only after onCreate, so setters called before show just
     * store values.
     */
    public SeriesMoreDialog(MainActivity context) {
        super(context, R.style.MyDialog);

        this.activityRef = new WeakReference<>(context);
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (dismissListener != null){
            dismissListener.onDismiss();
        }
    }

    /**
     * Must run before show, because the show handler starts loading from url right away.
     */
    public void setTitleAndUrl(String title, String url) {
        this.title = title;
        this.url = url;
    }

    public void setDismissListener(SeriesMoreDialog.DismissListener l){
        this.dismissListener = l;
    }
    /**
     * Keeps the url from an earlier setTitleAndUrl or category pick; the new title reaches
     * titleView in the show handler.
     */
    public void showWithTitle(String title) {
        this.title = title;
        super.show();
    }

    // Fits the grid's span count to the measured content width
    ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

        @Override
        public void onGlobalLayout() {
            // With a measured width of 1200 px and a poster width of 200 px the grid gets 1200 /
            // 200 = 6 columns; a width under one poster width gives 0 and leaves the span count
            // unchanged.
            int width = findViewById(R.id.layoutContent).getMeasuredWidth();
            int height = findViewById(R.id.layoutContent).getMeasuredHeight();
            if(width/(activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_width_big)+0)>0){
                int n = width/activityRef.get().getResources().getDimensionPixelSize(R.dimen.poster_width_big);
                // Only a changed column count is applied, since the listener fires on every layout
                // pass while registered.
                if(spanCount!=n){
                    spanCount = n;
                    gridLayoutManager.setSpanCount(spanCount);
                    gridLayoutManager.setSpanCount(spanCount);

                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vod_dialog_series_more);

        titleView = findViewById(R.id.title);
        pageText = findViewById(R.id.tvPage);



        gridLayoutManager = new GridLayoutManager(activityRef.get(), spanCount,GridLayoutManager.VERTICAL, false);


        seriesList = findViewById(R.id.series);
        // The adapter shares the series list, so changes to series show up after
        // notifyDataSetChanged.
        seriesAdapter = new ItemAdapter(activityRef.get(), series, false, 1, false);
        seriesAdapter.setScrollListener(new ItemAdapter.ScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // For example 25 items in 6 columns give ceil(25 / 6) = 5 pages, and a first
                // visible position of 13 gives page 13 / 6 + 1 = 3, shown as "3 / 5".
                int totalPage = (int) Math.ceil((double) rv.getAdapter().getItemCount() / spanCount);
                int first = gridLayoutManager.findFirstVisibleItemPosition();
                // An empty or not yet laid out grid has no visible position, so the page text is
                // left as it is.
                if(first==RecyclerView.NO_POSITION){
                    return;
                }
                int currentPage = first / spanCount +1;
                int last = gridLayoutManager.findLastVisibleItemPosition();
                if(last!=RecyclerView.NO_POSITION) {
                    int lastPage = last / spanCount;
                }
                pageText.setText(currentPage+" / "+totalPage);
            }
        });
        seriesList.setAdapter(seriesAdapter);
        // The scroll listener reads the gridLayoutManager field when it runs, so it uses this
        // manager, the one attached to the list.
        gridLayoutManager = new GridLayoutManager(activityRef.get(), spanCount,GridLayoutManager.VERTICAL, false);
        seriesList.setLayoutManager(gridLayoutManager);


        letterList = findViewById(R.id.listviewLetter);
        LetterAdapter lda = new LetterAdapter(activityRef.get(),  categories);
        letterList.setAdapter(lda);
        // Mirrors the list's selection into MyListView, which the show handler resets to position
        // 0 with no view.
        letterList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                letterList.setSelectedPos(position);
                letterList.setSelectedView(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        letterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes categories directly, the same list LetterAdapter was given.
                DownloadItem item = categories.get(position);

                // The task reads this url in doInBackground; initialized stays true, so the
                // category list itself is not reloaded.
                url = item.getUrl();
                if(loadTask!=null) loadTask.cancel(true);
                // Cancelling the AsyncTask cancels its FutureTask, and purge drops it from the
                // queue if it had not started, leaving the one-slot queue free for the new task.
                executor.purge();
                loadTask = new LoadSeriesTask();
                loadTask.executeOnExecutor(executor, "");
            }
        });

        // One thread and a queue of one allow a running task plus one waiting task; a further
        // submission is rejected by the default policy. Core threads may time out, so the thread
        // exits after 10 idle seconds.
        executor =  new ThreadPoolExecutor(
                1, 1, 10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(1),
                new ThreadFactory() {
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r);
                        t.setPriority(Thread.NORM_PRIORITY);
                        return t;
                    }
                });
        executor.allowCoreThreadTimeOut(true);


        this.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clears view state left from an earlier show before the new load starts.
                titleView.setText(title);
                pageText.setText("");
                letterList.setVisibility(View.GONE);
                categories.clear();
                letterList.setSelectedPos(0);
                letterList.setSelectedView(null);
                letterList.smoothScrollToPosition(0);

                // Lets the coming load copy a fresh set of categories.
                initialized = false;

                // Registered on every show and removed in the dismiss handler, so column fitting
                // runs only while the dialog is up.
                findViewById(R.id.layoutContent).getViewTreeObserver()
                        .addOnGlobalLayoutListener(layoutListener);


                // A cancelled task stops parsing at its next isCancelled check and gets
                // onCancelled instead of onPostExecute, so an older load cannot overwrite this
                // one's lists.
                if(loadTask!=null) loadTask.cancel(true);
                executor.purge();
                loadTask = new LoadSeriesTask();
                loadTask.executeOnExecutor(executor, "");


            }
        });

        this.setOnDismissListener(new DialogInterface.OnDismissListener(){
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Stops an unfinished load so its onPostExecute cannot refill the lists after they
                // are cleared below.
                if(loadTask!=null) loadTask.cancel(true);
                executor.purge();

                series.clear();
                seriesAdapter.notifyDataSetChanged();

                categories.clear();
                LetterAdapter lda1 = (LetterAdapter) letterList.getAdapter();
                lda1.notifyDataSetChanged();

                // Removing a listener from a view tree observer that is no longer alive throws,
                // hence the check.
                if(findViewById(R.id.layoutContent).getViewTreeObserver().isAlive()) {
                    findViewById(R.id.layoutContent).getViewTreeObserver()
                            .removeOnGlobalLayoutListener(layoutListener);
                }
            }
        });

    }

    /**
     * Parses one feed into items and loadedCategories on a worker thread; nothing comes back
     * through the result type, and the main thread reads both lists in onPostExecute.
     */
    class LoadSeriesTask extends AsyncTask<String, Void, ArrayList<CacheEntry> > {
        /**
         * Built on the worker thread and read only in onPostExecute, after doInBackground has
         * finished.
         */
        ArrayList<ListItem> items = new ArrayList<>();
        ArrayList<DownloadItem> loadedCategories = new ArrayList<>();

        public LoadSeriesTask(){
        }

        @Override
        protected void onCancelled(ArrayList<CacheEntry> cacheEntries) {
            super.onCancelled();
            findViewById(R.id.progress_circular).setVisibility(View.GONE);
        }

        @Override
        protected ArrayList<CacheEntry>  doInBackground(String... params) {

            // Read once, so a url changed during the load does not affect this task.
            String url = SeriesMoreDialog.this.url;

            try {

                // A language code such as "fr" makes the category loop look for a "namefr"
                // attribute first.
                String language = Locale.getDefault().getLanguage();
                String feed_url = activityRef.get().appConfig.decodeValue(url);

                Document doc = null;
                NodeList nodes = null;
                doc = activityRef.get().fetchDocument(feed_url);

                XPath xPath =  XPathFactory.newInstance().newXPath();

                String expression = "//IPTV/ItemAds";

                // Only the first ItemAds node is used; with none, itemAd stays null and no ad is
                // inserted.
                nodes = (NodeList) xPath.evaluate(expression,
                        doc, XPathConstants.NODESET);

                NamedNodeMap attr_item;
                ListItem itemAd = null;
                if(nodes.getLength()>0){
                    Node node = nodes.item(0);

                    attr_item = node.getAttributes();

                    // A missing attribute makes getNamedItem return null and the following call
                    // throw, which ends the whole parse in the catch below.
                    String thumb = attr_item.getNamedItem("file").getNodeValue();
                    String name = attr_item.getNamedItem("name").getNodeValue();
                    // Any lock value other than "1" counts as unlocked.
                    boolean locked = attr_item.getNamedItem("lock").getNodeValue().equals("1") ? true : false;

                    String country = attr_item.getNamedItem("subtitle").getNodeValue();
                    String video = attr_item.getNamedItem("urlmap").getNodeValue();


                    String imdb_average = attr_item.getNamedItem("imdb_average").getNodeValue();
                    String imdb_genre = attr_item.getNamedItem("imdb_genre").getNodeValue();
                    String imdb_director = attr_item.getNamedItem("imdb_director").getNodeValue();
                    String imdb_actor = attr_item.getNamedItem("imdb_actor").getNodeValue();
                    String imdb_release = attr_item.getNamedItem("imdb_release").getNodeValue();

                    String adUrl = attr_item.getNamedItem("url").getNodeValue();

                    // Genres are comma-separated and not trimmed: "Drama, Crime" gives "Drama" and
                    // " Crime", and the third slot stays empty.
                    String[] genres = imdb_genre.split(",");
                    String genre1 = genres.length>0 ? genres[0] : "";
                    String genre2 = genres.length>1 ? genres[1] : "";
                    String genre3 = genres.length>2 ? genres[2] : "";

                    // The ad uses type 20 and keeps its url attribute, where type 0 items pass an
                    // empty string in that position.
                    itemAd = new ListItem(20,
                            thumb,
                            name,
                            locked, country,

                            video,
                            "",
                   adUrl,
                            "","", imdb_average,0,false);
                    itemAd.setMovieInfo(
                            "",
                            imdb_average,

                            imdb_director,
                            imdb_actor,
                            genre1,
                            genre2,
                            genre3,
                            imdb_release
                    );

                }

                expression = "//IPTV/Item";

                nodes = (NodeList) xPath.evaluate(expression,
                        doc, XPathConstants.NODESET);


                // Position (1..10) after which the ad item is inserted
                int r = -1;
                if(nodes.getLength()>0){
                    // For example, 25 items give r in 1..10, and 4 items give r in 1..4. The ad is
                    // added right after the r-th item (loop index r - 1).
                    r = random.nextInt(nodes.getLength()<=10?nodes.getLength():10) + 1;
                }

                // Stops early when cancelled, leaving items partly filled; a cancelled task never
                // reaches onPostExecute.
                for (int i = 0; i < nodes.getLength() && !isCancelled(); i++) {
                    Node node = nodes.item(i);

                    // A non-numeric type throws and ends parsing; types other than 0, 1 and 2 add
                    // nothing but still count toward the ad position.
                    int type = Integer.parseInt(node.getAttributes().getNamedItem("type").getNodeValue());
                    ListItem item = null;
                    // Type 0 items carry the subtitle and urlmap values and are never marked new.
                    if(type==0){

                        attr_item = node.getAttributes();

                        String thumb = attr_item.getNamedItem("file").getNodeValue();
                        String name = attr_item.getNamedItem("name").getNodeValue();
                        boolean locked = attr_item.getNamedItem("lock").getNodeValue().equals("1") ? true : false;

                        String country = attr_item.getNamedItem("subtitle").getNodeValue();
                        String video = attr_item.getNamedItem("urlmap").getNodeValue();


                        String imdb_average = attr_item.getNamedItem("imdb_average").getNodeValue();
                        String imdb_genre = attr_item.getNamedItem("imdb_genre").getNodeValue();
                        String imdb_director = attr_item.getNamedItem("imdb_director").getNodeValue();
                        String imdb_actor = attr_item.getNamedItem("imdb_actor").getNodeValue();
                        String imdb_release = attr_item.getNamedItem("imdb_release").getNodeValue();

                        String[] genres = imdb_genre.split(",");
                        String genre1 = genres.length>0 ? genres[0] : "";
                        String genre2 = genres.length>1 ? genres[1] : "";
                        String genre3 = genres.length>2 ? genres[2] : "";

                        item = new ListItem(0,
                                thumb,
                                name,
                                locked, country,

                                video,
                                "",
                                "",
                                "","", imdb_average,0,false);
                        item.setMovieInfo(
                                "",
                                imdb_average,

                                imdb_director,
                                imdb_actor,
                                genre1,
                                genre2,
                                genre3,
                                imdb_release
                        );

                        items.add(item);

                    } else if(type==1){
                        // Types 1 and 2 skip subtitle and urlmap, pass the name again where type 0
                        // passes an empty string, keep the url attribute and read the new flag
                        // from the feed.
                        attr_item = node.getAttributes();

                        String thumb = attr_item.getNamedItem("file").getNodeValue();
                        String name = attr_item.getNamedItem("name").getNodeValue();
                        boolean locked = attr_item.getNamedItem("lock").getNodeValue().equals("1") ? true : false;

                        String adUrl = attr_item.getNamedItem("url").getNodeValue();


                        String imdb_average = attr_item.getNamedItem("imdb_average").getNodeValue();
                        String imdb_genre = attr_item.getNamedItem("imdb_genre").getNodeValue();
                        String imdb_director = attr_item.getNamedItem("imdb_director").getNodeValue();
                        String imdb_actor = attr_item.getNamedItem("imdb_actor").getNodeValue();
                        String imdb_release = attr_item.getNamedItem("imdb_release").getNodeValue();
                        boolean isNew = attr_item.getNamedItem("new").getNodeValue().equals("1")?true:false;

                        String[] genres = imdb_genre.split(",");
                        String genre1 = genres.length>0 ? genres[0] : "";
                        String genre2 = genres.length>1 ? genres[1] : "";
                        String genre3 = genres.length>2 ? genres[2] : "";

                        item = new ListItem(1,
                                thumb,
                                name,
                                locked,
                                "",

                                "",
                                name,
                                adUrl,
                                "","", imdb_average,0,isNew);
                        item.setMovieInfo(
                                "",
                                imdb_average,

                                imdb_director,
                                imdb_actor,
                                genre1,
                                genre2,
                                genre3,
                                imdb_release
                        );
                        items.add(item);
                    } else if(type==2){
                        // Read exactly like type 1; only the type code given to ListItem differs.
                        attr_item = node.getAttributes();

                        String thumb = attr_item.getNamedItem("file").getNodeValue();
                        String name = attr_item.getNamedItem("name").getNodeValue();
                        boolean locked = attr_item.getNamedItem("lock").getNodeValue().equals("1") ? true : false;

                        String adUrl = attr_item.getNamedItem("url").getNodeValue();


                        String imdb_average = attr_item.getNamedItem("imdb_average").getNodeValue();
                        String imdb_genre = attr_item.getNamedItem("imdb_genre").getNodeValue();
                        String imdb_director = attr_item.getNamedItem("imdb_director").getNodeValue();
                        String imdb_actor = attr_item.getNamedItem("imdb_actor").getNodeValue();
                        String imdb_release = attr_item.getNamedItem("imdb_release").getNodeValue();
                        boolean isNew = attr_item.getNamedItem("new").getNodeValue().equals("1")?true:false;

                        String[] genres = imdb_genre.split(",");
                        String genre1 = genres.length>0 ? genres[0] : "";
                        String genre2 = genres.length>1 ? genres[1] : "";
                        String genre3 = genres.length>2 ? genres[2] : "";

                        item = new ListItem(2,
                                thumb,
                                name,
                                locked,
                                "",

                                "",
                                name,
                                adUrl,
                                "","", imdb_average,0,isNew);
                        item.setMovieInfo(
                                "",
                                imdb_average,

                                imdb_director,
                                imdb_actor,
                                genre1,
                                genre2,
                                genre3,
                                imdb_release
                        );
                        items.add(item);
                    }


                    // With r = 3 the ad follows the third feed node, giving item, item, item, ad;
                    // if cancellation or an exception stops the loop before index r - 1, no ad is
                    // added.
                    if(itemAd!=null && i==r-1){
                        items.add(itemAd);
                    }
                }

                expression = "//IPTV/ItemCategory";

                nodes = (NodeList) xPath.evaluate(expression,
                        doc, XPathConstants.NODESET);

                // Categories are collected on the worker thread. They are copied and shown only on
                // the first completed load after show, when onPostExecute notifies the adapter.
                for (int i = 0; i < nodes.getLength() && !isCancelled(); i++) {
                    Node node = nodes.item(i);

                    attr_item = node.getAttributes();

                    // Prefer the category name localized to the device language
                    String name = attr_item.getNamedItem("name"+language)!=null?attr_item.getNamedItem("name"+language).getNodeValue():attr_item.getNamedItem("name").getNodeValue();
                    // Each category pairs its display name with the feed address that a click on
                    // it loads.
                    String phim_url = attr_item.getNamedItem("url").getNodeValue();
                    loadedCategories.add(new DownloadItem(name, phim_url));

                }


            } catch (Exception e) {
                // A failed load leaves whatever was parsed so far
            }

            // Always null; results reach the main thread through items and loadedCategories
            // instead.
            return null;
        }

        @Override
        protected void onPreExecute() {

            // Hides the grid while loading so rows from the previous result are not seen;
            // onPostExecute shows it again.
            findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
            findViewById(R.id.series).setVisibility(View.GONE);

        }

        @Override
        protected void onPostExecute(ArrayList<CacheEntry> result) {

            findViewById(R.id.progress_circular).setVisibility(View.GONE);
            findViewById(R.id.series).setVisibility(View.VISIBLE);


            series.clear();
            if(!isCancelled()) {
                series.addAll(items);

                // Selection is reset because positions from the previous list no longer refer to
                // the same items.
                seriesAdapter.resetSelection();
                seriesAdapter.notifyDataSetChanged();

            }
            // The task's own list is emptied once copied, since series now holds the items.
            items.clear();

            // Focus and scroll return to the first row for each new result set.
            seriesList.requestFocus();
            seriesList.scrollToPosition(0);

            // Only the first completed load after show fills categories; later category picks keep
            // the same list.
            if(!initialized){
                initialized = true;
                categories.addAll(loadedCategories);
                if(categories.size()>0){
                    LetterAdapter lda = (LetterAdapter) letterList.getAdapter();
                    lda.notifyDataSetChanged();
                    letterList.setVisibility(View.VISIBLE);

                    // With categories present the letter list is shown and the grid's stop-at-edge
                    // flag is set; without them the letter list stays hidden and the flag is
                    // cleared.
                    seriesAdapter.setStopAtEdge(true);
                } else{
                    LetterAdapter lda = (LetterAdapter) letterList.getAdapter();
                    lda.notifyDataSetChanged();
                    seriesAdapter.setStopAtEdge(false);
                    letterList.setVisibility(View.GONE);
                }
            }

            super.onPostExecute(result);
        }
    }

}
