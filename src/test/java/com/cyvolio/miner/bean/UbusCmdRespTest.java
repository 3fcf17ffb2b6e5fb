/*
 * Checks parsing of ubus JSON-RPC replies, whose result is a two-element array: a code, then
 * either an object with the payload or an error message. This Gson fills only fields marked
 * @Expose. Each test calls parseCollection before reading the code or the typed data.
 */
package com.cyvolio.miner.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.cyvolio.miner.bean.Ubus.UbusDevice;
import com.cyvolio.miner.bean.Ubus.UbusGetFirmwareUpgradeProgressCmdResp;
import com.cyvolio.miner.bean.Ubus.UbusQueryAllDevicesCmdResp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UbusCmdRespTest {
    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    @Test
    public void successReplyGivesTheDeviceList() {
        // The success code arrives as the string "0" and still reads back as the int 0.
        UbusQueryAllDevicesCmdResp resp = gson.fromJson("{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":[\"0\","
                + "{\"devices\":[{\"device_id\":\"d1\",\"device_name\":\"矿机一\",\"status\":\"online\","
                + "\"paused\":true,\"dcdn_id\":\"x1\"}]}]}", UbusQueryAllDevicesCmdResp.class);
        resp.parseCollection();

        assertEquals(0, resp.getResultCode());
        List<UbusDevice> devices = resp.getDevicesList();
        assertEquals(1, devices.size());
        assertEquals("矿机一", devices.get(0).getDeviceName());
        // A device that is online but paused reports DEVICE_PAUSE, so paused takes precedence over
        // online.
        assertEquals(Device.DEVICE_PAUSE, devices.get(0).getDeviceStatus());
    }

    @Test
    public void errorReplyKeepsTheCodeAndNoList() {
        UbusQueryAllDevicesCmdResp resp = gson.fromJson(
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":[2305,\"no privilege\"]}",
                UbusQueryAllDevicesCmdResp.class);
        resp.parseCollection();

        assertEquals(2305, resp.getResultCode());
        // On an error reply the list stays null, not empty, while the numeric code is kept.
        assertNull(resp.getDevicesList());
    }

    @Test
    public void progressErrorReplyIsNeitherSuccessNorFailure() {
        UbusGetFirmwareUpgradeProgressCmdResp resp = gson.fromJson(
                "{\"jsonrpc\":\"2.0\",\"id\":1,\"result\":[2305,\"no privilege\"]}",
                UbusGetFirmwareUpgradeProgressCmdResp.class);
        resp.parseCollection();

        assertEquals(2305, resp.getResultCode());
        // A non-zero code alone counts neither as a finished upgrade nor as a failed one.
        assertFalse(resp.upgradeSucc() || resp.upgradeFailed());
    }
}
