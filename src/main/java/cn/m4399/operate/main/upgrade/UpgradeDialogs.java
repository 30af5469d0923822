/*
 * Picks and shows the dialog that matches an upgrade result. A normal upgrade gets UpgradeDialog.
 * A result that needs the game box installed gets ExternalUpdateDialog. A result the game box can
 * upgrade gets RedirectDialog. Anything else gets a one-button error dialog. RedirectDialog builds
 * a version title, the message, date and APK size, and a positive button that opens the game box
 * details page. ExternalUpdateDialog changes only that button, so it can open a web page instead.
 * For compulsory upgrades, the dialogs cannot be cancelled, and back must be pressed twice to quit
 * the app.
 */
package cn.m4399.operate.main.upgrade;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import cn.m4399.operate.ClickEventReporter;
import cn.m4399.operate.GameBoxLauncher;
import cn.m4399.operate.TextBuilder;
import cn.m4399.operate.UpgradeStatistics;
import cn.m4399.operate.component.HtmlFullScreenFragment;
import cn.m4399.operate.component.OperateActivity;
import cn.m4399.operate.provider.ProviderHub;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlText;
import cn.m4399.operate.support.App;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ConfirmDialog;
import cn.m4399.operate.support.app.HtmlFragment;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

class UpgradeDialogs {
  static void show(UpgradeModel info, DialogInterface.OnDismissListener listener) {
    UpgradeManager.logger.v("[Upgrade] {0}, {1}, {2}, {3}, {4}",
        info.apkUrl(), info.patchUrl(), info.gameBoxUpgrade(), //
        info.gameBoxButtonVisibility(), info.wapUrl());

    // Dialogs are attached to the activity held by ProviderHub rather than to a caller-supplied
    // one.
    Activity activity = ProviderHub.getInstance().getActivity();
    Dialog dialog;
    // The checks run in order and the first match wins, so a result that is both a normal upgrade
    // and game-box upgradable gets UpgradeDialog.
    if (info.isNormalUpgrade()) {
      dialog = new UpgradeDialog(activity, info);
    } else if (info.needsGameBoxInstall()) {
      dialog = new ExternalUpdateDialog(activity, info);
    } else if (info.isGameBoxUpgradable()) {
      dialog = new RedirectDialog(activity, info);
    } else {
      dialog = createErrorDialog(activity);
    }
    // The caller's dismiss listener is attached to whichever dialog was chosen, including the
    // error dialog.
    dialog.setOnDismissListener(listener);
    dialog.show();
  }

