// The stand-in servers of this project, in one process on this machine (the JDK's HTTP server):
// the app's own API server (ApiStub) and the ad and beacon services the SDKs call. The app's
// settings point every server address at it. Run alone: java -cp <test class path> stubs.StubServer [port]
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class StubServer {
    /** The port of the app's settings (strings.xml: urlAPI). */
    public static final int PORT = 8917;

    private static HttpServer server;

    private StubServer() {
    }

    /**
     * Starts the servers once. A port that is already bound is taken as served when this JVM
     * serves it (from another class loader); while another process holds it, this waits up to
     * three minutes for it.
     */
    public static synchronized void start(int port) throws IOException {
        if (server != null) {
            return;
        }
        String token = System.getProperties().computeIfAbsent("stubs.token", k -> UUID.randomUUID().toString()).toString();
        HttpServer created = null;
        for (long end = System.currentTimeMillis() + 180_000; created == null; ) {
            try {
                created = HttpServer.create(new InetSocketAddress("localhost", port), 64);
            } catch (BindException taken) {
                if (token.equals(served(port))) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new IOException("port " + port + " is taken by another process", taken);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IOException("interrupted", e);
                }
            }
        }
        created.createContext("/stubs/token", exchange -> send(exchange, 200, "text/plain", token.getBytes(StandardCharsets.UTF_8)));
        ApiStub.register(created);
        // SpotX ad server
        SpotxStub.register(created);

        // M2M beacon API
        M2mStub.register(created);

        // Rhythm ad server
        RhythmStub.register(created);

        created.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        }));
        created.start();
        server = created;
    }

    private static String served(int port) {
        try (InputStream in = new URL("http://localhost:" + port + "/stubs/token").openStream()) {
            return new String(read(in), StandardCharsets.UTF_8);
        } catch (IOException notOurs) {
            return "";
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
        System.out.println("stand-in servers on http://localhost:" + (args.length > 0 ? args[0] : PORT) + "/");
        Thread.currentThread().join();
    }

    /** The query string's parameters, then those of a form-encoded body. */
    public static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        parse(exchange.getRequestURI().getRawQuery(), params);
        if ("POST".equals(exchange.getRequestMethod())) {
            parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8), params);
        }
        return params;
    }

    private static void parse(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    public static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    /** A resource of the servers' data (stubs/server/data). */
    public static byte[] data(String name) throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("/stubs/" + name)) {
            if (in == null) {
                throw new IOException("no stand-in data " + name);
            }
            return read(in);
        }
    }

    public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void json(HttpExchange exchange, int status, String json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }
}
