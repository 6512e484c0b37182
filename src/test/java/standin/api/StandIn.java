package standin.api;

import com.bellaza.atcapture.dao.MeDao;
import com.bellaza.atcapture.main.SignInManager;
import com.bellaza.atcapture.main.auth.BrowserSignIn;
import com.bellaza.atcapture.restclient.ReqMethod;
import com.bellaza.atcapture.restclient.RestClient;
import com.bellaza.atcapture.utilities.AppConfig;
import com.bellaza.atcapture.utilities.constants.API;
import com.bellaza.atcapture.utilities.constants.Pref;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts the service stand-in once per test run on a free loopback port and points the program at
 * it. Call url() before anything loads API, whose base URL is fixed when the class initialises.
 */
public final class StandIn {

    private static Path dir;
    private static int port;

    private StandIn() {
    }

    public static synchronized String url() {
        if (dir == null) {
            try {
                dir = Files.createTempDirectory("standin-api-");
                port = ApiServer.start(0, dir);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("atcapture.api", "http://127.0.0.1:" + port);
            System.setProperty("atcapture.netProbe", "127.0.0.1:" + port);
            System.setProperty("atcapture.noBrowser", "true");
            // As at the program's start: the service's configuration is asked for first.
            AppConfig.refresh();
            long end = System.currentTimeMillis() + 10_000;
            while (!AppConfig.dashboardUrl().startsWith("http://127.0.0.1") && System.currentTimeMillis() < end)
                Thread.onSpinWait();
        }
        return "http://127.0.0.1:" + port;
    }

    /** The folder holding the stand-in's state. */
    public static Path dir() {
        url();
        return dir;
    }

    /** The browser's part: opens the URL and follows its redirects; returns the last answer's code. */
    public static int browse(String url) throws Exception {
        for (int hops = 0; hops < 5; hops++) {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setInstanceFollowRedirects(false);
            int code = c.getResponseCode();
            String next = c.getHeaderField("Location");
            c.disconnect();
            if (code != 302 || next == null) return code;
            url = next;
        }
        throw new IllegalStateException("too many redirects");
    }

    /** A signed-in session made the way the sign-in window makes it, without opening it. */
    public static MeDao signIn() throws Exception {
        url();
        CompletableFuture<String> token = new CompletableFuture<>();
        BrowserSignIn flow = BrowserSignIn.start(new BrowserSignIn.Listener() {
            public void onSignedIn(String deviceToken) { token.complete(deviceToken); }
            public void onFailed(String message) { token.completeExceptionally(new IllegalStateException(message)); }
            public void onCanceled() { token.completeExceptionally(new IllegalStateException("canceled")); }
        });
        browse(flow.authorizeUrl());
        Pref.prefs.put(Pref.AUTH_TOKEN_PREF, token.get(20, TimeUnit.SECONDS));
        MeDao me = new RestClient(API.ME_CALL_URL, ReqMethod.GET, true).executeSync().getInfo(MeDao.class);
        SignInManager.SetProfileInfo(me);
        return me;
    }
}
