package cn.m4399.operate;

import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import cn.m4399.operate.support.Res;

/**
 * Render the state of payment channel according the order.
 */
class PayChannelStateBinder
{
	void bindChannelState(FrameLayout stateLayout, ChannelRank channel)
	{
		final String firstLeaf = channel.firstLeaf();

		// Whether the state is settled, so no latest-channel mark is needed
		boolean filtered = false;

		if (channel.inMtState)
		{
			showStateText(stateLayout, Res.string("m4399_ope_pay_channel_state_maintained"));
			filtered = true;
		}
		else
		{
			if (channel.isSupported())
			{
				// A supported channel that is coupon-excluded shows the text, and its tag is
				// skipped.
				if (StringUtil.isCouponExcluded(firstLeaf))
				{
					showStateText(stateLayout,
							Res.string("m4399_ope_pay_channel_state_coupon_inapplicable"));
					filtered = true;
				}

				if (!filtered && !TextUtils.isEmpty(channel.tag))
				{
					filtered = true;
					showStateMessage(stateLayout, channel.tag);
				}
			}
			else
			{
				filtered = true;
				boolean isCouponChannel = hasUsableCoupon(firstLeaf);
				OrderModel order = PayManager.getInstance().getPayOrder();

				// Unsupported, but the order accepts this channel: a note is shown only when no
				// coupon can be used. Otherwise the layout keeps whatever it held before.
				if (order != null && order.isChannelAvailable(firstLeaf))
				{
					if (!isCouponChannel)
					{
						showStateText(stateLayout,
								Res.string("m4399_ope_pay_channel_state_coupon_inapplicable"));
					}
				}
				else
				{
					showStateText(stateLayout,
							Res.string("m4399_ope_pay_channel_state_money_inapplicable"));
				}
			}
		}

		if (!filtered)
		{
			// Make a little different state by whether this channel is the latest.
			if (TextUtils.equals(PayChannelPrefs.getLatestChannel(""), firstLeaf))
			{
				showEmptyState(stateLayout);
			}
			else
			{
				// INVISIBLE rather than GONE keeps the row's space, so rows line up.
				stateLayout.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Show text state to inform the user why this channel's currently unavailable.
	 */
	private void showStateText(FrameLayout stateLayout, int stringResId)
	{
		// Each show method clears the reusable layout first, because rows may be recycled.
		stateLayout.removeAllViews();
		stateLayout.setVisibility(View.VISIBLE);

		View panel1 = View.inflate(stateLayout.getContext(),
				Res.layout("m4399_ope_pay_channel_state_text_1"), stateLayout);
		((TextView) panel1.findViewById(Res.id("m4399_ope_pay_channel_label_text")))
				.setText(stringResId);
	}

	private void showStateMessage(FrameLayout stateLayout, String message)
	{
		stateLayout.removeAllViews();
		stateLayout.setVisibility(View.VISIBLE);

		View panel2 = View.inflate(stateLayout.getContext(),
				Res.layout("m4399_ope_pay_channel_state_text_2"), stateLayout);
		((TextView) panel2.findViewById(Res.id("m4399_ope_pay_channel_label_text")))
				.setText(message);

	}

	/**
	 * Show the mark of the channel used last time.
	 */
	private void showEmptyState(FrameLayout stateLayout)
	{
		stateLayout.removeAllViews();
		stateLayout.setVisibility(View.VISIBLE);
		View.inflate(stateLayout.getContext(),
				Res.layout("m4399_ope_pay_channel_state_text_3"), stateLayout);
	}

	/**
	 * Checks that the channel isn't coupon-excluded and the manager's list isn't empty.
	 *
	 * @param firstLeaf the channel to check
	 */
	private boolean hasUsableCoupon(String firstLeaf)
	{
		PayManager manager = PayManager.getInstance();
		// Also false when the manager has no channels at all.
		return !StringUtil.isCouponExcluded(firstLeaf) && manager.getChannels().size() > 0;
	}
}
