package com.melvivik.android.etext.controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Registered with createConnectivityIntentFilter(); on each connectivity change it reads the
 * active network, as DataStore.isOffline does, and reports it as connected or disconnected.
 */
public abstract class ConnectivityBroadcastReceiver extends BroadcastReceiver {

    public static IntentFilter createConnectivityIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        if (info != null && info.isAvailable()) {
            onNetworkConnected();
        } else {
            onNetworkDisconnected();
        }
    }

    protected abstract void onNetworkConnected();

    protected abstract void onNetworkDisconnected();
}
