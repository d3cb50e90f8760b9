/*
 * Saves the chlist_trans percentage each time its spinner reports a selection, with no check for a
 * change.
 */
package app.banner;

import android.view.View;
import android.widget.AdapterView;

import com.jaltavan.iptvauth.IptvAuthManager;

class ChlistTransSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsShowListener settingsShowListener;

    ChlistTransSelectedListener(SettingsShowListener settingsShowListener) {
        this.settingsShowListener = settingsShowListener;
        settingsShowListener.settingsDialog.chlistTransSpinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        // Positions 0 to 9 map to 10 to 100 in steps of ten; for example position 5 gives (5 + 1)
        // * 10 = 60, which SettingsShowListener turns back into position 5.
        int chlist_trans = (i + 1) * 10;
        IptvAuthManager.prefsEditor.putInt("chlist_trans", chlist_trans);
        IptvAuthManager.prefsEditor.commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
