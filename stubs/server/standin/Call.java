/*
 * Part of the stand-in backend (see StandIn): one request and its reply.
 */
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Wraps one HttpExchange: the constructor reads the method, path, query and whole body at once,
 * and the helpers below write the single reply.
 */
public final class Call {
    private static final Gson GSON = new Gson();

    public final HttpExchange exchange;
    public final String method;
    public final String path;
    /** The query's parameters. */
    public final Map<String, String> query;
    /** The body as text (UTF-8). */
    public final String body;

    Call(HttpExchange exchange) throws IOException {
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getPath();
        query = parse(exchange.getRequestURI().getRawQuery());
        // The body stream is drained here, so form() parses this saved string rather than reading
        // the stream again.
        body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The body read as a form (name=value&...). */
    public Map<String, String> form() {
        return parse(body);
    }

    public String header(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }

    /** One cookie of the Cookie header, or null. */
    public String cookie(String name) {
        String cookies = header("Cookie");
        if (cookies != null) {
            for (String pair : cookies.split(";")) {
                int eq = pair.indexOf('=');
                // Requires a non-empty name before '=', and trims both sides, so in "a=1; b=2" the
                // name b finds " b" and gives "2".
                if (eq > 0 && pair.substring(0, eq).trim().equals(name)) {
                    return pair.substring(eq + 1).trim();
                }
            }
        }
        return null;
    }

    public void addHeader(String name, String value) {
        exchange.getResponseHeaders().add(name, value);
    }

    public void json(Object reply) throws IOException {
        // A String reply is taken as JSON text already and sent unchanged; any other object is
        // serialized by Gson.
        send(200, "application/json; charset=utf-8",
                (reply instanceof String ? (String) reply : GSON.toJson(reply)).getBytes(StandardCharsets.UTF_8));
    }

    public void text(int status, String reply) throws IOException {
        send(status, "text/plain; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
    }

    public void send(int status, String contentType, byte[] reply) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        // To HttpExchange a length of 0 means a chunked body, so an empty reply passes -1, meaning
        // no body at all.
        exchange.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        if (reply.length > 0) {
            // Closing the response body stream ends the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
    }

    /**
     * Splits on '&', then at the first '='; a pair without '=' gets "", and a repeated name keeps
     * its first position but takes the last value, so "a=1&b&a=x%20y" gives {a="x y", b=""}; null
     * or empty text gives an empty map.
     */
    static Map<String, String> parse(String text) {
        Map<String, String> values = new LinkedHashMap<String, String>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                values.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }
}
