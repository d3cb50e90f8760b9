/*
 * Shows an options dialog with a spinner for choosing a subtitle language and stores the choice in
 * the "jaltavan" shared preferences under "subtitle_lang". On each show it rebuilds the spinner
 * with Off and two language entries, selects the entry matching the stored value, and then
 * attaches the selection listener. That listener writes "" for position 0, "por" for 1 and "spa"
 * for 2. Focus on the spinner paints its parent with a white rectangle and plays the select
 * animation, and losing focus makes the parent transparent. Dismissing detaches the selection
 * listener; releasing the back, info or an unknown key dismisses the dialog.
 */
package app.ui;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.MainActivity;

public class SubtitleDialog extends Dialog{
    private final String tag = SubtitleDialog.class.getSimpleName();
    private Context context;
    private MainActivity activity;
    private Spinner subtitleSpinner;
    private static final int STAT_IDLE = 1;
    private static final int STAT_ACTION = 3;
    /**
     * Starts as STAT_IDLE and show() moves it to STAT_ACTION; nothing in this class sets it back.
     */
    private int state = STAT_IDLE;

    public SubtitleDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        // The context must be a MainActivity or this cast throws.
        activity = (MainActivity) context;
    }

    private void playSelectAnimation(View vw)
    {
        AnimatorSet anim = (AnimatorSet) AnimatorInflater.loadAnimator(context, R.animator.selectset);
        anim.setTarget(vw);
        anim.start();
    }

    /**
     * Highlights the view's parent, not the view, with the white selector background plus the
     * select animation; the parent must be a ViewGroup.
     */
    private void highlightItem(View view)
    {
        ViewGroup vg = (ViewGroup)view.getParent();
        vg.setBackground(context.getResources().getDrawable(R.drawable.white_rectangle_selector));
        playSelectAnimation(vg);
    }

    /**
     * Undoes highlightItem's background by making the parent transparent; no animation runs.
     */
    private void clearHighlight(View view)
    {
        ViewGroup vg = (ViewGroup)view.getParent();
        vg.setBackgroundColor(context.getResources().getColor(R.color.transparent));
    }

    private class SubtitleSelectListener implements AdapterView.OnItemSelectedListener
    {
        /**
         * Captures the spinner's position when the listener is created, after onShow has applied
         * the stored selection, so the first callback for that same position writes nothing.
         */
        private int selectedPosition = subtitleSpinner.getSelectedItemPosition();

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
        {
            // Only a change of position writes; reselecting the current entry is ignored.
            if (selectedPosition != position)
            {
                selectedPosition = position;
                SharedPreferences.Editor editor = activity.getSharedPreferences("jaltavan", 0).edit();
                String selectedLanguage = "";
                if (position != 0) {
                    // Mirrors the spinner entries: 0 gives "", 1 gives "por", 2 gives "spa", and
                    // any other position also gives "".
                    selectedLanguage = position == 1 ? "por" : position == 2 ? "spa" : "";
                }
                editor.putString("subtitle_lang", selectedLanguage);
                editor.commit();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent)
        {
        }
    }

    private class SubtitleFocusListener implements View.OnFocusChangeListener
    {
        @Override
        public void onFocusChange(View item, boolean hasFocus)
        {
            if (hasFocus)
            {
                highlightItem(item);
            }
            else
            {
                clearHighlight(item);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_live_options);

        this.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                String[] subtitleValues = new String[1];

                for (int i = 0; i < subtitleValues.length; i++)
                {
                    subtitleValues[i] = "Default";
                }
                // These three entries fix the positions that the restore step below and the
                // selection listener map to language codes.
                subtitleValues =
                        new String[]{"Off", activity.getString(R.string.lang_por), activity.getString(R.string.lang_spa)};

                subtitleSpinner = (Spinner)findViewById(R.id.live_option_subtitle_lang_spinner);
                ArrayAdapter subtitleSpinnerAdapter = new ArrayAdapter((Activity)context, R.layout.vod_spinner_style, subtitleValues);
                subtitleSpinner.setAdapter(subtitleSpinnerAdapter);
                subtitleSpinner.setOnFocusChangeListener(new SubtitleFocusListener());

                // The stored code picks the starting position; a value other than "", "por" or
                // "spa" makes no setSelection call.
                String persistedLang = activity.getSharedPreferences("jaltavan", 0).getString("subtitle_lang", "");

                if ("".equals(persistedLang)) {
                    subtitleSpinner.setSelection(0);
                } else if ("por".equals(persistedLang)) {
                    subtitleSpinner.setSelection(1);
                } else if ("spa".equals(persistedLang)) {
                    subtitleSpinner.setSelection(2);
                }

                // Attached only after the stored selection is applied, so restoring it is not
                // treated as a new choice.
                subtitleSpinner.setOnItemSelectedListener(new SubtitleSelectListener());
                subtitleSpinner.requestFocusFromTouch();

                // Once show() has set STAT_ACTION, the spinner's row is highlighted and given
                // focus.
                if (state == STAT_ACTION)
                {
                    highlightItem(subtitleSpinner);
                    subtitleSpinner.requestFocus();
                }
            }
        });


        this.setOnDismissListener(new DialogInterface.OnDismissListener()
        {
            @Override
            public void onDismiss(DialogInterface dialog)
            {
                // Detaching the listener stops selection callbacks from writing preferences after
                // dismissal; onShow attaches a new one next time.
                subtitleSpinner.setOnItemSelectedListener(null);
            }
        });
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        if ((keyCode == KeyEvent.KEYCODE_UNKNOWN)
                || (keyCode == KeyEvent.KEYCODE_BACK)
                || (keyCode == KeyEvent.KEYCODE_INFO))
        {
            this.dismiss();
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void show()
    {
        super.show();
        // Set after super.show(); the show listener reads it to decide whether to highlight and
        // focus the spinner.
        state = STAT_ACTION;
    }
}
