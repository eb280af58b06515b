/*
 * Hands the name to System.loadLibrary, so it is given without the lib prefix or the .so suffix.
 */
package com.dx.mobile.risk.core;

import android.content.Context;

/**
 * Loads the SDK's native libraries. A LinkageError goes on to the caller.
 */
public class NativeLoader {
    public static void load(Context context, String name) throws LinkageError {
        System.loadLibrary(name);
    }
}
