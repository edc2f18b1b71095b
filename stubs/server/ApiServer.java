// Stand-in for the app's API server (the real one can't be had): keeps records in memory, serves the paths the *Api classes call.
// Run: javac -cp gson-2.11.0.jar -d /tmp/srv stubs/server/ApiServer.java
//      java -cp /tmp/srv:gson-2.11.0.jar server.ApiServer 18443 [records.json]
// Clients: -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=18443 -Djavax.net.ssl.trustStore=stubs/stub.p12 -Djavax.net.ssl.trustStorePassword=changeit
// Tests may call ApiServer.start(port, recordsJson) in their own JVM instead.
package server;

import com.google.gson.*;
import com.sun.net.httpserver.*;
import java.io.*;
import java.math.BigDecimal;
import java.net.*;
import java.nio.charset.*;
import java.nio.file.*;
import java.security.*;
import java.util.*;
import java.util.regex.*;
import javax.net.ssl.*;

public class ApiServer {
    static final Object LOCK = new Object();
    static final Gson G = new Gson();
    static final Charset ISO = StandardCharsets.ISO_8859_1, U8 = StandardCharsets.UTF_8;
    static final Set<String> SKIP = new HashSet<>(Arrays.asList("sort", "per-page", "page", "expand", "append_columns", "start_with",
            "not_deleted", "_lang", "user_owns", "count", "offset", "promoted_days", "general_days", "max_promoted", "max_general"));
    static final Set<String> NUMS = new HashSet<>(Arrays.asList("is_anonymous", "like", "parent_id", "share_count", "count", "product_id"));
    static final Random RND = new Random();
    static boolean started;
    static Map<String, List<JsonObject>> db;
    static Map<String, String> codes;
    static Map<String, Map<String, Long>> carts;
    static Set<String> votes;
    static Map<String, JsonArray> subs;
    // the request being handled (all guarded by LOCK)
    static HttpExchange x;
    static Map<String, String> q, f;
    static JsonArray pics;
    static JsonObject js, user;
    static List<String> id;

    static class Err extends RuntimeException {
        final int code;
        Err(int code, String m) { super(m); this.code = code; }
    }

    public static void main(String[] a) throws Exception {
        start(Integer.parseInt(a[0]), a.length > 1 ? new String(Files.readAllBytes(Paths.get(a[1])), U8) : "{}");
        System.out.println("API stand-in on port " + a[0]);
        Thread.currentThread().join();
    }

