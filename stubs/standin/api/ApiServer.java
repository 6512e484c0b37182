/*
 * Stand-in for the ATCapture web service and its dashboard, which can't be had here. It listens on
 * the loopback address only and keeps its state (one account, sessions, captures, groups, activity)
 * as JSON files plus uploaded files in one folder (see Store).
 *
 *   java -cp <classes> standin.api.ApiServer PORT [FOLDER]
 *   then start the program with -Datcapture.api=http://127.0.0.1:PORT -Datcapture.netProbe=127.0.0.1:PORT
 *
 * Sign-in is a plain stand-in: /app/authorize signs in the folder's one account. Plans answer
 * unpaid (the account starts with the free permission set; only grant() adds more) and the trial
 * service always refuses. An update is offered when FOLDER/updates/manifest.json names a newer
 * version_code and an installer file beside it.
 */
package standin.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public final class ApiServer {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Set<String> FREE = Set.of("saveScreenshot", "downloadScreenshot");
    private static final String REFUSED_TRIAL = "Free trials aren’t offered here. Create a free account to keep using ATCapture.";
    private static ApiServer running;

    private final HttpServer http;
    private final Store store;
    private final String base;

    private ApiServer(int port, Path dir) throws IOException {
        store = new Store(dir);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        base = "http://127.0.0.1:" + http.getAddress().getPort();
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-api");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the service on PORT (0 takes a free one) with its state in DIR; returns the port. */
    public static synchronized int start(int port, Path dir) throws IOException {
        stop();
        running = new ApiServer(port, dir);
        return running.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running != null) running.http.stop(0);
        running = null;
    }

    /** Gives the account more permissions, as a paid plan would. */
    public static synchronized void grant(String... permissions) {
        JsonObject account = running.account();
        JsonArray list = account.getAsJsonArray("permissions");
        for (String p : permissions) if (!list.contains(new com.google.gson.JsonPrimitive(p))) list.add(p);
        running.store.write("account", account);
    }

    public static void main(String[] args) throws Exception {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8787,
                Paths.get(args.length > 1 ? args[1] : "standin-data"));
        System.out.println("ATCapture service stand-in on http://127.0.0.1:" + port);
    }

    // ---- request plumbing ------------------------------------------------------------------

    /** One parsed request: its parameters (query, JSON or multipart) and uploaded files. */
    private static final class Req {
        String method, path;
        HttpExchange ex;
        JsonObject p = new JsonObject();
        Map<String, Part> files = new LinkedHashMap<>();

        String s(String key) {
            JsonElement e = p.get(key);
            return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
        }
    }

    private record Part(String fileName, byte[] data) {
    }

    /** An answer: JSON, a redirect, an HTML page or a stored file. */
    private static final class Reply {
        int code = 200;
        JsonObject json;
        String location, html;
        Path file;
        String type;
    }

    private static Reply ok(String message, JsonElement info) {
        Reply r = new Reply();
        r.json = new JsonObject();
        r.json.addProperty("status", true);
        r.json.addProperty("message", message);
        if (info != null) r.json.add("info", info);
        return r;
    }

    private static Reply list(JsonArray items) {
        Reply r = ok("OK", null);
        r.json.add("list", items);
        return r;
    }

    private static Reply fail(int code, String message) {
        Reply r = new Reply();
        r.code = code;
        r.json = new JsonObject();
        r.json.addProperty("status", false);
        r.json.addProperty("message", message);
        return r;
    }

    private static Reply page(int code, String title, String body) {
        Reply r = new Reply();
        r.code = code;
        r.html = "<!doctype html><html><head><meta charset='utf-8'><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
        return r;
    }

    private static Reply redirect(String location) {
        Reply r = new Reply();
        r.code = 302;
        r.location = location;
        return r;
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req req = parse(ex);
            synchronized (this) {
                reply = route(req);
            }
        } catch (Exception e) {
            reply = fail(400, "The request couldn’t be read: " + e.getMessage());
        }
        send(ex, reply);
    }

    private Req parse(HttpExchange ex) throws IOException {
        Req req = new Req();
        req.ex = ex;
        req.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        req.path = ex.getRequestURI().getPath();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                req.p.addProperty(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        // The server decodes chunked bodies, so streamed multipart uploads arrive whole here.
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        if (body.length == 0) return req;
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) throw new IOException("multipart body without a boundary");
            multipart(body, m.group(1), req);
        } else if (type.startsWith("application/x-www-form-urlencoded")) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) req.p.addProperty(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        } else {
            JsonElement json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
            if (json.isJsonObject()) json.getAsJsonObject().entrySet().forEach(e -> req.p.add(e.getKey(), e.getValue()));
        }
        return req;
    }

    private static void multipart(byte[] body, String boundary, Req req) throws IOException {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headEnd);
            if (headEnd < 0 || next < 0) throw new IOException("truncated multipart body");
            String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
            byte[] data = java.util.Arrays.copyOfRange(body, headEnd + 4, next);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (name.find()) {
                if (file.find()) req.files.put(name.group(1), new Part(file.group(1), data));
                else req.p.addProperty(name.group(1), new String(data, StandardCharsets.UTF_8));
            }
            at = next + 2;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    private void send(HttpExchange ex, Reply r) throws IOException {
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        if (r.file != null) {
            sendFile(ex, r, head);
            return;
        }
        byte[] out;
        if (r.location != null) {
            ex.getResponseHeaders().set("Location", r.location);
            out = new byte[0];
        } else if (r.html != null) {
            ex.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            out = r.html.getBytes(StandardCharsets.UTF_8);
        } else {
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            out = r.json.toString().getBytes(StandardCharsets.UTF_8);
        }
        ex.sendResponseHeaders(r.code, head || out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            if (!head) os.write(out);
        }
    }

    /** Serves a stored file with a strong ETag, and a resumed range when If-Range still matches. */
    private static void sendFile(HttpExchange ex, Reply r, boolean head) throws IOException {
        long size = Files.size(r.file);
        String etag = "\"" + Long.toHexString(size) + "-" + Long.toHexString(Files.getLastModifiedTime(r.file).toMillis()) + "\"";
        long from = 0;
        String range = ex.getRequestHeaders().getFirst("Range");
        String ifRange = ex.getRequestHeaders().getFirst("If-Range");
        if (range != null && range.matches("bytes=\\d+-") && (ifRange == null || ifRange.equals(etag))) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
            if (from >= size) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
        }
        ex.getResponseHeaders().set("ETag", etag);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.getResponseHeaders().set("Content-Type", r.type != null ? r.type : type(r.file.getFileName().toString()));
        if (r.type == null && !type(r.file.getFileName().toString()).startsWith("image/"))
            ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + r.file.getFileName() + "\"");
        if (from > 0) ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(size - from));
            ex.sendResponseHeaders(from > 0 ? 206 : 200, -1);
            ex.close();
            return;
        }
        ex.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
        try (OutputStream os = ex.getResponseBody(); InputStream in = Files.newInputStream(r.file)) {
            in.skipNBytes(from);
            in.transferTo(os);
        }
    }

    private static String type(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        return n.endsWith(".png") ? "image/png" : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg"
                : n.endsWith(".gif") ? "image/gif" : n.endsWith(".webp") ? "image/webp" : n.endsWith(".bmp") ? "image/bmp"
                : n.endsWith(".mp4") ? "video/mp4" : n.endsWith(".webm") ? "video/webm" : "application/octet-stream";
    }

    // ---- routing ---------------------------------------------------------------------------

    private Reply route(Req q) throws Exception {
        String path = q.path;
        if (path.startsWith("/api/v1/")) return api(path.substring(8), q);
        if (path.equals("/api/auth/verification/send") && q.method.equals("POST")) return sendVerification(q);
        if (path.equals("/app/authorize")) return authorize(q);
        if (path.equals("/app/verify")) return verify(q);
        if (path.startsWith("/files/")) return file(path.substring(7));
        Matcher link = Pattern.compile("^/s/([A-Za-z0-9]+)(/comments)?$").matcher(path);
        if (link.matches()) return link.group(2) == null ? openLink(link.group(1), q) : comment(link.group(1), q);
        if (q.method.equals("GET") && !path.startsWith("/api/")) return dashboard();
        return fail(404, "Not found.");
    }

    private Reply api(String route, Req q) throws Exception {
        String m = q.method;
        switch (route) {
            case "app-config": return appConfig();
            case "auth/app-token": return m.equals("POST") ? appToken(q) : fail(405, "Method not allowed.");
            case "trial/start", "trial/status", "trial/convert": return fail(403, REFUSED_TRIAL);
            case "send-feedback": return m.equals("POST") ? feedback(q) : fail(405, "Method not allowed.");
            case "check/app-version": return appVersion(q);
            default: break;
        }
        JsonObject account = signedIn(q);
        if (account == null) return fail(401, "Your session has ended. Please sign in again.");
        if (account.has("email_verified") && !account.get("email_verified").getAsBoolean()) {
            Reply r = fail(401, "Please verify your email address to continue.");
            r.json.addProperty("code", "EMAIL_NOT_VERIFIED");
            r.json.addProperty("email", str(account, "email"));
            return r;
        }
        Matcher chunk = Pattern.compile("^uploads/([A-Za-z0-9]+)/(chunks/(\\d+)|complete)$").matcher(route);
        if (chunk.matches())
            return chunk.group(3) != null ? uploadChunk(chunk.group(1), Integer.parseInt(chunk.group(3)), q)
                    : uploadComplete(chunk.group(1), q, account);
        Matcher capture = Pattern.compile("^my-captures/([A-Za-z0-9_-]+)$").matcher(route);
        if (capture.matches() && !route.equals("my-captures/tags")) return myCapture(capture.group(1), q);
        switch (route) {
            case "me": return ok("OK", account);
            case "logout": return logout(q);
            case "usage": return usage(account);
            case "app-limits": return ok("OK", limits(account));
            case "change-profile": return m.equals("PUT") ? changeProfile(q, account) : fail(405, "Method not allowed.");
            case "change-avatar": return changeAvatar(q, account);
            case "dd/workspaces": return workspaces();
            case "dd/users": return users(account);
            case "workspace": return createWorkspace(q, account);
            case "sharing-options": return sharingOptions(account);
            case "integrations": return integrations();
            case "my-captures": return myCaptures(q);
            case "my-captures/tags": return tags();
            case "upload-image": return upload(q, account, "image", "image", "uploadScreenshot");
            case "upload-video": return upload(q, account, "video", "video", "uploadScreenRecordVideos");
            case "generate-short-url": return shortUrl(q, account);
            case "uploads": return uploadCreate(q, account);
            case "guides": return guide(q, account);
            case "activity/sync": return activitySync(q);
            case "activity-feed": return activityFeed(q);
            case "recording-summary": return summary(q);
            default: return fail(404, "Not found.");
        }
    }

    // ---- account and sign-in ---------------------------------------------------------------

    private JsonObject account() {
        JsonObject account = store.read("account");
        if (!account.has("id")) {
            account.addProperty("id", "acc-" + token(6));
            account.addProperty("client_id", "cl-" + token(6));
            account.add("created_by_id", account.get("id"));
            String user = System.getProperty("user.name", "user");
            account.addProperty("name", user.substring(0, 1).toUpperCase(Locale.ROOT) + user.substring(1));
            account.addProperty("email", user + "@localhost.localdomain");
            account.addProperty("status", "ACTIVE");
            account.addProperty("is_owner", true);
            account.addProperty("enable_account_activity_notification", true);
            account.addProperty("enable_product_service_notification", true);
            account.addProperty("email_verified", true);
            JsonArray permissions = new JsonArray();
            FREE.stream().sorted().forEach(permissions::add);
            account.add("permissions", permissions);
            store.write("account", account);
        }
        return account;
    }

    private boolean can(JsonObject account, String permission) {
        return account.getAsJsonArray("permissions").contains(new com.google.gson.JsonPrimitive(permission));
    }

    private JsonObject signedIn(Req q) {
        String auth = q.ex.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        return store.read("tokens").has(auth.substring(7).trim()) ? account() : null;
    }

    private Reply authorize(Req q) {
        if (q.s("redirect_uri") == null) {
            String error = q.s("error");
            return error == null ? page(200, "You’re signed in", "<p>Return to ATCapture to continue.</p>")
                    : page(400, "Sign-in didn’t finish", "<p>Reason: " + esc(error) + ". Start again from ATCapture.</p>");
        }
        String redirect = q.s("redirect_uri");
        boolean loopback = redirect.matches("http://(127\\.0\\.0\\.1|localhost|\\[::1]):\\d+/.*");
        if (!loopback && !redirect.startsWith("atcapture://"))
            return page(400, "Sign-in refused", "<p>The app’s return address must be on this computer.</p>");
        if (q.s("code_challenge") == null || !"S256".equals(q.s("code_challenge_method")))
            return page(400, "Sign-in refused", "<p>The app didn’t send a S256 code challenge.</p>");
        account();
        String code = token(24);
        JsonObject codes = store.read("codes");
        JsonObject entry = new JsonObject();
        entry.addProperty("challenge", q.s("code_challenge"));
        entry.addProperty("redirect_uri", redirect);
        entry.addProperty("expires_at", Instant.now().plus(5, ChronoUnit.MINUTES).toString());
        codes.add(code, entry);
        store.write("codes", codes);
        String state = q.s("state");
        return redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code=" + enc(code)
                + (state != null ? "&state=" + enc(state) : ""));
    }

    private Reply appToken(Req q) throws Exception {
        String code = q.s("code"), verifier = q.s("code_verifier");
        JsonObject codes = store.read("codes");
        JsonObject entry = code == null ? null : codes.getAsJsonObject(code);
        if (entry != null) {
            codes.remove(code);
            store.write("codes", codes);
        }
        if (entry == null || Instant.now().isAfter(Instant.parse(str(entry, "expires_at"))))
            return fail(400, "This sign-in has expired. Please sign in again.");
        String challenge = verifier == null ? "" : Base64.getUrlEncoder().withoutPadding().encodeToString(
                MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        if (!challenge.equals(str(entry, "challenge")))
            return fail(400, "This sign-in couldn’t be verified. Please sign in again.");
        String token = token(32);
        JsonObject tokens = store.read("tokens");
        JsonObject session = new JsonObject();
        session.addProperty("device_name", q.s("device_name"));
        session.addProperty("created_at", Instant.now().toString());
        tokens.add(token, session);
        store.write("tokens", tokens);
        Reply r = ok("Signed in.", null);
        r.json.addProperty("token", token);
        return r;
    }

    private Reply logout(Req q) {
        JsonObject tokens = store.read("tokens");
        tokens.remove(q.ex.getRequestHeaders().getFirst("Authorization").substring(7).trim());
        store.write("tokens", tokens);
        return ok("Signed out.", null);
    }

    private Reply sendVerification(Req q) {
        JsonObject account = account();
        if (q.s("email") == null || !q.s("email").equalsIgnoreCase(str(account, "email")))
            return fail(404, "There is no account with that email address.");
        if (!account.has("email_verified") || account.get("email_verified").getAsBoolean())
            return fail(409, "This email address is already verified.");
        String token = token(16);
        account.addProperty("verify_token", token);
        store.write("account", account);
        // Mail can't be sent from here; the link is written where the owner of this folder can read it.
        appendLine("mail.log", str(account, "email") + " " + base + "/app/verify?token=" + token);
        return ok("Verification link sent.", null);
    }

    private Reply verify(Req q) {
        JsonObject account = account();
        if (q.s("token") == null || !q.s("token").equals(str(account, "verify_token")))
            return page(400, "Link expired", "<p>Ask ATCapture for a new verification link.</p>");
        account.remove("verify_token");
        account.addProperty("email_verified", true);
        store.write("account", account);
        return page(200, "Email verified", "<p>Sign in to ATCapture again.</p>");
    }

    private Reply dashboard() {
        JsonObject account = account();
        return page(200, "ATCapture dashboard", "<p>" + esc(str(account, "name")) + " (" + esc(str(account, "email"))
                + ")</p><p>Plan: Free. Payments can’t be taken here.</p><p>Captures: " + captures().size() + "</p>");
    }

    private Reply appConfig() {
        JsonObject cfg = store.read("config");
        JsonObject info = new JsonObject();
        info.addProperty("dashboard_url", base);
        info.addProperty("register_url", base + "/register");
        info.addProperty("website_url", base);
        info.addProperty("link_base_url", base + "/s");
        info.addProperty("billing_url", base + "/dashboard/billing");
        info.addProperty("capture_url", base + "/dashboard/captures/{id}");
        info.addProperty("captures_url", base + "/dashboard/captures");
        info.addProperty("profile_refresh_minutes", cfg.has("profile_refresh_minutes") ? cfg.get("profile_refresh_minutes").getAsInt() : 30);
        if (cfg.has("notice")) info.add("notice", cfg.get("notice"));
        return ok("OK", info);
    }

    private Reply usage(JsonObject account) {
        JsonObject info = new JsonObject();
        info.addProperty("plan", "Free");
        info.addProperty("captures_used", captures().size());
        info.addProperty("capture_limit", captureLimit());
        return ok("OK", info);
    }

    private int captureLimit() {
        JsonObject cfg = store.read("config");
        return cfg.has("capture_limit") ? cfg.get("capture_limit").getAsInt() : 25;
    }

    private JsonObject limits(JsonObject account) {
        JsonObject cfg = store.read("config");
        JsonObject info = new JsonObject();
        if (can(account, "removeLimitedRecordDuration")) info.add("recording_minutes", com.google.gson.JsonNull.INSTANCE);
        else info.addProperty("recording_minutes", 5);
        info.addProperty("image_mb", cfg.has("image_mb") ? cfg.get("image_mb").getAsInt() : 10);
        info.addProperty("video_mb", cfg.has("video_mb") ? cfg.get("video_mb").getAsInt() : 200);
        info.addProperty("scrolling_managed", true);
        info.addProperty("ai_summary", true);
        JsonObject plan = new JsonObject();
        plan.addProperty("name", "Free");
        plan.add("can_try", new JsonArray());
        info.add("plan", plan);
        return info;
    }

    private Reply changeProfile(Req q, JsonObject account) {
        String name = q.s("name");
        if (name == null || name.isBlank()) return fail(422, "Please enter your full name.");
        if (q.s("email") != null && !q.s("email").equalsIgnoreCase(str(account, "email")))
            return fail(422, "Your email address can only be changed on the dashboard.");
        String mobile = q.s("mobile");
        if (mobile != null && !mobile.isBlank() && !mobile.matches("\\d{4,15}"))
            return fail(422, "Please enter a valid phone number.");
        account.addProperty("name", name.trim());
        for (String key : new String[]{"dial_code", "mobile", "address", "designation"})
            if (q.s(key) != null) account.addProperty(key, q.s(key).trim());
        store.write("account", account);
        return ok("Your profile was updated.", account);
    }

    private Reply changeAvatar(Req q, JsonObject account) throws IOException {
        Part part = q.files.get("avatar");
        if (part == null) return fail(422, "Choose a photo to upload.");
        if (ImageIO.read(new java.io.ByteArrayInputStream(part.data())) == null)
            return fail(422, "That file isn’t a picture ATCapture can use.");
        String ext = ext(part.fileName(), ".png");
        Path out = store.files().resolve("avatars").resolve(str(account, "id") + "-" + token(4) + ext);
        Files.createDirectories(out.getParent());
        Files.write(out, part.data());
        account.addProperty("avatar", base + "/files/avatars/" + out.getFileName());
        store.write("account", account);
        return ok("Your profile photo was updated.", account);
    }

    private Reply feedback(Req q) {
        for (String key : new String[]{"fullname", "email", "subject", "description"})
            if (q.s(key) == null || q.s(key).isBlank()) return fail(422, "Please fill in the " + key + ".");
        int rating;
        try {
            rating = Integer.parseInt(q.s("rating"));
        } catch (Exception e) {
            rating = 0;
        }
        if (rating < 1 || rating > 5) return fail(422, "Please rate ATCapture from 1 to 5 stars.");
        if (q.s("description").trim().length() < 20) return fail(422, "Please tell us a little more (20 characters or more).");
        JsonObject all = store.read("feedback");
        JsonObject entry = q.p.deepCopy();
        entry.addProperty("rating", rating);
        entry.addProperty("received_at", Instant.now().toString());
        all.add("f-" + token(6), entry);
        store.write("feedback", all);
        return ok("Thank you for your feedback" + (rating >= 4 ? "! We’re glad you like ATCapture." : ". We’ll use it to make ATCapture better."), null);
    }

    private Reply appVersion(Req q) throws Exception {
        Path dir = store.dir.resolve("updates");
        Path manifestFile = dir.resolve("manifest.json");
        if (!Files.isRegularFile(manifestFile)) return fail(404, "No updates available.");
        JsonObject manifest = JsonParser.parseString(Files.readString(manifestFile)).getAsJsonObject();
        long offered = Long.parseLong(str(manifest, "version_code").replaceAll("\\D", ""));
        long current = Long.parseLong(String.valueOf(q.s("version_code")).replaceAll("\\D", "0"));
        String platform = str(manifest, "platform_type");
        if (offered <= current || (platform != null && q.s("platform_type") != null && !platform.equalsIgnoreCase(q.s("platform_type"))))
            return fail(404, "No updates available.");
        Path installer = dir.resolve(str(manifest, "file"));
        if (!Files.isRegularFile(installer)) return fail(404, "No updates available.");
        JsonObject info = manifest.deepCopy();
        info.remove("file");
        info.addProperty("download_url", base + "/files/updates/" + enc(installer.getFileName().toString()));
        info.addProperty("file_size", String.valueOf(Files.size(installer)));
        info.addProperty("checksum", sha256(installer));
        return ok("A new version is available.", info);
    }

    // ---- groups, sharing ---------------------------------------------------------------------

    private Reply workspaces() {
        JsonArray out = new JsonArray();
        for (Map.Entry<String, JsonElement> e : store.read("workspaces").entrySet()) {
            JsonObject w = e.getValue().getAsJsonObject();
            if ("ACTIVE".equals(str(w, "status"))) out.add(dd(e.getKey(), str(w, "name")));
        }
        return list(out);
    }

    private Reply users(JsonObject account) {
        JsonArray out = new JsonArray();
        out.add(dd(str(account, "id"), str(account, "name")));
        return list(out);
    }

    private Reply createWorkspace(Req q, JsonObject account) {
        if (!can(account, "createGroup")) return needsPlan("Creating groups isn’t part of the Free plan.");
        String name = q.s("name");
        if (name == null || name.isBlank()) return fail(422, "Please enter a group name.");
        JsonObject all = store.read("workspaces");
        for (Map.Entry<String, JsonElement> e : all.entrySet())
            if (name.trim().equalsIgnoreCase(str(e.getValue().getAsJsonObject(), "name")))
                return fail(422, "A group with this name already exists.");
        JsonArray users = q.p.has("users") && q.p.get("users").isJsonArray() ? q.p.getAsJsonArray("users") : new JsonArray();
        for (JsonElement u : users)
            if (!u.getAsString().equals(str(account, "id"))) return fail(422, "One of the chosen members doesn’t exist.");
        JsonObject w = new JsonObject();
        w.addProperty("name", name.trim());
        w.addProperty("status", "INACTIVE".equals(q.s("status")) ? "INACTIVE" : "ACTIVE");
        w.addProperty("description", q.s("description"));
        w.add("users", users);
        String id = "ws-" + token(6);
        all.add(id, w);
        store.write("workspaces", all);
        return ok("The group “" + name.trim() + "” was created.", dd(id, name.trim()));
    }

    private Reply sharingOptions(JsonObject account) {
        JsonObject info = new JsonObject();
        info.addProperty("can_secure", can(account, "uploadScreenshot") || can(account, "uploadScreenRecordVideos"));
        info.addProperty("has_default_password", false);
        info.addProperty("default_mode", "public");
        info.add("default_expiry", new JsonObject());
        return ok("OK", info);
    }

    private Reply integrations() {
        JsonObject info = new JsonObject();
        info.addProperty("available", false);
        info.add("list", new JsonArray());
        return ok("OK", info);
    }

    private static JsonObject dd(String id, String name) {
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("name", name);
        return o;
    }

    private static Reply needsPlan(String message) {
        Reply r = fail(403, message + " Upgrade on the dashboard to use it.");
        JsonArray needs = new JsonArray();
        needs.add("pro");
        r.json.add("subscription_needs", needs);
        return r;
    }

    // ---- captures, links and uploads ---------------------------------------------------------

    private JsonObject captures() {
        return store.read("captures");
    }

    private Reply upload(Req q, JsonObject account, String field, String kind, String permission) throws IOException {
        Part part = q.files.get(field);
        if (part == null) return fail(422, "No " + kind + " file was sent.");
        Path tmp = Files.createTempFile(store.dir, "upload-", ".part");
        Files.write(tmp, part.data());
        return newCapture(q.p, account, kind, permission, tmp, part.fileName());
    }

    /** Stores a finished upload (a file already on disk) as a capture with its short link. */
    private Reply newCapture(JsonObject fields, JsonObject account, String kind, String permission, Path file, String name) throws IOException {
        try {
            Reply refused = checkNew(fields, account, permission);
            if (refused != null) return refused;
            JsonObject existing = byLocalId(fields);
            if (existing != null) return ok("Already uploaded.", captureInfo(existing));
            long max = limits(account).get("image".equals(kind) ? "image_mb" : "video_mb").getAsLong() * 1024 * 1024;
            if (file != null && Files.size(file) > max)
                return fail(413, "The file is larger than your plan allows (" + max / 1048576 + " MB).");
            if ("image".equals(kind) && ImageIO.read(file.toFile()) == null) return fail(422, "The image couldn’t be read.");
            JsonObject c = capture(fields, kind);
            if (file != null) {
                Path out = store.files().resolve("captures").resolve(str(c, "id") + ext(name, "image".equals(kind) ? ".png" : ".mp4"));
                Files.createDirectories(out.getParent());
                Files.move(file, out);
                c.addProperty("file", store.files().relativize(out).toString().replace('\\', '/'));
                c.addProperty("size", Files.size(out));
            }
            Reply access = linkAccess(fields, c);
            if (access != null) return access;
            return saveCapture(c);
        } finally {
            if (file != null) Files.deleteIfExists(file);
        }
    }

    private Reply checkNew(JsonObject fields, JsonObject account, String permission) {
        if (!can(account, permission)) return needsPlan("Uploading isn’t part of the Free plan.");
        if (byLocalId(fields) == null && captures().size() >= captureLimit())
            return needsPlan("You’ve used all " + captureLimit() + " captures of your plan.");
        String ws = fields.has("workspace_id") ? fields.get("workspace_id").getAsString() : "";
        if (!ws.isBlank() && !store.read("workspaces").has(ws)) return fail(422, "The chosen group doesn’t exist.");
        return null;
    }

    private JsonObject byLocalId(JsonObject fields) {
        if (!fields.has("local_id")) return null;
        for (Map.Entry<String, JsonElement> e : captures().entrySet())
            if (fields.get("local_id").getAsString().equals(str(e.getValue().getAsJsonObject(), "local_id")))
                return e.getValue().getAsJsonObject();
        return null;
    }

    private JsonObject capture(JsonObject fields, String kind) {
        JsonObject c = new JsonObject();
        c.addProperty("id", "cap-" + token(6));
        c.addProperty("kind", kind);
        c.addProperty("short_code", token(5).replaceAll("[^A-Za-z0-9]", "x"));
        c.addProperty("created_at", Instant.now().toString());
        for (String key : new String[]{"title", "description", "workspace_id", "local_id", "url", "tags", "happened_at"})
            if (fields.has(key) && !fields.get(key).isJsonNull()) c.addProperty(key, fields.get(key).getAsString());
        c.addProperty("visits", 0);
        return c;
    }

    /** Reads access_mode, access_password and expires_in_days into the capture; a refusal when invalid. */
    private static Reply linkAccess(JsonObject fields, JsonObject c) {
        String mode = fields.has("access_mode") ? fields.get("access_mode").getAsString() : "public";
        if (!List.of("public", "password", "login").contains(mode)) return fail(422, "Unknown link access “" + mode + "”.");
        JsonObject access = new JsonObject();
        access.addProperty("mode", mode);
        if ("password".equals(mode)) {
            String password = fields.has("access_password") ? fields.get("access_password").getAsString() : "";
            if (password.length() < 4) return fail(422, "The link password needs at least 4 characters.");
            c.addProperty("password_sha256", sha256(password.getBytes(StandardCharsets.UTF_8)));
        }
        if (fields.has("expires_in_days") && !fields.get("expires_in_days").getAsString().isBlank()) {
            int days = Integer.parseInt(fields.get("expires_in_days").getAsString().trim());
            // 0 is the upload window's "Never".
            if (days < 0) return fail(422, "A link must last at least a day.");
            if (days > 0) access.addProperty("expires_at", Instant.now().plus(days, ChronoUnit.DAYS).truncatedTo(ChronoUnit.SECONDS).toString());
        }
        c.add("link_access", access);
        return null;
    }

    private Reply saveCapture(JsonObject c) {
        JsonObject all = captures();
        all.add(str(c, "id"), c);
        store.write("captures", all);
        return ok("Uploaded.", captureInfo(c));
    }

    private JsonObject captureInfo(JsonObject c) {
        JsonObject info = new JsonObject();
        String url = base + "/s/" + str(c, "short_code");
        info.addProperty("capture_id", str(c, "id"));
        info.addProperty("short_code", str(c, "short_code"));
        info.addProperty("short_url", url);
        info.addProperty("url", url);
        info.addProperty("kind", str(c, "kind"));
        info.addProperty("title", str(c, "title"));
        info.addProperty("created_at", str(c, "created_at"));
        if (c.has("size")) info.add("size", c.get("size"));
        // Only the owner is told the capture id that names the file, so this address works as a key.
        if (c.has("file")) info.addProperty("file_url", base + "/files/" + str(c, "file"));
        if (c.has("tags")) info.addProperty("tags", str(c, "tags"));
        if (c.has("workspace_id") && store.read("workspaces").has(str(c, "workspace_id"))) {
            info.addProperty("workspace_id", str(c, "workspace_id"));
            info.addProperty("workspace_name", str(store.read("workspaces").getAsJsonObject(str(c, "workspace_id")), "name"));
        }
        info.addProperty("visits", c.get("visits").getAsInt());
        info.add("link_access", c.get("link_access"));
        return info;
    }

    private Reply shortUrl(Req q, JsonObject account) throws IOException {
        String url = q.s("url");
        if (url == null || !url.matches("(?i)https?://\\S+")) return fail(422, "Please enter a web address that starts with http:// or https://.");
        Reply refused = checkNew(q.p, account, "createShortUrl");
        if (refused != null) return refused;
        JsonObject existing = byLocalId(q.p);
        if (existing != null) return ok("Already shortened.", captureInfo(existing));
        JsonObject c = capture(q.p, "link");
        Reply access = linkAccess(q.p, c);
        return access != null ? access : saveCapture(c);
    }

    private Reply uploadCreate(Req q, JsonObject account) {
        if (!q.method.equals("POST")) return fail(405, "Method not allowed.");
        JsonObject cfg = store.read("config");
        // "chunked": false in config.json plays a service without the chunked API.
        if (cfg.has("chunked") && !cfg.get("chunked").getAsBoolean()) return fail(404, "Not found.");
        Reply refused = checkNew(q.p, account, "uploadScreenRecordVideos");
        if (refused != null) return refused;
        long size = q.p.has("size") ? q.p.get("size").getAsLong() : -1;
        if (size < 0 || q.s("file_name") == null) return fail(422, "The upload needs a file name and size.");
        JsonObject up = new JsonObject();
        up.addProperty("file_name", q.s("file_name"));
        up.addProperty("size", size);
        up.addProperty("received_bytes", 0);
        up.addProperty("chunk_size", cfg.has("chunk_size") ? cfg.get("chunk_size").getAsInt() : 4 * 1024 * 1024);
        String id = token(9).replaceAll("[^A-Za-z0-9]", "x");
        JsonObject all = store.read("uploads");
        all.add(id, up);
        store.write("uploads", all);
        JsonObject info = new JsonObject();
        info.addProperty("upload_id", id);
        info.add("chunk_size", up.get("chunk_size"));
        return ok("Upload started.", info);
    }

    private Reply uploadChunk(String id, int index, Req q) throws IOException {
        JsonObject all = store.read("uploads");
        JsonObject up = all.getAsJsonObject(id);
        if (up == null) return fail(404, "Unknown upload.");
        Part part = q.files.get("chunk");
        if (part == null) return fail(422, "No chunk was sent.");
        long received = up.get("received_bytes").getAsLong(), size = up.get("size").getAsLong();
        long at = (long) index * up.get("chunk_size").getAsLong();
        JsonObject info = new JsonObject();
        if (at != received || received + part.data().length > size) {
            info.addProperty("received_bytes", received);
            Reply r = fail(409, "Chunk out of order; resume from the server's offset.");
            r.json.add("info", info);
            return r;
        }
        Files.write(store.dir.resolve("uploads-" + id + ".part"), part.data(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        up.addProperty("received_bytes", received + part.data().length);
        store.write("uploads", all);
        info.addProperty("received_bytes", received + part.data().length);
        // "lose_chunk_reply": true in config.json keeps one chunk but loses its answer, as a dropped connection would.
        JsonObject cfg = store.read("config");
        if (cfg.has("lose_chunk_reply") && cfg.remove("lose_chunk_reply").getAsBoolean()) {
            store.write("config", cfg);
            return fail(503, "Service unavailable.");
        }
        return ok("Chunk received.", info);
    }

    private Reply uploadComplete(String id, Req q, JsonObject account) throws IOException {
        JsonObject all = store.read("uploads");
        JsonObject up = all.getAsJsonObject(id);
        if (up == null) return fail(404, "Unknown upload.");
        if (up.get("received_bytes").getAsLong() != up.get("size").getAsLong())
            return fail(409, "The upload isn’t complete yet.");
        Path part = store.dir.resolve("uploads-" + id + ".part");
        if (!Files.exists(part)) Files.createFile(part);
        all.remove(id);
        store.write("uploads", all);
        return newCapture(q.p, account, "video", "uploadScreenRecordVideos", part, str(up, "file_name"));
    }

    private Reply guide(Req q, JsonObject account) throws IOException {
        if (q.s("title") == null || q.s("title").isBlank()) return fail(422, "Please give the guide a title.");
        JsonElement steps;
        try {
            steps = JsonParser.parseString(String.valueOf(q.s("steps")));
        } catch (Exception e) {
            return fail(422, "The guide steps couldn’t be read.");
        }
        if (!steps.isJsonArray() || steps.getAsJsonArray().isEmpty()) return fail(422, "A guide needs at least one step.");
        Reply refused = checkNew(q.p, account, "uploadScreenshot");
        if (refused != null) return refused;
        JsonObject c = capture(q.p, "guide");
        Reply access = linkAccess(q.p, c);
        if (access != null) return access;
        Path dir = store.files().resolve("guides").resolve(str(c, "id"));
        Files.createDirectories(dir);
        JsonArray stored = steps.getAsJsonArray();
        for (int i = 0; i < stored.size(); i++) {
            Part image = q.files.get("images_" + i);
            if (image == null || !stored.get(i).isJsonObject()) continue;
            Path out = dir.resolve(i + ext(image.fileName(), ".png"));
            Files.write(out, image.data());
            stored.get(i).getAsJsonObject().addProperty("image", "guides/" + str(c, "id") + "/" + out.getFileName());
        }
        c.add("steps", stored);
        return saveCapture(c);
    }

    private Reply myCaptures(Req q) {
        String search = q.s("search") == null ? "" : q.s("search").toLowerCase(Locale.ROOT);
        String kind = q.s("kind");
        String tag = q.s("tag");
        List<JsonObject> found = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : captures().entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            String title = String.valueOf(str(c, "title")).toLowerCase(Locale.ROOT);
            if (!search.isEmpty() && !title.contains(search)) continue;
            if (kind != null && !kind.isBlank() && !kind.equals(str(c, "kind"))) continue;
            if (tag != null && !tag.isBlank() && !tagList(c).contains(tag)) continue;
            if (q.s("workspace_id") != null && !q.s("workspace_id").isBlank() && !q.s("workspace_id").equals(str(c, "workspace_id"))) continue;
            found.add(captureInfo(c));
        }
        found.sort((a, b) -> str(b, "created_at").compareTo(str(a, "created_at")));
        int perPage = q.s("per_page") == null ? 30 : Math.max(1, Integer.parseInt(q.s("per_page")));
        int pageNo = q.s("page") == null ? 1 : Math.max(1, Integer.parseInt(q.s("page")));
        JsonArray items = new JsonArray();
        found.stream().skip((long) (pageNo - 1) * perPage).limit(perPage).forEach(items::add);
        Reply r = list(items);
        JsonObject info = new JsonObject();
        info.addProperty("total", found.size());
        info.addProperty("page", pageNo);
        info.addProperty("per_page", perPage);
        r.json.add("info", info);
        return r;
    }

    private Reply myCapture(String id, Req q) throws IOException {
        JsonObject all = captures();
        JsonObject c = all.getAsJsonObject(id);
        if (c == null) return fail(404, "This capture doesn’t exist any more.");
        if (q.method.equals("GET")) return ok("OK", captureInfo(c));
        if (q.method.equals("PUT")) {
            String ws = q.s("workspace_id") == null ? "" : q.s("workspace_id");
            if (!ws.isBlank() && !store.read("workspaces").has(ws)) return fail(422, "The chosen group doesn’t exist.");
            c.addProperty("workspace_id", ws);
            store.write("captures", all);
            return ok("The capture was moved.", captureInfo(c));
        }
        if (!q.method.equals("DELETE")) return fail(405, "Method not allowed.");
        if (c.has("file")) Files.deleteIfExists(store.files().resolve(str(c, "file")));
        all.remove(id);
        store.write("captures", all);
        return ok("The capture was deleted.", null);
    }

    private Reply tags() {
        Map<String, Integer> counts = new TreeMap<>();
        for (Map.Entry<String, JsonElement> e : captures().entrySet())
            for (String t : tagList(e.getValue().getAsJsonObject())) counts.merge(t, 1, Integer::sum);
        JsonArray tags = new JsonArray();
        counts.forEach((name, n) -> {
            JsonObject t = new JsonObject();
            t.addProperty("name", name);
            t.addProperty("count", n);
            tags.add(t);
        });
        JsonObject info = new JsonObject();
        info.add("tags", tags);
        return ok("OK", info);
    }

    private static List<String> tagList(JsonObject c) {
        List<String> out = new ArrayList<>();
        if (c.has("tags")) for (String t : c.get("tags").getAsString().split(",")) if (!t.isBlank()) out.add(t.trim());
        return out;
    }

    private Reply file(String rel) throws IOException {
        Path root = rel.startsWith("updates/") ? store.dir : store.files();
        Path f = root.resolve(URLDecoder.decode(rel, StandardCharsets.UTF_8)).normalize();
        if (!f.startsWith(root) || !Files.isRegularFile(f) || f.getFileName().toString().endsWith(".json"))
            return fail(404, "Not found.");
        Reply r = new Reply();
        r.file = f;
        return r;
    }

    /** Opening a short link: checks its access, counts the view, then redirects or serves it. */
    private Reply openLink(String code, Req q) throws IOException {
        JsonObject all = captures();
        JsonObject c = null;
        for (Map.Entry<String, JsonElement> e : all.entrySet())
            if (code.equals(str(e.getValue().getAsJsonObject(), "short_code"))) c = e.getValue().getAsJsonObject();
        if (c == null) return page(404, "Link not found", "<p>This link doesn’t exist.</p>");
        JsonObject access = c.getAsJsonObject("link_access");
        if (access.has("expires_at") && Instant.now().isAfter(Instant.parse(str(access, "expires_at"))))
            return page(410, "Link expired", "<p>This link has expired.</p>");
        if ("password".equals(str(access, "mode")) && (q.s("password") == null
                || !sha256(q.s("password").getBytes(StandardCharsets.UTF_8)).equals(str(c, "password_sha256"))))
            return page(401, "Password required", "<form><input type='password' name='password'><button>Open</button></form>");
        if ("login".equals(str(access, "mode")) && signedIn(q) == null)
            return page(401, "Sign-in required", "<p>Sign in to ATCapture to open this link.</p>");
        if (!q.method.equals("HEAD")) {
            c.addProperty("visits", c.get("visits").getAsInt() + 1);
            store.write("captures", all);
            event(c, "views", null);
        }
        if ("link".equals(str(c, "kind"))) return redirect(str(c, "url"));
        if ("guide".equals(str(c, "kind"))) {
            StringBuilder sb = new StringBuilder("<ol>");
            for (JsonElement s : c.getAsJsonArray("steps")) {
                JsonObject step = s.getAsJsonObject();
                sb.append("<li>").append(esc(step.has("text") ? str(step, "text") : ""));
                if (step.has("image")) sb.append("<br><img src='/files/").append(str(step, "image")).append("'>");
                sb.append("</li>");
            }
            return page(200, String.valueOf(str(c, "title")), sb.append("</ol>").toString());
        }
        Reply r = file(str(c, "file"));
        if (r.file != null) r.type = type(r.file.getFileName().toString());
        return r;
    }

    /** A viewer's comment on a shared capture; it reaches the owner through the activity feed. */
    private Reply comment(String code, Req q) {
        if (!q.method.equals("POST")) return fail(405, "Method not allowed.");
        for (Map.Entry<String, JsonElement> e : captures().entrySet()) {
            JsonObject c = e.getValue().getAsJsonObject();
            if (!code.equals(str(c, "short_code"))) continue;
            if (q.s("text") == null || q.s("text").isBlank()) return fail(422, "Please write a comment.");
            JsonObject row = new JsonObject();
            row.addProperty("author", q.s("author") == null || q.s("author").isBlank() ? "Someone" : q.s("author").trim());
            String text = q.s("text").trim();
            row.addProperty("excerpt", text.length() > 120 ? text.substring(0, 117) + "…" : text);
            row.addProperty("reply", "1".equals(q.s("reply")) || "true".equals(q.s("reply")));
            event(c, "comment", row);
            return ok("Comment posted.", null);
        }
        return fail(404, "This link doesn’t exist.");
    }

    private Reply summary(Req q) {
        JsonArray lines = q.p.has("lines") && q.p.get("lines").isJsonArray() ? q.p.getAsJsonArray("lines") : new JsonArray();
        List<Summary.Line> said = new ArrayList<>();
        for (JsonElement e : lines)
            if (e.isJsonObject() && e.getAsJsonObject().has("t") && e.getAsJsonObject().has("text"))
                said.add(new Summary.Line(e.getAsJsonObject().get("t").getAsDouble(), e.getAsJsonObject().get("text").getAsString()));
        if (said.isEmpty()) return fail(422, "There is no speech to summarise.");
        double duration = q.p.has("duration") ? q.p.get("duration").getAsDouble() : said.get(said.size() - 1).t();
        return ok("OK", Summary.of(said, duration));
    }

    // ---- activity ------------------------------------------------------------------------------

    private void event(JsonObject c, String kind, JsonObject extra) {
        JsonObject row = extra != null ? extra : new JsonObject();
        row.addProperty("event", kind);
        row.addProperty("capture_id", str(c, "id"));
        row.addProperty("kind", str(c, "kind"));
        if (c.has("title")) row.addProperty("title", str(c, "title"));
        row.addProperty("at", Instant.now().toString());
        JsonObject activity = store.read("activity");
        if (!activity.has("events")) activity.add("events", new JsonArray());
        activity.getAsJsonArray("events").add(row);
        store.write("activity", activity);
    }

    /** Rows newer than since, newest first; views are summed per capture and sent only on request. */
    private Reply activityFeed(Req q) {
        Instant since;
        try {
            since = Instant.parse(String.valueOf(q.s("since")));
        } catch (Exception e) {
            return fail(422, "since must be an ISO-8601 time.");
        }
        boolean views = "views".equals(q.s("include"));
        JsonArray events = store.read("activity").has("events") ? store.read("activity").getAsJsonArray("events") : new JsonArray();
        JsonArray items = new JsonArray();
        Map<String, JsonObject> viewRows = new LinkedHashMap<>();
        for (int i = events.size() - 1; i >= 0; i--) {
            JsonObject row = events.get(i).getAsJsonObject();
            if (!Instant.parse(str(row, "at")).isAfter(since)) continue;
            if (!"views".equals(str(row, "event"))) {
                items.add(row);
            } else if (views) {
                JsonObject sum = viewRows.computeIfAbsent(str(row, "capture_id"), k -> {
                    JsonObject copy = row.deepCopy();
                    copy.addProperty("count", 0);
                    items.add(copy);
                    return copy;
                });
                sum.addProperty("count", sum.get("count").getAsInt() + 1);
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("now", Instant.now().toString());
        info.add("items", items);
        return ok("OK", info);
    }

    private Reply activitySync(Req q) {
        if (!q.p.has("events") || !q.p.get("events").isJsonArray()) return fail(422, "events must be a list.");
        JsonObject journal = store.read("journal");
        JsonArray synced = new JsonArray();
        for (JsonElement e : q.p.getAsJsonArray("events")) {
            if (!e.isJsonObject() || !e.getAsJsonObject().has("local_id") || !e.getAsJsonObject().has("action"))
                return fail(422, "Every event needs a local_id and an action.");
            String id = e.getAsJsonObject().get("local_id").getAsString();
            journal.add(id, e);
            synced.add(id);
        }
        store.write("journal", journal);
        JsonObject info = new JsonObject();
        info.add("synced", synced);
        return ok("Synced.", info);
    }

    // ---- small helpers -------------------------------------------------------------------------

    private void appendLine(String name, String line) {
        try {
            Files.writeString(store.dir.resolve(name), line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String ext(String fileName, String fallback) {
        int dot = fileName == null ? -1 : fileName.lastIndexOf('.');
        String ext = dot < 0 ? "" : fileName.substring(dot).toLowerCase(Locale.ROOT);
        return ext.matches("\\.[a-z0-9]{1,5}") ? ext : fallback;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;");
    }

    private static String sha256(Path file) throws Exception {
        MessageDigest d = MessageDigest.getInstance("SHA-256");
        try (InputStream in = Files.newInputStream(file)) {
            byte[] buf = new byte[65536];
            for (int n; (n = in.read(buf)) > 0; ) d.update(buf, 0, n);
        }
        return HexFormat.of().formatHex(d.digest());
    }

    private static String sha256(byte[] data) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
