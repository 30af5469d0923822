/*
 * Tests bindPhone and checkBindPhoneState. With a user, bindPhone starts OperateActivity on
 * BindPhoneFragment, and the page's result reaches the listener as that activity closes. Without a
 * user both calls answer code 3; after login, checkBindPhoneState follows the user model's
 * phoneBound.
 */
package cn.m4399.operate.main.bindphone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.TestSdk;
import cn.m4399.operate.UrlConstants;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindPhoneTest {
    private final List<String> told = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestSdk.backend();
    }

    @Test
    public void thePagesResultIsToldWhenTheBindPageCloses() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.initWithUser(game, "7001");
        OperateCenter.getInstance().bindPhone(game, (code, message) -> told.add(code + " " + message));
        Intent intent = shadowOf(game).getNextStartedActivity();
        // Robolectric does not launch the started activity, so it is built from the intent to host
        // the fragment.
        ActivityController<OperateActivity> host = Robolectric.buildActivity(OperateActivity.class, intent).setup();
        Fragment page = host.get().getSupportFragmentManager().findFragmentById(Res.id("m4399_ope_fragment_container"));
        assertTrue(page instanceof BindPhoneFragment);
        WebView web = page.getView().findViewById(Res.id("m4399_native_webview"));
        assertEquals(UrlConstants.BIND_PHONE_URL, shadowOf(web).getLastLoadedUrl());
        Object bridge = shadowOf(web).getJavascriptInterface("bindPhoneCallback");
        // Status 1 from the page is told as code 0 with the page's message; the listener's answer
        // is checked only after destroy.
        bridge.getClass().getMethod("onResult", int.class, String.class).invoke(bridge, 1, "绑定成功");
        assertTrue(host.get().isFinishing());
        host.destroy();
        assertEquals("[0 绑定成功]", told.toString());
    }

    @Test
    public void noPageWithoutAUserAndTheStateFollowsTheUsersPhone() throws Exception {
        Activity game = TestSdk.activity();
        // Initialised without a login, unlike the first test.
        TestSdk.init(game);
        OperateCenter.getInstance().bindPhone(game, (code, message) -> told.add(code + " " + message));
        OperateCenter.getInstance().checkBindPhoneState((code, message) -> told.add(String.valueOf(code)));
        assertEquals("[3 用户未登录, 3]", told.toString());

        TestSdk.login(game, "7002");
        OperateCenter.getInstance().checkBindPhoneState((code, message) -> told.add(String.valueOf(code)));
        ProviderHub.getInstance().getUserModel().phoneBound = 2;
        // Setting phoneBound to 2 in the user model turns the next answer from 1 into 0.
        OperateCenter.getInstance().checkBindPhoneState((code, message) -> told.add(String.valueOf(code)));
        assertEquals("[3 用户未登录, 3, 1, 0]", told.toString());
    }
}
