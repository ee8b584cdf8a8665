/*
 * Stands in for the app's backend, which cannot be had: one small in-memory HTTP server on
 * 127.0.0.1 that answers the app's API (/v1/...), its IM API (/v2/...), the OSS upload endpoint and
 * the data files, plus the Faye IM endpoint through FayeServer. It starts empty and computes every
 * answer from what clients sent before; only catalogue data that a real server configures (gifts,
 * products, circle categories, the notice account) is fixed in the code.
 *
 * This file: start/stop, HTTP routing, query/body parsing, auth by token, errors, paging.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * Serves the app's API from memory on a loopback HTTP server, with a Faye endpoint beside it,
 * after each feature class has registered its routes here. For each request, query parameters and
 * then the body (JSON, URL-encoded form or multipart, except under /oss/) are merged into one
 * parameter object, and the Authorization token picks the viewer. The first route whose method and
 * path pattern match then handles it. Route handlers and the public test hooks all run holding
 * this server's monitor. An ApiError becomes its own status with error JSON, any other exception
 * becomes a 500, and lists are paged by a numeric offset.
 */
public class StubServer {
    static final int PAGE = 20;

    interface Handler {
        Object handle(Req r) throws Exception;
    }

    /** an answer that is not JSON (data files) */
    static class Raw {
        final String type;
        final byte[] data;

        Raw(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** an error answer: HTTP status plus the {"error_code","error","description"} the app reads */
    static class ApiError extends RuntimeException {
        final int status;
        final int code;

        ApiError(int status, int code, String error) {
            super(error);
            this.status = status;
            this.code = code;
        }
    }

    static ApiError error(int status, int code, String error) {
        return new ApiError(status, code, error);
    }

    static ApiError notFound(String what) {
        return new ApiError(404, 404, what + " not found");
    }

    private static class Route {
        final String method;
        final String[] parts;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.parts = pattern.split("/");
            this.handler = handler;
        }
    }

    /** one request: path arguments (the * of the route), parameters (query, then body on top) */
    static class Req {
        final String method;
        final String path;
        final JSONObject q = new JSONObject();
        final List<String> args = new ArrayList<>();
        final Map<String, byte[]> files = new HashMap<>();
        final Map<String, String> fileNames = new HashMap<>();
        byte[] body;
        String contentType = "";
        String token;
        Users.User viewer;

        Req(String method, String path) {
            this.method = method;
            this.path = path;
        }

        String arg(int i) {
            return args.get(i);
        }

        boolean has(String k) {
            return !str(k).isEmpty();
        }

        String str(String k) {
            Object v = q.opt(k);
            return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
        }

        long lng(String k, long def) {
            try {
                return has(k) ? (long) Double.parseDouble(str(k)) : def;
            } catch (NumberFormatException e) {
                return def;
            }
        }

        int num(String k, int def) {
            return (int) lng(k, def);
        }

        Double dbl(String k) {
            try {
                return has(k) ? Double.valueOf(str(k)) : null;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** the signed-in user, or 401 for a tourist */
        Users.User me() {
            if (viewer == null) throw error(401, 401, "login required");
            return viewer;
        }
    }

    private final HttpServer http;
    private final ExecutorService executor;
    private final List<Route> routes = new ArrayList<>();
    final FayeServer faye;
    final Users users = new Users(this);
    final Accounts accounts = new Accounts(this);
    final Feeds feeds = new Feeds(this);
    final Circles circles = new Circles(this);
    final Gifts gifts = new Gifts(this);
    final Notices notices = new Notices(this);
    final Uploads uploads = new Uploads(this);
    final IM im = new IM(this);

    private StubServer(int httpPort, int fayePort) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stubserver-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::exchange);
        faye = new FayeServer(new InetSocketAddress("127.0.0.1", fayePort), im);

        route("GET", "/v1/configs", this::configs);
        users.routes();
        accounts.routes();
        feeds.routes();
        circles.routes();
        gifts.routes();
        notices.routes();
        uploads.routes();
        im.routes();
    }

    /** starts the HTTP server on httpPort (0 = any free port) and the Faye endpoint on a free port */
    public static StubServer start(int httpPort) {
        return start(httpPort, 0);
    }

