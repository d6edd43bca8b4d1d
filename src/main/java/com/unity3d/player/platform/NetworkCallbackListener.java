/*
 * Network callback that writes the connection kind into its owner's connectionType field: 0 for
 * none, 1 for cellular and 2 for any other transport.
 */
package com.unity3d.player.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class NetworkCallbackListener extends ConnectivityManager.NetworkCallback {
    public final NetworkConnectivity owner;

    public NetworkCallbackListener(final NetworkConnectivity owner) {
        this.owner = owner;
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities);
        // A network with a cellular transport counts as 1 even if it has other transports; every
        // other network, such as Wi-Fi or Ethernet, counts as 2.
        if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            owner.connectionType = 1;
        else
            owner.connectionType = 2;
    }

    @Override
    public final void onUnavailable() {
        super.onUnavailable();
        owner.connectionType = 0;
    }

    @Override
    public final void onLost(Network network) {
        super.onLost(network);
        // Losing the network drops the value to 0 at once; a later capabilities change for a new
        // network raises it again.
        owner.connectionType = 0;
    }
}
