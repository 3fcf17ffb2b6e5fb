/*
 * Checks MainActivity's home screen for a blue account, for a red account and for a failed
 * automatic sign-in. The home helper signs in through LoginTestHelper and launches the activity
 * with the need_login extra. When that extra is true, home first calls init again so the activity
 * has to sign in by itself. text reads a TextView by id, and tap clicks a view and returns the
 * intent that the click started. setUp empties DeviceManager so that device counts from an earlier
 * test cannot carry over.
 */
package com.cyvolio.miner;

import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();
        DeviceManager.getInstance().removeAllDevices();
    }

    /** Signs in as LoginActivity does and opens the home screen. */
    private static MainActivity home(String account, String password, int dcdnType, boolean needLogin) throws Exception {
        // The sign-in and stored preferences always happen; needLogin only decides whether the
        // helper is re-initialised afterwards.
        LoginTestHelper.signIn(account, password, dcdnType);
        if (needLogin) {
            XLUserUtilTestHelper.init();
        }
        return Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("need_login", needLogin)).setup().get();
    }

    private static String text(MainActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    private static Intent tap(MainActivity home, int id) {
        home.findViewById(id).performClick();
        // getNextStartedActivity returns null when the click started nothing, so a caller reading
        // the component would then fail with a NullPointerException.
        return shadowOf(home).getNextStartedActivity();
    }

    @Test
    public void blueUserSeesDevicesCrystalsAndGetsTheWebSession() throws Exception {
        MainActivity home = home("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE, false);
        ListView list = (ListView) home.findViewById(R.id.lv_devices);
        // The device list and the crystal figures load separately; waiting for both, five rows and
        // a non-empty today value, keeps the checks below from seeing a partly loaded screen.
        await(() -> list.getCount() == 5 && text(home, R.id.tv_my_crystal_today_produce).length() > 0);
        assertEquals("蓝钻用户的设备", text(home, R.id.tv_fg_devices_user_nickname));
        assertEquals("共5台", text(home, R.id.tv_fg_devices_nums));
        assertEquals("181", text(home, R.id.tv_my_crystal_today_produce));
        assertEquals("10000", text(home, R.id.tv_my_crystal_history_produce));
        // Ordered by status: the paused and offline ones first, the two online ones last.
        int m1001 = -1;
        for (int i = 0; i < 5; i++) {
            Device device = (Device) list.getItemAtPosition(i);
            // Positions 0 to 2 must not be online and 3 and 4 must be, so any other order of the
            // five devices fails here.
            assertEquals(i >= 3, device.getDeviceStatus() == Device.DEVICE_ONLINE);
            m1001 = "M1001".equals(device.getDeviceId()) ? i : m1001;
        }

        Intent today = tap(home, R.id.ll_today_produce);
        assertEquals(TotalTodayProduce.class.getName(), today.getComponent().getClassName());
        // The delta of 0 requires the extra to equal 609.5 exactly.
        assertEquals(609.5, today.getDoubleExtra("yesterday_produce", 0), 0);
        Intent left = tap(home, R.id.ll_history_produce);
        assertEquals(HistoryProduce.class.getName(), left.getComponent().getClassName());
        assertEquals(10000, left.getDoubleExtra("left_crystal", 0), 0);
        // The click uses the recorded position, so the device passed on must be the same one found
        // in the loop.
        list.performItemClick(null, m1001, 0);
        Intent device = shadowOf(home).getNextStartedActivity();
        assertEquals("M1001", ((Device) device.getSerializableExtra("Device_Item")).getDeviceId());

        // The web session id is written some time after the screen opens, so the check waits for
        // it rather than reading it at once.
        await(() -> PreferenceHelper.getInstance().getString(Const.USER_WEB_SESSION_ID, null) != null);

        // Both back presses are sent with no wait between them, and finishing is checked only
        // after the second.
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void redUserSignsInAgainAndSeesUngatheredCrystals() throws Exception {
        // need_login is true here, so the screen signs the red account in itself before its
        // figures appear.
        MainActivity home = home("red@example.com", "red123", Const.DCDN_TYPE_RED, true);
        await(() -> text(home, R.id.tv_my_crystal_today_produce).length() > 0);
        assertEquals("共3台", text(home, R.id.tv_fg_devices_nums));
        assertEquals("84", text(home, R.id.tv_my_crystal_today_produce));
        // A red account gets the ungathered title, and its history tile opens
        // GatherRedCrystalActivity with the count as a long, 84, the same figure shown for today.
        assertEquals(home.getString(R.string.crystal_ungather), text(home, R.id.tv_my_produce_title));
        Intent left = tap(home, R.id.ll_history_produce);
        assertEquals(GatherRedCrystalActivity.class.getName(), left.getComponent().getClassName());
        assertEquals(84L, left.getLongExtra("ungather_crystal", 0));
    }

    @Test
    public void failedSignInGoesBackToLogin() throws Exception {
        // Only these stored values are given, with no live session; the screen is expected to fail
        // its own sign-in, finish and open LoginActivity.
        PreferenceHelper.getInstance().setString(Const.USER_ACCOUNT, "blue@example.com");
        PreferenceHelper.getInstance().setString(Const.USER_ENCRYTED_PASSWD, "0123456789abcdef0123456789abcdef");
        PreferenceHelper.getInstance().setString(Const.PWD_CHECK_NUM, "1234");
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("need_login", true)).setup().get();
        await(home::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
