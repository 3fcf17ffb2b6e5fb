/*
 * Part of the stand-in backend (see StandIn): the ubus function server.get_devices, the signed-in
 * user's miners as {"devices": [...]}.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class UbusDevices {
    private UbusDevices() {
    }

    static void register() {
        Ubus.function("server", "get_devices", request -> {
            JsonArray list = new JsonArray();
            for (JsonObject device : DcdnQuery.devices(request.userId)) {
                if (device.has("device_id")) {
                    list.add(device(device));
                }
            }
            JsonObject value = new JsonObject();
            value.add("devices", list);
            return Ubus.ok(value);
        });
    }

    /** A miner as ubus describes it. */
    static JsonObject device(JsonObject d) {
        JsonObject o = new JsonObject();
        for (String field : new String[] {"account_id", "device_id", "device_name", "status", "paused", "hibernated",
                "dcdn_id", "ip", "hardware_model", "system_name", "system_version", "exception_message",
                "disk_quota", "schedule_hours"}) {
            if (d.has(field)) {
                o.add(field, d.get(field));
            }
        }
        JsonObject account = State.find(State.accounts(), "userid", Ubus.string(d, "account_id"));
        if (account != null) {
            o.add("account_name", account.get("account"));
        }
        o.add("dcdn_upload_speed", d.get("upload_speed"));
        o.add("dcdn_download_speed", d.get("download_speed"));
        return o;
    }
}
