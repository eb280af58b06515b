/*
 * Starts the core, then stores its handle and the context on RiskSdkImpl.instance, which must
 * already exist when this runs.
 */
package com.dx.mobile.risk.core;

import android.content.Context;

/**
 * Starts the native core and keeps its handle and the context on the shared instance.
 */
public class SdkStarter {
    public static void start(int version, Context context) {
        RiskSdkImpl.instance.handle = RiskBridge.start(version, context);
        RiskSdkImpl.instance.context = context;
    }
}
