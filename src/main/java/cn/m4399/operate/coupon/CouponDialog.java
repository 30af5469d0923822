/*
 * Shows a coupon popup dialog whose title, tip, amount and button texts all come from one
 * CouponPopupInfo, and sends button clicks to a handler keyed by action strings. It observes
 * ProviderHub from construction until dismiss. When a UserModel is published, it closes itself and
 * unregisters the coupon event subscriber. Depending on the action, the handler opens a
 * user-center web dialog, launches a game-box page or shows a toast. When a result listener is set
 * and a use-button name exists, the use path calls that listener instead. reportEvent builds the
 * JSON extension that is attached to click reports.
 */
package cn.m4399.operate.coupon;

import android.app.Activity;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.TextBuilder;
import cn.m4399.operate.UserCenterDialogs;
import cn.m4399.operate.extension.fab.FabController;
import cn.m4399.operate.extension.index.UserCenterDialog;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.provider.UserModel;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.xbus.XBus;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

/**
 * The dialog is an Observer so it can react to ProviderHub notifications; it adds itself in the
 * constructor and is removed only through dismiss.
 */
class CouponDialog extends AbsDialog implements Observer {

  /**
   * Holds the popup data behind every text, action and report field; it is set once in the
   * constructor.
   */
  private final CouponResponse.CouponPopupInfo couponInfo;
  /**
   * Holds the JSON that reportEvent built last; if building throws, the earlier value (null on the
   * first call) is sent instead.
   */
  private String reportJson;

  CouponDialog(Activity activity, Builder builder, CouponResponse.CouponPopupInfo couponInfo) {
    super(activity, builder.theme(Res.style("m4399.Operate.Theme.Dialog.Content.Translucent")));
    this.couponInfo = couponInfo;
    // Setting the owner makes getOwnerActivity return this activity, which showUserCenter and the
    // game-box launchers rely on.
    setOwnerActivity(activity);
    ProviderHub.getInstance().addObserver(this);
  }

