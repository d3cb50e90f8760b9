package com.jaltavan.vodauth;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The QR scanner screen the PIN entry and the settings open with IntentIntegrator. It is the
 * library's CaptureActivity; the manifest leaves its orientation free, since both callers unlock it.
 */
public class AnyOrientationCaptureActivity extends CaptureActivity {
}
