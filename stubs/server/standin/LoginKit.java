/*
 * Part of the stand-in backend (see StandIn): the servers of the login kit for other apps
 * (com.cyvolio.common.member3rd). https://developer.open-api-auth.example/XLRemoteAction.xml lists
 * the installed apps that can sign a user in (the state's "remote_actions"). https://login.example/platform
 * is the web sign-in page: a form for an account of the state, posted back to the same address;
 * the reply page hands the result to the app's OauthCallback JavaScript interface as
 * {"ret","token","state","expires"} (ret 0 ok, 2 no such account, 3 wrong password, 7 account
 * locked, 0x406 unknown client_id).
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

final class LoginKit {
    private LoginKit() {
    }

    static void register() {
        StandIn.route("developer.open-api-auth.example", "/XLRemoteAction.xml", LoginKit::actions);
        StandIn.route("login.example", "/platform", LoginKit::platform);
    }

    private static void actions(Call call) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<actions>\n");
        for (JsonElement item : State.data.getAsJsonArray("remote_actions")) {
            JsonObject action = item.getAsJsonObject();
            xml.append(String.format("  <action name=\"%s\" app=\"%s\" priority=\"%d\"/>\n", action.get("name").getAsString(),
                    action.get("app").getAsString(), action.get("priority").getAsInt()));
        }
        call.send(200, "text/xml; charset=utf-8", xml.append("</actions>\n").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void platform(Call call) throws IOException {
        String body;
        if (call.method.equals("POST")) {
            JsonObject result = new JsonObject();
            int ret = signIn(call.query.get("client_id"), call.form());
            result.addProperty("ret", ret);
            if (ret == 0) {
                result.addProperty("token", UUID.randomUUID().toString().replace("-", ""));
                result.addProperty("state", call.query.get("state"));
                result.addProperty("expires", State.data.get("session_lifetime_seconds").getAsLong());
            }
            body = "<script>OauthCallback.callback(JSON.stringify(" + result + "));</script>";
        } else {
            body = "<form method=\"post\">帐号 <input name=\"account\"><br>密码 <input name=\"password\" type=\"password\"><br>"
                    + "<input type=\"submit\" value=\"登录\"></form>";
        }
        call.send(200, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>"
                + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /** 0 when the client is a known app and the form's account and password match. */
    private static int signIn(String clientId, Map<String, String> form) {
        JsonObject account = State.find(State.accounts(), "account", String.valueOf(form.get("account")));
        if (clientId == null || State.find(State.data.getAsJsonArray("oauth_apps"), "appid", clientId) == null) {
            return 0x406;
        } else if (account == null) {
            return 2;
        } else if (!account.get("password").getAsString().equals(form.get("password"))) {
            return 3;
        }
        return account.has("locked") && account.get("locked").getAsBoolean() ? 7 : 0;
    }
}
