package com.cyvolio.miner.broadcast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlobalBroadcastTest {
    private final List<Intent> heard = new ArrayList<Intent>();

    private final NetworkStateListener network = new NetworkStateListener() {
        @Override
        public void onNetworkStateChange(Context context, Intent intent) {
            heard.add(intent);
        }
    };

    private final BroadcastListener other = new BroadcastListener() {
        @Override
        protected void onEvent(String action) {
            heard.add(mIntent);
        }

        @Override
        protected IntentFilter getIntentFilter() {
            return new IntentFilter("other");
        }
    };

    private void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theApplicationsReceiverHandsEachIntentToTheListenersItsFilterTakes() {
        GlobalBroadcast.registerBroadcastListener(network);
        GlobalBroadcast.registerBroadcastListener(other);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, ConnectivityManager.TYPE_WIFI);

        send(change);
        assertEquals(1, heard.size());
        assertEquals(ConnectivityManager.CONNECTIVITY_ACTION, heard.get(0).getAction());

        new GlobalBroadcast().onReceive(RuntimeEnvironment.getApplication(), new Intent("other"));
        assertEquals(2, heard.size());
        assertEquals("other", heard.get(1).getAction());

        GlobalBroadcast.unregisterBroadcastListener(network);
        GlobalBroadcast.unregisterBroadcastListener(other);
        send(change);
        assertEquals(2, heard.size());
    }
}
