/*
 * Collects report fields into params through fluent setters. buildPayload then adds sdk, app and
 * device blocks and wraps everything with a timestamp, and report sends the result under the
 * subclass's report type through TraceRequest. Setters swallow JSON errors and return this, so
 * calls can be chained before report.
 */
package cn.m4399.operate;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import cn.m4399.operate.account.onekey.main.MNC;
import cn.m4399.operate.account.onekey.main.OneKeyMain;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Device;
import cn.m4399.operate.support.security.Hex;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ReportBuilder {

  protected final JSONObject params = new JSONObject();

  public abstract String getReportType();

  public ReportBuilder setSubject(String subject) {
    return put2("subject", subject);
  }

  public void report() {
    TraceRequest.report(getReportType(), buildPayload());
  }

  public ReportBuilder setP3rdInfo(String name, String version, String mnc, String appId) {
    try {
      params.put("p3rdInfo", new JSONObject()
          .put("name", name)
          .put("version", version)
          .put("appId", appId)
          .put("carrier", MNC.mnType(mnc))
          .put("mnc_prev", String.valueOf(Hex.encodeHex(mnc.getBytes()))));
    } catch (JSONException ignored) {
    }

    return this;
  }

  public ReportBuilder put2(String key, String value) {
    // Empty keys and null values are skipped, unlike putValue, which stores null as an empty
    // string.
    if (TextUtils.isEmpty(key) || value == null) {
      return this;
    }

    try {
      params.put(key, value);
    } catch (JSONException ignored) {
    }

    return this;
  }

  public ReportBuilder putValue(String key, Object value) {
    try {
      if (value == null) {
        params.put(key, "");
        return this;
      }

      if (value instanceof JSONObject) {
        params.put(key, value);
        return this;
      }

      // Strings are parsed as JSON objects: {"a":1} is stored as a nested object, while plain text
      // like abc throws, and the catch stores it as a string.
      if (value instanceof String) {
        params.put(key, new JSONObject(String.valueOf(value)));
        return this;
      }
      params.put(key, String.valueOf(value));
    } catch (JSONException ignored) {
      try {
        params.put(key, String.valueOf(value));
      } catch (JSONException ig) {
      }
    }

    return this;
  }

  public JSONObject buildPayload() {
    PackageInfo info = App.packageInfo(
        AlContext.appContext().getPackageName());
    // Without package info the payload is an empty object and params is not touched.
    if (info == null) {
      return new JSONObject();
    }
    try {
      // Build base report.
      params.put("sdk", new JSONObject()
          .put("versionName", "2.10.1")
          .put("versionCode", 116)
      ).put("app", new JSONObject()
          .put("clientId", OneKeyMain.getInstance().getClientId())
          .put("pkgName", info.packageName)
          .put("versionName", info.versionName)
          .put("versionCode", info.versionCode)
      ).put("device", new JSONObject()
          .put("platform", "Android")
          .put("model", Device.Model)
          .put("version", Device.SystemVersion)
          .put("apiLevel", Device.SDK_INT)
          .put("carrier", currentCarrier())
          .put("mnc_now", String.valueOf(Hex.encodeHex(MNC.value().getBytes())))
      );

      return new JSONObject()
          .put("ts", System.currentTimeMillis())
          .put("kv", params);
    } catch (JSONException ignored) {
      return new JSONObject();
    }
  }

  static String currentCarrier() {
    // The lowercased carrier enum name is looked up, with unknown as the default.
    String name = MNC.current().name().toLowerCase();
    return MNC.MajorTypes.opt(name, "unknown");
  }
}
