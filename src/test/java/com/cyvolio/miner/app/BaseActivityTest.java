/*
 * Exercises BaseActivity through the minimal Screen subclass: the title bar's back row, the
 * connectivity broadcast handling and the keep-alive sign-out. Screen counts calls to the two
 * network hooks. networkChange sets the shadow ConnectivityManager's state for one network type,
 * sends the system broadcast and idles the main looper, so the receiver has run before the
 * counters are read. The session test signs in, fires the alarm that keep-alive schedules, and
 * expects a toast followed by a signed-out user.
 */
package com.cyvolio.miner.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.R;
import com.cyvolio.miner.util.LoginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** The smallest screen: just the title bar, counting the network hooks. */
    public static class Screen extends BaseActivity {
        int connected;
        int disconnected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The content view is set before super.onCreate, so the title bar views are in the
            // window when BaseActivity's onCreate runs.
            setContentView(R.layout.common_title_bar);
            super.onCreate(savedInstanceState);
        }

        @Override
        protected void doNetworkConnected() {
            connected++;
        }

        @Override
        protected void doNetworkDisconnected() {
            disconnected++;
        }
    }

    private ActivityController<Screen> controller;
    private Screen screen;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(Screen.class).setup();
        screen = controller.get();
    }

    @After
    public void tearDown() {
        // Runs each test's activity through the rest of its lifecycle, so every test ends with it
        // destroyed.
        controller.pause().stop().destroy();
    }

    @Test
    public void titleBarBackClosesTheScreen() {
        screen.mTitleBar.tvTitle.setText("标题");
        screen.mTitleBar.setHeadRightEnabled(false);
        assertFalse(screen.mTitleBar.tvHeaderRight.isEnabled());

        screen.mTitleBar.llHeaderLeft.performClick();
        assertTrue(screen.isFinishing());
    }

    private void networkChange(int type, boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
        // The broadcast is delivered through the main looper. Without idling it, the counters
        // would still hold their old values when asserted.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void connectivityChangesReachTheNetworkHooksWhileVisible() {
        networkChange(ConnectivityManager.TYPE_WIFI, true);
        networkChange(ConnectivityManager.TYPE_MOBILE, false);
        // One connected and one disconnected broadcast each reach exactly one hook.
        assertEquals(1, screen.connected);
        assertEquals(1, screen.disconnected);

        // While stopped, a further connect leaves the count at 1, so the hooks fire only while the
        // activity is visible.
        controller.pause().stop();
        networkChange(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(1, screen.connected);
        // Brought back to resumed, so tearDown's pause, stop and destroy start from the state they
        // expect.
        controller.restart().resume();
    }

    /** Signs in and stores the user as LoginActivity does, with the keep-alive on. */
    private XLUserInfo signIn() throws Exception {
        assertEquals(0, XLUserUtilTestHelper.signIn("blue@example.com", "blue123"));
        LoginHelper.getInstance().storeLoginInfo();
        // Turning keep-alive on schedules the alarm that keepAliveShows later fires.
        XLUserUtil.getInstance().setKeepAlive(true, -1);
        // Copies the current session before any later sign-in replaces it.
        XLUserInfo user = new XLUserInfo();
        user.copyUserData(XLUserUtil.getInstance().getCurrentUser());
        return user;
    }

    /** Fires the keep-alive alarm and waits for the toast it leads to. */
    private void keepAliveShows(int toast) throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowToast.reset();
        // Sends the alarm's PendingIntent directly instead of advancing the clock to its trigger
        // time.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        String expected = screen.getString(toast);
        XLUserUtilTestHelper.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // No alarm is scheduled again once the session has ended.
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        XLUserUtilTestHelper.await(() -> !XLUserUtil.getInstance().getCurrentUser().userIsLogined());
    }

    @Test
    public void sessionsTheStandInEndsSignTheAppOutWithTheirToasts() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();

        XLUserInfo first = signIn();
        signIn(); // the same account signs in elsewhere; the app still holds the first session
        // Putting the first, superseded session back makes the keep-alive check a session ended by
        // the later sign-in, which gives the kickout toast.
        XLUserUtil.getInstance().getCurrentUser().copyUserData(first);
        keepAliveShows(R.string.user_logout_kickout);

        signIn();
        // A zero lifetime plus a short sleep lets the newest session expire, which gives the
        // timeout toast instead.
        XLUserUtilTestHelper.setSessionLifetime(0);
        Thread.sleep(5);
        keepAliveShows(R.string.user_logout_timeout);
    }
}
