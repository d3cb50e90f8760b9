/*
 * Shows a progress dialog whose message can be set before or while it is visible. The text lives
 * in a field and is copied into the msg view by the show listener, or at once by setMessage when
 * the dialog is already showing.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

import com.jaltavan.iptvauth.R;

public class LoadingDialog extends Dialog {

    String message;

    public LoadingDialog(Context context) {
        super(context, R.style.MyProgressDialog);
    }

    /**
     * The view update is skipped until the dialog is showing; the show listener applies the stored
     * text then.
     */
    public void setMessage( String message ) {
        this.message = message;

        if( this.isShowing() ) {
            ((TextView)findViewById(R.id.msg)).setText(this.message);
        }
    }

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.vod_dialog_progress_dark);
        this.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialog) {

                ((TextView) findViewById(R.id.msg)).setText(LoadingDialog.this.message);
                // bringToFront draws the progress layout above its sibling views.
                findViewById(R.id.layoutProgress).bringToFront();

            }
        });
    }

}