    public static StubServer start(int httpPort, int fayePort) {
        try {
            StubServer s = new StubServer(httpPort, fayePort);
            s.faye.start();
            s.http.start();
            return s;
        } catch (IOException e) {
            throw new IllegalStateException("stub server did not start", e);
        }
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8360;
        int fayePort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StubServer s = start(port, fayePort);
        System.out.println("stub server: " + s.baseUrl() + "  (Faye " + s.fayeUrl() + ")");
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    String fayeUrl() {
        return "ws://127.0.0.1:" + faye.getPort() + "/faye";
    }

    public void stop() {
        http.stop(0);
        faye.stop();
        executor.shutdownNow();
    }

    /** test-only: moves a user's registration time back, e.g. past the circle-creation wait */
    public synchronized void backdateUser(String userId, long seconds) {
        Users.User u = users.byId(userId);
        if (u == null) throw new IllegalArgumentException("no user " + userId);
        u.createdAt -= seconds;
    }

    /** test-only: the number of payment orders made, as the operator's order list shows it */
    public synchronized int orders() {
        return gifts.orders;
    }

    /** test-only: the user's mailbox: the last auth code mailed to the address (null if none) */
    public synchronized String mailedCode(String address) {
        return accounts.mailedCode(address);
    }

    private final JSONObject controlsSet = new JSONObject();

    /** test-only: sets a control as an operator would (null takes it back); GET /v1/configs hands it out */
    public synchronized void setControl(String key, Object value) {
        try {
            controlsSet.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    // GET /v1/configs: the addresses of this server and the controls, with the app's own defaults
    private Object configs(Req r) throws JSONException {
        String base = baseUrl();
        JSONObject controls = obj("ab_test_banner_id", "", "ab_test_banner_refresh_a", 0, "ab_test_banner_refresh_b", 0,
                "access_rate", 0, "access_rate_force", 0,
                "ad_banner", 0, "ad_diy_bar", 0, "ad_feeds_feed", 0, "ad_message_banner", 0, "ad_slideshow", 0,
                "ad_profile_splash_interval_limit", 2, "ad_profile_splash_time_lag_limit", 10,
                "ad_splash_interval_limit", 2, "ad_splash_time_lag_limit", 10,
                "bot_respond", 0, "chat_limit_day", 0, "chat_limit_hour", 0, "chat_receive", 1,
                "show_novip", 0, "show_slideshow", 0, "sensitive_citys", "",
                "reg_order", new JSONArray().put("mobile").put("email").put("uuid"));
        putAll(controls, controlsSet);
        // no client_ip: the app looks an IP up on an outside host, and no run may call one
        return obj("api_base_url", base, "data_base_url", base + "/data", "homepage_base_url", base,
                "fayeim", obj("im_base_url", fayeUrl(), "api_base_url", base),
                "aliyunoss", obj("endpoint", base + "/oss", "bucket", Uploads.BUCKET, "callback_url", ""),
                "controls", controls);
    }

    // ---- HTTP --------------------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        try {
            Req r = new Req(ex.getRequestMethod(), ex.getRequestURI().getPath());
            r.body = readAll(ex.getRequestBody());
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            r.contentType = type == null ? "" : type;
            parseForm(ex.getRequestURI().getRawQuery(), r.q);
            if (!r.path.startsWith("/oss/")) parseBody(r); // an object upload's body is the file
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            if (auth != null && auth.startsWith("Token ")) r.token = auth.substring(6).trim();
            Object answer;
            synchronized (this) {
                answer = dispatch(r);
            }
            if (answer instanceof Raw) {
                Raw raw = (Raw) answer;
                send(ex, 200, raw.type, raw.data);
            } else {
                sendJson(ex, 200, answer == null ? "{}" : answer);
            }
        } catch (ApiError e) {
            sendJson(ex, e.status, obj("error_code", e.code, "error", e.getMessage(), "description", e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            sendJson(ex, 500, obj("error_code", 500, "error", "server error", "description", String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private Object dispatch(Req r) throws Exception {
        String[] parts = r.path.split("/");
        if (r.path.startsWith("/v2/")) {
            r.viewer = im.imUser(r.token);
        } else if (!r.path.startsWith("/data/") && !r.path.startsWith("/oss/") && r.token != null) {
            r.viewer = users.byToken(r.token);
            // a log-out of a session that has ended already (an account deleted) is answered too
            if (r.viewer == null && !r.path.equals("/v1/account/logout")) throw error(401, 401, "invalid token");
        }
        if (r.viewer != null) r.viewer.activeAt = now();
        for (Route route : routes) {
            if (!route.method.equals(r.method)) continue;
            List<String> args = match(route.parts, parts);
            if (args == null) continue;
            r.args.addAll(args);
            return route.handler.handle(r);
        }
        throw error(404, 404, "no such endpoint: " + r.method + " " + r.path);
    }

    /** "*" matches one segment, a last "**" the rest of the path */
    private static List<String> match(String[] pattern, String[] parts) {
        List<String> args = new ArrayList<>();
        for (int i = 0; i < pattern.length; i++) {
            if (pattern[i].equals("**")) {
                if (parts.length <= i) return null;
                StringBuilder rest = new StringBuilder(parts[i]);
                for (int j = i + 1; j < parts.length; j++) rest.append('/').append(parts[j]);
                args.add(rest.toString());
                return args;
            }
            if (i >= parts.length) return null;
            if (pattern[i].equals("*")) args.add(parts[i]);
            else if (!pattern[i].equals(parts[i])) return null;
        }
        return pattern.length == parts.length ? args : null;
    }

    private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(data);
        }
    }

    private static void sendJson(HttpExchange ex, int status, Object body) throws IOException {
        send(ex, status, "application/json; charset=utf-8", String.valueOf(body).getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static void parseForm(String raw, JSONObject into) throws IOException {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
                put(into, k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IllegalArgumentException e) {
                throw error(400, 400, "bad form encoding");
            }
        }
    }

    /** JSON bodies (the API), form bodies (the IM API) and multipart forms (file uploads) */
    private static void parseBody(Req r) throws IOException, JSONException {
        if (r.body.length == 0) return;
        String type = r.contentType.toLowerCase();
        if (type.startsWith("application/json")) {
            JSONObject body;
            try {
                body = new JSONObject(new String(r.body, StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw error(400, 400, "bad JSON body");
            }
            putAll(r.q, body);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(r.body, StandardCharsets.UTF_8), r.q);
        } else if (type.startsWith("multipart/form-data")) {
            String b = r.contentType.substring(type.indexOf("boundary=") + 9);
            if (b.indexOf(';') >= 0) b = b.substring(0, b.indexOf(';'));
            parseMultipart(r, b.replace("\"", "").trim());
        }
    }

    private static void parseMultipart(Req r, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(r.body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length + 2; // past the CRLF
            int next = indexOf(r.body, delim, start);
            if (next < 0 || start >= r.body.length) break;
            int headEnd = indexOf(r.body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headEnd < 0 || headEnd > next) break;
            String head = new String(r.body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] content = java.util.Arrays.copyOfRange(r.body, headEnd + 4, next - 2);
            String name = headerParam(head, "name");
            String fileName = headerParam(head, "filename");
            if (name != null) {
                if (fileName != null) {
                    r.files.put(name, content);
                    r.fileNames.put(name, fileName);
                } else {
                    put(r.q, name, new String(content, StandardCharsets.UTF_8));
                }
            }
            pos = next;
        }
    }

    private static String headerParam(String head, String key) {
        int i = head.indexOf(" " + key + "=\"");
        if (i < 0) i = head.indexOf(";" + key + "=\"");
        if (i < 0) return null;
        int start = i + key.length() + 3;
        return head.substring(start, head.indexOf('"', start));
    }

    private static int indexOf(byte[] data, byte[] what, int from) {
        outer:
        for (int i = from; i <= data.length - what.length; i++) {
            for (int j = 0; j < what.length; j++) {
                if (data[i + j] != what[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---- JSON and lists ---------------------------------------------------------------------------

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** a JSON object from key/value pairs; null values are left out */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String k, Object v) {
        try {
            if (v != null) o.put(k, v);
            return o;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** puts every key of from into into */
    static void putAll(JSONObject into, JSONObject from) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String k = keys.next();
            into.put(k, from.get(k));
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONArray parseArray(String text) {
        try {
            return text.isEmpty() ? new JSONArray() : new JSONArray(text);
        } catch (JSONException e) {
            throw error(400, 400, "bad JSON array");
        }
    }

    static <T> JSONArray array(List<T> items, Function<T, Object> render) {
        JSONArray a = new JSONArray();
        for (T t : items) {
            Object o = render.apply(t);
            if (o != null) a.put(o);
        }
        return a;
    }

    /**
     * A page of a list, by the "offset" the app sends back ("" = first page): {results, offset}.
     * Past the end the page is empty and the offset stays, so the app's paging loops stop.
     */
    static <T> JSONObject page(List<T> all, Req r, int size, Function<T, Object> render) {
        int from = (int) Math.min(Math.max(0, r.lng("offset", 0)), all.size());
        int to = Math.min(all.size(), from + size);
        return obj("results", array(all.subList(from, to), render), "offset", String.valueOf(to));
    }

    static <T> JSONObject page(List<T> all, Req r, Function<T, Object> render) {
        return page(all, r, PAGE, render);
    }
}
