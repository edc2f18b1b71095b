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

/**
 * Stand-in for the app's API server, which can't be had here: records in memory from a JSON
 * file, served over HTTPS behind a CONNECT relay. See README.md for how to run it.
 */
public class ApiServer {

    static final Object LOCK = new Object();
    static final Gson GSON = new Gson();
    static final Charset ISO_8859_1 = StandardCharsets.ISO_8859_1;
    static final Charset UTF_8 = StandardCharsets.UTF_8;
    /** Query fields that steer a list rather than filter it. */
    static final Set<String> LIST_OPTIONS = new HashSet<>(Arrays.asList("sort", "per-page", "page", "expand", "append_columns", "start_with",
            "not_deleted", "_lang", "user_owns", "count", "offset", "promoted_days", "general_days", "max_promoted", "max_general"));
    /** Form fields kept as numbers. */
    static final Set<String> NUMBER_FIELDS = new HashSet<>(Arrays.asList("is_anonymous", "like", "parent_id", "share_count", "count", "product_id"));
    static final int UNLIKE = 0;
    static final int LIKE = 1;
    static final int TOGGLE_LIKE = 2;
    static final Random RANDOM = new Random();
    static boolean started;
    /** The records by collection name. */
    static Map<String, List<JsonObject>> collections;
    /** Sign-in codes by phone number. */
    static Map<String, String> phoneCodes;
    /** Each user's cart: product id to count, by user id. */
    static Map<String, Map<String, Long>> carts;
    /** Likes as collection, record id, ":" and user id. */
    static Set<String> likes;
    /** Tag ids followed, by user id, ":" and entity name. */
    static Map<String, JsonArray> followedTags;

    // The request being handled, all guarded by LOCK.
    static HttpExchange exchange;
    static Map<String, String> query;
    static Map<String, String> formFields;
    static JsonArray pictures;
    static JsonObject requestJson;
    static JsonObject user;
    static List<String> pathIds;

    /** An error answer: its HTTP status and message. */
    static class ApiError extends RuntimeException {
        final int status;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Runs the server: the port, then the records' JSON file. */
    public static void main(String[] args) throws Exception {
        String recordsJson = "{}";
        if (args.length > 1) {
            recordsJson = new String(Files.readAllBytes(Paths.get(args[1])), UTF_8);
        }
        start(Integer.parseInt(args[0]), recordsJson);
        System.out.println("API stand-in on port " + args[0]);
        Thread.currentThread().join();
    }

