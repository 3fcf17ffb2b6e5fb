/*
 * Base for the app's activities that ties each activity's lifecycle to app-wide registries. It
 * registers with the application on create and adds a logout observer that turns the logout reason
 * into a toast. It listens for network broadcasts only between onStart and onStop. It offers
 * shared toast and waiting-dialog helpers, plus three empty hooks that subclasses override to
 * react to connectivity changes. onDestroy undoes the create-time registrations and closes any
 * open waiting dialog.
 */
package com.cyvolio.miner.app;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.widget.Toast;

import com.cyvolio.miner.R;
import com.cyvolio.miner.broadcast.GlobalBroadcast;
import com.cyvolio.miner.broadcast.NetworkStateListener;
import com.cyvolio.miner.dialog.XLWaitingDialog;
import com.cyvolio.miner.util.LoginHelper;
import com.cyvolio.miner.view.TitlebarHolder;

public class BaseActivity extends FragmentActivity {
    /**
     * Built from the runtime class, so log lines from a subclass carry that subclass's name.
     */
    protected final String TAG = getClass().getSimpleName();
    /**
     * Created on the first showWaitingDialog call and then reused for the life of the activity.
     */
    protected XLWaitingDialog mWaitingDialog;
    protected TitlebarHolder mTitleBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MinerApplication.getInstance().activityCreated(this);
        // The observer field below is already set here, because field initializers run while the
        // object is being constructed, before onCreate is called.
        LoginHelper.getInstance().addLogoutObserver(mLogoutListener);
        mTitleBar = new TitlebarHolder(this);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so the network hooks only fire while the activity
        // is started; the two calls must stay paired.
        GlobalBroadcast.registerBroadcastListener(mNetworkListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        GlobalBroadcast.unregisterBroadcastListener(mNetworkListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mLogoutListener != null) {
            LoginHelper.getInstance().removeLogoutObserver(mLogoutListener);
        }
        MinerApplication.getInstance().activityDestroyed(this);
        // Dismissing here keeps a dialog that is still showing from staying attached to the window
        // of a destroyed activity.
        dismissWaitingDialog();
    }

    private LoginHelper.LogoutObserver mLogoutListener = new LoginHelper.LogoutObserver() {
        @Override
        public void OnLogout(int logoutType) {
            updateLoginState(logoutType);
        }
    };

    private void updateLoginState(int logoutType) {
        // KICKOUT and TIMEOUT each get their own message, type 10 shows nothing, and 0 or any
        // other value shows the invalid-session message; for example, OnLogout(7) shows
        // user_logout_invalid.
        if (logoutType == LoginHelper.LOGOUT_KICKOUT) {
            showToast(R.string.user_logout_kickout);
        } else if (logoutType == LoginHelper.LOGOUT_TIMEOUT) {
            showToast(R.string.user_logout_timeout);
        } else if (logoutType == 0) {
            showToast(R.string.user_logout_invalid);
        } else if (logoutType == 10) {
            // no toast for this logout type
        } else {
            showToast(R.string.user_logout_invalid);
        }
    }

    public void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    public void showToast(int msg) {
        showToast(getString(msg));
    }

    public void showWaitingDialog(String msg) {
        // Repeated calls reuse one dialog and only change its hint text, so calling twice does not
        // stack two dialogs.
        if (mWaitingDialog == null) {
            mWaitingDialog = new XLWaitingDialog(this);
        }
        mWaitingDialog.setProHintStr(msg);
        if (!mWaitingDialog.isShowing()) {
            mWaitingDialog.show();
        }
    }

    public void showWaitingDialog(int msg) {
        this.showWaitingDialog(getString(msg));
    }

    public void dismissWaitingDialog() {
        // Does nothing when no dialog was ever created or it is already hidden, which lets
        // onDestroy call it unconditionally.
        if (mWaitingDialog != null && mWaitingDialog.isShowing()) {
            mWaitingDialog.dismiss();
        }
    }

    /**
     * Empty by default; the network listener calls this after any connect, including right after
     * doWifiConnected for Wi-Fi.
     */
    protected void doNetworkConnected() {
    }

    protected void doNetworkDisconnected() {
    }

    protected void doWifiConnected() {
    }

    private NetworkStateListener mNetworkListener = new NetworkStateListener() {

        @Override
        public void onNetworkStateChange(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // The connection state is looked up for the broadcast's EXTRA_NETWORK_TYPE rather than
            // for the active network; a type the device lacks counts as disconnected.
            int networkType = intent.getExtras().getInt(
                    ConnectivityManager.EXTRA_NETWORK_TYPE);

            boolean isWiFi = networkType == ConnectivityManager.TYPE_WIFI;
            boolean isMobile = networkType == ConnectivityManager.TYPE_MOBILE;

            NetworkInfo networkInfo = cm.getNetworkInfo(networkType);

            boolean isConnected = networkInfo != null && networkInfo.isConnected();
            if (isWiFi) {
                if (isConnected) {
                    Log.d(TAG, "Wi-Fi CONNECTED");
                    doWifiConnected();
                } else {
                    Log.d(TAG, "Wi-Fi DISCONNECTED");
                }
            } else if (isMobile) {
                if (isConnected) {
                    Log.d(TAG, "Mobile CONNECTED");
                } else {
                    Log.d(TAG, "Mobile DISCONNECTED");
                }
            } else {
                if (isConnected) {
                    // networkInfo cannot be null here, since isConnected is only true for a
                    // non-null info.
                    Log.d(TAG, networkInfo.getTypeName() + " CONNECTED");
                } else {
                    // When disconnected, networkInfo may be null, so the numeric type is logged in
                    // place of a type name.
                    Log.d(TAG, networkType + " DISCONNECTED");
                }
            }

            // This follows the broadcast's own network only, so a Wi-Fi drop calls
            // doNetworkDisconnected even while mobile data stays connected, and a Wi-Fi connect
            // calls doWifiConnected and then doNetworkConnected.
            if (isConnected) {
                doNetworkConnected();
            } else {
                doNetworkDisconnected();
            }
        }
    };
}
