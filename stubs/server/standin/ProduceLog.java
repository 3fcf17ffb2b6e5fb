/*
 * Part of the stand-in backend (see StandIn): the daily crystal history of
 * https://crystal.example/ajax/produce_log.html?page=N. The web session (cookie sessionid, from
 * login.example's sec2login, State.webSessions) names the account; its days come from the data
 * file's produce_log (the newest day and the crystals of each day back from it), PAGE_SIZE a page,
 * newest first.
 * Control: http://standin.example/produce_log/down?on=true|false makes the history answer 503, as a
 * server that is down, or answer again.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;

final class ProduceLog {
    static final int PAGE_SIZE = 10;

    private ProduceLog() {
    }

    static void register() {
        StandIn.route("crystal.example", "/ajax/produce_log.html", call -> {
            if (State.data.has("produce_log_down") && State.data.get("produce_log_down").getAsBoolean()) {
                call.text(503, "service unavailable");
                return;
            }
            String user = State.webSessions.get(call.cookie("sessionid"));
            JsonObject reply = new JsonObject();
            if (user == null) {
                reply.addProperty("result", "login_required");
                call.json(reply);
                return;
            }
            JsonObject log = State.data.getAsJsonObject("produce_log").getAsJsonObject(user);
            JsonArray days = log == null ? new JsonArray() : log.getAsJsonArray("crystals");
            LocalDate newest = log == null ? LocalDate.now() : LocalDate.parse(log.get("newest_day").getAsString());
            int page = Math.max(1, Integer.parseInt(call.query.getOrDefault("page", "1")));
            JsonArray items = new JsonArray();
            for (int i = (page - 1) * PAGE_SIZE; i < Math.min(days.size(), page * PAGE_SIZE); i++) {
                JsonObject day = new JsonObject();
                day.addProperty("date", newest.minusDays(i).toString());
                day.addProperty("crystal", days.get(i).getAsString());
                items.add(day);
            }
            reply.addProperty("result", "ok");
            reply.addProperty("total", days.size());
            reply.addProperty("page", page);
            reply.add("items", items);
            call.json(reply);
        });
        StandIn.route("standin.example", "/produce_log/down", call -> {
            State.data.addProperty("produce_log_down", Boolean.parseBoolean(call.query.get("on")));
            call.text(200, "ok");
        });
    }
}
