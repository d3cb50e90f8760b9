/*
 * Shows a yes/no prompt and reports the answer through Listener: true for yes, false for no. Both
 * buttons follow the same flow. If the checkbox is ticked, they first write 3 under
 * buffer_size_ask through the shared AuthManager.prefsEditor and commit it. They then dismiss the
 * dialog and call back. Focus listeners restyle whichever button is selected, and the no button
 * takes focus each time the dialog is shown.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AuthManager;
import com.jaltavan.vodauth.PlayActivity;

import java.lang.ref.WeakReference;

public class BufferAskDialog extends Dialog {
    /**
     * Held weakly so the dialog does not keep the activity alive. Every handler calls get()
     * without a null check, so they assume the activity still exists while the dialog is on
     * screen.
     */
    private WeakReference<PlayActivity> activityRef;
    Button noButton;
    Button yesButton;
    private Listener callback;

    public BufferAskDialog(PlayActivity activity, Listener listener) {
        super(activity, R.style.SettingDialog);
        activityRef = new WeakReference<>(activity);
        callback = listener;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_bufferask);
        noButton = (Button) findViewById(R.id.no);
        yesButton = (Button) findViewById(R.id.yes);
        noButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The checkbox is looked up on each click, so its state is read at the moment of
                // the press. Preferences are written only when it is ticked.
                if (((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
                    AuthManager playerAuth = activityRef.get().playerState;
                    AuthManager.prefsEditor.putInt("buffer_size_ask", 3);
                    AuthManager playerAuth2 = activityRef.get().playerState;
                    // commit() writes synchronously, so the value is stored before the dialog is
                    // dismissed and the callback runs.
                    AuthManager.prefsEditor.commit();
                }
                // The dialog is dismissed before the listener hears the result, whatever the
                // checkbox state.
                dismiss();
                callback.onResult(false);
            }
        });
        // The focused button gets the white selector and the focus text color. On losing focus it
        // returns to the bordered background with white text.
        noButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                    ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                    return;
                }
                v.setBackgroundResource(R.drawable.button_border);
                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
            }
        });
        yesButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (((CheckBox) findViewById(R.id.checkbox)).isChecked()) {
                    AuthManager playerAuth = activityRef.get().playerState;


                    AuthManager.prefsEditor.putInt("buffer_size_ask", 3);
                    AuthManager playerAuth2 = activityRef.get().playerState;
                    AuthManager.prefsEditor.commit();

                }
                dismiss();
                callback.onResult(true);
            }
        });
        yesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                    ((Button) v).setTextColor(activityRef.get().getColor(R.color.textcolor_focus));
                    return;
                }
                v.setBackgroundResource(R.drawable.button_border);
                ((Button) v).setTextColor(activityRef.get().getColor(R.color.white));
            }
        });
        // Runs on every show, so the default selection goes back to no each time the dialog
        // reappears.
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                noButton.requestFocus();

            }
        });


    }

    /**
     * Receives true from the yes button and false from the no button. In this class nothing else
     * calls it.
     */
    public interface Listener {
        void onResult(boolean z);
    }
}
