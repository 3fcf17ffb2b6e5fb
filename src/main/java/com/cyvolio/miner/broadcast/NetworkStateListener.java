/*
 * Listens for connectivity changes delivered by GlobalBroadcast. It hands onNetworkStateChange the
 * context and intent that GlobalBroadcast stored on it just before calling onEvent.
 */
package com.cyvolio.miner.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

/**
 * Hears connectivity changes and hands each one to onNetworkStateChange.
 */
public abstract class NetworkStateListener extends BroadcastListener {

    @Override
    protected void onEvent(String action) {
        // The action is ignored, since the filter below accepts only the connectivity action.
        onNetworkStateChange(mContext, mIntent);
    }

    @Override
    protected IntentFilter getIntentFilter() {
        return new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    public abstract void onNetworkStateChange(Context context, Intent intent);
}
