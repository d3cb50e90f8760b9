/*
 * Asks whether to switch to a reserved channel, with a countdown that answers yes by itself when
 * it runs out. The show listener sets the message, resets the counter to 15 and schedules
 * countdownTask on the handler once a second. Yes, No and the timeout each dismiss the dialog and
 * call AskListener.onResult with the stored channel. The dismiss listener cancels any pending
 * tick.
 */
package app.banner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;

import java.lang.ref.WeakReference;

public class ReservationAskDialog  extends Dialog 
{
	private WeakReference<PlayActivity> activityRef;
	private AskListener listener;
	TextView countdownText;
	TextView titleText;
	int secondsLeft = 10;
	Button noButton;
	Button yesButton;
	Handler  handler = new Handler();
	int channel;
	String message;
	
	/**
	 * Each run subtracts one: from 15 the text shows 14, 13, down to 1, and the fifteenth run,
	 * about 15 seconds after showing, reaches 0 and accepts. The isShowing check keeps a tick that
	 * runs after dismissal from reporting a result.
	 */
	Runnable countdownTask = new Runnable() {

		@Override
		public void run() {
			secondsLeft--;
			if (secondsLeft <= 0) {
				if( isShowing() ) {
					dismiss();
					listener.onResult(true,channel);
				}
			} else {
				handler.postDelayed(countdownTask, 1000);
				countdownText.setText(""+secondsLeft);
			}
		}
	};
	
	public ReservationAskDialog(PlayActivity activity, int channel, String msg, AskListener listener_) {
        super(activity,R.style.MyDialog );
        this.activityRef = new WeakReference<PlayActivity>(activity);
        this.listener = listener_;
        this.channel = channel;
        message = msg; 
	}
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.dialog_reservationask);
		
		titleText = (TextView) findViewById(R.id.tvTitle);
		countdownText = (TextView) findViewById(R.id.tvAskTimeout);
		
		noButton = (Button) findViewById(R.id.no);
		yesButton = (Button) findViewById(R.id.yes);
		
		noButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();	
				listener.onResult(false,channel);
			}
		});
		noButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				int drawable = -1;
				if( hasFocus )
					drawable = R.drawable.rectangle_selector;
				else
					drawable = R.color.transparent;
				arg0.setBackgroundResource(drawable);
			}
		});
		yesButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss();
				listener.onResult(true,channel);
			}
		});
		yesButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View arg0, boolean hasFocus) {
				int drawable = -1;
				if( hasFocus )
					drawable = R.drawable.rectangle_selector;
				else
					drawable = R.color.transparent;
				arg0.setBackgroundResource(drawable);
			}
		});
		setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// Overrides the field's initial 10, so each showing starts a fresh 15-second
				// count.
				secondsLeft = 15;
				countdownText.setText(""+secondsLeft);
				titleText.setText(message);
				handler.postDelayed(countdownTask, 1000);
				// Focus starts on Yes, the same answer the timeout gives.
				yesButton.requestFocus();
			}
		});
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Stops the countdown so no tick stays queued after Yes, No or the timeout.
				handler.removeCallbacks(countdownTask);
				
			}
		});

	}
	
	public interface AskListener
	{
		public void onResult(boolean ok, int channel);
	}
}
