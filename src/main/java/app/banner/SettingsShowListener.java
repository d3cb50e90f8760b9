/*
 * Fills the settings dialog each time it is shown. For each option it builds the entries, wraps
 * them in an ArrayAdapter styled for the current theme, selects the position matching the stored
 * preference, and only then attaches that option's listener. The order matters because several
 * listeners record the spinner's position at construction as their starting item and ignore
 * callbacks for it. It also prefills the code field, wires the Save button, shows the expiry text
 * and places the initial focus.
 */
package app.banner;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.app.Activity;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

class SettingsShowListener implements DialogInterface.OnShowListener {

    final SettingsDialog settingsDialog;

    SettingsShowListener(SettingsDialog settingsDialog) {
        this.settingsDialog = settingsDialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {

        String[] thumbnailInfo = new String[2];
        thumbnailInfo[0] = settingsDialog.context.getString(R.string.screenshot);
        thumbnailInfo[1] = settingsDialog.context.getString(R.string.picons);

        settingsDialog.thumbnailSpinner = (Spinner) settingsDialog.findViewById(R.id.option_thumbnail_spinner);
        ArrayAdapter<String> thumbnailAdapter;
        if (IptvAuthManager.isDarkTheme()) {
            // The dialog's context must be an Activity, or this cast throws ClassCastException;
            // every adapter below casts it the same way.
            thumbnailAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style_dark, thumbnailInfo);
        } else {
            thumbnailAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style, thumbnailInfo);
        }
        settingsDialog.thumbnailSpinner.setAdapter(thumbnailAdapter);

        // The default "picon" selects position 1; a stored value other than the two known names
        // leaves the spinner where the adapter put it.
        String thumbnail = IptvAuthManager.appPrefs.getString("thumbnail", "picon");
        if (thumbnail.equals("screenshot")) {
            settingsDialog.thumbnailSpinner.setSelection(0);
        } else if (thumbnail.equals("picon")) {
            settingsDialog.thumbnailSpinner.setSelection(1);
        }
        // Attached after setSelection, so ThumbnailSelectedListener takes the stored choice as its
        // starting item and flags a reload only for a real change.
        settingsDialog.thumbnailSpinner.setOnItemSelectedListener(new ThumbnailSelectedListener(SettingsShowListener.this));

        //  Playback Buffer Spinner
        String[] pbInfo = new String[2];
        // Position 0 is Off and 1 is On, the indexes PlaybackBufferSelectedListener maps back to
        // false and true.
        pbInfo[0] = "Off";
        pbInfo[1] = "On";

