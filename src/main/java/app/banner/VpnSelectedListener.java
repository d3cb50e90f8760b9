/*
 * Saves the vpn_stop choice and asks the IPTV service to check the VPN state again, but only when
 * the selection differs from the last saved one.
 */
package app.banner;

import android.view.View;
import android.widget.AdapterView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.MyApplicationMain;

class VpnSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsShowListener settingsShowListener;

    int initialItem;

    VpnSelectedListener(SettingsShowListener settingsShowListener) {
        this.settingsShowListener = settingsShowListener;
        initialItem = settingsShowListener.settingsDialog.vpnSpinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
        if (initialItem != i) {
            // Position 0, the first entry, stores true and position 1 stores false.
            IptvAuthManager.prefsEditor.putBoolean("vpn_stop", (i == 0) ? true : false);
            IptvAuthManager.prefsEditor.commit();
            MyApplicationMain.getIptvService().checkVpnState();
            // Updating initialItem lets a switch back to the earlier position be saved and checked
            // as well.
            initialItem = i;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
