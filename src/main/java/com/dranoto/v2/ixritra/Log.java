package com.dranoto.v2.ixritra;

/** The app's log: android.util.Log under the caller's tag. */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }
}
