/*
 * Part of the stand-in backend (see StandIn): what the device status screens read.
 * - ubus server.get_device (a miner as server.get_devices shows it; an unbound one with an empty
 *   owner, one of another account refused with 0x905) and dcdn.get_speed_history (24 hourly average
 *   upload speeds of yesterday, then today's hours so far; -1 where the device was offline);
 * - http://webmonitor.dcdn.example/query_single_device?USERID=&DCDNID= (one device as query_device lists it);
 * - https://router.red.example/index.php?r=client/mineHistory (a device's red crystals per day,
 *   newest first; needs the sign-in session in the cookie);
 * - https://monitor.crystal.example/monitor/singleTrend/type/day/dcdnid/ID.html (the last 24 hours'
 *   trend keyed by hour start in epoch seconds; needs the web session cookie);
 * - https://api.broker.example:6171/reboot?uid=&sessionId=&dcdnId= (remote reboot of a router:
 *   errorCode 0 ok, 1 invalid session, 2 no such device, 2307 the device cannot do it).
 * A device's hourly speed follows from its record: half to all of its upload speed, by the hour of
 * the day; -1 before its login_time and, when it is offline, after its offline_time. Days and
 * hours are this machine's.
 * Control: http://standin.example/status/device?dcdn_id=X&field=value sets fields of a device (such
 * as remote_reboot=false).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

final class DeviceStatus {
    private DeviceStatus() {
    }

    static void register() {
        Ubus.function("server", "get_device", request -> {
            String id = Ubus.string(request.args, "device_id");
            JsonObject device = id == null ? null : State.find(State.devices(), "device_id", id);
            if (device == null || !owner(device).isEmpty()) {
                return Ubus.ok(UbusDevices.device(request.ownDevice(id)));
            }
            // An unbound miner is shown to anyone, with an empty owner.
            JsonObject view = UbusDevices.device(device);
            view.addProperty("account_id", "");
            view.addProperty("account_name", "");
            return Ubus.ok(view);
        });
        Ubus.function("dcdn", "get_speed_history", request -> {
            JsonObject device = request.device();
            long today = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            JsonArray upload = new JsonArray();
            for (long t = today - 86400; t <= System.currentTimeMillis() / 1000; t += 3600) {
                upload.add(hourSpeed(device, t));
            }
            JsonObject value = new JsonObject();
            value.add("upload_speeds", upload);
            return Ubus.ok(value);
        });
        StandIn.route("webmonitor.dcdn.example", "/query_single_device", call -> {
            JsonObject device = State.find(State.devices(), "dcdn_id", call.query.get("DCDNID"));
            if (device == null || !owner(device).equals(call.query.get("USERID"))) {
                call.text(404, "no such device");
            } else {
                call.json(DcdnQuery.device(device));
            }
        });
        StandIn.route("router.red.example", "/index.php?r=client/mineHistory", DeviceStatus::redHistory);
        StandIn.route("monitor.crystal.example", "/monitor/singleTrend/type/day/dcdnid/", DeviceStatus::trend);
        StandIn.route("api.broker.example", "/reboot", DeviceStatus::reboot);
        StandIn.route("standin.example", "/status/device", call -> {
            JsonObject device = State.find(State.devices(), "dcdn_id", call.query.get("dcdn_id"));
            for (Map.Entry<String, String> field : call.query.entrySet()) {
                if (!field.getKey().equals("dcdn_id")) {
                    device.add(field.getKey(), JsonParser.parseString(field.getValue()));
                }
            }
            call.text(200, "ok");
        });
    }

    private static String owner(JsonObject device) {
        String owner = Ubus.string(device, "account_id");
        return owner == null ? "" : owner;
    }

    private static long num(JsonObject device, String field) {
        JsonElement value = device.get(field);
        return value == null || value.isJsonNull() ? 0 : value.getAsLong();
    }

    /** The average upload speed in the hour that starts at t (epoch seconds), -1 while offline. */
    private static int hourSpeed(JsonObject device, long t) {
        if (t + 3600 <= num(device, "login_time")
                || "offline".equals(Ubus.string(device, "status")) && t + 3600 > num(device, "offline_time")) {
            return -1;
        }
        ZonedDateTime time = Instant.ofEpochSecond(t).atZone(ZoneId.systemDefault());
        long shape = Math.abs((time.getHour() + 6 * time.toLocalDate().toEpochDay()) % 24 - 12);
        return (int) (num(device, "upload_speed") * (12 + shape) / 24);
    }

    private static void redHistory(Call call) throws IOException {
        JsonObject reply = new JsonObject();
        Map<String, String> form = call.form();
        JsonObject device = State.find(State.devices(), "dcdn_id", form.get("dcdnid"));
        String user = State.liveUser(call.cookie("sessionid"));
        if (user == null || !user.equals(call.cookie("userid"))) {
            reply.addProperty("r", 1);
            reply.addProperty("rd", "未登录");
        } else if (device == null || !owner(device).equals(user)) {
            reply.addProperty("r", 2);
            reply.addProperty("rd", "设备不存在");
        } else {
            // The days with crystals, newest first, a page of ps from page p.
            JsonArray days = new JsonArray();
            LocalDate today = LocalDate.now();
            String[] fields = {"today_cryst", "yesterday_cryst"};
            for (int i = 0; i < fields.length; i++) {
                if (num(device, fields[i]) > 0) {
                    JsonObject day = new JsonObject();
                    day.addProperty("date", today.minusDays(i).format(DateTimeFormatter.BASIC_ISO_DATE));
                    day.addProperty("cryst", num(device, fields[i]));
                    days.add(day);
                }
            }
            int size = Integer.parseInt(form.get("ps"));
            int page = Integer.parseInt(form.get("p"));
            JsonArray list = new JsonArray();
            for (int i = page * size; i < Math.min(days.size(), (page + 1) * size); i++) {
                list.add(days.get(i));
            }
            reply.addProperty("r", 0);
            reply.addProperty("rd", "ok");
            reply.addProperty("np", (page + 1) * size < days.size() ? page + 1 : 0);
            reply.addProperty("total_cryst", num(device, "history_cryst"));
            reply.add("produce_info", list);
        }
        call.json(reply);
    }

    private static void trend(Call call) throws IOException {
        String dcdnId = call.path.replaceAll(".*/dcdnid/(.*)\\.html$", "$1");
        JsonObject device = State.find(State.devices(), "dcdn_id", dcdnId);
        String user = State.webSessions.get(call.cookie("sessionid"));
        if (user == null || device == null || !owner(device).equals(user)) {
            call.text(403, "请先登录");
            return;
        }
        JsonObject reply = new JsonObject();
        long hour = System.currentTimeMillis() / 1000 / 3600 * 3600;
        for (long t = hour - 23 * 3600; t <= hour; t += 3600) {
            JsonObject item = new JsonObject();
            item.addProperty("device_speed", Math.max(0, hourSpeed(device, t)));
            reply.add(Long.toString(t), item);
        }
        call.json(reply);
    }

    private static void reboot(Call call) throws IOException {
        JsonObject reply = new JsonObject();
        String user = State.liveUser(call.query.get("sessionId"));
        JsonObject device = State.find(State.devices(), "dcdn_id", call.query.get("dcdnId"));
        if (user == null || !user.equals(call.query.get("uid"))) {
            reply.addProperty("errorCode", 1);
            reply.addProperty("errorMsg", "invalid session");
        } else if (device == null || !owner(device).equals(user)) {
            reply.addProperty("errorCode", 2);
            reply.addProperty("errorMsg", "no such device");
        } else if (!"router".equals(Ubus.string(device, "kind"))
                || device.has("remote_reboot") && !device.get("remote_reboot").getAsBoolean()) {
            reply.addProperty("errorCode", 2307);
            reply.addProperty("errorMsg", "operation not supported");
        } else {
            // The router restarts: it signs in again now.
            device.addProperty("login_time", System.currentTimeMillis() / 1000);
            reply.addProperty("errorCode", 0);
            reply.addProperty("errorMsg", "");
        }
        call.json(reply);
    }
}
