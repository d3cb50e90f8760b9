/*
 * Calls addSuppressed directly when the Android API level is 19 or higher, or cannot be read.
 * Otherwise it falls back to the parent class's reflective path.
 */
package app.suppress.compat;

import app.suppress.ThrowableSuppressor;

public class SdkAwareSuppressor extends ThrowableSuppressor {
    @Override // ThrowableSuppressor
    public void suppress(Throwable cause, Throwable exception) {
        if (isSdkAtLeast(19)) {
            cause.addSuppressed(exception);
        } else {
            super.suppress(cause, exception);
        }
    }

    private final boolean isSdkAtLeast(int version) {
        Integer sdk = SdkVersionHolder.sdkInt;
        // An unknown level counts as new enough, so on a JVM without the Android Build class the
        // direct call is used.
        return sdk == null || sdk.intValue() >= version;
    }

    private static final class SdkVersionHolder {
        public static final Integer sdkInt;

        static {
            new SdkVersionHolder();
            Integer resultInteger;

            try {
                // Reading the field by reflection keeps this class loadable off Android. A missing
                // class, a non-Integer value, or a level of zero or below all end as null.
                Object result = Class.forName("android.os.Build$VERSION").getField("SDK_INT").get(null);
                if (result instanceof Integer) {
                    resultInteger = (Integer) result;
                } else {
                    resultInteger = null;
                }
            } catch (Throwable ignored){
                resultInteger = null;
            }

            sdkInt = resultInteger != null && resultInteger.intValue() > 0 ? resultInteger : null;
        }
    }
}
