/*
 * Shows a PIN entry dialog and reports the outcome through PinListener. The stored PIN comes from
 * the AuthManager returned by MyApplicationMain.getVodService(). When the OTP field completes, the
 * entry is compared with it, the listener hears success or failure, and the dialog closes. The
 * pinEntered flag, reset on each showing, lets the dismiss handler report failure only when the
 * dialog closes without a completed entry. setListener must be called before the dialog is shown,
 * since every path calls the listener without a null check.
 */
package com.jaltavan.vodauth;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;
import com.broooapps.otpedittext2.OtpEditText;

import listener.OtpCompleteListener;

public class PinDialog extends Dialog {

    AuthManager config;
    OtpEditText pinInput;
    boolean pinEntered = false;
    private Context context;
    public PinDialog(Context context) {
        super(context, R.style.MyDialog);
        this.context = context;
        config = MyApplicationMain.getVodService();
    }

    private String getPinCode(){
        return config.getPin();
    }


    /**
     * Every call in this dialog passes 0 as the state.
     */
    public interface PinListener{
        void onPinFailed(int state);
        void onPinSuccess();
    }

    private PinListener listener;
    public PinDialog setListener(PinListener listener){
        this.listener = listener;
        return this;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.vod_passwd_dialog3);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        pinInput = (OtpEditText)findViewById(R.id.pincode);
        pinInput.setOnCompleteListener(new OtpCompleteListener() {
            @Override
            public void onComplete(String pin) {
                if(getPinCode().equals(pin)) {
                    listener.onPinSuccess();
                } else {
                    listener.onPinFailed(0);
                    Toast.makeText(context, context.getString(R.string.pin_wrong), Toast.LENGTH_SHORT).show();
                }
                // Set before dismiss() so the dismiss listener does not report a second failure
                // for the same entry.
                pinEntered = true;
                PinDialog.this.dismiss();
            }
        });
        // Posted so focus and the soft keyboard are requested after the view is attached.
        pinInput.post(new Runnable() {
            @Override
            public void run() {
                pinInput.requestFocus();
                InputMethodManager imm = (InputMethodManager)PinDialog.this.context.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(pinInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                pinEntered = false;
            }
        });
        // Closing the dialog without entering a PIN counts as a failure
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(!pinEntered) {
                    listener.onPinFailed(0);
                }
            }
        });


    }

    /**
     * Both key handlers defer to Dialog, so Back cancels and dismisses the dialog, which the
     * dismiss listener reports as a failure.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }
}