    public static synchronized void start(int port, String recordsJson) {
        synchronized (LOCK) {
            db = new HashMap<>(); codes = new HashMap<>(); carts = new HashMap<>(); votes = new HashSet<>(); subs = new HashMap<>();
            if (recordsJson != null && !recordsJson.trim().isEmpty())
                for (Map.Entry<String, JsonElement> e : JsonParser.parseString(recordsJson).getAsJsonObject().entrySet())
                    for (JsonElement r : e.getValue().getAsJsonArray()) col(e.getKey()).add(r.getAsJsonObject());
        }
        if (started) return;
        started = true;
        try {
            ServerSocket relay;
            try {
                relay = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                System.err.println("API stand-in: port " + port + " is taken, the server there answers"); // another copy or JVM
                return;
            }
            char[] pw = "changeit".toCharArray();
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12"))) {
                ks.load(in, pw);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pw);
            SSLContext tls;
            try {
                Provider conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
                tls = SSLContext.getInstance("TLS", conscrypt);
            } catch (ClassNotFoundException e) {
                tls = SSLContext.getInstance("TLS");
            }
            tls.init(kmf.getKeyManagers(), null, null);
            HttpsServer srv = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            srv.setHttpsConfigurator(new HttpsConfigurator(tls));
            srv.createContext("/", ApiServer::handle);
            srv.setExecutor(ApiServer::daemon);
            daemon(srv::start).join(); // a daemon thread's children are daemons too
            int hp = srv.getAddress().getPort();
            daemon(() -> {
                for (;;) try {
                    Socket c = relay.accept();
                    daemon(() -> tunnel(c, hp));
                } catch (IOException e) {
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static Thread daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void tunnel(Socket c, int hp) {
        try {
            InputStream in = c.getInputStream();
            for (int st = 0, b; st < 4 && (b = in.read()) >= 0; ) st = b == (st % 2 == 0 ? '\r' : '\n') ? st + 1 : b == '\r' ? 1 : 0;
            c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO));
            Socket s = new Socket("127.0.0.1", hp);
            daemon(() -> pipe(c, s));
            pipe(s, c);
        } catch (IOException e) {
            try { c.close(); } catch (IOException e2) { }
        }
    }

    static void pipe(Socket a, Socket b) {
        try {
            byte[] buf = new byte[8192];
            for (int n; (n = a.getInputStream().read(buf)) > 0; ) b.getOutputStream().write(buf, 0, n);
        } catch (IOException e) {
        }
        try { a.close(); b.close(); } catch (IOException e) { }
    }

    static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        JsonElement body;
        synchronized (LOCK) {
            try {
                x = ex;
                body = route();
            } catch (Err e) {
                code = e.code;
                body = obj("message", e.getMessage());
            } catch (Exception e) {
                code = 500;
                body = obj("message", String.valueOf(e));
            }
        }
        byte[] b = body.toString().getBytes(U8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    static JsonElement route() throws IOException {
        String m = x.getRequestMethod(), path = x.getRequestURI().getPath(), rest = path.startsWith("/api/v1_01/") ? path.substring(11) : path;
        q = parse(x.getRequestURI().getRawQuery());
        f = new LinkedHashMap<>(); pics = new JsonArray(); js = new JsonObject(); user = null; id = new ArrayList<>();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = x.getRequestBody().read(buf)) > 0; ) bo.write(buf, 0, n);
        String ct = String.valueOf(x.getRequestHeaders().getFirst("Content-Type")), body = new String(bo.toByteArray(), ISO);
        if (ct.contains("multipart/")) {
            for (String p : body.split(Pattern.quote("--" + ct.replaceAll("(?s).*boundary=\"?([^\";]+).*", "$1")))) {
                int i = p.indexOf("\r\n\r\n");
                if (i < 0) continue;
                String h = u(p.substring(0, i)), v = p.substring(i + 4), fn = attr(h, "filename"), k = attr(h, "name");
                if (fn != null) pics.add(fn);
                else if (k != null) f.put(k, u(v.endsWith("\r\n") ? v.substring(0, v.length() - 2) : v));
            }
        } else if (ct.contains("json")) {
            if (!body.trim().isEmpty()) js = JsonParser.parseString(u(body)).getAsJsonObject();
        } else f = parse(u(body));
        Headers h = x.getRequestHeaders();
        String hu = h.getFirst("X-Moygorod-User-Id"), ht = h.getFirst("X-Moygorod-User-Token");
        if (hu != null || ht != null) {
            for (JsonObject r : col("users")) if (str(r.get("id")).equals(hu) && str(r.get("token")).equals(ht)) user = r;
            if (user == null) throw new Err(401, "Unknown user or token");
        }
        String[] s = rest.split("/");
        StringBuilder key = new StringBuilder(m);
        for (int i = 0; i < s.length; i++) {
            boolean num = s[i].matches("\\d+");
            if (num) id.add(s[i]);
            key.append(i == 0 ? " " : "/").append(num ? "#" : s[i]);
        }
        if (m.equals("GET") && s.length == 2 && s[1].equals("deleted")) {
            List<JsonObject> d = new ArrayList<>();
            for (JsonObject r : col(s[0])) if (del(r)) d.add(r);
            q.put("not_deleted", "0");
            return list(d);
        }
        switch (key.toString()) {
            case "GET entities/count-newest":
            case "GET entities/count-enhanced": {
                JsonArray a = new JsonArray();
                for (int i = 0; q.containsKey("entities[" + i + "][name]"); i++) {
                    String n = q.get("entities[" + i + "][name]");
                    long t = lng(q.get("entities[" + i + "][updated_at]")), up = 0, dl = 0;
                    for (JsonObject r : col(n)) if (num(r.get("updated_at")) > t) { if (del(r)) dl++; else up++; }
                    a.add(key.toString().endsWith("newest") ? obj("name", n, "count", up) : obj("name", n, "updated", up, "deleted", dl));
                }
                return a;
            }
            case "GET applications/version": {
                List<JsonObject> l = find(col("versions"), m("sort", "-version_number"));
                if (l.isEmpty()) throw new Err(404, "No version");
                return obj("version_number", l.get(0).get("version_number"), "version_name", l.get(0).get("version_name"));
            }
            case "POST application-bugs":
            case "POST events":
            case "POST actions":
            case "POST news":
            case "POST organizations":
                return add(s[0], set(form(new JsonObject()), "user_id", user == null ? null : user.get("id")));
            case "GET application-post-tags":
                return list(col("application-post-tags"));
            case "GET applications/posts":
                return list(col("posts"));
            case "GET applications/posts/#":
                return byId("posts", id.get(0));
            case "POST applications/posts":
                need();
                return add("posts", set(form(new JsonObject()), "status", "published", "author_id", user.get("id"), "likes", 0, "shares", 0));
            case "POST applications/posts/#/shared": {
                need();
                JsonObject r = byId("posts", id.get(0));
                return set(r, "shares", lng(str(r.get("shares"))) + 1, "updated_at", now());
            }
            case "GET applications_posts/#/comments":
                if ("1".equals(q.get("user_owns"))) {
                    need();
                    q.put("author_id", str(user.get("id")));
                } else q.put("post_id", id.get(0));
                return list(col("comments"));
            case "POST applications_posts/#/comments":
                need();
                byId("posts", id.get(0));
                return add("comments", set(form(new JsonObject()), "post_id", n(id.get(0)), "author_id", user.get("id"), "likes", 0));
            case "PUT applications_posts/#/comments/#":
            case "DELETE applications_posts/#/comments/#": {
                need();
                JsonObject r = byId("comments", id.get(1));
                if (!str(r.get("author_id")).equals(str(user.get("id")))) throw new Err(403, "Not your comment");
                return set(m.equals("PUT") ? form(r) : set(r, "deleted", 1), "updated_at", now());
            }
            case "GET comments/#":
                return byId("comments", id.get(0));
            case "POST application-post-votes/#":
                return vote("posts", "0".equals(f.get("like")) ? 0 : 1);
            case "DELETE application-post-votes/#":
                return vote("posts", 0);
            case "POST application-post-votes-toggle/#":
                return vote("posts", 2);
            case "POST comment-votes/#":
                return vote("comments", "0".equals(f.get("like")) ? 0 : 1);
            case "POST comment-votes-toggle/#":
                return vote("comments", 2);
            case "GET news/promoted": {
                List<JsonObject> l = new ArrayList<>();
                for (int p = 1; p >= 0; p--) {
                    String k = p == 1 ? "promoted" : "general";
                    List<JsonObject> part = find(col("news"), m("sort", q.get("sort"), "not_deleted", q.get("not_deleted"), "promoted", "" + p,
                            "date", "gt:" + (now() - lng(q.get(k + "_days")) * 86400 - 1)));
                    l.addAll(part.subList(0, (int) Math.max(0, Math.min(part.size(), lng(q.get("max_" + k))))));
                }
                return page(l);
            }
            case "GET news/by-tag": {
                List<JsonObject> l = find(col("news"), m("sort", "-date", "not_deleted", q.get("not_deleted"), "tags", q.get("tag_id")));
                JsonArray a = new JsonArray();
                long o = lng(q.get("offset")), c = q.containsKey("count") ? lng(q.get("count")) : l.size();
                for (long i = o; i < l.size() && i < o + c; i++) a.add(l.get((int) i));
                return a;
            }
            case "GET recommendation-system/tags":
                return list(col("recommendation-tags"));
            case "GET recommendation-system/user-tags":
                need();
                return subs.getOrDefault(str(user.get("id")) + ":" + q.get("entity_name"), new JsonArray());
            case "POST recommendation-system/preferences": {
                need();
                JsonObject r = form(new JsonObject());
                JsonArray t = r.has("tag_ids") ? r.getAsJsonArray("tag_ids") : new JsonArray();
                subs.put(str(user.get("id")) + ":" + f.get("entity_name"), t);
                return obj("entity_name", f.get("entity_name"), "tag_ids", t);
            }
            case "GET shop/organizations":
                return list(col("shop-organizations"));
            case "GET shop/organizations/kitchens":
                return list(col("kitchens"));
            case "GET shop/organizations/#":
                return byId("shop-organizations", id.get(0));
            case "GET shop/products/categories":
                return list(col("product-categories"));
            case "GET shop/organizations/#/products/categories":
                q.put("delivery_organization_id", id.get(0));
                return list(col("product-categories"));
            case "GET shop/organizations/#/products/by-category/#":
                q.put("organization_id", id.get(0));
                q.put("category_id", id.get(1));
                return list(col("products"));
            case "GET shop/products/#":
                return byId("products", id.get(0));
            case "GET shop/currencies":
                return list(col("currencies"));
            case "POST shop/cart":
                cart().clear();
                for (JsonElement e : js.getAsJsonArray("cart")) item(str(e.getAsJsonObject().get("product_id")), lng(str(e.getAsJsonObject().get("count"))));
                return cartJson();
            case "PUT shop/cart/item":
                item(q.get("product_id"), lng(q.get("count")));
                return cartJson();
            case "DELETE shop/cart/item":
                item(q.get("product_id"), cart().getOrDefault(q.get("product_id"), 0L) - lng(q.get("count")));
                return cartJson();
            case "POST shop/order": {
                Map<String, Long> c = cart();
                if (c.isEmpty()) throw new Err(400, "Cart is empty");
                JsonObject o = obj("user_id", user.get("id"));
                for (String k : new String[]{"customer_name", "customer_phone", "customer_address", "customer_delivery_comment"}) set(o, k, js.get(k));
                JsonArray ps = new JsonArray();
                BigDecimal t = null;
                for (Map.Entry<String, Long> e : c.entrySet()) {
                    JsonElement pr = byId("products", e.getKey()).get("price");
                    if (pr != null && pr.isJsonNull()) pr = null;
                    if (pr != null) t = (t == null ? BigDecimal.ZERO : t).add(new BigDecimal(str(pr)).multiply(BigDecimal.valueOf(e.getValue())));
                    ps.add(obj("product_id", n(e.getKey()), "count", e.getValue(), "price", pr));
                }
                c.clear();
                return add("orders", set(o, "products", ps, "total", t));
            }
            case "POST /api/v1auth/auth": {
                String net = f.get("social_network_id"), ph = f.get("phone"), code = f.get("code"), tok = f.get("social_token");
                if ("4".equals(net) && ph != null) {
                    if (code == null) {
                        String c = String.format("%04d", RND.nextInt(10000));
                        codes.put(ph, c);
                        System.out.println("SMS code for " + ph + ": " + c);
                        return obj("phone", ph);
                    }
                    if (!code.equals(codes.get(ph))) throw new Err(403, "Wrong code");
                    codes.remove(ph);
                    return login(4, ph);
                }
                if (!Arrays.asList("1", "2", "3").contains(net) || tok == null || tok.isEmpty() || tok.equals("null")) throw new Err(400, "Bad social login");
                return login(Integer.parseInt(net), tok);
            }
            case "PUT /api/v1auth/auth":
                need();
                set(user, "first_name", f.get("first_name"), "last_name", f.get("last_name"), "updated_at", now());
            case "GET /api/v1auth/auth":
                need();
                return obj("first_name", user.get("first_name"), "last_name", user.get("last_name"));
            default:
                throw new Err(404, "Not found: " + m + " " + path);
        }
    }

    // one list rule set for all list paths: filters, deleted, start_with, sort
    static List<JsonObject> find(List<JsonObject> recs, Map<String, String> p) {
        String sort = p.containsKey("sort") ? p.get("sort") : "id", sf = sort.replaceFirst("^-", "");
        int dir = sort.startsWith("-") ? -1 : 1;
        List<JsonObject> l = new ArrayList<>();
        for (JsonObject r : recs) {
            boolean ok = ("0".equals(p.get("not_deleted")) || !del(r)) && match(r.get(sf), p.get("start_with"));
            for (Map.Entry<String, String> e : p.entrySet()) {
                String k = e.getKey();
                if (!SKIP.contains(k) && !k.startsWith("entities") && !(k.equals("status") && e.getValue().equals("all"))) ok &= match(r.get(k), e.getValue());
            }
            if (ok) l.add(r);
        }
        l.sort((a, b) -> dir * cmp(a.get(sf), b.get(sf)));
        return l;
    }

    static JsonArray list(List<JsonObject> recs) {
        return page(find(recs, q));
    }

    static JsonArray page(List<JsonObject> l) {
        int t = l.size(), per = (int) lng(q.getOrDefault("per-page", "20")), pages = per > 0 ? Math.max(1, (t + per - 1) / per) : 1;
        int pg = (int) Math.max(1, Math.min(pages, lng(q.getOrDefault("page", "1")))), from = per > 0 ? (pg - 1) * per : 0;
        Headers h = x.getResponseHeaders();
        h.set("X-Pagination-Current-Page", "" + pg);
        h.set("X-Pagination-Page-Count", "" + pages);
        h.set("X-Pagination-Per-Page", "" + (per > 0 ? per : t));
        h.set("X-Pagination-Total-Count", "" + t);
        boolean au = String.valueOf(q.get("append_columns")).contains("author");
        JsonArray a = new JsonArray();
        for (int i = from; i < t && (per <= 0 || i < from + per); i++) {
            JsonObject o = l.get(i);
            if (au) {
                o = o.deepCopy();
                String name = "";
                for (JsonObject u : col("users"))
                    if (str(u.get("id")).equals(str(o.get("author_id")))) name = (str(u.get("first_name")) + " " + str(u.get("last_name"))).trim();
                o.addProperty("author", name);
            }
            a.add(o);
        }
        return a;
    }

    static boolean match(JsonElement e, String v) {
        if (v == null) return true;
        if (e != null && e.isJsonArray()) {
            for (JsonElement a : e.getAsJsonArray()) if (match(a, v)) return true;
            return false;
        }
        if (v.startsWith("gt:")) return num(e) > Double.parseDouble(v.substring(3));
        if (v.startsWith("lt:")) return num(e) < Double.parseDouble(v.substring(3));
        return str(e).equals(v);
    }

    static int cmp(JsonElement a, JsonElement b) {
        double u = num(a), v = num(b);
        return Double.isNaN(u) || Double.isNaN(v) ? str(a).compareTo(str(b)) : Double.compare(u, v);
    }

    static JsonObject vote(String c, int mode) {
        need();
        JsonObject r = byId(c, id.get(0));
        String k = c + id.get(0) + ":", me = k + str(user.get("id"));
        boolean on = mode == 2 ? !votes.contains(me) : mode == 1;
        if (on) votes.add(me);
        else votes.remove(me);
        int n = 0;
        for (String v : votes) if (v.startsWith(k)) n++;
        set(r, "likes", n, "updated_at", now());
        return obj("id", r.get("id"), "likes", n, "liked", on ? 1 : 0);
    }

    static JsonObject login(int net, String acc) {
        JsonObject u = null;
        for (JsonObject r : col("users")) if (str(r.get("network")).equals("" + net) && str(r.get("account")).equals(acc)) u = r;
        if (u == null) u = add("users", obj("token", UUID.randomUUID().toString(), "network", net, "account", acc, "first_name", "", "last_name", ""));
        return obj("user_id", str(u.get("id")), "token", u.get("token"), "social_network_id", net);
    }

    static Map<String, Long> cart() {
        need();
        return carts.computeIfAbsent(str(user.get("id")), k -> new LinkedHashMap<>());
    }

    static void item(String p, long c) {
        byId("products", p);
        if (c > 0) cart().put(p, c);
        else cart().remove(p);
    }

    static JsonObject cartJson() {
        JsonArray a = new JsonArray();
        for (Map.Entry<String, Long> e : cart().entrySet()) a.add(obj("product_id", n(e.getKey()), "count", e.getValue()));
        return obj("cart", a);
    }

    // request form fields into r: tags[i]/tag_ids[i] as number arrays, NUMS as numbers, others as strings
    static JsonObject form(JsonObject r) {
        for (Map.Entry<String, String> e : f.entrySet()) {
            String k = e.getKey(), v = e.getValue(), a = k.replaceAll("\\[\\d+\\]$", "");
            if (a.equals("tags") || a.equals("tag_ids")) {
                if (!r.has(a)) r.add(a, new JsonArray());
                r.getAsJsonArray(a).add(n(v));
            } else r.add(k, NUMS.contains(k) ? n(v) : new JsonPrimitive(v));
        }
        if (pics.size() > 0 || !r.has("pictures")) r.add("pictures", pics);
        return r;
    }

    static void need() {
        if (user == null) throw new Err(401, "Login required");
    }

    static List<JsonObject> col(String c) {
        return db.computeIfAbsent(c, k -> new ArrayList<>());
    }

    static JsonObject byId(String c, String i) {
        for (JsonObject r : col(c)) if (str(r.get("id")).equals(i)) return r;
        throw new Err(404, "No " + c + " record " + i);
    }

    static JsonObject add(String c, JsonObject r) {
        long max = 0;
        for (JsonObject o : col(c)) max = Math.max(max, lng(str(o.get("id"))));
        col(c).add(set(r, "id", max + 1, "updated_at", now()));
        return r;
    }

    static JsonObject set(JsonObject r, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) r.add((String) kv[i], G.toJsonTree(kv[i + 1]));
        return r;
    }

