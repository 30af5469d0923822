/*
 * Drives a login reminder popup for an accumulated-days coupon campaign. showLoginReminder checks
 * CouponManager and a per-user, per-campaign value kept in SdkPreference, then either opens
 * LoginReminderDialog or goes straight to ManualCoupon.showCoupon; when the dialog opens,
 * showCoupon runs from its dismiss listener instead. CouponInfo parses the popup JSON into a row
 * of DayPoint markers and a list of DayReward entries, recording the 1-based positions of the
 * first unreached day and of the first day holding a status-1 coupon. The dialog binds these lists
 * to two GridViews through AlAdapter with PointHolder, DayHolder and CouponItemHolder, scrolls
 * both toward those positions, and reports display and click events. CouponItemHolder sends claims
 * through requestCoupon and rewrites the button and the item's status from the result.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.PayManager;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.adapter.AlViewHolder;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ExpandedGridView;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.toolbox.JSONModel;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds static helpers and nested view classes only; every member is static, so no instance state
 * is shared between calls.
 */
class AppLog {

    /**
     * Endpoint that requestCoupon posts to; the claim button in CouponItemHolder is the only
     * caller of requestCoupon.
     */
    private static final String COUPON_URL = "https://m.coupon-api.example/openapiv2/gbcoupon-get.html";

    /**
     * Starts from the parameter map supplied by ProviderHub and adds the current user's state and
     * the coupon id as cid. The JSON result reaches the listener, which the caller uses to restyle
     * the claim button.
     */
    private static void requestCoupon(String couponId, AlListener<JSONModel> listener) {
        HashMap<String, String> params = ProviderHub.getInstance().getParams();
        params.put("state", ProviderHub.getInstance().getUserModel().state);
        params.put("cid", couponId);

        Request.post()
                .api(COUPON_URL)
                .loggable(PayManager.LOG)
                .body(params)
                .execute(JSONModel.class, listener);
    }

