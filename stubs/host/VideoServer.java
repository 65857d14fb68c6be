package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Host-side stand-in for the video search API on 127.0.0.1: GET {base}search?q=..&maxResults=..
 * answers the catalog entries of videos.json whose title, description or channel hold every word
 * of q (an empty q gives the entries marked recommended), at most maxResults of them, in the
 * search API's JSON shape; {base}thumb/<id> serves the thumbnail.
 */
public class VideoServer {
    private final HttpServer server;
    private final JSONArray catalog;

    public VideoServer() throws Exception {
        catalog = new JSONArray(new String(read(VideoServer.class.getClassLoader().getResourceAsStream("videos.json")), "UTF-8"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/youtube/v3/search", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    send(exchange, "application/json", search(params(exchange.getRequestURI().getRawQuery())).getBytes("UTF-8"));
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });
        server.createContext("/youtube/v3/thumb/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, "image/png", read(VideoServer.class.getClassLoader().getResourceAsStream("thumb.png")));
            }
        });
        server.start();
    }

    /** The base address to put in YoutubeFragment.SEARCH_BASE_URL. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/youtube/v3/";
    }

    public void stop() {
        server.stop(0);
    }

    private String search(Map<String, String> params) throws Exception {
        String q = params.containsKey("q") ? params.get("q").trim().toLowerCase(Locale.ROOT) : "";
        int max = params.containsKey("maxResults") ? Integer.parseInt(params.get("maxResults")) : 5;
        JSONArray items = new JSONArray();
        for (int i = 0; i < catalog.length() && items.length() < max; i++) {
            JSONObject v = catalog.getJSONObject(i);
            String text = (v.getString("title") + " " + v.getString("description") + " " + v.getString("channelTitle")).toLowerCase(Locale.ROOT);
            boolean match = q.isEmpty() ? v.optBoolean("recommended") : true;
            for (String word : q.split("\\s+")) match &= text.contains(word);
            if (!match) continue;
            // Unlike the real API, key and part are ignored, maxResults has no cap, and each item
            // holds only id and snippet with one default thumbnail, without etag, item kind or
            // page token.
            JSONObject snippet = new JSONObject()
                    .put("title", v.getString("title"))
                    .put("description", v.getString("description"))
                    .put("channelTitle", v.getString("channelTitle"))
                    .put("thumbnails", new JSONObject().put("default", new JSONObject().put("url", baseUrl() + "thumb/" + v.getString("videoId"))));
            items.put(new JSONObject()
                    .put("id", new JSONObject().put("kind", "youtube#video").put("videoId", v.getString("videoId")))
                    .put("snippet", snippet));
        }
        return new JSONObject().put("kind", "youtube#searchListResponse").put("items", items).toString();
    }

    private static Map<String, String> params(String query) throws Exception {
        Map<String, String> map = new HashMap<>();
        if (query == null) return map;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return map;
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        try (InputStream stream = in) {
            return stream.readAllBytes();
        }
    }
}
