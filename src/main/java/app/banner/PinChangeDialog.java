/*
 * Form for changing the stored PIN. The user types the current PIN and the new one twice, and OK
 * checks them against the IptvAuthManager service before saving. Each show clears all three fields
 * and focuses the first one. Every OK outcome is reported by a toast, and only a successful change
 * closes the dialog. The result listener is called only from onBackPressed, with -1.
 */
package app.banner;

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

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import java.lang.ref.WeakReference;

public class PinChangeDialog extends Dialog
{
	private WeakReference<Context> contextRef;
	EditText currentPinInput;		
	EditText newPinInput;
	EditText newPinAgainInput;
	Button okButton;
	IptvAuthManager settings;
	private PinResultListener m_resultListener;

	public interface PinResultListener	{
		void onPinResult(int value);
	}

	public PinChangeDialog(Context context, PinResultListener listener) {
		super(context, R.style.MyDialog);
		contextRef = new WeakReference<Context>(context);
		settings = MyApplicationMain.getIptvService();
		m_resultListener=listener;
	}

	public void onBackPressed()	{
		dismiss();
		m_resultListener.onPinResult(-1);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_changepin);

		okButton = (Button)findViewById(R.id.btnOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The three fields are assigned further down in onCreate. Reading them here works
				// because a click can only arrive after onCreate has finished.
				String cur_pin=currentPinInput.getText().toString();
				String new_pin=newPinInput.getText().toString();
				String new_pin_again=newPinAgainInput.getText().toString();

				// Checks run in order. A wrong current PIN gives current_ping_wrong. The new PIN
				// must then equal its repeat and be exactly four characters: "1234"/"1234" saves,
				// while "123"/"123" or "1234"/"1243" give check_new_pin.
				if( settings.getPinCode().equals(cur_pin) ) {
					if( new_pin.equals(new_pin_again) && new_pin.length()==4 ) {
						settings.setPinCode(new_pin);
						Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.pin_changed), Toast.LENGTH_SHORT).show();
						dismiss();
					}
					else Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.check_new_pin), Toast.LENGTH_SHORT).show();
				}
				else Toast.makeText(contextRef.get(), contextRef.get().getString(R.string.current_ping_wrong), Toast.LENGTH_SHORT).show();
			}
		});
		okButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus) {
					v.setBackgroundResource(R.drawable.white_rectangle_selector);	
					// Moving focus onto OK hides the soft keyboard so it no longer covers the
					// form.
					InputMethodManager imm = (InputMethodManager)contextRef.get().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				else {
					v.setBackgroundResource(R.drawable.button_border);
				}
			}
		});

		currentPinInput = (EditText)findViewById(R.id.current_pin);
		newPinInput = (EditText)findViewById(R.id.new_pin);
		newPinAgainInput = (EditText)findViewById(R.id.new_pin_again);

		OnShowListener showListener = new OnShowListener() {
			public void onShow(DialogInterface dialog)	{
				// Clearing on every show means a reopened dialog never shows PINs typed earlier.
				currentPinInput.setText("");
				newPinInput.setText("");
				newPinAgainInput.setText("");
				currentPinInput.requestFocus();
			}
		};
		setOnShowListener(showListener);

		OnDismissListener dismissListener = new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
			}
		};
		setOnDismissListener(dismissListener);		
	}		

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)	{		
		return super.onKeyDown(keyCode, event);
	}
}
