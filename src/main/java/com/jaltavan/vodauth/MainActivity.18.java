/*
 * Runs the activity's authentication steps and its switch to the catalog screen once they succeed.
 * AuthCheckTask sends the stored username to the API server's /pd endpoint on a background thread,
 * retrying and moving to other servers. It records success, an error message and the subscription
 * span in its own fields, and its onPostExecute reads them on the UI thread to show an error or
 * subscription details. LoginTask's onPostExecute reads the same kind of fields and, on success,
 * swaps the login view for the main view and starts a VodListTask on the shared executor.
 */
package com.jaltavan.vodauth;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.model.VODItem;
import com.jaltavan.vodauth.widget.MyListView;
import core.Cache;
import core.Session;
import core.Store;
import entity.Entry;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;
import net.sqlcipher.database.SQLiteDatabase;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import service.Client;
import service.Loader;

/**
 * The inner task classes reach this activity's fields and helpers through MainActivity.this, so
 * they share its config, executor, menuList and vodListTask.
 */
public class MainActivity extends Activity implements DownloadService.DownloadListener {
    AuthCheckTask authCheckTask;
    boolean pending;
    ItemAdapter mainAdapter;
    RecyclerView mainRecycler;
    ItemAdapter detailAdapter;
    private LinearLayoutManager mainLayoutManager;
    public MyListView menuList;
    private ProgressBar progressBar;
    /**
     * This is the current catalog list loader. LoginTask cancels it while holding its monitor and
     * then replaces it with a new instance.
     */
    private VodListTask vodListTask;
    private Context context;
    private VodItemsTask vodItemsTask;
    private MainActivity activity;
    public AppConfig config;
    private LinearLayoutManager detailLayoutManager;
    Cache cache;
    RecyclerView detailRecycler;
    SQLiteDatabase database;
    VodCatalogTask vodCatalogTask;
    Session session;
    private Store store;
    public UiHelper uiHelper;
    Client client;
    Loader loader;
    /**
     * VodListTask runs on this pool. It is purged before each new list load so that cancelled
     * tasks are removed from its queue.
     */
    private ThreadPoolExecutor executor;
    ItemAdapter extraAdapter;
    boolean ready = false;
    ArrayList<Entry> entries = new ArrayList<>();
    final String[] texts = new String[5];
    ArrayList<String> keys = new ArrayList<>();
    ArrayList<String> values = new ArrayList<>();
    ItemAdapter[] adapters;
    AlertDialog dialog;
    ArrayList<VODItem>[] vodItems;
    /**
     * LoginTask sets this to 7 after a successful login. getMenuPosition turns it into the row
     * that menuList highlights and scrolls to.
     */
    public int menuIndex;

    /**
     * Carries a login's outcome to onPostExecute: success, the attempt count, the error text, and
     * the start, end and days of the subscription span.
     */
    class LoginTask extends AsyncTask<String, Void, String> {
        boolean success = false;
        int attempts = 0;
        String errorMessage = "";
        long start = 0L;
        long end = 0L;
        long days = 0L;

