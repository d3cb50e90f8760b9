/*
 * Handles Yes on the restart prompt that ThemeSelectedListener shows while the dark theme is
 * active. It stores the chosen theme and schedules MainActivity to start. It then ends the
 * process, so the app relaunches with the new theme applied.
 */
package app.banner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.vodauth.MainActivity;

class DarkThemeRestartListener implements DialogInterface.OnClickListener {

    final ThemeSelectedListener themeSelectedListener;
    final int i;

    DarkThemeRestartListener(ThemeSelectedListener themeSelectedListener, int i) {
        this.themeSelectedListener = themeSelectedListener;
        this.i = i;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        themeSelectedListener.initialItem = i;
        // Position 0 maps to bright and 1 to dark, matching the theme spinner's entries; other
        // positions write nothing new before the commit.
        switch (i) {
            case 0:
                IptvAuthManager.prefsEditor.putString("theme", "bright");
                break;
            case 1:
                IptvAuthManager.prefsEditor.putString("theme", "dark");
                break;
        }
        // commit() is synchronous, so the theme is saved before the process exits below.
        IptvAuthManager.prefsEditor.commit();
        Intent mStartActivity = new Intent(themeSelectedListener.settingsShowListener.settingsDialog.context, MainActivity.class);
        int mPendingIntentId = 44782;
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code, which the
        // other restart paths also use, and creates a fresh one.
        PendingIntent mPendingIntent = PendingIntent.getActivity(themeSelectedListener.settingsShowListener.settingsDialog.context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) themeSelectedListener.settingsShowListener.settingsDialog.context.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 0, mPendingIntent);
        // The alarm set just above relaunches MainActivity once this process has ended.
        System.exit(0);
    }

}
