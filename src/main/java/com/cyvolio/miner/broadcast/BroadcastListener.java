/*
 * Base for listeners that handle an action string in onEvent and supply their own IntentFilter.
 * The two protected setters store the Intent and Context that subclasses then read as mIntent and
 * mContext.
 */
package com.cyvolio.miner.broadcast;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class BroadcastListener {

    protected Intent mIntent;
    protected Context mContext;

    protected void setIntent(Intent intent) {
        mIntent = intent;
    }

    protected void setmContext(Context context) {
        mContext = context;
    }

    protected abstract void onEvent(String action);

    protected abstract IntentFilter getIntentFilter();
}
