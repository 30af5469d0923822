/*
 * Click handler for the retain dialog's know link: opens the third dialog with the retain link
 * URL, then reports event 139.
 */
package cn.m4399.operate;

import android.view.View;

class KnowClickListener implements View.OnClickListener {

    final RetainDialog dialog;
    KnowClickListener(RetainDialog dialog) {
        this.dialog = dialog;
    }


    @Override
    public void onClick(View v) {
        dialog.outer.showViceDialog(this.dialog.activity, this.dialog.retain.linkUrl);
        ClickEventReporter.reportEvent(139);
    }
}
