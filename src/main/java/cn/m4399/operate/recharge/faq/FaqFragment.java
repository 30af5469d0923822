/*
 * Opens a web page of recharge questions through HtmlFragment's builder, with its title taken from
 * a string resource.
 */
package cn.m4399.operate.recharge.faq;

import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.HtmlFragment;
import cn.m4399.operate.support.app.Navigation;

/**
 * The page of frequently asked questions about recharge, shown over the pay screens.
 */
public class FaqFragment extends HtmlFragment {
    private static final String FAQ_URL = "https://m.api-host.example/openapiv2/pay-faq.html";

    /**
     * Needs a FragmentActivity because the page is put into that activity's fragments, with
     * NAVIGATION_OUTSIDE as its navigation.
     */
    public static void open(FragmentActivity activity) {
        HtmlFragment.Creator()
                .clazz(FaqFragment.class)
                .url(FAQ_URL)
                .title(Res.string("m4399_ope_pay_faq_title"))
                .navigation(Navigation.NAVIGATION_OUTSIDE)
                .replace(activity, true);
    }
}
