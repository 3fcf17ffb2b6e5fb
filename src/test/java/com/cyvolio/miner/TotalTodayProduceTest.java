/*
 * Drives the today's-production screen from sign-in onward. Each test signs in through
 * LoginTestHelper, builds MainActivity and waits until its crystal count has text. It then taps
 * the today-production row and builds TotalTodayProduce from the intent MainActivity recorded.
 * rows() reads every list row through the adapter and joins name and count, so ordering checks
 * compare plain strings.
 */
package com.cyvolio.miner;

import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.constant.Const;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class TotalTodayProduceTest {
    private TotalTodayProduce screen;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();
        // DeviceManager is reached through getInstance, so devices left by an earlier test are
        // removed before this one signs in.
        DeviceManager.getInstance().removeAllDevices();
    }

    /** Signs in as LoginActivity does and opens the home screen, which fills in the devices and crystals. */
    static MainActivity home(String account, String password, int dcdnType) throws Exception {
        LoginTestHelper.signIn(account, password, dcdnType);
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // await polls until the crystal text is non-empty, so MainActivity has its data before
        // anything on it is clicked.
        await(() -> text(home, R.id.tv_my_crystal_today_produce).length() > 0);
        return home;
    }

    private void open(String account, String password, int dcdnType) throws Exception {
        MainActivity home = home(account, password, dcdnType);
        home.findViewById(R.id.ll_today_produce).performClick();
        // The click only records an intent on the shadow, so the screen is built from that intent
        // and starts with whatever MainActivity put into it.
        screen = Robolectric.buildActivity(TotalTodayProduce.class, shadowOf(home).getNextStartedActivity()).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        // Searching from the decor view finds an id anywhere in the activity's window.
        return text(activity.getWindow().getDecorView(), id);
    }

    /** Each row's name and count. */
    private List<String> rows() {
        ListView list = (ListView) screen.findViewById(R.id.lv_devices);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getCount(); i++) {
            // Asking the adapter with a null convertView inflates a fresh row for each index, so
            // every row is read whether or not the ListView has laid it out as a child.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(text(row, R.id.tv_device_name) + " " + text(row, R.id.tv_device_speed));
        }
        return rows;
    }

    @Test
    public void listsEachDeviceWithItsCountAndResortsOnEachTap() throws Exception {
        open("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
        assertEquals("181", text(screen, R.id.tv_total_today_produce));
        assertEquals("609", text(screen, R.id.tv_total_yesterday_produce));
        // Name order puts the 0 count first, so this order is not by count. One tap sorts by
        // count, largest first (126, 40, 12, 3, 0), and a second tap restores this list.
        List<String> byName = List.of("书房矿机 0", "办公电脑 3", "卧室矿机 12", "客厅矿机 126", "家里的路由器 40");
        assertEquals(byName, rows());
        assertEquals("按名称排序", text(screen, R.id.tv_cur_sort_type));

        screen.findViewById(R.id.tv_change_sort_type).performClick();
        assertEquals(List.of("客厅矿机 126", "家里的路由器 40", "卧室矿机 12", "办公电脑 3", "书房矿机 0"), rows());
        assertEquals("按产量排序", text(screen, R.id.tv_cur_sort_type));
        screen.findViewById(R.id.tv_change_sort_type).performClick();
        assertEquals(byName, rows());
    }

    @Test
    public void redUsersSeeTheirRedCountsAndNoYesterdayTotal() throws Exception {
        open("red@example.com", "red123", Const.DCDN_TYPE_RED);
        assertEquals("84", text(screen, R.id.tv_total_today_produce));
        // A red account hides the whole yesterday row, not just its value.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_total_yesterday_produce).getVisibility());
        // One tap gives count order for the red counts: 66, 18, 0.
        screen.findViewById(R.id.tv_change_sort_type).performClick();
        assertEquals(List.of("红钻矿机 66", "游戏电脑 18", "阳台矿机 0"), rows());
    }
}
