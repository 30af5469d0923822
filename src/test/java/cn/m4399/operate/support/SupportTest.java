/*
 * Checks the support layer under Robolectric: resources looked up by name through Res, and the
 * confirm and HTML dialogs built on those resources. It also covers SdkPreference storage, the
 * main directory from AlContext.Options, ChainedMap and the XBus event bus. Before each test,
 * AlContext is inited with the application and the program name "operate", which Res and
 * SdkPreference depend on. One test clears AlContext.appContext and restores it in a finally
 * block, so later tests keep the context.
 */
package cn.m4399.operate.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlDialog;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.persist.SdkPreference;
import cn.m4399.operate.support.xbus.Subscriber;
import cn.m4399.operate.support.xbus.XBus;
import cn.m4399.operate.support.xbus.XEvent;
import cn.m4399.operate.support.xbus.XEventTag;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SupportTest {
    private Activity activity;

    @Before
    public void init() {
        // Must run before any Res or SdkPreference call, as the test that nulls appContext shows
        // that both give nothing without it.
        AlContext.init(new AlContext.Options(RuntimeEnvironment.getApplication()).sdkProgramName("operate"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The view type is inferred from the caller; this.<TextView>view names it where assertEquals'
     * Object parameter gives nothing to infer from.
     */
    private <T extends View> T view(android.app.Dialog dialog, String id) {
        return dialog.findViewById(Res.id(id));
    }

    @Test
    public void confirmDialogBindsItsLayoutFoundByName() {
        // Res.style gives 0 for a name it cannot find, so a non-zero id shows that the style was
        // found by name.
        assertNotEquals(0, Res.style("m4399.Theme.Dialog.Base"));
        assertEquals("网络连接超时", Res.getString(Res.string("m4399_network_error_timeout")));
        // A one-element array lets the lambda record which button was clicked; it starts at 0, so
        // it differs from BUTTON_POSITIVE (-1).
        final int[] clicked = {0};
        DialogInterface.OnClickListener listener = (d, which) -> clicked[0] = which;
        ConfirmDialog dialog = new ConfirmDialog(activity, new AbsDialog.Builder().title("标题")
                .negativeButton("取消", listener).positiveButton("确定", listener), "内容");
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("标题", this.<TextView>view(dialog, "m4399_id_tv_dialog_title").getText().toString());
        assertEquals("内容", this.<TextView>view(dialog, "m4399_component_tv_message").getText().toString());
        assertEquals("取消", this.<TextView>view(dialog, "m4399_id_tv_negative").getText().toString());
        view(dialog, "m4399_id_tv_positive").performClick();
        assertEquals(DialogInterface.BUTTON_POSITIVE, clicked[0]);
    }

    @Test
    public void htmlDialogLoadsItsPageAndShowsTheErrorViewOnAnErrorTitle() {
        String url = "https://help.example/faq.html";
        HtmlDialog dialog = new HtmlDialog(activity, url, Navigation.NAVIGATION_OUTSIDE, new AbsDialog.Builder()
                .layout(Res.layout("m4399_ope_support_fragment_html")).title("帮助"));
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = view(dialog, "m4399_native_webview");
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals("帮助", this.<TextView>view(dialog, "m4399_nav_title").getText().toString());

        // Calls the chrome client's title callback directly. A title of "找不到网页" is treated as an
        // error page: the error container shows and the web view's parent is hidden.
        shadowOf(web).getWebChromeClient().onReceivedTitle(web, "找不到网页");
        assertEquals(View.VISIBLE, view(dialog, "m4399_webview_error_view_container").getVisibility());
        assertEquals(View.GONE, view(dialog, "m4399_webview_parent").getVisibility());
    }

    @Test
    public void preferencesSurviveANewInstance() {
        // Writes both through the static helpers and through a named instance. Reading back via a
        // new instance("fab") call shows the value is kept by name and not by the object.
        SdkPreference.set("guide_shown", true);
        SdkPreference.instance("fab").putFloat("x", 0.25f).apply();
        assertEquals(true, SdkPreference.get("guide_shown", false));
        assertEquals(0.25f, SdkPreference.instance("fab").getFloat("x", 0f), 0f);
    }

    @Test
    public void resAndPreferencesBeforeAnyContextGiveNothingWithoutThrowing() {
        // Saves the context and clears it. Res then gives 0 or null, and SdkPreference gives the
        // default and accepts writes, none of which throw. The finally block puts the context back
        // for the other tests.
        Context context = AlContext.appContext;
        AlContext.appContext = null;
        try {
            assertEquals(0, Res.layout("m4399_ope_support_activity"));
            assertNull(Res.getString(Res.string("m4399_network_error_timeout")));
            assertEquals("d", SdkPreference.get("any", "d"));
            SdkPreference.instance("fab").putFloat("x", 0.5f).apply();
        } finally {
            AlContext.appContext = context;
        }
    }

    @Test
    public void mainDirIsKeptWhenTheDirectoryExistsAlready() {
        // Options built with a null context still yields a directory. A second call with the same
        // program name finds it already present and gives the same path.
        String first = new AlContext.Options(null).sdkProgramName("again").mainDir();
        assertNotNull(first);
        assertEquals(first, new AlContext.Options(null).sdkProgramName("again").mainDir());
    }

    @Test
    public void chainedMapKeepsOrderAndDefaultsAndJsonfiesNull() throws Exception {
        // Entries keep insertion order, so "b" comes before "a". The null value prints as "null"
        // in string(), falls back to the default in opt(), and becomes JSONObject.NULL in
        // jsonfy().
        ChainedMap<String, Object> map = new ChainedMap<String, Object>().chain("b", 1).chain("a", null);
        assertEquals("b=1&a=null", map.string("%s=%s", "&"));
        assertEquals("d", map.opt("a", "d"));
        JSONObject json = map.jsonfy();
        assertEquals(1, json.getInt("b"));
        assertEquals(JSONObject.NULL, json.get("a"));
    }

    /**
     * Subclass of XEvent, so the bus can tell events of the same id apart by their class.
     */
    static class Coupon extends XEvent {
        Coupon(int id) {
            super(id);
        }
    }

    @Test
    public void busDeliversToTagsEqualByClassAndId() {
        final List<XEvent> got = new ArrayList<>();
        Subscriber subscriber = got::add;
        // Of the three posts, only Coupon(2) matches the tag: Coupon(3) differs by id, and a plain
        // XEvent(2) differs by class.
        XBus.singleton().register(new XEventTag(Coupon.class, 2), subscriber);
        try {
            XBus.singleton().post(new Coupon(2));
            XBus.singleton().post(new Coupon(3));
            XBus.singleton().post(new XEvent(2));
            assertEquals(1, got.size());
            assertEquals(2, got.get(0).tag.id());
        } finally {
            // XBus is a singleton, so the subscriber is removed even if an assertion fails,
            // keeping it out of later tests.
            XBus.singleton().unregister(subscriber);
        }
    }
}
