package com.cyvolio.miner;

import static com.cyvolio.common.member.XLUserUtilTestHelper.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.TextView;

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

import java.io.InputStream;
import java.net.URL;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class HistoryProduceTest {
    private HistoryProduce screen;
    private PullToRefreshListView list;

    @Before
    public void setUp() {
        StandIn.start();
        PreferenceHelper.getInstance().setString(Const.USER_ID, "10001");
        PreferenceHelper.getInstance().setString(Const.NICK_NAME, "蓝钻用户");
    }

    private void open() {
        Intent intent = new Intent().putExtra("left_crystal", 5432.8);
        screen = Robolectric.buildActivity(HistoryProduce.class, intent).setup().get();
        list = (PullToRefreshListView) screen.findViewById(R.id.day_produce_list_view);
    }

    private String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private int days() {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter().getCount();
    }

    /** Scrolls to the last day and drags the list up past its footer. */
    private void pull() {
        list.getRefreshableView().scrollListBy(10000);
        long t = SystemClock.uptimeMillis();
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {260, 240, 230, 10, 10};
        for (int i = 0; i < ys.length; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
        }
    }

    @Test
    public void showsTheFirstPageLoadsOneMoreOnEachPullUntilAllDaysAreIn() throws Exception {
        try (InputStream in = new URL("http://standin.example/web_session?user=10001").openStream()) {
            PreferenceHelper.getInstance().setString(Const.USER_WEB_SESSION_ID, new String(in.readAllBytes(), "UTF-8"));
        }
        open();
        assertEquals("蓝钻用户", text(screen.getWindow().getDecorView(), R.id.tv_user_nickname));
        assertEquals("5432", text(screen.getWindow().getDecorView(), R.id.tv_total_left_crystal));
        await(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.tv_waiting_hint).getVisibility());
        assertEquals(10, days());
        View first = list.getRefreshableView().getAdapter().getView(1, null, null);
        assertEquals("2025-12-11", text(first, R.id.tv_date));
        assertEquals("609.5", text(first, R.id.tv_day_produce));

        pull();
        await(() -> days() == 15);
        pull();
        await(() -> !list.isRefreshing());
        assertEquals("没有更多记录了", ShadowToast.getTextOfLatestToast());
        assertEquals(15, days());
    }

    @Test
    public void withoutAValidWebSessionNoDaysShow() throws Exception {
        PreferenceHelper.getInstance().setString(Const.USER_WEB_SESSION_ID, "NO-SUCH-SESSION");
        open();
        await(() -> ShadowLog.getLogsForTag("HistoryProduce").stream().anyMatch(l -> l.msg.contains("result")));
        assertEquals(View.INVISIBLE, list.getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_waiting_hint).getVisibility());
        assertEquals(0, days());
    }
}
