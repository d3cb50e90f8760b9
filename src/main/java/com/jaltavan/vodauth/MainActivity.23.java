/*
 * Fills a video catalog screen made of fixed sections (a main row, a detail row, a popular row)
 * and up to 30 extra horizontal rows, each with its own title label, container and RecyclerView.
 * ChannelBuffer runs a reload in AsyncTask order: onPreExecute empties every displayed list, hides
 * all extra rows and clears their flags on the UI thread; doInBackground runs off it;
 * onPostExecute copies the task's staged lists into the activity's lists and shows each section
 * only if it has items. The task and the activity share the list fields, the adapters bound to
 * them and the per-row arrays indexed 0 to 29.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.VodMenuDialog;
import app.iptv.model.GroupItem;
import app.iptv.model.ListItem;
import app.iptv.model.ResultItem;
import app.ui.CacheDbHelper;
import app.ui.GenreAdapter2;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import java.util.ArrayList;
import java.util.List;
import net.sqlcipher.database.SQLiteDatabase;

public class MainActivity extends Activity implements DownloadService.DownloadListener {
    public AppConfig appConfig;

    private MainActivity activity;

    private Context appContext;

    RecyclerView leftRecycler, genreRecycler, detailRowView;
    boolean loading = false;
    ArrayList<GroupItem> menuItems = new ArrayList<>();
    ArrayList<String> labelList = new ArrayList<>();

    CacheDbHelper dbHelper;
    SQLiteDatabase readDb, writeDb;

    VodMenuDialog vodMenuDialog;

    private ProgressBar progressBar;

    private ItemLoadTask loadTask2;

    ArrayList<ListItem> items = new ArrayList<>();
    ArrayList<ListItem> allSeriesItems;
    RecyclerView[] extraRecyclers;
    /**
     * Per-row lists that the extra row adapters display; an adapter keeps the list it was built
     * with, so a row's list is cleared and refilled, never replaced, once its adapter exists.
     */
    ArrayList<VODItem>[] extraRowItemLists;
    /**
     * Per-row items waiting to be shown; onPostExecute shows a row only when its entry here is
     * non-null and non-empty.
     */
    ArrayList<VODItem>[] bufferedItems;
    ArrayList<ListItem> allCategories;

    ItemAdapter adapter, listAdapter, allSeriesAdapter;
    ItemAdapter[] extraRowAdapters;

    GenreAdapter2 categoryAdapter;
    // view ids of the row title labels
    int[] positions;

    // view ids of the row containers
    int[] prebufferTimeouts;

    // view ids of the row RecyclerViews
    int[] connectTimeouts;

    /**
     * Per-row flag set once flushPendingItems has run for that row in the current load, so it runs
     * at most once per row until onPreExecute resets it.
     */
    boolean[] selectionFlags;


    class ChannelBuffer extends AsyncTask<String, Void, ArrayList<ResultItem>> {
        ArrayList<ListItem> firstItems = new ArrayList<>();
        ArrayList<ListItem> allItems = new ArrayList<>();
        ArrayList<ListItem> popularItems = new ArrayList<>();
        /**
         * Sized 30 to match the extra rows; index i holds the title and layout choice for extra
         * row i.
         */
        String[] genreNames = new String[30];
        boolean[] bigViewFlags = new boolean[30];

        @Override
        protected ArrayList<ResultItem> doInBackground(String... params) {
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<ResultItem> result)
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

            // Example: if bufferedItems[3] holds 5 items and bigViewFlags[3] is true, row 3 gets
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
                        if (bigViewFlags[i] )
                            extraRowAdapters[i] = new ItemAdapter(MainActivity.this, (List<ListItem>) (List) extraRowItemLists[i], false, 1, false);
                        else
                            extraRowAdapters[i] = new ItemAdapter(MainActivity.this, (List<ListItem>) (List) extraRowItemLists[i], true);

                        extraRecyclers[i].setAdapter(extraRowAdapters[i]);
                    }

                    // Runs on every load, not only on creation, because a reused adapter may have
                    // been built with the other layout choice in an earlier load.
                    if (bigViewFlags[i])
                        extraRowAdapters[i].configure(false, 1, false);
                    else
                        extraRowAdapters[i].configure(true, 0, false);

                    if (i < 300) {
                        if (!selectionFlags[i]) {
                            flushPendingItems(i, bigViewFlags[i]);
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

    /**
     * Holds staging for up to 15 rows (title text, two flag arrays, a loaded flag and five item
     * lists); its doInBackground returns null as its result.
     */
    class ItemLoadTask extends AsyncTask<String, Void, ArrayList<ResultItem>> {
        String[] titleTexts = new String[15];
        boolean[] rowFlags = new boolean[15];
        boolean[] rowShown = new boolean[15];
        boolean loaded = false;

        ArrayList<ListItem> hotList = new ArrayList<>();
        ArrayList<ListItem> newMovieList = new ArrayList<>();
        ArrayList<ListItem> detailList = new ArrayList<>();
        ArrayList<ListItem> extraList = new ArrayList<>();
        ArrayList<ListItem> recentList = new ArrayList<>();

        @Override
        protected ArrayList<ResultItem> doInBackground(String... params) {
           return null;
        }
    }

}
