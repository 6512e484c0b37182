package com.bellaza.atcapture.main.auth;

import com.bellaza.atcapture.restclient.HttpCallback;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.AppConfig;
import com.bellaza.atcapture.utilities.SweetAlert;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.dao.Resp;

import java.awt.Desktop;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Browser based device sign in (PKCE plus a loopback redirect) for the dashboard.
 * The authorization code is exchanged for the device token inside this JVM.
 * An atcapture:// callback is used as a fallback when the loopback listener
 * can't be opened.
 */
public final class BrowserSignIn {
    /**
     * Five minutes, 300,000 ms, used both as the listener deadline and as the fallback timer.
     */
    private static final long WAIT_MS = 5 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * The flow a protocol callback is routed to; start replaces it, and each ending path clears it
     * only while it still points at that flow.
     */
    private static volatile BrowserSignIn pending;

    public interface Listener {
        void onSignedIn(String deviceToken);
        void onFailed(String message);
        void onCanceled();
    }

    /**
     * 48 random bytes encode to a 64-character base64url verifier (48 * 4 / 3); the 24-byte state
     * gives 32 characters.
     */
    private final String verifier = random(48);
    private final String state = random(24);
    private final Listener listener;
    private ServerSocket server;
    private String redirectUri;
    /**
     * Volatile because the listener thread, the timeout thread and the REST callback all read and
     * set it.
     */
    private volatile boolean finished = false;

    private BrowserSignIn(Listener listener) { this.listener = listener; }

    /**
     * Any previous flow is canceled first, so its listener gets onCanceled before the new flow is
     * published.
     */
    public static synchronized BrowserSignIn start(Listener listener) {
        if (pending != null) pending.cancel();
        BrowserSignIn flow = new BrowserSignIn(listener);
        pending = flow;
        try {
            // Port 0 lets the OS pick a free port, and binding to the loopback address accepts
            // only local connections.
            flow.server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
            // A one-second accept timeout lets the listen loop recheck finished and the deadline
            // about once a second.
            flow.server.setSoTimeout(1000);
            flow.redirectUri = "http://127.0.0.1:" + flow.server.getLocalPort() + "/callback";
            Thread t = new Thread(flow::listen, "atc-signin-listener");
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            /* loopback failed: fall back to the atcapture:// protocol bridge */
            SweetAlert.log(e);
            flow.server = null;
            flow.redirectUri = "atcapture://auth";
            // After WAIT_MS this calls fail, which does nothing if the flow has already ended.
            Thread timeout = new Thread(() -> {
                try { Thread.sleep(WAIT_MS); } catch (InterruptedException ignored) {}
                flow.fail("The sign-in took too long. Please try again.");
            }, "atc-signin-timeout");
            timeout.setDaemon(true);
            timeout.start();
        }
        // The browser opens only after redirectUri is set, because authorizeUrl embeds it.
        flow.openBrowser();
        return flow;
    }

    public String authorizeUrl() {
        Map<String, String> query = new LinkedHashMap<>();
        query.put("client", "windows");
        query.put("redirect_uri", redirectUri);
        query.put("state", state);
        query.put("code_challenge", challenge(verifier));
        query.put("code_challenge_method", "S256");
        StringBuilder sb = new StringBuilder(AppConfig.dashboardUrl()).append("/app/authorize");
        char sep = '?';
        for (Map.Entry<String, String> e : query.entrySet()) {
            sb.append(sep).append(e.getKey()).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            sep = '&';
        }
        return sb.toString();
    }

    public void openBrowser() {
        // Setting the system property atcapture.noBrowser=true skips opening the browser;
        // authorizeUrl still gives the link.
        if (Boolean.getBoolean("atcapture.noBrowser")) return;
        try {
            Desktop.getDesktop().browse(new URI(authorizeUrl()));
        } catch (Exception e) {
            // A browser failure is only logged; the flow keeps waiting until the timeout or
            // cancel.
            SweetAlert.log(e);
        }
    }

