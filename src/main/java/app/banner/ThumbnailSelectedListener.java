/*
 * Saves which thumbnail source is used, "screenshot" or "picon", on every selection callback. It
 * also sets the thumbnailreload flag when the choice differs from the one the dialog opened with.
 */
package app.banner;

import android.view.View;
import android.widget.AdapterView;

import com.jaltavan.iptvauth.IptvAuthManager;

class ThumbnailSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsShowListener settingsShowListener;

    int initialItem;

    ThumbnailSelectedListener(SettingsShowListener settingsShowListener) {
        this.settingsShowListener = settingsShowListener;
        initialItem = settingsShowListener.settingsDialog.thumbnailSpinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // initialItem keeps the opening position and is never updated, so only a position
        // different from it sets the flag; nothing here clears it.
        if (initialItem != i) {
            // Thumbnail info changed
            IptvAuthManager.prefsEditor.putBoolean("thumbnailreload", true);
            IptvAuthManager.prefsEditor.commit();
        }

        // Position 0 stores "screenshot" and 1 stores "picon", the names SettingsShowListener maps
        // back to positions.
        String thumbnail = "";
        switch (i) {
            case 0:
                thumbnail = "screenshot";
                break;
            case 1:
                thumbnail = "picon";
                break;
        }
        IptvAuthManager.prefsEditor.putString("thumbnail", thumbnail);
        IptvAuthManager.prefsEditor.commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
