/*
 * Robolectric tests of the device screen. device() builds a Device the way the app does, from a
 * ubus query for miners and a DCDN query, both merged in DeviceManager, and open() starts
 * DeviceMain with that device as the "Device_Item" extra. Assertions then read the summary texts,
 * the two-set hourly chart (set 0 for yesterday, set 1 for today), chart taps, the detail and
 * diagnosis screens, and reboot through the broker. Replies come back on other threads, so each
 * wait polls with await, and requests to standin.example/status change the data that the next poll
 * or call receives.
 */
package com.cyvolio.miner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.api.DcdnRestClient;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.api.callback.ResponseCallback;
import com.cyvolio.miner.bean.Dcdn.DcdnDevice;
import com.cyvolio.miner.bean.Dcdn.DcdnQuerySingleDeviceResp;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.bean.Ubus.UbusDevice;
import com.cyvolio.miner.cache.DeviceHistorySpeedCache;
import com.cyvolio.miner.chart.CustomLineChart;
import com.cyvolio.miner.constant.Const;
import com.cyvolio.miner.dialog.XLOneButtonDialog;
import com.cyvolio.miner.util.ConvertUtil;
import com.cyvolio.miner.util.PreferenceHelper;
import com.cyvolio.miner.util.XLLongSessionPeeker;
import com.github.mikephil.charting.data.Entry;
import com.google.gson.Gson;
import com.loopj.android.http.JsonHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandIn;

