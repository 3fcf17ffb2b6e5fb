/*
 * Part of the stand-in backend (see StandIn): the DCDN web monitor's account queries at
 * http://webmonitor.dcdn.example/ (query_white, query_cryst, query_device), by the USERID parameter.
 * An account is white for the ACCOUNT_TYPE (0 blue, 1 red) of its dcdn_type; its crystals are summed
 * over its devices, and what is left is that sum less the account's used_cryst.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class DcdnQuery {
    private DcdnQuery() {
    }

    static void register() {
        // Each reply is about the account the USERID parameter names.
        StandIn.route("webmonitor.dcdn.example", "/query_white", call -> {
            String user = call.query.get("USERID");
            JsonObject account = State.find(State.accounts(), "userid", user);
            JsonObject reply = new JsonObject();
            reply.addProperty("IS_WHITE", account != null
                    && account.get("dcdn_type").getAsString().equals(call.query.get("ACCOUNT_TYPE")) ? 1 : 0);
            reply.addProperty("DEVICE_NUM", devices(user).size());
            call.json(reply);
        });
        StandIn.route("webmonitor.dcdn.example", "/query_cryst", call -> {
            String user = call.query.get("USERID");
            JsonObject reply = new JsonObject();
            reply.addProperty("TODAY_CRYST", sum(user, "today_cryst"));
            reply.addProperty("YESTERDAY_CRYST", sum(user, "yesterday_cryst"));
            reply.addProperty("HISTORY_CRYST", sum(user, "history_cryst"));
            reply.addProperty("USED_CRYST", used(user));
            call.json(reply);
        });
        StandIn.route("webmonitor.dcdn.example", "/query_device", call -> {
            String user = call.query.get("USERID");
            JsonArray list = new JsonArray();
            for (JsonObject device : devices(user)) {
                list.add(device(device));
            }
            double left = sum(user, "history_cryst") - used(user);
            JsonObject reply = new JsonObject();
            reply.addProperty("USERID", user);
            reply.addProperty("DEVICE_NUM", list.size());
            reply.addProperty("LEFT_CRYST", (int) left);
            reply.addProperty("USER_LEFT_CRYST", left);
            reply.add("DEVICE_INFO", list);
            call.json(reply);
        });
    }

    /** One device as the monitor lists it; ON_OFF_STATE 0 paused, 1 running, 2 offline, 3 abnormal, 4 sleep. */
    static JsonObject device(JsonObject d) {
        String status = d.get("status").getAsString();
        int state = status.equals("offline") ? 2 : status.equals("exception") ? 3 : status.equals("sleep") ? 4
                : bool(d, "hibernated") ? 4 : bool(d, "paused") ? 0 : 1;
        JsonObject o = new JsonObject();
        o.add("DCDNID", d.get("dcdn_id"));
        o.add("NAME", d.get("device_name"));
        o.add("HOST_NAME", d.get("device_name"));
        o.add("PRODUCT_ID", d.get("product_id"));
        o.addProperty("ON_OFF_STATE", state);
        o.add("CUR_UPLOAD_SPEED", d.get("upload_speed"));
        o.add("CUR_DEPLOY_SPEED", d.get("download_speed"));
        String[][] fields = {{"TODAY_CRYST", "today_cryst"}, {"YESTERDAY_CRYST", "yesterday_cryst"},
            {"HISTORY_CRYST", "history_cryst"}, {"EXTERNAL_IP", "external_ip"}, {"CACHE_DIR", "cache_dir"},
            {"CACHE_USED_SIZE", "cache_used"}, {"CACHE_UPPER_LIMIT", "cache_limit"},
            {"MAX_UPLOAD_SPEED", "max_upload_speed"}, {"LOGIN_TIME", "login_time"}, {"OFFLINE_TIME", "offline_time"}};
        for (String[] f : fields) {
            o.add(f[0], d.get(f[1]));
        }
        return o;
    }

    /** The devices bound to an account. */
    static List<JsonObject> devices(String user) {
        List<JsonObject> mine = new ArrayList<JsonObject>();
        for (JsonElement d : State.devices()) {
            JsonElement owner = d.getAsJsonObject().get("account_id");
            if (owner != null && owner.getAsString().equals(user)) {
                mine.add(d.getAsJsonObject());
            }
        }
        return mine;
    }

    static double sum(String user, String field) {
        double total = 0;
        for (JsonObject d : devices(user)) {
            total += cryst(d, field);
        }
        return total;
    }

    /** A device's crystals of one field; a device with none yet has 0. */
    static double cryst(JsonObject d, String field) {
        return d.has(field) ? d.get(field).getAsDouble() : 0;
    }

    static double used(String user) {
        JsonObject account = State.find(State.accounts(), "userid", user);
        return account != null && account.has("used_cryst") ? account.get("used_cryst").getAsDouble() : 0;
    }

    private static boolean bool(JsonObject d, String field) {
        return d.has(field) && d.get(field).getAsBoolean();
    }
}
