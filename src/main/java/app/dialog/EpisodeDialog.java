/*
 * Shows the details and episode list of one series in a dialog, and lets the user play, download
 * or favourite entries. open() or loadDetails() start a DetailTask that fills the shared text
 * fields (story, director, actors, rating, release, genres) from a JSON file. Showing the dialog
 * runs the OnShowListener, which starts an EpisodeListTask. That task rewrites the episode table
 * from the playlist XML at url, then fills the season list and selects a season. Selecting a
 * season runs loadEpisodes, which reads rows back into the episode list and loads the poster.
 * Clicking an episode builds a popup menu whose items either start a download or save a media list
 * and record the playing episode in preferences.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AuthManager;
import com.jaltavan.vodauth.DownloadService;
import com.jaltavan.vodauth.MainActivity;
import com.jaltavan.vodauth.widget.MyListView;
import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.signature.MediaStoreSignature;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import app.ui.EpisodeAdapter;
import app.ui.GenreAdapter;
import app.ui.PopupItemAdapter;

import app.iptv.model.Episode;
import app.iptv.model.ItemHolder;
import app.iptv.model.SeasonItem;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import org.json.simple.parser.JSONParser;

/**
 * Two single-thread executors keep one detail load and one episode import running at a time. The
 * string fields are written by background tasks and read on the UI thread. Callers set mid, genre
 * and url through open() or loadDetails() before the dialog is shown, because onShow starts the
 * import from url.
 */
public class EpisodeDialog extends Dialog {
    final String TAG = EpisodeDialog.class.getSimpleName();
    /**
     * Held weakly so the dialog does not keep the activity reachable. Every use reads it with
     * get().
     */
    private WeakReference<MainActivity> activityRef;
    /**
     * Backing list of episodeAdapter. Only loadEpisodes adds to it, from the database. onShow and
     * EpisodeListTask.onPreExecute empty it.
     */
    ArrayList<Episode> episodes;
    ArrayAdapter<Episode> episodeAdapter;
    ListPopupWindow episodeMenu;
    /**
     * mid, genre, url and posterUrl are set by loadDetails. url is the playlist address handed to
     * EpisodeListTask. genre keys the favlist rows, and the import overwrites it with each
     * playlist item's genre attribute.
     */
    String posterUrl, url, mid, genre;
    String episodeStory;
    /**
     * Reset and filled by DetailTask.doInBackground. EpisodeListTask.onPostExecute may overwrite
     * director, actors and rating with series values. The UI compares them with equals, so they
     * must stay non-null.
     */
    String actors, director, release, story, genres, rating;
    String genre1, genre2, genre3, videoUrl;
    int type;
    /**
     * Position in episodes of the row last clicked. The popup menu handler reads it to pick the
     * episode to play or download, so it must be set before the menu opens.
     */
    int selectedIndex = -1;
    LinearLayout favLayout;
    MyListView episodeList, seasonList;
    ArrayAdapter<SeasonItem> seasonAdapter;
    /**
     * One json-simple parser reused for every episode click; it is reset before each parse.
     */
    JSONParser parser;
    ArrayList<SeasonItem> seasons;
    ArrayList<ItemHolder> menuItems;
    PopupItemAdapter menuAdapter;
    ImageView poster;
    boolean fav, loading;
    /**
     * pendingName and pendingSeason ask for a title and season to be preselected once the import
     * ends. pendingSeason is set back to -1 after the season list is filled, and pendingName to ""
     * after loadEpisodes has used it.
     */
    String pendingName = "";
    int pendingSeason = -1;
    private EpisodeListTask episodeTask;
    private DetailTask detailTask;

