/*
 * Lets the user change the stored PIN through three text fields. The confirm button first checks
 * the current PIN against settings.getPin(). It then requires the two new entries to match and to
 * be exactly four characters before calling setPinCode. Each failure shows a toast and leaves the
 * dialog open. Every show clears the fields and focuses the current PIN field. A back press
 * dismisses and reports -1 to Callback, while a successful change dismisses without calling it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AuthManager;

import java.lang.ref.WeakReference;

public class ChangePinDialog extends Dialog  {
    Button confirmButton;
    EditText currentPinField;
    EditText newPinField;
    EditText newPinAgainField;

    /**
     * Called only from onBackPressed in this class, always with -1.
     */
    private Callback listener;
    /**
     * Taken from the application's VOD service at construction. It is used both to read the
     * current PIN and to store the new one.
     */
    AuthManager settings;
    private WeakReference<Context> contextRef;

    @Override
    public void onBackPressed() {
        dismiss();
        listener.onResult(-1);
    }

    public ChangePinDialog(Context c, Callback callback) {
        super(c, R.style.MyDialog);
        contextRef = new WeakReference<>(c);
        settings = MyApplicationMain.getVodService();
        listener = callback;
    }


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vod_dialog_changepin);
        confirmButton = (Button) findViewById(R.id.btnOk);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String currentPin = currentPinField.getText().toString();
                String newPin = newPinField.getText().toString();
                String newPinAgain = newPinAgainField.getText().toString();
                if (!settings.getPin().equals(currentPin)) {
                    Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.current_ping_wrong), Toast.LENGTH_SHORT).show();
                } else if (!newPin.equals(newPinAgain) || newPin.length() != 4) {
                    Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.check_new_pin), Toast.LENGTH_SHORT).show();
                } else {
                    settings.setPinCode(newPin);
                    Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.pin_changed), Toast.LENGTH_SHORT).show();
                    dismiss();

                }
            }
        });
        confirmButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    v.setBackgroundResource(R.drawable.white_rectangle_selector);
                    ((InputMethodManager) contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(v.getWindowToken(), 0);
                    return;
                }
                v.setBackgroundResource(R.drawable.button_border);
            }
        });
        // The fields are bound after the click listener is installed. This works because the
        // listener reads them only when it is clicked.
        currentPinField = (EditText) findViewById(R.id.current_pin);
        newPinField = (EditText) findViewById(R.id.new_pin);
        newPinAgainField = (EditText) findViewById(R.id.new_pin_again);
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Clearing on each show means a reused dialog never displays the previous
                // attempt's input.
                currentPinField.setText("");
                newPinField.setText("");
                newPinAgainField.setText("");
                currentPinField.requestFocus();
            }
        });

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

            }
        });
    }

    /**
     * Passes every key to the default Dialog handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }


    public interface Callback {
        void onResult(int i);
    }

}
