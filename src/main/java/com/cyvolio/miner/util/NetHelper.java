/*
 * Reports whether the active network, as the ConnectivityManager sees it, is connected; with no
 * active network at all the answer is false.
 */
package com.cyvolio.miner.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetHelper {

    /** Whether some network is connected now. */
    public static boolean isNetworkAvalable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
