/*
 * Builds a settings dialog over the main activity that reads and writes subtitle, storage,
 * buffering, network, ad-hiding and account preferences. onCreate wires the parts that do not
 * depend on showing: the version label, cache clearing, the ad-hide buttons and PIN change. The
 * show listener then fills every spinner from stored preferences, attaches listeners that commit
 * each change at once, and forces landscape. The dismiss listener restores the saved orientation
 * and reloads history and favorites when the showLL choice changed while the dialog was open.
 * Views and preferences are all reached through a weak reference to the activity, so the activity
 * must still be alive while the dialog is in use.
 */
package app.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AnyOrientationCaptureActivity;
import com.jaltavan.vodauth.MainActivity;
import com.jaltavan.vodauth.SystemProps;
import com.google.zxing.integration.android.IntentIntegrator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SettingsDialog extends Dialog {
    final String tag = SettingsDialog.class.getSimpleName();
    Spinner subtitleLangSpinner;
    Spinner bufferingSpinner;
    Spinner cacheSpinner;
    /**
     * Display labels for the cache spinner, built in the show listener so that entry i describes
     * storagePaths entry i. Positions chosen in the spinner are used directly as indexes into the
     * activity's storagePaths.
     */
    ArrayList<String> cachePaths = new ArrayList<>();
    Spinner wifiOnlySpinner;
    Button btnClearCache;
    CheckBox enhancedBufferCheckBox;
    Spinner showLlSpinner;
    /**
     * Snapshot of the showLL preference taken when the dialog is shown; the dismiss listener
     * compares it with the stored value to decide whether lists must be reloaded.
     */
    boolean showLl = false;
    Button changePinButton;
    ChangePinDialog pinDialog;
    /**
     * Held weakly so the dialog does not keep the activity alive; every get() here assumes the
     * activity has not been collected.
     */
    WeakReference<MainActivity> activityRef;
    /**
     * Orientation the activity requested before the dialog forced landscape, written in onShow and
     * put back in onDismiss.
     */
    int savedOrientation;
    Button hideAds1Button;
    Button hideAds2Button;

    /**
     * Highlights the parent row rather than the view itself, so the whole row containing a spinner
     * shows the focus frame.
     */
    private void highlightFocus(View view) {
        ((ViewGroup) view.getParent()).setBackground(this.activityRef.get().getResources().getDrawable(R.drawable.white_rectangle_selector));
    }

    /**
     * Undoes highlightFocus by making the same parent row transparent again.
     */
    private void clearFocusHighlight(View view) {
        ((ViewGroup) view.getParent()).setBackgroundColor(this.activityRef.get().getResources().getColor(R.color.transparent));
    }

    public SettingsDialog(MainActivity activity) {
        super(activity, R.style.SettingDialog);
        this.activityRef = new WeakReference<>(activity);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_notice);
        // The build suffix stays empty on non-mobile devices, so the label then ends after the
        // device type.
        String buildCode = "";
        if (MyApplicationMain.isMobileDevice) {
            buildCode = MyApplicationMain.lastError;
            // Only a non-empty lastError adds a suffix, cut to at most 8 characters; for example
            // "abcdefghij" becomes " / abcdefgh", while "abc" becomes " / abc".
            if (!(buildCode == null || buildCode.equals(""))) {
                int len = buildCode.length();
                if (len > 8) {
                    len = 8;
                }
                if (len > 0) {
                    buildCode = " / " + buildCode.substring(0, len);
                }
            }
        }
        ((TextView) findViewById(R.id.tvVersion)).setText("1.10.6 / " + (MyApplicationMain.isMobileDevice ? this.activityRef.get().getString(R.string.device_mobile) : this.activityRef.get().getString(R.string.device_stb)) + buildCode);
        // The PIN dialog is created once here and reused by each click of the change-PIN button;
        // its result callback does nothing.
        this.pinDialog = new ChangePinDialog(this.activityRef.get(), new ChangePinDialog.Callback() {
            @Override
            public void onResult(int index) {
            }
        });
        this.btnClearCache = (Button) findViewById(R.id.btnClearCache);
        // Focus swaps the button between the white selector frame and the plain border, the same
        // pattern used by the other buttons in this dialog.
        this.btnClearCache.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
            }
        });
        this.btnClearCache.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position 0 of the cache spinner asks for no confirmation and only shows a toast;
                // any later storage path asks first before its image cache is cleared.
                if (cacheSpinner.getSelectedItemPosition() > 0) {
                    new AlertDialog.Builder(activityRef.get()).setTitle(activityRef.get().getString(R.string.cache_init)).setMessage(activityRef.get().getString(R.string.format_warning)).setPositiveButton(activityRef.get().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                // The split removes everything up to the last slash, so a path
                                // such as "/storage/emulated/0" yields the pieces "" and "0" and
                                // basename is "0".
                                String[] bits = activityRef.get().storagePaths.get(cacheSpinner.getSelectedItemPosition()).split(".+?/(?=[^/]+$)");
                                String basename = bits[bits.length - 1];
                                // Failures while clearing the chosen path's cache are swallowed,
                                // so the dialog gives no error feedback.
                                activityRef.get().clearGlideCache(activityRef.get().storagePaths.get(cacheSpinner.getSelectedItemPosition()));
                            } catch (Exception e) {
                            }
                        }
                    }).setNegativeButton(activityRef.get().getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();
                } else {
                    Toast.makeText(activityRef.get(), "Clear cache.", Toast.LENGTH_SHORT).show();
                }
                // These two calls run right after the click in both branches, without waiting for
                // the confirmation dialog, because show() returns at once.
                activityRef.get().deleteCacheFiles();
                activityRef.get().purgeOldCache();
            }
        });
        this.hideAds1Button = findViewById(R.id.btnHide1);
        // The label comes from a plural resource with the count 3, matching the 3 days added
        // below.
        String btnDesc = this.activityRef.get().getResources().getQuantityString(R.plurals.days, 3, new Object[]{3});
        this.hideAds1Button.setText(btnDesc);
        this.hideAds1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 259200000 ms is 3 × 24 × 3600 × 1000, so ads stay hidden for three days from
                // now; commit writes the preference synchronously.
                IptvAuthManager.prefsEditor.putLong("ads_hide_until", System.currentTimeMillis() + 259200000L);
                boolean unused = IptvAuthManager.prefsEditor.commit();
                Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.hide_ads_with_btn_text, new Object[]{activityRef.get().getString(R.string.hide_ads3), hideAds1Button.getText().toString()}), Toast.LENGTH_SHORT).show();
            }
        });
        this.hideAds2Button = findViewById(R.id.btnHide2);
        // Same plural resource as the first button, here with the count 7 to match the 7 days
        // added below.
        String btnDesc2 = this.activityRef.get().getResources().getQuantityString(R.plurals.days, 7, new Object[]{7});
        this.hideAds2Button.setText(btnDesc2);
        this.hideAds2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 604800000 ms is 7 × 24 × 3600 × 1000, a week from now; a later tap of either
                // button overwrites the earlier deadline.
                IptvAuthManager.prefsEditor.putLong("ads_hide_until", System.currentTimeMillis() + 604800000L);
                boolean unused = IptvAuthManager.prefsEditor.commit();
                Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.hide_ads_with_btn_text, new Object[]{activityRef.get().getString(R.string.hide_ads3), hideAds2Button.getText().toString()}), Toast.LENGTH_SHORT).show();
            }
        });
        this.changePinButton = (Button) findViewById(R.id.btnChangePin);
        this.changePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pinDialog.show();
            }
        });
        this.changePinButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
            }
        });
        // Runs on each show, so all spinners are rebuilt and reselected from the current
        // preferences every time the dialog opens.
        setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                // The current orientation must be saved before forcing landscape, or the dismiss
                // listener could not restore it.
                savedOrientation = activityRef.get().getRequestedOrientation();
                activityRef.get().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                String[] langList = {activityRef.get().getString(R.string.lang_off), activityRef.get().getString(R.string.lang_por), activityRef.get().getString(R.string.lang_por2), activityRef.get().getString(R.string.lang_spa)};
                subtitleLangSpinner = (Spinner) findViewById(R.id.option_subtitle_lang_spinner);
                subtitleLangSpinner.setAdapter(new ArrayAdapter<>(activityRef.get(), R.layout.vod_spinner_style, langList));
                String lang = activityRef.get().appConfig.sharedPrefs.getString("subtitle_lang", "");
                // A stored code that matches none of the four choices leaves the spinner at its
                // adapter default rather than changing the selection.
                if ("".equals(lang)) {
                    subtitleLangSpinner.setSelection(0);
                } else if ("por".equals(lang)) {
                    subtitleLangSpinner.setSelection(1);
                } else if ("por2".equals(lang)) {
                    subtitleLangSpinner.setSelection(2);
                } else if ("spa".equals(lang)) {
                    subtitleLangSpinner.setSelection(3);
                }
                subtitleLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    {
                        subtitleLangSpinner.getSelectedItemPosition();
                    }

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        String lang2;
                        switch (position) {
                            case 1:
                                lang2 = "por";
                                break;
                            case 2:
                                lang2 = "por2";
                                break;
                            case 3:
                                lang2 = "spa";
                                break;
                            case 4:
                                lang2 = "eng";
                                break;
                            case 5:
                                lang2 = "chi";
                                break;
                            case 6:
                                lang2 = "jpn";
                                break;
                            case 7:
                                lang2 = "kor";
                                break;
                            default:
                                lang2 = "";
                                break;
                        }
                        activityRef.get().appConfig.prefsEditor.putString("subtitle_lang", lang2);
                        boolean unused = activityRef.get().appConfig.prefsEditor.commit();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // The system property holds the current download path; if no storagePaths entry
                // equals it, defaultPos stays 0 and the first path is selected.
                String localPath = SystemProps.get("persist.sys.jaltavan.downpath", "");
                cachePaths.clear();
                int defaultPos = 0;
                int i = 0;
                while (true) {
                    if (i >= activityRef.get().storagePaths.size()) {
                        break;
                    } else if (activityRef.get().storagePaths.get(i).equals(localPath)) {
                        defaultPos = i;
                        break;
                    } else {
                        i++;
                    }
                }
                // Free space is read for each path to build its label; a path StatFs cannot read
                // is dropped from storagePaths as well, which keeps both lists the same length and
                // aligned.
                for (int i2 = 0; i2 < activityRef.get().storagePaths.size(); i2++) {
                    String szPath = activityRef.get().storagePaths.get(i2);
                    try {
                        StatFs stat = new StatFs(szPath);
                        long bytesAvailable = ((long) stat.getBlockSize()) * stat.getFreeBlocksLong();
                        // Dividing by about 2^30 gives gigabytes; for example 2147483648 free
                        // bytes becomes 2.0 and the label ends in "(2.0GB)".
                        float fFreeSize = ((float) bytesAvailable) / 1.0737418E9f;
                        // Paths on emulated storage get the localized internal label appended
                        // before the free-space figure.
                        if (szPath.contains("/storage/emulated")) {
                            szPath = szPath + " " + activityRef.get().getString(R.string.internal);
                        }
                        cachePaths.add((szPath + " ") + "(" + String.format("%.1f", new Object[]{Float.valueOf(fFreeSize)}) + "GB)");
                    } catch (Exception e) {
                        activityRef.get().storagePaths.remove(i2);
                        // Stepping back one index makes the next pass read the entry that slid
                        // into the removed slot, so no path is skipped.
                        i2--;
                    }
                }
                cacheSpinner = (Spinner) findViewById(R.id.option_cache);
                cacheSpinner.setAdapter(new ArrayAdapter<>(activityRef.get(), R.layout.vod_spinner_style, cachePaths));
                cacheSpinner.setSelection(defaultPos);
                cacheSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    // Starting from the position just selected means the first callback for that
                    // same position changes nothing, so opening the dialog never clears the
                    // download directory.
                    public int lastPosition = cacheSpinner.getSelectedItemPosition();

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // Only a real change of storage stores the new path in preferences and in
                        // the system property, then clears the download directory.
                        if (this.lastPosition != position) {
                            activityRef.get().appConfig.prefsEditor.putString("downloadPath", activityRef.get().storagePaths.get(position));
                            boolean unused = activityRef.get().appConfig.prefsEditor.commit();
                            SystemProps.set("persist.sys.jaltavan.downpath", activityRef.get().storagePaths.get(position));
                            activityRef.get().clearDownloadDir();
                            this.lastPosition = position;
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                cacheSpinner.setOnFocusChangeListener(new FocusHighlightListener());
                enhancedBufferCheckBox = (CheckBox) findViewById(R.id.checkboxEnhancedBuffer);
                String[] bufferingList = {"Off", "On"};
                bufferingSpinner = (Spinner) findViewById(R.id.option_buffering_spinner);
                bufferingSpinner.setAdapter(new ArrayAdapter<>(activityRef.get(), R.layout.vod_spinner_style, bufferingList));
                // local_buffer defaults to true, so a device with no stored value shows On and the
                // enhanced-buffer row stays visible.
                if (!activityRef.get().appConfig.sharedPrefs.getBoolean("local_buffer", true)) {
                    bufferingSpinner.setSelection(0);
                    findViewById(R.id.layoutEnhancedBuffer).setVisibility(View.GONE);
                } else {
                    bufferingSpinner.setSelection(1);
                    findViewById(R.id.layoutEnhancedBuffer).setVisibility(View.VISIBLE);
                }
                enhancedBufferCheckBox.setChecked(activityRef.get().appConfig.sharedPrefs.getBoolean("local_buffer_enhanced", false));
                bufferingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The enhanced-buffer row is shown only while buffering is On; its own
                        // checkbox value is kept in a separate preference and is not reset here.
                        if (position == 0) {
                            activityRef.get().appConfig.prefsEditor.putBoolean("local_buffer", false);
                            findViewById(R.id.layoutEnhancedBuffer).setVisibility(View.GONE);
                        } else {
                            activityRef.get().appConfig.prefsEditor.putBoolean("local_buffer", true);
                            findViewById(R.id.layoutEnhancedBuffer).setVisibility(View.VISIBLE);
                        }
                        boolean unused = activityRef.get().appConfig.prefsEditor.commit();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                enhancedBufferCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        activityRef.get().appConfig.prefsEditor.putBoolean("local_buffer_enhanced", b);
                        boolean unused = activityRef.get().appConfig.prefsEditor.commit();
                    }
                });
                String[] boolList = {activityRef.get().getString(R.string.yes), activityRef.get().getString(R.string.no)};
                wifiOnlySpinner = (Spinner) findViewById(R.id.option_wifionly_spinner);
                wifiOnlySpinner.setAdapter(new ArrayAdapter<>(activityRef.get(), R.layout.vod_spinner_style, boolList));
                // Position 0 is yes and means wifi_only true, which is also the default when
                // nothing is stored.
                if (activityRef.get().appConfig.sharedPrefs.getBoolean("wifi_only", true)) {
                    wifiOnlySpinner.setSelection(0);
                } else {
                    wifiOnlySpinner.setSelection(1);
                }
                wifiOnlySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        activityRef.get().appConfig.prefsEditor.putBoolean("wifi_only", position == 0);
                        boolean unused = activityRef.get().appConfig.prefsEditor.commit();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                String[] yesnoList = {activityRef.get().getString(R.string.yes), activityRef.get().getString(R.string.no)};
                showLlSpinner = (Spinner) findViewById(R.id.option_showll_spinner);
                showLlSpinner.setAdapter(new ArrayAdapter<>(activityRef.get(), R.layout.vod_spinner_style, yesnoList));
                // Here the default is false, so with nothing stored the spinner starts on no; the
                // listener maps position 0 back to true.
                if (activityRef.get().appConfig.sharedPrefs.getBoolean("showLL", false)) {
                    showLlSpinner.setSelection(0);
                } else {
                    showLlSpinner.setSelection(1);
                }
                showLlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        activityRef.get().appConfig.prefsEditor.putBoolean("showLL", position == 0);
                        boolean unused = activityRef.get().appConfig.prefsEditor.commit();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });
                // Taken after the spinner is set up, so it records the value in force when the
                // dialog opened; onDismiss compares against it.
                showLl = activityRef.get().appConfig.sharedPrefs.getBoolean("showLL", false);
                final EditText editText = (EditText) findViewById(R.id.pin);
                // The pin field is prefilled with the stored auth ID. Editing it and pressing
                // Save can replace the saved ID.
                editText.setText(MyApplicationMain.getVodService().getAuthId());
                Button doneBtn = (Button) findViewById(R.id.btnSave);
                doneBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String curId = MyApplicationMain.getVodService().getAuthId();
                        String newId = editText.getText().toString();
                        long currentTime = System.currentTimeMillis();
                        final Spanned msg;
                        // The short confirmation is used when the subscription is not activated, the
                        // service expiry (getAuthExpire() is in seconds, hence the factor of
                        // 1000) is at or before now, no current ID is stored, or the ID is
                        // unchanged. Only otherwise does the message show the old ID, the new ID
                        // and the expiry text.
                        if (!MyApplicationMain.getVodService().isActivated() || MyApplicationMain.getVodService().getAuthExpire() * 1000L <= currentTime || curId.equals("") || curId.equals(newId)) {
                            String message = activityRef.get().getString(R.string.save_id_and_app_restart);
                            // Below API 24 the plain message is used without HTML; from 24 on
                            // newlines become <br /> tags so line breaks survive Html.fromHtml.
                            if (Build.VERSION.SDK_INT < 24) {
                                msg = new SpannableString(message);
                            } else {
                                msg = Html.fromHtml(message.replace("\n", "<br />"), 63);
                            }
                        } else {
                            String message2 = activityRef.get().getString(R.string.save_id_auth_left);
                            if (Build.VERSION.SDK_INT < 24) {
                                // The three placeholders are replaced with the current ID, the
                                // typed ID and the expiry text; the pre-24 branch uses no colors.
                                String message3 = message2.replace("@@@CURID@@@", curId).replace("@@@NEWID@@@", newId).replace("@@@EXPIREMSG@@@", MyApplicationMain.getVodService().getExpireDate());
                                if (!activityRef.get().appConfig.loggedIn) {
                                    // When not logged in, every bracketed segment is stripped
                                    // lazily, so "a [x] b [y]" becomes "a  b ".
                                    message3 = message3.replaceAll("\\[.*?\\]", "");
                                }
                                msg = new SpannableString(message3);
                            } else {
                                // From API 24 the old and new IDs are wrapped in colored font
                                // tags, and newlines are converted before the expiry text is
                                // inserted.
                                String htmlMessage = message2.replace("@@@CURID@@@", "<font color='#e11a70'>" + curId + "</font>").replace("@@@NEWID@@@", "<font color='#f5c518'>" + newId + "</font>").replace("\n", "<br />").replace("@@@EXPIREMSG@@@", MyApplicationMain.getVodService().getExpireDate());
                                if (!activityRef.get().appConfig.loggedIn) {
                                    htmlMessage = htmlMessage.replaceAll("\\[.*?\\]", "");
                                }
                                msg = Html.fromHtml(htmlMessage, 63);
                            }
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(activityRef.get());
                        builder.setMessage(msg).setCancelable(false).setPositiveButton(activityRef.get().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int id) {
                                // Saving uses the text in the field at confirm time, then clears
                                // the access token and marks the service unauthenticated so the
                                // next start authorizes with the new ID.
                                MyApplicationMain.getVodService().setAuthId(editText.getText().toString());
                                MyApplicationMain.getVodService().setAccessToken("");
                                MyApplicationMain.getVodService().setAuthStatus(false);
                                // restart the app with the new ID
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(activityRef.get(), MainActivity.class);
                                        intent.addFlags(268468224);
                                        activityRef.get().startActivity(intent);
                                    }
                                }, 100);
                            }
                        }).setNegativeButton(activityRef.get().getString(R.string.no), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // This dismiss() belongs to the settings dialog, so answering no
                                // closes the settings as well as the alert.
                                dismiss();
                            }
                        });
                        AlertDialog alert = builder.create();
                        alert.show();
                        // Styling follows show() because the alert's window and buttons are only
                        // built when it is shown.
                        alert.getWindow().setBackgroundDrawableResource(R.color.black);
                        ((TextView) alert.findViewById(android.R.id.message)).setTextColor(activityRef.get().getColor(R.color.default_text_dark));
                        // -2 and -1 are the alert's negative and positive buttons, so both get the
                        // same text color, border and focus swap as the dialog's own buttons.
                        alert.getButton(-2).setTextColor(activityRef.get().getColor(R.color.default_text_dark));
                        alert.getButton(-1).setTextColor(activityRef.get().getColor(R.color.default_text_dark));
                        alert.getButton(-2).setBackgroundResource(R.drawable.button_border);
                        alert.getButton(-1).setBackgroundResource(R.drawable.button_border);
                        alert.getButton(-1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                            }
                        });
                        alert.getButton(-2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                            @Override
                            public void onFocusChange(View view, boolean hasFocus) {
                                view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                            }
                        });
                        // Focus starts on the negative button, so an accidental confirm on a
                        // remote does not change the ID.
                        alert.getButton(-2).requestFocus();
                    }
                });
                doneBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        view.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
                    }
                });
                // The expiry row is hidden on Ipbox devices and whenever the user is not logged
                // in; otherwise it shows the service's expiry date.
                if (activityRef.get().appConfig.isIpboxDevice() || !activityRef.get().appConfig.loggedIn) {
                    findViewById(R.id.layoutExpire).setVisibility(View.GONE);
                } else {
                    ((TextView) findViewById(R.id.tvExpire)).setText(activityRef.get().getString(R.string.expire) + " " + MyApplicationMain.getVodService().getExpireDate() + ".");
                    findViewById(R.id.layoutExpire).setVisibility(View.VISIBLE);
                }
                ((Button) findViewById(R.id.btnQRScan)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Starts a QR-only ZXing scan with the any-orientation capture activity
                        // and no beep; the scan result is delivered to the activity, not to this
                        // dialog.
                        IntentIntegrator integrator = new IntentIntegrator(activityRef.get());
                        integrator.setDesiredBarcodeFormats(new String[]{IntentIntegrator.QR_CODE});
                        integrator.setPrompt(activityRef.get().getString(R.string.scan_qr));
                        integrator.setCaptureActivity(AnyOrientationCaptureActivity.class);
                        integrator.setBeepEnabled(false);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    }
                });
                // Initial focus goes to the first spinner so remote navigation starts at the top
                // of the form.
                subtitleLangSpinner.requestFocus();
            }
        });
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Puts back the orientation saved in onShow, undoing the forced landscape.
                activityRef.get().setRequestedOrientation(savedOrientation);
                // Reloads history and favorites only when the showLL value stored now differs from
                // the one captured when the dialog opened.
                if (showLl != activityRef.get().appConfig.sharedPrefs.getBoolean("showLL", false)) {
                    activityRef.get().loadHistory();
                    activityRef.get().loadFavorites();
                }
            }
        });
    }

    /**
     * Used only by the cache spinner, where focus highlights the spinner's parent row through
     * highlightFocus and clearFocusHighlight.
     */
    private class FocusHighlightListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            if (hasFocus) {
                SettingsDialog.this.highlightFocus(view);
            } else {
                SettingsDialog.this.clearFocusHighlight(view);
            }
        }
    }
}
