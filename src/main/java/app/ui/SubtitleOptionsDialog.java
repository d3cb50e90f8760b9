/*
 * Offers three spinners for subtitle language, size and color, preselects each from stored
 * preferences and writes changes back at once. onCreate builds the language labels, and the show
 * listener it registers builds the size and color labels, wires all three spinners and attaches
 * their listeners. Size and color changes commit the preference and call
 * playActivity.applySubtitleStyle. A language change either stores a code, reloads subtitles and
 * closes the dialog, or opens a file browser for .srt files. Each spinner position maps to a fixed
 * preference string, so label arrays, preselection chains and switch statements must keep the same
 * order.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AuthManager;
import com.jaltavan.vodauth.PlayActivity;

import java.io.File;

public class SubtitleOptionsDialog extends Dialog {
    private final String logTag = SubtitleOptionsDialog.class.getSimpleName();
    private Context context;

    /**
     * The constructor casts the context to this type, so the dialog can only be created from a
     * PlayActivity.
     */
    private PlayActivity playActivity;
    /**
     * Starts at 1; show sets it to 3 after super.show(), and the show listener requests focus for
     * the language spinner only when it reads 3.
     */
    private int focusMode;
    Spinner subtitleSizeSpinner;
    Spinner subtitleColorSpinner;
    /**
     * Display labels whose indices are the spinner positions that the listeners turn into stored
     * codes.
     */
    String[] langOptions;
    String[] sizeOptions;
    String[] colorOptions;

 private Spinner subtitleLangSpinner;


    public SubtitleOptionsDialog(Context context) {
        super(context, R.style.MyDialog);
        this.focusMode = 1;
        this.context = context;
        this.playActivity = (PlayActivity)context;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.vod_dialog_live_options);
        // Nine labels: position 0 means off and position 8 means import from a file. Both the show
        // listener's preselection and SubtitleLangListener depend on this order.
        this.langOptions = new String[9];
        this.langOptions[0] = this.context.getString(R.string.lang_off);
        this.langOptions[1] = this.context.getString(R.string.lang_por);
        this.langOptions[2] = this.context.getString(R.string.lang_por2);
        this.langOptions[3] = this.context.getString(R.string.lang_spa);
        this.langOptions[4] = this.context.getString(R.string.lang_eng);
        this.langOptions[5] = this.context.getString(R.string.lang_chi);
        this.langOptions[6] = this.context.getString(R.string.lang_jpn);
        this.langOptions[7] = this.context.getString(R.string.lang_kor);
        this.langOptions[8] = this.context.getString(R.string.lang_import);


        this.setOnShowListener(new OnShowListener() {
            public void onShow(DialogInterface dialog) {
                String logTag = SubtitleOptionsDialog.this.logTag;
                String[] defaults = new String[1];

                for(int i = 0; i < defaults.length; ++i) {
                    defaults[i] = "Default";
                }

                    subtitleLangSpinner = (Spinner)findViewById(R.id.live_option_subtitle_lang_spinner);
                    ArrayAdapter<String> mAdapterSpinner = new ArrayAdapter<>((Activity)SubtitleOptionsDialog.this.context, R.layout.vod_spinner_style, SubtitleOptionsDialog.this.langOptions);

                    subtitleLangSpinner.setAdapter(mAdapterSpinner);


                    // An empty or missing code selects position 0. An unknown code matches no
                    // branch and leaves the spinner where the adapter put it. Example: stored
                    // "jpn" selects position 6.
                    String lang = AuthManager.sharedPrefs.getString("subtitle_lang", "");
                    if( "".equals(lang) ) {
                        subtitleLangSpinner.setSelection(0);
                    }
                    else if( "por".equals(lang) ) {
                        subtitleLangSpinner.setSelection(1);
                    }
                    else if( "por2".equals(lang) ) {
                        subtitleLangSpinner.setSelection(2);
                    }
                    else if( "spa".equals(lang) ) {
                        subtitleLangSpinner.setSelection(3);
                    }
                    else if( "eng".equals(lang) ) {
                        subtitleLangSpinner.setSelection(4);
                    }
                    else if( "chi".equals(lang) ) {
                        subtitleLangSpinner.setSelection(5);
                    }
                    else if( "jpn".equals(lang) ) {
                        subtitleLangSpinner.setSelection(6);
                    }
                    else if( "kor".equals(lang) ) {
                        subtitleLangSpinner.setSelection(7);
                    }
                    else if( "file".equals(lang) ) {
                        subtitleLangSpinner.setSelection(8);
                    }
                    // The listener is created after setSelection and captures that position. The
                    // spinner's callback for its initial selection therefore matches the baseline
                    // and neither reloads subtitles nor closes the dialog.
                    subtitleLangSpinner.setOnItemSelectedListener(new SubtitleLangListener());
                    // requestFocusFromTouch gives the spinner focus even in touch mode, so key
                    // navigation starts on the language row.
                    subtitleLangSpinner.requestFocusFromTouch();



                // Size labels run from biggest to smallest. Positions 0 to 3 pair with the codes
                // bigger, big, normal and small in both the preselection and the listener.
                sizeOptions = new String[4];
                sizeOptions[0] = playActivity.getString(R.string.subtitle_size_bigger);
                sizeOptions[1] = playActivity.getString(R.string.subtitle_size_big);
                sizeOptions[2] = playActivity.getString(R.string.subtitle_size_normal);
                sizeOptions[3] = playActivity.getString(R.string.subtitle_size_small);

                subtitleSizeSpinner = (Spinner)findViewById(R.id.live_option_subtitle_size_spinner);
                ArrayAdapter<String> mAdapterSizeSpinner = new ArrayAdapter<>((Activity)SubtitleOptionsDialog.this.context, R.layout.vod_spinner_style, SubtitleOptionsDialog.this.sizeOptions);

                subtitleSizeSpinner.setAdapter(mAdapterSizeSpinner);

                // With nothing stored, the default "normal" selects position 2.
                String size = AuthManager.sharedPrefs.getString("subtitle_size", "normal");
                if( "bigger".equals(size) ) {
                    subtitleSizeSpinner.setSelection(0);
                }
                else if( "big".equals(size) ) {
                    subtitleSizeSpinner.setSelection(1);
                }
                else if( "normal".equals(size) ) {
                    subtitleSizeSpinner.setSelection(2);
                }
                else if( "small".equals(size) ) {
                    subtitleSizeSpinner.setSelection(3);
                }

                // Unlike the language listener, this one has no baseline check. The spinner's
                // callback for its initial selection also lands here and writes the matching code
                // again. If the stored size were an unknown code, the spinner stays at 0 and that
                // first callback stores "bigger".
                subtitleSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        switch( pos )
                        {
                            case 0:
                                AuthManager.prefsEditor.putString("subtitle_size", "bigger");
                                break;

                            case 1:
                                AuthManager.prefsEditor.putString("subtitle_size", "big");
                                break;

                            case 2:
                                AuthManager.prefsEditor.putString("subtitle_size", "normal");
                                break;

                            case 3:
                                AuthManager.prefsEditor.putString("subtitle_size", "small");
                                break;

                        }

                        // commit writes synchronously, so the preference is stored before
                        // applySubtitleStyle is called.
                        AuthManager.prefsEditor.commit();
                        playActivity.applySubtitleStyle();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });


                colorOptions = new String[2];
                colorOptions[0] = playActivity.getString(R.string.subtitle_color_yellow);
                colorOptions[1] = playActivity.getString(R.string.subtitle_color_white);

                subtitleColorSpinner = (Spinner)findViewById(R.id.live_option_subtitle_color_spinner);
                ArrayAdapter<String> mAdapterColorSpinner = new ArrayAdapter<>((Activity)SubtitleOptionsDialog.this.context, R.layout.vod_spinner_style, SubtitleOptionsDialog.this.colorOptions);

                subtitleColorSpinner.setAdapter(mAdapterColorSpinner);
                // With nothing stored, the default "yellow" selects position 0, and "white"
                // selects 1.
                String color = AuthManager.sharedPrefs.getString("subtitle_color", "yellow");
                if( "yellow".equals(color) ) {
                    subtitleColorSpinner.setSelection(0);
                }
                else if( "white".equals(color) ) {
                    subtitleColorSpinner.setSelection(1);
                }

                // Like the size listener, this runs for the initial selection too and rewrites the
                // color code before reapplying the style.
                subtitleColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        switch( pos )
                        {

                            case 0:
                                AuthManager.prefsEditor.putString("subtitle_color", "yellow");
                                break;

                            case 1:
                                AuthManager.prefsEditor.putString("subtitle_color", "white");
                                break;

                        }

                        AuthManager.prefsEditor.commit();
                        playActivity.applySubtitleStyle();

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // focusMode is 3 only after show has run, so the focus request is skipped
                // otherwise.
                if (SubtitleOptionsDialog.this.focusMode == 3) {
                        subtitleLangSpinner.requestFocus();

                }

            }
        });
        // Detaching the language listener stops selection callbacks after closing from reloading
        // subtitles or opening the file browser. Each show attaches a new listener with a fresh
        // baseline.
        this.setOnDismissListener(new OnDismissListener() {
            public void onDismiss(DialogInterface dialog) {
                String logTag = SubtitleOptionsDialog.this.logTag;
                subtitleLangSpinner.setOnItemSelectedListener((AdapterView.OnItemSelectedListener)null);
            }
        });
    }

    /**
     * Releasing Back, Info or an unknown key dismisses the dialog before the default handling
     * runs; other keys get only the default handling.
     */
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        StringBuilder sb = new StringBuilder();
        sb.append("KeyCode: ").append(keyCode);
        if (keyCode != KeyEvent.KEYCODE_UNKNOWN && keyCode != KeyEvent.KEYCODE_BACK && keyCode != KeyEvent.KEYCODE_INFO) {
            return super.onKeyUp(keyCode, event);
        } else {
            this.dismiss();
            return super.onKeyUp(keyCode, event);
        }
    }


    /**
     * super.show() runs first, then focusMode becomes 3 for the show listener's focus check.
     */
    public void show() {
        super.show();
        this.focusMode = 3;

    }

    /**
     * Handles language picks. A callback for the position already held is ignored; any other
     * position is mapped to a stored code, or the last entry opens a file browser.
     */
    private class SubtitleLangListener implements AdapterView.OnItemSelectedListener {
        private int selectedPosition;

        private SubtitleLangListener() {
            // The baseline is read when the listener is created, right after setSelection.
            // Example: stored "spa" gives baseline 3, so the initial callback for 3 is ignored,
            // while a later pick of 4 stores "eng".
            this.selectedPosition = subtitleLangSpinner.getSelectedItemPosition();
        }

        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            if (this.selectedPosition != pos) {
                this.selectedPosition = pos;
                // Position 0 matches no case and keeps the empty code, which the show listener
                // reads back as off.
                String lang = "";
                switch( pos ) {

                    case 1:
                        lang = "por";
                        break;

                    case 2:
                        lang = "por2";
                        break;

                    case 3:
                        lang = "spa";
                        break;

                    case 4:
                        lang = "eng";
                        break;

                    case 5:
                        lang = "chi";
                        break;

                    case 6:
                        lang = "jpn";
                        break;

                    case 7:
                        lang = "kor";
                        break;

                    case 8:

                        lang = "file";
                        break;

                }



                // the last entry lets the user pick a local .srt file
                if (pos == 8) {
                    // The browser starts at a folder under the external storage root and lists
                    // .srt files. Choosing one loads it into the player and closes this dialog.
                    // This path writes no subtitle_lang preference, so the next show preselects
                    // the language stored before.
                    File sdDefault = new File(Environment.getExternalStorageDirectory() + "//DIR//");
                    playActivity.hiPlayerConfig = new FileBrowserDialog(playActivity, sdDefault, ".srt");
                    playActivity.hiPlayerConfig.addFileClickListener(new FileBrowserDialog.FileClickListener() {
                        public void onFileSelected(File file) {

                            playActivity.loadSubtitleFile(file.toString());
                            dismiss();
                        }
                    });
                    playActivity.hiPlayerConfig.showDialog();
                } else {
                    this.selectedPosition = pos;
                    // For position 4 the toast joins the subtitle label, " : " and langOptions[4].
                    Toast.makeText(playActivity, SubtitleOptionsDialog.this.playActivity.getString(R.string.subtitle) + " : " + langOptions[pos], Toast.LENGTH_SHORT).show();

                    // The code is committed synchronously before loadSubtitles is called. dismiss
                    // then closes the dialog, and the dismiss listener detaches this listener.
                    AuthManager.prefsEditor.putString("subtitle_lang", lang);
                    AuthManager.prefsEditor.commit();

                    playActivity.loadSubtitles();
                    dismiss();
                }
            }

        }

        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
