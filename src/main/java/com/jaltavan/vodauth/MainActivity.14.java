/*
 * Hosts the main screen of a video-on-demand client and coordinates its lifecycle, playback
 * results, key handling, permissions and subscription prompts. Before any UI work, onCreate and
 * onNewIntent check a system activation property and end the process if it is not set. onCreate
 * then reaches initApp either directly or through onRequestPermissionsResult once storage or media
 * access is granted. Playback runs in another activity: onActivityResult records whether it failed
 * in currentIndex and active, and onResume reads them to try the next entry in vodItems. onDestroy
 * dismisses dialogs, unbinds the download service and detaches listeners and adapters in one
 * teardown pass.
 */
package com.jaltavan.vodauth;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.widget.MyListView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import app.dialog.EpisodeDialog;
import dialogs.OverlayDialog;
import app.dialog.SettingsDialog;
import app.dialog.VodMenuDialog;
import java.util.ArrayList;
import java.util.concurrent.ThreadPoolExecutor;
import app.iptv.model.GroupItem;
import model.ListItem;
import app.iptv.model.MediaItem2;
import app.iptv.model.SeasonItem;
import net.sqlcipher.database.SQLiteDatabase;
import ui.LoadingDialog;
import app.ui.SortAdapter;

/**
 * Also receives callbacks from DownloadService as its listener.
 */
public class MainActivity extends Activity implements DownloadService.DownloadListener {
    private LoadingDialog progressDialog;
    public AuthManager appConfig;
    private SettingsDialog inputDialog;

    /**
     * Starts empty on every activation-checked launch in onCreate.
     */
    String lastValue;

    /**
     * Runs AuthTask instances; showSubscriptionDialog cancels and purges before queueing a new
     * one.
     */
    private ThreadPoolExecutor executorD;

    /**
     * When true at onPause, the activity finishes rather than staying in the background.
     */
    boolean loading = false;

    VodMenuDialog keyController;
    EpisodeDialog infoDialog;
    public PromoInfo detailDialog;
    OverlayDialog overlayDialog;

    ArrayList<MediaItem2> vodItems;
    ArrayList<GroupItem> menuItems = new ArrayList<>();


    /**
     * Position in vodItems of the entry being played. onResume advances it after a failure, and
     * onActivityResult compares it with the list size to tell whether a next entry is left.
     */
    private Integer currentIndex = 0;
    /**
     * False after the player reports result code -1 or -2, which makes onResume attempt the next
     * entry. It is set back to true only by result code 0.
     */
    Boolean active = true;

    ArrayList<ListItem> channelList;
    ArrayList<String> itemIds = new ArrayList<>();


    RecyclerView channelsRecycler;

    GridLayoutManager gridLayoutManager;
    MyListView letterList;

    SQLiteDatabase writeDb, readDb;
    ArrayAdapter<SeasonItem> seasonAdapter;

    private ServiceConnection serviceConnection;

    Handler handler;
    private ProgressBar progressBar;
    private ThreadPoolExecutor cacheExecutor;

    public int currentScreen;
    StoryLoadTask cacheTask;

    public MyListView channelListView;
    private ItemLoadTask loadTask2;

    TextView descriptionView;
    BroadcastReceiver intentReceiver;

    AuthTask authTask;
    SortAdapter authManager;
    ViewTreeObserver.OnGlobalLayoutListener layoutOldListener;
    ViewTreeObserver.OnGlobalLayoutListener hotContentListener;

    /**
     * Removed from handler in onDestroy so it cannot run against a destroyed activity.
     */
    Runnable pendingRunnable2;
    /**
     * Together with active being false, this lets onResume move on to the next entry.
     */
    boolean hasFallback;

