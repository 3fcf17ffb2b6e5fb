/*
 * Robolectric tests of the settings screen. The version row runs an update check whose dialog or
 * toast is read back, five title taps reveal the developer switch that moves checks to the test
 * channel, the other rows start their screens, and sign-out clears the session, the devices and
 * every open screen. Results arrive off the main thread, so the helpers poll with
 * XLUserUtilTestHelper.await. Preference values are written before the activity is built so that
 * it reads them on create, and requests to the standin.example host change what the update server
 * returns to the next check.
 */
package com.cyvolio.miner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cyvolio.common.member.XLOnUserListener;
import com.cyvolio.common.member.XLUserInfo;
import com.cyvolio.common.member.XLUserUtil;
import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.bean.Ubus.UbusDevice;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.scanner.ScannerActivity;
import com.cyvolio.miner.util.LoginHelper;
import com.cyvolio.miner.util.PreferenceHelper;
import com.cyvolio.miner.view.UserGuideActivity;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsActivityTest {
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private AppSettingsActivity screen;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();
        // Written before setup() so the nickname row shows it when the screen is created.
        PreferenceHelper.getInstance().setString(Const.NICK_NAME, "蓝钻用户");
        screen = Robolectric.buildActivity(AppSettingsActivity.class).setup().get();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps the version and waits for the check's answer; returns the latest dialog. */
    private Dialog checkVersion() throws Exception {
        // Clearing toasts first makes getTextOfLatestToast report only what this check shows.
        ShadowToast.reset();
        screen.findViewById(R.id.ll_appsettings_version).performClick();
        // Right after the click, the latest dialog is the waiting one. Once it stops showing, the
        // check has answered, and the latest dialog is either the update offer or, when there is
        // no update, that same hidden waiting dialog.
        Dialog waiting = ShadowDialog.getLatestDialog();
        XLUserUtilTestHelper.await(() -> !waiting.isShowing());
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void theVersionIsNewestOnTheStableChannelAndTheDeveloperSwitchOffersTheTestOne() throws Exception {
        assertEquals("蓝钻用户", ((TextView) screen.findViewById(R.id.tv_appsettings_nickname)).getText().toString());
        assertEquals("1.0.0", ((TextView) screen.findViewById(R.id.tv_app_version_name)).getText().toString());
        checkVersion();
        assertEquals("已是最新版本", ShadowToast.getTextOfLatestToast());

        View develop = screen.findViewById(R.id.ll_develop_switch);
        // The switch row stays invisible through the first four taps and shows only after the
        // fifth, because visibility is asserted before each tap.
        for (int i = 0; i < 5; i++) {
            assertEquals(View.INVISIBLE, develop.getVisibility());
            screen.findViewById(R.id.tv_common_title_bar_main).performClick();
        }
        assertEquals(View.VISIBLE, develop.getVisibility());
        // With the developer switch on, the check reaches the test channel, which offers 1.1.0.
        screen.findViewById(R.id.swb_use_develop).performClick();
        Dialog offer = checkVersion();
        assertTrue(offer.isShowing());
        assertEquals("最新版本：1.1.0", text(offer, R.id.app_dlg_content_title));
        assertEquals("安装包大小：1.2MB", text(offer, R.id.apk_size_desc));
    }

    @Test
    public void rowsOpenTheirScreens() {
        // Rows and screens are paired by index, and each click must start exactly the activity at
        // the same index.
        int[] rows = {R.id.ll_appsettings_welcome, R.id.ll_appsettings_userguide, R.id.ll_appsettings_feedback,
                R.id.ll_appsettings_scan};
        Class<?>[] screens = {WelcomeActivity.class, UserGuideActivity.class, FeedbackActivity.class,
                ScannerActivity.class};
        for (int i = 0; i < rows.length; i++) {
            screen.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), app.getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void theOfferedUpdateDownloadsWholeAndInstalls() throws Exception {
        // Sets the developer flag directly rather than tapping the switch, so the check offers the
        // test channel's update.
        PreferenceHelper.getInstance().setBoolean(Const.DEVELOP_USE, true);
        Dialog offer = checkVersion();
        offer.findViewById(R.id.dlg_right_btn).performClick();
        // The offer dialog turns into a progress view during the download, and the install Intent
        // only arrives once the file is complete.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.dlg_progress_layout).getVisibility());
        Intent[] install = {null};
        XLUserUtilTestHelper.await(() -> (install[0] = app.getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        // 1258291 / 1048576 ≈ 1.2, which matches the 1.2MB shown in the offer dialog.
        assertEquals(1258291, new File(install[0].getData().getPath()).length()); // the test channel's size
        assertEquals("正在下载 100%", text(offer, R.id.dlg_progress_tv));
        assertFalse(offer.isShowing());

        // downloaded whole: installed at once
        checkVersion().findViewById(R.id.dlg_right_btn).performClick();
        assertEquals(install[0].getData(), app.getNextStartedActivity().getData());
    }

    @Test
    public void anApkSentWithoutItsLengthDownloadsWholeAndInstalls() throws Exception {
        // The request on the control path is made before the check so that the next apk reply is
        // sent without its length; the download must still come out at the full 1258291 bytes.
        new URL("http://standin.example/app_update/unsized?host=test.update.example").openStream().readAllBytes();
        PreferenceHelper.getInstance().setBoolean(Const.DEVELOP_USE, true);
        checkVersion().findViewById(R.id.dlg_right_btn).performClick();
        Intent[] install = {null};
        XLUserUtilTestHelper.await(() -> (install[0] = app.getNextStartedActivity()) != null);
        assertEquals(1258291, new File(install[0].getData().getPath()).length());
    }

    @Test
    public void aFailedCheckSaysSo() throws Exception {
        // After the withdraw request on the update host, the next check fails and shows the
        // network-failure toast.
        new URL("http://standin.example/app_update/withdraw?host=update.example").openStream().readAllBytes();
        checkVersion();
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signOutAsksThenEndsTheSessionAndEveryScreenAndLeadsToLogin() throws Exception {
        assertEquals(0, XLUserUtilTestHelper.signIn("blue@example.com", "blue123"));
        // Storing the login info, clearing the first-start flag and saving the session id set up
        // what SplashActivity reads on the next start, and what the old-session login below
        // reuses.
        LoginHelper.getInstance().storeLoginInfo();
        PreferenceHelper.getInstance().setBoolean(Const.IS_FIRST_START, false);
        PreferenceHelper.getInstance().setInt(Const.USER_DCDN_TYPE, Const.DCDN_TYPE_BLUE);
        String session = PreferenceHelper.getInstance().getString(Const.USER_SESSION_ID, null);
        DeviceManager.getInstance().updateUbusDevices(Arrays.asList(new Gson().fromJson(
                "{\"device_id\":\"M1001\",\"device_name\":\"A\",\"status\":\"online\",\"dcdn_id\":\"x\"}", UbusDevice.class)));
        // A second activity is kept open so the test can check that sign-out finishes every
        // screen, not only settings.
        Activity other = Robolectric.buildActivity(FeedbackActivity.class).setup().get();

        screen.findViewById(R.id.tv_appsettings_logout).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("确定退出当前账号吗？", text(confirm, R.id.dlg_content));
        confirm.findViewById(R.id.dlg_right_btn).performClick();
        assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing() && other.isFinishing());
        assertTrue(DeviceManager.getInstance().isEmpty());
        // Sign-out completes in the background, so the test waits until the current user is logged
        // out.
        XLUserUtilTestHelper.await(() -> !XLUserUtil.getInstance().getCurrentUser().userIsLogined());

        int[] code = {Integer.MIN_VALUE};
        // Logging in again with the saved session id must fail with code 1, showing that the old
        // session no longer works.
        XLUserUtil.getInstance().userLoginWithSessionid(10001, session, 0, 0, new XLOnUserListener() {
            @Override
            public boolean onUserSessionidLogin(int errorCode, String errorDesc, XLUserInfo userinfo, Object userdata) {
                code[0] = errorCode;
                return true;
            }
        }, null);
        XLUserUtilTestHelper.await(() -> code[0] != Integer.MIN_VALUE);
        assertEquals(1, code[0]);

        // the next start goes to the login screen
        Robolectric.buildActivity(SplashActivity.class).setup();
        // Splash routes only after a delay, so the looper is advanced three seconds before its
        // started activity is read.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(LoginActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    }
}
