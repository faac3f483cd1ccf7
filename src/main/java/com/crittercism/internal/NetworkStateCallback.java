/*
 * When a network becomes available, asks the SendScheduler to schedule a send, but only while it
 * has data waiting; the other callbacks only log or do nothing.
 */
package com.crittercism.internal;

import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;

/**
 * Listen for network state changes and schedule a send when a network becomes available.
 */
public final class NetworkStateCallback extends ConnectivityManager.NetworkCallback {
    final SendScheduler scheduler;

    public NetworkStateCallback(SendScheduler scheduler) {
        super();
        this.scheduler = scheduler;
    }

    @Override
    public void onAvailable(Network network) {
        // The store sets dataPending when it reports new data, and taking a batch clears it.
        // scheduleSend still refuses while sending is disabled, suspended, scheduled or in flight.
        if (scheduler.dataPending) {
            scheduler.scheduleSend();
        }
    }

    @Override
    public void onLosing(Network network, int maxMsToLive) {
        InternalLogger.debug("onLosing: " + network);
    }

    @Override
    public void onLost(Network network) {
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
    }

    @Override
    public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
    }
}
