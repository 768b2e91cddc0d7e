// Replacement for the app's servers, for local runs and tests. It starts on one host:
//   60010 the HTTP API (/PersonalConnections/requestData, UploadProfile?mc=, UploadGroupImage?mc=&gs=),
//   60020 the SignalR hub (Hub), 60030 the content (Human/<code>/[thumb_]<file>, apk/Relation_release.apk),
//   60040 the store page (/store/apps/details?id=<package>) with the version from the seed data.
// State lives in memory (State), seeded afresh from stubs/server/data/seed.json on every start.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReplacementServer {
    static volatile boolean verbose;
    static State state;
    static Hub hub;
    static ExecutorService pool;
    static final List<HttpServer> servers = new ArrayList<>();
    /**
     * The stub serves this short UTF-8 text as apk/Relation_release.apk, not an installable
     * Android package, and content() still labels it application/vnd.android.package-archive.
     */
    static final byte[] APK = "Relation_release.apk: placeholder of the replacement server".getBytes(StandardCharsets.UTF_8);

    public static void main(String[] args) throws Exception {
        String host = args.length > 0 ? args[0] : "127.0.0.1";
        verbose = true;
        start(host);
        System.out.println("Replacement server on " + host + ": API 60010, hub 60020, content 60030, store 60040");
        Thread.currentThread().join();
    }

    /** Starts everything on host with a fresh state from the seed data; a running instance is stopped first. */
    public static synchronized void start(String host) throws IOException {
        stop();
        state = State.load();
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r);
            t.setDaemon(true);
            return t;
        });
        hub = new Hub(state, host, 60020);
        state.hub = hub;
        serve(host, 60010, "/PersonalConnections/", ReplacementServer::api);
        serve(host, 60030, "/", ReplacementServer::content);
        serve(host, 60040, "/store/", ReplacementServer::store);
    }

    public static synchronized void stop() throws IOException {
        for (HttpServer s : servers) s.stop(0);
        servers.clear();
        if (hub != null) hub.close();
        if (pool != null) pool.shutdownNow();
        hub = null;
        pool = null;
    }

    /** The live state (members, connections, requests, contacts, groups, weddings, GCM pushes, files). */
    public static State state() {
        return state;
    }

    /** The version the store page shows from now on. */
    public static void setStoreVersion(String version) {
        state.storeVersion = version;
    }

    static void thread(Runnable r) {
        ExecutorService p = pool;
        if (p != null) p.execute(r); // after stop() a closing connection starts nothing
    }

    static void serve(String host, int port, String path, HttpHandler handler) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(host, port), 0);
        s.createContext(path, ex -> {
            try (ex) {
                handler.handle(ex);
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        });
        s.setExecutor(pool);
        s.start();
        servers.add(s);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String kv : raw == null ? new String[0] : raw.split("&"))
            if (kv.contains("=")) q.put(kv.substring(0, kv.indexOf('=')), URLDecoder.decode(kv.substring(kv.indexOf('=') + 1), StandardCharsets.UTF_8));
        return q;
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void api(HttpExchange ex) throws IOException {
        String op = ex.getRequestURI().getPath().substring("/PersonalConnections/".length());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = op, requestValue = "";
        String[] result;
        if (op.equals("requestData")) {
            String text = new String(body, StandardCharsets.UTF_8);
            JsonObject r = JsonParser.parseString(text).getAsJsonObject().getAsJsonObject("request");
            type = Hub.s(r, "packetType");
            requestValue = Hub.s(r, "requestValue");
            if (verbose) System.out.println("api " + text);
            try {
                result = state.handle(type, r.has("UID") ? Hub.s(r, "UID") : null, Hub.s(r, "Data"));
            } catch (RuntimeException e) {
                result = State.fail("요청 형식이 올바르지 않습니다.");
            }
        } else if (op.equals("UploadProfile") || op.equals("UploadGroupImage")) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(ct);
            String stored = b.find() ? upload(q.get("mc"), op.equals("UploadGroupImage") ? q.getOrDefault("gs", "") : null,
                    body, ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1)) : null;
            result = stored == null ? State.fail("파일을 저장하지 못했습니다.") : State.ok(stored);
        } else {
            reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        JsonObject out = new JsonObject();
        String[] kv = {"packetType", type, "Result_Code", result[0], "Result_Msg", result[1], "Data", result[2],
                "requestValue", requestValue, "ServerName", "ReplacementServer"};
        for (int i = 0; i < kv.length; i += 2) out.addProperty(kv[i], kv[i + 1]);
        if (verbose) System.out.println("  -> " + out);
        reply(ex, 200, "application/json; charset=utf-8", out.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** Takes the first file part of a multipart body and stores it for member mc (its group gs when given). */
    static String upload(String mc, String gs, byte[] body, byte[] boundary) {
        for (int i = indexOf(body, boundary, 0), next; i >= 0; i = next) {
            int start = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), i) + 4;
            next = indexOf(body, boundary, start);
            if (start < 4 || next < 0) return null;
            Matcher f = Pattern.compile("filename=\"([^\"]*)\"").matcher(new String(body, i, start - i, StandardCharsets.UTF_8));
            if (f.find()) {
                String name = f.group(1).replaceAll(".*[/\\\\]", "").replaceAll("[^A-Za-z0-9._-]", "_");
                return state.upload(mc, gs, System.currentTimeMillis() + "_" + (name.isEmpty() ? "image.jpg" : name),
                        Arrays.copyOfRange(body, start, next - 2));
            }
        }
        return null;
    }

    static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int k = 0; k < needle.length; k++) if (hay[i + k] != needle[k]) continue outer;
            return i;
        }
        return -1;
    }

    static void content(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] data;
        synchronized (state) {
            data = path.equals("apk/Relation_release.apk") ? APK : state.files.get(path);
        }
        if (data == null) reply(ex, 404, "text/plain", new byte[0]);
        else reply(ex, 200, path.endsWith(".apk") ? "application/vnd.android.package-archive"
                : path.endsWith(".png") ? "image/png" : "image/jpeg", data);
    }

    static void store(HttpExchange ex) throws IOException {
        boolean found = ex.getRequestURI().getPath().equals("/store/apps/details")
                && state.packageName.equals(query(ex.getRequestURI().getRawQuery()).get("id"));
        reply(ex, found ? 200 : 404, "text/html; charset=utf-8", (found ? "<html><body><div>Relation</div><span itemprop=\"softwareVersion\">"
                + state.storeVersion + "</span></body></html>" : "Not Found").getBytes(StandardCharsets.UTF_8));
    }
}
