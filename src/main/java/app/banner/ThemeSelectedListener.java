/*
 * Asks for a restart when the theme spinner moves away from its starting position. initialItem
 * holds the position at construction. The restart listeners set initialItem to the new choice, and
 * the revert listeners move the spinner back to it, so the callback that follows shows no second
 * prompt. The current theme decides which listener pair is used and how the prompt is coloured;
 * both pairs save the choice the same way.
 */
package app.banner;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.R;

class ThemeSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsShowListener settingsShowListener;

    /**
     * Shared with the restart and revert listeners, which set and read it directly.
     */
    int initialItem;

    ThemeSelectedListener(SettingsShowListener settingsShowListener) {
        this.settingsShowListener = settingsShowListener;
        initialItem = settingsShowListener.settingsDialog.themeSpinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // A callback for the position already held, such as the one that follows a revert, does
        // nothing.
        if (initialItem != i) {
            if (IptvAuthManager.isDarkTheme()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsShowListener.settingsDialog.context);
                // setCancelable(false) keeps back and outside touches from closing the prompt, so
                // the spinner ends either reverted by No or saved by Yes.
                builder.setMessage(settingsShowListener.settingsDialog.context.getString(R.string.app_restart))
                        .setCancelable(false)
                        .setPositiveButton(settingsShowListener.settingsDialog.context.getString(R.string.yes), new DarkThemeRestartListener(ThemeSelectedListener.this, i))
                        .setNegativeButton(settingsShowListener.settingsDialog.context.getString(R.string.no), new DarkThemeRevertListener(ThemeSelectedListener.this));
                AlertDialog alert = builder.create();
                // The window, message view and buttons are only available after show(), so all
                // styling below follows it.
                alert.show();
                alert.getWindow().setBackgroundDrawableResource(R.color.alert_background_dark);
                TextView alertMessageTextView = (TextView) alert.findViewById(android.R.id.message);
                // 0xb0ffffff is ARGB white with alpha 0xb0, a partly transparent white set on the
                // dark alert background.
                alertMessageTextView.setTextColor(0xb0ffffff);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(0xb0ffffff);
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xb0ffffff);
                // Focused buttons get the selector drawable and unfocused ones a transparent
                // background, marking the current choice during key navigation.
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);
                    }
                });
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);
                    }
                });
            }else{
                // The bright branch keeps the default window and message look and only recolours
                // and highlights the buttons.
                AlertDialog.Builder builder = new AlertDialog.Builder(settingsShowListener.settingsDialog.context);
                builder.setMessage(settingsShowListener.settingsDialog.context.getString(R.string.app_restart))
                        .setCancelable(false)
                        .setPositiveButton(settingsShowListener.settingsDialog.context.getString(R.string.yes), new BrightThemeRestartListener(ThemeSelectedListener.this, i))
                        .setNegativeButton(settingsShowListener.settingsDialog.context.getString(R.string.no), new BrightThemeRevertListener(ThemeSelectedListener.this));
                AlertDialog alert = builder.create();
                alert.show();
                // Context.getColor(int) needs API level 23 or higher, as in the other prompts that
                // use it.
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(settingsShowListener.settingsDialog.context.getColor(R.color.default_text));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(settingsShowListener.settingsDialog.context.getColor(R.color.default_text));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);
                    }
                });
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);
                    }
                });
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
