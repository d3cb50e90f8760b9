/*
 * Turns the Off/On spinner into the boolean playback_buffer preference, saved on every selection
 * callback.
 */
package app.banner;

import android.view.View;
import android.widget.AdapterView;

import com.jaltavan.iptvauth.IptvAuthManager;

class PlaybackBufferSelectedListener implements AdapterView.OnItemSelectedListener {

    final SettingsShowListener settingsShowListener;

    PlaybackBufferSelectedListener(SettingsShowListener settingsShowListener) {
        this.settingsShowListener = settingsShowListener;
        settingsShowListener.settingsDialog.playbackBufferSpinner.getSelectedItemPosition();
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

        boolean playback_buffer;

        // Only position 1, the On entry, yields true; position 0 and any other index store false,
        // the same as the false default SettingsShowListener reads.
        switch (i) {
            case 1:
                playback_buffer = true;
                break;
            default:
                playback_buffer = false;
                break;
        }
        IptvAuthManager.prefsEditor.putBoolean("playback_buffer", playback_buffer);
        IptvAuthManager.prefsEditor.commit();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }
}