    /** Replaces the records with those of recordsJson; the first call starts serving on the port. */
    public static synchronized void start(int port, String recordsJson) {
        synchronized (LOCK) {
            collections = new HashMap<>();
            phoneCodes = new HashMap<>();
            carts = new HashMap<>();
            likes = new HashSet<>();
            followedTags = new HashMap<>();
            if (recordsJson != null && !recordsJson.trim().isEmpty()) {
                JsonObject records = JsonParser.parseString(recordsJson).getAsJsonObject();
                for (Map.Entry<String, JsonElement> collection : records.entrySet()) {
                    for (JsonElement record : collection.getValue().getAsJsonArray()) {
                        records(collection.getKey()).add(record.getAsJsonObject());
                    }
                }
            }
        }
        if (started) {
            return;
        }
        started = true;
        try {
            ServerSocket relay;
            try {
                relay = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
            } catch (BindException e) {
                System.err.println("API stand-in: port " + port + " is taken, the server there answers");
                return;
            }
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/stub.p12"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, password);
            SSLContext tls;
            try {
                Provider conscrypt = (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
                tls = SSLContext.getInstance("TLS", conscrypt);
            } catch (ClassNotFoundException e) {
                tls = SSLContext.getInstance("TLS");
            }
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", ApiServer::handle);
            server.setExecutor(ApiServer::daemon);
            // from a daemon thread, so its threads are daemons too
            daemon(server::start).join();
            int httpsPort = server.getAddress().getPort();
            daemon(() -> {
                while (true) {
                    try {
                        Socket client = relay.accept();
                        daemon(() -> tunnel(client, httpsPort));
                    } catch (IOException e) {
                        // the next client is served
                    }
                }
            });
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs the task in a new daemon thread. */
    static Thread daemon(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /** Answers a CONNECT request, then relays bytes to and from the HTTPS server. */
    static void tunnel(Socket client, int httpsPort) {
        try {
            InputStream in = client.getInputStream();
            // skips the request's head, up to "\r\n\r\n"
            int lastBytes = 0;
            while (lastBytes != 0x0D0A0D0A) {
                int read = in.read();
                if (read < 0) {
                    break;
                }
                lastBytes = (lastBytes << 8) | read;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
            Socket server = new Socket("127.0.0.1", httpsPort);
            daemon(() -> pipe(client, server));
            pipe(server, client);
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException closeError) {
                // already closed
            }
        }
    }

    /** Copies bytes from one socket to the other until either closes. */
    static void pipe(Socket from, Socket to) {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = from.getInputStream().read(buffer)) > 0) {
                to.getOutputStream().write(buffer, 0, count);
            }
        } catch (IOException e) {
            // a side closed
        }
        try {
            from.close();
            to.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** Answers one request with the JSON of its route, or an error. */
    static void handle(HttpExchange httpExchange) throws IOException {
        int status = 200;
        JsonElement answer;
        synchronized (LOCK) {
            try {
                exchange = httpExchange;
                answer = route();
            } catch (ApiError e) {
                status = e.status;
                answer = jsonObject("message", e.getMessage());
            } catch (Exception e) {
                status = 500;
                answer = jsonObject("message", String.valueOf(e));
            }
        }
        byte[] bytes = answer.toString().getBytes(UTF_8);
        httpExchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        httpExchange.sendResponseHeaders(status, bytes.length);
        httpExchange.getResponseBody().write(bytes);
        httpExchange.close();
    }

    /** Reads the request and answers its route: the method and path, "#" for each number. */
    static JsonElement route() throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String route = path.startsWith("/api/v1_01/") ? path.substring(11) : path;
        query = parseFields(exchange.getRequestURI().getRawQuery());
        formFields = new LinkedHashMap<>();
        pictures = new JsonArray();
        requestJson = new JsonObject();
        user = null;
        pathIds = new ArrayList<>();
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        if (contentType.contains("multipart/")) {
            String boundary = contentType.replaceAll("(?s).*boundary=\"?([^\";]+).*", "$1");
            for (String part : body.split(Pattern.quote("--" + boundary))) {
                int headEnd = part.indexOf("\r\n\r\n");
                if (headEnd < 0) {
                    continue;
                }
                String head = utf8(part.substring(0, headEnd));
                String value = part.substring(headEnd + 4);
                String fileName = headerAttribute(head, "filename");
                String name = headerAttribute(head, "name");
                if (value.endsWith("\r\n")) {
                    value = value.substring(0, value.length() - 2);
                }
                if (fileName != null) {
                    pictures.add(fileName);
                } else if (name != null) {
                    formFields.put(name, utf8(value));
                }
            }
        } else if (contentType.contains("json")) {
            if (!body.trim().isEmpty()) {
                requestJson = JsonParser.parseString(utf8(body)).getAsJsonObject();
            }
        } else {
            formFields = parseFields(utf8(body));
        }
        Headers headers = exchange.getRequestHeaders();
        String userId = headers.getFirst("X-Moygorod-User-Id");
        String userToken = headers.getFirst("X-Moygorod-User-Token");
        if (userId != null || userToken != null) {
            user = userById(userId);
            if (user == null || !text(user.get("token")).equals(userToken)) {
                throw new ApiError(401, "Unknown user or token");
            }
        }
        String[] segments = route.split("/");
        StringBuilder routeKey = new StringBuilder(method);
        for (int i = 0; i < segments.length; i++) {
            boolean isId = segments[i].matches("\\d+");
            if (isId) {
                pathIds.add(segments[i]);
            }
            routeKey.append(i == 0 ? " " : "/");
            routeKey.append(isId ? "#" : segments[i]);
        }
        // the deleted records of a collection
        if (method.equals("GET") && segments.length == 2 && segments[1].equals("deleted")) {
            List<JsonObject> deleted = new ArrayList<>();
            for (JsonObject record : records(segments[0])) {
                if (isDeleted(record)) {
                    deleted.add(record);
                }
            }
            query.put("not_deleted", "0");
            return list(deleted);
        }
        switch (routeKey.toString()) {
            // Counts of records updated and deleted since a time.
            case "GET entities/count-newest":
            case "GET entities/count-enhanced": {
                JsonArray counts = new JsonArray();
                for (int i = 0; query.containsKey("entities[" + i + "][name]"); i++) {
                    String name = query.get("entities[" + i + "][name]");
                    long since = toLong(query.get("entities[" + i + "][updated_at]"));
                    long updated = 0;
                    long deleted = 0;
                    for (JsonObject record : records(name)) {
                        if (number(record.get("updated_at")) > since) {
                            if (isDeleted(record)) {
                                deleted++;
                            } else {
                                updated++;
                            }
                        }
                    }
                    if (routeKey.toString().endsWith("newest")) {
                        counts.add(jsonObject("name", name, "count", updated));
                    } else {
                        counts.add(jsonObject("name", name, "updated", updated, "deleted", deleted));
                    }
                }
                return counts;
            }
            // The newest app version.
            case "GET applications/version": {
                List<JsonObject> versions = filterAndSort(records("versions"), fields("sort", "-version_number"));
                if (versions.isEmpty()) {
                    throw new ApiError(404, "No version");
                }
                JsonObject newest = versions.get(0);
                return jsonObject("version_number", newest.get("version_number"), "version_name", newest.get("version_name"));
            }
            // Bug reports and requests for new records.
            case "POST application-bugs":
            case "POST events":
            case "POST actions":
            case "POST news":
            case "POST organizations": {
                JsonObject record = copyFormFields(new JsonObject());
                if (user != null) {
                    setFields(record, "user_id", user.get("id"));
                }
                return addRecord(segments[0], record);
            }
            // User posts.
            case "GET application-post-tags":
                return list(records("application-post-tags"));
            case "GET applications/posts":
                return list(records("posts"));
            case "GET applications/posts/#":
                return findById("posts", pathIds.get(0));
            case "POST applications/posts": {
                requireUser();
                JsonObject post = copyFormFields(new JsonObject());
                setFields(post, "status", "published", "author_id", user.get("id"), "likes", 0, "shares", 0);
                return addRecord("posts", post);
            }
            case "POST applications/posts/#/shared": {
                requireUser();
                JsonObject post = findById("posts", pathIds.get(0));
                return setFields(post, "shares", toLong(text(post.get("shares"))) + 1, "updated_at", now());
            }
            // Comments of a post or of the user.
            case "GET applications_posts/#/comments":
                if ("1".equals(query.get("user_owns"))) {
                    requireUser();
                    query.put("author_id", text(user.get("id")));
                } else {
                    query.put("post_id", pathIds.get(0));
                }
                return list(records("comments"));
            case "POST applications_posts/#/comments": {
                requireUser();
                findById("posts", pathIds.get(0));
                JsonObject comment = copyFormFields(new JsonObject());
                setFields(comment, "status", "published", "post_id", numberOrText(pathIds.get(0)), "author_id", user.get("id"), "likes", 0);
                return addRecord("comments", comment);
            }
            case "PUT applications_posts/#/comments/#":
            case "DELETE applications_posts/#/comments/#": {
                requireUser();
                JsonObject comment = findById("comments", pathIds.get(1));
                if (!text(comment.get("author_id")).equals(text(user.get("id")))) {
                    throw new ApiError(403, "Not your comment");
                }
                if (method.equals("PUT")) {
                    copyFormFields(comment);
                } else {
                    setFields(comment, "deleted", 1);
                }
                return setFields(comment, "updated_at", now());
            }
            case "GET comments/#":
                return findById("comments", pathIds.get(0));
            // Likes of posts and comments.
            case "POST application-post-votes/#":
                return vote("posts", "0".equals(formFields.get("like")) ? UNLIKE : LIKE);
            case "DELETE application-post-votes/#":
                return vote("posts", UNLIKE);
            case "POST application-post-votes-toggle/#":
                return vote("posts", TOGGLE_LIKE);
            case "POST comment-votes/#":
                return vote("comments", "0".equals(formFields.get("like")) ? UNLIKE : LIKE);
            case "POST comment-votes-toggle/#":
                return vote("comments", TOGGLE_LIKE);
            // News: promoted then general, and by tag.
            case "GET news/promoted": {
                List<JsonObject> news = new ArrayList<>();
                for (int promoted = 1; promoted >= 0; promoted--) {
                    String kind = promoted == 1 ? "promoted" : "general";
                    long since = now() - toLong(query.get(kind + "_days")) * 86400 - 1;
                    Map<String, String> filters = fields("sort", query.get("sort"), "not_deleted", query.get("not_deleted"),
                            "promoted", "" + promoted, "date", "gt:" + since);
                    List<JsonObject> found = filterAndSort(records("news"), filters);
                    long kept = Math.max(0, Math.min(found.size(), toLong(query.get("max_" + kind))));
                    news.addAll(found.subList(0, (int) kept));
                }
                return page(news);
            }
            case "GET news/by-tag": {
                Map<String, String> filters = fields("sort", "-date", "not_deleted", query.get("not_deleted"), "tags", query.get("tag_id"));
                List<JsonObject> found = filterAndSort(records("news"), filters);
                long offset = toLong(query.get("offset"));
                long limit = query.containsKey("count") ? toLong(query.get("count")) : found.size();
                JsonArray news = new JsonArray();
                for (long i = offset; i < found.size() && i < offset + limit; i++) {
                    news.add(found.get((int) i));
                }
                return news;
            }
            // Recommendation tags and the user's choice.
            case "GET recommendation-system/tags":
                return list(records("recommendation-tags"));
            case "GET recommendation-system/user-tags":
                requireUser();
                return followedTags.getOrDefault(text(user.get("id")) + ":" + query.get("entity_name"), new JsonArray());
            case "POST recommendation-system/preferences": {
                requireUser();
                JsonObject preferences = copyFormFields(new JsonObject());
                JsonArray tagIds = preferences.has("tag_ids") ? preferences.getAsJsonArray("tag_ids") : new JsonArray();
                followedTags.put(text(user.get("id")) + ":" + formFields.get("entity_name"), tagIds);
                return jsonObject("entity_name", formFields.get("entity_name"), "tag_ids", tagIds);
            }
            // Shop catalogue.
            case "GET shop/organizations":
                return list(records("shop-organizations"));
            case "GET shop/organizations/kitchens":
                return list(records("kitchens"));
            case "GET shop/organizations/#":
                return findById("shop-organizations", pathIds.get(0));
            case "GET shop/products/categories":
                return list(records("product-categories"));
            case "GET shop/organizations/#/products/categories":
                query.put("delivery_organization_id", pathIds.get(0));
                return list(records("product-categories"));
            case "GET shop/organizations/#/products/by-category/#":
                query.put("organization_id", pathIds.get(0));
                query.put("category_id", pathIds.get(1));
                return list(records("products"));
            case "GET shop/products/#":
                return findById("products", pathIds.get(0));
            case "GET shop/currencies":
                return list(records("currencies"));
            // The user's cart; a refused post leaves it as it was.
            case "POST shop/cart": {
                Map<String, Long> cart = cart();
                Map<String, Long> newCart = new LinkedHashMap<>();
                for (JsonElement element : requestJson.getAsJsonArray("cart")) {
                    JsonObject item = element.getAsJsonObject();
                    setCartItem(newCart, text(item.get("product_id")), toLong(text(item.get("count"))));
                }
                cart.clear();
                cart.putAll(newCart);
                return cartJson();
            }
            case "PUT shop/cart/item":
                setCartItem(cart(), query.get("product_id"), toLong(query.get("count")));
                return cartJson();
            case "DELETE shop/cart/item": {
                long count = cart().getOrDefault(query.get("product_id"), 0L) - toLong(query.get("count"));
                setCartItem(cart(), query.get("product_id"), count);
                return cartJson();
            }
            // An order of the cart, which it empties.
            case "POST shop/order": {
                Map<String, Long> cart = cart();
                if (cart.isEmpty()) {
                    throw new ApiError(400, "Cart is empty");
                }
                JsonObject order = jsonObject("user_id", user.get("id"));
                for (String field : new String[]{"customer_name", "customer_phone", "customer_address", "customer_delivery_comment"}) {
                    setFields(order, field, requestJson.get(field));
                }
                JsonArray products = new JsonArray();
                BigDecimal total = null;
                for (Map.Entry<String, Long> item : cart.entrySet()) {
                    JsonElement price = findById("products", item.getKey()).get("price");
                    if (price != null && price.isJsonNull()) {
                        price = null;
                    }
                    if (price != null) {
                        BigDecimal itemTotal = new BigDecimal(text(price)).multiply(BigDecimal.valueOf(item.getValue()));
                        if (total == null) {
                            total = BigDecimal.ZERO;
                        }
                        total = total.add(itemTotal);
                    }
                    products.add(jsonObject("product_id", numberOrText(item.getKey()), "count", item.getValue(), "price", price));
                }
                cart.clear();
                return addRecord("orders", setFields(order, "products", products, "total", total));
            }
            // Sign-in by network token (1-3) or phone code (4, printed for SMS); the user's name.
            case "POST /api/v1auth/auth": {
                String network = formFields.get("social_network_id");
                String phone = formFields.get("phone");
                String code = formFields.get("code");
                String socialToken = formFields.get("social_token");
                JsonObject baseUser = userById(formFields.get("base_user_id"));
                if ("4".equals(network) && phone != null) {
                    if (phone.isEmpty()) {
                        throw new ApiError(400, "No phone number");
                    }
                    if (code == null) {
                        String newCode = String.format("%04d", RANDOM.nextInt(10000));
                        phoneCodes.put(phone, newCode);
                        System.out.println("SMS code for " + phone + ": " + newCode);
                        return jsonObject("phone", phone);
                    }
                    if (!code.equals(phoneCodes.get(phone))) {
                        throw new ApiError(403, "Wrong code");
                    }
                    phoneCodes.remove(phone);
                    return login(4, phone, baseUser);
                }
                boolean knownNetwork = Arrays.asList("1", "2", "3").contains(network);
                if (!knownNetwork || socialToken == null || socialToken.isEmpty() || socialToken.equals("null")) {
                    throw new ApiError(400, "Bad social login");
                }
                return login(Integer.parseInt(network), socialToken, baseUser);
            }
            case "PUT /api/v1auth/auth":
                requireUser();
                setFields(user, "first_name", formFields.get("first_name"), "last_name", formFields.get("last_name"), "updated_at", now());
                return jsonObject("first_name", user.get("first_name"), "last_name", user.get("last_name"));
            case "GET /api/v1auth/auth":
                requireUser();
                return jsonObject("first_name", user.get("first_name"), "last_name", user.get("last_name"));
            default:
                throw new ApiError(404, "Not found: " + method + " " + path);
        }
    }

    /** The records that pass the filters, sorted by the sort field ("-" descending). */
    static List<JsonObject> filterAndSort(List<JsonObject> records, Map<String, String> filters) {
        String sort = filters.containsKey("sort") ? filters.get("sort") : "id";
        String sortField = sort.replaceFirst("^-", "");
        int direction = sort.startsWith("-") ? -1 : 1;
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject record : records) {
            boolean shown = "0".equals(filters.get("not_deleted")) || !isDeleted(record);
            boolean passes = shown && matches(record.get(sortField), filters.get("start_with"));
            for (Map.Entry<String, String> filter : filters.entrySet()) {
                String field = filter.getKey();
                boolean anyStatus = field.equals("status") && filter.getValue().equals("all");
                if (!LIST_OPTIONS.contains(field) && !field.startsWith("entities") && !anyStatus) {
                    passes &= matches(record.get(field), filter.getValue());
                }
            }
            if (passes) {
                found.add(record);
            }
        }
        found.sort((first, second) -> direction * compareValues(first.get(sortField), second.get(sortField)));
        return found;
    }

    /** A page of the records that pass the query. */
    static JsonArray list(List<JsonObject> records) {
        return page(filterAndSort(records, query));
    }

    /** A page of the records, with the pagination headers and, if asked, authors' names. */
    static JsonArray page(List<JsonObject> records) {
        int total = records.size();
        int perPage = (int) toLong(query.getOrDefault("per-page", "20"));
        int pageCount = perPage > 0 ? Math.max(1, (total + perPage - 1) / perPage) : 1;
        int page = (int) Math.max(1, Math.min(pageCount, toLong(query.getOrDefault("page", "1"))));
        int from = perPage > 0 ? (page - 1) * perPage : 0;
        int to = perPage > 0 ? Math.min(total, from + perPage) : total;
        Headers headers = exchange.getResponseHeaders();
        headers.set("X-Pagination-Current-Page", "" + page);
        headers.set("X-Pagination-Page-Count", "" + pageCount);
        headers.set("X-Pagination-Per-Page", "" + (perPage > 0 ? perPage : total));
        headers.set("X-Pagination-Total-Count", "" + total);
        boolean withAuthor = String.valueOf(query.get("append_columns")).contains("author");
        JsonArray pageRecords = new JsonArray();
        for (int i = from; i < to; i++) {
            JsonObject record = records.get(i);
            if (withAuthor) {
                record = record.deepCopy();
                String author = "";
                JsonObject authorUser = userById(text(record.get("author_id")));
                if (authorUser != null && !"1".equals(text(record.get("is_anonymous")))) {
                    author = (text(authorUser.get("first_name")) + " " + text(authorUser.get("last_name"))).trim();
                }
                record.addProperty("author", author);
            }
            pageRecords.add(record);
        }
        return pageRecords;
    }

    /** Whether a value (or an array's item) matches a filter: equal text, "gt:" or "lt:" a number. */
    static boolean matches(JsonElement value, String filter) {
        if (filter == null) {
            return true;
        }
        if (value != null && value.isJsonArray()) {
            for (JsonElement item : value.getAsJsonArray()) {
                if (matches(item, filter)) {
                    return true;
                }
            }
            return false;
        }
        if (filter.startsWith("gt:")) {
            return number(value) > Double.parseDouble(filter.substring(3));
        }
        if (filter.startsWith("lt:")) {
            return number(value) < Double.parseDouble(filter.substring(3));
        }
        return text(value).equals(filter);
    }

    /** Compares values as numbers, else as text. */
    static int compareValues(JsonElement first, JsonElement second) {
        double firstNumber = number(first);
        double secondNumber = number(second);
        if (Double.isNaN(firstNumber) || Double.isNaN(secondNumber)) {
            return text(first).compareTo(text(second));
        }
        return Double.compare(firstNumber, secondNumber);
    }

    /** Sets the user's like of the path's record; answers its like count. */
    static JsonObject vote(String collection, int mode) {
        requireUser();
        JsonObject record = findById(collection, pathIds.get(0));
        String recordKey = collection + pathIds.get(0) + ":";
        String userLike = recordKey + text(user.get("id"));
        boolean liked = mode == TOGGLE_LIKE ? !likes.contains(userLike) : mode == LIKE;
        if (liked) {
            likes.add(userLike);
        } else {
            likes.remove(userLike);
        }
        int count = 0;
        for (String like : likes) {
            if (like.startsWith(recordKey)) {
                count++;
            }
        }
        setFields(record, "likes", count, "updated_at", now());
        return jsonObject("id", record.get("id"), "likes", count, "liked", liked ? 1 : 0);
    }

    /**
     * Answers the user id and token for a network account (4: a phone): a known base user, to
     * which a new account is joined; else the account's user, or a new one.
     */
    static JsonObject login(int network, String account, JsonObject baseUser) {
        JsonObject accountUser = null;
        for (JsonObject record : records("users")) {
            if (holdsAccount(record, network, account)) {
                accountUser = record;
            }
        }
        JsonObject signedIn = baseUser != null ? baseUser : accountUser;
        if (baseUser != null && accountUser == null) {
            if (!baseUser.has("linked_accounts")) {
                baseUser.add("linked_accounts", new JsonArray());
            }
            baseUser.getAsJsonArray("linked_accounts").add(jsonObject("network", network, "account", account));
        }
        if (signedIn == null) {
            String token = UUID.randomUUID().toString();
            signedIn = addRecord("users", jsonObject("token", token, "network", network, "account", account, "first_name", "", "last_name", ""));
        }
        return jsonObject("user_id", text(signedIn.get("id")), "token", signedIn.get("token"), "social_network_id", network);
    }

    /** Whether the user holds the account: its own or one in linked_accounts. */
    static boolean holdsAccount(JsonObject userRecord, int network, String account) {
        JsonArray accounts = new JsonArray();
        accounts.add(userRecord);
        if (userRecord.has("linked_accounts")) {
            accounts.addAll(userRecord.getAsJsonArray("linked_accounts"));
        }
        for (JsonElement element : accounts) {
            JsonObject held = element.getAsJsonObject();
            if (text(held.get("network")).equals("" + network) && text(held.get("account")).equals(account)) {
                return true;
            }
        }
        return false;
    }

    /** The user of this id, or null for none. */
    static JsonObject userById(String userId) {
        for (JsonObject record : records("users")) {
            if (text(record.get("id")).equals(userId)) {
                return record;
            }
        }
        return null;
    }

    /** The signed-in user's cart. */
    static Map<String, Long> cart() {
        requireUser();
        return carts.computeIfAbsent(text(user.get("id")), userId -> new LinkedHashMap<>());
    }

    /** Sets a known product's count in the cart; 0 or less takes it out. */
    static void setCartItem(Map<String, Long> cart, String productId, long count) {
        findById("products", productId);
        if (count > 0) {
            cart.put(productId, count);
        } else {
            cart.remove(productId);
        }
    }

    /** The signed-in user's cart as JSON. */
    static JsonObject cartJson() {
        JsonArray items = new JsonArray();
        for (Map.Entry<String, Long> item : cart().entrySet()) {
            items.add(jsonObject("product_id", numberOrText(item.getKey()), "count", item.getValue()));
        }
        return jsonObject("cart", items);
    }

    /** Copies the form fields and pictures' names into the record; tags[i] as number arrays. */
    static JsonObject copyFormFields(JsonObject record) {
        for (Map.Entry<String, String> field : formFields.entrySet()) {
            String name = field.getKey();
            String value = field.getValue();
            String arrayName = name.replaceAll("\\[\\d+\\]$", "");
            if (arrayName.equals("tags") || arrayName.equals("tag_ids")) {
                if (!record.has(arrayName)) {
                    record.add(arrayName, new JsonArray());
                }
                record.getAsJsonArray(arrayName).add(numberOrText(value));
            } else if (NUMBER_FIELDS.contains(name)) {
                record.add(name, numberOrText(value));
            } else {
                record.addProperty(name, value);
            }
        }
        if (pictures.size() > 0 || !record.has("pictures")) {
            record.add("pictures", pictures);
        }
        return record;
    }

    /** Refuses (401) a request without a user. */
    static void requireUser() {
        if (user == null) {
            throw new ApiError(401, "Login required");
        }
    }

    /** The records of a collection, empty for a new one. */
    static List<JsonObject> records(String collection) {
        return collections.computeIfAbsent(collection, name -> new ArrayList<>());
    }

    /** The collection's record of this id; 404 when there is none. */
    static JsonObject findById(String collection, String id) {
        for (JsonObject record : records(collection)) {
            if (text(record.get("id")).equals(id)) {
                return record;
            }
        }
        throw new ApiError(404, "No " + collection + " record " + id);
    }

    /** Adds the record with the next id. */
    static JsonObject addRecord(String collection, JsonObject record) {
        long maxId = 0;
        for (JsonObject other : records(collection)) {
            maxId = Math.max(maxId, toLong(text(other.get("id"))));
        }
        records(collection).add(setFields(record, "id", maxId + 1, "updated_at", now()));
        return record;
    }

    /** Sets name, value pairs in the record, skipping nulls. */
    static JsonObject setFields(JsonObject record, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                record.add((String) namesAndValues[i], GSON.toJsonTree(namesAndValues[i + 1]));
            }
        }
        return record;
    }