    public void cancel() {
        if (finished) return;
        finished = true;
        closeServer();
        if (pending == this) pending = null;
        listener.onCanceled();
    }

    // ---- loopback listener ----

    private void listen() {
        // Each pass accepts one connection, serves one request and closes it through
        // try-with-resources.
        long deadline = System.currentTimeMillis() + WAIT_MS;
        while (!finished && System.currentTimeMillis() < deadline) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
                // Only the request line is read; "GET /callback?code=abc&state=xyz HTTP/1.1"
                // splits so parts[1] is "/callback?code=abc&state=xyz".
                String line = in.readLine();
                if (line == null) continue;
                String[] parts = line.split(" ");
                if (parts.length < 2 || !"GET".equals(parts[0])
                        || !parts[1].startsWith("/callback")) {
                    respond(socket.getOutputStream(), "404 Not Found", null);
                    continue;
                }
                // handle can block on the token exchange for up to 90 s before the browser
                // receives its 302.
                String redirect = handle(query(parts[1]));
                respond(socket.getOutputStream(), "302 Found", redirect);
                // The redirect has already been sent, so the loop can stop once the flow has
                // ended.
                if (finished) break;
            } catch (SocketTimeoutException ignored) {
            } catch (Exception e) {
                // Errors after the flow ends are expected, for example accept failing on the
                // closed server socket.
                if (!finished) SweetAlert.log(e);
            } catch (Throwable t) {
                SweetAlert.log(new Exception(t));
                fail("Couldn’t finish signing in. Please try again.");
            }
        }
        // Reached at the deadline; closeServer afterwards is harmless because it checks isClosed.
        if (!finished) fail("The sign-in took too long. Please try again.");
        closeServer();
    }

    /**
     * A null location produces a 404 with "Not found"; otherwise a 302 with a Location header.
     * Content-Length counts UTF-8 bytes because the ellipsis is multi-byte.
     */
    private static void respond(OutputStream out, String status, String location) throws Exception {
        String body = location == null ? "Not found" : "Returning to ATCapture…";
        String head = "HTTP/1.1 " + status + "\r\n"
                + (location != null ? "Location: " + location + "\r\n" : "")
                + "Content-Type: text/plain; charset=utf-8\r\n"
                + "Cache-Control: no-store\r\n"
                + "Connection: close\r\n"
                + "Content-Length: " + body.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.UTF_8));
        out.write(body.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /** Secondary path: handles an atcapture://auth callback. */
    public static boolean handleProtocolCallback(String url) {
        // The prefix check ignores case. False means the URL is not a sign-in link; true means it
        // was consumed, even when it has expired.
        if (url == null || !url.toLowerCase().startsWith("atcapture://auth")) return false;
        BrowserSignIn flow = pending;
        // Only a flow that fell back to the protocol redirect accepts this link.
        if (flow == null || flow.finished || !"atcapture://auth".equals(flow.redirectUri)) {
            SweetAlert.showAlert("This sign-in link has expired. Choose Sign in again in ATCapture.");
            return true;
        }
        // Without a '?' the parameter map is empty, so handle rejects the link on the state check.
        int q = url.indexOf('?');
        flow.handle(query(q < 0 ? "" : url.substring(q)));
        return true;
    }

    /**
     * Synchronized, so callbacks for one flow run one at a time. It returns the dashboard URL
     * carrying either error=… or done=1 for the browser.
     */
    private synchronized String handle(Map<String, String> params) {
        String back = AppConfig.dashboardUrl() + "/app/authorize";
        if (finished) return back + "?error=expired";
        // The state is checked before anything else, so only a redirect carrying this flow's state
        // can end it.
        if (!state.equals(params.get("state"))) return back + "?error=state";
        // An error from the server ends the flow as a cancel, and the error is echoed back
        // URL-encoded.
        if (params.containsKey("error")) {
            finished = true;
            if (pending == this) pending = null;
            listener.onCanceled();
            return back + "?error=" + URLEncoder.encode(params.get("error"), StandardCharsets.UTF_8);
        }
        String code = params.get("code");
        if (code == null || code.isBlank()) return back + "?error=exchange";
        String deviceToken = exchange(code);
        if (deviceToken == null) return back + "?error=exchange";
        // Checked again because a cancel or the timer may have ended the flow while exchange
        // blocked; the token is then dropped.
        if (finished) return back + "?error=expired";
        finished = true;
        if (pending == this) pending = null;
        listener.onSignedIn(deviceToken);
        return back + "?done=1";
    }

    /**
     * Turns the asynchronous REST callback into a blocking result. Every failure path calls fail
     * before completing with null, so finished is already true when handle sees null.
     */
    private String exchange(String code) {
        CompletableFuture<String> result = new CompletableFuture<>();
        RestClient client = new RestClient(API.APP_TOKEN_URL, ReqMethod.POST, false);
        client.addParam("code", code);
        client.addParam("code_verifier", verifier);
        client.addParam("device_name", deviceName());
        client.execute(new HttpCallback() {
            @Override public void onComplete(int statusCode, String body, Resp resp) {
                // A blank or null server message is replaced with the generic text inside fail.
                if (resp.isStatusOk() && resp.getToken() != null) result.complete(resp.getToken());
                else { fail(resp.getMessage()); result.complete(null); }
            }
            @Override public void onError(Exception e) {
                SweetAlert.log(e);
                fail("Couldn’t finish signing in. Please try again.");
                result.complete(null);
            }
            @Override public void onNetworkError(Exception e) {
                fail("ATCapture couldn’t be reached. Check your connection and try again.");
                result.complete(null);
            }
        });
        try {
            // A timeout or interruption falls into the catch and ends the flow.
            return result.get(90, TimeUnit.SECONDS);
        } catch (Exception e) {
            fail("Couldn’t finish signing in. Please try again.");
            return null;
        }
    }

    private void fail(String message) {
        // Returns early if another path has already ended the flow, so the listener is not called
        // again by this path.
        if (finished) return;
        finished = true;
        closeServer();
        if (pending == this) pending = null;
        listener.onFailed(message == null || message.isBlank()
                ? "Couldn’t sign in. Please try again." : message);
    }

    private void closeServer() {
        try {
            // Closing the socket makes a blocked accept throw, which lets the listen loop exit.
            if (server != null && !server.isClosed()) server.close();
        } catch (Exception ignored) {}
    }

    // ---- PKCE helpers ----

    private static String random(int byteCount) {
        byte[] bytes = new byte[byteCount];
        RANDOM.nextBytes(bytes);
        // Encodes as base64url with no padding, so the value can go into a URL unchanged.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    static String challenge(String verifier) {
        try {
            // S256 challenge: base64url(SHA-256(verifier as ASCII)); the 32-byte digest gives 43
            // characters.
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(digest);
        } catch (Exception e) {
            // SHA-256 is required on every Java platform, so this path is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accepts a path, a full URL or a "?…" string and reads the text after the first '?'. For
     * example, "/callback?state=a&state=b&x" gives {state=a, x=""}.
     */
    private static Map<String, String> query(String url) {
        Map<String, String> params = new LinkedHashMap<>();
        int q = url.indexOf('?');
        for (String pair : (q < 0 ? url : url.substring(q + 1)).split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq),
                    StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1),
                    StandardCharsets.UTF_8);
            // The first value wins for duplicate keys.
            params.putIfAbsent(key, value);
        }
        return params;
    }

    private static String deviceName() {
        try {
            // Falls back to the plain name when the local host name can't be resolved.
            return "ATCapture for Windows on " + InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "ATCapture for Windows";
        }
    }
}
