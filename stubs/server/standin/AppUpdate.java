/*
 * Part of the stand-in backend (see StandIn): the app's update config on the stable channel
 * (https://update.example/conf/miner/android_update.conf) and the test channel
 * (https://test.update.example/static/test_update/android_update.conf), from data.json's
 * "app_update" by host, and the apk each names under http://downloads.example/miner/, whose bytes
 * come from the entry's size and seed.
 * Control: http://standin.example/app_update/withdraw?host=H takes a channel's config away, and
 * .../app_update/unsized?host=H sends that channel's apk in chunks, without its length.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.Random;

final class AppUpdate {
    private static final String APK_URL = "http://downloads.example/miner/";

    private AppUpdate() {
    }

    static void register() {
        conf("update.example", "/conf/miner/android_update.conf");
        conf("test.update.example", "/static/test_update/android_update.conf");
        StandIn.route("downloads.example", "/miner/", call -> {
            String name = call.path.substring("/miner/".length());
            for (Map.Entry<String, JsonElement> channel : channels().entrySet()) {
                JsonObject entry = channel.getValue().getAsJsonObject();
                if (entry.get("apk").getAsString().equals(name)) {
                    byte[] apk = new byte[entry.get("size").getAsInt()];
                    new Random(entry.get("seed").getAsLong()).nextBytes(apk);
                    if (entry.has("unsized")) {
                        call.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                        call.exchange.sendResponseHeaders(200, 0);
                        call.exchange.getResponseBody().write(apk);
                    } else {
                        call.send(200, "application/vnd.android.package-archive", apk);
                    }
                    return;
                }
            }
            call.text(404, "no such apk: " + name);
        });
        StandIn.route("standin.example", "/app_update/withdraw", call -> {
            channels().remove(call.query.get("host"));
            call.text(200, "ok");
        });
        StandIn.route("standin.example", "/app_update/unsized", call -> {
            channels().getAsJsonObject(call.query.get("host")).addProperty("unsized", true);
            call.text(200, "ok");
        });
    }

    private static JsonObject channels() {
        return State.data.getAsJsonObject("app_update");
    }

    private static void conf(String host, String path) {
        StandIn.route(host, path, call -> {
            JsonObject entry = channels().getAsJsonObject(host);
            if (entry == null) {
                call.text(404, "no update config on " + host);
                return;
            }
            JsonObject conf = new JsonObject();
            for (String field : new String[] {"versionCode", "versionName", "description", "size"}) {
                conf.add(field, entry.get(field));
            }
            conf.addProperty("url", APK_URL + entry.get("apk").getAsString());
            call.json(conf);
        });
    }
}
