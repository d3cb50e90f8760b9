/*
 * Overlay for picking a channel by number. It opens on a starting channel, appends typed digits to
 * it, looks up the matching title in the iptvlist table, and reports the result to a
 * ChannelSelectListener. A one-second Handler tick counts down from three once the dialog is
 * shown, and each digit restarts that count, so the listener gets the current number once input
 * pauses. DPAD_CENTER reports at once, while back, a third digit or any other key dismisses and
 * reports 0. The dismiss listener cancels the tick.
 */
package app.banner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;

import java.lang.ref.WeakReference;

public class ChannelNumberDialog extends Dialog
{
	private WeakReference<PlayActivity> activityRef;
	/**
	 * Digits typed since the dialog opened; only two are accepted, and a third cancels.
	 */
	int digitsEntered;
	int channelNumber;
	private ChannelSelectListener listener;
	/**
	 * Ticks left before auto-selection; each accepted digit sets it back to 3.
	 */
	int countdown;
	Handler handler;	
	
	public static interface ChannelSelectListener {
        void onChannelSelected(int channel);
    }	

	public ChannelNumberDialog(PlayActivity activity, int ch, ChannelSelectListener listenerIn) {
		super(activity, R.style.MyDialog);

		handler = new Handler();
		activityRef = new WeakReference<PlayActivity>(activity);
		listener = listenerIn;
		digitsEntered = 0;
		countdown = 3;
		channelNumber = ch;
	}

	public void onBackPressed() {
		dismiss();
		listener.onChannelSelected(0);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_chnum);

		Runnable task = new Runnable(){
			@Override
			public void run()
			{
				// Trace from 3: the first run leaves 2 and the second leaves 1, each reposting;
				// the third reaches 0 and selects, about three seconds after showing or the last
				// digit. The isShowing check stops a tick that lands after closing from reporting.
				countdown--;
				if(countdown<=0) {
					if(isShowing()) {
						dismiss();
						listener.onChannelSelected(channelNumber);
					}
				}
				else handler.postDelayed(this,1000);
			}
		};	
		
		OnShowListener showListener = new OnShowListener() {
			public void onShow(DialogInterface dialog) {
				((TextView)findViewById(R.id.chNum)).setText(String.format("%03d", channelNumber));
				// The title lookup blanks the name when no row matches, keeps the old text on any
				// exception, and always closes the cursor.
				Cursor cursor=null;
				try{
					IptvAuthManager settings = activityRef.get().iptvService;
					cursor = IptvAuthManager.prefDb.rawQuery("select _id,title from iptvlist where num="+channelNumber, null);
					cursor.moveToFirst();
					if(cursor.getCount() > 0)
					{
						String name = cursor.getString(1);
						((TextView)findViewById(R.id.chName)).setText(name);
					}
					else ((TextView)findViewById(R.id.chName)).setText("");
				} catch (Exception e) {
				} finally {
					if(cursor != null)
						cursor.close();
				} 			
				// The countdown starts only when the dialog is actually visible.
				handler.postDelayed(task,1000);
			}
		};

		OnDismissListener dismissListener = new OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				// Cancelling the pending tick keeps a selection from firing after the dialog has
				// closed.
				handler.removeCallbacks(task);
				handler=null;
			}
		};
		setOnShowListener(showListener);
		setOnDismissListener(dismissListener);
	}

	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
	 	// DPAD_CENTER confirms at once; the digit keys add a digit.
	 	if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
			dismiss();
			listener.onChannelSelected(channelNumber);
			return true;
		}
		else if((keyCode>=KeyEvent.KEYCODE_0) && (keyCode<=KeyEvent.KEYCODE_9)) {
			// Example: opening on 5, the keys 1 and 2 give 51 and 512, shown as "051" and "512". A
			// third key dismisses and reports 0.
			if(digitsEntered<2) {
				digitsEntered+=1;
				channelNumber*=10;
				channelNumber+=keyCode-KeyEvent.KEYCODE_0;
				((TextView)findViewById(R.id.chNum)).setText(String.format("%03d", channelNumber));
				countdown = 3;
				
				Cursor cursor=null;
				try{
					IptvAuthManager settings=activityRef.get().iptvService;
					cursor=IptvAuthManager.prefDb.rawQuery("select _id,title from iptvlist where num="+channelNumber, null);
					cursor.moveToFirst();
					if(cursor.getCount()>0) {
						String name=cursor.getString(1);
						((TextView)findViewById(R.id.chName)).setText(name);
					}
					else ((TextView)findViewById(R.id.chName)).setText("");
				}
				catch(Exception e) {
				}
				finally {
					if(cursor!=null) cursor.close();
				}
			}
			else {
				dismiss();
				listener.onChannelSelected(0);
			}
			return true;
		}
		// Any other key cancels with 0 and is still passed to the base Dialog.
		dismiss();
		listener.onChannelSelected(0);
		return	super.onKeyDown(keyCode, event);
	}
}
