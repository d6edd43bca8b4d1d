/*
 * Tracks the kind of the current default network in connectionType: 0 for none, 1 for cellular and
 * 2 for other. The constructor seeds the value from the active network and then registers a
 * NetworkCallbackListener that keeps it current. unregister stops those updates.
 */
package com.unity3d.player.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkConnectivity {
    public final ConnectivityManager connectivityManager;
    public final NetworkCallbackListener callback;
    /**
     * The value stays 0 when the manager is missing, or when no active network or capabilities are
     * found.
     */
    public int connectionType = 0;

    public NetworkConnectivity(final Context context) {
        // The callback is created before the null check, so this final field is set on every path
        // and unregister can always refer to it.
        callback = new NetworkCallbackListener(this);
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connectivityManager == null) {
            UnityLog.logError(() -> "NetworkConnectivity: ConnectivityManager not found");
            return;
        }

        Network network = connectivityManager.getActiveNetwork();
        if (network != null) {
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities != null) {
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
                    connectionType = 1;
                else
                    connectionType = 2;
            }
        }
        // Seeding first gives a usable value right away; the registered callback then overwrites
        // it as the default network changes.
        connectivityManager.registerDefaultNetworkCallback(callback);
    }

    public final void unregister() {
        // This matches the constructor's early return: without a manager, nothing was registered.
        if (connectivityManager == null) {
            return;
        }
        connectivityManager.unregisterNetworkCallback(callback);
    }
}
