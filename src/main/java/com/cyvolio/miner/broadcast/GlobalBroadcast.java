/*
 * Keeps a static list of listeners, guarded by the class lock. onReceive copies the list under the
 * lock and walks the copy outside it, so a listener may register or unregister from inside
 * onEvent. Each listener whose filter accepts the action gets the intent and context stored on it
 * before its onEvent runs.
 */
package com.cyvolio.miner.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's one receiver (the application registers it): each intent goes to the registered
 * listeners whose filter takes its action.
 */
public class GlobalBroadcast extends BroadcastReceiver {
    private static final List<BroadcastListener> mListeners = new ArrayList<BroadcastListener>();

    public static synchronized void registerBroadcastListener(BroadcastListener listener) {
        // Registering the same listener again, as judged by its equals, is ignored.
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public static synchronized void unregisterBroadcastListener(BroadcastListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        List<BroadcastListener> listeners;
        synchronized (GlobalBroadcast.class) {
            // The copy is taken under the same lock as register and unregister, so it is never
            // read half-changed.
            listeners = new ArrayList<BroadcastListener>(mListeners);
        }
        for (BroadcastListener listener : listeners) {
            // getIntentFilter is asked once per intent and listener, so a listener that builds a
            // new filter there does so on every broadcast.
            if (listener.getIntentFilter().matchAction(intent.getAction())) {
                listener.setIntent(intent);
                listener.setmContext(context);
                listener.onEvent(intent.getAction());
            }
        }
    }
}
