/*
 * Part of the stand-in backend (see StandIn): the accounts and devices it serves, loaded from
 * stubs/server/data.json and changed by the requests it answers.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class State {
    static final String DATA = "stubs/server/data.json";
    static JsonObject data;

    private State() {
    }

    static void load() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    static JsonArray accounts() {
        return data.getAsJsonArray("accounts");
    }

    static JsonArray devices() {
        return data.getAsJsonArray("devices");
    }

    /** The first object of a list whose field equals value, or null. */
    static JsonObject find(JsonArray list, String field, String value) {
        for (JsonElement item : list) {
            JsonElement got = item.getAsJsonObject().get(field);
            if (got != null && !got.isJsonNull() && got.getAsString().equals(value)) {
                return item.getAsJsonObject();
            }
        }
        return null;
    }
}
