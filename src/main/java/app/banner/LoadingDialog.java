/*
 * A modal progress dialog whose text can be set before or while it is shown. The layout variant is
 * picked from the dark-theme flag when the dialog is first created.
 */
package app.banner;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.R;

public class LoadingDialog  extends Dialog 
{
	String message;

	public LoadingDialog(Context context) {
        super(context,R.style.ProgressDialog);
	}

	public void setMessage(String message)	{
		this.message = message;
        // Before the dialog is showing, the text is only stored; the show listener copies it into
        // the view.
        if( isShowing() ) {
        	((TextView)findViewById(R.id.msg)).setText(this.message);
       }
	}
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
        boolean dark = IptvAuthManager.isDarkTheme();
        setContentView(dark?R.layout.dialog_progress_dark:R.layout.dialog_progress);
        this.setOnShowListener(new DialogInterface.OnShowListener() {
             @Override
             public void onShow(DialogInterface dialog) {
            	 	((TextView)findViewById(R.id.msg)).setText(message);
         		findViewById(R.id.layoutProgress).bringToFront();
            }
          });

	}
}
