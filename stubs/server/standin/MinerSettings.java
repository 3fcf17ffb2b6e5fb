/*
 * Part of the stand-in backend (see StandIn): the ubus functions that manage one miner from its
 * settings screens: start/stop mining, name, network, SSH password, reboot, reset, detach and the
 * firmware upgrade. They change the miner's record in State.devices(); what only they use (network,
 * SSH password, the firmware on offer, an upgrade's progress) is in data.json's "miner_settings",
 * by device id, made from the miner's record when it has none. A firmware with "broken": true fails
 * its check after the download.
 * Control: http://standin.example/miner_settings/device?device_id=X gives a miner's record with its
 * "miner_settings", and .../sleep?device_id=X puts it to sleep (status 4 on the settings screen).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class MinerSettings {
    /** Download progress added by each get_progress call. */
    static final int STEP = 25;

    private MinerSettings() {
    }

    static void register() {
        Ubus.function("dcdn", "start", r -> paused(r.device(), false));
        Ubus.function("dcdn", "stop", r -> paused(r.device(), true));
        Ubus.function("server", "set_device_name", r -> {
            r.ownDevice(Ubus.string(r.args, "device_id")).addProperty("device_name", Ubus.string(r.args, "device_name"));
            return Ubus.ok();
        });
        Ubus.function("netcfg", "get_network", r -> {
            JsonObject device = r.device();
            JsonObject network = settings(device).getAsJsonObject("network").deepCopy();
            network.addProperty("ipv4", Ubus.string(device, "ip"));
            return Ubus.ok(network);
        });
        Ubus.function("netcfg", "set_network", r -> {
            JsonObject device = r.device();
            JsonObject network = settings(device).getAsJsonObject("network");
            network.addProperty("mode", Ubus.string(r.args, "mode"));
            if ("static".equals(Ubus.string(r.args, "mode"))) {
                device.addProperty("ip", Ubus.string(r.args, "ipv4"));
                network.addProperty("netmask", Ubus.string(r.args, "netmask"));
                network.addProperty("route", Ubus.string(r.args, "route"));
            }
            return Ubus.ok();
        });
        Ubus.function("netcfg", "get_password", r -> {
            JsonObject password = new JsonObject();
            password.add("password", settings(r.device()).get("password"));
            return Ubus.ok(password);
        });
        Ubus.function("mnt", "reboot", r -> {
            r.device().addProperty("login_time", System.currentTimeMillis() / 1000);
            return Ubus.ok();
        });
        // Back to factory settings: unbound, mining, no schedule, DHCP.
        Ubus.function("mnt", "reset", r -> {
            JsonObject device = r.device();
            unbind(device);
            device.addProperty("paused", false);
            device.add("schedule_hours", new JsonArray());
            settings(device).getAsJsonObject("network").addProperty("mode", "dhcp");
            return Ubus.ok();
        });
        // An empty account id detaches the miner from its account.
        Ubus.function("dcdn", "set_account", r -> {
            JsonObject device = r.device();
            String id = Ubus.string(r.args, "id");
            if (id == null || id.isEmpty()) {
                unbind(device);
            } else {
                device.addProperty("account_id", id);
                device.addProperty("account_name", Ubus.string(r.args, "name"));
            }
            return Ubus.ok();
        });
        Ubus.function("upgrade", "check", r -> {
            JsonObject offer = new JsonObject();
            JsonObject firmware = newer(r.device());
            offer.addProperty("app", firmware == null ? "" : Ubus.string(firmware, "app"));
            offer.addProperty("description", firmware == null ? "" : Ubus.string(firmware, "description"));
            return Ubus.ok(offer);
        });
        Ubus.function("upgrade", "start", r -> {
            JsonObject device = r.device();
            if (newer(device) == null) {
                return Ubus.fail(1, "no newer firmware");
            }
            JsonObject progress = new JsonObject();
            progress.addProperty("name", "downloading");
            progress.addProperty("percent", 0);
            settings(device).add("upgrade", progress);
            return Ubus.ok();
        });
        // Each call moves a running upgrade on by STEP percent; after 100 it ends.
        Ubus.function("upgrade", "get_progress", r -> {
            JsonObject device = r.device();
            JsonObject upgrade = settings(device).getAsJsonObject("upgrade");
            JsonObject reply = new JsonObject();
            if (upgrade == null) {
                reply.addProperty("name", "none");
                reply.addProperty("message", "");
                return Ubus.ok(reply);
            }
            if (upgrade.get("name").getAsString().equals("downloading")) {
                int percent = upgrade.get("percent").getAsInt() + STEP;
                upgrade.addProperty("percent", Math.min(percent, 100));
                if (percent > 100) {
                    JsonObject firmware = settings(device).getAsJsonObject("firmware");
                    if (firmware.has("broken") && firmware.get("broken").getAsBoolean()) {
                        upgrade.addProperty("name", "failed_verify");
                        upgrade.addProperty("message", "固件校验失败");
                    } else {
                        device.addProperty("system_version", Ubus.string(firmware, "app"));
                        upgrade.addProperty("name", "success");
                    }
                }
            }
            reply.add("name", upgrade.get("name"));
            reply.addProperty("message", upgrade.has("message") ? upgrade.get("message").getAsString()
                    : upgrade.get("percent").getAsInt() + "%");
            return Ubus.ok(reply);
        });

        StandIn.route("standin.example", "/miner_settings/device", call -> {
            JsonObject device = State.find(State.devices(), "device_id", call.query.get("device_id")).deepCopy();
            device.add("miner_settings", settings(device));
            call.json(device);
        });
        StandIn.route("standin.example", "/miner_settings/sleep", call -> {
            State.find(State.devices(), "device_id", call.query.get("device_id")).addProperty("status", "sleep");
            call.text(200, "ok");
        });
    }

    private static JsonArray paused(JsonObject device, boolean paused) {
        device.addProperty("paused", paused);
        return Ubus.ok();
    }

    private static void unbind(JsonObject device) {
        device.remove("account_id");
        device.remove("account_name");
    }

    /**
     * The miner's own section of "miner_settings". A miner without one (a newly bound one) gets its
     * defaults from its record: DHCP with its subnet's .1 as the route, a password made from its
     * device id, and its own firmware as the one on offer.
     */
    private static JsonObject settings(JsonObject device) {
        JsonObject all = State.data.getAsJsonObject("miner_settings");
        String id = Ubus.string(device, "device_id");
        if (!all.has(id)) {
            JsonObject own = new JsonObject();
            JsonObject network = new JsonObject();
            network.addProperty("mode", "dhcp");
            network.addProperty("netmask", "255.255.255.0");
            network.addProperty("route", Ubus.string(device, "ip").replaceAll("\\d+$", "1"));
            own.add("network", network);
            own.addProperty("password", Member.md5(id).substring(0, 10));
            JsonObject firmware = new JsonObject();
            firmware.add("app", device.get("system_version"));
            firmware.addProperty("description", "");
            own.add("firmware", firmware);
            all.add(id, own);
        }
        return all.getAsJsonObject(id);
    }

    /** The firmware on offer when it is newer than the miner's, else null. */
    private static JsonObject newer(JsonObject device) {
        JsonObject firmware = settings(device).getAsJsonObject("firmware");
        return Ubus.string(firmware, "app").compareTo(Ubus.string(device, "system_version")) > 0 ? firmware : null;
    }
}
