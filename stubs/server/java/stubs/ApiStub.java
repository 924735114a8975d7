// Stand-in for the app's own API server (see StubServer), serving both the loopj client's paths
// (network/VELRINIAClient, base urlAPI) and the Retrofit ones (interfaces/WebServices, base api),
// all under /mobile/, from the films, genres and users of data/api.json. A device is linked to a
// user by a login and unlinked by a log out; each user keeps a playlist, likes, ratings and
// stream positions. A sign-up is a login with auth=true for an unknown email. Purchases are
// billing, which this machine has none of: they answer unpaid unless a test's own call
// (approvePurchases) says otherwise.
package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiStub {
    /** Films in one page of the Retrofit lists. */
    static final int PAGE_SIZE = 4;

    private static final Pattern DEVICE_IN_PATH = Pattern.compile("(.*?)/os/[^/]*/device/?([^/]*)$");

    private static JsonObject data;
    private static boolean purchasesApproved;
    private static final Map<String, Integer> linkedDevices = new HashMap<>();
    private static final Map<Integer, Set<Integer>> playlists = new HashMap<>();
    private static final Map<Integer, Set<Integer>> likes = new HashMap<>();
    private static final Map<Integer, Map<Integer, Integer>> ratings = new HashMap<>();
    private static final Map<Integer, Map<Integer, Integer>> positions = new HashMap<>();

    private ApiStub() {
    }

    static void register(HttpServer server) throws IOException {
        reset();
        server.createContext("/mobile/", ApiStub::handle);
        server.createContext("/images/", exchange -> StubServer.send(exchange, 200, "image/png", StubServer.data("poster.png")));
        // every stream (film, trailer, preview, each bitrate) is the one short video the ad server plays too
        server.createContext("/media/", exchange -> StubServer.send(exchange, 200, "video/mp4", StubServer.data("spotx-ad.mp4")));
    }

    /** Back to the data file's state: no linked devices, lists, or approved purchases. */
    public static synchronized void reset() throws IOException {
        data = new Gson().fromJson(new String(StubServer.data("api.json"), StandardCharsets.UTF_8), JsonObject.class);
        linkedDevices.clear();
        playlists.clear();
        likes.clear();
        ratings.clear();
        positions.clear();
        purchasesApproved = false;
    }

    /** A test's own call: from now on a purchase is paid (billing this machine lacks). */
    public static synchronized void approvePurchases() {
        purchasesApproved = true;
    }

    /** Makes a user premium, or free, as a paid or lapsed plan does. */
    private static void setPremium(String email, boolean premium) {
        JsonObject user = userByEmail(email);
        user.addProperty("subscriber", premium ? 1 : 0);
        user.addProperty("plan", premium ? 1 : 0);
        user.addProperty("planName", premium ? "Premium" : "Free");
    }

    /** The films in a user's playlist, for the tests. */
    public static synchronized Set<Integer> playlist(String email) {
        return new LinkedHashSet<>(playlists.getOrDefault(userByEmail(email).get("user_id").getAsInt(), Set.of()));
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = StubServer.params(exchange);
        String path = exchange.getRequestURI().getPath().substring("/mobile/".length());
        String device = params.get("device");
        Matcher withDevice = DEVICE_IN_PATH.matcher(path);
        if (withDevice.matches()) {
            path = withDevice.group(1);
            device = withDevice.group(2);
        }
        String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
        JsonObject user = device == null ? null : userById(linkedDevices.get(device));
        JsonObject answer = route(path, params, device, user, host);
        if (answer == null) {
            StubServer.json(exchange, 404, "{\"status\":false,\"message\":\"no such call: " + path + "\"}");
        } else {
            StubServer.json(exchange, 200, answer.toString());
        }
    }

    private static JsonObject route(String path, Map<String, String> params, String device, JsonObject user, String host) {
        Matcher m;
        if ((m = match("featuredFilms/limit/(\\d+)", path)) != null) {
            return filmList(select(f -> bool(f, "featured")), 0, Integer.parseInt(m.group(1)), host);
        }
        if (path.equals("genres")) {
            JsonObject answer = new JsonObject();
            answer.add("items", data.getAsJsonArray("genres"));
            answer.addProperty("results", data.getAsJsonArray("genres").size());
            return answer;
        }
        if (path.equals("movies")) {
            if (params.containsKey("i")) {
                int id = parseInt(params.get("i"));
                return filmList(select(f -> f.get("id").getAsInt() == id), 0, 1, host);
            }
            return filmList(search(params.get("q")), 0, parseInt(params.getOrDefault("limit", "50")), host);
        }
        if ((m = match("movies/page/(\\d+)", path)) != null) {
            return page(search(params.get("q")), Integer.parseInt(m.group(1)), host);
        }
        // the limit comes in the path or as a parameter; ae=1 keeps the films with ads
        if ((m = match("movies/genre/([^/]+)(/po/true)?(/limit/(\\d+))?", path)) != null
                && (m.group(4) != null || params.containsKey("limit"))) {
            List<JsonObject> films = genre(m.group(1), user);
            if ("1".equals(params.get("ae"))) {
                films.removeIf(f -> f.get("ad_enabled").getAsInt() != 1);
            }
            return filmList(films, 0, parseInt(m.group(4) != null ? m.group(4) : params.get("limit")), host);
        }
        if ((m = match("movies/genre/([^/]+)/page/(\\d+)", path)) != null) {
            return page(genre(m.group(1), user), Integer.parseInt(m.group(2)), host);
        }
        if ((m = match("movies/boxset/(\\d+)(/limit/(\\d+))?", path)) != null) {
            int boxset = Integer.parseInt(m.group(1));
            List<JsonObject> episodes = select(f -> f.has("boxset_id") && f.get("boxset_id").getAsInt() == boxset);
            episodes.sort(Comparator.comparingInt(f -> f.get("episode_no").getAsInt()));
            return filmList(episodes, 0, m.group(3) == null ? 50 : Integer.parseInt(m.group(3)), host);
        }
        if (path.equals("user")) {
            JsonObject answer = new JsonObject();
            answer.addProperty("status", "ok");
            answer.add("user", publicUser(user));
            return answer;
        }
        if ((m = match("user/movie/film/(\\d+)", path)) != null) {
            int film = Integer.parseInt(m.group(1));
            JsonObject items = new JsonObject();
            if (user == null) {
                items.addProperty("message", "Log in to keep a playlist");
                items.addProperty("isInPlayList", false);
                items.addProperty("isLiked", false);
                items.addProperty("userRating", -1);
                items.addProperty("streamPosition", 0);
            } else {
                int id = user.get("user_id").getAsInt();
                items.addProperty("isInPlayList", set(playlists, id).contains(film));
                items.addProperty("isLiked", set(likes, id).contains(film));
                items.addProperty("userRating", map(ratings, id).getOrDefault(film, -1));
                items.addProperty("streamPosition", map(positions, id).getOrDefault(film, 0));
            }
            return items("items", items);
        }
        if ((m = match("stream/film/(\\d+)/mobileStreams/true/type/(\\w+)/.*", path)) != null) {
            return stream(Integer.parseInt(m.group(1)), m.group(2), user, host);
        }
        if (path.equals("stream/update")) {
            if (user != null && params.containsKey("position")) {
                int film = params.containsKey("id") ? parseInt(params.get("id")) : parseInt(params.get("streamId")) / 10;
                map(positions, user.get("user_id").getAsInt()).put(film, parseInt(params.get("position")));
            }
            return status(true, "Position saved");
        }
        if (path.equals("playlist/control")) {
            return playlist(user, parseInt(params.get("id")), !params.containsKey("del"));
        }
        if ((m = match("playlist/(add|remove)/film/(\\d+)", path)) != null) {
            return playlist(user, Integer.parseInt(m.group(2)), m.group(1).equals("add"));
        }
        if ((m = match("like/film/(\\d+)", path)) != null) {
            if (user == null) {
                return status(false, "Log in to like a film");
            }
            Set<Integer> liked = set(likes, user.get("user_id").getAsInt());
            int film = Integer.parseInt(m.group(1));
            boolean nowLiked = liked.add(film) || !liked.remove(film);
            return status(true, nowLiked ? "Liked" : "Like removed");
        }
        if ((m = match("rate/film/(\\d+)/rating/(\\d+)", path)) != null) {
            if (user == null) {
                return status(false, "Log in to rate a film");
            }
            map(ratings, user.get("user_id").getAsInt()).put(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)));
            return status(true, "Thank you for rating");
        }
        if (path.equals("updateAdLog")) {
            JsonObject items = status(true, "Logged").getAsJsonObject("items");
            items.addProperty("adCluster", 3);
            items.addProperty("adClusterPreroll", 3);
            items.addProperty("adClusterMidroll", 3);
            items.addProperty("adInterval", 480);
            return items("items", items);
        }
        if ((m = match("ads/(networks|setup)/film/(\\d+)/.*", path)) != null) {
            JsonObject ad = new JsonObject();
            ad.addProperty("Id", "1");
            ad.addProperty("AdNetworkId", "1");
            ad.addProperty("Type", "vast");
            JsonArray pool = new JsonArray();
            pool.add(ad);
            JsonObject answer = new JsonObject();
            answer.addProperty("status", true);
            answer.addProperty("show_ads", user == null || !premium(user));
            answer.addProperty("adCluster", 3);
            answer.addProperty("adInterval", 480);
            answer.add("pre_roll", pool);
            answer.add("mid_roll", pool);
            return answer;
        }
        if (path.equals("login")) {
            JsonObject found = userByEmail(params.get("username"));
            if (found == null && "true".equals(params.get("auth")) && params.getOrDefault("username", "").contains("@")
                    && !params.getOrDefault("password", "").isEmpty()) {
                found = signUp(params.get("username").trim(), params.get("password"));
            }
            if (found == null || !found.get("password").getAsString().equals(params.get("password"))) {
                JsonObject answer = status(false, "Wrong email or password");
                answer.getAsJsonObject("items").addProperty("errorText", "Wrong email or password");
                return answer;
            }
            linkedDevices.put(device, found.get("user_id").getAsInt());
            return status(true, "Welcome " + found.get("name").getAsString());
        }
        if (path.equals("unlink")) {
            linkedDevices.remove(device);
            return status(true, "This device is unlinked");
        }
        if (path.equals("membership/update")) {
            if (user == null) {
                return status(false, "Log in first");
            }
            int plan = parseInt(params.getOrDefault("plan", "0"));
            if (plan > 0) {
                return purchase(user, plan);
            }
            setPremium(user.get("email").getAsString(), false);
            return status(true, "Your membership has been canceled");
        }
        if (path.equals("purchase")) {
            return user == null ? status(false, "Log in first") : purchase(user, parseInt(params.getOrDefault("membership", "1")));
        }
        return null;
    }

    private static JsonObject purchase(JsonObject user, int plan) {
        if (!purchasesApproved) {
            return unpaid();
        }
        setPremium(user.get("email").getAsString(), true);
        user.addProperty("plan", plan);
        return status(true, "Welcome to premium");
    }

    /** A new free account, as a sign-up (a login with auth=true) of an unknown email makes it. */
    private static JsonObject signUp(String email, String password) {
        JsonObject user = new JsonObject();
        int id = 1;
        for (JsonElement existing : data.getAsJsonArray("users")) {
            id = Math.max(id, existing.getAsJsonObject().get("user_id").getAsInt() + 1);
        }
        user.addProperty("user_id", id);
        user.addProperty("email", email);
        user.addProperty("password", password);
        user.addProperty("name", email.substring(0, email.indexOf('@')));
        user.addProperty("subscriber", 0);
        user.addProperty("plan", 0);
        user.addProperty("planName", "Free");
        data.getAsJsonArray("users").add(user);
        return user;
    }

    private static JsonObject unpaid() {
        JsonObject answer = status(false, "The payment was declined");
        answer.getAsJsonObject("items").addProperty("errorText", "The payment was declined");
        return answer;
    }

    private static JsonObject stream(int filmId, String type, JsonObject user, String host) {
        List<JsonObject> film = select(f -> f.get("id").getAsInt() == filmId);
        if (film.isEmpty()) {
            return status(false, "No such film");
        }
        String file = type.equals("trailer") ? "trailer.mp4" : type.equals("preview") ? "preview.mp4" : "film.mp4";
        JsonArray streams = new JsonArray();
        for (int bitrate : new int[] {800, 2400, 4500}) {
            JsonObject stream = new JsonObject();
            stream.addProperty("bitrate", bitrate);
            stream.addProperty("url", host + "/media/" + file + "?bitrate=" + bitrate);
            streams.add(stream);
        }
        JsonObject info = new JsonObject();
        info.addProperty("title", film.get(0).get("title").getAsString());
        info.addProperty("thumbnail", host + "/images/poster.png");
        info.addProperty("link", host + "/mobile/movies?i=" + filmId);
        info.addProperty("hls", host + "/media/" + file);
        info.addProperty("streamId", filmId * 10 + (type.equals("stream") ? 0 : type.equals("trailer") ? 1 : 2));
        info.add("streams", streams);
        info.addProperty("duration", Integer.parseInt(film.get(0).get("duration").getAsString()) * 60);
        info.addProperty("position", user == null ? 0 : map(positions, user.get("user_id").getAsInt()).getOrDefault(filmId, 0));
        info.addProperty("adCluster", 3);
        info.addProperty("adInterval", 480);
        JsonObject items = new JsonObject();
        items.addProperty("status", true);
        items.add("film", info);
        return items("items", items);
    }

    private static JsonObject playlist(JsonObject user, int film, boolean add) {
        if (user == null) {
            return status(false, "Log in to keep a playlist");
        }
        Set<Integer> list = set(playlists, user.get("user_id").getAsInt());
        if (add) {
            list.add(film);
        } else {
            list.remove(film);
        }
        return status(true, add ? "Added to your playlist" : "Removed from your playlist");
    }

    private static List<JsonObject> genre(String url, JsonObject user) {
        if (url.equals("playlist")) {
            List<JsonObject> films = new ArrayList<>();
            if (user != null) {
                for (int id : set(playlists, user.get("user_id").getAsInt())) {
                    films.addAll(select(f -> f.get("id").getAsInt() == id));
                }
            }
            return films;
        }
        if (url.equals("in-the-spotlight")) {
            return select(f -> bool(f, "featured"));
        }
        if (url.equals("recently-added")) {
            List<JsonObject> films = select(f -> !f.has("boxset_id"));
            films.sort(Comparator.comparing((JsonObject f) -> f.get("releasedate").getAsString()).reversed());
            return films;
        }
        return select(f -> f.get("genre").getAsString().equals(url) && !f.has("boxset_id"));
    }

    private static List<JsonObject> search(String query) {
        String q = query == null ? "" : query.toLowerCase(Locale.ROOT).trim();
        return select(f -> !q.isEmpty() && (f.get("title").getAsString().toLowerCase(Locale.ROOT).contains(q)
                || f.get("desc").getAsString().toLowerCase(Locale.ROOT).contains(q)));
    }

    private static JsonObject page(List<JsonObject> films, int page, String host) {
        return filmList(films, (Math.max(page, 1) - 1) * PAGE_SIZE, PAGE_SIZE, host);
    }

    private static JsonObject filmList(List<JsonObject> films, int from, int count, String host) {
        JsonArray out = new JsonArray();
        for (int i = from; i < films.size() && i < from + count; i++) {
            out.add(film(films.get(i), host));
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("results", out.size());
        answer.add("films", out);
        return answer;
    }

    /** A film as the apps read it: the data's fields, with its names and image addresses. */
    private static JsonObject film(JsonObject source, String host) {
        JsonObject film = new JsonObject();
        for (Map.Entry<String, JsonElement> field : source.entrySet()) {
            film.add(field.getKey(), field.getValue());
        }
        String image = host + "/images/poster.png";
        film.addProperty("name", source.get("title").getAsString());
        for (String key : new String[] {"thumbnail", "featuredImage", "image", "imageUrl", "imageUrl1", "imageUrl2", "imageUrl3", "imageUrl4", "imageUrl5"}) {
            film.addProperty(key, image);
        }
        if (!film.has("hasEpisodes")) {
            film.addProperty("hasEpisodes", false);
        }
        film.addProperty("shareLink", host + "/mobile/movies?i=" + source.get("id").getAsInt());
        return film;
    }

    private static List<JsonObject> select(java.util.function.Predicate<JsonObject> filter) {
        List<JsonObject> films = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("films")) {
            if (filter.test(element.getAsJsonObject())) {
                films.add(element.getAsJsonObject());
            }
        }
        return films;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject out = new JsonObject();
        if (user == null) {
            out.addProperty("user_id", 0);
            return out;
        }
        for (String key : new String[] {"user_id", "email", "name", "subscriber", "plan", "planName"}) {
            out.add(key, user.get(key));
        }
        int id = user.get("user_id").getAsInt();
        out.addProperty("likes", set(likes, id).size());
        out.addProperty("rates", map(ratings, id).size());
        return out;
    }

    private static boolean premium(JsonObject user) {
        return user.get("subscriber").getAsInt() > 0;
    }

    private static JsonObject userById(Integer id) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (id != null && element.getAsJsonObject().get("user_id").getAsInt() == id) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject userByEmail(String email) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            if (element.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email == null ? "" : email.trim())) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject status(boolean ok, String message) {
        JsonObject items = new JsonObject();
        items.addProperty("status", ok);
        items.addProperty("message", message);
        return items("items", items);
    }

    private static JsonObject items(String key, JsonObject value) {
        JsonObject answer = new JsonObject();
        answer.add(key, value);
        return answer;
    }

    private static Set<Integer> set(Map<Integer, Set<Integer>> byUser, int user) {
        return byUser.computeIfAbsent(user, k -> new LinkedHashSet<>());
    }

    private static Map<Integer, Integer> map(Map<Integer, Map<Integer, Integer>> byUser, int user) {
        return byUser.computeIfAbsent(user, k -> new HashMap<>());
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static boolean bool(JsonObject film, String key) {
        return film.has(key) && film.get(key).getAsBoolean();
    }

    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value == null ? "" : value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
