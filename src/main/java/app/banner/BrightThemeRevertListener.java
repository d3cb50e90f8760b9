/*
 * Handles No on the bright-theme restart prompt by moving the theme spinner back to initialItem;
 * the callback that follows matches initialItem, so no new prompt appears.
 */
package app.banner;

import android.content.DialogInterface;

class BrightThemeRevertListener implements DialogInterface.OnClickListener {

    final ThemeSelectedListener themeSelectedListener;

    BrightThemeRevertListener(ThemeSelectedListener themeSelectedListener) {
        this.themeSelectedListener = themeSelectedListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        themeSelectedListener.settingsShowListener.settingsDialog.themeSpinner.setSelection(themeSelectedListener.initialItem);
    }
}
