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
package com.jaltavan.vodauth;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.iptv.model.BannerItem;
import app.iptv.model.ListItem;
import app.ui.CacheDbHelper;
import ui.DownloadAdapter;
import java.util.ArrayList;

public class MainActivity extends Activity implements DownloadService.ProgressListener {

    // History
    VodPosterAdapter historyAdapter2;
    /**
     * Public so other classes can reach the channel list; its contents are not set here.
     */
    public MyListView channelListView;
    ArrayList<ListItem> historyItems;
    // Download
    MyListView listView;
    MyListView letterList;
    /**
     * Rows of the download list, rebuilt by loadVodItems and searched by folder in onProgress, so
     * its order must match the order downloadAdapter shows.
     */
    ArrayList<BannerItem> downloadItems;
    private ProgressBar progressBar;
    DownloadAdapter downloadAdapter;
    private boolean changeSpinner = false;
    Spinner filterSpinner;
    private VodLoadTask vodLoadTask;
    /**
     * Spinner entries: index 0 is the "all" string and index 1 the "movhd" string, followed by
     * each series genre once in the order first met.
     */
    ArrayList<String> genreNames;
    private ImageLoadTask imageTask;
    ArrayAdapter<String> genreAdapter;
    DetailFetchTask detailFetchTask;
    private Context appContext;
    // Favorite
    VodPosterAdapter favoriteAdapter;
    private MainActivity activity;
    /**
     * Filled by loadFavorites with favmovie rows first, then favlist rows.
     */
    ArrayList<ListItem> favoriteItems;
    public AppConfig appConfig;
    private RefreshTask downloadPrepareTask;
    CacheDbHelper dbHelper;
    LinearLayout containerLayout;
    private LinearLayoutManager layoutManager3;
    String currentValue = "";
    ArrayList<String> valueList = new ArrayList<>();
    VodPosterAdapter[] extraRowAdapters;
    ArrayList<VODItem>[] pendingItems;
    boolean[] rowLoaded;
    AlertDialog adDialog;
    /**
     * Non-null means the service is held, which unbindDownloadService checks before stopping it.
     */
    DownloadService downloadService;
    private ServiceConnection serviceConnection;
    ArrayList<VODItem>[] extraRowItemLists;
    /**
     * Drives both index mappings below, so a new screen value must be added to each switch or it
     * falls to the default.
     */
    public int currentScreen;

    /**
     * Clears Glide's caches behind a progress dialog that cannot be cancelled while the work runs.
     */
    class ClearCacheTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            String arg = params[0];
            try {
                // Glide's disk cache clear must run off the main thread, so it happens here; any
                // failure is ignored and the dialog still closes.
                Glide.get(MainActivity.this).clearDiskCache();
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Restores cancelability before dismissing, so the shared progressDialog is not left
            // non-cancelable for its next use.
            progressDialog.setCancelable(true);
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setLoadingText(getString(com.jaltavan.iptvauth.R.string.cache_init) + "...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // Glide's memory clear must run on the main thread, which is why it sits in
            // onPreExecute rather than in doInBackground.
            Glide.get(MainActivity.this).clearMemory();
        }
    }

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

    // Maps the legacy API address onto the update server, or onto the configured server's /vod/ path.
    public String loadApiContent(String url) {
        String apiUrl = url.replace("https://vod.source.example/VodAPI/", "https://update.example/AndroidAPI/");
        // Only a non-default server gets the second rewrite, so the default keeps the
        // update-server address from the first replace.
        return loadCachedContent(!AppConfig.isDefaultServer() ? apiUrl.replace("https://update.example/AndroidAPI/", AppConfig.primaryServerUrl + "/vod/") : apiUrl, null,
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
        String authip = AppConfig.sharedPrefs.getString("authip", "203.0.113.10");
        if (!authip.equals("")) {
            // appConfig level
            AppConfig.primaryServerUrl = rebuildUrl(AppConfig.primaryServerUrl, authip);
            AppConfig.secondaryServerUrl = rebuildUrl(AppConfig.secondaryServerUrl, authip);
            AppConfig.altServerUrl = rebuildUrl(AppConfig.altServerUrl, authip);
            AppConfig.streamServerUrl = rebuildUrl(AppConfig.streamServerUrl, authip);

            // IptvAuthManager level
            IptvAuthManager.primaryUrl = rebuildUrl(IptvAuthManager.primaryUrl, authip);
            IptvAuthManager.fallbackHttpUrl = rebuildUrl(IptvAuthManager.fallbackHttpUrl, authip);
            IptvAuthManager.backupHttpUrl = rebuildUrl(IptvAuthManager.backupHttpUrl, authip);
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
        boolean showAll = AppConfig.sharedPrefs.getBoolean("showLL", false) == true;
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

        boolean showAll = AppConfig.sharedPrefs.getBoolean("showLL", false) == true;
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

                    lItem.setDetails("", "", "", "", part2, part3, part4, "");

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
                                float percentage = (float)(current * 100.0f / length);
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

        boolean showAll = AppConfig.sharedPrefs.getBoolean("showLL", false) == true;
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
                            lItem.setResume(position, duration);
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

}
