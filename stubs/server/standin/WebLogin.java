/*
 * Part of the stand-in backend (see StandIn): the web sign-in of https://login.example that gives the
 * crystal pages their session. check?u=ACCOUNT hands out a verify key (cookie VERIFY_KEY) and its code
 * (cookie check_result=0:CODE); sec2login takes u, verifycode and p = md5(md5(md5(password)) + code)
 * with the VERIFY_KEY cookie, and on success sets the cookie sessionid (State.webSessions).
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;

final class WebLogin {
    private WebLogin() {
    }

    static void register() {
        StandIn.route("login.example", "/check", call -> {
            String key = UUID.randomUUID().toString().replace("-", "");
            call.addHeader("Set-Cookie", "VERIFY_KEY=" + key + "; path=/");
            call.addHeader("Set-Cookie", "check_result=0:" + Captcha.code(key) + "; path=/");
            call.text(200, "ok");
        });
        StandIn.route("login.example", "/sec2login", call -> {
            Map<String, String> form = call.form();
            String key = call.cookie("VERIFY_KEY");
            String code = form.get("verifycode");
            JsonObject account = State.find(State.accounts(), "account", form.get("u"));
            JsonObject reply = new JsonObject();
            if (key == null || code == null || !code.equals(Captcha.code(key))) {
                reply.addProperty("result", 6);
            } else if (account == null) {
                reply.addProperty("result", 2);
            } else if (!Member.md5(Member.md5(Member.md5(account.get("password").getAsString())) + code)
                    .equalsIgnoreCase(form.get("p"))) {
                reply.addProperty("result", 3);
            } else {
                String session = UUID.randomUUID().toString().replace("-", "").toUpperCase();
                State.webSessions.put(session, account.get("userid").getAsString());
                call.addHeader("Set-Cookie", "sessionid=" + session + "; path=/");
                reply.addProperty("result", 0);
            }
            call.json(reply);
        });
    }
}
