/*
 * Part of the stand-in backend (see StandIn): the red crystal summary of a signed-in user,
 * https://router.red.example/index.php?r=client/mineSummary (cookies userid and sessionid from the
 * member sign-in). "r" is 0, or -1 when the session is not that user's live one. total_cryst is the
 * sum of the user's devices' crystals, left_cryst that less used_cryst, unget_cryst today's crystals
 * (not gathered yet), today_info each device's today crystals.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

final class RedSummary {
    private RedSummary() {
    }

    static void register() {
        StandIn.route("router.red.example", "/index.php?r=client/mineSummary", call -> {
            String user = call.cookie("userid");
            JsonObject reply = new JsonObject();
            if (user == null || !user.equals(State.liveUser(call.cookie("sessionid")))) {
                reply.addProperty("r", -1);
                reply.addProperty("rd", "未登录");
                call.json(reply);
                return;
            }
            JsonArray today = new JsonArray();
            for (JsonObject device : DcdnQuery.devices(user)) {
                JsonObject info = new JsonObject();
                info.add("dcdnid", device.get("dcdn_id"));
                info.addProperty("cryst", (long) DcdnQuery.cryst(device, "today_cryst"));
                today.add(info);
            }
            long total = (long) DcdnQuery.sum(user, "history_cryst");
            reply.addProperty("r", 0);
            reply.addProperty("rd", "ok");
            reply.addProperty("userid", user);
            reply.addProperty("total_cryst", total);
            reply.addProperty("left_cryst", total - (long) DcdnQuery.used(user));
            reply.addProperty("unget_cryst", (long) DcdnQuery.sum(user, "today_cryst"));
            reply.addProperty("ts", System.currentTimeMillis() / 1000);
            reply.add("today_info", today);
            call.json(reply);
        });
    }
}
