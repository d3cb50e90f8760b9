package app.banner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.vodauth.MainActivity;

/**
 * Saves the entered login code (auth_id), clears the IPTV token and VOD authorization so authentication runs again,
 * then restarts the app.
 */
class SaveConfirmListener implements DialogInterface.OnClickListener {

    final SaveClickListener saveClickListener;

    SaveConfirmListener(SaveClickListener saveClickListener) {
        this.saveClickListener = saveClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        MyApplicationMain.getIptvService().setAuthId(saveClickListener.pinText.getText().toString());
        // The empty token and the false authorization force a fresh login with the new code after
        // the restart.
        MyApplicationMain.getIptvService().setAccessToken("");
        MyApplicationMain.getVodService().setAuthStatus(false);

        Intent mStartActivity = new Intent(saveClickListener.settingsShowListener.settingsDialog.context, MainActivity.class);
        // This request code is shared with the theme restart paths. FLAG_CANCEL_CURRENT replaces
        // any pending restart intent.
        int mPendingIntentId = 44782;
        PendingIntent mPendingIntent = PendingIntent.getActivity(saveClickListener.settingsShowListener.settingsDialog.context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) saveClickListener.settingsShowListener.settingsDialog.context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 0, mPendingIntent);
        // The process ends here; the alarm set above starts MainActivity again.
        System.exit(0);
    }

}
