// Stand-in for the app's backend (the REST paths of the */api/Rest*.kt classes, relative to
// Fuel's base path). JDK only: run it as
//     java stubs/backend/Backend.java <port> [<data file>]
// It loads its state from the data file (default: data.json beside this file) and writes every
// change back to that file, or, when no file is named, to state.json beside this file, so the
// seed data.json stays as it is. The data file is one JSON object:
//   users[]         {email, play[], stripe[]}: each subscription in the shape the app reads
//                   (SubscriptionPlanInfoInfoResponse) plus purchaseToken and productId
//   servers[]       {serverId, type, countryCode, config}: config is the OpenVPN config text
//   installations[] {type, id, token, email}: tokens handed out, and the e-mail each confirmed
//   pushTokens[], reviewTickets[], supportTickets[], verifications[], refunds[], cancellations[]:
//                   what the app sent, as received, with receivedAt
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class Backend {

    static final String SPAM_PLAN = "spam.guard.monthly.auto";
    static final String PRIVACY_PLAN = "privacy.shield.monthly.auto";
    static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    static final String[] RECORDS = {
        "installations", "pushTokens", "reviewTickets", "supportTickets", "verifications", "refunds", "cancellations"
    };

    final Map<String, Object> state;
    final Path stateFile;

    Backend(Map<String, Object> state, Path stateFile) {
        this.state = state;
        this.stateFile = stateFile;
        list(state, "users");
        list(state, "servers");
        for (String name : RECORDS) list(state, name);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2) {
            System.err.println("usage: java stubs/backend/Backend.java <port> [<data file>]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        Path dataFile;
        Path stateFile;
        if (args.length == 2) {
            dataFile = Paths.get(args[1]);
            stateFile = dataFile;
        } else {
            Path dir = ownFolder();
            dataFile = dir.resolve("data.json");
            stateFile = dir.resolve("state.json");
        }
        Object data = Json.parse(Files.readString(dataFile, StandardCharsets.UTF_8));
        if (!(data instanceof Map)) throw new IllegalArgumentException(dataFile + ": not a JSON object");
        @SuppressWarnings("unchecked")
        Backend backend = new Backend((Map<String, Object>) data, stateFile);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("backend stand-in on http://127.0.0.1:" + port + " data " + dataFile + " state " + stateFile);
    }

    /** The folder of this source file (single-file launch) or of its class. */
    static Path ownFolder() throws Exception {
        String source = System.getProperty("jdk.launcher.sourcefile");
        if (source != null) return Paths.get(source).toAbsolutePath().getParent();
        Path location = Paths.get(Backend.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        return Files.isDirectory(location) ? location : location.getParent();
    }

    // ---- HTTP ----

    static final class HttpError extends Exception {
        final int code;

        HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        int code;
        Object body;
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        try {
            synchronized (this) {
                body = route(method, uri.getPath(), query(uri.getRawQuery()), exchange);
            }
            code = 200;
        } catch (HttpError e) {
            code = e.code;
            body = failure(e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            body = failure(e.toString());
        }
        byte[] bytes = Json.write(body, false).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
        System.out.println(method + " " + uri + " -> " + code);
    }

    Object route(String method, String path, Map<String, String> query, HttpExchange exchange)
            throws HttpError, IOException {
        switch (path) {
            case "/api/v1/auth/token":
                return token(post(method, exchange));
            case "/api/v1/users/push-token":
                return pushToken(post(method, exchange));
            case "/api/v2/users/subscriptions":
                get(method);
                return subscriptions(query, installation(exchange));
            case "/api/v2/users/getUserPlans":
                get(method);
                return userPlans(query, installation(exchange));
            case "/api/v1/users/servers":
                get(method);
                return servers(query);
            case "/api/v1/users/vpn":
                get(method);
                return vpnConfigs(query);
            case "/api/v2/users/sendReviewEmail":
                return ticket(post(method, exchange), "reviewTickets", "feedback", "rating");
            case "/api/v2/users/sendSupportEmail":
                return ticket(post(method, exchange), "supportTickets", "content", null);
            case "/api/v1/in-app-payments/verify-purchases":
                return verifyPurchases(post(method, exchange));
            case "/api/v1/in-app-payments/refund-purchase":
                return refundPurchase(post(method, exchange));
            case "/api/v2/users/cancelStripeSubscriptions":
                return cancelStripe(post(method, exchange));
            default:
                throw new HttpError(404, "no such path: " + path);
        }
    }

    static void get(String method) throws HttpError {
        if (!"GET".equals(method)) throw new HttpError(405, "method not allowed: " + method);
    }

    /** The JSON object a POST carries. */
    @SuppressWarnings("unchecked")
    static Map<String, Object> post(String method, HttpExchange exchange) throws HttpError, IOException {
        if (!"POST".equals(method)) throw new HttpError(405, "method not allowed: " + method);
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object body;
        try {
            body = Json.parse(text);
        } catch (IllegalArgumentException e) {
            throw new HttpError(400, "malformed JSON: " + e.getMessage());
        }
        if (!(body instanceof Map)) throw new HttpError(400, "body is not a JSON object");
        return (Map<String, Object>) body;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> result = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return result;
        for (String part : raw.split("&")) {
            int eq = part.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8);
            result.putIfAbsent(key, value);
        }
        return result;
    }

    /** The installation whose token the request carries as "Authorization: Bearer <token>". */
    Map<String, Object> installation(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        String token = header.substring("Bearer ".length()).trim();
        for (Map<String, Object> installation : objects(state, "installations")) {
            if (token.equals(installation.get("token"))) return installation;
        }
        return null;
    }

    // ---- endpoints ----

    /** One plain token per installation: the same type and id always get the same token. */
    Object token(Map<String, Object> body) throws HttpError, IOException {
        String type = string(body, "type", false);
        String id = string(body, "id", true);
        Map<String, Object> found = null;
        for (Map<String, Object> installation : objects(state, "installations")) {
            if (type.equals(installation.get("type")) && id.equals(installation.get("id"))) found = installation;
        }
        if (found == null) {
            found = new LinkedHashMap<>();
            found.put("type", type);
            found.put("id", id);
            found.put("token", UUID.randomUUID().toString());
            found.put("email", null);
            found.put("receivedAt", now());
            list(state, "installations").add(found);
            save();
        }
        return object("token", found.get("token"));
    }

    Object pushToken(Map<String, Object> body) throws HttpError, IOException {
        string(body, "installationId", true);
        string(body, "token", false);
        record("pushTokens", body);
        return object("status", "success");
    }

    /**
     * The e-mail's state per plan, from its Play and Stripe subscriptions. A request with an
     * installation's token links that installation to the e-mail, for getUserPlans.
     */
    Object subscriptions(Map<String, String> query, Map<String, Object> installation) throws HttpError, IOException {
        String email = email(query.get("email"));
        if (installation != null && !email.equals(installation.get("email"))) {
            installation.put("email", email);
            save();
        }
        Map<String, Object> user = user(email);
        List<Object> plans = new ArrayList<>();
        boolean valid = false;
        if (user != null) {
            for (String[] plan : new String[][]{{SPAM_PLAN, "spam"}, {PRIVACY_PLAN, "privacy"}}) {
                Map<String, Object> best = null;
                for (Map<String, Object> sub : userSubscriptions(user)) {
                    if (covers(sub, plan[1]) && (best == null || rank(sub) < rank(best))) best = sub;
                }
                if (best == null) continue;
                String status = normalStatus(best);
                valid |= !"canceled".equals(status);
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("planId", plan[0]);
                entry.put("status", status);
                entry.put("dueDate", best.get("dueDate"));
                plans.add(entry);
            }
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", valid ? "success" : "failed");
        result.put("subscriptions", plans);
        return result;
    }

    /** The Play or Stripe subscriptions of the e-mail the calling installation confirmed. */
    Object userPlans(Map<String, String> query, Map<String, Object> installation) throws HttpError {
        String source = query.get("source");
        String key;
        if ("play-in-app-payments".equals(source)) key = "play";
        else if ("stripe".equals(source)) key = "stripe";
        else throw new HttpError(400, "source must be play-in-app-payments or stripe");
        if (installation == null) throw new HttpError(401, "no valid token");
        Object email = installation.get("email");
        Map<String, Object> user = email instanceof String ? user((String) email) : null;
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", user == null ? "failed" : "success");
        result.put("subscriptions", user == null ? new ArrayList<>() : new ArrayList<>(list(user, key)));
        return result;
    }

    Object servers(Map<String, String> query) throws HttpError {
        int page = positive(query, "page");
        int limit = positive(query, "limit");
        List<Map<String, Object>> all = objects(state, "servers");
        List<Object> servers = new ArrayList<>();
        long from = (long) (page - 1) * limit;
        for (long i = from; i < Math.min(all.size(), from + limit); i++) {
            Map<String, Object> server = all.get((int) i);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("serverId", server.get("serverId"));
            entry.put("type", server.get("type"));
            entry.put("countryCode", server.get("countryCode"));
            servers.add(entry);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "success");
        result.put("message", "");
        result.put("servers", servers);
        return result;
    }

    /** Every server's OpenVPN config, or with ?serverId= that server's only. */
    Object vpnConfigs(Map<String, String> query) throws HttpError {
        String serverId = query.get("serverId");
        if (serverId != null && serverId.isEmpty()) throw new HttpError(400, "empty serverId");
        List<Object> configs = new ArrayList<>();
        for (Map<String, Object> server : objects(state, "servers")) {
            if (serverId != null && !serverId.equals(server.get("serverId"))) continue;
            Object config = server.get("config");
            if (!(config instanceof String) || ((String) config).isEmpty()) continue;
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("serverId", server.get("serverId"));
            entry.put("countryCode", server.get("countryCode"));
            entry.put("configString", config);
            configs.add(entry);
        }
        if (serverId != null && configs.isEmpty()) throw new HttpError(404, "no config for server " + serverId);
        return object("configs", configs);
    }

    /** A review (feedback and rating) or support (content) ticket, recorded as sent. */
    Object ticket(Map<String, Object> body, String records, String textKey, String ratingKey) throws HttpError, IOException {
        email(string(body, "email", false));
        for (String key : new String[]{"ticketId", "appVersion", "model", "osVersion", "operatingSystem"}) {
            string(body, key, true);
        }
        string(body, textKey, true);
        if (ratingKey != null && !(body.get(ratingKey) instanceof Number)) {
            throw new HttpError(400, ratingKey + " must be a number");
        }
        record(records, body);
        return object("status", "success");
    }

    /** Records a purchase verification as sent, once its fields are checked. */
    Object verifyPurchases(Map<String, Object> body) throws HttpError, IOException {
        for (String key : new String[]{"deviceId", "LAT", "OSE", "TA", "country", "OSEV", "OV", "LOCALE", "DM"}) {
            string(body, key, true);
        }
        email(string(body, "USER_EMAIL", false));
        Object purchases = body.get("purchases");
        if (!(purchases instanceof List) || ((List<?>) purchases).isEmpty()) {
            throw new HttpError(400, "purchases must be a non-empty array");
        }
        for (Object purchase : (List<?>) purchases) {
            if (!(purchase instanceof Map)) throw new HttpError(400, "each purchase must be an object");
            @SuppressWarnings("unchecked")
            Map<String, Object> p = (Map<String, Object>) purchase;
            string(p, "productId", false);
            string(p, "purchaseToken", false);
        }
        record("verifications", body);
        return object("status", "success");
    }

    /**
     * Refunds one Play subscription of the e-mail: the one with the purchase token, else the one
     * with the subscription (product or plan) id, else the newest one still valid.
     */
    Object refundPurchase(Map<String, Object> body) throws HttpError, IOException {
        string(body, "reason", true);
        String subscriptionId = string(body, "subscriptionId", true);
        String purchaseToken = string(body, "purchaseToken", true);
        String email = email(string(body, "email", false));
        Map<String, Object> user = user(email);
        if (user == null) throw new HttpError(404, "unknown e-mail " + email);
        Map<String, Object> byToken = null;
        Map<String, Object> byId = null;
        Map<String, Object> newest = null;
        for (Map<String, Object> sub : objects(user, "play")) {
            if ("canceled".equals(normalStatus(sub))) continue;
            if (!purchaseToken.isEmpty() && purchaseToken.equals(sub.get("purchaseToken"))) byToken = sub;
            if (!subscriptionId.isEmpty() && (subscriptionId.equals(sub.get("productId"))
                    || subscriptionId.equals(sub.get("planId")) || subscriptionId.equals(sub.get("sub_id")))) byId = sub;
            newest = sub;
        }
        Map<String, Object> target = byToken != null ? byToken : byId != null ? byId : newest;
        if (target == null) throw new HttpError(404, "no Play subscription to refund for " + email);
        target.put("status", "canceled");
        target.put("updatedAt", now());
        Map<String, Object> refund = new LinkedHashMap<>(body);
        refund.put("refundedSubId", target.get("sub_id"));
        record("refunds", refund);
        return object("status", "success");
    }

    Object cancelStripe(Map<String, Object> body) throws HttpError, IOException {
        string(body, "reason", true);
        String subId = string(body, "subId", false);
        Map<String, Object> target = null;
        for (Map<String, Object> user : objects(state, "users")) {
            for (Map<String, Object> sub : objects(user, "stripe")) {
                if (subId.equals(sub.get("sub_id"))) target = sub;
            }
        }
        if (target == null) throw new HttpError(404, "no Stripe subscription " + subId);
        target.put("status", "canceled");
        target.put("updatedAt", now());
        record("cancellations", body);
        return object("status", "success");
    }

    // ---- state ----

    Map<String, Object> user(String email) {
        for (Map<String, Object> user : objects(state, "users")) {
            Object own = user.get("email");
            if (own instanceof String && ((String) own).trim().equalsIgnoreCase(email)) return user;
        }
        return null;
    }

    static List<Map<String, Object>> userSubscriptions(Map<String, Object> user) {
        List<Map<String, Object>> all = new ArrayList<>(objects(user, "play"));
        all.addAll(objects(user, "stripe"));
        return all;
    }

    /** Whether a subscription's plan id names the plan: "ss"/"spam", "ps"/"privacy". */
    static boolean covers(Map<String, Object> sub, String plan) {
        Object planId = sub.get("planId");
        if (!(planId instanceof String)) return false;
        for (String part : ((String) planId).toLowerCase(Locale.ROOT).split("[-._]")) {
            if (plan.equals("spam") && (part.equals("ss") || part.equals("spam"))) return true;
            if (plan.equals("privacy") && (part.equals("ps") || part.equals("privacy"))) return true;
        }
        return false;
    }

    /** The status the e-mail check reports for a Play or Stripe status. */
    static String normalStatus(Map<String, Object> sub) {
        Object status = sub.get("status");
        String s = status instanceof String ? ((String) status).toLowerCase(Locale.ROOT) : "";
        switch (s) {
            case "active":
            case "past_due":
            case "exceeded":
            case "paused":
                return s;
            case "trialing":
            case "trial":
                return "trialing";
            default:
                return "canceled";
        }
    }

    static int rank(Map<String, Object> sub) {
        switch (normalStatus(sub)) {
            case "active": return 0;
            case "trialing": return 1;
            case "past_due": return 2;
            case "exceeded": return 3;
            case "paused": return 4;
            default: return 5;
        }
    }

    void record(String records, Map<String, Object> body) throws IOException {
        Map<String, Object> entry = new LinkedHashMap<>(body);
        entry.put("receivedAt", now());
        list(state, records).add(entry);
        save();
    }

    void save() throws IOException {
        Path tmp = stateFile.resolveSibling(stateFile.getFileName() + ".tmp");
        Files.writeString(tmp, Json.write(state, true) + "\n", StandardCharsets.UTF_8);
        Files.move(tmp, stateFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    // ---- helpers ----

    static String now() {
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }

    static Map<String, Object> object(String key, Object value) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(key, value);
        return result;
    }

    static Map<String, Object> failure(String message) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "failed");
        result.put("message", message);
        return result;
    }

    static String string(Map<String, Object> body, String key, boolean emptyAllowed) throws HttpError {
        Object value = body.get(key);
        if (!(value instanceof String)) throw new HttpError(400, key + " must be a string");
        if (!emptyAllowed && ((String) value).isEmpty()) throw new HttpError(400, key + " must not be empty");
        return (String) value;
    }

    static String email(String value) throws HttpError {
        if (value == null || !EMAIL.matcher(value.trim()).matches()) {
            throw new HttpError(400, "not an e-mail address: " + value);
        }
        return value.trim().toLowerCase(Locale.ROOT);
    }

    static int positive(Map<String, String> query, String key) throws HttpError {
        try {
            int value = Integer.parseInt(query.getOrDefault(key, ""));
            if (value >= 1) return value;
        } catch (NumberFormatException ignored) {
        }
        throw new HttpError(400, key + " must be a positive whole number");
    }

    @SuppressWarnings("unchecked")
    static List<Object> list(Map<String, Object> owner, String key) {
        Object value = owner.get(key);
        if (!(value instanceof List)) {
            value = new ArrayList<>();
            owner.put(key, value);
        }
        return (List<Object>) value;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> objects(Map<String, Object> owner, String key) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : list(owner, key)) {
            if (item instanceof Map) result.add((Map<String, Object>) item);
        }
        return result;
    }

    // ---- JSON ----

    /** A small JSON reader and writer: objects are LinkedHashMaps, arrays ArrayLists. */
    static final class Json {
        private final String text;
        private int pos;

        private Json(String text) {
            this.text = text;
        }

        static Object parse(String text) {
            Json json = new Json(text);
            json.space();
            Object value = json.value();
            json.space();
            if (json.pos != text.length()) throw json.error("unexpected text after the value");
            return value;
        }

        private IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at " + pos);
        }

        private void space() {
            while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
        }

        private Object value() {
            if (pos >= text.length()) throw error("unexpected end");
            char c = text.charAt(pos);
            switch (c) {
                case '{': return object();
                case '[': return array();
                case '"': return string();
                case 't': return word("true", Boolean.TRUE);
                case 'f': return word("false", Boolean.FALSE);
                case 'n': return word("null", null);
                default:
                    if (c == '-' || (c >= '0' && c <= '9')) return number();
                    throw error("unexpected '" + c + "'");
            }
        }

        private Object word(String word, Object value) {
            if (!text.startsWith(word, pos)) throw error("unexpected word");
            pos += word.length();
            return value;
        }

        private Map<String, Object> object() {
            Map<String, Object> result = new LinkedHashMap<>();
            pos++;
            space();
            if (pos < text.length() && text.charAt(pos) == '}') {
                pos++;
                return result;
            }
            while (true) {
                space();
                if (pos >= text.length() || text.charAt(pos) != '"') throw error("expected a key");
                String key = string();
                space();
                if (pos >= text.length() || text.charAt(pos) != ':') throw error("expected ':'");
                pos++;
                space();
                result.put(key, value());
                space();
                if (pos >= text.length()) throw error("unexpected end");
                char c = text.charAt(pos++);
                if (c == '}') return result;
                if (c != ',') throw error("expected ',' or '}'");
            }
        }

        private List<Object> array() {
            List<Object> result = new ArrayList<>();
            pos++;
            space();
            if (pos < text.length() && text.charAt(pos) == ']') {
                pos++;
                return result;
            }
            while (true) {
                space();
                result.add(value());
                space();
                if (pos >= text.length()) throw error("unexpected end");
                char c = text.charAt(pos++);
                if (c == ']') return result;
                if (c != ',') throw error("expected ',' or ']'");
            }
        }

        private String string() {
            StringBuilder out = new StringBuilder();
            pos++;
            while (true) {
                if (pos >= text.length()) throw error("unterminated string");
                char c = text.charAt(pos++);
                if (c == '"') return out.toString();
                if (c < 0x20) throw error("control character in string");
                if (c != '\\') {
                    out.append(c);
                    continue;
                }
                if (pos >= text.length()) throw error("unterminated escape");
                char e = text.charAt(pos++);
                switch (e) {
                    case '"': out.append('"'); break;
                    case '\\': out.append('\\'); break;
                    case '/': out.append('/'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        if (pos + 4 > text.length()) throw error("short \\u escape");
                        try {
                            out.append((char) Integer.parseInt(text.substring(pos, pos + 4), 16));
                        } catch (NumberFormatException ex) {
                            throw error("bad \\u escape");
                        }
                        pos += 4;
                        break;
                    default:
                        throw error("bad escape");
                }
            }
        }

        private Object number() {
            int start = pos;
            if (text.charAt(pos) == '-') pos++;
            int digits = pos;
            while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
            if (pos == digits) throw error("expected a digit");
            boolean whole = true;
            if (pos < text.length() && text.charAt(pos) == '.') {
                whole = false;
                pos++;
                int fraction = pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
                if (pos == fraction) throw error("expected a digit");
            }
            if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                whole = false;
                pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-')) pos++;
                int exponent = pos;
                while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
                if (pos == exponent) throw error("expected a digit");
            }
            String number = text.substring(start, pos);
            if (whole) {
                try {
                    return Long.parseLong(number);
                } catch (NumberFormatException ignored) {
                    // too long for a long: kept as a double
                }
            }
            return Double.parseDouble(number);
        }

        static String write(Object value, boolean pretty) {
            StringBuilder out = new StringBuilder();
            write(out, value, pretty, 0);
            return out.toString();
        }

        private static void write(StringBuilder out, Object value, boolean pretty, int depth) {
            if (value == null) {
                out.append("null");
            } else if (value instanceof String) {
                quote(out, (String) value);
            } else if (value instanceof Double || value instanceof Float) {
                double d = ((Number) value).doubleValue();
                if (Double.isNaN(d) || Double.isInfinite(d)) out.append("null");
                else out.append(value);
            } else if (value instanceof Number || value instanceof Boolean) {
                out.append(value);
            } else if (value instanceof Map) {
                Map<?, ?> map = (Map<?, ?>) value;
                if (map.isEmpty()) {
                    out.append("{}");
                    return;
                }
                out.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (!first) out.append(',');
                    first = false;
                    newline(out, pretty, depth + 1);
                    quote(out, String.valueOf(entry.getKey()));
                    out.append(pretty ? ": " : ":");
                    write(out, entry.getValue(), pretty, depth + 1);
                }
                newline(out, pretty, depth);
                out.append('}');
            } else if (value instanceof List) {
                List<?> list = (List<?>) value;
                if (list.isEmpty()) {
                    out.append("[]");
                    return;
                }
                out.append('[');
                boolean first = true;
                for (Object item : list) {
                    if (!first) out.append(',');
                    first = false;
                    newline(out, pretty, depth + 1);
                    write(out, item, pretty, depth + 1);
                }
                newline(out, pretty, depth);
                out.append(']');
            } else {
                quote(out, value.toString());
            }
        }

        private static void newline(StringBuilder out, boolean pretty, int depth) {
            if (!pretty) return;
            out.append('\n');
            for (int i = 0; i < depth; i++) out.append("  ");
        }

        private static void quote(StringBuilder out, String s) {
            out.append('"');
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '"': out.append("\\\""); break;
                    case '\\': out.append("\\\\"); break;
                    case '\n': out.append("\\n"); break;
                    case '\r': out.append("\\r"); break;
                    case '\t': out.append("\\t"); break;
                    default:
                        if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                        else out.append(c);
                }
            }
            out.append('"');
        }
    }
}
