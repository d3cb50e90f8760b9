/*
 * Hosts a list screen whose background tasks fill shared activity state. LoadChannelsTask fetches
 * an XML playlist through fetchDocument, turns each Item node into a ListItem according to its
 * numeric type, and on completion copies the results into channels and refreshes searchAdapter.
 * SyncLinkTreeTask downloads a JSON array from altServerUrl plus "/linktree" and rewrites the
 * linktree table of appConfig.linkWriteDb inside one transaction. AsyncTask runs doInBackground
 * off the UI thread and onPreExecute, onPostExecute and onCancelled on it, so views and channels
 * are changed only in those callbacks or through runOnUiThread.
 */
package com.jaltavan.vodauth;
import android.app.Activity;
import android.content.Context;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import app.dialog.LinkTreeDialog;
import app.dialog.SeriesMoreDialog;
import app.iptv.model.ListItem;
import model.ResultItem;
import app.ui.CacheDbHelper;
import java.util.ArrayList;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MainActivity extends Activity implements DownloadService.DownloadListener {

    private Context appContext;
    private MainActivity mainActivity;
    private ProgressBar progressBar;
    PlaylistLoadTask adultLoadTask;
    RecyclerView historyRecycler;
    VodPosterAdapter adapterSecond;
    EditText searchBox;
    VodPosterAdapter searchAdapter;
    /**
     * Filled in place by LoadChannelsTask.onPostExecute, which clears and refills it rather than
     * replacing it, so any holder of this reference sees the new rows.
     */
    ArrayList<ListItem> channels;
    LinearLayout bottomLayout;
    boolean loading = false;
    int count = 0;
    CacheDbHelper dbHelper;
    private LinearLayoutManager layoutManager;

    /**
     * Supplies linkWriteDb, the database that SyncLinkTreeTask writes to.
     */
    public AuthManager appConfig;

    LinkTreeDialog accountInfo;
    SeriesMoreDialog authStore;

    /**
     * The parsed rows are kept in the items field, not in the returned value, which is always
     * null. onPostExecute reads items, so the result argument carries nothing.
     */
    class LoadChannelsTask extends AsyncTask<String, Void, ArrayList<ResultItem>> {
        ArrayList<ListItem> items = new ArrayList<>();
        /**
         * Read only in onPostExecute, so setFocusOnLoad has to be called before the task finishes
         * to have any effect.
         */
        boolean focusOnLoad = true;

        @Override
        protected ArrayList<ResultItem> doInBackground(String... paths) {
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
                        item2.setImdbInfo("", imdb_average, imdb_director, imdb_actor, genre0, genre1, genre2, imdb_release);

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
                        item.setImdbInfo("", "", "", "", genre0, genre1, genre2, "");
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
        protected void onCancelled(ArrayList<ResultItem> resultItems) {
            // Only hides the progress bar. channels and the adapters are left unchanged on cancel.
            super.onCancelled();
            MainActivity.this.progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        protected void onPostExecute(ArrayList<ResultItem> arrayList) {
            MainActivity.this.progressBar.setVisibility(ProgressBar.INVISIBLE);

            MainActivity.this.channels.clear();
            MainActivity.this.channels.addAll(items);
            MainActivity.this.searchAdapter.notifyDataSetChanged();

            if (focusOnLoad) {
                // Focus moves to historyRecycler only when focusOnLoad is set and at least one row
                // was loaded.
                if (MainActivity.this.channels.size()>0) {
                    MainActivity.this.historyRecycler.requestFocus();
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

    class ChannelBuffer extends AsyncTask<String, Void, ArrayList<ResultItem>> {
        ArrayList<ListItem> firstItems = new ArrayList<>();
        ArrayList<ListItem> allItems = new ArrayList<>();
        ArrayList<ListItem> popularItems = new ArrayList<>();
        /**
         * genreNames and bigViewFlags are parallel arrays of 30 slots each. Their entries start as
         * null and false.
         */
        String[] genreNames = new String[30];
        boolean[] bigViewFlags = new boolean[30];
    }
}
