/*
 * Dialog that shows a NoticeInfo: title, tips, button label and a grid of content cells bound by
 * VipItemHolder. Binding first stamps the current epoch seconds under key "1" in the JSON stored
 * at the connects preference. The grid starts collapsed, with drag scrolling blocked. Tapping the
 * equity text or the spread icon hides the decorations, unlocks scrolling and resizes the grid.
 * The action button and the close icon both go through markReadAndDismiss, which reports the
 * notice as read on a background thread. For a startup dialog, it also counts the popup and asks
 * CouponManager for the next one.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.GridView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.OperateCenter;
import cn.m4399.operate.extension.person.ViceDialog;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.adapter.AlAdapter;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

class VipUpgradeDialog extends AbsDialog {
    private static final String URL_READ = "https://m.api.example/openapiv2/boxVip-read.html";

    /**
     * True when shown from the scheduler's first request. It makes dismissal advance the coupon
     * popup chain and is forwarded to ViceDialog.
     */
    private final boolean fromStartup;
    private final NoticeScheduler.NoticeInfo vipInfo;

    /**
     * Read by the grid's touch listener; once true, drag gestures reach the grid and it scrolls.
     */
    private boolean equityShown;

    VipUpgradeDialog(Activity activity, NoticeScheduler.NoticeInfo vipInfo,
                     boolean fromStartup) {
        super(activity, new Builder().layout(Res.layout("m4399_ope_vip_upgrade_dialog"))
                .width(Res.dimen("m4399_operate_vip_upgrade_dialog_width"))
                .theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));

        this.fromStartup = fromStartup;
        this.vipInfo = vipInfo;
        // The owner activity is kept so the button handler can still open ViceDialog on it after
        // this dialog is dismissed.
        setOwnerActivity(activity);
    }

    private void markReadAndDismiss() {
        if (fromStartup) {
            CouponManager.getInstance().increasePopupCount();
            CouponManager.getInstance().requestPopup();
        }

        // The read report runs on its own thread and its outcome is not checked, so dismissal does
        // not wait on the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = ProviderHub.getInstance().getParams();
                params.put("state", ProviderHub.getInstance().getUserModel().state);
                Request.post().api(URL_READ).body(params).execute();
            }
        }).start();

        dismiss();
    }

    private void showEquityGrid() {
        ClickEventReporter.reportEvent(122);

        // Set before the views change, so the touch listener stops swallowing moves.
        equityShown = true;
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_stationery_bg"), false);
        setVisibleOrGone(Res.id("m4399_ope_vip_upgrade_tv_equity"), false);
        setVisibleOrGone(Res.id("m4399_ope_vip_upgrade_iv_spread"), false);
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_right_silk"), false);
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_ll_below"), false);
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_iv_stroke"), false);
        setVisibleOrInvisible(Res.id("m4399_ope_vip_upgrade_iv_close"), true);

        // The scrollbar is turned on here, reversing the collapsed state set in bindExtras.
        GridView gridView = (GridView) findViewById(Res.id("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(true);
        gridView.canScrollVertically(-1);
        adjustGridHeight(gridView);
    }

    /**
     * Left empty; every view is bound in bindExtras.
     */
    @Override
    protected void bindContent() {
    }

    @Override
    protected void bindExtras() {
        try {
            // Starts from an empty object when the preference is unset or empty. A parse or write
            // failure is caught and printed, and the rest of binding still runs.
            JSONObject jo = TextUtils.isEmpty(SdkPreference.get(CouponResponse.connectsKey(), null))
                    ? new JSONObject()
                    : new JSONObject(SdkPreference.get(CouponResponse.connectsKey(), null));
            // Stored as whole epoch seconds, so 1234567 ms becomes "1234".
            jo.put("1", String.valueOf(System.currentTimeMillis() / 1000));

            // 写入弹窗的接口报文中
            SdkPreference.set(CouponResponse.connectsKey(), String.valueOf(jo));
        } catch (Exception e) {
            e.printStackTrace();
        }

        setText2(Res.id("m4399_ope_vip_upgrade_dialog_tv_title"), vipInfo.title);
        setText2(Res.id("m4399_ope_vip_upgrade_dialog_tv_desc"), vipInfo.tips);
        setText2(Res.id("m4399_ope_id_btn_vip_upgrade_get"), vipInfo.buttonText);

        GridView gridView = (GridView) findViewById(Res.id("m4399_ope_vip_upgrade_gridview"));
        gridView.setVerticalScrollBarEnabled(false);

        // Cells are copied from the content array in order, one per index.
        List<JSONObject> cells = new ArrayList<JSONObject>(vipInfo.content.length());
        for (int i = 0; i < vipInfo.content.length(); i++) {
            cells.add(vipInfo.content.optJSONObject(i));
        }
        gridView.setAdapter(
                new AlAdapter<JSONObject>(gridView,
                        cells, VipItemHolder.class,
                        Res.layout("m4399_ope_vip_upgrade_dialog_item")));
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Returning true consumes only ACTION_MOVE while collapsed, so taps still reach
                // the grid but it cannot be dragged.
                return motionEvent.getAction() == MotionEvent.ACTION_MOVE && !equityShown;
            }
        });

        setOnClick(Res.id("m4399_ope_id_btn_vip_upgrade_get"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The notice is marked read and the dialog dismissed before any URL check, so a
                // button with no URL just closes the dialog.
                markReadAndDismiss();
                ClickEventReporter.reportEvent(123);

                if (TextUtils.isEmpty(vipInfo.buttonUrl)) {
                    return;
                }

                // The owner activity set in the constructor hosts the follow-up dialog.
                ViceDialog viceDlg = new ViceDialog(getOwnerActivity(), vipInfo.buttonUrl,
                        true, 2, fromStartup);
                viceDlg.show();
            }
        });
        setOnClick(Res.id("m4399_ope_vip_upgrade_iv_close"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                markReadAndDismiss();
            }
        });
        setOnClick(Res.id("m4399_ope_vip_upgrade_tv_equity"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEquityGrid();
            }
        });
        setOnClick(Res.id("m4399_ope_vip_upgrade_iv_spread"), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showEquityGrid();
            }
        });

        ClickEventReporter.reportEvent(164);
    }

    /**
     * Leaves the grid unchanged when it has no adapter or fewer than 3 cells. Above 9 cells in
     * portrait, or 6 in landscape, it uses a fixed height of 308 or 208 dp. Otherwise it measures
     * the first cell of each row unconstrained and adds 10 dp per row. With 3 columns and 7 cells,
     * indexes 0, 3 and 6 are measured, giving three rows.
     */
    private void adjustGridHeight(GridView grid) {
        Adapter adapter = grid.getAdapter();
        if (adapter == null) {
            return;
        }

        int cells = adapter.getCount();
        if (cells < 3) {
            return;
        }

        // 调整大小
        ViewGroup.LayoutParams params = grid.getLayoutParams();
        boolean isPortrait = OperateCenter.getInstance().getConfig().isPortrait();

        // 项目较多时使用固定高度，否则逐行测量累加
        if ((isPortrait && cells > 9) || (!isPortrait && cells > 6)) {
            params.height = Res.dip2px(isPortrait ? 308 : 208);
        } else {
            int columns = grid.getNumColumns();
            int totalHeight = 0;
            for (int i = 0; i < adapter.getCount(); i += columns) {
                View listItem = adapter.getView(i, null, grid);
                listItem.measure(0, 0);
                totalHeight += listItem.getMeasuredHeight() + Res.dip2px(10);
            }
            params.height = totalHeight;
        }
        grid.setLayoutParams(params);
    }
}
