/*
 * Builds the common parts of a pay-status screen. It sets up a title bar whose back arrow calls
 * onBackPressed, a header with icon, subject and details text, and a confirm button. Subclasses
 * finish the navigation in configNavigation and decide when to call showHeader. All content is
 * read from PayManager, so the screen must be shown after a query has stored its result.
 */
package cn.m4399.operate.recharge.status;

import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m4399.operate.PayStatus;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.SimpleCallback;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.Navigation;

/**
 * Base for the pay-status screens; every reading comes from the shared PayManager result, so each
 * screen shows whatever the last query stored there.
 */
abstract class PayStatusBase {

    int statusCode;

    PayStatusBase() {
    }

    /**
     * Sets up the title bar and confirm button only. The header and details are not drawn here.
     */
    void show(AbsActivity activity, View root, final SimpleCallback callback) {
        setupTitleBar(activity, root);
        setupConfirmButton(activity, root);
    }

    /**
     * The Navigation already carries the title and the back action when it reaches
     * configNavigation, so a subclass can add to it or override it.
     */
    final protected void setupTitleBar(final AbsActivity activity, View root) {
        configNavigation(activity, new Navigation(root).title(Res.string("m4399_ope_pay_status"))
                .backAction(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity.onBackPressed();
                    }
                }));
    }

    final protected void showDetails(View root) {
        TextView details = (TextView) root.findViewById(Res.id("m4399_ope_pay_status_details"));
        String html = PayManager.getInstance().getDeliverTracker().getHtmlTips();
        PayStatus ps = getPayStatusInfo();
        // Codes above 2 always show the stored plain details. Codes up to 2 prefer the tracker's
        // HTML tips when they are non-empty. For example, code 2 with tips shows the formatted
        // HTML, while code 3 shows ps.details.
        if (ps.code > 2 || TextUtils.isEmpty(html)) {
            details.setText(ps.details);
        } else {
            details.setText(AlText.htmlFormat(html));
        }
    }

    final protected void showHeader(View root) {
        PayStatus ps = getPayStatusInfo();

        ImageView ic = (ImageView) root.findViewById(Res.id("m4399_ope_pay_status_ic"));
        ic.setImageResource(ps.icon);

        TextView subject = (TextView) root.findViewById(Res.id("m4399_ope_pay_status_subject"));
        subject.setTextColor(Res.getColor(ps.color));
        subject.setText(ps.subject);

        showDetails(root);
    }

    abstract void configNavigation(AbsActivity activity, Navigation navigation);

    protected void setupConfirmButton(final AbsActivity activity, View rootView) {
        TextView confirm = (TextView) rootView.findViewById(Res.id("m4399_ope_pay_view_confirm_text"));
        // Layouts without a confirm view skip the button entirely.
        if (confirm == null) {
            return;
        }

        // codes 0 and 41 lead back to the game, any other code offers a retry
        int code = getPayStatusInfo().code;
        boolean returnToGame = 0 == code || 41 == code;
        confirm.setText(Res.string((returnToGame ? "m4399_ope_pay_return_game" : "m4399_ope_pay_retry")));
        // Both labels run the same action. Only the text differs between returning to the game and
        // retrying.
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    final protected PayStatus getPayStatusInfo() {
        return PayManager.getInstance().getResult();
    }

    /**
     * Returns the pay order from PayManager, typed as a OrderModel.
     */
    final protected OrderModel getAccount() {
        return PayManager.getInstance().getPayOrder();
    }
}
