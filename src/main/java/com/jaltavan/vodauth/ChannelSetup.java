package com.jaltavan.vodauth;

import android.content.Context;

/**
 * Prepares the app's home-screen channel before SynchronizeChannelJobService creates it.
 */
class ChannelSetup {
    /**
     * A new channel holds no programmes yet, so programme ids stored for an earlier channel are
     * dropped and every title is inserted into the new one. The removal stays pending on the shared
     * editor until the job commits the new channel's id.
     */
    static void initialize(Context context) {
        AuthManager.prefsEditor.remove("channel_new_programs");
    }
}
