/*
 * Tests how DeviceManager merges its two feeds: ubus lists, which create and name the miners, and
 * DCDN lists, which add production data and routers. Each test parses JSON with Gson into the
 * feed's device type and passes it to the manager. It reads the result back with find, which scans
 * what dump fills for a DCDN id and returns null when none matches. The shared manager is emptied
 * before every test.
 */
package com.cyvolio.miner.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cyvolio.miner.bean.Dcdn.DcdnDevice;
import com.cyvolio.miner.bean.Ubus.UbusDevice;
import com.cyvolio.miner.constant.Const;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {
    private final Gson gson = new Gson();
    private final DeviceManager manager = DeviceManager.getInstance();

    private List<UbusDevice> ubus(String json) {
        return gson.fromJson(json, new TypeToken<List<UbusDevice>>() {}.getType());
    }

    private List<DcdnDevice> dcdn(String json) {
        return gson.fromJson(json, new TypeToken<List<DcdnDevice>>() {}.getType());
    }

    private Device find(String dcdnId) {
        List<Device> all = new ArrayList<Device>();
        manager.dump(all, null);
        for (Device device : all) {
            if (dcdnId.equals(device.getDcdnId())) {
                return device;
            }
        }
        return null;
    }

    @Before
    public void clear() {
        manager.removeAllDevices();
    }

    @Test
    public void ubusRefreshSweepsMinersThatLeftTheList() {
        manager.updateUbusDevices(ubus("[{\"device_id\":\"d1\",\"device_name\":\"A\",\"status\":\"online\",\"dcdn_id\":\"x1\"},"
                + "{\"device_id\":\"d2\",\"device_name\":\"B\",\"status\":\"offline\",\"dcdn_id\":\"x2\"}]"));
        manager.updateDcdnDevices(dcdn("[{\"DCDNID\":\"r1\",\"HOST_NAME\":\"路由\",\"PRODUCT_ID\":201,\"ON_OFF_STATE\":1}]"),
                Const.DCDN_TYPE_BLUE);
        // Advancing the clock separates the two ubus updates in time. The second update names only
        // d1, so the miner behind x2 is swept. The DCDN-only router r1 stays.
        ShadowSystemClock.advanceBy(Duration.ofMillis(10));

        manager.updateUbusDevices(ubus("[{\"device_id\":\"d1\",\"device_name\":\"A2\",\"status\":\"online\",\"dcdn_id\":\"x1\"}]"));

        // The later ubus name replaces the earlier one for the same miner.
        assertEquals("A2", find("x1").getDeviceName());
        assertNull(find("x2"));
        assertEquals(Device.DEVICE_TYPE_XL_ROUTER, find("r1").getDeviceType());
    }

    @Test
    public void dcdnEnrichesMinersButNeverCreatesThem() {
        manager.updateUbusDevices(ubus("[{\"device_id\":\"d1\",\"device_name\":\"A\",\"status\":\"online\",\"dcdn_id\":\"x1\"}]"));

        manager.updateDcdnDevices(dcdn("[{\"DCDNID\":\"x1\",\"HOST_NAME\":\"other\",\"PRODUCT_ID\":401,\"ON_OFF_STATE\":1,"
                + "\"TODAY_CRYST\":12.5,\"CACHE_DIR\":\"/mnt\"},"
                + "{\"DCDNID\":\"x9\",\"HOST_NAME\":\"new\",\"PRODUCT_ID\":401,\"ON_OFF_STATE\":1}]"), Const.DCDN_TYPE_BLUE);

        Device miner = find("x1");
        // The ubus name wins over the DCDN HOST_NAME, while crystal count and cache dir come from
        // the DCDN record.
        assertEquals("A", miner.getDeviceName());
        assertEquals(12.5, miner.getTodayCrystalNums(), 0);
        assertEquals("/mnt", miner.getCacheDir());
        // x9 has no ubus miner behind it, so the DCDN record alone does not add it.
        assertNull(find("x9"));
    }

    @Test
    public void allDeviceStatusAndNaturalOrderFollowTheDevices() {
        manager.updateUbusDevices(ubus("[{\"device_id\":\"d1\",\"device_name\":\"A\",\"status\":\"offline\",\"dcdn_id\":\"x1\"},"
                + "{\"device_id\":\"d2\",\"device_name\":\"B\",\"status\":\"online\",\"paused\":true,\"dcdn_id\":\"x2\"}]"));
        // None online: a paused miner ranks before an offline one.
        assertEquals(Device.DEVICE_PAUSE, manager.getAllDeviceStatus());

        // Ids with the same first character sort by the whole id.
        List<Device> devices = new ArrayList<Device>(Arrays.asList(find("x2"), find("x1")));
        Collections.sort(devices);
        assertEquals("x1", devices.get(0).getDcdnId());
        assertEquals("x2", devices.get(1).getDcdnId());
    }
}
