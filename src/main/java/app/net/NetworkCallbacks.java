/*
 * Static wrappers for platform registration calls: network callbacks delivered on a given Handler,
 * a broadcast receiver limited by sender permission and flags, and a context for a named split.
 */
package app.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkRequest;
import android.os.Handler;

import org.chromium.base.StrictModeContext;

public final class NetworkCallbacks {
    public static Context createSplitContext(Context context, String splitName) throws PackageManager.NameNotFoundException {
        // The split context is created inside a StrictModeContext try-with-resources block, which
        // is closed whether the method returns or throws. NameNotFoundException passes straight to
        // the caller.
        try (StrictModeContext ignored = StrictModeContext.l()) {
            return context.createContextForSplit(splitName);
        }
    }

    /**
     * Callbacks registered here run on the supplied Handler's thread, not on the thread that
     * registered them.
     */
    public static void registerDefaultCallback(ConnectivityManager manager, ConnectivityManager.NetworkCallback callback, Handler handler) {
        manager.registerDefaultNetworkCallback(callback, handler);
    }

    public static void registerCallback(ConnectivityManager manager, NetworkRequest request, ConnectivityManager.NetworkCallback callback, Handler handler) {
        manager.registerNetworkCallback(request, callback, handler);
    }

    /**
     * Only senders holding broadcastPermission can reach the receiver. The return value is the
     * current sticky broadcast matching the filter, or null if none matches.
     */
    public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter, String broadcastPermission, Handler scheduler, int flags) {
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler, flags);
    }
}
