/*
 * Part of the stand-in backend (see StandIn): the red crystal app's installer at
 * http://downloads.example/redcrystal/... (the data file's red_app: its path, its size in bytes and the
 * seed of its bytes), sent with its Content-Length. A control route makes the next downloads stop
 * after a number of bytes, as a dropped connection does.
 */
package standin;

import com.google.gson.JsonObject;

import java.util.Random;

final class RedApp {
    private RedApp() {
    }

    static void register() {
        StandIn.route("downloads.example", "/redcrystal/", call -> {
            JsonObject app = State.data.getAsJsonObject("red_app");
            if (!call.path.equals(app.get("path").getAsString())) {
                call.text(404, "no such file: " + call.path);
                return;
            }
            byte[] bytes = new byte[app.get("size").getAsInt()];
            new Random(app.get("seed").getAsLong()).nextBytes(bytes);
            int sent = app.has("cut_at") ? app.get("cut_at").getAsInt() : bytes.length;
            call.exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            call.exchange.sendResponseHeaders(200, bytes.length);
            // Closing the exchange short of its length drops the connection.
            call.exchange.getResponseBody().write(bytes, 0, sent);
        });
        // Control: /red_app_cut?bytes=N stops the next downloads after N bytes.
        StandIn.route("standin.example", "/red_app_cut", call -> {
            State.data.getAsJsonObject("red_app").addProperty("cut_at", Integer.parseInt(call.query.get("bytes")));
            call.text(200, "ok");
        });
    }
}
