// Stand-in for the SpotX ad server (an ad service), registered in StubServer under /spotx/: the
// VAST search the SDK's settings point at, the ad's media file (data/spotx-ad.mp4, 5 s), a minimal
// VPAID player script (what the SDK's VPAID page waits for), the click-through page and the
// tracking pixels. Each search answer is built for its request: a fresh ad id, the channel's
// variant, and addresses on the host it was asked on.
// Channels: "wrapper" answers a VAST wrapper pointing at channel "wrapped"; "error" an ad whose
// media file is missing (404); "vpaid" a VPAID ad; any other an inline MP4 ad. The searches
// and tracking requests it got are listed at /spotx/hits (JSON), for checks across processes.
package stubs;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

final class SpotxStub {
    private static final AtomicInteger nextAd = new AtomicInteger(1);
    private static final List<String> hits = new ArrayList<>();
    /** A 1x1 transparent GIF, the answer to a tracking request. */
    private static final byte[] PIXEL = java.util.Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///yH5BAEAAAAALAAAAAABAAEAAAIBRAA7");

    private SpotxStub() {
    }

    static void register(HttpServer server) {
        server.createContext("/spotx/", SpotxStub::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/spotx/".length());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/spotx/";
        if (path.startsWith("vast/2.0/") || path.startsWith("track/")) {
            String query = exchange.getRequestURI().getRawQuery();
            synchronized (hits) {
                hits.add(path + (query == null ? "" : "?" + query));
            }
        }
        if (path.startsWith("vast/2.0/")) {
            String vast = vast(base, path.substring("vast/2.0/".length()));
            StubServer.send(exchange, 200, "text/xml; charset=utf-8", vast.getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("media/ad.mp4")) {
            StubServer.send(exchange, 200, "video/mp4", StubServer.data("spotx-ad.mp4"));
        } else if (path.equals("vpaid/v1/vpaid_sdk.js")) {
            StubServer.send(exchange, 200, "application/javascript", VPAID_PLAYER.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("track/")) {
            StubServer.send(exchange, 200, "image/gif", PIXEL);
        } else if (path.equals("hits")) {
            synchronized (hits) {
                StubServer.json(exchange, 200, new Gson().toJson(hits));
            }
        } else if (path.equals("click")) {
            String page = "<html><body><h1>Stand-in advertiser</h1></body></html>";
            StubServer.send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else {
            StubServer.send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The VAST 2.0 answer to a search on the channel. */
    private static String vast(String base, String channel) {
        String id = "ad-" + nextAd.getAndIncrement();
        String track = base + "track/";
        String body;
        if (channel.equals("wrapper")) {
            body = "<Wrapper><AdSystem>SpotX stand-in</AdSystem>"
                    + "<VASTAdTagURI>" + base + "vast/2.0/wrapped</VASTAdTagURI>"
                    + "<Impression>" + track + "wrapper-impression?ad=" + id + "</Impression>"
                    + "<Creatives><Creative><Linear><TrackingEvents>"
                    + "<Tracking event=\"complete\">" + track + "wrapper-complete?ad=" + id + "</Tracking>"
                    + "</TrackingEvents></Linear></Creative></Creatives></Wrapper>";
        } else {
            boolean vpaid = channel.equals("vpaid");
            String media = vpaid
                    ? "<MediaFile delivery=\"progressive\" type=\"application/javascript\" apiFramework=\"VPAID\">"
                    + base + "vpaid/v1/vpaid_sdk.js</MediaFile>"
                    : "<MediaFile delivery=\"progressive\" type=\"video/mp4\" width=\"160\" height=\"90\">"
                    + base + (channel.equals("error") ? "media/missing.mp4" : "media/ad.mp4") + "</MediaFile>";
            StringBuilder events = new StringBuilder();
            for (String event : new String[]{"start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "skip"}) {
                events.append("<Tracking event=\"").append(event).append("\">").append(track).append(event)
                        .append("?ad=").append(id).append("</Tracking>");
            }
            body = "<InLine><AdSystem>SpotX stand-in</AdSystem><AdTitle>Stand-in ad " + id + "</AdTitle>"
                    + "<Impression>" + track + "impression?ad=" + id + "</Impression>"
                    + "<Error>" + track + "error?ad=" + id + "&amp;code=[ERRORCODE]</Error>"
                    + "<Creatives><Creative><Linear><Duration>00:00:05</Duration>"
                    + "<TrackingEvents>" + events + "</TrackingEvents>"
                    + "<VideoClicks><ClickThrough>" + base + "click?ad=" + id + "</ClickThrough>"
                    + "<ClickTracking>" + track + "click?ad=" + id + "</ClickTracking></VideoClicks>"
                    + "<MediaFiles>" + media + "</MediaFiles></Linear></Creative></Creatives></InLine>";
        }
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><VAST version=\"2.0\"><Ad id=\"" + id + "\">" + body + "</Ad></VAST>";
    }

    /** The VPAID player the SDK's page loads: the object it looks for, whose calls do nothing. */
    private static final String VPAID_PLAYER = "window.vpaidPlayer = {play: function () {}, pause: function () {},"
            + " skip: function () {}, stop: function () {}};";
}
