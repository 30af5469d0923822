/*
 * Builds the payment-result screen by choosing one PayStatusBase subclass from the shared
 * PayManager result code and filling in its layout. pickFragment is the entry point. The returned
 * fragment's show binds views from PayManager, its status and deliver trackers and the ProviderHub
 * config data, and configNavigation adds a toolbar entry where one is wanted. Success screens bind
 * coupon lists, a coupon prompt and a recommended activity; abnormal screens bind order id, price,
 * tips and support contacts and may query the result again. The static currentActivity is shared
 * state: ComplexSuccessFragment sets it before binding coupon rows, and CouponViewHolder click
 * handlers read it later.
 */
package cn.m4399.operate.recharge.status;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.coupon.NoticeScheduler;
import cn.m4399.operate.HelpPhoneDialer;
import cn.m4399.operate.SimpleCallback;
import cn.m4399.operate.ActionLauncher;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.OrderModel;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.recharge.faq.FaqFragment;
import cn.m4399.operate.recharge.order.history.HistoryFragment;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.Navigation;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.component.progress.CircleProgressController;
import cn.m4399.operate.support.network.NetworkImageLoader;
import cn.m4399.operate.support.network.NetworkImageView;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.CouponCardView;
import cn.m4399.operate.TextBuilder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Picks and renders the pay-status screen for the current payment result held in the shared
 * PayManager. Each fragment sets statusCode to its own layout resource in its constructor, so a
 * subclass's constructor overrides the layout its superclass chose.
 */
class PayStatusFactory {
    /**
     * Shared payment state; every fragment here reads the result, the trackers and the order from
     * this one instance instead of receiving them as arguments.
     */
    private static final PayManager config = PayManager.getInstance();
    /**
     * Set by ComplexSuccessFragment.bindSections and read in CouponViewHolder click handlers,
     * which have no activity of their own. Being weak, it does not keep a finished activity alive,
     * so readers must check the result of get() with AlChecker.isActivityValid before using it.
     */
    private static WeakReference<AbsActivity> currentActivity;

    /**
     * Maps the current result code to a fragment. Example: code 0 with isCloudOnly false and a
     * tracker that has a visible status gives ComplexSuccessFragment; code 0 with isCloudOnly true
     * gives SuccessSketchFragment whatever the tracker holds; code 2 gives InquiryFragment; any
     * other code, including negatives, gives UnknownStatusFragment.
     */
    static PayStatusBase pickFragment(boolean isCloudOnly) {
        boolean support_cloud_pay = isCloudOnly;
        int ret = config.getResult().code;
        // Code 41 marks cloud pay and always takes the basic success layout, without consulting
        // isCloudOnly or the status tracker.
        if (ret == 41) {
            config.setCloudPay(true);
            return new BasicSuccessFragment();
        } else if (ret == 0) {
            config.setCloudPay(true);
            return support_cloud_pay
                    ? new SuccessSketchFragment()
                    : config.getStatusTracker().hasVisibleStatus()
                    ? new ComplexSuccessFragment()
                    : new BasicSuccessFragment();
        } else if (ret == 2)
            return new InquiryFragment();
        else
            return new UnknownStatusFragment();
    }

    /**
     * Minimal success screen: base rendering, the notice scheduler and the header, with no coupon
     * content.
     */
    private static class BasicSuccessFragment extends PayStatusBase {
        public BasicSuccessFragment() {
            super();
            // Overwrites whatever layout id PayStatusBase set; subclasses overwrite it again after
            // this constructor returns.
            statusCode = Res.layout("m4399_ope_pay_status_success_fragment_basic");
        }

        /**
         * Starts a new NoticeScheduler on each show, then draws the header into the already
         * inflated view.
         */
        @Override
        void show(AbsActivity activity, final View view, SimpleCallback callback) {
            super.show(activity, view, callback);

            new NoticeScheduler().startSchedule(activity);

            showHeader(view);
        }

        /**
         * Left empty so the success screen adds no tools entry to the navigation.
         */
        @Override
        void configNavigation(final AbsActivity activity, Navigation navigation) {
        }
    }

