/*
 * Handles No on the dark-theme restart prompt by putting the theme spinner back on initialItem, so
 * the screen again shows the saved theme and no second prompt follows.
 */
package app.banner;

import android.content.DialogInterface;

class DarkThemeRevertListener implements DialogInterface.OnClickListener {

    final ThemeSelectedListener themeSelectedListener;

    DarkThemeRevertListener(ThemeSelectedListener themeSelectedListener) {
        this.themeSelectedListener = themeSelectedListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        themeSelectedListener.settingsShowListener.settingsDialog.themeSpinner.setSelection(themeSelectedListener.initialItem);
    }
}
