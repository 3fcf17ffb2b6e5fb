/*
 * Keeps the one application object in a static field, which is set in onCreate, so getInstance
 * returns null before then. At start it initializes the user SDK with the business type, version
 * name and peer id. It also registers a GlobalBroadcast for connectivity changes, which passes
 * them on to its listeners. Activities report themselves through activityCreated and
 * activityDestroyed, so finishAllActivity can finish each one still listed.
 */
package com.cyvolio.miner.app;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.cyvolio.common.encrypt.PeerID;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.miner.broadcast.GlobalBroadcast;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.AppInfoUtil;

import java.util.LinkedList;
import java.util.List;

/**
 * The application: a singleton that keeps the list of live activities, and at start sets up the
 * sign-in SDK and the app's one broadcast receiver.
 */
public class MinerApplication extends Application {
    private static MinerApplication mInstance;
    /**
     * Kept in creation order. An activity added twice stays listed twice, and each remove drops
     * only one entry.
     */
    private final List<Activity> mActivities = new LinkedList<Activity>();

    public static MinerApplication getInstance() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        XLUserUtil.getInstance().Init(this, Const.MINE_APP_BUSSNISS_TYPE,
                AppInfoUtil.getVersionName(this), PeerID.getPeerId(this));
        registerReceiver(new GlobalBroadcast(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void activityCreated(Activity activity) {
        mActivities.add(activity);
    }

    public void activityDestroyed(Activity activity) {
        mActivities.remove(activity);
    }

    public void finishAllActivity() {
        // Walks a copy, so a removal from mActivities during the loop, as through
        // activityDestroyed, cannot break the iteration.
        for (Activity activity : new LinkedList<Activity>(mActivities)) {
            activity.finish();
        }
    }
}
