package cn.m4399.operate.account;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.User;
import cn.m4399.operate.support.Res;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The account tests' helpers: what the game is told, the screens the SDK starts, and the web login page played as
 * a user would fill it (a WebView loads nothing under Robolectric).
 */
final class Pages {
    private Pages() {
    }

    /** What the game's global listener was told. */
    static final class Global implements OperateCenter.OnInitGlobalListener {
        int inits;
        User switched;
        int logouts;
        boolean logout;

        @Override
        public void onInitFinished(boolean success, User user) {
            inits++;
        }

        @Override
        public void onSwitchUserAccountFinished(boolean success, User user) {
            // A failed switch clears the last switched user.
            switched = success ? user : null;
        }

        @Override
        public void onUserAccountLogout(boolean fromUserCenter) {
            logouts++;
            logout = fromUserCenter;
        }
    }

    /** Inits the SDK as the game does (TestSdk's config), with a global listener of its own. */
    static Global init(Activity game) throws Exception {
        Global global = new Global();
        OperateCenter.getInstance().setConfig(TestSdk.config(game));
        OperateCenter.getInstance().init(game, global);
        // Returns only once init has finished, so tests start on an inited SDK.
        TestSdk.await(() -> global.inits > 0);
        return global;
    }

    /** Logs a user in through the web login page, as the game's login call starts it. */
    static Told login(Activity game, String name) throws Exception {
        Told told = new Told();
        OperateCenter.getInstance().login(game, told);
        Activity page = next(game);
        // The password is always "pw-" plus the name, so accounts used here must be made with it.
        navigate(page, submitLogin(loadedUrl(page), name, "pw-" + name));
        TestSdk.await(() -> told.calls > 0);
        return told;
    }

    /** What a login listener was told. */
    static final class Told implements OperateCenter.OnLoginFinishedListener {
        int calls;
        boolean success;
        int code;
        User user;

        @Override
        public void onLoginFinished(boolean success, int code, User user) {
            calls++;
            this.success = success;
            this.code = code;
            this.user = user;
        }
    }

    /**
     * The last dialog shown that holds the view of this id (other dialogs, say init's login prompt, may come after
     * it).
     */
    static Dialog dialogWith(String viewId) throws Exception {
        // A one-slot array lets the lambda hand the dialog out. The loop keeps overwriting, so the
        // last matching one shown wins, and dismissed dialogs are passed over.
        Dialog[] found = new Dialog[1];
        TestSdk.await(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && dialog.findViewById(Res.id(viewId)) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The next activity the SDK starts from {@code from}, built and shown. */
    static Activity next(Activity from) throws Exception {
        return start(from).get();
    }

    static ActivityController<? extends Activity> start(Activity from) throws Exception {
        Intent[] intent = new Intent[1];
        // getNextStartedActivity takes the intent off the queue, so each call waits for a new
        // start.
        TestSdk.await(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null);
        // The class named in the intent is built and taken through its lifecycle by setup(), up to
        // visible.
        return Robolectric.buildActivity(Class.forName(intent[0].getComponent().getClassName())
                .asSubclass(Activity.class), intent[0]).setup();
    }

    static WebView webView(Activity page) {
        WebView view = page.findViewById(Res.id("m4399_native_webview"));
        assertNotNull(view);
        return view;
    }

    /** The page loads its URL: the SDK's client is told the page started, as a WebView would tell it. */
    static String loadedUrl(Activity page) {
        return shadowOf(webView(page)).getLastLoadedUrl();
    }

    /** The page goes to a URL (after its own form or script), which the SDK's client may take over. */
    static void navigate(Activity page, String url) {
        WebViewClient client = shadowOf(webView(page)).getWebViewClient();
        // Only the client is told; the WebView itself loads nothing here.
        client.shouldOverrideUrlLoading(webView(page), url);
    }

    /** Fills and sends the login form of the page at {@code url}: the address the page then goes to. */
    static String submitLogin(String url, String name, String password) throws Exception {
        // The address is what follows url= up to the next double quote in the answer, or null if
        // there is none.
        Matcher next = Pattern.compile("url=([^\"]+)\"").matcher(post(url, "username=" + URLEncoder.encode(name, "UTF-8")
                + "&password=" + URLEncoder.encode(password, "UTF-8")));
        return next.find() ? next.group(1) : null;
    }

    /** Sends a page's form (its fields, URL-encoded) to the page's address: the page that comes back. */
    static String post(String url, String form) throws Exception {
        // Only the part before '#' is posted to, since a fragment is not sent to a server.
        HttpURLConnection http = (HttpURLConnection) new URL(url.split("#")[0]).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        // The body is written and closed before the answer is read, because reading the answer
        // sends the request.
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        ByteArrayOutputStream page = new ByteArrayOutputStream();
        try (InputStream in = http.getInputStream()) {
            byte[] buf = new byte[4096];
            // read gives -1 at the end, and with a 4096-byte buffer it never gives 0 before then.
            for (int n; (n = in.read(buf)) > 0; ) {
                page.write(buf, 0, n);
            }
        }
        return page.toString("UTF-8");
    }
}
