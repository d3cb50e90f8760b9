/*
 * Saves the pglock_type preference on every selection its spinner reports, with no check for a
 * change.
 */
package app.banner;

import android.view.View;
import android.widget.AdapterView;

import com.jaltavan.iptvauth.IptvAuthManager;

class PglockTypeSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsShowListener settingsShowListener;

    PglockTypeSelectedListener(SettingsShowListener settingsShowListener) {
        this.settingsShowListener = settingsShowListener;
        settingsShowListener.settingsDialog.pglockSpinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        // Position 0 stores "category" and 1 stores "channel", in the order SettingsShowListener
        // fills the spinner; any other position writes nothing new, though commit still runs.
        switch (i) {
            case 0:
                IptvAuthManager.prefsEditor.putString("pglock_type", "category");
                break;
            case 1:
                IptvAuthManager.prefsEditor.putString("pglock_type", "channel");
                break;
        }
        IptvAuthManager.prefsEditor.commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
