// Stand-in for the app's JSON server, which can't be had here: it answers the four calls that
// MapsActivity makes from stubs/server/data.json, by id and by language, and serves the photos
// that its replies point at.
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

public final class StubServer {
    private static final Path DIR = Paths.get("stubs/server");
    private static JsonObject data;
    private static HttpServer server;
    private static int port;

    /**
     * Starts the server on this machine, on a free port the first time and on the same one after
     * stop, and points the app at it through the "naki.server" setting.
     */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        data = JsonParser.parseString(Files.readString(DIR.resolve("data.json"))).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", StubServer::handle);
        server.start();
        port = server.getAddress().getPort();
        System.setProperty("naki.server", "http://localhost:" + port + "/");
    }

    public static synchronized void stop() {
        server.stop(0);
        server = null;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        if (path.startsWith("photos/")) {
            if (Files.isRegularFile(DIR.resolve(path))) body = Files.readAllBytes(DIR.resolve(path));
            type = "image/png";
        } else {
            JsonObject request = JsonParser.parseString(
                    new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            JsonElement reply = answer(path, request, "http://" + exchange.getRequestHeaders().getFirst("Host") + "/");
            if (reply != null) body = reply.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    /**
     * The reply to one call in the request's language: the towns without their routes, a town
     * with its routes but without their points, a route with its points, or one point.
     */
    private static JsonElement answer(String call, JsonObject request, String base) {
        String language = request.get("language").getAsString();
        JsonArray towns = data.getAsJsonArray("towns");
        JsonArray routes = children(towns, "routes");
        switch (call) {
            case "getAllTowns":
                return localise(data, language, base, "routes");
            case "getAllRoutesByTownId":
                return localise(find(towns, request.get("town_id").getAsInt()), language, base, "pois");
            case "getRouteDetail":
                return localise(find(routes, request.get("id").getAsInt()), language, base, null);
            case "getRoutePoiDetail":
                return localise(find(children(routes, "pois"), request.get("id").getAsInt()), language, base, null);
            default:
                return null;
        }
    }

    private static JsonArray children(JsonArray items, String key) {
        JsonArray all = new JsonArray();
        for (JsonElement item : items) all.addAll(item.getAsJsonObject().getAsJsonArray(key));
        return all;
    }

    private static JsonObject find(JsonArray items, int id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get("id").getAsInt() == id) return item.getAsJsonObject();
        }
        return null;
    }

    /**
     * A copy in one language: each {"ces": ..., "eng": ...} text becomes the one in that language
     * (English when it has none), each photo's "file" becomes a URL on this server, and the
     * lists named drop are left out.
     */
    private static JsonElement localise(JsonElement element, String language, String base, String drop) {
        if (element == null || element.isJsonPrimitive()) return element;
        if (element.isJsonArray()) {
            JsonArray copy = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) copy.add(localise(item, language, base, drop));
            return copy;
        }
        JsonObject object = element.getAsJsonObject();
        if (object.has("eng")) return object.has(language) ? object.get(language) : object.get("eng");
        JsonObject copy = new JsonObject();
        for (Map.Entry<String, JsonElement> member : object.entrySet()) {
            if (member.getKey().equals(drop)) continue;
            copy.add(member.getKey(), member.getKey().equals("file")
                    ? new JsonPrimitive(base + member.getValue().getAsString())
                    : localise(member.getValue(), language, base, drop));
        }
        return copy;
    }
}
