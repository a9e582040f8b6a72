// Stand-in for the app's news API, which cannot be had here: a small HTTP server on this machine.
// It answers from the data files beside it (stubs/newsapi/data), read again on every request, and
// from the request itself. "{base}" in the data stands for this server's own address.
package newsapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * Every request reaches handle through the single "/" context, which picks an answer by path; the
 * data files are read from disk again for each request, so edits to them take effect without a
 * restart.
 */
public class NewsApiServer {
    /** The port that the app's api_url, newsletter_url and topic_mapping_url name. */
    public static final int DEFAULT_PORT = 18470;
    /** What the app treats as "no data" (WebServiceHelper's NO_DATA_CODE). */
    public static final int NO_DATA = 520;
    /**
     * Radius in kilometres that nearby uses to keep a topic; a point one degree of latitude away
     * (about 111 km) is kept.
     */
    private static final double NEARBY_KM = 150;

    private final Path dataDir;
    private final HttpServer server;
    private final String base;
    /**
     * Each newsletter signup's whole decoded query map is appended in arrival order, so whoever
     * runs the server can inspect the signups afterwards.
     */
    public final List<Map<String, String>> newsletterSignups = new ArrayList<>();

    /**
     * The server binds only to the loopback address, and base uses the same port, so the "{base}"
     * URLs written into the data lead back to this server; a backlog of 0 leaves the queue length
     * to the system default.
     */
    public NewsApiServer(Path dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        this.base = "http://127.0.0.1:" + port;
        server.createContext("/", this::handle);
        // One thread per exchange, so a client that never finishes its request holds up no other.
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /**
     * The data directory is the first argument, or a path relative to the working directory when
     * no argument is given.
     */
    public static void main(String[] args) throws IOException {
        new NewsApiServer(Paths.get(args.length > 0 ? args[0] : "stubs/newsapi/data"), DEFAULT_PORT).start();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        // A delay of 0 closes the server without waiting for open exchanges to finish.
        server.stop(0);
    }

    /**
     * Paths must match exactly, trailing slash included, so "/api/topics" without the slash falls
     * through to 404.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/api/settings")) {
                send(exchange, 200, read("settings.json"));
            } else if (path.equals("/api/topics/")) {
                send(exchange, 200, read("topics.json"));
            } else if (path.equals("/api/trending/")) {
                send(exchange, 200, read("trending.json"));
            } else if (path.equals("/api/nearby/")) {
                send(exchange, 200, nearby(query).toString());
            } else if (path.equals("/api/")) {
                // The main feed filters on the comma-separated post_tags, while the video feed
                // below filters on "s".
                posts(exchange, words(query.get("post_tags")), false, query);
            } else if (path.equals("/api/videos/")) {
                posts(exchange, words(query.get("s")), true, query);
            } else if (path.startsWith("/api/post/")) {
                // The id is whatever follows "/api/post/" with every slash removed, so
                // "/api/post/42/" looks up "42".
                post(exchange, path.substring("/api/post/".length()).replace("/", ""));
            } else if (path.startsWith("/images/")) {
                image(exchange, path);
            } else if (path.equals("/newsletter/") && "signup".equals(query.get("action"))) {
                newsletterSignups.add(query);
                send(exchange, 200, "{\"result\":\"subscribed\"}");
            } else if (path.equals("/mapping/") && "topic_mapping".equals(query.get("view"))) {
                send(exchange, 200, read("topic_mapping.json"));
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"error\":\"" + e.getMessage() + "\"}");
        }
    }

    /**
     * Posts newest first, at most "limit": those with one of the terms as a tag or in the title
     * (all of them without terms), video posts only for the video feed; none answers NO_DATA.
     */
    private void posts(HttpExchange exchange, List<String> terms, boolean videoOnly, Map<String, String> query) throws IOException {
        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(read("posts.json")).getAsJsonArray()) {
            JsonObject post = element.getAsJsonObject();
            if ((!videoOnly || post.has("video_title")) && (terms.isEmpty() || matches(post, terms))) {
                matches.add(post);
            }
        }
        // post_date_utc is compared as text, so the order is newest-first only if the dates sort
        // as strings; posts without the field count as "" and so land last after reversing.
        matches.sort(Comparator.comparing((JsonObject post) -> post.has("post_date_utc") ? post.get("post_date_utc").getAsString() : "").reversed());
        // With no limit every match is sent; with 5 matches, limit=3 sends the 3 newest, and
        // limit=10 is capped to 5 by the Math.min below.
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : matches.size();
        // A limit of 0 or below gets NO_DATA even when posts match.
        if (matches.isEmpty() || limit <= 0) {
            send(exchange, NO_DATA, "[]");
            return;
        }
        JsonArray answer = new JsonArray();
        for (JsonObject post : matches.subList(0, Math.min(limit, matches.size()))) {
            answer.add(post);
        }
        send(exchange, 200, answer.toString());
    }