        @Override
        protected void onPostExecute(String result) {
            // The progress layout may be absent from the current content view, so the lookup is
            // null-checked before hiding it.
            if (MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login) != null) {
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login).setVisibility(View.GONE);
            }
            if (success) {
                MainActivity.this.hideLoginView();
                MainActivity.this.showMainView();
                MainActivity.this.menuIndex = 7;
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutNew).setVisibility(View.VISIBLE);
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutOld).setVisibility(View.GONE);
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layoutSearch).setVisibility(View.GONE);
                String listUrl = AppConfig.vodServerUrl + "/vod/xml-list-android2/vodmovhd-home.xml.gz";
                if (MainActivity.this.vodListTask != null) {
                    // The old load is cancelled and the executor purged before the new task is
                    // submitted, so the cancelled load does not stay queued ahead of the new one.
                    synchronized (MainActivity.this.vodListTask) {
                        MainActivity.this.vodListTask.cancel(true);
                    }
                }
                MainActivity.this.menuList.setSelectedPos(MainActivity.this.getMenuPosition(MainActivity.this.menuIndex));
                MainActivity.this.menuList.setSelection(MainActivity.this.getMenuPosition(MainActivity.this.menuIndex));
                MainActivity.this.executor.purge();
                MainActivity.this.vodListTask = MainActivity.this.new VodListTask();
                MainActivity.this.vodListTask.executeOnExecutor(MainActivity.this.executor, new String[]{listUrl});
                MainActivity.this.startPreload();
            } else {
                String message;
                // Seven attempts is treated as the network-down case and gets a localized message.
                // Any other count shows errorMessage as it is.
                if (attempts == 7) {
                    message = MainActivity.this.getString(com.jaltavan.iptvauth.R.string.auth_fail_msg_network_disconnect);
                } else {
                    message = errorMessage;
                }
                MainActivity.this.showError(message);
                // A day count of zero means no span was received, so subscription info appears
                // only for a non-zero count. The first argument is always true here.
                if (days != 0L) {
                    MainActivity.this.showSubscriptionInfo(true, start, end, days);
                }
            }
            // Runs after both outcomes, once the views have been updated.
            MainActivity.this.refreshState();
        }

        @Override
        protected void onPreExecute() {
            if (MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login) != null) {
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Checks the stored username with the API server up to eight times. When the first parameter
     * is "promotion", it checks the promotion account's username instead.
     */
    class AuthCheckTask extends AsyncTask<String, Void, String> {
        boolean success = false;
        int attempt = 0;
        String errorMessage = "";
        boolean promotion = false;
        long start = 0L;
        long end = 0L;
        long days = 0L;

        @Override
        protected String doInBackground(String... params) {
            if (params.length > 0) {
                promotion = params[0].equals("promotion");
            }
            // prepareAuth is skipped if the task was already cancelled; the loop below still
            // checks isCancelled on every pass.
            if (!isCancelled()) {
                MainActivity.this.prepareAuth();
            }
            String apiUrl = AppConfig.apiServerUrl + "/api";
            attempt = 0;
            // The first three attempts use the current server, later ones switch to another server first.
            while (attempt < 8 && !isCancelled()) {
                // Attempts 0 to 2 reuse apiUrl. Attempts 3 to 7 call selectServer with 0 to 4 (for
                // example, attempt 5 asks for server 2) and then rebuild apiUrl from
                // AppConfig.apiServerUrl.
                int serverIndex = attempt;
                tryServer: {
                    if (serverIndex >= 3) {
                        StringBuilder builder;
                        if (serverIndex < 8) {
                            serverIndex -= 3;
                            // If a server cannot be selected, break tryServer skips both the
                            // request and the three-second pause and goes straight to the next
                            // attempt.
                            if (!MainActivity.this.selectServer(serverIndex)) {
                                break tryServer;
                            }
                            if (!isCancelled()) {
                                MainActivity.this.onServerSwitched();
                            }
                            builder = new StringBuilder();
                        } else {
                            if (!MainActivity.this.useDefaultServer()) {
                                break tryServer;
                            }
                            if (!isCancelled()) {
                                MainActivity.this.onServerSwitched();
                            }
                            builder = new StringBuilder();
                        }
                        apiUrl = builder.append(AppConfig.apiServerUrl).append("/api").toString();
                    }
                    String username;
                    if (promotion) {
                        username = MainActivity.this.config.promotion.getUsername();
                    } else {
                        username = MainActivity.this.config.getUsername();
                    }
                    // A username shorter than 16 characters, including an empty one, ends the
                    // whole loop at once with ERROR_0 and sends no request.
                    if (username.equals("") || username.length() < 16) {
                        errorMessage = "ERROR_0";
                        break;
                    }
                    JSONObject request = new JSONObject();
                    JSONParser parser = new JSONParser();
                    try {
                        request.clear();
                        request.put("username", username);
                        request.put("isMobile", MyApplicationMain.isMobile);
                        request.put("imei", MyApplicationMain.imei);
                        String response = MainActivity.this.postRequest(apiUrl + "/pd", request.toJSONString().getBytes(), false, null);
                        // An empty reply counts as a failed server and moves to the next attempt
                        // without sleeping.
                        if (response.equals("")) {
                            break tryServer;
                        }
                        if (!response.equals("") && !response.startsWith("ERROR_")) {
                            HashMap map = (JSONObject) parser.parse(response);
                            long state = (Long) map.get("state");
                            String result = (String) map.get("result");
                            // A pass needs both state 200 and result "success". A missing state or
                            // result field throws; the catch below swallows it, which leads to the
                            // pause and a retry.
                            if (state == 200L && result.equals("success")) {
                                success = true;
                                // If the saved authip preference differs from the config's auth
                                // IP, the config takes the saved value and a fixed package name.
                                if (!AppConfig.preferences.getString("authip", "203.0.113.10").equals(MainActivity.this.config.getAuthIp())) {
                                    MainActivity.this.config.setAuthIp(AppConfig.preferences.getString("authip", ""));
                                    MainActivity.this.config.setAuthPackage("com.example.iptvauth");
                                }
                                String data = map.get("data").toString();
                                parser.reset();
                                HashMap dataMap = (JSONObject) parser.parse(data);
                                // Both values are read as Long. The span is divided by 86400 with
                                // integer division before the float cast, so a span of 2,678,400
                                // gives 31 days and any span under 86,400 gives 0, which
                                // onPostExecute treats as no span.
                                start = (Long) dataMap.get("start");
                                end = (Long) dataMap.get("end");
                                // remaining subscription length in days
                                days = (long) (float) ((end - start) / 86400L);
                                if (dataMap.get("showExpirationDate") != null) {
                                    MainActivity.this.config.showExpirationDate = (Boolean) dataMap.get("showExpirationDate");
                                }
                                break;
                            }
                            // A rejected reply that carries a message ends the loop and shows that
                            // message. Without a message, errorMessage stays ERROR_0 and the loop
                            // pauses and retries.
                            response = (String) map.get("message");
                            errorMessage = "ERROR_0";
                            if (response != null) {
                                errorMessage = response;
                                break;
                            }
                        } else if (response.startsWith("ERROR_")) {
                            errorMessage = response;
                            break;
                        }
                    } catch (Exception ignored) {}
                    if (success) {
                        break;
                    }
                    try {
                        // This pause between attempts is reached after an exception or after a
                        // rejected reply with no message.
                        Thread.sleep(3000L);
                    } catch (Exception ignored) {}
                }
                attempt++;
            }
            // attempt reaches 8 only when the loop used up every attempt without an early break.
            // Only in that case is the authip preference reset and committed.
            if (attempt == 8) {
                AppConfig.preferencesEditor.putString("authip", "203.0.113.10");
                AppConfig.preferencesEditor.commit();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login) != null) {
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login).setVisibility(View.GONE);
            }
            if (!success) {
                String message;
                // The same eight-attempt test as in doInBackground decides between the network
                // message and errorMessage.
                if (attempt == 8) {
                    message = MainActivity.this.getString(com.jaltavan.iptvauth.R.string.auth_fail_msg_network_disconnect);
                } else {
                    message = errorMessage;
                }
                MainActivity.this.showError(message);
            }
            // Unlike in LoginTask, subscription info is shown whether or not the check succeeded.
            // promotion is passed through to say which account was checked.
            if (days != 0L) {
                MainActivity.this.showSubscriptionInfo(promotion, start, end, days);
            }
        }

        @Override
        protected void onPreExecute() {
            if (MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login) != null) {
                MainActivity.this.findViewById(com.jaltavan.iptvauth.R.id.layout_progress_login).setVisibility(View.VISIBLE);
            }
        }
    }
}
