/*
 * Exercises the miner schedule screens: MinerScheduleActivity lists a device's schedule items
 * followed by its free hours, and ScheduleSettingActivity adds, edits or deletes one item and
 * saves through the back end that StandIn.start() brings up. A Device is built either from the
 * real get_device reply (device) or from short "from-to type" strings (schedule), and is passed to
 * each screen as the Device_Item extra. Helpers then drive the hour, type and limit dialogs, and
 * read results back either as row text (rows) or as the stored schedule (stored). A flow that goes
 * from the list to the setting screen and back must call started before reloaded, because started
 * records the request code that reloaded hands back.
 */
package com.cyvolio.miner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.api.RemoteUbusRestClient;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.Ubus.UbusQueryDeviceCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusScheduleItem;
import com.cyvolio.miner.util.GsonHelper;
import com.cyvolio.miner.util.LoginHelper;
import com.loopj.android.http.JsonHttpResponseHandler;

import net.simonvt.numberpicker.NumberPicker;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class MinerScheduleActivityTest {
    /**
     * Written by started from the screen the list launched for a result and read by reloaded, so
     * the result goes back under the request code the list actually used.
     */
    private int requestCode;

    @Before
    public void signIn() throws Exception {
        StandIn.start();
        XLUserUtilTestHelper.init();
        assertEquals(0, XLUserUtilTestHelper.signIn("blue@example.com", "blue123"));
        LoginHelper.getInstance().storeLoginInfo();
    }

    /** The miner as the settings screen hands it on: status and schedule from get_device. */
    private static Device device(String id) throws Exception {
        // A one-element array lets the anonymous handler hand its reply to the test thread, which
        // polls it through await.
        final UbusQueryDeviceCmdResp[] got = {null};
        RemoteUbusRestClient.queryDevice(id, new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int status, Header[] headers, JSONObject response) {
                got[0] = GsonHelper.getGsonInstance().fromJson(response.toString(), UbusQueryDeviceCmdResp.class);
                // parseCollection runs before the getters below read the status and schedule list
                // from the reply.
                got[0].parseCollection();
            }
        });
        XLUserUtilTestHelper.await(() -> got[0] != null);
        Device device = new Device();
        device.setDeviceId(id);
        device.setDeviceStatus(got[0].getDeviceStatus());
        device.setScheduleList(got[0].getScheduleList());
        return device;
    }

    /** Items written "from-to type" (manual items with the default limits). */
    private static Device schedule(String... items) {
        // Only the hours and the type are set, so each item keeps UbusScheduleItem's own default
        // limits.
        List<UbusScheduleItem> list = new ArrayList<UbusScheduleItem>();
        for (String text : items) {
            // The pattern splits on a hyphen or a space, so "8-18 manual" gives 8, 18 and manual;
            // a string lacking either separator throws when part[1] or part[2] is read.
            String[] part = text.split("[- ]");
            UbusScheduleItem item = new UbusScheduleItem();
            item.setFrom(Integer.parseInt(part[0]));
            item.setTo(Integer.parseInt(part[1]));
            item.setType(part[2]);
            list.add(item);
        }
        Device device = new Device();
        device.setDeviceId("M1001");
        // Always M1001 with status 1, because the tests that save through such a device read back
        // M1001's stored schedule.
        device.setDeviceStatus(1);
        device.setScheduleList(list);
        return device;
    }

    /** What the stand-in holds as M1001's schedule. */
    private static String stored() throws Exception {
        // Fetches M1001 again on every call, so the text reflects what the last save stored, not
        // the list held on the screen.
        return show(device("M1001").getScheduleList());
    }

    private static String show(List<UbusScheduleItem> list) {
        StringBuilder text = new StringBuilder();
        for (UbusScheduleItem item : list) {
            // A comma goes before every item except the first, so two items read "0-8 unlimit,8-18
            // manual 5120/5120".
            text.append(text.length() == 0 ? "" : ",").append(item.getFrom()).append('-').append(item.getTo())
                    .append(' ').append(item.getType());
            if (item.getType().equals("manual")) {
                // Only manual items carry limits in the text, upload then download; an upload of
                // 65536 and a download of 5120 read "65536/5120".
                text.append(' ').append(item.getUploadSpeedLimit()).append('/').append(item.getDownloadSpeedLimit());
            }
        }
        return text.toString();
    }

    private static MinerScheduleActivity list(Device device) {
        return Robolectric.buildActivity(MinerScheduleActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                MinerScheduleActivity.class).putExtra("Device_Item", device)).setup().get();
    }

    /** The screen that the list started, its intent carried across as Android carries it. */
    private ScheduleSettingActivity started(Activity from) {
        // Each call takes the next screen started for a result, so every tap that starts one needs
        // its own call.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        // The setting screen receives the intent after a parcel round trip, so it gets its own
        // deserialized Device and not the list's object.
        return Robolectric.buildActivity(ScheduleSettingActivity.class, carried(started.intent)).setup().get();
    }

    private static Intent carried(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // The read position must be rewound to 0 after writing, or createFromParcel would start
        // reading at the end of the data.
        parcel.setDataPosition(0);
        return Intent.CREATOR.createFromParcel(parcel);
    }

    /**
     * Position -1 is used for adding an item; a list index opens the item at that index for
     * editing.
     */
    private static ScheduleSettingActivity setting(Device device, int position) {
        return Robolectric.buildActivity(ScheduleSettingActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                ScheduleSettingActivity.class).putExtra("Device_Item", device).putExtra("Item_Position", position))
                .setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The rows as "time type", then the free hours text. */
    private static String rows(MinerScheduleActivity screen) {
        ListView view = (ListView) screen.findViewById(R.id.nslv_schedule);
        StringBuilder text = new StringBuilder();
        // getView with no view to reuse builds every row from the adapter, so rows outside the
        // visible area are read as well.
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            View row = view.getAdapter().getView(i, null, view);
            text.append(((TextView) row.findViewById(R.id.tv_time)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.tv_mine_type)).getText()).append('\n');
        }
        // Each row ends with a newline, so the free-hours text follows the last row directly.
        return text + text(screen, R.id.tv_about_schedule);
    }

    private static void hours(ScheduleSettingActivity screen, int from, int to) {
        // Tapping the time section opens a dialog with two pickers, start and end; the bottom
        // button confirms the pair.
        screen.findViewById(R.id.ll_schedule_time_section).performClick();
        ShadowDialog.getLatestDialog().<NumberPicker>findViewById(R.id.numberPicker).setValue(from);
        ShadowDialog.getLatestDialog().<NumberPicker>findViewById(R.id.numberPicker2).setValue(to);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_btn).performClick();
    }

    private static void type(ScheduleSettingActivity screen, int row) {
        screen.findViewById(R.id.ll_schedule_mine_type).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
    }

    private static void limit(ScheduleSettingActivity screen, int row, int speed, int unit) {
        screen.findViewById(row).performClick();
        // The picker values are positions, not speeds: unit 1 with speed 1 is stored as 2097152
        // and shown as 2.00 MB/s, unit 0 with speed 1 as 65536, and unit 0 with speed 2 as 131072.
        ShadowDialog.getLatestDialog().<NumberPicker>findViewById(R.id.unit_np).setValue(unit);
        ShadowDialog.getLatestDialog().<NumberPicker>findViewById(R.id.speed_np).setValue(speed);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_bottom_btn).performClick();
    }

    private static void save(ScheduleSettingActivity screen) throws Exception {
        // The right title-bar button saves; save waits for the screen to finish and then requires
        // the success toast.
        screen.findViewById(R.id.tv_common_title_bar_right).performClick();
        XLUserUtilTestHelper.await(screen::isFinishing);
        assertEquals(screen.getString(R.string.miner_schedule_update_succ), ShadowToast.getTextOfLatestToast());
    }

    /** Hands the setting screen's result back to the list and waits for the list to reload. */
    private String reloaded(MinerScheduleActivity list, ScheduleSettingActivity setting) throws Exception {
        // The rows are captured before the result is delivered so the wait below can tell when the
        // reload has changed them; the change must alter the rows, or the wait never ends.
        String before = rows(list);
        shadowOf(list).callOnActivityResult(requestCode, shadowOf(setting).getResultCode(),
                shadowOf(setting).getResultIntent());
        XLUserUtilTestHelper.await(() -> !rows(list).equals(before));
        return rows(list);
    }

    @Test
    public void addsItemInFreeRange() throws Exception {
        Device device = device("M1001");
        // With the schedule cleared, DeviceSettingsActivity has to load it itself before its
        // schedule text is non-empty.
        device.setScheduleList(null);
        DeviceSettingsActivity settings = Robolectric.buildActivity(DeviceSettingsActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), DeviceSettingsActivity.class).putExtra("Device_Item", device))
                .setup().get();
        XLUserUtilTestHelper.await(() -> text(settings, R.id.tv_mine_schedule).length() > 0);
        settings.findViewById(R.id.ll_mine_schedule).performClick();
        MinerScheduleActivity list = Robolectric.buildActivity(MinerScheduleActivity.class,
                carried(shadowOf(settings).getNextStartedActivity())).setup().get();
        // M1001 holds 0-8 and 8-18, so the only free range is 18-24, listed after the header line.
        assertEquals("00:00 - 08:00 不限速\n08:00 - 18:00 限速\n以下时段矿机休眠：\n18:00 - 24:00", rows(list));
        list.findViewById(R.id.tv_common_title_bar_right).performClick();
        ScheduleSettingActivity add = started(list);
        assertEquals("添加计划", text(add, R.id.tv_common_title_bar_main));
        // A new item is offered the free range 18:00 - 24:00, and the delete row stays hidden
        // while adding.
        assertEquals("18:00 - 24:00", text(add, R.id.tv_schedule_time_section));
        assertEquals(View.INVISIBLE, add.findViewById(R.id.ll_schedule_del).getVisibility());
        type(add, R.id.ll_mine_qos_selector);
        assertEquals("自动", text(add, R.id.tv_schedule_mine_type));
        save(add);
        assertEquals("00:00 - 08:00 不限速\n08:00 - 18:00 限速\n18:00 - 24:00 自动\n全天都已安排挖矿计划",
                reloaded(list, add));
    }

    @Test
    public void editsTypeHoursAndLimits() throws Exception {
        // Row 0 opens in edit mode with saving disabled; choosing a different type enables it and
        // shows the limit rows.
        MinerScheduleActivity list = list(device("M1001"));
        ((ListView) list.findViewById(R.id.nslv_schedule)).performItemClick(null, 0, 0);
        ScheduleSettingActivity edit = started(list);
        assertEquals("修改计划", text(edit, R.id.tv_common_title_bar_main));
        assertFalse(edit.findViewById(R.id.tv_common_title_bar_right).isEnabled());
        type(edit, R.id.ll_mine_manual_selector);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.ll_schedule_limit_upload).getVisibility());
        assertTrue(edit.findViewById(R.id.tv_common_title_bar_right).isEnabled());
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.ll_schedule_del).getVisibility());
        limit(edit, R.id.ll_schedule_limit_upload, 1, 1);
        limit(edit, R.id.ll_schedule_limit_download, 2, 0);
        assertEquals("2.00 MB/s", text(edit, R.id.tv_schedule_limit_upload));
        hours(edit, 0, 6);
        save(edit);
        // Moving the first item to 0-6 frees 6-8, which is listed ahead of 18-24.
        assertEquals("00:00 - 06:00 限速\n08:00 - 18:00 限速\n以下时段矿机休眠：\n06:00 - 08:00\n18:00 - 24:00",
                reloaded(list, edit));
        // The stored upload and download, 2097152 and 131072, come from the two picker choices
        // made above.
        assertTrue(stored().startsWith("0-6 manual 2097152/131072,8-18 manual"));
    }

    @Test
    public void deletesItem() throws Exception {
        MinerScheduleActivity list = list(device("M1001"));
        ((ListView) list.findViewById(R.id.nslv_schedule)).performItemClick(null, 1, 1);
        // Row 1 (8-18) is deleted, which joins its hours with 18-24 into one free range, 8-24.
        ScheduleSettingActivity edit = started(list);
        edit.findViewById(R.id.ll_schedule_del).performClick();
        XLUserUtilTestHelper.await(edit::isFinishing);
        assertEquals("00:00 - 08:00 不限速\n以下时段矿机休眠：\n08:00 - 24:00", reloaded(list, edit));
    }

    @Test
    public void offlineMinerCannotBeChanged() throws Exception {
        Device device = device("M1002");
        // M1002's fetched list gets one 0-8 unlimit item so that there is a row to tap.
        device.getScheduleList().add(schedule("0-8 unlimit").getScheduleList().get(0));
        MinerScheduleActivity list = list(device);
        // For the offline miner the add button is disabled, and tapping a row shows a toast and
        // starts no screen.
        assertFalse(list.findViewById(R.id.tv_common_title_bar_right).isEnabled());
        ((ListView) list.findViewById(R.id.nslv_schedule)).performItemClick(null, 0, 0);
        assertEquals("矿机离线，无法修改挖矿计划", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(list).getNextStartedActivityForResult());
    }

    @Test
    public void freeRanges() {
        // Rows are ordered by start hour even though the items are given in reverse, and the free
        // ranges are 6-9 and 12-24.
        assertEquals("00:00 - 06:00 不限速\n09:00 - 12:00 自动\n以下时段矿机休眠：\n06:00 - 09:00\n12:00 - 24:00",
                rows(list(schedule("9-12 automatic", "0-6 unlimit"))));
        assertEquals("以下时段矿机休眠：\n00:00 - 24:00", rows(list(schedule())));
        assertEquals("00:00 - 24:00 自动\n全天都已安排挖矿计划", rows(list(schedule("0-24 automatic"))));
        // With 2-9 and 12-24 taken, the add screen offers the first free range, 0-2, not 9-12.
        assertEquals("00:00 - 02:00", text(setting(schedule("2-9 manual", "12-24 unlimit"), -1),
                R.id.tv_schedule_time_section));
    }

    /** Saves one change to M1001 with the given schedule; returns what the stand-in then holds. */
    private static String saved(Device device, int position, int from, int to, int type) throws Exception {
        ScheduleSettingActivity screen = setting(device, position);
        hours(screen, from, to);
        // A type of 0 leaves the item's type as it is; any other value is the id of the selector
        // row to tap.
        if (type != 0) {
            type(screen, type);
        }
        save(screen);
        return stored();
    }

    @Test
    public void mergesOverlapWhenAdding() throws Exception {
        int qos = R.id.ll_mine_qos_selector;
        // Adding 4-12 over 0-8 and 8-18 trims the first item to 0-4 and the second to 12-18.
        assertEquals("0-4 unlimit,4-12 automatic,12-18 manual 5120/5120",
                saved(schedule("0-8 unlimit", "8-18 manual"), -1, 4, 12, qos));
        // An item inside 0-8 splits it, leaving unlimit on each side: 0-2 and 6-8.
        assertEquals("0-2 unlimit,2-6 automatic,6-8 unlimit", saved(schedule("0-8 unlimit"), -1, 2, 6, qos));
        assertEquals("0-4 automatic,4-8 unlimit", saved(schedule("0-8 unlimit"), -1, 0, 4, qos));
        // An item that covers both 3-5 and 6-9 replaces them entirely.
        assertEquals("2-10 automatic", saved(schedule("3-5 unlimit", "6-9 manual"), -1, 2, 10, qos));
    }

    @Test
    public void mergesOverlapWhenEditing() throws Exception {
        // Editing item 1 from 8-18 to 12-18 moves the item and leaves 8-12 free rather than
        // keeping the old hours.
        assertEquals("0-8 unlimit,12-18 manual 5120/5120", saved(schedule("0-8 unlimit", "8-18 manual"), 1, 12, 18, 0));
        assertEquals("0-8 unlimit,20-24 manual 5120/5120", saved(schedule("0-8 unlimit", "8-18 manual"), 1, 20, 24, 0));
        // Widening the edited item to 6-18 cuts the other item back to 0-6.
        assertEquals("0-6 unlimit,6-18 manual 5120/5120", saved(schedule("0-8 unlimit", "8-18 manual"), 1, 6, 18, 0));
        // Moving the edited item to 4-8, inside 0-12, splits the unlimit item around it.
        assertEquals("0-4 unlimit,4-8 manual 5120/5120,8-12 unlimit",
                saved(schedule("0-12 unlimit", "12-18 manual"), 1, 4, 8, 0));
    }

    /** Taps the view while the stand-in refuses the session, and waits for the refusal's toast. */
    private static void refused(ScheduleSettingActivity screen, int id) throws Exception {
        // A lifetime of 0 plus a 5 ms sleep lets the session expire before the tap; the toast
        // count is compared because the message text is not fixed here.
        XLUserUtilTestHelper.setSessionLifetime(0);
        Thread.sleep(5);
        int toasts = ShadowToast.shownToastCount();
        screen.findViewById(id).performClick();
        XLUserUtilTestHelper.await(() -> ShadowToast.shownToastCount() > toasts);
        // The lifetime is restored before the next tap so that later requests succeed again.
        XLUserUtilTestHelper.setSessionLifetime(7200);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aRefusedSaveOrDeleteLeavesTheListForTheNextTry() throws Exception {
        ScheduleSettingActivity add = setting(schedule("0-12 unlimit"), -1);
        hours(add, 6, 10);
        type(add, R.id.ll_mine_qos_selector);
        // The refused save leaves the 6-10 item unsaved; the next save, with the hours changed to
        // 14-18, stores only that item.
        refused(add, R.id.tv_common_title_bar_right);
        hours(add, 14, 18);
        save(add);
        assertEquals("0-12 unlimit,14-18 automatic", stored());

        ScheduleSettingActivity edit = setting(schedule("0-8 unlimit", "8-18 manual"), 0);
        refused(edit, R.id.ll_schedule_del);
        // Two refused deletions followed by one that succeeds remove item 0 once, leaving only
        // 8-18.
        refused(edit, R.id.ll_schedule_del);
        edit.findViewById(R.id.ll_schedule_del).performClick();
        XLUserUtilTestHelper.await(edit::isFinishing);
        assertEquals("8-18 manual 5120/5120", stored());
    }

    @Test
    public void joinsAdjacentEqualItems() throws Exception {
        int unlimit = R.id.ll_mine_full_selector;
        int manual = R.id.ll_mine_manual_selector;
        // Adding 8-12 unlimit between two unlimit items joins all three into a single 0-18 item.
        assertEquals("0-18 unlimit", saved(schedule("0-8 unlimit", "12-18 unlimit"), -1, 8, 12, unlimit));
        assertEquals("0-12 manual 5120/5120", saved(schedule("0-8 manual"), -1, 8, 12, manual));
        // Items of different types stay separate even when they touch.
        assertEquals("0-8 unlimit,8-12 automatic", saved(schedule("0-8 unlimit"), -1, 8, 12, R.id.ll_mine_qos_selector));
        Device device = schedule("0-8 manual");
        device.getScheduleList().get(0).setUploadSpeedLimit(65536);
        // Manual items join only when their limits match: with an upload of 65536 the first item
        // stays apart from the new 8-12.
        assertEquals("0-8 manual 65536/5120,8-12 manual 5120/5120", saved(device, -1, 8, 12, manual));
    }

    @Test
    public void refusesDuplicate() throws Exception {
        ScheduleSettingActivity add = setting(schedule("0-8 unlimit", "8-18 manual"), -1);
        // 2-6 unlimit lies inside 0-8 unlimit, so saving is refused with a toast and the screen
        // stays open.
        hours(add, 2, 6);
        type(add, R.id.ll_mine_full_selector);
        add.findViewById(R.id.tv_common_title_bar_right).performClick();
        assertEquals("该时段已有相同的挖矿计划", ShadowToast.getTextOfLatestToast());
        assertFalse(add.isFinishing());
        hours(add, 10, 12);
        type(add, R.id.ll_mine_manual_selector);
        add.findViewById(R.id.tv_common_title_bar_right).performClick();
        assertEquals("该时段已有相同的挖矿计划", ShadowToast.getTextOfLatestToast());
        // With the upload changed to 65536 the same hours are no longer a duplicate, and saving
        // splits 8-18 into three items.
        limit(add, R.id.ll_schedule_limit_upload, 1, 0);
        save(add);
        assertEquals("0-8 unlimit,8-10 manual 5120/5120,10-12 manual 65536/5120,12-18 manual 5120/5120", stored());
    }
}
