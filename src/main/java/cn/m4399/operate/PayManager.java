/*
 * Singleton that runs one in-game recharge at a time, from the caller's request to its callback.
 * The entry points refuse a second call while rechargeInProgress is set. prepareRecharge loads the
 * pay config if needed, and startRecharge builds payOrder and sends a precheck. PrecheckListener
 * then leads through verifyState, login and the whitelist check to launchRecharge, which opens
 * RechargeActivity. finishRecharge and finishWith are the exits: each calls the stored listener at
 * most once and clears the flag. PayData holds the config, history and delivery stores that the
 * getters expose.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.recharge.RechargeActivity;
import cn.m4399.operate.recharge.channel.ChannelFragment;
import cn.m4399.operate.recharge.order.history.OrderDeliveryManager;
import cn.m4399.operate.recharge.order.history.OrderHistoryDb;
import cn.m4399.operate.recharge.status.PayStatusRepository;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsActivity;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PayManager {
	/**
	 * Status of a recharge that has been launched but not yet settled; the watchdog in
	 * launchRecharge checks for this value.
	 */
	public static final int STATUS_PROCESSING = -2;
	public static final int STATUS_NONE = -1;
	private static final PayManager INSTANCE = new PayManager();
	/**
	 * Main-thread handler that runs the launch watchdog.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final PayData payData = new PayData();
	public static final JULLogger LOG = JUL.getLogger("Pay");
	final VirtualRechargeChecker loginState = new VirtualRechargeChecker();
	/**
	 * Set by startRecharge and cleared by finishRecharge, finishWith or cancel, so recharges
	 * cannot overlap.
	 */
	private boolean rechargeInProgress;
	/**
	 * True while payData.loadConfig is pending, so a second prepareRecharge fails instead of
	 * loading again.
	 */
	private boolean configLoading;
	private OperateCenter.OnRechargeFinishedListener rechargeListener;
	/**
	 * Outcome that finishRecharge reports; while it is null, getResult substitutes a failure
	 * status.
	 */
	private PayStatus payResult;
	private OrderModel payOrder;
	private boolean cloudPay;
	/**
	 * Uses the last saved channel if this order accepts it, else the first channel in sortChannels
	 * order that the order accepts, else null. Example: saved "b" is not allowed, channels are [a,
	 * b, c] and only c is allowed, so "c" is returned.
	 */
	private String pickChannel() {
		final List<Channel> allChannel = getSession().sortChannels();
		// The first sorted channel's id is passed to getLatestChannel along with the lookup.
		String latestChannelId = PayChannelPrefs.getLatestChannel(allChannel.get(0).id);
		if (payOrder == null) {
			return null;
		}
		// 如果上次订单的支付渠道可用，就用于当前支付
		if (StringUtil.isValid(latestChannelId)) {
			if (payOrder.isChannelAvailable(latestChannelId)) {
				return latestChannelId;
			}
		}
		// 否则，找到第一个可用充值渠道
		for (Channel channel : allChannel) {
			if (payOrder.isChannelAvailable(channel.id)) {
				return channel.id;
			}
		}
		return null;
	}
	private PayManager() {
	}
	public static PayManager getInstance() {
		return INSTANCE;
	}
	public OrderDeliveryManager getRechargeHistory() {
		return payData.deliveryManager;
	}
	/**
	 * 取消充值
	 */
	public void cancel() {
		if (rechargeInProgress) {
			payResult = new PayStatus(1).setDetailsRes(Res.string("m4399_ope_pay_status_cancelled_details"));
			// finishRecharge reads payResult and payOrder, so they are cleared only after it runs.
			finishRecharge();
			rechargeInProgress = false;
			payResult = null;
			payOrder = null;
		}
	}
	/**
	 * 获取游戏中的货币金额
	 */
	public double getAmount() {
		return payData.amount.getValue();
	}
	public OrderHistoryDb getHistoryState() {
		// The read is made under the payData lock.
		synchronized (payData) {
			return payData.orderHistory;
		}
	}
	public void reset() {
		payData.reset();
	}
	/**
	 * 是否可以充值
	 */
	public boolean canRecharge() {
		// Needs both the session's bzTestSwitched flag and a whitelisted login state.
		return getSession().bzTestSwitched && loginState.isWhiteListed();
	}
	public boolean isCloudPay() {
		return cloudPay;
	}
	public boolean isStateBroken() {
		ProviderHub ph = ProviderHub.getInstance();
		// The state is broken when the provider context isn't ready, there is no current order,
		// the user model is invalid or the pay data isn't ready.
		return !ph.isContextReady() || payOrder == null || !ph.getUserModel().isValid() || !payData.isReady();
	}
	/**
	 * Reports payResult, so callers must set it first. It does nothing unless a recharge is in
	 * progress, so repeated calls report only once.
	 */
	public synchronized void finishRecharge() {
		LOG.v(
				"*****************>>>>>: {0}, {1}, {2}, {3}",
				rechargeInProgress, payOrder, payResult, rechargeListener == null);
		if (rechargeInProgress) {
			// On failure, the order's coupon is unlocked using the order's mark, assigned amount
			// and status.
			if (!payResult.isSuccess() && payOrder.hasCoupon()) {
				getPayOrder().getCoupon().unlock(
						payOrder.getMark(),
						payOrder.calcAssign(),
						payOrder.getStatus());
			}
			// 充值成功后，将渠道记录下来
			if (payResult.isSuccess()) {
				PayChannelPrefs.saveLatestChannel(payOrder.getChannelId());
			}
			if (rechargeListener != null) {
				rechargeListener.onRechargeFinished(
						payResult.isSuccess(), payResult.code, payResult.details);
				// Cleared so that a later finish cannot call the game a second time.
				rechargeListener = null;
			}
			rechargeInProgress = false;
		}
	}
	public OrderModel getPayOrder() {
		return payOrder;
	}
	public PayInfoRepository getPayConfig() {
		return payData.payInfo;
	}
	public PayStatusRepository getStatusTracker() {
		return payData.status;
	}
	public PayStatus getResult() {
		// Never returns null: with no outcome yet, it returns a status 9 failure carrying the
		// null-details text.
		return payResult == null ? new PayStatus(9).setDetailsRes(
				Res.string("m4399_ope_pay_status_failed_details_null")) : payResult;
	}
	public PayTips getDeliverTracker() {
		return payData.tips;
	}
	public List<Coupon> getPayChannels() {
		return payData.channelStore.config.payChannels;
	}
	public List<Coupon> getChannels() {
		return payData.channelStore.config.channels;
	}
	private void startRecharge(
			final Activity activity, final ProgressDialog progress,
			final Order order, final OperateCenter.OnRechargeFinishedListener listener) {
		// The recharge is marked as started before the precheck so that every later exit can
		// report through finishWith. If the local check fails, only the dialog is dismissed here.
		payOrder = OrderModel.create(order);
		rechargeListener = listener;

		rechargeInProgress = true;

		PayChannelPrefs.syncChannel(payData.getConfig());

		PayPrecheck precheck = new PayPrecheck();
		if (precheck.check(order, getSession(), activity)) {
			payOrder.setCurrency(getSession().currency);
			new PayRequest().pay(order, new PrecheckListener(this, activity, progress, listener, order));
		} else {
			progress.dismiss();
		}
	}
	/**
	 * Returns the same channelStore instance as getChannelStore.
	 */
	public ChannelStore getChannelStoreCopy() {
		return payData.channelStore;
	}
	public void addDeliverListener(SingleGame.OnDeliveringGoodsListener listener) {
		payData.addDeliverListener(listener);
	}
	public void rechargeByOrder(
			final Activity activity, final Order order,
			final OperateCenter.OnRechargeFinishedListener listener) {
		LOG.v("*****************: {0}, {1}", rechargeInProgress, order);
		// Every result goes through the listener, so a null one is only logged. A recharge already
		// running gets an immediate repeat-call failure with code 5.
		if (listener == null) {
			LOG.e("Example SDK: recharge callback CANNOT be null!");
			return;
		} else if (rechargeInProgress) {
			listener.onRechargeFinished(
					false, 5,
					Res.getString(Res.string("m4399_ope_pay_error_repeat_call")));
			return;
		}

		// This dialog is passed down the whole chain, and each failure path dismisses it.
		final ProgressDialog progress = ProgressDialog.show(
				activity, Res.string("m4399_ope_loading"));

		prepareRecharge(activity, progress, order, listener);
	}
	public void rechargeByCloud(
			final Activity activity, Map<String, String> params,
			final OperateCenter.OnRechargeFinishedListener listener) {
		LOG.v(
				"*******-------####: on going? {0}, cloud pay args: {1}",
				rechargeInProgress, params);
		if (listener == null) {
			LOG.e("Example SDK: recharge callback CANNOT be null!");
			return;
		}

		if (rechargeInProgress) {
			listener.onRechargeFinished(
					false, 5,
					Res.getString(Res.string("m4399_ope_pay_error_repeat_call")));
			return;
		}

		// Unlike rechargeByOrder, this shows no progress dialog and does not set
		// rechargeInProgress here; CloudPayHandler takes over.
		new CloudPayHandler(listener).handleCloudPay(activity, params);
	}
	void prepareRecharge(
			final Activity activity, final ProgressDialog progress,
			final Order order, final OperateCenter.OnRechargeFinishedListener listener) {
		LOG.v("----------: prepareRecharge: {0}", order);
		// There are three cases: a ready config starts at once; a load already pending fails this
		// call with code 5; otherwise the config is loaded once, and the recharge starts or fails
		// when it arrives.
		if (payData.isReady()) {
			startRecharge(activity, progress, order, listener);
		} else if (configLoading) {
			progress.dismiss();
			listener.onRechargeFinished(
					false, 5,
					Res.getString(Res.string("m4399_ope_pay_error_repeat_call")));
		} else {
			configLoading = true;
			payData.loadConfig(new AlListener<PayConfig>() {
				@Override
				public void onFinished(AlResult<PayConfig> result) {
					// Cleared before the branches so that a failed load can be retried by the next
					// call.
					configLoading = false;
					if (result.success()) {
						startRecharge(activity, progress, order, listener);
					} else {
						progress.dismiss();
						listener.onRechargeFinished(
								false, 5, result.message());
					}
				}
			});
		}
	}
	boolean isYunGame(JSONObject orderInfo) {
		// Only a yun_game value of 1 counts; a missing field or null JSON gives false.
		return orderInfo != null && orderInfo.optInt("yun_game", 0) == 1;
	}
	void verifyState(Activity activity, final ProgressDialog progress) {
		// A broken state fails the recharge with code 5. Otherwise login runs, and its result goes
		// to LoginResultListener.
		if (isStateBroken()) {
			if (AlChecker.isActivityValid(activity)) {
				progress.dismiss();
			}
			finishWith(
					new AlResult<Void>(
							5, false, Res.string("m4399_error_broken_state")));
		} else {
			payData.login(
					activity, new LoginResultListener(this, activity, progress));
		}
	}
	void launchRecharge(final Activity activity) {
		final String newChannel = pickChannel();
		if (newChannel == null) {
			// With no usable channel, finishRecharge reports status 5 with the no-channel text.
			payResult = new PayStatus(5).setDetailsRes(Res.string("m4399_ope_pay_error_no_available_channel"));
			finishRecharge();
		} else {
			payOrder.setChannelId(newChannel);
			// resolveChannel returns an empty string whenever canRecharge is true, so a non-empty
			// coupon id is set only when recharge is not allowed.
			payOrder.setCouponId(resolveChannel(newChannel));
			payData.tips.reset();
			// The processing status is set before the screen opens so that the watchdog can tell
			// whether anything has replaced it.
			payResult =
					new PayStatus(STATUS_PROCESSING).setDetailsRes(Res.string("m4399_ope_pay_status_processing_details")).setTipRes(Res.string("m4399_ope_pay_status_processing_tips"));

			// Jump to pay activity to start recharging
			AbsActivity.Launcher(activity, RechargeActivity.class).
					fragment(ChannelFragment.class).
					start();

			// If the recharge activity has not taken over after a while,
			// finish the recharge as failed.
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// Fires only if payResult still holds the processing status after 2000 ms. It
					// then fails the recharge with code 5 and removes every pending callback on
					// this handler.
					if (payResult != null && payResult.code == STATUS_PROCESSING) {
						finishWith(
								new AlResult<Void>(
										5, false, Res.string("m4399_ope_pay_error_activity_not_start")));
						handler.removeCallbacksAndMessages(null);
					}
				}
			}, 2000);
		}
	}
	/**
	 * Returns an empty string when recharge is allowed or the forced channel is empty. Otherwise
	 * it returns the first configured channel's id, or an empty string if there is none. Example:
	 * "x" with channels [c1, c2] gives c1's id.
	 */
	public String resolveChannel(String forcedChannel) {
		if (canRecharge()) {
			return "";
		} else if (StringUtil.isEmpty(forcedChannel)) {
			return "";
		}

		List<Coupon> channels = getChannels();
		if (channels.size() > 0) {
			return channels.get(0).id;
		} else {
			return "";
		}
	}
	public ChannelStore getChannelStore() {
		return payData.channelStore;
	}
	/**
	 * Reports the given result instead of payResult, so it skips the coupon unlock and channel
	 * saving that finishRecharge does. Like finishRecharge, it does nothing once the recharge is
	 * over.
	 */
	synchronized void finishWith(AlResult<Void> result) {
		LOG.v(
				"+++++++++++++++++>>>>>: {0}, {1}, {2}",
				rechargeInProgress, payOrder, result, rechargeListener == null);

		if (rechargeInProgress) {
			if (rechargeListener != null) {
				rechargeListener.onRechargeFinished(
						result.success(), result.code(), result.message());
				rechargeListener = null;
			}
			rechargeInProgress = false;
		}
	}
	public boolean checkBroken(FragmentActivity container) {
		// On a broken state it shows a toast, stores a status 5 result with the message, closes
		// the container and returns true so the caller can stop.
		if (isStateBroken()) {
			Context context = AlContext.appContext();
			String msg;
			// A fixed English text is used when no app context is available.
			if (context != null) {
				msg = context.getString(Res.string("m4399_error_broken_state"));
			} else {
				msg = "Example sdk: state broken";
			}
			ActivityExt.toast(msg);
			payResult = new PayStatus(5).setDetails(msg);
			if (AlChecker.isActivityValid(container)) {
				container.finish();
			}
			return true;
		}
		return false;
	}
	/**
	 * Ends the recharge as failed with code 3 and the given string resource, then closes the
	 * container if it is still valid.
	 */
	public void failWithCode(FragmentActivity container, int resId) {
		ActivityExt.toast(resId);
		finishWith(
				new AlResult<Void>(
						3, false, resId));
		if (AlChecker.isActivityValid(container)) {
			container.finish();
		}
	}
	public PayConfig getSession() {
		return payData.getConfig();
	}
	/**
	 * 保存拓展信息
	 */
	public void saveExtra(String extKey, String extVal) {
		payData.saveExtra(extKey, extVal);
	}
	public void addResultListener(OpeResultListener listener) {
		payData.addResultListener(listener);
	}
	public void setCloudPay(boolean cloudPay) {
		this.cloudPay = cloudPay;
	}
}
