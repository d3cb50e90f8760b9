/*
 * Handles Yes on the restart prompt that ThemeSelectedListener shows while the bright theme is
 * active. It stores the chosen theme and schedules MainActivity to start. It then ends the
 * process, so the app comes back up in the new theme.
 */
package app.banner;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.vodauth.MainActivity;

class BrightThemeRestartListener implements DialogInterface.OnClickListener {

    final ThemeSelectedListener themeSelectedListener;
    final int i;

    BrightThemeRestartListener(ThemeSelectedListener themeSelectedListener, int i) {
        this.themeSelectedListener = themeSelectedListener;
        this.i = i;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        themeSelectedListener.initialItem = i;
        // Position 0 is bright and 1 is dark, in the order SettingsShowListener fills the theme
        // spinner; any other position leaves the saved theme as it was.
        switch (i) {
            case 0:
                IptvAuthManager.prefsEditor.putString("theme", "bright");
                break;
            case 1:
                IptvAuthManager.prefsEditor.putString("theme", "dark");
                break;
        }
        // commit() writes synchronously, so the value is stored before System.exit below ends the
        // process.
        IptvAuthManager.prefsEditor.commit();
        Intent mStartActivity = new Intent(themeSelectedListener.settingsShowListener.settingsDialog.context, MainActivity.class);
        int mPendingIntentId = 44782;
        PendingIntent mPendingIntent = PendingIntent.getActivity(themeSelectedListener.settingsShowListener.settingsDialog.context, mPendingIntentId, mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) themeSelectedListener.settingsShowListener.settingsDialog.context.getSystemService(Context.ALARM_SERVICE);
        // An RTC alarm at the current time fires at once without waking the device; it has to be
        // set before exiting so the system relaunches MainActivity after the process is gone.
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 0, mPendingIntent);
        System.exit(0);
    }

}
