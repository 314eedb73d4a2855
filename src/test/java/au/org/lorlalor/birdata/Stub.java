package au.org.lorlalor.birdata;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import au.org.lorlalor.birdata.view.HomeView;
import au.org.lorlalor.birdata.view.LoginView;
import au.org.lorlalor.birdata.view.RootView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Test helper: starts the stand-in server (stubs/server/StubServer.java) as its own process, acts as
 * the browser on its sign-in page, and waits on the main looper.
 */
public final class Stub {
    static final int PORT = 8765;

    private Stub() {
    }

    /**
     * Starts the server on PORT once for this test JVM, unless one already answers there. It serves
     * the downloadable layer and range-tile files from stubs/server/data.
     */
    public static synchronized void ensureServer() throws Exception {
        if (!answers(PORT)) startServer(PORT, Map.of("BIRDATA_STUB_DATA", "stubs/server/data"));
    }

    /** Starts a server with the given environment; the caller stops it. */
    static Process startServer(int port, Map<String, String> env) throws Exception {
        ProcessBuilder builder = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/server/StubServer.java", String.valueOf(port));
        builder.environment().putAll(env);
        builder.redirectErrorStream(true).redirectOutput(new File("target/stub-server-" + port + ".log"));
        Process process = builder.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 600 && !answers(port); i++) Thread.sleep(100);
        if (!answers(port)) throw new IllegalStateException("the stand-in server did not start on " + port);
        return process;
    }

    private static boolean answers(int port) {
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Does what the login WebView's browser does: opens the authorization URL, fills in the form and
     * submits it. Returns the redirect that the sign-in server answers with.
     */
    public static String signInInBrowser(String authorizationURL, String username, String password) throws Exception {
        String form = read((HttpURLConnection) new URL(authorizationURL).openConnection());
        StringBuilder body = new StringBuilder("username=" + enc(username) + "&password=" + enc(password));
        Matcher hidden = Pattern.compile("<input type=\"hidden\" name=\"([^\"]+)\" value=\"([^\"]*)\">").matcher(form);
        while (hidden.find()) body.append('&').append(hidden.group(1)).append('=').append(enc(hidden.group(2).replace("&amp;", "&")));

        URL action = new URL(new URL(authorizationURL), "/oidc/authorize");
        HttpURLConnection post = (HttpURLConnection) action.openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return post.getResponseCode() == 302 ? post.getHeaderField("Location") : null;
    }

    private static String read(HttpURLConnection connection) throws IOException {
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** A new start of the app's API on the given context, as a new process makes it. */
    public static BirdataAPI newApi(android.content.Context context) {
        return new BirdataAPI(context);
    }

    /**
     * Starts MainActivity with a new API for this test's Application, signs in as the user and
     * returns the root on Home.
     */
    public static RootView startSignedIn(String username) throws Exception {
        ensureServer();
        BirdataAPI.INSTANCE = newApi(RuntimeEnvironment.getApplication());
        return signIn(Robolectric.buildActivity(MainActivity.class).setup().get(), username);
    }

    /**
     * Signs in on the activity's login screen as its WebView would, as the user (whose password is
     * the user name), and waits for Home.
     */
    public static RootView signIn(MainActivity activity, String username) throws Exception {
        RootView root = activity.findViewById(R.id.root);
        WebView web = root.findView(LoginView.class).findViewById(R.id.webview);
        idleUntil(() -> shadowOf(web).getLastLoadedUrl() != null && shadowOf(web).getLastLoadedUrl().contains("/oidc/authorize"));
        String callback = signInInBrowser(shadowOf(web).getLastLoadedUrl(), username, username);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, callback);
        idleUntil(() -> root.currentView() instanceof HomeView);
        return root;
    }

    /** Runs the main looper until the condition holds, for up to 15 seconds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        throw new AssertionError("timed out waiting");
    }
}
