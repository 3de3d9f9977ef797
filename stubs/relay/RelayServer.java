// Stand-in for the app's relay server (in-memory, JDK only); not the real service.
package relay;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

/**
 * Protocol (query values URL-encoded, bodies plain UTF-8 text):
 *   POST /register?id=ID&key=KEY  body=bundle  -> 200 | 409 taken | 400
 *   GET  /bundle?id=ID                         -> 200 bundle | 404
 *   POST /send?from=F&to=T        body=base64  -> 200 | 404 unknown to | 400
 *   GET  /poll?id=ID&key=KEY                   -> 200 "from\tbase64\n"... (queue emptied) | 403
 *   POST /report?reporter=R&sender=S body=text -> 200
 */
public class RelayServer {
    public record Report(String reporter, String sender, String text) {}

    private static final Map<Integer, RelayServer> RUNNING = new HashMap<>();
    private final HttpServer http;
    private final int port;
    private final Map<String, String> keys = new HashMap<>(); // id -> key, null = reserved
    private final Map<String, String> bundles = new HashMap<>();
    private final Map<String, List<String>> queues = new HashMap<>();
    private final List<Report> reports = new ArrayList<>();

    private RelayServer(int port) throws IOException {
        this.port = port;
        keys.put("@owner#1001", null);
        keys.put("@owner#1002", null);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts on port, or returns the one already running here; null if the port is busy. */
    public static synchronized RelayServer start(int port) {
        RelayServer s = RUNNING.get(port);
        if (s != null) return s;
        try { s = new RelayServer(port); } catch (IOException e) { return null; }
        RUNNING.put(port, s);
        return s;
    }

    public void stop() {
        synchronized (RelayServer.class) { RUNNING.remove(port); }
        http.stop(0);
    }

    public synchronized List<Report> reports() { return new ArrayList<>(reports); }

    private void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) q.put(dec(kv.substring(0, i)), dec(kv.substring(i + 1)));
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int code; String out;
        synchronized (this) {
            String[] r = route(ex.getRequestURI().getPath(), q, body);
            code = Integer.parseInt(r[0]); out = r[1];
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(b); }
    }

    private String[] route(String path, Map<String, String> q, String body) {
        String id = q.get("id"), key = q.get("key");
        switch (path) {
            case "/register":
                if (id == null || id.isEmpty() || key == null || key.isEmpty()) return r(400, "bad");
                if (keys.containsKey(id) && !key.equals(keys.get(id))) return r(409, "taken");
                keys.put(id, key);
                bundles.put(id, body);
                queues.putIfAbsent(id, new ArrayList<>());
                return r(200, "ok");
            case "/bundle":
                String bun = bundles.get(id);
                return bun == null ? r(404, "unknown") : r(200, bun);
            case "/send":
                String from = q.get("from"), ct = body.trim();
                List<String> queue = queues.get(q.get("to"));
                if (queue == null) return r(404, "unknown");
                if (from == null || ct.isEmpty() || !(from + " " + ct).matches("[^\t\r\n]+")) return r(400, "bad");
                queue.add(from + "\t" + ct);
                return r(200, "ok");
            case "/poll":
                if (id == null || key == null || !keys.containsKey(id) || !key.equals(keys.get(id))) return r(403, "denied");
                List<String> msgs = queues.getOrDefault(id, new ArrayList<>());
                StringBuilder sb = new StringBuilder();
                for (String m : msgs) sb.append(m).append('\n');
                msgs.clear();
                return r(200, sb.toString());
            case "/report":
                reports.add(new Report(q.getOrDefault("reporter", ""), q.getOrDefault("sender", ""), body));
                return r(200, "ok");
            default:
                return r(404, "no such path");
        }
    }

    private static String[] r(int code, String s) { return new String[] { String.valueOf(code), s }; }

    private static String dec(String s) { return URLDecoder.decode(s, StandardCharsets.UTF_8); }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        if (start(port) == null) { System.err.println("port " + port + " busy"); System.exit(1); }
        System.out.println("relay on 127.0.0.1:" + port);
    }
}