    /**
     * Starting the service before binding keeps it running after this activity unbinds in
     * onDestroy. Binding with BIND_AUTO_CREATE also creates it if needed, and download callbacks
     * reach this activity through serviceConnection.
     */
    void startDownloadService() {
        Intent intent = new Intent(this, DownloadService.class);
        startService(intent);
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (result != null) {
            if (result.getContents() != null) {
                // The scanned text goes into the pin field of the settings dialog while it is
                // open, otherwise into the pin field of the activity layout. If neither exists the
                // result is dropped.
                EditText editText = (inputDialog.isShowing()) ? inputDialog.findViewById(R.id.pin) : findViewById(R.id.pin);
                if (editText == null) {
                    return;
                }
                editText.setText(result.getContents());
            }
            // Also returns when the scan was cancelled and the contents are null, so a scan result
            // never reaches the switch.
            return;
        }

        switch (requestCode) {
            // Return from the player. Result 0 leaves active true, so nothing is retried. Results
            // -1 and -2 set active false so onResume can try the next entry. The failure toast
            // shows only when no next entry exists: with currentIndex 2 and three items, 2 + 1 >=
            // 3, so the toast appears.
            case 0:
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                if (resultCode == 0) {
                    synchronized (currentIndex) {
                        active = true;
                    }
                } else {
                    if (resultCode == -1) {
                        synchronized (currentIndex) {
                            if (currentIndex < 0 || currentIndex + 1 >= vodItems.size()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.playfail), Toast.LENGTH_LONG).show();
                            }
                            active = false;
                        }
                    } else if (resultCode == -2) {
                        synchronized (currentIndex) {
                            if (currentIndex < 0 || currentIndex + 1 >= vodItems.size()) {
                                Toast.makeText(getApplicationContext(), getString(R.string.playfail2), Toast.LENGTH_LONG).show();
                            }
                            active = false;
                        }
                    }
                }
                // Refreshes the history list that belongs to the current screen, so the
                // just-played item is reflected when the user returns.
                if (currentScreen == 7) {
                    loadHistory();
                    showAdBanner(false);
                } else if (currentScreen == 2 || currentScreen == 3) {
                    loadHistory2();
                }
                break;
            case 100:
                Toast.makeText(this, "Scan: " + result.getContents(), Toast.LENGTH_LONG).show();
                break;
            case 32768:
                // getChildAt counts only visible rows, so the click on position 1 happens only
                // when a second row is on screen.
                if (channelListView != null) {
                    if (channelListView.getChildAt(1) != null) {
                        channelListView.performItemClick(channelListView.getChildAt(1), 1, 0);
                        channelListView.setSelectedPos(1);
                        channelListView.setSelection(1);
                    }
                }
                if (resultCode == 1) {
                    Toast.makeText(this, getString(R.string.playfail), Toast.LENGTH_LONG).show();
                }
                break;

            // Hands over to an external updater activity, then ends both this activity and the
            // whole process.
            case 43776:
                Intent intent2 = new Intent();
                intent2.setClassName("com.gecen.updatesystem", "com.gecen.updatesystem.MainActivity");
                intent2.setAction(Intent.ACTION_MAIN);
                intent2.setFlags(268468224);
                startActivity(intent2);
                finish();
                System.exit(0);
                break;

