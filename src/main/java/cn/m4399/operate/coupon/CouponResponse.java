/*
 * Models the coupon popup endpoint's response. isSuccess saves the server's connects object per
 * user, then accepts only code 200 with a non-empty result. parse walks the numerically keyed
 * entries of the result and builds an info object per popup type, incrementing CouponManager's
 * popup count for each one. An optional hidden block is kept for the hidden-popup report. Nested
 * classes hold the hidden summary, a popup's config and buttons, and single coupon items.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class CouponResponse implements ResponseModel {
  static final int TYPE_TWO = 2;
  static final int TYPE_THREE = 3;
  static final int TYPE_FOUR = 4;
  static final int TYPE_FIVE = 5;
  VipCoupon.VipInfo popupTypeTwo;
  ManualCoupon.ManualInfo firstPopup;
  ManualCoupon.ManualInfo secondPopup;
  AppLog.CouponInfo couponList;
  CouponReminder.ExpiringInfo gameBoxPopup;
  HiddenPopupInfo hiddenPopups;

  /**
   * The key is scoped to the current uid; uid 1001 gives key_coupon_connects_1001.
   */
  static String connectsKey() {
    return "key_coupon_connects_" + ProviderHub.getInstance().getUserModel().uid;
  }

  @Override
  public boolean isSuccess(final int status, JSONObject content) {
    final JSONObject connects = content.optJSONObject("connects");
    if (connects != null) {
      // connects is saved before the lint check, so it is stored even when the response is then
      // rejected.
      SdkPreference.set(connectsKey(), String.valueOf(connects));
    }
    final JSONLint jsonLint =
        new JSONLint().same(200, "code").notEmpty("result");
    return jsonLint.on(content);
  }

  @Override
  public void parse(JSONObject result) {
    // Keys "0", "1" and so on are tried up to result.length(); with keys "0", "1" and "hidden" the
    // length is 3, so "2" is tried, finds nothing and is skipped.
    for (int index = 0; index < result.length(); index++) {
      JSONObject item = result.optJSONObject(String.valueOf(index));
      if (item == null) {
        continue;
      }

      switch (item.optInt("type")) {
        // Types two, four and five keep only the last entry of their type.
        case TYPE_TWO:
          popupTypeTwo = new VipCoupon.VipInfo();
          popupTypeTwo.fromJson(item);
          CouponManager.getInstance().increasePopupCount();
          break;
        case TYPE_THREE:
          // The first type-three entry fills firstPopup; each later one overwrites secondPopup.
          if (firstPopup == null) {
            firstPopup = new ManualCoupon.ManualInfo();
            firstPopup.fromJson(item);
            CouponManager.getInstance().increasePopupCount();
          } else {
            secondPopup = new ManualCoupon.ManualInfo();
            secondPopup.fromJson(item);
            CouponManager.getInstance().increasePopupCount();
          }
          break;
        case TYPE_FOUR:
          gameBoxPopup = new CouponReminder.ExpiringInfo();
          gameBoxPopup.fromJson(item);
          CouponManager.getInstance().increasePopupCount();
          break;
        case TYPE_FIVE:
          couponList = new AppLog.CouponInfo();
          couponList.fromJson(item);
          CouponManager.getInstance().increasePopupCount();
          break;
        default:
          break;
      }
    }

    final JSONObject hidden = result.optJSONObject("hidden");
    if (hidden != null) {
      hiddenPopups = new HiddenPopupInfo();
      hiddenPopups.fromJson(hidden);
    }
  }

  static class HiddenPopupInfo {
    int popupNum;
    int couponNum;
    JSONArray couponIds;
    JSONArray couponNames;

    void fromJson(JSONObject json) {
      popupNum = json.optInt("popup_num");
      couponNum = json.optInt("coupon_num");
      couponIds = json.optJSONArray("coupon_ids");
      couponNames = json.optJSONArray("coupon_names");
    }
  }

  static class CouponPopupInfo {
    JSONObject config;
    int getType;
    int buttonType;
    String title;
    String buttonUrl;
    String buttonName;
    String buttonFunc;
    String tipsName;
    String tipsUrl;
    String tipsFunc;
    String tipsCouponMoney;
    String useButtonName;
    boolean hasCloseButton;
    ArrayList<CouponItem> coupons =  new ArrayList<>();
    List<String> couponIdStrings = new ArrayList<>();

    void fromJson(JSONObject content) {
      config = content.optJSONObject("config");
      // get_type is reduced mod 2, so 3 becomes 1 and 4 becomes 0.
      getType = content.optInt("get_type") % 2;

      if (config != null) {
        title = config.optString("title");

        // buttons
        JSONArray buttons = config.optJSONArray("buttons");
        if (buttons != null) {
          // Only the first element of buttons, and likewise of buttons_use, is read.
          JSONObject item = buttons.optJSONObject(0);
          buttonName = item.optString("name");
          buttonFunc = item.optString("func");
          buttonUrl = item.optString("url");
        }
        hasCloseButton = config.optJSONObject("btn_x") != null;
        buttonType = config.optInt("btn_type");
        JSONArray buttonsUse = config.optJSONArray("buttons_use");
        if (buttonsUse != null) {
          JSONObject item = buttonsUse.optJSONObject(0);
          useButtonName = item.optString("name");
        }

        // tips
        JSONObject tips = config.optJSONObject("tips");
        if (tips != null) {
          tipsName = tips.optString("name");
          tipsFunc = tips.optString("func");
          tipsUrl = tips.optString("url");
        }
        // A missing tips_coupon_money gives an empty string, which makes CouponDialog hide the
        // amount icon.
        tipsCouponMoney = config.optString("tips_coupon_money");
      }

      JSONArray jsonCoupons = content.optJSONArray("coupons");
      // Without a coupons array, both coupons and couponIdStrings stay empty.
      if (jsonCoupons == null) {
        return;
      }

      for (int j = 0; j < jsonCoupons.length(); j++) {
        CouponResponse.CouponPopupInfo.CouponItem couponItem = new CouponResponse.CouponPopupInfo.CouponItem();
        couponItem.fromJson(jsonCoupons.optJSONObject(j));
        coupons.add(couponItem);
        // Ids are flattened into couponIdStrings in item order; an item without coupon_ids ends
        // the loop, so later items are neither added nor flattened.
        if (coupons.get(j).couponIds == null) {
          return;
        }
        for (int i = 0; i < coupons.get(j).couponIds.length(); i++) {
          couponIdStrings.add(coupons.get(j).couponIds.optString(i));
        }
      }
    }

    static class CouponItem {
      JSONArray couponIds;
      String name;
      String expireTime;
      String iconTitle;
      String iconNum;
      String button;
      String checkFalseMsg;
      int type;
      int iconType;

      int status;
      int quota;


      public void fromJson(JSONObject content) {
        // couponIds is null when coupon_ids is absent or is not an array.
        couponIds = content.optJSONArray("coupon_ids");
        type = content.optInt("type");
        quota = content.optInt("quota");
        name = content.optString("name");
        expireTime = content.optString("expire_time");

        iconType = content.optInt("icon_type");
        iconTitle = content.optString("icon_title");
        iconNum = content.optString("icon_num");

        button = content.optString("button");
        status = content.optInt("status");
        checkFalseMsg = content.optString("check_false_msg");
      }
    }
  }
}