    /**
     * mid of the first row that loadEpisodes read. It names the poster to fetch, and it is null
     * when the selected season has no rows.
     */
    String firstMid = null;
    private ThreadPoolExecutor episodeExecutor;
    private ThreadPoolExecutor detailExecutor;
    public EpisodeDialog(final MainActivity activity){
        super(activity, R.style.MyDialog);
        this.activityRef = new WeakReference<>(activity);
        story = "";
        rating = "";
        release = "";
        genres = "";
        director = "";
        actors = "";
        url = "";
        selectedIndex = -1;
        parser = new JSONParser();
        fav = false;
        pendingName = "";
        pendingSeason = -1;
        firstMid = null;
        episodeStory = "";
        // A core and maximum size of 1 with an ArrayBlockingQueue of capacity 1 allows one running
        // task and one waiting task. With the default handler, a third submission while both slots
        // are full throws RejectedExecutionException. That is why callers purge cancelled entries
        // before they submit.
        episodeExecutor = new ThreadPoolExecutor(1, 1,
                10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        });
        // Lets the single worker thread end after 10 idle seconds, so an idle dialog holds no
        // thread.
        episodeExecutor.allowCoreThreadTimeOut(true);
        // Same shape as the episode executor, but used only for DetailTask.
        detailExecutor = new ThreadPoolExecutor(1, 1,
                10, TimeUnit.SECONDS,
                new ArrayBlockingQueue<Runnable>(1), new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r);
                thread.setPriority(Thread.NORM_PRIORITY);
                return thread;
            }
        });
        detailExecutor.allowCoreThreadTimeOut(true);
        episodes = new ArrayList<>();
        seasons = new ArrayList<>();
        new ImageView(activityRef.get());
    }
    /**
     * Rebuilds episodes from the episode table for the season at position. A season value of 0
     * reads every row in the table, not only rows stored with season 0. Both branches select the
     * same eleven columns, so the column indexes 0 to 10 below must stay in that order.
     */
    private void loadEpisodes(AdapterView<?> parent, View v, int position, long id) {
        Cursor c;
        int season = ((SeasonItem) seasonList.getItemAtPosition(position)).getSeason();
        episodes.clear();
        // This local only records which row matches pendingName. The selectedIndex field used by
        // the popup menu is left unchanged.
        int selectedIndex = -1;
        firstMid = null;
        if (season != 0) {
            // season is an int, so it is concatenated into the SQL without escaping.
            c = this.activityRef.get().appConfig.authReadDb.rawQuery("select mid,genre,name,pg,srt,url,url2,urlXML,isNew,urlmap,season from episode where season=" + season, null);
            if (c.getCount() > 0) {
                c.moveToFirst();

                for (int t = 0; t < c.getCount(); t++) {
                    String mid = c.getString(0);
                    String genre = c.getString(1);
                    String title = c.getString(2);
                    boolean pg = (c.getInt(3) == 1);
                    String srt = c.getString(4);
                    String url = c.getString(5);
                    String url2 = c.getString(6);
                    String urlXML = c.getString(7);
                    boolean isNew = (c.getInt(8) == 1);
                    String urlmap = c.getString(9);
                    int season2 = c.getInt(10);
                    // Only the first row sets firstMid. For rows with mids a, b, c, firstMid
                    // becomes a.
                    if (this.firstMid == null) this.firstMid = mid;
                    this.episodes.add(new Episode(mid, genre, title, pg, srt, url, url2, urlmap, urlXML, isNew, season2));
                    // When several rows share the pending title, the last one wins, because each
                    // later match overwrites t.
                    if (title.equals(this.pendingName)) selectedIndex = t;
                    c.moveToNext();
                }
            }
        } else {
            c = this.activityRef.get().appConfig.authReadDb.rawQuery("select mid,genre,name,pg,srt,url,url2,urlXML,isNew,urlmap,season from episode ", null);
            if (c.getCount() > 0) {
                c.moveToFirst();

                for (int t = 0; t < c.getCount(); t++) {
                    String mid = c.getString(0);
                    String genre = c.getString(1);
                    String title = c.getString(2);
                    boolean pg = (c.getInt(3) == 1);
                    String srt = c.getString(4);
                    String url = c.getString(5);
                    String url2 = c.getString(6);
                    String urlXML = c.getString(7);
                    boolean isNew = (c.getInt(8) == 1);
                    String urlmap = c.getString(9);
                    int season2 = c.getInt(10);
                    if (this.firstMid == null) this.firstMid = mid;
                    this.episodes.add(new Episode(mid, genre, title, pg, srt, url, url2, urlmap, urlXML, isNew, season2));
                    if (title.equals(this.pendingName)) selectedIndex = t;
                    c.moveToNext();
                }
            }
        }
        c.close();
        episodeAdapter.notifyDataSetChanged();
        // Reloads the poster only when the mid stored in the view's tag differs from firstMid.
        // Reselecting a season with the same first episode therefore does not fetch again.
        if(this.firstMid!=null && (this.poster.getTag(R.id.glide_tag_mid)==null || !this.poster.getTag(R.id.glide_tag_mid).equals(this.firstMid))){
            // Posted to the view's queue so loadPoster runs on a later UI pass. At that point the
            // view's width and height are used as Glide's target size.
            this.poster.post(()->loadPoster());
        }
        if(this.pendingName!=""){
            if(selectedIndex>=0){
                int selectedIndex2 = selectedIndex;
                // An effectively final copy is needed for the lambda. Posting lets the list lay
                // out the new adapter data before it scrolls to the row.
                this.episodeList.post(()->selectEpisode(selectedIndex2));
            }
            // Cleared after use, so later season changes do not jump to the same title again.
            this.pendingName = "";
        }
    }

    /**
     * Loads the poster for firstMid into the poster view at the view's current size, with no
     * memory caching. The MediaStoreSignature built from the activity's start time becomes part of
     * Glide's cache key. A new start time therefore gives new keys, while within one start the
     * disk cache is reused.
     */
    private void loadPoster() {
        int w = this.poster.getWidth();
        int h = this.poster.getHeight();

        RequestOptions myOptions = new RequestOptions()
                .format(DecodeFormat.PREFER_RGB_565)
                .override(w, h)
                .dontAnimate()
                .skipMemoryCache(true)
                .signature(new MediaStoreSignature("", this.activityRef.get().getStartTime(), 0));

        RequestOptions myOptions2 = myOptions.dontTransform();
        try {
            Glide.with(this.activityRef.get())
                    .load("http://media.example/api/files/" + this.firstMid + "/poster.jpg")
                    .transition(GenericTransitionOptions.with(R.anim.notice_fadein_500ms))
                    .skipMemoryCache(true)
                    .apply(myOptions2)
                    .into(this.poster);
            // The tag is written only if the Glide call did not throw. loadEpisodes compares it to
            // decide whether another load is needed.
            this.poster.setTag(R.id.glide_tag_mid, this.firstMid);
        }catch (Exception ignored){}
    }

    /**
     * Marks the row as checked and selected, both in the ListView and in MyListView's own position
     * field, then scrolls to it and focuses the list. This lets keypad navigation start from the
     * chosen episode.
     */
    private void selectEpisode(int selectedIndex) {
        this.episodeList.setItemChecked(selectedIndex, true);
        this.episodeList.setSelection(selectedIndex);
        this.episodeList.setSelectedPos(selectedIndex);
        this.episodeList.smoothScrollToPosition(selectedIndex);
        this.episodeList.requestFocus();
    }
    /**
     * Starts the detail load with prepare on, which later pushes the details to the activity
     * through updateStory. It then clears any pending title and asks for season 0. If no season 0
     * exists, the season list still selects index 0. type is stored for saveMediaList and for
     * favlist inserts.
     */
    public void open(int type, String mid, String genre, String url, String posterUrl){
        loadDetails(mid, genre, url, posterUrl, true, false);
        pendingName = "";
        pendingSeason = 0;
        this.type = type;
    }
    /**
     * Synchronized so concurrent callers cannot interleave the field updates with the task swap.
     * The previous DetailTask is cancelled and purged from the queue, so the new one has a slot.
     * DetailTask reads mid from the field, not from the url argument. The second argument becomes
     * its prepare flag.
     */
    public synchronized void loadDetails(String mid, String genre, String url, String posterUrl, boolean prepare, boolean imdb){
        this.mid = mid;
        story = "";
        episodeStory ="";
        this.genre = genre;
        this.url = url;
        this.posterUrl = posterUrl;
        if(this.detailTask!=null) this.detailTask.cancel(true);
        detailExecutor.purge();
        this.detailTask = new DetailTask();
        this.detailTask.executeOnExecutor(detailExecutor, url, prepare?"yes":"no", imdb?"yes":"no");
    }

    /**
     * The pending values are read only after the background import finishes, in onPostExecute and
     * loadEpisodes. Setting them just after show() is therefore still in time.
     */
    public void showAtEpisode(int season, String title) {
        super.show();
        this.pendingSeason = season;
        this.pendingName = title;
    }

    /**
     * The content column gets width 0 and a weight, so the weight decides its share of the row:
     * 0.5 next to a visible poster, or 1 when the poster is gone.
     */
    public void setPosterVisible(boolean isVisible){
        LinearLayout.LayoutParams params;
        if(isVisible) {
            findViewById(R.id.layoutPoster).setVisibility(View.VISIBLE);
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 0.5f);
        }else {
            findViewById(R.id.layoutPoster).setVisibility(View.GONE);
            params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
        }
        findViewById(R.id.layoutContent).setLayoutParams(params);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_episode3);

        seasonList = (MyListView) findViewById(R.id.season);
        seasonAdapter = new GenreAdapter(activityRef.get(), seasons);
        seasonList.setAdapter(seasonAdapter);
        // Selection events come from keypad focus moves and from setSelection in
        // EpisodeListTask.onPostExecute. Clicks come from touch. Both paths reload the episodes
        // for the chosen season.
        seasonList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                seasonList.setSelectedView(view);
                seasonList.setSelectedPos(position);
                seasonList.setSelection(position);
                loadEpisodes(parent, view, position, id);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        seasonList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                seasonList.setSelectedView(view);
                seasonList.setSelectedPos(position);
                seasonList.setSelection(position);
                loadEpisodes(parent, view, position, id);
            }
        });

        episodeAdapter = new EpisodeAdapter(activityRef.get(), episodes);
        episodeList = (MyListView) findViewById(R.id.episode);
        episodeList.setAdapter(episodeAdapter);

        // Popup of play and download choices for the clicked episode. It is modal, so it takes
        // input until it is dismissed.
        episodeMenu = new ListPopupWindow(activityRef.get());

        menuItems = new ArrayList<>();
        menuAdapter = new PopupItemAdapter(activityRef.get(), menuItems);
        episodeMenu.setAdapter(menuAdapter);
        episodeMenu.setModal(true);
        episodeMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Each entry carries the episode's menu urls. Both branches read the episode at
                // selectedIndex, which the episode click handler set just before showing the menu.
                if(menuItems.get(position).isDownloadItem()){
                    activityRef.get().startDownload(episodes.get(selectedIndex).getMid(), episodes.get(selectedIndex).getUrl(), episodes.get(selectedIndex).getName(), menuItems.get(position).getUrl2(), false, episodes.get(selectedIndex).isPg());

                }else {
                    activityRef.get().saveMediaList(type, "", menuItems.get(position).getUrl(), "", menuItems.get(position).getUrl2(), episodes.get(selectedIndex).getMid(), episodes.get(selectedIndex).getUrl(), episodes.get(selectedIndex).getName(), episodes.get(selectedIndex).getSeason(), episodes.get(selectedIndex).isPg(), episodes.get(selectedIndex).getUrlMap(), "");
                    Cursor c = null;
                    // The mid is escaped with sqlEscapeString, which wraps it in quotes, before it
                    // is concatenated into the query.
                    String mid = DatabaseUtils.sqlEscapeString(episodes.get(selectedIndex).getMid());
                    try {
                        c = activityRef.get().appConfig.authReadDb.rawQuery("select _id from episode where mid=" + mid, null);
                        if (c.getCount() > 0) {
                            c.moveToFirst();
                            // Stores the playing episode's row id and mid. When no row matches, or
                            // the query throws, -1 and "" are stored instead. commit writes
                            // synchronously before the menu closes.
                            activityRef.get().appConfig.prefsEditor.putInt("playingEpisodeDbId", c.getInt(0));
                            activityRef.get().appConfig.prefsEditor.putString("playingEpisodeMid", episodes.get(selectedIndex).getMid());
                            activityRef.get().appConfig.prefsEditor.commit();
                        } else {
                            activityRef.get().appConfig.prefsEditor.putInt("playingEpisodeDbId", -1);
                            activityRef.get().appConfig.prefsEditor.putString("playingEpisodeMid", "");
                            activityRef.get().appConfig.prefsEditor.commit();
                        }
                    } catch (Exception ignored) {
                        activityRef.get().appConfig.prefsEditor.putInt("playingEpisodeDbId", -1);
                        activityRef.get().appConfig.prefsEditor.putString("playingEpisodeMid", "");
                        activityRef.get().appConfig.prefsEditor.commit();
                    } finally {
                        if (c != null) c.close();
                    }
                }
                // Dismissing also runs the OnDismissListener set in the episode click handler,
                // which restores the list selector and focus.
                episodeMenu.dismiss();
            }
        });    //popup을 클릭하면 해당 수행

        episodeMenu.setListSelector(activityRef.get().getDrawable(R.color.black));
        // Runs each time the dialog is shown. It fills in the detail fields known so far and
        // restarts the episode import. The detail fields are read with equals; they start as ""
        // from the constructor until a DetailTask fills them.
        this.setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                TextView tv = (TextView)findViewById(R.id.infoStory);
                tv.setText("");
                if(!"".equals(story)) {
                    tv.setText(story);
                    ((LinearLayout)findViewById(R.id.layoutStory)).setVisibility(View.VISIBLE);
                }
                // The poster view is first looked up here, so loadPoster works only after the
                // dialog has been shown once.
                poster = (ImageView)findViewById(R.id.infoPoster);
                // Only an http or https posterUrl is loaded. The tag is set to the series mid, so
                // loadEpisodes later replaces the image when the first episode's mid differs.
                if(posterUrl!=null && posterUrl.startsWith("http")) {
                    try {
                       RequestOptions myOptions = new RequestOptions()
                               .format(DecodeFormat.PREFER_RGB_565)
                               .signature(new MediaStoreSignature("", activityRef.get().getStartTime(), 0));
                       RequestOptions myOptions2 = myOptions
                               .dontTransform();
                       Glide.with(activityRef.get())
                               .load(posterUrl)
                               .transition(GenericTransitionOptions.with(R.anim.notice_fadein_500ms))
                               .apply(myOptions2)
                               .skipMemoryCache(true)
                               .into(poster);
                       poster.setTag(R.id.glide_tag_mid, mid);
                   }catch(Exception ignored){}
                }
                if(!genre.equals("")) {
                    ((TextView) findViewById(R.id.genre)).setText(genre);
                    ((TextView) findViewById(R.id.genre)).setVisibility(View.VISIBLE);
                }else ((TextView) findViewById(R.id.genre)).setVisibility(View.GONE);

                // A rating of "0" is treated like a missing rating and hides the star row.
                if(rating.equals("") || rating.equals("0")) findViewById(R.id.layoutStar).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvStar)).setText(rating);
                }
                if(release.equals(""))findViewById(R.id.layoutRelease).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvRelease)).setText(release);
                }
                if(genres.equals(""))findViewById(R.id.layoutGenre).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvGenre)).setText(genres);
                }
                if(!director.equals("")) {
                    ((TextView) findViewById(R.id.tvDirector)).setText(director);
                    findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
                } else findViewById(R.id.layoutDirector).setVisibility(View.GONE);
                if(!actors.equals("")) {
                    ((TextView) findViewById(R.id.tvActor)).setText(actors);
                    findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
                } else findViewById(R.id.layoutActor).setVisibility(View.GONE);

                ((ProgressBar)findViewById(R.id.pbHeaderProgress)).setVisibility(View.VISIBLE);
                // Cancels any import still running or queued and purges it from the executor, so
                // the new task has a free slot. The episode list is emptied at once, so earlier
                // rows are not shown while the new ones load.
                if(episodeTask!=null )episodeTask.cancel(true);
                episodeExecutor.purge();
                episodes.clear();
                episodeAdapter.notifyDataSetChanged();
                episodeTask = new EpisodeListTask();
                episodeExecutor.purge();

                // The second argument is passed as "no". The import reads the playlist from url,
                // which loadDetails set.
                episodeTask.executeOnExecutor(episodeExecutor, url, "no");

                Cursor c = null;
                try {
                    // The genre is escaped before it is concatenated. If the query throws, fav
                    // keeps its previous value.
                    String genre2 = DatabaseUtils.sqlEscapeString(genre);
                    c = activityRef.get().appConfig.authReadDb.rawQuery("select _id from favlist where genre=" + genre2, null);
                    if (c.getCount() > 0) {
                        fav = true;
                    } else fav = false;
                } catch (Exception ignored) {
                } finally {
                    if(c!=null) c.close();
                }
                boolean current_fav = fav;
                ImageView ivFav = (ImageView)findViewById(R.id.ivFav);
                ivFav.setImageResource(current_fav ? R.drawable.icon_vod_fav3_s : R.drawable.icon_vod_fav3_n);
                // The poster column is shown only in landscape. Portrait gives the whole row to
                // the content.
                if(activityRef.get().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                    setPosterVisible(true);
                }else {
                    setPosterVisible(false);
                }
            }
        });

        // Builds the popup for the clicked episode. Its urlXml value is parsed as JSON text: an
        // array of objects with text, url and url2 keys.
        episodeList.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                episodeList.setSelectedPos(position);
                selectedIndex = position;
                String url = episodes.get(position).getUrlXml();
                menuItems.clear();
                try {
                    // reset clears the state left by a previous parse on the shared parser.
                    parser.reset();
                    JSONArray root = (JSONArray) parser.parse(url);
                    for (int i = 0; i < root.size(); ++i) {
                        JSONObject item = (JSONObject) root.get(i);
                        String name = item.get("text").toString();
                        String url2 = item.get("url").toString();
                        String url3 = item.get("url2").toString();
                        if(item.get("srt")!=null) {
                            String srt2 = item.get("srt").toString();
                        }
                        // Entries with empty text are skipped. For two entries where only the
                        // second has a cloud url2, the menu gets three items: play, play,
                        // download.
                        if(name.equals("")) continue;
                        menuItems.add(new ItemHolder(R.drawable.icon_play_blue, name, url2, url3));
                        if(DownloadService.isCloudMailUrl(url3)){
                            // The download item reuses the same url and url2. The menu handler
                            // tells the two kinds apart with isDownloadItem.
                            menuItems.add(new ItemHolder(R.drawable.icon_down_n, activityRef.get().getString(R.string.download_button_text), url2, url3));
                        }
                    }
                }catch (Exception ignore){}
                menuAdapter.notifyDataSetChanged();
                // A second click while the menu is open only closes it.
                if(episodeMenu.isShowing()) episodeMenu.dismiss();
                else {
                    episodeList.clearFocus();
                    // While the menu is open, the list's selector is made transparent and the list
                    // loses focus. The dismiss listener puts back the white selector and the
                    // focus.
                    episodeList.setSelector(R.drawable.rectangle_selector_transparent);
                    episodeMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            episodeList.setSelector(R.drawable.white_rectangle_selector);
                            episodeList.requestFocusFromTouch();
                            episodeList.requestFocus();
                        }
                    });
                    episodeMenu.setAnchorView(view);
                    episodeMenu.show();
                    // Highlights the first menu item so keypad users can act on it at once.
                    episodeMenu.setSelection(0);
                }
            }
        });

        episodeList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                episodeList.setSelectedPos(position);
                episodeList.setSelectedView(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        ((TextView)findViewById(R.id.infoStory)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus?R.drawable.white_rectangle_selector:R.color.transparent);
            }
        });
        favLayout = (LinearLayout)findViewById(R.id.layoutFav);
        favLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus?R.drawable.white_rectangle_selector:R.drawable.button_border);
            }
        });
        // Toggles whether the current genre is a favourite. fav flips before the database write,
        // so the icon follows the click even if the write throws.
        favLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets the activity's autoSave flag on every toggle.
                activityRef.get().autoSave = true;
                if(fav){
                    fav = false;
                    try {
                        String genre2 = DatabaseUtils.sqlEscapeString(genre);
                        // Removes every favlist row whose genre equals the current one.
                        activityRef.get().appConfig.authWriteDb.execSQL("delete from favlist where genre="+genre2);
                    }catch (Exception ignored){
                    }
                }else{
                    fav = true;
                    String genre2 = DatabaseUtils.sqlEscapeString(genre);
                    String url2 = DatabaseUtils.sqlEscapeString(url);
                    Cursor c = null;
                    try {
                        // The first episode by _id becomes the favourite's poster mid. If the
                        // table is empty, an empty quoted string is stored.
                        c = activityRef.get().appConfig.authReadDb.rawQuery("select mid from episode order by _id asc limit 1;", null);
                        c.moveToFirst();
                        String poster = DatabaseUtils.sqlEscapeString((c.getCount()>0)?c.getString(0):"");
                        // insert or replace lets the table's constraints replace an existing row
                        // for the same key. pg is stored as 0 and star as an empty string.
                        activityRef.get().appConfig.authWriteDb.execSQL("insert or replace into favlist(type,genre,genreUrl, poster, pg, star) values(" + type + "," + genre2 + "," + url2 + "," + poster + ",0,'')");
                    }catch (Exception ignored){
                    }finally{
                        if(c!=null) c.close();
                    }
                }
                boolean current_fav = fav;
                ImageView ivFav = (ImageView)findViewById(R.id.ivFav);
                ivFav.setImageResource(current_fav ? R.drawable.icon_vod_fav3_s : R.drawable.icon_vod_fav3_n);
            }
        });
    }
    /**
     * Downloads the playlist XML and replaces the whole episode table with its items. It then
     * loads the optional series description. The returned list is empty, or null when the playlist
     * could not be loaded; the UI reads the episodes back from the database.
     */
    class EpisodeListTask extends AsyncTask<String, Void, ArrayList<Episode>> {
        /**
         * Series JSON loaded in the background and applied in onPostExecute. It stays null when
         * the series file is not loaded.
         */
        JSONObject seriesRoot;
        @Override
        protected void onPreExecute() {
            episodeStory = "";
            seasons.clear();
            seasonAdapter.notifyDataSetChanged();
            episodes.clear();
            episodeAdapter.notifyDataSetChanged();
            loading = true;
        }
        @Override
        protected ArrayList<Episode> doInBackground(String... args) {
            String url = args[0];
            args[1].equals("yes");
            ArrayList<Episode> result = new ArrayList<>();
            String fileMid = null;
            NodeList playListFile;
            try {
                // Any failure while fetching or querying the document, or while opening the
                // transaction, returns null before any row is deleted.
                Document doc = activityRef.get().fetchDocument(url);

                XPath xPath = XPathFactory.newInstance().newXPath();
                // Selects every Item element under IPTV/IPTVList, in document order.
                String filterPlayList1 = "//IPTV/IPTVList/Item";
                playListFile = (NodeList) xPath.evaluate(filterPlayList1, doc, XPathConstants.NODESET);
                activityRef.get().appConfig.authWriteDb.execSQL("begin transaction");
                // The episode table holds only the series being shown. Every import deletes all
                // rows inside the transaction before inserting.
                activityRef.get().appConfig.authWriteDb.execSQL("delete from episode");
            } catch (Exception ignored) {
                return null;
            }
            // Any failure stops the import; the rows inserted so far are still committed.
            try {
                for (int t = 0; t < playListFile.getLength(); ++t) {
                    if (isCancelled()) break;
                    Node n = playListFile.item(t);
                    // The name, url, url3, lock, file, subtitle and genre attributes must all be
                    // present. A missing one makes getNamedItem return null and ends the loop.
                    String name = n.getAttributes().getNamedItem("name").getNodeValue();
                    String fileUrl = n.getAttributes().getNamedItem("url").getNodeValue();
                    String fileUrl2 = n.getAttributes().getNamedItem("url3").getNodeValue();
                    String lock = n.getAttributes().getNamedItem("lock").getNodeValue();
                    String mid = n.getAttributes().getNamedItem("file").getNodeValue();
                    String subtitle = n.getAttributes().getNamedItem("subtitle").getNodeValue();
                    String genre2 = n.getAttributes().getNamedItem("genre").getNodeValue();
                    // The season comes from the t attribute. t="2" gives season 2, and a missing t
                    // gives "0", which later groups such items under season 0.
                    String season = n.getAttributes().getNamedItem("t")!=null?n.getAttributes().getNamedItem("t").getNodeValue():"0";
                    boolean isNew = (n.getAttributes().getNamedItem("new")!=null && n.getAttributes().getNamedItem("new").getNodeValue().equals("1"));
                    String urlmap = (n.getAttributes().getNamedItem("urlmap")!=null)?n.getAttributes().getNamedItem("urlmap").getNodeValue():"";
                    if (fileMid == null) fileMid = mid;
                    mid = DatabaseUtils.sqlEscapeString(mid);
                    name = DatabaseUtils.sqlEscapeString(name);
                    fileUrl = DatabaseUtils.sqlEscapeString(fileUrl);
                    fileUrl2 = DatabaseUtils.sqlEscapeString(fileUrl2);
                    // Only lock="1" marks the row as pg. Any other value gives 0.
                    int lockValue = lock.equals("1") ? 1 : 0;
                    subtitle = DatabaseUtils.sqlEscapeString(subtitle);
                    String genreValue = DatabaseUtils.sqlEscapeString(genre2);
                    // A non-numeric t makes parseInt throw, which ends the loop.
                    int seasonNo = Integer.parseInt(season);
                    // Every row stores the playlist url in its urlXML column.
                    String urlXml = DatabaseUtils.sqlEscapeString(url);
                    String urlmap2 = DatabaseUtils.sqlEscapeString(urlmap);
                    boolean isNew2 = isNew;

                    String seasonInserRecord = "insert into episode(mid,name,url,url2,pg,srt,genre,season,urlXML,isNew,urlmap) " +
                            "values(" + mid + "," + name + "," + fileUrl + "," + fileUrl2 + "," + lockValue + "," + subtitle + "," + genreValue +
                            "," + seasonNo + "," + urlXml + "," + (isNew2 ? 1 : 0) + "," + (urlmap2) + ")";
                    activityRef.get().appConfig.authWriteDb.execSQL(seasonInserRecord);
                    name.equals(pendingName);
                    // The genre field is overwritten on each item, so after the loop it holds the
                    // last item's genre. onPostExecute shows it.
                    genre = genre2;
                }
            } catch (Exception ignored) {}
            try {
                // Commits the transaction. The rows inserted before any failure are kept.
                activityRef.get().appConfig.authWriteDb.execSQL("end transaction");
                // The series description is fetched only when the first item's file differs from
                // the dialog's mid. With mid "s1" and a first file "e1", the JSON for "e1" is
                // loaded. When the first file is "s1", nothing is loaded.
                if (fileMid != null && !fileMid.equals(mid)) {
                    String jsonUrl = activityRef.get().subtitleJsonUrl(fileMid);
                    String json = activityRef.get().fetchCachedUrl(jsonUrl);
                    JSONParser parser = new JSONParser();
                    JSONObject root = (JSONObject) parser.parse(json);
                    // The values are applied in onPostExecute, after the detail task has finished,
                    // so its reset cannot wipe them.
                    DetailTask pending = detailTask;
                    if (pending != null) {
                        try {
                            pending.get();
                        } catch (Exception ignored) {
                        }
                    }
                    seriesRoot = root;
                }
            }catch (Exception ignored){
            }
            // result is never filled. A non-null empty list tells onPostExecute that the playlist
            // was read, and the rows are then taken from the database.
            return result;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            if(episodeAdapter!=null) {
                episodeAdapter.notifyDataSetChanged();
                episodeList.setSelection(0);
            }
        }

        @Override
        protected void onPostExecute(ArrayList<Episode> result) {
            Cursor c;

            // A failed playlist load leaves the lists empty instead of showing earlier rows.
            if (result == null) {
                if (isShowing()) ((ProgressBar)findViewById(R.id.pbHeaderProgress)).setVisibility(View.GONE);
                return;
            }
            try {
                // Series values overwrite episodeStory, director, actors, rating and genre1 to
                // genre3. The local genres hides the field, so the genres row keeps the DetailTask
                // value.
                JSONObject root = seriesRoot;
                if (root != null) {
                    episodeStory = root.get("descr").toString();
                    director = root.get("director").toString();
                    actors = root.get("actor").toString();
                    rating = root.get("star").toString();
                    String genres = root.get("genre").toString();
                    String[] g = genres.split(",");
                    // Only the first three comma-separated parts are kept.
                    // "Drama,Crime,War,History" sets genre1 to Drama, genre2 to Crime and genre3
                    // to War, and drops History.
                    for (int m = 0; m < g.length && m < 3; ++m) {
                        switch (m) {
                            case 0:
                                genre1 = g[m];
                                break;
                            case 1:
                                genre2 = g[m];
                                break;
                            case 2:
                                genre3 = g[m];
                                break;
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            ImageView ivFav = poster;
            // Builds one season entry per distinct season value, in ascending order. With seasons
            // 0, 1 and 2 and pendingSeason 2, initialSeason becomes index 2. With no match it
            // stays 0.
            c = activityRef.get().appConfig.authReadDb.rawQuery("select distinct(season) from episode order by season asc", null);
            c.moveToFirst();
            int initialSeason = 0;
            for (int t = 0; t < c.getCount(); ++t) {
                    int season = c.getInt(0);
                    seasons.add(new SeasonItem(season));
                    if(season== pendingSeason) initialSeason = t;
                    c.moveToNext();
            }
            c.close();
            seasonAdapter.notifyDataSetChanged();
            seasonList.requestFocus();
            seasonList.requestFocusFromTouch();
            // Selecting the season fires the season list's selection listener, which runs
            // loadEpisodes. loadEpisodes also uses pendingName to preselect the episode.
            seasonList.setSelection(initialSeason);
            // Reset so later season reloads do not reuse a season that was already applied.
            pendingSeason = -1;

            // Views are updated only while the dialog is visible. The fields still keep the values
            // for the next onShow.
            if (isShowing()) {
                ((TextView) findViewById(R.id.genre)).setText(genre);
                ((TextView) findViewById(R.id.genre)).setVisibility(View.VISIBLE);
                ((ProgressBar)findViewById(R.id.pbHeaderProgress)).setVisibility(View.GONE);
                TextView tv = (TextView)findViewById(R.id.infoStory);
                // A non-empty series description replaces the text. The no-story message appears
                // only when both the series and the detail descriptions are empty.
                if (!episodeStory.equals("")) tv.setText(episodeStory);
                if (story.equals("") && episodeStory.equals("")) tv.setText(activityRef.get().getString(R.string.nostory));
                if (rating.equals("") || rating.equals("0")) findViewById(R.id.layoutStar).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvStar)).setText(rating);
                }
                if(release.equals(""))findViewById(R.id.layoutRelease).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvRelease)).setText(release);
                }
                if(genres.equals(""))findViewById(R.id.layoutGenre).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvGenre)).setText(genres);
                }
                if(!director.equals("")) {
                    ((TextView) findViewById(R.id.tvDirector)).setText(director);
                    findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
                } else findViewById(R.id.layoutDirector).setVisibility(View.GONE);
                if(!actors.equals("")) {
                    ((TextView) findViewById(R.id.tvActor)).setText(actors);
                    findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
                } else findViewById(R.id.layoutActor).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the detail JSON for the mid field into the shared text fields on a background thread.
     * onPostExecute then passes the details to the activity when prepare is set, and refreshes the
     * views when the dialog is visible.
     */
    class DetailTask extends AsyncTask<String, Void, String> {
        boolean prepare=true, imdb = false;
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected String doInBackground(String... args) {
            // The flags are set from the arguments here, in the background, before onPostExecute
            // reads prepare.
            prepare = args[1].equals("yes");
            imdb = false;
            // All fields are cleared first. An empty or failed fetch therefore leaves them "", and
            // the UI hides the matching rows.
            story = "";
            director = "";
            actors = "";
            genre1 = "";
            genre2 = "";
            genre3 = "";
            genres = "";
            videoUrl = "";
            rating = "";
            release = "";
            try {
                // The JSON address comes from the mid field, so a loadDetails call that sets mid
                // before starting the task decides which details are loaded.
                String jsonUrl = activityRef.get().subtitleJsonUrl(mid);
                String json = activityRef.get().fetchCachedUrl(jsonUrl);
                // A null or empty response ends the task with every field still cleared.
                if(json==null || json.equals("")) return null;
                JSONParser parser = new JSONParser();
                JSONObject root = (JSONObject) parser.parse(json);
                if (root != null) {
                    story = root.get("descr").toString();
                    director = root.get("director").toString();
                    actors = root.get("actor").toString();
                    rating = root.get("star").toString();
                    release = root.get("release").toString();
                    genres = root.get("genre").toString();
                    // Splits the genres like the series branch does. "Action,Comedy" sets genre1
                    // and genre2, and genre3 stays "".
                    String[] g = genres.split(",");
                    for (int m = 0; m < g.length && m < 3; ++m) {
                        switch (m) {
                            case 0:
                                genre1 = g[m];
                                break;
                            case 1:
                                genre2 = g[m];
                                break;
                            case 2:
                                genre3 = g[m];
                                break;
                        }
                    }
                    if(imdb) {
                        if (prepare)activityRef.get().runOnUiThread(new Runnable() {
                            public void run() {
                            }
                        });
                        String id = root.get("imdb_id").toString();
                        if(!id.equals("")) {
                            activityRef.get().runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                            String obj_url = AuthManager.movieIdApiUrl + id;
                            URL myFileUrl = new URL(obj_url);
                            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                            conn.setReadTimeout(5000);
                            conn.setConnectTimeout(5000);
                            conn.setRequestProperty("User-Agent", AuthManager.getDeviceKey());
                            conn.setRequestProperty("Accept", "application/json");
                            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                // Load the raw JSON response.
                                InputStream in = new BufferedInputStream(conn.getInputStream());
                                int BUFF_SIZE = 512 * 1024;
                                byte[] buff = new byte[BUFF_SIZE];
                                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                                for (; ; ) {
                                    int l = in.read(buff);     // read한 길이
                                    if (l == -1) break;
                                    bo.write(buff, 0, l);
                                }
                                in.close();
                                json = bo.toString();
                                JSONObject root2 = (JSONObject) parser.parse(json);

                                if (root2.get("movieId")!=null && root2.get("movieId").toString().equals(id)) {
                                    if (root2.get("SD") != null) videoUrl = root2.get("SD").toString();
                                    else if (root2.get("480p") != null) videoUrl = root2.get("480p").toString();
                                }
                            }
                            conn.disconnect();
                            activityRef.get().runOnUiThread(new Runnable() {
                                public void run() {
                                }
                            });
                        }
                    }
                }
            } catch (Exception ignored) {

            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {

            // Runs before the visibility check, so the activity receives the details even when the
            // dialog is hidden.
            if(prepare) activityRef.get().updateStory(mid, story, director, actors, genre1, genre2, genre3, videoUrl, rating);
            if(!isShowing()) return;
            TextView tv = (TextView)findViewById(R.id.infoStory);
            // The detail rows are refreshed only when a story arrived. Otherwise the views keep
            // what onShow or the import last set.
            if (!"".equals(story)) {
                tv.setText(story);
                ((LinearLayout) findViewById(R.id.layoutStory)).setVisibility(View.VISIBLE);

                if (rating.equals("") || rating.equals("0")) findViewById(R.id.layoutStar).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutStar).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvStar)).setText(rating);
                }
                if(release.equals(""))findViewById(R.id.layoutRelease).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutRelease).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvRelease)).setText(release);
                }
                if(genres.equals(""))findViewById(R.id.layoutGenre).setVisibility(View.GONE);
                else {
                    findViewById(R.id.layoutGenre).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.tvGenre)).setText(genres);
                }
                if(!director.equals("")) {
                    ((TextView) findViewById(R.id.tvDirector)).setText(director);
                    findViewById(R.id.layoutDirector).setVisibility(View.VISIBLE);
                } else findViewById(R.id.layoutDirector).setVisibility(View.GONE);
                if(!actors.equals("")) {
                    ((TextView) findViewById(R.id.tvActor)).setText(actors);
                    findViewById(R.id.layoutActor).setVisibility(View.VISIBLE);
                } else findViewById(R.id.layoutActor).setVisibility(View.GONE);
            }
        }

        @Override
        protected void onCancelled() {
            // No extra work on cancel. The cleared or partly filled fields stay as they are until
            // the next run.
            super.onCancelled();
        }
    }

}
