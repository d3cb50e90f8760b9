/*
 * Tests PinDialog through its listener. Each callback appends to one shared list, and open shows a
 * fresh dialog and idles the main looper. The final assert checks the order of success, then
 * failure, then failure.
 */
package com.jaltavan.vodauth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.EditText;

import com.jaltavan.iptvauth.MyApplicationMain;
import com.jaltavan.iptvauth.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PinDialogTest {
    /**
     * Shared by all dialogs opened in one test, in callback order.
     */
    final List<String> results = new ArrayList<>();

    PinDialog open(Activity activity) {
        PinDialog dialog = new PinDialog(activity).setListener(new PinDialog.PinListener() {
            @Override
            public void onPinFailed(int state) {
                results.add("failed");
            }

            @Override
            public void onPinSuccess() {
                results.add("success");
            }
        });
        dialog.show();
        // Idling finishes showing the dialog before the test types into it.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void theSavedPinPassesAndAnyOtherFails() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // the parental PIN the box holds
        String pin = MyApplicationMain.getVodService().getPin();

        PinDialog dialog = open(activity);
        ((EditText) dialog.findViewById(R.id.pincode)).setText(pin);
        // Typing the correct PIN alone closes the dialog; no button press is needed.
        assertFalse(dialog.isShowing());

        dialog = open(activity);
        ((EditText) dialog.findViewById(R.id.pincode)).setText("1234");
        // A wrong PIN shows a toast and calls onPinFailed.
        assertEquals(activity.getString(R.string.pin_wrong), ShadowToast.getTextOfLatestToast());

        // closing the dialog without a PIN fails as well
        open(activity).dismiss();
        // Runs the dismiss callbacks so that the third result is recorded.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("success", "failed", "failed"), results);
    }
}
