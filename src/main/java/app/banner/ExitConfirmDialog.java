/*
 * Yes/no prompt that finishes the hosting PlayActivity on "yes" and only closes itself on "no". It
 * picks the dark or light layout from the app theme.
 */
package app.banner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.PlayActivity;
import com.jaltavan.iptvauth.R;

public class ExitConfirmDialog extends Dialog {

	Context context;
	PlayActivity activity;

	public ExitConfirmDialog(Context context) {
		super(context, R.style.MyDialog);
		this.context=context;
		// The context must be a PlayActivity; any other Context makes this cast throw.
		activity = (PlayActivity)context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(IptvAuthManager.isDarkTheme() ? R.layout.dialog_confirm_dark : R.layout.dialog_confirm);

		findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		// A focused button gets a selector background and goes back to transparent when focus
		// leaves it, so the D-pad position stays visible on both buttons.
		findViewById(R.id.yes).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);
			}
		});

		findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});

		findViewById(R.id.no).setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);
			}
		});
	}
}
