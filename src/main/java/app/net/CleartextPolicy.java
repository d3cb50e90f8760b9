/*
 * Asks the platform network security policy whether plain-text traffic to one given host is
 * allowed.
 */
package app.net;

import android.security.NetworkSecurityPolicy;

public final class CleartextPolicy {
    public static boolean isHostCleartextPermitted(String hostname) {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted(hostname);
    }
}
