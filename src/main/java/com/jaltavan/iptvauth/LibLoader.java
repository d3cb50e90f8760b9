/*
 * Loads the onflow native library when the class is first used and declares static native entry
 * points into it. MyContentProvider passes the string from Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089 as the
 * key that opens its encrypted database.
 */
package com.jaltavan.iptvauth;

import android.content.Context;

public class LibLoader {
    static {
        // Runs during class initialization, so if the library cannot load, every native call below
        // fails.
        System.loadLibrary("onflow");
    }

    public static native String JUKeMpv937dn10HOKW4gNmCmWq4Ji2z3(Context ctx);

    public static native void God7TfCtL9y1YpEIAg1Cm7tfbRlkfdpp(String txt);

    public static native void on0oML88Xqb24LQSmpcu1QwrW9yeZ6jJ(String s);

    public static native String QA0X9LSvSFIPcL6frLIVdURoEi6wH2AT(Context ctx);

    public static native String Mdw5ZXGxUbVL5RIKXm167WtWWM3m1089(Context ctx);

    public static native String wXQtOZISghqYURHo0vP3db7M54KzneEf(Context ctx);

    public static native void XpNDKowSeMjfUaIGq6ylrVFxL0CtgBwZ(String s);

    public static native String Tv3ULemm0K7wAm965GxjAlc6nAJFme4B(Context ctx);
}
