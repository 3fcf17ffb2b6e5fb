/*
 * Robolectric tests drive the miner settings screen and the screens it opens (rename, network, SSH
 * key and the firmware dialogs) against the service at standin.example. They then read the miner's
 * record back from that service to check what each action changed. Before each test, setUp starts
 * StandIn, empties DeviceManager and signs in. Each test gets its Device by passing the service's
 * record through DeviceManager, then builds screens from it with settings or controller. Replies
 * arrive off the main thread, so most checks wait through await. The control helper changes the
 * service's state in the middle of a test.
 */
package com.cyvolio.miner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cyvolio.common.member.XLUserUtilTestHelper;
import com.cyvolio.miner.bean.Device;
import com.cyvolio.miner.bean.DeviceManager;
import com.cyvolio.miner.bean.Ubus.UbusDevice;
import com.cyvolio.miner.constant.Const;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandIn;

@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsActivityTest {

    /**
     * Runs before every test, so no device is left over from an earlier test. The blue account is
     * signed in by default; brokenFirmwareFailsItsUpgrade signs in as red on top of this.
     */
    @Before
    public void setUp() throws Exception {
        StandIn.start();
        DeviceManager.getInstance().removeAllDevices();
        LoginTestHelper.signIn("blue@example.com", "blue123", Const.DCDN_TYPE_BLUE);
    }

    /** The stand-in's record of a miner, with its "miner_settings". */
    private static JsonObject record(String id) throws Exception {
        // Fetches the miner's whole record by device_id and parses the UTF-8 body as one JSON
        // object. Try-with-resources closes the stream even when parsing throws.
        try (InputStream in = new URL("http://standin.example/miner_settings/device?device_id=" + id).openStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), "UTF-8")).getAsJsonObject();
        }
    }

    /**
     * Returns null when the top-level field is absent, which lets leavesTheAccount check that
     * account_id was removed. Checked exceptions become AssertionError, so callers need no throws
     * clause.
     */
    private static String field(String id, String name) {
        try {
            JsonObject record = record(id);
            return record.has(name) ? record.get(name).getAsString() : null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The miner as the status screen hands it on: from its ubus record through DeviceManager. */
    private static Device device(String id) throws Exception {
        // Feeds a one-element list holding the record, read as a UbusDevice, through
        // DeviceManager. The Device that comes back is the instance the manager keeps, so status
        // changes made by a screen show on it.
        DeviceManager.getInstance().updateUbusDevices(
                Collections.singletonList(new Gson().fromJson(record(id), UbusDevice.class)));
        return managed(id);
    }

    /**
     * Copies the manager's devices into a fresh list and searches it by id. Returns null when the
     * manager did not keep that id.
     */
    private static Device managed(String id) {
        List<Device> all = new ArrayList<Device>();
        DeviceManager.getInstance().dump(all, null);
        for (Device device : all) {
            if (id.equals(device.getDeviceId())) {
                return device;
            }
        }
        return null;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start and resume, so views are laid out and
        // listeners are live before the test taps anything.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static DeviceSettingsActivity settings(Device device) {
        return controller(device).get();
    }

    /**
     * Hands the Device in the "Device_Item" extra. The controller is returned so a test can later
     * pause, resume or destroy the screen.
     */
    private static ActivityController<DeviceSettingsActivity> controller(Device device) {
        return Robolectric.buildActivity(DeviceSettingsActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                DeviceSettingsActivity.class).putExtra("Device_Item", device)).setup();
    }

    /** Asks a stand-in control path (http://standin.example/...). */
    private static void control(String path) throws Exception {
        // The reply body is ignored; only the request's effect on the service's state matters.
        new URL("http://standin.example/" + path).openStream().close();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        XLUserUtilTestHelper.await(done);
    }

    private static String text(Object holder, int id) {
        // The holder must be a Dialog or an Activity, and the view must be a TextView, or the
        // casts throw.
        View view = holder instanceof Dialog ? ((Dialog) holder).findViewById(id) : ((Activity) holder).findViewById(id);
        return ((TextView) view).getText().toString();
    }

    /** Taps a row, checks the question it asks, then confirms it. */
    private static void confirm(Activity screen, int row, int question) {
        screen.findViewById(row).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(question), text(dialog, R.id.dlg_content));
        dialog.findViewById(R.id.dlg_right_btn).performClick();
    }

    @Test
    public void switchStopsAndStartsMining() throws Exception {
        Device device = device("M1001");
        DeviceSettingsActivity screen = settings(device);
        CompoundButton swb = (CompoundButton) screen.findViewById(R.id.swb_miner_switch);
        assertTrue(swb.isChecked() && swb.isEnabled());
        // Each device query's reply slides the switch to the state it reports: wait for them.
        await(() -> screen.findViewById(R.id.ll_mine_schedule).isEnabled());

        // The first tap pauses the miner. The test waits on the shared Device's status, then
        // checks that the service recorded paused as "true"; the second tap reverses both.
        swb.performClick();
        await(() -> device.getDeviceStatus() == Device.DEVICE_PAUSE);
        assertEquals("true", field("M1001", "paused"));
        swb.performClick();
        await(() -> device.getDeviceStatus() == Device.DEVICE_ONLINE);
        assertEquals("false", field("M1001", "paused"));
        assertTrue(swb.isChecked());
    }

    @Test
    public void refreshShowsANewStatusWithoutCommandingTheMiner() throws Exception {
        ActivityController<DeviceSettingsActivity> controller = controller(device("M1001"));
        DeviceSettingsActivity screen = controller.get();
        CompoundButton swb = (CompoundButton) screen.findViewById(R.id.swb_miner_switch);
        await(() -> screen.findViewById(R.id.ll_mine_schedule).isEnabled());

        // Marks the miner's status as "exception" on the service. The pause and resume that follow
        // make the screen query again and show it.
        control("status/device?dcdn_id=DC0000000000000000001001&status=%22exception%22");
        controller.pause().resume();
        await(() -> !swb.isEnabled());
        assertFalse(swb.isChecked());
        // Gives background work time to finish and then runs the main-looper tasks it posted. A
        // pause command, if one had been sent, would then show as paused being "true".
        Thread.sleep(500);
        shadowOf(getMainLooper()).idle();
        assertEquals("false", field("M1001", "paused"));
    }

    @Test
    public void sleepingMinerKeepsItsSwitch() throws Exception {
        String[] ids = {"M1001", "M1003"};
        // The two lists are paired by index. Worked case: M1001 runs with its switch on, so a tap
        // tries to turn it off and the off-forbidden toast is expected; M1003 is expected to get
        // the on-forbidden toast.
        int[] toasts = {R.string.device_settings_mine_switch_off_forbidden, R.string.device_settings_mine_switch_on_forbidden};
        for (int i = 0; i < ids.length; i++) {
            // The miner is put to sleep on the service before device() reads its record, so the
            // Device starts as DEVICE_SLEEP.
            new URL("http://standin.example/miner_settings/sleep?device_id=" + ids[i]).openStream().close();
            Device device = device(ids[i]);
            assertEquals(Device.DEVICE_SLEEP, device.getDeviceStatus());
            DeviceSettingsActivity screen = settings(device);
            CompoundButton swb = (CompoundButton) screen.findViewById(R.id.swb_miner_switch);
            boolean on = swb.isChecked();
            assertEquals(!device.isPaused(), on);

            swb.performClick();
            // Runs the posted work so the toast exists before it is read.
            shadowOf(getMainLooper()).idle();
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(on, swb.isChecked());
            // The service's paused flag must still match the Device, so the refused tap sent no
            // command.
            assertEquals(String.valueOf(device.isPaused()), field(ids[i], "paused"));
        }
    }

    @Test
    public void renameRefusesAnEmptyNameAndSavesANewOne() throws Exception {
        DeviceSettingsActivity settings = settings(device("M1001"));
        assertEquals("客厅矿机", text(settings, R.id.tv_miner_name));
        settings.findViewById(R.id.ll_miner_name).performClick();
        ChangeMinerNameActivity screen = open(ChangeMinerNameActivity.class,
                shadowOf(settings).getNextStartedActivity());
        EditText name = (EditText) screen.findViewById(R.id.et_miner_name);
        TextView save = (TextView) screen.findViewById(R.id.tv_common_title_bar_right);
        // Save starts disabled while the loaded name is unchanged.
        assertFalse(save.isEnabled());

        // Any edit enables save, even an empty one. The empty name is refused only on tap, which
        // resets the hint and keeps the screen open.
        name.setText("");
        assertTrue(save.isEnabled());
        save.performClick();
        assertEquals(screen.getString(R.string.change_miner_name_hint), name.getHint().toString());
        assertFalse(screen.isFinishing());

        name.setText("阁楼矿机");
        save.performClick();
        await(screen::isFinishing);
        assertEquals("阁楼矿机", field("M1001", "device_name"));
    }

    /** Opens the network screen from the settings screen once the network query has answered. */
    private static DeviceNetConfigActivity netConfig(DeviceSettingsActivity settings, String type) throws Exception {
        // The row is enabled only once the network query has answered, so the type label is final
        // when it is read.
        await(() -> settings.findViewById(R.id.ll_miner_netcfg).isEnabled());
        assertEquals(type, text(settings, R.id.tv_miner_netcfg_type));
        settings.findViewById(R.id.ll_miner_netcfg).performClick();
        // The network screen is started for a result. saveNetCfg checks the result code that this
        // settings screen then receives.
        Intent intent = shadowOf(settings).getNextStartedActivityForResult().intent;
        return open(DeviceNetConfigActivity.class, intent);
    }

    private static void saveNetCfg(DeviceNetConfigActivity screen) throws Exception {
        assertTrue(screen.findViewById(R.id.tv_common_title_bar_right).isEnabled());
        confirm(screen, R.id.tv_common_title_bar_right, R.string.device_netcfg_change_confirm);
        await(screen::isFinishing);
        // NETCFG_CHANGE_EXECUTED is the result code the settings screen reacts to.
        assertEquals(DeviceSettingsActivity.NETCFG_CHANGE_EXECUTED, shadowOf(screen).getResultCode());
    }

    @Test
    public void networkGoesStaticThenBackToDhcp() throws Exception {
        DeviceSettingsActivity settings = settings(device("M1001"));
        DeviceNetConfigActivity screen = netConfig(settings, "自动获取");
        CompoundButton auto = (CompoundButton) screen.findViewById(R.id.swb_netcfg_auto);
        assertTrue(auto.isChecked());
        assertEquals("192.168.1.23", text(screen, R.id.et_netcfg_addr));

        auto.performClick();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_netcfg_addr).getVisibility());
        ((EditText) screen.findViewById(R.id.et_netcfg_addr)).setText("192.168.1.50");
        saveNetCfg(screen);
        // The two activities were built separately, so the result is handed to the settings screen
        // by hand. On this code the settings screen finishes.
        shadowOf(settings).receiveResult(new Intent(screen, DeviceNetConfigActivity.class),
                DeviceSettingsActivity.NETCFG_CHANGE_EXECUTED, null);
        assertTrue(settings.isFinishing());
        JsonObject record = record("M1001");
        assertEquals("192.168.1.50", record.get("ip").getAsString());
        assertEquals("static", record.getAsJsonObject("miner_settings").getAsJsonObject("network").get("mode").getAsString());

        // A fresh device and settings screen read the changed record, so the label now shows the
        // static type.
        screen = netConfig(settings(device("M1001")), "静态IP");
        auto = (CompoundButton) screen.findViewById(R.id.swb_netcfg_auto);
        assertFalse(auto.isChecked());
        auto.performClick();
        // Turning DHCP back on hides the address fields, and the save sends DHCP mode.
        assertEquals(View.GONE, screen.findViewById(R.id.ll_netcfg_addr).getVisibility());
        saveNetCfg(screen);
        assertEquals("dhcp", record("M1001").getAsJsonObject("miner_settings").getAsJsonObject("network").get("mode").getAsString());
    }

    @Test
    public void saveRefusesABadIpv4Address() throws Exception {
        DeviceNetConfigActivity screen = netConfig(settings(device("M1003")), "静态IP");
        TextView save = (TextView) screen.findViewById(R.id.tv_common_title_bar_right);
        EditText addr = (EditText) screen.findViewById(R.id.et_netcfg_addr);
        addr.setText("192.168.1.256");
        assertFalse(save.isEnabled());
        addr.setText("10.0.0.255");
        assertTrue(save.isEnabled());
    }

    @Test
    public void staticNeedsValidAddressesAndKeepsEditsMadeBeforeDhcp() throws Exception {
        DeviceNetConfigActivity screen = netConfig(settings(device("M1003")), "静态IP");
        CompoundButton auto = (CompoundButton) screen.findViewById(R.id.swb_netcfg_auto);
        EditText addr = (EditText) screen.findViewById(R.id.et_netcfg_addr);
        // M1003 is static. Two taps switch to DHCP and back, and the edited address must survive
        // the round trip: a valid edit keeps save enabled, an invalid one keeps it disabled.
        addr.setText("10.0.0.5");
        auto.performClick();
        auto.performClick();
        assertTrue(screen.findViewById(R.id.tv_common_title_bar_right).isEnabled());
        addr.setText("10.0.0.256");
        auto.performClick();
        auto.performClick();
        assertFalse(screen.findViewById(R.id.tv_common_title_bar_right).isEnabled());

        // A DHCP miner that has no address yet
        control("status/device?dcdn_id=DC0000000000000000001001&ip=%22%22");
        DeviceNetConfigActivity dhcp = netConfig(settings(device("M1001")), "自动获取");
        // Switching this DHCP miner to static leaves its address field empty, so save stays
        // disabled.
        dhcp.findViewById(R.id.swb_netcfg_auto).performClick();
        assertFalse(dhcp.findViewById(R.id.tv_common_title_bar_right).isEnabled());
    }

    @Test
    public void sshKeyRowOpensTheKey() throws Exception {
        DeviceSettingsActivity settings = settings(device("M1001"));
        View row = settings.findViewById(R.id.ll_miner_sshkey);
        // The row is enabled once the key query answers, and its arrow shows that it opens a
        // screen.
        await(row::isEnabled);
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_ssh_key_arrow_right).getVisibility());

        row.performClick();
        DeviceSshKeyActivity screen = open(DeviceSshKeyActivity.class, shadowOf(settings).getNextStartedActivity());
        // The key screen shows the key text held in the service's record.
        assertEquals("k7Qm2xWp9L", text(screen, R.id.tv_ssh_key));
    }

    @Test
    public void networkAndSshRowsFollowTheFirmwareVersion() throws Exception {
        // Each case holds a firmware version, the expected network row visibility and the expected
        // SSH row visibility; 8 is View.GONE and 0 is View.VISIBLE. Worked: V1.0.500 hides both
        // rows, V1.0.572 shows only the network row, and V1.0.608 shows both.
        String[][] cases = {{"V1.0.500", "8", "8"}, {"V1.0.572", "0", "8"}, {"V1.0.608", "0", "0"}};
        for (String[] c : cases) {
            Device device = device("M1001");
            device.setSystemVersion(c[0]);
            // Only create() runs, so the visibility checked is the one set in onCreate from the
            // version. The version string labels each assertion for failures.
            Activity screen = Robolectric.buildActivity(DeviceSettingsActivity.class, new Intent()
                    .putExtra("Device_Item", device)).create().get();
            assertEquals(c[0], Integer.parseInt(c[1]), screen.findViewById(R.id.ll_miner_netcfg).getVisibility());
            assertEquals(c[0], Integer.parseInt(c[2]), screen.findViewById(R.id.ll_miner_sshkey).getVisibility());
        }
    }

    @Test
    public void rebootAsksThenReboots() throws Exception {
        // The record's login_time shows whether a reboot happened. Cancelling with the left button
        // must leave it unchanged, and confirming must change it.
        String before = field("M1001", "login_time");
        DeviceSettingsActivity screen = settings(device("M1001"));
        screen.findViewById(R.id.ll_reboot_miner).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dlg_left_btn).performClick();
        assertEquals(before, field("M1001", "login_time"));

        confirm(screen, R.id.ll_reboot_miner, R.string.device_settings_confirm_reboot_miner);
        await(screen::isFinishing);
        assertFalse(before.equals(field("M1001", "login_time")));
    }

    /** After a reset or a detach the home screen opens and the miner is no longer the account's. */
    private void leavesTheAccount(int row, int question) throws Exception {
        Device device = device("M1001");
        DeviceSettingsActivity screen = settings(device);
        confirm(screen, row, question);
        await(screen::isFinishing);
        // On finishing, the screen starts MainActivity and passes need_login false. The default of
        // true makes a missing extra fail the check.
        Intent home = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertFalse(home.getBooleanExtra("need_login", true));
        assertNull(field("M1001", "account_id"));

        ListView list = (ListView) open(MainActivity.class, home).findViewById(R.id.lv_devices);
        // The home list must reach four devices, and none of them may be M1001.
        await(() -> list.getCount() == 4);
        for (int i = 0; i < 4; i++) {
            assertFalse("M1001".equals(((Device) list.getItemAtPosition(i)).getDeviceId()));
        }
    }

    @Test
    public void resetAsksThenResets() throws Exception {
        leavesTheAccount(R.id.ll_reset_miner, R.string.device_settings_confirm_reset_miner);
        // Reset empties the schedule_hours array as well; its size is compared as the text "0".
        assertEquals("0", record("M1001").get("schedule_hours").getAsJsonArray().size() + "");
    }

    @Test
    public void detachAsksThenRemovesTheMiner() throws Exception {
        leavesTheAccount(R.id.ll_detach_miner, R.string.device_settings_confirm_detach);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.detach_miner_succ),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void firmwareCheckReportsTheNewest() throws Exception {
        // M1003 needs no upgrade, so tapping the version row shows the newest-version toast and
        // the update hint stays invisible.
        DeviceSettingsActivity screen = settings(device("M1003"));
        screen.findViewById(R.id.ll_firmware_verison).performClick();
        await(() -> screen.getString(R.string.firmware_verison_newest).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.ll_firmware_update_hint).getVisibility());
    }

    /** Opens the offer of the new firmware. */
    private static Dialog offer(DeviceSettingsActivity screen) throws Exception {
        // The hint turns visible only when the update check finds newer firmware. The tap then
        // opens a FirmwareUpgradeDialog whose title names V1.0.630.
        await(() -> screen.findViewById(R.id.ll_firmware_update_hint).getVisibility() == View.VISIBLE);
        screen.findViewById(R.id.ll_firmware_verison).performClick();
        await(() -> ShadowDialog.getLatestDialog() instanceof com.cyvolio.miner.dialog.FirmwareUpgradeDialog);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("最新固件版本：V1.0.630", text(offer, R.id.firmware_dlg_content_title));
        return offer;
    }

    /** Lets the screen's polling run while the dialog shows, collecting its progress texts. */
    private static void poll(Dialog dialog, Set<String> progress) throws Exception {
        // Stops after ten seconds of wall time even if the dialog never closes. Each round records
        // the progress text, sleeps 20 ms so background threads can run, then advances the main
        // looper 100 ms so delayed polls fire. The LinkedHashSet keeps texts in first-seen order
        // without repeats.
        long end = System.currentTimeMillis() + 10000;
        while (dialog.isShowing() && System.currentTimeMillis() < end) {
            progress.add(text(dialog, R.id.dlg_progress_tv));
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /** Offers the new firmware, upgrades and returns the result dialog and the progress seen. */
    private static Dialog upgrade(DeviceSettingsActivity screen, Set<String> progress) throws Exception {
        Dialog offer = offer(screen);
        offer.findViewById(R.id.dlg_right_btn).performClick();
        poll(offer, progress);
        // Once the offer dialog has closed, the latest dialog is the result dialog.
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the upgrade and returns its dialog once it shows the progress. */
    private static Dialog startUpgrade(DeviceSettingsActivity screen) throws Exception {
        Dialog offer = offer(screen);
        offer.findViewById(R.id.dlg_right_btn).performClick();
        // The right button hides once the dialog has switched to showing progress.
        await(() -> !offer.findViewById(R.id.dlg_right_btn).isShown());
        return offer;
    }

    @Test
    public void upgradeShowsProgressUntilTheNewFirmware() throws Exception {
        DeviceSettingsActivity screen = settings(device("M1001"));
        Set<String> progress = new LinkedHashSet<String>();
        Dialog result = upgrade(screen, progress);
        // The set is printed as the failure message, so a miss shows every text that was seen.
        assertTrue(progress.toString(), progress.stream().anyMatch(p -> p.matches("正在升级 \\d+%")));
        assertEquals(screen.getString(R.string.firmware_upgrade_succ), text(result, R.id.dlg_content));
        // After success the screen shows the new version and hides the update hint again.
        await(() -> "V1.0.630".equals(text(screen, R.id.tv_firmware_version))
                && screen.findViewById(R.id.ll_firmware_update_hint).getVisibility() == View.INVISIBLE);

        result.findViewById(R.id.tv_bottom_btn).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void upgradePollingEndsWithTheScreenOrALostSession() throws Exception {
        ActivityController<DeviceSettingsActivity> controller = controller(device("M1001"));
        startUpgrade(controller.get());
        // Destroys the screen mid-upgrade, then runs 30 rounds of sleep and looper time. The
        // record must still hold V1.0.608 afterwards.
        controller.pause().stop().destroy();
        for (int i = 0; i < 30; i++) {
            Thread.sleep(20);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals("V1.0.608", field("M1001", "system_version"));

        Dialog progress = startUpgrade(settings(device("M1001")));
        // A session lifetime of 0 plus a 5 ms sleep lets the session expire before the next poll.
        // That poll must close the dialog and show the error-code toast.
        XLUserUtilTestHelper.setSessionLifetime(0);
        Thread.sleep(5);
        poll(progress, new LinkedHashSet<String>());
        assertFalse(progress.isShowing());
        assertEquals("ErrCode:-32002:0", ShadowToast.getTextOfLatestToast());
    }

    /** Each wait for the miners' service ends with a message when the service is down. */
    @Test
    public void unavailableServiceEndsEachWait() throws Exception {
        // Every wait is opened before the service is made unavailable: the network screen, the
        // rename screen and the firmware offer. Each action then hits the unavailable service.
        DeviceSettingsActivity settings = settings(device("M1001"));
        DeviceNetConfigActivity net = netConfig(settings, "自动获取");
        settings.findViewById(R.id.ll_miner_name).performClick();
        ChangeMinerNameActivity rename = open(ChangeMinerNameActivity.class, shadowOf(settings).getNextStartedActivity());
        Dialog offer = offer(settings);
        String notAvailable = settings.getString(R.string.remote_broker_service_not_avail);
        control("ubus/unavailable?on=true");

        offer.findViewById(R.id.dlg_right_btn).performClick();
        await(() -> !offer.isShowing());
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());

        ((EditText) rename.findViewById(R.id.et_miner_name)).setText("阁楼矿机");
        rename.findViewById(R.id.tv_common_title_bar_right).performClick();
        // The latest dialog is the one shown while the rename is saved; its closing ends the wait.
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
        assertFalse(rename.isFinishing());

        net.findViewById(R.id.swb_netcfg_auto).performClick();
        confirm(net, R.id.tv_common_title_bar_right, R.string.device_netcfg_change_confirm);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(notAvailable, ShadowToast.getTextOfLatestToast());
        assertFalse(net.isFinishing());

        confirm(settings, R.id.ll_detach_miner, R.string.device_settings_confirm_detach);
        await(() -> !ShadowDialog.getLatestDialog().isShowing());
        // Detach reports its own failure text rather than the service-unavailable message.
        assertEquals(settings.getString(R.string.detach_miner_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(settings.isFinishing());
    }

    @Test
    public void brokenFirmwareFailsItsUpgrade() throws Exception {
        // Switches to the red account, whose miner M2001 takes the failing firmware.
        LoginTestHelper.signIn("red@example.com", "red123", Const.DCDN_TYPE_RED);
        DeviceSettingsActivity screen = settings(device("M2001"));
        Dialog result = upgrade(screen, new LinkedHashSet<String>());
        // The result text is the failure string followed by the reason the service gives. Closing
        // it leaves both the record's version and the screen in place.
        assertEquals(screen.getString(R.string.firmware_upgrade_end_failed) + "固件校验失败", text(result, R.id.dlg_content));
        assertEquals("V1.0.608", field("M2001", "system_version"));
        result.findViewById(R.id.tv_bottom_btn).performClick();
        assertFalse(screen.isFinishing());
    }
}
