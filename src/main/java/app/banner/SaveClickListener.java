/*
 * Reacts to the settings Save button by asking whether to save the entered id and restart the app.
 * It keeps the code field so SaveConfirmListener can read its text when Yes is pressed.
 * SaveCancelListener closes the settings dialog on No. The prompt is not cancelable, so back or an
 * outside touch cannot close it and one of the two buttons must be chosen.
 */
package app.banner;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;

class SaveClickListener implements View.OnClickListener {

    final SettingsShowListener settingsShowListener;
    final EditText pinText;

    SaveClickListener(SettingsShowListener settingsShowListener, EditText pinText) {
        this.settingsShowListener = settingsShowListener;
        this.pinText = pinText;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(settingsShowListener.settingsDialog.context);
        builder.setMessage(settingsShowListener.settingsDialog.context.getString(R.string.save_id_and_app_restart))
                .setCancelable(false)
                .setPositiveButton(settingsShowListener.settingsDialog.context.getString(R.string.yes), new SaveConfirmListener(SaveClickListener.this))
                .setNegativeButton(settingsShowListener.settingsDialog.context.getString(R.string.no), new SaveCancelListener(SaveClickListener.this));
        AlertDialog alert = builder.create();
        // The window, message view and buttons exist only after show(), so every styling call
        // below has to come after it.
        alert.show();
        alert.getWindow().setBackgroundDrawableResource(R.color.black);
        TextView alertMessageTextView = (TextView) alert.findViewById(android.R.id.message);
        alertMessageTextView.setTextColor(settingsShowListener.settingsDialog.context.getColor(R.color.default_text_dark));
        // -2 and -1 are the values of DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE, the No
        // and Yes buttons.
        alert.getButton(-2).setTextColor(settingsShowListener.settingsDialog.context.getColor(R.color.default_text_dark));
        alert.getButton(-1).setTextColor(settingsShowListener.settingsDialog.context.getColor(R.color.default_text_dark));
        alert.getButton(-2).setBackgroundResource(R.drawable.button_border);
        alert.getButton(-1).setBackgroundResource(R.drawable.button_border);
        // Swapping the background on focus marks which button is current during key navigation.
        alert.getButton(-1).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
            }
        });
        alert.getButton(-2).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
            }
        });
        // Initial focus goes to No, so pressing select straight away closes the dialog instead of
        // restarting.
        alert.getButton(-2).requestFocus();
    }
}