    /**
     * Success screen with coupon sections and a recommended activity; chosen only when the status
     * tracker reports a visible status, since bindSections reads that status without a null check.
     */
    private static class ComplexSuccessFragment extends BasicSuccessFragment {
        public ComplexSuccessFragment() {
            super();
            // Runs after BasicSuccessFragment's constructor, so the complex layout replaces the
            // basic one.
            statusCode = Res.layout("m4399_ope_pay_status_success_fragment_complex");
        }

        /**
         * Attaches a CouponCardView to the root view, which is cast to ViewGroup; the root of the
         * complex layout must therefore be a ViewGroup.
         */
        private void setupHeader(View view) {
            CouponCardView headerManager = new CouponCardView();
            headerManager.attach((ViewGroup) view);
        }

        /**
         * Binds every coupon-related view from the tracker's status. The order matters: the
         * activity reference is stored before any adapter can create a row, the obtained and
         * continue sections are bound before the divider is toggled, and the obtain prompt runs
         * last.
         */
        private void bindSections(final AbsActivity activity, final View view) {
            final PayStatusModel model = config.getStatusTracker().getStatus();

            final TextView obtainedTitle = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_tv_title_obtained"));
            final LinearLayout divider = (LinearLayout) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_ll_progress"));
            final LinearLayout obtainedTitleContainer = (LinearLayout) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_ll_obtained_title_container"));
            final LinearLayout continueTitleContainer = (LinearLayout) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_ll_continue_title_container"));

            // Must happen before the adapters are set below, because the coupon row click handlers
            // read currentActivity rather than capturing this activity.
            currentActivity = new WeakReference<>(activity);

            bindObtainedCoupons(view, model, obtainedTitleContainer, obtainedTitle);
            bindContinueCoupons(view, divider, continueTitleContainer, model);
            // Sends one coupon report per item of both lists on each show, before any user
            // interaction.
            reportAllCoupons(model);
            toggleDivider(model, divider, continueTitleContainer);
            // Runs after bindObtainedCoupons because, when both lists are empty, it reuses the
            // obtained-title view and its container for the coupon box title and overwrites what
            // was set there.
            bindObtainPrompt(activity, view, obtainedTitleContainer, model, obtainedTitle);

            // The whole coupon block is hidden when the model reports no coupon, whatever
            // visibility the individual sections were given above.
            view.findViewById(Res.id("m4399_ope_pay_success_coupon_ll_parent")).setVisibility(
                    model.hasAnyCoupon() ? View.VISIBLE : View.GONE);
        }

        /**
         * super.show runs BasicSuccessFragment.show, which already renders the base, starts a
         * scheduler and shows the header; the coupon sections, card header and recommendation are
         * added afterwards.
         */
        @Override
        void show(AbsActivity activity, View view, SimpleCallback callback) {
            super.show(activity, view, callback);

            new NoticeScheduler().startSchedule(activity);

            bindSections(activity, view);
            setupHeader(view);
            bindRecommend(activity, view);
        }

