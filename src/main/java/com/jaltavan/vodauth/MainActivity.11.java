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
package com.jaltavan.vodauth;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.util.Patterns;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import app.ui.CryptoUtils;
import util.PrefsHelper;

import net.sqlcipher.database.SQLiteDatabase;
import data.CategoryItem;
import data.EpisodeItem;
import app.iptv.model.GroupItem;
import data.ListItem;

public class MainActivity extends Activity implements DownloadService.DownloadListener {

    /**
     * Side-menu entries; updateSortHighlight pairs entry i with the list view row at the same
     * index i, so this list and the rows of channelListView must stay in the same order.
     */
    ArrayList<GroupItem> menuItems = new ArrayList();

    String baseUrl = "";
    RecyclerView hotList;
    RecyclerView newList;
    ItemAdapter adapterSecond;
    ArrayList<ListItem> categories2;
    ArrayList<ListItem> itemsSecond;
    RecyclerView categoryList2;
    ItemAdapter adapter;
    ImageView posterView;

    ArrayList<String> names = new ArrayList();

    /**
     * Fifteen row slots: rowViews[s], adapters[s] and itemLists[s] describe the same row and must
     * stay index-aligned, because updateStory takes the selected index from adapters[s] and looks
     * it up in itemLists[s]; null slots are skipped.
     */
    RecyclerView[] rowViews = new RecyclerView[15];
    ItemAdapter[] adapters = new ItemAdapter[15];
    ArrayList<VODItem>[] itemLists = new ArrayList[15];

    ItemAdapter historyAdapter, historyAdapter2;
    RecyclerView episodesRecycler;
    RecyclerView channelsRecycler;
    ArrayList<ListItem> historyItems;
    ArrayList<ListItem> channelList;
    /**
     * Rebuilt by loadHistory2 and created non-null here; loadHistory2 returns early if it has been
     * set to null.
     */
    ArrayList<ListItem> filteredVods = new ArrayList<>();


    ItemAdapter allSeriesAdapter;
    ArrayList<ListItem> allSeriesItems;
    ArrayList<ListItem> allCategories;
    RecyclerView detailRowView;
    TextView descriptionText;
    /**
     * Rows used on screens 2 and 3, with the same index alignment as rowViews, adapters and
     * itemLists; updateStory stops at extraRecyclers.length.
     */
    RecyclerView[] extraRecyclers;
    ItemAdapter[] extraRowAdapters;
    ArrayList<VODItem>[] extraRowItemLists;

