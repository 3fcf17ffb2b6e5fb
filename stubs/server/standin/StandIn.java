/*
 * Stand-in backend: NOT the real servers. It replaces, for tests and the start command, every
 * server the app talks to. One process on the JDK's com.sun.net.httpserver listens on 127.0.0.1
 * (http 80 and 5171, https 443 and 6171) and serves each host that stubs/hosts maps there, telling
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

import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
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
    private static final Map<String, Handler> hosts = new ConcurrentHashMap<String, Handler>();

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

    /** Makes a handler answer for a host name (without port). */
    static void host(String name, Handler handler) {
        hosts.put(name, handler);
    }

    private static void serve() throws Exception {
        State.load();
        host("standin.example", call -> {
            if (call.path.equals("/reset")) {
                State.load();
            }
            call.text(200, "ok");
        });
        // Each part of the backend registers the hosts it answers for.

        InetAddress local = InetAddress.getByName("127.0.0.1");
        SSLContext tls = tls();
        for (int port : new int[] {80, 5171}) {
            HttpServer server = HttpServer.create(new InetSocketAddress(local, port), 50);
            open(server);
        }
        for (int port : new int[] {443, 6171}) {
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
            Handler handler = hosts.get(host);
            Call call = new Call(exchange);
            if (handler == null) {
                call.text(404, "no such host: " + host);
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