  /**
   * Sends a broadcast to close other user-center dialogs, then opens a new one on the given url
   * that manages the floating button and coupon events itself.
   */
  private void showUserCenter(String url) {
    UserCenterDialogs.sendCloseBroadcast(getOwnerActivity());
    new UserCenterDialog(getOwnerActivity(), url, "", false, false) {
      @Override
      public void cancel() {
        super.cancel();
        ProviderHub.getInstance()
            .getFabController()
            .showFab(FabController.ShowSource.USER_CENTER);
        // Posting event 1 after the cancel lets the coupon registry re-enable popups and show the
        // pending one.
        XBus.singleton().post(CouponEvent.obtain(1));
      }

      @Override
      protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Event 2 makes the registry disable coupon popups while the user center is open.
        XBus.singleton().post(CouponEvent.obtain(2));
      }

      @Override
      public void show() {
        super.show();
        // The floating button is hidden 100 ms after show, on the main looper; cancel shows it
        // again under the same source.
        new Handler(Looper.getMainLooper())
            .postDelayed(
                new Runnable() {
                  @Override
                  public void run() {
                    ProviderHub.getInstance()
                        .getFabController()
                        .hideFab(FabController.ShowSource.USER_CENTER);
                  }
                },
                100);
      }
    }.show();
  }

  @Override
  public void dismiss() {
    super.dismiss();
    // update also goes through dismiss, so a UserModel notification removes this observer as well.
    ProviderHub.getInstance().removeObserver(this);
  }

  @Override
  protected void bindContent() {
    setOnClick(
        Res.id("m4399_ope_id_iv_coupon_close"),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
            ClickEventReporter.reportEvent(202);
          }
        });

    setOnClick(
        Res.id("m4399_ope_id_btn_coupon_new_get_desc"),
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            dismiss();
            ClickEventReporter.reportEvent(175);
            // The tip button passes no item and isUse false, so handleAction skips the listener
            // shortcut and dispatches tipsFunc.
            handleAction(null, couponInfo.tipsFunc, couponInfo.tipsUrl, false);
          }
        });
    applyWidth();
  }

  @Override
  protected void bindExtras() {
    // The title is parsed as HTML before it is set.
    setText2(
        Res.id("m4399_ope_id_tv_coupon_dialog_title"),
        Html.fromHtml(couponInfo.title));
    setText2(Res.id("m4399_ope_id_btn_coupon_new_get_desc"), couponInfo.tipsName);

    // An empty or missing coupon money hides the bottom icon view; otherwise that view shows the
    // amount.
    if (TextUtils.isEmpty(couponInfo.tipsCouponMoney)) {
      View view = findViewById(Res.id("m4399_ope_new_coupon_bottom_icon"));
      if (view != null) {
        view.setVisibility(View.GONE);
      }
    } else {
      setText2(Res.id("m4399_ope_new_coupon_bottom_icon"), couponInfo.tipsCouponMoney);
    }
    // useButtonName is chosen only when a result listener is set and the name is non-empty, the
    // same test that handleAction and getButtonTextId apply.
    setText2(
        Res.id("m4399_ope_id_btn_coupon_get"),
        CouponManager.getInstance().getListener() != null
            && !TextUtils.isEmpty(couponInfo.useButtonName)
            ? couponInfo.useButtonName
            : couponInfo.buttonName);
    // hasCloseButton is true only when the config had a btn_x object.
    setVisibleOrInvisible(Res.id("m4399_ope_id_iv_coupon_close"), couponInfo.hasCloseButton);
  }

  @Override
  public void update(Observable o, Object arg) {
    // Notifications whose argument is not a UserModel are ignored.
    if (!(arg instanceof UserModel)) {
      return;
    }
    dismiss();
    // Release unregisters the coupon event subscriber, so no further coupon events reach the
    // manager.
    CouponManager.getInstance().release();
  }

  /**
   * Builds the extension JSON with pop_type from reason, btn_type from the resolved string of
   * getButtonTextId(func), coupons as the id list without brackets, and coupon_num; for example,
   * ids 12 and 34 give coupons "12, 34" and coupon_num 2.
   */
  void reportEvent(int eventCode, String func, String reason) {
    try {
      JSONObject jsonObject = new JSONObject();
      if (!TextUtils.isEmpty(reason)) {
        jsonObject.put("pop_type", reason);
      }
      if (!TextUtils.isEmpty(func)) {
        jsonObject.put("btn_type", Res.getString(getButtonTextId(func)));
      }
      List<String> couponIds = couponInfo.couponIdStrings;
      if (couponIds != null && couponIds.size() > 0) {
        jsonObject.put(
            "coupons",
            String.valueOf(couponInfo.couponIdStrings)
                .replace("[", "")
                .replace("]", ""));
      }
      jsonObject.put("coupon_num", couponInfo.couponIdStrings.size());
      reportJson = jsonObject.toString();
    } catch (Exception e) {
      e.printStackTrace();
    }

    ClickEventReporter.reportEventWithExtend(eventCode, reportJson);
  }

  /**
   * Dispatches on action. info supplies coupon ids only to jump-to-post-coupon, url is read only
   * by the activity case, and unknown actions do nothing.
   */
  void handleAction(
      CouponResponse.CouponPopupInfo.CouponItem info, String action, final String url, boolean isUse) {
    // In listener mode, a use click reports result 0 to the listener and performs no navigation.
    if (isUse
        && CouponManager.getInstance().getListener() != null
        && !TextUtils.isEmpty(couponInfo.useButtonName)) {
      CouponManager.getInstance().getListener().onResult(0, "");
      return;
    }

    switch (action) {
      case "close_to_coupon":
        showUserCenter(ProviderHub.getInstance().getConfigData().userCenter.couponUrl);
        break;
      case "close_to_mycoupon":
        showUserCenter(ProviderHub.getInstance().getConfigData().userCenter.myCouponUrl);
        break;
      case "jump-to-post-coupon":
        new GameBoxLauncher()
            .forCoupon(info != null ? String.valueOf(info.couponIds) : "")
            .setTrace(
                new TextBuilder()
                    .append(Res.getString(Res.string("m4399_ope_coupon_new_dialog_from")))
                    .append(Res.getString(Res.string("m4399_ope_coupon_new_jump_to_from"))))
            .launchOn(getOwnerActivity());
        break;
      case "jump-to-game-box-activies":
        // The activity id is the last path segment with .html removed, so a url ending in
        // /activity/123.html gives 123.
        int id = Integer.parseInt(Uri.parse(url).getLastPathSegment().replace(".html", ""));
        new GameBoxLauncher().forActivityDetail(id, url).launchOn(getOwnerActivity());
        break;
      case "close_get":
        ActivityExt.toast(Res.string("m4399_ope_account_coupon_dialog_get_success"));
        break;
      default:
        break;
    }
  }

  /**
   * Returns a string resource id. In listener mode with a use name, the id is always the use label
   * whatever the action is; close_get and unknown actions fall back to the get label.
   */
  int getButtonTextId(String action) {
    if (CouponManager.getInstance().getListener() != null
        && !TextUtils.isEmpty(couponInfo.useButtonName)) {
      return Res.string("m4399_ope_coupon_report_btn_use");
    }

    switch (action) {
      case "jump-to-post-coupon":
        return Res.string("m4399_ope_coupon_report_btn_box");
      case "close_to_coupon":
      case "close_to_mycoupon":
        return Res.string("m4399_ope_coupon_report_btn_center");
      case "jump-to-game-box-activies":
        return Res.string("m4399_ope_coupon_report_btn_h5");
      case "close_get":
      default:
        return Res.string("m4399_ope_coupon_report_btn_get");
    }
  }

  /**
   * Paints the text with a vertical gradient that runs from the top to the text size in pixels;
   * CLAMP repeats the end colors beyond that height. A missing view is ignored.
   */
  void applyGradient(int id, int start, int end) {
    TextView textView = findViewById(id);
    if (textView == null) {
      return;
    }

    float height = textView.getPaint().getTextSize();
    LinearGradient linearGradient =
        new LinearGradient(
            0.0f, 0.0f, 0.0f, height, Res.getColor(start), Res.getColor(end), Shader.TileMode.CLAMP);
    textView.getPaint().setShader(linearGradient);
    // The shader changes only the paint, so invalidate is needed to redraw the text with it.
    textView.invalidate();
  }
}
