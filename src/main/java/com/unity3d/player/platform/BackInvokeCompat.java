/*
 * Static helpers around Android's back-event dispatching. They find the dispatcher of an Activity
 * or Dialog, wrap a holder's action as an OnBackInvokedCallback, and register or unregister that
 * callback at a given priority.
 */
package com.unity3d.player.platform;

import android.app.Activity;
import android.app.Dialog;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

public abstract class BackInvokeCompat {

    public static void runCallback(BackCallbackHolder callback) {
        // A holder whose action is null turns the back event into a no-op instead of throwing.
        if (callback.action != null) callback.action.run();
    }

    public static OnBackInvokedDispatcher getBackDispatcher(Object context) {
        if (context instanceof Activity) return ((Activity) context).getOnBackInvokedDispatcher();
        if (context instanceof Dialog) return ((Dialog) context).getOnBackInvokedDispatcher();

        // Any context other than an Activity or Dialog is rejected.
        throw new IllegalArgumentException("Unsupported context type when getting '" + context.getClass().getName() + "' OnBackInvokedDispatcher");
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, int callbackPriority, OnBackInvokedCallback listener) {
        dispatcher.registerOnBackInvokedCallback(callbackPriority, listener);
    }

    public static void unregisterBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback listener) {
        dispatcher.unregisterOnBackInvokedCallback(listener);
    }

    public static OnBackInvokedCallback createBackCallback(BackCallbackHolder callback) {
        // The lambda reads callback.action each time the back event fires, not when it is created,
        // so a later change to the holder's action takes effect.
        return () -> runCallback(callback);
    }
} // abstract class BackInvokeCompat