        settingsDialog.playbackBufferSpinner = (Spinner) settingsDialog.findViewById(R.id.option_playbackbuffer_spinner);
        ArrayAdapter<String> pbAdapter;
        if (IptvAuthManager.isDarkTheme()) {
            pbAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style_dark, pbInfo);
        } else {
            pbAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style, pbInfo);
        }
        settingsDialog.playbackBufferSpinner.setAdapter(pbAdapter);

        if (IptvAuthManager.appPrefs.getBoolean("playback_buffer", false)) {
            settingsDialog.playbackBufferSpinner.setSelection(1);
        } else {
            settingsDialog.playbackBufferSpinner.setSelection(0);
        }

        settingsDialog.playbackBufferSpinner.setOnItemSelectedListener(new PlaybackBufferSelectedListener(SettingsShowListener.this));

        String[] transInfo = new String[10];
        for (int i = 0; i < 10; i++) {
            // Entries run from "10%" at position 0 to "100%" at position 9, matching what
            // ChlistTransSelectedListener stores.
            transInfo[i] = (i + 1) * 10 + "%";
        }

        settingsDialog.chlistTransSpinner = (Spinner) settingsDialog.findViewById(R.id.option_chlisttrans_spinner);
        ArrayAdapter<String> transAdapter;
        int transVal;
        if (IptvAuthManager.isDarkTheme()) {
            transAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style_dark, transInfo);
        } else {
            transAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style, transInfo);
        }
        settingsDialog.chlistTransSpinner.setAdapter(transAdapter);

        transVal = IptvAuthManager.appPrefs.getInt("chlist_trans", 60);
        // Inverts the listener's (i + 1) * 10: the default 60 gives 60 / 10 - 1 = 5, the "60%"
        // entry; stored values from 10 to 100 in steps of ten map to positions 0 to 9.
        transVal = (transVal / 10) - 1;
        settingsDialog.chlistTransSpinner.setSelection(transVal);

        settingsDialog.chlistTransSpinner.setOnItemSelectedListener(new ChlistTransSelectedListener(SettingsShowListener.this));

        String[] pgtInfo = new String[2];
        pgtInfo[0] = settingsDialog.context.getString(R.string.by_cateogry);
        pgtInfo[1] = settingsDialog.context.getString(R.string.by_channel);

        settingsDialog.pglockSpinner = (Spinner) settingsDialog.findViewById(R.id.option_pglock_spinner);
        ArrayAdapter<String> pgtAdapter;
        if (IptvAuthManager.isDarkTheme()) {
            pgtAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style_dark, pgtInfo);
        } else {
            pgtAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style, pgtInfo);
        }
        settingsDialog.pglockSpinner.setAdapter(pgtAdapter);

        // Any stored value other than "category", including "channel", selects position 1.
        if (IptvAuthManager.appPrefs.getString("pglock_type", "category").equals("category")) {
            settingsDialog.pglockSpinner.setSelection(0);
        } else {
            settingsDialog.pglockSpinner.setSelection(1);
        }
        // The enabled state comes from the flag that showWithPglock set before this show.
        settingsDialog.pglockSpinner.setEnabled(settingsDialog.pglockEnabled);
        settingsDialog.pglockSpinner.setOnItemSelectedListener(new PglockTypeSelectedListener(SettingsShowListener.this));

        String[] themeInfo = new String[2];
        themeInfo[0] = settingsDialog.context.getString(R.string.theme_bright);
        themeInfo[1] = settingsDialog.context.getString(R.string.theme_dark);

        settingsDialog.themeSpinner = (Spinner) settingsDialog.findViewById(R.id.option_theme_spinner);
        ArrayAdapter<String> themeAdapter;
        if (IptvAuthManager.isDarkTheme()) {
            themeAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style_dark, themeInfo);
        } else {
            themeAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style, themeInfo);
        }
        settingsDialog.themeSpinner.setAdapter(themeAdapter);
        // With a default of "dark", only an exact "bright" selects position 0.
        if (IptvAuthManager.appPrefs.getString("theme", "dark").equals("bright")) {
            settingsDialog.themeSpinner.setSelection(0);
        } else {
            settingsDialog.themeSpinner.setSelection(1);
        }
        // ThemeSelectedListener records this position at construction, so a callback for it raises
        // no restart prompt.
        settingsDialog.themeSpinner.setOnItemSelectedListener(new ThemeSelectedListener(SettingsShowListener.this));

        String[] vpnInfo = new String[2];
        vpnInfo[0] = settingsDialog.context.getString(R.string.yes);
        vpnInfo[1] = settingsDialog.context.getString(R.string.no);

        settingsDialog.vpnSpinner = (Spinner) settingsDialog.findViewById(R.id.option_vpn_spinner);
        ArrayAdapter<String> vpnAdapter;
        if (IptvAuthManager.isDarkTheme()) {
            vpnAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style_dark, vpnInfo);
        } else {
            vpnAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style, vpnInfo);
        }
        settingsDialog.vpnSpinner.setAdapter(vpnAdapter);
        // vpn_stop defaults to true, shown by the first entry; VpnSelectedListener stores position
        // 0 back as true.
        if (IptvAuthManager.appPrefs.getBoolean("vpn_stop", true)) {
            settingsDialog.vpnSpinner.setSelection(0);
        } else {
            settingsDialog.vpnSpinner.setSelection(1);
        }
        settingsDialog.vpnSpinner.setOnItemSelectedListener(new VpnSelectedListener(SettingsShowListener.this));

        String[] keymapInfo = new String[2];
        keymapInfo[0] = settingsDialog.context.getString(R.string.keymap_set1);
        keymapInfo[1] = settingsDialog.context.getString(R.string.keymap_set2);

        settingsDialog.keymapSpinner = (Spinner) settingsDialog.findViewById(R.id.option_keymap_spinner);
        ArrayAdapter<String> keymapAdapter;
        keymapAdapter = new ArrayAdapter<String>((Activity) settingsDialog.context, R.layout.spinner_style_dark, keymapInfo);
        settingsDialog.keymapSpinner.setAdapter(keymapAdapter);
        int keymapId = IptvAuthManager.appPrefs.getInt("keymap", 0);
        // The stored keymap index is passed straight to setSelection; 0 shows the first
        // description and any other value the second.
        settingsDialog.keymapSpinner.setSelection(keymapId);
        if (keymapId == 0) {
            ((TextView) settingsDialog.findViewById(R.id.keymap_descr)).setText(settingsDialog.context.getString(R.string.iptv_keymap_set1));
        } else {
            ((TextView) settingsDialog.findViewById(R.id.keymap_descr)).setText(settingsDialog.context.getString(R.string.iptv_keymap_set2));
        }
        // Attached after the selection so KeymapSelectedListener starts from the stored index and
        // saves only real changes.
        settingsDialog.keymapSpinner.setOnItemSelectedListener(new KeymapSelectedListener(SettingsShowListener.this));

        EditText pinText = (EditText) settingsDialog.findViewById(R.id.pin);
        // Prefills the field with the current login code (the id the save asks about). The new
        // value is only applied when the save is confirmed.
        pinText.setText(MyApplicationMain.getIptvService().getAuthId());

        Button saveButton = (Button) settingsDialog.findViewById(R.id.btnSave);
        // SaveClickListener keeps the field itself, so the confirm step reads whatever code is
        // typed at that moment.
        saveButton.setOnClickListener(new SaveClickListener(SettingsShowListener.this, pinText));

        // The Save button swaps its background on focus so it stands out during key navigation.
        saveButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.white_rectangle_selector : R.drawable.button_border);
            }
        });

        ((TextView) settingsDialog.findViewById(R.id.tvExpire)).setText(settingsDialog.context.getString(R.string.expire) + " " + MyApplicationMain.getIptvService().getExpireText() + ".");

        // Focus is placed last, after every spinner has its adapter and listener, so key
        // navigation starts on the chlist_trans spinner.
        settingsDialog.chlistTransSpinner.requestFocus();
    }
}