            default:
                break;
        }
    }

    /**
     * The default back action, which would finish the activity, is replaced by an empty body. Back
     * is handled in onKeyDown, which shows an exit dialog.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (this.detailDialog != null && this.detailDialog.isShowing()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                detailDialog.setPosterVisible(true);
            } else {
                detailDialog.setPosterVisible(false);
            }
        }

        if (this.infoDialog != null && this.infoDialog.isShowing()) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                infoDialog.setPosterVisible(true);
            } else {
                infoDialog.setPosterVisible(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window from the start.
        setTheme(R.style.SplashThemeDarkVOD);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vod_activity_main_loading);
        // Force Default VOD Options
        final int vodOptionVer = 26060401;
        // Runs once for each value of vodOptionVer. When the stored stamp differs, the buffer
        // options are overwritten and the stamp is saved, so later launches skip this block until
        // the constant changes. commit writes synchronously, before the rest of startup reads the
        // preferences.
        if (AuthManager.sharedPrefs.getInt("vod_default_option_ver", 0) != vodOptionVer) {
            AuthManager.prefsEditor.putBoolean("local_buffer", true);
            AuthManager.prefsEditor.putBoolean("local_buffer_enhanced", false);
            AuthManager.prefsEditor.putInt("vod_default_option_ver", vodOptionVer);
            AuthManager.prefsEditor.commit();
        }

        // The property defaults to "0" when absent. Any value other than "1" ends the process
        // before any UI is built.
        String sn = SystemProps.get("persist.sys.activated", "0");
        if (!sn.equals("1")) {
            finish();
            System.exit(0);
        } else {
            lastValue = "";

            // API 33 and later need READ_MEDIA_VIDEO, while older versions need
            // WRITE_EXTERNAL_STORAGE. Returning early defers initApp to onRequestPermissionsResult
            // request code 1.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                if (checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.READ_MEDIA_VIDEO}, 1);
                    return;
                }

            } else if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return;
            }
            initApp();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        resetWebView(true);
        unbindDownloadService();

        if (handler != null) {
            handler.removeCallbacks(pendingRunnable2);
        }

        if (detailDialog != null) {
            detailDialog.dismiss();
        }
        if (infoDialog != null) {
            infoDialog.dismiss();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (inputDialog != null) {
            inputDialog.dismiss();
        }
        prepareCacheDir(true);

        // unregisterReceiver throws when the receiver was never registered, so that exception is
        // swallowed and teardown continues.
        try {
            if (intentReceiver != null) {
                unregisterReceiver(intentReceiver);
            }
        } catch (Exception e) {
        }

        // Adapter and list references are cleared so the destroyed activity's views are not kept
        // alive through them.
        clearViews(true);
        if (menuItems != null) {
            menuItems.clear();
        }
        if (authManager != null) {
            authManager.clear();
        }
        if (channelListView != null) {
            channelListView.setAdapter(null);
        }
        authManager = null;
        channelListView = null;


        // Each layout listener is removed from its own container, and only if that view is still
        // found in the layout.
        try {
            if (findViewById(R.id.layoutOldContent) != null) {
                findViewById(R.id.layoutOldContent).getViewTreeObserver().removeOnGlobalLayoutListener(layoutOldListener);
            }

        } catch (Exception ignored) {
        }


        try {
            if (findViewById(R.id.layoutLLHotContent) != null) {
                findViewById(R.id.layoutLLHotContent).getViewTreeObserver().removeOnGlobalLayoutListener(hotContentListener);
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (!appConfig.sslEnabled) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showExitDialog();
                return true;
            } else {
                return super.onKeyDown(keyCode, event);
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showExitDialog();
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_MENU) {
                int tmpIdx = currentScreen;
                if (tmpIdx == 7 || tmpIdx == 0 || tmpIdx == 2 || tmpIdx == 3) {
                    keyController.showWithMode(0);
                }
                return true;
            } else if (keyCode == KeyEvent.KEYCODE_INFO) {
                descriptionView.requestFocus();
                return true;
            }

            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        String sn = SystemProps.get("persist.sys.activated", "0");
        if (!sn.equals("1")) {
            finish();
            System.exit(0);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SystemProps.set("persist.sys.flyMouseMode", "true");
        // stop ivAds animation
        ImageView ivAds = findViewById(R.id.ivAds);
        if (ivAds != null) {
            ivAds.animate().cancel();
            ivAds.setScaleX(1f);
            ivAds.setScaleY(1f);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (loading) {
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // All file permission must be granted
                for (int ii = 0; ii < grantResults.length; ii++) {
                    if (grantResults[ii] != PackageManager.PERMISSION_GRANTED) {
                        Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_to_access), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        finish();
                        return;
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initApp();
                    }
                });

                return;
            case 3:
                if (grantResults.length > 0) {
                    int res = grantResults[0];

                }
                break;
            case 4:
                // Only whether READ_PHONE_NUMBERS is granted decides the outcome. Without it, the
                // activity shows a toast and finishes.
                for (int x=0;x<grantResults.length;x++) {
                    String g = "@@@ "+grantResults[x]+":"+permissions[x];
                }

                if (checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS) != PackageManager.PERMISSION_GRANTED) {
                    Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.allow_to_access_phone), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    finish();
                    return;
                }
        }
    }

    /**
     * setAuthExpire runs before the message is built, so getExpireDate reflects newExp. The ended
     * wording is chosen only when the current epoch seconds exceed the fixed threshold and newExp
     * is already in the past; for example, newExp one second before now selects
     * subscription_end_msg.
     */
    void showSubscriptionDialog(boolean showPin, long exDate, long newExp, long durX) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(getApplicationContext());
        title.setPadding(30, 30, 20, 30);
        title.setTextSize(20);
        title.setText(getString(R.string.start_watching));
        title.setTextColor(getColor(R.color.default_text_dark));
        builder.setCustomTitle(title);

        appConfig.setAuthExpire(newExp);
        String msgTMP = getString(R.string.subscription);
        long it = System.currentTimeMillis()/1000;
        if (it > 1701306441 && newExp < it ) {
            msgTMP += " "+getString(R.string.subscription_end_msg)+" "+appConfig.getExpireDate() +".";
        } else {
            msgTMP += " "+getString(R.string.subscription_msg)+" " +appConfig.getExpireDate() + ".";
        }

        builder.setMessage(msgTMP)
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        if (showPin) {
                            ((EditText) findViewById(R.id.pin)).setText(appConfig.sysProps.getDeviceCode());
                            findViewById(R.id.btnAuth).requestFocus();
                            appConfig.savePin(appConfig.sysProps.getDeviceCode());
                        }
                        appConfig.setAuthStatus(false);

                        if (authTask != null) {
                            authTask.cancel(true);
                        }
                        executorD.purge();
                        authTask = new AuthTask();
                        authTask.executeOnExecutor(executorD, "", "");
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        appConfig.savePin("");
                        appConfig.setAuthStatus(false);
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // Window and button styling happens after show because AlertDialog creates its buttons and
        // message view only then; before that, getButton returns null.
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTextColor(getColor(R.color.default_text_dark));

        dialog.getWindow().setDimAmount(0.8f);

        // The background changes on focus rather than on touch, so D-pad navigation shows which
        // button is selected.
        dialog.getButton(dialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        dialog.getButton(dialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(dialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));


        dialog.getButton(dialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        dialog.getButton(dialog.BUTTON_NEGATIVE).setAllCaps(false);
        dialog.getButton(dialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));

        // The positive button takes focus first, so the confirm key accepts by default.
        dialog.getButton(dialog.BUTTON_POSITIVE).requestFocus();
    }

    /**
     * Shows a one-button notice. The negative button is built but hidden, and the close button has
     * no action beyond dismissing the dialog.
     */
    void showPrimeDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.recommend_prime))
                .setPositiveButton(getString(R.string.close), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Close
                    }
                }).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog dialog = builder.create();
        dialog.show();
        // A dim amount of 0 leaves the screen behind the notice at full brightness, unlike the
        // subscription dialog's 0.8.
        dialog.getWindow().setDimAmount(0);
        dialog.getWindow().setBackgroundDrawableResource(R.color.dialog_background);
        TextView messageText = dialog.findViewById(android.R.id.message);
        messageText.setTextColor(getColor(R.color.default_text_dark));

        dialog.getButton(dialog.BUTTON_POSITIVE).setTextColor(getColor(R.color.default_text_dark));
        dialog.getButton(dialog.BUTTON_NEGATIVE).setTextColor(getColor(R.color.default_text_dark));

        dialog.getButton(dialog.BUTTON_POSITIVE).setBackgroundResource(R.drawable.button_border);
        dialog.getButton(dialog.BUTTON_NEGATIVE).setBackgroundResource(R.drawable.button_border);

        dialog.getButton(dialog.BUTTON_POSITIVE).setAllCaps(false);
        dialog.getButton(dialog.BUTTON_NEGATIVE).setAllCaps(false);

        dialog.getButton(dialog.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) v).setTextColor(getColor(R.color.textcolor_focus));
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    ((Button) v).setTextColor(getColor(R.color.white));
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        dialog.getButton(dialog.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    ((Button) v).setTextColor(getColor(R.color.textcolor_focus));
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                } else {
                    ((Button) v).setTextColor(getColor(R.color.white));
                    v.setBackgroundResource(R.drawable.button_border);
                }
            }
        });
        // Hiding the negative button leaves close as the only focusable choice.
        dialog.getButton(dialog.BUTTON_NEGATIVE).setVisibility(View.GONE);
        dialog.getButton(dialog.BUTTON_POSITIVE).requestFocus();
    }


    @Override
    protected void onResume() {
        super.onResume();
        SystemProps.set("persist.sys.flyMouseMode", "false");
        SystemProps.set("log.tag.chromium", "SUPPRESS");


        if (!active && hasFallback) {
            boolean shouldRetry = false;
            synchronized (currentIndex) {
                // the index moves on even when no further item is left
                if (currentIndex >= 0 && ++currentIndex < vodItems.size()) {
                    shouldRetry = true;
                }
            }
            if (shouldRetry) {
                // The count is one-based, from the index that has just been advanced.
                Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.retry) + " " + (currentIndex + 1) + "/" + vodItems.size(), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER, 0, 0);
                toast.show();

                // active is not reset here, so each later resume repeats this step until result
                // code 0 sets it true or the index passes the end of the list.
                playSelected();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
