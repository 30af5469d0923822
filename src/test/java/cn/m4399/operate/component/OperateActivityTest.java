/*
 * Checks that a link routed through UrlRouter starts OperateActivity. The started activity should
 * show an HtmlFullScreenFragment that loads the link without its custom-title parameter and shows
 * that parameter as the page title.
 */
package cn.m4399.operate.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.TestSdk;
import cn.m4399.operate.support.Res;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OperateActivityTest {
    @Before
    public void setUp() throws Exception {
        TestSdk.backend();
    }

    @Test
    public void aPageLinkOpensInOperateActivityShowingItsFragment() throws Exception {
        Activity game = TestSdk.activity();
        TestSdk.init(game);
        String url = "https://help.example/news.html";
        // The title rides on the link as an extra parameter; the web view is later expected to
        // load url alone, so the router must strip it.
        UrlRouter.handleUrl(game, null, url + "&android-custom-title=公告");

        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(OperateActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric only records started activities, so the activity is built from the captured
        // intent to actually run it.
        OperateActivity host = Robolectric.buildActivity(OperateActivity.class, intent).setup().get();
        TestSdk.await(() -> true);

        Fragment fragment = host.getSupportFragmentManager().findFragmentById(Res.id("m4399_ope_fragment_container"));
        assertTrue(fragment instanceof HtmlFullScreenFragment);
        WebView web = fragment.getView().findViewById(Res.id("m4399_native_webview"));
        // The loaded address has the title parameter removed, while the title itself appears in
        // the navigation bar.
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("公告", ((TextView) fragment.getView().findViewById(Res.id("m4399_nav_title"))).getText().toString());
    }
}
