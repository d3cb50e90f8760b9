/*
 * Shows the playback options dialog for a PlayActivity. It offers five spinners: audio track,
 * subtitle language, subtitle size, subtitle color and prebuffer. The activity calls
 * clearAudioTracks, then addAudioTrack for each track, and the onShow listener turns that list
 * into the audio spinner's labels, so tracks must be registered before the dialog is shown. On
 * each show, the subtitle and prebuffer spinners are positioned from stored AuthManager
 * preferences. Each pick is written back through prefsEditor and passed to the activity through
 * selectTrack, loadSubtitles, loadSubtitleFile, applySubtitleStyle or its bufferLimit field.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AuthManager;
import com.jaltavan.vodauth.PlayActivity;
import app.ui.FileBrowserDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class LiveOptionsDialog extends Dialog {
    Spinner audioLangSpinner;
    Spinner subtitleLangSpinner;
    Spinner subtitleSizeSpinner;
    Spinner subtitleColorSpinner;
    Spinner prebufferSpinner;
    String[] subtitleLangs;
    String[] subtitleSizes;
    String[] subtitleColors;
    String[] prebufferOptions;
    /**
     * This starting array is replaced in onShow by one sized to the current track list, or by a
     * single placeholder entry.
     */
    String[] audioTrackLabels = new String[10];
    /**
     * Holds at most 10 entries because addAudioTrack stops adding at that size. A spinner position
     * is an index into this list.
     */
    ArrayList<AudioTrack> audioTracks = new ArrayList<>();
    /**
     * Index into audioTracks that the spinner shows first. It is set by clearAudioTracks and
     * updated when the user picks a track.
     */
    int selectedAudioTrack = 0;
    private WeakReference<PlayActivity> activityRef;

    public LiveOptionsDialog(PlayActivity activity) {
        super(activity, R.style.MyDialog);
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Calls beyond the tenth track are dropped without notice. For example, the 11th call leaves
     * the list at 10 entries.
     */
    public void addAudioTrack(int groupIndex, int trackIndex, String language) {
        if (audioTracks.size() < 10) {
            audioTracks.add(new AudioTrack(groupIndex, trackIndex, language));
        }
    }

    /**
     * Empties the list and records which index should appear selected. addAudioTrack calls must
     * follow it for the new tracks.
     */
    public void clearAudioTracks(int selected) {
        audioTracks.clear();
        selectedAudioTrack = selected;
    }

    /**
     * Pairs the group and track indices that selectTrack needs with the text shown in the spinner.
     */
    class AudioTrack {
        int groupIndex;
        int trackIndex;
        String label;

        AudioTrack(int groupIndex, int trackIndex, String language) {
            this.groupIndex = groupIndex;
            this.trackIndex = trackIndex;

            // The codes "pt", "es" and "en" get a language name, and any other code gets the
            // generic audio string. language must be non-null because equals is called on it.
            // Example: group 2, track 0, code "es" gives the Spanish string followed by " (2,0)".
            if (language.equals("pt")) {
                label = activityRef.get().getString(R.string.lang_por) + " (" + groupIndex + "," + trackIndex + ")";
            } else if (language.equals("es")) {
                label = activityRef.get().getString(R.string.lang_spa) + " (" + groupIndex + "," + trackIndex + ")";
            } else if (language.equals("en")) {
                label = activityRef.get().getString(R.string.lang_eng) + " (" + groupIndex + "," + trackIndex + ")";
            } else {
                label = activityRef.get().getString(R.string.audio) + " (" + groupIndex + "," + trackIndex + ")";
            }
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_liveoption_dark);

        audioLangSpinner = (Spinner) findViewById(R.id.option_audio_lang_spinner);
        // Positions 0 to 8 here must stay aligned with both the stored-code lookup and the switch
        // in the subtitle listener. Position 0 turns subtitles off and position 8 imports a file,
        // so reordering entries means changing all three places.
        subtitleLangs = new String[9];
        subtitleLangs[0] = activityRef.get().getString(R.string.lang_off);
        subtitleLangs[1] = activityRef.get().getString(R.string.lang_por);
        subtitleLangs[2] = activityRef.get().getString(R.string.lang_por2);
        subtitleLangs[3] = activityRef.get().getString(R.string.lang_spa);
        subtitleLangs[4] = activityRef.get().getString(R.string.lang_eng);
        subtitleLangs[5] = activityRef.get().getString(R.string.lang_chi);
        subtitleLangs[6] = activityRef.get().getString(R.string.lang_jpn);
        subtitleLangs[7] = activityRef.get().getString(R.string.lang_kor);
        subtitleLangs[8] = activityRef.get().getString(R.string.lang_import);
        // Everything else is rebuilt on each show, so the spinners reflect the tracks registered
        // since the last showing and the current stored preferences.
        setOnShowListener(new OnShowListener() {
            @Override public void onShow(DialogInterface dialog) {

                if (audioTracks.size() > 0)  {
                    audioTrackLabels = new String[audioTracks.size()];
                    for (int i = 0; i < audioTracks.size(); i++) {
                        audioTrackLabels[i] = audioTracks.get(i).label;
                    }
                    ArrayAdapter<String> audioLangAdapter = new ArrayAdapter<String>(activityRef.get(), R.layout.spinner_style_dark, audioTrackLabels);
                    audioLangSpinner.setAdapter(audioLangAdapter);
                    // An out-of-range stored index leaves the spinner at position 0.
                    if (selectedAudioTrack < audioTracks.size()) {
                        audioLangSpinner.setSelection(selectedAudioTrack);
                    }
                    audioLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                        // Captured when the listener is created, which is after setSelection, so
                        // it equals the shown position. The Spinner's callback for its initial
                        // selection therefore matches and is ignored. Example: the shown position
                        // is 1, the callback with 1 is skipped, then the user picks 0 and
                        // selectTrack gets track 0's indices.
                        int selected = audioLangSpinner.getSelectedItemPosition();
                        @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                            if (selected != position) {
                                selected = position;

                                selectedAudioTrack = position;
                                // The activity's audioTrackIndex and secondaryIndex are updated
                                // before selectTrack is called with the same pair.
                                activityRef.get().audioTrackIndex = audioTracks.get(position).groupIndex;
                                activityRef.get().secondaryIndex = audioTracks.get(position).trackIndex;

                                activityRef.get().selectTrack(audioTracks.get(position).groupIndex, audioTracks.get(position).trackIndex);
                            }

                        }
                        @Override public void onNothingSelected(AdapterView<?> adapterView) {
                        }
                    });
                } else {
                    // With no tracks, a single "not available" entry is shown and no listener is
                    // attached.
                    audioTrackLabels = new String[1];
                    audioTrackLabels[0] = activityRef.get().getString(R.string.not_available);
                    ArrayAdapter<String> subtitleLangAdapter = new ArrayAdapter<String>(activityRef.get(), R.layout.spinner_style_dark, audioTrackLabels);
                    audioLangSpinner.setAdapter(subtitleLangAdapter);
                }
                // Enabled only with two or more tracks; a single real track is shown but cannot be
                // changed.
                if (audioTracks.size() > 1) {
                    audioLangSpinner.setEnabled(true);
                    audioLangSpinner.setFocusable(true);
                } else {
                    audioLangSpinner.setEnabled(false);
                    audioLangSpinner.setFocusable(false);
                }

                // Subtitle Language
                subtitleLangSpinner = (Spinner) findViewById(R.id.option_subtitle_lang_spinner);
                ArrayAdapter<String> subtitleLangAdapter = new ArrayAdapter<String>(activityRef.get(), R.layout.spinner_style_dark, subtitleLangs);
                subtitleLangSpinner.setAdapter(subtitleLangAdapter);
                // Maps stored codes to positions, with the empty string meaning off at position 0.
                // An unrecognised code calls no setSelection and leaves the spinner's default
                // position.
                String saveSubtitleLang = AuthManager.sharedPrefs.getString("subtitle_lang", "");
                if ("".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(0);
                } else if ("por".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(1);
                } else if ("por2".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(2);
                } else if ("spa".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(3);
                } else if ("eng".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(4);
                } else if ("chi".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(5);
                } else if ("jpn".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(6);
                } else if ("kor".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(7);
                } else if ("file".equals(saveSubtitleLang)) {
                    subtitleLangSpinner.setSelection(8);
                }

                subtitleLangSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    // Same guard as the audio listener: the callback for the position already
                    // shown does nothing.
                    int selected = subtitleLangSpinner.getSelectedItemPosition();
                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if (selected != position) {
                            // Stays empty for position 0, so choosing off stores "", which the
                            // lookup above maps back to position 0.
                            String saveLangCode = "";
                            switch (position) {
                                case 1:
                                    saveLangCode = "por";
                                    break;

                                case 2:
                                    saveLangCode = "por2";
                                    break;

                                case 3:
                                    saveLangCode = "spa";
                                    break;

                                case 4:
                                    saveLangCode = "eng";
                                    break;

                                case 5:
                                    saveLangCode = "chi";
                                    break;

                                case 6:
                                    saveLangCode = "jpn";
                                    break;

                                case 7:
                                    saveLangCode = "kor";
                                    break;

                                case 8:
                                    saveLangCode = "file";
                                    break;

                                default:
                                    break;
                            }

                            // The file branch opens a browser filtered to ".srt". It neither
                            // stores "file" nor updates selected. Choosing a file passes its path
                            // to loadSubtitleFile and closes this dialog.
                            if (position == 8) {
                                // select subtitle file
                                File file = new File(Environment.getExternalStorageDirectory() + "//DIR//");
                                // The browser dialog is kept in the activity's hiPlayerConfig
                                // field. Its click listener is attached before showDialog is
                                // called.
                                activityRef.get().hiPlayerConfig = new FileBrowserDialog(activityRef.get(), file, ".srt");
                                activityRef.get().hiPlayerConfig.addFileClickListener(new FileBrowserDialog.FileClickListener() {
                                    @Override public void onFileSelected(File file) {
                                        activityRef.get().loadSubtitleFile(file.toString());
                                        dismiss();
                                    }
                                });
                                activityRef.get().hiPlayerConfig.showDialog();
                            } else {
                                // selected is updated first, so a repeated callback for this
                                // position is ignored.
                                selected = position;

                                Toast.makeText(activityRef.get(), activityRef.get().getString(R.string.subtitle) + " : " + subtitleLangs[position],
                                        Toast.LENGTH_SHORT).show();

                                AuthManager.prefsEditor.putString("subtitle_lang", saveLangCode);
                                // commit() writes synchronously, so the new code is stored before
                                // loadSubtitles runs and before the dialog closes.
                                AuthManager.prefsEditor.commit();

                                activityRef.get().loadSubtitles();
                                dismiss();
                            }
                        }
                    }
                    @Override public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                // Subtitle Size
                subtitleSizes = new String[4];
                // The order bigger, big, normal, small matches both the lookup and the switch
                // below. Position n corresponds to the nth stored code.
                subtitleSizes[0] = activityRef.get().getString(R.string.subtitle_size_bigger);
                subtitleSizes[1] = activityRef.get().getString(R.string.subtitle_size_big);
                subtitleSizes[2] = activityRef.get().getString(R.string.subtitle_size_normal);
                subtitleSizes[3] = activityRef.get().getString(R.string.subtitle_size_small);

                subtitleSizeSpinner = (Spinner) findViewById(R.id.option_subtitle_size_spinner);
                ArrayAdapter<String> subtitleSizeAdapter = new ArrayAdapter<String>(activityRef.get(),
                        R.layout.spinner_style_dark, subtitleSizes);
                subtitleSizeSpinner.setAdapter(subtitleSizeAdapter);
                // With nothing stored, "normal" selects position 2.
                String saveSubtitleSize = AuthManager.sharedPrefs.getString("subtitle_size", "normal");
                if ("bigger".equals(saveSubtitleSize)) {
                    subtitleSizeSpinner.setSelection(0);
                } else if ("big".equals(saveSubtitleSize)) {
                    subtitleSizeSpinner.setSelection(1);
                } else if ("normal".equals(saveSubtitleSize)) {
                    subtitleSizeSpinner.setSelection(2);
                } else if ("small".equals(saveSubtitleSize)) {
                    subtitleSizeSpinner.setSelection(3);
                }

                // This listener has no previous-position check. The Spinner's callback for its
                // initial selection also rewrites the stored size and calls applySubtitleStyle
                // each time the dialog is shown.
                subtitleSizeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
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
                            default:
                                break;
                        }

                        // The value is committed before applySubtitleStyle runs.
                        AuthManager.prefsEditor.commit();

                        activityRef.get().applySubtitleStyle();
                    }

                    @Override public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });


                // Subtitle Color
                subtitleColors = new String[2];
                subtitleColors[0] = activityRef.get().getString(R.string.subtitle_color_yellow);
                subtitleColors[1] = activityRef.get().getString(R.string.subtitle_color_white);

                subtitleColorSpinner = (Spinner) findViewById(R.id.option_subtitle_color_spinner);
                ArrayAdapter<String> subtitleColorAdapter = new ArrayAdapter<String>(activityRef.get(),
                        R.layout.spinner_style_dark, subtitleColors);
                subtitleColorSpinner.setAdapter(subtitleColorAdapter);
                // Defaults to "yellow", which is position 0. Any other unknown value also leaves
                // position 0.
                String saveSubtitleColor = AuthManager.sharedPrefs.getString("subtitle_color", "yellow");
                if ("yellow".equals(saveSubtitleColor)) {
                    subtitleColorSpinner.setSelection(0);
                } else if ("white".equals(saveSubtitleColor)) {
                    subtitleColorSpinner.setSelection(1);
                }

                // Like the size listener, it runs for the initial selection as well as for user
                // picks, committing and reapplying the style each time.
                subtitleColorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        switch (position) {
                            case 0:
                                AuthManager.prefsEditor.putString("subtitle_color", "yellow");
                                break;

                            case 1:
                                AuthManager.prefsEditor.putString("subtitle_color", "white");
                                break;
                            default:
                                break;
                        }

                        AuthManager.prefsEditor.commit();
                        activityRef.get().applySubtitleStyle();
                    }

                    @Override public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

                // Labels for the stored vod_prebuffer integers 50 to 100 in steps of 10. Position
                // n corresponds to the value 50 + 10·n.
                prebufferOptions = new String[6];
                prebufferOptions[0] = "50";
                prebufferOptions[1] = "60";
                prebufferOptions[2] = "70";
                prebufferOptions[3] = "80";
                prebufferOptions[4] = "90";
                prebufferOptions[5] = "100";

                prebufferSpinner = (Spinner) findViewById(R.id.option_prebuffer_spinner);
                ArrayAdapter<String> prebufferAdapter = new ArrayAdapter<String>(activityRef.get(),
                        R.layout.spinner_style_dark, prebufferOptions);
                prebufferSpinner.setAdapter(prebufferAdapter);

                // Defaults to 100, which is position 5. A stored value outside the six choices
                // calls no setSelection, and the spinner stays on its first entry.
                int preBuffer = AuthManager.sharedPrefs.getInt("vod_prebuffer", 100);
                if (preBuffer == 50) {
                    prebufferSpinner.setSelection(0);
                } else if (preBuffer == 60) {
                    prebufferSpinner.setSelection(1);
                } else if (preBuffer == 70) {
                    prebufferSpinner.setSelection(2);
                } else if (preBuffer == 80) {
                    prebufferSpinner.setSelection(3);
                } else if (preBuffer == 90) {
                    prebufferSpinner.setSelection(4);
                } else if (preBuffer == 100) {
                    prebufferSpinner.setSelection(5);
                }
                prebufferSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The preference gets the chosen value and bufferLimit gets that value
                        // times 1000. For example, position 2 stores 70 and sets bufferLimit to
                        // 70000.
                        switch (position) {
                            case 0:
                                AuthManager.prefsEditor.putInt("vod_prebuffer", 50);
                                activityRef.get().bufferLimit = 50000;
                                break;

                            case 1:
                                AuthManager.prefsEditor.putInt("vod_prebuffer", 60);
                                activityRef.get().bufferLimit = 60000;
                                break;

                            case 2:
                                AuthManager.prefsEditor.putInt("vod_prebuffer", 70);
                                activityRef.get().bufferLimit = 70000;
                                break;

                            case 3:
                                AuthManager.prefsEditor.putInt("vod_prebuffer", 80);
                                activityRef.get().bufferLimit = 80000;
                                break;

                            case 4:
                                AuthManager.prefsEditor.putInt("vod_prebuffer", 90);
                                activityRef.get().bufferLimit = 90000;
                                break;

                            case 5:
                                AuthManager.prefsEditor.putInt("vod_prebuffer", 100);
                                activityRef.get().bufferLimit = 100000;
                                break;
                            default:
                                break;
                        }

                        // The activity's bufferLimit is set directly, so after committing, unlike
                        // the subtitle spinners, nothing else on the activity is called.
                        AuthManager.prefsEditor.commit();
                    }

                    @Override public void onNothingSelected(AdapterView<?> adapterView) {
                    }
                });

            }
        });
    }
}
