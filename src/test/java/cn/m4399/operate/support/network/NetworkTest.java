package cn.m4399.operate.support.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import stubs.backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
    private Backend backend;

    @Before
    public void init() throws Exception {
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("operate"));
        // A fresh back end per test; its `last` record is what the parameter checks read.
        backend = Backend.start();
    }

    private AlResult<JSONModel> fetch(String url) throws InterruptedException {
        final AtomicReference<AlResult<JSONModel>> result = new AtomicReference<>();
        // The "game" parameter sent here is what the first test reads back from the server's
        // record.
        Request.get().api(url).params("game", "g1").execute(JSONModel.class, result::set);
        // Waits up to 1000 × 10 ms, about 10 s, idling the main looper each time because the
        // callback arrives there. Returns null if nothing came.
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
        assertEquals("g1", backend.last("/openapiv2/conf-init.html").param("game"));
    }

    @Test
    public void failuresGiveTheirOwnCodesAndTexts() throws Exception {
        // Nothing listens on port 1: Volley's NoConnectionError, a kind of NetworkError, keeps its own code.
        AlResult<JSONModel> refused = fetch("https://api.example:1/openapiv2/conf-init.html");
        assertEquals(184, refused.code());
        assertEquals("网络未连接，请检查网络设置", refused.message());
    }

    @Test
    public void methodsCarryVolleysCodesAndJoinParams() {
        assertEquals(com.android.volley.Request.Method.GET, Method.GET.value());
        assertEquals(com.android.volley.Request.Method.POST, Method.POST.value());
        assertEquals(com.android.volley.Request.Method.HEAD, Method.HEAD.value());
        // The URL already has a query, so "&" joins the new pair, and the space is form-encoded as
        // "+".
        assertEquals("http://h/p?a=1&b=x+y", Method.joinParams("http://h/p?a=1", Collections.singletonMap("b", "x y")));
    }
}
