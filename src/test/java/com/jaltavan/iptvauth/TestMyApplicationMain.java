package com.jaltavan.iptvauth;

import android.provider.Settings;

/**
 * Robolectric starts this in place of MyApplicationMain (the Test prefix): it gives the device an
 * ANDROID_ID, as every real device has, before the app starts.
 */
public class TestMyApplicationMain extends MyApplicationMain {
    @Override
    public void onCreate() {
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        super.onCreate();
    }
}