    /**
     * A single term suffices: an exact tag match ignoring case, or a substring of the lower-cased
     * title, so "rain" matches a title "Rainfall warning"; each post must carry a "tags" array.
     */
    private boolean matches(JsonObject post, List<String> terms) {
        String title = post.has("post_title") ? post.get("post_title").getAsString().toLowerCase(Locale.ROOT) : "";
        for (String term : terms) {
            for (JsonElement tag : post.getAsJsonArray("tags")) {
                if (tag.getAsString().equalsIgnoreCase(term)) {
                    return true;
                }
            }
            if (title.contains(term.toLowerCase(Locale.ROOT))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The first post whose post_id equals id is rendered; setSize in the page lets the app switch
     * the body's class to "size-" plus its argument.
     */
    private void post(HttpExchange exchange, String id) throws IOException {
        for (JsonElement element : JsonParser.parseString(read("posts.json")).getAsJsonArray()) {
            JsonObject post = element.getAsJsonObject();
            if (post.get("post_id").getAsString().equals(id)) {
                String title = post.has("post_title") ? post.get("post_title").getAsString() : "";
                String body = post.has("post_excerpt") ? post.get("post_excerpt").getAsString() : "";
                String html = "<!DOCTYPE html><html><head><title>" + title + "</title><script>"
                        + "function setSize(s){document.body.className='size-'+s;}</script></head>"
                        + "<body><h1>" + title + "</h1><p>" + body + "</p></body></html>";
                // Setting the type first stops send from labelling the page as JSON.
                exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
                send(exchange, 200, html);
                return;
            }
        }
        send(exchange, 404, "<html><body>Not found</body></html>");
    }

    /** A plain square in a colour of its own for each image name, as the data names no art. */
    private void image(HttpExchange exchange, String path) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // The hue comes from the low 8 bits of the path's hash, so one path always gets the same
        // colour, and only 256 hues exist, which means different paths can share one.
        graphics.setColor(Color.getHSBColor((path.hashCode() & 0xff) / 255f, 0.6f, 0.8f));
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        // Because the PNG is buffered first, its exact length can go in the headers.
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    /** The topics within NEARBY_KM of the request's lat and lon. */
    private JsonArray nearby(Map<String, String> query) {
        JsonArray answer = new JsonArray();
        // Missing coordinates give an empty list with status 200, not an error.
        if (!query.containsKey("lat") || !query.containsKey("lon")) {
            return answer;
        }
        double lat = Double.parseDouble(query.get("lat"));
        double lon = Double.parseDouble(query.get("lon"));
        for (JsonElement element : JsonParser.parseString(read("nearby.json")).getAsJsonArray()) {
            JsonObject topic = element.getAsJsonObject();
            // Each topic in nearby.json must have numeric lat and lon fields.
            if (distanceKm(lat, lon, topic.get("lat").getAsDouble(), topic.get("lon").getAsDouble()) <= NEARBY_KM) {
                answer.add(topic);
            }
        }
        return answer;
    }

    /**
     * Haversine great-circle distance over a sphere of radius 6371 km; points at latitudes 0 and 1
     * on the same longitude come out at about 111.2 km.
     */
    static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private String read(String file) {
        try {
            // Every "{base}" is replaced with this server's address, so links in the data point
            // back here.
            return new String(Files.readAllBytes(dataDir.resolve(file)), StandardCharsets.UTF_8).replace("{base}", base);
        } catch (IOException e) {
            // This message becomes the body of the 500 answer in handle.
            throw new RuntimeException("no data file " + file);
        }
    }

    /**
     * Items are split on commas, trimmed, and blanks dropped, so " a, ,b" gives [a, b]; null gives
     * an empty list, which posts takes to mean no filter.
     */
    private static List<String> words(String list) {
        List<String> words = new ArrayList<>();
        if (list != null) {
            for (String word : Arrays.asList(list.split(","))) {
                if (!word.trim().isEmpty()) {
                    words.add(word.trim());
                }
            }
        }
        return words;
    }

    /**
     * A pair without '=' maps its key to "", and a key that repeats keeps its last value, so
     * "a=1&a=2" gives a=2; URLDecoder also turns '+' into a space.
     */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new LinkedHashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // Callers that set their own Content-Type beforehand, as post does for HTML, keep it; all
        // other answers are labelled JSON.
        if (!exchange.getResponseHeaders().containsKey("Content-Type")) {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        }
        // The length is counted in UTF-8 bytes rather than characters, so "é" counts as 2; closing
        // the body stream below ends the exchange.
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