    /** A JSON object of name, value pairs, skipping nulls. */
    static JsonObject jsonObject(Object... namesAndValues) {
        return setFields(new JsonObject(), namesAndValues);
    }

    /** A map of name, value pairs, skipping nulls. */
    static Map<String, String> fields(String... namesAndValues) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                fields.put(namesAndValues[i], namesAndValues[i + 1]);
            }
        }
        return fields;
    }

    /** The fields of a URL-encoded query or form body. */
    static Map<String, String> parseFields(String encoded) throws IOException {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int equals = pair.indexOf('=');
            String name = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    /** An attribute's quoted value in a multipart head, or null. */
    static String headerAttribute(String head, String attribute) {
        Matcher matcher = Pattern.compile("\\b" + attribute + "=\"([^\"]*)\"").matcher(head);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** Decodes as UTF-8 text read as ISO-8859-1. */
    static String utf8(String isoText) {
        return new String(isoText.getBytes(ISO_8859_1), UTF_8);
    }

    /** Whether the record is marked deleted. */
    static boolean isDeleted(JsonObject record) {
        return "1".equals(text(record.get("deleted")));
    }

    /** A value as text, empty for none. */
    static String text(JsonElement value) {
        if (value == null || value.isJsonNull()) {
            return "";
        }
        return value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    /** A value as a number, NaN when it is not one. */
    static double number(JsonElement value) {
        try {
            return Double.parseDouble(text(value));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Text as a whole number, 0 when it is not one. */
    static long toLong(String text) {
        try {
            return Long.parseLong(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    /** Text as a JSON number if it is one, else as text. */
    static JsonPrimitive numberOrText(String text) {
        try {
            return new JsonPrimitive(Long.parseLong(text.trim()));
        } catch (NumberFormatException e) {
            return new JsonPrimitive(text);
        }
    }

    /** The time in seconds. */
    static long now() {
        return System.currentTimeMillis() / 1000;
    }
}
