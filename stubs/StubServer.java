/*
 * StubServer - a small stand-in for the app's real backend (a forum scanner with an AI analyser).
 *
 * It serves exactly the requests the app's data/ApiClient makes and does real filtering, search,
 * favourites, follows, accounts, settings and the weekly digest over its own data file. The AI
 * parts (ask, press text, re-analysis) are plain stand-ins computed from the question and the
 * threads: no model is involved and nothing is canned.
 *
 * Run: java -cp $ANDROID_ALL stubs/StubServer.java PORT [DATA_FILE]
 * (android-all provides org.json; DATA_FILE defaults to stubs/threads.json). All state is in
 * memory; every request handler runs under the server's lock, which keeps it simple and safe.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import javax.imageio.ImageIO;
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
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    static final String MODEL = "stub-analyser";
    static final int WEEK = 7 * 86400;
    static final Pattern WORD = Pattern.compile("[\\p{L}\\p{N}]{3,}");
    // Words that match almost any sentence; without this "what does the..." would match everything.
    static final Set<String> STOP = Set.of("the", "and", "for", "with", "what", "which", "does", "how",
            "about", "this", "that", "are", "was", "you", "your", "any", "there", "have", "has", "can",
            "its", "it's", "from", "into", "than", "then", "they", "them", "why", "who", "when", "tell",
            "should", "would", "could", "get", "new", "out", "all", "not", "but", "like", "some");

    /** An error answered as {"error": message} with the given status. */
    static class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        ApiError(int status, String message) { super(message); this.status = status; }
    }

    record Account(int id, String name, String email, String salt, String hash) {
        JSONObject json() { return obj("id", id, "email", email, "name", name); }
    }

    final int port;
    final Path dataFile;
    final SecureRandom random = new SecureRandom();

    // Threads as loaded (absolute times, relative image path), in file order.
    Map<String, JSONObject> threads = new LinkedHashMap<>();
    // The file text of each thread, so a poll can tell which ones changed.
    Map<String, String> rawThreads = new HashMap<>();
    // Re-analysis results laid over the loaded thread: analysis, score, verdict, analyzed_at ...
    final Map<String, JSONObject> overlays = new HashMap<>();
    final Map<String, Integer> revisions = new HashMap<>();
    final Set<String> seenIds = new HashSet<>();
    long lastPoll, lastOk;
    String lastError;
    int newThreads;

    final Map<String, Set<String>> favorites = new HashMap<>(), follows = new HashMap<>();
    final Map<String, JSONObject> settings = new HashMap<>();
    final Map<String, Account> accounts = new HashMap<>(); // by lower-case email
    final Map<String, Account> sessions = new HashMap<>(); // by token
    JSONObject digest;

    StubServer(int port, Path dataFile) { this.port = port; this.dataFile = dataFile; }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        if (args.length < 1) {
            System.err.println("usage: java -cp android-all.jar stubs/StubServer.java PORT [DATA_FILE]");
            System.exit(2);
        }
        StubServer stub = new StubServer(Integer.parseInt(args[0]),
                Path.of(args.length > 1 ? args[1] : "stubs/threads.json"));
        stub.reload(); // fails loudly at start: a stub without data is useless
        stub.newThreads = 0;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", stub.port), 0);
        server.createContext("/", stub::handle);
        server.setExecutor(Executors.newFixedThreadPool(4));
        server.start();
        System.out.println("stub backend listening on http://127.0.0.1:" + stub.port);
        System.out.flush();
    }

    static long now() { return System.currentTimeMillis() / 1000; }

    // Android's org.json throws the checked JSONException from put(); these helpers keep call sites
    // readable. put() only fails for null keys or NaN, which would be a bug here.
    static JSONObject put(JSONObject o, Object... kv) {
        try {
            for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
            return o;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject obj(Object... kv) { return put(new JSONObject(), kv); }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ── data file ────────────────────────────────────────────────────────────────────────

    /** Reads the data file; turns the stored "seconds ago" into epoch seconds so times look fresh. */
    void reload() throws IOException, JSONException {
        JSONArray arr = new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8)).getJSONArray("threads");
        long now = now();
        Map<String, JSONObject> loaded = new LinkedHashMap<>();
        Map<String, String> raw = new HashMap<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.getJSONObject(i);
            String id = t.getString("thread_id");
            raw.put(id, t.toString());
            t = new JSONObject(t.toString());
            t.put("published_at", (int) (now - t.optLong("published_ago", 0)));
            t.put("last_activity_at", (int) (now - t.optLong("last_activity_ago", 0)));
            t.remove("published_ago");
            t.remove("last_activity_ago");
            JSONArray quotes = t.optJSONArray("quotes");
            for (int q = 0; quotes != null && q < quotes.length(); q++) {
                JSONObject quote = quotes.getJSONObject(q);
                quote.put("posted_at", (int) (now - quote.optLong("posted_ago", 0)));
                quote.remove("posted_ago");
            }
            t.put("analysis_status", t.has("analysis") ? "done" : "pending");
            loaded.put(id, t);
        }
        // A re-analysis survives only while the file entry it was computed from is unchanged.
        overlays.keySet().removeIf(id -> !raw.getOrDefault(id, "").equals(rawThreads.get(id)));
        revisions.keySet().retainAll(overlays.keySet());
        newThreads = (int) loaded.keySet().stream().filter(id -> !seenIds.contains(id)).count();
        seenIds.addAll(loaded.keySet());
        threads = loaded;
        rawThreads = raw;
        lastOk = lastPoll = now;
        lastError = null;
    }

    JSONObject pollJson() {
        return obj("running", false, "last_poll", lastPoll, "last_ok", lastOk,
                "last_error", lastError == null ? JSONObject.NULL : lastError, "new_threads", newThreads);
    }

    /** A fresh copy of the thread as served: re-analysis applied, image URL absolute. */
    JSONObject view(String id) {
        JSONObject t = copy(threads.get(id));
        JSONObject overlay = overlays.get(id);
        if (overlay != null) for (String k : overlay.keySet()) put(t, k, overlay.opt(k));
        return put(t, "image_url", imageUrl(id));
    }

    String imageUrl(String id) { return "http://127.0.0.1:" + port + "/img/" + id + ".png"; }

    List<JSONObject> all() {
        List<JSONObject> out = new ArrayList<>();
        for (String id : threads.keySet()) out.add(view(id));
        return out;
    }

    List<JSONObject> current() {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : all()) if (!t.optBoolean("archived")) out.add(t);
        return out;
    }

    JSONObject require(String id) {
        if (!threads.containsKey(id)) throw new ApiError(404, "Unknown thread: " + id);
        return view(id);
    }

    static double score(JSONObject t) { return t.optDouble("score", -1); }
    static Comparator<JSONObject> newestFirst() { return Comparator.comparingLong((JSONObject t) -> -t.optLong("published_at")); }
    static Comparator<JSONObject> bestFirst() { return Comparator.comparingDouble((JSONObject t) -> -score(t)); }
    static JSONObject analysis(JSONObject t) { return t.optJSONObject("analysis") != null ? t.optJSONObject("analysis") : new JSONObject(); }
    /** "Brand Product", or the title when the thread names no product. */
    static String label(JSONObject t) {
        return t.has("product") ? t.optString("brand") + " " + t.optString("product") : t.optString("title");
    }

    // ── HTTP plumbing ────────────────────────────────────────────────────────────────────

    void handle(HttpExchange ex) throws IOException {
        int status = 200;
        Object body;
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/img/") && path.endsWith(".png")) {
                if (!ex.getRequestMethod().equals("GET")) throw new ApiError(405, "Method not allowed");
                send(ex, 200, "image/png", placeholderPng(path.substring(5, path.length() - 4)));
                return;
            }
            JSONObject in = readBody(ex);
            synchronized (this) {
                body = route(ex, ex.getRequestMethod(), path, in);
            }
        } catch (ApiError e) {
            status = e.status;
            body = obj("error", e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = obj("error", "Stub failure: " + e);
        }
        send(ex, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    static JSONObject readBody(HttpExchange ex) throws IOException {
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            throw new ApiError(400, "Request body must be a JSON object");
        }
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static void allow(String method, String... allowed) {
        if (!Arrays.asList(allowed).contains(method)) throw new ApiError(405, "Method not allowed");
    }

    Object route(HttpExchange ex, String method, String path, JSONObject in) {
        Map<String, String> q = query(ex);
        String[] p = path.replaceAll("/+$", "").split("/");
        // p[0] is "" (leading slash); p[1] must be "api".
        if (p.length < 3 || !p[1].equals("api")) throw new ApiError(404, "Not found");
        switch (p[2]) {
            case "overview":
                if (p.length != 3) break;
                allow(method, "GET");
                return overview(ex, q);
            case "threads":
                if (p.length == 4) { allow(method, "GET"); return require(p[3]); }
                if (p.length != 5) break;
                switch (p[4]) {
                    case "press": allow(method, "GET"); return press(require(p[3]));
                    case "ask": allow(method, "POST"); return obj("answer", askThread(require(p[3]), question(in)));
                    case "refresh": allow(method, "POST"); require(p[3]); return reanalyse(p[3]);
                }
                break;
            case "search":
                if (p.length != 3) break;
                allow(method, "GET");
                return search(q.getOrDefault("q", ""));
            case "favorites":
            case "follows":
                if (p.length != 4) break;
                allow(method, "POST", "DELETE");
                require(p[3]);
                Map<String, Set<String>> sets = p[2].equals("favorites") ? favorites : follows;
                Set<String> mine = sets.computeIfAbsent(owner(ex), k -> new LinkedHashSet<>());
                if (method.equals("POST")) mine.add(p[3]); else mine.remove(p[3]);
                return put(ids(ex), "ok", true);
            case "settings":
                if (p.length != 3) break;
                // POST too: HttpURLConnection cannot send PATCH, so the app sends POST with an override header.
                allow(method, "GET", "PATCH", "POST");
                if (method.equals("GET")) return settingsFor(ex);
                return patchSettings(ex, in);
            case "ask":
                if (p.length != 3) break;
                allow(method, "POST");
                return obj("answer", askAll(question(in)));
            case "digest":
                if (p.length != 3) break;
                allow(method, "GET");
                String force = q.getOrDefault("force", "");
                if (digest == null || force.equals("1") || force.equals("true")) digest = buildDigest();
                return digest;
            case "poll":
                if (p.length != 3) break;
                allow(method, "POST");
                return poll();
            case "auth":
                if (p.length != 4) break;
                switch (p[3]) {
                    case "register": allow(method, "POST"); return register(in);
                    case "login": allow(method, "POST"); return login(in);
                    case "me":
                        allow(method, "GET");
                        Account a = account(ex);
                        return obj("user", a == null ? JSONObject.NULL : a.json(),
                                "google_enabled", false, "auth_enabled", true);
                    case "logout":
                        allow(method, "POST");
                        String token = bearer(ex);
                        if (token != null) sessions.remove(token);
                        return obj("ok", true);
                }
                break;
        }
        throw new ApiError(404, "Not found");
    }

    // ── owners, favourites, settings ─────────────────────────────────────────────────────

    static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    Account account(HttpExchange ex) {
        String token = bearer(ex);
        return token == null ? null : sessions.get(token);
    }

    /** Who owns favourites, follows and settings: the signed-in account, else the device. */
    String owner(HttpExchange ex) {
        Account a = account(ex);
        if (a != null) return "account:" + a.id();
        String device = ex.getRequestHeaders().getFirst("X-Device-Id");
        return "device:" + (device == null || device.isBlank() ? "anonymous" : device.trim());
    }

    JSONObject ids(HttpExchange ex) {
        String o = owner(ex);
        return obj("favorites", new JSONArray(favorites.getOrDefault(o, Set.of())),
                "follows", new JSONArray(follows.getOrDefault(o, Set.of())));
    }

    static JSONObject defaultSettings() {
        return obj("alerts", obj("new_alerts", true, "reply_alerts", true, "quality", "all",
                        "free_only", false, "quiet_hours", false, "digest_push", false),
                "appearance", obj("theme", "amber", "density", "comfy", "ambient", true, "reducedMotion", false),
                "feed", obj("category", "software", "sort", "latest"));
    }

    static void deepMerge(JSONObject into, JSONObject from) {
        for (String k : from.keySet()) {
            Object v = from.opt(k);
            if (v instanceof JSONObject && into.optJSONObject(k) != null) deepMerge(into.optJSONObject(k), (JSONObject) v);
            else put(into, k, v);
        }
    }

    JSONObject settingsFor(HttpExchange ex) {
        JSONObject s = defaultSettings();
        deepMerge(s, settings.getOrDefault(owner(ex), new JSONObject()));
        return put(s, "account", account(ex) != null);
    }

    JSONObject patchSettings(HttpExchange ex, JSONObject in) {
        JSONObject patch = new JSONObject();
        for (String section : List.of("appearance", "feed", "alerts")) {
            if (!in.has(section)) continue;
            JSONObject value = in.optJSONObject(section);
            if (value == null) throw new ApiError(400, "'" + section + "' must be an object");
            put(patch, section, value);
        }
        deepMerge(settings.computeIfAbsent(owner(ex), k -> new JSONObject()), patch);
        return obj("ok", true, "scope", account(ex) != null ? "account" : "device", "settings", settingsFor(ex));
    }

    // ── overview, search ─────────────────────────────────────────────────────────────────

    JSONObject overview(HttpExchange ex, Map<String, String> q) {
        String category = q.getOrDefault("category", ""), tag = q.getOrDefault("tag", "");
        String publisher = q.getOrDefault("publisher", "");
        boolean archive = "archive".equals(q.get("scope"));
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject t : all()) {
            if (t.optBoolean("archived") != archive) continue;
            if (!category.isEmpty() && !category.equals("all") && !category.equals(t.optString("category"))) continue;
            if (!tag.isEmpty() && !tags(t).contains(tag)) continue;
            if (!publisher.isEmpty() && !publisher.equals(t.optString("brand_slug"))) continue;
            filtered.add(t);
        }
        filtered.sort(newestFirst());
        JSONObject out = new JSONObject();
        filtered.stream().filter(t -> t.has("score")).min(bestFirst()).ifPresent(h -> put(out, "hero", h));
        put(out, "hot", new JSONArray(filtered.stream().filter(t -> t.optInt("replies_delta") > 0)
                .sorted(Comparator.comparingInt((JSONObject t) -> -t.optInt("replies_delta"))).limit(6).toList()),
                "threads", new JSONArray(filtered));

        List<JSONObject> cur = current();
        long weekAgo = now() - WEEK;
        JSONArray makers = makers(cur);
        JSONArray top = new JSONArray();
        for (int i = 0; i < Math.min(3, makers.length()); i++) top.put(makers.opt(i));
        JSONObject stats = obj("total", cur.size(),
                "hardware", cur.stream().filter(t -> "hardware".equals(t.optString("category"))).count(),
                "software", cur.stream().filter(t -> "software".equals(t.optString("category"))).count(),
                "this_week", cur.stream().filter(t -> t.optLong("published_at") >= weekAgo).count(),
                "moving", cur.stream().filter(t -> t.optInt("replies_delta") > 0).count(),
                "analyzed", cur.stream().filter(t -> t.has("analysis")).count(),
                "pending", cur.stream().filter(t -> !t.has("analysis")).count(),
                "top_makers", top);

        JSONArray tagCounts = new JSONArray();
        for (Map.Entry<String, Integer> e : rank(filtered, StubServer::tags)) {
            tagCounts.put(obj("tag", e.getKey(), "count", e.getValue()));
        }
        JSONObject ids = ids(ex);
        return put(out, "stats", stats, "scope", archive ? "archive" : "current",
                "favorites", ids.opt("favorites"), "follows", ids.opt("follows"),
                "tag_counts", tagCounts, "publishers", makers, "poll", pollJson(),
                "config", obj("default_filter", "software", "poll_interval_minutes", 15, "model", MODEL,
                        "title", "Gear Wire", "google_enabled", false, "auth_enabled", true, "archive_enabled", true));
    }

    static List<String> tags(JSONObject t) { return strings(t.optJSONArray("tags")); }

    /** Counts keys over threads, most frequent first, ties alphabetical so output is stable. */
    static List<Map.Entry<String, Integer>> rank(List<JSONObject> ts, Function<JSONObject, List<String>> keys) {
        Map<String, Integer> counts = new HashMap<>();
        for (JSONObject t : ts) for (String k : keys.apply(t)) counts.merge(k, 1, Integer::sum);
        List<Map.Entry<String, Integer>> out = new ArrayList<>(counts.entrySet());
        out.sort(Map.Entry.<String, Integer>comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
        return out;
    }

    static JSONArray makers(List<JSONObject> ts) {
        Map<String, String> display = new HashMap<>();
        for (JSONObject t : ts) display.put(t.optString("brand_slug"), t.optString("brand"));
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Integer> e : rank(ts, t -> List.of(t.optString("brand_slug")))) {
            out.put(obj("slug", e.getKey(), "display", display.get(e.getKey()), "count", e.getValue()));
        }
        return out;
    }

    JSONObject search(String raw) {
        String q = raw.trim();
        if (q.length() < 2) throw new ApiError(400, "Search needs at least 2 characters");
        String[] words = q.toLowerCase(Locale.ROOT).split("\\s+");
        List<JSONObject> results = new ArrayList<>();
        for (JSONObject t : all()) {
            String hay = String.join(" ", t.optString("title"), t.optString("brand"), t.optString("product"),
                    t.optString("teaser"), String.join(" ", tags(t)), analysis(t).optString("summary")).toLowerCase(Locale.ROOT);
            if (Arrays.stream(words).allMatch(hay::contains)) results.add(t);
        }
        results.sort(newestFirst());
        return obj("query", q, "results", new JSONArray(results));
    }

    // ── stand-in AI: press text, ask, re-analysis, digest ────────────────────────────────

    static JSONObject press(JSONObject t) {
        if (!t.has("product")) throw new ApiError(404, "No press release for this thread");
        JSONObject a = analysis(t);
        StringBuilder s = new StringBuilder();
        s.append(t.optString("brand")).append(" today announced ").append(t.optString("product")).append(". ");
        s.append(a.optString("summary", t.optString("teaser", t.optString("title")))).append(' ');
        if (a.has("whats_new")) s.append("What's new: ").append(a.optString("whats_new")).append(' ');
        List<String> highlights = strings(a.optJSONArray("key_highlights"));
        if (!highlights.isEmpty()) s.append("Highlights: ").append(String.join("; ", highlights)).append(". ");
        s.append("Discussion continues on the forum thread \"").append(t.optString("title")).append("\".");
        return obj("thread_id", t.optString("thread_id"), "press_text", s.toString());
    }

    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }

    static String question(JSONObject in) {
        String q = in.optString("question", "").trim();
        if (q.isEmpty()) throw new ApiError(400, "Ask a question");
        return q;
    }

    static Set<String> words(String text) {
        Set<String> out = new LinkedHashSet<>();
        Matcher m = WORD.matcher(text.toLowerCase(Locale.ROOT));
        while (m.find()) if (!STOP.contains(m.group())) out.add(m.group());
        return out;
    }

    static int overlap(Set<String> question, String text) {
        Set<String> w = words(text);
        w.retainAll(question);
        return w.size();
    }

    static String keyWords(Set<String> q) {
        return q.isEmpty() ? "those words" : "\"" + String.join("\", \"", q) + "\"";
    }

    static String askThread(JSONObject t, String question) {
        JSONObject a = analysis(t);
        List<String> sentences = new ArrayList<>();
        for (String text : List.of(a.optString("summary"), a.optString("critique"))) {
            for (String s : text.split("(?<=[.!?])\\s+")) if (!s.isBlank()) sentences.add(s.trim());
        }
        for (String key : List.of("pros", "cons", "key_highlights")) {
            for (String s : strings(a.optJSONArray(key))) sentences.add(s + (key.equals("cons") ? " (a drawback)." : "."));
        }
        JSONArray quotes = t.optJSONArray("quotes");
        for (int i = 0; quotes != null && i < quotes.length(); i++) {
            JSONObject q = quotes.optJSONObject(i);
            sentences.add(q.optString("author") + " on the forum: \"" + q.optString("quote") + "\"");
        }
        Set<String> qw = words(question);
        List<String> best = sentences.stream().filter(s -> overlap(qw, s) > 0)
                .sorted(Comparator.comparingInt((String s) -> -overlap(qw, s))).limit(3).toList();
        String subject = t.has("product") ? "the " + label(t) : t.optString("brand") + "'s thread";
        if (best.isEmpty()) {
            String summary = a.optString("summary", t.optString("teaser", t.optString("title")));
            return "The thread about " + subject + " says nothing about " + keyWords(qw) + ". In short: " + summary;
        }
        return "On " + subject + ": " + String.join(" ", best);
    }

    String askAll(String question) {
        Set<String> qw = words(question);
        List<JSONObject> cur = current();
        Map<JSONObject, Integer> hits = new HashMap<>();
        for (JSONObject t : cur) {
            int n = overlap(qw, String.join(" ", t.optString("title"), t.optString("brand"), t.optString("product"),
                    String.join(" ", tags(t)), analysis(t).optString("summary")));
            if (n > 0) hits.put(t, n);
        }
        if (hits.isEmpty()) {
            String lead = cur.stream().min(bestFirst()).map(t -> " The top-scored thread right now is "
                    + describe(t) + ".").orElse("");
            return "No current thread mentions " + keyWords(qw) + "." + lead;
        }
        List<JSONObject> top = hits.keySet().stream()
                .sorted(Comparator.comparingInt((JSONObject t) -> -hits.get(t)).thenComparing(bestFirst())).limit(3).toList();
        StringBuilder s = new StringBuilder(top.size() == 1 ? "One thread matches: " : "The closest matches: ");
        for (int i = 0; i < top.size(); i++) {
            s.append(i == 0 ? "" : "; ").append(describe(top.get(i)));
            if (top.get(i).has("teaser")) s.append(" - ").append(top.get(i).optString("teaser").replaceAll("\\.$", ""));
        }
        return s.append('.').toString();
    }

    static String describe(JSONObject t) {
        return label(t) + " (" + t.optString("verdict", "not rated yet")
                + (t.has("score") ? ", " + t.optDouble("score") + "/10" : "") + ")";
    }

    static double clamp(double v) { return Math.max(0, Math.min(10, v)); }
    static double round1(double v) { return Math.round(v * 10) / 10.0; }

    /**
     * Re-analysis stand-in. It always starts from the file's analysis, so repeated refreshes give
     * the same numbers (only the revision and time move), like a deterministic model would.
     */
    JSONObject reanalyse(String id) {
        JSONObject base = threads.get(id);
        JSONObject old = base.optJSONObject("analysis");
        JSONObject a = old != null ? copy(old) : new JSONObject();
        int replies = base.optInt("reply_count"), delta = base.optInt("replies_delta");
        JSONArray quotes = base.optJSONArray("quotes") != null ? base.optJSONArray("quotes") : new JSONArray();

        // Busy threads read as hype: new replies count most, overall size a little.
        double hype = round1(clamp(delta * 0.25 + Math.log10(replies + 1) * 1.8));
        double sentiment = 0;
        for (int i = 0; i < quotes.length(); i++) {
            sentiment += switch (quotes.optJSONObject(i).optString("badge")) {
                case "praise" -> 1.0;
                case "buyer" -> 0.6;
                case "skeptical" -> -0.5;
                case "concern" -> -0.8;
                default -> 0.0;
            };
        }
        sentiment = quotes.length() == 0 ? 0 : round1(Math.max(-1, Math.min(1, sentiment / quotes.length())));
        String mood = quotes.length() == 0 ? "neutral" : sentiment > 0.2 ? "positive" : sentiment < -0.2 ? "negative" : "mixed";
        double novelty = round1(clamp(a.optDouble("novelty_score", 5.0) + sentiment * 0.4));
        double usefulness = round1(clamp(a.optDouble("usefulness_score", 5.0) + sentiment * 0.3 + (delta > 0 ? 0.2 : 0)));
        double score = round1(clamp((novelty + usefulness) / 2 - Math.max(0, hype - 6) * 0.3));
        int revision = revisions.getOrDefault(id, old != null ? 1 : 0) + 1;
        revisions.put(id, revision);

        String summary = a.optString("summary", base.optString("teaser", base.optString("title")));
        put(a, "summary", summary + " Re-checked (analysis #" + revision + "): " + replies + " replies, "
                + quotes.length() + (quotes.length() == 1 ? " quote" : " quotes") + ", community sentiment " + mood + ".");
        String verdict = a.optString("verdict", score >= 8.5 ? "game-changer" : score >= 7.5 ? "strong"
                : score >= 6 ? "interesting" : score >= 5 ? "niche" : score >= 4 ? "me-too" : "skip");
        put(a, "verdict", verdict, "hype_score", hype, "novelty_score", novelty, "usefulness_score", usefulness,
                "sentiment_score", sentiment, "sentiment_label", mood);
        if (!a.has("whats_new")) put(a, "whats_new", base.optString("teaser", base.optString("title")));
        for (String k : List.of("pros", "cons", "key_highlights")) if (!a.has(k)) put(a, k, new JSONArray());

        overlays.put(id, obj("analysis", a, "score", score, "verdict", verdict, "analyzed_at", (int) now(),
                "analysis_model", MODEL, "analysis_status", "done"));
        return view(id);
    }

    JSONObject buildDigest() {
        long now = now(), weekAgo = now - WEEK;
        List<JSONObject> cur = current();
        List<JSONObject> week = cur.stream().filter(t -> t.optLong("published_at") >= weekAgo).toList();
        // Too quiet a week would give a thin digest, so fall back to everything current.
        List<JSONObject> pool = week.size() >= 4 ? week : cur;
        List<JSONObject> top = pool.stream().filter(t -> t.has("score")).sorted(bestFirst()).limit(4).toList();
        JSONArray picks = new JSONArray();
        for (JSONObject t : top) {
            String critique = analysis(t).optString("critique");
            String why = critique.isEmpty() ? t.optString("teaser") : critique.split("(?<=[.!?])\\s+")[0];
            picks.put(obj("thread_id", t.optString("thread_id"), "headline", t.optString("product", t.optString("title")),
                    "why", why, "brand", t.optString("brand"), "verdict", t.optString("verdict"),
                    "image_url", imageUrl(t.optString("thread_id")), "title", t.optString("title")));
        }
        long makers = week.stream().map(t -> t.optString("brand_slug")).distinct().count();
        String intro = week.size() + " new alert" + (week.size() == 1 ? "" : "s") + " from " + makers
                + " maker" + (makers == 1 ? "" : "s") + " this week."
                + (top.isEmpty() ? "" : " Leading the pack: " + describe(top.get(0)) + ".");
        List<Map.Entry<String, Integer>> tagRank = rank(week.isEmpty() ? cur : week, StubServer::tags);
        // One-off tags are noise in a trend line; keep them only when nothing repeats.
        List<String> trending = tagRank.stream().filter(e -> e == tagRank.get(0) || e.getValue() > 1).limit(3)
                .map(e -> e.getKey() + " (" + e.getValue() + ")").toList();
        String trend = trending.isEmpty() ? "No tags to trend yet." : "Most discussed: " + String.join(", ", trending) + ".";
        return obj("status", "ready", "intro", intro, "trend", trend, "generated_at", (int) now,
                "week_start", (int) weekAgo, "stale", false, "picks", picks);
    }

    JSONObject poll() {
        try {
            reload();
        } catch (Exception e) {
            // Keep serving the old data; the app shows last_error.
            lastPoll = now();
            lastError = "Could not read " + dataFile + ": " + e.getMessage();
        }
        return pollJson();
    }

    // ── accounts ─────────────────────────────────────────────────────────────────────────

    static String hash(String salt, String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(d);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    JSONObject session(Account a) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, a);
        return obj("user", a.json(), "token", token);
    }

    JSONObject register(JSONObject in) {
        String name = in.optString("name", "").trim(), email = in.optString("email", "").trim().toLowerCase(Locale.ROOT);
        String password = in.optString("password", "");
        if (name.isEmpty()) throw new ApiError(400, "Enter your name");
        if (!email.contains("@")) throw new ApiError(400, "Enter a valid email");
        if (password.length() < 6) throw new ApiError(400, "Password must be at least 6 characters");
        if (accounts.containsKey(email)) throw new ApiError(409, "That email is already registered");
        byte[] saltBytes = new byte[16];
        random.nextBytes(saltBytes);
        String salt = HexFormat.of().formatHex(saltBytes);
        Account a = new Account(accounts.size() + 1, name, email, salt, hash(salt, password));
        accounts.put(email, a);
        return session(a);
    }

    JSONObject login(JSONObject in) {
        Account a = accounts.get(in.optString("email", "").trim().toLowerCase(Locale.ROOT));
        if (a == null || !MessageDigest.isEqual(a.hash().getBytes(StandardCharsets.UTF_8),
                hash(a.salt(), in.optString("password", "")).getBytes(StandardCharsets.UTF_8))) {
            throw new ApiError(401, "Wrong email or password");
        }
        return session(a);
    }

    // ── placeholder images ───────────────────────────────────────────────────────────────

    static byte[] placeholderPng(String id) throws IOException {
        float hue = (id.hashCode() & 0xffff) / 65536f;
        BufferedImage img = new BufferedImage(160, 100, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor(hue, 0.55f, 0.45f));
        g.fillRect(0, 0, 160, 100);
        g.setColor(Color.getHSBColor(hue, 0.35f, 0.85f));
        g.fillRect(40, 25, 80, 50);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
