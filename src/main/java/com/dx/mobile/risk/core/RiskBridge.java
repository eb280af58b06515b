/*
 * Declares the native entry points. start creates a core and returns its handle, which SdkStarter
 * stores on the shared instance for the other calls. queryApps reads back a value that the core
 * stored under a key.
 */
package com.dx.mobile.risk.core;

import android.content.Context;

/**
 * JNI bridge to the SDK's native core. Every call but setPrivacyList and recordStatus names the
 * core by the handle that start returns.
 */
public class RiskBridge {
    public static native long start(int version, Context context);

    public static native String queryApps(long handle, String key);

    public static native void report(long handle, String actionTitle, String[] actionArgs, long rateDelay);

    public static native void setPrivacyList(long privacyList);

    public static native void sendAppList(long handle, String key, String packages);

    /**
     * Takes no handle. The tests see it logged as status type=8, with codes 32 and 33 for the two
     * checked package names.
     */
    public static native void recordStatus(int type, int code, String message);

    public static native void uploadAppList(long handle, String[] pairs);
}
