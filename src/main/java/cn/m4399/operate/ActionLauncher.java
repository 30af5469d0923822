/*
 * Turns a server-described action into a UI effect. requestActionByKey fetches an ActionModel and
 * caches it in currentAction; startAction, runAction or resumeAction later hand it to
 * dispatchAction, which switches on the action type on the UI thread to launch an intent, open a
 * link, toast, show a popup or start a download. App and box actions fall back to the model's
 * fallback type and arguments when their intent cannot be served. Downloads go through
 * handleDownload, an optional RedirectResolver pass, and then downloadApp. The static fields carry
 * state from one step to the next, so each entry point sets them before dispatching, and most
 * branches report a click event.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m4399.operate.extension.index.HtmlOrientation;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlChecker;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.AlListener;
import cn.m4399.operate.support.AlResult;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.ProgressDialog;
import cn.m4399.operate.support.download.UrlProjection;
import cn.m4399.operate.support.download.WebkitDownloader;
import cn.m4399.operate.support.log.JUL;
import cn.m4399.operate.support.log.JULLogger;
import cn.m4399.operate.support.network.Request;
import cn.m4399.operate.support.network.ResponseModel;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionLauncher {
  static JULLogger logger = JUL.getLogger("Action");
  /**
   * Endpoint that requestActionByKey posts the key and provider params to.
   */
  private static final String INDEX_URL =
      "https://api.example/openapiv2/enter-index.html";
  /**
   * Code of the latest jump outcome, written by the dispatch branches and startIntentSafely and
   * returned by the public entry points; resumeAction presets it to 37.
   */
  private static int resultCode;
  /**
   * Action shared by every entry point; dispatchAction reads its resultJson and launchIntent its
   * fallback type and arguments, so it must be set before dispatching.
   */
  private static ActionModel currentAction;
  // Whether the cached enter config may supply the download url.
  private static boolean useRemoteUrl;
  /**
   * Set by launchIntent when it falls back; handleDownload reads it so that a fallback download is
   * not stopped by the installed-box check.
   */
  private static boolean intentUnsupported = false;
  /**
   * True only after updateRuntime saw the value yun; the two social jump methods then only toast.
   */
  private static boolean cloudRuntime = false;
  // To report the source of the jumping game.
  private static String externalTrace;
  private static final String WEIBO_PACKAGE = "com.sina.weibo";

  /**
   * Parsed reply of the action request: the action to run, the fallback used when an app or box
   * intent cannot be served, and the whole reply kept as text for click reports.
   */
  public static class ActionModel implements ResponseModel {
    String key;
    String actionType;
    JSONObject actionArgs;
    String resultJson;
    JSONObject fallbackArgs;
    String fallbackType;

    @Override
    public void parse(JSONObject response) {
      // Wraps the full response under a result key, giving {"result":{...}} as the extend payload
      // of click reports; if put throws, the text is just {}.
      JSONObject reportModel = new JSONObject();
      try {
        reportModel.put("result", response);
      } catch (Exception e) {
        e.printStackTrace();
      }
      resultJson = reportModel.toString();
      // Missing keys give empty strings for the type fields and null for the argument objects, so
      // a missing type lands in dispatchAction's default branch and does nothing.
      key = response.optString("key");
      actionType = response.optString("action_type");
      fallbackType = response.optString("fallback_type");
      actionArgs = response.optJSONObject("action_args");
      fallbackArgs = response.optJSONObject("fallback_args");
    }

    @Override
    public boolean isSuccess(int code, JSONObject response) {
      // Success needs a body code of 200 and a non-null result field; the HTTP code argument is
      // not checked.
      return response.optInt("code") == 200 && !response.isNull("result");
    }
  }

  /**
   * Shows a loading dialog on the provider's activity and posts the key with the provider params.
   * On completion it dismisses the dialog; success caches the parsed model as currentAction and
   * reports 0 to the listener, while any failure reports 3 and toasts only for network errors.
   */
  public static void requestActionByKey(String key, final OpeResultListener listener) {
    final Dialog dialog = ProgressDialog.show(getProvider().getActivity(),
        Res.string("m4399_ope_loading"));

    Map<String, String> params = ProviderHub.getInstance().getParams();
    params.put("key", key);

    Request.post().api(INDEX_URL).body(params).execute(ActionModel.class,
        new AlListener<ActionModel>() {
          @Override
          public void onFinished(AlResult<ActionModel> result) {
            dialog.dismiss();
            if (result.success()) {
              currentAction = result.data();
              listener.onResult(0, result.message());
            } else {
              if (result.isNetworkError()) {
                ActivityExt.toast(result.message());
              }
              listener.onResult(3, result.message());
            }
          }
        }
    );
  }

  /**
   * Runs the current action again when the given key matches it.
   */
  public static int resumeAction(String actionRecordedKey, Intent intent) {
    // 37 is what callers get back when nothing is dispatched; useRemoteUrl is cleared so a
    // download uses the action's own url.
    resultCode = 37;
    useRemoteUrl = false;

    if (intent == null) {
      // An empty intent is used when none is given, since the app and outer_link branches write
      // into it.
      intent = new Intent();
    }

    // Only a cached action whose key equals the recorded key runs; a null currentAction, as before
    // any successful request, returns 37.
    if (currentAction != null && actionRecordedKey.equals(currentAction.key)) {
      return dispatchAction(getProvider().getActivity(),
          intent, currentAction.actionType, currentAction.actionArgs);
    }
    return resultCode;
  }

  /**
   * Pass parameters from configuration.
   *
   * @param action To params from the configurations.
   */
  public static void startAction(final Activity activity, ActionModel action) {
    currentAction = action;
    // True lets downloadApp prefer the enter config url over the action's own.
    useRemoteUrl = true;

    // For an invalid activity nothing runs, not even the config load.
    if (AlChecker.isActivityValid(activity)) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          // Dispatch waits for the enter config load to finish and ignores its result, so it runs
          // whether or not the load worked.
          EnterConfigLoader.loadEnterConfig(new AlListener<JSONObject>() {
            @Override
            public void onFinished(AlResult<JSONObject> result) {
              // currentAction is read when the load finishes, not when startAction was called.
              dispatchAction(activity, new Intent(),
                  currentAction.actionType, currentAction.actionArgs);
            }
          });
        }
      });
    }
  }

  /**
   * Pass parameters from overridden params.
   *
   * @param activity The activity used to jump to.
   * @param action To params instead of the ones from the configurations.
   */
  public static int runAction(Activity activity, ActionModel action) {
    currentAction = action;
    // Cleared so the download url comes from the action's arguments, not the cached enter config.
    useRemoteUrl = false;

    // Returns resultCode as it stands when dispatchAction returns.
    return dispatchAction(activity,
        new Intent(), currentAction.actionType, currentAction.actionArgs);
  }

  /**
   * Runs the action of the given type on the UI thread.
   *
   * @param intent The instance of Intent passed from outside.
   * @param actionType For instance:
   *                   app/box    --> jump to the default game(com.m4399.gamecenter) or designated apps.
   *                   inner_link --> Jump to a page view as a embedded popup.
   *                   outer_link --> Jump to outer url.
   *                   toast  --> Toast with the specified content.
   *                   popup  --> Popup with the specified content of the dialog.
   *                   download --> Download an apk.
   * @param actionArgs The embedded arguments.
   * @return The latest result of the jumping.
   */
  private static int dispatchAction(final Activity activity, final Intent intent,
                                    final String actionType, final JSONObject actionArgs) {
    // Read before posting, so every branch reports the resultJson of the action that was current
    // at call time.
    final String reportAction = currentAction.resultJson;

    // runOnUiThread runs the switch at once when called on the UI thread and posts it otherwise;
    // only in the first case does the returned resultCode already reflect this branch.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        switch (actionType) {
          // App and box set no code here: startIntentSafely sets it on launch, and a fallback
          // dispatch sets its own.
          case "box":
          case "app":
            launchIntent(activity, intent, actionArgs, actionType);
            break;

          case "inner_link":
            resultCode = 32;
            openInnerLink(activity, actionArgs);
            // Each branch below reports a click event with its own fixed code and the action's
            // resultJson, then reportAction adds type, trace and location when there are
            // arguments.
            ClickEventReporter.reportEventWithExtend(
                46, reportAction
            );
            reportAction(actionType, actionArgs);
            break;

          case "outer_link":
            resultCode = 33;
            // Reuses the given intent, so an intent passed to resumeAction keeps its extras and
            // flags; a missing url parses to an empty Uri.
            intent.setAction(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(actionArgs.optString("url")));

            activity.startActivity(intent);
            ClickEventReporter.reportEventWithExtend(
                47, reportAction);
            reportAction(actionType, actionArgs);
            break;

          case "toast":
            resultCode = 36;
            // toast valid message, in case it is null.
            ActivityExt.toast(actionArgs.optString("prompt"));
            ClickEventReporter.reportEventWithExtend(
                50, reportAction);
            reportAction(actionType, actionArgs);
            break;

          case "popup":
            resultCode = 35;
            showPopup(activity, actionArgs);
            ClickEventReporter.reportEventWithExtend(
                49, reportAction);
            reportAction(actionType, actionArgs);
            break;

          case "download":
            resultCode = 34;

            // The enter config supplies the download arguments only when startAction enabled
            // remote urls and the action carries none; runAction and resumeAction always take the
            // else path.
            if (useRemoteUrl && actionArgs == null) {
              // Only use remote downloadApk url for regular jump mode.
              EnterConfigLoader.loadEnterConfig(new AlListener<JSONObject>() {
                @Override
                public void onFinished(AlResult<JSONObject> result) {
                  // Config data becomes the download arguments with autoDownload false, so a
                  // positive click in the download dialog reports 196 instead of 198; this event
                  // carries no extend payload.
                  handleDownload(activity, result.data(), false);
                  ClickEventReporter.reportEvent(48);
                }
              });
            } else {
              handleDownload(activity, actionArgs, true);
              ClickEventReporter.reportEventWithExtend(
                  48, reportAction);
            }
            // On the config path actionArgs is null, so reportAction returns without reporting.
            reportAction(actionType, actionArgs);
            break;

          default:
            break;
        }
      }
    });
    return resultCode;
  }

  private static ProviderHub getProvider() {
    return ProviderHub.getInstance();
  }


  /**
   * Launches only on a valid activity: it sets resultCode 31, applies the configured enter
   * animations and reports a click with the action's resultJson. An invalid or null activity only
   * logs, and a launch exception is logged and sent as an EventReport instead of propagating.
   */
  private static void startIntentSafely(Activity activity, Intent intent) {
    try {
      if (AlChecker.isActivityValid(activity)) {
        resultCode = 31;
        activity.startActivity(intent);
        activity.overridePendingTransition(
            AlContext.options().startInAnim, AlContext.options().startOutAnim);
        ClickEventReporter.reportEventWithExtend(
            45, currentAction.resultJson);
      } else {
        if (activity != null) {
          logger.e("use Intent Failed, activity {0} invalid", activity.getClass().getName());
        } else {
          logger.e("use Intent Failed, null activity");
        }
      }
    } catch (Exception e) {
      logger.e("action launch app failed {0}", e.getMessage());
      e.printStackTrace();
      // activity is non-null here, because the null case never reaches startActivity.
      new EventReport().event("operate.action.launch_app").intent(intent).error(e)
          .from(activity.getClass().getSimpleName())
          .report();
    }
  }

  /**
   * Compare the gamebox version installed in device and minVersion of configuration.
   *
   * @param gameboxVersionName The versionName of the installed gamebox.
   * @param minVersion The minVersion of configuration.
   * @return -1-less, 0-equal, 1-more
   */
  public static int compareVersion(String gameboxVersionName, String minVersion) {
    // Equal strings return before any parsing, so two empty strings give 0, and an empty
    // minVersion otherwise gives 1.
    if (gameboxVersionName.equals(minVersion)) {
      // Equal Obviously.
      return 0;
    }

    if (TextUtils.isEmpty(minVersion)) {
      return 1;
    }

    // Segments are compared as integers, so 5.10 beats 5.9; a non-numeric segment makes
    // Integer.parseInt throw NumberFormatException.
    String[] gameboxVersSplit = gameboxVersionName.split("\\.");
    String[] minVersSplit = minVersion.split("\\.");
    int diff = 0;
    int diffIndex = 0;
    int minLength = Math.min(gameboxVersSplit.length, minVersSplit.length);

    // Stops at the first differing segment; diffIndex then marks it, or equals the shorter length
    // when the common prefix matches.
    for (; diffIndex < minLength; diffIndex++) {
      diff = Integer.parseInt(gameboxVersSplit[diffIndex]) -
          Integer.parseInt(minVersSplit[diffIndex]);
      if (diff != 0) {
        break;
      }
    }

    if (diff == 0) {
      // For unequal length, such as compare with "5.9" and "5.9.1.2".
      for (int i = diffIndex; i < gameboxVersSplit.length; i++) {
        // For example, 5.9.1 against 5.9 returns 1 here, while 5.9.0 against 5.9 finds only zeros
        // and falls through.
        if (Integer.parseInt(gameboxVersSplit[i]) > 0) {
          return 1;
        }
      }
    } else {
      return diff > 0 ? 1 : -1;
    }

    for (int i = diffIndex; i < minVersSplit.length; i++) {
      if (Integer.parseInt(minVersSplit[i]) > 0) {
        return -1;
      }
    }

    return 0;
  }

  /**
   * Builds the intent from the action arguments and launches it, or falls back when it cannot be used.
   */
  private static void launchIntent(Activity activity, Intent intent,
                                   JSONObject actionArgs, String actionType) {
    // A missing action key sets an empty action string.
    intent.setAction(actionArgs.optString("action"));

    if (!TextUtils.isEmpty(actionArgs.optString("package"))) {
      intent.setPackage(actionArgs.optString("package"));
    }

    if (!TextUtils.isEmpty(actionArgs.optString("uri_data"))) {
      intent.setData(Uri.parse(actionArgs.optString("uri_data")));
    }

    JSONObject extra = actionArgs.optJSONObject("extra");
    if (extra != null) {
      Iterator<String> keys = extra.keys();
      while (keys.hasNext()) {
        // Put the extra to intent with the format it declares.
        String key = keys.next();
        // Only Integer and Boolean keep their type; longs, doubles and nested objects go in as
        // their string form, so 2.5 becomes "2.5".
        if (extra.opt(key) instanceof Integer) {
          intent.putExtra(key, extra.optInt(key));
        } else if (extra.opt(key) instanceof Boolean) {
          intent.putExtra(key, extra.optBoolean(key));
        } else {
          intent.putExtra(key, extra.optString(key));
        }
      }
      // Stored statically so later download dialogs and reports without their own trace reuse it;
      // an extra without the key sets it to an empty string, and a missing extra keeps the
      // previous value.
      externalTrace = extra.optString("intent_external_trace");
    }

    // Use intent only when there is a designated app with matched intent.
    String boxVersion = "";
    // For box, any package from the arguments is replaced and the installed box version is read
    // for the check below; other types keep boxVersion empty.
    if ("box".equals(actionType)) {
      // The account extras are only handed to the game center itself.
      intent.setPackage("com.m4399.gamecenter");
      intent.putExtra("uid", getProvider().getUserModel().uid);
      intent.putExtra("access_token", getProvider().getUserModel().accessToken);
      intent.putExtra("client_id", getProvider().getConfigData().gameInfo.clientId);
      boxVersion = App.gameBoxVersionName();
    }

    // !isEmpty(boxVersion)) --> it means that it has installed box.
    // compareVersion(boxVersion, actionArgs.optString("min_box_version")) >= 0
    // -->it means the version installed is equals to or more than the specified.
    if (!AlChecker.isIntentSupported(intent) || ("box".equals(actionType) && (TextUtils.isEmpty(boxVersion)
        || compareVersion(boxVersion, actionArgs.optString("min_box_version")) < 0))) {

      // Falls back when no activity resolves the intent, or, for box, when the box is missing or
      // older than min_box_version; box 5.8 with min 5.9 compares -1 and falls back.
      logger.w("intent is not supported");
      // Tells handleDownload, if the fallback is a download, to skip its already-installed
      // shortcut.
      intentUnsupported = true;
      // if not supported, fallback.
      dispatchAction(activity, new Intent(),
          currentAction.fallbackType, currentAction.fallbackArgs);

    } else {
      // Reset on success so that a later download action is not treated as a fallback.
      intentUnsupported = false;
      logger.v("use intent {0}", intent);
      // Launches on the provider's activity rather than the one passed in.
      startIntentSafely(getProvider().getActivity(), intent);
      // Reports with the intent extras, so trace and location come from extra; a null extra
      // reports nothing.
      reportAction(actionType, extra);
    }
  }

  /**
   * Popup with the specified content of the dialog.
   *
   * @param activity The current Activity.
   * @param actionArgs Carrying with the content of the dialog
   */
  private static void showPopup(final Activity activity, final JSONObject actionArgs) {
    // A null projection makes the positive button only dismiss the dialog.
    showConfirmDialog(activity, null, actionArgs);
  }

  private static void openInnerLink(Activity activity, JSONObject actionArgs) {
    HtmlOrientation.startWithOrientation(activity,
        actionArgs.optString("title"),
        actionArgs.optString("url"),
        actionArgs.optString("orientation"));
  }

  private static void showConfirmDialog(final Activity activity,
                                        final UrlProjection projection,
                                        final JSONObject actionArgs) {
    // Cancelable dialog whose prompt is rendered as HTML; the positive button starts the
    // projection's download and toasts only when a projection is given.
    new ConfirmDialog(activity, new AbsDialog.Builder()
        .cancelable(true)
        .title(actionArgs.optString("title"))
        .negativeButton(actionArgs.optString("negative_text"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            })
        .positiveButton(actionArgs.optString("positive_text"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (projection != null) {
                  projection.download();
                  ActivityExt.toast(Res.string("m4399_download_toast_running"));
                }
              }
            }), Html.fromHtml(actionArgs.optString("prompt")))
        .show();
  }

  private static void showDownloadDialog(final Activity activity,
                                          final UrlProjection projection,
                                          final JSONObject actionArgs,
                                          final boolean downloadDirectly) {
    // The arguments' own trace wins; otherwise the one last stored by launchIntent is used.
    String trace = TextUtils.isEmpty(actionArgs.optString("intent_external_trace")) ?
        externalTrace : actionArgs.optString("intent_external_trace");
    // Unlike the confirm dialog, the prompt is passed as plain text and cancelable is not set
    // here; each button reports the chosen trace with its own event code.
    new DownloadDialog(activity, new AbsDialog.Builder()
        .title(actionArgs.optString("title"))
        .negativeButton(actionArgs.optString("negative_text"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                DownloadDialog.reportExternalTrace(197, trace);
              }
            })
        .positiveButton(actionArgs.optString("positive_text"),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (projection != null) {
                  projection.download();
                  ActivityExt.toast(Res.string("m4399_download_toast_running"));
                }

                // downloadDirectly carries autoDownload: true for arguments from the action, false
                // for arguments from the enter config.
                DownloadDialog.reportExternalTrace(
                    downloadDirectly ? 198 :
                        196, trace);
              }
            }), actionArgs.optString("prompt"))
        .show();
  }

  private static void handleDownload(Activity activity, JSONObject downloadArgs,
                                     boolean autoDownload) {
    // An installed box ends here with a toast, unless the last launchIntent fell back; then the
    // download goes on even with a box installed, for example one older than min_box_version.
    if (AlChecker.isGameBoxInstalled() && !intentUnsupported) {
      ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
    } else {
      String apk = downloadArgs.optString("url");
      // A plain substring test: any url containing .apk anywhere, including its query, downloads
      // directly.
      if (apk.contains(".apk")) {
        // Has been an apk format.
        downloadApp(activity, downloadArgs, autoDownload);
        return;
      }

      // Resolve one redirect to find the real apk url.
      ProgressDialog dialog = new ProgressDialog(activity, Res.string("m4399_ope_loading"));
      dialog.show();
      // The resolver runs off the UI thread, and through ResolveCallback it dismisses this dialog
      // and calls downloadApp on the UI thread.
      new Thread(new RedirectResolver(apk, downloadArgs, activity, dialog, autoDownload)).start();
    }
  }

  /**
   * Use downloadApk manager to download an apk.
   *
   * @param activity The current Activity reference.
   * @param downloadArgs The project information of the downloadApk task.
   * @param autoDownload True when the arguments come from the action itself
   *                     rather than from the loaded enter config.
   */
  static void downloadApp(final Activity activity, final JSONObject downloadArgs,
                          final boolean autoDownload) {
    // Switches on the projection's status: installed, running and finished downloads only toast,
    // with finished ones trying to install first, and any other status asks the user through a
    // dialog. The url comes from the cached enter config only when useRemoteUrl is set and that
    // config has a non-empty url; otherwise it comes from downloadArgs, so runAction always uses
    // the arguments.
    new WebkitDownloader() {
      @Override
      protected void handleProjection(UrlProjection projection) {
        switch (getProjection(projection.url()).status()) {
          case STATUS_INSTALLED:
            ActivityExt.toast(Res.string("m4399_download_toast_install_already"));
            break;
          case STATUS_RUNNING:
            ActivityExt.toast(Res.string("m4399_download_toast_running"));
            break;
          case STATUS_SUCCESSFUL:
            // A false result from App.install shows the open-file toast instead of the success
            // toast.
            if (App.install(getProjection(projection.url()).filepath())) {
              ActivityExt.toast(Res.string("m4399_download_toast_success"));
            } else {
              ActivityExt.toast(Res.string("m4399_download_toast_open_file"));
            }
            break;
          default:
            // Download the default gamecenter (with warning dialog) or to show confirmation dialog
            // when launching downloadApk customized apps.
            if (downloadArgs.optString("package", "com.m4399.gamecenter").equals("com.m4399.gamecenter")) {
              showDownloadDialog(activity, projection, downloadArgs, autoDownload);
            } else {
              showConfirmDialog(activity, projection, downloadArgs);
            }
        }
      }
    }.startDownload(WebkitDownloader.getProjection(useRemoteUrl && !TextUtils.isEmpty(EnterConfigLoader.cachedConfig.optString("url")) ? EnterConfigLoader.cachedConfig.optString("url") : downloadArgs.optString("url")).url());
  }

  /**
   * Returns a string resource id, not text; unknown types share the box label.
   */
  private static int getReportLabel(String actionType) {
    switch (actionType) {
      case "box":
      case "app":
        return Res.string("m4399_ope_action_report_box");
      case "inner_link":
        return Res.string("m4399_ope_action_report_inner_link");
      case "outer_link":
        return Res.string("m4399_ope_action_report_outer_link");
      case "toast":
        return Res.string("m4399_ope_action_report_toast");
      case "popup":
        return Res.string("m4399_ope_action_report_popup");
      case "download":
        return Res.string("m4399_ope_action_report_download");
      default:
        return Res.string("m4399_ope_action_report_box");
    }
  }

  /**
   * Reports the type, external trace and location of a jump action.
   *
   * @param actionType the jump action type.
   * @param actionExtra the extra parameters relative to the jumping action.
   */
  private static void reportAction(String actionType, JSONObject actionExtra) {
    // Null arguments, as for a config-driven download, report nothing.
    if (actionExtra == null) {
      return;
    }
    try {
      String extra = actionExtra.optString("intent_external_trace");
      // The trace falls back to the last one stored by launchIntent; a JSON error is printed and
      // the report is dropped.
      ClickEventReporter.reportEventWithExtend(199, new JSONObject()
          .put("type", Res.getString(getReportLabel(actionType)))
          .put("intent_external_trace", TextUtils.isEmpty(extra) ? externalTrace : extra)
          .put("location", actionExtra.optString("location")).toString());
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * In a cloud runtime it only toasts and calls no listener. If the app in WEIBO_PACKAGE is
   * installed, a JumpResultWatcher is registered before the profile scheme is opened with the id;
   * otherwise the listener gets 3 and the report is marked failed. Unless an exception interrupts,
   * one report with code 203 is sent; an exception reports 3 with its message.
   */
  public static void openWeiboProfile(Activity activity, String weiBoId, OpeResultListener listener) {

    if (cloudRuntime) {
      ActivityExt.toast(Res.string("m4399_ope_action_toast_cloud_not_support"));
      return;
    }

    String reportAction;
    JSONObject reportJsonObject = new JSONObject();
    try {
      reportJsonObject.put("jumpPlatform", Res.getString(Res.string("m4399_ope_action_name_weibo")));
      if (AlChecker.isAppInstalled(WEIBO_PACKAGE)) {
        JumpResultWatcher.watch(activity, listener, reportJsonObject);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sinaweibo://userinfo?uid=" + weiBoId));
        activity.startActivity(intent);
      } else {
        ActivityExt.toast(Res.string("m4399_ope_action_toast_weibo_install"));

        listener.onResult(3, "weibo client not installed");
        reportJsonObject.put("jumpResult", "failed");
      }
      reportAction = reportJsonObject.toString();
      ClickEventReporter.reportEventWithExtend(203, reportAction);
    } catch (Exception e) {
      e.printStackTrace();
      listener.onResult(3, e.getMessage());
    }
  }

  /**
   * Same contract as openWeiboProfile, except that the name is first copied to the clipboard with
   * a long toast, and the chat app's launcher activity opens one second later in a new task.
   */
  public static void openWechat(final Activity activity, String wxName,
                                final OpeResultListener listener) {
    if (cloudRuntime) {
      ActivityExt.toast(Res.string("m4399_ope_action_toast_cloud_not_support"));
      return;
    }

    String reportAction;
    final JSONObject reportJsonObject = new JSONObject();
    try {
      reportJsonObject.put("jumpPlatform", Res.getString(Res.string("m4399_record_publish_wechat")));
      if (AlChecker.isWechatInstalled()) {
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(wxName);
        Toast.makeText(activity,
            Res.string("m4399_ope_action_toast_copy_search"), Toast.LENGTH_LONG).show();

        // The delayed launch and its watcher run after this method has returned, outside the try
        // below, and after the 203 report has been sent.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
          @Override
          public void run() {
            JumpResultWatcher.watch(activity, listener, reportJsonObject);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setComponent(new ComponentName("com.tencent.mm",
                "com.tencent.mm.ui.LauncherUI"));
            activity.startActivity(intent);
          }
        }, 1000);
      } else {
        ActivityExt.toast(Res.string("m4399_ope_action_toast_wechat_install"));

        listener.onResult(3, "wechat not installed");
        reportJsonObject.put("jumpResult", "failed");
      }

      reportAction = reportJsonObject.toString();
      ClickEventReporter.reportEventWithExtend(203, reportAction);
    } catch (Exception e) {
      e.printStackTrace();
      listener.onResult(3, e.getMessage());
    }
  }

  /**
   * Updates whether the SDK runs in a cloud runtime.
   *
   * @param appConfig the configuration carrying the "runtime" value
   */
  public static void updateRuntime(JSONObject appConfig) {
    // Only the exact string yun enables cloud mode; any other or missing value clears it.
    String runtime = appConfig.optString("runtime");
    cloudRuntime = "yun".equals(runtime);
  }
}
