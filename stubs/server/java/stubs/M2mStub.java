// Stand-in for the M2M beacon API server (com.nortafen.m2m: OkNetworkTask and its tasks), under
// /m2m on the stand-in servers (values/m2m.xml: m2m_api_url). It answers each POST as that server
// does, {"status":{...},"data":{...}}: publisher init with the config, instance and proximity
// UUIDs of data/m2m.json; store locations nearest the request's lat/lon; check-ins; a decision
// with an interstitial (data/m2m-interstitial.html); beacon notifies answered with the detection
// and a "decide". RECEIVED holds the requests received (path and body), newest last.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A GET is answered only for the interstitial page; anything else gets an empty 404. Each POST
 * body is read as a JSON object (an empty body counts as {}) and logged in RECEIVED before
 * answer() picks a reply by path, so requests to unknown endpoints are logged too. Those unknown
 * paths get a 404 with result -1. The instance id at publisher init is a name-based UUID of
 * app_uuid and uuid, so the same pair always gets the same id and signature. The store list is
 * re-read from data/m2m.json on each request.
 */
public final class M2mStub {
    /** The requests received, each as {"path":..., "body":...}, oldest first. */
    public static final List<JsonObject> RECEIVED = new CopyOnWriteArrayList<>();

    private M2mStub() {
    }

    static void register(HttpServer server) {
        server.createContext("/m2m/", M2mStub::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/m2m".length());
        if ("GET".equals(exchange.getRequestMethod())) {
            if (path.equals("/interstitial.html")) {
                StubServer.send(exchange, 200, "text/html; charset=utf-8", StubServer.data("m2m-interstitial.html"));
            } else {
                StubServer.send(exchange, 404, "text/plain", new byte[0]);
            }
            return;
        }
        String text = new String(StubServer.read(exchange.getRequestBody()), StandardCharsets.UTF_8);
        JsonObject body = text.isEmpty() ? new JsonObject() : new JsonParser().parse(text).getAsJsonObject();
        JsonObject entry = new JsonObject();
        entry.addProperty("path", path);
        entry.add("body", body);
        RECEIVED.add(entry);
        JsonObject data = answer(path, body, exchange);
        if (data == null) {
            StubServer.json(exchange, 404, "{\"status\":{\"result\":-1,\"result_message\":\"no such endpoint\"}}");
            return;
        }
        JsonObject status = new JsonObject();
        status.addProperty("result", 1);
        status.addProperty("result_message", "OK");
        JsonObject reply = new JsonObject();
        reply.add("status", status);
        reply.add("data", data);
        StubServer.json(exchange, 200, reply.toString());
    }

    private static JsonObject answer(String path, JsonObject body, HttpExchange exchange) throws IOException {
        JsonObject data = new JsonObject();
        JsonArray actions = new JsonArray();
        switch (path) {
            case "/publisher/init": {
                JsonObject m2m = m2mData();
                data.add("config", m2m.get("config"));
                data.add("proximity_uuids", m2m.get("proximity_uuids"));
                String id = UUID.nameUUIDFromBytes((str(body, "app_uuid") + "/" + str(body, "uuid"))
                        .getBytes(StandardCharsets.UTF_8)).toString();
                JsonObject instance = new JsonObject();
                instance.addProperty("id", id);
                instance.addProperty("signature", Integer.toHexString(id.hashCode()));
                data.add("instance", instance);
                return data;
            }
            case "/location/loc":
            case "/location/check-in-available":
                data.add("locations", nearestStores(body));
                return data;
            case "/advertiser/checkin":
                data.add("actions", actions);
                return data;
            case "/advertiser/decision": {
                String impression = body.has("impression_id") && !body.get("impression_id").isJsonNull()
                        ? str(body, "impression_id") : UUID.randomUUID().toString();
                JsonObject config = new JsonObject();
                config.addProperty("type", "config");
                config.addProperty("interstitial_url", "http://localhost:"
                        + exchange.getLocalAddress().getPort() + "/m2m/interstitial.html");
                actions.add(config);
                JsonObject info = new JsonObject();
                info.addProperty("type", "info");
                info.addProperty("impression_id", impression);
                actions.add(info);
                JsonObject display = new JsonObject();
                display.addProperty("type", "display_interstitial");
                display.addProperty("impression_id", impression);
                display.addProperty("timestamp", System.currentTimeMillis() / 1000);
                display.addProperty("expiration", 600);
                actions.add(display);
                data.add("actions", actions);
                return data;
            }
            case "/i-beacon/notify": {
                JsonObject detection = new JsonObject();
                detection.addProperty("type", "detection-notify");
                detection.add("ibeacon", body.get("ibeacon"));
                actions.add(detection);
                JsonObject decide = new JsonObject();
                decide.addProperty("type", "decide");
                actions.add(decide);
                data.add("actions", actions);
                return data;
            }
            case "/device/init":
            case "/advertiser/client-ready":
            case "/i-beacon/notify-exit":
            case "/i-beacon/notify-wild":
            case "/location/notify":
            case "/location/log":
            case "/device-log/entry":
                return data;
            default:
                return null;
        }
    }

    private static JsonObject m2mData() throws IOException {
        return new JsonParser().parse(new String(StubServer.data("m2m.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static String str(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** The stores of the data, nearest to the request's lat/lon first (all of them without one). */
    private static JsonArray nearestStores(JsonObject body) throws IOException {
        JsonArray stores = m2mData().getAsJsonArray("stores");
        if (!body.has("lat") || !body.has("lon")) {
            return stores;
        }
        double lat = body.get("lat").getAsDouble();
        double lon = body.get("lon").getAsDouble();
        List<JsonElement> sorted = new ArrayList<>();
        stores.forEach(sorted::add);
        sorted.sort(Comparator.comparingDouble(s -> distance(lat, lon, s.getAsJsonObject())));
        JsonArray out = new JsonArray();
        sorted.forEach(out::add);
        return out;
    }

    private static double distance(double lat, double lon, JsonObject store) {
        double dLat = Math.toRadians(store.get("lat").getAsDouble() - lat);
        double dLon = Math.toRadians(store.get("lon").getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
        return Math.hypot(dLat, dLon);
    }
}
