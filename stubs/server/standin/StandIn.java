/*
 * Stand-in backend: NOT the real servers. It replaces, for tests and the start command, every
 * server the app talks to. One process on the JDK's com.sun.net.httpserver listens on 127.0.0.1
 * (http 80, https 443, 5171 and 6171) and serves each host that stubs/hosts maps there, telling
 * them apart by the Host header. Every reply is computed from the state (State, loaded from
 * stubs/server/data.json) and the request.
 *
 * The JVM reaches it through settings only: -Djdk.net.hosts.file=stubs/hosts and a trust store
 * holding stubs/standin.jks's self-signed certificate (see pom.xml's surefire argLine).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.lang.reflect.Method;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIn {
    /** What one host answers. */
    public interface Handler {
        void handle(Call call) throws IOException;
    }

    static final String KEYSTORE = "stubs/standin.jks";
    static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final String CONTROL = "http://standin.example/";
    /** host -> path prefix -> handler */
    private static final Map<String, Map<String, Handler>> routes =
            new ConcurrentHashMap<String, Map<String, Handler>>();

    private StandIn() {
    }

    /**
     * Starts the servers once per JVM (Robolectric may load this class more than once, so the
     * guard is a system property) and puts the state back to the data file's.
     */
    public static synchronized void start() {
        if (System.getProperty("standin.started") == null) {
            try {
                serve();
            } catch (Exception e) {
                throw new IllegalStateException("stand-in backend did not start", e);
            }
            System.setProperty("standin.started", "true");
        }
        reset();
    }

    /** Puts the running server's state back to the data file's, whichever class loader started it. */
    public static void reset() {
        control("reset");
    }

    /** Asks the running server for one of its control paths; returns the reply's body. */
    static String control(String path) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(CONTROL + path).openConnection();
            c.setRequestProperty("Connection", "close");
            byte[] body = c.getInputStream().readAllBytes();
            c.disconnect();
            return new String(body, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("stand-in backend unreachable", e);
        }
    }

    /**
     * Makes a handler answer for the requests to a host (name without port) whose path, with its
     * query after a "?", starts with path; the longest such prefix wins.
     */
    static void route(String host, String path, Handler handler) {
        routes.computeIfAbsent(host, h -> new ConcurrentHashMap<String, Handler>()).put(path, handler);
    }

    private static Handler handler(String host, String path) {
        Map<String, Handler> paths = routes.get(host);
        String best = null;
        for (String prefix : paths == null ? Collections.<String>emptySet() : paths.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : paths.get(best);
    }

    private static void serve() throws Exception {
        State.load();
        route("standin.example", "/reset", call -> {
            State.load();
            call.text(200, "ok");
        });
        // Each part of the backend (a class of this package with a static register()) registers
        // the hosts and paths it answers for.
        File[] parts = new File("stubs/server/standin").listFiles();
        Arrays.sort(parts);
        for (File part : parts) {
            Class<?> type = Class.forName("standin." + part.getName().replace(".java", ""));
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals("register") && method.getParameterCount() == 0) {
                    method.setAccessible(true);
                    method.invoke(null);
                }
            }
        }

        InetAddress local = InetAddress.getByName("127.0.0.1");
        SSLContext tls = tls();
        for (int port : new int[] {80}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(local, port), 50);
            open(server);
        }
        for (int port : new int[] {443, 5171, 6171}) {
            HttpsServer server = HttpsServer.create(new InetSocketAddress(local, port), 50);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            open(server);
        }
    }

    private static void open(HttpServer server) {
        server.createContext("/", StandIn::dispatch);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    private static void dispatch(HttpExchange exchange) throws IOException {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase();
            Call call = new Call(exchange);
            String query = exchange.getRequestURI().getRawQuery();
            Handler handler = handler(host, query == null ? call.path : call.path + "?" + query);
            if (handler == null) {
                call.text(404, "nothing here: " + host + call.path);
            } else {
                synchronized (State.class) {
                    handler.handle(call);
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] body = String.valueOf(e).getBytes("UTF-8");
            exchange.sendResponseHeaders(500, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private static SSLContext tls() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KEYSTORE)) {
            store.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, KEYSTORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }
}
