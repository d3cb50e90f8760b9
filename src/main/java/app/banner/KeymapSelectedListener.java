/*
 * Saves the keymap choice and updates the description text under its spinner. initialItem starts
 * at the spinner's position when the listener is attached. It then follows each saved change, so a
 * callback for the position already shown writes nothing.
 */
package app.banner;

import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.R;

class KeymapSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsShowListener settingsShowListener;

    int initialItem;

    KeymapSelectedListener(SettingsShowListener settingsShowListener) {
        this.settingsShowListener = settingsShowListener;
        initialItem = settingsShowListener.settingsDialog.keymapSpinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (initialItem != i) {
            IptvAuthManager.prefsEditor.putInt("keymap", i);
            IptvAuthManager.prefsEditor.commit();

            // Only positions 0 and 1 have a description, matching the two entries
            // SettingsShowListener puts in this spinner.
            if (i == 0) {
                ((TextView) settingsShowListener.settingsDialog.findViewById(R.id.keymap_descr)).setText(settingsShowListener.settingsDialog.context.getString(R.string.iptv_keymap_set1));
            } else if (i == 1) {
                ((TextView) settingsShowListener.settingsDialog.findViewById(R.id.keymap_descr)).setText(settingsShowListener.settingsDialog.context.getString(R.string.iptv_keymap_set2));
            }
            // Tracking the new position lets a later switch back to the earlier one be saved too.
            initialItem = i;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
