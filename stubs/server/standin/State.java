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
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class State {
    static final String DATA = "stubs/server/data.json";
    static JsonObject data;
    /** Sign-in sessions by id; a reset forgets them. */
    static final Map<String, Session> sessions = new HashMap<String, Session>();

    /** Web sessions (the cookie of the crystal pages, from login.example's sec2login): id -> user id. */
    static final Map<String, String> webSessions = new HashMap<String, String>();

    /** One sign-in of an account. */
    static final class Session {
        final String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        final String userId;
        final long created = System.currentTimeMillis();
        /** Set when a newer sign-in of the same account ended this one. */
        boolean replaced;

        Session(String userId) {
            this.userId = userId;
        }

        boolean expired() {
            return System.currentTimeMillis() - created > data.get("session_lifetime_seconds").getAsLong() * 1000;
        }

        boolean live() {
            return !replaced && !expired();
        }
    }

    private State() {
    }

    static void load() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA)),
                StandardCharsets.UTF_8)).getAsJsonObject();
        sessions.clear();
        webSessions.clear();
    }

    /** Signs an account in: its older sessions end, and the new one's id is returned. */
    static Session openSession(String userId) {
        for (Session old : sessions.values()) {
            if (old.userId.equals(userId)) {
                old.replaced = true;
            }
        }
        Session session = new Session(userId);
        sessions.put(session.id, session);
        return session;
    }

    /** The user id of a live session, or null for an unknown, replaced or expired one. */
    static String liveUser(String sessionId) {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        return session != null && session.live() ? session.userId : null;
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
