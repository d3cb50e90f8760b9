/*
 * Static wrappers around ConnectivityManager, Network, Context and the security policy. They find
 * the active network, get its opaque long handle, fetch typed system services, read the app-wide
 * cleartext setting and report whether a network worked.
 */
package app.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.security.NetworkSecurityPolicy;

public final class NetworkHelper {
    public static Network activeNetwork(ConnectivityManager connectivity) {
        return connectivity.getActiveNetwork();
    }

    public static long networkHandle(Network network) {
        return network.getNetworkHandle();
    }

    public static <T> T systemService(Context context, Class<T> serviceClass) {
        return context.getSystemService(serviceClass);
    }

    public static boolean isCleartextPermitted() {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }

    public static void reportConnectivity(ConnectivityManager connectivity, Network network, boolean success) {
        connectivity.reportNetworkConnectivity(network, success);
    }
}
