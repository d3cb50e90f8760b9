/*
 * Handles No on the save prompt by closing the whole settings dialog, leaving the stored auth id
 * as it was.
 */
package app.banner;

import android.content.DialogInterface;

class SaveCancelListener implements DialogInterface.OnClickListener {

    final SaveClickListener saveClickListener;

    SaveCancelListener(SaveClickListener saveClickListener) {
        this.saveClickListener = saveClickListener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        saveClickListener.settingsShowListener.settingsDialog.dismiss();
    }

}
