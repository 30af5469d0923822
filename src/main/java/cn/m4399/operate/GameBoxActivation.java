/*
 * Runs an activation step for the current user. A foreground request first asks the server whether
 * the user is allowed. The reply then either completes activation, asks the user to get a game box
 * app, or shows a blocking notice. Completing means firing a background activation request and
 * reporting success to the listener at once, without waiting for it. Every path shares the
 * cancelled flag and the two dialog fields; after cancel() no new dialog opens and the listener is
 * not called. Both dialogs feed back into the flow: one when the activity resumes with a game box
 * installed, the other by re-running start() after a server countdown.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.method.ScrollingMovementMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.account.AccountFacade;
import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.component.ActivityLifecycle;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;
import cn.m4399.operate.support.network.toolbox.JSONLint;
import cn.m4399.operate.support.network.toolbox.JSONModel;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameBoxActivation implements ActivationStep
{
	/**
	 * Counts as a game box only when the server config sets hykbAllowed.
	 */
	private static final String hykbPackage = "com.xmcy.hykb";
	private final Activity activity;
	/**
	 * Not final: setCallback can swap it, and finish reports to whichever listener is set at that
	 * moment.
	 */
	private AlListener<Void> callback;

	/**
	 * Set only by cancel and never reset here, so a cancelled instance stays silent.
	 */
	private boolean cancelled;
	private AbsDialog interceptDialog;
	private AbsDialog confirmDialog;

	GameBoxActivation(Activity activity, AlListener<Void> callback)
	{
		this.activity = activity;
		this.callback = callback;
	}

	/**
	 * The reply listener is empty, so the server's answer is ignored.
	 */
	private void requestActivation()
	{
		RequestTask.background(activity, new Fetchable<JSONModel>()
		{
			@Override
			public void fetch(AlListener<JSONModel> callback)
			{
				// Both requests send the provider parameters with the user model's state added.
				Map<String, String> params = ProviderHub.getInstance().getParams();
				params.put("state", ProviderHub.getInstance().getUserModel().state);

				Request.post().api("https://m.4399api.com/openapiv2/dujia-activated.html")
						.body(params).execute(JSONModel.class, callback);
			}
		}, new AlListener<JSONModel>()
		{
			@Override
			public void onFinished(AlResult<JSONModel> result)
			{
			}
		}).start();
	}

	/**
	 * Example: with the main game box missing, hykbAllowed false and the hykb package installed,
	 * this returns false.
	 */
	private boolean isGameBoxReady()
	{
		if (AlChecker.isGameBoxInstalled())
		{
			return true;
		}

		return ProviderHub.getInstance().getConfigData().activation.hykbAllowed && AlChecker.isAppInstalled(hykbPackage);
	}

	@Override
	public void cancel()
	{
		// dismiss intercept dialog
		if (interceptDialog != null)
		{
			interceptDialog.dismiss();
			interceptDialog = null;
		}

		// dismiss confirm dialog
		if (confirmDialog != null)
		{
			confirmDialog.dismiss();
			confirmDialog = null;
		}

		// Only the UI and the listener stop: a check already under way that comes back allowed
		// still sends the activation request through finishActivation.
		cancelled = true;
	}

	private void finishActivation()
	{
		requestActivation();
		finish(true);
	}

	private void showConfirmIfNeeded()
	{
		if (!cancelled)
		{
			showConfirmDialog();
		}
	}

	private void showInterceptIfNeeded(ActivationCheckResult result)
	{
		if (!cancelled)
		{
			showInterceptDialog(result);
		}
	}

	/**
	 * On failure the dialogs are left open; on success any showing dialog is closed after the
	 * listener has been told.
	 */
	private void finish(boolean ok)
	{
		if (!cancelled)
		{
			callback.onFinished(ok ? AlResult.OK : AlResult.BAD);

			if (confirmDialog != null && confirmDialog.isShowing() && ok)
			{
				confirmDialog.dismiss();
			}

			if (interceptDialog != null && interceptDialog.isShowing() && ok)
			{
				interceptDialog.dismiss();
			}
		}
	}

	/**
	 * Foreground task, unlike the background one in requestActivation; the listener receives the
	 * parsed ActivationCheckResult.
	 */
	private void checkActivation(AlListener<ActivationCheckResult> callback)
	{
		RequestTask.foreground(activity, new Fetchable<ActivationCheckResult>()
		{
			@Override
			public void fetch(AlListener<ActivationCheckResult> callback)
			{
				Map<String, String> params = ProviderHub.getInstance().getParams();
				params.put("state", ProviderHub.getInstance().getUserModel().state);

				Request.post().api("https://m.4399api.com/openapiv2/dujia-check.html")
						.body(params).execute(ActivationCheckResult.class, callback);
			}
		}, callback).start();
	}

	private void showConfirmDialog()
	{
		final AccountInfo.ProviderFlags m = ProviderHub.getInstance().getConfigData().activation;
		AbsDialog.Builder builder = new AbsDialog.Builder().title(m.title)
				.width(Res.dimen("m4399_ope_dialog_width_304"))
				.theme(Res.style("m4399.Theme.Dialog.Base"))
				.cancelable(false).positiveButton(m.buttonText, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// The button only opens the game box's game details page; activation
						// completes later, in onActivityResumed, once the user returns with a game
						// box ready.
						GameBoxLauncher boxLauncher = new GameBoxLauncher();
						boxLauncher.setTraceRes(Res.string("m4399_ope_game_box_from_activation"))
								.forGameDetails().setHtmlLandscape(true)
								.launchOn(activity);
					}
				});

		if (confirmDialog != null && confirmDialog.isShowing())
		{
			return; // needn't show dialog again
		}

		confirmDialog = new ConfirmDialog(activity, builder)
		{
			@Override
			protected void bindExtras()
			{
				// Every resume of this activity rechecks the game box. The callback unregisters on
				// success or when that activity is destroyed, so it does not outlive it.
				activity.getApplication().registerActivityLifecycleCallbacks(new
						ActivityLifecycle()
						{
							@Override
							public void onActivityDestroyed(Activity activity)
							{
								// The parameter shadows the field, so the outer activity is
								// compared explicitly.
								if (GameBoxActivation.this.activity == activity)
								{
									GameBoxActivation.this.activity.getApplication()
											.unregisterActivityLifecycleCallbacks(this);
								}
							}

							@Override
							public void onActivityResumed(Activity activity)
							{
								if (GameBoxActivation.this.activity == activity)
								{
									if (isGameBoxReady())
									{
										finishActivation();
										dismiss();

										GameBoxActivation.this.activity.getApplication()
												.unregisterActivityLifecycleCallbacks(this);
									}
								}
							}
						});
			}
		};
		confirmDialog.show();
	}

	@Override
	public void start()
	{
		// Each call sends a new check; the intercept dialog's countdown calls this again to
		// re-check.
		checkActivation(new AlListener<ActivationCheckResult>()
		{
			@Override
			public void onFinished(AlResult<ActivationCheckResult> result)
			{
				handleCheckResult(result.data());
			}
		});
	}

	@Override
	public void setCallback(AlListener<Void> callback)
	{
		this.callback = callback;
	}

	/**
	 * Example: allow true, need_check true and no game box gives the confirm dialog; allow true
	 * with need_check false finishes at once; allow false gives the intercept dialog.
	 */
	private void handleCheckResult(ActivationCheckResult result)
	{
		if (result.isAllowed())
		{
			if (result.needsCheck() && !isGameBoxReady())
			{
				showConfirmIfNeeded();
			}
			else
			{
				finishActivation();
			}

			return;
		}

		showInterceptIfNeeded(result);
	}

	private void showInterceptDialog(final ActivationCheckResult result)
	{
		AbsDialog.Builder builder = new AbsDialog.Builder()
				.layout(Res.layout("m4399_ea_activation_intercept_dialog"))
				.width(Res.dimen("m4399_dialog_width_304")).cancelable(false);

		if (interceptDialog != null && interceptDialog.isShowing())
		{
			return; // needn't show dialog again
		}

		// dismissTask belongs to this dialog, so dismissing it by any path, including finish(true)
		// after a successful re-check, cancels a pending countdown.
		interceptDialog = new AbsDialog(activity, builder)
		{
			private final Runnable dismissTask = new Runnable()
			{
				@Override
				public void run()
				{
					// Re-checks without closing this dialog; if the next reply completes
					// activation, finish(true) closes it.
					GameBoxActivation.this.start(); // auto check activation
				}
			};

			@Override
			public void dismiss()
			{
				super.dismiss();
				MainThreadHandler.cancel(dismissTask);
			}

			@Override
			protected void bindContent()
			{
			}

			@Override
			protected void bindExtras()
			{
				TextView tvContent = (TextView) findViewById(Res.id("m4399_ope_id_tv_message"));
				tvContent.setMovementMethod(ScrollingMovementMethod.getInstance());
				tvContent.setText(result.getContent());
				setText2(Res.id("m4399_ope_id_btn_ok"), result.getButtonName());

				// close button
				setOnClick(Res.id("m4399_ope_id_ib_close"), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// Reports login error 606, then closes and reports failure to the
						// listener.
						AccountFacade.handleLoginError(activity, 606, "");

						dismiss();
						finish(false);
					}
				});

				// run the button's action
				setOnClick(Res.id("m4399_ope_id_btn_ok"), new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						// If the reply has no enter parameters, the button does nothing and the
						// dialog stays open.
						JSONObject params = result.getEnterParams();
						if (params != null)
						{
							ActionLauncher.ActionModel actionModel =
									new ActionLauncher.ActionModel();
							actionModel.parse(params);
							ActionLauncher.runAction(activity, actionModel);
						}
					}
				});

				// A reply without a countdown key means no automatic re-check.
				Long countdown = result.getCountdown();
				if (countdown != null)
				{
					MainThreadHandler.postDelayed(dismissTask, countdown);
				}
			}

			@Override
			public boolean onTouchEvent(MotionEvent event)
			{
				// Touches go to the floating button controller before normal dialog handling.
				ProviderHub.getInstance().getFabController().onTouch(event);
				return super.onTouchEvent(event);
			}
		};
		interceptDialog.show();
	}


	/**
	 * Reply of the check request; fields keep their defaults until parse runs.
	 */
	private static class ActivationCheckResult implements ResponseModel
	{
		private boolean allowed;
		private boolean needCheck;
		private String content;
		private String buttonName;
		private String buttonFunc;
		private JSONObject enterParams;
		private Long countdown;

		public JSONObject getEnterParams()
		{
			return enterParams;
		}

		public String getButtonFunc()
		{
			return buttonFunc;
		}

		public String getButtonName()
		{
			return buttonName;
		}

		public String getContent()
		{
			return content;
		}

		public Long getCountdown()
		{
			return countdown;
		}

		public boolean isAllowed()
		{
			return allowed;
		}

		public boolean needsCheck()
		{
			return needCheck;
		}

		@Override
		public boolean isSuccess(int status, JSONObject body)
		{
			// Success is judged by the body's code field against 200 through JSONLint; the HTTP
			// status argument is not used.
			return new JSONLint().same(200, "code").on(body);
		}

		@Override
		public void parse(JSONObject body)
		{
			// Missing flags default to false, so a reply without allow leads to the intercept
			// dialog.
			allowed = body.optBoolean("allow", false);
			needCheck = body.optBoolean("need_check", false);

			Object config = body.opt("config");
			if (config instanceof JSONObject)
			{
				JSONArray buttons = ((JSONObject) config).optJSONArray("buttons");
				if (buttons != null)
				{
					// Only the first entry of config.buttons is read.
					JSONObject button = buttons.optJSONObject(0);
					if (button != null)
					{
						buttonName = button.optString("name");
						buttonFunc = button.optString("func");
						enterParams = button.optJSONObject("enter");
					}
				}

				// Read only when config is an object; otherwise content stays null.
				content = ((JSONObject) config).optString("content");
			}

			// Stays null unless the key exists; optLong yields 0 for a value it cannot read as a
			// number.
			if (body.has("countdown"))
			{
				countdown = body.optLong("countdown");
			}
		}
	}
}