    /**
     * Every path that does not open the dialog calls ManualCoupon.showCoupon directly, and the
     * dialog path calls it on dismiss. The manual coupon therefore follows in each case, except
     * when canShow returns false and nothing is shown.
     */
    static void showLoginReminder() {
        if (!CouponManager.getInstance().canShow()) {
            return;
        }

        if (CouponManager.getInstance().getConfig().couponList != null) {
            // The stored value is written by LoginReminderDialog.dismiss as seconds, an
            // underscore, then days, e.g. 1000_3. An empty value means the not-remind box was
            // never ticked for this user and campaign.
            String serialize = SdkPreference.get(loginReminderKey(
                    CouponManager.getInstance().getConfig().couponList.id), "");
            if (!TextUtils.isEmpty(serialize)) {
                /* timestamp in second. */
                String[] serializedArray = serialize.split("_");
                // A value with no underscore suppresses the dialog with no time limit and goes
                // straight to the manual coupon.
                if (serializedArray.length <= 1) {
                    ManualCoupon.showCoupon();
                    return;
                }
                long storesTime = Long.parseLong(serializedArray[0]);
                long now = System.currentTimeMillis() / 1000;
                int days = Integer.parseInt(serializedArray[1]);

                // Example: stored 1000_3 and now 200000 give 199000 seconds elapsed against 3 *
                // 86400 = 259200, so the reminder stays suppressed. The 24L makes the product long
                // arithmetic, so large day counts cannot overflow int.
                if (now - storesTime < days * 24L * 60 * 60) {
                    // Still within the "don't remind" period.
                    ManualCoupon.showCoupon();
                    return;
                }
            }

            // Reached when nothing is stored or when the suppression window has passed.
            final LoginReminderDialog dialog = new LoginReminderDialog(ProviderHub.getInstance().getActivity(),
                    CouponManager.getInstance().getConfig().couponList);

            // Chaining showCoupon to dismissal means the manual coupon appears only after the
            // reminder has closed.
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    ManualCoupon.showCoupon();
                }
            });

            dialog.show();
        } else {
            ManualCoupon.showCoupon();
        }
    }

    /**
     * Maps a coupon type to a string resource used in event reports. Types 2 and 3 have their own
     * labels, while 1 and any unknown value fall back to the single label.
     */
    static int couponTypeResId(int type) {

        switch (type) {
            case 2:
                return Res.string("m4399_ope_coupon_accumulated_report_limited");
            case 3:
                return Res.string("m4399_ope_coupon_accumulated_report_universal");
            case 1:
            default:
                return Res.string("m4399_ope_coupon_accumulated_report_single");
        }
    }

    /**
     * Scoping the key to both uid and campaign id means one account's opt-out does not silence
     * another account or another campaign on the same device.
     */
    static String loginReminderKey(String id) {
        return "key_coupon_login_reminder_" + ProviderHub.getInstance().getUserModel().uid + "_" + id;
    }

    /**
     * Popup payload for the accumulated campaign. Base-class fields such as config, buttonFunc and
     * buttonUrl are filled by super.fromJson before the days and coupons objects are read.
     */
    static class CouponInfo extends CouponResponse.CouponPopupInfo {

        ArrayList<DayPoint> dayPoints;
        ArrayList<DayReward> dayRewards;
        String activityTime;
        String id;
        String notReminding;
        int notRemindDays;
        /**
         * 1-based position in dayPoints of the first day not yet reached. It stays 0 when every
         * day is reached or there are no days.
         */
        int firstUnachievedDay;
        /**
         * 1-based position in dayRewards of the first day that holds a coupon with status 1, or 0
         * when no day does.
         */
        int firstReadyDay = 0;

        CouponInfo() {
            dayRewards = new ArrayList<>();
            dayPoints = new ArrayList<>();
        }

        @Override
        public void fromJson(JSONObject object) {
            super.fromJson(object);

            // When config is absent these fields keep their defaults. With notRemindDays 0,
            // dismiss stores a zero-length window, so the next login shows the reminder again.
            if (config != null) {
                activityTime = config.optString("activity_time");
                id = config.optString("id");
                notReminding = config.optString("not_reminding");
                notRemindDays = config.optInt("not_reminding_days");
            }

            JSONObject daysJson = object.optJSONObject("days");
            if (daysJson != null) {
                // Days are added in the order the key iterator yields them, and that order becomes
                // the column order of the progress row.
                Iterator<String> iterator = daysJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    boolean got = daysJson.optBoolean(key);
                    DayPoint dayPoint = new DayPoint();
                    dayPoint.set(key, got);
                    dayPoints.add(dayPoint);

                    //Record: the first undrawn day index
                    if (firstUnachievedDay == 0 && !got) {
                        // Because size() is read right after the add, it gives the 1-based
                        // position. For example, days {1:true, 2:false, 3:false} set it to 2, and
                        // the zero check keeps it there.
                        firstUnachievedDay = dayPoints.size();
                    }
                }
            }

            JSONObject couponsJson = object.optJSONObject("coupons");
            if (couponsJson != null) {
                Iterator<String> iterator = couponsJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject member = couponsJson.optJSONObject(key);
                    DayReward dayReward = new DayReward();
                    // A key whose value is not an object is skipped. In that case dayRewards
                    // positions can differ from dayPoints positions.
                    if (member != null) {
                        dayReward.fromJson(member);
                        dayRewards.add(dayReward);
                        // Scans only the reward just added, and the firstReadyDay == 0 guard keeps
                        // the earliest match. For example, if the first status-1 coupon sits in
                        // the second reward, the field becomes 2.
                        for (int i = 0; i < dayRewards.get(dayRewards.size() - 1).coupons.size(); i++) {
                            if (firstReadyDay == 0 && dayRewards.get(dayRewards.size() - 1).coupons.get(i).status == 1) {
                                firstReadyDay = dayRewards.size();
                            }
                        }
                    }
                }
            }
        }

        /**
         * One day's row of coupons. day is the label text and achieved selects the label colors in
         * DayHolder.
         */
        static class DayReward {
            ArrayList<CouponItem> coupons;
            String day;
            boolean achieved;

            DayReward() {
                coupons = new ArrayList<>();
            }

            void fromJson(JSONObject object) {
                day = object.optString("day");
                achieved = object.optBoolean("achieve");

                JSONArray list = object.optJSONArray("coupons");
                if (list != null) {
                    for (int i = 0; i < list.length(); i++) {
                        CouponItem item = new CouponItem();
                        // Each array element becomes a CouponItem, kept in array order.
                        item.fromJson(list.optJSONObject(i));
                        coupons.add(item);
                    }
                }

            }
        }

        /**
         * One marker in the progress row. text is the JSON key and reached is its boolean value.
         */
        static class DayPoint {
            String text;
            boolean reached;

            public void set(String text, boolean reach) {
                this.text = text;
                this.reached = reach;
            }
        }
    }

    /**
     * Binds one DayReward. The day label's text color and background follow achieved, and the
     * day's coupons fill a nested grid of CouponItemHolder rows.
     */
    private static class DayHolder extends AlViewHolder<CouponInfo.DayReward> {
        private TextView dayView;
        private ExpandedGridView gridView;

        @Override
        protected void initView(View view) {
            dayView = view.findViewById(Res.id("m4399_ope_id_btn_days_first"));
            gridView = view.findViewById(Res.id("m4399_ope_coupon_accumulated_gv_list"));
        }

        @Override
        protected void bind(int position, CouponInfo.DayReward model) {
            dayView.setText(model.day);
            dayView.setTextColor(Res.getColor(Res.color(model.achieved ? "m4399_ope_color_ffffff"
                    : "m4399_ope_coupon_accumulated_days_text")));
            dayView.setBackgroundResource(Res.drawable(model.achieved ? "m4399_ope_coupon_layer_accumulated_days_label_reach_bg"
                    : "m4399_ope_coupon_layer_accumulated_days_label_bg"));

            // A new adapter is built on every bind, so a recycled row always shows the coupons of
            // the reward it is currently bound to.
            AlAdapter adapter = new AlAdapter<>(gridView, model.coupons,
                    CouponItemHolder.class, Res.layout("m4399_ope_coupon_accumulated_coupon_item"));
            gridView.setAdapter(adapter);
        }
    }

    /**
     * Binds one progress dot and the connector line after it.
     */
    private static class PointHolder extends AlViewHolder<CouponInfo.DayPoint> {
        TextView pointView;
        View lineView;

        @Override
        protected void initView(View view) {
            pointView = view.findViewById(Res.id("m4399_ope_coupon_accumulated_point_item"));
            lineView = view.findViewById(Res.id("m4399_ope_coupon_accumulated_view_line"));

        }

        @Override
        protected void bind(int position, CouponInfo.DayPoint model) {
            pointView.setText(model.text);
            //已达到
            if (model.reached) {
                pointView.setBackgroundResource(Res.drawable("m4399_ope_coupon_layer_accumulated_dot_reach"));
                pointView.setTextColor(Res.getColor(Res.color("m4399_ope_coupon_accumulated_days_reach_text")));
                lineView.setBackgroundColor(Res.getColor(Res.color("m4399_ope_coupon_accumulated_days_line")));
            }
        }
    }

    /**
     * Extends the shared CouponViewHolder row with an action button and a description line. The
     * button's text, colors and clickability follow the item's status, and the description is used
     * only for status 9.
     */
    private static class CouponItemHolder extends CouponViewHolder {

        private TextView operationView;
        private TextView descTextView;

        @Override
        protected void initView(View view) {
            super.initView(view);
            operationView = view.findViewById(Res.id("m4399_ope_coupon_accumulated_tv_operation"));
            descTextView = view.findViewById(Res.id("m4399_ope_id_tv_coupon_desc"));
        }

        @Override
        protected void bind(int position, final CouponInfo.CouponItem item) {
            super.bind(position, item);

            // Set button
            if (item.status == 3) {
                operationView.setText(Res.string("m4399_ope_coupon_accumulated_get_already"));
                applyGradient(operationView);
            } else if (item.status == 4) {
                operationView.setText(Res.string("m4399_ope_coupon_accumulated_ran_out_already"));
            } else {
                operationView.setText(item.button);
            }
            // Visibility follows item.button even when the text came from a resource. A status 3
            // or 4 item with an empty button field therefore hides its button.
            operationView.setVisibility(TextUtils.isEmpty(item.button) ? View.GONE : View.VISIBLE);

            // 红包不达标则隐藏按钮
            if (item.status != 1) {
                // Status 9 replaces the button with checkFalseMsg. Every other status except 1
                // keeps the button visible but not clickable.
                if (item.status == 9) {
                    operationView.setVisibility(View.GONE);
                    descTextView.setVisibility(View.VISIBLE);
                    descTextView.setText(item.checkFalseMsg);
                }
                operationView.setClickable(false);
                // Statuses 4 and 5 get white text on the unused shape. The remaining non-1
                // statuses get the already-received style.
                operationView.setTextColor(Res.getColor(
                        item.status == 5 || item.status == 4
                                ? Res.color("m4399_ope_color_ffffff")
                                : Res.color("m4399_ope_coupon_accumulated_receive_text")));
                operationView.setBackgroundResource(item.status == 5 || item.status == 4
                        ? Res.drawable("m4399_ope_coupon_shape_accumulated_receive_unuse")
                        : Res.drawable("m4399_ope_coupon_layer_accumulated_receive_already"));
            }

            // Operation
            operationView.setOnClickListener(new View.OnClickListener() {

                // 点击过快会导致领取动作触发多次，间隔判断停留2秒
                private final static int CLICK_INTERVAL = 2000;
                // Timestamp belongs to this listener instance. Each bind attaches a fresh
                // listener, so the window starts over when the row is rebound.
                private long lastClickTime;

                @Override
                public void onClick(View v) {
                    // Reads the live item status, which the claim callback sets to 3 or 4. A
                    // claimed coupon therefore ignores later taps even on a rebound view.
                    if (item.status != 1) {
                        return;
                    }

                    long now = System.currentTimeMillis();
                    // Example: taps at 10000 and 11500 ms differ by 1500, which is under 2000, so
                    // the second tap is dropped.
                    if (now - lastClickTime < CLICK_INTERVAL) {
                        return;
                    }

                    lastClickTime = now;

                    try {
                        // The report reads the button text as it is at tap time. Any exception
                        // while building or sending it is printed, and the claim still goes ahead.
                        ClickEventReporter.reportEventWithExtend(169,
                                new JSONObject().put("coupon_id", item.couponIds)
                                        .put("coupon_name", item.name)
                                        .put("coupon_type", Res.getString(couponTypeResId(item.type)))
                                        .put("btn_type", String.valueOf(operationView.getText())).toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // Only the first id in couponIds is sent with the claim.
                    requestCoupon(item.couponIds.optString(0), new AlListener<JSONModel>() {
                        @Override
                        public void onFinished(AlResult<JSONModel> reduced) {
                            int code = reduced.code();
                            // Both codes lock the button. With 200 it becomes received, and with
                            // 11803 it shows the ran-out text, matching how bind renders statuses
                            // 3 and 4.
                            if (reduced.success() && (code == 200 || code == 11803)) {
                                operationView.setTextColor(Res.getColor(
                                        code == 200
                                                ? Res.color("m4399_ope_coupon_accumulated_receive_text")
                                                : Res.color("m4399_ope_color_ffffff")));

                                operationView.setBackgroundResource(
                                        code == 200
                                                ? Res.drawable("m4399_ope_coupon_layer_accumulated_receive_already")
                                                : Res.drawable("m4399_ope_coupon_shape_accumulated_receive_unuse"));

                                // Set coupon button not clickable
                                operationView.setClickable(false);

                                if (code == 200) {
                                    // Only a 200 result marks the manager as shown and asks the
                                    // coupon view provider to refresh.
                                    CouponManager.getInstance().setShown(true);

                                    // Try to load to the next coupon automatically.
                                    ProviderHub.getInstance().couponViewProvider.refreshCouponView();
                                }

                                // Change after get.
                                operationView.setText(Res.string(reduced.code() == 200
                                        ? "m4399_ope_coupon_accumulated_get_already"
                                        : "m4399_ope_coupon_accumulated_ran_out_already"));
                                if (reduced.code() == 200) {
                                    applyGradient(operationView);
                                }

                                // Change coupon status.
                                item.status = reduced.code() == 200 ? 3 : 4;
                            }

                            // Code 11808 shows the server message, parsed as HTML, in a confirm
                            // dialog with a single dismissing button. Every other result,
                            // successful or not, is shown as a toast.
                            if (code == 11808) {
                                ConfirmDialog dialog = new ConfirmDialog(ProviderHub.getInstance().getActivity(),
                                        new AbsDialog.Builder()
                                                .title(Html.fromHtml(reduced.message()))
                                                .positiveButton(Res.string("m4399_record_menu_introduce_btn"),
                                                        new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                dialog.dismiss();
                                                            }
                                                        }));
                                dialog.show();
                            } else {
                                ActivityExt.toast(reduced.message());
                            }
                        }
                    });
                }
            });
        }

        /**
         * Paints the text with a diagonal gradient from 0,0 to 16dp,36dp between two theme colors.
         * CLAMP holds the end color past that span, and invalidate redraws the view with the new
         * shader.
         */
        void applyGradient(TextView textView) {

            if (textView == null) {
                return;
            }

            LinearGradient linearGradient = new LinearGradient(
                    0, 0,
                    Res.dip2px(16),
                    Res.dip2px(36),
                    Res.getColor(Res.color("m4399_ope_coupon_login_receive_start")),
                    Res.getColor(Res.color("m4399_ope_coupon_login_receive_end")),
                    Shader.TileMode.CLAMP);

            textView.getPaint().setShader(linearGradient);
            textView.invalidate();
        }
    }


    /**
     * Reminder dialog built on CouponDialog with the accumulated layout. bindExtras fills both
     * grids, bindContent wires the buttons, and dismiss saves the not-remind choice.
     */
    private static class LoginReminderDialog extends cn.m4399.operate.coupon.CouponDialog {

        private final CouponInfo info;
        private AlAdapter<CouponInfo.DayReward> dayAdapter;
        /**
         * Positions in dayRewards that have already been reported. A row that scrolls back into
         * view is reported only once per dialog instance.
         */
        private final ArrayList<Integer> reportedDays = new ArrayList<>();

        private LoginReminderDialog(Activity activity, CouponInfo info) {
            super(activity, new AbsDialog.Builder()
                    .width(Res.dimen("m4399_ope_coupon_accumulated_dialog_width"))
                    .layout(Res.layout("m4399_ope_coupon_accumulated_login_dialog")), info);
            this.info = info;
        }

        /**
         * Sizes the progress row so that up to seven days fit the fixed width and longer runs
         * overflow into the scroll view. gridWidth is the scroll width minus one dot; for example,
         * a scroll width of 300 and a dot of 20 give 280.
         */
        private void layoutDayGrid(int dayCount, GridView gridView) {
            int gridWidth = Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_hs_gv_width")) -
                    Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_width"));

            int columnW;
            int width;
            if (dayCount <= 7) {
                //至少一天
                columnW = dayCount <= 1 ? gridWidth : gridWidth / (dayCount - 1);
                width = gridWidth + Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_width"));
            } else {
                // Past seven days the seven-day spacing is kept. With gridWidth 280 the column is
                // 280 / 6 = 46, and 10 days give 9 * 46 + 20 = 434, wider than 300, so the row
                // scrolls.
                columnW = gridWidth / 6;
                width = (dayCount - 1) * columnW + Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_width"));
            }

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT);
            gridView.setLayoutParams(params);
            gridView.setColumnWidth(columnW);
            gridView.setStretchMode(GridView.NO_STRETCH);
            gridView.setNumColumns(dayCount);
        }

        /**
         * Button label used only in event reports. It matches bind except for statuses 5 and 9,
         * which report the not-reached string.
         */
        private String getButtonText(CouponInfo.CouponItem item) {
            switch (item.status) {
                case 1:
                case 2:
                    return item.button;
                case 3:
                    return Res.getString(Res.string("m4399_ope_coupon_accumulated_get_already"));
                case 4:
                    return Res.getString(Res.string("m4399_ope_coupon_accumulated_ran_out_already"));
                case 5:
                case 9:
                    return Res.getString(Res.string("m4399_ope_coupon_accumulated_no_reached"));
                default:
                    return item.button;
            }
        }

        /**
         * Sends one display event for each coupon of the day at pos, at most once per position.
         */
        private void reportDayShown(int pos) {
            if (reportedDays.contains(pos)) {
                return;
            }

            try {
                // The position is recorded before reporting, so a JSON failure part-way still
                // prevents a retry for that day.
                reportedDays.add(pos);
                CouponInfo.DayReward reward = info.dayRewards.get(pos);
                ArrayList<CouponInfo.CouponItem> item = reward.coupons;

                for (int i = 0; i < item.size(); i++) {
                    ClickEventReporter.reportEventWithExtend(168,
                            new JSONObject().put("coupon_id", item.get(i).couponIds)
                                    .put("coupon_name", item.get(i).name)
                                    .put("coupon_type", Res.getString(couponTypeResId(item.get(i).type)))
                                    .put("btn_type", getButtonText(item.get(i))).toString());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The get button and the close icon both call this before doing anything else, so the
         * checkbox is read on each of those paths.
         */
        @Override
        public void dismiss() {
            // 不再提醒复选框是否选中，选中记录，后期玩家不再领取该红包遭遇提醒
            ImageView checkBox = (ImageView) findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
            if (checkBox.isSelected()) {
                ClickEventReporter.reportEvent(171);
                // Written in the seconds_days format that showLoginReminder parses, e.g. 1000_3
                // for a three-day window.
                String remindTime = System.currentTimeMillis() / 1000 + "_" + info.notRemindDays;
                SdkPreference.set(loginReminderKey(info.id), remindTime);
                // Appends 5:id to a comma-separated not_reminding list inside the JSON stored
                // under connectsKey; for example, an existing 1:a becomes 1:a,5:id. When nothing
                // is stored under that key, no list is created.
                if (!TextUtils.isEmpty(SdkPreference.get(CouponResponse.connectsKey(), ""))) {
                    try {
                        JSONObject object = new JSONObject(SdkPreference.get(CouponResponse.connectsKey(), null));
                        String temp = object.optString("not_reminding");
                        String tip = "5:" + info.id;
                        tip = !TextUtils.isEmpty(temp) ? temp + "," + tip : tip;
                        object.put("not_reminding", tip);
                        SdkPreference.set(CouponResponse.connectsKey(), String.valueOf(object));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            super.dismiss();
        }

        @Override
        protected void bindContent() {
            // Reports one of two event ids depending on whether CouponManager has a listener, then
            // passes the payload's buttonFunc and buttonUrl to handleAction.
            setOnClick(Res.id("m4399_ope_id_btn_coupon_get"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ClickEventReporter.reportEvent(CouponManager.getInstance()
                            .getListener() == null ? 172 : 173);
                    handleAction(null, info.buttonFunc, info.buttonUrl, true);
                }
            });

            setOnClick(Res.id("m4399_ope_id_iv_coupon_close"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    ClickEventReporter.reportEvent(170);
                }
            });

            // Tapping anywhere in the container toggles the checkbox's selected state, which
            // dismiss later reads.
            setOnClick(Res.id("m4399_ope_id_coupon_select_container"), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView checkBox = (ImageView) findViewById(Res.id("m4399_ope_id_coupon_select_not_tip"));
                    checkBox.setSelected(!checkBox.isSelected());
                }
            });
        }

        @Override
        protected void bindExtras() {
            super.bindExtras();

            // Caps the height of the content container that holds the grids.
            CouponExpandedLayout v = findViewById(Res.id("m4399_ope_coupon_accumulated_fl"));
            v.setMaxHeight(Res.dimen("m4399_ope_coupon_accumulated_max_height"));

            setText2(Res.id("m4399_ope_coupon_accumulated_dialog_tv_desc"), info.activityTime);
            setText2(Res.id("m4399_ope_id_coupon_no_reminding"), info.notReminding);

            final GridView gridView = findViewById(Res.id("m4399_ope_coupon_accumulated_gridview"));
            AlAdapter pointsAdapter = new AlAdapter<CouponInfo.DayPoint>
                    (gridView, info.dayPoints, PointHolder.class,
                            Res.layout("m4399_ope_coupon_accumulated_days_dot")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);

                    // The last dot hides its connector line, so the row ends on a dot instead of a
                    // trailing line.
                    if (position == gridView.getCount() - 1) {
                        view.findViewById(Res.id("m4399_ope_coupon_accumulated_view_line")).setVisibility(View.GONE);
                    }
                    return view;
                }
            };
            gridView.setAdapter(pointsAdapter);
            // Sizing uses dayPoints.size(), so the number of columns equals the number of dots.
            layoutDayGrid(info.dayPoints.size(), gridView);

            // Scroll to specific position.
            final HorizontalScrollView scrollView = findViewById(Res.id("m4399_ope_coupon_accumulated_hs"));
            // Posted so that the scroll runs after layout. It acts only with more than seven days,
            // and only when the first unreached day is past 2 or every day is reached.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    int dayLen = info.dayPoints.size();
                    if (dayLen > 7 && (info.firstUnachievedDay > 2 || info.firstUnachievedDay == 0)) {

                        int x;
                        // Example with 12 days: first unreached day 5 is below 7, so x = 3; day 9
                        // or an all-reached 0 instead gives 12 - 6 = 6, which shows the last
                        // stretch.
                        if (info.firstUnachievedDay < dayLen - 5 && info.firstUnachievedDay != 0) {
                            x = info.firstUnachievedDay - 2;
                        } else {
                            x = dayLen - 6;
                        }

                        // Turns the index into pixels. Each step is a dot plus a connector, so x =
                        // 3 becomes 2 steps, and 2dp is added when scrolling.
                        x -= 1;
                        x *= Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_width"))
                                + Res.getDimen(Res.dimen("m4399_ope_coupon_accumulated_days_dot_line_width"));

                        scrollView.smoothScrollTo(x + Res.dip2px(2), 0);
                    }
                }
            });

            final GridView gridView2 = findViewById(Res.id("m4399_ope_coupon_new_gv_list"));
            final int bottomPadding = Res.dip2px(20);
            dayAdapter = new AlAdapter<CouponInfo.DayReward>(gridView2, info.dayRewards,
                    DayHolder.class, Res.layout("m4399_ope_coupon_accumulated_days_label_item")) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {

                    //report quantity in terms of display.
                    reportDayShown(position);

                    View view = super.getView(position, convertView, parent);
                    // The last row hides its arrow divider and gets 20dp of bottom padding. Other
                    // rows reset the padding to 0 because views are recycled.
                    view.findViewById(Res.id("m4399_ope_login_id_ll_arrow_divider"))
                            .setVisibility(position == gridView2.getCount() - 1 ? View.GONE : View.VISIBLE);
                    view.setPadding(0, 0, 0, position == gridView2.getCount() - 1 ? bottomPadding : 0);
                    return view;
                }
            };
            gridView2.setAdapter(dayAdapter);

            //Scroll to the first day with a claimable coupon.
            if (info.firstReadyDay > 1) {
                // firstReadyDay is 1-based, so day 3 selects position 2. A value of 0 or 1 leaves
                // the list at the top.
                gridView2.setSelection(info.firstReadyDay - 1);
            }

            try {
                // One event per showing, carrying the campaign id.
                ClickEventReporter.reportEventWithExtend(167, new JSONObject()
                        .put("activity_id", info.id).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Records popup type 5, the same number that dismiss prefixes to the campaign id in
            // not_reminding.
            CouponManager.getInstance().setPopupType(5);
        }

        @Override
        public void onWindowFocusChanged(boolean hasFocus) {
            super.onWindowFocusChanged(hasFocus);
            if (hasFocus) {
                // Each time the dialog regains focus, the rewards grid rebinds, so statuses
                // changed by claims are shown again with their new styles.
                dayAdapter.notifyDataSetChanged();
            }
        }
    }
}