  private static Dialog createErrorDialog(Activity activity) {
    return new ConfirmDialog(activity, new AbsDialog.Builder()
        .title(Res.string("m4399_ope_upd_check_error_unknown"))
        .positiveButton(Res.string("m4399_action_confirm"),
            new DialogInterface.OnClickListener() {
              @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
              }
            }));
  }

  /**
   * Redirects the upgrade to the game box. The info field is read by every bind method and by back
   * handling, and isCompel decides cancelability, the button layout and how back behaves.
   */
  static class RedirectDialog extends AbsDialog {
    private static final long BACK_PRESS_INTERVAL_MS = 2000;
    UpgradeModel info;
    /**
     * Time of the last back press that showed the force hint. Starting at 0 means the first press
     * always shows the hint.
     */
    private long lastBackPressTime = 0;

    public RedirectDialog(Activity activity, UpgradeModel info) {
      super(activity, new Builder().layout(Res.layout("m4399_ope_upgrade_dialog_redirect"))
          .width(Res.dimen("m4399_dialog_width_medium"))
          .cancelable(!info.isCompel()));

      this.info = info;
      setOwnerActivity(activity);
    }

    @Override protected void bindContent() {
      // Can't be dismissed for the force upgrade.
      setCancelable(!info.isCompel());
      setCanceledOnTouchOutside(false);
      setTitle(Res.getString(Res.string("m4399_ope_upd_title"), info.apkVersionName()));

      inflateStub(Res.id("m4399_id_stub_positive_container"));
      // Only a non-compulsory upgrade gets the "next time" button and the divider. A compulsory
      // one keeps just the positive button and gives it the single-button background.
      if (!info.isCompel()) {
        inflateStub(Res.id("m4399_id_stub_negative_container"));
        inflateStub(Res.id("m4399_id_stub_vertical_divider"));

        TextView btn = findViewById(Res.id("m4399_id_tv_negative"));
        btn.setText(Res.string("m4399_ope_upd_action_next_time"));
        btn.setOnClickListener(new View.OnClickListener() {
          @Override public void onClick(View v) {
            dismiss();
          }
        });
      } else {
        findViewById(Res.id("m4399_id_tv_positive"))
            .setBackgroundResource(Res.drawable("m4399_ope_support_dialog_btn_single_bg"));
      }

      // Called through the override, so ExternalUpdateDialog swaps in its own positive-button
      // behavior here.
      bindExternalButton();
    }

    @Override protected void bindExtras() {
      bindMessage();

      // Bytes are divided by the float MB_BYTES and shown to one decimal. For example, 15728640
      // bytes / 1048576 gives "15.0M".
      String apkSize =
          String.format(Locale.getDefault(), "%.1fM", info.apkSizeByte() / UpgradeManager.MB_BYTES);
      TextView stateTv = findViewById(Res.id("m4399_ope_upd_tv_state"));
      stateTv.setVisibility(View.VISIBLE);
      stateTv.setText(AlText.spanFormat(Res.string("m4399_ope_upd_fmt_apk_size"),
          new Pair<String, CharacterStyle[]>(apkSize, new CharacterStyle[]{
              new ForegroundColorSpan(Res.getColor(Res.color("m4399_ope_color_primary")))
          })));
    }

    protected void bindMessage() {
      // Set upgrade message.
      TextView tv = findViewById(Res.id("m4399_ope_upd_tv_message"));
      // CRLF pairs are turned into <br/> before HTML parsing, because Html.fromHtml would
      // otherwise collapse the line breaks.
      tv.setText(Html.fromHtml(info.upgradeMsg().replaceAll("\r\n", "<br/>")));

      // Set time of upgrade.
      TextView timeTv = findViewById(Res.id("m4399_ope_upd_tv_time"));
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
      // dateline is taken as epoch milliseconds and shown as a yyyy-MM-dd date in the default
      // locale.
      String dateline = format.format(new Date(info.dateline()));
      timeTv.setText(Res.getString(Res.string("m4399_ope_upd_time"), dateline));
    }

    protected void bindExternalButton() {
      // Upgrade for the GameBox.
      TextView externalUpgrade = findViewById(Res.id("m4399_id_tv_positive"));
      externalUpgrade.setText(Res.string("m4399_ope_upd_check_external_update"));
      externalUpgrade.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Tracked with code 0, against code 2 for the same game box launch in
          // ExternalUpdateDialog.
          UpgradeStatistics.trackExternalUpdate(0);
          ClickEventReporter.reportEvent(66);
          new GameBoxLauncher().forGameDetails()
              .setTrace(new TextBuilder().append(Res.getString(Res.string("m4399_ope_upd_check_external_update_trace"))))
              .launchOn(getOwnerActivity());
        }
      });
    }

    /**
     * For a compulsory upgrade, a second press within 2000 ms dismisses the dialog and force-quits
     * the app. For example, pressing at 10000 and then at 11500 quits. Pressing at 10000 and then
     * at 12500 only toasts again and resets the timer.
     */
    @Override public void onBackPressed() {
      if (info.isCompel()) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastBackPressTime < BACK_PRESS_INTERVAL_MS) {
          dismiss();
          App.forceQuit(ProviderHub.getInstance().getActivity());
        } else {
          ActivityExt.toast(Res.string("m4399_ope_upd_force_hint"));
          lastBackPressTime = currentTimeMillis;
        }
      } else {
        super.onBackPressed();
      }
    }
  }

  /**
   * Same layout and back handling as RedirectDialog; only the positive button's target differs.
   */
  static class ExternalUpdateDialog extends RedirectDialog {
    public ExternalUpdateDialog(Activity activity, UpgradeModel info) {
      super(activity, info);
    }

    @Override protected void bindExternalButton() {
      // Upgrade for the WebView.
      TextView externalUpgrade = findViewById(Res.id("m4399_id_tv_positive"));
      externalUpgrade.setText(Res.string("m4399_ope_upd_check_external_update"));
      externalUpgrade.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Without a wap URL, the button falls back to the game box details page. With one, it
          // tracks a wap update, reports event 67 and opens the URL full screen in
          // OperateActivity.
          if (TextUtils.isEmpty(info.wapUrl())) {
            UpgradeStatistics.trackExternalUpdate(2);
            ClickEventReporter.reportEvent(66);
            new GameBoxLauncher().forGameDetails()
                .setTrace(new TextBuilder().append(Res.getString(Res.string("m4399_ope_upd_check_external_update_trace"))))
                .launchOn(getOwnerActivity());
          } else {
            // Deal with WEB externalUpgrade.
            UpgradeStatistics.trackWapUpdate();
            ClickEventReporter.reportEvent(67);

            HtmlFragment.Creator()
                .clazz(HtmlFullScreenFragment.class)
                .title(Res.getString(Res.string("m4399_ope_upd_title"), info.apkVersionName()))
                .url(info.wapUrl())
                .start(getOwnerActivity(), OperateActivity.class);
          }
        }
      });
    }
  }
}