    static JsonObject obj(Object... kv) {
        return set(new JsonObject(), kv);
    }

    static Map<String, String> m(String... kv) {
        Map<String, String> r = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) r.put(kv[i], kv[i + 1]);
        return r;
    }

    static Map<String, String> parse(String s) throws IOException {
        Map<String, String> r = new LinkedHashMap<>();
        if (s != null) for (String p : s.split("&")) {
            int i = p.indexOf('=');
            if (!p.isEmpty()) r.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
        }
        return r;
    }

    static String attr(String h, String k) {
        Matcher mt = Pattern.compile("\\b" + k + "=\"([^\"]*)\"").matcher(h);
        return mt.find() ? mt.group(1) : null;
    }

    static String u(String iso) {
        return new String(iso.getBytes(ISO), U8);
    }

    static boolean del(JsonObject r) {
        return "1".equals(str(r.get("deleted")));
    }

    static String str(JsonElement e) {
        return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static double num(JsonElement e) {
        try { return Double.parseDouble(str(e)); } catch (NumberFormatException ex) { return Double.NaN; }
    }

    static long lng(String s) {
        try { return Long.parseLong(s.trim()); } catch (Exception e) { return 0; }
    }

    static JsonPrimitive n(String v) {
        try { return new JsonPrimitive(Long.parseLong(v.trim())); } catch (NumberFormatException e) { return new JsonPrimitive(v); }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
