/*
 * Part of the stand-in backend (see StandIn): the sign-in server of the member SDK
 * (com.cyvolio.common.member), https://member.example. Requests are JSON posts; replies carry
 * "errorCode" (0 ok, 1 unknown session, 2 no such account, 3 wrong password, 4 session ended by a
 * newer sign-in, 5 session expired, 7 account locked, 0x400 authorisation refused, 0x406 unknown app).
 * Control: http://standin.example/member/session_lifetime?seconds=N changes the session lifetime.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;

final class Member {
    private Member() {
    }

    static void register() {
        StandIn.route("member.example", "/", Member::handle);
        StandIn.route("standin.example", "/member/session_lifetime", call -> {
            State.data.addProperty("session_lifetime_seconds", Long.parseLong(call.query.get("seconds")));
            call.text(200, "ok");
        });
    }

    private static void handle(Call call) throws IOException {
        JsonObject req = JsonParser.parseString(call.body).getAsJsonObject();
        JsonObject reply = new JsonObject();
        if (call.path.equals("/user/login")) {
            JsonObject account = req.has("userid") ? State.find(State.accounts(), "userid", text(req, "userid"))
                    : State.find(State.accounts(), "account", text(req, "account"));
            if (account == null) {
                reply.addProperty("errorCode", 2);
            } else if (!md5(md5(md5(text(account, "password"))) + text(req, "checknum")).equals(text(req, "password"))) {
                reply.addProperty("errorCode", 3);
            } else if (account.has("locked") && account.get("locked").getAsBoolean()) {
                reply.addProperty("errorCode", 7);
            } else {
                reply.addProperty("errorCode", 0);
                reply.add("userinfo", userInfo(account, State.openSession(text(account, "userid")).id));
            }
            call.json(reply);
            return;
        }
        int code = session(req);
        reply.addProperty("errorCode", code);
        if (code != 0) {
            call.json(reply);
            return;
        }
        JsonObject account = State.find(State.accounts(), "userid", text(req, "userid"));
        switch (call.path) {
            case "/user/sessionlogin":
            case "/user/userinfo":
                reply.add("userinfo", userInfo(account, text(req, "sessionid")));
                break;
            case "/user/logout":
                State.sessions.remove(text(req, "sessionid"));
                break;
            case "/user/ping":
                break;
            case "/vip/hspeed":
            case "/vip/lixian":
                JsonObject capacity = account.getAsJsonObject(call.path.substring(5));
                reply.add("total", capacity.get("total"));
                reply.add("used", capacity.get("used"));
                break;
            case "/oauth/list":
            case "/oauth/authorize":
                oauth(call.path, req, reply);
                break;
            default:
                call.text(404, "nothing here: member.example" + call.path);
                return;
        }
        call.json(reply);
    }

    /** 0 for a live session of the request's user, 1 unknown or another's, 4 ended by a newer sign-in, 5 expired. */
    private static int session(JsonObject req) {
        State.Session session = State.sessions.get(text(req, "sessionid"));
        if (session == null || !session.userId.equals(text(req, "userid"))) {
            return 1;
        }
        return session.replaced ? 4 : session.expired() ? 5 : 0;
    }

    /** The app's name, logo and scopes, or a token for the scopes asked for (all of them the app's). */
    private static void oauth(String path, JsonObject req, JsonObject reply) {
        JsonObject app = State.find(State.data.getAsJsonArray("oauth_apps"), "appid", text(req, "appkey"));
        if (app == null) {
            reply.addProperty("errorCode", 0x406);
        } else if (path.equals("/oauth/list")) {
            reply.add("appname", app.get("appname"));
            reply.add("applogo", app.get("applogo"));
            reply.add("scopes", app.get("scopes"));
        } else {
            StringBuilder names = new StringBuilder();
            for (JsonElement id : req.getAsJsonArray("scope")) {
                JsonObject scope = State.find(app.getAsJsonArray("scopes"), "id", id.getAsString());
                if (scope == null) {
                    reply.addProperty("errorCode", 0x400);
                    return;
                }
                names.append(names.length() == 0 ? "已授权：" : "、").append(text(scope, "name"));
            }
            if (names.length() == 0) {
                reply.addProperty("errorCode", 0x400);
                return;
            }
            reply.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
            reply.addProperty("expires", State.data.get("session_lifetime_seconds").getAsLong());
            reply.addProperty("message", names.toString());
        }
    }

    /** The account's plain fields but its password, and the session id. */
    private static JsonObject userInfo(JsonObject account, String sessionId) {
        JsonObject info = new JsonObject();
        for (Map.Entry<String, JsonElement> field : account.entrySet()) {
            if (field.getValue().isJsonPrimitive() && !field.getKey().equals("password")) {
                info.add(field.getKey(), field.getValue());
            }
        }
        info.addProperty("sessionid", sessionId);
        return info;
    }

    private static String text(JsonObject object, String field) {
        JsonElement value = object.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
