/*
 * Static wrappers over platform getters for private DNS state, cellular signal strength and a
 * package's long version code, each returning the platform's value unchanged.
 */
package app.net;

import android.content.pm.PackageInfo;
import android.net.LinkProperties;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

public final class DeviceNetInfo {
    public static boolean isPrivateDnsActive(LinkProperties linkProperties) {
        return linkProperties.isPrivateDnsActive();
    }

    public static String privateDnsServerName(LinkProperties linkProperties) {
        return linkProperties.getPrivateDnsServerName();
    }

    public static SignalStrength signalStrength(TelephonyManager telephonyManager) {
        return telephonyManager.getSignalStrength();
    }

    /**
     * getLongVersionCode combines versionCode and versionCodeMajor into one long.
     */
    public static long longVersionCode(PackageInfo packageInfo) {
        return packageInfo.getLongVersionCode();
    }
}
