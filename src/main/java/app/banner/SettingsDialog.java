/*
 * A settings dialog that picks its layout by theme and shows a version line, the device id and a
 * button that opens a PinChangeDialog. On mobile devices the version line also carries a short
 * piece of the last error. The spinners declared here are found and filled by SettingsShowListener
 * on each show. The option listeners reach the context and these spinners through the
 * package-private fields.
 */
package app.banner;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.jaltavan.iptvauth.IptvAuthManager;
import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import java.util.ArrayList;
import java.util.List;

public class SettingsDialog extends Dialog {

    final String TAG = SettingsDialog.class.getSimpleName();
    PinChangeDialog pinDialog;
    Button changePinButton;
    Context context;

    Spinner thumbnailSpinner, playbackBufferSpinner, chlistTransSpinner, pglockSpinner, themeSpinner, vpnSpinner, keymapSpinner;

    /**
     * Read by SettingsShowListener to enable or disable the pglock spinner; false until
     * showWithPglock sets it.
     */
    boolean pglockEnabled = false;

    public SettingsDialog(Context context) {
        super(context, R.style.SettingDialog);

        List<String> languageDisplay = new ArrayList<>();
        List<String> languagePath = new ArrayList<>();
        this.context = context;
    }

    /**
     * Stores the opposite of its argument, so passing true leaves the pglock spinner disabled and
     * false enables it for this show.
     */
    public void showWithPglock(boolean pglockEnabled_) {
        pglockEnabled = !pglockEnabled_;
        super.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(IptvAuthManager.isDarkTheme() ? R.layout.dialog_notice_dark : R.layout.dialog_notice);

        String errMsg = "";
        if (MyApplicationMain.isMobileDevice) {
            errMsg = MyApplicationMain.lastError;
            // A non-empty error is cut to at most eight characters; for example a twelve-character
            // error keeps its first eight, shown after " / ".
            if (!(errMsg == null || errMsg.equals(""))) {
                int len = errMsg.length();
                if (len > 8) len = 8;
                if (len > 0) errMsg = " / " + errMsg.substring(0, len);
            }
        }
        ((TextView) findViewById(R.id.tvVersion)).setText("1.10.6" + " / " + (MyApplicationMain.isMobileDevice ? context.getString(R.string.device_mobile) : context.getString(R.string.device_stb)) + errMsg);
        pinDialog = new PinChangeDialog(context, new PinChangeDialog.PinResultListener() {
            @Override
            public void onPinResult(int iCode) {

            }
        });
        ((TextView) findViewById(R.id.stbid)).setText(MyApplicationMain.getStbId());

        changePinButton = findViewById(R.id.btnChangePin);
        changePinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinDialog.show();
            }
        });
        changePinButton.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                v.setBackgroundResource(hasFocus ? R.drawable.rectangle_selector : R.drawable.button_border);
            }
        });

        // The show listener, not onCreate, fills the option spinners, so their selections are
        // reloaded from the preferences every time the dialog is shown.
        setOnShowListener(new SettingsShowListener(this));

    }

}
