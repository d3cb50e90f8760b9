/*
 * Handles the yes/no confirmation shown over the playback activity. Yes sets result code 0, resets
 * the stored playing-episode id to -1 and its mid, commits, and finishes the activity. No only
 * dismisses the dialog. Both buttons switch between a selector and a transparent background on
 * focus. The no button receives focus whenever the dialog appears.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import com.jaltavan.iptvauth.R;
import com.jaltavan.vodauth.AuthManager;
import com.jaltavan.vodauth.PlayActivity;

/**
 * Confirmation for leaving playback. The context must be a PlayActivity; otherwise the
 * constructor cast throws ClassCastException.
 */
public class SessionHolder extends Dialog {
    /**
     * Same object as context, cast once so the click handler can reach playerState, setResult and
     * finish().
     */
    PlayActivity activity;
    Context context;


    public SessionHolder(Context c) {
        super(c, R.style.MyDialog);
        context = c;
        activity = (PlayActivity) context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_confirm_dark);
        findViewById(R.id.yes).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 0 equals Activity.RESULT_CANCELED, which the caller receives once the activity
                // finishes.
                activity.setResult(0);
                AuthManager authManager = activity.playerState;
                AuthManager.prefsEditor.putInt("playingEpisodeDbId", -1);
                AuthManager authManager2 = activity.playerState;
                AuthManager.prefsEditor.putString("playingEpisodeMid", "");
                AuthManager authManager3 = activity.playerState;
                // The commit runs before finish(), so both cleared values are written
                // synchronously while the activity is still alive.
                AuthManager.prefsEditor.commit();
                activity.finish();

            }
        });
        findViewById(R.id.yes).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {


                v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);

            }
        });


        findViewById(R.id.no).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SessionHolder.this.dismiss();
            }
        });
        findViewById(R.id.no).setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.color.transparent);

            }
        });
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {

                // With default focus on no, pressing select right after the dialog appears only
                // dismisses it.
                findViewById(R.id.no).requestFocus();


            }
        });
    }

}
