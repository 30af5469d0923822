/*
 * Shows a dialog listing the issues found at init. The lint config supplies the title and message.
 * Each issue gets one underlined entry that opens that issue's anchor within the config link in a
 * view intent. The confirm button only dismisses the dialog.
 */
package cn.m4399.operate;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.m4399.operate.provider.AccountInfo;
import cn.m4399.operate.support.ActivityExt;
import cn.m4399.operate.support.AlContext;
import cn.m4399.operate.support.Res;
import cn.m4399.operate.support.app.AbsDialog;
import cn.m4399.operate.support.app.ActionDialog;

import java.util.List;

class InitIssuesDialog extends ActionDialog {

    /**
     * Shown in list order, one entry each; an empty list leaves only the message visible.
     */
    private final List<LintReport.Issue> issues;
    private final String message;
    /**
     * Base address passed to each issue's anchorFor to build the address its entry opens.
     */
    private final String link;

    public InitIssuesDialog(Activity activity,
                            List<LintReport.Issue> issues,
                            AccountInfo.LintConfig config) {
        super(activity,
                new AbsDialog.Builder()
                        .title(config.title)
                        .width(Res.dimen("m4399_dialog_width_medium"))
                        .layout(Res.layout("m4399_ope_init_issues_dialog"))
                        .positiveButton(Res.string("m4399_action_confirm"),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                }));

        this.issues = issues;
        this.message = config.message;
        this.link = config.link;
    }

    @Override
    protected void bindExtras() {
        // Fills the message view and the issue container inside the layout set on the builder.
        TextView message = findViewById(Res.id("m4399_ope_lint_issues_message"));
        message.setText(this.message);

        LinearLayout issuesLayout = findViewById(Res.id("m4399_ope_init_issues_container"));
        for (final LintReport.Issue issue : issues) {

            // Each item is inflated on its own, and its root must be a TextView or the cast fails.
            TextView issueView = (TextView) AlContext.inflate(Res.layout("m4399_ope_init_issue_item"));
            issueView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            issueView.setText(issue.name);
            issueView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    // Each listener holds its own issue, so clicking an entry opens that entry's
                    // anchor.
                    intent.setData(Uri.parse(issue.anchorFor(link)));
                    ActivityExt.start(intent);
                }
            });
            issuesLayout.addView(issueView);
        }
    }

}
