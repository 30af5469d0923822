/*
 * Shows a payment intercept notice built from a PopupInfo: content text, tips, two buttons whose
 * listeners the caller supplies, and an optional detail row. Links tapped inside the content come
 * back through onFinished and go to UrlRouter. Tapping the detail row opens the linked post,
 * either in the game box app or in an in-app web page.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.addiction.anti.BBSFragment;
import cn.m4399.operate.component.AlignTextView;
import cn.m4399.operate.component.HtmlFullScreenFragment54;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.component.UrlRouter;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

/**
 * Dialog showing a pay intercept notice with an optional detail link.
 */
class PayInterceptDialog extends ActionDialog implements AlListener<String>
{
	private final PopupInfo interceptInfo;

	PayInterceptDialog(Activity activity, PopupInfo info,
			DialogInterface.OnClickListener nl, DialogInterface.OnClickListener pl)
	{
		// The dialog is wider when tips text is present. info, its two buttons and its link are
		// dereferenced directly, so none may be null.
		super(activity,
				new AbsDialog.Builder().layout(Res.layout("m4399_ope_pay_index_intercept_dialog"))
						.width(Res.dimen(TextUtils.isEmpty(info.tips)
								? "m4399_dialog_width_normal"
								: "m4399_ope_dialog_width_big"))
						.negativeButton(info.firstButton.name, nl)
						.positiveButton(info.secondButton.name, pl));
		// The owner activity is read back later for link routing and for the detail page.
		setOwnerActivity(activity);
		this.interceptInfo = info;
	}

	@Override
	protected void bindExtras()
	{
		AlignTextView tvInterceptContent =
				(AlignTextView) findViewById(Res.id("m4399_ope_id_atv_content"));
		TextView tvInterceptTips = (TextView) findViewById(Res.id("m4399_ope_id_tv_tips"));
		LinearLayout llInterceptDetail =
				(LinearLayout) findViewById(Res.id("m4399_ope_id_ll_detail"));
		TextView interceptDetail = (TextView) findViewById(Res.id("m4399_ope_id_tv_detail"));

		tvInterceptContent.setData(interceptInfo.content,
				Res.color("m4399_ope_color_333333"), 4.0F, 14);
		tvInterceptTips.setText(interceptInfo.tips);
		// The detail row appears only when the link has a title.
		llInterceptDetail.setVisibility(TextUtils.isEmpty(interceptInfo.link.title)
				? View.GONE
				: View.VISIBLE);
		interceptDetail.setText(interceptInfo.link.title);

		// The dialog itself is the label-click listener, so tapped links arrive in onFinished.
		tvInterceptContent.setOnALabelClick(this);

		// 切换至详情页
		llInterceptDetail.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				openDetailPage(getOwnerActivity(), interceptInfo.link);
			}
		});
	}

	@Override
	public void onFinished(AlResult<String> result)
	{
		// result.data() is the clicked label's string, routed with this dialog passed along.
		UrlRouter.handleUrl(getOwnerActivity(), this, result.data());
	}

	/**
	 * 打开详情页
	 *
	 * @param activity  依赖的activity
	 * @param newsModel 详情链接信息
	 */
	private void openDetailPage(Activity activity, PopupInfo.PopupLink newsModel)
	{
		// Both guards only log and return, so a bad activity or a missing link makes the tap do
		// nothing.
		if (!AlChecker.isActivityValid(activity))
		{
			PayManager.LOG.e("WARNING:  error for activity is null");
			return;
		}

		if (newsModel == null)
		{
			PayManager.LOG.e("WARNING:  error for entity is null");
			return;
		}

		//如果支持游戏盒路由且有贴子 id，使用游戏盒跳转
		if (AlChecker.isActionSupported("com.m4399.gamecenter.action.ROUTER",
				"com.m4399.gamecenter") && newsModel.tid != 0)
		{
			GameBoxLauncher boxLauncher = new GameBoxLauncher();
			boxLauncher.setTraceRes(Res.string("m4399_ope_game_box_from_fv"))
					.forPostDetail(newsModel.tid, newsModel.forumsId, "extra_main_anti")
					.launchOn(activity);
		}
		else
		{ // 否则使用内置网页打开
			// This path always uses BBSFragment inside OperateActivity, with navigation set to 1
			// and the link's title and url.
			HtmlFullScreenFragment54.newCreator()
					.clazz(BBSFragment.class)
					.title(newsModel.title)
					.navigation(1)
					.url(newsModel.url)
					.start(activity, OperateActivity.class);
		}
	}
}
