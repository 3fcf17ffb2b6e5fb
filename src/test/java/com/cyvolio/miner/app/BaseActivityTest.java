package com.cyvolio.miner.app;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.R;
import com.cyvolio.miner.dialog.XLOneButtonDialog;
import com.cyvolio.miner.dialog.XLTwoButtonDialog;
import com.cyvolio.miner.util.LoginHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /** The smallest screen: just the title bar, counting the network hooks. */
    public static class Screen extends BaseActivity {
        int connected;
        int disconnected;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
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
        controller.pause().stop().destroy();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void titleBarBackClosesTheScreen() {
        screen.mTitleBar.tvTitle.setText("标题");
        screen.mTitleBar.setHeadRightEnabled(false);
        assertFalse(screen.mTitleBar.tvHeaderRight.isEnabled());

        screen.mTitleBar.llHeaderLeft.performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void dialogsShowTheirTextsAndCallTheirListeners() {
        screen.showWaitingDialog(R.string.tips);
        Dialog waiting = ShadowDialog.getLatestDialog();
        assertTrue(waiting.isShowing());
        assertEquals("提示", text(waiting, R.id.unified_loading_view_text));
        screen.showWaitingDialog("登录中");
        assertSame(waiting, ShadowDialog.getLatestDialog());
        assertEquals("登录中", text(waiting, R.id.unified_loading_view_text));
        screen.dismissWaitingDialog();
        assertFalse(waiting.isShowing());

        final List<Integer> clicks = new ArrayList<Integer>();
        DialogInterface.OnClickListener record = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        XLOneButtonDialog one = new XLOneButtonDialog(screen, 3);
        one.setContent("出错了");
        one.setBottomBtnStr("我知道了");
        one.show();
        assertEquals("出错了", text(one, R.id.dlg_content));
        assertEquals("我知道了", text(one, R.id.tv_bottom_btn));
        one.findViewById(R.id.tv_bottom_btn).performClick();
        assertFalse(one.isShowing());
        one.setBottomBtnListener(record);
        one.show();
        one.findViewById(R.id.tv_bottom_btn).performClick();
        assertEquals(List.of(DialogInterface.BUTTON_NEUTRAL), clicks);

        XLTwoButtonDialog two = new XLTwoButtonDialog(screen, 1);
        two.setTitle(R.string.tips);
        two.setContent("确定退出？");
        two.setRightBtnStr("退出");
        two.setRightBtnListener(record);
        two.show();
        assertEquals("提示", text(two, R.id.dlg_title));
        assertEquals("确定退出？", text(two, R.id.dlg_content));
        assertEquals("退出", text(two, R.id.dlg_right_btn));
        two.findViewById(R.id.dlg_right_btn).performClick();
        assertTrue(two.isShowing());
        assertEquals(List.of(DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_POSITIVE), clicks);
        two.findViewById(R.id.dlg_left_btn).performClick();
        assertFalse(two.isShowing());
    }

    private void networkChange(int type, boolean connected) {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_TYPE, type));
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void connectivityChangesReachTheNetworkHooksWhileVisible() {
        networkChange(ConnectivityManager.TYPE_WIFI, true);
        networkChange(ConnectivityManager.TYPE_MOBILE, false);
        assertEquals(1, screen.connected);
        assertEquals(1, screen.disconnected);

        controller.pause().stop();
        networkChange(ConnectivityManager.TYPE_WIFI, true);
        assertEquals(1, screen.connected);
        controller.restart().resume();
    }

    /** Signs in and stores the user as LoginActivity does, with the keep-alive on. */
    private XLUserInfo signIn() throws Exception {
        assertEquals(0, XLUserUtilTestHelper.signIn("blue@example.com", "blue123"));
        LoginHelper.getInstance().storeLoginInfo();
        XLUserUtil.getInstance().setKeepAlive(true, -1);
        XLUserInfo user = new XLUserInfo();
        user.copyUserData(XLUserUtil.getInstance().getCurrentUser());
        return user;
    }

    /** Fires the keep-alive alarm and waits for the toast it leads to. */
    private void keepAliveShows(int toast) throws Exception {
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowToast.reset();
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        String expected = screen.getString(toast);
        XLUserUtilTestHelper.await(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(null, shadowOf(alarms).peekNextScheduledAlarm());
        XLUserUtilTestHelper.await(() -> !XLUserUtil.getInstance().getCurrentUser().userIsLogined());
    }

    @Test
    public void sessionsTheStandInEndsSignTheAppOutWithTheirToasts() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();

        XLUserInfo first = signIn();
        signIn(); // the same account signs in elsewhere; the app still holds the first session
        XLUserUtil.getInstance().getCurrentUser().copyUserData(first);
        keepAliveShows(R.string.user_logout_kickout);

        signIn();
        XLUserUtilTestHelper.setSessionLifetime(0);
        Thread.sleep(5);
        keepAliveShows(R.string.user_logout_timeout);
    }
}
