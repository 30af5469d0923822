/*
 * Tests the network layer under Robolectric against a stub Backend. The cases cover a GET request
 * whose JSON reply is parsed into a JSONModel, the code and message given when nothing answers,
 * the Method enum's Volley values and query joining, the image loader's memory cache with
 * transformers, and DomainRecovery switching WebView hosts. init runs before every test. fetch
 * turns the asynchronous callback into a return value by idling the main looper until the result
 * arrives.
 */
package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.webkit.WebViewClient;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.toolbox.DomainRecovery;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Backend backend;

    @Before
    public void init() throws Exception {
        // AlContext is set on the Robolectric application before any Request is built, and the
        // Backend handle is kept so that tests can inspect the calls it received.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("operate"));
        backend = Backend.start();
    }

    /**
     * Sends a GET with game=g1 and waits for its listener. Each round idles the main looper so
     * that posted callbacks run, then sleeps 10 ms to let the network thread progress. After 1000
     * rounds, about ten seconds of sleep, it returns null if no result has come.
     */
    private AlResult<JSONModel> fetch(String url) throws InterruptedException {
        final AtomicReference<AlResult<JSONModel>> result = new AtomicReference<>();
        // result::set is the listener, so the first result delivered is what the polling loop
        // below sees.
        Request.get().api(url).params("game", "g1").execute(JSONModel.class, result::set);
        for (int i = 0; i < 1000 && result.get() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    @Test
    public void requestReachesTheServerAndItsModelIsParsed() throws Exception {
        AlResult<JSONModel> result = fetch("https://api.example/openapiv2/conf-init.html");
        assertTrue(result.success());
        assertEquals(200, result.code());
        assertEquals(0, result.data().json().getInt("env_encrypt"));
        // The server side records the query it received, so this proves the params reached the
        // wire rather than only the client.
        assertEquals("g1", backend.last("/openapiv2/conf-init.html").param("game"));
    }

    @Test
    public void failuresGiveTheirOwnCodesAndTexts() throws Exception {
        // Nothing listens on port 1: Volley's NoConnectionError, a kind of NetworkError, keeps its own code.
        AlResult<JSONModel> refused = fetch("https://api.example:1/openapiv2/conf-init.html");
        // Both the code and the exact message are pinned, so any change to how NoConnectionError
        // is mapped fails here.
        assertEquals(184, refused.code());
        assertEquals("网络未连接，请检查网络设置", refused.message());
    }

    @Test
    public void methodsCarryVolleysCodesAndJoinParams() {
        assertEquals(com.android.volley.Request.Method.GET, Method.GET.value());
        assertEquals(com.android.volley.Request.Method.POST, Method.POST.value());
        assertEquals(com.android.volley.Request.Method.HEAD, Method.HEAD.value());
        // The url already has a query, so the new pair is appended with & rather than ?, and its
        // space is form-encoded as +: "x y" becomes "x+y".
        assertEquals("http://h/p?a=1&b=x+y", Method.joinParams("http://h/p?a=1", Collections.singletonMap("b", "x y")));
    }

    @Test
    public void aPictureAlreadyInTheMemoryCacheIsShownThroughTheTransformersGivenWithIt() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 PNG made in memory is served for /pic.png, so the loader has real image bytes to
        // decode.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        backend.on("/pic.png", call -> png.toByteArray());
        NetworkImageLoader loader = NetworkImageLoader.newInstance(NetworkImageLoader.MemoryCache);
        NetworkImageView first = new NetworkImageView(RuntimeEnvironment.getApplication());
        NetworkImageView second = new NetworkImageView(RuntimeEnvironment.getApplication());
        first.layout(0, 0, 40, 40);
        second.layout(0, 0, 40, 40);
        loader.url("https://api.example/pic.png").into(first);
        // Waits until the first view holds a decoded bitmap, up to 100 rounds of 100 ms of looper
        // time. After that the picture is in the memory cache.
        for (int i = 0; i < 100 && ((BitmapDrawable) first.getDrawable()).getBitmap() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }

        ColorDrawable shown = new ColorDrawable(Color.RED);
        loader.url("https://api.example/pic.png").transformer(drawable -> shown).into(second);
        // No looper idling happens between into and this check, so the cached picture must reach
        // the second view at once, through the given transformer's result.
        assertSame(shown, second.getDrawable());
    }

    @Test
    public void aHostWhosePagesCannotBeReachedInAWebViewIsSwitchedAndAMissingFileIsNotCounted() {
        DomainRecovery recovery = new DomainRecovery();
        List<String> switched = new ArrayList<>();
        // One pair is registered, mapping m.a.example to m.b.example. The listener records each
        // new host it is told about.
        recovery.register(new String[][]{{"m.a.example", "m.b.example"}}, new String[0],
                RuntimeEnvironment.getApplication().getFilesDir().getPath(), (old, now) -> switched.add(now));
        for (int i = 0; i < 3; i++) {
            // File-not-found errors are reported three times and must not count toward a switch.
            recovery.reportWebView("https://m.a.example/page.html", WebViewClient.ERROR_FILE_NOT_FOUND);
        }
        assertEquals(0, switched.size());

        for (int i = 0; i < 3; i++) {
            // Three timeouts for the same page make the host switch exactly once. lookup then
            // rewrites later URLs for the old host to the new one, keeping the path.
            recovery.reportWebView("https://m.a.example/page.html", WebViewClient.ERROR_TIMEOUT);
        }
        assertEquals(Collections.singletonList("m.b.example"), switched);
        assertEquals("https://m.b.example/page.html", recovery.lookup("https://m.a.example/page.html"));
    }
}
