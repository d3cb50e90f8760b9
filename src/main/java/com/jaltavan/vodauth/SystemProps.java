package com.jaltavan.vodauth;

import android.content.Context;

import java.lang.reflect.Method;

/**
 * The device's system properties (android.os.SystemProperties, reached by reflection), and the
 * values that a provisioned box keeps there for this app.
 */
public class SystemProps {
    Context context;

    public SystemProps(Context context) {
        this.context = context;
    }

    public static String get(String key, String def) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            return (String) get.invoke(null, key, def);
        } catch (Exception e) {
            return def;
        }
    }

    public static void set(String key, String value) {
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method set = c.getMethod("set", String.class, String.class);
            set.invoke(null, key, value);
        } catch (Exception e) {
        }
    }

    public static String getProperty(String key, String def) {
        return get(key, def);
    }

    public static void setProperty(String key, String value) {
        set(key, value);
    }

    /** The id that a provisioned box carries; empty on other devices. */
    public String read() {
        return get("persist.sys.jaltavan.boxid", "");
    }

    /** The account user name a provisioned box carries; empty on other devices. */
    public String getUserName() {
        return get("persist.sys.jaltavan.username", "");
    }

    /** The device code a provisioned box carries, offered as the PIN; empty on other devices. */
    public String getDeviceCode() {
        return get("persist.sys.jaltavan.devicecode", "");
    }

    /** The promotion PIN a provisioned box carries; empty on other devices. */
    public String getPromotionPin() {
        return get("persist.sys.jaltavan.promotionpin", "");
    }
}