    ItemAdapter adapterFirst;
    ItemAdapter adapterThird;
    ArrayList<ListItem> channelItems;
    RecyclerView recyclerFourth;
    ItemAdapter adapterFourth;
    ArrayList<ListItem> itemsFourth;
    RecyclerView genresRecycler;
    ItemAdapter adapterFifth;
    ArrayList<ListItem> genresList;
    RecyclerView detailRecycler;
    ItemAdapter adapterSixth;
    RecyclerView recyclerEighth;
    ItemAdapter adapterEighth;
    ArrayList<ListItem> itemsEighth;
    MyListView categoryList;
    public MyListView channelListView;
    public AppGlobals globals;
    SQLiteDatabase database;
    AppHelper appHelper;
    PrefsHelper prefs;
    ArrayList<CategoryItem> categoryList3;
    int rowIndex;
    ArrayList<VODItem>[] extraVodLists;
    /**
     * Values the code branches on are 0, 2, 3, 4, 7, 8 and 9.
     */
    public int currentScreen;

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
            cursor = globals.readDb.rawQuery("select mid,title,url,url2,pg,srt,genre,season,urlmap,type from history where type=" + type + " group by mid order by " + "_id" + " desc", null);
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
                        counCursor = globals.readDb.rawQuery("select position,duration from resumelist where mid=" + mid2, null);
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
                v.setBackgroundResource(item.getIcon());
                ((TextView) getListItemView(i, channelListView).findViewById(R.id.item_title)).setTextColor(getColor(R.color.list_font_color));
            } else {
                v.setBackgroundResource(item.getSelectedIcon());
                ((TextView) getListItemView(i, channelListView).findViewById(R.id.item_title)).setTextColor(getColor(R.color.sort_selected_text));
            }
        }
    }

    LinearLayout containerLayout;

    /**
     * Shows loadingDialog as non-cancelable and clears Glide's memory cache in onPreExecute on the
     * UI thread, clears the disk cache in doInBackground off the UI thread as Glide requires, then
     * dismisses the dialog in onPostExecute.
     */
    class ClearCacheTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // params[0] is read, so execute must be given at least one string or the task fails
            // before the disk cache is cleared.
            String result = params[0];
            try {
                Glide.get(MainActivity.this).clearDiskCache();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // Cancelable is restored before dismissing so later uses of the shared loadingDialog
            // can be cancelled again.
            loadingDialog.setCancelable(true);
            loadingDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            loadingDialog.setMessage(MainActivity.this.getString(R.string.cache_init) + "...");
            loadingDialog.setCancelable(false);
            loadingDialog.show();
            Glide.get(MainActivity.this).clearMemory();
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
            ucon.setConnectTimeout(AppGlobals.connectTimeoutMs);
            ucon.setReadTimeout(AppGlobals.readTimeoutMs);
            ucon.connect();

            // The 500 KB buffer only sets the chunk size; bodies of any length are appended chunk
            // by chunk to outStream.
            byte[] buf = new byte[(int) 500 * 1024];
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

    private CategoryLoadTask categoryTask;
    private CategoryFetchTask categoryFetchTask;
    /**
     * Holds the current DetailFetchTask so updateTitle can cancel it before starting the next one.
     */
    DetailFetchTask cacheTask;
    private HlsPrepareTask episodeTask;
    private RefreshTask downloadPrepareTask;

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
                        // descriptionText view instead of a row item.
                        if (hotList.isFocused() && folder.equals(categories2.get(adapterFirst.getSelectedIndex()).getFolder())) {
                            descriptionText.setText(htmlToSpanned(story));
                            return;
                        }
                        if (newList.isFocused() && folder.equals(itemsSecond.get(adapterSecond.getSelectedIndex()).getFolder())) {
                            ((TextView) newList.W(adapterSecond.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (episodesRecycler.isFocused() && folder.equals(channelList.get(adapterThird.getSelectedIndex()).getFolder())) {
                            ((TextView) episodesRecycler.W(adapterThird.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (recyclerFourth.isFocused() && folder.equals(itemsFourth.get(adapterFourth.getSelectedIndex()).getFolder())) {
                            ((TextView) recyclerFourth.W(adapterFourth.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (genresRecycler.isFocused() && folder.equals(genresList.get(adapterFifth.getSelectedIndex()).getFolder())) {
                            ((TextView) genresRecycler.W(adapterFifth.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (detailRecycler.isFocused() && folder.equals(historyItems.get(adapterSixth.getSelectedIndex()).getFolder())) {
                            ((TextView) detailRecycler.W(adapterSixth.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (channelsRecycler.isFocused() && folder.equals(channelItems.get(historyAdapter2.getSelectedIndex()).getFolder())) {
                            ((TextView) channelsRecycler.W(historyAdapter2.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        if (recyclerEighth.isFocused() && folder.equals(itemsEighth.get(adapterEighth.getSelectedIndex()).getFolder())) {
                            ((TextView) recyclerEighth.W(adapterEighth.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        // The bound of 15 matches the length of rowViews; the length check returns
                        // if the array is shorter.
                        for (int s = 0; s < 15; s++) {
                            if (s >= rowViews.length) return;
                            if (rowViews[s] != null && rowViews[s].isFocused() && folder.equals(((ListItem) itemLists[s].get(adapters[s].getSelectedIndex())).getFolder())) {
                                ((TextView) rowViews[s].W(adapters[s].getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                                return;
                            }
                        }
                    } else if (currentScreen == 2 || currentScreen == 3) {
                        // Unlike the other checks, a match here does not return, so the
                        // categoryList2 check still runs; hasFocus is true when a child of the row
                        // has focus, not just the row itself.
                        if (detailRowView.hasFocus() && folder.equals(allSeriesItems.get(allSeriesAdapter.getSelectedIndex()).getFolder())) {
                            ((TextView) detailRowView.W(allSeriesAdapter.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                        }
                        if (categoryList2.hasFocus() && folder.equals(allCategories.get(adapter.getSelectedIndex()).getFolder())) {
                            ((TextView) categoryList2.W(adapter.getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                            return;
                        }
                        // The loop bound is 30, but the loop returns once s reaches
                        // extraRecyclers.length.
                        for (int s = 0; s < 30; s++) {
                            if (s >= extraRecyclers.length)
                                return;
                            if (extraRecyclers[s] != null && extraRecyclers[s].isFocused() && folder.equals(((ListItem) extraRowItemLists[s].get(extraRowAdapters[s].getSelectedIndex())).getFolder())) {
                                ((TextView) extraRecyclers[s].W(extraRowAdapters[s].getSelectedIndex()).itemView.findViewById(R.id.story)).setText(story);
                                return;
                            }
                        }
                    }
                }
            });
        } catch (Exception e) {
        }
    }

    ArrayList<EpisodeItem> episodeItems;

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
                textView.setText(currentScreen == 2 || currentScreen == 3 ? episodeItems.get(pos).getTitle() + ", " + categoryList3.get(categoryList.getSelectedPos()).getLabel() : episodeItems.get(pos).getTitle());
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
}
