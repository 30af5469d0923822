/*
 * A process-wide singleton holds the coupon popup state: the parsed response, the enabled flag,
 * the current popup type, a result listener and a count of parsed popups. requestPopup posts the
 * user params plus the stored connects value to the popup endpoint. On success it registers a new
 * event registry, stores the response, starts the VIP coupon popup and reports hidden popups; on
 * failure it stores an empty response and shows the splash ad. CouponResponse.parse increments
 * popupCount while parsing, so the count covers the parsed popups when reportHiddenPopups runs.
 */
package cn.m4399.operate.coupon;

import cn.m4399.operate.OpeResultListener;
import cn.m4399.operate.StartupAd;
import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.persist.SdkPreference;

import java.util.HashMap;

import org.json.JSONObject;

public class CouponManager {
  private static final CouponManager INSTANCE = new CouponManager();
  private static final String POPUP_URL =
      "https://api.coupon-service.example/openapiv2/gbcoupon-popup.html";
  private boolean enabled = true;
  private boolean shown;
  private int popupType;
  private int popupCount;
  private OpeResultListener listener;
  private CouponResponse config;
  private CouponEventRegistry eventRegistry;

  public static CouponManager getInstance() {
    return INSTANCE;
  }

  /**
   * Sends event 180 with pop_num and the hidden-popup totals, using 0 and "[]" when the response
   * had no hidden block; popupCount is reset only after the report call, so a failed build keeps
   * the count.
   */
  private void reportHiddenPopups() {
    if (popupCount <= 0) {
      return;
    }

    try {
      JSONObject jsonObject = new JSONObject();
      jsonObject.put("pop_num", popupCount);
      CouponResponse.HiddenPopupInfo info = getConfig().hiddenPopups;
      jsonObject.put("hidden_popup_num", info == null ? 0 : info.popupNum);
      jsonObject.put("hidden_coupon_num", info == null ? 0 : info.couponNum);
      jsonObject.put("hidden_coupon_ids", info == null ? "[]" : info.couponIds);
      jsonObject.put("hidden_coupon_names", info == null ? "[]" : info.couponNames);
      ClickEventReporter.reportEventWithExtend(180, jsonObject.toString());
      popupCount = 0;
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  public boolean isShown() {
    return shown;
  }

  OpeResultListener getListener() {
    return listener;
  }

  CouponResponse getConfig() {
    return config;
  }

  /**
   * Popups need both the enabled flag, which registry events 2 and 4 clear, and a valid user.
   */
  boolean canShow() {
    return enabled && ProviderHub.getInstance().isUserValid();
  }

  void requestPopup() {
    final HashMap<String, String> params = ProviderHub.getInstance().getParams();
    params.put("state", ProviderHub.getInstance().getUserModel().state);
    // The connects value comes from the per-uid preference that CouponResponse.isSuccess writes,
    // with "" when nothing has been stored yet.
    params.put("connects", SdkPreference.get(CouponResponse.connectsKey(), ""));

    Request.post()
        .api(POPUP_URL)
        .body(params)
        .execute(
            CouponResponse.class,
            new AlListener<CouponResponse>() {
              @Override
              public void onFinished(AlResult<CouponResponse> result) {
                if (result.success()) {
                  // release() unregisters the registry assigned here, so it depends on a
                  // successful request having run first.
                  eventRegistry = new CouponEventRegistry();
                  eventRegistry.register2();

                  config = result.data();
                  VipCoupon.showVipCoupon();
                  reportHiddenPopups();
                } else {
                  // On failure an empty response is stored, so getConfig is non-null for later
                  // readers.
                  config = new CouponResponse();
                  StartupAd.showSplash(ProviderHub.getInstance().getActivity());
                }
              }
            });
  }

  int getPopupType() {
    return popupType;
  }

  void release() {
    eventRegistry.unregister2();
  }

  public String getConnectsKey() {
    return CouponResponse.connectsKey();
  }

  void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setListener(OpeResultListener listener) {
    this.listener = listener;
  }

  public void increasePopupCount() {
    popupCount++;
  }

  public void setShown(boolean shown) {
    this.shown = shown;
  }

  void setPopupType(int popupType) {
    this.popupType = popupType;
  }
}
