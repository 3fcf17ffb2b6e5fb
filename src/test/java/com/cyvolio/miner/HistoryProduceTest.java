/*
 * Robolectric tests of the HistoryProduce screen. The history is opened from the home screen once
 * a web session is stored, and must show a first page of daily produce. Each pull past the footer
 * asks for the next page; a failed pull toasts a network error and keeps the day count. When no
 * more days come, a toast says so. Without a valid web session, no days show. open sets the screen
 * and list fields that the other helpers read.
 */
package com.cyvolio.miner;

import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.util.PreferenceHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HistoryProduceTest {
    private HistoryProduce screen;
    private PullToRefreshListView list;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(HistoryProduce.class, intent).setup().get();
        list = (PullToRefreshListView) screen.findViewById(R.id.day_produce_list_view);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * Counts only the wrapped adapter's items, so header and footer views are not counted as days.
     */
    private int days() {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    /** Scrolls to the last day and drags the list up past its footer. */
    private void pull() {
        // Scrolls far enough to reach the last day. Then it sends a touch gesture that starts at y
        // 260 and is dragged up to 10 before release; all events share one timestamp.
        list.getRefreshableView().scrollListBy(10000);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {260, 240, 230, 10, 10};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
        }
    }

    private static void down(boolean on) throws Exception {
        // Turns the service's produce_log failures on or off; reading the whole reply completes
        // the request.
        new URL("http://standin.example/produce_log/down?on=" + on).openStream().readAllBytes();
    }

    @Test
    public void showsTheFirstPageLoadsOneMoreOnEachPullUntilAllDaysAreInAndAFailedPullSaysSo() throws Exception {
        // The home screen gets the web session and opens the history.
        MainActivity home = TotalTodayProduceTest.home("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
        // The history needs the web session the home screen stores, so the tap waits for it.
        await(() -> PreferenceHelper.getInstance().getString(Const.USER_WEB_SESSION_ID, null) != null);
        home.findViewById(R.id.ll_history_produce).performClick();
        open(shadowOf(home).getNextStartedActivity());
        assertEquals("蓝钻用户", TotalTodayProduceTest.text(screen, R.id.tv_user_nickname));
        assertEquals("10000", TotalTodayProduceTest.text(screen, R.id.tv_total_left_crystal));
        await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_waiting_hint).getVisibility());
        assertEquals(10, days());
        // The first day sits at position 1 of the header-wrapping adapter, not position 0.
        View first = list.getRefreshableView().getAdapter().getView(1, null, null);
        assertEquals("2025-12-11", text(first, R.id.tv_date));
        assertEquals("609.5", text(first, R.id.tv_day_produce));

        // a pull that fails ends its refresh with a word, and the next pull asks for the same page
        down(true);
        pull();
        await(() -> !list.isRefreshing());
        assertEquals("网络连接失败，请检查网络", ShadowToast.getTextOfLatestToast());
        // The failed pull added nothing, so the next pull asks for the same page again.
        assertEquals(10, days());
        down(false);
        pull();
        // The successful pull raises the count from 10 to 15.
        await(() -> days() == 15);
        pull();
        await(() -> !list.isRefreshing());
        // The next pull brings no days: it shows the no-more-records toast and the count stays at
        // 15.
        assertEquals("没有更多记录了", ShadowToast.getTextOfLatestToast());
        assertEquals(15, days());
    }

    @Test
    public void withoutAValidWebSessionNoDaysShow() throws Exception {
        PreferenceHelper.getInstance().setString(Const.USER_ID, "10001");
        // A user id with a session id that the service does not know.
        PreferenceHelper.getInstance().setString(Const.USER_WEB_SESSION_ID, "NO-SUCH-SESSION");
        open(new Intent().putExtra("left_crystal", 10000.0));
        // No view marks the end of loading here, so the test waits for a log line containing
        // "result" under the HistoryProduce tag.
        await(() -> ShadowLog.getLogsForTag("HistoryProduce").stream().anyMatch(l -> l.msg.contains("result")));
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_waiting_hint).getVisibility());
        assertEquals(0, days());
    }
}
