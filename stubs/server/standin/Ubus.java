/*
 * Part of the stand-in backend (see StandIn): the miners' JSON-RPC service at
 * https://api.miner.example:5171/ubus. A request is
 * {"jsonrpc":"2.0","id":1,"method":"call","params":[session, module, function, {args}]} and the
 * caller's sign-in rides in the query (session_id, account_id, and device_id for one miner). A reply
 * is {"jsonrpc":"2.0","id":1,"result":[code, value...]}, or {"error":{"code","message"}} when the
 * call is refused. The functions of each module live in their own classes and are added with
 * Ubus.function(module, name, function).
 * Control: http://standin.example/ubus/unavailable?on=true makes the service answer every call
 * with 503 and an "error" object, as one that is down; on=false (or a reset) brings it back.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

final class Ubus {
    /** The call was refused: the reply carries an "error" object instead of a result. */
    static final class Refused extends Exception {
        final int code;

        Refused(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** One function of a module; returns the reply's "result" array. */
    interface Function {
        JsonArray call(Request request) throws Refused;
    }

    /** What a function is called with. */
    static final class Request {
        final Call call;
        /** The signed-in user's id. */
        final String userId;
        /** The function's argument object (empty when none was sent). */
        final JsonObject args;

        Request(Call call, String userId, JsonObject args) {
            this.call = call;
            this.userId = userId;
            this.args = args;
        }

        /** The miner named by the query's device_id, which must be the caller's. */
        JsonObject device() throws Refused {
            return ownDevice(call.query.get("device_id"));
        }

        /** A miner by id, which must be the caller's. */
        JsonObject ownDevice(String deviceId) throws Refused {
            JsonObject device = deviceId == null ? null : State.find(State.devices(), "device_id", deviceId);
            if (device == null) {
                throw new Refused(-32000, "no such device");
            }
            if (!userId.equals(string(device, "account_id"))) {
                throw new Refused(0x905, "no privilege");
            }
            return device;
        }
    }

    static final int ACCESS_DENIED = -32002;
    private static final Map<String, Function> functions = new HashMap<String, Function>();

    private Ubus() {
    }

    static void register() {
        StandIn.route("api.miner.example", "/ubus", Ubus::serve);
        StandIn.route("standin.example", "/ubus/unavailable", call -> {
            State.data.addProperty("ubus_unavailable", Boolean.parseBoolean(call.query.get("on")));
            call.text(200, "ok");
        });
    }

    static void function(String module, String name, Function function) {
        functions.put(module + "." + name, function);
    }

    /** A successful result: code 0 followed by the values. */
    static JsonArray ok(Object... values) {
        JsonArray result = new JsonArray();
        result.add(0);
        for (Object value : values) {
            result.add(value instanceof JsonElement ? (JsonElement) value
                    : JsonParser.parseString(new com.google.gson.Gson().toJson(value)));
        }
        return result;
    }

    /** A failed result: the error code and its description. */
    static JsonArray fail(int code, String message) {
        JsonArray result = new JsonArray();
        result.add(code);
        result.add(message);
        return result;
    }

    static String string(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static void serve(Call call) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("jsonrpc", "2.0");
        if (State.data.has("ubus_unavailable") && State.data.get("ubus_unavailable").getAsBoolean()) {
            JsonObject error = new JsonObject();
            error.addProperty("code", 503);
            error.addProperty("message", "Service Unavailable");
            reply.add("error", error);
            call.send(503, "application/json; charset=utf-8", reply.toString().getBytes("UTF-8"));
            return;
        }
        try {
            JsonObject request = JsonParser.parseString(call.body).getAsJsonObject();
            reply.add("id", request.get("id"));
            JsonArray params = request.getAsJsonArray("params");
            String userId = State.liveUser(call.query.get("session_id"));
            if (userId == null || !userId.equals(call.query.get("account_id"))) {
                throw new Refused(ACCESS_DENIED, "Access denied");
            }
            Function function = functions.get(params.get(1).getAsString() + "." + params.get(2).getAsString());
            if (function == null) {
                throw new Refused(-32601, "Method not found");
            }
            JsonObject args = params.size() > 3 && params.get(3).isJsonObject()
                    ? params.get(3).getAsJsonObject() : new JsonObject();
            reply.add("result", function.call(new Request(call, userId, args)));
        } catch (Refused e) {
            JsonObject error = new JsonObject();
            error.addProperty("code", e.code);
            error.addProperty("message", e.getMessage());
            reply.add("error", error);
        } catch (RuntimeException e) {
            e.printStackTrace();
            JsonObject error = new JsonObject();
            error.addProperty("code", -32700);
            error.addProperty("message", "Parse error");
            reply.add("error", error);
        }
        call.json(reply);
    }
}
