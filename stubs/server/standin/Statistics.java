/*
 * Part of the stand-in backend (see StandIn): the statistics server that the SDK's Statistics
 * posts its records to (http://www.baidu.com/statistics?bid=APPID, one JSON record a request). It
 * keeps each record in the state's "statistics" as {"bid","record"} and answers with the number
 * received for that app. Control: http://standin.example/statistics?bid=APPID lists them.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class Statistics {
    private Statistics() {
    }

    static void register() {
        StandIn.route("www.baidu.com", "/statistics", call -> {
            JsonObject received = new JsonObject();
            received.addProperty("bid", String.valueOf(call.query.get("bid")));
            received.add("record", JsonParser.parseString(call.body).getAsJsonObject());
            State.data.getAsJsonArray("statistics").add(received);
            JsonObject reply = new JsonObject();
            reply.addProperty("count", of(String.valueOf(call.query.get("bid"))).size());
            call.json(reply);
        });
        StandIn.route("standin.example", "/statistics", call -> call.json(of(call.query.get("bid"))));
    }

    /** The records received for an app. */
    private static JsonArray of(String bid) {
        JsonArray records = new JsonArray();
        for (JsonElement item : State.data.getAsJsonArray("statistics")) {
            if (item.getAsJsonObject().get("bid").getAsString().equals(bid)) {
                records.add(item.getAsJsonObject().get("record"));
            }
        }
        return records;
    }
}
