// Stand-in for the Rhythm ad services (com.brameno SDK): the master and app config, the ad server
// (VAST answers), the VPAID template page with the ad's media file, and the tracking endpoint.
// Every address it hands out points back at this server.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public final class RhythmStub {
    /** The placements the ad server has an ad for; any other gets an empty VAST answer (no ad). */
    static final Set<String> PLACEMENTS_WITH_ADS = Set.of("interstitial", "banner");

    /** The tracking requests received, as their query strings ("event=impression" ...). */
    public static final List<String> TRACKED = new CopyOnWriteArrayList<>();

    private RhythmStub() {
    }

    static void register(HttpServer server) {
        server.createContext("/rhythm/", RhythmStub::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = StubServer.params(exchange);
        switch (path) {
            case "/rhythm/config":
                StubServer.json(exchange, 200, text(exchange, "rhythm-config.json"));
                break;
            case "/rhythm/app-config":
                StubServer.json(exchange, 200, text(exchange, "rhythm-app-config.json"));
                break;
            case "/rhythm/vast":
                String placement = params.getOrDefault("placement", "");
                String vast = PLACEMENTS_WITH_ADS.contains(placement)
                        ? text(exchange, "rhythm-vast.xml").replace("{placement}", placement)
                        : "<VAST version=\"3.0\"/>";
                StubServer.send(exchange, 200, "application/xml; charset=utf-8", vast.getBytes(StandardCharsets.UTF_8));
                break;
            case "/rhythm/vpaid.html":
                StubServer.send(exchange, 200, "text/html; charset=utf-8", StubServer.data("rhythm-vpaid.html"));
                break;
            case "/rhythm/ad.mp4":
                StubServer.send(exchange, 200, "video/mp4", StubServer.data("rhythm-ad.mp4"));
                break;
            case "/rhythm/track":
                TRACKED.add(exchange.getRequestURI().getRawQuery());
                StubServer.send(exchange, 204, "text/plain", new byte[0]);
                break;
            default:
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    /** A data file with {server} replaced by this server's address as the client reached it. */
    private static String text(HttpExchange exchange, String name) throws IOException {
        String server = "http://" + exchange.getRequestHeaders().getFirst("Host");
        return new String(StubServer.data(name), StandardCharsets.UTF_8).replace("{server}", server);
    }
}
