/*
 * QQ pay channel in the order flow. It checks that the QQ app can handle its URL scheme, sends the
 * price label as the order subject, and opens the order's returned url in the QQ app. A launch
 * reports status 2 as in progress; a failed launch logs the error and reports status 3.
 */
package cn.m4399.operate;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.ChainedMap;
import cn.m4399.operate.support.Res;

import java.util.Map;

import org.json.JSONObject;

class QqPayChannel extends OrderFlow {

	private static final String QQ_SCHEME = "mqqapi://";

	@Override
	protected Map<String, String> extraParams() {
		// Plus signs are stripped from the label, so "+60" becomes "60".
		String price = getOrder().getPrice().getLabel().replaceAll("\\+", "");
		return new ChainedMap<String, String>().chain("subject", price);
	}

	@Override
	protected void doPay(
			FragmentActivity activity, JSONObject order,
			AlListener<PayStatus> listener) {
		Intent qq = new Intent(
				Intent.ACTION_VIEW,
				Uri.parse(order.optString("url")));
		qq.setPackage("com.tencent.mobileqq");
		try {
			activity.startActivity(qq);

			AlContext.Options options = AlContext.options();
			// Applies the SDK's configured start animations to the switch into QQ.
			activity.overridePendingTransition(
					options.startInAnim,
					options.startOutAnim);
			reportStatus(2);
			listener.onFinished(toResult(new AlResult<>(
					2, true, Res.string("m4399_ope_pay_status_processing_details"))));
		} catch (Exception e) {
			logError(e, qq, "pay.third.qq.launch_app");
			listener.onFinished(toResult(new AlResult<>(
					3, false, Res.string("m4399_ope_pay_impl_qq_not_launched"))));
		}
	}

	@Override
	protected AlResult<Void> checkUser(String channelId) {
		Intent qq = new Intent();
		qq.setData(Uri.parse(QQ_SCHEME));
		qq.setPackage("com.tencent.mobileqq");

		// Fails with code 3 when no installed activity in the QQ package handles the scheme.
		return AlChecker.isIntentSupported(qq) ? AlResult.OK : new AlResult<Void>(
				3, false, Res.string("m4399_ope_pay_impl_qq_not_installed"));
	}

}
