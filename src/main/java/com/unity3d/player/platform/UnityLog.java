/*
 * Error and warning logging under the "Unity" tag, silenced when quiet is set.
 */
package com.unity3d.player.platform;

import android.util.Log;

import java.util.function.Supplier;

public abstract class UnityLog {
    public static boolean quiet = false;

    public static void logError(Supplier<String> logMsg) {
        // The supplier runs only when logging is on, so quiet mode never builds the message.
        if (!quiet) Log.e("Unity", logMsg.get());
    }

    public static void logWarning(Supplier<String> logMsg) {
        if (!quiet) Log.w("Unity", logMsg.get());
    }
} // abstract class UnityLog