        /**
         * Shows a single recommended activity banner when the status carries one; when
         * activityInfo.empty is true the container keeps its layout visibility and no image is
         * loaded.
         */
        private void bindRecommend(final AbsActivity activity, View view) {
            final PayStatusModel.ActivityInfo info = config.getStatusTracker().getStatus().activityInfo;

            if (info.empty)
                return;

            LinearLayout container =
                    (LinearLayout) view.findViewById(Res.id("m4399_ope_pay_recommend_activities_ll"));
            container.setVisibility(View.VISIBLE);

            RadioButton title =
                    (RadioButton) view.findViewById(Res.id("m4399_ope_pay_recommend_activities_title"));
            // The title is parsed as HTML, so markup in info.title is rendered rather than shown
            // literally.
            title.setText(Html.fromHtml(info.title));

            NetworkImageView image = (NetworkImageView) view.findViewById(
                    Res.id("m4399_ope_pay_recommend_activities_iv"));
            // A tap parses info.enter into an ActionModel at click time, runs it on the activity
            // captured at bind time, then reports event 111.
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ActionLauncher.ActionModel action = new ActionLauncher.ActionModel();
                    action.parse(info.enter);

                    ActionLauncher.runAction(activity, action);

                    ClickEventReporter.reportEvent(111);
                }
            });
            // The transformer wraps the decoded bitmap in a rounded drawable before it reaches the
            // image view; the corner radius depends on orientation at the time the image loads.
            NetworkImageLoader.defaultLoader().url(info.url).transformer(new NetworkImageLoader.Transformer() {
                @Override
                public Drawable transform(BitmapDrawable drawable) {
                    Bitmap bitmap = drawable.getBitmap();

                    RoundedBitmapDrawable bitmapDrawable =
                            RoundedBitmapDrawableFactory.create(Res.resource(), bitmap);

                    // 4 dp corners in portrait and 8 dp otherwise, converted through Res.dip2px.
                    bitmapDrawable.setCornerRadius(Res.dip2px(
                            OperateCenter.getInstance().getConfig().isPortrait() ? 4.0F : 8.0F));
                    bitmapDrawable.setAntiAlias(true);
                    bitmapDrawable.setDither(true);

                    return bitmapDrawable;
                }
            }).into(image);
        }

        /**
         * Reports the obtained list first, then the continue list; with two obtained and one
         * continue coupon, three event-181 reports are sent in that order.
         */
        private void reportAllCoupons(final PayStatusModel model) {
            ArrayList<PayStatusModel.CouponItem> obtainedCoupons = model.firstCoupons;
            ArrayList<PayStatusModel.CouponItem> continuedCoupons = model.secondCoupons;
            if (obtainedCoupons.size() > 0 || continuedCoupons.size() > 0) {
                for (PayStatusModel.CouponItem first : obtainedCoupons) {
                    reportCouponEvent(first);
                }

                for (PayStatusModel.CouponItem second : continuedCoupons) {
                    reportCouponEvent(second);
                }
            }
        }

        /**
         * Builds the JSON payload for event 181. Type 1 maps to the single label, 2 to the limited
         * label, and every other value, including 0, to the universal label.
         */
        private void reportCouponEvent(PayStatusModel.CouponItem item) {
            try {
                String couponType;
                if (item.type == 1) {
                    couponType = Res.getString(
                            Res.string("m4399_ope_coupon_accumulated_report_single"));
                } else if (item.type ==2) {
                    couponType = Res.getString(
                            Res.string("m4399_ope_coupon_accumulated_report_limited"));
                } else
                    couponType = Res.getString(
                            Res.string("m4399_ope_coupon_accumulated_report_universal"));
                // Reads item.button, the game key and the current pay order; a null button or
                // order throws out of this method, since only JSONException is caught.
                JSONObject object = new JSONObject();
                object.put("coupon_id", item.couponId);
                object.put("coupon_name", item.name);
                object.put("coupon_type", couponType);
                object.put("btn_type", item.button.name);
                object.put("gamekey", ProviderHub.getInstance().getConfigData().gameKey);
                object.put("sdk_version", ProviderHub.getVersion());
                object.put("orderid", PayManager.getInstance().getPayOrder().getPayId());

                ClickEventReporter.reportEventWithExtend(181, String.valueOf(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The divider between the two coupon lists is shown only when both lists are non-empty:
         * with 3 obtained and 0 continue coupons it is GONE.
         */
        private void toggleDivider(PayStatusModel model,
                                   final LinearLayout divider,
                                   final LinearLayout section) {
            boolean isObtainedEmpty = model.firstCoupons.size() == 0;
            boolean isContinuedEmpty = model.secondCoupons.size() == 0;

            divider.setVisibility(isObtainedEmpty || isContinuedEmpty
                    ? View.GONE : View.VISIBLE);

            // These are the divider's own layout params object; they are changed in place and
            // applied by the requestLayout below.
            final LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) divider.getLayoutParams();
            // Posted so it runs after the section has been measured; getMeasuredHeight read here
            // during bind would still be 0 on a fresh view.
            section.post(new Runnable() {
                @Override
                public void run() {
                    // The bottom margin tracks the continue-title section: if that section
                    // measures 200 px and Res.dip2px(14) returns 42, the bottom margin becomes 158
                    // px. A section shorter than 14 dp gives a negative margin.
                    params.setMargins(0,
                            Res.dip2px(6),
                            Res.dip2px(12),
                            section.getMeasuredHeight() - Res.dip2px(14));
                    divider.requestLayout();
                }
            });
        }

        /**
         * Binds the first (obtained) list and its title. The title container is hidden when
         * firstTitle is empty, and the grid is hidden when firstCoupons is empty.
         */
        private void bindObtainedCoupons(final View view,
                                         final PayStatusModel model,
                                         final LinearLayout titleContainer,
                                         final TextView obtainedTitle) {
            obtainedTitle.setText(Html.fromHtml(model.firstTitle));
            titleContainer.setVisibility(TextUtils.isEmpty(model.firstTitle)
                    ? View.GONE : View.VISIBLE);

            GridView couponListView = (GridView) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_gv_obtained"));
            couponListView.setAdapter(new AlAdapter<>(
                    couponListView, model.firstCoupons, CouponViewHolder.class,
                    Res.layout("m4399_ope_pay_status_success_coupon_item")));
            couponListView.setVisibility(model.firstCoupons.size() > 0 ? View.VISIBLE : View.GONE);
            // Top padding of 12 dp only when a title sits above the grid; bottom padding of 16 dp
            // only when a second list follows, so the last section has no trailing gap.
            couponListView.setPadding(0,
                    TextUtils.isEmpty(model.firstTitle) ? 0 : Res.dip2px(12),
                    0,
                    model.secondCoupons.size() > 0 ? Res.dip2px(16) : 0);
        }

        /**
         * Binds the second (continue) list in the same way as the obtained list, but its padding
         * depends on the current visibility of other views.
         */
        private void bindContinueCoupons(final View view,
                                         final LinearLayout divider,
                                         final LinearLayout titleContainer,
                                         final PayStatusModel model) {
            TextView continuedTitle = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_tv_title_continue"));
            continuedTitle.setText(Html.fromHtml(model.secondTitle));
            titleContainer.setVisibility(TextUtils.isEmpty(model.secondTitle)
                    ? View.GONE : View.VISIBLE);

            GridView continuedListView = (GridView) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_gv_continue"));
            AlAdapter continuedAdapter = new AlAdapter<>(
                    continuedListView,
                    model.secondCoupons,
                    CouponViewHolder.class,
                    Res.layout("m4399_ope_pay_status_success_coupon_item"));
            // Left padding of 20 dp when the divider is visible at this moment, which is before
            // toggleDivider runs; top padding of 12 dp when the title TextView itself is visible,
            // not its container.
            continuedListView.setPadding(
                    divider.getVisibility() == View.VISIBLE ? Res.dip2px(20) : 0,
                    continuedTitle.getVisibility() == View.VISIBLE ? Res.dip2px(12) : 0,
                    0,
                    0);
            continuedListView.setAdapter(continuedAdapter);
            continuedListView.setVisibility(model.secondCoupons.size() > 0 ? View.VISIBLE : View.GONE);
        }

        /**
         * Fallback coupon prompt shown only when both coupon lists are empty and the coupon box
         * has a button name; in every other case the prompt is hidden and nothing else is changed.
         */
        private void bindObtainPrompt(final AbsActivity activity,
                                      final View view,
                                      final LinearLayout titleContainer,
                                      final PayStatusModel model,
                                      final TextView title) {
            RelativeLayout couponLayout = (RelativeLayout) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_rl_obtain"));

            if (model.firstCoupons.size() > 0
                    || model.secondCoupons.size() > 0) {
                couponLayout.setVisibility(View.GONE);
                return;
            }

            final PayStatusModel.CouponBox couponBox = model.couponBox;

            // An empty button name means the prompt is hidden, even if the box has a title or a
            // quota.
            if (TextUtils.isEmpty(couponBox.buttonName)) {
                couponLayout.setVisibility(View.GONE);
                return;
            }

            // Overwrites the obtained-title text and container visibility that bindObtainedCoupons
            // set, which is why this method runs last in bindSections.
            title.setText(Html.fromHtml(couponBox.title));
            titleContainer.setVisibility(TextUtils.isEmpty(couponBox.title)
                    ? View.GONE : View.VISIBLE);

            TextView couponMoney = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_tv_money"));
            TextView couponRecharge = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_tv_min_recharge"));
            TextView operation = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_tv_obtain"));

            couponMoney.setText(couponBox.quota);

            String minRecharge = couponBox.minRecharge;
            // A minRecharge of "0" shows the no-threshold text; any other non-empty value is
            // formatted into the condition string, so "50" yields that string with 50 substituted.
            // An empty value leaves the text from the layout.
            if (!TextUtils.isEmpty(minRecharge))
                couponRecharge.setText(minRecharge.equals("0") ?
                        Res.getString(Res.string("m4399_ope_pay_retain_coupon_no_threshold")) :
                        Res.getString(Res.string("m4399_ope_message_pay_success_condition"), minRecharge));

            operation.setText(couponBox.buttonName);

            // Tapping anywhere on the prompt opens the game box with an empty coupon id and a
            // two-part trace built from the success and coupon-use strings.
            couponLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new GameBoxLauncher()
                            .setTrace(new TextBuilder().append(
                                    Res.getString(Res.string("m4399_ope_pay_success_complex_trace")))
                                    .append(Res.getString(Res.string("m4399_ope_coupon_use_trace"))))
                            .forCoupon("").launchOn(activity);
                }
            });
        }
    }

    /**
     * Placeholder success screen used when the caller asked for cloud-only handling; it shows a
     * spinner and waits for a direct recharge query.
     */
    private static class SuccessSketchFragment extends PayStatusBase {
        public SuccessSketchFragment() {
            super();
            statusCode = Res.layout("m4399_ope_pay_status_success_fragment_sketch");
        }

        @Override
        void show(AbsActivity activity, View view, final SimpleCallback callback) {
            // Unlike the other fragments, this show does not call super.show; it sets up only the
            // title bar before the scheduler and the spinner.
            setupTitleBar(activity, view);

            new NoticeScheduler().startSchedule(activity);

            CircleProgressController.apply(
                    (ImageView) view.findViewById(Res.id("m4399_progress_circle")),
                    Res.getColor(Res.color("m4399_color_progress")), 0
            );

            // callback.onComplete is called whatever code and message the query returns, so the
            // caller decides what to show next.
            new PayResultQuery.DirectRechargeQuery()
                    .onResult(new OpeResultListener() {
                        @Override
                        public void onResult(int code, String msg) {
                            callback.onComplete();
                        }
                    });
        }

        @Override
        void configNavigation(AbsActivity activity, Navigation navigation) {
        }
    }

    /**
     * Shared base for non-success screens, binding the abnormal layout with the order number,
     * price, tips and support contacts.
     */
    private abstract static class AbnormalFragment extends PayStatusBase {
        public AbnormalFragment() {
            super();
            statusCode = Res.layout("m4399_ope_pay_status_abnormal_fragment");
        }

        /**
         * Shows the pay id and the formatted price of the current order. With no order nothing is
         * changed, so the layout defaults stay in place.
         */
        private void bindOrderInfo(final View view) {
            OrderModel session = getAccount();
            if (session == null) {
                return;
            }

            String pid = session.getPayId();
            TextView orderPid = (TextView) view.findViewById(Res.id("m4399_ope_pay_status_order_pid"));
            // An empty pay id hides the whole pid container rather than showing an empty field;
            // the price is still bound.
            if (!TextUtils.isEmpty(pid)) {
                orderPid.setText(pid);
            } else
                view.findViewById(Res.id("m4399_ope_pay_pid_container")).setVisibility(View.GONE);

            TextView tvRmb = (TextView) view.findViewById(Res.id("m4399_ope_pay_order_commodity"));
            tvRmb.setText(session.getPrice().format());
        }

        /**
         * The sections are bound in a fixed order after the base show: header, order info, tips,
         * then contacts.
         */
        @Override
        void show(AbsActivity activity, final View view, SimpleCallback callback) {
            super.show(activity, view, callback);

            showHeader(view);
            bindOrderInfo(view);
            bindTips(view);
            bindContact(activity, view);
        }

        /**
         * Protected so UnknownStatusFragment can call it again after its query; it reads both tip
         * sources each time it is called.
         */
        protected void bindTips(View view) {
            String tips = getPayStatusInfo().tip;
            String dynamic = config.getDeliverTracker().getDynamicTips();

            // Dynamic tips from the deliver tracker take precedence and are HTML-formatted; the
            // static tip from the pay status info is used as plain text only when there is no
            // dynamic tip; with neither, the tips container is hidden.
            if (!TextUtils.isEmpty(dynamic))
                ((TextView) view.findViewById(Res.id("m4399_ope_pay_status_tips"))).setText(
                        AlText.htmlFormat(dynamic));
            else if (!TextUtils.isEmpty(tips))
                ((TextView) view.findViewById(Res.id("m4399_ope_pay_status_tips"))).setText(tips);
            else
                view.findViewById(Res.id("m4399_ope_pay_status_tips_container")).setVisibility(View.GONE);
        }

        /**
         * Binds the QQ and phone contacts from the ProviderHub config data; each pair of title and
         * value is hidden when its entry is null.
         */
        private void bindContact(final AbsActivity activity, View view) {
            TextView qqTitle = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_status_contact_qq_title"));
            // The title and the number each check contact.qq separately, so both are shown or both
            // are hidden together.
            if (ProviderHub.getInstance().getConfigData().contact.qq != null) {
                qqTitle.setText(ProviderHub.getInstance().getConfigData()
                        .contact.qq.title);
            } else
                qqTitle.setVisibility(View.GONE);

            final TextView qq = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_status_contact_qq"));
            if (ProviderHub.getInstance().getConfigData().contact.qq != null) {
                qq.setText(ProviderHub.getInstance().getConfigData()
                        .contact.qq.number);
                // Tapping the number copies the text currently shown to the clipboard and shows a
                // confirmation toast.
                qq.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AlText.writeClipboard(qq.getText().toString());
                        ActivityExt.toast(Res.string("m4399_ope_copy_qq_success"));
                    }
                });
            } else
                qq.setVisibility(View.GONE);

            TextView telTitle = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_status_contact_tel_title"));
            if (ProviderHub.getInstance().getConfigData().contact.tel != null) {
                telTitle.setText(ProviderHub.getInstance().getConfigData()
                        .contact.tel.title);
            } else
                telTitle.setVisibility(View.GONE);

            final TextView tel = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_status_contact_tel"));
            if (ProviderHub.getInstance().getConfigData().contact.tel != null) {
                // The phone line shows the text from HelpPhoneDialer, not the tel entry from the
                // config data; the config entry only decides whether the row is visible.
                tel.setText(HelpPhoneDialer.getForwardingTelText());
                tel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        HelpPhoneDialer.dial(activity);
                    }
                });
            } else
                tel.setVisibility(View.GONE);
        }
    }

    /**
     * Screen for result code 2, where the payment outcome is still pending; it can run a guarded
     * re-query and adds an order-history entry to the toolbar.
     */
    static class InquiryFragment extends AbnormalFragment {
        /**
         * True from the start of a query until its result arrives; it blocks a second query from
         * starting while one is running.
         */
        private boolean inquiring;

        /**
         * Ignored while a query is running or when PayManager reports a broken state. Otherwise it
         * shows a progress dialog and runs a checked recharge query.
         */
        void startInquiry(Activity activity, final SimpleCallback callback) {
            if (inquiring || config.isStateBroken())
                return;
            inquiring = true;

            final ProgressDialog dialog = ProgressDialog.show(activity,
                    Res.string("m4399_ope_pay_inquiring"));
            new PayResultQuery.CheckedRechargeQuery().onResult(
                    new OpeResultListener() {
                        @Override
                        public void onResult(int code, String msg) {
                            inquiring = false;
                            dialog.dismiss();
                            // The callback fires only when the result code has moved away from 2;
                            // if it is still pending the screen stays as it is and another inquiry
                            // can be started.
                            if (config.getResult().code != 2)
                                callback.onComplete();
                        }
                    }
            );
        }

        /**
         * The toolbar entry swaps in the order history fragment on the same activity.
         */
        @Override
        void configNavigation(final AbsActivity activity, Navigation navigation) {
            navigation.toolsLayout(Res.layout("m4399_ope_pay_hitory_entry"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity.replaceFragment(new HistoryFragment(), true);
                        }
                    });
        }
    }

    /**
     * Fallback for any result code not handled in pickFragment; it has no constructor, so it keeps
     * the abnormal layout set by AbnormalFragment.
     */
    private static class UnknownStatusFragment extends AbnormalFragment {

        @Override
        void show(AbsActivity activity, final View view, SimpleCallback callback) {
            super.show(activity, view, callback);

            // Queries the recharge result once after the screen is shown; only a code of 0 causes
            // the tips to be bound again.
            PayResultQuery.QueryRechargeResult query = new PayResultQuery.QueryRechargeResult();
            query.onResult(new OpeResultListener() {
                @Override
                public void onResult(int code, String msg) {
                    if (code == 0)
                        bindTips(view);
                }
            });
        }

        /**
         * The toolbar entry opens the FAQ screen.
         */
        @Override
        void configNavigation(final AbsActivity activity, Navigation navigation) {
            navigation.toolsLayout(Res.layout("m4399_ope_pay_faq_entry_long"),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FaqFragment.open(activity);
                        }
                    });
        }
    }

    /**
     * Row holder for both coupon grids. Click handlers get their activity from the static
     * currentActivity, so rows depend on bindSections having set it.
     */
    private static class CouponViewHolder extends AlViewHolder<PayStatusModel.CouponItem> {
        private TextView icon;
        private TextView money;
        private TextView minRecharge;
        private TextView name;
        private TextView operation;
        private TextView period;
        private TextView range;

        /**
         * Same payload as reportCouponEvent plus the button's action func, sent as event 110 each
         * time the operation button is clicked.
         */
        private void reportCoupon(PayStatusModel.CouponItem item) {
            try {
                String couponType;
                if (item.type == 1) {
                    couponType = Res.getString(
                            Res.string("m4399_ope_coupon_accumulated_report_single"));
                } else if (item.type ==2) {
                    couponType = Res.getString(
                            Res.string("m4399_ope_coupon_accumulated_report_limited"));
                } else
                    couponType = Res.getString(
                            Res.string("m4399_ope_coupon_accumulated_report_universal"));
                JSONObject object = new JSONObject();
                object.put("coupon_id", item.couponId);
                object.put("coupon_name", item.name);
                object.put("coupon_type", couponType);
                object.put("coupon_action_func", item.button.func);
                object.put("btn_type", item.button.name);
                object.put("gamekey", ProviderHub.getInstance().getConfigData().gameKey);
                object.put("sdk_version", ProviderHub.getVersion());
                object.put("orderid", PayManager.getInstance().getPayOrder().getPayId());

                ClickEventReporter.reportEventWithExtend(110, String.valueOf(object));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up the row's views once; bind then reuses them for whichever item the adapter
         * passes in.
         */
        @Override
        protected void initView(View view) {
            icon = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_icon"));
            money = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_money"));
            minRecharge = (TextView) view.findViewById(
                    Res.id("m4399_ope_pay_success_coupon_tv_min_recharge"));
            name = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_name"));
            operation = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_operation"));
            period = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_period"));
            range = (TextView) view.findViewById(Res.id("m4399_ope_pay_success_coupon_tv_range"));
        }

        /**
         * Fills a row from one coupon. Optional fields are hidden when empty, except the name,
         * which keeps its space.
         */
        @Override
        protected void bind(int position, final PayStatusModel.CouponItem item) {
            int iconType = item.iconType;

            // iconType 0 hides the badge; any other value shows it with the icon title.
            icon.setVisibility(iconType == 0
                    ? View.GONE : View.VISIBLE);
            icon.setText(item.iconTitle);
            // Types 1, 3 and 9 get the exclusive badge shape; every other non-zero type, such as
            // 2, gets the vip shape.
            icon.setBackgroundResource(
                    iconType == 1
                            || iconType == 3
                            || iconType == 9
                            ? Res.drawable("m4399_ope_coupon_shape_icon_available_exclusive")
                            : Res.drawable("m4399_ope_coupon_shape_icon_available_vip"));

            money.setText(item.quota);

            String minRechargeValue = item.minRecharge;
            // "0" shows the no-threshold text and other non-empty values use the condition format;
            // an empty value leaves whatever text the view already holds.
            if (!TextUtils.isEmpty(minRechargeValue))
                minRecharge.setText(minRechargeValue.equals("0")
                        ? Res.getString(Res.string("m4399_ope_pay_retain_coupon_no_threshold"))
                        : Res.getString(Res.string("m4399_ope_message_pay_success_condition"), minRechargeValue));

            // INVISIBLE rather than GONE, so rows without a name keep the same height and
            // alignment as rows with one.
            if (TextUtils.isEmpty(item.name))
                name.setVisibility(View.INVISIBLE);
            else {
                name.setVisibility(View.VISIBLE);
                name.setText(Html.fromHtml(item.name));
            }

            bindOperation(item);

            if (TextUtils.isEmpty(item.expireTime))
                period.setVisibility(View.GONE);
            else {
                period.setVisibility(View.VISIBLE);
                period.setText(Res.getString(Res.string("m4399_ope_message_coupon_period"), item.expireTime));
            }

            if (TextUtils.isEmpty(item.limitGames))
                range.setVisibility(View.GONE);
            else {
                range.setVisibility(View.VISIBLE);
                range.setText(Res.getString(Res.string("m4399_ope_message_coupon_range"), item.limitGames));
            }
        }

        /**
         * Styles the action button from item.button and wires its click to the button's func.
         */
        private void bindOperation(final PayStatusModel.CouponItem item) {
            String opeText = item.button.name;
            operation.setText(opeText);
            operation.setVisibility(TextUtils.isEmpty(opeText) ? View.GONE : View.VISIBLE);

            // An enabled button gets white text on the obtain background; a disabled one gets
            // orange text on the use background.
            boolean isResource = item.button.enabled;
            operation.setTextColor(
                    Res.getColor(isResource ?
                            Res.color("m4399_ope_color_ffffff") : Res.color("m4399_ope_pay_orange_ffa92d")));
            operation.setBackgroundResource(isResource ?
                    Res.drawable("m4399_ope_ripple_pay_success_coupon_obtain") :
                    Res.drawable("m4399_ope_ripple_pay_success_coupon_use"));
            // The handler runs the action for func, then always reports the click; an unrecognised
            // func only sends the report.
            operation.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (item.button.func) {
                        case "get_at_gamebox":
                            // The activity is read at click time from the weak reference and used
                            // only if it is still valid; otherwise the game box is not launched.
                            AbsActivity activity = currentActivity.get();
                            if (AlChecker.isActivityValid(activity))
                                new GameBoxLauncher()
                                        .forCoupon(item.couponId)
                                        .setTrace(new TextBuilder().append(
                                                Res.getString(Res.string("m4399_ope_pay_success_complex_trace")))
                                                .append(Res.getString(Res.string("m4399_ope_coupon_use_trace"))))
                                        .launchOn(activity);
                            break;
                        // Claims the coupon through PayStatusRepository. The button becomes a
                        // "use" button only when the call succeeds with code 200.
                        case "get_at_sdk":
                            new PayStatusRepository().fetchCoupon(item.couponId, new AlListener<JSONModel>() {
                                @Override
                                public void onFinished(AlResult<JSONModel> result) {
                                    // applyDefaults runs after the restyle, so later reads of
                                    // item.button see its post-claim state.
                                    if (result.success() && result.code() == 200) {
                                        operation.setText(Res.string("m4399_ope_coupon_use"));
                                        operation.setTextColor(
                                                Res.getColor(Res.color("m4399_ope_pay_orange_ffa92d")));
                                        operation.setBackgroundResource(
                                                Res.drawable("m4399_ope_ripple_pay_success_coupon_use"));
                                        //should invoke when success worked
                                        item.button.applyDefaults();
                                    }
                                    // Code 11808 shows a confirm dialog with the server message as
                                    // HTML, if the activity is still valid; every other code,
                                    // including 200, shows the message as a toast.
                                    if (result.code() == 11808) {
                                        AbsActivity dialogActivity = currentActivity.get();
                                        if (AlChecker.isActivityValid(dialogActivity))
                                        new ConfirmDialog(dialogActivity,
                                                new AbsDialog.Builder()
                                                        .title(Html.fromHtml(result.message()))
                                                        .positiveButton(
                                                                Res.string("m4399_record_menu_introduce_btn"),
                                                                new DialogInterface.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(DialogInterface dialog, int which) {
                                                                        dialog.dismiss();
                                                                    }
                                                                }
                                                        ))
                                                .show();
                                    } else {
                                        ActivityExt.toast(result.message());
                                    }
                                }
                            });
                            break;
                        // Leaves the screen through the activity's back handling, if it is still
                        // valid.
                        case "exit":
                            AbsActivity absActivity = currentActivity.get();
                            if (AlChecker.isActivityValid(absActivity))
                                absActivity.onBackPressed();
                            break;
                        default:
                            break;
                    }
                    // Runs for every func, including ones the switch ignores, and after the action
                    // has started.
                    reportCoupon(item);
                }
            });
        }
    }
}