@RunWith(org.robolectric.RobolectricTestRunner.class)
public class DeviceMainTest {
    /**
     * A DCDN id with no ubus device, used for the router in the chart and reboot tests.
     */
    private static final String ROUTER = "DC0000000000000000001101";
    private final Gson gson = new Gson();

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();
        // DeviceManager is a singleton, so emptying it keeps devices from earlier tests out of
        // device()'s lookup.
        DeviceManager.getInstance().removeAllDevices();
    }

    /** The device as DeviceManager makes it from the stand-in's ubus (miners) and DCDN replies. */
    private Device device(String deviceId, String dcdnId) throws Exception {
        // Slot 0 takes the ubus reply and slot 1 the DCDN reply, and each await below polls its
        // own slot until the callback has filled it.
        final Object[] got = new Object[2];
        // A null device id skips the ubus query, which gives a DCDN-only device such as the
        // router.
        if (deviceId != null) {
            RemoteUbusRestClient.queryDevice(deviceId, new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    got[0] = response;
                }
            });
            XLUserUtilTestHelper.await(() -> got[0] != null);
            // The ubus reply's result array holds the device object at index 1, and its JSON text
            // is parsed into a UbusDevice.
            String value = ((JSONObject) got[0]).getJSONArray("result").get(1).toString();
            DeviceManager.getInstance().updateUbusDevices(
                    Collections.singletonList(gson.fromJson(value, UbusDevice.class)));
        }
        DcdnRestClient.querySingleDevice(dcdnId, new ResponseCallback<DcdnQuerySingleDeviceResp>() {
            @Override
            public void onSuccess(JSONObject body, DcdnQuerySingleDeviceResp resp) {
                got[1] = body;
            }
        });
        XLUserUtilTestHelper.await(() -> got[1] != null);
        DeviceManager.getInstance().updateDcdnDevices(Collections.singletonList(
                gson.fromJson(got[1].toString(), DcdnDevice.class)), Const.DCDN_TYPE_BLUE);
        List<Device> all = new ArrayList<Device>();
        // dump fills the list with DeviceManager's merged devices. The one whose DCDN id matches
        // is returned, and if none matches the test fails with that id as the message.
        DeviceManager.getInstance().dump(all, null);
        for (Device device : all) {
            if (device.getDcdnId().equals(dcdnId)) {
                return device;
            }
        }
        throw new AssertionError(dcdnId);
    }

    private static DeviceMain open(Device device) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceMain.class);
        intent.putExtra("Device_Item", device);
        return Robolectric.buildActivity(DeviceMain.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static List<Entry> line(Activity activity, int set) {
        List<Entry> entries = new ArrayList<Entry>();
        CustomLineChart chart = (CustomLineChart) activity.findViewById(R.id.chart_hour_avg_speed);
        // Checks x indices 0 to 47 and keeps only those where the chosen set has an entry, so the
        // result holds the set's points in x order.
        for (int x = 0; x < 48; x++) {
            Entry e = chart.getEntryByDataSetIndex(x, set);
            if (e != null) {
                entries.add(e);
            }
        }
        return entries;
    }

    private static String speed(Entry e) {
        // The chart value is cut to an int and formatted with the same rule the screen uses,
        // joined as value, one space, then unit, so it can be compared with the hint texts.
        String[] speed = ConvertUtil.convertSpeedMinerRules((int) e.getVal());
        return speed[0] + " " + speed[1];
    }

    private static String control(String path) throws Exception {
        // A GET on the status control path whose reply body is returned as UTF-8 text; the tests
        // use it to change device data on the server side.
        try (InputStream in = new URL("http://standin.example/status/" + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Test
    public void minerShowsFiguresAndChartAndBothDaysAtATappedHour() throws Exception {
        LoginTestHelper.signIn("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
        DeviceMain activity = open(device("M1001", "DC0000000000000000001001"));
        // The history total and today's line fill in from separate replies, so the test waits for
        // both.
        XLUserUtilTestHelper.await(() -> text(activity, R.id.tv_sd_crystal_history_produce).equals("8820")
                && line(activity, 1).size() > 0);

        assertEquals("客厅矿机", text(activity, R.id.tv_device_name));
        assertEquals("1.50 MB/s", text(activity, R.id.tv_device_speed));
        assertEquals("126", text(activity, R.id.tv_sd_crystal_today_produce));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_common_title_bar_right).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.ll_reboot_miner).getVisibility());
        assertEquals(24, line(activity, 0).size());

        // Tapping from the left edge, the first tap that selects is the hour 0.
        View chart = activity.findViewById(R.id.chart_hour_avg_speed);
        View hint = activity.findViewById(R.id.ll_yesterday_hour_avg_speed_hint);
        long t = SystemClock.uptimeMillis();
        // Taps once per pixel from x 0, each one a second after the last so that no two taps are
        // joined, until the yesterday hint shows. Both hints then show the first entries of the
        // two lines.
        for (int x = 0; hint.getVisibility() != View.VISIBLE && x < chart.getWidth(); x++, t += 1000) {
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, chart.getHeight() / 2, 0));
            chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, chart.getHeight() / 2, 0));
        }
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_today_hour_avg_speed_hint).getVisibility());
        assertEquals(speed(line(activity, 0).get(0)), text(activity, R.id.tv_yesterday_hour_avg_speed));
        assertEquals(speed(line(activity, 1).get(0)), text(activity, R.id.tv_today_hour_avg_speed));

        // The summary follows the device at GlobalConfig's interval.
        control("device?dcdn_id=DC0000000000000000001001&device_name=Den");
        // Advancing the looper by GlobalConfig's update interval fires the next refresh, which
        // picks up the name set by the control request.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(GlobalConfig.getInstance().getUpdateDataInterval()));
        XLUserUtilTestHelper.await(() -> text(activity, R.id.tv_device_name).equals("Den"));

        activity.findViewById(R.id.included_device_item).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceDetail.class.getName(), next.getComponent().getClassName());
        Activity detail = Robolectric.buildActivity(DeviceDetail.class, next).setup().get();
        assertEquals("115.29.66.36", text(detail, R.id.tv_device_ip));
        assertEquals("/media/sda1", text(detail, R.id.tv_device_cache_path));
        assertEquals("203.13 GB", text(detail, R.id.tv_device_used_cache));
        // The online time is shown in the default time zone, so the expected text is formatted the
        // same way from the same epoch milliseconds.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(1765500000000L)),
                text(detail, R.id.tv_device_online_time));
    }

    @Test
    public void ubusChartPadsTo24HoursAndDrawsMinusOneAsZero() throws Exception {
        Device miner = new Device();
        miner.setDeviceType(Device.DEVICE_TYPE_MINER);
        miner.setDeviceId("M0");
        miner.setDcdnId("DC0");
        // The stand-in knows no such miner, so the cached speeds stay drawn.
        DeviceHistorySpeedCache.getInstance().updateUploadSpeeds("M0", Arrays.asList(5, -1, 7));
        DeviceMain activity = open(miner);
        List<Entry> yesterday = line(activity, 0);
        assertEquals(24, yesterday.size());
        assertEquals(Arrays.asList(5f, 0f, 7f, 0f), Arrays.asList(yesterday.get(0).getVal(),
                yesterday.get(1).getVal(), yesterday.get(2).getVal(), yesterday.get(23).getVal()));
        assertEquals(0, line(activity, 1).size());

        // 26 speeds: the first 24 fill yesterday, and the last two, -1 and 9, become today's two
        // points, drawn as 0 and 9.
        List<Integer> speeds = new ArrayList<Integer>(Collections.nCopies(24, 3));
        speeds.addAll(Arrays.asList(-1, 9));
        DeviceHistorySpeedCache.getInstance().updateUploadSpeeds("M0", speeds);
        List<Entry> today = line(open(miner), 1);
        assertEquals(2, today.size());
        assertEquals(0f, today.get(0).getVal(), 0);
        assertEquals(9f, today.get(1).getVal(), 0);
    }

    @Test
    public void dcdnChartSplitsTheLast24HoursAtMidnightUtc8() throws Exception {
        LoginTestHelper.signIn("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
        // The web session, as the home screen gets it.
        PreferenceHelper.getInstance().setString(Const.USER_ACCOUNT, "blue@example.com");
        XLLongSessionPeeker.getInstance().getVerifyCode();
        XLUserUtilTestHelper.await(() -> PreferenceHelper.getInstance().getString(Const.USER_WEB_SESSION_ID, null) != null);
        DeviceMain activity = open(device(null, ROUTER));
        XLUserUtilTestHelper.await(() -> line(activity, 0).size() + line(activity, 1).size() > 0);

        long now = System.currentTimeMillis() / 1000;
        // midnight is the most recent 00:00 in UTC+8, in epoch seconds: shift forward by 28800 s
        // (8 h), floor to whole days, shift back. For example, at 03:30 UTC+8 the window starts 23
        // hours before 03:00, at 04:00 the day before, so before counts the 20 hours from 04:00 to
        // 23:00.
        long midnight = (now + 28800) / 86400 * 86400 - 28800;
        int before = 0;
        for (long t = now / 3600 * 3600 - 23 * 3600; t < midnight; t += 3600) {
            before++;
        }
        List<Entry> yesterday = line(activity, 0);
        List<Entry> today = line(activity, 1);
        // Yesterday holds those hours plus the first hour after midnight, and today holds the
        // rest; with before = 20 that gives 21 and 4 points, which share one hour.
        assertEquals(before + 1, yesterday.size());
        assertEquals(24 - before, today.size());
        // The first hour after midnight closes the grey line too.
        assertEquals(before, yesterday.get(before).getXIndex());
        assertEquals(today.get(0).getVal(), yesterday.get(before).getVal(), 0);
    }

    @Test
    public void offlineMinerOpensTheDiagnosisPage() throws Exception {
        LoginTestHelper.signIn("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
        DeviceMain activity = open(device("M1002", "DC0000000000000000001002"));
        // An offline miner shows the diagnosis text in its speed field, and tapping the item opens
        // a web page at MINER_OFFLINE_DIAG_URL rather than DeviceDetail.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.device_offline_diag),
                text(activity, R.id.tv_device_speed));

        activity.findViewById(R.id.included_device_item).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), next.getComponent().getClassName());
        Activity web = Robolectric.buildActivity(WebBrowserActivity.class, next).setup().get();
        assertEquals(Const.MINER_OFFLINE_DIAG_URL,
                shadowOf((WebView) web.findViewById(R.id.wv_web_view)).getLastLoadedUrl());
    }

    @Test
    public void redMinerShowsItsRedCrystalsAndException() throws Exception {
        LoginTestHelper.signIn("red@example.com", "red123", Const.DCDN_TYPE_RED);
        DeviceMain activity = open(device("M2002", "DC0000000000000000002002"));
        // The red crystal total arrives with the reply, so it is awaited; today's figure and the
        // disk-exception text are checked afterwards.
        XLUserUtilTestHelper.await(() -> text(activity, R.id.tv_sd_crystal_history_produce).equals("700"));
        assertEquals("0", text(activity, R.id.tv_sd_crystal_today_produce));
        assertEquals("磁盘异常", text(activity, R.id.tv_device_speed));
    }

    /** Taps the reboot row, confirms, and waits for the broker's reply. */
    private static void reboot(DeviceMain activity, BooleanSupplier replied) throws Exception {
        // The confirm dialog's right button sends the request, and replied decides what counts as
        // an answer for the wait.
        activity.findViewById(R.id.ll_reboot_miner).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_right_btn).performClick();
        XLUserUtilTestHelper.await(replied);
    }

    @Test
    public void routerRebootGoesThroughTheBrokerAndShowsItsResult() throws Exception {
        LoginTestHelper.signIn("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
        DeviceMain activity = open(device(null, ROUTER));
        // The router shows the reboot row, unlike the miner in the first test.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_reboot_miner).getVisibility());

        // A successful reboot ends in an XLOneButtonDialog whose bottom button finishes
        // DeviceMain.
        reboot(activity, () -> ShadowDialog.getLatestDialog() instanceof XLOneButtonDialog);
        Dialog result = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.remote_router_broker_reboot_on_process),
                ((TextView) result.findViewById(R.id.dlg_content)).getText().toString());
        result.findViewById(R.id.tv_bottom_btn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rebootErrorsShowAsToasts() throws Exception {
        LoginTestHelper.signIn("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
        DeviceMain activity = open(device(null, ROUTER));
        // The control request turns remote reboot off for the router, so the broker's reply shows
        // as the not-supported toast.
        control("device?dcdn_id=" + ROUTER + "&remote_reboot=false");
        reboot(activity, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(activity.getString(R.string.remote_router_broker_operation_not_support),
                ShadowToast.getTextOfLatestToast());

        // With the session id replaced, the next reboot comes back as an error. The wait counts
        // toasts because the earlier toast stays the latest until the new one appears.
        PreferenceHelper.getInstance().setString(Const.USER_SESSION_ID, "gone");
        reboot(activity, () -> ShadowToast.shownToastCount() == 2);
        assertEquals("Error:1 invalid session", ShadowToast.getTextOfLatestToast());
    }
}
